/*
 * Stand-in for the database vendor's oracle.jdbc.OracleStatement, written from the project's
 * callers for the H2-based database stand-in (statements are proxies over H2's).
 */
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
