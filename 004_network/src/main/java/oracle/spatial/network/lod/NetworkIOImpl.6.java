package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * API for low level IO operations on multi-level bidirected and directed
 * networks.
 */
class NetworkIOImpl implements NetworkIO
{
  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

  private double geometryTolerance = 1e-06;
  private NetworkMetadata metadata = null;
  private Connection conn = null;

  // default for reading partitions from blobs
  private boolean readFromBlob = false;

  /**
   * Bundles the paths built by readSpatialPathsAndLinkGeoms with the link geometry map they were
   * built from. linkGeoms is null or empty when the paths were built from node geometries alone.
   */
  private static class SpatialPathsAndLinkGeoms
  {
    SpatialPath[] spatialPaths;
    HashMap<Long, JGeometry> linkGeoms;

    private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, HashMap<Long, JGeometry> linkGeoms)
    {
      this.spatialPaths = spatialPaths;
      this.linkGeoms = linkGeoms;
    }
  }
 
  /**
   * Reads the links of all given paths and returns them keyed by link ID. A link shared by several
   * paths appears once, and null entries returned by the read are skipped, so the map can hold
   * fewer entries than there are link IDs.
   */
  private LongHashMap<LogicalLink> readPathLinks(LogicalPath[] paths,
				   LODUserDataIO[] userDataIOs,
                                   boolean spatial) throws LODNetworkException
  {
    long[] pathLinkIds = AnalysisUtility.getPathLinkIds(paths);
    LogicalLink[] links;

    // The spatial flag selects between plain logical links and links that also carry geometry.
    if (! spatial)
    {
      links = readLogicalLinks(pathLinkIds, userDataIOs);
    }
    else
    {
      links = readSpatialLinks(pathLinkIds, userDataIOs);
    }

    LongHashMap<LogicalLink> map = 
	new LongHashMap<LogicalLink>(links.length);

    for(int i = 0; i < links.length; i++)
    {
      if(links[i] != null)
        map.put(links[i].getId(), links[i]);
    }

    return map;
  }

 /*
  * Return SpatialPartition object of the specific partition for the given network.
  * The geometry information in the returned partition is read for, or computed
  * from, the partition's nodes and links.
  *
  * @param partitionId   The ID of the partition
  * @param linkLevel     Specifies which links to use - only the links of a 
  *                      specific LOD level are used.
  * @param withUserData  if <b>true</b>, all user data will be included with the partition.
  *
  */
  public SpatialPartition readSpatialPartition(int partitionId,
				     int linkLevel,
                                     boolean withUserData) throws LODNetworkException
  {
    // Uses the instance default for readFromBlob, which starts as false.
    return readSpatialPartition(partitionId, linkLevel, withUserData, readFromBlob);
  }

 /*
  * Return SpatialPartition object of the specific partition for the given network.
  * The geometry information in the returned partition is read for, or computed
  * from, the partition's nodes and links.
  *
  * @param partitionId   The ID of the partition
  * @param linkLevel     Specifies which links to use - only the links of a 
  *                      specific LOD level are used.
  * @param withUserData  if <b>true</b>, all user data will be included with the partition.
  * @param readFromBlob If true, read the entire partition from blob
  */
  public SpatialPartition readSpatialPartition(int partitionId,
				     int linkLevel,
                                     boolean withUserData,
                                     boolean readFromBlob) throws LODNetworkException
  {
    LogicalPartition partition = readLogicalPartition(partitionId, linkLevel, withUserData, readFromBlob);

    return readSpatialPartition(partition);
  }

 /*
  * Return SpatialPartition object of the specific partition for the given network.
  * The geometry information in the returned partition is read for, or computed
  * from, the partition's nodes and links.
  *
  * @param partitionId   The ID of the partition
  * @param linkLevel     Specifies which links to use - only the links of a 
  *                      specific LOD level are used.
  * @param categories    The categories to retrieve
  *
  */
  public SpatialPartition readSpatialPartition(int partitionId,
				     int linkLevel,
                                     int[] categories) throws LODNetworkException
  {
    // Uses the instance default for readFromBlob, which starts as false.
    return readSpatialPartition(partitionId, linkLevel, categories, readFromBlob);
  }

 /*
  * Return SpatialPartition object of the specific partition for the given network.
  * The geometry information in the returned partition is read for, or computed
  * from, the partition's nodes and links.
  *
  * @param partitionId   The ID of the partition
  * @param linkLevel     Specifies which links to use - only the links of a 
  *                      specific LOD level are used.
  * @param categories    The categories to retrieve
  * @param readFromBlob If true, read the entire partition from blob
  */
  public SpatialPartition readSpatialPartition(int partitionId, 
                                     int linkLevel, 
                                     int[] categories,
                                     boolean readFromBlob) throws LODNetworkException
  {
    LogicalPartition partition = readLogicalPartition(partitionId, linkLevel, categories, readFromBlob);

    return readSpatialPartition(partition);
  }

  /**
   * Builds a spatial copy of a logical partition. If only one of the node or link geometry sets
   * exists in the database, the other is derived from it. If neither exists, an exception is
   * thrown. A partition with no nodes and no links also throws, because both reads return null for
   * empty ID lists.
   */
  public SpatialPartition readSpatialPartition(LogicalPartition partition) throws LODNetworkException
  {
    long[] nodeIds = partition.getNodeIds();
    HashMap nodeGeoms = readNodeGeometries(nodeIds);

    long[] linkIds = partition.getLinkIds();
    HashMap linkGeoms = readLinkGeometries(linkIds);

    // Both maps are null only when there are no IDs or no geometry column is configured. A
    // configured column with no matching rows gives an empty map, not null, so nothing is derived
    // in that case.
    if (nodeGeoms == null && linkGeoms == null)
    {
      throw new LODNetworkException ("No geometry information is associated to the logical network");
    }

    /* generate geoms that are not in the database */
    if (nodeGeoms == null && linkGeoms != null)
    {
      nodeGeoms = computeNodeGeomFromLinkGeom(partition, linkGeoms);
    }
    else if (nodeGeoms != null && linkGeoms == null)
    {
      linkGeoms = computeLinkGeomFromNodeGeom(partition, nodeGeoms);
    }

    SpatialPartition spatialPartition = LODNetworkFactory.createSpatialPartition(partition.getName(),
                                          partition.getPartitionId(), 
                                          partition.getNumberOfInternalNodes(),
                                          partition.getNumberOfExternalNodes(),
                                          partition.getNumberOfInternalLinks(),
                                          partition.getNumberOfBoundaryLinks());

    // Nodes must be added before links, because each link looks up its start and end
    // SpatialNetNode in spatialPartition. A node with no geometry entry gets a null geometry.
    for (int i = 0; i < nodeIds.length; i++)
    {
      LogicalNetNode node = partition.getNode(nodeIds[i]);

      spatialPartition.addNode(
        new SpatialNetNodeImpl(node.getId(), 
                               (int) 0,
                               node.getCost(),
                               node.isActive(),
                               node.getMaxLinkLevel(),
                               node.getNumberOfInLinks(),
                               node.getNumberOfOutLinks(),
                               (JGeometry) nodeGeoms.get(nodeIds[i]),
                               node.getCategorizedUserData()),
        partition.getNodePartitionId(nodeIds[i]));
    }

    for (int i = 0; i < linkIds.length; i++)
    {
      LogicalNetLink link = partition.getLink(linkIds[i]);

      // The cast relies on every node added above being a SpatialNetNodeImpl.
      SpatialNetNode startNode = 
        (SpatialNetNode) spatialPartition.getNode(link.getStartNode().getId());

      SpatialNetNode endNode = 
        (SpatialNetNode) spatialPartition.getNode(link.getEndNode().getId());

      spatialPartition.addLink(
         new SpatialNetLinkImpl(link.getId(),
                                link.getLevel(),
                                startNode,
                                endNode,
                                link.getCost(),
                                link.isBidirected(),
                                link.isActive(),
                                (JGeometry) linkGeoms.get(linkIds[i]),
                                link.getCategorizedUserData()));
    }

    return spatialPartition;
  }

  /**
   * Derives a point geometry for each node from the first in-link, or, when there is none, from
   * the first out-link. A node that has neither gets no entry, so its geometry later reads as
   * null. Every link used here needs an entry in linkGeoms.
   */
  private HashMap<Long, JGeometry> computeNodeGeomFromLinkGeom(LogicalPartition partition, HashMap<Long, JGeometry> linkGeoms)
  {
    LogicalNetNode[] nodes = partition.getNodes();

    HashMap<Long, JGeometry> result = new HashMap<Long, JGeometry>(nodes.length);

    for (int i = 0; i < nodes.length; i++)
    {
      LogicalNetNode node = nodes[i];
      LogicalNetLink[] inLinks = node.getInLinks(false);
      LogicalNetLink link;
      JGeometry linkGeom;
      JGeometry nodeGeom;
      double[] lastPoint;

      if (inLinks != null && inLinks.length > 0)
      {
        link = inLinks[0];
        linkGeom = linkGeoms.get(link.getId());

        // An in-link does not always end at this node, for example a bidirected link. So the
        // link's end node is checked: the node takes the last point when it is the end node,
        // otherwise the first point.
        if (link.getEndNode().getId() == node.getId())
        {
          lastPoint = linkGeom.getLastPoint();
        }
        else
        {
          lastPoint = linkGeom.getFirstPoint();
        }

        // The point keeps the link geometry's dimensions and SRID, so node and link geometries
        // stay in the same coordinate system.
        nodeGeom = JGeometry.createPoint(lastPoint, linkGeom.getDimensions(), linkGeom.getSRID());

        result.put(node.getId(), nodeGeom);
      }
      else
      {
        LogicalNetLink[] outLinks = node.getOutLinks(false);

        if (outLinks != null && outLinks.length > 0)
        {
          link = outLinks[0];
          linkGeom = linkGeoms.get(link.getId());

          if (link.getEndNode().getId() == node.getId())
          {
            lastPoint = linkGeom.getLastPoint();
          }
          else
          {
            lastPoint = linkGeom.getFirstPoint();
          }

          nodeGeom = JGeometry.createPoint(lastPoint, linkGeom.getDimensions(), linkGeom.getSRID());

          result.put(node.getId(), nodeGeom);
        }
      }
    }

    return result;
  }

  /**
   * Derives a geometry for each link by connecting the start node's point to the end node's point.
   * The start point comes first, so the geometry follows the link's direction.
   */
  private HashMap<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition partition, HashMap<Long, JGeometry> nodeGeoms)
  {
    LogicalNetLink[] links = partition.getLinks();

    HashMap<Long, JGeometry> result = new HashMap<Long, JGeometry>(links.length);

    for (int i = 0; i < links.length; i++)
    {
      LogicalNetLink link = links[i];
      long startNodeId = link.getStartNode().getId();
      long endNodeId = link.getEndNode().getId();

      JGeometry[] points = new JGeometry[2];

      points[0] = nodeGeoms.get(startNodeId);
      points[1] = nodeGeoms.get(endNodeId);
      
      JGeometry linkGeom = JGeometryUtility.connectPoints(points);
      result.put(link.getId(), linkGeom);
    }

    return result;
  }

 /*
  * Returns a single MBR geometry of the nodes
  * of the specified network partition at the given link level
  */
  public JGeometry readSpatialPartitionMBR(int partitionId,
		  			   int linkLevel)
                                          throws LODNetworkException
  {
    // Levels below 1 are clamped to 1. For example, 0 and -3 both read level 1.
    if (linkLevel < 1)
    {
      linkLevel = 1;
    }

    JGeometry mbr = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      String srcTbl = metadata.getNodeGeomMetadata().getTableName(true);
      String partTbl = metadata.getPartitionTableName(true);
      String geomCol = metadata.getNodeGeomMetadata().getColumnName();


      // Only SDO_POINT coordinates are aggregated, so the MBR covers nodes stored as point
      // geometries. Without GROUP BY, the aggregate always yields one row. When no nodes match,
      // MIN and MAX are NULL and getDouble returns 0, so the MBR becomes (0,0,0,0).
      String query = "SELECT MIN(n." + geomCol + ".SDO_POINT.X) MIN_X, " +
                     "MIN(n." + geomCol + ".SDO_POINT.Y) MIN_Y, " +
                     "MAX(n." + geomCol + ".SDO_POINT.X) MAX_X, " +
                     "MAX(n." + geomCol + ".SDO_POINT.Y) MAX_Y  " +
                     "FROM " + srcTbl + " n, " + partTbl + " p " +
                     "WHERE n.NODE_ID = p.NODE_ID " +
                     "AND p.PARTITION_ID = ? " +
                     "AND p.LINK_LEVEL = ?";

      logger.debug("Query String: " + query + "[" + partitionId + "]", "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
      ps = conn.prepareStatement(query);
      // Bind order follows the placeholders: partition ID first, then link level.
      ps.setInt(1, partitionId);
      ps.setInt(2, linkLevel);

      rs = ps.executeQuery();

      if (rs.next())
      {
        double minX = rs.getDouble(1);
        double minY = rs.getDouble(2);
        double maxX = rs.getDouble(3);
        double maxY = rs.getDouble(4);

        mbr  = new JGeometry(minX, minY, maxX, maxY, metadata.getNodeGeomMetadata().getSrid());
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(ps);
    }

    return mbr;
  }

 /*
  * Returns a map of the individual MBRs of the partitions at the given
  * link level; key is the partition ID whereas the value is the JGeometry
  * object of its MBR.
  */
  public LinkedHashMap<Integer, JGeometry> readSpatialPartitionMBRs(int linkLevel)
                                          throws LODNetworkException
  {
    // Levels below 1 are clamped to 1, as in readSpatialPartitionMBR.
    if (linkLevel < 1)
    {
      linkLevel = 1;
    }

    // A LinkedHashMap keeps the ORDER BY PARTITION_ID order when the map is iterated. Partitions
    // with no nodes at this level have no entry.
    LinkedHashMap<Integer, JGeometry> mbrs = new LinkedHashMap<Integer, JGeometry>();

    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {

      String srcTbl = metadata.getNodeGeomMetadata().getTableName(true);
      String partTbl = metadata.getPartitionTableName(true);
      String geomCol = metadata.getNodeGeomMetadata().getColumnName();


      String query = "SELECT p.PARTITION_ID, MIN(n." + geomCol + ".SDO_POINT.X) MIN_X, " +
                     "MIN(n." + geomCol + ".SDO_POINT.Y) MIN_Y, " +
                     "MAX(n." + geomCol + ".SDO_POINT.X) MAX_X, " +
                     "MAX(n." + geomCol + ".SDO_POINT.Y) MAX_Y  " +
                     "FROM " + srcTbl + " n, " + partTbl + " p " +
                     "WHERE n.NODE_ID = p.NODE_ID " +
                     "AND p.LINK_LEVEL = ? " +
                     "GROUP BY p.PARTITION_ID " +
                     "ORDER BY p.PARTITION_ID";

      logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
      ps = conn.prepareStatement(query);
      ps.setInt(1, linkLevel);

      rs = ps.executeQuery();

      while (rs.next())
      {
        int partitionId  = rs.getInt(1);
        double minX 	 = rs.getDouble(2);
        double minY 	 = rs.getDouble(3);
        double maxX 	 = rs.getDouble(4);
        double maxY 	 = rs.getDouble(5);
        JGeometry mbr    = new JGeometry(minX, minY, maxX, maxY, metadata.getNodeGeomMetadata().getSrid());

        mbrs.put(partitionId, mbr);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(ps);
    }

    return mbrs;
  }

  /*
   * Read a spatial basic network from the given logical network.
   */
  public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork network) throws LODNetworkException
  {
    // Node geometries are optional here. If no geometry column is configured, nodes and links are
    // created with null geometries instead of failing.
    long[] nodeIds = network.getNodeIds();
    HashMap nodeGeoms = readNodeGeometries(nodeIds);

    SpatialBasicNetwork spatialNetwork = LODNetworkFactory.createSpatialBasicNetwork(
        network.getName(),
        network.getNumberOfNodes(),
        network.getNumberOfLinks());

    for (int i = 0; i < nodeIds.length; i++)
    {
      LogicalNetNode node = network.getNode(nodeIds[i]);
      JGeometry geometry;

      if (nodeGeoms != null)
      {
        geometry = (JGeometry) nodeGeoms.get(nodeIds[i]);
      }
      else
      {
        geometry = null;
      }

      // In and out link counts are set to 0 and no user data is copied. Only the structure and
      // geometry are carried over.
      spatialNetwork.addNode(
        new SpatialNetNodeImpl(node.getId(), 
                               node.getPartitionId(),
                               node.getCost(),
                               node.isActive(),
                               node.getMaxLinkLevel(),
                               0, 
                               0,
                               geometry,
                               (CategorizedUserData) null));
    }

    // Links are added after all nodes, because each link looks up its end nodes in spatialNetwork.
    long[] linkIds = network.getLinkIds();
    HashMap linkGeoms = readLinkGeometries(linkIds);

    for (int i = 0; i < linkIds.length; i++)
    {
      LogicalNetLink link = network.getLink(linkIds[i]);
      JGeometry geometry;

      if (linkGeoms != null)
      {
        geometry = (JGeometry) linkGeoms.get(linkIds[i]);
      }
      else
      {
        geometry = null;
      }

      spatialNetwork.addLink(
          new SpatialNetLinkImpl(link.getId(),
                                 link.getLevel(),
                                 (SpatialNetNode) spatialNetwork.getNode(link.getStartNode().getId()),
                                 (SpatialNetNode) spatialNetwork.getNode(link.getEndNode().getId()),
                                 link.getCost(),
                                 link.isBidirected(),
                                 link.isActive(),
                                 geometry,
                                 (CategorizedUserData) null));
    }

    return spatialNetwork;
  }

  /*
   * Read a single spatial link from the given network
   */
  public SpatialLink readSpatialLink(long linkId, boolean userData)
      throws LODNetworkException
  {
    // Returns the first element of the array, which can be null if the link is not found.
    return readSpatialLinks(new long[] {linkId}, userData)[0];
  }

  /*
   * Read spatial (including geometries) links from the given network
   */
  public SpatialLink[] readSpatialLinks(long[] linkIds, boolean userData)
                                       throws LODNetworkException
  {
    int[] categories = null;

    // A null categories array means no user data is requested.
    if (userData)
      categories = getAllUserDataCategories();

    return readSpatialLinks(linkIds, categories);

  }

  /*
   * Read a single spatial link from the given network, including the
   * associated user data specified by the given user data categories
   */
  public SpatialLink readSpatialLink(long linkId, int[] categories)
                                    throws LODNetworkException
  {

    return readSpatialLinks(new long[] {linkId}, categories)[0];
  }

  /*
   * Read spatial (including geometries) links from the given network, including
   * associated user data specified by the given user data categories
   */
  public SpatialLink[] readSpatialLinks(long[] linkIds, int[] categories)
                                       throws LODNetworkException
  {
    LODUserDataIO[] userDataIOs = getUserDataIOs(categories);

    return readSpatialLinks(linkIds, userDataIOs);
  }

  /*
   * Read spatial (including geometries) links from the given network, including
   * associated user data read by the given user data IOs
   */
  public SpatialLink[] readSpatialLinks(long[] linkIds, LODUserDataIO[] userDataIOs)
                                       throws LODNetworkException
  {
    return readSpatialLinksNoCache(linkIds, userDataIOs);
  }

  protected SpatialLink[] readSpatialLinksNoCache(long[] linkIds, LODUserDataIO[] userDataIOs)
                                       throws LODNetworkException
  {
    // The true flag requests spatial links. The cast below depends on it. Null entries stay null.
    LogicalLink[] logLinks = readLinks(linkIds, userDataIOs, true);

    SpatialLink[] links = new SpatialLink[logLinks.length];

    for (int i = 0; i < logLinks.length; i++)
      links[i] = (SpatialLink) logLinks[i];

    return links;
  }

  /*
   * Read a single spatial node from the given network
   */
  public SpatialNode readSpatialNode(long nodeId, boolean userData)
      throws LODNetworkException
  {
    return readSpatialNodes(new long[] {nodeId}, userData)[0];
  }

  /*
   * Read spatial (including geometries) nodes from the given network
   */
  public SpatialNode[] readSpatialNodes(long[] nodeIds, boolean userData)
                                       throws LODNetworkException
  {
    int[] categories = null;

    if (userData)
      categories = getAllUserDataCategories();

    return readSpatialNodes(nodeIds, categories);

  }

  /*
   * Read a single spatial node from the given network, including the
   * associated user data specified by the given user data categories
   */
  public SpatialNode readSpatialNode(long nodeId, int[] categories)
                                    throws LODNetworkException
  {

    return readSpatialNodes(new long[] {nodeId}, categories)[0];
  }

  /*
   * Read spatial (including geometries) nodes from the given network, including
   * associated user data specified by the given user data categories
   */
  public SpatialNode[] readSpatialNodes(long[] nodeIds, int[] categories)
                                       throws LODNetworkException
  {
    LODUserDataIO[] userDataIOs = null;

    // Null or empty categories skip the user data lookup and pass null IOs. The link and path
    // variants always call getUserDataIOs.
    if (categories != null && categories.length > 0)
      userDataIOs = getUserDataIOs(categories);

    return readSpatialNodes(nodeIds, userDataIOs);
  }

  /*
   * Read spatial (including geometries) nodes from the given network, including
   * associated user data read by the given user data IOs
   */
  public SpatialNode[] readSpatialNodes(long[] nodeIds, LODUserDataIO[] userDataIOs)
                                       throws LODNetworkException
  {
    return readSpatialNodesNoCache(nodeIds, userDataIOs);
  }

  protected SpatialNode[] readSpatialNodesNoCache(long[] nodeIds, LODUserDataIO[] userDataIOs)
                                       throws LODNetworkException
  {
    // The true flag requests spatial nodes. The cast below depends on it.
    LogicalNode[] logNodes = readNodes(nodeIds, userDataIOs, true);

    SpatialNode[] nodes = new SpatialNode[logNodes.length];

    for (int i = 0; i < logNodes.length; i++)
      nodes[i] = (SpatialNode) logNodes[i];

    return nodes;
  }

  /*
   * Read a single spatial path from the given network
   */
  public SpatialPath readSpatialPath(long pathId, boolean userData)
      throws LODNetworkException
  {
    return readSpatialPaths(new long[] {pathId}, userData)[0];
  }

  /*
   * Read spatial (including geometries) paths from the given network
   */
  public SpatialPath[] readSpatialPaths(long[] pathIds, boolean userData)
                                       throws LODNetworkException
  {
    int[] categories = null;

    if (userData)
      categories = getAllUserDataCategories();

    return readSpatialPaths(pathIds, categories);

  }

  /*
   * Read a single spatial path from the given network, including the
   * associated user data specified by the given user data categories
   */
  public SpatialPath readSpatialPath(long pathId, int[] categories)
                                    throws LODNetworkException
  {

    return readSpatialPaths(new long[] {pathId}, categories)[0];
  }

  /*
   * Read spatial (including geometries) paths from the given network, including
   * associated user data specified by the given user data categories
   */
  public SpatialPath[] readSpatialPaths(long[] pathIds, int[] categories)
                                       throws LODNetworkException
  {
    LODUserDataIO[] userDataIOs = getUserDataIOs(categories);

    return readSpatialPaths(pathIds, userDataIOs);

  }

  /*
   * Read spatial (including geometries) paths from the given network, including
   * associated user data read by the given user data IOs
   */
  public SpatialPath[] readSpatialPaths(long[] pathIds, LODUserDataIO[] userDataIOs)
                                       throws LODNetworkException
  {
    // The true flag requests spatial paths. The cast below depends on it.
    LogicalPath[] logPaths = readPaths(pathIds, userDataIOs, true);

    SpatialPath[] paths = new SpatialPath[logPaths.length];

    for (int i = 0; i < logPaths.length; i++)
      paths[i] = (SpatialPath) logPaths[i];

    return paths;
  }

  public SpatialPath readSpatialPath(LogicalPath path) throws LODNetworkException
  {
    return readSpatialPaths(new LogicalPath[] {path})[0];
  }

  public SpatialPath[] readSpatialPaths(LogicalPath[] paths)
        throws LODNetworkException
  {
    // Uses the instance tolerance, 1e-06 by default, when joining link geometries into a path
    // geometry.
    return readSpatialPaths(paths, this.geometryTolerance);
  }

  private SpatialPath[] readSpatialPaths(LogicalPath[] paths, double tolerance)
        throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms(paths, tolerance).spatialPaths;
  }

  /**
   * Builds one geometry per path. If link geometries exist, the path's links are chained, anchored
   * at the start node's point, within the given tolerance. Otherwise the points of all path nodes
   * are connected in order. An empty paths array gives no node IDs, hence null nodeGeoms, and so
   * throws.
   */
  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms(LogicalPath[] paths,
							   double tolerance)
	throws LODNetworkException
  {
    HashMap<Long, JGeometry> linkGeoms = 
	readLinkGeometries(getLinkIds(paths));

    HashMap<Long, JGeometry> nodeGeoms = null;

    long[] nodeIds;
    // Only the start node geometry anchors the link-based computation. The end node IDs are read
    // with it, and reading just these endpoints avoids fetching every node on the path.
    if(linkGeoms != null && linkGeoms.size() > 0)
    {
      nodeIds = getStartEndNodeIds(paths); // only start/end points are needed
    }
    else
    {
      nodeIds = getNodeIds(paths);  // all path nodes when no link geometries exist
    }

    nodeGeoms = readNodeGeometries(nodeIds);

    // Thrown when no node geometry column is configured or there are no node IDs. Missing rows
    // give an empty map instead and do not reach this check.
    if (nodeGeoms == null)
    {
      throw new LODNetworkException ("Geometry information cannot be found for the nodes.");
    }

    SpatialPath[] results = new SpatialPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      LogicalPath path = paths[i];
      JGeometry geometry;
      if (linkGeoms == null || linkGeoms.size() <= 0)
      {
         geometry = JGeometryUtility.computePathGeometryFromNodes(path.getNodeIds(), nodeGeoms);
      }
      else
      {
         JGeometry startNodeGeometry = (JGeometry) nodeGeoms.get(path.getStartNodeId());
         geometry = JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(), linkGeoms, startNodeGeometry,
                                                        tolerance);
      }

      results[i] = new SpatialPathImpl(path.getLinkIds(), path.getNodeIds(), 
                                path.getCosts(), 
                                geometry, 
                                (CategorizedUserData) null);
    }

    return new SpatialPathsAndLinkGeoms(results, linkGeoms);
  }


  private long[] getStartEndNodeIds(LogicalPath[] paths)
  {
    // Capacity is two per path, one start and one end. The set removes endpoints shared by several
    // paths, so each is read once.
    LongHashSet madSet = new LongHashSet(paths.length *2);

    for (int i = 0; i < paths.length; i++)
    {
      madSet.add(paths[i].getStartNodeId());
      madSet.add(paths[i].getEndNodeId());
    }

    return madSet.toArray();
  }

  private long[] getLinkIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, true);
  }

  private long[] getNodeIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, false);
  }

  /**
   * Collects the distinct link or node IDs of all paths. Duplicates across or within paths are
   * read only once.
   */
  private long[] getLinkOrNodeIds(LogicalPath[] paths, boolean linkIdsWanted)
  {
    LongHashSet idSet = new LongHashSet();

    for (int i = 0; i < paths.length; i++)
    {
      long[] ids;

      if (linkIdsWanted)
      {
        ids = paths[i].getLinkIds();
      }
      else
      {
        ids = paths[i].getNodeIds();
      }

      for (int j = 0; j < ids.length; j++)
      {
        idSet.add(ids[j]);
      }
    }

    return idSet.toArray();
  }

  /*
   * Read node geometries
   */
  private HashMap<Long, JGeometry> readNodeGeometries(long[] nodeIds) throws LODNetworkException
  {
    // Returns null, not an empty map, for missing IDs or when no node geometry column is
    // configured. Callers treat null as "no geometry available".
    if (nodeIds == null || nodeIds.length == 0)
      return null;

    if(metadata.getNodeGeomMetadata().getColumnName() != null)
    {
      return readGeometries(metadata.getNodeGeomMetadata().getTableName(true),
                            metadata.getNodeGeomMetadata().getColumnName(),
                            "NODE_ID",
                            nodeIds);
    }

    return null;
  }

  /*
   * Read link geometries
   */
  private HashMap<Long, JGeometry> readLinkGeometries(long[] linkIds) throws LODNetworkException
  {
    // Returns null, not an empty map, for missing IDs or when no link geometry column is
    // configured. Callers treat null as "no geometry available".
    if (linkIds == null || linkIds.length == 0)
      return null;

    String linkGeomColName = metadata.getLinkGeomMetadata().getColumnName();

    if(linkGeomColName != null)
    {
      return readGeometries(metadata.getLinkGeomMetadata().getTableName(true),
                            linkGeomColName,
                            "LINK_ID",
                            linkIds);
    }

    return null;
  }

  /**
   * Read geometries of specified IDs from the specified table using the
   * specified ID column and SDO_GEOMETRY column.
   *
   * @param geomTableName name of table to query
   * @param geomColName name of SDO_GEOMETRY column in geomTableName
   * @param idColName name of ID column in geomTableName
   * @param ids  IDs of geometries to return
   *
   * @return  hash map of IDs and corresponding JGeometry objects
   *
   * @throws LODNetworkException if the operation cannot be completed
   *
   * @see oracle.spatial.geometry.JGeometry
   * @see java.util.HashMap
   */
  private HashMap<Long, JGeometry> readGeometries(String geomTableName,
                                             String geomColName,
                                             String idColName,
                                             long[] ids)
                                             throws LODNetworkException
  {

    PreparedStatement ps = null;
    ResultSet rs = null;

    // Keys are Long values autoboxed from getLong. Callers' get calls with long IDs box the same
    // way and so find these entries.
    HashMap geoms = new HashMap(ids.length);

    try
    {
      String columnList = idColName + ", " + geomColName;
      // The "a" prefix must match the table alias passed to prepareIDListStatement.
      String exprForIdColumn = "a." + idColName;

      ps =
          QueryUtility.prepareIDListStatement(conn, geomTableName, "a",
                                              columnList,
                                              exprForIdColumn,
                                              ids, null, null);

      rs = ps.executeQuery();

      Object geom;
      while (rs.next())
      {
        // Columns come back in columnList order: the ID first, then the geometry.
        long id = rs.getLong(1);

        geom = rs.getObject(2);
        // Rows with a NULL geometry are skipped, so the ID has no entry and lookups return null.
        if (geom != null)
        {
          JGeometry geometry = JGeometry.load(JDBCUtil.getOracleSTRUCT(geom));

          geoms.put(id, geometry);

          // full geometries are logged only at the most detailed level
          if (logger.getLevel() == 0)
          {
            logger.finest("link " + id + " geom: " + geometry.toStringFull());
          }
        }
      }

    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(ps);
    }

    return geoms;
  }

}
