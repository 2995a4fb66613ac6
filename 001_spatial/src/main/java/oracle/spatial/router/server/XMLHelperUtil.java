package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLHelperUtil provides helper methods related to Oracle Spatial Network Data Model XML.
 * 
 */

public class XMLHelperUtil {

    /**
     * Convert from the length measurement unit specified in the request to internal measurement unit. 
     * 
     * @param request A request message encapsulated in an object
     * @param length A length measurement
     * 
     * @return The length in internal measurement unit
     */

    public static float convertLength(Request request, float length)
    {
        // Our internal measurement unit for length is meter

        float newLength = length;

        // Only the value "us" (any case) converts from feet, so 100 becomes 30.48; any other unit
        // passes through unchanged. A null lengthUnit throws NullPointerException here.
        if (request.lengthUnit.equalsIgnoreCase("us"))
        {
            // Convert feet to meter

            newLength = length * (float)0.3048;
        }

        return newLength;
    }
    
    /**
     * Convert from the weight measurement unit specified in the request to internal measurement unit. 
     * 
     * @param request A request message encapsulated in an object
     * @param weight A weight measurement
     * 
     * @return The weight in internal measurement unit
     */
    public static float convertWeight(Request request, float weight) {
        
        // Our internal measurement unit for weight is metric ton

        float newWeight = weight;

        // Only "us" (any case) converts from US tons, so 10 becomes about 9.071847 metric tons;
        // any other unit passes through unchanged.
        if (request.weightUnit.equalsIgnoreCase("us"))
        {
            // Convert US ton to metric ton

            newWeight = weight * (float)0.9071847;
        }

        return newWeight;
    }

    /**
     * Extract a start, via or end location from an XML request message,
     * whether pre-geocoded or not.
     * 
     * @param requestDoc XML document containing the request message
     * @param rootMsgName Root element of the request message 
     * @param locationName Name of the location: start, via, or end
     * @param isPreGeocoded true if we should extract a pre-geocoded location,
     *   false if we should extract a non-geocoded location 
     * 
     * @throws RouteServerException
     */

    public static GeocoderAddress extractLocation(
        XMLDocument requestDoc, String rootMsgName, String locationName, boolean isPreGeocoded) throws RouteServerException
    {
        try
        {
            Node locationNode = null;

            if (isPreGeocoded)
            {
                // Look under root for <start_geocoded_location> (or via_ or end_) and <pre_geocoded_location>

                NodeList nodeList = requestDoc.selectNodes("/" + rootMsgName + "/" + locationName + "/pre_geocoded_location");

                // Exactly one match is required, so a missing location and a duplicated one are
                // both rejected with RSE-0136.
                if (nodeList == null || nodeList.getLength() != 1)
                {
                    throw new RouteServerException("[RSE-0136: " + rootMsgName +
                        " missing pre_geocoded_location tag in pre-geocoded " + locationName + "]");
                }

                locationNode = nodeList.item(0);

                return extractPreGeocodedLocation((XMLElement)locationNode);
            }
            else
            {
                // Look under root for <start_location> (or via_ or end_) and <input_location>

                NodeList nodeList = requestDoc.selectNodes("/" + rootMsgName + "/" + locationName + "/input_location");

                if (nodeList == null || nodeList.getLength() != 1)
                {
                    throw new RouteServerException("[RSE-0137: " + rootMsgName +
                        " missing input_location tag in ungeocoded " + locationName + "]");
                }

                locationNode = nodeList.item(0);

                return extractInputLocation((XMLElement)locationNode);
            }
        }
        catch (XSLException xslExp)
        {
            // Only XPath failures land here, and their detail is dropped. RouteServerExceptions
            // thrown above propagate unchanged.
            throw new RouteServerException("[RSE-0138: Could not extract " + locationName +
                " from " + rootMsgName + "]");
        }
    }

    /**
     * Extract a via location from an XML request message,
     * whether pre-geocoded or not.
     * 
     * @param requestDoc XML document containing the request message
     * @param rootMsgName Root element of the request message 
     * @param locationName Name of the location: via
     * @param isPreGeocoded true if we should extract a pre-geocoded location,
     *   false if we should extract a non-geocoded location 
     * 
     * @throws RouteServerException
     */

