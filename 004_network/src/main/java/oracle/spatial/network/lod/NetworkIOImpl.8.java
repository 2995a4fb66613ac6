package oracle.spatial.network.lod;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;

/**
 * Reads and writes an LOD network through a JDBC connection, using the network's metadata for
 * table names and for its history settings. Both fields start null and are dereferenced without
 * checks, so they must be set before any read or write.
 */
class NetworkIOImpl implements NetworkIO {
    
    private static final Logger logger = 
        Logger.getLogger(NetworkIOImpl.class.getName());

    private NetworkMetadata metadata = null;
    private Connection conn = null;

    /**
     * Holds a non-deleted node row from the delta cursor until all such nodes can be read in one
     * call. Both partition IDs come straight from the cursor's old and new partition columns.
     */
    private static class UpdatedNodeEntry {
        private long id;                 // Node ID
        private int enclosingPartitionId;// Enclosing Partition/Fragment ID
        private int assignedPartitionId; // Assigned Partition/Fragment ID

        private UpdatedNodeEntry(long id, 
                                 int enclosingPartitionId, 
                                 int assignedPartitionId) {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
            this.assignedPartitionId = assignedPartitionId;
        }

    }

    /**
     * Holds a non-deleted link row from the delta cursor until all such links can be read in one
     * call.
     */
    private static class UpdatedLinkEntry {
        private long id;                 // Link ID
        private int enclosingPartitionId;// Enclosing Partition/Fragment ID

        private UpdatedLinkEntry(long id, 
                                 int enclosingPartitionId) {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
        }

    }

    /**
     * Returns an update (consisting of additions, deletions and updates) that
     * need to be applied to a local node-level partition to bring it in sync
     * with the global node-level partition. A version that takes explicit
     * lists of deleted nodes and deleted links should be used if information
     * about deletions is available.
     * 
     * @param linkLevel Link level (node-level partition) to synchronize 
     *              (must be a value between 1 and the number of link levels)
     * @param nodeIds IDs of current nodes in the local node-level partition
     * @param linkIds IDs of current links in the local node-level partition
     * @param userDataIndexes User data to be included in the update.
     * @return The update needed to be applied to the local node-level partition
     *         in order to make it consistent with the global node-level partition
     * @throws LODNetworkException
     */
    public NetworkUpdate readNetworkUpdate(int linkLevel,
                                           long[] nodeIds, long[] linkIds,
                                           int[] userDataIndexes)
            throws LODNetworkException {
        // Splits the local node IDs into those still present (a3) and those absent (a4), and the
        // link IDs the same way (a5, a6). The input order is kept within each group, and the
        // overload receives the split arrays in that order.
        boolean[] results = hasNodes(nodeIds);
        ArrayList a1 = new ArrayList(), a2 = new ArrayList();
        for (int i = 0; i < results.length; i++) {
            if (results[i]) {
                a1.add(Long.valueOf(nodeIds[i]));
            } else {
                a2.add(Long.valueOf(nodeIds[i]));
            }
        }
        int i = 0;
        long[] a3 = new long[a1.size()];
        Iterator iter = a1.iterator();
        while (iter.hasNext()) {
            a3[i++] = ((Long) iter.next()).longValue();
        }
        i = 0;
        long[] a4 = new long[a2.size()];
        iter = a2.iterator();
        while (iter.hasNext()) {
            a4[i++] = ((Long) iter.next()).longValue();
        }
        results = hasLinks(linkIds);
        a1.clear();
        a2.clear();
        for (i = 0; i < results.length; i++) {
            if (results[i]) {
                a1.add(Long.valueOf(linkIds[i]));
            } else {
                a2.add(Long.valueOf(linkIds[i]));
            }
        }
        i = 0;
        long[] a5 = new long[a1.size()];
        iter = a1.iterator();
        while (iter.hasNext()) {
            a5[i++] = ((Long) iter.next()).longValue();
        }
        i = 0;
        long[] a6 = new long[a2.size()];
        iter = a2.iterator();
        while (iter.hasNext()) {
            a6[i++] = ((Long) iter.next()).longValue();
        }
        return readNetworkUpdate(linkLevel, a3, a4, a5, a6, userDataIndexes);
    }

