package oracle.spatial.network.lod.config;

import java.util.HashSet;

import oracle.spatial.network.lod.CachingHandler;
import oracle.spatial.network.lod.LRUCachingHandler;

/**
 * Caching policy of one link level: the most nodes its cached partitions may
 * hold, the handler that picks partitions to flush, and the partitions that
 * stay resident. A clone has its own resident set and shares the handler.
 */
public class CachingPolicy implements Cloneable
{
  /**
   * Integer.MAX_VALUE by default, so no lower node limit applies unless one is set.
   */
  private int maxNumberOfNodes = Integer.MAX_VALUE;
  /**
   * Each new policy gets its own LRU handler.
   */
  private CachingHandler cachingHandler = new LRUCachingHandler();
  private HashSet<Integer> residentPartitions = new HashSet<Integer>();

  public CachingPolicy()
  {
  }

  public int getMaxNumberOfNodes()
  {
    return maxNumberOfNodes;
  }

  public void setMaxNumberOfNodes(int maxNumberOfNodes)
  {
    this.maxNumberOfNodes = maxNumberOfNodes;
  }

  public CachingHandler getCachingHandler()
  {
    return cachingHandler;
  }

  public void setCachingHandler(CachingHandler cachingHandler)
  {
    this.cachingHandler = cachingHandler;
  }

  public void addResidentPartition(int partitionId)
  {
    // Adding the same partition twice has no further effect.
    residentPartitions.add(partitionId);
  }

  public boolean isResidentPartition(int partitionId)
  {
    return residentPartitions.contains(partitionId);
  }

  public Object clone()
  {
    // The resident set is copied, so adding a partition to the copy leaves the original unchanged.
    // The handler object is shared, so its state is seen by both.
    CachingPolicy copy = new CachingPolicy();
    copy.maxNumberOfNodes = maxNumberOfNodes;
    copy.cachingHandler = cachingHandler;
    copy.residentPartitions.addAll(residentPartitions);
    return copy;
  }
}
