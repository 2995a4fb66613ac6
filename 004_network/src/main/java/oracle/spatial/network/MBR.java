package oracle.spatial.network;

/**
 * Minimum bounding rectangle given by its low corner (minimum of each
 * dimension) and its high corner (maximum of each dimension).
 */
public class MBR
{
  private double[] low;
  private double[] high;

  public MBR(double[] low, double[] high)
  {
    this.low = low;
    this.high = high;
  }

  public double[] getLow()
  {
    return low;
  }

  public void setLow(double[] low)
  {
    this.low = low;
  }

  public double[] getHigh()
  {
    return high;
  }

  public void setHigh(double[] high)
  {
    this.high = high;
  }

  /**
   * Returns a new rectangle covering this one and the other.
   */
  public MBR unite(MBR other)
  {
    // Only the dimensions both rectangles have are kept: a 3D rectangle united with a 2D one gives
    // a 2D result.
    int d = Math.min(low.length, other.low.length);
    double[] l = new double[d];
    double[] h = new double[d];
    for (int i = 0; i < d; i++)
    {
      // Example: (0,0)-(1,1) united with (-1,2)-(0.5,3) gives (-1,0)-(1,3).
      l[i] = Math.min(low[i], other.low[i]);
      h[i] = Math.max(high[i], other.high[i]);
    }
    return new MBR(l, h);
  }
}
