/*
 * Declares the package-private contract through which the LOD network code reads and writes
 * network data over a JDBC Connection; all methods but the connection getter and setter throw
 * LODNetworkException. A NetworkMetadata, produced from a network name by readMetadata, is the
 * first argument of most read and write methods, and many also take an int level and an
 * LODUserDataIO array. Several methods consume what others return: the logical network, partitions
 * and paths read here are the inputs of the spatial and heavy-path readers.
 */
package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;

interface LODNetworkAdaptor {

  /**
   * Unlike every other method here, the connection accessors declare no LODNetworkException, so a
   * checked failure cannot be reported through them.
   */
  Connection getConnection();

  void setConnection(Connection conn);

  /**
   * commit and rollback take no arguments, so they act on state the implementation holds rather
   * than on anything passed in.
   */
  void commit() throws LODNetworkException;

  void rollback() throws LODNetworkException;

  /**
   * The existence checks take an id array and return a boolean array, so one call handles a batch
   * of ids; isNodesExist and hasNodes share one signature, as do isLinksExist and hasLinks, and
   * the signatures alone do not tell them apart.
   */
  boolean[] isNodesExist(NetworkMetadata metadata, long[] nodeIds) throws LODNetworkException;

  boolean[] hasNodes(NetworkMetadata metadata, long[] nodeIds) throws LODNetworkException;

  boolean[] isLinksExist(NetworkMetadata metadata, long[] linkIds) throws LODNetworkException;

  boolean[] hasLinks(NetworkMetadata metadata, long[] linkIds) throws LODNetworkException;

  boolean isNetworkPartitioned(NetworkMetadata metadata, int level) throws LODNetworkException;

  NetworkMetadata readMetadata(String networkName) throws LODNetworkException;

  /**
   * Returns the LogicalBasicNetwork that readSpatialNetwork requires as its second argument, so
   * the spatial network is read only after this logical one.
   */
  LogicalBasicNetwork readLogicalNetwork(NetworkMetadata metadata, int level, LODUserDataIO[] userDataIO) throws LODNetworkException;

  int readNumberOfPartitions(NetworkMetadata metadata, int level) throws LODNetworkException;

  int[] readPartitionIds(NetworkMetadata metadata, int level) throws LODNetworkException;

  /**
   * Beside this overload for general object ids, separate node and link forms with the same
   * parameter shape follow.
   */
  int[] readPartitionIds(NetworkMetadata metadata, long[] objectIds, int level) throws LODNetworkException;

  int[] readNodePartitionIds(NetworkMetadata metadata, long[] nodeIds, int level) throws LODNetworkException;

  int[] readLinkPartitionIds(NetworkMetadata metadata, long[] linkIds, int level) throws LODNetworkException;

  /**
   * The adjacency readers return a LongHashMap of int arrays keyed by long, instead of the plain
   * int arrays the other partition readers return.
   */
  LongHashMap<int[]> readAdjacentPartitionIdsForNodes(NetworkMetadata metadata, long[] partitionedIds, int level) throws LODNetworkException;

  LongHashMap<int[]> readAdjacentPartitionIdsForLinks(NetworkMetadata metadata, long[] partitionedIds, int level) throws LODNetworkException;

  int readNumberOfConnectedComponents(NetworkMetadata metadata, int level) throws LODNetworkException;

  int[] readComponentIds(NetworkMetadata metadata, int level) throws LODNetworkException;

  int readComponentId(NetworkMetadata metadata, long id, int level) throws LODNetworkException;

  int readNumberOfNodes(NetworkMetadata metadata, int level) throws LODNetworkException;

  int readNumberOfLinks(NetworkMetadata metadata, int level) throws LODNetworkException;

  int readNumberOfLinkLevels(NetworkMetadata metadata) throws LODNetworkException;

  int readMaximumLinkLevel(NetworkMetadata metadata) throws LODNetworkException;

