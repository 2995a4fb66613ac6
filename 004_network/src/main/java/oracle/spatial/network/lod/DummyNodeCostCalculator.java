package oracle.spatial.network.lod;

/** A dummy implementation of NodeCostCalculator interface which returns
	0 for all calculated node costs
 */
public class DummyNodeCostCalculator implements NodeCostCalculator
{
	/**
	 * Shared singleton: the calculator keeps no state, so one instance serves every caller.
	 */
	private static DummyNodeCostCalculator instance = new DummyNodeCostCalculator();

	private DummyNodeCostCalculator()
    {
    }

	/** Returns an dummy instance of node cost calculator
	@return A dummy node cost calculator
	*/
	public static NodeCostCalculator getNodeCostCalculator()
    {
		return instance;
    }

	/** Always returns 0
	@param analysisInfo The current analysis info
	@return The cost of the node the analysis is expanding to
	*/
	public double getNodeCost(LODAnalysisInfo analysisInfo)
    {
		return 0;
    }

	/** Always returns null
	@return The user data categories used to calculate node costs, always null
	*/
	public int[] getUserDataCategories()
    {
		return null;
    }
}
