package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Hands out the candidates of a list (all Roads, Intersections or POIs) by descending match
 * score; equal scores keep their list order. The given list is not changed.
 */
public class Sorter {
    private ArrayList sorted;
    private int next = 0;

    public Sorter(ArrayList list) {
        sorted = new ArrayList(list);
        Collections.sort(sorted, new ScoreComparator());
    }

    public boolean hasNext() {
        return next < sorted.size();
    }

    public Object getNext() {
        return sorted.get(next++);
    }
}
