package oracle.spatial.network.lod.config;

import java.util.HashMap;

/**
 * Holds the LOD configuration of each network; a network without one gets a
 * new default configuration on first request.
 */
public class ConfigManager
{
  /**
   * Created at class load; every caller shares the same configurations.
   */
  private static final ConfigManager instance = new ConfigManager();

  private HashMap<String, LODConfig> configs = new HashMap<String, LODConfig>();

  private ConfigManager()
  {
  }

  public static ConfigManager getConfigManager()
  {
    return instance;
  }

  /**
   * Synchronized so that concurrent first requests for a network get the same LODConfig. Changes
   * to the returned config are not locked here.
   */
  public synchronized LODConfig getConfig(String networkName)
  {
    LODConfig config = configs.get(networkName);
    if (config == null)
    {
      config = new LODConfig();
      configs.put(networkName, config);
    }
    return config;
  }
}
