package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job N6: the network IO on the database stand-in, with the test network GRID_NET.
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

  /** Partition BLOBs written for level 1 read back with the same nodes and links. */
  @Test
  void partitionBlobsRoundTrip() throws Exception
  {
    NetworkIOImpl impl = (NetworkIOImpl)io;
    impl.generatePartitionBlobs(1, true, false);
    LogicalPartition fromTable = impl.readLogicalPartition(2, 1, null, false);
    LogicalPartition fromBlob = impl.readLogicalPartition(2, 1, null, true);
    assertEquals(fromTable.getNumberOfNodes(), fromBlob.getNumberOfNodes());
    assertEquals(fromTable.getNumberOfLinks(), fromBlob.getNumberOfLinks());
    assertEquals(fromTable.getNumberOfInternalNodes(), fromBlob.getNumberOfInternalNodes());
  }

  /** A path and a network buffer are written and read back. */
  @Test
  void pathsAndBuffers() throws Exception
  {
    NetworkIOImpl impl = (NetworkIOImpl)io;
    LogicalPath path = LODNetworkFactory.createLogicalPath(new long[] { 1, 3 }, new long[] { 1, 2, 3 },
                                                           new double[] { 2 }, (CategorizedUserData)null);
    long pathId = impl.writePath(path, "p", "test");
    LogicalPath read = impl.readLogicalPath(pathId, (int[])null);
    assertArrayEquals(new long[] { 1, 2, 3 }, read.getNodeIds());
    assertEquals(2.0, read.getCosts()[0], 1e-9);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    Dijkstra dijkstra = new Dijkstra(analyst.getNetworkExplorer(),
                                     new LinkCostCalculator[] { DefaultLinkCostCalculator.getLinkCostCalculator() },
                                     new NodeCostCalculator[] { DefaultNodeCostCalculator.getNodeCostCalculator() },
                                     new DummyLinkLevelSelector(1));
    NetworkBuffer buffer = dijkstra.networkBuffer(GridNetwork.at(1), 2.0, 1, null);
    long bufferId = impl.writeNetworkBuffer(buffer);
    NetworkBuffer back = impl.readNetworkBuffer(bufferId);
    assertEquals(buffer.getElements().getNumberOfNodes(), back.getElements().getNumberOfNodes());
    assertEquals(2.0, back.getNodeCosts(13)[0], 1e-9);
  }

  private static int[] sorted(int[] a)
  {
    int[] b = a.clone();
    java.util.Arrays.sort(b);
    return b;
  }
}
