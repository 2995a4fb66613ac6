package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * The address parsers of all countries. File profiles (the class path resource
 * parser_profiles.txt beside this class, lines "COUNTRY_CODE_2|KEYWORD_TYPE|KEYWORD|ABBREVIATION")
 * serve every database user; profiles read from a user's GC_PARSER_PROFILES table are added on
 * top of them for that user.
 */
public class AddressParserPool {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.AddressParserPool");

    public static final String PROFILE_FILE = "parser_profiles.txt";

    private Hashtable parsers = new Hashtable(); // code2 (file) or code2/USER (database) -> parser

    public void loadProfilesFromFiles() throws IOException {
        InputStream in = AddressParserPool.class.getResourceAsStream(PROFILE_FILE);
        if (in == null) {
            log.warn("No parser profile file " + PROFILE_FILE);
            return;
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.split("\\|");
                // Blank lines, lines starting with "#" and lines with fewer than three fields are
                // skipped. The fourth field is optional.
                if (line.trim().length() == 0 || line.startsWith("#") || f.length < 3)
                    continue;
                // File parsers are keyed by the first field as written, with no "/", so they never
                // clash with database keys.
                AddressParser p = (AddressParser) parsers.get(f[0]);
                if (p == null)
                    parsers.put(f[0], p = new AddressParser(f[0]));
                p.addKeyword(f[1], f[2], f.length > 3 ? f[3] : null);
            }
        } finally {
            r.close();
        }
    }

    private static String key(String code2, String dbUser) {
        // A null user gives "XX/", which stays distinct from the file key "XX".
        return code2 + "/" + (dbUser == null ? "" : dbUser.toUpperCase());
    }

    /**
     * Reads the keywords of a country from the user's GC_PARSER_PROFILES table into a parser
     * for that user, starting from the country's file profile.
     */
    public void addParserFromDB(Connection conn, String country, String dbUser) throws SQLException {
        String code2 = CountryNameTable.getCountryCode2(country);
        AddressParser base = (AddressParser) parsers.get(code2);
        // Works on a copy, so the shared file parser used by other users is unchanged.
        AddressParser p = base != null ? base.copy() : new AddressParser(code2);
        PreparedStatement ps = conn.prepareStatement(
            "select KEYWORD_TYPE, KEYWORD, ABBREVIATION from GC_PARSER_PROFILES where COUNTRY_CODE_2 = ?");
        int n = 0;
        try {
            ps.setString(1, code2);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                p.addKeyword(rs.getString(1), rs.getString(2), rs.getString(3));
                n++;
            }
            rs.close();
        } finally {
            ps.close();
        }
        if (n > 0 || base == null)
            log.info(n + " parser keywords of " + code2 + " read for " + dbUser);
        // Stored only when the table had rows; otherwise getParser falls back to the file profile.
        // A repeated call replaces the earlier parser, again starting from the file profile.
        if (n > 0)
            parsers.put(key(code2, dbUser), p);
    }

    /**
     * The parser of a country (name or code) for the user: its database profile if one was read,
     * else the file profile, else null.
     */
    public AddressParser getParser(String country, String dbUser) {
        String code2 = CountryNameTable.getCountryCode2(country);
        // An unknown country gives null.
        if (code2 == null)
            return null;
        AddressParser p = (AddressParser) parsers.get(key(code2, dbUser));
        return p != null ? p : (AddressParser) parsers.get(code2);
    }

    /**
     * Parses a sample address with every parser, so that a broken profile shows in the log at
     * start.
     */
    public void seedTest() {
        Enumeration keys = parsers.keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            GeocoderAddress a = new GeocoderAddress();
            a.unformattedAddressLines = new String[] { "1 MAIN ST", "TOWN" };
            // Failures are logged and not thrown, so one bad profile does not stop the rest.
            try {
                ((AddressParser) parsers.get(k)).parse(a);
                log.debug("parser " + k + ": " + a.houseNumber + "|" + a.baseName + "|" +
                          a.streetType + "|" + a.settlement);
            } catch (Exception e) {
                log.error("parser " + k + " fails: " + e);
            }
        }
    }
}
