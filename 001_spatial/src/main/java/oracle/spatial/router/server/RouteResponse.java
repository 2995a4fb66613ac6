/*
 * Carries one computed route: its totals, optional per-segment details, geometry, edge ids,
 * endpoint addresses and, for segment routes, nested sub-routes. The constructors fill the totals
 * and optionally the segments, geometry and edge ids, and setters fill the rest later. toString
 * renders a readable summary, formatting distance to one decimal and time to whole units and
 * recursing into sub-routes.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.util.JSDOGeometry;

public class RouteResponse implements Serializable
{
  /**
   * For serialVersionUID
   */
  static final long serialVersionUID = 5463904192238800083L;

  public int id;
  public int stepCount;
  public double distance;
  public double time;

  /**
   * These unit strings are only labels used in toString and passed to each segment's toString; no
   * values are converted.
   */
  public String language = "English";
  public String distanceUnit = "mile";
  public String timeUnit = "minute";

  public RouteSegment[] segments = null;

  public JSDOGeometry routeGeometry = null;
  /**
   * A comma-separated list, as the count in toString assumes.
   */
  public String routeEdgeIDs;

  public GeocoderAddress startLocation = null;
  public GeocoderAddress endLocation = null;

/* The following applies to segment routes */
  public RouteResponse[] subRoutes = null;

  /**
   * Fields that a constructor does not set stay null until a setter assigns them.
   */
  public RouteResponse(int _id, int _stepCount, double _distance, double _time)
  {
    id = _id;
    stepCount = _stepCount;
    distance = _distance;
    time = _time;
  }

  public RouteResponse(int _id, int _stepCount, double _distance, double _time, RouteSegment[] _segments)
  {
    id = _id;
    stepCount = _stepCount;
    distance = _distance;
    time = _time;
    segments = _segments;
  }

  public RouteResponse(int _id, int _stepCount, double _distance, double _time, RouteSegment[] _segments,
                       JSDOGeometry _routeGeometry, String _routeEdgeIDs)
  {                  
    id = _id;
    stepCount = _stepCount;
    distance = _distance;
    time = _time;
    segments = _segments;
    routeGeometry = _routeGeometry;
    routeEdgeIDs = _routeEdgeIDs;
  }
                  
  public int getID()
  {
    return id;
  }

  public int getStepCount()
  {
    return stepCount;
  }

  public double getDistance()
  {
    return distance; 
  }

  public double getTime()
  {
    return time;
  }

  public RouteSegment[] getRouteSegments()
  {
    return segments;
  }
  public JSDOGeometry getRouteGeometry()
  {
    return routeGeometry;
  }

  public GeocoderAddress getRouteStartLocation()
  {
    return startLocation;
  }

  public GeocoderAddress getRouteEndLocation()
  {
    return endLocation;
  }

  public RouteResponse[] getSubRoutes()
  {
    return subRoutes;
  }

  public String getRouteEdgeIDs()
  {
    return routeEdgeIDs;
  }

  public void setRouteGeometry(JSDOGeometry _routeGeometry)
  {
    routeGeometry = _routeGeometry;
  }
  
  public void setRouteEdgeIDs(String _routeEdgeIDs)
  {
    routeEdgeIDs = _routeEdgeIDs;
  }

  public void setStartLocation(GeocoderAddress addr)
  {
    startLocation = addr;
  }

  public void setEndLocation(GeocoderAddress addr)
  {
    endLocation = addr;
  }

  public String toString()
  {
    String retStr = "RouteResponse "+id+": ";

    if (stepCount > 0)
    {
      retStr += ""+stepCount+" step";
      if (stepCount > 1)
      {
        retStr += "s";
      }
      retStr += ", ";
    }

    int dist = (int)distance;
    // The fraction is the first decimal digit after rounding. For example, 2.34 gives 2 and 3,
    // printing "2.3". And 2.96 gives 2 and 10, which carries to "3.0".
    int distFraction = (int)Math.round(10*(distance - (double)dist));
    // rounding up to a whole tenth carries into the integer part
    if (distFraction == 10)
    {
      dist++;
      distFraction = 0;
    }

    retStr += ""+dist+"."+distFraction+" "+distanceUnit;
    // Distances of 1.05 or more get a plural unit, so 0.8 prints "0.8 mile" and 2.3 prints "2.3
    // miles". The km unit never takes an s.
    if (!distanceUnit.equals("km") && distance >= 1.05)
    {
      retStr += "s";
    }

    // Time is rounded to whole units, and the plural starts at 1.5, where rounding first reaches
    // 2. So 1.4 prints "1 minute" and 1.6 prints "2 minutes".
    retStr += " in "+(int)Math.round(time)+" "+timeUnit;
    if (time >= 1.5)
    {
      retStr += "s";
    }

    if (routeGeometry != null)
      retStr += "\n  Route geometry: "+ routeGeometry.getNumPoints() +" points returned";

    if (routeEdgeIDs != null)
    {
      // Counts commas plus one. For "10,11,12", indexOf finds 2 and then 5, then returns -1,
      // giving 3.
      int c = 0, count=0;
      while(c>-1)
      {
        c = routeEdgeIDs.indexOf(",", c+1);
        count++;
      }
      retStr += "\n  Route Edge IDs: "+ count +" ids returned";
    }

    if (startLocation != null)
    {
      retStr += "\n-Start location: " + startLocation;
    }

    if (segments != null)
    {
      retStr += "\n  Route segments: ";
      for (int i=0; i<segments.length; i++)
      {
        retStr += "\n    " + segments[i].toString(distanceUnit, timeUnit);
      }
    }

    if (endLocation != null)
    {
      retStr += "\n-End location: " + endLocation;
    }

/* The following applies to segment routes */
    if (subRoutes != null)
    {
      for (int i=0; i<subRoutes.length; i++)
      {
        // The "Sub" prefix joins the nested output into "SubRouteResponse n:". Each sub-route
        // prints its own segments and sub-routes in turn.
        retStr += "\n****Sub" + subRoutes[i].toString();
      }
    }

    return retStr;
  }

}
