package oracle.spatial.network.lod;

/** A dummy heuristic cost function, returning a constant heuristic cost */
public class DummyCostFunction implements HeuristicCostFunction
{
	// set a constant value for a* analysis
	double cost = 0;

	/** Constructs a DummyCostFunction object with given cost
	@param cost The constant heuristic cost
	*/
	public DummyCostFunction(double cost)
	{
		this.cost = cost;
	}

	/** Computes heuristic cost between two points. This method will
		return the constant cost
	@param fromPoint The from point on the network
	@param toPoint The to point on the network
	@return The heuristic cost, always the constant cost
	*/
	public double getHeuristicCost(HeavyPointOnNet fromPoint, HeavyPointOnNet toPoint)
	{
		return cost;
	} 

	/** Returns the user data categories used for the heuristic cost computation
	@return The user data category IDs, in ascending order, always null
	*/
	public int[] getUserDataCategories()
	{
		return null;
	}
}
