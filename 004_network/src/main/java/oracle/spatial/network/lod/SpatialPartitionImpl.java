/*
 * Adds a lazily computed bounding box to a logical partition at a given level, built from all node
 * geometries and then all link geometries. The copy constructor and clone carry the cached box
 * over.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialPartitionImpl extends LogicalPartitionImpl implements SpatialPartition {

  MBR mbr = null;

  /**
   * Passes the limits in the other constructor's parameter order: at most 10 and at least 2 nodes,
   * and at most 30 and at least 5 links.
   */
  protected SpatialPartitionImpl(String name, int level) {
    super(name, level, 10, 2, 30, 5);
  }

  protected SpatialPartitionImpl(String name, int level, int maxNumberOfNodes, int minNumberOfNodes, int maxNumberOfLinks, int minNumberOfLinks) {
    super(name, level, maxNumberOfNodes, minNumberOfNodes, maxNumberOfLinks, minNumberOfLinks);
  }

  @SuppressWarnings("unchecked")
  protected SpatialPartitionImpl(LogicalPartitionImpl impl) {
    super(impl);
  }

  protected SpatialPartitionImpl(SpatialPartitionImpl m) {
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
   * The box restarts from the first node whenever a node exists. With no nodes and no cached box,
   * the first link sets the box and is then merged with itself, which changes nothing. With
   * neither nodes nor links, the box keeps its earlier value, which is null on the first call.
   */
  public void computeMBR() {
    SpatialNode[] nodes = (SpatialNode[]) getNodes();
    if (nodes.length > 0) {
      mbr = NetworkFactory.createMBR(nodes[0].getGeometry());
      for (int i = 1; i < nodes.length; i++) {
        MBR m = NetworkFactory.createMBR(nodes[i].getGeometry());
        MBR newMbr = mbr.unite(m);
        mbr.setLow(newMbr.getLow());
        mbr.setHigh(newMbr.getHigh());
      }
    }
    SpatialLink[] links = (SpatialLink[]) getLinks();
    if (mbr == null) {
      if (links.length > 0) {
        mbr = NetworkFactory.createMBR(links[0].getGeometry());
      }
    }
    for (int i = 0; i < links.length; i++) {
      MBR m = NetworkFactory.createMBR(links[i].getGeometry());
      MBR newMbr = mbr.unite(m);
      mbr.setLow(newMbr.getLow());
      mbr.setHigh(newMbr.getHigh());
    }
  }

  public Object clone() throws CloneNotSupportedException {
    LogicalPartitionImpl m = (LogicalPartitionImpl) super.clone();
    SpatialPartitionImpl sm = new SpatialPartitionImpl(m);
    sm.mbr = mbr;
    return sm;
  }
}
