package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import oracle.spatial.util.Logger;

/**
 * Breadth-first traversals over a network read through the network explorer. Every traversal adds
 * a node to the settled set when it is queued, not when it is polled, so each node enters the
 * queue at most once. The visited map and running costs are kept only when a constraint is given.
 */
class BreadthFirstSearch
{
  private static final Logger logger =
    Logger.getLogger(BreadthFirstSearch.class.getName());
  // Network Explorer
  protected NetworkExplorer ne;

  // Cost Calculators
  protected LinkCostCalculator[] lccs;
  protected NodeCostCalculator[] nccs;

  /**
   * Creates a BFS with the given network explorer and edge and node cost calculators.
   *
   */
  BreadthFirstSearch(NetworkExplorer ne,
                            LinkCostCalculator[] lccs, NodeCostCalculator[] nccs)
  {
    this.ne = ne;
    this.lccs = lccs;
    this.nccs = nccs;
  }

  /**
   * Tests if a given node target is reachable from a node start.
   *
   * @param startNodeId start node id
   * @param targetNodeId target node id
   * @param level network level
   * @param con constraints
   * @return <code>true</code> if the target node is reachable from the start node
   */
  boolean isReachable(long startNodeId, long targetNodeId, int level,
                             LODNetworkConstraint con)
    throws LODNetworkException
  {
    // Constraints carry state between calls, so they are reset before every search.
    if(con != null)
    {
      con.reset();
    }

    OrderedLongSet settledNodes = new OrderedLongSet();

    // queue of open nodes
    Queue<Long> q = new LinkedList<Long>();
      
    // analysis info for the outbound (1) direction
    LODAnalysisInfo currentAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
    // marks visited nodes   
    LongHashMap<VisitedNode> visited = new LongHashMap<VisitedNode>(16);
    int[] userDataCategories = 
      AnalysisUtility.getUserDataCategories(con, null, this.lccs, this.nccs, null);
    LogicalNetNode startNode =
      this.ne.getNetNode(startNodeId, 1, userDataCategories);
    if(startNode == null)
    {
      throw new NodeNotFoundException("Start node " + startNodeId + " cannot be found.");
    }
    // Must run before the first poll: when a constraint is given, the poll looks up the polled
    // node in the visited map, and initialize is what puts the start node there.
    initialize(startNode.toStandAloneNode(), visited, con, currentAnalysisInfo);

    q.offer(startNodeId);

    while(!q.isEmpty())
    {
      addConnectedNodes(settledNodes, q, level, userDataCategories, visited,
                        currentAnalysisInfo, con, null, 1);
      // Checked after every expansion, so the search stops as soon as the target has been queued
      // rather than walking the whole reachable set.
      if(settledNodes.contains(targetNodeId))
      {
        return true;
      }
    }

    // The queue ran dry without ever queuing the target.
    return false;
  }

  protected int findConnectedComponentsInPartition(
    int partitionID, int level, int startWithCompID,
    ArrayList<AnalysisUtility.NodeComponent> ccs)
    throws LODNetworkException
  {
    return findConnectedComponentsInPartition(
      this.ne.getPartition(partitionID, level, null), startWithCompID, ccs);
  }

  private int findConnectedComponentsInPartition(
    LogicalPartition par, int startWithCompID, ArrayList<AnalysisUtility.NodeComponent> ccs)
    throws LODNetworkException
  {
    HashSet<Long> nodeIDs = new HashSet<Long>();
    long[] niids = par.getInternalNodeIds();
    if(niids == null || niids.length == 0)
    {
      // Returns the last used component id, so an empty partition consumes no ids and the next
      // caller continues from startWithCompID.
      return startWithCompID - 1;
    }
    for(int i = 0; i < niids.length; i++)
    {
      nodeIDs.add(niids[i]);
    }
    long cni = -1;
    int cCompID = startWithCompID;
    while(!nodeIDs.isEmpty())
    {
      cni = nodeIDs.iterator().next();
      LogicalNetNode cn = par.getNode(cni);
      if(cn == null || !cn.isActive())
      {
        nodeIDs.remove(cni);
        // An inactive or missing node still uses up an id, so component ids need not be
        // contiguous.
        cCompID++;
        continue;
      }

      // direction 0: both directions
      OrderedLongSet finds = 
        findConnectedNodes(cni, par, 0, true);

      Iterator<Long> it = finds.iterator();
      while(it.hasNext())
      {
        Long cid = it.next();
        long id = cid;
        ccs.add(new AnalysisUtility.NodeComponent(id, cCompID));
        nodeIDs.remove(id);
      }
      cCompID ++;
    }
    // Each pass leaves cCompID one past the id it used, so this is the last id handed out.
    return cCompID - 1;
  }

