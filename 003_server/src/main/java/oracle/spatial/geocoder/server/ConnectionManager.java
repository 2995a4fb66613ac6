/*
 * Hands out JDBC connections in two ways: from Oracle data sources built from host, port, SID,
 * user, password and mode, or from container data sources found by a JNDI name. Both kinds sit in
 * one static map shared by every instance. The first request for a key creates the data source,
 * and later requests reuse it and its connection cache. An instance built with a Connection makes
 * both getConnection methods return that connection, and release then leaves it open. closeAll
 * closes the Oracle data sources and empties the map, so the next request builds new ones.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.util.Logger;

public class ConnectionManager {
    private static Logger log =
        Logger.getLogger("oracle.spatial.geocoder.server.ConnectionManager");

    public static final String CACHE_NAME = "GCDS_CACHE";
    public static final int MAX_CONNECTION = 100;
    public static final int LOGIN_TIMEOUT = 30;
    public static final int INACTIVITY_TIMEOUT = 1800;
    public static final int PROP_CHECK_INTERVAL = 60;
    public static final int ABAND_CONN_TIMEOUT = 900;

    //map[key = connection key or data source name, datasource]
    static Hashtable masterPool = new Hashtable(3);

    Connection conn = null;
    /**
     * Incremented once per new OracleDataSource so that each one gets its own cache name:
     * GCDS_CACHE0, then GCDS_CACHE1, and so on. logConnectionCacheStatus walks exactly these
     * names, and closeAll does not reset the count.
     */
    static int connectionCacheCount = 0;

    public ConnectionManager() {
    }

    public ConnectionManager(Connection conn) {
        this.conn = conn;
    }

    /**
     * Closes the passed connection only when this manager holds no fixed connection. With a fixed
     * connection the call does nothing, so that shared connection stays open. Close errors are
     * ignored.
     */
    public synchronized void release(Connection conn) {
        if (this.conn == null) {
            try {
                conn.close();
            } catch (Exception e) {}
        }
    }

    public synchronized Connection getConnection(String host, String port,
                                                 String sid, String user,
                                                 String pwd, String mode) throws
        SQLException {
        if (conn != null) {
            return conn;
        }

        // The key embeds every connection parameter, including the password, so any change in them
        // yields a separate data source and cache.
        String key = constructKey(host, port, sid, user, pwd, mode);
        OracleDataSource ods = (OracleDataSource) masterPool.get(key);
        if (ods == null) {
            ods = new OracleDataSource();
            String urlLocator = getConnStr(mode, host, port, sid);
            log.debug("Adding a OracleDataSource:" + urlLocator + "," + user);
            ods.setURL(urlLocator);
            ods.setNetworkProtocol("tcp");
            ods.setUser(user);
            ods.setPassword(pwd);
            ods.setConnectionCachingEnabled(true);
            ods.setConnectionCacheName(CACHE_NAME + connectionCacheCount++);
            Properties prop = new Properties();
            prop.setProperty("MaxLimit", MAX_CONNECTION + "");
            prop.setProperty("InactivityTimeout", INACTIVITY_TIMEOUT + "");
            prop.setProperty("AbandonedConnectionTimeout",
                             ABAND_CONN_TIMEOUT + "");
            prop.setProperty("PropertyCheckInterval", PROP_CHECK_INTERVAL + "");
            ods.setConnectionCacheProperties(prop);

            // Login timeout is in seconds per the DataSource contract, so a login attempt waits at
            // most 30 seconds.
            ods.setLoginTimeout(LOGIN_TIMEOUT);
            //key:"host_sid_port_user_pwd_mode"
            masterPool.put(key, ods);
        }
        try {
            return ods.getConnection();
        } catch (UnsatisfiedLinkError err) {
            log.error(err.toString());
            log.warn(
                "Trying to get pooled connection for a second time [key=" +
                constructKey(host, port, sid, user, "***", mode) +
                "].");
            // An UnsatisfiedLinkError means a native library could not be loaded, so the URL is
            // switched to the thin form for one retry. The data source keeps that URL for all
            // later calls with this key.
            ods.setURL(getConnStr("thin", host, port, sid));
            return ods.getConnection();
        } catch (SQLException sqle) {
            log.error(sqle);
            log.warn(
                "Trying to get pooled connection for a second time [key=" +
                constructKey(host, port, sid, user, "***", mode) +
                "].");
            // Retries once with unchanged settings; a second SQLException propagates to the
            // caller.
            return ods.getConnection();
        }
    }

    public synchronized Connection getConnection(String dsName) throws
        SQLException, NamingException {
        if (conn != null)
            return conn;
        Context context = null;
        DataSource ods = (DataSource) masterPool.get(dsName);

        try {
            if (ods == null) {
                context = new InitialContext();
                ods = (DataSource) context.lookup(dsName);
                ods.setLoginTimeout(LOGIN_TIMEOUT);
                log.debug("Adding container datasource " + dsName);
                masterPool.put(dsName, ods);
            }
            return ods.getConnection();
        }
        catch (SQLException sqle) {
            // A SQLException can only come from setLoginTimeout or getConnection, both of which
            // run after ods is assigned. So this path retries getConnection once, and a second
            // failure propagates.
            if (ods != null)
                return ods.getConnection();
            else
                return null;
        }
    }

    public static void closeAll() {
        log.warn("closing all connection caches and their pooled connections.");
        Iterator iter = masterPool.values().iterator();
        while (iter.hasNext() == true) {
            Object object = iter.next();
            if (object != null) {
                // Any entry that is not an OracleDataSource fails the cast and is skipped
                // silently; only Oracle data sources are closed here.
                try {
                    ( (OracleDataSource)object).close();
                }catch(ClassCastException cce){
                }catch (SQLException ex) {
                    ex.printStackTrace();
                    log.error("error closing a connection");
                }
            }
        }
        masterPool.clear();
    }

    private String constructKey(String host, String port, String sid,
                                String user, String pwd, String mode) {
        // Example: host h, sid s, port 1521, user u, password p and mode thin give
        // h_s_1521_u_p_thin.
        return host + "_" + sid + "_" + port + "_" + user + "_" + pwd + "_" +
            mode;
    }

    public String reportStatus() {
        return "Connection manager has " + masterPool.size() +
            " connection caches.";
    }

    public static String getConnStr(String mode, String host, String port,
                                    String sid) {
        // A missing host, port or SID, or a null mode, yields the bare OCI URL with no address,
        // and so does mode default (compared case-insensitively). thin gives
        // jdbc:oracle:thin:@h:1521:s for host h, port 1521 and SID s. oci8 or oci builds a full
        // TNS descriptor, while kprb and any other mode return null.
        if (host == null || host.length() == 0 ||
            port == null || port.length() == 0 ||
            sid == null || sid.length() == 0
            || mode == null
            ) {
            return "jdbc:oracle:oci8:@";
        }
        else
        if (mode.equalsIgnoreCase("default")) {
            return "jdbc:oracle:oci8:@";
        }else
        if (mode.equalsIgnoreCase("thin")) {
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        }else
        if (mode.equalsIgnoreCase("oci8")||mode.equalsIgnoreCase("oci")) {
            return
                "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " +
                host + ")(PORT = " + port + ")))" +
                "(CONNECT_DATA = (SID = " + sid + ")))";
        }else
        if (mode.equalsIgnoreCase("kprb")) {
            return null;
        }
        else
            return null;
    }

    public static void logConnectionCacheStatus() {
        try {
            OracleConnectionCacheManager cacheMgr =
                OracleConnectionCacheManager.getConnectionCacheManagerInstance();
            // Queries each numbered cache from GCDS_CACHE0 up to the last one created. Any
            // exception is logged and ends the loop.
            for (int i = 0; i < connectionCacheCount; i++) {
                log.debug(cacheMgr.getNumberOfAvailableConnections(CACHE_NAME +
                    i) +
                    " connections are available in cache " + CACHE_NAME);
                log.debug(cacheMgr.getNumberOfActiveConnections(CACHE_NAME +
                    i) + " connections are active");
            }
        }catch(Exception e){
            log.error(e);
        }
    }
}
