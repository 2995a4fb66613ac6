/*
 * Orders nodes by ascending number of adjacent nodes, treating a null adjacency array as zero
 * neighbours.
 */
package oracle.spatial.network;

import java.util.Comparator;

class nodeDegreeComparator implements Comparator {

  public int compare(Object obj1, Object obj2) {
    int sCase = 0;

    int nbrNodesLink1 = 0;
    int nbrNodesLink2 = 0;
    int nbrNodesLnk2Link1 = 0;

    Node node1 = (Node)obj1;
    Node node2 = (Node)obj2;

    Node[] neigh1 = node1.getAdjacentNodeArray();
    if (neigh1 != null)
      nbrNodesLnk2Link1 = neigh1.length;

    else
      nbrNodesLnk2Link1 = 0;

    Node neigh2[] = node2.getAdjacentNodeArray();
    if (neigh2 != null)
      nbrNodesLink1 = neigh2.length;

    else
      nbrNodesLink1 = 0;

    // node1's count is held in nbrNodesLnk2Link1 and node2's in nbrNodesLink1; counts 3 against 5
    // give -1.
    if (nbrNodesLnk2Link1 < nbrNodesLink1)
      sCase = -1;
    else if (nbrNodesLnk2Link1 > nbrNodesLink1)
      sCase = 1;
    else
      sCase = 0;

    return sCase;
  }
}
