package oracle.spatial.start;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.ws.WSProperties;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the program: Jetty on port 8888 (system property <code>port</code>) with the two web
 * applications from the WEB-INF/web.xml descriptors shipped in the main code, the route server at
 * <code>/routeserver</code> and the web services at
 * <code>/SpatialWS-SpatialWS-context-root</code>, with the OGC schemas at the latter's
 * <code>xsds/</code>.
 */
public class Start
{
  /**
   * bindNames, schemas and fillXsdUrls use index 1 as the web services app, so keep its position.
   */
  public static final String[][] APPS = {
    {"/routeserver", "001_spatial/src/main/webapp"},
    {"/SpatialWS-SpatialWS-context-root", "009_ws/src/main/webapp"}
  };

  /**
   * JNDI names of the data sources the web services look up: the WFS and CSW admin connections
   * (WSConfig.xml), the KML connection, the pools of the proxy's handlers
   * (getConnectionJndiName) and the 3D data source VIS3D (DATASOURCE parameter, jdbc/ prefix).
   */
  public static final String[] DATA_SOURCES = {
    "jdbc/WFS_ADMIN_CONN_NAME", "jdbc/CSW_ADMIN_CONN_NAME", "jdbc/KML_CONN_NAME",
    "jdbc/WfsProxyConnectionCoreDS", "jdbc/CswProxyConnectionCoreDS",
    "jdbc/ConferenceProxyConnectionCoreDS", "jdbc/VIS3D"
  };

  /**
   * One file of each OGC schema package (pom.xml; each holds the GML, filter, OWS and XLink
   * schemas its WFS version imports): the packages' folders (gml/, filter/, ows/, wfs/, xlink/)
   * are served at the web services app's xsds/, where the XSD locations of WSConfig.xml point.
   */
  static final String[] SCHEMA_PACKAGES = {"wfs/1.0.0/WFS-basic.xsd", "wfs/1.1.0/wfs.xsd"};

  /**
   * Binds the data sources (all on the database stand-in, each a connection cache that hands out
   * logical connections, as the container's pools do) and the
   * java:comp/env/oracle/spatial/ws/publish_url_as/* entries from which the web services build
   * the URLs they publish (WSProperties.getProperties).
   */
  static void bindNames(Server server, int port) throws Exception
  {
    for (String name : DATA_SOURCES)
    {
      OracleDataSource ds = new OracleDataSource();
      ds.setConnectionCachingEnabled(true);
      // Creating the Resource binds ds under name in JNDI; the object itself is not kept.
      new Resource(name, ds);
    }
    String[][] publish = {
      {"host", "localhost"}, {"port", String.valueOf(port)}, {"protocol", "http"},
      {"contextPath", APPS[1][0]},
      {"servletPath/wfs", "/wfsservlet"}, {"servletPath/csw", "/cswservlet"},
      {"servletPath/ws", "/SpatialWSSoapHttpPort"},
      {"xmlservletPath/wfs", "/xmlwfsservlet"}, {"xmlservletPath/csw", "/xmlcswservlet"},
      {"xmlservletPath/ws", "/SpatialWSXmlServlet"}
    };
    for (String[] entry : publish)
      new EnvEntry(server, "oracle/spatial/ws/publish_url_as/" + entry[0], entry[1], false);
  }

  /**
   * The OGC schema packages' contents at the web services app's xsds/.
   */
  static ContextHandler schemas() throws Exception
  {
    String[] packages = new String[SCHEMA_PACKAGES.length];
    for (int i = 0; i < packages.length; i++)
    {
      // getResource returns null for a schema package missing from the class path, and this line
      // then throws NullPointerException.
      String file = Start.class.getClassLoader().getResource(SCHEMA_PACKAGES[i]).toString();
      // Cuts the file's path off its URL, leaving the package root: ".../wfs/1.1.0/wfs.xsd"
      // becomes ".../".
      packages[i] = file.substring(0, file.length() - SCHEMA_PACKAGES[i].length());
    }
    ResourceHandler files = new ResourceHandler();
    files.setDirectoriesListed(false);
    // Both roots are served as one tree. For a path in both packages, the first package wins.
    files.setBaseResource(new ResourceCollection(packages));
    ContextHandler xsds = new ContextHandler(APPS[1][0] + "/xsds");
    xsds.setHandler(files);
    return xsds;
  }

  /**
   * Fills in the XSD locations of WEB-INF/conf/WSConfig.xml, given there relative to the web
   * services app, with the running program's address: their readers take full URLs.
   */
  static void fillXsdUrls(int port) throws Exception
  {
    // basedir defaults to the working directory; the app paths in APPS are relative to it.
    WSProperties.setPath(new File(System.getProperty("basedir", "."),
      APPS[1][1] + "/WEB-INF/conf/WSConfig.xml").getAbsolutePath());
    Hashtable conf = WSProperties.getProperties();
    URL app = new URL("http://localhost:" + port + APPS[1][0] + "/");
    // Each value is resolved against the app's URL: a relative location becomes a full URL under
    // the context path, and an absolute one stays as it is.
    for (String key : new String[] {"WFS_XSD_DIR", "GML3_XSD_DIR", "WFS_EX_XSD_DIR", "CSW_XSD_DIR", "CSW_EX_XSD_DIR"})
      conf.put(key, new URL(app, (String) conf.get(key)).toString());
  }

  public static Server start(int port) throws Exception
  {
    // The SOAP endpoint casts the request DOM that JAXB builds to the XML parser's classes, so
    // the JDK's XML code must take its document factory from the setting from the first request.
    System.setProperty("jdk.xml.overrideDefaultParser", "true");
    System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "oracle.xml.jaxp.JXDocumentBuilderFactory");
    Server server = new Server(port);
    // Adds the JNDI configurations after FragmentConfiguration, so the web apps see the bound
    // names under java:comp/env.
    Configuration.ClassList.setServerDefault(server).addAfter(
      "org.eclipse.jetty.webapp.FragmentConfiguration",
      "org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    // Names and XSD URLs must be in place before server.start deploys the apps.
    bindNames(server, port);
    fillXsdUrls(port);
    // the users of the web services app (HTTP BASIC login, realm SpatialWS)
    server.addBean(new HashLoginService("SpatialWS", new File(System.getProperty("basedir", "."),
      APPS[1][1] + "/WEB-INF/conf/realm.properties").getAbsolutePath()));
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    for (String[] app : APPS)
    {
      WebAppContext ctx = new WebAppContext();
      ctx.setContextPath(app[0]);
      ctx.setWar(new File(System.getProperty("basedir", "."), app[1]).getAbsolutePath());
      // Parent loader first, so the apps use this program's classes, including the WSProperties
      // values filled in above and the XML parser setting.
      ctx.setParentLoaderPriority(true);
      // An app that fails to start does not stop the server or the other app.
      ctx.setThrowUnavailableOnStartupException(false);
      contexts.addHandler(ctx);
    }
    // Its context path is longer than the app's, so requests under xsds/ go to this handler.
    contexts.addHandler(schemas());
    server.setHandler(contexts);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    // The port defaults to 8888. join blocks until the server stops.
    start(Integer.getInteger("port", 8888)).join();
  }
}