    /**
     * Returns an update (consisting of additions, deletions and updates) that
     * need to be applied to a local node-level partition to bring it in sync at
     * a given level.
     *
     * @param linkLevel Link level (node-level partition) to synchronize
     *              (must be a value between 1 and the number of link levels)
     * @param calendar Calendar specifying the date/time from which
     *  we want to read updates
     * @param userDataIndexes Indexes of user data
     * @return The update transaction
     * @throws LODNetworkException
     */
    public NetworkUpdate readNetworkUpdate(int linkLevel,
                                           Calendar calendar,
                                           int[] userDataIndexes)
            throws LODNetworkException {
        return readNetworkUpdate(linkLevel,calendar,getUserDataIOs(userDataIndexes));
    }

    /**
     * Returns an update (consisting of additions, deletions and updates) that
     * need to be applied to a local node-level partition to bring it in sync at
     * a given level.
     *
     * @param linkLevel Link level (node-level partition) to synchronize
     *              (must be a value between 1 and the number of link levels)
     * @param calendar Calendar specifying the date/time from which
     *  we want to read updates
     * @param userDataIOs The reader to use for user data
     * @return The update transaction
     * @throws LODNetworkException
     */
    public NetworkUpdate readNetworkUpdate(
        int linkLevel, Calendar calendar, LODUserDataIO[] userDataIOs) throws LODNetworkException {
        // History metadata is checked before any statement is opened, so this failure leaves
        // nothing to close.
        if(metadata.getHistoryMetadata() == null){
            throw new LODNetworkException("Cannot read network update without history metadata.");
        }
        OracleCallableStatement ostmt = null;
        // The calendar is used only for its instant in milliseconds. A null calendar throws here,
        // outside the try, so handleException never sees it.
        TIMESTAMP timestamp = new TIMESTAMP(new Timestamp(calendar.getTimeInMillis()));  
        ResultSet rsDeltaLinks = null;
        String networkName = metadata.getName();
        ResultSet rsDeltaNodes = null;
        ResultSet rsDeltaTimes = null;
        ArrayList bufferedNodes = new ArrayList();
        ArrayList bufferedLinks = new ArrayList();
        NetworkUpdate update = new NetworkUpdate();
        // The function takes the network name and the start time and returns a timestamp.
        // Parameters 4 and 5 are cursors over the changed nodes and the changed links.
        String sql = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
        try{
            // Get delta Nodes and Links for the specified date/time
            ostmt = (OracleCallableStatement)conn.prepareCall(sql);
            ostmt.registerOutParameter(1, Types.TIMESTAMP);
            ostmt.setString(2, networkName);
            ostmt.setTIMESTAMP(3,timestamp);
            ostmt.registerOutParameter(4,OracleTypes.CURSOR);
            ostmt.registerOutParameter(5,OracleTypes.CURSOR);
            ostmt.execute();
            ostmt.getTIMESTAMP(1);
            rsDeltaNodes = (OracleResultSet)ostmt.getObject(4);
            rsDeltaLinks = (OracleResultSet)ostmt.getObject(5);
            logger.debug("SQL String: " + sql + 
                          " [" + networkName + ", " + timestamp.stringValue() + "]" , 
                         "LODNetworkAdaptorSDO", "readNetworkUpdate");
            
            int i = 1;
            while(rsDeltaNodes.next()){
                // The column index is reset for each row. Node rows are read as ID, level, old
                // partition, new partition, action. Rows for other levels are skipped before their
                // remaining columns are read.
                i = 1;
                long nodeId = rsDeltaNodes.getLong(i++);
                int currLevel = rsDeltaNodes.getInt(i++);
                if(currLevel != linkLevel){
                    continue;
                } 
                int oldPartId = rsDeltaNodes.getInt(i++);
                int newPartId = rsDeltaNodes.getInt(i++);
                // The literal is on the left, so a null action does not throw. Any value other
                // than "DEL", in any case, counts as an update.
                if("DEL".equalsIgnoreCase(rsDeltaNodes.getString(i++))){
                    // Node was deleted
                    update.deleteNode(nodeId,oldPartId);
                } else {
                    // Updated nodes are buffered so they can be read with one readLogicalNodes
                    // call instead of one call per row.
                    bufferedNodes.add(new UpdatedNodeEntry(nodeId,oldPartId,newPartId));
                }
            }
            if(bufferedNodes.size() > 0){
                long[] a1 = new long[bufferedNodes.size()];
                UpdatedNodeEntry[] a2 = new UpdatedNodeEntry[bufferedNodes.size()];
                for(i = 0; i < bufferedNodes.size(); i++){
                    a2[i] = (UpdatedNodeEntry)bufferedNodes.get(i);
                    a1[i] = a2[i].id;
                }
                // Nodes are paired with their entries by index. This requires one node per
                // requested ID, in request order.
                LogicalNode[] a3 = readLogicalNodes(a1,userDataIOs);
                for(i = 0; i < bufferedNodes.size(); i++){
                    update.updateNode(a3[i],a2[i].enclosingPartitionId,a2[i].assignedPartitionId);
                }
            }
            
            i = 1;
            // Link rows are read as ID, level, partition, action. They have one partition column,
            // not two.
            while(rsDeltaLinks.next()){
                i = 1;
                int linkId = rsDeltaLinks.getInt(i++);
                int currLevel = rsDeltaLinks.getInt(i++);
                if(currLevel != linkLevel){
                    continue;
                }
                int partId = rsDeltaLinks.getInt(i++);
                if("DEL".equalsIgnoreCase(rsDeltaLinks.getString(i++))){
                    // Link was deleted
                    update.deleteLink(linkId,partId);
                } else {
                    bufferedLinks.add(new UpdatedLinkEntry(linkId,partId));
                }
            }
            if(bufferedLinks.size() > 0){
                long[] a1 = new long[bufferedLinks.size()];
                UpdatedLinkEntry[] a2 = new UpdatedLinkEntry[bufferedLinks.size()];
                for(i = 0; i < bufferedLinks.size(); i++){
                    a2[i] = (UpdatedLinkEntry)bufferedLinks.get(i);
                    a1[i] = a2[i].id;
                }
                // As with nodes, links are paired with their entries by position in the result.
                LogicalLink[] a3 = readLogicalLinks(a1,userDataIOs);
                for(i = 0; i < bufferedLinks.size(); i++){
                    update.updateLink(a3[i],a2[i].enclosingPartitionId);
                }
            }
            
        } catch (Exception e){          
            // If handleException returns instead of throwing, the caller gets the update built so
            // far.
            handleException(e,null);
            return update;
        } finally {
            // The cursors are closed before the statement that produced them.
            closeResultSet(rsDeltaNodes);
            closeResultSet(rsDeltaLinks);
            closeStatement(ostmt);
        }
        return update;
    }
    