  /**
   * Finds all connected components in the given network.
   *
   * @param level network level
   * @return all connected components
   */
  OrderedLongSet[] findConnectedComponents(int level)
    throws LODNetworkException
  {
    int[] par_ids = this.ne.getNetworkIO().readPartitionIds(level);
    // No stored partition ids means the whole level is one partition with id 0.
    if(par_ids == null || par_ids.length == 0)
    {// single partition
      par_ids = new int[1];
      par_ids[0] = 0;
    }

    HashSet<Integer> ph = new HashSet<Integer>();
    for(int i=0; i<par_ids.length; i++)
    {
      ph.add(par_ids[i]);
    }

    LongHashMap<Integer> compIDs = new LongHashMap<Integer>(128);
    LongHashMap<LongHashSet> compSets = new LongHashMap<LongHashSet>(128);
    int startCompoentID = 0;
    int startPartitionID = par_ids[0];
    // Each call removes from ph every partition it reaches through boundary nodes.
    while(!ph.isEmpty())
    {
      startCompoentID = findConnectedComponentsStartFromPartition(
        startPartitionID, startCompoentID, compIDs, compSets,
        ph, level);
      if(!ph.isEmpty())
      {
        startPartitionID = ph.iterator().next();
      }
    }
    // Built from compSets after all merges, so nodes joined across partitions end up in one set
    // and the numeric ids are dropped.
    OrderedLongSet[] ccs = new OrderedLongSet[compSets.size()];
    int index = 0;
    Iterator<LongHashSet> it = compSets.valuesIterator();
    while(it.hasNext())
    {
      LongHashSet cc = it.next();
      ccs[index] = new OrderedLongSet(cc.size());
      long[] nids = cc.toArray();
      for(int i = 0; i < nids.length; i++)
      {
        ccs[index].add(nids[i]);
      }
      index++;
    }
    // Descending order: the largest component comes first.
    sortBySize(ccs, false);
    return ccs;
  }

  private int findConnectedComponentsStartFromPartition(int partID, int cCompID,
                                                               LongHashMap<Integer> compIDs,
                                                               LongHashMap<LongHashSet> compSets,
                                                               HashSet<Integer> partitionIDs,
                                                               int level)
    throws LODNetworkException
  {
    // <boundary node, other side partition ID>
    LongHashMap<Integer> bns = new LongHashMap<Integer>(16);
    // <partition ID, boundary nodes>
    LongHashMap<LongHashSet> bns_p = new LongHashMap<LongHashSet>(16);
    LogicalPartition startPar = this.ne.getPartition(partID, level, null);
    long startNodeID = startPar.getInternalNodeIds()[0];
    // The first component gets the incoming id, and the counter moves past it.
    int curCompID = cCompID++;
    while(true)
    {
      cCompID = findConnectedComponentsInPartition(
        startPar, startNodeID, curCompID, cCompID, compIDs, compSets);

      // clean up, remove the current partition from partIDs
      partitionIDs.remove(partID);

      // Boundary nodes that pointed into the partition just processed are no longer pending, so
      // they are dropped from both maps.
      LongHashSet pbs = bns_p.get(partID);
      if(pbs != null)
      {// remove this partition from bns
        long[] ids = pbs.toArray();
        for(int i=0; i<ids.length; i++)
        {
          bns.remove(ids[i]);
        }
        bns_p.remove(partID);
      }

      // add the external nodes
      long[] externalIDs = startPar.getExternalNodeIds();
      for(int i=0; i<externalIDs.length; i++)
      {
        int otherPartID =
          startPar.getNodePartitionId(externalIDs[i]);
        // Only partitions not yet processed are queued, which keeps the walk from revisiting a
        // partition.
        if(partitionIDs.contains(otherPartID))
        {
          bns.put(externalIDs[i], otherPartID);
          pbs = bns_p.get(otherPartID);
          if(pbs == null)
          {
            pbs = new LongHashSet();
            bns_p.put(otherPartID, pbs);
          }
          pbs.add(externalIDs[i]);
        }
      }

      // reached the end of the partition
      if(bns.isEmpty())
      {
        break;
      }
      // Continue from a pending boundary node in its neighbouring partition.
      startNodeID = bns.keys()[0];
      // That node already received a component id while its own side was searched. Starting the
      // next partition under the same id joins the components on both sides of the boundary.
      curCompID   = compIDs.get(startNodeID);
      partID      = bns.get(startNodeID);
      startPar    = this.ne.getPartition(partID, level, null);
    }
    return cCompID;
  }

