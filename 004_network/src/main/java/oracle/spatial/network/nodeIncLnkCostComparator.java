/*
 * Orders nodes by the total cost of their incident links, smaller totals first; a node whose
 * incident-link array is null totals 0.
 */
package oracle.spatial.network;

import java.util.Comparator;

class nodeIncLnkCostComparator implements Comparator {

  public int compare(Object obj1, Object obj2) {
    int sCase = 0;

    double cost1 = 0;
    double cost2 = 0;

    Node node1 = (Node)obj1;
    Node node2 = (Node)obj2;

    Link[] incLinks = node1.getIncidentLinks();
    if (incLinks != null) {
      for (int i = 0; i < incLinks.length; i++)
        cost1 += incLinks[i].getCost();
    }

    incLinks = node2.getIncidentLinks();
    if (incLinks != null) {
      for (int i = 0; i < incLinks.length; i++)
        cost2 += incLinks[i].getCost();
    }

    // Example: links costing 2 and 3 (total 5) against a single link costing 7 give -1.
    if (cost1 < cost2)
      sCase = -1;
    else if (cost1 > cost2)
      sCase = 1;
    else
      sCase = 0;

    return sCase;
  }
}
