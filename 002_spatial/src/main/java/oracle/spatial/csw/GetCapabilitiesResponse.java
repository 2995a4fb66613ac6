package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a GetCapabilities request: the capabilities document and the
 * record types it covers.
 */
public class GetCapabilitiesResponse
{
  XMLDocument xmlDocument = null;
  /**
   * No getter reads this list here; names are kept in add order, duplicates included.
   */
  ArrayList typeNames = new ArrayList();

  public void setXMLDocument(XMLDocument xmlDocument)
  {
    this.xmlDocument = xmlDocument;
  }

  public XMLDocument getXMLDocument()
  {
    return xmlDocument;
  }

  public void addTypeName(String typeName)
  {
    typeNames.add(typeName);
  }
}
