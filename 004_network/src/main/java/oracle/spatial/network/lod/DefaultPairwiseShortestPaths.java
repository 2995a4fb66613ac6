/*
 * Builds a matrix of shortest paths with one row per from-point group and one column per to-point
 * group. It calls the configured ShortestPath algorithm once for each pair, passing the whole
 * point arrays of both groups and the shared constraint. A filter matrix can exclude pairs before
 * any work is done. A pair whose computation throws is logged and its cell is left unset, so a
 * caller finds a skipped, failed or pathless pair the same way: no path stored in that cell.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 * @hidden
 * 
 */
public class DefaultPairwiseShortestPaths
  implements PairwiseShortestPaths
{
  private static final Logger logger = Logger.getLogger(DefaultPairwiseShortestPaths.class.getName());  
  
  protected oracle.spatial.network.lod.LinkCostCalculator[] lccs;
  protected oracle.spatial.network.lod.NodeCostCalculator[] nccs;
  protected NetworkExplorer ne;

  protected ShortestPath spAlgorithm;
  
  protected LODAnalysisInfo initialAnalysisInfo;
  
  public DefaultPairwiseShortestPaths(NetworkExplorer ne, LinkCostCalculator[] lccs,         
    NodeCostCalculator[] nccs,  ShortestPath spAlgorithm)
  {
    this.ne = ne;
    this.lccs = lccs;
    this.nccs = nccs;
    this.spAlgorithm = spAlgorithm;
  }
  
  public void setInitialAnalysisInfo(LODAnalysisInfo initialAnalysisInfo) 
  {
    this.initialAnalysisInfo = initialAnalysisInfo;
  }
  
  public Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] fromPoints,
    PointOnNet[][] toPoints, LODNetworkConstraint constraint, Matrix<Integer> filterMatrix)
  throws LODNetworkException
  {           
    Matrix<LogicalSubPath> pathMatrix = 
      new Matrix<LogicalSubPath>(fromPoints.length,toPoints.length);
    
    for(int fromId=0;fromId< fromPoints.length;fromId++)
    {
      for(int toId=0;toId< toPoints.length;toId++)
      {
        LogicalSubPath path;
        // fgt starts at 1, so every pair is computed when there is no filter matrix. A pair is
        // skipped only when its entry is non-null and equal to 0; an entry of null or 2 still
        // computes.
        Integer fgt = Integer.valueOf(1);
        // consult with the filter matrix to check if to do the calculation
        if (filterMatrix != null && ((fgt = filterMatrix.get(fromId, toId)) != null) && (fgt == 0)) {
          continue;
        }
        PointOnNet fromNets[] = fromPoints[fromId];
        PointOnNet toNets[] = toPoints[toId];

        // The exception is caught for each pair, so one failing pair does not stop the remaining
        // pairs from being computed.
        try {
          logger.debug("Begin calling shortestPath from " + fromId + 
            " to " + toId);
          path = this.spAlgorithm.shortestPath(fromNets,toNets,constraint);
          logger.debug("End calling shortestPath from " + fromId + 
            " to " + toId);
        } catch (Exception e) {
          logger.error("Exception caught when computing path from " + 
             fromId + " to " + toId);
          logger.error(e);
          path = null;
        }
        // A null path is not stored, which leaves the cell exactly as a filtered pair would leave
        // it.
        if (path != null) {
          pathMatrix.set(fromId, toId, path);
        }
        logger.debug("Shortest path from " + fromId + " to " + toId + 
          " is set.");
      }
    }
    return pathMatrix;
  }


}
