/*
 * Reads a router partition BLOB as one forward-only stream and builds a LogicalPartition from it.
 * The stream is read in a fixed order: the partition id, the nodes, three link counts, then the
 * local, highway and boundary link sections. Each node and link gets a RouterNodeUserData or
 * RouterLinkUserData in the default user data category. The Version chosen by the subclass decides
 * whether local and boundary link records carry turn-barrier lists, so the version must match the
 * BLOB layout. Reading with the wrong version misaligns every field that follows.
 */
package oracle.spatial.router.ndm;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalNetLinkImpl;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNetNodeImpl;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPartitionImpl;
import oracle.spatial.network.lod.PartitionBlobTranslator;
import oracle.spatial.util.Logger;

/**
 * This class translates router partition BLOBs into LogicalPartition objects.
 */
class RouterPartitionBlobTranslator implements PartitionBlobTranslator {

  private static final Logger logger = Logger.getLogger(RouterPartitionBlobTranslator.class.getName());
  /**
   * Nodes and links get a level from these values; ShortestLinkCostCalculator treats every level
   * other than LOCAL_LINK_LEVEL as highway. UNKNOWN_LINK_LEVEL marks placeholder nodes that belong
   * to other partitions.
   */
  public static final int LOCAL_LINK_LEVEL = 1;
  public static final int HIGHWAY_LINK_LEVEL = 2;
  public static final int UNKNOWN_LINK_LEVEL = -1;

  // Routing-specific USER DATA

  // USER DATA CATEGORY INDEX
  public static final int USER_DATA_CATEGORY_DEFAULT = 0;


  // LinkUserData indexes
  public static final int USER_DATA_INDEX_FUNC_CLASS    = 0;
  public static final int USER_DATA_INDEX_SPEED_LIMIT   = 1;
  public static final int USER_DATA_INDEX_PTURN         = 2;

  // NodeUserData indexes
  public static final int USER_DATA_INDEX_X             = 0;
  public static final int USER_DATA_INDEX_Y             = 1;

  /**
   * Sets the size of every CategorizedUserDataImpl built here; both subclasses pass 1.
   */
  private int numUserDataCategories = 1; // default is one category
  /**
   * Derived from version in setHasTurnRestrictions and never set directly, so it always agrees
   * with version.
   */
  private boolean hasTurnRestrictions = false;
  private Version version;
  
  
  protected enum Version {
    ROUTER_10G, ROUTER_11G;
  }

  /**
   * setVersion runs first so that hasTurnRestrictions is fixed before any BLOB is read.
   */
  public RouterPartitionBlobTranslator(Version version, int numUserDataCategories) {
    this.setVersion(version);
    this.numUserDataCategories = numUserDataCategories;
  }

  private void setVersion(Version version) {
    this.version = version;
    setHasTurnRestrictions(version);
  }

  private void setHasTurnRestrictions(Version version) {
    /* true if this translator version supports pturns
     */
    if (version == Version.ROUTER_10G) {
      hasTurnRestrictions = false;
    } else {
      hasTurnRestrictions = true;
    }
  }
  
