package oracle.spatial.ws;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * One step of a path into a feature type instance: an element (or attribute)
 * name with its namespace URL.
 */
public class PathElement
{
  String nsUrl = null;
  String name = null;

  public void set(String nsUrl, String name)
  {
    this.nsUrl = nsUrl;
    this.name = name;
  }

  /**
   * The step as the metadata stores it: namespace URL, NS_SEP, name; just the
   * name when there is no namespace.
   */
  public String toString()
  {
    // With a null nsUrl only the name is returned, which is null if set was never called.
    if (nsUrl == null)
      return name;
    return nsUrl + CacheConstants.NS_SEP + name;
  }
}
