package oracle.spatial.network;

/**
 * A link of the network model that the link comparators order.
 */
public interface Link
{
  /**
   * The cost the link comparators order links by.
   */
  double getCost();

  Node getStartNode();

  Node getEndNode();
}
