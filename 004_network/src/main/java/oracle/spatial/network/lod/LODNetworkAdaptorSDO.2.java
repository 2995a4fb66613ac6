package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

/**
 * Reads network ids, components and logical nodes and links from the tables named in
 * NetworkMetadata over a JDBC connection. Every read builds its SQL from those table and column
 * names, binds the level or sample percentage, and closes its result set and statement before
 * returning, while the connection stays open.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
  private final static Logger logger =
    Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
  
  /**
   * Connection every query runs on; no method here opens or closes it.
   */
  private Connection conn;

  /**
   * Reads the distinct component ids of the given link level.
   * Returns null when the network has no component table.
   */
  public int[] readComponentIds(NetworkMetadata metadata,
                                int level)
    throws LODNetworkException
  {
    // Levels below 1 are read as level 1, so 0 or a negative level selects the components of level
    // 1.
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
      // A null or blank component table name means the network has no components, so null is
      // returned rather than an empty array. A table with no rows for the level gives an empty
      // array.
      if (tableName == null || tableName.trim().length() == 0)
        return null;

      // Only the level is bound; the table name is spliced into the SQL text.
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
      // Every failure, SQL or otherwise, goes through handleException with no extra message.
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
    // Levels below 1 are read as level 1, as in readComponentIds.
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
      // Without a component table every node reports component 0, and the node table is not
      // queried.
      if (compTable == null || compTable.trim().length() == 0)
        return 0;
      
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
      // The level is bound as a long here, while readComponentIds binds it as an int.
      pStmt.setLong(2, level);

      rs = pStmt.executeQuery();

      // Only the first matching row is used. A missing node throws inside the try, so that
      // exception also reaches handleException.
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

      // At level 1 or below every node is returned, including nodes no link touches. Above level 1
      // only nodes at either end of a qualifying link are returned.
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

        // The join yields one row per matching link end, so the same node id can appear several
        // times in the result.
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
        // Links are kept when their LINK_LEVEL is at least the given level, so a higher level
        // returns fewer links.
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
      // ACTIVE is optional. When it is missing, every node is read as active.
      boolean isActiveExists = isColumnExist(nodeTable, "ACTIVE");
      String activeField = "";
      
      // Qualified with n. because the joined link table may also have an ACTIVE column.
      if (isActiveExists)
        activeField = ", n.ACTIVE";

      if (level <= 1)
      {
        // The cost column name comes from metadata and is prefixed with n. so it stays unambiguous
        // in the join below.
        String queryStr = "SELECT n.NODE_ID, n." + nodeCostColumn + activeField + " FROM " + nodeTable + " n";

        logger.debug("Query String: " + queryStr,
                     "LODNetworkAdaptorSDO",
                     "readLogicalNodes");
        pStmt = conn.prepareStatement(queryStr);

      }
      else
      {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
        // A node touched by several qualifying links comes back once per link end. The map below
        // keeps one entry per node id.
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
        // Column positions follow the SELECT order: id, cost, then ACTIVE only when it was
        // selected.
        long nodeId = rs.getLong(++idx);
        double cost = rs.getDouble(++idx);
        boolean active = true;
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          // Only "N", in any case, makes a node inactive. Null and any other value leave it
          // active.
          active = "N".equalsIgnoreCase(activeStr) ? false : true;
        }
        
        // Every node starts with weight 1 and no user data. readUserData fills in the user data
        // afterwards.
        logicalNodeMap.put(nodeId, new LogicalNodeImpl(nodeId, cost, active,
                                                       1, (CategorizedUserData) null));

      }
      // The result set is released before the user data readers run their own queries.
      closeResultSet(rs);

      //--------- read user data ---------------------
      long[] keys = logicalNodeMap.keys();
      readUserData(logicalNodeMap, keys, userDataIOs, "NODE");

      // The array is sized from the map keys, not the row count, so duplicate rows from the join
      // do not leave empty slots. The order follows the map's iteration, not the query.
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
      // LINK_LEVEL, BIDIRECTED and ACTIVE are optional columns. Each one is selected only if
      // present, and the read loop advances the column index only for the columns that were
      // selected.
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
        // Defaults used when a column is absent: level 1 and active. Direction is taken from the
        // network instead.
        int linkLevel = 1;
        boolean bidirected = false;
        boolean active = true;
        
        if (isLevelFieldExist)
          linkLevel = rs.getInt(++idx);
        
        if (isDirectionFieldExist)
        {
          String bidirectedStr = rs.getString(++idx);
          // Only "Y", in any case, makes a link bidirected, so null or any other value reads as
          // one-way.
          bidirected = "Y".equalsIgnoreCase(bidirectedStr) ? true : false;
        }
        else
          bidirected = !metadata.isDirected(); // without a BIDIRECTED column, follow the network's direction
        
        if (isActiveExists)
        {
          String activeStr = rs.getString(++idx);
          // Only "N", in any case, makes a link inactive.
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
      // Released early so the user data readers can query while the statement is still open.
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
    // Percentage of the node table to sample. For example, 50 requested nodes out of 1000 counted
    // at level 1 gives 5.0, so about 5% of rows are returned. The row count varies from call to
    // call and is not exactly nodeNumber.
    double sampleSize = nodeNumber * 100.0 / readNumberOfNodes(metadata, 1);
    long[] randomNodeIds = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);      
      // SAMPLE takes a percentage of rows, so each call can return a different set of ids.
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
    // The percentage is computed from the node count but applied to the link table. For example,
    // 50 over 1000 nodes samples 5% of the links.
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
   * Attaches user data from each reader to the entities in map. Each reader returns an array
   * aligned with keys, so element j belongs to keys[j], and the result is stored under that
   * reader's category id. Null readers and null results are skipped. Keys with no entity in the
   * map get nothing.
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
        if (userDataIOs[i] == null)
          continue;

        int category = userDataIOs[i].getCategoryId();
        // The type is "NODE" or "LINK", as passed by the callers, and tells the reader which kind
        // of entity the keys belong to.
        userDataObjects = userDataIOs[i].readUserData(type, keys);

        if (userDataObjects != null)
        {
          length = userDataObjects.length;

          // user data objects are returned in the order of the keys
          for (int j = 0; j < length; j++)
          {
            // The cast is needed because map is declared with a wildcard element type.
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
    // The same sampling percentage as readRandomNodeIds, computed from the level-1 node count.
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
      // No join here, so the ACTIVE column is not qualified.
      if (isActiveExists)
        activeField = ", ACTIVE";
      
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
        LogicalNode entity = new LogicalNodeImpl(nodeId, cost, active, 1, (CategorizedUserData) null);
        // Keyed by id so readUserData can look each node up. The array below is sized from the
        // map.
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
    // The percentage comes from the node count and is applied to the link table, as in
    // readRandomLinkIds.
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
      
      // The optional columns are appended in the order level, direction, active, and the loop
      // reads them in that same order.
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
      
      // Sized from the map, so it holds one entry per distinct link id in the sample.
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

}
