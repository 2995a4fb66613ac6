/*
 * Reads and writes a level-of-detail network kept in database tables, through one JDBC connection.
 * It answers existence and count queries and loads nodes, links, paths, sub paths and partitions
 * with their user data. It builds spatial versions of these by attaching or deriving geometries,
 * and it writes paths, network buffers, connected components and serialized partition blobs. Table
 * and column names come from the NetworkMetadata the instance holds, so most statements are
 * assembled from those names plus bound values. Each method closes its statement and result set in
 * a finally block, and failures are logged and rethrown as LODNetworkException by handleException,
 * which rolls back first when it is given a connection.
 */
package oracle.spatial.network.lod;
import java.io.OutputStream;
import java.io.FilterOutputStream;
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
import oracle.spatial.network.UserDataMetadata;
import java.io.InputStream;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import java.util.List;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.util.JDBCUtil;
import java.util.HashMap;
import java.util.LinkedHashMap;
import oracle.spatial.network.lod.util.JGeometryUtility;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Package-private. Instances come from the five-argument constructor, or from the no-argument
 * constructor followed by init. One of these must happen before any read, because every query
 * takes its table names from metadata and runs on conn.
 */
class NetworkIOImpl implements NetworkIO
{
  /**
   * Holds the metadata of a probe query together with the statement and result set that produced
   * it. The caller can then inspect the column list and close both resources afterwards.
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

    /**
     * Any exception from close is ignored, so closing never throws and can run after a failure
     * without hiding it.
     */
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
     * Closes the result set before its statement. Both steps accept null fields and ignore close
     * errors.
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
   * Lowest link level stored in the partition blob table. Levels below it that are passed to the
   * blob methods are raised to this value before querying.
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
   * User data readers indexed by category id. getUserDataIO(c) returns element c, and
   * getUserDataIOs(int[]) maps requested categories through this array. Null entries are allowed:
   * init and the user data loops skip them.
   */
  private LODUserDataIO[] userDataIOs;

  /**
   * Counters behind getNextTmpNodeId and getNextTmpLinkId. Each call returns the current value and
   * then increments it, so the temporary ids one instance hands out are distinct and increase from
   * this start value.
   */
  private long tmpNodeId = -9223372036854775807L;
  private long tmpLinkId = -9223372036854775807L;


  /**********************************************************************************
   *  constructor
   *********************************************************************************/
   
  public NetworkIOImpl()
  {
    // Leaves metadata, connection and translator unset; init has to be called before any other
    // method touches the database.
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

    // The configuration and the partition blob translator are both looked up by the global network
    // name. The configuration supplies the initial read-from-blob mode that is handed to init.
    config = LODNetworkManager.getConfigManager().getConfig(globalNetworkName);
    PartitionBlobTranslator blobTranslator = LODNetworkManager.getPartitionBlobTranslator(globalNetworkName);

    init(conn, networkName, globalNetworkName, nwMetadata, config.isReadFromBlob(), userDataIOs, blobTranslator);
  }

 
  /**********************************************************************************
   *  methods
   *********************************************************************************/

