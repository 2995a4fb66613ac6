package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs N1-N5 and the in-memory part of N7 on the grid of GridNetwork.
 */
class InMemoryAnalysisTest
{
  private NetworkIO io;
  private NetworkAnalyst analyst;
  private NetworkExplorer ne;
  /**
   * Single calculators, so every cost array read below has just index 0.
   */
  private LinkCostCalculator[] lccs = { DefaultLinkCostCalculator.getLinkCostCalculator() };
  private NodeCostCalculator[] nccs = { DefaultNodeCostCalculator.getNodeCostCalculator() };

  @BeforeEach
  void setUp() throws Exception
  {
    io = LODNetworkManager.getNetworkIOForInMemoryNetwork(GridNetwork.build());
    analyst = LODNetworkManager.getNetworkAnalyst(io);
    ne = analyst.getNetworkExplorer();
  }

  private Dijkstra dijkstra()
  {
    // Selector 1 keeps these searches on the grid; heavyPathOverLevel2Link passes 2 to use the
    // highway.
    return new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
  }

  /** N1: node 6 (0,5) to 36 (5,5): column 5 runs south, so west 1, north 5, east 1. */
  @Test
  void shortestPathDijkstraAndAStar() throws Exception
  {
    // 6 is row 0, column 5. Its column runs south, so the route goes west to 5 and north up column
    // 4 to 35.
    LogicalSubPath p = dijkstra().shortestPath(GridNetwork.at(6), GridNetwork.at(36), null);
    assertEquals(7.0, p.getCosts()[0], 1e-9);
    assertArrayEquals(new long[] { 6, 5, 11, 17, 23, 29, 35, 36 }, p.getReferencePath().getNodeIds());
    LogicalSubPath a = analyst.shortestPathAStar(GridNetwork.at(6), GridNetwork.at(36), null,
                                                 new EuclideanCostFunction(0, 0, 1, 0), null);
    assertEquals(7.0, a.getCosts()[0], 1e-9);
    assertArrayEquals(p.getReferencePath().getNodeIds(), a.getReferencePath().getNodeIds());
    // The heavy path has 8 nodes and 7 links; node index 6 is 35.
    LogicalHeavyPath heavy = io.readLogicalHeavyPath(a.getReferencePath(), null);
    assertEquals(7, heavy.getLinks().length);
    assertEquals(35, heavy.getNodes()[6].getId());
    // the dead end 37 cannot reach anything
    assertNull(dijkstra().shortestPath(GridNetwork.at(37), GridNetwork.at(1), null));
  }

