package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * This class defines the app-specific class to support truck height constraint for the link.
 * 
 */

public class TruckHeightConstraint implements LODNetworkConstraint {

  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckHeightConstraint");
  /**
   * These must match RouterUserDataIO's trucking category (1) and height index (0).
   */
  private static final int USER_DATA_CATEGORY_TRUCKING = 1;
  // These indexes are specific for LinkUserData
  private static final int INDEX_TRUCKING_HEIGHT               = 0;
  
  private static final int[] userDataCategories = new int[]{USER_DATA_CATEGORY_TRUCKING};
  private float  vehicleHeight = 0.0f;


  public TruckHeightConstraint(float theVehicleHeight) {
    this.vehicleHeight = theVehicleHeight;
  }


  @Override
  public boolean isSatisfied(LODAnalysisInfo info) {

    boolean satisfied = true;
    LogicalLink link = info.getNextLink();
    // Links without trucking data pass. A link with trucking data but no height limit holds
    // Float.MAX_VALUE, so it passes too.
    UserData userData = link.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_TRUCKING);
    if (userData != null) {
      float linkHeightAvail = (Float)userData.get(INDEX_TRUCKING_HEIGHT);
      // Equal heights pass. E.g. a 4.0 vehicle on a 4.0 link is allowed, but a 4.2 vehicle is not.
      if (vehicleHeight > linkHeightAvail) {
        satisfied = false;
      }      
    }

    log.finest("Truck Constraint: edge ID " + link.getId() + " HEIGHT(" + satisfied + ")");

    return satisfied;
  }

  @Override
  public int[] getUserDataCategories() {
    return userDataCategories;
  }

  @Override
  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
    // no need to support node expansion
    return false;
  }

  @Override
  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
    // no need to support node expansion
    return false;
  }

  @Override
  public int getNumberOfUserObjects() {
    return 1;
  }


  @Override
  public void reset() {
    // no resource allocated..no need to reset
    
  }
}
