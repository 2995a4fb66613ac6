package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;

/**
 * The class WFSProcessor contains routines to perform the operations of WFS requests.
 */
public class WFSProcessor {
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
    /**
     * When set, caught SQL and data exceptions also print their stack traces to standard output.
     */
    static boolean debug = false;

    /**
     * Deletes the rows of a relational feature table that match the filter of the delete request.
     */
    static void processDeleteRel(Connection conn, String sessionId,
                                 DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 String featureTypeNS, String featureTypeName,
                                 String table)
            throws WFSException {
        TransactionRequest txRequest =
            (TransactionRequest)wfsRequest.getRequest();
        // Filled by generateWhereClause and later bound to the delete statement, so its contents
        // must stay in the order the placeholders were generated.
        ArrayList bindVariableValues = new ArrayList();
        OraclePreparedStatement stmt = null;
        String whereClause = null;        
        
        ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();        
        try {
            logger.finest(" Begin processDelete ");
            logger.finest(" ftNSUrl: " + featureTypeNS +
                          " ftName: " + featureTypeName);
            logger.finest(" tableName : " + table);

            whereClause =
                    wfsRequest.getCacheManager().generateWhereClause(conn,
                                                                     deleteRequest.getFilter(),
                                                                     featureTypeNS +
                                                                     CacheConstants.NS_SEP +
                                                                     featureTypeName,
                                                                     "t",
                                                                     xmlnsInfo,
                                                                     bindVariableValues,
                                                                     wfsRequest.getScopedNSList());
            String dbDeleteCommand = "";
            if (whereClause != null) {
                // The generated filter refers to alias "t", so it is applied in a subquery over
                // the same alias and the outer delete matches rows by rowId.
                dbDeleteCommand =
                        "DELETE FROM " + table + " t  where rowId in (select rowId from " +
                        table + " t where " + whereClause + " )";
            } else {
                // Here a null where clause is treated as an error, unlike the document-based
                // paths, which delete every row when it is null.
                throwWFSException(wfsRequest, "WFS-1013", null);
            }
            logger.finest(" dbDeleteCommand : " + dbDeleteCommand);

            try {
                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                logger.finest("DB Command :" + dbDeleteCommand);
                WSProperties.logBindParams(logger, bindVariableValues);
                stmt.executeUpdate();
                if (bindVariableValues.size() > 1) {
                    txRequest.setOpDeleteCount(txRequest.getOpDeleteCount() +
                                               bindVariableValues.size() - 1);
                }
            } finally {
                if (stmt != null)
                    stmt.close();
                // Called in finally so the cached statement for this SQL text is dropped even when
                // the delete fails.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                               dbDeleteCommand,
                                                               true);
            }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            if (debug) {
                e.printStackTrace(System.out);
            }
            transactionResponse.setHandle(txRequest.getHandle());
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
        catch (CacheException e) { 
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }  
       
    }

