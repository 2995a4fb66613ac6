package oracle.spatial.network.lod;

/**
 * A node of a level-based network, referred to by ID.
 */
public interface LogicalNode extends UserDataHolder
{
  long getId();

  double getCost();

  void setCost(double cost);

  /**
   * Returns the highest level of the links incident to this node.
   */
  int getMaxLinkLevel();

  /**
   * Kept as set; nothing here recomputes it from the links.
   */
  void setMaxLinkLevel(int maxLinkLevel);

  boolean isActive();

  void setIsActive(boolean isActive);

  /**
   * Takes over cost, active flag and user data of a node with the same ID.
   */
  void update(LogicalNode node);

  /**
   * Declared here so clone is callable through the interface type.
   */
  Object clone() throws CloneNotSupportedException;
}
