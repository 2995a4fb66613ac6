package oracle.spatial.network;

/**
 * A node of the network model that the node comparators order.
 */
public interface Node
{
  double getCost();

  /**
   * Returns the nodes joined to this node by a link.
   */
  Node[] getAdjacentNodeArray();

  /**
   * Returns the links that start or end at this node.
   */
  Link[] getIncidentLinks();
}
