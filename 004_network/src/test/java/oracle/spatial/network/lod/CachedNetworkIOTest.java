package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import oracle.spatial.network.lod.config.LODConfig;

import org.junit.jupiter.api.Test;

/**
 * Job N7: the cached network IO on GRID_NET (the in-memory IO is used by InMemoryAnalysisTest).
 */
class CachedNetworkIOTest
{
  /** Partitions are served from the cache until the node limit of level 1 flushes the oldest. */
  @Test
  void cachedPartitionsAndFlush() throws Exception
  {
    Connection conn = GridDatabase.open();
    LODConfig config = LODNetworkManager.getConfigManager().getConfig("GRID_NET_CACHED");
    config.getCachingPolicies().get(1).setMaxNumberOfNodes(20);
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "GRID_NET", "GRID_NET_CACHED", null);
    LogicalPartition p1 = io.readLogicalPartition(1, 1, null);
    // The same object comes back, so the second read came from the cache.
    assertSame(p1, io.readLogicalPartition(1, 1, null));
    io.readLogicalPartition(2, 1, null);
    // After partition 2 is read, partition 1 is no longer in the cache.
    assertNull(io.getNetworkCache().getPartition(1, 1));
    // Re-reading partition 1 builds a new object.
    assertNotSame(p1, io.readLogicalPartition(1, 1, null));
    // workspace versioning is left to the real database
    CachedNetworkIOWM wm = LODNetworkManager.getCachedNetworkIOWM(conn, "GRID_NET", "GRID_NET_WM", null);
    // Expected to fail on this connection with an LODNetworkException.
    assertThrows(LODNetworkException.class,
                 () -> wm.updateNetworkCacheForWorkspaceChange(1, "NET", "GRID_NET", "LIVE", "W1"));
    conn.close();
  }

  /** A heavy path over nodes 1, 2, 3 read with nothing cached takes both links from the tables. */
  @Test
  void heavyPathFromEmptyCache() throws Exception
  {
    Connection conn = GridDatabase.open();
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "GRID_NET", "GRID_NET_CACHED", null);
    LogicalPath path = LODNetworkFactory.createLogicalPath(new long[] { 1, 3 }, new long[] { 1, 2, 3 },
                                                           new double[] { 2 }, (CategorizedUserData)null);
    // Nothing has been read through this IO yet, so both links come from the tables.
    LogicalHeavyPath heavy = io.readLogicalHeavyPath(path, null);
    // Link 1 is 1 -> 2 and link 3 is 2 -> 3, as GridNetwork numbers them.
    assertEquals(1, heavy.getLinks()[0].getId());
    assertEquals(3, heavy.getLinks()[1].getId());
    conn.close();
  }
}
