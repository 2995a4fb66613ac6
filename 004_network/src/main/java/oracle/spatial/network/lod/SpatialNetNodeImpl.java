/*
 * Adds a geometry to the logical network node. toStandAloneNode rebuilds it as a SpatialNodeImpl,
 * and clone rebuilds it as a new SpatialNetNodeImpl.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNetNodeImpl extends LogicalNetNodeImpl implements SpatialNetNode {

  private JGeometry geometry;

  protected SpatialNetNodeImpl(long id, int partitionId, double cost, boolean active, int maxLinkLevel, int numberInLinks, int numberOutLinks, JGeometry geometry,
      CategorizedUserData cuserData) {
    super(id, partitionId, cost, active, maxLinkLevel, numberInLinks, numberOutLinks, cuserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

  /**
   * The stand-alone node drops the partition id and the in-link and out-link counts, and it shares
   * this node's user data object.
   */
  public LogicalNode toStandAloneNode() {
    return new SpatialNodeImpl(this.getId(), this.getCost(), this.isActive(), this.getMaxLinkLevel(), geometry, this.getCategorizedUserData());
  }

  /**
   * Only the user data is cloned, and only when present; the geometry object is passed on as it
   * is.
   */
  public Object clone() throws CloneNotSupportedException {
    CategorizedUserData cloneUserData = null;
    CategorizedUserData categorizedUserData = getCategorizedUserData();
    if (categorizedUserData != null)
      cloneUserData = (CategorizedUserData) categorizedUserData.clone();

    return new SpatialNetNodeImpl(this.getId(), this.getPartitionId(), this.getCost(), this.isActive(), this.getMaxLinkLevel(), this.getNumberOfInLinks(),
        this.getNumberOfOutLinks(), this.getGeometry(), cloneUserData);
  }

}
