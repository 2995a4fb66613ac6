/*
 * Keeps a CacheManager in step with WFS bookkeeping tables in MDSYS by polling them on a fixed
 * interval until the thread is interrupted. Each cycle reloads feature-type metadata listed in
 * WFS_featureTableMDUpdated$ and reloads changed feature-table rows listed in
 * WFS_featureTableUpdated$. It also refreshes cached GetCapabilities documents from
 * WFS_CapabilitiesInfo$ when their timestamp advances. Rows of the first two tables are deleted by
 * ROWID and committed once handled. Cache writes are wrapped in the CacheManager's metadata or
 * per-feature-type data writer locks, and one Connection serves every query.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Thread that synchronizes the cache with database. 
 */
public class WFSCacheSyncThread extends Thread {
  
  private static Logger logger = 
      Logger.getLogger("oracle.spatial.wfs.WFSCacheSyncThread");
  private CacheManager cacheManager = null;
  private Connection connection = null;
  /**
   * The loop logs an alive message once per 30 cycles, which at the default 10 s interval is about
   * every five minutes.
   */
  private final int CYCLE_COUNT_LIMIT = 30;
  /**
   * Intervals are in milliseconds because they go straight to Thread.sleep, so the default is 10 *
   * 1000 = 10 000 ms.
   */
  private int SECONDS = 1000;
  int DEFAULT_CACHE_SYNC_INTERVAL = SECONDS * 10;
  
  /**
   * Constructor of thread. This stores the cacheManager object and connection 
   * object.
   * @param cm CacheManager object
   * @param conn Connection object
   */
  public WFSCacheSyncThread(CacheManager cm, Connection conn) {
    cacheManager = cm;
    connection = conn;
  }
  
