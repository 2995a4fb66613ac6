/*
 * Rejects a link when the vehicle weight is greater than the maximum weight at index 3 of the
 * link's trucking user data (category 1). Links without that data are always allowed. The other
 * methods only declare the one category read and no partial node expansion, and reset has no state
 * to clear.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

public class TruckWeightConstraint implements LODNetworkConstraint
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckWeightConstraint");

  private static final int USER_DATA_CATEGORY_TRUCKING = 1;
  
  private static final int INDEX_TRUCKING_WEIGHT = 3;

  private static final int[] userDataCategories =
  {
    USER_DATA_CATEGORY_TRUCKING
  };

  private float  vehicleWeight  = 0;

  /**
   * Constructor
   */
  public TruckWeightConstraint(float _vehicleWeight)
  {
    vehicleWeight = _vehicleWeight;
  }

  public boolean isSatisfied(LODAnalysisInfo context)
  {
    boolean isSatisfied = true;

    UserData userData = context.getNextLink().getCategorizedUserData().getUserData(
                          USER_DATA_CATEGORY_TRUCKING);

    if (userData != null)
    {
      float maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_WEIGHT)).floatValue();
      // A weight equal to the limit passes. A stored 0 is not treated as unlimited, so any
      // positive weight fails against it, for example 30 against 0.
      if (vehicleWeight > maxTruckWeight)
      {
        isSatisfied = false;
      }
    }
		
    log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" WEIGHT("+isSatisfied+")");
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
