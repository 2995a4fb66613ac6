/*
 * Serves XML routing requests over HTTP, backed by a RouteServer and an optional geocoder client
 * that are both built once in init from servlet init parameters. Before anything is built, init
 * rewrites any "!"-prefixed password back into WEB-INF/web.xml through Dimmer, decodes long
 * passwords and sets up logging; a route server failure throws UnavailableException. doGet and
 * doPost pass the xml_request parameter to takeXMLRequestAndReturnResponse, which parses it and
 * dispatches on its root element to the single-route or batch-route handler. Those handlers
 * geocode addresses with one batch call, answer with an error element when an address is
 * unmatched, and otherwise route and serialize the result.
 */
package oracle.spatial.router.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.client.GeocoderClient;
import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.util.Dimmer;
import oracle.spatial.router.util.RouterVersion;
import oracle.spatial.security.ChecksumHelper;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.InputSource;

public class RouteServerServlet extends HttpServlet {

  /**
   * Created only in init and shared by all requests to both handlers; init fails with
   * UnavailableException rather than leave it unset.
   */
  private RouteServer        routeserver   = null;
  /**
   * Stays null when geocoder_type is "none" or geocoder setup throws, in which case any request
   * that still needs geocoding fails with RSE-0204.
   */
  private GeocoderClient     geocoder      = null;
  /**
   * Applied to every address just before it is batch-geocoded; stays null when the geocoder is
   * disabled.
   */
  private String             geocoderMatchMode = null;
  static Logger              log = Logger.getLogger("oracle.spatial.router.server.RouteServerServlet");
  /**
   * Always ends with the file separator once init has run, so relative names such as
   * "WEB-INF/web.xml" can be appended directly.
   */
  String rootPath = null;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    rootPath = config.getServletContext().getRealPath("/");
    // Without the trailing separator, "/app" + "WEB-INF/web.xml" would become
    // "/appWEB-INF/web.xml".
    if (!rootPath.endsWith(File.separator))
      rootPath += File.separator;

    // trim() on a missing parameter throws NullPointerException, so both password parameters must
    // be present in the deployment descriptor; the same holds for every trimmed parameter below.
    String routerServerPassword = config.getInitParameter("routeserver_schema_password").trim();
    String geocoderServerPassword = config.getInitParameter("geocoder_schema_password").trim();

    if (routerServerPassword.startsWith("!") || geocoderServerPassword.startsWith("!")) {
      String pwdLeft = null;
      String iFileName = rootPath + "WEB-INF/web.xml";

      try {
        Dimmer sdim = new Dimmer(iFileName);
        boolean error = false;

        if (routerServerPassword.startsWith("!")) {
          // pwdLeft carries the rewritten file text; the geocoder call below receives it, so both
          // rewrites end up in a single write of web.xml.
          pwdLeft = sdim.rewritePasswd("routeserver_schema_password",
                                       routerServerPassword, null);

          // A null result for the router password makes the geocoder password skip its rewrite,
          // though its "!" is then still in place.
          if (pwdLeft == null)
            error = true;

          // Drops the leading "!" so the rest is used as the password for this run, e.g. "!secret"
          // becomes "secret".
          routerServerPassword =
              routerServerPassword.substring(1, routerServerPassword.length());
        }

        if (!error && geocoderServerPassword.startsWith("!")) {
          pwdLeft = sdim.rewritePasswd("geocoder_schema_password", geocoderServerPassword, pwdLeft);
          geocoderServerPassword =
              geocoderServerPassword.substring(1, geocoderServerPassword.length());
        }

        // web.xml is overwritten in full with the returned text; with no text the file is left as
        // it is.
        if (pwdLeft != null) {
          FileWriter sysOut = new FileWriter(iFileName);
          sysOut.write(pwdLeft);
          sysOut.flush();
          sysOut.close();
        } else
          log.error("Password obfuscation failed!!!");
      } catch (Exception e) {
        // Any failure here is only logged, and init continues with whatever password values it has
        // at this point.
        log.error(e);
        e.printStackTrace();
      }

    }

    // if passwords are ascii values, decrypt them
    if (routerServerPassword.length() >= 32) {
      // Values shorter than 32 characters are used exactly as given.
      routerServerPassword = ChecksumHelper.decAsc(routerServerPassword);
    }
    if (geocoderServerPassword.length() >= 32) {
      geocoderServerPassword = ChecksumHelper.decAsc(geocoderServerPassword);
    }

