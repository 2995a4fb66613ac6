package oracle.spatial.network.lod;

/**
 * Gives the analysis algorithms access to the network through a network IO:
 * nodes and links are looked up in the partitions that hold them.
 */
public class NetworkExplorer
{
  private NetworkIO networkIO;

  public NetworkExplorer(NetworkIO networkIO)
  {
    this.networkIO = networkIO;
  }

  public NetworkIO getNetworkIO()
  {
    return networkIO;
  }

  /**
   * Returns the partition of a node at a link level, -1 if it is not known.
   */
  public int getNodePartitionId(long nodeId, int linkLevel) throws LODNetworkException
  {
    return networkIO.readNodePartitionId(nodeId, linkLevel);
  }

  /**
   * Returns a partition with the user data of the given categories loaded.
   */
  public LogicalPartition getPartition(int partitionId, int linkLevel, int[] userDataCategories)
    throws LODNetworkException
  {
    return networkIO.readLogicalPartition(partitionId, linkLevel, userDataCategories);
  }

  /**
   * Returns a node of a link level as held by its partition, or null if the
   * node is not in the network at that level.
   */
  public LogicalNetNode getNetNode(long nodeId, int linkLevel, int[] userDataCategories)
    throws LODNetworkException
  {
    int partitionId = getNodePartitionId(nodeId, linkLevel);
    // A negative ID means the node is not known at this level, and no partition is read.
    if (partitionId < 0)
      return null;
    LogicalPartition partition = getPartition(partitionId, linkLevel, userDataCategories);
    // The node is taken from the partition as loaded, with the requested user data categories.
    return (partition == null) ? null : partition.getNode(nodeId);
  }

  /**
   * Returns a node of link level 1, or null if it is not in the network.
   */
  public LogicalNode getNode(long nodeId, int[] userDataCategories) throws LODNetworkException
  {
    // Level 1 is the most detailed link level.
    return getNetNode(nodeId, 1, userDataCategories);
  }

  /**
   * Returns a link of link level 1 as held by the partition of its start
   * node, or null if it is not in the network.
   */
  public LogicalNetLink getLink(long linkId, int[] userDataCategories) throws LODNetworkException
  {
    // The first entry is the partition of the link's start node, and the link is looked up there.
    // If that entry is negative the result is null, even when the end node's partition is known.
    int[] partitionIds = networkIO.readLinkPartitionIds(linkId, 1);
    if (partitionIds == null || partitionIds.length == 0 || partitionIds[0] < 0)
      return null;
    LogicalPartition partition = getPartition(partitionIds[0], 1, userDataCategories);
    return (partition == null) ? null : partition.getLink(linkId);
  }

  /**
   * Resolves the points to their nodes and links at link level 1, keeping
   * the points' user data.
   */
  public HeavyPointOnNet[] getHeavyPointsOnNet(PointOnNet[] points, int[] userDataCategories)
    throws LODNetworkException
  {
    // The result follows the order of the points, one entry per point.
    HeavyPointOnNet[] result = new HeavyPointOnNet[points.length];
    for (int i = 0; i < points.length; i++)
    {
      // A point names either a node or a position on a link. A missing node or link throws rather
      // than leaving a null entry, so the result never holds nulls.
      if (points[i].isNode())
      {
        LogicalNode node = getNode(points[i].getNodeId(), userDataCategories);
        if (node == null)
          throw new NodeNotFoundException("Node " + points[i].getNodeId() + " is not found.");
        result[i] = new HeavyPointOnNet(node, points[i].getUserData());
      }
      else
      {
        LogicalLink link = getLink(points[i].getLinkId(), userDataCategories);
        if (link == null)
          throw new LinkNotFoundException("Link " + points[i].getLinkId() + " is not found.");
        result[i] = new HeavyPointOnNet(link, points[i].getPercentage(), points[i].getUserData());
      }
    }
    return result;
  }
}
