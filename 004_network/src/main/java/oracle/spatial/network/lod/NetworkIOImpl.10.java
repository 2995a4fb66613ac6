package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

/**
 * Reads and writes network data over one JDBC connection. Methods that switch auto-commit off
 * restore the previous mode when they finish.
 */
class NetworkIOImpl implements NetworkIO {
    private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

    private NetworkMetadata metadata;
    private Connection conn;
    private PartitionBlobTranslator partitionBlobTranslator;

    // For generating temporal node and link ids
    private long tmpNodeId = Long.MIN_VALUE + 1;
    private long tmpLinkId = Long.MIN_VALUE + 1;

    private void readNetworkBufferNodes(long bufferId, String nbnTableName, NetworkBuffer networkBuffer, NetworkMetadata metadata) throws LODNetworkException {
        // Step 1: read data from the NBN table
        PreparedStatement ps = null;

        ResultSet rs = null;
        LongHashMap nodeCostMap = new LongHashMap();

        try {
            // Only the buffer id is bound; the table name is concatenated into the SQL.
            String sql = "select NODE_ID, COST from " + nbnTableName + " where BUFFER_ID = ?";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, bufferId);

            rs = ps.executeQuery();

            while (rs.next()) {
                nodeCostMap.put(rs.getLong(1), rs.getDouble(2));
            }
        } catch (Exception e) {
            logger.error(e);
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(ps);
        }

        // Step 2: read corresponding nodes
        if (nodeCostMap.size() == 0)
            return;

        LogicalNode[] logicalNodes = readLogicalNodes(nodeCostMap.keys(), (LODUserDataIO[]) null);