    public static GeocoderAddress[] extractMultipleLocations(
        XMLDocument requestDoc, String rootMsgName, String locationName, boolean isPreGeocoded) throws RouteServerException
    {
        try
        {
            NodeList nodeList = null;
            int reqdViaCount = 0;

            if (isPreGeocoded)
            {
                // Look under root for multiple <via_geocoded_location> and <pre_geocoded_location>

                nodeList = requestDoc.selectNodes("/" + rootMsgName + "/" + locationName + "/pre_geocoded_location");
            }
            else
            {
                // Look under root for multiple <via_location> and <input_location>

                nodeList = requestDoc.selectNodes("/" + rootMsgName + "/" + locationName + "/input_location");
            }

            // Only a batch route request needs a via location. For other roots the minimum stays
            // 0, so an empty list yields an empty array.
            if (rootMsgName.equalsIgnoreCase("batch_route_request"))
            {
                // There must be a at least one via location for a batch route message

                reqdViaCount = 1;
            }

            // With a minimum of 0, only a null node list fails this check.
            if (nodeList == null || nodeList.getLength() < reqdViaCount)
            {
                throw new RouteServerException("[RSE-0139: " + rootMsgName + " must " +
                    "contain at least " + reqdViaCount + " " + locationName + "]");
            }

            int viaCount = nodeList.getLength();

            GeocoderAddress viaList[] = new GeocoderAddress[viaCount];

            if (isPreGeocoded)
            {
                // Iterate thru list of pre-geocoded via locations 

                for (int vx=0 ; vx<viaCount ; vx++)
                {
                    // The cast holds because the XPath ends in an element name, so every match is
                    // an element.
                    viaList[vx] = extractPreGeocodedLocation((XMLElement)nodeList.item(vx));
                }
            }
            else
            {
                // Iterate thru list of non-geocoded via locations 

                for (int vx=0 ; vx<viaCount ; vx++)
                {
                    viaList[vx] = extractInputLocation((XMLElement)nodeList.item(vx));
                }
            }

            return viaList;
        }
        catch (XSLException xslExp)
        {
            throw new RouteServerException("[RSE-0140: Could not extract " + locationName +
                " from " + rootMsgName + "]");
        }
    }

    /**
     * Extract a pre-geocoded address from an XML geocode request message.
     * 
     * @param preGLoc XML element containing pre_geocoded_location
     * 
     * @return Geocoder address populated with the pre-geocoded address
     * 
     * @throws RouteServerException
     */

