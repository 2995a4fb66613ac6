package oracle.spatial.network.lod;

/**
 * Computes the cost of the link an analysis is about to traverse (the next
 * link of the analysis info).
 */
public interface LinkCostCalculator
{
  /**
   * Uses the next link of the analysis info; the current link is the one the search arrived by.
   */
  double getLinkCost(LODAnalysisInfo analysisInfo);

  /**
   * Returns the user data categories the calculator reads, in ascending
   * order, or null if it reads none.
   */
  int[] getUserDataCategories();
}
