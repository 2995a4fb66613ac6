/*
 * Routes a parsed request element to the first configured handler that accepts it, lending that
 * handler a database connection from its own pool for the length of the call. A static initializer
 * reads the configuration file named by WSProperties.getPath(), creates one handler by reflection
 * for each child of /WSConfig/Handlers, and pairs it with a pool from ConnectionPoolFactory in a
 * shared static list. invokeHandler walks that list in configuration order, chooses the user names
 * by call type, and returns either the handler's response or an SdoWsError document built by
 * generateError. The list is filled once, when the class is initialized, so the configuration path
 * must already be set by then.
 */
package oracle.spatial.ws.svrproxy;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.connectionpool.ConnectionPool;
import oracle.spatial.ws.connectionpool.ConnectionPoolFactory;
import oracle.spatial.ws.connectionpool.ConnectionPoolFixedAppUser;
import oracle.spatial.ws.handler.ConnectionAuthenticatorImpl;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SdoWsMultiplexer {

  private static Logger logger = Logger.getLogger(SdoWsMultiplexer.class.getName());

  // authentication types for calls
  protected static final int AUTHENTICATED_SOAP_CALL = 1;
  /**
   * The call type decides whose user names reach the pool: the caller's own names for an
   * authenticated SOAP call, or the matching handler's configured anonymous user for the two
   * anonymous types.
   */
  protected static final int ANONYMOUS_SOAP_CALL = 2;
  protected static final int ANONYMOUS_XML_CALL = 3;


  // The list of Handlers
  private static Vector<HandlerWithConnectionPool> handlers = null;


  // Each handler is registered with its own connection pool. This class is
  // just a wrapper for this combination.
  private static class HandlerWithConnectionPool {
      private final SpatialWSHandler m_handler;
      private final ConnectionPool m_pool;
      /**
       * Both anonymous names stay null for a fixed-app-user pool, or when the handler's element
       * has no such child text.
       */
      private final String m_anonymousXmlUserName;
      private final String m_anonymousSoapUserName;

      /**
       * A failure while reading the names, including a ClassCastException when the selected node
       * is not text, is rethrown unchecked. It passes through registerHandler into the static
       * initializer's catch, which ends registration for this entry and every later one.
       */
      protected HandlerWithConnectionPool(SpatialWSHandler handler,
                                          XMLElement xmlConfFile,
                                          ConnectionPool cp) {
          m_handler = handler;
          m_pool = cp;
          try {
              if (cp instanceof ConnectionPoolFixedAppUser) {
                  m_anonymousXmlUserName = null;
                  m_anonymousSoapUserName = null;
                  logger.info("Anonymous SOAP and XML users not required for fixed app user.");
              } else {
                  // The XPath is relative to the handler's own configuration element, so each
                  // handler can name its own anonymous users.
                  XMLText anonXml = (XMLText)xmlConfFile.selectSingleNode("Anonymous_xml_user/text()", null);
                  if (anonXml == null) {
                      m_anonymousXmlUserName = null;
                      logger.warn("Did not find anonymous XML user ");
                  } else {
                      m_anonymousXmlUserName=anonXml.getNodeValue().trim();
                      logger.warn("Found anonymous XML user "+m_anonymousXmlUserName);
                  }
                  XMLText anonSoap = (XMLText)xmlConfFile.selectSingleNode("Anonymous_soap_user/text()", null);
                  if (anonSoap == null) {
                      m_anonymousSoapUserName = null;
                      logger.info("Did not find anonymous SOAP user ");
                  } else {
                      m_anonymousSoapUserName=anonSoap.getNodeValue().trim();
                      logger.info("Found anonymous SOAP user "+m_anonymousSoapUserName);
                  }
              }
          } catch (Exception e) {
              logger.error(e.getMessage());
              e.printStackTrace();
              throw new RuntimeException(e);
          }
      }

      protected final SpatialWSHandler getHandler() {
          return m_handler;
      }

      protected final ConnectionPool getConnectionPool() {
          return m_pool;
      }

      protected final String getAnonymousXmlUser() {
          return m_anonymousXmlUserName;
      }

      protected final String getAnonymousSoapUser() {
          return m_anonymousSoapUserName;
      }
  }

  /**
   * Give the specified handler a connection pool. Get the connection
   * info from the specified configuration file.
   *
   * @param handler the SpatialWSHandler
   * @param xmlConfFile the element from the configuration file to specify
   *                    the connection pool for this handler
   */
  private static void registerHandler(SpatialWSHandler handler,
                                      XMLElement xmlConfFile) {
      // The pool is obtained from the factory using the handler's JNDI name, its name and its
      // configuration element.
      registerHandler(handler,
                      xmlConfFile,
                      ConnectionPoolFactory.getConnectionPool(handler.getConnectionJndiName(), handler.getName(), xmlConfFile));
  }

  /**
   * Register a handler with an existing connection pool
   *
   * @param handler the SpatialWSHandler
   * @param xmlConfFile the element from the configuration file to specify
   *                    the connection pool for this handler
   * @param p the connection pool
   */
  private static void registerHandler(SpatialWSHandler handler,
                                      XMLElement xmlConfFile,
                                      ConnectionPool p) {
      // Appending keeps configuration order, which is the order in which invokeHandler offers
      // requests to handlers.
      handlers.add(new HandlerWithConnectionPool(handler, xmlConfFile, p));
  }



      /**
       * Only the first handler whose canHandle accepts the request is used; later handlers are
       * never consulted. For anonymous calls the incoming authenticatedUserNames, which may be
       * null, are replaced by a one-element array holding that handler's anonymous user. The
       * connection is taken from that handler's pool and the handler's response is returned as is.
       * If nothing accepts the request, the result is an error response whose text depends on
       * whether the list was empty.
       */
      protected static Element invokeHandler(Element requestElement,
                                           int callType,
                                           String[] authenticatedUserNames,
                                           String requestName,
                                           Hashtable properties)
          throws RemoteException, SQLException {
      // This is set as soon as the list has any entry, so after the loop it tells an empty list
      // apart from a request that no handler accepted.
      boolean foundHandler = false;

      SpatialWSHandler sdoWsHandler;
      ConnectionPool connPool;
      for (Iterator<HandlerWithConnectionPool> it = handlers.iterator(); it.hasNext(); ) {
          foundHandler = true;
          HandlerWithConnectionPool thisHandler = it.next();
          sdoWsHandler = thisHandler.getHandler();
          connPool = thisHandler.getConnectionPool();


          if (sdoWsHandler.canHandle(requestElement)) {
              switch (callType) {
                  case AUTHENTICATED_SOAP_CALL:
                      // don't change anything
                      break;
                  case ANONYMOUS_SOAP_CALL:
                      // The array holds one entry even when no anonymous user was configured; that
                      // entry is then null and is not logged below.
                      authenticatedUserNames = new String[]{thisHandler.getAnonymousSoapUser()};
                      break;
                  case ANONYMOUS_XML_CALL:
                      authenticatedUserNames = new String[]{thisHandler.getAnonymousXmlUser()};
                      break;
                  default:
                      // An unknown call type stops the search and returns an error response
                      // without trying further handlers.
                      return generateError("Unrecognized authentication type of call = " + callType);
              }
              
              // For an authenticated call the array reaches this point unchanged from the caller,
              // so it must be non-null. Null entries are only skipped for logging.
              for (int i=0;i<authenticatedUserNames.length;i++) {
                  if (authenticatedUserNames[i] != null) {
                      logger.info("Set user " + authenticatedUserNames[i]);
                  }
              }
              // The pool receives every user name together with the request name; the callers
              // shown here all pass null for requestName.
              OracleConnection conn = connPool.getUserConnection(authenticatedUserNames, requestName);
              // The connection is not auto-committing; any commit is left to the handler, or to the
              // close of a container's connection when the pool gives it back.
              conn.setAutoCommit(false);
              try {
                  return sdoWsHandler.makeSpatialRequest(requestElement,
                                                         new ConnectionAuthenticatorImpl(authenticatedUserNames),
                                                         conn,
                                                         properties);
              } finally {
                  // The connection is returned also when makeSpatialRequest throws.
                  connPool.relinquishUserConnection(conn);
              }
          }
      }

      String errStr = "No handlers in system.";
      if (foundHandler) {
          errStr = "This request was not recognized.";
      }
      return generateError(errStr);
  }

  /**
   * Wraps errStr in an SdoResponse document inside SdoWsError and returns the root element of the
   * parsed result. If the text makes the markup unparsable, the error is logged and null is
   * returned.
   */
  protected static Element generateError(String errStr) {
    String r =
      "<mdsys:SdoResponse\n" +
      "  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
      "  <mdsys:SdoResponseHeader/>\n" +
      "  <mdsys:SdoResponseBody><mdsys:SdoWsError>" + errStr +
      "</mdsys:SdoWsError></mdsys:SdoResponseBody>\n" +
      "</mdsys:SdoResponse>\n";
    try {
        DOMParser parser = new DOMParser();
        // String.getBytes() with no argument encodes with the platform default charset.
        parser.parse(new ByteArrayInputStream(r.getBytes()));
        return parser.getDocument().getDocumentElement();
    } catch (Exception e) {
        logger.error(e);
        return null;
    }
  }

  static {
      // The list is created before the configuration is read, so a failure there leaves it empty
      // rather than null, and invokeHandler then answers "No handlers in system."
      handlers = new Vector<HandlerWithConnectionPool> ();
      try {
          String confDir = WSProperties.getPath();
          String fileName = confDir;
          Document xmldoc = WSProperties.parseConfigFile(fileName); // we could use and cache this
          XMLElement xmlConfFile = (XMLElement) xmldoc.getDocumentElement();
          // first create a set of registered handlers
          String path="/WSConfig/Handlers/*";
          // Each child element under Handlers is one handler entry. Its element name serves only
          // for logging, and the class itself comes from its JavaClass child.
          NodeList nl = xmlConfFile.selectNodes(path, null);
          for (int i = 0; i < nl.getLength(); i++) {
              Node n_ci = nl.item(i);
              String className = n_ci.getNodeName();
              logger.info("Found Handler config (WSConfig.xml) for "+className);
              SpatialWSHandler sdoWSxh = createHandler(className, (XMLElement)n_ci);
              // An entry whose class cannot be created is skipped after logging, so the entries
              // after it still register.
              if (sdoWSxh != null) {
                  registerHandler(sdoWSxh, (XMLElement)n_ci);
              }
          }
      } catch (Exception e) {
          // An exception while registering an entry, for example from pool creation, stops the
          // loop. Handlers added before it remain in the list.
          e.printStackTrace();
      }
  }

  
    /**
   * Create a Handler from the class named in the JavaClass child of the
   * supplied configuration element.
   *
   * @param fullClassName the name of the handler's configuration element
   * @param xmlConfFile the handler's configuration element. The class it
   *                    names should extend SpatialWSHandler
   * @return a Handler, or null if it could not be created
   */
  private static SpatialWSHandler createHandler(String fullClassName, XMLElement xmlConfFile) {
      String className;      
      Class handler;
      try {
          // With no JavaClass child, selectSingleNode yields no node and getNodeValue fails.
          // Either way the catch logs the entry name and returns null.
          className = xmlConfFile.selectSingleNode("JavaClass/text()", null).getNodeValue().trim();
      } catch (Exception e) {
          logger.error("Could not find class name for handler " + fullClassName);
          return null;
      }
      try {
          handler = Class.forName(className);
      } catch (Exception e) {
          logger.error("Could not find class "+className);
          return null;
      }
      // The type is checked before any instance is made, so a class of another type is rejected
      // without running its constructor.
      if (!SpatialWSHandler.class.isAssignableFrom(handler)) {
          logger.error("Class " + className + " is not a subclass of "+SpatialWSHandler.class.getName()+".");
          return null;
      }
      Constructor constructor;
      try {
          // Only a public no-argument constructor is accepted.
          constructor = handler.getConstructor();
      } catch (Exception e) {
          logger.error("Could not find constructor for class " + className);
          return null;
      }
      SpatialWSHandler sdoWsHandler;
      try {
          // An exception thrown inside the handler's constructor is wrapped by newInstance and
          // reported here as an instantiation failure.
          sdoWsHandler = (SpatialWSHandler)constructor.newInstance();
      } catch (Exception e) {
          logger.error("Could not instantiate class "+className);
          return null;
      }
      return sdoWsHandler;
  }
}
