package oracle.spatial.network.lod;

/**
 * The default link cost calculator. It simply returns the cost of
 * the next link in the path.
 * 
 */
public class DefaultLinkCostCalculator
  implements LinkCostCalculator
{
  /**
   * One shared stateless instance; the constructor is private, so this is the only one.
   */
  private static LinkCostCalculator instance = new DefaultLinkCostCalculator();
  
  private DefaultLinkCostCalculator()
  {
    super();
  }
  
  public static LinkCostCalculator getLinkCostCalculator()
  {
    return instance;
  }
  
  public double getLinkCost(LODAnalysisInfo analysisInfo)
  {
    // A null next link, as at the start of a path, costs 0.
    double dcost=0.0;
    LogicalLink nextLink = analysisInfo.getNextLink();
    if (nextLink != null) 
    {
      dcost = nextLink.getCost(); 
    }
    return dcost;
  }

  public int[] getUserDataCategories() {
    return null;
  }
}
