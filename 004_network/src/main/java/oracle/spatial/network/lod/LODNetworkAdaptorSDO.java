/*
 * Reads and writes a network that is stored in relational tables: nodes, links, partitions,
 * partition blobs, components, paths, sub-paths, network buffers and change history. Each method
 * takes its table and column names from a NetworkMetadata and builds SQL from them. It runs that
 * SQL on the single connection held in the conn field and turns the rows into logical, spatial,
 * heavy or partition objects through the factory and Impl classes. Many queries change shape
 * depending on whether the optional columns LINK_LEVEL, BIDIRECTED and ACTIVE exist; isColumnExist
 * checks this first, and the result moves the positions from which each row is read. Read failures
 * become a LODNetworkException with no rollback. Write methods turn auto-commit off, pass conn to
 * handleException so a failure rolls back, and restore the saved auto-commit mode in finally.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.Calendar;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.TIMESTAMP;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import oracle.spatial.network.lod.util.JGeometryUtility;
import java.io.OutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import oracle.sql.STRUCT;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Adaptor whose only state is one JDBC connection. Every query, insert, DDL statement and
 * stored-procedure call in this class goes through that connection. Temporary auto-commit changes
 * made by one method are visible to any other code sharing the same connection until the method's
 * finally block restores them.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{

  /**
   * Shared logger. Most queries log their SQL text at debug level before running, and every
   * wrapped failure is logged at error level before it is rethrown.
   */
  private static final Logger logger =
    Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private static final String  METADATA_TABLE_NAME              = "ALL_SDO_NETWORK_METADATA";
  private static final String  OPERATION_INSERT                 = "INS";
  private static final String  OPERATION_UPDATE                 = "UPD";
  private static final String  OPERATION_DELETE                 = "DEL";
  /**
   * Link levels start at 1. This is the floor for level arguments, and it is the level assumed
   * when a link table has no LINK_LEVEL column.
   */
  private static final int     MIN_LINK_LEVEL                   = 1;
  /**
   * Partition id 0 stands for the whole network. addInternalNodes reads every node for it, and
   * getLinkQueryStatement reads every link for it without joining the partition table.
   */
  private static final int     DEFAULT_PARTITION_ID             = 0;
  private static final int     UNKNOWN_PARTITION_ID             = -1;
  private static final int     BATCH_SIZE                       = 500;
  private static final double  TOLERANCE                        = 0.000001;

  /**
   * The single connection used by all instance methods. It may be null after construction; only
   * getAutoCommit, setAutoCommit and getUser check for null.
   */
  private Connection conn    = null;

  public LODNetworkAdaptorSDO(Connection conn)
  {
    this.conn = conn;
  }

  public Connection getConnection( )
  {
    return this.conn;
  }

  /**
   * All methods read conn when they run, so swapping it here sends every later query and write to
   * the new connection.
   */
  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  /**
   * Commits the pending work on conn. No other method calls commit directly, so rows written while
   * auto-commit was off stay pending until this or rollback runs.
   */
  public void commit( ) throws LODNetworkException
  {
    try
    {
      conn.commit();
    }
    catch(SQLException sqle)
    {
      throw new LODNetworkException(sqle);
    }
  }

  /**
   * Undoes the pending work on conn. Failures are wrapped the same way as in commit.
   */
  public void rollback( ) throws LODNetworkException
  {
    try
    {
      conn.rollback();
    }
    catch(SQLException sqle)
    {
      throw new LODNetworkException(sqle);
    }
  }

  /**
   * Alias that keeps the older method name; it returns exactly what hasNodes returns.
   */
  public boolean[] isNodesExist(NetworkMetadata metadata, long[] nodeIdArray)
    throws LODNetworkException
  {
    return hasNodes(metadata, nodeIdArray);
  }

  /**
   * Answers, for each requested node id, whether a row with that NODE_ID exists. All ids are
   * checked with one query instead of one round trip per id. Example: input {5, 7, 5} against a
   * table holding only node 5 gives {true, false, true}, because repeated ids get the same answer.
   */
  public boolean[] hasNodes(NetworkMetadata metadata, long[] nodeIdArray)
    throws LODNetworkException
  {
    // A null array gives null, not an empty array, so callers that index the result must check for
    // null first.
    if ( nodeIdArray == null )
    {
      return null;
    }
    // An empty input returns at once without touching the database.
    if ( nodeIdArray.length == 0 )
    {
      return new boolean[0];
    }
    boolean[] result = new boolean[nodeIdArray.length];
    LongHashSet nodeIdSet = new LongHashSet(nodeIdArray.length);
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String nodeTableName =
        metadata.getNodeGeomMetadata().getTableName(true);
      // The table name comes from metadata and is pasted into SQL, so a blank name is rejected
      // before any statement is prepared.
      if ( nodeTableName == null || nodeTableName.trim().length() == 0 )
      {
        throw new LODNetworkException("Invalid node table name: " +
                                      nodeTableName);
      }
      // Builds one statement that selects n.NODE_ID for the rows of the node table whose id is
      // among nodeIdArray. Ids that do not exist just produce no row.
      stmt = QueryUtility.prepareIDListStatement(conn, nodeTableName, "n",
                                    "n.NODE_ID", "n.NODE_ID",
                                    nodeIdArray,
                                    null, null);
      rset = stmt.executeQuery();
      while ( rset.next() )
      {
        nodeIdSet.add(rset.getLong(1));
      }
      // Maps the set of found ids back onto input order. This keeps the result aligned index by
      // index with nodeIdArray.
      for ( int i=0; i < nodeIdArray.length; i++ )
      {
        result[i] = nodeIdSet.contains(nodeIdArray[i]);
      }
    }
    catch ( Exception e )
    {
      // handleException always throws, so the return below is reached only when the query
      // succeeds. Passing null means no rollback, which fits a read.
      handleException(e, null);
    }
    finally
    {
      // Runs on success and on failure. The result set is closed before its statement.
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return result;
  }

  public boolean[] isLinksExist(NetworkMetadata metadata, long[] linkIdArray)
    throws LODNetworkException
  {
    return hasLinks(metadata, linkIdArray);
  }

  /**
   * Same as hasNodes but checks LINK_ID in the link table. Null input gives null, empty input
   * gives an empty array, and repeated ids get the same answer.
   */
  public boolean[] hasLinks(NetworkMetadata metadata, long[] linkIdArray)
    throws LODNetworkException
  {
    if ( linkIdArray == null )
    {
      return null;
    }
    if ( linkIdArray.length == 0 )
    {
      return new boolean[0];
    }
    boolean[] result = new boolean[linkIdArray.length];
    LongHashSet linkIdSet = new LongHashSet(linkIdArray.length);
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String linkTableName =
        metadata.getLinkGeomMetadata().getTableName(true);
      if ( linkTableName == null || linkTableName.trim().length() == 0 )
      {
        throw new LODNetworkException("Invalid link table name: " +
                                      linkTableName);
      }
      // One statement covers all requested ids. Rows that come back are the links that exist.
      stmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l",
                                    "l.LINK_ID", "l.LINK_ID",
                                    linkIdArray,
                                    null, null);
      rset = stmt.executeQuery();
      while ( rset.next() )
      {
        linkIdSet.add(rset.getLong(1));
      }
      // Keeps output index i matched to linkIdArray[i].
      for ( int i=0; i < linkIdArray.length; i++ )
      {
        result[i] = linkIdSet.contains(linkIdArray[i]);
      }
    }
    catch ( Exception e )
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return result;
  }

  /**
   * Loads the network's metadata through NetworkManager on this adaptor's connection. Any failure
   * is wrapped into LODNetworkException.
   */
  public NetworkMetadata readMetadata(String name) throws LODNetworkException
  {
    NetworkMetadata metadata = null;
    try
    {
      metadata = NetworkManager.readNetworkMetadata(conn, name);
    }
    catch( Exception e )
    {
      handleException(e, null);
    }
    return metadata;
  }

  /**
   * Check if a specific table exist.
   * @param tableName table name.
   * @return true if table exist; false if not.
   * @throws LODNetworkException
   */
  private boolean isTableExist(String tableName) throws LODNetworkException
  {
    boolean result = false;
    // splitString drops empty tokens. An empty name therefore yields no tokens and the method
    // answers false without querying.
    String[] tokens = splitString(tableName, ".");
    if ( tokens.length == 0 )
    {
      return result;
    }
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String owner = null;
    String name = null;
    try
    {
      if ( tokens.length == 1 )
      {
        name = tokens[0].toUpperCase();
        String sql =
          "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?";
        logger.debug("Query String: " + sql +
                     " [" + name + "]", "LODNetworkAdaptorSDO",
                     "isTableExist");
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, name);
      }
      else
      {
        owner = tokens[0].toUpperCase();
        name = tokens[1].toUpperCase();
        String sql =
            "SELECT COUNT(*) FROM ALL_TABLES  WHERE OWNER = ? AND TABLE_NAME = ?";
        logger.debug("Query String: " + sql +
                     " [" + owner + "," + name + "]", "LODNetworkAdaptorSDO",
                     "isTableExist");
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, owner);
        stmt.setString(2, name);
      }
      rset = stmt.executeQuery();
      int cnt = 0;
      if ( rset.next() )
      {
        cnt = rset.getInt(1);
      }
      // COUNT(*) always returns one row, so a count of 0 means the table is not visible to this
      // user.
      if ( cnt > 0 )
      {
        result = true;
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return result;
  }

  /**
   * Read partition table to return partition ids for network at a specific link level.
   * @param metadata network metadata.
   * @param linkLevel link level of the partitions.
   * @return an integer array of all partition ids for network at input link level.
   * @throws LODNetworkException
   */
  public int[] readPartitionIds(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    if ( linkLevel < MIN_LINK_LEVEL )
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    ArrayList resultList = new ArrayList();
    int[] result = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      // A blank partition table name means the network is not partitioned, so null is returned and
      // no query is made.
      String partTableName = metadata.getPartitionTableName(true);
      if ( partTableName == null || partTableName.trim().length() == 0 )
      {
        return null;
      }
      String sql = "SELECT DISTINCT PARTITION_ID FROM " + partTableName +
                   " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readPartitionIds");
      stmt = conn.prepareStatement(sql);
      stmt.setInt(1, linkLevel);
      rset = stmt.executeQuery();
      while (rset.next())
      {
        resultList.add(rset.getInt(1));
      }
      // Copies the boxed Integers into a primitive array of exactly the row count.
      result = new int[resultList.size()];
      for ( int i = 0; i < resultList.size(); i++ )
      {
        result[i] = ((Integer)resultList.get(i)).intValue();
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return result;
  }

  /**
   * Reads the whole network as partition 0 at the given level. Partition 0 makes addInternalNodes
   * and the link query skip the partition-table join, so every qualifying node and link is loaded.
   */
  public LogicalBasicNetwork readLogicalNetwork(
                                         NetworkMetadata metadata,
                                         int linkLevel,
                                         LODUserDataIO[] userDataArray)
    throws LODNetworkException
  {
    return readLogicalPartition(metadata,
                                DEFAULT_PARTITION_ID,
                                linkLevel,
                                userDataArray);
  }


  /**
   * Level 1 or below counts every node row. A higher level counts distinct nodes that are the
   * start or end of at least one link at that level or above. Example: at level 2, a node touching
   * one level-1 link and two level-3 links is counted once. The -1 start value is returned only if
   * the query gives no row.
   */
  public int readNumberOfNodes(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    int cnt = -1;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);

      if ( linkLevel <= MIN_LINK_LEVEL )
      {
        sql = "SELECT COUNT(*) FROM " + nodeTableName;
        stmt = conn.prepareStatement(sql);
      }
      else
      {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        // UNIQUE collapses the several joined rows a node gets when it touches more than one
        // qualifying link.
        sql = "SELECT COUNT( UNIQUE n.NODE_ID ) FROM " + nodeTableName +
        " n, " + linkTableName + " l " +
        " WHERE l.LINK_LEVEL >= ? " +
        " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        stmt = conn.prepareStatement(sql);
        stmt.setInt(1, linkLevel);
      }
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readNumberOfNodes");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        cnt = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return cnt;
  }

  /**
   * Level 1 or below counts every link row. A higher level counts links whose own LINK_LEVEL is at
   * least the given level.
   */
  public int readNumberOfLinks(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    int cnt = -1;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( linkLevel <= MIN_LINK_LEVEL )
      {
        sql = "SELECT COUNT(*) FROM " + linkTableName;
        stmt = conn.prepareStatement(sql);
      }
      else
      {
        sql = "SELECT COUNT(*) FROM " +
              linkTableName + " WHERE LINK_LEVEL >= ?";
        stmt = conn.prepareStatement(sql);
        stmt.setInt(1, linkLevel);
      }
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readNumberOfLinks");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        cnt = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return cnt;
  }

  /**
   * Counts distinct LINK_LEVEL values, not the highest level. Levels {1, 3} give 2 even though the
   * maximum is 3. A table without the column, or an empty table (count 0), gives 1.
   */
  public int readNumberOfLinkLevels(NetworkMetadata metadata)
    throws LODNetworkException
  {
    int numLinkLevels = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      // The probe is needed because single-level networks may have no LINK_LEVEL column, and
      // selecting it would fail.
      if ( isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        sql = "SELECT COUNT(UNIQUE LINK_LEVEL) FROM " + linkTableName ;
        stmt = conn.prepareStatement(sql);
        logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                     "readNumberOfLinkLevels");
        rset = stmt.executeQuery();
        if(rset.next())
        {
          numLinkLevels = rset.getInt(1);
        }
      }
      // Keeps the floor of 1 when the table is empty and the count is 0.
      if ( numLinkLevels < MIN_LINK_LEVEL )
      {
        numLinkLevels = MIN_LINK_LEVEL;
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return numLinkLevels;
  }


  /**
   * Highest LINK_LEVEL in the link table, or 1 if the column does not exist. On an empty table MAX
   * returns SQL NULL, which getInt reads as 0, so 0 can come back. readNetworkUpdates applies
   * Math.max with 1 for that reason.
   */
  public int readMaximumLinkLevel(NetworkMetadata metadata)
    throws LODNetworkException
  {
    int linkLevel = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( ! isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        return MIN_LINK_LEVEL;
      }
      // Rows with negative levels are left out of the maximum.
      sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
            " WHERE LINK_LEVEL > -1";
      stmt = conn.prepareStatement(sql);
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readMaximumLinkLevel");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        linkLevel = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return linkLevel;
  }

  /**
   * Highest level among links that start or end at nodeId, or 1 without a LINK_LEVEL column. A
   * node touching no link gives SQL NULL, which getInt reads as 0.
   */
  public int readMaximumLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException
  {
    int linkLevel = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( ! isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        return MIN_LINK_LEVEL;
      }
      sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
            " WHERE START_NODE_ID = ? OR END_NODE_ID = ?";
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, nodeId);
      stmt.setLong(2, nodeId);
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readMaximumLinkLevel");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        linkLevel = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return linkLevel;
  }

  /**
   * Highest level among links by which traffic can arrive at nodeId. The SQL depends on whether
   * the network is directed and whether a BIDIRECTED column exists, giving four cases. With no
   * matching link, MAX is NULL and 0 is returned.
   */
  public int readMaximumIncomingLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException
  {
    int linkLevel = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( ! isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        return MIN_LINK_LEVEL;
      }
      boolean isDirected = metadata.isDirected();
      boolean hasBiDirected = isColumnExist(linkTableName, "BIDIRECTED");
      // Directed network: links ending at the node always count. With a BIDIRECTED column, links
      // starting at the node also count when flagged 'Y', since they can be traversed back toward
      // it.
      if ( isDirected )
      {
        if ( hasBiDirected )
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE END_NODE_ID = ? " +
                " OR ( START_NODE_ID = ? AND BIDIRECTED = 'Y' ) ";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
          stmt.setLong(2, nodeId);
        }
        else
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE END_NODE_ID = ?";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
        }
      }
      else
      {
        // Undirected network with a BIDIRECTED column. Links touching the node at either end count
        // unless flagged 'N'; a NULL flag fails the <> 'N' test, so those rows drop out of the
        // first clause. Links ending at the node with flag NULL or 'N' are added back by the
        // second clause.
        if ( hasBiDirected )
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE ( ( END_NODE_ID = ? OR START_NODE_ID = ? ) AND BIDIRECTED <> 'N' ) " +
                " OR ( END_NODE_ID = ? AND (BIDIRECTED IS NULL OR BIDIRECTED = 'N' ))";
        stmt = conn.prepareStatement(sql);
        stmt.setLong(1, nodeId);
        stmt.setLong(2, nodeId);
        stmt.setLong(3, nodeId);
        }
        else
        {
          // Undirected network without the column: every link touching the node at either end
          // counts.
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE END_NODE_ID = ? OR START_NODE_ID = ?";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
          stmt.setLong(2, nodeId);
        }
      }
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readMaximumIncomingLinkLevel");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        linkLevel = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return linkLevel;
  }

  /**
   * Mirror image of readMaximumIncomingLinkLevel for links that can leave nodeId. In a directed
   * network, links starting at the node always count, plus links ending there flagged 'Y' when the
   * column exists. The undirected cases differ only in which end is added back for 'N' or NULL
   * flags.
   */
  public int readMaximumOutgoingLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException
  {
    int linkLevel = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( ! isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        return MIN_LINK_LEVEL;
      }
      boolean isDirected = metadata.isDirected();
      boolean hasBiDirected = isColumnExist(linkTableName, "BIDIRECTED");
      if ( isDirected )
      {
        if ( hasBiDirected )
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE START_NODE_ID = ? " +
                " OR ( END_NODE_ID = ? AND BIDIRECTED = 'Y' ) ";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
          stmt.setLong(2, nodeId);
        }
        else
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE START_NODE_ID = ?";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
        }
      }
      else
      {
        if ( hasBiDirected )
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE ( ( END_NODE_ID = ? OR START_NODE_ID = ? ) AND BIDIRECTED <> 'N' ) " +
                " OR ( START_NODE_ID = ? AND (BIDIRECTED IS NULL OR BIDIRECTED = 'N' ))";
        stmt = conn.prepareStatement(sql);
        stmt.setLong(1, nodeId);
        stmt.setLong(2, nodeId);
        stmt.setLong(3, nodeId);
        }
        else
        {
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE END_NODE_ID = ? OR START_NODE_ID = ?";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
          stmt.setLong(2, nodeId);
        }
      }
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readMaximumOutgoingLinkLevel");
      rset = stmt.executeQuery();
      if(rset.next())
      {
        linkLevel = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return linkLevel;
  }


  /**
   * Get the next available id from a database sequence.
   * @return next available id.
   * @throws LODNetworkException
   */
  private long getNextId() throws LODNetworkException
  {
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String sql = "SELECT mdsys.sdo_ndm_id_seq.nextval FROM DUAL";
      stmt = conn.prepareStatement(sql);
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "getNextId");
      rset = stmt.executeQuery();
      // nextval always yields exactly one row, so the result of next() is not checked.
      rset.next();
      return rset.getLong(1);
    }
    catch(Exception exp)
    {
      handleException(exp, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return -1;
  }

  /**
   * Read the maximum path identifier from path table.
   * @param metadata network metadata.
   * @return maximum path identifier from path table.
   * @throws LODNetworkException
   */
  private long getMaxPathId(NetworkMetadata metadata)
    throws LODNetworkException
  {
    long id = 0;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      GeometryMetadata gmdata = metadata.getPathGeomMetadata();
      if ( gmdata == null )
      {
        return id;
      }
      String pathTableName = gmdata.getTableName(true);
      if ( pathTableName == null || pathTableName.trim().length() == 0 )
      {
        return id;
      }
      // Checks the table before querying, so a network whose path table was never created gives 0
      // instead of an error.
      if ( !isTableExist(pathTableName) )
      {
        return id;
      }
      String sql = "SELECT MAX(PATH_ID) FROM " + pathTableName;
      stmt = conn.prepareStatement(sql);
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "getMaxPathId");
      rset = stmt.executeQuery();
      if ( rset.next() )
      {
        id = rset.getLong(1);
      }
      return id;
    }
    catch(Exception exp)
    {
      handleException(exp, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return id;
  }

  /**
   * Read the maximum subpath identifier from subpath table.
   * @param metadata network metadata.
   * @return maximum subpath identifier from subpath table.
   * @throws LODNetworkException
   */
  private long getMaxSubPathId(NetworkMetadata metadata)
    throws LODNetworkException
  {
    long id = 0;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      GeometryMetadata gmdata = metadata.getSubPathGeomMetadata();
      if ( gmdata == null )
      {
        return id;
      }
      String subpathTableName = gmdata.getTableName(true);
      if ( subpathTableName == null ||
           subpathTableName.trim().length() == 0 )
      {
        return id;
      }
      if ( !isTableExist(subpathTableName) )
      {
        return id;
      }
      String sql = "SELECT MAX(SUBPATH_ID) FROM " + subpathTableName;
      stmt = conn.prepareStatement(sql);
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "getMaxSubPathId");
      rset = stmt.executeQuery();
      if ( rset.next() )
      {
        id = rset.getLong(1);
      }
      return id;
    }
    catch(Exception exp)
    {
      handleException(exp, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return id;
  }

  /**
   * Number of distinct partitions at exactly the given level. A missing partition table gives 0,
   * which callers can read as unpartitioned; -1 only if the query returns no row.
   */
  public int readNumberOfPartitions(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    if ( linkLevel < MIN_LINK_LEVEL )
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    int numPartitions = -1;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String partitionTableName = metadata.getPartitionTableName(true);
      if ( partitionTableName == null ||
           partitionTableName.trim().length() == 0 )
      {
        return 0;
      }
      String sql = "SELECT COUNT(UNIQUE PARTITION_ID) FROM "
                     + partitionTableName + " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readNumberOfPartitions");
      stmt = conn.prepareStatement(sql);
      stmt.setInt(1, linkLevel);
      rset = stmt.executeQuery();
      if ( rset.next() )
      {
        numPartitions = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return numPartitions;
  }

  /**
   * Number of distinct connected components at exactly the given level. Unlike
   * readNumberOfPartitions, a missing component table gives -1 rather than 0.
   */
  public int readNumberOfConnectedComponents(NetworkMetadata metadata,
                                             int linkLevel)
    throws LODNetworkException
  {
    if ( linkLevel < MIN_LINK_LEVEL )
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    int numComponents = -1;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String compTableName = metadata.getComponentTableName(true);
      if ( compTableName == null ||
           compTableName.trim().length() == 0 )
      {
        return -1;
      }
      String sql = "SELECT COUNT(UNIQUE COMPONENT_ID) FROM " + compTableName +
                   " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sql + "[" + linkLevel + "]",
                   "LODNetworkAdaptorSDO",
                   "readNumberOfConnectedComponents");
      stmt = conn.prepareStatement(sql);
      stmt.setInt(1, linkLevel);
      rset = stmt.executeQuery();
      if ( rset.next() )
      {
        numComponents = rset.getInt(1);
      }
    }
    catch(Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return numComponents;
  }

  /**
   * Reads the distinct component ids of the given link level.
   * Returns null when the network has no component table.
   */
  public int[] readComponentIds(NetworkMetadata metadata,
                                int level)
    throws LODNetworkException
  {
    // Levels below 1 are treated as level 1, matching the other component and partition readers.
    if (level < 1)
    {
      level = 1;
    }

    ArrayList list = new ArrayList();
    int[] componentIds = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;

    try
    {
      String tableName = metadata.getComponentTableName(true);
      if (tableName == null || tableName.trim().length() == 0)
        return null;

      // DISTINCT gives each component once even though the table has one row per node.
      String queryStr = "SELECT DISTINCT COMPONENT_ID FROM " +
                        tableName +
                        " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + queryStr,
                   "LODNetworkAdaptorSDO",
                   "readComponentIds");

      pStmt = conn.prepareStatement(queryStr);

      pStmt.setInt(1, level);

      rs = pStmt.executeQuery();

      while (rs.next())
      {
        list.add(Integer.valueOf(rs.getInt(1)));
      }
      
      //
      // convert into int array
      //
      componentIds = new int[list.size()];
      for (int i = 0; i < list.size(); i++)
      {
        componentIds[i] = ((Integer) list.get(i)).intValue();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return componentIds;
  }

  /**
   * Reads the component id of a node at the given link level.
   * Returns 0 when the network has no component table.
   */
  public int readComponentId(NetworkMetadata metadata, long nodeId, int level) 
    throws LODNetworkException
  {
    // Levels below 1 are read as level 1.
    if (level < 1)
    {
      level = 1;
    }

    int componentId = -1;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String compTable = metadata.getComponentTableName(true);
      if (compTable == null || compTable.trim().length() == 0)
        return 0;
      
      // The inner join needs the node in both the node table and the component table at that
      // level. Either one missing gives no row.
      String queryStr = "SELECT c.COMPONENT_ID FROM "  + nodeTable + " n, "
          + compTable + " c "
          + " WHERE n.NODE_ID = ? "
          + " AND n.NODE_ID = c.NODE_ID"
          + " AND c.LINK_LEVEL = ?";
      
      logger.debug("Query String: " + queryStr + " [" +
                   nodeId + ", " + level + "]",
                   "LODNetworkAdaptorSDO",
                   "readComponentId");

      pStmt = conn.prepareStatement(queryStr);

      pStmt.setLong(1, nodeId);
      pStmt.setLong(2, level);

      rs = pStmt.executeQuery();

      // The "does not exist" exception is thrown inside the try, so the catch below wraps it again
      // through handleException. Callers receive a LODNetworkException whose cause is this one.
      if (rs.next())
        componentId = rs.getInt(1);
      else
        throw new LODNetworkException("Node " + nodeId + " does not exist");
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return componentId;
  }

  /**
   * Reads the ids of the nodes touched by links of at least the given level.
   */
  public long[] readNodeIds(NetworkMetadata metadata,
                            int level)
    throws LODNetworkException
  {
    long[] nodeIds = null;
    ArrayList list = new ArrayList();
    PreparedStatement pStmt = null;
    ResultSet rs = null;

    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);

      if (level <= 1)
      {
        String queryStr = "SELECT NODE_ID FROM " + nodeTable;

        logger.debug("Query String: " + queryStr,
                     "LODNetworkAdaptorSDO",
                     "getNodeIds");
        pStmt = conn.prepareStatement(queryStr);
      }
      else
      {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);

        String queryStr = "SELECT n.NODE_ID FROM " + nodeTable + " n, "
            + linkTable + " l "
            + " WHERE l.LINK_LEVEL >= ? "
            + " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";

        logger.debug("Query String: " + queryStr + "[" + level + "]",
                     "LODNetworkAdaptorSDO",
                     "getNodeIds");

        pStmt = conn.prepareStatement(queryStr);

        pStmt.setInt(1, level);
      }

      rs = pStmt.executeQuery();

      while (rs.next())
      {
        list.add(Long.valueOf(rs.getLong(1)));
      }

      // Copies the collected Longs into a primitive array in the order the rows arrived.
      nodeIds = new long[list.size()];
      int i = 0;
      for (Iterator iter = list.iterator(); iter.hasNext(); )
      {
        nodeIds[i++] = ((Long) iter.next()).longValue();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return nodeIds;
  }

  /**
   * Reads the ids of the links of at least the given level.
   */
  public long[] readLinkIds(NetworkMetadata metadata,
                            int level)
    throws LODNetworkException
  {
    long[] linkIds = null;
    ArrayList list = new ArrayList();
    PreparedStatement pStmt = null;
    ResultSet rs = null;

    try
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);

      if (level <= 1)
      {
        String queryStr = "SELECT LINK_ID FROM " + linkTable;

        logger.debug("Query String: " + queryStr,
                      "LODNetworkAdaptorSDO",
                      "readLinkIds");

        pStmt = conn.prepareStatement(queryStr);
      }
      else
      {
        String queryStr = "SELECT LINK_ID FROM " + linkTable + " WHERE LINK_LEVEL >= ? ";

        logger.debug("Query String: " + queryStr + "[" + level + "]",
                     "LODNetworkAdaptorSDO",
                     "getLinkIds");

        pStmt = conn.prepareStatement(queryStr);
        pStmt.setInt(1, level);
      }

      rs = pStmt.executeQuery();

      while (rs.next())
      {
        list.add(Long.valueOf(rs.getLong(1)));
      }

      linkIds = new long[list.size()];
      int i = 0;
      for (Iterator iter = list.iterator(); iter.hasNext(); )
      {
        linkIds[i++] = ((Long) iter.next()).longValue();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return linkIds;
  }

  /**
   * Reads the logical nodes touched by links of at least the given level,
   * together with their user data.
   */
  public LogicalNode[] readLogicalNodes(NetworkMetadata metadata,
                                        int level,
                                        LODUserDataIO[] userDataIOs)
    throws LODNetworkException
  {
    LogicalNode[] logicalNodes = null;
    LongHashMap logicalNodeMap = new LongHashMap(1024);
    
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String nodeCostColumn = metadata.getNodeCostColumn();
      // ACTIVE is optional. When it is absent every node is active and the SELECT list stays two
      // columns long.
      boolean isActiveExists = isColumnExist(nodeTable, "ACTIVE");
      String activeField = "";
      
      if (isActiveExists)
        activeField = ", n.ACTIVE";

      if (level <= 1)
      {
        // The node cost column named in metadata becomes the second selected column; its value is
        // read as the node's cost.
        String queryStr = "SELECT n.NODE_ID, n." + nodeCostColumn + activeField + " FROM " + nodeTable + " n";

        logger.debug("Query String: " + queryStr,
                     "LODNetworkAdaptorSDO",
                     "readLogicalNodes");
        pStmt = conn.prepareStatement(queryStr);

      }
      else
      {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
        String queryStr = "SELECT n.NODE_ID, n." + nodeCostColumn + activeField
            + " FROM " + nodeTable + " n, "
            + linkTable + " l "
            + " WHERE l.LINK_LEVEL >= ? "
            + " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";

        logger.debug("Query String: " + queryStr + "[" + level + "]",
                     "LODNetworkAdaptorSDO",
                     "getLogicalNodes");

        pStmt = conn.prepareStatement(queryStr);

        pStmt.setInt(1, level);
      }

      rs = pStmt.executeQuery();

      while (rs.next())
      {
        int idx = 0;
        long nodeId = rs.getLong(++idx);
        double cost = rs.getDouble(++idx);
        boolean active = true;
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          // Only 'N' (any case) makes a node inactive. 'Y', any other text and NULL all leave it
          // active.
          active = "N".equalsIgnoreCase(activeStr) ? false : true;
        }
        
        logicalNodeMap.put(nodeId, new LogicalNodeImpl(nodeId, cost, active,
                                                       1, (CategorizedUserData) null));

      }
      // Closed early so the user-data readers run without this cursor open. The second close in
      // finally does nothing harmful because closeResultSet ignores errors.
      closeResultSet(rs);

      //--------- read user data ---------------------
      long[] keys = logicalNodeMap.keys();
      // User data is filled in place on the map's entries. The keys array is the one readUserData
      // uses to line results up.
      readUserData(logicalNodeMap, keys, userDataIOs, "NODE");

      // The output follows the map's iteration order, not the order the rows arrived.
      logicalNodes = new LogicalNode[keys.length];
      int i = 0;
      for (Iterator iter = logicalNodeMap.valuesIterator(); iter.hasNext(); )
      {
        logicalNodes[i++] = (LogicalNode)iter.next();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return logicalNodes;
  }

  /**
   * Reads the logical links of at least the given level, together with
   * their user data.
   */
  public LogicalLink[] readLogicalLinks(NetworkMetadata metadata,
                                        int level,
                                        LODUserDataIO[] userDataIOs)
    throws LODNetworkException
  {
    LogicalLink[] logicalLinks = null;
    LongHashMap logicalLinkMap = new LongHashMap(1024);

    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String linkCostColumn = metadata.getLinkCostColumn();
      String levelField = "";
      boolean isLevelFieldExist = isColumnExist(linkTable, "LINK_LEVEL");
      if (isLevelFieldExist)
        levelField = ", LINK_LEVEL";
      
      String directionField = "";
      boolean isDirectionFieldExist = isColumnExist(linkTable, "BIDIRECTED");
      if (isDirectionFieldExist)
        directionField = ", BIDIRECTED";

      String activeField = "";
      boolean isActiveExists = isColumnExist(linkTable, "ACTIVE");
      if (isActiveExists)
        activeField = ", ACTIVE";
      
      // Level 1 or below reads the whole table. A higher level filters on LINK_LEVEL, which
      // assumes that column exists.
      if (level <= 1)
      {
        String queryStr = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + 
                          linkCostColumn + levelField + directionField + activeField +
                          " FROM " + linkTable;
        
        logger.debug("Query String: " + queryStr,
                      "LODNetworkAdaptorSDO",
                      "readLogicalLinks");
        
        pStmt = conn.prepareStatement(queryStr);
      }
      else
      {
        String queryStr = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + 
                          linkCostColumn + levelField + directionField + activeField +
                          " FROM " + linkTable + 
                          " WHERE LINK_LEVEL >= ?";
        
        logger.debug("Query String: " + queryStr,
                      "LODNetworkAdaptorSDO",
                      "readLogicalLinks");
        
        pStmt = conn.prepareStatement(queryStr);
        pStmt.setInt(1, level);
      }
      
      rs = pStmt.executeQuery();
      
      while (rs.next())
      {
        int idx = 0; 
        long linkId = rs.getLong(++idx);
        long startNodeId = rs.getLong(++idx);
        long endNodeId = rs.getLong(++idx);
        double cost = rs.getDouble(++idx);
        // Defaults used when an optional column is absent: level 1, active. The bidirected default
        // depends on the network direction below.
        int linkLevel = 1;
        boolean bidirected = false;
        boolean active = true;
        
        if (isLevelFieldExist)
          linkLevel = rs.getInt(++idx);
        
        if (isDirectionFieldExist)
        {
          String bidirectedStr = rs.getString(++idx);
          // Only 'Y' (any case) marks a link bidirected. NULL and every other value give a one-way
          // link.
          bidirected = "Y".equalsIgnoreCase(bidirectedStr) ? true : false;
        }
        else
          bidirected = !metadata.isDirected(); // without a BIDIRECTED column, follow the network's direction
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          active = "N".equalsIgnoreCase(activeStr) ? false : true;
        }
        // Links are keyed by id, so a repeated LINK_ID keeps only the last row read.
        logicalLinkMap.put(linkId, new LogicalLinkImpl(linkId,
                                                       linkLevel,
                                                       startNodeId,
                                                       endNodeId,
                                                       cost,
                                                       bidirected,
                                                       active,
                                                       (CategorizedUserData) null));
      }
      closeResultSet(rs);
      
      long[] keys = logicalLinkMap.keys();
      // --------- read user data ---------------------
      readUserData(logicalLinkMap, keys, userDataIOs, "LINK");

      logicalLinks = new LogicalLink[keys.length];
      int i = 0;
      for (Iterator iter = logicalLinkMap.valuesIterator(); iter.hasNext();)
      {
        logicalLinks[i++] = (LogicalLink) iter.next();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return logicalLinks;
  }

  /**
   * Reads a random sample of node ids, sized after the given number of nodes.
   */
  public long[] readRandomNodeIds(NetworkMetadata metadata, int nodeNumber)
    throws LODNetworkException
  {
    // readNumberOfNodes(metadata, 1) counts every row of the node table. That count is the
    // percentage base.
    double sampleSize = nodeNumber * 100.0 / readNumberOfNodes(metadata, 1);
    long[] randomNodeIds = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);      
      String queryStr = "SELECT NODE_ID FROM " + nodeTable + " SAMPLE(?)";
      
      logger.debug("Query String: " + queryStr,
                   "LODNetworkAdaptorSDO",
                   "readRandomNodeIds");
      
      pStmt = conn.prepareStatement(queryStr);
      pStmt.setDouble(1, sampleSize);
      
      rs = pStmt.executeQuery();
      
      ArrayList list = new ArrayList();

      while (rs.next())
      {
        list.add(Long.valueOf(rs.getLong(1)));
      }
      randomNodeIds = new long[list.size()];
      int i = 0;
      for (Iterator iter = list.iterator(); iter.hasNext();)
      {
        randomNodeIds[i++] = ((Long) iter.next()).longValue();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return randomNodeIds;
  }

  /**
   * Reads a random sample of link ids, sized after the given number of nodes.
   */
  public long[] readRandomLinkIds(NetworkMetadata metadata, int nodeNumber)
    throws LODNetworkException
  {
    double sampleSize = nodeNumber * 100.0 / readNumberOfNodes(metadata, 1);
    long[] randomLinkIds = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;

    try
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);

      String queryStr = "SELECT LINK_ID FROM " + linkTable + " SAMPLE(?)";

      logger.debug("Query String: " + queryStr,
                   "LODNetworkAdaptorSDO",
                   "readRandomLinkIds");

      pStmt = conn.prepareStatement(queryStr);
      pStmt.setDouble(1, sampleSize);

      rs = pStmt.executeQuery();

      ArrayList list = new ArrayList();

      while (rs.next())
      {
        list.add(Long.valueOf(rs.getLong(1)));
      }
      randomLinkIds = new long[list.size()];
      int i = 0;
      for (Iterator iter = list.iterator(); iter.hasNext();)
      {
        randomLinkIds[i++] = ((Long) iter.next()).longValue();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return randomLinkIds;
  }

  /**
   * Attaches user data to entities already in the map. Each non-null reader is asked for data of
   * the given type ("NODE", "LINK", "PATH" or "SUBPATH") for all keys at once. Element j of the
   * answer is stored under that reader's category on the entity for keys[j]. Keys with no entity
   * in the map, such as ids that were not found, are skipped.
   */
  private void readUserData(LongHashMap<? extends UserDataHolder> map,
                            long[] keys,
                            LODUserDataIO[] userDataIOs,
                            String type)
  {
    int length = 0;
    UserData[] userDataObjects = null;

    if (userDataIOs != null && userDataIOs.length > 0)
    {
      for (int i = 0; i < userDataIOs.length; i++)
      {
        // A null reader in the array is skipped, so callers may leave gaps.
        if (userDataIOs[i] == null)
          continue;

        int category = userDataIOs[i].getCategoryId();
        userDataObjects = userDataIOs[i].readUserData(type, keys);

        // A reader that returns null adds nothing for its category; the other readers still run.
        if (userDataObjects != null)
        {
          length = userDataObjects.length;

          // user data objects are returned in the order of the keys
          for (int j = 0; j < length; j++)
          {
            UserDataHolder entity = (UserDataHolder) map.get(keys[j]);
            if (entity != null)
              entity.setUserData(category, userDataObjects[j]);
          }

          length = 0;
          userDataObjects = null;
        }
      }
    }
  }

  /**
   * Reads a random sample of logical nodes, sized after the given number
   * of nodes, together with their user data.
   */
  public LogicalNode[] readRandomLogicalNodes(NetworkMetadata metadata,
                                              int nodeNumber,
                                              LODUserDataIO[] userDataIOs)
    throws LODNetworkException
  {
    double sampleSize = nodeNumber * 100.0 / readNumberOfNodes(metadata, 1);
    LogicalNode[] randomLogicalNodes = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String nodeCostColumn = metadata.getNodeCostColumn();
      boolean isActiveExists = isColumnExist(nodeTable, "ACTIVE");
      String activeField = "";
      if (isActiveExists)
        activeField = ", ACTIVE";
      
      // No table alias here, so the cost column name is used bare, while readLogicalNodes prefixes
      // it with "n.".
      String queryStr = "SELECT NODE_ID, " + nodeCostColumn + activeField + " FROM " + nodeTable + " SAMPLE(?)";
      
      logger.debug("Query String: " + queryStr,
                   "LODNetworkAdaptorSDO",
                   "readRandomLogicalNodes");
      
      pStmt = conn.prepareStatement(queryStr);
      pStmt.setDouble(1, sampleSize);
      
      rs = pStmt.executeQuery();
      
      LongHashMap map = new LongHashMap(1024);
      
      while (rs.next())
      {
        int idx = 0;
        long nodeId = rs.getLong(++idx);
        double cost = rs.getDouble(++idx);
        boolean active = true;
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          active = "N".equalsIgnoreCase(activeStr) ? false : true;
        }
        // Keyed by the node's own id, so the map keys and the ids passed to readUserData match.
        LogicalNode entity = new LogicalNodeImpl(nodeId, cost, active, 1, (CategorizedUserData) null);
        map.put(entity.getId(), entity);
      }
      
      //--------- read user data ---------------------
      readUserData(map, map.keys(), userDataIOs, "NODE");
      
      randomLogicalNodes = new LogicalNode[map.size()];
      int i = 0;
      for (Iterator iter = map.valuesIterator(); iter.hasNext();)
      {
        randomLogicalNodes[i++] = (LogicalNode) iter.next();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return randomLogicalNodes;
  }

  /**
   * Reads a random sample of logical links, sized after the given number
   * of nodes, together with their user data.
   */
  public LogicalLink[] readRandomLogicalLinks(NetworkMetadata metadata,
                                              int nodeNumber,
                                              LODUserDataIO[] userDataIOs)
    throws LODNetworkException
  {
    double sampleSize = nodeNumber * 100.0 / readNumberOfNodes(metadata, 1);
    LogicalLink[] randomLogicalLinks = null;
    LongHashMap logicalLinkMap = new LongHashMap(1024);
    
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String linkCostColumn = metadata.getLinkCostColumn();
      String levelField = "";
      boolean isLevelFieldExist = isColumnExist(linkTable, "LINK_LEVEL");
      if (isLevelFieldExist)
        levelField = ", LINK_LEVEL";
      
      String directionField = "";
      boolean isDirectionFieldExist = isColumnExist(linkTable, "BIDIRECTED");
      if (isDirectionFieldExist)
        directionField = ", BIDIRECTED";
      
      String activeField = "";
      boolean isActiveExists = isColumnExist(linkTable, "ACTIVE");
      if (isActiveExists)
        activeField = ", ACTIVE";
      
      String queryStr = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + 
                        linkCostColumn +levelField + directionField + activeField + 
                        " FROM " + linkTable + " SAMPLE(?)";
      
      logger.debug("Query String: " + queryStr,
                   "LODNetworkAdaptorSDO",
                   "readRandomLogicalLinks");
      
      pStmt = conn.prepareStatement(queryStr);
      pStmt.setDouble(1, sampleSize);
      
      rs = pStmt.executeQuery();
      
      while (rs.next())
      {
        int idx = 0; 
        long linkId = rs.getLong(++idx);
        long startNodeId = rs.getLong(++idx);
        long endNodeId = rs.getLong(++idx);
        double cost = rs.getDouble(++idx);
        int linkLevel = 1;
        boolean bidirected = false;
        boolean active = true;
        
        if (isLevelFieldExist)
          linkLevel = rs.getInt(++idx);
        
        if (isDirectionFieldExist)
        {
          String bidirectedStr = rs.getString(++idx);
          bidirected = "Y".equalsIgnoreCase(bidirectedStr) ? true : false;
        }
        else
          bidirected = !metadata.isDirected(); // without a BIDIRECTED column, follow the network's direction
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          active = "N".equalsIgnoreCase(activeStr) ? false : true;
        }
        logicalLinkMap.put(linkId, new LogicalLinkImpl(linkId,
                                                       linkLevel,
                                                       startNodeId,
                                                       endNodeId,
                                                       cost,
                                                       bidirected,
                                                       active,
                                                       (CategorizedUserData) null));
      }
      // --------- read user data ---------------------
      readUserData(logicalLinkMap, logicalLinkMap.keys(), userDataIOs, "LINK");
      
      randomLogicalLinks = new LogicalLink[logicalLinkMap.size()];
      int i = 0;
      for (Iterator iter = logicalLinkMap.valuesIterator(); iter.hasNext();)
      {
        randomLogicalLinks[i++] = (LogicalLink) iter.next();
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pStmt);
    }

    return randomLogicalLinks;
  }

  /**
   * Reads up to limit nodes without ordering; which nodes come back depends on the database. When
   * the metadata names no cost column, the literal "null" goes into the SELECT list, giving SQL
   * NULL, which getDouble reads as a cost of 0. At levels above 1, ROWNUM counts joined node-link
   * rows, so fewer than limit distinct nodes can come back.
   */
  public LogicalNode[] readArbitraryLogicalNodes(NetworkMetadata metadata, int level, int limit, LODUserDataIO[] udioList) throws LODNetworkException 
  {
    LogicalNode[] nodes = null;
    LongHashMap<LogicalNode> nodeMap = null;
    PreparedStatement stmt = null;
    ResultSet         rs = null;

    try 
    {
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);

      String costColumn = metadata.getNodeCostColumn();
      // Prefixing is skipped for a null name, so "null" lands in the SQL as a NULL literal and not
      // as "n.null".
      if( costColumn != null ) 
        costColumn = "n." + costColumn;

      boolean isActiveColumnExisting = isColumnExist(nodeTableName, "ACTIVE");
      String activeColumn = "";
      if( isActiveColumnExisting ) 
        activeColumn = ", n.ACTIVE";

      String sqlStr = null;

      // read just arbitrary nodes without considering their levels
      if( level <= 1 )
      {
        sqlStr = "SELECT n.NODE_ID, " + costColumn + activeColumn + " FROM " + nodeTableName + " n" +
                         " WHERE ROWNUM <= ?";

        logger.debug( "Query String: " + sqlStr, "LODNetworkAdaptorSDO", "readArbitraryLogicalNodes");

        stmt  = conn.prepareStatement(sqlStr);
        stmt.setInt(1, limit);
      }
      else
      {
        // read nodes reachable in certain level
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);

        sqlStr = "SELECT n.NODE_ID, " + costColumn + activeColumn + 
                  " FROM " + nodeTableName + " n, " + linkTableName + " l " +
                  " WHERE l.LINK_LEVEL >= ? " +
                  " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID ) " +
                  " AND ROWNUM <= ?";

        logger.debug( "Query String: " + sqlStr + "[" + level + "]", "LODNetworkAdaptorSDO", "readArbitraryLogicalNodes");

        stmt  = conn.prepareStatement(sqlStr);
        stmt.setInt(1, level);
        stmt.setInt(2, limit);
      }

      rs = stmt.executeQuery();

      // Sized for the largest possible result. A node repeated by the join simply replaces its own
      // entry.
      nodeMap = new LongHashMap<LogicalNode>(limit);
      while( rs.next() ) 
      {
        int pos = 0;
        long nodeId = rs.getLong( ++pos );            // NODE_ID
        double cost = rs.getDouble( ++pos );
        boolean active = true;
        if( isActiveColumnExisting )
        {
          String activeStr = rs.getString( ++pos );   // ACTIVE
          if( "N".equalsIgnoreCase(activeStr) ) 
            active = false;
        }
        LogicalNode node = new LogicalNodeImpl(nodeId,cost, active, 1,(CategorizedUserData) null);
        nodeMap.put(node.getId(), node);
      }
      readUserData(nodeMap, nodeMap.keys(), udioList, "NODE");

      nodes = new LogicalNode[nodeMap.size()];
      int i = 0;
      for( Iterator<LogicalNode> itr = nodeMap.valuesIterator(); itr.hasNext(); i++ ) 
        nodes[i] = itr.next();
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return nodes;
  }

  /**
   * Reads up to limit links, with no ordering, as LogicalLink objects with user data. Level
   * filtering and the optional columns work as in readLogicalLinks. ROWNUM caps the rows before
   * they are mapped, so the result never holds more than limit links.
   */
  public LogicalLink[] readArbitraryLogicalLinks(NetworkMetadata metadata, int level, int limit, LODUserDataIO[] udioList) throws LODNetworkException
  {
    LogicalLink[] links = null;
    LongHashMap<LogicalLinkImpl> linkMap = new LongHashMap<LogicalLinkImpl>(limit);
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      String tableName = metadata.getLinkGeomMetadata().getTableName(true);
      String costColumn = metadata.getLinkCostColumn();

      boolean isLevelColumnExisting = isColumnExist(tableName, "LINK_LEVEL");
      String levelColumn = "";
      if( isLevelColumnExisting ) 
        levelColumn = ", LINK_LEVEL";

      boolean isBidirectedColumnExisting = isColumnExist(tableName, "BIDIRECTED");
      String bidirectedColumn = "";
      if( isBidirectedColumnExisting ) 
        bidirectedColumn = ", BIDIRECTED";

      boolean isActiveColumnExisting = isColumnExist(tableName, "ACTIVE");
      String activeColumn = "";
      if( isActiveColumnExisting ) 
        activeColumn = ", ACTIVE";

      String sqlStr = null;
      if( level <= 1 )
      {
        // read just arbitrary links without considering their levels
        sqlStr = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + costColumn + levelColumn + bidirectedColumn + activeColumn + 
                  " FROM " + tableName + 
                  " WHERE ROWNUM <= ?";

        logger.debug( "Query String: " + sqlStr + "[" + limit + "]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");

        stmt  = conn.prepareStatement(sqlStr);
        stmt.setInt(1, limit);
      }
      else
      {
        // read links reachable in certain level
        sqlStr = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + costColumn + levelColumn + bidirectedColumn + activeColumn + 
                  " FROM " + tableName + 
                  " WHERE LINK_LEVEL >= ? " +
                  " AND ROWNUM <= ?";

        logger.debug( "Query String: " + sqlStr + "[" + level + "," + limit + "]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");

        stmt  = conn.prepareStatement(sqlStr);
        stmt.setInt(1, level);
        stmt.setInt(2, limit);
      }

      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        int pos = 0;
        long linkId = rs.getLong( ++pos );
        long startNodeId = rs.getLong( ++pos );
        long endNodeId = rs.getLong( ++pos );
        double cost = rs.getDouble( ++pos );
        int linkLevel = 1;
        int shape_id = 0;
        boolean bidirected;
        boolean active = true;

        if( isLevelColumnExisting )
          linkLevel = rs.getInt( ++pos );

        if( isBidirectedColumnExisting )
        {
          String biStr = rs.getString( ++pos );
          if( "Y".equalsIgnoreCase(biStr) ) 
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = metadata.isDirected() == false;

        if( isActiveColumnExisting )
        {
          String activeStr = rs.getString( ++pos );
          if( "N".equalsIgnoreCase(activeStr) ) 
            active = false;
        }

        linkMap.put(linkId, new LogicalLinkImpl( linkId, linkLevel, startNodeId, endNodeId, cost, bidirected, active, (CategorizedUserData) null) );
      }
      // Closed before user data is read; closing again in finally does no harm.
      closeResultSet(rs);             

      long[] linkIds = linkMap.keys();
      readUserData(linkMap, linkIds, udioList, "LINK");

      // convert to required type
      links = new LogicalLink[linkIds.length];
      int i = 0;
      for( Iterator<LogicalLinkImpl> itr = linkMap.valuesIterator(); itr.hasNext(); ) 
        links[i++] = itr.next();
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return links;
  }

  /**
   * Id-based read without geometry; the result is aligned with linkIds.
   */
  public LogicalLink [] readLogicalLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList) throws LODNetworkException 
  {
    return readLinks(metadata,linkIds,udioList,false); // false=not spatial
  }

  /*
   * Read logical or spatial links data from database
   */
  private LogicalLink[] readLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException 
  {
    // Null in gives null out; empty in gives an empty array and no query.
    if( linkIds == null )
      return null;
    else if( linkIds.length == 0 )
      return new LogicalLink[0];

    LogicalLink[] links = null;
    LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(linkIds.length);
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      GeometryMetadata gmd = metadata.getLinkGeomMetadata();
      String tableName = gmd.getTableName(true);
      String geomColumn = gmd.getColumnName();
      String costColumn = metadata.getLinkCostColumn();

      boolean isLevelColumnExisting = isColumnExist(tableName, "LINK_LEVEL");
      String levelColumn = "";
      if( isLevelColumnExisting ) 
        levelColumn = ", LINK_LEVEL";

      boolean isBidirectedColumnExisting = isColumnExist(tableName, "BIDIRECTED");
      String bidirectedColumn = "";
      if( isBidirectedColumnExisting ) 
        bidirectedColumn = ", BIDIRECTED";

      boolean isActiveColumnExisting = isColumnExist(tableName, "ACTIVE");
      String activeColumn = "";
      if( isActiveColumnExisting ) 
        activeColumn = ", ACTIVE";

      // read links from link table
      String columns = "LINK_ID, START_NODE_ID, END_NODE_ID, " + costColumn + levelColumn + bidirectedColumn + activeColumn;
      // Geometry goes last so the optional-column positions computed above stay the same in both
      // modes.
      if( isSpatial ) 
        columns += ", " + geomColumn;

      stmt = QueryUtility.prepareIDListStatement(conn, tableName, "l", columns, "l.LINK_ID", linkIds, null, null );

      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        int pos = 0;
        long linkId = rs.getLong( ++pos );
        long startNodeId = rs.getLong( ++pos );
        long endNodeId = rs.getLong( ++pos );
        double cost = rs.getDouble( ++pos );
        int linkLevel = 1;
        int shape_id = 0;
        boolean bidirected;
        boolean active = true;

        if( isLevelColumnExisting )
          linkLevel = rs.getInt( ++pos );

        if( isBidirectedColumnExisting )
        {
          String biStr = rs.getString( ++pos );
          if( "Y".equalsIgnoreCase(biStr) ) 
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = metadata.isDirected() == false;

        if( isActiveColumnExisting )
        {
          String activeStr = rs.getString( ++pos );
          if( "N".equalsIgnoreCase(activeStr) ) 
            active = false;
        }

        LogicalLinkImpl linkImpl = null;

        if( isSpatial == true )
        {
          // read geometry
          JGeometry geom = null;
          // A NULL geometry leaves geom null; the link is still built.
          Object geomObj = rs.getObject(++pos);
          if( geomObj != null ) 
            geom = JGeometry.load( JDBCUtil.getOracleSTRUCT(geomObj) );

          linkImpl = new SpatialLinkImpl(linkId, linkLevel, startNodeId, endNodeId, cost, bidirected, active, geom, (CategorizedUserData) null);
        }
        else
          linkImpl = new LogicalLinkImpl( linkId, linkLevel, startNodeId, endNodeId, cost, bidirected, active, (CategorizedUserData) null);

        linkMap.put( linkId, linkImpl );
      }
      // User data is requested for every input id, including ids with no link; readUserData skips
      // those because the map has no entry for them.
      readUserData(linkMap, linkIds, udioList, "LINK");

      // fill null if some link does not exist
      links = new LogicalLink[linkIds.length];
      for( int i=0; i<linkIds.length; i++ )
      {
        links[i] = linkMap.get(linkIds[i]);
      }
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return links;
  }

  /*
   * Read spatial or logical paths from database
   */
  private LogicalPath[] readPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException
  {
    if( pathIds == null ) 
      return null;

    LogicalPath[] paths = null;
    LongHashMap<LogicalPath> uidMap = new LongHashMap<LogicalPath>(pathIds.length);
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      GeometryMetadata gmd = metadata.getPathGeomMetadata();
      String tableName = gmd.getTableName(true);            // path table name
      String geomColumn = gmd.getColumnName();              // geom column name

      // read paths
      String columns = "PATH_ID, START_NODE_ID, COST";
      // The spatial variant reads the stored path geometry; it does not rebuild it from links.
      if( isSpatial ) 
        columns += ", " + geomColumn;

      stmt = QueryUtility.prepareIDListStatement(conn, tableName, "p", columns, "p.PATH_ID", pathIds, null, null );
      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        int pos = 0;
        long pathId = rs.getLong( ++pos );
        long startNodeId = rs.getLong( ++pos );
        double cost = rs.getDouble( ++pos );

        // in case of spatial path, read geometry 
        JGeometry geom = null;
        if( isSpatial == true )
        {
          Object geomObj = rs.getObject(++pos);
          if( geomObj != null ) 
            geom = JGeometry.load( JDBCUtil.getOracleSTRUCT(geomObj) );
        }

        // readLinkIdsOnPath returns links in SEQ_NO order. readNodeIdsOnPath walks them from the
        // start node, so this order must be kept.
        long[] linkIds = readLinkIdsOnPath(metadata, pathId);
        long[] nodeIds = readNodeIdsOnPath(metadata, linkIds, startNodeId);
        // A stored path has one total cost, so the cost array always has length 1.
        double[] costs = new double[1];
        costs[0] = cost;

        LogicalPathImpl pathImpl = null;
        if( isSpatial == true )
          pathImpl = new SpatialPathImpl( linkIds,nodeIds, costs, geom, (CategorizedUserData) null );
        else
          pathImpl = new LogicalPathImpl( linkIds, nodeIds, costs, (CategorizedUserData) null );

        uidMap.put(pathId, pathImpl );
      }
      readUserData( uidMap, pathIds, udioList, "PATH" );

      // fill null if some path does not exist
      paths = new LogicalPath[pathIds.length];
      for( int i=0; i<pathIds.length; i++ )
      {
        paths[i] = uidMap.get(pathIds[i]);
      }
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return paths;
  }

  public LogicalPath[] readLogicalPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO[] udioList) throws LODNetworkException
  {
    return readPaths(metadata,pathIds,udioList,false);
  }

  /**
   * Reads sub-paths by id. Each row names a reference path, a start and end link index with
   * fractions along those links, and a cost. For every row the reference path is read separately
   * through readPaths in the same logical or spatial mode, and the sub-path is built on it. The
   * result is aligned with subPathIds.
   */
  private LogicalSubPath[] readSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException
  {
    if( subPathIds == null ) 
      return null;

    LogicalSubPath[] paths = null;
    LongHashMap<LogicalSubPath> uidMap = new LongHashMap<LogicalSubPath>(subPathIds.length);
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      GeometryMetadata gmd = metadata.getSubPathGeomMetadata();
      String tableName = gmd.getTableName(true);            // sub path table name
      String geomColumn = gmd.getColumnName();              // geom column name

      // read sub paths
      String columns = "SUBPATH_ID, REFERENCE_PATH_ID, START_LINK_INDEX,  END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST";
      if( isSpatial ) 
        columns += ", " + geomColumn;

      stmt = QueryUtility.prepareIDListStatement(conn, tableName, "s", columns, "s.SUBPATH_ID", subPathIds, null, null );
      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        int  pos = 0;
        long subPathId = rs.getLong( ++pos );
        long refPathId = rs.getLong( ++pos );
        int  startLinkIndex = rs.getInt( ++pos );
        int  endLinkIndex = rs.getInt( ++pos );
        double percent1 = rs.getDouble( ++pos );
        double percent2 = rs.getDouble( ++pos );
        double cost = rs.getDouble( ++pos );

        // in case of spatial path, read geometry 
        JGeometry geom = null;
        if( isSpatial == true )
        {
          Object geomObj = rs.getObject( ++pos );
          if( geomObj != null ) 
            geom = JGeometry.load( JDBCUtil.getOracleSTRUCT(geomObj) );
        }

        LogicalSubPathImpl pathImpl = null;

        double[] costs = new double[1];
        costs[0] = cost;

        // get reference path
        LogicalPath[] refPaths = readPaths(metadata, new long[]{refPathId}, udioList, isSpatial);
        if( refPaths == null || refPaths.length < 1 )
          throw new LODNetworkException("Reference path " + refPathId + " does not exist for sub path " + subPathId );

        if( isSpatial == true )
          pathImpl = new SpatialSubPathImpl( (SpatialPath)refPaths[0], startLinkIndex, percent1, endLinkIndex, percent2, costs, geom, null );
        else
          pathImpl = new LogicalSubPathImpl( refPaths[0], startLinkIndex, percent1, endLinkIndex, percent2, costs, (CategorizedUserData) null );

        uidMap.put(subPathId, pathImpl );
      }
      readUserData( uidMap, subPathIds, udioList, "SUBPATH" );

      // convert to required type
      paths = new LogicalSubPath[subPathIds.length];
      for( int i=0; i<subPathIds.length; i++ )
      {
        paths[i] = uidMap.get(subPathIds[i]);
      }
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return paths;
  }

  public LogicalSubPath[] readLogicalSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO[] udioList) throws LODNetworkException
  {
    return readSubPaths(metadata, subPathIds, udioList,false);
  }

  /**
   * Rebuilds the node sequence of a path from its links, whatever direction each link is stored
   * in. For each link, the next node is the end that is not the current node. Example: start 10,
   * link A stored 10->20, link B stored 30->20. After A the current node is 20; B starts at 30,
   * which is not 20, so the next node is 30, giving {10, 20, 30}.
   */
  private long[] readNodeIdsOnPath(NetworkMetadata metadata, long[] linkIds, long startNodeId) throws LODNetworkException
  {
    // No user-data readers are passed, because only the endpoint ids are needed.
    LogicalLink[] links = readLogicalLinks( metadata, linkIds, null );

    // A path of n links passes n + 1 nodes.
    long[] nodeIds = new long[links.length+1];
    nodeIds[0] = startNodeId;

    for( int i = 0; i < links.length; i++ )
    {
      LogicalLink link = links[i];

      long startId = link.getStartNodeId();
      if( startId == nodeIds[i] )
        nodeIds[i+1] = link.getEndNodeId();
      else
        nodeIds[i+1] = startId;
    }

    return nodeIds;
  }

  /**
   * Returns the link ids of one path in the order given by SEQ_NO, the 1-based position that
   * writePath stores. An unknown path gives an empty array.
   */
  private long[] readLinkIdsOnPath(NetworkMetadata metadata, long pathId) throws LODNetworkException
  {
    ArrayList<Long> arrayList = new ArrayList<Long>();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      // get path-link table name
      String pathLinkTableName = metadata.getPathLinkTableName(true);                // path-link table name
      String pathColumn = "PATH_ID";
      String seqColumn = "SEQ_NO";

      String sqlStr = "SELECT LINK_ID  FROM " + pathLinkTableName+ " WHERE " + pathColumn + " = ?  ORDER BY " + seqColumn;

      stmt  = conn.prepareStatement(sqlStr);
      stmt.setLong(1, pathId);

      logger.debug("Query String: " + sqlStr + "[" + pathId + "]", "LODNetworkAdaptorSDO", "readLinkIdsOnPath[" + pathId + "]");

      rs = stmt.executeQuery();
      while( rs.next() ) 
      {
        long linkId = rs.getLong(1);
        arrayList.add(linkId);
      }
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    }
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }

    long[] linkIds = new long[arrayList.size()];
    int i = 0;
    for( Iterator itr=arrayList.iterator(); itr.hasNext(); i++ ) 
    {
      linkIds[i] = ((Long)itr.next()).longValue();
    }

    return linkIds;
  }

  /**
   * Spatial read by id. The casts hold because readLinks built SpatialLinkImpl objects in spatial
   * mode; null entries for missing ids stay null through the cast.
   */
  public SpatialLink[] readSpatialLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList)  throws LODNetworkException 
  {
    LogicalLink[] links = readLinks(metadata, linkIds,udioList,true);
    SpatialLink[] slinks = new SpatialLink[links.length];
    for( int i=0; i<links.length; i++ )
      slinks[i] = (SpatialLink)links[i];

    return slinks;
  }

  public LogicalNode [] readLogicalNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] udioList) throws LODNetworkException 
  {
    return readNodes(metadata, nodeIds, udioList, false);
  }

  /**
   * Node counterpart of readLinks. It reads NODE_ID, cost, optional ACTIVE and, when spatial, the
   * geometry column last. The result is aligned with nodeIds, with null for missing ids. Every
   * node is created with maximum link level 1.
   */
  private LogicalNode[] readNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException 
  {
    // Null gives null and empty gives an empty array without a query.
    if( nodeIds == null )
      return null;
    else if( nodeIds.length == 0 )
      return new LogicalNode[0];

    LogicalNode[] nodes = null;
    LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>(nodeIds.length);
    PreparedStatement stmt = null;
    ResultSet         rs = null;

    try 
    {
      GeometryMetadata gmd = metadata.getNodeGeomMetadata();
      String tableName = gmd.getTableName(true);
      String geomColumn = gmd.getColumnName();
      String costColumn = metadata.getNodeCostColumn();

      boolean isActiveColumnExisting = isColumnExist(tableName, "ACTIVE");
      String activeColumn = "";
      if( isActiveColumnExisting )
        activeColumn = ", ACTIVE";

      // read the requested nodes from node table
      String columns = "NODE_ID, " + costColumn + activeColumn;
      if( isSpatial ) 
        columns += ", " + geomColumn;

      stmt = QueryUtility.prepareIDListStatement( conn, tableName, "n", columns, "n.NODE_ID", nodeIds, null, null );
      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        int pos = 0;
        long nodeId = rs.getLong( ++pos );            // NODE_ID
        // Read from the metadata's node cost column and passed to the constructor as the node's
        // cost.
        double costFactor = rs.getDouble( ++pos );
        boolean active = true;
        if( isActiveColumnExisting )
        {
          String activeStr = rs.getString( ++pos );   // ACTIVE
          if( "N".equalsIgnoreCase(activeStr) ) 
            active = false;
        }

        LogicalNodeImpl nodeImpl = null;

        if( isSpatial == true )
        {
          // read geometry
          JGeometry geom = null;
          Object geomObj = rs.getObject(++pos);
          if( geomObj != null ) 
            geom = JGeometry.load( JDBCUtil.getOracleSTRUCT(geomObj) );

          nodeImpl = new SpatialNodeImpl( nodeId, costFactor, active, 1, geom,(CategorizedUserData) null);
        }
        else
          nodeImpl = new LogicalNodeImpl( nodeId, costFactor, active, 1,(CategorizedUserData) null);

        nodeMap.put(nodeId, nodeImpl );
      }
      readUserData( nodeMap, nodeIds, udioList, "NODE" );

      // fill null if some node does not exist
      nodes = new LogicalNode[nodeIds.length];
      for( int i=0; i<nodeIds.length; i++ )
      {
        nodes[i] = nodeMap.get(nodeIds[i]);
      }
    } 
    catch(Exception e) 
    {
      handleException(e,null);
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return nodes;
  }

  /**
   * Spatial read by id; the casts hold because readNodes made SpatialNodeImpl objects in spatial
   * mode.
   */
  public SpatialNode[] readSpatialNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException 
  {
    LogicalNode[] nodes = readNodes(metadata, nodeIds, userDataIOs, true);

    SpatialNode[] snodes = new SpatialNode[nodes.length];
    for( int i=0; i<nodes.length; i++ )
      snodes[i] = (SpatialNode)nodes[i];

    return snodes;
  }

  /**
   * Expands paths into heavy paths that carry full node and link objects. All links and all nodes
   * of all paths are read in two batched calls. Each path's id lists are then mapped to objects,
   * and ids that were not found become null entries. Costs and user data are copied from the input
   * path.
   */
  @Override
  public LogicalHeavyPath[] readLogicalHeavyPaths(NetworkMetadata metadata, LogicalPath[] paths,
          LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    LogicalHeavyPath[] heavyPaths = new LogicalHeavyPath[paths.length];
    LongHashMap<LogicalLink> mapLinks = readPathLinks(metadata, paths, userDataIOs, false);
    LongHashMap<LogicalNode> mapNodes = readPathNodes(metadata, paths, userDataIOs, false);
    for (int i = 0; i < paths.length; i++) {
      long[] ids = paths[i].getLinkIds();
      LogicalLink[] links = new LogicalLink[ids.length];
      for (int j = 0; j < ids.length; j++) {
        links[j] = mapLinks.get(ids[j]);
      }
      ids = paths[i].getNodeIds();
      LogicalNode[] nodes = new LogicalNode[ids.length];
      for (int j = 0; j < ids.length; j++) {
        nodes[j] = mapNodes.get(ids[j]);
      }
      heavyPaths[i] =
              new LogicalHeavyPathImpl(links, nodes, paths[i].getCosts(),
              paths[i].getCategorizedUserData());
    }
    return heavyPaths;
  }

  /**
   * Reads one partition blob row, keyed by partition id and link level, with the stored counts of
   * internal and external nodes and links. Levels below 1 become 1. Returns null when no row
   * exists, which openPartitionBlobOutputStream and updatePartitionBlobInfo use to decide whether
   * to insert one first.
   */
  @Override
  public PartitionBlob readPartitionBlobEntry(NetworkMetadata metadata, int partitionId,
          int linkLevel)
          throws LODNetworkException {
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    PartitionBlob pb = null;
    String qry = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String gblTable = metadata.getPartitionBlobTableName(true);

      qry = "SELECT BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED "
              + " FROM " + gblTable + " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?";

      logger.debug("Query String: " + qry + " [" + partitionId + "," + linkLevel + "]", "LODNetworkAdaptorSDO",
              "readPartitionBlobEntry");
      ps = conn.prepareStatement(qry);
      ps.setInt(1, partitionId);
      ps.setInt(2, linkLevel);
      rs = ps.executeQuery();
      int argindex = 0;
      if (rs.next()) {
        // The Blob is passed to PartitionBlob as read from the row, without copying its bytes
        // here.
        Blob blob = rs.getBlob(++argindex);
        int nNumNodes = rs.getInt(++argindex);
        int nNumEnodes = rs.getInt(++argindex);
        int nNumIlinks = rs.getInt(++argindex);
        int nNumElinks = rs.getInt(++argindex);
        int nNumInlinks = rs.getInt(++argindex);
        int nNumOutlinks = rs.getInt(++argindex);
        // Only 'Y' (any case) means user data is stored in the blob; NULL and 'N' both mean it is
        // not.
        boolean hasUserData = "Y".equalsIgnoreCase(rs.getString(++argindex));

        pb = new PartitionBlob(partitionId,
                blob,
                nNumNodes,
                nNumEnodes,
                nNumIlinks,
                nNumElinks,
                nNumInlinks,
                nNumOutlinks,
                hasUserData);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return pb;
  }

  /**
   * Reads every partition blob row at the given level (below 1 becomes 1). The array is empty when
   * there are none.
   */
  @Override
  public PartitionBlob[] readPartitionBlobEntries(NetworkMetadata metadata, int linkLevel)
          throws LODNetworkException {
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    PartitionBlob[] pbs = null;
    String qry = null;
    ArrayList<PartitionBlob> blobs = new ArrayList<PartitionBlob>();
    PartitionBlob pb = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String gblTable = metadata.getPartitionBlobTableName(true);

      qry = "SELECT PARTITION_ID, BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED "
              + " FROM " + gblTable + " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: " + qry + " [" + linkLevel + "]", "LODNetworkAdaptorSDO",
              "readPartitionBlobEntries");
      ps = conn.prepareStatement(qry);
      ps.setInt(1, linkLevel);
      rs = ps.executeQuery();
      int argindex = 0;
      int nCount = 0;
      while (rs.next()) {
        // Reset for every row, because the column index counts up from the first column each time.
        argindex = 0;
        int partitionId = rs.getInt(++argindex);
        Blob blob = rs.getBlob(++argindex);
        int nNumNodes = rs.getInt(++argindex);
        int nNumEnodes = rs.getInt(++argindex);
        int nNumIlinks = rs.getInt(++argindex);
        int nNumElinks = rs.getInt(++argindex);
        int nNumInlinks = rs.getInt(++argindex);
        int nNumOutlinks = rs.getInt(++argindex);
        boolean hasUserData = "Y".equalsIgnoreCase(rs.getString(++argindex));

        pb = new PartitionBlob(partitionId,
                blob,
                nNumNodes,
                nNumEnodes,
                nNumIlinks,
                nNumElinks,
                nNumInlinks,
                nNumOutlinks,
                hasUserData);
        blobs.add(pb);
        nCount++;
      }
      pbs = new PartitionBlob[blobs.size()];
      nCount = 0;
      for (Iterator i = blobs.iterator(); i.hasNext();) {
        pb = (PartitionBlob) i.next();
        pbs[nCount++] = pb;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return pbs;
  }

  /**
   * Builds one partition from the tables. Internal nodes are added first. Links and the external
   * nodes they reach come next. User data is read last. A network whose highest link level is at
   * most 1 uses partition-only queries that need no node-level table. Multi-level networks read
   * each node's level from the node-level table.
   */
  @Override
  public LogicalPartition readLogicalPartition(NetworkMetadata metadata, int partitionId,
          int linkLevel, LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    // The partition object exists before any query, so the early return below still gives the
    // caller an empty, named partition.
    LogicalPartition iLrmPart = LODNetworkFactory.createLogicalPartition(metadata.getName(),
            partitionId);
    try {
      // Read partition nodes
      int maxLinkLevel = readMaximumLinkLevel(metadata);
      String tnodes = metadata.getNodeGeomMetadata().getTableName(true);
      String ncost = metadata.getNodeCostColumn();
      String tpartitions = metadata.getPartitionTableName(true);
      String tlinks = metadata.getLinkGeomMetadata().getTableName(true);
      String tpartitionmetadata = metadata.getNodeLevelTableName(true);

      if (maxLinkLevel <= 1) {
        addInternalNodes(iLrmPart, tnodes, ncost, tpartitions, tpartitionmetadata, linkLevel, true);
      } else {
        addInternalNodes(iLrmPart, tnodes, ncost, tpartitions, tpartitionmetadata, linkLevel, false);
      }

      // Read partition links 
      if (iLrmPart.getNumberOfNodes() == 0) {
        logger.debug("return empty partition", "LODNetworkAdaptorSDO", "readPartition");
        return iLrmPart;
      }

      String lcost = metadata.getLinkCostColumn();
      // Passed as the directed flag. When the link table has no BIDIRECTED column, links are
      // two-way exactly when this is false.
      boolean bGuaranteedOutgoingLinks = metadata.isDirected();

      if (maxLinkLevel <= 1) {
        addLinksAndExternalNodes(iLrmPart, tlinks, lcost, bGuaranteedOutgoingLinks, tnodes, ncost,
                tpartitions, tpartitionmetadata, linkLevel, true);
      } else {
        addLinksAndExternalNodes(iLrmPart, tlinks, lcost, bGuaranteedOutgoingLinks, tnodes, ncost,
                tpartitions, tpartitionmetadata, linkLevel, false);
      }

      // Read partition user data
      if (userDataIOs != null) {
        for (int i = 0; i < userDataIOs.length; i++) {
          // Each category is read once per partition; a category already marked loaded is skipped,
          // so calling again does not re-read it.
          if (userDataIOs[i] != null && !iLrmPart.isUserDataCategoryLoaded(userDataIOs[i].getCategoryId())) {
            userDataIOs[i].readUserData(iLrmPart);
            iLrmPart.addUserDataCategory(userDataIOs[i].getCategoryId());
          }
        }
      }


    } catch (Exception e) {
      handleException(e, null);
    }
    return iLrmPart;
  }

  /**
   * Reads every partition at the given level through readLogicalPartition, one at a time. With no
   * partition table or no partition rows, it reads partition 0, which holds the whole network.
   */
  @Override
  public LogicalPartition[] readLogicalPartitions(NetworkMetadata metadata, int linkLevel,
          LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    int[] partitionIDs = readPartitionIds(metadata, linkLevel);
    if (partitionIDs == null || partitionIDs.length == 0) {
      // No partitions found: read partition 0
      partitionIDs = new int[1];
      partitionIDs[0] = 0;
    }

    LogicalPartition[] parts = new LogicalPartition[partitionIDs.length];
    for (int i = 0; i < partitionIDs.length; i++) {
      parts[i] = readLogicalPartition(metadata, partitionIDs[i], linkLevel, userDataIOs);
    }
    return parts;
  }

  /**
   * Loads user data for a partition that already exists. Categories already marked loaded are
   * skipped, and null readers are ignored.
   */
  @Override
  public void readUserData(LogicalPartition partition, LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    if (userDataIOs != null) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null && !partition.isUserDataCategoryLoaded(userDataIOs[i].getCategoryId())) {
          userDataIOs[i].readUserData(partition);
          partition.addUserDataCategory(userDataIOs[i].getCategoryId());
        }
      }
    }
  }

  /**
   * Sorts the given ids by whether they still exist in the tables. Existing nodes and links are
   * treated as updated; ids no longer present are treated as deleted. The call then goes to the
   * seven-argument overload. Example: updatedNodes {1, 2, 3} with only 1 and 3 present gives
   * updated {1, 3} and deleted {2}.
   */
  @Override
  public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, int baseLevel,
          long[] updatedNodes, long[] updatedLinks)
          throws LODNetworkException {

    boolean[] alreadyExist = hasNodes(metadata, updatedNodes);
    ArrayList<Long> tmp1 = new ArrayList<Long>();
    ArrayList<Long> tmp2 = new ArrayList<Long>();

    // alreadyExist is aligned with updatedNodes, so index i splits each id into exactly one of the
    // two lists.
    for (int i = 0; i < alreadyExist.length; i++) {
      if (alreadyExist[i]) {
        tmp1.add(updatedNodes[i]);
      } else {
        tmp2.add(updatedNodes[i]);
      }
    }

    int count = 0;
    long[] updatedNodesFilter = new long[tmp1.size()];
    for (Iterator iter = tmp1.iterator(); iter.hasNext();) {
      updatedNodesFilter[count++] = ((Long) iter.next()).longValue();
    }

    count = 0;
    long[] inetdNodesFilter = new long[tmp2.size()];
    for (Iterator iter = tmp2.iterator(); iter.hasNext();) {
      inetdNodesFilter[count++] = ((Long) iter.next()).longValue();
    }

    // The same two lists are cleared and reused for the link split.
    alreadyExist = hasLinks(metadata, updatedLinks);

    tmp1.clear();
    tmp2.clear();

    for (int i = 0; i < alreadyExist.length; i++) {
      if (alreadyExist[i]) {
        tmp1.add(updatedLinks[i]);
      } else {
        tmp2.add(updatedLinks[i]);
      }
    }

    count = 0;
    long[] updatedLinksFilter = new long[tmp1.size()];
    for (Iterator iter = tmp1.iterator(); iter.hasNext();) {
      updatedLinksFilter[count++] = ((Long) iter.next()).longValue();
    }

    count = 0;
    long[] inetdLinksFilter = new long[tmp2.size()];
    for (Iterator iter = tmp2.iterator(); iter.hasNext();) {
      inetdLinksFilter[count++] = ((Long) iter.next()).longValue();
    }

    return readNetworkUpdate(metadata, userDataIOs, baseLevel,
            updatedNodesFilter, inetdNodesFilter, updatedLinksFilter, inetdLinksFilter);
  }

  /**
   * Builds a NetworkUpdate at baseLevel. Every updated node is recorded once for each partition
   * next to it, together with its own partition id. Updated links are recorded once for each
   * partition holding one of their endpoints. Deleted ids are recorded as given, without partition
   * ids.
   */
  @Override
  public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, int baseLevel,
          long[] updatedNodes, long[] deletedNodes,
          long[] updatedLinks, long[] deletedLinks)
          throws LODNetworkException {

    // Check if any nodes have the same id for updated and deleted nodes,
    // and any links have the same id for updated and deleted links.
    LongHashSet LongHashSet = new LongHashSet(updatedNodes.length);
    for (int i = 0; i < updatedNodes.length; i++) {
      LongHashSet.add(updatedNodes[i]);
    }
    for (int i = 0; i < deletedNodes.length; i++) {
      if (LongHashSet.contains(deletedNodes[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted nodes cannot overlap!");
      }
    }
    LongHashSet.clear();
    for (int i = 0; i < updatedLinks.length; i++) {
      LongHashSet.add(updatedLinks[i]);
    }
    for (int i = 0; i < deletedLinks.length; i++) {
      if (LongHashSet.contains(deletedLinks[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted links cannot overlap!");
      }
    }

    NetworkUpdate update = new NetworkUpdate();

    // Add updated nodes into this update
    LogicalNode[] nodes = readLogicalNodes(metadata, updatedNodes, userDataIOs);
    int[] partitionIDs = null;
    // Nodes without a partition row at baseLevel get -1 from readNodePartitionIds. An
    // unpartitioned network puts every node in partition 0.
    if (isNetworkPartitioned(metadata, baseLevel)) { // partitioned network
      partitionIDs = readNodePartitionIds(metadata, updatedNodes, baseLevel);
    } else { // unpartitioned network
      partitionIDs = new int[nodes.length];
      for (int i = 0; i < partitionIDs.length; i++) {
        partitionIDs[i] = 0;
      }
    }
    // Example: node 5 in partition 2 whose linked neighbours lie in partitions 2 and 3 gives
    // updateNode(node, 2, 2) and updateNode(node, 3, 2).
    LongHashMap<int[]> adjacentPartitionIDs = readAdjacentPartitionIdsForNodes(metadata, updatedNodes, baseLevel);
    for (int i = 0; i < nodes.length; i++) {
      LogicalNode node = nodes[i];
      int[] partitionIDList = adjacentPartitionIDs.get(node.getId());
      for (int j = 0; j < partitionIDList.length; j++) {
        update.updateNode(node, partitionIDList[j], partitionIDs[i]);
      }
    }

    // Add updated links into this update
    LogicalLink[] links = readLogicalLinks(metadata, updatedLinks, userDataIOs);
    adjacentPartitionIDs = readAdjacentPartitionIdsForLinks(metadata, updatedLinks, baseLevel);
    for (int i = 0; i < links.length; i++) {
      LogicalLink link = links[i];
      int[] partitionIDList = adjacentPartitionIDs.get(link.getId());
      for (int j = 0; j < partitionIDList.length; j++) {
        update.updateLink(link, partitionIDList[j]);
      }
    }

    // Add deleted nodes into this update
    for (int i = 0; i < deletedNodes.length; i++) {
      update.deleteNode(deletedNodes[i]);
    }

    // Add deleted links into this update
    for (int i = 0; i < deletedLinks.length; i++) {
      update.deleteLink(deletedLinks[i]);
    }

    return update;
  }

  /**
   * Collects all changes since fromDate through the stored procedure db_sync_get_update. It
   * returns one NetworkUpdate per link level, and levels without changes stay null. Deletions are
   * added while the cursors are read. For updates, the ids are gathered first, their node and link
   * objects are read in one batch each, and then they are sent to their level. History metadata is
   * required.
   */
  @Override
  public NetworkUpdate[] readNetworkUpdates(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, Calendar fromDate)
          throws LODNetworkException {
    if (metadata.getHistoryMetadata() == null) {
      throw new LODNetworkException("Cannot read network update without history metadata.");
    }

    String sql = null;
    OracleCallableStatement proc = null;
    TIMESTAMP fromTs = new TIMESTAMP(new Timestamp(fromDate.getTimeInMillis()));
    OracleResultSet rset = null;
    OracleResultSet tmpRs = null;
    String networkName = metadata.getName();
    // The array has one slot per level from 1 to the highest level. The floor of 1 covers an empty
    // link table, where readMaximumLinkLevel can return 0.
    int numLevels = Math.max(readMaximumLinkLevel(metadata), MIN_LINK_LEVEL);
    NetworkUpdate[] rets = new NetworkUpdate[numLevels];
    ArrayList<UpdatedNodeEntry> nodesAtLevels[] = new ArrayList[numLevels];
    ArrayList<UpdatedLinkEntry> linksAtLevels[] = new ArrayList[numLevels];
    LongHashSet updatedNodes = new LongHashSet();
    // Out parameter 1 is a timestamp; inputs 2 and 3 are the network name and start time; out
    // parameters 4 and 5 are the node and link change cursors.
    sql = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
    try {
      proc = (OracleCallableStatement) conn.prepareCall(sql);
      proc.registerOutParameter(1, java.sql.Types.TIMESTAMP);
      proc.setString(2, networkName);
      proc.setTIMESTAMP(3, fromTs);
      proc.registerOutParameter(4, OracleTypes.CURSOR);
      proc.registerOutParameter(5, OracleTypes.CURSOR);

      proc.execute();

      // The returned timestamp is fetched but not kept; only the two cursors are used.
      proc.getTIMESTAMP(1);

      tmpRs = (OracleResultSet) proc.getObject(4);
      rset = (OracleResultSet) proc.getObject(5);
      logger.debug("SQL String: " + sql + " [" + networkName + ", " + fromTs.stringValue() + "]",
              "LODNetworkAdaptorSDO", "readNetworkUpdates");

      // Node cursor columns: id, level, partition id, assigned partition id, operation. Level n
      // fills slot n - 1.
      while (tmpRs.next()) {
        long mdsysNodeId = tmpRs.getLong(1),
                lrmNodeId = mdsysNodeId;
        int level = tmpRs.getInt(2);
        NetworkUpdate con = rets[level - 1];
        if (con == null) {
          con = new NetworkUpdate();
          rets[level - 1] = con;
        }
        int partId = tmpRs.getInt(3);
        int assignedPartId = tmpRs.getInt(4);
        String operation = tmpRs.getString(5);
        // "DEL" rows become deletions straight away. Every other operation is kept as an update to
        // resolve after the batched node read.
        if ("DEL".equalsIgnoreCase(operation)) {
          con.deleteNode(lrmNodeId, partId);
        } else {
          // A set, so a node changed at several levels is read only once, while each level keeps
          // its own entry.
          updatedNodes.add(lrmNodeId);
          ArrayList<UpdatedNodeEntry> al = nodesAtLevels[level - 1];
          if (al == null) {
            al = new ArrayList<UpdatedNodeEntry>();
            nodesAtLevels[level - 1] = al;
          }
          al.add(new UpdatedNodeEntry(lrmNodeId, partId, assignedPartId));
        }
      }

      int len;
      LogicalNode[] lrmNodes = readLogicalNodes(metadata, updatedNodes.toArray(), userDataIOs);
      if (lrmNodes != null && lrmNodes.length > 0) {
        LongHashMap<LogicalNode> hashNodes = new LongHashMap<LogicalNode>();
        for (int i = 0; i < lrmNodes.length; i++) {
          hashNodes.put(lrmNodes[i].getId(), lrmNodes[i]);
        }

        // link levels are 1-based
        for (int i = 1; i <= numLevels; i++) {
          len = 0;
          if (nodesAtLevels[i - 1] != null) {
            len = nodesAtLevels[i - 1].size();
          }

          if (len > 0) {
            for (int j = 0; j < len; j++) {
              UpdatedNodeEntry entry = nodesAtLevels[i - 1].get(j);
              LogicalNode node = hashNodes.get(entry.id);
              rets[i - 1].updateNode(node, entry.enclosingPartitionId, entry.assignedPartitionId);
            }
          }
        }
      }

      // The set is emptied and reused for link ids.
      updatedNodes.clear();

      // Link cursor columns: id, level, partition id, operation; links have no assigned partition.
      while (rset.next()) {
        long mdsysLinkId = rset.getLong(1),
                lrmLinkId = mdsysLinkId;
        int level = rset.getInt(2);
        NetworkUpdate con = rets[level - 1];
        if (con == null) {
          con = new NetworkUpdate();
          rets[level - 1] = con;
        }
        int partId = rset.getInt(3);
        String operation = rset.getString(4);
        if ("DEL".equalsIgnoreCase(operation)) {
          con.deleteLink(lrmLinkId, partId);
        } else {
          updatedNodes.add(lrmLinkId);
          ArrayList<UpdatedLinkEntry> al = linksAtLevels[level - 1];
          if (al == null) {
            al = new ArrayList<UpdatedLinkEntry>();
            linksAtLevels[level - 1] = al;
          }
          al.add(new UpdatedLinkEntry(lrmLinkId, partId));
        }
      }

      LogicalLink[] lrmLinks = readLogicalLinks(metadata, updatedNodes.toArray(), userDataIOs);
      if (lrmLinks != null && lrmLinks.length > 0) {
        LongHashMap<LogicalLink> hashLinks = new LongHashMap<LogicalLink>();
        for (int i = 0; i < lrmLinks.length; i++) {
          hashLinks.put(lrmLinks[i].getId(), lrmLinks[i]);
        }

        // link levels are 1-based
        for (int i = 1; i <= numLevels; i++) {
          len = 0;
          if (linksAtLevels[i - 1] != null) {
            len = linksAtLevels[i - 1].size();
          }

          if (len > 0) {
            for (int j = 0; j < len; j++) {
              UpdatedLinkEntry entry = linksAtLevels[i - 1].get(j);
              LogicalLink link = hashLinks.get(entry.id);
              rets[i - 1].updateLink(link, entry.enclosingPartitionId);
            }
          }
        }
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(tmpRs);
      closeResultSet(rset);
      closeStatement(proc);
    }
    return rets;
  }

  /**
   * One non-delete node change kept until the node objects are read in bulk: the node id, the
   * partition holding it, and the partition it was assigned.
   */
  private static class UpdatedNodeEntry {

    private long id;
    private int enclosingPartitionId;
    private int assignedPartitionId;

    private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId) {
      this.id = id;
      this.enclosingPartitionId = enclosingPartitionId;
      this.assignedPartitionId = assignedPartitionId;
    }
  }

  /**
   * One non-delete link change kept until the link objects are read in bulk: the link id and the
   * partition holding it.
   */
  private static class UpdatedLinkEntry {

    private long id;
    private int enclosingPartitionId;

    private UpdatedLinkEntry(long id, int enclosingPartitionId) {
      this.id = id;
      this.enclosingPartitionId = enclosingPartitionId;
    }
  }

  /**
   * Keeps a result set's metadata together with the statement and result set it came from, because
   * the metadata is read while they are still open. The caller must close both after reading;
   * isColumnExist and getColumnType do so right after their single lookup.
   */
  private static class RSMetaStmt
  {
    private ResultSetMetaData rsMeta;
    private Statement stmt;
    private ResultSet rs;
    RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs)
    {
      this.rsMeta = rsMeta;
      this.stmt = stmt;
      this.rs = rs;
    }
    private void closeStatement()
    {
      if (stmt != null) try
      {
        stmt.close();
      } 
      catch (Exception ignoreE)
      {}
    }
    private void closeResultSet()
    {
      if (rs != null) try
      {
        rs.close();
      } 
      catch (Exception ignoreE)
      {}
    }
    /**
     * Closes the result set before its statement and ignores errors from either.
     */
    public void destroy()
    {
      closeResultSet();
      closeStatement();
    }
  }

  /**
   * Single-level version of readNetworkUpdates. It calls the same stored procedure but keeps only
   * rows whose level equals level. Updated nodes and links are read in one batch each, and their
   * objects are matched to the change entries by position. History metadata is required.
   */
  public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata, 
    LODUserDataIO[] userDataIO, int level, Calendar since)
    throws LODNetworkException
  {
    if (metadata.getHistoryMetadata() == null)
      throw new LODNetworkException(
        "Cannot read network update without history metadata.");
    OracleCallableStatement stmt = null;
    TIMESTAMP since_t = new TIMESTAMP(new Timestamp(since.getTimeInMillis()));
    String networkName = metadata.getName();
    OracleResultSet nodeRS = null;
    OracleResultSet linkRS = null;
    
    NetworkUpdate updates = null;
    ArrayList<UpdatedNodeEntry> nodeUpdates = new ArrayList<UpdatedNodeEntry>();
    ArrayList<UpdatedLinkEntry> linkUpdates = new ArrayList<UpdatedLinkEntry>();
    
    updates = new NetworkUpdate();
    String sql = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";

    try
    {
      stmt = (OracleCallableStatement) conn.prepareCall(sql);
      stmt.registerOutParameter(1, OracleTypes.TIMESTAMP);
      stmt.setString(2, networkName);
      stmt.setTIMESTAMP(3, since_t);
      stmt.registerOutParameter(4, OracleTypes.CURSOR);
      stmt.registerOutParameter(5, OracleTypes.CURSOR);
      stmt.execute();
      stmt.getTIMESTAMP(1);
      nodeRS = (OracleResultSet) stmt.getObject(4);
      linkRS = (OracleResultSet) stmt.getObject(5);
      logger.debug("SQL String: " + sql + " [" + networkName + ", "
        + since_t.stringValue()+ "]", "LODNetworkAdaptorSDO", "readNetworkUpdate"); 

      // Begin - collect updated nodes
      while (nodeRS.next())
      {
        long nodeID = nodeRS.getLong(1);
        // Rows for other levels are skipped before their remaining columns are read.
        if (nodeRS.getInt(2) != level)
          continue;
        int enclosingPid = nodeRS.getInt(3);
        int assignedPid = nodeRS.getInt(4);
        String operation = nodeRS.getString(5);
        if ("DEL".equalsIgnoreCase(operation))
        {
          updates.deleteNode(nodeID, enclosingPid);
        }
        else
        {
          nodeUpdates.add(new UpdatedNodeEntry(nodeID, enclosingPid, 
            assignedPid));
        }
      }

      int totalSize = nodeUpdates.size();
      if (totalSize > 0)
      {
        long[] nodeIDs = new long[totalSize];
        // put values from nodeUpdates to get new nodes in one call
        UpdatedNodeEntry[] nodes = new UpdatedNodeEntry[totalSize];
        for (int i=0; i<totalSize; i++)
        {
          nodes[i] = nodeUpdates.get(i);
          nodeIDs[i] = nodes[i].id;
        }
        // read new nodes
        LogicalNode[] newNodes = readLogicalNodes(metadata, nodeIDs, 
          userDataIO);
        for (int i=0; i<totalSize; i++)
        {
          updates.updateNode(newNodes[i], nodes[i].enclosingPartitionId, 
            nodes[i].assignedPartitionId);
        }
      }
      // End - collect updated nodes

      // Begin - collect updated links
      while (linkRS.next())
      {
        int linkID = linkRS.getInt(1);
        if (linkRS.getInt(2) != level)
          continue;
        int enclosingPid = linkRS.getInt(3);
        String operation = linkRS.getString(4);
        if ("DEL".equalsIgnoreCase(operation))
        {
          updates.deleteLink(linkID, enclosingPid);
        }
        else
        {
          linkUpdates.add(new UpdatedLinkEntry(linkID, enclosingPid));
        }
      }
      
      totalSize = linkUpdates.size();
      if (totalSize > 0)
      {
        long[] linkIDs = new long[totalSize];
        // put values from linkUpdates to get new links in one call
        UpdatedLinkEntry[] links = new UpdatedLinkEntry[totalSize];
        for (int i=0; i<totalSize; i++)
        {
          links[i] = linkUpdates.get(i);
          linkIDs[i] = links[i].id;
        }
        // read new links
        LogicalLink[] newLinks = readLogicalLinks(metadata, linkIDs, 
          userDataIO);
        for (int i=0; i<totalSize; i++)
        {
          updates.updateLink(newLinks[i], links[i].enclosingPartitionId);
        }
      }
      // End - collect updated links
    } 
    catch (Exception e)
    {
      handleException(e, null);
      return updates;
    }
    finally
    {
      closeResultSet(nodeRS);
      closeResultSet(linkRS);
      closeStatement(stmt);
    }

    return updates;
  }
  
  /* logical network */
  /**
   * Inserts <code>LogicalNetNode</code>s for a given partition into
   * <code>partition</code>.
   * To retrieve the ID of the current partition, it calls
   * <code>partition.getPartitionId()</code>.
   * @param partition a (new) partition instance for adding nodes
   * @param userNodeTableName user-data table name for the node
   * @param hintColName the column name of user data on the node; this
   *        parameter can be null. 
   * @param nodePartitionTableName the name of partition table
   * @param levelInfoTableName indicates the level information of nodes 
   * @param level the level of the partition to be read
   * @param partitionOnly if true, only add nodes which belong to the 
   *        given partition (all nodes for partition 0) with link level 1;
   *        otherwise, also read the link level of each node.
   * @throws LODNetworkException
   */
  private void addInternalNodes(LogicalPartition partition,
    String userNodeTableName, String hintColName, String nodePartitionTableName,
    String levelInfoTableName, int level, boolean partitionOnly)
    throws LODNetworkException
  {
    // Levels below 1 become 1 before a query is chosen.
    if (level <= 1) level = 1;
    int partitionId = partition.getPartitionId();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    // check whether there is user data
    String nodeUserDataCol;
    if (hintColName != null)
      nodeUserDataCol = ", n." + hintColName;
    else
      nodeUserDataCol = ", null";
      
    boolean activeCol = isColumnExist(userNodeTableName, "ACTIVE");
    String nodeActiveColumn = "";

    if (activeCol)
      nodeActiveColumn = ", n.ACTIVE";

    try
    {
      String queryString;
      if (partitionOnly)
      {
        // only get nodes in the current partition, all with link level 1
        if (partitionId == 0)
        {
          queryString = "SELECT n.NODE_ID "
            + nodeUserDataCol
            + nodeActiveColumn
            + ", "
            + 1 
            + " FROM "
            + userNodeTableName
            + " n";
          stmt = conn.prepareStatement(queryString);
        }
        else
        {          
          // Partition other than 0 in partition-only mode: nodes joined to partition rows with
          // that id, with no LINK_LEVEL filter on the partition table.
          queryString = "SELECT n.NODE_ID "
            + nodeUserDataCol
            + nodeActiveColumn
            + ", "
            + 1 
            + " FROM "
            + userNodeTableName
            + " n, " + nodePartitionTableName + " p "
            + " WHERE p.PARTITION_ID = ? "
            + " AND n.NODE_ID = p.NODE_ID ";
          stmt = conn.prepareStatement(queryString);
          stmt.setInt(1, partitionId);
        }
      }
      else
      {      
        if (partitionId == 0)
        {   
          // The left outer join keeps nodes that have no row in the level table. Their NULL level
          // becomes 1 through the wasNull check below.
          if (level <= 1)
          {
            queryString = "SELECT n.NODE_ID "
              + nodeUserDataCol
              + nodeActiveColumn
              + ", l.LINK_LEVEL "
              + " FROM " + userNodeTableName + " n "
              + " LEFT OUTER JOIN " + levelInfoTableName + " l "
              + " ON n.NODE_ID = l.NODE_ID";
            stmt = conn.prepareStatement(queryString);
          }
          else
          {
            // The inner join with LINK_LEVEL >= level drops nodes whose highest level is below the
            // one requested.
            queryString = "SELECT n.NODE_ID "
              + nodeUserDataCol
              + nodeActiveColumn
              + ", l.LINK_LEVEL "
              + " FROM " + userNodeTableName + " n, " 
              + levelInfoTableName + " l"
              + " WHERE l.LINK_LEVEL >= ?"
              + " AND n.NODE_ID = l.NODE_ID ";
            stmt = conn.prepareStatement(queryString);
            stmt.setInt(1, level);
          }
        }
        else
        {       
          String nodeActiveColumn2 = "";
          String nodeActiveColumn3 = "";
          if (activeCol)
          {
            nodeActiveColumn2 = " AS ACTIVE";
            nodeActiveColumn3 = ", a.ACTIVE";
          }
          // A particular partition at multiple levels: the partition table picks the nodes at
          // exactly that level, and the level table supplies each node's highest level. Nodes
          // missing from it come back with a NULL level.
          queryString = "SELECT n.NODE_ID "
            + nodeUserDataCol
            + nodeActiveColumn
            + ", l.LINK_LEVEL "
            + " FROM (" + nodePartitionTableName + " p INNER JOIN " 
            + userNodeTableName + " n  "
            + "        ON p.NODE_ID = n.NODE_ID "
            + "        AND p.PARTITION_ID = ? "
            + "        AND p.LINK_LEVEL = ? ) "
            + " LEFT OUTER JOIN " + levelInfoTableName + " l "
            + " ON p.NODE_ID = l.NODE_ID ";
          stmt = conn.prepareStatement(queryString);
          stmt.setInt(1, partitionId);
          stmt.setInt(2, level);
        }
      }
      
      logger.debug("Query String 1: "+ queryString, "LODNetworkAdaptorSDO", 
        "addInternalNodes");
  
      // Fetching 100 rows per round trip keeps the number of round trips down on large partitions.
      stmt.setFetchSize(100);
      rs = stmt.executeQuery();
      
      int counter = 0;
      while (rs.next())
      {
        int x = 0;
        long nodeID = rs.getLong(++x);
        double cost = rs.getDouble(++x);

        boolean active = true;
        if (activeCol)
        {
          String data = rs.getString(++x);
          if ("N".equalsIgnoreCase(data))
            active = false;
        }
        
        // wasNull must be called right after getInt because it refers to the last column read. A
        // NULL level becomes 1.
        int linkLevel = rs.getInt(++x);
        if (rs.wasNull())
          linkLevel = 1;
        LogicalNetNode node = new LogicalNetNodeImpl(nodeID, 
          partitionId, cost, active, linkLevel, 0, 0, (CategorizedUserData) null);
        partition.addNode(node, partitionId);
        counter++;
        // Logs progress every million nodes.
        if (counter % 1000000 == 0)
          logger.debug(counter + " nodes added.", "LODNetworkAdaptorSDO", 
            "addInternalNodes"); 
            
      }   
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
  }
   
  /**
   * Inserts <code>LogicalNetNode</code>s and <code>LogicalNetLink</code>s
   * for a given partition into <code>partition</code>.
   * To retrieve the ID of the current partition, it calls
   * <code>partition.getPartitionId()</code>.
   * @param partition a (new) partition instance for adding links
   * @param userLinkTableName user-data table for the link
   * @param hintColName the column name of user data on the link
   * @param directed if the link table has no BIDIRECTED column, links are
   *                 read as bidirected only when this is false
   * @param userNodeTableName user-data table for the node
   * @param hintColName2 the column name of user data on node; 
   *        parameter can be null 
   * @param nodePartitionTableName the name of partition table
   * @param levelInfoTableName indicates the level information of nodes 
   * @param level the level of the partition to be read
   * @param external whether to read external nodes with a fixed link level
   * @throws LODNetworkException
   */
  private void addLinksAndExternalNodes(LogicalPartition partition,
    String userLinkTableName, String hintColName, boolean directed, 
    String userNodeTableName, String hintColName2, String nodePartitionTableName, 
    String levelInfoTableName, int level, boolean external)
    throws LODNetworkException
  {
    int partitionId = partition.getPartitionId();
    ResultSet rs = null;
    ArrayList<LogicalLink> LLAList = new ArrayList<LogicalLink>();    
    ArrayList<Long> extNodeList = new ArrayList<Long>();
    long extLinkRowId = 0; 

    PreparedStatement stmtLink = null;
    
    // read links and external nodes 
    try
    {
      // gather links first such that all relevant external nodes
      // can be collected
      
      boolean bidirectedCol = isColumnExist(userLinkTableName, "BIDIRECTED");
      boolean activeCol = isColumnExist(userLinkTableName, "ACTIVE");
      boolean levelCol = isColumnExist(userLinkTableName, "LINK_LEVEL");

      // This query always selects the hint column, or NULL, as column 4, so cost is read from a
      // fixed position. The optional columns follow in the order LINK_LEVEL, BIDIRECTED, ACTIVE.
      stmtLink = getLinkQueryStatement(conn, userLinkTableName, hintColName,
        bidirectedCol, activeCol, levelCol, nodePartitionTableName, level, 
        partitionId);
      stmtLink.setFetchSize(100);
      rs = stmtLink.executeQuery();
      int linkCounter = 0;
      
      while (rs.next())
      {
        int x = 0;
        
        long linkID = rs.getLong(++x);
        long startNodeID = rs.getLong(++x);
        long endNodeID = rs.getLong(++x);
        double cost = rs.getDouble(++x);
        int linkLevel = 1;
        if (levelCol)
        {
          linkLevel = rs.getInt(++x);
        }
          
        boolean bidirected;

        // extract directed_col
        if (bidirectedCol)
        {
          String data = rs.getString(++x);
          if ("Y".equalsIgnoreCase(data))
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = !directed;
        
        // extract active col
        boolean active = true;
        if (activeCol)
        {
          String data = rs.getString(++x);
            if ("N".equalsIgnoreCase(data))
              active = false;      
        }
        LogicalNetNode startNode = partition.getNode(startNodeID);
        LogicalNetNode endNode = partition.getNode(endNodeID);
        // For a positive partition id the missing endpoint is noted as external. For partition 0
        // or below the link is skipped entirely.
        if (startNode == null)
        {
          if (partitionId > 0)
            extNodeList.add(new Long(startNodeID));
          else
            continue;
        }
        if (endNode == null)
        {
          if (partitionId > 0)
            extNodeList.add(new Long(endNodeID));
          else continue;
        }
        
       // Held as plain LogicalLinks because the external endpoint nodes are not in the partition
       // yet.
       LogicalLink tmpArgL = new LogicalLinkImpl(linkID, linkLevel, 
          startNodeID, endNodeID,
          cost, bidirected, active, (CategorizedUserData) null);
         LLAList.add(tmpArgL);
       
        linkCounter ++;
        if (linkCounter % 1000000 == 0)
          logger.debug(linkCounter + " links added.", 
            "LODNetworkAdaptorSDO", "addLinksAndExternalNodes");
      }
    }
    catch (Exception e)
    {
      handleException(e, null);       
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmtLink);
    }

    // then read the external nodes traversed
    PreparedStatement stmtNode = null;
    try
    {
      // External nodes exist only for positive partition ids; partition 0 never collects any.
      if (extNodeList.size() > 0 && partitionId > 0)
      {
      long[] extNodeIDs = AnalysisUtility.arrayListToArray(extNodeList);
      
      boolean activeCol = isColumnExist(userNodeTableName, "ACTIVE");
      stmtNode = getExternalNodeQueryStatement(
        userNodeTableName, hintColName2, activeCol, extNodeIDs, 
        nodePartitionTableName, userLinkTableName, levelInfoTableName, level, 
        external);

      stmtNode.setFetchSize(100);
      
      rs = stmtNode.executeQuery();
      while (rs.next())
      {
        int x = 0;
        long nodeID = rs.getLong(++x);
        double cost = rs.getDouble(++x);
        boolean active = true;
        if (activeCol)
        {
          String data = rs.getString(++x);
          if ("N".equalsIgnoreCase(data))
            active = false;
        }    
        // The external node's own partition id comes from the partition table and is passed to
        // addNode with it.
        int parId = rs.getInt(++x);
        // Read with getInt and no wasNull check, so a NULL level arrives as 0.
        int linkLevel = rs.getInt(++x);
        LogicalNetNode node = new LogicalNetNodeImpl(nodeID, 
          parId, cost, active, linkLevel, 0, 0, (CategorizedUserData) null);
        partition.addNode(node, parId);
      }
      }
    } catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmtNode);
    }

    // then insert the links
    LogicalNetLink tmpLink =null;

    // toLogicalNetLink resolves both endpoints against the partition. A null result is skipped and
    // the link is not added.
    for (LogicalLink llAList : LLAList)
    {
      tmpLink = llAList.toLogicalNetLink(partition);
      if(tmpLink!=null)
        partition.addLink(tmpLink);
    }    
  }
  
  /**
   * Builds the query for the external nodes of a partition. Columns: NODE_ID, hint or NULL, ACTIVE
   * when present, PARTITION_ID, link level. With external set, the level is the constant 1 and the
   * ids go through prepareIDListStatement with the partition table joined at the given level.
   * Otherwise the ids are bound as a database number array and each node's level comes from the
   * node-level table.
   */
  private PreparedStatement getExternalNodeQueryStatement(
    String userNodeTableName, String hintColName, boolean activeCol,
    long[] extNodeIDs, String nodePartitionTableName, String userLinkTableName,
    String levelInfoTableName, int level, boolean external) 
    throws SQLException, LODNetworkException
  {
    if (level < 1)
      level = 1;

    String networkTableName = null;
    String nodeUserDataCol = null;
    String nodeActiveColumn = ""; 
    String nodeActiveColumn2 = ""; 
    String nodeActiveColumn3 = "";
    
    // A blank hint name counts as absent here, whereas addInternalNodes only checks for null.
    if (hintColName != null && hintColName.trim().length() != 0)
          nodeUserDataCol = ", n." + hintColName;
        else
          nodeUserDataCol = ", NULL";
        

    if(activeCol)
    {
      nodeActiveColumn = ", n.ACTIVE";
      nodeActiveColumn2 = " AS ACTIVE";
      nodeActiveColumn3 = ", a.ACTIVE";
    } 
    
    PreparedStatement stmt = null; 
    String queryString;
    
    if (external)
    {
      // external nodes get the fixed link level 1
      stmt = QueryUtility.prepareIDListStatement(conn, userNodeTableName , "n",
                "n.NODE_ID " 
              + nodeUserDataCol
              + nodeActiveColumn
              + ", p.PARTITION_ID, "
              + 1, 
              "n.NODE_ID", extNodeIDs, 
              nodePartitionTableName + " p ", 
              "AND " + "n.NODE_ID = p.NODE_ID AND p.LINK_LEVEL = " + level);
    }
    else
    {
      // The non-external form needs the node-level table for each node's level. Without one it
      // stops with a message naming the procedure that generates it.
      if (levelInfoTableName == null 
             || levelInfoTableName.trim().length() == 0) 
        throw new LODNetworkException("For multi-level network, node level " 
        + "table is required in order to read partitions from tables. " 
        + "To generate the node level table, call " 
        + "SDO_NET.GENERATE_NODE_LEVELS.");    
      queryString = "SELECT n.NODE_ID " 
                  + nodeUserDataCol
                  + nodeActiveColumn
                  + ", p.PARTITION_ID, l.LINK_LEVEL "
                  + " FROM table(:varray) v, ( " + userNodeTableName 
                  + " n INNER JOIN " + nodePartitionTableName + " p "
                  + "       ON n.NODE_ID = p.NODE_ID ) "
                  + " LEFT OUTER JOIN " + levelInfoTableName + " l "        
                  + " ON n.NODE_ID = l.NODE_ID "
                  + " WHERE n.NODE_ID = v.column_value "
                  + " AND p.LINK_LEVEL = ?";
      
      stmt = conn.prepareStatement(queryString);
      // The id array is wrapped as an SDO_NUMBER_ARRAY collection so that table(...) can join
      // against it in one statement, whatever the number of ids.
      ArrayDescriptor desc = ArrayDescriptor.createDescriptor(
        "SDO_NUMBER_ARRAY", conn);
      ARRAY vArray = new ARRAY(desc, conn, extNodeIDs);
      stmt.setArray(1, vArray);
      stmt.setInt(2, level);
      logger.debug("Query String 2: " + queryString,
        "LODNetworkAdaptorSDO", "getExternalNodeQueryStatement");
    }
    return stmt;    
  }

  /**
   * Returns a statement to get all link information. It allows users to 
   * get links in the given partition, at the given level, and of specified
   * level or above. In particular, if, the partition ID is 0, get all links 
   * from the link table; otherwise, get links from the link table, 
   * but using node hierarchy table to filter out those links.
   * @param conn input database connection
   * @param linkTableName the given link table containing all or a partition 
   *        of links
   * @param hintColName the hint column 
   * @param bidirectedCol boolean flag whether bidirected column exists or not
   * @param activeCol boolean flag whether active column exists or not
   * @param levelCol boolean flag whether link_level column exists or not
   * @param nodePartitionTableName node hierarchy table that contains partition
   *        information, used in query to verify whether the link belongs to 
   *        the given partition
   * @param level level identifier
   * @param partitionId the given partition ID
   * @return a statement to get all link information
   * @throws SQLException
   */
  private PreparedStatement getLinkQueryStatement(Connection conn, 
      String linkTableName, String hintColName, boolean bidirectedCol, 
      boolean activeCol, boolean levelCol, String nodePartitionTableName, 
      int level, int partitionId) throws SQLException
  {
    PreparedStatement stmtLink = null;
    String queryString;
    
    boolean external = false;

    // Any partition other than 0 joins the partition table so that only links touching that
    // partition are kept.
    if (partitionId != 0)
      external = true;

      // check whether there is user data
      String linkUserDataCol;
      if (hintColName != null && hintColName.trim().length() != 0)
        linkUserDataCol = ", l." + hintColName;
      else
        linkUserDataCol = ", NULL";
      
      // check whether there is level information
      String linkLevelCol = "";
      if (levelCol)
        linkLevelCol = ", l.LINK_LEVEL";

      String linkDirectedCol = "";
      if (bidirectedCol)
        linkDirectedCol = ", l.BIDIRECTED";

      String linkActiveCol = "";
      if (activeCol)
        linkActiveCol = ", l.ACTIVE";

      if (!external)
      {
        if (level <= 1)
        {
          queryString = 
            "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
            + linkUserDataCol
            + linkLevelCol + linkDirectedCol + linkActiveCol 
            + " FROM " + linkTableName 
            + " l ";        
          stmtLink = conn.prepareStatement(queryString);
        }
        else
        {
          queryString = 
            "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
            + linkUserDataCol + linkLevelCol + linkDirectedCol 
            + linkActiveCol + " FROM " + linkTableName + " l "
            + " WHERE l.LINK_LEVEL >= ?";
          stmtLink = conn.prepareStatement(queryString);
          stmtLink.setInt(1, level);
        }
      }
      else
      {
        if (level <= 1)
        {
          // UNIQUE is needed because a link with both endpoints in the partition joins twice.
          // Example: link 7 from node 1 to node 2, both in partition 4, gives two joined rows and
          // one after UNIQUE.
          queryString = 
            "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
            + linkUserDataCol
            + linkLevelCol + linkDirectedCol + linkActiveCol 
            + " FROM " + linkTableName + " l, "  
            + nodePartitionTableName + " p "
            + " WHERE p.PARTITION_ID = ? "
            + " AND (l.START_NODE_ID = p.NODE_ID " // start or end node in partition
            +  "OR l.END_NODE_ID = p.NODE_ID)"
            + " AND p.LINK_LEVEL = ?";

          stmtLink = conn.prepareStatement(queryString);
          stmtLink.setInt(1, partitionId);
          stmtLink.setInt(2, level);
          
        }
        else
        {
          // The level is bound twice: once to keep links of that level or above, and once to pick
          // the partition rows at exactly that level.
          queryString = 
            "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
            + linkUserDataCol
            + linkLevelCol + linkDirectedCol + linkActiveCol 
            + " FROM " + linkTableName + " l, " + nodePartitionTableName + " p "
            + " WHERE p.PARTITION_ID = ? "
            + " AND l.LINK_LEVEL >= ? "
            + " AND (l.START_NODE_ID = p.NODE_ID " // start or end node in partition
            + "OR l.END_NODE_ID = p.NODE_ID)"
            + " AND p.LINK_LEVEL = ?";
          
          stmtLink = conn.prepareStatement(queryString);
          stmtLink.setInt(1, partitionId);
          stmtLink.setInt(2, level);
          stmtLink.setInt(3, level);
        }  
      }
    
    logger.debug("Query String 1: " + queryString
      + "[" + partitionId + ", " + level +"]",
      "LODNetworkAdaptorSDO", "addLinksAndExternalNodes");
    return stmtLink;
  }
  
  /**
   * Runs a probe query every time it is called; nothing is cached. Readers that test three
   * optional columns therefore make three extra round trips. The probe's result set and statement
   * are closed before returning.
   */
  private boolean isColumnExist(String tableName, String colName) 
    throws LODNetworkException
  {
    RSMetaStmt rsm = readTableMetadata(tableName);
    boolean result = isColumnExist(rsm.rsMeta, colName);
    rsm.closeResultSet();
    rsm.closeStatement();
    return result;
  }
  
  /**
   * Column names are compared without regard to case. Metadata errors are wrapped and rethrown
   * through handleException.
   */
  private boolean isColumnExist(ResultSetMetaData rsMeta, String colName) 
    throws LODNetworkException
  {
    try
    {
      for (int i = 1; i <= rsMeta.getColumnCount(); i++)
      {
        if (rsMeta.getColumnName(i).equalsIgnoreCase(colName))
          return true;
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }

    return false;
  }

  /**
   * The always-true condition plus ROWNUM < 2 fetches at most one row. The column metadata is
   * still available when the table is empty. The caller receives open resources and must close
   * them. When the query fails, both are closed here before the exception is wrapped.
   */
  private RSMetaStmt readTableMetadata(String tableName) 
    throws LODNetworkException
  {
    String queryStr = "SELECT * FROM " + tableName 
      + " WHERE 1 < 2 AND ROWNUM < 2";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsMeta = null; 
    try
    {
      stmt = conn.prepareStatement(queryStr);
      rs = stmt.executeQuery();
      rsMeta = rs.getMetaData();
      RSMetaStmt rsm = new RSMetaStmt(rsMeta, stmt, rs);
      return rsm;
    }
    catch (SQLException e)
    {
      logger.error(e);
      // clean up the work. 
      closeResultSet(rs);
      closeStatement(stmt);
      throw new LODNetworkException(e);
    }
  }
  
  /**
   * Type 2 is the only value treated as directed; every other type counts as undirected.
   */
  private boolean isNetworkUndirected(int networkType)
  {
    if (networkType == 2)
      return false;
    return true;
  }
  
  /**
   * Always looks the ids up as node ids in the partition table. Link ids passed here are matched
   * against NODE_ID.
   */
  public int[] readPartitionIds(NetworkMetadata metadata, 
    long[] linkOrNodeIds, int level) throws LODNetworkException
  {
    return readNodePartitionIds(metadata, linkOrNodeIds, level);
  }

  /**
   * True when at least one partition row exists at exactly the given level (below 1 becomes 1).
   * ROWNUM = 1 stops the scan at the first match. False when the metadata has no partition table.
   */
  public boolean isNetworkPartitioned(NetworkMetadata metadata, int level) 
    throws LODNetworkException
  {
    if (level < 1)
      level = 1;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      String queryString;
      String tableName = metadata.getPartitionTableName(true);
      if (tableName == null || tableName.trim().length() == 0)
        return false;
      queryString = "SELECT p.PARTITION_ID FROM "
                     + tableName + " p "
                     + " WHERE p.LINK_LEVEL = ?"
                     + " AND ROWNUM = 1";
      logger.debug("Query String: " + queryString 
        + " [" + level + "]", "LODNetworkAdaptorSDO", "isNetworkPartitioned");
      pstmt = conn.prepareStatement(queryString);      
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();      
      if (rs.next())
        return true;      
      return false;
    }
    catch (Exception e)
    {      
      handleException(e, null);
      return false;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
      
  }

  // --------------------------------------------------------------
  //   Public entries.
  // --------------------------------------------------------------
  /*
   * Get partition ids for each node at the given link level. Nodes without a partition get -1.
   */
  public int[] readNodePartitionIds(NetworkMetadata nwkMetadata, long[] nodeIds, int linkLevel) throws LODNetworkException {

    if (nodeIds == null) {
      return null;
    }
    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    int[] result = null;
    LongHashMap nodePartitionsMap = new LongHashMap(nodeIds.length);
    
    try {
      String partitionTableName = nwkMetadata.getPartitionTableName(true);
      pstmt = QueryUtility.prepareIDListStatement(conn, partitionTableName, "p", "NODE_ID, PARTITION_ID", "p.NODE_ID", nodeIds, null,
          " AND LINK_LEVEL = ?");
      // The level is bound as parameter 2, which relies on the id list being parameter 1 in the
      // statement built just above.
      pstmt.setInt(2, linkLevel);
      logger.debug("Query linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readNodePartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        // If a node has more than one row at this level, the last one read wins.
        nodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      result = new int[nodeIds.length];
      for (int i = 0; i < nodeIds.length; i++) {
        Integer partitionId = (Integer) nodePartitionsMap.get(nodeIds[i]);
        if (partitionId != null) {
          result[i] = partitionId.intValue();
        } else {
          result[i] = -1;
        }
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * linkIds[i] is the id in LINK_ID column of a link.
   * Returns an array in which result[2*i] is the partition id of the start node of linkIds[i] and
   * result[2*i+1] is the partition id of the end node of linkIds[i]; -1 where no partition is found.
  */
  public int[] readLinkPartitionIds(NetworkMetadata nwkMetadata, long[] linkIds, int linkLevel) throws LODNetworkException {

    if (linkIds == null) {
      return null;
    }
    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    int[] result = null;
    LongHashMap startNodePartitionsMap = new LongHashMap(linkIds.length);
    LongHashMap endNodePartitionsMap = new LongHashMap(linkIds.length);
    
    try {
      String partitionTableName = nwkMetadata.getPartitionTableName(true);
      String linkTableName = nwkMetadata.getLinkTableName(true);
      String qStr1 = "l.LINK_ID, p.PARTITION_ID";
      String idField = "l.LINK_ID";
      String fromClause = partitionTableName + " p "; 
      String whereClauseMore = " AND l.START_NODE_ID = p.NODE_ID " + " AND p.LINK_LEVEL = ?";
      pstmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l", qStr1, idField, linkIds, fromClause,
          whereClauseMore);
      // As in readNodePartitionIds, the level is parameter 2 after the bound id list.
      pstmt.setInt(2, linkLevel);
      logger.debug("Query1 linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        startNodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      // The first cursor and statement are closed before the second query reuses the same
      // variables.
      closeResultSet(rset);
      closeStatement(pstmt);
      qStr1 = "l.LINK_ID, p.PARTITION_ID";
      idField = "l.LINK_ID";
      fromClause = partitionTableName + " p "; 
      whereClauseMore = " AND l.END_NODE_ID = p.NODE_ID " + " AND p.LINK_LEVEL = ?";
      pstmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l", qStr1, idField, linkIds, fromClause,
          whereClauseMore);
      pstmt.setInt(2, linkLevel);
      logger.debug("Query2 linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        endNodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      result = new int[linkIds.length*2];
      for (int i = 0; i < linkIds.length; i++) {
        Integer partitionId = (Integer) startNodePartitionsMap.get(linkIds[i]);
        if (partitionId != null) {
          result[2*i] = partitionId.intValue();
        } else {
          result[2*i] = -1;
        }
        partitionId = (Integer) endNodePartitionsMap.get(linkIds[i]);
        if (partitionId != null) {
          result[2*i+1] = partitionId.intValue();
        } else {
          result[2*i+1] = -1;
        }
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * Read the partition ids adjacent to each node. The result maps each node id to the array of 
   * ids of the partitions that contain a node connected to it by a link. For an unpartitioned 
   * network every node is mapped to the single partition 0.
   */
  public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(NetworkMetadata info, long[] nodeIds,
      int linkLevel) throws LODNetworkException {

    if (nodeIds == null) {
      return null;
    }
    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    LongHashMap result = new LongHashMap(nodeIds.length);
    String sqlStr;
    try {
      String partitionTableName = info.getPartitionTableName(true);
      String linkTableName = info.getLinkGeomMetadata().getTableName(true);

      // Partition status is checked at this level, so a network with partition rows at other
      // levels only is treated as unpartitioned here.
      if (!isNetworkPartitioned(info, linkLevel)) {
        // Unpartitioned network, there is only one partition.
        for (int i=0; i < nodeIds.length; i++) {
          int[] ids = new int[1];
          ids[0] = 0;
          result.put(nodeIds[i], ids);
        }
        return result;
      }
      ArrayList idList = new ArrayList();
      for (int i = 0; i < nodeIds.length; i++) {
	      sqlStr = "SELECT UNIQUE p.PARTITION_ID FROM "
          + partitionTableName + " p, " + linkTableName + " l "
          + " WHERE ( ( l.END_NODE_ID = ? AND l.START_NODE_ID = p.NODE_ID ) "
          +       "      OR ( l.START_NODE_ID = ? AND l.END_NODE_ID = p.NODE_ID ) ) "
          + "   AND p.LINK_LEVEL = ? ";
        
        logger.debug("Query String: "+sqlStr + "[" + nodeIds[i] + ", " + nodeIds[i]
            + ", " + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionIds");
	      // The previous iteration's cursor and statement are closed before preparing again, so
	      // only one statement is open at a time.
	      closeResultSet(rset);
	      closeStatement(pstmt);
	      pstmt = conn.prepareStatement(sqlStr);
	      pstmt.setLong(1, nodeIds[i]);
	      pstmt.setLong(2, nodeIds[i]);
	      pstmt.setInt(3, linkLevel);
	      rset = pstmt.executeQuery();
	      idList.clear();
	      while (rset.next()) {
	        idList.add(new Integer(rset.getInt(1)));
	      }
	      int[] partitionIds = new int[idList.size()];
	      int index = 0;
	      for (Iterator ite = idList.iterator(); ite.hasNext();) {
          Integer idInt = (Integer) ite.next();
	        partitionIds[index++] = idInt.intValue();
	      }
	      result.put(nodeIds[i], partitionIds);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * Read the partition ids adjacent to each link. The result maps each link id to the array of 
   * ids of the partitions that contain its start or end node. If the network has no partition 
   * table every link is mapped to the single partition 0.
   */
  public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(NetworkMetadata info, long[] linkIds, int linkLevel) throws LODNetworkException {

    if (linkIds == null) {
      return null;
    }
    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    LongHashMap result = new LongHashMap(linkIds.length);
    String sqlStr;
    try {
      String partitionTableName = info.getPartitionTableName(true);
      String linkTableName = info.getLinkGeomMetadata().getTableName(true);

      if ((partitionTableName == null || partitionTableName.trim().length() == 0)) {
        // Unpartitioned network, there is only one partition.
        for (int i=0; i < linkIds.length; i++) {
          int[] ids = new int[1];
          ids[0] = 0;
          result.put(linkIds[i], ids);
        }
        return result;
      }
      ArrayList idList = new ArrayList();
      for (int i = 0; i < linkIds.length; i++) {
	      sqlStr = "SELECT UNIQUE p.PARTITION_ID FROM "
          + partitionTableName + " p, " + linkTableName + " l "
          + " WHERE l.LINK_ID = ? \n"
	        + "      AND ( l.START_NODE_ID = p.NODE_ID "
	        + "           OR l.END_NODE_ID = p.NODE_ID ) \n"
	        + "      AND p.LINK_LEVEL = ? ";
        
        logger.debug("Query String: "+sqlStr + "[" + linkIds[i] + ", "
            + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionIds");
	      closeResultSet(rset);
	      closeStatement(pstmt);
	      pstmt = conn.prepareStatement(sqlStr);
	      pstmt.setLong(1, linkIds[i]);
	      pstmt.setInt(2, linkLevel);
	      rset = pstmt.executeQuery();
	      idList.clear();
	      while (rset.next()) {
	        idList.add(new Integer(rset.getInt(1)));
	      }
	      int[] partitionIds = new int[idList.size()];
	      int index = 0;
	      for (Iterator ite = idList.iterator(); ite.hasNext();) {
          Integer idInt = (Integer) ite.next();
	        partitionIds[index++] = idInt.intValue();
	      }
	      result.put(linkIds[i], partitionIds);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * Builds a spatial network from the logical network, attaching the node and link geometries 
   * read from the geometry tables.
   */
  public SpatialBasicNetwork readSpatialNetwork(NetworkMetadata info, LogicalBasicNetwork logicalNWK) throws LODNetworkException {

    // Compute node geometries.
    long[] nodeIds = logicalNWK.getNodeIds();
    HashMap nodeGeometries = readNodeGeometries(info, nodeIds);

    SpatialBasicNetwork log2Spatial = LODNetworkFactory.createSpatialBasicNetwork
    (logicalNWK.getName(), logicalNWK.getNumberOfNodes(), logicalNWK.getNumberOfLinks());

    for (int count = 0; count < nodeIds.length; count++) {
      LogicalNetNode oldNode = logicalNWK.getNode(nodeIds[count]);
      // The map is keyed by Long; the long id is boxed automatically for the lookup.
      JGeometry nodeGeom = (nodeGeometries == null) ? null : (JGeometry) nodeGeometries.get(nodeIds[count]);
      log2Spatial.addNode(new SpatialNetNodeImpl(oldNode.getId(),
          oldNode.getPartitionId(), oldNode.getCost(),
          oldNode.isActive(), oldNode.getMaxLinkLevel(),
          0, 0, nodeGeom, (CategorizedUserData) null));
    }

    long[] linkIds = logicalNWK.getLinkIds();
    HashMap linkGeometries = readLinkGeometries(info, linkIds);

    // Add links to the output spatial network.
    for (int count = 0; count < linkIds.length; count++) {
      LogicalNetLink oldLink = logicalNWK.getLink(linkIds[count]);
      JGeometry linkGeom = (linkGeometries == null) ? null : (JGeometry) linkGeometries.get(linkIds[count]);
      log2Spatial.addLink(new SpatialNetLinkImpl(oldLink.getId(),
          oldLink.getLevel(),
          (SpatialNetNode)log2Spatial.getNode(oldLink.getStartNode().getId()),
          (SpatialNetNode)log2Spatial.getNode(oldLink.getEndNode().getId()),
          oldLink.getCost(),
          oldLink.isBidirected(), oldLink.isActive(),
          linkGeom, (CategorizedUserData) null));
    }
    return log2Spatial;
  }

  /*
   * Retrieves node geometries using given node ids, keyed by node id. Nodes without a 
   * geometry get no entry. If no ids are given or the network has no node geometry column, 
   * a null will be returned.
   */
  private HashMap<Long, JGeometry> readNodeGeometries(NetworkMetadata info, long[] nodeIds) throws LODNetworkException {

    if (nodeIds == null || nodeIds.length == 0) {
      return null;
    }
    if (info.getNodeGeomMetadata().getColumnName() == null) {
      return null;
    }
    return readGeometries(info.getNodeGeomMetadata().getTableName(true),
        info.getNodeGeomMetadata().getColumnName(), "NODE_ID", nodeIds);
  }

  /*
   * Retrieves link geometries using given link ids, keyed by link id. Links without a 
   * geometry get no entry. If no ids are given or the network has no link geometry column, 
   * a null will be returned.
   */
  private HashMap<Long, JGeometry> readLinkGeometries(NetworkMetadata info, long[] linkIds) throws LODNetworkException {

    if (linkIds == null || linkIds.length == 0) {
      return null;
    }
    String columnName = info.getLinkGeomMetadata().getColumnName();
    if (columnName == null) {
      return null;
    }
    return readGeometries(info.getLinkGeomMetadata().getTableName(true), columnName, "LINK_ID", linkIds);
  }

  /*
   * Reads a set of geometries from the specified table and column using given shape ids and 
   * id column name. Only shapes with a non-null geometry get a <shapeId, geometry> entry.
   */
  private HashMap<Long, JGeometry> readGeometries(String tableName, String columnName, 
      String idColumn, long[] shapeIds) throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    HashMap geomMap = new HashMap(shapeIds.length);
    
    try {
      String qStr1 = idColumn + ", " + columnName;
      String idField = "a." + idColumn;
      pstmt = QueryUtility.prepareIDListStatement(conn, tableName, "a", qStr1, idField, shapeIds, null, null);
      rset = pstmt.executeQuery();
      while (rset.next()) {
        long shapeId = rset.getLong(1);
        Object obj = rset.getObject(2);
        if (obj != null) {
          JGeometry jGeom = JGeometry.load(JDBCUtil.getOracleSTRUCT(obj));
          geomMap.put(shapeId, jGeom);
          // The check keeps toStringFull, which prints every coordinate, from running unless
          // logging is at its most detailed level.
          if (logger.getLevel() == 0) {
            logger.finest("link " + shapeId + " geom: " + jGeom.toStringFull());
          }
        }
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return geomMap;
  }

  /*
   * Creates a SpatialPartition from the logical partition, filled with node and link geometries. 
   * If only one kind of geometry is available, the other is derived from it.
   */
  public SpatialPartition readSpatialPartition(NetworkMetadata info, LogicalPartition logicalPart) throws LODNetworkException {

    SpatialPartition spatialPartition = null;
    long[] nodeIds = logicalPart.getNodeIds();
    HashMap nodeGeoms = readNodeGeometries(info, nodeIds);
    long[] linkIds = logicalPart.getLinkIds();
    HashMap linkGeoms  = readLinkGeometries(info, linkIds);
    
    if (nodeGeoms == null && linkGeoms == null) {
      String msg =  "No geometry information is associated to the logical network";
      throw new LODNetworkException(msg);
    } else if (nodeGeoms == null && linkGeoms != null) {
      // Compute node geometries from link geoms since there isn't node table.
      nodeGeoms = computeNodeGeomFromLinkGeom(logicalPart, linkGeoms);
    } else if (nodeGeoms != null && linkGeoms == null) {
      // Compute link geometries from node geoms since there isn't link table.
      linkGeoms = computeLinkGeomFromNodeGeom(logicalPart, nodeGeoms);
    }

    spatialPartition = LODNetworkFactory.createSpatialPartition(
          logicalPart.getName(),
          logicalPart.getPartitionId(), logicalPart.getNumberOfInternalNodes(), 
          logicalPart.getNumberOfExternalNodes(), logicalPart.getNumberOfInternalLinks(), 
          logicalPart.getNumberOfBoundaryLinks());

    for (int count = 0; count < nodeIds.length; count++) {
      LogicalNetNode oldNode = logicalPart.getNode(nodeIds[count]);
      // The node itself gets partition id 0, while addNode gets the real partition through
      // getNodePartitionId, which also covers external nodes.
      spatialPartition.addNode(new SpatialNetNodeImpl(
          oldNode.getId(), 
          0, 
          oldNode.getCost(), oldNode.isActive(), oldNode.getMaxLinkLevel(),
          oldNode.getNumberOfInLinks(), 
          oldNode.getNumberOfOutLinks(),
          (JGeometry)nodeGeoms.get(Long.valueOf(nodeIds[count])), 
          oldNode.getCategorizedUserData()
          ), logicalPart.getNodePartitionId(nodeIds[count]));
    }

    for (int count = 0; count < linkIds.length; count++) {
      LogicalNetLink oldLink = logicalPart.getLink(linkIds[count]);
      // Links point at the spatial nodes added just above, so this loop has to run after the node
      // loop.
      SpatialNetNode startNode = (SpatialNetNode)spatialPartition.getNode(
          oldLink.getStartNode().getId());
      SpatialNetNode endNode = (SpatialNetNode)spatialPartition.getNode(
          oldLink.getEndNode().getId());
      spatialPartition.addLink(new SpatialNetLinkImpl(oldLink.getId(),
          oldLink.getLevel(), 
          startNode, endNode,
          oldLink.getCost(), oldLink.isBidirected(), oldLink.isActive(), 
          (JGeometry)linkGeoms.get(Long.valueOf(linkIds[count])),
          oldLink.getCategorizedUserData()));
    }

    return spatialPartition;
  }

  /*
   * Retrieves the minimum bounding rectangle of a spatial network partition using the 
   * given partition id, computed from the point geometries of the partition's nodes on the 
   * given link level. If linkLevel is less than 1, the first link level is used.
   */
  public JGeometry readSpatialPartitionMBR(NetworkMetadata info, int partitionId, int linkLevel) throws LODNetworkException {

    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    JGeometry result = null;
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    try {
      String nodeTable = info.getNodeGeomMetadata().getTableName(true);
      String partitionTable = info.getPartitionTableName(true);
      String nodeGeom = info.getNodeGeomMetadata().getColumnName();
      String sqlStr = 
        "SELECT MIN(n." + nodeGeom + ".SDO_POINT.X) MIN_X, "
        + "MIN(n." + nodeGeom + ".SDO_POINT.Y) MIN_Y, "
        + "MAX(n." + nodeGeom + ".SDO_POINT.X) MAX_X, "
        + "MAX(n." + nodeGeom + ".SDO_POINT.Y) MAX_Y  "
        + "FROM " + nodeTable + " n, "
        + partitionTable + " p "
        + "WHERE n.NODE_ID = p.NODE_ID "
        + "AND p.PARTITION_ID = ? "
        + "AND p.LINK_LEVEL = ?";
      logger.debug("Query String: "+sqlStr
        + "[" + partitionId + "]", "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, linkLevel);
      rset = pstmt.executeQuery();
      if (rset.next()) {
        double minX = rset.getDouble(1);
        double minY = rset.getDouble(2);
        double maxX = rset.getDouble(3);
        double maxY = rset.getDouble(4);
        result = new JGeometry(minX, minY, maxX, maxY, 
            info.getNodeGeomMetadata().getSrid());
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * Retrieves the minimum bounding rectangles of the spatial network partitions, computed from 
   * the point geometries of the nodes on the given link level. If linkLevel is less than 1, 
   * the first link level is used. The map contains pairs of partition_id -> MBR, ordered by 
   * partition id.
   */
  public LinkedHashMap<Integer, JGeometry> readSpatialPartitionMBRs(NetworkMetadata info, int linkLevel) throws LODNetworkException {

    if (linkLevel < 1) {
      linkLevel = 1; // By default, we assume linkLevel is 1.
    }
    LinkedHashMap result = new LinkedHashMap();
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    try {
      String nodeTable = info.getNodeGeomMetadata().getTableName(true);
      String partitionTable = info.getPartitionTableName(true);
      String nodeGeom = info.getNodeGeomMetadata().getColumnName();
      String sqlStr = 
        "SELECT p.PARTITION_ID, MIN(n." + nodeGeom + ".SDO_POINT.X) MIN_X, "
        + "MIN(n." + nodeGeom + ".SDO_POINT.Y) MIN_Y, "
        + "MAX(n." + nodeGeom + ".SDO_POINT.X) MAX_X, "
        + "MAX(n." + nodeGeom + ".SDO_POINT.Y) MAX_Y  "
        + "FROM " + nodeTable + " n, "
        + partitionTable + " p "
        + "WHERE n.NODE_ID = p.NODE_ID "
        + "AND p.LINK_LEVEL = ?"
        + "GROUP BY p.PARTITION_ID "
        + "ORDER BY p.PARTITION_ID";
      logger.debug("Query String: "+sqlStr, "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setInt(1, linkLevel);
      rset = pstmt.executeQuery();
      while (rset.next()) {
        int partitionId = rset.getInt(1);
        double minX = rset.getDouble(2);
        double minY = rset.getDouble(3);
        double maxX = rset.getDouble(4);
        double maxY = rset.getDouble(5);
        JGeometry mbrGeom = new JGeometry(minX, minY, maxX, maxY, 
            info.getNodeGeomMetadata().getSrid());
        result.put(partitionId, mbrGeom);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
    return result;
  }

  /*
   * Derives a point geometry for each node in the partition from the end point of the geometry 
   * of its first in link, or of its first out link if it has no in links.
   */
  private HashMap<Long, JGeometry> computeNodeGeomFromLinkGeom(LogicalPartition part, HashMap<Long, JGeometry> linkGeoms) {
   
    LogicalNetNode[] nodes = part.getNodes();
    HashMap result = new HashMap(nodes.length);

    for (int i=0; i<nodes.length; i++) {
      LogicalNetNode node = nodes[i];
      LogicalNetLink[] inLinks = node.getInLinks(false);
      if ((inLinks != null) && (inLinks.length > 0)) {
        // Lookup geometry of link in first entry of in links.
        LogicalNetLink inLink = inLinks[0];
        JGeometry linkGeom = linkGeoms.get(inLink.getId());
        double[] endCoord;
        if (inLink.getEndNode().getId() == node.getId()) {
          endCoord = linkGeom.getLastPoint();
        } else {
          endCoord = linkGeom.getFirstPoint();
        }
        // The point keeps the link geometry's dimension count and SRID.
        JGeometry nodeGeom = JGeometry.createPoint(endCoord, linkGeom.getDimensions(), linkGeom.getSRID());
        result.put(node.getId(), nodeGeom);
      } else {
        LogicalNetLink[] outLinks = node.getOutLinks(false);
        if ((outLinks != null) && (outLinks.length > 0)) {
          // Lookup geometry of link in first entry of out links.
          LogicalNetLink outLink = outLinks[0];
          JGeometry linkGeom = linkGeoms.get(outLink.getId());
          double[] endCoord;
          if (outLink.getEndNode().getId() == node.getId()) {
            endCoord = linkGeom.getLastPoint();
          } else {
            endCoord = linkGeom.getFirstPoint();
          }
          JGeometry nodeGeom = JGeometry.createPoint(endCoord, linkGeom.getDimensions(), linkGeom.getSRID());
          result.put(node.getId(), nodeGeom);
        }
      }
    }
    
    return result;
  }

  /*
   * Connects the node geometries at the end points of each link to form its link geometry.
   */
  private HashMap<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition part, HashMap<Long, JGeometry> nodeGeoms) {

   LogicalNetLink[] links = part.getLinks();
   HashMap result = new HashMap(links.length);

   for (int i=0; i<links.length; i++) {
     LogicalNetLink link = links[i];
     long uId = link.getStartNode().getId();
     long vId = link.getEndNode().getId();
     JGeometry[] endpoints = new JGeometry[2];
     endpoints[0] = nodeGeoms.get(uId);
     endpoints[1] = nodeGeoms.get(vId);
     JGeometry linkGeom = JGeometryUtility.connectPoints(endpoints);
     result.put(link.getId(), linkGeom);
   }
   
   return result;
  }

  /**
   * Spatial read by id. The paths carry the geometry stored in the path table, and the casts hold
   * because readPaths built SpatialPathImpl objects in spatial mode.
   */
  public SpatialPath[] readSpatialPaths(NetworkMetadata info, long[] spIds, LODUserDataIO[] handlers) throws LODNetworkException {
    LogicalPath[] logicalPaths = readPaths(info, spIds, handlers, true);
    SpatialPath[] result = new SpatialPath[logicalPaths.length];
    for (int i=0; i<logicalPaths.length; i++) {
      result[i] = (SpatialPath) logicalPaths[i];
    }
    
    return result;
  }
  
  /**
   * Unlike the id-based overload, this builds geometries from the links or nodes of each path,
   * using tolerance 1.0E-6.
   */
  public SpatialPath[] readSpatialPaths(NetworkMetadata info, LogicalPath[] nwkPaths)  throws LODNetworkException {
    return readSpatialPaths(info, nwkPaths, 1.0E-6);
  }

  /*
   * Reads the sub-paths with the given ids and returns them as spatial sub-paths.
   */
  public SpatialSubPath[] readSpatialSubPaths(NetworkMetadata info, long[] spIds, LODUserDataIO[] handlers) throws LODNetworkException {
    LogicalSubPath[] logicalSubPaths = readSubPaths(info, spIds, handlers, true);
    SpatialSubPath[] result = new SpatialSubPath[logicalSubPaths.length];
    for (int i=0; i<logicalSubPaths.length; i++) {
      result[i] = (SpatialSubPath) logicalSubPaths[i];
    }
    
    return result;
  }

  // Holds the spatial paths together with the link geometries used to build them
  private static class SpatialPathsAndLinkGeoms
  {
    private SpatialPathsAndLinkGeoms( SpatialPath[] spatialPaths,
                                      HashMap<Long, JGeometry> linkGeoms )
    {
      this.spatialPaths = spatialPaths;
      this.linkGeoms = linkGeoms;
    }
    SpatialPath[] spatialPaths;
    // We save the link geom of each path since they can be used by
    // its sub paths when clipping geometries
    HashMap<Long, JGeometry> linkGeoms; 
  }

  public SpatialSubPath[] readSpatialSubPaths( NetworkMetadata metadata,
                                               LogicalSubPath[] paths )
    throws LODNetworkException
  {
    return readSpatialSubPaths( metadata, paths, 1e-6 );
  }

  /**
   * Builds spatial sub-paths from logical ones. The reference paths are turned into spatial paths
   * in one batch. Each sub-path that does not cover its whole path is then clipped from its
   * reference geometry; full sub-paths keep the reference geometry unchanged. Indexes,
   * percentages, costs and user data are copied from the input.
   */
  private SpatialSubPath[] readSpatialSubPaths( NetworkMetadata metadata,
                                                LogicalSubPath[] paths,
                                                double tolerance )
    throws LODNetworkException
  {
    SpatialSubPath[] subPaths = new SpatialSubPath[ paths.length ];

    // Convert these sub-paths to paths first
    LogicalPath[] refPaths = new LogicalPath[ paths.length ];
    for( int i = 0; i < paths.length; i++ )
      refPaths[ i ] = paths[ i ].getReferencePath();

    // Convert the paths to spatial paths first then create the sub-paths out of
    // them
    SpatialPathsAndLinkGeoms pathsAndGeoms = readSpatialPathsAndLinkGeoms( metadata, 
        refPaths,
        tolerance );
    SpatialPath[] spatialPaths = pathsAndGeoms.spatialPaths;
    HashMap<Long, JGeometry> linkGeoms = null;

    for( int i = 0; i < spatialPaths.length; i++ )
    {
      int startLinkIndex = paths[ i ].getStartLinkIndex();
      int endLinkIndex = paths[ i ].getEndLinkIndex();
      double startPercentage = paths[ i ].getStartPercentage();
      double endPercentage = paths[ i ].getEndPercentage();
      double[] costs = paths[ i ].getCosts();
      CategorizedUserData categorizedUserData = paths[ i ]
        .getCategorizedUserData();

      // Clip the geometry if the sub-path is not a full path
      JGeometry geometry = spatialPaths[ i ].getGeometry();
      if( !paths[ i ].isFullPath() )
      {
        // The geometries of the links of the reference path are needed
        if( linkGeoms == null )
        {
          linkGeoms = pathsAndGeoms.linkGeoms;
        }
        JGeometry[] links = null;
        // Without link geometries, links stays null and clipGeometry reads the indexes as vertex
        // positions instead of link positions.
        if( linkGeoms != null && linkGeoms.size() > 0 )
        {
          HashMap<Long, JGeometry> _linkGeoms = linkGeoms;
          long[] linkIds = paths[ i ].getReferencePath().getLinkIds();
          links = new JGeometry[ linkIds.length ];
          for( int k = 0; k < links.length; k++ )
          {
            links[ k ] = _linkGeoms.get( linkIds[ k ] );
          }
        }
        geometry = clipGeometry( geometry,
                                 links,
                                 startLinkIndex,
                                 startPercentage,
                                 endLinkIndex,
                                 endPercentage );
      }

      subPaths[ i ] = new SpatialSubPathImpl( spatialPaths[ i ],
                                              startLinkIndex,
                                              startPercentage,
                                              endLinkIndex,
                                              endPercentage,
                                              costs,
                                              geometry,
                                              categorizedUserData );
    }
    return subPaths;
  }

  /*
   * Ordinate segment index and the ratio within that segment
   */
  private static class OrdinateIndexRatio
  {
    private OrdinateIndexRatio( int index, double ratio )
    {
      this.index = index;
      this.ratio = ratio;
    }
    int index;
    double ratio;
  }

  /**
   * Clips a line geometry between two positions. Each position is a link index with a fraction
   * along that link, or a vertex index with a fraction when no link geometries are given. The
   * inputs are checked first, then turned into segment positions for
   * JGeometryUtility.clipGeometry.
   */
  private JGeometry clipGeometry( JGeometry geometry, JGeometry[] links,
                                  int startLinkIndex, double startPercentage,
                                  int endLinkIndex, double endPercentage )
    throws LODNetworkException
  {
    // Currently only LineString is supported
    if( !JGeometryUtility.isLineStringGeometry( geometry ) )
    {
      throw new LODNetworkException( "Only LineString geometry is supported in clipping!" );
    }

    // With links, valid indexes run from 0 up to the link count, inclusive. Without links, they
    // run from 0 up to the vertex count minus 1. Example: three links allow indexes 0 to 3.
    int numLinkOrCoordinate = geometry.getNumPoints();
    if( links != null )
      numLinkOrCoordinate = links.length + 1; // include start and end node
    if( startLinkIndex < 0 || startLinkIndex >= numLinkOrCoordinate
        || endLinkIndex < 0 || endLinkIndex >= numLinkOrCoordinate
        || startLinkIndex > endLinkIndex )
    {
      logger.error( "Link index error: StartLinkIndex = " + startLinkIndex
                    + ", EndLinkIndex = " + endLinkIndex );
      throw new LODNetworkException( "Link index error!" );
    }

    // Percentages are fractions in [0, 1], not values out of 100.
    if( startPercentage < 0 || startPercentage > 1 || endPercentage < 0
        || endPercentage > 1 )
    {
      logger.error( "Link percentage error: StartPercentage = "
                    + startPercentage + ", EndPercentage = " + endPercentage );
      throw new LODNetworkException( "Percentage information error!" );
    }

    int startOrdinateIndex = startLinkIndex;
    int endOrdinateIndex = endLinkIndex;
    double startOrdinateRatio = startPercentage;
    double endOrdinateRatio = endPercentage;

    // Convert to the ordinate indices and ratios
    if( links != null ) // pass in the link geometries, use the geometry info
    {
      OrdinateIndexRatio result = linkToOrdinateIndexRatio( startLinkIndex,
                                                            startPercentage,
                                                            links );
      startOrdinateIndex = result.index;
      startOrdinateRatio = result.ratio;

      result = linkToOrdinateIndexRatio( endLinkIndex,
                                         endPercentage,
                                         links );
      endOrdinateIndex = result.index;
      endOrdinateRatio = result.ratio;
    }

    return JGeometryUtility.clipGeometry( geometry,
                                          startOrdinateIndex,
                                          startOrdinateRatio,
                                          endOrdinateIndex,
                                          endOrdinateRatio );
  }

  /**
   * Turns a link index and fraction into a segment index and ratio on the joined path line. Links
   * joined end to end share a vertex, so each earlier link adds its vertex count minus one.
   * Example: links of 3 and 2 vertices before link 2 give offset (3 - 1) + (2 - 1) = 3. Fraction 0
   * is the first vertex of the link, and fraction 1 is the end of its last segment.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio( int linkIndex,
                                                       double percentage,
                                                       JGeometry[] links )
  {
    if( links == null )
      return new OrdinateIndexRatio( linkIndex, percentage );

    double ratio = percentage;

    int startOrdinateIndex = 0;
    for( int k = 0; k < linkIndex; k++ )
      startOrdinateIndex += links[ k ].getNumPoints() - 1;

    if( percentage == 0 )
    {
      return new OrdinateIndexRatio( startOrdinateIndex, ratio );
    }
    else
    {
      // Pick the last second point in the link if percentage equals 1
      int numPointsInLink = links[ linkIndex ].getNumPoints();
      if( percentage == 1 )
      {
        // Fraction 1 points at the start of the link's last segment with ratio 1, not at the first
        // vertex of the next link.
        startOrdinateIndex += numPointsInLink - 2;
      }
      else
      {
        // Find the segment of the link that holds the split point by length
        if( numPointsInLink > 2 )
        {
          double[] ordinates = links[ linkIndex ].getOrdinatesArray();
          int dimensions = links[ linkIndex ].getDimensions();

          double[] segments = new double[ numPointsInLink - 1 ];
          double totalLength = 0;
          for( int k = 0; k < numPointsInLink - 1; k++ )
          {
            double dist2 = 0;
            // Squared Euclidean distance over all dimensions, taken from the flat ordinate array
            // that stores each vertex's values in a row.
            for( int d = 0; d < dimensions; d++ )
              dist2 += ( ordinates[ k * dimensions + d ] - ordinates[ ( k + 1 )
                                                                      * dimensions
                                                                      + d ] )
                       * ( ordinates[ k * dimensions + d ] - ordinates[ ( k + 1 )
                                                                        * dimensions
                                                                        + d ] );
            segments[ k ] = Math.sqrt( dist2 );
            totalLength += segments[ k ];
          }

          // Example: segments of length 2 and 6 (total 8) at fraction 0.5 give a split length of
          // 4. The running sum reaches 2 and then 8, so segment 1 is chosen, and the ratio is (4 -
          // 2) / 6, about 0.33.
          double lengthToSplit = totalLength * percentage;
          int segIndex = 0;
          double lengthSoFar = 0;
          for( segIndex = 0; segIndex < numPointsInLink - 1; segIndex++ )
          {
            lengthSoFar += segments[ segIndex ];
            if( lengthSoFar >= lengthToSplit )
              break;
          }
          startOrdinateIndex += segIndex;

          // Ratio of one segment
          ratio = ( lengthToSplit - ( lengthSoFar - segments[ segIndex ] ) )
                  / segments[ segIndex ];
        }
      }
    }
    return new OrdinateIndexRatio( startOrdinateIndex, ratio );
  }

  /**
   * Uses the default path tolerance of 1e-6.
   */
  public SpatialHeavyPath[] readSpatialHeavyPaths( NetworkMetadata metadata,
                                                   LogicalPath[] paths,
                                                   LODUserDataIO[] userDataIOs )
    throws LODNetworkException
  {
    return readSpatialHeavyPaths( metadata, paths, userDataIOs, 1e-6 );
  }

  /**
   * Helper function: Collects the start and end node IDs of a batch of
   * logical paths to retrieve their geometry
   * 
   * @param paths -
   *          A batch of logical paths whose nodeIDs are needed
   * @return an array of start and end nodeIDs of the paths
   */
  private long[] getStartEndNodeIds( LogicalPath[] paths )
  {
    LongHashSet nodeIdSet = new LongHashSet( paths.length * 2 );

    for( int i = 0; i < paths.length; i++ )
    {
      nodeIdSet.add( paths[ i ].getStartNodeId() );
      nodeIdSet.add( paths[ i ].getEndNodeId() );
    }
    return nodeIdSet.toArray();
  }

  private long[] getLinkIds( LogicalPath[] paths )
  {
    return getLinkOrNodeIds( paths, true );
  }

  private long[] getNodeIds( LogicalPath[] paths )
  {
    return getLinkOrNodeIds( paths, false );
  }

  /**
   * Gathers every link id, or every node id, of all paths without repeats, so one batched geometry
   * read covers them all.
   */
  private long[] getLinkOrNodeIds( LogicalPath[] paths, boolean linkIds )
  {
    LongHashSet idSet = new LongHashSet();

    for( int i = 0; i < paths.length; i++ )
    {
      long[] ids = null;
      if( linkIds )
        ids = paths[ i ].getLinkIds();
      else
        ids = paths[ i ].getNodeIds();

      for( int k = 0; k < ids.length; k++ )
        idSet.add( ids[ k ] );
    }

    return idSet.toArray();
  }

  /**
   * Helper function: Reads the geometries for spatial paths
   * 
   * @param metadata -
   *          Network metadata
   * @param paths -
   *          A batch of logical paths
   * @param tolerance -
   *          Tolerance of the path
   * @return - An array of corresponding spatial paths for the logical paths
   * @throws LODNetworkException
   */
  private SpatialPath[] readSpatialPaths( NetworkMetadata metadata,
                                          LogicalPath[] paths,
                                          double tolerance )
    throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms( metadata, paths, tolerance ).spatialPaths;
  }

  /**
   * Builds path geometries, preferring link geometries. When any exist, each path line is joined
   * from its links, starting at its start node's point. When none exist, each path is drawn
   * through the points of all its nodes, so every node id is needed. Node geometries are required
   * in both cases.
   */
  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms( NetworkMetadata metadata,
                                                                 LogicalPath[] paths,
                                                                 double tolerance )
    throws LODNetworkException
  {
    // The geometries of the paths are computed from the
    // geometries of the links or nodes on the paths. So, first of
    // all, all links or nodes on these paths need to be
    // retrieved (retrieving geometries of links or nodes)
    HashMap<Long, JGeometry> linkGeoms = readLinkGeometries( metadata, getLinkIds( paths ) );

    long[] nodeIds;
    // Without link geometries every node on every path is read, since the line goes through all of
    // them.
    if( linkGeoms == null || linkGeoms.size() <= 0 ) // no link table
      nodeIds = getNodeIds( paths );
    else
      // startnode/endnode of a spatial path may not touch a link
      nodeIds = getStartEndNodeIds( paths );

    HashMap<Long, JGeometry> nodeGeoms = readNodeGeometries( metadata, nodeIds );
    // Missing node geometry is an error even when link geometries exist, because the start node's
    // point is needed to orient the joined line.
    if( nodeGeoms == null )
      throw new LODNetworkException( "Geometry information cannot be found for the nodes." );

    SpatialPath[] spatialPaths = new SpatialPath[ paths.length ];

    for( int i = 0; i < paths.length; i++ )
    {
      LogicalPath lp = paths[ i ];

      JGeometry pathGeometry;
      if( linkGeoms != null && linkGeoms.size() > 0 )
      {
        JGeometry startNodeGeometry = nodeGeoms.get( lp.getStartNodeId() );
        pathGeometry = JGeometryUtility.computePathGeometryFromLinks( lp.getLinkIds(),
                                                                      linkGeoms,
                                                                      startNodeGeometry,
                                                                      tolerance );
      }
      else
        pathGeometry = JGeometryUtility.computePathGeometryFromNodes( lp.getNodeIds(),
                                                                      nodeGeoms );

      spatialPaths[ i ] = new SpatialPathImpl( lp.getLinkIds(),
                                               lp.getNodeIds(),
                                               lp.getCosts(),
                                               pathGeometry,
                                               ( CategorizedUserData ) null );
    }
    return new SpatialPathsAndLinkGeoms( spatialPaths, linkGeoms );
  }

  /**
   * Reads the geometries for heavy paths
   * 
   * @param metadata -
   *          Network metadata
   * @param paths -
   *          A batch of logical paths
   * @param userDataIOs -
   *          user data io instances for the logical nodes and links
   * @param tolerance -
   *          Tolerance of the path
   * @return - An array of corresponding heavy paths for the logical paths
   * @throws LODNetworkException
   */
  public SpatialHeavyPath[] readSpatialHeavyPaths( NetworkMetadata metadata,
                                                   LogicalPath[] paths,
                                                   LODUserDataIO[] userDataIOs,
                                                   double tolerance )
    throws LODNetworkException
  {
    SpatialPath[] pathArray = readSpatialPaths( metadata, paths, tolerance );

    SpatialHeavyPath[] heavyPaths = new SpatialHeavyPath[ pathArray.length ];

    // Grab all the nodes/links of these heavy paths
    LongHashMap nodeMap = readPathNodes( metadata,
                                         paths,
                                         userDataIOs,
                                         true );
    LongHashMap linkMap = readPathLinks( metadata,
                                         paths,
                                         userDataIOs,
                                         true );
    // For each path set the related nodes/links
    for( int i = 0; i < pathArray.length; i++ )
    {
      // Set node/link
      long[] linkIds = pathArray[ i ].getLinkIds();
      SpatialLink[] pathLinks = new SpatialLink[ linkIds.length ];
      for( int j = 0; j < linkIds.length; j++ )
        pathLinks[ j ] = ( SpatialLink ) linkMap.get( linkIds[ j ] );

      long[] nodeIds = pathArray[ i ].getNodeIds();
      SpatialNode[] pathNodes = new SpatialNode[ nodeIds.length ];
      for( int j = 0; j < nodeIds.length; j++ )
        pathNodes[ j ] = ( SpatialNode ) nodeMap.get( nodeIds[ j ] );

      heavyPaths[ i ] = new SpatialHeavyPathImpl( pathLinks,
                                                  pathNodes,
                                                  pathArray[ i ].getCosts(),
                                                  pathArray[ i ].getGeometry(),
                                                  paths[ i ]
                                                    .getCategorizedUserData() );
    }
    return heavyPaths;
  }

  /**
   * Helper function: Gets all the nodes (logical or spatial) that are part of
   * given paths.
   * 
   * @param metadata
   *          Network Metadata
   * @param paths
   *          - A batch of logical paths
   * @param userDataIOs
   *          - Category specific user data IOs
   * @param spatial
   *          - should spatial nodes be retrieved?
   * @return a map of node IDs to the corresponding logical nodes
   * @throws LODNetworkException
   */
  private LongHashMap<LogicalNode> readPathNodes( NetworkMetadata metadata,
                                                  LogicalPath[] paths,
                                                  LODUserDataIO[] userDataIOs,
                                                  boolean spatial )
    throws LODNetworkException
  {
    long[] nodeIdsArray = AnalysisUtility.getPathNodeIds( paths );

    LogicalNode[] nodeArray = null;
    if( !spatial )
      nodeArray = readLogicalNodes( metadata,
                                    nodeIdsArray,
                                    userDataIOs );
    else
      nodeArray = readSpatialNodes( metadata,
                                    nodeIdsArray,
                                    userDataIOs );

    // Map the retrieved nodes by ID for direct access
    LongHashMap nodeMap = new LongHashMap( nodeArray.length );
    for( int i = 0; i < nodeArray.length; i++ )
    {
      if( nodeArray[ i ] != null )
        nodeMap.put( nodeArray[ i ].getId(), nodeArray[ i ] );
    }
    return nodeMap;
  }

  /**
   * Helper function: Gets all the links (logical or spatial) that are part of
   * paths.
   * 
   * @param metadata
   *          Network Metadata
   * @param paths
   *          - A batch of logical paths
   * @param userDataIOs
   *          - Category specific user data IOs
   * @param spatial
   *          - should spatial links be retrieved?
   * @return a map of link IDs to the corresponding logical links
   * @throws LODNetworkException
   */
  private LongHashMap<LogicalLink> readPathLinks( NetworkMetadata metadata,
                                                  LogicalPath[] paths,
                                                  LODUserDataIO[] userDataIOs,
                                                  boolean spatial )
    throws LODNetworkException
  {
    long[] linkIdsArray = AnalysisUtility.getPathLinkIds( paths );

    LogicalLink[] linkArray = null;
    if( !spatial )
      linkArray = readLogicalLinks( metadata,
                                    linkIdsArray,
                                    userDataIOs );
    else
      linkArray = readSpatialLinks( metadata,
                                    linkIdsArray,
                                    userDataIOs );
    // Map the retrieved links by ID for direct access
    LongHashMap linkMap = new LongHashMap( linkArray.length );
    for( int i = 0; i < linkArray.length; i++ )
    {
      if( linkArray[ i ] != null )
        linkMap.put( linkArray[ i ].getId(), linkArray[ i ] );
    }
    return linkMap;
  }

  /**
   * Opens a stream that replaces the content of a partition blob. blobType is used as the
   * LINK_LEVEL key in every call below. The row is inserted first if it is missing, then locked
   * with SELECT FOR UPDATE, emptied, and written from position 1. Closing the stream restores the
   * caller's auto-commit mode. Under JDBC, switching auto-commit back on commits the open
   * transaction and releases the row lock.
   */
  public OutputStream openPartitionBlobOutputStream( NetworkMetadata metadata,
                                                     int partitionId, int blobType )
    throws LODNetworkException
  {
    OutputStream os = null;
    final Connection c = conn;
    final boolean autoCommit = getAutoCommit( c );
    try
    {
      // insertPartitionBlob switches auto-commit off and back on its own. If the caller had
      // auto-commit on, the new row is committed before the lock is taken.
      if( readPartitionBlobEntry( metadata, partitionId, blobType ) == null )
      {
        insertPartitionBlob( metadata, partitionId, blobType );
      }
      // Auto-commit stays off until the stream is closed, so the row lock and the blob locator stay
      // valid while the blob is written.
      c.setAutoCommit( false );
      // readPartitionBlobForUpdate restores auto-commit to what it found. That is false now, so
      // the row lock from FOR UPDATE stays held.
      Blob blob = readPartitionBlobForUpdate( metadata, partitionId, blobType );
      // Truncating to 0 keeps old bytes from remaining past the end of shorter new content.
      blob.truncate( 0 );
      os = new FilterOutputStream( blob.setBinaryStream( 1 ) )
      {
        // FilterOutputStream's own array write would pass bytes one at a time; this sends the
        // whole block to the blob stream at once.
        public void write( byte[] b, int off, int len ) throws IOException
        {
          out.write( b, off, len );
        }
        public void close() throws IOException
        {
          try
          {
            super.close();
          }
          finally
          {
            setAutoCommit( c, autoCommit );
          }
        }
      };
    }
    catch( Exception e )
    {
      try
      {
        // The connection is passed so the inserted row and the lock are rolled back before the
        // exception is rethrown.
        handleException( e, conn );
      }
      finally
      {
        setAutoCommit( c, autoCommit );
      }
    }
    return os;
  }

  /**
   * Helper method for create a path table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @param columnName
   *          The name of geometry column.
   * @throws LODNetworkException
   */
  private void createPathTable( String tableName, String columnName )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_path_table(?, ?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.setString( 2, columnName );
      cs.execute();
    }
    catch( Exception ex )
    {
      logger.error( ex );
      throw new LODNetworkException( ex );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  /**
   * Helper method for create a subPath table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @param geometry
   *          The name of geometry column.
   * @throws LODNetworkException
   */
  private void createSubPathTable( String tableName, String geometry )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_subpath_table(?, ?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.setString( 2, geometry );
      cs.execute();
    }
    catch( Exception ex )
    {
      handleException( ex, conn );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  /**
   * Helper method for create a pathLink table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @throws LODNetworkException
   */
  private void createPathLinkTable( String tableName )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_path_link_table(?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.execute();
    }
    catch( Exception ex )
    {
      logger.error( ex );
      throw new LODNetworkException( ex );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  /**
   * Writes a path in two phases: one row in the path table, then one row per link in the path-link
   * table with SEQ_NO 1 to n. Either table is created through sdo_net if missing. Auto-commit is
   * restored between the phases. If it was on, the path row is committed before the link rows are
   * written.
   */
  public void writePath( NetworkMetadata metadata, LogicalPath path,
                         long pathID, String pathName, String pathType )
    throws LODNetworkException
  {
    // The batch size of inserting the path_link table
    final int LINK_BATCH_SIZE = 500;
    boolean bAutocommit = false;
    PreparedStatement prepStmt = null;
    String pathTableName = null;
    String geometryColumnForPath = null;
    GeometryMetadata idmPath = metadata.getPathGeomMetadata();

    try
    {
      // to assure data consistency
      bAutocommit = getAutoCommit( conn );
      conn.setAutoCommit( false );

      if( idmPath != null )
      {
        pathTableName = idmPath.getTableName( true );
        geometryColumnForPath = idmPath.getColumnName();
      }

      // check to see if table metadata is there
      if( pathTableName == null || pathTableName.trim().length() == 0 )
      {
        throw new LODNetworkException( "Path table missing in network metadata." );
      }

      // if the path table is not there: create
      if( !isTableExist( pathTableName ) )
      {
        createPathTable( pathTableName, geometryColumnForPath );
      }
      // The table name is read again after the table may have been created.
      pathTableName = metadata.getPathGeomMetadata().getTableName( true );
      String sqlString1 = null;

      boolean spatial = ( path instanceof SpatialPath );

      if( spatial )
      {
        sqlString1 = "INSERT INTO " + pathTableName
            + " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID,"
            + " COST, SIMPLE, " + geometryColumnForPath + ") "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sqlString1 = "INSERT INTO " + pathTableName
            + " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID,"
            + " END_NODE_ID, COST, SIMPLE ) "
            + " VALUES (?, ?, ?, ?, ?, ?, ? )";
      }
      logger.debug( "SQL String 1: " + sqlString1, "LODNetworkAdaptorSDO",
                    "writePath" );
      prepStmt = conn.prepareStatement( sqlString1 );
      int k = 0;
      prepStmt.setLong( ++k, pathID );
      prepStmt.setString( ++k, pathName );
      prepStmt.setString( ++k, pathType );
      prepStmt.setLong( ++k, path.getStartNodeId() );
      prepStmt.setLong( ++k, path.getEndNodeId() );
      // Only the first cost is stored in the COST column.
      prepStmt.setDouble( ++k, path.getCosts()[ 0 ] );
      if( path.isSimple() )
      {
        prepStmt.setString( ++k, "Y" );
      }
      else
      {
        prepStmt.setString( ++k, "N" );
      }
      if( spatial )
      {
        STRUCT struct = null;
        JGeometry jgeo = ( ( SpatialPath ) path ).getGeometry();
        // A path with no geometry is stored with a NULL geometry column.
        if( jgeo != null )
        {
          struct = JGeometry.store( jgeo, conn );
        }
        prepStmt.setObject( ++k, struct );
      }
      prepStmt.execute();
    }
    catch( Exception e )
    {
      handleException( e, conn );
    }
    finally
    {
      closeStatement( prepStmt );
      // This restore ends the first phase; the second try below switches auto-commit off again on
      // its own.
      setAutoCommit( conn, bAutocommit );
    }
    try
    {
      // to assure data consistency
      conn.setAutoCommit( false );

      // prepare the path-link table
      String pathLinkTableName = metadata.getPathLinkTableName( true );

      if( pathLinkTableName == null || pathLinkTableName.equals( "" ) )
      {
        throw new LODNetworkException( "Path link table missing in network metadata." );
      }

      // If the path-link table is not there, create a new one.
      if( !isTableExist( pathLinkTableName ) )
      {
        // create the table if it is not there already
        createPathLinkTable( pathLinkTableName );
      }

      // prepare the for inserting into path_link table
      pathLinkTableName = metadata.getPathLinkTableName( true );
      long[] linkIds = path.getLinkIds();
      // The insert command for writing path-link info
      String sqlString2 = "INSERT INTO " + pathLinkTableName
          + " ( PATH_ID, LINK_ID, SEQ_NO ) VALUES (?, ?, ?)";

      prepStmt = conn.prepareStatement( sqlString2 );
      // fill in the prepared statement with the real data
      for( int k = 0; k < linkIds.length; k++ )
      {
        prepStmt.setLong( 1, pathID );
        prepStmt.setLong( 2, linkIds[ k ] );
        // SEQ_NO is 1-based and follows the link order, which readLinkIdsOnPath relies on with
        // ORDER BY SEQ_NO.
        prepStmt.setInt( 3, k + 1 );
        prepStmt.addBatch();
        // execute each full batch (paths are arbitrarily long)
        if( ( k + 1 ) % LINK_BATCH_SIZE == 0 )
        {
          prepStmt.executeBatch();
        }
      }
      // Flush the rest of batch insert
      if( linkIds.length % LINK_BATCH_SIZE != 0 )
        prepStmt.executeBatch();
    }
    catch( Exception e )
    {
      handleException( e, conn );
      return;
    }
    finally
    {
      closeStatement( prepStmt );
      setAutoCommit( conn, bAutocommit );
    }
  }

  /**
   * Takes a new id from the shared sequence, writes the path under it, and returns it.
   */
  public long writePath( NetworkMetadata metadata, LogicalPath path,
                         String pathName, String pathType )
    throws LODNetworkException
  {
    // Grab the id for our new path
    long nextID = this.getNextId();
    writePath( metadata, path, nextID, pathName, pathType );
    return nextID;
  }

  /**
   * Writes one sub-path row, creating the table first if needed. The REFERENCE_PATH_ID stored is
   * the refPathID argument, not anything read from path.getReferencePath. Only the first cost is
   * stored, and spatial sub-paths also store their geometry, or NULL when they have none.
   */
  public void writeSubPath( NetworkMetadata metadata, LogicalSubPath path,
                            long subPathID, long refPathID, String subPathName,
                            String subPathType )
    throws LODNetworkException
  {
    boolean bAutocommit = false;
    PreparedStatement prepStmt = null;
    String SPTableName = null;
    String geometryColumnForSubPath = null;
    GeometryMetadata idmSP = metadata.getSubPathGeomMetadata();

    try
    {
      // to assure data consistency
      bAutocommit = getAutoCommit( conn );
      conn.setAutoCommit( false );

      if( idmSP != null )
      {
        SPTableName = idmSP.getTableName( true );
        geometryColumnForSubPath = idmSP.getColumnName();
      }

      // check to see if table metadata is there
      if( SPTableName == null || SPTableName.trim().length() == 0 )
      {
        throw new LODNetworkException( "Subpath table missing in network metadata." );
      }

      // if the subPath table is not there: create
      if( !isTableExist( SPTableName ) )
      {
        createSubPathTable( SPTableName, geometryColumnForSubPath );
      }
      SPTableName = metadata.getSubPathGeomMetadata().getTableName( true );

      boolean spatial = ( path instanceof SpatialSubPath );

      // The insert command for writing subPath info
      String sqlString1;
      if( spatial )
      {
        sqlString1 = "INSERT INTO " + SPTableName
            + " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, "
            + " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE,"
            + " END_PERCENTAGE, COST, " + geometryColumnForSubPath + " ) "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sqlString1 = "INSERT INTO " + SPTableName
            + " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, "
            + " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE,"
            + " END_PERCENTAGE, COST ) "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      logger.debug( "SQL String 1: " + sqlString1, "LODNetworkAdaptorSDO",
                    "writeSubPath" );
      prepStmt = conn.prepareStatement( sqlString1 );
      int k = 0;
      prepStmt.setLong( ++k, subPathID );
      prepStmt.setString( ++k, subPathName );
      prepStmt.setString( ++k, subPathType );
      prepStmt.setLong( ++k, refPathID );
      prepStmt.setInt( ++k, path.getStartLinkIndex() );
      prepStmt.setInt( ++k, path.getEndLinkIndex() );
      prepStmt.setDouble( ++k, path.getStartPercentage() );
      prepStmt.setDouble( ++k, path.getEndPercentage() );
      prepStmt.setDouble( ++k, path.getCosts()[ 0 ] );
      if( spatial )
      {
        STRUCT struct = null;
        JGeometry jgeo = ( ( SpatialSubPath ) path ).getGeometry();
        if( jgeo != null )
        {
          struct = JGeometry.store( jgeo, conn );
        }
        prepStmt.setObject( ++k, struct );
      }

      prepStmt.execute();
    }
    catch( Exception e )
    {
      handleException( e, conn );
      return;
    }
    finally
    {
      closeStatement( prepStmt );
      setAutoCommit( conn, bAutocommit );
    }
  }

  /**
   * Takes a new id from the shared sequence, writes the sub-path under it, and returns it.
   */
  public long writeSubPath( NetworkMetadata metadata, LogicalSubPath path,
                            long refPathID, String subPathName,
                            String subPathType )
    throws LODNetworkException
  {
    // Grab the id for our new sub path
    long subPathID = this.getNextId();
    writeSubPath( metadata, path, subPathID, refPathID, subPathName,
                  subPathType );
    return subPathID;
  }

  /**
   * One row of the buffer radius table: the radius and a direction code, 2 for "B" and 1 for
   * anything else.
   */
  private static class BufferDescription
  {
    private double radius;
    private int direction;
    private BufferDescription(double radius, int direction)
    {
      this.radius = radius;
      this.direction = direction;
    }
  }

  /**
   * One stored interval of a buffer link: the fractions along the link where the interval starts
   * and ends, and the costs reached at those two points.
   */
  private static class LinkIntervalCost
  {
	long linkId;
	double startPercentage;
	double endPercentage;
	double startCost;
	double endCost;

	LinkIntervalCost(long linkId, 
	  double startPercentage, double endPercentage,
	  double startCost, double endCost)
    {
      this.linkId = linkId;
  	  this.startPercentage = startPercentage;
  	  this.endPercentage = endPercentage;
      this.startCost = startCost;
      this.endCost = endCost;
    }
  }

  // **************************************************************************
  public NetworkBuffer readNetworkBuffer(NetworkMetadata metadata, long bufferId)
    throws LODNetworkException
  {
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";

    BufferDescription bufferRadius = readNetworkBufferRadius(bufferId, networkBufferRadiusTableName);

    NetworkBuffer buffer = new NetworkBuffer(bufferRadius.radius, bufferRadius.direction);

    long[] nodeIds = readNetworkBufferCentralNodes(bufferId, networkBufferCentralNodesTableName);
    if (nodeIds != null)
    {
      for (int i = 0; i < nodeIds.length; i++)
      {
        buffer.addCentralPoint(new PointOnNet(nodeIds[i]));
      }
    }

    PointOnNet[] pointOnNet = readNetworkBufferCentralLinks(bufferId, networkBufferCentralLinksTableName);
    if (pointOnNet != null)
    {
      for (int i = 0; i < pointOnNet.length; i++)
      {
        buffer.addCentralPoint(pointOnNet[i]);
      }
    }

    readNetworkBufferNodes(bufferId, networkBufferNodesTableName, buffer, metadata);
    readNetworkBufferLinks(bufferId, networkBufferLinksTableName, buffer, metadata);     

    return buffer;
  }

  // **************************************************************************
  private BufferDescription readNetworkBufferRadius(long bufferId, String networkBufferRadiusTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    BufferDescription desc = null;

    try
    {
      String sqlStr = "select radius, direction from " + networkBufferRadiusTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      if (rset.next())
      {
        double radius = rset.getDouble(1);
        String direction = rset.getString(2);
        // direction is stored as "F" (1) or "B" (2)
        int directionType = 1;
        if ("B".equalsIgnoreCase(direction))
        {
          directionType = 2;
        }
        desc = new BufferDescription(radius, directionType);
      }
      return desc;
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private long[] readNetworkBufferCentralNodes(long bufferId, String networkBufferCentralNodesTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    long[] results = null;

    try
    {
      String sqlStr = "select NODE_ID" +
        " from " + networkBufferCentralNodesTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList<Long> vec = new ArrayList<Long>();
      while (rset.next())
      {
        vec.add(rset.getLong(1));
      }
      int size = vec.size();
      if (size > 0)
      {
        results = new long[size];
        for (int i = 0; i < size; i++)
        {
          results[i] = vec.get(i).longValue();
        }
      }
      return results;
      
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private PointOnNet[] readNetworkBufferCentralLinks(long bufferId, String networkBufferCentralLinksTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    PointOnNet[] results = null;

    try
    {
      String sqlStr = "select LINK_ID, PERCENTAGE" +
        " from " + networkBufferCentralLinksTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList<PointOnNet> vec = new ArrayList<PointOnNet>();
      while (rset.next())
      {
        vec.add(new PointOnNet(rset.getLong(1), rset.getDouble(2)));
      }
      int size = vec.size();
      if (size > 0)
      {
        results = new PointOnNet[size];
        for (int i = 0; i < size; i++)
        {
          results[i] = vec.get(i);
        }
      }
      return results;
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private void readNetworkBufferNodes(long bufferId, String tableName,
    NetworkBuffer buffer, NetworkMetadata metadata)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
	LongHashMap<Double> nodeCosts = new LongHashMap<Double>();

    try
    {
      String sqlStr = "select NODE_ID, COST" +
        " from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      while (rset.next())
      {
        nodeCosts.put(rset.getLong(1), rset.getDouble(2));
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }

    if (nodeCosts.size() == 0)
    {
      return;
    }

    LogicalNode[] nodes = readLogicalNodes(metadata, nodeCosts.keys(), null);
    for (int i=0; i < nodes.length; i++)
    {
      LogicalNode node = nodes[i];
      double cost = nodeCosts.get(node.getId()).doubleValue();
      buffer.addNode(node, new double[] {cost});
    }
  }
  
  // **************************************************************************
  private void readNetworkBufferLinks(long bufferId, String tableName,
    NetworkBuffer buffer, NetworkMetadata metadata)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    LinkIntervalCost[] result = null;


	try
    {
      String sqlStr = "select LINK_ID, START_PERCENTAGE, END_PERCENTAGE,  START_COST, END_COST" +
        " from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList vec = new ArrayList();
      while (rset.next())
      {
        long linkId = rset.getLong(1);
        double startPercentage = rset.getDouble(2);
        double endPercentage = rset.getDouble(3);
        double startCost = rset.getDouble(4);
        double endCost = rset.getDouble(5);
	    vec.add(new LinkIntervalCost(linkId, startPercentage, endPercentage, 
					startCost, endCost));
      }
      int size = vec.size();
      if (size > 0)
      {
        result = new LinkIntervalCost[size];
        for (int i = 0; i < size; i++)
        {
          result[i] = (LinkIntervalCost)vec.get(i);
        }
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }

    if (result == null || result.length == 0)
    {
      return;
    }

    // A link with several intervals is loaded once.
    LongHashSet linkIdSet = new LongHashSet(result.length);

    for (int i = 0; i < result.length; i++)
    {
      linkIdSet.add(result[i].linkId);
	}
	
	LogicalLink[] links = readLogicalLinks(metadata, linkIdSet.toArray(), null);
	LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(links.length);
	for (int i = 0; i < links.length; i++)
	{
		LogicalLink link = links[i];
		linkMap.put(link.getId(), link);
	}

	for (int i = 0; i < result.length; i++)
	{
		LinkIntervalCost intervalCost = result[i];

		LogicalLink link = linkMap.get(intervalCost.linkId);

		double[] forwardCosts = null;
		double[] backwardCosts = null;
		double costPerUnit = (intervalCost.endCost - intervalCost.startCost) / 
			(intervalCost.endPercentage - intervalCost.startPercentage);
		if (intervalCost.startPercentage <= intervalCost.endPercentage)
		{
			forwardCosts = new double[1];
			forwardCosts[0] = costPerUnit;
		}
		else
		{
			backwardCosts = new double[1];
			backwardCosts[0] = -costPerUnit;
		}

		NetworkBuffer.DoubleInterval[] interval = new NetworkBuffer.DoubleInterval[1];
		interval[0] = new NetworkBuffer.DoubleInterval(
			intervalCost.startPercentage, intervalCost.endPercentage);

		NetworkBuffer.LinkIntervals linkIntervals = 
			new NetworkBuffer.LinkIntervals(link, interval);
		buffer.addLinkIntervals(linkIntervals, forwardCosts, backwardCosts);
    }
  }


  // **************************************************************************
  public void deleteNetworkBuffer(NetworkMetadata metadata,long bufferId)
    throws LODNetworkException
  {
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";

    if (!isTableExist(networkBufferRadiusTableName))
    {
       return;
    }

    deleteNetworkBuffer(bufferId, networkBufferNodesTableName);
    deleteNetworkBuffer(bufferId, networkBufferLinksTableName);
    deleteNetworkBuffer(bufferId, networkBufferCentralNodesTableName);
    deleteNetworkBuffer(bufferId, networkBufferCentralLinksTableName);
    deleteNetworkBuffer(bufferId, networkBufferRadiusTableName);
  }


  // **************************************************************************
  private void deleteNetworkBuffer(long bufferId, String tableName)
     throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "delete from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      preStmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  public long writeNetworkBuffer(NetworkMetadata metadata,
    NetworkBuffer buffer)
    throws LODNetworkException
  {
    long newBufferId = getNextId();
    writeNetworkBuffer(metadata, buffer, newBufferId);
    return newBufferId;
  }


 /**
  * Highest BUFFER_ID in the radius table, or 0 when that table does not exist or is empty.
  */
 private long getMaxNetworkBufferId(NetworkMetadata metadata)
    throws LODNetworkException
 {
	long id = 0L;
	PreparedStatement pstmt = null;
    ResultSet rstmt = null;

    try
    {
      String quadrilateralTableName = trimTail(metadata.getName(), 21);
  
      String tableName =  quadrilateralTableName + "_NBR$";

      if(tableName == null || tableName.trim().length() == 0 ||
        !isTableExist(tableName))
        return 0;

      String sqlStr = "SELECT MAX(BUFFER_ID) FROM " + tableName;
      pstmt = conn.prepareStatement(sqlStr);

      logger.debug("Query String: " + sqlStr ,
        "LODNetworkAdaptorSDO", "getMaxNetworkBufferId");

      rstmt = pstmt.executeQuery();
      if (rstmt.next())
      {
        id = rstmt.getLong(1);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rstmt);
      closeStatement(pstmt);
    }

    return id;
 }

  // **************************************************************************
  public void writeNetworkBuffer(NetworkMetadata metadata,
    NetworkBuffer buffer, long networkBufferId)
    throws LODNetworkException
  {
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";
    

    // create any buffer table that does not exist yet
    if (!isTableExist(networkBufferRadiusTableName))
    {
      createNetworkBufferRadiusTable(networkBufferRadiusTableName);
    }

    if (!isTableExist(networkBufferCentralNodesTableName))
    {
      createNetworkBufferCentralNodeTable(networkBufferCentralNodesTableName);
    }

    if (!isTableExist(networkBufferCentralLinksTableName))
    {
      createNetworkBufferCentralLinkTable(networkBufferCentralLinksTableName);
    }


    if (!isTableExist(networkBufferNodesTableName))
    {
      createNetworkBufferNodeTable(networkBufferNodesTableName);
    }

    if (!isTableExist(networkBufferLinksTableName))
    {
      createNetworkBufferLinkTable(networkBufferLinksTableName);
    }

    insertNetworkBufferRadius(networkBufferId, buffer.getRadius(),
      buffer.getDirection(), networkBufferRadiusTableName);

    PointOnNet[] centralPoints = buffer.getCentralPoints();
    ArrayList nodes = new ArrayList(centralPoints.length);
    ArrayList links = new ArrayList(centralPoints.length);
    // Central points are split by isNode: node points store only a node id, and link points store
    // link id and fraction in their own table.
    for (int i = 0; i < centralPoints.length; i++)
    {
      PointOnNet point = centralPoints[i];
      if (point.isNode())
      {
        nodes.add(point);        
      }
      else
      {
        links.add(point);        
      }
    }

    if (nodes.size() > 0)
    {
      long[] nodeIds = new long[nodes.size()];
      for (int i = 0; i < nodes.size(); i++)
      {
        nodeIds[i] = ((PointOnNet)nodes.get(i)).getNodeId();
      }
      insertNetworkBufferCentralNodes(networkBufferId, nodeIds,
        networkBufferCentralNodesTableName);
    }

	if (links.size() > 0)
    {
      insertNetworkBufferCentralLinks(networkBufferId, (PointOnNet [])links.toArray(new PointOnNet[0]), 
        networkBufferCentralLinksTableName);
    }

	LogicalNode[] reachedNodes = buffer.getElements().getNodes();
	if (reachedNodes != null)
	{
		LongHashMap<Double> nodeCosts = new LongHashMap<Double>(reachedNodes.length);
		for (int i = 0; i < reachedNodes.length; i++)
		{
			long nodeId = reachedNodes[i].getId();
			double[] costs = buffer.getNodeCosts(nodeId);
			// Only the first cost of each reached node is stored.
			nodeCosts.put(nodeId, costs[0]);
		}
	    insertNetworkBufferNodes(networkBufferId, nodeCosts, networkBufferNodesTableName);
	}

	insertNetworkBufferLinks(networkBufferId, buffer, networkBufferLinksTableName);
  }

  // **************************************************************************
  private void createNetworkBufferRadiusTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "RADIUS NUMBER, " +
        "DIRECTION VARCHAR2(1) )";

      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }


  // **************************************************************************
  private void createNetworkBufferCentralNodeTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "NODE_ID NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferCentralLinkTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "LINK_ID NUMBER, " +              
        "PERCENTAGE NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +  
        "LINK_ID, PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferNodeTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "NODE_ID NUMBER, " +
		"COST NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferLinkTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = new StringBuilder().
	    append("create table ").
		append(tableName).
		append(" ( BUFFER_ID NUMBER, LINK_ID NUMBER, ").
		append(" START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, ").
		append(" START_COST NUMBER, END_COST NUMBER )").
		toString();
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "LINK_ID, START_PERCENTAGE, " +
		"END_PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferRadius(long bufferId,
    double radius, int direction, String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = new StringBuilder().
        append("insert into ").
	    append(tableName).
		append(" (BUFFER_ID, RADIUS, DIRECTION) ").
		append(" values (?, ?, ?)").toString();

      logger.debug("SQL String 1: " + sqlStr +
         "[" + bufferId + ", " + radius + "]",
         "LODNetworkAdaptorSDO", "insertNetworkBufferRadius");

      cstmt = conn.prepareCall(sqlStr);

      cstmt.setLong(1, bufferId);
      cstmt.setDouble(2, radius);

	  // direction 2 is stored as "B", anything else as "F"
	  String direct = "F";
      if (direction == 2)
      {
        direct = "B";
      }
      cstmt.setString(3, direct);

	  cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferCentralNodes(long bufferId,
    long[] nodeIds, String tableName)
    throws LODNetworkException
  {
    int execBatchSize = 500;
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", NODE_ID) values (?, ?)";
      logger.debug("SQL String 1: " + sqlStr ,
        "LODNetworkAdaptorSDO", "insertNetworkBufferCentralNodes");
      cstmt = conn.prepareCall(sqlStr);

      for (int i = 0; i < nodeIds.length; i++)
      {
          cstmt.setLong(1, bufferId);
          cstmt.setLong(2, nodeIds[i]);
          cstmt.addBatch();
          if ((i+1) % execBatchSize == 0)
          {
            cstmt.executeBatch();
          }
      }

      if (nodeIds.length % execBatchSize != 0)
      {
        cstmt.executeBatch();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferCentralLinks(long bufferId,
	PointOnNet[] links, String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", LINK_ID, PERCENTAGE" +
		") values (?, ?, ?)";

      cstmt = conn.prepareCall(sqlStr);

	  for (int i = 0; i < links.length; i++)
      {
        PointOnNet point = links[i];
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, point.getLinkId());
        cstmt.setDouble(3, point.getPercentage());
        cstmt.execute();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferNodes(long bufferId,
    LongHashMap<Double> nodeCosts,
    String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", NODE_ID, COST" +        
        ") values (?, ?, ?)";

      cstmt = conn.prepareCall(sqlStr);

      long ids[] = nodeCosts.keys();
      for (int i = 0; i < ids.length; i++)
      {
        long nodeId = ids[i];
		double cost = nodeCosts.get(nodeId).doubleValue();
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, nodeId);
        cstmt.setDouble(3, cost);
        cstmt.execute();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************

  //////////////////////////////////////////////////////////
  /// Network buffer methods
  //////////////////////////////////////////////////////////
  private void insertNetworkBufferLinks(long bufferId, NetworkBuffer networkBuffer, String bufferLinkTable) throws LODNetworkException {
    NetworkBuffer.LinkIntervals[] linkIntervals = networkBuffer.getElements().getLinkIntervals();
    if ( linkIntervals == null )    return;
    CallableStatement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit( conn );
      conn.setAutoCommit( false );
      String sql = "insert into " + bufferLinkTable + " (BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE, START_COST, END_COST) " +
                   " values (?, ?, ?, ?, ?, ?)";
      stmt = conn.prepareCall( sql );
      for( int i = 0; i < linkIntervals.length; i++ ) {
        NetworkBuffer.LinkIntervals linkIntervalsEntry = linkIntervals[ i ];
        long linkId = linkIntervalsEntry.getLink().getId();
        NetworkBuffer.DoubleInterval linkIntervalsArray[] = linkIntervalsEntry.getIntervals();
        for( int j = 0; j < linkIntervalsArray.length; j++ ) {
          NetworkBuffer.DoubleInterval linkIntervalsInterval = linkIntervalsArray[ j ];
          double startPercentage = linkIntervalsInterval.getStart();
          double endPercentage = linkIntervalsInterval.getEnd();
          NetworkBuffer.DoubleInterval costInterval [] = networkBuffer.getLinkIntervalCosts( linkId, linkIntervalsInterval );
          double startCost = costInterval[ 0 ].getStart();
          double endCost = costInterval[ 0 ].getEnd();
          stmt.setLong( 1, bufferId );
          stmt.setLong( 2, linkId );
          stmt.setDouble( 3, startPercentage );
          stmt.setDouble( 4, endPercentage );
          stmt.setDouble( 5, startCost );
          stmt.setDouble( 6, endCost );
          stmt.execute();
        }
      }
    } catch( Exception e ) {
      logger.error( e );
      throw new LODNetworkException( e );
    }
    finally {
      closeStatement( stmt );
      setAutoCommit( conn, autoCommit );
    }
  }

  //////////////////////////////////////////////////////////
  /// Path deletion methods
  //////////////////////////////////////////////////////////
  public void deletePaths( NetworkMetadata metadata, long pathIds[] ) throws LODNetworkException {
    PreparedStatement stmt = null;
    String subPathTable = null;
    String pathLinkTable = null;
    String pathTable = null;

    boolean autoCommit = getAutoCommit( conn );
    try {
      subPathTable = metadata.getSubPathTableName( true );
      if( subPathTable != null && subPathTable.trim().length() != 0 ) {
        if( isTableExist( subPathTable ) ){
          conn.setAutoCommit( false );
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, subPathTable, "s", "s.REFERENCE_PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
      pathLinkTable = metadata.getPathLinkTableName( true );
      if( pathLinkTable != null && pathLinkTable.trim().length() != 0 ) {
        if( isTableExist( pathLinkTable ) ){
          conn.setAutoCommit( false );
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, pathLinkTable, "p", "p.PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
      pathTable = metadata.getPathTableName( true );
      if( pathTable != null && pathTable.trim().length() != 0 ) {
        if( isTableExist( pathTable ) ){
          conn.setAutoCommit( false );
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, pathTable, "p", "p.PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
    } catch( Exception e ) {
      handleException( e, conn );
    }
    finally {
      closeStatement( stmt );
      setAutoCommit( conn, autoCommit );
    }
  }

  /**
   * Sub-paths are matched by their own SUBPATH_ID. The early returns still pass through the
   * finally block, which restores auto-commit.
   */
  public void deleteSubPaths( NetworkMetadata metadata, long subPathId[] ) throws LODNetworkException {
    PreparedStatement stmt = null;
    String subPathTable = null;

    boolean autoCommit = getAutoCommit( conn );
    try {
      subPathTable = metadata.getSubPathTableName( true );
      if( subPathTable == null || subPathTable.trim().length() == 0 )     return;
      if( isTableExist( subPathTable ) == false )                         return;
      conn.setAutoCommit( false );
      stmt = QueryUtility.prepareDeleteIDListStatement( conn, subPathTable, "s", "s.SUBPATH_ID", subPathId, null, null );
      stmt.execute();
    } catch( Exception e ) {
      handleException( e, conn );
    }
    finally {
      closeStatement( stmt );
      setAutoCommit( conn, autoCommit );
    }
  }

  /**
   * Get column type for a given column name in a given table
   * @param tableName table name
   * @param columnName column name, matched ignoring case
   * @return column type
   * @throws LODNetworkException if any error occurs
   */
  private int getColumnType( String tableName, String columnName ) throws LODNetworkException {
    RSMetaStmt rsMetaStmt = readTableMetadata( tableName );
    int columnType = getColumnType( rsMetaStmt.rsMeta, columnName );
    rsMetaStmt.closeResultSet();    // close the result set before its statement
    rsMetaStmt.closeStatement();
    return columnType;
  }

  /**
   * Get column type for a given column name from result set meta data
   * @param rsMeta result set meta data
   * @param columnName column name, matched ignoring case
   * @return column type
   * @throws LODNetworkException if any error occurs
   */
  private int getColumnType( ResultSetMetaData rsMeta, String columnName )
          throws LODNetworkException {
    int columnType = Integer.MIN_VALUE;
    try{
      int colCount = rsMeta.getColumnCount();
      for( int i = 1; i <= colCount; i++ ) {
        String tempColName = rsMeta.getColumnName( i );
        if( tempColName.equalsIgnoreCase( columnName ) ) {
          columnType = rsMeta.getColumnType( i );
          break;
        }
      }
    } catch( Exception e ) {
      logger.error( e );
      throw new LODNetworkException( e );
    }
    if( columnType == Integer.MIN_VALUE )
      throw new LODNetworkException( "Column " + columnName + " does not exist." );
    return columnType;
  }
  
   /**
   * Updates partition blob information in the partition blob entry. If the partition blob entry
   * doesn't exist, it is created first and then updated.
   * 
   * @param metadata The network metadata for the partitioned network.
   * @param partitionId The id of the partition
   * @param linkLevel The link level for the partition blob
   * @param numInodes The number of partition inodes
   * @param numEnodes The number of partition enodes
   * @param numIlinks The number of partition ilinks
   * @param numElinks The number of partition elinks
   * @param numInlinks The number of partition inlinks
   * @param numOutlinks The number of partition outlinks
   * @param userDataIncluded If user data partitioned using this partition blob
   * @throws LODNetworkException
   */
  public void updatePartitionBlobInfo(NetworkMetadata metadata, int partitionId, int linkLevel,
                                      int numInodes, int numEnodes,
                                      int numIlinks, int numElinks, int numInlinks, int numOutlinks,
                                      boolean userDataIncluded)
    throws LODNetworkException {

    // Makes sure the row exists before the UPDATE, since an UPDATE on a missing row changes
    // nothing.
    try {
      PartitionBlob partitionBlob = readPartitionBlobEntry(metadata, partitionId, linkLevel);
      if (partitionBlob == null) {
        insertPartitionBlob(metadata, partitionId, linkLevel);
      }
      updatePartitionBlobInfoInternal(metadata, partitionId, linkLevel, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, userDataIncluded);
    } catch (Exception e) {
      handleException(e, conn);
    }
  }
  
  /**
   * Writes the counts and the Y/N user-data flag into the row for the partition and level (below 1
   * becomes 1). Values go into the SQL as literals. Auto-commit is off for the statement and
   * restored afterwards.
   */
  private void updatePartitionBlobInfoInternal(NetworkMetadata metadata, int partitionId, int linkLevel,
                                               int numInodes, int numEnodes,
                                               int numIlinks, int numElinks, int numInlinks, int numOutlinks,
                                               boolean userDataIncluded) throws LODNetworkException {
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    boolean autoCommit = false;
    PreparedStatement stmt = null;
    String userData = userDataIncluded?"Y":"N";
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      String sqlStatement = "UPDATE " + partitionBlobTableName +
        " SET NUM_INODES = " + numInodes + ", NUM_ENODES = " + numEnodes +
        ", NUM_ILINKS = " + numIlinks + ", NUM_ELINKS = " + numElinks +
        ", NUM_INLINKS = " + numInlinks + ", NUM_OUTLINKS = " + numOutlinks +
        ", USER_DATA_INCLUDED = \'" + userData + "\'" +
        " WHERE PARTITION_ID = " + partitionId + " AND LINK_LEVEL = " + linkLevel;
      logger.debug("Query String: " + sqlStatement, "LODNetworkAdaptorSDO", "updatePartitionBlobInfoInternal");
      stmt = conn.prepareStatement(sqlStatement);
      stmt.execute();
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  /**
   * Inserts nodes specified by the node ids list into the component with the specified component id.
   * 
   * @param metadata The network metadata of the partitioned network.
   * @param nodeIds The node ids to be inserted into the component
   * @param componentId The component id
   * @param linkLevel The link level
   * @throws LODNetworkException
   */
  public void insertNodesToComponent(NetworkMetadata metadata, long[] nodeIds,
                                     int componentId, int linkLevel)
    throws LODNetworkException {

    int batchCommitSize = 500;

    PreparedStatement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit( conn );
      conn.setAutoCommit( false );
      String compTableName = metadata.getComponentTableName(true);
      String sqlStatement = "INSERT INTO " + compTableName + " ( NODE_ID, COMPONENT_ID, LINK_LEVEL ) VALUES (?, ?, ?)";
      stmt = conn.prepareStatement(sqlStatement);
      for (int i = 0; i < nodeIds.length; i++) {
        stmt.setLong(1, nodeIds[i]);
        stmt.setInt(2, componentId);
        stmt.setInt(3, linkLevel);
        stmt.addBatch();
        if ( ( ( i + 1 ) % batchCommitSize ) == 0 )
          stmt.executeBatch();
      }
      if ( ( nodeIds.length % batchCommitSize ) != 0 )
        stmt.executeBatch();
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }
  
  // =============================================================
  // Internal methods
  // =============================================================
  private void insertPartitionBlob(NetworkMetadata metadata, int partitionId, int linkLevel) throws LODNetworkException {
    Statement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      String sqlStatement = "INSERT INTO " + partitionBlobTableName +
        " (LINK_LEVEL, PARTITION_ID, BLOB ) " +
        " VALUES ( " + linkLevel + ", " + partitionId + ", EMPTY_BLOB())";
      stmt = conn.createStatement();
      stmt.execute(sqlStatement);
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  /**
   * Selects the blob with FOR UPDATE, which locks its row until the transaction ends. A caller
   * that wants to write must switch auto-commit off first. Otherwise restoring auto-commit here
   * ends the transaction and releases the lock, as openPartitionBlobOutputStream arranges. Returns
   * null when no row exists.
   */
  private Blob readPartitionBlobForUpdate(NetworkMetadata metadata, int partitionId,
                                          int linkLevel) throws LODNetworkException {
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    Blob partitionBlob = null;
    PreparedStatement stmt = null;
    ResultSet resultSet = null;

    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      String sqlStatement = "SELECT BLOB FROM " + partitionBlobTableName +
        " WHERE PARTITION_ID = ? " +
        " AND LINK_LEVEL = ? FOR UPDATE";
      logger.debug("Query String: " + sqlStatement + " [" + partitionId + "]", "LODNetworkAdaptorSDO", "readPartitionBlobForUpdate");
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setInt(1, partitionId);
      stmt.setInt(2, linkLevel);
      resultSet = stmt.executeQuery();
      if (resultSet.next()) {
        partitionBlob = resultSet.getBlob(1);
      }
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeResultSet(resultSet);
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
    return partitionBlob;
  }
  /*************************** Non LOD or PDT methods ****************************/

  public void  registerNetworkConstraint(Connection conn, String ownerName, String tableName, String columnName, String constraintName) throws SQLException{
    boolean autoCommit = false;
    CallableStatement stmt = null;
    String sql ="begin sdo_net.register_constraint(?,?,?,?); end;";
    try{
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      stmt = conn.prepareCall(sql);
      stmt.setString(1, ownerName);
      stmt.setString(2, tableName);
      stmt.setString(3, columnName);
      stmt.setString(4, constraintName);
      stmt.execute();
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  /**
   * Same handling as registerNetworkConstraint, for removing a constraint by name.
   */
  public void deregisterNetworkConstraint(Connection conn, String constraintName) throws SQLException{
    boolean autoCommit = false;
    CallableStatement stmt = null;
    String sql ="begin sdo_net.deregister_constraint(?); end;";
    try{
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      stmt = conn.prepareCall(sql);
      stmt.setString(1, constraintName);
      stmt.execute();
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  /**
   * Name of the current database user, or null when there is no connection.
   */
  private String getUser() throws SQLException {
    String user = null;
    if( conn == null )    return user;    
    Statement stmt = null;
    ResultSet rs = null;
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT USER FROM DUAL");
      if( rs.next() ) {
        user = rs.getString( 1 );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
    return user;
  }
 
  /**
   * Name of the session's current version-enabled workspace, from the workspace package.
   */
  private String getWorkspace() throws SQLException {
    String workspace = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try{
      stmt = conn.prepareStatement( " Select DBMS_WM.getWorkspace() From Dual " );
      rs = stmt.executeQuery();
      if( rs.next() == true ) {
        workspace = rs.getString( 1 );
      }
    } finally {
      closeStatement( stmt );
    }
    return workspace;
  }

  public void gotoWorkspace( String workspace ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "{ call DBMS_WM.gotoWorkspace(?) }" );
      stmt.setString( 1, workspace );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }
  }

  public void gotoSavepoint( String savepoint ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "{ call  DBMS_WM.gotoSavepoint(?) }" );
      stmt.setString( 1, savepoint );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }
  }

  public void createWorkspace( String workspace ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "begin DBMS_WM.createWorkspace(?); end;" );
      stmt.setString( 1, workspace );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }

  }

  /**
   * Calls GetSessionInfo with three out parameters (user, savepoint, workspace owner) and returns
   * only the savepoint.
   */
  private String getSavepoint() throws SQLException{
    CallableStatement stmt = null;
    String user = null;
    String savepoint = null;
    String workspaceOwner = null;

    try{
      stmt = conn.prepareCall("{ call DBMS_WM.GetSessionInfo(?,?,?) } ");
      stmt.registerOutParameter( 1, Types.VARCHAR );  //user
      stmt.registerOutParameter( 2, Types.VARCHAR );  //ws_savepoint
      stmt.registerOutParameter( 3, Types.VARCHAR );  //workspace_owner
      stmt.execute();
      user = new String( stmt.getString( 1 ) );
      savepoint = new String( stmt.getString( 2 ) );
      workspaceOwner = new String( stmt.getString( 3 ) );
    } finally {
      closeStatement( stmt );
    }
    return savepoint;
  }

  /**
   * Sets the two versions to compare, so the _DIFF views can be queried. Unlike the other methods,
   * auto-commit is restored with a direct call that can throw.
   */
  private void setDiffVersions( String workspace, String baseSavepoint,
                                String diffWorkspace, String diffSavepoint )
    throws SQLException{
    CallableStatement stmt = null;
    boolean autoCommit = getAutoCommit( conn );
    conn.setAutoCommit( false );
    try{
      stmt = conn.prepareCall( "begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; " );
      stmt.setString( 1, workspace );
      stmt.setString( 2, baseSavepoint );
      stmt.setString( 3, diffWorkspace );
      stmt.setString( 4, diffSavepoint );
      stmt.execute();
    } finally {
      closeStatement( stmt );
      conn.setAutoCommit( autoCommit );
    }

  }

  /**
   * Node ids from the node table's _DIFF view in rows tagged 'DiffBase'. SetDiffVersions must run
   * first for the view to hold the wanted comparison.
   */
  private long[] getDiffNodes( String nodeGeoTable )
    throws SQLException{
    String nodeDiffTable = nodeGeoTable + "_DIFF";
    Statement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> nodeIdList = new ArrayList<Long>();
    try{
      String queryString = "SELECT NODE_ID FROM " + nodeDiffTable + " WHERE WM_DIFFVER = \'DiffBase\' ";
      stmt = conn.createStatement();
      rs = stmt.executeQuery( queryString );
      while( rs.next() ) {
        nodeIdList.add( rs.getLong( 1 ) );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
      
    long[] nodeId = new long[ nodeIdList.size() ];
    for( int i = 0; i < nodeId.length; i++) {
      nodeId[ i ] = nodeIdList.get( i );
    }
    
    return nodeId;
  }

  /**
   * Link ids from the link table's _DIFF view in rows tagged 'DiffBase', after SetDiffVersions.
   */
  private long[] getDiffLinks( String linkGeoTable )    throws SQLException{
    String linkDiffTable = linkGeoTable + "_DIFF";
    Statement stmt = null;    
    ResultSet rs = null;
    ArrayList<Long> linkIdList = new ArrayList<Long>();
    try{
      String queryString = "SELECT LINK_ID FROM " + linkDiffTable + " WHERE WM_DIFFVER = \'DiffBase\' ";
      stmt = conn.createStatement();
      rs = stmt.executeQuery( queryString );
      while( rs.next() ) {
        linkIdList.add( rs.getLong( 1 ) );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
      
    long[] linkId = new long[ linkIdList.size() ];
    for( int i = 0; i < linkId.length; i++) {
      linkId[ i ] = linkIdList.get( i );
    }
    
    return linkId;
  }

  /**
   * Compares two versions of a versioned network and returns the changed ids under "DiffNodes" and
   * "DiffLinks". A null base workspace means the current one; null savepoints mean "LATEST". The
   * session moves to diffWorkspace and diffSavepoint and stays there afterwards, since nothing
   * moves it back.
   */
  public HashMap< String, long[] > getNetworkDiff( NetworkMetadata metadata,
                             String baseWorkspace, String baseSavepoint,
                             String diffWorkspace, String diffSavepoint ) throws LODNetworkException {
    long[] nodeDiffId;
    long[] linkDiffId;
    HashMap< String, long[] > diffMap = null;
    boolean autoCommit = getAutoCommit( conn );
    try{
      String nodeGeoTable = metadata.getNodeGeomMetadata().getTableName( true );
      String linkGeoTable = metadata.getLinkGeomMetadata().getTableName( true );
      if( nodeGeoTable == null || linkGeoTable == null )      throw new LODNetworkException( "Network node or link table is null" );
      // Only versioned networks have the _DIFF views queried below.
      if( metadata.isVersioned() == false )    throw new LODNetworkException( "Network is not versioned" );
      if( baseWorkspace == null )    baseWorkspace = getWorkspace();
      if( baseSavepoint == null )    baseSavepoint = "LATEST";
      if( diffSavepoint == null )    diffSavepoint = "LATEST";
      autoCommit = getAutoCommit( conn );
      conn.setAutoCommit( false );
      gotoWorkspace( diffWorkspace );
      gotoSavepoint( diffSavepoint );
      setDiffVersions( baseWorkspace, baseSavepoint, diffWorkspace, diffSavepoint );
      nodeDiffId = getDiffNodes( nodeGeoTable );
      linkDiffId = getDiffLinks( linkGeoTable );
      diffMap = new HashMap< String, long[] >();
      diffMap.put( "DiffNodes", nodeDiffId );
      diffMap.put( "DiffLinks", linkDiffId );
    } catch (Exception e) {
      handleException(e,null);
    } finally {
      setAutoCommit( conn, autoCommit );
    }
    return diffMap;  

  }
  /**** String utilities -- starting ****/
  /**
   * To split the input string by the delimiter to an array of string tokens.
   * e.g. if inputString = "abc def", delim = " ", it will return two string tokens, "abc" and "def".
   * @param inputString the input string
   * @param delim the delimiter
   * @return delimeted string tokens.
   */
  private static String[] splitString(String inputString, String delim) {
    if ( inputString == null )
      return null;
    if (inputString.length() == 0)
      return new String[] { };
    ArrayList<String> strArray = new ArrayList<String>();
    StringTokenizer tokenizer = new StringTokenizer(inputString, delim);
    while (tokenizer.hasMoreTokens()) {
      String curToken = tokenizer.nextToken();
      strArray.add(curToken);
    }
    String[] strResults = strArray.toArray( new String[ 0 ] );
    return strResults;
  }    
  
  /**
   * Remove extra characters from the end of a string.<br>
   * e.g. if lengthLimit = 4, "LINK_GEOM" --> "LINK".<br>
   * @param origStr The original input string
   * @param lengthLimit The length limit that the trimed string is allowed
   * @return trimed string, null if input is null.
   */
  public static String trimTail(String origStr, int lengthLimit) {
    if ( (origStr != null) && (origStr.length() > lengthLimit)) {
      return origStr.substring(0 , lengthLimit);
    }
    return origStr;
  }

  /**
   * Remove extra characters from the start of a string.<br>
   * e.g. if lengthLimit = 4, "LINK_GEOM" --> "GEOM".<br>
   * @param origStr The original input string
   * @param lengthLimit The length limit that the trimed string is allowed
   * @return trimed string, null if input is null.
   */
  public static String trimHead(String origStr, int lengthLimit) {
    if ( (origStr != null) && (origStr.length() > lengthLimit)) {
      return origStr.substring( origStr.length() - lengthLimit );
    }
    return origStr;
  }
  /**** String utilities -- ending ****/
  /*** Closes a SQL statement. Does not throw any exception ***/
  protected static void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (Exception e) {
      }
    }
  }

  /*** Closes a result set. Does not throw any exception ***/
  protected static void closeResultSet(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Always throws, so callers need no return after it. A non-null connection is rolled back first;
   * write methods pass conn, read methods pass null. A rollback failure is only logged, so the
   * original exception is the one thrown.
   */
  private void handleException(Exception e, Connection conn) throws LODNetworkException {
    logger.error( e );
    if (conn != null) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        logger.error( rollBackException );
      }
    }
    throw new LODNetworkException( e );
  }

  /**
   * Gives false when the connection is null or the call fails. A later restore with that value
   * then leaves auto-commit off.
   */
  private static boolean getAutoCommit(Connection conn) {
    boolean autoCommit = false;
    if (conn != null) {
      try {
        autoCommit = conn.getAutoCommit();
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }
    return autoCommit;
  }

  /**
   * Errors are logged and not thrown, so a restore in a finally block never hides the first
   * exception. Under JDBC, switching auto-commit on commits the open transaction.
   */
  private static void setAutoCommit(Connection  conn, boolean autoCommit) {
    if (conn != null) {
      try {
        conn.setAutoCommit(autoCommit);
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }
  }

}
