package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/*
 * LODNetworkAdaptor implementation that reads network data from the SDO network tables.
 */

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {
  // The logger instance.
  private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
  
  // The database connection.
  private Connection conn;

  // --------------------------------------------------------------
  //   Public entries.
  // --------------------------------------------------------------
  /*
   * Get partition ids for each node at the given link level. Nodes without a partition get -1.
   */
  public int[] readNodePartitionIds(NetworkMetadata nwkMetadata, long[] nodeIds, int linkLevel) throws LODNetworkException {

    // A null id array gives null, not an empty array.
    if (nodeIds == null) {
      return null;
    }
    // A link level of zero or below is treated as 1.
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
      // The LINK_LEVEL placeholder sits in the appended clause after the id list and is bound at
      // index 2. Changing that clause, or how the id list is bound, shifts this index.
      pstmt.setInt(2, linkLevel);
      logger.debug("Query linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readNodePartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        nodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      result = new int[nodeIds.length];
      for (int i = 0; i < nodeIds.length; i++) {
        // An id with no row at this link level gets -1. The result keeps one entry per input id,
        // in input order, duplicates included.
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
      // This query joins on START_NODE_ID and fills the even slots. The second joins on
      // END_NODE_ID and fills the odd ones.
      String whereClauseMore = " AND l.START_NODE_ID = p.NODE_ID " + " AND p.LINK_LEVEL = ?";
      pstmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l", qStr1, idField, linkIds, fromClause,
          whereClauseMore);
      // Index 2 again belongs to the LINK_LEVEL placeholder in whereClauseMore.
      pstmt.setInt(2, linkLevel);
      logger.debug("Query1 linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        startNodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      // Both are closed here because the variables are reused for the second query. The finally
      // block closes only what they hold last, so without these two lines the first statement
      // stays open.
      closeResultSet(rset);
      closeStatement(pstmt);
      qStr1 = "l.LINK_ID, p.PARTITION_ID";
      idField = "l.LINK_ID";
      fromClause = partitionTableName + " p "; 
      whereClauseMore = " AND l.END_NODE_ID = p.NODE_ID " + " AND p.LINK_LEVEL = ?";
      pstmt = QueryUtility.prepareIDListStatement(conn, linkTableName, "l", qStr1, idField, linkIds, fromClause,
          whereClauseMore);
      // Same binding as the first query, at index 2.
      pstmt.setInt(2, linkLevel);
      logger.debug("Query2 linkLevel = "+linkLevel, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      rset = pstmt.executeQuery();
      while (rset.next()) {
        endNodePartitionsMap.put(rset.getLong(1), rset.getInt(2));
      }
      // There are two slots per link. For linkIds {7, 9} the result is [start(7), end(7),
      // start(9), end(9)], with -1 where no partition row was found.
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

      if (!isNetworkPartitioned(info, linkLevel)) {
        // Unpartitioned network, there is only one partition.
        for (int i=0; i < nodeIds.length; i++) {
          // Each node gets its own one-element array, so changing one entry never affects another.
          // The early return still passes through finally, with nothing open.
          int[] ids = new int[1];
          ids[0] = 0;
          result.put(nodeIds[i], ids);
        }
        return result;
      }
      ArrayList idList = new ArrayList();
      for (int i = 0; i < nodeIds.length; i++) {
	      // Each link touching the node is paired with the partition row of its other end node.
	      // The array therefore lists the partitions of the node's neighbours at this level, and
	      // holds the node's own partition only if a neighbour shares it. UNIQUE drops repeats,
	      // and a node with no links gives an empty array. The level filter applies to the
	      // partition rows only.
	      sqlStr = "SELECT UNIQUE p.PARTITION_ID FROM "
          + partitionTableName + " p, " + linkTableName + " l "
          + " WHERE ( ( l.END_NODE_ID = ? AND l.START_NODE_ID = p.NODE_ID ) "
          +       "      OR ( l.START_NODE_ID = ? AND l.END_NODE_ID = p.NODE_ID ) ) "
          + "   AND p.LINK_LEVEL = ? ";
        
        logger.debug("Query String: "+sqlStr + "[" + nodeIds[i] + ", " + nodeIds[i]
            + ", " + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionIds");
	      // This closes the previous iteration's statement before the variable is reassigned,
	      // since the finally block closes only the last one. One statement is prepared and run
	      // per node id, so the cost grows with the number of ids.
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

      // Here partitioning is judged only by a null or blank partition table name.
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
	      // This collects the distinct partition ids of the link's start and end nodes at this
	      // level. A link id absent from the table gives an empty array.
	      sqlStr = "SELECT UNIQUE p.PARTITION_ID FROM "
          + partitionTableName + " p, " + linkTableName + " l "
          + " WHERE l.LINK_ID = ? \n"
	        + "      AND ( l.START_NODE_ID = p.NODE_ID "
	        + "           OR l.END_NODE_ID = p.NODE_ID ) \n"
	        + "      AND p.LINK_LEVEL = ? ";
        
        logger.debug("Query String: "+sqlStr + "[" + linkIds[i] + ", "
            + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionIds");
	      // As in the node variant, this closes the previous statement before reassigning. One
	      // query runs per link id.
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
      JGeometry nodeGeom = (nodeGeometries == null) ? null : (JGeometry) nodeGeometries.get(nodeIds[count]);
      // In- and out-link counts are passed as 0. The geometry is null when the network has no node
      // geometry column.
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
      // Links are added only after every node, because each link takes its end nodes from
      // log2Spatial, so those nodes must already be in it.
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
        // Rows with a NULL geometry get no entry, so lookups for them return null.
        if (obj != null) {
          JGeometry jGeom = JGeometry.load(JDBCUtil.getOracleSTRUCT(obj));
          // Keys are boxed to Long, so lookups must pass a long or a Long. An Integer key never
          // matches.
          geomMap.put(shapeId, jGeom);
          // The full geometry text is built only when the logger level is 0, so the loop does not
          // format every geometry at other levels.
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
    
    // Without geometry of either kind the partition cannot be built, so this throws. An empty id
    // array also yields no geometry for that kind, which is then derived from the other kind.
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
      // The constructor gets 0 as the partition id. The node's own partition id is passed to
      // addNode instead.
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

    // Nodes must all be in the partition first, since each link takes its end nodes from it.
    for (int count = 0; count < linkIds.length; count++) {
      LogicalNetLink oldLink = logicalPart.getLink(linkIds[count]);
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
      // MIN and MAX skip nodes whose SDO_POINT is null, so only geometries stored in the point
      // field shape the rectangle.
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
      // An aggregate without GROUP BY returns exactly one row even when no node matches. getDouble
      // reads its NULLs as 0.0, so the result is then a rectangle at 0,0 rather than null.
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
        // Insertion order follows the ORDER BY, so iteration runs by ascending partition id.
        // Partitions with no node points at this level are absent.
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
        JGeometry linkGeom = (JGeometry) linkGeoms.get(inLink.getId());
        double[] endCoord;
        // The link may meet this node at either end. If the node is the link's end node it takes
        // the last vertex, otherwise the first.
        if (inLink.getEndNode().getId() == node.getId()) {
          endCoord = linkGeom.getLastPoint();
        } else {
          endCoord = linkGeom.getFirstPoint();
        }
        // The point keeps the dimension count and SRID of the link geometry it came from.
        JGeometry nodeGeom = JGeometry.createPoint(endCoord, linkGeom.getDimensions(), linkGeom.getSRID());
        result.put(node.getId(), nodeGeom);
      } else {
        LogicalNetLink[] outLinks = node.getOutLinks(false);
        if ((outLinks != null) && (outLinks.length > 0)) {
          // Lookup geometry of link in first entry of out links.
          LogicalNetLink outLink = outLinks[0];
          JGeometry linkGeom = (JGeometry) linkGeoms.get(outLink.getId());
          double[] endCoord;
          if (outLink.getEndNode().getId() == node.getId()) {
            endCoord = linkGeom.getLastPoint();
          } else {
            endCoord = linkGeom.getFirstPoint();
          }
          JGeometry nodeGeom = JGeometry.createPoint(endCoord, linkGeom.getDimensions(), linkGeom.getSRID());
          // A node with neither in nor out links gets no entry, so its geometry stays null.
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
     // The start node comes first, then the end node, so the built line runs in the link's
     // direction.
     JGeometry[] endpoints = new JGeometry[2];
     endpoints[0] = (JGeometry) nodeGeoms.get(uId);
     endpoints[1] = (JGeometry) nodeGeoms.get(vId);
     JGeometry linkGeom = JGeometryUtility.connectPoints(endpoints);
     result.put(link.getId(), linkGeom);
   }
   
   return result;
  }

  public SpatialPath[] readSpatialPaths(NetworkMetadata info, long[] spIds, LODUserDataIO[] handlers) throws LODNetworkException {
    LogicalPath[] logicalPaths = readPaths(info, spIds, handlers, true);
    SpatialPath[] result = new SpatialPath[logicalPaths.length];
    for (int i=0; i<logicalPaths.length; i++) {
      // Each element must be a SpatialPath, otherwise this cast throws ClassCastException.
      result[i] = (SpatialPath) logicalPaths[i];
    }
    
    return result;
  }
  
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
      // Each element must be a SpatialSubPath, otherwise this cast throws ClassCastException.
      result[i] = (SpatialSubPath) logicalSubPaths[i];
    }
    
    return result;
  }

}
