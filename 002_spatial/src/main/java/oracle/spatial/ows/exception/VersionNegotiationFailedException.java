package oracle.spatial.ows.exception;

/**
 * OWS exception code VersionNegotiationFailed: None of the requested versions is supported.
 */
public class VersionNegotiationFailedException extends OWSException
{
  /**
   * Use this constructor when the caller does have a locator. A null locator is left out of the
   * report.
   */
  public VersionNegotiationFailedException(String text, String locator, String context,
                                                   Throwable cause)
  {
    super(text, locator, context, cause);
  }

  /**
   * Version negotiation has no single parameter at fault, so no locator.
   */
  public VersionNegotiationFailedException(String text, String context,
                                           Throwable cause)
  {
    super(text, null, context, cause);
  }

  public String getExceptionCode()
  {
    return "VersionNegotiationFailed";
  }
}
