/*
 * Orders nodes by ascending getCost() value, with equal costs comparing as 0.
 */
package oracle.spatial.network;

import java.util.Comparator;

class nodeCostComparator implements Comparator {

  public int compare(Object obj1, Object obj2) {
    int sCase = 0;

    int nbrNodesLink1 = 0;
    int nbrNodesLink2 = 0;
    int nbrNodesLnk2Link1 = 0;

    Node node1 = (Node)obj1;
    Node node2 = (Node)obj2;
    double nodecost1 = node1.getCost();
    double nodecost2 = node2.getCost();

    // Example: costs 1.5 against 2.0 give -1, and 2.0 against 1.5 give 1.
    if (nodecost1 < nodecost2)
      sCase = -1;
    else if (nodecost1 > nodecost2)
      sCase = 1;
    else
      sCase = 0;

    return sCase;
  }
}
