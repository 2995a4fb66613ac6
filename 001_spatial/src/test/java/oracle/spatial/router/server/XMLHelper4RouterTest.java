package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.util.JSDOGeometry;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A route response as XMLHelper4Router writes it: the route, segment and subroute elements
 * that XMLHelperUtil builds with new XMLElement / new XMLText outside any document, attached
 * to the response document and printed.
 */
public class XMLHelper4RouterTest
{
  @Test
  public void responseElementsBuiltOutsideTheDocumentArePrinted() throws Exception
  {
    RouteSegment seg = new RouteSegment(1, "Turn <left> & go", 0.5, 1.0);
    seg.segmentGeometry = JSDOGeometry.createLinearLineString(new double[] {1, 2, 3, 4}, 2, 8307);
    RouteResponse sub = new RouteResponse(2, 1, 0.5, 1.0, new RouteSegment[] {seg});
    sub.setRouteGeometry(seg.segmentGeometry);
    RouteResponse route = new RouteResponse(1, 1, 0.5, 1.0, new RouteSegment[] {seg});
    route.setRouteGeometry(JSDOGeometry.createLinearLineString(new double[] {1, 2, 3, 4, 5, 6}, 2, 8307));
    route.setRouteEdgeIDs("7, 8");
    route.subRoutes = new RouteResponse[] {sub};
    GeocoderAddress start = new GeocoderAddress();
    start.setId(11);
    start.setEdgeId(7);
    route.setStartLocation(start);

    String xml = XMLHelper4Router.reverse(route);
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!-- "), xml);
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(xml)));
    XPath xp = XPathFactory.newInstance().newXPath();
    assertEquals(" 1.0,2.0 3.0,4.0 5.0,6.0 ",
                 xp.evaluate("/route_response/route/route_geometry/LineString/coordinates", d), xml);
    assertEquals("7, 8", xp.evaluate("/route_response/route/route_edge_ids/edge_ids", d), xml);
    assertEquals("11", xp.evaluate("/route_response/route/start_location/location/@id", d), xml);
    assertEquals("Turn <left> & go", xp.evaluate("/route_response/route/segment/@instruction", d), xml);
    assertEquals(" 1.0,2.0 3.0,4.0 ",
                 xp.evaluate("/route_response/route/segment/segment_geometry/LineString/coordinates", d), xml);
    assertEquals(" 1.0,2.0 3.0,4.0 ",
                 xp.evaluate("/route_response/route/subroute/subroute_geometry/LineString/coordinates", d), xml);
  }
}
