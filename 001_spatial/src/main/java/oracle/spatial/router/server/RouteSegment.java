package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.router.util.JSDOGeometry;

/**
 * One driving direction step of a route: its instruction, distance and time in the units of the
 * route, and, when requested, its geometry, edge ids and the finer steps it is made of.
 */
public class RouteSegment implements Serializable
{
  public int sequence;
  public String instruction;
  public double distance;
  public double time;

  public JSDOGeometry segmentGeometry = null;
  /* edge ids joined with ", " */
  public String edgeIDs = null;

  /**
   * This is null unless finer steps were requested.
   */
  public RouteSegment[] subSegments = null;

  public RouteSegment(int _sequence, String _instruction, double _distance, double _time)
  {
    sequence = _sequence;
    instruction = _instruction;
    distance = _distance;
    time = _time;
  }

  public String getEdgeIDs()
  {
    return edgeIDs;
  }

  public String toString(String distanceUnit, String timeUnit)
  {
    // The unit arguments are only labels; distance and time are printed as stored, not converted.
    return "" + sequence + ": " + instruction + " (" + distance + " " + distanceUnit + ", " +
           time + " " + timeUnit + ")";
  }
}
