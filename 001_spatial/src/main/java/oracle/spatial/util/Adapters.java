package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.J3D_Geometry;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.type.SdoNumberArray;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;

/**
 * This class provides the variety of adaption methods on JGeometry such as the
 * conversions between JGeometry and SDO_GEOMETRY, or the functionality of storing
 * JGeometry into a database, etc..<br>
 * The default database connection and the WKB/WKT adapters are created once
 * when the class is loaded.<br>
 *
 * The methods can be published in the database through static wrapper methods,
 * for example:
 *
 * <pre>	&lt;static wrapper method&gt; create or replace function wkbToSTRUCT(
 *   b blob) return MDSYS. SDO_GEOMETRY as
 *   language java
 *   name 'oracle.spatial.util.Adapters.wkbToSTRUCT(oracle.sql.BLOB)
 *   return oracle.sql.STRUCT;
 * </pre>
 */
public class Adapters {
    protected static final Connection m_conn;
    protected static final WKB m_wkbAdapter;
    protected static final WKT m_wktAdapter;

    static {
        Connection conn;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception e) {
            conn = null;
        }

        m_conn = conn;
        m_wkbAdapter = new WKB();
        m_wktAdapter = new WKT();
    }

    /**
     * <b>WKB format -> SDO_Geometry</b> <br>
     * Converts a SDO_GEOMETRY from a WKB composition
     *
     * <pre>
     * b WKB format
     * return SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wkbToSTRUCT(BLOB b) throws SQLException {
        return wkbToSTRUCT(b, m_conn);
    }

    /**
     * <b>WKB format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a WKB composition using specified connection
     *
     * <pre>
     * b WKB format
     * return SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wkbToSTRUCT(BLOB b, Connection conn)
            throws SQLException {
        try {
            return wkbToSTRUCT2(b, conn);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    protected static STRUCT wkbToSTRUCT2(BLOB b, Connection conn)
            throws SQLException, GeometryExceptionWithContext {
        // Get the wkb as a byte array
        b.open(BLOB.MODE_READONLY);

        // The LOB length is cast to int, so it must fit in an int for the whole value to be read.
        int nLen = (int) b.length();
        byte[] wkb = b.getBytes(1L, nLen);

        b.close();

        return m_wkbAdapter.toSTRUCT(wkb, conn);
    }

    /**
     * <b>WKT format -> SDO_Geometry</b> <br>
     * Converts a SDO_GEOMETRY from a WKT
     *
     * <pre>
     * c WKT format
     * return STRUCT SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wktToSTRUCT(CLOB c) throws SQLException {
        return wktToSTRUCT(c, m_conn);
    }

    /**
     * <b>WKT format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a WKT using specified connection
     *
     * <pre>
     * c WKT format
     * conn connection to a database
     * return SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wktToSTRUCT(CLOB c, Connection conn)
            throws SQLException {
        try {
            return wktToSTRUCT2(c, conn);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    protected static STRUCT wktToSTRUCT2(CLOB c, Connection conn)
            throws SQLException, GeometryExceptionWithContext {
        // Get the wkt as a byte array
        c.open(CLOB.MODE_READONLY);

        int nLen = (int) c.length();
        // The text is turned into bytes with the platform default charset before parsing.
        byte[] wkt = c.getSubString(1L, nLen).getBytes();

        c.close();

        return m_wktAdapter.toSTRUCT(wkt, conn);
    }

    /**
     * <b>WKT format -> SDO_Geometry</b> <br>
     * Converts a SDO_GEOMETRY from a WKT
     *
     * <pre>
     * wkt WKT format
     * return SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wktToSTRUCT(String wkt) throws SQLException {
        // Any failure here, including a null m_conn, is reported only as "Malformed WKT".
        try {
            return wktToSTRUCT(wkt, m_conn);
        } catch (Exception e) {
            throw new SQLException("Malformed WKT");
        }
    }

    /**
     * <b>WKT format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a WKT using specified connection
     *
     * <pre>
     * wkt WKT format
     * conn connection to a databse
     * return SDO_GEOMETRY
     * </pre>
     */
    public static STRUCT wktToSTRUCT(String wkt, Connection conn)
            throws SQLException {
        try {
            return wktToSTRUCT2(wkt, conn);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    protected static STRUCT wktToSTRUCT2(String wkt, Connection conn)
            throws SQLException, GeometryExceptionWithContext {
        byte[] bytes = wkt.getBytes();

        return m_wktAdapter.toSTRUCT(bytes, conn);
    }

    /**
     * <b>GML format -> SDO_Geometry</b>
     * <pre>
     * Converts SDO_GEOMETRY from a GML.
     * </pre>
     * @param		gml						GML format String representation
     * @return		SDO_GEOMETRY			SDO_GEOMETRY representation
     * @exception	SQLException			thrown by JDBC during processes
     */
    public static STRUCT gmlToSTRUCT(String gml) throws SQLException {
        return gmlToSTRUCT(gml, m_conn);
    }

    /**
     * <b>GML format -> SDO_Geometry (GML 3.1.1)</b><br>
     * Converts a SDO_GEOMETRY from a GML (GML 3.1.1)
     * @param		gml				GML format.
     * @return		SDO_Geometry	the Geometry of GML
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static STRUCT gml311ToSTRUCT(String gml) throws SQLException {
        return gml311ToSTRUCT(gml, m_conn);
    }

    /**
     * <b>KML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a KML string representation.
     * @param		kml				KML format String
     * @return		SDO_Geometry	KML string translated to SDO_GEOMETRY
     * @exception	SQLException	if database access fails or incomplete source KML string.
     */
    public static STRUCT kmlToSTRUCT(String kml) throws SQLException {
        return kmlToSTRUCT(kml, m_conn);
    }

    /**
     * <b>JGeometry buffer</b><br>
     * Buffer a geometry at the specified distance.
     * @param		st1			SDO_GEOMETRY definition
     * @param		d1			buffer distance
     * @param		d2			second value passed to JGeometry.buffer
     * @param		d3			third value passed to JGeometry.buffer
     * @param		i1			fourth value passed to JGeometry.buffer
     * @return		STRUCT		the buffered SDO_GEOMETRY, or null if no buffer was produced
     * @exception	SQLException on database access error, and Exception on other error.
     * @see oracle.spatial.geometry.JGeometry JGeometry.buffer for more information.
     */
    public static STRUCT buffer(STRUCT st1, NUMBER d1, NUMBER d2, NUMBER d3, NUMBER i1)
            throws SQLException, Exception {
        Connection connection = null;

        try {
            connection = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1, geom2;

        geom1 = JGeometry.load(st1);
        try {
            geom2 = geom1.buffer( d1.doubleValue(), d2.doubleValue(), d3.doubleValue(), i1.doubleValue());
        } catch (Exception ex) {
            throw ex;
        }
        if (geom2 == null)
            return null;
        else
            return JGeometry.store(geom2, connection);
    }

    /**
     * <b>JGeometry simplifyVW</b><br>
     * Simplify a geometry
     * @param		st1			SDO_GEOMETRY definition
     * @param		d1			first value passed to JGeometry.simplifyVW
     * @param		d2			second to last value passed to JGeometry.simplifyVW
     * @param		d3			last value passed to JGeometry.simplifyVW
     * @return		STRUCT		the simplified SDO_GEOMETRY
     * @exception	SQLException on database access error, and Exception on other error.
     * @see oracle.spatial.geometry.JGeometry JGeometry.simplifyVW for more information.
     */
    public static STRUCT simplifyVW(STRUCT st1, NUMBER d1, NUMBER d2,
            NUMBER d3) throws SQLException, Exception {
        Connection connection = null;

        try {
            connection = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1, geom2;

        geom1 = JGeometry.load(st1);
        try {
            geom2 = JGeometry.simplifyVW(geom1, d1.doubleValue(), true, 1.0,
                    0.0, 1.0, 1.0, 1.0, 1.0, d2.doubleValue(),
                    d3.doubleValue());
        } catch (Exception ex) {
            throw ex;
        }
        return JGeometry.store(geom2, connection);
    }

    /**
     * <b>J3D_Geometry AnyInteract</b><br>
     * check whether two geometrys interact.
     * @param		st1				SDO_GEOMETRY definition 1
     * @param		st2				SDO_GEOMETRY definition 2
     * @param		strGeodetic		True=Geodetic data False=Non-Geodetic
     * @param		d				tolerance level when determining intersections.
     * @return						True/False
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static String anyInteract(STRUCT st1, STRUCT st2,
            String strGeodetic, NUMBER d) throws Exception {
        Connection connection = null;

        try {
            connection = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1, geom2;

        geom1 = JGeometry.load(st1);
        geom2 = JGeometry.load(st2);

        // For geodetic data the tolerance is at least 0.05. Both geometries are projected around
        // the centre of their averaged MBRs so that they share one projection.
        if (strGeodetic.equals("TRUE")) {
            if (d.doubleValue() < 0.05)
                d = new NUMBER(0.05);
            double[] mbr1, mbr2, avg;

            mbr1 = geom1.getMBR();
            mbr2 = geom2.getMBR();

            if (mbr1.length != mbr2.length) {
                throw new DataException( "13355: SDO_ORDINATE_ARRAY not grouped by number of dimensions specified");
            }

            // averaging the two MBRs
            avg = new double[mbr1.length];
            for (int i = 0; i < mbr1.length; i++)
                avg[i] = 0.0;

            // An MBR stores all minimums followed by all maximums. For 3D that is [minx, miny,
            // minz, maxx, maxy, maxz], so k picks the half and j the dimension.
            for (int j = 0; j < mbr1.length / 2; j++) {
                for (int k = 0; k < 2; k++)
                    avg[mbr1.length / 2 * k + j] = (mbr1[mbr1.length / 2 * k
                            + j] + mbr2[mbr2.length / 2 * k + j]) / 2.0;
            }

            // get the mid point from the MBR
            double[] midpt = new double[avg.length / 2];
            for (int j = 0; j < avg.length / 2; j++)
                midpt[j] = (avg[j + avg.length / 2] + avg[j]) / 2.0;

            // Project both geometry to GNM based on average MBR
            double lng = 0.017453292519943295 * midpt[0];
            double lat = 0.017453292519943295 * midpt[1];
            geom1 = geom1.projectToGNM_longLat(lng, lat);
            geom2 = geom2.projectToGNM_longLat(lng, lat);

        }

        J3D_Geometry geom3d1, geom3d2;

        // A geometry with no element info is a single point held in the point slot. It needs three
        // ordinates, since index 2 is read.
        if (geom1.getElemInfo() == null)
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        if (geom2.getElemInfo() == null)
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
                    geom2.getPoint()[0], geom2.getPoint()[1],
                    geom2.getPoint()[2]);
        else
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(), geom2
                    .getElemInfo(), geom2.getOrdinatesArray());

        boolean p;

        try {
            p = geom3d1.anyInteract(geom3d2, d.doubleValue());
        } catch (Exception ex) {
            throw ex;
        }

        if (p)
            return "TRUE";
        else
            return "FALSE";
    }

    /**
     * <b>J3D_Geometry distance</b><br>
     * Calculate the distance between two geometry objects.
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		st2			SDO_GEOMETRY definition 2
     * @param		d			tolerance level requested.
     * @return					Distance between two geometry
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static NUMBER distance(STRUCT st1, STRUCT st2, NUMBER d)
            throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;
        JGeometry geom2;

        geom1 = JGeometry.load(st1);
        geom2 = JGeometry.load(st2);

        J3D_Geometry geom3d1, geom3d2;

        if (geom1.getElemInfo() == null)
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        if (geom2.getElemInfo() == null)
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
                    geom2.getPoint()[0], geom2.getPoint()[1],
                    geom2.getPoint()[2]);
        else
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(), geom2
                    .getElemInfo(), geom2.getOrdinatesArray());

        try {
            return (new NUMBER(geom3d1.distance(geom3d2, d.doubleValue())));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * <b>J3D_Geometry length</b><br>
     * Calculate the length of a line segment or a polygon object.
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		dimName		integer option passed to J3D_Geometry.length
     * @param		d			tolerance level requested.
     * @return					The length of a line segment or a polygon object.
     * @exception	SQLException on database access error, and Exeption on other error.
     */
    public static NUMBER length(STRUCT st1, NUMBER dimName, NUMBER d)
            throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;

        geom1 = JGeometry.load(st1);
        J3D_Geometry geom3d;

        if (geom1.getElemInfo() == null)
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        try {
            return (new NUMBER(geom3d.length(dimName.intValue(), d
                    .doubleValue())));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * <b>J3D_Geometry area</b><br>
     * Calculate the area of a surface (polygon) object.
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		d			tolerance level requested.
     * @return					The area of a polygon.
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static NUMBER area(STRUCT st1, NUMBER d) throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;

        geom1 = JGeometry.load(st1);

        J3D_Geometry geom3d;

        if (geom1.getElemInfo() == null)
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        try {
            return (new NUMBER(geom3d.area(d.doubleValue())));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * <b>J3D_Geometry volume</b><br>
     * Calculate the volume of a geometry object.
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		d			tolerance level requested.
     * @return					The volume of the geometry
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static NUMBER volume(STRUCT st1, NUMBER d) throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;

        geom1 = JGeometry.load(st1);

        J3D_Geometry geom3d;

        if (geom1.getElemInfo() == null)
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        try {
            return (new NUMBER(geom3d.volume(d.doubleValue())));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * <b>validate Geometry</b><br>
     * Check the valaidity of a geometry object, and return with appropriated messages.
     * @param		st1				SDO_GEOMETRY definition 1
     * @param		strGeodetic		True=Geodetic data False=Non-Geodetic
     * @param		iDim			when greater than zero the geometry is projected to GNM before validation
     * @param		d				Numeric tolerance level requested.
     * @return						"TRUE", or the error number followed by the element counts (Point:,Edge:,Ring:,...)
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static String validateGeom(STRUCT st1, String strGeodetic,
            NUMBER iDim, NUMBER d) throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;

        geom1 = JGeometry.load(st1);

        // A positive iDim projects to GNM, which needs a six-value MBR, that is a 3D box. The
        // tolerance is raised to at least 0.05 first.
        if (iDim.intValue() > 0) {

            if (d.doubleValue() < 0.05)
                d = new NUMBER(0.05);

            double[] mbr1;

            mbr1 = geom1.getMBR();

            if (mbr1.length != 6)
                throw new DataException( "13355: SDO_ORDINATE_ARRAY not grouped by number of dimensions specified");

            geom1 = geom1.projectToGNM_longLat();
        }

        String retVal = "";

        // A null geometry here can only come from the projection or the load. The output is shaped
        // like a validation error with all counts zero.
        if (geom1 == null)
            retVal = "13032: Invalid NULL  SDO_GEOMETRY object;,0,0,0,0,0,0,0";
        else {
            try {
                J3D_Geometry geom3d;

                if (geom1.getElemInfo() == null)
                    geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                            geom1.getPoint()[0], geom1.getPoint()[1],
                            geom1.getPoint()[2]);
                else
                    geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                            geom1.getElemInfo(), geom1.getOrdinatesArray());

                boolean isGeodetic;

                if (strGeodetic.equals("TRUE"))
                    isGeodetic = true;
                else
                    isGeodetic = false;

                retVal = geom3d.validate(isGeodetic, d.doubleValue());
            } catch (Exception ex) {
                throw ex;
            }
        }

        // A successful validation starts with "TRUE". Otherwise the first five characters are the
        // error number, and the counts follow the first ';'.
        if (retVal.substring(0, 4).equals("TRUE"))
            return "TRUE";

        String errNum = retVal.substring(0, 5);

        // the element counts follow the ';' as a comma separated list
        retVal = retVal.substring(retVal.indexOf(";") + 1);

        String str1 = "";

        str1 = str1.concat(errNum).concat(" ");

        String strTemp, strTemp1;

        int i = 0, j = 0;

        strTemp = retVal;
        // Each pass reads the number after the next comma and labels it by position, from Point to
        // Multi. For ";x,3,5" the result is "NNNNN Point:3,Edge:5,". The first field before a
        // comma is never reported, and labels stop after seven fields while the numbers go on.
        while (strTemp.indexOf(",") != -1) {
            strTemp1 = strTemp.substring(strTemp.indexOf(",") + 1);
            if (strTemp1.indexOf(",") == -1) {
                j = Integer.valueOf(strTemp1).intValue();
            } else {
                j = Integer.valueOf(
                        strTemp1.substring(0, strTemp1.indexOf(",")))
                        .intValue();
                // The remainder keeps its leading comma so that the loop condition finds the next
                // field.
                strTemp1 = strTemp1.substring(strTemp1.indexOf(","));
            }
            strTemp = strTemp1;

            switch (i + 1) {
            case 1:
                str1 = str1.concat("Point:");
                break;
            case 2:
                str1 = str1.concat("Edge:");
                break;
            case 3:
                str1 = str1.concat("Ring:");
                break;
            case 4:
                str1 = str1.concat("Polygon:");
                break;
            case 5:
                str1 = str1.concat("Comp-Surf:");
                break;
            case 6:
                str1 = str1.concat("Solid:");
                break;
            case 7:
                str1 = str1.concat("Multi:");
                break;
            }
            str1 = str1.concat(String.valueOf(j)).concat(",");
            i++;
        }
        return (str1);
    }

    /**
     * <b>J3D_Geometry closestPoints</b><br>
     * calculates and returns the nearest points on each of two geometric objects.
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		st2			SDO_GEOMETRY definition 2
     * @param		tol			The input tolerance.
     * @return					Returns a geometry object consisting of two points
     * @exception	SQLException on database access error, and Exception on other error.
     */
    public static STRUCT closestPoints(STRUCT st1, STRUCT st2, NUMBER tol)
            throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;
        JGeometry geom2;

        geom1 = JGeometry.load(st1);
        geom2 = JGeometry.load(st2);

        J3D_Geometry geom3d1, geom3d2;

        if (geom1.getElemInfo() == null)
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        if (geom2.getElemInfo() == null)
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
                    geom2.getPoint()[0], geom2.getPoint()[1],
                    geom2.getPoint()[2]);
        else
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(), geom2
                    .getElemInfo(), geom2.getOrdinatesArray());

        // The result is expected to hold two geometries, with the first three ordinates of each
        // used as the pair of nearest points.
        ArrayList geomRet = new ArrayList();
        J3D_Geometry geom = null;

        try {
            geomRet = geom3d1.closestPoints(geom3d2, tol.doubleValue());
        } catch (Exception ex) {
            throw ex;
        }

        if (geomRet == null)
            return null;
        else {
            J3D_Geometry geom3d3, geom3d4;
            geom3d3 = (J3D_Geometry) geomRet.get(0);
            geom3d4 = (J3D_Geometry) geomRet.get(1);
            double[] point = new double[6];
            int[] elem = new int[3];

            point[0] = geom3d3.getOrdinatesArray()[0];
            point[1] = geom3d3.getOrdinatesArray()[1];
            point[2] = geom3d3.getOrdinatesArray()[2];
            point[3] = geom3d4.getOrdinatesArray()[0];
            point[4] = geom3d4.getOrdinatesArray()[1];
            point[5] = geom3d4.getOrdinatesArray()[2];

            // The element info (1, 1, 2) describes one point cluster of 2 points starting at
            // ordinate 1.
            elem[0] = 1;
            elem[1] = 1;
            elem[2] = 2;

            geom = new J3D_Geometry(JGeometry.GTYPE_MULTIPOINT, geom3d3.getSRID(), elem, point);
        }

        // Stored through m_conn, not through the connection opened above.
        return JGeometry.store(geom, m_conn);
    }

    /**
     * <b>J3D_Geometry affineTransforms</b><br>
     * <pre>
     * Perform Affine transformation.
     *
     * The transformation is comprised of individual transformation operations.
     * An individual operation is included when its flag parameter is "TRUE".
     * </pre>
     * @param	gt1		geometry object for transformation
     * @param	b1		Include translate
     * @param	i1		translate X
     * @param	i2		translate Y
     * @param	i3		translate Z
     * @param	b2		Include scale
     * @param	gt2		geometry pt0 for scaling
     * @param	i4		scale X
     * @param	i5		scale Y
     * @param	i6		scale Z
     * @param	b3		Include rotationAbout
     * @param	gt3		geometry pt0 for rotation
     * @param	gt4		geometry pt1 for rotation
     * @param	i7		angle for rotation
     * @param	i8		Matrix dimension either 3 or 4
     * @param	b4		Include compositeRotation
     * @param	i9		pt1 for compositeRotation
     * @param	i10		pt2 for compositeRotation
     * @param	i11		pt3 for compositeRotation
     * @param	i12		matrix1 for compositeRotation
     * @param	i13		matrix2 for compositeRotation
     * @param	i14		matrix3 for compositeRotation
     * @param	b5		Include generalComposite
     * @param	gt5		geometry object for generalComposite
     * @param	gt6		geomary 2D scale required items
     * @param	i15		Matrix dimension either 3 or 4
     * @param	b6		Include UserDefined
     * @param	i16		point values for the User Defined transformation
     * @param	i17		matrix value for the User Defined transformation
     * @return	The transformed result of a given geometry object
     * @exception	SQLException	on database access error, and Exception on other error.
     * @see oracle.spatial.geometry.JGeometry JGeometry.affineTransforms for more information.
     */
    public static STRUCT affineTransforms(STRUCT gt1, String b1, NUMBER i1,
            NUMBER i2, NUMBER i3, String b2, STRUCT gt2, NUMBER i4, NUMBER i5,
            NUMBER i6, String b3, STRUCT gt3, STRUCT gt4, NUMBER i7, NUMBER i8,
            String b4, NUMBER i9, NUMBER i10, NUMBER i11, NUMBER i12,
            NUMBER i13, NUMBER i14, String b5, STRUCT gt5, STRUCT gt6,
            NUMBER i15, String b6, SdoNumberArray i16, SdoNumberArray i17)
            throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        // Get all geometry
        JGeometry geom1;

        geom1 = JGeometry.load(gt1);

        JGeometry geom2, geom3, geom4, geom5, geom6, geomRet;

        if (gt2 == null)
            geom2 = null;
        else
            geom2 = JGeometry.load(gt2);

        if (gt3 == null)
            geom3 = null;
        else
            geom3 = JGeometry.load(gt3);

        if (gt4 == null)
            geom4 = null;
        else
            geom4 = JGeometry.load(gt4);

        if (gt5 == null)
            geom5 = null;
        else
            geom5 = JGeometry.load(gt5);

        if (gt6 == null)
            geom6 = null;
        else
            geom6 = JGeometry.load(gt6);

        // Convert Boolean values
        boolean booTranslate = false, booScaling = false, booRotation = false, booCompRot = false, booGeneral = false, booUserDefine = false;

        if (b1.equals("TRUE"))
            booTranslate = true;
        if (b2.equals("TRUE"))
            booScaling = true;
        if (b3.equals("TRUE"))
            booRotation = true;
        if (b4.equals("TRUE"))
            booCompRot = true;
        if (b5.equals("TRUE"))
            booGeneral = true;
        if (b6.equals("TRUE"))
            booUserDefine = true;

        // matrix keeps only the first value of i17. ptts has three slots, so i16 must not have
        // more than three values. Both become null unless both arrays are given.
        double matrix[] = new double[1], ptts[] = new double[3];

        if (i16 == null || i17 == null) {
            matrix = null;
            ptts = null;
        } else {
            matrix[0] = i17.getArray()[0].doubleValue();
            for (int i = 0; i < i16.length(); i++)
                ptts[i] = i16.getArray()[i].doubleValue();
        }

        try {
            geomRet = geom1.affineTransforms(booTranslate, i1.doubleValue(),
                    i2.doubleValue(), i3.doubleValue(), booScaling,
                    geom2, i4.doubleValue(), i5.doubleValue(),
                    (i6 == null ? 0.0 : i6.doubleValue()), booRotation, geom3,
                    geom4, i7.doubleValue(), i8.intValue(), booCompRot, i9
                            .doubleValue(), i10.doubleValue(), i11
                            .doubleValue(), i12.doubleValue(),
                    i13.doubleValue(), i14.doubleValue(), booGeneral, geom5,
                    geom6, i15.intValue(), booUserDefine, ptts, matrix);
        } catch (Exception ex) {
            throw ex;
        }
        return JGeometry.store(geomRet, conn);
    }

    /**
     * <b>GML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a GML
     * @param		gml				GML format
     * @param		srsNameSpace	SRS namespace
     * @return						SDO_GEOMETRY
     * @exception	SQLException	thrown by JDBC during accesses to database
     */
    public static STRUCT gmlToSTRUCT(String gml, String srsNameSpace)
            throws SQLException {
        STRUCT geom1;

        // The namespace and connection are static settings on GML. They are set for this call and
        // reset to null after it, also when the parse throws.
        GML.setsrsNameSpace(srsNameSpace);
        GML.setConnection(m_conn);
        try {
            geom1 = gmlToSTRUCT(gml, m_conn);
        } finally {
            GML.setsrsNameSpace(null);
            GML.setConnection(null);
        }

        return geom1;
    }

    /**
     * <b>GML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a GML
     * @param		gml				GML format
     * @param		conn			connection to a database	
     * @return						SDO_GEOMETRY
     * @exception	SQLException 	thrown by JDBC during accesses to database
     */
    public static STRUCT gmlToSTRUCT(String gml, Connection conn)
            throws SQLException {
        DOMParser p = new DOMParser();
        StringReader sr = new StringReader(gml);

        try {
            p.parse(sr);
            // Only the first child of the parsed document is converted. The result is stored with
            // the connection passed in.
            return JGeometry.store(GML.fromNodeToGeometry(p.getDocument()
                    .getFirstChild()), conn);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * <b>GML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a GML
     * @param		gml				GML format
     * @return						SDO_GEOMETRY
     * @exception	SQLException	thrown by JDBC during accesses to database
     */	
    public static STRUCT gmlToSTRUCT(CLOB gml) throws SQLException {
        gml.open(CLOB.MODE_READONLY);

        int len = (int) gml.length();
        String strg = gml.getSubString(1L, len);

        gml.close();

        return gmlToSTRUCT(strg, m_conn);
    }

    /**
     * <b>GML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a GML
     * @param		gml				GML format
     * @param		srsNameSpace	SRS namespace
     * @return						SDO_GEOMETRY
     * @exception	SQLException	thrown by JDBC during accesses to database
     */
    public static STRUCT gmlToSTRUCT(CLOB gml, String srsNameSpace)
            throws SQLException {
        gml.open(CLOB.MODE_READONLY);

        int len = (int) gml.length();
        String strg = gml.getSubString(1L, len);

        gml.close();

        return gmlToSTRUCT(strg, srsNameSpace);
    }

    /**
     * <b>GML format -> SDO_Geometry (GML 3.1.1)</b><br>
     * Converts a SDO_GEOMETRY from a GML (GML 3.1.1)
     * @param		gml				GML format.
     * @param		srsNameSpace	SRS namespace
     * @return		SDO_Geometry	the Geometry of GML
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static STRUCT gml311ToSTRUCT(String gml, String srsNameSpace)
            throws SQLException {
        STRUCT geom1;

        GML3g.setsrsNameSpace(srsNameSpace);
        GML3g.setConnection(m_conn);
        try {
            geom1 = gml311ToSTRUCT(gml, m_conn);
        } finally {
            GML3g.setsrsNameSpace(null);
            GML3g.setConnection(null);
        }

        return geom1;
    }

    /**
     * <b>GML format -> SDO_Geometry (GML 3.1.1)</b><br>
     * Converts a SDO_GEOMETRY from a GML (GML 3.1.1)
     * @param		gml				GML format
     * @param		conn			connection
     * @return						SDO_Geometry
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static STRUCT gml311ToSTRUCT(String gml, Connection conn)
            throws SQLException {
        DOMParser p = new DOMParser();
        StringReader sr = new StringReader(gml);

        try {
            p.parse(sr);
            return JGeometry.store(GML3g.fromNodeToGeometry(p.getDocument()
                    .getFirstChild()), conn);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * <b>GML format -> SDO_Geometry (GML 3.1.1)</b><br>
     * Converts a SDO_GEOMETRY from a GML (GML 3.1.1)
     * @param		gml				GML format
     * @return						SDO_Geometry
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static STRUCT gml311ToSTRUCT(CLOB gml) throws SQLException {
        gml.open(CLOB.MODE_READONLY);

        int len = (int) gml.length();
        String strg = gml.getSubString(1L, len);

        gml.close();

        return gml311ToSTRUCT(strg, m_conn);
    }

    /**
     * <b>GML format -> SDO_Geometry (GML 3.1.1)</b><br>
     * Converts a SDO_GEOMETRY from a GML (GML 3.1.1)
     * @param		gml				GML format
     * @param		srsNameSpace	SRS namespace
     * @return		SDO_Geometry	SDO_Geometry
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static STRUCT gml311ToSTRUCT(CLOB gml, String srsNameSpace)
            throws SQLException {
        gml.open(CLOB.MODE_READONLY);

        int len = (int) gml.length();
        String strg = gml.getSubString(1L, len);

        gml.close();

        return gml311ToSTRUCT(strg, srsNameSpace);
    }

    /**
     * <b>KML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a KML string representation.
     * @param		kml				KML format
     * @param		conn			connection
     * @return						SDO_Geometry
     * @exception	SQLException	if database access fails or incomplete source KML string.
     */
    public static STRUCT kmlToSTRUCT(String kml, Connection conn)
            throws SQLException {
        DOMParser p = new DOMParser();
        StringReader sr = new StringReader(kml);

        try {
            p.parse(sr);
            return (JGeometry.store(KML.fromNodeToGeometry(p.getDocument()
                    .getFirstChild()), conn));
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * <b>KML format -> SDO_Geometry</b><br>
     * Converts a SDO_GEOMETRY from a KML string representation.
     * @param		kml				KML format
     * @return						SDO_Geometry
     * @exception	SQLException	if database access fails or incomplete source KML string.
     */
    public static STRUCT kmlToSTRUCT(CLOB kml) throws SQLException {
        kml.open(CLOB.MODE_READONLY);

        int len = (int) kml.length();
        String strg = kml.getSubString(1L, len);

        kml.close();

        return kmlToSTRUCT(strg, m_conn);
    }

    /**
     * <b> SDO_Geometry -> WKB format</b> <br>
     * Converts a SDO_GEOMETRY into a WKB composition
     * @param		geom			SDO_Geometry
     * @return						WKB format (BLOB)
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static BLOB structToWkb(STRUCT geom) throws SQLException {
        return structToWkb(geom, m_conn);
    }

    /**
     * <b> SDO_Geometry -> WKB format</b> <br>
     * Converts a SDO_GEOMETRY into a WKB composition
     * @param		geom			SDO_Geometry
     * @return						WKB format (BLOB)
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static BLOB structToWkb(STRUCT geom, Connection conn)
            throws SQLException {
        try {
            return structToWkb2(geom, conn);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    protected static BLOB structToWkb2(STRUCT geom, Connection conn)
            throws SQLException, GeometryExceptionWithContext {
        if (geom == null)
            return null;
        if (conn == null)
            throw new RuntimeException("conn is null.");

        try {
            byte[] wkb = m_wkbAdapter.fromSTRUCT(geom);
            // A session-duration temporary LOB goes back to the caller and lives until the session
            // ends or it is freed.
            BLOB temp = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);

            temp.open(BLOB.MODE_READWRITE);

            OutputStream out = temp.getBinaryOutputStream();

            out.write(wkb);
            out.flush();
            out.close();
            temp.close();

            return temp;
        } catch (java.io.IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
    }

    /**
     * <b> SDO_Geometry -> WKT format</b> <br>
     * Converts a SDO_GEOMETRY into a WKT composition
     * @param		geom			SDO_Geometry
     * @return						WKT format (CLOB)
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static CLOB structToWkt(STRUCT geom) throws SQLException {
        return structToWkt(geom, m_conn);
    }
    
    /**
     * <b> SDO_Geometry -> WKT format (as String)</b> <br>
     * Converts a SDO_GEOMETRY into a WKT composition
     * Simple version of WKT presentation, cut to at most 4000 characters.
     * @param		geom			SDO_Geometry
     * @return						WKT format 
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static String structToWktString(STRUCT geom) throws SQLException {
        try {
            return structToWktString2(geom);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    /**
     * <b> SDO_Geometry -> WKT format</b> <br>
     * Converts a SDO_GEOMETRY into a WKT composition
     * @param		geom			SDO_Geometry
     * @return						WKT format (CLOB)
     * @exception	SQLException	thrown by JDBC during accesses to database.
     */
    public static CLOB structToWkt(STRUCT geom, Connection conn)
            throws SQLException {
        try {
            return structToWkt2(geom, conn);
        } catch (GeometryExceptionWithContext e) {
            throw new RuntimeException(e.toString() + ": "
                    + e.getSpecifics());
        }
    }

    protected static CLOB structToWkt2(STRUCT geom, Connection conn)
            throws SQLException, GeometryExceptionWithContext {
        if (geom == null)
            return null;
        if (conn == null)
            throw new RuntimeException("conn is null.");

        try {
            byte[] wkt = m_wktAdapter.fromSTRUCT(geom);
            CLOB temp = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);

            temp.open(CLOB.MODE_READWRITE);

            // Written through the ASCII stream, so the WKT bytes are taken to be single-byte
            // characters.
            OutputStream out = temp.getAsciiOutputStream();

            out.write(wkt);
            out.flush();
            out.close();
            temp.close();

            return temp;
        } catch (java.io.IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
    }

    protected static String structToWktString2(STRUCT geom)
            throws SQLException, GeometryExceptionWithContext {
        if (geom == null)
            return null;

        byte[] bb_wkt = m_wktAdapter.fromSTRUCT(geom);
        // The result is cut to the first 4000 bytes decoded with the platform charset, which stops
        // the string from growing past 4000 characters.
        if (bb_wkt.length > 4000) {
            return new String(bb_wkt, 0, 4000);
        }		
        return new String(bb_wkt);
    }
    
    /**
     * <b>Validate WKT</b> <br>
     * Validates a WKT
     *
     * @param c WKT format
     * @return a few error information if WKT is not valid
     */
    public static String validateWkt(CLOB c) {
        return validateWkt(c, m_conn);
    }

    /**
     * <b>Validate WKT</b> <br>
     * Validates a WKT using specified connection
     *
     * @param c WKT format
     * @param conn connection to a database
     * @return a few error information if WKT is not valid
     */
    public static String validateWkt(CLOB c, Connection conn) {
        // Validation is a full conversion with the result thrown away. A conversion error gives
        // its message and context, and any other failure gives "FALSE".
        try {
            wktToSTRUCT2(c, conn);
        } catch (GeometryExceptionWithContext e) {
        	return (e.getOracleErrorMessage() + " " + e.getContext());
        } catch (Exception e) {
        	return "FALSE";
        }

        return "TRUE";
    }

    /**
     * <b>Validate WKT</b> <br>
     * Validates a WKT
     *
     * @param wkt WKT format
     * @return a few error information if WKT is not valid
     */
    public static String validateWkt(String wkt) {
        return validateWkt(wkt, m_conn);
    }

    /**
     * <b>Validate WKT</b><br>
     * Validates a WKT using specified connection
     *
     * @param wkt WKT format
     * @param conn connection to a database
     * @return a few error information if WKT is not valid
     */
    public static String validateWkt(String wkt, Connection conn) {
        try {
            wktToSTRUCT2(wkt, conn);
        } catch (GeometryExceptionWithContext e) {
        	return (e.getOracleErrorMessage() + " " + e.getContext());
        } catch (Exception e) {
        	return "FALSE";
        }

        return "TRUE";
    }
    
    /**
     * <b>Validate WKB</b> <br>
     * Validates a WKB
     *
     * @param b WKB format
     * @return a few error information if WKB is not valid
     */
    public static String validateWkb(BLOB b) {
        return validateWkb(b, m_conn);
    }

    /**
     * <b>Validate WKB</b> <br>
     * Validates a WKB using specified connection
     *
     * @param b WKB format
     * @param conn connection to a database
     * @return a few error information if WKB is not valid
     */
    public static String validateWkb(BLOB b, Connection conn) {
        try {
        	wkbToSTRUCT2(b, conn);
        } catch (GeometryExceptionWithContext e) {
        	return (e.getOracleErrorMessage() + " " + e.getContext());
        } catch (Exception e) {
        	return "FALSE";
        }

        return "TRUE";
    }
    
    /**
     * <b>Validate Layer with Context 3D</b><br>
     * Check the valaidity 3D geometry object for an entire layer with proper context.<br>
     * Every invalid geometry of column_name in table_name is recorded in diaga_name,
     * committing every n rows; a final row holds the number of rows processed.
     * @return the number of rows processed
     */
    public static NUMBER validate_layer_with_context_3D(String table_name, 
			String column_name, String diaga_name, NUMBER n, String bGeod, 
			NUMBER tolerance, NUMBER tolerance2) throws SQLException, Exception {
	    ResultSet rs = null;
	    Statement stmt = null;
	    Statement stmt2 = null;
	    PreparedStatement pstmt = null;

		int num = 0;
		int cnt = 0;
		String error = null;
		String qry = null;

		int batchSize = n.intValue();
		
	    Connection conn = null;
	    try{
	    	conn = DriverManager.getConnection("jdbc:default:connection:");
	    }catch(Exception ex){
	    	throw ex;
	    }
		
		try {
			conn.setAutoCommit(false);
			
			// Every name is checked with DBMS_ASSERT before it goes into the SQL text built below.
			column_name = qualifiedSqlName(conn, column_name);
			table_name = qualifiedSqlName(conn, table_name);
			diaga_name = qualifiedSqlName(conn, diaga_name);
			
			stmt = conn.createStatement();
			qry = "SELECT rowid, " + column_name + "  FROM " + table_name;
			rs = stmt.executeQuery(qry);
			
			// The diagnostic table takes two columns: a row id given as text, and the message.
			qry = "INSERT INTO " + diaga_name + " VALUES (CHARTOROWID(?),?)";
			pstmt = conn.prepareStatement(qry);
			
			while (rs.next()) {
				Object obj = null;
				
				String rowId = rs.getString(1);
				obj = rs.getObject(2);
				num++;

				if (obj != null)
					error = validateGeom( (STRUCT) obj, bGeod, tolerance, tolerance2);
				else
					error = "NULL";			

				// Only geometries that fail are recorded. A null geometry is recorded as "NULL".
				if (!error.substring(0, 4).equals("TRUE")) {
					pstmt.setString(1, rowId);
					pstmt.setString(2, error);
					
					pstmt.executeUpdate();
				}

				cnt++;

				// Every n rows are committed. n must be positive, or the only commit is the final
				// one.
				if( cnt == batchSize ){
					conn.commit();
					cnt = 0;
				}
			}
			stmt2 = conn.createStatement();
			// The last row has a null rowid and holds the total count of rows scanned.
			qry = "INSERT INTO "+ diaga_name +" VALUES (NULL, 'Rows Processed "+ String.valueOf(num) +"')";

			stmt2.executeUpdate(qry);

			conn.commit();
			
		} catch (SQLException sqlEx) {
			throw sqlEx;

		} finally {
			try{		
			if (rs != null) {
		    	rs.close();
		    	rs = null;
		    }
			
			if (stmt2 != null) {
		    	stmt2.close();			    	
		    }
			
			if (pstmt != null) {
		    	pstmt.close();			    	
		    }

		    if (stmt != null) {
		    	stmt.close();			    	
		    }
		
		    // The default connection is closed even when an error is being thrown. A close failure
		    // is printed and not thrown.
		    conn.close();			
		    conn = null;
			}catch(SQLException ex){
				System.out.println(ex.getMessage());
			}
		}
		
	    return (new NUMBER(num));
	}

    private static String qualifiedSqlName(Connection conn, String name) throws SQLException {
        // Turns a name into its checked, qualified form, or throws if the database rejects it.
        PreparedStatement ps = conn.prepareStatement("SELECT DBMS_ASSERT.QUALIFIED_SQL_NAME(?) FROM DUAL");
        try {
            ps.setString(1, name);
            ResultSet r = ps.executeQuery();
            try {
                r.next();
                return r.getString(1);
            } finally {
                r.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * <b>J3D_Geometry centroid3d</b><br>
     * Calculate centroid of polygons
     * @param	sdo_g		SDO_GEOMETRY definition
     * @param	tolerance	tolerance level
     * @return				the centroid point as SDO_GEOMETRY, or null if there is none
     * @exception SQLException on database access error, and Exception on other error.
     */
    public static STRUCT centroid_3d (STRUCT sdo_g, NUMBER tolerance) throws Exception, SQLException {
    	Connection conn;
        
    	try{
    		conn = DriverManager.getConnection("jdbc:default:connection:");
    	}
    	catch(Exception ex){
    		throw ex;
    	}
    	
    	JGeometry jg = JGeometry.load(sdo_g);
    	J3D_Geometry sdo_geom;
    	
    	if (jg.getElemInfo() == null)
    		 sdo_geom = new J3D_Geometry(jg.getType(), jg.getSRID(),
    				jg.getPoint()[0], jg.getPoint()[1],
					jg.getPoint()[2]);
    		else
    			sdo_geom = new J3D_Geometry(jg.getType(), jg.getSRID(),
    				jg.getElemInfo(), jg.getOrdinatesArray());

    	J3D_Geometry cen = null;
    	
    	try {
    		cen = sdo_geom.centroid3d(tolerance.doubleValue());
    	} 
    	catch (Exception ex) {        	
        	throw ex;
    	}
    	
    	if (cen != null) {
    		jg = new JGeometry(cen.getOrdinatesArray()[0],cen.getOrdinatesArray()[1],cen.getOrdinatesArray()[2],cen.getSRID());
    	} else {
    		return null;
    	}
    	   	
    	return(JGeometry.store(jg, conn));
    }

    /**
     * <b>J3D_Geometry extrusion2</b><br>
     * <pre>
     * An extrusion is a solid formed by extending a 2D area along the z dimension
     * to produce a 3D solid.
     * </pre>
     * @param		sdo_g			SDO_GEOMETRY definition
     * @param		buildHeight		The extruded height
     * @param		groundLevel		The ground level of the object.
     * @param		tolerance		The tolerance value
     * @param		orientation		Orientation of the face; 0 when null
     * @return		STRUCT			the extruded SDO_GEOMETRY; on failure a geometry whose type is the error number
     * @exception	SQLException	on database access error, and Exception on other error.
     * 
     * @see oracle.spatial.geometry.J3D_Geometry  J3D_Geometry.extrusion for more information.
     */
    public static STRUCT extrusion2 (STRUCT sdo_g, SdoNumberArray buildHeight, 
    		SdoNumberArray groundLevel, NUMBER tolerance, NUMBER orientation) throws Exception, SQLException {
    	Connection conn;
        
    	try{
    		conn = DriverManager.getConnection("jdbc:default:connection:");
    	}
    	catch(Exception ex){
    		throw ex;
    	}
    	
    	JGeometry jg = JGeometry.load(sdo_g);
    	JGeometry newGeom = null;
    	double[] da = null;
    	double[] da1 = null;
    	da = new double[buildHeight.length()];
    	da1 = new double[groundLevel.length()];
    	
    	int o;
    	
    	if (orientation == null)
    		o = 0;
    	else
    		o = orientation.intValue(); 
    	   	
    	try {
    		// A single height uses the scalar overload with groundLevel's first value. Otherwise
    		// both arrays are copied and passed whole, and they may differ in length.
    		if(buildHeight.length()==1)
    			newGeom = J3D_Geometry.extrusion(jg, buildHeight.getArray()[0].doubleValue(), 
        				groundLevel.getArray()[0].doubleValue(),conn,tolerance.doubleValue(),o);
    		else
    			{
    			for(int i= 0;i<buildHeight.length(); i++)
            		{
            			da[i] = buildHeight.getArray()[i].doubleValue();
            		}
        		for(int i= 0;i<groundLevel.length(); i++)
        		{
        			da1[i] = groundLevel.getArray()[i].doubleValue();
        		}
    		newGeom = J3D_Geometry.extrusion(jg, da, da1, conn,tolerance.doubleValue(),o);
    		}
        	} 
    	catch (Exception ex) {
    		// report the error number as the geometry type of a dummy point
    		String err = ex.toString();    
        	// The error number is parsed from the exception text after its first space. When
        	// exactly five characters remain, the text after a further space is used. Otherwise
        	// the first five characters are used. A message of another shape makes Integer.valueOf
        	// throw.
        	String Number = err.substring(err.indexOf(" ")+1);
        	int ErrNum = 0;
        	if(Number.length() == 5)
        		ErrNum = Integer.valueOf(Number.substring(Number.indexOf(" ")+1));
        	else
        		ErrNum = Integer.valueOf(Number.substring(0,5));
        	// The failure comes back as a single 3D point at the origin whose gtype is the error
        	// number, and not as an exception.
        	JGeometry val = null; val = new JGeometry(ErrNum, 0,new int[]{1,1,1} ,new double[]{0,0,0});
        	    	
            return JGeometry.store(val, conn);
    	}
    	
    	return(JGeometry.store(newGeom, conn));
    }
    
    
    /**
     * <b>J3D_Geometry ringUnionApprox</b><br>
     * returns a polygon approximating the union of the rings of an input geometry object
     * @param		sdo_g		SDO_GEOMETRY definition
     * @param		tol			The input tolerance.
     * @return		STRUCT		the resulting SDO_GEOMETRY
     * @exception	SQLException on database access error, and Exception on other error.

     * @see #ringUnion
     */
    public static STRUCT ringUnionApprox(STRUCT sdo_g, NUMBER tol) throws Exception, SQLException {
    	Connection conn;
        
    	try{
    		conn = DriverManager.getConnection("jdbc:default:connection:");
    	}
    	catch(Exception ex){
    		throw ex;
    	}
    	
    	JGeometry newGeom,jg = JGeometry.load(sdo_g);
    
    	try {
    		newGeom = ringUnion(jg, tol.doubleValue());
    	} 
    	catch (Exception ex) {
        	throw ex;
    	}
    	   	
    	return(JGeometry.store(newGeom, conn));
    }
    
    /**
     * <b>J3D_Geometry extract3d</b><br>
     * Extract an element from a geometry
     * @param		st1				SDO_GEOMETRY definition
     * @param		label			Element label
     * @return		STRUCT			the extracted element as SDO_GEOMETRY
     * @exception	SQLException on database access error, and Exception on other error.
     * @see oracle.spatial.geometry.J3D_Geometry  J3D_Geometry.getElementByLabel for more information.
     */
    public static STRUCT extract3d (STRUCT st1, String label) throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1;

        geom1 = (st1 == null? null:JGeometry.load(st1));

        J3D_Geometry geom3d;
        
        if (geom1.getElemInfo() == null)
           	geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
           	   				geom1.getPoint()[0], geom1.getPoint()[1],
        					geom1.getPoint()[2]);
           		else
           			geom3d = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
           				geom1.getElemInfo(), geom1.getOrdinatesArray());
        
        try {
        	geom3d = geom3d.getElementByLabel(label);
        } catch (Exception ex) {
        
        	throw ex;
        }

        return JGeometry.store(geom3d, conn);
    }

    /**
     * <b>J3D_Geometry getLabelbyelement</b><br>
     * get labels from related elements
     * @param		st1			SDO_GEOMETRY definition 1
     * @param		st2			SDO_GEOMETRY definition 2
     * @param		d			The input tolerance
     * @return					A string of labels separated by commas
     * @exception	SQLException on database access error, and Exception on other error.
     * @see oracle.spatial.geometry.J3D_Geometry  J3D_Geometry.getLabelByElement for more information.
     */
    public static String getlabelbyelement(STRUCT st1, STRUCT st2, NUMBER d) throws Exception {
    	Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1,geom2;

        geom1 = (st1 == null? null:JGeometry.load(st1));
        geom2 = (st2 == null? null:JGeometry.load(st2));

        J3D_Geometry geom3d1;
        J3D_Geometry geom3d2;
       
       	if (geom1.getElemInfo() == null)
       		geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
       	   				geom1.getPoint()[0], geom1.getPoint()[1],
       					geom1.getPoint()[2]);
       		else
       			geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
       				geom1.getElemInfo(), geom1.getOrdinatesArray());
       	
       	if (geom2.getElemInfo() == null)
       		geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
       	   				geom2.getPoint()[0], geom2.getPoint()[1],
       					geom2.getPoint()[2]);
       		else
       			geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
       				geom2.getElemInfo(), geom2.getOrdinatesArray());
      
        String str = "";

        try {
        	str = geom3d1.getLabelByElement(geom3d2, d.doubleValue());
        } catch (Exception ex) {
        	throw ex;
        }
		return str;
    }
    
    /**
     * <b>J3D_Geometry inside3d</b><br>
     * inside3d returns true if the subject geometry is completely inside the target
     * @param		st1				SDO_GEOMETRY definition
     * @param		st2				SDO_GEOMETRY definition
     * @param		strGeodetic		True=Geodetic data False=Non-Geodetic
     * @param		d				tolerance level when determining intersections.
     * @return						True if SDO_GEOMETRY structure st1 is completely inside SDO_GEOMETRY structure st2
     * @exception	SQLException	on database access error, and Exception on other error.
     */
    public static String inside3d(STRUCT st1, STRUCT st2, String strGeodetic, NUMBER d) throws Exception {
        Connection conn = null;

        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception ex) {
            throw ex;
        }

        JGeometry geom1, geom2;

        geom1 = JGeometry.load(st1);
        geom2 = JGeometry.load(st2);

        if (strGeodetic.equals("TRUE")) {
            if (d.doubleValue() < 0.05)
                d = new NUMBER(0.05);
            double[] mbr1, mbr2, avg;

            mbr1 = geom1.getMBR();
            mbr2 = geom2.getMBR();

            if (mbr1.length != mbr2.length) {
                throw new DataException( "13355: SDO_ORDINATE_ARRAY not grouped by number of dimensions specified");
            }

            // averaging the two MBRs
            avg = new double[mbr1.length];
            for (int i = 0; i < mbr1.length; i++)
                avg[i] = 0.0;

            for (int j = 0; j < mbr1.length / 2; j++) {
                for (int k = 0; k < 2; k++)
                    avg[mbr1.length / 2 * k + j] = (mbr1[mbr1.length / 2 * k
                            + j] + mbr2[mbr2.length / 2 * k + j]) / 2.0;
            }

            // get the mid point from the MBR
            double[] midpt = new double[avg.length / 2];
            for (int j = 0; j < avg.length / 2; j++)
                midpt[j] = (avg[j + avg.length / 2] + avg[j]) / 2.0;

            // Project both geometry to GNM based on average MBR
            double lng = 0.017453292519943295 * midpt[0];
            double lat = 0.017453292519943295 * midpt[1];
            geom1 = geom1.projectToGNM_longLat(lng, lat);
            geom2 = geom2.projectToGNM_longLat(lng, lat);

        }

        J3D_Geometry geom3d1, geom3d2;

        if (geom1.getElemInfo() == null)
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(),
                    geom1.getPoint()[0], geom1.getPoint()[1],
                    geom1.getPoint()[2]);
        else
            geom3d1 = new J3D_Geometry(geom1.getType(), geom1.getSRID(), geom1
                    .getElemInfo(), geom1.getOrdinatesArray());

        if (geom2.getElemInfo() == null)
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(),
                    geom2.getPoint()[0], geom2.getPoint()[1],
                    geom2.getPoint()[2]);
        else
            geom3d2 = new J3D_Geometry(geom2.getType(), geom2.getSRID(), geom2
                    .getElemInfo(), geom2.getOrdinatesArray());

        boolean p;

        try {
            p = geom3d1.inside3d(geom3d2, d.doubleValue());
        } catch (Exception ex) {
            throw ex;
        }

        if (p)
            return "TRUE";
        else
            return "FALSE";
    }

    /**
     * One point of a point cloud: dims ordinates plus its partition id and point id. The
     * constructor copies the first dims values of inords.
     */
    static class Ptclass {
        protected double[] ords;
        protected int ptn_id,pt_id;

        Ptclass(double[] inords, int dims, int inptnid, int inptid) {
            ords = new double[dims];
            for (int k = 0; k < dims; k++)
                this.ords[k] = inords[k];
            this.ptn_id = inptnid;
            this.pt_id = inptid;
        }
    }

    /**
     * Reads nPoints records from the BLOB stream. Each record is nDims big-endian doubles followed
     * by two ints, so 8 * nDims + 8 bytes; for nDims 3 that is 32 bytes. pts must hold at least
     * nPoints slots.
     */
    public static void readpts(BLOB b, int nPoints, int nDims, Ptclass[] pts)
            throws SQLException, java.io.IOException {

        // each point: nDims doubles followed by partition id and point id
        DataInputStream ins = new DataInputStream(b.getBinaryStream());
        double[] buffer = new double[nDims];
        for (int i = 0; i < nPoints; i++) {
            for (int j = 0; j < nDims; j++) {
                buffer[j] = ins.readDouble();
            }
            int ptnid = ins.readInt();
            int ptid = ins.readInt();
            // buffer is reused for every point, and Ptclass copies it, so each point keeps its own
            // ordinates.
            pts[i] = new Ptclass(buffer, nDims, ptnid, ptid);
        }
    }

    /**
     * Writes from the start of the BLOB, replacing the first nPoints * (8 * nDims + 8) bytes.
     */
    public static void writepts(BLOB b, int nPoints, int nDims, Ptclass[] pts)
            throws SQLException, java.io.IOException {

        // same layout as read by readpts
        DataOutputStream outs = new DataOutputStream(b.setBinaryStream(1L));
        for (int i = 0; i < nPoints; i++) {
            for (int j = 0; j < nDims; j++) {
                outs.writeDouble(pts[i].ords[j]);
            }
            outs.writeInt(pts[i].ptn_id);
            outs.writeInt(pts[i].pt_id);
        }
        outs.close();
    }

    /**
     * Keeps the points from inpts that pass the ordinate range filter and touch geometry geom1
     * within tolerance. They are written to a new session-duration temporary BLOB, in the same
     * layout as readpts. The BLOB stays empty when no point is kept. outpts and outNPoints are not
     * read.
     */
    public static BLOB pctrclip(STRUCT geom1,STRUCT ords, BLOB inpts, NUMBER nPoints, NUMBER nDims, 
    		BLOB outpts, NUMBER outNPoints, NUMBER tolerance)
            throws SQLException, java.io.IOException, Exception {

        Connection conn;
        try {
            conn = DriverManager.getConnection("jdbc:default:connection:");
        } catch (Exception e) {
            throw e;
        }

        BLOB newBLOB = BLOB.createTemporary(conn, true,
                BLOB.DURATION_SESSION);
        int n_dims = nDims.intValue();
        double error = tolerance.doubleValue();
        STRUCT ptrange_info = ords;

        int n_pts = nPoints.intValue();
        Ptclass[] pts = new Ptclass[n_pts];
        Ptclass[] new_pts = new Ptclass[n_pts];
        readpts(inpts, n_pts, n_dims, pts);

        // point cloud geom, orginates
        JGeometry q = JGeometry.load(geom1);
        
        J3D_Geometry  q3d;
        
        if (q.getElemInfo() == null)
        {
           	q3d = new J3D_Geometry(q.getType(), q.getSRID(),
           	   				q.getPoint()[0], q.getPoint()[1],
        					q.getPoint()[2]);
           		}
        else
        {
           			q3d = new J3D_Geometry(q.getType(), q.getSRID(),
           				q.getElemInfo(), q.getOrdinatesArray());
           }
        
        // ords holds two number arrays: lower and upper bounds for the ordinates after x, y and z.
        // Only as many as both arrays and n_dims-3 allow are checked. For example, with n_dims 5
        // and 3 bounds, 2 are used.
        double[] ords_loValues = null;
        double[] ords_hiValues = null;
        int ords_max = 0;
        
        if (ptrange_info != null) {
            Datum[] ptrange_items = ptrange_info.getOracleAttributes();
            ords_loValues = ((ARRAY)ptrange_items[0]).getDoubleArray();
            ords_hiValues = ((ARRAY)ptrange_items[1]).getDoubleArray();
            if (ords_loValues != null && ords_hiValues != null) {
                ords_max = (ords_loValues.length < ords_hiValues.length) ?
                    ords_loValues.length : ords_hiValues.length;
            }
            if (ords_max > (n_dims-3)) {
                ords_max = n_dims - 3;
            }
        }

        int num_in = 0;
        for (int ptidx = 0; ptidx < n_pts; ptidx++) {

            // check the point range
            boolean ptrange_flg = false;
            if (ords_max > 0) {
                for (int ords_cnt=0; ords_cnt<ords_max; ords_cnt++) {
                    // A point is rejected when any extra ordinate lies outside [lo - error, hi +
                    // error]. Bound index c applies to ordinate c + 3.
                    if ((ords_loValues[ords_cnt] > pts[ptidx].ords[ords_cnt+3]+error) ||
                        (ords_hiValues[ords_cnt]+error < pts[ptidx].ords[ords_cnt+3])) {
                        ptrange_flg = true;
                        break;
                    }
                }
            }

            // then 3d check
            boolean in = false;
            if (!ptrange_flg) {
                // Each surviving point is tested as a 3D point (gtype 3001) in the query
                // geometry's SRID, using only its first three ordinates.
                J3D_Geometry qpt = new J3D_Geometry(3001, q3d.getSRID(), pts[ptidx].ords[0],
                                           		pts[ptidx].ords[1], pts[ptidx].ords[2]);
                try {
                	in = q3d.anyInteract(qpt, error);
                } catch (Exception e) {
                	throw e;
                }
            }
            
            if (in) {
                new_pts[num_in++] = new Ptclass(pts[ptidx].ords, n_dims,
                                                pts[ptidx].ptn_id, pts[ptidx].pt_id);
            }
        }
        if (num_in > 0)
            writepts(newBLOB, num_in, n_dims, new_pts);

        return newBLOB;
    }
    
    public static STRUCT expandG3Dgeoms (STRUCT sdo_g) throws Exception {
    	Connection conn;
        
    	try{
    		conn = DriverManager.getConnection("jdbc:default:connection:");
    	}
    	catch(Exception ex){
    		throw ex;
    	}
    	
    	JGeometry jg;
    	
    	jg = (sdo_g == null? null:JGeometry.load(sdo_g));
    		
    	J3D_Geometry geom = null;
    	
    	if (jg.getElemInfo() == null)
    		geom = new J3D_Geometry(jg.getType(), jg.getSRID(),
    				jg.getPoint()[0], jg.getPoint()[1],
					jg.getPoint()[2]);
    		else
    			geom = new J3D_Geometry(jg.getType(), jg.getSRID(),
    				jg.getElemInfo(), jg.getOrdinatesArray());
    		
    	try {
    		geom = J3D_Geometry.expandGeom(geom);
    	} 
    	catch (Exception ex) {        	
        	throw ex;
    	}
    	
    	return(JGeometry.store(geom, conn));
    }
    
    /**
     * For ring idx, records in xArr the vertex with the smallest x and in yArr the vertex with the
     * largest x. Values within error count as equal, and ties go to the lower y for the minimum
     * and the higher y for the maximum. The last vertex is skipped because it repeats the first in
     * a closed ring.
     */
    private static void compStarts(double[] ords, int[] xArr, int[] yArr, int idx, double error) {
        double min_x = 0.0;   // prevent javac warning
        double min_y = 0.0;   // prevent javac warning
        double max_x = 0.0;   // prevent javac warning
        double max_y = 0.0;   // prevent javac warning

        int npts = ords.length / 2;

        for (int ptcnt=0; ptcnt < npts-1; ptcnt++) {
            double x_val = ords[2*ptcnt];
            double y_val = ords[(2*ptcnt)+1];

            // min
            if ((ptcnt == 0) || 
                (x_val <= min_x+error)) {
                // Among vertices with nearly the same minimum x, one with a higher y does not
                // replace the current minimum.
                if ((ptcnt > 0) && (Math.abs(x_val-min_x) < error) && (y_val > min_y)) {
                    continue;
                }
                min_y = y_val;
                min_x = x_val;
                xArr[idx] = ptcnt;
            }

            // max
            if (((ptcnt == 0) ||
                (x_val >= max_x-error)) &&
                !((ptcnt > 0) && (Math.abs(x_val-max_x) < error) && (y_val < max_y))) {
                max_y = y_val;
                max_x = x_val;
                yArr[idx] = ptcnt;
            }
        }
    }

    /**
     * Starting at ring_idx, looks both ways along the ring for neighbours at about the same x and
     * returns the one whose y is nearest next_y. If the start point equals (next_x, next_y), it
     * first moves one vertex forward. Indices wrap modulo the point count.
     */
    private static int getNextIdx(double[] ords, int ring_idx, double next_y,
                                  double next_x, double error) {

        int num_pts = ords.length / 2;
        int best_pt = ring_idx;

        // skip to next different point if this point same as last
        int cur_idx = ring_idx;
        if (samePt(ords[2*ring_idx], ords[(2*ring_idx)+1], next_x, next_y, error)) {
            cur_idx = (cur_idx + 1) % (num_pts);
        }

        // check forward
        best_pt = cur_idx;
        double dist_x = ords[2*cur_idx];
        double dist_y = Math.abs(ords[(2*cur_idx)+1] - next_y);
        int srch_idx = cur_idx;
        for (int cnt = 1; cnt < num_pts; cnt++) {
            srch_idx = (srch_idx + 1) % num_pts;
            double diff_dist = Math.abs(dist_x - ords[2*srch_idx]);
            if (diff_dist > error) {
                break;
            }
            diff_dist = Math.abs(next_y - ords[(2*srch_idx)+1]);
            if (diff_dist < dist_y) {
                best_pt = srch_idx;
            } else {
                break;
            }
        }

        // check backward
        srch_idx = cur_idx;
        for (int cnt = 1; cnt < num_pts; cnt++) {
            srch_idx = (srch_idx + num_pts - 1) % num_pts;
            double diff_dist = Math.abs(dist_x - ords[2*srch_idx]);
            if (diff_dist > error) {
                break;
            }
            diff_dist = Math.abs(next_y - ords[(2*srch_idx)+1]);
            if (diff_dist < dist_y) {
                // The backward search sets best_pt to cur_idx, not srch_idx. A closer backward
                // neighbour therefore keeps the starting vertex.
                best_pt = cur_idx;
            } else {
                break;
            }
        }
        return best_pt;
    }

    /**
     * Returns in out_comp, out_x and out_y the component whose start vertex arr[cnt] has the
     * smallest x when min_flg is true, or the largest x otherwise. On a tie the first such
     * component wins. min_x holds the maximum in the second branch.
     */
    private static void getFirstPt(double[][] ords_array, int[] arr, int num_comp,
                                   boolean min_flg, int[] out_comp,
                                   double[] out_x, double[] out_y) {
        double min_x = 0.0; // prevent javac warning
        double min_y = 0.0; // prevent javac warning

        if (min_flg == true) {
            for (int cnt=0; cnt < num_comp; cnt++) {
                int idx = arr[cnt];
                double val_x = ords_array[cnt][2*idx];
                double val_y = ords_array[cnt][(2*idx)+1];
                if ((cnt == 0) || (val_x < min_x)) {
                    min_x = val_x;
                    min_y = val_y;
                    out_comp[0] = cnt;
                }
            }
        } else {
            for (int cnt=0; cnt < num_comp; cnt++) {
                int idx = arr[cnt];
                double val_x = ords_array[cnt][2*idx];
                double val_y = ords_array[cnt][(2*idx)+1];
                if ((cnt == 0) || (val_x > min_x)) {
                    min_x = val_x;
                    min_y = val_y;
                    out_comp[0] = cnt;
                }
            }
        }
        out_x[0] = min_x;
        out_y[0] = min_y;
    }

    /**
     * Compares a candidate step (x, y, slope) against the best so far, both relative to the
     * current point. Steps with negative x are never taken. When x values agree within error, a
     * zero y beats a non-zero one, and same-sign y prefers the smaller magnitude. When x differs,
     * a level step nearer in x wins, and otherwise the larger slope wins.
     */
    private static boolean betterCand(double x, double y, double slope, 
                                      double best_x, double best_y, 
                                      double best_slope, double error) {
        if (x < 0) {
            return (false);
        } else if (Math.abs(x-best_x) < error) {
            if (Math.abs(x) < error) {
                if ((y > 0 && best_y > 0) || (y < 0 && best_y < 0)) {
                    return (Math.abs(y) < Math.abs(best_y));
                } else {
                    return (best_y < 0);
                }
            } else if (Math.abs(y) < error) {
                return (true);
            } else if (Math.abs(best_y) < error) {
                return (false);
            } else if ((y > 0 && best_y > 0) || (y < 0 && best_y < 0)) {
                return (Math.abs(y) < Math.abs(best_y));
            } else {
                return (best_y < 0);
            }
        } else if ((Math.abs(y) < error) && (x < best_x)) {
            return (true);
        } else {
            return (slope > best_slope);
        }
    }

    /**
     * Picks the next boundary vertex across all components and moves that component's cursor.
     * Cursors of -1 mark components that are used up. On the lower pass (min_flg) cursors move
     * forward until they reach their right extreme; on the upper pass, until they reach their left
     * extreme. Returns false when no component offers a candidate, and out_x and out_y keep their
     * old value.
     */
    private static boolean getNextPt(double[][] ords_array, int[] min_pts, int[] max_pts,
                                     int[] cur_pts, int num_comp, boolean min_flg,
                                     double error, double[] out_x, double[] out_y) {
        int best_idx = -1;
        double min_x = 0.0;  // prevent javac warning
        double cur_y = 0.0;  // prevent javac warning
        double res_x = 0.0;  // prevent javac warning
        double res_y = 0.0;  // prevent javac warning
        double best_y = -1.0; // prevent javac warning
        double best_x = -1.0; // prevent javac warning
        double best_slope = 0.0;  // prevent javac warning

        int best_ptidx = 0;  // prevent javac warning

        // position of the last point of the ring being built
        min_x = out_x[0];
        cur_y = out_y[0];
        best_idx = -1;

        if (min_flg == true) {
            for (int cnt = 0; cnt < num_comp; cnt++) {
                if (cur_pts[cnt] == -1) {
                    continue;
                }
                int ptcnt = ords_array[cnt].length / 2;
                // Skips vertices already behind the current x, stopping at the component's right
                // extreme so the cursor does not wrap past it.
                while (!samePt(ords_array[cnt], cur_pts[cnt], max_pts[cnt], error)) {
                    if (ords_array[cnt][2*cur_pts[cnt]] >= min_x) {
                        break;
                    }
                    cur_pts[cnt] = (cur_pts[cnt] + 1) % ptcnt;
                }

                // check the vertex after the last one that was processed
                int chk_idx = cur_pts[cnt];
                // At the component's starting extreme, the neighbour nearest the current y is
                // chosen among points at the same x.
                if (cur_pts[cnt] == min_pts[cnt]) {
                    chk_idx = getNextIdx(ords_array[cnt], cur_pts[cnt], cur_y, min_x, error);
                }
                double y_val = ords_array[cnt][(2*chk_idx)+1];
                double x_val = ords_array[cnt][2*chk_idx];

                if (x_val < min_x) {
                    continue;
                }
                double new_x = x_val - min_x;
                // The y difference is cur_y - y_val here, and y_val - cur_y on the upper pass.
                // This way "larger slope" in betterCand favours the outer boundary on both passes.
                double new_y = cur_y - y_val;
                double new_slope = 0.0;
                if (Math.abs(new_y) < error) {
                    new_slope = 0.0;
                } else if (Math.abs(new_x) < error) {
                    new_slope = (new_y > 0.0) ?
                        Double.POSITIVE_INFINITY :
                        Double.NEGATIVE_INFINITY;
                } else {
                    new_slope = new_y / new_x;
                }

                if ((best_idx == -1) ||
                    (betterCand(new_x, new_y, new_slope, best_x, best_y, best_slope, error))) {
                    best_idx = cnt;
                    res_x = x_val;
                    res_y = y_val;
                    best_x = new_x;
                    best_y = new_y;
                    best_slope = new_slope;
                    // The chosen vertex is this component's end extreme, so the component is
                    // marked used up.
                    if (samePt(ords_array[cnt], chk_idx, max_pts[best_idx], error)) {
                        best_ptidx = -1;
                    } else {
                        best_ptidx = (chk_idx+1) % ptcnt;
                    }
                }
            }
            if (best_idx != -1) {
                cur_pts[best_idx] = best_ptidx;
                out_x[0] = res_x;
                out_y[0] = res_y;
            }
        } else {
            for (int cnt = 0; cnt < num_comp; cnt++) {
                if (cur_pts[cnt] == -1) {
                    continue;
                }
                int ptcnt = ords_array[cnt].length / 2;
                while (!samePt(ords_array[cnt], cur_pts[cnt], min_pts[cnt], error)) {
                    if (ords_array[cnt][2*cur_pts[cnt]] <= min_x) {
                        break;
                    }
                    cur_pts[cnt] = (cur_pts[cnt] + 1) % ptcnt;
                }

                // check the vertex after the last one that was processed
                int chk_idx = cur_pts[cnt];
                if (cur_pts[cnt] == max_pts[cnt]) {
                    chk_idx = getNextIdx(ords_array[cnt], cur_pts[cnt], cur_y, min_x, error);
                }
                double y_val = ords_array[cnt][(2*chk_idx)+1];
                double x_val = ords_array[cnt][2*chk_idx];
                if (x_val > min_x) {
                    continue;
                }
                double new_x = min_x - x_val;
                double new_y = y_val - cur_y;
                double new_slope = 0.0;
                if (Math.abs(new_y) < error) {
                    new_slope = 0.0;
                } else if (Math.abs(new_x) < error) {
                    new_slope = (new_y > 0.0) ?
                        Double.POSITIVE_INFINITY :
                        Double.NEGATIVE_INFINITY;
                } else {
                    new_slope = new_y / new_x;
                }

                if ((best_idx == -1) ||
                    (betterCand(new_x, new_y, new_slope, best_x, best_y, best_slope, error))) {
                    best_idx = cnt;
                    res_x = x_val;
                    res_y = y_val;
                    best_x = new_x;
                    best_y = new_y;
                    best_slope = new_slope;
                    if (samePt(ords_array[cnt], chk_idx, min_pts[best_idx], error)) {
                        best_ptidx = -1;
                    } else {
                        best_ptidx = (chk_idx+1) % ptcnt;
                    }
                }
            }
            if (best_idx != -1) {
                cur_pts[best_idx] = best_ptidx;
                out_x[0] = res_x;
                out_y[0] = res_y;
            }
        }

        if (best_idx==-1) {
            return false;
        }

        return true;
    }

    /**
     * Points match when both the x and the y differences are below error. The y is checked first.
     */
    private static boolean samePt(double ord_base1, double ord_base2, double ord_tar1, 
                                  double ord_tar2, double error) {
        double result = ord_base2 - ord_tar2;
        if (((result < 0) ? -result : result) < error) {
            result = ord_base1 - ord_tar1;
            if (((result < 0) ? -result : result) < error) {
                return (true);
            } else { 
                return (false);
            }
        }
        return (false);
    }

    /**
     * Compares points pt_base and pt_tar of a flat x,y array by index. For example, index 2 reads
     * ords[4] and ords[5].
     */
    private static boolean samePt(double[] ords, int pt_base, int pt_tar, double error) {
        return (samePt(ords[2*pt_base], ords[(2*pt_base)+1],
                       ords[2*pt_tar], ords[(2*pt_tar)+1], error));
    }

    /**
     * Builds one 2003 polygon whose ring goes along the lower boundary from the leftmost start
     * point to the rightmost start point, then back along the upper boundary. The output never has
     * more points than the input has ordinates. Only the x and y of each point are used, taken in
     * pairs.
     */
    protected static JGeometry ringUnion (JGeometry geom, double tol) {
    JGeometry geomRet = geom;
    JGeometry[] comps = geom.getElements();

    int num_comps = comps.length;
    int[] idx_min  = new int[num_comps];
    int[] idx_max  = new int[num_comps];
    int[] pts_used = new int[num_comps];
    double[] max_x = new double[1];
    double[] max_y = new double[1];
    double[] cur_x = new double[1];
    double[] cur_y = new double[1];
    double[] x_val = new double[1];
    double[] y_val = new double[1];
    int[] out_comp = new int[1];
    int[] out_comp2 = new int[1];

    double[][] ords_array = new double[num_comps][];
    for (int compcnt=0; compcnt< num_comps; compcnt++) {
        ords_array[compcnt] = comps[compcnt].getOrdinatesArray();
    }

    for (int compcnt=0; compcnt< num_comps; compcnt++) {
        compStarts(ords_array[compcnt], idx_min, idx_max, compcnt, tol);
    }

    // The buffer holds as many points as the input has ordinates, plus the closing point. Each
    // loop below writes two slots per point and stops once total_ords reaches that point count.
    double[] ords_ret = new double[2*geom.getOrdinatesArray().length + 2];
    int[] elems = {1,1003,1};
    int total_ords = 0;

    // left to right ring

    // get left extreme point from all components
    getFirstPt(ords_array, idx_min, num_comps, true, out_comp, x_val, y_val);

    // get right extreme point from all components
    getFirstPt(ords_array, idx_max, num_comps, false, out_comp2, max_x, max_y);

    for (int i1=0; i1<num_comps; i1++) {
        pts_used[i1] = idx_min[i1];
    }
    cur_x[0] = x_val[0];
    cur_y[0] = y_val[0];
    // A point is written into the next slot on every pass, but total_ords only moves on when the
    // point differs from the one before it. A duplicate is therefore overwritten by the next
    // point.
    while (total_ords < geom.getOrdinatesArray().length) {
        boolean diff_flg = true;
        ords_ret[(2*total_ords)] = cur_x[0];
        ords_ret[(2*total_ords)+1] = cur_y[0];
        if (total_ords > 0) {
            diff_flg = !samePt(ords_ret, total_ords, (total_ords-1), tol);
        }

        // Reaching the right extreme ends the lower pass. That point stays in the slot just
        // written and becomes the first point of the upper pass.
        if (samePt(cur_x[0], cur_y[0], max_x[0], max_y[0], tol)) {
            break;
        }

        if (!getNextPt(ords_array, idx_min, idx_max, pts_used, 
                       num_comps, true, tol, cur_x, cur_y)) {
            break;
        }
        if (diff_flg) total_ords++;
    }

    // right to left ring

    for (int i1=0; i1<num_comps; i1++) {
        pts_used[i1] = idx_max[i1];
    }
    // The component that owns the right extreme starts one vertex past it, so the upper pass does
    // not pick the same vertex again as its first step.
    pts_used[out_comp2[0]] = (pts_used[out_comp2[0]] + 1) % 
                                   (ords_array[out_comp2[0]].length/2);
    cur_x[0] = max_x[0];
    cur_y[0] = max_y[0];
    while (total_ords < geom.getOrdinatesArray().length) {
        boolean diff_flg = true;
        ords_ret[(2*total_ords)] = cur_x[0];
        ords_ret[(2*total_ords)+1] = cur_y[0];
        if (total_ords > 0) {
            diff_flg = !samePt(ords_ret, total_ords, (total_ords-1), tol);
        }

        // Getting back to the left extreme closes the upper pass.
        if (samePt(cur_x[0], cur_y[0], x_val[0], y_val[0], tol)) {
            break;
        }

        if (!getNextPt(ords_array, idx_min, idx_max, pts_used, 
                       num_comps, false, tol, cur_x, cur_y)) {
            break;
        }
        if (diff_flg) total_ords++;
    }

    // make sure the ring is closed
    if (!samePt(ords_ret, (total_ords-1), 0, tol)) {
        ords_ret[(2*total_ords)] = ords_ret[0];
        ords_ret[(2*total_ords)+1] = ords_ret[1];
        total_ords++;
    }

    // The buffer is trimmed to the points kept. For example, 5 kept points give 10 ordinates.
    double[] final_ords = new double[(2*total_ords)];
    for (int i1=0; i1<(2*total_ords); i1++) {
        final_ords[i1] = ords_ret[i1];
    }

    geomRet = new JGeometry(2003, geom.getSRID(),
                            elems, final_ords);

    return(geomRet);
   }
}
