/*
 * Sorts geocoding candidates so the highest matchScore comes first, comparing Road, Intersection
 * or POI objects only against another of the same kind.
 */
package oracle.spatial.geocoder.server;

import java.util.Comparator;

/**
 * Orders candidates by descending match score.
 */
class ScoreComparator implements Comparator
{
    /**
     * Returns -1 when obj1 scores higher, so scores 0.9 and 0.5 give -1 and 0.9 sorts ahead; equal
     * scores give 0.
     */
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof Road && obj2 instanceof Road) {
            if (((Road)obj1).matchScore > ((Road)obj2).matchScore) {
                return -1;
            } else if (((Road)obj1).matchScore < ((Road)obj2).matchScore) {
                return 1;
            } else {
                return 0;
            }
        } else if (obj1 instanceof Intersection && obj2 instanceof Intersection) {
            if (((Intersection)obj1).matchScore > ((Intersection)obj2).matchScore) {
                return -1;
            } else if (((Intersection)obj1).matchScore < ((Intersection)obj2).matchScore) {
                return 1;
            } else {
                return 0;
            }
        } else if (obj1 instanceof POI && obj2 instanceof POI) {
            if (((POI)obj1).matchScore > ((POI)obj2).matchScore) {
                return -1;
            } else if (((POI)obj1).matchScore < ((POI)obj2).matchScore) {
                return 1;
            } else {
                return 0;
            }
        }
        // Reached for mixed kinds, such as a Road against a POI, for any other type, and for null,
        // since instanceof is false for null.
        throw new ClassCastException("Only Road and Intersection are supported for " +
                                     "sorting!");
    }
}