  /** N7: the route 1 -> 36 over the level-2 link 200; its heavy path takes the link from level 2. */
  @Test
  void heavyPathOverLevel2Link() throws Exception
  {
    // With selector 2 the route takes link 200 (cost 3) instead of 10 grid links.
    LogicalSubPath p = new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(2))
      .shortestPath(GridNetwork.at(1), GridNetwork.at(36), null);
    LogicalHeavyPath heavy = io.readLogicalHeavyPath(p.getReferencePath(), null);
    assertEquals(200, heavy.getLinks()[0].getId());
    assertArrayEquals(new long[] { 1, 36 }, heavy.getNodeIds());
    // Writing a path is expected to fail on the in-memory IO.
    assertThrows(LODNetworkException.class, () -> io.writePath(p.getReferencePath(), "p", "test"));
  }

  /** N2: from node 1 the links to 2 and 7 cost 1; within cost 2 lie 2, 7, 3, 8, 13. */
  @Test
  void nearestNeighborsWithinCostAndBuffer() throws Exception
  {
    // The two nearest neighbors of node 1 are 2 and 7, each cost 1.
    LogicalLightSubPath[] nn = dijkstra().nearestNeighbors(GridNetwork.at(1), 2, 1, null, null, true);
    assertEquals(2, nn.length);
    assertEquals(1.0, nn[1].getCosts()[0], 1e-9);
    // Cost 2 covers 2 and 7 at cost 1; 3 via 2, 8 via 7 and 13 via 7 at cost 2. Node 8 cannot be
    // reached from 2 because column 1 runs south.
    LogicalLightSubPath[] within = dijkstra().withinCost(GridNetwork.at(1), 2.0, 1, null, null, false, false);
    java.util.TreeSet<Long> ends = new java.util.TreeSet<Long>();
    for (int i = 0; i < within.length; i++)
      ends.add(within[i].getReferenceLightPath().getEndNodeId());
    assertEquals(new java.util.TreeSet<Long>(java.util.Arrays.asList(2L, 3L, 7L, 8L, 13L)), ends);
    NetworkBuffer buffer = dijkstra().networkBuffer(GridNetwork.at(1), 2.0, 1, null);
    // 6 nodes: the start node 1 plus the five end nodes above.
    assertEquals(6, buffer.getElements().getNumberOfNodes());
    assertEquals(2.0, buffer.getNodeCosts(13)[0], 1e-9);
    // nearest node on the level-2 network from 8: back south to 2, then west to 1
    LogicalSubPath[] hw = analyst.nearestNeighbors(GridNetwork.at(8), 1, 1, 2, null, null);
    assertEquals(1, hw[0].getReferencePath().getEndNodeId());
    assertEquals(2.0, hw[0].getCosts()[0], 1e-9);
  }

  /** N3: everything is reachable from 1 but nothing from the dead end 37; all reach 37. */
  @Test
  void reachableAndReachingNodes() throws Exception
  {
    // 35 other grid nodes plus 37 via 36; the start node itself is not counted.
    assertEquals(36, analyst.findReachableNodes(NetworkAnalyst.BREADTH_FIRST_SEARCH, 1, 1, null, null).size());
    assertEquals(36, analyst.findReachableNodes(NetworkAnalyst.DEPTH_FIRST_SEARCH, 1, 1, null, null).size());
    // 37 has no outgoing link.
    assertEquals(0, analyst.findReachableNodes(NetworkAnalyst.BREADTH_FIRST_SEARCH, 37, 1, null, null).size());
    OrderedLongSet reaching = analyst.findReachingNodes(NetworkAnalyst.DEPTH_FIRST_SEARCH, 37, 1, null, null);
    // All 36 grid nodes reach 37 through 36.
    assertEquals(36, reaching.size());
    assertTrue(reaching.contains(1));
  }

  /** N4: closed tour over 1, 36, 31: 1 -> 31 (5), 31 -> 36 (5), 36 -> 1 (10). */
  @Test
  void travellingSalesmanTour() throws Exception
  {
    // Nearest neighbor from 1: 31 costs 5 and 36 costs 10, so 31 comes first.
    TspNearestNeighbor tsp = new TspNearestNeighbor(ne, lccs, nccs, dijkstra());
    PointOnNet[][] stops = { GridNetwork.at(1), GridNetwork.at(36), GridNetwork.at(31) };
    TspPath tour = tsp.tspPath(stops, TSP.TourFlag.CLOSED, 0, null);
    // A closed tour returns to stop 0, so its order has 4 entries.
    assertArrayEquals(new int[] { 0, 2, 1, 0 }, tour.getOrder());
    double total = 0;
    for (int i = 0; i < tour.getSubPaths().length; i++)
      total += tour.getSubPaths()[i].getCosts()[0];
    // 1 -> 31 north 5, 31 -> 36 east 5, 36 -> 1 south 5 then west 5: 20.
    assertEquals(20.0, total, 1e-9);
  }

  /** N4: stops 1 and 2 (node 2 and the start of link 3) are both reached at node 2; 2 comes last. */
  @Test
  void travellingSalesmanStopsAtOneNode() throws Exception
  {
    TspNearestNeighbor tsp = new TspNearestNeighbor(ne, lccs, nccs, dijkstra());
    // Stops 1 and 2 are both at node 2, cost 1 from node 1; the expected order keeps stop 1 before
    // stop 2.
    PointOnNet[][] stops = { GridNetwork.at(1), GridNetwork.at(2), { new PointOnNet(3, 0.0) } };
    TspPath tour = tsp.tspPath(stops, TSP.TourFlag.OPEN, 0, null);
    assertArrayEquals(new int[] { 0, 1, 2 }, tour.getOrder());
  }

  /** N4: from 4 the point at 0.75 of link 3 (2 - 3) is entered at node 3, a quarter of the link away. */
  @Test
  void travellingSalesmanPointEnteredFromLinkEnd() throws Exception
  {
    TspNearestNeighbor tsp = new TspNearestNeighbor(ne, lccs, nccs, dijkstra());
    // Node 4 is row 0, column 3, one west link from node 3.
    PointOnNet[][] stops = { GridNetwork.at(4), { new PointOnNet(3, 0.75) }, GridNetwork.at(36) };
    LogicalSubPath leg = tsp.tspPath(stops, TSP.TourFlag.OPEN, 0, null).getSubPaths()[0];
    // 1 (4 -> 3) + 0.25 (from node 3 back to 0.75 of link 3) = 1.25.
    assertEquals(1.25, leg.getCosts()[0], 1e-9);
    // The expected end percentage is 0.25, not the stop's 0.75.
    assertEquals(0.25, leg.getEndPercentage(), 1e-9);
  }

  /** N5: costs from {1, 6} to {36, 31}. */
  @Test
  void pairwiseCosts() throws Exception
  {
    DefaultPairwiseCostCalculator calc =
      new DefaultPairwiseCostCalculator(new DefaultPairwiseShortestPaths(ne, lccs, nccs, dijkstra()));
    PointOnNet[][] from = { GridNetwork.at(1), GridNetwork.at(6) };
    PointOnNet[][] to = { GridNetwork.at(36), GridNetwork.at(31) };
    assertTrue(calc.calculate(from, to, null, null));
    Matrix<double[]> costs = calc.getPairwiseCosts();
    // 1 -> 36: north 5 up column 0, then east 5.
    assertEquals(10.0, costs.get(0, 0)[0], 1e-9);
    assertEquals(5.0, costs.get(0, 1)[0], 1e-9);
    // 6 -> 36: west 1, north 5, east 1.
    assertEquals(7.0, costs.get(1, 0)[0], 1e-9);
    // 6 -> 31: west 5 to 1, then north 5 (or column 4 north, then west): 10.
    assertEquals(10.0, costs.get(1, 1)[0], 1e-9);
  }

  /** N2: within cost 2 of node 1, a quarter into link 3 (2 -> 3) costs 1 to node 2 plus 0.25. */
  @Test
  void networkBufferCostOfPointOnLink() throws Exception
  {
    NetworkBuffer buffer = dijkstra().networkBuffer(GridNetwork.at(1), 2.0, 1, null);
    // 1 to node 2 along link 1, plus a quarter of link 3: 1 + 0.25.
    assertEquals(1.25, buffer.getCosts(new PointOnNet(3, 0.25))[0], 1e-9);
    // around 0.9 of link 3 within 0.5, the link is only run backward; 0.95 is reached from node 3
    buffer = dijkstra().networkBuffer(new PointOnNet[] { new PointOnNet(3, 0.9) }, 0.5, 1, null);
    // 0.1 from 0.9 to node 3, plus 0.05 back to 0.95: 0.15.
    assertEquals(0.15, buffer.getCosts(new PointOnNet(3, 0.95))[0], 1e-9);
    // back from node 3 (cost 0.1) over 0.4 of the link
    NetworkBuffer.DoubleInterval fromNode3 =
      buffer.getLinkIntervalCosts(3, new NetworkBuffer.DoubleInterval(1.0, 0.6))[0];
    assertEquals(0.1, fromNode3.getStart(), 1e-9);
    assertEquals(0.5, fromNode3.getEnd(), 1e-9);
  }

  /** An update that moves node 6 to partition 1 makes it external to partition 0. */
  @Test
  void partitionUpdateMovesNode() throws Exception
  {
    NetworkUpdate update = new NetworkUpdate();
    update.updateNode(LODNetworkFactory.createLogicalNode(6, 0, true, 1, (CategorizedUserData)null), 0, 1);
    LogicalPartition partition = io.readLogicalPartition(0, 1, null);
    partition.update(update.getPartitionUpdate(0));
    assertFalse(partition.isInternalNode(6));
    assertEquals(1, partition.getNodePartitionId(6));
  }

  /** A partition update adds the link 6 -> 1 and deletes the dead end 37 with its link. */
  @Test
  void partitionUpdate() throws Exception
  {
    NetworkUpdate update = new NetworkUpdate();
    // Link 300: 6 -> 1, cost 1, one-way.
    update.updateLink(LODNetworkFactory.createLogicalLink(300, 1, 6, 1, 1, false, true, (CategorizedUserData)null), 0);
    update.deleteNode(37, 0);
    LogicalPartition partition = io.readLogicalPartition(0, 1, null);
    partition.update(update.getPartitionUpdate(0));
    assertNull(partition.getNode(37));
    // Deleting node 37 also removes its link 100.
    assertNull(partition.getLink(100));
    assertFalse(partition.isInternalNode(37));
    // Before the update this route cost 5 (five west links).
    assertEquals(1.0, dijkstra().shortestPath(GridNetwork.at(6), GridNetwork.at(1), null).getCosts()[0], 1e-9);
    // 35 instead of 36 because node 37 is gone.
    assertEquals(35, analyst.findReachableNodes(NetworkAnalyst.BREADTH_FIRST_SEARCH, 1, 1, null, null).size());
  }
}
