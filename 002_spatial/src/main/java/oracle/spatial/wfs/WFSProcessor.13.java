package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import org.w3c.dom.Node;

/**
 * Selects and locks feature rows across every view table of a feature type, using the
 * MDSYS.SDO_WFS_LOCK package.
 */
public class WFSProcessor {

  static Logger   logger             = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

  /**
   * Returns the position of the first entry equal to key, or -1 when rowIds is null or holds no
   * such entry. key must not be null, because equals is called on it.
   */
  static int getIndex(String key, ArrayList rowIds) {

    if (rowIds == null) {
      return -1;
    }
    
    for (int i=0; i < rowIds.size(); i++){

      String tmpKey = (String) rowIds.get(i);
      if ( key.equals(tmpKey)) {
        return i;
      }
    }

    return -1;
  }


  /**
   * Builds and runs the query for the keys of the matching features. The result is passed on as
   * returned by processResultSetContent; the caller below reads [0] as row ids and [1] as primary
   * key values.
   */
  static ARRAY[] getIdsToBeLocked(boolean selectAll, Node queryNode, Connection connection,
                                  WFSRequest wfsRequest, String ftName, 
                                  ArrayList parameters, boolean hasXmlView, 
                                  ArrayList xmlViewNames, Query queryObj, ArrayList tokens, 
                                  ArrayList keys, boolean getRowId, Hashtable<String, WSSpatialCollectionInfo> featureTableWraps) 
  throws SQLException, DataException, CacheException, 
         WFSException 
  {
    String tableAlias                  = "t";
    // Bind values are appended here in the order their placeholders appear. The where clause is
    // built before the order clause because it comes first in the finished statement.
    ArrayList sqlParameters = new ArrayList();

    // Generate where clause
    String whereClause      = wfsRequest.getCacheManager().generateWhereClause(connection, queryNode,
                            ftName, tableAlias, parameters, 
                            sqlParameters, wfsRequest.getScopedNSList(), hasXmlView, xmlViewNames, featureTableWraps );
    // Generate order by clause           
    String orderClause      = null;
    if (queryObj != null) {
      orderClause = wfsRequest.getCacheManager().generateOrderClause( connection, queryObj, ftName, 
                                                       tableAlias , 
                                                       parameters,
                                                       sqlParameters, 
                                                       wfsRequest.getScopedNSList(), false, queryObj.getIndexInfo());
    }

    String ftTable = wfsRequest.getCacheManager().getFeatureTableName(ftName);
    String queryStatement = null;


    queryStatement        = " select ";
    

    // The primary key entry may hold several column names joined by CacheConstants.PK_SEPARATOR.
    // featureKeys keeps them in that order.
    String primaryKey      = (String) 
    ((Hashtable)wfsRequest.getCacheManager().getFeatureTypeTable().
      get(ftName)).get(WFSConstants.PRIMARY_KEY);

    StringTokenizer st    = 
      new StringTokenizer(primaryKey, CacheConstants.PK_SEPARATOR);

    boolean first = true;


    ArrayList featureKeys = new ArrayList();
    if (wfsRequest.getCacheManager().isFormattedFTPKCols(ftName)) {
      // With formatted key columns, the key expression always comes first. Every column is
      // appended after it when selectAll is set.
      queryStatement += " " +  wfsRequest.getCacheManager().getFormattedKeyCols( ftName );
      if (selectAll){
        ArrayList colNames  = wfsRequest.getCacheManager().getAllColNames( ftName );

        if (colNames != null){
          for (int i = 0; i < colNames.size(); i++) {
            queryStatement += ", " +  (String)colNames.get( i );
          }
        }
      }
      
      
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        featureKeys.add(token);
      }      
    } else {
      // With selectAll, "*" stands in for the key list, so no key columns are added. For example,
      // keys ID and NAME without selectAll give " select t.ID, t.NAME".
      if (selectAll) {
        queryStatement += " * ";
      }

      while (st.hasMoreTokens()) {
        String token = st.nextToken();

        if (!first && !selectAll){
          queryStatement        += ", ";
        }

        if (!selectAll){
          queryStatement        += tableAlias + "." + token;
        }

        first                   = false;
        featureKeys.add(token);
      }
    }


    String  fromWareClause  = queryStatement + " from " + ftTable + " " +  tableAlias;

   

