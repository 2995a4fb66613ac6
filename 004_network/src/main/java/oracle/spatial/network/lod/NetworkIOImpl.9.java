package oracle.spatial.network.lod;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

class NetworkIOImpl implements NetworkIO {

  private static final Logger logger = 
    Logger.getLogger(NetworkIOImpl.class.getName());

  private NetworkMetadata metadata = null;
  private Connection conn = null;

  private static class BufferDescription {
    private double radius;
    private int direction;

    private BufferDescription(double radius, int direction) {
      this.radius = radius;
      this.direction = direction;
    }
  }

  // deletePaths deletes the path, sub_paths and path_link entries in 
  // the tables, for the given path ids
  public void deletePaths(long[] pathId) throws LODNetworkException {
    PreparedStatement delete = null, delete2 = null, delete3 = null;
    // Read before the try so the finally block can restore the caller's setting whether or not any
    // delete ran.
    boolean autoCommit = getAutoCommit(conn);
    try {
      // Delete the rows from the sub path table
      String subPathTName = metadata.getSubPathTableName(true);
      if (subPathTName != null && subPathTName.trim().length() != 0 &&
          tableExists(subPathTName)) {
        // Auto-commit is switched off only when a delete is actually issued.
        conn.setAutoCommit(false);
        delete = QueryUtility.prepareDeleteIDListStatement(
                    conn, subPathTName, "s", "s.REFERENCE_PATH_ID", 
                    pathId, null, null);
        delete.execute();
      }
      String pathLinkTName = metadata.getPathLinkTableName(true);
      if (pathLinkTName != null && pathLinkTName.trim().length() != 0 && 
          tableExists(pathLinkTName)) {
        conn.setAutoCommit(false);
        delete2 = QueryUtility.prepareDeleteIDListStatement(
                    conn, pathLinkTName, "p", "p.PATH_ID", pathId,
                    null, null);
        delete2.execute();
      }
      String pathTName = metadata.getPathTableName(true);
      if (pathTName != null && pathTName.trim().length() != 0 && 
          tableExists(pathTName)) {
        conn.setAutoCommit(false);
        delete3 = QueryUtility.prepareDeleteIDListStatement(
                    conn, pathTName, "p", "p.PATH_ID", pathId,
                    null, null);
        delete3.execute();
      }
    } catch (Exception ex) {
      handleException(ex, conn);
    } finally {
      closeStatement(delete);
      closeStatement(delete2);
      closeStatement(delete3); 
      setAutoCommit(conn, autoCommit);
    }
  }

  // deleteSubPaths deletes sub_paths, according to the given sub path Ids array
  public void deleteSubPaths(long[] subPathId) throws LODNetworkException {
    // Delete the rows from the sub path table
    PreparedStatement delete = null;
    boolean autoCommit = getAutoCommit(conn);
    try {
      String subPathTName = metadata.getSubPathTableName(true);
      if (subPathTName != null && subPathTName.trim().length() != 0 &&
          tableExists(subPathTName)) {
        conn.setAutoCommit(false);
        delete = QueryUtility.prepareDeleteIDListStatement(
                    conn, subPathTName, "s", "s.SUB_PATH_ID", 
                    subPathId, null, null);
        delete.execute();
      }
    } catch (Exception ex) {
      handleException(ex, conn);
    } finally {
      closeStatement(delete);
      setAutoCommit(conn, autoCommit);
    }
  }
  
  // deleteSubPath deletes sub_path, according to the given sub path Id
  public void deleteSubPath(long subPathId) throws LODNetworkException {
    // Wraps the single id so the same ID-list delete is used.
    deleteSubPaths(new long[]{subPathId});
  }

  public long writeNetworkBuffer(NetworkBuffer buffer) throws LODNetworkException {
    // A fresh id comes from getNextId. It is returned because readNetworkBuffer needs it to find
    // the rows again.
    long bufferId = getNextId();
    writeNetworkBuffer(buffer, bufferId);
    return bufferId;
  }

