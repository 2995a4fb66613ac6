package oracle.spatial.network.lod.config;

import java.util.HashMap;

/**
 * LOD settings of one network: whether partitions are read from their BLOBs,
 * the partition BLOB translator and user data IO classes, and the caching
 * policy of each link level (keyed by level, from 1). A new configuration
 * reads partitions from tables, uses the standard translator and user data IO
 * and has a default caching policy for level 1.
 */
public class LODConfig
{
  private boolean readFromBlob = false;
  /**
   * Class name only; loading the class is left to whoever reads this setting.
   */
  private String partitionBlobTranslator = "oracle.spatial.network.lod.PartitionBlobTranslator11gR2";
  private String userDataIO = "oracle.spatial.network.lod.LODUserDataIOSDO";
  /**
   * Keyed by link level from 1. Only level 1 has a policy until the map from getCachingPolicies is
   * changed.
   */
  private HashMap<Integer, CachingPolicy> cachingPolicies = new HashMap<Integer, CachingPolicy>();

  public LODConfig()
  {
    // Level 1 always starts with a default policy.
    cachingPolicies.put(1, new CachingPolicy());
  }

  public boolean isReadFromBlob()
  {
    return readFromBlob;
  }

  public void setReadFromBlob(boolean readFromBlob)
  {
    this.readFromBlob = readFromBlob;
  }

  /**
   * Returns the class name of the partition BLOB translator.
   */
  public String getPartitionBlobTranslator()
  {
    return partitionBlobTranslator;
  }

  public void setPartitionBlobTranslator(String className)
  {
    this.partitionBlobTranslator = className;
  }

  /**
   * Returns the class name of the user data IO.
   */
  public String getUserDataIO()
  {
    return userDataIO;
  }

  public HashMap<Integer, CachingPolicy> getCachingPolicies()
  {
    // Returns the live map, not a copy; changes made through it apply to this configuration.
    return cachingPolicies;
  }
}
