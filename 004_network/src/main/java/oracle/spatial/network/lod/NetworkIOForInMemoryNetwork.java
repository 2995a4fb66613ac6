package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;

/**
 * Network IO over networks held in memory, one network per link level
 * (level 1 first). A level is not partitioned: the whole network of the
 * level is partition 0, and it has no component table.
 */
class NetworkIOForInMemoryNetwork implements NetworkIO
{
  /**
   * Every node of a level is in this partition, matching the rule that an unpartitioned level
   * gives partition 0.
   */
  private static final int PARTITION_ID = 0;

  private LogicalBasicNetwork[] networks;
  /**
   * Partitions are built on first read and cached per level. Later reads return the same object,
   * so changes made to it persist.
   */
  private LogicalPartition[] partitions;
  private Connection conn = null;
  private NetworkMetadata metadata = null;
  private LODUserDataIO[] userDataIOs = null;

  NetworkIOForInMemoryNetwork(LogicalBasicNetwork[] networks)
  {
    this.networks = networks;
    // One cache slot per level, index level - 1.
    this.partitions = new LogicalPartition[networks.length];
  }

  private LogicalBasicNetwork network(int level)
  {
    // Levels below 1 are read as level 1. Levels above the count give null, which callers turn
    // into an empty array, -1 or null. With 3 networks, level 0 reads networks[0] and level 4
    // gives null.
    if (level < 1)
      level = 1;
    return (level <= networks.length) ? networks[level - 1] : null;
  }

  public Connection getConnection()
  {
    return conn;
  }

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  public String getNetworkName()
  {
    // Needs at least one network; an empty array throws ArrayIndexOutOfBoundsException here.
    return networks[0].getName();
  }

  public String getGlobalNetworkName()
  {
    // The level 1 network's name also serves as the global name.
    return networks[0].getName();
  }

  public NetworkMetadata getNetworkMetadata()
  {
    return metadata;
  }

  public void setNetworkMetadata(NetworkMetadata metadata)
  {
    this.metadata = metadata;
  }

  public LODUserDataIO[] getUserDataIOs()
  {
    return userDataIOs;
  }

  public void setUserDataIOs(LODUserDataIO[] userDataIOs)
  {
    this.userDataIOs = userDataIOs;
  }

  public int readNumberOfLinkLevels()
  {
    return networks.length;
  }

  public long[] readNodeIds(int level)
  {
    LogicalBasicNetwork network = network(level);
    return (network == null) ? new long[0] : network.getNodeIds();
  }

  public int[] readPartitionIds(int level)
  {
    // A known level has the single partition 0; an unknown level has none.
    return (network(level) == null) ? new int[0] : new int[] { PARTITION_ID };
  }

  /**
   * Returns the node as held by the lowest level network that has it, or
   * null.
   */
  public LogicalNode readLogicalNode(long nodeId, int[] categories)
  {
    // The level is ignored. Networks are searched from level 1 upward, so a node present at
    // several levels comes from the most detailed one. The categories are ignored too; the node
    // carries whatever user data it holds.
    for (int i = 0; i < networks.length; i++)
    {
      LogicalNode node = networks[i].getNode(nodeId);
      if (node != null)
        return node;
    }
    return null;
  }

  public LogicalNode readArbitraryLogicalNode(int level, int[] categories)
  {
    LogicalBasicNetwork network = network(level);
    if (network == null || network.getNumberOfNodes() == 0)
      return null;
    // Which node comes first depends on the order of the network's getNodeIds.
    return network.getNode(network.getNodeIds()[0]);
  }

