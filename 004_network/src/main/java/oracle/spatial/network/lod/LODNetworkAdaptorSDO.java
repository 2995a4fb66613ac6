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

/**
 * Reads network metadata, counts and link levels through a single JDBC connection that the caller
 * supplies. This class never closes that connection.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{

  private static final Logger logger =
    Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private static final String  METADATA_TABLE_NAME              = "ALL_SDO_NETWORK_METADATA";
  private static final String  OPERATION_INSERT                 = "INS";
  private static final String  OPERATION_UPDATE                 = "UPD";
  private static final String  OPERATION_DELETE                 = "DEL";
  private static final int     MIN_LINK_LEVEL                   = 1;
  private static final int     DEFAULT_PARTITION_ID             = 0;
  private static final int     UNKNOWN_PARTITION_ID             = -1;
  private static final int     BATCH_SIZE                       = 500;
  private static final double  TOLERANCE                        = 0.000001;

  private Connection conn    = null;

  public LODNetworkAdaptorSDO(Connection conn)
  {
    this.conn = conn;
  }

  public Connection getConnection( )
  {
    return this.conn;
  }

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  /**
   * Commits everything pending on the shared connection, including work done outside this adaptor.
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
   * Rolls back all uncommitted work on the shared connection, not just the statements issued here.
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

  public boolean[] isNodesExist(NetworkMetadata metadata, long[] nodeIdArray)
    throws LODNetworkException
  {
    // Same result as hasNodes.
    return hasNodes(metadata, nodeIdArray);
  }

  public boolean[] hasNodes(NetworkMetadata metadata, long[] nodeIdArray)
    throws LODNetworkException
  {
    if ( nodeIdArray == null )
    {
      return null;
    }
    if ( nodeIdArray.length == 0 )
    {
      return new boolean[0];
    }
    // Results follow the order of nodeIdArray. Repeated ids each get their own answer from the
    // set, so the query only has to return each id once.
    boolean[] result = new boolean[nodeIdArray.length];
    LongHashSet nodeIdSet = new LongHashSet(nodeIdArray.length);
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      String nodeTableName =
        metadata.getNodeGeomMetadata().getTableName(true);
      if ( nodeTableName == null || nodeTableName.trim().length() == 0 )
      {
        throw new LODNetworkException("Invalid node table name: " +
                                      nodeTableName);
      }
      // Only the id list is bound. The table name is spliced into the SQL text, because a prepared
      // statement cannot bind identifiers.
      stmt = QueryUtility.prepareIDListStatement(conn, nodeTableName, "n",
                                    "n.NODE_ID", "n.NODE_ID",
                                    nodeIdArray,
                                    null, null);
      rset = stmt.executeQuery();
      while ( rset.next() )
      {
        nodeIdSet.add(rset.getLong(1));
      }
      for ( int i=0; i < nodeIdArray.length; i++ )
      {
        result[i] = nodeIdSet.contains(nodeIdArray[i]);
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

  public boolean[] isLinksExist(NetworkMetadata metadata, long[] linkIdArray)
    throws LODNetworkException
  {
    // Same result as hasLinks.
    return hasLinks(metadata, linkIdArray);
  }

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
    // Same contract as hasNodes: null in gives null out, empty in gives an empty array, and the
    // output follows the input order.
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
      stmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l",
                                    "l.LINK_ID", "l.LINK_ID",
                                    linkIdArray,
                                    null, null);
      rset = stmt.executeQuery();
      while ( rset.next() )
      {
        linkIdSet.add(rset.getLong(1));
      }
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
      // A bare name is looked up in the current user's schema. "OWNER.NAME" is looked up in
      // ALL_TABLES, and tokens after the second are ignored. Both parts are upper-cased, so a
      // quoted mixed-case name never matches.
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
    // Levels below the lowest are clamped to it rather than rejected.
    if ( linkLevel < MIN_LINK_LEVEL )
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    ArrayList resultList = new ArrayList();
    int[] result = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String partTableName = metadata.getPartitionTableName(true);
      if ( partTableName == null || partTableName.trim().length() == 0 )
      {
        // A network without a partition table yields null. An existing table with no rows at this
        // level yields an empty array.
        return null;
      }
      // The table name is concatenated into the text. Only the link level is a bind parameter.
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

  public LogicalBasicNetwork readLogicalNetwork(
                                         NetworkMetadata metadata,
                                         int linkLevel,
                                         LODUserDataIO[] userDataArray)
    throws LODNetworkException
  {
    // The whole logical network at a level is read as the single partition with id 0.
    return readLogicalPartition(metadata,
                                DEFAULT_PARTITION_ID,
                                linkLevel,
                                userDataArray);
  }


  public int readNumberOfNodes(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    // Stays -1 only if the count query returns no row.
    int cnt = -1;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);

      // At or below the lowest level every node belongs to the network, so a plain row count is
      // enough and no parameter is bound.
      if ( linkLevel <= MIN_LINK_LEVEL )
      {
        sql = "SELECT COUNT(*) FROM " + nodeTableName;
        stmt = conn.prepareStatement(sql);
      }
      else
      {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        // Above the lowest level only nodes touching a link at this level or higher are counted.
        // UNIQUE, a synonym for DISTINCT, keeps a node at the end of several such links from being
        // counted twice. Example: links 1-2 and 2-3 at level 2 give a count of 3.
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

  public int readNumberOfLinks(NetworkMetadata metadata, int linkLevel)
    throws LODNetworkException
  {
    int cnt = -1;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      // Levels at or below MIN_LINK_LEVEL count all links. Higher levels count links at that level
      // or above, so the count never grows as linkLevel rises.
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

  public int readNumberOfLinkLevels(NetworkMetadata metadata)
    throws LODNetworkException
  {
    int numLinkLevels = MIN_LINK_LEVEL;
    String sql;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ( isColumnExist(linkTableName, "LINK_LEVEL") )
      {
        // Counts distinct level values, not the highest one. Levels 1, 2 and 5 give 3. When the
        // column is absent the default of MIN_LINK_LEVEL stands.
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
      // An empty link table counts 0 levels, and this floor still reports one level.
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
      // Negative link levels are left out of the maximum. An empty table gives NULL, which getInt
      // reads as 0.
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
      // The node may sit at either end, so both parameters get the same id. As with the other MAX
      // queries, an unlinked node gives 0 through getInt on NULL.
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
      // The BIDIRECTED column is optional. Without it, direction comes only from start and end
      // node ids and the network's directed flag.
      boolean hasBiDirected = isColumnExist(linkTableName, "BIDIRECTED");
      if ( isDirected )
      {
        if ( hasBiDirected )
        {
          // Directed with a BIDIRECTED column: a link is incoming at its end node, and also at its
          // start node only when BIDIRECTED is exactly 'Y'. NULL or any other value means one-way.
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
        if ( hasBiDirected )
        {
          // Undirected with a BIDIRECTED column: a link counts as incoming at either end unless
          // BIDIRECTED is 'N'. SQL evaluates "BIDIRECTED <> 'N'" as unknown for NULL, so NULL rows
          // fall to the second clause and count only at END_NODE_ID, the same as 'N'.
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
          // Undirected without BIDIRECTED: every link touching the node counts, so incoming and
          // outgoing give the same answer.
          sql = "SELECT MAX(LINK_LEVEL)  FROM " + linkTableName +
                " WHERE END_NODE_ID = ? OR START_NODE_ID = ?";
          stmt = conn.prepareStatement(sql);
          stmt.setLong(1, nodeId);
          stmt.setLong(2, nodeId);
        }
      }
      logger.debug("Query String: " + sql, "LODNetworkAdaptorSDO",
                   "readMaximumIncomingLinkLevel");
      // MAX over no matching rows still returns one row holding NULL, and JDBC getInt reads NULL
      // as 0. A node with no links therefore yields 0, not MIN_LINK_LEVEL. MIN_LINK_LEVEL is
      // returned only when the LINK_LEVEL column is absent.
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
          // A link is outgoing at its start node, and also at its end node only when BIDIRECTED is
          // exactly 'Y'.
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
          // This mirrors the incoming query with START_NODE_ID in the one-way clause, so a NULL or
          // 'N' link counts only at its start node.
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
      // The result of next() is not checked, because a single-row select from DUAL always yields
      // one row. Each call consumes one value of the shared sequence, even when the id goes
      // unused.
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
    // This is reached only when handleException returns instead of throwing.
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
    // Returns 0 when there is no path metadata, table name or table, and also for an empty table,
    // since getLong reads the NULL from MAX as 0. A caller adding 1 therefore starts at 1.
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
    // Returns 0 under the same conditions as getMaxPathId, so new subpath ids built from it start
    // at 1.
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
        // With no partition table the network counts as having 0 partitions.
        // readNumberOfConnectedComponents returns -1 for a missing table instead.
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
        // A missing component table is reported as -1, which callers can tell apart from a real
        // count of 0.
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
}
