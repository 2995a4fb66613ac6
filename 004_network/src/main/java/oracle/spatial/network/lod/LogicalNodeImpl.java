/*
 * Holds one node's id, cost, activity and maximum link level, with its user data kept in the
 * inherited holder. One constructor loads user data from the node table through an LODUserDataIO,
 * and the other takes a ready CategorizedUserData. update and clone copy state between node
 * objects.
 */
package oracle.spatial.network.lod;

class LogicalNodeImpl extends UserDataHolderImpl implements LogicalNode {

	private long   id;
	private double cost;
        private boolean isActive;
        /**
         * The initial value is always replaced, because both constructors assign the level they
         * are given.
         */
        private int maxLinkLevel = 1;
	
	LogicalNodeImpl(long id, double cost, boolean isActive,  int maxLinkLevel,LODUserDataIO userDataIO) {
		this.id       = id;
		this.cost     = cost;
		this.isActive = isActive;
                this.maxLinkLevel = maxLinkLevel;
                // Reads user data of the node table with the node id, and keeps only the
                // first record returned.
                long[] nodeFid = {id};
                // A null reader or an empty result leaves the node with no user data.
                if (userDataIO != null) {
                    UserData[] uds = userDataIO.readUserData("NODE", nodeFid);
                    if (uds != null && uds.length > 0) {
                        super.setUserData(userDataIO.getCategoryId(), uds[0]);
                    }
                }
	}

	LogicalNodeImpl(long id, double cost, boolean isActive, int maxLinkLevel, CategorizedUserData cud) {
            super(cud);
            this.id       = id;
            this.cost     = cost;
            this.isActive = isActive;
            this.maxLinkLevel = maxLinkLevel;
	}

	public long getId() {
		return this.id;
	}

	public double getCost() {
		return this.cost;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}

        public int getMaxLinkLevel() {
            return maxLinkLevel;
        }

        public void setMaxLinkLevel(int maxLinkLevel) {
            this.maxLinkLevel = maxLinkLevel;
        }

	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}	

	/**
	 * Copies cost, activity and user data only from a node with the same id and ignores any other;
	 * the maximum link level is never copied.
	 */
	public void update(LogicalNode node) {
		if (node.getId() != id) {
			return;
		}
		
		this.cost     = node.getCost();
		this.isActive = node.isActive();
		this.setCategorizedUserData(node.getCategorizedUserData());
	}

	public Object clone() throws CloneNotSupportedException {
            CategorizedUserData cud = getCategorizedUserData();
            CategorizedUserData clonedCud = null;
            // User data is cloned when present rather than passed on as is, and the other fields
            // are copied by value.
            if (cud != null) {
                clonedCud = (CategorizedUserData) cud.clone();
            }
            LogicalNodeImpl clone = new LogicalNodeImpl(id, cost, isActive, maxLinkLevel, clonedCud);
            return clone;
	}
}
