package oracle.spatial.router.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RouterVersion reads the data version through a RouterDataSource (a caching OracleDataSource of
 * the database stand-in), from router/data-version.sql. The version table holds one row, so the
 * test works on a database of its own (spatial.db.url), not on the one the other tests share.
 */
public class RouterVersionTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";
  private static String sharedDatabase;

  @BeforeAll
  public static void ownDatabase() throws Exception
  {
    sharedDatabase = System.getProperty("spatial.db.url");
    System.setProperty("spatial.db.url", "jdbc:h2:" + Files.createTempDirectory("routerversion").toAbsolutePath()
                       + "/MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1");
  }

  @AfterAll
  public static void sharedDatabase()
  {
    if (sharedDatabase == null)
      System.clearProperty("spatial.db.url");
    else
      System.setProperty("spatial.db.url", sharedDatabase);
  }

  static void run(Connection conn, String script) throws Exception
  {
    try (Statement s = conn.createStatement();
         BufferedReader r = new BufferedReader(new InputStreamReader(
           RouterVersionTest.class.getResourceAsStream(script), StandardCharsets.UTF_8)))
    {
      StringBuilder sql = new StringBuilder();
      for (String line; (line = r.readLine()) != null; )
      {
        if (line.startsWith("--")) continue;
        sql.append(line).append('\n');
        if (line.trim().endsWith(";"))
        {
          s.execute(sql.substring(0, sql.lastIndexOf(";")));
          sql.setLength(0);
        }
      }
    }
  }

  @AfterEach
  public void clear() throws Exception
  {
    try (Connection conn = new RouterDataSource(URL, "router", "router", 1, 2).getConnection();
         Statement s = conn.createStatement())
    {
      s.execute("DELETE FROM sdo_router_data_version");
    }
  }

  @Test
  public void readsDataVersion() throws Exception
  {
    RouterDataSource rds = new RouterDataSource(URL, "router", "router", 1, 2);
    try (Connection conn = rds.getConnection())
    {
      run(conn, "/router/data-version.sql");
    }
    RouterVersion v = new RouterVersion(rds);
    assertEquals("11.1.0.7.0", RouterVersion.getRouterDataVersion());
    assertFalse(v.is10g());
  }

  @Test
  public void rejectsSeveralDataVersions() throws Exception
  {
    RouterDataSource rds = new RouterDataSource(URL, "router", "router", 1, 2);
    try (Connection conn = rds.getConnection(); Statement s = conn.createStatement())
    {
      run(conn, "/router/data-version.sql");
      s.execute("INSERT INTO sdo_router_data_version (data_version) VALUES ('10.2.0.4.0')");
    }
    RoutingEngineException e = assertThrows(RoutingEngineException.class, () -> new RouterVersion(rds));
    assertTrue(e.getMessage().contains("muliple data versions found"), e.getMessage());
  }
}
