package oracle.spatial.network.lod;

/** A dummy implementation of LinkCostCalculator which returns
	0 for all calculated link costs
*/
public class DummyLinkCostCalculator implements LinkCostCalculator
{
	/**
	 * Shared singleton: the calculator keeps no state, so one instance serves every caller.
	 */
	private static DummyLinkCostCalculator instance = new DummyLinkCostCalculator();

	private DummyLinkCostCalculator()
	{
    }

	/** Returns an dummy instance of link cost calculator
	@return A dummy link cost calculator
	*/
	public static LinkCostCalculator getLinkCostCalculator()
    {
		return instance;
    }

	/** Always returns 0
	@param analysisInfo The current analysis info
	@return The cost of the link the analysis is expanding to
	*/
	public double getLinkCost(LODAnalysisInfo analysisInfo)
    {
		return 0;
    }

	/** Always returns null
	@return The user data categories used to calculate dynamic link cost, always null
	*/
	public int[] getUserDataCategories()
    {
		return null;
    }
}
