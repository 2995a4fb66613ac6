package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A link with geometry.
 */
public interface SpatialLink extends LogicalLink
{
  /**
   * Returns the geometry of this link as a JGeometry.
   */
  JGeometry getGeometry();
}
