/*
 * Checks forward geocoding against the sample town. Each test builds a GeocoderAddress, either as
 * raw address lines or as separate fields, with a named match mode. It geocodes that address on a
 * fresh server and inspects the first candidate returned. Expected edge ids, block extents and
 * house number ranges come from the town's data, as the inline comments describe. Match code 1 is
 * asserted for exact matches and 100 for no match. The other codes asserted here come from relaxed
 * or partly mismatched input.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;

import org.junit.jupiter.api.Test;

/** Forward geocoding on the sample town. */
class GeocodeAddressTest {

    private static GeocoderAddress unformatted(String mode, String... lines) {
        GeocoderAddress a = new GeocoderAddress();
        // The fixed id 7 lets a test check that the id comes back unchanged on the result.
        a.id = 7;
        a.unformattedAddressLines = lines;
        a.matchMode = new MatchMode(mode);
        return a;
    }

    private static GeocoderAddress first(GeocoderAddress a) throws Exception {
        // Each call builds a new server after making sure the sample data is loaded. The result is
        // a raw list of candidates, and only the first is examined.
        ArrayList list = GeocoderTestData.server().geocode(a);
        return (GeocoderAddress) list.get(0);
    }

    @Test
    void unformattedAddressInterpolatesTheHouseNumber() throws Exception {
        // block 2 of Bravo St (edge 10, x -122.48 .. -122.47), even numbers 202..298 on the right
        GeocoderAddress r = first(unformatted("EXACT", "250 Bravo Street", "Springfield, CA 94110"));
        assertEquals(1, r.matchCode);
        assertEquals(10, r.edgeId);
        assertEquals('R', r.side);
        // Percent is the position within the block's number range: (250 - 202) / (298 - 202) = 48
        // / 96 = 0.5.
        assertEquals(0.5, r.percent, 1e-9);
        // Half way along x -122.48 .. -122.47 gives -122.48 + 0.5 * 0.01 = -122.475.
        assertEquals(-122.475, r.coordinates[0], 1e-9);
        assertEquals(37.71, r.coordinates[1], 1e-9);
        assertEquals("SPRINGFIELD", r.municipality.toUpperCase());
        assertEquals("CALIFORNIA", r.order1.toUpperCase());
        assertEquals(7, r.id);
    }