  /**
   * Translate the partition BLOB read from the input stream to a LogicalPartition object.
   *
   * @param partitionName Partition name.
   * @param partitionId Partition id.
   * @param is stream containing the partition BLOB
   * @param isCompressed not used
   * @return LogicalPartition object constructed from the BLOB.
   */
  public LogicalPartition blobToPartition(String partitionName, int partitionId, InputStream is, boolean isCompressed) throws LODNetworkException {

    LogicalPartition lp = null;
    
    lp = new LogicalPartitionImpl(partitionName, partitionId);

    try {
      DataInputStream dis = new DataInputStream(is);

      // The BLOB starts with its own partition id. A mismatch is thrown inside the try, so the
      // caller gets it wrapped in a second LODNetworkException.
      int BLOBpartitionId = dis.readInt();

      if (BLOBpartitionId != partitionId) {
        throw new LODNetworkException(
            "BLOB partition ID is not the same as the requested partition ID");
      }


      // read node list
      int numPrimaryNodes = dis.readInt();
      // Each node record holds a long id, two floats x and y, a boolean highway flag, an int
      // primary id, and then the incoming and outgoing adjacency lists.
      for (int inode = 0; inode < numPrimaryNodes; inode++) {

        long nodeId = dis.readLong();

        // Coordinates are stored as floats and widened to double, so precision is limited to
        // float.
        double x = (double)dis.readFloat();
        double y = (double)dis.readFloat();
        boolean isHighway = dis.readBoolean();
        int primaryId = dis.readInt();

        // adjacent node ids are skipped, only the counts are kept
        int incomingCount = dis.readInt();
        // Each list is an int count followed by that many long node ids. The ids must be consumed
        // to reach the next record, but only the counts are passed to the node.
        for (int itemp = 0; itemp < incomingCount; itemp++) {
          dis.readLong();
        }
        int outgoingCount = dis.readInt();
        for (int itemp = 0; itemp < outgoingCount; itemp++) {
          dis.readLong();
        }

        // The highway flag picks the node level: true gives 2 and false gives 1.
        int nodeLevel = isHighway ? HIGHWAY_LINK_LEVEL : LOCAL_LINK_LEVEL;


        RouterNodeUserData nodeUserData = new RouterNodeUserData(x, y);
        CategorizedUserData cud = new CategorizedUserDataImpl(numUserDataCategories);
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, nodeUserData);

        // Nodes are created before any link because each link section looks up its endpoints with
        // lp.getNode.
        LogicalNetNodeImpl n1 = new LogicalNetNodeImpl(nodeId, primaryId, 0, 
            true, nodeLevel, outgoingCount, incomingCount, cud);
        
        // nodes of partition 0 are all added under partition 0
        if (partitionId != 0) {
          // In partition 0 every node, including placeholders added later, is registered under 0
          // instead of its own primary id.
          lp.addNode(n1, primaryId);
        } else {
          lp.addNode(n1, 0);
        } 

      }

      // read primary link list
      int numLocalPrimaryLinks = dis.readInt();
      // The three counts are read together before any link record, so the three sections follow
      // one another with no separators.
      int numHighwayPrimaryLinks = dis.readInt();
      int numBoundaryLinks = dis.readInt();

      for (int ilink = 0; ilink < numLocalPrimaryLinks; ilink++) {


        long linkId         = dis.readLong();
        long fromNodeId     = dis.readLong();
        long toNodeId       = dis.readLong();
        // A local link record holds a long id, from and to, a float cost, a short speed and a
        // short function class. It has no referenced partition id, unlike the other two sections.
        double staticCost    = dis.readFloat();
        double speed         = (double)dis.readShort();
        short funcClass     = dis.readShort();
        long[] pturnBarriers = null;
        // Only ROUTER_11G BLOBs contain a barrier count here. A count of zero or less leaves
        // pturnBarriers null rather than an empty array.
        if (hasTurnRestrictions) { 
          int numBarriers = dis.readInt();
          if (numBarriers > 0) {
            pturnBarriers = new long[numBarriers];
            for (int jj = 0; jj < numBarriers; jj++)
              pturnBarriers[jj] = dis.readLong();
          }
        }
        // The level comes from the function class and not from the section the link was read in.
        // For example, function class 4 gives a local level even though the record sits in a
        // primary section.
        int linkLevel = functionClassToLinkLevel(funcClass);        

        LogicalNetNode startNode  = lp.getNode(fromNodeId);
        LogicalNetNode endNode = lp.getNode(toNodeId);

        RouterLinkUserData linkUserData = new RouterLinkUserData(speed, funcClass, pturnBarriers);
        CategorizedUserData cud = new CategorizedUserDataImpl(numUserDataCategories);
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, linkUserData);

        LogicalNetLinkImpl ndmLink = new LogicalNetLinkImpl(linkId, linkLevel, startNode, endNode, staticCost, false, true, cud);
        lp.addLink(ndmLink);

      }

