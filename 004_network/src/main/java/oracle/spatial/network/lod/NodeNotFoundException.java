package oracle.spatial.network.lod;

/**
 * Thrown when a node is not present in the network, partition or cache that
 * was asked for it.
 */
public class NodeNotFoundException extends LODNetworkException
{
  /**
   * Fixed serialization version; change it only if the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public NodeNotFoundException(String message)
  {
    super(message);
  }
}
