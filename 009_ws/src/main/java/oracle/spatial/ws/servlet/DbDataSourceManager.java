/*
 * Keeps one scene manager per data source name in a static map, creating it on the first request
 * for that name. Connections come from JNDI data sources bound under the jdbc/ prefix.
 */
package oracle.spatial.ws.servlet;

import java.util.HashMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.sdovis3d.db.DbSceneManager;

public class DbDataSourceManager
{
    /**
     * Maps data source name to its scene manager. This avoids opening
     * multiple connections to the database, which might generate an error.
     */
    private static HashMap<String, DbSceneManager> m_sceneManagers =
        new HashMap<String, DbSceneManager>();

    /**
     * A repeated name returns the same manager. A new name first performs a connection lookup for
     * that source, then stores a fresh manager.
     */
    public static synchronized DbSceneManager getSceneManager( String dataSrcName )
    {
        if( m_sceneManagers.containsKey( dataSrcName ) )
            return( m_sceneManagers.get( dataSrcName ) );

        {
            OracleConnection conn = getConnection( dataSrcName );
        }

        DbSceneManager dsMgr = new DbSceneManager();
        m_sceneManagers.put( dataSrcName, dsMgr );
        return( dsMgr );
    }

    /**
     * Any lookup or connection error is printed, and null is returned instead of being thrown, so
     * callers must handle a null connection.
     */
    public static OracleConnection getConnection( String jndiDataSrcName )
    {
        OracleConnection conn = null;
    
        try
        {
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource)ctx.lookup( "jdbc/" + jndiDataSrcName );
            conn = (OracleConnection) (ds.getConnection());
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return( conn );
    }
}
