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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.stub.StubDatabase;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web services' jobs through HTTP against the started program (Start.start on a free port):
 * X1 KML, X2 XML proxy, X3 SOAP (JAX-WS and the authenticated JAX-RPC conference), X4 3D, and
 * WFS/CSW by GET, on ws/ws-data.sql and the WFS and CSW test data.
 */
public class WebServicesJobsTest
{
  static Server server;
  static String base;

  @BeforeAll
  static void start() throws Exception
  {
    try (Connection c = StubDatabase.openH2(null))
    {
      StubDatabase.runScript(c, "ws/ws-data.sql");
      StubDatabase.runScript(c, "wfs/wfs-data.sql");
      StubDatabase.runScript(c, "csw/records.sql");
    }
    int port;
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
    HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("/") ? base + path : path).openConnection();
    if (user != null)
      c.setRequestProperty("Authorization", "Basic " +
        Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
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

  static final String MDSYS = "xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"";

  @Test
  public void kmlEntryThenRegionsThenPlacemarks() throws Exception
  {
    String entry = text("/kmlservlet?BBOX=0,0,0,0&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=-1", null, null);
    assertTrue(entry.contains("kmlservlet?BBOX=-71.1,42.3,-71.065,42.325&amp;TABLENAME=KML_PARCELS"), entry);
    // 3 parcels in the extent, more than 2: the four quarters as regions
    String lod0 = text("/kmlservlet?BBOX=-71.1,42.3,-71.065,42.325&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=0", null, null);
    assertEquals(4, lod0.split("<Region>", -1).length - 1, lod0);
    assertTrue(!lod0.contains("<Polygon>"), lod0);
    // 1 parcel in this box, not more than 2: its placemark
    String lod1 = text("/kmlservlet?BBOX=-71.1,42.3,-71.08,42.31&TABLENAME=KML_PARCELS&COLUMNNAME=GEOM&GEOMETRYCOUNT=2&LOD=1&LABEL=Parcel", null, null);
    assertEquals(1, lod1.split("<Placemark>", -1).length - 1, lod1);
    assertTrue(lod1.contains("<name>Parcel1</name>"), lod1);
  }

  @Test
  public void xmlProxyReachesEachHandler() throws Exception
  {
    assertTrue(text("/SpatialWSXmlServlet", "<mdsys:SdoTestRequest " + MDSYS + "/>", null).contains("SdoTestResponse"));
    assertTrue(text("/xmlwfsservlet", "<wfs:GetCapabilities service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>", null)
      .contains("<wfs:WFS_Capabilities"));
    assertTrue(text("/xmlcswservlet", "<csw:GetCapabilities service=\"CSW\" xmlns:csw=\"http://www.opengis.net/cat/csw\"/>", null)
      .contains("<csw:Capabilities"));
    assertTrue(text("/SpatialWSXmlServlet", "<x:Unknown xmlns:x=\"urn:x\"/>", null)
      .contains("<mdsys:SdoWsError>This request was not recognized.</mdsys:SdoWsError>"));
  }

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
    String jaxws = text("/SpatialWSSoapHttpPort",
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" +
      "<sws:makeSpatialRequestElement xmlns:sws=\"http://svrproxy.ws.spatial.oracle/\">" +
      "<wfs:GetCapabilities service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>" +
      "</sws:makeSpatialRequestElement></soapenv:Body></soapenv:Envelope>", null);
    assertTrue(jaxws.contains("makeSpatialRequestResponseElement") && jaxws.contains("WFS_Capabilities"), jaxws);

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
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
    }
  }

  static String conferenceId(String published)
  {
    Matcher m = Pattern.compile("conference_id=\"(\\d+)\"").matcher(published);
    assertTrue(m.find(), published);
    return m.group(1);
  }

  @Test
  public void sceneTileStreamAndTexture() throws Exception
  {
    String scene = text("/rootrequestservlet?MAPREQUEST=" + URLEncoder.encode(
      "BBOX=0,0,300,200;THEMENAME=BUILDINGS;FORMAT=DOUBLE;LOD=1;DATASOURCE=VIS3D;LABEL=City", "UTF-8"), null, null);
    assertTrue(scene.contains("<Tile col=\"0\" count=\"3\""), scene);
    Matcher link = Pattern.compile("url=\"(defaultstreamservlet\\?BBOX=0.0,0.0,100.0,100.0&amp;FORMAT=DOUBLE&amp;LOD=1&amp;THEMENAME=BUILDINGS&amp;DATASOURCE=VIS3D)\"").matcher(scene);
    assertTrue(link.find(), scene);

    // the scene's link to a tile, followed: building 4 reaches into the next tile but belongs to
    // this one, the tile of its lower left corner
    URL tileUrl = new URL(new URL(base + "/rootrequestservlet"), link.group(1).replace("&amp;", "&"));
    DataInputStream tile = new DataInputStream(new ByteArrayInputStream(call(tileUrl.toString(), null, null)));
    assertEquals("BUILDINGS", tile.readUTF());
    assertEquals(1, tile.readInt());
    assertEquals(3, tile.readInt());
    assertEquals(3003, tile.readInt());
    tile.readInt();
    tile.skipBytes(4 * tile.readInt());
    tile.skipBytes(8 * tile.readInt());

    // the tile's link to the texture of building 1, followed
    byte[] texture = call(new URL(tileUrl, tile.readUTF()).toString(), null, null);
    assertEquals(22, texture.length);
    assertEquals((byte) 0xFF, texture[0]);
    assertEquals((byte) 0xD8, texture[1]);
  }

  @Test
  public void wfsAnswerOfTheXmlProxyPublishesGetLinkThatAnswers() throws Exception
  {
    String caps = text("/xmlwfsservlet", "<wfs:GetCapabilities service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"/>", null);
    Matcher get = Pattern.compile("<ows:Get xlink:href=\"([^\"]*)\"").matcher(caps);
    assertTrue(get.find(), caps);
    String followed = text(get.group(1) + "?request=GetCapabilities&service=WFS&version=1.1.0", null, null);
    assertTrue(followed.contains("<wfs:WFS_Capabilities"), followed);
  }

  @Test
  public void wfsAndCswByGet() throws Exception
  {
    assertTrue(text("/wfsservlet?request=GetFeature&service=WFS&version=1.1.0&typename=myns:ROADS" +
      "&namespace=xmlns(myns=http://www.example.com/myns)", null, null).contains("Mill Road"));
    assertTrue(text("/cswservlet?request=GetCapabilities&service=CSW&version=2.0.0", null, null).contains("<csw:Capabilities"));
  }
}