    /**
     * Returns a list of updates (consisting of additions, deletions and updates)
     * for each link level that needs to be applied to a local node-level
     * partition to bring it in sync at
     * a given level.
     *
     * @param calendar Calendar specifying the date/time from which
     *  we want to read updates 
     * @param userDataIndexes Indexes of user data 
     * @return The list of update transactions
     * @throws LODNetworkException
     */
    public NetworkUpdate[] readNetworkUpdates(Calendar calendar, int[] userDataIndexes)
            throws LODNetworkException {
        return readNetworkUpdates(calendar,getUserDataIOs(userDataIndexes));
    }
    
    /**
     * Returns a list of updates (consisting of additions, deletions and updates)
     * for each link level that needs to be applied to a local node-level
     * partition to bring it in sync at a given level.
     *
     * @param calendar Calendar specifying the date/time from which
     *  we want to read updates 
     * @param userDataIOs The reader to use for user data
     * @return The list of update transactions
     * @throws LODNetworkException
     */
    public NetworkUpdate[] readNetworkUpdates(Calendar calendar, 
                                         LODUserDataIO[] userDataIOs)
        throws LODNetworkException {
        if(metadata.getHistoryMetadata() == null){
            throw new LODNetworkException("Cannot read network update without history metadata.");
        }
        OracleCallableStatement ostmt = null;
        TIMESTAMP timestamp = new TIMESTAMP(new Timestamp(calendar.getTimeInMillis()));
        ResultSet rsDeltaLinks = null;
        String networkName = metadata.getName();
        ResultSet rsDeltaNodes = null;
        int rsDelta = 1;
        // One slot per link level. Slot k-1 holds level k. A cursor level outside 1..nbLinkLevels
        // throws an index error, which goes to handleException. Levels with no rows keep a null
        // slot.
        int nbLinkLevels = readNumberOfLinkLevels();
        ResultSet rsDeltaTimes = null;
        NetworkUpdate[] updates = new NetworkUpdate[nbLinkLevels];
        ArrayList[] leveledBufferedNodes = new ArrayList[nbLinkLevels];
        ArrayList[] leveledBufferedLinks = new ArrayList[nbLinkLevels];
        // A node changed at several levels is added to the set once, so it is read only once.
        LongHashSet nodeIdSet = new LongHashSet();
        String sql = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
        try{
            // Get delta Nodes and Links for the specified date/time
            ostmt = (OracleCallableStatement)conn.prepareCall(sql);
            ostmt.registerOutParameter(1, Types.TIMESTAMP);
            ostmt.setString(2, networkName);
            ostmt.setTIMESTAMP(3,timestamp);
            ostmt.registerOutParameter(4,OracleTypes.CURSOR);
            ostmt.registerOutParameter(5,OracleTypes.CURSOR);
            ostmt.execute();
            ostmt.getTIMESTAMP(1);
            rsDeltaNodes = (OracleResultSet)ostmt.getObject(4);
            rsDeltaLinks = (OracleResultSet)ostmt.getObject(5);
            logger.debug("SQL String: " + sql + 
                          " [" + networkName + ", " + timestamp.stringValue() + "]" , 
                         "LODNetworkAdaptorSDO", "readNetworkUpdates");
            
            // Here the index is reset at the end of each row, not the start. This works only
            // because no branch below skips to the next row early.
            int i = rsDelta;
            while(rsDeltaNodes.next()){
                long nodeId = rsDeltaNodes.getLong(i++);
                int currLevel = rsDeltaNodes.getInt(i++);
                if(updates[currLevel - 1] == null){
                    updates[currLevel - 1] = new NetworkUpdate();
                }
                int oldPartId = rsDeltaNodes.getInt(i++);
                int newPartId = rsDeltaNodes.getInt(i++);
                if("DEL".equalsIgnoreCase(rsDeltaNodes.getString(i++))){
                    // Node was deleted
                    updates[currLevel - 1].deleteNode(nodeId,oldPartId);
                } else {
                    nodeIdSet.add(nodeId);
                    if(leveledBufferedNodes[currLevel - 1] == null){
                        leveledBufferedNodes[currLevel - 1] = new ArrayList();
                    }
                    leveledBufferedNodes[currLevel - 1].add(new UpdatedNodeEntry(nodeId,oldPartId,newPartId));
                }
                i = rsDelta;
            }
            // The set's order does not match the buffered entries, so the nodes read are looked up
            // by ID through a hash rather than by position.
            LogicalNode[] a3 = readLogicalNodes(nodeIdSet.toArray(),userDataIOs);
            // If no nodes come back, the buffered node updates are not applied at any level.
            if(a3 != null && a3.length > 0){
                LongHashMap nodeHash = new LongHashMap();
                for(i = 0; i < a3.length; i++){
                    nodeHash.put(a3[i].getId(),a3[i]);
                }

                for(int j = 0; j < nbLinkLevels; j++){
                    int size = 0;
                    if(leveledBufferedNodes[j] != null){
                        size = leveledBufferedNodes[j].size();
                    }
                    if(size > 0){
                        for(i = 0; i < size; i++){
                            UpdatedNodeEntry entry = (UpdatedNodeEntry)leveledBufferedNodes[j].get(i);
                            // updates[j] is non-null here: any buffered entry for level j went
                            // through the creation step at line 325 first.
                            updates[j].updateNode((LogicalNode)nodeHash.get(entry.id),entry.enclosingPartitionId,entry.assignedPartitionId);
                        }
                    }
                }
            } 
            i = rsDelta;
            // The set is reused to collect link IDs, so it has to be cleared of node IDs first.
            nodeIdSet.clear();
            while(rsDeltaLinks.next()){
                int linkId = rsDeltaLinks.getInt(i++);
                int currLevel = rsDeltaLinks.getInt(i++);
                if(updates[currLevel - 1] == null){
                    updates[currLevel - 1] = new NetworkUpdate();
                }
                int partId = rsDeltaLinks.getInt(i++);
                if("DEL".equalsIgnoreCase(rsDeltaLinks.getString(i++))){
                    // Link was deleted
                    updates[currLevel - 1].deleteLink(linkId,partId);
                } else {
                    nodeIdSet.add(linkId);
                    if(leveledBufferedLinks[currLevel - 1] == null){
                        leveledBufferedLinks[currLevel - 1] = new ArrayList();
                    }
                    leveledBufferedLinks[currLevel - 1].add(new UpdatedLinkEntry(linkId, partId));                
                }
                i = rsDelta;
            }
            // Links are matched by ID through a hash for the same reason as the nodes.
            LogicalLink[] a3 = readLogicalLinks(nodeIdSet.toArray(),userDataIOs);
            if(a3 != null && a3.length > 0){
                LongHashMap linkHash = new LongHashMap();
                for(i = 0; i < a3.length; i++){
                    linkHash.put(a3[i].getId(),a3[i]);
                }

                for(int j = 0; j < nbLinkLevels; j++){
                    int size = 0;
                    if(leveledBufferedLinks[j] != null){
                        size = leveledBufferedLinks[j].size();
                    }
                    if(size > 0){
                        for(i = 0; i < size; i++){
                            UpdatedLinkEntry entry = (UpdatedLinkEntry)leveledBufferedLinks[j].get(i);
                            updates[j].updateLink((LogicalLink)linkHash.get(entry.id),entry.enclosingPartitionId);
                        }
                    }
                }
            }            
        } catch (Exception e){
            handleException(e,null);
            return updates;
        } finally {
            closeResultSet(rsDeltaNodes);
            closeResultSet(rsDeltaLinks);
            closeStatement(ostmt);
        }
        return updates;
    }    

