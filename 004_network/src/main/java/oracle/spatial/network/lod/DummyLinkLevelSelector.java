package oracle.spatial.network.lod;

/** The default link level selector which always returns the specified
	link level, 1 by default
*/
public class DummyLinkLevelSelector implements LinkLevelSelector
{
	// level to be expanded
	int linkLevel = 1;

	/** Constructs a DummyLinkLevelSelector object
	*/
	public DummyLinkLevelSelector()
	{
		this(1);
	}

	/** Constructs a DummyLinkLevelSelector object setting the link level 
		when it is needed
	@param linkLevel The link level to be returned when needed
	*/
	public DummyLinkLevelSelector(int linkLevel)
	{
		this.linkLevel = linkLevel;
	}
	
	/** Select the link level to expand for the given analysis info
	@param analysisInfo The current analysis info
	@return The link level to be expanded
	*/
	public int getLinkLevelToExpand(LODAnalysisInfo analysisInfo)
	{
		return linkLevel;
	}

	/** Whether the selector returns linkLevel based on analysis
	info
	@return false, always
	*/
	public boolean requiresAnalysisInfo()
	{
		return false;
	}

	/** Returns the user data categories used for selecting link level
	@return The user data category IDs, in ascending order, always null
	*/
	public int[] getUserDataCategories()
	{
		return null;
	}

	/** Reset the selector
	*/
	public void reset(HeavyPointOnNet[][] nets)
	{
	}
}
