/*
 * Wraps one shortest-path query between source and destination points on a level-of-detail road
 * network, then derives distance, travel time and per-link segments from the result. computeRoute
 * must run first. It installs the caller's link cost calculator, runs an A* search under the
 * caller's constraint joined with a prohibited-turn constraint, and reads the heavy path with
 * default-category user data. computeTimeDistance and getEdgeSegments then walk that heavy path,
 * so they need a path to have been found; both prorate the end links by the subpath percentages
 * and divide by link speed limits. clearRoute resets the results so the object can be reused for
 * another query.
 */
package oracle.spatial.router.engine;

import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.DefaultNodeCostCalculator;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.router.ndm.MBRLinkLevelSelector;
import oracle.spatial.router.ndm.ProhibitedTurnConstraint;
import oracle.spatial.router.ndm.RouterConstraints;
import oracle.spatial.util.Logger;

/**
 * Route is the wrapper class that the engine consumer uses to find 
 * the shortest path between 2 <code>PointOnNet</code> (source and destination)
 * on a road network.
 * 
 * <p>
 * The shortest path is computed with an A* search over the LOD (level of detail)
 * network, using an MBR based link level selector built from the expand threshold.
 * </p>
 * 
 * <p>
 *  The caller's constraint is combined with the prohibited turn constraint.
 *  The heavy path is read with the default user data category.
 * </p>
 */
public class Route {
	
	/**
	 * One logger shared by all instances; it receives the A* and heavy-path timings at debug level
	 * and any caught exceptions at error level.
	 */
	static Logger log = Logger.getLogger(Route.class.getName());
	
	//Source and destination points
	private PointOnNet sourceLocus[], destinationLocus[];
		
	//Shortest directed links path between source and destination
	private LogicalSubPath subPath;

	//The detailed paths between source and destination.
	private LogicalHeavyPath heavyPath = null;

	/**
	 * Both totals stay NaN until computeTimeDistance or getEdgeSegments zeroes them and sums the
	 * per-link values into them.
	 */
	private float totalDistance = Float.NaN;
	private float totalTime = Float.NaN;
	
	private float distanceFromSourceLocusToSourceNode = Float.NaN;
	private float distanceFromDestNodeToDestLocus = Float.NaN;
	private float timeFromSourceLocusToSourceNode = Float.NaN;
	private float timeFromDestNodeToDestLocus = Float.NaN;
	
	private int sourceNumNodesExpanded = -1;
	private int highwayNumNodesExpanded = -1;
	private int destinationNumNodesExpanded = -1;
	private int totalNumNodesExpanded = -1;
	/**
	 * Filled only in the single-link case, where source and destination lie on the same link.
	 */
	private float distanceFromSourceLocusToDestinationLocus = Float.NaN;
	private float timeFromSourceLocusToDestinationLocus = Float.NaN;
	
	/**
	 * Each array is an [x, y] pair read from node user data; it stays null when no link on the
	 * heavy path has the highway level.
	 */
	private float[] highwayStartNodeCoordinates = null;
	private float[] highwayEndNodeCoordinates = null;
	private MBR sourceAreaMBR = null;
	private MBR destinationAreaMBR = null;
	
	/**
	 * Passed to a new MBRLinkLevelSelector on every computeRoute call.
	 */
	private float expandMBRThreshold = Float.NaN;
	
	private static final int NUM_HWY_NODES_TO_CONSIDER = 4;
	
	//For NDM 
	private static final int HIGHWAY_LINK_LEVEL = 2;
	private static final int LOCAL_LINK_LEVEL = 1;
	/**
	 * The same small indices mean different things per element: in link user data 0 is the
	 * functional class and 1 the speed limit, while in node user data 0 is X and 1 is Y.
	 */
	private static final int USER_DATA_INDEX_FUNC_CLASS = 0;
	private static final int USER_DATA_INDEX_SPEED_LIMIT = 1;
	private static final int USER_DATA_INDEX_X = 0; 
	private static final int USER_DATA_INDEX_Y = 1;
	private static final int USER_DATA_CATEGORY_DEFAULT = 0;
	/**
	 * Passed to every node and heavy-path read, so only the default user data category is loaded.
	 */
	private static final int[] userDataCategories = {USER_DATA_CATEGORY_DEFAULT};
	
	/**
	 * Constructs the shortest path calculator with experimental parameters
	 * @param sourceLocus the source point of the shortest path
	 * @param destinationLocus the destination point of the shortest path
	 * @param expandMBRThreshold The threshold used to expand the sourcePoint and destinationPoint
	 * bounding box
	 */
	public Route (
			PointOnNet[] sourceLocus, 
			PointOnNet[] destinationLocus, 
			float expandMBRThreshold
		) {
		super();
		
		// The arrays are kept by reference; the locus getters read element 0, so they need
		// non-empty arrays.
		this.sourceLocus = sourceLocus;
		this.destinationLocus = destinationLocus;
		this.expandMBRThreshold = expandMBRThreshold;
		
		return;
	}
		