  private int findConnectedComponentsInPartition(
    LogicalPartition startPar, long startNodeID, int curCompID, int cCompID,
    LongHashMap<Integer> compIDs, LongHashMap<LongHashSet> compSets)
    throws LODNetworkException
  {
    HashSet<Long> nodeIDs = new HashSet<Long>();
    long[] niids = startPar.getInternalNodeIds();
    for(int i=0; i<niids.length; i++)
    {
      nodeIDs.add(niids[i]);
    }
    long cni = startNodeID;
    while(true)
    {
      LogicalNetNode cn = startPar.getNode(cni);
      if(cn == null || cn.isActive() == false)
      {
        // Inactive or missing nodes are dropped without being given a component.
        nodeIDs.remove(cni);
      }
      else
      {
        // direction 0: both directions
        OrderedLongSet finds = 
          findConnectedNodes(cni, startPar, 0, true);

        LongHashSet cCompSet = compSets.get(curCompID);
        if(cCompSet == null)
        {
          cCompSet = new LongHashSet();
          compSets.put(curCompID, cCompSet);
        }

        Iterator<Long> it = finds.iterator();
        while(it.hasNext())
        {
          Long cid = it.next();
          long id = cid;
          Integer compID = compIDs.get(id);
          // The node was already labelled while a neighbouring partition was searched. Its old
          // component is folded into the current one so that a component spanning partitions keeps
          // a single id.
          if(compID != null)
          {
            if(compID.intValue() != curCompID)
            {
              reassignComponentId(compIDs, compSets, compID.intValue(), curCompID);
            }
          }
          compIDs.put(id, curCompID);
          cCompSet.add(id);
          nodeIDs.remove(id);   
        }
      }
      if(nodeIDs.isEmpty())
      {
        break;
      }
      cni = nodeIDs.iterator().next();
      // Every later seed in this partition was not reached from the earlier ones, so it starts a
      // fresh id.
      curCompID = cCompID++;
    }
    return cCompID;
  }

  private void reassignComponentId(LongHashMap<Integer> compIDs,
                                          LongHashMap<LongHashSet> compSets,
                                          int oldID, int newID)
  {
    LongHashSet oldCompSet = compSets.get(oldID);
    LongHashSet newCompSet = compSets.get(newID);
    // The ids are copied out before either set is changed, so every former member of oldID is
    // relabelled afterwards.
    long[] ids = oldCompSet.toArray();
    if(newCompSet == null)
    {
      // When newID has no set yet, the old set object is reused under the new key instead of being
      // copied.
      newCompSet = oldCompSet;
    }
    else
    {
      for(int i=0; i<ids.length; i++)
      {
        newCompSet.add(ids[i]);
      }
    }
    compSets.remove(oldID);
    compSets.put(newID, newCompSet);
    for(int i=0; i<ids.length; i++)
    {
      compIDs.put(ids[i], newID);
    }
  }

