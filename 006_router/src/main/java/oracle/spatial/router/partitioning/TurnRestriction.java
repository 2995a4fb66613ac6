/*
 * Works out, for each node listed in restricted_nodes, which outgoing edges a vehicle may not take
 * from each incoming edge. It stores those edge IDs as a number array in
 * edge_part.turn_restrictions of the incoming edge. buildTurnRestrictions reads the nodes, loads
 * out-edge start segments and in-edge end segments from restricted_edges, and passes each in-edge
 * with the node's out-edge array to computeRestrictions, which classifies turns by angle. Updates
 * go through one Oracle batched statement and one commit. Progress and errors are appended to a
 * log file held in a static field, so logMessage works only after buildTurnRestrictions has opened
 * it.
 */
package oracle.spatial.router.partitioning;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class TurnRestriction {
  /**
   * Oracle execute-batch size for the update statement, and also the count above which the running
   * update total is logged and reset.
   */
  private static final int UPD_BATCH_SIZE = 25000;

  private static FileWriter logFile = null;

  /**
   * Working record for one outgoing edge of the current node: its start-segment coordinates,
   * whether its divider marks it restricted, and the angle and valid flag that computeRestrictions
   * writes and then reads back. valid=false means the edge goes into the exclusion list.
   */
  private static class outEdge {
    long edgeID;
    boolean restricted;
    float sourceX;
    float sourceY;
    float targetX;
    float targetY;
    long angle;
    boolean valid;

    public outEdge(long id, boolean r, float sX, float sY, float tX, float tY) {
      edgeID = id;
      restricted = r;
      sourceX = sX;
      sourceY = sY;
      targetX = tX;
      targetY = tY;

      angle = 0L;
      valid = true;
    }

    public long getEdgeID() {
      return edgeID;
    }

    public boolean getRestricted() {
      return restricted;
    }

    public float getSourceX() {
      return sourceX;
    }

    public float getSourceY() {
      return sourceY;
    }

    public float getTargetX() {
      return targetX;
    }

    public float getTargetY() {
      return targetY;
    }

    public double getAngle() {
      return angle;
    }

    public boolean getValid() {
      return valid;
    }

    public void setAngle(long a) {
      angle = a;
    }

    public void setValid(boolean v) {
      valid = v;
    }
  }

  /**
   * A runMode starting with 'R' or 'r' selects the angle test for positive angles, and any other
   * first letter selects the other test. An empty or null runMode throws before the try block, so
   * that exception escapes unwrapped.
   */
  public static void buildTurnRestrictions(String logFileStr, String runMode) {
    GraphTimer myTimer = new GraphTimer();
    boolean runModeBool = (runMode.toUpperCase().charAt(0)) == 'R';
    Connection conn = null;

    try {
      // The server-side default connection URL, which works only when the code runs inside the
      // database's own JVM.
      conn = DriverManager.getConnection("jdbc:default:connection:");

      // Open the trace file
      logFile = new FileWriter(logFileStr, true);
      logInfoMessage("Starting turn restriction generation...");

      // Descriptor for MDSYS.NUM_ARRAY, needed to wrap each long[] of excluded edge IDs as a SQL
      // array for the update.
      ArrayDescriptor num_array_desc = ArrayDescriptor.createDescriptor("MDSYS.NUM_ARRAY", conn);

      PreparedStatement upd_ps =
          conn.prepareStatement
          ("UPDATE /*+ NO_PARALLEL(edge_part) */ "
           + "edge_part SET turn_restrictions=? WHERE edge_id=?");

      int updCount = 0;

      Statement get_node_s = conn.createStatement();
      ResultSet get_node_rs = get_node_s.executeQuery
          ("SELECT /*+ PARALLEL(restricted_nodes) */ inedges, outedges FROM restricted_nodes");

      ((OraclePreparedStatement)upd_ps).setExecuteBatch(UPD_BATCH_SIZE);
      // Nothing is committed until the single commit after all nodes, so a failure midway rolls
      // back every update of this run.
      conn.setAutoCommit(false);

      // Each row is one node: column 1 holds its incoming edge IDs and column 2 its outgoing edge
      // IDs.
      while (get_node_rs.next()) {
        Array inedges = get_node_rs.getArray(1);
        Array outedges = get_node_rs.getArray(2);
        boolean hasRestrictedEdge = false;

        int index = 0;
        BigDecimal[] outdata = (BigDecimal[])outedges.getArray();

        // A node with no outgoing edges has nothing to exclude, so it is skipped before any edge
        // query runs.
        if (outdata.length == 0) {
          continue;
        }

        outEdge[] oE = new outEdge[outdata.length];

        Statement get_edge_s = conn.createStatement();
        StringBuffer edge_sql = new StringBuffer();
        // Edge IDs are written straight into an IN list, and the start coordinates give the first
        // segment of each outgoing edge. Ordering by edge_id fixes the order of oE and therefore
        // the order of the IDs in the stored array.
        edge_sql.append("SELECT edge_id, divider, startx1, starty1, startx2, starty2 FROM restricted_edges WHERE edge_id in (");

        for (int i = 0; i < outdata.length; i++) {
          if (i > 0) {
            edge_sql.append(", ");
          }
          edge_sql.append(outdata[i].longValue());
        }
        edge_sql.append(") ORDER BY edge_id");

        ResultSet get_edge_rs = get_edge_s.executeQuery(edge_sql.toString());

        // oE is filled in row order, and index counts the rows actually returned. A divider
        // starting with '1' or 'A' marks the out-edge as restricted, and one such edge makes every
        // in-edge of the node eligible below.
        while (get_edge_rs.next()) {
          oE[index] = new outEdge(get_edge_rs.getLong(1), ( (get_edge_rs.getString(2)).charAt(0) == '1'
                                                           || (get_edge_rs.getString(2)).charAt(0) == 'A'), get_edge_rs.
                                  getFloat(3), get_edge_rs.getFloat(4), get_edge_rs.
                                  getFloat(5), get_edge_rs.getFloat(6));

          if (hasRestrictedEdge == false && oE[index].getRestricted() == true) {
            hasRestrictedEdge = true;
          }

          index++;
        }

        get_edge_rs.close();
        get_edge_s.close();

        BigDecimal[] indata = (BigDecimal[])inedges.getArray();

        if (indata.length == 0) {
          continue;
        }

        Statement get_inedge_s = conn.createStatement();
        StringBuffer inedge_sql = new StringBuffer();
        // The end coordinates give the last segment of each incoming edge, so its direction is the
        // heading on arrival at the node.
        inedge_sql.append("SELECT edge_id, divider, endx1, endy1, endx2, endy2 FROM restricted_edges WHERE edge_id in (");

        for (int i = 0; i < indata.length; i++) {
          if (i > 0) {
            inedge_sql.append(", ");
          }
          inedge_sql.append(indata[i].longValue());
        }
        inedge_sql.append(")");

        ResultSet get_inedge_rs = get_inedge_s.executeQuery(inedge_sql.toString());

        while (get_inedge_rs.next()) {
          long eId = get_inedge_rs.getLong(1);
          // A divider starting with '2' or 'A' marks the in-edge as valid.
          boolean validEdge = ( (get_inedge_rs.getString(2)).charAt(0) == '2'
                               || (get_inedge_rs.getString(2)).charAt(0) == 'A');

          // An in-edge that is neither valid nor meets a restricted out-edge gets no update.
          if (validEdge == true || hasRestrictedEdge == true) {
            long[] exc;

            exc = computeRestrictions(validEdge, runModeBool, oE, get_inedge_rs.getFloat(3),
                                      get_inedge_rs.getFloat(4),
                                      get_inedge_rs.getFloat(5), get_inedge_rs.getFloat(6));

            // null means no out-edge was excluded, so the edge's turn_restrictions is left as it
            // is. With execute batching on, executeUpdate queues the row, and the driver sends the
            // queue once 25000 rows are pending.
            if (exc != null) {
              upd_ps.setArray(1, new ARRAY(num_array_desc, conn, exc));
              upd_ps.setLong(2, eId);
              upd_ps.executeUpdate();
              updCount++;
            }
          }
        }

        get_inedge_rs.close();
        get_inedge_s.close();

        // This only logs progress: the counter is reset after it passes the batch size and does
        // not follow the driver's own flushes.
        if (updCount > UPD_BATCH_SIZE) {
          logInfoMessage("  Successful batch update of " + updCount + " turn restrictions.");
          updCount = 0;
        }
      }

      get_node_rs.close();
      get_node_s.close();

      ((OraclePreparedStatement)upd_ps).sendBatch();

      // sendBatch above flushes rows still queued below the batch size; this logs the updates
      // counted since the last progress message.
      if (updCount > 0) {
        logInfoMessage("  Successful batch update of " + updCount + " turn restrictions.");
        updCount = 0;
      }

      conn.commit();

      logInfoMessage("Turn restriction generation done... "
                     + myTimer.duration() + " seconds.");

      logFile.close();
      upd_ps.close();
      conn.close();
    }
    catch (Exception e) {
      logErrorMessage();
      e.printStackTrace();
      // Undo this run's updates and let the caller see the failure.
      try {
        if (conn != null) {
          conn.rollback();
        }
      }
      catch (Exception rollbackError) {
        e.addSuppressed(rollbackError);
      }
      throw new RuntimeException(e);
    }

  }

  /**
   * Returns the IDs of out-edges forbidden after the in-edge whose final segment runs from (iX,iY)
   * to (iTX,iTY), or null if there are none. The turn angle is the out-edge heading minus the
   * in-edge heading in degrees, brought into (-180, 180]. It also overwrites angle and valid on
   * every element of oE.
   */
  private static long[] computeRestrictions(boolean validEdge, boolean RunMode, outEdge[] oE,
                                            float iX, float iY, float iTX, float iTY) {
    long[] excArray = null;
    int exc = 0;
    boolean enhRestr = false;

    for (int i = 0; i < oE.length; i++) {
      double myAngle = Math.atan2(oE[i].getTargetY()
                                  - oE[i].getSourceY(),
                                  oE[i].getTargetX() -
                                  oE[i].getSourceX()) - Math.atan2(iTY - iY, iTX - iX);
      // Example: an in-edge heading east (0°) and an out-edge heading north (90°) give 90, heading
      // south gives -90, and reversing gives 180. A raw difference of 270 becomes -90 after the
      // adjustments below.
      long angle = Math.round(myAngle * 180 / Math.PI);

      if (angle <= -180L) {
        angle += 360L;
      }
      if (angle > 180L) {
        angle -= 360L;
      }

      boolean restrict = true;

      // Mode R restricts any angle of 45 or more, e.g. 90 and 180, but not 30 or -90. The other
      // mode restricts angles of -45 or less and exactly 180, e.g. -90 and 180, but not -30 or 90.
      if (RunMode == true) {
        if (angle < 45L) {
          restrict = false;
        }
      }
      else {
        if (angle > -45L && angle != 180L) {
          restrict = false;
        }
      }

      oE[i].setValid(true);
      oE[i].setAngle(angle);

      // A restricted angle is excluded only if the in-edge is valid or the out-edge itself is
      // restricted; otherwise the edge keeps valid=true.
      if (restrict == false || validEdge == false && oE[i].getRestricted() != true) {
        continue;
      }

      oE[i].setValid(false);

      // A restricted out-edge excluded at any angle other than 180 switches on the second pass.
      if (oE[i].getRestricted() == true && angle != 180) {
        enhRestr = true;
      }
      exc++;
    }

    if (enhRestr == true) {
      // Second pass: out-edges within 5 degrees of straight ahead (-4 to 4 after rounding) are
      // also excluded and counted.
      for (int i = 0; i < oE.length; i++) {
        if (oE[i].getAngle() <= -5.0 || oE[i].getAngle() >= 5.0) {
          continue;
        }

        oE[i].setValid(false);
        exc++;
      }
    }

    if (exc > 0) {
      int idx = 0;

      excArray = new long[exc];

      // Collects the IDs of the edges marked invalid, in oE order.
      for (int i = 0; i < oE.length; i++) {
        if (oE[i].getValid() == false) {
          excArray[idx++] = oE[i].getEdgeID();
        }
      }
    }

    return excArray;
  }

  /**
   * Points the log reader to the stack trace that the catch block prints right after this message.
   */
  private static void logErrorMessage() {
    logMessage("ERROR: **** Exception thrown processing turn restrictions: "
               + "See stack trace in the trace files.\n");
  }

  /**
   * This method writes an information message to the log file.
   * @param message The information message to write
   */
  private static void logInfoMessage(String message) {
    logMessage("INFO: " + message + "\n");
  }


  /**
   * Writes a timestamp line, then the message, and flushes so each entry reaches the file at once.
   * Write failures are printed and swallowed so logging never stops processing. logFile must
   * already be open.
   */
  private static void logMessage(String message) {
    try {
      logFile.write(new Date().toString() + "\n");
      logFile.write(message);
      logFile.flush();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
