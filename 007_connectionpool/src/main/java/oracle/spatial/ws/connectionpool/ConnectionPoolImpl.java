/*
 * Base pool shared by the three strategies; subclasses supply setUsersForConnection, and this
 * class handles pooling and workspace switching. getUserConnection takes an idle connection from
 * m_proxyConnections, or a new one from the factory, then lets the subclass bind users and a
 * workspace. relinquishUserConnection ends the proxy session and either returns the connection to
 * m_proxyConnections or closes it. Callers are expected to relinquish every connection they got.
 */
package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSUtil;

public abstract class ConnectionPoolImpl implements ConnectionPool
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.connectionpool.ConnectionPoolImpl");
    
    /**
     * Idle connections kept by this pool; each pool instance has its own list, shared by all
     * threads using it.
     */
    protected Vector<OracleConnection> m_proxyConnections = new Vector<OracleConnection>();
    // data source name
    protected final String m_jndiName;

    public ConnectionPoolImpl(String jndi)
    {
        m_jndiName = jndi;
    }

    protected boolean performOwnPooling(OracleConnection conn) // whether the connection is the driver's own class
    {
        return conn instanceof oracle.jdbc.driver.OracleConnection;
    }

    public void relinquishUserConnection(OracleConnection proxyConn) throws SQLException
    {
        // The proxy session is closed first so the user identity bound for the last request is
        // dropped before the connection is reused or closed.
        proxyConn.close(OracleConnection.PROXY_SESSION);
        // Only connections of the driver's own class stay in this pool. Others, such as container
        // wrappers, are closed so the container takes them back.
        if(performOwnPooling(proxyConn))
        {
            logger.info("Return connection to SpatialWs pool");
            // Put connection back into pool
            m_proxyConnections.add(proxyConn);
        }
        else
        {
            logger.info("Return connection to web container's connection pool");
            proxyConn.close();
            proxyConn = null;
        }
    }

    /**
     * Takes the first idle connection or fetches a new one from the data source when the pool is
     * empty. Vector methods are each synchronized, so size() followed by remove(0) is done while
     * holding the vector's lock to keep the pair atomic across threads.
     */
    public OracleConnection getUserConnection(String[] user, String workspaceId) throws SQLException
    {
        try
        {
            OracleConnection proxyConn;
            synchronized(m_proxyConnections)
            {
                if(m_proxyConnections.size() == 0)
                    m_proxyConnections.add(ConnectionPoolFactory.getPoolConnection(m_jndiName));

                proxyConn = m_proxyConnections.remove(0);
            }
            // Set user...
            try
            {
                setUsersForConnection(proxyConn, user, workspaceId);
            }
            catch (SQLException setExc)
            {
                // A failure to close the proxy session is ignored, so the full close below still
                // runs and the original error is what the caller sees.
                try
                {
                    proxyConn.close(OracleConnection.PROXY_SESSION);
                }
                catch (SQLException ignored)
                {
                }
                proxyConn.close();
                throw setExc;
            }
            return proxyConn;
        }
        catch (SQLException exc)
        {
            exc.printStackTrace(System.err);
            throw (exc);
        }
    } // getUserConnection()

    public void resetWorkspaceId(OracleConnection proxyConn) throws SQLException
    {
        // Sends the session back to the "LIVE" workspace through the same call used for any other
        // workspace.
        setWorkspaceId(proxyConn, "LIVE");
    }

    public void setWorkspaceId(OracleConnection conn, String workspaceId) throws SQLException
    {
        // A null workspace leaves the session in whatever workspace it is already in.
        if(workspaceId == null)
            return;
            
        OraclePreparedStatement oraStmt = null;
        String wsCall = "call DBMS_WM.GotoWorkspace(?)";
        oraStmt = (OraclePreparedStatement)conn.prepareStatement(wsCall);
        oraStmt.setString(1, workspaceId);
        oraStmt.execute();
        oraStmt.close();

        // Runs after the call has finished, with the same SQL text that was prepared above.
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, wsCall, true);
        
        System.out.println("Setting workspace " + workspaceId + ".");
    }

    protected String getConnectionSessionId(OracleConnection conn)
    {
        // Stays null when the query fails or returns no row.
        String sessionId = null;
        try
        {
            OracleStatement stmt = (OracleStatement)conn.createStatement();
            OracleResultSet res = (OracleResultSet)stmt.executeQuery("select dbms_session.unique_session_id from dual");
            if(res.next())
                sessionId = res.getString(1);
            res.close();
            stmt.close();
        }
        catch (SQLException exc)
        {
            exc.printStackTrace(System.err);
        }
        return sessionId;
    }
}
