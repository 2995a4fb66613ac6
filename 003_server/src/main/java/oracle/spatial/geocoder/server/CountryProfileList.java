/*
 * Loads every row of GC_COUNTRY_PROFILE over one pooled connection into CountryProfile objects.
 * They are kept in a Hashtable by two-letter code and in a list in code order. A second pass then
 * loads the admin area and postal code caches on that same connection before it is released.
 * Lookups go by country name or code, or by a point, in which case each country's area table is
 * queried for the nearest area center.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.util.Logger;

/**
 * The country profiles (table GC_COUNTRY_PROFILE) of one geocoder configuration, keyed by
 * two-letter country code. Loads the admin area cache of each country when the configuration
 * caches admin areas, and the postal code cache when it caches postal codes.
 */
public class CountryProfileList {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.CountryProfileList");

    private Hashtable profiles = new Hashtable();
    private ArrayList countries = new ArrayList();

    public CountryProfileList(GeocoderConfig config) throws GeocoderException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = config.getConnection();
            ps = conn.prepareStatement(
                "select COUNTRY_NAME, COUNTRY_CODE_2, COUNTRY_CODE_3, LANG_CODE_1, LANG_CODE_2, " +
                "LANG_CODE_3, LANG_CODE_4, NUMBER_OF_ADMIN_LEVELS, SETTLEMENT_LEVEL, " +
                "MUNICIPALITY_LEVEL, REGION_LEVEL, SETTLEMENT_OPTIONAL, MUNICIPALITY_OPTIONAL, " +
                "REGION_OPTIONAL, SETTLEMENT_AS_CITY, POSTAL_CODE_IN_SETTLEMENT, SEPARATE_PREFIX, " +
                "SEPARATE_SUFFIX, SEPARATE_STREET_TYPE, CACHED_ADMIN_AREA_LEVEL, TABLE_SUFFIX, " +
                "SRID, VERSION from GC_COUNTRY_PROFILE order by COUNTRY_CODE_2");
            rs = ps.executeQuery();
            // Holds the cached admin level of row i at index i, matching countries, so the cache
            // pass can run after the result set has been fully read.
            ArrayList cacheLevels = new ArrayList();
            while (rs.next()) {
                CountryProfile p = new CountryProfile(rs.getString(1), rs.getString(2),
                                                      rs.getString(3), config);
                p.setLanguageCode(rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                p.setAdminLevel(rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11));
                p.setOptionalAdminLevel(rs.getString(12), rs.getString(13), rs.getString(14));
                p.setSettlementAsCity(rs.getString(15));
                p.setPostalCodeInSettlement(rs.getString(16));
                p.setSeperateFields(rs.getString(17), rs.getString(18), rs.getString(19));
                cacheLevels.add(new Integer(rs.getInt(20)));
                if (rs.getString(21) != null)
                    p.setTableSuffix(rs.getString(21));
                p.setSrid(rs.getString(22));
                p.setVersion(rs.getString(23));
                p.setDBConnectionInfo(config.dbHost, config.dbSid, config.dbPort, config.dbMode,
                                      config.dbUser, config.dbPassword);
                profiles.put(p.getCountryCode2(), p);
                countries.add(p.getCountryCode2());
            }
            for (int i = 0; i < countries.size(); i++) {
                CountryProfile p = (CountryProfile) profiles.get(countries.get(i));
                int level = ((Integer) cacheLevels.get(i)).intValue();
                // A cached admin level of 0 or less means no admin area cache for that country.
                if (config.cacheAdmin && level > 0)
                    p.loadAdminArea2Cache(conn, level);
                if (config.cachePostalCode)
                    p.loadPostalCode2Cache(conn);
            }
        } catch (Exception e) {
            // Any failure here, including one from a cache load, is rethrown as a
            // GeocoderException of severity 100, with the cause's message in its description.
            log.error(e);
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "CountryProfileList";
            ex.description = "Cannot read the country profiles: " + e.getMessage();
            throw ex;
        } finally {
            // Close errors are only logged, so they cannot replace the exception thrown above. The
            // connection goes back to the configuration in every case.
            try {
                if (rs != null)
                    rs.close();
                if (ps != null)
                    ps.close();
            } catch (SQLException e) {
                log.error(e);
            }
            if (conn != null)
                config.release(conn);
        }
    }

    /**
     * The two-letter codes of the countries, in code order.
     */
    public ArrayList getCountryList() {
        // Returns a copy, so changes by callers do not reach this list.
        return new ArrayList(countries);
    }

    /**
     * The profile of a country given by name or code, or null.
     */
    public CountryProfile getCountryProfile(String country) {
        if (country == null)
            return null;
        // Names are resolved to codes through CountryNameTable. An input it does not resolve is
        // tried as a code itself, after trimming and upper-casing.
        String code = CountryNameTable.getCountryCode2(country);
        return (CountryProfile) profiles.get(code != null ? code : country.trim().toUpperCase());
    }

    /**
     * The profile of the country whose data lies nearest to the point: the one with the admin
     * area center closest to (x, y). Null when no profile has areas.
     */
    public CountryProfile getCountryProfile(double x, double y) {
        // With a single profile the point is not checked at all, so even a distant point gets that
        // country.
        if (countries.size() == 1)
            return (CountryProfile) profiles.get(countries.get(0));
        CountryProfile best = null;
        // Squared distance is enough for comparing, so no square root is taken; for example, a
        // center at (3, 4) seen from (0, 0) scores 25.
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < countries.size(); i++) {
            CountryProfile p = (CountryProfile) profiles.get(countries.get(i));
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = p.getConfig().getConnection();
                // x and y are each bound twice because each placeholder takes one value.
                ps = conn.prepareStatement("select min((CENTER_LONG - ?) * (CENTER_LONG - ?) + " +
                                           "(CENTER_LAT - ?) * (CENTER_LAT - ?)) from " +
                                           p.getAreaTableName() + " where COUNTRY_CODE_2 = ?");
                ps.setDouble(1, x);
                ps.setDouble(2, x);
                ps.setDouble(3, y);
                ps.setDouble(4, y);
                ps.setString(5, p.getCountryCode2());
                rs = ps.executeQuery();
                if (rs.next()) {
                    double d = rs.getDouble(1);
                    // The min over no rows is SQL NULL, which getDouble reads as 0. wasNull skips
                    // such a country instead of counting it as distance 0.
                    if (!rs.wasNull() && d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
            } catch (Exception e) {
                // A failing country is logged and skipped, and the search goes on with the others.
                log.error(e);
            } finally {
                try {
                    if (rs != null)
                        rs.close();
                    if (ps != null)
                        ps.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                // Each country's connection comes from its own profile's configuration and is
                // released back there.
                if (conn != null)
                    p.getConfig().release(conn);
            }
        }
        // Because the comparison is strict, a tie keeps the country that comes first in code
        // order.
        return best;
    }
}
