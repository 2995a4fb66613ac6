package oracle.spatial.router.ndm;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

/**
 * Node coordinates kept as user data; attribute ids are the translator's USER_DATA_INDEX_X (0) and
 * USER_DATA_INDEX_Y (1).
 */
class RouterNodeUserData implements UserData {
  private double x;
  private double y;
  
  /* Create the user data for the nodes in the Network Data Model
   * 
   *  x: The x-coordinate of the node.
   *  y: The y-coordinate of the node.
   */
  protected RouterNodeUserData (double x, double y) {
    this.x = x;
    this.y = y;
  }
  
  @Override
  public Object get(int attributeId) {
    // Any other id yields null. Coordinates come back boxed as Double.
    switch (attributeId) {
      case RouterPartitionBlobTranslator.USER_DATA_INDEX_X: return x;
      case RouterPartitionBlobTranslator.USER_DATA_INDEX_Y: return y;
      default: break;
    }
    return null;
  }

  @Override
  public void set(int attributeId, Object value) {
    switch (attributeId) {
      // The value must be a Double; a null or another type throws on cast or unboxing.
      case RouterPartitionBlobTranslator.USER_DATA_INDEX_X: x = (Double)value; break;
      case RouterPartitionBlobTranslator.USER_DATA_INDEX_Y: y = (Double)value; break;
      default: break;
    }
  }

  @Override
  public int getNumberOfUserData() {
    return 2;
  }

  @Override
  public Object get(String attributeName) {
    // not implemented
    return null;
  }

  @Override
  public void set(String attributeName, Object value) {
    // not implemented
  }

  @Override
  public Map<String, Integer> getNameIndexMap() {
    // not implemented
    return null;
  }

  @Override
  public void setNameIndexMap(Map<String, Integer> attributeMap) {
    // not implemented
  }

  @Override
  public Object clone() {
    return new RouterNodeUserData(x, y);
  }

}
