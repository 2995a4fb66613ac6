package oracle.spatial.network.lod;

import java.util.ArrayList;

import oracle.spatial.util.Logger;

/**
 * Splits the nodes of a basic network into internal and external sets. Link classifications are
 * recomputed from these sets on each call.
 */
class LogicalSubNetworkImpl extends LogicalBasicNetworkImpl implements LogicalSubNetwork {

    /**
     * The Logger for this class and its sub-classes.
     */
    private static final Logger logger = Logger.getLogger(LogicalSubNetworkImpl.class.getName());

    /**
     * The direction codes tell isBoundaryLink and getBoundaryLinkIds(int) whether to look for
     * incoming or outgoing links.
     */
    private static final int DIRECTION_IN = 1;
    private static final int DIRECTION_OUT = 2;
    
    /**
     * The set of internal node IDs.
     */
    private LongHashSet internalNodes;

    /**
     * The set of external node IDs.
     */
    private LongHashSet externalNodes;
    
    /**
     * Constructs a sub-network object.
     *
     * @param networkName the name of this sub-network
     */
    protected LogicalSubNetworkImpl(String networkName) {
        this(networkName, 10, 2, 30, 5);
    }

    /**
     * Constructs a sub-network object with internal/boundary link capacities, and internal/external node capacities.
     *
     * @param networkName the name of this sub-network
     * @param internalNodeCapacity the initial internal node capacity
     * @param externalNodeCapacity the initial external node capacity
     * @param internalLinkCapacity the initial internal link capacity
     * @param boundaryLinkCapacity the initial boundary link capacity
     */
    protected LogicalSubNetworkImpl(String networkName,
                                    int internalNodeCapacity, 
                                    int externalNodeCapacity, 
                                    int internalLinkCapacity, 
                                    int boundaryLinkCapacity) {
        // The base network holds both kinds of node and link, so its capacities are the sums. The
        // defaults give 12 nodes and 35 links.
        super(networkName, 
              internalNodeCapacity + externalNodeCapacity, 
              internalLinkCapacity + boundaryLinkCapacity);
        internalNodes = new LongHashSet(internalNodeCapacity);
        externalNodes = new LongHashSet(externalNodeCapacity);
    }

    /**
     * Constructs a sub-network from a given network.
     * The whole set of the nodes in the given network is copied. 
     * 
     * @param network the original network
     */
    protected LogicalSubNetworkImpl(LogicalBasicNetworkImpl network) {
        super(network);
        // Both sets start empty even though all nodes are copied. Nothing counts as internal or
        // external until it is added.
        internalNodes = new LongHashSet(network.getNumberOfNodes());
        externalNodes = new LongHashSet(0);
    }

    /**
     * Constructs a sub-network from a given LogicalSubNetworkImpl instance.
     * Note that the references to the set of internal nodes and the set of external nodes are shallow-copied.
     * 
     * @param subnetwork the source LogicalSubNetworkImpl instance
     */
    protected LogicalSubNetworkImpl(LogicalSubNetworkImpl subnetwork) {
        super(subnetwork);
        // The sets are shared with the source, so adding or removing a node ID through either
        // object changes both.
        this.internalNodes = subnetwork.internalNodes;
        this.externalNodes = subnetwork.externalNodes;
    }
    
    /**
     * Gets the number of internal node IDs.
     *
     * @return number of internal node IDs
     */
    public int getNumberOfInternalNodes() {
        return internalNodes.size();
    }

    /**
     * Gets the number of external node IDs.
     *
     * @return number of external node IDs
     */
    public int getNumberOfExternalNodes() {
        return externalNodes.size();
    }

    /**
     * Gets an array of internal node IDs.
     *
     * @return the array of internal node IDs
     */
    public long[] getInternalNodeIds() {
        return internalNodes.toArray();
    }

