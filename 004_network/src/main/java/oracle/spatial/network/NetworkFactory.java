package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Creates network model helper objects.
 */
public class NetworkFactory
{
  private NetworkFactory()
  {
  }

  /**
   * Returns the bounding rectangle of a geometry.
   */
  public static MBR createMBR(JGeometry geometry)
  {
    // JGeometry.getMBR lists all minima, then all maxima. For 2D that is minX, minY, maxX, maxY,
    // so d = 2.
    double[] box = geometry.getMBR();
    int d = box.length / 2;
    double[] low = new double[d];
    double[] high = new double[d];
    System.arraycopy(box, 0, low, 0, d);
    System.arraycopy(box, d, high, 0, d);
    return new MBR(low, high);
  }
}
