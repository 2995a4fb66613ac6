package oracle.spatial.network.lod;

/**
 * Finds a minimum spanning tree of a link level.
 */
public interface MinimumSpanningTree
{
  /**
   * linkLevel picks the level whose links make up the tree.
   */
  SpanningTree minimumSpanningTree(int linkLevel, LODNetworkConstraint networkConstraint)
    throws LODNetworkException;
}
