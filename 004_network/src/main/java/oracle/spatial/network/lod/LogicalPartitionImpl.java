package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 * The implementation of LogicalPartition.
 * A logical partition knows its internal nodes and external nodes.
 * 
 */
public class LogicalPartitionImpl extends LogicalSubNetworkImpl implements LogicalPartition {

    /**
     * The Logger for this class and its sub-classes.
     */
    private static final Logger logger = Logger.getLogger(LogicalPartitionImpl.class.getName());

    /**
     * The partition ID.
     */
    private int partitionId;

    /**
     * The partition IDs for the external nodes.
     */
    private LongHashMap<Integer> externalNodePartitions;

    /**
     * Constructs a logical partition with the given partition ID.
     * 
     * @param networkName the name of this logical partition (network)
     * @param partitionId the logical partition ID
     */
    public LogicalPartitionImpl(String networkName, int partitionId) {
        // The defaults give the base network room for 110 nodes (100 internal + 10 external) and
        // 330 links (300 internal + 30 boundary).
        this(networkName, partitionId, 100, 10, 300, 30);
    }

    /**
     * Constructs a logical partition with the given partition ID, internal node capacity, external node 
     * capacity, internal link capacity, and boundary link capacity.
     * 
     * @param networkName the name of this logical partition (network)
     * @param partitionId the logical partition ID
     * @param internalNodeCapacity the internal node capacity
     * @param externalNodeCapacity the external node capacity
     * @param internalLinkCapacity the internal link capacity
     * @param boundaryLinkCapacity the boundary link capacity
     */
    protected LogicalPartitionImpl(String networkName, int partitionId, int internalNodeCapacity, 
                                   int externalNodeCapacity, int internalLinkCapacity, int boundaryLinkCapacity) {
        super(networkName, internalNodeCapacity, externalNodeCapacity, internalLinkCapacity, boundaryLinkCapacity);
        this.partitionId = partitionId;
        // The partition map is sized by the expected number of external nodes, because only
        // external nodes get an entry in it.
        externalNodePartitions = new LongHashMap<Integer>(externalNodeCapacity);
    }

    /**
     * Constructs a logical partition from a given logical sub-network.
     * 
     * @param subnetwork the logical sub-network
     * @param partitionId the logical partition ID
     */
    protected LogicalPartitionImpl(LogicalSubNetworkImpl subnetwork, int partitionId) {
        // Nodes carried over from the sub-network get no partition entry here; each needs
        // setNodePartitionId before getNodePartitionId can resolve it.
        super(subnetwork);
        externalNodePartitions = new LongHashMap<Integer>(subnetwork.getNumberOfExternalNodes());
        this.partitionId = partitionId;
    }

    /**
     * Constructs a logical partition from a given logical partition instance.
     * Note that the set of external nodes are shallow-copied.
     * 
     * @param partition a logical partition instance to copy
     */
    protected LogicalPartitionImpl(LogicalPartitionImpl partition) {
        super(partition);
        this.partitionId = partition.partitionId;
        // The map is shared, not copied, so partition IDs set through either object are visible in
        // both. clone() gives its copy a map of its own.
        this.externalNodePartitions = partition.externalNodePartitions;
    }

    /**
     * Gets the partition ID.
     * 
     * @return the partition ID
     */
    public  int getPartitionId() {
        return partitionId;
    }

    /**
     * Adds a node and its partition ID to this logical partition. 
     * If the node is an internal node, the node is also added to nodes, outNodes and inNodes.
     * If the node is an external node, the node is also added only to nodes.
     *
     * @param node the node to be added to this logical partition
     * @param partitionId the partition ID of the given node
     * @see LogicalNetworkModel#addNode(LogicalNetNode)
     */
    public void addNode(LogicalNetNode node, int partitionId) {
        // The node's own partition ID is stamped before it is filed. A node whose ID equals this
        // partition's ID is filed as internal; any other ID makes it external.
        node.setPartitionId(partitionId);
        if (partitionId == getPartitionId()) {
            super.addNode(node, true);
        } else {
            super.addNode(node, false);
        }
        // For an internal node, this adds the ID to the internal set a second time, after
        // super.addNode already did. For an external node, it records which partition the node
        // belongs to.
        setNodePartitionId(node.getId(), partitionId);
    }
    
    /**
     * Gets a partition ID of a node.
     * 
     * @param nodeId the node ID
     * @return the partition ID with which the given node is associated
     * @throws NodeNotFoundException if the partition ID is not found for the given node
     */
    public  int getNodePartitionId(long nodeId) throws NodeNotFoundException {
        // The internal set is checked first, so an internal node resolves to this partition even
        // if a stale map entry from an earlier external role remains.
        if (isInternalNode(nodeId)) {
            return getPartitionId();
        }
        Integer nodePartitionId = externalNodePartitions.get(nodeId);
        if (nodePartitionId == null) {
            throw new NodeNotFoundException("Node " + nodeId + " is not associated with partition " + getPartitionId());
        }
        return nodePartitionId;
    }

