package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The result of a DescribeRecord request: the schema document of one record
 * type, or the names of several record types whose schemas are imported into
 * a generated schema (its root element).
 */
public class DescribeRecordResponse
{
  /**
   * Either the single schema document or the root of the generated schema is used; the other stays
   * null.
   */
  XMLDocument xmlDocument = null;
  XMLElement root = null;
  ArrayList recordTypeNames = new ArrayList();

  public void setXMLDocument(XMLDocument xmlDocument)
  {
    this.xmlDocument = xmlDocument;
  }

  public XMLDocument getXMLDocument()
  {
    return xmlDocument;
  }

  public void setRoot(XMLElement root)
  {
    this.root = root;
  }

  public XMLElement getRoot()
  {
    return root;
  }

  /**
   * Names are kept in the order they are added, and duplicates are not removed.
   */
  public void addRecordTypeName(String recordTypeName)
  {
    recordTypeNames.add(recordTypeName);
  }

  public ArrayList getRecordTypeNames()
  {
    return recordTypeNames;
  }
}