  public void writeNetworkBuffer(NetworkBuffer buffer, long bufferId)
      throws LODNetworkException {
    // Every table name below is built from the network name cut by trimTail(..., 21) plus a fixed
    // suffix. The longest suffixes, "_NBCN$" and "_NBCL$", are 6 characters, and constraint and
    // index names add "PK" or "ID". With a 21-character base, the longest generated identifier is
    // 21 + 6 + 2 = 29 characters. readNetworkBuffer must build exactly the same names.
    String curTName = trimTail(metadata.getName(), 21);
    String radiusTName = curTName + "_NBR$";
    String centralNodeTName = curTName + "_NBCN$";
    String centralLinkTName = curTName + "_NBCL$";
    String nodeTName = curTName + "_NBN$";
    String linkTName = curTName + "_NBL$";

    // Tables are created on first write only. Later writes reuse them and add rows under a new
    // BUFFER_ID.
    if (!tableExists(radiusTName)) createNetworkBufferRadiusTable(radiusTName);
    if (!tableExists(centralNodeTName)) createNetworkBufferCentralNodeTable(centralNodeTName);
    if (!tableExists(centralLinkTName)) createNetworkBufferCentralLinkTable(centralLinkTName);
    if (!tableExists(nodeTName)) createNetworkBufferNodeTable(nodeTName);
    if (!tableExists(linkTName)) createNetworkBufferLinkTable(linkTName);

    // The radius table has BUFFER_ID as its whole primary key, so writing the same bufferId twice
    // fails here before any other rows are inserted.
    insertNetworkBufferRadius(bufferId, buffer.getRadius(), buffer.getDirection(), radiusTName);
    PointOnNet[] center = buffer.getCentralPoints();
    ArrayList nodes = new ArrayList(center.length);
    ArrayList links = new ArrayList(center.length);
    // Central points are split by kind. Nodes are stored by node id only, while points on links
    // keep link id and percentage in a separate table.
    for (int i = 0; i < center.length; i++) {
      PointOnNet p = center[i];
      if (p.isNode()) {
        nodes.add(p);
      } else {
        links.add(p);
      }
    }
    // An empty group writes no rows. readNetworkBuffer then sees null for that group.
    if (nodes.size() > 0) {
      long[] nodeIds = new long[nodes.size()];
      for (int i = 0; i < nodes.size(); i++) {
        nodeIds[i] = ((PointOnNet)nodes.get(i)).getNodeId();
      }
      insertNetworkBufferCentralNodes(bufferId, nodeIds, centralNodeTName);
    }
    if (links.size() > 0) {
      PointOnNet[] points = (PointOnNet[])links.toArray(new PointOnNet[0]);
      insertNetworkBufferCentralLinks(bufferId, points, centralLinkTName);
    }
    // A null node array writes nothing to the node table. Only the first entry of each node's cost
    // array is stored.
    LogicalNode[] nArr = buffer.getElements().getNodes();
    if (nArr != null) {
      LongHashMap map = new LongHashMap(nArr.length);// node id -> cost
      for (int i = 0; i < nArr.length; i++) {
        long nodeId = nArr[i].getId();
        map.put(nodeId, buffer.getNodeCosts(nodeId)[0]);
      }
      insertNetworkBufferNodes(bufferId, map, nodeTName);
    }
    // This method returns early when the buffer has no link intervals.
    insertNetworkBufferLinks(bufferId, buffer, linkTName);
  }