	/**
	 * Gets the shortest path.
	 * @return the shortest path, or null if none was computed
	 */
	public LogicalSubPath getSubPath() {
		// Null before computeRoute, after clearRoute, or when the search returned no path or
		// threw.
		return (this.subPath);
	}
	
	/**
	 * Returns the source locus
	 * @return the first source point
	 */
	public PointOnNet getSourceLocus() {
		// Only the first element is returned, even though the whole array is handed to the A*
		// search.
		return (sourceLocus[0]);
	}
	
	/**
	 * Returns the destination locus
	 * @return the first destination point
	 */
	public PointOnNet getDestinationLocus() {
		return (destinationLocus[0]);
	}
	
	/**
	 * Computes the shortest path and reads its heavy path.
	 * */
	public void computeRoute (
			Network network,
			LODNetworkConstraint constraint,
			LinkCostCalculator costCalculator,
			HeuristicCostFunction heuristicCostFunction
		){
		
		// The analyst and the cached IO both come from the same network, so the path is searched
		// and read against one source.
		NetworkAnalyst analyst = network.getAnalyst();
		LinkCostCalculator linkCalculators[] = new LinkCostCalculator[1];
		CachedNetworkIO io = network.getIO();
		NodeCostCalculator nodeCalculators[] = new NodeCostCalculator[1];
		// A single timer serves both phases; it is reset before each so the logged times do not
		// add up.
		LODTimer timer = new LODTimer();
		nodeCalculators[0] = DefaultNodeCostCalculator.getNodeCostCalculator();
		
		linkCalculators[0] = costCalculator;
		// A one-element array holding the caller's calculator is set on the analyst before the
		// search, so the path costs come from that calculator.
		analyst.setLinkCostCalculators(linkCalculators);
		
		// Find the shortest directed links path from source locus to destination locus
		try{
			// The selector is built from the expand threshold, the analyst, the caller's
			// constraint and the heuristic.
			MBRLinkLevelSelector mbrLinkLevelSelector = null;
			//Compute the MBR of source and destination point based on the distance to source and destination points.
			mbrLinkLevelSelector = new MBRLinkLevelSelector(expandMBRThreshold, analyst, constraint, heuristicCostFunction);
			
			//Combine the given constraint with the prohibited turn constraint
			timer.reset(); timer.startTotalTimer();
			// The caller's constraint and a new ProhibitedTurnConstraint are joined through
			// RouterConstraints.combineAnd before the search.
			subPath = analyst.shortestPathAStar(sourceLocus, destinationLocus, RouterConstraints.combineAnd(constraint, new ProhibitedTurnConstraint()), heuristicCostFunction, mbrLinkLevelSelector);
			timer.stopTotalTimer();
			log.debug("Computing A* path took " + timer.getTotalTime() + " seconds"); 

			// heavyPath is read only when a path exists; otherwise it keeps whatever value it had
			// before, unless clearRoute ran.
			if(subPath != null){
				timer.reset(); timer.startTotalTimer();
				// Reads the full link and node records of the reference path with their user data,
				// which the time, distance and segment methods need for speed limits, functional
				// classes and coordinates.
				heavyPath = io.readLogicalHeavyPath(subPath.getReferencePath(), userDataCategories);
				timer.stopTotalTimer();
				log.debug("Computing Heavy Path took " + timer.getTotalTime() + " seconds");
			}
		}catch(LODNetworkException lodnetex){
			// The exception is logged and not rethrown, so the caller learns of the failure only
			// through getSubPath.
			log.error(lodnetex);
		}// end try-catch.

		return;
	}
	
	/**
	 * Builds a bounding box around every node of every given subpath's reference path, using the X
	 * and Y doubles from node user data, then zooms it. For example, nodes at (0,0) and (10,4)
	 * give x 0..10 and y 0..4 before the zoom. A read error is logged, and the box is built from
	 * the nodes read so far.
	 */
	private MBR computeAreaMBR(CachedNetworkIO io, LogicalSubPath[] subpaths) {
		// Starting at the opposite infinities lets the first node set both the minimum and the
		// maximum on each axis.
		float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		float coord_X, coord_Y;
		
		try{
		
			for (int i = 0; i < subpaths.length; i++) {
				long[] nodes = subpaths[i].getReferencePath().getNodeIds();
			
				for (int j = 0; j < nodes.length; j++) {
					LogicalNode node = io.readLogicalNode(nodes[j], userDataCategories);
					coord_X = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
					coord_Y = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
					
					if (coord_X < minX) {
						minX = coord_X;
					}
					
					if (coord_X > maxX) {
						maxX = coord_X;
					}
					
					if (coord_Y < minY) {
						minY = coord_Y;
					}
					
					if (coord_Y > maxY) {
						maxY = coord_Y;
					}
				}
			}
		}catch(Exception ex){
			log.error(ex);
			ex.printStackTrace();
		}
			
		// The constructor takes minX, maxX, minY, maxY in that order; the box is then passed to
		// zoom with the factor 1.85.
		MBR area = new MBR(minX, maxX, minY, maxY);
		area.zoom((float) 1.85);
		return area;
	}
	