    // The filter runs in a subquery on distinct rowIds. Rows multiplied by the XML table or
    // collection joins then still come back once each from the outer query.
    fromWareClause += " where " +  tableAlias + ".rowId in ( select distinct(" + tableAlias + ".rowId) from " + ftTable + " " +  tableAlias; 

    if (hasXmlView) {
      fromWareClause        += " , " + wfsRequest.getCacheManager().generateXMLTableClause(ftName, xmlViewNames);

      fromWareClause += " v ";
    }

    if (featureTableWraps != null && featureTableWraps.get(ftName) != null) {
      WSSpatialCollectionInfo collInfo = featureTableWraps.get(ftName);          
      fromWareClause +=  " , " + collInfo.generateFromClauseSegment();

    }


    // With a null where clause, every row of the feature table matches.
    if (whereClause != null) { 
      fromWareClause += " where " + whereClause;
    }
    
    fromWareClause += " ) ";

    // The order clause goes after the closing subquery bracket, so it sorts the outer select.
    if (orderClause != null) {
      fromWareClause += orderClause;
    }
    
    // Locks the selected rows until the transaction ends.
    if (getRowId) {
      fromWareClause += " for update ";
    }

    return processResultSetContent(connection, wfsRequest, keys, tokens, selectAll, 
                                   fromWareClause, sqlParameters, 
                                   featureKeys, ftName);

  }

  /**
   * At most one request is expected. If several are given, the last non-null one wins, in the
   * order delete, update, lock, query. Returns null when all four are null.
   */
  static Hashtable<String, WSSpatialCollectionInfo> getCollInfoList( Query queryOp, Lock lockOp, UpdateRequest updateRequestOp, 
                                    DeleteRequest deleteRequestOp)
  {
    Hashtable spatialCollInfo = null;

    if (queryOp != null)
      spatialCollInfo                        = queryOp.getSpatialCollInfo();

    if (lockOp != null)
      spatialCollInfo                        = lockOp.getSpatialCollInfo();

    if (updateRequestOp != null)
      spatialCollInfo                        = updateRequestOp.getSpatialCollInfo();

    if (deleteRequestOp != null)
      spatialCollInfo                        = deleteRequestOp.getSpatialCollInfo();    

    return spatialCollInfo;
  }

  /**
   * Locks the selected features in every view table of ftName. One token is shared across all
   * views and is returned in pToken[0]. Lock results are recorded per view and handed to whichever
   * request objects are non-null.
   */
  static void lockRowsByIdMTableInternal(boolean selectAll, Node queryNode, Connection connection,
                                 WFSRequest wfsRequest, boolean firstRef, 
                                 String ftName, ArrayList parameters, 
                                 int maxRowsToBeLocked, ArrayList changeModeNames, ArrayList tmpTokens, 
                                 Query queryObj, Lock lockObj, 
                                 UpdateRequest updateRequestObj, 
                                 DeleteRequest deleteRequestObj,
                                 String[] pToken, int lockTime, String LockAllFlag, ArrayList keyCacheList, boolean getRowIds, ARRAY[] ids) 
  throws SQLException, DataException, CacheException, 
         WFSException 
  {

    boolean first               = firstRef;
    // Always passed to the database as -1. maxRowsToBeLocked is applied in Java after all views
    // are locked.
    int numOfRowsToBeLocked     = -1;
    ARRAY lockedIds           = null;

    String tableAlias           = "t";
    ArrayList parameters2         = new ArrayList();

    // Generate where clause
    String whereClause          = wfsRequest.getCacheManager().generateWhereClause(connection, queryNode,
                            ftName, tableAlias, parameters, 
                            parameters2, wfsRequest.getScopedNSList());

    // Generate order by clause           
    if (queryObj != null) {
    wfsRequest.getCacheManager().generateOrderClause( connection, queryObj, ftName, 
                                                         tableAlias , 
                                                         parameters,
                                                         parameters2, 
                                                         wfsRequest.getScopedNSList(), 
                                                         queryObj.getIndexViewJoin(), 
                                                         queryObj.getIndexInfo());
    }

    // Keys of the rows selected for locking
    ArrayList getPKValues = new ArrayList();

    logger.finest("before getIdsToBeLocked");
    // When getRowIds is false, the caller must supply ids with the row ids at [0] and the primary
    // key values at [1]. Otherwise they are re-read with FOR UPDATE.
    ARRAY[] retVal        = ids;
    if (getRowIds) {
      retVal                    = getIdsToBeLocked(selectAll, queryNode, connection, wfsRequest, ftName, parameters,false, null,queryObj,keyCacheList,getPKValues,true, null);
    }
    logger.finest("after getIdsToBeLocked");
   
    ARRAY rowIds                = retVal[0];
    ARRAY primaryKeyValues      = retVal[1];

    lockedIds                   = rowIds;

    ArrayList viewNames             = wfsRequest.getCacheManager().getViewTables( ftName );
    String featureTableName         = wfsRequest.getCacheManager().getFeatureTableName( ftName );
    ArrayList featureTypeKeyNames   = wfsRequest.getCacheManager().getPrimaryKeyCols( ftName );
    Hashtable viewNamesIdsHash      = new Hashtable();
    Hashtable viewNamesIds          = new Hashtable();

    // Each view table gets its own lockRowsById call. The first call creates the token and later
    // calls reuse it.
    for( int m = 0; m < viewNames.size(); m++)
    {
      String vName = (String)viewNames.get( m );
      ArrayList viewTableKeys = wfsRequest.getCacheManager().getViewTableKeys(ftName, vName);
      if (viewTableKeys == null)
        viewTableKeys = featureTypeKeyNames;

      ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);
      generateViewTableWhereClause(whereClause,  featureTableName, viewTableKeys, tableKeys);


      ARRAY primaryKeyValues2          = null;
      if (wfsRequest.getCacheManager().isFormattedFTPKCols(ftName)){
         primaryKeyValues2 = WFSUtil.convertArrayListToStringList( wfsRequest.getCacheManager().getFormattedViewTablekeys(ftName, vName) , connection );
      }
      else {
         primaryKeyValues2                = getSQLParams(tableKeys, connection);
      }
      logger.finest("before getKeyValParams");
      // Maps the selected feature rows onto the key columns of this view table.
      ARRAY keyValParams               = getKeyValParams(viewTableKeys, tableKeys, primaryKeyValues, lockedIds, connection);
      logger.finest("before getKeyValParams");

      // vName must have the form schema.view. Without a dot, substring(0, -1) throws.
      int pos                          = vName.indexOf(".");
      String user                      = vName.substring(0, pos);
      String view                      = vName.substring(pos + 1);
      ArrayList expiredIds             = null;
      ArrayList newIds                 = null;
      String queryStatement2 = null;


      // The first view uses the function form, which returns a new lock token in parameter 1.
      if (first){
        OracleCallableStatement ocstmt  = null;
        boolean statementClosed         = false;
        try {
          String unLockAllELementsStmt    = 
          " begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;";
          queryStatement2                = unLockAllELementsStmt;
          ocstmt                          =
            (OracleCallableStatement)connection.prepareCall(unLockAllELementsStmt);
          ocstmt.registerOutParameter(1, java.sql.Types.VARCHAR);

          ocstmt.setString(2, user);
          ocstmt.setString(3, view);
          ocstmt.setString(4, tableAlias);
          ocstmt.setInt(5, lockTime);
          // The out parameters 6 and 7 are ROWPOINTERLIST collections. They are read back below
          // into two lists of strings.
          ocstmt.registerOutParameter(6, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
          ocstmt.registerOutParameter(7, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
          ocstmt.setString(8, LockAllFlag);
          logger.finest(" lockAll : " + LockAllFlag);

          ocstmt.setARRAY(9, primaryKeyValues2);
          ocstmt.setString(10, "N");
          ocstmt.setARRAY(11, keyValParams);
          ocstmt.setInt(12, numOfRowsToBeLocked);
          logger.finest(" numOfRowsToBeLocked: " + maxRowsToBeLocked );

          // Bounds the time the database call may wait.
          ocstmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

            logger.finest("DB Command :  begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;");
            logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
            logger.finest("Parameter 2: " + user);
            logger.finest("Parameter 3: " + view);
            logger.finest("Parameter 4: " + tableAlias);
            logger.finest("Parameter 5: " + lockTime);
            logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 8: " + LockAllFlag);
            if (primaryKeyValues2  == null) {
                logger.finest( "Parameter 9 : null" );
            }
            else {
                logger.finest("Parameter 9(length):  " + primaryKeyValues2.length() );
                logger.finest("Parameter 9 Content (BEGIN)" );
                Datum[] arrD = primaryKeyValues2.getOracleArray();
                for (int x = 0; x < primaryKeyValues2.length(); x++)
                    logger.finest( arrD[x].stringValue() );
                logger.finest("Parameter 9 Content (END)" );
            }                        
            logger.finest("Parameter 10: N");
              if (keyValParams  == null) {
                logger.finest( "Parameter 11 : null" );
            }
            else {
                logger.finest("Parameter 11(length):  " + keyValParams.length() );
                logger.finest("Parameter 11 Content (BEGIN)" );
                Datum[] arrD = keyValParams.getOracleArray();
                for (int x = 0; x < keyValParams.length(); x++)
                    logger.finest( arrD[x].stringValue() );
                logger.finest("Parameter 11 Content (END)" );
            }                        
            logger.finest("Parameter 12: -1");


          ocstmt.execute();

          pToken[0]                      = ocstmt.getString( 1 );    

          if (ocstmt.getObject(6) != null){
            ARRAY expiredTIds = null;
            try {
              expiredTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 6 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());   
              e.printStackTrace();
            }            
            expiredTIds.getDescriptor();
            Datum[] arrE                    = expiredTIds.getOracleArray();
            expiredIds  = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
              expiredIds.add(((CHAR)arrE[k]).getString());        
            } 
          }
          if (ocstmt.getObject( 7 ) != null){
            ARRAY newRTIds = null;
            try {
              newRTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 7 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());   
              e.printStackTrace();
            }
            newRTIds.getDescriptor();
            Datum[] arrE                    = newRTIds.getOracleArray();
            newIds   = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                newIds.add(((CHAR)arrE[k]).getString());
            } 
          }

        } catch (SQLException ex) {
          // When the flag is "N", a fresh token is still stored in pToken[0], and every selected
          // key is added to tmpTokens before the error is rethrown. The failed statement is closed
          // first and marked, so the finally block does not close it again.
          if ( LockAllFlag != null && LockAllFlag.equals("N")) {
            // Close the failed statement before requesting a new token id.
            if (ocstmt != null) {
              ocstmt.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(connection, queryStatement2, false);
              statementClosed = true;
            }
            String tokenStatement = null;
            try
            {            
              tokenStatement = "begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;";
              ocstmt = (OracleCallableStatement)connection.prepareCall(tokenStatement);
              ocstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
              ocstmt.execute();
              pToken[0]                      = ocstmt.getString( 1 );
            } finally {
              if (ocstmt != null)
                ocstmt.close();
              
              WFSUtil.clearPreparedCallableStatementsfromWLS(connection, tokenStatement, false);
            }
            for (int n = 0; n < getPKValues.size(); n++)
              tmpTokens.add((String) getPKValues.get( n ));
            
          }

          // The original SQLException always reaches the caller, even after a new token was
          // issued.
          throw ex;
        }
        finally 
        {
          if (ocstmt != null && !statementClosed) {
            ocstmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, queryStatement2, false);
          }
        }
        // Parameter 6 results go to viewNamesIdsHash and parameter 7 results to viewNamesIds, both
        // keyed by view name.
        first                           = false;
        viewNamesIdsHash.put(vName, expiredIds);
        viewNamesIds.put(vName, newIds);

      }
      else {
        // Later views pass in the token from the first call instead of receiving a new one.
        String token                   = pToken[0];
        String unLockAllELementsStmt   = null;
        OracleCallableStatement ocstmt = null;

        try {

        unLockAllELementsStmt    = 
          " begin  MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;";
        ocstmt                          =
          (OracleCallableStatement)connection.prepareCall(unLockAllELementsStmt);
        ocstmt.setString(1, token);
        ocstmt.setString(2, user);
        ocstmt.setString(3, view);
        ocstmt.setString(4, tableAlias);
        ocstmt.setInt(5, lockTime);
        ocstmt.registerOutParameter(6, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
        ocstmt.registerOutParameter(7, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );

        ocstmt.setString(8, LockAllFlag);
        logger.finest(" lockAll : " + LockAllFlag);

        ocstmt.setARRAY(9, primaryKeyValues2);
        ocstmt.setString(10, "N");
        ocstmt.setARRAY(11, keyValParams);
        ocstmt.setInt(12, numOfRowsToBeLocked);
        logger.finest(" numOfRowsToBeLocked: " + maxRowsToBeLocked );

        ocstmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);


            logger.finest("DB Command :  begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;");
            logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
            logger.finest("Parameter 2: " + user);
            logger.finest("Parameter 3: " + view);
            logger.finest("Parameter 4: " + tableAlias);
            logger.finest("Parameter 5: " + lockTime);
            logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 8: " + LockAllFlag);
            if (primaryKeyValues2  == null) {
                logger.finest( "Parameter 9 : null" );
            }
            else {
                logger.finest("Parameter 9(length):  " + primaryKeyValues2.length() );
                logger.finest("Parameter 9 Content (BEGIN)" );
                Datum[] arrD = primaryKeyValues2.getOracleArray();
                for (int k = 0; k < primaryKeyValues2.length(); k++)
                    logger.finest( arrD[k].stringValue() );
                logger.finest("Parameter 9 Content (END)" );
            }                        
            logger.finest("Parameter 10: N");
              if (keyValParams  == null) {
                logger.finest( "Parameter 11 : null" );
            }
            else {
                logger.finest("Parameter 11(length):  " + keyValParams.length() );
                logger.finest("Parameter 11 Content (BEGIN)" );
                Datum[] arrD = keyValParams.getOracleArray();
                for (int k = 0; k < keyValParams.length(); k++)
                    logger.finest( arrD[k].stringValue() );
                logger.finest("Parameter 11 Content (END)" );
            }                        
            logger.finest("Parameter 12: -1");


        ocstmt.execute();

        // Reset so that a null out parameter is stored as null, not as the previous view's list.
        expiredIds  = null;
        if (ocstmt.getObject(6) != null){
            ARRAY expiredTIds = null;
            try {
              expiredTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 6 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());        
              e.printStackTrace();
            }
            expiredTIds.getDescriptor();
            Datum[] arrE                    = expiredTIds.getOracleArray();
            expiredIds  = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                expiredIds.add(((CHAR)arrE[k]).getString());
            } 
        }
        newIds   = null;
        if (ocstmt.getObject( 7 ) != null){
            ARRAY newRTIds = null;
            try {
                        newRTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 7 ));
            } catch (Exception e) {
                logger.error("Exception: " + e.getMessage());        
                e.printStackTrace();
            }
            newRTIds.getDescriptor();
            Datum[] arrE                    = newRTIds.getOracleArray();
            newIds   = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                newIds.add(((CHAR)arrE[k]).getString());
            } 
        }

        }
        catch (SQLException ex)
        {
            // No new token here, because pToken[0] already holds the token from the first view.
            if ( LockAllFlag != null && LockAllFlag.equals("N")) {
                for (int n = 0; n < getPKValues.size(); n++)
                  tmpTokens.add((String) getPKValues.get( n ));
                
            }

            throw ex;
        }
        finally 
        {
            if (ocstmt != null)
                ocstmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, unLockAllELementsStmt, false);
        }

        first                           = false;

        viewNamesIdsHash.put(vName, expiredIds);
        viewNamesIds.put(vName, newIds);
      }

    }

    // A value of -1 means there is no row limit.
    if (maxRowsToBeLocked > -1){
    rowIds.getOracleArray();

    ArrayList intersectedIds            = new ArrayList();

    // A feature counts only if its id is in the parameter 6 list of every view. The order follows
    // the first view.
    for (int m = 0; m < viewNames.size(); m++){
      ArrayList returnedIds             = null;
      String vName                      = (String) viewNames.get( m );
      returnedIds                       = (ArrayList) viewNamesIdsHash.get(vName);
      if (m == 0)
        intersectedIds                  = returnedIds;
      else
        intersectedIds                  = findIntersection(intersectedIds, returnedIds);
    } // for

    // Too many rows are locked. The first maxRowsToBeLocked ids are kept and the rest are unlocked
    // in every view. For example, with a limit of 2 and ids [a, b, c], a and b stay locked and c
    // is released.
    if (maxRowsToBeLocked < intersectedIds.size()){

      // Keep only the first maxRowsToBeLocked ids
      ArrayDescriptor rowPointerDesc = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);
      Datum[] limitedIdValues        = new Datum[maxRowsToBeLocked];
      for (int m = 0; m < maxRowsToBeLocked; m++) {
        String id                    = (String) intersectedIds.get( m );
        limitedIdValues[m]           = new CHAR(id, CHAR.DEFAULT_CHARSET);
      }
      ARRAY limitedRowIds            = new ARRAY(rowPointerDesc, connection, limitedIdValues);

      ARRAY keyValParams            = null;
      Hashtable viewNamesToUnlock = new Hashtable();
      for( int m = 0; m < viewNames.size(); m++){
          String vName = (String)viewNames.get( m );

      ArrayList viewTableKeys = wfsRequest.getCacheManager().getViewTableKeys(ftName, vName);
      if (viewTableKeys == null)
        viewTableKeys = featureTypeKeyNames;

      ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);

      getSQLParams(tableKeys, connection);

      keyValParams               = getKeyValParams(viewTableKeys, tableKeys, primaryKeyValues, limitedRowIds, connection);
      // The ids to release are computed per view against the kept key values.
      ARRAY unlockedIds          = getKeyValuesTobeUnLocked((ArrayList)viewNamesIdsHash.get( vName ), keyValParams, connection);
      viewNamesIdsHash.put(vName, getArray(keyValParams));
      viewNamesToUnlock.put(vName, getArray(unlockedIds));

      }

      /* Call Unlocked Row Internal */
      unLockRows(connection, wfsRequest, pToken[0], ftName, viewNamesToUnlock);
    
    }
    else {
        // Fewer rows than the limit were locked. If any view's parameter 7 list is null or
        // non-empty, every lock under the token is released and WFS-1027 is raised. When the
        // counts are equal, nothing changes.
        if (maxRowsToBeLocked > intersectedIds.size()) {
            boolean expired = false;
            for (Enumeration e = viewNamesIds.keys(); e.hasMoreElements();) {
                String vName = (String)e.nextElement();
                ArrayList expiredIdsArray = (ArrayList)viewNamesIds.get( vName );
                if (expiredIdsArray == null || expiredIdsArray.size() > 0)
                    expired = true;
            }
            if (expired) {
                unLockRows(connection, wfsRequest, pToken[0], ftName, viewNamesIdsHash);
                throwWFSException(wfsRequest, "WFS-1027", null);
            }
        }
    }

    } // if maxRowsToBeLocked > -1
    
    
    
    
    // Only the first view whose key column count matches the feature type's feeds changeModeNames
    // and tmpTokens. The break stops after that one view.
    for( int m = 0; m < viewNames.size(); m++){
        String vName = (String)viewNames.get( m );
        ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);
        ArrayList expiredIdsArray = (ArrayList)viewNamesIdsHash.get( vName );
        ArrayList newIdsdArray = (ArrayList)viewNamesIds.get( vName );
        
        if (featureTypeKeyNames.size() != tableKeys.size())
            continue;
        for (int i = 0; i < expiredIdsArray.size(); i++) {
            changeModeNames.add((String)expiredIdsArray.get( i ));
        }        
        for (int i = 0; i < newIdsdArray.size(); i++) {
            tmpTokens.add((String)newIdsdArray.get( i ));
        }        
        break;
    }
    
    
    
    // Reorders keyCacheList to follow changeModeNames and drops entries not in it. Every name in
    // changeModeNames must also be in getPKValues, because an index of -1 would throw.
    if (keyCacheList != null && keyCacheList.size() > 0 &&
        (tmpTokens.size() > 0 || maxRowsToBeLocked > -1)){
      ArrayList result = new ArrayList();
      for (int m = 0; m < changeModeNames.size(); m++)
        result.add((Hashtable)keyCacheList.get
                   (getIndex((String)changeModeNames.get(m), getPKValues)));
      
      keyCacheList.clear();
      for (int m = 0; m < result.size(); m++) {
        keyCacheList.add((Hashtable) result.get( m ) );
      }
    }

    // Each non-null request receives the same per-view lock map.
    if (queryObj != null)
      queryObj.setTableLockInfo(viewNamesIdsHash);
    
    if (lockObj != null)
      lockObj.setTableLockInfo(viewNamesIdsHash);

    if (updateRequestObj != null)
      updateRequestObj.setTableLockInfo(viewNamesIdsHash);

    if (deleteRequestObj != null) {
      deleteRequestObj.setTableLockInfo(viewNamesIdsHash);
      deleteRequestObj.setDeleteCacheRows(changeModeNames);
    }
  }

  /**
   * Returns the entries of arrA that also occur in ar2, in arrA's order, keeping duplicates from
   * arrA. A null ar2 gives an empty list. The cost is arrA size times ar2 size.
   */
  static ArrayList findIntersection(ArrayList arrA, ArrayList ar2)
  {
    ArrayList intersectedIds            = new ArrayList();

    for (int i = 0; i < arrA.size(); i++) {
        String id                       = (String) arrA.get(i);
        int pos                         = getIndex(id, ar2);
        if (pos > -1)
            intersectedIds.add(id);
    }

    return intersectedIds;
  }

  
}
