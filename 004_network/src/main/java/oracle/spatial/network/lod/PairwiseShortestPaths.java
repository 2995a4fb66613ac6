/*
 * Contract for finding shortest paths for each source/destination pair, returned as a matrix, plus
 * a setter for initial analysis info.
 */
package oracle.spatial.network.lod;

interface PairwiseShortestPaths 
{
    public void setInitialAnalysisInfo(LODAnalysisInfo initialAnalysisInfo);
    public Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] sources, 
                   PointOnNet[][] destinations, 
                   LODNetworkConstraint constraint, 
                   Matrix<Integer> levelIndexMatrix) throws LODNetworkException;
}
