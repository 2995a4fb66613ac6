/*
 * Min-priority queue over Comparable elements; Identifiable lets an element expose a long ID.
 */
package oracle.spatial.network.lod;

interface PriorityQueue {

    interface Identifiable {

        long getId();
    }

    void clear();

    int size();

    void insert(Comparable x);

    boolean isEmpty();

    Comparable findMin();

    Comparable deleteMin();
}
