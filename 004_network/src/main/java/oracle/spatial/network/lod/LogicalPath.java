package oracle.spatial.network.lod;

/**
 * Interface for logical path in a level-based partition network.
 *
 */
public interface LogicalPath extends LogicalLightPath {

    /**
     * Gets the list of link IDs (in an array).
     * The link IDs reflect the order in which the links are traversed.
     * 
     * @return the array of link IDs
     */
    long[] getLinkIds();
    
    /**
     * Gets the list of node IDs (in an array).
     * The node IDs reflect the order in which the nodes are traversed according to links above.
     * 
     * @return the array of node IDs
     */
    long[] getNodeIds();
    
    /**
     * Indicates whether this is a simple path.
     * A simple path has no loop.
     * 
     * @return true if it is a simple path; false otherwise
     */
    boolean isSimple();
    
    /**
     * Appends a link to the current path while adjusting the given cost.
     * 
     * @param linkId the link ID
     * @param linkCost the link cost
     * @param nodeId the node ID
     * @param nodeCost the node cost
     * @return this path with the appended link
     */
    LogicalPath append(long linkId, double linkCost, long nodeId, double nodeCost);
    
    /**
     * Appends a link to a path while adjusting the given cost array.
     * 
     * @param linkId the link ID
     * @param linkCosts the link costs
     * @param nodeId the node ID
     * @param nodeCosts the node costs
     * @return this path with the appended link
     */
    LogicalPath append(long linkId, double[] linkCosts, long nodeId, double[] nodeCosts);

    /**
     * Prepend a link to the current (target) path (this) while adjusting the path cost with the given value.
     * 
     * @param linkId the link ID
     * @param linkCost the link cost
     * @param nodeId the node ID
     * @param nodeCost the node cost
     * @return this path with the prepended link
     */
    LogicalPath prepend(long linkId, double linkCost, long nodeId, double nodeCost);
    /**
     * Prepends a link to a path while adjusting the given cost array.
     * 
     * @param linkId the link ID
     * @param linkCosts the link costs
     * @param nodeId the node ID
     * @param nodeCosts the node costs
     * @return this path with the prepended link
     */
    LogicalPath prepend(long linkId, double[] linkCosts, long nodeId, double[] nodeCosts);

    /**
     * Appends a path to the current path (this) with the given travel cost.
     *
     * @param path the path to append
     * @param cost the travel cost needed to reach this path from the current path
     * @return this object with the appended path
     */
    LogicalPath append(LogicalPath path, double cost);
    
    /**
     * Appends a path to the current path (this).
     *
     * @param path the path to append
     * @return the appended path
     */
    LogicalPath append(LogicalPath path);
    
    /**
     * Prepends a path to the current path (this) with the given travel cost.
     *
     * @param path the path to prepend
     * @param cost the travel cost needed to reach this path from the current path
     * @return this object with the prepended path
     */
    LogicalPath prepend(LogicalPath path, double cost);
    /**
     * Prepends a path to the current path (this).
     *
     * @param path the path to prepend
     * @return the prepended path
     */
    LogicalPath prepend(LogicalPath path);
    
    /**
     * Gets the zero-based index of the given node ID within the nodes in this path.
     * 
     * @param nodeId the node ID to check
     * @return the zero-based index of the given node within nodes; -1 if not found
     */
    int indexOfNode(long nodeId);
    
    /**
     * Gets the zero-based index of the given link ID within the links in this path.
     * 
     * @param linkId the link ID to check
     * @return the zero-based index of the given link within links; -1 if not found
     */
    int indexOfLink(long linkId);

}
