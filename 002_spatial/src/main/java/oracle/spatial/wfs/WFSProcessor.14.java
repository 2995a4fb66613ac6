package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import org.w3c.dom.Node;

/**
 * This class contains the implementation of a set of methods
 * which handle different WFS requests
**/
public class WFSProcessor {


  static Logger logger = 
           Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

  
  /**
   * This method returns an oracle ARRAY of the keys which are not in the
   * given ARRAY of locked ids
   * @param allKeys The list of rowids of all table rows
   * @param lockIds the ARRAY of rowids locked already
   * @return the ARRAY of rowids which are not locked yet
  **/
  static ARRAY getKeyValuesTobeUnLocked(ArrayList allKeys, 
                 ARRAY lockIds, Connection conn) throws SQLException{

    ArrayList lockIdVal = new ArrayList();
    //get the rowids of the already locked rows
    if (lockIds != null){
      Datum[] lockIDATMS = lockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        lockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }
    
    ArrayList unlockedVal = new ArrayList();
    for (int i=0;i<allKeys.size(); i++){
      //check if the row is already locked
      String str = (String)allKeys.get(i);
      // Keys already present in lockIds are excluded. A null lockIds keeps every key, and
      // duplicates in allKeys are kept.
      if (getIndex(str, lockIdVal) == -1){
         unlockedVal.add(str);
      }
    }
    // An empty result still yields an empty MDSYS.ROWPOINTERLIST array, never null.
    ArrayDescriptor des = 
         ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);
    Datum[] names = new Datum[unlockedVal.size()];
    for (int i=0; i < unlockedVal.size(); i++){
      names[i] = new CHAR((String)unlockedVal.get(i),CHAR.DEFAULT_CHARSET);
    }
    ARRAY unlockedValuesATM = new ARRAY(des, conn, names);
    return unlockedValuesATM;
  }

  /**
   * This method converts an oracle ARRAY to ArrayList
   * @param array the ARRAY 
   * @return the ArrayList
  **/
  static ArrayList getArray(ARRAY array) throws SQLException{
    ArrayList lockIdVal = new ArrayList();
    //get the string values of the array
    if (array != null){
      Datum[] lockIDATMS = array.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        lockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }
    return lockIdVal;
  }

  /**
   * This method returns an oracle ARRAY of combined values of 
   * PriamryKEys of the feature Table
   * @param parVals the list of column names that the names in 
                     featureLockIds are looked up in
   * @param values the primary key column names, in the same order
                                    as parVals
   * @return the oracle ARRAY of the combined primary key values
  **/
  static ARRAY getKeyValParams(ArrayList parVals, ArrayList values, 
          ARRAY featureLockIds, ARRAY lockIds, Connection conn) 
          throws SQLException{

    ArrayList featureLockIdVal = new ArrayList();
    //get the column names for the positions of the locked values
    if (featureLockIds != null){
      Datum[] lockIDATMS = featureLockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        featureLockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }

    // comValues keeps insertion order, while ht only records which combined keys have been seen.
    ArrayList comValues = new ArrayList();
    Hashtable ht = new Hashtable();

    //get the rowids of the already locked rows
    if (lockIds != null){
      Datum[] lockIDATMS = lockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        //get the values of the 'parval' - basic parameters for query
        String str = (String)((CHAR)lockIDATMS[i]).getString();
        WSStringTokenizer st = new WSStringTokenizer(str, 
                                                CacheConstants.PK_SEPARATOR_VAL);
        ArrayList lockedValues = new ArrayList();
        int indx = 0;
        Hashtable valuesTBL = new Hashtable();

        //loop over the values - find the column of each value; if it
        //is a primary key column, then keep the value,
        //else skip it
        while(st.hasMoreTokens()){
             // featureLockIds must hold at least as many column names as there are tokens in each
             // lockIds entry. Token position indx is looked up by position, not by name.
             String pval = (String)featureLockIdVal.get(indx);
             //check if the column at indx is a primary key column
             int ind = getIndex(pval, parVals);
             if(ind > -1){
                valuesTBL.put((String)values.get(ind), st.nextToken());
             }
             else{
                // The token is consumed even when it is skipped, so that indx stays aligned with
                // the token position.
                st.nextToken();
             }
          indx=indx+1;
        }//end while

      //generate the string for primarykey
      String pKeyVal = "";
      // Values are joined in the order of values, not the order of the tokens. Example:
      // featureLockIds [A, B, C], parVals [C, A], values [k1, k2], entry "1<sep>2<sep>3". Then A=1
      // maps to k2, B is skipped, C=3 maps to k1, and the result is "3<sep>1".
      for (int k=0;k<values.size();k++){
        String value = (String)valuesTBL.get((String)values.get(k));
        if (k==0){
           pKeyVal = value;
        }
        else{
          pKeyVal = pKeyVal +CacheConstants.PK_SEPARATOR_VAL+ value;
        }
      }
      // Duplicate combined keys are dropped, and the first occurrence keeps its position in the
      // output order.
      if (ht.get(pKeyVal) == null){
        ht.put(pKeyVal,1);
        comValues.add(pKeyVal);
      }

      }//end for lockIDATMS
    }//endif

    // If lockIds is null or empty, an empty array is returned.
    ArrayDescriptor des = 
            ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);
    Datum[] names = new Datum[comValues.size()];
    for (int i=0; i< comValues.size(); i++){
      names[i] = new CHAR((String)comValues.get(i), CHAR.DEFAULT_CHARSET);
    }
    ARRAY lockedValuesATM = new ARRAY(des, conn, names);

    return lockedValuesATM;
  }



