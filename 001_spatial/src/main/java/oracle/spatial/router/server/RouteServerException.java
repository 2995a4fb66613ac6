package oracle.spatial.router.server;

/**
 * Error of the route server, raised while reading a request, geocoding its locations or building
 * the response. The message carries the error code, e.g. "[RSE-0201: cannot parse your xml
 * request.]", and is sent to the client as it is.
 */
public class RouteServerException extends Exception
{
  public RouteServerException(String message)
  {
    // The message reaches the client unchanged, so it must include its RSE code.
    super(message);
  }
}