    /**
     * Gets the array of the IDs of the boundary nodes among the internal nodes. 
     * The boundary nodes here are also called "internal boundary nodes".
     *
     * @return the array of the boundary node IDs
     */
    public long[] getInternalBoundaryNodeIds() {
        long[] externalNodeIds = getExternalNodeIds();
        ArrayList<Long> list = new ArrayList<Long>();
        LongHashSet seen = new LongHashSet();
        for (int i = 0; i < externalNodeIds.length; i++) {
           // Only internal nodes are listed, each once even if adjacent to several external nodes.
           long[] nodeIds = getNode(externalNodeIds[i]).getAdjacentNodeIds(false);
           for (int j = 0; j < nodeIds.length; j++) {
               if (isInternalNode(nodeIds[j]) && !seen.contains(nodeIds[j])) {
                   seen.add(nodeIds[j]);
                   list.add(nodeIds[j]);
               }
           }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Gets the array of the IDs of the non-boundary nodes among the internal nodes. 
     * The non-boundary nodes means the remaining internal nodes excluding the internal boundary nodes.
     *
     * @return the array of the non-boundary node IDs
     */
    public long[] getInternalNonBoundaryNodeIds() {
        long[] internalBoundaryNodeIds = getInternalBoundaryNodeIds();
        LongHashSet boundaryNodeIdSet = new LongHashSet();
        for (int i = 0; i < internalBoundaryNodeIds.length; i++) {
            boundaryNodeIdSet.add(internalBoundaryNodeIds[i]);
        }
        ArrayList<Long> list = new ArrayList<Long>();
        long[] internalNodeIdArray = this.internalNodes.toArray();
        for (int i = 0; i < internalNodeIdArray.length; i++) {
            long id = internalNodeIdArray[i];
            if (!boundaryNodeIdSet.contains(id)) {
                list.add(id);
            }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
    
    /**
     * Gets an array of external node IDs.
     *
     * @return the array of external node IDs
     */
    public long[] getExternalNodeIds() {
        return externalNodes.toArray();
    }
    
    /**
     * Indicates whether the given node is an internal node of this sub-network.
     *
     * @param nodeId the ID of the node to check
     * @return true if the given node is an internal node; false otherwise
     */
    public boolean isInternalNode(long nodeId) {
        return internalNodes.contains(nodeId);
    }
    
    /**
     * Indicates whether the given link is an internal link of this sub-network.
     *
     * @param linkId the ID of the link to check
     * @return true if the given link is an internal link; false otherwise
     */
    public boolean isInternalLink(long linkId) {
        // The link must exist in this network; a null lookup fails on the next line.
        LogicalNetLink link = getLink(linkId);
        long startNodeId = link.getStartNode().getId();
        long endNodeId = link.getEndNode().getId();
        return isInternalNode(startNodeId) && isInternalNode(endNodeId);
    }
    
    /**
     * Indicates whether the given link is an incoming link of this sub-network.
     *
     * @param linkId the ID of the link to check
     * @return true if the given link is an incoming link; false otherwise
     */
    public boolean isIncomingLink(long linkId) {
        return isBoundaryLink(linkId, DIRECTION_IN);
    }
    
    /**
     * Indicates whether the given link is an outgoing link of this sub-network.
     *
     * @param linkId the ID of the link to check
     * @return true if the given link is an outgoing link; false otherwise
     */
    public boolean isOutgoingLink(long linkId) {
        return isBoundaryLink(linkId, DIRECTION_OUT);
    }
    
    /**
     * Indicates whether the given link is an boundary link of a given direction for this sub-network.
     *
     * @param linkId the ID of the link to check
     * @param direction the direction of the boundary link; 1: incoming, 2: outgoing
     * @return true if the given link is an boundary link of a given direction; false otherwise
     */
    private boolean isBoundaryLink(long linkId, int direction) {
        LogicalNetLink link = getLink(linkId);
        long startNodeId = link.getStartNode().getId();
        long endNodeId = link.getEndNode().getId();
        if (isInternalNode(startNodeId) && isInternalNode(endNodeId) ) {
            // It is an internal link if both end nodes are internal nodes.
            return false;
        } else if (link.isBidirected()) { 
            // If bi-directional, it is a boundary link if any end node is an external node.
            return true;
        } else if (direction == DIRECTION_IN && isInternalNode(endNodeId) || 
                   direction == DIRECTION_OUT && isInternalNode(startNodeId)) {
            return true;
        }
        return false;
    }
    
    /**
     * Gets the array of internal link IDs of this sub-network. 
     * A link is internal if and only if both end nodes are internal nodes.
     *
     * @return the array of internal link IDs
     */
    public long[] getInternalLinkIds() {
        long[] boundaryLinkIds = getBoundaryLinkIds();
        LogicalNetLink[] links = getLinks();
        // Sets are used so that a boundary link listed twice, once from each external end node, is
        // still excluded only once.
        OrderedLongSet internalLinkIds = new OrderedLongSet();
        OrderedLongSet boundaryLinkIdSet = new OrderedLongSet();
        for (int i = 0; i < boundaryLinkIds.length; i++) {
            boundaryLinkIdSet.add(boundaryLinkIds[i]);
        }
        for (int i = 0; i < links.length; i++) {
            long id = links[i].getId();
            if (!boundaryLinkIdSet.contains(id)) {
                internalLinkIds.add(id);
            }
        }
        return internalLinkIds.toArray();
    }

    /**
     * Gets the array of boundary link IDs of this sub-network. 
     * A link is boundary if any of both end nodes are external nodes.
     * 
     * @return the array of boundary link IDs
     */
    public long[] getBoundaryLinkIds() {
        long[] externalNodeIds = getExternalNodeIds();
        ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; i < externalNodeIds.length; i++) {
           // A link joining two external nodes is listed once for each of them.
           LogicalNetLink[] links = getNode(externalNodeIds[i]).getIncidentLinks(false);
           for (int j = 0; j < links.length; j++) {
              list.add(links[j].getId());
           }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
    
    /**
     * Gets the array of incoming link IDs of this sub-network. 
     * These are the out links of the external nodes.
     * 
     * @return the array of incoming link IDs
     */
    public long[] getIncomingLinkIds() {
        return getBoundaryLinkIds(DIRECTION_IN);
    }

    /**
     * Gets the array of outgoing link IDs of this sub-network. 
     * These are the in links of the external nodes.
     * 
     * @return the array of outgoing link IDs
     */
    public long[] getOutgoingLinkIds() {
        return getBoundaryLinkIds(DIRECTION_OUT);
    }

    private long[] getBoundaryLinkIds(int direction) {
        long[] externalNodeIds = getExternalNodeIds();
        ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; i < externalNodeIds.length; i++) {
           LogicalNetNode externalNode = getNode(externalNodeIds[i]);
           LogicalNetLink[] nodeLinks = null;
           switch (direction) {
           case DIRECTION_IN:
               // An out-link of an external node enters the sub-network, so it counts as incoming.
               // The in-links of external nodes are the outgoing ones.
               nodeLinks = externalNode.getOutLinks(false);
               break;
           case DIRECTION_OUT:
               nodeLinks = externalNode.getInLinks(false);
               break;
           }
           // An unrecognised direction leaves nodeLinks null, which yields an empty result.
           if (nodeLinks != null) {
               for (int k = 0; k < nodeLinks.length; k++) {
                   list.add(nodeLinks[k].getId());
               }
           }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Gets the number of internal links of this sub-network; 
     * number of links between two internal nodes.
     *
     * @return the number of internal links of this sub-network
     */
    public int getNumberOfInternalLinks() {
        // Each count call rebuilds the full ID array, so its cost grows with the number of
        // external nodes and links.
        return getInternalLinkIds().length;
    }

    /**
     * Gets the number of boundary links of this sub-network.
     *
     * @return the number of boundary links of this sub-network
     */
    public int getNumberOfBoundaryLinks() {
        return getBoundaryLinkIds().length;
    }

    /**
     * Gets the number of incoming links of this sub-network.
     *
     * @return the number of incoming links of this sub-network
     */
    public int getNumberOfIncomingLinks() {
        return getIncomingLinkIds().length;
    }

    /**
     * Gets the number of outgoing links of this sub-network.
     *
     * @return the number of outgoing links of this sub-network
     */
    public int getNumberOfOutgoingLinks() {
        return getOutgoingLinkIds().length;
    }

    /**
     * Adds a node to this sub-network.
     * If the node is an internal node, the node is also added to nodes, outNodes and inNodes.
     * If the node is an external node, the node is also added only to nodes.
     *
     * @param node the node to add to this network
     * @param isInternalNode true if the given node is an internal node; false if an external node
     * @see LogicalNetworkModel#addNode(LogicalNetNode)
     */
    public void addNode(LogicalNetNode node, boolean isInternalNode) {
        // The node is added to the base network first and then to exactly one of the two sets.
        super.addNode(node);
        if (isInternalNode) {
            internalNodes.add(node.getId());
        } else {
            externalNodes.add(node.getId());
        }
    }

    /**
     * Gets the internal node information.
     *
     * @return the internal node information
     */
    protected LongHashSet getInternalNodes() {
        return internalNodes;
    }

    /**
     * Removes a node and its associations from this sub-network.
     * If the node is not in this object, nothing happens.
     * 
     * @param nodeId the node ID to be removed
     */
    public void removeNode(long nodeId) {
        // Removal from both sets is unconditional, since the caller need not know which set the
        // node was in.
        super.removeNode(nodeId);
        internalNodes.remove(nodeId);
        externalNodes.remove(nodeId);
    }

    /**
     * Clones this LogicalSubNetworkImpl instance.
     * The set of internal nodes and the set of external nodes are cloned.
     *
     * @return A copy of this LogicalSubNetworkImpl object
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        LogicalBasicNetworkImpl superCopy = (LogicalBasicNetworkImpl)super.clone();
        LogicalSubNetworkImpl copy = new LogicalSubNetworkImpl(superCopy);
        // The copy gets its own sets, replacing the empty ones created by the constructor.
        copy.internalNodes = (LongHashSet)this.internalNodes.clone();
        copy.externalNodes = (LongHashSet)this.externalNodes.clone();
        return copy;
    }

}
