package oracle.spatial.network.lod;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {
  private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private Connection conn;

  //////////////////////////////////////////////////////////
  /// Network buffer methods
  //////////////////////////////////////////////////////////
  private void insertNetworkBufferLinks(long bufferId, NetworkBuffer networkBuffer, String bufferLinkTable) throws LODNetworkException {
    // Stops quietly when the buffer has no link intervals, so nothing is inserted and auto-commit
    // is never touched.
    NetworkBuffer.LinkIntervals[] linkIntervals = networkBuffer.getElements().getLinkIntervals();
    if ( linkIntervals == null )    return;
    CallableStatement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit( conn );
      conn.setAutoCommit( false );
      // Writes one row per interval, not per link: a link with three intervals yields three rows
      // that share the same BUFFER_ID and LINK_ID.
      String sql = "insert into " + bufferLinkTable + " (BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE, START_COST, END_COST) " +
                   " values (?, ?, ?, ?, ?, ?)";
      stmt = conn.prepareCall( sql );
      for( int i = 0; i < linkIntervals.length; i++ ) {
        NetworkBuffer.LinkIntervals linkIntervalsEntry = linkIntervals[ i ];
        long linkId = linkIntervalsEntry.getLink().getId();
        NetworkBuffer.DoubleInterval linkIntervalsArray[] = linkIntervalsEntry.getIntervals();
        for( int j = 0; j < linkIntervalsArray.length; j++ ) {
          NetworkBuffer.DoubleInterval linkIntervalsInterval = linkIntervalsArray[ j ];
          double startPercentage = linkIntervalsInterval.getStart();
          double endPercentage = linkIntervalsInterval.getEnd();
          NetworkBuffer.DoubleInterval costInterval [] = networkBuffer.getLinkIntervalCosts( linkId, linkIntervalsInterval );
          // Only the first cost interval returned for the link interval is stored.
          double startCost = costInterval[ 0 ].getStart();
          double endCost = costInterval[ 0 ].getEnd();
          stmt.setLong( 1, bufferId );
          stmt.setLong( 2, linkId );
          stmt.setDouble( 3, startPercentage );
          stmt.setDouble( 4, endPercentage );
          stmt.setDouble( 5, startCost );
          stmt.setDouble( 6, endCost );
          stmt.execute();
        }
      }
    } catch( Exception e ) {
      logger.error( e );
      throw new LODNetworkException( e );
    }
    finally {
      closeStatement( stmt );
      // Under JDBC, switching auto-commit back to true while a transaction is open commits it, so
      // the inserted rows become durable here when the caller had auto-commit on.
      setAutoCommit( conn, autoCommit );
    }
  }

  //////////////////////////////////////////////////////////
  /// Path deletion methods
  //////////////////////////////////////////////////////////
  public void deletePaths( NetworkMetadata metadata, long pathIds[] ) throws LODNetworkException {
    PreparedStatement stmt = null;
    String subPathTable = null;
    String pathLinkTable = null;
    String pathTable = null;

    boolean autoCommit = getAutoCommit( conn );
    try {
      subPathTable = metadata.getSubPathTableName( true );
      if( subPathTable != null && subPathTable.trim().length() != 0 ) {
        if( isTableExist( subPathTable ) ){
          conn.setAutoCommit( false );
          // Sub-paths are matched by REFERENCE_PATH_ID, so every sub-path built on a deleted path
          // goes too.
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, subPathTable, "s", "s.REFERENCE_PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
      pathLinkTable = metadata.getPathLinkTableName( true );
      if( pathLinkTable != null && pathLinkTable.trim().length() != 0 ) {
        if( isTableExist( pathLinkTable ) ){
          conn.setAutoCommit( false );
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, pathLinkTable, "p", "p.PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
      pathTable = metadata.getPathTableName( true );
      if( pathTable != null && pathTable.trim().length() != 0 ) {
        if( isTableExist( pathTable ) ){
          conn.setAutoCommit( false );
          stmt = QueryUtility.prepareDeleteIDListStatement( conn, pathTable, "p", "p.PATH_ID", pathIds, null, null );
          stmt.execute();
        }
      }
    } catch( Exception e ) {
      handleException( e, conn );
    }
    finally {
      closeStatement( stmt );
      setAutoCommit( conn, autoCommit );
    }
  }

  /**
   * Sub-paths are matched by their own SUB_PATH_ID. The early returns still pass through the
   * finally block, which restores auto-commit.
   */
  public void deleteSubPaths( NetworkMetadata metadata, long subPathId[] ) throws LODNetworkException {
    PreparedStatement stmt = null;
    String subPathTable = null;

    boolean autoCommit = getAutoCommit( conn );
    try {
      subPathTable = metadata.getSubPathTableName( true );
      if( subPathTable == null || subPathTable.trim().length() == 0 )     return;
      if( isTableExist( subPathTable ) == false )                         return;
      conn.setAutoCommit( false );
      stmt = QueryUtility.prepareDeleteIDListStatement( conn, subPathTable, "s", "s.SUB_PATH_ID", subPathId, null, null );
      stmt.execute();
    } catch( Exception e ) {
      handleException( e, conn );
    }
    finally {
      closeStatement( stmt );
      setAutoCommit( conn, autoCommit );
    }
  }

  /**
   * Get column type for a given column name in a given table
   * @param tableName table name
   * @param columnName column name, matched ignoring case
   * @return column type
   * @throws LODNetworkException if any error occurs
   */
  private int getColumnType( String tableName, String columnName ) throws LODNetworkException {
    RSMetaStmt rsMetaStmt = readTableMetadata( tableName );
    int columnType = getColumnType( rsMetaStmt.rsMeta, columnName );
    rsMetaStmt.closeResultSet();    // close the result set before its statement
    rsMetaStmt.closeStatement();
    return columnType;
  }

  /**
   * Get column type for a given column name from result set meta data
   * @param rsMeta result set meta data
   * @param columnName column name, matched ignoring case
   * @return column type
   * @throws LODNetworkException if any error occurs
   */
  private int getColumnType( ResultSetMetaData rsMeta, String columnName )
          throws LODNetworkException {
    // Integer.MIN_VALUE marks "not found", because it is not one of the java.sql.Types codes that
    // a real column would report.
    int columnType = Integer.MIN_VALUE;
    try{
      int colCount = rsMeta.getColumnCount();
      // JDBC column indexes start at 1. The first column whose name matches ignoring case wins.
      for( int i = 1; i <= colCount; i++ ) {
        String tempColName = rsMeta.getColumnName( i );
        if( tempColName.equalsIgnoreCase( columnName ) ) {
          columnType = rsMeta.getColumnType( i );
          break;
        }
      }
    } catch( Exception e ) {
      logger.error( e );
      throw new LODNetworkException( e );
    }
    if( columnType == Integer.MIN_VALUE )
      throw new LODNetworkException( "Column " + columnName + " does not exist." );
    return columnType;
  }
  
   /**
   * Updates partition blob information in the partition blob entry. If the partition blob entry
   * doesn't exist, it is created first and then updated.
   * 
   * @param metadata The network metadata for the partitioned network.
   * @param partitionId The id of the partition
   * @param linkLevel The link level for the partition blob
   * @param numInodes The number of partition inodes
   * @param numEnodes The number of partition enodes
   * @param numIlinks The number of partition ilinks
   * @param numElinks The number of partition elinks
   * @param numInlinks The number of partition inlinks
   * @param numOutlinks The number of partition outlinks
   * @param userDataIncluded If user data partitioned using this partition blob
   * @throws LODNetworkException
   */
  public void updatePartitionBlobInfo(NetworkMetadata metadata, int partitionId, int linkLevel,
                                      int numInodes, int numEnodes,
                                      int numIlinks, int numElinks, int numInlinks, int numOutlinks,
                                      boolean userDataIncluded)
    throws LODNetworkException {

    try {
      // Ensures the row exists before updating it, since an UPDATE that matches no row changes
      // nothing and raises no error.
      PartitionBlob partitionBlob = readPartitionBlobEntry(metadata, partitionId, linkLevel);
      if (partitionBlob == null) {
        insertPartitionBlob(metadata, partitionId, linkLevel);
      }
      updatePartitionBlobInfoInternal(metadata, partitionId, linkLevel, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, userDataIncluded);
    } catch (Exception e) {
      handleException(e, conn);
    }
  }
  
  private void updatePartitionBlobInfoInternal(NetworkMetadata metadata, int partitionId, int linkLevel,
                                               int numInodes, int numEnodes,
                                               int numIlinks, int numElinks, int numInlinks, int numOutlinks,
                                               boolean userDataIncluded) throws LODNetworkException {
    // Link levels below 1 are treated as level 1, e.g. a linkLevel of 0 updates the level-1 row.
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    boolean autoCommit = false;
    PreparedStatement stmt = null;
    String userData = userDataIncluded?"Y":"N";
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      // Every value is an int or the single letter Y or N, so only USER_DATA_INCLUDED needs quotes
      // in the built SQL.
      String sqlStatement = "UPDATE " + partitionBlobTableName +
        " SET NUM_INODES = " + numInodes + ", NUM_ENODES = " + numEnodes +
        ", NUM_ILINKS = " + numIlinks + ", NUM_ELINKS = " + numElinks +
        ", NUM_INLINKS = " + numInlinks + ", NUM_OUTLINKS = " + numOutlinks +
        ", USER_DATA_INCLUDED = \'" + userData + "\'" +
        " WHERE PARTITION_ID = " + partitionId + " AND LINK_LEVEL = " + linkLevel;
      logger.debug("Query String: " + sqlStatement, "LODNetworkAdaptorSDO", "updatePartitionBlobInfoInternal");
      stmt = conn.prepareStatement(sqlStatement);
      stmt.execute(sqlStatement);
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  /**
   * Inserts nodes specified by the node ids list into the component with the specified component id.
   * 
   * @param metadata The network metadata of the partitioned network.
   * @param nodeIds The node ids to be inserted into the component
   * @param componentId The component id
   * @param linkLevel The link level
   * @throws LODNetworkException
   */
  public void insertNodesToComponent(NetworkMetadata metadata, long[] nodeIds,
                                     int componentId, int linkLevel)
    throws LODNetworkException {

    // Batches are sent every 500 rows and the remainder at the end. For 1200 ids, batches go at
    // 500 and 1000 and the last 200 after the loop. For exactly 1000, the final check is skipped
    // because nothing is left. An empty array sends nothing.
    int batchCommitSize = 500;

    PreparedStatement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit( conn );
      conn.setAutoCommit( false );
      String compTableName = metadata.getComponentTableName(true);
      String sqlStatement = "INSERT INTO " + compTableName + " ( NODE_ID, COMPONENT_ID, LINK_LEVEL ) VALUES (?, ?, ?)";
      stmt = conn.prepareStatement(sqlStatement);
      for (int i = 0; i < nodeIds.length; i++) {
        stmt.setLong(1, nodeIds[i]);
        stmt.setInt(2, componentId);
        stmt.setInt(3, linkLevel);
        stmt.addBatch();
        if ( ( ( i + 1 ) % batchCommitSize ) == 0 )
          stmt.executeBatch();
      }
      if ( ( nodeIds.length % batchCommitSize ) != 0 )
        stmt.executeBatch();
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }
  
  // =============================================================
  // Internal methods
  // =============================================================
  private void insertPartitionBlob(NetworkMetadata metadata, int partitionId, int linkLevel) throws LODNetworkException {
    Statement stmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      // EMPTY_BLOB() stores an empty but writable LOB locator, so the blob can later be fetched
      // with readPartitionBlobForUpdate and written in place.
      String sqlStatement = "INSERT INTO " + partitionBlobTableName +
        " (LINK_LEVEL, PARTITION_ID, BLOB ) " +
        " VALUES ( " + linkLevel + ", " + partitionId + ", EMPTY_BLOB())";
      stmt = conn.createStatement();
      stmt.execute(sqlStatement);
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private Blob readPartitionBlobForUpdate(NetworkMetadata metadata, int partitionId,
                                          int linkLevel) throws LODNetworkException {
    // Uses the same clamping as updatePartitionBlobInfoInternal, so levels below 1 read the
    // level-1 row.
    if (linkLevel < 1) {
      linkLevel = 1;
    }
    Blob partitionBlob = null;
    PreparedStatement stmt = null;
    ResultSet resultSet = null;

    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String partitionBlobTableName = metadata.getPartitionBlobTableName(true);
      // FOR UPDATE locks the row until the transaction ends. Restoring auto-commit to true in the
      // finally block commits the transaction and so ends the lock.
      String sqlStatement = "SELECT BLOB FROM " + partitionBlobTableName +
        " WHERE PARTITION_ID = ? " +
        " AND LINK_LEVEL = ? FOR UPDATE";
      logger.debug("Query String: " + sqlStatement + " [" + partitionId + "]", "LODNetworkAdaptorSDO", "readPartitionBlobForUpdate");
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setInt(1, partitionId);
      stmt.setInt(2, linkLevel);
      resultSet = stmt.executeQuery();
      // Returns null when no row matches the partition and link level.
      if (resultSet.next()) {
        partitionBlob = resultSet.getBlob(1);
      }
    } catch (Exception e) {
      handleException(e, conn);
    } finally {
      closeResultSet(resultSet);
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
    return partitionBlob;
  }
  /*************************** Non LOD or PDT methods ****************************/

  public void  registerNetworkConstraint(Connection conn, String ownerName, String tableName, String columnName, String constraintName) throws SQLException{
    boolean autoCommit = false;
    CallableStatement stmt = null;
    String sql ="begin sdo_net.register_constraint(?,?,?,?); end;";
    try{
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      stmt = conn.prepareCall(sql);
      stmt.setString(1, ownerName);
      stmt.setString(2, tableName);
      stmt.setString(3, columnName);
      stmt.setString(4, constraintName);
      stmt.execute();
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  public void deregisterNetworkConstraint(Connection conn, String constraintName) throws SQLException{
    boolean autoCommit = false;
    CallableStatement stmt = null;
    String sql ="begin sdo_net.deregister_constraint(?); end;";
    try{
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      stmt = conn.prepareCall(sql);
      stmt.setString(1, constraintName);
      stmt.execute();
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private String getUser() throws SQLException {
    String user = null;
    // Returns null when the adaptor has no connection.
    if( conn == null )    return user;    
    Statement stmt = null;
    ResultSet rs = null;
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT USER FROM DUAL");
      if( rs.next() ) {
        user = rs.getString( 1 );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
    return user;
  }
 
  private String getWorkspace() throws SQLException {
    String workspace = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try{
      stmt = conn.prepareStatement( " Select DBMS_WM.getWorkspace() From Dual " );
      rs = stmt.executeQuery();
      if( rs.next() == true ) {
        workspace = rs.getString( 1 );
      }
    } finally {
      // Closing the statement also closes its result set under JDBC.
      closeStatement( stmt );
    }
    return workspace;
  }

  public void gotoWorkspace( String workspace ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "{ call DBMS_WM.gotoWorkspace(?) }" );
      stmt.setString( 1, workspace );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }
  }

  public void gotoSavepoint( String savepoint ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "{ call  DBMS_WM.gotoSavepoint(?) }" );
      stmt.setString( 1, savepoint );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }
  }

  public void createWorkspace( String workspace ) throws SQLException {
    CallableStatement stmt = null;
    try{
      stmt = conn.prepareCall( "begin DBMS_WM.createWorkspace(?); end;" );
      stmt.setString( 1, workspace );
      stmt.execute();
    } finally {
      closeStatement( stmt );
    }

  }

  private String getSavepoint() throws SQLException{
    CallableStatement stmt = null;
    String user = null;
    String savepoint = null;
    String workspaceOwner = null;

    try{
      // The out parameters come back in the order user, savepoint, workspace owner. Only the
      // savepoint is returned.
      stmt = conn.prepareCall("{ call DBMS_WM.GetSessionInfo(?,?,?) } ");
      stmt.registerOutParameter( 1, Types.VARCHAR );  //user
      stmt.registerOutParameter( 2, Types.VARCHAR );  //ws_savepoint
      stmt.registerOutParameter( 3, Types.VARCHAR );  //workspace_owner
      stmt.execute();
      user = new String( stmt.getString( 1 ) );
      savepoint = new String( stmt.getString( 2 ) );
      workspaceOwner = new String( stmt.getString( 3 ) );
    } finally {
      closeStatement( stmt );
    }
    return savepoint;
  }

  private void setDiffVersions( String workspace, String baseSavepoint,
                                String diffWorkspace, String diffSavepoint )
    throws SQLException{
    CallableStatement stmt = null;
    // Auto-commit is read before the try block. It is restored with a direct call, so a failure
    // there propagates from the finally block.
    boolean autoCommit = getAutoCommit( conn );
    conn.setAutoCommit( false );
    try{
      stmt = conn.prepareCall( "begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; " );
      stmt.setString( 1, workspace );
      stmt.setString( 2, baseSavepoint );
      stmt.setString( 3, diffWorkspace );
      stmt.setString( 4, diffSavepoint );
      stmt.execute();
    } finally {
      closeStatement( stmt );
      conn.setAutoCommit( autoCommit );
    }

  }

  /**
   * Reads the Workspace Manager _DIFF view of the node table, e.g. NODE_GEOM becomes
   * NODE_GEOM_DIFF. Its rows reflect the versions chosen by the last setDiffVersions call in this
   * session.
   */
  private long[] getDiffNodes( String nodeGeoTable )
    throws SQLException{
    String nodeDiffTable = nodeGeoTable + "_DIFF";
    Statement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> nodeIdList = new ArrayList<Long>();
    try{
      String queryString = "SELECT NODE_ID FROM " + nodeDiffTable + " WHERE WM_DIFFVER = \'DiffBase\' ";
      stmt = conn.createStatement();
      rs = stmt.executeQuery( queryString );
      while( rs.next() ) {
        nodeIdList.add( rs.getLong( 1 ) );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
      
    long[] nodeId = new long[ nodeIdList.size() ];
    for( int i = 0; i < nodeId.length; i++) {
      nodeId[ i ] = nodeIdList.get( i );
    }
    
    return nodeId;
  }

  /**
   * Works like getDiffNodes, but on the link table's _DIFF view and its LINK_ID column.
   */
  private long[] getDiffLinks( String linkGeoTable )    throws SQLException{
    String linkDiffTable = linkGeoTable + "_DIFF";
    Statement stmt = null;    
    ResultSet rs = null;
    ArrayList<Long> linkIdList = new ArrayList<Long>();
    try{
      String queryString = "SELECT LINK_ID FROM " + linkDiffTable + " WHERE WM_DIFFVER = \'DiffBase\' ";
      stmt = conn.createStatement();
      rs = stmt.executeQuery( queryString );
      while( rs.next() ) {
        linkIdList.add( rs.getLong( 1 ) );
      }
    } finally {
      closeResultSet( rs );
      closeStatement( stmt );
    }
      
    long[] linkId = new long[ linkIdList.size() ];
    for( int i = 0; i < linkId.length; i++) {
      linkId[ i ] = linkIdList.get( i );
    }
    
    return linkId;
  }

  /**
   * Returns the ids that appear as DiffBase rows in the node and link diff views, under the keys
   * "DiffNodes" and "DiffLinks". A null base workspace means the session's current workspace, and
   * a null savepoint means LATEST. On return the session remains in diffWorkspace at
   * diffSavepoint.
   */
  public HashMap< String, long[] > getNetworkDiff( NetworkMetadata metadata,
                             String baseWorkspace, String baseSavepoint,
                             String diffWorkspace, String diffSavepoint ) throws LODNetworkException {
    long[] nodeDiffId;
    long[] linkDiffId;
    HashMap< String, long[] > diffMap = null;
    try{
      String nodeGeoTable = metadata.getNodeGeomMetadata().getTableName( true );
      String linkGeoTable = metadata.getLinkGeomMetadata().getTableName( true );
      // These checks throw inside the try block, so handleException rewraps them.
      if( nodeGeoTable == null || linkGeoTable == null )      throw new LODNetworkException( "Network node or link table is null" );
      if( metadata.isVersioned() == false )    throw new LODNetworkException( "Network is not versioned" );
      // The current workspace is read before gotoWorkspace moves the session away from it.
      if( baseWorkspace == null )    baseWorkspace = getWorkspace();
      if( baseSavepoint == null )    baseSavepoint = "LATEST";
      if( diffSavepoint == null )    diffSavepoint = "LATEST";
      getAutoCommit( conn );
      conn.setAutoCommit( false );
      // The session must be in the diff workspace and savepoint before SetDiffVersions and before
      // the diff views are read.
      gotoWorkspace( diffWorkspace );
      gotoSavepoint( diffSavepoint );
      setDiffVersions( baseWorkspace, baseSavepoint, diffWorkspace, diffSavepoint );
      nodeDiffId = getDiffNodes( nodeGeoTable );
      linkDiffId = getDiffLinks( linkGeoTable );
      diffMap = new HashMap< String, long[] >();
      diffMap.put( "DiffNodes", nodeDiffId );
      diffMap.put( "DiffLinks", linkDiffId );
    } catch (Exception e) {
      // Passing a null connection logs and rethrows without a rollback.
      handleException(e,null);
    }
    return diffMap;  

  }
  /**** String utilities -- starting ****/
  /**
   * To split the input string by the delimiter to an array of string tokens.
   * e.g. if inputString = "abc def", delim = " ", it will return two string tokens, "abc" and "def".
   * @param inputString the input string
   * @param delim the delimiter
   * @return delimeted string tokens.
   */
  private static String[] splitString(String inputString, String delim) {
    // Null gives null and "" gives an empty array. StringTokenizer treats each character of delim
    // as a delimiter and drops empty tokens, so "a,,b" with "," gives "a" and "b".
    if ( inputString == null )
      return null;
    if (inputString.length() == 0)
      return new String[] { };
    ArrayList<String> strArray = new ArrayList<String>();
    StringTokenizer tokenizer = new StringTokenizer(inputString, delim);
    while (tokenizer.hasMoreTokens()) {
      String curToken = tokenizer.nextToken();
      strArray.add(curToken);
    }
    String[] strResults = (String[])( strArray.toArray( new String[ 0 ] ) );
    return strResults;
  }    
  
  /**
   * Remove extra characters from the end of a string.<br>
   * e.g. if lengthLimit = 4, "LINK_GEOM" --> "LINK".<br>
   * @param origStr The original input string
   * @param lengthLimit The length limit that the trimed string is allowed
   * @return trimed string, null if input is null.
   */
  public static String trimTail(String origStr, int lengthLimit) {
    // lengthLimit must be zero or more, because a negative limit makes substring throw.
    if ( (origStr != null) && (origStr.length() > lengthLimit)) {
      return origStr.substring(0 , lengthLimit);
    }
    return origStr;
  }

  /**
   * Remove extra characters from the start of a string.<br>
   * e.g. if lengthLimit = 4, "LINK_GEOM" --> "GEOM".<br>
   * @param origStr The original input string
   * @param lengthLimit The length limit that the trimed string is allowed
   * @return trimed string, null if input is null.
   */
  public static String trimHead(String origStr, int lengthLimit) {
    // For "LINK_GEOM" with a limit of 4, the substring starts at 9 - 4 = 5 and gives "GEOM".
    if ( (origStr != null) && (origStr.length() > lengthLimit)) {
      return origStr.substring( origStr.length() - lengthLimit );
    }
    return origStr;
  }
  /**** String utilities -- ending ****/
  /*** Closes a SQL statement. Does not throw any exception ***/
  protected static void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (Exception e) {
      }
    }
  }

  /*** Closes a result set. Does not throw any exception ***/
  protected static void closeResultSet(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * This method always throws. The rollback runs only for a non-null connection, and a failed
   * rollback is logged so the original exception is the one wrapped.
   */
  private void handleException(Exception e, Connection conn) throws LODNetworkException {
    logger.error( e );
    if (conn != null) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        logger.error( rollBackException );
      }
    }
    throw new LODNetworkException( e );
  }

  /**
   * Returns false for a null connection or when reading the setting fails, so a later restore
   * turns auto-commit off.
   */
  private static boolean getAutoCommit(Connection conn) {
    boolean autoCommit = false;
    if (conn != null) {
      try {
        autoCommit = conn.getAutoCommit();
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }
    return autoCommit;
  }

  /**
   * Does nothing for a null connection. Failures are logged, not thrown, so a restore in a finally
   * block cannot hide the original exception.
   */
  private static void setAutoCommit(Connection  conn, boolean autoCommit) {
    if (conn != null) {
      try {
        conn.setAutoCommit(autoCommit);
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }
  }

  /**
   * Keeps result set metadata together with the statement and result set that produced it. The
   * metadata must be read before either of them is closed, and destroy closes the result set
   * before the statement.
   */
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
      if (this.stmt != null) {
        try {
          this.stmt.close();
        } catch (Exception ignore) {}
      }
    }

    private void closeResultSet() {
      if (this.rs != null) {
        try {
          this.rs.close();
        } catch (Exception ignore) {}
      }
    }

    public void destroy() {
      closeResultSet();
      closeStatement();
    }
  }

  private static class SpatialPathsAndLinkGeoms {
    SpatialPath[] spatialPaths;
    HashMap<Long, JGeometry> linkGeoms;

    private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, HashMap<Long, JGeometry> linkGeoms) {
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

    private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId) {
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
    private int direction;

    private BufferDescription(double radius, int direction) {
      this.radius = radius;
      this.direction = direction;
    }
  }

  /**
   * The fields match the columns written by insertNetworkBufferLinks: link id, start and end
   * percentage, and start and end cost.
   */
  private static class LinkIntervalCost {
    long linkId;
    double startPercentage;
    double endPercentage;
    double startCost;
    double endCost;

    LinkIntervalCost(long linkId, double startPercentage, double endPercentage, double startCost, double endCost) {
      this.linkId = linkId;
      this.startPercentage = startPercentage;
      this.endPercentage = endPercentage;
      this.startCost = startCost;
      this.endCost = endCost;
    }
  }
}
