package oracle.spatial.router.util;

import java.io.Serializable;

/**
 * A geometry of the route server in the layout of the database's SDO_GEOMETRY: a type code
 * (D00T, e.g. 2002 for a two dimensional line string), an SRID, element info triplets (offset,
 * etype, interpretation) and the ordinates, x and y of each point one after the other.
 */
public class JSDOGeometry implements Serializable
{
  private int gtype;
  private int srid;
  private int[] elemInfo;
  private double[] ordinates;

  private JSDOGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * Creates a line string of straight segments through the given ordinates.
   *
   * @param coords ordinates of the points, dims values a point
   * @param dims number of dimensions
   * @param srid coordinate system id (0 when unknown)
   */
  public static JSDOGeometry createLinearLineString(double[] coords, int dims, int srid)
  {
    // Type code D00T, so dims 2 gives 2002. There is one element: offset 1, etype 2,
    // interpretation 1. The coords array is kept as given.
    return new JSDOGeometry(dims * 1000 + 2, srid, new int[] {1, 2, 1}, coords);
  }

  /**
   * The geometry type, the last digit of the type code: 2 line string, 6 multi line string.
   */
  public int getType()
  {
    // For example, 2002 % 100 = 2 and 3006 % 100 = 6.
    return gtype % 100;
  }

  public int getDimensions()
  {
    return gtype / 1000;
  }

  public int getSRID()
  {
    return srid;
  }

  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  public int getNumPoints()
  {
    // For example, 6 ordinates in 2 dimensions give 3 points.
    return ordinates.length / getDimensions();
  }

  /**
   * The ordinates of each element as a separate double[]; an element runs from its offset (1
   * based) to the offset of the next element.
   */
  public Object[] getOrdinatesOfElements()
  {
    int n = elemInfo.length / 3;
    Object[] elements = new Object[n];
    for (int i = 0; i < n; i++)
    {
      // Offsets are 1 based, so offset 7 is index 6. With elemInfo {1,2,1, 7,2,1} and 10
      // ordinates, the elements hold 6 and 4 values.
      int start = elemInfo[3 * i] - 1;
      int end = (i + 1 < n) ? elemInfo[3 * (i + 1)] - 1 : ordinates.length;
      double[] ords = new double[end - start];
      System.arraycopy(ordinates, start, ords, 0, ords.length);
      elements[i] = ords;
    }
    return elements;
  }
}
