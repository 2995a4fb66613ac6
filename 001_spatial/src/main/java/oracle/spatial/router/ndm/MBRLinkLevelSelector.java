/*
 * Chooses, at each step of a route search, which link level to expand, using bounding boxes drawn
 * around the network near the start and the goal. reset must run first: it searches from the
 * source and destination points for distinct highway-level nodes and boxes every node on the paths
 * found. It widens the destination box over the source box when the endpoints are close.
 * getLinkLevelToExpand then asks for local links inside the destination box, local links inside
 * the source box only where a local link or node touches the step, highway links elsewhere, and
 * the unknown level for non-highway nodes outside both boxes.
 */
package oracle.spatial.router.ndm;

import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkLevelSelector;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.engine.MBR;
import oracle.spatial.router.engine.RoutingEngineException;

/**
 * A link level selector that will dynamically determine the appropriate
 * link level to return based on the source and destination points
 */
public class MBRLinkLevelSelector implements LinkLevelSelector
{
	static oracle.spatial.util.Logger log = oracle.spatial.util.Logger.getLogger("oracle.spatial.router.ndm.MBRLinkLevelSelector");
	/**
	 * Paths wanted per source or destination point; two source points require eight source paths.
	 */
	private static final int NUM_HWY_NODES_TO_CONSIDER = 4;

	/**
	 * If the node is not an entry in the link level summary
	 */
	private static final int UNKNOWN_LINK_LEVEL = -1;
	private static final int LOCAL_LINK_LEVEL = 1;
	private static final int HIGHWAY_LINK_LEVEL = 2;

	private static final int USER_DATA_CATEGORY_DEFAULT = 0;

	private static final int[] userDataCategories = new int[] {USER_DATA_CATEGORY_DEFAULT};

	private static final int USER_DATA_INDEX_X = 0;
	private static final int USER_DATA_INDEX_Y = 1;

	private MBR destinationAreaMBR, sourceAreaMBR;
	private NetworkAnalyst analyst;
	private HeuristicCostFunction distanceFunc;
	private HeavyPointOnNet[] sourceLocus, destinationLocus;

	/**
	 * Distance in metres, as computed by GeodeticCostFunction, at or below which reset merges the
	 * source box into the destination box; a NaN value never passes that comparison.
	 */
	private float expandMBRThreshold = Float.NaN;
	private LODNetworkConstraint userConstraint = null;

	public MBRLinkLevelSelector(float expandMBRThreshold, NetworkAnalyst analyst,
	  LODNetworkConstraint userConstraint, HeuristicCostFunction distanceFunc) throws LODNetworkException
	{
		this.distanceFunc = distanceFunc;
		this.analyst = analyst;
		this.expandMBRThreshold = expandMBRThreshold;
		analyst.getNetworkExplorer();
		this.userConstraint = userConstraint;
	}

	/**
	 * Walks every node ID on each path's reference path, fetches the node with category-0 user
	 * data and tracks the smallest and largest x and y as floats, then builds the box from those
	 * bounds. A failure while reading is logged, and the box is built from the nodes read before
	 * it.
	 */
	private static MBR computeAreaMBR(NetworkExplorer exp, LogicalSubPath[] paths)
	{
		float minX = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;

		try
		{
			for (int i = 0; i < paths.length; i++)
			{
				long[] nodeIds = paths[i].getReferencePath().getNodeIds();
				LogicalNode node;
				float nodeX, nodeY;

				for (int j = 0; j < nodeIds.length; j++)
				{
					node = exp.getNode(nodeIds[j], userDataCategories);
					nodeX = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
					nodeY = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();

					if (nodeX < minX) minX = nodeX;
					if (nodeX > maxX) maxX = nodeX;
					if (nodeY < minY) minY = nodeY;
					if (nodeY > maxY) maxY = nodeY;
				}
			}
		}
		catch(Exception e)
		{
			log.error(e);
			e.printStackTrace();
		}

		MBR mbr = new MBR(minX, maxX, minY, maxY);
		mbr.zoom(1.85f);

		return mbr;
	}

	public void reset(HeavyPointOnNet[][] dynamicSources) throws LODNetworkException
	{
		// Index 0 holds the source points and index 1 the destination points.
		reset(dynamicSources[0], dynamicSources[1]);
	}

