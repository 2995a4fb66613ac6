package oracle.spatial.network.lod;

/**
 * Extension of the CachedNetworkIO interface. Utilizes a cache to avoid
 * wasting time during disk IO.
 * <p>Also this interface provides support for multiversion.</p>
 */

public interface CachedNetworkIOWM extends CachedNetworkIO {
  /**
   * Key names under which node and link differences between workspaces are identified.
   */
  public final static String DIFF_NODES = "DiffNodes";
  public final static String DIFF_LINKS = "DiffLinks";
  
  /**
   * Adjusts cached data for the given level when moving from srcWorkspace to dstWorkspace.
   */
  void updateNetworkCacheForWorkspaceChange(int level, 
                                            String schema, String network, 
                                            String srcWorkspace, 
                                            String dstWorkspace)
                                            throws LODNetworkException;
}
