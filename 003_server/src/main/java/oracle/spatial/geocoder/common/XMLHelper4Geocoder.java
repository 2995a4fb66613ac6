/*
 * Converts between the geocoder's XML and GeocoderAddress objects using static methods with no
 * shared state. createGCAddrFromLocationNode reads one input_location through the attr and child
 * helpers. Those helpers treat an empty attribute as absent and match elements by local name.
 * toLocationXML and toGeocodeResponseXML build the text directly in a StringBuffer. Every optional
 * string attribute passes through append, which skips nulls and escapes markup characters, while
 * numbers are written as they are.
 */
package oracle.spatial.geocoder.common;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the geocoder's XML. An address is an input_location element:
 * <pre>
 *   &lt;input_location id="1" [longitude=".." latitude=".." [srid=".."]] [country=".."]
 *                   [match_mode=".."] [multimatch_number="n"]&gt;
 *     &lt;input_address [match_mode=".."]&gt;
 *       &lt;us_form1 street=".." lastline=".."/&gt;  or
 *       &lt;us_form2 name=".." street=".." city=".." state=".." zip_code=".."/&gt;  or
 *       &lt;gdf_form name=".." street=".." builtup_area=".." order1_area=".." postal_code=".."
 *                 country=".."/&gt;  or
 *       &lt;unformatted&gt;&lt;address_line value=".."/&gt;...&lt;/unformatted&gt;
 *     &lt;/input_address&gt;
 *   &lt;/input_location&gt;
 * </pre>
 * A request is a geocode_request holding an address_list of input_locations; the answer is a
 * geocode_response holding, for each input, a geocode element with its match elements.
 */
public class XMLHelper4Geocoder {

