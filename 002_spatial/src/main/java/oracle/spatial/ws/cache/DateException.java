package oracle.spatial.ws.cache;

/**
 * Raised by DateUtil for text that is not an XML Schema date or time value.
 */
public class DateException extends Exception
{
  public DateException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, e.g. the calendar's IllegalArgumentException for
   * 2004-02-30.
   */
  public DateException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