    static GeocoderAddress extractPreGeocodedLocation(XMLElement preGLoc) throws RouteServerException
    {
        GeocoderAddress location = new GeocoderAddress();
        String attOrElemValue = null;

        // Get pre-geocoded location id

        attOrElemValue = preGLoc.getAttribute("id").trim();

        // An absent attribute reads as empty, so missing, empty and whitespace-only ids all fail
        // here before parsing.
        if (attOrElemValue.length() == 0)
        {
            throw new RouteServerException("[RSE-0141: pre_geocoded_location element is " +
                "missing required id attribute]");
        }

        try
        {
            // The id must be a whole number within the long range. Decimal or overflowing text
            // becomes RSE-0142.
            location.setId(Long.parseLong(attOrElemValue));
        }
        catch (NumberFormatException numExp)
        {
            throw new RouteServerException("[RSE-0142: Invalid format for id attribute " +
                "of pre_geocoded_location element]");
        }

        // Get edge id

        try
        {
            // The sub-elements are read in a fixed order: edge_id, percent, side. The first
            // problem found is the only error reported.
            Node node = preGLoc.selectSingleNode("edge_id");

            if (node == null)
            {
                throw new RouteServerException("[RSE-0143: edge_id element missing in " +
                    "pre_geocoded_location element]");
            }

            attOrElemValue = ((XMLElement)node).getText();
        }
        catch (XSLException xslExp)
        {
            throw new RouteServerException("[RSE-0144: Could not extract edge_id " +
                "from pre_geocoded_location element]");
        }

        try
        {
            // The text is trimmed before parsing, so surrounding whitespace in edge_id is
            // accepted.
            location.setEdgeId(Long.parseLong(attOrElemValue.trim()));
        }
        catch (NumberFormatException numExp)
        {
            throw new RouteServerException("[RSE-0145: Invalid format for " +
                "edge_id sub-element of pre_geocoded_location element]");
        }

        // Get percent

        try
        {
            Node node = preGLoc.selectSingleNode("percent");

            if (node == null)
            {
                throw new RouteServerException("[RSE-0146: percent element missing in " +
                    "pre_geocoded_location element]");
            }

            attOrElemValue = ((XMLElement)node).getText();
        }
        catch (XSLException xslExp)
        {
            throw new RouteServerException("[RSE-0147: Could not extract percent " +
                "from pre_geocoded_location element]");
        }

        try
        {
            location.setPercent(Double.parseDouble(attOrElemValue.trim()));
        }
        catch (NumberFormatException numExp)
        {
            throw new RouteServerException("[RSE-0148: Invalid format for " +
                "percent sub-element of pre_geocoded_location element]");
        }

        // The range is inclusive: 0.0 and 1.0 are both valid percents.
        if (location.getPercent() < 0 || location.getPercent() > 1)
        {
            throw new RouteServerException("[RSE-0149: Percent sub-element of " +
                "pre_geocoded_location element must be between 0.0 and 1.0]");
        }

        // Get side

        try
        {
            Node node = preGLoc.selectSingleNode("side");

            if (node == null)
            {
                throw new RouteServerException("[RSE-0150: side element missing in " +
                    "pre_geocoded_location element]");
            }

            attOrElemValue = ((XMLElement)node).getText();
        }
        catch (XSLException xslExp)
        {
            throw new RouteServerException("[RSE-0151: Could not extract side " +
                "from pre_geocoded_location element]");
        }

        // Side must be exactly one non-blank character after trimming, so an empty value or "LR"
        // is rejected before the L/R check.
        if (attOrElemValue == null || attOrElemValue.trim().length() != 1)
        {
            throw new RouteServerException("[RSE-0152: Invalid format for " +
                "side sub-element of pre_geocoded_location element]");
        }

        location.setSide(attOrElemValue.trim().charAt(0));

        // The check is case sensitive, so "l" or "r" is rejected.
        if (location.getSide() != 'L' && location.getSide() != 'R')
        {
            throw new RouteServerException("[RSE-0153: Side sub-element of " +
                "pre_geocoded_location element must be either L or R]");
        }

        return location;
    }

    /**
     * Extract a geocoder address from an XML non-geocoded location.
     * 
     * @param nonPreGLoc XML element containing an input_location
     * 
     * @throws RouteServerException
     */

    static GeocoderAddress extractInputLocation(XMLElement nonPreGLoc) throws RouteServerException
    {
        String value = null;

        // Get location id

        value = nonPreGLoc.getAttribute("id").trim();

        // Here the id is only checked for presence and is not parsed. All other fields come from
        // the geocoder helper.
        if (value.length() == 0)
        {
            throw new RouteServerException("[RSE-0154: input_location element is " +
                "missing required id attribute]");
        }

        GeocoderAddress location =
            XMLHelper4Geocoder.createGCAddrFromLocationNode(nonPreGLoc).toClientGeocoderAddress();

        return location;
    }

    /**
     * Builds the route geometry element, named with the event prefix joined directly to
     * "route_geometry" without a separator.
     */
    public static XMLElement getXMLRouteGeometry(JSDOGeometry SDOGeom, String eventStr)
    {
        // Returned element has a name ending in route_geometry.  

        return getXMLGeometry(SDOGeom, eventStr + "route_geometry");
    }

    public static XMLElement getXMLSegmentGeometry(JSDOGeometry SDOGeom)
    {
        // Returned element has a name of segment_geometry.  
        return getXMLGeometry(SDOGeom, "segment_geometry");
    }

    static XMLElement getXMLGeometry(JSDOGeometry SDOGeom, String elemName)
    {
        XMLElement geomElem = new XMLElement(elemName);

        // Geometry type 2 is a line string, 6 a multi line string
        if (SDOGeom.getType() == 2)
        {
            geomElem.appendChild(getXMLLineString(SDOGeom));
        }
        else if (SDOGeom.getType() == 6)
        {
            geomElem.appendChild(getXMLMultiLineString(SDOGeom));
        }

        return geomElem;
    }

