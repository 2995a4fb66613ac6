package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Stack;

import oracle.spatial.util.Logger;

/**
 * LOD label setting network algorithm class
 */
abstract class LabelSettingAlgorithm {
  private static final Logger logger = Logger.getLogger(LabelSettingAlgorithm.class.getName());

  /** An array of link cost calculators. */
  protected LinkCostCalculator[] lccs;
  /** An array of node cost calculators. */
  protected NodeCostCalculator[] nccs;
  /** A network explorer */
  protected NetworkExplorer ne;
  /** A link level selector */
  protected LinkLevelSelector lls;
  /** The analysis data from the previous stage. */
  protected LODAnalysisInfo initialAnalysisInfo;

  public LabelSettingAlgorithm(NetworkExplorer ne, 
                               LinkCostCalculator[] lccs, 
                               NodeCostCalculator[] nccs,
                               LinkLevelSelector lls) {
    this.ne = ne;
    this.lccs = lccs;
    this.nccs = nccs;
    this.lls = lls;
  }

  /**
   * Fills analysisInfo for a node about to be expanded. When an initial analysis info from an
   * earlier stage is set, combinedAnalysisInfo also receives the same state added on top of that
   * stage, so constraints see the whole route and not just this search.
   */
  private void setAnalysisInfoForCurrNode(VisitedNode visitedNode, 
                                          LogicalNetLink currentLink,
                                          LogicalNetNode currentNode, 
                                          LODAnalysisInfo analysisInfo,
                                          LODAnalysisInfo combinedAnalysisInfo,
                                          LODNetworkConstraint constraint) {
    if(analysisInfo != null) {
      analysisInfo.setCurrentLink(currentLink);
      analysisInfo.setCurrentNode(currentNode);
      analysisInfo.setCurrentCosts(visitedNode.getCosts());
      // Depth is the number of links traversed, so a node reached after two links reports depth 3
      // here. This counts the link now being looked at.
      analysisInfo.setCurrentDepth(visitedNode.getDepth()+1);

      if(constraint != null && constraint.getNumberOfUserObjects() > 0) {
        int count = constraint.getNumberOfUserObjects();
        ArrayList userObjects = new ArrayList();
        VisitedNode toSet = visitedNode;
        // Walks back through previous nodes for at most count entries. Inserting at index 0 puts
        // the objects in path order, oldest first. On a path shorter than count, the list simply
        // holds fewer objects.
        for(int objCount=0; objCount<count && toSet!=null; objCount++) {
          userObjects.add(0, toSet.getUserObject());
          toSet = toSet.getPrevNode();
        }
        analysisInfo.setCurrentUserObjects(userObjects.toArray(new Object[0]));
      }

      if(initialAnalysisInfo != null) {
        if(currentLink != null) {
          combinedAnalysisInfo.setCurrentLink(currentLink);
        } else {
          // A null link means the search is still at its own start point, so the current link of
          // the earlier stage stands in for it.
          combinedAnalysisInfo.setCurrentLink(initialAnalysisInfo.getCurrentLink());
        }
        if(currentNode != null) {
          combinedAnalysisInfo.setCurrentNode(currentNode);
        } else {
          combinedAnalysisInfo.setCurrentNode(initialAnalysisInfo.getCurrentNode());
        }

        double[] toUseCosts = visitedNode.getCosts();
        // The costs are copied rather than summed in place, because the visited node's own array
        // must keep its local value.
        double[] combinedCosts = new double[toUseCosts.length];
        System.arraycopy(toUseCosts, 0, combinedCosts, 0, toUseCosts.length);
        if(initialAnalysisInfo.getCurrentCosts() != null) {
          // Costs are added index by index, so the earlier stage's array must be at least as long
          // as lccs. For example, local {4, 1} plus earlier {10, 2} gives {14, 3}.
          for(int costCount = 0; costCount < combinedCosts.length; costCount++)
            combinedCosts[costCount] += initialAnalysisInfo.getCurrentCosts()[costCount];
        }
        combinedAnalysisInfo.setCurrentCosts(combinedCosts);

        combinedAnalysisInfo.setCurrentDepth(visitedNode.getDepth()+1+
                                             initialAnalysisInfo.getCurrentDepth());
        Object[] toUseObjects = analysisInfo.getCurrentUserObjects();
        Object[] initialUserObjects = initialAnalysisInfo.getCurrentUserObjects();
        if(toUseObjects != null && initialUserObjects != null) {
          // Earlier-stage objects come first, then this search's objects, keeping the combined
          // list in path order.
          Object[] combinedObjects = new Object[toUseObjects.length+initialUserObjects.length];
          System.arraycopy(initialUserObjects, 0, combinedObjects, 0, initialUserObjects.length);
          System.arraycopy(toUseObjects, 0, combinedObjects, initialUserObjects.length,
                           toUseObjects.length);
          combinedAnalysisInfo.setCurrentUserObjects(combinedObjects);
        } else {
          // If either side has no objects, only this search's objects are used, and that value may
          // itself be null.
          combinedAnalysisInfo.setCurrentUserObjects(toUseObjects);
        }
      } // if(initialAnalysisInfo != null)
    }
  }

  private void setAnalysisInfoForNextNode(LogicalNetLink nextLink, LogicalNetNode nextNode, 
                                          LODAnalysisInfo analysisInfo,
                                          LODAnalysisInfo combinedAnalysisInfo) {
    if(analysisInfo != null) {
      analysisInfo.setNextNode(nextNode);
      analysisInfo.setNextLink(nextLink);
      if(initialAnalysisInfo != null) {
        combinedAnalysisInfo.setNextNode(nextNode);
        combinedAnalysisInfo.setNextLink(nextLink);
      }
    }
  }

  /**
   * Resets the analysis info for a start point that lies on a link, before any link has been
   * traversed. Costs are zero and depth is 0. The combined info inherits the earlier stage's
   * costs, depth and user objects.
   */
  private void setStartPointAnalysisInfo(LogicalNetLink startPointLink, LogicalNetLink endLink, 
                                         LogicalNetNode startNode, LogicalNetNode endNode, 
                                         LODAnalysisInfo analysisInfo,
                                         LODAnalysisInfo combinedAnalysisInfo, 
                                         LODNetworkConstraint constraint) {
    if(analysisInfo != null) {
      // There is no current link yet. The link under the start point is reported as the next link,
      // with endNode as the next node.
      analysisInfo.setCurrentLink(null);
      analysisInfo.setCurrentNode(startNode);
      analysisInfo.setNextNode(endNode);
      analysisInfo.setNextLink(endLink);
      analysisInfo.setCurrentCosts(new double[lccs.length]);
      analysisInfo.setCurrentDepth(0);

      if(constraint != null && constraint.getNumberOfUserObjects() > 0) {
        // An empty array, not null, so constraints that count user objects see zero objects on the
        // start link.
        analysisInfo.setCurrentUserObjects(new Object[0]);
      }
      if(initialAnalysisInfo != null) {
        if(startPointLink != null) {
          combinedAnalysisInfo.setCurrentLink(startPointLink);
        } else {
          combinedAnalysisInfo.setCurrentLink(initialAnalysisInfo.getCurrentLink());
        }
        if(startNode != null) {
          combinedAnalysisInfo.setCurrentNode(startNode);
        } else {
          combinedAnalysisInfo.setCurrentNode(initialAnalysisInfo.getCurrentNode());
        }

        combinedAnalysisInfo.setNextNode(endNode);
        combinedAnalysisInfo.setNextLink(endLink);

        // The array is sized by lccs.length, so a longer earlier-stage array would throw here,
        // while a shorter one leaves the tail at zero.
        double[] combinedCosts = new double[lccs.length];
        double[] costsUsed = initialAnalysisInfo.getCurrentCosts();
        if(costsUsed != null)
          System.arraycopy(costsUsed, 0, combinedCosts, 0, costsUsed.length);
        combinedAnalysisInfo.setCurrentCosts(combinedCosts);

        combinedAnalysisInfo.setCurrentDepth(initialAnalysisInfo.getCurrentDepth());
        if(constraint != null && constraint.getNumberOfUserObjects() > 0) {
          Object[] currUserObjects = initialAnalysisInfo.getCurrentUserObjects();
          if(currUserObjects != null) {
            // A copy is stored, so later changes to the combined array do not reach back into the
            // earlier stage's info.
            Object[] objects = new Object[currUserObjects.length];
            System.arraycopy(currUserObjects, 0, objects, 0, currUserObjects.length);
            combinedAnalysisInfo.setCurrentUserObjects(objects);
          }
        }
      } // if(initialAnalysisInfo != null)
    }
  }

