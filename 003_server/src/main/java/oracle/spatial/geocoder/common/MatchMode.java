package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * Which parts of an address must match for a candidate to be returned. The named modes relax one
 * more part each, in this order: EXACT, RELAX_STREET_TYPE, RELAX_POI_NAME, RELAX_HOUSE_NUMBER,
 * RELAX_BASE_NAME, RELAX_POSTAL_CODE, RELAX_BUILTUP_AREA (= RELAX_ALL). DEFAULT is
 * RELAX_POSTAL_CODE. PARSE_ONLY only parses the address.
 */
public class MatchMode implements Serializable {
    private static final String[] NAMES = { "EXACT", "RELAX_STREET_TYPE", "RELAX_POI_NAME",
        "RELAX_HOUSE_NUMBER", "RELAX_BASE_NAME", "RELAX_POSTAL_CODE", "RELAX_BUILTUP_AREA" };

    public String name = "DEFAULT";
    public boolean matchStreetType = true;
    public boolean matchStreetSuffixPrefix = true;
    public boolean matchPOIName = true;
    public boolean matchHouseNumber = true;
    public boolean matchBaseName = true;
    public boolean matchPostalCode = true;
    public boolean matchBuiltupArea = true;
    public boolean parseOnly = false;

    /**
     * A null, empty or unknown name gives DEFAULT.
     */
    public MatchMode(String modeName) {
        // Names are trimmed and case-insensitive: " relax_all " is read as RELAX_ALL.
        String m = modeName == null ? "" : modeName.trim().toUpperCase();
        if (m.equals("PARSE_ONLY")) {
            parseOnly = true;
            name = m;
            // PARSE_ONLY returns before the flags are set, so every match flag stays true.
            return;
        }
        // Index into NAMES. A part must match only while level is below that part's index.
        int level = 5; // DEFAULT
        if (m.equals("RELAX_ALL"))
            m = "RELAX_BUILTUP_AREA";
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(m))
                level = i;
        // An unknown name keeps level 5 but is renamed DEFAULT. RELAX_POSTAL_CODE keeps its own
        // name.
        if (level == 5 && !m.equals(NAMES[5]))
            m = "DEFAULT";
        name = m;
        // Example: RELAX_HOUSE_NUMBER (3) drops street type, POI name and house number. It keeps
        // base name, postal code and built-up area.
        matchStreetType = level < 1;
        matchStreetSuffixPrefix = level < 1;
        matchPOIName = level < 2;
        matchHouseNumber = level < 3;
        matchBaseName = level < 4;
        matchPostalCode = level < 5;
        matchBuiltupArea = level < 6;
    }
}
