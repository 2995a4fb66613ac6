package oracle.spatial.network.lod;

/**
 * A <code>CachedNetworkIO</code> extends the <code>NetworkIO</code>
 * interface to provide access to the <code>LeveledNetworkCache</code> behind the
 * scenes.
 *
 * @see NetworkIO
 *
 */
public interface CachedNetworkIO extends NetworkIO
{
  /**
   * Returns the network cache used by the network IO implementation.
   *
   * @return network cache used by the network IO implementation
   */
  LeveledNetworkCache getNetworkCache();

  /**
   * Updates the network cache after applying the update <code>nu</code>.
   *
   * @param level Network Level
   * @param nu Network Update
   */
  public void updateNetworkCache(int level, NetworkUpdate nu)
    throws LODNetworkException;
}
