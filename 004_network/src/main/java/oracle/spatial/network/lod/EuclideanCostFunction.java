package oracle.spatial.network.lod;

/**
 * The class that implements Euclidean cost function, the straight line
 * distance between the x, y coordinates of two points.
 */
public class EuclideanCostFunction extends Abstract2DGeomCostFunction 
  implements HeuristicCostFunction
{
  public EuclideanCostFunction(int areaAttrID, int volumeAttrID,
                               int nodeRefvAttrID, int linkRefvAttrID)
  {
    super(areaAttrID, volumeAttrID, nodeRefvAttrID, linkRefvAttrID);
  }

  /**
   * Returns the heuristic straight line cost between two points
   * @param x1 x value of the first point. This may either represent the longitude 
   * of the first point or the x coordinate along X-axis
   * @param y1 y value of the first point. This may either represent the latitude 
   * of the first point or the y coordinate along Y-axis
   * @param x2 x value of the second point. This may either represent the longitude 
   * of the second point or the x coordinate along X-axis
   * @param y2 y value of the second point. This may either represent the latitude 
   * of the second point or the y coordinate along Y-axis
   * @return the heuristic cost between those two nodes based on the coordinates
   * of their locations
   */
  public double getHeuristicCost(double x1, double y1, double x2, double y2)
  {
    // The x2 and y2 parameters are reused to hold the squared differences. Example: (0,0) to (3,4)
    // gives 9 + 16 = 25, so the cost is 5, in coordinate units.
    x2 -= x1;
    x2 *= x2;
    y2 -= y1;
    y2 *= y2;

    return Math.sqrt(x2 + y2);
  }  
}
