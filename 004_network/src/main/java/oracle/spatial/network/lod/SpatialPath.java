package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A path with geometry.
 */
public interface SpatialPath extends LogicalPath
{
  /**
   * Returns the geometry of the whole path as a JGeometry.
   */
  JGeometry getGeometry();
}
