package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps ordered node and link ID lists next to the summary fields of the light path. The node list
 * normally holds one more entry than the link list: for nodes [1,2,3], the links are [a,b].
 */
class LogicalPathImpl extends LogicalLightPathImpl implements LogicalPath {

    /**
     * The list of link IDs along this path.
     */
    protected ArrayList<Long> links = new ArrayList<Long>();
    
    /**
     * The list of node IDs along this path.
     */
    protected ArrayList<Long> nodes = new ArrayList<Long>();

    /**
     * Constructs a path with a given link ID list and node ID list.
     * 
     * @param linkIds the list of link IDs
     * @param nodeIds the list of node IDs
     * @param costs the cost array
     * @param categorizedUserData the CategorizedUserData object
     */
    protected LogicalPathImpl(long[] linkIds, long[] nodeIds, double[] costs, CategorizedUserData categorizedUserData) {
        // nodeIds must be non-null and non-empty, because its first and last entries seed the
        // light path. linkIds may be null or empty.
        init(linkIds, nodeIds, costs, categorizedUserData); 
    }

    /**
     * Initializes this instance of the LogicalPathImpl object.
     * 
     * @param linkIds the list of link IDs
     * @param nodeIds the list of node IDs
     * @param costs the cost array
     * @param categorizedUserData the CategorizedUserData object
     */
    private void init(long[] linkIds, long[] nodeIds, double[] costs, CategorizedUserData categorizedUserData) {
        // get path information parameters
        long firstLinkId = Long.MIN_VALUE;
        // Long.MIN_VALUE marks "no link" for the first and last link IDs when the path has no
        // links.
        long lastLinkId = Long.MIN_VALUE;
        if (linkIds != null && linkIds.length > 0) {
            firstLinkId = linkIds[0];
            lastLinkId = linkIds[linkIds.length - 1];
        }
        int nodeCount = 0;
        int linkCount = 0;
        if (nodeIds != null) {
            nodeCount = nodeIds.length;
        }
        if (linkIds != null) {
            linkCount = linkIds.length;
        }
        // initialize LogicalLightPathImpl
        super.init(nodeIds[0], 
                   nodeIds[nodeIds.length - 1], 
                   firstLinkId, 
                   lastLinkId, 
                   nodeCount, 
                   linkCount, 
                   costs, 
                   categorizedUserData);
        // The arrays are copied element by element, so later changes to the caller's arrays do not
        // reach this path.
        init(linkIds, nodeIds);
    }

    private void init(long[] linkIds, long[] nodeIds) {
        // initialize link IDs
        if (linkIds != null) {
            links = new ArrayList<Long>();
            for (int i = 0; i < linkIds.length; i++) {
                links.add(linkIds[i]);
            }
        }
        // initialize node IDs
        if (nodeIds != null) {
            nodes = new ArrayList<Long>();
            for (int i = 0; i < nodeIds.length; i++) {
                nodes.add(nodeIds[i]);
            }
        }
    }

    /**
     * Gets the zero-based index of the given node ID within the nodes in this path.
     * 
     * @param nodeId the node ID to check
     * @return the zero-based index of the given node within nodes; -1 if not found
     */
    public int indexOfNode(long nodeId) {
        return indexOf(nodes, nodeId);
    }

    /**
     * Gets the zero-based index of the given link ID within the links in this path.
     * 
     * @param linkId the link ID to check
     * @return the zero-based index of the given link within links; -1 if not found
     */
    public int indexOfLink(long linkId) {
        return indexOf(links, linkId);
    }

