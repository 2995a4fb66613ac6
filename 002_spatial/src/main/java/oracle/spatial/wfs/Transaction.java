/*
 * Runs a WFS Transaction request against the database. It works through the insert, update and
 * delete operations in order on one connection with auto-commit off, calling getLockTokenId before
 * each one to lock rows or transfer an existing lock token. The work itself goes to processInsert
 * or Transaction11 for inserts, to ProcessUpdate for updates and to WFSProcessor for deletes. Each
 * operation adds DBOperationMetaData entries to a shared list. After a successful run that list
 * drives the refresh of the in-memory feature cache, under per-feature-type writer locks, before
 * the final commit. processInsert writes plain or document-based features, the latter through
 * processInsertDocBased and a PL/SQL preprocessing call, and gathers ogc:FeatureId results plus
 * the where clauses used to reload inserted rows into the cache.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the request, connection and result for execute; the static helpers receive everything they
 * need as arguments, so they can be called without an instance.
 */
public class Transaction {

  /**
   * Set once by the constructor and read by execute: input supplies the parsed request and its
   * cache manager, conn carries every SQL call of the transaction, and wfsResult receives the
   * response at the end.
   */
  protected WFSRequest          input     = null;
  protected Connection          conn      = null;
  protected WFSResult           wfsResult = null;
  static Logger                 logger    = oracle.spatial.util.Logger.getLogger("oracle.spatial.wfs.Transaction");


  public Transaction(WFSRequest input, Connection conn, WFSResult wfsResult) throws WFSException 
  {
    this.input = input;
    this.conn = conn;
    this.wfsResult = wfsResult;
  
  }

