/*
 * Builds the root xsd:schema element for a WFS 1.1.0 DescribeFeatureType response. It matches the
 * 1.0.0 builder in DescribeFeatureTypeProcess10 but sets version "1.1.0", adds
 * attributeFormDefault "unqualified" and imports gml.xsd instead of feature.xsd. One overload
 * takes its target namespace and namespace declarations from a DescribeFeatureRequest and uses the
 * response's document. The other uses a given document and namespace string only. Both return the
 * element unattached for the caller to append and fill.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class DescribeFeatureTypeProcess11
{
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.DescribeFeatureTypeProcess11");

  public DescribeFeatureTypeProcess11() throws WFSException
  {
  }


  /**
   * The request must hold at least one target namespace, the first of which is used. nsList
   * entries are String[] name/value pairs copied onto the root.
   */
  protected static XMLElement generateDescribeFeatureRoot(DescribeFeatureRequest pDescribeFeatureRequest,
                                                          DescribeFeatureResponse pDescribeFeatureResponse,
                                                          boolean pbIsGML3)
  {
    XMLDocument xmlDoc = pDescribeFeatureResponse.getXMLDocument();
    XMLElement schema =
      (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:schema");

    schema.setAttribute("targetNamespace",
                        pDescribeFeatureRequest.getTargetNamespace(0));

    ArrayList nsList = pDescribeFeatureRequest.getNSList();
    for (int i = 0; i < nsList.size(); i++)
    {
      String[] nsItem = (String[])nsList.get(i);
      logger.finest("item[0]: " + nsItem[0]);
      logger.finest("item[1]: " + nsItem[1]);
      // A SCHEMALOCATION entry is written as an xsi-qualified attribute. Other entries become
      // xmlns declarations, except those named "xmlns" or bound to the XML Schema namespace, which
      // the xsd: element name already uses.
      if ( !nsItem[0].equals( WFSConstants.SCHEMALOCATION ) ) 
      {
        if ( !nsItem[0].equals( "xmlns" ) && 
             !nsItem[1].equals( "http://www.w3.org/2001/XMLSchema" ) )
          schema.setAttributeNS( "http://www.w3.org/2000/xmlns/", 
                                 CacheConstants.XMLNS+nsItem[0], 
                                 nsItem[1] );
      }
      else if ( nsItem[0].equals( WFSConstants.SCHEMALOCATION ) )
        schema.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", 
                               CacheConstants.XSI+nsItem[0], 
                               nsItem[1] );
    }
    
    schema.setAttribute("elementFormDefault",
                        "qualified");
    schema.setAttribute("attributeFormDefault",
                      "unqualified");
    schema.setAttribute("version",
                        "1.1.0");

    XMLElement xsdImport =
      (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                         "xsd:import");
    xsdImport.setAttribute("namespace",
                           "http://www.opengis.net/gml");
    // For GML3 the import names the public OGC location of the GML 3.1.1 base gml.xsd; otherwise
    // it uses gml.xsd under WFSConstants.XSD_DIR.
    if (pbIsGML3)
      xsdImport.setAttribute("schemaLocation",
                             "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
    else
      xsdImport.setAttribute("schemaLocation",
                           WFSConstants.XSD_DIR + "gml.xsd");

    schema.appendChild(xsdImport);

    return schema;
  }

  /**
   * Builds the same root from a bare document and target namespace, with no namespace declarations
   * from a request.
   */
  static XMLElement generateDescribeFeatureRoot(XMLDocument pXMLDoc, 
                                                String tns, 
                                                boolean pbIsGML3)
  {
    XMLElement schema =
      (XMLElement)pXMLDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                          "xsd:schema");

    schema.setAttribute("targetNamespace",
                        tns);

    schema.setAttribute("elementFormDefault",
                        "qualified");
    schema.setAttribute("attributeFormDefault",
                        "unqualified");
    schema.setAttribute("version",
                        "1.1.0");

    XMLElement xsdImport =
      (XMLElement)pXMLDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                         "xsd:import");
    xsdImport.setAttribute("namespace",
                           "http://www.opengis.net/gml");
    if (pbIsGML3)
      xsdImport.setAttribute("schemaLocation",
                             "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
    else
      xsdImport.setAttribute("schemaLocation",
                             WFSConstants.XSD_DIR + "gml.xsd");
    
    schema.appendChild(xsdImport);

    return schema;
  }
}
