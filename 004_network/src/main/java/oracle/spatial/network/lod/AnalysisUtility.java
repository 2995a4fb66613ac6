package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Helpers shared by the analysis algorithms and the network IO.
 */
class AnalysisUtility
{
  private AnalysisUtility()
  {
  }

  /**
   * The visited node of the label setting and search algorithms. Visited
   * nodes are ordered by their first cost, ties by node ID.
   */
  static class DefaultVisitedNode implements VisitedNode
  {
    private long id;
    private double[] costs;
    private long prevLink;
    private VisitedNode prevNode;
    private int depth;
    private int linkLevel;
    private int partitionId;
    private Object userObject;

    DefaultVisitedNode(long id, double[] costs, long prevLink, VisitedNode prevNode,
                       int depth, int linkLevel, int partitionId, Object userObject)
    {
      this.id = id;
      this.costs = costs;
      this.prevLink = prevLink;
      this.prevNode = prevNode;
      this.depth = depth;
      this.linkLevel = linkLevel;
      this.partitionId = partitionId;
      this.userObject = userObject;
    }

    public long getId()
    {
      return id;
    }

    public double[] getCosts()
    {
      return costs;
    }

    public long getPrevLink()
    {
      return prevLink;
    }

    public VisitedNode getPrevNode()
    {
      return prevNode;
    }

    public int getDepth()
    {
      return depth;
    }

    public int getLinkLevel()
    {
      return linkLevel;
    }

    public int getPartitionId()
    {
      return partitionId;
    }

    public Object getUserObject()
    {
      return userObject;
    }

    /**
     * The value the node is ordered by; the first cost here.
     */
    protected double getOrderingCost()
    {
      // The first cost is the ordering key; a subclass can override this to order by another
      // value.
      return costs[0];
    }

    public int compareTo(Object o)
    {
      DefaultVisitedNode other = (DefaultVisitedNode)o;
      int c = Double.compare(getOrderingCost(), other.getOrderingCost());
      // Ties go to the node ID so that two nodes with equal cost still compare as distinct; a
      // sorted set would otherwise keep only one of them.
      return (c != 0) ? c : Long.compare(id, other.id);
    }
  }

  /**
   * A node and the connected component it belongs to.
   */
  static class NodeComponent
  {
    long nodeId;
    int componentId;

    NodeComponent(long nodeId, int componentId)
    {
      this.nodeId = nodeId;
      this.componentId = componentId;
    }
  }

  /**
   * The list must hold no null elements, since each one is unboxed.
   */
  static long[] arrayListToArray(ArrayList<Long> list)
  {
    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = list.get(i).longValue();
    return result;
  }

  /**
   * Returns the distinct link IDs of the paths, in order of first
   * appearance.
   */
  static long[] getPathLinkIds(LogicalPath[] paths)
  {
    OrderedLongSet ids = new OrderedLongSet();
    for (int i = 0; i < paths.length; i++)
    {
      long[] linkIds = paths[i].getLinkIds();
      // A path with null link IDs adds nothing.
      for (int j = 0; linkIds != null && j < linkIds.length; j++)
        ids.add(linkIds[j]);
    }
    return ids.toArray();
  }

  /**
   * Returns the distinct node IDs of the paths, in order of first
   * appearance.
   */
  static long[] getPathNodeIds(LogicalPath[] paths)
  {
    OrderedLongSet ids = new OrderedLongSet();
    for (int i = 0; i < paths.length; i++)
    {
      long[] nodeIds = paths[i].getNodeIds();
      for (int j = 0; nodeIds != null && j < nodeIds.length; j++)
        ids.add(nodeIds[j]);
    }
    return ids.toArray();
  }

  private static void addAll(TreeSet<Integer> set, int[] values)
  {
    // A null array adds nothing.
    for (int i = 0; values != null && i < values.length; i++)
      set.add(values[i]);
  }

  /**
   * Returns the user data categories needed by the constraint, goal node,
   * cost calculators and link level selector, in ascending order, or null if
   * none is needed.
   */
  static int[] getUserDataCategories(LODNetworkConstraint constraint, LODGoalNode goal,
                                     LinkCostCalculator[] lccs, NodeCostCalculator[] nccs,
                                     LinkLevelSelector lls)
  {
    // The tree set both sorts and removes duplicates; {3, 1} and {1, 2} give {1, 2, 3}.
    TreeSet<Integer> set = new TreeSet<Integer>();
    if (constraint != null)
      addAll(set, constraint.getUserDataCategories());
    if (goal != null)
      addAll(set, goal.getUserDataCategories());
    for (int i = 0; lccs != null && i < lccs.length; i++)
      if (lccs[i] != null)
        addAll(set, lccs[i].getUserDataCategories());
    for (int i = 0; nccs != null && i < nccs.length; i++)
      if (nccs[i] != null)
        addAll(set, nccs[i].getUserDataCategories());
    if (lls != null)
      addAll(set, lls.getUserDataCategories());
    return toArray(set);
  }

