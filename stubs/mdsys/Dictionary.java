/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): helpers of the data dictionary views of mdsys/dictionary.sql, the
 * grants of objects (STUB_GRANT, see oracle.jdbc.stub.SqlRewriter), the rows of a bound
 * SYS.ODCIVARCHAR2LIST (STUB_VARCHAR2_VALUES) and the database's spatial metadata procedure
 * SDO_META.CHANGE_ALL_SDO_GEOM_METADATA.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Dictionary {
    private Dictionary() { }

    /** The database's name of an H2 column type (as ALL_TAB_COLUMNS.DATA_TYPE shows it). */
    public static String oracleType(String h2Type, Integer datetimePrecision) {
        if (h2Type == null) return null;
        switch (h2Type) {
            case "CHARACTER VARYING": return "VARCHAR2";
            case "CHARACTER": return "CHAR";
            case "CHARACTER LARGE OBJECT": return "CLOB";
            case "BINARY LARGE OBJECT": return "BLOB";
            case "BINARY VARYING": case "BINARY": return "RAW";
            case "DECFLOAT": case "NUMERIC": case "DECIMAL": case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
                return "NUMBER";
            case "DOUBLE PRECISION": return "BINARY_DOUBLE";
            case "REAL": return "BINARY_FLOAT";
            case "TIMESTAMP": return datetimePrecision != null && datetimePrecision == 0 ? "DATE" : "TIMESTAMP(" + datetimePrecision + ")";
            case "TIMESTAMP WITH TIME ZONE": return "TIMESTAMP(" + datetimePrecision + ") WITH TIME ZONE";
            default: return h2Type;
        }
    }

    /**
     * STUB_GRANT(privileges, object, grantee): GRANT privileges ON object TO grantee for a table or
     * view; nothing for a sequence (H2 keeps no privileges on sequences); an object of neither
     * kind fails as the database's GRANT does.
     */
    public static void grant(Connection c, String privileges, String object, String grantee) throws SQLException {
        String[] n = object.toUpperCase().replace("\"", "").split("\\.");
        String schema = n.length > 1 ? n[0] : null, name = n[n.length - 1];
        try (PreparedStatement ps = c.prepareStatement("SELECT (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?1"
                + " AND TABLE_SCHEMA = COALESCE(?2, CURRENT_SCHEMA)), (SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES"
                + " WHERE SEQUENCE_NAME = ?1 AND SEQUENCE_SCHEMA = COALESCE(?2, CURRENT_SCHEMA))")) {
            ps.setString(1, name);
            ps.setString(2, schema);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // A name found only as a sequence returns here without any grant, unlike the
                // database, where a grant on a sequence takes effect. A table or view of the same
                // name gets the GRANT.
                if (rs.getInt(1) == 0 && rs.getInt(2) > 0) return;
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute("GRANT " + privileges + " ON " + object + " TO " + grantee);
        }
    }

    /**
     * SDO_META.CHANGE_ALL_SDO_GEOM_METADATA(owner, table, column, diminfo, srid): sets the spatial
     * metadata of owner.table.column (the row of SDO_GEOM_METADATA_TABLE that the metadata views
     * show).
     */
    public static void changeAllSdoGeomMetadata(Connection c, String owner, String table, String column, Object dimInfo,
            BigDecimal srid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("MERGE INTO PUBLIC.SDO_GEOM_METADATA_TABLE"
                + " KEY (SDO_OWNER, SDO_TABLE_NAME, SDO_COLUMN_NAME) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, owner.toUpperCase());
            ps.setString(2, table.toUpperCase());
            ps.setString(3, column.toUpperCase());
            ps.setObject(4, dimInfo, java.sql.Types.JAVA_OBJECT);
            ps.setBigDecimal(5, srid);
            ps.executeUpdate();
        }
    }

    /**
     * STUB_VARCHAR2_VALUES(collection): the rows of TABLE(CAST(? AS SYS.ODCIVARCHAR2LIST)) with a
     * bound array of strings (see oracle.jdbc.stub.SqlRewriter), in column COLUMN_VALUE.
     */
    public static java.sql.ResultSet varchar2Values(Connection c, Object collection) throws SQLException {
        org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet();
        rs.addColumn("COLUMN_VALUE", java.sql.Types.VARCHAR, 4000, 0);
        Object elements = collection instanceof java.sql.Array ? ((java.sql.Array) collection).getArray() : collection;
        for (int i = 0; elements != null && i < java.lang.reflect.Array.getLength(elements); i++) {
            Object v = java.lang.reflect.Array.get(elements, i);
            rs.addRow(v == null ? null : v.toString());
        }
        return rs;
    }
}
