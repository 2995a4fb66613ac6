package oracle.spatial.router.server;

import java.io.Serializable;

/**
 * Result of a batch route request: distance and time from the start to each end location, in the
 * units of the request.
 */
public class BatchRouteResponse implements Serializable
{
  public int id;
  /**
   * These defaults match those of Request and are used when the request names no units.
   */
  public String distanceUnit = "mile";
  public String timeUnit = "minute";

  public RouteResult[] resultArray = null;

  /**
   * The route to one end location: its id, error code (0 when routed) and distance and time,
   * which are -1 when it was not routed.
   */
  public static class RouteResult implements Serializable
  {
    public long id;
    public int errorCode;
    public double distance;
    public double time;
  }
}
