/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.schema.XMLSchemaNode: the
 * components of a schema for one target namespace.
 */
package oracle.xml.parser.schema;

public class XMLSchemaNode
{
  private final XSDElement[] elements;

  XMLSchemaNode(XSDElement[] elements)
  {
    this.elements = elements;
  }

  /** The global element declarations, those of the schema document built in their order. */
  public XSDElement[] getElementSet()
  {
    return elements;
  }
}
