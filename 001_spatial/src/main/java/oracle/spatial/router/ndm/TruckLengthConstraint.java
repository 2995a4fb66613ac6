/*
 * Rejects a link when the vehicle length is greater than the maximum length at index 1 of the
 * link's trucking user data (category 1). Links without that data are always allowed. The other
 * methods only declare the one category read and no partial node expansion, and reset has no state
 * to clear.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

public class TruckLengthConstraint implements LODNetworkConstraint
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckLengthConstraint");

  private static final int USER_DATA_CATEGORY_TRUCKING = 1;
  
  private static final int INDEX_TRUCKING_LENGTH = 1;

  private static final int[] userDataCategories =
  {
    USER_DATA_CATEGORY_TRUCKING
  };

  private float  vehicleLength  = 0;

  /**
   * Constructor
   */
  public TruckLengthConstraint(float _vehicleLength)
  {
    vehicleLength = _vehicleLength;
  }

  public boolean isSatisfied(LODAnalysisInfo context)
  {
    boolean isSatisfied = true;

    UserData userData = context.getNextLink().getCategorizedUserData().getUserData(
                          USER_DATA_CATEGORY_TRUCKING);

    if (userData != null)
    {
      float maxTruckLength = ((Float)userData.get(INDEX_TRUCKING_LENGTH)).floatValue();
      // A length equal to the limit passes. A stored 0 is not treated as unlimited, so any
      // positive length fails against it, for example 12 against 0.
      if (vehicleLength > maxTruckLength)
      {
        isSatisfied = false;
      }
    }
		
    log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" LENGTH("+isSatisfied+")");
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
