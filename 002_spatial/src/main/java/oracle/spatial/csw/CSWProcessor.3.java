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
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

/**
 * This is a class which will be used to process the various Catalog
 * Interface requests.
 * 
 */
public class CSWProcessor {
  
  /**
   * Logger for this class
   */
   static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor"); 
	/**
		Get the type name qualified with its namespace url.
		@param typeName The type name, optionally with a namespace prefix
		@param nsList The namespace list
		@param nsMap The namespace map
		@param filter The node used to resolve the namespace
		@return The qualified type name, or the given name if its prefix is not resolved
	*/
	
	static String getFullyQualifiedTypeName (String typeName, ArrayList nsList, Hashtable nsMap, Node filter)
	{
    // An unprefixed name takes the default namespace ("xmlns"); a prefixed name resolves its
    // prefix ("xmlns:" + prefix). Both are looked up through nsMap and the filter node.
    String nsValue;
    
    if(typeName.indexOf(":") < 0) {
      nsValue = resolveNSValue(nsMap, filter, "xmlns");
      if(nsValue != null) {
        typeName = nsValue + CacheConstants.NS_SEP + typeName;
      } else {
        // No default namespace found, so CSWConstants.NULL goes in the namespace slot. The result
        // then still has the NULL + NS_SEP + name shape that the segment getters split on.
        typeName = CSWConstants.NULL + CacheConstants.NS_SEP + typeName;
      }
    } else {
      String prefix = typeName.substring(0,typeName.indexOf(":"));
      nsValue = resolveNSValue(nsMap, filter, "xmlns:" + prefix);
      // A prefix that does not resolve leaves typeName unchanged, colon included, with no NS_SEP
      // in it.
      if(nsValue != null) {
        typeName = nsValue + CacheConstants.NS_SEP + 
          typeName.substring(typeName.indexOf(":") + 1);
      }
    }

    return typeName;

	}
  
	/**
     * Get the namespace url portion of a type name suffixed
     * with namespace url
  */
	public static String getNsUrlSegment(String typeName) {
      String ret;
      
      // Returns null when there is no separator, or when it sits at position 0 (empty namespace
      // part).
      int tnPos = typeName.indexOf(CacheConstants.NS_SEP);

      if(tnPos == -1) {
        return null;
      } else if(tnPos == 0) {
        return null;
      } else {
        ret = typeName.substring(0, tnPos);
        if(ret.equals(CSWConstants.NULL)) {
          return CSWConstants.NULL;
        } else {
          return ret;
        }
      }
	}
  
	/**
		Get just the name portion of a type name suffixed
		with namespace url
  */
	public static String getNameSegment(String typeName) {
    int end;
    int tnPos = typeName.indexOf(CacheConstants.NS_SEP);

    // Anything from the first '[' on is dropped, so a trailing bracketed part never reaches the
    // returned name.
    end = typeName.indexOf('[');
    
    if(end == -1) {
      if(tnPos == -1) {
        return typeName;
      } else {
        return typeName.substring(tnPos + CacheConstants.NS_SEP.length());
      }
    } else if(tnPos == -1) {
      return typeName.substring(0, end);
    } else {
      return typeName.substring(tnPos + CacheConstants.NS_SEP.length(), end);
    }
	}

