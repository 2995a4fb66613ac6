package oracle.spatial.ws.svrproxy;

/**
 * Namespace resolver for SdoTestRequest requests
 */
public class SdoTestRequestResolver extends SdoRequestResolver {
}
