/*
 * Picks the connection-pool strategy for a handler from its configuration element and gives the
 * pool classes a way to get fresh connections by JNDI name. getConnectionPool checks three
 * Proxy_management children in a fixed order and builds the matching pool for the data source.
 * getPoolConnection is called by those pools whenever their idle list is empty.
 */
package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLElement;

public class ConnectionPoolFactory
{
    private static Logger logger =
        Logger.getLogger("ConnectionPoolFactory");

    public static ConnectionPool getConnectionPool(String dsName, String interName, XMLElement cfg)
    {
        try
        {
            ConnectionPoolImpl ret = null;

            // The checks run in this order and the first match wins, so a config with both
            // Proxy_authentication and Fixed_app_user gets proxy authentication.
            if(cfg.selectSingleNode("Proxy_management/Proxy_authentication", null) != null)
            {
                logger.info("Choosing Proxy Authentication for handler " + interName + " and data source " + dsName);
                ret = new ConnectionPoolProxyAuthImpl(dsName);
            }
            else if(cfg.selectSingleNode("Proxy_management/Application_user_management", null) != null)
            {
                logger.info("Choosing Application User Management for handler " + interName + " and data source " + dsName);
                ret = new ConnectionPoolAppUserMgmImpl(dsName);
            }
            else if(cfg.selectSingleNode("Proxy_management/Fixed_app_user", null) != null)
            {
                logger.info("Choosing Fixed Application User for handler " + interName + " and data source " + dsName);
                ret = new ConnectionPoolFixedAppUserImpl(dsName);
            }
            else
                logger.error("Cannot determine type of app user for data source " + dsName + ". Please config " +
                             "either Proxy_management/Proxy_authentication, " +
                             "Proxy_management/Application_user_management, or " +
                             "Proxy_management/Fixed_app_user in WSConfig.");
            
            // Stays null when no Proxy_management child matched; only an error is logged in that
            // case.
            return ret;
        }
        catch (Exception exc)
        {
            // Any failure while reading the config, such as a null cfg, also yields null instead
            // of an exception.
            return null;
        }
    } // getConnectionPool()

    protected static OracleConnection getPoolConnection(String jndiName) throws SQLException
    {
        OracleConnection conn = null;

        try
        {
            InitialContext ic = new InitialContext();
            DataSource ds = (DataSource)ic.lookup(jndiName); 
            conn = (OracleConnection)ds.getConnection();
        }
        catch (Exception exc)
        {
            // The lookup error itself is dropped, and the method then returns null to the caller.
            logger.error("Data source " + jndiName + " not found. Please verify configuration.");
        }
        return conn;
    } // getPoolConnection()
}
