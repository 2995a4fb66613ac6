/*
 * Holds one link's routing attributes and serves them by index. Index 0 gives the function class
 * widened to a Double, 1 the speed limit, and 2 the prohibited-turn link IDs; other indices give
 * null. Lookups by name always return null.
 */
package oracle.spatial.router.ndm;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

class RouterLinkUserData implements UserData
{
	private double speedLimit;
	private short functionClass;
	private long[] prohibitedTurns;

	protected RouterLinkUserData(double speedLimit, short functionClass,
	  long[] prohibitedTurns)
	{
		this.speedLimit = speedLimit;
		this.functionClass = functionClass;
		this.prohibitedTurns = prohibitedTurns;
	}

	public Object get(int index)
	{
		switch(index)
		{
			case 0:
				return new Double(functionClass);
			case 1:
				return speedLimit;
			case 2:
				return prohibitedTurns;
		}

		return null;
	}

	public Object get(String attributeName)
	{
		return null;
	}

	/**
	 * Index 0 expects a Short although get(0) returns a Double; unknown indices are ignored.
	 */
	public void set(int index, Object userObject)
	{
		switch (index)
		{
			case 1:
				speedLimit = ((Double)userObject).doubleValue();
				break;
			case 0:
				functionClass = ((Short)userObject).shortValue();
				break;
			case 2:
				prohibitedTurns = (long[])userObject;
				break;
		}
	}

	public void set(String attributeName, Object userObject)
	{
	}

	public int getNumberOfUserData()
	{
		return 3;
	}

	@Override
	public Object clone()
	{
		// The copy shares the same prohibitedTurns array rather than copying it.
		return new RouterLinkUserData(speedLimit, functionClass, prohibitedTurns);
	}

	public Map<String, Integer> getNameIndexMap()
	{
		return null;
	}

	public void setNameIndexMap(Map<String, Integer> nameIndexMap)
	{
	}
}
