/*
 * Holds the summary of a path without its link or node lists. Subclasses either pass every value
 * through the full constructor or init, or start from the empty constructor and fill the fields
 * through the protected setters. Only setCosts is public, so callers outside the hierarchy can
 * change nothing but the costs.
 */
package oracle.spatial.network.lod;

/**
 * Keeps the summary of a path: end nodes, first and last links, node and
 * link counts, costs and user data.
 */
class LogicalLightPathImpl extends UserDataHolderImpl implements LogicalLightPath
{
  /**
   * Until init or a setter runs, the IDs hold Long.MIN_VALUE, the counts 0 and the costs null.
   * Long.MIN_VALUE is also the first and last link ID of a path without links.
   */
  private long startNodeId = Long.MIN_VALUE;
  private long endNodeId = Long.MIN_VALUE;
  private long firstLinkId = Long.MIN_VALUE;
  private long lastLinkId = Long.MIN_VALUE;
  private int numberOfNodes = 0;
  private int numberOfLinks = 0;
  private double[] costs = null;

  /**
   * Leaves every field at its default, for subclasses that set the values afterwards.
   */
  protected LogicalLightPathImpl()
  {
  }

  protected LogicalLightPathImpl(long startNodeId, long endNodeId, long firstLinkId, long lastLinkId,
                                 int numberOfNodes, int numberOfLinks, double[] costs,
                                 CategorizedUserData categorizedUserData)
  {
    init(startNodeId, endNodeId, firstLinkId, lastLinkId, numberOfNodes, numberOfLinks, costs,
         categorizedUserData);
  }

  /**
   * Stores each value as given, including the user data through setCategorizedUserData. The IDs,
   * counts and costs are not checked against one another.
   */
  protected void init(long startNodeId, long endNodeId, long firstLinkId, long lastLinkId,
                      int numberOfNodes, int numberOfLinks, double[] costs,
                      CategorizedUserData categorizedUserData)
  {
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.firstLinkId = firstLinkId;
    this.lastLinkId = lastLinkId;
    this.numberOfNodes = numberOfNodes;
    this.numberOfLinks = numberOfLinks;
    this.costs = costs;
    setCategorizedUserData(categorizedUserData);
  }

  public long getStartNodeId()
  {
    return startNodeId;
  }

  protected void setStartNodeId(long startNodeId)
  {
    this.startNodeId = startNodeId;
  }

  public long getEndNodeId()
  {
    return endNodeId;
  }

  protected void setEndNodeId(long endNodeId)
  {
    this.endNodeId = endNodeId;
  }

  public long getFirstLinkId()
  {
    return firstLinkId;
  }

  protected void setFirstLinkId(long firstLinkId)
  {
    this.firstLinkId = firstLinkId;
  }

  public long getLastLinkId()
  {
    return lastLinkId;
  }

  protected void setLastLinkId(long lastLinkId)
  {
    this.lastLinkId = lastLinkId;
  }

  public int getNumberOfNodes()
  {
    return numberOfNodes;
  }

  protected void setNumberOfNodes(int numberOfNodes)
  {
    this.numberOfNodes = numberOfNodes;
  }

  public int getNumberOfLinks()
  {
    return numberOfLinks;
  }

  protected void setNumberOfLinks(int numberOfLinks)
  {
    this.numberOfLinks = numberOfLinks;
  }

  public double[] getCosts()
  {
    return costs;
  }

  /**
   * Keeps the caller's array itself, so later writes to it show through getCosts.
   */
  public void setCosts(double[] costs)
  {
    this.costs = costs;
  }
}
