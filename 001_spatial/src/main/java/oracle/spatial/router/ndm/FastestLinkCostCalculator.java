/*
 * Turns a link's stored cost into a travel cost by dividing it by the speed limit read from index
 * 1 of the link's category-0 user data, then scales links above the local level by a highway
 * modifier.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;

/**
 * Calculates the cost of a link for the fastest option
 */
public class FastestLinkCostCalculator implements LinkCostCalculator
{
	private static final int LOCAL_LINK_LEVEL = 1;

	private static final int USER_DATA_CATEGORY_DEFAULT = 0;
	private static final int USER_DATA_INDEX_SPEED_LIMIT = 1;

	private static final int[] userDataCategories = new int[] { USER_DATA_CATEGORY_DEFAULT };

	/**
	 * Defaults to 1.0, which leaves highway costs unscaled.
	 */
	private double highwayCostModifier = 1.0;

	public FastestLinkCostCalculator()
	{
	}

	public FastestLinkCostCalculator(double highwayCostModifier)
	{
		this.highwayCostModifier = highwayCostModifier;
	}

	public double getLinkCost(LODAnalysisInfo analysisInfo)
	{
		LogicalLink nextLink = analysisInfo.getNextLink();
		// For example, a link cost of 1000 at speed 20 gives 50; at a non-local level with a
		// modifier of 0.8 it returns 40.
		double speedLimit = ((Double)nextLink.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).doubleValue();
		double cost = nextLink.getCost() / speedLimit;

		if (nextLink.getLevel() == LOCAL_LINK_LEVEL)
		{
			return cost;
		}
		else
		{
			return cost * highwayCostModifier;
		}
	}

	public int[] getUserDataCategories()
	{
		return userDataCategories;
	}
}
