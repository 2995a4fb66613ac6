/*
 * Rejects a link when the vehicle width is greater than the maximum width at index 4 of the link's
 * trucking user data (category 1). Links without that data are always allowed. The other methods
 * only declare the one category read and no partial node expansion, and reset has no state to
 * clear.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

public class TruckWidthConstraint implements LODNetworkConstraint
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckWidthConstraint");

  private static final int USER_DATA_CATEGORY_TRUCKING = 1;
  
  private static final int INDEX_TRUCKING_WIDTH = 4;

  private static final int[] userDataCategories =
  {
    USER_DATA_CATEGORY_TRUCKING
  };

  private float  vehicleWidth  = 0;

  /**
   * Constructor
   */
  public TruckWidthConstraint(float _vehicleWidth)
  {
    vehicleWidth = _vehicleWidth;
  }

  public boolean isSatisfied(LODAnalysisInfo context)
  {
    boolean isSatisfied = true;

    UserData userData = context.getNextLink().getCategorizedUserData().getUserData(
                          USER_DATA_CATEGORY_TRUCKING);

    if (userData != null)
    {
      float maxTruckWidth = ((Float)userData.get(INDEX_TRUCKING_WIDTH)).floatValue();
      // A width equal to the limit passes. A stored 0 is not treated as unlimited, so any positive
      // width fails against it, for example 2.5 against 0.
      if (vehicleWidth > maxTruckWidth)
      {
        isSatisfied = false;
      }
    }
		
    log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" WIDTH("+isSatisfied+")");
    return isSatisfied;
  }

  public int[] getUserDataCategories()
  {
    return userDataCategories;
  }

  public int getNumberOfUserObjects()
  {
    return 1;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo context)
  {
    return false;
  }
  
  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo context)
  {
    return false;
  }
  
  public void reset()
  {
  }
}
