package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.geocoder.server.GeocoderServlet;
import oracle.spatial.geocoder.server.GeocoderTestData;
import oracle.jdbc.stub.StubDatabase;
import oracle.spatial.security.ChecksumHelper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The route server jobs through RouteServerServlet as a client calls it: the /routeserver web
 * application of 001_spatial/src/main/webapp in Jetty, xml_request sent by GET or POST, on the
 * network of router/router-data.sql (see oracle.spatial.router.ndm.RouterTestData): a grid of
 * roads 0.01 degree apart, Alpha St along its south row with edges 1 to 7 going east.
 */
public class RouteServerServletTest
{
  static Server server;
  static String url;

  /* great circle distance in meters, as the router computes its link costs */
  static double dist(double x1, double y1, double x2, double y2)
  {
    double r = Math.PI / 180;
    return Math.acos(Math.sin(y1 * r) * Math.sin(y2 * r) +
                     Math.cos(y1 * r) * Math.cos(y2 * r) * Math.cos((x2 - x1) * r)) * 6.3712E06;
  }

  /* length of a grid road along row j and along a column */
  static final double L0 = dist(-122.50, 37.70, -122.49, 37.70);
  /**
   * Row 1 lies further north, where meridians are closer, so L1 is a little shorter than L0; V is
   * the same in every column.
   */
  static final double L1 = dist(-122.50, 37.71, -122.49, 37.71);
  static final double V = dist(-122.50, 37.70, -122.50, 37.71);

  @BeforeAll
  static void start() throws Exception
  {
    // The script is run only on an empty node table, so a database that already holds the data
    // does not get it twice.
    try (Connection conn = StubDatabase.openH2(null))
    {
      ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM node");
      rs.next();
      if (rs.getInt(1) == 0)
        StubDatabase.runScript(conn, "router/router-data.sql");
    }
    // basedir is the module root when the build sets it, otherwise the working directory.
    server = startWebApp(new File(System.getProperty("basedir", "."), "001_spatial/src/main/webapp"));
    url = servletUrl(server);
  }

  /** Jetty on a free port with the /routeserver web application in directory war. */
  static Server startWebApp(File war) throws Exception
  {
    // Port 0 lets Jetty pick a free port; servletUrl reads back the one it got.
    Server s = new Server(0);
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/routeserver");
    ctx.setWar(war.getAbsolutePath());
    // Classes are looked up on the test's class path first, so the web application uses the same
    // classes as the test.
    ctx.setParentLoaderPriority(true);
    s.setHandler(ctx);
    s.start();
    return s;
  }

  static String servletUrl(Server s)
  {
    return "http://localhost:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort() +
           "/routeserver/servlet/RouteServerServlet";
  }

