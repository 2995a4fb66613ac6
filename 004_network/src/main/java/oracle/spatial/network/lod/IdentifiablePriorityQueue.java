package oracle.spatial.network.lod;

/**
 * Interface for Priority Queue implementations that are supposed to contain 
 * elements that can be uniquely identified by ID and supposed to 
 * support replacing the element of a given ID in an efficient way.
 */
interface IdentifiablePriorityQueue extends PriorityQueue
{
  /**
   * Ids must be unique within a queue, because getElement and replaceElement find elements by id
   * alone.
   */
  public interface Identifiable extends Comparable
  {
    /**
     * Returns the ID of the object, used to uniquely identify the object
     * @return ID of the object
     */
    public long getId();
  }

  /**
   * Returns the element of the supplied ID if it is present in the priority queue
   * @param id the ID of the element in the priority queue
   * @return the element having the supplied ID if it is present in
   * the queue, null otherwise
   */
  public Identifiable getElement(long id);

  /**
   * Replaces the element having the supplied ID with the new element.
   * If there is no element with the supplied ID in the priority queue,
   * inserts the new element into the priority queue.
   * @param existingID the ID of the element to be replaced
   * @param newIdentifiable the new element
   * @return replaced element
   */
  public Identifiable replaceElement(long existingID, Identifiable newIdentifiable);
}
