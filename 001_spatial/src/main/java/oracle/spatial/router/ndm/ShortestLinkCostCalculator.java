/*
 * Computes link costs for shortest-path analysis from each link's level and static cost alone.
 * Local-level links cost their static cost, and all other levels are scaled by a fixed highway
 * modifier.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;

public class ShortestLinkCostCalculator implements LinkCostCalculator {

  /**
   * The default constructor sets this to 1.0, which makes highway and local links cost the same
   * per unit of static cost.
   */
  private double highwayCostModifier;
  private static final int LOCAL_LINK_LEVEL = RouterPartitionBlobTranslator.LOCAL_LINK_LEVEL;

  public ShortestLinkCostCalculator() {
    highwayCostModifier = 1.0;
  }
  
  public ShortestLinkCostCalculator(double highwayCostModifier) {
    this.highwayCostModifier = highwayCostModifier;
  }
  
  
  @Override
  public double getLinkCost(LODAnalysisInfo info) {
    LogicalLink link = info.getNextLink();
    int linkLevel = link.getLevel();
    double linkStaticCost = link.getCost();
    // Any level other than 1 is scaled, including highway and unknown levels. For example, a cost
    // of 100 with modifier 0.8 gives 80 on a highway link and 100 on a local one.
    return (linkLevel == LOCAL_LINK_LEVEL) ? linkStaticCost : linkStaticCost * highwayCostModifier;
  }

  @Override
  public int[] getUserDataCategories() {
    return null;
  }

}
