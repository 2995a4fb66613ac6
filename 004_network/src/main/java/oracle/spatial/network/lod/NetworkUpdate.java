package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The changes to one link level, kept per partition. A change given with a
 * partition ID goes to that partition's update; deletions given without one
 * apply to every partition.
 */
public class NetworkUpdate
{
  /**
   * TreeMap keeps partition IDs sorted, so getUpdatedPartitionIds returns them in ascending order
   * without sorting.
   */
  private TreeMap<Integer, PartitionUpdate> partitionUpdates = new TreeMap<Integer, PartitionUpdate>();
  /**
   * Deletions given without a partition ID. They are kept apart from the per-partition updates and
   * apply to all partitions.
   */
  private OrderedLongSet deletedNodeIds = new OrderedLongSet();
  private OrderedLongSet deletedLinkIds = new OrderedLongSet();

  /**
   * Creates and registers an empty update on first use, so a partition is listed as updated once
   * anything is recorded for it.
   */
  private PartitionUpdate partitionUpdate(int partitionId)
  {
    PartitionUpdate update = partitionUpdates.get(partitionId);
    if (update == null)
    {
      update = new PartitionUpdate();
      partitionUpdates.put(partitionId, update);
    }
    return update;
  }

  /**
   * Records a changed or new node. It is changed in the partition that
   * enclosed it and in the partition it is assigned to, where it belongs to
   * the assigned partition.
   */
  public void updateNode(LogicalNode node, int enclosingPartitionId, int assignedPartitionId)
  {
    partitionUpdate(enclosingPartitionId).updateNode(node, assignedPartitionId);
    // When both IDs match, the node is recorded only once in that partition.
    if (assignedPartitionId != enclosingPartitionId)
      partitionUpdate(assignedPartitionId).updateNode(node, assignedPartitionId);
  }

  /**
   * Records a changed or new link of the given partition.
   */
  public void updateLink(LogicalLink link, int partitionId)
  {
    partitionUpdate(partitionId).updateLink(link);
  }

  /**
   * Deletes from every partition; repeating an ID keeps it once.
   */
  public void deleteNode(long nodeId)
  {
    deletedNodeIds.add(nodeId);
  }

  /**
   * Deletes from the given partition only.
   */
  public void deleteNode(long nodeId, int partitionId)
  {
    partitionUpdate(partitionId).deleteNode(nodeId);
  }

  public void deleteLink(long linkId)
  {
    deletedLinkIds.add(linkId);
  }

  public void deleteLink(long linkId, int partitionId)
  {
    partitionUpdate(partitionId).deleteLink(linkId);
  }

  /**
   * Returns the update of a partition, or null if the partition has none.
   */
  public PartitionUpdate getPartitionUpdate(int partitionId)
  {
    return partitionUpdates.get(partitionId);
  }

  /**
   * Returns the IDs of the partitions with updates, in ascending order.
   */
  public int[] getUpdatedPartitionIds()
  {
    int[] ids = new int[partitionUpdates.size()];
    int i = 0;
    // Keys come out in ascending order; with no partition updates the result is an empty array.
    for (Iterator<Integer> it = partitionUpdates.keySet().iterator(); it.hasNext(); )
      ids[i++] = it.next().intValue();
    return ids;
  }

  /**
   * Returns the IDs of nodes deleted from every partition.
   */
  public long[] getDeletedNodeIds()
  {
    return deletedNodeIds.toArray();
  }

  /**
   * Returns the IDs of links deleted from every partition.
   */
  public long[] getDeletedLinkIds()
  {
    return deletedLinkIds.toArray();
  }
}
