package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Turns a parsed GetRecords query into SQL on the type's data pointer table, caches the rows under
 * a request id, and fills the GetRecords response.
 */
public class CSWProcessor {

  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

  /**
   * Executes the query and populates the result
   */
  static void processQuery(Query query, CSWResult result, Connection conn, CSWRequest cswReq) throws CSWException {
    try {
      GetRecordsResponse getRecordsResp = (GetRecordsResponse)result.getResult();
      CSWCacheManager cacheMgr = cswReq.getCSWCacheManager();
      CSWResultSetCache resultSetCache = cswReq.getCSWResultSetCache();
      ArrayList resultAttrList = ((GetRecordsRequest)cswReq.getRequest()).getRootAttrs();

      // get the typeNames from the query; only a single type is supported
      ArrayList typeNames = query.getTypeNames();
      // An empty type list leaves the response untouched. Only a single type name is accepted, and
      // more than one raises CSW-1023.
      if (typeNames.size() <= 0) {
        // if there is no type, nothing to process
        return;
      }
      else if (typeNames.size() > 1) {
        throwCSWException(cswReq, "CSW-1023", null);
        return;
      }
      String typeName = (String)typeNames.get(0);
      logger.finest("typeName : "+typeName);
      String esName = query.getElementSetName();
      Hashtable typeInfo = (Hashtable)cacheMgr.getTypeInfo().get(typeName);

      // map the record type id to the namespace segment of the type name
      if (getNsUrlSegment(typeName) != null && 
          !getNsUrlSegment(typeName).equals(CSWConstants.NULL)) {
        // The record type id is stored under its decimal string form, so id 3 becomes key "3",
        // mapped to the namespace segment of the type name.
        Integer typeId = (Integer)typeInfo.get(CSWConstants.RECORDTYPEID);
        result.getTypeHt().put(""+typeId.intValue(),getNsUrlSegment(typeName));
      }


      // The data pointer is spliced into the SQL text as a table name, and a table name cannot be
      // a bind variable. checkSQLName therefore checks it as a SQL name of at most ObjNameMaxLen
      // characters before any statement is built.
      String dptr = 
         oracle.spatial.util.Util.checkSQLName((String)typeInfo.get(CSWConstants.DATAPOINTER),
                                      CacheConstants.ObjNameMaxLen);

      Document xsltPattern = null;
      String xsl = null;

      // figure out which of the xsl templates is specified by
      // elementsetname (brief, summary)
      if (esName != null) {
         // Only BRIEF and SUMMARY select a stylesheet. Any other element set name sets a null
         // template. A null element set name leaves the query's template as it was.
         if (esName.equals(CSWConstants.BRIEF)) {
            xsltPattern = (Document)typeInfo.get(CSWConstants.BRIEFXSLPATTERN);

            if (xsltPattern != null) {
               // The stylesheet is printed as UTF-8 bytes. toString() decodes them with the
               // platform default charset.
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               ((XMLDocument)xsltPattern).print(os, "UTF-8");
               os.close();
               xsl = os.toString();
            }
         }
         else if (esName.equals(CSWConstants.SUMMARY)) {
            xsltPattern = (Document)typeInfo.get(CSWConstants.SUMMARYXSLPATTERN);

            if (xsltPattern != null) {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               ((XMLDocument)xsltPattern).print(os, "UTF-8");
               os.close();
               xsl = os.toString();
            }
         }

         query.setXSLTemplate(xsl);
      }

      // answer from the cached result set while the request id has not expired
      if (((GetRecordsRequest)cswReq.getRequest()).getRequestId() != null && 
          !hasExpired(((GetRecordsRequest)cswReq.getRequest()).getRequestId(), cswReq)) {
         // A live request id is answered from the result set cache without touching the database.
         // RESULTS returns a page. HITS or a null result type reports only the match count. Any
         // other result type reports 0 matched and 0 returned.
         String resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
         String requestId =  ((GetRecordsRequest)cswReq.getRequest()).getRequestId();
         ArrayList resultSet = (ArrayList)
                   (ArrayList)resultSetCache.getResultSetCache().get(requestId);
         ArrayList typeInfoList = (ArrayList)
                   (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);

         logger.finest("resultType : "+resultType);

         // A null result type falls to the else branch, which counts the cached records and
         // returns none.
         if (resultType != null && !resultType.equals(CSWConstants.HITS)) {
            if (resultType.equals(CSWConstants.RESULTS)) {

               String searchStatus = (String)null;
   
               // An absent or empty cached list gives status NONE, and any records give COMPLETE.
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
               
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int startPosition = 
                     ((GetRecordsRequest)(cswReq.getRequest())).getStartPosition();
               int maxRecords = ((GetRecordsRequest)(cswReq.getRequest())).getMaxRecords();

               // -1 means the request gave no value. The defaults are position 1 and 10 records.
               if (startPosition == -1) startPosition = 1;
               if (maxRecords == -1) maxRecords = 10;
      
               // startPosition is 1-based, so record i sits at index i-1. Positions past the end
               // are skipped. For example, start 11, max 10 and 15 matched adds records 11 to 15.
               // A start of 0 or below adds nothing but still reports counts.
               if (startPosition > 0) {
                  for (int i=startPosition; i<startPosition+maxRecords; i++) {
                     if (i <= resultSet.size()) {
                        getRecordsResp.addQueryResults((XMLDocument)resultSet.get(i-1));
                        getRecordsResp.addQueryResultTypes((String)typeInfoList.get(i-1));
                     }
                  }
               }
        
               // numReturned is min(maxRecords, numMatched) and does not look at startPosition.
               // For example, 25 matched with maxRecords 10 reports 10, and 4 matched reports 4.
               int numMatched = resultSet.size();
               int numReturned = maxRecords;
               if (numMatched < maxRecords) numReturned = numMatched;
               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
               GregorianCalendar expiryTime = 
                     (GregorianCalendar)resultSetCache.getResultSetExpiryCache().get(requestId); 
               if (expiryTime != null) {
                  getRecordsResp.setExpiryTime(getIsoDate(expiryTime));
               }
               // nextRecord is startPosition + maxRecords + 1 only while startPosition +
               // maxRecords is below the match count. Otherwise it is 0, meaning no further page.
               // For example, start 1, max 10 and 25 matched gives 12; 11 matched gives 0.
               if (startPosition + maxRecords < resultSet.size()) 
                  getRecordsResp.setNextRecord(startPosition + maxRecords + 1);
               else
                  getRecordsResp.setNextRecord(0);
      
               getRecordsResp.setElementSetName(query.getElementSetName());
               // The record schema comes from the namespace segment of the first type name, which
               // is the only one allowed.
               getRecordsResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
            }
            else {
               getRecordsResp.setNumberOfRecordsMatched(0);
               getRecordsResp.setNumberOfRecordsReturned(0);
            }
         }
         else {
            getRecordsResp.setNumberOfRecordsMatched(resultSet.size());
            getRecordsResp.setNumberOfRecordsReturned(0);
         }

         return;
      } 

      // The data pointer is also the key into the record info cache. When the cache has an entry
      // for it, the query is answered by processQueryFromCache instead of SQL.
      String record = (String)((Hashtable)
                         cacheMgr.getTypeInfo().get(typeName)).get(CSWConstants.DATAPOINTER);

      // generate the SQL query, and populate the result set
      // if no record info is cached for the data pointer, run the db query
      if (cacheMgr.getRecordInfo().get(record) == null) {
         // The three branches below build the same SQL. They differ in how results are cached and
         // which counts are reported: RESULTS pages, HITS or null counts, and any other type
         // reports zeros.
         String resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
         logger.finest("resultType : "+resultType);

         if (resultType != null && !resultType.equals(CSWConstants.HITS)) {
            if (resultType.equals(CSWConstants.RESULTS)) {

               String sqlQuery = (String)null;

               String xmlTabClause = "";
               // join the index view when required
               if (query.getIndexViewJoin()) {
                  xmlTabClause += " , ";
                  // build the table clause
                  xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                         query.getIndexInfo()); 
                  xmlTabClause += " v ";
               }
   
               String spationCollTabClause = "";
               if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
                  spationCollTabClause += " , "; 
                  spationCollTabClause += 
                    query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
               }
   
               // generate the where clause
               Node filter = query.getFilter();
   
               // filterAttrs is filled by the where and order generators and then handed to
               // bindInputParams. The generation order here is the order in which the values reach
               // the statement.
               ArrayList filterAttrs = new ArrayList();
               String whereClauseStr = "";
               if (filter != null) {
                  whereClauseStr =
                        generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                            cswReq, query.getIndexViewJoin(), 
                                            query.getIndexInfo(), query.getSpatialCollInfo()); 
               }
               // " where " is added only when the filter produced text. A missing filter or an
               // empty clause leaves the query unfiltered.
               if (whereClauseStr != null && !whereClauseStr.equals("")) 
                  whereClauseStr = " where " + whereClauseStr;
   
               String orderClauseStr = 
                     generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                         filterAttrs, cswReq.getScopedNSList(),
                                         query.getIndexViewJoin(), 
                                         query.getIndexInfo(), cswReq); 
      
               // with spatial collection info the filter goes into a sub-query
               // on rowId, and any order clause is applied to the outer query
               if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr != null) {
                  // With spatial collection info, the joins run inside an IN sub-query on distinct
                  // t.rowId, so a record matched by several joined rows comes back once. The outer
                  // query joins the index view again only here, because the order clause is
                  // applied to the outer query.
                  sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) " + orderClauseStr;
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr == null) {
                  // Without an order clause the outer query reads t alone. The index view and
                  // collection joins appear only in the sub-query.
                  sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) ";
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
                  if (orderClauseStr != null) {
                     sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr + orderClauseStr; 
                  }
                  else {
                     sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr;
                  }
               }
               logger.finest("qryStr : "+sqlQuery);
               OraclePreparedStatement stmt = null;
               OracleResultSet rs = null;
               String requestId;
   
               try {
                  // Values reach the statement only through bind parameters, and only the checked
                  // table name and generated clauses are concatenated.
                  stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQuery);
                  bindInputParams(conn, stmt, (ArrayList)filterAttrs);
                  logger.finest("DB Command: " + sqlQuery);
                  WSProperties.logBindParams(logger, filterAttrs);
                  rs = (OracleResultSet)stmt.executeQuery(); 
   
                  // get the request id
                  requestId = generateRequestId();
                  populateResultSet(requestId, resultSetCache, rs); 
               }
               finally {
                  if (rs != null) rs.close();
                  if (stmt != null) stmt.close();
                  Util.WLSClearStatement(conn, sqlQuery, true);
               }
      
               // remember the new request id in the request
               ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);
      
               // The response is built from the lists just cached, not from the closed result set.
               ArrayList resultSet = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetCache().get(requestId);
               ArrayList typeInfoList = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);
      
               String searchStatus = (String)null;
   
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
               
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int startPosition = 
                     ((GetRecordsRequest)(cswReq.getRequest())).getStartPosition();
               int maxRecords = ((GetRecordsRequest)(cswReq.getRequest())).getMaxRecords();

               if (startPosition == -1) startPosition = 1;
               if (maxRecords == -1) maxRecords = 10;
      
               if (startPosition > 0) {
                  for (int i=startPosition; i<startPosition+maxRecords; i++) {
                     if (i <= resultSet.size()) {
                        getRecordsResp.addQueryResults((XMLDocument)resultSet.get(i-1));
                        getRecordsResp.addQueryResultTypes((String)typeInfoList.get(i-1));
                     }
                  }
               }
        
               int numMatched = resultSet.size();
               int numReturned = maxRecords;
               if (numMatched < maxRecords) numReturned = numMatched;
               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
               GregorianCalendar expiryTime = 
                     (GregorianCalendar)resultSetCache.getResultSetExpiryCache().get(requestId); 
               if (expiryTime != null) {
                  getRecordsResp.setExpiryTime(getIsoDate(expiryTime));
               }
               if (startPosition + maxRecords < resultSet.size()) 
                  getRecordsResp.setNextRecord(startPosition + maxRecords + 1);
               else
                  getRecordsResp.setNextRecord(0);
      
               getRecordsResp.setElementSetName(query.getElementSetName());
               getRecordsResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
            }
            else {
               // A result type that is neither HITS nor RESULTS still runs and caches the query,
               // but reports 0 matched and 0 returned.
               String sqlQueryFull = (String)null;

               String xmlTabClause = "";
               // join the index view when required
               if (query.getIndexViewJoin()) {
                  xmlTabClause += " , ";
                  // build the table clause
                  xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                         query.getIndexInfo()); 
                  xmlTabClause += " v ";
               }
   
               String spationCollTabClause = "";
               if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
                  spationCollTabClause += " , "; 
                  spationCollTabClause += 
                    query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
               }
   
               // generate the where clause
               Node filter = query.getFilter();
   
               ArrayList filterAttrs = new ArrayList();
               String whereClauseStr = "";
               if (filter != null) {
                  whereClauseStr =
                        generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                            cswReq, query.getIndexViewJoin(), 
                                            query.getIndexInfo(), query.getSpatialCollInfo()); 
               }
               if (whereClauseStr != null && !whereClauseStr.equals("")) 
                  whereClauseStr = " where " + whereClauseStr;
   
               String orderClauseStr = 
                     generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                         filterAttrs, cswReq.getScopedNSList(),
                                         query.getIndexViewJoin(), 
                                         query.getIndexInfo(), cswReq); 
      
               // with spatial collection info the filter goes into a sub-query
               // on rowId, and any order clause is applied to the outer query
               if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr != null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) " + orderClauseStr;
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr == null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) ";
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
                  if (orderClauseStr != null) {
                     sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr + orderClauseStr; 
                  }
                  else {
                     sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr;
                  }
               }
               logger.finest("qryStr : "+sqlQueryFull);
               OraclePreparedStatement stmt = null;
               OracleResultSet rs = null;
               String requestId;
   
               try {
                  stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQueryFull);
                  bindInputParams(conn, stmt, (ArrayList)filterAttrs);
                  logger.finest("DB Command: " + sqlQueryFull);
                  WSProperties.logBindParams(logger, filterAttrs);
                  rs = (OracleResultSet)stmt.executeQuery(); 
   
                  // get the request id
                  requestId = generateRequestId();
                  // Unlike the RESULTS branch, the hits and other branches cache with the
                  // four-argument populateResultSet, passing 0.
                  populateResultSet(requestId, resultSetCache, rs, 0); 
               }
               finally {
                  if (rs != null) rs.close();
                  if (stmt != null) stmt.close();
                  Util.WLSClearStatement(conn, sqlQueryFull, true);
               }

               // remember the new request id in the request
               ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);

               ArrayList resultSet = (ArrayList)
                           (ArrayList)resultSetCache.getResultSetCache().get(requestId);
               ArrayList typeInfoList = (ArrayList)
                           (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);

               String searchStatus = (String)null;
   
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
      
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int numMatched = 0;
               int numReturned = 0;

               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
            }
         }
         else {
            // A HITS or null result type runs and caches the query, reports how many rows matched,
            // and returns no records.
            String sqlQueryFull = (String)null;

            String xmlTabClause = "";
            // join the index view when required
            if (query.getIndexViewJoin()) {
               xmlTabClause += " , ";
               // build the table clause
               xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                      query.getIndexInfo()); 
               xmlTabClause += " v ";
            }

            String spationCollTabClause = "";
            if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
               spationCollTabClause += " , "; 
               spationCollTabClause += 
                 query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
            }

            // generate the where clause
            Node filter = query.getFilter();

            ArrayList filterAttrs = new ArrayList();
            String whereClauseStr = "";
            if (filter != null) {
               whereClauseStr =
                     generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                         cswReq, query.getIndexViewJoin(), 
                                         query.getIndexInfo(), query.getSpatialCollInfo()); 
            }
            if (whereClauseStr != null && !whereClauseStr.equals("")) 
               whereClauseStr = " where " + whereClauseStr;

            String orderClauseStr = 
                  generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                      filterAttrs, cswReq.getScopedNSList(),
                                      query.getIndexViewJoin(), 
                                      query.getIndexInfo(), cswReq); 
      
            // with spatial collection info the filter goes into a sub-query
            // on rowId, and any order clause is applied to the outer query
            if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                orderClauseStr != null) {
               sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      " where " +
                      " t.rowId in (select distinct(t.rowId) from "
                      + dptr + " t " + xmlTabClause + spationCollTabClause +
                      whereClauseStr + " ) " + orderClauseStr;
            }
            else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                orderClauseStr == null) {
               sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " +
                      " where " +
                      " t.rowId in (select distinct(t.rowId) from "
                      + dptr + " t " + xmlTabClause + spationCollTabClause +
                      whereClauseStr + " ) ";
            }
            else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
               if (orderClauseStr != null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      whereClauseStr + orderClauseStr; 
               }
               else {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      whereClauseStr;
               }
            }
            logger.finest("qryStr : "+sqlQueryFull);
            OraclePreparedStatement stmt = null;
            OracleResultSet rs = null;
            String requestId;

            try {
               stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQueryFull);
               bindInputParams(conn, stmt, (ArrayList)filterAttrs);
               logger.finest("DB Command: " + sqlQueryFull);
               WSProperties.logBindParams(logger, filterAttrs);
               rs = (OracleResultSet)stmt.executeQuery(); 

               // get the request id
               requestId = generateRequestId();
               populateResultSet(requestId, resultSetCache, rs, 0); 
            }
            finally {
               if (rs != null) rs.close();
               if (stmt != null) stmt.close();
               Util.WLSClearStatement(conn, sqlQueryFull, true);
            }

            // remember the new request id in the request
            ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);
      
            ArrayList resultSet = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetCache().get(requestId);
            ArrayList typeInfoList = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);
      
            String searchStatus = (String)null;

            if (resultSet == null || resultSet.size() == 0) 
               searchStatus = CSWConstants.NONE;
            else
               searchStatus = CSWConstants.COMPLETE;
      
            getRecordsResp.setRequestId(requestId);
            getRecordsResp.setSearchStatus(searchStatus);
   
            int numMatched = resultSet.size();
            int numReturned = 0;

            getRecordsResp.setNumberOfRecordsMatched(numMatched);
            getRecordsResp.setNumberOfRecordsReturned(numReturned);

         }
      }
      else {
         processQueryFromCache(query, result, conn, cswReq);
      }
      return;
    } catch (DataException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1003", null);
      return;
    } catch (SQLException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1004", null);
      return;
    } catch (IOException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1011", null);
      return;
    }
  }


}
