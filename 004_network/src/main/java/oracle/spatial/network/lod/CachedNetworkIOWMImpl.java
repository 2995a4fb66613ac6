package oracle.spatial.network.lod;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

/**
 * Extension of <code>CachedNetworkIOImpl</code> with Oracle
 * Workspace Manager support
 */
 class CachedNetworkIOWMImpl extends CachedNetworkIOImpl 
                                   implements CachedNetworkIOWM {
    
    private static final Logger logger = 
	                          Logger.getLogger("CachedNetworkIOWMImpl");

    /**
     * Builds the I/O layer with a fresh network cache from the superclass constructor.
     */
    public CachedNetworkIOWMImpl(Connection conn,
                                 String networkName,
                                 String globalNetworkName,
                                 NetworkMetadata md,
                                 LODUserDataIO[] userDataIOs)
                                 throws LODNetworkException 
    {
        super(conn,networkName,globalNetworkName,md,userDataIOs);        
    }

    /**
     * Copies the connection, names, metadata and user data I/O from io and then swaps in io's
     * cache, so both objects share the same cached partitions.
     */
    public CachedNetworkIOWMImpl(CachedNetworkIO io) 
            throws LODNetworkException 
    {        
        super(io.getConnection(),io.getNetworkName(),
              io.getGlobalNetworkName(),io.getNetworkMetadata(),
              io.getUserDataIOs());
        // reuse the network cache that already exists in io
        super.setNetworkCache(io.getNetworkCache());

    } 


    /**
     * Returns the schema user of the session, or null when there is no connection or the query
     * returns no row.
     */
    private String getUser() throws SQLException {
        Connection conn = getConnection();
        if (conn == null) return null;
        Statement stmt = null;
        ResultSet rs = null;
        String user = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT USER FROM DUAL");
            if (rs.next()) {
                user = rs.getString(1);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
        return user;
    }

    /**
     * Returns the Workspace Manager workspace the session is in now; getNetworkDiff uses it when
     * no first workspace is given.
     */
    private String getWorkspace() throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String workspace = null;

        try {
            pstmt = getConnection().prepareStatement(
                    " Select DBMS_WM.getWorkspace() From Dual ");
            rs = pstmt.executeQuery();
            if (rs.next()) workspace = rs.getString(1);
        } finally {
            // Only the statement is closed here; the result set is left to be released along with
            // it.
            closeStatement(pstmt);
        }
        return workspace;
    }


    /**
     * Changes current workspace to the given workspace for the
     * current user.
     * @param workspace workspace name
     */

    public void gotoWorkspace(String workspace) throws SQLException {
        CallableStatement cs = null;
        try {
            cs = getConnection().prepareCall(
                        "{ call DBMS_WM.gotoWorkspace(?) }");
            cs.setString(1, workspace);
            cs.execute();
        } finally {
            closeStatement(cs);
        }
    }

    /**
     * Changes the savepoint
     */    
    public void gotoSavepoint(String savepoint) throws SQLException {
        CallableStatement cs = null;
        try {
            cs = getConnection().prepareCall(
                    "{ call  DBMS_WM.gotoSavepoint(?) }");
            cs.setString(1, savepoint);
            cs.execute();
        } finally {
            closeStatement(cs);
        }
    }

    public void createWorkspace(String workspace) throws SQLException {
        CallableStatement cs = null;
        try {
            cs = getConnection().prepareCall(
                    "begin DBMS_WM.createWorkspace(?); end;");
            cs.setString(1, workspace);
            cs.execute();
        } finally {
            closeStatement(cs);
        }
    }

    /**
     * Reads the session's user, savepoint and workspace in one call, but only the savepoint is
     * returned.
     */
    private String getSavepoint() throws SQLException {
        CallableStatement cs = null;
        String username = null;
        String workspace = null;
        String savepoint = null;

        try {
            cs = getConnection().prepareCall(
                 "{ call DBMS_WM.GetSessionInfo(?,?,?) } ");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            cs.registerOutParameter(2, java.sql.Types.VARCHAR);
            cs.registerOutParameter(3, java.sql.Types.VARCHAR);
            cs.execute();
            username = cs.getString(1);
            savepoint = cs.getString(2);
            workspace = cs.getString(3);

        } finally {
            closeStatement(cs);
        }
        return savepoint;
    }


    /**
     * Performs the execution of the DBMS_WM.setDiffVersions procedure.
     */
    private void setDiffVersions(String workspace1, String savepoint1, 
                                 String workspace2, String savepoint2) 
            throws SQLException {
        // Auto-commit is turned off around SetDiffVersions and the caller's setting is restored in
        // finally, even when the call throws.
        Connection conn = getConnection();
        CallableStatement cs = null;
        boolean ac = getAutoCommit(conn);
        // set auto-commit to false for running setDiffVersions
        conn.setAutoCommit(false);

        try {
            cs = conn.prepareCall
                  ("begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; ");
            cs.setString(1, workspace1);
            cs.setString(2, savepoint1);
            cs.setString(3, workspace2);
            cs.setString(4, savepoint2);
            cs.execute();
        } finally {
            closeStatement(cs);
            conn.setAutoCommit(ac);
        }
    }

    /**
     * Returns the node ids with value 'DiffBase' in the 
     * workspace manager column.
     */

    private long[] getDiffNodes(String sndoNodeGeomTable) 
       throws SQLException {
        // SetDiffVersions fills the view named after the geometry table plus "_DIFF"; only rows
        // marked 'DiffBase' are read from it.
        String nodeDiffTable = sndoNodeGeomTable + "_DIFF";
        long[] diffNodes = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> nodes = new ArrayList<Long>();
       
        try {
            Connection conn = getConnection();
            String workspaceColumn = "WM_DIFFVER"; 
            String sqlStmt = "SELECT NODE_ID FROM " +
                             nodeDiffTable + " WHERE " + 
                             workspaceColumn + " = 'DiffBase' ";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlStmt);
          
            while (rs.next()) {
                nodes.add(rs.getLong(1));
            }
  
            // Copies the boxed ids into a primitive array; an empty diff gives a zero-length
            // array, never null.
            diffNodes = new long[nodes.size()];
            for (int i = 0; i < diffNodes.length; i++) {
               diffNodes[i] = nodes.get(i);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);            
        }
        return diffNodes;
    }


    /**
     * Returns the link ids with value 'DiffBase' in the workspace
     * manager column.
     */
    private long[] getDiffLinks(String sndoLinkGeomTable) 
       throws SQLException {
        // Same pattern as getDiffNodes, but on the link table's "_DIFF" view and its LINK_ID
        // column.
        String linkDiffTable = sndoLinkGeomTable + "_DIFF";
        long[] diffLinks = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> links = new ArrayList<Long>();
    
        try {
            Connection conn = getConnection();
            String workspaceColumn = "WM_DIFFVER";
            String sqlStmt = "SELECT LINK_ID FROM " + 
                             linkDiffTable + " WHERE " + 
                             workspaceColumn + " = 'DiffBase' ";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlStmt);


            while (rs.next()) {
                links.add(rs.getLong(1));
            }
    
            diffLinks = new long[links.size()];

            for (int i = 0; i < diffLinks.length; i++) {
                diffLinks[i] = links.get(i);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
        return diffLinks;
    }


    /** 
     * Computes the differences between the first workspace and 
     * savepoint and the second workspace and savepoint. 
     * Returns a map holding the node ids under "DiffNodes" and 
     * the link ids under "DiffLinks".
     *
     * @param workspace1 The first workspace. 
     * If it is null, then current workspace is used.
     * @param savepoint1 The savepoint for the first workspace. If it is 
     * null, then "LATEST" is used.
     * @param workspace2 The second workspace; the session goes to 
     * this workspace. 
     * @param savepoint2 The savepoint for the second workspace. If it is 
     * null, then "LATEST" is used.
     * 
     */
    public HashMap<String,long[]> getNetworkDiff(
                     String workspace1, String savepoint1,
                     String workspace2, String savepoint2)
                     throws LODNetworkException {
    
       HashMap<String,long[]> diff= null;
        long[] diffNodes = null;
        long[] diffLinks = null;
        int vertexLevel = 0;
      
        try {
            // The geometry table names come from the metadata, so a network without node or link
            // geometry tables is rejected before any Workspace Manager call.
            NetworkMetadata md = this.getNetworkMetadata();
            Connection conn = getConnection();
            String nodeGeomTable = md.getNodeGeomMetadata().getTableName(true);
            String linkGeomTable = md.getLinkGeomMetadata().getTableName(true);
            if  (nodeGeomTable == null || linkGeomTable == null)
              throw new LODNetworkException("Network node or link table is null");
            if (!md.isVersioned()) 
              throw new LODNetworkException("Network is not versioned");
          
            if (workspace1 == null) 
                workspace1 = getWorkspace();
        
            if (savepoint1 == null) 
                savepoint1 = "LATEST";
       
            if (savepoint2 == null) 
                 savepoint2 = "LATEST";

            //set auto-commit to false for DBMS_WM plsql to work
            boolean origin_ac = getAutoCommit(conn);  
            // Auto-commit is turned off for the Workspace Manager calls and origin_ac is
            // restored in finally.
            conn.setAutoCommit(false);
            try {
                
            //goes to the workspace and savepoint2
            gotoWorkspace(workspace2);
            // The session is moved to workspace2 and savepoint2 first, so the diff is read from
            // that version; it stays there when the method returns.
            gotoSavepoint(savepoint2);
        
            //sets the differences 
            setDiffVersions(workspace1, savepoint1, workspace2, savepoint2);
        
            //ids of the nodes in the node diff table
            diffNodes =  getDiffNodes(nodeGeomTable);
    
            //ids of the links in the link diff table
            diffLinks = getDiffLinks(linkGeomTable);
            } finally {
                conn.setAutoCommit(origin_ac);
            }
                   
            // Keys "DiffNodes" and "DiffLinks" are the ones updateNetworkCacheForWorkspaceChange
            // looks up.
            diff = new HashMap<String,long[]>(); 
            diff.put("DiffNodes",diffNodes);
            diff.put("DiffLinks",diffLinks);

         } catch(Exception e) {
            // handleException decides whether to rethrow; if it does not, null is returned.
            handleException(e, null);
         }
         
        return diff;
     }


    /**
     * Updates the cached data of a given level with the nodes
     * and links that differ between the latest versions of the source and destination
     * workspaces. schema and network are not read: the diff is of this IO's network.
     */
    public void updateNetworkCacheForWorkspaceChange(
                                 int level,
                                 String schema,
                                 String network,
                                 String srcWorkspace,
                                 String dstWorkspace)
                                 throws LODNetworkException {
       // Reads only the changed nodes and links and merges them into the partitions cached at the
       // level instead of reloading them.
       HashMap<String,long[]> versionUpdates = 
            this.getNetworkDiff(srcWorkspace,null,
                                dstWorkspace,null);

       NetworkUpdate lpart = readNetworkUpdate(level,
                                      versionUpdates.get("DiffNodes"),
                                      versionUpdates.get("DiffLinks"),
                                      null);
       
       updateNetworkCache(level,lpart);
    }
       
}
