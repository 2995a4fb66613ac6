/*
 * Builds a spatial network of two point nodes joined by one line link and checks that the
 * network's MBR spans the link's vertices as well as the node points.
 */
package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;

import org.junit.jupiter.api.Test;

/**
 * A spatial network's bounding box covers its node and link geometries.
 */
class SpatialNetworkTest
{
  @Test
  void boundingBoxOfNodesAndLinks() throws Exception
  {
    SpatialBasicNetwork net = LODNetworkFactory.createSpatialBasicNetwork("S");
    SpatialNetNode a = LODNetworkFactory.createSpatialNetNode(1, 0, 0, true, 1, 0, 0, new JGeometry(0, 0, Double.NaN, 0), (CategorizedUserData)null);
    SpatialNetNode b = LODNetworkFactory.createSpatialNetNode(2, 0, 0, true, 1, 0, 0, new JGeometry(2, 1, Double.NaN, 0), (CategorizedUserData)null);
    net.addNode(a);
    net.addNode(b);
    // A 2D line (gtype 2002, straight segments) through (0,0), (1,3) and (2,1). The middle vertex
    // lies above both nodes, so the expected high y of 3 comes from the link alone, giving the box
    // (0,0) to (2,3).
    JGeometry line = new JGeometry(2002, 0, new int[] { 1, 2, 1 }, new double[] { 0, 0, 1, 3, 2, 1 });
    net.addLink(LODNetworkFactory.createSpatialNetLink(1, 1, a, b, 5, false, true, line, (CategorizedUserData)null));
    MBR mbr = net.getMBR();
    assertArrayEquals(new double[] { 0, 0 }, mbr.getLow(), 1e-9);
    assertArrayEquals(new double[] { 2, 3 }, mbr.getHigh(), 1e-9);
  }
}
