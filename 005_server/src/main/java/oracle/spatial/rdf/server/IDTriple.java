package oracle.spatial.rdf.server;

/**
 * A triple as value ids: subject, predicate, object and canonical object. Two triples are equal
 * when subject, predicate and canonical object are equal, the way the link table keys them.
 */
public class IDTriple {
  long s;   // START_NODE_ID
  long p;   // P_VALUE_ID
  long o;   // END_NODE_ID
  long co;  // CANON_END_NODE_ID

  /**
   * Sets position i (0 subject, 1 predicate, 2 object, 3 canonical object) from a value id in
   * text form.
   */
  void set(int i, String id) {
    long v = Long.parseLong(id);
    switch (i) {
      case 0: s = v; break;
      case 1: p = v; break;
      case 2: o = v; break;
      case 3: co = v; break;
      default: throw new IllegalArgumentException("triple position " + i);
    }
  }

  public boolean equals(Object other) {
    if (!(other instanceof IDTriple))
      return false;
    IDTriple t = (IDTriple) other;
    // The object id is left out, so triples that differ only in the object's form but share a
    // canonical object are one triple.
    return s == t.s && p == t.p && co == t.co;
  }

  public int hashCode() {
    // Hashes the same three fields that equals compares, each long folded to 32 bits first.
    return (int) (s ^ (s >>> 32)) * 31 * 31 + (int) (p ^ (p >>> 32)) * 31 + (int) (co ^ (co >>> 32));
  }

  public String toString() {
    return "(" + s + ", " + p + ", " + o + ", " + co + ")";
  }
}
