package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;

/**
 * Caches feature type descriptions read from MDSYS.WFS_FEATURETYPE$, keyed by the
 * namespace-qualified feature type name.
 */
public class CacheManager {
    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
    /**
     * Maps each qualified feature type name to its Hashtable record of parsed metadata. A later
     * row with the same name replaces the earlier record.
     */
    Hashtable featureTypeTable = new Hashtable<>();
    /**
     * Maps each qualified feature type name to the table name from column 11 after
     * Util.checkSQLName. It is filled in the same step as featureTypeTable.
     */
    Hashtable featureTypeTableMap = new Hashtable<>();

	/**
	 * Selects FEATURETYPE descriptions from the WFS_FEATURETYPE$ metadata table
	 * into the FeatureTypes cache
	 */
     protected void selectFromWFS_FEATURETYPE ( Connection conn ,	String whereStr ,
			         ArrayList<String> bindParams ,int[] fidBinds , int[] featureTypeIdOut ,String[] featureNameMapOut , Hashtable featureTypeNameById ) throws SQLException, XSLException
					    {
					      
					      // whereStr is appended verbatim after the table name. It must be a
					      // clause that can follow it, or empty, and its placeholders must match
					      // the bind branch taken below. featureNameMapOut needs at least one slot
					      // and featureTypeNameById must be non-null. featureTypeIdOut may be
					      // null.
					      String cmd = null ;
					      OraclePreparedStatement stmt = null;
					      OracleResultSet rset = null;
					      // These keep the last row's values for the out parameters after the
					      // loop: null and -1 when the query returns no rows.
					      String featureTypeName = null;
					      int featureTypeid1=-1;
					    try
					    {

					        cmd = "SELECT * from MDSYS.WFS_FEATURETYPE$ "
					           + whereStr;

					          stmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
					          logger.finest("before execute: ");
                        // Non-empty bindParams wins even when fidBinds is also given, and exactly
                        // its first two entries are bound. A one-entry list fails at get(1) with
                        // IndexOutOfBoundsException. With neither list, whereStr must contain no
                        // placeholders.
                        if ( ( bindParams != null ) &&
                             ( bindParams.size() > 0 ) )
                        {                                        
					          logger.finest("Parameter 1 : "+ (String)bindParams.get(0));
					          logger.finest("Parameter 2 : "+ (String)bindParams.get(1));
					          stmt.setString(1,(String)bindParams.get(0))  ;
					          stmt.setString(2,(String)bindParams.get(1))  ;
                         }
                        else if ( ( fidBinds != null ) &&
                                  ( fidBinds.length > 0 ) )
                        {
                           bindFidParams( stmt, fidBinds );
                        }
                        else
                        {
                           logger.finest("No parameters to bind");
                        }
					          logger.finest("DB Command :  "+ cmd);
					          rset = (OracleResultSet) stmt.executeQuery();
					          logger.finest("afterexecute: " );
					          rset.getMetaData();
							Document doc = null;
							Document doc1 = null;
							while (rset.next())
							{

								// Each row gets a fresh record, so every record.get(...) below
								// starts from null. A key whose column is SQL NULL is left out of
								// the record, so readers must treat a missing key as not set.
								Hashtable record = new Hashtable() ;
								// All reads use fixed positions of SELECT *, so they depend on the
								// column order of WFS_FEATURETYPE$. Adding or reordering columns
								// there shifts every index below.
								featureTypeid1 = rset.getInt(1) ;
								record.put(CacheConstants.FEATURETYPEID,
										new Integer(featureTypeid1));
								
								// The key is the namespace URL (column 8), then NS_SEP, then the
								// type name (column 2). Java string concatenation turns a null
								// namespace into the text "null".
								featureTypeName = rset.getString(8) +
											CacheConstants.NS_SEP + rset.getString(2);
								logger.finest("featureTypeId : " + featureTypeid1);
								logger.finest("featureName : " + featureTypeName);
								// This is written before the rest of the row is parsed. The
								// id-to-name entry therefore exists even if a later column throws
								// and the record never reaches the cache.
								featureTypeNameById.put(new Integer(featureTypeid1),featureTypeName);
								if (rset.getOPAQUE(3) != null)
								{
									doc = (Document)XMLType.createXML(rset.getOPAQUE(3)).getDocument() ;
									record.put(CacheConstants.FEATUREDESC,doc);
								}

							      	// doc1 is reset on every row, so a row without column 4 never
							      	// carries over the previous row's document.
							      	if (rset.getOPAQUE(4) != null)
								{
									doc1 = (Document)XMLType.createXML(rset.getOPAQUE(4)).getDocument() ;
								}
							      else
							      	doc1 = null;
								
								if(doc1 != null) {
							        	record.put(CacheConstants.DESCRIBEFEATURETYPE,doc1);
							      	}
							      if (rset.getTimestamp(5) != null)
								      record.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS,rset.getTimestamp(5));
							     if (rset.getTimestamp(6) != null)
								   record.put(CacheConstants.LASTFEATUREUPDATETS,rset.getTimestamp(6));
								if (rset.getString(7) != null)
								   record.put(CacheConstants.NAMESPACEPREFIX, rset.getString(7));
								if (rset.getString(8) != null)
								    record.put(CacheConstants.NAMESPACEURL,rset.getString(8));
								if (rset.getString(11) != null) {                                                                
								    record.put(CacheConstants.DATAPOINTER,rset.getString(11));
							      }
							      if (rset.getString(10) != null)
								     record.put(CacheConstants.PRIMARY_KEY,rset.getString(10));
								if (rset.getString(9) != null)
								     record.put(CacheConstants.SCHEMA_LOCATION,rset.getString(9));
								if (rset.getString(12) != null)                                                                
								    record.put(CacheConstants.ISDOCBASED,rset.getString(12));
							      	if (rset.getObject(13) != null)
							      	{
									logger.finest("Spatial col not null");
									ARRAY scols = null;
									try
									{
							         		scols = JDBCUtil.safeCastARRAY( rset, 13);
									}
							         	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	scols.getDescriptor();
							      
							          Datum[] slist = scols.getOracleArray();
									logger.finest("array size: " + slist.length);
								     // SPATIALCOLS holds each element split on SPATIALCOLSEP, and
								     // ORIGSPATIALCOLS keeps the raw strings. Both lists share
								     // indexes, one entry per array element.
								     ArrayList<ArrayList<String>> speclColValues = new ArrayList<ArrayList<String>>();
								      ArrayList<String> simpleColValues = new ArrayList<String>();
							         for (int i = 0; i < slist.length; i++)
									{
									          String specalColStr = ((CHAR)slist[i]).getString();
									           simpleColValues.add(specalColStr);
								      
							                WSStringTokenizer tokenizer = new WSStringTokenizer(specalColStr, CacheConstants.SPATIALCOLSEP);						      
						                       ArrayList<String> specialColValuesOneRow = new ArrayList<String>();

							                while(tokenizer.hasMoreTokens())
									     {
										       specialColValuesOneRow.add(tokenizer.nextToken());
							                }

							        	speclColValues.add(specialColValuesOneRow);
						        	logger.finest("------Spatial Cols: " + ((CHAR)slist[i]).getString());
									}
								      record.put(CacheConstants.SPATIALCOLS,speclColValues);
								      record.put(CacheConstants.ORIGSPATIALCOLS,simpleColValues);
					     		}
							      	if (rset.getObject(14) != null)
							      	{
									ARRAY mdArray = null;
									try
									{
							         		mdArray = JDBCUtil.safeCastARRAY(rset,14);
									}
							         	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	mdArray.getDescriptor();
									
							          Datum[] mdlist = mdArray.getOracleArray();
									
								 ArrayList<String> mandatory = new ArrayList<String>();
							         for (int i = 0; i < mdlist.length; i++)
									{
									
									   String colPath = ((CHAR)mdlist[i]).getString();
									   // featureTypeName was already set from this row, so the
									   // prefix test uses the current type's name. Paths without
									   // that prefix are stored unchanged.
									   if(startsWithTypeRootElement(colPath,featureTypeName))
									   {
									   	colPath=trimTypeRootElementPrefix(colPath,featureTypeName);
									   }	
								        mandatory.add(colPath);
									}
								      record.put(CacheConstants.MANDATORYCOLS,mandatory);
					     		}

								if (rset.getObject(16) != null)
								{
							         ARRAY spData = null;
									try
									{
							         	spData = JDBCUtil.safeCastARRAY( rset,
										16);                                                                        
									}
							         catch(Exception e)
									{
							         	logger.error("Exception: " + e.getMessage());
							         	e.printStackTrace();
									}
							         
							         spData.getDescriptor();
							          
							          Datum[] spList =
							          spData.getOracleArray();
									logger.finest("array size: " + spList.length);
								        
								      ArrayList<String> idpaths = new ArrayList<String>();
							    		for (int i = 0; i < spList.length; i = i+1)
								     {
							                 idpaths.add(((CHAR)spList[i]).getString());
						        		logger.finest("------DOC IDPATHS: " + ((CHAR)spList[i]).getString());
								     }
								     record.put(CacheConstants.DOCIDPATHS,idpaths);
								}
							      
							       	if (rset.getString(18) != null){
							      		// Stored upper-cased, unlike the other string columns,
							      		// which are kept as read.
							      		record.put(CacheConstants.PRIMESPATIALCOL,rset.getString(18).toUpperCase());
							      	}
							      	if (rset.getObject(15) != null)
							      	{
									logger.finest("TS col not null");
									ARRAY tstzcols = null;
									try
									{
							         		tstzcols = JDBCUtil.safeCastARRAY( rset, 15);
									}
							        	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	tstzcols.getDescriptor();
							      
							         	Datum[] tlist = tstzcols.getOracleArray();
									logger.finest("array size: " + tlist.length);
								        ArrayList<String> tstz = new ArrayList<String>();
								        ArrayList<String> date = new ArrayList<String>();
								        ArrayList<String> time = new ArrayList<String>();
								        ArrayList<String> duration = new ArrayList<String>();
								        ArrayList<String> gym = new ArrayList<String>();
								        ArrayList<String> gmd = new ArrayList<String>();
								        ArrayList<String> gd = new ArrayList<String>();
								        ArrayList<String> gm = new ArrayList<String>();
								        ArrayList<String> gy = new ArrayList<String>();
							         	// entries come in (column path, xsd type) pairs
							         	for (int i = 0; i < tlist.length; i = i+2)
									{
									      // The array length must be even, or tlist[i+1] throws
									      // ArrayIndexOutOfBoundsException on the last path. Type
									      // names match exactly and case-sensitively, and any
									      // other type is dropped. Example:
									      // ["A/B","date","C","dateTime"] puts A/B in DATECOLS and
									      // C in TSTZCOLS.
									      String colPath = ((CHAR)tlist[i]).getString();
									      String colType = ((CHAR)tlist[i+1]).getString();
									      if(colType.equals("dateTime"))
							        		     tstz.add(colPath);
							        		if(colType.equals("date"))
							        			date.add(colPath);
							        	        if(colType.equals("time"))
										      time.add(colPath);
								        	if(colType.equals("duration"))
							        			duration.add(colPath);
							        		if(colType.equals("gYearMonth"))
							        		      	gym.add(colPath);
							        		if(colType.equals("gMonthDay"))
											gmd.add(colPath);
							        		if(colType.equals("gYear"))
							        		       	gy.add(colPath);
							        		if(colType.equals("gMonth"))
							        			gm.add(colPath);
							        		if(colType.equals("gDay"))
							        			gd.add(colPath);		       	
						        	 		logger.finest("------TS COL : " + ((CHAR)tlist[i]).getString());
							         	}
							         	 // All nine lists are stored even when empty, so every one
							         	 // of these keys exists whenever column 15 is non-null.
							         	 record.put(CacheConstants.TSTZCOLS,tstz);
							         	 record.put(CacheConstants.DATECOLS,date);
							        	record.put(CacheConstants.TIMECOLS,time);
								        record.put(CacheConstants.DURATIONCOLS,duration);
								        record.put(CacheConstants.GYMCOLS,gym);
								        record.put(CacheConstants.GMDCOLS,gmd);
								        record.put(CacheConstants.GYCOLS,gy);
								        record.put(CacheConstants.GMCOLS,gm);
								        record.put(CacheConstants.GDCOLS,gd);  
					     			}
							      
							      	 if (rset.getString(19) != null)
							             {
							              record.put(CacheConstants.FEATURE_MEMBER,rset.getString(19));
						      	     }
							       
							        if (rset.getObject(17) != null)
							      		{
									
									ARRAY mdArray = null;
									try
									{
							         		mdArray = JDBCUtil.safeCastARRAY(rset,17);
									}
							         		catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                        	e.printStackTrace();
									}
							         mdArray.getDescriptor();
									
									 Datum[] mdlist = mdArray.getOracleArray();
									 Hashtable<String, ArrayList<String[]>> spatialPathArrSep = null;
								         // entries come in groups of four: spatial column, normal, general and alternate path
								         for (int i = 0; i < mdlist.length; i = i+4)
									{
									
										// The array length must be a multiple of four. Groups for
										// the same spatial column accumulate in order as {normal,
										// general, alternate}. Example: [G,n1,g1,a1,G,n2,g2,a2]
										// gives G -> [[n1,g1,a1],[n2,g2,a2]]. SPATIALPATHARRSEP is
										// created only once a group exists, so an empty array
										// leaves the key absent.
										String spCol = ((CHAR)mdlist[i]).getString();
									
										spatialPathArrSep = (Hashtable<String, ArrayList<String[]>>)record.get(CacheConstants.SPATIALPATHARRSEP);
										     
									 	if(spatialPathArrSep == null)
							        		{
											spatialPathArrSep = new Hashtable<String, ArrayList<String[]>>();
										        record.put(CacheConstants.SPATIALPATHARRSEP,spatialPathArrSep);
							        		}
								      String normalPath = ((CHAR)mdlist[i+1]).getString();
							      
									String generalPath = ((CHAR)mdlist[i+2]).getString();
										
									String altPath = ((CHAR)mdlist[i+3]).getString();
									ArrayList<String[]> alPathArray = (ArrayList<String[]>) spatialPathArrSep.get(spCol);
									
									if(alPathArray == null)
									{
									
										alPathArray = new ArrayList<String[]>();
										spatialPathArrSep.put(spCol,alPathArray);
							        		}
									String[] grptoAdd = new String[3];
									grptoAdd[0] = normalPath;
									grptoAdd[1] = generalPath; 
									grptoAdd[2] = altPath;
									alPathArray.add(grptoAdd);				
								}
							
					     			}
							      
							       if (rset.getString(20) != null) {
							      	 record.put(CacheConstants.SRSNS,rset.getString(20));
							       }
							     
						              if (rset.getString(21) != null) {
						              	record.put(CacheConstants.SRSNSALIAS,rset.getString(21));
						              }
						              if ( rset.getString(22) != null ) {
								 record.put(CacheConstants.FTXSDREF, rset.getString(22));
							      }
					
						       	if (rset.getString(23) != null) {                       	       
						      		record.put(CacheConstants.MTABLEVIEW, rset.getString(23));
								}
							
							     	if (rset.getObject(24) != null) {
								 ARRAY mdArray = null;
									
									try {
							           		mdArray = JDBCUtil.safeCastARRAY(rset, 24);
									} catch(Exception e) {
							           		logger.error("Exception: " + e.getMessage());
                                                                        	e.printStackTrace();
									}
							         mdArray.getDescriptor();
									
									Datum[] mdlist = mdArray.getOracleArray();
								       ArrayList<String> mTableVals = null;
							         	 
							         	mTableVals = (ArrayList<String>)record.get(CacheConstants.MTABLEVIEWVALS);
							         	
							         	if(mTableVals == null) {
										mTableVals = new ArrayList<String>();
								       		record.put(CacheConstants.MTABLEVIEWVALS,mTableVals);
							         	}
							         	for (int i = 0; i < mdlist.length; i++) {
								  			String val = ((CHAR)mdlist[i]).getString();
								  			logger.finest("mtableName : "+val);
								  			// Table or view names are stored upper-cased, in array
								  			// order.
								  			mTableVals.add(val.toUpperCase());
							         	}
						       	}
						       
						         if (rset.getObject(25) != null) {
								 ARRAY ids =
								 null;
									
								 try {
							         ids = JDBCUtil.safeCastARRAY(rset, 25);
								 } catch(Exception e){
							         logger.error("Exception: " + e.getMessage());
                                                               		e.printStackTrace();
								 }
							         ids.getDescriptor();
									
							         Datum[] idList = ids.getOracleArray();
								     ArrayList<ArrayList<String>> mTableViewKeys = null;
							         ArrayList<String> mKeyVals = null;
							         String keyVal = null;
							        
							         mTableViewKeys = (ArrayList<ArrayList<String>>)record.get(CacheConstants.MTABLEVIEWPKEYVAL);
							         
							          StringTokenizer parser = null;
							          
							         if(mTableViewKeys == null) {
								       	mTableViewKeys = new ArrayList<ArrayList<String>>();
							         	  record.put(CacheConstants.MTABLEVIEWPKEYVAL,mTableViewKeys);
						        	}
						        	for (int i = 0; i < idList.length; i++) {
										keyVal = ((CHAR)idList[i]).getString();
								       		mKeyVals = new ArrayList<String>();
								  
										// Each element is one key, split on ";" and upper-cased.
										// StringTokenizer drops empty tokens, so "id;code" and
										// "id;;code" both give [ID, CODE]. Outer list positions
										// follow the array elements.
										parser = new StringTokenizer(keyVal,";");
								    		while(parser.hasMoreTokens()) {
								       		String tempkey = parser.nextToken().toUpperCase();
								       		mKeyVals.add(tempkey);
								       		logger.finest("key : "+tempkey);
						        		}
							                      
						       mTableViewKeys.add(mKeyVals);
							         }
							        
						    }
					      
						      if (rset.getObject(26) != null)
						      {
							 ARRAY ids = null;
							 try
							 {
							         ids = JDBCUtil.safeCastARRAY( rset,
									26);                                                               
							 }
							         catch(Exception e)
							 {
							         logger.error("Exception: " + e.getMessage());
                                                                 e.printStackTrace();
							 }
							         
							         ids.getDescriptor();
									
							         Datum[] idList = ids.getOracleArray();
								    ArrayList<ArrayList<String>> mTableKeys =  null;
							         ArrayList<String> mKeyVals = null;
							         String keyVal = null;
							        
							         mTableKeys = (ArrayList<ArrayList<String>>)record.get(CacheConstants.MTABLEPKEYVAL);
							         
							          StringTokenizer parser = null;
							          
							         if(mTableKeys == null)
							         {
							       	    mTableKeys = new ArrayList<ArrayList<String>>();
							         	 record.put(CacheConstants.MTABLEPKEYVAL,mTableKeys);
						        	}
						        	for (int i = 0; i < idList.length; i++)
							 {
									    keyVal = ((CHAR)idList[i]).getString();
							       	    mKeyVals = new ArrayList<String>();
								  
									   // The same splitting and upper-casing as column 25, stored
									   // under MTABLEPKEYVAL.
									   parser = new StringTokenizer(keyVal,";");
								    	while(parser.hasMoreTokens())
								    	{
								       		String tempkey = parser.nextToken().toUpperCase();
								     		  mKeyVals.add(tempkey);
								     		  logger.finest("key : "+tempkey);
						        	      }
							                       mTableKeys.add(mKeyVals);
							            }
							        
						        }
					      
						        if (rset.getObject(27) != null)
						        {
								logger.finest("Num col not null");
							ARRAY narray = null;
							try
							{
							        narray = JDBCUtil.safeCastARRAY( rset,
								27);                                                                  
							}
							        catch(Exception e)
							{
							        logger.error("Exception: " + e.getMessage());
                                                                e.printStackTrace();
							}
							        narray.getDescriptor();
									
							      Datum[] alist = narray.getOracleArray();
									logger.finest("array size: " + alist.length);
								     ArrayList<String> nList = null;
							         nList = new ArrayList<String>();
							         for (int i = 0; i < alist.length; i++)
							      {
								       nList.add(((CHAR)alist[i]).getString());
								      }
								      record.put(CacheConstants.NUMCOLS,nList);
				                 
				     		    }
					           if (rset.getObject(28) != null) {
						       logger.finest("Index col not null");
									ARRAY iarr = null;
									
									try {
							       		iarr = JDBCUtil.safeCastARRAY( rset, 28);
									} catch(Exception e) {
							       		logger.error("Exception: " + e.getMessage());
                                                                	e.printStackTrace();
									}
							       		iarr.getDescriptor();
									
							      Datum[] ilist = iarr.getOracleArray();
									logger.finest("array size: " + ilist.length);
								      ArrayList<String> iList = null;
								      iList =  new ArrayList<String>();
							       for (int i = 0; i < ilist.length; i++) {
								       iList.add(((CHAR)ilist[i]).getString());
							       }
								     record.put(CacheConstants.INDEXCOLS,iList);
					           }
							       
				               if (rset.getObject(29) != null) {
				             			 logger.finest("Index col types not null");
									ARRAY iarr = null;
									
									try {
							         		iarr = JDBCUtil.safeCastARRAY( rset,
										29);                                                                    
									} catch(Exception e){
							         	logger.error("Exception: " + e.getMessage());
                                                                        e.printStackTrace();
									}
							         iarr.getDescriptor();
									
							         Datum[] ilist = iarr.getOracleArray();
									logger.finest("array size: " + ilist.length);
								        
								      ArrayList<String[]> iList = new ArrayList<String[]>();
								     String col = null;
								     String type = null;
								     String indexFunction = null;
							       		// entries come in triples: column, type and index function
							       		for (int i = 0; i < ilist.length; i = i+3) {
								       		// The array length must be a multiple of three. A SQL
								       		// NULL type or index function element becomes null in
								       		// the triple. The column element itself is read
								       		// without a null check.
								       		col = ((CHAR)ilist[i]).getString();
								       		type = null;
								    		indexFunction = null;
								       		if((ilist[i+1] != null)) {
									   		type = ((CHAR)ilist[i+1]).getString();
								      		}
									      		if((ilist[i+2] != null))
								       			{
									  			indexFunction = ((CHAR)ilist[i+2]).getString();
								      			}
								      	String elem[] = new String[3];
								      	elem[0] = col;
								      	elem[1] = type;
								      	elem[2] = indexFunction;
								      	iList.add(elem);
							       		}
								
								        record.put(CacheConstants.INDEXCOLTYPES,iList);
							         }
  						        if (rset.getString(30) != null)
						        {
							  	record.put(CacheConstants.IDXCREATED,rset.getString(30));
						        }
									
							if (rset.getString(31) != null) {                       	      
								record.put(CacheConstants.FEATURECOLLECTION,rset.getString(31));
							}
     						    if (rset.getString(34) != null) {                       	      
							record.put(CacheConstants.ISGML3,rset.getString(34));
							}
 							if(rset.getObject(32) != null) {

								ARRAY ids = null;
								try {
							 		ids = JDBCUtil.safeCastARRAY(rset,32);
								} catch(Exception e) {
							 		logger.error("Exception: " + e.getMessage());
                                                                	e.printStackTrace();
								}
								
								ids.getDescriptor();
									 
								Datum[] idList = ids.getOracleArray();
								logger.finest("array size: " + idList.length);
								ArrayList<String> ids1 = new ArrayList<String>();
								for (int i = 0; i < idList.length; i++) {
									ids1.add(((CHAR)idList[i]).getString());
								}
								
								record.put(CacheConstants.FTPKFORMATEDCOLS,ids1);
							
						}
							if (rset.getObject(33) != null) {
								ARRAY ids = null;
								try {
						       			ids = JDBCUtil.safeCastARRAY( rset, 33);
								} catch(Exception e) {
						       			logger.error("Exception: " + e.getMessage());
                                               				e.printStackTrace();
								}
						       			ids.getDescriptor();
									 
						       			Datum[] idList = ids.getOracleArray();
										
								ArrayList<ArrayList<String>> ids2 = null;
									 
								if(idList != null) { 
						       				logger.finest("array size: " + idList.length);
								 
						       				for (int i = 0; i < idList.length; i++) {
									 
									 		// Each outer element is itself a collection. A failed
									 		// cast or an empty inner array still adds a null
									 		// entry, so ids2 positions match the outer array.
									 		ARRAY keyArray = null;
									 
									 		try {
							          		keyArray = JDBCUtil.safeCastARRAY( idList[i]);
									 		} catch(Exception e) {
									 		logger.error("Exception: " + e.getMessage());
                                                               				e.printStackTrace();
									 		}
									
									 		Datum[] zippedSpatialCol = null;
									 		ArrayList<String> viewKeyVals= null;
									 		if(keyArray != null) {
									 			zippedSpatialCol = keyArray.getOracleArray();
												
									 			for( int j = 0; j < zippedSpatialCol.length; j++) {
												 
									 				String zippedSpCols = ((CHAR)zippedSpatialCol[j]).getString();
												
									 				if(viewKeyVals == null) {
										 			viewKeyVals = new ArrayList<String>();
									 				}
										 
									 				viewKeyVals.add(zippedSpCols);
												 
									 			}
									 		}
									 		if(ids2 == null) {
								 				ids2 = new ArrayList();
									 		}
									 		ids2.add(viewKeyVals);
										 
									}
								}
									 
									record.put(CacheConstants.VIEW_TABLE_FORMATTED_KEYS,ids2);
								}
								if(rset.getObject(35) != null) {
							 		ARRAY ids = null;
							 		try {
								 	ids = JDBCUtil.safeCastARRAY( rset, 35);                                                               
							 		} catch(Exception e) {
								 	logger.error("Exception: " + e.getMessage());
                                                			e.printStackTrace();
							 		}
							         
							 		ids.getDescriptor();
									 
							 		Datum[] idList = ids.getOracleArray();
											
									logger.finest("array size: " + idList.length);
							 		Datum[] zippedSpatialCol = null;
									ArrayList<String> spColList =  null;
									ArrayList<String> normalColList =  null;
									ArrayList<ArrayList<String>> spPathList = null; 
									ArrayList<ArrayList<String>> normalPathList = null; 
									for (int i = 0; i < idList.length; i++) {
									 
										ARRAY keyArray = null;
										try {
									 	   keyArray = JDBCUtil.safeCastARRAY( idList[i]);
										} catch(Exception e) {
										   logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
										}
									
										zippedSpatialCol = keyArray.getOracleArray();
										spColList = new ArrayList<String>();
										normalColList = new ArrayList<String>();
									
										for( int j = 0; j < zippedSpatialCol.length; j++) {
											String zippedSpCols = ((CHAR)zippedSpatialCol[j]).getString();
											// Each generic path and its normalized form sit at the
											// same index in spPathList and normalPathList. The
											// normalization call is handed this CacheManager.
											String unzippedCols = WFSProcessor.getNormalizedPath(this,zippedSpCols);
											logger.finest("Generic Path : "+zippedSpCols);
											logger.finest("Normal Path : "+unzippedCols);
											spColList.add(zippedSpCols);
											normalColList.add(unzippedCols);
										}
										if(spPathList == null) {
								 			spPathList = new ArrayList<ArrayList<String>>();
									 	}
										if(normalPathList == null) {
								 			normalPathList = new ArrayList<ArrayList<String>>();
									 	}
									 	spPathList.add(spColList);
									 	normalPathList.add(normalColList);
									}
									 
									record.put(CacheConstants.GENERICSPATIALCOLLPATH,spPathList);
									record.put(CacheConstants.NORMALSPATIALCOLLPATH,normalPathList);
						
								 }
							   if (rset.getObject(36) != null) {
                            ARRAY zippedSpatialColsOut = null;
                            try {
                               zippedSpatialColsOut = JDBCUtil.safeCastARRAY(
                                   rset, 36);
                            } catch(Exception e) {
                               logger.error("Exception: " + e.getMessage());
                               e.printStackTrace();
                            }
                            
                            zippedSpatialColsOut.getDescriptor();
                                         
                            Datum[] zippedSpatialColArray = zippedSpatialColsOut.getOracleArray();
                            ArrayList<ArrayList<String>> allSpatialCols =  null;
                            if (zippedSpatialColArray != null)
                            {
                               logger.finest( "array size: " +
                                   zippedSpatialColArray.length);
                     
                               ARRAY zippedSpatialColArrayOut = null;
                               Datum[] zippedSpatialCol = null;
                               ArrayList<String> spatialCols =  null;
                               // Each inner array becomes one list, with null elements kept as
                               // null. An inner array that is null, empty or fails to cast adds a
                               // null entry, so positions line up with the outer array.
                               // spatialCols is reset after each add so lists never merge.
                               for( int j = 0; j < zippedSpatialColArray.length; j++) {
                                  zippedSpatialColArrayOut = null;
                                  try {
                                     zippedSpatialColArrayOut = 
                                         JDBCUtil.safeCastARRAY( zippedSpatialColArray[j]);
                                  } catch(Exception e) {
                                     logger.error("Exception: " + e.getMessage());
                                     e.printStackTrace();
                                  }
                                  if (zippedSpatialColArrayOut != null)
                                  {
                                     zippedSpatialCol = zippedSpatialColArrayOut.getOracleArray();
                                     if (zippedSpatialCol != null)
                                     {
                                        for( int k = 0; k < zippedSpatialCol.length; k++) {
                                           String zippedSpCols = null;
                                           if (zippedSpatialCol[k]!=null)
                                              zippedSpCols = ((CHAR)zippedSpatialCol[k]).getString();
                                           if (spatialCols == null)
                                              spatialCols = new ArrayList<String>();
                                           spatialCols.add(zippedSpCols);
                                        }
                                     }
                                  }
                                  if (allSpatialCols == null)
                                     allSpatialCols = new ArrayList<ArrayList<String>>();
                                  allSpatialCols.add(spatialCols);
                                  spatialCols = null;
                               }
                            }
                            record.put(CacheConstants.SPATIALSRSINFO,allSpatialCols);
                         }
                         
                         if (rset.getObject(37) != null)
                         {
                            ARRAY zippedSpatialColsOut = null;
                            try {
                               zippedSpatialColsOut = JDBCUtil.safeCastARRAY(
                                   rset, 37);
                            } catch(Exception e) {
                               logger.error("Exception: " + e.getMessage());
                               e.printStackTrace();
                            }
                            
                            zippedSpatialColsOut.getDescriptor();
                                         
                            // The same flattening as column 36, stored under SPATIALARRSRSINFO.
                            Datum[] zippedSpatialColArray = zippedSpatialColsOut.getOracleArray();
                            ArrayList<ArrayList<String>> allSpatialCols = null;
                            if (zippedSpatialColArray != null)
                            {
                               logger.finest( "array size: " +
                                   zippedSpatialColArray.length);
                     
                               ARRAY zippedSpatialColArrayOut = null;
                               Datum[] zippedSpatialCol = null;
                               ArrayList<String> spatialCols =  null;
                               for( int j = 0; j < zippedSpatialColArray.length; j++) {
                                  zippedSpatialColArrayOut = null;
                                  try {
                                     zippedSpatialColArrayOut = 
                                         JDBCUtil.safeCastARRAY( zippedSpatialColArray[j]);
                                  } catch(Exception e) {
                                     logger.error("Exception: " + e.getMessage());
                                     e.printStackTrace();
                                  }
                                  if (zippedSpatialColArrayOut != null)
                                  {
                                     zippedSpatialCol = zippedSpatialColArrayOut.getOracleArray();
                                     if (zippedSpatialCol != null)
                                     {
                                        for( int k = 0; k < zippedSpatialCol.length; k++) {
                                           String zippedSpCols = null;
                                           if (zippedSpatialCol[k]!=null)
                                              zippedSpCols = ((CHAR)zippedSpatialCol[k]).getString();
                                           if (spatialCols == null)
                                              spatialCols = new ArrayList<String>();
                                           spatialCols.add(zippedSpCols);
                                        }
                                     }
                                  }
                                  if (allSpatialCols == null)
                                     allSpatialCols = new ArrayList<ArrayList<String>>();
                                  allSpatialCols.add(spatialCols);
                                  spatialCols = null;
                               }
                            }
                            record.put(CacheConstants.SPATIALARRSRSINFO,allSpatialCols);
                            
                        }
            
                         if (rset.getString(38) != null)
                        record.put(CacheConstants.WFS_VERSION,rset.getString(38));
							   // The map keeps the name returned by Util.checkSQLName with the
							   // TypeNameMaxLen limit, not the raw column 11 value stored as
							   // DATAPOINTER.
							   String tabName = rset.getString(11);
							   tabName = Util.checkSQLName(tabName , CacheConstants.TypeNameMaxLen );      
							   featureTypeTableMap.put(featureTypeName ,tabName);
							    // The record enters the cache only after every column is parsed. A
							    // row that throws leaves no partial entry, while rows before it
							    // stay cached.
							    featureTypeTable.put(featureTypeName,record);
							  logger.finest("LOADED : "+ featureTypeName);
						    }
					    }
					    finally
					    {
						    if( rset != null )
							    rset.close();
						    if( stmt != null )
							    stmt.close();
						 // This runs after both close calls whether or not the query succeeded,
						 // and receives the same command text that was prepared.
						 WFSUtil.clearPreparedCallableStatementsfromWLS
						     ( conn,cmd,true);
					    }
					    // Reached only when nothing was thrown. It reports the last row's name and
					    // id, or null and -1 when no row matched. featureNameMapOut is written
					    // without a null check.
					    featureNameMapOut[0] = featureTypeName;
				             if ( featureTypeIdOut != null )
					     {
					      	featureTypeIdOut[ 0 ] = featureTypeid1;
					     }
					  }
}
