package oracle.spatial.network.lod;

/**
 * Summary of a path: its end nodes, first and last links, counts and costs.
 */
public interface LogicalLightPath extends UserDataHolder
{
  long getStartNodeId();

  long getEndNodeId();

  /**
   * Returns the first link ID, Long.MIN_VALUE if the path has no links.
   */
  long getFirstLinkId();

  /**
   * Returns the last link ID, Long.MIN_VALUE if the path has no links.
   */
  long getLastLinkId();

  int getNumberOfNodes();

  int getNumberOfLinks();

  /**
   * Returns the costs, one per cost calculator; index 0 is the primary cost.
   */
  double[] getCosts();

  /**
   * Replaces every cost at once; index 0 is still the primary cost.
   */
  void setCosts(double[] costs);
}
