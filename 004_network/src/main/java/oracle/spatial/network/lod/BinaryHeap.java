package oracle.spatial.network.lod;

/**
 * Binary min-heap. Slots run from 1 to size(); slot 0 is unused, so index 0
 * never denotes an element. Every placement goes through setElementAtIndex so
 * that subclasses can track where an element lies.
 */
class BinaryHeap
{
  protected Comparable[] heap;
  protected int currentSize;

  public BinaryHeap(int capacity)
  {
    // The extra slot is slot 0. A capacity below 1 still gives one usable slot.
    heap = new Comparable[Math.max(capacity, 1) + 1];
    currentSize = 0;
  }

  public void clear()
  {
    for (int i = 1; i <= currentSize; i++)
      heap[i] = null;
    currentSize = 0;
  }

  public int size()
  {
    return currentSize;
  }

  public boolean isEmpty()
  {
    return currentSize == 0;
  }

  public void insert(Comparable x)
  {
    // The heap is full when the last slot is taken; doubling keeps inserts amortized constant
    // time.
    if (currentSize + 1 == heap.length)
    {
      Comparable[] larger = new Comparable[heap.length * 2];
      System.arraycopy(heap, 0, larger, 0, heap.length);
      heap = larger;
    }
    setElementAtIndex(++currentSize, x);
    percolateUp(currentSize);
  }

  public Comparable findMin()
  {
    return isEmpty() ? null : heap[1];
  }

  public Comparable deleteMin()
  {
    return deleteElementAt(1);
  }

  /**
   * Removes the element at the given slot.
   *
   * @return the removed element, or null if the slot holds none
   */
  public Comparable deleteElementAt(int index)
  {
    if (index < 1 || index > currentSize)
      return null;
    Comparable removed = heap[index];
    Comparable last = heap[currentSize];
    // Clearing the vacated slot drops the heap's reference to the moved element.
    heap[currentSize--] = null;
    // Removing the last element moves nothing. Otherwise the last element fills the hole and then
    // moves either up, when it is smaller than its parent, or down.
    if (index <= currentSize)
    {
      setElementAtIndex(index, last);
      if (index > 1 && last.compareTo(heap[index / 2]) < 0)
        percolateUp(index);
      else
        percolateDown(index);
    }
    return removed;
  }

  protected void setElementAtIndex(int index, Comparable o)
  {
    heap[index] = o;
  }

  protected void percolateUp(int index)
  {
    Comparable x = heap[index];
    while (index > 1 && x.compareTo(heap[index / 2]) < 0)
    {
      setElementAtIndex(index, heap[index / 2]);
      index /= 2;
    }
    setElementAtIndex(index, x);
  }

  protected void percolateDown(int index)
  {
    Comparable x = heap[index];
    int child;
    for (; index * 2 <= currentSize; index = child)
    {
      child = index * 2;
      // The right child exists only when child is below currentSize; the smaller of the two
      // children is chosen.
      if (child != currentSize && heap[child + 1].compareTo(heap[child]) < 0)
        child++;
      if (heap[child].compareTo(x) < 0)
        setElementAtIndex(index, heap[child]);
      else
        break;
    }
    setElementAtIndex(index, x);
  }
}
