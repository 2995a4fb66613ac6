/*
 * Extends the id-based link with references to its two node objects, and takes the end ids from
 * those nodes when it is built. toStandAloneLink goes back to an id-only link, and clone copies
 * the nodes as well as the user data.
 */
package oracle.spatial.network.lod;

public class LogicalNetLinkImpl extends LogicalLinkImpl implements LogicalNetLink {

	private LogicalNetNode startNode;
	private LogicalNetNode endNode;

	public LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, CategorizedUserData cud) {
            // Both nodes must be non-null, because their ids are read here before the fields are
            // set.
            super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, cud);
            this.startNode = startNode;
            this.endNode   = endNode;
        }

	LogicalNetLinkImpl(long id, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO) {
            this(id, 1, startNode, endNode, cost, isBidirected, isActive, userDataIO);
        }

	LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO) {
            super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, userDataIO);
            this.startNode = startNode;
            this.endNode   = endNode;
        }
	
	/**
	 * Builds a link with no end nodes yet; both end node ids are -1.
	 */
	LogicalNetLinkImpl(long id, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO) {
		// Goes through the parent constructor that takes no level, so the level is 1 and both node
		// references stay null until they are set.
		super(id, -1, -1, cost, isBidirected, isActive, userDataIO);
	}

	public LogicalNetNode getStartNode() {
		return this.startNode;
	}
	
	public LogicalNetNode getEndNode() {
		return this.endNode;
	}
	
	/**
	 * Changes only the node reference; the start id stored in the parent stays the same and is
	 * changed separately through setStartNodeId.
	 */
	public void setStartNode(LogicalNetNode startNode) {
		this.startNode = startNode;
	}
	
	public void setEndNode(LogicalNetNode endNode) {
		this.endNode = endNode;
	}

	/**
	 * Keeps the ids, level, cost, flags and user data but drops the node references.
	 */
	public LogicalLink toStandAloneLink() {
            return new LogicalLinkImpl(getId(), getLevel(), getStartNodeId(), getEndNodeId(), getCost(),
                                       this.isBidirected(), isActive(), getCategorizedUserData());
	}

	public Object clone() throws CloneNotSupportedException {
            CategorizedUserData clonedCud = null;
            CategorizedUserData cud = getCategorizedUserData();
            if (cud != null) {
                clonedCud = (CategorizedUserData) cud.clone();
            }
            
            // Each end node is cloned too, so the copy points to new node objects rather than to
            // this link's nodes.
            LogicalNetLinkImpl clone =
                new LogicalNetLinkImpl(getId(), getLevel(), (LogicalNetNode) startNode.clone(),
                                       (LogicalNetNode) endNode.clone(), getCost(), isBidirected(),
                                       isActive(), clonedCud);
            return clone;
	}
}
