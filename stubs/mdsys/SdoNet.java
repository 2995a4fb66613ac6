/*
 * Stands in for the database's SDO_NET package (network data model procedures) that the LOD
 * network IO of 004_network calls; H2 aliases in mdsys/aliases-network.sql point here.
 */
package mdsys;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public final class SdoNet {
    private SdoNet() { }

    private static void execute(Connection conn, String sql) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    private static String geomColumn(String geomColumn) {
        return (geomColumn == null || geomColumn.trim().isEmpty()) ? "" : ", " + geomColumn + " JAVA_OBJECT";
    }

    /** SDO_NET.CREATE_PATH_TABLE(table, geometry column): the path table the IO writes paths to. */
    public static void createPathTable(Connection conn, String tableName, String geomColumn) throws SQLException {
        execute(conn, "CREATE TABLE " + tableName + " (PATH_ID NUMBER PRIMARY KEY, PATH_NAME VARCHAR2(200),"
                + " PATH_TYPE VARCHAR2(200), START_NODE_ID NUMBER NOT NULL, END_NODE_ID NUMBER NOT NULL,"
                + " COST NUMBER, SIMPLE VARCHAR2(1)" + geomColumn(geomColumn) + ")");
    }

    /** SDO_NET.CREATE_SUBPATH_TABLE(table, geometry column). */
    public static void createSubPathTable(Connection conn, String tableName, String geomColumn) throws SQLException {
        execute(conn, "CREATE TABLE " + tableName + " (SUBPATH_ID NUMBER PRIMARY KEY, SUBPATH_NAME VARCHAR2(200),"
                + " SUBPATH_TYPE VARCHAR2(200), REFERENCE_PATH_ID NUMBER NOT NULL, START_LINK_INDEX NUMBER,"
                + " END_LINK_INDEX NUMBER, START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, COST NUMBER"
                + geomColumn(geomColumn) + ")");
    }

    /** SDO_NET.CREATE_PATH_LINK_TABLE(table): the links of each path in order. */
    public static void createPathLinkTable(Connection conn, String tableName) throws SQLException {
        execute(conn, "CREATE TABLE " + tableName + " (PATH_ID NUMBER NOT NULL, LINK_ID NUMBER NOT NULL,"
                + " SEQ_NO NUMBER NOT NULL, PRIMARY KEY (PATH_ID, LINK_ID, SEQ_NO))");
    }

    /**
     * The rows of TABLE(collection): one row per element of a bound collection (an oracle.sql.ARRAY
     * or a Java array), in column COLUMN_VALUE. SqlRewriter turns TABLE(?) into this function.
     */
    public static ResultSet columnValues(Connection conn, Object collection) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        // COLUMN_VALUE is always declared NUMERIC, whatever the elements are. In the database, by
        // contrast, it takes the element type of the collection.
        rs.addColumn("COLUMN_VALUE", Types.NUMERIC, 38, 0);
        Object elements = collection instanceof java.sql.Array ? ((java.sql.Array) collection).getArray() : collection;
        if (elements != null && elements.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(elements); i++) {
                Object v = java.lang.reflect.Array.get(elements, i);
                rs.addRow(v instanceof Number ? new java.math.BigDecimal(v.toString()) : v);
            }
        }
        return rs;
    }
}
