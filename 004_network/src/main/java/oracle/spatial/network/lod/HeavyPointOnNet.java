/*
 * Wraps a logical node, or a fractional position along a logical link, as a PointOnNet, keeping
 * that object; each constructor sets one of the two, leaving the other null.
 */
package oracle.spatial.network.lod;

/**
 * PointOnNet extension to be used in LOD network functions
 */
public class HeavyPointOnNet extends PointOnNet
{
  private LogicalNode node;
  private LogicalLink link;

  /**
   * The node must not be null, since its id is read first.
   */
  public HeavyPointOnNet(LogicalNode node, UserData ud)
  {
    super(node.getId(), ud);
    this.node = node;
  }

  public HeavyPointOnNet(LogicalLink link, double linkFraction, 
                         UserData ud)
  {
    super(link.getId(), linkFraction, ud);
    this.link = link;
  }    

  public LogicalNode getNode()
  {
    return node;
  }

  public LogicalLink getLink()
  {
    return link;
  }
}
