/*
 * Keeps every request on the data source's own database account and only switches the Oracle
 * Workspace Manager workspace.
 */
package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;

public class ConnectionPoolFixedAppUserImpl extends ConnectionPoolImpl implements ConnectionPoolFixedAppUser
{
    private static Logger logger =
        Logger.getLogger("ConnectionPoolFixedAppUserImpl");
    
    public ConnectionPoolFixedAppUserImpl(String jndi)
    {
        super(jndi);
    }

    public void setUsersForConnection(OracleConnection proxyConn, String[] userName,
                                      String workspaceId) throws SQLException
    {
        // The passed user names are ignored here.
        logger.info("Fixed app user remains in use for this connection (as configured).");
        setWorkspaceId(proxyConn, workspaceId);
    }
}
