package oracle.spatial.router.engine;

/**
 * As the routing engine goes through the network links to build up a best path,
 * this class is used to store a segment of a link that will be used in that path. 
 * A path portion (or edge segment) is characterized by its traversal distance and 
 * traversal time.
*/
public class EdgeSegment
{
  /* network link id */
  private long edgeID;

  /* traversal distance along this edge segment */
  private float distance;

  /* travel time required to traverse the segment */
  private float time;

  /* start coordinates */
  private float startX1, startY1, startX2, startY2;

  /* end coordinates */
  private float endX1, endY1, endX2, endY2;

  /* Hierarchy level */
  private int level;

  /* coordinates list from geometry */
  private double[] coordsList;

  /**
   * Creates a segment from its start and end point; the second start point
   * and the first end point are left unset (NaN).
   */
  public EdgeSegment(long edgeID,
                    float distance,
                    float time,
                    float startX,
                    float startY,
                    float endX,
                    float endY,
                    int level)
  {
    // The constructor fills only the outer points: startX1/startY1 and endX2/endY2. The inner pair
    // stays NaN until setSegmentCoords is called. Any comparison against those NaN values is
    // false, so check them with Float.isNaN.
    super();
    this.edgeID = edgeID;
    this.distance = distance;
    this.time = time;    
    this.startX1 = startX;
    this.startY1 = startY;
    this.endX2 = endX;
    this.endY2 = endY;
    this.level = level;
    this.startX2 = Float.NaN;
    this.startY2 = Float.NaN;
    this.endX1 = Float.NaN;
    this.endY1 = Float.NaN;
    this.coordsList = null;
  }

  public long getEdgeID()
  {
    return edgeID;
  }
  
  public float getDistance()
  {
    return distance;
  }
  
  public float getTime()
  {
    return time;
  }
  
  /**
   * getStartX returns the same value as getStartX1, and getEndX returns the same value as
   * getEndX2. Keep these pairs in step if the fields change.
   */
  public float getStartX()
  {
    return startX1;
  }
  
  public float getStartX1()
  {
    return startX1;
  }
  
  public float getStartX2()
  {
    return startX2;
  }

  public float getStartY()
  {
    return startY1;
  }
  
  public float getStartY1()
  {
    return startY1;
  }
  
  public float getStartY2()
  {
    return startY2;
  }

  public float getEndX()
  {
    return endX2;
  }
  
  public float getEndX1()
  {
    return endX1;
  }
  
  public float getEndX2()
  {
    return endX2;
  }

  public float getEndY()
  {
    return endY2;
  }
  
  public float getEndY1()
  {
    return endY1;
  }
  
  public float getEndY2()
  {
    return endY2;
  }

  /**
   * This replaces all eight coordinates, including any that the constructor set.
   */
  public void setSegmentCoords(float startX1, float startY1,
                               float startX2, float startY2,
                               float endX1, float endY1,
                               float endX2, float endY2)
  {
    this.startX1 = startX1;
    this.startY1 = startY1;
    this.startX2 = startX2;
    this.startY2 = startY2;
    this.endX1 = endX1;
    this.endY1 = endY1;
    this.endX2 = endX2;
    this.endY2 = endY2;
  }

  public int getLevel()
  {
    return level;
  }

  /**
   * Returns the internal array itself. It is null until one of the setCoordsList methods has been
   * called.
   */
  public double[] getCoordsList()
  {
    return coordsList;
  }

  public void setCoordsList(double[] coords)
  {
    // Copies the array, so later changes by the caller do not reach this segment. A null argument
    // throws NullPointerException.
    this.coordsList = new double[coords.length];
    for (int i = 0; i < coords.length; i++)
      coordsList[i] = coords[i];
  }

  /**
   * Appends one x,y pair and keeps the list as flat interleaved pairs. The array is reallocated on
   * every call, so building n points copies O(n^2) values.
   */
  public void setCoordsList(double x, double y)
  {
    if (coordsList == null)
    {
      coordsList = new double[2];
      coordsList[0] = x;
      coordsList[1] = y;
    }
    else
    {
      double[] oldCoords = coordsList;
      coordsList = new double[coordsList.length + 2];
      for (int i = 0; i < oldCoords.length; i++)
        coordsList[i] = oldCoords[i];
      coordsList[oldCoords.length] = x;
      coordsList[oldCoords.length + 1] = y;
    }
  }
}
