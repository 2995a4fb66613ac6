package oracle.spatial.csw;

/**
 * Checked exception for CSW request processing. It carries the exception code
 * (CSW-10NN, whose text is in CSWProcessor's message bundle) and the locator
 * (the request handle) that CSWProcessor.generateExceptionElement writes into
 * the ows:ExceptionReport, and the underlying cause.
 */
public class CSWException extends Exception
{
  /**
   * Both stay null when only a cause is wrapped, so any code that reads the code or the locator
   * must allow null.
   */
  String code = null;
  String locator = null;

  /**
   * Wraps the cause only: code and locator stay null.
   */
  public CSWException(Exception origException)
  {
    super(origException);
  }

  /**
   * code is a CSW-10NN exception code and locator the request handle; both are stored as given.
   */
  public CSWException(String code, String locator, String message,
                      Exception origException)
  {
    super(message, origException);
    this.code = code;
    this.locator = locator;
  }

  public String getCode()
  {
    return code;
  }

  public String getLocator()
  {
    return locator;
  }
}
