package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.geocoder.util.Logger;

/**
 * The admin areas of a country up to the profile's cached admin level, held in memory by id and
 * by upper-case name. Also reads area rows for the uncached lookups of GenericGeocoder.
 */
public class AdminAreaCache {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.AdminAreaCache");

    private HashMap byId = new HashMap();
    private HashMap byName = new HashMap();
    private boolean valid = false;

    public AdminAreaCache(Connection conn, CountryProfile profile) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // selectAreas has no WHERE clause, so the level limit is appended here.
            ps = conn.prepareStatement(selectAreas(profile) + " where ADMIN_LEVEL <= ?");
            ps.setInt(1, profile.getCachedAdminAreaLevel());
            rs = ps.executeQuery();
            while (rs.next()) {
                AdminArea area = readArea(rs, profile);
                // A repeated id replaces the earlier area. Names may repeat, hence a list per
                // name.
                byId.put(new Long(area.areaId), area);
                String key = area.areaName.toUpperCase();
                ArrayList list = (ArrayList) byName.get(key);
                if (list == null)
                    byName.put(key, list = new ArrayList());
                list.add(area);
            }
            // Set only when every row was read. After an SQLException, partly filled maps remain
            // and valid stays false.
            valid = true;
            log.info("cached " + byId.size() + " admin areas of " + profile.getCountryCode2());
        } catch (SQLException e) {
            // Not thrown: callers must check isValid.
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
        }
    }

    public boolean isValid() {
        return valid;
    }

    public AdminArea getArea(long id) {
        return (AdminArea) byId.get(new Long(id));
    }

    /**
     * The cached areas of that name (any case) at that admin level.
     */
    public ArrayList getAreas(String name, int level) {
        ArrayList result = new ArrayList();
        // name must not be null. The result is never null, only empty.
        ArrayList list = (ArrayList) byName.get(name.toUpperCase());
        for (int i = 0; list != null && i < list.size(); i++)
            if (((AdminArea) list.get(i)).adminLevel == level)
                result.add(list.get(i));
        return result;
    }

    /**
     * SELECT of the area columns that readArea reads, without a WHERE clause.
     */
    static String selectAreas(CountryProfile profile) {
        return "select AREA_ID, AREA_NAME, REAL_NAME, LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID, " +
            "LEVEL2_AREA_ID, LEVEL3_AREA_ID, LEVEL4_AREA_ID, LEVEL5_AREA_ID, LEVEL6_AREA_ID, " +
            "LEVEL7_AREA_ID, CENTER_LONG, CENTER_LAT, ROAD_SEGMENT_ID, POSTAL_CODE, COUNTRY_CODE_2, " +
            profile.getPartitionKeyColumnName() + " from " + profile.getAreaTableName();
    }

    /**
     * An area of the current row of a selectAreas query, as a Settlement, Municipality or Region
     * when its level is the profile's level of that kind. Parent names are not filled.
     */
    static AdminArea readArea(ResultSet rs, CountryProfile profile) throws SQLException {
        // Column numbers follow the order of selectAreas. Column 18 is the profile's partition key
        // column.
        int level = rs.getInt(5);
        String name = rs.getString(2);
        AdminArea area;
        // If two profile levels are equal, the first kind tested wins.
        if (level == profile.getSettlementLevel())
            area = new Settlement(profile, name, null, null);
        else if (level == profile.getMunicipalityLevel())
            area = new Municipality(profile, name, null);
        else if (level == profile.getRegionLevel())
            area = new Region(profile, name);
        else
            area = new AdminArea();
        area.areaId = rs.getLong(1);
        area.areaName = name;
        area.realName = rs.getString(3);
        area.languageCode = rs.getString(4);
        area.adminLevel = level;
        // Per JDBC, getLong and getDouble give 0 for SQL NULL, so absent parent ids and centres
        // read as 0.
        area.setParentAreaIds(rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9),
                              rs.getLong(10), rs.getLong(11), rs.getLong(12));
        area.setCenter(rs.getDouble(13), rs.getDouble(14));
        area.roadSegmentId = rs.getLong(15);
        area.postalCode = rs.getString(16);
        area.countryCode2 = rs.getString(17);
        area.dca = rs.getInt(18);
        return area;
    }
}
