/*
 * Handles a WFS LockFeature request. execute reads the request's Lock entries and takes the cache
 * manager's writer lock on each feature type, in the order GetFeatureProcess.sortFeatureTypes
 * returns. It then locks matching rows through WFSProcessor.lockRowsById, releases the writer
 * locks in a finally block, and stores the filled LockFeatureResponse in the WFSResult. The lock
 * action picks one of two branches: one maps every failure to WFS-1029, and the other first
 * fetches a lock token from the database and maps failures to WFS-1027 or WFS-1028.
 * lockRowsOneByOneInternal locks rows one at a time, each pass running a single-row "select ...
 * for update" that leaves out ids already locked. createExclusiveClauseParam builds the database
 * array of those ids that each pass binds.
 */
package oracle.spatial.wfs;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/** This class processes an LockFeature request.
 */

public class LockFeature {
    /**
     * Request being served; execute casts its getRequest() to LockFeatureRequest, and its cache
     * manager supplies the writer locks and feature-type metadata.
     */
    protected WFSRequest input = null;
    /**
     * Connection used for the token call and passed to every row-locking call; nothing in this
     * class closes it.
     */
    protected java.sql.Connection conn = null;
    /**
     * Receives the response and its result type at the end of execute.
     */
    protected WFSResult wfsResult = null;
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.LockFeature");

    // Constructor/s
    public LockFeature(WFSRequest input, java.sql.Connection conn, WFSResult wfsResult) throws WFSException {

        // Stores the three references as given; nothing is checked or opened until execute runs.
        this.input = input;
        this.conn = conn;
        this.wfsResult = wfsResult;
    }

