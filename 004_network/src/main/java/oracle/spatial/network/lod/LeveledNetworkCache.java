package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.spatial.network.lod.config.CachingPolicy;

/**
 * Cache of partitions, node partition IDs and per-level counts, one cache per
 * link level (level 1 at index 0). When the partitions of a level hold more
 * nodes than its caching policy allows, partitions chosen by the policy's
 * caching handler are flushed; resident partitions are never flushed.
 */
public class LeveledNetworkCache
{
  private static class LevelCache
  {
    CachingPolicy policy;
    LongHashMap<LogicalPartition> partitions = new LongHashMap<LogicalPartition>();
    LongHashMap<Integer> nodePartitionIds = new LongHashMap<Integer>();
    int[] partitionIds = null;
    /**
     * -1 means the node count of the level is not known yet.
     */
    int numberOfNodes = -1;
    int numberOfCachedNodes = 0;
    /**
     * null means not set yet; see isNetworkPartitionedSet.
     */
    Boolean partitioned = null;
  }

  private LevelCache[] levels;

  public LeveledNetworkCache(CachingPolicy[] policies)
  {
    levels = new LevelCache[policies.length];
    for (int i = 0; i < policies.length; i++)
    {
      levels[i] = new LevelCache();
      levels[i].policy = policies[i];
    }
  }

  private LevelCache level(int level)
  {
    // Levels below 1 map to level 1, and level n uses index n - 1, so a level must not exceed
    // getNumberOfLinkLevels().
    return levels[(level < 1 ? 1 : level) - 1];
  }

  public int getNumberOfLinkLevels()
  {
    return levels.length;
  }

  /**
   * Returns a cached partition, or null; a hit is reported to the caching
   * handler.
   */
  public LogicalPartition getPartition(int partitionId, int level)
  {
    LevelCache c = level(level);
    LogicalPartition p = c.partitions.get(partitionId);
    // A cache hit updates the rank, so flushing by least recent use reflects reads as well as
    // inserts.
    if (p != null && c.policy.getCachingHandler() != null)
      c.policy.getCachingHandler().updateRank(p);
    return p;
  }

  public LongHashMap<LogicalPartition> getPartitions(int level)
  {
    return level(level).partitions;
  }

  /**
   * Caches a partition and the partition IDs of its nodes, then flushes
   * partitions while the level holds more nodes than its policy allows.
   */
  public void setPartition(int partitionId, LogicalPartition partition, int level)
    throws LODNetworkException
  {
    if (partition == null)
      return;
    LevelCache c = level(level);
    // When the same ID is set twice, the old partition's nodes are subtracted first so the node
    // count stays exact.
    LogicalPartition old = c.partitions.put(partitionId, partition);
    if (old != null)
      c.numberOfCachedNodes -= old.getNumberOfNodes();
    c.numberOfCachedNodes += partition.getNumberOfNodes();
    long[] nodeIds = partition.getNodeIds();
    // These node-to-partition entries are not removed when flushPartition later drops the
    // partition.
    for (int i = 0; i < nodeIds.length; i++)
      c.nodePartitionIds.put(nodeIds[i], partition.getNodePartitionId(nodeIds[i]));
    if (c.policy.getCachingHandler() != null)
      c.policy.getCachingHandler().updateRank(partition);

    // For example, with a limit of 1000 and 1200 nodes cached, flushing one partition of 300 nodes
    // ends the loop at 900.
    while (c.numberOfCachedNodes > c.policy.getMaxNumberOfNodes())
    {
      ArrayList<Integer> candidates = new ArrayList<Integer>();
      for (Iterator<LogicalPartition> it = c.partitions.valuesIterator(); it.hasNext(); )
      {
        int pid = it.next().getPartitionId();
        // The partition just set is never a candidate, so the loop cannot flush what it added;
        // resident partitions are skipped too.
        if (pid != partitionId && !c.policy.isResidentPartition(pid))
          candidates.add(pid);
      }
      // With nothing to flush or no handler, the loop stops and the level stays over its limit.
      if (candidates.isEmpty() || c.policy.getCachingHandler() == null)
        break;
      // Flushes one partition at a time and counts again, so no more partitions go than the limit
      // requires.
      int[] toFlush = c.policy.getCachingHandler().getPartitionsToFlushOut(candidates, 1);
      if (toFlush == null || toFlush.length == 0)
        break;
      flushPartition(toFlush[0], level);
    }
  }

  public void flushPartition(int partitionId, int level)
  {
    LevelCache c = level(level);
    LogicalPartition p = c.partitions.remove(partitionId);
    if (p != null)
      c.numberOfCachedNodes -= p.getNumberOfNodes();
  }

  /**
   * Returns the cached partition ID of a node, -1 if it is not cached.
   */
  public int getNodePartitionId(long nodeId, int level)
  {
    Integer pid = level(level).nodePartitionIds.get(nodeId);
    return (pid == null) ? -1 : pid.intValue();
  }

  public void setNodePartitionId(long nodeId, int partitionId, int level)
  {
    level(level).nodePartitionIds.put(nodeId, partitionId);
  }

  /**
   * Returns the partition IDs of the end nodes of a link held by a cached
   * partition, or null if no cached partition holds the link.
   */
  public int[] getLinkPartitionIds(long linkId, int level)
  {
    for (Iterator<LogicalPartition> it = level(level).partitions.valuesIterator(); it.hasNext(); )
    {
      LogicalPartition p = it.next();
      // Scans the cached partitions linearly; the first one holding the link answers.
      if (p.getLink(linkId) != null)
      {
        try
        {
          return p.getLinkPartitionIds(linkId);
        }
        catch (LinkNotFoundException e)
        {
          // A lookup failure after the link was found is reported as null, the same as a miss.
          return null;
        }
      }
    }
    return null;
  }

  public int[] getPartitionIds(int level)
  {
    return level(level).partitionIds;
  }

  public void setPartitionIds(int[] partitionIds, int level)
  {
    level(level).partitionIds = partitionIds;
  }

  /**
   * Returns the number of nodes of the level, -1 if it is not known.
   */
  public int getNumberOfNodes(int level)
  {
    return level(level).numberOfNodes;
  }

  public void setNumberOfNodes(int numberOfNodes, int level)
  {
    level(level).numberOfNodes = numberOfNodes;
  }

  public boolean isNetworkPartitionedSet(int level)
  {
    return level(level).partitioned != null;
  }

  public boolean isNetworkPartitioned(int level)
  {
    Boolean b = level(level).partitioned;
    return b != null && b.booleanValue();
  }

  public void setIsNetworkPartitioned(boolean partitioned, int level)
  {
    level(level).partitioned = Boolean.valueOf(partitioned);
  }
}
