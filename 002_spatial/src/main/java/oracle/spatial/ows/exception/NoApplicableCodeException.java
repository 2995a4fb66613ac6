package oracle.spatial.ows.exception;

/**
 * OWS exception code NoApplicableCode: No applicable code: a server-side failure that no other code describes.
 */
public class NoApplicableCodeException extends OWSException
{
  public NoApplicableCodeException(String text, String locator, String context,
                                           Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value written into the exception report.
   */
  public String getExceptionCode()
  {
    return "NoApplicableCode";
  }
}
