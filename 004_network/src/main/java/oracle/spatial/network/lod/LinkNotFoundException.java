package oracle.spatial.network.lod;

/**
 * Thrown when a link is not present in the network, partition or cache that
 * was asked for it.
 */
public class LinkNotFoundException extends LODNetworkException
{
  private static final long serialVersionUID = 1L;

  /**
   * Being a subtype of LODNetworkException, it is also caught by handlers of that type.
   */
  public LinkNotFoundException(String message)
  {
    super(message);
  }
}
