package oracle.spatial.network.lod;

import java.util.Map;

/**
 * One category of user data of a node, link or path: a fixed number of
 * values addressed by index. Implementations that keep a name index map can
 * also be addressed by attribute name.
 */
public interface UserData
{
  /**
   * Returns the value at the given index.
   */
  Object get(int index);

  /**
   * Sets the value at the given index.
   */
  void set(int index, Object value);

  /**
   * Returns the number of values.
   */
  int getNumberOfUserData();

  /**
   * Clones this user data object.
   */
  Object clone();

  /**
   * Returns the value of the named attribute, looked up through the name
   * index map; null when there is no map or no such name.
   */
  default Object get(String attributeName)
  {
    // Returns null both for a missing map or name and for a stored null, so null alone cannot tell
    // them apart.
    Map<String, Integer> map = getNameIndexMap();
    Integer index = (map == null) ? null : map.get(attributeName);
    return (index == null) ? null : get(index.intValue());
  }

  /**
   * Sets the value of the named attribute, looked up through the name index
   * map; names that are not mapped are ignored.
   */
  default void set(String attributeName, Object value)
  {
    Map<String, Integer> map = getNameIndexMap();
    Integer index = (map == null) ? null : map.get(attributeName);
    // An unmapped name, or a missing map, is ignored without error.
    if (index != null)
      set(index.intValue(), value);
  }

  /**
   * Returns the map from attribute names to indexes, or null if there is none.
   */
  default Map<String, Integer> getNameIndexMap()
  {
    // With this default, get by name always returns null and set by name does nothing.
    return null;
  }

  /**
   * Sets the map from attribute names to indexes.
   */
  default void setNameIndexMap(Map<String, Integer> nameIndexMap)
  {
    // Implementations that keep no map throw here; UserDataImpl overrides both map methods.
    throw new UnsupportedOperationException(getClass().getName() + " keeps no name index map");
  }
}
