package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.geocoder.util.Logger;

/**
 * The postal codes of a country held in memory as postal code areas (AdminArea with
 * isPostalCodeArea set), keyed by the code. Also reads postal code rows for the uncached lookup.
 */
public class PostalCodeCache {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.PostalCodeCache");

    private HashMap byCode = new HashMap();

    public PostalCodeCache(Connection conn, CountryProfile profile) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(selectPostalCodes(profile) + " where COUNTRY_CODE_2 = ?");
            ps.setString(1, profile.getCountryCode2());
            rs = ps.executeQuery();
            while (rs.next()) {
                AdminArea area = readPostalCode(rs);
                ArrayList list = (ArrayList) byCode.get(area.postalCode);
                if (list == null)
                    byCode.put(area.postalCode, list = new ArrayList());
                list.add(area);
            }
        } catch (SQLException e) {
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

    /**
     * The postal code areas of that code; an empty list when there are none.
     */
    public ArrayList getPostalCodeAreas(String postalCode) {
        ArrayList list = (ArrayList) byCode.get(postalCode);
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    static String selectPostalCodes(CountryProfile profile) {
        return "select POSTAL_CODE, COUNTRY_CODE_2, " + profile.getPartitionKeyColumnName() +
            ", SETTLEMENT_ID, MUNICIPALITY_ID, REGION_ID, CENTER_LONG, CENTER_LAT, ROAD_SEGMENT_ID from " +
            profile.getPostalCodeTableName();
    }

    /**
     * The postal code area of the current row of a selectPostalCodes query. Its area id is the
     * settlement (else the municipality) holding the code; its level-1..7 parents are unset.
     */
    static AdminArea readPostalCode(ResultSet rs) throws SQLException {
        long settlementId = rs.getLong(4);
        long municipalityId = rs.getLong(5);
        AdminArea area = new AdminArea(settlementId > 0 ? settlementId : municipalityId,
                                       rs.getString(1), null, null, 0, rs.getLong(9),
                                       rs.getString(1), rs.getString(2), rs.getInt(3));
        area.isPostalCodeArea = true;
        area.setCenter(rs.getDouble(7), rs.getDouble(8));
        return area;
    }
}
