package oracle.spatial.network.lod;

import java.util.ArrayList;

/**
 * The changes to one partition: nodes and links added or changed (with the
 * partition each changed node belongs to) and IDs of nodes and links deleted.
 */
public class PartitionUpdate
{
  private ArrayList<LogicalNode> updatedNodes = new ArrayList<LogicalNode>();
  private ArrayList<LogicalLink> updatedLinks = new ArrayList<LogicalLink>();
  /**
   * Keyed by node ID and read back by getNodePartitionId.
   */
  private LongHashMap<Integer> nodePartitionIds = new LongHashMap<Integer>();
  /**
   * Repeated IDs are kept once, in first-insertion order.
   */
  private OrderedLongSet deletedNodeIds = new OrderedLongSet();
  private OrderedLongSet deletedLinkIds = new OrderedLongSet();

  /**
   * The node is appended every time, so updating the same node twice lists it twice in
   * getUpdatedNodes.
   */
  public void updateNode(LogicalNode node, int partitionId)
  {
    updatedNodes.add(node);
    nodePartitionIds.put(node.getId(), partitionId);
  }

  public void updateLink(LogicalLink link)
  {
    updatedLinks.add(link);
  }

  public void deleteNode(long nodeId)
  {
    deletedNodeIds.add(nodeId);
  }

  public void deleteLink(long linkId)
  {
    deletedLinkIds.add(linkId);
  }

  public LogicalNode[] getUpdatedNodes()
  {
    // Each call returns a new array; changing it does not change this update.
    return updatedNodes.toArray(new LogicalNode[updatedNodes.size()]);
  }

  public LogicalLink[] getUpdatedLinks()
  {
    return updatedLinks.toArray(new LogicalLink[updatedLinks.size()]);
  }

  /**
   * Returns the partition an updated node belongs to, -1 if it is not known.
   */
  public int getNodePartitionId(long nodeId)
  {
    Integer partitionId = nodePartitionIds.get(nodeId);
    // -1 also covers nodes that were only deleted or never updated here.
    return (partitionId == null) ? -1 : partitionId.intValue();
  }

  public long[] getDeletedNodeIds()
  {
    return deletedNodeIds.toArray();
  }

  public long[] getDeletedLinkIds()
  {
    return deletedLinkIds.toArray();
  }
}
