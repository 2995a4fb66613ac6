/*
 * Reads and writes per-object user data for the nodes, links, paths and subpaths of a network,
 * where each data item is a column in that object type's table. The read path maps a table-type
 * name to a type code, keeps only the category's metadata data names that are real table columns,
 * selects those columns for the requested ids, and turns each row into a UserData ordered by the
 * ids. The write path does the same column matching, then runs one UPDATE per object through
 * Oracle statement batching. The partition methods apply both paths to a LogicalPartition's nodes
 * and links and record the category as handled. Every path uses the shared conn, metadata and
 * categoryId fields, so init or the three-argument constructor must run first.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * This implementation reads and writes user data in the <i>SDO Network Data Model</i> schema.
 *
 */
public class LODUserDataIOSDO implements LODUserDataIO
{
  /**
   * Shared by all instances. Most failures here are logged through it and turned into a null or
   * empty result rather than thrown.
   */
  private static final Logger logger = Logger.getLogger(LODUserDataIOSDO.class.getName());

  // Ids for different spatial objects
  protected static final int NODE_TABLE_TYPE          = 1;
  protected static final int LINK_TABLE_TYPE          = 2;
  protected static final int PATH_TABLE_TYPE          = 3;
  protected static final int SUBPATH_TABLE_TYPE       = 4;
  
  /**
   * getNumberOfCategories reports this value plus one, so it always answers 1.
   */
  protected static final int USER_DATA_CATEGORY_DEFAULT         = 0;
  
  /**
   * Passed to setExecuteBatch in writeUserData. The driver queues executeUpdate calls until this
   * many are pending, and sendBatch then flushes the rest.
   */
  protected static final int BATCH_SIZE                         = 100;

  /**
   * Null until init runs. With metadata unset, each read or write fails on its first metadata
   * call; that exception is not an SQLException, so it is only logged and nothing is returned or
   * written.
   */
  protected Connection conn;
  protected NetworkMetadata metadata;
  /**
   * Chooses which category's data names and index maps every read and write uses. It stays -1 when
   * only the no-argument constructor has run.
   */
  protected int categoryId = -1;


  /**
   * Constructs a LODUserDataIOSDO object
   */
  public LODUserDataIOSDO()
  {
  }

  /**
   * Constructs a LODUserDataIOSDO object.
   * @param conn the database connection.
   * @param metadata the network metadata object.
   * @param categoryId the user data category.
   */
  public LODUserDataIOSDO(Connection conn, NetworkMetadata metadata, int categoryId)
  {
    // Delegates to init, so both ways of building an object set the same three fields.
    init(conn, metadata, categoryId);
  }

  /**
   * Reinitializes the instance variables in a LODUserDataIOSDO object.
   * @param conn the database connection.
   * @param metadata the network metadata object.
   * @param categoryId the user data category.
   */
  public void init(Connection conn, NetworkMetadata metadata,int categoryId)
  {
    // Only stores the references. No query or check runs until a read or write.
    this.conn = conn;
    this.metadata = metadata;
    this.categoryId = categoryId; 
  }

  /**
   * Matches the name case-insensitively, so "node" and "NODE" both give NODE_TABLE_TYPE. An
   * unknown name is logged and yields null, the same result as a type that has no user data.
   */
  public UserData[] readUserData(String userDataTableName, long[] ids)
  {
    
    if ("NODE".equalsIgnoreCase(userDataTableName))
    {
    return  readUserData(NODE_TABLE_TYPE,ids);
    }
    else if ("LINK".equalsIgnoreCase(userDataTableName))
    {
      return  readUserData(LINK_TABLE_TYPE,ids);
    }
    else if ("PATH".equalsIgnoreCase(userDataTableName))
    {
      return  readUserData(PATH_TABLE_TYPE,ids);
    }
    else if ("SUBPATH".equalsIgnoreCase(userDataTableName))
    {
      return  readUserData(SUBPATH_TABLE_TYPE,ids);
    }
    else
    {
      logger.error("Invalid user data table type " + userDataTableName + '\n' +
                   "  Valid user data table types are: " + "NODE" +
                   ", " + "LINK" + ", " + "PATH" + ", "
                   + "SUBPATH");
    }
    return null;
  }


