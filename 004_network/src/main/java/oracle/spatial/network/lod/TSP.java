package oracle.spatial.network.lod;

/**
 * Computes a tour through groups of terminal points. Each group lists alternative points for one
 * stop.
 */
public interface TSP {
  
  /**
   * CLOSED returns to the first stop. The FIXED variants pin the first and/or last stop in place.
   */
  public enum TourFlag {
    CLOSED,
    OPEN,
    OPEN_FIXED_START,
    OPEN_FIXED_END,
    OPEN_FIXED_START_END
  };
  
  /**
   * Generates initial TSP tour path.
   * @param terminals the terminal points to be visited
   * @param tourFlag flag for determining type of tour path (closed, open, open fixed start, open fixed end)
   * @param weightType specifies which weight to be used
   * @param constraint which elements to be avoided during path searches
   * and visited during tour path search. It could be null.
   * @return TspPath a tour of terminals.
   */

  public TspPath tspPath(
      PointOnNet[][] terminals,
      TourFlag tourFlag,
      int weightType, 
      LODNetworkConstraint constraint)
      throws LODNetworkException;
}
