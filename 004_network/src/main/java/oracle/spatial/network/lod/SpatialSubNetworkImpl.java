/*
 * Adds a lazily computed bounding box to a logical sub-network. getMBR runs computeMBR when no box
 * is cached, which merges the geometries of all nodes and then all links into one box. clone
 * copies the logical part and then carries the cached box over.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialSubNetworkImpl extends LogicalSubNetworkImpl implements SpatialSubNetwork {

  MBR mbr = null;

  /**
   * Defaults to at most 10 and at least 2 nodes, and at most 30 and at least 5 links, in the order
   * of the next constructor's parameters.
   */
  protected SpatialSubNetworkImpl(String name) {
    this(name, 10, 2, 30, 5);
  }

  protected SpatialSubNetworkImpl(String name, int maxNumberOfNodes, int minNumberOfNodes, int maxNumberOfLinks, int minNumberOfLinks) {
    super(name, maxNumberOfNodes, minNumberOfNodes, maxNumberOfLinks, minNumberOfLinks);
  }

  @SuppressWarnings("unchecked")
  protected SpatialSubNetworkImpl(LogicalSubNetworkImpl subImpl) {
    super(subImpl);
  }

  protected SpatialSubNetworkImpl(SpatialSubNetworkImpl m) {
    super(m);
    this.mbr = m.mbr;
  }

  public MBR getMBR() {
    if (mbr == null) {
      computeMBR();
    }
    return mbr;
  }

  /**
   * Starts from the cached box if there is one; otherwise the first geometry found becomes the
   * box.
   */
  public void computeMBR() {
    SpatialNode[] nodes = (SpatialNode[]) getNodes();
    for (int i = 0; i < nodes.length; i++) {
      MBR m = NetworkFactory.createMBR(nodes[i].getGeometry());
      if (mbr == null) {
        mbr = m;
        continue;
      }
      MBR newMbr = mbr.unite(m);
      mbr.setLow(newMbr.getLow());
      mbr.setHigh(newMbr.getHigh());
    }
    SpatialLink[] links = (SpatialLink[]) getLinks();
    for (int i = 0; i < links.length; i++) {
      MBR m = NetworkFactory.createMBR(links[i].getGeometry());
      if (mbr == null) {
        mbr = m;
        continue;
      }
      MBR newMbr = mbr.unite(m);
      mbr.setLow(newMbr.getLow());
      mbr.setHigh(newMbr.getHigh());
    }
  }

  public Object clone() throws CloneNotSupportedException {
    LogicalSubNetworkImpl n = (LogicalSubNetworkImpl) super.clone();
    SpatialSubNetworkImpl sn = new SpatialSubNetworkImpl(n);
    sn.mbr = mbr;
    return sn;
  }

}
