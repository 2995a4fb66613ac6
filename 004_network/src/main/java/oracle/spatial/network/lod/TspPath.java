package oracle.spatial.network.lod;

/**
 * A tour: the sub-paths between consecutive stops and the order in which the
 * stops (indexes into the terminal array) are visited.
 */
public class TspPath
{
  /**
   * One sub-path for each leg between consecutive stops, in visiting order.
   */
  private LogicalSubPath[] subPaths;
  private int[] order;

  /**
   * Arrays are kept as given, not copied; the getters return these same arrays.
   */
  public TspPath(LogicalSubPath[] subPaths, int[] order)
  {
    this.subPaths = subPaths;
    this.order = order;
  }

  public LogicalSubPath[] getSubPaths()
  {
    return subPaths;
  }

  public int[] getOrder()
  {
    return order;
  }
}
