package oracle.spatial.csw;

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
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XSLException;

/**
 * This class constructs the Cache Manager from the cache configuration
 * properties, and by initializing the MDRecord table (CSW) cache.
 */
public class CSWCacheLoader
{
    // Lookup CacheManager by cacheId
    static Hashtable cacheIdToCacheMap = new Hashtable();

    // Lookup DB Connection of cached owner id
    static Hashtable cacheIdToDBConnectionMap = new Hashtable();

    // Lookup cache refresh thread by cacheId
    static Hashtable cacheIdToCacheRefreshThreadMap = new Hashtable();

    /**
     * The three maps share the cacheId key space and are written together under the lock on
     * cacheIdToCacheMap in load; the getters below read them without that lock.
     */
    static Logger logger = Logger.getLogger( "oracle.spatial.csw.CSWCacheLoader" );

    /**
     * Initialize the cache for cacheId using the given connection and start
     * its cache sync thread.
     * - the cache manager is a singleton for the cacheId
     *
     */
    public static void load(
        String cacheId,
        Connection conn
        ) throws
            SQLException,
            XSLException,
            IOException,
            Exception
    {
        load( cacheId, conn, true );
    }

    /**
     * Creates and loads the cache only the first time a cacheId is seen; later calls with the same
     * cacheId do nothing, even if they pass a different connection. Holding the map lock for the
     * whole load serializes every cache build in the process.
     */
    public static void load(
        String cacheId,
        Connection conn,
        boolean startCacheSyncThread
        ) throws
            SQLException,
            XSLException,
            IOException,
            Exception
    {
        synchronized( cacheIdToCacheMap )
        {
            if ( cacheIdToCacheMap.get( cacheId ) == null )
            {
                // CacheId is not in hashtable so we create the data structure
                CSWCacheManager cacheManager = new CSWCacheManager();
                cacheManager.setResultSetCache( new CSWResultSetCache() );

                // Prepare the refresh thread for this cache manager
                CSWCacheSyncThread refreshThread =
                    new CSWCacheSyncThread( cacheManager, conn );

                // The entries are published before loading starts, so a getter can return a
                // manager whose tables are still loading. If a load step throws, the entries are
                // removed again, so a later call for the same cacheId retries the load.
                cacheIdToCacheMap.put( cacheId, cacheManager );
                cacheIdToDBConnectionMap.put( cacheId, conn );
                cacheIdToCacheRefreshThreadMap.put( cacheId, refreshThread );

                // The metadata writer lock is taken for the whole initial load, so readers that
                // take it see either no data or a complete load.
                cacheManager.writerMDLock();
                try
                {
                    if ( !cacheManager.IsCacheLoaded() )
                    {
                        // This cacheManager was not loaded before
                        cacheManager.loadCSWTypeInfo( conn, false );
                        cacheManager.loadCSWCapabilitiesInfo( conn );
                        cacheManager.loadCSWDomainInfo( conn );

                        cacheManager.loadCSWRecordMapInfo( conn );
                        ArrayList cachedRecordTypes =
                            WSProperties.getCachedRecordTypes();

                        if ( cachedRecordTypes != null )
                        {
                            for ( int i = 0; i < cachedRecordTypes.size(); i++ )
                            {
                                // Each cached record type is keyed by namespace URL plus NS_SEP
                                // plus type name. Its data lock must exist before it is
                                // write-locked and loaded. Each entry of getCachedRecordTypes is a
                                // String array with the namespace at index 0 and the name at index
                                // 1.
                                cacheManager.initDataLocks(
                                    ( ( String[] ) cachedRecordTypes.get( i ) )[0] +
                                    CacheConstants.NS_SEP +
                                    ( ( String[] ) cachedRecordTypes.get( i ) )[1]
                                    );

                                cacheManager.writerDataLock(
                                    ( ( String[] ) cachedRecordTypes.get( i ) )[0] +
                                    CacheConstants.NS_SEP +
                                    ( ( String[] ) cachedRecordTypes.get( i ) )[1]
                                    );

                                try
                                {
                                    cacheManager.loadTable(
                                        ( ( String[] ) cachedRecordTypes.get( i ) )[0],
                                        ( ( String[] ) cachedRecordTypes.get( i ) )[1],
                                        conn );
                                }
                                finally
                                {
                                    cacheManager.writerDataUnLock(
                                        ( ( String[] ) cachedRecordTypes.get( i ) )[0] +
                                        CacheConstants.NS_SEP +
                                        ( ( String[] ) cachedRecordTypes.get( i ) )[1]
                                        );
                                }
                            }
                        }

                        // This is reached only if every type loaded without throwing; the sync
                        // thread below starts only when this flag is set.
                        cacheManager.setCacheLoaded( true );
                    }
                }
                catch ( Exception e )
                {
                    cacheIdToCacheMap.remove( cacheId );
                    cacheIdToDBConnectionMap.remove( cacheId );
                    cacheIdToCacheRefreshThreadMap.remove( cacheId );
                    throw e;
                }
                finally
                {
                    cacheManager.writerMDUnLock();
                }

                // Start the cache refresh thread only if cache loaded correctly
                if ( cacheManager.IsCacheLoaded() &&
                     startCacheSyncThread )
                {
                    refreshThread.start();
                }
            }
        }
    }

    /**
     * Return the object instance of CacheManager
     *
     */
    public static CSWCacheManager getCache(
        String cacheId
        )
    {
        return ( CSWCacheManager ) cacheIdToCacheMap.get( cacheId );
    }

    /**
     * Return the object instance of CSWResultSetCache
     *
     */
    public static CSWResultSetCache getResultSetCache(
        String cacheId
        )
    {
        // A NullPointerException is thrown if cacheId has not been loaded.
        return ( ( CSWCacheManager ) cacheIdToCacheMap.get( cacheId ) ).
            getCSWResultSetCache();
    }

    /**
     * Return the DB connection for the cache tables owner
     *
     */
    public static Connection getCacheConnection(
        String cacheId
        )
    {
        return ( Connection ) cacheIdToDBConnectionMap.get( cacheId );
    }

    /**
     * Return the CacheSyncThread object used to refresh the cacheId
     *
     */
    public static CSWCacheSyncThread getCacheRefreshThread(
        String cacheId
        )
    {
        return ( CSWCacheSyncThread )
            cacheIdToCacheRefreshThreadMap.get( cacheId );
    }

    /**
     * Create the caches if they do not already exists
     */
    public static void loadCache() throws Exception
    {
        OracleConnection cacheConn = null;
        try
        {
            // Retrieve cache configuration
            String cacheId = WSProperties.getProperty( "CSW_CACHE_ID" );
            String adminConnName =
                WSProperties.getProperty( "CSW_ADMIN_CONN_NAME" );

            // Add the Oracle JDBC driver to DriverManager
            DriverManager.registerDriver( new OracleDriver() );

            // This check is outside the lock in load, so two callers can both get a connection.
            // The second caller's load then returns without using that connection.
            if ( getCache( cacheId ) == null )
            {
                InitialContext ctx = new InitialContext();
                DataSource ds = ( DataSource ) ctx.lookup( adminConnName );
                cacheConn = ( OracleConnection ) ds.getConnection();

                load( cacheId, cacheConn );
            }
        }
        catch ( SQLException e )
        {
            logger.warn( "Connection not initialized for CSW Cache" );

        }
        catch ( NamingException e )
        {
            logger.warn( "Connection not initialized for CSW Cache" );
        }
        catch ( XSLException e )
        {
            logger.fatal( e );
        }
        catch ( IOException e )
        {
            logger.fatal( e );
        }
    }
}
