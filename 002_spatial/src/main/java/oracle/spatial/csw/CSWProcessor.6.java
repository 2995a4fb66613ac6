package oracle.spatial.csw;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;

public class CSWProcessor {

  // Logger
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

  /**
   * This helps process the update request.
   * @param connection is the connection object.
   * @param updReq is the update request.
   * @param cswRequest is the CSW request object.
   * @param cswResult is the CSW result object.
   * @param dbOperationMetaDataList is the list in which the cached operations are maintained
   * @throws CSWException.
   */
  static void processUpdateObjectNodeCached(Connection connection, UpdateRequest updReq,
      CSWRequest cswRequest, CSWResult cswResult, ArrayList dbOperationMetaDataList)
      throws CSWException {
    OraclePreparedStatement statement = null;
    Object[] res = null;
    int updCount = 0;
    ArrayList bindParamList = null;

    TransactionResponse response =
        ((TransactionResponse) cswResult.getResult());
    try {
      Node updateObjectNode = updReq.getUpdateObject();
      String recordTypeName = updateObjectNode.getLocalName();
      String recordTypeNameNS = updateObjectNode.getNamespaceURI();
      String mapTypeName = (String) cswRequest.getCSWCacheManager().getMapTypeNameMap().
          get(recordTypeNameNS + CacheConstants.NS_SEP + recordTypeName);

      Hashtable rowContentCache = new Hashtable();
      Hashtable rowContentTypeCache = new Hashtable();
      Hashtable rowContent = null;
      Hashtable rowContentTypeInfo = null;
      // Collect the set of key names to be deleted from cache.
      ArrayList deleteRecordPKs = null;
      updReq.getHandle();
      ((TransactionRequest) cswRequest.getRequest()).getVerboseResponse();
      ((TransactionRequest) cswRequest.getRequest()).getRequestId();

      CSWCacheManager cswCacheManager = cswRequest.getCSWCacheManager();
      Hashtable typeInfo = cswCacheManager.getTypeInfo();

      XMLDocument tempDoc = null;
      tempDoc = new XMLDocument();
      // The root node is transformed before it is imported. The name and namespace are then read
      // again from the transformed node, so the typeInfo lookups below use the transformed name.
      updateObjectNode = transformRootNode(updateObjectNode, cswRequest);
      tempDoc.appendChild(tempDoc.importNode(updateObjectNode, true));

      StringWriter sw2 = new StringWriter();
      PrintWriter pw2 = new PrintWriter(sw2);

      tempDoc.print(pw2);
      String tempStr = sw2.toString();
      XMLType insertXML = new XMLType(connection, tempStr);

      ArrayList rootAttrs = ((TransactionRequest) cswRequest.getRequest()).getRootAttrs();
      String recordName = updateObjectNode.getLocalName();
      recordTypeNameNS = updateObjectNode.getNamespaceURI();
      // The typeInfo entry for namespace + NS_SEP + name must exist; a missing entry throws a
      // NullPointerException here.
      String dataPointer =
          (String) ((Hashtable) typeInfo.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName)).get(
          CSWConstants.DATAPOINTER);
      ArrayList spatialCollectionPaths =
          (ArrayList) ((Hashtable) typeInfo.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName)).
          get(CSWConstants.SPATIALCOLS);
      ArrayList idCollectionPaths = (ArrayList) ((Hashtable) typeInfo.get(recordTypeNameNS +
          CacheConstants.NS_SEP + recordName)).get(CSWConstants.IDPATHS);

      // Take care of generic spatial collection writing
      String genericUpdMap = null;
      String genericUpdMapUnAltered = null;
      ArrayList genericUpdBindList = new ArrayList();
      String whereClause = null;

      if (cswRequest.getCSWCacheManager().
          getGenericSpatialCollPathList(recordTypeNameNS + CacheConstants.NS_SEP + recordName) != null) {
        ArrayList genericSpatialCollPathList =
            cswRequest.getCSWCacheManager().
            getGenericSpatialCollPathList(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
        genericUpdMap = "";
        genericUpdMapUnAltered = "";
        // One '1' and one null bind slot go in per generic spatial collection path, so every path
        // starts marked. For example, three paths give "111" and three nulls.
        for (int i = 0; i < genericSpatialCollPathList.size(); i++) {
          genericUpdMap = genericUpdMap + "1";
          genericUpdMapUnAltered = genericUpdMapUnAltered + "1";
          genericUpdBindList.add(null);
        }
      }

      // Take care of quick ref based updates
      String recordTypeRefUpdMap = null;
      ArrayList recordTypeSpatialColInfo = null;
      if (cswRequest.getCSWCacheManager().
          getRecordTypeSpatialColInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) != null) {
        recordTypeSpatialColInfo =
            cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(recordTypeNameNS +
            CacheConstants.NS_SEP + recordName);
        recordTypeRefUpdMap = "";
        // One '1' goes in per spatial column entry of the record type, so every entry starts
        // marked.
        for (int i = 0; i < recordTypeSpatialColInfo.size(); i++) {
          recordTypeRefUpdMap = recordTypeRefUpdMap + "1";
        }
      }

