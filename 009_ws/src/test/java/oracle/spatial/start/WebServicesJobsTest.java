/*
 * Loads the ws, wfs and csw SQL scripts into the database opened by StubDatabase.openH2, starts
 * the web services in-process on a free port, then exercises them over HTTP. call and text send an
 * optional XML body and Basic credentials and return the response body for success and error
 * statuses alike. Several tests follow links the services publish, such as KML entry links, 3D
 * tile and texture links, capabilities GET links and schemaLocation imports, so a wrong URL fails
 * as well as a wrong answer. The conference test runs a two-user sequence whose steps must come in
 * order, then checks its rows from a second connection. The server and base URL are static and
 * shared by all tests.
 */
package oracle.spatial.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.stub.StubDatabase;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web services' jobs through HTTP against the started program (Start.start on a free port):
 * KML, XML proxy, SOAP (JAX-WS and the authenticated JAX-RPC conference), 3D, and
 * WFS/CSW by GET, on ws/ws-data.sql and the WFS and CSW test data.
 */
public class WebServicesJobsTest
{
  /**
   * Set once in start and stopped once in stop, after all tests.
   */
  static Server server;
  /**
   * Root URL of the deployed context; call prefixes it to every path starting with a slash.
   */
  static String base;

  @BeforeAll
  static void start() throws Exception
  {
    // The scripts run before the server starts, on a connection closed right after loading.
    try (Connection c = StubDatabase.openH2(null))
    {
      StubDatabase.runScript(c, "ws/ws-data.sql");
      StubDatabase.runScript(c, "wfs/wfs-data.sql");
      StubDatabase.runScript(c, "csw/records.sql");
    }
    int port;
    // Binding port 0 makes the OS choose a free port, whose number is kept after the socket
    // closes.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    server = Start.start(port);
    base = "http://localhost:" + port + "/SpatialWS-SpatialWS-context-root";
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  static byte[] call(String path, String body, String user) throws Exception
  {
    // Paths beginning with a slash get the base prefix; absolute URLs, such as followed links, are
    // used as given.
    HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("/") ? base + path : path).openConnection();
    // user is name:password, for example scott:tiger, sent Base64-encoded for Basic
    // authentication.
    if (user != null)
      c.setRequestProperty("Authorization", "Basic " +
        Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    // A body makes HttpURLConnection send a POST; the XML content type and empty SOAPAction go
    // with every body, plain XML included.
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setRequestProperty("SOAPAction", "\"\"");
      try (OutputStream out = c.getOutputStream())
      {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Statuses of 400 and above are read from the error stream so error pages reach the assertions
    // instead of raising an IOException; that stream can be null, hence the check below.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null)
      in.transferTo(bytes);
    return bytes.toByteArray();
  }

  static String text(String path, String body, String user) throws Exception
  {
    return new String(call(path, body, user), StandardCharsets.UTF_8);
  }

  /**
   * The mdsys namespace declaration, pasted into request roots.
   */
  static final String MDSYS = "xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"";

  @Test
  public void kmlEntryThenRegionsThenPlacemarks() throws Exception
  {
    // LOD=-1 asks for the entry document, whose link must carry the layer extent instead of the
    // zero BBOX sent.
    String entry = text("/kmlservlet?BBOX=0,0,0,0&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=-1", null, null);
    assertTrue(entry.contains("kmlservlet?BBOX=-71.1,42.3,-71.065,42.325&amp;TABLENAME=KML_PARCELS"), entry);
    // 3 parcels in the extent, more than 2: the four quarters as regions
    String lod0 = text("/kmlservlet?BBOX=-71.1,42.3,-71.065,42.325&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=0", null, null);
    // split with limit -1 keeps trailing empty strings, so the piece count minus one counts every
    // occurrence, including one at the very end.
    assertEquals(4, lod0.split("<Region>", -1).length - 1, lod0);
    assertTrue(!lod0.contains("<Polygon>"), lod0);
    // 1 parcel in this box, not more than 2: its placemark
    String lod1 = text("/kmlservlet?BBOX=-71.1,42.3,-71.08,42.31&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=1&LABEL=Parcel", null, null);
    assertEquals(1, lod1.split("<Placemark>", -1).length - 1, lod1);
    assertTrue(lod1.contains("<name>Parcel1</name>"), lod1);
  }

  @Test
  public void kmlEntryWithoutExtentReportsTheCause() throws Exception
  {
    // An unknown table must give a message naming it, not a NullPointerException trace.
    String missing = text("/kmlservlet?BBOX=0,0,0,0&TABLENAME=NO_SUCH_TABLE&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=-1", null, null);
    assertTrue(missing.contains("NO_SUCH_TABLE") && !missing.contains("NullPointerException"), missing);
    // A column with no geometry has no extent, and the message must name table and column.
    String noGeom = text("/kmlservlet?BBOX=0,0,0,0&TABLENAME=KML_PARCELS&COLUMNNAME=B_ID&GEOMETRYCOUNT=2&LOD=-1", null, null);
    assertTrue(noGeom.contains("No layer extent of KML_PARCELS.B_ID"), noGeom);
  }

  @Test
  public void xmlProxyReachesEachHandler() throws Exception
  {
    // Each request root must reach its own handler; an unrecognized root gets the SdoWsError
    // answer.
    assertTrue(text("/SpatialWSXmlServlet", "<mdsys:SdoTestRequest " + MDSYS + "/>", null).contains("SdoTestResponse"));
    assertTrue(text("/xmlwfsservlet", "<wfs:GetCapabilities service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>", null)
      .contains("<wfs:WFS_Capabilities"));
    assertTrue(text("/xmlcswservlet", "<csw:GetCapabilities service=\"CSW\" xmlns:csw=\"http://www.opengis.net/cat/csw\"/>", null)
      .contains("<csw:Capabilities"));
    assertTrue(text("/SpatialWSXmlServlet", "<x:Unknown xmlns:x=\"urn:x\"/>", null)
      .contains("<mdsys:SdoWsError>This request was not recognized.</mdsys:SdoWsError>"));
  }

  /**
   * Builds a JAX-RPC SOAP call: with no id it publishes a new conference for scott and jane
   * carrying a SdoTestRequest, and with an id it acts on that conference with an empty body.
   */
  static String conference(String user, String action, String id) throws Exception
  {
    String header = "<mdsys:SdoRequestHeader conference_action=\"" + action + "\"" +
      (id == null ? " conference_participants=\"scott jane\"/>" : " conference_id=\"" + id + "\"/>");
    String body = id == null ? "<mdsys:SdoRequestBody><mdsys:SdoTestRequest/></mdsys:SdoRequestBody>" : "<mdsys:SdoRequestBody/>";
    return text("/services/SdoWsService",
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sws=\"http://svrproxy.ws.spatial.oracle/\">" +
      "<soapenv:Body><sws:makeSpatialRequest><sws:request><mdsys:SdoRequest " + MDSYS + ">" + header + body +
      "</mdsys:SdoRequest></sws:request></sws:makeSpatialRequest></soapenv:Body></soapenv:Envelope>", user);
  }

  @Test
  public void soapEndpointsAndConferenceOfTwoUsers() throws Exception
  {
    // The JAX-WS port gets a WFS GetCapabilities and must return it inside the response element.
    String jaxws = text("/SpatialWSSoapHttpPort",
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" +
      "<sws:makeSpatialRequestElement xmlns:sws=\"http://svrproxy.ws.spatial.oracle/\">" +
      "<wfs:GetCapabilities service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>" +
      "</sws:makeSpatialRequestElement></soapenv:Body></soapenv:Envelope>", null);
    assertTrue(jaxws.contains("makeSpatialRequestResponseElement") && jaxws.contains("WFS_Capabilities"), jaxws);

    // The steps depend on order: publish yields the id, then inspect, both approvals, execute and
    // inspect result.
    String id = conferenceId(conference("scott:tiger", "Publish Request", null));
    String inspected = conference("jane:doe", "Inspect Request", id);
    assertTrue(inspected.contains("<mdsys:SdoTestRequest/>"), inspected);
    assertTrue(conference("scott:tiger", "Approve Request", id).contains("Approve Request"));
    // jane has not approved: refused, and the conference goes on
    assertTrue(conference("scott:tiger", "Execute Request", id).contains("Some participants have not yet approved."));
    assertTrue(conference("jane:doe", "Approve Request", id).contains("Approve Request"));
    assertTrue(conference("scott:tiger", "Execute Request", id).contains("Execute Request"));
    assertTrue(conference("jane:doe", "Inspect Result", id).contains("<mdsys:SdoTestResponse>"));
    // committed: another connection sees the conference's rows
    try (Connection c = StubDatabase.openH2(null);
         PreparedStatement ps = c.prepareStatement("select count(*) from sdo_ws_conference_participants" +
           " where conference_id = ? and has_approved = 1"))
    {
      // The id is bound as the digit string parsed from the publish reply.
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      // Both participants' approvals must be stored.
      assertEquals(2, rs.getInt(1));
    }
  }

  static String conferenceId(String published)
  {
    // The id is the digits of the first conference_id attribute in the reply.
    Matcher m = Pattern.compile("conference_id=\"(\\d+)\"").matcher(published);
    assertTrue(m.find(), published);
    return m.group(1);
  }

  @Test
  public void sceneTileStreamAndTexture() throws Exception
  {
    // The whole map request is URL-encoded as one parameter whose fields are separated by
    // semicolons.
    String scene = text("/rootrequestservlet?MAPREQUEST=" + URLEncoder.encode(
      "BBOX=0,0,300,200;THEMENAME=BUILDINGS;FORMAT=DOUBLE;LOD=1;DATASOURCE=VIS3D;LABEL=City", "UTF-8"), null, null);
    assertTrue(scene.contains("<Tile col=\"0\" count=\"3\""), scene);
    // The pattern keeps the link in its XML-escaped form, with &amp; between parameters.
    Matcher link = Pattern.compile("url=\"(defaultstreamservlet\\?BBOX=0.0,0.0,100.0,100.0&amp;FORMAT=DOUBLE&amp;LOD=1&amp;THEMENAME=BUILDINGS&amp;DATASOURCE=VIS3D)\"").matcher(scene);
    assertTrue(link.find(), scene);

    // the scene's link to a tile, followed: building 4 reaches into the next tile but belongs to
    // this one, the tile of its lower left corner
    URL tileUrl = new URL(new URL(base + "/rootrequestservlet"), link.group(1).replace("&amp;", "&"));
    // The tile is binary and is read in the order it was written: the theme name, then integers.
    DataInputStream tile = new DataInputStream(new ByteArrayInputStream(call(tileUrl.toString(), null, null)));
    assertEquals("BUILDINGS", tile.readUTF());
    assertEquals(1, tile.readInt());
    assertEquals(3, tile.readInt());
    assertEquals(3003, tile.readInt());
    // One int is ignored, then two counted blocks are skipped: a count of 4-byte values, then a
    // count of 8-byte values.
    tile.readInt();
    tile.skipBytes(4 * tile.readInt());
    tile.skipBytes(8 * tile.readInt());

    // the tile's link to the texture of building 1, followed
    byte[] texture = call(new URL(tileUrl, tile.readUTF()).toString(), null, null);
    // The texture must come back whole, checked by its length and first two bytes.
    assertEquals(22, texture.length);
    assertEquals((byte) 0xFF, texture[0]);
    assertEquals((byte) 0xD8, texture[1]);
  }

  /**
   * Follows each schema that the answer got from url names (schemaLocation of the answer, then
   * the imports of each schema reached): each answers with an XML Schema.
   */
  static void schemasAnswer(String url, String answer, Set<String> seen) throws Exception
  {
    // Visits every schemaLocation attribute in the document, not only the first.
    Matcher loc = Pattern.compile("schemaLocation=\"([^\"]*)\"").matcher(answer);
    while (loc.find())
    {
      // A schemaLocation holds either one URL or namespace and URL pairs; with pairs the URLs sit
      // at odd indices, so "ns1 a.xsd ns2 b.xsd" yields a.xsd and b.xsd.
      String[] v = loc.group(1).trim().split("\\s+");
      for (int i = v.length == 1 ? 0 : 1; i < v.length; i += 2)
      {
        // A relative location resolves against the URL of the document that named it, with &amp;
        // unescaped first.
        String xsd = new URL(new URL(url), v[i].replace("&amp;", "&")).toString();
        // Schemas on schemas.opengis.net are not fetched, and seen.add is false for a URL already
        // followed, which stops import cycles and repeat fetches across answers.
        if (xsd.startsWith("http://schemas.opengis.net/") || !seen.add(xsd))
          continue;
        String followed = text(xsd, null, null);
        // The schema may open with an XML declaration and comments, then must start a schema
        // element, with or without the xsd prefix.
        assertTrue(followed.matches("(?s)(<\\?xml[^>]*>)?\\s*(<!--.*?-->\\s*)*<(xsd:)?schema[\\s>].*"), xsd + ": " + followed);
        // Recurses on the followed schema so its own imports are checked too.
        schemasAnswer(xsd, followed, seen);
      }
    }
  }

  @Test
  public void wfsAndCswAnswersPublishLinksThatAnswer() throws Exception
  {
    // the capabilities' GET links (the 1.0.0 template offers GET for GetCapabilities alone)
    for (String version : new String[] {"1.0.0", "1.1.0"})
    {
      String caps = text("/xmlwfsservlet", "<wfs:GetCapabilities service=\"WFS\" version=\"" + version +
        "\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>", null);
      // Matches both the ows:Get xlink:href form of 1.1.0 and the Get onlineResource form of
      // 1.0.0.
      Matcher get = Pattern.compile("<(?:ows:)?Get (?:xlink:href|onlineResource)=\"([^\"]*)\"").matcher(caps);
      assertTrue(get.find(), caps);
      // A do-while, since the first find has already matched; every later GET link is followed
      // too.
      do
      {
        String followed = text(get.group(1) + "?request=GetCapabilities&service=WFS&version=" + version, null, null);
        assertTrue(followed.contains("WFS_Capabilities"), followed);
      } while (get.find());
    }
    // the schemas of feature answers, XSDs and exception reports of WFS and CSW, through the
    // proxy and by GET, with the imports of the OGC schemas served at xsds/
    String wfs = "service=\"WFS\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:myns=\"http://www.example.com/myns\"";
    String csw = "service=\"CSW\" version=\"2.0.0\" xmlns:csw=\"http://www.opengis.net/cat/csw\"";
    // Each entry is a path and an optional POST body; a null body means a GET with the path's
    // query string.
    String[][] answers = {
      {"/xmlwfsservlet", "<wfs:GetFeature version=\"1.1.0\" " + wfs + "><wfs:Query typeName=\"myns:ROADS\"/></wfs:GetFeature>"},
      {"/xmlwfsservlet", "<wfs:GetFeature version=\"1.0.0\" " + wfs + "><wfs:Query typeName=\"myns:RIVERS\"/></wfs:GetFeature>"},
      {"/SpatialWSXmlServlet", "<wfs:DescribeFeatureType version=\"1.0.0\" " + wfs + "><wfs:TypeName>myns:ROADS10</wfs:TypeName></wfs:DescribeFeatureType>"},
      {"/wfsservlet?request=GetFeature&service=WFS&version=1.1.0&typename=myns:ROADS&namespace=xmlns(myns=http://www.example.com/myns)", null},
      {"/xmlcswservlet", "<csw:GetRecords resultType=\"results\" " + csw + "><csw:Query typeNames=\"csw:Record\"><csw:ElementSetName>brief</csw:ElementSetName></csw:Query></csw:GetRecords>"},
      {"/xmlcswservlet", "<csw:GetRecords resultType=\"results\" " + csw + "><csw:Query typeNames=\"csw:None\"/></csw:GetRecords>"}
    };
    // One set across all answers, so each schema is fetched and checked only once.
    Set<String> seen = new HashSet<String>();
    for (String[] a : answers)
    {
      String answer = text(a[0], a[1], null);
      assertTrue(answer.contains("schemaLocation=\""), answer);
      // Relative locations in the answer resolve against the URL it came from.
      schemasAnswer(base + a[0], answer, seen);
    }
    // The GML base schema must have been reached through the imports served under xsds/.
    assertTrue(seen.contains(base + "/xsds/gml/3.1.1/base/gml.xsd"), seen.toString());
  }

  @Test
  public void wfsAndCswByGet() throws Exception
  {
    assertTrue(text("/wfsservlet?request=GetFeature&service=WFS&version=1.1.0&typename=myns:ROADS" +
      "&namespace=xmlns(myns=http://www.example.com/myns)", null, null).contains("Mill Road"));
    assertTrue(text("/cswservlet?request=GetCapabilities&service=CSW&version=2.0.0", null, null).contains("<csw:Capabilities"));
  }

  @Test
  public void wfsByGetUnderANamespaceWithUnprefixedOrNoTypeName() throws Exception
  {
    // Under the namespace parameter, an unprefixed type name and no type name at all must both
    // still return ROADS features.
    String get = "/wfsservlet?request=GetFeature&service=WFS&version=1.1.0&namespace=xmlns(myns=http://www.example.com/myns)";
    String unprefixed = text(get + "&typename=ROADS", null, null);
    assertTrue(unprefixed.contains("Mill Road"), unprefixed);
    String noType = text(get, null, null);
    assertTrue(noType.contains("Mill Road"), noType);
  }

  @Test
  public void wfsByGetWithUpperCaseBboxAndFilter() throws Exception
  {
    String roads = "/wfsservlet?request=GetFeature&service=WFS&version=1.1.0&typename=myns:ROADS" +
      "&namespace=xmlns(myns=http://www.example.com/myns)";
    // An upper-case BBOX of 25,25,55,40 must keep Mill Road and exclude Main Street.
    String inBox = text(roads + "&BBOX=25,25,55,40", null, null);
    assertTrue(inBox.contains("Mill Road") && !inBox.contains("Main Street"), inBox);
    // The whole filter document is URL-encoded as the value of the upper-case FILTER parameter.
    String named = text(roads + "&FILTER=" + URLEncoder.encode("<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\">" +
      "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName><ogc:Literal>Mill Road</ogc:Literal>" +
      "</ogc:PropertyIsEqualTo></ogc:Filter>", "UTF-8"), null, null);
    assertTrue(named.contains("Mill Road") && !named.contains("Main Street"), named);
  }

  @Test
  public void wfsDescribeFeatureTypeOfTwoTypesWithoutNamespace() throws Exception
  {
    // Two comma-separated type names with no namespace parameter; one schema must declare both
    // elements.
    String xsd = text("/wfsservlet?request=DescribeFeatureType&service=WFS&version=1.1.0&typename=myns:ROADS,myns:ROADS10", null, null);
    assertTrue(xsd.contains("targetNamespace=\"http://www.example.com/myns\"") &&
      xsd.contains("<xsd:element name=\"ROADS\"") && xsd.contains("<xsd:element name=\"ROADS10\""), xsd);
  }

  @Test
  public void kmlWithoutLod() throws Exception
  {
    // Without an LOD parameter the box's one parcel must still come back as a named placemark.
    String kml = text("/kmlservlet?BBOX=-71.1,42.3,-71.08,42.31&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LABEL=Parcel", null, null);
    assertTrue(kml.contains("<name>Parcel1</name>"), kml);
  }
}
