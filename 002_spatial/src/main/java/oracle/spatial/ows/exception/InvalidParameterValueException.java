package oracle.spatial.ows.exception;

/**
 * OWS exception code InvalidParameterValue: A request parameter has a value the server does not accept.
 */
public class InvalidParameterValueException extends OWSException
{
  public InvalidParameterValueException(String text, String locator, String context,
                                                Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value that createExceptionReportElement writes for this exception.
   */
  public String getExceptionCode()
  {
    return "InvalidParameterValue";
  }
}