      // The order of bindParamList must match the order of the ? placeholders: dataCol first, then
      // type when mapTypeName is set. The list is handed to processWhereClause only after these
      // SET binds are in it.
      bindParamList = new ArrayList();
      CacheItem prepItem = new CacheItem();
      prepItem.setContent(insertXML);
      prepItem.setType(CacheConstants.XML_TYPE);
      bindParamList.add(prepItem);
      CacheItem ichItem = null;

      String sqlStr = " update " + dataPointer + " t set t.dataCol = ?,";
      // With no mapped type name the column is set to a literal null, and no bind is added for it.
      if (null == mapTypeName) {
        sqlStr += " t.type = null,";
      }
      else {
        sqlStr += " t.type = ?,";
        ichItem = new CacheItem();
        ichItem.setContent(mapTypeName);
        ichItem.setType(Types.VARCHAR);
        bindParamList.add(ichItem);
      }
      // Remove the trailing comma
      sqlStr = sqlStr.substring(0, sqlStr.length() - 1);

      ArrayList filterBindParams = new ArrayList();
      whereClause = generateWhereClause(connection, updReq.getFilter(),
          recordTypeNameNS + CacheConstants.NS_SEP + recordName, "t", rootAttrs,
          filterBindParams, cswRequest, updReq.getIndexViewJoin(),
          updReq.getIndexInfo(), updReq.getSpatialCollInfo());
      if (whereClause != null && !whereClause.equals("")) {

        if (!updReq.getIndexViewJoin()) {
          if (updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) == null) {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer +
                "  t where " + whereClause, connection, filterBindParams, cswRequest,
                bindParamList);
            // res[0] is the rewritten where clause and res[1] its bind list. Both are reused by
            // the fetch below, so they must stay in step with what the update used.
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
          else {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                updReq.getSpatialCollInfo(recordTypeNameNS +
                CacheConstants.NS_SEP + recordName).generateCSWFromClauseSegment() + " where " +
                whereClause, connection, filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
        }
        else {
          if (updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) == null) {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                generateXMLTableClause(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                cswRequest.getCSWCacheManager(), updReq.getIndexInfo()) + " v where " +
                whereClause, connection, filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
          else {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                generateXMLTableClause(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                cswRequest.getCSWCacheManager(), updReq.getIndexInfo()) + " v, " +
                updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName).
                generateCSWFromClauseSegment() + " where " + whereClause, connection,
                filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
        }
        sqlStr += " " + " " + whereClause;
      }

