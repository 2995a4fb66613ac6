package oracle.spatial.ows.exception;

/**
 * OWS exception code OptionNotSupported: A requested option of an operation is not supported by this server.
 */
public class OptionNotSupportedException extends OWSException
{
  public OptionNotSupportedException(String text, String locator, String context,
                                             Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value written into the exception report.
   */
  public String getExceptionCode()
  {
    return "OptionNotSupported";
  }
}
