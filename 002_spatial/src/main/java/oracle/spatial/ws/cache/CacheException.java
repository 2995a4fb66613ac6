package oracle.spatial.ws.cache;

/**
 * Raised by the CacheManager while it turns a request into SQL or works on the
 * cached data, with the text of a key of the CacheManager's message bundle
 * ("Cache-1001" ...); the original exception, if any, is kept as the cause.
 */
public class CacheException extends Exception
{
  public CacheException(String pCode, String message, Throwable origException)
  {
    // Only the message and the original exception, which may be null, are kept.
    super(message, origException);
  }
}
