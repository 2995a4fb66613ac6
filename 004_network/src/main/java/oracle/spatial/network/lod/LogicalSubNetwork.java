package oracle.spatial.network.lod;

/**
 * A network whose nodes are split into internal and external nodes.
 */
public interface LogicalSubNetwork extends LogicalBasicNetwork
{
  /**
   * The flag alone decides whether the node is internal or external. LogicalPartition derives it
   * from a partition ID instead.
   */
  void addNode(LogicalNetNode node, boolean isInternalNode);

  int getNumberOfInternalNodes();

  int getNumberOfExternalNodes();

  long[] getInternalNodeIds();

  long[] getExternalNodeIds();

  boolean isInternalNode(long nodeId);

  int getNumberOfInternalLinks();

  /**
   * Links with one end node internal and the other external.
   */
  int getNumberOfBoundaryLinks();

  int getNumberOfIncomingLinks();

  int getNumberOfOutgoingLinks();
}
