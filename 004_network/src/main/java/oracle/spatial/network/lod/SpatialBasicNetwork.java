package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;

/**
 * A network of spatial net nodes and links, with a bounding box.
 */
public interface SpatialBasicNetwork extends LogicalBasicNetwork
{
  MBR getMBR();

  /**
   * Computes the bounding box that getMBR later returns.
   */
  void computeMBR();
}
