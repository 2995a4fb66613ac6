package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

public class WFSProcessor {
    static Logger  logger   =    
                                                                Logger.getLogger ("oracle.spatial.wfs.WFSProcessor");
   
    /**
     * Builds the response root for a WFS request inside the result's own XMLDocument, choosing the
     * branch by request type 1 to 6. Any other type returns null from here.
     */
    public static XMLElement processOutput(WFSResult     wfsResult,
                                    WFSRequest    wfsRequest, Connection conn) 
    throws WFSException {
        XMLDocument xmlDocument = null;
        try {
         
            XMLElement root = null;   
           
            // 1 = GetFeature, 2 = GetFeatureWithLock
            if (wfsRequest.getType() == 1 || wfsRequest.getType() == 2) { 
                
                GetFeatureRequest getFeatureRequest = 
                    (GetFeatureRequest)wfsRequest.getRequest();
                GetFeatureResponse getFeatureResponse = 
                    (GetFeatureResponse)wfsResult.getResult();
                xmlDocument = getFeatureResponse.getXMLDocument();
                
                // The root is created before the hits check because the hits path only adds
                // attributes to it.
                root = generateFeatureCollecionBeginTag(getFeatureRequest, getFeatureResponse, 
                                                        wfsRequest.getCacheManager(), wfsRequest);

                String version = getFeatureRequest.getVersion();
                logger.debug("For GET_FEATURE or GET_FEATUREWITHLOCK operation: the WFS version is "+version);
                boolean hitsOption = false;
                // look to see if resultType=hits option was chosen
                for (int i =0; i < getFeatureRequest.rootAttrs.size(); i++) {
                  // Each rootAttrs entry is a name/value pair. Both parts are matched
                  // case-insensitively, and the first match ends the search.
                  String nsi[] = ((String []) getFeatureRequest.rootAttrs.get(i));                
                  if (nsi[0].equalsIgnoreCase("resulttype") &&
                      nsi[1].equalsIgnoreCase("hits")) {
                      hitsOption = true;
                      // The count is the number of query result elements, so 12 results give
                      // numberOfFeatures="12".
                      root.setAttribute("numberOfFeatures", Integer.toString(getFeatureResponse.queryResults.size()));
                      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                      root.setAttribute("timeStamp", sdf.format(new Timestamp(new Date().getTime())));                       
                      logger.finest("HITS tag is used");
                      break;
                  }
                }              
                
                // With resultType=hits, the root gets no envelope and no feature members, and it
                // is returned without being appended to xmlDocument.
                if (!hitsOption ) { // when hitsOption is set, we just need the numberOfFeatures and timeStamp 
                                    // attributes of the root
                     
                      if (!getFeatureResponse.isGML3()) {
                     
                        // non-GML3 output is only supported for WFS 1.0.0
                        if(!version.equals("1.0.0"))
                        {
                           throwWFSException(wfsRequest,"WFS-1017", null);
                        } 
                        
                        // Non-GML3 output reaches this point only for version 1.0.0 and gets a
                        // bounding box. GML3 output gets an envelope from the 1.0.0 or 1.1.0
                        // helper.
                        GetFeatureProcess10.generateCollectionBBox(root, getFeatureResponse, wfsRequest, conn);
                     
                      
                        
                      }else if(version.equals("1.0.0"))
                              {
                                GetFeatureProcess10.generateCollectionEnvelope(root, getFeatureResponse, wfsRequest, conn);     
                              } else if (version.equals("1.1.0")) 
                                        {
                                         GetFeatureProcess11.generateCollectionEnvelope(root, getFeatureResponse, wfsRequest, conn);
                                        }else
                                          { 
                                              throwWFSException(wfsRequest,"WFS-1017", null);  
                                          }	    
                              
                      // Members are appended after the bounding box or envelope, so the box or
                      // envelope comes first in document order.
                      generateFeatureMemberList(root, getFeatureResponse);
                      // The root is attached to the document only after all its children are
                      // built.
                      xmlDocument.appendChild(root);
                }
            }else if (wfsRequest.getType() == 3) { // GetCapabilities
                GetCapabilitiesResponse getCapabilitiesResponse = 
                    (GetCapabilitiesResponse)wfsResult.getResult();
                xmlDocument = getCapabilitiesResponse.getXMLDocument();              
                // The capabilities root is returned as built by the response. Nothing is appended
                // here.
                return getCapabilitiesResponse.getRoot();
            } else if (wfsRequest.getType() == 4) { // DescribeFeatureType
                DescribeFeatureResponse describeFeatureResponse = 
                    (DescribeFeatureResponse)wfsResult.getResult();
                xmlDocument = describeFeatureResponse.getXMLDocument();
                root = describeFeatureResponse.getRoot();
                // A Document may hold only one element child, so the root is appended only when
                // the document has none yet.
                if (xmlDocument.getDocumentElement() == null) 
                    xmlDocument.appendChild(root);
            }else if (wfsRequest.getType() == 5) { // LockFeature
                LockFeatureRequest lockFeatureRequest = 
                    (LockFeatureRequest)wfsRequest.getRequest();
                LockFeatureResponse lockFeatureResponse = 
                    (LockFeatureResponse)wfsResult.getResult();
                xmlDocument = lockFeatureResponse.getXMLDocument();
                root = generateLockFeatureResponse(lockFeatureRequest, lockFeatureResponse);
               
                xmlDocument.appendChild(root);
            } else if (wfsRequest.getType() == 6) { // Transaction
                TransactionRequest transactionRequest = 
                    (TransactionRequest)wfsRequest.getRequest();
                TransactionResponse transactionResponse = 
                    (TransactionResponse)wfsResult.getResult();
                String version = transactionRequest.getVersion();
                xmlDocument = transactionResponse.getXMLDocument();
                XMLElement transactionResultElement = null;
                // On success, version 1.0.0 puts each operation result directly under the root and
                // then adds a SUCCESS TransactionResult. Any other version, including null, takes
                // the summary branch.
                if (transactionResponse.getStatusSuccess()) {
                    root = generateTransactionRoot(transactionRequest, transactionResponse);
                    xmlDocument.appendChild(root);
                    if (version != null && version.equalsIgnoreCase("1.0.0")) {
                        ArrayList opResults = transactionResponse.getOpResultList();
                        if (opResults != null) {
                            for (int i = 0; i < opResults.size(); i++) {
                                root.appendChild((XMLElement)opResults.get(i));
                            }
                        }
                        // add a TransactionResult element with a SUCCESS status
                        transactionResultElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResult");
                         if (transactionResponse.getHandle() != null)
                             transactionResultElement.setAttribute("handle", transactionResponse.getHandle());
                         root.appendChild(transactionResultElement);
                         XMLElement statusElement =  (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:Status");                       
                         XMLElement success = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:SUCCESS");                       
                         statusElement.appendChild(success);
                         transactionResultElement.appendChild(statusElement);
                         
                    }
                    else {
                        XMLElement transactionSummaryElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionSummary");
                        root.appendChild(transactionSummaryElement);
                        
                        XMLElement totalInsertedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:totalInserted");
                        // The totals come from the counts kept on the request, not from the
                        // response.
                        totalInsertedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpInsertCount())));
                        transactionSummaryElement.appendChild(totalInsertedElement);
                        
                        XMLElement totalUpdatedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                "wfs:totalUpdated");
                        totalUpdatedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpUpdateCount()))); 
                        transactionSummaryElement.appendChild(totalUpdatedElement);
                        
                        XMLElement totalDeletedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:totalDeleted");
                        totalDeletedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpDeleteCount()))); 
                        transactionSummaryElement.appendChild(totalDeletedElement);
                        
                        // InsertResults is added whenever the list is non-null, even when it is
                        // empty. It is skipped only when the list is null.
                        ArrayList opResults = transactionResponse.getOpResultList();
                        if (opResults != null) {
                            XMLElement insertResults = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:InsertResults");
                            root.appendChild(insertResults);
                            for (int i = 0; i < opResults.size(); i++) {
                                insertResults.appendChild((XMLElement)opResults.get(i));
                            }
                        }                                           
                    }
                }else {
                  // a failed transaction is reported as a FAILED TransactionResult for WFS 1.0.0
                  // and as an exception report otherwise
                if (version != null && version.equalsIgnoreCase("1.0.0")) {
                    // A failed 1.0.0 transaction still gets a normal response root, carrying a
                    // FAILED status.
                    root = generateTransactionRoot(transactionRequest, transactionResponse); //wfs100
                    xmlDocument.appendChild(root);
                    transactionResultElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResult");
                    if (transactionResponse.getHandle() != null)
                        transactionResultElement.setAttribute("handle", transactionResponse.getHandle());
                    root.appendChild(transactionResultElement);
                    XMLElement statusElement =  (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:Status");                       
                    XMLElement failed = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:FAILED");                       
                    statusElement.appendChild(failed);
                    transactionResultElement.appendChild(statusElement);
                    // Locator and Message are optional and follow Status in this order when
                    // present.
                    if (transactionResponse.getErrorLocator() != null) {
                        XMLElement locatorElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:Locator");
                        locatorElement.appendChild(xmlDocument.createTextNode(transactionResponse.getErrorLocator()));
                        transactionResultElement.appendChild(locatorElement);
                    }
                    if (transactionResponse.getMessage() != null) {
                        XMLElement messageElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                             "wfs:Message");
                        messageElement.appendChild(xmlDocument.createTextNode(transactionResponse.getMessage()));
                        transactionResultElement.appendChild(messageElement);
                    }
                }
                else {
                    // For versions other than 1.0.0, the failure becomes an exception report. The
                    // message falls back to "Failed Transaction Request" when the response has
                    // none, and the locator may be null.
                    NoApplicableCodeException exception =  new NoApplicableCodeException(transactionResponse.getMessage() !=null ? transactionResponse.getMessage():"Failed Transaction Request"
                                                                                           , transactionResponse.getErrorLocator(),null,null);
                     // the WFS 1.1 exception handler builds the report in xmlDocument and returns its root
                     root =  OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
                                 .createExceptionReport(exception,xmlDocument);
                    
                }
                }
            }
            return root;             
        }
        catch (RuntimeException e) {
            throwWFSException(wfsRequest, "WFS-1039", e);
        }
        catch (WFSException e) {
           throw e;
        }
        catch (Exception e) {
            throwWFSException(wfsRequest, "WFS-1040", e);
        }   
        return null;
    }
    
     /**
      * Builds the LockFeature response root: WFS_LockFeatureResponse for 1.0.0 and
      * LockFeatureResponse for 1.1.0. A null or other version raises WFS-1017.
      */
     static XMLElement generateLockFeatureResponse(LockFeatureRequest lockFeatureRequest,
                                                               LockFeatureResponse lockFeatureResponse)
     throws WFSException {
     
       XMLDocument xmlDocument = lockFeatureResponse.getXMLDocument();
       XMLElement root  = null;    

       if(lockFeatureRequest.getVersion() != null && lockFeatureRequest.getVersion().equals("1.0.0")) { 
           root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                              "wfs:WFS_LockFeatureResponse");
       } 
       else if(lockFeatureRequest.getVersion() != null && lockFeatureRequest.getVersion().equals("1.1.0")) {  
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                              "wfs:LockFeatureResponse");
       }
       else throwWFSException("","WFS-1017", null);                                                                  
       
       ArrayList NsList = lockFeatureRequest.getNSList(); 
       boolean bwfsns=false, bogcns=false, bgmlns=false;
       for(int i = 0; i < NsList.size(); i++) {
            String item[] = (String [])NsList.get(i);
            logger.finest("item[0]: "+item[0]);
            logger.finest("item[1]: "+item[1]);
   
            // Of the request's namespace entries, only schemaLocation is copied, as an xsi
            // attribute. Default xmlns entries are not copied onto this root.
            if(item[0].equals(WFSConstants.SCHEMALOCATION) || item[0].equals("xmlns"))  {
                    if(item[0].equals(WFSConstants.SCHEMALOCATION))
                       root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",CacheConstants.XSI+item[0], item[1]);                                          
           } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns)
                     bwfsns = true; 
                 if(item[1].equals(CacheConstants.GML_URL) && !bgmlns)
                     bgmlns = true; 
                 if(item[1].equals(CacheConstants.OGC_URL) && !bogcns)
                     bogcns = true;                                         
           }        
       }
       // LockId is appended first, then the locked and the not-locked feature elements, each only
       // when present.
       XMLElement lockId = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                "wfs:LockId");
       lockId.appendChild(xmlDocument.createTextNode(lockFeatureResponse.getLockId()));  
       
       root.appendChild(lockId);  
       
       if (lockFeatureResponse.getFeatureLocked() != null)
            root.appendChild(lockFeatureResponse.getFeatureLocked());
       if (lockFeatureResponse.getFeatureNotLocked() != null)
            root.appendChild(lockFeatureResponse.getFeatureNotLocked());
       return root;
     }
  
    
    /**
     * Creates the FeatureCollection start element and its attributes. wfs:FeatureCollection is
     * used only when both the collection namespace and name are null. Otherwise the name is
     * qualified with the alias found for that namespace, or with "fcNS" when none is found.
     */
    static XMLElement generateFeatureCollecionBeginTag(GetFeatureRequest    getFeatureRequest,
                                                  GetFeatureResponse   getFeatureResponse,
                                                  CacheManager cacheManager, 
                                                  WFSRequest           wfsRequest)
    {
        XMLDocument xmlDocument = getFeatureResponse.getXMLDocument();
        XMLElement featureCollection = null;
        if (getFeatureResponse.getFeatureCollectionNS() == null && 
            getFeatureResponse.getFeatureCollectionName() == null) {
            featureCollection = 
              (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL,  "wfs:FeatureCollection");           
        }
        else {
            String alias = WFSUtil.getFMAliasName(wfsRequest, getFeatureResponse.getFeatureCollectionNS());
            if (alias == null)
              alias = "fcNS"; 
            featureCollection = 
              (XMLElement)xmlDocument.createElementNS(getFeatureResponse.getFeatureCollectionNS(), 
                                                      alias+":"+
                                                      getFeatureResponse.getFeatureCollectionName());
        }
        ArrayList NsList = getFeatureRequest.getNSList(); 
        boolean bwfsns=false, bogcns=false, bgmlns=false;
        boolean bSchemaLocation = false;
        
         // A GetFeatureWithLock request carries its lock id on the collection element.
         if(getFeatureRequest.getLockOption()) { /* getfeature_with_lock*/   
             featureCollection.setAttribute("lockId", getFeatureResponse.getLockId());
         }
    
        for(int i = 0; i < NsList.size(); i++) {
            String item[] = (String [])NsList.get(i);
            logger.finest("item[0]: "+item[0]);
            logger.finest("item[1]: "+item[1]);
   

            // Each namespace list entry is a pair: item[0] is schemaLocation, xmlns or a prefix,
            // and item[1] is the value or namespace URL.
            if(item[0].equals(WFSConstants.SCHEMALOCATION) || 
               item[0].equals("xmlns"))  {              
              // The generated pair goes before the request's own schemaLocation value. With
              // namespace segment N, base URI B and feature type id 7, loc becomes "N
              // B?featureTypeId=7 " followed by item[1].
              if(item[0].equals(WFSConstants.SCHEMALOCATION)) { 
                bSchemaLocation = true;
                // collect urls to generate schemaLocation based on featuretypeID
                ArrayList qlist = getFeatureRequest.getQueries();
                String loc="";
                for (int fti = 0; fti < qlist.size(); fti++) {
                  ArrayList name = ((Query)qlist.get(fti)).getTypeNames();
                  for (int j=0; j<name.size(); j++) {
                    String ftName = (String)name.get(j);
                    String ns = CacheManager.getNsUrlSegment(ftName);
                    Hashtable featureInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(ftName);
                    // Type names missing from the feature-type table add nothing to loc.
                    if (featureInfo != null) {
                      Integer id = (Integer)featureInfo.get(CacheConstants.FEATURETYPEID);
                      String url_loc = wfsRequest.getGetBaseURI()+"?featureTypeId="+id.intValue();
                      if (url_loc != null)
                        loc = ns +" "+url_loc+" ";
                    }
                  }
                }
                                  
                loc+=item[1];
                
                featureCollection.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+item[0], loc);
              } else {
                // A default namespace from the request is copied as a plain xmlns attribute.
                featureCollection.setAttribute("xmlns", item[1]);
              }

            } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns)
                     bwfsns = true; 
                 if(item[1].equals(CacheConstants.GML_URL) && !bgmlns)
                     bgmlns = true; 
                 if(item[1].equals(CacheConstants.OGC_URL) && !bogcns)
                     bogcns = true;                                         
           }        
    
            
        }
        // When the request gave no schemaLocation, the generated pair is used alone. If no type
        // name matched, the attribute is set to an empty string.
        if(!bSchemaLocation){
            // collect urls to generate schemaLocation based on featuretypeID
            ArrayList qlist = getFeatureRequest.getQueries(); 
            String loc="";
            for (int fti = 0; fti < qlist.size(); fti++) {
              ArrayList name = ((Query)qlist.get(fti)).getTypeNames();
              for (int j=0; j<name.size(); j++) {
                String ftName = (String)name.get(j);
                String ns = CacheManager.getNsUrlSegment(ftName);
                Hashtable featureInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(ftName); 
                if (featureInfo != null) {
                  Integer id = (Integer)featureInfo.get(CacheConstants.FEATURETYPEID);
                  String url_loc = wfsRequest.getGetBaseURI()+"?featureTypeId="+id.intValue();
                  if (url_loc != null)
                    loc = ns +" "+url_loc+" ";
                }
              }
            }
                              
            featureCollection.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+WFSConstants.SCHEMALOCATION, loc);
         }
        
        return featureCollection;
    }
    
    
    
    /**
     * Looks up the SRS name for a namespace and SRID in MDSYS.SrsNameSpace_Table. srid must parse
     * as an int, or NumberFormatException escapes. If no row matches, WFS-1034 is raised.
     */
    static String getSRName(String SrsNmSpc, String srid, WFSRequest wfsRequest,
                            Connection conn) 
    throws WFSException, SQLException {
        int sridInt = new Integer(srid).intValue();
        String srsNameSpace = SrsNmSpc;
        String sql = 
            " select SrsName " + 
            "  from MDSYS.SrsNameSpace_Table " + 
            " where  SrsNameSpace = ? and sdo_srid = ? ";
        
        String srsName = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, srsNameSpace);
            preparedStatement.setInt(2, sridInt);
            logger.finest("DB Command :" + sql);
            logger.finest("Parameter 1: " +srsNameSpace);
            logger.finest("Parameter 2: "+sridInt);
            resultSet = preparedStatement.executeQuery();
            // Only the first matching row is used.
            if (resultSet.next()) {
                srsName = resultSet.getString("SrsName");
            }else {
                resultSet.close();
                preparedStatement.close();
                throwWFSException(wfsRequest, "WFS-1034", null); 
            }
        }
        finally {
            if (resultSet != null)
                resultSet.close();
            if (preparedStatement != null)
                preparedStatement.close();
            // The statement is cleared from the WebLogic statement cache on every exit, including
            // when WFS-1034 is thrown.
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql,true);
        }
        return srsName;
    }
    
    
   
    
    /**
     * Appends every query result element to node in list order. appendChild moves each element out
     * of any parent it already has.
     */
    static void generateFeatureMemberList(XMLElement node, GetFeatureResponse getFeatureResponse) {
        ArrayList queryResults = getFeatureResponse.getQueryResults();
        for (int i = 0; i < queryResults.size(); i++) {
           
            XMLElement featureMember = (XMLElement) queryResults.get(i);
           
            node.appendChild(featureMember);
                       
        }
    }
    
 
    
    
  
    // returns whether the feature type's primary key is a compound key
    static boolean hasCompoundKey(String featuretype_name, CacheManager cacheManager) {     
        Hashtable featuretypeInfo = null;
        String keyCol = null;
        featuretypeInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(featuretype_name);
        keyCol = (String)featuretypeInfo.get(CacheConstants.PRIMARY_KEY);
        // The key column is uppercased before the separator is searched for.
        if (keyCol.toUpperCase().indexOf(CacheConstants.PK_SEPARATOR) > -1 )
           return true;
        return false;  
    }

    /**
     * The element name is TransactionResponse only for version 1.1.0, compared case-insensitively.
     * Every other version, including null, gets WFS_TransactionResponse.
     */
    static XMLElement generateTransactionRoot(TransactionRequest transactionRequest, TransactionResponse transactionResponse) {
        XMLElement root;
        XMLDocument xmlDocument = transactionResponse.getXMLDocument();
         
         if(transactionRequest.getVersion() != null && transactionRequest.getVersion().equalsIgnoreCase("1.1.0")) {
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResponse");
         } 
         else {
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:WFS_TransactionResponse");             
         }
         ArrayList NsList = transactionRequest.getNSList(); 
         boolean bwfsns = false;
         // A null request version is written as "1.1.0".
         root.setAttribute("version", transactionRequest.getVersion() != null ? 
                                       transactionRequest.getVersion():"1.1.0");
    
         for(int i = 0; i < NsList.size(); i++) {
             String item[] = (String [])NsList.get(i);
             logger.finest("item[0]: "+item[0]);
             logger.finest("item[1]: "+item[1]);
   
             if(item[0].equals(WFSConstants.SCHEMALOCATION) || 
                item[0].equals("xmlns"))  {
                       
                 // Only the schemaLocation entry becomes an attribute on this root, in the xsi
                 // namespace.
                 if(item[0].equals(WFSConstants.SCHEMALOCATION)) 
                     root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+item[0], item[1]);
             } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns )
                     bwfsns = true;                                          
                 if(item[1].equals(CacheConstants.OGC_URL) )
                     ;                                                                 
             }
         }
         return root;
    }
  
    /**
     * Adds one xsd:attribute per tag attribute stored for a feature type's element. The lookup key
     * is namespace, NS_SEP, type name, FIELD_SEP, attribute name, NS_SEP and attribute namespace.
     * If no entry exists, nothing is appended.
     */
    static void generateFeatureTypeTagAttributeInfo(Node n, String fNameSpace, String featuretypeName,
                                                    String attrName, String attrNS, XMLElement sequenceNodeAdditionalAttrs,
                                                    ArrayList namespaces,  WFSRequest wfsRequest) {
        
      // Nodes are created in the target's owner document so they can be appended to it.
      XMLDocument doc = (XMLDocument)sequenceNodeAdditionalAttrs.getOwnerDocument();
      ArrayList featuretypeTagAttrs  = null;
      featuretypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP+attrName+CacheConstants.NS_SEP+attrNS);
      if (featuretypeTagAttrs != null) {          
          for (int i=0; i< featuretypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)featuretypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.ATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              // The type is prefixed only when an alias for its namespace is found. Otherwise the
              // bare type name is written.
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              sequenceNodeAdditionalAttrs.appendChild(attrNode);
          }
      }            
    }
    
    /**
     * Same as the tag variant, but for attributes of the feature type's complex type itself. The
     * key ends with FIELD_SEP and has no attribute part, and the nodes are appended to docElement.
     */
    static void generateComplexTypeAttributeInfo(Node n,  String fNameSpace, String featuretypeName, XMLElement docElement,
                                                 ArrayList namespaces, WFSRequest wfsRequest) {
      XMLDocument doc = (XMLDocument)docElement.getOwnerDocument();
      ArrayList complexTypeTagAttrs  = null;
      complexTypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP);
      if (complexTypeTagAttrs != null) {
          for (int i=0; i< complexTypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)complexTypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              docElement.appendChild(attrNode);
          }
      }
    }
    
    /**
     * Same as generateFeatureTypeTagAttributeInfo, but it reads the complex-type attribute table
     * through the XML_TYPEATTR keys.
     */
    static void generateComplexTypeTagAttributeInfo(Node n, String fNameSpace, String featuretypeName,
                                                    String attrName, String attrNS, XMLElement sequenceNodeAdditionalAttrs,
                                                    ArrayList namespaces,  WFSRequest wfsRequest) {
        
      XMLDocument doc = (XMLDocument)sequenceNodeAdditionalAttrs.getOwnerDocument();
      ArrayList complexTypeTagAttrs  = null;
      complexTypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP+attrName+CacheConstants.NS_SEP+attrNS);
      if (complexTypeTagAttrs != null) {          
          for (int i=0; i< complexTypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)complexTypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              sequenceNodeAdditionalAttrs.appendChild(attrNode);
          }
      }            
    }
    
    
    /**
     * True only when a '|' appears after the first character. "a|b" gives true, while "|b", "ab"
     * and null give false.
     */
    static boolean isChoiceSpatialElemRefs(String geometry) {
      if (geometry == null) return false;
      if (geometry.indexOf("|") > 0) return true;
      return false;
    }
    
  
}
