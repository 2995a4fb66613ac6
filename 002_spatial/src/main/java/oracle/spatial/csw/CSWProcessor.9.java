package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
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

/**
 * CSWProcessor is the utility class that processes the CSW commands.
 * It works with instances of CSWRequest and CSWResult.
 */

public class CSWProcessor {

  static Logger logger   = Logger.getLogger( "oracle.spatial.csw.CSWProcessor" );

  /**
   * Pads 0 to 9 with one leading zero, so 7 gives "07". Negative numbers and numbers of 100 or
   * more are returned unchanged.
   */
  private static String twoDigit( int num ) {
    if ( num >= 0 && num < 10 ) {
      return "0" + String.valueOf( num );
    }
    else {
      return String.valueOf( num );
    }
  }

  /**
   * Formats the given calendar as an ISO date-time string ending in "Z".
   */
  public static String getIsoDate( Calendar cal ) {
    StringBuffer isoTime = new StringBuffer();

    // Calendar.MONTH is zero-based, so January (0) prints as "01". The fields are read in the
    // calendar's own time zone, and the trailing Z is appended without any conversion.
    isoTime.append( cal.get( Calendar.YEAR ) )
           .append( "-" )
           .append( twoDigit( ( cal.get( Calendar.MONTH ) + 1 ) ) )
           .append( "-" )
           .append( twoDigit( cal.get( Calendar.DAY_OF_MONTH ) ) )
           .append( "T" )
           .append( twoDigit( cal.get( Calendar.HOUR_OF_DAY ) ) )
           .append( ":" )
           .append( twoDigit( cal.get( Calendar.MINUTE ) ) )
           .append( ":" )
           .append( twoDigit( cal.get( Calendar.SECOND ) ) )
           .append( "." )
           .append( twoDigit( cal.get( Calendar.MILLISECOND ) / 10 ) )
           .append( "Z" );

    return isoTime.toString();
  }
  
