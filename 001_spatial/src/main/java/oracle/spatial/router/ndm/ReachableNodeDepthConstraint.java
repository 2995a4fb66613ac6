package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;

/**
 * Limits a search to the nodes within a number of links (the depth, 1 by default) of its start,
 * so that MBRLinkLevelSelector finds the highway nodes next to one it has accepted.
 */
class ReachableNodeDepthConstraint implements LODNetworkConstraint
{
	/**
	 * Nothing in this class changes maxDepth, so a search stops at the start node's direct
	 * neighbours.
	 */
	private int maxDepth = 1;

	public boolean isSatisfied(LODAnalysisInfo analysisInfo)
	{
		// A node is reached only while its depth is at most maxDepth; with depth 1, the neighbours
		// of neighbours are cut off.
		return analysisInfo.getNextDepth() <= maxDepth;
	}

	public int[] getUserDataCategories()
	{
		// The constraint reads no user data, so it asks for no categories and no user objects.
		return null;
	}

	public int getNumberOfUserObjects()
	{
		return 0;
	}

	public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
	{
		return false;
	}

	public boolean isNextNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
	{
		return false;
	}

	/**
	 * The constraint keeps no state between searches, so there is nothing to reset.
	 */
	public void reset()
	{
	}
}
