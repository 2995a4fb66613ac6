package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

class NetworkIOImpl implements NetworkIO {

  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

  /**
   * Pairs the spatial paths with the link geometries keyed by link id, so subpath clipping can
   * locate each link's part of a path geometry.
   */
  private static class SpatialPathsAndLinkGeoms {
    SpatialPath[] spatialPaths;
    HashMap<Long, JGeometry> linkGeoms;
    private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths,
                                     HashMap<Long, JGeometry> linkGeoms) {
      this.spatialPaths = spatialPaths;
      this.linkGeoms = linkGeoms;
    }
  }

  /**
   * Default tolerance used when a caller gives none.
   */
  private double geometryTolerance = 1e-06;

  private NetworkMetadata metadata = null;

  private Connection conn = null;


  public SpatialSubPath readSpatialSubPath(long linkId, boolean withUserData) throws LODNetworkException {
    return readSpatialSubPaths(new long[]{linkId}, withUserData)[0];
  }

  public SpatialSubPath[] readSpatialSubPaths(long[] linkIds, boolean withUserData) throws LODNetworkException {
    int[] udCategories = null;
    if(withUserData) {
      udCategories = getAllUserDataCategories();
    }
    return readSpatialSubPaths(linkIds, udCategories);
  }

  public SpatialSubPath readSpatialSubPath(long linkId, int[] udCategories) throws LODNetworkException {
    return readSpatialSubPaths(new long[]{linkId}, udCategories)[0];
  }

  public SpatialSubPath[] readSpatialSubPaths(long[] linkIds, int[] udCategories) throws LODNetworkException {
    return readSpatialSubPaths(linkIds, getUserDataIOs(udCategories));
  }

  public SpatialSubPath[] readSpatialSubPaths(long[] linkIds, LODUserDataIO[] udios) throws LODNetworkException {
    LogicalSubPath[] logicalSubPaths = readSubPaths(linkIds, udios, true);
    SpatialSubPath[] spatialSubPaths = new SpatialSubPath[logicalSubPaths.length];
    for(int i=0; i<logicalSubPaths.length; i++)
      spatialSubPaths[i] = (SpatialSubPath)logicalSubPaths[i];
    return spatialSubPaths;
  }

  public SpatialSubPath readSpatialSubPath(LogicalSubPath subPath) throws LODNetworkException {
    return readSpatialSubPaths(new LogicalSubPath[]{subPath})[0];
  }

  public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) throws LODNetworkException {
    return readSpatialSubPaths(subPaths, this.geometryTolerance);
  }

  /**
   * Reads every reference path in one batch. spatialPaths[i] is paired with subPaths[i] by
   * position.
   */
  private SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths, double geometryTolerance) throws LODNetworkException {
    SpatialSubPath[] spatialSubPaths = new SpatialSubPath[subPaths.length];
    // Read spatial path information
    LogicalPath[] referencePaths = new LogicalPath[subPaths.length];
    for(int i=0; i<subPaths.length; i++)
      referencePaths[i] = subPaths[i].getReferencePath();
    SpatialPathsAndLinkGeoms spatialPathsAndLinkGeoms = readSpatialPathsAndLinkGeoms(referencePaths, geometryTolerance);
    SpatialPath[] spatialPaths = spatialPathsAndLinkGeoms.spatialPaths;
    // Clip the geometry in spatial subpath
    for(int i=0; i<spatialPaths.length; i++) {
      int startLinkIndex = subPaths[i].getStartLinkIndex();
      int endLinkIndex = subPaths[i].getEndLinkIndex();
      double start_percentage = subPaths[i].getStartPercentage();
      double end_percentage = subPaths[i].getEndPercentage();
      double[] costs = subPaths[i].getCosts();
      CategorizedUserData udata = subPaths[i].getCategorizedUserData();
      JGeometry subPathGeom = spatialPaths[i].getGeometry();
      // A full path keeps the whole reference geometry. Only partial subpaths are clipped, using
      // each link's own geometry looked up by link id in path order.
      if(!subPaths[i].isFullPath()) {
        HashMap<Long, JGeometry> linkGeoms = spatialPathsAndLinkGeoms.linkGeoms;
        long[] referenceLinkIds = subPaths[i].getReferencePath().getLinkIds();
        JGeometry[] lineStrings = new JGeometry[referenceLinkIds.length];
        for(int j=0; j<lineStrings.length; j++) {
          lineStrings[j] = linkGeoms.get(referenceLinkIds[j]);
        }
        subPathGeom = clipGeometry(subPathGeom, lineStrings, 
                                   startLinkIndex, start_percentage, 
                                   endLinkIndex, end_percentage);
      }
      spatialSubPaths[i] = new SpatialSubPathImpl(spatialPaths[i], startLinkIndex, start_percentage,
                                                  endLinkIndex, end_percentage, costs, subPathGeom, udata);
    }
    return spatialSubPaths;
  }

  /**
   * Index is a vertex position in the path geometry. Ratio is the fraction along the segment that
   * starts there.
   */
  private static class OrdinateIndexRatio {
    int index;
    double ratio;
    private OrdinateIndexRatio(int index, double ratio) {
      this.index = index;
      this.ratio = ratio;
    }
  }

  /**
   * Without link geometries, the link indexes are used directly as vertex indexes and the
   * percentages as segment ratios.
   */
  private JGeometry clipGeometry(JGeometry geom, JGeometry[] lineStrings,
                                 int startLinkIndex, double startPercentage, 
                                 int endLinkIndex, double endPercentage) throws LODNetworkException {
    if(!JGeometryUtility.isLineStringGeometry(geom))
      throw new LODNetworkException("Only LineString geometry is supported in clipping!");
    int maxNumLinks = geom.getNumPoints();
    if(lineStrings != null)
      maxNumLinks = lineStrings.length + 1;
    // Both indexes must lie in range and start may not come after end. Percentages must lie in [0,
    // 1]. A violation is logged and thrown before any clipping.
    if( startLinkIndex < 0 || startLinkIndex >= maxNumLinks ||
        endLinkIndex < 0 || endLinkIndex >= maxNumLinks || startLinkIndex > endLinkIndex ) {
      logger.error("Link index error: StartLinkIndex = "+startLinkIndex+", EndLinkIndex = "+endLinkIndex);
      throw new LODNetworkException("Link index error!");
    }
    if(startPercentage < 0.0 || startPercentage > 1.0 ||
       endPercentage < 0.0 || endPercentage > 1.0) {
      logger.error("Link percentage error: StartPercentage = "+startPercentage+", EndPercentage = "+endPercentage);
      throw new LODNetworkException("Percentage information error!");
    }
    int startVertIndex = startLinkIndex;
    int endVertIndex =  endLinkIndex;
    double startRatio = startPercentage;
    double endRatio = endPercentage;
    if(lineStrings != null) {
      OrdinateIndexRatio oiRatio = linkToOrdinateIndexRatio(startLinkIndex, startPercentage, lineStrings);
      startVertIndex = oiRatio.index;
      startRatio = oiRatio.ratio;
      oiRatio = linkToOrdinateIndexRatio(endLinkIndex, endPercentage, lineStrings);
      endVertIndex = oiRatio.index;
      endRatio = oiRatio.ratio;
    }
    return JGeometryUtility.clipGeometry(geom, startVertIndex, startRatio, endVertIndex, endRatio);
  }

  /**
   * Maps a link index and a percentage along that link to a vertex index in the whole path and a
   * ratio along the segment that starts at that vertex.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio(int linkIndex, double percentage, JGeometry[] lineStrings) {
    if(lineStrings == null)
      return new OrdinateIndexRatio(linkIndex, percentage);
    double ratio = percentage;
    int pos = 0;
    // Consecutive links share their joining vertex, so each earlier link adds its point count
    // minus one. For example, links of 3 and 4 points put link 2 at vertex 2 + 3 = 5.
    for(int j=0; j<linkIndex; j++)
      pos += (lineStrings[j].getNumPoints()-1);
    if(percentage == 0)
      return new OrdinateIndexRatio(pos, ratio);
    int ndims = lineStrings[linkIndex].getNumPoints();
    // At 100% the result is the start of the link's last segment with ratio 1, which is the end of
    // that segment, not the first vertex of the next link.
    if(percentage == 1)
      return new OrdinateIndexRatio(pos+ndims-2, ratio);
    // With only two points the link is one segment, so the percentage is already the ratio within
    // it and pos stays at the link's first vertex.
    if(ndims > 2) {
      // This lineString has more than one segment: find the segment
      // that holds the given percentage of its length and
      // calculate the ratio within that segment.
      double[] coordinates = lineStrings[linkIndex].getOrdinatesArray();
      int coordDims = lineStrings[linkIndex].getDimensions();
      double[] sum = new double[ndims-1];
      double total = 0.0;
      for(int j=0; j<ndims-1; j++) {
        double seg = 0.0;
        for(int d=0; d<coordDims; d++) {
          double dif = coordinates[j*coordDims+d] - coordinates[(j+1)*coordDims+d];
          seg += dif*dif;
        }
        sum[j] = Math.sqrt(seg);
        total += sum[j];
      }
      // For example, segment lengths 3 and 1 with 50% give sumLength 2. The first segment already
      // reaches 2, so j = 0 and the ratio is (2 - 0) / 3, about 0.667.
      double sumLength = total * percentage;
      double curLength = 0.0;
      int j = 0;
      for(; j<ndims-1; j++) {
        curLength += sum[j];
        if(curLength >= sumLength)
          break;
      }
      pos += j;
      // Subtracting sum[j] from curLength gives the length before segment j, so the ratio is the
      // part of segment j that is still needed.
      ratio = (sumLength-(curLength-sum[j]))/sum[j];
    }
    return new OrdinateIndexRatio(pos, ratio);
  }

  public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, boolean withUserData) throws LODNetworkException {
    return readSpatialHeavyPaths(new LogicalPath[]{path}, withUserData)[0];
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, boolean withUserData) throws LODNetworkException {
    int[] udCategories = null;
    if(withUserData) {
      udCategories = getAllUserDataCategories();
    }
    return readSpatialHeavyPaths(paths, udCategories);
  }

  public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, int[] udCategories) throws LODNetworkException {
    return readSpatialHeavyPaths(new LogicalPath[]{path}, udCategories)[0];
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, int[] udCategories) throws LODNetworkException {
    return readSpatialHeavyPaths(paths, getUserDataIOs(udCategories));
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, LODUserDataIO[] udios) throws LODNetworkException {
    return readSpatialHeavyPaths(paths, udios, this.geometryTolerance);
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, LODUserDataIO[] udios, double geometryTolerance) throws LODNetworkException {
    SpatialPath[] spatialPaths = readSpatialPaths(paths, geometryTolerance);
    SpatialHeavyPath[] spatialHeavyPaths = new SpatialHeavyPath[spatialPaths.length];
    // Nodes and links for all paths are read once and shared across the paths. Each id is then
    // resolved from the maps.
    LongHashMap<LogicalNode> nodes = readPathNodes(metadata, paths, udios, true);
    LongHashMap<LogicalLink> links = readPathLinks(metadata, paths, udios, true);
    for(int i=0; i<spatialPaths.length; i++) {
      long[] linkIds = spatialPaths[i].getLinkIds();
      SpatialLink[] spatialLinks = new SpatialLink[linkIds.length];
      for(int j=0; j<linkIds.length; j++) {
        // The cast needs a spatial link, which the true geometry flag passed above asks for. An id
        // that was not read gives null here.
        spatialLinks[j] = (SpatialLink)links.get(linkIds[j]);
      }
      long[] nodeIds = spatialPaths[i].getNodeIds();
      SpatialNode[] spatialNodes = new SpatialNode[nodeIds.length];
      for(int j=0; j<nodeIds.length; j++) {
        spatialNodes[j] = (SpatialNode)nodes.get(nodeIds[j]);
      }
      spatialHeavyPaths[i] = new SpatialHeavyPathImpl(spatialLinks, spatialNodes, 
                                                      spatialPaths[i].getCosts(), 
                                                      spatialPaths[i].getGeometry(),
                                                      paths[i].getCategorizedUserData());
    }
    return spatialHeavyPaths;
  }

  private LongHashMap<LogicalNode> readPathNodes(NetworkMetadata metadata, LogicalPath[] paths, 
                                                 LODUserDataIO[] udios, boolean withGeom) throws LODNetworkException {
    long[] nodeIds = AnalysisUtility.getPathNodeIds(paths);
    LogicalNode[] nodes = null;
    if(!withGeom) {
      nodes = readLogicalNodes(nodeIds, udios);
    } else {
      nodes = readSpatialNodes(nodeIds, udios);
    }
    // Null entries are skipped, so an id that was not found is simply absent from the map.
    LongHashMap<LogicalNode> lnodes = new LongHashMap<LogicalNode>(nodes.length);
    for(int i=0; i<nodes.length; i++) {
      if(nodes[i] != null)
        lnodes.put(nodes[i].getId(), nodes[i]);
    }
    return lnodes;
  }

  private LongHashMap<LogicalLink> readPathLinks(NetworkMetadata metadata, LogicalPath[] paths, 
                                                 LODUserDataIO[] udios, boolean withGeom) throws LODNetworkException {
    long[] linkIds = AnalysisUtility.getPathLinkIds(paths);
    LogicalLink[] links = null;
    if(!withGeom)
      links = readLogicalLinks(linkIds, udios);
    else
      links = readSpatialLinks(linkIds, udios);
    LongHashMap<LogicalLink> llinks = new LongHashMap<LogicalLink>(links.length);
    for(int i=0; i<links.length; i++) {
      if(links[i] != null)
        llinks.put(links[i].getId(), links[i]);
    }
    return llinks;
  }

  /**
   * The number of levels is taken to equal the highest level value.
   */
  public int readNumberOfLinkLevels() throws LODNetworkException {
    return readMaximumLinkLevel();
  }

  public int readMaximumLinkLevel() throws LODNetworkException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int linkLevel = 1;
    try {
      // The table name is concatenated into the SQL because identifiers cannot be bound. Only node
      // ids are bound parameters.
      String ls_link = metadata.getLinkGeomMetadata().getTableName(true);

      // Without a LINK_LEVEL column every link counts as level 1. The finally block still runs on
      // this early return, with rs and ps still null.
      if(!columnExists(ls_link, "LINK_LEVEL"))
        // The table has no column of link level
        return 1;

      // MAX over no rows still returns one row holding NULL, and getInt reads NULL as 0. So an
      // empty or all-negative table yields 0, not the default 1.
      String query = "SELECT MAX(LINK_LEVEL) "
          + " FROM " + ls_link 
          + " WHERE LINK_LEVEL > -1";
      ps = conn.prepareStatement(query);
      logger.debug("Query String: " + query,
                   "LODNetworkAdaptorSDO",
                   "readMaximumLinkLevel");
      rs = ps.executeQuery();
      if (rs.next()) {
        linkLevel = rs.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return linkLevel;
  }

  public int readMaximumLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int linkLevel = 1;
    try {
      String ls_link = metadata.getLinkGeomMetadata().getTableName(true);

      if(!columnExists(ls_link, "LINK_LEVEL"))
        // The table has no column of link level
        return 1;

      String query = "SELECT MAX(LINK_LEVEL) "
          + " FROM " + ls_link
          + " WHERE START_NODE_ID = ? OR END_NODE_ID = ?";
      ps = conn.prepareStatement(query);
      ps.setLong(1, nodeId);
      ps.setLong(2, nodeId);
      logger.debug("Query String: " + query,
                   "LODNetworkAdaptorSDO",
                   "readMaximumLinkLevel");
      rs = ps.executeQuery();
      if (rs.next()) {
        linkLevel = rs.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return linkLevel;
  }

  public int readMaximumIncomingLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int linkLevel = 1;
    try {
      String ls_link = metadata.getLinkGeomMetadata().getTableName(true);

      if(!columnExists(ls_link, "LINK_LEVEL"))
        // The table has no column of link level
        return 1;

      boolean directed = metadata.isDirected();
      boolean bidirected = columnExists(ls_link, "BIDIRECTED");
      String query = null;
      // Directed network: a link comes into the node when it ends there, or when it starts there
      // and is marked BIDIRECTED = 'Y'.
      if(directed) {
        if(bidirected) {
          query = "SELECT MAX(LINK_LEVEL) "
                        + " FROM " + ls_link
                        + " WHERE END_NODE_ID = ? "
                        + " OR ( START_NODE_ID = ? AND "
                        + "BIDIRECTED = 'Y' ) ";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
        } else {
          query = "SELECT MAX(LINK_LEVEL) "
                        + " FROM " + ls_link
                        + " WHERE END_NODE_ID = ?";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
        }
      } else {
        if(bidirected) {
          // Undirected network: a link not marked 'N' counts in either direction. A link marked
          // 'N' or NULL counts only when it ends at the node. NULL fails "<> 'N'" in SQL, so it
          // needs the explicit IS NULL test.
          query = "SELECT MAX(LINK_LEVEL) "
                      + " FROM " + ls_link
                      + " WHERE ( ( END_NODE_ID = ? "
                      + "OR START_NODE_ID = ? ) AND "
                      + "BIDIRECTED <> 'N' ) "
                      + " OR ( END_NODE_ID = ? AND ("
                      + "BIDIRECTED IS NULL OR "
                      + "BIDIRECTED = 'N' ))";
          // The number of setLong calls must match the placeholders in the chosen query. This one
          // has three.
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
          ps.setLong(3, nodeId);
        } else {
          // Without a BIDIRECTED column in an undirected network, any link touching the node
          // counts.
          query = "SELECT MAX(LINK_LEVEL) "
                      + " FROM " + ls_link
                      + " WHERE END_NODE_ID = ? "
                      + "OR START_NODE_ID = ?";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
        }
      }
      logger.debug("Query String: " + query,
                   "LODNetworkAdaptorSDO",
                   "readMaximumIncomingLinkLevel");
      rs = ps.executeQuery();
      if (rs.next()) {
        linkLevel = rs.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return linkLevel;
  }

  public int readMaximumOutgoingLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int linkLevel = 1;
    try {
      String ls_link = metadata.getLinkGeomMetadata().getTableName(true);

      if(!columnExists(ls_link, "LINK_LEVEL"))
        // The table has no column of link level
        return 1;

      boolean directed = metadata.isDirected();
      boolean bidirected = columnExists(ls_link, "BIDIRECTED");
      String query = null;
      // Mirrors the incoming case with start and end swapped: a link goes out when it starts at
      // the node, or ends there and is marked 'Y'.
      if(directed) {
        if(bidirected) {
          query = "SELECT MAX(LINK_LEVEL) "
                        + " FROM " + ls_link
                        + " WHERE START_NODE_ID = ? "
                        + " OR ( END_NODE_ID = ? AND "
                        + "BIDIRECTED = 'Y' ) ";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
        } else {
          query = "SELECT MAX(LINK_LEVEL) "
                        + " FROM " + ls_link
                        + " WHERE START_NODE_ID = ?";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
        }
      } else {
        if(bidirected) {
          // Links marked 'N' or NULL count as outgoing only when they start at the node.
          query = "SELECT MAX(LINK_LEVEL) "
                      + " FROM " + ls_link
                      + " WHERE ( ( END_NODE_ID = ? "
                      + "OR START_NODE_ID = ? ) AND "
                      + "BIDIRECTED <> 'N' ) "
                      + " OR ( START_NODE_ID = ? AND ("
                      + "BIDIRECTED IS NULL OR "
                      + "BIDIRECTED = 'N' ))";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
          ps.setLong(3, nodeId);
        } else {
          query = "SELECT MAX(LINK_LEVEL) "
                      + " FROM " + ls_link
                      + " WHERE END_NODE_ID = ? "
                      + "OR START_NODE_ID = ?";
          ps = conn.prepareStatement(query);
          ps.setLong(1, nodeId);
          ps.setLong(2, nodeId);
        }
      }
      logger.debug("Query String: " + query,
                   "LODNetworkAdaptorSDO",
                   "readMaximumOutgoingLinkLevel");
      rs = ps.executeQuery();
      if (rs.next()) {
        linkLevel = rs.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return linkLevel;
  }

  public NetworkUpdate readNetworkUpdate(int partitionIndex, long[] updatedNodes, long[] deletedNodes,
                                        long[] updatedLinks, long[] deletedLinks, int[] udCategories) throws LODNetworkException {
    return readNetworkUpdate(partitionIndex, updatedNodes, deletedNodes, updatedLinks, deletedLinks, getUserDataIOs(udCategories));
  }

  public NetworkUpdate readNetworkUpdate(int partitionIndex, long[] updatedNodesIds, long[] deletedNodeIds,
                                         long[] updatedLinkIds, long[] deletedLinkIds, LODUserDataIO[] udios) throws LODNetworkException {
    // Check the validity of input parameters
    LongHashSet nodeIds = new LongHashSet(updatedNodesIds.length);
    for (int i=0; i<updatedNodesIds.length; i++) {
      nodeIds.add(updatedNodesIds[i]);
    }
    for (int i=0; i<deletedNodeIds.length; i++) {
      if (nodeIds.contains(deletedNodeIds[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted nodes cannot overlap!");
      }
    }
    nodeIds.clear();
    for (int i=0; i<updatedLinkIds.length; i++) {
      nodeIds.add(updatedLinkIds[i]);
    }
    for (int i=0; i<deletedLinkIds.length; i++) {
      if (nodeIds.contains(deletedLinkIds[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted links cannot overlap!");
      }
    }
    // Start update process
    NetworkUpdate networkUpdate = new NetworkUpdate();
    // Read updated nodes from database
    LogicalNode[] updatedNodes = readLogicalNodesNoCache(updatedNodesIds, udios);
    int[] nodePidxs = null;
    if (isNetworkPartitioned(partitionIndex)) {
      nodePidxs = readNodePartitionIdsNoCache(updatedNodesIds, partitionIndex);
    } else {
      // Unpartitioned networks put every updated node in partition 0.
      nodePidxs = new int[updatedNodes.length];
      for (int i=0; i<nodePidxs.length; i++) {
        nodePidxs[i] = 0;
      }
    }
    LongHashMap<int[]> adjPids =
     readAdjacentPartitionIdsForNodesNoCache(updatedNodesIds, partitionIndex);
    // nodePidxs[i] is paired with updatedNodes[i], so both must follow the order of
    // updatedNodesIds.
    for (int i=0; i<updatedNodes.length; i++) {
      LogicalNode node_i= updatedNodes[i];
      int[] adjPids_i = adjPids.get(node_i.getId());
      // The node is recorded once per adjacent partition. An empty adjacency array adds nothing
      // for that node.
      for (int j=0; j<adjPids_i.length; j++) {
        networkUpdate.updateNode(updatedNodes[i],adjPids_i[j],nodePidxs[i]);
      }
    }
    // Read updated links from database
    LogicalLink[] updatedLinks = readLogicalLinksNoCache(updatedLinkIds, udios);
    LongHashMap<int[]> ladjPids =
     readAdjacentPartitionIdsForLinksNoCache(updatedLinkIds, partitionIndex);
    for (int i=0; i<updatedLinks.length; i++) {
      LogicalLink link_i= updatedLinks[i];
      int[] adjPids_i = ladjPids.get(link_i.getId());
      for (int j=0; j<adjPids_i.length; j++) {
        networkUpdate.updateLink(updatedLinks[i],adjPids_i[j]);
      }
    }
    // Combine deleted nodes
    for (int i=0; i<deletedNodeIds.length; i++) {
      networkUpdate.deleteNode(deletedNodeIds[i]);
    }
    // Combine deleted links
    for (int i=0; i<deletedLinkIds.length; i++) {
      networkUpdate.deleteLink(deletedLinkIds[i]);
    }
    return networkUpdate;
  }

}
