/*
 * Extends the logical heavy path with one path geometry. toSpatialPath rebuilds it as a light
 * SpatialPathImpl from its link ids, node ids, costs, geometry and categorized user data.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Implementation of heavy paths.
 */
class SpatialHeavyPathImpl extends LogicalHeavyPathImpl implements SpatialHeavyPath {

  private JGeometry geometry;

  public SpatialHeavyPathImpl(SpatialLink[] partialLinks, SpatialNode[] nodes, double[] costs, JGeometry geometry, CategorizedUserData categorizedUserData) {
    super(partialLinks, nodes, costs, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

  /**
   * The geometry and user data are passed on as the same objects.
   */
  public SpatialPath toSpatialPath() {
    long[] ids = this.getLinkIds();
    long[] nIds = this.getNodeIds();
    return new SpatialPathImpl(ids, nIds, this.getCosts(), this.getGeometry(), this.getCategorizedUserData());
  }

}
