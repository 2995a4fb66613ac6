/*
 * Stand-in for the database vendor's oracle.jdbc.driver.OracleConnection (the driver's
 * connection class, an instanceof target of the callers), written for the H2-based database
 * stand-in: every connection of the stand-in driver implements it.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.OracleConnection {
}