  /**
   * readMaximumLinkLevel has a form without an id and a form taking a start id whose signature
   * matches readMaximumOutgoingLinkLevel; readMaximumIncomingLinkLevel instead takes an end id.
   */
  int readMaximumLinkLevel(NetworkMetadata metadata, long startId) throws LODNetworkException;

  int readMaximumIncomingLinkLevel(NetworkMetadata metadata, long endId) throws LODNetworkException;

  int readMaximumOutgoingLinkLevel(NetworkMetadata metadata, long startId) throws LODNetworkException;

  long[] readNodeIds(NetworkMetadata metadata, int level) throws LODNetworkException;

  long[] readLinkIds(NetworkMetadata metadata, int level) throws LODNetworkException;

  LogicalNode[] readLogicalNodes(NetworkMetadata metadata, int level, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalLink[] readLogicalLinks(NetworkMetadata metadata, int level, LODUserDataIO[] userDataIO) throws LODNetworkException;

  /**
   * The random id readers take a count, the random logical readers take a maximum level instead,
   * and the arbitrary readers take both a count and a maximum level.
   */
  long[] readRandomNodeIds(NetworkMetadata metadata, int count) throws LODNetworkException;

  long[] readRandomLinkIds(NetworkMetadata metadata, int count) throws LODNetworkException;

  LogicalNode[] readRandomLogicalNodes(NetworkMetadata metadata, int maximumLevel, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalLink[] readRandomLogicalLinks(NetworkMetadata metadata, int maximumLevel, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalNode[] readArbitraryLogicalNodes(NetworkMetadata metadata, int count, int maximumLevel, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalLink[] readArbitraryLogicalLinks(NetworkMetadata metadata, int count, int maximumLevel, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalLink[] readLogicalLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  SpatialLink[] readSpatialLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalNode[] readLogicalNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  SpatialNode[] readSpatialNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalPath[] readLogicalPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalSubPath[] readLogicalSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  /**
   * Takes LogicalPath objects rather than path ids, so the paths are read first, for example
   * through readLogicalPaths, and then passed in.
   */
  LogicalHeavyPath[] readLogicalHeavyPaths(NetworkMetadata metadata, LogicalPath[] logicalPaths, LODUserDataIO[] userDataIO) throws LODNetworkException;

  /**
   * The LogicalPartition returned here is the type that readSpatialPartition and readUserData take
   * as input.
   */
  LogicalPartition readLogicalPartition(NetworkMetadata metadata, int level, int id, LODUserDataIO[] userDataIO) throws LODNetworkException;

  LogicalPartition[] readLogicalPartitions(NetworkMetadata metadata, int level, LODUserDataIO[] userDataIO) throws LODNetworkException;

  PartitionBlob readPartitionBlobEntry(NetworkMetadata metadata, int level, int id) throws LODNetworkException;

  PartitionBlob[] readPartitionBlobEntries(NetworkMetadata metadata, int level) throws LODNetworkException;

  /**
   * Returns nothing, so whatever it reads can reach the caller only through the partition passed
   * in or through state the implementation keeps.
   */
  void readUserData(LogicalPartition partition, LODUserDataIO[] userDataIO) throws LODNetworkException;

  /**
   * Three readNetworkUpdate overloads take either id arrays for nodes and links to add and to
   * delete, ids to add only, or a Calendar; readNetworkUpdates also takes a Calendar but no level
   * and returns an array.
   */
  NetworkUpdate readNetworkUpdate(NetworkMetadata metadata, LODUserDataIO[] userDataIO, int level, long[] nodeIdsToBeAdded, long[] linkIdsToBeAdded, long[] nodeIdsToBeDeleted, long[] linkIdsToBeDeleted) throws LODNetworkException;

  NetworkUpdate readNetworkUpdate(NetworkMetadata metadata, LODUserDataIO[] userDataIO, int level, long[] nodeIdsToBeAdded, long[] linkIdsToBeAdded) throws LODNetworkException;

  NetworkUpdate readNetworkUpdate(NetworkMetadata metadata, LODUserDataIO[] userDataIO, int level, Calendar calendar) throws LODNetworkException;

  NetworkUpdate[] readNetworkUpdates(NetworkMetadata metadata, LODUserDataIO[] userDataIO, Calendar calendar) throws LODNetworkException;

  /**
   * writePath and writeSubPath each have two forms: one returns a long, the other takes a
   * deletedId and returns nothing; the returned long has the type writeSubPath takes as its
   * pathId.
   */
  long writePath(NetworkMetadata metadata, LogicalPath path, String name, String description) throws LODNetworkException;

  void writePath(NetworkMetadata metadata, LogicalPath path, long deletedId, String name, String description) throws LODNetworkException;

  long writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long pathId, String name, String description) throws LODNetworkException;

  void writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long pathId, long deletedId, String name, String description) throws LODNetworkException;

  void deletePaths(NetworkMetadata metadata, long[] pathIds) throws LODNetworkException;

  void deleteSubPaths(NetworkMetadata metadata, long[] subPathIds) throws LODNetworkException;

  /**
   * Hands the caller a raw OutputStream for the partition blob named by level and id;
   * updatePartitionBlobInfo sets the blob's descriptive fields separately and takes id before
   * level, the reverse of this method's order.
   */
  OutputStream openPartitionBlobOutputStream(NetworkMetadata metadata, int level, int id) throws LODNetworkException;

  void updatePartitionBlobInfo(NetworkMetadata metadata, int id, int level, int modelLevel, int modelType, int blobInfoType, int geometryColumnStructureVersion, int geometryDataType, int userDataVersion, boolean compress) throws LODNetworkException;

  void insertNodesToComponent(NetworkMetadata metadata, long[] nodeIds, int componentId, int level) throws LODNetworkException;

  /**
   * Each spatial reader here takes either the logical object it extends or plain ids, and the MBR
   * readers return a JGeometry for one partition or a map of them keyed by Integer for a level.
   */
  SpatialBasicNetwork readSpatialNetwork(NetworkMetadata metadata, LogicalBasicNetwork logicalNetwork) throws LODNetworkException;

  SpatialPartition readSpatialPartition(NetworkMetadata metadata, LogicalPartition partition) throws LODNetworkException;

  JGeometry readSpatialPartitionMBR(NetworkMetadata metadata, int level, int partitionId) throws LODNetworkException;

  Map<Integer, JGeometry> readSpatialPartitionMBRs(NetworkMetadata metadata, int level) throws LODNetworkException;

  /**
   * Spatial paths and subpaths are read either from ids together with an LODUserDataIO array or
   * from logical objects already in hand, in which case no user data I/O is passed.
   */
  SpatialPath[] readSpatialPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  SpatialPath[] readSpatialPaths(NetworkMetadata metadata, LogicalPath[] logicalPaths) throws LODNetworkException;

  SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO[] userDataIO) throws LODNetworkException;

  SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, LogicalSubPath[] logicalSubPaths) throws LODNetworkException;

  SpatialHeavyPath[] readSpatialHeavyPaths(NetworkMetadata metadata, LogicalPath[] logicalPaths, LODUserDataIO[] userDataIO) throws LODNetworkException;

  NetworkBuffer readNetworkBuffer(NetworkMetadata metadata, long id) throws LODNetworkException;

  /**
   * writeNetworkBuffer either stores under a given id or returns a long, the same id type that
   * readNetworkBuffer and deleteNetworkBuffer take.
   */
  void writeNetworkBuffer(NetworkMetadata metadata, NetworkBuffer networkBuffer, long id) throws LODNetworkException;

  long writeNetworkBuffer(NetworkMetadata metadata, NetworkBuffer networkBuffer) throws LODNetworkException;

  void deleteNetworkBuffer(NetworkMetadata metadata, long id) throws LODNetworkException;
}
