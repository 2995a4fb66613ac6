package oracle.spatial.network.lod;

/**
 * DynamicLinkLevelSelector is used to select the link level to be expanded
 * based on the heuristic costs between the points of the analysis and the
 * costs from these points to their nearest high level neighbors.
 * Other than those already specified in the LODAnalysisInfo and the
 * LinkLevelSelector interface the following methods are of interest:
 * 
 * Constructor(analyst, maxLinkLevel, costFunction, overallCostThresholds, numHighLevelNeighbors, costMultiplier, lodNetworkConstraint):
 * analyst : the network analyst to be used to find neighboring nodes
 * maxLinkLevel : maximum link level to be selected
 * costFunction : cost function to be used to calculate heuristic 
 *                costs between nodes
 * overallCostThresholds : cost thresholds to be used for maxLinkLevel selection
 *                           as described later on
 * numHighLevelNeighbors : number of neighbors in the next higher level
 *                           to be found
 * costMultiplier : multiplier to be multiplied with the nth neighbor cost
 *                           to obtain the cost thresholds
 * lodNetworkConstraint : the constraint to be applied to the analysis
 * 
 * getLinkLevelToExpand(analysisInfo):
 * Returns the link level to be selected based on current point on network
 * information provided.
 * 
 * 
 * If overall cost thresholds are given, the maximum heuristic cost among
 * all point pairs (including all intermediate points) is compared with
 * them, and maxLinkLevel is lowered to the first level whose threshold is
 * greater than that cost.
 * 
 * For each point and each link level below maxLinkLevel, a cost threshold
 * is calculated as costMultiplier times the cost to the nth nearest high
 * level neighbor of that point.
 * 
 * If the heuristic cost between the next node and a point is less than
 * the threshold of a level, the expansion around that point is limited
 * to that level.
 */
public class DynamicLinkLevelSelector implements LinkLevelSelector
{
  /**
   * Returned only when no source or target threshold limits the level and the next node's maximum
   * link level is below maxLinkLevel.
   */
  public final static int UNKNOWN_LINK_LEVEL = -1;

  //the network analyst to be used to search for neighboring nodes
  private NetworkAnalyst analyst;

  //start-intermediate-end points
  private HeavyPointOnNet[][] points;

  //maximum link level to be selected
  private int maxLinkLevel = 1;

  //maximum link level given at construction
  private int configuredMaxLinkLevel = 1;

  //heuristic cost function to be used
  private HeuristicCostFunction costFunction = null;

  //overall cost thresholds
  private double[] overallCostThresholds = null;

  //costs to nth high level neighbor for each point to calculate cost thresholds
  private double costThresholds[][] = null;

  //number of closest neighbors to be searched in the next higher levels
  private int numHighLevelNeighbors = 4;

  //multiplier to be multiplied with the cost to
  //nth high level neighbor
  private double costMultiplier = 1.5;

  //constraint to be applied to the analysis
  private LODNetworkConstraint constraint;

  /**
   * Constructor
   * @param analyst the network analyst to be used to search for neighboring nodes
   * @param maxLinkLevel maximum link level to be selected
   * @param costFunction heuristic cost function to be used
   * @param overallCostThresholds overall cost thresholds
   * @param numHighLevelNeighbors number of closest neighbors to be searched in the next higher levels
   * @param costMultiplier multiplier to be multiplied with the cost to nth high level neighbor
   * @param constraint constraint to be applied to the analysis
   */
  public DynamicLinkLevelSelector(NetworkAnalyst analyst, int maxLinkLevel,
                               HeuristicCostFunction costFunction, double[] overallCostThresholds, 
                               int numHighLevelNeighbors, double costMultiplier, 
                               LODNetworkConstraint constraint)
    throws LODNetworkException
  {
    this.analyst = analyst;
    this.maxLinkLevel = maxLinkLevel;
    this.configuredMaxLinkLevel = maxLinkLevel;
    this.costFunction = costFunction;
    this.overallCostThresholds = overallCostThresholds;
    this.numHighLevelNeighbors = numHighLevelNeighbors;
    this.costMultiplier = costMultiplier;
    this.constraint = constraint;
  }
  
