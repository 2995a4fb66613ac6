package oracle.spatial.ws.svrproxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.w3c.dom.Element;

/**
 * Spatial Web Service interface
 */
public interface SdoWs extends Remote {

  /**
   * basic Spatial Web Service request
   */
  Element makeSpatialRequest(Element element) throws RemoteException;
}
