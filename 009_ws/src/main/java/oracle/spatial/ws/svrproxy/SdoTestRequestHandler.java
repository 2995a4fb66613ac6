/*
 * Answers an mdsys SdoTestRequest with a fixed, empty SdoTestResponse element, ignoring the
 * request's content, the authenticator, the connection and the context. It is selected when
 * canHandle sees that local name in the mdsys namespace. Its version and JNDI data source name
 * match the SdoRequest handler's.
 */
package oracle.spatial.ws.svrproxy;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

public class SdoTestRequestHandler implements SpatialWSHandler {

  public Element makeSpatialRequest
   (Element element,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context)
  throws RemoteException {
    Element response;
    try {
      DOMParser parser = new DOMParser();
      // Each call parses the literal text with a new parser, so every response is a fresh
      // document; parsing errors are rethrown as RuntimeException.
      parser.parse
       (new ByteArrayInputStream
         (("<mdsys:SdoTestResponse\n"+
           "  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n"+
           "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"+
           "</mdsys:SdoTestResponse>\n").getBytes()));
      response = parser.getDocument().getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return response;
  }

  public boolean canHandle
   (Element element) {
    if (!element.getLocalName().equals("SdoTestRequest")) {
      return false;
    }
    if (!element.getNamespaceURI().equals("http://www.oracle.com/2006/mdsys")) {
      return false;
    }
    return true;
  }

  public String getName() {
    return "SpatialWS Sdo Test Request";
  }

  public String getVersion() {
    return "1.0";
  }

  public String getConnectionJndiName() {
    return "jdbc/ConferenceProxyConnectionCoreDS";
  }
}
