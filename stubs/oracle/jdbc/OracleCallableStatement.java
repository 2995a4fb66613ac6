/*
 * Stand-in for the database vendor's oracle.jdbc.OracleCallableStatement, written from the
 * project's callers for the H2-based database stand-in (calls are emulated over H2, see
 * oracle.jdbc.stub).
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.TIMESTAMP;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
    ResultSet getCursor(int i) throws SQLException;
    TIMESTAMP getTIMESTAMP(int i) throws SQLException;
}
