package oracle.spatial.router.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.lod.ConstraintOperator;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.router.engine.EdgeSegment;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.engine.Route;
import oracle.spatial.router.engine.RouteResponseGenerator;
import oracle.spatial.router.ndm.EuclideanCostFunction;
import oracle.spatial.router.ndm.FastestLinkCostCalculator;
import oracle.spatial.router.ndm.GeodeticCostFunction;
import oracle.spatial.router.ndm.ShortestLinkCostCalculator;
import oracle.spatial.router.ndm.TruckHeightConstraint;
import oracle.spatial.router.ndm.TruckLegalConstraint;
import oracle.spatial.router.ndm.TruckLengthConstraint;
import oracle.spatial.router.ndm.TruckPerAxleWeightConstraint;
import oracle.spatial.router.ndm.TruckWeightConstraint;
import oracle.spatial.router.ndm.TruckWidthConstraint;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.util.Logger;

public class RouteServerImplementation implements RouteServer {

    private static Logger log = Logger.getLogger("oracle.spatial.router.server.RouteServerImplementation");

    private Network network;
    private char drivingSide = 'R'; // 'R' for driving on the right side, 'L' for the left side
    private Locale drivingDirectionsLanguage = null; // no default value for this.
    private boolean truckData = false;
    private float localRoadThreshold = Float.NaN;

    private LinkCostCalculator shortestLinkCostCalculatorHighway      = new ShortestLinkCostCalculator();
    private LinkCostCalculator shortestLinkCostCalculatorLocal        = null;

    private LinkCostCalculator fastestLinkCostCalculatorHighway       = new FastestLinkCostCalculator();
    private LinkCostCalculator fastestLinkCostCalculatorLocal         = null;

    private HeuristicCostFunction shortestRouteHeuristicFunction        = null;
    private HeuristicCostFunction fastestRouteHeuristicFunction         = null;

    private RouterDataSource rds = null;

