package oracle.spatial.network.lod;

/**
 * Identifiable Priority Queue implementation using a binary heap
 */
class IdentifiableBinaryHeap extends BinaryHeap
  implements IdentifiablePriorityQueue
{
  /**
   * Maps each id to its Element. The Element's index stays correct only while heap moves go
   * through setElementAtIndex.
   */
  private LongHashMap<Element> idToElementMap;

  /**
   * Default constructor
   * @throws LODNetworkException
   */
  public IdentifiableBinaryHeap() throws LODNetworkException
  {
    this(10000);
  }

  /**
   * Creates a heap of the given size.  The heap will grow dynamically if
   * the number of elements exceeds this initial capacity.
   */
  public IdentifiableBinaryHeap(int size)
  {
    // Example: size 10000 gives a map capacity of 20000.
    super(size);
    //create an id to element mapping for the same initial size with load factor 0.5
    idToElementMap = new LongHashMap(
      (int)Math.ceil((double)size/ 0.5),
      0.5F);
  }

  /**
   * Returns the element of the supplied ID if it is present in the priority queue
   * @param id the ID of the element in the priority queue
   * @return the element having the supplied ID if it is present in
   * the queue, null otherwise
   */
  public Identifiable getElement(long id)
  {
    Element e = idToElementMap.get(id);
    return (e != null) ? e.value : null;
  }

  /**
   * Add object to the priority queue.
   * @param o Must be an object that implements the Identifiable interface
   */
  public void insert(Comparable o)
  {
    // o must be Identifiable or the cast throws. Inserting an id already present replaces the map
    // entry, and the earlier element stays in the heap with no map entry.
    Element newElement = new Element((Identifiable)o);
    super.insert(newElement);

    //map id to the new element
    idToElementMap.put(newElement.getId(),newElement);
  }
  
  /**
   * Replaces the element having the supplied ID with the new element and
   * restores the heap order. If there is no element with the supplied ID
   * in the priority queue, inserts the new element into the priority queue.
   * @param existingID the ID of the element to be replaced
   * @param newIdentifiable the new element
   * @return replaced element, or null if there was none
   */
  public Identifiable replaceElement(long existingID, Identifiable newIdentifiable)
  {
    Element oldElement = idToElementMap.get(existingID);
    if(oldElement == null) {
      this.insert(newIdentifiable);
      return null;
    }

    // The old id is removed first because the new element may carry a different id. It is then
    // mapped under its own id.
    idToElementMap.remove(existingID);
    Element newElement = new Element(newIdentifiable);
    
    int index = oldElement.index;

    // The new element takes the old slot, and the index field is written with it.
    setElementAtIndex(index, newElement);
    idToElementMap.put(newElement.getId(),newElement);
      
    // The heap was ordered around the old value, so comparing against it shows the direction: a
    // smaller value moves up, otherwise down.
    if(newIdentifiable.compareTo(oldElement.value) < 0){
      percolateUp(index);
    } else {
      percolateDown(index);
    }

    return oldElement.value;
  }

  /**
   * Every placement must pass through here so Element.index matches the slot.
   */
  protected void setElementAtIndex(int index, Comparable o)
  {
    heap[index] = (Element)o;
    ((Element)heap[index]).index = index;
  }

  /**
   * Returns the heap index of the element having the same ID as the
   * supplied object.
   * @param object the object whose element index is to be found
   * @return the index of the element, or 0 if the object is null, the queue
   * is empty or there is no such element
   */
  public int findElementIndex(Identifiable object)
  {
    // 0 is returned for every kind of miss.
    if(object == null)
      return 0;

    if(isEmpty())
      return 0;

    Element idxEl = idToElementMap.get(object.getId());
    if(idxEl != null)
      return idxEl.index;

    return 0;
  }

  /**
   * Removes an element at the supplied index.
   * @param index the index at which the element is supposed to be deleted.
   * @return the deleted object at that index if the index is valid, null otherwise
   */
  public Identifiable deleteElementAt(int index)
  {
    Identifiable deleted = null;
    // The map entry is removed only when the base deletion actually returns an element.
    Element deletedEl = (Element)super.deleteElementAt(index);
    if(deletedEl != null) {
      //remove from id to element mapping
      deleted = deletedEl.value;
      idToElementMap.remove(deleted.getId());
    }

    return deleted;
  }

  /**
   * Wraps a value with its current heap slot. Ordering is delegated to the wrapped value.
   */
  static class Element implements Comparable
  {
    Identifiable value;
    int index;

    Element(Identifiable e)
    {
      value = e;
    }

    public long getId(){
      return value.getId();
    }

    public int compareTo(Object o)
    {
      return value.compareTo(((Element)o).value);
    }
  }
}
