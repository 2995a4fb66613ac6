package oracle.spatial.geocoder.client;

import java.rmi.RemoteException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

/**
 * A client of the geocoding server.
 */
public interface GeocoderClient {
    /**
     * Geocodes a list of client GeocoderAddress; returns one list of candidates (best first) for
     * each input, in input order. An address not found gets one unmatched entry carrying its id.
     */
    public ArrayList batchGeocode(ArrayList addrs) throws LBSException, RemoteException;
}