    /**
     * Constructor for RouteServerImplementation.
     *
     * @param host - name host of database or null if dataSourceName used
     * @param user - database user to access spatial network diretly or null if
     *            dataSourceName used
     * @param password - database password to access spatial network diretly or
     *            null if dataSourceName used
     * @param networkName - name of spatial network to use for routing
     * @param dataSourceName - name of dataSource to use to access spatial
     *            network or null if host,username,password,port&sid used
     * @param port - port at host to access spatial network diretly or -1 if
     *            dataSourceName used
     * @param option - option for accessing spatial network diretly or -1
     *            if dataSourceName used
     * @param maxSpeedLimit - maximum speed limit (used for fasest paths)
     * @param partitionCacheSizeLimit - size of buffer to caching partitions
     * @param highwayCostMultiplier - penality applied to highway edges
     * @param localRoadThresholdMiles - local road threshold in miles (minimum 10)
     * @param drivingSide - point at which vehicle is operated (right(R) or
     *            left(L))
     * @param drivingDirectionsLanguageName - default language to be used when
     *            generating driving directions
     * @param distanceFunctionType - type of distance function to use
     *            in routing ('geodetic' or 'euclidean')
     * @param partitionTableName - name of user table holding partition id
     *            assignments for a spatial network
     * @throws Exception
     */
    public RouteServerImplementation(String host, String user, String password, String networkName,
            String dataSourceName, int port, int option, short maxSpeedLimit, int partitionCacheSizeLimit,
            float highwayCostMultiplier, float localRoadThresholdMiles, char drivingSide,
            String drivingDirectionsLanguageName, String distanceFunctionType, String partitionTableName)
        throws Exception {
        try {
            // All arguments are checked before any data source or network is created, so invalid
            // settings fail without opening a connection.
            if (maxSpeedLimit <= 0)
                throw new IllegalArgumentException("max_speed_limit=" + maxSpeedLimit
                        + ", but should be a positive integer.");

            if (partitionCacheSizeLimit <= 0)
                throw new IllegalArgumentException("partition_cache_size_limit=" + partitionCacheSizeLimit
                        + ", but should be a positive integer.");

            if (highwayCostMultiplier < 0)
                throw new IllegalArgumentException("highway_cost_multiplier=" + highwayCostMultiplier
                        + ", but should be a nonnegative number");

            if (drivingSide != 'R' && drivingSide != 'L')
                throw new IllegalArgumentException("driving_side=" + drivingSide
                        + ", but should be either 'R' or 'L'.");

            if (localRoadThresholdMiles < 10)
                throw new IllegalArgumentException("local_road_threshold=" + localRoadThresholdMiles
                        + ", the minimum allowed threshold is 10.0 miles");

            if (!distanceFunctionType.equalsIgnoreCase("geodetic")
                    && !distanceFunctionType.equalsIgnoreCase("euclidean"))
                throw new IllegalArgumentException("distance_function_type=" + distanceFunctionType
                        + ", but should be either 'geodetic' or 'euclidean'");

            // partitionTableName must be non-null here, since indexOf is called on it.
            if (partitionTableName.indexOf(' ') != -1)
                throw new IllegalArgumentException("partition_table_name is not allowed to contain spaces!");

            // Use direct connection parameters unless a data source name is given
            if ( dataSourceName == null ) {
                 this.rds = new RouterDataSource( host, user, password, port, option);
            } else {
                this.rds = new RouterDataSource( dataSourceName );
            }
            
            this.network = new Network(rds, networkName, partitionCacheSizeLimit);
            
	        LODTimer parTimer = new LODTimer();
	        parTimer.startTotalTimer();
	        //  preload highway links
	        int [] ii = getUserDataCatagories();
	        // Preloads highway links once at startup for the categories returned above. That call
	        // also sets truckData, so it must stay ahead of any request that checks trucking
	        // support.
	        network.getIO().readLogicalPartition(0, 2, ii, true);
	        parTimer.stopTotalTimer();
	        log.debug("Highway partition read took " + parTimer.getTotalTime() + " seconds");
	
	        // Only the local-road calculators take highwayCostMultiplier. The highway ones above
	        // use their defaults.
	        this.shortestLinkCostCalculatorLocal = new ShortestLinkCostCalculator(highwayCostMultiplier);
	        this.fastestLinkCostCalculatorLocal = new FastestLinkCostCalculator(highwayCostMultiplier);
	
	        // The fastest-route heuristics take maxSpeedLimit, which was checked to be positive
	        // above.
	        if (distanceFunctionType.equalsIgnoreCase("euclidean")) {
	            this.shortestRouteHeuristicFunction = new EuclideanCostFunction();
	            this.fastestRouteHeuristicFunction = new EuclideanCostFunction(maxSpeedLimit);
	        } else {
	            this.shortestRouteHeuristicFunction = new GeodeticCostFunction();
	            this.fastestRouteHeuristicFunction = new GeodeticCostFunction(maxSpeedLimit);
	        }
	        this.drivingSide = drivingSide;
	        //Convert miles to meters
	        this.localRoadThreshold = localRoadThresholdMiles * 1609.3f;
	
	        // An unrecognized language name falls back to the JVM default locale.
	        this.drivingDirectionsLanguage = RouteTranslator.findLocale(drivingDirectionsLanguageName);
	        if (drivingDirectionsLanguage == null)
	            drivingDirectionsLanguage = Locale.getDefault();
        } catch ( Exception e ) {
			// The failure is logged and then rethrown unchanged, so callers still see the original
			// exception.
			System.err.println( "Exception caught in RouteServerImplementation constructor");
			log.fatal(e);
			throw e;
        }

    }

