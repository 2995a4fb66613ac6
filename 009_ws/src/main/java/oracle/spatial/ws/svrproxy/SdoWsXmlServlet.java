/*
 * Servlet that takes a spatial request as raw or URL-encoded XML in a POST body. It parses the
 * body and passes the first element to SdoWsMultiplexer as an anonymous XML call, then serializes
 * the response element back to the client. init points WSProperties at WEB-INF/conf/WSConfig.xml
 * and sets up logging; GET only writes a notice. The request's declared character encoding, when
 * there is one, is used both to re-encode the text before parsing and to encode the output.
 */
package oracle.spatial.ws.svrproxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SdoWsXmlServlet extends HttpServlet {

  private static Logger logger = Logger.getLogger(SdoWsXmlServlet.class.getName());

    /**
     * Writes a plain notice and leaves the response status unchanged.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
                                                           IOException {
    ServletOutputStream out = response.getOutputStream();
    out.println("Get interface not supported");
    out.flush();
    logger.error("Get interface not supported");
  }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
                                                            IOException {
    logger.info("Make Spatial Request (XML interface) ...");
    
    logger.finest("Config file = " + WSProperties.getPath());
    logger.info("Logging Level = " + WSProperties.getProperty("LOG_LEVEL"));
    logger.info("Global Logging Level = " + logger.getGlobalLevel());

    try {
      DOMParser parser  = new DOMParser() ;
      // Every external entity resolves to empty text, so DOCTYPE or entity references in the
      // request load nothing from outside.
      parser.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
              return new InputSource(new StringReader(""));
          }
      });

      InputStream in1 = request.getInputStream() ;
      ByteArrayOutputStream b1 = new ByteArrayOutputStream();
      int ch;
      // The whole body is buffered in memory, one byte at a time, before any decoding.
      while ((ch = in1.read()) != -1) {
          b1.write(ch);
      };
      in1.close();
      b1.flush();
      b1.close();
      String tmpRequestString  = null;
      // A body with neither '<' nor a space is taken as URL-encoded, so "%3CGetCapabilities%2F%3E"
      // decodes to "<GetCapabilities/>"; any other body is read as UTF-8. If the decoded text
      // still has no '<', the substring below throws and the request fails with a
      // ServletException.
      if (b1.toString().indexOf("<") < 0 && b1.toString().indexOf(" ") <0) // url encoded string
          tmpRequestString = URLDecoder.decode(b1.toString(), "UTF-8");
      else 
          tmpRequestString = b1.toString("UTF-8");

      // remove anything before the first '<'
      tmpRequestString = tmpRequestString.substring(tmpRequestString.indexOf("<"));

      logger.finest("requestString: " + tmpRequestString);
      String characterEncoding = request.getCharacterEncoding();
      // The string is encoded again in the request's character encoding when one is declared, so
      // that the bytes match what the XML declaration may state. Otherwise UTF-8 is used.
      byte[] b = tmpRequestString.getBytes("UTF-8");
      if (characterEncoding != null)
	  b = tmpRequestString.getBytes(characterEncoding);
      
      parser.parse(new ByteArrayInputStream(b));

      // Only the first element child of the document is dispatched. The user array is null because
      // the multiplexer replaces it with the handler's anonymous XML user.
      Element responseElement = SdoWsMultiplexer.invokeHandler((Element) getFirstRealChildNode(parser.getDocument()),
                                                               SdoWsMultiplexer.ANONYMOUS_XML_CALL,
                                                               null, // user
                                                               null,
                                                               WSProperties.getProperties(request, true));
          
      // Encode in desired character set under the hood, if necessary
      ServletOutputStream out = response.getOutputStream();

      // An identity transformer copies the response element as it is. When the request declared no
      // encoding, the transformer's default output encoding applies.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      DOMSource source = new DOMSource(responseElement);
      StreamResult result = new StreamResult(out);
      if (characterEncoding != null)
	  transformer.setOutputProperty(OutputKeys.ENCODING, characterEncoding);
      transformer.transform(source, result);
    } catch (Exception e) {
      // Only the message is carried over, so the ServletException has no cause attached.
      throw new ServletException(e.getMessage());
    }

  }

    /**
     * Unlike SdoWsService.init, this loads no caches; it only sets the configuration path and
     * logging.
     */
    public void init(ServletConfig config) throws ServletException {
        logger.info("Initialize SpatialWS XML Servlet ...");
        String rootPath = config.getServletContext().getRealPath("/");
        WSProperties.setRootPath(rootPath);
        WSProperties.setPath(rootPath + "/WEB-INF/conf/WSConfig.xml");
        String confDir = WSProperties.getPath();
        logger.info("Ws Configure file is " + confDir);
        WSProperties.setLogProperties();

        logger.info("Global Logging Level = " + logger.getGlobalLevel());

  }


  /**
   * Returns the first child that is an element, skipping comments, processing instructions and
   * whitespace text, or null when there is none. For a Document this is the root element.
   */
  public static Node getFirstRealChildNode(Node node) {
    if (!node.hasChildNodes()) return null;
    NodeList nl = node.getChildNodes();
    for (int i=0; i < nl.getLength(); i++) {
        Node ci = nl.item(i);
        if (ci.getNodeType() == Node.ELEMENT_NODE) return ci;
    }
    return null;
  }

}