  /**
   * This method gets the content from the database and then updates the cache accordingly 
   * if something is changed. It contains different queries to fetch content from the database
   * 
   */
  public void run() {
               
    // WFS_CACHE_SYNC_INTERVAL is read as a whole number of milliseconds. A value that does not
    // parse is logged and the 10 000 ms default is kept.
    int interval = DEFAULT_CACHE_SYNC_INTERVAL;
    String intervalString = WSProperties .getProperty("WFS_CACHE_SYNC_INTERVAL");
    
    if (intervalString != null) {
      try {
        interval = Integer .parseInt(intervalString);
      }
      catch (Exception e) {
        logger .error("Error parsing property WFS_CACHE_SYNC_INTERVAL:" +
                        intervalString + " using default Interval:" +
                        DEFAULT_CACHE_SYNC_INTERVAL);
      }
    }
    logger .finest("Starting cacheSyncThread with interval:" + intervalString);
    int cycleCount = 0;
    // The loop ends only on interrupt.
    while (!Thread.currentThread().isInterrupted()) {
      if (cycleCount >= CYCLE_COUNT_LIMIT) {
        cycleCount = 0;
        logger .finest("CacheSyncThread is alive");
      }
      cycleCount++;
      // Holds the ROWIDs of rows handled in the current step; it is cleared before each later step
      // and passed to deleteRows after each of the first two.
      List<String> table_rows = new ArrayList<String>();
      String sql_command = null;
      try {
        // Step 1: Reload metadata of updated feature types
        OraclePreparedStatement ms_preparedStatement = null;
        OracleResultSet oracle_rs = null;
        // lock stays true until the first row arrives. The metadata writer lock is therefore taken
        // only when there is something to reload, and the finally releases it only if it was
        // taken.
        boolean lock = true;

        try {
          sql_command =
              "select featureTypeNSUrl, featureTypeName, updateTS, rowId from mdsys.WFS_featureTableMDUpdated$ ";
          ms_preparedStatement =
              (OraclePreparedStatement) connection.prepareStatement(sql_command);
          oracle_rs = (OracleResultSet) ms_preparedStatement.executeQuery();

          while (oracle_rs.next()) {
            if (lock)
            {
              cacheManager.writerMDLock();
              lock = false;
            }
            String featureTypeNS = oracle_rs.getString(1);
            String featureType = oracle_rs.getString(2);
            String rid = oracle_rs.getROWID(4).stringValue();
            logger.finest("load feature " + featureTypeNS + " " + featureType);
            cacheManager.loadWFSMetaData(connection, featureTypeNS, featureType,
                                         false);
            // A row's ROWID is recorded only after its reload returns, so the deleteRows call
            // below removes just the rows that were actually applied.
            table_rows.add(rid);
          }
        }
        catch (Exception excp) {
          // Any failure in step 1 is logged. Steps 2 and 3 still run this cycle, and rows not
          // processed stay in the table for the next cycle.
          logger.error(excp);
        }
        finally {
          if (!lock)
            cacheManager.writerMDUnLock();
          close(oracle_rs);
          close(ms_preparedStatement);
          WFSUtil.clearPreparedCallableStatementsfromWLS(connection, sql_command, 
            true);
        }
        deleteRows(table_rows,
                   "mdsys.WFS_featureTableMDUpdated$");

        // Step 2: Reload data of updated feature tables

        table_rows.clear();
        sql_command = null;
        Datum[] cur_rows = null;

        try {
          sql_command =
              " select featureTypeNsUrl, featureTypeName, updateTS, rowList, rowId  from " +
              "mdsys.WFS_featureTableUpdated$ ";
          ms_preparedStatement =
              (OraclePreparedStatement) connection.prepareStatement(sql_command);
          oracle_rs = (OracleResultSet) ms_preparedStatement.executeQuery();

          table_rows.clear();
          List<String> orig_rows = new ArrayList<String>();
          while (oracle_rs.next()) {
            String featureNS = oracle_rs.getString(1);
            String featureTS = oracle_rs.getString(2);

            ARRAY cur_req_array = null;
            // A null rowList means the whole feature table is reloaded. Otherwise its CHAR
            // elements are ROWID strings of the changed rows. A cast failure is only logged and
            // processing of the row continues.
            if (oracle_rs.getObject(4) != null) {
              try {
                cur_req_array = JDBCUtil .safeCastARRAY(oracle_rs, 4);
                cur_rows = cur_req_array .getOracleArray();
                for (int i = 0; i < cur_rows.length; i++)
                {
                  orig_rows .add(((CHAR) cur_rows[i]) .getString());
                }
              }
              catch (Exception e) {
                logger.error("SQL Casting Exception: " + e.getMessage());
              }
            }
            // The data writer lock is keyed by namespace + NS_SEP + type name. It is released in
            // each branch's finally, so a failing loadTable does not leave it held.
            cacheManager.writerDataLock(featureNS + CacheConstants .NS_SEP + 
                                        featureTS);
          
            // Large row lists are passed as a single array bind instead of an OR clause
            if(orig_rows.size() > CacheConstants.MAX_ROWS)
            {
              try {
                if(oracle_rs.getObject(4) != null)
                {
                  CacheItem arrItem = new CacheItem();
                  arrItem .setType(Types.ARRAY);
                  arrItem .setContent(cur_req_array);
                  ArrayList bindArr = new ArrayList();
                  bindArr .add(arrItem);
                  
                  cacheManager.loadTable(featureNS, featureTS, connection, 
                  " sdo_wfs_process.isRowIdIn(t.rowId, ?) = 1 ", bindArr);
                }
                else
                {
                  cacheManager.loadTable(featureNS, featureTS, connection);
                }
               
              }
              finally {     
                cacheManager.writerDataUnLock(featureNS + CacheConstants .NS_SEP + 
                                              featureTS);
              }
            }
            else
            {
              try 
              {
                if(oracle_rs.getObject(4) != null)
                {
                  ArrayList bindArr = new ArrayList();
                  // getWhereClause turns the row array into " t.rowId = ? OR t.rowId = ? ..." and
                  // fills bindArr with one VARCHAR bind per row, in placeholder order.
                  String whereClause = getWhereClause(cur_rows, bindArr);
                  cacheManager.loadTable(featureNS, featureTS, connection, whereClause, bindArr);
                }
                else
                {
                  cacheManager.loadTable(featureNS, featureTS, connection);
                }
              }
              finally 
              {
                cacheManager.writerDataUnLock(featureNS + CacheConstants .NS_SEP + 
                                            featureTS);
              }
            }
            // Step 2 has no catch of its own, so an exception on any row jumps to the outer catch.
            // That skips the deleteRows below and all of step 3, and every row of the table is
            // read again next cycle, including ones already reloaded.
            String rowId = oracle_rs.getROWID(5).stringValue();
            table_rows.add(rowId);
          }
        }
        finally {
          close(oracle_rs);
          close(ms_preparedStatement);
          WFSUtil.clearPreparedCallableStatementsfromWLS(connection, sql_command,
                                                         true);
        }
        deleteRows(table_rows,
                   "mdsys.WFS_featureTableUpdated$");

        // Step 3: Check for changes in getCapabilities metadata

        table_rows.clear();
        sql_command = null;
        try {
          sql_command =
              "select * from MDSYS.WFS_CapabilitiesInfo$";
          ms_preparedStatement =
              (OraclePreparedStatement) connection.prepareStatement(sql_command);
          oracle_rs = (OracleResultSet) ms_preparedStatement.executeQuery();

          while (oracle_rs.next()) {
            // Columns are read by position from select *, so this relies on the table's column
            // order: 1 is the update timestamp, 2 the capabilities XML and 3 the WFS version.
            Timestamp tableUpdateTimeStamp = oracle_rs.getTimestamp(1);
            String curWFSVersion = oracle_rs.getString(3);

            Timestamp curTimeStamp =
                cacheManager .getCapabilitiesUpdateTS(curWFSVersion);
            // A row with a null timestamp is ignored. Otherwise it is applied when the cache holds
            // no timestamp for that version yet or the table's is strictly later, so an equal
            // timestamp causes no reload.
            if ((tableUpdateTimeStamp != null) &&
                ((curTimeStamp == null) ||
                tableUpdateTimeStamp.after(curTimeStamp))) {
              logger.info("change in getCapabilites version:" + curWFSVersion + " detected");
              // The timestamp is stored before the XML column is checked. A null XML column
              // therefore still advances it, and that row is not reconsidered until its timestamp
              // changes again.
              cacheManager.setCapabilitiesUpdateTS(tableUpdateTimeStamp,
                                                    curWFSVersion);
              if (oracle_rs.getOPAQUE(2) != null) 
              {
                XMLDocument xmlDoc = (XMLDocument) XMLType.createXML(oracle_rs.getOPAQUE(2)) .getDocument();
                cacheManager.setCapabilitiesInfo(xmlDoc, curWFSVersion);
              }
            }
          }
        }
        finally {
          close(oracle_rs);
          close(ms_preparedStatement);
          WFSUtil.clearPreparedCallableStatementsfromWLS(connection, sql_command,
                                                         true);
        }
      }
      catch (Exception e) {
        // Errors from steps 2 and 3 or from deleteRows end the cycle here. The thread keeps
        // running and tries again after the sleep.
        logger.error(e);
      }
      //sleep for an interval
      if (!Thread.currentThread().isInterrupted()) {
        try {
          Thread.sleep(interval);
        }
        catch (InterruptedException ie) {
          // Thread.sleep clears the interrupt flag when it throws, so the flag is set again here
          // to make the while condition end the loop.
          Thread.currentThread().interrupt();
          logger.info("Thread Interrupted ");
        }
      }

    }
    logger.info("Thread stopped");
  }