	/**
	 * Sets the internal variables to their default values.
	 */
	public void clearRoute() {
		// totalDistance and totalTime are not reset here; the next computeTimeDistance or
		// getEdgeSegments call zeroes them.
		heavyPath = null;
		subPath = null;
		distanceFromSourceLocusToSourceNode = Float.NaN;
		distanceFromDestNodeToDestLocus = Float.NaN;
		timeFromSourceLocusToSourceNode = Float.NaN;
		timeFromDestNodeToDestLocus = Float.NaN;
		sourceNumNodesExpanded = -1;
		highwayNumNodesExpanded = -1;
		destinationNumNodesExpanded = -1;
		totalNumNodesExpanded = -1;
		
		highwayStartNodeCoordinates = null;
		highwayEndNodeCoordinates = null;
		sourceAreaMBR = null;
		destinationAreaMBR = null;
		distanceFromSourceLocusToDestinationLocus = Float.NaN;
		timeFromSourceLocusToDestinationLocus = Float.NaN;
		return;
	}
	
	/**
	 * Takes the start node of the first highway-level link and the end node of the last one. With
	 * link levels [1, 2, 2, 1] it reads the start node of link 1 and the end node of link 2.
	 */
	private void dumpHighwayCoordinates(NetworkIO io) {
		LogicalLink[] links = heavyPath.getLinks();
		
		try{
		
			int i;

			// Retrieve the start highway node
			for (i = 0; i < links.length; i++) {
				if (links[i].getLevel() != HIGHWAY_LINK_LEVEL) {
					continue;
				} else {
					LogicalNode node = io.readLogicalNode(links[i].getStartNodeId(), userDataCategories);
					highwayStartNodeCoordinates = new float[2];
					highwayStartNodeCoordinates[0] = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
					highwayStartNodeCoordinates[1] = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
					break;
				}
			}

			// Retrieve the end highway node
			if (highwayStartNodeCoordinates != null) {
				// The backward scan runs only after a highway link was found in the forward scan,
				// so it finds at least that link.
				for (i = links.length - 1; i >= 0; i--) {
					if (links[i].getLevel() == HIGHWAY_LINK_LEVEL) {
						LogicalNode node = io.readLogicalNode(links[i].getEndNodeId(), userDataCategories);
						highwayEndNodeCoordinates = new float[2];
						highwayEndNodeCoordinates[0] = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
						highwayEndNodeCoordinates[1] = ((Double)node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
						break;
					}
				}
			}
			
		}catch(Exception ex){
			log.error(ex);
			ex.printStackTrace();
		}
		
		if (highwayStartNodeCoordinates != null) {
			log.debug("Highway Start Node Coordinates (" + highwayStartNodeCoordinates[0] + ", " + highwayStartNodeCoordinates[1] + ")");
			log.debug("Highway End Node Coordinates (" + highwayEndNodeCoordinates[0] + ", " + highwayEndNodeCoordinates[1] + ")");
		} else {
			log.debug("No highway nodes found in the route.");
		}
		return;
	}
	
	/**
	 * Prorates the first and last links and divides each cost by its link's speed limit. With
	 * costs 100, 50, 80, a start percentage of 0.25 and an end percentage of 0.5, the distance is
	 * 75 + 50 + 40 = 165. The time unit follows from the cost and speed-limit units.
	 */
	public void computeTimeDistance() {
		LogicalLink links[] = heavyPath.getLinks();
		int size = links.length;

		totalDistance = 0;
		totalTime = 0;
		
		// On a single link both percentages fall on the same link, so the covered part is their
		// difference. With cost 100, 0.2 and 0.7, the distance is 50; at a speed limit of 25 the
		// time is 2.
		if(links.length == 1){
			//When the start percentage > end percentage, the absolute difference is used.
			try{
				distanceFromSourceLocusToDestinationLocus = Double.valueOf(
						links[0].getCost() * Math.abs(subPath.getEndPercentage()-subPath.getStartPercentage())
						).floatValue();
				timeFromSourceLocusToDestinationLocus = distanceFromSourceLocusToDestinationLocus 
					/ (((Double)((Double)links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)))).floatValue();
				
				totalDistance = distanceFromSourceLocusToDestinationLocus;
				totalTime = timeFromSourceLocusToDestinationLocus;		
			}catch(Exception ex){
				log.error(ex);
				ex.printStackTrace();
			}
			
		}else{
			float cost = 0;
			float time = 0;
			
			for (int i = 0; i < size; i++) {

				if (i == 0) {
					// The first link counts only the part after the start percentage, and the last
					// link only the part up to the end percentage; middle links count in full.
					cost = (float)(0 + (links[i].getCost()) * (1 - getSubPath().getStartPercentage()));
				} else if (i == size - 1) {
					cost = (float) ((links[i].getCost()) * getSubPath().getEndPercentage());
				} else {
					cost = (float)links[i].getCost();
				}
			
				time = (float) (cost 
						/ ((Double)links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue());
				
				totalDistance += cost;
				totalTime += time;
			}
		}
		
		return;
	}
	
	/**
	 * Uses the same cost and time rules as computeTimeDistance and also overwrites the totals, so
	 * calling both does not double them. Link i runs from nodes[i] to nodes[i+1], so the heavy
	 * path needs one more node than it has links.
	 */
	public EdgeSegment[] getEdgeSegments() {
		LogicalLink links[] = heavyPath.getLinks();
		LogicalNode nodes[] = heavyPath.getNodes();

		int size = links.length;
		EdgeSegment[] edgeSegments = new EdgeSegment[links.length];
		
		totalDistance = 0;
		totalTime = 0;
			
		if (links.length == 1) {
			float cost = (float) links[0].getCost();
			try{
				//When start percentage > end percentage, the absolute difference is used.
				distanceFromSourceLocusToDestinationLocus = (float) (links[0].getCost() * Math.abs((subPath.getEndPercentage() - subPath.getStartPercentage())));
				timeFromSourceLocusToDestinationLocus = distanceFromSourceLocusToDestinationLocus 
					/ ((Double)links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue();		
				
				totalDistance = distanceFromSourceLocusToDestinationLocus;
				totalTime = timeFromSourceLocusToDestinationLocus;
				
				// A segment holds the link id, cost, time, the start and end node X/Y, and the
				// link's functional class.
				edgeSegments[0] = new EdgeSegment(links[0].getId(), distanceFromSourceLocusToDestinationLocus, timeFromSourceLocusToDestinationLocus,
						((Double)nodes[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(), 
						((Double)nodes[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
						((Double)nodes[1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
						((Double)nodes[1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
						((Double)links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_FUNC_CLASS)).intValue());
			}catch(Exception ex){
				// After an error the single slot stays null, but the array is still returned.
				log.error(ex);
				ex.printStackTrace();
			}
		}else{
			float cost = 0;
			float time = 0;
		
			for (int i = 0; i < size; i++) {

				if (i == 0) {
					cost = (float) (0 + (links[i].getCost()) * (1 - getSubPath().getStartPercentage()));
				} else if (i == size - 1) {
					cost = (float) ((links[i].getCost()) * getSubPath().getEndPercentage());
				} else {
					cost = (float) links[i].getCost();
				}
			
				time = (float) (cost 
						/ ((Double)links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue());
				totalDistance += cost;
				totalTime += time;
			
				edgeSegments[i] = new EdgeSegment(links[i].getId(), cost, time, 
						((Double)nodes[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
						((Double)nodes[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
						((Double)nodes[i+1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
						((Double)nodes[i+1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
						((Double)links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_FUNC_CLASS)).intValue());
			}
		}
		
		// The array has one entry per heavy-path link, in path order.
		return (edgeSegments);
	}
	
	/**
	 * NaN until computeTimeDistance or getEdgeSegments has run; after that, it holds the last
	 * computed sum.
	 */
	public float getTotalDistance() {
		return (totalDistance);
	}
	
	public float getTotalTime() {
		return (totalTime);
	}
	
	/**
	 * Node expansion counts are not tracked and stay -1.
	 * **/
	@Deprecated
	public int getSourceNumNodesExpanded() {
		return (sourceNumNodesExpanded);
	}
	
	@Deprecated
	public int getHighwayNumNodesExpanded() {
		return (highwayNumNodesExpanded);
	}
	
	@Deprecated
	public int getDestinationNumNodesExpanded() {
		return (destinationNumNodesExpanded);
	}
	
	@Deprecated
	public int getTotalNumNodesExpanded() {
		return (totalNumNodesExpanded);
	}
	
	public MBR getSourceAreaMBR() {
		return (sourceAreaMBR);
	}
	
	public MBR getDestinationAreaMBR() {
		return (destinationAreaMBR);
	}
	
	/**
	 * Null unless the highway scan found a highway-level link, and null again after clearRoute.
	 */
	public float[] getHighwayEndNodeCoordinates() {
		return (highwayEndNodeCoordinates);
	}
	
	public float[] getHighwayStartNodeCoordinates() {
		return (highwayStartNodeCoordinates);
	}
}
