/*
 * Adds a geometry to a link whose ends are SpatialNetNode objects. toStandAloneLink turns it into
 * a SpatialLinkImpl that keeps only the end node ids. clone builds a copy with cloned end nodes
 * and cloned user data.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNetLinkImpl extends LogicalNetLinkImpl implements SpatialNetLink {

  private JGeometry geometry;

  protected SpatialNetLinkImpl(long id, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean directed, boolean active, JGeometry geometry, LODUserDataIO userDataIO) {
    super(id, startNode, endNode, cost, directed, active, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialNetLinkImpl(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean directed, boolean active, JGeometry geometry, LODUserDataIO userDataIO) {
    super(id, level, startNode, endNode, cost, directed, active, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialNetLinkImpl(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean directed, boolean active, JGeometry geometry, CategorizedUserData categorizedUserData) {
    super(id, level, startNode, endNode, cost, directed, active, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

  /**
   * The new link gets the same geometry and categorized user data objects; neither is cloned.
   */
  public LogicalLink toStandAloneLink() {
    return new SpatialLinkImpl(this.getId(), this.getLevel(), this.getStartNodeId(), this.getEndNodeId(), this.getCost(), this.isBidirected(),
        this.isActive(), this.getGeometry(), this.getCategorizedUserData());
  }

  /**
   * The copy gets cloned user data, or null when there is none, and clones of both end nodes
   * rather than the same node objects. The geometry object is shared.
   */
  public Object clone() throws CloneNotSupportedException {
    CategorizedUserData cloneUserData = null;
    CategorizedUserData categorizedUserData = getCategorizedUserData();
    if (categorizedUserData != null)
      cloneUserData = (CategorizedUserData) categorizedUserData.clone();

    SpatialNetNode cloneStartNode = (SpatialNetNode) this.getStartNode().clone();
    SpatialNetNode cloneEndNode = (SpatialNetNode) this.getEndNode().clone();
    return new SpatialNetLinkImpl(this.getId(), this.getLevel(), cloneStartNode, cloneEndNode, this.getCost(), this.isBidirected(), this.isActive(),
        this.getGeometry(), cloneUserData);
  }

}
