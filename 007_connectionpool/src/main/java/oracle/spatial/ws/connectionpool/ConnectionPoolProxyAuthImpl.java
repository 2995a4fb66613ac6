/*
 * Binds each request to a single database user by opening a proxy session on the pooled
 * connection, then switches the workspace.
 */
package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

public class ConnectionPoolProxyAuthImpl extends ConnectionPoolImpl implements ConnectionPoolProxyAuth
{
    public ConnectionPoolProxyAuthImpl(String jndi)
    {
        super(jndi);
    }

    public void setUsersForConnection(OracleConnection conn, String[] user, String workspaceId) throws SQLException
    {
        try
        {
            // Only the first name is used. An empty array throws ArrayIndexOutOfBoundsException.
            String ua = user[0];
            Properties pr = new Properties();
            pr.setProperty("PROXY_USER_NAME", ua);
                            
            conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME,
                                  pr);
        }
        catch (SQLException exc)
        {
            exc.printStackTrace(System.err);
            throw (exc);
        }
        // Runs after the proxy session is open, so the workspace change applies to the proxied
        // user's session.
        setWorkspaceId(conn, workspaceId);
    }
}
