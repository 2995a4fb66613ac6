package oracle.spatial.network.lod;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;
import oracle.sql.TIMESTAMP;

//*
//* Implementation of LODNetworkAdaptorWM backed by SDO network tables.
//*
//* FOR INTERNAL USE ONLY
//*
class LODNetworkAdaptorSDO
        implements LODNetworkAdaptorWM {
  private static final Logger logger =
          Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
  /**
   * Every statement in this class is prepared on this connection.
   */
  private Connection conn;

  @Override
  public LogicalHeavyPath[] readLogicalHeavyPaths(NetworkMetadata metadata, LogicalPath[] paths,
          LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    // Links and nodes for all paths are read in two batch calls, then looked up by id while each
    // path is assembled in its own order.
    LogicalHeavyPath[] heavyPaths = new LogicalHeavyPath[paths.length];
    LongHashMap<LogicalLink> mapLinks = readPathLinks(metadata, paths, userDataIOs, false);
    LongHashMap<LogicalNode> mapNodes = readPathNodes(metadata, paths, userDataIOs, false);
    for (int i = 0; i < paths.length; i++) {
      long[] ids = paths[i].getLinkIds();
      LogicalLink[] links = new LogicalLink[ids.length];
      for (int j = 0; j < ids.length; j++) {
        links[j] = mapLinks.get(ids[j]);
      }
      ids = paths[i].getNodeIds();
      LogicalNode[] nodes = new LogicalNode[ids.length];
      for (int j = 0; j < ids.length; j++) {
        nodes[j] = mapNodes.get(ids[j]);
      }
      heavyPaths[i] =
              new LogicalHeavyPathImpl(links, nodes, paths[i].getCosts(),
              paths[i].getCategorizedUserData());
    }
    return heavyPaths;
  }

  @Override
  public PartitionBlob readPartitionBlobEntry(NetworkMetadata metadata, int partitionId,
          int linkLevel)
          throws LODNetworkException {
    // Link levels start at 1; smaller values are raised to level 1.
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    PartitionBlob pb = null;
    String qry = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String gblTable = metadata.getPartitionBlobTableName(true);

      // The getters below read columns by position, so the order of this column list and the
      // argindex steps must change together.
      qry = "SELECT BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED "
              + " FROM " + gblTable + " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?";

      logger.debug("Query String: " + qry + " [" + partitionId + "," + linkLevel + "]", "LODNetworkAdaptorSDO",
              "readPartitionBlobEntry");
      ps = conn.prepareStatement(qry);
      ps.setInt(1, partitionId);
      ps.setInt(2, linkLevel);
      rs = ps.executeQuery();
      int argindex = 0;
      // At most one row is used. When no row matches, null is returned.
      if (rs.next()) {
        Blob blob = rs.getBlob(++argindex);
        int nNumNodes = rs.getInt(++argindex);
        int nNumEnodes = rs.getInt(++argindex);
        int nNumIlinks = rs.getInt(++argindex);
        int nNumElinks = rs.getInt(++argindex);
        int nNumInlinks = rs.getInt(++argindex);
        int nNumOutlinks = rs.getInt(++argindex);
        boolean hasUserData = "Y".equalsIgnoreCase(rs.getString(++argindex));

        pb = new PartitionBlob(partitionId,
                blob,
                nNumNodes,
                nNumEnodes,
                nNumIlinks,
                nNumElinks,
                nNumInlinks,
                nNumOutlinks,
                hasUserData);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return pb;
  }

  @Override
  public PartitionBlob[] readPartitionBlobEntries(NetworkMetadata metadata, int linkLevel)
          throws LODNetworkException {
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    PartitionBlob[] pbs = null;
    String qry = null;
    ArrayList<PartitionBlob> blobs = new ArrayList<PartitionBlob>();
    PartitionBlob pb = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String gblTable = metadata.getPartitionBlobTableName(true);

      qry = "SELECT PARTITION_ID, BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED "
              + " FROM " + gblTable + " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: " + qry + " [" + linkLevel + "]", "LODNetworkAdaptorSDO",
              "readPartitionBlobEntries");
      ps = conn.prepareStatement(qry);
      ps.setInt(1, linkLevel);
      rs = ps.executeQuery();
      int argindex = 0;
      int nCount = 0;
      while (rs.next()) {
        // The column index restarts for each row.
        argindex = 0;
        int partitionId = rs.getInt(++argindex);
        Blob blob = rs.getBlob(++argindex);
        int nNumNodes = rs.getInt(++argindex);
        int nNumEnodes = rs.getInt(++argindex);
        int nNumIlinks = rs.getInt(++argindex);
        int nNumElinks = rs.getInt(++argindex);
        int nNumInlinks = rs.getInt(++argindex);
        int nNumOutlinks = rs.getInt(++argindex);
        boolean hasUserData = "Y".equalsIgnoreCase(rs.getString(++argindex));

        pb = new PartitionBlob(partitionId,
                blob,
                nNumNodes,
                nNumEnodes,
                nNumIlinks,
                nNumElinks,
                nNumInlinks,
                nNumOutlinks,
                hasUserData);
        blobs.add(pb);
        nCount++;
      }
      // With no matching rows this is a zero-length array.
      pbs = new PartitionBlob[blobs.size()];
      nCount = 0;
      for (Iterator i = blobs.iterator(); i.hasNext();) {
        pb = (PartitionBlob) i.next();
        pbs[nCount++] = pb;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rs);
      closeStatement(ps);
    }
    return pbs;
  }

  @Override
  public LogicalPartition readLogicalPartition(NetworkMetadata metadata, int partitionId,
          int linkLevel, LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    LogicalPartition iLrmPart = LODNetworkFactory.createLogicalPartition(metadata.getName(),
            partitionId);
    try {
      // Read partition nodes
      int maxLinkLevel = readMaximumLinkLevel(metadata);
      String tnodes = metadata.getNodeGeomMetadata().getTableName(true);
      String ncost = metadata.getNodeCostColumn();
      String tpartitions = metadata.getPartitionTableName(true);
      String tlinks = metadata.getLinkGeomMetadata().getTableName(true);
      String tpartitionmetadata = metadata.getNodeLevelTableName(true);

      // The final flag is true only when the network has at most one link level.
      if (maxLinkLevel <= 1) {
        addInternalNodes(iLrmPart, tnodes, ncost, tpartitions, tpartitionmetadata, linkLevel, true);
      } else {
        addInternalNodes(iLrmPart, tnodes, ncost, tpartitions, tpartitionmetadata, linkLevel, false);
      }

      // Read partition links 
      if (iLrmPart.getNumberOfNodes() == 0) {
        logger.debug("return empty partition", "LODNetworkAdaptorSDO", "readPartition");
        return iLrmPart;
      }

      String lcost = metadata.getLinkCostColumn();
      boolean bGuaranteedOutgoingLinks = metadata.isDirected();

      if (maxLinkLevel <= 1) {
        addLinksAndExternalNodes(iLrmPart, tlinks, lcost, bGuaranteedOutgoingLinks, tnodes, ncost,
                tpartitions, tpartitionmetadata, linkLevel, true);
      } else {
        addLinksAndExternalNodes(iLrmPart, tlinks, lcost, bGuaranteedOutgoingLinks, tnodes, ncost,
                tpartitions, tpartitionmetadata, linkLevel, false);
      }

      // Read partition user data
      if (userDataIOs != null) {
        // Each user data category is read at most once per partition, and null readers are
        // skipped.
        for (int i = 0; i < userDataIOs.length; i++) {
          if (userDataIOs[i] != null && !iLrmPart.isUserDataCategoryLoaded(userDataIOs[i].getCategoryId())) {
            userDataIOs[i].readUserData(iLrmPart);
            iLrmPart.addUserDataCategory(userDataIOs[i].getCategoryId());
          }
        }
      }


    } catch (Exception e) {
      handleException(e, null);
    }
    return iLrmPart;
  }

  @Override
  public LogicalPartition[] readLogicalPartitions(NetworkMetadata metadata, int linkLevel,
          LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    int[] partitionIDs = readPartitionIds(metadata, linkLevel);
    // With no partition ids found, partition 0 is read as the single partition.
    if (partitionIDs == null || partitionIDs.length == 0) {
      // No partitions found: read partition 0
      partitionIDs = new int[1];
      partitionIDs[0] = 0;
    }

    LogicalPartition[] parts = new LogicalPartition[partitionIDs.length];
    for (int i = 0; i < partitionIDs.length; i++) {
      parts[i] = readLogicalPartition(metadata, partitionIDs[i], linkLevel, userDataIOs);
    }
    return parts;
  }

  @Override
  public void readUserData(LogicalPartition partition, LODUserDataIO[] userDataIOs)
          throws LODNetworkException {
    // Only categories not yet loaded into the partition are read, and each is marked loaded after
    // reading.
    if (userDataIOs != null) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null && !partition.isUserDataCategoryLoaded(userDataIOs[i].getCategoryId())) {
          userDataIOs[i].readUserData(partition);
          partition.addUserDataCategory(userDataIOs[i].getCategoryId());
        }
      }
    }
  }

  @Override
  public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, int baseLevel,
          long[] updatedNodes, long[] updatedLinks)
          throws LODNetworkException {

    // Splits the given ids by whether they still exist. Ids found become updates and the rest
    // become deletions. For example, nodes {5, 9} with existence {true, false} give updated {5}
    // and deleted {9}. The results are indexed by the same position as the input, so the two
    // arrays must align.
    boolean[] alreadyExist = hasNodes(metadata, updatedNodes);
    ArrayList<Long> tmp1 = new ArrayList<Long>();
    ArrayList<Long> tmp2 = new ArrayList<Long>();

    for (int i = 0; i < alreadyExist.length; i++) {
      if (alreadyExist[i]) {
        tmp1.add(updatedNodes[i]);
      } else {
        tmp2.add(updatedNodes[i]);
      }
    }

    int count = 0;
    long[] updatedNodesFilter = new long[tmp1.size()];
    for (Iterator iter = tmp1.iterator(); iter.hasNext();) {
      updatedNodesFilter[count++] = ((Long) iter.next()).longValue();
    }

    count = 0;
    long[] inetdNodesFilter = new long[tmp2.size()];
    for (Iterator iter = tmp2.iterator(); iter.hasNext();) {
      inetdNodesFilter[count++] = ((Long) iter.next()).longValue();
    }

    alreadyExist = hasLinks(metadata, updatedLinks);

    tmp1.clear();
    tmp2.clear();

    for (int i = 0; i < alreadyExist.length; i++) {
      if (alreadyExist[i]) {
        tmp1.add(updatedLinks[i]);
      } else {
        tmp2.add(updatedLinks[i]);
      }
    }

    count = 0;
    long[] updatedLinksFilter = new long[tmp1.size()];
    for (Iterator iter = tmp1.iterator(); iter.hasNext();) {
      updatedLinksFilter[count++] = ((Long) iter.next()).longValue();
    }

    count = 0;
    long[] inetdLinksFilter = new long[tmp2.size()];
    for (Iterator iter = tmp2.iterator(); iter.hasNext();) {
      inetdLinksFilter[count++] = ((Long) iter.next()).longValue();
    }

    return readNetworkUpdate(metadata, userDataIOs, baseLevel,
            updatedNodesFilter, inetdNodesFilter, updatedLinksFilter, inetdLinksFilter);
  }

  @Override
  public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, int baseLevel,
          long[] updatedNodes, long[] deletedNodes,
          long[] updatedLinks, long[] deletedLinks)
          throws LODNetworkException {

    // Check if any nodes have the same id for updated and deleted nodes,
    // and any links have the same id for updated and deleted links.
    LongHashSet LongHashSet = new LongHashSet(updatedNodes.length);
    for (int i = 0; i < updatedNodes.length; i++) {
      LongHashSet.add(updatedNodes[i]);
    }
    for (int i = 0; i < deletedNodes.length; i++) {
      if (LongHashSet.contains(deletedNodes[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted nodes cannot overlap!");
      }
    }
    LongHashSet.clear();
    for (int i = 0; i < updatedLinks.length; i++) {
      LongHashSet.add(updatedLinks[i]);
    }
    for (int i = 0; i < deletedLinks.length; i++) {
      if (LongHashSet.contains(deletedLinks[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted links cannot overlap!");
      }
    }

    NetworkUpdate update = new NetworkUpdate();

    // Add updated nodes into this update
    LogicalNode[] nodes = readLogicalNodes(metadata, updatedNodes, userDataIOs);
    int[] partitionIDs = null;
    if (isNetworkPartitioned(metadata, baseLevel)) { // partitioned network
      partitionIDs = readNodePartitionIds(metadata, updatedNodes, baseLevel);
    } else { // unpartitioned network
      // Without partitions every node is placed in partition 0.
      partitionIDs = new int[nodes.length];
      for (int i = 0; i < partitionIDs.length; i++) {
        partitionIDs[i] = 0;
      }
    }
    LongHashMap<int[]> adjacentPartitionIDs = readAdjacentPartitionIdsForNodes(metadata, updatedNodes, baseLevel);
    // partitionIDs is indexed by position in nodes, so the node read is taken to follow the order
    // of updatedNodes. Each node is recorded once per adjacent partition, together with its own
    // partition.
    for (int i = 0; i < nodes.length; i++) {
      LogicalNode node = nodes[i];
      int[] partitionIDList = adjacentPartitionIDs.get(node.getId());
      for (int j = 0; j < partitionIDList.length; j++) {
        update.updateNode(node, partitionIDList[j], partitionIDs[i]);
      }
    }

    // Add updated links into this update
    LogicalLink[] links = readLogicalLinks(metadata, updatedLinks, userDataIOs);
    adjacentPartitionIDs = readAdjacentPartitionIdsForLinks(metadata, updatedLinks, baseLevel);
    for (int i = 0; i < links.length; i++) {
      LogicalLink link = links[i];
      int[] partitionIDList = adjacentPartitionIDs.get(link.getId());
      for (int j = 0; j < partitionIDList.length; j++) {
        update.updateLink(link, partitionIDList[j]);
      }
    }

    // Add deleted nodes into this update
    for (int i = 0; i < deletedNodes.length; i++) {
      update.deleteNode(deletedNodes[i]);
    }

    // Add deleted links into this update
    for (int i = 0; i < deletedLinks.length; i++) {
      update.deleteLink(deletedLinks[i]);
    }

    return update;
  }

  @Override
  public NetworkUpdate[] readNetworkUpdates(NetworkMetadata metadata,
          LODUserDataIO[] userDataIOs, Calendar fromDate)
          throws LODNetworkException {
    // The database-side update log can only be read when the network has history metadata.
    if (metadata.getHistoryMetadata() == null) {
      throw new LODNetworkException("Cannot read network update without history metadata.");
    }

    String sql = null;
    OracleCallableStatement proc = null;
    TIMESTAMP fromTs = new TIMESTAMP(new Timestamp(fromDate.getTimeInMillis()));
    OracleResultSet rset = null;
    OracleResultSet tmpRs = null;
    String networkName = metadata.getName();
    int numLevels = readNumberOfLinkLevels(metadata);
    // Levels with no rows in either cursor keep a null entry in the returned array.
    NetworkUpdate[] rets = new NetworkUpdate[numLevels];
    ArrayList<UpdatedNodeEntry> nodesAtLevels[] = new ArrayList[numLevels];
    ArrayList<UpdatedLinkEntry> linksAtLevels[] = new ArrayList[numLevels];
    LongHashSet updatedNodes = new LongHashSet();
    sql = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
    try {
      proc = (OracleCallableStatement) conn.prepareCall(sql);
      proc.registerOutParameter(1, java.sql.Types.TIMESTAMP);
      proc.setString(2, networkName);
      proc.setTIMESTAMP(3, fromTs);
      proc.registerOutParameter(4, OracleTypes.CURSOR);
      proc.registerOutParameter(5, OracleTypes.CURSOR);

      proc.execute();

      proc.getTIMESTAMP(1);

      // Out parameter 4 carries the node changes and parameter 5 the link changes.
      tmpRs = (OracleResultSet) proc.getObject(4);
      rset = (OracleResultSet) proc.getObject(5);
      logger.debug("SQL String: " + sql + " [" + networkName + ", " + fromTs.stringValue() + "]",
              "LODNetworkAdaptorSDO", "readNetworkUpdates");

      while (tmpRs.next()) {
        // Columns of the node cursor are id, link level, enclosing partition, assigned partition
        // and operation. Levels are 1-based and must lie in 1..numLevels, since rets and the level
        // lists are indexed by level - 1.
        long mdsysNodeId = tmpRs.getLong(1),
                lrmNodeId = mdsysNodeId;
        int level = tmpRs.getInt(2);
        NetworkUpdate con = rets[level - 1];
        if (con == null) {
          con = new NetworkUpdate();
          rets[level - 1] = con;
        }
        int partId = tmpRs.getInt(3);
        int assignedPartId = tmpRs.getInt(4);
        String operation = tmpRs.getString(5);
        // Only "DEL", in any case, counts as a deletion; every other operation value is treated as
        // an update.
        if ("DEL".equalsIgnoreCase(operation)) {
          con.deleteNode(lrmNodeId, partId);
        } else {
          // The set removes duplicates, so a node updated at several levels is read from the
          // tables once and then shared by each level's entry.
          updatedNodes.add(lrmNodeId);
          ArrayList<UpdatedNodeEntry> al = nodesAtLevels[level - 1];
          if (al == null) {
            al = new ArrayList<UpdatedNodeEntry>();
            nodesAtLevels[level - 1] = al;
          }
          al.add(new UpdatedNodeEntry(lrmNodeId, partId, assignedPartId));
        }
      }

      int len;
      // All updated nodes are read in one batch, then handed out per level through the id map.
      // Entries are only listed for levels whose NetworkUpdate was already created while scanning
      // the cursor.
      LogicalNode[] lrmNodes = readLogicalNodes(metadata, updatedNodes.toArray(), userDataIOs);
      if (lrmNodes != null && lrmNodes.length > 0) {
        LongHashMap<LogicalNode> hashNodes = new LongHashMap<LogicalNode>();
        for (int i = 0; i < lrmNodes.length; i++) {
          hashNodes.put(lrmNodes[i].getId(), lrmNodes[i]);
        }

        // link levels are 1-based
        for (int i = 1; i <= numLevels; i++) {
          len = 0;
          if (nodesAtLevels[i - 1] != null) {
            len = nodesAtLevels[i - 1].size();
          }

          if (len > 0) {
            for (int j = 0; j < len; j++) {
              UpdatedNodeEntry entry = nodesAtLevels[i - 1].get(j);
              LogicalNode node = hashNodes.get(entry.id);
              rets[i - 1].updateNode(node, entry.enclosingPartitionId, entry.assignedPartitionId);
            }
          }
        }
      }

      // The same set is cleared and reused to collect the updated link ids.
      updatedNodes.clear();

      // Columns of the link cursor are id, link level, enclosing partition and operation, with no
      // assigned partition.
      while (rset.next()) {
        long mdsysLinkId = rset.getLong(1),
                lrmLinkId = mdsysLinkId;
        int level = rset.getInt(2);
        NetworkUpdate con = rets[level - 1];
        if (con == null) {
          con = new NetworkUpdate();
          rets[level - 1] = con;
        }
        int partId = rset.getInt(3);
        String operation = rset.getString(4);
        if ("DEL".equalsIgnoreCase(operation)) {
          con.deleteLink(lrmLinkId, partId);
        } else {
          updatedNodes.add(lrmLinkId);
          ArrayList<UpdatedLinkEntry> al = linksAtLevels[level - 1];
          if (al == null) {
            al = new ArrayList<UpdatedLinkEntry>();
            linksAtLevels[level - 1] = al;
          }
          al.add(new UpdatedLinkEntry(lrmLinkId, partId));
        }
      }

      LogicalLink[] lrmLinks = readLogicalLinks(metadata, updatedNodes.toArray(), userDataIOs);
      if (lrmLinks != null && lrmLinks.length > 0) {
        LongHashMap<LogicalLink> hashLinks = new LongHashMap<LogicalLink>();
        for (int i = 0; i < lrmLinks.length; i++) {
          hashLinks.put(lrmLinks[i].getId(), lrmLinks[i]);
        }

        // link levels are 1-based
        for (int i = 1; i <= numLevels; i++) {
          len = 0;
          if (linksAtLevels[i - 1] != null) {
            len = linksAtLevels[i - 1].size();
          }

          if (len > 0) {
            for (int j = 0; j < len; j++) {
              UpdatedLinkEntry entry = linksAtLevels[i - 1].get(j);
              LogicalLink link = hashLinks.get(entry.id);
              rets[i - 1].updateLink(link, entry.enclosingPartitionId);
            }
          }
        }
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      // Both cursors and the call are closed even when reading fails part way.
      closeResultSet(tmpRs);
      closeResultSet(rset);
      closeStatement(proc);
    }
    return rets;
  }

  /**
   * A node change from the update cursor. It holds the enclosing partition from column 3 and the
   * assigned partition from column 4.
   */
  private static class UpdatedNodeEntry {

    private long id;
    private int enclosingPartitionId;
    private int assignedPartitionId;

    private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId) {
      this.id = id;
      this.enclosingPartitionId = enclosingPartitionId;
      this.assignedPartitionId = assignedPartitionId;
    }
  }

  /**
   * A link change from the update cursor, with the enclosing partition from column 3.
   */
  private static class UpdatedLinkEntry {

    private long id;
    private int enclosingPartitionId;

    private UpdatedLinkEntry(long id, int enclosingPartitionId) {
      this.id = id;
      this.enclosingPartitionId = enclosingPartitionId;
    }
  }
}
