package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.spatial.util.Logger;

/** A shortest path algorithm according to Dijkstra */
public class Dijkstra extends LabelSettingAlgorithm implements ShortestPath
{
	private static final Logger logger = 
		Logger.getLogger(Dijkstra.class.getName());

	private static final int initialCapacity = 1024;	
	
	/** Constructs a Dijkstra object
	@param ne Represents the network to be explored
	@param lccs The link cost calculators for dynamic cost calculation
	@param nccs The node cost calculators for dynamic cost calculation
	@param lls The selector to select expansion link level
	*/
	public Dijkstra(NetworkExplorer ne, LinkCostCalculator[] lccs, NodeCostCalculator[] nccs, LinkLevelSelector lls)
	{
		super(ne, lccs, nccs, lls);
	}

	// label setting algorithm function definition
	protected double computeNextElementCost(VisitedNode currNode, double linkCost, LODAnalysisInfo analysisInfo)
	{
		// The primary cost is the parent's primary cost plus the link cost passed in plus the node
		// cost from the first node cost calculator, so nccs must hold at least one entry. For
		// example, 10 + 4 + 1 gives 15.
		return (currNode.getCosts())[0] + linkCost + nccs[0].getNodeCost(analysisInfo);
	}

	protected VisitedNode createInitialElement(long id, HeavyPointOnNet point, HeavyPointOnNet[] endPoints,
		double[] costs, long prevLinkId, VisitedNode prevNode, int startPointLinkTraversalRatio, int linkLevel, int partitionId)
	{
		return new AnalysisUtility.DefaultVisitedNode(id, costs, prevLinkId, prevNode, startPointLinkTraversalRatio, linkLevel, partitionId, null);
	}

	protected VisitedNode createNextElement(VisitedNode currNode, LODAnalysisInfo analysisInfo, Object misc, 
		double newCost, int linkLevel, int partitionId, HeavyPointOnNet[] endPoints, int direction)
	{
		// One slot per link cost calculator; slot 0 is the primary cost that orders the heap, and
		// the later slots are secondary costs carried along the path.
		double[] newCosts = new double[lccs.length];
		newCosts[0] = newCost;
		for (int i = 1; i < lccs.length; i++) {
			// Secondary costs accumulate from the parent's costs and do not pass through
			// computeNextElementCost, so only slot 0 follows that formula. This assumes nccs has
			// at least as many entries as lccs.
			newCosts[i] = currNode.getCosts()[i] + lccs[i].getLinkCost(analysisInfo);
			// A secondary node cost is added only when there is a current link, while the primary
			// node cost in computeNextElementCost is always added.
			if (analysisInfo.getCurrentLink() != null) {
				newCosts[i] += nccs[i].getNodeCost(analysisInfo);
			}
		}
		// The new element is keyed by the node being reached (the next node); the current node
		// becomes its parent, and the depth grows by one.
		LogicalLink prevLink = analysisInfo.getNextLink();
		LogicalNode prevNode = analysisInfo.getNextNode();
		return new AnalysisUtility.DefaultVisitedNode(prevNode.getId(), newCosts, prevLink.getId(), currNode, currNode.getDepth() + 1, linkLevel, partitionId, misc);
	}

	protected int[] getUserDataCategories()
	{
		return null;
	}

