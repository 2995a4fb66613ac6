package oracle.spatial.util;

/**
 * A failure to convert geometry data, with the error message, the details
 * (specifics) and where in the geometry it happened (context).
 */
public class GeometryExceptionWithContext extends Exception
{
  private final String oracleErrorMessage;
  private final String specifics;
  private final String context;

  /**
   * @param oracleErrorMessage  the error message (null for a plain failure)
   * @param specifics           the details of the failure
   * @param context             where it happened, e.g. "POLYGON 1, ring 2, point 3", or null
   */
  public GeometryExceptionWithContext(String oracleErrorMessage, String specifics, String context)
  {
    // The exception message is the error message when there is one, else the specifics.
    // getMessage() is null only when both are null.
    super(oracleErrorMessage != null ? oracleErrorMessage : specifics);
    this.oracleErrorMessage = oracleErrorMessage;
    this.specifics = specifics;
    this.context = context;
  }

  public String getOracleErrorMessage()
  {
    return oracleErrorMessage;
  }

  public String getSpecifics()
  {
    return specifics;
  }

  public String getContext()
  {
    return context;
  }
}
