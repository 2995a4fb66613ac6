package oracle.spatial.network.lod;

import java.util.Collection;

/**
 * @hidden
 * Provides network cache management methods.
 * 
 */
public interface CachingHandler
{
  /**
   * Returns an array of partition ids. The network considers these
   * partitions as being less useful in terms of scoring and runs
   * the algorithm to flush them out.
   * 
   * @param partitions Collection of partitions
   * @param size Number of partitions to return
   * @throws LODNetworkException
   */
  int[] getPartitionsToFlushOut(Collection<Integer> partitions, int size) 
  throws LODNetworkException;      
 
  /**
   * Update rank for a partition. Method is called by network to inform
   * the handler that the partition has been accessed. By registering this
   * event the handler can keep trying to set an optimum working set of
   * partitions based on caching usage.
   * 
   * @param p Partition
   */
  void updateRank(LogicalPartition p);  
}
