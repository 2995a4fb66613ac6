package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.geocoder.server.GeocoderTestData;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Job R4: a route whose stops are addresses of the sample town, geocoded by the route server's
 * thin client geocoder (geocoder_type thinclient in the /routeserver web.xml) onto the router's
 * test network.
 */
class RouteAddressStopsTest {

    /**
     * Builds one stop as an input_address in us_form1, always with the same last line.
     */
    private static String stop(String tag, int id, String street) {
        return "<" + tag + "><input_location id=\"" + id + "\"><input_address><us_form1 street=\"" +
            street + "\" lastline=\"Springfield, CA\"/></input_address></input_location></" + tag + ">";
    }

    @Test
    void routeBetweenTwoAddresses() throws Exception {
        GeocoderTestData.load(); // before the route server starts its geocoder
        RouteServerServletTest.start();
        try {
            // 50 Alpha St: middle of edge 1; 350 Alpha St: middle of edge 4 (even numbers, right side)
            String xml = RouteServerServletTest.post(
                "<route_request id=\"4\" distance_unit=\"meter\" return_route_edge_ids=\"true\">" +
                stop("start_location", 1, "50 Alpha St") + stop("end_location", 2, "350 Alpha St") +
                "</route_request>");
            Document d = RouteServerServletTest.doc(xml);
            // The edge ids must come back in travel order. The response XML is the failure
            // message.
            assertEquals("1, 2, 3, 4", RouteServerServletTest.xp(d,
                "/route_response/route/route_edge_ids/edge_ids").trim(), xml);
            // From the middle of edge 1 to the middle of edge 4 is half of edge 1, all of edges 2
            // and 3, and half of edge 4. With each edge 0.01 degrees long, that is 3 edge lengths,
            // within 0.5 m.
            assertEquals(3 * RouteServerServletTest.dist(-122.50, 37.70, -122.49, 37.70),
                         Double.parseDouble(RouteServerServletTest.xp(d, "/route_response/route/@distance")),
                         0.5, xml);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            RouteServerServletTest.stop();
        }
    }
}
