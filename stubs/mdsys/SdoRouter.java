/*
 * Stand-in for database functions that the route server calls (no counterpart in the vendor's
 * JDBC library), behind the H2 aliases of mdsys/aliases-router.sql:
 *   SDO_NET.GET_PT(network, link_id, percentage): the point at that fraction of the length of a
 *     network link, from the link geometry of the network's link table (ALL_SDO_NETWORK_METADATA);
 *   NUM_ARRAY(n, ...): the number collection type MDSYS.NUM_ARRAY.
 * The methods are declared to return Object, so that H2 keeps the STRUCT or ARRAY as a
 * JAVA_OBJECT value instead of turning a java.sql.Array or Struct into its own types.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class SdoRouter {
    private SdoRouter() { }

    /**
     * The point (SDO_GEOMETRY 2001) at percentage (0 to 1) of the length of link linkId of the
     * network, measured along its line string; null when the link or its geometry is not found.
     */
    public static Object getPt(Connection conn, String network, long linkId, double percentage) throws SQLException {
        String table = null, column = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT OWNER, LINK_TABLE_NAME, LINK_GEOM_COLUMN FROM ALL_SDO_NETWORK_METADATA WHERE NETWORK = ?")) {
            ps.setString(1, network.toUpperCase());
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("network " + network + " does not exist");
            table = (rs.getString(1) == null ? "" : rs.getString(1) + ".") + rs.getString(2);
            column = rs.getString(3);
        }
        STRUCT geom = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT " + column + " FROM " + table + " WHERE LINK_ID = ?")) {
            ps.setLong(1, linkId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                geom = (STRUCT) rs.getObject(1);
        }
        if (geom == null)
            return null;
        Object[] attrs = geom.getAttributes();
        int dims = ((BigDecimal) attrs[0]).intValue() / 1000;
        if (dims < 2) dims = 2;
        Object[] ords = (Object[]) ((ARRAY) attrs[4]).getArray();
        int n = ords.length / dims;
        double[] x = new double[n], y = new double[n], cum = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = ((BigDecimal) ords[i * dims]).doubleValue();
            y[i] = ((BigDecimal) ords[i * dims + 1]).doubleValue();
            if (i > 0)
                cum[i] = cum[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
        }
        double d = Math.max(0.0, Math.min(1.0, percentage)) * cum[n - 1];
        double px = x[0], py = y[0];
        for (int i = 1; i < n; i++) {
            if (d <= cum[i] || i == n - 1) {
                double len = cum[i] - cum[i - 1];
                double t = len == 0 ? 0 : Math.min(1.0, (d - cum[i - 1]) / len);
                px = x[i - 1] + t * (x[i] - x[i - 1]);
                py = y[i - 1] + t * (y[i] - y[i - 1]);
                break;
            }
        }
        STRUCT point = new STRUCT("MDSYS.SDO_POINT_TYPE",
                new Object[] {BigDecimal.valueOf(px), BigDecimal.valueOf(py), null});
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {BigDecimal.valueOf(2001), attrs[1], point, null, null});
    }

    /** A value of the collection type MDSYS.NUM_ARRAY. */
    public static Object numArray(BigDecimal... values) throws SQLException {
        return new ARRAY("MDSYS.NUM_ARRAY", values);
    }
}
