/*
 * Geocodes inside this process: it builds a geocoder_config XML document from the database
 * settings and hands it to a GeocoderImpl. batchGeocode converts each client address to a server
 * address, runs the server's batch, and then converts every candidate back to a client address.
 * The lists keep the server's order.
 */
package oracle.spatial.geocoder.client;

import java.io.StringReader;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;
import oracle.xml.parser.v2.DOMParser;

/**
 * A geocoder client that geocodes in this process: it runs a geocoding server (GeocoderImpl) on
 * the geocoder schema reached with the given database settings.
 */
public class ThinClientGeocoder implements GeocoderClient {
    private GeocoderImpl server;

    public ThinClientGeocoder(String host, String port, String sid, String user,
                              String password, String mode) throws Exception {
        // Settings passed as null are left out of the database element rather than written as
        // empty attributes. load_db_parser_profiles is always set to true.
        String conf = "<geocoder_config><geocoder type=\"THIN_CLIENT\"><database" +
            attr("mode", mode) + attr("host", host) + attr("port", port) + attr("sid", sid) +
            attr("user", user) + attr("password", password) +
            " load_db_parser_profiles=\"true\"/></geocoder></geocoder_config>";
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(conf));
        server = new GeocoderImpl(new GeocoderConfigList(parser.getDocument()));
    }

    private static String attr(String name, String value) {
        if (value == null)
            return "";
        // The ampersand is escaped first so the entities added afterwards are not escaped again.
        // For example, a&"b becomes a&amp;&quot;b.
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;") + "\"";
    }

    public ArrayList batchGeocode(ArrayList addrs) throws LBSException {
        ArrayList in = new ArrayList(addrs.size());
        for (int i = 0; i < addrs.size(); i++)
            in.add(toServerAddress((GeocoderAddress) addrs.get(i)));
        // The conversion in both directions keeps positions, so result i is the candidate list for
        // out i.
        ArrayList out = server.batchGeocode(in);
        ArrayList result = new ArrayList(out.size());
        for (int i = 0; i < out.size(); i++) {
            ArrayList list = (ArrayList) out.get(i);
            ArrayList clientList = new ArrayList(list.size());
            for (int j = 0; j < list.size(); j++)
                clientList.add(((oracle.spatial.geocoder.common.GeocoderAddress) list.get(j))
                               .toClientGeocoderAddress());
            result.add(clientList);
        }
        return result;
    }

    /**
     * Copies the input fields of the client address. The unformatted lines are cloned so the
     * server cannot change the caller's array, while the coordinates array is passed on as the
     * same reference.
     */
    static oracle.spatial.geocoder.common.GeocoderAddress toServerAddress(GeocoderAddress c) {
        oracle.spatial.geocoder.common.GeocoderAddress a =
            new oracle.spatial.geocoder.common.GeocoderAddress();
        a.id = c.getId();
        a.name = c.name;
        a.houseNumber = c.houseNumber;
        a.street = c.street;
        a.settlement = c.settlement;
        a.municipality = c.municipality;
        a.order1 = c.order1;
        a.country = c.country;
        a.postalCode = c.postalCode;
        if (c.unformattedAddressLines != null)
            a.unformattedAddressLines = (String[]) c.unformattedAddressLines.clone();
        a.coordinates = c.coordinates;
        // A MatchMode object is built only when a mode name is given, so a null mode reaches the
        // server as null.
        if (c.getMatchMode() != null)
            a.matchMode = new MatchMode(c.getMatchMode());
        return a;
    }
}
