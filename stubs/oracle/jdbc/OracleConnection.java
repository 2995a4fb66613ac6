/*
 * Stand-in for the database vendor's oracle.jdbc.OracleConnection, written from the project's
 * callers for the H2-based database stand-in (oracle.jdbc.stub): connections of the stand-in
 * driver are proxies over H2 connections implementing this interface.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {
    int PROXYTYPE_USER_NAME = 1;
    int PROXY_SESSION = 1;

    /** A proxy session of the stand-in is a connection as the user PROXY_USER_NAME (see ConnectionHandler). */
    void openProxySession(int type, Properties prop) throws SQLException;

    void close(int opt) throws SQLException;
}
