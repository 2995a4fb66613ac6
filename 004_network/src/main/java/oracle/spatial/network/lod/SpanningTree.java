/*
 * Collects spanning tree links with their cost vectors and returns them as arrays.
 */
package oracle.spatial.network.lod;

public interface SpanningTree
{
    public void addLink(long link, double[] costs);
    public long[] getLinks();
    public double[] getCosts();
}
