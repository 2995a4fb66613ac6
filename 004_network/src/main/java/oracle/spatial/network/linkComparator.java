/*
 * Orders links by ascending cost and, on equal cost, by the total adjacent-node count of each
 * link's start and end nodes, fewer first.
 */
package oracle.spatial.network;

import java.util.Comparator;

class linkComparator implements Comparator {

  public int compare(Object obj1, Object obj2) {
    int sCase = 0;

    Link link1 = (Link)obj1;
    Link link2 = (Link)obj2;

    // The first two counts belong to link1's start and end, the last two to link2's; equal-cost
    // links with 2+3 and 4+4 neighbours give -1.
    int nbrNodesLink1 = link1.getStartNode().getAdjacentNodeArray().length;
    int nbrNodesLink2 = link1.getEndNode().getAdjacentNodeArray().length;
    int nbrNodesLnk2Link1 = link2.getStartNode().getAdjacentNodeArray().length;
    int nbrNodesLnk2Link2 = link2.getEndNode().getAdjacentNodeArray().length;

    if (link1.getCost() < link2.getCost())
      sCase = -1;
    else if (link1.getCost() > link2.getCost())
      sCase = 1;
    else if ((nbrNodesLink1 + nbrNodesLink2) < (nbrNodesLnk2Link1 +
                                                nbrNodesLnk2Link2))
      sCase = -1;
    else if ((nbrNodesLink1 + nbrNodesLink2) > (nbrNodesLnk2Link1 +
                                                nbrNodesLnk2Link2))
      sCase = 1;
    else
      sCase = 0;

    return sCase;
  }
}
