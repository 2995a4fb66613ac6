package oracle.spatial.network.lod;

/**
 * Estimates the cost between two points of the network, for A* searches and
 * link level selection. The estimate must not exceed the real cost.
 */
public interface HeuristicCostFunction
{
  /**
   * A* treats this as a lower bound; an estimate above the real cost can make it return a path
   * that is not the cheapest.
   */
  double getHeuristicCost(HeavyPointOnNet fromPoint, HeavyPointOnNet toPoint);

  /**
   * Returns the user data categories the function reads, in ascending order,
   * or null if it reads none.
   */
  int[] getUserDataCategories();
}
