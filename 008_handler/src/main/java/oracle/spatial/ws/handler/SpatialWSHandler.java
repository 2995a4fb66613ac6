package oracle.spatial.ws.handler;

import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;

import org.w3c.dom.Element;

/**
 * A service of the spatial web services' proxy (WFS, CSW, ...). The proxy asks
 * each registered handler whether it can handle a request element, takes a
 * connection from the pool of the handler's data source and lets the handler
 * answer the request on it.
 */
public interface SpatialWSHandler
{
  /**
   * Answers the request; properties holds the request's settings such as the
   * service URI prefix and patterns.
   */
  public Element makeSpatialRequest(Element request,
                                    ConnectionAuthenticator ca,
                                    OracleConnection conn,
                                    Hashtable properties)
      throws RemoteException;

  /**
   * Asked of every registered handler. A true answer makes this handler the one that answers the
   * request.
   */
  public boolean canHandle(Element request);

  public String getName();

  public String getVersion();

  /** JNDI name of the data source the handler's connections come from. */
  public String getConnectionJndiName();
}