	private void reset(HeavyPointOnNet[] sourceLocus, HeavyPointOnNet[] destinationLocus) throws LODNetworkException
	{
		this.sourceLocus = sourceLocus;
		this.destinationLocus = destinationLocus;

		final int numNodesToSearch = NUM_HWY_NODES_TO_CONSIDER * sourceLocus.length;
		// The goal filter accepts a highway node only if no earlier accepted node already reaches
		// it, so the paths end at distinct highway entry points.
		LogicalSubPath[] sourcePaths = analyst.nearestNeighbors((PointOnNet[]) (Object) sourceLocus, numNodesToSearch, 1, 1, RouterConstraints.combineAnd(userConstraint, new ProhibitedTurnConstraint()), new reachableNodeFilter(analyst));

		// Fewer paths than requested means the source cannot reach enough highway nodes under the
		// constraints, and the route fails here.
		if (sourcePaths.length < numNodesToSearch)
		{
			throw new RoutingEngineException( "[REE-0124: Route not found between source node and highway network]");
		}

		final int numNodesToSearchDest = NUM_HWY_NODES_TO_CONSIDER * destinationLocus.length;
		// Mirrors the source search in reverse, looking for highway nodes from which the
		// destination points can be reached.
		LogicalSubPath[] destPaths = analyst.nearestReachingNeighbors((PointOnNet[]) (Object) destinationLocus, numNodesToSearchDest, 1, 1, RouterConstraints.combineAnd(userConstraint, new ProhibitedTurnConstraint()), new reachingNodeFilter(analyst));

		if (destPaths.length < numNodesToSearchDest)
		{
			throw new RoutingEngineException( "[REE-0125: Route not found between destination node and highway network]");
		}
		NetworkExplorer exp = analyst.getNetworkExplorer();

		sourceAreaMBR = computeAreaMBR(exp, sourcePaths);
		destinationAreaMBR = computeAreaMBR(exp, destPaths);

		// A point on a link is represented by the link's end node for the source and by its start
		// node for the destination; only the first point of each locus is used.
		LogicalNode sourceNode = exp.getNode(sourceLocus[0].isNode() ? sourceLocus[0].getNodeId() :
			( exp.getLink(sourceLocus[0].getLinkId(), userDataCategories)).getEndNodeId(), userDataCategories);
		LogicalNode destinationNode = exp.getNode(destinationLocus[0].isNode() ? destinationLocus[0].getNodeId() :
			( exp.getLink(destinationLocus[0].getLinkId(), userDataCategories)).getStartNodeId(), userDataCategories);

        // A default GeodeticCostFunction has no speed limit, so this is the great-circle distance
        // in metres between the two nodes.
        double cost = new GeodeticCostFunction().getHeuristicCost(
		  new HeavyPointOnNet(sourceNode, null),
		  new HeavyPointOnNet(destinationNode, null));

		// close enough: the destination area also covers the source area
		if (cost <= expandMBRThreshold)
		{
			destinationAreaMBR.extend(sourceAreaMBR.getMinX(), sourceAreaMBR.getMinY());
			destinationAreaMBR.extend(sourceAreaMBR.getMaxX(), sourceAreaMBR.getMaxY());
		}

		log.debug("Source MBR: " + sourceAreaMBR.toString());
		log.debug("Destination MBR: " + destinationAreaMBR.toString());
	}