  private OrderedLongSet findConnectedNodes(
    long nodeID, LogicalPartition p, int direction, boolean addStartNode)
    throws LODNetworkException
  {
    // Restricted to the nodes and links of partition p. Direction 0 ignores link orientation.
    OrderedLongSet settledNodes = new OrderedLongSet();

    // queue of open nodes
    Queue<Long> q = new LinkedList<Long>();

    LogicalNetNode startNode = p.getNode(nodeID);
    if(startNode == null)
    {
      throw new NodeNotFoundException("Node " + nodeID + " cannot be found.");
    }
    if(startNode.isActive() == false)
    {
      return settledNodes;
    }

    // The start node is settled up front so that links leading back to it are not followed.
    settledNodes.add(nodeID);
    q.offer(nodeID);

    while(!q.isEmpty())
    {
      addConnectedNodes(settledNodes, q, p, direction);
    }

    if(addStartNode == false)
    {
      settledNodes.remove(nodeID);
    }
    return settledNodes;
  }

  private void addConnectedNodes(OrderedLongSet settledNodes, Queue<Long> q,
                                        LogicalPartition p, int direction)
    throws LODNetworkException
  {
    // get first open node
    long nodeId = q.poll();
    LogicalNetNode node = p.getNode(nodeId);
    addAdjacentNodeIds(node, direction, true, settledNodes, q, null, null, null, null);
  }


  /**
   * Legacy version
   * Finds all connected components in the given network.
   *
   * @param level network level
   * @return all connected components
   */
  OrderedLongSet[] findConnectedComponentsOld(int level)
    throws LODNetworkException
  {
    ArrayList<OrderedLongSet> ccs = new ArrayList<OrderedLongSet>();
    OrderedLongSet cc = null;
    long[] nodeIds = this.ne.getNetworkIO().readNodeIds(level);
    int nc = nodeIds.length;
    HashSet<Long> nhm = new HashSet<Long>(nc);
    // put all nodes in the hash set
    for(int i=0; i<nc; i++)
    {
      nhm.add(nodeIds[i]);
    }

    Long cnid = null;
    while(!nhm.isEmpty())
    {
      // cid = first key
      cnid = nhm.iterator().next();
      LogicalNetNode cn = this.ne.getNetNode(cnid, level, null);
      // Inactive nodes form no component of their own and are simply removed.
      if(cn.isActive() == false)
      {
        nhm.remove(cnid);
        continue;
      }
      // direction 0: both directions
      cc = findConnectedNodes(cnid, level,
                              0, true, null, null);
      // add to connected components
      ccs.add(cc);
    	
      // remove component from hash set
      Iterator<Long> it = cc.iterator();
      // Every node reached is removed, so each node ends up in exactly one component.
      while(it.hasNext())
      {
        Long cid = it.next();
        nhm.remove(cid);
      }
    }
    OrderedLongSet[] ccMat = new OrderedLongSet[ccs.size()];
    ccs.toArray(ccMat);
    return ccMat;
  }

  /**
   * Finds all connected nodes starting from a given node
   *
   * @param nodeID node id
   * @param level network level
   * @return connected nodes
   */
  protected OrderedLongSet findConnectedNodes(long nodeID, int level,
                                                     LODNetworkConstraint con, LODGoalNode d)
    throws LODNetworkException
  {
    // direction 0: both directions
    return findConnectedNodes(nodeID, level,
                              0, false, con, d);
  }

  /**
   * Finds all reachable nodes starting from a node id.
   *
   * @param nodeID node id
   * @param level network level
   * @param con analysis constraint
   * @param d analysis destination
   * @return reachable nodes
   * @throws LODNetworkException
   */
  OrderedLongSet findReachableNodes(long nodeID, int level,
                                           LODNetworkConstraint con, LODGoalNode d)
    throws LODNetworkException
  {
    // direction 1: outbound
    return findConnectedNodes(nodeID, level,
                              1, false, con, d);
  }

