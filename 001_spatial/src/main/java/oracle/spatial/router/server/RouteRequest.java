/*
 * Holds one route query as start, optional intermediate, and end addresses in public fields, and
 * offers getters plus a multi-line text form.
 */
package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;

public class RouteRequest extends Request
{
  public GeocoderAddress startLocation = null;
  public GeocoderAddress[] intermediateLocations = null;
  public GeocoderAddress endLocation = null;

  public RouteRequest()
  {
    // Each new request starts with id 1, which toString prints first.
    id = 1;
  }

  public GeocoderAddress getStartLocation()
  {
    return startLocation;
  }

  public GeocoderAddress getIntermediateLocation(int index)
  {
    // There is no bounds check, so a null array or an out-of-range index throws the usual Java
    // runtime exception.
    return intermediateLocations[index];
  }

  public GeocoderAddress getEndLocation()
  {
    return endLocation;
  }

  public String toString()
  {
    String retStr = "\nRouteRequest "+id+": ";
    retStr += super.toString();
    if (startLocation != null)
    {
      retStr += "\nStart location: " + startLocation;
    }
    if (intermediateLocations != null)
    {
      for (int i=0; i<intermediateLocations.length; i++)
      {
        retStr += "\nIntermediate location: " + intermediateLocations[i];
      }
    }
    if (endLocation != null)
    {
      retStr += "\nEnd location: " + endLocation;
    }

    return retStr;
  }
}