	/**
	 * Returns the local level at the start of a search, when there is no current link or next
	 * node. Reading coordinates needs category-0 user data on the next node, and both boxes must
	 * already have been built by reset.
	 */
	public int getLinkLevelToExpand(LODAnalysisInfo analysisInfo)
	{
		LogicalLink currentLink = analysisInfo.getCurrentLink();
		LogicalNode nextNode = analysisInfo.getNextNode();

		if (currentLink == null || nextNode == null)
		{
			return LOCAL_LINK_LEVEL;
		}

		float nextNodeX = ((Double)nextNode.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
		float nextNodeY = ((Double)nextNode.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
		int nodeLinkLevel = HIGHWAY_LINK_LEVEL;

		if (destinationAreaMBR.containsPoint(nextNodeX, nextNodeY))
		{
			nodeLinkLevel = LOCAL_LINK_LEVEL;
		}
		else if (sourceAreaMBR.containsPoint(nextNodeX, nextNodeY))
		{
			// In the source box the search stays local if the next node, next link, current link
			// or current node is local; otherwise it moves to the highway level.
			if (nextNode.getMaxLinkLevel() == LOCAL_LINK_LEVEL ||
			  analysisInfo.getNextLink().getLevel() == LOCAL_LINK_LEVEL ||
			  currentLink.getLevel() == LOCAL_LINK_LEVEL ||
			  analysisInfo.getCurrentNode().getMaxLinkLevel() == LOCAL_LINK_LEVEL)
			{
				nodeLinkLevel = LOCAL_LINK_LEVEL;
			}
		}
		else if (nextNode.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
		{
			// Outside both boxes, a node whose highest link level is not the highway level gets
			// the unknown level, -1.
			nodeLinkLevel = UNKNOWN_LINK_LEVEL;
		}

		return nodeLinkLevel;
	}

	public boolean requiresAnalysisInfo()
	{
		return true;
	}

	public int[] getUserDataCategories()
	{
		return userDataCategories;
	}

	/**
	 * Goal test that accepts any node whose highest link level is the highway level; it asks for
	 * no user data categories.
	 */
	private static class highwayNodeFilter implements LODGoalNode
	{
		public boolean isGoal(LogicalNetNode node)
		{
			if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
			{
				return true;
			}

			return false;
		}

		public int[] getUserDataCategories()
		{
			return null;
		}
	}

	/**
	 * Goal filter for the source search that accepts a highway node only once, and only when no
	 * previously accepted highway node reaches it. reachableNodes collects every accepted node
	 * plus the nodes found reachable from it, so later highway nodes close behind an accepted one
	 * are skipped.
	 */
	private static class reachableNodeFilter implements LODGoalNode
	{
		NetworkAnalyst analyst;
		OrderedLongSet nearestNodes = null;
		highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();
		HashSet reachableNodes = new HashSet(128);
		ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();

		public reachableNodeFilter(NetworkAnalyst analyst)
		{
			this.analyst = analyst;
		}

		public boolean isGoal(LogicalNetNode node)
		{
      if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL) {
				Long nodeIdItem = new Long(node.getId());

				if (!reachableNodes.contains(nodeIdItem))
				{
					reachableNodes.add(nodeIdItem);

					try
					{
						// Searches forward from the accepted node, bounded by
						// ReachableNodeDepthConstraint with highwayNodeFilter as the goal, to mark
						// what that node already covers.
						nearestNodes = analyst.findReachableNodes(1, nodeIdItem.longValue(), 1, searchConstraint, highwayNodeFilter);
					}
					catch(Exception e){
						MBRLinkLevelSelector.log.error(e);
						e.printStackTrace();
					}

					for (Iterator i = nearestNodes.iterator(); i.hasNext();)
					{
						reachableNodes.add(i.next());
					}

					return true;
				}
			}

			return false;
		}

		public int[] getUserDataCategories()
		{
			return null;
		}
	}

	/**
	 * Same filter for the destination search, but it marks the nodes from which an accepted
	 * highway node can be reached, using findReachingNodes.
	 */
	private static class reachingNodeFilter implements LODGoalNode
	{
		NetworkAnalyst analyst;
		OrderedLongSet nearestNodes = null;
		highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();
		HashSet reachingNodes = new HashSet(128);
		ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();

		public reachingNodeFilter(NetworkAnalyst analyst)
		{
			this.analyst = analyst;
		}

		public boolean isGoal(LogicalNetNode node)
		{
      if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL) {
				Long nodeIdItem = new Long(node.getId());

				if (!reachingNodes.contains(nodeIdItem))
				{
					reachingNodes.add(nodeIdItem);

					try
					{
						nearestNodes = analyst.findReachingNodes(1, nodeIdItem.longValue(), 1, searchConstraint, highwayNodeFilter);
					}
					catch(Exception e){
						MBRLinkLevelSelector.log.error(e);
						e.printStackTrace();
					}

					for (Iterator i = nearestNodes.iterator(); i.hasNext();)
					{
						reachingNodes.add(i.next());
					}

					return true;
				}
			}

			return false;
		}

		public int[] getUserDataCategories()
		{
			return null;
		}
	}
}
