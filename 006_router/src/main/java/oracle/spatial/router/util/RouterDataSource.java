/*
 * Hands out database connections from one of two sources chosen at construction. One is an Oracle
 * data source set up directly with connection caching between minLimit and maxLimit connections.
 * The other is a DataSource looked up by JNDI name. getConnection uses whichever source the
 * constructor set.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

public class RouterDataSource
{
  /**
   * Login timeout in seconds, applied to both kinds of source.
   */
  public static final int LOGIN_TIMEOUT = 30;

  private OracleDataSource ods = null;
  private DataSource ds = null;

  public RouterDataSource (final String url, final String username, final String password, int minLimit, int maxLimit)
  throws Exception
  {
    // This is the constructor for a connection  data source
    ods = new OracleDataSource();
    ods.setURL(url);
    ods.setNetworkProtocol("tcp");
    ods.setUser(username);
    ods.setPassword(password);
    ods.setLoginTimeout(LOGIN_TIMEOUT);

    // prepare data source  properties
    Properties connectionCacheProperties = new Properties();

    connectionCacheProperties.setProperty("MinLimit",Integer.toString(minLimit));
    connectionCacheProperties.setProperty("MaxLimit",Integer.toString(maxLimit));

    ods.setConnectionCacheProperties(connectionCacheProperties);

    //enable cache on the data source
    ods.setConnectionCachingEnabled(true);
  }

  public RouterDataSource (final String dataSourceName)
  throws Exception
  {
    // This is the constructor for a data source accessed through JNDI
    InitialContext ctx = new InitialContext ();
    ds = (DataSource) ctx.lookup (dataSourceName);
    ds.setLoginTimeout(LOGIN_TIMEOUT);
  }

  public Connection getConnection()
  throws SQLException
  {
    // ds stays null only after the URL constructor, so its absence selects the cached Oracle
    // source.
    if (ds == null)
    {
      return ods.getConnection();
    }
    else
    {
      return ds.getConnection();
    }
  }
}
