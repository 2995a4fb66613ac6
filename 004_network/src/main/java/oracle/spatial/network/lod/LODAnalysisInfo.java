package oracle.spatial.network.lod;

/**
 * This is the information provided to the analysis classes by the analysis methods
 * so that they can make selection/rejection decisions. 
 */

public class LODAnalysisInfo
{
  //start point of the path
  private HeavyPointOnNet startPoint;

  //end point of the path
  private HeavyPointOnNet endPoint;

  //current network node
  private LogicalNetNode currentNode;

  //next network node, the one being discovered to be added to path
  private LogicalNetNode nextNode;

  //current network link
  private LogicalNetLink currentLink;

  //next network link, the one being discovered to be added to path
  private LogicalNetLink nextLink;

  //current path step number
  private int currentDepth;
  
  //current cost of the path array
  private double[] currentCosts;
   
  //one calc for each component of the cost array
  private LinkCostCalculator[] lccs;

  //node cost calculators, stored but not used here
  private NodeCostCalculator[] nccs;

  //The outputs of the user data access objects for the current node
  private Object[] currentUserObjects;

  //The output of the user data access object for the next link
  private Object nextUserObject;

  //direction of the search
  private int direction;

  /**
   * Constructor
   *
   */
  protected LODAnalysisInfo(LinkCostCalculator[] lccs,
                            NodeCostCalculator[] nccs,
                            int direction)
  {
    // The calculator arrays are stored as given, not copied.
    init(lccs, nccs, direction);
  }

  /**
   * Initializes the reusable LODAnalysisInfo
   */
  protected void init(LinkCostCalculator[] lccs,
                      NodeCostCalculator[] nccs,
                      int direction)
  {
    // init does not clear per-step state. Call reset before reusing an instance for a new search.
    this.lccs = lccs;
    this.nccs = nccs;
    this.direction = direction;
  }

  /**
   * Resets the reusable LODAnalysisInfo
   */
  protected void reset()
  {
    // lccs, nccs and direction survive a reset.
    startPoint = null;
    endPoint   = null;

    currentNode = null;
    nextNode    = null;

    currentLink = null;
    nextLink    = null;

    currentDepth = 0;

    currentCosts = null;
    currentUserObjects = null;
    nextUserObject = null;
  }

  /**
   * Returns the LogicalNode which represents the start node of the search.
   * @return the start node of the search if the start point is a node,
   * null otherwise
   */
  public LogicalNode getStartNode()
  {
    LogicalNode ln = null;
    // startPoint must be set, or this throws. A start point on a link gives null.
    if(startPoint.isNode()){
      ln = startPoint.getNode();
    }
    return ln;
  }

  /**
   * Returns the LogicalNode which represents the end node of the search.
   * @return the end node of the search if the end point is a node,
   * null otherwise
   */
  public LogicalNode getEndNode()
  {
    LogicalNode ln = null;
    if(endPoint.isNode()){
      ln = endPoint.getNode();
    }
    return ln;
  }

  /**
   * Returns the start point on network from which the search is started.
   * @return the start point of the search
   */
  public HeavyPointOnNet getStartPoint()
  {
    return startPoint;
  }

  /**
   * Returns the end point on the network upto which the search is carried out.
   * @return the end point of the search
   */
  public HeavyPointOnNet getEndPoint()
  {
    return endPoint;
  }

  /**
   * Returns the LogicalNetNode representing the current node in the search. 
   * @return the current node in the search
   */
  public LogicalNetNode getCurrentNode()
  {
    return currentNode;
  }

  /**
   * Returns the LogicalNetNode representing the recently discovered node laying
   * on the current node. 
   * @return the next node in the search
   */
  public LogicalNetNode getNextNode()
  {
    return nextNode;
  }

  /**
   * Returns the LogicalNetLink representing the link from the parent to the 
   * current node. 
   * @return the current link in the search
   */
  public LogicalNetLink getCurrentLink()
  {
    return currentLink;
  }

  /**
   * Returns the LogicalNetLink representing the recently discovered link leading 
   * to the next node from the current node.
   * @return the next link in the search
   */
  public LogicalNetLink getNextLink()
  {
    return nextLink;
  }

  /**
   * Returns the current depth of the search
   * @return the current depth of the search
   */
  public int getCurrentDepth()
  {
    return currentDepth;
  }

  /**
   * Returns the depth of the path up to the recently discovered node.
   * @see #getCurrentDepth()
   * @return the tentatively accepted depth of the path
   */
  public int getNextDepth()
  { 
    // A null nextLink means no step toward the next node, so the depth is unchanged.
    return (nextLink != null) ? currentDepth + 1 : currentDepth;
  }

  /**
   * Returns the cost of travelling through the current node. 
   * @return the cost of travelling through the current node
   * 
   */
  public double getCurrentCost()
  {
    // currentCosts must be set first. It is null after reset.
    return currentCosts[0];
  }