  /**
   * Close failures are logged and swallowed, so the remaining cleanup in the calling finally
   * blocks still runs.
   */
  private void close(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      }
      catch (SQLException e) {
        logger.error(e);
      }
    }
  }

  private void close(Statement st) {
    if (st != null) {
      try {
        st.close();
      }
      catch (SQLException e) {
        logger.error(e);
      }
    }
  }

  // Builds an OR clause with one rowId bind parameter per row and collects the bind items
  private String getWhereClause(Datum[] rows, ArrayList bindItems) throws SQLException {
    // A null array yields a null clause with nothing bound, while a null bind list is rejected
    // before anything is built.
    if (rows == null)
    {
      return null;
    }
    else if (bindItems == null)
    {
      throw new IllegalArgumentException();
    }
    // rows must be non-empty. For n rows the builder holds n copies of the 15-character " t.rowId
    // = ? OR" and the last two characters are cut, so 2 rows give " t.rowId = ? OR t.rowId = ? ".
    // With zero rows the length would become -2 and setLength throws IndexOutOfBoundsException.
    StringBuilder where = 
      new StringBuilder(" t.rowId = ? OR".length() * 
                        rows.length);
    for (int i = 0; i < rows.length; i++) {
        where.append(" t.rowId = ? OR");
        
        CacheItem item = new CacheItem();
        item.setType(Types.VARCHAR);
        item .setContent(((CHAR) rows[i]) .getString());
        bindItems .add(item);
        
    }
    // drop the trailing "OR"
    where.setLength(where.length() - 2);
    return where.toString();
  }
  

  // Deletes the processed rows from the given table
  private void deleteRows(List<String> table_rows,
                          String tableName) throws SQLException {
    // An empty list or a null table name returns before any SQL, so no delete and no commit
    // happen.
    if ((table_rows.isEmpty()) || (tableName == null))
    {
      return;
    }
    PreparedStatement ms_preparedStatement = null;

    int length = table_rows.size();
    Datum[] rows = new Datum[length];
    for (int i = 0; i < length; i++) {
      // ROWID strings are wrapped as CHAR datums so the same array can serve either the ARRAY bind
      // or getWhereClause.
      rows[i] = new CHAR(table_rows.get(i), CHAR.DEFAULT_CHARSET);
    }
    
    // More than MAX_ROWS rows are deleted with one MDSYS.ROWPOINTERLIST array bound to
    // sdo_wfs_process.isRowIdIn. Up to MAX_ROWS rows use an OR clause with one bind per row.
    if(length > CacheConstants.MAX_ROWS)
    {
      String sql_delete = null;
      try {
        sql_delete = " delete from "+tableName+" t where sdo_wfs_process.isRowIdIn(t.rowId,?) = 1";

        ms_preparedStatement = connection.prepareStatement(sql_delete);
        ArrayDescriptor arrayDescriptor =
          ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST",
                              connection);
        ms_preparedStatement.setObject(1, new ARRAY(arrayDescriptor, 
          connection, rows));
        logger.finest("delete with array of " + length + " elements");
        ms_preparedStatement.executeUpdate();
      }
      finally {
        close(ms_preparedStatement);
        WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql_delete,true);

      }
      // The delete is committed at once on the shared connection, and that commit also covers any
      // other work pending on it.
      connection.commit();
    }
    else
    {
      String sql_delete = null;
      OraclePreparedStatement ps = null;
      try
      {
        ArrayList bindArr = new ArrayList();
        String where = getWhereClause(rows,bindArr);
        sql_delete = " delete from "+tableName+" t where "+where;
        ps = (OraclePreparedStatement) connection.prepareStatement(sql_delete);
        // The CacheManager binds the CacheItem list that getWhereClause filled, one VARCHAR ROWID
        // per placeholder.
        cacheManager.bindInputParams(connection, ps, bindArr);
        logger.finest("delete with or query : " + sql_delete); 
        WSProperties.logBindParams(logger, bindArr);
        ps.executeUpdate();    
      }
      finally
      {
        close(ps);
        WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql_delete,true);
      }
      connection.commit();
    }
  }
}
