package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

/**
 * Error raised by the geocoding server; callers fill severityLevel, subComponent and description.
 */
public class GeocoderException extends LBSException {
    public GeocoderException() {
        super();
    }

    public GeocoderException(String description) {
        super(description);
    }
}
