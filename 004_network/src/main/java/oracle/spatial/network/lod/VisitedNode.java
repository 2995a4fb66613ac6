package oracle.spatial.network.lod;

/**
 * A node reached by an analysis: its costs so far, the link and visited node
 * it was reached from, its depth, the link level and partition it is expanded
 * at, and a user object a constraint attached to it. Visited nodes are
 * ordered by cost.
 */
public interface VisitedNode extends IdentifiablePriorityQueue.Identifiable
{
  long getId();

  /**
   * Costs accumulated so far; visited nodes are ordered by these.
   */
  double[] getCosts();

  /**
   * Returns the ID of the link the node was reached by, Long.MIN_VALUE for a
   * start node.
   */
  long getPrevLink();

  /**
   * The node this one was reached from; together with getPrevLink it traces the path back toward
   * the start.
   */
  VisitedNode getPrevNode();

  int getDepth();

  int getLinkLevel();

  int getPartitionId();

  Object getUserObject();
}