    String jdbcConnectString = config.getInitParameter("routeserver_schema_jdbc_connect_string").trim();
    String routeserverSchemaUsername = config.getInitParameter("routeserver_schema_username").trim();
    String routeserverNetworkName    = config.getInitParameter("routeserver_network_name").trim();
    String routeserverConnectionCacheMinLimit = config.getInitParameter("routeserver_schema_connection_cache_min_limit").trim();
    String routeserverConnectionCacheMaxLimit = config.getInitParameter("routeserver_schema_connection_cache_max_limit").trim();

    String geocoderType             = config.getInitParameter("geocoder_type").trim();

    String logFileName              = config.getInitParameter("log_filename").trim();
    String logLevelString           = config.getInitParameter("log_level").trim();
    String logThreadNameString      = config.getInitParameter("log_thread_name").trim();
    String logTimeString            = config.getInitParameter("log_time").trim();

    String maxSpeedLimit            = config.getInitParameter("max_speed_limit").trim();
    String partitionCacheSizeLimit  = config.getInitParameter("partition_cache_size_limit").trim();
    String highwayPenalty           = config.getInitParameter("highway_cost_multiplier").trim();
    String drivingSide              = config.getInitParameter("driving_side").trim();
    String language                 = config.getInitParameter("language").trim();
    String distanceFunctionType     = config.getInitParameter("distance_function_type").trim();
    String partitionTableName       = config.getInitParameter("partition_table_name").trim();
    config.getInitParameter("long_ids").trim();

    // Optional parameter; falls back to "25", which is later parsed as a float for the route
    // server.
    String roadRadius               = config.getInitParameter("local_road_threshold");
    if (roadRadius != null) {
      roadRadius = roadRadius.trim();
    } else {
      roadRadius = "25";
    }

    // Optional parameter; a blank value is turned into null so the route server is given no
    // container data source.
    String cds                 = config.getInitParameter("container_ds");
    if (cds != null) {
      cds = cds.trim();
      if (cds.length() == 0) {
        cds = null;
      }
    }

    // set up logging
    try {
      // Logging is configured only here, after the password step, so messages logged above go out
      // under whatever configuration Logger had before.
      setupLogging(rootPath, logFileName, logLevelString, logThreadNameString, logTimeString);
    } catch (IOException e) {
      System.err.println("Oracle RouteServer could not set up logging: " + e);
      e.printStackTrace(System.err);
    }


    // An empty connect string is only logged; init still passes it on, and any failure surfaces
    // when the route server is built.
    if (jdbcConnectString.length() == 0) {
      log.error("Invalid routeserver_schema_jdbc_connect_string found in " +
                rootPath + "WEB-INF/web.xml");
    }

    // initialize the geocoder unless it is disabled
    if (!geocoderType.equalsIgnoreCase("none")) {
      // Every geocoder failure, including a missing parameter, is caught below, leaving geocoder
      // null while init goes on.
      try {
        // Read only when the geocoder is enabled, so a disabled geocoder leaves the match mode
        // null.
        geocoderMatchMode = config.getInitParameter("geocoder_match_mode").trim();
        if (geocoderType.equalsIgnoreCase("httpclient")) {
          String url = config.getInitParameter("geocoder_http_url").trim();
          String host = config.getInitParameter("geocoder_http_proxy_host");
          if (host != null) {
            host = host.trim();
            if (host.length() == 0)
              host = null;
          }
          // Stays -1 when the proxy port is absent or not numeric, since the catch swallows both
          // the NullPointerException and the NumberFormatException.
          int port = -1;
          try {
            port = Integer.parseInt(config.getInitParameter("geocoder_http_proxy_port").trim());
          } catch (Exception e) {
            ;
          }

          geocoder = new HttpClientGeocoder(url, host, port);
        } else {
          // Any geocoder_type other than "none" or "httpclient" selects the thin client, which
          // uses the schema connection parameters and the password processed above.
          String h = config.getInitParameter("geocoder_schema_host").trim();
          String p = config.getInitParameter("geocoder_schema_port").trim();
          String s = config.getInitParameter("geocoder_schema_sid").trim();
          String u = config.getInitParameter("geocoder_schema_username").trim();
          String m = config.getInitParameter("geocoder_schema_mode").trim();

          geocoder =
              new ThinClientGeocoder(h, p, s, u, geocoderServerPassword, m);
        }
      } catch (Exception e) {
        System.err.println("Oracle RouteServer could not initialize " +
        "geocoder.");
        log.error("Geocoder initialization failed.");
        log.error(e);
        geocoder = null;
      }
    }

