/*
 * Stand-in for the database vendor's JDBC driver oracle.jdbc.driver.OracleDriver, written from
 * the project's callers. It takes jdbc:oracle:... and jdbc:default:connection: URLs and opens the
 * H2 database named by the system property spatial.db.url (see oracle.jdbc.stub.StubDatabase);
 * no host or port of the URL is contacted.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.stub.StubDatabase;

public class OracleDriver implements java.sql.Driver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The connection of code running inside the database. */
    public static Connection defaultConnection() throws SQLException {
        return StubDatabase.connect(null, null);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        return StubDatabase.connect(info == null ? null : info.getProperty("user"),
                info == null ? null : info.getProperty("password"));
    }

    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection"));
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    /**
     * Fixed here; the vendor's driver reports its release number and jdbcCompliant true.
     */
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