      // An empty where clause leaves the records untouched
      if (whereClause == null || !whereClause.equals("")) {
        try {
          statement = (OraclePreparedStatement) connection.prepareStatement(sqlStr);
          bindInputParams(connection, statement, bindParamList);

          logger.finest("DB Command: " + sqlStr);
          WSProperties.logBindParams(logger, bindParamList);
          updCount = statement.executeUpdate();
        }
        finally {
          if (statement != null) {
            statement.close();
          }
          Util.WLSClearStatement(connection, sqlStr, true);
        }

        // Fetch the updated rows and figure out the updates
        OracleResultSet fetchRS = null;
        {
          String fetchDataSql = "";
          // A null whereClause means the update ran without a filter, so the fetch reads back
          // every row. Otherwise res holds the rewritten filter and its binds, so the fetch
          // selects the same rows the update touched.
          if (whereClause != null) {
            // The fetch runs after executeUpdate, so datacol and type come back with the new
            // values.
            fetchDataSql = " select t.recordId, t.datacol, t.type from " + dataPointer +
                "  t  " +
                (String) res[0];
          }
          else {
            fetchDataSql = " select t.recordId, t.datacol, t.type from " + dataPointer +
                "  t  ";
          }
          try {
            statement = (OraclePreparedStatement) connection.prepareStatement(fetchDataSql);
            if (whereClause != null) {
              bindInputParams(connection, statement, (ArrayList) res[1]);
            }
            logger.finest("DB Query Command :" + fetchDataSql);
            WSProperties.logBindParams(logger, bindParamList);
            fetchRS = (OracleResultSet) statement.executeQuery();
            XMLDocument doc;
            String pk;
            XMLType insertXML2 = null;
            String rowTypeStr;
            rowContent =
                (Hashtable) rowContentCache.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
            rowContentTypeInfo =
                (Hashtable) rowContentTypeCache.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
            if (rowContent == null) {
              rowContent = new Hashtable();
              rowContentCache.put(recordTypeNameNS + CacheConstants.NS_SEP + recordName, rowContent);
            }
            if (rowContentTypeInfo == null) {
              rowContentTypeInfo = new Hashtable();
              rowContentTypeCache.put(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                  rowContentTypeInfo);
            }

            while (fetchRS.next()) {
              pk = fetchRS.getString(1);
              insertXML2 = XMLType.createXML(fetchRS.getOPAQUE(2));
              if (fetchRS.getString(3) != null)
                rowTypeStr = fetchRS.getString(3);
              else
                rowTypeStr = null;
              // This is in-memory
              doc = (XMLDocument) insertXML2.getDocument();

              // Check for spatial reference changes
              boolean loadspatialobject = true;
              boolean qId = true;
              final String recordId_ = pk;
              final String[] cswSpatialCollAlias = new String[1];
              final String intRowTypeStr = rowTypeStr;
              processUpdateForRow(connection, pk, recordTypeNameNS, recordName,
                  insertXML2, doc,
                  recordTypeRefUpdMap,
                  genericUpdMap, genericUpdMapUnAltered,
                  loadspatialobject, qId,
                  genericUpdBindList, cswRequest,
                  cswSpatialCollAlias,
                  intRowTypeStr);
              // cswSpatialCollAlias is a one-slot out parameter for processUpdateForRow. When the
              // key left in it differs from the row's recordId, the old key is queued for removal
              // from the cache, and the row is stored under the new key.
              if (!cswSpatialCollAlias[0].equals(recordId_)) {
                if (deleteRecordPKs == null) {
                  deleteRecordPKs = new ArrayList();
                }
                deleteRecordPKs.add(pk);
              }
              pk = cswSpatialCollAlias[0];
              rowContent.put(pk, insertXML);
              if (rowTypeStr != null) {
                rowContentTypeInfo.put(pk, rowTypeStr);
              }
            }
          }
          finally {
            if (statement != null) {
              statement.close();
            }
            Util.WLSClearStatement(connection, fetchDataSql, true);
            if (fetchRS != null) {
              fetchRS.close();
            }
          }
        }

        String persistedRecordType = null;
        Hashtable rowContentAL = null;
        Hashtable rowContentTypeInfoAL = null;
        Enumeration pr = rowContentCache.keys();
        while (pr.hasMoreElements()) {
          persistedRecordType = (String) pr.nextElement();
          rowContentAL =
              (Hashtable) rowContentCache.get(persistedRecordType);
          rowContentTypeInfoAL =
              (Hashtable) rowContentTypeCache.get(persistedRecordType);
          String dsUpdate =
              (String) ((Hashtable) cswCacheManager.getTypeInfo().
              get(persistedRecordType)).
              get(CSWConstants.DATAPOINTER);
          // Metadata is queued only for record types whose data pointer is present in the cache
          // manager's record info. Each queued entry gets op type 2.
          if (cswCacheManager.getRecordInfo().get(dsUpdate) != null) {
            DBOperationMetaData dbOperationMetaData =
                new DBOperationMetaData();
            dbOperationMetaData.setOpType(2);
            dbOperationMetaData.setRecordTypeNameNS(getNsUrlSegment(persistedRecordType));
            dbOperationMetaData.setRecordTypeName(getNameSegment(persistedRecordType));
            dbOperationMetaData.setRowContent(rowContentAL);
            dbOperationMetaData.setRowContentTypeInfo(rowContentTypeInfoAL);
            dbOperationMetaDataList.add(
                dbOperationMetaData);
            // The same deleteRecordPKs list is attached to every queued entry. It stays null when
            // no key changed.
            if (deleteRecordPKs != null) {
              dbOperationMetaData.setToBeDeletedKeys(deleteRecordPKs);
            }
          }
        }
      }
      // This is reached only when no exception was thrown. If the where clause is empty, nothing
      // is executed and a count of 0 is still reported as success.
      response.setStatusSuccess(true);
      response.addUpdateCount(updCount);
    }
    catch (SQLException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (IOException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (XSLException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (DataException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
  }

  /**
   * Returns the namespace URL bound to the prefix of the first step of the
   * record property path.
   */
  static String getRtNsUrl(Object[] recordProp, ArrayList nsUrlAliasList) {
    // recordProp[0] must be a path with at least one non-slash step. An empty path leaves the root
    // token null and throws.
    String rtPathStr = (String) recordProp[0];
    StringTokenizer st = new StringTokenizer(rtPathStr, "/");
    String rtPathRootToken = null;
    if (st.hasMoreTokens()) {
      rtPathRootToken = st.nextToken();
    }
    // An unprefixed root step returns CSWConstants.NULL. A prefixed step whose prefix is not
    // listed returns plain null.
    if (rtPathRootToken.indexOf(":") == -1) {
      return CSWConstants.NULL;
    }
    // For example, "csw:Record/dc:title" gives the prefix "csw", which is compared against the
    // first element of each alias pair.
    String rtPathRootPrefix =
        rtPathRootToken.substring(0, rtPathRootToken.indexOf(":"));
    for (int nll = 0; nll < nsUrlAliasList.size(); nll++) {
      String[] nsAlias = (String[]) ((String[]) nsUrlAliasList.get(nll));
      if (nsAlias[0].equals(rtPathRootPrefix)) {
        return nsAlias[1];
      }
    }
    return null;
  }

  /**
   * Returns the local name of the first step of the record property path.
   */
  static String getRtName(Object[] recordProp) {
    String rtPathStr = (String) recordProp[0];
    StringTokenizer st = new StringTokenizer(rtPathStr, "/");
    String rtPathRootToken = null;
    if (st.hasMoreTokens()) {
      rtPathRootToken = st.nextToken();
    }
    if (rtPathRootToken.indexOf(":") == -1) {
      return rtPathRootToken;
    }
    // For example, "csw:Record/dc:title" gives "Record".
    return rtPathRootToken.substring(rtPathRootToken.indexOf(":") + 1);
  }

  /**
   * Checks whether the column path is one of the spatial column paths.
   */
  static boolean isSpatialCol(String colName, ArrayList spatialPaths,
      ArrayList spatialPrefixes) {
    // spatialPaths is a list of lists of paths and must not be null here. The match is exact.
    for (int i = 0; i < spatialPaths.size(); i++) {
      ArrayList parr = (ArrayList) spatialPaths.get(i);
      for (int j = 0; j < parr.size(); j++) {
        if (((String) parr.get(j)).equals(colName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the spatial column paths.
   */
  static boolean isSpatialColSubset(String colName, ArrayList spatialPaths,
      ArrayList spatialPrefixes) {
    if (spatialPaths != null) {
      for (int i = 0; i < spatialPaths.size(); i++) {
        ArrayList parr = (ArrayList) spatialPaths.get(i);
        for (int j = 0; j < parr.size(); j++) {
          // This is a plain string prefix test, not a step-aware one. "a/bc" also starts with
          // "a/b".
          if (colName.indexOf((String) parr.get(j)) == 0)
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the SRS paths.
   */
  static boolean isSRSPathSubset(String colName, ArrayList athRefPaths,
      ArrayList athRefPrefixes) {
    // Unlike the spatial paths, these paths form a flat list of strings. A null list yields false.
    if (athRefPaths != null) {
      for (int i = 0; i < athRefPaths.size(); i++) {
        if (colName.indexOf((String) athRefPaths.get(i)) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the id paths.
   */
  static boolean isIdColSubset(String colName, ArrayList athRefPaths,
      ArrayList athRefPrefixes) {
    if (athRefPaths != null) {
      for (int i = 0; i < athRefPaths.size(); i++) {
        if (colName.indexOf((String) athRefPaths.get(i)) == 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the index of the spatial path group holding the column path, or -1.
   */
  static int getSpatialColIndex(ArrayList spatialPaths, String colName,
      ArrayList spatialPrefixes) {
    // This returns the index of the outer group, not the position within it.
    for (int i = 0; i < spatialPaths.size(); i++) {
      ArrayList parr = (ArrayList) spatialPaths.get(i);
      for (int j = 0; j < parr.size(); j++) {
        if (((String) parr.get(j)).equals(colName)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Adds the xmlns declarations for the prefixes used in the path to the alias table.
   */
  static void accumulateNsAliasList(String path, ArrayList nsUrlAliasList, Hashtable nsAliasTable) {
    StringTokenizer st = new StringTokenizer(path, "/");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      // Only prefixed steps add declarations. When a prefix repeats, the first URL found is kept.
      if (token.indexOf(":") > -1) {
        String prefix = token.substring(0, token.indexOf(":"));
        for (int i = 0; i < nsUrlAliasList.size(); i++) {
          String[] nsAlias = (String[]) ((String[]) nsUrlAliasList.get(i));
          if (nsAlias[0].equals("xmlns:" + prefix) && nsAliasTable.get("xmlns:" + prefix) == null) {
            nsAliasTable.put("xmlns:" + prefix, nsAlias[1]);
          }
        }
      }
    }
  }

  /**
   * Builds the namespace declarations string from the alias table.
   */
  static String getNSAliasStr(Hashtable nsAliasTable) {
    // The order follows Hashtable enumeration, not insertion. Each pair ends with a space, for
    // example {xmlns:dc=u} gives xmlns:dc="u" followed by a space. An empty table gives "".
    Enumeration aliases = nsAliasTable.keys();
    String aliasStr = "";
    while (aliases.hasMoreElements()) {
      String alias = (String) aliases.nextElement();
      logger.finest("alias : " + alias);
      String url = (String) nsAliasTable.get(alias);
      logger.finest("url : " + url);
      aliasStr += alias + "=\"" + url + "\" ";
    }
    return aliasStr;
  }

  /**
   * This helps process the record property update, either through the cached
   * or the non-cached path.
   * @param connection is the connection object.
   * @param updReq is the update request.
   * @param cswRequest is the CSW request object.
   * @param cswResult is the CSW result object.
   * @param dbOperationMetaDataList is the list in which the automated DB operations
   *  maintained
   * @throws CSWException.
   */
  static void processUpdateAttrs(Connection connection, UpdateRequest updReq,
      CSWRequest cswRequest, CSWResult cswResult, ArrayList dbOperationMetaDataList)
      throws CSWException {
    TransactionResponse response =
        ((TransactionResponse) cswResult.getResult());
    ArrayList nsUrlAliasList = ((TransactionRequest) cswRequest.getRequest()).getNSList();
    ArrayList recordProp = updReq.getRecordProperties();
    // Only the first record property decides the record type, and with it whether the cached or
    // the non-cached path is taken.
    String rtNsUrl = getRtNsUrl((Object[]) recordProp.get(0), nsUrlAliasList);
    String rtName = getRtName((Object[]) recordProp.get(0));

    CSWCacheManager cswCacheManager = cswRequest.getCSWCacheManager();

    // The typeInfo entry for the record type must exist, or this throws a NullPointerException.
    String dsUpdate =
        (String) ((Hashtable) cswCacheManager.getTypeInfo().
        get(rtNsUrl + CacheConstants.NS_SEP + rtName)).
        get(CSWConstants.DATAPOINTER);

    if (cswCacheManager.getRecordInfo().get(dsUpdate) != null) {
      processUpdateAttrsCached(connection, updReq, cswRequest, cswResult,
          dbOperationMetaDataList);
    }
    else {
      processUpdateAttrsNonCached(connection, updReq, cswRequest, cswResult,
          dbOperationMetaDataList);
    }
  }

  /**
   * Returns a copy of the update map with the bit at the given position set.
   */
  static String modifyUpdMap(String updMap, int pos) {
    // Any character other than '0' becomes '1'. A pos outside the map leaves it unchanged apart
    // from that. For example, ("0100", 2) gives "0110".
    String newMap = "";
    for (int i = 0; i < updMap.length(); i++) {
      if (i == pos)
        newMap += "1";
      else if (updMap.charAt(i) == '0')
        newMap += "0";
      else
        newMap += "1";
    }
    return newMap;
  }

  /**
   * Returns a copy of the update map with the bit at the given position set
   * when newBit is 1.
   */
  static String modifyUpdMap(String updMap, int pos, int newBit) {
    String newMap = "";
    for (int i = 0; i < updMap.length(); i++) {
      // A newBit other than 1 keeps the current bit at pos. For example, ("0100", 1, 0) gives
      // "0100" and ("0100", 0, 1) gives "1100".
      if (i == pos) {
        if (newBit == 1)
          newMap += "1";
        else if (updMap.charAt(i) == '0')
          newMap += "0";
        else
          newMap += "1";
      }
      else if (updMap.charAt(i) == '0')
        newMap += "0";
      else
        newMap += "1";
    }
    return newMap;
  }
}