  /** A copy of the shipped web application (its web.xml) in a new directory, with edits. */
  static File webAppCopy(String... regexAndReplacement) throws Exception
  {
    File root = Files.createTempDirectory("routeserver").toFile();
    File webXml = new File(root, "WEB-INF/web.xml");
    webXml.getParentFile().mkdirs();
    // Only web.xml is copied; regexAndReplacement holds pairs, and each pattern replaces only its
    // first match.
    String text = new String(Files.readAllBytes(
      new File(System.getProperty("basedir", "."), "001_spatial/src/main/webapp/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
    for (int i = 0; i < regexAndReplacement.length; i += 2)
      text = text.replaceFirst(regexAndReplacement[i], regexAndReplacement[i + 1]);
    Files.write(webXml.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return root;
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  static String post(String xml) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream os = c.getOutputStream())
    {
      os.write(("xml_request=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    }
    return read(c);
  }

  static String get(String xml) throws Exception
  {
    return read((HttpURLConnection) new URL(url + "?xml_request=" + URLEncoder.encode(xml, "UTF-8")).openConnection());
  }

  static String read(HttpURLConnection c) throws Exception
  {
    // Error documents also come back with status 200, which errors() relies on.
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
  }

  static Document doc(String xml) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
             .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String xp(Document d, String path) throws Exception
  {
    return XPathFactory.newInstance().newXPath().evaluate(path, d);
  }

  static String loc(String tag, int id, long edge, double percent)
  {
    // Side R puts every stop on the right of its edge.
    return "<" + tag + "><pre_geocoded_location id=\"" + id + "\"><edge_id>" + edge + "</edge_id><percent>" +
           percent + "</percent><side>R</side></pre_geocoded_location></" + tag + ">";
  }

  /** Route with a stop, distances in meters, edge ids and directions; fastest and shortest. */
  @Test
  public void route() throws Exception
  {
    String xml = post("<route_request id=\"7\" pre_geocoded_locations=\"true\" distance_unit=\"meter\" time_unit=\"second\"" +
                      " return_route_edge_ids=\"true\" return_driving_directions=\"true\" return_route_geometry=\"true\">" +
                      loc("start_location", 1, 1, 0.5) + loc("location", 2, 2, 0.5) + loc("end_location", 3, 4, 0.5) +
                      "</route_request>");
    Document d = doc(xml);
    assertEquals("7", xp(d, "/route_response/route/@id"), xml);
    // From the middle of edge 1 to the middle of edge 4: half a road, two roads, half a road, 3
    // road lengths in all.
    assertEquals(3 * L0, Double.parseDouble(xp(d, "/route_response/route/@distance")), 0.5, xml);
    // All four edges are local roads at 13 m/s.
    assertEquals(3 * L0 / 13, Double.parseDouble(xp(d, "/route_response/route/@time")), 0.1, xml);
    assertEquals("1, 2, 3, 4", xp(d, "/route_response/route/route_edge_ids/edge_ids").trim(), xml);
    assertEquals("2", xp(d, "count(/route_response/route/subroute)"), xml);
    // the sub routes' edge ids and geometry went into the route's and were not asked for themselves
    assertEquals("0", xp(d, "count(//subroute_edge_ids | //subroute_geometry)"), xml);
    assertEquals("Start out on Alpha St", xp(d, "/route_response/route/subroute[2]/segment[1]/@instruction"), xml);
    // from the middle of edge 1 to the middle of edge 4: 3 road lengths east
    String[] c = xp(d, "/route_response/route/route_geometry/LineString/coordinates").trim().split("[ ,]+");
    // The middle of edge 1 is -122.495, and that of edge 4, from -122.47 to -122.46, is -122.465.
    assertEquals(-122.495, Double.parseDouble(c[0]), 1e-6, xml);
    assertEquals(-122.465, Double.parseDouble(c[c.length - 2]), 1e-6, xml);

    // to Echo St (edge 33): the fastest route takes the highway I-80 (16, 17, 18), the shortest not
    String to33 = loc("start_location", 1, 1, 0.5) + loc("end_location", 2, 33, 0.5) + "</route_request>";
    Document fast = doc(post("<route_request id=\"8\" pre_geocoded_locations=\"true\" return_route_edge_ids=\"true\"" +
                             " route_preference=\"fastest\">" + to33));
    Document shortest = doc(post("<route_request id=\"8\" pre_geocoded_locations=\"true\" return_route_edge_ids=\"true\"" +
                                 " route_preference=\"shortest\">" + to33));
    // North on 2nd Ave (106, 107) to I-80 at 29 m/s, east on 16 to 18, north on 5th Ave (123,
    // 124), then east on Echo St to edge 33.
    assertEquals("1, 106, 107, 16, 17, 18, 123, 124, 33", xp(fast, "/route_response/route/route_edge_ids/edge_ids").trim());
    assertTrue(!xp(shortest, "/route_response/route/route_edge_ids/edge_ids").contains("17"));
    assertTrue(Double.parseDouble(xp(fast, "/route_response/route/@time")) <
               Double.parseDouble(xp(shortest, "/route_response/route/@time")));
  }

  /**
   * A truck higher than the 3.5 m limit of edge 3 goes round it by Bravo St, north up 2nd Ave
   * (106) and back south down 4th Ave (-116); Bravo St, further north, is a little shorter.
   */
  @Test
  public void truckRoute() throws Exception
  {
    String req = "<route_request id=\"8\" pre_geocoded_locations=\"true\" distance_unit=\"meter\"" +
                 " return_route_edge_ids=\"true\" return_driving_directions=\"true\"" +
                 " vehicle_type=\"truck\" truck_height=\"14\" truck_weight=\"20\">" +
                 loc("start_location", 1, 1, 0.5) + loc("end_location", 3, 4, 0.5) + "</route_request>";
    Document d = doc(post(req));
    // Half of edge 1 and of edge 4, up and down one column road (2 V), and two Bravo St roads (2
    // L1).
    assertEquals(L0 + 2 * L1 + 2 * V, Double.parseDouble(xp(d, "/route_response/route/@distance")), 0.05);
    assertEquals("1, 106, 9, 10, -116, 4", xp(d, "/route_response/route/route_edge_ids/edge_ids").trim());
    assertEquals("Start out on Alpha St|Turn LEFT onto 2nd Ave|Turn RIGHT onto Bravo St|Turn RIGHT onto 4th Ave|" +
                 "Turn LEFT onto Alpha St", String.join("|",
                   xp(d, "/route_response/route/segment[1]/@instruction"), xp(d, "/route_response/route/segment[2]/@instruction"),
                   xp(d, "/route_response/route/segment[3]/@instruction"), xp(d, "/route_response/route/segment[4]/@instruction"),
                   xp(d, "/route_response/route/segment[5]/@instruction")));
  }

  /** From the middle of edge 1 east to its end and back on -1: the U-turn is a step of its own. */
  @Test
  public void uTurnStep() throws Exception
  {
    Document d = doc(post("<route_request id=\"5\" pre_geocoded_locations=\"true\" return_route_edge_ids=\"true\"" +
                          " return_driving_directions=\"true\">" +
                          loc("start_location", 1, 1, 0.5) + loc("end_location", 2, -1, 0.5) + "</route_request>"));
    assertEquals("1, -1", xp(d, "/route_response/route/route_edge_ids/edge_ids").trim());
    assertEquals("Start out on Alpha St|Make a U-turn onto Alpha St",
                 xp(d, "/route_response/route/segment[1]/@instruction") + "|" +
                 xp(d, "/route_response/route/segment[2]/@instruction"));
  }

  /** Batch route, sorted by distance, an unreachable end (the island) and a cutoff. */
  @Test
  public void batchRoute() throws Exception
  {
    String ends = loc("end_location", 10, 7, 0.5) + loc("end_location", 11, 310, 0.5) + loc("end_location", 12, 4, 0.5);
    Document d = doc(get("<batch_route_request id=\"9\" pre_geocoded_locations=\"true\" distance_unit=\"meter\"" +
                         " sort_by_distance=\"true\">" + loc("start_location", 1, 1, 0.5) + ends + "</batch_route_request>"));
    // Sorted by distance: end 12 at 3 road lengths comes before end 10 at 6 (half of edge 1, edges
    // 2 to 6, half of edge 7).
    assertEquals("12", xp(d, "/batch_route_response/route[1]/@id"));
    assertEquals(3 * L0, Double.parseDouble(xp(d, "/batch_route_response/route[1]/@distance")), 0.5);
    assertEquals("10", xp(d, "/batch_route_response/route[2]/@id"));
    assertEquals(6 * L0, Double.parseDouble(xp(d, "/batch_route_response/route[2]/@distance")), 0.5);
    // The island end (edge 310) cannot be reached from the grid and is reported as an error
    // instead of a route.
    assertEquals("11", xp(d, "/batch_route_response/router_error/@id"));
    assertEquals("21", xp(d, "/batch_route_response/router_error/@error_code"));

    d = doc(post("<batch_route_request id=\"9\" pre_geocoded_locations=\"true\" distance_unit=\"km\"" +
                 " cutoff_distance=\"4\">" + loc("start_location", 1, 1, 0.5) + ends + "</batch_route_request>"));
    // With L0 about 880 m, end 12 at about 2.6 km is within 4 km and end 10 at about 5.3 km is
    // not; the unreachable end is left out as well.
    assertEquals("1", xp(d, "count(/batch_route_response/*)"));
    assertEquals("12", xp(d, "/batch_route_response/route/@id"));
  }

  /**
   * A "!"-prefixed password in web.xml is rewritten there in encoded form at init; after a
   * destroy, a second init in the same JVM decodes it and serves requests.
   */
  @Test
  public void passwordRewriteAndRestart() throws Exception
  {
    // The leading "!" marks the password as plain text, to be encoded at init.
    File root = webAppCopy("(routeserver_schema_password</param-name>\\s*<param-value>)router<", "$1!router<");
    File webXml = new File(root, "WEB-INF/web.xml");

    // The second run starts from the web.xml the first run rewrote, so it reads the encoded form.
    for (int run = 0; run < 2; run++)
    {
      Server s = startWebApp(root);
      try
      {
        Matcher m = Pattern.compile("routeserver_schema_password</param-name>\\s*<param-value>([^<]*)<")
                      .matcher(new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8));
        assertTrue(m.find());
        assertTrue(m.group(1).length() >= 32, m.group(1));
        assertEquals("router", ChecksumHelper.decAsc(m.group(1)));

        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl(s) + "?xml_request=" + URLEncoder.encode(
          "<route_request id=\"1\" pre_geocoded_locations=\"true\">" + loc("start_location", 1, 1, 0.5) +
          loc("end_location", 2, 2, 0.5) + "</route_request>", "UTF-8")).openConnection();
        Document d = doc(read(c));
        // With no distance_unit the distance comes back in miles; 1609.3 m to the mile turns it
        // back into meters.
        assertEquals(L0, Double.parseDouble(xp(d, "/route_response/route/@distance")) * 1609.3, 0.5);
      }
      finally
      {
        s.stop();
      }
    }
  }

  /**
   * Stops given as longitude and latitude, geocoded through geocoder_type httpclient by the
   * geocoder's GeocoderServlet (on the sample town of geocoder/geocoder-data.sql) onto the
   * middle of edges 1 and 4, just south of Alpha St, that is on its right side.
   */
  @Test
  public void routeWithHttpClientGeocoder() throws Exception
  {
    GeocoderTestData.load();
    Server gc = new Server(0);
    ServletContextHandler gctx = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(new GeocoderServlet());
    holder.setInitParameter("geocoder_config_file",
      new File(RouteServerServletTest.class.getResource("/geocoder/geocoder_config.xml").toURI()).getPath());
    gctx.addServlet(holder, "/geocoder/gcserver");
    gc.setHandler(gctx);
    gc.start();
    Server s = null;
    try
    {
      s = startWebApp(webAppCopy(
        "(geocoder_type</param-name>\\s*<param-value>)[^<]*<", "$1httpclient<",
        "(geocoder_http_url</param-name>\\s*<param-value>)[^<]*<",
        "$1http://localhost:" + ((ServerConnector) gc.getConnectors()[0]).getLocalPort() + "/geocoder/gcserver<"));
      HttpURLConnection c = (HttpURLConnection) new URL(servletUrl(s)).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream())
      {
        os.write(("xml_request=" + URLEncoder.encode(
          "<route_request id=\"4\" distance_unit=\"meter\" return_route_edge_ids=\"true\">" +
          "<start_location><input_location id=\"1\" longitude=\"-122.495\" latitude=\"37.6999\"/></start_location>" +
          "<end_location><input_location id=\"2\" longitude=\"-122.465\" latitude=\"37.6999\"/></end_location>" +
          "</route_request>", "UTF-8")).getBytes(StandardCharsets.UTF_8));
      }
      String xml = read(c);
      Document d = doc(xml);
      assertEquals("1, 2, 3, 4", xp(d, "/route_response/route/route_edge_ids/edge_ids").trim(), xml);
      assertEquals(3 * L0, Double.parseDouble(xp(d, "/route_response/route/@distance")), 0.5, xml);
    }
    finally
    {
      // s is still null when the route server did not start.
      if (s != null)
        s.stop();
      gc.stop();
    }
  }

  /** The error documents of a malformed request and of an edge the router does not know. */
  @Test
  public void errors() throws Exception
  {
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                 "<RouteServerException>[RSE-0201: cannot parse your xml request.]</RouteServerException>",
                 post("<route_request id=\"1\">"));
    // Edge 99999 is not in the network, in either direction.
    String xml = post("<route_request id=\"1\" pre_geocoded_locations=\"true\">" + loc("start_location", 5, 99999, 0.5) +
                      loc("end_location", 6, 4, 0.5) + "</route_request>");
    assertTrue(xml.contains("<RoutingEngineException>[REE-0112: For location 5,neither positive nor negative edge " +
                            "exists in router schema for geocoder edge_id 99999]</RoutingEngineException>"), xml);
  }
}
