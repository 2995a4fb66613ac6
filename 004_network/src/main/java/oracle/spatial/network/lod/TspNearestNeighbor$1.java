/*
 * Declares an empty package-private class with no members.
 */
package oracle.spatial.network.lod;

class TspNearestNeighbor$1 {}
