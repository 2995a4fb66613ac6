package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of long values that keeps the order in which they were added.
 */
public class OrderedLongSet
{
  /**
   * LinkedHashSet drops duplicates, and a value added again keeps its first position.
   */
  private LinkedHashSet<Long> set;

  public OrderedLongSet()
  {
    set = new LinkedHashSet<Long>();
  }

  public OrderedLongSet(int initialCapacity)
  {
    // At least 1, so a negative capacity does not make LinkedHashSet throw.
    set = new LinkedHashSet<Long>(Math.max(initialCapacity, 1));
  }

  /**
   * Returns false if the value was already present.
   */
  public boolean add(long value)
  {
    return set.add(value);
  }

  public boolean contains(long value)
  {
    return set.contains(value);
  }

  public boolean remove(long value)
  {
    return set.remove(value);
  }

  public int size()
  {
    return set.size();
  }

  /**
   * Iterates in insertion order.
   */
  public Iterator<Long> iterator()
  {
    return set.iterator();
  }

  /**
   * Returns the values in insertion order.
   */
  public long[] toArray()
  {
    long[] values = new long[set.size()];
    int i = 0;
    for (Long v : set)
      values[i++] = v.longValue();
    return values;
  }
}
