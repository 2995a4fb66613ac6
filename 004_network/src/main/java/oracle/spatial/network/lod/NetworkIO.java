package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;

/**
 * Reads a level-based network for the analyses: partitions, nodes, links and
 * the partition each node belongs to at each link level.
 */
public interface NetworkIO
{
  /**
   * Returns the connection the network is read through, null for a network
   * held in memory.
   */
  Connection getConnection();

  void setConnection(Connection conn);

  String getNetworkName();

  /**
   * Returns the name under which the network's LOD configuration and cache
   * are kept.
   */
  String getGlobalNetworkName();

  NetworkMetadata getNetworkMetadata();

  void setNetworkMetadata(NetworkMetadata metadata);

  LODUserDataIO[] getUserDataIOs();

  void setUserDataIOs(LODUserDataIO[] userDataIOs);

  int readNumberOfLinkLevels() throws LODNetworkException;

  long[] readNodeIds(int level) throws LODNetworkException;

  int[] readPartitionIds(int level) throws LODNetworkException;

  LogicalNode readLogicalNode(long nodeId, int[] categories) throws LODNetworkException;

  LogicalNode readArbitraryLogicalNode(int level, int[] categories) throws LODNetworkException;

  LogicalPartition readLogicalPartition(int partitionId, int level, int[] categories)
    throws LODNetworkException;

  /**
   * Reads a partition, from its partition BLOB if fromBlob is set, else from
   * the node and link tables.
   */
  LogicalPartition readLogicalPartition(int partitionId, int level, int[] categories, boolean fromBlob)
    throws LODNetworkException;

  /**
   * Reads the links and nodes of a path, with the user data of the given
   * categories.
   */
  LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, int[] categories) throws LODNetworkException;

  /**
   * Returns the partition of a node; -1 if it cannot be found, 0 if the level
   * is not partitioned.
   */
  int readPartitionId(long nodeId, int level) throws LODNetworkException;

  int[] readPartitionIds(long[] nodeIds, int level) throws LODNetworkException;

  int readNodePartitionId(long nodeId, int level) throws LODNetworkException;

  int[] readNodePartitionIds(long[] nodeIds, int level) throws LODNetworkException;

  /**
   * Returns the partitions of the start and end node of a link.
   */
  int[] readLinkPartitionIds(long linkId, int level) throws LODNetworkException;

  int[] readLinkPartitionIds(long[] linkIds, int level) throws LODNetworkException;

  boolean isNetworkPartitioned(int level) throws LODNetworkException;

  /**
   * Returns, for each node, the partitions of its adjacent nodes.
   */
  LongHashMap<int[]> readAdjacentPartitionIdsForNodes(long[] nodeIds, int level)
    throws LODNetworkException;

  /**
   * Returns, for each link, the partitions of its end nodes.
   */
  LongHashMap<int[]> readAdjacentPartitionIdsForLinks(long[] linkIds, int level)
    throws LODNetworkException;

  int readNumberOfConnectedComponents(int level) throws LODNetworkException;

  int[] readComponentIds(int level) throws LODNetworkException;
}
