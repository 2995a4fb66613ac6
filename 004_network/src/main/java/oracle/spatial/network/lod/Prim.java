/*
 * Builds a minimum spanning tree at one link level by running the label-setting search as Prim's
 * algorithm. It starts from an arbitrary node read through the network IO. It then repeatedly
 * removes the cheapest visited node from a binary heap, records the link that reached it, and
 * expands it. The overridden hooks make an element's key the cost handed to
 * computeNextElementCost, unchanged and without the previous element's cost, which is what
 * separates this from a shortest-path search. The link level selector set on the base class is
 * replaced on each call, so the object carries that state between runs.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/** The classic Prim's minimum spanning tree finder algorithm. 
 */
class Prim 
extends LabelSettingAlgorithm
implements MinimumSpanningTree
{    
    private static final Logger logger = Logger.getLogger(Prim.class.getName());
    /**
     * Initial capacity of both the heap and the map of expanded nodes.
     */
    private static final int initialCapacity = 1024;
    
    public Prim(NetworkExplorer ne,
                 LinkCostCalculator[] linkCostCalculators,
                 NodeCostCalculator[] nodeCostCalculators)
    {
        // Level 1 is only a placeholder; minimumSpanningTree installs a selector for the level it
        // is asked about.
        super(ne, linkCostCalculators, nodeCostCalculators, new DummyLinkLevelSelector(1));
    }


    /** 
     {@inheritDoc }
     */
    public SpanningTree minimumSpanningTree(
            int linkLevel,
            LODNetworkConstraint networkConstraint)
             throws LODNetworkException
    {
        if (networkConstraint != null)
        {
            // The constraint is reset before each run, before any traversal uses it.
            networkConstraint.reset();
        }

        // reset the link level
        super.setLinkLevelSelector(new DummyLinkLevelSelector(linkLevel));
        
        // Holds the priority queue of the visited nodes during expansion
        IdentifiablePriorityQueue priQueue = new IdentifiableBinaryHeap(initialCapacity);
        
        // Used to keep track of a node is expanded or not during the expansion.
        LongHashMap blackMap = new LongHashMap(initialCapacity);

        // Statistics are sized by the number of link levels the network reports.
        int numberOfLinkLevels = this.ne.getNetworkIO().readNumberOfLinkLevels();
                        
        Statistics stats = new Statistics(numberOfLinkLevels);
        
        LogicalSubPath initialSubPath = null;
        LODAnalysisInfo initialAnalysisInfo = null;

        LODAnalysisInfo nextAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
        // A separate analysis info object is made only when an initial one was set on this
        // instance; otherwise both roles share one object.
        if (this.initialAnalysisInfo != null)
        {
            initialAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
        }
        else
        {
            initialAnalysisInfo = nextAnalysisInfo;
        }

        /*
         * The userDataCategories used for building LogicalPartition objects:
         * a merge between what the constraint says and the internal
         * calculator categories (if any).
         */
        int[] userDataCategories;
        int[] tmpUD;
        tmpUD = AnalysisUtility.getUserDataCategories(networkConstraint, null, lccs, nccs, null);
        // User data categories requested by the constraint and the calculators are merged with
        // this class's own, which are none here.
        userDataCategories = AnalysisUtility.mergeAscendingIntArray(tmpUD, this.getUserDataCategories());
        
        // The tree covers only what is reachable from this arbitrary start node at the given
        // level.
        LogicalNode node = this.ne.getNetworkIO().readArbitraryLogicalNode(linkLevel, userDataCategories);

        HeavyPointOnNet startPoint = new HeavyPointOnNet(node, (UserData)null);
        HeavyPointOnNet[] sp_array = new HeavyPointOnNet[1];
        sp_array[0] = startPoint;
        
        // Seeds the queue with the start node, with no cost bound because the limit is positive
        // infinity.
        initialize(sp_array, null, priQueue, userDataCategories, nextAnalysisInfo, initialAnalysisInfo, 
            networkConstraint, Double.POSITIVE_INFINITY, null, null, 1);

        SpanningTreeImpl spanningTree = new SpanningTreeImpl();
        // The first element removed is the start node; it is expanded without adding a link, since
        // it has no previous link.
        VisitedNode vn_min = (VisitedNode)priQueue.deleteMin();
        
        // If nothing was queued, the loop below also ends at once and an empty tree is returned.
        if(vn_min != null) {
            expand(vn_min, null, priQueue, blackMap, userDataCategories, 
                nextAnalysisInfo, nextAnalysisInfo, Double.POSITIVE_INFINITY, 
                null, null, networkConstraint, 1, stats);
        }
        
        // level 0 is the finest logging level
        if (logger.getLevel() == 0) {
            logger.finest("Link->Node added in sequence:");
        }
        vn_min = (VisitedNode)priQueue.deleteMin();
        // Each node removed from the heap is the cheapest one not yet added. The link that reached
        // it joins the tree with its cost vector, and the node is then expanded to queue its
        // neighbours.
        while(vn_min != null) {
            if (logger.getLevel() == 0) {
                logger.finest(vn_min.getPrevLink() + "->" + vn_min.getId());
            }

            double[] costs = vn_min.getCosts();
            spanningTree.addLink(vn_min.getPrevLink(), costs);
            expand(vn_min, null, priQueue, blackMap, userDataCategories, nextAnalysisInfo, 
                initialAnalysisInfo, Double.POSITIVE_INFINITY, null, null, 
                networkConstraint, 1, stats);
            vn_min = (VisitedNode)priQueue.deleteMin();
        }        
                
        // Freezes the collected link IDs into the array that getLinks returns.
        spanningTree.complete();
        
        return spanningTree;
    }

    @Override
    protected int[] getUserDataCategories()
    {
        // Null means Prim adds no user data categories of its own to the merge above.
        return null;
    }

    @Override
    protected double computeNextElementCost(
            VisitedNode currentElement, 
            double nextCost, 
            LODAnalysisInfo initialAnalysisInfo)
    {
        // Ignores currentElement, so a node's key is the cost handed in and not that cost added to
        // the cost of the path to it.
        return nextCost;
    }

    @Override
    protected VisitedNode createInitialElement(
            long nodeId, HeavyPointOnNet startPOI,
            HeavyPointOnNet[] unreachablePois,
            double[] nextCosts,
            long prevLinkId, VisitedNode prevNode,
            int startPointLinkTraversalRatio, int linkLevel,
            int partitionId)
    {
        // The start element carries the given costs and depth and has no user data.
        VisitedNode nextNodeObj = new AnalysisUtility.DefaultVisitedNode(
            nodeId,
            nextCosts,
            prevLinkId,
            prevNode,
            startPointLinkTraversalRatio,
            linkLevel,
            partitionId,
            null);  // user data
        return nextNodeObj;
    }
    
    @Override
    protected VisitedNode createNextElement(
            VisitedNode prevElement,
            LODAnalysisInfo currentAnalysisInfo,
            Object userData,
            double nextCost,
            int linkLevel,
            int partitionId,
            HeavyPointOnNet[] unreachablePois,
            int direction)
    {
        // Slot 0 holds the key cost; every other slot is filled by the matching calculator. For
        // example, with two calculators the result is {nextCost, lccs[1].getLinkCost(info)}.
        double costs[] = new double[this.lccs.length];
        costs[0] = nextCost;
        for (int i=1; i<this.lccs.length; i++) 
        {
            LinkCostCalculator lcc = this.lccs[i];
            costs[i] = lcc.getLinkCost(currentAnalysisInfo);
        }
        

        // The link and node just reached are taken from the analysis info, and the new element's
        // depth is the previous element's depth plus one.
        LogicalLink nextLink = currentAnalysisInfo.getNextLink();
        LogicalNode nextNode = currentAnalysisInfo.getNextNode();
        
        VisitedNode nextNodeObj = new AnalysisUtility.DefaultVisitedNode(
             nextNode.getId(),
             costs,
             nextLink.getId(),
             prevElement,
             prevElement.getDepth()+1,
             linkLevel,
             partitionId,
             userData);
        return nextNodeObj;
    }
}
