/*
 * Plain holder of request options and their defaults. The request reader sets the public fields
 * directly, and the getters let other code read the id, the vehicle and truck settings and which
 * parts of a route to return. toString formats the options for logging and adds the truck fields
 * only when the vehicle is a truck.
 */
package oracle.spatial.router.server;

import java.util.Locale;

/**
 * Options shared by route and batch route requests, as read from the attributes of the request's
 * root element by XMLHelper4Request. Distances and truck sizes are kept in meters, truck weights
 * in metric tons; an unset truck measure is 0 (no limit).
 */
public class Request
{
  /**
   * Identifies the request; BatchRouteRequest puts it at the start of its own toString.
   */
  public int id;
  public boolean preGeocodedLocations = false;

  /**
   * Start and end locations and sub-routes are returned unless the request turns them off, while
   * directions, geometry and edge ids are returned only when asked for.
   */
  public boolean returnStartEndLocations = true;
  public boolean returnSubRoutes = true;
  public boolean returnDrivingDirections = false;
  public boolean returnHierarchicalDirections = false;
  public String drivingDirectionsDetail = "medium";
  /* null until the request names a language; the server default is used then */
  public Locale language = null;

  public boolean returnRouteGeometry = false;
  public boolean returnSubRouteGeometry = false;
  public boolean returnSegmentGeometry = false;
  /**
   * Unlike the other geometry flags, this one defaults to true.
   */
  public boolean returnDetailedGeometry = true;
  public boolean returnRouteEdgeIDs = false;
  public boolean returnSubRouteEdgeIDs = false;
  public boolean returnSegmentEdgeIDs = false;

  public String routePreference = "shortest";
  public String roadPreference = "highway";

  /**
   * Units are kept as names: distance and time default to miles and minutes, and the length and
   * weight unit systems default to "us".
   */
  public String distanceUnit = "mile";
  public String lengthUnit = "us";
  public String timeUnit = "minute";
  public String weightUnit = "us";

  public String vehicleType = "auto";
  /**
   * Stays null until a truck type is given; toString then prints "null" for it.
   */
  public String truckType = null;
  public float truckHeight = 0;
  public float truckLength = 0;
  public float truckPerAxleWeight = 0;
  public float truckWeight = 0;
  public float truckWidth = 0;

  public int getID()
  {
    return id;
  }

  public String getVehicleType()
  {
    return vehicleType;
  }

  public String getTruckType()
  {
    return truckType;
  }

  public float getTruckHeight()
  {
    return truckHeight;
  }

  public float getTruckLength()
  {
    return truckLength;
  }

  public float getTruckPerAxleWeight()
  {
    return truckPerAxleWeight;
  }

  public float getTruckWeight()
  {
    return truckWeight;
  }

  public float getTruckWidth()
  {
    return truckWidth;
  }

  /**
   * Each of these flags returns its field unchanged, whether it holds the default or a value read
   * from the request.
   */
  public boolean startEndLocationsRequested()
  {
    return returnStartEndLocations;
  }

  public boolean subRoutesRequested()
  {
    return returnSubRoutes;
  }

  public boolean routeGeomRequested()
  {
    return returnRouteGeometry;
  }

  public boolean subRouteGeomRequested()
  {
    return returnSubRouteGeometry;
  }

  public boolean routeEdgeIDsRequested()
  {
    return returnRouteEdgeIDs;
  }

  public boolean subRouteEdgeIDsRequested()
  {
    return returnSubRouteEdgeIDs;
  }

  public String toString()
  {
    // Units, language and vehicle type are always listed; an unset language prints as "null".
    String retStr = "route_preference=" + routePreference +
                    ", road_preference=" + roadPreference +
                    ", distance_unit=" + distanceUnit +
                    ", time_unit=" + timeUnit +
                    ", language=" + language +
                    ", vehicle_type=" + vehicleType;
    // vehicleType must not be null here. The match ignores case, so "Truck" or "TRUCK" also list
    // the truck fields.
    if (vehicleType.equalsIgnoreCase("truck"))
    {
      retStr += ", truck_type=" + truckType +
                ", truck_height=" + truckHeight +
                ", truck_length=" + truckLength +
                ", truck_per_axle_weight=" + truckPerAxleWeight +
                ", truck_weight=" + truckWeight +
                ", truck_width=" + truckWidth;
    }
    return retStr;
  }
}