	/** Performs nearest neighbors analysis. The constraint can be specified either
		through LODNetworkConstraint or the goal node interface (LODGoalNode). Use
		networkConstraint=null and goal!={null} if a goal node interface is needed
		(for example, to filter nearest points). Use fullPaths=true to request full
		path construction in the sub paths.

	@param nets The starting points
	@param k The number of neighbors to find
	@param linkLevel The link level for expansion
	@param networkConstraint The network constraint, can be null
	@param goal A goal node interface, can be null
	@param fullPaths Whether full paths are to be constructed
	@return The nearest neighbors as LogicalLightSubPath objects
	@throws LODNetworkException
	*/
	public LogicalLightSubPath[] nearestNeighbors(PointOnNet[] nets, int k,
		int linkLevel, LODNetworkConstraint networkConstraint, 
		LODGoalNode goal, boolean fullPaths)
		throws LODNetworkException
	{
		if (networkConstraint != null) {
			networkConstraint.reset();
		}

		// setup
		IdentifiablePriorityQueue heap = new IdentifiableBinaryHeap(k*10);
		LongHashMap buckets = new LongHashMap(initialCapacity);
		// num link level
		int numLinkLevel = ne.getNetworkIO().readNumberOfLinkLevels();
		Statistics statistics = new Statistics(numLinkLevel);
	
		LODAnalysisInfo analysisInfo1 = null;
		LODAnalysisInfo analysisInfo2 = null;

		analysisInfo1 = new LODAnalysisInfo(lccs, nccs, linkLevel);

		// A separate second analysis info is used only when an initial analysis info exists;
		// otherwise both names share the same object.
		if (this.initialAnalysisInfo != null) {
			analysisInfo2 = new LODAnalysisInfo(lccs, nccs, linkLevel);
		} else {
			analysisInfo2 = analysisInfo1;
		}

		// user data categories used
		int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint, null, lccs, nccs, lls), 
			getUserDataCategories());
		HeavyPointOnNet[] heavyNets;
		HeavyPointOnNet[] heavyNets1 = null;
		HeavyPointOnNet[] heavyNets2 = null;

		heavyNets = ne.getHeavyPointsOnNet(nets, userDataCategories);

		// initialize heap and Dijkstra tree
		this.initialize(heavyNets, null, heap, userDataCategories, analysisInfo1, analysisInfo2, networkConstraint, 
			Double.POSITIVE_INFINITY, null, null, linkLevel);

		ArrayList list = new ArrayList(10);
		// When every start is a node, the first node removed from the heap is a start itself and
		// must not count as a neighbour. If any start lies on a link, nothing is skipped.
		boolean skipOneExpansion = true;
		for(int i = 0; i < nets.length; i++) {
			if (nets[i].isPointOnLink()) {
				skipOneExpansion = false;
				break;
			}
		}
	
		int numExpansions = 0;
		// Nodes leave the heap in ascending cost order, so the first k goal nodes found are the k
		// nearest. An empty heap ends the loop early, and fewer than k results are returned.
		while (list.size() < k) {
			// querying
			VisitedNode target = (VisitedNode)heap.deleteMin();
			// termination condition
			if (target == null) {
				// starting point is not connected to k neighbors
				logger.info("Number of neighbors found (" + list.size() 
					+ ") is less than the number of neighbors requested (" + k + ")");
				break;
			}
			numExpansions++;

			long nextNodeId = target.getId();
			// log the expanded node id at the finest level
			if(logger.getLevel() == 0)
				logger.finest(String.valueOf(nextNodeId));
			
			// expansion
			LogicalNetNode currNode = this.expand(target, null, heap, 
				buckets, userDataCategories, analysisInfo1, analysisInfo2, 
				Double.POSITIVE_INFINITY, null, null, networkConstraint, 
				linkLevel, statistics);
		
			// check goal
			if (currNode != null && (goal == null || goal.isGoal(currNode))) {
				// in the first round, the target node is a start node if all starts are nodes
				if (skipOneExpansion == false) {

					LogicalLightSubPath subPath = prepareSubPath(heavyNets, null, target, linkLevel, fullPaths);
					list.add(subPath);
				}
			}
			// The skip applies only to the first node removed, whether or not it met the goal.
			skipOneExpansion = false;
		} // while loop

		logger.debug("Total number of rounds to find " + k + " nearest neighbors from/to " + PointArrayToString(nets) + " is " + numExpansions, "Dijkstra", "nearestNeighbors");

		for (int l = 1; l <= numLinkLevel; l++) {
			logger.debug("Number of expansions on link level " + l + " is " + statistics.getNumExpansions(l), "Dijkstra", "nearestNeighbors");
		}
		
		return (LogicalLightSubPath[])list.toArray(new oracle.spatial.network.lod.LogicalLightSubPath[0]);
	}

	/** 
		Performs traceOut constraint based analysis. The constraint can be specified either
		through LODNetworkConstraint or the goal node interface (LODGoalNode). Use
		networkConstraint=null and goal!={null} if a goal node interface is needed
		(for example, to display a flight-iso map). Use fullPaths=true to request full
		path construction in the sub paths.

		@param nets The starting points
		@param maxCost The cost threshold
		@param linkLevel The link level for expansion
		@param networkConstraint The network constraint, can be null
		@param goal A goal node interface, can be null
		@param fullPaths Whether full paths are to be constructed
		@param mergeLinks Whether two sub paths on each link are to be merged
		@return The network elements within the given linear cost
		@throws LODNetworkException
	*/
	public LogicalLightSubPath[] traceOut(PointOnNet[] nets, double maxCost,
		int linkLevel, LODNetworkConstraint networkConstraint, LODGoalNode goal, 
		boolean fullPaths, boolean mergeLinks) 
		throws LODNetworkException
	{
		// A non-null link expansion table makes the search record partially reached links, which
		// become extra sub paths ending at the cost cutoff.
		return withinCost(nets, maxCost, linkLevel, networkConstraint, goal, fullPaths, mergeLinks,
			new LongHashMap());
	}

	/** Performs withinCost analysis. The constraint can be specified either
		through LODNetworkConstraint or the goal node interface (LODGoalNode). Use
		networkConstraint=null and goal!={null} if a goal node interface is needed
		(for example, to display a flight-iso map). Use fullPaths=true to request full
		path construction in the sub paths.

		@param nets The starting points
		@param maxCost The cost threshold
		@param linkLevel The link level for expansion
		@param networkConstraint The network constraint, can be null
		@param goal A goal node interface, can be null
		@param fullPaths Whether full paths are to be constructed
		@param mergeLinks Whether two sub paths on each link are to be merged
		@return The network elements within the given linear cost
		@throws LODNetworkException
	*/
	public LogicalLightSubPath[] withinCost(PointOnNet[] nets, double maxCost,
		int linkLevel, LODNetworkConstraint networkConstraint,	LODGoalNode goal, 
		boolean fullPaths, boolean mergeLinks) 
		throws LODNetworkException
	{
		return withinCost(nets, maxCost, linkLevel, networkConstraint, goal, 
			fullPaths, mergeLinks, null);
	}

	/**
	 * Only starts that are nodes match; starts on links never count as start nodes.
	 */
	private boolean isStartNode(long nodeId, PointOnNet[] nets)
		throws LODNetworkException
	{
		for (int i = 0; i < nets.length; i++) {
			if (nets[i].isNode() && nets[i].getNodeId() == nodeId) {
				return true;
			}
		}

		return false;
	}

	private LogicalLightSubPath[] withinCost(PointOnNet[] nets, double maxCost,
		int linkLevel, LODNetworkConstraint networkConstraint, LODGoalNode goal, 
		boolean fullPaths, boolean mergeLinks, LongHashMap linkExpansionTable)
		throws LODNetworkException
	{
		if (networkConstraint != null) {
			networkConstraint.reset();
		}

		// setup
		IdentifiablePriorityQueue heap = new IdentifiableBinaryHeap(initialCapacity);
		LongHashMap buckets = new LongHashMap(initialCapacity);
	
		// num link level
		int numLinkLevel = ne.getNetworkIO().readNumberOfLinkLevels();
		Statistics statistics = new Statistics(numLinkLevel);
	
		LODAnalysisInfo analysisInfo1 = null;
		LODAnalysisInfo analysisInfo2 = null;
		analysisInfo1 = new LODAnalysisInfo(lccs, nccs, linkLevel);
		if (this.initialAnalysisInfo != null) {
			analysisInfo2 = new LODAnalysisInfo(lccs, nccs, linkLevel);
		} else {
			analysisInfo2 = analysisInfo1;
		}

		// user data categories used
		int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint, null, lccs, nccs, lls), 
			getUserDataCategories());
		HeavyPointOnNet[] heavyNets;
		HeavyPointOnNet[] heavyNets1 = null;
		HeavyPointOnNet[] heavyNets2 = null;
	
		heavyNets = ne.getHeavyPointsOnNet(nets, userDataCategories);
	
		// initialize heap and Dijkstra tree
		this.initialize(heavyNets, null, heap, userDataCategories, analysisInfo1, analysisInfo2, networkConstraint, 
			maxCost, linkExpansionTable, null, linkLevel);

		ArrayList list = new ArrayList(10);
		IdentifiablePriorityQueue heapMergeLinks = null;
		if (mergeLinks) {
			heapMergeLinks = new IdentifiableBinaryHeap(10);
		}
	
		int numExpansions = 0;
		// expand nodes within the cost
		while (true) {
			// querying
			VisitedNode target = (VisitedNode)heap.deleteMin();
			// termination condition
			if (target == null || target.getCosts()[0] > maxCost) {
				break;
			}
			numExpansions++;

			// expansion
			long nodeId = target.getId();
			LogicalNetNode currNode = this.expand(target, null, heap, buckets, 
				userDataCategories, analysisInfo1, analysisInfo2, maxCost, 
				linkExpansionTable, null, networkConstraint, linkLevel, statistics);
		
			// check goal
			if (goal == null || goal.isGoal(currNode)) {
				// start nodes produce no sub paths
				if (!isStartNode(nodeId, nets))
				{
					if (mergeLinks)
					{
					    // only keep the minimum for each end node
					    VisitedNode previous = target.getPrevNode();
					    if (previous != null)
						heapMergeLinks.replaceElement(previous.getId(), target);
					    else
						heapMergeLinks.insert(target);
					} else
					{
					    // The third argument is the link expansion table, which acts as
					    // addSubPaths' bucket map of partial links per node.
					    addSubPaths(list, heavyNets, target, linkExpansionTable, 
						linkLevel, fullPaths, mergeLinks);
					}
				}
			}
		}

		logger.debug("Total number of rounds to find nodes within cost " + maxCost + " from/to " + PointArrayToString(nets) +
			" is " + numExpansions, "Dijkstra", "withinCost");

		for (int l = 1; l <= numLinkLevel; l++) {
			logger.debug("Number of expansions on link level " + l + " is " + statistics.getNumExpansions(l), "Dijkstra", "withinCost");
		}

		// merge links for multiple sub paths on last link
		if (mergeLinks)
		{
		    // The heap drains in ascending cost, so the merged sub paths are added cheapest first.
		    VisitedNode minCost = (VisitedNode)heapMergeLinks.deleteMin();
		    while (minCost != null)
		    {
			addSubPaths(list, heavyNets, minCost, linkExpansionTable, linkLevel,
			    fullPaths, mergeLinks);
			minCost = (VisitedNode)heapMergeLinks.deleteMin();
		    }
		}

		// form the remaining partial links
		if (linkExpansionTable != null) 
		{
			if (linkExpansionTable.size() > 0) 
			{
				Iterator iter = linkExpansionTable.valuesIterator();
				while (iter.hasNext()) 
				{
					ArrayList elements = (ArrayList)iter.next();
					if (elements != null) 
					{
						addPartialLinkPaths(list, elements,
							linkLevel, true);
					}
				}
			}
		}
	
		return (LogicalLightSubPath[])list.toArray(new oracle.spatial.network.lod.LogicalLightSubPath[0]);
	}

	private void addSubPaths(ArrayList subPaths, HeavyPointOnNet[] nets, VisitedNode currNode, 
		LongHashMap buckets, int currLevel, boolean makeFullPath, boolean accumulate)
		throws LODNetworkException
	{
		LogicalLightSubPath subPath = prepareSubPath(nets, null, currNode, currLevel, makeFullPath);
		ArrayList partialLinks = null;
		// The bucket entry is removed once used, so the leftover pass after the search cannot emit
		// these partial links a second time.
		if (buckets != null && buckets.containsKey(currNode.getId())) {
			partialLinks = (ArrayList)buckets.get(currNode.getId());
			buckets.remove(currNode.getId());
		}
		// With accumulate set, the plain sub path is dropped when partial links extend it, because
		// each extended copy already covers it.
		if (partialLinks == null || partialLinks.size() == 0 || !accumulate) {
			subPaths.add(subPath);
		}
		if (partialLinks != null && partialLinks.size() > 0) {
			addPartialLinkPaths(subPaths, subPath, partialLinks, 
				currLevel, makeFullPath);
		}
	}

	private void addPartialLinkPaths(ArrayList subPaths, 
		ArrayList elements, int currLevel, boolean makeFullPath)
	{
		 Iterator iter = elements.iterator();
		 while (iter.hasNext())
		 {
			LogicalLightSubPath subPath = null;
			LogicalLightPath lightPath = null;
			PartialLinkElement element = (PartialLinkElement)iter.next();
			Object misc = null;
			if (makeFullPath)
			{
				long[] linkIds = new long[1];
				long[] nodeIds = new long[2];
				linkIds[0] = element.linkId;
				// At link level 1 the partial link runs from the current node outward and is cut
				// at its end. At other levels the direction is reversed and the cut is at the
				// start, 1.0 minus the cutoff percentage. For example, 0.3 becomes 0.7.
				if (currLevel == 1)
				{
					nodeIds[0] = element.currNodeId;
					nodeIds[1] = element.nextNodeId;
				}
				else
				{
					nodeIds[0] = element.nextNodeId;
					nodeIds[1] = element.currNodeId;
				}
				LogicalPath path = new LogicalPathImpl(linkIds, nodeIds, 
					element.nextNodeCosts, null);
				if (currLevel == 1)
					subPath = new LogicalSubPathImpl(path, 0, 0, path.getNumberOfLinks() - 1,
						element.cutoffPercentage, element.cutoffCosts, null);
				else
					subPath = new LogicalSubPathImpl(path, 0, 1.0 - element.cutoffPercentage, 0, 1.0,
						element.cutoffCosts, null);
			}
			else
			{
				misc = null;
				if (currLevel == 1)
				{
					lightPath = new LogicalLightPathImpl(element.currNodeId, element.nextNodeId, element.linkId, element.linkId, 2, 1, element.nextNodeCosts, null);
					subPath = new LogicalLightSubPathImpl(lightPath, 0, 0, 0, element.cutoffPercentage, element.cutoffCosts, null);
				}
				else
				{
					lightPath = new LogicalLightPathImpl(element.nextNodeId, element.currNodeId, element.linkId, element.linkId, 2, 1, element.nextNodeCosts, null);
					subPath = new LogicalLightSubPathImpl(lightPath, 0, 1.0 - element.cutoffPercentage, 0, 1.0, element.cutoffCosts, null);
				}
			}
		
			subPaths.add(subPath);
		 }	
	}

	/**
	 * Each partial link is appended to a copy of the given sub path at level 1, or prepended at
	 * other levels. This gives one new sub path per element.
	 */
	private void addPartialLinkPaths(ArrayList subPaths, LogicalLightSubPath subPath, 
		ArrayList elements, int currLevel, boolean makeFullPath)
	{
		long[] linkIds1 = null;
		long[] nodeIds1 = null;
		LogicalLightPath lightPath1 = subPath.getReferenceLightPath();
		if (makeFullPath)
		{
			// Full paths require the reference path to be a LogicalPath; otherwise the casts fail.
			linkIds1 = ((LogicalPath)lightPath1).getLinkIds();
			nodeIds1 = ((LogicalPath)lightPath1).getNodeIds();
		}
		// we join this subPath to each partial link
		Iterator iter = elements.iterator();
		while (iter.hasNext())
		{
			Object misc = null;
			LogicalLightSubPath subPath2 = null;
			PartialLinkElement element = (PartialLinkElement)iter.next();
			if (makeFullPath)
			{
				// The new path has one more node than the old one and one more link. The link
				// count equals the old node count, for example 3 nodes and 2 links become 4 nodes
				// and 3 links.
				long[] linkIds = new long[nodeIds1.length];
				long[] nodeIds = new long[nodeIds1.length + 1];
				if (currLevel == 1)
				{
					System.arraycopy(nodeIds1, 0, nodeIds, 0, nodeIds1.length);
					if (linkIds1 != null)
						System.arraycopy(linkIds1, 0, linkIds, 0, linkIds1.length);
					nodeIds[nodeIds.length - 1] = element.nextNodeId;
					linkIds[linkIds.length - 1] = element.linkId;
				}
				else
			    	{
					nodeIds[0] = element.nextNodeId;
					linkIds[0] = element.linkId;
					System.arraycopy(nodeIds1, 0, nodeIds, 1, nodeIds1.length);
					if (linkIds1 != null)
						System.arraycopy(linkIds1, 0, linkIds, 1, linkIds1.length);
				}
				LogicalPath subLp2 = new LogicalPathImpl(linkIds, nodeIds, 
					element.nextNodeCosts, null);
				if (currLevel == 1) {
					subPath2 = new LogicalSubPathImpl(subLp2, subPath.getStartLinkIndex(),
					subPath.getStartPercentage(), subLp2.getNumberOfLinks() - 1,
					element.cutoffPercentage, element.cutoffCosts, null);
				}
				else
					subPath2 = new LogicalSubPathImpl(subLp2, 0, 
						1.0 - element.cutoffPercentage, subPath.getEndLinkIndex() + 1,
						subPath.getEndPercentage(), element.cutoffCosts, null);
		    	}
			else
			{
				misc = null;
				LogicalLightPath subLp2 = null;
				if (currLevel == 1)
				{
					subLp2 = new LogicalLightPathImpl(lightPath1.getStartNodeId(), 
					    element.nextNodeId, lightPath1.getFirstLinkId(), element.linkId,
					    lightPath1.getNumberOfNodes() + 1, lightPath1.getNumberOfLinks() + 1,
					    element.nextNodeCosts, null);
					subPath2 = new LogicalLightSubPathImpl(subLp2, subPath.getStartLinkIndex(),
						subPath.getStartPercentage(), subLp2.getNumberOfLinks() - 1,
						element.cutoffPercentage, element.cutoffCosts, null);
				}
				else
				{
					subLp2 = new LogicalLightPathImpl(element.nextNodeId, 
					    lightPath1.getEndNodeId(), element.linkId, lightPath1.getLastLinkId(),
					    lightPath1.getNumberOfNodes() + 1, lightPath1.getNumberOfLinks() + 1,
					    element.nextNodeCosts, null);
					subPath2 = new LogicalLightSubPathImpl(subLp2, 0, 
						1.0 - element.cutoffPercentage, subPath.getEndLinkIndex() + 1,
						subPath.getEndPercentage(), element.cutoffCosts, null);
				}
			}

			subPaths.add(subPath2);
		}
	}

	/** Returns the network buffer
	@param nets The starting points
	@param maxCost The cost threshold
	@param linkLevel The link level for exploring the network
	@param networkConstraint The constraint to filtering the links and nodes to be used
	for analysis
	@return The network buffer for the given points
	@throws LODNetworkException
	*/
	public NetworkBuffer networkBuffer(PointOnNet[] nets, double maxCost,
		int linkLevel, LODNetworkConstraint networkConstraint) 
		throws LODNetworkException
	{
		if (networkConstraint != null) {
			networkConstraint.reset();
		}

		// setup
		NetworkBuffer subG = new NetworkBuffer(maxCost, linkLevel);
		IdentifiablePriorityQueue heap = new IdentifiableBinaryHeap(initialCapacity);
		LongHashMap buckets = new LongHashMap(initialCapacity);
	
		// num link level
		int numLinkLevel = ne.getNetworkIO().readNumberOfLinkLevels();
		Statistics statistics = new Statistics(numLinkLevel);
	
		LODAnalysisInfo analysisInfo1 = null;
		LODAnalysisInfo analysisInfo2 = null;
		analysisInfo1 = new LODAnalysisInfo(lccs, nccs, linkLevel);
		if (this.initialAnalysisInfo != null) {
			analysisInfo2 = new LODAnalysisInfo(lccs, nccs, linkLevel);
		} else {
			analysisInfo2 = analysisInfo1;
		}

		// user data categories used
		int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint, null, lccs, nccs, lls), 
			getUserDataCategories());
		HeavyPointOnNet[] heavyNets;
		HeavyPointOnNet[] heavyNets1 = null;
		HeavyPointOnNet[] heavyNets2 = null;
	
		heavyNets = ne.getHeavyPointsOnNet(nets, userDataCategories);
	
		// initialize heap and Dijkstra tree
		this.initialize(heavyNets, null, heap, userDataCategories, analysisInfo1, analysisInfo2, networkConstraint, 
			maxCost, null, subG, linkLevel);
	
		int numExpansions = 0;
		// expand nodes within the cost
		while (true) {
			// querying
			VisitedNode target = (VisitedNode)heap.deleteMin();
			// termination condition
			if (target == null || target.getCosts()[0] > maxCost) {
				break;
			}
			numExpansions++;

			// expansion
			LogicalNetNode currNode = this.expand(target, null, heap, buckets, userDataCategories,
				analysisInfo1, analysisInfo2, maxCost, null, subG, networkConstraint,
				linkLevel, statistics);
			
			double[] costs = target.getCosts();
			// Every node within maxCost is added to the buffer with its full cost vector. currNode
			// is not checked for null here.
			subG.addNode(currNode.toStandAloneNode(), costs);
		}

		logger.debug("Total number of rounds to find network buffer within cost " + maxCost + " from/to " + PointArrayToString(nets) +
			" is " + numExpansions, "Dijkstra", "withinCost");

		for (int l = 1; l <= numLinkLevel; l++) {
			logger.debug("Number of expansions on link level " + l + " is " + statistics.getNumExpansions(l), "Dijkstra", "networkBuffer");
		}

		return subG;
	}
}