  /**
   * Returns the whole network of the level as partition 0 (all its nodes
   * internal), null for any other partition ID.
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, int[] categories)
  {
    LogicalBasicNetwork network = network(level);
    if (partitionId != PARTITION_ID || network == null)
      return null;
    // Clamped again because the cache index is level - 1. network(level) clamped only its own
    // copy, so without this, level 0 would index -1.
    level = Math.max(level, 1);
    if (partitions[level - 1] == null)
    {
      // The cast needs a LogicalBasicNetworkImpl; any other network type throws ClassCastException
      // on the first read of its partition.
      LogicalPartitionImpl partition =
        new LogicalPartitionImpl(new LogicalSubNetworkImpl((LogicalBasicNetworkImpl)network), PARTITION_ID);
      long[] nodeIds = network.getNodeIds();
      // Each node is given this partition's ID, so the partition counts every node as internal.
      for (int i = 0; i < nodeIds.length; i++)
        partition.setNodePartitionId(nodeIds[i], PARTITION_ID);
      partitions[level - 1] = partition;
    }
    return partitions[level - 1];
  }

  /**
   * An in-memory network has no partition BLOBs; fromBlob makes no
   * difference.
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, int[] categories, boolean fromBlob)
  {
    // fromBlob is ignored; the same cached partition is returned either way.
    return readLogicalPartition(partitionId, level, categories);
  }

  /**
   * Takes the links and nodes of the path from the lowest level network
   * that has each.
   */
  public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, int[] categories)
  {
    long[] nodeIds = path.getNodeIds();
    LogicalNode[] nodes = new LogicalNode[nodeIds.length];
    // A node missing at every level becomes a null entry.
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = readLogicalNode(nodeIds[i], categories);
    return new LogicalHeavyPathImpl(readLogicalLinks(path.getLinkIds(), categories), nodes,
                                    path.getCosts(), path.getCategorizedUserData());
  }

  /**
   * Returns each link as held by the lowest level network that has it, or
   * null.
   */
  public LogicalLink[] readLogicalLinks(long[] linkIds, int[] categories)
  {
    LogicalLink[] links = new LogicalLink[linkIds.length];
    for (int i = 0; i < links.length; i++)
      for (int j = 0; j < networks.length && links[i] == null; j++)
        links[i] = networks[j].getLink(linkIds[i]);
    return links;
  }

  public int readPartitionId(long nodeId, int level)
  {
    return readNodePartitionId(nodeId, level);
  }

  public int[] readPartitionIds(long[] nodeIds, int level)
  {
    return readNodePartitionIds(nodeIds, level);
  }

  /**
   * Returns 0 for a node of the level, -1 otherwise.
   */
  public int readNodePartitionId(long nodeId, int level)
  {
    LogicalBasicNetwork network = network(level);
    // The node must be in that level's own network. A node present at level 1 but not at level 2
    // gives -1 for level 2.
    return (network != null && network.getNode(nodeId) != null) ? PARTITION_ID : -1;
  }

  public int[] readNodePartitionIds(long[] nodeIds, int level)
  {
    int[] result = new int[nodeIds.length];
    for (int i = 0; i < nodeIds.length; i++)
      result[i] = readNodePartitionId(nodeIds[i], level);
    return result;
  }

  public int[] readLinkPartitionIds(long linkId, int level)
  {
    // For one link the result has two entries.
    return readLinkPartitionIds(new long[] { linkId }, level);
  }

  /**
   * Returns the partitions of the start and end node of each link, in
   * pairs; -1 for links not in the level.
   */
  public int[] readLinkPartitionIds(long[] linkIds, int level)
  {
    LogicalBasicNetwork network = network(level);
    int[] result = new int[2 * linkIds.length];
    for (int i = 0; i < linkIds.length; i++)
    {
      // Both ends get the same value because the level is a single partition.
      int pid = (network != null && network.getLink(linkIds[i]) != null) ? PARTITION_ID : -1;
      result[2 * i] = pid;
      result[2 * i + 1] = pid;
    }
    return result;
  }

  public boolean isNetworkPartitioned(int level)
  {
    return false;
  }

  /**
   * The level is not partitioned, so every node has an empty list.
   */
  public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(long[] nodeIds, int level)
  {
    // The capacity is at least 1, so empty input still builds a map.
    LongHashMap<int[]> result = new LongHashMap<int[]>(Math.max(nodeIds.length, 1));
    for (int i = 0; i < nodeIds.length; i++)
      result.put(nodeIds[i], new int[0]);
    return result;
  }

  /**
   * The level is not partitioned, so every link has an empty list.
   */
  public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(long[] linkIds, int level)
  {
    LongHashMap<int[]> result = new LongHashMap<int[]>(Math.max(linkIds.length, 1));
    for (int i = 0; i < linkIds.length; i++)
      result.put(linkIds[i], new int[0]);
    return result;
  }

  /**
   * Returns -1: an in-memory network has no component table.
   */
  public int readNumberOfConnectedComponents(int level)
  {
    // -1 tells callers there is no component table.
    return -1;
  }

  /**
   * Returns null: an in-memory network has no component table.
   */
  public int[] readComponentIds(int level)
  {
    return null;
  }

  /**
   * The network is held in memory: it has no partition BLOBs, stored paths
   * or network buffers, so these are neither written nor read.
   */
  private LODNetworkException heldInMemory()
  {
    // The exception is returned, not thrown, so each caller can throw it. This lets methods with a
    // return type compile without a return statement.
    return new LODNetworkException("Network " + getNetworkName() + " is held in memory: "
                                   + "no partition BLOBs, stored paths or network buffers");
  }

  public void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition)
    throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition,
                                     boolean incremental) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void generatePartitionBlobs(boolean loadDependencies, boolean flushEveryPartition, boolean incremental)
    throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies)
    throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies, boolean incremental)
    throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void writePath(LogicalPath logicalPath, long pathId, String pathName, String pathType)
    throws LODNetworkException
  {
    throw heldInMemory();
  }

  public long writePath(LogicalPath logicalPath, String pathName, String pathType) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public LogicalPath readLogicalPath(long pathId, int[] categories) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public LogicalPath[] readLogicalPaths(long[] pathIds, int[] categories) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void writeSubPath(LogicalSubPath logicalSubPath, long subPathId, long referencePathId,
                           String subPathName, String subPathType) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public long writeSubPath(LogicalSubPath logicalSubPath, long referencePathId, String subPathName,
                           String subPathType) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public LogicalSubPath readLogicalSubPath(long subPathId, int[] categories) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public LogicalSubPath[] readLogicalSubPaths(long[] subPathIds, int[] categories) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public long writeNetworkBuffer(NetworkBuffer buffer) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public void writeNetworkBuffer(NetworkBuffer buffer, long bufferId) throws LODNetworkException
  {
    throw heldInMemory();
  }

  public NetworkBuffer readNetworkBuffer(long bufferId) throws LODNetworkException
  {
    throw heldInMemory();
  }
}
