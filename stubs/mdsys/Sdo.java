/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): the Java methods behind the database's spatial object types and
 * operators, published as H2 aliases by mdsys/aliases.sql.
 *
 * - Constructors SDO_GEOMETRY, SDO_POINT_TYPE, SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY,
 *   SDO_NUMBER_ARRAY, SDO_DIM_ELEMENT, SDO_DIM_ARRAY build oracle.sql.STRUCT and
 *   ARRAY values (see STRUCT for the layout of SDO_GEOMETRY).
 * - STUB_ATTR / STUB_NUM_ATTR read t.col.attr paths (SqlRewriter turns t.geom.sdo_point.x into
 *   STUB_NUM_ATTR(t.geom, 'SDO_POINT.X')).
 * - The operators (SDO_RELATE, SDO_FILTER, SDO_ANYINTERACT, ..., SDO_WITHIN_DISTANCE, SDO_NN)
 *   compute on JTS geometries made from the STRUCTs; they return 'TRUE' or 'FALSE' (NULL for a
 *   NULL geometry), as the callers compare them with 'TRUE'.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.IntersectionMatrix;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Every operator and SDO_NN value goes through toJts, so it accepts only the element types toJts
 * handles, and SDO_WITHIN_DISTANCE and SDO_NN share one distance method whose units depend on
 * whether the first geometry's SRID is geodetic.
 */
public final class Sdo {
    private Sdo() { }

    public static final String GEOMETRY = "MDSYS.SDO_GEOMETRY";
    public static final String POINT = "MDSYS.SDO_POINT_TYPE";
    public static final String ELEM_INFO = "MDSYS.SDO_ELEM_INFO_ARRAY";
    public static final String ORDINATES = "MDSYS.SDO_ORDINATE_ARRAY";

    /** Attribute names of the MDSYS object types, in order. */
    private static final Map<String, String[]> ATTRS = new HashMap<>();
    static {
        ATTRS.put(GEOMETRY, new String[] {"SDO_GTYPE", "SDO_SRID", "SDO_POINT", "SDO_ELEM_INFO", "SDO_ORDINATES"});
        ATTRS.put(POINT, new String[] {"X", "Y", "Z"});
        ATTRS.put("MDSYS.SDO_DIM_ELEMENT", new String[] {"SDO_DIMNAME", "SDO_LB", "SDO_UB", "SDO_TOLERANCE"});
    }

    private static final GeometryFactory FACTORY = new GeometryFactory();

    // ------------------------------------------------------------ constructors

    /** The point and arrays are typed Object: H2 passes object values to such parameters only. */
    public static STRUCT sdoGeometry(BigDecimal gtype, BigDecimal srid, Object point, Object elemInfo, Object ordinates) {
        return new STRUCT(GEOMETRY, new Object[] {gtype, srid, (STRUCT) point, (ARRAY) elemInfo, (ARRAY) ordinates});
    }

    public static STRUCT sdoPointType(BigDecimal x, BigDecimal y, BigDecimal z) {
        return new STRUCT(POINT, new Object[] {x, y, z});
    }

    // Collections are returned as Object: H2 takes a java.sql.Array result for its own ARRAY type,
    // whereas the stand-in stores ARRAY values as JAVA_OBJECT.
    public static Object sdoElemInfoArray(BigDecimal... v) throws SQLException { return new ARRAY(ELEM_INFO, v); }
    public static Object sdoOrdinateArray(BigDecimal... v) throws SQLException { return new ARRAY(ORDINATES, v); }
    public static Object sdoNumberArray(BigDecimal... v) throws SQLException { return new ARRAY("MDSYS.SDO_NUMBER_ARRAY", v); }

    public static STRUCT sdoDimElement(String name, BigDecimal lb, BigDecimal ub, BigDecimal tolerance) {
        return new STRUCT("MDSYS.SDO_DIM_ELEMENT", new Object[] {name, lb, ub, tolerance});
    }

    public static Object sdoDimArray(Object... v) throws SQLException { return new ARRAY("MDSYS.SDO_DIM_ARRAY", v); }

    // ------------------------------------------------------------ attributes

    /** The value at an attribute path (names separated by '.') of an object value. */
    public static Object attr(Connection c, Object value, String path) throws SQLException {
        Object v = value;
        for (String name : path.split("\\.")) {
            if (v == null) return null;
            if (!(v instanceof STRUCT)) throw new SQLException("not an object value at " + name + " of " + path);
            STRUCT s = (STRUCT) v;
            int i = attrIndex(c, s.getSQLTypeName(), name);
            v = s.getAttributes()[i];
        }
        return v;
    }

