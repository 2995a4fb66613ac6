/*
 * Maps primitive long keys to values in an array of singly linked bucket chains, so keys are never
 * boxed. A key's bucket is its absolute value modulo the table length. Long.MIN_VALUE is first
 * shifted by one because its absolute value stays negative. put, get, containsKey, remove and
 * rehash all repeat this formula, so a change must be made in all five. put grows the table
 * through rehash once the entry count reaches the threshold, and the values iterator and keys walk
 * the buckets directly.
 */
package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash map with primitive long keys, using separate chaining.
 */
public class LongHashMap<V> 
{

  /**
   * Chain node; put pushes each new entry onto the head of its bucket, so next points to an entry
   * added earlier to that bucket.
   */
  private static class Entry<V> 
  {
    long key;
    V value;
    Entry<V> next;

    Entry(long key, V value, Entry<V> next) 
    { 
    	this.key = key; 
    	this.value = value;
    	this.next = next; 
    }
  }

  /**
   * Bucket array; its length is at least 1, since the constructor turns a non-positive capacity
   * into 2.
   */
  private Entry<V>[] table;
  private int count;
  /**
   * Entry count at which the next new key triggers rehash: capacity times loadFactor, truncated.
   */
  private int threshold;
  private float loadFactor;

  public LongHashMap(int initialCapacity, float loadFactor) 
  {
    // A non-positive capacity is replaced by 2 rather than rejected, while a zero, negative or NaN
    // load factor throws.
    if (initialCapacity<=0) initialCapacity = 2;
    if (loadFactor<=0 || Float.isNaN(loadFactor))
      throw new IllegalArgumentException("Illegal Load factor: "+loadFactor);
    this.loadFactor = loadFactor;
    this.count = 0;
    this.table = new Entry[initialCapacity];
    // Example: capacity 21 and load factor 0.75 give 15.75, truncated to 15.
    this.threshold = (int)((float)initialCapacity * loadFactor);
  }

  public LongHashMap(int initialCapacity) 
  {
    // The requested size is divided by 0.75 so roughly that many entries fit before the first
    // rehash; 16 gives capacity 21 and threshold 15. For 1 the capacity is 1 and the threshold 0,
    // so the first put already rehashes to 3 buckets.
    this((int) (initialCapacity / 0.75),
            0.75f);
  }

  public LongHashMap() 
  {
    this(16);
  }

  public final int size() { return count; }

  public final boolean isEmpty() { return count==0; }

  /**
   * Returns the previous value when the key exists, else null; replacing a value never changes
   * count or triggers growth.
   */
  public final V put(long key, V value) 
  {
	V old = null;
    Entry<V>[] tab = this.table;
    // Example with 21 buckets: key -47 gives abs 47 and 47 % 21 = 5, the same bucket as 47;
    // Long.MIN_VALUE uses MIN_VALUE+1 and so shares the bucket of Long.MAX_VALUE.
    int index = -1;
    // compute entry index
    if (key > Long.MIN_VALUE) // overflow check
      index = (int)(Math.abs(key) % tab.length);
    else
      index = (int)(Math.abs(key+1) % tab.length);// overflow check
    for (Entry<V> e = tab[index]; e != null; e = e.next) 
    {
      if (key == e.key) 
      {
        old = e.value;
        e.value = value;
        return old;
      }
    }
    // Check if the number of elements exceeds the max. load factor
    // (threshold=capacity*loadFactor)
    // In this case the capacity is increased
    if (count >= threshold) 
    {
      // rehash the table if the threshold is exceeded
      this.rehash();
      // rehash replaced the table, so the index is recomputed against the new length before
      // inserting.
      tab = this.table;
      if (key > Long.MIN_VALUE) // overflow check
        index = (int)(Math.abs(key) % tab.length);
      else
        index = (int)(Math.abs(key+1) % tab.length);
    }
    // creates the new entry.
    tab[index] = new Entry<V>(key, value, tab[index]);
    count++;
    return null;
  }


  public final boolean containsKey(long key) 
  {
    int index = -1;
    Entry<V>[] tab = this.table;
    if (tab.length == 0) return false;
    if (key > Long.MIN_VALUE) // overflow check
    index = (int)(Math.abs(key) % tab.length);
    else
    index = (int)(Math.abs(key+1) % tab.length);
    for (Entry<V> e = tab[index]; e != null; e = e.next) 
    {
      if (key == e.key) return true;
    }
    return false;
  }  

  /**
   * Returns null both for an absent key and for a stored null value; containsKey tells the two
   * apart.
   */
  public final V get(long key) 
  {
    Entry<V>[] tab = this.table;
    int index = -1;
    if (key > Long.MIN_VALUE) // overflow check
      index = (int)(Math.abs(key) % tab.length);
    else
      index = (int)(Math.abs(key+1) % tab.length);
    for (Entry<V> e = tab[index] ; e != null ; e = e.next) 
    {
      if (key == e.key) return e.value;
    }
    return null;
  }