    try {
      // Parsing happens inline, so a malformed number or an empty driving_side (charAt(0) throws)
      // is caught below and turned into UnavailableException. Only the first character of
      // driving_side is used.
      routeserver = new RouteServerImplementation(jdbcConnectString,
          routeserverSchemaUsername,
          routerServerPassword,
          routeserverNetworkName,
          cds,//this option allows using CDS instead of JDBC (if not null)
          Integer.
          parseInt(routeserverConnectionCacheMinLimit),
          Integer.
          parseInt(routeserverConnectionCacheMaxLimit),
          Short.parseShort(maxSpeedLimit),
          Integer.parseInt(partitionCacheSizeLimit),
          Float.parseFloat(highwayPenalty),
          Float.parseFloat(roadRadius),
          drivingSide.charAt(0),
          language,
          distanceFunctionType,
          partitionTableName);
    } catch (Exception e) {
      System.err.println("Exception caught while trying to initialize " +
      "Oracle RouteServer");
      e.printStackTrace(System.err);
      // Throwing UnavailableException keeps the container from putting this servlet into service
      // with no route server.
      throw new UnavailableException(
      "Exception caught during Oracle RouteServer initialization.");
    }

    log.info("\n    Oracle RouteServer version " +
        RouterVersion.getRouterVersion() + " (data version " +
        RouterVersion.getRouterDataVersion() + ") successfully initialized.");
  }

  private static void setupLogging(String rootPath,
                                   String logFileName,
                                   String logLevelString,
                                   String logThreadNameString,
                                   String logTimeString) throws IOException
  {
    // An empty name resolves to rootPath + "log/RouteServer.log", a name starting with the
    // separator is used as an absolute path, and anything else is relative to rootPath; e.g.
    // "logs/rs.log" with root "/app/" gives "/app/logs/rs.log".
    String logFilePath = null;
    if (logFileName.length() == 0) {
      logFilePath = rootPath + "log/RouteServer.log";
    } else if (logFileName.startsWith(File.separator)) {
      logFilePath = logFileName;
    } else {
      logFilePath = rootPath + logFileName;
    }

    Properties props = new Properties();
    props.setProperty("log_level", logLevelString);
    props.setProperty("log_thread_name", logThreadNameString);
    props.setProperty("log_time", logTimeString);


    // Resetting to System.err first and then adding the file means each message goes to both
    // streams.
    Logger.setGlobalOutputStream(System.err);


    // Opens in append mode with autoflush; a missing directory makes this throw, which init
    // reports on System.err without failing startup.
    Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(logFilePath, true), true));

    // The level, thread-name and time settings take effect only here, after the streams are in
    // place.
    Logger.readGlobalConfig(props);
  }


  public void destroy() {
    System.err.println("BEGIN RouteServerServlet.destroy()");
    // Only the references are dropped; no close method is called on either object.
    routeserver = null;
    geocoder = null;
    System.err.println("END   RouteServerServlet.destroy()");
  }

  public String getServletInfo() {
    return ("Oracle RouteServer");
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // accept the XML request from a GET as well as a POST
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // When the parameter is missing, nothing is written and the response body stays empty.
    String xmlString = request.getParameter("xml_request");

    // set character encoding and content type
    response.setContentType("text/xml; charset=UTF-8");
    try
    {
        response.setCharacterEncoding("UTF-8");
    }
    catch (Exception e)
    {
        // ignored if the container does not support setCharacterEncoding
    }

    // run request, marshall results and add to response
    PrintWriter out = response.getWriter();

    // Catching Throwable means errors as well as exceptions become an XML error body rather than a
    // container error page.
    try {

      if (null != xmlString) {
        out.
            println(takeXMLRequestAndReturnResponse(xmlString));
      }

    } catch (Throwable e) {
      reportException(out, e);
    } finally {
      out.close();
    }
  }

  /**
   * Convert an Exception to an error response and log it.
   */
  public static void reportException(PrintWriter out, Throwable e) {
    // RouteServerException and RoutingEngineException send only their message; any other Throwable
    // sends its whole stack trace, captured through sw. The text is entity-escaped so it cannot
    // break the surrounding XML element.
    StringWriter sw = new StringWriter(4 * 1024);
    PrintWriter  pw = new PrintWriter(sw);
    try {
      String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      String errorResponse = null;

      if (e instanceof RouteServerException) {
        // A null message makes the StringBuffer constructor throw, which lands in the catch below,
        // so only the stack trace is printed and no error body is written.
        StringBuffer errorMsg = processXMLEntities(new StringBuffer(e.getMessage()));
        errorResponse = header + "<RouteServerException>" + errorMsg.toString() + "</RouteServerException>";
      } else if (e instanceof RoutingEngineException) {
        StringBuffer errorMsg = processXMLEntities(new StringBuffer(e.getMessage()));
        errorResponse = header + "<RoutingEngineException>" + errorMsg.toString() + "</RoutingEngineException>";
      } else {
        e.printStackTrace(pw);
        StringBuffer errorMsg = processXMLEntities(new StringBuffer(sw.toString()));
        errorResponse = header + "<generic_error>" + errorMsg.toString() + "</generic_error>";
      }

      log.error(errorResponse);

      out.println(errorResponse);


    } catch (Exception ex) {
      e.printStackTrace();
    } finally {
      // The caller's writer is closed here as well as in doPost; closing a PrintWriter a second
      // time has no effect.
      try {
        out.close();
        sw.close();
        pw.close();
      }
      catch (Exception ex) {}
    }
  }



  /**
   * Modifies the buffer in place and returns that same buffer. Each loop rescans from the start
   * after every replacement and replaces one character with its entity, e.g. a<b"c becomes
   * a&lt;b&quot;c. The entities it inserts contain none of the four characters handled here, so
   * later loops never touch earlier output.
   */
  public static StringBuffer processXMLEntities(StringBuffer xml) {
    int index = 0;

    String xmlString = xml.toString();

    while ((index = xmlString.indexOf("<")) >= 0) {
      xml.replace(index, index + 1, "&lt;");
      xmlString = xml.toString();
    }

    while ((index = xmlString.indexOf(">")) >= 0) {
      xml.replace(index, index + 1, "&gt;");
      xmlString = xml.toString();
    }

    while ((index = xmlString.indexOf("\"")) >= 0) {
      xml.replace(index, index + 1, "&quot;");
      xmlString = xml.toString();
    }

    while ((index = xmlString.indexOf("\'")) >= 0) {
      xml.replace(index, index + 1, "&apos;");
      xmlString = xml.toString();
    }

    return xml;

  }

  /**
   * parse the string into an xml document object and return the object.
   *
   */
  private static XMLDocument parse(String xmlStr) throws RouteServerException {
    DOMParser parser = null;
    parser = new DOMParser();
    StringReader strReader = new StringReader(xmlStr);
    // Validation is off, so a request only needs to be well formed, not valid against a schema.
    parser.setValidationMode(false);
    // never resolve external entities
    parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    try {
      // Any parse failure is reported only as RSE-0201; the detail goes to the stack trace on
      // standard error.
      parser.parse(strReader);
      return (parser.getDocument());
    } catch (Exception e) {
      e.printStackTrace();
      throw new RouteServerException("[RSE-0201: cannot parse your xml request.]");
    } finally {
      strReader.close();
    }
  }

  /**
   * take in a xml request
   * @param xmlRequest
   * @return a xml string
   */
  public String takeXMLRequestAndReturnResponse(String xmlRequest) throws
      Exception {

    XMLDocument requestDoc = null;
    // Parse errors leave before the try below, so they arrive as RSE-0201 rather than RSE-0203.
    requestDoc = parse(xmlRequest);
    String ret = null;

    try {
      // Only the root element decides the handler; any other root is rejected with RSE-0202.
      if (requestDoc.selectSingleNode("/route_request") != null) {
        ret = this.processRouteRequest(requestDoc);
      } else if (requestDoc.selectSingleNode("/batch_route_request") != null) {
        ret = this.processBatchRouteRequest(requestDoc);
      } else
        throw new RouteServerException(
        "[RSE-0202: Oracle RouteServer only understands route_request and batch_route_request]");
    } catch (XSLException xe) {
      throw new RouteServerException("[RSE-0203: cannot traverse xml request doc]");
    }
    return ret;
  }

  private boolean isEmptyMatchList(ArrayList ga) {
    // Judges the whole list by its first candidate alone, so the list must hold at least one entry
    // or get(0) throws.
    GeocoderAddress addr = (GeocoderAddress) ga.get(0);
    return !addr.isMatched();
  }

  public String processRouteRequest(XMLDocument xmlDoc)
    throws LBSException, RemoteException, RouteServerException
  {
    RouteRequest routeRequest = null;
    String xmlOutString = null;

    routeRequest = XMLHelper4Router.convert(xmlDoc);
    // Pre-geocoded requests skip this whole block and go straight to routing.
    if(!routeRequest.preGeocodedLocations){
      // E.g. two intermediate locations give 4 inputs: start, intermediate 0, intermediate 1, end.
      int numberGeocodingInputs = routeRequest.intermediateLocations.length + 2; // start, intermediate, end
      ArrayList inputAddresses = null;
      ArrayList outputAddresses = null;

      if (this.geocoder == null) {
        throw new RouteServerException(
            "[RSE-0204: Geocoder Not Initialized]");
      }

      int nIndex = 0;
      // Inputs are added in the order start, intermediates, end, and the results are read back by
      // position in that same order.
      inputAddresses = new ArrayList(numberGeocodingInputs);
      routeRequest.startLocation.setMatchMode(geocoderMatchMode);
      inputAddresses.add((Object)routeRequest.startLocation);
      for(nIndex=0; nIndex<numberGeocodingInputs-2; ++nIndex){
        routeRequest.getIntermediateLocation(nIndex).setMatchMode(geocoderMatchMode);
        inputAddresses.add((Object)routeRequest.getIntermediateLocation(nIndex));
      }
      routeRequest.endLocation.setMatchMode(geocoderMatchMode);
      inputAddresses.add((Object)routeRequest.endLocation);

      outputAddresses = this.geocoder.batchGeocode(inputAddresses);
      if(outputAddresses == null){
        throw new RouteServerException(
            "[RSE-0205: null response from Geocoder!!]");
      } else if(outputAddresses.size() != numberGeocodingInputs) {
        throw new RouteServerException(
            "[RSE-0206: Unexpected output format from Geocoder!!!]");
      }
      for(nIndex=0; nIndex<numberGeocodingInputs; ++nIndex) {
        long lInputId = ((GeocoderAddress)((ArrayList)outputAddresses.get(nIndex)).get(0)).getId();
        if(isEmptyMatchList((ArrayList)outputAddresses.get(nIndex)))
        {
          // Index 0 (start) gives "1", the last index (end) gives "2", and any index in between
          // gives "3"; with 4 inputs, index 2 yields "3" and index 3 yields "2". The first
          // unmatched address ends the request without routing.
          String errCode = nIndex == 0 ? "1" : (nIndex < numberGeocodingInputs - 1 ? "3" : "2");
          xmlOutString = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                         "<route_response id=\"" + routeRequest.id + "\">" +
                         "<router_error id=\"" + String.valueOf(lInputId) + "\" " +
                         "error_code=\"" + errCode + "\" error_msg=\"" +
                         "input_location " + String.valueOf(lInputId) +
                         " could not be geocoded\"/>" +
                         "</route_response>";

          return xmlOutString;
        }
      }
      nIndex = 0;
      // Each request address is replaced by the first candidate of its result list. Intermediates
      // are stored at nIndex-1 because output index 0 is the start; the loop leaves nIndex at the
      // last index, the end.
      routeRequest.startLocation = (GeocoderAddress)((ArrayList)outputAddresses.get(nIndex++)).get(0);
      for(; nIndex<numberGeocodingInputs-1; ++nIndex)
      {
        routeRequest.intermediateLocations[nIndex-1] = (GeocoderAddress)((ArrayList)outputAddresses.get(nIndex)).get(0);
      }
      routeRequest.endLocation = (GeocoderAddress)((ArrayList)outputAddresses.get(nIndex)).get(0);
    }

    // Both paths meet here: the route server computes the route and the helper serializes it to
    // XML.
    xmlOutString = XMLHelper4Router.reverse(routeserver.route(routeRequest));

    return xmlOutString;
  }

  public String processBatchRouteRequest(XMLDocument xmlDoc)
    throws LBSException, RemoteException, RouteServerException
  {
    long beginMethod = System.currentTimeMillis();

    BatchRouteRequest batchRouteRequest = null;
    String xmlOutString = null;

    batchRouteRequest = XMLHelper4BatchRouter.convert(xmlDoc);
    if (batchRouteRequest.preGeocodedLocations) {
      // locations are already geocoded. set the error codes only
      batchRouteRequest.errorCodeArray = new int[batchRouteRequest.endLocations.length];
      for(int j=0; j<batchRouteRequest.errorCodeArray.length; j++) {
        batchRouteRequest.errorCodeArray[j] = 0;
      }
    } else {
      int nIndex = 0;
      ArrayList inputAddresses = null;
      ArrayList outputAddresses = null;

      if (this.geocoder == null) {
        throw new RouteServerException( "[RSE-0204: Geocoder Not Initialized]");
      }

      // The start is added first, followed by each end location in order, so output index i+1
      // belongs to end location i.
      inputAddresses = new ArrayList(batchRouteRequest.endLocations.length + 1);
      batchRouteRequest.startLocation.setMatchMode(geocoderMatchMode);
      inputAddresses.add((Object)batchRouteRequest.startLocation);
      for(nIndex=0; nIndex<batchRouteRequest.endLocations.length; ++nIndex) {
        batchRouteRequest.endLocations[nIndex].setMatchMode(geocoderMatchMode);
        inputAddresses.add((Object)batchRouteRequest.endLocations[nIndex]);
      }
      long start = System.currentTimeMillis();
      outputAddresses = this.geocoder.batchGeocode(inputAddresses);
      long end = System.currentTimeMillis();
      log.debug("                                       ");
      log.debug("Milliseconds to batchGeocode(): " + (end-start));
      log.debug("                                       ");
      if(outputAddresses == null){
        throw new RouteServerException("[RSE-0205: null response from Geocoder!!]");
      } else if(outputAddresses.size() < 2) {
        throw new RouteServerException("[RSE-0206: Unexpected output format from Geocoder!!!]");
      }
      // An unmatched start stops the whole batch with error code 1, and no route is computed. The
      // id comes from the request's own start location.
      if(isEmptyMatchList((ArrayList)outputAddresses.get(0))) {
        xmlOutString = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
          "<batch_route_response id=\"" + batchRouteRequest.id + "\">" +
          "<router_error id=\"" + String.valueOf(batchRouteRequest.startLocation.getId()) + "\" " +
          "error_code=\"1\" error_msg=\"" +
          "start_location could not be geocoded\"/>" +
          "</batch_route_response>";
        return xmlOutString;
      }
      batchRouteRequest.startLocation=(GeocoderAddress)((ArrayList)outputAddresses.get(0)).get(0);
      batchRouteRequest.errorCodeArray = new int[batchRouteRequest.endLocations.length];
      // An unmatched end gets code 2 and keeps its original address; a matched end gets code 0 and
      // is replaced by its first candidate. The route server receives these codes along with the
      // request.
      for(nIndex=0; nIndex<batchRouteRequest.endLocations.length;++nIndex) {
        ArrayList currentAddress = (ArrayList)outputAddresses.get(nIndex+1);
        if(isEmptyMatchList(currentAddress)) {
          batchRouteRequest.errorCodeArray[nIndex] = 2;
        } else {
          batchRouteRequest.errorCodeArray[nIndex] = 0;
          batchRouteRequest.endLocations[nIndex] = (GeocoderAddress)currentAddress.get(0);
        }
      }
    }
    BatchRouteResponse batchRouteResult = routeserver.batchRoute(batchRouteRequest);
    xmlOutString = XMLHelper4BatchRouter.reverse(batchRouteResult);
    long endMethod = System.currentTimeMillis();
    log.debug("Milliseconds to process batch_route_request: " + (endMethod-beginMethod));
    return xmlOutString;
  }
}
