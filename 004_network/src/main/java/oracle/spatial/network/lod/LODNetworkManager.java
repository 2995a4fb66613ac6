/*
 * Opens Oracle JDBC connections and hands out network IO objects, network metadata, analysts, and
 * configured translator and user-data implementations for LOD networks. Two process-wide maps hold
 * reused cached IO instances and metadata, keyed by a cache key that the IO getters default to the
 * network name. Plain NetworkIO objects are built fresh on every call. A cached IO found in the
 * map is rebound to the caller's connection on each lookup, so a shared instance uses the
 * connection of its most recent caller. Translator and user-data classes are named in the
 * ConfigManager configuration and loaded by reflection, giving null on any failure.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.util.Logger;

public class LODNetworkManager {

    private static final Logger logger = Logger.getLogger(LODNetworkManager.class.getName());

    /**
     * Holds both CachedNetworkIO and CachedNetworkIOWM instances in one key space for the life of
     * the class. Entries are added or replaced here but never removed, so a WM request can replace
     * a plain entry under the same key.
     */
    private static HashMap<String, CachedNetworkIO> networkIOs = new HashMap<String, CachedNetworkIO>();
    /**
     * Keyed independently of networkIOs; a key is used only when the caller supplies a non-null
     * cacheKey.
     */
    private static HashMap<String, NetworkMetadata> metadatas = new HashMap<String, NetworkMetadata>();

    // clients should not try to instantiate this class
    private LODNetworkManager() {
    }

    public static OracleConnection getConnection(String url, String user, String password) throws SQLException {
        OracleDataSource ods = null;

        ods = new OracleDataSource();
        ods.setURL(url);
        ods.setUser(user);
        ods.setPassword(password);

        OracleConnection conn = (OracleConnection)ods.getConnection();
        // Auto-commit is off, so callers must commit or roll back their own changes on the
        // returned connection.
        conn.setAutoCommit(false);

        return conn;
    }

    public static NetworkAnalyst getNetworkAnalyst(NetworkIO networkIO) throws LODNetworkException {
        return new NetworkAnalyst(networkIO);
    }

    protected static NetworkMetadata getNetworkMetadata(LODNetworkAdaptor adaptor, String networkName, String cacheKey)
        throws LODNetworkException {
        NetworkMetadata metadata = null;
        // With a null cacheKey the cache is bypassed entirely: metadata is read on every call and
        // never stored.
        if (cacheKey != null) {
            metadata = metadatas.get(cacheKey);
        }

        if (metadata == null) {
            // On a miss, whatever readMetadata returns is stored under the key and returned to
            // later callers with that key.
            metadata = adaptor.readMetadata(networkName);
            if (cacheKey != null) {
                metadatas.put(cacheKey, metadata);
            }
        }

        return metadata;
    }

    public static NetworkMetadata getNetworkMetadata(Connection conn, String networkName, String cacheKey)
            throws LODNetworkException {
        // Wraps the connection in an SDO adaptor and uses the shared metadata cache.
        return getNetworkMetadata(new LODNetworkAdaptorSDO(conn), networkName, cacheKey);
    }

    public static NetworkIO getNetworkIOForInMemoryNetwork(LogicalBasicNetwork[] logicalNetworks) {
        return new NetworkIOForInMemoryNetwork(logicalNetworks);
    }
    public static NetworkIO getNetworkIO(Connection conn, String networkName, String cacheKey,
                                         NetworkMetadata metadata)
            throws LODNetworkException {
        // The IO is built with no user-data IOs first, because the LODUserDataIOSDO then given to
        // it is built from the metadata the new IO reports rather than from the metadata argument.
        NetworkIO netIO = getNetworkIO(conn, networkName, cacheKey, metadata, null);
        netIO.setUserDataIOs(new LODUserDataIO[] { new LODUserDataIOSDO(conn, netIO.getNetworkMetadata(), 0) });
        return netIO;
    }

    public static NetworkIO getNetworkIO(Connection conn, String networkName, String cacheKey,
                                         NetworkMetadata metadata, LODUserDataIO[] userDataIOs)
            throws LODNetworkException {

        if (conn == null) {
            throw new LODNetworkException("Connection cannot be null");
        }

        if (networkName == null) {
            throw new LODNetworkException("Network name cannot be null");
        }

        if (cacheKey == null) {
            // A null cache key falls back to the network name, so two calls for the same network
            // without a key share one cache entry.
            cacheKey = networkName;
        }

        // Not stored in networkIOs; each call returns a new instance.
        return new NetworkIOImpl(conn, networkName, cacheKey, metadata, userDataIOs);
    }

    public static CachedNetworkIO getCachedNetworkIO(Connection conn, String networkName, String cacheKey,
                                          NetworkMetadata metadata)
            throws LODNetworkException {
        // On a cache hit the five-argument form also sets the user-data IOs to null, so the single
        // SDO user-data IO set here replaces whatever the cached instance held before.
        CachedNetworkIO netIO = getCachedNetworkIO(conn, networkName, cacheKey, metadata, null);
        netIO.setUserDataIOs(new LODUserDataIO[] { new LODUserDataIOSDO(conn,
                                                               netIO.getNetworkMetadata(), 0) });
        return netIO;
    }

    public static CachedNetworkIO getCachedNetworkIO(Connection conn, String networkName, String cacheKey,
                                          NetworkMetadata metadata, LODUserDataIO[] userDataIOs)
            throws LODNetworkException {

        CachedNetworkIO cachedNetIO = null;

        if (conn == null) {
            throw new LODNetworkException("Connection cannot be null");
        }

        if (networkName == null) {
            throw new LODNetworkException("Network name cannot be null");
        }

        if (cacheKey == null) {
            cacheKey = networkName;
        }

        // On a hit, the existing instance is rebound to conn and its user-data IOs are replaced,
        // even with null. Its metadata is replaced only when a non-null metadata argument is
        // given; otherwise the cached metadata is kept.
        cachedNetIO = networkIOs.get(cacheKey);

        if (cachedNetIO != null) {
            cachedNetIO.setConnection(conn);
            cachedNetIO.setUserDataIOs(userDataIOs);
            if (metadata != null) {
                cachedNetIO.setNetworkMetadata(metadata);
            }
        } else {
            cachedNetIO = new CachedNetworkIOImpl(conn, networkName, cacheKey, metadata, userDataIOs);
            networkIOs.put(cacheKey, cachedNetIO);
        }

        return cachedNetIO;
    }

    public static CachedNetworkIOWM getCachedNetworkIOWM(Connection conn, String networkName, String cacheKey,
                                          NetworkMetadata metadata)
            throws LODNetworkException {
        // The SDO user-data IO is built from the metadata argument as given, before any IO exists
        // to supply metadata.
        return getCachedNetworkIOWM(conn, networkName, cacheKey, metadata, new LODUserDataIO[] { new LODUserDataIOSDO(conn, metadata, 0) });
    }

    public static CachedNetworkIOWM getCachedNetworkIOWM(Connection conn, String networkName, String cacheKey,
                                          NetworkMetadata metadata, LODUserDataIO[] userDataIOs)
            throws LODNetworkException {

        CachedNetworkIO cachedNetIO = null;

        if (conn == null) {
            throw new LODNetworkException("Connection cannot be null");
        }

        if (networkName == null) {
            throw new LODNetworkException("Network name cannot be null");
        }

        if (cacheKey == null) {
            cacheKey = networkName;
        }

        cachedNetIO = networkIOs.get(cacheKey);

        // An entry that is not a CachedNetworkIOWM is replaced by a new WM instance under the same
        // key. On a WM hit, only the connection and, if non-null, the metadata are updated; the
        // userDataIOs argument is not applied.
        if (cachedNetIO != null && (cachedNetIO instanceof CachedNetworkIOWM)) {
            cachedNetIO.setConnection(conn);
            if (metadata != null) {
                cachedNetIO.setNetworkMetadata(metadata);
            }
        } else {
            cachedNetIO = new CachedNetworkIOWMImpl(conn, networkName, cacheKey, metadata, userDataIOs);
            networkIOs.put(cacheKey, cachedNetIO);
        }

        return (CachedNetworkIOWM)cachedNetIO;
    }

    public static PartitionBlobTranslator getPartitionBlobTranslator(String networkName) {
        // Looks up the network's configuration and loads the translator class named there.
        return getPartitionBlobTranslatorByClassName(LODNetworkManager.getConfigManager().
                getConfig(networkName).getPartitionBlobTranslator());
    }

    public static PartitionBlobTranslator getPartitionBlobTranslatorByClassName(String className) {
        try {
            // The named class must expose a public static no-argument getPartitionBlobTranslator
            // method; it is invoked with a null receiver, which works because the method is
            // static.
            return (PartitionBlobTranslator)Class.forName(className).getMethod("getPartitionBlobTranslator",
                                  (Class[])null).invoke((Object)null, (Object[])null);
        } catch (Exception e) {
            // Any failure, such as a missing class or method, an invocation error or a failed
            // cast, is logged and the method returns null, so callers must check for null.
            logger.error(e);
        }

        return null;
    }

    public static LODUserDataIO getUserDataIO(String networkName) {
        // The class name comes from the network's configuration entry.
        return getUserDataIOByClassName(LODNetworkManager.getConfigManager().
                getConfig(networkName).getUserDataIO());
    }

    public static LODUserDataIO getUserDataIOByClassName(String className) {
        try {
            // Instantiates the named class through its public no-argument constructor; any
            // failure, including a failed cast, is logged below and yields null.
            return (LODUserDataIO)Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.error(e);
        }

        return null;
    }

    public static ConfigManager getConfigManager() {
        return ConfigManager.getConfigManager();
    }

    public static Object readNetworkConstraint(Connection conn, String tableName)
        throws SQLException, NetworkDataException, ClassNotFoundException,
               InstantiationException, IllegalAccessException {
        // Delegates to NetworkManager; the constraint object is returned untyped, and the caller
        // casts it.
        return NetworkManager.readNetworkConstraintObject(conn, tableName);
    }

    public static Object readJavaObject(Connection conn, String tableName)
        throws SQLException, NetworkDataException, ClassNotFoundException,
               InstantiationException, IllegalAccessException {
        return NetworkManager.readJavaObject(conn, tableName);
    }
}