  /**
   * Read many user data objects of the same type from persistent database.
   * @param tableType one of NODE_TABLE_TYPE, LINK_TABLE_TYPE, PATH_TABLE_TYPE, or
   * SUBPATH_TABLE_TYPE.
   * @param ids an array of ids for objects that are in the same category 
   */
  public UserData[] readUserData(int tableType, long[] ids)
  {
    // Stays null. It is returned only when a non-SQL exception is caught below.
    UserData[] userDatas = null;

    PreparedStatement stmt = null;
    ResultSet rset = null;

    try
    {
      UserDataMetadata uda_md = this.metadata.getUserDataMetadata();
      // A network without user data metadata yields null, and this is logged only at info level.
      if (uda_md == null)
      {
        logger.info("User data does not exist for network " + this.metadata.getName());
        return null;
      }

      String userDataTableName = null;
      HashSet ndm_schema_table_cols = null;
      String[] ndm_schema_uda_cols = null;
      String idColumnName = null;

      switch (tableType)
      {
          
      case NODE_TABLE_TYPE:
        // Each case collects the table name, the set of its real column names, the category's data
        // names for that type, and the id column to select and filter on.
        userDataTableName = this.metadata.getNodeGeomMetadata().getTableName(true); 
        
        ndm_schema_table_cols = getNDMSchemaInfo(conn, this.metadata, "NODE");
        ndm_schema_uda_cols = uda_md.getNodeDataNames(categoryId);
        
        idColumnName = "NODE_ID";
        break;
          
      case LINK_TABLE_TYPE:
        userDataTableName = this.metadata.getLinkGeomMetadata().getTableName(true); 
        
        ndm_schema_table_cols = getNDMSchemaInfo(conn, this.metadata, "LINK");
        ndm_schema_uda_cols = uda_md.getLinkDataNames(categoryId);
        
        idColumnName = "LINK_ID";
        break;
                  
      case PATH_TABLE_TYPE:
        userDataTableName = this.metadata.getPathGeomMetadata().getTableName(true); 
        
        ndm_schema_table_cols = getNDMSchemaInfo(conn, this.metadata, "PATH");
        ndm_schema_uda_cols = uda_md.getPathDataNames(categoryId);

        idColumnName = "PATH_ID";
        break;
          
      case SUBPATH_TABLE_TYPE:
        userDataTableName = this.metadata.getSubPathGeomMetadata().getTableName(true); 
        
        ndm_schema_table_cols = getNDMSchemaInfo(conn, this.metadata, "SUBPATH");
        ndm_schema_uda_cols = uda_md.getSubPathDataNames(categoryId);

        idColumnName = "SUBPATH_ID";
        break;
      default:
        logger.error("Invalid user data table type " + tableType);
        return null;
      }
      
      // Null names mean the current category defines no user data for this type.
      if (ndm_schema_uda_cols == null)
      {
        logger.info("User data of type " + tableType
            + " does not exist for network " + this.metadata.getName());
        return null;
      }
     

      // get the list of selected user data names from UDA info
      
      String[] selected_names = getCommonColumns(ndm_schema_uda_cols, ndm_schema_table_cols);

      // The id column comes first, so result column 1 is the id and column i+2 holds
      // selected_names[i]. The row conversion relies on this layout. For example, names {COST,
      // LABEL} on nodes give "NODE_ID, COST, LABEL".
      StringBuffer buffer = new StringBuffer();
      buffer.append(idColumnName);

     // build select list
      for (int i = 0; i < selected_names.length; i++)
        buffer
            .append(", ").append(selected_names [i]);
       
      String selectListString = buffer.toString();

      // The statement is built over the resolved table with this select list, keyed on
      // idColumnName and the requested ids.
      stmt = QueryUtility.prepareIDListStatement(conn,
          userDataTableName, "a", selectListString,
          idColumnName, ids, null, null);
      rset = stmt.executeQuery();
      // The conversion uses the instance's categoryId for the index map. The returned array is
      // parallel to ids.
      return  queryResultToUserDataArray(rset, tableType, 
                                          ids, selected_names, uda_md, categoryId); 
    }
    
    catch (Exception ex)
    {
      // SQL failures are rethrown unchecked. Any other failure is logged and falls through to
      // return null.
      logger.error(ex);
      if (ex instanceof SQLException)
        throw new RuntimeException(ex);
    }
    finally
    {
      // Closing the statement also closes its open result set under JDBC rules, so rset needs no
      // separate close.
      closeStmt(stmt);
    }

    return  userDatas;
  }

  /**
   * An unknown name is only logged, and nothing is written.
   */
  public void writeUserData(String userDataTableName, long[] ids, UserData[] uds)
  {
    
    if ("NODE".equalsIgnoreCase(userDataTableName))
    {
      writeUserData(NODE_TABLE_TYPE,ids,uds);
      return;
    }
    if ("LINK".equalsIgnoreCase(userDataTableName))
    {
       writeUserData(LINK_TABLE_TYPE,ids,uds);
       return;
    }
    if ("PATH".equalsIgnoreCase(userDataTableName))
    {
      writeUserData(PATH_TABLE_TYPE,ids,uds);
      return;
    }
    if ("SUBPATH".equalsIgnoreCase(userDataTableName))
    {
       writeUserData(SUBPATH_TABLE_TYPE,ids,uds);
       return;
    }
    logger.error("Invalid user data table type " + userDataTableName + '\n' +
    "  Valid user data table types are: " + "NODE" +
    ", " + "LINK" + ", " + "PATH" + ", "
    + "SUBPATH");

  }
  