  /**
   * Resets the analyzer to a new set of points
   * @param points set of points
   */
  public void reset(HeavyPointOnNet[][] points) throws LODNetworkException
  {
    this.points = points;
    maxLinkLevel = configuredMaxLinkLevel;
    // maxLinkLevel must be at least 1 here, or the array size is negative. The rows are sized
    // before any lowering below, so later code uses only the columns under the final maxLinkLevel.
    costThresholds = new double[points.length][maxLinkLevel-1];

    HeavyPointOnNet[] startPoints = null;
    if(points.length > 0)
      startPoints =  points[0];
    HeavyPointOnNet[] endPoints = null;
    if(points.length > 1)
      endPoints =  points[points.length-1];
    
    // Fewer than two point sets means there is no end set, so every expansion uses level 1.
    if(startPoints == null || startPoints.length == 0 || 
       endPoints == null || endPoints.length == 0 ) {
      //there is no start point or end point hence do no handle this
      maxLinkLevel = 1;
      return;
    }

    if(overallCostThresholds != null && overallCostThresholds.length > 0) {
      // There are at least two point sets here, so at least one pair is measured and maxCost ends
      // up a real cost.
      double maxCost = Double.NEGATIVE_INFINITY;
      
      for(int i=0; i<points.length; i++) {
        //start at next point to avoid calculating symmetric distances
        for(int j=i+1; j<points.length; j++) {
          // Only the first point of each set is measured.
          double cost = costFunction.getHeuristicCost(points[i][0], points[j][0]);
          if(cost > maxCost)
            maxCost = cost;
        }
      }

      // The loop only ever lowers maxLinkLevel. Example: thresholds {10, 50}, maxLinkLevel 3,
      // maxCost 30: 30 is not below 10, but it is below 50, so maxLinkLevel becomes 2. If no
      // threshold exceeds maxCost, the level is unchanged.
      for(int i=1; i<maxLinkLevel && i <= overallCostThresholds.length; i++) {
        //overallCostThresholds[0] : link level 1 to be expanded
        //overallCostThresholds[1] : link level 2 to be expanded
        //overallCostThresholds[2] : link level 3 to be expanded etc.
        if(maxCost < overallCostThresholds[i-1]) {
          maxLinkLevel = i;
          break;
        }
      }
    }
    
    if(maxLinkLevel == 1) {
      //do not dynamically find high level link levels,
      //just select level 1 everywhere
      return;
    }
    
    // Column j-1 of row i holds point set i's threshold for level j, for j from 1 to
    // maxLinkLevel-1.
    for(int i=0; i<points.length; i++) {
      for(int j=1; j<maxLinkLevel; j++) {
        LogicalSubPath[] neighbors = null;
        //compute cost to nth neighbor at level j for point i
        if(i == 0) {
          //the start point searches forward, the other points
          //search backward
          neighbors = analyst.nearestNeighbors(points[i], numHighLevelNeighbors, j, j+1, 
                                               constraint, null);
        } else {
          neighbors = analyst.nearestReachingNeighbors(points[i], numHighLevelNeighbors, j, j+1, 
                                                       constraint, null);
        }
        
        // If fewer than numHighLevelNeighbors neighbors come back, the threshold stays infinite.
        // Every cost is then below it, so that point caps expansion at level j.
        costThresholds[i][j-1] = Double.POSITIVE_INFINITY;
        if(neighbors != null && neighbors.length == numHighLevelNeighbors) {
          // The last neighbor is taken as the nth. Example: multiplier 1.5 and a 4th-neighbor cost
          // of 20 give a threshold of 30.
          costThresholds[i][j-1] = costMultiplier*neighbors[neighbors.length-1].getCosts()[0];
        }
      }
    }

  }