    /**
     * Sets a given partition ID with a given node.
     * If the partition ID is this partition's ID, the node is registered as an internal node;
     * otherwise the partition ID is recorded for the external node.
     *
     * @param nodeId the node ID
     * @param partitionId the partition ID
     */
    public void setNodePartitionId(long nodeId, int partitionId) {
        if (partitionId == getPartitionId()) {
            // This branch does not remove the node's map entry. An external node moved
            // into this partition keeps its map entry, and isInternalNode decides which one
            // applies.
            super.getInternalNodes().add(nodeId);
        } else {
            super.getInternalNodes().remove(nodeId);
            externalNodePartitions.put(nodeId, partitionId);
        }
    }
    
    /**
     * Gets the partition ID for the given link.
     * 
     * @param linkId the link ID
     * @return the partition IDs of two end nodes of the given link.
     * @throws LinkNotFoundException if the link is not found in this partition
     */
    public int[] getLinkPartitionIds(long linkId) throws LinkNotFoundException {
        LogicalLink link = getLink(linkId);
        if (link == null) {
            throw new LinkNotFoundException("Link " + linkId + " is not associated with partition " + getPartitionId());
        }
        // If either end node has no partition on record, the error is only logged. The array is
        // still returned, with the unfilled entries left at 0.
        int[] partitionIds = new int[2];
        try {
            partitionIds[0] = getNodePartitionId(link.getStartNodeId());
            partitionIds[1] = getNodePartitionId(link.getEndNodeId());
        } catch (NodeNotFoundException e) {
            logger.error(e);
        }
        return partitionIds;
    }

    /**
     * Removes a node and its associations from this partition.
     * If the node is not in this object, nothing happens.
     * 
     * @param nodeId the node ID to be removed
     */
    @Override
    public void removeNode(long nodeId) {
        super.removeNode(nodeId);
        // A node absent from the map is not an error here, so removing an internal or unknown node
        // is harmless.
        externalNodePartitions.remove(nodeId);
    }
    
