/*
 * Declares the routing contract: route answers one RouteRequest and batchRoute one
 * BatchRouteRequest, and both may throw RouteServerException. The constants are integer status
 * codes.
 */
package oracle.spatial.router.server;

public interface RouteServer
{
  /**
   * Codes are grouped by tens: 1 to 3 for failed geocoding, 11 to 13 for multiple matches, and 21
   * for a route that cannot be computed.
   */
  public static final int NO_ERROR                          = 0;
  public static final int CANNOT_GEOCODE_START_LOCATION     = 1;
  public static final int CANNOT_GEOCODE_END_LOCATION       = 2;
  public static final int CANNOT_GEOCODE_INTERMEDIATE_LOCATION = 3;
  public static final int MULTIPLE_MATCH_START_LOCATION     = 11;
  public static final int MULTIPLE_MATCH_END_LOCATION       = 12;
  public static final int MULTIPLE_MATCH_INTERMEDIATE_LOCATION = 13;
  public static final int CANNOT_COMPUTE_ROUTE              = 21;

  public RouteResponse route(RouteRequest request)
    throws RouteServerException;

  public BatchRouteResponse batchRoute(BatchRouteRequest request)
    throws RouteServerException;
}
