/*
 * Stands in for the database's SDO_TUNE.EXTENT_OF, which the KML servlet of 009_ws calls; the H2
 * alias is in mdsys/aliases-ws.sql.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public final class SdoWs {
    private SdoWs() { }

    /**
     * SDO_TUNE.EXTENT_OF(table, column): the 2D bounding rectangle (gtype 2003, elem info
     * 1,1003,3, ordinates minX,minY,maxX,maxY) of all geometries of the column, with the SRID of
     * the first; null when the column holds none.
     */
    public static STRUCT extentOf(Connection conn, String table, String column) throws SQLException {
        Envelope extent = new Envelope();
        Integer srid = null;
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT " + column + " FROM " + table)) {
            while (rs.next()) {
                Object o = rs.getObject(1);
                if (!(o instanceof STRUCT)) continue;
                Geometry g = Sdo.toJts((STRUCT) o);
                if (g == null || g.isEmpty()) continue;
                extent.expandToInclude(g.getEnvelopeInternal());
                if (srid == null) srid = ((STRUCT) o).getAttributes()[1] == null ? 0
                        : ((Number) ((STRUCT) o).getAttributes()[1]).intValue();
            }
        }
        if (extent.isNull()) return null;
        return Sdo.sdoGeometry(BigDecimal.valueOf(2003), srid == null || srid == 0 ? null : BigDecimal.valueOf(srid), null,
                Sdo.sdoElemInfoArray(BigDecimal.ONE, BigDecimal.valueOf(1003), BigDecimal.valueOf(3)),
                Sdo.sdoOrdinateArray(BigDecimal.valueOf(extent.getMinX()), BigDecimal.valueOf(extent.getMinY()),
                        BigDecimal.valueOf(extent.getMaxX()), BigDecimal.valueOf(extent.getMaxY())));
    }
}
