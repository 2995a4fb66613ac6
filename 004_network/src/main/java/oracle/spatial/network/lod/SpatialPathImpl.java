/*
 * Light path that adds one geometry to the logical path's link ids, node ids, costs and
 * categorized user data; SpatialHeavyPathImpl.toSpatialPath returns this type.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Implementation of spatial paths.
 */
class SpatialPathImpl extends LogicalPathImpl implements SpatialPath {

  private JGeometry geometry;

  protected SpatialPathImpl(long[] linkIds, long[] nodeIds, double[] costs, JGeometry geometry, CategorizedUserData categorizedUserData) {
    super(linkIds, nodeIds, costs, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

}
