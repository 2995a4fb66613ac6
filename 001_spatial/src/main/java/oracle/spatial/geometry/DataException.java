package oracle.spatial.geometry;

/**
 * Thrown when geometry data is invalid or cannot be converted.
 * The message usually starts with the error number, for example
 * "13355: SDO_ORDINATE_ARRAY not grouped by number of dimensions specified".
 */
public class DataException extends Exception
{
  /**
   * The message goes through unchanged, so validate can return it as its result string.
   */
  public DataException(String msg)
  {
    super(msg);
  }
}