    /**
     * Each Lock is handed to WFSProcessor.lockRowsById with the same response object, so the
     * response collects the work for all locks. Every failure is passed to
     * WFSProcessor.throwWFSException with the request and an error code.
     */
    public void execute()
            throws java.sql.SQLException, oracle.xml.parser.v2.XSLException,
            RuntimeException, WFSException, Exception {
        
        // Get the request and its components
        LockFeatureRequest lockFeatureRequest = (LockFeatureRequest)this.input.getRequest();
        ArrayList locks = lockFeatureRequest.getLocks();
        LockFeatureResponse lockFeatureResponse = new LockFeatureResponse();

        // Lock featuretypes Mutexs getFeatureType in alphabetical order
        String[] featureTypeTables = GetFeatureProcess.sortFeatureTypes(LockFeature.getLockFeatureTypes(locks));
        // Every request takes its writer locks in one sorted order, so two requests on overlapping
        // feature types cannot each hold a lock the other is waiting for.
        for (int i=0;i<featureTypeTables.length;i++) {
            this.input.getCacheManager().writerDataLock((String)featureTypeTables[i]);
        }
        
        // processOneByOne
        String processOneByOne = null;
        String val = lockFeatureRequest.getLockAction();
        // A missing lock action and "ALL" both choose the first branch; any other value chooses
        // the all-or-nothing branch, and because equals is case-sensitive that includes "all".
        if(val == null)
            processOneByOne = "Y";
        else {
            if(val.equals("ALL"))
                processOneByOne = "Y";
            else 
                processOneByOne = "N";
        }
        
        // If processOneByOne, lock all locks
        if(processOneByOne.equals("Y")) 
        {
            // The finally block releases every writer lock taken above, even when a lock fails
            // partway through the list.
            try
            {
            if (locks != null) 
            {
                            
                for (int i = 0; i < locks.size(); i++)                
                {     
                    boolean isMTableView=false;
                    // MultipleTypenames
                if ( ((Lock)locks.get(i)).getTypeName() != null && ((Lock)locks.get(i)).getTypeNames().size() > 1)
                {
                    // This route is taken only when getTypeName() is non-null and getTypeNames()
                    // holds more than one name; every other lock goes to lockRowsById below.
                    LockFeature.processLockMT(((Lock)locks.get(i)), conn, lockFeatureResponse, input, i);
                }
                else 
                {                
                    String typeName = ((Lock)locks.get(i)).getTypeName();  
                    // The cache manager's isMTableViewFeatureType answer for this type is passed
                    // through as the last argument of lockRowsById.
                    if(this.input.getCacheManager().isMTableViewFeatureType(typeName)) isMTableView = true;
                    
                    try
                    {
                        // The two calls differ only in the fifth argument, which is true for the
                        // first lock in the list and false for all later ones.
                        if (i == 0)
                            WFSProcessor.lockRowsById(
                                    ((Lock)locks.get(i)), 
                                    this.conn,
                                    lockFeatureResponse,
                                    this.input,
                                    true,
                                    ((Lock)locks.get(i)).getIndexViewJoin(),
                                    ((Lock)locks.get(i)).getIndexInfo(),
                                    isMTableView);
                        else
                            WFSProcessor.lockRowsById(
                                    ((Lock)locks.get(i)), 
                                    this.conn,
                                    lockFeatureResponse,
                                    this.input,
                                    false,
                                    ((Lock)locks.get(i)).getIndexViewJoin(),
                                    ((Lock)locks.get(i)).getIndexInfo(),
                                    isMTableView);
                    }
                    catch (java.sql.SQLException ex)
                    {
                        // Each handler logs the exception and copies the failing lock's handle
                        // onto the request before passing the exception on with WFS-1029. The four
                        // handlers differ only in the exception type they catch.
                        logger.error(ex);
                        ((LockFeatureRequest)this.input.getRequest()).setHandle(((Lock)locks.get(i)).getHandle());
                        WFSProcessor.throwWFSException(this.input, "WFS-1029", ex);
                    }
                    catch (oracle.spatial.geometry.DataException ex)
                    {
                        logger.error(ex);
                        ((LockFeatureRequest)this.input.getRequest()).setHandle(((Lock)locks.get(i)).getHandle());
                        WFSProcessor.throwWFSException(this.input, "WFS-1029", ex);
                    }
                    catch (CacheException ex)
                    {
                        logger.error(ex);
                        ((LockFeatureRequest)this.input.getRequest()).setHandle(((Lock)locks.get(i)).getHandle());
                        WFSProcessor.throwWFSException(this.input, "WFS-1029", ex);
                    }
                    catch (Exception ex)
                    {
                        logger.error(ex);
                        ((LockFeatureRequest)this.input.getRequest()).setHandle(((Lock)locks.get(i)).getHandle());
                        WFSProcessor.throwWFSException(this.input, "WFS-1029", ex);
                    }
                } //END Single typenames
                } // end for
            }
            }
            finally
            {
                // Releases the same names that were locked before the branch.
                for (int i=0;i<featureTypeTables.length;i++) {
                    this.input.getCacheManager().writerDataUnLock((String)featureTypeTables[i]);
                }
            }
        }
        // Process all-or-nothing
        else {
            // Verify exclusive locks and save locked rows. 
            try {
            if (locks != null) 
            {
                // Unlike the first branch, failures here are not logged and the lock's handle is
                // not copied onto the request.
                for (int i = 0; i < locks.size(); i++)                
                {
                    
                    boolean isMTableView=false;
                    String typeName2 = ((Lock)locks.get(i)).getTypeName();
                    if(this.input.getCacheManager().isMTableViewFeatureType(typeName2)) isMTableView = true;
                    
                    try
                    {
                        // MultipleTypeNames
                        if (((Lock)locks.get(i)).getTypeName() != null && ((Lock)locks.get(i)).getTypeNames().size() > 1)
                        {
                            LockFeature.processLockMT(((Lock)locks.get(i)), conn, lockFeatureResponse, input, i);
                        }
                        else 
                        {                


                            // The lock id is fetched once, while the first lock is handled and
                            // before any of its rows are locked; later locks do not request
                            // another id.
                            if (i == 0 )
                            {
                                // cstmt stays null when prepareCall fails, which the finally block
                                // checks before closing it.
                                OracleCallableStatement cstmt = null;
                                String statement = null;
                                try
                                {
                                    // MDSYS.SDO_WFS_LOCK.generateTokenId returns the id through a
                                    // VARCHAR out parameter at position 1, which becomes the
                                    // response's lock id.
                                    statement = "begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;";  //$NON-NLS-1$
                                    cstmt = (OracleCallableStatement)this.conn.prepareCall(statement); 

                                    cstmt.registerOutParameter(1, Types.VARCHAR);
                                    cstmt.execute();
                                    lockFeatureResponse.setLockId(cstmt.getString(1));
                                }
                                catch(java.sql.SQLException e) 
                                {
                                    throw e;
                                }
                                finally
                                {
                                    if (cstmt != null)
                                        cstmt.close();
                                    // Runs whether or not the call succeeded, after the statement
                                    // is closed.
                                    WFSUtil.clearPreparedCallableStatementsfromWLS(this.conn, statement, false);
                                }    
                            } //end if (i == 0 )                           
                            // lock rows for this object/s
                            WFSProcessor.lockRowsById(
                                    ((Lock)locks.get(i)), 
                                    this.conn,
                                    lockFeatureResponse,
                                    this.input,
                                    false,
                                    ((Lock)locks.get(i)).getIndexViewJoin(),
                                    ((Lock)locks.get(i)).getIndexInfo(),
                                    isMTableView);
                        } // END Single typename
                    }
                    catch (java.sql.SQLException e) 
                    {
                        // Database errors map to WFS-1027; data, cache and any other errors map to
                        // WFS-1028.
                        WFSProcessor.throwWFSException(this.input, "WFS-1027", e);
                    }
                    catch (oracle.spatial.geometry.DataException e) 
                    {
                        WFSProcessor.throwWFSException(this.input, "WFS-1028", e);
                    }
                    catch (CacheException e) 
                    {
                        WFSProcessor.throwWFSException(this.input, "WFS-1028", e);
                    }
                    catch (Exception e)
                    {
                        WFSProcessor.throwWFSException(this.input, "WFS-1028", e);
                    }
                }             
            } 
            }
            finally {
                for (int i=0;i<featureTypeTables.length;i++) {
                    this.input.getCacheManager().writerDataUnLock((String)featureTypeTables[i]);
                }
            } 
        }
        // Reached only when no exception escapes the chosen branch, so a failed request leaves
        // wfsResult as it was.
        this.wfsResult.setType(5);
        this.wfsResult.setResult(lockFeatureResponse);
    }

