/*
 * Stand-in for the database vendor's oracle.jdbc.OraclePreparedStatement, written from the
 * project's callers for the H2-based database stand-in (statements are proxies over H2's).
 * setExecuteBatch(n) queues executeUpdate calls and sends them as one batch every n rows;
 * sendBatch sends what is queued.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
    void setARRAY(int i, ARRAY x) throws SQLException;
    void setSTRUCT(int i, STRUCT x) throws SQLException;
    void setNUMBER(int i, NUMBER x) throws SQLException;
    void setCHAR(int i, CHAR x) throws SQLException;
    void setROWID(int i, ROWID x) throws SQLException;
    void setTIMESTAMP(int i, TIMESTAMP x) throws SQLException;
    void setCLOB(int i, CLOB x) throws SQLException;
    void setBLOB(int i, BLOB x) throws SQLException;
    void setExecuteBatch(int rows) throws SQLException;
    int getExecuteBatch();
    int sendBatch() throws SQLException;
}