  /**
   * Finds all nodes which can reach the node with id <code>nodeID</code>
   *
   * @param nodeID start node
   * @param level network level
   * @param con analysis constraint
   * @param d analysis destination
   * @return reaching nodes
   */
  OrderedLongSet findReachingNodes(long nodeID, int level,
                                          LODNetworkConstraint con, LODGoalNode d)
    throws LODNetworkException
  {
    // direction 2: inbound
    return findConnectedNodes(nodeID,level,
                              2, false, con, d);
  }


  /**
   * Finds all connected nodes starting from a given node. If a constraint
   * con is specified then only those nodes reachable from node
   * start points to a given destination satisfying the constraint are found
   *
   * @param startNodeID start node id
   * @param level network level
   * @param direction analysis direction
   * @param includeStartNode includes the start node in the results if true
   * @param con analysis constraint
   * @param d analysis destination (should be only runtime implementations of
   * <code>PointOnNet</code>)
   * @return connected nodes
   *
   */
  protected OrderedLongSet findConnectedNodes(long startNodeID, int level,
                                                     int direction, boolean includeStartNode,
                                                     LODNetworkConstraint con, LODGoalNode d)
    throws LODNetworkException
  {
    if(con != null)
    {
      con.reset();
    }

    OrderedLongSet settledNodes = new OrderedLongSet();

    // queue of open nodes
    Queue<Long> q = new LinkedList<Long>();
      
    LODAnalysisInfo currentAnalysisInfo =
      new LODAnalysisInfo(lccs, nccs, direction);
    // marks visited nodes   
    LongHashMap<VisitedNode> visited = new LongHashMap<VisitedNode>(128);
    int[] userDataCategories = 
      AnalysisUtility.getUserDataCategories(con, d, this.lccs, this.nccs, null);
    LogicalNetNode startNode =
      this.ne.getNetNode(startNodeID, level, userDataCategories);
    if(startNode == null)
    {
      throw new NodeNotFoundException("Start node " + startNodeID + " cannot be found.");
    }
    LogicalNode standaloneNode = startNode.toStandAloneNode();
    if(startNode.isActive() == false)
    {
      return settledNodes;
    }

    initialize(standaloneNode, visited, con, currentAnalysisInfo);

    q.offer(startNode.getId());

    // The start node is recorded only when there is no goal or it is itself a goal.
    if(d == null || d.isGoal(startNode) == true)
    {
      settledNodes.add(startNodeID);
    }

    while(!q.isEmpty())
    {
      addConnectedNodes(settledNodes, q, level, userDataCategories, visited,
                        currentAnalysisInfo, con, d, direction);
    }

    // The traversal needs the start node in the settled set; it is removed only at the end.
    if(includeStartNode == false)
    {
      settledNodes.remove(startNodeID);
    }
    return settledNodes;
  }

  /**
   * Called at the beginning of the network analysis to perform initialization
   *
   * @param startNode start point on network
   * @param visited this instance will hold all the settled and open nodes
   * @param con given analysis constraint
   * @param currentAnalysisInfo analysis info. After initialization, the current properties
   * can be retrieved using <code>currentAnalysisInfo.getCurrentXXX()</code>
   */
  protected void initialize(LogicalNode startNode, LongHashMap<VisitedNode> visited,
                                   LODNetworkConstraint con,
                                   LODAnalysisInfo currentAnalysisInfo)
    throws LODNetworkException
  {
    // The visited map and start point matter only for constraint evaluation, so nothing is set up
    // without a constraint.
    if(con != null)
    {
      long nid = startNode.getId();
      int level = 1;
      int pid = this.ne.getNodePartitionId(nid, level);
      double[] zeroCosts = new double[lccs.length];
      for(int i=0; i<zeroCosts.length; i++)
      {
        zeroCosts[i] = 0;
      }
      // the start node has no previous link
      AnalysisUtility.DefaultVisitedNode visitedStartNode =
        new AnalysisUtility.DefaultVisitedNode(nid, zeroCosts, Long.MIN_VALUE, null,
                               0, level, pid, null);

      visited.put(startNode.getId(), visitedStartNode);
      currentAnalysisInfo.setStartPoint(new HeavyPointOnNet(startNode, null));
    }
  }


