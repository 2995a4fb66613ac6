package oracle.spatial.network.lod;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

/**
 * Reads logical networks, partitions, nodes and links from the network tables
 * and from the partition blobs.
 */
class NetworkIOImpl implements NetworkIO 
{
  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());
  private NetworkMetadata metadata = null;
  private Connection conn = null;
  private PartitionBlobTranslator partitionBlobTranslator = null;
  /**
   * Source used by the overloads that take no fromBlob argument.
   */
  private boolean readFromBlob = false;
  private LODUserDataIO[] userDataIOs;

  public LogicalLink[] readArbitraryLogicalLinks(int level, int maxRows, int[] categoryIds) throws LODNetworkException
  {
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    LogicalLink[] links = null;
    // Rows are keyed by link id, so a repeated id keeps only its last row and the result can be
    // shorter than the rows read.
    LongHashMap<LogicalLink> hmap = new LongHashMap<LogicalLink>(maxRows);
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    try 
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String linkCostColumn = metadata.getLinkCostColumn();
      boolean linkLevelExist = columnExists(linkTable, "LINK_LEVEL");
      String linkLevelCol = "";
      if (linkLevelExist)
        linkLevelCol = ", LINK_LEVEL";
      boolean bidirectedExist = columnExists(linkTable, "BIDIRECTED");
      String bidirectedCol = "";
      if (bidirectedExist)
        bidirectedCol = ", BIDIRECTED";
      boolean activeExist = columnExists(linkTable, "ACTIVE");
      String activeCol = "";
      if (activeExist)
        activeCol = ", ACTIVE";

      // At level 1 or below no LINK_LEVEL filter is added, so this branch also works on link
      // tables without that column; the other branch needs LINK_LEVEL to exist.
      if (level <= 1) 
      {
        // ROWNUM caps the result at maxRows rows; which rows come back is not fixed by any
        // ordering.
        String linkQuery = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+linkCostColumn+linkLevelCol+bidirectedCol+activeCol+" FROM "+linkTable+
                           " WHERE ROWNUM <= ?";
        logger.debug("Query String: "+linkQuery+"["+maxRows+"]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pStmt = conn.prepareStatement(linkQuery);
        pStmt.setInt(1, maxRows);
      }
      else
      {
        String linkQuery = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+linkCostColumn+linkLevelCol+bidirectedCol+activeCol+" FROM "+linkTable+
                           " WHERE LINK_LEVEL >= ? "+
                           " AND ROWNUM <= ?";
        logger.debug("Query String: "+linkQuery+"["+level+","+maxRows+"]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pStmt = conn.prepareStatement(linkQuery);
        pStmt.setInt(1, level);
        pStmt.setInt(2, maxRows);
      }

      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        int i=0;
        long linkId = rset.getLong(++i);
        long startNodeId = rset.getLong(++i); 
        long endNodeId = rset.getLong(++i); 
        double cost = rset.getDouble(++i);
        int link_level = 1;
        boolean bidirected = false; 
        boolean active = true;
        // Columns after the cost are read in the order the SELECT appends them (LINK_LEVEL,
        // BIDIRECTED, ACTIVE), each only if present, so the ++i sequence here must follow the
        // string concatenation above.
        if (linkLevelExist)
          link_level = rset.getInt(++i);
        if (bidirectedExist)
        {
          String bidirectedStr = rset.getString(++i);
          // Only "Y" in any case marks a link as bidirected; NULL or any other value means
          // one-way.
          if ("Y".equalsIgnoreCase(bidirectedStr))
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = !metadata.isDirected();
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          // Only "N" in any case marks a link inactive; NULL or other values keep it active.
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
        LogicalLink link = new LogicalLinkImpl(linkId, link_level, startNodeId, endNodeId, cost, bidirected, active, (CategorizedUserData)null);
        hmap.put(linkId, link);
      }
      closeResultSet(rset);

      // The keys are taken once and also size the result array, so the number of links equals the
      // number of distinct ids.
      long[] keys = hmap.keys();
      // get user data
      readUserData(hmap, keys, udios,"LINK");

      links = new LogicalLink[keys.length];
      int count = 0;
      Iterator<LogicalLink> iter = hmap.valuesIterator();
      while (iter.hasNext())
        links[count++] = iter.next();
    }
    catch(Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
    return links;
  }

  public LogicalNode readArbitraryLogicalNode(int level, int[] categoryIds) throws LODNetworkException
  {
    // Asks for one row only; returns null when nothing matches at this level.
    LogicalNode[] nodes = readArbitraryLogicalNodes(level, 1, categoryIds);
    if (nodes == null || nodes.length < 1)
      return null;
    return nodes[0];
  }

  public LogicalLink readArbitraryLogicalLink(int level, int[] categoryIds) throws LODNetworkException
  {
    // Asks for one row only; returns null when nothing matches at this level.
    LogicalLink[] links = readArbitraryLogicalLinks(level, 1, categoryIds);
    if (links == null || links.length < 1)
      return null;
    return links[0];
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, boolean allUserData, boolean fromBlob) throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalNetwork(level, ids, fromBlob);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, int[] categoryIds, boolean fromBlob) throws LODNetworkException 
  {
    // Partition id 0 reads every node without joining the partition table; the cast relies on that
    // partition being a LogicalBasicNetwork.
    return (LogicalBasicNetwork)readLogicalPartition(0, level, categoryIds, fromBlob);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, boolean allUserData) throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalNetwork(level, ids);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, int[] categoryIds) throws LODNetworkException 
  {
    return (LogicalBasicNetwork)readLogicalPartition(0, level, categoryIds, readFromBlob);
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              boolean allUserData, 
                                              boolean fromBlob) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartition(partitionId, level, ids, fromBlob);
  }
  /**
   * The blob path keeps its embedded user data; the table path loads only the categories in
   * categoryIds.
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, int categoryIds[], boolean fromBlob) 
                   throws LODNetworkException {
    if (fromBlob)
    {
      logger.debug("Read partition from blob table: partition "+partitionId+", level "+level, "NetworkIOImpl", "readLogicalPartition");
      // The blob read always asks for its embedded user data; all requested categories are then
      // read through readUserData, which does not check what is already loaded.
      LogicalPartition part = readPartitionFromBlob(partitionId, level, true);
      // read user data
      readUserData(part, categoryIds);
      return part;
    }
    logger.debug("Read partition from node and link tables: partition "+partitionId+", level "+level, "NetworkIOImpl", "readLogicalPartition");
    LogicalPartition part = null;
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    part = readLogicalPartitionFromTable(partitionId, level, udios);
    return part;
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              boolean allUserData) 
                                   throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, allUserData, readFromBlob);
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              int categoryIds[]) 
                                   throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, categoryIds, readFromBlob);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 boolean allUserData, 
                                                 boolean fromBlob) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartitions(level, ids, fromBlob);
  }
  public LogicalPartition[] readLogicalPartitions(int level, int[] categoryIds, boolean fromBlob) 
                            throws LODNetworkException 
  {
    if (fromBlob)
    {
      logger.debug("Read partitions from blob table: level "+level, "readLogicalPartitions", "NetworkIOImpl");
      return readPartitionsFromBlob(level, categoryIds);
    }
    logger.debug("Read partitions from node and link tables: level "+level, "readLogicalPartitions", "NetworkIOImpl");
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    return readLogicalPartitionsFromTable(level, udios);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 boolean allUserData) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartitions(level, ids);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 int[] categoryIds) 
                            throws LODNetworkException
  {
    return readLogicalPartitions(level, categoryIds, readFromBlob);
  }

  private LogicalPartition readPartitionFromBlob(int partitionId, int level, boolean readAllUserData) throws LODNetworkException
  {
    LogicalPartition part = null;
    try
    {
      // Any failure in finding or decoding the blob is logged with the partition and level and
      // rethrown as LODNetworkException.
      PartitionBlob pblob = readPartitionBlobEntry(partitionId, level);
      InputStream serialized = pblob.getBlob().getBinaryStream();
      part = partitionBlobTranslator.blobToPartition(metadata.getName(), partitionId, serialized, readAllUserData);
    }
    catch (Exception ex)
    {
      logger.error("Reading partition "+partitionId+" on link level "+level+" failed!");
      throw new LODNetworkException(ex);
    }
    return part;
  }
  private LogicalPartition[] readPartitionsFromBlob(int level, int[] categoryIds) throws LODNetworkException
  {
    return readPartitionsFromBlob(level, getUserDataIOs(categoryIds));
  }
  private LogicalPartition[] readPartitionsFromBlob(int level, LODUserDataIO[] udios) throws LODNetworkException
  {
    try
    {
      PartitionBlob[] pblobs = readPartitionBlobEntries(level);
      LogicalPartition[] parts = new LogicalPartition[pblobs.length];
      boolean readAllUserData = false;
      // Category-0 user data is taken from the blob itself, but only when category 0 is the first
      // entry of udios.
      if (udios != null && udios.length > 0 && udios[0] != null && udios[0].getCategoryId() == 0)
      {
        // user data of category 0 is read together with the partition blob
        readAllUserData = true;
      }
      for (int i = 0; i < pblobs.length; i++)
      {
        InputStream serialized = pblobs[i].getBlob().getBinaryStream();
        parts[i] = partitionBlobTranslator.blobToPartition(metadata.getName(), pblobs[i].getPartitionId(), serialized, readAllUserData);
        // read the user data categories not yet loaded from the blob
        if (udios != null)
        {
          for (int j = 0; j < udios.length; j++)
          {
            if (udios[j] != null)
            {
              // Categories already filled from the blob are skipped; each newly read category is
              // recorded so it is not read twice.
              if (!parts[i].isUserDataCategoryLoaded(udios[j].getCategoryId()))
              {
                udios[j].readUserData(parts[i]);
                parts[i].addUserDataCategory(udios[j].getCategoryId());
              }
            }
          }
        }
      }
      return parts;
    }
    catch (Exception ex)
    {
      throw new LODNetworkException(ex);
    }
  }

  private LogicalPartition readLogicalPartitionFromTable(
                                         int partitionId, 
                                         int level, 
                                         LODUserDataIO[] udios) 
                                   throws LODNetworkException 
  {
    LogicalPartition output = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionId);
    try
    {
      // A maximum link level of 1 or below selects the single-level queries, which need no node
      // level table.
      int maxLinkLevel = readMaximumLinkLevel();
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String nodeCostColumn = metadata.getNodeCostColumn();
      String linkPartitionTable = metadata.getPartitionTableName(true);
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String nodeLevelTable = metadata.getNodeLevelTableName(true);
      String newLine = System.getProperty("line.separator");
      // A multi-level network (maximum link level other than 1) cannot be read from tables without
      // an existing, non-blank node level table.
      if (maxLinkLevel != 1 && (nodeLevelTable == null || nodeLevelTable.trim().length() == 0 ||
                                                   !tableExists(nodeLevelTable)))
      {
        throw new LODNetworkException(
                  "For multi-level network, node level "+newLine+
                  "table is required in order to read partitions from tables. "+newLine+
                  "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }
      else
      {
        if (maxLinkLevel <= 1)
          addInternalNodes(output, nodeTable, nodeCostColumn, linkPartitionTable, 
                         nodeLevelTable, level, true);
        else
          addInternalNodes(output, nodeTable, nodeCostColumn, linkPartitionTable, 
                         nodeLevelTable, level, false);
        // An empty partition is returned at once, without its links or any user data.
        if (output.getNumberOfNodes() == 0)
        {
          logger.debug("return empty partition", "LODNetworkAdaptorSDO", "readPartition");
          return output;   // empty partition
        }
      }

      String linkCostColumn = metadata.getLinkCostColumn();
      boolean directed = metadata.isDirected();

      if (maxLinkLevel <= 1)
        addLinksAndExternalNodes(output, linkTable, linkCostColumn, directed,
                             nodeTable, nodeCostColumn,
                             linkPartitionTable, nodeLevelTable,
                             level, true);
      else
        addLinksAndExternalNodes(output, linkTable, linkCostColumn, directed,
                             nodeTable, nodeCostColumn, linkPartitionTable,
                             nodeLevelTable, level, false);

      // read user data
      if (udios != null)
      {
        int i = 0;
        while (i < udios.length)
        {
          if (udios[i] != null)
          {
            // User data is read only for categories not yet loaded, and each one is then marked as
            // loaded.
            if (!output.isUserDataCategoryLoaded(udios[i].getCategoryId()))
            {
              udios[i].readUserData(output);
              output.addUserDataCategory(udios[i].getCategoryId());
            }
          }
          i++;
        }
      }
    }
    catch(Exception se) {
      handleException(se, null);
    } 
    return output;
  }

  public LogicalPartition[] readLogicalPartitionsFromTable(int level, LODUserDataIO[] udios) throws LODNetworkException
  {
    int[] pids = readPartitionIds (level);
    // With no partition ids for this level, the whole network is read as a single partition 0.
    if (pids == null || pids.length == 0)
    {
      pids = new int[1];
      pids[0] = 0;
    }
    LogicalPartition[] outputs = new LogicalPartition[pids.length];
    for (int i = 0; i < pids.length; i++)
      outputs[i] = readLogicalPartitionFromTable(pids[i], level, udios); 
    return outputs;
  }

  public void readUserData(LogicalPartition part, int[] categoryIds) throws LODNetworkException
  {
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    readUserData(part, udios);
  }

  /**
   * Every non-null reader is run on the partition; unlike the partition readers, this neither
   * checks nor records loaded categories. A null array reads nothing.
   */
  public void readUserData(LogicalPartition part, LODUserDataIO[] udios) throws LODNetworkException
  {
    if (udios != null)
    {
      for (int i = 0; i < udios.length; i++)
      {
        if (udios[i] != null)
          udios[i].readUserData(part);
      }
    }
  }

  private void addInternalNodes(LogicalPartition out, String nodeTable, 
                                String nodeCostColumn, String partitionTable, 
                                String nodeLevelTable, int level,
                                boolean onlyOneLevel) throws LODNetworkException
  {
    // Levels at or below 1 are treated as level 1.
    if (level <= 1)
      level = 1;
    int partitionId = out.getPartitionId();
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    String costCol;
    // Without a node cost column, NULL is selected, which getDouble reads as 0.
    if (nodeCostColumn != null)
      costCol = ", n."+nodeCostColumn;
    else
      costCol = ", null";
    boolean activeExist = columnExists(nodeTable, "ACTIVE");
    String activeCol = "";
    if (activeExist)
      activeCol = ", n.ACTIVE";
    // retrieve all internal nodes
    String nodeQuery = null;
    try
    {
      if (onlyOneLevel)  // all link levels are 1
      {
        if (partitionId == 0)
        {
          // Partition 0 takes every node in the node table.
          nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", "+1+" FROM "+nodeTable+" n";
          pStmt = conn.prepareStatement(nodeQuery);
        }
        else {
          nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", "+1+" FROM "+nodeTable+" n, "+
                       partitionTable+" p "+
                      " WHERE p.PARTITION_ID = ? "+
                      " AND n.NODE_ID = p.NODE_ID ";
          pStmt = conn.prepareStatement(nodeQuery);
          pStmt.setInt(1, partitionId);
        }
      }
      else {  // different link levels
        if (nodeLevelTable == null || nodeLevelTable.trim().length() == 0)
          throw new LODNetworkException(
                  "For multi-level network, node level table is required in order to read partitions from tables. "+
                  "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");

        else
        {
          if (partitionId == 0)
          {
            if (level <= 1)
            {
              // The outer join keeps nodes that have no row in the node level table, so every node
              // is read at level 1.
              nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                          " FROM "+nodeTable+ " n "+
                          " LEFT OUTER JOIN "+nodeLevelTable+" l " +
                          " ON n.NODE_ID = l.NODE_ID";
              pStmt = conn.prepareStatement(nodeQuery);
            }
            else {
              // Above level 1 this is an inner join filtered on LINK_LEVEL >= level, so nodes
              // below that level or without a node level row are left out.
              nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                          " FROM "+nodeTable+" n, "+nodeLevelTable+" l"+
                          " WHERE l.LINK_LEVEL >= ?"+
                          " AND n.NODE_ID = l.NODE_ID ";
              pStmt = conn.prepareStatement(nodeQuery);
              pStmt.setInt(1, level);
            }
          }
          else {
            String n_active = "";
            String nl_active = "";
            if (activeExist)
            {
              n_active = " AS ACTIVE";
              nl_active = ", a.ACTIVE";
            }
            // The partition rows are matched on both PARTITION_ID and LINK_LEVEL, so a node is
            // internal only in the partition of the requested level.
            nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                        " FROM ("+partitionTable+" p INNER JOIN "+nodeTable+" n  " +
                        "        ON p.NODE_ID = n.NODE_ID "+
                        "        AND p.PARTITION_ID = ? "+
                        "        AND p.LINK_LEVEL = ? ) "+
                        " LEFT OUTER JOIN "+nodeLevelTable+" l "+
                        " ON p.NODE_ID = l.NODE_ID ";
            pStmt = conn.prepareStatement(nodeQuery);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, level);
          }
        }
      }
      logger.debug("Query String 1: "+nodeQuery, "LODNetworkAdaptorSDO", "addInternalNodes");
      // Rows are fetched from the database 100 at a time.
      pStmt.setFetchSize(100);
      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        int i = 0;
        long nodeId = rset.getLong(++i);
        double cost = rset.getDouble(++i);
        boolean active = true;
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
        // The level is always the last column: the literal 1 for single-level networks, otherwise
        // l.LINK_LEVEL, which is SQL NULL for nodes missing from the outer-joined node level table
        // and then becomes level 1.
        int linkLevel = rset.getInt(++i);
        if (rset.wasNull())
          linkLevel = 1;
        LogicalNetNode node = new LogicalNetNodeImpl(nodeId,
                                                partitionId, 
                                                cost, active, linkLevel, 0, 0, 
                                                (CategorizedUserData)null);
        out.addNode((LogicalNetNodeImpl)node, partitionId);
      }//while nextNode
    }
    catch(Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
  }

  private void addLinksAndExternalNodes(LogicalPartition out, 
                                        String linkTable, String linkCostColumn,
                                        boolean directed,
                                        String nodeTable, String nodeCostColumn, 
                                        String partitionTable, 
                                        String nodeLevelTable, 
                                        int level, boolean onlyOneLevel) throws LODNetworkException
  {
    int partitionId = out.getPartitionId();
    // retrieve links and links' end nodes  
    ResultSet rset = null;
    ArrayList linkList = new ArrayList();
    ArrayList externalNodeList = new ArrayList();
    int primNodeLevel = 0;
    PreparedStatement pStmt = null;
    try 
    {
      boolean bidirectedExist = columnExists(linkTable, "BIDIRECTED");
      boolean activeExist = columnExists(linkTable, "ACTIVE");
      boolean linkLevelExist = columnExists(linkTable, "LINK_LEVEL");
      pStmt = getLinkQueryStatement (conn,
                                   linkTable, linkCostColumn,
                                   bidirectedExist, activeExist, linkLevelExist,
                                   partitionTable,
                                   level,
                                   partitionId);

      pStmt.setFetchSize(100);
      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        int i = 0;
        long linkId = rset.getLong(++i);
        long startNodeId = rset.getLong(++i); 
        long endNodeId = rset.getLong(++i); 
        double cost = rset.getDouble(++i);
        int link_level = 1;
        if (linkLevelExist)
          link_level = rset.getInt(++i);
        boolean bidirected = false;
        if (bidirectedExist)
        {
          String bidirectedStr = rset.getString(++i);
          if ("Y".equalsIgnoreCase(bidirectedStr))
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = !directed;
        boolean active = true;
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
     
        // search start node and end node
        LogicalNetNode startNode = 
             (LogicalNetNode)out.getNode(startNodeId);
        LogicalNetNode endNode = (LogicalNetNode)out.getNode(endNodeId);

        // For partition 0 a link with an end node outside the node set is skipped. For any other
        // partition the missing end node is queued as external and loaded below with its own
        // partition id.
        if (startNode == null)
        {
          if (partitionId > 0)
            externalNodeList.add(new Long(startNodeId));
          else
            continue;
        }
        if (endNode == null)
        {
          if (partitionId > 0)
            externalNodeList.add(new Long(endNodeId));
          else
            continue;
        }

        // add link
        LogicalLinkImpl link = new LogicalLinkImpl(linkId, link_level, startNodeId, endNodeId, cost, bidirected, active,
                                                   (CategorizedUserData)null);
        // Links are held back until the external nodes are in the partition, because
        // toLogicalNetLink resolves both end nodes from it; a link whose ends still cannot be
        // resolved yields null and is dropped.
        linkList.add(link);  //link will be added later 
      }
    }
    catch (Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }

    // retrieve external nodes
    try 
    {
      // Only partitions other than 0 can have external nodes.
      if (externalNodeList.size() > 0 && partitionId > 0)
       {
        long[] externalNodeIds = AnalysisUtility.arrayListToArray(externalNodeList);
        boolean active_exist = columnExists(nodeTable, "ACTIVE");
        pStmt = getExternalNodeQueryStatement (
                                        nodeTable, nodeCostColumn, active_exist,
                                        externalNodeIds,
                                        partitionTable,
                                        linkTable, nodeLevelTable,
                                        level,
                                        onlyOneLevel);

        pStmt.setFetchSize(100);
        rset = pStmt.executeQuery();
        while (rset.next()) 
        {
          // read external node
          int i = 0;
          // Column order is node id, cost, ACTIVE (only if present), partition id, level, matching
          // the query from getExternalNodeQueryStatement.
          long nodeId = rset.getLong(++i);
          double cost = rset.getDouble(++i);
          boolean active = true;
          if (active_exist)
          {
            String activeStr = rset.getString(++i);
            if ("N".equalsIgnoreCase(activeStr))
              active = false;
          }
          int node_partitionId = rset.getInt(++i);
          int node_level = rset.getInt(++i);
          LogicalNetNode node = new LogicalNetNodeImpl(nodeId,
                                                      node_partitionId, 
                                                      cost, active, node_level, 0, 0, 
                                                      (CategorizedUserData)null);
          // External nodes are stored under their own partition id, not the one being read.
          out.addNode((LogicalNetNodeImpl)node, node_partitionId);
        }//while nextNode
      }
    }
    catch (Exception se) {
      handleException(se, null);
    }
    finally {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
    LogicalLink link = null;
    Iterator<LogicalLink> iter = linkList.iterator();
    while(iter.hasNext())
    {
      link = iter.next();
      LogicalNetLink netLink = link.toLogicalNetLink(out);
      if (netLink != null)
        out.addLink(netLink);
    }
  }
}
