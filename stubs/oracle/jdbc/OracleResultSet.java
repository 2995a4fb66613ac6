/*
 * Stand-in for the database vendor's oracle.jdbc.OracleResultSet, written from the project's
 * callers for the H2-based database stand-in (result sets are proxies over H2's).
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;

public interface OracleResultSet extends ResultSet {
    ARRAY getARRAY(int i) throws SQLException;
    ARRAY getARRAY(String col) throws SQLException;
    STRUCT getSTRUCT(int i) throws SQLException;
    STRUCT getSTRUCT(String col) throws SQLException;
    NUMBER getNUMBER(int i) throws SQLException;
    NUMBER getNUMBER(String col) throws SQLException;
    CHAR getCHAR(int i) throws SQLException;
    CHAR getCHAR(String col) throws SQLException;
    CLOB getCLOB(int i) throws SQLException;
    CLOB getCLOB(String col) throws SQLException;
    BLOB getBLOB(int i) throws SQLException;
    BLOB getBLOB(String col) throws SQLException;
    OPAQUE getOPAQUE(int i) throws SQLException;
    OPAQUE getOPAQUE(String col) throws SQLException;
    ROWID getROWID(int i) throws SQLException;
    ROWID getROWID(String col) throws SQLException;
    TIMESTAMP getTIMESTAMP(int i) throws SQLException;
    TIMESTAMP getTIMESTAMP(String col) throws SQLException;
    RAW getRAW(int i) throws SQLException;
    REF getREF(int i) throws SQLException;
    BFILE getBFILE(int i) throws SQLException;
    Datum getOracleObject(int i) throws SQLException;
}
