/*
 * Holds one network link as two end node ids plus level, cost, direction and active flags, with
 * its user data kept in the inherited holder. Constructors either load user data through an
 * LODUserDataIO or take a ready CategorizedUserData, and both clamp the level to at least one.
 * toLogicalNetLink resolves the ids into node objects from a given network and builds a link that
 * holds those nodes. update and clone copy state between link objects.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

class LogicalLinkImpl extends UserDataHolderImpl implements LogicalLink {
	private static Logger logger = Logger.getLogger(LogicalLinkImpl.class.getName());
        /**
         * Lowest level a link may have; constructors raise any smaller level to it, so a level of
         * 0 or -3 is stored as 1.
         */
        private static final int MIN_LINK_LEVEL = 1;
	private long           id;
        private int            level = MIN_LINK_LEVEL;
	private long           startNodeId;
	private long           endNodeId;
	private double         cost;
	private boolean        isBidirected;
	private boolean        isActive;

	/**
	 * Sets the level to the minimum, then runs the same user data lookup as the level-taking
	 * constructor.
	 */
	protected LogicalLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO) {
		this(id, MIN_LINK_LEVEL, startNodeId, endNodeId, cost, isBidirected, isActive, userDataIO);
	}

	protected LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO) {
		this.id           = id;
		if (level < MIN_LINK_LEVEL) {
			level = MIN_LINK_LEVEL;
		}
		this.level        = level;
		this.startNodeId  = startNodeId;
		this.endNodeId   = endNodeId;
		this.cost         = cost;
		this.isBidirected = isBidirected;
		this.isActive     = isActive;

                // User data is read from the link table by this id, and only the first record
                // returned is kept, filed under the reader's category id. A null reader or an
                // empty result leaves the link with no user data.
                long[] linkFid = {id};
                if (userDataIO != null) {
                    UserData[] uds = userDataIO.readUserData("LINK", linkFid);
                    if (uds != null && uds.length > 0) {
                        super.setUserData(userDataIO.getCategoryId(), uds[0]);
                    }
                }
	}

	/**
	 * Takes the user data as given and reads nothing, so clone and the net link types can build
	 * links without a reader.
	 */
	protected LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, CategorizedUserData cud) {
            super(cud);
            this.id           = id;
            if (level < MIN_LINK_LEVEL) {
                level = MIN_LINK_LEVEL;
            }
            this.level        = level;
            this.startNodeId  = startNodeId;
            this.endNodeId    = endNodeId;
            this.cost         = cost;
            this.isBidirected = isBidirected;
            this.isActive     = isActive;
	}

	// from LogicalLink interface
	public long getId() {
		return id;
	}

        public int getLevel() {
            return level;
        }
	
	public long getStartNodeId() {
		return startNodeId;
	}

	public void setStartNodeId(long startNodeId) {
		this.startNodeId = startNodeId;
	}

	public long getEndNodeId() {
		return endNodeId;
	}

	public void setEndNodeId(long endNodeId) {
		this.endNodeId = endNodeId;
	}

	public double getCost() {
		return cost;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}

	public boolean isBidirected() {
		return this.isBidirected;
	}
	
	public boolean isActive() {
		return this.isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setIsBidirected(boolean isBidirected) {
		this.isBidirected = isBidirected;
	}

	/**
	 * Looks up both end ids in the network; if either node is missing, it logs a warning and
	 * returns null, so callers must check the result. The new link receives what
	 * getCategorizedUserData returns, with no clone step.
	 */
	public LogicalNetLink toLogicalNetLink(LogicalBasicNetwork network) {
                LogicalNetLinkImpl netLink = null;

                LogicalNetNode startNode = network.getNode(startNodeId);
                LogicalNetNode endNode   = network.getNode(endNodeId);

                if (startNode != null && endNode != null) {
                    netLink =
                        new LogicalNetLinkImpl(id, level, startNode, endNode, cost, isBidirected, isActive,
                                               getCategorizedUserData());
                } else {
                    logger.warn("Start node and end node cannot be null",
                            "LogicalLinkImpl", "toLogicalNetLink");
                }
		return netLink;
	}
	
	/**
	 * Copies ends, cost, direction, activity and user data only from a link with the same id and
	 * otherwise does nothing; the level is never copied.
	 */
	public void update(LogicalLink link) {
		if (link.getId() != this.id) {
			return;
		}

		this.startNodeId = link.getStartNodeId();
		this.endNodeId   = link.getEndNodeId();
		this.cost        = link.getCost();
		this.isBidirected = link.isBidirected();
		this.isActive    = link.isActive();
                this.setCategorizedUserData(link.getCategorizedUserData());
	}

	/**
	 * User data is cloned when present rather than passed on as is, and all other fields are
	 * copied by value.
	 */
	public Object clone() throws CloneNotSupportedException {
            CategorizedUserData cud = getCategorizedUserData();
            CategorizedUserData clonedCud = null;
            if (cud != null) {
                clonedCud = (CategorizedUserData) cud.clone();
            }
            LogicalLinkImpl clone = new LogicalLinkImpl(id, level, startNodeId, endNodeId, cost, isBidirected, isActive, clonedCud);
            return clone;
	}
	
}