    @Override
    public RouteResponse route(RouteRequest request) throws RouteServerException {

        Object connection = null;

        LinkCostCalculator costCalculator;
        HeuristicCostFunction heuristicFunction;
        LODNetworkConstraint netConstraint = null;

        // Any route preference other than "fastest", including null, routes by shortest distance.
        // Any road preference other than "local" uses the highway calculators.
        if (request.routePreference != null && request.routePreference.equalsIgnoreCase("fastest")) {
            if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
                costCalculator = fastestLinkCostCalculatorLocal;
            else
                costCalculator = fastestLinkCostCalculatorHighway;

            heuristicFunction = fastestRouteHeuristicFunction;
        } else {
            if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
                costCalculator = shortestLinkCostCalculatorLocal;
            else
                costCalculator = shortestLinkCostCalculatorHighway;

            heuristicFunction = shortestRouteHeuristicFunction;
        }

        // initialize net constraint if vehicle type is trucking
        if (request.getVehicleType().equalsIgnoreCase("truck")) {
         if( !truckData ) {
                throw new RouteServerException("[RSE-0309: Routeserver could not compute route, trucking data table not found.");
            } else {
                netConstraint = buildConstraints(request);}
        }

        // if language is not specified by the request use the
        // server's default language.
        if( request.language == null )
        	request.language = this.drivingDirectionsLanguage;

        log.debug(request.toString());

        //
        //  Unroll input locations
        //
        ArrayList<GeocoderAddress> inputLocations = new ArrayList<GeocoderAddress>();

        // Add origin location and all stops
        inputLocations.add( request.getStartLocation());
        // intermediateLocations must be non-null, and an empty array gives a single start-to-end
        // route.
        for( int i = 0; i < request.intermediateLocations.length; i++ ) {
            inputLocations.add( request.getIntermediateLocation(i));
        }

        // Add destination location
        inputLocations.add( request.getEndLocation() );

        //
        //  Compute loci
        //
        PointOnNet [][] loci = network.computeLoci( inputLocations, this.drivingSide );

        // An origin that cannot be placed on the network aborts the whole request.
        if (loci[0] == null) {
            throw new RouteServerException("[RSE-0301: loci could not be calculated]");
        }

        //
        //  Prepare for route computation
        //
        Route route = null;
        // One subroute per consecutive pair of locations. A start, two stops and an end make 4
        // locations and 3 subroutes.
        int subRouteCount = inputLocations.size()-1;
        RouteResponse [] subroutes = new RouteResponse[ subRouteCount ];

        int routeID = request.getID();
        int routeStepCount = 0;
        double routeDistance = 0.0;
        double routeTime = 0.0;
        int geometryCount = 0;
        StringBuffer routeEdgeIDsBuf = null;
        String routeEdgeIDs = null;

        //
        //  For each subroute...
        //
        for( int i = 0; i < subRouteCount; i++ ) {

			// Subroute i runs from locus i to locus i+1, so each stop ends one leg and starts the
			// next.
			route = new Route(loci[i], loci[i+1], localRoadThreshold);
			if ( subRouteCount > 1 )
				log.debug("Processing subroute " + i + "..." );
			route.computeRoute( network, netConstraint, costCalculator, heuristicFunction );

			// A failed leg fails the whole request, and no partial multi-stop route is returned.
			if ( route.getSubPath() == null ) {
				// No route exists
				if ( subRouteCount == 1 ) {
					throw new RouteServerException("[RSE-0307: Routeserver could not compute route]");
				} else {
					throw new RouteServerException("[RSE-0307: Routeserver could not compute route, unable to compute subroute "
							+ i + "]");
				}
			}

			EdgeSegment [] edgeSegments = route.getEdgeSegments();
			//This is the object that will generate the route response
			RouteResponseGenerator rrg = new RouteResponseGenerator(route.getSubPath(), edgeSegments,
					route.getTotalDistance(), route.getTotalTime());

			//
			//  Use connection from cache
			//
			connection = null;
			try {
				// A connection is taken for each subroute and closed at the end of the same
				// iteration.
				connection = rds.getConnection();
			} catch (SQLException e) {
				throw new RouteServerException("[RSE-0305: could not obtain Connection from ConnectionCache]");
			}

			// Generate route response
			subroutes[i] = rrg.generateRouteResponse(request, (Connection) connection);

			if( request.startEndLocationsRequested() == true ) {
				subroutes[i].setStartLocation( (GeocoderAddress) inputLocations.get(i) );
				subroutes[i].setEndLocation( (GeocoderAddress) inputLocations.get(i+1) );
		 }


	        //  Update aggregate route statistics
	        if ( subRouteCount > 1 ) {
	        	// In a multi-stop route, subroute IDs are 1-based positions. The request's own ID
	        	// goes to the aggregate response.
	        	subroutes[i].id = i+1;
	        	// Accumulate total route step count
	            routeStepCount += subroutes[i].getStepCount();
	            // Accumulate total route distance
	            routeDistance += subroutes[i].getDistance();
	            // Accumulate total route time
	            routeTime += subroutes[i].getTime();

	            // Accumlate total routeGeometry array length
	            if ( request.routeGeomRequested() == true ) {
	                double [] ordinates = subroutes[i].getRouteGeometry().getOrdinatesArray();
	                // Each subroute after the first repeats the previous end point as its first
	                // coordinate pair, so only length - 2 ordinates are counted here. Subroutes
	                // with 10 and 8 ordinates give 8 + 6 = 14, and the aggregate array later holds
	                // 14 + 2 = 16.
	                geometryCount += ordinates.length - 2;
	            }

	            // Build up complete route edgeID list for entire multi-stop route
	            if ( request.routeEdgeIDsRequested() == true ) {

	            	// For first subroute, simply copy routeEdgeIDs from RouteResponse
	                if ( routeEdgeIDsBuf == null ) {
	                    // Edge ID lists are joined with ", ". When a stop ends one subroute and
	                    // starts the next, the shared edge can appear twice. For example, "5, 7,
	                    // 9" followed by "9, 12" gives "5, 7, 9, 12", while "5, 7, 9" followed by
	                    // "11, 12" gives "5, 7, 9, 11, 12".
	                    routeEdgeIDsBuf = new StringBuffer( subroutes[i].getRouteEdgeIDs() );
	                } else {
	                	// This is the possible edgeID list fragment from the currect subroute
	                	String nextEdgeIDs = subroutes[i].getRouteEdgeIDs();
	                	// Save the edgeID fragment index of ","
	                	int fragmentMinusIndex = nextEdgeIDs.indexOf(",");
	                	// Save the edgeID list last index of ","
	                	int lastMinusIndex = routeEdgeIDsBuf.lastIndexOf(",");

	                	// Extract first edgeID number in next edgeID list fragment
	                	if ( fragmentMinusIndex < 0 )
	                		fragmentMinusIndex = nextEdgeIDs.length();
	                	// Exatract last edgeID number in current accumulated routeEdgeIDs
	                	if ( lastMinusIndex > 0 ) lastMinusIndex += 2;
	                	else lastMinusIndex = 0;
	                	// Check if last num of current accumulated routeEdgeIDs is equal
	                	// to next fragment's first numbner
	                	if( routeEdgeIDsBuf.substring( lastMinusIndex ).equalsIgnoreCase( nextEdgeIDs.substring( 0, fragmentMinusIndex ) ) ) {
	                		// if last accumulated edgeID == first fragment edgeID
	                		//		strip leading it from fragment
	                		routeEdgeIDsBuf.append( nextEdgeIDs.substring( fragmentMinusIndex ));
	                	} else {
	                		// last accumulated edgeID != first fragment edgeID
	                		//		append entire fragment
	                		routeEdgeIDsBuf.append(", ");
	                		routeEdgeIDsBuf.append(nextEdgeIDs);
	                	}
	                }
	                // If subroute edge IDs were not requested set routeEdgeIDs field to null
	                if( request.subRouteEdgeIDsRequested() == false ) {
	                	// The fragment has already been merged above, so clearing it here loses
	                	// nothing from the aggregate list.
	                	subroutes[i].setRouteEdgeIDs( null );
	                }
	            }
	        }

	        //
	        //  Close connection
	        //
	        try {
				((Connection) connection).close(); connection = null;
			} catch (SQLException e) {
				throw new RouteServerException("[RSE-0306: could not close Connection obtained rom ConnectionCache]");
			}

        }

        // If their is only one subroute, then return it.
        if( subRouteCount == 1 )
            return (RouteResponse)subroutes[0];

        //
        // Complete multi-stop route aggregation
        //

        // Create geometry for enitre route if getting it was requested
        int arrayIndex = 0;	// Index into routeOdrinates for next write
        JSDOGeometry jsdoGeometry = null;

        if( request.routeEdgeIDsRequested() == true ) {
        	routeEdgeIDs = null;
        	if ( routeEdgeIDsBuf != null )
        		routeEdgeIDs = routeEdgeIDsBuf.toString();
        }

        // Stays zero when route geometry was not requested, in which case the aggregate response
        // carries no geometry.
        if ( geometryCount > 0 ) {
        	double [] routeOrdinates = new double[geometryCount+2];

        	// Copy first routeOrdinate pair from first subroute into route ordinate array
        	double [] ordinates = subroutes[0].getRouteGeometry().getOrdinatesArray();
        	// The first pair is taken once from subroute 0, and the loop below skips the first
        	// pair of every subroute. The total is therefore 2 + sum(length - 2), which matches
        	// geometryCount + 2 exactly.
        	System.arraycopy(ordinates, 0, routeOrdinates, 0, 2 );
        	arrayIndex = 2;

        	// Copy remaining routeOrdinates into routeOrdinates array, stripping
        	// the first routeOridnate pair from every subroute
            for( int i = 0; i < subroutes.length; i++ ) {
                ordinates = subroutes[i].getRouteGeometry().getOrdinatesArray();
                int copyCount = ordinates.length-2;
                System.arraycopy(ordinates, 2, routeOrdinates, arrayIndex, copyCount );
                arrayIndex += copyCount;

                if( request.subRouteGeomRequested() == false ) {
                	// Cleared only after its ordinates have been copied into the aggregate array.
                	subroutes[i].setRouteGeometry( null );
                }
            }

            // Generate JSDO Geometry Object
            jsdoGeometry = JSDOGeometry.createLinearLineString(routeOrdinates, 2, 0);

        }

        RouteResponse routeResponse = new RouteResponse(routeID, routeStepCount, routeDistance, routeTime, null,
        		jsdoGeometry, routeEdgeIDs);
        // Every subroute was generated from the same request, so the first one's language and
        // units apply to the whole route.
        routeResponse.language = subroutes[0].language;
        routeResponse.distanceUnit = subroutes[0].distanceUnit;
        routeResponse.timeUnit = subroutes[0].timeUnit;

        if( request.subRoutesRequested() == true )
            routeResponse.subRoutes = subroutes;

        return routeResponse;
    }

