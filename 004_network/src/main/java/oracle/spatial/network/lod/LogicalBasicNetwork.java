package oracle.spatial.network.lod;

/**
 * An in-memory network of net nodes and net links.
 */
public interface LogicalBasicNetwork
{
  String getName();

  int getNumberOfNodes();

  int getNumberOfLinks();

  long[] getNodeIds();

  long[] getLinkIds();

  /**
   * Returns the node of the given ID, or null if it is not in this network.
   */
  LogicalNetNode getNode(long nodeId);

  /**
   * Returns the link of the given ID, or null if it is not in this network.
   */
  LogicalNetLink getLink(long linkId);

  LogicalNetNode[] getNodes();

  LogicalNetLink[] getLinks();

  /**
   * Adds the node alone; its links come through addLink.
   */
  void addNode(LogicalNetNode node);

  /**
   * Adds a link and registers it with its end nodes, as an out link of the
   * start node and an in link of the end node (both ways when bidirected).
   */
  void addLink(LogicalNetLink link);

  /**
   * Removes a node and the links incident to it.
   */
  void removeNode(long nodeId);

  /**
   * Removes a link and unregisters it from its end nodes.
   */
  void removeLink(long linkId);

  /**
   * Records that the user data of the given category is loaded.
   */
  void addUserDataCategory(int category);

  /**
   * True only for categories recorded through addUserDataCategory.
   */
  boolean isUserDataCategoryLoaded(int category);

  Object clone() throws CloneNotSupportedException;
}
