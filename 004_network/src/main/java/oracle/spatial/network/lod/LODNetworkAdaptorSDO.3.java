package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * Reads LOD network nodes, links, paths and sub paths from the network's tables through conn.
 * LINK_LEVEL, BIDIRECTED and ACTIVE are optional columns, and defaults apply when they are absent.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
  /**
   * A logger for this class
   */
  private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private Connection conn;

  /**
   * Reads up to limit nodes in no particular order. A level of 1 or less ignores levels. A higher
   * level keeps only nodes that are endpoints of links at that level or above.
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
      if( costColumn != null ) 
        costColumn = "n." + costColumn;

      // Optional columns are probed on every call, so the query adapts to tables without them.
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

        // The join yields one row per matching link end, so ROWNUM counts joined rows rather than
        // distinct nodes. A node on several qualifying links repeats, the map keeps one copy, and
        // fewer than limit nodes can come back.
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

      nodeMap = new LongHashMap<LogicalNode>(limit);
      while( rs.next() ) 
      {
        int pos = 0;
        long nodeId = rs.getLong( ++pos );            // NODE_ID
        // Columns are read strictly by position, in the order they were appended to the select
        // list: id, cost, then optional ACTIVE. If no cost column is configured, concatenation
        // puts the SQL literal null here, and getDouble reads it as 0.
        double cost = rs.getDouble( ++pos );
        boolean active = true;
        if( isActiveColumnExisting )
        {
          String activeStr = rs.getString( ++pos );   // ACTIVE
          // Only "N", in any case, deactivates. A null or any other value leaves the element
          // active.
          if( "N".equalsIgnoreCase(activeStr) ) 
            active = false;
        }
        LogicalNode node = new LogicalNodeImpl(nodeId,cost, active, 1,(CategorizedUserData) null);
        nodeMap.put(node.getId(), node);
      }
      readUserData(nodeMap, nodeMap.keys(), udioList, "NODE");

      // Array order follows the map's iteration, not the row order of the query.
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
   * Reads up to limit links in no particular order. LINK_LEVEL is filtered only when level is
   * above 1. LINK_LEVEL, BIDIRECTED and ACTIVE are selected only if the table has them.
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
        // A table without LINK_LEVEL treats every link as level 1.
        int linkLevel = 1;
        int shape_id = 0;
        boolean bidirected;
        boolean active = true;

        if( isLevelColumnExisting )
          linkLevel = rs.getInt( ++pos );

        if( isBidirectedColumnExisting )
        {
          String biStr = rs.getString( ++pos );
          // Only "Y", in any case, marks a link as bidirected. Null or any other value means one
          // way.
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
      // The result set is released before user data is read, so it is not held open during the
      // user data reads.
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

  public LogicalLink [] readLogicalLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList) throws LODNetworkException 
  {
    return readLinks(metadata,linkIds,udioList,false); // false=not spatial
  }

  /*
   * Read logical or spatial links data from database
   */
  private LogicalLink[] readLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException 
  {
    // A null id array returns null, and an empty one returns an empty array without touching the
    // database.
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
      if( isSpatial ) 
        columns += ", " + geomColumn;

      stmt = QueryUtility.prepareIDListStatement(conn, tableName, "l", columns, "l.LINK_ID", linkIds, null, null );

      rs = stmt.executeQuery();

      while( rs.next() ) 
      {
        // Positions must follow the select-list order exactly: id, start, end, cost, then
        // LINK_LEVEL, BIDIRECTED and ACTIVE only if present, then geometry. Reordering the appends
        // without changing these reads shifts every later column.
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
          Object geomObj = rs.getObject(++pos);
          // A null geometry column leaves the geometry null rather than failing.
          if( geomObj != null ) 
            geom = JGeometry.load( JDBCUtil.getOracleSTRUCT(geomObj) );

          linkImpl = new SpatialLinkImpl(linkId, linkLevel, startNodeId, endNodeId, cost, bidirected, active, geom, (CategorizedUserData) null);
        }
        else
          linkImpl = new LogicalLinkImpl( linkId, linkLevel, startNodeId, endNodeId, cost, bidirected, active, (CategorizedUserData) null);

        linkMap.put( linkId, linkImpl );
      }
      // User data is requested for all asked-for ids, including ones with no row in the table,
      // whereas the arbitrary readers pass only the ids actually found.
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
    // Only null is short-circuited here; an empty array still goes through the query path.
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

        // Each path row costs two further queries, one for its link ids and one for the links
        // themselves.
        long[] linkIds = readLinkIdsOnPath(metadata, pathId);
        long[] nodeIds = readNodeIdsOnPath(metadata, linkIds, startNodeId);
        // The single cost slot holds the path's total stored cost.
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
   * Reads sub paths by id. The output array is parallel to the input, with null for ids that have
   * no row.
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
   * Builds the node sequence of a path from its ordered link ids and start node. The result has
   * one more entry than there are links. An empty link list gives just the start node.
   */
  private long[] readNodeIdsOnPath(NetworkMetadata metadata, long[] linkIds, long startNodeId) throws LODNetworkException
  {
    LogicalLink[] links = readLogicalLinks( metadata, linkIds, null );

    long[] nodeIds = new long[links.length+1];
    nodeIds[0] = startNodeId;

    for( int i = 0; i < links.length; i++ )
    {
      LogicalLink link = links[i];

      long startId = link.getStartNodeId();
      // The links in a path may be walked against their stored direction, so the next node is
      // whichever end is not the current node. For example, with start 5 and links (5→8) then
      // (9→8), the result is 5, 8, 9.
      if( startId == nodeIds[i] )
        nodeIds[i+1] = link.getEndNodeId();
      else
        nodeIds[i+1] = startId;
    }

    return nodeIds;
  }

  /**
   * Returns the link ids of one path in SEQ_NO order. A path with no path-link rows gives an empty
   * array.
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

      // ORDER BY SEQ_NO keeps links in travel order; readNodeIdsOnPath depends on that order to
      // chain nodes.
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
   * Spatial variant of readLogicalLinks that also loads each link's geometry.
   */
  public SpatialLink[] readSpatialLinks(NetworkMetadata metadata, long[] linkIds, LODUserDataIO[] udioList)  throws LODNetworkException 
  {
    LogicalLink[] links = readLinks(metadata, linkIds,udioList,true);
    // The cast holds because readLinks with isSpatial true builds only SpatialLinkImpl. Null
    // entries for missing ids stay null.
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
   * Reads nodes by id, with geometry when isSpatial is true. Every node is created at level 1.
   */
  private LogicalNode[] readNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] udioList, boolean isSpatial) throws LODNetworkException 
  {
    // A null id array returns null, and an empty one returns an empty array without touching the
    // database.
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
   * Spatial variant of readLogicalNodes that also loads each node's geometry.
   */
  public SpatialNode[] readSpatialNodes(NetworkMetadata metadata, long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException 
  {
    LogicalNode[] nodes = readNodes(metadata, nodeIds, userDataIOs, true);

    // The cast holds because readNodes with isSpatial true builds only SpatialNodeImpl. Null
    // entries for missing ids stay null.
    SpatialNode[] snodes = new SpatialNode[nodes.length];
    for( int i=0; i<nodes.length; i++ )
      snodes[i] = (SpatialNode)nodes[i];

    return snodes;
  } 
}
