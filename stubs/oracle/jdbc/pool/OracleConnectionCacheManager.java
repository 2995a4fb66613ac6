/*
 * Stand-in for the database vendor's oracle.jdbc.pool.OracleConnectionCacheManager, written from
 * the project's callers for the H2-based database stand-in: it reports the connections of the
 * caches of the stand-in OracleDataSource by cache name.
 */
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OracleConnectionCacheManager {
    private static final OracleConnectionCacheManager INSTANCE = new OracleConnectionCacheManager();
    private final Map<String, OracleDataSource> caches = new HashMap<>();

    private OracleConnectionCacheManager() { }

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance() throws SQLException {
        return INSTANCE;
    }

    synchronized void register(String name, OracleDataSource ds) { caches.put(name, ds); }
    synchronized void unregister(String name) { caches.remove(name); }

    private synchronized OracleDataSource cache(String name) throws SQLException {
        OracleDataSource ds = caches.get(name);
        if (ds == null) throw new SQLException("no connection cache named " + name);
        return ds;
    }

    public int getNumberOfAvailableConnections(String cacheName) throws SQLException {
        return cache(cacheName).available();
    }

    public int getNumberOfActiveConnections(String cacheName) throws SQLException {
        return cache(cacheName).activeCount();
    }
}
