package oracle.spatial.network.lod;

/**
 * Node that keeps the in links and out links attached to it.
 */
public interface LogicalNetNode extends LogicalNode {

	public int getPartitionId();
	
	public void setPartitionId(int partitionId);

	// return the inlinks, optionally only the active ones
	public LogicalNetLink[] getInLinks(boolean isActiveOnly);
	
	// return the outlinks, optionally only the active ones
	public LogicalNetLink[] getOutLinks(boolean isActiveOnly);

	// return number of inlinks
	public int getNumberOfInLinks();

	// return number of outlinks
	public int getNumberOfOutLinks();
	
	// add an inlink to the list of inlinks
	public void addInLink(LogicalNetLink link);
	
	// add an outlink to the list of outlinks
	public void addOutLink(LogicalNetLink link);

	/**
	 * A link in both the in and out lists appears once.
	 */
	public LogicalNetLink[] getIncidentLinks(boolean isActiveOnly);

	public long[] getPreviousNodeIds(boolean isActiveOnly);
	
	public long[] getNextNodeIds(boolean isActiveOnly);

	/**
	 * Union of previous and next node ids, without duplicates.
	 */
	public long[] getAdjacentNodeIds(boolean isActiveOnly);


	public void removeInLink(long linkId);
	
	public void removeOutLink(long linkId);

	public LogicalNode toStandAloneNode();

	public Object clone() throws CloneNotSupportedException;
}
