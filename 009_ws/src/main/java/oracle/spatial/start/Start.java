package oracle.spatial.start;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the program: Jetty on port 8888 (system property <code>port</code>) with the two web
 * applications from the WEB-INF/web.xml descriptors shipped in the main code, the route server at
 * <code>/routeserver</code> and the web services at
 * <code>/SpatialWS-SpatialWS-context-root</code>.
 */
public class Start
{
  public static final String[][] APPS = {
    {"/routeserver", "001_spatial/src/main/webapp"},
    {"/SpatialWS-SpatialWS-context-root", "009_ws/src/main/webapp"}
  };

  public static Server start(int port) throws Exception
  {
    // The SOAP endpoint casts the request DOM that JAXB builds to the XML parser's classes, so
    // the JDK's XML code must take its document factory from the setting from the first request.
    System.setProperty("jdk.xml.overrideDefaultParser", "true");
    System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "oracle.xml.jaxp.JXDocumentBuilderFactory");
    Server server = new Server(port);
    Configuration.ClassList.setServerDefault(server).addAfter(
      "org.eclipse.jetty.webapp.FragmentConfiguration",
      "org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    for (String[] app : APPS)
    {
      WebAppContext ctx = new WebAppContext();
      ctx.setContextPath(app[0]);
      ctx.setWar(new File(System.getProperty("basedir", "."), app[1]).getAbsolutePath());
      ctx.setParentLoaderPriority(true);
      ctx.setThrowUnavailableOnStartupException(false);
      contexts.addHandler(ctx);
    }
    server.setHandler(contexts);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    start(Integer.getInteger("port", 8888)).join();
  }
}
