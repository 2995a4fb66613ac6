package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The geocoder configuration: a document whose root holds one geocoder element per database
 * (see GeocoderConfig), for example
 * <pre>
 * &lt;geocoder_config&gt;
 *   &lt;geocoder&gt;
 *     &lt;database mode="thin" host="localhost" port="1521" sid="orcl" user="geocoder"
 *               password="geocoder" load_db_parser_profiles="true"/&gt;
 *     &lt;parameters cache_admin="true" cache_postcode="false"/&gt;
 *   &lt;/geocoder&gt;
 * &lt;/geocoder_config&gt;
 * </pre>
 * A geocoder element rejected with severity 50 or less is skipped.
 */
public class GeocoderConfigList {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfigList");

    /** the file the configuration was read from, if any */
    public String configFile = null;
    public XMLDocument configXML = null;
    public ArrayList geocoderConfigList = new ArrayList();

    public GeocoderConfigList(XMLDocument doc) throws Exception {
        configXML = doc;
        NodeList nl = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            if (n.getNodeType() != Node.ELEMENT_NODE || !name.equals("geocoder"))
                continue;
            try {
                geocoderConfigList.add(new GeocoderConfig((XMLNode) n));
            } catch (GeocoderException e) {
                if (e.severityLevel > 50)
                    throw e;
                log.warn(e.getMessage());
            }
        }
    }
}
