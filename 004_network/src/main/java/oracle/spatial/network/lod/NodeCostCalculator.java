package oracle.spatial.network.lod;

/**
 * Computes the cost of the node an analysis is about to reach (the next node
 * of the analysis info).
 */
public interface NodeCostCalculator
{
  /**
   * Returns the cost of the next node of analysisInfo, reading only the categories listed by
   * getUserDataCategories.
   */
  double getNodeCost(LODAnalysisInfo analysisInfo);

  /**
   * Returns the user data categories the calculator reads, in ascending
   * order, or null if it reads none.
   */
  int[] getUserDataCategories();
}
