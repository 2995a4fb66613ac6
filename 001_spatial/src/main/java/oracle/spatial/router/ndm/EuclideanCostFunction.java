/*
 * Estimates the remaining cost between two network points as the straight-line planar distance
 * between their coordinates, for use as a search heuristic. getHeuristicCost reads x and y from
 * index 0 and 1 of category-0 user data. It takes them from the node when the point is a node and
 * from the point itself otherwise. It then returns the plain distance or, when a speed limit was
 * given, the distance divided by that limit.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;

public class EuclideanCostFunction implements HeuristicCostFunction
{
	static oracle.spatial.util.Logger log = oracle.spatial.util.Logger.getLogger("oracle.spatial.router.ndm.EuclideanCostFunction");

	private static final int USER_DATA_CATEGORY_DEFAULT = 0;
	private static final int[] userDataCategories = new int[] {USER_DATA_CATEGORY_DEFAULT};

	private static final int USER_DATA_INDEX_X = 0;
	private static final int USER_DATA_INDEX_Y = 1;

	/**
	 * Zero, the default, selects plain distance; any other value makes the cost the distance
	 * divided by this value.
	 */
	private short maxSpeedLimit = 0;

	public EuclideanCostFunction()
	{
	}

	public EuclideanCostFunction(short maxSpeedLimit)
	{
		this.maxSpeedLimit = maxSpeedLimit;
	}

	/**
	 * If any coordinate read or cast fails, the exception is logged and the unread coordinates
	 * stay NaN, so the returned cost is NaN.
	 */
	public double getHeuristicCost(HeavyPointOnNet src, HeavyPointOnNet destination)
	{
		double startPointX = Double.NaN, startPointY = Double.NaN,
		  endPointX = Double.NaN, endPointY = Double.NaN;

		try
		{
			if (src.isNode())
			{
				startPointX = (Double)src.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X);
				startPointY = (Double)src.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y);
			}
			else
			{
				startPointX = (Double)src.getUserData().get(USER_DATA_INDEX_X);
				startPointY = (Double)src.getUserData().get(USER_DATA_INDEX_Y);
			}

			if (destination.isNode())
			{
				endPointX = (Double)destination.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X);
				endPointY = (Double)destination.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y);
			}
			else
			{
				endPointX = (Double)destination.getUserData().get(USER_DATA_INDEX_X);
				endPointY = (Double)destination.getUserData().get(USER_DATA_INDEX_Y);
			}
		}
		catch(Exception e)
		{
			log.error(e);
			e.printStackTrace();
		}

		// For example, deltas of 3 and 4 give 5 on this branch, or 0.5 through
		// fastestHeuristicCost with a limit of 10.
		if (maxSpeedLimit == 0)
		{
			return shortestHeuristicCost((endPointX - startPointX), (endPointY - startPointY));
		}
		else
		{
			return fastestHeuristicCost((endPointX - startPointX), (endPointY - startPointY));
		}
	}

	public boolean requiresUserData()
	{
		return true;
	}

	private double fastestHeuristicCost(double deltaX, double deltaY)
	{
        // we assume any internal or user units for cost 
        // are acceptable so we don't translate into seconds
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY) / maxSpeedLimit;
	}

	private double shortestHeuristicCost(double deltaX, double deltaY)
	{
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public int[] getUserDataCategories()
	{
		return userDataCategories;
	}

}
