/*
 * Adds a lazily computed bounding box (MBR) to the logical basic network. getMBR builds it on
 * first use from the geometries of all nodes and then all links. clone copies the logical network
 * and then carries the cached box over.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialBasicNetworkImpl extends LogicalBasicNetworkImpl implements SpatialBasicNetwork {
  
  MBR mbr = null;

  SpatialBasicNetworkImpl(String name) {
    super(name);
  }

  SpatialBasicNetworkImpl(String name, int maxNumberOfNodes, int maxNumberOfLinks) {
    super(name, maxNumberOfNodes, maxNumberOfLinks);
  }

  @SuppressWarnings("unchecked")
  private SpatialBasicNetworkImpl(LogicalBasicNetworkImpl network) {
    super(network);
  }

  /**
   * The box stays null for a network with no nodes and no links, so in that case every call scans
   * the network again.
   */
  public MBR getMBR() {
    if (mbr == null) {
      computeMBR();
    }
    return mbr;
  }

  /**
   * When no box is cached, the first geometry's box becomes the cache; each later box is merged in
   * by copying the union's low and high corners into it. getNodes and getLinks must return
   * SpatialNode and SpatialLink arrays, or the casts throw.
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
    LogicalBasicNetworkImpl network = (LogicalBasicNetworkImpl)super.clone();
    SpatialBasicNetworkImpl sn = new SpatialBasicNetworkImpl(network);
    sn.mbr = mbr;
    return sn;
  }
}
