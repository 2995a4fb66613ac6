package oracle.spatial.rdf.server;

import java.sql.Array;
import java.sql.SQLException;

/**
 * A VPD constraint of a policy, as read from the policy's constraint table: the resource (a
 * predicate or class value id) it is attached to, its type ("P" predicate, "C" class), its name
 * and its instruction set (match pattern and apply pattern encoded as strings).
 */
public class sparqlVPDConstraint {
  String resourceId;
  String constraintType;
  String constraintName;
  String[] instrSet;

  sparqlVPDConstraint(String resourceId, String constraintType, String constraintName, Array instrSet)
    throws SQLException {
    this.resourceId = resourceId;
    this.constraintType = constraintType;
    this.constraintName = constraintName;
    // A null collection becomes an empty instruction set, so callers can loop without checking for
    // null.
    this.instrSet = (instrSet == null) ? new String[0] : (String[]) instrSet.getArray();
  }

  public String toString() {
    return constraintName + " [" + constraintType + "] on " + resourceId;
  }
}
