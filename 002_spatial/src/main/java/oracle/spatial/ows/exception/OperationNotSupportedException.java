package oracle.spatial.ows.exception;

/**
 * OWS exception code OperationNotSupported: The requested operation is not supported by this server.
 */
public class OperationNotSupportedException extends OWSException
{
  public OperationNotSupportedException(String text, String locator, String context,
                                                Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value written into the exception report.
   */
  public String getExceptionCode()
  {
    return "OperationNotSupported";
  }
}
