package oracle.spatial.network.lod;

/**
 * Entry point of the network analyses on a network IO: A* shortest paths,
 * nearest neighbors and reachable or reaching nodes. The link cost
 * calculators set here are used by every analysis that follows.
 */
public class NetworkAnalyst
{
  /** Search method of findReachableNodes and findReachingNodes: breadth first. */
  public static final int BREADTH_FIRST_SEARCH = 1;
  /** Search method of findReachableNodes and findReachingNodes: depth first. */
  public static final int DEPTH_FIRST_SEARCH = 2;

  /**
   * Direction passed to Dijkstra.nearestNeighbors. FORWARD serves nearestNeighbors and BACKWARD
   * serves nearestReachingNeighbors.
   */
  private static final int FORWARD = 1;
  private static final int BACKWARD = 2;

  private NetworkExplorer ne;
  /**
   * By default there is one cost: one link cost calculator with a matching node cost calculator.
   */
  private LinkCostCalculator[] lccs = { DefaultLinkCostCalculator.getLinkCostCalculator() };
  private NodeCostCalculator[] nccs = { DefaultNodeCostCalculator.getNodeCostCalculator() };

  public NetworkAnalyst(NetworkIO networkIO)
  {
    ne = new NetworkExplorer(networkIO);
  }

  public NetworkExplorer getNetworkExplorer()
  {
    return ne;
  }

  /**
   * Sets the link cost calculators (one per cost); every node cost is taken
   * from the node's own cost.
   */
  public void setLinkCostCalculators(LinkCostCalculator[] lccs)
  {
    this.lccs = lccs;
    // The node calculators are rebuilt to the same length as the link calculators, one per cost.
    // Any earlier node calculators are replaced by the default.
    nccs = new NodeCostCalculator[lccs.length];
    for (int i = 0; i < nccs.length; i++)
      nccs[i] = DefaultNodeCostCalculator.getNodeCostCalculator();
  }

  /**
   * A* search: Dijkstra's search ordered by the cost so far plus the
   * heuristic cost from the node to the nearest end point.
   */
  private static class AStar extends Dijkstra
  {
    private HeuristicCostFunction heuristic;

    AStar(NetworkExplorer ne, LinkCostCalculator[] lccs, NodeCostCalculator[] nccs,
          LinkLevelSelector lls, HeuristicCostFunction heuristic)
    {
      super(ne, lccs, nccs, lls);
      this.heuristic = heuristic;
    }

    protected int[] getUserDataCategories()
    {
      return heuristic.getUserDataCategories();
    }

    /**
     * Returns 0 when the node is not found or there are no end points. That node is then ordered
     * by its cost so far alone, as in plain Dijkstra. With several end points the smallest
     * estimate is taken, so estimates of 7 and 3 give 3.
     */
    private double estimate(LogicalNode node, HeavyPointOnNet[] endPoints)
    {
      if (node == null || endPoints == null || endPoints.length == 0)
        return 0;
      // The node is wrapped as a point with no user data, so the heuristic sees only the node.
      HeavyPointOnNet from = new HeavyPointOnNet(node, null);
      double min = Double.POSITIVE_INFINITY;
      for (int i = 0; i < endPoints.length; i++)
        min = Math.min(min, heuristic.getHeuristicCost(from, endPoints[i]));
      return min;
    }

    protected VisitedNode createInitialElement(long id, HeavyPointOnNet point, HeavyPointOnNet[] endPoints,
      double[] costs, long prevLinkId, VisitedNode prevNode, int startPointLinkTraversalRatio, int linkLevel, int partitionId)
    {
      // The base class builds the element first. The A* element copies everything from it and only
      // adds the estimate.
      VisitedNode v = super.createInitialElement(id, point, endPoints, costs, prevLinkId, prevNode,
                                                 startPointLinkTraversalRatio, linkLevel, partitionId);
      LogicalNode node = null;
      try
      {
        // The node is looked up at link level 1, whatever level is being searched. A read failure
        // gives an estimate of 0 rather than ending the search.
        node = ne.getNetNode(id, 1, getUserDataCategories());
      }
      catch (LODNetworkException e)
      {
        node = null;
      }
      return new EstimatedVisitedNode(v, estimate(node, endPoints));
    }

    protected VisitedNode createNextElement(VisitedNode currNode, LODAnalysisInfo analysisInfo, Object misc,
      double newCost, int linkLevel, int partitionId, HeavyPointOnNet[] endPoints, int direction)
    {
      VisitedNode v = super.createNextElement(currNode, analysisInfo, misc, newCost, linkLevel,
                                              partitionId, endPoints, direction);
      // The estimate is taken for the node the search has just stepped to.
      return new EstimatedVisitedNode(v, estimate(analysisInfo.getNextNode(), endPoints));
    }
  }

  /**
   * A visited node ordered by its first cost plus an estimate.
   */
  private static class EstimatedVisitedNode extends AnalysisUtility.DefaultVisitedNode
  {
    private double estimate;

