/*
 * Builds a tour of point groups by moving each time to the nearest unvisited group. tspPath resets
 * the constraint, gets from shortestPaths a square matrix with one leg in each row it leaves, and
 * walks that matrix from row 0 to fill the order and the legs. shortestPaths picks legs with a
 * Dijkstra nearest-neighbour search, extends a leg onto a link when the stop lies part way along
 * it, and computes the last leg and the leg back to point 0 with spAlgorithm.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;

public class TspNearestNeighbor implements TSP
{
  private NetworkExplorer ne = null;
  private LinkCostCalculator[] lccs = null;
  private NodeCostCalculator[] nccs = null;
  /**
   * Used only for the two closing legs, not for the nearest-neighbour steps.
   */
  private ShortestPath spAlgorithm = null;
  /**
   * Only one neighbour is requested, and only paths[0] is read.
   */
  private int numNeighbors = 1;

  /**
   * A node is a goal when it is a target node, or when an active out link from it is a target
   * link. shortestPaths then finishes the leg along that link.
   */
  private static class FixedGoalNodes implements LODGoalNode {
    private LongHashSet targetNodes;
    private LongHashSet targetLinks;

    /**
     * Sorts every point of every group by kind: node points by node id, all others by link id.
     */
    private FixedGoalNodes(PointOnNet[][] target) {
      targetNodes = new LongHashSet();
      targetLinks = new LongHashSet();
      for (int j = 0; j < target.length; j++) {
        for (int k = 0; k < target[j].length; k++) {
          PointOnNet pn = target[j][k];
          if (pn.isNode())
            targetNodes.add(pn.getNodeId());
          else
            targetLinks.add(pn.getLinkId());
        }
      }
    }

    public boolean isGoal(LogicalNetNode node) {
      if (targetNodes.contains(node.getId()))
        return true;
      LogicalNetLink[] outLinks = node.getOutLinks(false);
      for (int i = 0; i < outLinks.length; i++) {
        LogicalNetLink link = outLinks[i];
        if (link != null && link.isActive() && targetLinks.contains(link.getId()))
          return true;
      }
      return false;
    }

    public int[] getUserDataCategories() {
      return null;
    }
  }

  public TspNearestNeighbor(NetworkExplorer ne,
                            LinkCostCalculator[] lccs,
                            NodeCostCalculator[] nccs,
                            ShortestPath spAlgorithm)
  {
    this.ne = ne;
    this.lccs = lccs;
    this.nccs = nccs;
    this.spAlgorithm = spAlgorithm;
  }

  public TspPath tspPath(
      PointOnNet[][] multipoints,
      TourFlag tourFlag,
      int weightType,
      LODNetworkConstraint constraint)
      throws LODNetworkException
  {
    if (constraint != null) {
      constraint.reset();
    }

    if (multipoints == null || multipoints.length == 0) {
      return null;
    }

    // 1. Determine shortest paths for all nodes
    // II. Get shortest distance path between closest points

    LogicalSubPath[] subPaths;
    int[] order;

    if (multipoints.length == 1) {
      order = new int[1];
      order[0] = 0;
      subPaths = new LogicalSubPath[0];
    } else {
      int numNodes = multipoints.length;
      // A closed tour needs one more order slot to return to point 0. For example, 3 groups give
      // numNodes 4, 3 legs and an order such as 0,2,1,0.
      if(tourFlag == TourFlag.CLOSED) {
        numNodes++;
      }
      subPaths = new LogicalSubPath[numNodes-1];
      order = new int[numNodes];
      Matrix<LogicalSubPath> spMatrix = shortestPaths(
          multipoints, multipoints, constraint, tourFlag);
      int visited = 0;
      // The index is taken before the increment, so order[0] is 0 and visited becomes 1. The tour
      // always starts at point 0, and current - 1 is then the row of the last stop.
      order[visited++] = visited - 1;

      int current = visited;
      for (int i = 0; i < numNodes - 1; i++) {
        boolean foundPath = false;
        // shortestPaths fills one column in each row it leaves, so the first non-null entry is the
        // next stop. The row count can bound the columns because the matrix is square.
        for (int candidate = 0; candidate < spMatrix.getRowDimension(); candidate++) {
          LogicalSubPath sp = spMatrix.get(current - 1, candidate);
          if (sp != null) {
            order[visited++] = candidate;
            subPaths[i] = sp;
            current = candidate + 1;
            foundPath = true;
            break;
          }
        }
        if (!foundPath) {
          return null;
        }
      }
    }
    return new TspPath(subPaths, order);
  }

  /**
   * The first point in points array is the starting point. For tours with a
   * fixed end, the last point is kept out of the search and visited last.
   */
  public Matrix<LogicalSubPath> shortestPaths(
          PointOnNet[][] points,
          PointOnNet[][] targetPoints,
          LODNetworkConstraint constraint,
          TourFlag tourFlag
  ) throws LODNetworkException {
    // Rows are start stops and columns are targets; targetPoints is used only for the column
    // count.
    Matrix<LogicalSubPath> distances = new Matrix<LogicalSubPath>(
        points.length, targetPoints.length);

    // Get nearest neighbor
    int linkLevel = 1;
    Dijkstra dijkstra = new Dijkstra(
        ne, this.lccs, this.nccs, new DummyLinkLevelSelector(linkLevel));

    int current = 0;

    // Holds the unvisited stops by index. Point 0 is the start and is never added, and fixed-end
    // flags also leave out the last point so it comes last. For example, 5 points with
    // OPEN_FIXED_END give the keys 1, 2 and 3.
    HashMap<Integer, PointOnNet[]> remainingPoints = new HashMap<Integer, PointOnNet[]>();
    int lastPointToBeVisited = points.length - 1;
    if(tourFlag == TourFlag.OPEN_FIXED_END || tourFlag == TourFlag.OPEN_FIXED_START_END) {
      lastPointToBeVisited--;
    }
    for (int k = 1; k <= lastPointToBeVisited; k++) {
      remainingPoints.put(k, points[k]);
    }

    LODAnalysisInfo analysisInfo = new LODAnalysisInfo(lccs, nccs, linkLevel);
    int[] userDataCategories = AnalysisUtility.getUserDataCategories(null, null, lccs, nccs, null);

    // Takes points.length - 2 nearest-neighbour steps; the step to the last remaining stop comes
    // after the loop.
    for (int i = 0; i < points.length - 2; i++) {
      PointOnNet[] startPoint = points[current];

      // On the first pass, removing 0 does nothing, because 0 was never added.
      remainingPoints.remove(current);
      PointOnNet[][] destinations = remainingPoints.values().toArray(new PointOnNet[0][]);
      FixedGoalNodes goalNodes = new FixedGoalNodes(destinations);

      LogicalLightSubPath[] paths = dijkstra.nearestNeighbors(
          startPoint,
          numNeighbors,
          linkLevel,
          constraint,
          goalNodes,
          true);

      if (paths == null || paths.length == 0) {
        return null;
      }

      LogicalSubPath shortestPath = (LogicalSubPath) paths[0];
      // The nearest path ends at the goal node; the loop below finds which remaining stop that
      // node belongs to.
      long nodeId = shortestPath.getReferencePath().getEndNodeId();
      int shortestPathNo = -1;
      for (int k : remainingPoints.keySet()) {
        PointOnNet[] pps = remainingPoints.get(k);
        for (int s = 0; s < pps.length; s++) {
          PointOnNet pon = pps[s];
          if (pon.isNode()) {
            if (pon.getNodeId() == nodeId) {
              shortestPathNo = k;
              distances.set(current, shortestPathNo, shortestPath);
              break;
            }
          } else {
            long linkId = pon.getLinkId();
            LogicalLink link = ne.getLink(linkId, null);
            long nodeId1 = link.getStartNodeId();
            long nodeId2 = link.getEndNodeId();
            // The path must end at the link's start node, or at its end node if the link is
            // bidirected.
            if (nodeId1 == nodeId || (nodeId2 == nodeId && link.isBidirected())) {
              // A point at 0.0 from the start node, or at 1.0 from the end node, lies on that
              // node, so the path needs no extension.
              if ((nodeId1 == nodeId && pon.getPercentage() == 0.0)
                  || (nodeId2 == nodeId && pon.getPercentage() == 1.0)) {
                shortestPathNo = k;
                distances.set(current, shortestPathNo, shortestPath);
                break;
              }

              // Extend the path onto the link holding the target point
              LogicalPath lightPath = shortestPath.getReferencePath();
              // The path's end node and last link, together with the target link, go to
              // setAnalysisInfo, which prepares the info that the calculators read.
              long cnodeId = lightPath.getEndNodeId();
              long plinkId = lightPath.getLastLinkId();
              AnalysisUtility.setAnalysisInfo(
                  analysisInfo, cnodeId, plinkId, linkId,
                  linkLevel, userDataCategories, ne);
              // Determine cost from analysisInfo
              double[] linkCosts = new double[this.lccs.length];
              for(int i1 = 0; i1<lccs.length; i1++)
                linkCosts[i1] = this.lccs[i1].getLinkCost(analysisInfo);
              double[] nodeCosts = new double[this.nccs.length];
              for(int j1 = 0; j1<nccs.length; j1++)
                nodeCosts[j1] = this.nccs[j1].getNodeCost(analysisInfo);
              // The sub-path can share its cost array with the reference path, whose costs the
              // append raises by the whole link, so the sub-path's costs are copied first.
              double[] costs = shortestPath.getCosts().clone();
              // Appends the whole target link to the reference path, ending at the next node that
              // the analysis info reports.
              lightPath.append(
                  linkId,
                  linkCosts,
                  analysisInfo.getNextNode().getId(),
                  nodeCosts);

              // Makes the appended link the sub-path's last link, so the end percentage set below
              // applies to it.
              shortestPath.setEndLinkIndex(shortestPath.getEndLinkIndex() + 1);
              // Share of the link travelled from the end node; measured from the link's end when
              // it is entered there.
              double travelled = (nodeId1 == nodeId)
                  ? pon.getPercentage() : 1.0 - pon.getPercentage();
              shortestPath.setEndPercentage(travelled);
              for (int weight = 0; weight < costs.length; weight++) {
                // Only the travelled part of the link is charged. Example: at 0.25 of a link
                // costing 40, 10 is added. The next node's cost is added only when the whole link
                // is travelled.
                costs[weight] += travelled * linkCosts[weight];
                if(travelled==1.0)
                  costs[weight] += nodeCosts[weight];
              }
              shortestPath.setCosts(costs);

              shortestPathNo = k;
              distances.set(current, shortestPathNo, shortestPath);
              break;
            }
          }
        }
        // One matching stop is enough; later matches would reuse the same path.
        if (shortestPathNo != -1)
          break;
      }

      if (shortestPathNo == -1) {
        throw new LODNetworkException("Path not found.");
      }

      current = shortestPathNo;
    }

    // After the loop, the map holds one unvisited stop, or none with fixed-end flags, in which
    // case the leg goes to the last point. For example, 4 points with OPEN_FIXED_END and picks 0,
    // 1, 2 leave the map empty, so the leg runs from 2 to 3.
    int pathToEnd = points.length - 1;
    remainingPoints.remove(current);
    if(remainingPoints.size()>0)
      pathToEnd = remainingPoints.keySet().iterator().next();
    distances.set(current, pathToEnd, spAlgorithm.shortestPath(points[current], points[pathToEnd], constraint));
    // The leg back to point 0 is always stored; tspPath reads it only for CLOSED tours, which take
    // one more step.
    distances.set(pathToEnd, 0, spAlgorithm.shortestPath(points[pathToEnd], points[0], constraint));

    return distances;
  }
}
