package oracle.spatial.network.lod;

/**
 * Interface for calculation of the k shortest paths between start and
 * end points
 */
public interface KShortestPaths
{
  /**
   * Returns the array of k shortest paths between startNodes and endNodes
   * @param startPoints the array of starting points
   * @param endPoints the array of ending points
   * @param k maximum number of shortests path to be returned
   * @param constraint a network constraint to filter the returned nodes 
   * and links
   * @return array of shortest paths
   */
  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, 
                                         PointOnNet[] endPoints, int k,
                                         LODNetworkConstraint constraint)
    throws LODNetworkException;
  
  /**
   * Sets the link level selector to be used to select link level for 
   * each expanded node
   * @param linkLevelSelector the link level selector to set
   */
  public void setLinkLevelSelector(LinkLevelSelector linkLevelSelector);
}
