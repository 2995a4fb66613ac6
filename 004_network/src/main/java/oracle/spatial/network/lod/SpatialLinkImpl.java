/*
 * Adds a geometry to the logical link. Each constructor sets it once, and getGeometry returns it
 * unchanged.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialLinkImpl extends LogicalLinkImpl implements SpatialLink {

  private JGeometry geometry;

  /**
   * Passes no level, so the parent constructor decides the level.
   */
  protected SpatialLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean bidirected, boolean active, JGeometry geometry, LODUserDataIO userDataIO) {
    super(id, startNodeId, endNodeId, cost, bidirected, active, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean bidirected, boolean active, JGeometry geometry, LODUserDataIO userDataIO) {
    super(id, level, startNodeId, endNodeId, cost, bidirected, active, userDataIO);
    this.geometry = geometry;
  }

  /**
   * Takes user data already grouped by category instead of an LODUserDataIO;
   * SpatialNetLinkImpl.toStandAloneLink uses this form.
   */
  protected SpatialLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean bidirected, boolean active, JGeometry geometry, CategorizedUserData categorizedUserData) {
    super(id, level, startNodeId, endNodeId, cost, bidirected, active, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }  
}