  private static int[] toArray(TreeSet<Integer> set)
  {
    // An empty set gives null, not an empty array, so callers test for null.
    if (set.isEmpty())
      return null;
    int[] result = new int[set.size()];
    int i = 0;
    for (Integer v : set)
      result[i++] = v.intValue();
    return result;
  }

  /**
   * Merges two ascending arrays into one ascending array without
   * duplicates; null if both are null or empty.
   */
  static int[] mergeAscendingIntArray(int[] a, int[] b)
  {
    // The order of the input does not matter, because the set sorts the values.
    return mergeIntArray(a, b);
  }

  /**
   * Merges two arrays into one ascending array without duplicates; null if
   * both are null or empty.
   */
  static int[] mergeIntArray(int[] a, int[] b)
  {
    TreeSet<Integer> set = new TreeSet<Integer>();
    addAll(set, a);
    addAll(set, b);
    return toArray(set);
  }

  /**
   * Fills the analysis info for traversing nextLinkId out of node
   * currentNodeId, reached by prevLinkId (Long.MIN_VALUE for none).
   */
  static void setAnalysisInfo(LODAnalysisInfo info, long currentNodeId, long prevLinkId,
                              long nextLinkId, int direction, int[] categories,
                              NetworkExplorer ne)
    throws LODNetworkException
  {
    LogicalNetNode currentNode = ne.getNetNode(currentNodeId, 1, categories);
    LogicalNetLink prevLink = (prevLinkId == Long.MIN_VALUE) ? null : ne.getLink(prevLinkId, categories);
    LogicalNetLink nextLink = ne.getLink(nextLinkId, categories);
    // The next node is whichever end of the link is not the current node, so this works in either
    // travel direction. A loop link gives the current node again.
    long nextNodeId = (nextLink.getStartNodeId() == currentNodeId) ?
      nextLink.getEndNodeId() : nextLink.getStartNodeId();
    info.setCurrentNode(currentNode);
    // The link the search arrived by becomes the current link; it is null at the first node.
    info.setCurrentLink(prevLink);
    info.setNextLink(nextLink);
    info.setNextNode(ne.getNetNode(nextNodeId, 1, categories));
    info.setDirection(direction);
  }

  /**
   * Fills the analysis info for the link at the end of the path where the
   * search started: the first link for a forward search (direction 1), the
   * last link otherwise. Node and link IDs are in travel order.
   */
  static void setAnalysisInfoForStartPoint(LODAnalysisInfo info, long[] nodeIds, long[] linkIds,
                                           int direction, int[] categories, NetworkExplorer ne)
    throws LODNetworkException
  {
    // A forward search starts at index 0; a backward search over 3 links starts at index 2.
    setAnalysisInfoForLink(info, nodeIds, linkIds, (direction == 1) ? 0 : linkIds.length - 1,
                           direction, categories, ne);
  }

  /**
   * Fills the analysis info for the link at the other end of the path: the
   * last link for a forward search (direction 1), the first link otherwise.
   */
  static void setAnalysisInfoForEndPoint(LODAnalysisInfo info, long[] nodeIds, long[] linkIds,
                                         int direction, int[] categories, NetworkExplorer ne)
    throws LODNetworkException
  {
    setAnalysisInfoForLink(info, nodeIds, linkIds, (direction == 1) ? linkIds.length - 1 : 0,
                           direction, categories, ne);
  }

  private static void setAnalysisInfoForLink(LODAnalysisInfo info, long[] nodeIds, long[] linkIds,
                                             int index, int direction, int[] categories,
                                             NetworkExplorer ne)
    throws LODNetworkException
  {
    // nodeIds[index] is the node the link at index leaves, so nodeIds needs at least as many
    // entries as linkIds, and linkIds must not be empty. Index 0 has no previous link.
    long prevLinkId = (index > 0) ? linkIds[index - 1] : Long.MIN_VALUE;
    setAnalysisInfo(info, nodeIds[index], prevLinkId, linkIds[index], direction, categories, ne);
  }
}
