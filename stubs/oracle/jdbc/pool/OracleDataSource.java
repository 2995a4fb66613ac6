/*
 * Stand-in for the database vendor's oracle.jdbc.pool.OracleDataSource, written from the
 * project's callers for the H2-based database stand-in. Every data source opens the one H2
 * database named by the system property spatial.db.url (see oracle.jdbc.stub.StubDatabase);
 * the URL, network protocol and cache properties set here are not used. With connection
 * caching enabled, the data source hands out logical connections (oracle.jdbc.OracleConnection,
 * not the driver's own class) over the cached ones; closing one ends its transaction and puts the
 * connection back into the data source's cache, to be handed out again; the cache is registered
 * under its name with OracleConnectionCacheManager.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.stub.StubDatabase;

public class OracleDataSource implements DataSource, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String user;
    private String password;
    private int loginTimeout;
    private boolean cachingEnabled;
    private String cacheName;
    private transient PrintWriter logWriter;
    private final transient Deque<Connection> idle = new ArrayDeque<>();
    private transient int active;

    public OracleDataSource() throws SQLException { }

    public void setURL(String url) { }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setNetworkProtocol(String p) { }
    /**
     * Kept only for getLoginTimeout; no connection here waits or times out by it, unlike the
     * vendor's data source, which applies it when opening connections.
     */
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
    public int getLoginTimeout() { return loginTimeout; }

    public void setConnectionCachingEnabled(boolean on) throws SQLException {
        cachingEnabled = on;
        if (on) {
            if (cacheName == null) cacheName = "cache" + System.identityHashCode(this);
            OracleConnectionCacheManager.getConnectionCacheManagerInstance().register(cacheName, this);
        }
    }
    public void setConnectionCacheName(String name) throws SQLException {
        if (cachingEnabled && cacheName != null)
            OracleConnectionCacheManager.getConnectionCacheManagerInstance().unregister(cacheName);
        cacheName = name;
        if (cachingEnabled)
            OracleConnectionCacheManager.getConnectionCacheManagerInstance().register(cacheName, this);
    }
    public void setConnectionCacheProperties(Properties p) { }

    public Connection getConnection() throws SQLException { return getConnection(user, password); }

    public synchronized Connection getConnection(String user, String password) throws SQLException {
        if (!cachingEnabled) return StubDatabase.connect(user, password);
        Connection h2 = null;
        while (h2 == null && !idle.isEmpty()) {
            Connection c = idle.pop();
            if (!c.isClosed()) h2 = c;
        }
        if (h2 == null) h2 = StubDatabase.openH2(user);
        active++;
        final Connection pooled = h2;
        final Connection conn = StubDatabase.wrap(pooled, user, () -> checkIn(pooled));
        return (Connection) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(),
                new Class<?>[] {oracle.jdbc.OracleConnection.class}, (self, m, a) -> {
                    if (m.getName().equals("equals")) return self == a[0];
                    if (m.getName().equals("hashCode")) return System.identityHashCode(self);
                    try {
                        return m.invoke(conn, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private synchronized void checkIn(Connection h2) throws SQLException {
        active--;
        if (!h2.getAutoCommit()) h2.rollback();
        h2.setAutoCommit(true);
        idle.push(h2);
    }

    synchronized int available() { return idle.size(); }
    synchronized int activeCount() { return active; }

    /** Closes the cached connections and the cache. */
    public synchronized void close() throws SQLException {
        while (!idle.isEmpty()) idle.pop().close();
        if (cacheName != null)
            OracleConnectionCacheManager.getConnectionCacheManagerInstance().unregister(cacheName);
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("not a wrapper of " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