  private void addConnectedNodes(OrderedLongSet settledNodes, Queue<Long> q,
                                        int level, int[] userDataCategories,
                                        LongHashMap<VisitedNode> visited,
                                        LODAnalysisInfo currentAnalysisInfo,
                                        LODNetworkConstraint con, LODGoalNode d,
                                        int direction)
    throws LODNetworkException
  {
    // get first open node
    long nodeId = q.poll();
    int pid = this.ne.getNodePartitionId(nodeId, level);
    LogicalPartition p = this.ne.getPartition(pid, level, userDataCategories);
    LogicalNetNode node = p.getNode(nodeId);

    if(con != null)
    {
      // Relies on every polled node having a visited entry. With a constraint, initialize adds the
      // start node and addAdjacentNodeIds adds every node before it is queued.
      setCurrentAnalysisInfo(p, node, visited, currentAnalysisInfo, con);
    }

    addAdjacentNodeIds(node, direction, true, settledNodes, q, con, d, currentAnalysisInfo, visited);
  }

  protected void setCurrentAnalysisInfo(
    LogicalPartition p, LogicalNetNode node,
    LongHashMap<VisitedNode> visited, LODAnalysisInfo currentAnalysisInfo,
    LODNetworkConstraint con)
  {
    // set current analysis info
    currentAnalysisInfo.setCurrentNode(node);      
    // get visited node
    VisitedNode visitedNode = visited.get(node.getId());
    currentAnalysisInfo.setCurrentCosts(visitedNode.getCosts());
    currentAnalysisInfo.setCurrentDepth(visitedNode.getDepth());
		
    // previous link can be null
    LogicalNetLink l = p.getLink(visitedNode.getPrevLink());
    if(l != null)
    {
      currentAnalysisInfo.setCurrentLink(l);
    }
    if(con != null && con.getNumberOfUserObjects() > 0)
    {
      // user objects
      int nNumberOfUserObjects = con.getNumberOfUserObjects();
      // Walks back at most nNumberOfUserObjects steps from the current node and stops early at the
      // start node. Inserting at index 0 keeps the oldest object first: for the path A, B, C with
      // a limit of 3, the result is A's, B's, then C's object.
      ArrayList<Object> userObjects = new ArrayList<Object>();
      // search for the previous user objects
      for(int i=0;
          i<nNumberOfUserObjects && visitedNode != null;
          i++, visitedNode=visitedNode.getPrevNode())
      {
        userObjects.add(0, visitedNode.getUserObject());
      }
      currentAnalysisInfo.setCurrentUserObjects(userObjects.toArray(new Object[0]));
    }
  }

