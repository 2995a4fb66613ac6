/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): helpers of the data dictionary views of mdsys/dictionary.sql.
 */
package mdsys;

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
}