    /**
     * Errors are logged and wrapped in LODNetworkException. createSubPathTable passes them to
     * handleException instead.
     */
    private void createPathTable(String pathTableName, String pathGeomColumnName) throws LODNetworkException {
        CallableStatement cstmt = null;
                try{
            String sqlProc = "{call sdo_net.create_path_table(?, ?)}";
            cstmt = conn.prepareCall(sqlProc);
            cstmt.setString(1,pathTableName);
            cstmt.setString(2,pathGeomColumnName);
            cstmt.execute();
        } catch (Exception e){
            logger.error(e);
            throw new LODNetworkException(e);
        } finally {
            closeStatement(cstmt);
        }
    }

    private void createSubPathTable(String subPathTableName, String subPathGeomColumnName) throws LODNetworkException {
        CallableStatement cstmt = null;
                try{
            String sqlProc = "{call sdo_net.create_subpath_table(?, ?)}";
            cstmt = conn.prepareCall(sqlProc);
            cstmt.setString(1,subPathTableName);
            cstmt.setString(2,subPathGeomColumnName);
            cstmt.execute();
        } catch (Exception e){
            handleException(e,conn);
        } finally {
            closeStatement(cstmt);
        }
    }


    private void createPathLinkTable(String pathLinkTableName) throws LODNetworkException {
        CallableStatement cstmt = null;
        try{
            String sqlProc = "{call sdo_net.create_path_link_table(?)}";
            cstmt = conn.prepareCall(sqlProc);
            cstmt.setString(1,pathLinkTableName);
            cstmt.execute();
        } catch (Exception e){
            logger.error(e);
            throw new LODNetworkException(e);
        } finally {
            closeStatement(cstmt);
        }
    }
    
