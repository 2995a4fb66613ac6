/*
 * Public contract tested against an LODAnalysisInfo, also reporting user data categories and a
 * user object count, and offering reset.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint {

  boolean isSatisfied(LODAnalysisInfo analysis);

  int[] getUserDataCategories();

  int getNumberOfUserObjects();

  boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysis);

  boolean isNextNodePartiallyExpanded(LODAnalysisInfo analysis);

  void reset();
}
