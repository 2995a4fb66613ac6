package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;

/**
 * Reads a level-based network for the analyses: partitions, nodes, links and
 * the partition each node belongs to at each link level; writes and reads
 * back its partition BLOBs, stored paths and sub-paths, and network buffers.
 */
public interface NetworkIO
{
  /**
   * Returns the connection the network is read through, null for a network
   * held in memory.
   */
  Connection getConnection();

  /**
   * Replaces the connection used by the reads and writes that follow.
   */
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

  /**
   * Link levels are numbered from 1 up to this count.
   */
  int readNumberOfLinkLevels() throws LODNetworkException;

  /**
   * The IDs of the nodes of one link level.
   */
  long[] readNodeIds(int level) throws LODNetworkException;

  /**
   * The IDs of the partitions of one link level.
   */
  int[] readPartitionIds(int level) throws LODNetworkException;

  /**
   * There is no level argument; the implementation decides which level's copy of the node is
   * returned.
   */
  LogicalNode readLogicalNode(long nodeId, int[] categories) throws LODNetworkException;

  /**
   * Returns some node of the level; which node is left to the implementation.
   */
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

  /**
   * NetworkExplorer treats a negative result as a node not in the network at that level.
   */
  int readNodePartitionId(long nodeId, int level) throws LODNetworkException;

  /**
   * One result per node ID, in the same order.
   */
  int[] readNodePartitionIds(long[] nodeIds, int level) throws LODNetworkException;

  /**
   * Returns the partitions of the start and end node of a link.
   */
  int[] readLinkPartitionIds(long linkId, int level) throws LODNetworkException;

  /**
   * Two entries per link, start node partition then end node partition. For 3 links the result has
   * 6 entries.
   */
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

  /**
   * Returns null in an implementation that has no component table.
   */
  int[] readComponentIds(int level) throws LODNetworkException;

  /**
   * Reads links by their IDs, with the user data of the given categories;
   * null for an ID not found.
   */
  LogicalLink[] readLogicalLinks(long[] linkIds, int[] categories) throws LODNetworkException;

  /**
   * Writes the partition BLOBs of a link level from the node and link
   * tables; flushEveryPartition commits after each partition.
   */
  void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition)
    throws LODNetworkException;

  /**
   * Writes the partition BLOBs of a link level, from the node and link
   * tables or, if incremental, by applying the recorded network updates.
   */
  void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition,
                              boolean incremental) throws LODNetworkException;

  /**
   * Writes the partition BLOBs of every link level.
   */
  void generatePartitionBlobs(boolean loadDependencies, boolean flushEveryPartition, boolean incremental)
    throws LODNetworkException;

  /**
   * Single-partition form of generatePartitionBlobs.
   */
  void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies)
    throws LODNetworkException;

  void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies, boolean incremental)
    throws LODNetworkException;

  /**
   * Writes a path with the given ID, creating the path and path link tables
   * if they do not exist.
   */
  void writePath(LogicalPath logicalPath, long pathId, String pathName, String pathType)
    throws LODNetworkException;

  /**
   * Writes a path under a new ID and returns the ID.
   */
  long writePath(LogicalPath logicalPath, String pathName, String pathType) throws LODNetworkException;

  /**
   * Reads back a path written by writePath.
   */
  LogicalPath readLogicalPath(long pathId, int[] categories) throws LODNetworkException;

  LogicalPath[] readLogicalPaths(long[] pathIds, int[] categories) throws LODNetworkException;

  /**
   * The sub-path is stored against the ID of an already stored reference path.
   */
  void writeSubPath(LogicalSubPath logicalSubPath, long subPathId, long referencePathId,
                    String subPathName, String subPathType) throws LODNetworkException;

  /**
   * Writes a sub-path of a stored path under a new ID and returns the ID.
   */
  long writeSubPath(LogicalSubPath logicalSubPath, long referencePathId, String subPathName,
                    String subPathType) throws LODNetworkException;

  /**
   * Reads back a sub-path written by writeSubPath.
   */
  LogicalSubPath readLogicalSubPath(long subPathId, int[] categories) throws LODNetworkException;

  LogicalSubPath[] readLogicalSubPaths(long[] subPathIds, int[] categories) throws LODNetworkException;

  /**
   * Writes a network buffer under a new ID and returns the ID.
   */
  long writeNetworkBuffer(NetworkBuffer buffer) throws LODNetworkException;

  /**
   * Writes the buffer under the given ID.
   */
  void writeNetworkBuffer(NetworkBuffer buffer, long bufferId) throws LODNetworkException;

  /**
   * Reads back a buffer written by writeNetworkBuffer.
   */
  NetworkBuffer readNetworkBuffer(long bufferId) throws LODNetworkException;
}
