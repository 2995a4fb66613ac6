package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A heavy path with geometry.
 */
public interface SpatialHeavyPath extends LogicalHeavyPath
{
  /**
   * Geometry of the whole path; toSpatialPath carries this same geometry over.
   */
  JGeometry getGeometry();

  /**
   * Returns the path of IDs with the same costs, geometry and user data.
   */
  SpatialPath toSpatialPath();
}
