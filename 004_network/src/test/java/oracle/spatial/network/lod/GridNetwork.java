package oracle.spatial.network.lod;

/**
 * Test network: a 6 x 6 grid, node id = 6 * row + col + 1 at (x = col, y = row).
 * Level 1: east-west links both ways (cost 1); north-south links one way, north in
 * even columns and south in odd columns (cost 1); one-way link 36 -> 37 to a dead end.
 * Level 2: one two-way highway link 1 - 36 (cost 3). Node user data category 0 holds x, y.
 */
class GridNetwork
{
  static final int N = 6;

  static long id(int row, int col)
  {
    // Example: row 1, column 1 gives 8; row 5, column 5 gives 36.
    return N * row + col + 1;
  }

  static LogicalBasicNetwork[] build()
  {
    LogicalBasicNetwork level1 = LODNetworkFactory.createLogicalBasicNetwork("GRID");
    // Ids are handed out in loop order: 1 is 1 -> 2, 2 is 1 -> 7, 3 is 2 -> 3. The tests rely on
    // these ids.
    long linkId = 1;
    for (int r = 0; r < N; r++)
      for (int c = 0; c < N; c++)
        level1.addNode(node(id(r, c), c, r, (id(r, c) == 1 || id(r, c) == 36) ? 2 : 1));
    // Node 37 at (6, 5) is reached only by link 100.
    level1.addNode(node(37, 6, 5, 1));
    for (int r = 0; r < N; r++)
      for (int c = 0; c < N; c++)
      {
        // East-west links are two-way: 5 per row, 30 in all.
        if (c + 1 < N)
          level1.addLink(link(linkId++, 1, level1, id(r, c), id(r, c + 1), 1, true));
        // Even columns link row r to row r + 1 (north), one-way.
        if (c % 2 == 0 && r + 1 < N)
          level1.addLink(link(linkId++, 1, level1, id(r, c), id(r + 1, c), 1, false));
        // Odd columns link row r to row r - 1 (south), one-way.
        if (c % 2 == 1 && r > 0)
          level1.addLink(link(linkId++, 1, level1, id(r, c), id(r - 1, c), 1, false));
      }
    // Id 100 lies above the 60 ids the loops use (30 east-west + 30 north-south).
    level1.addLink(link(100, 1, level1, 36, 37, 1, false));
    LogicalBasicNetwork level2 = LODNetworkFactory.createLogicalBasicNetwork("GRID");
    level2.addNode(node(1, 0, 0, 2));
    level2.addNode(node(36, 5, 5, 2));
    // The highway costs 3, against 10 for the cheapest grid route from 1 to 36.
    level2.addLink(link(200, 2, level2, 1, 36, 3, true));
    return new LogicalBasicNetwork[] { level1, level2 };
  }

  private static LogicalNetNode node(long id, double x, double y, int maxLevel)
  {
    // Category 0 holds the coordinates as Doubles: x first, then y.
    CategorizedUserData cud = new CategorizedUserDataImpl(new UserData[] { new UserDataImpl(new Object[] { x, y }) });
    return LODNetworkFactory.createLogicalNetNode(id, 0, 0, true, maxLevel, 0, 0, cud);
  }

  private static LogicalNetLink link(long id, int level, LogicalBasicNetwork net, long from, long to,
                                     double cost, boolean twoWay)
  {
    return LODNetworkFactory.createLogicalNetLink(id, level, net.getNode(from), net.getNode(to), cost,
                                                  twoWay, true, (CategorizedUserData)null);
  }

  static PointOnNet[] at(long nodeId)
  {
    return new PointOnNet[] { new PointOnNet(nodeId) };
  }
}
