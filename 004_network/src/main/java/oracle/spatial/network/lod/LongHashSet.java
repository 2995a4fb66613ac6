package oracle.spatial.network.lod;

/**
 * A set of long values without boxing of the keys. The order of toArray is
 * unspecified.
 */
public class LongHashSet implements Cloneable
{
  /**
   * Any non-null value works. add and remove judge presence only by whether the map gives back
   * null.
   */
  private static final Object PRESENT = Boolean.TRUE;

  private LongHashMap<Object> map;

  public LongHashSet()
  {
    this(16);
  }

  public LongHashSet(int initialCapacity)
  {
    // The capacity is raised to at least 1, so a request of 0 or less still builds a map.
    map = new LongHashMap<Object>(Math.max(initialCapacity, 1));
  }

  /**
   * Adds a value.
   *
   * @return true if the value was not in the set
   */
  public boolean add(long value)
  {
    return map.put(value, PRESENT) == null;
  }

  public boolean contains(long value)
  {
    return map.containsKey(value);
  }

  /**
   * Removes a value.
   *
   * @return true if the value was in the set
   */
  public boolean remove(long value)
  {
    return map.remove(value) != null;
  }

  public int size()
  {
    return map.size();
  }

  public void clear()
  {
    map.clear();
  }

  public long[] toArray()
  {
    return map.keys();
  }

  public Object clone()
  {
    // The copy gets its own map and the values are added one by one. Adding to or removing from
    // either set leaves the other unchanged.
    LongHashSet copy = new LongHashSet(size());
    long[] values = toArray();
    for (int i = 0; i < values.length; i++)
      copy.add(values[i]);
    return copy;
  }
}