    @Override
    public BatchRouteResponse batchRoute(BatchRouteRequest request) throws RouteServerException {
        BatchRouteResponse response = new BatchRouteResponse();

        LinkCostCalculator costCalculator;
        HeuristicCostFunction heuristicFunction;
        LODNetworkConstraint netConstraint = null;

        log.debug(request.toString());

        // init response params
        response.id = request.id;
        // Units are echoed from the request, and each result is converted to match them below.
        response.distanceUnit = request.distanceUnit;
        response.timeUnit = request.timeUnit;

        // init routing params
        if (request.routePreference != null && request.routePreference.equalsIgnoreCase("fastest")) {
            if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
                costCalculator = fastestLinkCostCalculatorLocal;
            else
                costCalculator = fastestLinkCostCalculatorHighway;

            heuristicFunction = fastestRouteHeuristicFunction;
        } else {
            if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
                costCalculator = shortestLinkCostCalculatorLocal;
            else
                costCalculator = shortestLinkCostCalculatorHighway;

            heuristicFunction = shortestRouteHeuristicFunction;
        }

        // build batch request input locations list
        ArrayList<GeocoderAddress> inputLocations = new ArrayList<GeocoderAddress>();

        // during this loop, check for error locations and filter them out
        inputLocations.add(request.startLocation);
        for (int i = 0; i < request.endLocations.length; i++) {
            // Locations already carrying an error code are not sent to computeLoci. This keeps
            // loci aligned with the routed entries only.
            if (request.errorCodeArray[i] == 0) {
                inputLocations.add(request.endLocations[i]);
            }
        }

        // compute loci for all locations
        long start = System.currentTimeMillis();
        PointOnNet [][] loci = network.computeLoci(inputLocations, this.drivingSide);
        long elapsed = System.currentTimeMillis() - start;
        this.log.debug("Time to computeLoci(): " + elapsed + "ms for " + inputLocations.size() + " locations. ");
        this.log.debug("AVG Time to computeLoci() per location: " + elapsed / (double) inputLocations.size() );
        //
        //  Check getLoci results for errors.
        //

        // We expect loci[0,..,n] to represent locations of all defined source/destinations.
        if (loci == null) {
            throw new RouteServerException("[RSE-0301: loci could not be calculated]");
        }

        // The one-to-one match between loci and submitted locations is what lets iLoci be walked
        // in step with the filtered list.
        if (loci.length != inputLocations.size()) {
            // This is a fatal error.  Should never occur.
            throw new RouteServerException("[RSE-0302: number of loci returned does not equal number " +
                "of locations submitted to getLoci]");
        }

        if (loci[0] == null) {
            throw new RouteServerException("[RSE-0303: Source locus is null!!!]");
        }

        // Set up response array containing one entry per requested target.
        response.resultArray = new BatchRouteResponse.RouteResult[request.endLocations.length];

        // initialize net constraints if used
        if (request.getVehicleType().equalsIgnoreCase("truck")) {
            if( !truckData ) {
                throw new RouteServerException("[RSE-0309: Routeserver could not compute route, trucking data table not found.");
            } else{
                netConstraint = buildBatchConstraints(request);}
        }

        //  Now that we've determined what will be routed, do it.
        // Create iterator into loci results, and point it at first location
        // following the reference location
        int iLoci = 1;
        long totalRouteTime = 0;

        for (int i = 0; i < request.endLocations.length; i++) {
            // Initialize this result
            response.resultArray[i] = new BatchRouteResponse.RouteResult();
            response.resultArray[i].id = request.endLocations[i].getId();
            response.resultArray[i].errorCode = request.errorCodeArray[i];

            // Locations with an error code are not routed
            if (request.errorCodeArray[i] != 0) {
                // -1 marks a location that was not routed.
                response.resultArray[i].time = -1;
                response.resultArray[i].distance = -1;
            } else {
                // This location is ready for routing
                // Acquire the next fully qualified destination locus...
                PointOnNet[] stopLoci = loci[iLoci++];

                // The destination could not be placed on the network. Error code 21 marks it, and
                // -1 stands for distance and time.
                if (stopLoci[0] == null) {
                    response.resultArray[i].errorCode = 21;
                    response.resultArray[i].distance = -1;
                    response.resultArray[i].time = -1;
                } else {

                    long timeRouteObjStart = System.currentTimeMillis();
                    Route route = new Route(loci[0], stopLoci, localRoadThreshold);

                    long timeStart = System.currentTimeMillis();
                    // computeTimeDistance fills the totals read below without generating a full
                    // route response.
                    route.computeRoute(network, netConstraint, costCalculator, heuristicFunction);

                    // No route to this end: error code 21, as for an end off the network.
                    if (route.getSubPath() == null) {
                        response.resultArray[i].errorCode = 21;
                        response.resultArray[i].distance = -1;
                        response.resultArray[i].time = -1;
                        continue;
                    }

                    // This one works on Path without building EdgeSegments
                    route.computeTimeDistance();

                    long timeComputeRouteEnd = System.currentTimeMillis();
                    totalRouteTime += (timeComputeRouteEnd - timeStart);
                    response.resultArray[i].time = route.getTotalTime();
                    response.resultArray[i].distance = route.getTotalDistance();

                    // Resolve distance units
                    if (request.distanceUnit.equalsIgnoreCase("mile"))
                        response.resultArray[i].distance /= 1609.3D;
                    else if (request.distanceUnit.equalsIgnoreCase("km"))
                        response.resultArray[i].distance /= 1000.0D;

                    // Resolve time units
                    if (request.timeUnit.equalsIgnoreCase("minute"))
                        response.resultArray[i].time /= 60.0D;
                    else if (request.timeUnit.equalsIgnoreCase("hour"))
                        response.resultArray[i].time /= 3600.0D;
                }
            }
        }

        log.debug("Time taken in sum of all computeRoute() calls: " + totalRouteTime);
        // Every locus after the origin must be consumed exactly once. A mismatch means the loop
        // and the filtering loop above disagreed on which locations were routed.
        if (iLoci != loci.length) {
            // This is a fatal error.
            throw new RouteServerException("[RSE-0304: Number of loci used does not equal number of loci.]");
        }

        // Perform post-route processing

        if (!Double.isNaN(request.cutoffDistance))
            trimByCutoffDistance(response, request.cutoffDistance);

        // Sorting runs after trimming, so it only orders entries that survived the cutoff.
        if (request.sortByDistance)
            sortByDistance(response);

        return response;
    }

