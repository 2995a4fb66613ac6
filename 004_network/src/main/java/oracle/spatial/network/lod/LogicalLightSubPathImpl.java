package oracle.spatial.network.lod;

/**
 * A sub-path of a light path, from a fraction of its start link to a
 * fraction of its end link.
 */
class LogicalLightSubPathImpl extends UserDataHolderImpl implements LogicalLightSubPath
{
  private LogicalLightPath referencePath;
  private int startLinkIndex;
  private double startPercentage;
  private int endLinkIndex;
  private double endPercentage;
  /**
   * Kept as passed in, not copied. The setter and getter share the same array with the caller.
   */
  private double[] costs;

  protected LogicalLightSubPathImpl(LogicalLightPath referencePath,
                                    int startLinkIndex, double startPercentage,
                                    int endLinkIndex, double endPercentage,
                                    double[] costs, CategorizedUserData categorizedUserData)
  {
    // The user data goes to the holder; the fields below are plain assignments with no range
    // checks.
    super(categorizedUserData);
    this.referencePath = referencePath;
    this.startLinkIndex = startLinkIndex;
    this.startPercentage = startPercentage;
    this.endLinkIndex = endLinkIndex;
    this.endPercentage = endPercentage;
    this.costs = costs;
  }

  public LogicalLightPath getReferenceLightPath()
  {
    return referencePath;
  }

  public int getStartLinkIndex()
  {
    return startLinkIndex;
  }

  public void setStartLinkIndex(int startLinkIndex)
  {
    this.startLinkIndex = startLinkIndex;
  }

  public double getStartPercentage()
  {
    return startPercentage;
  }

  public void setStartPercentage(double startPercentage)
  {
    this.startPercentage = startPercentage;
  }

  public int getEndLinkIndex()
  {
    return endLinkIndex;
  }

  public void setEndLinkIndex(int endLinkIndex)
  {
    this.endLinkIndex = endLinkIndex;
  }

  public double getEndPercentage()
  {
    return endPercentage;
  }

  public void setEndPercentage(double endPercentage)
  {
    this.endPercentage = endPercentage;
  }

  public double[] getCosts()
  {
    return costs;
  }

  public void setCosts(double[] costs)
  {
    this.costs = costs;
  }

  /**
   * True when the sub-path starts at 0% of the first link and ends at 100% of
   * the last link of the reference path.
   */
  public boolean isFullPath()
  {
    // The percentages are compared exactly, so an end at 0.9999 does not count as full. For a
    // reference path with 5 links, the end index must be 4.
    return startLinkIndex == 0 && startPercentage == 0.0 &&
      endLinkIndex == referencePath.getNumberOfLinks() - 1 && endPercentage == 1.0;
  }
}
