package oracle.spatial.geocoder.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Geocodes the input_location elements of the geocode_request in parameter xml_request (as
 * HttpClientGeocoder sends it) with GeocoderImpl.batchGeocode and writes the geocode_response.
 * Init parameter geocoder_config_file names the geocoder configuration (see GeocoderConfigList),
 * relative to the web application's root unless absolute.
 */
public class GeocoderServlet extends HttpServlet {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderServlet");

    private GeocoderImpl geocoder = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String file = config.getInitParameter("geocoder_config_file").trim();
        if (!new File(file).isAbsolute() && getServletContext().getRealPath("/") != null)
            file = new File(getServletContext().getRealPath("/"), file).getPath();
        try {
            DOMParser parser = new DOMParser();
            FileInputStream in = new FileInputStream(file);
            try {
                parser.parse(in);
            } finally {
                in.close();
            }
            GeocoderConfigList configs = new GeocoderConfigList(parser.getDocument());
            configs.configFile = file;
            geocoder = new GeocoderImpl(configs);
        } catch (Exception e) {
            log.error(e);
            throw new ServletException("Geocoder configuration " + file + ": " + e.getMessage(), e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String xml = request.getParameter("xml_request");
        if (xml == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing xml_request");
            return;
        }
        String answer;
        try {
            DOMParser parser = new DOMParser();
            parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            parser.parse(new StringReader(xml));
            NodeList locations = parser.getDocument().getElementsByTagName("input_location");
            ArrayList addrs = new ArrayList();
            for (int i = 0; i < locations.getLength(); i++)
                addrs.add(XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement) locations.item(i)));
            answer = XMLHelper4Geocoder.toGeocodeResponseXML(geocoder.batchGeocode(addrs));
        } catch (Exception e) {
            log.error(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.getOutputStream().write(answer.getBytes("UTF-8"));
    }
}
