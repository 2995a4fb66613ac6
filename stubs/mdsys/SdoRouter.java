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

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.linearref.LengthIndexedLine;

public class SdoRouter {
    private SdoRouter() { }

    /**
     * The point (SDO_GEOMETRY 2001) at percentage (0 to 1) of the length of link linkId of the
     * network, measured along its line string (JTS linear referencing); null when the link or its
     * geometry is not found.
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
        LengthIndexedLine line = new LengthIndexedLine(Sdo.toJts(geom));
        return Sdo.fromJts(new GeometryFactory().createPoint(line.extractPoint(percentage * line.getEndIndex())),
                (BigDecimal) geom.getAttributes()[1]);
    }

    /** A value of the collection type MDSYS.NUM_ARRAY. */
    public static Object numArray(BigDecimal... values) throws SQLException {
        return new ARRAY("MDSYS.NUM_ARRAY", values);
    }
}
