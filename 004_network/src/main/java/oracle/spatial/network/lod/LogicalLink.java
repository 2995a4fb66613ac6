package oracle.spatial.network.lod;

/**
 * A link of a level-based network that refers to its end nodes by ID.
 */
public interface LogicalLink extends UserDataHolder
{
  long getId();

  /**
   * Returns the link level (1 is the most detailed level).
   */
  int getLevel();

  /**
   * Only the node ID is held here; the node object is bound by toLogicalNetLink.
   */
  long getStartNodeId();

  void setStartNodeId(long startNodeId);

  long getEndNodeId();

  void setEndNodeId(long endNodeId);

  double getCost();

  void setCost(double cost);

  /**
   * Indicates whether the link can be travelled in both directions.
   */
  boolean isBidirected();

  /**
   * isBidirected reads this flag.
   */
  void setIsBidirected(boolean isBidirected);

  boolean isActive();

  void setIsActive(boolean isActive);

  /**
   * Binds this link to the node objects of the given network.
   *
   * @return the net link, or null if an end node is not in the network
   */
  LogicalNetLink toLogicalNetLink(LogicalBasicNetwork network);

  /**
   * Takes over the attributes of a link with the same ID.
   */
  void update(LogicalLink link);

  /**
   * Object.clone is protected, so declaring it here makes it callable through the interface type.
   */
  Object clone() throws CloneNotSupportedException;
}
