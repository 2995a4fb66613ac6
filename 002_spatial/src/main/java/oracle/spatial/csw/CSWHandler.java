package oracle.spatial.csw;

import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;

import org.w3c.dom.Element;

/**
 * This class implements the interface to let the server know that the CSW
 * service is able to handle the request.
 */
public class CSWHandler implements SpatialWSHandler
{
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWHandler");

  /**
   * Serves the request on the given connection against the catalogue cache,
   * which is loaded from the admin data source (CSW_ADMIN_CONN_NAME) on first
   * use, and publishes the addresses the properties give (SERVICE_URI_PREFIX,
   * CSW_GET_URI_PATTERN, SERVICE_URI_PATTERN). Failures other than CSW
   * exception reports are logged and null is returned.
   */
  public Element makeSpatialRequest(Element request,
                                    ConnectionAuthenticator ca,
                                    OracleConnection conn,
                                    Hashtable properties)
      throws RemoteException
  {
    logger.finest("Enter function makeSpatialRequest(...)");

    try
    {
      // The same ID selects the connection, the cache and the refresh thread passed below, so all
      // three come from one cache.
      String cacheID = WSProperties.getProperty("CSW_CACHE_ID");
      logger.finest("cache ID is " + cacheID);

      // the published addresses of the running program, as the XML servlet hands them in
      String uriPrefix = (String)properties.get("SERVICE_URI_PREFIX");
      String getURIPattern = (String)properties.get("CSW_GET_URI_PATTERN");
      String postURIPattern = (String)properties.get("SERVICE_URI_PATTERN");

      // loads the cache (and starts its sync thread) when there is none yet
      CSWCacheLoader.loadCache();

      // Any exception thrown from here on is caught below, and the caller then gets null instead
      // of a response element.
      return CSWProcessor.processCSW(request, conn,
                                     CSWCacheLoader.getCacheConnection(cacheID),
                                     CSWCacheLoader.getCache(cacheID),
                                     CSWCacheLoader.getCacheRefreshThread(cacheID),
                                     uriPrefix, getURIPattern, postURIPattern);
    }
    catch (Exception ex)
    {
      // The failure is only logged; no exception report is built here.
      logger.error(ex);
    }
    return null;
  }

  public boolean canHandle(Element request)
  {
    // Only elements in the CSW namespace are claimed; an element without a namespace gives null
    // here and is not handled.
    return CSWConstants.CSW_URL.equals(request.getNamespaceURI());
  }

  public String getName()
  {
    return "CSW";
  }

  public String getVersion()
  {
    return "2.0.0";
  }

  public String getConnectionJndiName()
  {
    return "jdbc/CswProxyConnectionCoreDS";
  }
}
