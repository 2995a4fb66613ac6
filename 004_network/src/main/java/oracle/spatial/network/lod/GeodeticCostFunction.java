package oracle.spatial.network.lod;

/**
 * The class that implements Geodetic cost function, the great circle
 * distance between two longitude, latitude pairs on a sphere.
 */
public class GeodeticCostFunction extends Abstract2DGeomCostFunction 
  implements HeuristicCostFunction
{
  /**
   * A spherical radius in metres, so every cost from this class is in metres.
   */
  private static final double EARTH_RADIUS = 6371200;// Earth's radius in metres
  private static final double PI = 3.14159265358979323846;

  public GeodeticCostFunction(int areaAttrID, int volumeAttrID,
                               int nodeRefvAttrID, int linkRefvAttrID)
  {
    super(areaAttrID, volumeAttrID, nodeRefvAttrID, linkRefvAttrID);
  }
  
  /**
   * Returns the heuristic straight line cost between two points (given as latitude,
   * longitude pairs)
   * @param lon1 longitude of the first point
   * @param lat1 latitude of the first point
   * @param lon2 longitude of the second point
   * @param lat2 latitude of the second point
   * @return the heuristic cost between those two nodes based on their 
   * longitude, latitude pairs using the sphere equation
   */
  protected double getHeuristicCost(double lon1, double lat1, 
                                    double lon2, double lat2)
  {
    // Inputs are taken as degrees and converted to radians.
    double tlat1 = PI/180.*(lat1);
    double tlat2 = PI/180.*(lat2);
    double tlong1 = PI/180.*(lon1);
    double tlong2 = PI/180.*(lon2);

    // This is the spherical law of cosines. Rounding can push cosT slightly past 1 or -1 for
    // identical or opposite points, and Math.acos returns NaN there.
    double cosT = Math.sin(tlat1) * Math.sin(tlat2) + Math.cos(tlat1) * 
      Math.cos(tlat2) * Math.cos(tlong2 - tlong1);
    
    //clamp to the valid range of acos
    if(cosT > 1)
      cosT = 1; 
    else if(cosT < -1)
      cosT = -1;
    
    // Example: cosT 1 gives 0. cosT 0, a quarter circle, gives about 10,007,857 m.
    return EARTH_RADIUS * Math.acos(cosT);
  }
}