    /**
     * Updates/adds/deletes nodes and links of this partition using given update information.
     *
     * @param parUpdate the partition update information
     */
    public void update(PartitionUpdate parUpdate) throws LODNetworkException {
        // A null update means nothing changed.
        if (parUpdate == null) {
            return;
        }

        // Nodes are updated or added before any link work, because a new link throws unless both
        // of its end nodes are already in the partition.
        LogicalNode[] updatedNodes = parUpdate.getUpdatedNodes();
        for (int i = 0; i < updatedNodes.length; i++) {
            LogicalNode updatedNode = updatedNodes[i];
            LogicalNetNode originalNode = getNode(updatedNode.getId());

            // update values in the original node
            if (originalNode != null) {
                originalNode.update(updatedNode);

                // A partition ID of -1 means the update does not determine one, so an existing
                // node keeps its current assignment.
                int partitionId = parUpdate.getNodePartitionId(updatedNode.getId());
                if (partitionId != -1) {
                    setNodePartitionId(updatedNode.getId(), partitionId);
                }
                
            } else { // add a new node
                int partitionId = parUpdate.getNodePartitionId(updatedNode.getId());
                // A new node cannot be filed as internal or external without a partition ID, so
                // the whole update is aborted here. Nodes handled earlier in the loop stay
                // applied.
                if (partitionId == -1) {
                    throw new LODNetworkException("Partition ID cannot be determined for new node " + updatedNode.getId());
                }
                LogicalNetNode node = new LogicalNetNodeImpl(updatedNode.getId(), partitionId, updatedNode.getCost(), 
                                                             updatedNode.isActive(), updatedNode.getMaxLinkLevel(), 
                                                             0, 0, updatedNode.getCategorizedUserData());
                // addNode decides internal versus external by comparing partitionId with this
                // partition's ID.
                addNode(node, partitionId);
            }
        }

        // delete obselete nodes
        long[] toDeleteNodeIds = parUpdate.getDeletedNodeIds();
        for (int i = 0; i < toDeleteNodeIds.length; i++) {
            // Deletions run after all node updates, so a node that is both updated and deleted
            // ends up removed.
            removeNode(toDeleteNodeIds[i]);
        }
        
        // update links
        LogicalLink[] updatedLinks = parUpdate.getUpdatedLinks();
        for (int i = 0; i < updatedLinks.length; i++) {
            LogicalLink updatedLink = updatedLinks[i];
            long updatedLinkId = updatedLink.getId();
            LogicalNetLink originalLink = getLink(updatedLinkId);
            // An existing link object is modified in place rather than replaced, so every node
            // that already references it sees the changes.
            if (originalLink != null) { // modify
                LogicalNetNode originalStartNode = originalLink.getStartNode();
                LogicalNetNode originalEndNode = originalLink.getEndNode();
                if (originalLink.getStartNodeId() == updatedLink.getStartNodeId() && 
                        originalLink.getEndNodeId() == updatedLink.getEndNodeId()) {
                    // modify in/out relationships of the nodes if the link direction changed
                    if (originalLink.isBidirected() && !updatedLink.isBidirected()) { // bidirected -> unidirected
                        originalStartNode.removeInLink(updatedLink.getId());
                        originalEndNode.removeOutLink(updatedLink.getId());
                    } else if (!originalLink.isBidirected() && updatedLink.isBidirected()) { // unidirected -> bidirected
                        originalStartNode.addInLink(originalLink);
                        originalEndNode.addOutLink(originalLink);
                    }
                    // TODO: what about cost adjustment if the link direction changed?
                    // apply the difference between the updated link and the original link to the original link
                    originalLink.update(updatedLink);
                } else {
                    // The old registrations are removed based on the original link's direction.
                    // This only works because originalLink.update runs after the relinking.
                    LogicalNetNode updatedStartNode = getNode(updatedLink.getStartNodeId());
                    LogicalNetNode updatedEndNode = getNode(updatedLink.getEndNodeId());
                    // swap the start node if needed
                    if (originalLink.getStartNodeId() != updatedLink.getStartNodeId()) {
                        // reset out link of the original start node
                        originalStartNode.removeOutLink(updatedLinkId);
                        // reset in link of the original start node
                        if (originalLink.isBidirected()) {
                            originalStartNode.removeInLink(updatedLinkId);
                        }
                        // set out link of the updated start node
                        updatedStartNode.addOutLink(originalLink);
                        // set in link of the updated start node
                        if (updatedLink.isBidirected()) {
                            updatedStartNode.addInLink(originalLink);
                        }
                        // TODO: what about cost adjustment if the link start node has changed?
                        // set the updated start node 
                        originalLink.setStartNode(updatedStartNode);
                    }
                    // swap the end node if needed
                    if (originalLink.getEndNodeId() != updatedLink.getEndNodeId()) {
                        // reset in link of the original end node
                        originalEndNode.removeInLink(updatedLinkId);
                        // reset out link of the original end node
                        if (originalLink.isBidirected()) {
                            originalEndNode.removeOutLink(updatedLinkId);
                        }
                        // set in link of the updated end node
                        updatedEndNode.addInLink(originalLink);
                        // set out link of the updated end node
                        if (updatedLink.isBidirected()) {
                            updatedEndNode.addOutLink(originalLink);
                        }
                        // TODO: what about cost adjustment if the link end node has changed?
                        // set the updated end node 
                        originalLink.setEndNode(updatedEndNode);
                    }
                    // apply the difference between the updated link and the original link to the original link
                    originalLink.update(updatedLink);
                }
            } else { // add new link
                LogicalNetNode updatedStartNode = getNode(updatedLink.getStartNodeId());
                LogicalNetNode updatedEndNode = getNode(updatedLink.getEndNodeId());
                if (updatedStartNode == null) {
                    throw new LODNetworkException("The start node (" + updatedLink.getStartNodeId() + ") of the link (" +
                                                  updatedLink.getId() + ") to be added does not exist in the partition.");
                }
                if (updatedEndNode == null) {
                    throw new LODNetworkException("The end node (" + updatedLink.getEndNodeId() + ") of the link (" +
                                                  updatedLink.getId() + ") to be added does not exist in the partition.");
                }
                // The new link is built against node objects already in this partition, so it
                // joins their link lists directly.
                LogicalNetLinkImpl link = new LogicalNetLinkImpl(updatedLink.getId(), updatedLink.getLevel(), 
                                                                 updatedStartNode, updatedEndNode, updatedLink.getCost(), 
                                                                 updatedLink.isBidirected(), updatedLink.isActive(), updatedLink.getCategorizedUserData());
                addLink(link);
            }
        }
        
        // delete obselete links
        long[] toDeleteLinkIds = parUpdate.getDeletedLinkIds();
        // Links are deleted last, so a link that is both updated and deleted ends up removed.
        for (int i = 0; i < toDeleteLinkIds.length; i++) {
            removeLink(toDeleteLinkIds[i]);
        }
    }

    /**
     * Clones this LogicalPartitionImpl instance.
     * The partition IDs of the external nodes are copied.
     *
     * @return A copy of this LogicalPartitionImpl object
     * @throws CloneNotSupportedException if the clone is not supported
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already gives the copy its own internal and external node sets. The
        // constructor below shares those sets with the wrapper object.
        LogicalSubNetworkImpl superCopy = (LogicalSubNetworkImpl)super.clone();
        LogicalPartitionImpl copy = new LogicalPartitionImpl(superCopy, partitionId);
        // This replaces the empty map the constructor created. Without it, the copy would lose
        // every external node's partition ID.
        copy.externalNodePartitions = (LongHashMap<Integer>)externalNodePartitions.clone();
        return copy;
    }

}
