package oracle.spatial.ows.exception;

/**
 * OWS exception code MissingParameterValue: A mandatory request parameter is missing.
 */
public class MissingParameterValueException extends OWSException
{
  public MissingParameterValueException(String text, String locator, String context,
                                                Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value written into the exception report.
   */
  public String getExceptionCode()
  {
    return "MissingParameterValue";
  }
}
