package oracle.spatial.network.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job N8: METIS export of GRID_NET and loading a METIS partition back.
 */
class FormatTransformerMetisTest
{
  @Test
  void exportAndLoadPartition() throws Exception
  {
    Connection conn = oracle.spatial.network.lod.GridDatabase.open();
    FormatTransformerMetis metis = new FormatTransformerMetis();
    File graph = File.createTempFile("grid", ".metis");
    assertTrue(metis.fromNDM(conn, "GRID_NET", graph.getPath(), "GRID_MAP$"));
    List<String> lines = Files.readAllLines(graph.toPath());
    // 37 nodes; 30 + 30 grid neighbors, 36 - 37 and the highway 1 - 36
    assertArrayEquals(new String[] { "37", "62", "1" }, lines.get(0).trim().split("\t"));
    // node 1 (line 2) neighbors 2, 7 and 36, one link each
    assertEquals("[2, 7, 36]", neighbors(lines.get(1)));
    // METIS partitions (0-based) by seq id = node id: left half 0, right half 1
    File parts = File.createTempFile("grid", ".part");
    FileWriter w = new FileWriter(parts);
    for (int id = 1; id <= 37; id++)
      w.write((id == 37 || (id - 1) % 6 >= 3 ? 1 : 0) + "\n");
    w.close();
    // The same map table as the export, so sequence ids resolve back to node ids.
    assertTrue(metis.loadPartitionDB(conn, "GRID_NET", parts.getPath(), "GRID_MAP$", "GRID_METIS_PART$"));
    ResultSet rs = conn.createStatement().executeQuery(
      "SELECT COUNT(*), SUM(CASE WHEN PARTITION_ID = 2 THEN 1 ELSE 0 END) FROM GRID_METIS_PART$");
    rs.next();
    assertEquals(37, rs.getInt(1));
    // 18 right-half nodes + 37 = 19. METIS part 1 is stored as partition id 2.
    assertEquals(19, rs.getInt(2));
    conn.close();
    graph.delete();
    parts.delete();
  }

  private static String neighbors(String line)
  {
    // The fields alternate neighbor id and edge weight, so only even indexes are ids.
    String[] f = line.trim().split("\t");
    java.util.TreeSet<Long> ids = new java.util.TreeSet<Long>();
    for (int i = 0; i < f.length; i += 2)
      ids.add(Long.valueOf(f[i]));
    return ids.toString();
  }
}
