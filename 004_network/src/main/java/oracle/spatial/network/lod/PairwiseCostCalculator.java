package oracle.spatial.network.lod;

/**
 * Call calculate first, then read the results through getPairwisePaths and getPairwiseCosts. Each
 * sources and destinations entry is an array of points, and levelIndexMatrix gives the link level
 * to use for each source and destination pair. A false return means no pair was connected.
 */
public interface PairwiseCostCalculator {
    /**
     Calculates the pairwise costs and paths from the specified sources nodes to the 
     specified destination nodes.
     
     @param sources The source nodes.
     @param destinations The destination nodes.
     @param constraint The LODNetworkConstraint object that controls traversal of network.
     @param levelIndexMatrix The link level index matrix that identifies which link level
     should be used to calculate shortest paths between a pair of source and destination 
     nodes.
     
     @return true if at least one pair of source and destination nodes are connected, false otherwise.
     
     @exception LODNetworkException If failed to calculate the pairwise costs and paths.
     */
    public boolean calculate(PointOnNet[][] sources, 
                             PointOnNet[][] destinations, 
                             LODNetworkConstraint constraint,
                             Matrix<Integer> levelIndexMatrix) throws LODNetworkException;
    
    /**
     * Returns the pairwise paths. The return object contains the shortest paths between 
     * the specified sources nodes to the specified destination nodes.
     * @return the matrix of pairwise shortest paths.
     */
    public Matrix<LogicalSubPath> getPairwisePaths();
    
    /**
     * Returns the pairwise costs. Each double[] element of the matrix holds the costs 
     * to traverse the shortest path between a source and destination node pair, see 
     * <tt>getPairwisePaths()</tt> method.
     * @return the pairwise shortest path costs.
     */
    public Matrix<double[]> getPairwiseCosts();
}
