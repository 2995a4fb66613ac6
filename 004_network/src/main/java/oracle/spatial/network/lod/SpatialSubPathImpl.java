/*
 * Part of a spatial path that runs from startPercentage along its start link to endPercentage
 * along its end link. It has its own costs and a geometry stored next to the parent's path data.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public class SpatialSubPathImpl extends LogicalSubPathImpl implements SpatialSubPath {

  private JGeometry geometry;

  public SpatialSubPathImpl(SpatialPath path, int startLinkIndex, double startPercentage, int endLinkIndex, double endPercentage, double costs[], JGeometry geometry,
      CategorizedUserData categorizedUserData) {
    super(path, startLinkIndex, startPercentage, endLinkIndex, endPercentage, costs, categorizedUserData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

}