    /**
     * Writes a path with the given ID, creating the path table and the
     * path link table if they don't already exist.
     */
    public void writePath(LogicalPath logicalPath, long pathId,
                String pathName, String pathType)
            throws LODNetworkException {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        long[] a1 = null;
        String linkTable = null;
        // The number of path-link rows sent per batch.
        int nbElemsPerBatch = 500;
        String pathTableName = null;
        String pathGeomColName = null;
        boolean autoCommit = false;
        GeometryMetadata geomMetadata = metadata.getPathGeomMetadata();
        try{
            // The caller's auto-commit setting is saved here and restored in each finally block,
            // whether or not the write succeeded.
            autoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            /* 1. Create the path row in the path table */
            if(geomMetadata != null){
                pathTableName = geomMetadata.getTableName(true);
                pathGeomColName = geomMetadata.getColumnName();
            }
            // A table name that is null, empty or only whitespace is rejected before anything is
            // created.
            if(pathTableName == null || pathTableName.trim().length() == 0){
                throw new LODNetworkException("Path table missing in network metadata.");
            }
            // Create Path table if one doesn't already exist
            if(!tableExists(pathTableName)){
                createPathTable(pathTableName,pathGeomColName);
            } 
              
            // The name is read from metadata again after the table may have been created, so the
            // insert uses the current metadata value.
            pathTableName = metadata.getPathGeomMetadata().getTableName(true);
            String sqlString = null;
            boolean spatial = (logicalPath instanceof SpatialPath);
            if(spatial){
                sqlString = "INSERT INTO " + pathTableName +
                " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE, " +
                pathGeomColName + ") " + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
            } else {
                sqlString = "INSERT INTO " + pathTableName +
                " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE ) " + 
                " VALUES (?, ?, ?, ?, ?, ?, ? )";
            }

            logger.debug("SQL String 1: " + sqlString,
                         "LODNetworkAdaptorSDO", "writePath");

            pstmt = conn.prepareStatement(sqlString);
            int i = 0;
            // The bind order must follow the column list in sqlString. The geometry is bound last,
            // and only for spatial paths.
            pstmt.setLong(++i,pathId);
            pstmt.setString(++i,pathName);
            pstmt.setString(++i,pathType);
            pstmt.setLong(++i,logicalPath.getStartNodeId());
            pstmt.setLong(++i,logicalPath.getEndNodeId());
            // Only the first entry of the cost array is stored.
            pstmt.setDouble(++i,logicalPath.getCosts()[0]);
            // SIMPLE is stored as "Y" or "N".
            if (logicalPath.isSimple()){
                pstmt.setString(++i,"Y");
            } else {
                pstmt.setString(++i,"N");
            }
            if (spatial){
                STRUCT geom = null;
                JGeometry geometry = 
                    ((SpatialPath)logicalPath).getGeometry();
                // A spatial path without geometry inserts SQL NULL into the geometry column.
                if (geometry != null)
                    geom = JGeometry.store(geometry,conn);
                pstmt.setObject(++i,geom);
            }
            pstmt.execute();
        } catch(Exception e){
            handleException(e,conn);
        } finally {
            closeStatement(pstmt);
            setAutoCommit(conn,autoCommit);
        }
        
        /* 2. Create the rows in the linkTable table */
        try{
            // The path-link rows are written in a second, separate try. The flag saved in the
            // first phase is the one restored here as well.
            conn.setAutoCommit(false);
            
            // Create path link table if one doesn't already exist
            String pathLinkTableName = 
                metadata.getPathLinkTableName(true);
            // Only null or an empty name is rejected here. A name of spaces passes this check.
            if(pathLinkTableName == null || "".equals(pathLinkTableName)){
                throw new LODNetworkException("Path link table missing in network metadata.");    
            }
            if(!tableExists(pathLinkTableName)){
                createPathLinkTable(pathLinkTableName);
            }
            
            linkTable = metadata.getPathLinkTableName(true);
            a1 = logicalPath.getLinkIds();
            String sqlString = "INSERT INTO " + linkTable + 
                               " ( PATH_ID, LINK_ID, SEQ_NO ) VALUES (?, ?, ?)";
            pstmt1 = conn.prepareStatement(sqlString);
            for(int i = 0; i < a1.length; i++){
                pstmt1.setLong(1,pathId);
                pstmt1.setLong(2,a1[i]);
                // SEQ_NO starts at 1 and follows the order of getLinkIds().
                pstmt1.setInt(3,i+1);
                pstmt1.addBatch();
                // The batch is flushed every 500 rows. For 1200 links it runs after rows 500 and
                // 1000, and the remaining 200 are sent below.
                if(((i+1) % nbElemsPerBatch ) == 0){
                    pstmt1.executeBatch();
                }
            }
            // When the count is an exact multiple of 500, such as 1000, or is zero, nothing is
            // left to send and this step is skipped.
            if((a1.length % nbElemsPerBatch) != 0){
                pstmt1.executeBatch();
            }
        } catch(Exception e){
            handleException(e,conn);
        } finally {
            closeStatement(pstmt1);
            setAutoCommit(conn,autoCommit);
        }
    }
    
