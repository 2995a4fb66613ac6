package oracle.spatial.network.lod;

/**
 * Signals a failure while reading, writing or analyzing an LOD network. A
 * failure that comes from the database or from another exception keeps it as
 * its cause.
 */
public class LODNetworkException extends Exception
{
  private static final long serialVersionUID = 1L;

  public LODNetworkException(String message)
  {
    super(message);
  }

  public LODNetworkException(Exception cause)
  {
    // The cause's message is reused, and the cause is kept for the stack trace; a null cause gives
    // a null message.
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