  /**
   * Writes many user data objects of the same type to the persistent database.
   * @param tableType one of NODE_TABLE_TYPE, LINK_TABLE_TYPE, PATH_TABLE_TYPE, or
   * SUBPATH_TABLE_TYPE.
   * @param ids the ids of the objects to update
   * @param uds the user data to write, in the order of ids
   */
  private void writeUserData(int tableType, long[] ids, UserData[] uds) {
    
    // Passed to setExecuteBatch below.
    int batch_size = BATCH_SIZE;
    
    PreparedStatement stmt = null;

    try
    {
      String userDataTableName = null;
      String sqlstr = null;
      String[] selectedUserDataNames = null;
      HashSet ndmSchemaCols = null;
     
      // Without user data metadata the write is skipped with an info log.
      UserDataMetadata userDataMetadata = this.metadata.getUserDataMetadata();
      if (userDataMetadata == null)
      {
        logger.info("User data does not exist for network " + this.metadata.getName());
        return; 
      }
          
      int[] indices = null;

      switch (tableType)
      {
              
      case NODE_TABLE_TYPE:
        
        userDataTableName = this.metadata.getNodeGeomMetadata().getTableName(true); 
        ndmSchemaCols = getNDMSchemaInfo(conn, this.metadata, "NODE");
        selectedUserDataNames = userDataMetadata.getNodeDataNames(categoryId);
        break;
              
      case LINK_TABLE_TYPE:
        userDataTableName = this.metadata.getLinkGeomMetadata().getTableName(true); 
        ndmSchemaCols = getNDMSchemaInfo(conn, this.metadata, "LINK");
        selectedUserDataNames = userDataMetadata.getLinkDataNames(categoryId);
        break;
                      
      case PATH_TABLE_TYPE:
        userDataTableName = this.metadata.getPathGeomMetadata().getTableName(true); 
        ndmSchemaCols = getNDMSchemaInfo(conn, this.metadata, "PATH");
        selectedUserDataNames = userDataMetadata.getPathDataNames(categoryId);
        break;
              
      case SUBPATH_TABLE_TYPE:
        userDataTableName = this.metadata.getSubPathGeomMetadata().getTableName(true); 
        ndmSchemaCols = getNDMSchemaInfo(conn, this.metadata, "SUBPATH");
        selectedUserDataNames = userDataMetadata.getSubPathDataNames(categoryId);
        break;
      default:
        logger.error("Invalid user data table type " + tableType);
        return; 
      }
          
      // Null names mean this category defines no user data for the type, so nothing is written.
      if (selectedUserDataNames == null)
      {
        logger.info("User data of table type " + tableType
            + " does not exist for network " + this.metadata.getName());
        return;
      }
          
      // Keeps only names that exist as columns, upper-cased and in metadata order. From here on
      // these names drive the SET clause, the index lookup and the parameter order.
      selectedUserDataNames = getCommonColumns(selectedUserDataNames, ndmSchemaCols); 
          

      // indices[k] is the slot in a UserData that holds the value for selectedUserDataNames[k]. A
      // name with no entry in the index map makes the lookup throw, and the catch below logs it.
      indices = getUserDataIndexes(selectedUserDataNames, userDataMetadata,tableType,categoryId);

      // For example, names {COST, LABEL} on the node table give "UPDATE t SET COST = ? , LABEL = ?
      // WHERE NODE_ID = ?".
      sqlstr = sqlStringForUpdate(tableType, userDataTableName, selectedUserDataNames);
      
      logger.debug("Query String: "+ sqlstr, "LODUserDataIOSDO", "writeUserData");
      
      // The statement must be an OraclePreparedStatement for the batching calls. After
      // setParametersForUpdate queues one update per non-null UserData, sendBatch pushes out any
      // group smaller than BATCH_SIZE. No commit happens here.
      stmt = conn.prepareStatement(sqlstr);
      
      ((OraclePreparedStatement) stmt).setExecuteBatch(batch_size);
         
      setParametersForUpdate((OraclePreparedStatement) stmt, ids, uds, tableType, 
                              selectedUserDataNames, indices, userDataMetadata, 
                              conn);
      ((OraclePreparedStatement) stmt).sendBatch();

    }

    catch (Exception ex)
    {
      // Same policy as the read path: SQL errors propagate unchecked, and other errors are logged
      // only.
      logger.error(ex);
      if (ex instanceof SQLException)
        throw new RuntimeException(ex);
    }
    finally
    {
      closeStmt(stmt);
    }
  }
  
 

 
  /**
   * @param ndm_schema_uda_col_names
   * @param ndm_schema_table_cols
   * @return the upper-cased user data names that are also columns of the table
   */
  private static String[] getCommonColumns(String[] ndm_schema_uda_col_names,
      HashSet ndm_schema_table_cols) 
  {
    // Compares upper-cased data names against the column set. getColumnNames upper-cases that set
    // too, so the match ignores case. For example, {"Cost","Label"} against {"COST","NODE_ID"}
    // yields {"COST"}.
    int i;
    
    String dataType = null;
    
    String[] selected_names = null;
    
    ArrayList<String> inSchemaDataUDAnames = new ArrayList<String>();
    
    for (i = 0; i < ndm_schema_uda_col_names.length; i++)
    { 
     dataType = ndm_schema_uda_col_names[i].toUpperCase();
      
      if (ndm_schema_table_cols.contains( dataType)) 
         inSchemaDataUDAnames.add(dataType);
    }
    
    selected_names =  inSchemaDataUDAnames.toArray( new String[0]);
    
    return selected_names;
  }

  /**
   * Looks up, in the category's index map for the table type, the UserData slot of each selected
   * name, in the same order as the names. An unknown table type gives null.
   */
  private int[] getUserDataIndexes(String[] selected_names, UserDataMetadata metadata, int table_type, int category_id)
  {
    int i;
    
    int[] indices = new int[selected_names.length];
    Map userDataIndexMap = null;
             
    switch (table_type)
    {
     
      case NODE_TABLE_TYPE: 
        userDataIndexMap =  metadata.getNodeDataIndexMap(category_id);
        break;
        
      case LINK_TABLE_TYPE: 
        userDataIndexMap =  metadata.getLinkDataIndexMap(category_id);
        break;
        
      case PATH_TABLE_TYPE: 
        userDataIndexMap =  metadata.getPathDataIndexMap(category_id);
        break;
        
      case SUBPATH_TABLE_TYPE: 
        userDataIndexMap =  metadata.getSubPathDataIndexMap(category_id);
        break;
      default:
        logger.error("Invalid user data table type " + table_type);
        return null;
    }
    
    // The map values are Integers. A missing key makes the cast-and-unbox throw a
    // NullPointerException.
    for (i = 0; i < selected_names.length; i++)
      indices[i] =  ((Integer) userDataIndexMap.get( selected_names[i])).intValue();
    
    return indices;
  }
  
