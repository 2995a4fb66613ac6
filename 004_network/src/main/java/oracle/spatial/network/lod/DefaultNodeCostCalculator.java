package oracle.spatial.network.lod;

/**
 * The default node cost calculator. It simply returns the cost of
 * the current node in the path.
 * 
 */
public class DefaultNodeCostCalculator
  implements NodeCostCalculator
{
  /**
   * One shared stateless instance; the constructor is private, so this is the only one.
   */
  private static NodeCostCalculator instance = new DefaultNodeCostCalculator();
  
  private DefaultNodeCostCalculator()
  {
    super();
  }
  
  public static NodeCostCalculator getNodeCostCalculator()
  {
    return instance;
  }
    
  public double getNodeCost(LODAnalysisInfo analysisInfo)
  {
    // A null current node costs 0, so node costs can be added without checks.
    double dcost=0.0;

    LogicalNode currentNode = analysisInfo.getCurrentNode();
    if (currentNode != null) 
    {
      dcost = currentNode.getCost();
    }
    return dcost;
  }

  public int[] getUserDataCategories() {
    return null;
  }
}
