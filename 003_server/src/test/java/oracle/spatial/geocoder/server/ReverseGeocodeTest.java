/*
 * Checks reverse geocoding: an address carrying only coordinates, and optionally a country, is
 * resolved to the nearest street position, both singly and in a batch.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/** Reverse geocoding a point to the nearest address. */
class ReverseGeocodeTest {

    @Test
    void pointGivesNearestStreetHouseNumberSideAndAreas() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.id = 5;
        // just north of Bravo St in its block 2 (edge 10, x -122.48 .. -122.47, odd numbers
        // 201..299 on the left), 30% along the block
        a.coordinates = new double[] { -122.477, 37.7101 };
        ArrayList list = GeocoderTestData.server().geocode(a);
        GeocoderAddress r = (GeocoderAddress) list.get(0);
        assertEquals(5, r.id);
        assertEquals(10, r.edgeId);
        assertEquals("BRAVO ST", r.street);
        assertEquals('L', r.side);
        assertEquals(0.3, r.percent, 1e-6);
        // 0.3 of the way from 201 to 299 is 230.4, and the nearest odd number, 231, is expected.
        assertEquals("231", r.houseNumber);
        assertEquals("Springfield", r.municipality);
        assertEquals("California", r.order1);
        assertEquals(-122.477, r.coordinates[0], 1e-9);
        // The result coordinates are the point placed on the street at y 37.71, not the input y
        // 37.7101.
        assertEquals(37.71, r.coordinates[1], 1e-9);
    }

    @Test
    void unknownCountryGivesThatEntryNoMatchAndTheOthersTheirAnswers() throws Exception {
        ArrayList in = new ArrayList();
        for (int i = 1; i <= 3; i++) {
            GeocoderAddress a = new GeocoderAddress();
            a.id = i;
            a.coordinates = new double[] { -122.477, 37.7101 };
            a.country = i == 2 ? "Atlantis" : "US";
            in.add(a);
        }
        // Returns one list of candidates per input, in input order, so entry 1 (the unknown
        // country) can be checked on its own.
        ArrayList out = GeocoderTestData.server().batchGeocode(in);
        assertEquals(10, ((GeocoderAddress) ((ArrayList) out.get(0)).get(0)).edgeId);
        // The unknown country yields no match for that entry only; entries 0 and 2 still resolve
        // to edge 10.
        assertEquals(100, ((GeocoderAddress) ((ArrayList) out.get(1)).get(0)).matchCode);
        assertEquals(10, ((GeocoderAddress) ((ArrayList) out.get(2)).get(0)).edgeId);
    }
}
