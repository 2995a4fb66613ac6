package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job N6: the network IO on the database stand-in, with the test network GRID_NET (its partition
 * BLOBs, stored paths and buffers: oracle.spatial.network.NetworkIOClientTest).
 */
class DatabaseNetworkIOTest
{
  private Connection conn;
  private NetworkIO io;

  @BeforeEach
  void setUp() throws Exception
  {
    conn = GridDatabase.open();
    io = LODNetworkManager.getNetworkIO(conn, "GRID_NET", "GRID_NET", null);
  }

  @AfterEach
  void tearDown() throws Exception
  {
    conn.close();
  }

  /** Quadrant partition 1 holds 9 nodes; 6 -> 36 costs 7 across partitions 2 and 4. */
  @Test
  void readPartitionsAndAnalyze() throws Exception
  {
    assertEquals(2, io.readNumberOfLinkLevels());
    assertArrayEquals(new int[] { 1, 2, 3, 4 }, sorted(io.readPartitionIds(1)));
    LogicalPartition p1 = io.readLogicalPartition(1, 1, null);
    assertEquals(9, p1.getNumberOfInternalNodes());
    assertEquals(4, io.readNodePartitionId(37, 1));
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    LogicalSubPath path = analyst.shortestPathAStar(GridNetwork.at(6), GridNetwork.at(36), null,
                                                    new EuclideanCostFunction(0, 0, 1, 0), null);
    assertEquals(7.0, path.getCosts()[0], 1e-9);
    // user data category 0 holds the node coordinates X, Y
    UserData ud = io.readLogicalNode(8, new int[] { 0 }).getUserData(0);
    assertEquals(1.0, ((Number)ud.get(0)).doubleValue(), 1e-9);
  }

  /** A user data write the database refuses (here on a closed connection) leaves the category unrecorded. */
  @Test
  void failedUserDataWriteIsNotRecorded() throws Exception
  {
    LogicalPartition p1 = io.readLogicalPartition(1, 1, null);
    LODUserDataIOSDO udio = new LODUserDataIOSDO(conn, io.getNetworkMetadata(), 0);
    conn.close();
    udio.writeUserData(p1);
    assertFalse(p1.isUserDataCategoryLoaded(0));
  }

  private static int[] sorted(int[] a)
  {
    int[] b = a.clone();
    java.util.Arrays.sort(b);
    return b;
  }
}
