/*
 * Checks that building a RouterVersion fails with a RoutingEngineException when the
 * sdo_router_data_version table holds more than one row. The test inserts two versions through a
 * connection of the same RouterDataSource that RouterVersion then reads, and afterwards deletes
 * them.
 */
package oracle.spatial.router.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;

import org.junit.jupiter.api.Test;

/**
 * RouterVersion reads the data version through a RouterDataSource of the database stand-in and
 * rejects a version table of more than one row.
 */
public class RouterVersionTest
{
  @Test
  public void rejectsSeveralDataVersions() throws Exception
  {
    RouterDataSource rds = new RouterDataSource("jdbc:oracle:thin:@localhost:1521:orcl", "router", "router", 1, 2);
    try (Connection conn = rds.getConnection(); Statement s = conn.createStatement())
    {
      s.execute("INSERT INTO sdo_router_data_version (data_version) VALUES ('11.1.0.7.0')");
      s.execute("INSERT INTO sdo_router_data_version (data_version) VALUES ('10.2.0.4.0')");
      // RouterVersion reads the table through rds, so it sees both inserted rows.
      RoutingEngineException e = assertThrows(RoutingEngineException.class, () -> new RouterVersion(rds));
      assertTrue(e.getMessage().contains("muliple data versions found"), e.getMessage());
      // Removes only the two inserted versions, leaving any rows that were there before.
      s.execute("DELETE FROM sdo_router_data_version WHERE data_version IN ('11.1.0.7.0', '10.2.0.4.0')");
    }
  }
}
