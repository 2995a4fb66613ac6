/*
 * Builds the root xsd:schema element for a WFS 1.0.0 DescribeFeatureType response, with a target
 * namespace, elementFormDefault "qualified" and an xsd:import of the GML namespace. One overload
 * reads the target namespace and extra namespace declarations from a DescribeFeatureRequest and
 * creates the element in the response's XMLDocument. The other takes a document and a namespace
 * string and adds no declarations. Both return the element unattached, so the caller must append
 * it and add the feature type definitions.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class DescribeFeatureTypeProcess10
{
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.DescribeFeatureTypeProcess10");

  public DescribeFeatureTypeProcess10() throws WFSException
  {
  }


  /**
   * The request must hold at least one target namespace, and only the first is used. nsList
   * entries are String[] pairs of a name and a value.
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
      // A SCHEMALOCATION entry becomes an xsi-qualified attribute. Any other entry becomes an
      // xmlns declaration, unless its name is "xmlns" or its value is the XML Schema namespace
      // that the xsd: element name already carries.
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
    schema.setAttribute("version",
                        "1.0.0");

    XMLElement xsdImport =
      (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                         "xsd:import");
    xsdImport.setAttribute("namespace",
                           "http://www.opengis.net/gml");
    // With GML3 the import points at feature.xsd under WFSConstants.GML3_DIR; otherwise it points
    // under WFSConstants.XSD_DIR.
    if (pbIsGML3)
      xsdImport.setAttribute("schemaLocation",
                             WFSConstants.GML3_DIR + "feature.xsd");
    else
      xsdImport.setAttribute("schemaLocation",
                           WFSConstants.XSD_DIR + "feature.xsd");

    schema.appendChild(xsdImport);

    return schema;
  }
  
  /**
   * Builds the same root with no namespace declarations from a request, using tns as the
   * targetNamespace as given.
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
    schema.setAttribute("version",
                        "1.0.0");

    XMLElement xsdImport =
      (XMLElement)pXMLDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                         "xsd:import");
    xsdImport.setAttribute("namespace",
                           "http://www.opengis.net/gml");
    
    if (pbIsGML3)
      xsdImport.setAttribute("schemaLocation",
                             WFSConstants.GML3_DIR + "feature.xsd");
    else
      xsdImport.setAttribute("schemaLocation",
                             WFSConstants.XSD_DIR + "feature.xsd");
    
    schema.appendChild(xsdImport);

    return schema;
  }
  
}
