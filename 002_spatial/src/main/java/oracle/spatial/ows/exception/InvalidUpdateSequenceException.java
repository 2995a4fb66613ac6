package oracle.spatial.ows.exception;

/**
 * OWS exception code InvalidUpdateSequence: The updateSequence of the request is greater than the one of the service metadata.
 */
public class InvalidUpdateSequenceException extends OWSException
{
  public InvalidUpdateSequenceException(String text, String locator, String context,
                                                Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * The exceptionCode attribute value written into the exception report for this exception.
   */
  public String getExceptionCode()
  {
    return "InvalidUpdateSequence";
  }
}