  protected void init(Connection conn, String networkName, String globalNetworkName, NetworkMetadata nwMetadata, boolean readFromBlob, LODUserDataIO[] userDataIOs, PartitionBlobTranslator partitionBlobTranslator) throws LODNetworkException
  {
    // The connection is stored before metadata is resolved, because readMetadata queries through
    // this.conn when no metadata is supplied.
    this.conn = conn;
    this.globalNetworkName = globalNetworkName;

    if (nwMetadata != null)
    {
      metadata = nwMetadata;
    }
    else
    {
      // readMetadata assigns the field itself as well; this assignment stores the same object it
      // returns.
      metadata = readMetadata(networkName);
    }

    this.readFromBlob = readFromBlob;
    this.userDataIOs = userDataIOs;
    // Each non-null user data reader gets the same connection and metadata as this instance, so
    // its own queries run in the same session against the same tables.
    if (this.userDataIOs != null)
    {
      for (int i=0; i < this.userDataIOs.length; i++)
      {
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
    // Taken from the current metadata, so it follows setNetworkMetadata and is not the networkName
    // given to the constructor.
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
    // The new connection is passed on to the user data readers so they keep querying in the same
    // session as this instance.
    this.conn = conn;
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
   * Replaces the reader for one category in place. The index is the category id and must lie
   * inside the array set by init or setUserDataIOs.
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
      // On success both the field and the return value hold the metadata read from the database.
      // Any failure is logged and rethrown as LODNetworkException.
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
    // The readers receive the new metadata as well, so their table lookups follow the same network
    // definition as this instance.
    this.metadata = metadata;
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
      // Commits whatever the connection holds. generatePartitionBlobs calls it after each
      // partition when flushEveryPartition is set.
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
    // Delegates to hasNodes with the same contract for null, empty and missing ids.
    return hasNodes(nodeIds);
  }
  
  public boolean[] hasNodes(long[] nodeIds) throws LODNetworkException
  {
    // A null input gives null and an empty array gives an empty result, both without touching the
    // database.
    if (nodeIds == null)
    {
      return null;
    }
    else if (nodeIds.length == 0)
    {
      return new boolean[0];
    }

    boolean[] result = new boolean[nodeIds.length];
    // Ids the query returns are gathered in a set, so the answer for each input position is a set
    // lookup, and repeated input ids all get the same answer.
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
      // One statement selects those ids in nodeIds that exist in the node table. QueryUtility
      // builds the id-list filter on n.NODE_ID with no extra tables or conditions.
      stmt = QueryUtility.prepareIDListStatement(conn,tableName,"n","n.NODE_ID","n.NODE_ID",nodeIds,null,null);
      
      rs = stmt.executeQuery();
      while (rs.next())
      {
        long id = rs.getLong(1);
        checkedIdSet.add(id);
      }
      
      // The result keeps the input order. For input {5, 9, 5} where only node 5 exists, the answer
      // is {true, false, true}.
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
      handleException(e, null);
      return result;
    }
    finally
    {
      // Runs on both the success and the failure path. It closes the result set before its
      // statement.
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
    return hasLinks(linkIds);
  }
  
  /**
   * Same scheme as hasNodes, applied to the link table. For input {7, 8} where only link 8 exists,
   * the result is {false, true}.
   */
  public boolean[] hasLinks(long[] linkIds) throws LODNetworkException
  {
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
      // The id filter is on l.LINK_ID, and the selected column is the same id, read back with
      // getLong(1).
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
    // A dotted name is split into owner and table. A plain name is looked up among the current
    // user's tables. Both parts are upper-cased, so the dictionary comparison matches names stored
    // in upper case.
    String[] result = splitString(tableName, ".");
    // An empty name splits into no parts and is reported as missing without a query.
    if (result.length == 0)
    {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      // For "OWNER1.LINKS" the query binds OWNER1 and LINKS against ALL_TABLES; for "links" it
      // binds LINKS against USER_TABLES. Any token after the second is ignored.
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
      // Any count above zero means the table is visible to this session.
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

  /**
   * Reads the column list through a one-row probe query and closes the probe before returning. A
   * failing probe throws from readTableMetadata.
   */
  private boolean columnExists(String tableName, String columnName) throws LODNetworkException
  {
    RSMetaStmt rsMetaStmt = readTableMetadata(tableName);

    boolean isColumnExists = columnExists(rsMetaStmt.rsMeta, columnName);

    rsMetaStmt.closeResultSet();
    rsMetaStmt.closeStatement();

    return isColumnExists;
  }

  private boolean columnExists(ResultSetMetaData tableMetadata, String columnName) throws LODNetworkException
  {
    boolean isExist = false;

    try
    {
      // Column names are compared ignoring case, and JDBC column indexes start at 1, so the loop
      // runs from 1 to the column count inclusive.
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

  /**
   * The probe selects at most one row only to obtain column metadata. The returned holder owns the
   * open statement and result set, and the caller has to close them.
   */
  private RSMetaStmt readTableMetadata(String tableName) throws LODNetworkException
  {
    String  qryStr = null;


    // ROWNUM < 2 limits the probe to a single row while the result set still describes every
    // column of the table.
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
      // On failure the partly opened resources are closed here, because no holder reaches the
      // caller that could close them.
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
    // The connection and the prior auto-commit mode are captured in final locals so the stream's
    // close method can restore the mode later, even if setConnection replaces the field in
    // between.
    final Connection c = conn;
    final boolean autoCommit = getAutoCommit(c);
    try
    {
      // make sure records exists for update
      if (readPartitionBlobEntry(partitionId, linkLevel) == null)
      {
        insertPartitionBlob(partitionId, linkLevel);
      }
      
      // Auto-commit stays off until the stream is closed, so the row lock and the blob locator stay
      // valid while the blob is written.
      c.setAutoCommit(false);
      Blob blob = readPartitionBlobForUpdate(partitionId, linkLevel);
      
      // erase existing content before setting stream
      blob.truncate(0L);
      
      // Writes pass straight to the blob's binary stream starting at position 1. Closing this
      // wrapper closes that stream and then restores the auto-commit mode captured above.
      outputStream = new FilterOutputStream(blob.setBinaryStream(1L))  // must be closed by the caller
      {
        // Overridden so that array writes reach the underlying stream in one call;
        // FilterOutputStream's inherited version forwards them one byte at a time.
        public void write(byte[] b, int off, int len) throws IOException
        {
          out.write(b, off, len);
        }
        // The finally block restores auto-commit even when closing the blob stream fails, so the
        // connection does not stay in manual-commit mode.
        public void close() throws IOException
        {
          try
          {
            super.close();
          }
          finally
          {
            setAutoCommit(c, autoCommit);
          }
        }
      };
    }
    catch (Exception e)
    {
      // On failure handleException rolls the connection back and throws. The finally block still
      // restores the auto-commit mode before the exception leaves.
      try
      {
        handleException(e, conn);
      }
      finally
      {
        setAutoCommit(c, autoCommit);
      }
    }
    return outputStream;
  }

  public PartitionBlob readPartitionBlobEntry(int partitionId, int linkLevel) throws LODNetworkException
  {
    String  qryStr = null;

    // Levels below MIN_LINK_LEVEL read the level 1 entry, so 0 and negative levels behave like
    // level 1.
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
      int colNum = 0;
      int numInodes = 0;
      int numEnodes = 0;
      int numIlinks = 0;
      int numElinks = 0;
      int numInlinks = 0;
      int numOutlinks = 0;
      boolean isUserDataIncluded;
      Blob liBlob = null;
      // At most one row is expected per (partition, level) pair and only the first is read. When
      // there is no row the result stays null, which callers use to decide whether to insert one.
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
        // Only "Y", in any case, marks user data as included. "N", null or any other value means
        // it is not.
        if ("Y".equalsIgnoreCase(userDataIncluded))
        {
          isUserDataIncluded = true;
        }
        else
        {
          isUserDataIncluded = false;
        }
        // The Blob locator is passed on without reading it. Callers fetch its bytes later through
        // getBinaryStream, after this method has closed the result set.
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

      // Unlike readPartitionBlobEntry, the partition id is selected as the first column, so every
      // later column index is one higher.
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

      // With no rows at this level the result is an empty array, not null.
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
      // Any failure rolls back the connection before being rethrown.
      handleException(e,conn);
    }
  }

  private void updatePartitionBlobInfoInternal(int partitionId, int linkLevel, 
                                               int numInodes, int numEnodes, int numIlinks, int numElinks,
                                               int numInlinks, int numOutlinks, boolean isUserDataIncluded) throws LODNetworkException
  {
    if (linkLevel < MIN_LINK_LEVEL)
    {
      linkLevel = MIN_LINK_LEVEL;
    }
    
    boolean isAutoCommit = false;
    
    PreparedStatement stmt = null;
    
    // The flag is written as "Y" or "N", the values readPartitionBlobEntry tests for.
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
       
      
      // All values are numbers or the fixed "Y"/"N", so they are written into the SQL text rather
      // than bound. For partition 3 at level 1 the statement ends "WHERE PARTITION_ID = 3 AND
      // LINK_LEVEL = 1".
      String qryStr = qryStrBuf.toString();  
      logger.debug("Query String: " + qryStr, "LODNetworkAdaptorSDO", "updatePartitionBlobInfoInternal");
          
      stmt = conn.prepareStatement(qryStr);
      stmt.execute();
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
    
    // The value stays -1 only if the count query returns no row.
    int numNodes = -1;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
    
      // At level 1 or below every node counts, so the node table is counted directly without a
      // join.
      if (linkLevel <= MIN_LINK_LEVEL)
      {
        qryStr = "SELECT COUNT(*) FROM " + nodeTable;
      
        stmt = conn.prepareStatement(qryStr);
      }
      else
      {
        // Above level 1, a node counts if it is the start or end of at least one link of that
        // level or higher. COUNT(UNIQUE ...) collapses a node that touches several such links, so
        // a node on three level-2 links counts once.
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
    
      // Level 1 or below counts the whole link table.
      if (linkLevel <= MIN_LINK_LEVEL)
      {
        qryStr = "SELECT COUNT(*) FROM " + tableName;
      
        stmt = conn.prepareStatement(qryStr);
      }
      else
      {
        // Above level 1 only links whose LINK_LEVEL is at or above the bound level are counted.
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
      // Without a partition table the network is not partitioned and the count is 0. This is
      // distinct from -1, which means the count query returned no row.
      if (partitionTable == null || partitionTable.trim().length() == 0)
      {
        // non-partitioned data
        return 0;
      }
      // Counts distinct partitions of exactly this level, not of this level and above as the node
      // and link counts do.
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

  /*
   * Get node Ids from a network; optionally filter the nodes by the level of their links
   * @See {@link NetworkIO#readNodeIds(int)} for description
   */
  public long[] readNodeIds(int level) throws LODNetworkException {

    long[] nodeIdList=null;
    ArrayList<Long> list = new ArrayList<Long>();

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      // Above level 1 the join yields a node once per qualifying link it ends, so one id can
      // appear several times. At level 1 and below each row of the node table is read once.
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        String sqlStmt = "SELECT n.NODE_ID FROM "+nodeTableName+" n, "+linkTableName+" l "+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getNodeIds");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else
      {
        String sqlStmt = "SELECT NODE_ID FROM "+nodeTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","getNodeIds");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
    
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      // The boxed list is copied into a primitive array in query order.
      nodeIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        nodeIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodeIdList;
  }  
  
  /*
   * Get links from a network; optionally filter the links by level
   * @See {@link NetworkIO#readLinkIds(int)} for description of method
   * @throws LODNetworkException
   */ 
  public long[] readLinkIds(int level) throws LODNetworkException {

    long[] linkIdList=null;
    ArrayList<Long> list = new ArrayList<Long>();
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);

      // Above level 1 only links of that level or higher are returned; each link row appears once.
      if (level > 1) {
        String sqlStmt = "SELECT LINK_ID FROM "+linkTableName+" WHERE LINK_LEVEL >= ? ";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getLinkIds");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else
      {
        String sqlStmt = "SELECT LINK_ID FROM "+linkTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLinkIds");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
    
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
    
      linkIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        linkIdList[i++] = (Long)itr.next();

    }catch(Exception e){
      handleException(e,null);
    }finally{
      closeResultSet(rset);
      closeStatement(prepStmt);
    }
    
    return linkIdList;
  }

  /**
   * Builds the category list 0..n-1 from the metadata's category count, so "all user data" means
   * every category the metadata declares; three categories give {0, 1, 2}. The result is null when
   * there is no user data metadata or no category, which callers pass on as "no user data".
   */
  private int[] getAllUserDataCategories() {
    // User Data Metadata and handlers
    UserDataMetadata userDataMetadata  = metadata.getUserDataMetadata();

    if (userDataMetadata  == null || userDataMetadata.getNumberOfCategories() <= 0) {
      return null;
    }

    int[] userCategories = new int[userDataMetadata.getNumberOfCategories() ];
    for (int metaNo = 0; metaNo < userCategories.length ; metaNo++) {
      userCategories[metaNo] = metaNo;
    }

    return userCategories;
  }
  
  /**
   * Maps category ids to the readers registered at those indexes, keeping request order. A
   * category without a reader yields a null entry, which the user data loops skip. Null or empty
   * input yields null, meaning no user data is read.
   */
  protected LODUserDataIO[] getUserDataIOs(int[] categories) {
    
    // User Data Metadata and handlers
    if (categories == null || categories.length == 0) {
      return null;
    }
    LODUserDataIO[] ios = new LODUserDataIO[categories.length];
    for(int i = 0; i < ios.length; i++) {
      ios[i] = this.getUserDataIO(categories[i]);
    }
    return ios;
  }
  

  public LogicalNode[] readLogicalNodes(int level, boolean withUserData) throws LODNetworkException {

    int[] userCategories = null;

    // When withUserData is false the categories stay null, so no user data reader runs.
    if (withUserData) {
      userCategories = getAllUserDataCategories();
    }

    return readLogicalNodes(level, userCategories);
  }

  /*
   * This function gets all the nodes and the associated user data
   * @see NetworkIO#readLogicalNodes(int, int[])
   */
  @SuppressWarnings("unchecked")
  public LogicalNode[] readLogicalNodes(int level, int[] userDataCategories) throws LODNetworkException {

    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalNode[] nodes = null;
    // Nodes are keyed by id. The join used above level 1 can return a node once per qualifying
    // link, and the map keeps a single entry per node.
    LongHashMap<LogicalNode> hmNodes = new LongHashMap<LogicalNode>(1024);

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      // ACTIVE is optional. When the column exists it is selected after the cost column, and the
      // reading loop advances its column position only in that case.
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", n.ACTIVE";
      }
      
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        String linkClause = "n."+costAttr+activeClause+" FROM "+nodeTableName+" n, "+linkTableName+" l ";
        String sqlStmt = "SELECT n.NODE_ID, "+linkClause+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else {
        String nodeClause = "n."+costAttr+activeClause;
        String sqlStmt = "SELECT n.NODE_ID, "+nodeClause+" FROM "+nodeTableName+" n";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
      }

      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        // Columns are read by a running position so the optional ACTIVE column fits in: node id,
        // cost, then ACTIVE if it was selected.
        int pos=1;
        long nodeId = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          // Only "N", in any case, marks a node inactive. Null or any other value keeps it active.
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        // Nodes start at level 1 with no user data. User data is attached afterwards, one batch
        // call per category.
        hmNodes.put(
            nodeId, 
            new LogicalNodeImpl(
                nodeId, cost, isActive, 1, (CategorizedUserData)null
                ));
      }
      // Closed early because reading is done. The finally block closes it again, and closing an
      // already closed result set has no effect.
      closeResultSet(rset);
         
      // The keys array fixes the id order given to readUserData, which matches the reader's result
      // to ids by position.
      long[] nodeIds = hmNodes.keys();
        
      // read the user data of the nodes
      readUserData(hmNodes, nodeIds, userDataIOs, "NODE");

      // convert the hash map to an array
      nodes =  new LogicalNode[nodeIds.length];
      int i=0;
      // The copy happens in the for statement's update clause, so the loop body is empty. The
      // array length equals the number of map entries.
      for (Iterator<LogicalNode> itr = hmNodes.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next())
         ;
    }
    catch (Exception e) {
      handleException(e, null);
    }
    finally {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;


  }
  

  public LogicalLink[] readLogicalLinks(int level, boolean withUserData) throws LODNetworkException {

    int[] userCategories = null;

    if (withUserData) {
      userCategories = getAllUserDataCategories();
    }

    return readLogicalLinks(level, userCategories);
  }


  @SuppressWarnings("unchecked")
  public LogicalLink[] readLogicalLinks(int level, int[] userDataCategories) throws LODNetworkException {

    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalLink[] links = null;
    LongHashMap<LogicalLink> hmLinks = new LongHashMap<LogicalLink>(1024);
    
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String costAttr = metadata.getLinkCostColumn();
      
      // Three optional columns are probed first, each with its own one-row query. Only those
      // present are appended to the select list, in the order level, bidirected, active.
      boolean levelExists = columnExists(linkTableName,"LINK_LEVEL");
      String levelAttr = "";
      if (levelExists)
      {
          levelAttr = ", LINK_LEVEL";
      }
      
      boolean bidirectedExists = columnExists(linkTableName,"BIDIRECTED");
      String bidirectedAttr = "";
      if (bidirectedExists)
      {
          bidirectedAttr = ", BIDIRECTED";
      }
      
      boolean activePropertyExists = columnExists(linkTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      if (level > 1) {
        String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName+" WHERE LINK_LEVEL >= ?";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalLinks");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else {
       // Get all the links
        String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalLinks");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
      
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        // Column order follows the select list: id, start node, end node, cost, then LINK_LEVEL,
        // BIDIRECTED and ACTIVE for each one that exists. The position advances only for selected
        // columns.
        int pos=1;
        long linkId = rset.getLong(pos++);
        long startNodeId = rset.getLong(pos++);
        long endNodeId = rset.getLong(pos++);  
        double cost = rset.getDouble(pos++);
        // Defaults when a column is missing: level 1, active, and a direction taken from the
        // network as a whole.
        int theLevel = 1;
        boolean isBidirected = false;
        boolean isActive=true;
        
        
        if (levelExists)
        {
          theLevel = rset.getInt(pos++);
        }
        
        
        // With a BIDIRECTED column only "Y" makes a link two-way. Without the column every link
        // follows the network, so in an undirected network all links are bidirected.
        if (bidirectedExists)
        {
          String bidirectedStr = rset.getString(pos++);
          if ("Y".equalsIgnoreCase(bidirectedStr))
          {
            isBidirected = true;
          }
        }
        else
        {
          isBidirected = ! metadata.isDirected();
        }
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }

        hmLinks.put(
            linkId,
            new LogicalLinkImpl(
                linkId, theLevel, startNodeId, endNodeId, cost, isBidirected,isActive, (CategorizedUserData)null));
      }
      // Closed before user data is read, as in readLogicalNodes; the finally block closing it
      // again is harmless.
      closeResultSet(rset);
      
      long[] linkIds = hmLinks.keys();
      // read the user data of the links
      readUserData(hmLinks, linkIds, userDataIOs, "LINK");

      // convert the hash map to an array
      links = new LogicalLink[linkIds.length];
      int i=0;
      for (Iterator<LogicalLink> itr = hmLinks.valuesIterator(); itr.hasNext(); links[i++] = itr.next());

    }
    catch (Exception e) {
      handleException(e, null);
    }
    finally {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return links;

  }

  /*
   * Get random subset of node ids from a network
   * @See {@link NetworkIO#readRandomNodeIds(int)} for description of method
   * @throws LODNetworkException
   */
  @SuppressWarnings("unused")
  public long[] readRandomNodeIds(int requestedCount) throws LODNetworkException {
    
    long[] nodeIdList=null;
    
    // The requested count becomes a percentage of all nodes: 50 of 2,000 nodes gives 50*100/2000 =
    // 2.5 percent. Row sampling by percentage is approximate, so the number returned only
    // approximates requestedCount and can be zero.
    double samplePercent = ((double)requestedCount)*100/readNumberOfNodes(1);
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String sqlStmt = "SELECT NODE_ID FROM "+nodeTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomNodeIds");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);

    
      rset = prepStmt.executeQuery();
    
      ArrayList<Long> list = new ArrayList<Long>();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      nodeIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        nodeIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodeIdList;
  }

  /*
   * Get random subset of link ids from a network
   * @See {@link NetworkIO#readRandomLinkIds(int)} for description of method
   * @throws LODNetworkException
   */
  @SuppressWarnings("unused")
  public long[] readRandomLinkIds(int requestedCount) throws LODNetworkException {
    
    long[] linkIdList=null;
    
    // Same sampling as readRandomNodeIds, over the link table: 10 of 400 links gives 2.5 percent.
    double samplePercent = ((double)requestedCount)*100/readNumberOfLinks(1);
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      // Get the Links from the link table
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String sqlStmt = "SELECT LINK_ID FROM "+linkTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLinkIds");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);

    
      rset = prepStmt.executeQuery();
    
      ArrayList<Long> list = new ArrayList<Long>();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      linkIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        linkIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return linkIdList;
  }

  /*
   * Get a random node id
   * @see {@link NetworkIO#readRandomNodeId()} for description of method
   * @throws LODNetworkException
   */
  public long readRandomNodeId() throws LODNetworkException {
    
    // The id is taken from a one-row sample, or from all nodes when the sample is empty, so which
    // node it is varies from call to call.
    long[] ids = readRandomNodeIds(1);
    // A one-percent-scale sample for a single row is often empty, so the full node id list is the
    // fallback. Either way one element is then picked uniformly with Math.random.
    if (ids == null || ids.length == 0)
      ids = readNodeIds(1);
    if (ids == null || ids.length == 0)
      throw new LODNetworkException("No node exists in the network");
    // Math.random() is below 1, so the index lies in 0..length-1. For 4 ids and a draw of 0.8 the
    // index is (int)3.2 = 3.
    long retVal = ids[(int)(Math.random() * ids.length)];
    return retVal;
  }

  /*
   * Get a random link id
   * @see {@link NetworkIO#readRandomLinkId()} for description of method
   * @throws LODNetworkException
   */
  public long readRandomLinkId() throws LODNetworkException {
    
    // Same scheme as readRandomNodeId: a one-link sample first, all link ids if the sample is
    // empty, and an exception when the network has no links.
    long[] ids = readRandomLinkIds(1);
    if (ids == null || ids.length == 0)
      ids = readLinkIds(1);
    if (ids == null || ids.length == 0)
      throw new LODNetworkException("No link exists in the network");
    long retVal = ids[(int)(Math.random() * ids.length)];
    return retVal;
  }

  /*
   * This function gets a random sample of the nodes and the associated user data
   * @see NetworkIO#readRandomLogicalNodes(int, int[])
   */
  public LogicalNode[] readRandomLogicalNodes(int requestedCount, int[] userDataCategories) throws LODNetworkException {
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    // Same percentage conversion as readRandomNodeIds, so the number of nodes returned
    // approximates requestedCount.
    double samplePercent = ((double)requestedCount)*100/readNumberOfNodes(1);
    
    LogicalNode[] nodes = null;
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      // Unaliased column names are enough here because the node table is queried alone, with no
      // join.
      String sqlStmt = "SELECT NODE_ID, "+costAttr+activeClause+" FROM "+nodeTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLogicalNodes");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);
      rset = prepStmt.executeQuery();
      
      LongHashMap<LogicalNode> nodeList = new LongHashMap<LogicalNode>(1024);
      while(rset.next())
      {
        int pos = 1;
        long id = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        LogicalNode aNode = new LogicalNodeImpl(id, cost, isActive, 1, (CategorizedUserData)null);
        
        nodeList.put(aNode.getId(), aNode);
      }

      // read the user data of the nodes
      this.readUserData(nodeList, nodeList.keys(), userDataIOs,"NODE");
      
      // convert the hash map to an array
      nodes =  new LogicalNode[nodeList.size()];
      int i=0;
      for (Iterator<LogicalNode> itr = nodeList.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next());
        
    }catch (Exception e) {
        handleException(e, null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;
  }
  /*
   * get a random sample of links with associated metadata attributes
   * @see NetworkIO#readRandomLogicalLinks(int, int[])
   */
  @SuppressWarnings("unchecked")
  public LogicalLink[] readRandomLogicalLinks(int requestedCount, int[] userDataCategories) throws LODNetworkException {
    
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    // The percentage is taken against the number of all links, whatever their level.
    double samplePercent = ((double)requestedCount)*100/readNumberOfLinks(1);

    LogicalLink[] links = null;
    LongHashMap<LogicalLink> hmLinks = new LongHashMap<LogicalLink>(1024);

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String costAttr = metadata.getLinkCostColumn();
      
      boolean levelExists = columnExists(linkTableName,"LINK_LEVEL");
      String levelAttr = "";
      if (levelExists)
      {
          levelAttr = ", LINK_LEVEL";
      }
      
      boolean bidirectedExists = columnExists(linkTableName,"BIDIRECTED");
      String bidirectedAttr = "";
      if (bidirectedExists)
      {
          bidirectedAttr = ", BIDIRECTED";
      }
      
      boolean activePropertyExists = columnExists(linkTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      // The select list has the same optional columns and order as readLogicalLinks, so the
      // reading loop below uses the same positions.
      String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLogicalLinks");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);
      rset = prepStmt.executeQuery();

      while(rset.next())
      {
        int pos=1;
        long linkId = rset.getLong(pos++);
        long startNodeId = rset.getLong(pos++);
        long endNodeId = rset.getLong(pos++);  
        double cost = rset.getDouble(pos++);
        int theLevel = 1;
        boolean isBidirected = false;
        boolean isActive=true;
        if (levelExists)
        {
          theLevel = rset.getInt(pos++);
        }
        if (bidirectedExists)
        {
          String bidirectedStr = rset.getString(pos++);
          if ("Y".equalsIgnoreCase(bidirectedStr))
          {
            isBidirected = true;
          }
        }
        else
        {
          isBidirected = ! metadata.isDirected();
        }
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        hmLinks.put(
            linkId,
            new LogicalLinkImpl(linkId, theLevel, startNodeId, endNodeId, cost, isBidirected,isActive, (CategorizedUserData)null));
        

      }
      
      // read the user data of the links
      this.readUserData(hmLinks, hmLinks.keys(), userDataIOs, "LINK");
      
      // convert the hash map to an array
      links = new LogicalLink[hmLinks.size()];
      int i=0;
      for (Iterator<LogicalLink> itr = hmLinks.valuesIterator(); itr.hasNext(); links[i++] = itr.next());
    
    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(prepStmt);
    }
    return links;
  }

  @SuppressWarnings("unchecked")
  public LogicalNode[] readArbitraryLogicalNodes(int level, int requestedCount, int[] userDataCategories) throws LODNetworkException {
    
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalNode[] nodes = null;
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      // The cost column is qualified with the n alias because the level query joins two tables. A
      // null column name concatenates as the SQL literal null, so every cost then reads as 0.
      if (costAttr != null)
      {
        costAttr = "n."+costAttr;
      }
      
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", n.ACTIVE";
      }
      
      // ROWNUM caps rows, not distinct nodes. Above level 1 a node can fill several of the
      // requestedCount rows through different links, and the map keeps one of them, so fewer than
      // requestedCount nodes may come back.
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        String linkClause = costAttr+activeClause+" FROM "+nodeTableName+" n, "+linkTableName+" l ";
        String sqlStmt = "SELECT n.NODE_ID, "+linkClause+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID ) "+" AND ROWNUM <= ?";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","readArbitraryLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
        prepStmt.setInt(2, requestedCount);        
      }
      else
      {
        String nodeClause = costAttr+activeClause;
        String sqlStmt = "SELECT n.NODE_ID, "+nodeClause+" FROM "+nodeTableName+" n WHERE ROWNUM <= ?";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readArbitraryLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1,requestedCount);
        
      }
      
      
      rset = prepStmt.executeQuery();
      // The map is sized for the requested count, the most rows the query can return.
      LongHashMap<LogicalNode> nodeList = new LongHashMap<LogicalNode>(requestedCount);
      while(rset.next())
      {
        int pos=1;
        long id = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        
        LogicalNode aNode = new LogicalNodeImpl(id, cost, isActive, 1, (CategorizedUserData)null);
        
        nodeList.put(aNode.getId(), aNode);
      }

      // read the user data of the nodes
      this.readUserData(nodeList, nodeList.keys(), userDataIOs, "NODE");
      
      
      // convert the hash map to an array
      nodes =  new LogicalNode[nodeList.size()];
      int i=0;
      for (Iterator<LogicalNode> itr = nodeList.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next());
        
    }catch (Exception e) {
        handleException(e, null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;
  }

  public LogicalLink[] readArbitraryLogicalLinks(int level, int maxRows, int[] categoryIds) throws LODNetworkException
  {
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    LogicalLink[] links = null;
    LongHashMap<LogicalLink> hmap = new LongHashMap<LogicalLink>(maxRows);
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    try 
    {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String linkCostColumn = metadata.getLinkCostColumn();
      boolean linkLevelExist = columnExists(linkTable, "LINK_LEVEL");
      String linkLevelCol = "";
      if (linkLevelExist)
        linkLevelCol = ", LINK_LEVEL";
      boolean bidirectedExist = columnExists(linkTable, "BIDIRECTED");
      String bidirectedCol = "";
      if (bidirectedExist)
        bidirectedCol = ", BIDIRECTED";
      boolean activeExist = columnExists(linkTable, "ACTIVE");
      String activeCol = "";
      if (activeExist)
        activeCol = ", ACTIVE";

      // Rows are whichever the database returns first, up to maxRows. There is no ordering, so
      // which links come back is not fixed from call to call.
      if (level <= 1) 
      {
        String linkQuery = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+linkCostColumn+linkLevelCol+bidirectedCol+activeCol+" FROM "+linkTable+
                           " WHERE ROWNUM <= ?";
        logger.debug("Query String: "+linkQuery+"["+maxRows+"]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pStmt = conn.prepareStatement(linkQuery);
        pStmt.setInt(1, maxRows);
      }
      else
      {
        String linkQuery = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+linkCostColumn+linkLevelCol+bidirectedCol+activeCol+" FROM "+linkTable+
                           " WHERE LINK_LEVEL >= ? "+
                           " AND ROWNUM <= ?";
        logger.debug("Query String: "+linkQuery+"["+level+","+maxRows+"]", "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pStmt = conn.prepareStatement(linkQuery);
        pStmt.setInt(1, level);
        pStmt.setInt(2, maxRows);
      }

      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        // The position is pre-incremented, so the first read is column 1. Optional columns follow
        // cost in the order level, bidirected, active.
        int i=0;
        long linkId = rset.getLong(++i);
        long startNodeId = rset.getLong(++i); 
        long endNodeId = rset.getLong(++i); 
        double cost = rset.getDouble(++i);
        int link_level = 1;
        boolean bidirected = false; 
        boolean active = true;
        if (linkLevelExist)
          link_level = rset.getInt(++i);
        if (bidirectedExist)
        {
          String bidirectedStr = rset.getString(++i);
          if ("Y".equalsIgnoreCase(bidirectedStr))
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = !metadata.isDirected();
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
        LogicalLink link = new LogicalLinkImpl(linkId, link_level, startNodeId, endNodeId, cost, bidirected, active, (CategorizedUserData)null);
        hmap.put(linkId, link);
      }
      closeResultSet(rset);

      long[] keys = hmap.keys();
      // get user data
      readUserData(hmap, keys, udios,"LINK");

      links = new LogicalLink[keys.length];
      int count = 0;
      Iterator<LogicalLink> iter = hmap.valuesIterator();
      while (iter.hasNext())
        links[count++] = iter.next();
    }
    catch(Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
    return links;
  }

  public LogicalNode readArbitraryLogicalNode(int level, int[] categoryIds) throws LODNetworkException
  {
    LogicalNode[] nodes = readArbitraryLogicalNodes(level, 1, categoryIds);
    // One row is requested, and an empty result gives null rather than an exception.
    if (nodes == null || nodes.length < 1)
      return null;
    return nodes[0];
  }

  public LogicalLink readArbitraryLogicalLink(int level, int[] categoryIds) throws LODNetworkException
  {
    LogicalLink[] links = readArbitraryLogicalLinks(level, 1, categoryIds);
    if (links == null || links.length < 1)
      return null;
    return links[0];
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, boolean allUserData, boolean fromBlob) throws LODNetworkException 
  {
    int[] ids = null;
    // allUserData selects every declared category; false reads none.
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalNetwork(level, ids, fromBlob);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, int[] categoryIds, boolean fromBlob) throws LODNetworkException 
  {
    // The whole network is read as partition 0, which the table readers treat as every node and
    // link with no partition filter. The result is cast to LogicalBasicNetwork.
    return (LogicalBasicNetwork)readLogicalPartition(0, level, categoryIds, fromBlob);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, boolean allUserData) throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalNetwork(level, ids);
  }

  public LogicalBasicNetwork readLogicalNetwork(int level, int[] categoryIds) throws LODNetworkException 
  {
    // Uses the instance's read-from-blob setting to choose between the blob table and the node and
    // link tables.
    return (LogicalBasicNetwork)readLogicalPartition(0, level, categoryIds, readFromBlob);
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              boolean allUserData, 
                                              boolean fromBlob) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartition(partitionId, level, ids, fromBlob);
  }
  public LogicalPartition readLogicalPartition(int partitionId, int level, int categoryIds[], boolean fromBlob) 
                   throws LODNetworkException {
    if (fromBlob)
    {
      // From the blob the partition is decoded with all the user data it carries, and the
      // requested categories are then read through their readers on top of that.
      logger.debug("Read partition from blob table: partition "+partitionId+", level "+level, "NetworkIOImpl", "readLogicalPartition");
      LogicalPartition part = readPartitionFromBlob(partitionId, level, true);
      // read user data
      readUserData(part, categoryIds);
      return part;
    }
    logger.debug("Read partition from node and link tables: partition "+partitionId+", level "+level, "NetworkIOImpl", "readLogicalPartition");
    LogicalPartition part = null;
    // From tables, only the requested categories are read, each once, inside
    // readLogicalPartitionFromTable.
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    part = readLogicalPartitionFromTable(partitionId, level, udios);
    return part;
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              boolean allUserData) 
                                   throws LODNetworkException 
  {
    // Uses the instance's read-from-blob setting.
    return readLogicalPartition(partitionId, level, allUserData, readFromBlob);
  }

  public LogicalPartition readLogicalPartition(int partitionId, 
                                              int level, 
                                              int categoryIds[]) 
                                   throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, categoryIds, readFromBlob);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 boolean allUserData, 
                                                 boolean fromBlob) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartitions(level, ids, fromBlob);
  }
  public LogicalPartition[] readLogicalPartitions(int level, int[] categoryIds, boolean fromBlob) 
                            throws LODNetworkException 
  {
    if (fromBlob)
    {
      logger.debug("Read partitions from blob table: level "+level, "readLogicalPartitions", "NetworkIOImpl");
      return readPartitionsFromBlob(level, categoryIds);
    }
    logger.debug("Read partitions from node and link tables: level "+level, "readLogicalPartitions", "NetworkIOImpl");
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    return readLogicalPartitionsFromTable(level, udios);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 boolean allUserData) 
                                   throws LODNetworkException 
  {
    int[] ids = null;
    if (allUserData)
      ids = getAllUserDataCategories();
    return readLogicalPartitions(level, ids);
  }

  public LogicalPartition[] readLogicalPartitions(int level, 
                                                 int[] categoryIds) 
                            throws LODNetworkException
  {
    return readLogicalPartitions(level, categoryIds, readFromBlob);
  }

  private LogicalPartition readPartitionFromBlob(int partitionId, int level, boolean readAllUserData) throws LODNetworkException
  {
    // A missing blob entry leaves pblob null and ends in the same LODNetworkException as any read
    // or decoding failure, after the partition and level are logged.
    LogicalPartition part = null;
    try
    {
      PartitionBlob pblob = readPartitionBlobEntry(partitionId, level);
      InputStream serialized = pblob.getBlob().getBinaryStream();
      // The translator receives the network name from metadata, the partition id and the blob's
      // open binary stream.
      part = partitionBlobTranslator.blobToPartition(metadata.getName(), partitionId, serialized, readAllUserData);
    }
    catch (Exception ex)
    {
      logger.error("Reading partition "+partitionId+" on link level "+level+" failed!");
      throw new LODNetworkException(ex);
    }
    return part;
  }
  private LogicalPartition[] readPartitionsFromBlob(int level, int[] categoryIds) throws LODNetworkException
  {
    return readPartitionsFromBlob(level, getUserDataIOs(categoryIds));
  }
  private LogicalPartition[] readPartitionsFromBlob(int level, LODUserDataIO[] udios) throws LODNetworkException
  {
    try
    {
      PartitionBlob[] pblobs = readPartitionBlobEntries(level);
      LogicalPartition[] parts = new LogicalPartition[pblobs.length];
      boolean readAllUserData = false;
      // Blob user data is decoded only when the first requested reader is for category 0. Other
      // categories are loaded afterwards through their readers.
      if (udios != null && udios.length > 0 && udios[0] != null && udios[0].getCategoryId() == 0)
      {
        // user data of category 0 is read together with the partition blob
        readAllUserData = true;
      }
      for (int i = 0; i < pblobs.length; i++)
      {
        InputStream serialized = pblobs[i].getBlob().getBinaryStream();
        parts[i] = partitionBlobTranslator.blobToPartition(metadata.getName(), pblobs[i].getPartitionId(), serialized, readAllUserData);
        // read the user data categories not yet loaded from the blob
        if (udios != null)
        {
          for (int j = 0; j < udios.length; j++)
          {
            if (udios[j] != null)
            {
              // The loaded check keeps a category from being read twice, for example category 0
              // already decoded from the blob. Each category read here is then marked as loaded.
              if (!parts[i].isUserDataCategoryLoaded(udios[j].getCategoryId()))
              {
                udios[j].readUserData(parts[i]);
                parts[i].addUserDataCategory(udios[j].getCategoryId());
              }
            }
          }
        }
      }
      return parts;
    }
    catch (Exception ex)
    {
      throw new LODNetworkException(ex);
    }
  }

  private LogicalPartition readLogicalPartitionFromTable(
                                         int partitionId, 
                                         int level, 
                                         LODUserDataIO[] udios) 
                                   throws LODNetworkException 
  {
    // Created before the try block so that a partition with no rows is still returned, empty.
    LogicalPartition output = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionId);
    try
    {
      // The highest link level decides the shape of the queries. Single-level networks need only
      // the node and partition tables; multi-level ones also need the node level table.
      int maxLinkLevel = readMaximumLinkLevel();
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String nodeCostColumn = metadata.getNodeCostColumn();
      String linkPartitionTable = metadata.getPartitionTableName(true);
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String nodeLevelTable = metadata.getNodeLevelTableName(true);
      String newLine = System.getProperty("line.separator");
      // For a multi-level network the node level table must be named in metadata and must exist.
      // Otherwise reading stops with an instruction to generate it.
      if (maxLinkLevel != 1 && (nodeLevelTable == null || nodeLevelTable.trim().length() == 0 ||
                                                   !tableExists(nodeLevelTable)))
      {
        throw new LODNetworkException(
                  "For multi-level network, node level "+newLine+
                  "table is required in order to read partitions from tables. "+newLine+
                  "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }
      else
      {
        // Internal nodes are loaded first, because addLinksAndExternalNodes decides whether a link
        // end is internal or external by looking it up in the partition.
        if (maxLinkLevel <= 1)
          addInternalNodes(output, nodeTable, nodeCostColumn, linkPartitionTable, 
                         nodeLevelTable, level, true);
        else
          addInternalNodes(output, nodeTable, nodeCostColumn, linkPartitionTable, 
                         nodeLevelTable, level, false);
        // With no internal nodes the link queries are skipped and the empty partition is returned
        // as it is.
        if (output.getNumberOfNodes() == 0)
        {
          logger.debug("return empty partition", "LODNetworkAdaptorSDO", "readPartition");
          return output;   // empty partition
        }
      }

      String linkCostColumn = metadata.getLinkCostColumn();
      boolean directed = metadata.isDirected();

      // Links come next. For partitions other than 0, their ends outside the partition are fetched
      // as external nodes.
      if (maxLinkLevel <= 1)
        addLinksAndExternalNodes(output, linkTable, linkCostColumn, directed,
                             nodeTable, nodeCostColumn,
                             linkPartitionTable, nodeLevelTable,
                             level, true);
      else
        addLinksAndExternalNodes(output, linkTable, linkCostColumn, directed,
                             nodeTable, nodeCostColumn, linkPartitionTable,
                             nodeLevelTable, level, false);

      // read user data
      if (udios != null)
      {
        // Each requested category is read once and then marked as loaded on the partition.
        int i = 0;
        while (i < udios.length)
        {
          if (udios[i] != null)
          {
            if (!output.isUserDataCategoryLoaded(udios[i].getCategoryId()))
            {
              udios[i].readUserData(output);
              output.addUserDataCategory(udios[i].getCategoryId());
            }
          }
          i++;
        }
      }
    }
    catch(Exception se) {
      handleException(se, null);
    } 
    return output;
  }

  public LogicalPartition[] readLogicalPartitionsFromTable(int level, LODUserDataIO[] udios) throws LODNetworkException
  {
    int[] pids = readPartitionIds (level);
    // With no partition table, or no partitions at this level, a single partition 0 holding the
    // whole network is read instead.
    if (pids == null || pids.length == 0)
    {
      pids = new int[1];
      pids[0] = 0;
    }
    LogicalPartition[] outputs = new LogicalPartition[pids.length];
    for (int i = 0; i < pids.length; i++)
      outputs[i] = readLogicalPartitionFromTable(pids[i], level, udios); 
    return outputs;
  }

  public void readUserData(LogicalPartition part, int[] categoryIds) throws LODNetworkException
  {
    LODUserDataIO[] udios = getUserDataIOs(categoryIds);
    readUserData(part, udios);
  }

  public void readUserData(LogicalPartition part, LODUserDataIO[] udios) throws LODNetworkException
  {
    // Unlike the partition readers, this reads every given category without checking whether it is
    // already loaded, and does not mark it as loaded.
    if (udios != null)
    {
      for (int i = 0; i < udios.length; i++)
      {
        if (udios[i] != null)
          udios[i].readUserData(part);
      }
    }
  }

  private void addInternalNodes(LogicalPartition out, String nodeTable, 
                                String nodeCostColumn, String partitionTable, 
                                String nodeLevelTable, int level,
                                boolean onlyOneLevel) throws LODNetworkException
  {
    // Levels below 1 are read as level 1.
    if (level <= 1)
      level = 1;
    int partitionId = out.getPartitionId();
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    String costCol;
    // A missing node cost column is selected as null so the column positions stay fixed; getDouble
    // then yields 0 for every node.
    if (nodeCostColumn != null)
      costCol = ", n."+nodeCostColumn;
    else
      costCol = ", null";
    boolean activeExist = columnExists(nodeTable, "ACTIVE");
    String activeCol = "";
    if (activeExist)
      activeCol = ", n.ACTIVE";
    // retrieve all internal nodes
    String nodeQuery = null;
    try
    {
      // In a single-level network every node has level 1, selected as a constant so the loop reads
      // the level column the same way in every branch.
      if (onlyOneLevel)  // all link levels are 1
      {
        // Partition 0 means every node of the network. Other ids join the partition table on the
        // node id.
        if (partitionId == 0)
        {
          nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", "+1+" FROM "+nodeTable+" n";
          pStmt = conn.prepareStatement(nodeQuery);
        }
        else {
          nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", "+1+" FROM "+nodeTable+" n, "+
                       partitionTable+" p "+
                      " WHERE p.PARTITION_ID = ? "+
                      " AND n.NODE_ID = p.NODE_ID ";
          pStmt = conn.prepareStatement(nodeQuery);
          pStmt.setInt(1, partitionId);
        }
      }
      else {  // different link levels
        if (nodeLevelTable == null || nodeLevelTable.trim().length() == 0)
          throw new LODNetworkException(
                  "For multi-level network, node level table is required in order to read partitions from tables. "+
                  "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");

        else
        {
          if (partitionId == 0)
          {
            // For the whole network, level 1 keeps every node through a left outer join, and nodes
            // missing from the node level table get a null level. Above level 1 only nodes whose
            // recorded level reaches the requested one are kept.
            if (level <= 1)
            {
              nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                          " FROM "+nodeTable+ " n "+
                          " LEFT OUTER JOIN "+nodeLevelTable+" l " +
                          " ON n.NODE_ID = l.NODE_ID";
              pStmt = conn.prepareStatement(nodeQuery);
            }
            else {
              nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                          " FROM "+nodeTable+" n, "+nodeLevelTable+" l"+
                          " WHERE l.LINK_LEVEL >= ?"+
                          " AND n.NODE_ID = l.NODE_ID ";
              pStmt = conn.prepareStatement(nodeQuery);
              pStmt.setInt(1, level);
            }
          }
          else {
            String n_active = "";
            String nl_active = "";
            if (activeExist)
            {
              n_active = " AS ACTIVE";
              nl_active = ", a.ACTIVE";
            }
            // A specific partition takes its nodes from the partition table at exactly this level,
            // then looks up each node's level with a left outer join, so nodes without a level row
            // are kept.
            nodeQuery = "SELECT n.NODE_ID "+costCol+activeCol+", l.LINK_LEVEL "+
                        " FROM ("+partitionTable+" p INNER JOIN "+nodeTable+" n  " +
                        "        ON p.NODE_ID = n.NODE_ID "+
                        "        AND p.PARTITION_ID = ? "+
                        "        AND p.LINK_LEVEL = ? ) "+
                        " LEFT OUTER JOIN "+nodeLevelTable+" l "+
                        " ON p.NODE_ID = l.NODE_ID ";
            pStmt = conn.prepareStatement(nodeQuery);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, level);
          }
        }
      }
      logger.debug("Query String 1: "+nodeQuery, "LODNetworkAdaptorSDO", "addInternalNodes");
      // Rows are fetched from the database 100 at a time.
      pStmt.setFetchSize(100);
      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        int i = 0;
        long nodeId = rset.getLong(++i);
        double cost = rset.getDouble(++i);
        boolean active = true;
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
        // A null level from the outer join reads as 0 through getInt; wasNull detects this and the
        // level becomes 1.
        int linkLevel = rset.getInt(++i);
        if (rset.wasNull())
          linkLevel = 1;
        // Every node read here is internal to this partition and is added under this partition's
        // id. Its in-link and out-link counts start at 0.
        LogicalNetNode node = new LogicalNetNodeImpl(nodeId,
                                                partitionId, 
                                                cost, active, linkLevel, 0, 0, 
                                                (CategorizedUserData)null);
        out.addNode((LogicalNetNodeImpl)node, partitionId);
      }//while nextNode
    }
    catch(Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
  }

  private void addLinksAndExternalNodes(LogicalPartition out, 
                                        String linkTable, String linkCostColumn,
                                        boolean directed,
                                        String nodeTable, String nodeCostColumn, 
                                        String partitionTable, 
                                        String nodeLevelTable, 
                                        int level, boolean onlyOneLevel) throws LODNetworkException
  {
    int partitionId = out.getPartitionId();
    // retrieve links and links' end nodes  
    ResultSet rset = null;
    // Links are buffered instead of added at once, because a link can only be attached after both
    // end nodes are in the partition, including external ones fetched later.
    ArrayList linkList = new ArrayList();
    ArrayList externalNodeList = new ArrayList();
    int primNodeLevel = 0;
    PreparedStatement pStmt = null;
    try 
    {
      // Each optional column is probed with its own one-row query before the link statement is
      // built.
      boolean bidirectedExist = columnExists(linkTable, "BIDIRECTED");
      boolean activeExist = columnExists(linkTable, "ACTIVE");
      boolean linkLevelExist = columnExists(linkTable, "LINK_LEVEL");
      pStmt = getLinkQueryStatement (conn,
                                   linkTable, linkCostColumn,
                                   bidirectedExist, activeExist, linkLevelExist,
                                   partitionTable,
                                   level,
                                   partitionId);

      pStmt.setFetchSize(100);
      rset = pStmt.executeQuery();
      while (rset.next()) 
      {
        int i = 0;
        long linkId = rset.getLong(++i);
        long startNodeId = rset.getLong(++i); 
        long endNodeId = rset.getLong(++i); 
        double cost = rset.getDouble(++i);
        int link_level = 1;
        if (linkLevelExist)
          link_level = rset.getInt(++i);
        boolean bidirected = false;
        if (bidirectedExist)
        {
          String bidirectedStr = rset.getString(++i);
          if ("Y".equalsIgnoreCase(bidirectedStr))
            bidirected = true;
          else
            bidirected = false;
        }
        else
          bidirected = !directed;
        boolean active = true;
        if (activeExist)
        {
          String activeStr = rset.getString(++i);
          if ("N".equalsIgnoreCase(activeStr))
            active = false;
        }
     
        // search start node and end node
        LogicalNetNode startNode = 
             out.getNode(startNodeId);
        LogicalNetNode endNode = out.getNode(endNodeId);

        // An end node missing from the partition is recorded as external for real partitions. For
        // partition 0, the whole network, the link is dropped instead, since its end is not among
        // the loaded nodes.
        if (startNode == null)
        {
          if (partitionId > 0)
            externalNodeList.add(new Long(startNodeId));
          else
            continue;
        }
        if (endNode == null)
        {
          if (partitionId > 0)
            externalNodeList.add(new Long(endNodeId));
          else
            continue;
        }

        // add link
        LogicalLinkImpl link = new LogicalLinkImpl(linkId, link_level, startNodeId, endNodeId, cost, bidirected, active,
                                                   (CategorizedUserData)null);
        linkList.add(link);  //link will be added later 
      }
    }
    catch (Exception se) {
      handleException(se, null);
    }
    finally 
    {
      closeResultSet(rset);
      closeStatement(pStmt);
    }

    // retrieve external nodes
    try 
    {
      // External nodes are read only for real partitions, and only when some link reaches outside
      // the partition.
      if (externalNodeList.size() > 0 && partitionId > 0)
       {
        long[] externalNodeIds = AnalysisUtility.arrayListToArray(externalNodeList);
        boolean active_exist = columnExists(nodeTable, "ACTIVE");
        // Single-level networks query the ids as an id list against the partition table at this
        // level. Multi-level networks bind them as an array and also join the node level table to
        // get each node's level.
        pStmt = getExternalNodeQueryStatement (
                                        nodeTable, nodeCostColumn, active_exist,
                                        externalNodeIds,
                                        partitionTable,
                                        linkTable, nodeLevelTable,
                                        level,
                                        onlyOneLevel);

        pStmt.setFetchSize(100);
        rset = pStmt.executeQuery();
        while (rset.next()) 
        {
          // read external node
          int i = 0;
          long nodeId = rset.getLong(++i);
          double cost = rset.getDouble(++i);
          boolean active = true;
          if (active_exist)
          {
            String activeStr = rset.getString(++i);
            if ("N".equalsIgnoreCase(activeStr))
              active = false;
          }
          // Each external node keeps the partition id it belongs to, read from the partition
          // table, and the level returned by the query.
          int node_partitionId = rset.getInt(++i);
          int node_level = rset.getInt(++i);
          LogicalNetNode node = new LogicalNetNodeImpl(nodeId,
                                                      node_partitionId, 
                                                      cost, active, node_level, 0, 0, 
                                                      (CategorizedUserData)null);
          out.addNode((LogicalNetNodeImpl)node, node_partitionId);
        }//while nextNode
      }
    }
    catch (Exception se) {
      handleException(se, null);
    }
    finally {
      closeResultSet(rset);
      closeStatement(pStmt);
    }
    // Buffered links are now converted against the filled partition. When toLogicalNetLink returns
    // null the link is not added.
    LogicalLink link = null;
    Iterator<LogicalLink> iter = linkList.iterator();
    while(iter.hasNext())
    {
      link = iter.next();
      LogicalNetLink netLink = link.toLogicalNetLink(out);
      if (netLink != null)
        out.addLink(netLink);
    }
  }

  // Helper routine to prepare the getExternalNode queries
  private PreparedStatement getExternalNodeQueryStatement(
                            String nodeQuery,
                            String nodeInfoColumnsStr,
                            boolean isActiveSpecified,
                            long[] externalNodeId,
                            String partitionedNetworkTableName,
                            String networkTableName,
                            String nodeLevelTableName,
                            int linkLevel, boolean isList)
                            throws SQLException, LODNetworkException {

    // Callers pass the node table name as nodeQuery and the node cost column as
    // nodeInfoColumnsStr. isList selects the single-level form. Levels below 1 become 1.
    if (linkLevel < 1) { // Unset level defaults to level 1
      linkLevel = 1;
    }
    
    PreparedStatement pstmt = null;

    String nodeInfoColumns;
    // An empty cost column becomes NULL so the column order stays id, cost, ACTIVE if selected,
    // partition, level.
    if (nodeInfoColumnsStr != null && nodeInfoColumnsStr.trim().length() != 0) {
      nodeInfoColumns = ", n."+nodeInfoColumnsStr;
    }
    else {
      nodeInfoColumns = ", NULL";
    }
    
    String nodeInfoActiveColumns = "";
    String nodeInfoActiveColumnsAlias = "";
    String nodeInfoActiveColumnsAliasN = "";    
    if (isActiveSpecified) {
      nodeInfoActiveColumns = ", n.ACTIVE";
      nodeInfoActiveColumnsAlias = " AS ACTIVE";
      nodeInfoActiveColumnsAliasN = ", a.ACTIVE";
    }

    // Either query by an ID list statement or join against a varray of node IDs
    if (isList) {
      // The single-level form selects the constant 1 as every node's level. The level filter is
      // written into the SQL text as a number.
      pstmt = QueryUtility.prepareIDListStatement(conn,
                nodeQuery, "n",
                // Select list
                "n.NODE_ID "+nodeInfoColumns+nodeInfoActiveColumns+
                ", p.PARTITION_ID, 1",
                // ID querying column
                "n.NODE_ID",
                externalNodeId,
                // extra tables to include if needed
                partitionedNetworkTableName+" p ",
                // Extra conditions
                "AND n.NODE_ID = p.NODE_ID "+
                "AND p.LINK_LEVEL = "+linkLevel);          
    }
    else {
      // The array form needs the node level table for its level column.
      if (nodeLevelTableName == null || nodeLevelTableName.trim().length() == 0) {
        throw new LODNetworkException("For multi-level network, node level table is required in order to read partitions from tables. To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }
      String selectQueryString =
      "SELECT n.NODE_ID "+nodeInfoColumns+nodeInfoActiveColumns+", p.PARTITION_ID, l.LINK_LEVEL "+
      " FROM table(:varray) v, ( "+nodeQuery+" n INNER JOIN "+partitionedNetworkTableName + " p " +
      "       ON n.NODE_ID = p.NODE_ID ) " +
      " LEFT OUTER JOIN "+nodeLevelTableName + " l " +
      " ON n.NODE_ID = l.NODE_ID " +
      " WHERE n.NODE_ID = v.column_value " +
      " AND p.LINK_LEVEL = ?";
    
      pstmt = conn.prepareStatement(selectQueryString);
      // The external ids are bound as one SDO_NUMBER_ARRAY and unnested with table(:varray), so
      // the statement text does not grow with the number of ids.
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
      pstmt.setArray(1, new ARRAY(ad, conn, externalNodeId));
      pstmt.setInt(2, linkLevel);

      logger.debug("Query String 2: "+selectQueryString, "LODNetworkAdaptorSDO", "getExternalNodeQueryStatement");

    }
    return pstmt;
  }

  // Helper routine to prepare getLink() query statements
  private PreparedStatement getLinkQueryStatement(
      Connection conn,
      String linkQuery,
      String linkInfoColumnsStr,
      boolean isLinkDirectionSpecified,
      boolean isActiveSpecified,
      boolean isLinkLevelSpecified,
      String partitionedNetworkTableName, 
      int level, int part_id)
  throws SQLException {
    PreparedStatement pstmt = null;
    // Any non-zero partition id is treated as a partition. Id 0 reads the network without joining
    // the partition table. Callers pass the link table name as linkQuery and the link cost column
    // as linkInfoColumnsStr.
    boolean isCluster = (part_id != 0);
    String linkInfoColumns;
    // A missing cost column becomes NULL so that id, start, end and cost always occupy columns 1
    // to 4.
    if (linkInfoColumnsStr != null && linkInfoColumnsStr.trim().length() != 0) {
      linkInfoColumns = ", l."+linkInfoColumnsStr;
    }
    else {
      linkInfoColumns = ", NULL";
    }

    String linkLevelColumn = "";
    if (isLinkLevelSpecified) {
      linkLevelColumn = ", "+
                        "l.LINK_LEVEL";
    }
    
    String linkDirectionColumn = "";
    if (isLinkDirectionSpecified) {
      linkDirectionColumn = ", "+
                            "l.BIDIRECTED";
    }

    String linkActiveColumn = "";
    if (isActiveSpecified) {
      linkActiveColumn = ", "+
                         "l.ACTIVE";
    }
    
    String baseQuery = "";
    
    // Read directly from the links table if no partition is given,
    // else join with the partition table with the appropriate level condition
    if (isCluster) {
      // A link belongs to the partition when either end node is listed in it at this level. UNIQUE
      // removes the duplicate of a link with both ends inside: a link from node 1 to node 2, both
      // in partition 5, matches twice and is returned once.
      if (level <= 1) { 
        baseQuery =("SELECT UNIQUE l.LINK_ID, "+ 
          "l.START_NODE_ID, "
          +"l.END_NODE_ID "+
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn +
          " FROM "+linkQuery+" l, "+
          partitionedNetworkTableName + " p "+
          " WHERE p.PARTITION_ID = ? "+
          " AND (l.START_NODE_ID = p.NODE_ID OR "+
          "l.END_NODE_ID = p.NODE_ID)"+
          " AND p.LINK_LEVEL = ?");
        
        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, part_id);
        pstmt.setInt(2, level);
      }
      else {
        // Above level 1 the link's own level must also reach the requested one. The level is
        // therefore bound twice, at positions 2 and 3.
        baseQuery = 
          "SELECT UNIQUE l.LINK_ID, "+ 
          "l.START_NODE_ID, "
          +"l.END_NODE_ID "+
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn +
          " FROM "+linkQuery+" l, "+
          partitionedNetworkTableName + " p "+
          " WHERE p.PARTITION_ID = ? "+
          " AND l.LINK_LEVEL >= ? "+
          " AND (l.START_NODE_ID = p.NODE_ID OR "+
          "l.END_NODE_ID = p.NODE_ID)"+
          " AND p.LINK_LEVEL = ?";

        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, part_id);
        pstmt.setInt(2, level);
        pstmt.setInt(3, level);
      }
    }
    else {
      // Without a partition, level 1 or below reads every link, and higher levels filter on
      // LINK_LEVEL.
      if (level <= 1) { // Global regular networks
        baseQuery =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID " + 
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn + " FROM "+
          linkQuery+" l ";
        
        pstmt =
          conn.prepareStatement(baseQuery);
      }
      else { // Hierarchical networks
        baseQuery =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID " + 
          linkInfoColumns+linkLevelColumn+linkDirectionColumn+linkActiveColumn + " FROM "+
          linkQuery+" l  WHERE l.LINK_LEVEL >= ?"; 
        pstmt =
          conn.prepareStatement(baseQuery);
        pstmt.setInt(1, level);
      }      
    }
          
    logger.debug("Query String 1: "+baseQuery+"["+part_id+", "+level+"]", "LODNetworkAdaptorSDO", "addLinksAndExternalNodes");
    return pstmt;
  }


  /**
   * For each non-null reader, user data for all ids is read in one call and matched back by
   * position, so userData[j] belongs to ids[j]. Ids without a holder in the map are skipped, and a
   * reader returning null contributes nothing.
   */
  private void readUserData(LongHashMap<? extends UserDataHolder> userDataHolders , long[] ids, LODUserDataIO[] udios, String userDataTableName) {
    if (udios == null || udios.length <=0) {
      return;
    }
    for (int i=0; i<udios.length; i++) {
      if (udios[i] == null) {
        continue;
      }
      // The reader's category id decides the slot each holder's user data is stored in, so two
      // readers for different categories fill different slots.
      int categoryId = udios[i].getCategoryId();
      UserData[] userData =
        udios[i].readUserData(userDataTableName, ids);

      if (userData == null) {
        continue;
      }

      // The loop runs over the returned array, which is expected to line up with ids by index.
      for (int j=0; j<userData.length; j++) {
        UserDataHolder udh = userDataHolders.get(ids[j]);
        if (udh != null) {
          udh.setUserData(categoryId, userData[j]);
        }
      }
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  //
  //   Partition Loading APIs
  //
  //////////////////////////////////////////////////////////////////////////////////


  /**
   * Reads and gets the partition ID of the specified node at the
   * specific hierarchy level. If the partition ID cannot be found
   * then -1 will be returned; if the network is not partitioned at the
   * requested level, 0 will be returned.
   *
   * @param node  Node ID 
   * @param level Partition Level (optional)
   * @return Partition ID.
   */
  @Override
  public int readPartitionId(long node, int level)
    throws LODNetworkException {
    return readNodePartitionId(node, level);
  }

  /**
   * Reads and gets the partition ID for the specified nodes at the
   * specific hierarchy level. If a partition ID cannot be found
   * then -1 will be given for that node; if the network is not partitioned at the
   * requested level, 0 will be given.
   *
   * @param nodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID's.
   */
  @Override
  public int[] readPartitionIds(long[] nodes, int level)
      throws LODNetworkException {
    return readNodePartitionIds(nodes, level);
  }


  //**************************
  //
  // Node Partition Loading
  //
  //**************************
  @Override
  public int readNodePartitionId(long nodeId, int level)
  throws LODNetworkException {
    // Wraps the id in a one-element array. The answer is -1 when the node has no row at this
    // level, and 0 when the level is not partitioned.
    return readNodePartitionIds(new long[] {nodeId}, level)[0];
  }  


  /**
   * Reads and gets the partition ID for the specified nodes at the
   * specific hierarchy level. The partition IDs that
   * cannot be resolved will be given the value -1.
   *
   * @param inputNodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID in the same order as the corresponding node IDs.
   * If a node partition cannot be found, a -1 will be given.
   */
  @Override
  public int[] readNodePartitionIds(long[] inputNodes, int level)
      throws LODNetworkException {      
      
      return readNodePartitionIdsNoCache(inputNodes, level); 
  }

  /*
   * Reads the partition IDs of the given nodes without using a cache.
   * @param inputNodes  Array of Node ID's
   * @param level Partition Level (optional)
   * @return Array of partition ID in the same order as the corresponding node IDs.
   * If a node partition cannot be resolved, a -1 will be given. 
   * @see #readNodePartitionIds(long[], int)
   */
  protected int[] readNodePartitionIdsNoCache(long[] inputNodes, int level)
  throws LODNetworkException {

    if (inputNodes == null) {
      return null;
    }
    
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;

    // If not partitioned, return 0 for every node
    // and avoid unnecessary queries.
    if (!isNetworkPartitioned(level)) {
      returnList = new int[inputNodes.length];
      for (int i=0; i<returnList.length; i++) {
        returnList[i] = 0;
      }
      return returnList;
    }

    LongHashMap<Integer> partitionIdsMap = new LongHashMap<Integer>(inputNodes.length);
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      // The id list is bound first, and setInt(2, ...) below assumes it takes bind position 1,
      // leaving the level placeholder of the extra condition at position 2.
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          partitionTable, "p",
          // Set of columns
          "NODE_ID, PARTITION_ID",
          // List filter column
          "p.NODE_ID",
          // List of input array
          inputNodes,
          null," AND LINK_LEVEL = ?");

      pstmt.setInt(2, level);

      logger.debug("Query linkLevel = "+level, "LODNetworkAdaptorSDO", "readNodePartitionIds");
      
      rs = pstmt.executeQuery();
      while (rs.next()) {
        // Each node maps to the partition of its row. If a node had several rows at this level,
        // the last one read would win.
        partitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }

      // Convert to simple array;
      returnList = new int[inputNodes.length];
      // Input order is kept, and a node without a row gets -1: nodes {10, 11} with only 10 in
      // partition 4 give {4, -1}.
      for (int i = 0; i < inputNodes.length; i++) {
        Integer partitionId = partitionIdsMap.get(inputNodes[i]);
        if (partitionId != null) {
          returnList[i] = partitionId;
        }
        else {
          returnList[i] = -1;
        }
      }

    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }

  @Override
  public int[] readLinkPartitionIds(long linkId, int level)
  throws LODNetworkException {
    int[] partitions = readLinkPartitionIds(new long[] {linkId}, level);
    int[] linkPartitions = new int[2];
    // The two-slot pair for the single link: index 0 is the start node's partition, index 1 the
    // end node's.
    System.arraycopy(partitions, 0, linkPartitions, 0, 2);
    return linkPartitions;
  }

  // Check whether the level is partitioned
  @Override
  public boolean isNetworkPartitioned(int level)
  throws LODNetworkException {
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // When no partition table is configured, nothing is partitioned at any level.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return false;
      }

      // ROWNUM = 1 stops at the first matching row, since only the existence of a row at this
      // level matters.
      String queryString =
        "SELECT p.PARTITION_ID FROM "+partitionTable + " p " +
        " WHERE p.LINK_LEVEL = ? AND ROWNUM = 1";

      logger.debug("Query String: "+queryString+" ["+level+"]", "LODNetworkAdaptorSDO", "isNetworkPartitioned");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      if (!rs.next()) { // No partition rows at this level
        return false;
      }
    } catch (Exception e)  { 
      handleException(e, null); 
      return false;
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return true;
  }
  
   //**************************
   //
   // Link Partition Loading
   //
   //**************************
  
  /**
   * This method is similar to {@link #readLinkPartitionIds(long, int)}
   * except that it gets a list of links instead of just one link.
   *
   * @param links Link ID 
   * @param level Partition Level (optional)
   * @return Partition ID's of the links' start and end nodes.
   * The partition IDs for the start and end nodes of the link respectively. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public int[] readLinkPartitionIds(long[] links, int level)
  throws LODNetworkException {
    return readLinkPartitionIdsNoCache(links, level);
  }

  /**
   * This method is similar to {@link #readLinkPartitionIds(long, int)}
   * except that it gets a list of links instead of just one link, and it
   * does not make use of cache.
   *
   * @param links Link ID 
   * @param level Partition Level (optional)
   * @return Partition ID's of the links' start and end nodes, as a pair for each link.
   * The partition IDs for the start and end nodes of the link respectively. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  protected int[] readLinkPartitionIdsNoCache(long[] links, int level)
  throws LODNetworkException {

    if (links == null) {
      return null;
    }

    if (level <1 ) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;

    // If not partitioned, return 0 for every link node
    // and avoid unnecessary queries.
    if (!isNetworkPartitioned(level)) {
      returnList = new int[links.length*2];
      for (int i=0; i<returnList.length; i++) {
        returnList[i] = 0;
      }
      return returnList;
    }
    

    // Start and end partitions are found by two separate queries, one joining the partition table
    // on START_NODE_ID and one on END_NODE_ID.
    LongHashMap<Integer> startPartitionIdsMap =
      new LongHashMap<Integer>(links.length);
    LongHashMap<Integer> endPartitionIdsMap =
      new LongHashMap<Integer>(links.length);


    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {          
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // Initialize the start node MAP/index
      String tableName =
        metadata.getLinkTableName(true);
      String columnsStr =
        "l.LINK_ID, p.PARTITION_ID";
      String columnName = "l.LINK_ID";

      // As in readNodePartitionIdsNoCache, the id list takes bind position 1 and the level is
      // bound at position 2.
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          tableName, "l",
          // Set of columns
          columnsStr,
          // List filter column
          columnName,
          // List of input array
          links,
          // Extra tables to include
          partitionTable+" p ",
          // Join statement
          " AND l.START_NODE_ID = p.NODE_ID"+
          "  AND p.LINK_LEVEL = ?");

      pstmt.setInt(2, level);
      logger.debug("Query1 linkLevel = "+level, "LODNetworkAdaptorSDO", "readLinkPartitionIds");

      // Retrieve the result set
      rs = pstmt.executeQuery();
      while (rs.next()) {
        startPartitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }
      // The first statement is closed before the variables are reused for the second query.
      closeResultSet(rs);
      closeStatement(pstmt);

      // Initialize the end node MAP/index
      columnsStr =
        "l.LINK_ID, p.PARTITION_ID";

      // columnName is same as above
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
          tableName, "l",
          // Set of columns
          columnsStr,
          // List filter column
          columnName,
          // List of input array
          links, partitionTable+" p ",
          // Join statement
          " AND l.END_NODE_ID = p.NODE_ID"+
          "  AND p.LINK_LEVEL = ?");

      pstmt.setInt(2, level);
      logger.debug("Query2 linkLevel = "+level, "LODNetworkAdaptorSDO", "readLinkPartitionIds");
      // Retrieve the result set
      rs = pstmt.executeQuery();
      while (rs.next()) {
        endPartitionIdsMap.put(rs.getLong(1), rs.getInt(2));
      }

      // Convert to simple array;
      returnList = new int[links.length*2];
      // The result is interleaved: slot 2i holds the start partition of links[i] and slot 2i+1 the
      // end partition, with -1 where a node has no row. Links {100, 101} give {s100, e100, s101,
      // e101}.
      for (int i = 0; i < links.length; i++) {
        Integer startPartitionId =
          startPartitionIdsMap.get(links[i]);
        if (startPartitionId != null) {
          returnList[2*i] = startPartitionId;
        }
        else {
          returnList[2*i] = -1;
        }
        Integer endPartitionId =
          endPartitionIdsMap.get(links[i]);
        if (endPartitionId != null) {
          returnList[2*i+1] = endPartitionId;
        }
        else {
          returnList[2*i+1] = -1;
        }
      }

    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList; 
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Node Adjacent Partitions
  //
  //////////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Reads and gets the adjacent partition IDs for nodes belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the nodes do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param nodes Node IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the node IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(long[] nodes, int level)
  throws LODNetworkException {
    return readAdjacentPartitionIdsForNodesNoCache(nodes, level);
  }

  /**
   * Reads and gets the adjacent partition IDs for nodes belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the nodes do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param nodes Node IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the node IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */

  protected LongHashMap<int[]> readAdjacentPartitionIdsForNodesNoCache(long[] nodes, int level)
  throws LODNetworkException {

    if (nodes == null) {
      return null;
    }

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    // Initialize return map
    LongHashMap<int[]> returnMap = new LongHashMap<int[]>(nodes.length);
    
    int[] returnPartitions = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      String partitionTable =
        metadata.getPartitionTableName(true);

      String tableName =
        metadata.getLinkGeomMetadata().getTableName(true);

      // If not partitioned, give every node partition 0
      // and avoid unnecessary queries.
      if (!isNetworkPartitioned(level)) {
        // An unpartitioned level gives every node the single adjacent partition 0.
        for (int i=0; i<nodes.length; i++) {
          int[] nodeAdjPartition = new int[1];
          nodeAdjPartition[0] = 0;
          returnMap.put(nodes[i], nodeAdjPartition);
        }
        return returnMap;
      }

      ArrayList<Integer> adjacentPartitions = new ArrayList<Integer>();
      // One query per node finds the partitions of the nodes at the other end of its links, in
      // either direction, at this level. A node joined to nodes in partitions 2 and 5 gets {2, 5}
      // in query order; a node without links gets an empty array.
      for (int i=0; i<nodes.length; i++) {
        adjacentPartitions.clear();
          
        String queryString =
            "SELECT UNIQUE p.PARTITION_ID"+
            " FROM "+partitionTable+" p, "+
            tableName + " l "+
            " WHERE ( ( l.END_NODE_ID = ? "+
            "AND l.START_NODE_ID = p.NODE_ID ) "+
            "      OR ( l.START_NODE_ID = ? "+
            "AND l.END_NODE_ID = p.NODE_ID ) ) "+
            "   AND p.LINK_LEVEL = ? ";

          logger.debug("Query String: "+queryString+"["+nodes[i]+", "+nodes[i]+", "+level+"]", "LODNetworkAdaptorSDO", "readPartitionIds");
        
          // The previous iteration's result set and statement are closed before each new query.
          // The finally block closes the last pair.
          closeResultSet(rs);
          closeStatement(pstmt);
          pstmt = conn.prepareStatement(queryString);
          pstmt.setLong(1, nodes[i]);
          pstmt.setLong(2, nodes[i]);
          pstmt.setInt(3, level);
          rs = pstmt.executeQuery();

          while (rs.next()) {         // Retrieve the partition IDs.
            adjacentPartitions.add(rs.getInt(1)); 
          }

          returnPartitions = new int[adjacentPartitions.size()];

          int k = 0;
          for (Integer partitionId : adjacentPartitions) {
            returnPartitions[k++] = partitionId;
          }

          returnMap.put(nodes[i], returnPartitions);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    
    return returnMap;
  }


  /**
   * Reads and gets the adjacent partition IDs for links belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the links do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param links Link IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the links IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  @Override
  public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(long[] links, int level)
  throws LODNetworkException {
    return readAdjacentPartitionIdsForLinksNoCache(links, level);
  }

  /**
   * Reads and gets the adjacent partition IDs for links belonging to the specific
   * hierarchy level.  If any the IDs cannot be found,
   * (i.e. either the links do not exist, or the network has not yet been partitioned 
   *at the requested level), then empty list will be returned for those entries.
   *
   * @param links Link IDs
   * @param level Network (hierarchical) level
   * @return A LongHashMap indexed by the links IDs.
   * If No adjacent partitions are found  an empty list will be returned for those entries. 
   * A particular node may not have a partition ID if the network has not yet been partitioned at the requested level.  
   */
  protected LongHashMap<int[]> readAdjacentPartitionIdsForLinksNoCache(long[] links, int level)
  throws LODNetworkException {

    if (links == null) {
      return null;
    }

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    // Initialize return map
    LongHashMap<int[]> returnMap = new LongHashMap<int[]>(links.length);
 
    int[] returnPartitions = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      String tableName =
        metadata.getLinkGeomMetadata().getTableName(true);

      // Unlike the node variant, this checks only for a missing partition table, not whether the
      // level has partition rows. A missing table gives every link the single partition 0.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        for (int i=0; i<links.length; i++) {
          int[] linkAdjPartition = new int[1];
          linkAdjPartition[0] = 0;
          returnMap.put(links[i], linkAdjPartition);
        }
        return returnMap;
      }

      ArrayList<Integer> adjacentPartitions = new ArrayList<Integer>();
      for (int i=0; i<links.length; i++) {
        adjacentPartitions.clear();

        // A link's adjacent partitions are those of its two end nodes at this level. The array
        // holds one or two distinct ids when the nodes are listed, and none when neither is.
        String queryString =
            "SELECT UNIQUE p.PARTITION_ID"+
            " FROM "+partitionTable+" p, "+
            tableName + " l "+
            " WHERE l.LINK_ID = ? \n"+
            "      AND ( l.START_NODE_ID = p.NODE_ID "+
            "           OR l.END_NODE_ID = p.NODE_ID ) \n"+
            "      AND p.LINK_LEVEL = ? ";

        logger.debug("Query String: "+queryString+"["+links[i]+", "+level+"]", "LODNetworkAdaptorSDO", "readPartitionIds");
      
        closeResultSet(rs);
        closeStatement(pstmt);
        pstmt = conn.prepareStatement(queryString);
        pstmt.setLong(1, links[i]);
        pstmt.setInt(2, level);

        rs = pstmt.executeQuery();

        while (rs.next()) {         // Retrieve the partition IDs.
          adjacentPartitions.add(rs.getInt(1)); 
        }

        returnPartitions =
          new int[adjacentPartitions.size()];

        int k=0;
        for (Integer partitionId : adjacentPartitions) {
          returnPartitions[k++] = partitionId;
        }

        returnMap.put(links[i], returnPartitions);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnMap;
  }


  //////////////////////////////////////////////////////////////////////////////////
  //
  //   Network And Partition Information
  //
  //////////////////////////////////////////////////////////////////////////////////

  /**
   * Reads and gets the partition IDs for the network (i.e. all the distinct partitions within the hierarchical network).
   * If there is no partition table, null will be returned; if no partitions exist at the level, an empty array.
   *
   * @param level Network (hierarchical) level
   * @return Array of partition IDs.
   */
  @Override
  public int[] readPartitionIds(int level)
  throws LODNetworkException {
    
    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    ArrayList<Integer> allPartitions = new ArrayList<Integer>();

    int[] returnList = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String partitionTable =
        metadata.getPartitionTableName(true);
      
      // Following the method contract, a missing partition table gives null, while a level without
      // partitions gives an empty array.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return null;
      }

      String queryString =
        "SELECT DISTINCT PARTITION_ID"+
        " FROM "+partitionTable +
        " WHERE LINK_LEVEL = ?";

      logger.debug("Query String: "+queryString, "LODNetworkAdaptorSDO", "readPartitionIds");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        allPartitions.add(rs.getInt(1)); 
      }

      // Ids are copied in the order the query returned them.
      returnList = new int[allPartitions.size()];
      for (int i = 0; i < allPartitions.size(); i++) {
        returnList[i] = allPartitions.get(i);
      }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }





  /**
   * Reads and returns the number connected components in the network at the given level.
   * Returns -1 if there is no component table.
   *
   * @param level Network (hierarchical) level
   * @return int  Number of components
   */
  @Override
  public int readNumberOfConnectedComponents(int level)
  throws LODNetworkException {

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    int numberOfComponents = -1;

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
       String componentTable =
         metadata.getComponentTableName(true);
      
       // Without a component table the count is -1, which is also the value if the count query
       // returns no row.
       if (componentTable == null || componentTable.trim().length() == 0) {
         return -1;
       }

       // Counts distinct component ids at exactly this level.
       String queryString =
         "SELECT COUNT(UNIQUE "+
         "COMPONENT_ID)" +
         " FROM "+componentTable +
         " WHERE "+
         "LINK_LEVEL = ?";

       logger.debug("Query String: "+queryString+"["+level+"]", "LODNetworkAdaptorSDO", "readNumberOfConnectedComponents");

       pstmt = conn.prepareStatement(queryString);
       pstmt.setInt(1, level);

       rs = pstmt.executeQuery();
       if (rs.next()) {
         numberOfComponents = rs.getInt(1); 
       }
    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return numberOfComponents;
  }
  
  
  @Override
  public int[] readComponentIds(int level)
  throws LODNetworkException {

    if (level < 1) { // Unset level defaults to level 1
      level = 1;
    }

    int[] returnList = null;
    ArrayList<Integer> computedComponents =
      new ArrayList<Integer>();
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {          
      String componentTable =
        metadata.getComponentTableName(true);
      
      if (componentTable == null || componentTable.trim().length() == 0) {
        return null;
      }

      String queryString =
        "SELECT DISTINCT "+
        "COMPONENT_ID" +
        " FROM "+componentTable +
        " WHERE "+
        "LINK_LEVEL = ?";

      logger.debug("Query String: "+queryString, "LODNetworkAdaptorSDO", "readComponentIds");

      pstmt = conn.prepareStatement(queryString);
      pstmt.setInt(1, level);
      rs = pstmt.executeQuery();

      while (rs.next()) { 
        computedComponents.add(rs.getInt(1));
      }

      returnList = new int[computedComponents.size()];
      
      for (int i = 0; i < computedComponents.size(); i++)
          returnList[i] = computedComponents.get(i);


    } catch (Exception e)  { 
      handleException(e, null); 
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return returnList;
  }

	public int readComponentId( long nodeId, int linkLevel ) throws LODNetworkException
	{
		int componentId = -1;
		
		if( linkLevel < 1 )
		{
			linkLevel = 1;
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			String tableName = metadata.getNodeGeomMetadata().getTableName( true );
			String compTable = metadata.getComponentTableName(true);
			// Without a component table every node is treated as belonging to component 0.
			if(compTable==null||compTable.trim().length()==0)return 0;
			// Look up the component of the node at the given link level
			String query = 
				"SELECT c.COMPONENT_ID FROM " 
					+ tableName + " n, " + compTable + " c "
					+ " WHERE " 
					+ "n.NODE_ID = ? "
					+ " AND n.NODE_ID = c.NODE_ID"
					+ " AND c.LINK_LEVEL = ?";
			logger.debug("Query String: " + query + " [" + nodeId + ", "
					+ linkLevel + "]", "LODNetworkAdaptorSDO",
					"readComponentId");
			stmt = conn.prepareStatement( query );
			stmt.setLong( 1, nodeId );
			stmt.setLong( 2, linkLevel );
		
			rset = stmt.executeQuery();
		
			// A node without a component row at this level is reported as missing, and
			// handleException turns that into a LODNetworkException.
			if( rset.next() )
			{
				componentId = rset.getInt( 1 );
			}
			else
			{
				throw new LODNetworkException( "Node " + nodeId + " does not exist" );
			}
			
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return componentId;
	}


	public LogicalLink readLogicalLink( long linkId, boolean withGeometry )
		throws LODNetworkException
	{
		long[] ids = new long[]{ linkId };
		
		// Goes through the array form; when the id is not found, the single element, and so the
		// result, is null.
		LogicalLink[] links = readLogicalLinks( ids, withGeometry );
		
		return links[0];
	}
	
	
	public LogicalLink[] readLogicalLinks( long[] linkIds, boolean withGeometry )
		throws LODNetworkException
	{
		int[] categories = null;
		// Despite the parameter name, true here selects all user data categories. No geometry is
		// read, because readLogicalLinksNoCache passes false to readLinks.
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalLinks( linkIds, categories );
	}
	

	public LogicalLink readLogicalLink( long linkId, int[] categories )
		throws LODNetworkException
	{
		long[] ids = new long[]{ linkId };
		
		LogicalLink[] links = readLogicalLinks( ids, categories );
		
		return links[0];
	}

	
	public LogicalLink[] readLogicalLinks( long[] linkIds, int[] categories )
		throws LODNetworkException
	{
		LODUserDataIO[] userDataIOs = getUserDataIOs( categories );
		return readLogicalLinks( linkIds, userDataIOs );
	}

	
	public LogicalLink[] readLogicalLinks( long[] linkIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readLogicalLinksNoCache( linkIds, userDataIOs );
	}

	
	protected LogicalLink[] readLogicalLinksNoCache( long[] linkIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readLinks( linkIds, userDataIOs, false );
	}
	
	
	private LogicalLink[] readLinks( long[] linkIds, LODUserDataIO[] userDataIOs, boolean withGeometry )
		throws LODNetworkException
	{
		// A null input gives null and an empty array gives an empty array, both without a query.
		if( linkIds == null )
		{
			// no links to read
			return null;
		}
		else if( linkIds.length == 0 )
		{
			return new LogicalLink[0];
		}
		
		LogicalLink[] links = null;
		
		// Map from link id to the link read for it
		LongHashMap linkMap = new LongHashMap( linkIds.length );	

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			GeometryMetadata geoMetadata = metadata.getLinkGeomMetadata(); 
			String linkTable = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			String costColumn = metadata.getLinkCostColumn();
			
			// Check to see if the columns exist
			boolean hasLevelColumn = columnExists( linkTable, "LINK_LEVEL" );
			String levelColumn = "";
			if( hasLevelColumn )
			{
				levelColumn = ", LINK_LEVEL";
			}
			boolean hasBidirectedColumn = columnExists( linkTable, "BIDIRECTED" );
			String bidirColumn = "";
			if( hasBidirectedColumn )
			{
				bidirColumn = ", BIDIRECTED";
			}
			boolean hasActiveColumn = columnExists( linkTable, "ACTIVE" );
			String activeColumn = "";
			if( hasActiveColumn )
			{
				activeColumn = ", ACTIVE";
			}
			
			// Part 1 -  read the logical links
			String columns = "LINK_ID, START_NODE_ID, END_NODE_ID, " + costColumn + levelColumn + bidirColumn 
					+ activeColumn;
			// The geometry column is appended last, so it is read after all the optional columns.
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "l";
			String idColumn = "l.LINK_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, linkTable, alias, columns, idColumn,
					 linkIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				colInd++;
				long linkId = rset.getLong( colInd );
				colInd++;
				long startNodeId = rset.getLong( colInd );
				colInd++;
				long endNodeId = rset.getLong( colInd );
				colInd++;
				double cost = rset.getDouble( colInd );
				
				int level = 1;
				int component = 0;
				boolean isBidirected;
				boolean isActive = true;
				if( hasLevelColumn )
				{
					colInd++;
					level = rset.getInt( colInd );
				}
				if( hasBidirectedColumn )
				{
					colInd++;
					String bidirected = rset.getString( colInd );
					// Only "Y", in any case, makes the link bidirected. A missing column falls
					// back to the network's direction below.
					isBidirected = ( "Y".equalsIgnoreCase( bidirected ) ) ? true : false;
				}
				else
				{
					isBidirected = !metadata.isDirected();
				}
				if( hasActiveColumn )
				{
					colInd++;
					String active = rset.getString( colInd );
					if( "N".equalsIgnoreCase( active ) )
					{
						isActive = false;
					}
				}
				
				LogicalLinkImpl link = null;
				// With geometry the link is built as a SpatialLinkImpl, which
				// readSpatialLinksNoCache later casts to SpatialLink. A null geometry value leaves
				// the geometry null.
				if( withGeometry )
				{
					JGeometry geom = null;
					colInd++;
					Object geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geom = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
					link = new SpatialLinkImpl( linkId, level, startNodeId, endNodeId, cost, 
							isBidirected, isActive, geom, (CategorizedUserData)null );
				}
				else
				{
					link = new LogicalLinkImpl( linkId, level, startNodeId, endNodeId, cost, 
							isBidirected, isActive, (CategorizedUserData)null );
				}

				// save this link by its id
				linkMap.put( linkId, link );
			}
			
			// Handle user data
			readUserData( linkMap, linkIds, userDataIOs, "LINK" );
			
			// Create the arrays to return
			links = new LogicalLink[linkIds.length];
			// The result follows the input order with one slot per input id. Ids not found stay
			// null, and a repeated id gets the same link object in each of its slots.
			for( int i = 0; i < linkIds.length; i++ )
			{
				links[i] = (LogicalLink)linkMap.get( linkIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return links;
	}
	

	private LogicalNode[] readNodes( long[] nodeIds, LODUserDataIO[] userDataIOs, boolean withGeometry )
			throws LODNetworkException
	{
		if( nodeIds == null )
		{
			// no nodes to read
			return null;
		}
		else if( nodeIds.length == 0 )
		{
			return new LogicalNode[0];
		}
		
		LogicalNode[] nodes = null;
		
		// Map from node id to the node read for it
		LongHashMap nodeMap = new LongHashMap( nodeIds.length );	

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			GeometryMetadata geoMetadata = metadata.getNodeGeomMetadata(); 
			String nodeTable = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			String costColumn = metadata.getNodeCostColumn();
			
			// Check to see if the columns exist
			boolean hasActiveColumn = columnExists( nodeTable, "ACTIVE" );
			String activeColumn = "";
			if( hasActiveColumn )
			{
				activeColumn = ", ACTIVE";
			}
			
			// Part 1 -  read the logical nodes
			String columns = "NODE_ID, " + costColumn + activeColumn;
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "n";
			String idColumn = "n.NODE_ID";
			stmt =QueryUtility.prepareIDListStatement( conn, nodeTable, alias, columns, idColumn,
					 nodeIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				colInd++;
				long nodeId = rset.getLong( colInd );
				colInd++;
				double cost = rset.getDouble( colInd );
				
				boolean isActive = true;
				if( hasActiveColumn )
				{
					colInd++;
					String active = rset.getString( colInd );
					if( "N".equalsIgnoreCase( active ) )
					{
						isActive = false;
					}
				}
				
				LogicalNodeImpl node = null;
				if( withGeometry )
				{
					JGeometry geom = null;
					colInd++;
					Object geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geom = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
					// Node level is fixed at 1 here; no link level is read for the node.
					node = new SpatialNodeImpl( nodeId, cost, isActive, 1, geom, (CategorizedUserData)null );
				}
				else
				{
					node = new LogicalNodeImpl( nodeId, cost, isActive, 1, (CategorizedUserData)null );
				}

				// save this node by its id
				nodeMap.put( nodeId, node );
			}
			
			// Handle user data
			readUserData( nodeMap, nodeIds, userDataIOs, "NODE" );
			
			// Create the arrays to return
			nodes = new LogicalNode[nodeIds.length];
			for( int i = 0; i < nodeIds.length; i++ )
			{
				// Input order is kept and ids not found stay null, as in readLinks.
				nodes[i] = (LogicalNode)nodeMap.get( nodeIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return nodes;
	}
	
	
	/**
	 * @return the paths for the given ids. An entry is null if its path
	 * 		couldn't be obtained from the DB.
	 */
	private LogicalPath[] readPaths( long[] pathIds, LODUserDataIO[] userDataIOs,
			boolean withGeometry ) throws LODNetworkException
	{
		if( pathIds == null )
		{
			// no paths to read
			return null;
		}
		
		LogicalPath[] paths = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		// Use a map to contain all of the return paths. A later step must obtain
		// additional properties which would require access to each path.
		LongHashMap pathMap = new LongHashMap( pathIds.length );	
		try
		{
			GeometryMetadata geoMetadata = metadata.getPathGeomMetadata(); 
			String table = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			
			// Part 1 -  read the logical path information
			String columns = "PATH_ID, START_NODE_ID, COST";
			// Only the path row's start node and total cost come from the path table. Link ids
			// come from the path link table, and node ids are derived from the links.
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "p";
			String idColumn = "p.PATH_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, table, alias, columns, idColumn,
					 pathIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				// Get the path id
				colInd++;
				long pathId = rset.getLong( colInd );
				
				colInd++;
				long startNodeId = rset.getLong( colInd );
				
				colInd++;
				double cost = rset.getDouble( colInd );
				
				JGeometry geometry = null;
				if( withGeometry )
				{
					Object geomObj = null;
					colInd++;
					geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geometry = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
				}
				
				// Read the ids of the links and nodes on the path
				long[] linkIds = readLinkIdsOnPath( pathId );
				
				// Both helper calls run their own queries for every path row while this result set
				// is still open, so reading n paths costs extra queries per path.
				long[] nodeIds = readNodeIdsOnPath( linkIds, startNodeId );
				
				// The stored single cost becomes a one-element cost array.
				double[] costs = new double[]{ cost };
				
				LogicalPathImpl path = null;
				if( withGeometry )
				{
					path = new SpatialPathImpl( linkIds, nodeIds, costs, geometry, (CategorizedUserData)null );
				}
				else
				{
					path = new LogicalPathImpl( linkIds, nodeIds, costs, (CategorizedUserData)null );
				}
				
				// save this path by its id
				pathMap.put( pathId, path );
			}
			
			// Handle user data
			readUserData( pathMap, pathIds, userDataIOs, "PATH" );
			
			// Create the paths from the info obtained
			paths = new LogicalPath[pathIds.length];
			// One slot per requested id, in request order; ids not found stay null.
			for( int i = 0; i < pathIds.length; i++ )
			{
				paths[i] = (LogicalPath)pathMap.get( pathIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return paths;
	}
	

	/**
	 * @return the sub paths for the given ids. An entry is null if its sub path
	 * 		couldn't be obtained from the DB.
	 */
	private LogicalSubPath[] readSubPaths( long[] subPathIds, LODUserDataIO[] userDataIOs,
			boolean withGeometry ) throws LODNetworkException
	{
		if( subPathIds == null )
		{
			// no paths to read
			return null;
		}
		
		LogicalSubPath[] paths = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		LongHashMap subPathMap = new LongHashMap( subPathIds.length );	
		try
		{
			GeometryMetadata geoMetadata = metadata.getSubPathGeomMetadata(); 
			String table = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			
			// Part 1 -  read the logical sub path information
			String columns = "SUBPATH_ID, REFERENCE_PATH_ID, START_LINK_INDEX, " + 
					" END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST";
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "s";
			String idColumn = "s.SUBPATH_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, table, alias, columns, idColumn,
					 subPathIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				// Get the subpath id
				colInd++;
				long subPathId = rset.getLong( colInd );
				
				colInd++;
				long pathId = rset.getLong( colInd );
				
				colInd++;
				int segStartLinkIndex = rset.getInt( colInd );
				
				colInd++;
				int segEndLinkIndex = rset.getInt( colInd );
				
				colInd++;
				double segStartPercent = rset.getDouble( colInd );
				
				colInd++;
				double segEndPercent = rset.getDouble( colInd );
				
				colInd++;
				double cost = rset.getDouble( colInd );
				
				JGeometry geometry = null;
				if( withGeometry )
				{
					Object geomObj = null;
					colInd++;
					geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geometry = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
				}
				
				double[] costs = new double[]{ cost };
				
				// The reference path is read through readPaths with the same readers and geometry
				// flag. An empty result for it is reported as an error for this sub path.
				LogicalPath[] refPaths = readPaths( new long[]{pathId}, userDataIOs, withGeometry );
				
				LogicalSubPathImpl subPath = null;
				if( refPaths == null || refPaths.length < 1 ) {
					throw new LODNetworkException("Reference path " + pathId + " does not exist for sub path " + subPathId);
				}
			
				if( withGeometry )
				{
					// readPaths was called with the same geometry flag, so the reference path here
					// was built as a SpatialPathImpl and the cast to SpatialPath holds.
					subPath = new SpatialSubPathImpl( (SpatialPath) refPaths[ 0 ], segStartLinkIndex, segStartPercent,
							segEndLinkIndex, segEndPercent, costs, geometry, null );
				}
				else
				{
					subPath = new LogicalSubPathImpl( refPaths[ 0 ], segStartLinkIndex, segStartPercent,
							segEndLinkIndex, segEndPercent, costs, (CategorizedUserData)null );
				}
				
				// save this sub path by its id
				subPathMap.put( subPathId, subPath );
			}
			
			// Handle user data
			readUserData( subPathMap, subPathIds, userDataIOs, "SUBPATH" );
			
			// Create the paths from the info obtained
			paths = new LogicalSubPath[ subPathIds.length ];
			for( int i = 0; i < subPathIds.length; i++ )
			{
				paths[ i ] = (LogicalSubPath) subPathMap.get( subPathIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return paths;
	}
	

	private long[] readNodeIdsOnPath( long[] linkIds, long firstNodeId )
			throws LODNetworkException
	{
		LogicalLink[] links = readLogicalLinks( linkIds, (LODUserDataIO[])null );
		// One more entry than links, because a path of n links visits n+1 nodes, starting with
		// firstNodeId.
		long[] nodeIds = new long[links.length + 1]; 
		nodeIds[0] = firstNodeId;
		for( int i = 0; i < links.length; i++ )
		{
			LogicalLink curLink = links[i];
			long nodeId = curLink.getStartNodeId();
			// The node after link i is whichever end of that link is not the node before it. For
			// links A (1→2) and B (3→2) starting at node 1, the nodes are 1, 2, 3: B's start 3
			// differs from 2, so 3 is taken.
			if( nodeId == nodeIds[i] ) 
			{ 
				nodeIds[i + 1] = curLink.getEndNodeId();
			} 
			else
			{
				nodeIds[i + 1] = nodeId;
			}
		}
		return nodeIds;
	}
	

	private long[] readLinkIdsOnPath( long pathId ) throws LODNetworkException
	{		
		List<Long> linkIdList = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			String pathlinkTable = metadata.getPathLinkTableName( true );
			String pathidColumn = null;
			if( pathidColumn == null )
			{
				pathidColumn = "PATH_ID";
			}
			// Read the link ids of the path in sequence order
			String query = 
				"SELECT LINK_ID " +
					" FROM " + pathlinkTable +
					" WHERE " + pathidColumn + " = ? " +
					" ORDER BY SEQ_NO";
			// Ordering by SEQ_NO returns the links in traversal order, since writePath stores them
			// with SEQ_NO 1, 2, 3 and so on.
			stmt = conn.prepareStatement( query );
			stmt.setLong( 1, pathId );
	
			logger.debug("Query String: " + query + "[" + pathId + "]",
					"LODNetworkAdaptorSDO",
					"readLinkIdsOnPath" + "[" + pathId + "]");
	
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 1;
				
				// Get the link id
				long linkId = rset.getLong( colInd );
				
				linkIdList.add( Long.valueOf( linkId ) );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		// The conversion runs after the statement is closed; on success the array holds the link
		// ids in sequence order.
		long[] linkIds = new long[linkIdList.size()];
		int i = 0;
		Iterator it = linkIdList.iterator();
		while( it.hasNext() )
		{
			linkIds[i++] = ( (Long)it.next() ).longValue();
		}
		return linkIds;
	}
		
	
	public LogicalNode readLogicalNode( long nodeId, boolean withGeometry )
			throws LODNetworkException
	{
		long[] ids = new long[]{ nodeId };
		
		// Goes through the array form; when the id is not found, the result is null.
		LogicalNode[] nodes = readLogicalNodes( ids, withGeometry );
		
		return nodes[0];
	}

	
	public LogicalNode[] readLogicalNodes( long[] nodeIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		// As with links, true selects all user data categories; geometry is not read on this path.
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalNodes( nodeIds, categories );
	}
	

	public LogicalNode readLogicalNode( long nodeId, int[] categories )
			throws LODNetworkException
	{
		long[] ids = new long[]{ nodeId };
		
		LogicalNode[] nodes = readLogicalNodes( ids, categories );
		
		return nodes[0];
	}
	
	
	public LogicalNode[] readLogicalNodes( long[] nodeIds, int[] categories )
		throws LODNetworkException
	{
		return readLogicalNodes( nodeIds, getUserDataIOs( categories ) );
	}
	
	
	protected LogicalNode[] readLogicalNodesNoCache( long[] nodeIds, int[] categories )
		throws LODNetworkException
	{
		return readLogicalNodesNoCache( nodeIds, getUserDataIOs( categories ) );
	}
	

	public LogicalNode[] readLogicalNodes( long[] nodeIds, LODUserDataIO[] userDataIOs )
			throws LODNetworkException
	{
		// Reads from the database every time through readNodes without geometry.
		return readLogicalNodesNoCache( nodeIds, userDataIOs );
	}
	

	protected LogicalNode[] readLogicalNodesNoCache( long[] nodeIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readNodes( nodeIds, userDataIOs, false );
	}
	

	public LogicalPath readLogicalPath( long pathId, boolean withGeometry ) throws LODNetworkException
	{
		long[] ids = new long[]{ pathId };
		
		LogicalPath[] paths = readLogicalPaths( ids, withGeometry );
		
		return paths[0];
	}

	
	public LogicalPath[] readLogicalPaths( long[] pathIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalPaths( pathIds, categories );
	}
	

	public LogicalPath readLogicalPath( long pathId, int[] categories ) throws LODNetworkException
	{
		long[] ids = new long[]{ pathId };
		
		LogicalPath[] paths = readLogicalPaths( ids, categories );
		
		return paths[0];
	}
	
	
	public LogicalPath[] readLogicalPaths( long[] pathIds, int[] categories )
			throws LODNetworkException
	{
		// Logical paths never read geometry here; the spatial variants call readPaths with true.
		return readPaths( pathIds, getUserDataIOs( categories ), false );
	}
	

	public LogicalSubPath readLogicalSubPath( long subPathId, boolean withGeometry ) throws LODNetworkException
	{
		long[] ids = new long[]{ subPathId };
		
		LogicalSubPath[] paths = readLogicalSubPaths( ids, withGeometry );
		
		return paths[0];
	}

	
	public LogicalSubPath[] readLogicalSubPaths( long[] subPathIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalSubPaths( subPathIds, categories );
	}

	public LogicalSubPath readLogicalSubPath( long subPathId, int[] categories ) throws LODNetworkException
	{
		long[] ids = new long[]{ subPathId };
		
		LogicalSubPath[] paths = readLogicalSubPaths( ids, categories );
		
		return paths[0];
	}
	
	
	public LogicalSubPath[] readLogicalSubPaths( long[] subPathIds, int[] categories )
			throws LODNetworkException
	{
		return readSubPaths( subPathIds, getUserDataIOs( categories ), false );
	}
	

	public LogicalHeavyPath readLogicalHeavyPath( LogicalPath path, boolean withGeometry ) throws LODNetworkException
	{
		return readLogicalHeavyPaths( new LogicalPath[]{ path }, withGeometry )[0];
	}
	
	
	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalHeavyPaths( paths, categories );
	}
	

	public LogicalHeavyPath readLogicalHeavyPath( LogicalPath path, int[] categories )
			throws LODNetworkException
	{
		return readLogicalHeavyPaths( new LogicalPath[]{ path }, categories )[0];
	}
	
	
	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, int[] categories )
			throws LODNetworkException
	{
		return readLogicalHeavyPaths( paths, getUserDataIOs( categories ) );
	}
	

	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, LODUserDataIO[] userDataIOs )
			throws LODNetworkException
	{
		LogicalHeavyPath[] hPaths = new LogicalHeavyPath[paths.length];
		
		// Get the links and nodes on the paths
		LongHashMap linkMap = readPathLinks( paths, userDataIOs, false );
		// Links and nodes of all paths are read in two batches for all paths together, then looked
		// up by id for each path.
		LongHashMap nodeMap = readPathNodes( paths, userDataIOs, false );
		
		// Now create the heavy paths
		for( int i = 0; i < paths.length; i++ )
		{
			// Get the links for this heavy path
			long[] linkIds = paths[i].getLinkIds(); 
			LogicalLink[] links = new LogicalLink[linkIds.length];
			for( int j = 0; j < linkIds.length; j++ )
			{
				// A link the batch did not find becomes a null entry in the heavy path.
				links[j] = (LogicalLink)linkMap.get( linkIds[j] );
			}
			
			// Get the nodes for this heavy path
			long[] nodeIds = paths[i].getNodeIds();
			LogicalNode[] nodes = new LogicalNode[nodeIds.length];
			for( int j = 0; j < nodeIds.length; j++ )
			{
				nodes[j] = (LogicalNode)nodeMap.get( nodeIds[j] );
			}
			
			// Create the heavy path
			hPaths[i] = new LogicalHeavyPathImpl( links, nodes, 
					paths[i].getCosts(), paths[i].getCategorizedUserData() );
		}
		
		return hPaths;
	}
	
	
	private LongHashMap<LogicalNode> readPathNodes( LogicalPath[] paths, LODUserDataIO[] categories,
			boolean withGeometry ) throws LODNetworkException
	{
		// Get the ids of the nodes that are needed for the paths
		long[] pathNodeIds = AnalysisUtility.getPathNodeIds( paths );

		LogicalNode[] nodes = null;
		if( ! withGeometry )
		{
			nodes = readLogicalNodes( pathNodeIds, categories );
		}
		else
		{
			nodes = readSpatialNodes( pathNodeIds, categories );
		}
		
		// Null entries for ids that were not found are left out of the map, so lookups for them
		// return null.
		LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>( nodes.length );
		for( int i = 0; i < nodes.length; i++ )
		{
			if( nodes[i] != null )
			{
				nodeMap.put( nodes[i].getId(), nodes[i] );
			}
		}
		return nodeMap;
	}

  /**
   * Returns both the spatial paths and the link geometries they were built from, so sub path
   * clipping can reuse the geometries without reading them again.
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
 
  private LongHashMap<LogicalLink> readPathLinks(LogicalPath[] paths,
				   LODUserDataIO[] userDataIOs,
                                   boolean spatial) throws LODNetworkException
  {
    long[] pathLinkIds = AnalysisUtility.getPathLinkIds(paths);
    LogicalLink[] links;

    // spatial selects SpatialLink objects with geometry; otherwise plain logical links are read.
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
    // Uses the instance's read-from-blob setting.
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
    // The logical partition is read first, with or without all user data, and then turned into a
    // spatial one.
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

  public SpatialPartition readSpatialPartition(LogicalPartition partition) throws LODNetworkException
  {
    // Geometries are read for exactly the nodes and links held by the partition, including
    // external nodes.
    long[] nodeIds = partition.getNodeIds();
    HashMap nodeGeoms = readNodeGeometries(nodeIds);

    long[] linkIds = partition.getLinkIds();
    HashMap linkGeoms = readLinkGeometries(linkIds);

    // At least one kind of geometry must exist; the other kind is derived from it below.
    if (nodeGeoms == null && linkGeoms == null)
    {
      throw new LODNetworkException ("No geometry information is associated to the logical network");
    }

    /* generate geoms that are not in the database */
    if (nodeGeoms == null && linkGeoms != null)
    {
      // With only link geometries, node points are taken from link ends.
      nodeGeoms = computeNodeGeomFromLinkGeom(partition, linkGeoms);
    }
    else if (nodeGeoms != null && linkGeoms == null)
    {
      // With only node geometries, each link becomes a line between its two node points.
      linkGeoms = computeLinkGeomFromNodeGeom(partition, nodeGeoms);
    }

    // The spatial partition keeps the logical partition's name, id and element counts.
    SpatialPartition spatialPartition = LODNetworkFactory.createSpatialPartition(partition.getName(),
                                          partition.getPartitionId(), 
                                          partition.getNumberOfInternalNodes(),
                                          partition.getNumberOfExternalNodes(),
                                          partition.getNumberOfInternalLinks(),
                                          partition.getNumberOfBoundaryLinks());

    for (int i = 0; i < nodeIds.length; i++)
    {
      LogicalNetNode node = partition.getNode(nodeIds[i]);

      // Nodes are added before links because each spatial link refers to spatial nodes already in
      // the partition. The node object's partition id is 0, and its real partition is passed to
      // addNode.
      spatialPartition.addNode(
        new SpatialNetNodeImpl(node.getId(), 
                               0,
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

      // The end nodes are looked up in the spatial partition, not the logical one, so links point
      // at the new spatial nodes.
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

  private HashMap<Long, JGeometry> computeNodeGeomFromLinkGeom(LogicalPartition partition, HashMap<Long, JGeometry> linkGeoms)
  {
    // Each node takes its point from its first incoming link, or else its first outgoing link.
    // Nodes with no links get no entry.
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

        // The link's last point is used if this node is the link's end node, otherwise its first
        // point. For a link from node 4 to node 9 with points (0,0) … (5,2), node 9 gets (5,2).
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
      else
      {
        // Nodes without incoming links fall back to their first outgoing link, using the same end
        // test.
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

  private HashMap<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition partition, HashMap<Long, JGeometry> nodeGeoms)
  {
    LogicalNetLink[] links = partition.getLinks();

    HashMap<Long, JGeometry> result = new HashMap<Long, JGeometry>(links.length);

    for (int i = 0; i < links.length; i++)
    {
      LogicalNetLink link = links[i];
      // Each link's line joins the start and end node points in that order.
      long startNodeId = link.getStartNode().getId();
      long endNodeId = link.getEndNode().getId();

      JGeometry[] points = new JGeometry[2];

      points[0] = nodeGeoms.get(startNodeId);
      points[1] = nodeGeoms.get(endNodeId);
      
      // connectPoints builds the link line from the two node points.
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


      // The box comes from the SDO_POINT coordinates of the partition's nodes at this level, so it
      // covers the node points and not the link shapes between them.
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
      ps.setInt(1, partitionId);
      ps.setInt(2, linkLevel);

      rs = ps.executeQuery();

      // An aggregate query always returns one row. With no nodes, MIN and MAX are null, getDouble
      // gives 0, and the box sits at (0,0).
      if (rs.next())
      {
        double minX = rs.getDouble(1);
        double minY = rs.getDouble(2);
        double maxX = rs.getDouble(3);
        double maxY = rs.getDouble(4);

        // Built with the SRID of the node geometry metadata.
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
    if (linkLevel < 1)
    {
      linkLevel = 1;
    }

    LinkedHashMap<Integer, JGeometry> mbrs = new LinkedHashMap<Integer, JGeometry>();

    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {

      String srcTbl = metadata.getNodeGeomMetadata().getTableName(true);
      String partTbl = metadata.getPartitionTableName(true);
      String geomCol = metadata.getNodeGeomMetadata().getColumnName();


      // Grouped per partition and ordered by id, and the LinkedHashMap keeps that ascending order
      // when iterated.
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
        // Each row gives one partition's box; partitions with no nodes at this level produce no
        // row.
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
    long[] nodeIds = network.getNodeIds();
    // Missing node or link geometries leave null geometries here instead of failing, unlike
    // readSpatialPartition.
    HashMap nodeGeoms = readNodeGeometries(nodeIds);

    SpatialBasicNetwork spatialNetwork = LODNetworkFactory.createSpatialBasicNetwork(
        network.getName(),
        network.getNumberOfNodes(),
        network.getNumberOfLinks());

    for (int i = 0; i < nodeIds.length; i++)
    {
      LogicalNetNode node = network.getNode(nodeIds[i]);
      JGeometry geometry;

      // readNodeGeometries returns null when no geometry column is configured; every node then
      // gets a null geometry.
      if (nodeGeoms != null)
      {
        geometry = (JGeometry) nodeGeoms.get(nodeIds[i]);
      }
      else
      {
        geometry = null;
      }

      // Partition id, cost, activity and level are copied. User data is not carried over, and
      // in/out link counts start at 0.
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

      // Links refer to the spatial nodes just added, looked up by id in the new network.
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
    return readSpatialLinks(new long[] {linkId}, userData)[0];
  }

  /*
   * Read spatial (including geometries) links from the given network
   */
  public SpatialLink[] readSpatialLinks(long[] linkIds, boolean userData)
                                       throws LODNetworkException
  {
    int[] categories = null;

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
    // readLinks with geometry builds SpatialLinkImpl objects, so the casts below hold. An id not
    // found stays null, and casting null is allowed.
    LogicalLink[] logLinks = readLinks(linkIds, userDataIOs, true);

    SpatialLink[] links = new SpatialLink[logLinks.length];

    // Copies into a SpatialLink array of the same length and order.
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

    // Null or empty categories skip the reader lookup, leaving no user data readers.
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
    // readNodes with geometry builds SpatialNodeImpl objects, so the casts below hold; missing ids
    // stay null.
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
    // readPaths with geometry builds SpatialPathImpl objects, which the loop casts to SpatialPath.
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
    // Uses the instance geometry tolerance, 1e-06 unless changed, when chaining link geometries.
    return readSpatialPaths(paths, this.geometryTolerance);
  }

  private SpatialPath[] readSpatialPaths(LogicalPath[] paths, double tolerance)
        throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms(paths, tolerance).spatialPaths;
  }

  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms(LogicalPath[] paths,
							   double tolerance)
	throws LODNetworkException
  {
    // Link geometries for all links of all paths are read first, because they decide which node
    // geometries are needed.
    HashMap<Long, JGeometry> linkGeoms = 
	readLinkGeometries(getLinkIds(paths));

    HashMap<Long, JGeometry> nodeGeoms = null;

    long[] nodeIds;
    if(linkGeoms != null && linkGeoms.size() > 0)
    {
      nodeIds = getStartEndNodeIds(paths); // only start/end points are needed
    }
    else
    {
      nodeIds = getNodeIds(paths);  // all path nodes when no link geometries exist
    }

    // Node geometries are needed either way: as the start point when chaining link lines, or as
    // every vertex when there are no link lines.
    nodeGeoms = readNodeGeometries(nodeIds);

    // Without node geometries neither way of building a path line works, so reading stops here.
    if (nodeGeoms == null)
    {
      throw new LODNetworkException ("Geometry information cannot be found for the nodes.");
    }

    SpatialPath[] results = new SpatialPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      LogicalPath path = paths[i];
      JGeometry geometry;
      // Per path, the geometry comes from node points in path order when no link geometry exists.
      // Otherwise link lines are chained, starting from the start node's point, with the given
      // tolerance.
      if (linkGeoms == null || linkGeoms.size() <= 0)
      {
         geometry = JGeometryUtility.computePathGeometryFromNodes(path.getNodeIds(), nodeGeoms);
      }
      else
      {
         // The start node's point tells the chaining which end of the first link the path leaves
         // from.
         JGeometry startNodeGeometry = nodeGeoms.get(path.getStartNodeId());
         geometry = JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(), linkGeoms, startNodeGeometry,
                                                        tolerance);
      }

      // The path keeps its link ids, node ids and costs. User data is not copied to the spatial
      // path.
      results[i] = new SpatialPathImpl(path.getLinkIds(), path.getNodeIds(), 
                                path.getCosts(), 
                                geometry, 
                                (CategorizedUserData) null);
    }

    return new SpatialPathsAndLinkGeoms(results, linkGeoms);
  }


  private long[] getStartEndNodeIds(LogicalPath[] paths)
  {
    // A set removes repeats, so two paths sharing an end node give that id once. The capacity hint
    // is two per path.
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

  private long[] getLinkOrNodeIds(LogicalPath[] paths, boolean linkIdsWanted)
  {
    // Collects the distinct link or node ids of all paths into one array, so geometries are read
    // in a single batch.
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
    // Null when there are no ids or no node geometry column is configured. Callers treat null as
    // "no node geometry".
    if (nodeIds == null || nodeIds.length == 0)
      return null;

    // Node geometries are keyed by NODE_ID in the node table.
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
    if (linkIds == null || linkIds.length == 0)
      return null;

    // Null when no link geometry column is configured, which readSpatialPartition and
    // readSpatialPathsAndLinkGeoms treat as "derive or fall back".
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

    // Sized to the number of requested ids. Only ids with a non-null geometry end up in the map.
    HashMap geoms = new HashMap(ids.length);

    try
    {
      String columnList = idColName + ", " + geomColName;
      String exprForIdColumn = "a." + idColName;

      // One id-list statement selects the id and geometry columns, filtered on the table alias's
      // id column.
      ps =
          QueryUtility.prepareIDListStatement(conn, geomTableName, "a",
                                              columnList,
                                              exprForIdColumn,
                                              ids, null, null);

      rs = ps.executeQuery();

      Object geom;
      while (rs.next())
      {
        long id = rs.getLong(1);

        geom = rs.getObject(2);
        // Rows with a null geometry get no map entry, so lookups for them return null.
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

  public SpatialSubPath readSpatialSubPath(long linkId, boolean withUserData) throws LODNetworkException {
    // The id is a sub path id and is read as one through the array form.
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
    // readSubPaths with geometry builds SpatialSubPathImpl objects, so each cast holds for entries
    // that were found.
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

  private SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths, double geometryTolerance) throws LODNetworkException {
    // Reference paths are turned into spatial paths in one batch. Each sub path then clips its
    // reference geometry unless it covers the whole path.
    SpatialSubPath[] spatialSubPaths = new SpatialSubPath[subPaths.length];
    // Read spatial path information
    LogicalPath[] referencePaths = new LogicalPath[subPaths.length];
    for(int i=0; i<subPaths.length; i++)
      referencePaths[i] = subPaths[i].getReferencePath();
    // Link geometries read here are kept with the paths, so clipping can use them without a second
    // query.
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
      // A sub path covering its full reference path keeps the reference geometry unchanged.
      if(!subPaths[i].isFullPath()) {
        HashMap<Long, JGeometry> linkGeoms = spatialPathsAndLinkGeoms.linkGeoms;
        long[] referenceLinkIds = subPaths[i].getReferencePath().getLinkIds();
        JGeometry[] lineStrings = null;
        // When link geometries exist, each reference link's line is passed so link indexes can be
        // turned into vertex positions. Otherwise clipping works directly on vertex indexes.
        if(linkGeoms != null && linkGeoms.size() > 0) {
          lineStrings = new JGeometry[referenceLinkIds.length];
          for(int j=0; j<lineStrings.length; j++) {
            lineStrings[j] = linkGeoms.get(referenceLinkIds[j]);
          }
        }
        // Start and end are given as link index plus fraction along that link.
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
   * A position on a line string: index is the starting vertex of a segment, and ratio the fraction
   * along that segment.
   */
  private static class OrdinateIndexRatio {
    int index;
    double ratio;
    private OrdinateIndexRatio(int index, double ratio) {
      this.index = index;
      this.ratio = ratio;
    }
  }

  private JGeometry clipGeometry(JGeometry geom, JGeometry[] lineStrings,
                                 int startLinkIndex, double startPercentage, 
                                 int endLinkIndex, double endPercentage) throws LODNetworkException {
    // Only line strings can be clipped; other geometry types are rejected.
    if(!JGeometryUtility.isLineStringGeometry(geom))
      throw new LODNetworkException("Only LineString geometry is supported in clipping!");
    // Without link lines each vertex counts as a link position, so valid indexes run from 0 to
    // numPoints-1. With link lines they run from 0 to the number of links.
    int maxNumLinks = geom.getNumPoints();
    if(lineStrings != null)
      maxNumLinks = lineStrings.length + 1;
    // Indexes out of range, or a start after the end such as start 3 and end 2, are rejected.
    if( startLinkIndex < 0 || startLinkIndex >= maxNumLinks ||
        endLinkIndex < 0 || endLinkIndex >= maxNumLinks || startLinkIndex > endLinkIndex ) {
      logger.error("Link index error: StartLinkIndex = "+startLinkIndex+", EndLinkIndex = "+endLinkIndex);
      throw new LODNetworkException("Link index error!");
    }
    // Percentages are fractions from 0 to 1, not 0 to 100.
    if(startPercentage < 0.0 || startPercentage > 1.0 ||
       endPercentage < 0.0 || endPercentage > 1.0) {
      logger.error("Link percentage error: StartPercentage = "+startPercentage+", EndPercentage = "+endPercentage);
      throw new LODNetworkException("Percentage information error!");
    }
    int startVertIndex = startLinkIndex;
    int endVertIndex =  endLinkIndex;
    double startRatio = startPercentage;
    double endRatio = endPercentage;
    // With link lines, each (link index, fraction) pair is turned into a vertex index and a
    // fraction along that segment.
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

  private OrdinateIndexRatio linkToOrdinateIndexRatio(int linkIndex, double percentage, JGeometry[] lineStrings) {
    if(lineStrings == null)
      return new OrdinateIndexRatio(linkIndex, percentage);
    // pos counts the segments of all earlier links. Links with 3 and 4 points contribute 2 and 3
    // segments, so link 2 starts at vertex 5.
    double ratio = percentage;
    int pos = 0;
    for(int j=0; j<linkIndex; j++)
      pos += (lineStrings[j].getNumPoints()-1);
    // 0 percent is the link's first vertex, with ratio 0.
    if(percentage == 0)
      return new OrdinateIndexRatio(pos, ratio);
    // ndims holds the number of points of this link's line.
    int ndims = lineStrings[linkIndex].getNumPoints();
    // 100 percent is the start of the link's last segment with ratio 1, which is its end point.
    // For a 4-point link starting at vertex 5 that is index 5+4-2 = 7.
    if(percentage == 1)
      return new OrdinateIndexRatio(pos+ndims-2, ratio);
    // A two-point link is a single segment, so the percentage is already the ratio along it.
    if(ndims > 2) {
      // This lineString has more than one segment: find the segment
      // that holds the given percentage of its length and
      // calculate the ratio within that segment.
      double[] coordinates = lineStrings[linkIndex].getOrdinatesArray();
      int coordDims = lineStrings[linkIndex].getDimensions();
      double[] sum = new double[ndims-1];
      double total = 0.0;
      // Segment lengths are Euclidean over all coordinate dimensions of the line.
      for(int j=0; j<ndims-1; j++) {
        double seg = 0.0;
        for(int d=0; d<coordDims; d++) {
          double dif = coordinates[j*coordDims+d] - coordinates[(j+1)*coordDims+d];
          seg += dif*dif;
        }
        sum[j] = Math.sqrt(seg);
        total += sum[j];
      }
      // The target distance is the percentage of the total length, and the loop stops at the first
      // segment whose running sum reaches it. For segment lengths 3 and 1 at 0.5 the target is 2,
      // segment 0 is chosen, and the ratio is 2/3.
      double sumLength = total * percentage;
      double curLength = 0.0;
      int j = 0;
      for(; j<ndims-1; j++) {
        curLength += sum[j];
        if(curLength >= sumLength)
          break;
      }
      pos += j;
      // The ratio is the part of the target that falls inside the chosen segment, divided by that
      // segment's length.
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
    // The path geometries are built first with the given tolerance.
    SpatialPath[] spatialPaths = readSpatialPaths(paths, geometryTolerance);
    SpatialHeavyPath[] spatialHeavyPaths = new SpatialHeavyPath[spatialPaths.length];
    // Nodes and links are read with geometry, so the casts to SpatialNode and SpatialLink below
    // hold. Ids not found give null entries.
    LongHashMap<LogicalNode> nodes = readPathNodes(metadata, paths, udios, true);
    LongHashMap<LogicalLink> links = readPathLinks(metadata, paths, udios, true);
    // Each heavy path takes its elements in path order and keeps the user data of the logical path
    // it came from.
    for(int i=0; i<spatialPaths.length; i++) {
      long[] linkIds = spatialPaths[i].getLinkIds();
      SpatialLink[] spatialLinks = new SpatialLink[linkIds.length];
      for(int j=0; j<linkIds.length; j++) {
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
    // Node ids of all paths are gathered first, so nodes are read in one batch.
    long[] nodeIds = AnalysisUtility.getPathNodeIds(paths);
    LogicalNode[] nodes = null;
    if(!withGeom) {
      nodes = readLogicalNodes(nodeIds, udios);
    } else {
      nodes = readSpatialNodes(nodeIds, udios);
    }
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

  public int readNumberOfLinkLevels() throws LODNetworkException {
    return readMaximumLinkLevel();
  }

  public int readMaximumLinkLevel() throws LODNetworkException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int linkLevel = 1;
    try {
      String ls_link = metadata.getLinkGeomMetadata().getTableName(true);

      if(!columnExists(ls_link, "LINK_LEVEL"))
        // The table has no column of link level
        return 1;

      // Negative levels are left out of the maximum. When no row qualifies, MAX returns null and
      // getInt gives 0.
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

      // The highest level among links touching the node at either end. A node without links yields
      // 0 from the null MAX.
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
      // In a directed network a link comes in at its end node, and also at its start node when
      // BIDIRECTED is "Y". Without the column, only the end node counts.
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
        // In an undirected network, links not marked "N" count at both ends, while links marked
        // "N" or with null count only at the end node. Without the column, every touching link
        // counts.
        if(bidirected) {
          query = "SELECT MAX(LINK_LEVEL) "
                      + " FROM " + ls_link
                      + " WHERE ( ( END_NODE_ID = ? "
                      + "OR START_NODE_ID = ? ) AND "
                      + "BIDIRECTED <> 'N' ) "
                      + " OR ( END_NODE_ID = ? AND ("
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
      // Mirror of the incoming case: a directed link goes out from its start node, and from its
      // end node too when BIDIRECTED is "Y".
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
        // Undirected network: links not marked "N" count at both ends, while links marked "N" or
        // null count only at the start node.
        if(bidirected) {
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
    // A node id cannot be both updated and deleted; the same set is cleared and reused for the
    // link check.
    for (int i=0; i<updatedNodesIds.length; i++) {
      nodeIds.add(updatedNodesIds[i]);
    }
    for (int i=0; i<deletedNodeIds.length; i++) {
      if (nodeIds.contains(deletedNodeIds[i])) {
        throw new LODNetworkException("Invalid input: updated and deleted nodes cannot overlap!");
      }
    }
    // The set now holds link ids, despite its name.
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
    // partitionIndex is used as the link level for the partition lookups.
    if (isNetworkPartitioned(partitionIndex)) {
      nodePidxs = readNodePartitionIdsNoCache(updatedNodesIds, partitionIndex);
    } else {
      nodePidxs = new int[updatedNodes.length];
      for (int i=0; i<nodePidxs.length; i++) {
        nodePidxs[i] = 0;
      }
    }
    // For an unpartitioned level every node gets the single adjacent partition 0.
    LongHashMap<int[]> adjPids =
     readAdjacentPartitionIdsForNodesNoCache(updatedNodesIds, partitionIndex);
    for (int i=0; i<updatedNodes.length; i++) {
      LogicalNode node_i= updatedNodes[i];
      // A node gets one updateNode call per adjacent partition, each with the partition the node
      // belongs to. A node in partition 3 next to partitions 3 and 7 is recorded twice.
      int[] adjPids_i = adjPids.get(node_i.getId());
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
      // A link gets one updateLink call per partition of its end nodes at this level.
      int[] adjPids_i = ladjPids.get(link_i.getId());
      for (int j=0; j<adjPids_i.length; j++) {
        networkUpdate.updateLink(updatedLinks[i],adjPids_i[j]);
      }
    }
    // Combine deleted nodes
    for (int i=0; i<deletedNodeIds.length; i++) {
      // Deleted ids are recorded as given, without reading anything from the database.
      networkUpdate.deleteNode(deletedNodeIds[i]);
    }
    // Combine deleted links
    for (int i=0; i<deletedLinkIds.length; i++) {
      networkUpdate.deleteLink(deletedLinkIds[i]);
    }
    return networkUpdate;
  }

    /**
     * Buffers a changed node from the update cursor until all such nodes are read in one batch.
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
     * Buffers a changed link from the update cursor until all such links are read in one batch.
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
        // Ids still in the database are treated as updated and ids no longer there as deleted. For
        // nodes {1, 2} where only 1 exists, 1 is updated and 2 deleted.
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
        // Links are split the same way, reusing the two lists after clearing them.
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
        // linkLevel is passed on as the partition level of the explicit-list variant.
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
        // Category indexes are turned into readers; null categories mean no user data.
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
        // Change tracking is only available when the network has history metadata.
        if(metadata.getHistoryMetadata() == null){
            throw new LODNetworkException("Cannot read network update without history metadata.");
        }
        OracleCallableStatement ostmt = null;
        // The calendar instant becomes an Oracle TIMESTAMP, bound as the time from which changes
        // are requested.
        TIMESTAMP timestamp = new TIMESTAMP(new Timestamp(calendar.getTimeInMillis()));  
        ResultSet rsDeltaLinks = null;
        String networkName = metadata.getName();
        ResultSet rsDeltaNodes = null;
        ResultSet rsDeltaTimes = null;
        ArrayList bufferedNodes = new ArrayList();
        ArrayList bufferedLinks = new ArrayList();
        NetworkUpdate update = new NetworkUpdate();
        // The database function returns a timestamp plus two cursors, one of changed nodes and one
        // of changed links.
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
            // Node cursor columns are id, level, old partition, new partition and operation. Rows
            // of other levels are skipped before the partition columns are read.
            while(rsDeltaNodes.next()){
                i = 1;
                long nodeId = rsDeltaNodes.getLong(i++);
                int currLevel = rsDeltaNodes.getInt(i++);
                if(currLevel != linkLevel){
                    continue;
                } 
                int oldPartId = rsDeltaNodes.getInt(i++);
                int newPartId = rsDeltaNodes.getInt(i++);
                // "DEL" rows become deletions in the old partition. Every other operation is
                // buffered as an update.
                if("DEL".equalsIgnoreCase(rsDeltaNodes.getString(i++))){
                    // Node was deleted
                    update.deleteNode(nodeId,oldPartId);
                } else {
                    bufferedNodes.add(new UpdatedNodeEntry(nodeId,oldPartId,newPartId));
                }
            }
            if(bufferedNodes.size() > 0){
                // Parallel arrays: a1 holds the ids and a2 the buffered entries at the same index.
                long[] a1 = new long[bufferedNodes.size()];
                UpdatedNodeEntry[] a2 = new UpdatedNodeEntry[bufferedNodes.size()];
                for(i = 0; i < bufferedNodes.size(); i++){
                    a2[i] = (UpdatedNodeEntry)bufferedNodes.get(i);
                    a1[i] = a2[i].id;
                }
                // Buffered nodes are read in one batch, and readLogicalNodes keeps input order, so
                // a3[i] matches a2[i].
                LogicalNode[] a3 = readLogicalNodes(a1,userDataIOs);
                for(i = 0; i < bufferedNodes.size(); i++){
                    update.updateNode(a3[i],a2[i].enclosingPartitionId,a2[i].assignedPartitionId);
                }
            }
            
            i = 1;
            // Link cursor columns are id, level, partition and operation.
            while(rsDeltaLinks.next()){
                i = 1;
                long linkId = rsDeltaLinks.getLong(i++);
                int currLevel = rsDeltaLinks.getInt(i++);
                if(currLevel != linkLevel){
                    continue;
                }
                int partId = rsDeltaLinks.getInt(i++);
                // Deleted links are recorded with their partition; all others are buffered for one
                // batch read.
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
                // Same index alignment as for nodes: a3[i] is the link for a2[i].
                LogicalLink[] a3 = readLogicalLinks(a1,userDataIOs);
                for(i = 0; i < bufferedLinks.size(); i++){
                    update.updateLink(a3[i],a2[i].enclosingPartitionId);
                }
            }
            
        } catch (Exception e){          
            handleException(e,null);
            return update;
        } finally {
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
        // One update slot per link level, indexed by level minus 1. A level with no change keeps a
        // null slot.
        int nbLinkLevels = readNumberOfLinkLevels();
        ResultSet rsDeltaTimes = null;
        // Slots are created on the first cursor row that mentions their level.
        NetworkUpdate[] updates = new NetworkUpdate[nbLinkLevels];
        ArrayList[] leveledBufferedNodes = new ArrayList[nbLinkLevels];
        ArrayList[] leveledBufferedLinks = new ArrayList[nbLinkLevels];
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
            
            // rsDelta is the first column index, and i is reset to it after each row.
            int i = rsDelta;
            while(rsDeltaNodes.next()){
                long nodeId = rsDeltaNodes.getLong(i++);
                int currLevel = rsDeltaNodes.getInt(i++);
                // Level 2 maps to slot 1.
                if(updates[currLevel - 1] == null){
                    updates[currLevel - 1] = new NetworkUpdate();
                }
                int oldPartId = rsDeltaNodes.getInt(i++);
                int newPartId = rsDeltaNodes.getInt(i++);
                if("DEL".equalsIgnoreCase(rsDeltaNodes.getString(i++))){
                    // Node was deleted
                    updates[currLevel - 1].deleteNode(nodeId,oldPartId);
                } else {
                    // Updated node ids from all levels are pooled in one set, so each node is read
                    // once even if it changed on several levels.
                    nodeIdSet.add(nodeId);
                    if(leveledBufferedNodes[currLevel - 1] == null){
                        leveledBufferedNodes[currLevel - 1] = new ArrayList();
                    }
                    leveledBufferedNodes[currLevel - 1].add(new UpdatedNodeEntry(nodeId,oldPartId,newPartId));
                }
                i = rsDelta;
            }
            // With no updated nodes the read returns an empty array and the block below is
            // skipped.
            LogicalNode[] a3 = readLogicalNodes(nodeIdSet.toArray(),userDataIOs);
            if(a3 != null && a3.length > 0){
                LongHashMap nodeHash = new LongHashMap();
                for(i = 0; i < a3.length; i++){
                    nodeHash.put(a3[i].getId(),a3[i]);
                }

                // Entries are applied per level, looking each node up by id in the batch result.
                for(int j = 0; j < nbLinkLevels; j++){
                    int size = 0;
                    if(leveledBufferedNodes[j] != null){
                        size = leveledBufferedNodes[j].size();
                    }
                    if(size > 0){
                        for(i = 0; i < size; i++){
                            UpdatedNodeEntry entry = (UpdatedNodeEntry)leveledBufferedNodes[j].get(i);
                            // updates[j] is non-null here: any buffered entry for level j went
                            // through the creation step in the delta-node loop above first.
                            updates[j].updateNode((LogicalNode)nodeHash.get(entry.id),entry.enclosingPartitionId,entry.assignedPartitionId);
                        }
                    }
                }
            } 
            i = rsDelta;
            // The set is cleared and reused for link ids.
            nodeIdSet.clear();
            while(rsDeltaLinks.next()){
                long linkId = rsDeltaLinks.getLong(i++);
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
            // All updated links from every level are read in one batch and applied per level
            // below.
            LogicalLink[] a4 = readLogicalLinks(nodeIdSet.toArray(),userDataIOs);
            if(a4 != null && a4.length > 0){
                LongHashMap linkHash = new LongHashMap();
                for(i = 0; i < a4.length; i++){
                    linkHash.put(a4[i].getId(),a4[i]);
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

    private void createPathTable(String pathTableName, String pathGeomColumnName) throws LODNetworkException {
        CallableStatement cstmt = null;
                try{
            // Delegates table creation to the database procedure, with the table and geometry
            // column names.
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
            // Same as createPathTable, but for the sub path table. A failure here rolls back the
            // connection.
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
        // Link rows are sent in JDBC batches of 500.
        int nbElemsPerBatch = 500;
        String pathTableName = null;
        String pathGeomColName = null;
        boolean autoCommit = false;
        GeometryMetadata geomMetadata = metadata.getPathGeomMetadata();
        try{
            // Auto-commit is switched off for the path row and restored in the finally block to
            // the mode read here.
            autoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            /* 1. Create the path row in the path table */
            if(geomMetadata != null){
                pathTableName = geomMetadata.getTableName(true);
                pathGeomColName = geomMetadata.getColumnName();
            }
            if(pathTableName == null || pathTableName.trim().length() == 0){
                throw new LODNetworkException("Path table missing in network metadata.");
            }
            // Create Path table if one doesn't already exist
            if(!tableExists(pathTableName)){
                // A missing path table is created through the database procedure before inserting.
                createPathTable(pathTableName,pathGeomColName);
            } 
              
            // The table name is read again from metadata, the same source as above.
            pathTableName = metadata.getPathGeomMetadata().getTableName(true);
            String sqlString = null;
            // A SpatialPath also stores its geometry; the column list and placeholders differ only
            // by that column.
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
            pstmt.setLong(++i,pathId);
            pstmt.setString(++i,pathName);
            pstmt.setString(++i,pathType);
            pstmt.setLong(++i,logicalPath.getStartNodeId());
            pstmt.setLong(++i,logicalPath.getEndNodeId());
            // Only the first cost of the path is stored.
            pstmt.setDouble(++i,logicalPath.getCosts()[0]);
            // SIMPLE is stored as "Y" or "N" from isSimple.
            if (logicalPath.isSimple()){
                pstmt.setString(++i,"Y");
            } else {
                pstmt.setString(++i,"N");
            }
            if (spatial){
                STRUCT geom = null;
                JGeometry geometry = 
                    ((SpatialPath)logicalPath).getGeometry();
                // A null geometry is bound as SQL NULL.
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
            // The second step switches auto-commit off again and restores, at the end, the mode
            // read at the start of the first step.
            conn.setAutoCommit(false);
            
            // Create path link table if one doesn't already exist
            String pathLinkTableName = 
                metadata.getPathLinkTableName(true);
            // Unlike the path table check, this tests the empty string without trimming.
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
            // SEQ_NO starts at 1 and follows the order of getLinkIds; readLinkIdsOnPath orders by
            // it to restore the sequence.
            for(int i = 0; i < a1.length; i++){
                pstmt1.setLong(1,pathId);
                pstmt1.setLong(2,a1[i]);
                pstmt1.setInt(3,i+1);
                pstmt1.addBatch();
                if(((i+1) % nbElemsPerBatch ) == 0){
                    pstmt1.executeBatch();
                }
            }
            // The trailing batch is sent unless the link count is an exact multiple of 500, in
            // which case the loop already sent it. 1,200 links go out as 500, 500 and 200.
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
        // The id comes from the database sequence through getNextId before the path is written
        // under it.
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
            String sqlString = null;
            // A SpatialSubPath also stores its geometry as the last column.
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
            // Link indexes and percentages are stored as given; only the first cost is stored.
            pstmt.setInt(++i,logicalSubPath.getStartLinkIndex());
            pstmt.setInt(++i,logicalSubPath.getEndLinkIndex());
            pstmt.setDouble(++i,logicalSubPath.getStartPercentage());
            pstmt.setDouble(++i,logicalSubPath.getEndPercentage());
            pstmt.setDouble(++i,logicalSubPath.getCosts()[0]);
            if (spatial){
                STRUCT geom = null;
                JGeometry geometry = ((SpatialSubPath)logicalSubPath).getGeometry();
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
        // The id comes from the same sequence as path and buffer ids.
        long subPathId = getNextId();
        writeSubPath(logicalSubPath,subPathId,referencePathId,subPathName,subPathType);
        return subPathId;
    }
    
    /**
     * Deletes a path.
     */
    public void deletePath(long pathId)
            throws LODNetworkException {
            // Wraps the single id in an array for deletePaths.
            long[] a1 = new long[1];
        a1[0] = pathId;
            deletePaths(a1);
    }

  /**
   * Radius and direction read back from the radius table; direction is 2 for "B" and 1 otherwise.
   */
  private static class BufferDescription {
    private double radius;
    private int direction;

    private BufferDescription(double radius, int direction) {
      this.radius = radius;
      this.direction = direction;
    }
  }

  // deletePaths deletes the path, sub_paths and path_link entries in 
  // the tables, for the given path ids
  public void deletePaths(long[] pathId) throws LODNetworkException {
    PreparedStatement delete = null, delete2 = null, delete3 = null;
    // The mode is read once before any change and restored in the finally block.
    boolean autoCommit = getAutoCommit(conn);
    try {
      // Delete the rows from the sub path table
      String subPathTName = metadata.getSubPathTableName(true);
      // Sub paths referencing the paths go first, then path links, then the paths. Each step runs
      // only if its table is named and exists.
      if (subPathTName != null && subPathTName.trim().length() != 0 &&
          tableExists(subPathTName)) {
        // Auto-commit is switched off before each delete and restored at the end, so within this
        // method the deletes share one transaction.
        conn.setAutoCommit(false);
        delete = QueryUtility.prepareDeleteIDListStatement(
                    conn, subPathTName, "s", "s.REFERENCE_PATH_ID", 
                    pathId, null, null);
        delete.execute();
      }
      String pathLinkTName = metadata.getPathLinkTableName(true);
      if (pathLinkTName != null && pathLinkTName.trim().length() != 0 && 
          tableExists(pathLinkTName)) {
        conn.setAutoCommit(false);
        delete2 = QueryUtility.prepareDeleteIDListStatement(
                    conn, pathLinkTName, "p", "p.PATH_ID", pathId,
                    null, null);
        delete2.execute();
      }
      String pathTName = metadata.getPathTableName(true);
      if (pathTName != null && pathTName.trim().length() != 0 && 
          tableExists(pathTName)) {
        conn.setAutoCommit(false);
        delete3 = QueryUtility.prepareDeleteIDListStatement(
                    conn, pathTName, "p", "p.PATH_ID", pathId,
                    null, null);
        delete3.execute();
      }
    } catch (Exception ex) {
      handleException(ex, conn);
    } finally {
      closeStatement(delete);
      closeStatement(delete2);
      closeStatement(delete3); 
      setAutoCommit(conn, autoCommit);
    }
  }

  // deleteSubPaths deletes sub_paths, according to the given sub path Ids array
  public void deleteSubPaths(long[] subPathId) throws LODNetworkException {
    // Delete the rows from the sub path table
    PreparedStatement delete = null;
    // Deletes by sub path id, only when the sub path table is named and exists.
    boolean autoCommit = getAutoCommit(conn);
    try {
      String subPathTName = metadata.getSubPathTableName(true);
      if (subPathTName != null && subPathTName.trim().length() != 0 &&
          tableExists(subPathTName)) {
        conn.setAutoCommit(false);
        delete = QueryUtility.prepareDeleteIDListStatement(
                    conn, subPathTName, "s", "s.SUBPATH_ID", 
                    subPathId, null, null);
        delete.execute();
      }
    } catch (Exception ex) {
      handleException(ex, conn);
    } finally {
      closeStatement(delete);
      setAutoCommit(conn, autoCommit);
    }
  }
  
  // deleteSubPath deletes sub_path, according to the given sub path Id
  public void deleteSubPath(long subPathId) throws LODNetworkException {
    deleteSubPaths(new long[]{subPathId});
  }

  public long writeNetworkBuffer(NetworkBuffer buffer) throws LODNetworkException {
    // The id comes from the database sequence before the buffer is written under it.
    long bufferId = getNextId();
    writeNetworkBuffer(buffer, bufferId);
    return bufferId;
  }

  public void writeNetworkBuffer(NetworkBuffer buffer, long bufferId)
      throws LODNetworkException {
    // Buffer tables are named from the network name cut to 21 characters plus a suffix; a
    // 30-character name keeps its first 21 characters before "_NBR$".
    String curTName = trimTail(metadata.getName(), 21);
    String radiusTName = curTName + "_NBR$";
    String centralNodeTName = curTName + "_NBCN$";
    String centralLinkTName = curTName + "_NBCL$";
    String nodeTName = curTName + "_NBN$";
    String linkTName = curTName + "_NBL$";

    // Each of the five tables is created on first use.
    if (!tableExists(radiusTName)) createNetworkBufferRadiusTable(radiusTName);
    if (!tableExists(centralNodeTName)) createNetworkBufferCentralNodeTable(centralNodeTName);
    if (!tableExists(centralLinkTName)) createNetworkBufferCentralLinkTable(centralLinkTName);
    if (!tableExists(nodeTName)) createNetworkBufferNodeTable(nodeTName);
    if (!tableExists(linkTName)) createNetworkBufferLinkTable(linkTName);

    insertNetworkBufferRadius(bufferId, buffer.getRadius(), buffer.getDirection(), radiusTName);
    PointOnNet[] center = buffer.getCentralPoints();
    ArrayList nodes = new ArrayList(center.length);
    ArrayList links = new ArrayList(center.length);
    // Central points are split into node points and link points, which go to different tables.
    for (int i = 0; i < center.length; i++) {
      PointOnNet p = center[i];
      if (p.isNode()) {
        nodes.add(p);
      } else {
        links.add(p);
      }
    }
    if (nodes.size() > 0) {
      long[] nodeIds = new long[nodes.size()];
      for (int i = 0; i < nodes.size(); i++) {
        nodeIds[i] = ((PointOnNet)nodes.get(i)).getNodeId();
      }
      insertNetworkBufferCentralNodes(bufferId, nodeIds, centralNodeTName);
    }
    if (links.size() > 0) {
      PointOnNet[] points = (PointOnNet[])links.toArray(new PointOnNet[0]);
      insertNetworkBufferCentralLinks(bufferId, points, centralLinkTName);
    }
    // Each buffer node is stored with the first value of its cost array.
    LogicalNode[] nArr = buffer.getElements().getNodes();
    if (nArr != null) {
      LongHashMap map = new LongHashMap(nArr.length);// node id -> cost
      for (int i = 0; i < nArr.length; i++) {
        long nodeId = nArr[i].getId();
        map.put(nodeId, buffer.getNodeCosts(nodeId)[0]);
      }
      insertNetworkBufferNodes(bufferId, map, nodeTName);
    }
    // Link intervals are written last; a buffer without link intervals writes no link rows.
    insertNetworkBufferLinks(bufferId, buffer, linkTName);
  }

  private void createNetworkBufferRadiusTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      // Creates the radius table and then a primary key on BUFFER_ID, named from the table name
      // plus "PK".
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, RADIUS NUMBER, DIRECTION VARCHAR2(1) )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferCentralNodeTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      // Primary key on (BUFFER_ID, NODE_ID), plus an index on BUFFER_ID named from the table name
      // plus "ID".
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, NODE_ID NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferCentralLinkTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      // A link can be a centre more than once at different percentages, which the three-column key
      // allows.
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, LINK_ID NUMBER, PERCENTAGE NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, LINK_ID, PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferNodeTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      // One row per node in the buffer, with its cost; the key is (BUFFER_ID, NODE_ID).
      String sqlStr = "create table " + tableName +
                      " ( BUFFER_ID NUMBER, NODE_ID NUMBER, COST NUMBER )";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void createNetworkBufferLinkTable(String tableName) throws LODNetworkException {
    CallableStatement cstmt = null;
    try {
      // One row per covered link interval, keyed by buffer, link and both interval ends.
      String sqlStr = new StringBuilder()
                      .append("create table ")
                      .append(tableName)
                      .append(" ( BUFFER_ID NUMBER, LINK_ID NUMBER, ")
                      .append(" START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, ")
                      .append(" START_COST NUMBER, END_COST NUMBER )")
                      .toString();
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "alter table " + tableName + " add constraint " + tableName + 
               "PK primary key ( BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
      sqlStr = "create index " + tableName + "ID on " + tableName +
               " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
    }
  }

  private void insertNetworkBufferRadius(long bufferId, double radius, int direction, String tableName)
      throws LODNetworkException {
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try {
      // Auto-commit is switched off for the insert and restored in the finally block.
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = new StringBuilder()
                      .append("insert into ")
                      .append(tableName)
                      .append(" (BUFFER_ID, RADIUS, DIRECTION) ")
                      .append(" values (?, ?, ?)")
                      .toString();
      logger.debug("SQL String 1: " + sqlStr +
                   "[" + bufferId + ", " + radius + "]", "LODNetworkAdaptorSDO", 
                   "insertNetworkBufferRadius");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.setLong(1, bufferId);
      cstmt.setDouble(2, radius);
      // direction 2 is stored as "B", any other as "F"
      String v = "F";
      if (direction == 2) {
        v = "B";
      }
      cstmt.setString(3, v);
      cstmt.execute();
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferCentralNodes(long bufferId, long[] arr, String tableName)
      throws LODNetworkException {
    // Rows are sent in batches of 500, and a trailing partial batch is sent after the loop.
    final int batch_no = 500;
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try { 
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, NODE_ID) values (?, ?)";
      logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", 
                   "insertNetworkBufferCentralNodes");
      cstmt = conn.prepareCall(sqlStr);
      for (int i = 0; i < arr.length; i++) {
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, arr[i]);
        cstmt.addBatch();
        if ((i+1) % batch_no == 0) {
          cstmt.executeBatch();
        }
      }
      if (arr.length % batch_no != 0) {
        cstmt.executeBatch();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferCentralLinks(long bufferId, PointOnNet[] arr,
                                               String tableName)
      throws LODNetworkException {
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, LINK_ID, PERCENTAGE) values (?, ?, ?)";
      cstmt = conn.prepareCall(sqlStr);
      // One execute per row, without batching.
      for (int i = 0; i < arr.length; i++) {
        PointOnNet p = arr[i];
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, p.getLinkId());
        cstmt.setDouble(3, p.getPercentage());
        cstmt.execute();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferNodes(long bufferId,
                                        LongHashMap<Double> map, String tableName) 
      throws LODNetworkException {
    CallableStatement cstmt = null;
    boolean autoCommit = false;
    try {
      autoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      String sqlStr = "insert into " + tableName +
                      " (BUFFER_ID, NODE_ID, COST) values (?, ?, ?)";
      cstmt = conn.prepareCall(sqlStr);
      // The map's keys are the node ids, and each value is the cost stored for that node.
      long[] keys = map.keys();
      for (int i = 0; i < keys.length; i++) {
        long node = keys[i];
        double cost = map.get(node).doubleValue();
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, node);
        cstmt.setDouble(3, cost);
        cstmt.execute();
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeStatement(cstmt);
      setAutoCommit(conn, autoCommit);
    }
  }

  private void insertNetworkBufferLinks(long bufferId, NetworkBuffer buffer, String tableName)
                                        throws LODNetworkException {
    // Each link can cover several intervals, and one row is written per interval with its start
    // and end percentages and the costs at those ends.
    NetworkBuffer.LinkIntervals[] intervals = buffer.getElements().getLinkIntervals(); 
    if (intervals != null) {
      CallableStatement cstmt = null;
      boolean autoCommit = false;
      try {
        autoCommit = getAutoCommit(conn);
        conn.setAutoCommit(false);
        String sqlStr = new StringBuilder()
                        .append("insert into ")
                        .append(tableName)
                        .append(" (BUFFER_ID, LINK_ID, START_PERCENTAGE, END_PERCENTAGE, START_COST, END_COST) ")
                        .append(" values (?, ?, ?, ?, ?, ?)")
                        .toString();
        cstmt = conn.prepareCall(sqlStr);
        for (int i = 0; i < intervals.length; i++) {
          NetworkBuffer.LinkIntervals arr = intervals[i];
          long linkId = arr.getLink().getId();
          NetworkBuffer.DoubleInterval[] di = arr.getIntervals();
          for (int j = 0; j < di.length; j++) {
            NetworkBuffer.DoubleInterval dObj = di[j];
            double startPercentage = dObj.getStart();
            double endPercentage = dObj.getEnd();
            // Only the first cost interval returned for the interval is stored.
            NetworkBuffer.DoubleInterval[] cost = buffer.getLinkIntervalCosts(linkId, dObj);
            double startCost = cost[0].getStart();
            double endCost = cost[0].getEnd();
            cstmt.setLong(1, bufferId);
            cstmt.setLong(2, linkId);
            cstmt.setDouble(3, startPercentage);
            cstmt.setDouble(4, endPercentage);
            cstmt.setDouble(5, startCost);
            cstmt.setDouble(6, endCost);
            cstmt.execute();
          }
        }
      } catch (Exception ex) {
        logger.error(ex);
        throw new LODNetworkException(ex);
      } finally {
        closeStatement(cstmt);
        setAutoCommit(conn, autoCommit);
      }
    }
  }
                 
  public NetworkBuffer readNetworkBuffer(long bufferId) throws LODNetworkException {
    String curTName = trimTail(metadata.getName(), 21);
    String radiusTName = curTName + "_NBR$";
    String centralNodeTName = curTName + "_NBCN$";
    String centralLinkTName = curTName + "_NBCL$";
    String nodeTName = curTName + "_NBN$";
    String linkTName = curTName + "_NBL$";

    // The radius row provides the radius and direction the buffer is rebuilt with.
    BufferDescription desc = readNetworkBufferRadius(bufferId, radiusTName);
    // Central points and covered elements are added to this buffer in the steps below.
    NetworkBuffer buffer = new NetworkBuffer(desc.radius, desc.direction);
    long[] nodes = readNetworkBufferCentralNodes(bufferId, centralNodeTName);
    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++) {
        buffer.addCentralPoint(new PointOnNet(nodes[i]));
      }
    }
    PointOnNet[] links = readNetworkBufferCentralLinks(bufferId, centralLinkTName);
    if (links != null) {
      for (int i = 0; i < links.length; i++) {
        buffer.addCentralPoint(links[i]);
      }
    }
    // Nodes and links are read back with their costs and attached to the buffer.
    readNetworkBufferNodes(bufferId, nodeTName, buffer, metadata);
    readNetworkBufferLinks(bufferId, linkTName, buffer, metadata);
    return buffer;
  }
  
  private BufferDescription readNetworkBufferRadius(long bufferId, String tableName) throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    BufferDescription desc = null;
    try {
      String sqlStr = "select radius, direction from " +
                      tableName + " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        double radius = rs.getDouble(1);
        String dir = rs.getString(2);
        // "B" maps back to direction 2 and anything else to 1, the inverse of
        // insertNetworkBufferRadius for directions 1 and 2.
        int d = 1;
        if ("B".equalsIgnoreCase(dir)) {
          d = 2;
        }
        desc = new BufferDescription(radius, d);
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return desc;
  }

  private long[] readNetworkBufferCentralNodes(long bufferId, String tableName) throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    long[] arr = null;
    try {
      String sqlStr = "select NODE_ID from " + tableName +
                      " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      ArrayList list = new ArrayList();
      while (rs.next()) {
        list.add(rs.getLong(1));
      }
      int len = list.size();
      // No rows gives null, which readNetworkBuffer checks before adding points.
      if (len > 0) {
        arr = new long[len];
        for (int i = 0; i < len; i++) {
          arr[i] = ((Long)list.get(i)).longValue();
        }
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }       
    return arr;
  }
  
  private PointOnNet[] readNetworkBufferCentralLinks(long bufferId, String tableName)
                                                     throws LODNetworkException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PointOnNet[] arr = null;
    try {
      String sqlStr = "select LINK_ID, PERCENTAGE from " + tableName +
                      " where BUFFER_ID = ?";
      pstmt = conn.prepareStatement(sqlStr);
      pstmt.setLong(1, bufferId);
      rs = pstmt.executeQuery();
      ArrayList list = new ArrayList();
      while (rs.next()) {
        // Each row becomes a point on a link at the stored percentage.
        list.add(new PointOnNet(rs.getLong(1), rs.getDouble(2)));
      }
      int len = list.size();
      if (len > 0) {
        arr = new PointOnNet[len];
        for (int i = 0; i < len; i++) {
          arr[i] = (PointOnNet)list.get(i);
        }
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return arr;
  }

    private void readNetworkBufferNodes(long bufferId, String nbnTableName, NetworkBuffer networkBuffer, NetworkMetadata metadata) throws LODNetworkException {
        // Step 1: read data from the NBN table
        PreparedStatement ps = null;

        ResultSet rs = null;
        LongHashMap nodeCostMap = new LongHashMap();

        try {
            String sql = "select NODE_ID, COST from " + nbnTableName + " where BUFFER_ID = ?";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, bufferId);

            rs = ps.executeQuery();

            // The cost is kept per node id for the lookup after the nodes are read.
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

        // Nodes are read without user data, and each is added with its stored cost as a
        // one-element cost array.
        LogicalNode[] logicalNodes = readLogicalNodes(nodeCostMap.keys(), (LODUserDataIO[]) null);

        // Step 3: construct the return buffer
        for (int i = 0; i < logicalNodes.length; i++) {
            LogicalNode node = logicalNodes[i];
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

            // No rows leaves intervalCosts null, and the method returns without reading links.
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

        // Link ids are deduplicated before reading, since one link can have several interval rows.
        LongHashSet linkIdSet = new LongHashSet(intervalCosts.length);

        for (int i = 0; i < intervalCosts.length; i++)
            linkIdSet.add(intervalCosts[i].linkId);

        // Links are read without user data and then indexed by id for the interval loop.
        LogicalLink[] logicalLinks = readLogicalLinks(linkIdSet.toArray(), (LODUserDataIO[]) null);

        LongHashMap linkMap = new LongHashMap(logicalLinks.length);

        for (int i = 0; i < logicalLinks.length; i++)
            linkMap.put(logicalLinks[i].getId(), logicalLinks[i]);

        // Step 3: construct the return buffer
        for (int i = 0; i < intervalCosts.length; i++) {
            LinkIntervalCost intervalCost = intervalCosts[i];
            LogicalLink logicalLink = (LogicalLink) linkMap.get(intervalCost.linkId);

            double costPerUnitLength_f = 0;

            // The cost per unit of percentage is the cost change over the percentage change. From
            // 0.2 at cost 10 to 0.6 at cost 30 this gives (30-10)/(0.6-0.2) = 50.
            double denominator = intervalCost.endCost - intervalCost.startCost;
            double numerator = intervalCost.endPercentage - intervalCost.startPercentage;

            double[] costPerUnitLength_startToEnd = null;
            double[] costPerUnitLength_endToStart = null;

            costPerUnitLength_f = denominator/numerator;

            // An interval with increasing percentage is stored as a start-to-end rate. A
            // decreasing one is stored end-to-start with the sign flipped, so 0.6→0.2 with costs
            // 10→30 gives -(-50) = 50.
            if (intervalCost.startPercentage <= intervalCost.endPercentage) {
                costPerUnitLength_startToEnd = new double[1];
                costPerUnitLength_startToEnd[0] = costPerUnitLength_f;
            } else {
                costPerUnitLength_endToStart = new double[1];
                costPerUnitLength_endToStart[0] = -costPerUnitLength_f;
            }

            NetworkBuffer.DoubleInterval[] di = new NetworkBuffer.DoubleInterval[1];
            // Each row becomes its own single-interval entry on the link.
            di[0] = new NetworkBuffer.DoubleInterval(intervalCost.startPercentage, intervalCost.endPercentage);

            networkBuffer.addLinkIntervals(new NetworkBuffer.LinkIntervals(logicalLink, di), costPerUnitLength_startToEnd, costPerUnitLength_endToStart);
        }
    }

    public void deleteNetworkBuffer(long bufferId) throws LODNetworkException {
        String networkName = trimTail(metadata.getName(), 21);

        String nbrTableName = networkName + "_NBR$";
        String nbclTableName = networkName + "_NBCL$";
        String nbcnTableName = networkName + "_NBCN$";
        String nblTableName = networkName + "_NBL$";
        String nbnTableName = networkName + "_NBN$";

        // Without the radius table no buffer was ever written, so nothing is deleted. Once it
        // exists the other four tables are deleted from without checking them.
        if (!tableExists(nbrTableName)) {
            // NBR table does not exist
            return;
        }

        // The NBR table is cleaned up last
        deleteNetworkBuffer(bufferId, nbnTableName);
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

    private Calendar getLastUpdateTime(String partitionBlobTableName){
        // always return timestamp of 0 (0 on 01/01/1970)
        Calendar lastUpdateTime = Calendar.getInstance();
        // Incremental generation therefore asks for every change recorded since the epoch.
        lastUpdateTime.setTimeInMillis(0);
        return lastUpdateTime;
    }

    public void generatePartitionBlobs(boolean loadDependencies, boolean flushEveryPartition, boolean incremental) throws LODNetworkException {
        // The one-element array {0} is passed below as the user data category selection of the
        // reads.
        int[] returnFileStoreQuality = new int[1];
        returnFileStoreQuality[0] = 0;

        // Every link level from 1 up to the highest is generated in turn.
        int maxLinkLevel = readMaximumLinkLevel();

        if (!incremental) {
            for (int linkLevel = 1; linkLevel <= maxLinkLevel; linkLevel++) {
                int[] partitionIds = readPartitionIds(linkLevel);

                // A level without partitions is written as one blob for partition 0, the whole
                // network.
                if (partitionIds == null || partitionIds.length == 0)
                {
                    logger.info("0. Generating BLOB for partition 0 - the entire network");
                    generatePartitionBlob(0, linkLevel, loadDependencies, false);
                } else {
                    for (int i = 0; i < partitionIds.length; i++) {
                        logger.info(i + ". Generating BLOB for link level " + linkLevel + ", partition " + partitionIds[i]);
                        generatePartitionBlob(partitionIds[i], linkLevel, loadDependencies, false);

                        // With flushEveryPartition each blob is committed right after it is
                        // written.
                        if (flushEveryPartition)
                            commit();
                    }
                }
            }
        } else {
            String partitionBlobTableName = metadata.getPartitionBlobTableName(true);

            Calendar lastUpdateTime = getLastUpdateTime(partitionBlobTableName);
            // Updates for all levels are read at once and applied level by level.
            NetworkUpdate[] networkUpdates = readNetworkUpdates(lastUpdateTime, returnFileStoreQuality);

            for (int linkLevel = 1; linkLevel <= maxLinkLevel; linkLevel++){

                NetworkUpdate networkUpdate = networkUpdates[linkLevel - 1];

                int[] partitionIds = networkUpdate.getUpdatedPartitionIds();

                if (partitionIds == null || partitionIds.length <= 0)
                    continue;

                for (int i = 0; i < partitionIds.length; i++) {
                    PartitionUpdate partitionUpdate = networkUpdate.getPartitionUpdate(partitionIds[i]);

                    if (partitionUpdate == null)
                        continue;

                    // The current partition is read from its existing blob, the changes are
                    // applied, and the blob is rewritten.
                    LogicalPartition logicalPartition = readLogicalPartition(partitionIds[i], linkLevel, returnFileStoreQuality, true);

                    if (logicalPartition == null)  {
                        logicalPartition = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionIds[i]);
                    }

                    // update applies the additions, deletions and changes recorded for this
                    // partition.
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
            // A full rebuild of every partition at this level.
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

            // Incremental mode reads only the changes of this level.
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
            // A full rebuild reads the partition from the node and link tables, not from the blob.
            logicalPartition = readLogicalPartition(partitionId, linkLevel, returnFileStoreQuality, false);
        } else {
            String partitionBlobTableName = metadata.getPartitionBlobTableName(true);

            Calendar lastUpdateTime = getLastUpdateTime(partitionBlobTableName);

            // All changes of the level are read even though only one partition is needed.
            NetworkUpdate networkUpdate = readNetworkUpdate(linkLevel, lastUpdateTime, returnFileStoreQuality);

            PartitionUpdate partitionUpdate = networkUpdate.getPartitionUpdate(partitionId);

            // A partition without changes keeps its current blob.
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

        // Nothing is written when no partition could be built.
        if (logicalPartition == null)
            return;

        writePartitionBlobEntry(logicalPartition, linkLevel, loadDependencies);
    }

    private void writePartitionBlobEntry(LogicalPartition logicalPartition, int linkLevel, boolean loadDependencies) throws LODNetworkException {
        int partitionId = logicalPartition.getPartitionId();

        // Opening the stream also creates the row if needed and keeps auto-commit off until the
        // stream is closed.
        OutputStream out = openPartitionBlobOutputStream(partitionId, linkLevel);

        // The translator writes the partition into the stream and returns a flag, which is stored
        // as USER_DATA_INCLUDED.
        boolean needDependencies = partitionBlobTranslator.partitionToBlob(logicalPartition, out, loadDependencies);

        try {
            // Closing the stream restores auto-commit; a close failure is only logged.
            out.close();
        } catch (IOException e) {
            logger.error(e);
        }

        // The counts are recorded after the content, on the same row.
        updatePartitionBlobInfo(partitionId, linkLevel, logicalPartition.getNumberOfInternalNodes(),
                logicalPartition.getNumberOfExternalNodes(), logicalPartition.getNumberOfInternalLinks(),
                logicalPartition.getNumberOfBoundaryLinks(), logicalPartition.getNumberOfIncomingLinks(),
                logicalPartition.getNumberOfOutgoingLinks(), needDependencies);
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    public void saveConnectedComponents(OrderedLongSet[] components, int linkLevel) throws LODNetworkException {
        for(int i = 0; i < components.length; i++){
            // Component ids are assigned from 1 in array order, so components[0] becomes component
            // 1.
            long[] tempNodeIds = components[i].toArray();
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
            conn.setAutoCommit(false);

            String componentTable = metadata.getComponentTableName(true);
            // Each node is inserted with the component id and link level.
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
                // Rows are sent every 500, and the trailing partial batch after the loop.
                if((i+1) % BATCH_SIZE == 0) ps.executeBatch();
            }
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

            // The ids are written into the SQL text. EMPTY_BLOB() provides a locator that can be
            // written later, and the count columns are left for updatePartitionBlobInfo.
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
            // FOR UPDATE locks the row so that the blob can be written through the returned
            // locator.
            sql = "SELECT BLOB FROM " + blobTable +
            " WHERE PARTITION_ID = ?  AND LINK_LEVEL = ? FOR UPDATE";

            logger.debug("Query String: " + sql + " [" + partitionId + "]", "LODNetworkAdaptorSDO", "readPartitionBlobForUpdate");

            pst = conn.prepareStatement(sql);
            pst.setInt(1, partitionId);
            pst.setInt(2, linkLevel);

            rs = pst.executeQuery();

            // Returns null when no row matches.
            if (rs.next())
                blob = rs.getBlob(1);
        } catch (Exception ex) {
            handleException(ex, conn);
        } finally {
            closeResultSet(rs);
            closeStatement(pst);
            // openPartitionBlobOutputStream switches auto-commit off before calling this, so the
            // mode restored here is off and the row lock is kept.
            setAutoCommit(conn, autoCommitMode);
        }

        return blob;
    }

    public long getNextId() throws LODNetworkException {
        String sql;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {

            // Ids for paths, sub paths and buffers all come from this one database sequence.
            sql = "SELECT " + "mdsys.sdo_ndm_id_seq.nextval" +
                    " FROM DUAL";

            pst = conn.prepareStatement(sql);

            logger.debug("Query String: " + sql, "NetworkIOImpl", "getNextId");

            rs = pst.executeQuery();
            rs.next();

            return rs.getLong(1);
        } catch (Exception ex) {
            handleException(ex, null);
        } finally {
            closeResultSet(rs);
            closeStatement(pst);
        }

        return -1;
    }

    ///// For generating temporal node and link ids
    public long getNextTmpNodeId() {
        // Returns the current value, then increments it.
        return tmpNodeId++;
    }

    public long getNextTmpLinkId() {
        return tmpLinkId++;
    }

    /**
     * Nothing is cached in this class, so there is nothing to clear.
     */
    public void clearCache() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Convenience methods

    private static void readGeomUserData(String tableName, LongHashMap<JGeometry> returnNodeLinkGeomMap, LODUserDataIO userDataIO, int columnIndex) {
        // Replaces each id's geometry with column columnIndex of its user data, matched by
        // position. Entries without user data keep their previous value.
        long[] elementIds = returnNodeLinkGeomMap.keys();
        UserData[] userDatas = userDataIO.readUserData(tableName, elementIds);

        for (int i = 0; i < userDatas.length; i++) {
            UserData userData = userDatas[i];

            if (userData != null)
                returnNodeLinkGeomMap.put(elementIds[i], (JGeometry) userData.get(columnIndex));
        }
    }

    /**
     * A null input gives null and an empty string gives an empty array.
     */
    private static String[] splitString(String toBeSplit, String delimeter) {
        if (toBeSplit == null)
            return null;

        if (toBeSplit.length() == 0)
            return new String[0];

        ArrayList al = new ArrayList();
        // StringTokenizer treats each character of delimeter as a separator and skips empty
        // tokens, so "A..B" gives {A, B}.
        StringTokenizer st = new StringTokenizer(toBeSplit, delimeter);
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            al.add(nextToken);
        }

        return (String[]) al.toArray(new String[0]);
    }

    /**
     * Keeps the first size characters: trimTail("ABCDEF", 4) is "ABCD". Shorter strings and null
     * come back unchanged.
     */
    public static String trimTail(String toBeTrimmed, int size) {
        if (toBeTrimmed != null && toBeTrimmed.length() > size)
            return toBeTrimmed.substring(0, size);
        else
            return toBeTrimmed;
    }

    /**
     * Keeps the last size characters: trimHead("ABCDEF", 4) is "CDEF". Shorter strings and null
     * come back unchanged.
     */
    public static String trimHead(String toBeTrimmed, int size) {
        if (toBeTrimmed != null && toBeTrimmed.length() > size)
            return toBeTrimmed.substring(toBeTrimmed.length() - size);
        else
            return toBeTrimmed;
    }

    ///// Convenience methods for closing a database statement, resultset, or connection object

    protected static void closeStatement(Statement statement) {
        // Null is accepted and close errors are ignored, so this can run in any finally block.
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

    protected static void handleException(Exception ex, Connection conn) throws LODNetworkException {
        // Always ends by throwing, so a call to this never returns normally. Read-only callers
        // pass a null connection and get no rollback.
        logger.error(ex);

        // A rollback failure is only logged, so the original exception is the one thrown.
        if (conn != null) {
            try {
                conn.rollback();
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }

        // The original exception is wrapped as the cause.
        throw new LODNetworkException(ex);
    }

    /**
     * Returns false for a null connection or when the mode cannot be read. Callers later restore
     * this value, so such a failure leaves auto-commit off.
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

    /**
     * Errors are logged and ignored, so this can run in finally blocks after the real work has
     * failed.
     */
    private static void setAutoCommit(Connection conn, boolean autoCommit) {
        if (conn != null) {
            try {
                conn.setAutoCommit(autoCommit);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    /**
     * One row of the buffer link table: an interval of a link given in percentages, with the costs
     * at its two ends.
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