 static void processDeleteCached(Connection conn, DeleteRequest delreq,
		       CSWRequest csReq, CSWResult cswRes, ArrayList transResult) throws CSWException{

   TransactionResponse tres = (TransactionResponse)cswRes.getResult();
   TransactionRequest tRESReq = (TransactionRequest)csReq.getRequest();
  
   String dbDeleteCommand =null;
   OraclePreparedStatement pst_del = null;
   DBOperationMetaData tmOpData=  null;
   ArrayList newtrgtableEntries=null;
   OracleResultSet rset_temp = null;
   String qry_roi = null;
   
   ArrayList tempmetadata = new ArrayList();
   String resultcrit = "";
   
  String lr_qry = null;
  String rtNSUrl = "";
  String rtName = "";
  
  ArrayList roots_list = tRESReq.getRootAttrs();

  try{
  	rtNSUrl = CSWProcessor.getNsUrlSegment(delreq.getTypeName());
    rtName = CSWProcessor.getNameSegment(delreq.getTypeName());
    logger.finest(" Begin processDelete ");
    logger.finest(" rtNSUrl: " + rtNSUrl + " rtName: " + rtName);

    // RET TABLE NAME FOR THIS RESOURCE TYPE
    String tgtTab = oracle.spatial.util.Util.checkSQLName( (String)((Hashtable)csReq.getCSWCacheManager().getTypeInfo()
										      .get ( rtNSUrl + CacheConstants.NS_SEP + rtName ))
								     .get( CSWConstants.DATAPOINTER ),CacheConstants.ObjNameMaxLen);
    
    
    ArrayList csWhereBindParams = new ArrayList();
    String csWhereClause = generateWhereClause( conn, 
												delreq.getFilter(), 
							       rtNSUrl 
								   + CacheConstants.NS_SEP + rtName,
							       "t", 
							       roots_list, 
							       csWhereBindParams, 
							       csReq, 
							       delreq.getIndexViewJoin(),
							       delreq.getIndexInfo(),
								   delreq.getSpatialCollInfo());
      
   ArrayList bindParamsForCSWJoin = new ArrayList();
	
	if(csWhereClause != null){
	if(!delreq.getIndexViewJoin()){
		if(delreq.getSpatialCollInfo(rtNSUrl 
								   + CacheConstants.NS_SEP + rtName) == null){
		    // Element 0 of the result replaces the where clause and is appended after the table
		    // alias with no WHERE keyword added here; element 1 becomes the bind list stored with
		    // the operation metadata. bindParamsForCSWJoin is filled by this call, and it, not
		    // csWhereBindParams, is bound to the delete.
		    Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
			csWhereClause = (String)cswWhereClParams[0];
			newtrgtableEntries = (ArrayList)cswWhereClParams[1];
			dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
		else{
			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + delreq.getSpatialCollInfo(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
		  csWhereClause = (String)cswWhereClParams[0];
		  newtrgtableEntries = (ArrayList)cswWhereClParams[1];
		  dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
    }
    else{
		if(delreq.getSpatialCollInfo(rtNSUrl 
								   + CacheConstants.NS_SEP + rtName) == null){

			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
		  csWhereClause = (String)cswWhereClParams[0];
		  newtrgtableEntries = (ArrayList)cswWhereClParams[1];
		  dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
		else{
			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v, " + delreq.getSpatialCollInfo(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "   where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
			csWhereClause = (String)cswWhereClParams[0];
			newtrgtableEntries = (ArrayList)cswWhereClParams[1];
			dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
    }
   }
   else{
	dbDeleteCommand = "DELETE FROM " + tgtTab + " t  ";
	lr_qry = "select distinct(t.recordId) from " + tgtTab + " t";
	// The record ids are read before the delete runs, while the rows still exist; with no filter
	// this is every record in the table.
	newtrgtableEntries = CSWProcessor.genRowIds(lr_qry , conn, csWhereBindParams, csReq);			
   }	

   logger.finest(" dbDeleteCommand : " + dbDeleteCommand);   

    int delRes = 0;
	
	// The delete runs when there was no filter (null clause deletes every row) or when the
	// rewritten clause is non-empty; an empty rewritten clause skips all database work and reports
	// a delete count of 0.
	if(csWhereClause == null || (!csWhereClause.equals(""))){

		try{
			pst_del = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);	

			// Binding where clause parameters
					CSWProcessor.bindInputParams(conn,pst_del, bindParamsForCSWJoin);
					
					logger.finest("DB Command: " + dbDeleteCommand);
					WSProperties.logBindParams(logger, bindParamsForCSWJoin);
					pst_del.executeUpdate();	
		}finally {
		    if ( pst_del != null ){
		      pst_del.close();
		    }
                    Util.WLSClearStatement(conn, dbDeleteCommand, true);
		}

		// rowids of the deleted records, collected in the temporary trigger table
		try{
			// This read must come after the delete and before the temporary table is cleared
			// below, or no rowids are seen.
			qry_roi = "select r from mdsys.csw_trg_table_temp$ ";	
	        pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
			logger.finest("DB Command: " + qry_roi);	
			rset_temp = (OracleResultSet)pst_del.executeQuery();
			while (rset_temp.next()){
				    if(rset_temp.getROWID(1) != null){
					    CacheItem cItem = new CacheItem();
				  		cItem.setType(12);
				  		cItem.setContent(rset_temp.getROWID(1).stringValue());
				    	tempmetadata.add(cItem);
	
						// One "t.rowid = ?" term per non-null rowid, joined by "or", in the same
						// order as the CacheItems in tempmetadata. Two rowids give " t.rowid = ?
						// or t.rowid = ?"; none leaves the criteria empty.
						if( resultcrit.equals(""))
						{
							resultcrit =  resultcrit + " t.rowid = ?";
						}else
						{
							resultcrit =  resultcrit + " or t.rowid = ?";
						}
					}	
			}
	  
		}finally {
				if ( rset_temp != null )
					rset_temp.close();
		
				if ( pst_del != null )
				  pst_del.close();

				Util.WLSClearStatement(conn, qry_roi, true);
		}

	  // the delete count is the number of rows cleared from the temporary table
	  try{
		// Clearing also leaves the temporary table empty for the next operation in this session.
		qry_roi = "delete from mdsys.csw_trg_table_temp$ ";	
		pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
		logger.finest("DB Command: " + qry_roi);	
		delRes = pst_del.executeUpdate();
	  }finally{
	  
	    if ( pst_del != null )
		 	pst_del.close();
		
		Util.WLSClearStatement(conn, qry_roi, true);
	  }
	}	
	tres.setStatusSuccess(true);
	tres.setDeleteCount(delRes);
	tmOpData = new DBOperationMetaData();

	tmOpData.setOpType(3);
	tmOpData.setRecordTypeNameNS(rtNSUrl);
	tmOpData.setRecordTypeName((String)rtName);
	tmOpData.setSelectCriteria(resultcrit);
	tmOpData.setBindParams(newtrgtableEntries);

   //store the DBOperationMetaData
   transResult.add(tmOpData);

	}
	catch(SQLException sqle){
		// The response is marked failed with the request handle as locator before the exception is
		// thrown; nothing is added to transResult on failure.
		logger.error(sqle); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(sqle.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", sqle);
	}
	catch(DataException de){
		logger.error(de); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(de.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", de);
	}
}
  
   /**
    * Same delete as processDeleteCached, but no rowids or DBOperationMetaData are collected; the
    * temporary table is still cleared so its row count becomes the delete count.
    */
   static void processDeleteNonCached(Connection conn, DeleteRequest delreq,
		    CSWRequest csReq,  CSWResult cswRes, ArrayList transResult) throws CSWException {
	TransactionResponse tres = (TransactionResponse)cswRes.getResult();	
	TransactionRequest tRESReq = (TransactionRequest)csReq.getRequest();

	String dbDeleteCommand =null;
	OraclePreparedStatement pst_del = null;
	
	String qry_roi = null;
  
	String rtNSUrl = "";
	String rtName = "";
  
	ArrayList roots_list = tRESReq.getRootAttrs();
	
	try{
		rtNSUrl = CSWProcessor.getNsUrlSegment(delreq.getTypeName());
		rtName = CSWProcessor.getNameSegment(delreq.getTypeName());
		logger.finest(" Begin processDelete ");
		logger.finest(" rtNSUrl: " + rtNSUrl + " rtName: " + rtName);
		// RET TABLE NAME FOR THIS RESOURCE TYPE
		String tgtTab = oracle.spatial.util.Util.checkSQLName( (String)((Hashtable)csReq.getCSWCacheManager().getTypeInfo()
											  .get ( rtNSUrl + CacheConstants.NS_SEP + rtName ))
									 .get( CSWConstants.DATAPOINTER ),CacheConstants.ObjNameMaxLen);
		ArrayList csWhereBindParams = new ArrayList();
		String csWhereClause = generateWhereClause( conn, 
												delreq.getFilter(), 
								    rtNSUrl 
									+ CacheConstants.NS_SEP + rtName,
								    "t", 
								    roots_list, 
								    csWhereBindParams, 
								    csReq, 
								    delreq.getIndexViewJoin(),
								    delreq.getIndexInfo(),
									delreq.getSpatialCollInfo() );
  
		ArrayList bindParamsForCSWJoin = new ArrayList();
	
		if(csWhereClause != null){
			if(!delreq.getIndexViewJoin()){
				if(delreq.getSpatialCollInfo(rtNSUrl 
									   + CacheConstants.NS_SEP + rtName) == null){

					Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
					csWhereClause = (String)cswWhereClParams[0];
					dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
				}
				else{
					Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + delreq.getSpatialCollInfo(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
					csWhereClause = (String)cswWhereClParams[0];
					dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
				}
			}
		else{
			if(delreq.getSpatialCollInfo(rtNSUrl 
									   + CacheConstants.NS_SEP + rtName) == null){
						Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
											+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
				csWhereClause = (String)cswWhereClParams[0];
				dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
			}
			else{
				Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v, " + delreq.getSpatialCollInfo(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "   where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
				csWhereClause = (String)cswWhereClParams[0];
				dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
			}
		}
	}
	else{
		dbDeleteCommand = "DELETE FROM " + tgtTab + " t  ";
	}	
  
	int delRes = 0;
	
	if(csWhereClause == null || (!csWhereClause.equals(""))){
		try{
			pst_del = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);	
								
			// Binding where clause parameters
			CSWProcessor.bindInputParams(conn,pst_del, bindParamsForCSWJoin);
					
			logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
			logger.finest("DB Command: " + dbDeleteCommand);
			WSProperties.logBindParams(logger, bindParamsForCSWJoin);
			pst_del.executeUpdate();	
					
		} finally {
			if ( pst_del != null ){
				pst_del.close();
			}
			Util.WLSClearStatement(conn, dbDeleteCommand, true);
		}

		// the delete count is the number of rows cleared from the temporary table
		try{
			qry_roi = "delete from mdsys.csw_trg_table_temp$ ";	
			pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
			logger.finest("DB Command: " + qry_roi);	
			delRes = pst_del.executeUpdate();
		}finally{
		  
			if ( pst_del != null )
				pst_del.close();
			
			Util.WLSClearStatement(conn, qry_roi, true);
		}
	}	
	tres.setStatusSuccess(true);
	tres.setDeleteCount(delRes);
		   
	}
	catch(SQLException sqle){
		logger.error(sqle); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(sqle.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", sqle);
	}
	catch(DataException de){
		logger.error(de); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(de.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", de);
	}
}

static void populateResultSet(String reqId, CSWResultSetCache rscache, OracleResultSet rset)throws SQLException {
	populateResultSet(reqId,rscache,rset,-1);
}

static void populateResultSet(String reqId, CSWResultSetCache rscache, OracleResultSet rset, int userExpTime)throws SQLException {

	logger.finest("Inside populateResultSet ");
	
	ArrayList rsetArray = new ArrayList();
	ArrayList rsetDocsType = new ArrayList();

	while (rset.next()){
    	// Column 1 must hold the XML record and column 2 its type name; the two lists stay
    	// parallel by index.
    	XMLType xml = XMLType.createXML(rset.getOPAQUE(1));
		String rType = rset.getString(2);
		XMLDocument xdoc = (XMLDocument) xml.getDocument();
		rsetArray.add(xdoc);
		rsetDocsType.add(rType);
		logger.finest("Inside populateResultSet : "+rsetArray.size());
	}	
	logger.finest("requestId : "+reqId);	
	Hashtable reqIdXMLRest = rscache.getResultSetCache();
	Hashtable reqIdType = rscache.getResultSetTypeInfoCache();
	// A second call with the same reqId replaces the earlier lists and expiry.
	reqIdXMLRest.put(reqId, rsetArray);
	reqIdType.put(reqId, rsetDocsType);
	
	GregorianCalendar currTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	currTime.setTime(new Date());

	// Any nonzero value, including the -1 passed by the shorter overload, adds
	// CSWConstants.EXPIRY_TIME minutes. Zero stores the current time, so the entry counts as
	// expired on the next check.
	if(userExpTime!=0){
		currTime.add(Calendar.MINUTE, CSWConstants.EXPIRY_TIME);
	}
	
	rscache.getResultSetExpiryCache().put(reqId, currTime);
}


static int requestIdSeq = 0;

/**
 * Synchronized so concurrent callers never get the same number. Post-increment makes the first id
 * "0"; the int counter wraps to negative after Integer.MAX_VALUE.
 */
static synchronized String generateRequestId(){
	String reqId = null;
	reqId = "" + requestIdSeq++;
	return ( reqId );
}


static boolean hasExpired(String reqId, CSWRequest csReq){

	GregorianCalendar currTime = new GregorianCalendar();
	GregorianCalendar expTime = (GregorianCalendar)csReq.getCSWResultSetCache()
									.getResultSetExpiryCache()
									.get(reqId);

	// A request id with no expiry entry is treated as expired.
	if(expTime==null){
		return true;
	}
	
	// after() compares instants, so the UTC time stored by populateResultSet and this default-zone
	// time compare correctly. A time exactly equal to the expiry is not yet expired.
	if(currTime.after(expTime)){
		return true;
	}	
	else{
		return false;
	}
	
}

}
