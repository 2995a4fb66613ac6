/*
 * Stand-alone node that adds a geometry to the logical node. The two constructors differ only in
 * taking user data as an LODUserDataIO or as CategorizedUserData, and getGeometry returns the
 * geometry that was passed.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNodeImpl extends LogicalNodeImpl implements SpatialNode {

  private JGeometry geometry;

  protected SpatialNodeImpl(long id, double cost, boolean active, int maxLinkLevel, JGeometry geometry, LODUserDataIO userDataIO) {
    super(id, cost, active, maxLinkLevel, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialNodeImpl(long id, double cost, boolean active, int maxLinkLevel, JGeometry geometry, CategorizedUserData categorizedUserData) {
    super(id, cost, active, maxLinkLevel, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

}
