package oracle.spatial.router.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.spatial.router.util.RouterVersion;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

/**
 * This class provides helper methods for processing Router XML route
 * request from request XML documents.
 */

public class XMLHelper4Router {

  /**
   * This method uses XMLHelper4Request to convert a DOM element into a
   * RouteRequest object.  It also extracts the start, intermediate and
   * end locations of the route request.
   */

  public static RouteRequest convert(XMLDocument xmlDoc)
    throws RouteServerException {
    // The common attributes must be converted before any location is extracted, because all three
    // extractions depend on request.preGeocodedLocations.
    RouteRequest request = new RouteRequest();

    // Convert Common request elements
    XMLHelper4Request.convert(request, "route_request", xmlDoc);

    // set start_location
    request.startLocation =
        XMLHelperUtil.extractLocation(xmlDoc, "route_request", "start_location",
                               request.preGeocodedLocations);

    // set intermediate locations
    request.intermediateLocations =
        XMLHelperUtil.extractMultipleLocations(xmlDoc, "route_request", "location",
                                        request.preGeocodedLocations);

    // set end_location
    request.endLocation =
        XMLHelperUtil.extractLocation(xmlDoc, "route_request", "end_location",
                               request.preGeocodedLocations);

    // The locations are read in the order start, intermediate, end. Each is taken from under the
    // route_request root element.
    return request;
  }

  /**
   * This method converts an RouteResponse object into an XML string
   *
   * @param response The RouteResponse object be converted
   */

  public static String reverse(RouteResponse response) {
    // The document is built in memory and serialized once all route and subroute elements have
    // been attached.
    XMLDocument xmlDoc = new XMLDocument();

    // The buffer starts with 2048 characters and grows as needed.
    StringWriter sw = new StringWriter(2048);
    PrintWriter pw = new PrintWriter(sw);
    // This stays null if printing throws, since that exception is swallowed.
    String xmlStr = null;

    // Add route_response root element
    XMLElement rootElem = (XMLElement)xmlDoc.createElement("route_response");

    // Add route and subroutes
    XMLElement routesElem = (XMLElement)reverse(response, xmlDoc, "");
    // Each subroute becomes a "subroute" element nested inside the main "route" element, not a
    // sibling of it under route_response.
    if (response.getSubRoutes() != null) {
      // The getSubRoutes() array is traversed in order, so subroute elements follow the route's
      // own children in array order.
      for (int i = 0; i < response.getSubRoutes().length; i++) {
        RouteResponse subRoute = response.getSubRoutes()[i];
        routesElem.appendChild(reverse(subRoute, xmlDoc, "sub"));
      }
    }
    // The root is attached only after all of its children are built.
    rootElem.appendChild(routesElem);
    xmlDoc.appendChild(rootElem);

    try {
      // The serialized text carries no XML declaration of its own. The declaration and a version
      // comment are prepended in the return statement.
      xmlDoc.print(pw);
      xmlStr = sw.getBuffer().toString();
    } catch (Exception e) {
    } finally {
      // Both writers are closed, and any close failure is ignored.
      try {
        sw.close();
        pw.close();
      } catch (Exception ignore) {
      }
    }

    // The header puts the declaration first, then a comment with the router and data versions,
    // then the serialized document.
    return
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
        "<!-- Oracle Routeserver version " +
        RouterVersion.getRouterVersion() + " (data version " +
        RouterVersion.getRouterDataVersion() + ") -->\n" +
        xmlStr;
  }

  /**
   * This method converts an RouteResponse object into a route or subroute
   * XML element
   *
   * @param response The RouteResponse object be converted
   */

