package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;

import org.junit.jupiter.api.Test;

/**
 * The XML round trip of the WFS code on the parser stand-in: a request parsed by
 * WFSProcessor.generateXML, counted by WFSUtil.getCount through an XPath whose prefixes resolve
 * through the element WFSUtil.getNSResolver builds, printed again by WFSUtil.convertXMLToString.
 */
class WFSXMLRoundTripTest
{
  static final String WFS = "http://www.opengis.net/wfs";
  static final String GML = "http://www.opengis.net/gml";

  static String collection(int members)
  {
    StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
      "<wfs:FeatureCollection xmlns:wfs=\"" + WFS + "\" xmlns:gml=\"" + GML + "\">\n");
    for (int i = 1; i <= members; i++)
      s.append("  <gml:featureMember><ROADS id=\"" + i + "\">Road &amp; " + i + "</ROADS></gml:featureMember>\n");
    return s.append("</wfs:FeatureCollection>").toString();
  }

  @Test
  void parseCountWithNamespaceTableAndPrint() throws Exception
  {
    XMLElement root = WFSProcessor.generateXML(collection(3));
    XMLDocument doc = (XMLDocument) root.getOwnerDocument();

    // the table maps URI to prefix; its prefixes differ from those of the document
    Hashtable<String, String> ns = new Hashtable<String, String>();
    ns.put(WFS, "w");
    ns.put(GML, "g");
    assertEquals(3, WFSUtil.getCount("/w:FeatureCollection/g:featureMember", ns, doc));
    assertEquals(0, WFSUtil.getCount("/w:FeatureCollection/w:featureMember", ns, doc));

    // printed as UTF-8 with its declaration, and read back the same
    String out = WFSUtil.convertXMLToString(doc);
    assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), out);
    XMLDocument again = (XMLDocument) WFSProcessor.generateXML(out).getOwnerDocument();
    assertEquals(3, WFSUtil.getCount("/w:FeatureCollection/g:featureMember", ns, again));
    assertEquals("Road & 2",
                 again.selectSingleNode("//ROADS[@id='2']/text()").getNodeValue());
  }

  @Test
  void malformedRequestIsAParseException()
  {
    assertThrows(XMLParseException.class,
                 () -> WFSProcessor.generateXML("<wfs:GetFeature xmlns:wfs=\"" + WFS + "\"><wfs:Query>"));
  }
}
