package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/** Batch geocoding and the server's ping, status, config and reload. */
class BatchAndAdminTest {

    /**
     * The id is what ties each answer back to its input, in batches and single calls alike.
     */
    private static GeocoderAddress address(long id, String country, String... lines) {
        GeocoderAddress a = new GeocoderAddress();
        a.id = id;
        a.country = country;
        a.unformattedAddressLines = lines;
        return a;
    }

    @Test
    void batchKeepsOrderAndGivesNoMatchEntries() throws Exception {
        GeocoderImpl server = GeocoderTestData.server();
        // Raw lists, because batchGeocode takes and returns them untyped.
        ArrayList in = new ArrayList();
        in.add(address(1, null, "120 3rd Ave", "Springfield CA"));
        in.add(address(2, "Atlantis", "1 Main St", "Nowhere")); // unknown country: severity 90
        in.add(address(3, "US", "Alpha St at 2nd Ave", "Springfield CA"));
        // The answer holds one candidate list per input, in input order. An input that cannot be
        // geocoded still takes its slot with a no-match entry rather than shifting the others.
        ArrayList out = server.batchGeocode(in);
        assertEquals(3, out.size());
        GeocoderAddress r1 = (GeocoderAddress) ((ArrayList) out.get(0)).get(0);
        assertEquals(1, r1.id);
        assertEquals(112, r1.edgeId);
        GeocoderAddress r2 = (GeocoderAddress) ((ArrayList) out.get(1)).get(0);
        assertEquals(2, r2.id);
        // 100 is the no-match code throughout these tests.
        assertEquals(100, r2.matchCode);
        GeocoderAddress r3 = (GeocoderAddress) ((ArrayList) out.get(2)).get(0);
        assertEquals(3, r3.id);
        // A street-and-street input gives the crossing point of the two streets, not an
        // interpolated house.
        assertEquals(-122.49, r3.coordinates[0], 1e-9);
        assertEquals(37.70, r3.coordinates[1], 1e-9);
    }

    @Test
    void pingStatusConfigReload() throws Exception {
        GeocoderImpl server = GeocoderTestData.server();
        assertEquals("OK", server.ping());
        // Only the increase is checked: one geocode call must add exactly one request.
        int before = server.getStatus().totalRequests;
        server.geocode(address(9, null, "250 Bravo St", "Springfield CA"));
        assertEquals(before + 1, server.getStatus().totalRequests);
        // getConfig returns the configuration text, recognized here by a parameter name of the
        // sample file.
        assertTrue(server.getConfig().contains("load_db_parser_profiles"));
        // After the reload the same address must still resolve to the same edge, so nothing loaded
        // at start is lost.
        assertTrue(server.reload());
        ArrayList r = server.geocode(address(10, null, "250 Bravo St", "Springfield CA"));
        assertEquals(10, ((GeocoderAddress) r.get(0)).edgeId);
    }

    @Test
    void setConfigKeepsTheFileOnBadXmlAndReloadsAfterwards() throws Exception {
        // A temporary copy, because setConfig writes to the server's configFile and must not
        // change the test resource.
        File file = File.createTempFile("geocoder_config", ".xml");
        file.deleteOnExit();
        Files.copy(GeocoderTestData.class.getResourceAsStream("/geocoder/geocoder_config.xml"), file.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        String config = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        GeocoderImpl server = GeocoderTestData.server(file);
        // The elements are left unclosed, so the text cannot be parsed and setConfig must reject
        // it.
        assertThrows(GeocoderException.class, () -> server.setConfig("<geocoder_config><geocoder>"));
        // The rejected text must leave the file byte for byte as it was.
        assertEquals(config, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Writing the good text back and reloading shows the server still works after a rejected
        // update.
        server.setConfig(config);
        assertTrue(server.reload());
        ArrayList r = server.geocode(address(11, null, "250 Bravo St", "Springfield CA"));
        assertEquals(10, ((GeocoderAddress) r.get(0)).edgeId);
    }
}
