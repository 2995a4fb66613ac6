package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;

/**
 * Holds one start and several end locations of a batch route request. errorCodeArray holds, per
 * end location, 0 or the code of the geocoding error that keeps it from being routed.
 */
public class BatchRouteRequest extends Request
{
  public GeocoderAddress startLocation = null;
  public GeocoderAddress[] endLocations = null;
  /**
   * When set, errorCodeArray is parallel to endLocations: entry i belongs to endLocations[i].
   */
  public int[] errorCodeArray = null;

  /* NaN when no cutoff_distance is given */
  public double cutoffDistance = Double.NaN;
  public boolean sortByDistance = false;

  public String toString()
  {
    String retStr = "\nBatchRouteRequest " + id + ": ";
    retStr += super.toString();
    // cutoffDistance prints as NaN when the request gave no cutoff.
    retStr += ", cutoff_distance=" + cutoffDistance + ", sort_by_distance=" + sortByDistance;
    if (startLocation != null)
    {
      retStr += "\nStart location: " + startLocation;
    }
    if (endLocations != null)
    {
      for (int i = 0; i < endLocations.length; i++)
      {
        retStr += "\nEnd location: " + endLocations[i];
      }
    }
    return retStr;
  }
}