    /**
     * Builds the address of an input_location element (see the class comment). A location with
     * longitude and latitude is a reverse geocoding request.
     */
    public static GeocoderAddress createGCAddrFromLocationNode(XMLElement location) {
        GeocoderAddress addr = new GeocoderAddress();
        // An id that is not a number makes Long.parseLong throw NumberFormatException, which this
        // method does not catch; coordinates, srid and multimatch_number parse the same way.
        String v = attr(location, "id");
        if (v != null)
            addr.id = Long.parseLong(v);
        String lon = attr(location, "longitude");
        String lat = attr(location, "latitude");
        // Coordinates are kept only when both longitude and latitude are present, and one alone is
        // ignored. The srid travels as a third array entry, so its presence shows in the array
        // length: 2 without it, 3 with it.
        if (lon != null && lat != null) {
            String srid = attr(location, "srid");
            addr.coordinates = srid == null ? new double[2] : new double[3];
            addr.coordinates[0] = Double.parseDouble(lon);
            addr.coordinates[1] = Double.parseDouble(lat);
            if (srid != null)
                addr.coordinates[2] = Double.parseDouble(srid);
        }
        addr.country = attr(location, "country");
        // The location's match_mode is only remembered here, because an input_address match_mode
        // overrides it. The MatchMode object is built once, at the end.
        String mode = attr(location, "match_mode");
        v = attr(location, "multimatch_number");
        if (v != null)
            addr.nMultiMatch = Integer.parseInt(v);

        // Only the first input_address is read, and within it only the first form found in the
        // order tried below, so a us_form1 wins over a later gdf_form.
        Element input = child(location, "input_address");
        if (input != null) {
            if (attr(input, "match_mode") != null)
                mode = attr(input, "match_mode");
            Element form;
            if ((form = child(input, "us_form1")) != null) {
                addr.name = attr(form, "name");
                // us_form1 stays as two unformatted lines, street then lastline, for the parser to
                // split; either entry is null when its attribute is missing or empty.
                addr.unformattedAddressLines =
                    new String[] { attr(form, "street"), attr(form, "lastline") };
            } else if ((form = child(input, "us_form2")) != null) {
                addr.name = attr(form, "name");
                addr.street = attr(form, "street");
                addr.settlement = attr(form, "city");
                addr.order1 = attr(form, "state");
                addr.postalCode = attr(form, "zip_code");
            } else if ((form = child(input, "gdf_form")) != null) {
                addr.name = attr(form, "name");
                addr.street = attr(form, "street");
                addr.settlement = attr(form, "builtup_area");
                addr.order1 = attr(form, "order1_area");
                addr.postalCode = attr(form, "postal_code");
                // A non-empty country on gdf_form replaces the one taken from input_location.
                if (attr(form, "country") != null)
                    addr.country = attr(form, "country");
            } else if ((form = child(input, "unformatted")) != null) {
                ArrayList lines = new ArrayList();
                NodeList nl = form.getChildNodes();
                // Only address_line elements count; whitespace text and other children are
                // skipped. A missing value attribute yields an empty string from DOM getAttribute,
                // not null.
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n instanceof Element && "address_line".equals(local(n)))
                        lines.add(((Element) n).getAttribute("value"));
                }
                addr.unformattedAddressLines = (String[]) lines.toArray(new String[0]);
            }
        }
        // Without any match_mode the address keeps its own matchMode; an unknown name becomes
        // DEFAULT inside MatchMode.
        if (mode != null)
            addr.matchMode = new MatchMode(mode);
        return addr;
    }

    /**
     * Writes an address as an input_location element (the inverse of
     * createGCAddrFromLocationNode).
     */
    public static String toLocationXML(long id, String name, String street, String city,
                                       String region, String postalCode, String country,
                                       String[] lines, double[] coordinates, int srid,
                                       String matchMode) {
        StringBuffer sb = new StringBuffer("<input_location id=\"" + id + "\"");
        if (coordinates != null) {
            sb.append(" longitude=\"" + coordinates[0] + "\" latitude=\"" + coordinates[1] + "\"");
            // An srid of 0 means none, so the element carries no srid and the reader builds a
            // two-entry coordinate array.
            if (srid != 0)
                sb.append(" srid=\"" + srid + "\"");
        }
        append(sb, "country", country);
        append(sb, "match_mode", matchMode);
        sb.append(">");
        // Unformatted lines take precedence over the separate fields. A null line is written as an
        // empty value, so the reader gets back the same number of lines.
        if (lines != null) {
            sb.append("<input_address><unformatted>");
            for (int i = 0; i < lines.length; i++) {
                sb.append("<address_line");
                append(sb, "value", lines[i] == null ? "" : lines[i]);
                sb.append("/>");
            }
            sb.append("</unformatted></input_address>");
        } else if (coordinates == null) {
            sb.append("<input_address><gdf_form");
            append(sb, "name", name);
            append(sb, "street", street);
            append(sb, "builtup_area", city);
            append(sb, "order1_area", region);
            append(sb, "postal_code", postalCode);
            sb.append("/></input_address>");
        }
        return sb.append("</input_location>").toString();
    }

    /**
     * Writes the results of a batch (one list of GeocoderAddress per input) as a
     * geocode_response.
     */
    public static String toGeocodeResponseXML(ArrayList batch) {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<geocode_response>");
        for (int i = 0; i < batch.size(); i++) {
            ArrayList list = (ArrayList) batch.get(i);
            // Each inner list holds the candidates of one input, and the geocode id comes from its
            // first candidate. An empty list is written with id 0 and match_count 0.
            long id = list.isEmpty() ? 0 : ((GeocoderAddress) list.get(0)).id;
            sb.append("<geocode id=\"" + id + "\" match_count=\"" + list.size() + "\">");
            for (int j = 0; j < list.size(); j++) {
                GeocoderAddress a = (GeocoderAddress) list.get(j);
                // The sequence is the candidate's 0-based position in its list.
                sb.append("<match sequence=\"" + j + "\"");
                if (a.coordinates != null)
                    sb.append(" longitude=\"" + a.coordinates[0] + "\" latitude=\"" +
                              a.coordinates[1] + "\"");
                sb.append(" match_code=\"" + a.matchCode + "\"");
                append(sb, "error_message", a.errorMessage == null ? null : a.errorMessage.toString());
                append(sb, "match_mode", a.matchMode == null ? null : a.matchMode.name);
                sb.append("><output_address id=\"" + a.id + "\"");
                append(sb, "name", a.name);
                append(sb, "house_number", a.houseNumber);
                append(sb, "street", a.street);
                append(sb, "builtup_area", a.builtUpArea);
                append(sb, "settlement", a.settlement);
                append(sb, "municipality", a.municipality);
                append(sb, "order1_area", a.order1);
                append(sb, "country", a.country);
                append(sb, "postal_code", a.postalCode);
                // edge_id, percent, side and srid are always written, in Java's default string
                // form.
                sb.append(" edge_id=\"" + a.edgeId + "\" percent=\"" + a.percent + "\" side=\"" +
                          a.side + "\" srid=\"" + a.srid + "\"/></match>");
            }
            sb.append("</geocode>");
        }
        return sb.append("</geocode_response>").toString();
    }

    /**
     * Writes ' name="value"', or nothing for null, so optional attributes vanish. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. An empty string still writes name="", which attr
     * reads back as absent.
     */
    private static void append(StringBuffer sb, String name, String value) {
        if (value == null)
            return;
        sb.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        sb.append('"');
    }

    /** The attribute's value, or null when it is absent or empty. */
    public static String attr(Element e, String name) {
        String v = e.getAttribute(name);
        // DOM getAttribute returns an empty string for a missing attribute, so missing and empty
        // both become null, and callers need only one null check.
        return v == null || v.length() == 0 ? null : v;
    }

    /** The first child element of that name, or null. */
    public static Element child(Element e, String name) {
        NodeList nl = e.getChildNodes();
        // Only direct children are searched, not deeper descendants.
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element && name.equals(local(nl.item(i))))
                return (Element) nl.item(i);
        return null;
    }

    private static String local(Node n) {
        // getLocalName is null for nodes built without namespace support, so the node name is used
        // instead; for a prefixed name, that includes the prefix.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