    /**
     * Keeps only the entries of response.resultArray with errorCode == 0 whose
     * distance is not greater than the input parameter cutoffDistance.
     * @param cutoffDistance
     */
    private void trimByCutoffDistance(BatchRouteResponse response, double cutoffDistance) {
        List output = new LinkedList();

        for (int i = 0; i < response.resultArray.length; i++) {
            // Errored entries are always dropped here whatever their distance, and the survivors
            // keep their original order. If nothing qualifies, the result is an empty array rather
            // than null.
            if (response.resultArray[i].errorCode == 0 && response.resultArray[i].distance <= cutoffDistance)
                output.add(response.resultArray[i]);
        }
        response.resultArray = (BatchRouteResponse.RouteResult[]) output.toArray(new BatchRouteResponse.RouteResult[0]);
    }

    /**
     * Sorts results by ascending distance, placing errored results last.
     */
    private void sortByDistance(BatchRouteResponse response) {
        // Arrays.sort on objects is stable, so entries with equal distances keep their input
        // order. Errored entries compare equal to each other and are placed after all successful
        // ones.
        Arrays.sort(response.resultArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                BatchRouteResponse.RouteResult r1 = (BatchRouteResponse.RouteResult) o1;
                BatchRouteResponse.RouteResult r2 = (BatchRouteResponse.RouteResult) o2;
                if (r1.errorCode != 0 && r2.errorCode != 0)
                    return 0;
                else if (r1.errorCode != 0)
                    return 1;
                else if (r2.errorCode != 0)
                    return -1;
                else {
                    if (r1.distance == r2.distance)
                        return 0;
                    else if (r1.distance < r2.distance)
                        return -1;
                    else if (r1.distance > r2.distance)
                        return 1;
                    else
                        // impossible condition.
                        throw new RuntimeException("Internal sorting error!");
                }
            }
        });
    }

    /**
     * Builds the truck network constraint for a route request.
     * @param route the route request
     */
    private LODNetworkConstraint buildConstraints(RouteRequest route) {
        Vector v = new Vector();
        LODNetworkConstraint netConstraint = null;
        // The legal constraint is always added, so the list is never empty. Size 1 means no
        // dimension limits were given.
        v.add(new TruckLegalConstraint(route.getTruckType(), route.getTruckWeight()));
        // A height, length, axle weight, total weight or width of zero or less means no limit for
        // that dimension.
        if (route.getTruckHeight() > 0)
            v.add(new TruckHeightConstraint(route.getTruckHeight()));
        if (route.getTruckLength() > 0)
            v.add(new TruckLengthConstraint(route.getTruckLength()));
        if (route.getTruckPerAxleWeight() > 0)
            v.add(new TruckPerAxleWeightConstraint(route.getTruckPerAxleWeight()));
        if (route.getTruckWeight() > 0)
            v.add(new TruckWeightConstraint(route.getTruckWeight()));
        if (route.getTruckWidth() > 0)
            v.add(new TruckWidthConstraint(route.getTruckWidth()));
        if (v.size() == 1)
            netConstraint = (LODNetworkConstraint) v.get(0);
        else {
            LODNetworkConstraint[] ctArray = new LODNetworkConstraint[v.size()];
            // Two or more constraints are combined so that a link must satisfy all of them.
            netConstraint = (LODNetworkConstraint) ConstraintOperator.and((LODNetworkConstraint[]) v.toArray(ctArray));
        }
        return netConstraint;
    }

    /**
     * Builds the truck network constraint for a batch route request.
     * @param route the batch route request
     */
    private LODNetworkConstraint buildBatchConstraints(BatchRouteRequest route) {
        Vector v = new Vector();
        LODNetworkConstraint netConstraint = null;
        // The same rules as buildConstraints apply, read from a batch request.
        v.add(new TruckLegalConstraint(route.getTruckType(), route.getTruckWeight()));
        if (route.getTruckHeight() > 0)
            v.add(new TruckHeightConstraint(route.getTruckHeight()));
        if (route.getTruckLength() > 0)
            v.add(new TruckLengthConstraint(route.getTruckLength()));
        if (route.getTruckPerAxleWeight() > 0)
            v.add(new TruckPerAxleWeightConstraint(route.getTruckPerAxleWeight()));
        if (route.getTruckWeight() > 0)
            v.add(new TruckWeightConstraint(route.getTruckWeight()));
        if (route.getTruckWidth() > 0)
            v.add(new TruckWidthConstraint(route.getTruckWidth()));
        if (v.size() == 1)
            netConstraint = (LODNetworkConstraint) v.get(0);
        else {
            LODNetworkConstraint[] ctArray = new LODNetworkConstraint[v.size()];
            netConstraint = (LODNetworkConstraint) ConstraintOperator.and((LODNetworkConstraint[]) v.toArray(ctArray));
        }
        return netConstraint;
    }

    /**
     * Query TAB for the given table name and return true if it exists.
     *
     * @param tableName
     * @return
     */
    private boolean tableExists(String tableName) throws RouteServerException {
        boolean exists = false;

        try {
            PreparedStatement stat = rds.getConnection().prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ?");
            // The name is upper-cased because TAB stores unquoted Oracle identifiers in upper
            // case.
            stat.setString(1, tableName.toUpperCase());
            ResultSet rset = stat.executeQuery();
            if (rset.next() && rset.getInt(1) != 0) exists = true;
            rset.close();
            stat.close();
        } catch (Exception e) {
            // Any failure, including obtaining the connection, is reported as this single error
            // code.
            throw new RouteServerException("[RSE-0308: could not query for table existence]");
        }
        return exists;
    }

    /**
     * Read user data categories from tables on Spatial network.
     *
     * @return collection of user data category IDs
     *
     * @throws RouteServerException if the table existence query fails.
     */
    private int[] getUserDataCatagories() throws RouteServerException {

        // The result is [0] without trucking data, or [0, 1] when TRUCKING_USER_DATA exists.
        Vector userdataCategories = new Vector();

        //
        //  Add highway categories which are always present
        //
        userdataCategories.add( new Integer( 0 ));

        //
        //  Add truck quals and connectivity categories when necessary
        //
        if( tableExists( "TRUCKING_USER_DATA" ) == true ) {
            // Side effect: this flag is what route and batchRoute check before accepting truck
            // requests.
            this.truckData = true;
            userdataCategories.add( new Integer( 1 ) );
        }

		int size = userdataCategories.size();
		int [] userData = new int[size];
		for( int i = 0; i < userData.length; i++ )
			userData[i] = ((Integer)userdataCategories.elementAt(i)).intValue();
		return userData;
    }
}