        // Step 3: construct the return buffer
        for (int i = 0; i < logicalNodes.length; i++) {
            LogicalNode node = logicalNodes[i];
            // Each node gets a single cost taken from the NBN row with its id.
            networkBuffer.addNode(node, new double[] {((Double) (nodeCostMap.get(node.getId()))).doubleValue()});
        }
    }

    private void readNetworkBufferLinks(long bufferId, String nblTableName, NetworkBuffer networkBuffer, NetworkMetadata metadata) throws LODNetworkException {
        // Step 1: read data from the NBL table
        LinkIntervalCost[] intervalCosts = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = "select LINK_ID, START_PERCENTAGE, END_PERCENTAGE,  START_COST, END_COST" +
                    " from " + nblTableName + " where BUFFER_ID = ?";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, bufferId);

            rs = ps.executeQuery();

            ArrayList al = new ArrayList();

            while (rs.next()) {
                long id = rs.getLong(1);
                double startPercentage = rs.getDouble(2);
                double endPercentage = rs.getDouble(3);
                double startCost = rs.getDouble(4);
                double endCost = rs.getDouble(5);

                al.add(new LinkIntervalCost (id, startPercentage, endPercentage, startCost, endCost));
            }

            int numEntries = al.size();

            if (numEntries > 0) {
                intervalCosts = new LinkIntervalCost[numEntries];

                for (int i = 0; i < numEntries; i++)
                    intervalCosts[i] = (LinkIntervalCost) al.get(i);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(ps);
        }

        // Step 2: read links
        if (intervalCosts == null || intervalCosts.length == 0)
            return;

        // A link can appear in several interval rows, so its id is collected once before reading
        // links.
        LongHashSet linkIdSet = new LongHashSet(intervalCosts.length);

        for (int i = 0; i < intervalCosts.length; i++)
            linkIdSet.add(intervalCosts[i].linkId);

        LogicalLink[] logicalLinks = readLogicalLinks(linkIdSet.toArray(), (LODUserDataIO[]) null);

        LongHashMap linkMap = new LongHashMap(logicalLinks.length);

        for (int i = 0; i < logicalLinks.length; i++)
            linkMap.put(logicalLinks[i].getId(), logicalLinks[i]);

        // Step 3: construct the return buffer
        for (int i = 0; i < intervalCosts.length; i++) {
            LinkIntervalCost intervalCost = intervalCosts[i];
            LogicalLink logicalLink = (LogicalLink) linkMap.get(intervalCost.linkId);

            double costPerUnitLength_f = 0;

            double denominator = intervalCost.endCost - intervalCost.startCost;
            double numerator = intervalCost.endPercentage - intervalCost.startPercentage;

            double[] costPerUnitLength_startToEnd = null;
            double[] costPerUnitLength_endToStart = null;

            // Cost slope of the interval: cost change over fraction change. For example,
            // percentages 0.2 to 0.6 with costs 10 to 30 give 20 / 0.4 = 50. If the two
            // percentages are equal, double division yields infinity or NaN rather than throwing.
            costPerUnitLength_f = denominator/numerator;

            // Exactly one direction array is filled and the other is passed as null. A reversed
            // interval (start > end) has a negative slope, so negating it gives a positive
            // end-to-start rate. For example, 0.6 to 0.2 with costs 10 to 30 gives 20 / -0.4 =
            // -50, which is stored as 50.
            if (intervalCost.startPercentage <= intervalCost.endPercentage) {
                costPerUnitLength_startToEnd = new double[1];
                costPerUnitLength_startToEnd[0] = costPerUnitLength_f;
            } else {
                costPerUnitLength_endToStart = new double[1];
                costPerUnitLength_endToStart[0] = -costPerUnitLength_f;
            }

            NetworkBuffer.DoubleInterval[] di = new NetworkBuffer.DoubleInterval[1];
            di[0] = new NetworkBuffer.DoubleInterval(intervalCost.startPercentage, intervalCost.endPercentage);

            networkBuffer.addLinkIntervals(new NetworkBuffer.LinkIntervals(logicalLink, di), costPerUnitLength_startToEnd, costPerUnitLength_endToStart);
        }
    }

    public void deleteNetworkBuffer(long bufferId) throws LODNetworkException {
        // The name is cut to 21 characters, so with the longest suffix, "_NBCL$", each table name
        // is at most 27 characters.
        String networkName = trimTail(metadata.getName(), 21);

        String nbrTableName = networkName + "_NBR$";
        String nbclTableName = networkName + "_NBCL$";
        String nbcnTableName = networkName + "_NBCN$";
        String nblTableName = networkName + "_NBL$";
        String nbnTableName = networkName + "_NBN$";

        // If NBR is absent, none of the other buffer tables are touched.
        if (!tableExists(nbrTableName)) {
            // NBR table does not exist
            return;
        }

        // The NBR table is cleaned up last
        deleteNetworkBuffer(bufferId, nbnTableName);
        // Child tables are cleared before NBR. Each delete is its own statement, and the first
        // failure stops the sequence. Tables earlier in the list may then already be cleared for
        // this buffer.
        deleteNetworkBuffer(bufferId, nblTableName);
        deleteNetworkBuffer(bufferId, nbcnTableName);
        deleteNetworkBuffer(bufferId, nbclTableName);
        deleteNetworkBuffer(bufferId, nbrTableName);
    }

    private void deleteNetworkBuffer(long bufferId, String tableName) throws LODNetworkException {
        PreparedStatement ps = null;

        try {
            String sql = "delete from " + tableName + " where " + "BUFFER_ID = ?";

            ps = conn.prepareStatement(sql);
            ps.setLong(1, bufferId);
            ps.execute();
        } catch (Exception e) {
            logger.error(e);
            throw new LODNetworkException(e);
        } finally {
            closeStatement(ps);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // To generate partition BLOBs
    public void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition) throws LODNetworkException {
        generatePartitionBlobs(linkLevel, loadDependencies, flushEveryPartition, false);
    }

    public void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies) throws LODNetworkException {
        generatePartitionBlob(partitionId, linkLevel, loadDependencies, false);
    }

    /**
     * Ignores its argument and always returns the epoch. Incremental generation therefore reads
     * every update recorded since then.
     */
    private Calendar getLastUpdateTime(String partitionBlobTableName){
        // always return timestamp of 0 (0 on 01/01/1970)
        Calendar lastUpdateTime = Calendar.getInstance();
        lastUpdateTime.setTimeInMillis(0);
        return lastUpdateTime;
    }

    public void generatePartitionBlobs(boolean loadDependencies, boolean flushEveryPartition, boolean incremental) throws LODNetworkException {
        int[] returnFileStoreQuality = new int[1];
        // One-element array used as an out-parameter for the readers below.
        returnFileStoreQuality[0] = 0;

        int maxLinkLevel = readMaximumLinkLevel();

        if (!incremental) {
            // Link levels run from 1 through maxLinkLevel inclusive.
            for (int linkLevel = 1; linkLevel <= maxLinkLevel; linkLevel++) {
                int[] partitionIds = readPartitionIds(linkLevel);

                // When a level has no partitions, partition 0 stands for the whole network.
                if (partitionIds == null || partitionIds.length == 0)
                {
                    logger.info("0. Generating BLOB for partition 0 - the entire network");
                    generatePartitionBlob(0, linkLevel, loadDependencies, false);
                } else {
                    for (int i = 0; i < partitionIds.length; i++) {
                        logger.info(i + ". Generating BLOB for link level " + linkLevel + ", partition " + partitionIds[i]);
                        generatePartitionBlob(partitionIds[i], linkLevel, loadDependencies, false);

                        // Commits per partition only when asked; otherwise committing is left to
                        // the caller.
                        if (flushEveryPartition)
                            commit();
                    }
                }
            }
        } else {
            String partitionBlobTableName = metadata.getPartitionBlobTableName(true);

            Calendar lastUpdateTime = getLastUpdateTime(partitionBlobTableName);
            NetworkUpdate[] networkUpdates = readNetworkUpdates(lastUpdateTime, returnFileStoreQuality);

            for (int linkLevel = 1; linkLevel <= maxLinkLevel; linkLevel++){

                // Updates are indexed by link level minus one, so the array must hold at least
                // maxLinkLevel entries.
                NetworkUpdate networkUpdate = networkUpdates[linkLevel - 1];

                int[] partitionIds = networkUpdate.getUpdatedPartitionIds();

                if (partitionIds == null || partitionIds.length <= 0)
                    continue;

                for (int i = 0; i < partitionIds.length; i++) {
                    PartitionUpdate partitionUpdate = networkUpdate.getPartitionUpdate(partitionIds[i]);

                    // Partitions listed as updated but without an update entry are skipped.
                    if (partitionUpdate == null)
                        continue;

                    // The existing partition is read in incremental mode. If none exists yet, an
                    // empty partition is created so the update can be applied to it.
                    LogicalPartition logicalPartition = readLogicalPartition(partitionIds[i], linkLevel, returnFileStoreQuality, true);

                    if (logicalPartition == null)  {
                        logicalPartition = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionIds[i]);
                    }

                    logicalPartition.update(partitionUpdate);

                    writePartitionBlobEntry(logicalPartition, linkLevel, loadDependencies);

                    if (flushEveryPartition)
                        commit();
                }
            }
        }

    }

    public void generatePartitionBlobs(int linkLevel, boolean loadDependencies, boolean flushEveryPartition, boolean incremental) throws LODNetworkException {
        int[] returnFileStoreQuality = new int[1];
        returnFileStoreQuality[0] = 0;

        if (!incremental) {
            int[] partitionIds = readPartitionIds(linkLevel);

            if (partitionIds == null || partitionIds.length == 0) {
                logger.info("0. Generating BLOB for partition 0 - the entire network");
                generatePartitionBlob(0, linkLevel, loadDependencies, false);
            } else {
                for (int i = 0; i < partitionIds.length; i++) {
                    logger.info( i + ". Generating BLOB for partition " + partitionIds[i]);
                    generatePartitionBlob(partitionIds[i], linkLevel, loadDependencies, false);

                    if (flushEveryPartition)
                        commit();
                }
            }

        } else {
            String partitionBlobTableName = metadata.getPartitionBlobTableName(true);

            Calendar lastUpdateTime = getLastUpdateTime(partitionBlobTableName);

            NetworkUpdate networkUpdate = readNetworkUpdate(linkLevel, lastUpdateTime, returnFileStoreQuality);

            int[] partitionIds = networkUpdate.getUpdatedPartitionIds();

            if (partitionIds == null || partitionIds.length <= 0)
                return;

            for (int i = 0; i < partitionIds.length; i++) {
                PartitionUpdate partitionUpdate = networkUpdate.getPartitionUpdate(partitionIds[i]);

                if (partitionUpdate == null)
                    continue;

                LogicalPartition logicalPartition = readLogicalPartition(partitionIds[i], linkLevel, returnFileStoreQuality, true);

                if (logicalPartition == null) {
                    logicalPartition = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionIds[i]);
                }

                logicalPartition.update(partitionUpdate);

                writePartitionBlobEntry(logicalPartition, linkLevel, loadDependencies);

                if (flushEveryPartition)
                    commit();
            }
        }
    }

    public void generatePartitionBlob(int partitionId, int linkLevel, boolean loadDependencies, boolean incremental) throws LODNetworkException {
        LogicalPartition logicalPartition = null;

        int[] returnFileStoreQuality = new int[1];
        returnFileStoreQuality[0] = 0;

        if (!incremental) {
            logicalPartition = readLogicalPartition(partitionId, linkLevel, returnFileStoreQuality, false);
        } else {
            String partitionBlobTableName = metadata.getPartitionBlobTableName(true);

            Calendar lastUpdateTime = getLastUpdateTime(partitionBlobTableName);

            NetworkUpdate networkUpdate = readNetworkUpdate(linkLevel, lastUpdateTime, returnFileStoreQuality);

            PartitionUpdate partitionUpdate = networkUpdate.getPartitionUpdate(partitionId);

            // In incremental mode a partition with no pending update is left unchanged.
            if (partitionUpdate == null) {
                return;
            } else  {
                logicalPartition = readLogicalPartition(partitionId, linkLevel, returnFileStoreQuality, true);

                if (logicalPartition == null) {
                    logicalPartition = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionId);
                }

                logicalPartition.update(partitionUpdate);
            }
        }

        // A non-incremental read can return null. In that case nothing is written.
        if (logicalPartition == null)
            return;

        writePartitionBlobEntry(logicalPartition, linkLevel, loadDependencies);
    }

    private void writePartitionBlobEntry(LogicalPartition logicalPartition, int linkLevel, boolean loadDependencies) throws LODNetworkException {
        int partitionId = logicalPartition.getPartitionId();

        OutputStream out = openPartitionBlobOutputStream(partitionId, linkLevel);

        // The translator reports whether the partition needs dependencies, and that flag is stored
        // with the partition's counts.
        boolean needDependencies = partitionBlobTranslator.partitionToBlob(logicalPartition, out, loadDependencies);

        // A failure to close the stream is only logged. The partition info is still updated
        // afterwards.
        try {
            out.close();
        } catch (IOException e) {
            logger.error(e);
        }

        updatePartitionBlobInfo(partitionId, linkLevel, logicalPartition.getNumberOfInternalNodes(),
                logicalPartition.getNumberOfExternalNodes(), logicalPartition.getNumberOfInternalLinks(),
                logicalPartition.getNumberOfBoundaryLinks(), logicalPartition.getNumberOfIncomingLinks(),
                logicalPartition.getNumberOfOutgoingLinks(), needDependencies);
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    public void saveConnectedComponents(OrderedLongSet[] components, int linkLevel) throws LODNetworkException {
        for(int i = 0; i < components.length; i++){
            long[] tempNodeIds = components[i].toArray();
            // Component ids are 1-based: the component at index i is stored as i + 1.
            insertNodesToComponent(tempNodeIds, i+1, linkLevel);
        }
    }
    public void insertNodesToComponent(long[] nodeIds, int componentId, int linkLevel) throws LODNetworkException {
    	final int BATCH_SIZE = 500;
        PreparedStatement ps = null;

        long data1;
        int  data2;
        int  data3;

        boolean autoCommitMode = false;

        try {
            autoCommitMode = getAutoCommit(conn);
            // Auto-commit is switched off for the batch and the previous mode is restored in
            // finally. Under JDBC, restoring it to true commits the open transaction. If the
            // caller had auto-commit off, the inserts stay uncommitted until the caller commits.
            conn.setAutoCommit(false);

            String componentTable = metadata.getComponentTableName(true);
            String sql = "INSERT INTO " + componentTable + " ( NODE_ID, COMPONENT_ID, LINK_LEVEL ) VALUES (?, ?, ?)";
            ps = conn.prepareStatement(sql);

            for(int i=0; i < nodeIds.length; i++) {
                data1 = nodeIds[i];
                data2 = componentId;
                data3 = linkLevel;

                ps.setLong (1, data1);
                ps.setInt (2, data2);
                ps.setInt (3, data3);

                ps.addBatch();
                // Flushes every full batch of 500. For example, 1200 ids execute at the 500th and
                // 1000th rows, and the remaining 200 go through the final executeBatch below.
                if((i+1) % BATCH_SIZE == 0) ps.executeBatch();
            }
            // Sends only a partial last batch. An empty id array gives 0 % 500 == 0, so nothing is
            // executed.
            if(nodeIds.length % BATCH_SIZE != 0) ps.executeBatch();
        } catch (Exception e) {
            handleException(e, conn);
        } finally {
            closeStatement(ps);
            setAutoCommit(conn, autoCommitMode);
        }
    }

    private void insertPartitionBlob(int partitionId, int linkLevel) throws LODNetworkException {
        Statement stmt = null;
        String sql;

        int data1;
        int data2;

        boolean autoCommitMode = false;

        try {
            autoCommitMode = getAutoCommit(conn);
            conn.setAutoCommit(false);

            sql = "INSERT INTO " + metadata.getPartitionBlobTableName(true)
            + " (LINK_LEVEL, PARTITION_ID, BLOB ) "
            + " VALUES ( " + linkLevel + ", " + partitionId + ", EMPTY_BLOB())";

            stmt = conn.createStatement();
            stmt.execute(sql);
        } catch (Exception ex) {
            handleException(ex, conn);
        } finally {
            closeStatement(stmt);
            setAutoCommit(conn, autoCommitMode);
        }
    }

    private Blob readPartitionBlobForUpdate(int partitionId, int linkLevel) throws LODNetworkException {
        // Link levels below 1 are treated as level 1.
        if (linkLevel < 1)
            linkLevel = 1;

        Blob blob = null;

        PreparedStatement pst = null;
        ResultSet rs = null;
        String sql;

        boolean autoCommitMode = false;

        try {
            autoCommitMode = getAutoCommit(conn);
            conn.setAutoCommit(false);

            String blobTable = metadata.getPartitionBlobTableName(true);
            sql = "SELECT BLOB FROM " + blobTable +
            " WHERE PARTITION_ID = ?  AND LINK_LEVEL = ? FOR UPDATE";

            logger.debug("Query String: " + sql + " [" + partitionId + "]", "LODNetworkAdaptorSDO", "readPartitionBlobForUpdate");

            pst = conn.prepareStatement(sql);
            pst.setInt(1, partitionId);
            pst.setInt(2, linkLevel);

            rs = pst.executeQuery();

            // Returns null when no row matches the partition and level.
            if (rs.next())
                blob = rs.getBlob(1);
        } catch (Exception ex) {
            handleException(ex, conn);
        } finally {
            closeResultSet(rs);
            closeStatement(pst);
            setAutoCommit(conn, autoCommitMode);
        }

        return blob;
    }

    public long getNextId() throws LODNetworkException {
        String sql;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {

            sql = "SELECT " + "mdsys.sdo_ndm_id_seq.nextval" +
                    " FROM DUAL";

            pst = conn.prepareStatement(sql);

            logger.debug("Query String: " + sql, "NetworkIOImpl", "getNextId");

            rs = pst.executeQuery();
            rs.next();

            return rs.getLong(1);
        } catch (Exception ex) {
            // No connection is passed, so nothing is rolled back for a sequence read.
            // handleException always throws, so the -1 below is not returned on failure.
            handleException(ex, null);
        } finally {
            closeResultSet(rs);
            closeStatement(pst);
        }

        return -1;
    }

    ///// For generating temporal node and link ids
    public long getNextTmpNodeId() {
        // Post-increment: the first id returned is Long.MIN_VALUE + 1. The counters belong to this
        // instance and are not synchronized.
        return tmpNodeId++;
    }

    public long getNextTmpLinkId() {
        return tmpLinkId++;
    }

    public void clearCache() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Convenience methods

    private static void readGeomUserData(String tableName, LongHashMap<JGeometry> returnNodeLinkGeomMap, LODUserDataIO userDataIO, int columnIndex) {
        long[] elementIds = returnNodeLinkGeomMap.keys();
        UserData[] userDatas = userDataIO.readUserData(tableName, elementIds);

        // The returned array is taken as parallel to elementIds. A null entry leaves that id's
        // existing geometry in the map.
        for (int i = 0; i < userDatas.length; i++) {
            UserData userData = userDatas[i];

            if (userData != null)
                returnNodeLinkGeomMap.put(elementIds[i], (JGeometry) userData.get(columnIndex));
        }
    }

    /**
     * Null input gives null and an empty string gives an empty array. StringTokenizer treats each
     * character of the delimiter as a separator and skips empty tokens, so "a,,b" with "," gives
     * ["a", "b"].
     */
    private static String[] splitString(String toBeSplit, String delimeter) {
        if (toBeSplit == null)
            return null;

        if (toBeSplit.length() == 0)
            return new String[0];

        ArrayList al = new ArrayList();
        StringTokenizer st = new StringTokenizer(toBeSplit, delimeter);
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            al.add(nextToken);
        }

        return (String[]) al.toArray(new String[0]);
    }

    /**
     * Keeps the first size characters, so "ABCDEF" with 4 gives "ABCD". Null or shorter strings
     * are returned unchanged.
     */
    public static String trimTail(String toBeTrimmed, int size) {
        if (toBeTrimmed != null && toBeTrimmed.length() > size)
            return toBeTrimmed.substring(0, size);
        else
            return toBeTrimmed;
    }

    /**
     * Keeps the last size characters, so "ABCDEF" with 4 gives "CDEF".
     */
    public static String trimHead(String toBeTrimmed, int size) {
        if (toBeTrimmed != null && toBeTrimmed.length() > size)
            return toBeTrimmed.substring(toBeTrimmed.length() - size);
        else
            return toBeTrimmed;
    }

    ///// Convenience methods for closing a database statement, resultset, or connection object

    protected static void closeStatement(Statement statement) {
        // Close errors are swallowed so that cleanup in finally blocks cannot replace the
        // exception being thrown.
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }

    protected static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rolls back when a connection is given, then always throws. It never returns normally.
     */
    protected static void handleException(Exception ex, Connection conn) throws LODNetworkException {
        logger.error(ex);

        if (conn != null) {
            try {
                conn.rollback();
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }

        throw new LODNetworkException(ex);
    }

    /**
     * Returns false when the connection is null or the mode cannot be read, so the later restore
     * sets auto-commit off.
     */
    protected static boolean getAutoCommit(Connection conn) {
        boolean autoCommitMode = false;

        if (conn != null) {
            try {
                autoCommitMode = conn.getAutoCommit();
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }

        return autoCommitMode;
    }

    private static void setAutoCommit(Connection conn, boolean autoCommit) {
        if (conn != null) {
            try {
                conn.setAutoCommit(autoCommit);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    private static class RSMetaStmt {
        private ResultSetMetaData rsMeta;
        private Statement stmt;
        private ResultSet rs;

        RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs) {
            this.rsMeta = rsMeta;
            this.stmt = stmt;
            this.rs = rs;
        }

        private void closeStatement() {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }

        private void closeResultSet() {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * The result set is closed before its statement.
         */
        public void destroy() {
            closeResultSet();
            closeStatement();
        }
    }

    private static class SpatialPathsAndLinkGeoms {
        SpatialPath[] spatialPaths;
        HashMap<Long, JGeometry> linkGeoms;

        private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, HashMap<Long, JGeometry> linkGeoms){
            this.spatialPaths = spatialPaths;
            this.linkGeoms = linkGeoms;
        }
    }

    private static class OrdinateIndexRatio {
        int index;
        double ratio;

        private OrdinateIndexRatio(int index, double ratio) {
            this.index = index;
            this.ratio = ratio;
        }
    }

    private static class UpdatedNodeEntry {
        private long id;
        private int enclosingPartitionId;
        private int assignedPartitionId;

        private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId)
        {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
            this.assignedPartitionId = assignedPartitionId;
        }
    }

    private static class UpdatedLinkEntry {
        private long id;
        private int enclosingPartitionId;

        private UpdatedLinkEntry(long id, int enclosingPartitionId) {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
        }
    }

    private static class BufferDescription {
        private double radius;

        private int    direction;

        private BufferDescription(double radius, int direction) {
            this.radius = radius;
            this.direction = direction;
        }
    }

    /**
     * One row of the NBL table: a link, the covered fraction range and the costs at both ends.
     */
    private static class LinkIntervalCost {
        long   linkId;

        double startPercentage;
        double endPercentage;

        double startCost;
        double endCost;

        LinkIntervalCost (long linkId, double startPercentage, double endPercentage, double startCost, double endCost) {
            this.linkId = linkId;
            this.startPercentage = startPercentage;
            this.endPercentage = endPercentage;
            this.startCost = startCost;
            this.endCost = endCost;
        }
    }
}