  /**
   * Returns the link level to be expanded at the current iteration of the analysis
   * based on the supplied analysis info
   * @param analysisInfo the LODAnalysisInfo object that can be queried to determine
   * information about the analysis including the current network node, link and 
   * the node, link to be expanded
   * @return the link level to be expanded, or 
   * DynamicLinkLevelSelector.UNKNOWN_LINK_LEVEL if the next node does not
   * support the maximum link level
   */
  public int getLinkLevelToExpand(LODAnalysisInfo analysisInfo) throws LODNetworkException
  {
    // reset leaves maxLinkLevel at 1 when a start or end set is missing or when the overall
    // thresholds lowered it to 1.
    if(maxLinkLevel == 1) {
      //only level 1 is selected
      return 1;
    }

    // reset must have run first. This method reads points and costThresholds without setting them.
    HeavyPointOnNet[] startPoints = null;
    if(points.length > 0)
      startPoints =  points[0];
    HeavyPointOnNet[] endPoints = null;
    if(points.length > 1)
      endPoints =  points[points.length-1];
    
    if(startPoints == null || startPoints.length == 0 || 
       endPoints == null ||  endPoints.length == 0) {
      //there is no start point or end point hence do not handle this
      return 1;
    }

    LogicalNode nextNode = analysisInfo.getNextNode();
    LogicalLink nextLink = analysisInfo.getNextLink();
    LogicalNetNode currentNode = analysisInfo.getCurrentNode(); 
    LogicalLink currentLink = analysisInfo.getCurrentLink();
    
    // Any missing node or link in the analysis info falls back to level 1.
    if(startPoints == null || startPoints.length == 0 || 
       endPoints == null ||  endPoints.length == 0 || 
       nextNode == null || nextLink == null ||
       currentNode == null || currentLink == null ) {
      return 1;
    }

    //whether to prevent level increase because start or target points are close to
    //some neighbor at that level
    boolean highLevelPreventedForTarget = false;
    boolean highLevelPreventedForSource = false;

    //lowest level allowed by the target and source thresholds
    int minAllowedLevelForTarget = maxLinkLevel;
    int minAllowedLevelForSource = maxLinkLevel;

    //wrap the next node in a HeavyPointOnNet to be able to use 
    //getHeuristicCost method.
    HeavyPointOnNet tmpTargetPoint = new HeavyPointOnNet(nextNode, null);
    
    //start at 1 to exclude the start point
    for(int i=1; i<points.length; i++) {
      // Null or empty point sets are skipped. Every set after the start, intermediate and end
      // alike, is compared against its own row.
      if(points[i] == null || points[i].length <= 0)
        continue;
      //assume only one point for each point set
      double cost = costFunction.getHeuristicCost(tmpTargetPoint, points[i][0]);
      //minimum level allowed for next node
      for(int j=1; j<maxLinkLevel; j++) {
        // Only the lowest level whose threshold exceeds the cost counts, so thresholds need not
        // grow with the level.
        if(cost < costThresholds[i][j-1]) {
          //the level to be expanded is too high for selection from 
          //next node threshold
          highLevelPreventedForTarget = true;
          // The tightest cap over all points wins. Example: one point caps at 3 and another at 2,
          // giving 2.
          minAllowedLevelForTarget = (j < minAllowedLevelForTarget) ? j : minAllowedLevelForTarget;
          // No level is lower than 1, so the remaining points cannot change the result.
          if(minAllowedLevelForTarget == 1) {
            //if disallowed for level 1 
            return 1;
          }
          break;
        }
      }
    }

    //calculate the predictive distance
    double cost = costFunction.getHeuristicCost(startPoints[0], tmpTargetPoint);

    // The start point uses row 0. There is no early return here because the target cap may be
    // lower.
    for(int j=1; j<maxLinkLevel; j++) {
      if(cost < costThresholds[0][j-1]) {
        //the level to be expanded is too high for selection from next node threshold
        highLevelPreventedForSource = true;
        minAllowedLevelForSource = (j < minAllowedLevelForSource) ? j : minAllowedLevelForSource;
        break;
      }
    }

    //the maximum link level that current link & node can support
    int maxSupportedLevel = Math.min(Math.min(nextNode.getMaxLinkLevel(),
                                          nextLink.getLevel()),
                                   currentLink.getLevel());

    // Once any cap applies, the result is also clipped to the lowest level supported by the next
    // node, the next link and the current link. Example: source cap 3, target cap 2 and supported
    // level 1 give 1.
    if(highLevelPreventedForSource && !highLevelPreventedForTarget)
      return Math.min(minAllowedLevelForSource, maxSupportedLevel);
    else if(!highLevelPreventedForSource && highLevelPreventedForTarget)
      return Math.min(minAllowedLevelForTarget, maxSupportedLevel);
    else if(highLevelPreventedForSource && highLevelPreventedForTarget)
      return Math.min(Math.min(minAllowedLevelForSource, minAllowedLevelForTarget), 
                      maxSupportedLevel);
    else {
      // With no cap, maxLinkLevel is returned without clipping to the link levels. Only the next
      // node's maximum is checked.
      if(nextNode.getMaxLinkLevel() < maxLinkLevel)
        return UNKNOWN_LINK_LEVEL;
      else
        return maxLinkLevel;
    }
  }
  
  /**
   * This calculator requires access to the respective logical nodes of current
   * and next point on the network
   * @return true 
   */
  public boolean requiresAnalysisInfo()
  {
    //this calculator requires access to the respective logical nodes of
    //current and next point on the network
    return true;
  }
  
  /**
   * Returns the user data categories to be queried via DAO object.
   * @return the categories of user data to be queried via DAO object. The indices
   * of the categories correspond to the indices of the selectivities of those
   * categories.
   */
  public int[] getUserDataCategories()
  {
    // costFunction must be non-null here.
    return costFunction.getUserDataCategories();
  }
}
