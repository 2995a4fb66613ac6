package oracle.spatial.geocoder.common;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps country names and ISO codes to each other. The table is built from the ISO 3166 countries
 * the JDK knows, with the upper-case English names (for example "UNITED STATES", "CANADA").
 */
public class CountryNameTable {
    /**
     * Both maps take the same keys: upper-case English names, two- and three-letter codes, and the
     * aliases below.
     */
    private static HashMap nameOf = new HashMap();  // any known key -> name
    private static HashMap code2Of = new HashMap(); // any known key -> two-letter code

    static {
        String[] codes = Locale.getISOCountries();
        for (int i = 0; i < codes.length; i++) {
            Locale l = new Locale("", codes[i]);
            String name = l.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
            String code3 = "";
            // Some countries have no three-letter code and throw here. They are then keyed by code
            // and name only, since empty keys are skipped below.
            try {
                code3 = l.getISO3Country();
            } catch (Exception e) {
            }
            String[] keys = { codes[i], code3, name };
            for (int j = 0; j < keys.length; j++) {
                if (keys[j].length() > 0) {
                    nameOf.put(keys[j], name);
                    code2Of.put(keys[j], codes[i]);
                }
            }
        }
        // Aliases are added last, so they win over any JDK key of the same text. Each alias takes
        // the name the JDK gives its code.
        String[][] aliases = { { "USA", "US" }, { "UNITED STATES OF AMERICA", "US" },
                               { "AMERICA", "US" }, { "UK", "GB" }, { "GREAT BRITAIN", "GB" } };
        for (int i = 0; i < aliases.length; i++) {
            nameOf.put(aliases[i][0], nameOf.get(aliases[i][1]));
            code2Of.put(aliases[i][0], aliases[i][1]);
        }
    }

    private static String key(String country) {
        // Trims, collapses runs of whitespace to one space, drops dots and upper-cases. For
        // example, " u.s.a. " becomes "USA".
        return country.trim().replaceAll("\\s+", " ").replaceAll("\\.", "")
            .toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns the country's name for a name or a two- or three-letter code, or null.
     */
    public static String getCountryName(String country) {
        if (country == null)
            return null;
        return (String) nameOf.get(key(country));
    }

    /**
     * Returns the two-letter code for a name or a two- or three-letter code, or null.
     */
    public static String getCountryCode2(String country) {
        if (country == null)
            return null;
        return (String) code2Of.get(key(country));
    }
}
