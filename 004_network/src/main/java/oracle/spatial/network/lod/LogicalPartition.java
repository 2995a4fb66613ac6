package oracle.spatial.network.lod;

/**
 * One partition of a link level: its internal nodes, the external nodes its
 * boundary links lead to (with their partition IDs) and its links.
 */
public interface LogicalPartition extends LogicalSubNetwork
{
  int getPartitionId();

  /**
   * Adds a node; it is internal if partitionId is this partition's ID.
   */
  void addNode(LogicalNetNode node, int partitionId);

  /**
   * Returns the partition ID of an internal or external node.
   */
  int getNodePartitionId(long nodeId) throws NodeNotFoundException;

  /**
   * The in-memory network IO uses this to put every node of a level into partition 0.
   */
  void setNodePartitionId(long nodeId, int partitionId);

  /**
   * Throws when the link is not in this partition.
   */
  int[] getLinkPartitionIds(long linkId) throws LinkNotFoundException;

  /**
   * Applies a partition update (changed, added and deleted nodes and links).
   */
  void update(PartitionUpdate partitionUpdate) throws LODNetworkException;
}
