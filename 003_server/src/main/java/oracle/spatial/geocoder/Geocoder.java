package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.GeocoderConfig;

/**
 * A geocoder for the countries of one configuration: geocode returns the candidate addresses,
 * best first.
 */
public interface Geocoder {
    /**
     * Throws LBSException when geocoding fails. The first element of the list is the best
     * candidate.
     */
    public ArrayList geocode(GeocoderAddress addr) throws LBSException;

    public GeocoderConfig getConfig();
}