  /**
   * Sets initial analytical information
   * @param info initial analytical information
   */
  public void setInitialAnalysisInfo(LODAnalysisInfo info)
  {
    initialAnalysisInfo = info;
  }

  /**
   * Converts PointOnNet array to a string
   * @param pointsOnNet PointOnNet array
   * @return a string of PointOnNet array
   * @throws LODNetworkException
   */
  protected String PointArrayToString(PointOnNet[] pointsOnNet) throws LODNetworkException {
    try {
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      for(int i=0; i<pointsOnNet.length; i++) {
        sb.append(pointsOnNet[i]);
        if(i<pointsOnNet.length-1) sb.append(", ");
      }
      sb.append(']');

      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Initialize internal data structure.
   *
   * @param startNodesOnNet start nodes
   * @param endNodesOnNet end nodes
   * @param nextElements priority queue
   * @param categories user data categories
   * @param analysisInfo LOD analysis information struct
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param constraint LOD network constraint
   * @param cutoff cutoff cost value
   * @param partialLinks the partially-visited links
   * @param networkBuffer network buffer
   * @param direction the direction of traversal
   * @throws LODNetworkException
   */
  protected void initialize(HeavyPointOnNet[] startNodesOnNet, 
                            HeavyPointOnNet[] endNodesOnNet,
                            PriorityQueue nextElements,
                            int[] categories,
                            LODAnalysisInfo analysisInfo,
                            LODAnalysisInfo combinedAnalysisInfo,
                            LODNetworkConstraint constraint,
                            double cutoff,
                            LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                            NetworkBuffer networkBuffer,
                            int direction)
                    throws LODNetworkException {
    // Seeds the queue from every start point. A node start point becomes one element with zero
    // cost. A link start point becomes one or two elements at the link's ends, with the partial
    // cost already charged.
    HeavyPointOnNet[][] endPoints = new HeavyPointOnNet[][] {startNodesOnNet, endNodesOnNet};
    // The level selector is reset before the first getLinkLevelToExpand call. Only the first start
    // point and the first end point are recorded in the analysis info.
    lls.reset(endPoints);

    if(analysisInfo != null) {
      if(startNodesOnNet != null && startNodesOnNet.length > 0)
        analysisInfo.setStartPoint(startNodesOnNet[0]);
      if(endNodesOnNet != null && endNodesOnNet.length > 0)
        analysisInfo.setEndPoint(endNodesOnNet[0]);

      if(initialAnalysisInfo != null) {
        // The earlier stage's start and end points take priority, so the combined info describes
        // the whole route's outer ends.
        if(initialAnalysisInfo.getStartPoint() != null)
          combinedAnalysisInfo.setStartPoint(initialAnalysisInfo.getStartPoint());
        else if(startNodesOnNet != null && startNodesOnNet.length > 0)
          combinedAnalysisInfo.setStartPoint(startNodesOnNet[0]);

        if(initialAnalysisInfo.getEndPoint() != null)
          combinedAnalysisInfo.setEndPoint(initialAnalysisInfo.getEndPoint());
        else if(endNodesOnNet != null && endNodesOnNet.length > 0)
          combinedAnalysisInfo.setEndPoint(endNodesOnNet[0]);
      }// if(initialAnalysisInfo != null)
    }

    // startNodesOnNet must not be null here, although the checks above allow it.
    for(int i=0; i<startNodesOnNet.length; i++) {
      HeavyPointOnNet startPoint = startNodesOnNet[i];

      if(networkBuffer != null) networkBuffer.addCentralPoint(startPoint);

      if(startPoint.isNode()) {
        // The start point is a node.
        long startNodeId = startPoint.getNodeId();

        int linkLevel = lls.getLinkLevelToExpand(analysisInfo);
        int partitionId = ne.getNodePartitionId(startNodeId, linkLevel);
        // Long.MIN_VALUE marks "no previous link". getCurrentLink and prepareSubPath test for
        // exactly this value.
        nextElements.insert(createInitialElement(startNodeId, 
                                                 startPoint, endNodesOnNet, 
                                                 new double[lccs.length], 
                                                 Long.MIN_VALUE, null, 
                                                 0, linkLevel, partitionId));
      } else {
        // The start point is on a link. 
        insertLinkEndsToQueue(startPoint, endNodesOnNet, nextElements, categories,
                              analysisInfo, combinedAnalysisInfo, constraint, cutoff,
                              partialLinks, networkBuffer, direction, false);
        // A bidirected link can also be left through its other end, so a second, reversed seed is
        // added.
        if(startPoint.getLink().isBidirected()) {
          insertLinkEndsToQueue(startPoint, endNodesOnNet, nextElements, categories,
                                analysisInfo, combinedAnalysisInfo, constraint, cutoff,
                                partialLinks, networkBuffer, direction, true);
        }
      }
    } // for()
  }

  /**
   * Inserts link ends to queue given a start node on net.
   * 
   * @param startPoint start point on net
   * @param endNodesOnNet end nodes on net
   * @param nextElements priority queue
   * @param categories user data categories
   * @param analysisInfo LOD analysis information struct
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param constraint LOD network constraint
   * @param cutoff cutoff cost value
   * @param partialLinks the partially-visited links
   * @param networkBuffer network buffer
   * @param direction the direction of traversal
   * @param reverse whether start or end node should be used as the initial node to expand.
   * @throws LODNetworkException
   */
  private void insertLinkEndsToQueue(HeavyPointOnNet startPoint, 
                                       HeavyPointOnNet[] endNodesOnNet,
                                       PriorityQueue nextElements,
                                       int[] categories,
                                       LODAnalysisInfo analysisInfo,
                                       LODAnalysisInfo combinedAnalysisInfo,
                                       LODNetworkConstraint constraint,
                                       double cutoff,
                                       LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                                       NetworkBuffer networkBuffer,
                                       int direction,
                                       boolean reverse)
                        throws LODNetworkException {
    if(startPoint.isNode()) return;

    LogicalLink link = startPoint.getLink();
    double percentage = startPoint.getPercentage();
    long startNodeId = link.getStartNodeId();
    long endNodeId = link.getEndNodeId();
    if(reverse) {
      long temp = startNodeId;
      startNodeId = endNodeId;
      endNodeId = temp;
    }
    // nodeToExpandId and costRatio are based on the link's own start and end, not the swapped ids.
    // The swap only changes which nodes are reported as start and end to the analysis info.
    long nodeToExpandId = link.getEndNodeId();

    // With percentage 0.3, expanding toward the end node costs 0.7 of the link. Expanding toward
    // the start node costs 0.3.
    double costRatio = 1 - percentage;
    // direction 1 follows out-links, direction 2 follows in-links
    if((direction == 2 && !reverse) ||
       (direction == 1 && reverse) ) {
      nodeToExpandId = link.getStartNodeId();
      costRatio = 1 - costRatio;
    }

    LogicalPartition partition = null;
    LogicalNetLink currLink = null;
    double[] costs = null;
    double[] linkCosts = null;
    int next_link_level = lls.getLinkLevelToExpand(analysisInfo);
    int nextLinkPID = ne.getNodePartitionId(nodeToExpandId, next_link_level);
    // The partition is fetched at the chosen link level, and the link's nodes and the link itself
    // are looked up in it, so they must exist at that level.
    partition = ne.getPartition(nextLinkPID, next_link_level, categories);

    LogicalNetNode startNode = partition.getNode(startNodeId);
    LogicalNetNode endNode = partition.getNode(endNodeId);
    currLink = partition.getLink(link.getId());
    setStartPointAnalysisInfo(null, currLink, startNode, endNode,
                              analysisInfo, combinedAnalysisInfo, constraint);
    costs = new double[lccs.length];
    linkCosts = new double[lccs.length];
    for(int i=0; i<costs.length; i++) {
      // Each calculator reads the link from analysisInfo, which setStartPointAnalysisInfo has just
      // set. That is why the call must come first.
      linkCosts[i] = lccs[i].getLinkCost(analysisInfo);
      costs[i] = linkCosts[i] * costRatio;
    }

    // Only cost index 0 is compared with the cutoff, both here and everywhere else in the class.
    if(costs[0] <= cutoff) {
      // The start element is dropped entirely when the constraint rejects the start link.
      if(constraint == null || constraint.isSatisfied(combinedAnalysisInfo)) {
        VisitedNode toExpand = createInitialElement(nodeToExpandId, startPoint, endNodesOnNet,
                                                    costs, link.getId(), null, 1, 
                                                    next_link_level, nextLinkPID);
        nextElements.insert(toExpand);
      }
    } else {
      if(partialLinks != null || networkBuffer != null) {
        double[] nextNodeCosts = new double[lccs.length];
        for(int i=0; i<costs.length; i++)
          nextNodeCosts[i] = costs[i] - costs[i]/costRatio;

        // This is the fraction of the link reachable within the cutoff. With cutoff 5, (5 - -3) /
        // (7 - -3) = 0.8.
        double cutoffCostRatio = (cutoff - nextNodeCosts[0])/(costs[0]-nextNodeCosts[0]);
        if(partialLinks != null)
          addPartialLink(partialLinks, link, startNodeId, endNodeId, 1-costRatio, 
                         nextNodeCosts, cutoff, costs);
        if(networkBuffer != null) 
          addLink(networkBuffer, link, startNodeId, 1-costRatio, cutoffCostRatio, linkCosts);
      }
    }
  }

  /**
   * Adds a link as a partial link
   * @param partialLinks a structure to hold partial links
   * @param link the given link
   * @param currNodeId node id from which traversal takes place to traverse the given link
   * @param nextNodeId the other end of the given link
   * @param startPercentage a percentage value on the given link
   * @param startCosts costs to traverse to startPercentage on the given link
   * @param cutoffCost cutoff cost value
   * @param nextNodeCosts cost to traverse to the end node of the given link
   */
  private void addPartialLink(LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                              LogicalLink link, long currNodeId, long nextNodeId,
                              double startPercentage, double[] startCosts,
                              double cutoffCost, double[] nextNodeCosts) {
    // Partial links are grouped by the node the traversal comes from. The list is created the
    // first time that node is seen.
    ArrayList linkList = partialLinks.get(currNodeId);
    if(linkList == null) {
      linkList = new ArrayList(2);
      partialLinks.put(currNodeId, linkList);
    }

    // The cost-0 line between the two ends is solved for the cutoff. Start 2, next 10, cutoff 6
    // gives ratio 0.5. The other costs are interpolated at that same ratio. Equal end costs would
    // divide by zero.
    double cutoffRatio = (cutoffCost - startCosts[0])/(nextNodeCosts[0]-startCosts[0]);
    double[] cutoffCosts = new double[lccs.length];
    cutoffCosts[0] = cutoffCost;
    for(int j=1; j<lccs.length; j++)
      cutoffCosts[j] = startCosts[j] + (nextNodeCosts[j] - startCosts[j])*cutoffRatio;

    linkList.add(new PartialLinkElement(link.getId(), currNodeId, nextNodeId, 
                                        startPercentage, cutoffRatio, 
                                        cutoffCosts, nextNodeCosts));
  }

  /**
   * Records the covered part of a link in the network buffer, measured along the link's own
   * direction. The start and end percentages are flipped when traversal starts at the link's end
   * node.
   */
  private void addLink(NetworkBuffer networkBuffer, LogicalLink link, long currNodeId,
                       double startPercentage, double endPercentage, double[] charges) {
    // Only the upper bound is clamped. A ratio above 1 means the whole link is within the cutoff.
    if(endPercentage > 1.0) endPercentage = 1.0;

    boolean swap = false;
    if(currNodeId == link.getEndNodeId()) {
      swap = true;
      startPercentage = 1 - startPercentage;
      endPercentage = 1 - endPercentage;
    }

    NetworkBuffer.DoubleInterval di = new NetworkBuffer.DoubleInterval(startPercentage, endPercentage);
    NetworkBuffer.DoubleInterval[] dis = new NetworkBuffer.DoubleInterval[] {di};
    NetworkBuffer.LinkIntervals li = new NetworkBuffer.LinkIntervals(link, dis);

    long linkId = link.getId();
    double[] forwardCosts = networkBuffer.getForwardLinkCosts(linkId);
    // Costs already stored for the link are kept. charges fill only the missing direction that
    // this traversal actually used.
    if(forwardCosts == null && !swap) forwardCosts = charges;
    double[] backwardCosts = networkBuffer.getBackwardLinkCosts(linkId);
    if(backwardCosts == null && swap) backwardCosts = charges;

    networkBuffer.addLinkIntervals(li, forwardCosts, backwardCosts);
  }

  /**
   * Checks if the constraint related to the given point is violated.
   * @param networkPoint start or end point
   * @param currentNode an expanded node via which the given point is to be navigated
   * @param currPartition a logical partition which contains the given node
   * @param currAnalysisInfo LOD analysis information struct
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param constraint LOD network constraint
   * @return true if the given constraints are maintained.
   * @throws LODNetworkException
   */
  protected boolean isConstraintSatisfied(HeavyPointOnNet networkPoint,
                                          VisitedNode currentNode, 
                                          LogicalPartition currPartition,
                                          LODAnalysisInfo currAnalysisInfo,
                                          LODAnalysisInfo combinedAnalysisInfo,
                                          LODNetworkConstraint constraint)
                throws LODNetworkException {
    // Returns true when the constraint accepts moving from currentNode onto the link under
    // networkPoint. With no constraint, this always returns true. Both analysis infos are
    // overwritten as a side effect.
    if(constraint == null)
      return true;

    LogicalNetLink prevLink = getCurrentLink(currentNode, currPartition);
    LogicalNetLink nextLink = currPartition.getLink(networkPoint.getLinkId());
    LogicalNetNode currNode = null;
    LogicalNetNode nextNode = null;
    long currNodeId = currentNode.getId();
    // Orients the point's link so that currNode is the end touching currentNode.
    if(nextLink.getStartNodeId() == currNodeId) {
      currNode = nextLink.getStartNode();
      nextNode = nextLink.getEndNode();
    } else {
      currNode = nextLink.getEndNode();
      nextNode = nextLink.getStartNode();
    }

    setAnalysisInfoForCurrNode(currentNode, prevLink, currNode, currAnalysisInfo,
                               combinedAnalysisInfo, constraint);
    setAnalysisInfoForNextNode(nextLink, nextNode, currAnalysisInfo, combinedAnalysisInfo);

    return constraint.isSatisfied(combinedAnalysisInfo);
  }

  /**
   * Gets user data information, depending on the algorithm type
   * @return indices to user data
   */
  protected abstract int[] getUserDataCategories();

  /**
   * Returns null for elements whose link level is below 1. Callers treat that as "cannot expand".
   * A partition id of -1 means the node was never located and is reported as not found.
   */
  private LogicalPartition getElementPartition(VisitedNode element,
                                               int[] userDataCategories) 
                  throws LODNetworkException {
    int linkLevelOfElement = element.getLinkLevel();
    if(linkLevelOfElement < 1) return null;

    long elementId = element.getId();
    LogicalPartition partition = null;
    int pid = element.getPartitionId();
    if(pid == -1) {
      throw new NodeNotFoundException("Node " + elementId + " is not found.");
    } else {
      partition = ne.getPartition(pid, linkLevelOfElement, userDataCategories);
    }

    return partition;
  }

  /**
   * Expands a given node
   * @param currentNode the node to expand
   * @param endPointsOnNet a set of start or end points
   * @param nextElements a collection of network elements
   * @param visitedNodes a collection of visited nodes
   * @param categories a list of the requested user data categories
   * @param currAnalysisInfo LOD analysis information struct
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param cutoffValue the cutoff cost value, above which links are considered as
   *   partly visited links
   * @param partialLinks the partially-visited links
   * @param networkBuffer network buffer
   * @param constraint LOD network constraint
   * @param direction the direction of network traversal
   * @param statistics an aggregator
   * @throws LODNetworkException
   * @return the LogicalNetNode of the expanded node
   */
  protected LogicalNetNode expand(VisitedNode currentNode, 
                                  HeavyPointOnNet[] endPointsOnNet,
                                  IdentifiablePriorityQueue nextElements,
                                  LongHashMap<VisitedNode> visitedNodes,
                                  int[] categories,
                                  LODAnalysisInfo currAnalysisInfo,
                                  LODAnalysisInfo combinedAnalysisInfo,
                                  double cutoffValue,
                                  LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                                  NetworkBuffer networkBuffer,
                                  LODNetworkConstraint constraint,
                                  int direction,
                                  Statistics statistics)
                  throws LODNetworkException {
    // Expands one popped node. Returns null when it has no partition. A node at or over the cutoff
    // is only marked visited and its links are not relaxed.
    int linkLevelOfCurrElement = currentNode.getLinkLevel();
    long currentNodeId = currentNode.getId();
    LogicalPartition currPartition = getElementPartition(currentNode, categories);
    if(currPartition == null) return null;
    LogicalNetNode currentNetNode = currPartition.getNode(currentNodeId);
    statistics.incNumExpansions(linkLevelOfCurrElement);

    double costSum = currentNode.getCosts()[0];
    if(costSum < cutoffValue) {
      if(currAnalysisInfo != null) {
        LogicalNetLink currLink = getCurrentLink(currentNode, currPartition);
        // Relaxing reads the current node's state from the analysis info, so it must be filled
        // before the loop.
        setAnalysisInfoForCurrNode(currentNode, currLink, currentNetNode, currAnalysisInfo, 
                                   combinedAnalysisInfo, constraint);
      }

      LogicalNetLink[] links = null;
      // Any direction other than 1 or 2 leaves links null, so the node is marked visited without
      // relaxing anything.
      switch(direction) {
      case 1:
        links = currentNetNode.getOutLinks(false);
        break;
      case 2:
        links = currentNetNode.getInLinks(false);
        break;
      default:
        break;
      }

      if(links != null) {
        for(int l=0; l<links.length; l++) {
          LogicalNetLink currLink = links[l];
          if(currLink == null || !currLink.isActive()) continue;

          // Relax outlinks
          relax(currentNode, currLink,
                endPointsOnNet, nextElements, visitedNodes,
                categories, currAnalysisInfo, 
                combinedAnalysisInfo, cutoffValue,
                partialLinks, networkBuffer, constraint, direction);
        }
      }

      // A node the constraint calls partially expanded is left out of visitedNodes, so it can be
      // reached and expanded again along another path.
      if(constraint == null || !constraint.isCurrentNodePartiallyExpanded(combinedAnalysisInfo))
        visitedNodes.put(currentNodeId, currentNode);
    } else { // (costSum < cutoffValue)
      visitedNodes.put(currentNodeId, currentNode);
    }

    return currentNetNode;
  }

  /**
   * Relaxes a given link as the "next node" of a given node
   * @param currentNode the current point to use to search for the shortest path
   * @param nextLink a link from which relaxation takes place
   * @param endPointsOnNet a set of start or end points
   * @param nextElements a collection of network elements
   * @param visitedNodes a collection of visited nodes
   * @param categories a list of the requested user data categories
   * @param currAnalysisInfo LOD analysis information struct
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param cutoffValue the cutoff cost value, above which links are considered as
   *   partly visited links
   * @param partialLinks the partially-visited links
   * @param networkBuffer network buffer
   * @param constraint LOD network constraint
   * @param direction the direction of network traversal
   * @throws LODNetworkException
   */
  protected void relax(VisitedNode currentNode,
                       LogicalNetLink nextLink,
                       HeavyPointOnNet[] endPointsOnNet,
                       IdentifiablePriorityQueue nextElements,
                       LongHashMap<VisitedNode> visitedNodes,
                       int[] categories,
                       LODAnalysisInfo currAnalysisInfo,
                       LODAnalysisInfo combinedAnalysisInfo,
                       double cutoffValue,
                       LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                       NetworkBuffer networkBuffer,
                       LODNetworkConstraint constraint,
                       int direction)
                  throws LODNetworkException {
    // Relaxes one link out of currentNode. It can add or replace the queue entry for the far node,
    // and it records links that are partly or fully covered for partial links and the network
    // buffer.
    LogicalNetNode prevNetNode = null;
    LogicalNetNode nextNetNode = null;
    LogicalNetNode currNetNode = nextLink.getStartNode();
    LogicalNetNode afterCurrNetNode = nextLink.getEndNode();
    // Links may be stored in either orientation, so the far node is picked by comparing ids with
    // currentNode.
    if(currNetNode.getId() == currentNode.getId()) {
      prevNetNode = currNetNode;
      nextNetNode = afterCurrNetNode;
    } else {
      prevNetNode = afterCurrNetNode;
      nextNetNode = currNetNode;
    }

    // A node without a positive link level is re-read at level 1 so that its partition id and
    // active flag can be used.
    if(nextNetNode.getMaxLinkLevel() < 1)
      nextNetNode = ne.getNetNode(nextNetNode.getId(), 1, categories);

    setAnalysisInfoForNextNode(nextLink, nextNetNode, currAnalysisInfo, combinedAnalysisInfo);
    // Rejected before any cost is computed, so a link the constraint refuses is never recorded in
    // partial links or the buffer either.
    if(constraint != null && !constraint.isSatisfied(combinedAnalysisInfo))
      return;

    double linkCost = lccs[0].getLinkCost(currAnalysisInfo);
    double costSum = computeNextElementCost(currentNode, linkCost, currAnalysisInfo);

    if(!nextNetNode.isActive()) return;

    long nextNodeId = nextNetNode.getId();
    // Visited nodes are normally skipped. With a network buffer, the link is still passed through
    // so that its coverage is recorded. Going straight back to the predecessor is always skipped.
    if(visitedNodes.containsKey(nextNodeId)) {
      VisitedNode currVNode = currentNode.getPrevNode();
      if(currVNode != null && currVNode.getId() == nextNodeId) return;
      if(costSum <= cutoffValue && networkBuffer == null) return;
    }

    VisitedNode nextElementToReplace = (VisitedNode) nextElements.getElement(nextNodeId);
    double nextElementOldCost = nextElementToReplace==null? Double.POSITIVE_INFINITY:
                                nextElementToReplace.getCosts()[0];
    boolean shouldReplaceNext = costSum < nextElementOldCost;

    // Because && binds tighter than ||, this reads (over cutoff with partial links) or any network
    // buffer. The buffer therefore records every relaxed link, partial or not.
    if(costSum > cutoffValue && partialLinks != null || networkBuffer != null) {
      double[] charges = new double[lccs.length];
      double[] nextNodeCosts = new double[lccs.length];
      charges[0] = linkCost;
      nextNodeCosts[0] = costSum;
      for(int i=1; i<nextNodeCosts.length; i++) {
        charges[i] = lccs[i].getLinkCost(currAnalysisInfo);
        // Index 0 uses costSum from computeNextElementCost, while the other indices are summed
        // here from link and node costs, so they can differ in how they are formed.
        nextNodeCosts[i] = currentNode.getCosts()[i] + charges[i] +
                           nccs[i].getNodeCost(currAnalysisInfo);
      }
      if(partialLinks != null)
        addPartialLink(partialLinks, nextLink, prevNetNode.getId(), nextNetNode.getId(), 
                       0, currentNode.getCosts(), cutoffValue, nextNodeCosts);
      if(networkBuffer != null) {
        double endPercentage = 1;
        double costSum0 = currentNode.getCosts()[0];
        if(costSum > cutoffValue)
          endPercentage = (cutoffValue - costSum0)/(costSum - costSum0);
        addLink(networkBuffer, nextLink, prevNetNode.getId(), 0, endPercentage, charges);
      }
    }

    // Past the cutoff the link has been recorded above, but the far node is never queued.
    if(costSum > cutoffValue) return;

    // A node the constraint marks partially expanded may be queued even without a cheaper cost,
    // but never when it is already visited or already in the queue.
    if(shouldReplaceNext || (constraint != null &&
                             constraint.isNextNodePartiallyExpanded(combinedAnalysisInfo))) {
      if(visitedNodes.containsKey(nextNodeId)) {
        return;
      } else if(nextElementToReplace != null && !shouldReplaceNext) {
        // do not change elements that are already in
        return;
      }

      int next_link_level = lls.getLinkLevelToExpand(currAnalysisInfo);
      // A selector result below 1 stops expansion along this link.
      if(next_link_level < 1) return;

      // the node keeps its partition if it is expanded at the current link level
      int nextLinkPID = nextNetNode.getPartitionId();
      if(currentNode.getLinkLevel() != next_link_level) {
        nextLinkPID = ne.getNodePartitionId(nextNodeId, next_link_level);
      }

      Object nextUserObject = null;
      if(currAnalysisInfo != null)
        nextUserObject = currAnalysisInfo.getNextUserObject();
      // createNextElement receives the chosen level and partition, and the user object that the
      // constraint prepared for the next node.
      VisitedNode toExpand = createNextElement(currentNode, currAnalysisInfo, nextUserObject,
                                               costSum, next_link_level, nextLinkPID,
                                               endPointsOnNet, direction);

      if(nextElementToReplace == null) {
        nextElements.insert(toExpand);
      } else {
        nextElements.replaceElement(nextNodeId, toExpand);
      }
    }
  }

  /**
   * Returns the link that currentNode was reached by, or null for a start element marked with
   * Long.MIN_VALUE.
   */
  protected LogicalNetLink getCurrentLink(VisitedNode currentNode,
                                          LogicalBasicNetwork basicNetwork) {
    LogicalNetLink currentLink = null;
    long prevLinkId = currentNode.getPrevLink();
    if(prevLinkId != Long.MIN_VALUE) currentLink = basicNetwork.getLink(prevLinkId);

    return currentLink;
  }

  /**
   * Creates initial visited network element from the given input
   * @param nodeId node id of the initial network element to create
   * @param startPointOnNet a start point
   * @param endPointsOnNet a set of end points
   * @param costs the costs to use as the cost of the given start point
   * @param startPointLinkId the link id which corresponds to the start point of the traversal
   * @param prevVNode the previous visited node
   * @param startPointLinkTraversalRatio 1 if the start point is on a link, 0 if it is a node
   * @param linkLevel the link level of the element
   * @param partitionId the partition id of nodeId
   * @return the created network element
   */
  protected abstract VisitedNode createInitialElement(long nodeId, HeavyPointOnNet startPointOnNet,
                                                      HeavyPointOnNet[] endPointsOnNet, 
                                                      double[] costs, long startPointLinkId,
                                                      VisitedNode prevVNode, 
                                                      int startPointLinkTraversalRatio,
                                                      int linkLevel, int partitionId);

  /**
   * Creates another visited network element from the given input
   * @param currentElement the input element
   * @param analysisInfo network analysis information struct
   * @param nextUserObject user specific object to be used in constraint validation
   * @param costSum the cost of the element to create
   * @param linkLevel the link level of the element
   * @param partitionId the partition id of nodeId
   * @param endPointsOnNet a set of end points
   * @param direction the direction of network traversal
   * @return the created network element
   */
  protected abstract VisitedNode createNextElement(VisitedNode currentElement, LODAnalysisInfo analysisInfo,
                                                   Object nextUserObject,
                                                   double costSum, int linkLevel, int partitionId,
                                                   HeavyPointOnNet[] endPointsOnNet,
                                                   int direction);

  /**
   * Computes the cost of the given network element
   * @param currentElement the current element
   * @param linkCost the link cost
   * @param analysisInfo analytical information struct
   * @return the cost of the given network element
   */
  protected abstract double computeNextElementCost(VisitedNode currentElement, double linkCost,
                                                   LODAnalysisInfo analysisInfo);

  /**
   * Checks if one of the the network points in a given set conforms to the
   * given <code>currentNode</code> considering the satisfaction of a given constraint.
   * @param points a set of network points, one of which may be matched with the current point
   * @param currentNode a node which potentially leads to the network point
   * @param receivedCategories an array of user data category integers
   * @param analysisInfo network information structure
   * @param combinedAnalysisInfo LOD analysis information struct
   * @param constraint LOD network constraint
   * @param direction the direction of network traversal
   * @return the first network point in <code>points</code> which matches the given
   *   <code>currentNode</code>, or null
   */
  protected MatchedPoint getMatchedEndPoint(HeavyPointOnNet[] points, VisitedNode currentNode,
                                            int[] receivedCategories, 
                                            LODAnalysisInfo analysisInfo,
                                            LODAnalysisInfo combinedAnalysisInfo,
                                            LODNetworkConstraint constraint,
                                            int direction) {
    // A link point matches when the node is a usable end of its link for the direction. Direction
    // 1 arrives at the link's start, direction 2 at its end, and a bidirected link matches either
    // end. Any exception counts as no match.
    try {
      long nodeId = currentNode.getId();

      for(int i=0; i<points.length; i++) {
        HeavyPointOnNet point = points[i];
        if(point.isNode()) {
          if(point.getNodeId() == nodeId)
            return new MatchedPoint(point, true);
        } else {
          LogicalLink link = point.getLink();
          if((direction != 2 &&
              (link.getStartNodeId() == nodeId||
               (link.isBidirected() && link.getEndNodeId() == nodeId))) ||
             (direction != 1 &&
              (link.getEndNodeId() == nodeId ||
               (link.isBidirected() && link.getStartNodeId() == nodeId)))) {
            MatchedPoint mp = new MatchedPoint(point, false);
            if(constraint == null) return mp;

            LogicalPartition partition = getElementPartition(currentNode, receivedCategories);
            // When the partition cannot be obtained, the match is accepted without checking the
            // constraint.
            if(partition == null ||
               isConstraintSatisfied(point, currentNode, partition,
                                     analysisInfo, combinedAnalysisInfo, constraint))
              return mp;
          }
        }
      }
    } catch (Exception e) {
    }

    return null;
  }

  protected MatchedPoint getMatchedStartPoint(HeavyPointOnNet[] points, VisitedNode currentNode) {
    try {
      long nodeId = currentNode.getId();

      for(int i=0; i<points.length; i++) {
        HeavyPointOnNet point = points[i];
        if(point.isNode()) {
          if(point.getNodeId() == nodeId)
            return new MatchedPoint(point, true);
        } else {
          // A link start point matches the element whose previous link is that same link, which is
          // how initialize seeds link starts.
          if(point.getLink().getId() == currentNode.getPrevLink())
            return new MatchedPoint(point, false);
        }
      }
    } catch (Exception e) {
    }

    return null;
  }

  /**
   * Utility method to create a <code>LogicalSubPath</code> object from the given data
   * @param startPointsOnNet a set of start points
   * @param startMatchedPoint the matched end point, or null
   * @param endNode the end node of the path
   * @param direction the direction of the path to create
   * @param isFullPath whether a full path or a light path is created
   * @return a <code>LogicalSubPath</code> object from the given data
   * @throws LODNetworkException
   */
  protected LogicalLightSubPath prepareSubPath(HeavyPointOnNet[] startPointsOnNet,
                                               MatchedPoint startMatchedPoint,
                                               VisitedNode endNode, int direction,
                                               boolean isFullPath)
                     throws LODNetworkException {
    Stack linkIds = new Stack();
    Stack nodeIds = new Stack();

    VisitedNode endEndNode = null;
    endEndNode = endNode;

    long endNodeId = endEndNode.getId();
    if(startMatchedPoint != null) {
      if(!startMatchedPoint.isFirstOrLastNode) {
        // The end point's link is added beyond endNode, pushed first so that it pops last in
        // direction 1.
        if(startMatchedPoint.point.getLink().getStartNodeId() == endNodeId)
          nodeIds.push(startMatchedPoint.point.getLink().getEndNodeId());
        else
          nodeIds.push(startMatchedPoint.point.getLink().getStartNodeId());

        linkIds.push(startMatchedPoint.point.getLinkId());
      }
    }
    // the start point reached by walking back from the end node
    MatchedPoint matchedPoint = null;
    VisitedNode currElement = endNode;
    // endNode must lead back to a start point. Otherwise currElement becomes null, and
    // matchedPoint stays null, before the lines below use them.
    while(currElement != null) {
      matchedPoint = getMatchedStartPoint(startPointsOnNet, currElement);
      if(matchedPoint != null) break;

      nodeIds.push(currElement.getId());
      linkIds.push(currElement.getPrevLink());

      currElement = currElement.getPrevNode();
    }

    nodeIds.push(currElement.getId());
    if(!matchedPoint.isFirstOrLastNode) {
      linkIds.push(matchedPoint.point.getLinkId());
      if(matchedPoint.point.getLink().getEndNodeId() == currElement.getId())
        nodeIds.push(matchedPoint.point.getLink().getStartNodeId());
      else
        nodeIds.push(matchedPoint.point.getLink().getEndNodeId());
    }

    long[] link_ids = new long[linkIds.size()];
    long[] node_ids = new long[nodeIds.size()];

    // Direction 1 pops into increasing positions, so the path runs from start to end. There is
    // always one more node than links, and that extra node is popped last.
    if(direction == 1) {
      for(int i=0; i<link_ids.length; i++) {
        link_ids[i] = ((Long)linkIds.pop()).longValue();
        node_ids[i] = ((Long)nodeIds.pop()).longValue();
      }
      node_ids[node_ids.length-1] = ((Long)nodeIds.pop()).longValue();
    } else {
      for(int i=link_ids.length-1; i>=0; i--) {
        link_ids[i] = ((Long)linkIds.pop()).longValue();
        node_ids[i+1] = ((Long)nodeIds.pop()).longValue();
      }
      node_ids[0] = ((Long)nodeIds.pop()).longValue();
    }

    double[] endCosts = endNode.getCosts();
    double[] subPathCosts = new double[endCosts.length];
    System.arraycopy(endCosts, 0, subPathCosts, 0, endCosts.length);

    LODAnalysisInfo analysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    int[] userDataCategories = AnalysisUtility.getUserDataCategories(null, null, lccs, nccs, null);

    if(!matchedPoint.isFirstOrLastNode) {
      AnalysisUtility.setAnalysisInfoForStartPoint(analysisInfo, node_ids, link_ids,
                                                   direction, userDataCategories, ne);
      double[] startElementCosts = currElement.getCosts();
      // The start element's own seeded cost is replaced by the full cost of the start link. The
      // partial fraction is applied through the start percentage of the sub path.
      for(int i=0; i<subPathCosts.length; i++)
        subPathCosts[i] += lccs[i].getLinkCost(analysisInfo)-startElementCosts[i];
    }

    if(startMatchedPoint != null && !startMatchedPoint.isFirstOrLastNode) {
      AnalysisUtility.setAnalysisInfoForEndPoint(analysisInfo, node_ids, link_ids,
                                                 direction, userDataCategories, ne);
      for(int i=0; i<subPathCosts.length; i++)
        subPathCosts[i] += lccs[i].getLinkCost(analysisInfo);
    }

    LogicalPath completeSubPath = null;
    LogicalLightPath completeSubPath2 = null;
    if(isFullPath) {
      completeSubPath = new LogicalPathImpl(link_ids, node_ids, subPathCosts, null);
    } else {
      int start_linkid_idx = 0;
      long start_node_id = node_ids[start_linkid_idx];
      int end_linkid_idx = link_ids.length-1;
      long end_node_id = node_ids[node_ids.length-1];
      long start_link_id = Long.MIN_VALUE;
      long end_link_id = Long.MIN_VALUE;
      int nodeCount = node_ids.length;
      int linkCount = 0;

      if(link_ids != null && link_ids.length > 0) {
        start_link_id = link_ids[start_linkid_idx];
        end_link_id = link_ids[end_linkid_idx];
        linkCount = link_ids.length;
      }
      completeSubPath2 = new LogicalLightPathImpl(start_node_id, end_node_id, 
                                                  start_link_id, end_link_id,
                                                  nodeCount, linkCount, 
                                                  subPathCosts, null);
    }

    // When both ends are nodes, the sub path spans every link, from fraction 0 of the first link
    // to 1 of the last.
    if(matchedPoint.isFirstOrLastNode && (startMatchedPoint == null || startMatchedPoint.isFirstOrLastNode)) {
      if(isFullPath) {
        return new LogicalSubPathImpl(completeSubPath, 0, 0,
                                      link_ids.length-1, 1,
                                      completeSubPath.getCosts(), null);
      } else {
        return new LogicalLightSubPathImpl(completeSubPath2, 0, 0,
                                           link_ids.length-1, 1,
                                           completeSubPath2.getCosts(), null);
      }
    }

    double startPercentage = 0;
    double endPercentage = 1;
    // endCosts2 refers to endNode's own array, so the additions below change the visited node's
    // stored costs.
    double[] endCosts2 = endCosts;

    if(!matchedPoint.isFirstOrLastNode) {
      if(direction == 1) {
        if(matchedPoint.point.getLink().getStartNodeId() == node_ids[0])
          startPercentage = matchedPoint.point.getPercentage();
        else
          startPercentage = 1 - matchedPoint.point.getPercentage();
      } else {
        // node_ids.length-2 is the node before the last one, which is where the end link starts
        // when it runs forward.
        if(matchedPoint.point.getLink().getStartNodeId()==node_ids[node_ids.length-2])
          endPercentage = matchedPoint.point.getPercentage();
        else
          endPercentage = 1 - matchedPoint.point.getPercentage();
      }
    }

    if(startMatchedPoint != null && !startMatchedPoint.isFirstOrLastNode) {
      if(direction == 1) {
        if(startMatchedPoint.point.getLink().getStartNodeId() == node_ids[node_ids.length-2])
          endPercentage = startMatchedPoint.point.getPercentage();
        else
          endPercentage = 1 - startMatchedPoint.point.getPercentage();
      } else {
        if(startMatchedPoint.point.getLink().getStartNodeId() == node_ids[0])
          startPercentage = startMatchedPoint.point.getPercentage();
        else
          startPercentage = 1 - startMatchedPoint.point.getPercentage();
      }

      AnalysisUtility.setAnalysisInfoForEndPoint(analysisInfo, node_ids, link_ids,
                                                 direction, userDataCategories, ne);
      for(int i=0; i<endCosts2.length; i++)
        endCosts2[i] += lccs[i].getLinkCost(analysisInfo)*endPercentage;
    } // if(startMatchedPoint != null)

    if(isFullPath) {
      return new LogicalSubPathImpl(completeSubPath, 0, startPercentage, link_ids.length-1,
                                    endPercentage, endCosts2, null);
    } else {
      return new LogicalLightSubPathImpl(completeSubPath2, 0, startPercentage, link_ids.length-1,
                                       endPercentage, endCosts2, null);
    }
  }

  /**
   * Returns link level selector
   * @return the link level selector used in this algorithm
   */
  public LinkLevelSelector getLinkLevelSelector() {
    return lls;
  }

  /**
   * Sets link level selector
   * @param lls link level selector
   */
  public void setLinkLevelSelector(LinkLevelSelector lls) {
    this.lls = lls;
  }

  /**
   * Returns link cost calculators
   * @return link cost calculators
   */
  public LinkCostCalculator[] getLinkCostCalculators() {
    return lccs;
  }

  /**
   * Sets link cost calculators
   * @param lccs link cost calculators
   */
  public void setLinkCostCalculators(LinkCostCalculator[] lccs) {
    this.lccs = lccs;
  }

  /**
   * Returns node cost calculators
   * @return node cost calculators
   */
  public NodeCostCalculator[] getNodeCostCalculators() {
    return nccs;
  }

  /**
   * Sets node cost calculators
   * @param nccs node cost calculators
   */
  public void setNodeCostCalculators(NodeCostCalculator[] nccs) {
    this.nccs = nccs;
  }

  /**
   * Finds the first start and end pair on the same link that can be travelled between directly.
   * Forward order always qualifies, and reverse order qualifies only on a bidirected link.
   */
  private HeavyPointOnNet[] getPointsWithCommonLink(HeavyPointOnNet[] startPoints,
                                                    HeavyPointOnNet[] endPoints)
                            throws LODNetworkException {
    for(int i=0; i<startPoints.length; i++) {
      HeavyPointOnNet startPoint = startPoints[i];
      if(startPoint.isPointOnLink()) {
        long linkId = startPoint.getLinkId();
        for(int j=0; j<endPoints.length; j++) {
          HeavyPointOnNet endPoint = endPoints[j];
          if(endPoint.isPointOnLink() && endPoint.getLinkId() == linkId) {
            if(endPoint.getPercentage() >= startPoint.getPercentage())
              return new HeavyPointOnNet[] {startPoint, endPoint};
            else {
              if(endPoint.getLink().isBidirected())
                return new HeavyPointOnNet[] {startPoint, endPoint};
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Builds a path over one link whose cost is scaled by the traversed span. Percentages 0.2 and
   * 0.7 on a link costing 10 give 5. When travelling in reverse, positions are measured from the
   * end node.
   */
  private LogicalSubPath createSingleLinkSubPath(HeavyPointOnNet[] pointsOnSameLink,
                                                 int[] userDataCategories)
                         throws LODNetworkException {
    HeavyPointOnNet start = pointsOnSameLink[0];
    HeavyPointOnNet end = pointsOnSameLink[1];
    LogicalLink link = start.getLink();
    long[] linkIds = new long[] {link.getId()};
    long[] nodeIds = new long[2];
    double startPercentage = start.getPercentage();
    double endPercentage = end.getPercentage();
    int direction = 1;

    if(startPercentage <= endPercentage) {
      nodeIds[0] = link.getStartNodeId();
      nodeIds[1] = link.getEndNodeId();
    } else {
      nodeIds[0] = link.getEndNodeId();
      nodeIds[1] = link.getStartNodeId();
    }

    LODAnalysisInfo analysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    AnalysisUtility.setAnalysisInfoForStartPoint(analysisInfo, nodeIds, linkIds,
                                                 direction, userDataCategories, ne);
    double[] costs = new double[lccs.length];
    for(int j=0; j<costs.length; j++)
      costs[j] = nccs[j].getNodeCost(analysisInfo)+lccs[j].getLinkCost(analysisInfo);

    LogicalPathImpl path = new LogicalPathImpl(linkIds, nodeIds, costs, null);
    double startLinkTraversedRatio;
    double endLinkTraversedRatio;
    if(startPercentage <= endPercentage) {
      startLinkTraversedRatio = startPercentage;
      endLinkTraversedRatio = endPercentage;
    } else {
      startLinkTraversedRatio = 1 - startPercentage;
      endLinkTraversedRatio = 1 - endPercentage;
    }

    double[] subPathCosts = new double[costs.length];
    for(int i=0; i<subPathCosts.length; i++)
      subPathCosts[i] = costs[i]*(endLinkTraversedRatio-startLinkTraversedRatio);

    return new LogicalSubPathImpl(path, 0, startLinkTraversedRatio, 0, 
                                  endLinkTraversedRatio, subPathCosts, null);
  }

  /**
   * Single-pair search without a cutoff. It returns null when the queue runs empty, and otherwise
   * returns the path to the first end point that an expanded node matches.
   */
  public LogicalSubPath shortestPath(PointOnNet[] startPoints, 
                                     PointOnNet[] endPoints, 
                                     LODNetworkConstraint constraint)
                        throws LODNetworkException {

    if(constraint != null) constraint.reset();

    double cutoff = Double.POSITIVE_INFINITY;
    IdentifiablePriorityQueue nextElements = new IdentifiableBinaryHeap(1024);
    LongHashMap<VisitedNode> visitedNodes = new LongHashMap(1024);
    int C = ne.getNetworkIO().readNumberOfLinkLevels();
    Statistics statistics = new Statistics(C);

    LODAnalysisInfo currAnalysisInfo = null;
    LODAnalysisInfo combinedAnalysisInfo = null;
    currAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
    // Without an earlier stage, both names refer to one object, so constraints read the same state
    // that is being written.
    if(initialAnalysisInfo != null)
      combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
    else
      combinedAnalysisInfo = currAnalysisInfo;
    int[] userDataCategories = AnalysisUtility.mergeIntArray(
                                 AnalysisUtility.getUserDataCategories(constraint, null, lccs,
                                                                       nccs, lls),
                                                             getUserDataCategories());

    if(userDataCategories != null) {
      logger.debug("User data categories: ");
      for(int i=0; i<userDataCategories.length; i++)
        logger.debug(" " + userDataCategories[i]);
    }

    HeavyPointOnNet[] startPointsOnNet = null;
    HeavyPointOnNet[] endPointsOnNet = null;

    // If looking up the points with user data fails, they are looked up again without categories,
    // and the search continues.
    try {
      startPointsOnNet = ne.getHeavyPointsOnNet(startPoints, userDataCategories);
      endPointsOnNet = ne.getHeavyPointsOnNet(endPoints, userDataCategories);
    }
    catch(Throwable e) {
      logger.warn(e.getMessage());
      startPointsOnNet = ne.getHeavyPointsOnNet(startPoints, null);
      endPointsOnNet = ne.getHeavyPointsOnNet(endPoints, null);
    }
    
    initialize(startPointsOnNet, endPointsOnNet, nextElements, userDataCategories,
               currAnalysisInfo, combinedAnalysisInfo, constraint, cutoff,
               null, null, 1);

    // This check runs after initialize, so the queue is already seeded but is not used when the
    // single-link shortcut returns.
    HeavyPointOnNet[] pointsOnSameLink = getPointsWithCommonLink(startPointsOnNet,
                                                                 endPointsOnNet);
    if(pointsOnSameLink != null)
      return createSingleLinkSubPath(pointsOnSameLink, userDataCategories);

    long lastId = Long.MIN_VALUE;
    int count = 0;
    MatchedPoint matchedPoint = null;

    while(true) {
      VisitedNode currentNode = (VisitedNode) nextElements.deleteMin();
      if(currentNode == null) {
        logger.info("No path found from "+PointArrayToString(startPoints)+" to "+
                    PointArrayToString(endPoints)+". Last node at round "+count+
                    " is: "+lastId, "LabelSettingAlgorithm", "shorestPath");
        return null;
      }

      count++;
      if(count % 100000 == 0)
        logger.debug(count+" nodes expanded.");
      lastId = currentNode.getId();
      // level 0 is the finest logging level
      if(logger.getLevel() == 0)
        logger.finest(String.valueOf(lastId));

      // Stop as soon as the current node reaches one of the end points
      matchedPoint = getMatchedEndPoint(endPointsOnNet, currentNode, userDataCategories,
                                        currAnalysisInfo, combinedAnalysisInfo, constraint,
                                        1);
      if(matchedPoint != null) {
        logger.debug(PointArrayToString(startPoints)+" - "+matchedPoint.point+" costs "+
                     currentNode.getCosts()[0]+". Total number of rounds is "+count,
                     "LabelSettingAlgorithm", "shorestPath");

        for(int C1=1; C1<=C; C1++) {
          logger.debug("Number of expansions on link level "+C1+" is "+
                       statistics.getNumExpansions(C1), "LabelSettingAlgorithm",
                       "shorestPath");
        }

        return (LogicalSubPath) prepareSubPath(startPointsOnNet, matchedPoint,
                                               currentNode, 1, true);
      }

      expand(currentNode, endPointsOnNet, nextElements, visitedNodes,
             userDataCategories, currAnalysisInfo, combinedAnalysisInfo,
             cutoff, null, null, constraint, 1, statistics);
    } // while(true)
  }

  /**
   * PartialLinkElement is an internal helper class.
   */
  protected static class PartialLinkElement {
    protected long linkId;
    protected long currNodeId;
    protected long nextNodeId;
    protected double startPercentage;
    protected double cutoffPercentage;
    protected double[] nextNodeCosts;
    protected double[] cutoffCosts;

    protected PartialLinkElement(long linkId, long currNodeId, long nextNodeId,
                                 double startPercentage, double cutoffPercentage,
                                 double[] cutoffCosts, double[] nextNodeCosts) {
      this.linkId = linkId;
      this.currNodeId = currNodeId;
      this.nextNodeId = nextNodeId;
      this.startPercentage = startPercentage;
      this.cutoffPercentage = cutoffPercentage;
      this.cutoffCosts = cutoffCosts;
      this.nextNodeCosts = nextNodeCosts;
    }
  }

  /**
   * PointOnNetWithLink is an internal helper class. 
   */
  protected static class PointOnNetWithLink {
    protected PointOnNet point;
    protected LogicalLink link;

    protected PointOnNetWithLink(PointOnNet point, LogicalLink link) {
      this.point = point;
      this.link = link;
    }
  }

  /**
   * MatchedPoint is an internal helper class. 
   */
  protected static class MatchedPoint {
    /** A matched point on net.*/
    protected HeavyPointOnNet point;
    /** Whether this point is first or last node */
    protected boolean isFirstOrLastNode;

    protected MatchedPoint(HeavyPointOnNet point, boolean isFirstOrLastNode) {
      this.point = point;
      this.isFirstOrLastNode = isFirstOrLastNode;
    }
  }

  /**
   * Internal data structure for recording statistics
   */
  protected static class Statistics {
    /** number of expansions for different link levels. */
    protected int[] numExpansions;

    /**
     * Slot i holds the count for link level i+1. Levels below 1 are counted as level 1, and a
     * level above C goes out of bounds.
     */
    protected Statistics(int C) {
      numExpansions = new int[C];
    }

    protected int getNumExpansions(int linkLevel) {
      if(linkLevel < 1) linkLevel = 1;
      return numExpansions[linkLevel-1];
    }

    protected int getNumExpansions() {
      int sum = 0;
      if(numExpansions != null) {
        for(int i=0; i<numExpansions.length; i++)
          sum += numExpansions[i];
      }

      return sum;
    }

    protected void incNumExpansions(int linkLevel) {
      if(linkLevel < 1) linkLevel = 1;
      numExpansions[linkLevel-1]++;
    }
  }
}
