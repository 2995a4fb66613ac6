package oracle.spatial.ws.cache;

/**
 * Raised by the CacheManager while it turns a request into SQL or works on the
 * cached data. The code is a key of the CacheManager's message bundle
 * ("Cache-1001" ...); the original exception, if any, is kept as the cause.
 */
public class CacheException extends Exception
{
  public String code = "";
  public Throwable origException = null;

  public CacheException(String pCode, String message, Throwable origException)
  {
    super(message, origException);
    code = pCode;
    this.origException = origException;
  }

  public String getCode()
  {
    return code;
  }
}
