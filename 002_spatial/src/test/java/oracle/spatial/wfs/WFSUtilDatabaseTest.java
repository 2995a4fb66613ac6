package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WFSUtil's ARRAY and call helpers on the database stand-in: a STRINGLIST bound and read back,
 * and the OUT parameter of a lock token call. Data: wfs/db-lists.sql.
 */
public class WFSUtilDatabaseTest
{
  static Connection conn;

  @BeforeAll
  public static void data() throws Exception
  {
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", "wfsutil", "wfsutil");
    try (Statement s = conn.createStatement();
         BufferedReader r = new BufferedReader(new InputStreamReader(
           WFSUtilDatabaseTest.class.getResourceAsStream("/wfs/db-lists.sql"), StandardCharsets.UTF_8)))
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

  @Test
  public void stringListIsBoundAndReadBack() throws Exception
  {
    ArrayList keys = new ArrayList(Arrays.asList("CIU.12", "PORTAL.7", "AGUA.3"));
    OraclePreparedStatement ins = (OraclePreparedStatement) conn.prepareStatement(
      "INSERT INTO key_lists (id, keys) VALUES (?, ?)");
    ins.setInt(1, 1);
    ins.setARRAY(2, WFSUtil.convertArrayListToStringList(keys, conn));
    ins.executeUpdate();
    ins.close();

    try (Statement s = conn.createStatement();
         ResultSet rs = s.executeQuery("SELECT keys FROM key_lists WHERE id = 1"))
    {
      rs.next();
      assertEquals(keys, WFSProcessor.getArray((ARRAY) rs.getObject(1)));
    }
  }

  @Test
  public void lockTokenCallReturnsOutParameter() throws Exception
  {
    String sql = "begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end;";
    assertEquals("SESSION-7", WFSUtil.callStatement(sql, conn, "L-1", true));
    assertNull(WFSUtil.callStatement(sql, conn, "L-2", true));
  }
}
