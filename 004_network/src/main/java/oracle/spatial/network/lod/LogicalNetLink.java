/*
 * A link that also holds its start and end node objects, can change them, and converts back to an
 * id-only link.
 */
package oracle.spatial.network.lod;

public interface LogicalNetLink extends LogicalLink {

	public LogicalNetNode getStartNode(); 
	
	public LogicalNetNode getEndNode();

	public void setStartNode(LogicalNetNode startNode); 
	
	public void setEndNode(LogicalNetNode endNode);

	public LogicalLink toStandAloneLink();

	public Object clone() throws CloneNotSupportedException;
}
