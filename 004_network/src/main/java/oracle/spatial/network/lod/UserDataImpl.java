package oracle.spatial.network.lod;

import java.io.Serializable;
import java.util.Map;

/**
 * User data held as an array of values, optionally addressed by name through
 * a name index map.
 */
public class UserDataImpl implements UserData, Serializable
{
  private static final long serialVersionUID = 0L;

  /**
   * Used as given, not copied. When it is null, getNumberOfUserData returns 0.
   */
  private Object[] values;
  private Map<String, Integer> nameIndexMap = null;

  public UserDataImpl(Object[] values)
  {
    this.values = values;
  }

  public Object get(int index)
  {
    // An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
    return values[index];
  }

  public void set(int index, Object value)
  {
    values[index] = value;
  }

  public int getNumberOfUserData()
  {
    return (values == null) ? 0 : values.length;
  }

  public Map<String, Integer> getNameIndexMap()
  {
    return nameIndexMap;
  }

  public void setNameIndexMap(Map<String, Integer> nameIndexMap)
  {
    this.nameIndexMap = nameIndexMap;
  }

  /**
   * The value array is copied; the values themselves and the name map are
   * shared.
   */
  public Object clone()
  {
    // Calling set on the copy does not affect this object, but the values and the name map are
    // shared, so changing a shared value or the map affects both.
    UserDataImpl copy = new UserDataImpl(values == null ? null : values.clone());
    copy.nameIndexMap = nameIndexMap;
    return copy;
  }
}
