package oracle.spatial.ws;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSCacheSyncThread;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XSLException;

/**
 * This class constructs the WFS Cache Manager of a cache id: it loads the WFS
 * metadata and the rows of the feature types named in the cache configuration
 * (WSProperties.getCachedFeatureTypes) and starts the WFSCacheSyncThread that
 * keeps them in step with the database. CSWCacheLoader is its twin for CSW.
 */
public class CacheLoader
{
    // Lookup CacheManager by cacheId
    static Hashtable cacheIdToCacheMap = new Hashtable();

    // Lookup DB Connection of cached owner id
    static Hashtable cacheIdToDBConnectionMap = new Hashtable();

    // Lookup cache refresh thread by cacheId
    static Hashtable cacheIdToCacheRefreshThreadMap = new Hashtable();

    static Logger logger = Logger.getLogger( "oracle.spatial.ws.CacheLoader" );

    /**
     * Initialize the cache for cacheId using the given connection and start
     * its cache sync thread.
     */
    public static void load( String cacheId, Connection conn )
        throws SQLException, XSLException, IOException
    {
        // The sync thread starts only once the cache has loaded.
        load( cacheId, conn, true );
    }

    /**
     * Creates and loads the cache the first time a cacheId is seen; later
     * calls with the same cacheId do nothing.
     */
    public static void load( String cacheId, Connection conn,
                             boolean startCacheSyncThread )
        throws SQLException, XSLException, IOException
    {
        // One lock covers all cache ids: the check and the whole load run under it. A second
        // caller for the same id waits, then returns at the check, and loads of different ids also
        // wait on each other. This is the Hashtable's own monitor, so getCache also blocks during
        // a load and never returns a half-loaded manager.
        synchronized( cacheIdToCacheMap )
        {
            if ( cacheIdToCacheMap.get( cacheId ) != null )
                return;

            CacheManager cacheManager = new CacheManager();
            WFSCacheSyncThread refreshThread =
                new WFSCacheSyncThread( cacheManager, conn );

            // Entries go in before loading; the finally block below takes them out again if
            // loading fails.
            cacheIdToCacheMap.put( cacheId, cacheManager );
            cacheIdToDBConnectionMap.put( cacheId, conn );
            cacheIdToCacheRefreshThreadMap.put( cacheId, refreshThread );

            // The metadata writer lock is held for the whole initial load.
            cacheManager.writerMDLock();
            try
            {
                if ( !cacheManager.IsCacheLoaded() )
                {
                    cacheManager.loadWFSMetaData( conn, false );

                    ArrayList cachedFeatureTypes =
                        WSProperties.getCachedFeatureTypes();
                    if ( cachedFeatureTypes != null )
                    {
                        for ( int i = 0; i < cachedFeatureTypes.size(); i++ )
                        {
                            // namespace URL at index 0, feature type name at 1
                            String[] ft = ( String[] ) cachedFeatureTypes.get( i );
                            // Data lock key: namespace URL, NS_SEP, type name, the same form
                            // PathElement.toString gives.
                            String key = ft[0] + CacheConstants.NS_SEP + ft[1];
                            // The locks of the key must exist before the writer lock is taken on
                            // them.
                            cacheManager.initDataLocks( key );
                            cacheManager.writerDataLock( key );
                            // Each table's data lock is released even if its load throws; the
                            // exception then passes on out through the metadata lock's finally.
                            try
                            {
                                cacheManager.loadTable( ft[0], ft[1], conn );
                            }
                            finally
                            {
                                cacheManager.writerDataUnLock( key );
                            }
                        }
                    }
                    // Reached only after every table loaded; a thrown exception skips it, and the
                    // finally below reads that as failure.
                    cacheManager.setCacheLoaded( true );
                }
            }
            finally
            {
                // The metadata lock is released first, then a failed load's entries are removed,
                // so the next load call for this id starts over; the exception still reaches the
                // caller.
                cacheManager.writerMDUnLock();
                if ( !cacheManager.IsCacheLoaded() )
                {
                    cacheIdToCacheMap.remove( cacheId );
                    cacheIdToDBConnectionMap.remove( cacheId );
                    cacheIdToCacheRefreshThreadMap.remove( cacheId );
                }
            }

            // Start the cache refresh thread only if the cache loaded correctly
            if ( cacheManager.IsCacheLoaded() && startCacheSyncThread )
            {
                // A daemon thread, so it does not keep the JVM from exiting.
                refreshThread.setDaemon( true );
                refreshThread.start();
            }
        }
    }

    /**
     * The CacheManager of cacheId; null before it is loaded.
     */
    public static CacheManager getCache( String cacheId )
    {
        return ( CacheManager ) cacheIdToCacheMap.get( cacheId );
    }

    /**
     * The DB connection of the cache tables owner.
     */
    public static Connection getCacheConnection( String cacheId )
    {
        return ( Connection ) cacheIdToDBConnectionMap.get( cacheId );
    }

    /**
     * Creates the cache of the configured cache id (WFS_CACHE_ID) if it does
     * not exist yet, from a connection of the admin data source
     * (WFS_ADMIN_CONN_NAME, looked up through JNDI).
     */
    public static void loadCache() throws Exception
    {
        try
        {
            String cacheId = WSProperties.getProperty( "WFS_CACHE_ID" );
            String adminConnName =
                WSProperties.getProperty( "WFS_ADMIN_CONN_NAME" );

            // Add the JDBC driver to DriverManager
            DriverManager.registerDriver( new OracleDriver() );

            // load repeats this check under its lock.
            if ( getCache( cacheId ) == null )
            {
                InitialContext ctx = new InitialContext();
                DataSource ds = ( DataSource ) ctx.lookup( adminConnName );
                OracleConnection cacheConn = ( OracleConnection ) ds.getConnection();
                load( cacheId, cacheConn );
            }
        }
        catch ( SQLException e )
        {
            // Failures to reach the database or the JNDI name, and SQL errors during the load, are
            // logged, not thrown; the cache stays absent and a later call tries again.
            logger.warn( "Connection not initialized for WFS Cache" );
        }
        catch ( NamingException e )
        {
            logger.warn( "Connection not initialized for WFS Cache" );
        }
        catch ( XSLException e )
        {
            // XSL and I/O failures of the load are logged as fatal and likewise not rethrown.
            logger.fatal( e );
        }
        catch ( IOException e )
        {
            logger.fatal( e );
        }
    }
}
