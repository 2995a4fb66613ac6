/*
 * Each test opens its own connection to the grid test database and gets a NetworkIO for GRID_NET
 * before it runs, and the connection is closed afterward. One test checks that a partition read
 * from BLOBs matches the same partition read from tables. The others write a path or a network
 * buffer through NetworkIO and read it back by the ID the write returns. Buffers come from a
 * Dijkstra that uses the default link and node cost calculators and a selector for level 1.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.DefaultLinkCostCalculator;
import oracle.spatial.network.lod.DefaultNodeCostCalculator;
import oracle.spatial.network.lod.Dijkstra;
import oracle.spatial.network.lod.DummyLinkLevelSelector;
import oracle.spatial.network.lod.GridDatabase;
import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.NetworkBuffer;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job N6 as a caller outside the lod package does it: partition BLOBs, a stored path and a network
 * buffer of the test network GRID_NET through the NetworkIO of LODNetworkManager.getNetworkIO.
 */
class NetworkIOClientTest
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

  /** Partition BLOBs written for level 1 read back with the same nodes and links. */
  @Test
  void partitionBlobsRoundTrip() throws Exception
  {
    // The BLOBs must be generated before the read on the next line but one, whose last argument is
    // true; the read with false takes partition 2 from the tables and serves as the baseline.
    io.generatePartitionBlobs(1, true, false);
    LogicalPartition fromTable = io.readLogicalPartition(2, 1, null, false);
    LogicalPartition fromBlob = io.readLogicalPartition(2, 1, null, true);
    assertEquals(fromTable.getNumberOfNodes(), fromBlob.getNumberOfNodes());
    assertEquals(fromTable.getNumberOfLinks(), fromBlob.getNumberOfLinks());
    // The comparison is by counts only, so a BLOB that kept the right counts but changed IDs or
    // costs would still pass.
    assertEquals(fromTable.getNumberOfInternalNodes(), fromBlob.getNumberOfInternalNodes());
  }

  /** A path and a network buffer are written and read back. */
  @Test
  void pathsAndBuffers() throws Exception
  {
    // The second array holds the node IDs that are checked after the read, and the path has a
    // single cost of 2.
    LogicalPath path = LODNetworkFactory.createLogicalPath(new long[] { 1, 3 }, new long[] { 1, 2, 3 },
                                                           new double[] { 2 }, (CategorizedUserData)null);
    long pathId = io.writePath(path, "p", "test");
    LogicalPath read = io.readLogicalPath(pathId, null);
    assertArrayEquals(new long[] { 1, 2, 3 }, read.getNodeIds());
    assertEquals(2.0, read.getCosts()[0], 1e-9);
    Dijkstra dijkstra = new Dijkstra(LODNetworkManager.getNetworkAnalyst(io).getNetworkExplorer(),
                                     new LinkCostCalculator[] { DefaultLinkCostCalculator.getLinkCostCalculator() },
                                     new NodeCostCalculator[] { DefaultNodeCostCalculator.getNodeCostCalculator() },
                                     new DummyLinkLevelSelector(1));
    // The assertion below expects node 13 in the read-back buffer at cost 2.0. That is the same
    // value passed here as the second argument, so a node reached exactly at that value has to
    // survive the write and the read.
    NetworkBuffer buffer = dijkstra.networkBuffer(new PointOnNet[] { new PointOnNet(1) }, 2.0, 1, null);
    long bufferId = io.writeNetworkBuffer(buffer);
    NetworkBuffer back = io.readNetworkBuffer(bufferId);
    assertEquals(buffer.getElements().getNumberOfNodes(), back.getElements().getNumberOfNodes());
    assertEquals(2.0, back.getNodeCosts(13)[0], 1e-9);
  }

  /** A network buffer around a point on link 3 (2 -> 3), which it runs backward only, is written. */
  @Test
  void bufferAroundPointOnLink() throws Exception
  {
    Dijkstra dijkstra = new Dijkstra(LODNetworkManager.getNetworkAnalyst(io).getNetworkExplorer(),
                                     new LinkCostCalculator[] { DefaultLinkCostCalculator.getLinkCostCalculator() },
                                     new NodeCostCalculator[] { DefaultNodeCostCalculator.getNodeCostCalculator() },
                                     new DummyLinkLevelSelector(1));
    // The point lies at ratio 0.9 along link 3, and only the link counts before and after the
    // write are compared.
    NetworkBuffer buffer = dijkstra.networkBuffer(new PointOnNet[] { new PointOnNet(3, 0.9) }, 0.5, 1, null);
    NetworkBuffer back = io.readNetworkBuffer(io.writeNetworkBuffer(buffer));
    assertEquals(buffer.getElements().getNumberOfLinks(), back.getElements().getNumberOfLinks());
  }
}
