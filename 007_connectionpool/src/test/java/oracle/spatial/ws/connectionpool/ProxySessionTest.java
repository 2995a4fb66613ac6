package oracle.spatial.ws.connectionpool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import org.junit.jupiter.api.Test;

/**
 * Proxy sessions need the real database: on the database stand-in the proxy-authentication pool
 * reports the SQLException naming them, and the connection stays usable.
 */
public class ProxySessionTest
{
  @Test
  public void proxySessionIsRefusedByName() throws Exception
  {
    OracleConnection conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@localhost:1521:orcl", "spatial_ws_admin", "pw");
    try
    {
      SQLException e = assertThrows(SQLException.class, () ->
        new ConnectionPoolProxyAuthImpl("jdbc/SpatialWsDS").setUsersForConnection(conn, new String[] {"SCOTT"}, null));
      assertTrue(e.getMessage().contains("proxy sessions"), e.getMessage());
      assertFalse(conn.isClosed());
    }
    finally
    {
      conn.close();
    }
  }
}