    /** 
     * Gets the zero-based index of a given node/link ID within one of existing lists (nodes and links).
     * 
     * @param list the existing node/link list to check if the given node/link ID exists in
     * @param id the node/link ID to find
     * @return the zero-base index of the given node/link within the list; -1 if not found
     */
    private int indexOf(ArrayList<Long> list, long id) {
        int index = 0;
        for (Long element : list) {
            // Unboxing makes this a comparison of values, not of Long references.
            if (element == id) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Converts a list of long values to an array of long values.
     *
     * @param list The list to be converted
     * @return The array of primitive values of long type
     */
    private static long[] listToArray(ArrayList<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Gets the list of link IDs (in an array).
     * The link IDs reflect the order in which the links are traversed.
     * 
     * @return the array of link IDs
     */
    public long[] getLinkIds() {
        return listToArray(links);
    }

    /**
     * Gets the list of node IDs (in an array).
     * The node IDs reflect the order in which the nodes are traversed according to links above.
     * 
     * @return the array of node IDs
     */
    public long[] getNodeIds() {
        return listToArray(nodes);
    }

    /**
     * Gets the start node ID of this path.
     * 
     * @return start node ID
     */
    @Override
    public long getStartNodeId() {
        return nodes.get(0);
    }

    /**
     * Gets the end node ID of this path.
     * 
     * @return end node ID
     */
    @Override
    public long getEndNodeId() {
        return nodes.get(nodes.size() - 1);
    }

    /**
     * Indicates whether this is a simple path.
     * A simple path has no loop.
     * 
     * @return true if it is a simple path; false otherwise
     */
    public boolean isSimple() {
        // A node ID seen twice means the path revisits a node. An empty or single-node path counts
        // as simple.
        HashSet set = new HashSet();
        for (int i = 0; i < nodes.size(); i++) {
            if (set.contains(nodes.get(i))) {
                return false;
            }
            set.add(nodes.get(i));
        }
        return true;
    }

    /**
     * Appends a link to the current path while adjusting the given cost.
     * 
     * @param linkId the link ID
     * @param linkCost the link cost
     * @param nodeId the node ID
     * @param nodeCost the node cost
     * @return this path with the appended link
     */
    public LogicalPath append(long linkId, double linkCost, long nodeId, double nodeCost) {
        return append(linkId, new double[] { linkCost }, nodeId, new double[] { nodeCost });
    }
    
    /**
     * Appends a link to a path while adjusting the given cost array.
     * 
     * @param linkId the link ID
     * @param linkCosts the link costs
     * @param nodeId the node ID
     * @param nodeCosts the node costs
     * @return this path with the appended link
     */
    public LogicalPath append(long linkId, double[] linkCosts, long nodeId, double[] nodeCosts) {
        double[] costs = getCosts();
        // Each cost array carries one value per cost category, and all of them must have the same
        // length as this path's cost array.
        assert(costs.length == linkCosts.length);
        assert(costs.length == nodeCosts.length);
        // append the link ID
        if (links == null) {
            links = new ArrayList<Long>();
        }
        // append the node ID
        if (nodes == null) {
            nodes = new ArrayList<Long>();
        }
        links.add(linkId);
        nodes.add(nodeId);
        // adjust the current costs
        for (int i = 0; i < costs.length; i++) {
            // Example with two categories: costs {5,2}, link {3,1} and node {1,0} give {9,3}.
            costs[i] += linkCosts[i] + nodeCosts[i];
        }
        // update the static costs
        super.setCosts(costs);
        // update LogicalLightPath attributes
        setSuperAttributes();
        return this;
    }

    /**
     * Appends a path to the current path (this) with the given travel cost.
     *
     * @param path the path to append
     * @param cost the travel cost needed to reach this path from the current path (irrelevant)
     * @return this object with the appended path
     */
    public LogicalPath append(LogicalPath path, double cost) {
        // TODO: adjust the travel cost of the appended path for each depending node
        return append(path);
    }

    /**
     * Appends a path to the current path (this).
     *
     * @param path the path to append
     * @return the appended path; null if the given path does not start at the end node of this path
     */
    public LogicalPath append(LogicalPath path) {
        double[] costs = getCosts();
        double[] pathCosts = path.getCosts();
        assert(costs.length == pathCosts.length);
        // append the beginning of the given path to the end of this path
        if (path.getStartNodeId() != getEndNodeId()) {
            return null;
        }
        long[] linkIds = path.getLinkIds();
        long[] nodeIds = path.getNodeIds();
        if (linkIds != null) {
            // append the given path link IDs
            if (links == null) {
                links = new ArrayList<Long>();
            }
            // append the given path node IDs
            if (nodes == null) {
                nodes = new ArrayList<Long>();
            }
            for (int i = 0; i < linkIds.length; i++) {
                links.add(linkIds[i]);
                // The appended path's first node is skipped because it already ends this path. For
                // this path [1,2] and a path with nodes [2,5,7] and links [a,b], the result is
                // [1,2,5,7].
                nodes.add(nodeIds[i + 1]);
            }
        }
        // adjust the current costs
        for (int i = 0; i < costs.length; i++) {
            costs[i] += pathCosts[i];
        }
        // update the static costs
        super.setCosts(costs);
        // update LogicalLightPath attributes
        setSuperAttributes();
        return this;
    }

    /**
     * Update LogicalLightPath attributes with the current values.
     */
    private void setSuperAttributes() {
        // update node-related attributes
        if (nodes != null && nodes.size() > 0) {
            super.setStartNodeId(nodes.get(0));           
            super.setEndNodeId(nodes.get(nodes.size() - 1));
            super.setNumberOfNodes(nodes.size());
        } else {
            // Long.MIN_VALUE marks start and end as unset when the node list is empty.
            super.setStartNodeId(Long.MIN_VALUE);
            super.setEndNodeId(Long.MIN_VALUE);
            super.setNumberOfNodes(0);
        }
        // update link-related attributes
        if (links != null && links.size() > 0) {
            super.setFirstLinkId(links.get(0));
            super.setLastLinkId(links.get(links.size() - 1));
            super.setNumberOfLinks(links.size());
        } else {
            super.setFirstLinkId(Long.MIN_VALUE);
            super.setLastLinkId(Long.MIN_VALUE);
            super.setNumberOfLinks(0);
        }
    }

    /**
     * Prepends a link to the current path while adjusting the given cost.
     * 
     * @param linkId the link ID
     * @param linkCost the link cost
     * @param nodeId the node ID
     * @param nodeCost the node cost
     * @return this path with the prepended link
     */
    public LogicalPath prepend(long linkId, double linkCost, long nodeId, double nodeCost) {
        return prepend(linkId, new double[] { linkCost }, nodeId, new double[] { nodeCost });
    }

    /**
     * Prepends a link to a path while adjusting the given cost array.
     * 
     * @param linkId the link ID
     * @param linkCosts the link costs
     * @param nodeId the node ID
     * @param nodeCosts the node costs
     * @return this path with the prepended link
     */
    public LogicalPath prepend(long linkId, double[] linkCosts, long nodeId, double[] nodeCosts) {
        double[] costs = getCosts();
        assert(costs.length == linkCosts.length);
        assert(costs.length == nodeCosts.length);
        // prepend the link ID
        if (links == null) {
            links = new ArrayList<Long>();
        }
        // prepend the node ID
        if (nodes == null) {
            nodes = new ArrayList<Long>();
        }
        // The new node becomes the start node, and the new link leads from it to the former start.
        links.add(0, linkId);
        nodes.add(0, nodeId);
        // adjust the current costs
        for (int i = 0; i < costs.length; i++) {
            costs[i] += linkCosts[i] + nodeCosts[i];
        }
        // update the static costs
        super.setCosts(costs);
        // update LogicalLightPath attributes
        setSuperAttributes();
        return this;
    }

    /**
     * Prepend a path to the current path (this) with the given travel cost.
     *
     * @param path the path to prepend
     * @param cost the travel cost needed to reach this path from the current path (irrelevant)
     * @return the resulting LogicalPath instance
     */
    public LogicalPath prepend(LogicalPath path, double cost) {
        // TODO: adjust the travel cost of the appended path for each depending node
        return prepend(path);
    }
    
    /**
     * Prepend a path to the current path (this).
     *
     * @param path the path to prepend
     * @return the resulting LogicalPath instance
     */
    public LogicalPath prepend(LogicalPath path) {
        if (path == null) {
           return this; 
        }
        double[] costs = getCosts();
        double[] pathCosts = path.getCosts();
        assert(costs.length == pathCosts.length);
        // the given path must end at the start node of this path
        if (path.getEndNodeId() != getStartNodeId()) {
            return null;
        }
        long[] linkIds = path.getLinkIds();
        long[] nodeIds = path.getNodeIds();
        if (linkIds != null) {
            if (links == null) {
                links = new ArrayList<Long>();
            }
            if (nodes == null) {
                nodes = new ArrayList<Long>();
            }
            // The prepended path's last node is skipped because it already starts this path.
            for (int i = 0; i < linkIds.length; i++) {
                links.add(i, linkIds[i]);
                nodes.add(i, nodeIds[i]);
            }
        }
        // adjust the current costs
        for (int i = 0; i < costs.length; i++) {
            costs[i] += pathCosts[i];
        }
        // update the static costs
        super.setCosts(costs);
        // update LogicalLightPath attributes
        setSuperAttributes();
        return this;
    }

    /**
     * Clones this LogicalPathImpl instance.
     * The CategorizedUserData object, if any, is cloned as well.
     * 
     * @return A copy of this LogicalPathImpl object  
     * @see Object#clone()
     */
    @Override
    public Object clone() {
        long[] linkIds = null;
        long[] nodeIds = null;
        CategorizedUserData categorizeUserData = null;
        if (links != null) {
           linkIds = new long[links.size()];
           for (int i = 0; i < linkIds.length; i++) {
               linkIds[i] = links.get(i);
           }
        }
        if (nodes != null) {
           nodeIds = new long[nodes.size()];
           for (int i = 0; i < nodeIds.length; i++) {
               nodeIds[i] = nodes.get(i);
           }
        }
        double[] costs = getCosts();
        // The cost array is copied so that cost changes on the clone cannot touch this path.
        double[] costsCopy = new double[costs.length];
        System.arraycopy(costs, 0, costsCopy, 0, costs.length);
        CategorizedUserData cud = getCategorizedUserData();
        if (cud != null) {
            categorizeUserData = (CategorizedUserData)cud.clone();
        }
        // The constructor needs at least one node ID, so this clone fails for a path with an empty
        // node list.
        return new LogicalPathImpl(linkIds, 
                                   nodeIds, 
                                   costsCopy, 
                                   categorizeUserData);
    }

}
