package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import org.junit.jupiter.api.Test;

/**
 * Geometries made by Adapters are stored in an SDO_GEOMETRY column of the database stand-in,
 * selected by a spatial operator and read back as STRUCTs.
 */
public class GeometryColumnTest
{
  @Test
  public void storedGeometryIsQueriedAndReadBack() throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", "parcels", "parcels"))
    {
      try (Statement s = conn.createStatement();
           BufferedReader r = new BufferedReader(new InputStreamReader(
             GeometryColumnTest.class.getResourceAsStream("/db/parcels.sql"), StandardCharsets.UTF_8)))
      {
        StringBuilder sql = new StringBuilder();
        for (String line; (line = r.readLine()) != null; )
          if (!line.startsWith("--")) sql.append(line).append('\n');
        s.execute(sql.substring(0, sql.lastIndexOf(";")));
      }
      String[] wkts = {
        "POLYGON ((0.0 0.0, 4.0 0.0, 4.0 4.0, 0.0 4.0, 0.0 0.0))",
        "POLYGON ((10.0 10.0, 12.0 10.0, 12.0 12.0, 10.0 12.0, 10.0 10.0))" };
      OraclePreparedStatement ins = (OraclePreparedStatement) conn.prepareStatement(
        "INSERT INTO parcels (id, name, geom) VALUES (:1, :2, :3)");
      for (int i = 0; i < wkts.length; i++)
      {
        ins.setInt(1, i + 1);
        ins.setString(2, "p" + (i + 1));
        ins.setSTRUCT(3, Adapters.wktToSTRUCT(wkts[i], conn));
        ins.executeUpdate();
      }
      ins.close();

      OraclePreparedStatement q = (OraclePreparedStatement) conn.prepareStatement(
        "SELECT p.id, p.geom, p.geom.sdo_gtype FROM parcels p WHERE SDO_RELATE(p.geom, " +
        "MDSYS.SDO_GEOMETRY(2003, NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
        "MDSYS.SDO_ORDINATE_ARRAY(:1, :2, :3, :4)), 'mask=ANYINTERACT') = 'TRUE'");
      q.setDouble(1, 3);
      q.setDouble(2, 3);
      q.setDouble(3, 5);
      q.setDouble(4, 5);
      OracleResultSet rs = (OracleResultSet) q.executeQuery();
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals(wkts[0], Adapters.structToWktString(rs.getSTRUCT(2)));
      assertEquals(2003, rs.getInt(3));
      assertFalse(rs.next());
      q.close();
    }
  }
}
