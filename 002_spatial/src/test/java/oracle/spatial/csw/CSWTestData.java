package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.stub.StubDatabase;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Test data of the CSW tests: the record type csw:Record with three records (csw/records.sql),
 * loaded once into the database stand-in, its cache, and requests and responses as XML.
 */
final class CSWTestData {
  static final String CSW = "xmlns:csw=\"http://www.opengis.net/cat/csw\" "
      + "xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\" "
      + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dct=\"http://purl.org/dc/terms/\"";

  private CSWTestData() {
  }

  /** A connection to the database stand-in, with the record type loaded. */
  static synchronized Connection connection() throws Exception {
    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:csw", "cswuser", "cswuser");
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM MDSYS.CSW_Record_Types$")) {
      // COUNT(*) always returns exactly one row, so next() needs no check.
      rs.next();
      if (rs.getInt(1) == 0) {
        try (InputStream in = CSWTestData.class.getResourceAsStream("/csw/records.sql")) {
          for (String sql : StubDatabase.statements(in, "csw/records.sql"))
            st.execute(sql);
        }
      }
    }
    return conn;
  }

  /** A new cache of the record type, loaded from the database (no sync thread). */
  static CSWCacheManager cache(Connection conn) throws Exception {
    // nanoTime gives each call its own cache id, so test classes never share a cache. The false
    // argument loads it without a sync thread.
    String id = "CSW_TEST_" + System.nanoTime();
    CSWCacheLoader.load(id, conn, false);
    return CSWCacheLoader.getCache(id);
  }

  /** A request of the given operation with the test namespaces declared. */
  static String csw(String op, String attrs, String body) {
    // CSW must be declared on the root element: queries and filters use the csw, ogc, gml, dc and
    // dct prefixes, and would not parse without them.
    return "<csw:" + op + " " + CSW + " service=\"CSW\" version=\"2.0.0\" " + attrs + ">" + body + "</csw:" + op + ">";
  }

  static XMLElement request(String xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return (XMLElement)p.getDocument().getDocumentElement();
  }

  /** Runs a request through CSWProcessor.processCSWRequest. */
  static XMLElement process(String xml, Connection conn, CSWCacheManager cache) throws Exception {
    // The same connection is passed for both connection parameters.
    return CSWProcessor.processCSWRequest(request(xml), conn, conn, cache, new CSWResultSetCache(),
        "http://localhost:8888/", "cswservlet", "SpatialWS-SpatialWS-context-root/xmlproxy");
  }

  /** The response of an operation request with the test namespaces, as text. */
  static String run(Connection conn, CSWCacheManager cache, String op, String attrs, String body) throws Exception {
    return text(process(csw(op, attrs, body), conn, cache));
  }

  /**
   * rest goes after ElementSetName: a constraint, a SortBy, or "" for all records.
   */
  static String query(String elementSet, String rest) {
    return "<csw:Query typeNames=\"csw:Record\"><csw:ElementSetName>" + elementSet + "</csw:ElementSetName>"
        + rest + "</csw:Query>";
  }

  static String filter(String f) {
    return "<csw:Constraint version=\"1.0.0\"><ogc:Filter>" + f + "</ogc:Filter></csw:Constraint>";
  }

  /** The dc:identifier values of a response, in order. */
  static List<String> ids(String out) {
    List<String> l = new ArrayList<>();
    // Captures the element text up to the next '<'. Attributes on dc:identifier are allowed, and
    // an empty identifier yields "".
    Matcher m = Pattern.compile("<dc:identifier[^>]*>([^<]*)<").matcher(out);
    while (m.find()) l.add(m.group(1));
    return l;
  }

  static String text(XMLElement e) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((XMLDocument)e.getOwnerDocument()).print(out, "UTF-8");
    return out.toString("UTF-8");
  }
}
