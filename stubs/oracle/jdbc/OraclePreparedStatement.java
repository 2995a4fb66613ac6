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
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
    void setARRAY(int i, ARRAY x) throws SQLException;
    void setNUMBER(int i, NUMBER x) throws SQLException;
    void setROWID(int i, ROWID x) throws SQLException;
    void setTIMESTAMP(int i, TIMESTAMP x) throws SQLException;
    void setExecuteBatch(int rows) throws SQLException;
    int sendBatch() throws SQLException;
}