    /**
     * Collects getTypeName() of each lock in list order for the writer-lock step in execute,
     * keeping duplicates and nulls; locks must be non-null because its size is read.
     */
    protected static Vector getLockFeatureTypes(ArrayList locks) {
         Vector result = new Vector();          
         for (int i = 0; i < locks.size(); i++)
            result.add(((Lock)locks.get(i)).getTypeName());
         return result;  
    }
    
    // Locks with multiple type names are not processed
    protected static void processLockMT(Lock currentLock, java.sql.Connection conn, LockFeatureResponse lockFeatureResponse, WFSRequest input2, int i)
    {                    
        
    }
    
    /**
     * Locks matching rows of featureType one at a time. Each pass selects at most one row "for
     * update", leaving out ids already in processedLockFids, and asks WFSProcessor to lock it. A
     * locked row's id goes to processedLockFids and its values to results. A row that is returned
     * but not locked, or whose locking throws, goes to missingFids. Passes go on until maxFeatures
     * ids are locked, or with no limit when maxFeatures is -1 or lower, and stop early when a pass
     * returns no row. With lockAction "N" and a non-null response, both id lists are then written
     * into the response.
     */
    static void lockRowsOneByOneInternal(boolean allFields,
        Node filter,
        java.sql.Connection conn,
            WFSRequest input,
            String featureType,
            ArrayList scopedNSList,
        int maxFeatures,
        ArrayList processedLockFids,
        ArrayList missingFids,
        Query currentQuery,
        Lock currentLock,
        UpdateRequest currentUpdate,
        DeleteRequest currentDelete,
        String[] spatialColumns,
        int numTransactions, 
        String lockAction,
        ArrayList results,
        boolean isMTableViewFT,
        ArrayList xmlTableNodes,
        boolean isMTableView,
        LockFeatureResponse lockFeatureResponse) 
        throws java.sql.SQLException, oracle.spatial.geometry.DataException,
               CacheException, WFSException
    {
        int rsCount=0;
        // The alias t qualifies every key column, both in the select list and in the column string
        // given to notInArray.
        String fromAlias = "t";
        ArrayList whereParams = new ArrayList(); 
        // generateWhereClause appends the filter's bind values to whereParams in the order of
        // their placeholders; a null clause is treated below as having no filter condition.
        String whereClause = input.getCacheManager().generateWhereClause(
                conn,filter, featureType, fromAlias, scopedNSList, 
                whereParams, input.getScopedNSList(),isMTableViewFT,xmlTableNodes,null);
        

        String orderClause=null;
        whereParams.add(null); // position in array to exclusive clause
        // The reserved slot sits after the filter binds and before any order-clause binds, which
        // is where notInArray(?,?) falls in the SQL. For example, with two filter binds
        // exclusivePos is 2 and orderPos is 3.
        int exclusivePos = whereParams.size()-1;
        int orderPos = exclusivePos+1; // Save Position in list

        // Without a query there is no order clause, so no binds follow the reserved slot.
        if (currentQuery!=null) {
            orderClause = input.getCacheManager().generateOrderClause(conn, currentQuery,
                    featureType, fromAlias, scopedNSList, whereParams, input.getScopedNSList(), currentQuery.getIndexViewJoin(), 
                    currentQuery.getIndexInfo());
        }
        
        String featureTable = input.getCacheManager().getFeatureTableName(featureType);
        
        
        String fieldsClause=null;
        String primaryKeyClause=" select ";//primary key with alias
        // The feature type's entry in the cache's feature-type table gives its primary-key columns
        // as one string, split below by CacheConstants.PK_SEPARATOR.
        String primaryKeyColumns = (String)((Hashtable)input.getCacheManager().getFeatureTypeTable().get(featureType)).get(WFSConstants.PRIMARY_KEY);
            
        // The primary key columns are read only once, on the first pass of the loop
        StringTokenizer parser = new StringTokenizer(primaryKeyColumns, CacheConstants.PK_SEPARATOR);
        // Stays true until a key column is read, so with at least one key column it is false in
        // every call to WFSProcessor below.
        boolean firstPK = true;
        // The filter clause alone; the where clause of each pass is rebuilt from it.
        String filterWhereClause = whereClause;
        // True once the two notInArray binds have been inserted into whereParams.
        boolean exclusiveParamsAdded = false;
        // The id-column string of notInArray, built on the first pass with the select list.
        String fid = "";
        
        // Key column names, filled on the first pass and given to processResultSetContent on every
        // pass.
        ArrayList actualpk = new ArrayList();
        
        // rsCount == 0 lets the first pass run. A pass whose query returns no row ends the loop.
        while(processedLockFids.size() != maxFeatures || maxFeatures <= -1 || rsCount == 0) {
            
            // A worked run of the loop test: with maxFeatures 2, the first pass locks a row (1 !=
            // 2, so the loop goes on) and the second pass locks another; then 2 != 2 is false and
            // rsCount is 1, so the loop ends. Only on the first pass does allFields select every
            // column with *, and the key columns are then kept out of the select list.
            if(allFields && firstPK) primaryKeyClause += " * ";
            // The tokenizer is read to its end on the first pass, and later passes reuse the
            // select list and fid built then. For example, key columns A and B give " select t.A,
            // t.B" and fid "t.A" + PK_SEPARATOR_VAL + "t.B".
            while (parser.hasMoreTokens())
            {
                String pkColumn = parser.nextToken();
                if (!firstPK)
                {
                    if(!allFields) primaryKeyClause += ", ";
                    fid += CacheConstants.PK_SEPARATOR_VAL + fromAlias+"."+pkColumn;
                }
                else    
                    fid = fromAlias+"."+pkColumn;
                
                if(!allFields)
                    primaryKeyClause += fromAlias+"."+pkColumn;

                firstPK = false;                              
                actualpk.add(pkColumn);                      
            }
            fieldsClause = primaryKeyClause + " from " + featureTable+" "+fromAlias;
            // For types flagged isMTableViewFT, the cache manager's XML table clause is added to
            // the from list under the alias v.
            if(isMTableViewFT)
            {
                fieldsClause += " , ";
                fieldsClause += input.getCacheManager().generateXMLTableClause(featureType,xmlTableNodes);
                fieldsClause += " v ";                
            }
                        
                whereClause = filterWhereClause;
                if (processedLockFids.size() > 0)
                {
                    // The where clause is rebuilt from the filter clause on every pass, so
                    // "rownum < 2" and the notInArray test appear only once.
                    if(whereClause == null)
                        whereClause = "";
                    else
                        whereClause = whereClause + " and ";
                    // Add a rownum < 2 to limit the return records to just one record.
                    whereClause = whereClause + " rownum < 2 ";
                    // add:
                    // and not in clause (mdmdys.sdo_wfs_process.notInArray('pk1,pk2,pk3','CIU.FID,PORTAL.ID,AGUACA.DID') = 1")    
                    whereClause = whereClause + " and mdsys.sdo_wfs_process.notInArray(?,?) = 1";
                    
                    // Uses the exclusiveParamsAdded flag to decide whether the two notInArray binds
                    // are already in the list. When they are, both are removed and reinserted so
                    // the id array reflects the ids locked so far.
                    if (!exclusiveParamsAdded)
                    {
                        // Drop the reserved slot if it is still in the list.
                        if (whereParams.size() > exclusivePos && whereParams.get(exclusivePos) == null)
                            whereParams.remove(exclusivePos);
                        // The column string goes into the reserved slot and the id array goes
                        // right after it, so both notInArray binds stay between the filter binds
                        // and the order binds.
                        CacheItem item = new CacheItem();
                        item.setContent(fid);
                        item.setType(Types.VARCHAR);
                        whereParams.add(exclusivePos, item);
                        orderPos = exclusivePos + 1;
                        
                        // The array is built from processedLockFids, so it carries every id locked
                        // before this pass.
                        whereParams.add(orderPos, createExclusiveClauseParam(processedLockFids, conn));
                        firstPK = false;
                        exclusiveParamsAdded = true;
                    }
                    else
                    {
                        // find the place where the array with the used pk's is added
                        whereParams.remove(orderPos);
                        
                        // The id array has been removed at orderPos; the column string is removed
                        // next at exclusivePos, so both indexes still point at the old positions.
                        whereParams.remove(exclusivePos);
                        
                        CacheItem item = new CacheItem();
                        item.setContent(fid);
                        item.setType(Types.VARCHAR);
                        whereParams.add(exclusivePos, item);
                        orderPos = exclusivePos + 1;
                        
                        // The new array also holds the id locked on the previous pass, which keeps
                        // that row out of this pass's result.
                        whereParams.add(orderPos, createExclusiveClauseParam(processedLockFids, conn));
                    } 
                }
                else
                {
                    // While nothing has been locked the query has no exclusion, so the reserved
                    // slot is removed to keep the number of binds equal to the number of
                    // placeholders.
                    if(whereClause == null)
                        whereClause = "";
                    else
                        whereClause = whereClause + " and ";
                    // Add a rownum < 2 to limit the return records to just one record.
                    whereClause = whereClause + " rownum < 2 ";
                    
                    // Remove the exclusive clause placeholder
                    whereParams.remove(exclusivePos);                
                }
                
                // whereClause is never null here, because both branches set it to at least the
                // rownum test.
                if(whereClause != null)
                    fieldsClause = fieldsClause + " where " + whereClause ;
                    
                if(orderClause != null)
                        fieldsClause = fieldsClause + orderClause ;
                    
                
                // lockStatement holds the full locking statement; primaryKeyClause keeps only the
                // select list, so each pass builds its statement afresh.
                String lockStatement = fieldsClause + " for update ";
                
                // processResultSetContent puts row id strings in rowPointers and Hashtables of row
                // values in rows.
                ArrayList rowPointers = new ArrayList();
                ArrayList rows = new ArrayList();
                
                // Process the result set of the query.
                boolean validRow = true;
                
                ARRAY[] arrGeom = null;
                try 
                {
                    // Runs lockStatement with whereParams bound in list order; the geometry arrays
                    // it returns are handed to the row-locking call below.
                    arrGeom = WFSProcessor.processResultSetContent(
                        conn, 
                        input, 
                        rowPointers, 
                        rows, 
                        allFields, 
                        lockStatement, 
                        whereParams, 
                        actualpk,
                        featureType);
                    rsCount = rowPointers.size();
                    // No further matching row: the loop ends.
                    if (rsCount == 0) break;
                }
                catch(SQLException e)
                {
                    // We consider the row invalid, if the query threw an
                    // exception
                    validRow = false;
                }

                // We need a placeholder to stick the pk selected by this 
                // pass in the process to the ones that have been selected previously
                ArrayList pkStringSingle = new ArrayList();
                // Both lists are fresh for each pass; a non-empty pkStringSingle after the call
                // below is what marks this pass's row as locked.
                ArrayList rowHashesSingle = new ArrayList();

                if(validRow)
                {
                    try                    
                    {
                    // Both paths take the same leading arguments, and only the plain path also
                    // receives isMTableViewFT and xmlTableNodes.
                    if (isMTableView)
                    { 
                        WFSProcessor.lockRowsByIdMTableInternal(allFields,
                                                          filter,
                                                          conn,
                                                          input,
                                                          firstPK,
                                                          featureType,
                                                          scopedNSList,
                                                          maxFeatures,
                                                          pkStringSingle,
                                                          rowHashesSingle,
                                                          currentQuery,
                                                          currentLock,
                                                          currentUpdate,
                                                          currentDelete,
                                                          spatialColumns,
                                                          numTransactions,
                                                          lockAction,
                                                          results,
                                                          false,
                                                          arrGeom);
                        
                    }
                    else
                    {
                        WFSProcessor.lockRowsByIdInternal(allFields,
                                                          filter,
                                                          conn,
                                                          input,
                                                          firstPK,
                                                          featureType,
                                                          scopedNSList,
                                                          maxFeatures,
                                                          pkStringSingle,
                                                          rowHashesSingle,
                                                          currentQuery,
                                                          currentLock,
                                                          currentUpdate,
                                                          currentDelete,
                                                          spatialColumns,
                                                          numTransactions,
                                                          lockAction,
                                                          results,
                                                          false,
                                                          arrGeom, isMTableViewFT, xmlTableNodes);
                        
                    }
                    }
                    // If any execption, for any statement, we consider the row invalid
                    catch (Exception e)
                    {
                        validRow = false;
                    }                    
                }

                if(validRow)
                {
                    // If the lock succeeded, we add the row to the return values
                    if(pkStringSingle.size() > 0)
                    {
                        // Only index 0 is read, because the rownum < 2 test limits each query to
                        // one row.
                        processedLockFids.add((String)rowPointers.get(0));
                        results.add(((Hashtable)rows.get(0)));
                    }
                    else
                        // The row was not locked
                        missingFids.add((String)rowPointers.get(0));
                }
                else if(rowPointers.size() > 0)
                    // The row is invalid
                    missingFids.add((String)rowPointers.get(0));
                    
                // The record is invalid if the query or the lock of the row failed
                if(!validRow)                    
                {
                    if(orderClause != null) WFSProcessor.throwWFSException(input, "WFS-????", null);
                    // A failed query returned no row, so a further pass would repeat it.
                    if(rowPointers.size() == 0) break;
                }               
                        
            // This is the end of while loop
            }
        
            if(processedLockFids.size() < maxFeatures && missingFids.size()>1)        
                WFSProcessor.throwWFSException(input, "WFS-????", null);			
            		
        
            
            // first processed, then missing
            if(lockFeatureResponse != null && lockAction.equals("N"))
            {
                // For example, with processedLockFids A and B and missingFids C, the response gets
                // ogc:FeatureId children with fid A and fid B under wfs:FeaturesLocked, and fid C
                // under wfs:FeaturesNotLocked.
                for(int i = 0; i < processedLockFids.size(); i++)
                {           
                    String aid=(String)processedLockFids.get(i);  

                    // The element the response already holds is reused, and a new one is created
                    // only when it returns null, so each id adds a child to the same element.
                    XMLElement fidProc = (XMLElement)lockFeatureResponse.getFeatureLocked();
                    
                    if(fidProc == null)
			fidProc = (XMLElement) lockFeatureResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:FeaturesLocked");
                    lockFeatureResponse.setFeatureLocked(fidProc);
                    XMLElement node = (XMLElement)lockFeatureResponse.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                    fidProc.appendChild(node);                      
                    node.setAttribute("fid", aid);   
                }
               
                // Missing ids are written after the locked ids, in the order they were recorded.
                for(int i = 0; i < missingFids.size(); i++)
                {           
                    String aid=(String)missingFids.get(i);  

                    XMLElement fidProc = (XMLElement)lockFeatureResponse.getFeatureNotLocked();
                    
                    if(fidProc == null)
			fidProc = (XMLElement) lockFeatureResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:FeaturesNotLocked");
                    lockFeatureResponse.setFeatureNotLocked(fidProc);
                    XMLElement node = (XMLElement)lockFeatureResponse.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                    fidProc.appendChild(node);                      
                    node.setAttribute("fid", aid);   
                }
            }  //  endif ( lockFeatureResponse != null)

    }
    
    /**
     * Wraps the id strings in an Oracle ARRAY of the database type MDSYS.ROWPOINTERLIST, each
     * element a CHAR in the default character set, and returns it as a CacheItem typed Types.ARRAY
     * for binding. An empty list gives a zero-length array. The type descriptor is looked up
     * through conn, and an SQLException from that lookup or from building the array is passed to
     * the caller.
     */
    static CacheItem createExclusiveClauseParam( ArrayList ids, java.sql.Connection conn )
        throws SQLException
    {
        /* create the ARRAY pass in the query parameters as exclusive clause */
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);
        Datum[] sdata = new Datum[ids.size()]; 
        for (int i=0;i<ids.size();i++)
        {
            sdata[i] = new CHAR((String)ids.get(i), CHAR.DEFAULT_CHARSET);
        }
        
        /* Create array from descriptor */
        ARRAY evArray = new ARRAY(desc, conn, sdata);
        
        CacheItem result = new CacheItem();
        result.setType( Types.ARRAY);
        result.setContent(evArray);
        return result;
    }    
    
}