    public static BigDecimal numAttr(Connection c, Object value, String path) throws SQLException {
        Object v = attr(c, value, path);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Attribute position: MDSYS types from ATTRS, other types from ALL_TYPE_ATTRS. */
    private static int attrIndex(Connection c, String type, String name) throws SQLException {
        String[] names = ATTRS.get(type);
        if (names != null) {
            for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(name)) return i;
        } else {
            String owner = type.substring(0, type.indexOf('.')), t = type.substring(type.indexOf('.') + 1);
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT ATTR_NO FROM ALL_TYPE_ATTRS WHERE OWNER = ? AND TYPE_NAME = ? AND ATTR_NAME = ?")) {
                ps.setString(1, owner);
                ps.setString(2, t);
                ps.setString(3, name.toUpperCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt(1) - 1;
                }
            }
        }
        throw new SQLException("invalid attribute " + name + " of type " + type);
    }

    // ------------------------------------------------------------ STRUCT <-> JTS

    private static double d(Object o) { return ((BigDecimal) o).doubleValue(); }

    /** The JTS geometry of an SDO_GEOMETRY STRUCT (2D; arcs are replaced by their chords' points). */
    public static Geometry toJts(STRUCT g) throws SQLException {
        Object[] a = g.getAttributes();
        int gtype = ((BigDecimal) a[0]).intValue();
        int dims = gtype / 1000 > 0 ? gtype / 1000 : 2;
        STRUCT point = (STRUCT) a[2];
        ARRAY info = (ARRAY) a[3];
        ARRAY ords = (ARRAY) a[4];
        if (point != null && (info == null || info.length() == 0)) {
            Object[] p = point.getAttributes();
            return FACTORY.createPoint(new Coordinate(d(p[0]), d(p[1])));
        }
        if (info == null || ords == null) throw new SQLException("invalid SDO_GEOMETRY: no elements");
        int[] e = info.getIntArray();
        double[] o = ords.getDoubleArray();
        List<Geometry> parts = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        LinearRing shell = null;
        for (int k = 0; k < e.length; k += 3) {
            int offset = e[k] - 1, etype = e[k + 1], interp = e[k + 2];
            int end = k + 3 < e.length ? e[k + 3] - 1 : o.length;
            if (etype == 4 || etype == 1005 || etype == 2005) {     // compound: take the subelements' points
                int last = k + 3 * interp;
                end = last + 3 < e.length ? e[last + 3] - 1 : o.length;
                k = last;
                interp = 1;
                etype = etype == 4 ? 2 : etype - 2;
            }
            Coordinate[] cs = new Coordinate[(end - offset) / dims];
            for (int i = 0; i < cs.length; i++) cs[i] = new Coordinate(o[offset + i * dims], o[offset + i * dims + 1]);
            if (etype == 1) {
                for (Coordinate c : cs) parts.add(FACTORY.createPoint(c));
            } else if (etype == 2) {
                parts.add(FACTORY.createLineString(cs));
            } else if (etype % 1000 == 3) {
                if (interp == 3) {        // rectangle by two corners
                    Envelope env = new Envelope(cs[0], cs[1]);
                    cs = ((Polygon) FACTORY.toGeometry(env)).getExteriorRing().getCoordinates();
                } else if (interp == 4) { // circle through three points
                    cs = circle(cs);
                }
                LinearRing ring = FACTORY.createLinearRing(cs);
                if (etype == 1003) {
                    if (shell != null) parts.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
                    shell = ring;
                    holes = new ArrayList<>();
                } else {
                    holes.add(ring);
                }
            } else if (etype != 0) {
                throw new SQLException("SDO_GEOMETRY element type " + etype + " is not supported by the database stand-in");
            }
        }
        if (shell != null) parts.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
        if (parts.size() == 1) return parts.get(0);
        return FACTORY.buildGeometry(parts);
    }

    private static Coordinate[] circle(Coordinate[] p) {
        double ax = p[0].x, ay = p[0].y, bx = p[1].x, by = p[1].y, cx = p[2].x, cy = p[2].y;
        double dd = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / dd;
        double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / dd;
        double r = Math.hypot(ax - ux, ay - uy);
        // A circle element becomes a 64-segment ring inscribed in the circle. The database keeps
        // the true circle, so areas and relations near the edge can differ slightly here.
        Coordinate[] cs = new Coordinate[65];
        for (int i = 0; i < 64; i++) cs[i] = new Coordinate(ux + r * Math.cos(2 * Math.PI * i / 64), uy + r * Math.sin(2 * Math.PI * i / 64));
        cs[64] = cs[0];
        return cs;
    }

    /** The SDO_GEOMETRY STRUCT of a 2D JTS geometry. */
    public static STRUCT fromJts(Geometry g, BigDecimal srid) throws SQLException {
        if (g instanceof Point) {
            Coordinate c = g.getCoordinate();
            return sdoGeometry(BigDecimal.valueOf(2001), srid,
                    sdoPointType(BigDecimal.valueOf(c.x), BigDecimal.valueOf(c.y), null), null, null);
        }
        List<BigDecimal> info = new ArrayList<>();
        List<BigDecimal> ords = new ArrayList<>();
        int type = g instanceof LineString ? 2 : g instanceof Polygon ? 3
                : g instanceof org.locationtech.jts.geom.MultiPoint ? 5
                : g instanceof org.locationtech.jts.geom.MultiLineString ? 6
                : g instanceof org.locationtech.jts.geom.MultiPolygon ? 7 : 4;
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry p = g.getGeometryN(i);
            if (p instanceof Point) {
                add(info, ords.size() + 1, 1, 1);
                coords(ords, p.getCoordinates());
            } else if (p instanceof LineString) {
                add(info, ords.size() + 1, 2, 1);
                coords(ords, p.getCoordinates());
            } else if (p instanceof Polygon) {
                Polygon poly = (Polygon) p;
                add(info, ords.size() + 1, 1003, 1);
                coords(ords, poly.getExteriorRing().getCoordinates());
                for (int h = 0; h < poly.getNumInteriorRing(); h++) {
                    add(info, ords.size() + 1, 2003, 1);
                    coords(ords, poly.getInteriorRingN(h).getCoordinates());
                }
            }
        }
        return sdoGeometry(BigDecimal.valueOf(2000 + type), srid, null,
                new ARRAY(ELEM_INFO, info.toArray()), new ARRAY(ORDINATES, ords.toArray()));
    }

    private static void add(List<BigDecimal> l, int... v) { for (int x : v) l.add(BigDecimal.valueOf(x)); }

    private static void coords(List<BigDecimal> l, Coordinate[] cs) {
        for (Coordinate c : cs) { l.add(BigDecimal.valueOf(c.x)); l.add(BigDecimal.valueOf(c.y)); }
    }

    // ------------------------------------------------------------ operators

    private static String bool(boolean b) { return b ? "TRUE" : "FALSE"; }

    /** The value of a keyword of an operator's parameter string ("mask=TOUCH+INSIDE distance=10"). */
    static String param(String params, String key) {
        if (params == null) return null;
        for (String kv : params.trim().split("\\s+")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).trim().equalsIgnoreCase(key)) return kv.substring(eq + 1).trim();
        }
        return null;
    }

    /** Whether two geometries stand in one of the relations of a mask (masks joined by '+'). */
    public static boolean relates(Geometry a, Geometry b, String mask) throws SQLException {
        IntersectionMatrix m = a.relate(b);
        for (String one : mask.toUpperCase(Locale.ROOT).split("\\+")) {
            boolean r;
            switch (one.trim()) {
                case "ANYINTERACT": r = m.isIntersects(); break;
                case "DISJOINT": r = m.isDisjoint(); break;
                case "TOUCH": r = m.isTouches(a.getDimension(), b.getDimension()); break;
                case "EQUAL": r = m.isEquals(a.getDimension(), b.getDimension()); break;
                case "INSIDE": r = m.matches("TFF*FF***"); break;
                case "COVEREDBY": r = m.isCoveredBy() && !m.matches("TFF*FF***"); break;
                case "CONTAINS": r = m.matches("T**FF*FF*"); break;
                case "COVERS": r = m.isCovers() && !m.matches("T**FF*FF*"); break;
                case "ON": r = m.matches("FTFF*F***"); break;
                case "OVERLAPBDYINTERSECT": r = m.matches("T*T***T**") && !m.matches("****F****"); break;
                case "OVERLAPBDYDISJOINT": r = m.matches("T*T***T**") && m.matches("****F****"); break;
                case "DETERMINE": throw new SQLException("mask DETERMINE is for SDO_GEOM.RELATE");
                default: throw new SQLException("invalid mask: " + one);
            }
            if (r) return true;
        }
        return false;
    }

    public static String sdoRelate(STRUCT a, STRUCT b, String params) throws SQLException {
        if (a == null || b == null) return null;
        String mask = param(params, "mask");
        if (mask == null) throw new SQLException("SDO_RELATE: mask is missing in " + params);
        return bool(relates(toJts(a), toJts(b), mask));
    }

    public static String sdoFilter(STRUCT a, STRUCT b) throws SQLException {
        if (a == null || b == null) return null;
        return bool(toJts(a).getEnvelopeInternal().intersects(toJts(b).getEnvelopeInternal()));
    }

    public static String sdoAnyinteract(STRUCT a, STRUCT b) throws SQLException { return mask(a, b, "ANYINTERACT"); }
    public static String sdoContains(STRUCT a, STRUCT b) throws SQLException { return mask(a, b, "CONTAINS"); }
    public static String sdoTouch(STRUCT a, STRUCT b) throws SQLException { return mask(a, b, "TOUCH"); }
    public static String sdoEqual(STRUCT a, STRUCT b) throws SQLException { return mask(a, b, "EQUAL"); }
    public static String sdoOverlaps(STRUCT a, STRUCT b) throws SQLException {
        return mask(a, b, "OVERLAPBDYINTERSECT+OVERLAPBDYDISJOINT");
    }
    public static String sdoOverlapbdydisjoint(STRUCT a, STRUCT b) throws SQLException { return mask(a, b, "OVERLAPBDYDISJOINT"); }

    private static String mask(STRUCT a, STRUCT b, String mask) throws SQLException {
        if (a == null || b == null) return null;
        return bool(relates(toJts(a), toJts(b), mask));
    }

    /** SRIDs of geodetic (longitude/latitude) coordinate systems known to the stand-in. */
    private static boolean geodetic(Object srid) {
        if (!(srid instanceof BigDecimal)) return false;
        int s = ((BigDecimal) srid).intValue();
        // Only these six SRIDs count as geodetic in this stub. The database treats every geodetic
        // coordinate system in its catalog as geodetic, so here any other longitude/latitude SRID
        // is measured in degrees.
        return s == 8307 || s == 4326 || s == 8265 || s == 4269 || s == 8192 || s == 4258;
    }

    /** Meters per unit of the unit names the callers use. */
    private static double unit(String u) throws SQLException {
        if (u == null) return 1;
        // Only these unit names are known here, and any other name throws. The database takes its
        // units from its units-of-measure table and accepts many more.
        switch (u.toUpperCase(Locale.ROOT)) {
            case "M": case "METER": case "METRE": return 1;
            case "KM": case "KILOMETER": case "KILOMETRE": return 1000;
            case "MILE": case "MILES": return 1609.344;
            case "FOOT": case "FEET": case "FT": return 0.3048;
            case "YARD": return 0.9144;
            case "NAUT_MILE": return 1852;
            case "CM": return 0.01;
            default: throw new SQLException("unit " + u + " is not supported by the database stand-in");
        }
    }

    /**
     * The distance between two geometries: for geodetic SRIDs in meters on the sphere between
     * their nearest points, else in the coordinates' unit.
     */
    public static double distance(STRUCT a, STRUCT b) throws SQLException {
        Geometry ga = toJts(a), gb = toJts(b);
        if (!geodetic(a.getAttributes()[1])) return ga.distance(gb);
        Coordinate[] p = DistanceOp.nearestPoints(ga, gb);
        double la1 = Math.toRadians(p[0].y), la2 = Math.toRadians(p[1].y), dl = Math.toRadians(p[1].x - p[0].x);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        // A sphere of radius 6378137 m stands in for the ellipsoid the database uses for geodetic
        // distances, so long distances can differ slightly from the database's results.
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static String sdoWithinDistance(STRUCT a, STRUCT b, String params) throws SQLException {
        if (a == null || b == null) return null;
        String dist = param(params, "distance");
        if (dist == null) throw new SQLException("SDO_WITHIN_DISTANCE: distance is missing in " + params);
        // The unit parameter is applied only to geodetic data, and for any other SRID the distance
        // stays in coordinate units. The database also converts the distance for projected data
        // whose SRID has a unit.
        double limit = Double.parseDouble(dist) * (geodetic(a.getAttributes()[1]) ? unit(param(params, "unit")) : 1);
        return bool(distance(a, b) <= limit);
    }

    /**
     * The distance used by SDO_NN and SDO_NN_DISTANCE (in the unit of the parameters, meters for
     * geodetic data by default); null where the row is beyond the parameters' DISTANCE.
     * SqlRewriter turns SDO_NN(col, geom, params[, n]) = 'TRUE' into an ordering on this value.
     */
    public static BigDecimal sdoNnDistance(STRUCT a, STRUCT b, String params) throws SQLException {
        if (a == null || b == null) return null;
        double u = geodetic(a.getAttributes()[1]) ? unit(param(params, "unit")) : 1;
        double d = distance(a, b) / u;
        String max = param(params, "distance");
        if (max != null && d > Double.parseDouble(max)) return null;
        return BigDecimal.valueOf(d);
    }
}