    /**
     * Writes a path under a newly generated ID and returns that ID.
     */
    public long writePath(LogicalPath logicalPath,
                String pathName, String pathType)
            throws LODNetworkException {
        // The ID comes from getNextId before anything is written.
        long pathId = getNextId();
        writePath(logicalPath,pathId,pathName,pathType);
        return pathId;
    }

    public void writeSubPath(LogicalSubPath logicalSubPath, long subPathId, 
                long referencePathId, String subPathName, String subPathType)
            throws LODNetworkException {
        PreparedStatement pstmt = null;
        boolean autoCommit = false;
        String subPathTableName = null;
        String subPathGeomColumnName = null;
        GeometryMetadata geomMetadata = metadata.getSubPathGeomMetadata();
        try{
            autoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            if(geomMetadata != null){
                subPathTableName = geomMetadata.getTableName(true);
                subPathGeomColumnName = geomMetadata.getColumnName();
            }
            if(subPathTableName == null || subPathTableName.trim().length() == 0){
                throw new LODNetworkException("Subpath table missing in network metadata.");
            }
            // Create subpath table if one doesn't already exist
            if(!tableExists(subPathTableName)){
                createSubPathTable(subPathTableName,subPathGeomColumnName);
            }            
            subPathTableName = metadata.getSubPathGeomMetadata().getTableName(true);
            // The bind order below must follow this column list. The geometry comes last, and only
            // for spatial subpaths.
            String sqlString = null;
            boolean spatial = (logicalSubPath instanceof SpatialSubPath);
            if (spatial){
                sqlString =
                "INSERT INTO " + subPathTableName + 
                " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, " +
                " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST, " +
                subPathGeomColumnName + " ) " + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            } else {
                sqlString =
                "INSERT INTO " + subPathTableName + 
                " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, " +
                " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST ) " + 
                " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";                
            }
            logger.debug("SQL String 1: " + sqlString, "LODNetworkAdaptorSDO", "writeSubPath");
            pstmt = conn.prepareStatement(sqlString);
            int i = 0;
            pstmt.setLong(++i,subPathId);
            pstmt.setString(++i,subPathName);
            pstmt.setString(++i,subPathType);
            pstmt.setLong(++i,referencePathId);
            pstmt.setInt(++i,logicalSubPath.getStartLinkIndex());
            pstmt.setInt(++i,logicalSubPath.getEndLinkIndex());
            pstmt.setDouble(++i,logicalSubPath.getStartPercentage());
            pstmt.setDouble(++i,logicalSubPath.getEndPercentage());
            // Only the first entry of the cost array is stored.
            pstmt.setDouble(++i,logicalSubPath.getCosts()[0]);
            if (spatial){
                STRUCT geom = null;
                JGeometry geometry = ((SpatialSubPath)logicalSubPath).getGeometry();
                // A spatial subpath without geometry inserts SQL NULL into the geometry column.
                if (geometry != null)
                    geom = JGeometry.store(geometry,conn);
                pstmt.setObject(++i,geom);
            }
            pstmt.execute();
        } catch(Exception e){
            handleException(e,conn);
        } finally {
            closeStatement(pstmt);
            setAutoCommit(conn,autoCommit);
        }
    }

    public long writeSubPath(LogicalSubPath logicalSubPath, 
                long referencePathId, String subPathName, String subPathType)
            throws LODNetworkException {
        long subPathId = getNextId();
        writeSubPath(logicalSubPath,subPathId,referencePathId,subPathName,subPathType);
        return subPathId;
    }
    
    /**
     * Deletes a path.
     */
    public void deletePath(long pathId)
            throws LODNetworkException {
            // Wraps the single ID so that deletePaths handles it like any other list.
            long[] a1 = new long[1];
        a1[0] = pathId;
            deletePaths(a1);
    }
}
