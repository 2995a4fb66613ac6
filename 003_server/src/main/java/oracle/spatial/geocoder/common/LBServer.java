package oracle.spatial.geocoder.common;

/**
 * A location based server (GeocoderImpl): status and configuration calls, and geocoding of one
 * address or a batch of addresses. Its callers use the implementing class itself.
 */
public interface LBServer {
}
