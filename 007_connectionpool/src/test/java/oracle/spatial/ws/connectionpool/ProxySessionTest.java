package oracle.spatial.ws.connectionpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import org.junit.jupiter.api.Test;

/**
 * The proxy-authentication pool opens a proxy session as the requesting user (on the
 * database stand-in a connection as that user) and ends it when the connection goes back.
 */
public class ProxySessionTest
{
  static String user(OracleConnection conn) throws Exception
  {
    // The database reports the session user in upper case, hence SPATIAL_WS_ADMIN below.
    try (ResultSet rs = conn.createStatement().executeQuery("select user from dual"))
    {
      rs.next();
      return rs.getString(1);
    }
  }

  @Test
  public void proxySessionWorksAsTheUser() throws Exception
  {
    OracleConnection conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@localhost:1521:orcl", "spatial_ws_admin", "pw");
    ConnectionPoolProxyAuthImpl pool = new ConnectionPoolProxyAuthImpl("jdbc/SpatialWsDS");
    // A null workspace sets none; only the proxy session as SCOTT is opened.
    pool.setUsersForConnection(conn, new String[] {"SCOTT"}, null);
    assertEquals("SCOTT", user(conn));
    pool.relinquishUserConnection(conn);
    // Relinquishing ends the proxy session but leaves the connection open.
    assertEquals("SPATIAL_WS_ADMIN", user(conn));
    conn.close();
  }

  @Test
  public void connectionWhoseWorkspaceCannotBeSetIsClosed() throws Exception
  {
    OracleConnection conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@localhost:1521:orcl", "spatial_ws_admin", "pw");
    ConnectionPoolProxyAuthImpl pool = new ConnectionPoolProxyAuthImpl("jdbc/SpatialWsDS");
    // Puts this connection in the pool's list, so getUserConnection takes it.
    pool.m_proxyConnections.add(conn);
    // the database stand-in has no workspaces: going to one fails
    assertThrows(SQLException.class, () -> pool.getUserConnection(new String[] {"SCOTT"}, "WS1"));
    // A connection that failed to go to the workspace is closed rather than handed out.
    assertTrue(conn.isClosed());
  }
}
