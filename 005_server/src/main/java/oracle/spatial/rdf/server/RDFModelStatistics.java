/*
 * Reads RDF model statistics from the database for the selectivity estimator. It supplies
 * per-predicate instance and fanout figures, per-term subject and object instance counts,
 * model-wide totals, and a canonical value ID lookup for a URI. Every statistics request goes
 * through getStats, which runs sem_apis.get_model_stats with a model name, a table selector (PRED
 * or TERM), a list of value IDs and an optional aggregate, and returns a cursor. Callable
 * statements are cached per SQL text in static state, and the connection comes from HintEngine's
 * session context. The public methods catch failures, print a warning and return an empty map or
 * null.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.rdf.server.SelectivityEstimator.Model;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;

public class RDFModelStatistics {

  /**
   * Bind order matches getStats: 1 is the returned cursor, 2 the upper-cased model name, 3 the
   * table selector, 4 the value ID list and 5 the aggregate name or null.
   */
  private final static String STATS_CALL = "{ call ? := sem_apis.get_model_stats( ?, ?, ?, ? ) }";

  // looks up the canonical value ID of a URI given its prefix and suffix
  private final static String VALUE_ID_CALL = "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */" +
      "        CASE WHEN CANON_ID is NULL THEN VALUE_ID" +
      "        ELSE CANON_ID END FROM   MDSYS.RDF_VALUE$ WHERE  VALUE_TYPE='UR' and" +
      "        VNAME_PREFIX=?  and" +
      "        VNAME_SUFFIX=?";

  /**
   * Columns are located with findColumn by these names, so the column order of the returned cursor
   * does not matter.
   */
  private final static String VALUE_ID_COL = "VALUE_ID";
  private final static String PRED_STATS_TAB = "PRED";
  private final static String TERM_STATS_TAB = "TERM";
  private final static String PRED_INSTANCES_COL = "INSTANCES";
  private final static String PRED_SUBJ_FANOUT_COL = "START_NODE_FANOUT";
  private final static String PRED_OBJ_FANOUT_COL = "END_NODE_FANOUT";
  private final static String TERM_SUBJ_INSTANCES_COL = "START_NODE_INSTANCES";
  private final static String TERM_OBJ_INSTANCES_COL = "END_NODE_INSTANCES";
  private final static String EMPTY_QUERY = "SELECT 1 FROM DUAL WHERE NULL != NULL";
  /**
   * Passed as the ID list when whole-table rows or aggregates are wanted; it is shared static
   * state and must stay empty.
   */
  private final static Set<Long> EMPTY_SET = new HashSet<Long>();

  /**
   * The cache is keyed only by SQL text, so a cached statement stays bound to the connection it
   * was first prepared on. Statements are kept open for reuse and are never closed here.
   */
  private static Map<String, OracleCallableStatement> preparedCalls;
  /**
   * Makes sure the missing-connection warning is printed at most once per class load.
   */
  private static boolean warned;

  static {
    preparedCalls = new HashMap<String, OracleCallableStatement>();
    warned = false;
  }

  /**
   * Immutable row for one predicate: its instance count and its subject-side and object-side
   * fanout.
   */
  public static class PredStats {
    private final BigDecimal instances;
    private final BigDecimal subjectFanout;
    private final BigDecimal objectFanout;

    public PredStats(BigDecimal instances, BigDecimal subjectFanout, BigDecimal objectFanout) {
      this.instances = instances;
      this.subjectFanout = subjectFanout;
      this.objectFanout = objectFanout;
    }

    public BigDecimal getInstances() {
      return instances;
    }

    public BigDecimal getSubjectFanout() {
      return subjectFanout;
    }

    public BigDecimal getObjectFanout() {
      return objectFanout;
    }
  }

  /**
   * Immutable row for one term: how often it occurs as a subject (start node) and as an object
   * (end node).
   */
  public static class TermStats {
    private final BigDecimal subjectInstances;
    private final BigDecimal objectInstances;

    public TermStats(BigDecimal subjectInstances, BigDecimal objectInstances) {
      this.subjectInstances = subjectInstances;
      this.objectInstances = objectInstances;
    }

    public BigDecimal getSubjectInstances() {
      return subjectInstances;
    }

    public BigDecimal getObjectInstances() {
      return objectInstances;
    }
  }

  private RDFModelStatistics() {
    //private as this is just a container for multiple common methods
  }

  /**
   * Passing a null aggregate asks for one row per value ID instead of an aggregated result.
   */
  public static OracleResultSet getStats(String statsType, Set<Model> models, Collection<Long> ids) throws SQLException {
    return getStats(statsType, models, ids, null);
  }

  /**
   * Only the first model from the set's iterator is sent, so with several models the one used
   * depends on set iteration order. An empty set fails fast with IllegalArgumentException. Any SQL
   * or driver exception propagates to the public wrappers, which log it.
   */
  public static OracleResultSet getStats(String statsType, Set<Model> models, Collection<Long> ids, String aggregate) throws SQLException {

    if (models.isEmpty()) {
      throw new IllegalArgumentException("Models collection must not be empty");
    }

    Connection conn = HintEngine.getSessionContext().getConnection();
    OracleCallableStatement call = RDFModelStatistics.prepareCall(STATS_CALL, conn);

    //convert valueIds into list for individual statistics
    NUMBER[] valueIds = new NUMBER[ids.size()];
    // IDs are copied in the collection's iteration order; an empty collection such as EMPTY_SET
    // yields a zero-length list.
    int i = 0;
    for (Long id : ids) {
      valueIds[i] = new NUMBER(id);
      i++;
    }

    // The IDs reach the procedure as a SYS.ODCINUMBERLIST database collection.
    ArrayDescriptor valueIdList = ArrayDescriptor.createDescriptor("SYS.ODCINUMBERLIST", conn);

    ARRAY valueIdArray = new ARRAY(valueIdList, conn, valueIds);

    call.registerOutParameter(1, OracleTypes.CURSOR);
    // The model name is upper-cased before binding, so "myModel" is sent as "MYMODEL".
    call.setString(2, models.iterator().next().getName().toUpperCase());
    call.setString(3, statsType);
    call.setARRAY(4, valueIdArray);
    call.setString(5, aggregate);
    call.execute();
    // The caller owns the returned cursor and must close it; the statement itself stays open in
    // the cache.
    return (OracleResultSet) call.getCursor(1);
  }

  /**
   * Returns the cached statement if there is one. If there is no cached statement and no
   * connection, it warns once and returns null without caching anything, so a later call made with
   * a connection still prepares the statement.
   */
  private static OracleCallableStatement prepareCall(String sql, Connection conn) throws SQLException {
    OracleCallableStatement call;

    if (!preparedCalls.containsKey(sql)) {
      if (conn == null) {
        if (!warned) {
          System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "no connection to database, selectivity estimator will "
              + "use default values for generating hints");
          warned = true;
        }
        return null;
      }

      call = (OracleCallableStatement) conn.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      preparedCalls.put(sql, call);
    } else {
      call = preparedCalls.get(sql);
    }

    return call;
  }

  /**
   * The elapsed time comes first, with two decimals in a six-wide field; a start 1500 ms ago
   * prints "  1.50 s | " followed by the message.
   */
  private static void logDuration(String msg, long startTime) {
    System.out.printf("[%5s] %7s: %s\n", "stats", "debug", String.format("%2$6.2f s | %1$s", msg, (System.currentTimeMillis() - startTime) / 1000d));
  }

  /**
   * Builds a map from value ID to PredStats. IDs with no row in the cursor are absent from the
   * map, and if a value ID appears twice, the later row replaces the earlier one.
   */
  private static Map<Long, PredStats> getPredResults(Set<Model> models, Set<Long> ids) throws SQLException {
    boolean logStats = HintEngine.getSessionContext().isLogStats();
    long startTime = 0l;
    OracleResultSet predicateStats = null;

    try {

      predicateStats = RDFModelStatistics.getStats(PRED_STATS_TAB, models, ids);

      int valueIdCol = predicateStats.findColumn(RDFModelStatistics.VALUE_ID_COL);
      int instancesCol = predicateStats.findColumn(RDFModelStatistics.PRED_INSTANCES_COL);
      int subjectFanoutCol = predicateStats.findColumn(RDFModelStatistics.PRED_SUBJ_FANOUT_COL);
      int objectFanoutCol = predicateStats.findColumn(RDFModelStatistics.PRED_OBJ_FANOUT_COL);

      Map<Long, PredStats> results = new HashMap<Long, RDFModelStatistics.PredStats>();

      // Timing starts after the procedure has run, so the logged duration covers only reading the
      // rows.
      if (logStats) {
        startTime = System.currentTimeMillis();
      }
      while (predicateStats.next()) {
        PredStats stats = new PredStats(
            predicateStats.getNUMBER(instancesCol).bigDecimalValue(),
            predicateStats.getNUMBER(subjectFanoutCol).bigDecimalValue(),
            predicateStats.getNUMBER(objectFanoutCol).bigDecimalValue());
        results.put(predicateStats.getNUMBER(valueIdCol).longValue(), stats);
      }
      if (logStats) {
        logDuration("Pred stats read and stored for " + ids.size() + " IDs", startTime);
      }

      return results;
    } finally {
      if (predicateStats != null) {
        try {
          predicateStats.close();
        } catch (Exception e) {
          //do nothing
        }
      }

    }
  }

  /**
   * Same flow as getPredResults, but reads the TERM table and keeps the two instance counts per
   * value ID.
   */
  private static Map<Long, TermStats> getTermResults(Set<Model> models, Set<Long> ids) throws SQLException {
    boolean logStats = HintEngine.getSessionContext().isLogStats();
    long startTime = 0l;
    OracleResultSet termStats = null;

    try {
      termStats = RDFModelStatistics.getStats(TERM_STATS_TAB, models, ids);

      int valueIdCol = termStats.findColumn(RDFModelStatistics.VALUE_ID_COL);
      int subjectInstancesCol = termStats.findColumn(RDFModelStatistics.TERM_SUBJ_INSTANCES_COL);
      int objectInstanceCol = termStats.findColumn(RDFModelStatistics.TERM_OBJ_INSTANCES_COL);

      Map<Long, TermStats> results = new HashMap<Long, RDFModelStatistics.TermStats>();

      if (logStats) {
        startTime = System.currentTimeMillis();
      }
      while (termStats.next()) {
        TermStats stats = new TermStats(
            termStats.getNUMBER(subjectInstancesCol).bigDecimalValue(),
            termStats.getNUMBER(objectInstanceCol).bigDecimalValue());
        results.put(termStats.getNUMBER(valueIdCol).longValue(), stats);
      }
      if (logStats) {
        logDuration("Term stats read and stored for " + ids.size() + " IDs", startTime);
      }

      return results;
    } finally {
      if (termStats != null) {
        try {
          termStats.close();
        } catch (Exception e) {
          //do nothing
        }
      }

    }
  }

  /**
   * Requests the COUNT aggregate with no IDs and reads the first column of the first row; if no
   * row comes back, the result is zero.
   */
  private static BigDecimal getCount(String table, Set<Model> models) throws SQLException {
    OracleResultSet rs = null;

    try {
      rs = RDFModelStatistics.getStats(table, models, RDFModelStatistics.EMPTY_SET, "COUNT");
      if (rs.next()) {
        return rs.getBigDecimal(1);
      }

      return BigDecimal.ZERO;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          //do nothing
        }
      }

    }
  }

  /**
   * For the INSTANCES column, the database computes the SUM, and the method returns null when no
   * row comes back. For any other column, every row is fetched and summed in a long. Each value's
   * fraction is truncated first: rows 2.7 and 3.9 give 2 + 3 = 5. No rows gives null, not zero.
   */
  private static BigDecimal getSum(String table, String column, Set<Model> models) throws SQLException {
    OracleResultSet rs = null;
    int colIdx;
    long sum = 0;
    boolean foundData = false;

    try {

      if (column.equals(RDFModelStatistics.PRED_INSTANCES_COL)) {
        rs = RDFModelStatistics.getStats(table, models, RDFModelStatistics.EMPTY_SET, "SUM");
        if (rs.next()) {
          return rs.getBigDecimal(1);
        } else {
          return null;
        }
      }

      rs = RDFModelStatistics.getStats(table, models, RDFModelStatistics.EMPTY_SET);
      colIdx = rs.findColumn(column);
      while (rs.next()) {
        foundData = true;
        sum += rs.getNUMBER(colIdx).longValue();
      }

      if (foundData) {
        return new BigDecimal(sum);
      }

      return null;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          //do nothing
        }
      }

    }
  }

  /**
   * With an empty ID set, it returns an empty map without touching the database. On failure it
   * prints a warning and a stack trace and also returns an empty map, so callers cannot tell "no
   * statistics" from "failed".
   */
  public static Map<Long, PredStats> getPredStats(Set<Model> models, Set<Long> ids) {

    try {
      if (!ids.isEmpty()) {
        return RDFModelStatistics.getPredResults(models, ids);
      }
    } catch (Exception e) {
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unable to access statistics: " + e.getMessage());
      e.printStackTrace();
    }

    return new HashMap<Long, PredStats>();
  }

  public static Map<Long, TermStats> getTermStats(Set<Model> models, Set<Long> ids) {

    try {
      if (!ids.isEmpty()) {
        return RDFModelStatistics.getTermResults(models, ids);
      }

    } catch (Exception e) {
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unable to access statistics: " + e.getMessage());
      e.printStackTrace();
    }

    return new HashMap<Long, TermStats>();
  }

  /**
   * Unlike getPredStats, failures here print only the message, with no stack trace, and return
   * null.
   */
  private static BigDecimal getSumWrapper(String table, String column, Set<Model> models) {
    try {
      return RDFModelStatistics.getSum(table, column, models);
    } catch (Exception e) {
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unable to access statistics: " + e.getMessage());
    }

    return null;
  }

  private static BigDecimal getCountWrapper(String table, Set<Model> models) {
    try {
      return RDFModelStatistics.getCount(table, models);
    } catch (Exception e) {
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unable to access statistics: " + e.getMessage());
    }

    return null;
  }

  /**
   * Total predicate instances for the model, summed by the database over the PRED table; the
   * result is null on failure or when no data comes back.
   */
  public static BigDecimal getPredicateInstances(Set<Model> models) {
    return RDFModelStatistics.getSumWrapper(PRED_STATS_TAB, PRED_INSTANCES_COL, models);
  }

  /**
   * Number of rows the COUNT aggregate reports for the PRED table; it is null only when the lookup
   * fails.
   */
  public static BigDecimal getPredicateCount(Set<Model> models) {
    return RDFModelStatistics.getCountWrapper(PRED_STATS_TAB, models);
  }

  /**
   * Looks up URI values in RDF_VALUE$ by exact prefix and suffix, returning CANON_ID when it is
   * set and VALUE_ID otherwise. Only the first row is used. A fresh statement is prepared and
   * closed on each call, unlike the cached statistics calls. The method returns null when no row
   * matches or an error occurs.
   */
  public static Long getCanonicalID(String prefix, String suffix) {

    // If the session has no connection, the exception thrown at prepareStatement is caught below
    // and reported as a warning.
    Connection conn = HintEngine.getSessionContext().getConnection();
    PreparedStatement psmt = null;
    ResultSet rset = null;

    try {
      psmt = conn.prepareStatement(VALUE_ID_CALL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      psmt.setString(1, prefix);
      psmt.setString(2, suffix);
      rset = psmt.executeQuery();

      if (rset.next()) {
        return rset.getLong(1);
      }

    } catch (Exception e) {
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", String.format("unable to retrieve canonical ID for '%s%s': %s", prefix, suffix, e.getMessage()));
    } finally {
      // The result set is closed before its statement, and each close ignores its own errors so
      // the other still runs.
      if (rset != null) {
        try {
          rset.close();
        } catch (Exception e) {
          //do nothing
        }
      }

      if (psmt != null) {
        try {
          psmt.close();
        } catch (Exception e) {
          //do nothing
        }
      }
    }

    return null;
  }
}
