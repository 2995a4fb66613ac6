/*
 * Converts a batch_route_request document into a BatchRouteRequest and turns a BatchRouteResponse
 * back into XML text. convert first rejects any listed unsupported attribute unless it is empty or
 * "false". It then lets XMLHelper4Request read the shared attributes, parses cutoff_distance and
 * sort_by_distance, and extracts the start and end locations through XMLHelperUtil. reverse writes
 * a route element for each result with code 0 and a router_error element for codes 2, 12 and 21,
 * and rejects any other code.
 */
package oracle.spatial.router.server;

import oracle.spatial.router.util.RouterVersion;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

public class XMLHelper4BatchRouter {

  /**
   * Attributes that a batch request may omit or set to "false" but never enable.
   */
  private static String[] unsupportedParameters = new String[]
    {
      "return_driving_directions",
      "return_hierarchical_directions",
      "driving_directions_detail",
      "language",
      "return_route_geometry",
      "return_segment_geometry",
      "return_detailed_geometry",
      "return_route_edge_ids",
      "return_segment_edge_ids"
    };


  public static BatchRouteRequest convert(XMLDocument xmlDoc)
                                          throws RouteServerException
  {
    try
    {
      BatchRouteRequest request = new BatchRouteRequest();

      XMLElement rootElement =
        (XMLElement)xmlDoc.selectSingleNode("/batch_route_request");

      for(int i=0; i<XMLHelper4BatchRouter.unsupportedParameters.length; ++i)
      {
        // A missing attribute comes back as an empty string, so it passes the length check below.
        String param2Chk = rootElement.getAttribute(XMLHelper4BatchRouter.
          unsupportedParameters[i]).trim();
        // E.g. language="false" is accepted, while language="en" fails with RSE-0171.
        if(param2Chk.length() != 0) {
          if(param2Chk.equalsIgnoreCase("false")) {
            continue;
          } else {
            throw new RouteServerException(
              "[RSE-0171: " + XMLHelper4BatchRouter.unsupportedParameters[i] +
              " is an unsupported attribute " + "of a batch_route_request]");
          }
        }
      }

      // Runs before the location extraction below, which reads request.preGeocodedLocations.
      XMLHelper4Request.convert(request, "batch_route_request", xmlDoc);

      String strCutoffDistance =
          rootElement.getAttribute("cutoff_distance").trim();
      if (strCutoffDistance.length() == 0) {
        // NaN stands for an absent cutoff_distance; a present but non-numeric value is rejected
        // with RSE-0172.
        request.cutoffDistance = Double.NaN;
      } else
      {
        try
        {
          request.cutoffDistance =
              Double.parseDouble(strCutoffDistance);
        } catch (NumberFormatException e)
        {
          throw new RouteServerException("[RSE-0172: invalid format " +
            "for cutoff_distance attribute of batch_route_request]");
        }
      }

      String strSortByDistance =
        rootElement.getAttribute("sort_by_distance").trim();
      // Accepts an empty value or "false" (false) and "true" (true), case-insensitively; any other
      // value is rejected with RSE-0173.
      if(strSortByDistance.length() == 0 ||
         strSortByDistance.equalsIgnoreCase("false"))
      {
        request.sortByDistance = false;
      }
      else
      {
        if(strSortByDistance.equalsIgnoreCase("true"))
        {
          request.sortByDistance = true;
        }
        else
        {
          throw new RouteServerException("[RSE-0173: invalid value " +
            "for sort_by_distance attribute of batch_route_request]");
        }
      }

      request.startLocation =
        XMLHelperUtil.extractLocation(xmlDoc,
                                      "batch_route_request",
                                      "start_location",
                                      request.preGeocodedLocations);

      request.endLocations =
          XMLHelperUtil.extractMultipleLocations(xmlDoc,
                                                 "batch_route_request",
                                                 "end_location",
                                                 request.preGeocodedLocations);

      return request;
    }
    catch (XSLException ae)
    {
      throw new RouteServerException("[RSE-0125: Unable to traverse " +
                                     "xml in batch_route_request]");
    }
  }

  public static String reverse(BatchRouteResponse result)
                               throws RouteServerException
  {
    String out = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>";
    out += "\n<!-- Oracle Routeserver version " + RouterVersion.getRouterVersion() +
         " (data version " + RouterVersion.getRouterDataVersion() + ") -->";
    out += "\n<batch_route_response id=\"";
    out += String.valueOf(result.id) + "\">\n";

    // Produces one element per result, in result-array order.
    for(int i=0; i<result.resultArray.length; ++i)
    {
      BatchRouteResponse.RouteResult actualResult = result.resultArray[i];
      if(actualResult.errorCode == 0)
      {
        out += "<route id=\"" + String.valueOf(actualResult.id) + "\"";
        // step_count is always written as 0, since a batch response carries no driving directions.
        out += " step_count=\"0\" ";
        out += "distance=\"" + String.valueOf(actualResult.distance)  + "\" ";
        // The units come from the response as a whole, not from each result.
        out += "distance_unit=\"" + result.distanceUnit + "\" ";
        out += "time=\"" + String.valueOf(actualResult.time) + "\" ";
        out += "time_unit=\"" + result.timeUnit + "\" ";
        out += "/>\n";
      }
      else
      {
        out += "<router_error id=\"" + String.valueOf(actualResult.id) + "\" ";
        out += "error_code=\"";
        // E.g. code 12 produces error_code="12" with the message "end_location has multiple
        // geocode matches".
        if(actualResult.errorCode == 2)
        {
          out += String.valueOf(actualResult.errorCode) + "\" ";
          out += "error_msg=\"end_location could not be geocoded\"/>\n";
        }
        else if(actualResult.errorCode == 12)
        {
          out += String.valueOf(actualResult.errorCode) + "\" ";
          out += "error_msg=\"end_location has multiple ";
          out += "geocode matches\"/>\n";
        }
        else if(actualResult.errorCode == 21)
        {
          out += String.valueOf(actualResult.errorCode) + "\" ";
          out += "error_msg=\"route could not be computed\"/>\n";
        }
        else
        {
          // Any other code discards the text built so far and fails the whole response with
          // RSE-0174.
          throw new RouteServerException("[RSE-0174: unexpected error code " +
                                         "encountered while generating batch_route_response!]");
        }
      }
    }

    out += "</batch_route_response>";

    return out;
  }
}
