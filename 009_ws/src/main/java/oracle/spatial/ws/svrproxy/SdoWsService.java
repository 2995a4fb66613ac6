/*
 * SOAP endpoint that identifies the caller from the current security Subject and forwards the
 * request element to SdoWsMultiplexer as an authenticated call. The container calls init with the
 * endpoint context. init points WSProperties at WEB-INF/conf/WSConfig.xml under the web root,
 * configures logging and loads both caches, so it has to run before the first request. Each
 * request then builds its properties from the servlet request held in the endpoint's message
 * context.
 */
package oracle.spatial.ws.svrproxy;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

import oracle.spatial.csw.CSWCacheLoader;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;

import org.w3c.dom.Element;

/**
 * Class <code>SdoWsService</code> loads the
 * service description and then dispatches the request
 * on behalf of the authenticated user
 **/
public class SdoWsService implements SdoWs, ServiceLifecycle {

    private static Logger logger = Logger.getLogger(SdoWsService.class.getName());

    public static final String PROP_SERVICE_URI_PREFIX = "SERVICE_URI_PREFIX";
    public static final String PROP_WFS_URI_PATTERN = "WFS_GET_URI_PATTERN";
    public static final String PROP_CSW_URI_PATTERN = "CSW_GET_URI_PATTERN";
    public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";
    public static final String PROP_USER_NAME = "USER_NAME";

    /**
     * Takes the first XMLRealmUser principal of the Subject on the current access-control context
     * and returns the part of its name after the last '/'. For example, "a/b/user" gives "user",
     * and a name without '/' is returned whole because lastIndexOf yields -1. A missing Subject, a
     * missing principal class or no matching principal raises a RuntimeException, which
     * makeSpatialRequest lets propagate.
     */
    private static String getUser() {
      Subject subject = Subject.getSubject(AccessController.getContext());   
      if(subject == null) {  
          logger.info("No subject specified in request.");
          throw new RuntimeException("No subject specified in request.");
      }   

      Class subjectClass = null;                                             
      try {                                                                 
          subjectClass = Class.forName("oracle.security.jazn.spi.xml.XMLRealmUser");
      } catch(ClassNotFoundException e) {                                   
          throw new RuntimeException(e);                                    
      }   

      Iterator<Principal> pl = subject.getPrincipals(subjectClass).iterator();                
      if(pl.hasNext()) {                                                
          Principal p = pl.next();                                      
          return p.getName().substring(p.getName().lastIndexOf("/") + 1);
      } 
      logger.info("No user specified in request.");
      throw new RuntimeException("No user specified in request.");
    }

    /**
     * Set by init and read by getProperties on every request, so requests depend on init having
     * got past its first line.
     */
    ServletEndpointContext servletEndpointContext = null;
    ServletContext servletContext = null;

    public SdoWsService() {
    }


    public void init(Object context) throws ServiceException {
    try {
        servletEndpointContext = (ServletEndpointContext) context;
        servletContext = servletEndpointContext.getServletContext();

        String rootPath = servletContext.getRealPath("/");
        WSProperties.setRootPath(rootPath);
        WSProperties.setPath(rootPath + "/WEB-INF/conf/WSConfig.xml");
        String confDir = WSProperties.getPath();
        logger.info("Ws Configure file is " + confDir);

        WSProperties.setLogProperties();
        
        CacheLoader.loadCache();
        CSWCacheLoader.loadCache();
    } catch (Exception e) {
        // Failures are logged rather than rethrown, so the endpoint stays deployed even when
        // configuration or cache loading failed.
        logger.fatal(e);
    }
    }

    public void destroy() {
    }


  protected Hashtable getProperties() {
    MessageContext messageContext = servletEndpointContext.getMessageContext();
    HttpServletRequest request;
    // The first key is used when present, otherwise the second. When neither holds a request, null
    // is passed on to WSProperties.
    if (messageContext.containsProperty("oracle.webservices.server.HttpServletRequest")) {
      request = (HttpServletRequest) messageContext.getProperty("oracle.webservices.server.HttpServletRequest") ;
    } else {
      request = (HttpServletRequest) messageContext.getProperty("oracle.j2ee.ws.server.http.HttpServletRequest") ;
    }

      return WSProperties.getProperties(request, false, true);
  }


  /**
   * True only for null or the empty string; a string of spaces counts as defined.
   */
  protected static boolean isUndefined(String s) {
    if (s == null) return true;
    if (s.length() == 0) return true;
    return false;
  }

    /**
     * Only RemoteException and SQLException are caught here. Runtime failures from getUser or from
     * a handler propagate to the container.
     */
    public Element makeSpatialRequest(Element requestElement) {
    String username = getUser();
    logger.info("Make Spatial Request, using "+username);
    
    try {
        return SdoWsMultiplexer.invokeHandler(requestElement,
                                              SdoWsMultiplexer.AUTHENTICATED_SOAP_CALL,
                                              new String[] {username},
                                              null,
                                              getProperties());
    } catch (RemoteException e) {
        // Database and remote failures are logged and give a null response, without any SdoWsError document.
        logger.fatal(e);
        return null;
    } catch (SQLException e) {
        logger.fatal(e);
        return null;
    }
    }
}
