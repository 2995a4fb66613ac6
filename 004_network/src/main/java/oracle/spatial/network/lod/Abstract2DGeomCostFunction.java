package oracle.spatial.network.lod;

/**
 * Base of heuristic cost functions that measure between 2D coordinates held
 * in user data. A node's coordinates are read from its user data of the node
 * category; a point on a link takes them from its own user data, or else from
 * the link's user data of the link category. The x and y values sit at the
 * given indexes in either case.
 */
public abstract class Abstract2DGeomCostFunction implements HeuristicCostFunction
{
  private int nodeCategory;
  private int xIndex;
  private int yIndex;
  private int linkCategory;
  private int[] userDataCategories;

  protected Abstract2DGeomCostFunction(int nodeCategory, int xIndex, int yIndex, int linkCategory)
  {
    this.nodeCategory = nodeCategory;
    this.xIndex = xIndex;
    this.yIndex = yIndex;
    this.linkCategory = linkCategory;
    // Holds one category when nodes and links share it, else both in ascending order, as the
    // interface asks; node category 3 and link category 1 give {1, 3}.
    if (nodeCategory == linkCategory)
      userDataCategories = new int[] { nodeCategory };
    else
      userDataCategories = new int[] { Math.min(nodeCategory, linkCategory),
                                       Math.max(nodeCategory, linkCategory) };
  }

  /**
   * Returns the cost between two coordinate pairs.
   */
  protected abstract double getHeuristicCost(double x1, double y1, double x2, double y2);

  private UserData coordinates(HeavyPointOnNet point)
  {
    if (point.isNode())
      return point.getNode().getUserData(nodeCategory);
    // A point's own user data wins over its link's, so a point on a link is measured from its own
    // coordinates when it has them.
    if (point.getUserData() != null)
      return point.getUserData();
    return point.getLink().getUserData(linkCategory);
  }

  /**
   * Returns the cost between the coordinates of the two points.
   */
  public double getHeuristicCost(HeavyPointOnNet fromPoint, HeavyPointOnNet toPoint)
  {
    UserData from = coordinates(fromPoint);
    UserData to = coordinates(toPoint);
    // The values at xIndex and yIndex must be Numbers; any other type fails the cast.
    return getHeuristicCost(((Number)from.get(xIndex)).doubleValue(), ((Number)from.get(yIndex)).doubleValue(),
                            ((Number)to.get(xIndex)).doubleValue(), ((Number)to.get(yIndex)).doubleValue());
  }

  public int[] getUserDataCategories()
  {
    return userDataCategories;
  }
}