  public final V remove(long key) 
  {
    Entry<V>[] tab = this.table;
    int index = -1;
    if (key > Long.MIN_VALUE) // overflow check
      index = (int)(Math.abs(key) % tab.length);
    else
      index = (int)(Math.abs(key+1) % tab.length);		
    Entry<V> tmp = tab[index];
    Entry<V> prev = null;
    while(tmp!=null) 
    {
      if (key == tmp.key)
      {
        // Unlinks the match from its predecessor, or moves the bucket head when the match was
        // first in the chain.
        if (prev!=null) prev.next = tmp.next;
        else tab[index] = tmp.next;
        count --;
        return tmp.value;
      } 
      prev = tmp;
      tmp = tmp.next;
    } 
    return null;
  }
  
  /**
   * Values come bucket by bucket from the last index down, each chain from head to tail, so the
   * order follows neither keys nor insertion; the iterator holds the table array seen when it was
   * created.
   */
  public final Iterator<V> valuesIterator()
  {
	return new Iterator<V>() 
	{
	  Entry<V> [] table = LongHashMap.this.table; 
	  int index = table.length;
	  Entry<V> entry = null;

	  // hasNext stores the position it advanced to, so repeated calls skip nothing; next repeats
	  // the same scan in case hasNext was not called first.
	  public boolean hasNext() 
	  {
		Entry<V> current = entry;
		int ind = index;
		Entry<V>[] tab = table;
		while (current==null && ind>0)
		  current = tab[--ind];
		entry = current;
		index = ind;
		return current != null;
	  }

	  public V next() 
	  {	    
		Entry<V> current = entry;
		int ind = index;
		Entry<V>[] tab = table;

		while (current==null && ind>0)
		  current = tab[--ind];

		entry = current;
		index = ind;

		if (current != null) 
		{
		  Entry<V> e = entry;
		  entry = e.next;
		  return e.value;
		}
	    // Reached once every bucket down to index 0 is exhausted.
	    throw new NoSuchElementException();
	  }

	  public void remove() 
	  {
		throw new UnsupportedOperationException();
	  }
	};	  
  }

  /**
   * Grows to 2n+1 buckets (21 becomes 43, threshold 32) and relinks the existing entry objects
   * instead of copying them, pushing each onto the head of its new bucket.
   */
  private final void rehash() 
  {
    int oldCapacity = table.length;
    Entry<V>[] oldMap = table;

    int newCapacity = oldCapacity * 2 + 1;
    Entry<V>[] newMap = new Entry[newCapacity];

    threshold = (int)((float)newCapacity * loadFactor);
    table = newMap;

    int i = oldCapacity;
    while (i-- > 0)
    {
      for (Entry<V> old = oldMap[i]; old != null ; ) 
      {
        Entry<V> e = old;
        // The successor is saved before e.next is overwritten below; otherwise the walk would
        // continue into the new chain.
        old = old.next;

        // overflow check
        long k = (e.key > Long.MIN_VALUE) ? e.key : e.key + 1;
        int index = (int)(Math.abs(k) % newCapacity);

        e.next = newMap[index];
        newMap[index] = e;
      }
    }
  }

  /**
   * Capacity and threshold are kept; only the buckets and the count are reset.
   */
  public void clear() 
  {
    for (int i = 0; i < table.length; i++)
      table[i] = null;
    count = 0;
  }

  public Object clone() 
  {
    // The constructor runs only to set loadFactor; its table and threshold are replaced below.
    // Entries are copied node by node in the same chain order, but the value objects are shared
    // with this map.
    LongHashMap<V> t = new LongHashMap<V>(this.count, this.loadFactor);
    if (this.table != null) 
    {
      t.table = new Entry[this.table.length];
      for (int i = 0; i < this.table.length; i++)
      {
        Entry<V> last = null;
        for (Entry<V> e = this.table[i]; e != null; e = e.next)
        {
          Entry<V> c = new Entry<V>(e.key, e.value, null);
          if (last == null) t.table[i] = c;
          else last.next = c;
          last = c;
        }
      }
      t.count = this.count;
    }
    t.threshold = this.threshold;
    return t;
  }

  /**
   * Keys come out in ascending bucket order, chain by chain; the array is sized from count, which
   * put and remove keep equal to the number of entries.
   */
  public long[] keys() 
  {
    long[] keys = new long[this.size()];
    int j = 0;
    for (int i = 0; i < this.table.length; i++) 
    {
      for (Entry<V> e = this.table[i]; e != null; e = e.next) 
      {
        keys[j++] = e.key;
      }
    }
    return keys;
  }
  
}
