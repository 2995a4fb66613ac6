/*
 * Builds a path from link and node objects. The constructor derives the ID arrays for the
 * superclass, then keeps the object arrays themselves, so getLinks and getNodes return exactly the
 * arrays passed in.
 */
package oracle.spatial.network.lod;

/**
 * A path that keeps its link and node objects besides their IDs.
 */
class LogicalHeavyPathImpl extends LogicalPathImpl implements LogicalHeavyPath
{
  private LogicalLink[] links;
  private LogicalNode[] nodes;

  protected LogicalHeavyPathImpl(LogicalLink[] links, LogicalNode[] nodes, double[] costs,
                                 CategorizedUserData categorizedUserData)
  {
    super(linkIds(links), nodeIds(nodes), costs, categorizedUserData);
    this.links = links;
    this.nodes = nodes;
  }

  /**
   * A null link array gives a link ID array of length 0, so a path built without link objects
   * still has non-null link IDs.
   */
  private static long[] linkIds(LogicalLink[] links)
  {
    long[] ids = new long[links == null ? 0 : links.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = links[i].getId();
    return ids;
  }

  private static long[] nodeIds(LogicalNode[] nodes)
  {
    long[] ids = new long[nodes.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = nodes[i].getId();
    return ids;
  }

  public LogicalLink[] getLinks()
  {
    return links;
  }

  public LogicalNode[] getNodes()
  {
    return nodes;
  }
}
