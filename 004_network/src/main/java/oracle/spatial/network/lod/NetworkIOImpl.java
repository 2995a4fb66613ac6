package oracle.spatial.network.lod;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.config.LODConfig;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

class NetworkIOImpl implements NetworkIO
{
  /**
   * Carries result set metadata together with the statement and result set that produced it, so
   * the metadata stays usable until the owner closes both.
   */
  private static class RSMetaStmt
  {
    private ResultSetMetaData rsMeta = null;
    private Statement stmt = null;
    private ResultSet rs = null;

    RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs)
    {
      this.rsMeta = rsMeta;
      this.stmt = stmt;
      this.rs = rs;
    }

    private void closeStatement()
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    private void closeResultSet()
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    /**
     * Closes the result set before its statement; failures while closing are ignored, so destroy
     * never throws.
     */
    public void destroy()
    {
      closeResultSet();
      closeStatement();
    }
  }

  /**********************************************************************************
   *  class variables
   *********************************************************************************/

  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName()); 

  
 /**********************************************************************************
   *  class constants
   *********************************************************************************/

  private static final String  METADATA_TABLE_NAME            = "ALL_SDO_NETWORK_METADATA";


  // operation codes
  private static final String OPERATION_INSERT = "INS";
  private static final String OPERATION_UPDATE = "UPD";
  private static final String OPERATION_DELETE = "DEL";

  /**
   * Link levels below this value are raised to it before partition tables are queried.
   */
  private static final int MIN_LINK_LEVEL = 1;

  private static final int DEFAULT_PARTITION_ID = 0;

  private static final int UNKNOWN_PARTITION_ID = -1;
  private static final int FEAT_ELEM_TYPE_POINT_ON_NODE = 1;
  private static final int FEAT_ELEM_TYPE_POINT_ON_LINK = 2;
  private static final int FEAT_ELEM_TYPE_LINE = 3;
  
  // jdbc batch size
  private static final int BATCH_SIZE = 500;

  
  /**********************************************************************************
   *  instance variables
   *********************************************************************************/

  // geometry tolerance
  private double geometryTolerance = 1e-06;

  // global network name
  private String globalNetworkName = null;

  // network metadata
  private NetworkMetadata metadata = null;

  // jdbc connection
  private Connection conn = null;

  // LOD operation configuration
  protected LODConfig config = null;

  // partition blob translator
  private PartitionBlobTranslator partitionBlobTranslator = null;

  // is read from blob
  private boolean readFromBlob = false;

  /**
   * Indexed by user data type; see setUserDataIO and getUserDataIO.
   */
  private LODUserDataIO[] userDataIOs;

  /**
   * This starts at one above Long.MIN_VALUE.
   */
  private long tmpNodeId = -9223372036854775807L;
  private long tmpLinkId = -9223372036854775807L;


  /**********************************************************************************
   *  constructor
   *********************************************************************************/
   
  public NetworkIOImpl()
  {
    super();
  }
  
  /**
   *  Constructor for NetworkIOImpl
   *
   *  @param conn jdbc connection
   *  @param networkName network name
   *  @param globalNetworkName global network name
   *  @param nwMetadata network metadata, read from database if null
   *  @param userDataIOs user data IOs
   */
  public NetworkIOImpl(Connection conn, String networkName, String globalNetworkName, NetworkMetadata nwMetadata, LODUserDataIO[] userDataIOs) throws LODNetworkException
  {
    super();

    // The config must exist for this global network name, because its readFromBlob setting is
    // passed to init.
    config = LODNetworkManager.getConfigManager().getConfig(globalNetworkName);
    PartitionBlobTranslator blobTranslator = LODNetworkManager.getPartitionBlobTranslator(globalNetworkName);

    init(conn, networkName, globalNetworkName, nwMetadata, config.isReadFromBlob(), userDataIOs, blobTranslator);
  }

 
  /**********************************************************************************
   *  methods
   *********************************************************************************/

  protected void init(Connection conn, String networkName, String globalNetworkName, NetworkMetadata nwMetadata, boolean readFromBlob, LODUserDataIO[] userDataIOs, PartitionBlobTranslator partitionBlobTranslator) throws LODNetworkException
  {
    // The connection is assigned before metadata is read, since readMetadata queries through conn.
    this.conn = conn;
    this.globalNetworkName = globalNetworkName;

    // Metadata that is passed in is used as is; only null triggers a database read.
    if (nwMetadata != null)
    {
      metadata = nwMetadata;
    }
    else
    {
      metadata = readMetadata(networkName);
    }

    this.readFromBlob = readFromBlob;
    this.userDataIOs = userDataIOs;
    if (this.userDataIOs != null)
    {
      for (int i=0; i < this.userDataIOs.length; i++)
      {
        // Null entries are skipped here, and every other user data IO shares this connection and
        // metadata.
        if (this.userDataIOs[i] != null)
        {
          this.userDataIOs[i].setConnection(conn);
          this.userDataIOs[i].setNetworkMetadata(metadata);
        }
      }
    }
    this.partitionBlobTranslator = partitionBlobTranslator;
  }
  
  /**
   *  Returns the LOD global network name.
   *
   *  @return global network name
   */
  public String getGlobalNetworkName()
  {
    return globalNetworkName;
  }
  
  /**
   *  Sets LOD global network name.
   *
   */
  public void setGlobalNetworkName(String globalNetworkName)
  {
    this.globalNetworkName = globalNetworkName;
  }
  
  /**
   *  Returns the LOD network name stored in metadata.
   *
   *  @return network name
   */
  public String getNetworkName()
  {
    return metadata.getName();
  }
  
  /**
   *  Returns the JDBC connection.
   *
   *  @return JDBC connection
   */
  public Connection getConnection()
  {
    return conn;
  }

  /**
   *  Sets JDBC connection.
   *
   */
  public void setConnection(Connection conn)
  {
    this.conn = conn;
    // Each user data IO is switched to the new connection so that all of them keep sharing it.
    if (userDataIOs != null)
    {
      for (int i=0; i < userDataIOs.length; i++)
      {
        userDataIOs[i].setConnection(conn);
      }
    }
  }
  
  //--CRUD API for partition blob tables------------------------------------------------------------

  /**
   *  Sets whether to read partition infomation from LOD blob table.
   *
   */
  public void setReadFromBlob(boolean readFromBlob)
  {
    this.readFromBlob = readFromBlob;
  }

  /**
   *  Tests whether partition infomation is read from LOD blob table.
   *
   *  @return  true if partition infomation is read from LOD blob table,
   *           false otherwise
   */
  public boolean isReadFromBlob()
  {
    return readFromBlob;
  }

  /**
   *  Sets the translator between user-data and partition blob byte array.
   *
   */
  public void setPartitionBlobTranslator(PartitionBlobTranslator partitionBlobTranslator)
  {
    this.partitionBlobTranslator = partitionBlobTranslator;
  }

  /**
   *  Returns the translator between user-data and partition blob byte array.
   *
   *  @return partition blob translator
   */
  public PartitionBlobTranslator getPartitionBlobTranslator()
  {
    return partitionBlobTranslator;
  }

  /**
   * userDataType indexes userDataIOs directly, so it must be within the array set earlier.
   */
  public void setUserDataIO(int userDataType, LODUserDataIO userDataIO)
  {
    userDataIOs[userDataType] = userDataIO;
  }
  
  public LODUserDataIO getUserDataIO(int userDataType)
  {
    return userDataIOs[userDataType];
  }
  
  public void setUserDataIOs(LODUserDataIO[] userDataIOs)
  {
    this.userDataIOs = userDataIOs;
  }
  
  public LODUserDataIO[] getUserDataIOs()
  {
    return userDataIOs;
  }
  
  /**********************************************************************************
   *  metadata APIs
   *********************************************************************************/

  /**
   *  Reads network metadata.
   *
   *  @param networkName network name
   *  @return network metadata read from database
   */
  private NetworkMetadata readMetadata(String networkName) throws LODNetworkException
  {
    try
    {
      // This assigns the field as well as returning it. If handleException returns after a
      // failure, the previous field value is returned.
      metadata = NetworkManager.readNetworkMetadata(conn, networkName);
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    return metadata;
  }

  /**
   *  Returns network metadata.
   *
   *  @return NetworkMetadata instance
   */
  public NetworkMetadata getNetworkMetadata()
  {
    return metadata;
  }

  /**
   *  Sets network metadata.
   *
   *  @param metadata NetworkMetadata instance
   */
  public void setNetworkMetadata(NetworkMetadata metadata)
  {
    this.metadata = metadata;
    // Each user data IO is given the new metadata so that all of them keep sharing it.
    if (userDataIOs != null)
    {
      for (int i=0; i < userDataIOs.length; i++)
      {
        userDataIOs[i].setNetworkMetadata(this.metadata);
      }
    }
  }

  
  //--commit/rollback API---------------------------------------------------------------------------

  /**
   *  Commits internal connection.
   *
   * @exception  LODNetworkException  if fails to commit
   */
  public void commit() throws LODNetworkException
  {
    try
    {
      conn.commit();
    }
    catch (SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }

  /**
   *  Rolls back internal connection.
   *
   * @exception  LODNetworkException  if fails to rollback
   */
  public void rollback() throws LODNetworkException
  {
    try
    {
      conn.rollback();
    }
    catch (SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }


  /**********************************************************************************
   *  Nodes
   *********************************************************************************/

  public boolean[] isNodesExist(long[] nodeIds) throws LODNetworkException
  {
    // Same as hasNodes.
    return hasNodes(nodeIds);
  }
  
  public boolean[] hasNodes(long[] nodeIds) throws LODNetworkException
  {
    // A null id array gives null and an empty one gives an empty array. Otherwise result[i]
    // answers nodeIds[i], and duplicate ids each get the same answer.
    if (nodeIds == null)
    {
      return null;
    }
    else if (nodeIds.length == 0)
    {
      return new boolean[0];
    }

    boolean[] result = new boolean[nodeIds.length];
    LongHashSet checkedIdSet = new LongHashSet(nodeIds.length);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String tableName = metadata.getNodeGeomMetadata().getTableName(true);
      if (tableName == null || tableName.trim().length() == 0)
      {
        throw new LODNetworkException("Invalid node table name: " + tableName);
      }
      // The first column of the prepared query must be the node id, because that is what is read
      // below.
      stmt = QueryUtility.prepareIDListStatement(conn,tableName,"n","n.NODE_ID","n.NODE_ID",nodeIds,null,null);
      
      rs = stmt.executeQuery();
      while (rs.next())
      {
        long id = rs.getLong(1);
        // The ids found are gathered in a set first, so each input position can then be answered
        // by one lookup.
        checkedIdSet.add(id);
      }
      
      for (int i=0; i < nodeIds.length; i++)
      {
        if (checkedIdSet.contains(nodeIds[i]))
        {
          result[i] = true;
        }
        else
        {
          result[i] = false;
        }
      }
    }
    catch (Exception e)
    {
      // If handleException returns, the array built so far is returned, and entries not yet set
      // read as false.
      handleException(e, null);
      return result;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return result;
  }


  /**********************************************************************************
   *  links
   *********************************************************************************/

  public boolean[] isLinksExist(long[] linkIds) throws LODNetworkException
  {
    // Same as hasLinks.
    return hasLinks(linkIds);
  }
  
  public boolean[] hasLinks(long[] linkIds) throws LODNetworkException
  {
    // Same rules as hasNodes: null gives null, empty gives empty, and results line up with the
    // input positions.
    if (linkIds == null)
    {
      return null;
    }
    else if (linkIds.length == 0)
    {
      return new boolean[0];
    }

    boolean[] result = new boolean[linkIds.length];
    LongHashSet checkedIdSet = new LongHashSet(linkIds.length);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String tableName = metadata.getLinkGeomMetadata().getTableName(true);
      if (tableName == null || tableName.trim().length() == 0)
      {
        throw new LODNetworkException("Invalid link table name: " + tableName);
      }
      stmt = QueryUtility.prepareIDListStatement(conn,tableName,"l","l.LINK_ID","l.LINK_ID",linkIds,null,null);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        long id = rs.getLong(1);
        checkedIdSet.add(id);
      }
      
      for (int i=0; i < linkIds.length; i++)
      {
        if (checkedIdSet.contains(linkIds[i]))
        {
          result[i] = true;
        }
        else
        {
          result[i] = false;
        }
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
      return result;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return result;
  }

  /**********************************************************************************
   *
   * generic CRUD operations
   *
   *********************************************************************************/

  //----------------------------------------------------------------------------------
  //  METADATA
  //----------------------------------------------------------------------------------

  private boolean tableExists(String tableName) throws LODNetworkException
  {
    boolean tableExists = false;

    String qryStr = null;
    // One part is looked up in the current user's tables. With two or more parts, the first is the
    // owner and the second the table, and later parts are ignored. Both are upper-cased, so
    // "net.nodes" is checked as OWNER NET and TABLE_NAME NODES.
    String[] result = splitString(tableName, ".");
    // An empty split result means there is no table name, so the answer is false without a query.
    if (result.length == 0)
    {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      if (result.length == 1)
      {
        String name = result[0].toUpperCase();
        qryStr = "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?";
        logger.debug("Query String: " + qryStr + " [" + name + "]", "LODNetworkAdaptorSDO", "tableExists");
        stmt = conn.prepareStatement(qryStr);
        stmt.setString(1, name);
      }
      else
      {
        String ownerName = result[0].toUpperCase();
        String name = result[1].toUpperCase();
        qryStr = "SELECT COUNT(*) FROM ALL_TABLES  WHERE OWNER = ? AND TABLE_NAME = ?";
        logger.debug("Query String: " + qryStr + " [" + ownerName + "," + name + "]", "LODNetworkAdaptorSDO", "tableExists");
        stmt = conn.prepareStatement(qryStr);
        stmt.setString(1, ownerName);
        stmt.setString(2, name);
      }

      rs = stmt.executeQuery();
      int tableCount  = 0;
      if (rs.next() )
      {
        tableCount = rs.getInt(1);
      }
      if (tableCount > 0)
      {
        tableExists = true;
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return tableExists;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return tableExists;
  }

  private boolean columnExists(String tableName, String columnName) throws LODNetworkException
  {
    RSMetaStmt rsMetaStmt = readTableMetadata(tableName);

    boolean isColumnExists = columnExists(rsMetaStmt.rsMeta, columnName);

    // The result set is closed before its statement, as in RSMetaStmt.destroy.
    rsMetaStmt.closeResultSet();
    rsMetaStmt.closeStatement();

    return isColumnExists;
  }

  private boolean columnExists(ResultSetMetaData tableMetadata, String columnName) throws LODNetworkException
  {
    boolean isExist = false;

    try
    {
      // JDBC column indexes run from 1 to getColumnCount(). Names are compared ignoring case, so
      // "link_id" matches LINK_ID.
      for (int i=1; i<= tableMetadata.getColumnCount(); i++)
      {
        if (tableMetadata.getColumnName(i).equalsIgnoreCase(columnName))
        {
          isExist = true;
          break;
        }
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
    }
    return isExist;
  }

  private RSMetaStmt readTableMetadata(String tableName) throws LODNetworkException
  {
    String  qryStr = null;


    // Only the column layout is needed. ROWNUM < 2 limits the query to at most one row. The table
    // name is concatenated into the SQL, so it must be a valid table reference.
    qryStr = "SELECT * FROM " + tableName;
    qryStr = qryStr + " WHERE 1 < 2 AND ROWNUM < 2";

    PreparedStatement stmt = null;
    ResultSet rs = null;
    RSMetaStmt rsMetaStmt = null;
    
 
    try
    {
      stmt = conn.prepareStatement(qryStr);
      rs = stmt.executeQuery();
      ResultSetMetaData rsMeta =  rs.getMetaData();
      rsMetaStmt = new RSMetaStmt(rsMeta, stmt, rs);        
    }
    catch (SQLException e)
    {
      logger.error(e);
      closeResultSet(rs);
      closeStatement(stmt);
      throw new LODNetworkException(e);
    }

    return rsMetaStmt;
  }
  
  //----------------------------------------------------------------------------------
  //  table PARTITION_BLOB
  //----------------------------------------------------------------------------------
  
  public OutputStream openPartitionBlobOutputStream(int partitionId, int linkLevel) throws LODNetworkException
  {
    OutputStream outputStream = null;    
    try
    {
      // make sure records exists for update
      if (readPartitionBlobEntry(partitionId, linkLevel) == null)
      {
        insertPartitionBlob(partitionId, linkLevel);
      }
      
      Blob blob = readPartitionBlobForUpdate(partitionId, linkLevel);
      
      // erase existing content before setting stream
      blob.truncate(0L);
      
      // JDBC blob positions start at 1, so writing begins at the first byte. The result is null if
      // handleException returns instead of throwing.
      outputStream = blob.setBinaryStream(1L);  // must be closed by the caller
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    return outputStream;
  }

  public PartitionBlob readPartitionBlobEntry(int partitionId, int linkLevel) throws LODNetworkException
  {
    String  qryStr = null;

    // Link levels below MIN_LINK_LEVEL are clamped, so levels 0 or -5 read the level 1 entry.
    if (linkLevel < MIN_LINK_LEVEL)
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    
    PartitionBlob blob = null;
    String userDataIncluded = null;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;

    
    try
    {
      String tableName = metadata.getPartitionBlobTableName(true);

      qryStr = "SELECT BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED ";
      qryStr += " FROM " + tableName;
      qryStr += " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?";

      logger.debug("Query String: " + qryStr + " [" + partitionId + "," + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionBlobEntry");
      
      stmt = conn.prepareStatement(qryStr);
      stmt.setInt(1, partitionId);
      stmt.setInt(2, linkLevel);

      rs = stmt.executeQuery();
      // colNum must advance in the same order as the SELECT column list. Adding or reordering
      // columns means changing both.
      int colNum = 0;
      int numInodes = 0;
      int numEnodes = 0;
      int numIlinks = 0;
      int numElinks = 0;
      int numInlinks = 0;
      int numOutlinks = 0;
      boolean isUserDataIncluded;
      Blob liBlob = null;
      // Only the first matching row is used. No row gives null, which callers use to decide
      // whether to insert.
      if (rs.next())
      {
        colNum++;
        liBlob = rs.getBlob(colNum);
        colNum++;
        numInodes = rs.getInt(colNum);
        colNum++;
        numEnodes = rs.getInt(colNum);
        colNum++;
        numIlinks = rs.getInt(colNum);
        colNum++;
        numElinks = rs.getInt(colNum);
        colNum++;
        numInlinks = rs.getInt(colNum);
        colNum++;
        numOutlinks = rs.getInt(colNum);
        colNum++;
        userDataIncluded = rs.getString(colNum);
        // Only "Y" in any case means user data is included. A null or any other value reads as
        // false.
        if ("Y".equalsIgnoreCase(userDataIncluded))
        {
          isUserDataIncluded = true;
        }
        else
        {
          isUserDataIncluded = false;
        }
        blob = new PartitionBlob(partitionId, liBlob, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, isUserDataIncluded);
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return blob;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return blob;
  }

  public PartitionBlob[] readPartitionBlobEntries(int linkLevel) throws LODNetworkException
  {
    String  qryStr = null;

    // Same clamping as readPartitionBlobEntry: levels below 1 read level 1.
    if (linkLevel < MIN_LINK_LEVEL)
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    
    PartitionBlob[] result = null;
    String userDataIncluded = null;
    ArrayList blobs = new ArrayList();
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    

    int partitionId;
    int colNum;
    int numInodes; 
    int numEnodes; 
    int numIlinks; 
    int numElinks; 
    int numInlinks; 
    int numOutlinks; 
    boolean isUserDataIncluded; 
    Blob liBlob = null;
    
    try
    {
      String tableName = metadata.getPartitionBlobTableName(true);

      qryStr = "SELECT PARTITION_ID, BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED ";
      qryStr += " FROM " + tableName;
      qryStr += " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: " + qryStr + " [" + linkLevel + "]", "LODNetworkAdaptorSDO", "readPartitionBlobEntries");

      stmt = conn.prepareStatement(qryStr);
      stmt.setInt(1, linkLevel);

      rs = stmt.executeQuery();
      colNum = 0;
      int numBlob = 0;
      while (rs.next())
      {
        // column index starts over for each row
        colNum = 0;
        colNum++;
        partitionId = rs.getInt(colNum);
        colNum++;
        liBlob = rs.getBlob(colNum);
        colNum++;
        numInodes = rs.getInt(colNum);
        colNum++;
        numEnodes = rs.getInt(colNum);
        colNum++;
        numIlinks = rs.getInt(colNum);
        colNum++;
        numElinks = rs.getInt(colNum);
        colNum++;
        numInlinks = rs.getInt(colNum);
        colNum++;
        numOutlinks = rs.getInt(colNum);
        colNum++;
        userDataIncluded = rs.getString(colNum);
        if ("Y".equalsIgnoreCase(userDataIncluded))
        {
          isUserDataIncluded = true;
        }
        else
        {
          isUserDataIncluded = false;
        }
        blobs.add(new PartitionBlob(partitionId, liBlob, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, isUserDataIncluded));
        numBlob++;
      }

      // No matching rows gives an empty array, not null. The result stays null only if the query
      // fails and handleException returns.
      result = new PartitionBlob[blobs.size()];
      int i = 0;
      for (Iterator iter = blobs.iterator(); iter.hasNext(); )
      {
        result[i++] = (PartitionBlob)iter.next();
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return result;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return result;
  }

  public void updatePartitionBlobInfo(int partitionId, int linkLevel, int numInodes, int numEnodes, int numIlinks, int numElinks,
                                      int numInlinks, int numOutlinks, boolean isUserDataIncluded) throws LODNetworkException
  {
    try
    {
      // ensure we have a record
      // may insert new record
      if (readPartitionBlobEntry(partitionId, linkLevel) == null)
      {
        insertPartitionBlob(partitionId, linkLevel);
      }
      
      updatePartitionBlobInfoInternal(partitionId, linkLevel, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, isUserDataIncluded);
    }
    catch (Exception e)
    {
      handleException(e,conn);
    }
  }

  private void updatePartitionBlobInfoInternal(int partitionId, int linkLevel, 
                                               int numInodes, int numEnodes, int numIlinks, int numElinks,
                                               int numInlinks, int numOutlinks, boolean isUserDataIncluded) throws LODNetworkException
  {
    // Clamped here as well, so the row updated matches the one readPartitionBlobEntry found or
    // insertPartitionBlob created for the same level.
    if (linkLevel < MIN_LINK_LEVEL)
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    
    boolean isAutoCommit = false;
    
    PreparedStatement stmt = null;
    
    // The flag is stored as 'Y' or 'N', matching what the readers test with equalsIgnoreCase("Y").
    String userDataHasInto = "N";
    if (isUserDataIncluded)
    {
       userDataHasInto = "Y";
    }
    
    try
    {
       // disable auto commit
      isAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      
      String tableName = metadata.getPartitionBlobTableName(true);
      
      //build update SQL statement
      StringBuilder qryStrBuf = new StringBuilder()
        .append("UPDATE ")
          .append(tableName)
       .append(" SET NUM_INODES = ")
         .append(numInodes)
       .append(", NUM_ENODES = ")
         .append(numEnodes)
       .append(", NUM_ILINKS = ")
         .append(numIlinks)
       .append(", NUM_ELINKS = ")
         .append(numElinks)
       .append(", NUM_INLINKS = ")
         .append(numInlinks)
       .append(", NUM_OUTLINKS = ")
         .append(numOutlinks)
       .append(", USER_DATA_INCLUDED = '")
         .append(userDataHasInto)
         .append("'")
       .append(" WHERE PARTITION_ID = ")
         .append(partitionId)
       .append(" AND LINK_LEVEL = ")
         .append(linkLevel);
       
      
      String qryStr = qryStrBuf.toString();  
      logger.debug("Query String: " + qryStr, "LODNetworkAdaptorSDO", "updatePartitionBlobInfoInternal");
          
      stmt = conn.prepareStatement(qryStr);
      stmt.execute(qryStr);
    }
    catch (Exception e)
    {
      handleException(e,conn);
      return;
    }
    finally
    {
      closeStatement(stmt);
      setAutoCommit(conn, isAutoCommit);
    }
    return;
  }

  /**
   * readNumberOfnodes
   *
   * @param linkLevel
   * @return number of nodes at link level or above
   * @throws LODNetworkException
   */
  public int readNumberOfNodes(int linkLevel) throws LODNetworkException
  {
    String qryStr = null;
    
    // -1 is returned when the count could not be read and handleException returns.
    int numNodes = -1;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
    
      // At level 1 or lower every node is counted. At higher levels only nodes that are an
      // endpoint of a link at that level or above are counted. UNIQUE counts a node once, even
      // when it touches several such links.
      if (linkLevel <= MIN_LINK_LEVEL)
      {
        qryStr = "SELECT COUNT(*) FROM " + nodeTable;
      
        stmt = conn.prepareStatement(qryStr);
      }
      else
      {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      
        StringBuilder qryStrBuf = new StringBuilder();
        
        qryStrBuf.append("SELECT COUNT( ").append("UNIQUE n.NODE_ID )").
                  append(" FROM ")
                    .append(nodeTable)
                    .append(" n, ")
                    .append(linkTable)
                    .append(" l ")
                  .append(" WHERE l.LINK_LEVEL >= ? ")
                  .append(" AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )");
      
        qryStr = qryStrBuf.toString();
      
        stmt = conn.prepareStatement(qryStr);
        stmt.setInt(1,linkLevel);
      }
    
      logger.debug("Query String: " + qryStr, "LODNetworkAdaptorSDO", "readNumberOfNodes");

      rs = stmt.executeQuery();
      if (rs.next() )
      {
        numNodes = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return numNodes;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return numNodes;
  }

  /**
   * readNumberOflinks
   *
   * @param linkLevel
   * @return number of links at link level or above
   * @throws LODNetworkException
   */
  public int readNumberOfLinks(int linkLevel) throws LODNetworkException
  {
    String qryStr  = null;
    
    int numLinks = -1;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String tableName = metadata.getLinkGeomMetadata().getTableName(true);
    
      // At level 1 or lower every link row is counted, including rows whose LINK_LEVEL would fail
      // a ">= 1" filter.
      if (linkLevel <= MIN_LINK_LEVEL)
      {
        qryStr = "SELECT COUNT(*) FROM " + tableName;
      
        stmt = conn.prepareStatement(qryStr);
      }
      else
      {
        qryStr = "SELECT COUNT(*)";
        qryStr += " FROM " + tableName;
        qryStr += " WHERE LINK_LEVEL >= ?";
      
        stmt = conn.prepareStatement(qryStr);
        stmt.setInt(1,linkLevel);
      }
    
      logger.debug("Query String: " + qryStr, "LODNetworkAdaptorSDO", "readNumberOfLinks");
      rs = stmt.executeQuery();
      if (rs.next() )
      {
        numLinks = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return numLinks;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return  numLinks;
  }

  /*
   * readNumberOfPartitions
   *
   * @param linkLevel
   * @return number of partitions at link level
   * @throws LODNetworkException
   */
  public int readNumberOfPartitions(int linkLevel) throws LODNetworkException
  {
    String  qryStr = null;

    // Levels below 1 are clamped. Unlike the node and link counts, partitions are counted at
    // exactly this level, not at this level and above.
    if (linkLevel < MIN_LINK_LEVEL)
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    
    int numPartitions = -1;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String partitionTable = metadata.getPartitionTableName(true);
      // Without a partition table the network is treated as unpartitioned and the count is 0, not
      // -1.
      if (partitionTable == null || partitionTable.trim().length() == 0)
      {
        // non-partitioned data
        return 0;
      }
      // Distinct partition ids are counted, so several rows for one partition at this level count
      // once.
      qryStr = "SELECT COUNT(UNIQUE PARTITION_ID)";
      qryStr += " FROM " + partitionTable;
      qryStr += " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: " + qryStr, "LODNetworkAdaptorSDO", "readNumberOfPartitions");

      stmt = conn.prepareStatement(qryStr);
      stmt.setInt(1,linkLevel);

      rs = stmt.executeQuery();
     
      if (rs.next())
      {
        numPartitions = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      handleException(e,null);
      return numPartitions;
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return numPartitions;
  }
}
