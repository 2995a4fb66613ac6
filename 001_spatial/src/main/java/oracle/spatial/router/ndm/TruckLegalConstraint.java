/*
 * Decides whether a route may use the next link, based on the trucking user data (category 1)
 * stored on that link and the truck type and weight given to the constructor. isSatisfied allows
 * any link that has no trucking data. For the delivery, public, resident and trailer types it
 * first reads that type's own limit and returns at once when the limit applies. Otherwise, and for
 * a null or unknown type, it falls back to the general truck limit at index 5. The remaining
 * methods report the single category this check reads and say that no node is partially expanded.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

public class TruckLegalConstraint implements LODNetworkConstraint
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckLegalConstraint");

  private static final int USER_DATA_CATEGORY_TRUCKING = 1;

  private static final int INDEX_TRUCKING_TRUCK = 5;
  private static final int INDEX_TRUCKING_DELIVERY = 6;
  private static final int INDEX_TRUCKING_PUBLIC = 7;
  private static final int INDEX_TRUCKING_RESIDENT = 8;
  private static final int INDEX_TRUCKING_TRAILER = 9;

  private static final int[] userDataCategories =
  {
    USER_DATA_CATEGORY_TRUCKING
  };

  private String truckType  = null;
  private float  truckWeight  = 0;

  /**
   * Constructor
   */
  public TruckLegalConstraint(String _truckType, float _truckWeight)
  {
    truckType = _truckType;
    // A weight of Float.MAX_VALUE is not stored, so truckWeight stays 0, which is at or below any
    // non-negative limit in the comparisons below.
    if (_truckWeight != Float.MAX_VALUE)
    	truckWeight = _truckWeight;
  }

  public boolean isSatisfied(LODAnalysisInfo context)
  {
    boolean isSatisfied = true;

    // Each stored limit is read by index from this category and cast to Float, so each slot the
    // code reads must hold a Float.
    UserData userData = context.getNextLink().getCategorizedUserData().getUserData(
                          USER_DATA_CATEGORY_TRUCKING);

    if (userData != null)
    {
      float maxTruckWeight = 0;
      
      if (truckType != null)
      {
    	if (truckType.equalsIgnoreCase("delivery"))
    	{
          maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_DELIVERY)).floatValue();
          if (maxTruckWeight >= 0)
          {
          	// For these three types a limit of 0 means no restriction: a limit of 0 passes, a
          	// limit of 10 with weight 12 fails, and weight 8 passes. A negative limit skips to the
          	// general truck check.
          	isSatisfied = maxTruckWeight == 0 || truckWeight <= maxTruckWeight;
            log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" DELIVERY("+isSatisfied+")");
            return isSatisfied;
          }
    	} else if (truckType.equalsIgnoreCase("public"))
    	{
          maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_PUBLIC)).floatValue();
          if (maxTruckWeight >= 0)
          {
          	isSatisfied = maxTruckWeight == 0 || truckWeight <= maxTruckWeight;
            log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" PUBLIC("+isSatisfied+")");
            return isSatisfied;
          }
    	} else if (truckType.equalsIgnoreCase("resident"))
    	{
          maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_RESIDENT)).floatValue();
          if (maxTruckWeight >= 0)
          {
        	  isSatisfied = maxTruckWeight == 0 || truckWeight <= maxTruckWeight;
              log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" RESIDENT("+isSatisfied+")");
              return isSatisfied;
          }
    	} else if (truckType.equalsIgnoreCase("trailer"))
    	{
          maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_TRAILER)).floatValue();
          // Trailer uses a different sentinel. Float.MAX_VALUE falls through to the general truck
          // limit, and a stored 0 forbids the link outright. With a limit of 10, weight 10 passes
          // and weight 10.5 fails.
          if (maxTruckWeight < Float.MAX_VALUE)
          {
              isSatisfied = maxTruckWeight != 0 && !(truckWeight > maxTruckWeight);
              log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" TRAILER("+isSatisfied+")");
              return isSatisfied;
          }
    	}
      }

      // A general limit of 0 forbids the link. A negative limit leaves isSatisfied true. With
      // limit 20, weight 25 fails.
      maxTruckWeight = ((Float)userData.get(INDEX_TRUCKING_TRUCK)).floatValue();
      if (maxTruckWeight >= 0)
      {
    	  isSatisfied = maxTruckWeight != 0 && !(truckWeight > maxTruckWeight);
      }
      log.finest("Max truck weight "+maxTruckWeight);
    }
    else
    {
      log.finest("Truck user data is null.");
    }
    log.finest("Truck Constraint: edge ID "+context.getNextLink().getId()+" TRUCK("+isSatisfied+")");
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
