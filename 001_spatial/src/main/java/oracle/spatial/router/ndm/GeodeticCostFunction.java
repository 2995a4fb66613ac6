/*
 * Estimates the remaining cost between two network points as the great-circle distance on a sphere
 * of Earth's radius, for use as a search heuristic. Both overloads read degree coordinates from
 * index 0 and 1 of category-0 user data, convert them to radians and pass them to computeCost.
 * computeCost applies the spherical law of cosines, treating x as longitude and y as latitude. The
 * result is in metres, or metres divided by the speed limit when one was given.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LogicalNode;

public class GeodeticCostFunction implements HeuristicCostFunction
{
	static oracle.spatial.util.Logger log = oracle.spatial.util.Logger.getLogger("oracle.spatial.router.ndm.GeodeticCostFunction");

	private static final int USER_DATA_CATEGORY_DEFAULT = 0;
	private static final int[] userDataCategories = new int[] {USER_DATA_CATEGORY_DEFAULT};

	private static final int USER_DATA_INDEX_X = 0;
	private static final int USER_DATA_INDEX_Y = 1;

	private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
	/**
	 * Mean Earth radius in metres, so the shortest cost comes out in metres.
	 */
	private static final double EARTH_RADIUS = 6.3712E06;

	/**
	 * Zero, the default, makes computeCost return distance; any other value divides the distance
	 * by it.
	 */
	private short maxSpeedLimit = 0;

	public GeodeticCostFunction()
	{
	}

	public GeodeticCostFunction(short maxSpeedLimit)
	{
		this.maxSpeedLimit = maxSpeedLimit;
	}

	/**
	 * A failed read or cast is logged and leaves the affected coordinates NaN, which carries
	 * through to a NaN cost.
	 */
	public double getHeuristicCost(HeavyPointOnNet src, HeavyPointOnNet destination)
	{
		double startPointX = Double.NaN, startPointY = Double.NaN,
		  endPointX = Double.NaN, endPointY = Double.NaN;

		try
		{
			if (src.isNode())
			{
				startPointX = ((Double)src.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
				startPointY = ((Double)src.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;
			}
			else
			{
				startPointX = ((Double)src.getUserData().get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
				startPointY = ((Double)src.getUserData().get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;
			}

			if (destination.isNode())
			{
				endPointX = ((Double)destination.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
				endPointY = ((Double)destination.getNode().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;
			}
			else
			{
				endPointX = ((Double)destination.getUserData().get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
				endPointY = ((Double)destination.getUserData().get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;
			}
		}
		catch(Exception e)
		{
			log.error(e);
			e.printStackTrace();
		}

		return computeCost(startPointX, startPointY, endPointX, endPointY);
	}

	/**
	 * Unlike the point overload, this one has no catch, so a missing or mistyped coordinate throws
	 * to the caller.
	 */
	public double getHeuristicCost(LogicalNode src, LogicalNode destination)
	{
		double startPointX, startPointY, endPointX, endPointY;

		startPointX = ((Double)src.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
		startPointY = ((Double)src.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;
		endPointX = ((Double)destination.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).doubleValue() * DEGREES_TO_RADIANS;
		endPointY = ((Double)destination.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).doubleValue() * DEGREES_TO_RADIANS;

		return computeCost(startPointX, startPointY, endPointX, endPointY);
	}

	public boolean requiresUserData()
	{
		return true;
	}

	private double computeCost(double startPointX, double startPointY, double endPointX, double endPointY)
	{
		// For two equator points one degree of longitude apart, angle is cos(0.0174533), and acos
		// of it times the radius gives about 111,198.
		double angle = Math.sin(startPointY) * Math.sin(endPointY) +
		  Math.cos(startPointY) * Math.cos(endPointY) * Math.cos(endPointX - startPointX);

		// Rounding can push the cosine just past plus or minus 1 for identical or opposite points;
		// clamping keeps Math.acos from returning NaN.
		if (angle > 1.0) angle = 1.0;
		else if (angle < -1.0) angle = -1.0;

		if (maxSpeedLimit == 0)
		{
			return shortestHeuristicCost(angle);
		}
		else
		{
			return fastestHeuristicCost(angle);
		}
	}


	private double fastestHeuristicCost(double angle)
	{
		// yields time in seconds which we assume is "acceptable" units
		// to express all edge costs
		return Math.acos(angle) * EARTH_RADIUS / maxSpeedLimit;
	}

	private double shortestHeuristicCost(double angle)
	{
		return Math.acos(angle) * EARTH_RADIUS;
	}

	public int[] getUserDataCategories()
	{
		return userDataCategories;
	}
}