  public double[] getCurrentCosts()
  {
    return currentCosts;
  }

  /**
   * Returns the accepted cost of travelling to the recently discovered next node
   * following the recently discovered current node and the link leading to the next 
   * node from the current node
   * @return the accepted cost of travelling through the recently discovered node
   */
  public double getNextCost()
  {

    // The link cost is recomputed on every call. Example: current cost 10 and link cost 3 give 13.
    return (nextLink!=null)? currentCosts[0] + lccs[0].getLinkCost(this) : currentCosts[0];
  }

  /**
   * Returns the accepted cost array of the path upto the recently
   * discovered node. The costs array should not be modified.
   * @return the the accepted cost array upto the recently discovered node
   */
  public double[] getNextCosts()
  {
    // With no next link, the internal array itself is returned, so callers must not modify it.
    // Otherwise each call builds a new array.
    if(nextLink == null)
      return currentCosts;
    else {
      // lccs needs at least as many calculators as there are cost components, one per index.
      double[] costs = new double[currentCosts.length];
      for(int i=0; i<currentCosts.length; i++){
        costs[i] = currentCosts[i] +lccs[i].getLinkCost(this);
      }
      return costs;
    }
  }


  /**
   * Sets the startnode, is called by analyst
   */
  protected void setStartNode(LogicalNode ln)
  {
    // The node is wrapped with no user data.
    startPoint = new HeavyPointOnNet(ln, null);
  }

  /**
   * Sets the endnode, is called by analyst 
   *
   */
  protected void setEndNode(LogicalNode ln)
  {
    endPoint = new HeavyPointOnNet(ln, null);
  }


  /**
   * Sets the startPoint,is called by analyst 
   *
   */
  protected void setStartPoint(HeavyPointOnNet pnn)
  {
    this.startPoint = pnn;
  }


  /**
   * Sets the endPoint,is called by analyst 
   *
   */
  protected void setEndPoint(HeavyPointOnNet pnn)
  {
    this.endPoint = pnn;
  }


  /**
   * Sets the current node in the search
   * @param currentNode the current node in the search
   */
  protected void setCurrentNode(LogicalNetNode currentNode)
  {
    this.currentNode = currentNode;
  }

  /**
   * Sets the recently discovered node laying on the current node. 
   * @param nextNode the next node in the search
   */
  protected void setNextNode(LogicalNetNode nextNode)
  {
    this.nextNode = nextNode;
  }


  /**
   * Sets the current link in the search
   * @param currentLink the current link in the search
   */
  protected void setCurrentLink(LogicalNetLink currentLink)
  {
    this.currentLink = currentLink;
  }

  /**
   * Sets the recently discovered link leading to the next node from
   * the current node.
   * @param nextLink the next link in the search
   */
  protected void setNextLink(LogicalNetLink nextLink)
  {
    this.nextLink = nextLink;
  }

  /**
   * Sets the current depth of the search
   * @param currentDepth the current depth of the search
   */
  protected void setCurrentDepth(int currentDepth)
  {
    this.currentDepth = currentDepth;
  }

  /**
   * Sets the cost of travelling through the current node. 
   * @param cost the cost of travelling through the current node
   */
  protected void setCurrentCost(double cost)
  {
    // A new one-element array is created only when none exists. Otherwise element 0 of the current
    // array is overwritten, including an array supplied through setCurrentCosts.
    if(currentCosts == null) {
      currentCosts = new double[1];
    }
    currentCosts[0] = cost;

  }

  /**
   * Sets the current cost array
   */
  protected void setCurrentCosts(double[] costs)
  {
    // The array is kept, not copied, so setCurrentCost writes into the caller's array.
    this.currentCosts = costs;

  }

  /**
   * Returns the user object obtained from the next link.
   * @return next user object
   */
  public Object getNextUserObject()
  {
    return nextUserObject;
  }

  /**
   * Sets the user object obtained from the next link
   * @param nextUserObject the next user object
   */
  public void setNextUserObject(Object nextUserObject)
  {
    this.nextUserObject = nextUserObject;
  }


  /**
   * Sets the current list of user objects
   * @param currentUserObjects the array of user objects
   */
  protected void setCurrentUserObjects(Object[] currentUserObjects)
  {
    this.currentUserObjects = currentUserObjects;
  }


  /**
   * Returns the user objects obtained from the current node.
   * @return current user objects
   */
  public Object[] getCurrentUserObjects()
  {
    return currentUserObjects;
  }


  /**
   * Returns the direction of the search
   * @return direction of the search
   */
  public int getDirection()
  {
    return direction;
  }


  /**
   * Sets the direction of the search
   * @param direction the direction of the search
   */
  public void setDirection(int direction)
  {
    this.direction = direction;
  }

}