  private static XMLNode reverse(RouteResponse response, XMLDocument xmlDoc,
                          String elemPrefix) {
    // Add route or subroute element
    XMLElement routeElem = (XMLElement)xmlDoc.createElement(elemPrefix + "route");

    // Set attributes
    routeElem.setAttribute("id", String.valueOf(response.id));
    // Numbers are written with String.valueOf, so their text follows Java's default formatting,
    // for example "12.5".
    routeElem.setAttribute("step_count", String.valueOf(response.stepCount));
    routeElem.setAttribute("distance", String.valueOf(response.distance));
    // The unit strings are written as stored on the response. They are not validated here.
    routeElem.setAttribute("distance_unit", response.distanceUnit);
    routeElem.setAttribute("time", String.valueOf(response.time));
    routeElem.setAttribute("time_unit", response.timeUnit);

    // Add route_geometry
    if (response.getRouteGeometry() != null) {
      // The prefix is passed on so that route and subroute geometry elements can be named
      // differently by the helper.
      routeElem.appendChild(XMLHelperUtil.getXMLRouteGeometry(response.routeGeometry, elemPrefix));
    }

    // Add route_edge_ids
    if (response.getRouteEdgeIDs() != null) {
      // Edge ids use the same prefix rule as the geometry.
      routeElem.appendChild(XMLHelperUtil.getXMLRouteEdgeIDs(response.getRouteEdgeIDs(), elemPrefix));
    }

    // Add start_location
    if (response.getRouteStartLocation() != null) {
      // The start location is written before the segments and the end location after them, so the
      // element order follows the route.
      routeElem.appendChild(XMLHelperUtil.getXMLLocation(response.getRouteStartLocation(), "start_location"));
    }

    // Add route_segments
    if (response.getRouteSegments() != null) {
      // A null segment entry is skipped, so sequence numbers in the output can have gaps.
      for (int i = 0; i < response.getRouteSegments().length; i++) {
        // Each segment becomes a "segment" element. Optional geometry, edge ids and one level of
        // sub-segments are nested inside it.
        RouteSegment segment = response.segments[i];
        if (segment == null)
          continue;

        // Add segment element
        XMLElement segmentElem = (XMLElement)xmlDoc.createElement("segment");

        // Set segment attributes
        segmentElem.setAttribute("sequence", String.valueOf(segment.sequence));
        // The instruction text is set as an attribute value; escaping is left to the XML
        // serializer.
        segmentElem.setAttribute("instruction", segment.instruction);
        segmentElem.setAttribute("distance", String.valueOf(segment.distance));
        segmentElem.setAttribute("time", String.valueOf(segment.time));

        // Add segment_geometry
        if (segment.segmentGeometry != null)
          segmentElem.appendChild(XMLHelperUtil.getXMLSegmentGeometry(segment.segmentGeometry));

        // Add segment_edge_ids
        if ((segment.getEdgeIDs() != null) && (segment.getEdgeIDs().length() > 0))
          segmentElem.appendChild(XMLHelperUtil.getXMLSegmentEdgeIDs(segment.getEdgeIDs()));

        // Add sub-segments
        if (segment.subSegments != null) {
          // Sub-segments are also emitted as "segment" elements nested in their parent. They carry
          // only sequence, instruction, distance and time, with no geometry or edge ids.
          for (int j = 0; j < segment.subSegments.length; j++) {
            RouteSegment subSegment = segment.subSegments[j];
            // Null sub-segment entries are skipped in the same way as null segments.
            if (subSegment == null)
              continue;

            // Add segment element
            XMLElement subSegmentElem = (XMLElement)xmlDoc.createElement("segment");

            // Set segment attributes
            subSegmentElem.setAttribute("sequence", String.valueOf(subSegment.sequence));
            // These are the same four attributes as a top-level segment.
            subSegmentElem.setAttribute("instruction", subSegment.instruction);
            subSegmentElem.setAttribute("distance", String.valueOf(subSegment.distance));
            subSegmentElem.setAttribute("time", String.valueOf(subSegment.time));

            // Nest segment under parent segments
            segmentElem.appendChild(subSegmentElem);
          }
        }

        // Add segment to route
        routeElem.appendChild(segmentElem);

      }
    }

    // Add end_location
    if (response.getRouteEndLocation() != null) {
      // The end location is appended last, after all segments.
      routeElem.appendChild(XMLHelperUtil.getXMLLocation(response.getRouteEndLocation(), "end_location"));
    }

    // The caller either appends this node under a parent route or places it under route_response.
    return (XMLNode)routeElem;
  }
}
