/*
 * Stand-in for the database vendor's oracle.jdbc.OracleDriver (the public name of the JDBC
 * driver), written for the H2-based database stand-in; see oracle.jdbc.driver.OracleDriver.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
