/*
 * Reads the attributes that all request types share from a request document's root element into a
 * Request, checking each value and filling in defaults for those left out. The static convert
 * method is the single entry point. A request-specific converter calls it first with its root
 * element name, then reads its own child elements, which can depend on fields set here such as
 * preGeocodedLocations. The parse order matters: the segment geometry and segment edge-ID flags
 * force driving directions on after that flag has been read, and the unit attributes are set
 * before the truck dimensions are passed, with the request, to the XMLHelperUtil converters. The
 * first invalid value stops parsing with a RouteServerException carrying an RSE code.
 */
package oracle.spatial.router.server;

import oracle.spatial.router.util.RouteTranslator;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

/**
 * This class provides helper methods for processing request XML documents
 * independent of the request type.
 */

public class XMLHelper4Request {

  /**
   * This method reads the common attributes of the given root element
   * and stores them in a Request object.
   */

  public static void convert(Request request, String rootElem, XMLDocument doc)
    throws RouteServerException {
    // Only XSLException is caught here, and every validation failure below is thrown directly as a
    // RouteServerException. Attributes are checked in a fixed order, and the first bad one ends
    // the call, so fields already assigned on request stay set.
    try {
      // The absolute path matches only a document element named rootElem, such as "/route_request"
      // for the router, and every attribute below is read from this one element.
      XMLElement elem = (XMLElement)doc.selectSingleNode("/" + rootElem);

      // get id
      String id_str = elem.getAttribute("id").trim();
      // DOM getAttribute gives an empty string for an absent attribute, so after trim() an empty
      // or all-whitespace id counts as missing. id is the only attribute here that is required.
      if (id_str.length() == 0)
        throw new RouteServerException("[RSE-0100: " + rootElem +
                                 " element missing required id attribute]");
      try {
        // For example, " 42 " trims to "42" and parses to 42. Values like "4.2" or "3000000000",
        // which is beyond int range, make parseInt throw NumberFormatException, and that is
        // reported as RSE-0101.
        request.id = Integer.parseInt(id_str);
      } catch (NumberFormatException e) {
        throw new RouteServerException("[RSE-0101: invalid format for id " +
                                 "attribute of " + rootElem + "]");
      }

      // get pre_geocoded_locations
      String usePreGeocoded = elem.getAttribute("pre_geocoded_locations").
          trim();
      // Each boolean attribute below follows the same pattern. An empty value means the default,
      // and "true" or "false" are matched ignoring case, so "TRUE" works. Any other text, such as
      // "yes" or "1", raises that attribute's own RSE code. The default here is false.
      if (usePreGeocoded.length() == 0) {
        request.preGeocodedLocations = false;
      }
      else { // Has a value
        if (usePreGeocoded.equalsIgnoreCase("false")) {
          request.preGeocodedLocations = false;
        }
        else if (usePreGeocoded.equalsIgnoreCase("true")) {
          request.preGeocodedLocations = true;
        }
        else {
          throw new RouteServerException("[RSE-0102: invalid value for " +
                                   "pre_geocoded_locations attribute of " + rootElem + "]");
        }
      }

      // get return_locations
      String doReturnLocations = elem.getAttribute("return_locations").trim();
      if (doReturnLocations.length() == 0) {
        // Unlike most flags here, return_locations and return_subroutes default to true, so
        // leaving them out turns that output on.
        request.returnStartEndLocations = true;
      }
      else { // Has a value
        if (doReturnLocations.equalsIgnoreCase("false")) {
          request.returnStartEndLocations = false;
        }
        else if (doReturnLocations.equalsIgnoreCase("true")) {
          request.returnStartEndLocations = true;
        }
        else {
          throw new RouteServerException("[RSE-0125: invalid value for " +
                                         "return_locations attribute of " + rootElem + "]");
        }
      }

      // get return_subroutes
      String doReturnSubRoutes = elem.getAttribute("return_subroutes").trim();
      if (doReturnSubRoutes.length() == 0) {
        request.returnSubRoutes = true;
      }
      else { // Has a value
        if (doReturnSubRoutes.equalsIgnoreCase("false")) {
          request.returnSubRoutes = false;
        }
        else if (doReturnSubRoutes.equalsIgnoreCase("true")) {
          request.returnSubRoutes = true;
        }
        else {
          throw new RouteServerException("[RSE-0128: invalid value for " +
                                         "return_subroutes attribute of " + rootElem + "]");
        }
      }

      // get return_driving_directions
      String doDriving = elem.getAttribute("return_driving_directions").trim();
      if (doDriving.length() == 0) {
        // This value can still be changed further down. A true return_segment_geometry or
        // return_segment_edge_ids sets this flag back to true, even when the attribute said
        // "false".
        request.returnDrivingDirections = false;
      }
      else { // Has a value
        if (doDriving.equalsIgnoreCase("false")) {
          request.returnDrivingDirections = false;
        }
        else if (doDriving.equalsIgnoreCase("true")) {
          request.returnDrivingDirections = true;
        }
        else {
          throw new RouteServerException("[RSE-0103: invalid value for " +
                                   "return_driving_directions attribute of " + rootElem + "]");
        }
      }

      // get return_hierarchical_directions
      String doHierarchical = elem.getAttribute("return_hierarchical_directions").trim();
      if (doHierarchical.length() == 0) {
        request.returnHierarchicalDirections = false;
      }
      else { // Has a value
        if (doHierarchical.equalsIgnoreCase("false")) {
          request.returnHierarchicalDirections = false;
        }
        else if (doHierarchical.equalsIgnoreCase("true")) {
          request.returnHierarchicalDirections = true;
        }
        else {
          throw new RouteServerException("[RSE-0104: invalid value for " +
                                   "return_hierarchical_directions attribute of " + rootElem + "]");
        }
      }

      // get driving_direction_detail
      String detailLevel = elem.getAttribute("driving_directions_detail").
          trim();
      if (detailLevel.length() == 0) {
        // String settings are stored as fixed lowercase literals rather than the raw input. For
        // example, driving_directions_detail="High" is stored as "high", so later code can compare
        // exact strings.
        request.drivingDirectionsDetail = "medium";
      }
      else { // Has a value
        // Only high, medium and low are accepted; a value such as "full" raises RSE-0105.
        if (detailLevel.equalsIgnoreCase("high")) {
          request.drivingDirectionsDetail = "high";
        }
        else if (detailLevel.equalsIgnoreCase("medium")) {
          request.drivingDirectionsDetail = "medium";
        }
        else if (detailLevel.equalsIgnoreCase("low")) {
          request.drivingDirectionsDetail = "low";
        }
        else {
          throw new RouteServerException("[RSE-0105: invalid value for " +
                                   "driving_directions_detail attribute of " + rootElem + "]");
        }
      }

      // get language
      String language = elem.getAttribute("language").trim();
      // An absent language leaves request.language as it was, with no default assigned. A present
      // value must pass isSupportedLanguage before findLocale maps it; otherwise RSE-0106 repeats
      // the text given.
      if (language.length() > 0) {
        if (RouteTranslator.isSupportedLanguage(language))
          request.language = RouteTranslator.findLocale(language);
        else
          throw new RouteServerException("[RSE-0106: unsupported language " +
                                         language + " specified in " + rootElem + "]");
      }

      // get return_route_geometry
      String routeGeomRequested = elem.getAttribute("return_route_geometry").
          trim();
      // The three geometry flags for route, subroute and segment all default to false and are read
      // on their own, so a subroute geometry can be asked for without the whole-route geometry.
      if (routeGeomRequested.length() == 0) {
        request.returnRouteGeometry = false;
      }
      else { // Has a value
        if (routeGeomRequested.equalsIgnoreCase("false")) {
          request.returnRouteGeometry = false;
        }
        else if (routeGeomRequested.equalsIgnoreCase("true")) {
          request.returnRouteGeometry = true;
        }
        else {
          throw new RouteServerException("[RSE-0107: invalid value for " +
                                         "return_route_geometry attribute of " + rootElem + "]");
        }
      }

      // get return_subroute_geometry
      String subrouteGeomRequested = elem.getAttribute("return_subroute_geometry").trim();
      if (subrouteGeomRequested.length() == 0) {
        request.returnSubRouteGeometry = false;
      }
      else { // Has a value
        if (subrouteGeomRequested.equalsIgnoreCase("false")) {
          request.returnSubRouteGeometry = false;
        }
        else if (subrouteGeomRequested.equalsIgnoreCase("true")) {
          request.returnSubRouteGeometry = true;
        }
        else {
          throw new RouteServerException("[RSE-0126: invalid value for " +
                                         "return_subroute_geometry attribute of " + rootElem + "]");
        }
      }

      // get return_segment_geometry
      String segGeomRequested = elem.getAttribute("return_segment_geometry").trim();
      if (segGeomRequested.length() == 0) {
        request.returnSegmentGeometry = false;
      }
      else { // Has a value
        if (segGeomRequested.equalsIgnoreCase("false")) {
          request.returnSegmentGeometry = false;
        }
        else if (segGeomRequested.equalsIgnoreCase("true")) {
          // This check runs after return_driving_directions has been parsed, so the forced true
          // wins over an explicit "false". Moving this block above that parsing would let the
          // attribute overwrite it.
          request.returnSegmentGeometry = true;

          // Force return_driving_directions
          request.returnDrivingDirections = true;
        }
        else {
          throw new RouteServerException("[RSE-0108: invalid value for " +
                                         "return_segment_geometry attribute of " + rootElem + "]");
        }
      }

      // get return_detailed_geometry
      String detailGeomRequested = elem.getAttribute("return_detailed_geometry").trim();
      if (detailGeomRequested.length() == 0) {
        // return_detailed_geometry is the one geometry-related flag that defaults to true.
        request.returnDetailedGeometry = true;
      }
      else { // Has a value
        if (detailGeomRequested.equalsIgnoreCase("false")) {
          request.returnDetailedGeometry = false;
        }
        else if (detailGeomRequested.equalsIgnoreCase("true")) {
          request.returnDetailedGeometry = true;
        }
        else {
          throw new RouteServerException("[RSE-0109: invalid value for " +
                                         "return_detailed_geometry attribute of " + rootElem + "]");
        }
      }

      // get return_route_edge_ids
      String returnRouteEdgeIDs = elem.getAttribute("return_route_edge_ids").trim();
      if (returnRouteEdgeIDs.length() == 0) {
        request.returnRouteEdgeIDs = false;
      }
      else { // Has a value
        // These edge-ID flags test "true" before "false", unlike the flags above, but the result
        // is the same because the two matches cannot both hold.
        if (returnRouteEdgeIDs.equalsIgnoreCase("true")) {
          request.returnRouteEdgeIDs = true;
        }
        else if (returnRouteEdgeIDs.equalsIgnoreCase("false")) {
          request.returnRouteEdgeIDs = false;
        }
        else {
          throw new RouteServerException("[RSE-0110: invalid value for " +
                                         "return_route_edge_ids attribute of " + rootElem + "]");
        }
      }

      // get return_subroute_edge_ids
      String returnSubRouteEdgeIDs = elem.getAttribute("return_subroute_edge_ids").trim();
      if (returnSubRouteEdgeIDs.length() == 0) {
        request.returnSubRouteEdgeIDs = false;
      }
      else { // Has a value
        if (returnSubRouteEdgeIDs.equalsIgnoreCase("true")) {
          request.returnSubRouteEdgeIDs = true;
        }
        else if (returnSubRouteEdgeIDs.equalsIgnoreCase("false")) {
          request.returnSubRouteEdgeIDs = false;
        }
        else {
          throw new RouteServerException("[RSE-0127: invalid value for " +
                                         "return_subroute_edge_ids attribute of " + rootElem + "]");
        }
      }

      // get return_segment_edge_ids
      String returnSegmentEdgeIDs = elem.getAttribute("return_segment_edge_ids").trim();
      if (returnSegmentEdgeIDs.length() == 0) {
        request.returnSegmentEdgeIDs = false;
      }
      else { // Has a value
        if (returnSegmentEdgeIDs.equalsIgnoreCase("true")) {
          // This is the same override as for return_segment_geometry: asking for segment edge IDs
          // turns driving directions on whatever return_driving_directions said.
          request.returnSegmentEdgeIDs = true;

          // Force return_driving_directions
          request.returnDrivingDirections = true;
        }
        else if (returnSegmentEdgeIDs.equalsIgnoreCase("false")) {
          request.returnSegmentEdgeIDs = false;
        }
        else {
          throw new RouteServerException("[RSE-0111: invalid value for " +
                                         "return_segment_edge_ids attribute of " + rootElem + "]");
        }
      }

      // get route_preference
      String routePreference = elem.getAttribute("route_preference").trim();
      if (routePreference.length() == 0) {
        // route_preference defaults to "shortest" and road_preference to "highway", and each
        // accepts only its two listed words, ignoring case.
        request.routePreference = "shortest";
      }
      else { // Has a value
        if (routePreference.equalsIgnoreCase("shortest")) {
          request.routePreference = "shortest";
        }
        else if (routePreference.equalsIgnoreCase("fastest")) {
          request.routePreference = "fastest";
        }
        else {
          throw new RouteServerException("[RSE-0112: invalid value for " +
                                         "route_preference attribute of " + rootElem + "]");
        }
      }

      // get road_preference
      String roadPreference = elem.getAttribute("road_preference").trim();
      if (roadPreference.length() == 0) {
        request.roadPreference = "highway";
      }
      else { // Has a value
        if (roadPreference.equalsIgnoreCase("local")) {
          request.roadPreference = "local";
        }
        else if (roadPreference.equalsIgnoreCase("highway")) {
          request.roadPreference = "highway";
        }
        else {
          throw new RouteServerException("[RSE-0113: invalid value for " +
                                         "road_preference attribute of " + rootElem + "]");
        }
      }

      // get distance_unit
      String distanceUnit = elem.getAttribute("distance_unit").trim();
      if (distanceUnit.length() == 0) {
        // Distance accepts mile, meter or km and defaults to mile; time below accepts minute,
        // second or hour and defaults to minute.
        request.distanceUnit = "mile";
      }
      else { // Has a value
        if (distanceUnit.equalsIgnoreCase("mile"))
          request.distanceUnit = "mile";
        else if (distanceUnit.equalsIgnoreCase("meter"))
          request.distanceUnit = "meter";
        else if (distanceUnit.equalsIgnoreCase("km"))
          request.distanceUnit = "km";
        else
          throw new RouteServerException("[RSE-0114: invalid value for " +
                                   "distance_unit attribute of " + rootElem + "]");
      }

      // get length_unit
      String lengthUnit = elem.getAttribute("length_unit").trim();
      if (lengthUnit.length() == 0) {
        // length_unit and weight_unit are parsed before vehicle_type, so both are already set on
        // request when it is passed to XMLHelperUtil with the truck dimensions below.
        request.lengthUnit = "us";
      }
      else { // Has a value
        if (lengthUnit.equalsIgnoreCase("us"))
          request.lengthUnit = "us";
        else if (lengthUnit.equalsIgnoreCase("metric"))
          request.lengthUnit = "metric";
        else
          throw new RouteServerException("[RSE-0115: invalid value for " +
                                   "length_unit attribute of " + rootElem + "]");
      }

      // get time_unit
      String timeUnit = elem.getAttribute("time_unit").trim();
      if (timeUnit.length() == 0) {
        request.timeUnit = "minute";
      }
      else { // Has a value
        if (timeUnit.equalsIgnoreCase("minute"))
          request.timeUnit = "minute";
        else if (timeUnit.equalsIgnoreCase("second"))
          request.timeUnit = "second";
        else if (timeUnit.equalsIgnoreCase("hour"))
          request.timeUnit = "hour";
        else
          throw new RouteServerException("[RSE-0116: invalid value for " +
                                   "time_unit attribute of " + rootElem + "]");
      }

      // get weight_unit
      String weightUnit = elem.getAttribute("weight_unit").trim();
      if (weightUnit.length() == 0) {
        request.weightUnit = "us";
      }
      else { // Has a value
        if (weightUnit.equalsIgnoreCase("us"))
          request.weightUnit = "us";
        else if (weightUnit.equalsIgnoreCase("metric"))
          request.weightUnit = "metric";
        else
          throw new RouteServerException("[RSE-0117: invalid value for " +
                                   "weight_unit attribute of " + rootElem + "]");
      }

      // get vehicle_type
      String vehicleType = elem.getAttribute("vehicle_type").trim();
      // Only "auto" and "truck" are valid. With "auto" or no value, no truck_* attribute is read,
      // so those fields keep whatever values request already had.
      if (vehicleType.length() == 0) {
        request.vehicleType = "auto";
      }
      else { // Has a value
        if (vehicleType.equalsIgnoreCase("auto")) {
          request.vehicleType = "auto";
        }
        else if (vehicleType.equalsIgnoreCase("truck")) {
          // All truck_* attributes are optional, and each absent one leaves its field unassigned
          // here. A truck_type that is given must be delivery, public, resident or trailer, or
          // RSE-0118 is thrown.
          request.vehicleType = "truck";

          // get truck_type
          String truckType = elem.getAttribute("truck_type").trim();
          if (truckType.length() > 0) {
            if (truckType.equalsIgnoreCase("delivery"))
              request.truckType = "delivery";
            else if (truckType.equalsIgnoreCase("public"))
              request.truckType = "public";
            else if (truckType.equalsIgnoreCase("resident"))
              request.truckType = "resident";
            else if (truckType.equalsIgnoreCase("trailer"))
              request.truckType = "trailer";
            else
              throw new RouteServerException("[RSE-0118: invalid value for " +
                                       "truck_type attribute of " + rootElem + "]");
          }

          // get truck_height
          String truckHeight = elem.getAttribute("truck_height").trim();
          if (truckHeight.length() > 0) {
            // The raw number is converted together with the request before it is stored.
            // Float.parseFloat accepts forms like "3.5" or "1e1", but non-numeric text makes it
            // throw NumberFormatException, which is not one of the exceptions turned into RSE
            // codes here.
            request.truckHeight =
                XMLHelperUtil.convertLength(request,
                                     Float.parseFloat(truckHeight));
            // The positivity check applies to the converted value, so a result of zero or below
            // rejects the attribute with its own code. The same check repeats for length, axle
            // weight, total weight and width.
            if (request.truckHeight <= 0.0f)
              throw new RouteServerException("[RSE-0119: invalid value for " +
                                       "truck_height attribute of " + rootElem + "]");
          }

          // get truck_length
          String truckLength = elem.getAttribute("truck_length").trim();
          if (truckLength.length() > 0) {
            request.truckLength =
                XMLHelperUtil.convertLength(request,
                                     Float.parseFloat(truckLength));
            if (request.truckLength <= 0.0f)
              throw new RouteServerException("[RSE-0120: invalid value for " +
                                       "truck_length attribute of " + rootElem + "]");
          }

          // get truck_per_axle_weight
          String perAxleWeight = elem.getAttribute("truck_per_axle_weight").
              trim();
          // The two weights go through convertWeight, while height, length and width use
          // convertLength.
          if (perAxleWeight.length() > 0) {
            request.truckPerAxleWeight =
                XMLHelperUtil.convertWeight(request, Float.parseFloat(perAxleWeight));
            if (request.truckPerAxleWeight <= 0.0f)
              throw new RouteServerException("[RSE-0121: invalid value for " +
                                       "truck_per_axle_weight attribute of " + rootElem + "]");
          }

          // get truck_weight
          String truckWeight = elem.getAttribute("truck_weight").trim();
          if (truckWeight.length() > 0) {
            request.truckWeight =
                XMLHelperUtil.convertWeight(request, Float.parseFloat(truckWeight));
            if (request.truckWeight <= 0.0f)
              throw new RouteServerException("[RSE-0122: invalid value " +
                                       "for truck_weight attribute of " + rootElem + "]");
          }

          // get truck_width
          String truckWidth = elem.getAttribute("truck_width").trim();
          if (truckWidth.length() > 0) {
            request.truckWidth =
                XMLHelperUtil.convertLength(request,
                                     Float.parseFloat(truckWidth));
            if (request.truckWidth <= 0.0f)
              throw new RouteServerException("[RSE-0123: invalid value for " +
                                       "truck_width attribute of " + rootElem + "]");
          }
        }
        else {
          throw new RouteServerException("[RSE-0124: invalid value for " +
                                   "vehicle_type attribute of " + rootElem + "]");
        }
      }
    } catch (XSLException e) {
      // An XSLException from selectSingleNode is rewrapped as a RouteServerException that names
      // the root element, and the original exception is not attached.
      throw new RouteServerException("[RS-0125: Unable to traverse xml in "
                                     + rootElem + "]");
    }
  }

}