    static void processDelete(Connection conn, String sessionId, DeleteRequest deleteRequest, 
               WFSRequest wfsRequest, TransactionResponse transactionResponse, int index,ArrayList dbOperations, ArrayList capabilitiesElements) throws WFSException { 
       
                 String typeNameNSURL = deleteRequest.getTypeNameNSURL();
                 String typeName = deleteRequest.getTypeName();
                 // Feature types are keyed as namespace URL, NS_SEP and type name. Document-based
                 // types go through the cached or non-cached split; all others take the relational
                 // path.
                 if (wfsRequest.getCacheManager().isDocBasedFeatureType(typeNameNSURL+ CacheConstants.NS_SEP+ typeName)) {
                     processDeleteDocBased(conn, sessionId, deleteRequest, 
                                            wfsRequest, transactionResponse, index, dbOperations);         
                 }
                else {    
              processDeleteRel (conn,  sessionId, deleteRequest, wfsRequest,  transactionResponse, index,
                                dbOperations, capabilitiesElements) ;
                }
     } 
      /**
     * Deletes from a document based feature type, depending on whether its feature table is cached.
     */    
    static void processDeleteDocBased(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
     String typeNameNSURL = deleteRequest.getTypeNameNSURL();
     String typeName = deleteRequest.getTypeName();
     String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(typeNameNSURL + CacheConstants.NS_SEP + typeName);
     
     // Only the cached path reads the deleted row ids back from the trigger temp table and records
     // the operation in dbOperations.
     if (wfsRequest.getCacheManager().isTableCached(featureTableName)) {
         processDeleteDocBasedCached(conn, sessionId, deleteRequest,
                 wfsRequest,
                 transactionResponse,
                 index,
                 dbOperations);    
     }
     else {  
         processDeleteDocBasedNonCached( conn, sessionId, deleteRequest,
                 wfsRequest,
                 transactionResponse,
                 index,
                 dbOperations);    
     }
    }          
    /**
     * Deletes the matching rows of a cached document-based feature table. It then collects the
     * deleted row ids from the trigger temp table and records a DBOperationMetaData that holds
     * them.
     */
    static void processDeleteDocBasedCached(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
       
        TransactionRequest txRequest =
            (TransactionRequest)wfsRequest.getRequest();
        ArrayList bindVariableValues = new ArrayList();
        OraclePreparedStatement stmt = null;
        ArrayList bindParams = null;
        ArrayList cacheItems = new ArrayList();
        String rowIdClause = "";
        String dbDeleteCommand = null;
        String ftNSUrl = null;
        ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
        String ftName = null;
        try {
               ftNSUrl = deleteRequest.getTypeNameNSURL (); 
               ftName = deleteRequest.getTypeName();
               logger.finest(" Begin processDelete ");
               logger.finest(" ftNSUrl: " + ftNSUrl + " ftName: " + ftName);
                      

           String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(ftNSUrl + CacheConstants.NS_SEP +ftName);
           
                    //build the where clause from the filter of the delete request.
                    //With a where clause, the distinct pkcol values are selected through it and the delete
                    //statement uses the resulting clause; without one, all rows are deleted.
                       ArrayList bindVars = new ArrayList();
                        // The filter is compiled against alias "t", which every select and delete
                        // below uses for the feature table. bindVars receives the filter's bind
                        // values and is handed on to processWhereClause or genRowIds.
                        String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn,
                                                                            deleteRequest.getFilter(),
                                                                            ftNSUrl +
                                                                            CacheConstants.NS_SEP +
                                                                            ftName,
                                                                            "t",
                                                                            xmlnsInfo,
                                                                            bindVars,
                                                                            wfsRequest.getScopedNSList(), deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), deleteRequest.getSpatialCollInfo()); 

                           
                if (whereClause != null) { 

 
                    if (! deleteRequest.getIndexViewJoin() ) {    
                        if (deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                        ftName) == null ) { 
                          // Selects the distinct pkcol values through the filter.
                          // processWhereClause returns the clause for the delete in slot 0 and its
                          // bind params in slot 1. Nothing else in this method adds to
                          // bindVariableValues, so any values bound to the delete come from this
                          // call.
                          Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                          whereClause = (String)whereclausebinds[0];
                          bindParams = (ArrayList)whereclausebinds[1];
                          // The returned clause is appended straight after the alias, so it has to
                          // carry its own "where" keyword or be empty. The delete itself only
                          // names the feature table as t; the extra joins appear only in the pkcol
                          // select.
                          dbDeleteCommand = 
                                    "DELETE FROM " + featureTableName + " t  "+ whereClause;
                        }
                       else {      
                           // As above, but the spatial collection's from-clause segment is joined
                           // in so the filter's predicates on that collection resolve in the pkcol
                           // select.
                           Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                                      ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                         whereClause = (String)whereclausebinds[0];
                         bindParams = (ArrayList)whereclausebinds[1];
                         // now construct the delete statement, without the index view rewrite.
                         dbDeleteCommand =
                                 "DELETE FROM " + featureTableName + " t  "+ whereClause;
                       }
                    }
                    else { // query rewrite with xmlindex view.
                      if (deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +ftName) == null ) {
                         // The XMLTable clause from the index info is joined as v in the pkcol
                         // select only; the delete still names just the feature table as t.
                         Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                         wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName, deleteRequest.getIndexInfo())
                         +" v  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                         whereClause = (String)whereclausebinds[0];
                         bindParams = (ArrayList)whereclausebinds[1];
                          dbDeleteCommand = 
                                    "DELETE FROM " + featureTableName + " t  "+ whereClause;
                        }
                      else { // query rewrite plus spatial collection.
                        
                               // Joins both the v view and the spatial collection segment. Every
                               // alias the filter refers to must appear in this from list.
                               Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                         wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName, deleteRequest.getIndexInfo())
                         +" v, "+deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                                      ftName).generateFromClauseSegment()+  "   where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              // now construct the delete statement.
                              dbDeleteCommand= "DELETE FROM " + featureTableName + " t  "+ whereClause;
                    
                      }
                     }    

                }
                else {   // no where clause, so all rows are deleted.
                     dbDeleteCommand =
                           "DELETE FROM " + featureTableName + " t  ";
                    // With no filter the delete has no placeholders, but the pkcol values are
                    // still gathered through genRowIds so the recorded operation carries bind
                    // params.
                    bindParams = genRowIds ("select distinct(t.pkcol) from " + featureTableName + " t", conn, bindVars, wfsRequest);


                } 
                logger.finest(" dbDeleteCommand : " + dbDeleteCommand);

           // Runs the delete only when there was no filter (null, so every row goes) or
           // processWhereClause returned a non-empty clause. An empty clause skips the delete and
           // both trigger-table steps, yet the operation is still marked successful and recorded
           // below with an empty row id criteria.
           if (whereClause == null || (! whereClause.equals( "") )) { 
                try {
                    stmt = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                                         
                    wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                    logger.finest("DB Command :" + dbDeleteCommand);
                    WSProperties.logBindParams(logger, bindVariableValues);
                    stmt.executeUpdate();
                } finally {
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                   dbDeleteCommand,
                                                                   true);
                }
  
                // collect the row ids of the deleted rows from the temporary trigger table
                OracleResultSet rs = null;
                String tempSelect = null;
                try {
                   // This must run after the delete above and before the temp table is cleared
                   // below, because its rows are taken as the row ids of the rows just deleted.
                   // The select has no filter, so every row still in the table is treated as
                   // belonging to this operation.
                   tempSelect = "select r from mdsys.wfs_trg_table_temp$ ";
                   stmt = (OraclePreparedStatement)conn.prepareStatement(tempSelect);
                   logger.finest("DB Command : " +tempSelect);
                   rs = (OracleResultSet)stmt.executeQuery();
                   while (rs.next()) {
                       if (rs.getROWID(1)!=null) {   
                       CacheItem item = new CacheItem();
                       item.setType(12);
                       item.setContent(rs.getROWID(1).stringValue());
                       cacheItems.add(item);
                       // Builds an OR chain with one placeholder per non-null row id. For example,
                       // three row ids give " t.rowid = ? or t.rowid = ? or t.rowid = ?". A null
                       // row id adds neither a placeholder nor a cache item.
                       if (rowIdClause.equals(""))
                           rowIdClause = rowIdClause + " t.rowid = ?";
                       else
                           rowIdClause = rowIdClause + " or t.rowid = ?";
                      }
                   }
                } finally {
                   if (rs!= null) rs.close();
                   if (stmt != null)
                        stmt.close();
                   WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                   tempSelect,
                                                                   true);
                  }
                String tempDelete = null;
                try {
                     // Empties the temp table so a later operation on this connection does not
                     // read these row ids again. Without this step, the unfiltered select above
                     // would also return row ids from earlier deletes.
                     tempDelete = "delete from mdsys.wfs_trg_table_temp$ ";
                     stmt = (OraclePreparedStatement)conn.prepareStatement(tempDelete);
                     logger.finest("DB Command : "+"delete from mdsys.wfs_trg_table_temp$ ");
                   
                     stmt.executeUpdate();
                } finally {
                      if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                      tempDelete,
                                                                   true);
                }  

          }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
            // Records the delete for later use. The select criteria is the row id OR chain built
            // from the temp table, and it is empty when no row ids were read.
            DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
            dbOperationMetaData.setOpType(3);
            dbOperationMetaData.setFeatureTypeNameNS(ftNSUrl);
            dbOperationMetaData.setFeatureTypeName(ftName);
            dbOperationMetaData.setSelectCriteria(rowIdClause);
            dbOperationMetaData.setBindParams(bindParams);
            dbOperations.add(dbOperationMetaData);
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
         catch (CacheException e) { 
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }  
      }
         
    /**
     * Performs the same delete as the cached variant, but reads nothing from the trigger temp
     * table and records no DBOperationMetaData. The temp table is still emptied afterwards.
     */
    static void processDeleteDocBasedNonCached(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
   
      TransactionRequest txRequest =
          (TransactionRequest)wfsRequest.getRequest();
      ArrayList bindVariableValues = new ArrayList();
      OraclePreparedStatement stmt = null;
      ArrayList bindParams = null;
      String dbDeleteCommand = null;
      ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
      String ftNSUrl =null;
      String ftName = null;
      String featureTableName = null;
      try {
             ftNSUrl = deleteRequest.getTypeNameNSURL();
             ftName = deleteRequest.getTypeName();
             logger.finest(" Begin processDelete ");
             logger.finest(" ftNSUrl: " + ftNSUrl + " ftName: " + ftName);
        
          featureTableName= wfsRequest.getCacheManager().getFeatureTableName(ftNSUrl+ CacheConstants.NS_SEP+ ftName);

          
      
                  //build the where clause from the filter of the delete request.
                  //With a where clause, the distinct pkcol values are selected through it and the delete
                  //statement uses the resulting clause; without one, all rows are deleted.
                  ArrayList bindVars=new ArrayList();
                  String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn,deleteRequest.getFilter(),ftNSUrl +CacheConstants.NS_SEP +ftName,"t", xmlnsInfo,bindVars,wfsRequest.getScopedNSList(), deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), deleteRequest.getSpatialCollInfo());                         
                  if (whereClause != null) { 
                      if ( ! deleteRequest.getIndexViewJoin())  {
                          if (deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP +    ftName) == null ) {
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];     
                              dbDeleteCommand = "DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                         else {
                            Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP+ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                            whereClause = (String)whereclausebinds[0];
                            bindParams = (ArrayList)whereclausebinds[1];     
                           dbDeleteCommand ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                      }
                      else { // query rewrite.
                          if (deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP  + ftName) == null ) { 
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                              wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName,deleteRequest.getIndexInfo())+" v  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              dbDeleteCommand  ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                          else { // query rewrite plus spatial collection.
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                              wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName,deleteRequest.getIndexInfo())+" v, "+deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP+ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              dbDeleteCommand  ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                      }
                  }  else {   // no where clause, so all rows are deleted.
                     // With no filter the delete has no placeholders, so bindVariableValues is
                     // left empty and bindParams stays null.
                     dbDeleteCommand = "DELETE FROM " + featureTableName + " t  ";
                  }  
              logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
              // This is the same guard as on the cached path. An empty clause from
              // processWhereClause skips both the delete and the temp table clear, and the request
              // still reports success.
              if (whereClause == null || (! whereClause.equals( "") )) { 
                  try {
                      stmt = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                      wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                      logger.finest("DB Command :" +dbDeleteCommand);
                      WSProperties.logBindParams(logger, bindVariableValues);
                      stmt.executeUpdate();
                  } finally {
                      if (stmt != null)
                         stmt.close();
                      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbDeleteCommand,true);
                  }
                  String tempDelete = null;
                  try {
                        // The table is cleared even though nothing is read from it here, so rows
                        // left by this delete are not picked up by a later cached delete on the
                        // same connection.
                        tempDelete = "delete from mdsys.wfs_trg_table_temp$ ";
                        stmt = (OraclePreparedStatement)conn.prepareStatement(tempDelete);
                        logger.finest("DB Command : " +tempDelete);
                        stmt.executeUpdate();
                    } finally {
                        if (stmt != null)
                            stmt.close();
                        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, tempDelete,true);
                    }      
              }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
         catch (CacheException e) {
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }      
    }
  
    
}
