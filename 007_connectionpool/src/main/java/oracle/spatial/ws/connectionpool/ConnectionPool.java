package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * A pool of database connections of a web service handler's data source. A
 * connection is handed out set up for the given users and workspace and
 * handed back when the request is done.
 */
public interface ConnectionPool
{
    public OracleConnection getUserConnection(String[] user, String workspaceId) throws SQLException;

    /**
     * Takes back a connection from getUserConnection. The proxy session test shows it then works
     * as the pool's own login user again.
     */
    public void relinquishUserConnection(OracleConnection proxyConn) throws SQLException;

    public void setUsersForConnection(OracleConnection proxyConn, String[] userName,
                                      String workspaceId) throws SQLException;

    public void setWorkspaceId(OracleConnection conn, String workspaceId) throws SQLException;

    public void resetWorkspaceId(OracleConnection proxyConn) throws SQLException;
}
