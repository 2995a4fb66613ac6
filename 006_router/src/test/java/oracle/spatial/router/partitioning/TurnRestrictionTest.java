package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.stub.StubDatabase;

import org.junit.jupiter.api.Test;

/**
 * TurnRestriction.buildTurnRestrictions against the database stand-in (it opens
 * jdbc:default:connection:), on the node of router/turn-restrictions.sql.
 */
public class TurnRestrictionTest
{
  static Object[] restrictions(Statement s, long edgeId) throws Exception
  {
    ResultSet rs = s.executeQuery("SELECT turn_restrictions FROM edge_part WHERE edge_id = " + edgeId);
    rs.next();
    Array a = rs.getArray(1);
    return (a == null) ? null : (Object[]) a.getArray();
  }

  @Test
  public void buildTurnRestrictions() throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", "router", "router");
         Statement s = conn.createStatement())
    {
      try (Connection h2 = StubDatabase.openH2(null))
      {
        StubDatabase.runScript(h2, "router/turn-restrictions.sql");
      }

      File log = File.createTempFile("turns", ".log");
      TurnRestriction.buildTurnRestrictions(log.getPath(), "R");

      // right-hand mode: from 501 (heading east) the left turn north (602) and the U-turn (604)
      // are restricted; 502 has neither a divider nor a restricted out edge, so it is skipped
      assertArrayEquals(new Object[] {new BigDecimal(602), new BigDecimal(604)}, restrictions(s, 501));
      assertNull(restrictions(s, 502));
      String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      assertTrue(text.contains("Successful batch update of 1 turn restrictions."), text);
      assertTrue(text.contains("Turn restriction generation done"), text);
    }
  }

  @Test
  public void failureReachesCaller() throws Exception
  {
    // the log file's folder does not exist, so nothing is generated and the caller must know
    File log = new File(Files.createTempDirectory("turns").toFile(), "missing/turns.log");
    assertThrows(RuntimeException.class, () -> TurnRestriction.buildTurnRestrictions(log.getPath(), "R"));
  }
}
