package oracle.spatial.network.lod;

/**
 * Part of a path between a position on its start link and a position on its
 * end link. Link indexes count the links of the reference path from 0;
 * percentages run from 0 to 1 along a link.
 */
public interface LogicalLightSubPath extends UserDataHolder
{
  /**
   * The link indexes and isFullPath are measured against this path's links.
   */
  LogicalLightPath getReferenceLightPath();

  int getStartLinkIndex();

  void setStartLinkIndex(int startLinkIndex);

  double getStartPercentage();

  void setStartPercentage(double startPercentage);

  int getEndLinkIndex();

  void setEndLinkIndex(int endLinkIndex);

  double getEndPercentage();

  void setEndPercentage(double endPercentage);

  /**
   * The costs of the sub-path itself, kept apart from the reference path's costs.
   */
  double[] getCosts();

  void setCosts(double[] costs);

  /**
   * Indicates whether the sub-path covers the whole reference path.
   */
  boolean isFullPath();
}
