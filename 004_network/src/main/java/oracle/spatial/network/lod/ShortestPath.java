package oracle.spatial.network.lod;

/**
 * shortestPath takes arrays of sources and destinations but returns a single LogicalSubPath, not
 * one per pair. The link level selector and the link and node cost calculators are set through the
 * accessors below.
 */
public interface ShortestPath 
{
    /**
     * Sets the initial analysis info for this algorithm.
     *
     * @param initialAnalysisInfo a LODAnalysisInfo object that carries the initial analysis data.
     */
    public void setInitialAnalysisInfo(LODAnalysisInfo initialAnalysisInfo);
    /**
       Finds the shortest path between the sources and the destinations.

       @param sources The source nodes or points on link to find the shortest path for.
       @param destinations Destination nodes or points on link. 
       @param networkConstraint The LODNetworkConstraint object that controls traversal of network,
       such as the link levels.
       @return The result shortest path.
       @exception LODNetworkException If failed to find the shortest path.
   */    
    public LogicalSubPath shortestPath(PointOnNet[] sources, 
    		           PointOnNet[] destinations, 
    		           LODNetworkConstraint networkConstraint)
           throws LODNetworkException;        
    
    /**
     Return the link level selector for the shortest path finder algorithm. 
     @return the link level selector for the shortest path finder algorithm.
     */
    public LinkLevelSelector getLinkLevelSelector();

    /**
     Set the link level selector for the shortest path finder algorithm.
     @param linkLevelSelector  The link level selector to set for the shortest path finder algorithm.
     @see #getLinkLevelSelector()
     */
    public void setLinkLevelSelector(LinkLevelSelector linkLevelSelector);
    
    /**
     Return the link cost calculators for the shortest path finder algorithm. See {@link LinkCostCalculator} class for description
     about what a link cost calculator is.
  
     @return The link cost calculators for the shortest path finder algorithm. 
     */
    public LinkCostCalculator[] getLinkCostCalculators();

    /**
     Set the link cost calculators for the shortest path finder algorithm. See
     {@link LinkCostCalculator} class for detail description.
     @param linkCostCalculators  The link cost calculators to set for the shortest path finder algorithm. 
     @see #getLinkCostCalculators()
     */
    public void setLinkCostCalculators(LinkCostCalculator[] linkCostCalculators); 
    
    /**
     Return the node cost calculators for the shortest path finder algorithm. See {@link NodeCostCalculator} for further 
     information.
     
     @return The node cost calculators for the shortest path finder algorithm.
     */
    public NodeCostCalculator[] getNodeCostCalculators();

    /**
     Set the node cost calculators for the shortest path finder algorithm. See {@link NodeCostCalculator} for further 
     information.
     @param nodeCostCalculators The node cost calculators to set for the shortest path finder algorithm. 
     @see #getNodeCostCalculators()
     */
    public void setNodeCostCalculators(NodeCostCalculator[] nodeCostCalculators); 
}