      // Highway link records add an int refPId after the node ids and never carry barrier lists,
      // even in ROUTER_11G.
      for (int ilink = 0; ilink < numHighwayPrimaryLinks; ilink++) {

        long linkId     = dis.readLong();
        long fromNodeId = dis.readLong();
        long toNodeId   = dis.readLong();
        int refPId      = dis.readInt();
        double staticCost = dis.readFloat();
        double speed     = (double)dis.readShort();
        short funcClass = dis.readShort();
        int linkLevel = functionClassToLinkLevel(funcClass);        
        LogicalNetNode startNode  = lp.getNode(fromNodeId);
        LogicalNetNode endNode  = lp.getNode(toNodeId);
        
        // If the end node is not in the partition, add an external node
        // belonging to the referenced partition.
        if (endNode == null) {
          endNode = new LogicalNetNodeImpl(toNodeId, refPId, 0, true, UNKNOWN_LINK_LEVEL, 1, 0, null);
          if (partitionId != 0) 
            lp.addNode(endNode, refPId);
          else
            lp.addNode(endNode, partitionId);
        }
        RouterLinkUserData linkUserData = new RouterLinkUserData(speed, funcClass, null);
        CategorizedUserData cud = new CategorizedUserDataImpl(numUserDataCategories);
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, linkUserData);
        
        LogicalNetLinkImpl ndmLink = new LogicalNetLinkImpl(linkId, linkLevel, startNode, endNode, staticCost, false, true, cud);
        lp.addLink(ndmLink);
      }

      // A boundary link has the same layout as a highway link, plus barriers when the version
      // allows them. Here it is the start node that may lie outside this partition.
      for (int ilink = 0; ilink < numBoundaryLinks; ilink++) {

        long linkId = dis.readLong();
        long fromNodeId = dis.readLong();
        long toNodeId = dis.readLong();
        int refPId = dis.readInt();
        double staticCost = dis.readFloat();
        double speed     = (double)dis.readShort();
        short funcClass = dis.readShort();
        long[] pturnBarriers = null;
        if (hasTurnRestrictions) { 
          int numBarriers = dis.readInt();
          if (numBarriers > 0) {
            pturnBarriers = new long[numBarriers];
            for (int jj = 0; jj < numBarriers; jj++)
              pturnBarriers[jj] = dis.readLong();
          }
        }
        int linkLevel = functionClassToLinkLevel(funcClass);        
        LogicalNetNode startNode  = lp.getNode(fromNodeId);
        LogicalNetNode endNode  = lp.getNode(toNodeId);

        // If the start node is not in the partition, add a dummy boundary
        // node with primary id refPId.
        if (startNode == null) {
          // The placeholder is built like the highway case, but with the two count arguments
          // swapped to 0 and 1.
          startNode = new LogicalNetNodeImpl(fromNodeId, refPId, 0, true, UNKNOWN_LINK_LEVEL, 0, 1, null);

          if (partitionId != 0) 
            lp.addNode(startNode, refPId);
          else
            lp.addNode(startNode, 0);
        }

        RouterLinkUserData linkUserData = new RouterLinkUserData(speed, funcClass, pturnBarriers);
        CategorizedUserData cud = new CategorizedUserDataImpl(numUserDataCategories);
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, linkUserData);

        LogicalNetLinkImpl ndmLink = new LogicalNetLinkImpl(linkId, linkLevel, startNode, endNode, staticCost, false, true, cud);
        lp.addLink(ndmLink);
      }

      // Marks category 0 as loaded only after all three sections succeed;
      // RouterUserDataIO.readUserData checks this same per-partition flag.
      lp.addUserDataCategory(USER_DATA_CATEGORY_DEFAULT);

    } catch (Exception ex) {
      // Any failure in reading or building, such as a short stream, is logged and rethrown as
      // LODNetworkException, so no partly built partition is returned.
      logger.error("Translating partition " + partitionId + " from Blob failed.");
      logger.error(ex);
      throw new LODNetworkException(ex);
    }


    return lp;
  }
  
  /**
   * Function classes below 3 map to highway. For example, 2.0 gives 2 (highway) and 3.0 gives 1
   * (local).
   */
  public int functionClassToLinkLevel(double funcClass) {
    // function class to link level
    return (funcClass < 3.0 ? HIGHWAY_LINK_LEVEL : LOCAL_LINK_LEVEL);
  }

  @Override
  public boolean partitionToBlob(LogicalPartition partition, OutputStream os, boolean compress) throws LODNetworkException {
    
    // Only reading is supported, so every call fails.
    throw new LODNetworkException("NDM partition to router BLOB conversion is not supported!");

  }
}
