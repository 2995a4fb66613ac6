/*
 * Turns client addresses into one XML geocode_request, posts it as the form field xml_request to a
 * geocoder servlet, and parses the geocode_response back into client GeocoderAddress objects. The
 * URL and proxy set in the constructor are the only state, and every batchGeocode call reuses
 * them. Transport failures surface as RemoteException. An HTTP error status, and an answer that
 * cannot be parsed, surface as LBSException.
 */
package oracle.spatial.geocoder.client;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A geocoder client that posts the addresses as an XML geocode_request (form parameter
 * xml_request) to a geocoder servlet and reads its geocode_response, optionally through an HTTP
 * proxy.
 */
public class HttpClientGeocoder implements GeocoderClient {
    private URL url;
    /**
     * Left as NO_PROXY unless the constructor is given a proxy host, so openConnection(proxy) goes
     * direct by default.
     */
    private Proxy proxy = Proxy.NO_PROXY;

    /**
     * proxyHost null means no proxy; a proxyPort below 0 means port 80.
     */
    public HttpClientGeocoder(String url, String proxyHost, int proxyPort) throws IOException {
        // A malformed URL fails here, in the constructor, rather than on the first geocode call.
        this.url = new URL(url);
        if (proxyHost != null)
            proxy = new Proxy(Proxy.Type.HTTP,
                              new InetSocketAddress(proxyHost, proxyPort < 0 ? 80 : proxyPort));
    }

    public ArrayList batchGeocode(ArrayList addrs) throws LBSException, RemoteException {
        // Each address becomes one location element. The order of the addresses follows the list,
        // and each carries its own id so a match can be tied back to its input.
        StringBuffer req = new StringBuffer("<geocode_request><address_list>");
        for (int i = 0; i < addrs.size(); i++) {
            GeocoderAddress a = (GeocoderAddress) addrs.get(i);
            req.append(XMLHelper4Geocoder.toLocationXML(a.getId(), a.name, a.street, a.settlement,
                a.order1, a.postalCode, a.country, a.unformattedAddressLines, a.coordinates, a.srid,
                a.getMatchMode()));
        }
        req.append("</address_list></geocode_request>");

        byte[] answer;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            // The whole XML document is URL-encoded in UTF-8 and sent as the value of one form
            // field, which is what the application/x-www-form-urlencoded content type above
            // declares.
            out.write(("xml_request=" + URLEncoder.encode(req.toString(), "UTF-8")).getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // A status of 400 or more has its body on the error stream, which may be null. In that
            // case the loop below reads nothing and the answer stays empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; in != null && (n = in.read(b)) > 0; )
                buf.write(b, 0, n);
            if (in != null)
                in.close();
            answer = buf.toByteArray();
            // The body is read before this check so the server's error text can be put into the
            // exception message.
            if (status >= 400) {
                LBSException e = new LBSException("Geocoder server answered " + status + ": " +
                                                  new String(answer, "UTF-8"));
                e.severityLevel = 100;
                e.subComponent = "HttpClientGeocoder";
                throw e;
            }
        } catch (IOException e) {
            // Any I/O failure, whether connecting, writing or reading, becomes a RemoteException
            // that names the URL.
            throw new RemoteException("Cannot reach the geocoder server " + url, e);
        }

        ArrayList result = new ArrayList();
        try {
            DOMParser parser = new DOMParser();
            parser.parse(new ByteArrayInputStream(answer));
            // One candidate list is built per geocode element, in the order of the response
            // document, and each list holds its match elements in document order.
            NodeList geocodes = parser.getDocument().getElementsByTagName("geocode");
            for (int i = 0; i < geocodes.getLength(); i++) {
                NodeList matches = ((Element) geocodes.item(i)).getElementsByTagName("match");
                ArrayList list = new ArrayList();
                for (int j = 0; j < matches.getLength(); j++)
                    list.add(readMatch((Element) matches.item(j)));
                result.add(list);
            }
        } catch (Exception e) {
            // This also catches number-format errors from readMatch. For example, an
            // output_address without an edge_id attribute yields an empty string, Long.parseLong
            // fails, and the whole batch fails.
            throw new LBSException("Cannot read the geocoder server's answer", e);
        }
        return result;
    }

    private static GeocoderAddress readMatch(Element match) {
        GeocoderAddress a = new GeocoderAddress();
        Element o = XMLHelper4Geocoder.child(match, "output_address");
        a.setId(Long.parseLong(o.getAttribute("id")));
        a.matchCode = Integer.parseInt(match.getAttribute("match_code"));
        a.errorMessage = XMLHelper4Geocoder.attr(match, "error_message");
        a.setMatchMode(XMLHelper4Geocoder.attr(match, "match_mode"));
        // Coordinates are set only when a longitude attribute is present, and a latitude is then
        // assumed to be present too.
        if (XMLHelper4Geocoder.attr(match, "longitude") != null)
            a.coordinates = new double[] { Double.parseDouble(match.getAttribute("longitude")),
                                           Double.parseDouble(match.getAttribute("latitude")) };
        a.name = XMLHelper4Geocoder.attr(o, "name");
        a.houseNumber = XMLHelper4Geocoder.attr(o, "house_number");
        a.street = XMLHelper4Geocoder.attr(o, "street");
        a.settlement = XMLHelper4Geocoder.attr(o, "settlement");
        // When the server gives no settlement, the builtup_area attribute fills that field
        // instead.
        if (a.settlement == null)
            a.settlement = XMLHelper4Geocoder.attr(o, "builtup_area");
        a.municipality = XMLHelper4Geocoder.attr(o, "municipality");
        a.order1 = XMLHelper4Geocoder.attr(o, "order1_area");
        a.country = XMLHelper4Geocoder.attr(o, "country");
        a.postalCode = XMLHelper4Geocoder.attr(o, "postal_code");
        a.setEdgeId(Long.parseLong(o.getAttribute("edge_id")));
        a.setPercent(Double.parseDouble(o.getAttribute("percent")));
        // Only the first character of the side attribute is kept, so an empty side attribute
        // throws.
        a.setSide(o.getAttribute("side").charAt(0));
        a.srid = Integer.parseInt(o.getAttribute("srid"));
        return a;
    }
}
