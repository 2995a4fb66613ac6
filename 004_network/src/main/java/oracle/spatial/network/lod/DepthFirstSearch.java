package oracle.spatial.network.lod;

import java.util.Stack;

import oracle.spatial.util.Logger;

/**
 * Reuses the breadth-first search helpers but visits nodes in stack (LIFO) order.
 */
class DepthFirstSearch extends BreadthFirstSearch 
{
  private static final Logger logger =  
    Logger.getLogger(DepthFirstSearch.class.getName());
    
    /**
   * Constructs a depth first search algorithm
   * @param networkHandler The NetworkExplorer
   * @param lccs An array of LinkCostCalculators
   * @param nccs An array of NodeCostCalculators
   */
  DepthFirstSearch(NetworkExplorer networkHandler, 
    LinkCostCalculator[] lccs, NodeCostCalculator[] nccs)
  {
    super(networkHandler, lccs, nccs);
  }

  /**
   * Finds the nodes connected to input node.
   */
  @Override
  protected OrderedLongSet
    findConnectedNodes(long nodeId, int startLevel, int followDirection,
                       boolean includeStart, LODNetworkConstraint constraint,
                       LODGoalNode goalNode) throws LODNetworkException
  {
    // The constraint is reset so that state left over from a previous search does not carry into
    // this one.
    if (constraint != null) {
      // reset the constraint objects.
      constraint.reset();
    }
    // Set of Node ids to be returned
    OrderedLongSet connectedNodes = new OrderedLongSet();

    // Stack from where nodes to be visited are picked.
    // At start the stack has only the input node.
    Stack<Long> nodeStack = new Stack<Long>();

    LongHashMap<VisitedNode> visited = new LongHashMap<VisitedNode>(16);

    LODAnalysisInfo analysisInfo =
      new LODAnalysisInfo(this.lccs, this.nccs, followDirection);

    // check if start node is good
    int[] catgs = 
      AnalysisUtility.getUserDataCategories(constraint, goalNode, 
        this.lccs, this.nccs, null);
    LogicalNetNode startNode = this.ne.getNetNode(nodeId, startLevel, catgs);
    if (startNode == null) {
      throw new NodeNotFoundException("Start node "+
        nodeId + " cannot be found.");
    }
    LogicalNode node = startNode.toStandAloneNode();
    
    // An inactive start node gives an empty set, even when includeStart is true.
    if (startNode.isActive() == false) {
      return connectedNodes;
    }

    // The start node is recorded as visited with its initial costs before any neighbour is
    // expanded; the neighbour costs build on that entry.
    initialize(node, visited, constraint, analysisInfo);

    nodeStack.push(Long.valueOf(nodeId));

    // Pop a node from stack, and add all its un-visited neighbour to the stack
    // Stop when there are no node left in the stack.
    while (!nodeStack.isEmpty()) 
    {
      addConnectedNodes(connectedNodes, nodeStack, startLevel, catgs,
        visited, analysisInfo, constraint, goalNode, followDirection);
    }
    if (!includeStart) {
      // The start node is removed only at the end, because connectedNodes also serves as the
      // visited set during the walk.
      connectedNodes.remove(nodeId);
    }
    return connectedNodes;
  }