    EstimatedVisitedNode(VisitedNode v, double estimate)
    {
      super(v.getId(), v.getCosts(), v.getPrevLink(), v.getPrevNode(), v.getDepth(),
            v.getLinkLevel(), v.getPartitionId(), v.getUserObject());
      this.estimate = estimate;
    }

    protected double getOrderingCost()
    {
      // Only the first cost gets the estimate. A first cost of 10 with an estimate of 4 orders the
      // node at 14.
      return getCosts()[0] + estimate;
    }
  }

  /**
   * Finds the shortest path between the start and end points with A*.
   *
   * @param heuristic estimate of the cost to an end point; it must never
   *        exceed the real cost
   * @param lls chooses the link level to expand
   * @return the path, or null if the end points cannot be reached
   */
  public LogicalSubPath shortestPathAStar(PointOnNet[] startPoints, PointOnNet[] endPoints,
                                          LODNetworkConstraint constraint,
                                          HeuristicCostFunction heuristic, LinkLevelSelector lls)
    throws LODNetworkException
  {
    // With no selector, the search stays on link level 1.
    if (lls == null)
      lls = new DummyLinkLevelSelector(1);
    // A new search is built on each call with the calculators set at that moment.
    return new AStar(ne, lccs, nccs, lls, heuristic).shortestPath(startPoints, endPoints, constraint);
  }

  private LogicalSubPath[] neighbors(PointOnNet[] points, int k, int linkLevel, final int targetLinkLevel,
                                     LODNetworkConstraint constraint, final LODGoalNode goal, int direction)
    throws LODNetworkException
  {
    // Wraps the caller's goal. A node is accepted only if it has links of targetLinkLevel or above
    // and the caller's goal, if any, also accepts it. With a target of 2, a node whose highest
    // link level is 1 is rejected even if the goal accepts it.
    LODGoalNode levelGoal = new LODGoalNode()
      {
        public boolean isGoal(LogicalNetNode node)
        {
          return node.getMaxLinkLevel() >= targetLinkLevel && (goal == null || goal.isGoal(node));
        }

        public int[] getUserDataCategories()
        {
          // The user data categories come from the caller's goal, or none when there is no goal.
          return (goal == null) ? null : goal.getUserDataCategories();
        }
      };
    // Only links of linkLevel are expanded; targetLinkLevel matters only in the goal test.
    Dijkstra dijkstra = new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(linkLevel));
    LogicalLightSubPath[] found = dijkstra.nearestNeighbors(points, k, direction, constraint, levelGoal, true);
    LogicalSubPath[] result = new LogicalSubPath[found.length];
    for (int i = 0; i < found.length; i++)
      result[i] = (LogicalSubPath)found[i];
    return result;
  }

  /**
   * Finds the k nodes nearest to the points, expanding links of linkLevel
   * and accepting only nodes with links of targetLinkLevel or above that the
   * goal (if any) accepts.
   *
   * @return the paths from the points to the neighbors, nearest first
   */
  public LogicalSubPath[] nearestNeighbors(PointOnNet[] points, int k, int linkLevel, int targetLinkLevel,
                                           LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(points, k, linkLevel, targetLinkLevel, constraint, goal, FORWARD);
  }

  /**
   * Like nearestNeighbors, for the k nodes that reach the points at the
   * least cost.
   *
   * @return the paths from the neighbors to the points, nearest first
   */
  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet[] points, int k, int linkLevel, int targetLinkLevel,
                                                   LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(points, k, linkLevel, targetLinkLevel, constraint, goal, BACKWARD);
  }

  private BreadthFirstSearch search(int searchMethod)
  {
    // Any value other than DEPTH_FIRST_SEARCH, including an unknown one, gives breadth-first
    // search.
    if (searchMethod == DEPTH_FIRST_SEARCH)
      return new DepthFirstSearch(ne, lccs, nccs);
    return new BreadthFirstSearch(ne, lccs, nccs);
  }

  /**
   * Finds the nodes reachable from a node at a link level.
   *
   * @param searchMethod BREADTH_FIRST_SEARCH or DEPTH_FIRST_SEARCH
   * @return the reachable nodes (without the start node) that the goal, if
   *         any, accepts, in the order they were found
   */
  public OrderedLongSet findReachableNodes(int searchMethod, long nodeId, int linkLevel,
                                           LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return search(searchMethod).findReachableNodes(nodeId, linkLevel, constraint, goal);
  }

  /**
   * Finds the nodes that reach a node at a link level.
   *
   * @param searchMethod BREADTH_FIRST_SEARCH or DEPTH_FIRST_SEARCH
   * @return the reaching nodes (without the node itself) that the goal, if
   *         any, accepts, in the order they were found
   */
  public OrderedLongSet findReachingNodes(int searchMethod, long nodeId, int linkLevel,
                                          LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return search(searchMethod).findReachingNodes(nodeId, linkLevel, constraint, goal);
  }
}
