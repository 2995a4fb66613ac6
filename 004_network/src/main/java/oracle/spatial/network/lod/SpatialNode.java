package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A node with geometry.
 */
public interface SpatialNode extends LogicalNode
{
  /**
   * Returns the geometry of this node as a JGeometry.
   */
  JGeometry getGeometry();
}