  /**
   * Pops one node, adds it to the result and pushes its qualifying neighbours. A node can be
   * pushed more than once before it is popped.
   */
  private void addConnectedNodes(OrderedLongSet connectedNodes, 
    Stack<Long> nodeStack, int startVertexLevel, int[] catgs,
    LongHashMap<VisitedNode> visited, LODAnalysisInfo analysisInfo, 
    LODNetworkConstraint constraint, LODGoalNode goalNode, int followDirection) 
  throws LODNetworkException
  {

    //next node id is popped from the top of the stack
    long nodeId = nodeStack.pop().longValue();
   
    // The node is looked up through its partition at the start level, which may load that
    // partition into the cache.
    int pid = this.ne.getNodePartitionId(nodeId, startVertexLevel);
    LogicalPartition partition = 
      this.ne.getPartition(pid, startVertexLevel, catgs);
    LogicalNetNode lN = partition.getNode(nodeId);

    if ((goalNode != null) && goalNode.isGoal(lN)) {
    }
    // Add the Node to the Connected Node list
    connectedNodes.add(nodeId);
    
     
    if (constraint != null) {
      // The constraint is evaluated against this node's state, so the analysis info must point at
      // it before any neighbour is checked.
      setCurrentAnalysisInfo(partition, lN, visited, analysisInfo, constraint);
    }
    
    //push all the adjacent nodes onto the stack
    addAdjacentNodeIds(lN, followDirection, true, connectedNodes,
      nodeStack, constraint, analysisInfo, visited);
  }

  
  private void addAdjacentNodeIds(LogicalNetNode lN, int followDirection,
    boolean checkIfVisited, OrderedLongSet connectedNodes, 
    Stack<Long> nodeStack, LODNetworkConstraint constraint,
    LODAnalysisInfo analysisInfo, LongHashMap<VisitedNode> visited)
  throws LODNetworkException
  {
    LogicalNetLink[] incidentLinks = null;
    
    double currentCosts[] = null;
    int currentDepth = 0;
    
    if (constraint != null) {
      currentCosts = analysisInfo.getCurrentCosts();
      currentDepth = analysisInfo.getCurrentDepth();
    }

    // Direction 0 follows all incident links, 1 follows outgoing links and 2 follows incoming
    // links; any other value follows no links.
    switch (followDirection)
    {
      case 0:
        incidentLinks = lN.getIncidentLinks(false);
        break;
      case 1:
        incidentLinks = lN.getOutLinks(false);
        break;
      case 2:
        incidentLinks = lN.getInLinks(false);
        break;
    }
    
    if (incidentLinks == null) {
      return;
    }
    
    for (int i=0; i < incidentLinks.length; i++) {
      LogicalNetLink nlink = incidentLinks[i];
      if (nlink == null || (checkIfVisited && !nlink.isActive())) {
        continue;
      }
      //Find the adjacent node of incidentLinks[i] that is not equal to sourceNode
      LogicalNetNode adjNode = null;
      // For an undirected walk the neighbour is whichever end of the link is not lN.
      if(nlink.getStartNodeId() == lN.getId())
      {
        adjNode = nlink.getEndNode();
      }
      else
      {
        adjNode = nlink.getStartNode();
      }
      
      // Only nodes that are not yet in the result are pushed. This membership test is what keeps
      // the walk from looping.
      if(adjNode.isActive() && !connectedNodes.contains(adjNode.getId()))//if not already visited
      {
        if (constraint != null) {
          analysisInfo.setNextLink(nlink);
          analysisInfo.setNextNode(adjNode);
        }
        boolean satisfied = (constraint == null) ||
          constraint.isSatisfied(analysisInfo);
        if (satisfied) {
          if (constraint != null) {
            // Only the first path that reaches a node sets its costs and parent; later paths do
            // not overwrite them.
            if (!visited.containsKey(adjNode.getId())) {
              // If this is the first time node is reached, then set visited
              // node info
              long adjNodeId = adjNode.getId();
              int adjPid = this.ne.getNodePartitionId(adjNodeId, 1);
              Object nodeUserObject = null;
              if (analysisInfo != null) {
                nodeUserObject = analysisInfo.getNextUserObject(); 
              }
              // For each cost array slot the cost is current + node cost + link cost; for example
              // 5 + 0 + 2.5 gives 7.5.
              double[] initialCosts = new double[currentCosts.length];
              for (int j=0; j < initialCosts.length; j++) {
                initialCosts[j] =
                  currentCosts[j] +(this.nccs[j].getNodeCost(analysisInfo)) +
                                   (this.lccs[j].getLinkCost(analysisInfo));
              }  
              AnalysisUtility.DefaultVisitedNode vnode = 
                new AnalysisUtility.DefaultVisitedNode(
                  adjNodeId, initialCosts,
                  nlink.getId(), visited.get(lN.getId()),
                  currentDepth + 1, 1, adjPid, nodeUserObject);
              visited.put(adjNode.getId(), vnode);
            }
          }
          nodeStack.push(Long.valueOf(adjNode.getId()));
        }
      }
    }
  }

}
