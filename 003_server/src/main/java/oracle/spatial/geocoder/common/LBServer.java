package oracle.spatial.geocoder.common;

import java.rmi.RemoteException;
import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;

/**
 * A location based server: status and configuration calls, and geocoding of one address or a
 * batch of addresses. Each result is a list of GeocoderAddress candidates.
 */
public interface LBServer {
    public String ping() throws RemoteException;

    public boolean reset() throws Exception;

    public boolean reload() throws Exception;

    public ServerStatus getStatus() throws RemoteException;

    public XMLDocument getConfigXML() throws RemoteException;

    public String getConfig() throws RemoteException;

    public void setConfig(String conf) throws Exception;

    public ArrayList geocode(GeocoderAddress addr) throws LBSException;

    public ArrayList batchGeocode(ArrayList addrs) throws LBSException;
}
