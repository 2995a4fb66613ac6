package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.Query;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.wfs.WFSUtilDAO;
import oracle.spatial.ws.WSProperties;
import oracle.sql.STRUCT;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CacheManager
{
//------------------------------------------------------------------------------------
  // Common Cache Manager Functions
//------------------------------------------------------------------------------------  
  public CacheItem getCacheItem(OracleResultSet ocirslt, int colIdx, int colType, String[] docIDPathTags,
                                WFSRequest request, Query query, Connection conn)
    throws SQLException
  {
    CacheItem cacheItem = new CacheItem(request);
    cacheItem.setType(colType);
    cacheItem.setContent(null);

    if (colType == CacheConstants.SPATIAL_TYPE)
    {
      STRUCT geomStruct = null;
      try
      {
        logger.finest("CacheManager.getCacheItem i:" + colIdx);
        geomStruct = JDBCUtil.getOracleSTRUCT(ocirslt, colIdx);
      }
      catch (Exception ex)
      {
        logger.error("Exception: " + ex.getMessage());
        ex.printStackTrace();
      }

      // WFS 1.1.0: transform the geometry into the SRS requested by the query
      if (request.getVersion().equalsIgnoreCase("1.1.0") && geomStruct != null)
      {
        JGeometry rsGeom = JGeometry.load(geomStruct);
        logger.finest("CacheManager.getCacheItem rsGeom:" + rsGeom.toStringFull());
        int rsSrid = rsGeom.getSRID();
        int reqSrid = -1;
        String srsName = query.getSrsName();
        if (srsName != null)
        {
          // The SRID is taken from the text after the last ':' following "EPSG", so "EPSG:4326"
          // and "EPSG::4326" both give 4326; a non-numeric tail makes Integer.valueOf throw
          // NumberFormatException.
          String srsPart = srsName.substring(srsName.indexOf("EPSG"));
          if (srsPart != null)
          {
            // the SRID is the part after the last ':'
            while (srsPart.indexOf(":") != -1)
            {
              srsPart = srsPart.substring(srsPart.indexOf(":") + 1);
              if (srsPart.indexOf(":") == -1)
              {
                reqSrid = Integer.valueOf(srsPart);
              }
            }
          }
          logger.finest("CacheManager.getCacheItem reqSRID:" + reqSrid);
          // Transforms only when an SRID was parsed and it differs from the stored one; otherwise
          // the content stays null and the original geometry is used below.
          if (reqSrid != rsSrid && reqSrid != -1)
          {
            JGeometry trRsGeom = WFSUtilDAO.transformGeom(conn, rsGeom, Integer.toString(reqSrid));
            logger.finest("CacheManager.getCacheItem trRsGeom:" + trRsGeom.toStringFull());
            cacheItem.setContent(JGeometry.store(trRsGeom, conn));
          }
        }
      }
      // Falls back to the untransformed STRUCT, which is still null if loading it failed above, so
      // a failed load yields an item with null content rather than an exception.
      if (cacheItem.isEmpty())
      {
        cacheItem.setContent(geomStruct);
      }
      return cacheItem;
    }
    // Non-spatial columns are handled by the overload without SRS handling.
    return getCacheItem(ocirslt, colIdx, colType, docIDPathTags, request);
  }

  public String getPrimaryKeyColType(String featureType)
  {
    ArrayList pkColumns = getPrimaryKeyColumn(featureType);
    String pkColType = "";

    ArrayList ftTags = (ArrayList)getFeatureTypeTags().get(featureType);
    for (int i = 0; i < ftTags.size(); i++)
    {
      Hashtable tagInfo = (Hashtable)ftTags.get(i);
      String attrType = (String)tagInfo.get(CacheConstants.ATTRTYPE);
      String colName = (String)tagInfo.get(CacheConstants.COLUMNNAME);
      // Types are appended in the order the columns appear in the tag list and then in the
      // attribute list, not in the order of the primary key definition.
      if (isInArrayList(colName, pkColumns))
      {
        if (pkColType.equals(""))
          pkColType = attrType;
        else
          pkColType = pkColType + CacheConstants.PK_SEPARATOR + attrType;
      }
    }

    ArrayList ftAttrs = (ArrayList)getFeatureTypeAttrs().get(featureType);
    if (ftAttrs != null && ftAttrs.size() > 0)
    {
      for (int i = 0; i < ftAttrs.size(); i++)
      {
        Hashtable attrInfo = (Hashtable)ftAttrs.get(i);
        String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
        String attrType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
        if (isInArrayList(colName, pkColumns))
        {
          if (pkColType.equals(""))
            pkColType = attrType;
          else
            pkColType = pkColType + CacheConstants.PK_SEPARATOR + attrType;
        }
      }
    }

    // Null means no column of the feature type is part of the primary key.
    if (pkColType.equals(""))
      return null;
    return pkColType;
  }

  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr, 
                               ArrayList cacheRecordIds)
  {
    // The feature type key is the namespace, NS_SEP and the name, the same form used for
    // featureTypeTableMap.
    return lookupCache(featureTypeNsStr+CacheConstants.NS_SEP+featureTypeNameStr, 
                       cacheRecordIds);
  }

  // Selects the primary keys of the given records from the database and
  // looks them up in the cache
  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr,
                               ArrayList cacheRecordIds, Connection conn)
    throws SQLException, CacheException
  {
    String featureTypeStr = featureTypeNsStr + CacheConstants.NS_SEP + featureTypeNameStr;
    String tableName = (String)featureTypeTableMap.get(featureTypeStr);
    ArrayList bindValues = new ArrayList();
    ArrayList pkColumns = getPrimaryKeyColumn(featureTypeStr);
    ArrayList pkColumnTypes = getPrimaryKeyColumnType(featureTypeStr);
    boolean firstRecord = true;

    String pkColList = "";
    for (int i = 0; i < pkColumns.size(); i++)
    {
      if (i < pkColumns.size() - 1)
        pkColList = pkColList + " " + (String)pkColumns.get(i) + ",";
      else
        pkColList = pkColList + " " + (String)pkColumns.get(i);
    }

    String sqlStr = " select " + pkColList + " from " + tableName + " where ";
    // Builds one parenthesised AND group per record id, joined by OR; with key columns A,B and two
    // ids the clause is "( A = ? and B = ? ) OR ( A = ? and B = ? )" and four values are bound.
    for (int i = 0; i < cacheRecordIds.size(); i++)
    {
      if (!firstRecord)
        sqlStr = sqlStr + " OR ";
      // Bind values are appended in the same order as the placeholders written just below, so the
      // two must stay in step.
      getBindParamValue((String)cacheRecordIds.get(i), pkColumnTypes, bindValues);
      for (int j = 0; j < pkColumns.size(); j++)
      {
        if (j == 0)
          sqlStr = sqlStr + " ( " + (String)pkColumns.get(j) + " = ? ";
        else
          sqlStr = sqlStr + " and " + (String)pkColumns.get(j) + " = ? ";
      }
      sqlStr = sqlStr + " ) ";
      firstRecord = false;
    }

    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    ArrayList foundIds;
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStr);
      bindInputParams(conn, stmt, bindValues);
      logger.finest("DB Command : " + sqlStr);
      WSProperties.logBindParams(logger, bindValues);
      rs = (OracleResultSet)stmt.executeQuery();

      ResultSetMetaData metaData = rs.getMetaData();
      int[] colTypes = new int[pkColumns.size()];
      for (int i = 0; i < pkColumns.size(); i++)
      {
        colTypes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(i + 1));
      }

      foundIds = new ArrayList();
      while (rs.next())
      {
        // The key string is rebuilt in the same form as the cache keys: numbers through
        // NUMBER.stringValue, character columns as text, joined by PK_SEPARATOR_VAL.
        String pkVal = "";
        boolean firstCol = true;
        for (int j = 0; j < pkColumns.size(); j++)
        {
          // 12 = VARCHAR, 1 = CHAR
          if (firstCol)
          {
            if (colTypes[j] != 12 && colTypes[j] != 1)
              pkVal = pkVal + rs.getNUMBER(j + 1).stringValue();
            else
              pkVal = pkVal + rs.getString(j + 1);
            firstCol = false;
          }
          else if (colTypes[j] != 12 && colTypes[j] != 1)
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getNUMBER(j + 1).stringValue();
          else
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getString(j + 1);
        }
        foundIds.add(pkVal);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      // Runs on every exit path after the statement is closed, so the cached statement for this
      // SQL text is cleared even when the query fails.
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, true);
    }
    // Ids come back in database row order, not in the order of cacheRecordIds.
    return lookupCache(featureTypeStr, foundIds);
  }

  // Selects the primary keys of the records matching the filter node and
  // looks them up in the cache
  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr,
                               Node filterNode, ArrayList filterArgs, Connection conn,
                               Hashtable nsTable)
    throws SQLException, DataException, CacheException, WFSException
  {
    String featureTypeStr = featureTypeNsStr + CacheConstants.NS_SEP + featureTypeNameStr;
    String tableName = (String)featureTypeTableMap.get(featureTypeStr);
    ArrayList bindValues = new ArrayList();
    // The alias "t" passed here must match the alias given to the table in the SQL built below.
    String whereClause = generateWhereClause(conn, filterNode, featureTypeStr, "t", filterArgs,
                                             bindValues, nsTable);
    ArrayList pkColumns = getPrimaryKeyColumn(featureTypeStr);

    String pkColList = "";
    for (int i = 0; i < pkColumns.size(); i++)
    {
      if (i < pkColumns.size() - 1)
        pkColList = pkColList + " " + (String)pkColumns.get(i) + ",";
      else
        pkColList = pkColList + " " + (String)pkColumns.get(i);
    }

    String sqlStr;
    if (filterNode == null)
      sqlStr = " select " + pkColList + " from " + tableName + " t ";
    else
      sqlStr = " select " + pkColList + " from " + tableName + " t where " + whereClause;

    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    ArrayList foundIds;
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStr);
      logger.finest("DB Command : " + sqlStr);
      // The where clause is used only when a filter is present, so values are bound only in that
      // case.
      if (filterNode != null)
      {
        bindInputParams(conn, stmt, bindValues);
        WSProperties.logBindParams(logger, bindValues);
      }
      rs = (OracleResultSet)stmt.executeQuery();

      ResultSetMetaData metaData = rs.getMetaData();
      int[] colTypes = new int[pkColumns.size()];
      for (int i = 0; i < pkColumns.size(); i++)
      {
        colTypes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(i + 1));
      }

      foundIds = new ArrayList();
      while (rs.next())
      {
        // Same key construction as the record-id overload; keys must match the form used by the
        // cache content.
        String pkVal = "";
        boolean firstCol = true;
        for (int j = 0; j < pkColumns.size(); j++)
        {
          // 12 = VARCHAR, 1 = CHAR
          if (firstCol)
          {
            if (colTypes[j] != 12 && colTypes[j] != 1)
              pkVal = pkVal + rs.getNUMBER(j + 1).stringValue();
            else
              pkVal = pkVal + rs.getString(j + 1);
            firstCol = false;
          }
          else if (colTypes[j] != 12 && colTypes[j] != 1)
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getNUMBER(j + 1).stringValue();
          else
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getString(j + 1);
        }
        foundIds.add(pkVal);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, true);
    }
    return lookupCache(featureTypeStr, foundIds);
  }
  
  public ArrayList lookupCache(String featureTypeStr, ArrayList cacheRecordIds)
  {
    ArrayList cacheRecords = null;
    
    // Maps the feature type key to its table name, which keys the cached rows.
    String tableidx = (String)featureTypeTableMap.get(featureTypeStr);
    
    Hashtable htcolumnContent = (Hashtable)featuretableContent.get(tableidx);
    for (int i = 0; i < cacheRecordIds.size(); i++)
    {
      // Do lookup within Hashtable
      logger.finest("cacheRecordIds.get(i): " + (String)cacheRecordIds.get(i));
      Hashtable htcolumnRowContent =
              (Hashtable)htcolumnContent.get((String)cacheRecordIds.get(i));

      if (htcolumnRowContent == null)
      {
        try {
          if (isInt((String)cacheRecordIds.get(i))) {
            // Numeric keys can be cached in double form, so an integer id like "5" that misses is
            // retried as "5.0"; errors in this retry are ignored and the row stays null.
            htcolumnRowContent = (Hashtable)htcolumnContent.get((String)cacheRecordIds.get(i)+ ".0");
          }
        }
        catch (Exception ex) {}
      }

      if (cacheRecords == null)
      {
        cacheRecords = new ArrayList();
      }      
      // A null is added for every id that is not cached, so each result position matches its id's
      // position; the method returns null, not an empty list, when no ids are given.
      cacheRecords.add(htcolumnRowContent);
    }
    return cacheRecords;
  }
  
  public void refreshCache(String featureTypeNsStr, 
                           String featureTypeNameStr,
                           Connection conn) 
    throws SQLException
  {
    // Reloads the feature type's table from the database into the cache.
    loadTable(featureTypeNsStr,featureTypeNameStr, conn); 
  }
  
  //==========================================================================
  // Utility Functions for Cache Manager and Operations
  //==========================================================================
    
  public Hashtable getFeatureTableContent()
  {
    return featuretableContent;
  }
  
  // returns the column types
  // key = column name
  // value = Integer column type
  public Hashtable getFeatureTableType(String featureType)
  {
    Hashtable featureTableColType = new Hashtable();
    Hashtable tableContent = (Hashtable)featuretableContent.get(featureType);
    Enumeration content = tableContent.keys();
    String tagId = null;
    
    // Look for the first ID since we only need ONE
    if (content.hasMoreElements())
    {
      tagId = (String)content.nextElement();
    }      
    
    Hashtable columnId = (Hashtable)tableContent.get(tagId);
    Enumeration columnItem = columnId.keys();
    while (columnItem.hasMoreElements())
    {
      String column = (String)columnItem.nextElement();
      CacheItem cacheItem = (CacheItem)columnId.get(column);
      featureTableColType.put(column, new Integer(cacheItem.getType()));
    }
        
    return featureTableColType;
  }
    
  public void printTable()
  {
    Enumeration keysEnum = featuretableColumnIndex.keys();
    String strKey = null;
    while (keysEnum.hasMoreElements())
    {
      strKey = (String)keysEnum.nextElement();
      ArrayList colList = (ArrayList)featuretableColumnIndex.get(strKey);
        
      for (int i = 0; i < colList.size(); i++)
      {
        String colName = (String)colList.get(i);
        logger.finest(i+" : "+colName);
      }
    }
    
    Enumeration colkeysEnum = featuretableContent.keys();
    String strColKey = null;
    while (colkeysEnum.hasMoreElements())
    {
      strColKey = (String)colkeysEnum.nextElement();
      Hashtable tableContent = (Hashtable)featuretableContent.get(strColKey);   
      Enumeration contentIdx = tableContent.keys();
      String indexID = null;
      
      while (contentIdx.hasMoreElements())
      {
        indexID = (String)contentIdx.nextElement();
        Hashtable columnList = (Hashtable)tableContent.get(indexID);
        Enumeration columnEnum = columnList.keys();
        String colTag = null;
        
        while(columnEnum.hasMoreElements())
        {
          colTag = (String)columnEnum.nextElement();
          CacheItem cacheItem = (CacheItem)columnList.get(colTag);  
          logger.finest("colType : " + cacheItem.getType());
          
          // Only numeric (Integer or Double) and string contents are logged; other types log just
          // their type.
          if (cacheItem.getType() == 2)
          {
            if (cacheItem.content.getClass().getName().equals("java.lang.Integer"))
            {
              logger.finest("colVal : " + ((Integer)cacheItem.content).intValue());
            }
            if (cacheItem.content.getClass().getName().equals("java.lang.Double"))
            {
              logger.finest("colVal : " + ((Double)cacheItem.content).doubleValue());
            }
          }
          if (cacheItem.getType() == 12)
          {
            logger.finest("colVal : " + (String)cacheItem.content);
          }   
        }
      }
    }
  }
  
  public ArrayList getPrimaryKeyColumn(String featureType)
  {
    Hashtable tableDef = (Hashtable)featureTypeTable.get(featureType);
    String strPkName = (String)tableDef.get(CacheConstants.PRIMARY_KEY);
    
    // StringTokenizer treats every character of PK_SEPARATOR as a delimiter and skips empty
    // tokens.
    StringTokenizer strPkTokenizer = new StringTokenizer(strPkName,
                                                         CacheConstants.PK_SEPARATOR);
    ArrayList pkColumnList = new ArrayList();
    
    while (strPkTokenizer.hasMoreTokens())
    {
      pkColumnList.add(strPkTokenizer.nextToken());
    }
    
    return pkColumnList;
  }
  
  public ArrayList getPrimaryKeyColumnType(String featureType)
  {
    return (ArrayList)ftPrimaryKeyType.get(featureType);
  }

  public ArrayList getFeatureTypeComplexTags(String featureType)
  {
    // Never returns null, so callers can iterate without a check.
    ArrayList complexTagPath =
      (ArrayList)featureTypeComplexTags.get(featureType);
    // if complexTagPath is null, set to empty arraylist
    if (complexTagPath == null)
      complexTagPath = new ArrayList();
    return complexTagPath;
  }

  public boolean isFeatureCollection(String tag)
  {
    // tag is of the format nsstr:tagname
    if (tag == null)
    {
      return false;
    }

    Hashtable tagDetails = null;
    String fcTag = null;

    Enumeration ftEnums = featureTypeTable.keys();
    while (ftEnums.hasMoreElements())
    {
      String tableName = (String)ftEnums.nextElement();
      tagDetails = (Hashtable)featureTypeTable.get(tableName);

      fcTag = (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);

      // True if any feature type uses this exact qualified tag as its collection tag.
      if ( (fcTag != null) && fcTag.equals(tag))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isFeatureMember(String url, String tag,
                                 String nsstr, String name)
  {
    if (tag == null)
    {
      return false;
    }

    Hashtable tagDetails = null;
    String fcTag = null;
    String fmTag = null;

    Enumeration ftEnums = featureTypeTable.keys();
    while (ftEnums.hasMoreElements())
    {
      String tableName = (String)ftEnums.nextElement();
      tagDetails = (Hashtable)featureTypeTable.get(tableName);

      fcTag = (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);

      // When a feature type defines no collection tag, members are accepted only inside the WFS
      // namespace's FeatureCollection; otherwise the collection must match "url" + NS_SEP + "tag".
      if ( (fcTag == null) &&
          (url.equals(CacheConstants.WFS_URL)) &&
          (tag.equals("FeatureCollection")))
      {
        fmTag = (String)tagDetails.get(CacheConstants.FEATURE_MEMBER);
        // Member names are compared as nsstr + NS_SEP + name.
        if ( (fmTag != null) && fmTag.equals(nsstr + CacheConstants.NS_SEP + name))
          return true;
      }
      else if ( (fcTag != null) &&
          fcTag.equals(url + CacheConstants.NS_SEP + tag))
      {
        fmTag = (String)tagDetails.get(CacheConstants.FEATURE_MEMBER);
          if ( (fmTag != null) && fmTag.equals(nsstr + CacheConstants.NS_SEP + name))
            return true;
      }
    }
    return false;
  }

  public String getFeatureTypeFCName(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);
  }

  public boolean isDocBasedFeatureType(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String isDocBased = (String)tagDetails.get(CacheConstants.ISDOCBASED);
    // Only the exact value "Y" counts; null or any other value is false.
    if (isDocBased != null && isDocBased.equals("Y"))
      return true;
    else
      return false;
  }

  public boolean isGML3(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String isGML3 = (String)tagDetails.get(CacheConstants.ISGML3);
    // Only the exact value "Y" counts; null or any other value is false.
    if (isGML3 != null && isGML3.equals("Y"))
      return true;
    else
      return false;
  }

  public String getFeatureTypeSRSNS(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
        (String)tagDetails.get(CacheConstants.SRSNS);
  }

  public String getFeatureTypeSRSNSAlias(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
        (String)tagDetails.get(CacheConstants.SRSNSALIAS);
  }

  public String getPrimeSpatialCol(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String primeSpCol =
      (String)tagDetails.get(CacheConstants.PRIMESPATIALCOL);
    String isDocBased = (String)tagDetails.get(CacheConstants.ISDOCBASED);
    if (isDocBased != null && isDocBased.equals("Y"))
    {
      ArrayList spatialCols = (ArrayList)tagDetails.get(CacheConstants.SPATIALCOLS);
      if (spatialCols != null)
      {
        // For document-based types the result is a generated name "SPATIALCOL" plus the index of
        // the spatial column list that holds the prime column; with no prime column set, or no
        // match, the first list is used.
        for (int cntr=0; cntr < spatialCols.size(); cntr++)
        {
          ArrayList spCol = (ArrayList)spatialCols.get(cntr);
          for (int scIdx = 0; scIdx < spCol.size(); scIdx++)
          {
            String spatCol = (String)spCol.get(scIdx);
            if (primeSpCol == null)
              return "SPATIALCOL0";
            if (primeSpCol.equals(spatCol))
              return "SPATIALCOL"+cntr;
          }
        }
        if (spatialCols.size() > 0)
          return "SPATIALCOL0";
      }
      // No spatial columns means no prime spatial column.
      return null;
    }
    else
      return primeSpCol;
  }

  public ArrayList getFeatureTypeSpatialColList(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALCOLS);
  }

  public ArrayList getFeatureTypeOrigSpatialColList(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.ORIGSPATIALCOLS);
  }

  public ArrayList getFeatureTypeSpatialSrsInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALSRSINFO);
  }

  public ArrayList getFeatureTypeSpatialArrSrsInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALARRSRSINFO);
  }

  public Hashtable getFeatureTypeSpatialArrColInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (Hashtable)tagDetails.get(CacheConstants.SPATIALPATHARRSEP);
  }

  public ArrayList getFeatureTypeTsInfo(String featureType,
                                        ArrayList primePathTypes)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    // Null is returned when no prime paths are given or the type is not document-based.
    if (primePathTypes == null)
      return null;
    if (!isDocBasedFeatureType(featureType))
      return null;
      
    // Works on a copy, so the prime paths added below do not change the list stored for the
    // feature type.
    ArrayList tsCols =
      copyList((ArrayList)tagDetails.get(CacheConstants.TSCOLS));
    if (primePathTypes == null)
      return tsCols;
    else
    {
      // primePathTypes holds two parallel lists: element 0 holds the paths, element 1 holds type
      // arrays whose first entry is checked.
      ArrayList primePaths = (ArrayList)primePathTypes.get(0);
      ArrayList primePathTypesList = (ArrayList)primePathTypes.get(1);
      if (primePaths != null)
      {
        for (int cntr=0; cntr < primePaths.size(); cntr++)
        {
          if (isTypeTs(
              ((String[])primePathTypesList.get(cntr))[0]))
                 {
                   if (tsCols == null)
                     tsCols = new ArrayList();
                   tsCols.add((String)primePaths.get(cntr));
                 }
        }
      }
    }
    return tsCols;
  }

  public ArrayList getFeatureTypeTimeInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.TIMECOLS);
  }

  public ArrayList getFeatureTypeDurationInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.DURATIONCOLS);
  }

  public ArrayList getFeatureTypeGYearMonthInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GYMCOLS);
  }

  public ArrayList getFeatureTypeGMonthDayInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GMDCOLS);
  }

  public ArrayList getFeatureTypeGYearInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GYCOLS);
  }

  public ArrayList getFeatureTypeGMonthInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GMCOLS);
  }

  public ArrayList getFeatureTypeGDayInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GDCOLS);
  }

  public ArrayList getFeatureTypeIdPathList(String ftName)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(ftName);
    return
      (ArrayList)tagDetails.get(CacheConstants.DOCIDPATHS);
  }

  public Document getDescFeatureType(String ftName)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(ftName);
    return
      (Document)tagDetails.get(CacheConstants.DESCRIBEFEATURETYPE);
  }

//==========================================================================
// INSTANCE VARIABLES
//==========================================================================
  
  // feature type name, properties
  Hashtable featureTypeTable = new Hashtable();
  /**
   * Maps namespace + NS_SEP + feature type name to the table name used as the key of
   * featuretableContent.
   */
  Hashtable featureTypeTableMap = new Hashtable();
  
  // table name, column names
  Hashtable featuretableColumnIndex = new Hashtable();
  
  // table name, table content, table column name, table column value
  Hashtable featuretableContent = new Hashtable();
  
  // feature type (tbname), table primary key column type
  Hashtable ftPrimaryKeyType = new Hashtable();

  // feature type, array of tags (which have complexType as xsd:type)
  Hashtable featureTypeComplexTags = new Hashtable();
  
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
}
