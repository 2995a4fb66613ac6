/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): the Java methods behind the database's geometry packages SDO_UTIL,
 * SDO_GEOM and SDO_CS, published as H2 aliases by mdsys/aliases-geometry.sql. They work on
 * oracle.spatial.geometry.JGeometry (elements, buffer, WKT) and on JTS (2D relations, set
 * operations, measures through mdsys.Sdo.toJts/fromJts).
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.WKT;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

public class SdoGeom {

    private static JGeometry load(STRUCT g) throws SQLException {
        return JGeometry.load(g);
    }

    private static STRUCT store(JGeometry g, Connection c) throws SQLException {
        try {
            return JGeometry.store(g, c);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.toString(), e);
        }
    }

    private static BigDecimal srid(STRUCT g) {
        return (BigDecimal) g.getAttributes()[1];
    }

    // ------------------------------------------------------------------ SDO_UTIL

    /** SDO_UTIL.GETNUMELEM: the number of elements (points of a multipoint count one each). */
    public static int getNumElem(STRUCT g) throws SQLException {
        return g == null ? 0 : load(g).getElements().length;
    }

    /** SDO_UTIL.EXTRACT(geometry, element): the element-th element (1-based). */
    public static STRUCT extract(Connection c, STRUCT g, int element) throws SQLException {
        return extract(c, g, element, 0);
    }

    /**
     * SDO_UTIL.EXTRACT(geometry, element, ring): the element-th element, or with ring above 0 that
     * ring of the element (a polygon) as a polygon.
     */
    public static STRUCT extract(Connection c, STRUCT g, int element, int ring) throws SQLException {
        if (g == null)
            return null;
        JGeometry[] elems = load(g).getElements();
        if (element < 1 || element > elems.length)
            throw new SQLException("SDO_UTIL.EXTRACT: element " + element + " of " + elems.length + " does not exist");
        JGeometry e = elems[element - 1];
        if (ring > 0) {
            int[] ei = e.getElemInfo();
            if (ei == null || ring > ei.length / 3 || ei[1] % 1000 != 3)
                throw new SQLException("SDO_UTIL.EXTRACT: ring " + ring + " does not exist");
            double[] o = e.getOrdinatesArray();
            int from = ei[3 * (ring - 1)] - 1;
            int to = ring < ei.length / 3 ? ei[3 * ring] - 1 : o.length;
            double[] r = new double[to - from];
            System.arraycopy(o, from, r, 0, r.length);
            e = new JGeometry(e.getGType(), e.getSRID(), new int[] { 1, 1003, ei[3 * (ring - 1) + 2] }, r);
        }
        return store(e, c);
    }

    /** SDO_UTIL.TO_WKTGEOMETRY: the well-known text of a geometry. */
    public static String toWktGeometry(STRUCT g) throws SQLException {
        if (g == null)
            return null;
        try {
            return new String(new WKT().fromSTRUCT(g));
        } catch (oracle.spatial.util.GeometryExceptionWithContext e) {
            throw new SQLException(e.getMessage() + ": " + e.getSpecifics());
        }
    }

    // ------------------------------------------------------------------ SDO_GEOM

    /** SDO_GEOM.RELATE: the mask when the geometries stand in its relation, else FALSE. */
    public static String relate(STRUCT a, String mask, STRUCT b, BigDecimal tol) throws SQLException {
        if (a == null || b == null)
            return null;
        // The tolerance argument is ignored in the methods that work through JTS. The database, by
        // contrast, uses the tolerance to decide when coordinates count as equal.
        return Sdo.relates(Sdo.toJts(a), Sdo.toJts(b), mask) ? mask.toUpperCase() : "FALSE";
    }

    /** SDO_GEOM.WITHIN_DISTANCE: TRUE when the geometries are no farther apart than distance. */
    public static String withinDistance(STRUCT a, BigDecimal distance, STRUCT b, BigDecimal tol) throws SQLException {
        if (a == null || b == null)
            return null;
        return sdoDistance(a, b, tol) <= distance.doubleValue() ? "TRUE" : "FALSE";
    }

    /** SDO_GEOM.SDO_DISTANCE: the shortest distance between two geometries. */
    public static double sdoDistance(STRUCT a, STRUCT b, BigDecimal tol) throws SQLException {
        // This is a planar JTS distance in coordinate units, even for longitude/latitude SRIDs.
        // The database, by contrast, measures geodetic geometries in meters.
        return DistanceOp.distance(Sdo.toJts(a), Sdo.toJts(b));
    }

    /** SDO_GEOM.SDO_BUFFER: the buffer polygon at a distance. */
    public static STRUCT sdoBuffer(Connection c, STRUCT g, BigDecimal distance, BigDecimal tol) throws SQLException {
        if (g == null)
            return null;
        try {
            return store(load(g).buffer(distance.doubleValue(), 0, 0, tol.doubleValue()), c);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.toString(), e);
        }
    }

    private static STRUCT result(Geometry r, STRUCT a) throws SQLException {
        return r.isEmpty() ? null : Sdo.fromJts(r, srid(a));
    }

    public static STRUCT sdoConvexhull(STRUCT g, BigDecimal tol) throws SQLException {
        return g == null ? null : result(Sdo.toJts(g).convexHull(), g);
    }

    public static STRUCT sdoIntersection(STRUCT a, STRUCT b, BigDecimal tol) throws SQLException {
        return a == null || b == null ? null : result(Sdo.toJts(a).intersection(Sdo.toJts(b)), a);
    }

    public static STRUCT sdoUnion(STRUCT a, STRUCT b, BigDecimal tol) throws SQLException {
        return a == null || b == null ? null : result(Sdo.toJts(a).union(Sdo.toJts(b)), a);
    }

    public static STRUCT sdoDifference(STRUCT a, STRUCT b, BigDecimal tol) throws SQLException {
        return a == null || b == null ? null : result(Sdo.toJts(a).difference(Sdo.toJts(b)), a);
    }

    public static STRUCT sdoXor(STRUCT a, STRUCT b, BigDecimal tol) throws SQLException {
        return a == null || b == null ? null : result(Sdo.toJts(a).symDifference(Sdo.toJts(b)), a);
    }

    /** SDO_GEOM.SDO_MBR: the bounding rectangle (a point for a point). */
    public static STRUCT sdoMbr(Connection c, STRUCT g) throws SQLException {
        if (g == null)
            return null;
        JGeometry j = load(g);
        double[] m = j.getMBR();
        int d = m.length / 2;
        if (j.getType() == JGeometry.GTYPE_POINT && j.getElemInfo() == null)
            return g;
        double[] corners = new double[m.length];
        System.arraycopy(m, 0, corners, 0, m.length);
        return store(new JGeometry(d * 1000 + 3, j.getSRID(), new int[] { 1, 1003, 3 }, corners), c);
    }

    public static double sdoArea(STRUCT g, BigDecimal tol) throws SQLException {
        // The area here, and the length below, are planar and in coordinate units, even for
        // longitude/latitude SRIDs. The database, by contrast, measures geodetic geometries on the
        // ellipsoid.
        return Sdo.toJts(g).getArea();
    }

    public static double sdoLength(STRUCT g, BigDecimal tol) throws SQLException {
        return Sdo.toJts(g).getLength();
    }

    public static STRUCT sdoCentroid(STRUCT g, BigDecimal tol) throws SQLException {
        return g == null ? null : result(Sdo.toJts(g).getCentroid(), g);
    }

    /** SDO_GEOM.SDO_MAX_MBR_ORDINATE: the largest value of ordinate position (1-based). */
    public static double sdoMaxMbrOrdinate(STRUCT g, int position) throws SQLException {
        double[] m = load(g).getMBR();
        return m[m.length / 2 + position - 1];
    }

    public static double sdoMinMbrOrdinate(STRUCT g, int position) throws SQLException {
        return load(g).getMBR()[position - 1];
    }

    // ------------------------------------------------------ validate_layer_with_context_3D

    /** DBMS_ASSERT.QUALIFIED_SQL_NAME: the name when it is a (qualified) SQL name, else an error. */
    public static String qualifiedSqlName(String name) throws SQLException {
        return oracle.spatial.util.Util.checkSQLName(name == null ? null : name.trim(), 4000);
    }

    /** CHARTOROWID: the row id of its text (row ids are numbers in the stand-in, read as text). */
    public static String charToRowid(String rowid) {
        return rowid;
    }

    // ------------------------------------------------------------------ SDO_CS

    /** SDO_CS.REVERSE_AXIS_ORDER: 1 when the SRID's axis order is latitude first. */
    public static int reverseAxisOrder(int srid) throws SQLException {
        try {
            return GML3g.reverseAxisOrder(1, srid, null);
        } catch (Exception e) {
            throw new SQLException(e.toString(), e);
        }
    }

    /** Longitude/latitude SRIDs on WGS 84. */
    private static boolean wgs84(int srid) {
        return srid == 4326 || srid == 8307;
    }

    /**
     * SDO_CS.TRANSFORM: between longitude/latitude on WGS 84 (4326, 8307) and spherical Mercator
     * (3857); between equal systems only the SRID changes. Other systems need the database's
     * coordinate system tables and are refused.
     */
    public static STRUCT transform(Connection c, STRUCT g, int toSrid) throws SQLException {
        if (g == null)
            return null;
        JGeometry j = load(g);
        int from = j.getSRID();
        boolean same = from == toSrid || (wgs84(from) && wgs84(toSrid));
        boolean toMerc = wgs84(from) && toSrid == 3857, fromMerc = from == 3857 && wgs84(toSrid);
        if (!same && !toMerc && !fromMerc)
            throw new SQLException("SDO_CS.TRANSFORM from SRID " + from + " to " + toSrid
                                   + " is not supported by the database stand-in");
        double r = 6378137.0;
        double[] p = j.getPoint();
        double[] o = j.getOrdinatesArray();
        int d = j.getDimensions() >= 2 ? j.getDimensions() : 2;
        double[][] all = { j.getElemInfo() == null ? p : null, o == null ? null : (double[]) o.clone() };
        for (int k = 0; k < 2; k++) {
            double[] a = all[k];
            if (a == null || same)
                continue;
            for (int i = 0; i + 1 < a.length; i += (k == 0 ? a.length : d)) {
                if (toMerc) {
                    double x = Math.toRadians(a[i]) * r;
                    double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(a[i + 1]) / 2)) * r;
                    a[i] = x;
                    a[i + 1] = y;
                } else {
                    double lon = Math.toDegrees(a[i] / r);
                    double lat = Math.toDegrees(2 * Math.atan(Math.exp(a[i + 1] / r)) - Math.PI / 2);
                    a[i] = lon;
                    a[i + 1] = lat;
                }
            }
        }
        JGeometry t;
        if (j.getElemInfo() == null)
            t = JGeometry.createPoint(all[0], all[0].length, toSrid);
        else
            t = new JGeometry(j.getGType(), toSrid, j.getElemInfo(), all[1]);
        return store(t, c);
    }
}
