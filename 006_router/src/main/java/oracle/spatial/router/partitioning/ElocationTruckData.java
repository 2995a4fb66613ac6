/*
 * Holds one edge's ID together with an ordered list of truck restrictions, each made of a main
 * type, a subtype and a float value. addRestriction appends restrictions, and the three indexed
 * getters read them back by position, so index i refers to the i-th restriction added.
 */
package oracle.spatial.router.partitioning;

import java.util.Vector;

class ElocationTruckData {

  private long p_edgeID;
  private Vector p_truckRestriction;

  class TruckRestriction {
    private int p_maintype;
    private int p_subtype;
    private float p_value;

    private TruckRestriction(int maintype, int subtype, float value) {
      p_maintype = maintype;
      p_subtype = subtype;
      p_value = value;
    }

    public int getMainType() {
      return p_maintype;
    }

    public int getSubType() {
      return p_subtype;
    }

    public float getValue() {
      return p_value;
    }

  }

  public ElocationTruckData(long edgeID) {
    p_edgeID = edgeID;
    p_truckRestriction = new Vector();
  }

  public void addRestriction(int maintype, int subtype, float value) {
    p_truckRestriction.add(new TruckRestriction(maintype, subtype, value));
  }

  public long getEdgeID() {
    return p_edgeID;
  }

  public int getRestrictionCount() {
    return p_truckRestriction.size();
  }

  /**
   * Index must be in 0..getRestrictionCount()-1, or Vector.elementAt throws
   * ArrayIndexOutOfBoundsException. The cast holds because addRestriction is the only method that
   * inserts elements.
   */
  public int getMainType(int index) {
    return ((TruckRestriction)p_truckRestriction.elementAt(index)).getMainType();
  }
  
  public int getSubType(int index) {
    return ((TruckRestriction)p_truckRestriction.elementAt(index)).getSubType();
  }
  
  public float getValue(int index) {
    return ((TruckRestriction)p_truckRestriction.elementAt(index)).getValue();
  }
}
