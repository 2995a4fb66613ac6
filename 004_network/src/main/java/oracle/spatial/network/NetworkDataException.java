package oracle.spatial.network;

/**
 * Signals missing or inconsistent network data or metadata.
 */
public class NetworkDataException extends Exception
{
  /**
   * Kept fixed so that serialized instances stay readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  public NetworkDataException(String message)
  {
    super(message);
  }
}