    @Test
    void formattedAddressWithWrongStreetTypeNeedsRelaxedMode() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.street = "131 Alpha Ave";
        a.settlement = "Springfield";
        a.order1 = "CA";
        a.matchMode = new MatchMode("EXACT");
        assertEquals(100, first(a).matchCode); // Alpha is a street, not an avenue: no match in EXACT
        // The fields are the same as above and only the match mode differs, so the change in match
        // code comes from the mode alone.
        a = new GeocoderAddress();
        a.street = "131 Alpha Ave";
        a.settlement = "Springfield";
        a.order1 = "CA";
        a.matchMode = new MatchMode("RELAX_STREET_TYPE");
        GeocoderAddress r = first(a);
        // Code 2 rather than 1 marks that the street type had to be relaxed to find the street.
        assertEquals(2, r.matchCode);
        assertEquals(2, r.edgeId);
        assertEquals('L', r.side);
    }

    @Test
    void intersectionAndPoi() throws Exception {
        GeocoderAddress r = first(unformatted("DEFAULT", "3rd Ave & Delta St", "Springfield CA"));
        // An intersection resolves to the shared point of the two streets, not to a house number
        // position.
        assertEquals(-122.48, r.coordinates[0], 1e-9);
        assertEquals(37.73, r.coordinates[1], 1e-9);
        r = first(unformatted("DEFAULT", "City Hall", "Springfield CA 94110"));
        assertEquals("CITY HALL", r.name);
        // The point of interest lies on edge 10, the same block that holds 250 Bravo Street.
        assertEquals(10, r.edgeId);
        assertEquals(1, r.matchCode);
    }

    @Test
    void intersectionPostalCodeIsChecked() throws Exception {
        // Alpha St and 3rd Ave lie in 94110: the match code tells a wrong postal code apart
        GeocoderAddress r = first(unformatted("DEFAULT", "Alpha St & 3rd Ave", "Springfield CA 94110"));
        assertEquals(1, r.matchCode);
        assertEquals(-122.48, r.coordinates[0], 1e-9);
        r = first(unformatted("DEFAULT", "Alpha St & 3rd Ave", "Springfield CA 94120"));
        // With a postal code the streets do not lie in, the intersection is still found at the
        // same point, but the code changes from 1 to 10.
        assertEquals(10, r.matchCode);
        assertEquals(-122.48, r.coordinates[0], 1e-9);
    }

    @Test
    void parseOnlyReturnsTheParsedAddress() throws Exception {
        // PARSE_ONLY returns the normalised parts without matching: North becomes N, CA becomes
        // CALIFORNIA, and 94110-1234 is split into postal code and add-on.
        GeocoderAddress r = first(unformatted("PARSE_ONLY", "12 North Main St", "Springfield CA 94110-1234"));
        assertEquals("12", r.houseNumber);
        assertEquals("N", r.streetPrefix);
        assertEquals("MAIN", r.baseName);
        assertEquals("ST", r.streetType);
        assertEquals("SPRINGFIELD", r.settlement);
        assertEquals("CALIFORNIA", r.order1);
        assertEquals("94110", r.postalCode);
        assertEquals("1234", r.postalAddonCode);
    }

    @Test
    void unknownStreetGivesNoMatchOrTheTownCenter() throws Exception {
        assertEquals(100, first(unformatted("EXACT", "12 Nowhere Rd", "Springfield CA")).matchCode);
        // Relaxing the base name lets an unknown street fall back to the town center at x
        // -122.465. The code lies strictly between exact and no match.
        GeocoderAddress r = first(unformatted("RELAX_BASE_NAME", "12 Nowhere Rd", "Springfield CA"));
        assertEquals(-122.465, r.coordinates[0], 1e-9);
        assertTrue(r.matchCode > 1 && r.matchCode < 100);
    }

    @Test
    void lastLineOnlyGivesTheTownOrStateCenter() throws Exception {
        GeocoderAddress r = first(unformatted("DEFAULT", "", "Springfield, OR"));
        // The OR state selects a different Springfield from the CA one used elsewhere, so the
        // state decides which town is returned.
        assertEquals(-123.02, r.coordinates[0], 1e-9);
        assertEquals(44.05, r.coordinates[1], 1e-9);
        // A last line holding only a state name yields that state's center.
        r = first(unformatted("EXACT", "", "California"));
        assertEquals(-119.5, r.coordinates[0], 1e-9);
        assertEquals(37.2, r.coordinates[1], 1e-9);
    }

    @Test
    void areaFallbacksRelaxOnlyWhatTheModeNames() throws Exception {
        // the postal code is still required with the base name relaxed, the built-up area by default
        assertEquals(100, first(unformatted("RELAX_BASE_NAME", "12 Nowhere Rd", "Springfield CA 94999")).matchCode);
        // Under DEFAULT the unknown postal code is tolerated and the fallback result carries code
        // 10.
        assertEquals(10, first(unformatted("DEFAULT", "12 Nowhere Rd", "Springfield CA 94999")).matchCode);
        // Under DEFAULT an unknown town is not tolerated, even when the postal code is known.
        assertEquals(100, first(unformatted("DEFAULT", "", "Shelbyville CA 94110")).matchCode);
        GeocoderAddress r = first(unformatted("RELAX_BUILTUP_AREA", "", "Shelbyville CA 94110"));
        // With the built-up area relaxed, postal code 94110 locates the result, which carries code
        // 11 and a y of 37.71.
        assertEquals(11, r.matchCode);
        assertEquals(37.71, r.coordinates[1], 1e-9);
        // no such town and no postal code: the street is searched in the region
        r = first(unformatted("RELAX_BUILTUP_AREA", "250 Bravo St", "Shelbyville CA"));
        // The street is still found on edge 10 although the town named does not exist.
        assertEquals(11, r.matchCode);
        assertEquals(10, r.edgeId);
    }
}
