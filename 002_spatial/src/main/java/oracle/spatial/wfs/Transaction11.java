package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles WFS 1.1.0 Insert operations: writes each feature to its table and reports one
 * wfs:Feature with an ogc:FeatureId per inserted row.
 */
public class Transaction11 {
  
  // Required transaction objects
  protected WFSRequest input;
  protected Connection conn;
  protected WFSResult wfsResult;
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.Transaction11");
  
  public Transaction11(WFSRequest inputRequest, 
                       Connection  dbConnection,
                       WFSResult   transResult) 
                         throws WFSException {
    this.input = inputRequest;
    this.conn = dbConnection;
    this.wfsResult = transResult;
  }
  
  /**
   * Inserts every feature of one Insert request and appends a result element per feature to
   * transResponse. For each feature type whose table is cached, one DBOperationMetaData (op type 1)
   * carrying the OR-joined key predicate is added to dbOpMetaD. A SQLException, IOException,
   * XSLException or DataException marks the response failed with the request handle as locator and
   * is rethrown as WFS-1038. Content that is neither single features nor a feature collection
   * gives WFS-1048.
   */
  protected static void processInsert(Connection conn, InsertRequest insertRequest,
                                      WFSRequest wfsRequest, TransactionResponse transResponse, 
                                      ArrayList dbOpMetaD) throws WFSException {

    Node node = null;
    XMLElement feature = null;
    boolean gml3 = false;
    OraclePreparedStatement ps = null;
    TransactionRequest tRequest = (TransactionRequest) wfsRequest.getRequest();
    String ftNS = null;
    String ftName = null;
    boolean isTableCached = false;
    // Grows across the features of one type into " t.k = ? OR t.k = ? ..." so one statement
    // can reselect every inserted row; bindParams holds the matching values in the same order.
    String selectCrit = "";
    ArrayList bindParams = new ArrayList();

    try {

      /*
         << wfs:Transaction >>
         <wfs:Insert>
            <<wfs:Feature>> or
            <<gml:Feature>>
            <featuretype1>
         </wfs:Insert>
        </wfs:Transaction>

       */

      // INSERT operation is applicable for insertions that use featurecollections
      // and single features that are gml complex in content and flat in structure.

      if (((InsertRequest) insertRequest).getInsertContentType() ==
          WFSConstants.GML_FEATURE) {
        logger.finest("Inside processInsert for WFS 1.1.0: " + "WFSConstants.GML_FEATURE ");
        ArrayList nodeList = (ArrayList) insertRequest.getContent();
        int nodeCount = nodeList.size();
        Object[] ftKeyVals = null;

        // Process the insert operation of each feature in the insertContent object's
        // nodelist.
        for (int i = 0; i < nodeCount; i++) {
          // Reset per feature so a key from the previous feature never leaks into this one's
          // FeatureId.
          ftKeyVals = null;
          node = (Node) nodeList.get(i);
          if (ftName != null && !(ftNS + CacheConstants.NS_SEP + ftName).equals(node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName())) {
            if (isTableCached)
              Transaction.addInsertMetaData(dbOpMetaD, ftNS, ftName, selectCrit, bindParams);
            selectCrit = "";
            bindParams = new ArrayList();
          }
          ftName = node.getLocalName();
          ftNS = node.getNamespaceURI();

          gml3 = false;
          logger.finest("ftNSUrl : " + ftNS + " ftName : " + ftName);
          // The cache manager keys every per-type lookup by namespace, NS_SEP and local name.
          if (wfsRequest.getCacheManager().isGML3((ftNS + CacheConstants.NS_SEP + ftName)))
            gml3 = true;
          
          String tempTableName = 
          		wfsRequest.getCacheManager().getFeatureTableName( ftNS + CacheConstants.NS_SEP + ftName);
          logger.finest("FEATURE TABLE NAME : " + tempTableName );
          // The table name is checked against the maximum length of a schema-qualified name before
          // it is used in SQL text.
          String ftTableName = Util.checkSQLName( tempTableName,
          		CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

          // Overwritten for every feature; the op metadata of a type is recorded when the next
          // feature has another type, and after the loop.
          isTableCached =
              wfsRequest.getCacheManager().isTableCached(ftTableName);

          if (wfsRequest.getCacheManager().isDocBasedFeatureType((ftNS + CacheConstants.NS_SEP + ftName))) {
						// Process the insert operation for a document - based 
						// (binary or xml) feature type

						feature =
									(XMLElement) transResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:Feature");
						if (insertRequest.getHandle() != null)
							feature.setAttribute("handle", insertRequest.getHandle());

						// The doc-based path appends to the shared predicate through this buffer,
						// so it is copied back to keep selectCrit and bindParams aligned.
						StringBuffer keySS = new StringBuffer(selectCrit);
						Transaction.processInsertDocBased(conn, node, wfsRequest,
								transResponse, keySS, bindParams, feature,
								isTableCached);
						selectCrit = keySS.toString();

					} else {
          // Process the insert operation for an attribute - based feature type
          Hashtable ftAMap = wfsRequest.getCacheManager().getFeatureTypeAttrMap((ftNS + CacheConstants.NS_SEP + ftName));

          NodeList ftInstanceNL = node.getChildNodes();

          Hashtable attrValuesHash = new Hashtable();

          // process the featureinstance node(s) in order to collect
          // the attribute values; this will enable these atrribute values
          // to be inserted into the feature table attributes of this featuretype
          for (int k = 0; k < ftInstanceNL.getLength(); k++) {
            Node nextNode = ftInstanceNL.item(k);

            // process only those nodes that are not whitespaced. Note
            // white-spaced implies Text node having value that transforms to an empty string
            // after apply .trim() on it
            if (WFSProcessor.isNotWSNode(nextNode)) {
            	String nextNodeLocalName =  nextNode.getLocalName();
            	// boundedBy is derived from the geometry and is never stored as an attribute.
            	if (!nextNodeLocalName.equalsIgnoreCase("boundedBy")) {
            		// Maps the element name to its table column; a name absent from the map gives
            		// null.
            		String nextNodeLocalNameAttrName =  (String)ftAMap.get(nextNodeLocalName);

							ArrayList tagMD =
									(ArrayList) wfsRequest.getCacheManager().getFeatureTypeTags().get((ftNS + CacheConstants.NS_SEP + ftName));
							if (WFSUtil.isTagTypeSimple(nextNodeLocalName, tagMD, true, wfsRequest)) {
								WFSProcessor.processSimpleNode(conn, attrValuesHash, nextNodeLocalNameAttrName, nextNode, tagMD, wfsRequest, true, gml3);

								// process the attributes for this simple tag
								WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, attrValuesHash, node, nextNode, wfsRequest, gml3);

							} else if (WFSProcessor.isTagTypeArray(nextNodeLocalName, tagMD, true, wfsRequest)) {
								WFSProcessor.processArrayNode(conn, attrValuesHash, nextNodeLocalNameAttrName, nextNode, tagMD, wfsRequest, true, gml3);
							} else {
								WFSProcessor.processComplexNode(conn, attrValuesHash, nextNodeLocalNameAttrName, nextNode, tagMD,  wfsRequest, true, gml3);
							}
          	}
            }
          }
            // end for loop that processes the subnodes of featureinstance node

            // Store any featuretype attrs from the unprefixed attrName
            // to a fully prefixed attrName
						WFSProcessor.processFeatureTypeAttrs(conn, attrValuesHash, node, wfsRequest, gml3);

						// for wfs 1.1 transactions, the key values are later to be used as FeatureId
          // values to be sent back as part of the wfs:InsertResult info back to the client.
          ArrayList ftKeysV = new ArrayList(); // prepared attr values for insertion into featuretable(s)
          ArrayList finalFtKeyCols =
              WFSProcessor.getFtKeyColName((ftNS + CacheConstants.NS_SEP + ftName), wfsRequest);

          // Slot 0 receives the fid string, slot 1 an ArrayList of CacheItem key values, one per
          // key column in finalFtKeyCols order.
          ftKeyVals = new Object[2];

          String sqlQuery = WFSProcessor.populateBindParams(ftKeysV, ftTableName, conn,
					                                attrValuesHash, finalFtKeyCols, ftKeyVals);

          try {

            ps = (OraclePreparedStatement) conn.prepareStatement(sqlQuery);
            //Bind
            wfsRequest.getCacheManager().bindInputParams(conn, ps, ftKeysV);
            logger.finest("DB Command :" + sqlQuery);
            WSProperties.logBindParams(logger, ftKeysV);

            // Statement close and WLS statement cleanup run in finally even when the insert fails,
            // so a failed feature does not leave the statement open.
            ps.executeUpdate();

          } finally {
						// explicitly invoke the prepared statement close method
						if (ps != null) {
							ps.close();
						}
						// Runs after close so the cleanup also covers statements the server layer
						// keeps for this SQL text.
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlQuery, true);
					}         

          // set the status as success for trans insert operation
          transResponse.setStatusSuccess(true);

          // record for insert results
          feature =
                (XMLElement) transResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL,
                                                                    "wfs:Feature"); //  for insertResults

          if (insertRequest.getHandle() != null)
            feature.setAttribute("handle",
                                 insertRequest.getHandle());

          XMLElement ftIdElem =
            (XMLElement) transResponse.getXMLDocument().createElementNS(CacheConstants.OGC_URL,
                                                                        "ogc:FeatureId");
          feature.appendChild(ftIdElem);

          // With key columns A and B, after the first feature selectCrit is " t.A = ?  OR t.B = ?
          // ". Each key column adds one term and one bind value, so the two always stay in step.
          for ( int k = 0; k < finalFtKeyCols.size(); k++ ) {
				    String keyColumnName = (String) finalFtKeyCols.get( k );

				    CacheItem value = (CacheItem)((ArrayList)ftKeyVals[1]).get( k );

					if( ! selectCrit.equals("" ) ) {
						selectCrit = selectCrit + " OR t." +  
						  keyColumnName + " = ? " ;
						  }
					else {
							selectCrit = selectCrit + " t." +
							keyColumnName + " = ? ";
					}
			    bindParams.add( value );
          }
           
           // For types with formatted key columns, the fid is read back from the database with the
           // formatted expression instead of the raw key values. The predicate here has no "t."
           // alias because the query names the table without one.
           if ( wfsRequest.getCacheManager().isFormattedFTPKCols(ftNS + CacheConstants.NS_SEP + ftName)){
           	ArrayList bindParams2 = new ArrayList();
						String selectCrit2 = "";
						for ( int k = 0; k < finalFtKeyCols.size(); k++ ) {
							String keyColumnName = (String) finalFtKeyCols.get( k );
									
							CacheItem value = (CacheItem)((ArrayList)ftKeyVals[1]).get( k );
									
							if( ! selectCrit2.equals("" ) ) {
							selectCrit2 = selectCrit2 + " AND " +  
													keyColumnName + " = ? " ;
									}
							else {
									selectCrit2 = selectCrit2 + " " +
									keyColumnName + " = ? ";
							}
					 bindParams2.add( value );
							 
						}
           String sqq = " select "+ 
           	   wfsRequest.getCacheManager().getFormattedKeyCols(ftNS + CacheConstants.NS_SEP + ftName)
           	                + "  from " + ftTableName + "  where "+ selectCrit2;
           ftKeyVals[0] = WFSProcessor.getFidStrVal(ftNS + CacheConstants.NS_SEP + ftName, conn,
           		sqq, bindParams2, wfsRequest);
           
           }
           // Without formatted key columns the fid is whatever populateBindParams put in slot 0.
           ftIdElem.setAttribute("fid", (String) ftKeyVals[0]);
           	
          transResponse.addOpResult(feature);

					}
        }
        
        // The last type's ftNS, ftName and predicate are recorded here.
        if(isTableCached) {
                	logger.finest("TABLE IS CACHED");
        	DBOperationMetaData op = new DBOperationMetaData();
        	op.setOpType(1);
        	op.setFeatureTypeNameNS(ftNS);
        	op.setFeatureTypeName(ftName);
        	op.setSelectCriteria( selectCrit );
        	op.setBindParams(bindParams);
          
        	dbOpMetaD.add( op );
        } else {
                	logger.finest("TABLE IS NOT CACHED");
                }

        transResponse.setHandle(tRequest.getHandle());

      } else if (((InsertRequest) insertRequest).getInsertContentType() ==
               WFSConstants.WFS_FEATURECOLLECTION) {

        // Loop for each featureMember node
        //  for ( <featuretype1> nodes, as above)
        // and return the keys of the tuple.

        ArrayList fMemberNodeVector = insertRequest.getContent();
        // we expect a single featurecollection as the content for insert operation.
        node = (Node) fMemberNodeVector.get(0);

        // Only the first content node is used; it is taken as the single feature collection.
        NodeList featureMembers = node.getChildNodes();
				Object[] ftKeyVals = null;
        

				for (int j = 0; j < featureMembers.getLength(); j++) {
					// Reset per member for the same reason as in the single-feature loop.
					ftKeyVals = null;
					node = (Node) featureMembers.item(j);

					// process this non-white spaced node
					if (!WFSProcessor.canIgnoreNode(node)) {

						String nodeNS = node.getNamespaceURI();
						String localNameStr = node.getLocalName();

						// A member is accepted if it is gml:featureMember or a member element that
						// the cache manager recognises for this collection's type.
						if ((nodeNS.equals(CacheConstants.GML_URL) &&
								localNameStr.equals(WFSConstants.FEATURE_MEMBER))
								||
								wfsRequest.getCacheManager().isFeatureMember(((Node) fMemberNodeVector.get(0)).getNamespaceURI(),
								((Node) fMemberNodeVector.get(0)).getLocalName(),nodeNS, localNameStr )
								) {

							// The member wraps exactly one feature; its first non-whitespace child
							// is the feature instance.
							node = WFSProcessor.getFirstNonWSChildNode(node);
							if (ftName != null && !(ftNS + CacheConstants.NS_SEP + ftName).equals(node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName())) {
								if (isTableCached)
									Transaction.addInsertMetaData(dbOpMetaD, ftNS, ftName, selectCrit, bindParams);
								selectCrit = "";
								bindParams = new ArrayList();
							}
							ftName = node.getLocalName();
							ftNS = node.getNamespaceURI();

							gml3 = false;
							if (wfsRequest.getCacheManager().isGML3((ftNS + CacheConstants.NS_SEP + ftName)))
								gml3 = true;
							  
							// The tablename in which the data is to be inserted
							String ftTableName = Util.checkSQLName(
									wfsRequest.getCacheManager().getFeatureTableName((ftNS + CacheConstants.NS_SEP + ftName)),
									CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

							isTableCached =
									wfsRequest.getCacheManager().isTableCached(ftTableName);

							if (wfsRequest.getCacheManager().isDocBasedFeatureType((ftNS + CacheConstants.NS_SEP + ftName))) {
								// Process the insert operation for a document - based 
								// (binary or xml) feature type

								feature =
											(XMLElement) transResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:Feature");
								if (insertRequest.getHandle() != null)
									feature.setAttribute("handle", insertRequest.getHandle());

								StringBuffer keySS = new StringBuffer(selectCrit);
								Transaction.processInsertDocBased(conn, node, wfsRequest,
										transResponse, keySS, bindParams, feature,
										isTableCached);
								selectCrit = keySS.toString();

							} else {
							// Process the insert operation for an attribute - based feature type

							Hashtable ftAMap = wfsRequest.getCacheManager().getFeatureTypeAttrMap((ftNS + CacheConstants.NS_SEP + ftName));

																NodeList ftInstanceNL = node.getChildNodes();

																Hashtable attrValuesHash = new Hashtable();

								// process the featureinstance node(s) in order to collect
								// the attribute values; this will enable these atrribute values
								// to be inserted into the feature table attributes of this featuretype
								for (int k = 0; k < ftInstanceNL.getLength(); k++) {
									Node nextNode = ftInstanceNL.item(k);

									// process only those nodes that are not whitespaced. Note
									// white-spaced implies Text node having value that transforms to an empty string
									// after apply .trim() on it
									if (WFSProcessor.isNotWSNode(nextNode)) {
										String nextNodeLocalName =  nextNode.getLocalName();
										if(!nextNodeLocalName.equalsIgnoreCase("boundedBy")) {

										String nextNodeLocalNameAttrName =  (String)ftAMap.get(nextNodeLocalName);

																			ArrayList tagMD =
																			  (ArrayList)(wfsRequest.getCacheManager().getFeatureTypeTags().get((ftNS + CacheConstants.NS_SEP + ftName)));
                                      
                    // tagMD is dereferenced here, so a type with no tag metadata fails at this
                    // point rather than inside the type checks below.
                    logger.finest("tagMetadataInfo: "+tagMD.toString());
                    
																			if (WFSUtil.isTagTypeSimple(nextNodeLocalName, tagMD, true, wfsRequest)) {
																				WFSProcessor.processSimpleNode(conn, attrValuesHash,
																													nextNodeLocalNameAttrName, nextNode, tagMD,
                                                          wfsRequest, true, gml3);

																				// process the attributes for this simple tag
																				WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, attrValuesHash, node, nextNode, wfsRequest, gml3);

																			} else if (WFSProcessor.isTagTypeArray(nextNodeLocalName, tagMD, true, wfsRequest)) {
																				WFSProcessor.processArrayNode(conn, attrValuesHash, nextNodeLocalNameAttrName,
																												nextNode, tagMD, wfsRequest, true, gml3);
																			} else {
																				WFSProcessor.processComplexNode(conn, attrValuesHash, nextNodeLocalNameAttrName,
																													nextNode, tagMD, wfsRequest, true, gml3);
                                                      
                                      }
										}
									}
								}
															// end for loop that processes the subnodes of featureinstance node

															// Store any featuretype attrs from the unprefixed attrName
															// to a fully prefixed attrName
															WFSProcessor.processFeatureTypeAttrs(conn, attrValuesHash, node, wfsRequest, gml3); 
										
														   	// for wfs 1.1 transactions, the key values are later to be used as FeatureId
									// values to be sent back as part of the wfs:InsertResult info back to the client.
									ArrayList ftKeysV = new ArrayList(); // prepared attr values for insertion into featuretable(s)
									ArrayList finalFtKeyCols =
										WFSProcessor.getFtKeyColName((ftNS + CacheConstants.NS_SEP + ftName), wfsRequest);

															ftKeyVals = new Object[2];

															// Insert the feature instance data into featuretables
															String sqlQuery = WFSProcessor.populateBindParams(ftKeysV, ftTableName,
																															conn, attrValuesHash,
																															finalFtKeyCols, ftKeyVals);

									try {
										ps = (OraclePreparedStatement) conn.prepareStatement(sqlQuery);
										//Bind
										wfsRequest.getCacheManager().bindInputParams( conn, ps, ftKeysV);
										logger.finest("DB Command :"+ sqlQuery);
										WSProperties.logBindParams(logger, ftKeysV);
										  
										ps.executeUpdate();

									} finally {
										// explicitly invoke the prepared statement close method
										if (ps != null) {
											ps.close();
										}
										WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlQuery, true);
									}                                  

									// set the status as success for trans insert operation
									transResponse.setStatusSuccess(true);

									// record for insert results
									feature = (XMLElement) transResponse.getXMLDocument()
												.createElementNS(CacheConstants.WFS_URL, "wfs:Feature"); //  for insertResults

									if (insertRequest.getHandle() != null)
										feature.setAttribute("handle", insertRequest.getHandle());

									XMLElement ftIdElem = (XMLElement) transResponse.getXMLDocument()
																												.createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
									feature.appendChild(ftIdElem);

									for ( int k = 0; k < finalFtKeyCols.size(); k++ ) {
									    String keyColumnName = (String) finalFtKeyCols.get( k );

									    CacheItem value = (CacheItem)((ArrayList)ftKeyVals[1]).get( k );

										if( ! selectCrit.equals("" ) ) {
											// Joined with lowercase "or", unlike the
											// single-feature path; SQL keywords are
											// case-insensitive, so the result is the same.
											selectCrit = selectCrit + " or t." +  
											  keyColumnName + " = ? " ;
									        }
										else {
									  	    selectCrit = selectCrit + " t." +
									  		keyColumnName + " = ? ";
										}
									    bindParams.add( value );
									}
									if ( wfsRequest.getCacheManager().isFormattedFTPKCols(ftNS + CacheConstants.NS_SEP + ftName)){
										ArrayList bindParams2 = new ArrayList();
										String selectCrit2 = "";
										for ( int k = 0; k < finalFtKeyCols.size(); k++ ) {
									    String keyColumnName = (String) finalFtKeyCols.get( k );
												  
									    CacheItem value = (CacheItem)((ArrayList)ftKeyVals[1]).get( k );
												  
									    if( ! selectCrit2.equals("" ) ) {
									  	    selectCrit2 = selectCrit2 + " AND " +  
									  	    keyColumnName + " = ? " ;
											    }
									    else {
									  	    selectCrit2 = selectCrit2 + " " +
									  		  keyColumnName + " = ? ";
									    }
									   bindParams2.add( value );
											   
									}
										String sqq = " select "+ 
												wfsRequest.getCacheManager().getFormattedKeyCols(ftNS + CacheConstants.NS_SEP + ftName)
															+ "  from " + ftTableName + "  where "+ selectCrit2;
										ftKeyVals[0] = WFSProcessor.getFidStrVal(ftNS + CacheConstants.NS_SEP + ftName, conn,
												sqq, bindParams2, wfsRequest);
									
									}
									ftIdElem.setAttribute("fid", (String) ftKeyVals[0]);  


									transResponse.addOpResult(feature);

								}

						}
					}
				}
				// The transaction handle is set after the loop, before the cached-table metadata
				// is recorded.
				transResponse.setHandle(tRequest.getHandle());
				