  /**
   * One row per buffer holding the radius and a one-character direction flag.
   */
  private void createNetworkBufferRadiusTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, RADIUS NUMBER, DIRECTION VARCHAR2(1) )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      // Every failure is logged and rethrown wrapped in LODNetworkException. Statements already
      // executed in this method are not undone here.
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferCentralNodeTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, NODE_ID NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      // The extra BUFFER_ID index serves the per-buffer reads, which filter only on BUFFER_ID.
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferCentralLinkTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, LINK_ID NUMBER, PERCENTAGE NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      // PERCENTAGE is part of the key, so one link can hold several central points at different
      // positions in the same buffer.
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, LINK_ID, PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferNodeTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, NODE_ID NUMBER, COST NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferLinkTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      String sqlStr = new StringBuilder()
                      .append("create table ")
                      .append(tableName)
                      .append(" ( BUFFER_ID NUMBER, LINK_ID NUMBER, ")
                      .append(" START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, ")
                      .append(" START_COST NUMBER, END_COST NUMBER )")
                      .toString();
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      // Both percentages are in the key, so one link may carry several distinct intervals in a
      // buffer. A repeated interval on the same link fails the insert.
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void insertNetworkBufferRadius(long bufferId, double radius, int direction, String tableName)
      throws LODNetworkException {
    CallableStatement cstmt = null;
    // Defaults to false so the finally block has a value even if getAutoCommit throws.
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = new StringBuilder()
                      .append("insert into ")
                      .append(tableName)
                      .append(" (BUFFER_ID, RADIUS, DIRECTION) ")
                      .append(" values (?, ?, ?)")
                      .toString();
      logger.debug("SQL String 1: " + sqlStr +
                   "[" + bufferId + ", " + radius + "]", "LODNetworkAdaptorSDO", 
                   "insertNetworkBufferRadius");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.setLong(1, bufferId);
      cstmt.setDouble(2, radius);
      // direction 2 is stored as "B", any other as "F"
      String v = "F";
      // readNetworkBufferRadius maps "B" back to 2 and anything else to 1. A direction of 0 or 3
      // is therefore stored as "F" and reads back as 1.
      if (direction == 2) {
        v = "B";
      }
      cstmt.setString(3, v);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferCentralNodes(long bufferId, long[] arr, String tableName)
      throws LODNetworkException {
    final int batch_no = 500;
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try { 
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, NODE_ID) values (?, ?)";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "insertNetworkBufferCentralNodes");
      cstmt = conn.prepareCall(sqlStr);
      for (int i = 0; i < arr.length; i++) {
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, arr[i]);
        cstmt.addBatch();
        // Flushes every 500 rows. For 1200 node ids, batches run after the 500th and 1000th rows,
        // and the remaining 200 go in the final flush.
        if ((i+1) % batch_no == 0) {
          cstmt.executeBatch();
        }
      }
      // With 1000 ids, both batches have already run at i = 499 and i = 999, so no trailing
      // executeBatch is needed. An empty array also skips it.
      if (arr.length % batch_no != 0) {
        cstmt.executeBatch();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferCentralLinks(long bufferId, PointOnNet[] arr,
                                               String tableName)
      throws LODNetworkException {
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, LINK_ID, PERCENTAGE) values (?, ?, ?)";
      cstmt = conn.prepareCall(sqlStr);
      for (int i = 0; i < arr.length; i++) {
        PointOnNet p = arr[i];
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, p.getLinkId());
        cstmt.setDouble(3, p.getPercentage());
        // Executed row by row, unlike the batched central-node insert.
        cstmt.execute();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferNodes(long bufferId,
                                        LongHashMap<Double> map, String tableName) 
      throws LODNetworkException {
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, NODE_ID, COST) values (?, ?, ?)";
      cstmt = conn.prepareCall(sqlStr);
      // Rows are written in whatever order the map returns its keys. Order is not preserved on
      // read either.
      long[] keys = map.keys();
      for (int i = 0; i < keys.length; i++) {
        long node = keys[i];
        double cost = ((Double)map.get(node)).doubleValue();
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, node);
        cstmt.setDouble(3, cost);
        cstmt.execute();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferLinks(long bufferId, NetworkBuffer buffer, String tableName)
                                        throws LODNetworkException {
    // With no intervals, nothing is prepared and auto-commit is left untouched.
    NetworkBuffer.LinkIntervals[] intervals = buffer.getElements().getLinkIntervals(); 
    if (intervals != null) {
      CallableStatement cstmt = null;
      boolean autoCommit = false;
      try {
        autoCommit = getAutoCommit(conn);
        conn.setAutoCommit(false);
        String sqlStr = new StringBuilder()
                        .append("insert into ")
                        .append(tableName)
                        .append(" (BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE, START_COST, END_COST) ")
                        .append(" values (?, ?, ?, ?, ?, ?)")
                        .toString();
        cstmt = conn.prepareCall(sqlStr);
        for (int i = 0; i < intervals.length; i++) {
          NetworkBuffer.LinkIntervals arr = intervals[i];
          long linkId = arr.getLink().getId();
          NetworkBuffer.DoubleInterval[] di = arr.getIntervals();
          for (int j = 0; j < di.length; j++) {
            NetworkBuffer.DoubleInterval dObj = di[j];
            double startPercentage = dObj.getStart();
            double endPercentage = dObj.getEnd();
            // Only the first cost interval returned for each link interval is stored.
            NetworkBuffer.DoubleInterval[] cost = buffer.getLinkIntervalCosts(linkId, dObj);
            double startCost = cost[0].getStart();
            double endCost = cost[0].getEnd();
            cstmt.setLong(1, bufferId);
            cstmt.setLong(2, linkId);
            cstmt.setDouble(3, startPercentage);
            cstmt.setDouble(4, endPercentage);
            cstmt.setDouble(5, startCost);
            cstmt.setDouble(6, endCost);
            cstmt.execute();
          }
        }
      } catch (Exception ex) {
        logger.error(ex);
        throw new LODNetworkException(ex);
      } finally {
        closeStatement(cstmt);
        setAutoCommit(conn, autoCommit);
      }
    }
  }
                 
  public NetworkBuffer readNetworkBuffer(long bufferId) throws LODNetworkException {
    // These names must match the ones writeNetworkBuffer builds, or the reads query tables the
    // writes never touched.
    String curTName = trimTail(metadata.getName(), 21);
    String radiusTName = curTName + "_NBR$";
    String centralNodeTName = curTName + "_NBCN$";
    String centralLinkTName = curTName + "_NBCL$";
    String nodeTName = curTName + "_NBN$";
    String linkTName = curTName + "_NBL$";

    BufferDescription desc = readNetworkBufferRadius(bufferId, radiusTName);
    NetworkBuffer buffer = new NetworkBuffer(desc.radius, desc.direction);
    // Node central points are added before link central points. This ordering matches the grouping
    // used on write, not necessarily the buffer's original order.
    long[] nodes = readNetworkBufferCentralNodes(bufferId, centralNodeTName);
    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++) {
        // A node point is rebuilt from its id alone. Link points come back with link id and
        // percentage.
        buffer.addCentralPoint(new PointOnNet(nodes[i]));
      }
    }
    PointOnNet[] links = readNetworkBufferCentralLinks(bufferId, centralLinkTName);
    if (links != null) {
      for (int i = 0; i < links.length; i++) {
        buffer.addCentralPoint(links[i]);
      }
    }
    readNetworkBufferNodes(bufferId, nodeTName, buffer, metadata);
    readNetworkBufferLinks(bufferId, linkTName, buffer, metadata);
    return buffer;
  }
  
  /**
   * Returns null when no row has this BUFFER_ID. Otherwise it returns the first matching row.
   */
  private BufferDescription readNetworkBufferRadius(long bufferId, String tableName) throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    BufferDescription desc = null;
    try {
      String sqlStr = "select radius, direction from " +
                      tableName + " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        double radius = rs.getDouble(1);
        String dir = rs.getString(2);
        // Anything other than "B", including a null DIRECTION, yields 1. This mirrors how
        // insertNetworkBufferRadius writes "F" for every direction except 2.
        int d = 1;
        if ("B".equalsIgnoreCase(dir)) {
          d = 2;
        }
        desc = new BufferDescription(radius, d);
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return desc;
  }

  private long[] readNetworkBufferCentralNodes(long bufferId, String tableName) throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // Stays null rather than an empty array when no rows match. readNetworkBuffer checks for null
    // before looping.
    long[] arr = null;
    try {
      String sqlStr = "select NODE_ID from " + tableName +
                      " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      ArrayList list = new ArrayList();
      while (rs.next()) {
        // The long is boxed into the raw list and unboxed below when copied into the array.
        list.add(rs.getLong(1));
      }
      int len = list.size();
      if (len > 0) {
        arr = new long[len];
        for (int i = 0; i < len; i++) {
          arr[i] = ((Long)list.get(i)).longValue();
        }
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }       
    return arr;
  }
  
  private PointOnNet[] readNetworkBufferCentralLinks(long bufferId, String tableName)
                                                     throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // Null when no central link rows exist for the buffer, matching readNetworkBufferCentralNodes.
    PointOnNet[] arr = null;
    try {
      String sqlStr = "select LINK_ID, PERCENTAGE from " + tableName +
                      " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      ArrayList list = new ArrayList();
      while (rs.next()) {
        list.add(new PointOnNet(rs.getLong(1), rs.getDouble(2)));
      }
      int len = list.size();
      if (len > 0) {
        arr = new PointOnNet[len];
        for (int i = 0; i < len; i++) {
          arr[i] = (PointOnNet)list.get(i);
        }
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return arr;
  }
}