	/**
	 * Runs a GetRecords query for exactly one type name and fills the GetRecordsResponse from the
	 * result-set cache. No type names returns with nothing set; more than one raises CSW-1023.
	 * DataException maps to CSW-1003 and SQLException to CSW-1004.
	 */
	static void processQueryFromCache(Query query, CSWResult cswResult, 
		Connection dbConn, CSWRequest cswReq)
		throws CSWException
	{
		GetRecordsResponse grResp;
		ArrayList typeNames;
		CSWCacheManager cswCMgr;
		CSWResultSetCache rsCache;
		ArrayList elementSets;
		String qryStr, whereClause = null;
        String reqId	= null;
		String tabAlias = "t", qryStat;
        ArrayList resultTypes	= null;
        ArrayList results		= null;

		OracleResultSet dbResultSet	= null;
		OraclePreparedStatement del	= null;
		String resultType	= null;
		int eCnt;
		int startPos		= -1;
		int noRecs			= -1;
		int numRec, numRet;
        
		try {
			grResp	= (GetRecordsResponse)cswResult.getResult();
			cswCMgr	= cswReq.getCSWCacheManager();
			rsCache	= cswReq.getCSWResultSetCache();
			elementSets		= ((GetRecordsRequest)cswReq.getRequest()).getRootAttrs();
			typeNames		= query.getTypeNames();

			if (typeNames.size() <=0)
			   {
				return;
			   }

			if (typeNames.size() > 1)
			   {
                throwCSWException(cswReq, "CSW-1023", null);
				return;
			   }

			String typeName	= (String)typeNames.get(0);

			logger.finest("typeName : " + typeName);
			
			// hold lock for readers
			cswReq.getCSWCacheManager().readerDataLock(typeName);

			try {


		    // The table name comes from the type's DATAPOINTER entry and is checked as an SQL name
		    // of at most ObjNameMaxLen before it is concatenated into SQL. typeName must be
		    // present in the type info.
		    String typeTableName = oracle.spatial.util.Util.checkSQLName(
				  (String)((Hashtable)cswCMgr.getTypeInfo().get(typeName)).get(
				  CSWConstants.DATAPOINTER), CacheConstants.ObjNameMaxLen);

            // A request id that has not expired pages over the cached results of an earlier query.
            // The database is not queried again.
            if(((GetRecordsRequest)cswReq.getRequest()).getRequestId() != null &&
               ! hasExpired( ((GetRecordsRequest)cswReq.getRequest()).getRequestId(),
                             cswReq ) ) {
				/** 
				Getting the rsCache for reqId
				*/
			
                resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
                reqId = ((GetRecordsRequest)cswReq.getRequest()).getRequestId();
                results = (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
                resultTypes = (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);
                
                logger.finest("resultType : " + resultType);

                if( resultType == null || resultType.equals(CSWConstants.HITS) ) {
                    /** No resultType is treated as hits */
        							
                    grResp.setNumberOfRecordsMatched(results.size());
				    grResp.setNumberOfRecordsReturned(0);
                } else if(resultType.equals(CSWConstants.RESULTS)) {
                    if(results != null && results.size() != 0)
                        qryStat	= CSWConstants.COMPLETE;
                    else
                        qryStat	= CSWConstants.NONE;
                
                    grResp.setRequestId(reqId);
                    grResp.setSearchStatus(qryStat);

						startPos    = ((GetRecordsRequest)cswReq.getRequest()).getStartPosition();
						noRecs      = ((GetRecordsRequest)cswReq.getRequest()).getMaxRecords();

						// Positions are 1-based. Missing start defaults to 1 and missing
						// maxRecords to 10.
						startPos = startPos == -1 ? 1 : startPos;
                        noRecs = noRecs == -1 ? 10 : noRecs;
    
						if(startPos>0)
						   {
							for(eCnt = startPos; eCnt<(startPos+noRecs); eCnt++)
							   {
                                // Positions past the end of the cached list are skipped, so a page
                                // near the end returns fewer records.
                                if (eCnt <= results.size()) {
								    grResp.addQueryResults((XMLDocument)results.get(eCnt-1));
								    grResp.addQueryResultTypes((String)resultTypes.get(eCnt-1));
                                }
							   }	
						   }
					
					//compute NumberOfRecordsMatched and return NumberOfRecordsReturned
					numRec	= results.size();
					// The returned count is maxRecords capped at the total match count.
					numRet	= noRecs;
					if(numRec < noRecs)
						numRet = numRec;
					
					grResp.setNumberOfRecordsMatched(numRec);
					grResp.setNumberOfRecordsReturned(numRet);
					GregorianCalendar expiryCal = (GregorianCalendar)rsCache.getResultSetExpiryCache().get(reqId);
					if(expiryCal != null) 
						grResp.setExpiryTime(getIsoDate(expiryCal));
	
					// nextRecord is startPos + noRecs + 1 while startPos + noRecs is below the
					// match count. 0 means there is no further page.
					if(startPos + noRecs < results.size())
					   {
						grResp.setNextRecord(startPos + noRecs +1);
					   }
					else
					   {
						grResp.setNextRecord(0);
					   }
					grResp.setElementSetName(query.getElementSetName());
			
		            grResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
                } else {
                    grResp.setNumberOfRecordsMatched(0);
                    grResp.setNumberOfRecordsReturned(0);
                }
                    
				return;
			}

			resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
			logger.finest("resultType : " + resultType);

			if(resultType == null || resultType.equals(CSWConstants.HITS)) {

				// Hits query
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
								
				// Adds the XMLTABLE index view as a second FROM source aliased v. The where and
				// order clauses can then refer to v columns.
				if(query.getIndexViewJoin()) {
						
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}
		
				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
                
				// Adds the spatial aggregation source to the FROM list. It is used only inside the
				// rowId subquery below.
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}

				// Handle constraints
				Node appConstr		= query.getFilter();
				// The where and order generators append bind values to this list in placeholder
				// order. The where clause must be generated before the order clause, or values
				// bind to the wrong placeholders.
				ArrayList bindVals	= new ArrayList();
	
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
				
				// " where " is prefixed only when a non-empty condition exists, so the clause can
				// be concatenated directly into the SQL.
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }

    			// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);

		      //Generate the join based query only when query on aggregation
		      if((query.getSpatialCollInfo(query.getTypeName())) != null &&
		          orderClause != null ) {
		          // With an aggregation join, filtering runs in a distinct rowId subquery so the
		          // join cannot repeat a record. The outer query then applies the ordering.
		          qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
              " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
			          " t " + viewFrom + collFrom +   whereClause + 
     			     " ) " + orderClause;
		      } else if((query.getSpatialCollInfo(query.getTypeName())) != null 
                   && orderClause == null ) {
                  qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
                      " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    			      " t " + viewFrom + collFrom + whereClause + " ) "; 
		      } else if((query.getSpatialCollInfo(query.getTypeName())) == null) {//No join when there is no aggregations
          
              if(orderClause != null) {
			  
                 qryStr 	= " select t.recordId from " + typeTableName + " t " + viewFrom +					     
                           whereClause +  orderClause;
      				  					 
      			  } 
              else {
					 
                 qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
                        whereClause;
					  
			        }
            }	
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list
			try {
				// The statement is closed and cleared in the finally even when binding or
				// execution fails.
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);

				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, 
					dbResultSet, cswCMgr, typeName, 0);

			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}

			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			int totNumRec	= results.size();
			int numRecRet	= 0;