				// Uses the isTableCached value of the last member processed; with no accepted
				// member this is still false.
				if(isTableCached) {
				    
					// populate the arraylists with a selectStmt
					// that could be re-compiled at transaction commit time
					DBOperationMetaData op = new DBOperationMetaData();
					op.setOpType(1);
					op.setFeatureTypeNameNS(ftNS);
					op.setFeatureTypeName(ftName);
					op.setSelectCriteria( selectCrit );
					op.setBindParams( bindParams );
					

				    dbOpMetaD.add( op );  
				}
			}

      // end else-if processing a featureCollection or single feature

      else {
        // Neither single features nor a feature collection.
        transResponse.setStatusSuccess(false);
        transResponse.setErrorLocator(insertRequest.getHandle());
        transResponse.setHandle(tRequest.getHandle());
        String ignoreMessageId = "WFS-1048";
        WFSProcessor.throwWFSException(wfsRequest, ignoreMessageId, null);
      }
    } catch (SQLException sqle) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(insertRequest.getHandle());
	  transResponse.setMessage(sqle.getMessage());
      transResponse.setHandle(tRequest.getHandle());
      logger.error( sqle );
      String ignoreMessageId = "WFS-1038";
      WFSProcessor.throwWFSException(wfsRequest, ignoreMessageId, sqle);
    } catch (IOException ioe) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(insertRequest.getHandle());
      transResponse.setMessage(ioe.getMessage());

      transResponse.setHandle(tRequest.getHandle());
      logger.error( ioe );
      String ignoreMessageId = "WFS-1038";
      WFSProcessor.throwWFSException(wfsRequest, ignoreMessageId, ioe);
    } catch (XSLException xsle) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(insertRequest.getHandle());
      transResponse.setMessage(xsle.getMessage());

      transResponse.setHandle(tRequest.getHandle());
      logger.error( xsle );
      String ignoreMessageId = "WFS-1038";
      WFSProcessor.throwWFSException(wfsRequest, ignoreMessageId, xsle);
    } catch (DataException dex) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(insertRequest.getHandle());
      transResponse.setMessage(dex.getMessage());

      transResponse.setHandle(tRequest.getHandle());
      logger.error( dex );
      String ignoreMessageId = "WFS-1038";
      WFSProcessor.throwWFSException(wfsRequest, ignoreMessageId, dex);
    } catch (WFSException wfse) {
      // Passed through unchanged so it is not wrapped as a second WFS-1038.
      throw wfse;
    }

  } // end processInsert

 }// end Transaction11 class
