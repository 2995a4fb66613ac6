package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.handler.ConnectionAuthenticatorImpl;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * The WFS test data (wfs/wfs-data.sql: the feature table WFSUSER.ROADS and its
 * published feature types), loaded once into the stand-in database, and the
 * WFS cache loaded from it; run() sends a request document through WFSHandler,
 * as the web services' proxy does.
 */
class WFSTestData {
    static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";
    // the cache id WFSHandler uses when WSConfig.xml names none
    static final String CACHE_ID = "WFS_CACHE_ID1";
    static final String NS = "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\""
        + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:myns=\"http://www.example.com/myns\"";
    private static Connection conn = null;

    /**
     * One connection is shared by all tests. It is made once, and synchronized so parallel callers
     * do not open two. The data and the cache are loaded only on the first call, because later
     * calls return at once.
     */
    static synchronized Connection connection() throws Exception {
        if (conn != null)
            return conn;
        Class.forName("oracle.jdbc.OracleDriver");
        conn = DriverManager.getConnection(URL, "wfsuser", "wfsuser");
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("select count(*) from MDSYS.WFS_FeatureType$");
            rs.next();
            // Runs the script only when no feature type is registered, so a database loaded by an
            // earlier run is reused as it is.
            if (rs.getInt(1) == 0) {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                    WFSTestData.class.getResourceAsStream("/wfs/wfs-data.sql"), StandardCharsets.UTF_8));
                StringBuilder sql = new StringBuilder();
                // A statement ends at a line ending in ";", and the text from there on is dropped
                // before it is sent. Text after the last such line is never run. Lines starting
                // with "--" are skipped whole.
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("--"))
                        continue;
                    sql.append(line).append('\n');
                    if (line.endsWith(";")) {
                        st.execute(sql.substring(0, sql.lastIndexOf(";")));
                        sql.setLength(0);
                    }
                }
            }
        }
        // The script's rows are committed before the cache is read from them.
        conn.commit();
        CacheLoader.load(CACHE_ID, conn, false);
        return conn;
    }

    static CacheManager cache() throws Exception {
        connection();
        return CacheLoader.getCache(CACHE_ID);
    }

    /** The response of WFSHandler (the web services' handler of WFS requests) to the request, as text. */
    static String run(String request) throws Exception {
        Connection c = connection();
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(request));
        XMLElement root = (XMLElement)((XMLDocument)parser.getDocument()).getDocumentElement();
        // Makes sure the cache is loaded before WFSHandler looks it up under CACHE_ID.
        cache();
        Hashtable properties = new Hashtable();
        properties.put("SERVICE_URI_PREFIX", "http://localhost:8888/SpatialWS-SpatialWS-context-root");
        properties.put("WFS_GET_URI_PATTERN", "/wfsservlet");
        properties.put("SERVICE_URI_PATTERN", "/SpatialWSXmlServlet");
        Element out = new WFSHandler().makeSpatialRequest(root, new ConnectionAuthenticatorImpl("wfsuser"),
            (OracleConnection)c, properties);
        // the element itself: a hits answer is not attached to its document
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(text));
        return text.toString();
    }
}