            grResp.setNumberOfRecordsMatched(totNumRec);
			// A hits request reports only the match count and returns no records.
			grResp.setNumberOfRecordsReturned(numRecRet);
			} else if(resultType.equals(CSWConstants.RESULTS)) {
				// Results query
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
				
	 			if(query.getIndexViewJoin()) {
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}
			
				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}
				
				// Handle constraints
				Node appConstr		= query.getFilter();
				ArrayList bindVals	= new ArrayList();
             
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
					
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }
                
				// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);

				if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause != null) {
        		  qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
              " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
				  " t " + viewFrom + collFrom +   whereClause + 
					 " ) " + orderClause;
                                
		 	}  else if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause == null) {
       	qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
          " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
				  " t " + viewFrom + collFrom + whereClause + " ) ";
			} else if(query.getSpatialCollInfo(query.getTypeName()) == null) {
          	//No join when there is no aggregations
				 if(orderClause != null) {
					  
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					     
											whereClause +  orderClause;
						  					 
				 }else {
						 
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
										 whereClause;
						  
					}
      		}      
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list

			try {
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);
				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, dbResultSet, cswCMgr,
					typeName);
			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}



			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			startPos	= ((GetRecordsRequest)cswReq.getRequest()).getStartPosition();
			noRecs		= ((GetRecordsRequest)cswReq.getRequest()).getMaxRecords();

			startPos = startPos == -1 ? 1 : startPos;
			noRecs = noRecs == -1 ? 10 : noRecs;

			if(startPos>0)
			   {
				for(eCnt = startPos; eCnt<(startPos+noRecs); eCnt++)
				   {
                    if (eCnt <= results.size()) {
    					grResp.addQueryResults((XMLDocument)results.get(eCnt-1));
    					grResp.addQueryResultTypes((String)resultTypes.get(eCnt-1));
                    }
				   }
			   }
			int totNumRec	= results.size();
			int numRecRet	= noRecs;

			if(totNumRec < noRecs)
			   {
				numRecRet = totNumRec;
			   }

            grResp.setNumberOfRecordsMatched(totNumRec);
			grResp.setNumberOfRecordsReturned(numRecRet);
			GregorianCalendar expiryCal = (GregorianCalendar)rsCache.getResultSetExpiryCache().get(reqId);
			if(expiryCal != null) 
				grResp.setExpiryTime(getIsoDate(expiryCal));

			if(startPos + noRecs < results.size())
			   {
				grResp.setNextRecord(startPos + noRecs +1);
			   }
			else
			   {
				grResp.setNextRecord(0);
			   }

			grResp.setElementSetName(query.getElementSetName());
			
			grResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));

			} else {
				// Query for the other result types
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
	 			if(query.getIndexViewJoin()) {
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}



				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}
				
				// Handle constraints
				Node appConstr		= query.getFilter();
				ArrayList bindVals	= new ArrayList();
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
					
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }
				// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);
          if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause != null) {
          		  qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
                      " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    				  " t " + viewFrom + collFrom +   whereClause + 
   					 " ) " + orderClause;
                                
		 	}  else if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause == null) {
          	qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
                  " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    				  " t " + viewFrom + collFrom + whereClause + " ) ";
			} else if(query.getSpatialCollInfo(query.getTypeName()) == null) {
          	//No join when there is no aggregations
				 if(orderClause != null) {
					  
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					     
											whereClause +  orderClause;
						  					 
				 }else {
						 
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
										 whereClause;
						  
					}
      		}      
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list

			try {
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);
				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, 
					dbResultSet, cswCMgr, typeName, 0);

			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}

			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			// For result types other than hits and results, the query still runs and is cached,
			// but both counts are reported as 0.
			int totNumRec	= 0;
			int numRecRet	= 0;

            grResp.setNumberOfRecordsMatched(totNumRec);
			grResp.setNumberOfRecordsReturned(numRecRet);

			}
			} finally {
			   // Paired with readerDataLock above.
			   cswReq.getCSWCacheManager().readerDataUnLock(typeName);
			}
		} catch (DataException e) 
		   {
            throwCSWException(cswReq, "CSW-1003", null);
		   }
		catch (SQLException e)
		   {
			throwCSWException(cswReq, "CSW-1004", null);
		   }
		return;
	}
	
	/**
	 * Default expiry -1 means any non-zero value, so the entry expires EXPIRY_TIME minutes from
	 * now.
	 */
	static void populateResultSet(String reqId, CSWResultSetCache rsCache, 
		  OracleResultSet dbResultSet, CSWCacheManager cswCMgr, String typeName) throws SQLException 
	{
		populateResultSet( reqId, rsCache, dbResultSet, cswCMgr, typeName, -1 );
	}
	
	/**
	 * Caches, under reqId, a deep copy of each matched record and its record type. The two lists
	 * stay index-aligned in result-set order; expiry 0 makes the entry expire at once.
	 */
	static void populateResultSet(String reqId, CSWResultSetCache rsCache, 
		  OracleResultSet dbResultSet, CSWCacheManager cswCMgr, String typeName, int expiry) throws SQLException 
	{

		logger.finest("Inside populateResultSet ");

		ArrayList xmlDocList = new ArrayList();
		ArrayList resultTypes = new ArrayList();

		while(dbResultSet.next()) {
			// Column 1 of each row is the record id selected by the generated query.
			String recordId = dbResultSet.getString(1);
			XMLDocument xmlDoc = new XMLDocument();

			String dataPointer=(String)((Hashtable)cswCMgr.getTypeInfo().get(typeName)).get(
				CSWConstants.DATAPOINTER);

			XMLDocument tmpDoc = (XMLDocument)((Hashtable)cswCMgr.getRecordInfo().get(dataPointer)).get(recordId);

		    String recType = (String)((Hashtable)cswCMgr.getRecordTypeInfo().get(dataPointer)).get(recordId);

			// A record id missing from the record cache still adds an empty document and its type.
			// This keeps both lists the same length as the result set.
			if(tmpDoc != null)
				xmlDoc.appendChild(xmlDoc.importNode((XMLElement)tmpDoc.getDocumentElement(),true));

			xmlDocList.add(xmlDoc);
			resultTypes.add(recType);
			logger.finest("Inside populateResultSet : " + xmlDocList.size());
		}
		logger.finest("requestId : " + reqId);
		
		Hashtable cacheList 	= (Hashtable)rsCache.getResultSetCache();
		Hashtable cacheTypeInfoList = (Hashtable)rsCache.getResultSetTypeInfoCache();

		cacheList.put(reqId, xmlDocList);
		cacheTypeInfoList.put(reqId, resultTypes);

		// The expiry time is kept in UTC.
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		gcal.setTime(now);
		// an expiry of 0 keeps the current time as expiry time
		if (expiry != 0 ){
		gcal.add(Calendar.MINUTE,CSWConstants.EXPIRY_TIME);}
		rsCache.getResultSetExpiryCache().put(reqId, gcal );

	}
}
