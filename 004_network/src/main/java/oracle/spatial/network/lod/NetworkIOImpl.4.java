package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * This class performs the database I/O operations for the network.
 */
class NetworkIOImpl implements NetworkIO {
  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());
  /** NetworkMetadata object for the network. */
  private NetworkMetadata metadata = null;
  /** Database Connection to be used for IO */
  private Connection conn = null;

  // Helper routine to prepare the getExternalNode queries
  private PreparedStatement getExternalNodeQueryStatement(
                            String nodeQuery,
                            String nodeInfoColumnsStr,
                            boolean isActiveSpecified,
                            long[] externalNodeId,
                            String partitionedNetworkTableName,
                            String networkTableName,
                            String nodeLevelTableName,
                            int linkLevel, boolean isList)
                            throws SQLException, LODNetworkException {

    if (linkLevel < 1) { // Unset level defaults to level 1
      linkLevel = 1;
    }
    
    PreparedStatement pstmt = null;

    String nodeInfoColumns;
    if (nodeInfoColumnsStr != null && nodeInfoColumnsStr.trim().length() != 0) {
      nodeInfoColumns = ", n."+nodeInfoColumnsStr;
    }
    else {
      // The NULL placeholder keeps NODE_ID and the info column at fixed positions whether or not
      // info columns are requested.
      nodeInfoColumns = ", NULL";
    }
    
    String nodeInfoActiveColumns = "";
    String nodeInfoActiveColumnsAlias = "";
    String nodeInfoActiveColumnsAliasN = "";    
    // With ACTIVE selected, PARTITION_ID and the level column shift one position to the right.
    if (isActiveSpecified) {
      nodeInfoActiveColumns = ", n.ACTIVE";
      nodeInfoActiveColumnsAlias = " AS ACTIVE";
      nodeInfoActiveColumnsAliasN = ", a.ACTIVE";
    }

    // Either query by an ID list statement or join against a varray of node IDs
    if (isList) {
      // In the list form the last column is the constant 1, not a level read from a table.
      pstmt = QueryUtility.prepareIDListStatement(conn,
                nodeQuery, "n",
                // Select list
                "n.NODE_ID "+nodeInfoColumns+nodeInfoActiveColumns+
                ", p.PARTITION_ID, 1",
                // ID querying column
                "n.NODE_ID",
                externalNodeId,
                // extra tables to include if needed
                partitionedNetworkTableName+" p ",
                // Extra conditions
                "AND n.NODE_ID = p.NODE_ID "+
                "AND p.LINK_LEVEL = "+linkLevel);          
    }
    else {
      // The varray form reads each node's level from the node level table. The LEFT OUTER JOIN
      // keeps nodes that have no level row, and they get a NULL level.
      if (nodeLevelTableName == null || nodeLevelTableName.trim().length() == 0) {
        throw new LODNetworkException("For multi-level network, node level table is required in order to read partitions from tables. To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }
      String selectQueryString =
      "SELECT n.NODE_ID "+nodeInfoColumns+nodeInfoActiveColumns+", p.PARTITION_ID, l.LINK_LEVEL "+
      " FROM table(:varray) v, ( "+nodeQuery+" n INNER JOIN "+partitionedNetworkTableName + " p " +
      "       ON n.NODE_ID = p.NODE_ID ) " +
      " LEFT OUTER JOIN "+nodeLevelTableName + " l " +
      " ON n.NODE_ID = l.NODE_ID " +
      " WHERE n.NODE_ID = v.column_value " +
      " AND p.LINK_LEVEL = ?";
    
      pstmt = conn.prepareStatement(selectQueryString);
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
      // The placeholders are bound by position in order of appearance: the SDO_NUMBER_ARRAY of
      // node IDs fills :varray at index 1, and the level fills index 2.
      pstmt.setArray(1, new ARRAY(ad, conn, externalNodeId));
      pstmt.setInt(2, linkLevel);

      logger.debug("Query String 2: "+selectQueryString, "LODNetworkAdaptorSDO", "getExternalNodeQueryStatement");

    }
    return pstmt;
  }

  // Helper routine to prepare getLink() query statements
  private PreparedStatement getLinkQueryStatement(
      Connection conn,
      String linkQuery,
      String linkInfoColumnsStr,
      boolean isLinkDirectionSpecified,
      boolean isActiveSpecified,
      boolean isLinkLevelSpecified,
      String partitionedNetworkTableName, 
      int level, int part_id)
  throws SQLException {
    PreparedStatement pstmt = null;
    // A partition ID of 0 means no partition filter; the whole link query is read.
    boolean isCluster = (part_id != 0);
    String linkInfoColumns;
    if (linkInfoColumnsStr != null && linkInfoColumnsStr.trim().length() != 0) {
      linkInfoColumns = ", l."+linkInfoColumnsStr;
    }
    else {
      // The NULL placeholder keeps the info column's position fixed, so the columns after it have
      // the same index whether or not info columns are requested.
      linkInfoColumns = ", NULL";
    }

    // Optional columns follow LINK_ID, START_NODE_ID, END_NODE_ID and the info column, always in
    // the order level, direction, active. Readers must skip absent ones by the same flags.
    String linkLevelColumn = "";
    if (isLinkLevelSpecified) {
      linkLevelColumn = ", "+
                        "l.LINK_LEVEL";
    }
    
    String linkDirectionColumn = "";
    if (isLinkDirectionSpecified) {
      linkDirectionColumn = ", "+
                            "l.BIDIRECTED";
    }

    String linkActiveColumn = "";
    if (isActiveSpecified) {
      linkActiveColumn = ", "+
                         "l.ACTIVE";
    }
    
    String baseQuery = "";
    
    // Read directly from the links table if no partition is given,
    // else join with the partition table with the appropriate level condition
    if (isCluster) {
      // A link appears once per matching endpoint, so UNIQUE keeps a link whose start and end both
      // lie in the partition from being returned twice.
      if (level <= 1) { 
        baseQuery =("SELECT UNIQUE l.LINK_ID, "+ 
          "l.START_NODE_ID, "
          +"l.END_NODE_ID "+
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn +
          " FROM "+linkQuery+" l, "+
          partitionedNetworkTableName + " p "+
          " WHERE p.PARTITION_ID = ? "+
          " AND (l.START_NODE_ID = p.NODE_ID OR "+
          "l.END_NODE_ID = p.NODE_ID)"+
          " AND p.LINK_LEVEL = ?");
        
        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, part_id);
        pstmt.setInt(2, level);
      }
      else {
        // Above level 1, only links at this level or higher are kept. The bind order is partition
        // ID, link level, then partition level, matching the placeholders from left to right.
        baseQuery = 
          "SELECT UNIQUE l.LINK_ID, "+ 
          "l.START_NODE_ID, "
          +"l.END_NODE_ID "+
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn +
          " FROM "+linkQuery+" l, "+
          partitionedNetworkTableName + " p "+
          " WHERE p.PARTITION_ID = ? "+
          " AND l.LINK_LEVEL >= ? "+
          " AND (l.START_NODE_ID = p.NODE_ID OR "+
          "l.END_NODE_ID = p.NODE_ID)"+
          " AND p.LINK_LEVEL = ?";

        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, part_id);
        pstmt.setInt(2, level);
        pstmt.setInt(3, level);
      }
    }
    else {
      // Without a partition there is no join, so each link row appears once and no UNIQUE is
      // needed.
      if (level <= 1) { // Global regular networks
        baseQuery =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID " + 
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn + " FROM "+
          linkQuery+" l ";
        
        pstmt =
          conn.prepareStatement(baseQuery);
      }
      else { // Hierarchical networks
        baseQuery =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID " + 
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn + " FROM "+
          linkQuery+" l  WHERE l.LINK_LEVEL >= ?"; 
        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, level);
      }      
    }
          
    logger.debug("Query String 1: "+baseQuery+"["+part_id+", "+level+"]", "LODNetworkAdaptorSDO", "addLinksAndExternalNodes");
    return pstmt;
  }


  /**
   * Each udio's result must be parallel to ids: userData[j] belongs to ids[j], and it must be no
   * longer than ids. Null udios and null results are skipped, and IDs without a holder are
   * ignored. Data is stored per category ID, so a later udio with the same category overwrites an
   * earlier one.
   */
  private void readUserData(LongHashMap<? extends UserDataHolder> userDataHolders , long[] ids, LODUserDataIO[] udios, String userDataTableName) {
    if (udios == null || udios.length <=0) {
      return;
    }
    for (int i=0; i<udios.length; i++) {
      if (udios[i] == null) {
        continue;
      }
      int categoryId = udios[i].getCategoryId();
      UserData[] userData =
        udios[i].readUserData(userDataTableName, ids);

      if (userData == null) {
        continue;
      }

      for (int j=0; j<userData.length; j++) {
        UserDataHolder udh = userDataHolders.get(ids[j]);
        if (udh != null) {
          udh.setUserData(categoryId, userData[j]);
        }
      }
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  //
  //   Partition Loading APIs
  //
  //////////////////////////////////////////////////////////////////////////////////


  /**
   * Reads and gets the partition ID of the specified node at the
   * specific hierarchy level. If the partition ID cannot be found
   * then -1 will be returned; if the network is not partitioned at the
   * requested level, 0 will be returned.
   *
   * @param node  Node ID 
   * @param level Partition Level (optional)
   * @return Partition ID.
   */
  @Override
  public int readPartitionId(long node, int level)
    throws LODNetworkException {
    return readNodePartitionId(node, level);
  }

  /**
   * Reads and gets the partition ID for the specified nodes at the
   * specific hierarchy level. If a partition ID cannot be found
   * then -1 will be given for that node; if the network is not partitioned at the
   * requested level, 0 will be given.
   *
   * @param nodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID's.
   */
  @Override
  public int[] readPartitionIds(long[] nodes, int level)
      throws LODNetworkException {
    return readNodePartitionIds(nodes, level);
  }


  //**************************
  //
  // Node Partition Loading
  //
  //**************************
  @Override
  public int readNodePartitionId(long nodeId, int level)
  throws LODNetworkException {
    // The batch call returns one entry per input, so index 0 is this node's partition ID.
    return readNodePartitionIds(new long[] {nodeId}, level)[0];
  }  


  /**
   * Reads and gets the partition ID for the specified nodes at the
   * specific hierarchy level. The partition IDs that
   * cannot be resolved will be given the value -1.
   *
   * @param inputNodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID in the same order as the corresponding node IDs.
   * If a node partition cannot be found, a -1 will be given.
   */
  @Override
  public int[] readNodePartitionIds(long[] inputNodes, int level)
      throws LODNetworkException {      
      
      return readNodePartitionIdsNoCache(inputNodes, level); 
  }

  /*
   * Reads the partition IDs of the given nodes without using a cache.
   * @param inputNodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID in the same order as the corresponding node IDs.
   * If a node partition cannot be resolved, a -1 will be given. 
   * @see #readNodePartitionIds(long[], int)
   */
  protected int[] readNodePartitionIdsNoCache(long[] inputNodes, int level)
  throws LODNetworkException {

    if (inputNodes == null) {
      return null;
    }
    
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;

    // If not partitioned, return 0 for every node
    // and avoid unnecessary queries.
    if (!isNetworkPartitioned(level)) {
      returnList = new int[inputNodes.length];
      for (int i=0; i<returnList.length; i++) {
        returnList[i] = 0;
      }
      return returnList;
    }

    // If the query returns more than one row for a node, the last row read wins. Repeated input
    // IDs all receive the same value.
    LongHashMap<Integer> partitionIdsMap = new LongHashMap<Integer>(inputNodes.length);
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          partitionTable, "p",
          // Set of columns
          "NODE_ID, PARTITION_ID",
          // List filter column
          "p.NODE_ID",
          // List of input array
          inputNodes,
          null," AND LINK_LEVEL = ?");

      // The level is bound at index 2, the placeholder in the extra condition. This relies on the
      // ID list statement taking a single placeholder ahead of it.
      pstmt.setInt(2, level);

      logger.debug("Query linkLevel = "+level, "LODNetworkAdaptorSDO", "readNodePartitionIds");
      
      rs = pstmt.executeQuery();
      while (rs.next()) {
        partitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }

      // Convert to simple array;
      returnList = new int[inputNodes.length];
      for (int i = 0; i < inputNodes.length; i++) {
        Integer partitionId = partitionIdsMap.get(inputNodes[i]);
        if (partitionId != null) {
          returnList[i] = partitionId;
        }
        else {
          // A node with no partition row at this level gets -1. For example, inputs {5, 9} with
          // only node 5 in partition 2 give {2, -1}.
          returnList[i] = -1;
        }
      }

    } catch (Exception e)  { 
      // If handleException returns instead of throwing, returnList is still null when the query
      // failed, and null is returned.
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }

  @Override
  public int[] readLinkPartitionIds(long linkId, int level)
  throws LODNetworkException {
    int[] partitions = readLinkPartitionIds(new long[] {linkId}, level);
    int[] linkPartitions = new int[2];
    // The single-link form returns the first start/end pair of the batch form, {start partition,
    // end partition}. For example, link 7 running from partition 3 to partition 5 gives {3, 5}; an
    // unpartitioned level gives {0, 0}.
    System.arraycopy(partitions, 0, linkPartitions, 0, 2);
    return linkPartitions;
  }

  // Check whether the level is partitioned
  @Override
  public boolean isNetworkPartitioned(int level)
  throws LODNetworkException {
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // With no partition table configured, no level counts as partitioned.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return false;
      }

      String queryString =
        "SELECT p.PARTITION_ID FROM "+partitionTable + " p " +
        " WHERE p.LINK_LEVEL = ? AND ROWNUM = 1";

      logger.debug("Query String: "+queryString+" ["+level+"]", "LODNetworkAdaptorSDO", "isNetworkPartitioned");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      if (!rs.next()) { // No partition rows at this level
        return false;
      }
    } catch (Exception e)  { 
      handleException(e, null); 
      // If handleException returns, a failed check is reported as "not partitioned", so callers
      // fall back to partition 0.
      return false;
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return true;
  }
  
   //**************************
   //
   // Link Partition Loading
   //
   //**************************
  
  /**
   * This method is similar to {@link #readLinkPartitionIds(long, int)}
   * except that it gets a list of links instead of just one link.
   *
   * @param links Link ID 
   * @param level Partition Level (optional)
   * @return Partition ID's of the links' start and end nodes.
   * The partition IDs for the start and end nodes of the link respectively. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public int[] readLinkPartitionIds(long[] links, int level)
  throws LODNetworkException {
    return readLinkPartitionIdsNoCache(links, level);
  }

  /**
   * This method is similar to {@link #readLinkPartitionIds(long, int)}
   * except that it gets a list of links instead of just one link, and it
   * does not make use of cache.
   *
   * @param links Link ID 
   * @param level Partition Level (optional)
   * @return Partition ID's of the links' start and end nodes, as a pair for each link.
   * The partition IDs for the start and end nodes of the link respectively. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  protected int[] readLinkPartitionIdsNoCache(long[] links, int level)
  throws LODNetworkException {

    if (links == null) {
      return null;
    }

    if (level <1 ) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;

    // If not partitioned, return 0 for every link node
    // and avoid unnecessary queries.
    if (!isNetworkPartitioned(level)) {
      returnList = new int[links.length*2];
      for (int i=0; i<returnList.length; i++) {
        returnList[i] = 0;
      }
      return returnList;
    }
    

    LongHashMap<Integer> startPartitionIdsMap =
      new LongHashMap<Integer>(links.length);
    LongHashMap<Integer> endPartitionIdsMap =
      new LongHashMap<Integer>(links.length);


    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {          
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // Initialize the start node MAP/index
      String tableName =
        metadata.getLinkTableName(true);
      String columnsStr =
        "l.LINK_ID, p.PARTITION_ID";
      String columnName = "l.LINK_ID";

      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          tableName, "l",
          // Set of columns
          columnsStr,
          // List filter column
          columnName,
          // List of input array
          links,
          // Extra tables to include
          partitionTable+" p ",
          // Join statement
          " AND l.START_NODE_ID = p.NODE_ID"+
          "  AND p.LINK_LEVEL = ?");

      // As above, index 2 is the LINK_LEVEL placeholder in the join condition.
      pstmt.setInt(2, level);
      logger.debug("Query1 linkLevel = "+level, "LODNetworkAdaptorSDO", "readLinkPartitionIds");

      // Retrieve the result set
      rs = pstmt.executeQuery();
      while (rs.next()) {
        startPartitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }
      // The first statement is closed here because the variables are reused for the second query,
      // and the finally block closes only the last ones held.
      closeResultSet(rs);
      closeStatement(pstmt);

      // Initialize the end node MAP/index
      columnsStr =
        "l.LINK_ID, p.PARTITION_ID";

      // columnName is same as above
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          tableName, "l",
          // Set of columns
          columnsStr,
          // List filter column
          columnName,
          // List of input array
          links, partitionTable+" p ",
          // Join statement
          " AND l.END_NODE_ID = p.NODE_ID"+
          "  AND p.LINK_LEVEL = ?");

      pstmt.setInt(2, level);
      logger.debug("Query2 linkLevel = "+level, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      // Retrieve the result set
      rs = pstmt.executeQuery();
      while (rs.next()) {
        endPartitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }

      // Convert to simple array;
      returnList = new int[links.length*2];
      // The result holds two entries per link, in input order: index 2*i is the start node's
      // partition and 2*i+1 the end node's. For example, links {10, 20} give {s10, e10, s20, e20},
      // with -1 where an endpoint has no partition row at this level.
      for (int i = 0; i < links.length; i++) {
        Integer startPartitionId =
          startPartitionIdsMap.get(links[i]);
        if (startPartitionId != null) {
          returnList[2*i] = startPartitionId;
        }
        else {
          returnList[2*i] = -1;
        }
        Integer endPartitionId =
          endPartitionIdsMap.get(links[i]);
        if (endPartitionId != null) {
          returnList[2*i+1] = endPartitionId;
        }
        else {
          returnList[2*i+1] = -1;
        }
      }

    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList; 
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Node Adjacent Partitions
  //
  //////////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Reads and gets the adjacent partition IDs for nodes belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the nodes do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param nodes Node IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the node IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(long[] nodes, int level)
  throws LODNetworkException {
    return readAdjacentPartitionIdsForNodesNoCache(nodes, level);
  }

  /**
   * Reads and gets the adjacent partition IDs for nodes belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the nodes do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param nodes Node IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the node IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */

  protected LongHashMap<int[]> readAdjacentPartitionIdsForNodesNoCache(long[] nodes, int level)
  throws LODNetworkException {

    if (nodes == null) {
      return null;
    }

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    // Initialize return map
    LongHashMap<int[]> returnMap = new LongHashMap<int[]>(nodes.length);
    
    int[] returnPartitions = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      String partitionTable =
        metadata.getPartitionTableName(true);

      String tableName =
        metadata.getLinkGeomMetadata().getTableName(true);

      // If not partitioned, give every node partition 0
      // and avoid unnecessary queries.
      if (!isNetworkPartitioned(level)) {
        // An unpartitioned level gives {0} for every node. A partitioned level where a node has no
        // links gives an empty array, so callers can tell the two cases apart.
        for (int i=0; i<nodes.length; i++) {
          int[] nodeAdjPartition = new int[1];
          nodeAdjPartition[0] = 0;
          returnMap.put(nodes[i], nodeAdjPartition);
        }
        return returnMap;
      }

      ArrayList<Integer> adjacentPartitions = new ArrayList<Integer>();
      for (int i=0; i<nodes.length; i++) {
        adjacentPartitions.clear();
          
        // Each branch joins through a link touching the node to the partition row of that link's
        // other endpoint. The result is therefore the set of partitions of the node's neighbours,
        // deduplicated by UNIQUE, and it need not contain the node's own partition.
        String queryString =
            "SELECT UNIQUE p.PARTITION_ID"+
            " FROM "+partitionTable+" p, "+
            tableName + " l "+
            " WHERE ( ( l.END_NODE_ID = ? "+
            "AND l.START_NODE_ID = p.NODE_ID ) "+
            "      OR ( l.START_NODE_ID = ? "+
            "AND l.END_NODE_ID = p.NODE_ID ) ) "+
            "   AND p.LINK_LEVEL = ? ";

          logger.debug("Query String: "+queryString+"["+nodes[i]+", "+nodes[i]+", "+level+"]", "LODNetworkAdaptorSDO", "readPartitionIds");
        
          // The previous iteration's result set and statement are closed before the variables are
          // reused, because the finally block closes only the last pair.
          closeResultSet(rs);
          closeStatement(pstmt);
          pstmt = conn.prepareStatement(queryString);
          pstmt.setLong(1, nodes[i]);
          pstmt.setLong(2, nodes[i]);
          pstmt.setInt(3, level);
          rs = pstmt.executeQuery();

          while (rs.next()) {         // Retrieve the partition IDs.
            adjacentPartitions.add(rs.getInt(1)); 
          }

          returnPartitions = new int[adjacentPartitions.size()];

          int k = 0;
          for (Integer partitionId : adjacentPartitions) {
            returnPartitions[k++] = partitionId;
          }

          returnMap.put(nodes[i], returnPartitions);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    
    return returnMap;
  }


  /**
   * Reads and gets the adjacent partition IDs for links belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the links do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param links Link IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the links IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(long[] links, int level)
  throws LODNetworkException {
    return readAdjacentPartitionIdsForLinksNoCache(links, level);
  }

  /**
   * Reads and gets the adjacent partition IDs for links belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the links do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param links Link IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the links IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  protected LongHashMap<int[]> readAdjacentPartitionIdsForLinksNoCache(long[] links, int level)
  throws LODNetworkException {

    if (links == null) {
      return null;
    }

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    // Initialize return map
    LongHashMap<int[]> returnMap = new LongHashMap<int[]>(links.length);
 
    int[] returnPartitions = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      String tableName =
        metadata.getLinkGeomMetadata().getTableName(true);

      // Only a missing partition table takes this shortcut. If the table exists but has no rows at
      // this level, each link gets an empty array instead of {0}.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        for (int i=0; i<links.length; i++) {
          int[] linkAdjPartition = new int[1];
          linkAdjPartition[0] = 0;
          returnMap.put(links[i], linkAdjPartition);
        }
        return returnMap;
      }

      ArrayList<Integer> adjacentPartitions = new ArrayList<Integer>();
      for (int i=0; i<links.length; i++) {
        adjacentPartitions.clear();

        // Both endpoints' partitions are collected and deduplicated. A link inside one partition
        // yields one ID, and a link crossing a boundary yields two.
        String queryString =
            "SELECT UNIQUE p.PARTITION_ID"+
            " FROM "+partitionTable+" p, "+
            tableName + " l "+
            " WHERE l.LINK_ID = ? \n"+
            "      AND ( l.START_NODE_ID = p.NODE_ID "+
            "           OR l.END_NODE_ID = p.NODE_ID ) \n"+
            "      AND p.LINK_LEVEL = ? ";

        logger.debug("Query String: "+queryString+"["+links[i]+", "+level+"]", "LODNetworkAdaptorSDO", "readPartitionIds");
      
        closeResultSet(rs);
        closeStatement(pstmt);
        pstmt = conn.prepareStatement(queryString);
        pstmt.setLong(1, links[i]);
        pstmt.setInt(2, level);

        rs = pstmt.executeQuery();

        while (rs.next()) {         // Retrieve the partition IDs.
          adjacentPartitions.add(rs.getInt(1)); 
        }

        returnPartitions =
          new int[adjacentPartitions.size()];

        int k=0;
        for (Integer partitionId : adjacentPartitions) {
          returnPartitions[k++] = partitionId;
        }

        returnMap.put(links[i], returnPartitions);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnMap;
  }


  //////////////////////////////////////////////////////////////////////////////////
  //
  //   Network And Partition Information
  //
  //////////////////////////////////////////////////////////////////////////////////

  /**
   * Reads and gets the partition IDs for the network (i.e. all the distinct partitions within the hierarchical network).
   * If there is no partition table, null will be returned; if no partitions exist at the level, an empty array.
   *
   * @param level Network (hierarchical) level
   * @return Array of partition IDs.
   */
  @Override
  public int[] readPartitionIds(int level)
  throws LODNetworkException {
    
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    ArrayList<Integer> allPartitions = new ArrayList<Integer>();

    int[] returnList = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // A missing partition table gives null, while a level with no partitions gives an empty
      // array.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return null;
      }

      String queryString =
        "SELECT DISTINCT PARTITION_ID"+
        " FROM "+partitionTable +
        " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: "+queryString, "LODNetworkAdaptorSDO", "readPartitionIds");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        allPartitions.add(rs.getInt(1)); 
      }

      returnList = new int[allPartitions.size()];
      for (int i = 0; i < allPartitions.size(); i++) {
        returnList[i] = allPartitions.get(i);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }





  /**
   * Reads and returns the number connected components in the network at the given level.
   * Returns -1 if there is no component table.
   *
   * @param level Network (hierarchical) level
   * @return int  Number of components
   */
  @Override
  public int readNumberOfConnectedComponents(int level)
  throws LODNetworkException {

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    // -1 is the value only when the component table is absent, or when handleException returns
    // after a failure. COUNT always yields one row, so an empty level reads 0.
    int numberOfComponents = -1;

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
       String componentTable =
         metadata.getComponentTableName(true);
      
       if (componentTable == null || componentTable.trim().length() == 0) {
         return -1;
       }

       String queryString =
         "SELECT COUNT(UNIQUE "+
         "COMPONENT_ID)" +
         " FROM "+componentTable +
         " WHERE "+
         "LINK_LEVEL = ?";

       logger.debug("Query String: "+queryString+"["+level+"]", "LODNetworkAdaptorSDO", "readNumberOfConnectedComponents");

       pstmt = conn.prepareStatement(queryString);
       pstmt.setInt(1, level);

       rs = pstmt.executeQuery();
       if (rs.next()) {
         numberOfComponents = rs.getInt(1); 
       }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return numberOfComponents;
  }
  
  
  @Override
  public int[] readComponentIds(int level)
  throws LODNetworkException {

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;
    ArrayList<Integer> computedComponents =
      new ArrayList<Integer>();
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {          
      String componentTable =
        metadata.getComponentTableName(true);
      
      // A missing component table gives null, while a level with no components gives an empty
      // array.
      if (componentTable == null || componentTable.trim().length() == 0) {
        return null;
      }

      String queryString =
        "SELECT DISTINCT "+
        "COMPONENT_ID" +
        " FROM "+componentTable +
        " WHERE "+
        "LINK_LEVEL = ?";

      logger.debug("Query String: "+queryString, "LODNetworkAdaptorSDO", "readComponentIds");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      while (rs.next()) { 
        computedComponents.add(rs.getInt(1));
      }

      returnList = new int[computedComponents.size()];
      
      for (int i = 0; i < computedComponents.size(); i++)
          returnList[i] = computedComponents.get(i);


    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }
}
