package oracle.spatial.wfs;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * This class implements the interface to let the server know that the WFS
 * service is able to handle the request.
 */

public class WFSHandler implements SpatialWSHandler
{
  /**
   * Shared by all handler instances.
   */
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSHandler");

  /**
   * Uses the cache connection to serve the request against the cached metadata, loading the cache
   * on first use. Any failure is logged and null is returned instead of an exception, so callers
   * must handle a null result. RemoteException is declared but never thrown from this body.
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
      // The cache ID read from WSProperties selects which cache instance is loaded or reused.
      String cacheID = WSProperties.getProperty("WFS_CACHE_ID");
      logger.finest("cache ID is " + cacheID);

      String adminConnName = WSProperties.getProperty("WFS_ADMIN_CONN_NAME");
      // The URI values come from the per-request properties table and may be null when the caller
      // did not supply them. They are passed on as they are.
      String uriPrefix = (String)properties.get("SERVICE_URI_PREFIX");
      String getURIPattern = (String)properties.get("WFS_GET_URI_PATTERN");
      String postURIPattern = (String)properties.get("SERVICE_URI_PATTERN");        

      logger.finest("urlPrefix : " + uriPrefix);
      logger.finest("getbaseURI : " + getURIPattern);
      logger.finest("postbaseURI: " + postURIPattern);

      CacheManager cacheManager = CacheLoader.getCache(cacheID);
      OracleConnection cacheConn = null;

      // When no cache exists yet, a connection is taken from the admin data source through JNDI
      // and the cache is loaded from it. Two concurrent first requests can both reach this branch.
      // The connection opened here is closed in this method only when loading the cache fails.
      if (cacheManager == null)
      {
        // load from the admin database
        InitialContext ic = new InitialContext();
        DataSource ds = (DataSource)ic.lookup(adminConnName);
        cacheConn = (OracleConnection)ds.getConnection();
        try
        {
          CacheLoader.load(cacheID, cacheConn);
        }
        catch (Exception e)
        {
          cacheConn.close();
          throw e;
        }
        
        // The cache is read again after loading, since load registers it under cacheID instead of
        // returning it.
        cacheManager = CacheLoader.getCache(cacheID);
      }
      else
      {
        // An existing cache reuses the connection registered with it, so later requests do not
        // open a new one.
        cacheConn = (OracleConnection)CacheLoader.getCacheConnection(cacheID);
      }

      // The request element is cast to XMLElement, so other DOM implementations fail here and end
      // up in the catch block.
      return WFSProcessor.processWFSRequest((XMLElement)request, conn,
                                            cacheConn, cacheManager,
                                            uriPrefix, getURIPattern,
                                            postURIPattern);
    }
    catch (Exception ex)
    {
      // The error is only logged, and the caller receives null instead of a WFS exception report.
      logger.error(ex);
    }
    return null;
  }

  public boolean canHandle(Element request)
  {
    // Only the namespace decides whether this handler applies. The element's local name and
    // version are not checked, and a null namespace yields false.
    if (!"http://www.opengis.net/wfs".equals(request.getNamespaceURI()))
      return false;

    return true;
  }

  public String getName()
  {
    return "WFS";
  }

  public String getVersion()
  {
    return "1.0";
  }

  public String getConnectionJndiName()
  {
    return "jdbc/WfsProxyConnectionCoreDS";
  }
}