  /**
   * Walks the operations, applies cache changes, handles lock release according to the release
   * action, commits, and returns the filled TransactionResponse. Any failure leads to a rollback
   * and an error code passed to WFSProcessor.throwWFSException. sessionId is used only to re-map a
   * lock token after a failed run.
   */
  public TransactionResponse execute(TransactionRequest transactionRequest,String sessionId) 
    throws SQLException, XSLException, RuntimeException, WFSException, Exception 
  {
    TransactionResponse transactionResponse = new TransactionResponse();

    try
      {
        // The operations come from the request stored in input, which replaces whatever was passed
        // as transactionRequest; the catch blocks at the end hand this same object to rollbackTxn.
        transactionRequest = (TransactionRequest)input.getRequest();

        // With no operations the status is set to success up front, so an empty transaction skips
        // the failure branch and goes straight to the cache and commit phase.
        if (transactionRequest.getOpCount() == 0) {
          transactionResponse.setStatusSuccess(true);
        }

        ArrayList operations = transactionRequest.getOperations();
        String lockId = transactionRequest.getLockId();
        ArrayList dbOperationMetaDataList = new ArrayList();
        String version = transactionRequest.getVersion();

        // Turning auto-commit off makes every operation part of one database transaction. Changes
        // become durable at the explicit commits below, or at the commit in getLockTokenId when a
        // token is transferred on the first call.
        conn.setAutoCommit(false);

        // A one-element array acts as a mutable flag shared with the static getLockTokenId. It
        // stays true until the first lock or token transfer, then getLockTokenId sets it false.
        boolean[] firstLock = new boolean[1];
        firstLock[0]=true;

        if (operations != null)
        {
          // Holds one slot per operation, indexed like the operations list. Inserts and updates
          // add null, and deletes may add entries through processDelete before padding. The
          // release phase reads it back with get(i).
          ArrayList operationLockTokenIdList = new ArrayList();
          ListIterator opListIterator;
          int opCountXXX = 0;
          opListIterator = operations.listIterator();
          // The iterator stored on the request is this same object, so advancing it anywhere else
          // would also move this loop past operations.
          transactionRequest.setOperationsListIterator(opListIterator);
          while (opListIterator.hasNext()) 
          {
            Object object = opListIterator.next();
            // replacement for switch statement on operations object type
            
            if (object.getClass().getName().equals("oracle.spatial.wfs.InsertRequest")) 
            {
                // For an insert, getLockTokenId locks no rows. When the request carries a lockId,
                // though, it still transfers that token and may commit. The null added next keeps
                // the lock list aligned with the operation index.
                getLockTokenId(conn, object, input, transactionRequest,sessionId,transactionResponse, lockId, firstLock);
                operationLockTokenIdList.add(null);
                long start = System.currentTimeMillis();
                // Only requests whose version string equals "1.0.0", ignoring case, use the local
                // processInsert; a null or any other version goes to Transaction11.processInsert
                // with the same arguments.
                if(version!=null && version.equalsIgnoreCase("1.0.0"))
                processInsert(conn, (InsertRequest) object, input, transactionResponse, dbOperationMetaDataList);
                else
                Transaction11.processInsert(conn, (InsertRequest) object, input, transactionResponse, dbOperationMetaDataList);
                long end = System.currentTimeMillis();
                // Elapsed milliseconds are divided by 1000 as a double, so 1250 ms is logged as
                // 1.25s.
                logger.finest("Processing Time(processInsert()): " + ((double)(end-start)/1000) + "s");
                opCountXXX++;
            } 
            else if (object.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) 
            {
              getLockTokenId(conn, object, input, transactionRequest,sessionId,transactionResponse, lockId, firstLock);
               operationLockTokenIdList.add(null);
              UpdateRequest updateRequest1 = (UpdateRequest) object;
             
              // An empty table lock info means getLockTokenId found no rows to touch. In that case
              // the update is counted out and recorded as a successful no-op instead of being sent
              // to ProcessUpdate.
              if (updateRequest1.getTableLockInfo().size() != 0)
              {

                // Only a request naming exactly one feature type goes to processUpdate; anything
                // else goes to the MT variant, which takes the whole type list from the request.
                if (updateRequest1.getTypeName() != null
                    && (updateRequest1.getTypeNames().size() == 1)) 
                {
                  ProcessUpdate.processUpdate(conn, lockId, updateRequest1, input,
                                      transactionResponse, opCountXXX,dbOperationMetaDataList);
                } 
                else 
                {
                  ProcessUpdate.processUpdateMT(conn, lockId, updateRequest1, input,
                                      transactionResponse, opCountXXX,dbOperationMetaDataList);
                }
              } 
              else 
              {
                // Decrementing the update count keeps the reported number of updates equal to the
                // updates that actually reached ProcessUpdate.
                transactionRequest
                    .setOpUpdateCount(transactionRequest.getOpUpdateCount() - 1);
                String ftNSURL = updateRequest1.getTypeNameNSURL();
                String ftName = updateRequest1.getTypeName();

                transactionResponse.setStatusSuccess(true);
                transactionResponse.setHandle(transactionRequest.getHandle());
                
                DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
                // Op type 2 marks an update for the cache phase. Its null criteria and bind params
                // are passed unchanged to loadTable there.
                dbOperationMetaData.setOpType(2);
                dbOperationMetaData.setFeatureTypeNameNS(ftNSURL);
                dbOperationMetaData.setFeatureTypeName(ftName);
                dbOperationMetaData.setSelectCriteria(null);
                dbOperationMetaData.setBindParams(null);
                
                dbOperationMetaDataList.add(dbOperationMetaData);
              }
              opCountXXX++;

            } 
            else if (object.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) 
            {
                getLockTokenId(conn, object, input, transactionRequest,sessionId,transactionResponse, lockId, firstLock);
                DeleteRequest deleteRequest1 = (DeleteRequest) object;
                // Deletes follow the same pattern as updates: no locked rows means a counted-out
                // success, one type goes to processDelete (which also receives the lock list), and
                // several types go to processDeleteMT.
                if (deleteRequest1.getTableLockInfo().size() != 0) 
                {
                 
                  if (deleteRequest1.getTypeName() != null
                      && deleteRequest1.getTypeNames().size() == 1) 
                  {
                    WFSProcessor.processDelete(conn, lockId, deleteRequest1, input,
                                       transactionResponse, opCountXXX, dbOperationMetaDataList, operationLockTokenIdList);
                  } 
                  else 
                  {
                    WFSProcessor.processDeleteMT(conn, lockId, deleteRequest1, input,
                                       transactionResponse, opCountXXX, dbOperationMetaDataList);

                  }
                } 
                else 
                {
                  transactionRequest
                      .setOpDeleteCount(transactionRequest.getOpDeleteCount() - 1);
                  String ftNSURLDelete = deleteRequest1.getTypeNameNSURL();
                  String ftNameDelete = deleteRequest1.getTypeName();

                  transactionResponse.setStatusSuccess(true);
                  transactionResponse.setHandle(transactionRequest.getHandle());
               
                  DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
                  // Op type 3 with null bind params means the cache phase has no key values to
                  // remove in the plain-key branch, because that loop only runs when bind params
                  // are non-null.
                  dbOperationMetaData.setOpType(3);
                  dbOperationMetaData.setFeatureTypeNameNS(ftNSURLDelete);
                  dbOperationMetaData.setFeatureTypeName(ftNameDelete);
                  dbOperationMetaData.setSelectCriteria(null);
                  dbOperationMetaData.setBindParams(null);
                  
                  dbOperationMetaDataList.add(dbOperationMetaData);
                }
                // Pads the lock list up to nextIndex(), the position after this delete, so entry i
                // always belongs to operation i. After the third operation, for example, the list
                // holds at least three entries.
                while (operationLockTokenIdList.size() < opListIterator.nextIndex())
                  operationLockTokenIdList.add(null);
                opCountXXX++;
              } 
            // Stops at the first operation that leaves the status false, so later operations are
            // never run against a transaction that is about to be rolled back.
            if (!transactionResponse.getStatusSuccess())
            {
              break;
            }
          }

        // After a failure all row changes are undone first. The lock token's session mapping is
        // then adjusted and committed separately, and the error WFS-1038 is reported in every
        // case.
        if(!transactionResponse.getStatusSuccess())
        {
          try
            {
              conn.rollback();
              // When both a lockId and a sessionId are known, the token is re-mapped to this
              // session through updateTokenSessionMap instead of being deleted.
              if (transactionRequest.getLockId() != null && sessionId!=null)
              {                                                     
                  String queryLockId = transactionRequest.getLockId();
                  
                  
                  OracleCallableStatement occsQuery = null;
                  String sqlQuery = null;                                
                  
                  try
                  {
                      // PL/SQL block with two positional binds: 1 is the lock id from the request
                      // and 2 is the session id.
                      sqlQuery = "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end; ";
                      occsQuery = (OracleCallableStatement)conn.prepareCall(sqlQuery);
                      occsQuery.setString(1,queryLockId);
                      occsQuery.setString(2,sessionId);
                      logger.finest("DB Command: " + sqlQuery);
                      logger.finest("Parameter 1: "+queryLockId); 
                      logger.finest("Parameter 2: "+sessionId); 
                                      
                      occsQuery.execute();
          
                  }            
                  finally
                  {
                      if(occsQuery != null)
                      occsQuery.close();
          
                      // Runs in finally so the statement is closed and the prepared-call entry for
                      // this SQL text is cleared even when execute throws.
                      WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sqlQuery,false);
                  }



            // The commit follows the rollback, so it persists only the token-map change made by
            // the call above.
            conn.commit();
            WFSProcessor.throwWFSException(input,"WFS-1038",null);
              }
              else
              {
                  // Without a sessionId the token's session mapping is deleted instead, and that
                  // deletion is committed.
                  if (transactionRequest.getLockId() != null)
                  {                                                     
                      String queryLockId = transactionRequest.getLockId();
              
                      OracleCallableStatement occsQuery = null;
                      String sqlQuery = null;                                
                      
                      try
                          {
                              sqlQuery = "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                              occsQuery = (OracleCallableStatement)conn.prepareCall(sqlQuery);
                              occsQuery.setString(1,queryLockId);
                              logger.finest("DB Command: " + sqlQuery);
                                      logger.finest("Parameter 1: "+queryLockId);                                     
                              occsQuery.execute();
                              
                          }            
                      finally
                          {
                          if(occsQuery != null)
                              occsQuery.close();
                          
                          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sqlQuery,false);
                          }
                      conn.commit();                  
                      
              }
                  
                  
                 WFSProcessor.throwWFSException(input,"WFS-1038",null);
             }
            }
            catch (SQLException sqlExp)
            {
                // An SQLException while rolling back or adjusting the token map is reported as
                // WFS-1038 with the SQL error attached.
                WFSProcessor.throwWFSException(input,"WFS-1038",sqlExp);
                
            }

         }

        // Filled only on success and with metadata present; the finally block walks the same array
        // to release the writer locks.
        String[] ftKeys = null;

        try
        {
          if (transactionResponse.getStatusSuccess())
          {
            
           // The feature types touched by the metadata are sorted before their writer locks are
           // taken, so every transaction requests them in the same order. The locks are held until
           // the finally block.
           if (dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0)
              {                             
                  ftKeys = GetFeatureProcess.sortFeatureTypes(WFSProcessor.getDBOperationMetadataFeatureTypes(dbOperationMetaDataList));
                  
                  for(int i=0;i<ftKeys.length;i++)
                  {
                    input.getCacheManager().writerDataLock(ftKeys[i]); 
                  }
              }
           
           if (dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0)
           {
             // Applies each metadata entry to the cache in recording order. Type 1 reloads rows by
             // its select criteria, type 2 reloads and then drops stale keys, and type 3 removes
             // deleted rows.
             for(int i=0;i<dbOperationMetaDataList.size();i++)
             {
                 DBOperationMetaData dbOperationMetaData = (DBOperationMetaData)dbOperationMetaDataList.get(i);
            
                 // Op type 1 comes from inserts (see addInsertMetaData). Its where clause, for
                 // example " t.ID = ?  OR t.ID = ? ", with one bind value per placeholder, selects
                 // the new rows for loadTable.
                 if(dbOperationMetaData.getOpType() == 1)
                   {
                 logger.finest("LOADING: " + dbOperationMetaData.getSelectCriteria());
                  input.getCacheManager().loadTable(dbOperationMetaData.getFeatureTypeNameNS(), dbOperationMetaData.getFeatureTypeName(), conn,dbOperationMetaData.getSelectCriteria(),dbOperationMetaData.getBindParams()  );
                }
                else if(dbOperationMetaData.getOpType() == 2)
                {
                   // Updated rows are reloaded first. Keys listed by getToBeDeletedKeys are then
                   // removed from the cached feature table, found by the table name registered for
                   // the namespace-qualified type.
                   input.getCacheManager().loadTable(dbOperationMetaData.getFeatureTypeNameNS(), dbOperationMetaData.getFeatureTypeName(), conn,dbOperationMetaData.getSelectCriteria(),dbOperationMetaData.getBindParams()  );
                             
                   String ftName =   input.getCacheManager().getFeatureTableName(dbOperationMetaData.getFeatureTypeNameNS() + CacheConstants.NS_SEP + dbOperationMetaData.getFeatureTypeName());
                   Hashtable toUpdateFeatureTable = (Hashtable) (input.getCacheManager().getFeatureTableContent().get(ftName));
                 
                   ArrayList toBeUpdatedKeys = dbOperationMetaData.getToBeDeletedKeys();
                   if (toBeUpdatedKeys != null)
                   {
      
                     for (int j = 0; j < toBeUpdatedKeys.size(); j++)
                     {
                        // Keys are removed from the Hashtable by their string form; a key that is
                        // not present is a no-op for Hashtable.remove.
                        toUpdateFeatureTable.remove((String)toBeUpdatedKeys.get(j)); 
                     }
                   }
                   
                }
                else if (dbOperationMetaData.getOpType() == 3)
                {                          
                 // Deleted rows are removed from the cached table. How the cache key is found
                 // depends on whether the type uses formatted primary key columns.
                 String ftName =   input.getCacheManager().getFeatureTableName(dbOperationMetaData.getFeatureTypeNameNS() + CacheConstants.NS_SEP + dbOperationMetaData.getFeatureTypeName());
                 Hashtable toBeDeletedFeatureTable = (Hashtable) (input.getCacheManager().getFeatureTableContent().get(ftName));
                
                 ArrayList toDelBindParams = dbOperationMetaData.getBindParams();
                 
                 // With formatted key columns the delete processing has already collected the
                 // exact cache keys, so they are removed as given.
                 if (input.getCacheManager().isFormattedFTPKCols(dbOperationMetaData.getFeatureTypeNameNS() + CacheConstants.NS_SEP + dbOperationMetaData.getFeatureTypeName()))
                 {

                   ArrayList delCachedRows = dbOperationMetaData.getDeleteCacheRows();
                   if (delCachedRows != null)
                   {

                     for (int j = 0; j < delCachedRows.size(); j++)
                     {
                       toBeDeletedFeatureTable.remove((String)delCachedRows.get(j)); 
                     }

                   }
                 }
                 else
                 {        

                   // With plain key columns the cache key is rebuilt from the bind params. The
                   // values of all key columns of one row are joined with ";" in column order.
                   ArrayList ftKeyColName = WFSProcessor.getFtKeyColName(dbOperationMetaData.getFeatureTypeNameNS() + CacheConstants.NS_SEP + dbOperationMetaData.getFeatureTypeName(), input);
                   int n = 0;
                   if (toDelBindParams != null) 
                   {
                     // Example: with key columns (A, B) and bind params [1, 2, 3, 4], the keys
                     // "1;2" and "3;4" are removed. The inner loop takes exactly one CacheItem per
                     // key column, so the list length must be a multiple of the column count, or
                     // get() throws IndexOutOfBoundsException.
                     while (n < toDelBindParams.size()) 
                     {              
                       String tmpKey ="";
                       
                       for (int k = 0; k < ftKeyColName.size(); k++) 
                       {
                         CacheItem ci = (CacheItem) toDelBindParams.get(n++);
                         if (k < ftKeyColName.size() - 1)
                         {
                           tmpKey += ci.strVal() + ";";
                         }
                         else
                         {
                           tmpKey += ci.strVal();
                         }
                       }
                       toBeDeletedFeatureTable.remove(tmpKey); 
                     }
                   }
                 }                                 
               }
             }
           }               
            
            if(transactionRequest.getLockId() == null)
            {
              logger.finest("transactionRequest.getLockId() : NULL");
            }
            else
                logger.finest("transactionRequest.getLockId() :" + transactionRequest.getLockId());
            
            

            // A missing release action is treated as "ALL" and written back to the request, so the
            // comparisons below never see null.
            if (transactionRequest.getReleaseAction() == null)
            {
              transactionRequest.setReleaseAction("ALL");
            }
            
            // With "SOME" and a request lockId, locks are released per operation for the rows each
            // update or delete handled. Any other rows under the token stay locked.
            if (transactionRequest.getReleaseAction().equals("SOME") &&
                       transactionRequest.getLockId() != null) 
             {
               
               // Walks the original operation list by index so that i matches the slots in
               // operationLockTokenIdList.
               for (int i = 0; i < operations.size(); i++) 
               {
               try
               {

               if (operations.get(i).getClass().getName().equals("oracle.spatial.wfs.InsertRequest")) 
               {
                 // inserts hold no row locks
               } 
               else if (operations.get(i).getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) 
               {
                 UpdateRequest updateRequest1;
                 updateRequest1 = (UpdateRequest) operations.get(i);
                 // Single-type updates unlock exactly the rows recorded in the request's table
                 // lock info; multi-type updates unlock again through the filter and type lists.
                 if (updateRequest1.getTypeName() != null  && (updateRequest1.getTypeNames().size() == 1))
                 {
                 Node filter;
                 filter = updateRequest1.getFilter();
                 String featureType;
                 featureType = updateRequest1.getTypeNameNSURL()+CacheConstants.NS_SEP+updateRequest1.getTypeName();
                 ArrayList nsList = transactionRequest.getRootAttrs();
                 // The lock id from the response, which is set when rows were locked during this
                 // transaction, takes precedence over the one the client sent.
                 String lockIdToUse = WFSConstants.NULL;
                 if(transactionResponse.getLockId() != null)
                 lockIdToUse = transactionResponse.getLockId();
                 else
                 lockIdToUse = transactionRequest.getLockId();
                 // The token's expiry is reset before its rows are unlocked, on the same
                 // connection and inside the same transaction as the commit below.
                 WFSUtilDAO.resetTokenExpiry(conn, lockIdToUse);
                 WFSProcessor.unLockRows(conn, input, lockIdToUse, featureType, updateRequest1.getTableLockInfo());
                 } else
                 {
                   Node filter;
                   filter = updateRequest1.getFilter();
                   String featureType;
                   featureType = updateRequest1.getTypeNameNSURL()+CacheConstants.NS_SEP+updateRequest1.getTypeName();
                   ArrayList nsList = transactionRequest.getRootAttrs();
                   String lockIdToUse = WFSConstants.NULL;
                   if(transactionResponse.getLockId() != null)
                   lockIdToUse = transactionResponse.getLockId();
                   else
                   lockIdToUse = transactionRequest.getLockId();
                   WFSUtilDAO.resetTokenExpiry(conn, lockIdToUse);
                   WFSProcessor.unLockRowsMT(filter, conn, input, lockIdToUse, updateRequest1.getTypeNameNSURLs(), updateRequest1.getTypeNames(), nsList);
                 }
               } 
               else if (operations.get(i).getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) 
               {
                 DeleteRequest delRequest = (DeleteRequest) operations.get(i);
                 ArrayList tabLockInfo = null;
                 // Reads this delete's slot in the lock list, which was kept aligned by the
                 // padding in the main loop.
                 if (operationLockTokenIdList.get(i) != null) 
                 {
                   tabLockInfo = (ArrayList) operationLockTokenIdList.get((i));                    
                 }
                 // Deletes are released like updates: single-type deletes use the recorded table
                 // lock info and multi-type deletes use the filter and type lists.
                 if (delRequest.getTypeName() != null  && (delRequest.getTypeNames().size() == 1))
                 {
                   Node filter;
                   filter = delRequest.getFilter();
                   String featureType;
                   featureType = delRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+delRequest.getTypeName();
                   ArrayList nsList = transactionRequest.getRootAttrs();
                   String lockIdToUse = WFSConstants.NULL;
                   if(transactionResponse.getLockId() != null)
                   lockIdToUse = transactionResponse.getLockId();
                   else
                   lockIdToUse = transactionRequest.getLockId();
                   WFSUtilDAO.resetTokenExpiry(conn, lockIdToUse);
                   WFSProcessor.unLockRows(conn, input, lockIdToUse, featureType, delRequest.getTableLockInfo());
                 } else 
                 {
                   Node filter;
                   filter = delRequest.getFilter();
                   String featureType;
                   featureType = delRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+delRequest.getTypeName();
                   ArrayList nsList = transactionRequest.getRootAttrs();
                   String lockIdToUse = WFSConstants.NULL;
                   if(transactionResponse.getLockId() != null)
                   lockIdToUse = transactionResponse.getLockId();
                   else
                   lockIdToUse = transactionRequest.getLockId();
                   WFSUtilDAO.resetTokenExpiry(conn, lockIdToUse);
                   WFSProcessor.unLockRowsMT(filter, conn, input, lockIdToUse, delRequest.getTypeNameNSURLs(), delRequest.getTypeNames(), nsList);
                 }
               }
            }
            catch (SQLException sqlExp)
            {
                // Unlock failures are logged and reported as WFS-1038; the exception types caught
                // here are SQL, geometry data and cache exceptions.
                logger.finest("During Unlock Rows");
                logger.error(sqlExp);
                WFSProcessor.throwWFSException(input,"WFS-1038",sqlExp);
            }
            catch (DataException dataExp)
            {
                logger.error(dataExp);
                WFSProcessor.throwWFSException(input,"WFS-1038",dataExp);
            }
             catch (CacheException e)
            {
                logger.error(e);
                WFSProcessor.throwWFSException(input,"WFS-1038",e);
            }

          }
        }
        else if(transactionRequest.getReleaseAction().equals("ALL") &&
                    transactionRequest.getLockId() != null) 
        {
            // With "ALL" and a client lockId, the token's session mapping is deleted. Nothing from
            // this token is kept for later requests.
            String queryLockId = transactionRequest.getLockId();
            
            OracleCallableStatement occsQuery = null;
            String sqlQuery = null;                                
            try
              {
                sqlQuery = "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                occsQuery = (OracleCallableStatement)conn.prepareCall(sqlQuery);
                occsQuery.setString(1,queryLockId);
                logger.finest("DB Command: " + sqlQuery);
                        logger.finest("Parameter 1: "+queryLockId);                                         
                occsQuery.execute();
                
              }            
              finally
              {
              if(occsQuery != null)
                occsQuery.close();
              
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sqlQuery,false);
              }

         }
         else if(transactionRequest.getLockId() == null && transactionResponse.getLockId() != null) 
         {
             // When the client sent no lockId but locking during this run produced one in the
             // response, that token's session mapping is deleted before commit.
             String queryLockId = transactionResponse.getLockId();
                   
             OracleCallableStatement occsQuery = null;
             String sqlQuery = null;                                
              try
              {
                
                sqlQuery = "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                occsQuery = (OracleCallableStatement)conn.prepareCall(sqlQuery);
                occsQuery.setString(1,queryLockId);
                logger.finest("DB Command: " + sqlQuery);
                        logger.finest("Parameter 1: "+queryLockId);                                 
                occsQuery.execute();
                
              }            
              finally
              {
                if(occsQuery != null)
                occsQuery.close();
              
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sqlQuery,false);
              }

         }
                    
            long start = System.currentTimeMillis();
            // One commit covers all row changes, unlock calls and token-map deletions of the
            // success path; its duration is logged like the insert timing.
            conn.commit();
            long end = System.currentTimeMillis();                      
            logger.finest("Processing Time(commit()): " + ((double)(end-start)/1000) + "s");
          
          }//end if
        }
        catch(SQLException sqlExp)
        {
          // An SQLException anywhere in the success path undoes the whole transaction and is
          // reported as WFS-1015.
          conn.rollback();
          WFSProcessor.throwWFSException(input,"WFS-1015",sqlExp);
          
        }
        finally
        {

          // Releases each writer lock taken above, in the sorted order, whether the cache phase
          // and commit succeeded or threw.
          if (dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0)
          { 
            for(int i=0;i<ftKeys.length;i++)
            {                           
               input.getCacheManager().writerDataUnLock(ftKeys[i]);
     
            }                                                  
          }

        }
      }

      // The result type 6 and this response are stored on wfsResult only if no result is present
      // yet; the same value 6 is compared with input.getType() in the catch blocks.
      wfsResult.setType(6);
      if(wfsResult.getResult() == null)
        wfsResult.setResult(transactionResponse);

      return transactionResponse;
      }
      catch(SQLException sqlExp)
      {
      
          // Each failure class has its own code: SQL errors become WFS-1030, runtime errors
          // WFS-1037 and other exceptions WFS-1038, while a WFSException is rethrown unchanged.
          // rollbackTxn runs first only when input.getType() is 6.
          if(input.getType() == 6)
              WFSProcessor.rollbackTxn(conn,input, transactionRequest, transactionResponse,sessionId, sqlExp);                                                     
          WFSProcessor.throwWFSException(input, "WFS-1030", sqlExp);
      }
      catch(RuntimeException rtExp)
      {
          
          if(input.getType() == 6)
              WFSProcessor.rollbackTxn(conn,input, transactionRequest, transactionResponse, sessionId, rtExp);                                                         
            
          WFSProcessor.throwWFSException(input, "WFS-1037", rtExp);
      }
      catch(WFSException wfsExp)
      {
      
          if(input.getType() == 6)
              WFSProcessor.rollbackTxn(conn,input, transactionRequest, transactionResponse,sessionId, wfsExp);                  
            throw wfsExp;                    
      }
      catch(Exception exp)
      {
         
          
          if(input.getType() == 6)
              {
            WFSProcessor.rollbackTxn(conn,input, transactionRequest, transactionResponse,sessionId, exp);                                                         
              }
          WFSProcessor.throwWFSException(input,"WFS-1038",exp);
      }
      

   
      return transactionResponse;
  }

  /**
   * Prepares one operation for locking in two steps. First, with no client lockId it locks the
   * rows matched by update or delete filters, and with a lockId it transfers that token. Second,
   * for single-type updates and deletes it computes the rows to unlock and stores them on the
   * request as table lock info, which execute later checks for emptiness. Failures are reported as
   * WFS-1028.
   */
  protected static void getLockTokenId(Connection conn,Object object, WFSRequest input, TransactionRequest transactionRequest,String sessionId, TransactionResponse transactionResponse, String lockId, boolean[] firstLock)
  throws SQLException, XSLException, RuntimeException,WFSException, Exception
{
    // Without a client lockId the rows are locked now, so this transaction obtains its own token,
    // which is then visible through transactionResponse.getLockId().
    if (transactionRequest.getLockId() == null) 
    {
        if (object != null) 
        {
          boolean anyTypeRef = false;
          try
          {
            // Matching is by exact class name, so an object of any other class, including a
            // subclass, skips both locking and unlock-id collection.
            if (object.getClass().getName().equals("oracle.spatial.wfs.InsertRequest")) 
            {
                // inserts need no locking
                
            } 
            else if (object.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) 
            {
                   
                logger.finest("Trying to lock before update  request");
              UpdateRequest ur = (UpdateRequest) object;          
              if (ur.getTypeName() != null
                  && (ur.getTypeNames().size() == 1))
              {
                Node filter = ur.getFilter();
                
                String featureType = ur.getTypeNameNSURL()+CacheConstants.NS_SEP+ur.getTypeName();
                // anyTypeRef is passed to lockRowsById as true only when the cache manager reports
                // the type as an MTable view feature type.
                if(input.getCacheManager().isMTableViewFeatureType(featureType))
                  anyTypeRef = true;
                               
                ArrayList nsList = transactionRequest.getRootAttrs();              
                ArrayList tabLockInfo = new ArrayList();
                // firstLock[0] tells lockRowsById whether this is the first lock of the
                // transaction. A fresh tabLockInfo list is passed in, and this method does not
                // keep it.
                WFSProcessor.lockRowsById(false,filter, conn, input, transactionResponse,firstLock[0], featureType, nsList, ur, null, -1,tabLockInfo, null,null, ur.getIndexViewJoin(), ur.getIndexInfo() ,anyTypeRef);
                
                // Cleared after the first lock so every later call in the same execute run passes
                // false.
                firstLock[0] = false;
                                            
              }
              else
              {
                      Node filter = ur.getFilter();
                   ArrayList nsList = transactionRequest.getRootAttrs();
                   // Several feature types are locked together through lockRowsMT using the
                   // request's filter, namespace URLs, type names and root attributes.
                   WFSProcessor.lockRowsMT(filter, conn, input, transactionResponse,firstLock[0], ur.getTypeNameNSURLs(), ur.getTypeNames(), nsList);

                  firstLock[0] = false;
              }
              }
              else if (object.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) 
              {
                 
                  DeleteRequest dr = (DeleteRequest) object;
              if (dr.getTypeName() != null
                  && (dr.getTypeNames().size() == 1)) {
                Node filter = dr.getFilter();
                 
                String featureType = dr.getTypeNameNSURL()+CacheConstants.NS_SEP+dr.getTypeName();
                
                if(input.getCacheManager().isMTableViewFeatureType(featureType))
                anyTypeRef = true;
                           
                logger.finest("DELETE FEATURE TYPE : " + featureType);
                ArrayList nsList = transactionRequest.getRootAttrs();              
                ArrayList tabLockInfo = new ArrayList();
                WFSProcessor.lockRowsById(false,filter, conn, input, transactionResponse,firstLock[0], featureType, nsList, null, dr, -1,tabLockInfo, null,null, dr.getIndexViewJoin(),dr.getIndexInfo(), anyTypeRef);
                firstLock[0] = false;
                  
              } else {
                Node filter = dr.getFilter();
                ArrayList nsList = transactionRequest.getRootAttrs();
                WFSProcessor.lockRowsMT(filter, conn, input, transactionResponse,firstLock[0], dr.getTypeNameNSURLs(), dr.getTypeNames(), nsList);
                firstLock[0] = false;
              }
              }
          }
          catch(SQLException sqlExp)
          {
            // Every locking failure, whatever its class, ends as WFS-1028, with the cause
            // attached.
            logger.error(sqlExp);
            WFSProcessor.throwWFSException(input,"WFS-1028",sqlExp);
          }
          catch(DataException dataExp)
          {

            WFSProcessor.throwWFSException(input,"WFS-1028",dataExp);
          }
          catch(CacheException e)
          {                              
            WFSProcessor.throwWFSException(input,"WFS-1028",e);
          }
          catch(Exception e)
          {

           WFSProcessor.throwWFSException(input,"WFS-1028",e);
          }

      }
    }
    else
    {
          if (object != null) 
          {
           

            try
              {
                // With a client lockId the token is taken over by this transaction through the
                // PL/SQL lock package, not by locking rows again.
                String queryLockId = transactionRequest.getLockId();
                OracleCallableStatement occsQuery = null;
                String sqlQuery = null;                                
                try
                {
                    
                    // Calls a PL/SQL function: its VARCHAR return is registered as parameter 1 and
                    // the lock id is bound as parameter 2.
                    sqlQuery = "begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end; ";
                    occsQuery = (OracleCallableStatement)conn.prepareCall(sqlQuery);
                    occsQuery.registerOutParameter(1,Types.VARCHAR);
                    occsQuery.setString(2,queryLockId); 
                    logger.finest("DB Command: " + sqlQuery);
                    logger.finest("Parameter 1: "+queryLockId);                                     
                    occsQuery.execute();
                    String internalLockId = occsQuery.getString(1);
                   
                }
                catch(SQLException sqlExp)
                {
                  // a failed lookup does not stop the token transfer
                }         
                finally
                {
                if(occsQuery != null)
                    occsQuery.close();                
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sqlQuery,false);
                }




                OracleCallableStatement occs = null;
                String sql = null;                                    
                try
                {
                  // Transfers the token named by the request's lockId; the statement is bound with
                  // queryLockId even though the lockId argument is what gets logged.
                  sql = " begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;";
                  occs = (OracleCallableStatement)conn.prepareCall(sql);
                  logger.finest(sql);
                logger.finest("lockId : " + lockId);
                occs.setString(1,queryLockId);
                // The transfer runs under WFSConstants.QUERYTIMEOUT, so a call blocked on another
                // session's locks ends with an SQLException, which is handled below.
                occs.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
                  logger.finest("DB Command: " + sql);
                      logger.finest("Parameter 1: "+queryLockId); 
                        occs.execute();    
                    
                }
                finally
                {
                if(occs != null)
                    occs.close();                

              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql,false);
                }
                      
              // Commits only on the first call, before any operation has changed data, so the
              // transfer is durable without committing operation work. Later calls leave the
              // commit to execute.
              if (firstLock[0])
                conn.commit();
              firstLock[0] = false;

            }
            catch(SQLException sqlExp)
            {
              // A failed transfer rolls back, marks the response failed and reports WFS-1028.
              conn.rollback();
              transactionResponse.setStatusSuccess(false); 
              logger.error(sqlExp);
              WFSProcessor.throwWFSException(input,"WFS-1028",sqlExp);
            }

        }

    }
    
    // collect the ids to unlock once the operation is done
    
        if (object != null) 
        {
          // Runs whether or not a lockId was given; it is what fills the table lock info that
          // execute inspects for single-type updates and deletes.
          boolean anyTypeRef = false;
          try
          {

            if (object.getClass().getName().equals("oracle.spatial.wfs.InsertRequest")) 
            {
              // inserts have nothing to unlock
                
            } 
            else if (object.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) 
            {
                 
                  logger.finest("Trying to lock before update  request");
              UpdateRequest ur = (UpdateRequest) object;          
              if (ur.getTypeName() != null  && (ur.getTypeNames().size() == 1))
              {
                Node filter = ur.getFilter();
                
                String featureType = ur.getTypeNameNSURL()+CacheConstants.NS_SEP+ur.getTypeName();
                if(input.getCacheManager().isMTableViewFeatureType(featureType))
                  anyTypeRef = true;
                               
                // getIdsToBeUnLocked evaluates the filter for the single feature type. The
                // resulting Hashtable replaces the request's table lock info, and an empty table
                // makes execute treat the update as matching no rows.
                Hashtable tabLockInfo = WFSProcessor.getIdsToBeUnLocked(filter, conn, input, ur, null, featureType, transactionRequest.getRootAttrs(), ur.getIndexViewJoin(), ur.getIndexInfo() ,anyTypeRef);
                ur.setTableLockInfo(tabLockInfo);
              
            }
        } 
            else if (object.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) 
            {
                 
                  DeleteRequest dr = (DeleteRequest) object;
              if (dr.getTypeName() != null
                  && (dr.getTypeNames().size() == 1)) {
                Node filter = dr.getFilter();
                 
                String featureType = dr.getTypeNameNSURL()+CacheConstants.NS_SEP+dr.getTypeName();
                
                if(input.getCacheManager().isMTableViewFeatureType(featureType))
                anyTypeRef = true;
                           
                logger.finest("DELETE FEATURE TYPE : " + featureType);
                // Same collection for a single-type delete; multi-type deletes keep whatever table
                // lock info the request already holds.
                Hashtable tabLockInfo = WFSProcessor.getIdsToBeUnLocked(filter, conn, input, null,dr, featureType, transactionRequest.getRootAttrs(), dr.getIndexViewJoin(), dr.getIndexInfo(), anyTypeRef);
                dr.setTableLockInfo(tabLockInfo);
                
              } 
            }
          }
          catch(SQLException sqlExp)
          {
            logger.error(sqlExp);
            WFSProcessor.throwWFSException(input,"WFS-1028",sqlExp);
          }
          catch(DataException dataExp)
          {

            WFSProcessor.throwWFSException(input,"WFS-1028",dataExp);
          }
          catch(CacheException e)
          {                              
            WFSProcessor.throwWFSException(input,"WFS-1028",e);
          }
          

      }

}


  /**
   * Records one insert group for the cache phase: op type 1 with the accumulated OR where clause
   * and its bind values in placeholder order.
   */
  static void addInsertMetaData(ArrayList dbOperationMetaDataList, String ftNSUrl, String ftName,
                                        String whereClause, ArrayList bindParams)
  {
    DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
    dbOperationMetaData.setOpType(1);
    dbOperationMetaData.setFeatureTypeNameNS(ftNSUrl);
    dbOperationMetaData.setFeatureTypeName(ftName);
    dbOperationMetaData.setSelectCriteria(whereClause);
    dbOperationMetaData.setBindParams(bindParams);
    dbOperationMetaDataList.add(dbOperationMetaData);
  }

  /**
   * Inserts each feature of the request and appends one ogc:FeatureId per feature to a single
   * wfs:InsertResult. For cached tables it also gathers a where clause per feature type so the new
   * rows can be reloaded into the cache. Two content shapes are handled: a list of feature
   * elements, or a feature collection whose members hold the features.
   */
  protected static void processInsert(Connection conn, InsertRequest insertRequest,
                                      WFSRequest input,
                                      TransactionResponse transactionResponse
                                      ,ArrayList dbOperationMetaDataList) 
    throws WFSException

  {
    // Reads the transaction request from input, only to copy its handle into the response.
    TransactionRequest request = (TransactionRequest)input.getRequest();
    OraclePreparedStatement ps = null;
    String gftName = null;
    String gftNSUrl = null;
    String whereClause = null;
    ArrayList bindParams = null;
    boolean rootCached = false;

    try
    {
      // GML_FEATURE content is a list of feature elements, each inserted on its own and grouped by
      // consecutive feature type.
      if (insertRequest.getInsertContentType() == WFSConstants.GML_FEATURE)
      {
        logger.finest("Inside processInsert: WFSConstants.GML_FEATURE ");
        ArrayList content = insertRequest.getContent();
        Node featureTypeNode = null;

        XMLElement insertResult = null;

        whereClause = "";
        bindParams = new ArrayList();
        
        for (int i = 0; i < content.size(); i++)
        {
          featureTypeNode = (Node)content.get(i);
          // A feature of a different type than the previous one closes the current group. If the
          // previous type's table was cached, its clause and binds become a metadata entry;
          // rootCached still holds the previous type's value here because it is reassigned below.
          // A fresh clause then starts.
          if (gftName != null && !(gftNSUrl + CacheConstants.NS_SEP + gftName).equals(featureTypeNode.getNamespaceURI() + CacheConstants.NS_SEP + featureTypeNode.getLocalName()))
          {
            if (rootCached)
              addInsertMetaData(dbOperationMetaDataList, gftNSUrl, gftName, whereClause, bindParams);
            whereClause = "";
            bindParams = new ArrayList();
          }
          gftName = featureTypeNode.getLocalName();
          gftNSUrl = featureTypeNode.getNamespaceURI();
          boolean gml3 = false;
    
          logger.finest("ftNSUrl : " + gftNSUrl + " ftName : " + gftName);
          
          // GML3 handling is chosen per feature type from the cache manager and passed to every
          // node processor for this feature.
          if (input.getCacheManager().isGML3(gftNSUrl + CacheConstants.NS_SEP + gftName))
            gml3 = true;

          String ftName = input.getCacheManager().getFeatureTableName(gftNSUrl + CacheConstants.NS_SEP + gftName);

          logger.finest("FEATURE TABLE NAME : " + ftName);
        
          // The mapped table name is passed through Util.checkSQLName with the fully qualified
          // name length limit before it is used in SQL and cache lookups.
          ftName = Util.checkSQLName(ftName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen); 
          // Whether this type's table is cached decides if its inserted keys are collected for
          // reloading.
          rootCached = input.getCacheManager().isTableCached(ftName);

          // Document-based types skip column mapping; processInsertDocBased sends the whole
          // feature to the database and appends its FeatureId.
          if (input.getCacheManager().isDocBasedFeatureType(gftNSUrl + CacheConstants.NS_SEP + gftName))
          {

            // The InsertResult element is created once and shared by all features, so doc-based
            // and plain features in one request report under the same element.
            if (insertResult == null)
            {
              insertResult = (XMLElement)transactionResponse.getXMLDocument()
                  .createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");

              if (insertRequest.getHandle() != null)
                insertResult.setAttribute("handle",
                                          insertRequest.getHandle());
            }           
            // The where clause is passed through a StringBuffer so processInsertDocBased can
            // append to it, and then copied back into the String.
            StringBuffer sbWC = new StringBuffer(whereClause);
            processInsertDocBased(conn, featureTypeNode , input, transactionResponse,  
                                  sbWC, bindParams
                                  ,insertResult, rootCached);
            whereClause = sbWC.toString();
                
          }
          else 
          {
            // Maps element local names to column tags for this type; fullHasTable collects the
            // column values that populateBindParams turns into the insert.
            Hashtable ftTable = input.getCacheManager().getFeatureTypeAttrMap(gftNSUrl + CacheConstants.NS_SEP + gftName);
            NodeList featureTypeNodeAttrs = featureTypeNode.getChildNodes();
 
            Hashtable fullHasTable = new Hashtable();
            for (int j = 0; j < featureTypeNodeAttrs.getLength(); j++)
            {
              Node gmlfeaureTypeAttr = featureTypeNodeAttrs.item(j);
               
              if (WFSProcessor.isNotWSNode(gmlfeaureTypeAttr))
              {
                String tagName = gmlfeaureTypeAttr.getLocalName();

                // boundedBy elements are skipped and never mapped to a column.
                if(tagName.equalsIgnoreCase("boundedBy"))
                continue;

                String fullTag = (String)ftTable.get(tagName);
                
                ArrayList tagMetadataInfo = (ArrayList)input.getCacheManager().getFeatureTypeTags().get(gftNSUrl + CacheConstants.NS_SEP + gftName);


                // Each child is classified by the type's tag metadata as simple, array or complex,
                // and only simple tags also have their XML attributes processed.
                if (WFSUtil.isTagTypeSimple(tagName, tagMetadataInfo,true,input))
                {
                  WFSProcessor.processSimpleNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr,
                                     tagMetadataInfo, input, true, gml3);
                  WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, fullHasTable, featureTypeNode,
                                                gmlfeaureTypeAttr, input, gml3);                                            
                }
                else if(WFSProcessor.isTagTypeArray(tagName, tagMetadataInfo,true,input))
                {
                  WFSProcessor.processArrayNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr,
                                               tagMetadataInfo, input, true, gml3);
                }
                else
                {
                  WFSProcessor.processComplexNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr,
                                               tagMetadataInfo, input, true, gml3);
                }
              }
            }

            
            // Attributes on the feature element itself are added to the column values after all
            // children.
            WFSProcessor.processFeatureTypeAttrs(conn, fullHasTable, featureTypeNode, input, gml3);
            
            ArrayList bindParamList = new ArrayList();
            ArrayList ftKeyColName = WFSProcessor.getFtKeyColName(gftNSUrl + CacheConstants.NS_SEP + gftName, input);
            Object[] ftInfo = new Object[2];
            // populateBindParams returns the INSERT statement and fills ftInfo. Slot 0 is used as
            // the feature id string and slot 1 as the list of key values, one CacheItem per key
            // column.
            String dbInsertStr = WFSProcessor.populateBindParams(bindParamList, ftName, conn,
                                                     fullHasTable, ftKeyColName,
                                                     ftInfo);

           try
            {
              ps = (OraclePreparedStatement)conn.prepareStatement(dbInsertStr);
                          
              input.getCacheManager().bindInputParams(conn,ps,bindParamList);
              
              logger.finest("DB Command :" + dbInsertStr);
              WSProperties.logBindParams(logger,bindParamList);
              ps.executeUpdate();
                
               
            }
            finally
            {
              if(ps != null)
                ps.close();                            

              // Clears the prepared-statement entry for this insert text even when executeUpdate
              // throws.
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbInsertStr,true);
            }

            // Success is set per inserted feature; a later exception resets it to false in the
            // catch blocks.
            transactionResponse.setStatusSuccess(true);

            if (insertResult == null)
            {
              insertResult = (XMLElement)transactionResponse.getXMLDocument()
                  .createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");
              if (insertRequest.getHandle() != null)
                insertResult.setAttribute("handle",
                                          insertRequest.getHandle());
            }
            XMLElement featureId = (XMLElement)transactionResponse.getXMLDocument()
                      .createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
            insertResult.appendChild(featureId);
            
            // Appends one " t.<key> = ? " per key column and its value to the group's clause. For
            // example, key column ID and three features give " t.ID = ?  OR t.ID = ?  OR t.ID = ?
            // " with three CacheItems.
            for (int k = 0; k < ftKeyColName.size(); k++)
            {
              String keyColName = (String)ftKeyColName.get(k);
              CacheItem ci  = (CacheItem)((ArrayList)ftInfo[1]).get(k);
              if (!whereClause.equals(""))
              {
                whereClause += " OR t." + keyColName + " = ? ";
              }
              else
              {
                whereClause += " t." + keyColName + " = ? ";
              }
              bindParams.add(ci);
            } 
            
            // For formatted key columns the fid is read back from the table: the formatted key
            // expression is selected where each key column equals its inserted value, joined with
            // AND.
            if(input.getCacheManager().isFormattedFTPKCols(gftNSUrl + CacheConstants.NS_SEP + gftName))
            {
              ArrayList cachePKBindParams = new ArrayList();
              String cachePkColNames = "";

              for (int k = 0; k < ftKeyColName.size(); k++)
              {
                String keyColName = (String)ftKeyColName.get(k);
                CacheItem ci  = (CacheItem)((ArrayList)ftInfo[1]).get(k);
                if (!cachePkColNames.equals(""))
                {
                  cachePkColNames += " AND " + keyColName + " = ? ";
                }
                else
                {
                  cachePkColNames += " " + keyColName + " = ? ";
                }
                cachePKBindParams.add(ci);
              }

              String sqlStr = " select " + input.getCacheManager().getFormattedKeyCols(gftNSUrl + CacheConstants.NS_SEP + gftName) + "  from " + ftName +
                         "  where " + cachePkColNames;
              ftInfo[0] = WFSProcessor.getFidStrVal(gftNSUrl + CacheConstants.NS_SEP + gftName, conn, sqlStr, cachePKBindParams, input);
              featureId.setAttribute("fid", (String)ftInfo[0]);
            }
            else
            {
              // Otherwise the fid comes straight from ftInfo[0] as set by populateBindParams.
              featureId.setAttribute("fid", (String)ftInfo[0]);
            }
          }          
         
        }       

        // Flushes the last group, which the type-change check inside the loop never reaches.
        if (rootCached)
        {
          logger.finest("TABLE IS CACHED");
          DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
          dbOperationMetaData.setOpType(1);
          dbOperationMetaData.setFeatureTypeNameNS(gftNSUrl);
          dbOperationMetaData.setFeatureTypeName(gftName);
          dbOperationMetaData.setSelectCriteria(whereClause);
          dbOperationMetaData.setBindParams(bindParams);
              
          dbOperationMetaDataList.add(dbOperationMetaData);
                                        
        }
        else
        {
          logger.finest("TABLE IS NOT CACHED");
        }
        // The shared InsertResult is added to the response once, after every feature, and the
        // response handle is taken from the transaction request.
        transactionResponse.addOpResult(insertResult);
        transactionResponse.setHandle(request.getHandle());
      }
      else if (insertRequest.getInsertContentType() ==
               WFSConstants.WFS_FEATURECOLLECTION)
      {
        // FEATURECOLLECTION content: only the first content node is read, and its member children
        // each carry one feature to insert.
        ArrayList content = insertRequest.getContent();
        java.util.Hashtable fullHasTable = null;
        String tagName = null;
        String fullTag = null;

        whereClause = "";
        bindParams = new ArrayList();
        Node featureTypeNode = null;
        XMLElement insertResult = null;

        featureTypeNode = (Node)content.get(0);

        NodeList wfsAttrs = featureTypeNode.getChildNodes();
        for (int i = 0; i < wfsAttrs.getLength(); i++)
        {
          Node gmlfeaureTypeAttr = wfsAttrs.item(i);
          
          // Children that canIgnoreNode rejects are skipped before their namespace and name are
          // read.
          if (WFSProcessor.canIgnoreNode(gmlfeaureTypeAttr))  
            continue;         
          
          String gmlfeaureTypefullTag = gmlfeaureTypeAttr.getNamespaceURI();         
          String gmlfeaureTypetagName = gmlfeaureTypeAttr.getLocalName();
 

          // A child is a member if it is gml featureMember, or if the cache manager lists it as a
          // member element of this collection type.
          if (((gmlfeaureTypefullTag.equals(CacheConstants.GML_URL)) &&
             (gmlfeaureTypetagName.equals(WFSConstants.FEATURE_MEMBER))) ||
             input.getCacheManager().isFeatureMember(featureTypeNode.getNamespaceURI(), featureTypeNode.getLocalName(), gmlfeaureTypefullTag, gmlfeaureTypetagName))
          {
          
          
           // The feature is the first non-whitespace child of the member element.
           Node selectedFeatureType = WFSProcessor.getFirstNonWSChildNode(gmlfeaureTypeAttr);
           // Same grouping rule as the GML_FEATURE branch: a type change flushes the previous
           // group if its table was cached.
           if (gftName != null && !(gftNSUrl + CacheConstants.NS_SEP + gftName).equals(selectedFeatureType.getNamespaceURI() + CacheConstants.NS_SEP + selectedFeatureType.getLocalName()))
           {
             if (rootCached)
               addInsertMetaData(dbOperationMetaDataList, gftNSUrl, gftName, whereClause, bindParams);
             whereClause = "";
             bindParams = new ArrayList();
           }
           gftName = selectedFeatureType.getLocalName();
          
           gftNSUrl = selectedFeatureType.getNamespaceURI();

           boolean gml3 = false;
           if (input.getCacheManager().isGML3(gftNSUrl + CacheConstants.NS_SEP + gftName))
            gml3 = true;

           String ftName = input.getCacheManager().getFeatureTableName(gftNSUrl + CacheConstants.NS_SEP + gftName);

         
           ftName = Util.checkSQLName(ftName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
           rootCached = input.getCacheManager().isTableCached(ftName);

           if (input.getCacheManager().isDocBasedFeatureType(gftNSUrl + CacheConstants.NS_SEP + gftName))
           {

            if (insertResult == null)
            {
              insertResult = (XMLElement)transactionResponse.getXMLDocument()
                  .createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");

              if (insertRequest.getHandle() != null)
                insertResult.setAttribute("handle",
                                          insertRequest.getHandle());
            }       
            StringBuffer sbWC = new StringBuffer(whereClause);
            processInsertDocBased(conn, selectedFeatureType , input, transactionResponse, sbWC, bindParams
                                  ,insertResult, rootCached);
            whereClause = sbWC.toString();
            
          }
          else 
          {


            Hashtable ftTable = input.getCacheManager().getFeatureTypeAttrMap(gftNSUrl + CacheConstants.NS_SEP + gftName);
           
            NodeList featureTypeAttrs = selectedFeatureType.getChildNodes();
           
            fullHasTable = new Hashtable();
            for (int j = 0; j < featureTypeAttrs.getLength(); j++)
            {
              Node gmlfeaureTypeAttr2 = featureTypeAttrs.item(j);
              if (WFSProcessor.isNotWSNode(gmlfeaureTypeAttr2))
              {


                tagName = gmlfeaureTypeAttr2.getLocalName();


                if(tagName.equalsIgnoreCase("boundedBy"))
                continue;                  

                fullTag = (String)ftTable.get(tagName);

                ArrayList tagMetadataInfo = (ArrayList)input.getCacheManager().getFeatureTypeTags().get(gftNSUrl + CacheConstants.NS_SEP + gftName);
                logger.finest("tagMetadataInfo: " + tagMetadataInfo.toString());


                if (WFSUtil.isTagTypeSimple(tagName, tagMetadataInfo,true,input))
                {
                  WFSProcessor.processSimpleNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr2,
                                     tagMetadataInfo, input, true, gml3);                    
                  WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, fullHasTable, selectedFeatureType,
                                                gmlfeaureTypeAttr2, input, gml3);  
                }
                else if(WFSProcessor.isTagTypeArray(tagName, tagMetadataInfo,true,input))
                {
                  WFSProcessor.processArrayNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr2,
                                               tagMetadataInfo, input, true, gml3);
                }
                else
                {
                  WFSProcessor.processComplexNode(conn, fullHasTable, fullTag, gmlfeaureTypeAttr2,
                                               tagMetadataInfo, input, true, gml3);
                }
              }

            }

             WFSProcessor.processFeatureTypeAttrs(conn, fullHasTable, selectedFeatureType, input, gml3);              
            
            ArrayList bindParamList = new ArrayList();
            ArrayList ftKeyColName = WFSProcessor.getFtKeyColName(gftNSUrl + CacheConstants.NS_SEP + gftName, input);
            Object[] ftInfo = new Object[2];
            String dbInsertStr = WFSProcessor.populateBindParams(bindParamList, ftName, conn,
                                                     fullHasTable, ftKeyColName,ftInfo);


            
            try
            {
              ps = (OraclePreparedStatement)conn.prepareStatement(dbInsertStr);
                        
              input.getCacheManager().bindInputParams(conn,ps,bindParamList);
                        
              logger.finest("DB Command :" + dbInsertStr);
              WSProperties.logBindParams(logger,bindParamList);
              ps.executeUpdate();
                
              
            }
            finally
            {
              if(ps != null)
                ps.close();          
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbInsertStr,true);
            }
            transactionResponse.setStatusSuccess(true);

            if (insertResult == null)
            {
              insertResult = (XMLElement)transactionResponse.getXMLDocument()
                  .createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");
              if (insertRequest.getHandle() != null)
                insertResult.setAttribute("handle",
                                          insertRequest.getHandle());
            }
            XMLElement featureId = (XMLElement)transactionResponse.getXMLDocument()
                      .createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
            insertResult.appendChild(featureId);

            
            for (int k = 0; k < ftKeyColName.size(); k++)
            {
              String keyColName = (String)ftKeyColName.get(k);
              CacheItem ci  = (CacheItem)((ArrayList)ftInfo[1]).get(k);
              if (!whereClause.equals(""))
              {
                // The lower-case "or" in this branch is the same SQL operator as "OR" in the other
                // branch.
                whereClause += " or t." + keyColName + " = ? ";
              }
              else
              {
                whereClause += " t." + keyColName + " = ? ";
              }
              bindParams.add(ci);
            } 
            

            if(input.getCacheManager().isFormattedFTPKCols(gftNSUrl + CacheConstants.NS_SEP + gftName))
            {
                ArrayList cachePKBindParams = new ArrayList();
                String cachePkColNames = "";

              for (int k = 0; k < ftKeyColName.size(); k++)
              {
                String keyColName = (String)ftKeyColName.get(k);
                CacheItem ci  = (CacheItem)((ArrayList)ftInfo[1]).get(k);
                if (!cachePkColNames.equals(""))
                {
                  cachePkColNames += " AND " + keyColName + " = ? ";
                }
                else
                {
                  cachePkColNames += " " + keyColName + " = ? ";
                }
                cachePKBindParams.add(ci);
              }


              String sqlStr = " select " + input.getCacheManager().getFormattedKeyCols(gftNSUrl + CacheConstants.NS_SEP + gftName) + "  from " + ftName + "  where " + cachePkColNames;
              ftInfo[0] = WFSProcessor.getFidStrVal(gftNSUrl + CacheConstants.NS_SEP + gftName, conn, sqlStr,cachePKBindParams,input);
              featureId.setAttribute("fid", (String)ftInfo[0]);
            }
            else
            {
              featureId.setAttribute("fid", (String)ftInfo[0]);
            }           
          }
          }
          
        }
        
        // Unlike the GML_FEATURE branch, the result is added before the last group is flushed; the
        // order does not affect the recorded metadata.
        transactionResponse.addOpResult(insertResult);
        transactionResponse.setHandle(request.getHandle());

        if(rootCached)
        {
              DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
              dbOperationMetaData.setOpType(1);
              dbOperationMetaData.setFeatureTypeNameNS(gftNSUrl);
              dbOperationMetaData.setFeatureTypeName(gftName);
              dbOperationMetaData.setSelectCriteria(whereClause);
              dbOperationMetaData.setBindParams(bindParams);
              dbOperationMetaDataList.add(dbOperationMetaData);
                         
        }
        
      }
      else
      {
        // Any other content type marks the response failed with the insert handle as error locator
        // and reports WFS-1048.
        transactionResponse.setStatusSuccess(false);
        transactionResponse.setErrorLocator(insertRequest.getHandle());
        transactionResponse.setHandle(request.getHandle());
        WFSProcessor.throwWFSException(input,"WFS-1048",null);
      }
      
    }
    catch (SQLException sqlE)
    {
      // Each checked failure marks the response failed, uses the insert handle as error locator,
      // copies the exception message and reports WFS-1038.
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(insertRequest.getHandle());
      transactionResponse.setMessage(sqlE.getMessage());
      transactionResponse.setHandle(request.getHandle());
      logger.error(sqlE);
      WFSProcessor.throwWFSException(input,"WFS-1038",sqlE);
    }
    catch (java.io.IOException ioE)
    {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(insertRequest.getHandle());
      transactionResponse.setMessage(ioE.getMessage());
      transactionResponse.setHandle(request.getHandle());
      logger.error(ioE);
      WFSProcessor.throwWFSException(input,"WFS-1038",ioE);
    }
    catch (XSLException xslE)
    {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(insertRequest.getHandle());
      transactionResponse.setMessage(xslE.getMessage());
      transactionResponse.setHandle(request.getHandle());
      logger.error(xslE);
      WFSProcessor.throwWFSException(input,"WFS-1038",xslE);
    }
    catch(DataException dataE)
    {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(insertRequest.getHandle());
      transactionResponse.setMessage(dataE.getMessage());
      transactionResponse.setHandle(request.getHandle());
      logger.error(dataE);
      WFSProcessor.throwWFSException(input,"WFS-1038",dataE);
    }
    
    catch(WFSException wfsExp)
    {
      // A WFSException from a nested call, or from the WFS-1048 branch, passes through without
      // being wrapped again.
      throw wfsExp;
    }
  }    



  /**
   * Inserts one document-based feature by sending its XML to
   * mdsys.sdo_wfs_process.preProcessInsert, which returns the new id. The id becomes the FeatureId
   * and, if cached is true, is appended to the caller's where clause and bind list.
   */
  protected static void  processInsertDocBased(Connection conn, Node featureTypeNode, WFSRequest input, TransactionResponse transactionResponse,  
                                               StringBuffer whereClause, ArrayList bindParams, XMLElement insertResult, boolean cached)
    throws XSLException, IOException, SQLException, DataException, WFSException
  {

    String ftName = featureTypeNode.getLocalName();
    String ftNSUrl = featureTypeNode.getNamespaceURI();

    ArrayList nsList = ((TransactionRequest)input.getRequest()).getNSList();
    Hashtable ftTable = (Hashtable)input.getCacheManager().getFeatureTypeTable().get(ftNSUrl + CacheConstants.NS_SEP + ftName);
    ArrayList ftIdPathList = input.getCacheManager().getFeatureTypeIdPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);

    XMLElement insertElt = (XMLElement)featureTypeNode.getOwnerDocument().getDocumentElement();

    XMLElement nsResolve = (XMLElement)(new XMLDocument().createElement("wfsNSResolve"));
    if(ftNSUrl != null && !ftNSUrl.equals(WFSConstants.NULL))
        nsResolve.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:myns",ftNSUrl);

    // pkColName names the key column used in the where clause built for the cache reload.
    String pkColName = (String)ftTable.get(CacheConstants.PRIMARY_KEY);
    logger.finest("pkCol : " + pkColName);
    String pkTag = "string";  

    ArrayList allSpatialCols = input.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName);
    String tableName = input.getCacheManager().getFeatureTableName(ftNSUrl + CacheConstants.NS_SEP + ftName);
    
    ArrayList fullList = new ArrayList();

    // copy the feature into a document of its own and serialize it
    XMLDocument featureDoc = new XMLDocument();
    // Importing the node into a new document makes the feature the document root, so it can be
    // printed on its own without the rest of the request.
    featureDoc.appendChild(featureDoc.importNode(featureTypeNode, true));
    Node featureRoot = featureDoc.getDocumentElement();
    String docFtName = featureRoot.getLocalName();
    logger.finest("ftName : " + docFtName);
    String docFtNSUrl = featureRoot.getNamespaceURI();
    logger.finest("ftNSUrl : " + docFtNSUrl);
    StringWriter sw = new StringWriter();
    featureDoc.print(new PrintWriter(sw));
    String outXML = sw.toString();
    logger.finest("outXML : " + outXML);
    
    // The serialized feature text is wrapped in an XMLType on this connection, to be bound as the
    // first argument.
    XMLType  ftElement = new XMLType(conn, outXML);
    
    ArrayList parameters = new ArrayList();
    
    // The call is built argument by argument. Each optional argument is either "?" with a matching
    // CacheItem in parameters or the literal null, so placeholders and parameters stay in step.
    String query = "begin mdsys.sdo_wfs_process.preProcessInsert ( ";

    OracleCallableStatement pst = null;
    
    String id = null;
    
    try
    {
        if(ftElement != null)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(ftElement);
            ci.setType(CacheConstants.XML_TYPE);
            parameters.add(ci);
            query += " ?";
        }
        else
        {
            query += " null";
        }  
        
        // Id paths for the type are processed by WFSProcessor.processIdPaths and bound as a string
        // list array.
        ArrayList pathList = input.getCacheManager().getFeatureTypeIdPathList(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(pathList != null)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringList(WFSProcessor.processIdPaths(pathList), conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        // The original spatial column list feeds two arguments: the raw paths here and the
        // processSpatialPaths form next. Both are null when the list is null or empty.
        pathList = input.getCacheManager().getFeatureTypeOrigSpatialColList(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(pathList != null && pathList.size() > 0)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringList(pathList, conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        if(pathList != null && pathList.size() > 0)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringListList(WFSProcessor.processSpatialPaths(pathList), conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        pathList = input.getCacheManager().getFeatureTypeSpatialSrsInfo(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(pathList != null && pathList.size() > 0)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringListList(pathList, conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }    
        
        
        // Generic spatial collection paths are resolved against the XMLType's document before
        // binding.
        pathList = input.getCacheManager().getGenericSpatialCollPathList(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(pathList != null && pathList.size() > 0)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringListList(WFSProcessor.processSpatialArrPaths((oracle.xml.parser.v2.XMLDocument)ftElement.getDocument(), pathList), conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        pathList = input.getCacheManager().getFeatureTypeSpatialArrSrsInfo(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(pathList != null && pathList.size() > 0)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSUtil.convertArrayListToStringListList(pathList, conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }    
        
        
        // The namespace is always bound as a VARCHAR, using WFSConstants.NULL when the feature has
        // none, so this argument is never the literal null.
        if(docFtNSUrl != null && !docFtNSUrl.equals(WFSConstants.NULL))
        {
            CacheItem ci = new CacheItem();
            ci.setContent(docFtNSUrl);
            ci.setType(OracleTypes.VARCHAR);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            CacheItem ci = new CacheItem();
            ci.setContent(WFSConstants.NULL);
            ci.setType(OracleTypes.VARCHAR);
            parameters.add(ci);
            query += ", ?";
        }
        
        if(docFtName != null)
        {
            CacheItem ci = new CacheItem();
            ci.setContent(docFtName);
            ci.setType(OracleTypes.VARCHAR);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        // The feature type id is bound as a NUMBER for every call.
        CacheItem ci = new CacheItem();
        int ft_id = input.getCacheManager().getFeatureTypeId(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        ci.setContent(new Integer(ft_id));
        ci.setType(OracleTypes.NUMBER);
        parameters.add(ci);
        query += ", ?";
        
        ci = new CacheItem();
        tableName = input.getCacheManager().getFeatureTableName(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        // The table name must have the form OWNER.TAB: the text before the first dot is bound as
        // the schema and the rest as the table. A name without a dot makes indexOf return -1 and
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        ci.setContent(tableName.substring(0, tableName.indexOf(".")));
        ci.setType(OracleTypes.VARCHAR);
        parameters.add(ci);
        query += ", ?";
        ci = new CacheItem();        
        ci.setContent(tableName.substring(tableName.indexOf(".")+1));
        ci.setType(OracleTypes.VARCHAR);
        parameters.add(ci);
        query += ", ?";
        
        String srsname = input.getCacheManager().getFeatureTypeSRSNS(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(srsname != null)
        {
            ci = new CacheItem();        
            ci.setContent(srsname);
            ci.setType(OracleTypes.VARCHAR);
            parameters.add(ci);
            query += ", ?";
            
        }
        else
        {
            query += ", null";
        }    
        
        boolean isGML3 = input.getCacheManager().isGML3(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        String strIsGML3 = "N";
        
        // GML3 types pass "Y"; for other types the argument is the literal null rather than "N".
        if(isGML3==true)
        strIsGML3 = "Y";
        
        
        if(isGML3)
        {
            ci = new CacheItem();        
            ci.setContent(strIsGML3);
            ci.setType(OracleTypes.VARCHAR);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        // The SRIDs of the spatial columns and of the spatial array columns are each bound as a
        // number list array, or null when empty.
        ArrayList sridList = input.getCacheManager().getFeatureTypeSpatialColSRIDList(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(sridList != null && sridList.size() >0)
        {
            ci = new CacheItem();
            logger.finest("getFeatureTypeSpatialColSRIDList");
            ci.setContent(WFSUtil.convertArrayListToSDONUMLIST(sridList,conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }
        
        sridList = input.getCacheManager().getFeatureTypeSpatialArrColSRIDList(docFtNSUrl + CacheConstants.NS_SEP + docFtName);
        
        if(sridList != null && sridList.size() >0)
        {
            ci = new CacheItem();
            logger.finest("getFeatureTypeSpatialArrColSRIDList");
            ci.setContent(WFSUtil.convertArrayListToSDONUMLIST(sridList,conn));
            ci.setType(OracleTypes.ARRAY);
            parameters.add(ci);
            query += ", ?";
        }
        else
        {
            query += ", null";
        }    
            
        // The last "?" is the out argument that receives the new feature id.
        query += ", ?);"+" end;";
        
        logger.finest(" insertStr : " + query);
        
        
        
        pst = (OracleCallableStatement)conn.prepareCall(query);
        
      
        input.getCacheManager().bindInputParams(conn,pst,parameters);
        // The out parameter index is parameters.size()+1 because only "?" arguments add to
        // parameters. For example, with no srsname, no GML3 and both SRID lists empty, four
        // arguments are null, 12 are bound, and the out "?" is the 13th.
        pst.registerOutParameter(parameters.size()+1,Types.VARCHAR);
        
        logger.finest("DB Command :" + query);
        WSProperties.logBindParams(logger,parameters);
                      
                    
            pst.execute();
            // The returned id is used both as the FeatureId fid and, for cached tables, as the
            // cache reload key.
            id = pst.getString(parameters.size()+1);
    }
    finally
    {
        if(pst != null)
            pst.close();
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query,false);
    }
    
 
    // Only cached tables need the new key collected for the cache reload in execute.
    if(cached)
    {
        CacheItem ci = null;
        if(pkTag.equals("string"))
        {
            ci = new CacheItem();
            ci.setContent(id);
            ci.setType(OracleTypes.VARCHAR);           
            fullList.add(ci);
            
        }
        else
        {
            ci = new CacheItem();
            NUMBER id1 = new NUMBER(id);
            ci.setContent(id1);
            ci.setType(OracleTypes.NUMBER);
            fullList.add(ci);
        }
        
             
        
        // Extends the caller's clause in place with " t.<pk> = ? ", joined by OR when it already
        // has content, and adds the id as the matching bind value.
        if((whereClause.toString() != null) && !whereClause.toString().equals(""))
        {
            whereClause.append(" OR t." + pkColName + " = ? ");
            
        }
        else
        {
            whereClause.append(" t." + pkColName + " = ? ");            
        }    
        bindParams.add(ci);
    }
        
    
    // The FeatureId is added to the shared InsertResult whether or not the table is cached.
    transactionResponse.setStatusSuccess(true);

            XMLElement featureId = (XMLElement) transactionResponse.getXMLDocument()
            .createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");

            insertResult.appendChild(featureId);

            featureId.setAttribute("fid",id);
                                                            
  }

}
