package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A sub-path with geometry.
 */
public interface SpatialSubPath extends LogicalSubPath
{
  /**
   * Returns the geometry covering only this sub-path.
   */
  JGeometry getGeometry();
}
