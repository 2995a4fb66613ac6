package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Caching handler that flushes the least recently used partitions first.
 */
public class LRUCachingHandler implements CachingHandler
{
  private long clock = 0;
  private HashMap<Integer, Long> lastAccess = new HashMap<Integer, Long>();

  public LRUCachingHandler()
  {
  }

  /**
   * Returns up to size partitions of the collection, least recently used
   * first; partitions never accessed count as oldest.
   */
  public synchronized int[] getPartitionsToFlushOut(Collection<Integer> partitions, int size)
  {
    ArrayList<Integer> candidates = new ArrayList<Integer>(partitions);
    Collections.sort(candidates, new Comparator<Integer>()
      {
        public int compare(Integer a, Integer b)
        {
          // Sorts ascending by last access, so the oldest partitions come first.
          return Long.compare(rank(a), rank(b));
        }
      });
    // Never returns more IDs than the collection holds.
    int n = Math.min(size, candidates.size());
    int[] result = new int[n];
    for (int i = 0; i < n; i++)
      result[i] = candidates.get(i).intValue();
    return result;
  }

  private long rank(Integer partitionId)
  {
    Long t = lastAccess.get(partitionId);
    // The clock starts at 1, so -1 puts partitions that were never accessed before every accessed
    // one.
    return (t == null) ? -1 : t.longValue();
  }

  public synchronized void updateRank(LogicalPartition p)
  {
    // A counter, not wall time, so each access gets a distinct, strictly increasing rank.
    lastAccess.put(p.getPartitionId(), ++clock);
  }
}