  private void addAdjacentNodeIds(LogicalNetNode currentNode, int direction, boolean onlyActiveLinks,
                                         OrderedLongSet settledNodes, Queue<Long> q,
                                         LODNetworkConstraint con, LODGoalNode d,
                                         LODAnalysisInfo currentAnalysisInfo,
                                         LongHashMap<VisitedNode> visited)
    throws LODNetworkException
  {
    LogicalNetLink[] adjacentLinks = null;
    double[] currentCosts = null;
    int currentDepth = 0;
    if(con != null)
    {
      currentCosts = currentAnalysisInfo.getCurrentCosts();
      currentDepth = currentAnalysisInfo.getCurrentDepth();
    }

    // Direction 0 uses incident links, 1 out links and 2 in links. Any other value yields no
    // links, so the node has no neighbours.
    switch(direction)
    {
    case 0: // both directions
      adjacentLinks = currentNode.getIncidentLinks(false);
      break;
    case 1: // outbound
      adjacentLinks = currentNode.getOutLinks(false);
      break;
    case 2: // inbound
      adjacentLinks = currentNode.getInLinks(false);
      break;
    default:
      break;
    }
    if(adjacentLinks == null)
    {
      return;
    }

    for(int i=0; i< adjacentLinks.length; i++)
    {
      LogicalNetLink link = adjacentLinks[i];
      if(link == null || (onlyActiveLinks == true && link.isActive() == false))
      {
        continue;
      }

      LogicalNetNode nextNode = null;
      // take the opposite end of the link
      if (link.getStartNodeId()==currentNode.getId()) nextNode = link.getEndNode();
      else nextNode = link.getStartNode();

      // Inactive nodes and nodes already queued are never queued again.
      if(nextNode.isActive() && !settledNodes.contains(nextNode.getId()))
      {
        if(con != null)
        {
          currentAnalysisInfo.setNextLink(link);
          currentAnalysisInfo.setNextNode(nextNode);
        }

        // The constraint sees the candidate link and node set just above, together with the
        // current node's costs, depth and user objects.
        boolean bSatisfied = con == null || con.isSatisfied(currentAnalysisInfo);
        if(bSatisfied)
        {
          // Only the first path that reaches a node records its costs and predecessor. Later paths
          // never overwrite them, because the node is settled on first discovery.
          if(con != null && visited.containsKey(nextNode.getId()) == false)
          {
            long nid = nextNode.getId();
            int level = 1;
            int pid = this.ne.getNodePartitionId(nid, level);
            Object nextUserObject = null;
            if(currentAnalysisInfo != null)
            {
              nextUserObject = currentAnalysisInfo.getNextUserObject();
            }
            // Each cost is the current cost plus the node cost and link cost for this step. For
            // example, a current cost of 5, a node cost of 1 and a link cost of 2 give 8.
            double[] costs = new double[currentCosts.length];
            for(int j=0; j<costs.length; j++)
            {
              costs[j] = currentCosts[j] + 
                this.nccs[j].getNodeCost(currentAnalysisInfo) +
                this.lccs[j].getLinkCost(currentAnalysisInfo);
            }

            AnalysisUtility.DefaultVisitedNode visitedNodeN =
              new AnalysisUtility.DefaultVisitedNode(nid, costs, link.getId(), visited.get(currentNode.getId()),
                                     currentDepth + 1, level, pid, nextUserObject);
            visited.put(nextNode.getId(), visitedNodeN);
          }
          // add possible next node to the open queue
          q.offer(nextNode.getId());
			
          // check for goal node
          if(d != null)
          {
            if(d.isGoal(nextNode) == true)
            {
            }
          }
          // Marked as settled when queued, which is what keeps the node from being queued a second
          // time.
          settledNodes.add(nextNode.getId());
        }
      }
    }
  }

  private static void sortBySize(OrderedLongSet[] sets, boolean ascending)
  {
    // Sorts in place by set size. ascending=false puts larger sets first.
    quickSort(sets, 0, sets.length - 1, ascending);
  }

  private static void quickSort(OrderedLongSet[] sets, int low, int high,
                                       boolean ascending)
  {
    if(low >= high) 
    {
      return;
    }
    int pivotPos = splitArray(sets, low, high, ascending);
    quickSort(sets, low, pivotPos-1, ascending);
    quickSort(sets, pivotPos+1, high, ascending);
  }

  private static int splitArray(OrderedLongSet[] sets, int low,
                                       int high, boolean ascending)
  {
    // The last element is the pivot. Sets that belong before it are swapped into the left part,
    // and the pivot is then placed right after them.
    OrderedLongSet pivot = sets[high];
    int pos = low - 1;
    int p = pivot.size();
    for(int i=low; i<high; i++)
    {
      int c = sets[i].size();
      if((ascending == true && c < p) || (ascending == false && c > p))
      {
        pos++;
        swap(sets, pos, i);
      }
    }
    pos++;
    swap(sets, pos, high);
    return pos;
  }

  private static void swap(OrderedLongSet[] sets, int i, int j)
  {
    // Swapping an element with itself is skipped.
    if(i == j)
    {
      return;
    }
    OrderedLongSet tmpSet = sets[i];
    sets[i] = sets[j];
    sets[j] = tmpSet;
  }
}
