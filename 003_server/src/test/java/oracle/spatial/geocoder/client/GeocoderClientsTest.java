package oracle.spatial.geocoder.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import oracle.spatial.geocoder.server.GeocoderServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * The route server's HTTP geocoder client resolves address stops of the
 * sample town to edges of the router's test network through GeocoderServlet (the thin client
 * runs in RouteAddressStopsTest).
 */
class GeocoderClientsTest {

    private static ArrayList stops() {
        GeocoderAddress start = new GeocoderAddress();
        start.setId(1);
        start.unformattedAddressLines = new String[] { "250 Bravo St", "Springfield CA 94110" };
        start.setMatchMode("DEFAULT");
        GeocoderAddress end = new GeocoderAddress();
        end.setId(2);
        end.unformattedAddressLines = new String[] { "131 Foxtrot St", "Springfield CA" };
        end.setMatchMode("DEFAULT");
        GeocoderAddress nowhere = new GeocoderAddress();
        nowhere.setId(3);
        nowhere.unformattedAddressLines = new String[] { "9 Nowhere Rd", "Nowhere" };
        nowhere.setMatchMode("EXACT");
        ArrayList list = new ArrayList();
        list.add(start);
        list.add(end);
        list.add(nowhere);
        return list;
    }

    private static void check(ArrayList out) {
        assertEquals(3, out.size());
        GeocoderAddress s = (GeocoderAddress) ((ArrayList) out.get(0)).get(0);
        assertTrue(s.isMatched());
        assertEquals(1, s.getId());
        assertEquals(10, s.getEdgeId());
        assertEquals(0.5, s.getPercent(), 1e-9);
        assertEquals('R', s.getSide());
        GeocoderAddress e = (GeocoderAddress) ((ArrayList) out.get(1)).get(0);
        assertEquals(37, e.getEdgeId());
        assertEquals('L', e.getSide());
        GeocoderAddress n = (GeocoderAddress) ((ArrayList) out.get(2)).get(0);
        assertEquals(3, n.getId());
        assertFalse(n.isMatched());
    }

    @Test
    void httpClientResolvesAddressStops() throws Exception {
        oracle.spatial.geocoder.server.GeocoderTestData.load();

        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        connector.setPort(0);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ws");
        ServletHolder holder = new ServletHolder(new GeocoderServlet());
        holder.setInitParameter("geocoder_config_file", new File(
            getClass().getResource("/geocoder/geocoder_config.xml").toURI()).getPath());
        context.addServlet(holder, "/geocoder/gcserver");
        jetty.setHandler(context);
        jetty.start();
        try {
            String url = "http://localhost:" + connector.getLocalPort() + "/ws/geocoder/gcserver";
            check(new HttpClientGeocoder(url, null, -1).batchGeocode(stops()));
        } finally {
            jetty.stop();
        }
    }
}
