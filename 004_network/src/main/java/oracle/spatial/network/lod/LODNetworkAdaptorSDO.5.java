package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.TIMESTAMP;

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
  private final static Logger logger = 
    Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
  private Connection conn;
  
  /**
   * Keeps metadata together with the statement and result set it came from, since metadata is
   * taken from an open result set; the caller must close both.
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
    public void destroy()
    {
      // The result set is closed before its statement; close errors are ignored.
      closeResultSet();
      closeStatement();
    }
  }
  
  /**
   * Holds a changed node's partitions until its full record is read in the batch.
   */
  private static class UpdatedNodeEntry
  {
    private long id;
    private int enclosingPartitionId;
    private int assignedPartitionId;
    private UpdatedNodeEntry(long id, int enclosingPid, int assignedPid)
    {
      this.id = id;
      this.enclosingPartitionId = enclosingPid;
      this.assignedPartitionId = assignedPid;
    }
  }

  /**
   * Holds a changed link's enclosing partition until its full record is read in the batch.
   */
  private static class UpdatedLinkEntry
  {
    private long id;
    private int enclosingPartitionId;
    private UpdatedLinkEntry(long id, int enclosingPid)
    {
      this.id = id;
      this.enclosingPartitionId = enclosingPid;
    }
  }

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
      // Parameter 1 is the function result and 4 and 5 are the node and link cursors; the indices
      // must match the call text.
      stmt.registerOutParameter(1, OracleTypes.TIMESTAMP);
      stmt.setString(2, networkName);
      stmt.setTIMESTAMP(3, since_t);
      stmt.registerOutParameter(4, OracleTypes.CURSOR);
      stmt.registerOutParameter(5, OracleTypes.CURSOR);
      stmt.execute();
      // The returned timestamp is fetched but not kept.
      stmt.getTIMESTAMP(1);
      nodeRS = (OracleResultSet) stmt.getObject(4);
      linkRS = (OracleResultSet) stmt.getObject(5);
      logger.debug("SQL String: " + sql + " [" + networkName + ", "
        + since_t.stringValue()+ "]", "LODNetworkAdaptorSDO", "readNetworkUpdate"); 

      // Begin - collect updated nodes
      while (nodeRS.next())
      {
        long nodeID = nodeRS.getLong(1);
        // Cursor columns are ID, level, enclosing partition, assigned partition and operation;
        // rows of other levels are skipped.
        if (nodeRS.getInt(2) != level)
          continue;
        int enclosingPid = nodeRS.getInt(3);
        int assignedPid = nodeRS.getInt(4);
        String operation = nodeRS.getString(5);
        // Only "DEL" in any case means deletion; every other operation, including NULL, is re-read
        // as an update.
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

      // Changed nodes are read in one batch call rather than one query per node.
      int totalSize = nodeUpdates.size();
      if (totalSize > 0)
      {
        long[] nodeIDs = new long[totalSize];
        // put values from nodeUpdates to get new nodes in one call
        UpdatedNodeEntry[] nodes = new UpdatedNodeEntry[totalSize];
        for (int i=0; i<totalSize; i++)
        {
          nodes[i] = (UpdatedNodeEntry) nodeUpdates.get(i);
          nodeIDs[i] = nodes[i].id;
        }
        // read new nodes
        LogicalNode[] newNodes = readLogicalNodes(metadata, nodeIDs, 
          userDataIO);
        for (int i=0; i<totalSize; i++)
        {
          // Updates are paired with newNodes by index, so readLogicalNodes must return exactly one
          // node per ID, in the order of nodeIDs.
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
          links[i] = (UpdatedLinkEntry) linkUpdates.get(i);
          linkIDs[i] = links[i].id;
        }
        // read new links
        LogicalLink[] newLinks = readLogicalLinks(metadata, linkIDs, 
          userDataIO);
        for (int i=0; i<totalSize; i++)
        {
          // As with nodes, newLinks[i] must correspond to linkIDs[i]; a shorter or reordered
          // result would mismatch enclosing partition IDs.
          updates.updateLink(newLinks[i], links[i].enclosingPartitionId);
        }
      }
      // End - collect updated links
    } 
    catch (Exception e)
    {
      // If handleException returns, the partial update collected so far is returned; the finally
      // block still closes both cursors and the statement.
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
    // Values below 1 are treated as level 1 throughout the method.
    if (level <= 1) level = 1;
    int partitionId = partition.getPartitionId();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    // check whether there is user data
    String nodeUserDataCol;
    // A literal null keeps the column count and positions fixed when there is no hint column.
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
          // Partition 0 reads the whole node table with no partition filter.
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
          // Level was clamped to at least 1 above, so this branch is exactly level 1; the outer
          // join keeps nodes with no level row.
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
            // For higher levels the inner join keeps only nodes whose link level is at least the
            // requested one.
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
          // Only partition rows recorded at this exact level are read; the level table is
          // outer-joined so nodes without a level still appear.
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
  
      // Rows are fetched 100 at a time.
      stmt.setFetchSize(100);
      rs = stmt.executeQuery();
      
      int counter = 0;
      while (rs.next())
      {
        // x walks the columns in SELECT order, so optional columns must be read under the same
        // flags that added them to the query.
        int x = 0;
        long nodeID = rs.getLong(++x);
        // The second column is the hint column, or a literal null; for SQL NULL, getDouble yields
        // 0, so nodes without user data get cost 0.
        double cost = rs.getDouble(++x);

        boolean active = true;
        if (activeCol)
        {
          String data = rs.getString(++x);
          // Only "N" in any case marks inactive; NULL or other values stay active.
          if ("N".equalsIgnoreCase(data))
            active = false;
        }
        
        int linkLevel = rs.getInt(++x);
        // A node with no level row (outer join) or a literal level gets link level 1.
        if (rs.wasNull())
          linkLevel = 1;
        LogicalNetNode node = new LogicalNetNodeImpl(nodeID, 
          partitionId, cost, active, linkLevel, 0, 0, (CategorizedUserData) null);
        partition.addNode(node, partitionId);
        counter++;
        // Progress is logged once per million nodes.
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
    // Links are buffered rather than added at once, because their external endpoint nodes must be
    // in the partition before toLogicalNetLink is called below.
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
          // Only "Y" in any case marks a link bidirected; NULL or any other value reads as
          // one-way.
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
        // For partition 0 every node is already loaded, so a missing endpoint drops the link; for
        // other partitions the endpoint is queued as an external node, and IDs may repeat across
        // links.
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
      // If handleException returns, the method continues with the links gathered before the error.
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
      // External nodes exist only for partitions above 0, and none may have been collected.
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
        // External nodes are added under their own partition ID from the query, not under the
        // partition being read.
        int parId = rs.getInt(++x);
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

    for (LogicalLink llAList : LLAList)
    {
      // Conversion runs only after external nodes are added; links for which it returns null are
      // dropped silently.
      tmpLink = llAList.toLogicalNetLink(partition);
      if(tmpLink!=null)
        partition.addLink(tmpLink);
    }    
  }
  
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
    
    // Here a blank hint name is treated like null.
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
    
    // In this branch every external node gets link level 1, and level is concatenated into the SQL
    // text rather than bound.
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
      // The non-external path joins the node level table, so its absence is rejected up front.
      if (levelInfoTableName == null 
             || levelInfoTableName.trim().length() == 0) 
        throw new LODNetworkException("For multi-level network, node level " 
        + "table is required in order to read partitions from tables. " 
        + "To generate the node level table, call " 
        + "SDO_NET.GENERATE_NODE_LEVELS.");    
      // The ID list is bound as one array and joined through table(); binding is positional, array
      // first and level second.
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

    // A nonzero partition reads links with at least one endpoint among that partition's nodes at
    // this level.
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
          // The column order (ID, start, end, user data, then the optional level, bidirected and
          // active) must match the order in which addLinksAndExternalNodes reads them.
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
          // Level 2 and above keeps only links whose own level is at least the requested one.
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
          
          // Bind order is partition ID, link-level lower bound, then partition-row level.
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
  
  private boolean isColumnExist(String tableName, String colName) 
    throws LODNetworkException
  {
    RSMetaStmt rsm = readTableMetadata(tableName);
    boolean result = isColumnExist(rsm.rsMeta, colName);
    // The probe's result set and statement are closed here before the answer is returned.
    rsm.closeResultSet();
    rsm.closeStatement();
    return result;
  }
  
  private boolean isColumnExist(ResultSetMetaData rsMeta, String colName) 
    throws LODNetworkException
  {
    try
    {
      // JDBC columns are 1-based and names compare case-insensitively.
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

    // Also returned when handleException returns after a metadata error.
    return false;
  }

  private RSMetaStmt readTableMetadata(String tableName) 
    throws LODNetworkException
  {
    // ROWNUM < 2 fetches at most one row; the metadata is available even when the table is empty.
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
      // On failure, anything already opened is closed here, because no RSMetaStmt reaches the
      // caller.
      logger.error(e);
      // clean up the work. 
      closeResultSet(rs);
      closeStatement(stmt);
      throw new LODNetworkException(e);
    }
  }
  
  private boolean isNetworkUndirected(int networkType)
  {
    // Returns false only for networkType 2; every other value counts as undirected.
    if (networkType == 2)
      return false;
    return true;
  }
  
  public int[] readPartitionIds(NetworkMetadata metadata, 
    long[] linkOrNodeIds, int level) throws LODNetworkException
  {
    return readNodePartitionIds(metadata, linkOrNodeIds, level);
  }

  public boolean isNetworkPartitioned(NetworkMetadata metadata, int level) 
    throws LODNetworkException
  {
    // Values below 1 are checked as level 1.
    if (level < 1)
      level = 1;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      String queryString;
      String tableName = metadata.getPartitionTableName(true);
      // No partition table means the network is reported as unpartitioned.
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
      // Errors report the network as unpartitioned if handleException returns.
      handleException(e, null);
      return false;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
      
  }

}