    static XMLElement getXMLLineString(JSDOGeometry SDOGeom)
    {
        XMLElement lineStrElem = new XMLElement("LineString");

        // Create coordinates element

        XMLElement coordsElem = new XMLElement("coordinates");

        // Get SDO_ORDINATES VARRAY and create coordinate array

        StringBuffer coordsBuf = new StringBuffer(" ");
        int idx=0;
        double ordCoord[] = SDOGeom.getOrdinatesArray();

        // Ordinates are read as consecutive longitude,latitude pairs. For example, [1,2,3,4] gives
        // " 1.0,2.0 3.0,4.0 ", with a leading and trailing space. A final unpaired ordinate is not
        // written.
        for (int ox=0 ; ox<ordCoord.length/2 ; ox++)
        {
            // Append longitude

            coordsBuf.append(ordCoord[idx++]);
            coordsBuf.append(",");

            // Append latitude

            coordsBuf.append(ordCoord[idx++]);
            coordsBuf.append(" ");
        }

        XMLText xmlText = new XMLText(coordsBuf.toString());

        coordsElem.appendChild(xmlText);

        lineStrElem.appendChild(coordsElem);

        return lineStrElem;
    }

    /**
     * Wraps one address as a location element with its id, coordinates, street address, edge id
     * and percent as attributes.
     */
    static XMLElement getXMLLocation(GeocoderAddress location, String elemName)
    {
        XMLElement geomElem = new XMLElement(elemName);
        String longitude = "";
        String latitude = "";

        XMLElement locationElem = new XMLElement("location");

        locationElem.setAttribute("id", String.valueOf(location.getId()));

        // Without coordinates, longitude and latitude are written as empty attributes rather than
        // omitted.
        if (location.getCoordinates() != null)
        {
            longitude = String.valueOf(location.getCoordinates()[0]);
            latitude = String.valueOf(location.getCoordinates()[1]);
        }

        locationElem.setAttribute("longitude", longitude);
        locationElem.setAttribute("latitude", latitude);
        locationElem.setAttribute("house_number", location.getHouseNumber());
        locationElem.setAttribute("street", location.getStreet());
        locationElem.setAttribute("city", location.getSettlement());
        locationElem.setAttribute("state", location.getOrder1());
        locationElem.setAttribute("country", location.getCountry());
        locationElem.setAttribute("postal_code", location.getPostalCode());
        locationElem.setAttribute("edge_id", String.valueOf(location.getEdgeId()));
        locationElem.setAttribute("percent", String.valueOf(location.getPercent()));
        geomElem.appendChild(locationElem);

        return geomElem;
    }

    static XMLElement getXMLMultiLineString(JSDOGeometry SDOGeom)
    {
        XMLElement multiLineStrElem = new XMLElement("MultiLineString");
        // Each entry holds the ordinate array of one line string element.
        Object lineStringArr[] = SDOGeom.getOrdinatesOfElements();
        double ordArr[];
        for (int i=0 ; i<lineStringArr.length ; i++)
        {
            ordArr = (double [])lineStringArr[i];

            // Each part is rebuilt as a single line string with the parent's dimensions and SRID,
            // so getXMLLineString can read it like a type 2 geometry.
            multiLineStrElem.appendChild(getXMLLineString(
                JSDOGeometry.createLinearLineString(ordArr, SDOGeom.getDimensions(), SDOGeom.getSRID())));
        }

        return multiLineStrElem;
    }

    public static XMLElement getXMLRouteEdgeIDs(String edgeIDs, String eventStr)
    {
        // The event prefix is joined directly to "route_edge_ids" with no separator.
        return getXMLEdgeIDs(edgeIDs, eventStr + "route_edge_ids");
    }

    public static XMLElement getXMLSegmentEdgeIDs(String edgeIDs)
    {
        return getXMLEdgeIDs(edgeIDs, "segment_edge_ids");
    }

    /**
     * Wraps the edge id text in an edge_ids child of an element named elemName. The string is
     * stored as given, without parsing or validation.
     */
    public static XMLElement getXMLEdgeIDs(String edgeIDs, String elemName)
    {
        XMLElement geomElem = new XMLElement(elemName);

        XMLElement edgeIdsElem = new XMLElement("edge_ids");

        edgeIdsElem.appendChild(new XMLText(edgeIDs));

        geomElem.appendChild(edgeIdsElem);

        return geomElem;
    }
}
