/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.schema.XMLSchema: a schema built
 * by XSDBuilder, with its components grouped by target namespace ("" for none).
 */
package oracle.xml.parser.schema;

import java.util.Hashtable;

public class XMLSchema
{
  private final String targetNS;
  private final String systemId;
  private final Hashtable<String, XMLSchemaNode> nodes;

  XMLSchema(String targetNS, String systemId, Hashtable<String, XMLSchemaNode> nodes)
  {
    this.targetNS = targetNS;
    this.systemId = systemId;
    this.nodes = nodes;
  }

  /** The target namespace of the schema document built, "" when it has none. */
  public String getSchemaTargetNS()
  {
    return targetNS;
  }

  public XMLSchemaNode getSchemaByTargetNS(String ns)
  {
    return nodes.get(ns == null ? "" : ns);
  }

  /** The schema nodes by target namespace. */
  public Hashtable getXMLSchemaNodeTable()
  {
    return nodes;
  }

  /** The URL the schema was read from; null when it was built from a document. */
  public String getSystemId()
  {
    return systemId;
  }
}