/**
   * This method locks the rows of the feature table satisfying the 
   * filters, either getting a new lock token or using the given lock 
   * token (lock handle).
   * @param node - reference to the configuration file store's Document
   * @param conn - Connection object
   * @param request - reference to a WFSRequest object
   * @param lock - Lock specification of the lock statement
   * @throws java.sql.SQLException - jdbc exception
   * @throws oracle.spatial.geometry.DataException - data exception
   * @throws oracle.spatial.ws.cache.CacheException - cache exception
   * @throws oracle.spatial.wfs.WFSException - wfs exception
  **/
  static void lockRowsByIdInternal(boolean supportConfigAndMetadataInMem, 
                    Node node, Connection conn, WFSRequest request, 
                    boolean lockOrLockHandle, String featureType, 
                    ArrayList filters, int numRowsToBeLocked, 
                    ArrayList lockedValues, ArrayList featureLockedValues,
                    Query query, Lock lock, UpdateRequest updateRequest, 
                    DeleteRequest deleteRequest, String[] jdbcProcTokenId, 
                    int expiry, String lockAll, ArrayList clusterTableInfo,
                    boolean useLockHdlWOTokenId, ARRAY[] preLockedValues,
                    boolean useTimeStamp, ArrayList lockHandleInfo)
      throws SQLException, DataException, 
             CacheException, 
             WFSException{


    // The same alias is passed to the where and order clause generators and to the procedure. The
    // generated clauses reference columns through it, so all three must agree.
    String tableAlias = "t"; //This is the prefix for the columns

    Hashtable collectionInfoList = getCollInfoList(query, lock, updateRequest, 
                                                   deleteRequest);

    ArrayList paramValues = new ArrayList();

    //get the table name for the feature
    String fullTableName = null;
    if (request.getCacheManager().isSingleTableView(featureType)){
      fullTableName = request.getCacheManager().getSingleTableViewFeatureTableName(
                                                                    featureType);
    }
    else{
      fullTableName = request.getCacheManager().getFeatureTableName(featureType);
    }

    // fullTableName must have the form owner.table. Without a dot, substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    String ownerName = fullTableName.substring(0, 
                         fullTableName.indexOf("."));
    String tableNameFullySpecified 
               = fullTableName.substring(fullTableName.indexOf(".")+1);


    request.getCacheManager().generateWhereClause(conn, node, 
         featureType, tableAlias, filters, paramValues,
         request.getScopedNSList(), useTimeStamp, 
         lockHandleInfo, collectionInfoList);

    String orderClause = null;
    String orderClause_sub = null;
    if (query != null){
          
      //generate the order clause for the query
      orderClause = 
          request.getCacheManager().generateOrderClause(
             conn, query, featureType,
                               tableAlias, filters, paramValues, 
                               request.getScopedNSList(), false,
                               query.getIndexInfo());
    }

    ArrayList lockedVals = new ArrayList();
    ARRAY[] uLockedIds = null;

    // getIdsToBeLocked also fills lockedVals with the candidate ids. On the preLockedValues path
    // lockedVals stays empty.
    if (useLockHdlWOTokenId)
    {
      //get the part column rowids and the values
      uLockedIds = getIdsToBeLocked(supportConfigAndMetadataInMem, node, 
        conn, request, 
        featureType,
        filters, 
        useTimeStamp,
        lockHandleInfo, query, 
        clusterTableInfo,
        lockedVals, 
        true, collectionInfoList);
    }
    else{
       uLockedIds = preLockedValues;
    }

    // Element 0 holds the ids to lock. The primary key array is taken from element 1, or from
    // element 2 for a single-table view.
    ARRAY lockIdATM = uLockedIds[0];
    ARRAY priKeyATM = null;
    // With formatted key columns, the key column names come from the cache manager instead of from
    // the id arrays.
    if (request.getCacheManager().isFormattedFTPKCols(featureType)){
      ArrayList priKeyValues = null;
      if (request.getCacheManager().isSingleTableView(featureType)){
        priKeyValues = 
           request.getCacheManager().getSingleTableViewFeatureTypeFormattedKeyCols(
                                                              featureType);
      }
      else{
        priKeyValues = request.getCacheManager().getFeatureTypeFormattedKeyCols(
                                                              featureType);
      }
      priKeyATM = WFSUtil.convertArrayListToStringList(priKeyValues, conn);
    }
    else{
      if (request.getCacheManager().isSingleTableView(featureType)){
        priKeyATM = uLockedIds[2];
      }
      else{
        priKeyATM = uLockedIds[1];
      }
    }

    if (lockOrLockHandle){
      OracleCallableStatement stmt = null;
      boolean stmtClosed = false;
      String sql = null;
      try{

        // The SQL text and the bindings below must pick the same branch. Unused trailing slots are
        // written as literal nulls, which moves numRowsToBeLocked to marker 12, 13 or 14. Marker 1
        // is the function result, which is the lock token.
        if (orderClause == null){
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+       
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "null, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else if (orderClause_sub == null){
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else{
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+   
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "?) ; end;";

          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }

        //OUT OracleTypes.VARCHAR
        stmt.registerOutParameter(1, Types.VARCHAR);

        //IN String ownerName
        stmt.setString(2, ownerName);

        //IN String tableName
        stmt.setString(3, tableNameFullySpecified);

        //string table Alias
        stmt.setString(4, tableAlias);
        logger.finest(" tableAlias : " + tableAlias);
        
        //int expiry
        stmt.setInt(5, expiry);
        logger.finest(" expiry : " + expiry);
        
        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(6, Types.ARRAY, "MDSYS.ROWPOINTERLIST");

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(7, Types.ARRAY, "MDSYS.ROWPOINTERLIST");
          
        //lock all flag
        stmt.setString(8, lockAll);

        //primary key columns
        stmt.setARRAY(9, priKeyATM);

        // Argument 10 is always passed as "N" in both modes.
        stmt.setString(10, "N");

        //ids to be locked
        stmt.setARRAY(11, lockIdATM);        
        
        // This must follow the same condition as the SQL choice above. Otherwise the marker count
        // and the bind positions disagree.
        if (orderClause == null){
          //int numOfRowsToBeLocked
          stmt.setInt(12, numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          //string orderClause
          stmt.setString(12, orderClause);

          //int numOfRowsToBeLocked
          stmt.setInt(13, numRowsToBeLocked);
        }
        else{
          //string orderClause
          stmt.setString(12, orderClause);
          
          stmt.setString(13, orderClause_sub);
          
          //int numOfRowsToBeLocked
          stmt.setInt(14, numRowsToBeLocked);
        }
        logger.finest(" numOfRowsToBeLocked: " + numRowsToBeLocked);

        //set the time for query
        stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

        //Print the parameters
        logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
        logger.finest("Parameter 2: " + ownerName);
        logger.finest("Parameter 3: " + tableNameFullySpecified);    
        logger.finest("Parameter 4: " + tableAlias);
        logger.finest("Parameter 5: " + expiry);
        logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST");
        logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST");
          
        //print priKey part   
        logger.finest("Parameter 8: " + lockAll);
        if(priKeyATM == null){
          logger.finest("Parameter 9 : null");
        }
        else{
          logger.finest("Parameter 9(length):  " + priKeyATM.length());
          logger.finest("Parameter 9 Content (BEGIN)");
          Datum[] names1 = priKeyATM.getOracleArray();
          for (int i=0; i<priKeyATM.length(); i++){
            logger.finest(names1[i].stringValue());      
          }
          logger.finest("Parameter 9 Content (END)");
        } 

        logger.finest("Parameter 10: " + "N");

        //print lockedIds part    
        if (lockIdATM == null){
          logger.finest("Parameter 11 : null");
        }
        else{
          logger.finest("Parameter 11(length):  " + lockIdATM.length());
          logger.finest("Parameter 11 Content (BEGIN)");
          Datum[] names2 = lockIdATM.getOracleArray();
          for (int i=0; i<lockIdATM.length(); i++){
            logger.finest(names2[i].stringValue());      
          }
          logger.finest("Parameter 11 Content (END)");
        }

        //print orderclause
        if (orderClause == null){
          logger.finest("Parameter 12: " + numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + numRowsToBeLocked);
        }
        else{
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + orderClause_sub);
          logger.finest("Parameter 14: " + numRowsToBeLocked);
        }

        stmt.execute();

        //get the lock token
        jdbcProcTokenId[0] = stmt.getString(1);


        //get the array of locked rows and get the array of unlocked rows
        if(stmt.getObject(6) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(6));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            lockedValues.add(fullRowID.getString());
          }
        }
        if(stmt.getObject(7) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(7));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            featureLockedValues.add(fullRowID.getString());
          }
        }
      }
      catch(java.sql.SQLException ex)
      {
          // When lockAll is "N", a failed lock does not fail silently. The lock statement is
          // closed, a fresh token is fetched, and every candidate id is reported in
          // featureLockedValues. The original exception is still rethrown below, so the caller
          // gets both the exception and these filled-in outputs.
          if (lockAll != null && lockAll.equals("N")){

              if (stmt != null) {
                  stmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
                  // Marks the lock statement as closed here so the outer finally does not close it
                  // again. Without this flag it would also clear the cache under the lock SQL a
                  // second time, after stmt has been reassigned to the token statement.
                  stmtClosed = true;
              }
              //if should not lock all, then get a token and note the 
              //rows as unlocked

              String lockTokenSQL = null;
              try{

                    // The token is generated on its own so the caller still gets a usable lock id
                    // even though no rows were locked.
                    lockTokenSQL = 
                      "begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;";
                stmt = 
                    (OracleCallableStatement)conn.prepareCall(lockTokenSQL);

                  //OUT OracleTypes.VARCHAR
                stmt.registerOutParameter(1, Types.VARCHAR);

                stmt.execute();

                  //get the lock token
                jdbcProcTokenId[0]= stmt.getString(1);
              }
              finally{
                  if (stmt != null){
                      stmt.close();
                  }
                  //clear the wls cache
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, 
                                                                 lockTokenSQL, 
                                                                 false);
              }

            // lockedVals is filled only when getIdsToBeLocked ran. When preLockedValues were
            // passed in, nothing is added here.
            for (int i=0;i<lockedVals.size(); i++){
              featureLockedValues.add((String)lockedVals.get(i));
            }

          }
  
          // This is always rethrown, whatever lockAll is. If the token call above throws first,
          // that exception replaces this one.
          throw ex; 
      }
      finally{
        if (stmt != null && !stmtClosed){
             stmt.close();
             WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
        }
      }
    }//end if lockOrLockHandle
    // handling a lockHandle
    else{

      // In lock-handle mode the token is an input. The call is a procedure taking the token as its
      // first argument, so no new token is written to jdbcProcTokenId.
      String tokId = (String)jdbcProcTokenId[0];
      OracleCallableStatement stmt = null;
      String sql = null;
      try{

        if (orderClause == null){
          // There is one more leading "?" than in the lock variant and no result marker, so the
          // total count of markers stays the same. All bind positions therefore match the lock
          // branch.
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+       
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "null, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else if (orderClause_sub == null){
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else{
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+   
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?) ; end;";

          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }

        //IN String token id
        stmt.setString(1, tokId);

        //IN String ownerName
        stmt.setString(2, ownerName);

        //IN String tableName
        stmt.setString(3, tableNameFullySpecified);

        //string table Alias
        stmt.setString(4, tableAlias);
        logger.finest(" tableAlias : " + tableAlias);  
          
        //int expiry
        stmt.setInt(5, expiry);
        logger.finest(" expiry : " + expiry);  

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(6,Types.ARRAY,"MDSYS.ROWPOINTERLIST");

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(7, Types.ARRAY, "MDSYS.ROWPOINTERLIST");
          
        //lock all flag
        stmt.setString(8, lockAll);

        //primary key columns
        stmt.setARRAY(9, priKeyATM);
          
        stmt.setString(10, "N");

        //ids to be locked
        stmt.setARRAY(11, lockIdATM);        
          
        if (orderClause == null){
          //int numOfRowsToBeLocked
          stmt.setInt(12, numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          //string orderClause
          stmt.setString(12, orderClause);

          //int numOfRowsToBeLocked
          stmt.setInt(13, numRowsToBeLocked);
        }
        else{
          //string orderClause
          stmt.setString(12, orderClause);

          //string orderClause_sub
          stmt.setString(13, orderClause_sub);
          
          //int numOfRowsToBeLocked
          stmt.setInt(14, numRowsToBeLocked);
        }
        logger.finest(" numOfRowsToBeLocked: " + numRowsToBeLocked);

        //set the time for query
        stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

        //Print the parameters
        logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
        logger.finest("Parameter 2: " + ownerName);
        logger.finest("Parameter 3: " + tableNameFullySpecified);    
        logger.finest("Parameter 4: " + tableAlias);
        logger.finest("Parameter 5: " + expiry);
        logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST");
        logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST");
          
        //print priKey part   
        logger.finest("Parameter 8: " + lockAll);
        if(priKeyATM == null){
          logger.finest("Parameter 9 : null");
        }
        else{
          logger.finest("Parameter 9(length):  " + priKeyATM.length());
          logger.finest("Parameter 9 Content (BEGIN)");
          Datum[] names3 = priKeyATM.getOracleArray();
          for (int i=0; i<priKeyATM.length(); i++){
            logger.finest(names3[i].stringValue());      
          }
          logger.finest("Parameter 9 Content (END)");
        } 

        logger.finest("Parameter 10: " + "N");
                
        //print lockedIds part    
        if (lockIdATM == null){
          logger.finest("Parameter 11 : null");
        }
        else{
          logger.finest("Parameter 11(length):  " + lockIdATM.length());
          logger.finest("Parameter 11 Content (BEGIN)");
          Datum[] names4 = lockIdATM.getOracleArray();
          for (int i=0; i< lockIdATM.length(); i++){
            logger.finest(names4[i].stringValue());      
          }
          logger.finest("Parameter 11 Content (END)");
        }

        //print orderclause
        if (orderClause == null){
          logger.finest("Parameter 12: " + numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + numRowsToBeLocked);
        }
        else{
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + orderClause_sub);
          logger.finest("Parameter 14: " + numRowsToBeLocked);
        }

        stmt.execute();

        //get the array of locked rows and get the array of unlocked rows
        if(stmt.getObject(6) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(6));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            lockedValues.add(fullRowID.getString());
          }
        }
        if(stmt.getObject(7) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(7));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            featureLockedValues.add(fullRowID.getString());
          }
        }
      }
      catch(java.sql.SQLException ex)
      {
          // Unlike the lock branch, no token is generated here, because the caller already
          // supplied one.
          if (lockAll != null && lockAll.equals("N")){

              //if should not lock all, then note the rows as unlocked 

              for (int i=0;i<lockedVals.size(); i++){
                featureLockedValues.add((String)lockedVals.get(i));
              }
          }
  
          throw ex; 
      }
      finally{
        if (stmt != null){
             stmt.close();
        }
        // The cache entry for sql is cleared even when prepareCall failed.
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
      }
    }//end if LockHandle

    //reorder the cluster table info to match the order of the locked rows
    if(clusterTableInfo != null && clusterTableInfo.size() > 0 && 
       (featureLockedValues.size() > 0 || numRowsToBeLocked > -1)){
      // Entries of clusterTableInfo run parallel to lockedVals, the candidate order. They are
      // rebuilt to run parallel to lockedValues, the order the procedure returned. Entries for
      // candidates that were not locked are dropped, so the list ends up the same length as
      // lockedValues.
      ArrayList orderedClusterInfo = new ArrayList();
      for (int i=0; i < lockedValues.size(); i++){
        orderedClusterInfo.add((Hashtable)clusterTableInfo.get(
                                getIndex((String)lockedValues.get(i), lockedVals)));
      }
      clusterTableInfo.clear();
      for (int i=0;i<orderedClusterInfo.size(); i++){
        clusterTableInfo.add((Hashtable)orderedClusterInfo.get(i));
      }
    }
    //get the info for the tables locked
    //since the request is on a single table we donot have to worry about having more
    //than one table here
    //this table name will be a full one and not shortened
    Hashtable tTable = new Hashtable();
    // The table name is the full owner.table name. The same lockedValues list is handed to every
    // non-null request, and to the delete cache rows.
    tTable.put(fullTableName, lockedValues);
    if (query != null)
       query.setTableLockInfo(tTable);
    if (lock != null)
       lock.setTableLockInfo(tTable);
    if (updateRequest != null)
       updateRequest.setTableLockInfo(tTable);
    if (deleteRequest != null){
       deleteRequest.setTableLockInfo(tTable);
       //set the deleteCache rowids
       deleteRequest.setDeleteCacheRows(lockedValues);
    }
    return;
  }


  
  
  
}
