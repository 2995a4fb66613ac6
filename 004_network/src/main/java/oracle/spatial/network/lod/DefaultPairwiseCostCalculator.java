package oracle.spatial.network.lod;

/**
 * @hidden
 * 
 */
public class DefaultPairwiseCostCalculator
  implements PairwiseCostCalculator
{
  private PairwiseShortestPaths pwsp = null;
  private Matrix<LogicalSubPath> pairwisePaths = null;
  private Matrix<double[]> pairwiseCosts = null;
  
  public DefaultPairwiseCostCalculator(PairwiseShortestPaths pwsp)
  {
    this.pwsp = pwsp;
  }

  /**
   * Computes the pairwise paths and derives their costs.
   */
  public boolean calculate(PointOnNet[][] fromPoints, PointOnNet[][] toPoints,
    LODNetworkConstraint constraint, Matrix<Integer> filterMatrix) 
  throws LODNetworkException
  {
    // Path computation is handed to pwsp; this class only derives the costs from the paths it
    // returns.
    this.pairwisePaths = this.pwsp.shortestPaths(fromPoints, toPoints, constraint, filterMatrix);
    
    /*
     * The pairwise path algorithm returns the matrix of LogicalSubPaths.
     * In this case (pairwise cost), we are only interested in the costs.
     * The cost matrix is produced from the path matrix.
     */
    this.pairwiseCosts = new Matrix<double[]>(pairwisePaths.getRowDimension(),
      pairwisePaths.getColumnDimension());
    for (int row=0; row < this.pairwiseCosts.getRowDimension(); row++) {
      for (int col=0; col < this.pairwiseCosts.getColumnDimension(); col++) {
        double[] cost = null;
        Integer fgt = null;
        // A filter entry of 0 marks a pair to skip, and it keeps a null cost. A missing filter, or
        // a null entry in it, means the pair is computed.
        if (filterMatrix == null || ((fgt = filterMatrix.get(row, col)) == null) || (fgt != 0)) {
          LogicalSubPath p = this.pairwisePaths.get(row, col);
          // A pair with no path, either unreachable or failed, gets a null cost.
          if (p != null) {
            cost = p.getCosts();
          }
        }
        this.pairwiseCosts.set(row, col, cost);
      }
    }
    return true;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.PairwiseCostCalculator#getPairwisePaths()
   */
  public Matrix<LogicalSubPath> getPairwisePaths()
  {
    return this.pairwisePaths;
  }


  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.PairwiseCostCalculator#getPairwiseCosts()
   */
  public Matrix<double[]> getPairwiseCosts()
  {
    return this.pairwiseCosts;
  }
}
