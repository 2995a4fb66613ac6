/*
 * Rejects a search step that turns from the current link into a link listed in the current link's
 * prohibited-turn IDs, read from index 2 of category-0 user data. For each node with such a list,
 * partiallyExpandedNodes records which out links have been allowed. Once all out links are seen,
 * or more than 128 steps in a row add nothing new, the node moves to fullyExpandedNodes and its
 * turns are no longer checked. reset clears both collections so one search's state does not carry
 * into the next.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.lod.NetworkAnalyst;

/**
 * Does not allow prohibited turns
 *
 */
public class ProhibitedTurnConstraint implements LODNetworkConstraint
{
	private static final int USER_DATA_INDEX_PTURN = 2;

	private static final int USER_DATA_CATEGORY_DEFAULT = 0;
	private static final int[] userDataCategories = new int[] {USER_DATA_CATEGORY_DEFAULT};

	// nodes that have prohibited turns and have been fully expanded
    private LongHashSet fullyExpandedNodes = new LongHashSet(1024);

	private LongHashMap<VisitedLinks> partiallyExpandedNodes = new LongHashMap(1024);

	private static oracle.spatial.util.Logger log = oracle.spatial.util.Logger.getLogger("oracle.spatial.router.ndm.ProhibitedTurnConstraint");

	private static class VisitedLinks
	{
        private int numLinksToVisit = 0;

        // how many successive links have we not seen?
        private int unproductiveCount = 0;

		private LongHashSet visitedLinkSet = null;

		/**
		 * Sizes the set for a 0.75 load factor; 3 out links give a capacity of 5.
		 */
		public VisitedLinks(int numLinksToVisit)
		{
			this.numLinksToVisit = numLinksToVisit;
			visitedLinkSet = new LongHashSet((int)(numLinksToVisit / 0.75f) + 1);
		}

		public void add(long linkId)
		{
			// A new link ID resets the run of unproductive steps; a repeated one lengthens it.
			if (visitedLinkSet.add(linkId)) {
				unproductiveCount = 0;
			} else {
				unproductive();
			}
		}

		public boolean completed()
		{
			return (numLinksToVisit == visitedLinkSet.size() || unproductiveCount > 128);
		}

        public void unproductive() {
            unproductiveCount++;
        }
	}

	public void reset()
	{
		partiallyExpandedNodes.clear();
		fullyExpandedNodes.clear();
	}

	public void setNetworkAnalyst(NetworkAnalyst analyst)
	{
	}

	/**
	 * Linear scan; an empty list allows every turn.
	 */
	private boolean isTurnValid(long[] prohibitedTurns, long nextLinkId)
	{
		for (int i = 0; i < prohibitedTurns.length; i++)
		{
			if (prohibitedTurns[i] == nextLinkId) return false;
		}

		return true;
	}

	public boolean isSatisfied(LODAnalysisInfo analysisInfo)
	{
		LogicalNetNode currentNode = analysisInfo.getCurrentNode();
        LogicalNetLink currentLink = analysisInfo.getCurrentLink();
		LogicalNetLink nextLink = analysisInfo.getNextLink();

		if (currentLink == null)
		{
			return true; // start point
		}

		// undirected link end point
		if (currentNode.getOutLinks(false) == null)
		{
			return false;
		}

		// searching backward: swap the links so the turn is checked in travel order
		if (analysisInfo.getDirection() == 2)
		{
			LogicalNetLink tempLink = currentLink;

			currentLink = nextLink;
			nextLink = tempLink;
		}

		long currentNodeId = currentNode.getId();
		boolean validTurn = true;
		long[] prohibitedTurns = (long[])currentLink.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_PTURN);

		// A null or empty list, or a node already fully expanded, skips the check and drops any
		// partial record for the node, so the turn is allowed.
		if (prohibitedTurns != null && prohibitedTurns.length  > 0 &&
		  !fullyExpandedNodes.contains(currentNodeId))
		{			
			VisitedLinks visitedLinks = (VisitedLinks)partiallyExpandedNodes.get(currentNodeId);

			if (visitedLinks == null)
			{
				visitedLinks = new VisitedLinks(currentNode.getNumberOfOutLinks());
				partiallyExpandedNodes.put(currentNodeId, visitedLinks);
			}


			// For example, with prohibited IDs {7, 9}, next link 9 is refused and counts as
			// unproductive, while link 8 is allowed and recorded.
			validTurn = isTurnValid(prohibitedTurns, nextLink.getId());

			if (validTurn) {
				visitedLinks.add(nextLink.getId());
			} else {
				visitedLinks.unproductive();
			}

			if (visitedLinks.completed())
			{
				partiallyExpandedNodes.remove(currentNode.getId());
				fullyExpandedNodes.add(currentNodeId);

				if (visitedLinks.unproductiveCount > 128) {
					log.debug("ABANDONED: " + visitedLinks.unproductiveCount);
				}
			}
		}
		else
		{
			partiallyExpandedNodes.remove(currentNodeId);
		}

		return validTurn;
	}

	public int getNumberOfUserObjects()
	{
		return 0;
	}

	/**
	 * True while the current node has prohibited turns and not all of its out links have yet been
	 * allowed.
	 */
	public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
	{
		long nodeId = analysisInfo.getCurrentNode().getId();
		return partiallyExpandedNodes.containsKey(nodeId);
	}

	public boolean isNextNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
	{
		long nodeId = analysisInfo.getNextNode().getId();
		return partiallyExpandedNodes.containsKey(nodeId);
	}

	public int[] getUserDataCategories()
	{
		return userDataCategories;
	}
}
