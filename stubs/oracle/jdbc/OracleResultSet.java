/*
 * Stand-in for the database vendor's oracle.jdbc.OracleResultSet, written from the project's
 * callers for the H2-based database stand-in (result sets are proxies over H2's).
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;

public interface OracleResultSet extends ResultSet {
    NUMBER getNUMBER(int i) throws SQLException;
    CHAR getCHAR(int i) throws SQLException;
    OPAQUE getOPAQUE(int i) throws SQLException;
    ROWID getROWID(int i) throws SQLException;
    RAW getRAW(int i) throws SQLException;
    REF getREF(int i) throws SQLException;
    BFILE getBFILE(int i) throws SQLException;
}
