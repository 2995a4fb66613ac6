package oracle.spatial.network.lod;

/**
 * Chooses the link level at which an analysis expands the next node.
 */
public interface LinkLevelSelector
{
  /**
   * Returns the link level to expand; a value below 1 stops the expansion.
   */
  int getLinkLevelToExpand(LODAnalysisInfo analysisInfo) throws LODNetworkException;

  /**
   * Prepares the selector for a new analysis between the given point sets.
   */
  void reset(HeavyPointOnNet[][] points) throws LODNetworkException;

  /**
   * Returns the user data categories the selector reads, in ascending order,
   * or null if it reads none.
   */
  int[] getUserDataCategories();
}
