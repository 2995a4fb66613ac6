package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CSWProcessor {

  // this enables logging
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");
  /**
   * Looks up one record by id. Record types are tried in hash-table order until one yields the
   * record, either from the record cache or from that type's table. If no type holds the id, the
   * response is left without a query result. A SQLException is reported as CSW-1004 and an
   * IOException as CSW-1011.
   */
  static void processQueryById(CSWResult result,
                               Connection connection,
                               CSWRequest request) throws CSWException {
    try {
      boolean foundRecord = false;
      String elementSetName = null;

      GetRecordByIdResponse getByIdResponse =
        (GetRecordByIdResponse)result.getResult();
   
      GetRecordByIdRequest getByIdRequest = 
        (GetRecordByIdRequest)request.getRequest();

      String id = getByIdRequest.getId();
      String sql = null; 
      String xslTemplate = null;
      CSWCacheManager cswCacheManager = request.getCSWCacheManager();
      Enumeration types = cswCacheManager.getTypeInfo().keys();
      // Search the record types until the record is found
      while ((types.hasMoreElements() == true) && 
               (foundRecord == false)) {
        String id2 = (String)types.nextElement();
        Hashtable typeInfoHt = (Hashtable)cswCacheManager.getTypeInfo().get(id2);
        
        // Maps the numeric record type id, as a string, to its namespace segment. A null segment
        // or one equal to CSWConstants.NULL adds no entry.
        if(!((getNsUrlSegment(id2) == null) ||
            getNsUrlSegment(id2).equals(CSWConstants.NULL))) {
          Integer idInt = (Integer)typeInfoHt.get(CSWConstants.RECORDTYPEID);
          result.getTypeHt().put(idInt.intValue() +"",
                                 getNsUrlSegment(id2));
        }
        // Get the element Set name
        elementSetName = getByIdRequest.getElementSetName();
        // Get the XSL Template based on the BRIEF, SUMMARY or full
        xslTemplate = null;
        // Cleared on every pass so the template of a type tried earlier cannot leak into this one.
        // Any element set name other than BRIEF or SUMMARY, or none at all, leaves it null.
        getByIdRequest.setXSLTemplate(null);
        if (elementSetName != null) {
          if (elementSetName.equals(CSWConstants.BRIEF) ) {
            Document node = 
              (Document)typeInfoHt.get(CSWConstants.BRIEFXSLPATTERN);
            if (node != null) {
              ByteArrayOutputStream baos =  new ByteArrayOutputStream();
              ((XMLDocument)node).print(baos, "UTF-8");
              baos.close();
              xslTemplate = baos.toString();
            }
          }
          else if (elementSetName.equals(CSWConstants.SUMMARY)) {
            Document node = (Document)typeInfoHt.get(CSWConstants.SUMMARYXSLPATTERN);
            if (node != null) {
              ByteArrayOutputStream baos =  new ByteArrayOutputStream();
              ((XMLDocument)node).print(baos, "UTF-8");
              baos.close();
              xslTemplate = baos.toString(); 
            }
          }
        }
        getByIdRequest.setXSLTemplate(xslTemplate);
        // Now check the recordinfo in the cache
        String dataPointer = (String)((Hashtable)cswCacheManager.getTypeInfo().get(id2)).get(CSWConstants.DATAPOINTER);
        // Record types whose data pointer has a cache entry are answered from memory. A cache hit
        // returns at once, and the database is not queried.
        if (cswCacheManager.getRecordInfo().get(dataPointer) != null) {
          // Now go to cache
          XMLDocument document = new XMLDocument();
          XMLDocument organization = (XMLDocument)((Hashtable)cswCacheManager.getRecordInfo().get(dataPointer)).get(id);
          String recordType = (String)((Hashtable)cswCacheManager.getRecordTypeInfo().get(dataPointer)).get(id);
          // found the object
          if (organization != null) {
            XMLElement root = (XMLElement)organization.getDocumentElement();
            // The cached root is imported, so the response holds a copy rather than the cached
            // node itself.
            document.appendChild(document.importNode(root, true));
            getByIdResponse.setQueryResult(document);
            // Set the query result type
            getByIdResponse.setQueryResultType(recordType);
            return;
          }
        }
        // Now go with Oracle Database
        // Retrieve the tableName of the record type
        String tableName = (String)typeInfoHt.get(CSWConstants.DATAPOINTER);
        // The table name is concatenated into the SQL text, so it is checked first; only the
        // record id goes in as a bind value.
        tableName = oracle.spatial.util.Util.checkSQLName(tableName, CacheConstants.ObjNameMaxLen);
        String selectPart = 
        " select t.datacol, t.type, t.recordId from " + tableName + " t ";

        String whereClause = null;
        whereClause = " where t.recordid = ? ";
        sql = selectPart + whereClause;
        logger.finest("qryStr : " + sql);
        OraclePreparedStatement sqlStatement = null;
        OracleResultSet rset = null;
        try {
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(sql);
          sqlStatement.setString(1,id);
          logger.finest("DB Command: "  + sql);
          logger.finest("Parameter 1 : "  + id);
          rset = (OracleResultSet)sqlStatement.executeQuery();
          // Only the first matching row is used. Setting foundRecord ends the outer loop after
          // this pass.
          if (rset.next() == true) {
            foundRecord = true;
            XMLType xmlTable = (XMLType)XMLType.createXML(rset.getOPAQUE(1));
            String recordType = rset.getString(2);
            // Set the query result
            getByIdResponse.setQueryResult((XMLDocument) xmlTable.getDocument());
            // Set the query result type
            getByIdResponse.setQueryResultType(recordType);
          }
        } finally {
          if (rset != null) {
            rset.close();
          }
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          // Called for every statement built in this class, after it has been closed.
          Util.WLSClearStatement(connection, sql, true);
        }
      } 
    } catch (SQLException e) {
      throwCSWException(request, "CSW-1004", null);
    } catch (IOException e) {
      throwCSWException(request, "CSW-1011",
                                 null);
    }
  }

  // General Update operation
  static void processUpdate(Connection connection,
                            UpdateRequest updateRequest,  
                            CSWRequest request,
                            CSWResult result,
                            ArrayList indexInfoList)
                             throws CSWException {

    TransactionResponse transactionResponse =
      (TransactionResponse)result.getResult();
    if (updateRequest.getUpdateObject() != null) {
      // Process the update object node
      processUpdateObjectNode(connection,
                              updateRequest, request,
                              result, indexInfoList);
    } else {
      // Process the update object attributes
      processUpdateAttrs(connection,
                         updateRequest, request,
                         result, indexInfoList);
    }
  }
  // Deal with Node Update operation
  static void processUpdateObjectNode(Connection connection,
                                      UpdateRequest updateRequest, 
                                      CSWRequest request,
                                      CSWResult result,
                                      ArrayList indexInfoList)
                                      throws CSWException {
    Node updateObjectNode = updateRequest.getUpdateObject();
    String localName = updateObjectNode.getLocalName();
    String nsUri = updateObjectNode.getNamespaceURI();
    TransactionResponse transactionResponse =
        (TransactionResponse)result.getResult();

    // Type info is keyed by namespace URI, NS_SEP and local name. A type with no entry in the
    // record cache takes the non-cached path.
    String dataPointer = (String)((Hashtable)request.getCSWCacheManager().getTypeInfo().get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.DATAPOINTER);
               
    if (request.getCSWCacheManager().getRecordInfo().get(dataPointer) == null) {
      processUpdateObjectNodeNonCached(connection, updateRequest,
                                       request, result, indexInfoList); 
    } else {
      processUpdateObjectNodeCached(connection, updateRequest, request,
                                    result, indexInfoList); 
    }
  }
  /**
   * Replaces the data column of every row matched by the filter, or of every row when there is no
   * filter. Each row is then re-read and passed to processUpdateForRow. All failures set the
   * status to false and are reported as CSW-1019.
   */
  static void processUpdateObjectNodeNonCached(Connection connection,
                                      UpdateRequest updateRequest, 
                                      CSWRequest request,
                                      CSWResult result,
                                      ArrayList indexInfoList)
                                      throws CSWException {  
    String deleteStr = null;
    Object[] carray = null;
    TransactionResponse transactionResponse =
      (TransactionResponse)result.getResult();
    try {
      Node updateObjectNode = updateRequest.getUpdateObject();
      // Map the element name to its record type
      String recordType = (String)request.getCSWCacheManager().getMapTypeNameMap().
                    get(updateObjectNode.getNamespaceURI() + CacheConstants.NS_SEP +
                        updateObjectNode.getLocalName());
      updateRequest.getHandle(); 
      ((TransactionRequest)request.getRequest()).getVerboseResponse();
      ((TransactionRequest)request.getRequest()).getRequestId();
      Hashtable typeInfoHt =
         (Hashtable)request.getCSWCacheManager().getTypeInfo();
      // Construct the new XMLDocument holding the transformed update object
      XMLDocument docNew = new XMLDocument();
      // The root is transformed before it is serialized, so the stored document is the transformed
      // one and not the raw request node.
      Node root = transformRootNode(updateObjectNode, request);
      docNew.appendChild(docNew.importNode(root, true));

      StringWriter sw = new StringWriter();
      docNew.print(new PrintWriter(sw));
      XMLType newXMLDoc = new XMLType(connection, sw.toString());
      String localName = root.getLocalName();
      String nsUri = root.getNamespaceURI();
      String tableName = (String)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.DATAPOINTER);
      ArrayList idPathLists = (ArrayList)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.IDPATHS);
      ArrayList schemSpaseCols = (ArrayList)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.SPATIALCOLS);
      ArrayList rootAttrs = ((TransactionRequest)request.getRequest()).getRootAttrs();
      // One flag character (and one empty value) per generic spatial collection path
      String collFlags = null;
      String collFlags2 = null;
      ArrayList collValues = new ArrayList();
      // One "1" per generic spatial collection path, with a matching null value. For example,
      // three paths give "111" and three nulls. The flags stay null when the type has no such
      // paths.
      if (request.getCSWCacheManager().getGenericSpatialCollPathList(nsUri +
          CacheConstants.NS_SEP + localName) != null) {
        ArrayList collPathList = 
           request.getCSWCacheManager().getGenericSpatialCollPathList(nsUri + CacheConstants.NS_SEP +
                                                                      localName);
        collFlags = "";
        collFlags2 = "";
        for (int i = 0; i < collPathList.size(); i++) {
          collFlags = collFlags + "1";
          collFlags2 = collFlags2 + "1";
          collValues.add(null);
        }
      }
      // One flag character per spatial column of the record type
      String recordSpatialFlags = null;
      if (request.getCSWCacheManager().getRecordTypeSpatialColInfo(nsUri + 
          CacheConstants.NS_SEP + localName) != null) {
        ArrayList recordTypeSpatialCols = 
          request.getCSWCacheManager().getRecordTypeSpatialColInfo(nsUri + CacheConstants.NS_SEP + localName);
        recordSpatialFlags = "";
        for (int i = 0; i < recordTypeSpatialCols.size(); i++) {
          recordSpatialFlags = recordSpatialFlags + "1";
        }
      }
      // Bind order must follow the placeholder order: the document first, then the type when one
      // is given, then the id values that processWhereClause appends.
      ArrayList bindStrings = new ArrayList();
      CacheItem item = new CacheItem();
      item.setContent(newXMLDoc);
      item.setType(CacheConstants.XML_TYPE);
      bindStrings.add(item);
      // Update all the objects of the record type
      String updateStr = " update " + tableName + " t set t.dataCol = ?,";
      if (recordType == null) {
        updateStr = updateStr + " t.type = null,";
      } else {
        updateStr = updateStr + " t.type = ?,";
        CacheItem item1 = new CacheItem();
        item1.setContent(recordType);
        item1.setType(java.sql.Types.VARCHAR);
        bindStrings.add(item1);
      }
      // Remove the trailing comma
      updateStr = updateStr.substring(0, updateStr.length() - 1);
      ArrayList whereBindStrings = new ArrayList();
      String whereStr = generateWhereClause(connection, updateRequest.getFilter(),
                          nsUri + CacheConstants.NS_SEP + localName, "t", rootAttrs,
                          whereBindStrings, request, updateRequest.getIndexViewJoin(),
                          updateRequest.getIndexInfo(), updateRequest.getSpatialCollInfo());
      if ((whereStr != null) && (!whereStr.equals(""))) {
        // Resolve the filter to the matching record ids
        if (updateRequest.getIndexViewJoin() == false) {
          // The FROM clause grows by the index view, the spatial collection segment, or both. The
          // id query is always against alias t.
          if (updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName) == null) {
            carray = processWhereClause("select distinct(t.recordId) from " + tableName +
                                        "  t where " + whereStr,
                                        connection, whereBindStrings, request, bindStrings);
          } else {
            carray = processWhereClause("select distinct(t.recordId) from " + tableName + "  t,  " +
                                        updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName).
                                          generateCSWFromClauseSegment() +
                                        " where " + whereStr,
                                        connection, whereBindStrings, request, bindStrings);
          }
        } else if (updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName) == null) {
          carray = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  " +
                                      generateXMLTableClause(nsUri + CacheConstants.NS_SEP + localName,
                                                             request.getCSWCacheManager(),
                                                             updateRequest.getIndexInfo()) +
                                      " v where " + whereStr,
                                      connection, whereBindStrings, request, bindStrings);
        } else {
          carray = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  " +
                                      generateXMLTableClause(nsUri + CacheConstants.NS_SEP + localName,
                                                             request.getCSWCacheManager(),
                                                             updateRequest.getIndexInfo()) +
                                      " v, " +
                                      updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName).
                                        generateCSWFromClauseSegment() +
                                      " where " + whereStr,
                                      connection, whereBindStrings, request, bindStrings);
        }
        whereStr = (String)carray[0];
        // carray[0] already starts with "where", so it is appended directly.
        updateStr = updateStr + " " + " " + whereStr;
      }
      logger.finest("updateStr : "  + updateStr);
      OraclePreparedStatement sqlStatement = null;
      int updateCount = 0;
      // Runs when there was no filter, which updates every row, or when the filter resolved to at
      // least one id. A filter that matched nothing leaves whereStr empty and skips both
      // statements.
      if ((whereStr == null) || (!whereStr.equals(""))) {
        try {
          // update the rows
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(updateStr);
          bindInputParams(connection,
                          sqlStatement, bindStrings);
          logger.finest("DB Command: "  + updateStr);
          WSProperties.logBindParams(logger, bindStrings);
          sqlStatement.executeUpdate();
        } finally {
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          Util.WLSClearStatement(connection, updateStr, true);
        }
        try {
          // The count reported in the response comes from this delete, not from the update above.
          deleteStr = "delete from mdsys.csw_trg_table_temp$ ";
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(deleteStr);
          logger.finest("DB Command: " + deleteStr);
          updateCount = sqlStatement.executeUpdate();
        } finally {
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          Util.WLSClearStatement(connection, deleteStr, true);
        }
      }
      // Select all rows whose ids are in the list
      String selectStr;
      if (whereStr != null) {
        selectStr = " select t.recordId, t.datacol, t.type from " + tableName +
          "  t  " + (String)carray[0];
      } else {
        selectStr = " select t.recordId, t.datacol, t.type from " + tableName +
          "  t  ";
      }
      OracleResultSet rset = null;
      try {
        sqlStatement = (OraclePreparedStatement)connection.prepareStatement(selectStr);
        // Binds only the id values in carray[1]; the document and type binds belong to the update
        // alone.
        if (whereStr != null) {
          bindInputParams(connection,
                          sqlStatement, (ArrayList)carray[1]);
        }
        logger.finest("DB Query Command :" + selectStr);
        WSProperties.logBindParams(logger, bindStrings);
        rset = (OracleResultSet)sqlStatement.executeQuery();
        while ((rset.next()) == true) {
          String id = rset.getString(1);
          XMLType xmlTable = XMLType.createXML(rset.getOPAQUE(2));
          String type = null;
          if (rset.getString(3) != null) {
            type =  rset.getString(3);
          } else {
            type = null;
          }
          // Every flag is "1" and both booleans are true, so all spatial columns and collection
          // paths of each row are processed.
          processUpdateForRow(connection,
                              id, nsUri, localName,
                              xmlTable,
                              (XMLDocument)xmlTable.getDocument(),
                              recordSpatialFlags, 
                              collFlags, collFlags2, 
                              true, true, collValues, request,
                              new String[1],
                              type);
        }
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (sqlStatement != null) {
          sqlStatement.close();
        }
        Util.WLSClearStatement(connection, selectStr, true);
      }
      transactionResponse.setStatusSuccess(true);
      transactionResponse.addUpdateCount(updateCount);
    } catch (SQLException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);    
      throwCSWException(request, "CSW-1019", e);
    } catch (IOException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    } catch (XSLException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    } catch (DataException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    }
  }
  /**
   * Runs the id query and returns {where string, id list}. When no ids match, it returns {"",
   * null} and insertList is left unchanged. Otherwise the ids' bind items are appended to
   * insertList after the entries already there.
   */
  static Object[] processWhereClause(String qrySrtRD, 
                                     Connection connection,
                                     ArrayList bindStrRD, 
                                     CSWRequest request, 
                                     ArrayList insertList) 
                                     throws SQLException {

    Object[] result = new Object[2];
    ArrayList orders = null;
    orders = genRowIds(qrySrtRD, connection, bindStrRD, request);
    String whereStr = "";
    if ((orders == null) || (orders.size() == 0)) {
      result[0] = "";
      result[1] = null;
      return result;
    }
    if (orders != null) {
      whereStr = whereStr + " where  ";
    } 
    // Below MAX_ROWS, each id gets its own placeholder. For example, three ids give " where
    // t.recordId in ( ?, ?, ?)" and add three VARCHAR items.
    if (orders.size() < CacheConstants.MAX_ROWS) {
      whereStr = whereStr + " t." + "recordId" + " in (";
      for (int i = 0; i < orders.size(); i++) {
        insertList.add((CacheItem)orders.get(i));
        if (i ==0) {
          whereStr = whereStr + " ?";
        } else {
          whereStr = whereStr + ", ?";
        }

      }
      whereStr = whereStr + ")";
    } else {
      // Too many ids for an in list: bind them as one collection
      whereStr = whereStr + " mdsys.sdo_csw_process.isPKColIn(t." + "recordId" + ", ?) = 1 ";
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor(
      "MDSYS.ROWPOINTERLIST", connection);
      Datum da[] = new Datum[orders.size()];
      for (int i = 0; i < orders.size(); i++) {
        da[i] = new CHAR(((CacheItem)orders.get(i)).strVal(), CHAR.DEFAULT_CHARSET);
      }

      ARRAY dnaArray = new ARRAY(ad, connection, da);
      CacheItem item = new CacheItem();
      item.setType(java.sql.Types.ARRAY);
      item.setContent(dnaArray);
      insertList.add(item);
    }
    result[0] = whereStr;
    result[1] = orders;
    return result;
}

  /**
   * Runs sql with insertList as its bind values and returns the first column of each row as
   * VARCHAR CacheItems, in result order. With no rows it returns an empty list, never null.
   */
  static ArrayList genRowIds(String sql, 
                             Connection connection,
                             ArrayList insertList, 
                             CSWRequest request)  throws SQLException {
    OraclePreparedStatement sStmt = null;
    OracleResultSet rset = null;
    ArrayList orderStr = new ArrayList();
    try {
      sStmt = (OraclePreparedStatement)connection.prepareStatement(sql);
      bindInputParams(connection,
                      sStmt, insertList);
      logger.finest("DB Command :" + sql);
      logBindParams(insertList);
      rset = (OracleResultSet)sStmt.executeQuery();
      while (rset.next() == true) {
        CacheItem item = new CacheItem();
        item.setType(java.sql.Types.VARCHAR);
        item.setContent(rset.getString(1));
        orderStr.add(item);
      }
    } finally {
      if (rset != null) {
        rset.close();
      }
      if (sStmt != null) {
        sStmt.close();
      }
      Util.WLSClearStatement(connection, sql, true);
    }
    return orderStr;
  }
  
}