  /**
   * Returns the metadata's type string for one data name. setParametersForUpdate passes it through
   * getSQLType to choose a JDBC setter.
   */
  private static String getDataType(String dataName, int tableType, UserDataMetadata metadata)
  {
    switch(tableType)
    {
    case NODE_TABLE_TYPE:
      return metadata.getNodeDataType(dataName);
    case LINK_TABLE_TYPE:
      return metadata.getLinkDataType(dataName);
    case PATH_TABLE_TYPE:
      return metadata.getPathDataType(dataName);
    case SUBPATH_TABLE_TYPE:
      return metadata.getSubPathDataType(dataName);
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
  }

  /**
   * @param tableType
   * @param userDataTableName
   * @param selectedUserDataNames
   * @return
   * @throws LODNetworkException
   */
  private static String sqlStringBeforeInClause(int tableType,
                String userDataTableName, String[] selectedUserDataNames) throws LODNetworkException
  {
    // Builds a SELECT prefix such as "SELECT NODE_ID, A,B FROM t WHERE NODE_ID ", which
    // sqlStringInClause can complete. Empty or null names yield null. An unknown type is logged
    // and thrown as LODNetworkException.
    String returnedSqlString;
    
    if (selectedUserDataNames == null || selectedUserDataNames.length == 0)
    {
      returnedSqlString = null;
    }
    else
    {
      // Columns are joined by arrayToString with a bare comma.
      String columnListString = arrayToString(selectedUserDataNames, 0,
          selectedUserDataNames.length);
      switch (tableType)
      {
      case NODE_TABLE_TYPE:
        returnedSqlString = "SELECT NODE_ID, " + columnListString + 
                            " FROM " + userDataTableName + " WHERE NODE_ID ";
        break;
      case LINK_TABLE_TYPE:
        returnedSqlString = "SELECT LINK_ID, " + columnListString +
                            " FROM " + userDataTableName + " WHERE LINK_ID ";
        break;
      case PATH_TABLE_TYPE:
        returnedSqlString = "SELECT PATH_ID, " + columnListString + 
                            " FROM " + userDataTableName + " WHERE PATH_ID ";
        break;
      case SUBPATH_TABLE_TYPE:
        returnedSqlString = "SELECT SUB_PATH_ID, " + columnListString + 
                            " FROM " + userDataTableName + " WHERE SUB_PATH_ID ";
        break;
      default:
        String errorMsg = "Invalid user data table type " + tableType;
        logger.error(errorMsg);
        throw new LODNetworkException(errorMsg);
      }
    }

     return  returnedSqlString;
  }
  

  /**
   * @param ids
   * @param startIndex
   * @param length
   * @return
   */
  private static String sqlStringInClause(long[] ids,
                                                   int startIndex,
                                                   int length)
  {
    
    // Builds " IN (...)" from a slice of ids. For example, ids {7,8,9} with startIndex 1 and
    // length 2 give " IN (8,9)". Null or empty ids give null.
    String returnedSqlString;
    if (ids == null || ids.length == 0)
    {
      returnedSqlString = null;
    }
    else
    {
      String idCommaListString = arrayToString(ids, startIndex, length);
      returnedSqlString = " IN (" + idCommaListString + ")";
    }
    return  returnedSqlString;
  }

/**
 * Builds one UserData per requested id, with values placed by their index in the index map. The
 * category passed here selects the index map and can differ from the instance category.
 */
private static UserData[] queryResultToUserDataArray(ResultSet rst, int tableType,long[] ids,
                                                    String[] columnNames, UserDataMetadata userDataMetadata, int categoryId) throws Exception
{

  // Holds one UserData per returned row, keyed by the id in column 1, and sized to the number of
  // requested ids.
  LongHashMap<UserData> idUserDataHash = new LongHashMap<UserData>(ids.length);
    int i, nColumns;
    String dataType = null;

    Map uda_index_map = null;

    // The index map comes from the categoryId argument. It decides where each value lands in the
    // UserData.
    switch (tableType)
    {

    case NODE_TABLE_TYPE:
      uda_index_map = userDataMetadata.getNodeDataIndexMap(categoryId);
      break;

    case LINK_TABLE_TYPE:
      uda_index_map = userDataMetadata.getLinkDataIndexMap(categoryId);
      break;

    case PATH_TABLE_TYPE:
      uda_index_map = userDataMetadata.getPathDataIndexMap(categoryId);
      break;

    case SUBPATH_TABLE_TYPE:
      uda_index_map = userDataMetadata.getSubPathDataIndexMap(categoryId);
      break;
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }

    nColumns = columnNames.length;
    // With no selected columns the whole result is null rather than an array of null entries.
    if (nColumns == 0)
      return  null;

    Object[] uda_values = null;
    long id;
    int n_userDatas = 0;
    while (rst.next())
    {
      uda_values = new Object[nColumns];
      // Column 1 is always the id, and data value i is read from column i+2.
      id = rst.getLong(1);

      for (i = 0; i < columnNames.length; i++)
      {

        dataType = null;

        // The type is looked up again for every column of every row. An unknown table type makes
        // the whole conversion return null.
        switch (tableType)
        {

        case NODE_TABLE_TYPE:
          dataType = userDataMetadata.getNodeDataType(columnNames[i]);
          break;

        case LINK_TABLE_TYPE:
          dataType = userDataMetadata.getLinkDataType(columnNames[i]);
          break;

        case PATH_TABLE_TYPE:
          dataType = userDataMetadata.getPathDataType(columnNames[i]);
          break;

        case SUBPATH_TABLE_TYPE:
          dataType = userDataMetadata.getSubPathDataType(columnNames[i]);
          break;
        default:
          logger.error("Invalid user data table type " + tableType);
          return null;
        }

        // An unknown type leaves a null slot.
        if ("DATE".equalsIgnoreCase(dataType))
        {
          uda_values[i] = rst.getDate(i + 2);
        }
        else if ("INTEGER".equalsIgnoreCase(dataType))
        {
          // getInt returns 0 for SQL NULL, so wasNull restores null. The Date, Timestamp, String
          // and Object getters already return null themselves.
          uda_values[i] = new Integer(rst.getInt(i + 2));
          if (rst.wasNull())
            uda_values[i] = null;
        }
        else if ("NUMBER".equalsIgnoreCase(dataType))
        {
          uda_values[i] = new Double(rst.getDouble(i + 2));
          if (rst.wasNull())
            uda_values[i] = null;
        }
        else if ("OBJECT".equalsIgnoreCase(dataType))
        {
          uda_values[i] = rst.getObject(i + 2);
        }
        else if ("SDO_GEOMETRY"
            .equalsIgnoreCase(dataType))
        {
          // A geometry column comes back as a driver struct and is loaded into a JGeometry. SQL
          // NULL leaves the slot null.
          Object struct = rst.getObject(i + 2);
          if (struct != null)
            uda_values[i] = JGeometry.load(JDBCUtil
                .getOracleSTRUCT(struct));
        }
        else if ("TIMESTAMP".equalsIgnoreCase(dataType))
        {
          uda_values[i] = rst.getTimestamp(i + 2);
        }
        // This is a separate if, but a type string can equal only one of these names, so at most
        // one branch assigns the slot.
        if ("VARCHAR2".equalsIgnoreCase(dataType))
        {
          uda_values[i] =rst.getString(i + 2);
        }

      }

      // The array is sized to the whole index map, so names that were not selected keep null
      // slots. For example, map {A:0,B:1,C:2} with selected {A,C} gives [a, null, c].
      Object[] all_values = new Object[uda_index_map.size()];
      for (i = 0; i < nColumns; i++)
        all_values[((Integer) uda_index_map.get(columnNames[i])).intValue()] = uda_values[i];
      UserData userData = new UserDataImpl(all_values);

      idUserDataHash.put(id , userData);
      n_userDatas++;

    }

    //return userData array corresponding to ids[] order; ids without a row get null
    UserData[] userData = new UserData[ids.length];
    // Result entries follow the order of ids. Any id with no returned row gets null.
    int index;
    for (i = 0; i < ids.length; i ++)
    {
      index = i;
      userData[i] = idUserDataHash.get(ids[index]);
    }
    
    return userData;
  }


  /**
   * Converts query results into per-id maps of user data name to value.
   * @param userData output array, filled from startIndex for at most length entries
   * @param tableType one of NODE_TABLE_TYPE, LINK_TABLE_TYPE, PATH_TABLE_TYPE, or
   * SUBPATH_TABLE_TYPE.
   */
  private static void queryResultToUserDataArray(Map<String, Object>[] userData, 
      ResultSet rst, int tableType,
      String[] columnNames, 
      UserDataMetadata userDataMetadata, 
      long[] ids, int startIndex, int length) throws LODNetworkException
  {

    // Like the UserData variant, but each row becomes a map from column name to value, so no index
    // map is used. Only entries from startIndex up to startIndex+length, bounded by ids.length,
    // are written into the caller's array.
    try
    {
      LongHashMap<Map<String, Object>> idUserDataHash = new LongHashMap<Map<String, Object>>(ids.length);
      
      int i;
      String dataType = null;
        
      
      long id;


      while (rst.next())
      {

        id = rst.getLong(1);
      
        Map<String, Object> rowData = new HashMap<String, Object>();
  
        // i is the result column number, starting at 2 because column 1 is the id. i-2 indexes
        // columnNames.
        for (i = 2; i < columnNames.length + 2; i++)
        {
  
          dataType = null;
  
          switch (tableType)
          {
  
          case NODE_TABLE_TYPE:
            dataType = userDataMetadata.getNodeDataType(columnNames[i-2]);
            break;
  
          case LINK_TABLE_TYPE:
            dataType = userDataMetadata.getLinkDataType(columnNames[i-2]);
            break;
  
          case PATH_TABLE_TYPE:
            dataType = userDataMetadata.getPathDataType(columnNames[i-2]);
            break;
  
          case SUBPATH_TABLE_TYPE:
            dataType = userDataMetadata.getSubPathDataType(columnNames[i-2]);
            break;
          default:
            logger.error("Invalid user data table type " + tableType);
            String errorMsg = "Invalid user data table type " + tableType;
            throw new LODNetworkException(errorMsg);
          }
  
          if ("VARCHAR2".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2],rst.getString(i));
          }
          else if ("SDO_GEOMETRY".equalsIgnoreCase(dataType))
          {
            Object struct = rst.getObject(i);
            // A null geometry adds no key for that column, rather than a key with a null value.
            if (struct != null)
              rowData.put(columnNames[i-2], JGeometry.load(JDBCUtil.getOracleSTRUCT(struct)));
          }
          else if ("INTEGER".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2],new Integer(rst.getInt(i)));
          }
          else if ("NUMBER".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2],new Double(rst.getDouble(i)));
          }
          else if ("DATE".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2], null);
          }
          else if ("TIMESTAMP".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2], null);
          }
          else if ("OBJECT".equalsIgnoreCase(dataType))
          {
            rowData.put(columnNames[i-2], rst.getObject(i));
          }
        }
        idUserDataHash.put(id, rowData);
      }
      
      int index;
      // For example, startIndex 2 and length 5 with 4 ids fill only entries 2 and 3.
      for (i = startIndex; i < startIndex + length && i < ids.length; i ++)
      {
        index = i;
        userData[i] = idUserDataHash.get(ids[index]);
      }

    }
    catch (Exception ex)
    {
      logger.error(ex);
      // Every failure, including the invalid-type LODNetworkException thrown above, leaves here
      // wrapped in a new LODNetworkException.
      throw new LODNetworkException(ex);
    }

  }


  /**
   * @param tableType
   * @param userDataTableName
   * @param selectedUserDataNames
   * @return
   */
  private static String sqlStringForUpdate(int tableType, String userDataTableName,
      String[] selectedUserDataNames)
  {
    StringBuffer buffer = new StringBuffer("UPDATE " 
        + userDataTableName + " SET ");
    
    // With no names the statement would read "UPDATE t SET WHERE ...", which the database rejects;
    // the caller logs the failure and rethrows it.
    if (selectedUserDataNames.length > 0)
    {
      buffer.append(selectedUserDataNames[0]).append(" = ? ");
      
      for (int i = 1; i < selectedUserDataNames.length; i++)
        buffer.append(", ").append(selectedUserDataNames[i]).append(" = ? ");
    }
    
    // The id placeholder comes last, so setParametersForUpdate binds the id at index names.length
    // + 1. An unknown table type returns null instead of a statement.
    buffer.append("WHERE ");

    switch (tableType)
    {
    case NODE_TABLE_TYPE:
      buffer.append("NODE_ID = ?");
      break;
    case LINK_TABLE_TYPE:
      buffer.append("LINK_ID = ?");
      break;
    case PATH_TABLE_TYPE:
      buffer.append("PATH_ID = ?");
      break;
    case SUBPATH_TABLE_TYPE:
      buffer.append("SUBPATH_ID = ?");
      break;
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
    return  buffer.toString();
  }
  
  private static void setParametersForUpdate(OraclePreparedStatement stmt, long[] ids, 
      UserData[] userDatas, int tableType, String[] names, int[] indices, 
      UserDataMetadata metadata, Connection conn) 
      throws SQLException, LODNetworkException
  {
    // Binds one update per id. Value placeholders 1..names.length follow the order of names, and
    // the id goes last. ids and userDatas must be parallel arrays of the same length.
    int i, j;
    String name = null;
    String dataType = null;
    Object value = null;
    int sqlType;
    
    for (i = 0; i < ids.length; i ++)
    {
      UserData userData = userDatas[i];
      // A null UserData skips the object, so its row keeps its stored values.
      if (userData == null)
      {
        continue;
      }
  
      for (j = 1; j < names.length + 1; j++)
      { 
        name = names[j-1];
        value = userData.get(indices[j - 1]);
        dataType = getDataType(name, tableType, metadata);
        // getSQLType gives -1 for an unrecognized type string. A null value of that type still
        // goes to setNull, while a non-null value reaches the default branch and throws.
        sqlType = getSQLType(dataType);
        if (value == null)
        {
          // A null geometry must name its object type, because STRUCT alone does not identify it.
          if (sqlType == Types.STRUCT)
          {
            stmt.setNull(j, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          }
          else
          {
            stmt.setNull(j, sqlType);
          }
        }
        else
        {
          switch (sqlType)
          {
          // Each cast expects the Java type the read path produces: Integer for INTEGER, Double
          // for NUMBER, String, Date, Timestamp, or JGeometry. A mismatch throws
          // ClassCastException, which writeUserData logs.
          case Types.INTEGER:
            stmt.setInt(j, ((Integer)value).intValue());
            break;
          case Types.DOUBLE:
            stmt.setDouble(j, ((Double)value).doubleValue());
            break;
          case Types.VARCHAR:
            stmt.setString(j, (String)value);
            break;
          case Types.DATE:
            stmt.setDate(j, (Date)value);
            break;
          case Types.TIMESTAMP:
            stmt.setTimestamp(j, (Timestamp)value);
            break;
          case Types.JAVA_OBJECT:
            stmt.setObject(j, value);
            break;
          case Types.STRUCT:
            // The geometry is converted with the same connection that runs the update.
            stmt.setObject(j, JGeometry.store((JGeometry) value, conn));
            break;
          default:
            logger.error("Unsupported user data type " + dataType);
            throw new LODNetworkException("Unsupported user data type " + dataType);
          }
        }
      }
      stmt.setLong(names.length + 1, ids[i]);
      // With Oracle batching enabled, this queues the update, and the driver sends queued updates
      // in groups of BATCH_SIZE.
      stmt.executeUpdate();
    }
    
  }

  
  /**
   * Close errors are ignored, so cleanup in a finally block cannot replace the exception already
   * in flight.
   */
  protected void closeStmt(Statement stmt)
  {
    if (stmt != null)
    {
      try { stmt.close(); }
      catch (Exception e) {}
     }
   }

  /**
   * Maps a metadata type string to the JDBC type code that picks a setter. NUMBER maps to DOUBLE,
   * matching the Double values the read path produces. dataType must be non-null.
   */
  private static int getSQLType(String dataType)
  {
    if (dataType.equalsIgnoreCase("INTEGER"))
      return Types.INTEGER ;
    if (dataType.equalsIgnoreCase("NUMBER"))
      return Types.DOUBLE ;
    if (dataType.equalsIgnoreCase("VARCHAR2"))
      return Types.VARCHAR ;
    if (dataType.equalsIgnoreCase("SDO_GEOMETRY"))
      return Types.STRUCT ;
    if (dataType.equalsIgnoreCase("DATE"))
      return Types.DATE ;
    if (dataType.equalsIgnoreCase("TIMESTAMP"))
      return Types.TIMESTAMP ;
    if (dataType.equalsIgnoreCase("OBJECT"))
      return Types.JAVA_OBJECT ;
      
    return -1;
  }

  
  static HashSet getNDMSchemaInfo(Connection conn,
                                  NetworkMetadata metadata,
                                  String data_name) 
      throws NetworkDataException, SQLException
  {
    HashSet retval = null;

    String table_name = null;

      // Returns null if any argument is null or data_name is not one of the six names handled
      // below.
      if (conn != null && metadata != null && data_name != null)
      {
          if (data_name.equalsIgnoreCase("NODE"))
          {
             table_name = metadata.getNodeGeomMetadata().getTableName(true);
          }
          else if (data_name.equalsIgnoreCase("LINK"))
          {
              table_name = metadata.getLinkGeomMetadata().getTableName(true);
          }
          else if (data_name.equalsIgnoreCase("PATH"))
          {
              table_name = metadata.getPathGeomMetadata().getTableName(true);
          }
          else if (data_name.equalsIgnoreCase("SUBPATH"))
          {
              table_name = metadata.getSubPathGeomMetadata().getTableName(true);
          }
          else if (data_name.equalsIgnoreCase("PLINK"))
          {
              table_name = metadata.getPathLinkTableName(true);
          }
          else if (data_name.equalsIgnoreCase("METADATA"))
          {
              table_name = "USER_SDO_NETWORK_METADATA";
          }
          
          if (table_name == null)
              return retval;
          
          Statement s = conn.createStatement();
          // Only the result set's metadata is used to get the column names. No rows are read.
          ResultSet rs = s.executeQuery("SELECT * from " + table_name);
          
          retval = getColumnNames(rs);
          
      if (rs != null)
         rs.close();

      if (s != null) 
         s.close();


      }  // end if 

      return retval;
  }

 /**
   * 
   * @param rs open result set (after executeQuery for the desired table)
   * @return column names
   */
  static HashSet<String>  getColumnNames(ResultSet rs)
  {
      // Names are upper-cased so getCommonColumns can match them regardless of case. A null result
      // set yields an empty set. A metadata error is printed and whatever was collected so far is
      // returned.
      HashSet<String> retval = new HashSet<String>();

      if (rs == null)
          return retval;
      try
      {
          ResultSetMetaData rsmd = rs.getMetaData();
      
          for (int i = 1; i <= rsmd.getColumnCount(); i++) 
              retval.add(rsmd.getColumnName(i).toUpperCase());
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      
      return retval;
  }
  
  /**
   * Joins a slice with commas. The end is clamped to the last element, and length 0 gives "". For
   * example, {7,8,9} from 0 with length 3 gives "7,8,9", and with length 5 it also gives "7,8,9".
   */
  private static String arrayToString(long[] array, int arrayStartPos, int length)
  {
    StringBuffer stringBuffer = new StringBuffer();
    int i;
    for (i = arrayStartPos; i < arrayStartPos + length - 1 && i < array.length - 1; i++)
      stringBuffer
          .append(array[i]).append(',');
    if (length > 0)
      stringBuffer.append(array[Math.min(arrayStartPos + length - 1, array.length - 1)]);

    return stringBuffer.toString();
  }


  /**
   * Same slicing and clamping as the long version. sqlStringBeforeInClause uses it to build its
   * column list.
   */
  private static String arrayToString(String[] array, int arrayStartPos, int length)
  {
    StringBuffer stringBuffer = new StringBuffer();
    int i;
    for (i = arrayStartPos; i < arrayStartPos + length - 1 && i < array.length - 1; i++)
      stringBuffer
          .append(array[i]).append(',');
    if (length > 0)
      stringBuffer.append(array[Math.min(arrayStartPos + length - 1, array.length - 1)]);

    return stringBuffer.toString();
  }

  public void readUserData(LogicalPartition partition)
  {
    // A category already loaded for this partition is not read again.
    if (partition.isUserDataCategoryLoaded(categoryId))
    {
      return;
    }

    try
    {
      long[] nodeIds = partition.getNodeIds();
      // A null result means no data, an unknown type, or a non-SQL failure. In those cases the
      // partition's nodes are left as they were.
      UserData[] nodeUserDatas = readUserData("NODE", nodeIds);
      if (nodeUserDatas != null)
      {
        for (int i = 0; i < nodeIds.length; i++)
        {
          // Entry i matches nodeIds[i]. An id with no row assigns null user data for this
          // category.
          partition.getNode(nodeIds[i]).setUserData(categoryId, nodeUserDatas[i]);
        }
      }

      long[] linkIds = null;

      linkIds = partition.getLinkIds();
      UserData[] linkUserDatas = readUserData("LINK", linkIds);
      if (linkUserDatas != null)
      {
        for (int i = 0; i < linkIds.length; i++)
        {
          partition.getLink(linkIds[i]).setUserData(categoryId, linkUserDatas[i]);
        }
      }

      // The category is marked loaded only after nodes and links are read. Database read errors
      // are thrown from readUserData, so the category is not marked loaded without data.
      partition.addUserDataCategory(categoryId);
    }
    catch (Exception ex)
    {
      // SQL errors thrown as RuntimeException from the read path are caught here and logged, so
      // the caller sees no exception.
      logger.error(ex);
    }
  }

  public void writeUserData(LogicalPartition partition)
  {
    // Collects each node's and link's data for the current category, parallel to the id arrays,
    // and writes nodes before links. Null entries are skipped by setParametersForUpdate.
    // Committing is left to the caller.
    try
    {
      long[] nodeIds = partition.getNodeIds();
      UserData[] nodeUserDatas = new UserData[nodeIds.length];
      for (int i = 0; i < nodeIds.length; i++)
      {
        nodeUserDatas[i] = partition.getNode(nodeIds[i]).getUserData(categoryId);
      }
      writeUserData("NODE", nodeIds, nodeUserDatas);

      long[] linkIds = partition.getLinkIds();
      UserData[] linkUserDatas = new UserData[linkIds.length];
      for (int i = 0; i < linkIds.length; i++)
      {
        linkUserDatas[i] = partition.getLink(linkIds[i]).getUserData(categoryId);
      }
      writeUserData("LINK", linkIds, linkUserDatas);

      // The category is recorded after both writes return. Write failures other than SQL errors
      // are only logged inside writeUserData, so they do not prevent this.
      partition.addUserDataCategory(categoryId);
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
  }

  public int getNumberOfCategories()
  {
    // Always 1, because only the default category 0 is counted.
    return USER_DATA_CATEGORY_DEFAULT + 1;
  }

  /**
   * Opens a connection, loads the network metadata, reads node data for one id, sets one named
   * value through the category-0 index map, writes it, commits, and reads it again to print.
   */
  public static void main(String[] args) throws Exception
  {
    String jdbcUrl = "jdbc:oracle:thin:@localhost:11010:spatial";
    String owner = "mdnetwork";
    String password = "<password>";
    String network = "BI_TEST";

    Logger.setGlobalLevel(3);

    Connection conn = LODNetworkManager.getConnection(jdbcUrl, owner, password);

    NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, network, network);
    LODUserDataIOSDO ud_io = new LODUserDataIOSDO();
    UserData[] uds = null;
    UserDataMetadata uda_md = metadata.getUserDataMetadata();
    int[] selected_names = new int[]{0};
    
    ud_io.init(conn, metadata,USER_DATA_CATEGORY_DEFAULT);
    long[] gids = new long[] { 3L };

    System.out.println("Read user data test...");
    uds = ud_io.readUserData("NODE", gids);
    print(uds, uda_md);
    
    System.out.println("Write user data test...");
    // The slot index comes from the category-0 node index map. If the read returned null, or the
    // first entry is null, this dereference throws.
    uds[0].set(
        uda_md.getNodeDataIndexMap(0).get("PROTEIN_NAME").intValue(), 
        new String("YEAST"));
    ud_io.writeUserData("NODE", gids, uds);
    // The write path never commits, so the change becomes durable only through this explicit
    // commit.
    conn.commit();

    uds = ud_io.readUserData("NODE", gids);
    print(uds, uda_md);

  }
  

  /**
   * Prints the name at position j beside slot j of each UserData, so it depends on the names being
   * in the same order as the slots. Null values print as "NULL".
   */
  private static void print(UserData[] uds, UserDataMetadata uda_md)
  {
    if (uds == null || uds.length == 0)
       return;
    
      String[] col_names = uda_md.getNodeDataNames();
    
    for (int i = 0; i < uds.length; i ++)
    {
      UserData uda_object = uds[i];
      for (int j = 0, n = uda_object.getNumberOfUserData(); j < n; j ++)
      {
        Object object = uda_object.get(j);
        if (object == null)
        {
          object = "NULL";
        }
        System.out.println(col_names[j] + " = " + object.toString());
      }
    }
  }

  /**
   * The setters below only replace fields and reload nothing. The new values take effect on the
   * next read or write.
   */
  public Connection getConnection()
  {
    return this.conn;
  }

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  public NetworkMetadata getNetworkMetadata()
  {
    return this.metadata;
  }

  public void setNetworkMetadata(NetworkMetadata metadata)
  {
    this.metadata = metadata;
  }

  public int getCategoryId()
  {
    return this.categoryId;
  }

  /**
   * A new category changes which names, index maps and loaded-category checks the next calls use.
   */
  public void setCategoryId(int categoryId)
  {
    this.categoryId = categoryId;
  }
}
