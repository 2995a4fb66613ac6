package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.cache.DateException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/***
 * 
 * Worker class that holds the logic for WFS operations.
 */
public class WFSProcessor {

    static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

    /**
     * When true, the delete path prints caught exception stack traces to standard output.
     */
    static boolean debug = false;

    /**
     * Processes the FeatureType Tag's Complex Attributes 
     * @param projectionAttrs
     * @param featureTypeNode
     * @param wfsReq
     * @throws WFSException
     */

    static void processFeatureTypeComplexTagAttrs
            (Connection conn, Hashtable projectionAttrs, Node featureTypeNode, WFSRequest wfsReq, boolean isAsenchronousKey) throws WFSException {
        try {
            Hashtable xmlTypeResult = null;
            // The type-level key has an empty element part after FIELD_SEP, unlike the
            // property-element key in processFeatureTypeComplexTagElemAttrs.
            String extFeatureTypeName = featureTypeNode.getNamespaceURI() + CacheConstants.NS_SEP + featureTypeNode.getLocalName();
            String key = extFeatureTypeName + CacheConstants.FIELD_SEP;
            ArrayList tagAttrs =
                    (ArrayList)wfsReq.getCacheManager().getFeatureTypeComplexTagAttrs().get(key);
            String attrValue = null;
            NamedNodeMap typeAttrs = featureTypeNode.getAttributes();
            if (typeAttrs != null) {
                for (int i = 0; i < typeAttrs.getLength(); i++) {
                    Node attr = typeAttrs.item(i);
                    String attrName = attr.getNodeName();
                            // Nothing is added when no complex attributes are cached for the key.
                            // Each cache entry whose XML name equals the attribute name writes
                            // into projectionAttrs under its DB column name, so a later match
                            // replaces an earlier one.
                            if(tagAttrs != null)
                            {
                              for(int k=0; k < tagAttrs.size(); k++)
                              {
                                Hashtable ht =
                                      (Hashtable)tagAttrs.get(k);                            
                                // Every cached entry must carry XML_TYPEATTRNAME, or this
                                // comparison throws NullPointerException.
                                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                                {
                                  String attrType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
                                  String xmlAttrType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
                                  
                                  String dbAttrName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                                  
                                  CacheItem attrValueCache =
                                      new CacheItem();
                                  populateCacheItem(conn, wfsReq, attrType,
                                                                  xmlAttrType,
                                                                  attrValueCache,
                                                                  attr, wfsReq.getNSList(),
                                                                  wfsReq.getScopedNSList(),isAsenchronousKey);
                                    projectionAttrs.put(dbAttrName, attrValueCache);
                                  

                                    
                                }
                              }
                            }

                        }
                    }
                }
         catch (SQLException e) {
            // The SQL error is reported without its cause, unlike the date error below.
            throwWFSException(wfsReq, "WFS-1011", null);
        }
        catch (DateException e) {
            throwWFSException(wfsReq, "WFS-1024", e);
        }
    }

    /**
     * Processes the FeatureType Tag's PROPERTY Elements Complex Attributes 
     * @param projectionAttrs
     * @param featureTypeNode
     * @param wfsReq
     * @throws WFSException
     */
    
    static void processFeatureTypeComplexTagElemAttrs
            (Connection conn, Hashtable projectionAttrs, Node featureTypeNode, Node elemNode, WFSRequest wfsReq, boolean isAsenchronousKey) throws WFSException { 
        try {
            Hashtable xmlTypeResult = null;
            String extFeatureTypeName = featureTypeNode.getNamespaceURI() + CacheConstants.NS_SEP + featureTypeNode.getLocalName();
            String elemName = elemNode.getNamespaceURI() + CacheConstants.NS_SEP + elemNode.getLocalName();

            // Key is the feature type and property element names, each as namespace URI, NS_SEP
            // and local name, joined by FIELD_SEP.
            String key = extFeatureTypeName + CacheConstants.FIELD_SEP + elemName;
            ArrayList tagAttrs =
                    (ArrayList)wfsReq.getCacheManager().getFeatureTypeComplexTagAttrs().get(key);
            String attrValue = null;
            NamedNodeMap typeAttrs = elemNode.getAttributes();
            if (typeAttrs != null) {
                for (int i = 0; i < typeAttrs.getLength(); i++) {
                    Node attr = typeAttrs.item(i);
                    String attrName = attr.getNodeName();
                            if(tagAttrs != null)
                            {
                              for(int k=0; k < tagAttrs.size(); k++)
                              {
                                Hashtable ht =
                                      (Hashtable)tagAttrs.get(k);                            
                                // Every cached entry must carry XML_TYPEATTRNAME, or this
                                // comparison throws NullPointerException.
                                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                                {
                                  String attrType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
                                  String xmlAttrType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
                                  
                                  String dbAttrName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                                  
                                    CacheItem attrValueCache =
                                        new CacheItem();
                                    populateCacheItem(conn, wfsReq, attrType,
                                                                    xmlAttrType,
                                                                    attrValueCache,
                                                                    attr, wfsReq.getNSList(),
                                                                    wfsReq.getScopedNSList(), isAsenchronousKey);
                                    // A later matching entry with the same DB column name replaces
                                    // the earlier value.
                                    projectionAttrs.put(dbAttrName, attrValueCache);
                                        
                                    

                                    
                                }
                              }
                            }

                        }
                    }
                }
         catch (SQLException e) {
            throwWFSException(wfsReq, "WFS-1011", null);
        }
        catch (DateException e) {
            throwWFSException(wfsReq, "WFS-1024", e);
        }

    }


    /**
    * Expands the namespace prefixes of the slash separated path in
    * userFeatureType with the prefix/URI pairs in nsArray.
    * @param userFeatureType
    * @param userAttr
    * @param nsArray
    * @return path with NS expansion
    */

    static String expandNSPath(String userFeatureType, String userAttr,
                               ArrayList nsArray,
                               CacheManager cacheManager) {

        // With prefixes a and b mapped to URIs U1 and U2, "a:Road/b:Name" becomes U1, NS_SEP,
        // Road, '/', U2, NS_SEP, Name.
        StringTokenizer  st = new StringTokenizer(userFeatureType, "/");
        String ext_userAttr = "";
        String ext_userAttr_frag = "";
        String tok = null;
        String nsPrefix= null;
        String attrName = null;
        boolean addSlash = true;
        
        while (st.hasMoreTokens()) {
            tok = st.nextToken();

            // Every step must carry a prefix. A step without ':' makes indexOf return -1 and
            // substring throw StringIndexOutOfBoundsException.
            nsPrefix = tok.substring(0, tok.indexOf(":"));
            attrName = tok.substring(tok.indexOf(":")+ 1);            
            
            for (int k = 0; k < nsArray.size(); k++) {
                String[] nsRow = (String[])nsArray.get(k);
                if (nsRow[0].equals(nsPrefix)) {
                    ext_userAttr_frag =  nsRow[1] + CacheConstants.NS_SEP + attrName;
                    break;
                }

            }
            // addSlash is true only for the first step, so the result has no leading slash.
            if(addSlash)
            {
                ext_userAttr += ext_userAttr_frag;
                addSlash = false;
            }
            else 
            {
            ext_userAttr +=  "/" + ext_userAttr_frag;
            }
        }
      return ext_userAttr;
    }

    /**
    * Expands the namespace prefixes of the slash separated path in
    * userFeatureType for simple (@) and complex attributes, resolving
    * them against the namespaces in scope of filterNode.
    * Steps without a prefix get the NULL namespace.
    * @param userFeatureType
    * @param userAttr
    * @param nsArray
    * @return externalizedAttr with NS expansion
    */
    
    static String expandNSPath(String userFeatureType, String userAttr,
                               ArrayList nsArray,
                               CacheManager cacheManager,Hashtable complexAttrTypes,
                               Node filterNode) {

        StringTokenizer  st = new StringTokenizer(userFeatureType, "/");
        String ext_userAttr = "";
        String ext_userAttr_frag = "";
        String tok = null;
        String nsPrefix= null;
        String attrName = null;
        boolean isSimpleAttr = false;
        boolean first = true;
        
        while (st.hasMoreTokens()) {
            isSimpleAttr = false;
            ext_userAttr_frag = null;
            tok = st.nextToken();
            
            if(tok == null && tok.equals(""))
            {
              
            }
            else if(tok.indexOf(":") > -1)
            {
              // A leading '@' marks a simple attribute. It is stripped from the prefix before
              // lookup and put back in front of the local name.
              if(tok.indexOf("@") == 0)
              {
              isSimpleAttr = true;
              }
              nsPrefix = tok.substring(0, tok.indexOf(":"));
              if(isSimpleAttr)
              {
              nsPrefix = nsPrefix.substring(1);
              }
              
              attrName = tok.substring(tok.indexOf(":")+ 1);            
            }
            else
            {
              if(tok.indexOf("@") == 0)
              {
              isSimpleAttr = true;
              }
              // A step without a prefix is put in the NULL namespace as written, including any
              // leading '@'.
              ext_userAttr_frag = WFSConstants.NULL + CacheConstants.NS_SEP + tok;
        }

            if(ext_userAttr_frag == null)
            {
              // The prefix is resolved against the xmlns declarations in scope of filterNode;
              // nsArray is not consulted.
              ext_userAttr_frag = resolveNSValue(complexAttrTypes,filterNode,"xmlns:"+nsPrefix);   
              if(!isSimpleAttr)
              {
                ext_userAttr_frag += CacheConstants.NS_SEP + attrName;
              }
            else
            {
              ext_userAttr_frag += CacheConstants.NS_SEP + "@" + attrName;
              
            }
            }
            // One empty step makes the whole path null, and the spatial column lookups below treat
            // a null path as matching nothing.
            if(ext_userAttr_frag == null || ext_userAttr_frag.equals(""))
            {
              return null;
            }
            if(first)
            {
                ext_userAttr += ext_userAttr_frag;
                first = false;
            }
            else 
            {
            // Steps are joined with SPATIALPATHELEMSEP, not '/'. The spatial column lookups below
            // compare the result against their entries in that form.
            ext_userAttr +=  CacheConstants.SPATIALPATHELEMSEP + ext_userAttr_frag;
            }
        }
      return ext_userAttr;
    }

    /**
     * Checks whether the expanded path occurs more than once
     * among the spatial columns.
     * @param inputFeatureType
     * @param attr
     * @param spatialColArrList
     * @param prefix
     * @param nsList
     * @return 
     */

    static boolean isSpatialColArr(String inputFeatureType, String attr,
                                   ArrayList spatialColArrList,
                                   String prefix, ArrayList nsList,
                                   WFSRequest wfsReq, Node filterNode) {
        CacheManager cacheMgr = wfsReq.getCacheManager();
        String externalizedTypeName = null;
        String externalizedAttr = expandNSPath(inputFeatureType, prefix, nsList, cacheMgr,wfsReq.getScopedNSList(),filterNode);
        
        ArrayList spatialCols = null;
        boolean found = false;
        for (int i = 0; i < spatialColArrList.size(); i++) {
            spatialCols = (ArrayList)spatialColArrList.get(i);
            for (int j = 0; j < spatialCols.size(); j++)
            {
                String col = (String)spatialCols.get(j);
                if(externalizedAttr != null && externalizedAttr.equals(col))
                {
                    // Returns true only when the expanded path matches at least twice over all the
                    // lists, counting repeats within one list. A single match or a null path gives
                    // false.
                    if (found)
                        return true;
                    else
                        found = true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the index of the first spatial column list that holds the expanded path
     */

    static int getFirstSpatialColIndex(String inputFeatureType, String attr,
                       ArrayList spatialColArrList, String prefix,
                       ArrayList nsList, WFSRequest wfsReq,Node filterNode) {
        CacheManager cacheMgr = wfsReq.getCacheManager();
        String externalizedTypeName = null;
        String externalizedAttr = expandNSPath(inputFeatureType, prefix, nsList, cacheMgr,wfsReq.getScopedNSList(),filterNode);
        
        ArrayList spatialCols = null;
        String col = null;
        for (int i = 0; i < spatialColArrList.size(); i++) {
            spatialCols = (ArrayList)spatialColArrList.get(i);
            for (int j = 0; j < spatialCols.size(); j++) {
                col = (String)spatialCols.get(j);
                if(externalizedAttr != null && externalizedAttr.equals(col))
                {
                    // Returns the index into spatialColArrList, not the position within the inner
                    // list. Gives -1 when nothing matches or the path could not be expanded.
                    return i;
                }
            }
        }
        return -1;    
    }

    /**
     * Runs the query and builds a where clause restricting t.pkcol to the
     * returned row ids; returns the clause and the row ids.
     */
    static Object[] processWhereClause(String pkColName,
                                       Connection dbConn, ArrayList bindList,
                                       WFSRequest wfsReq,
                                       ArrayList bindParams)
            throws SQLException {
        Object ret[] = new Object[2];

        ArrayList pkRowIds = genRowIds(pkColName, dbConn, bindList, wfsReq);
        String sql = "";
        // With no rows the clause is the empty string and the second element is null, so the
        // caller adds no restriction.
        if (pkRowIds == null || pkRowIds.size() == 0) {
            ret[0] = sql;
            ret[1] = null;
            return ret;
        } else {
            sql += " where  ";
            // Below MAX_ROWS each row id becomes its own placeholder, e.g. three ids give " where
            // t.pkcol in ( ?, ?, ?)". The values are appended to bindParams in placeholder order,
            // so any values the caller already holds there must belong to placeholders earlier in
            // its statement.
            if (pkRowIds.size() < CacheConstants.MAX_ROWS) {
                // The clause assumes the outer query aliases its row source as t and exposes a
                // column named pkcol.
                sql += " t.pkcol in (";
                String bindPercent = " ?";
                for (int i = 0; i < pkRowIds.size(); i++) {
                    bindParams.add(((CacheItem)pkRowIds.get(i)));
                    if (i == 0) {
                        sql += bindPercent;
                    } else {
                        sql += "," + bindPercent;
                    }
                }
                sql += ")";
            }
            else {
                // too many rows for an IN list: bind them as one array
                sql += " mdsys.sdo_wfs_process.isPKColIn(t.pkcol, ?) = 1 ";                 
                ArrayDescriptor des_rowPointerSet = 
                    ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", dbConn);
                Datum[] rowPointerDatum = new Datum[pkRowIds.size()];
                for(int i =0 ; i < pkRowIds.size();i++)
                {
                    rowPointerDatum[i] = new CHAR(((CacheItem)pkRowIds.get(i)).strVal(),
                                                                 CHAR.DEFAULT_CHARSET);
                }
                ARRAY rowPointerSet = 
                    new ARRAY(des_rowPointerSet, dbConn, rowPointerDatum);
                CacheItem cache = new CacheItem();
                cache.setType(Types.ARRAY);
                cache.setContent(rowPointerSet);
                bindParams.add(cache);
            } 

        }
        ret[0] = sql;
        // The second element holds the row ids in both branches, even when they were bound as an
        // array.
        ret[1] = pkRowIds;
        return ret;
    }

    /**
     * Runs the query and collects the first column of each row as a string cache item.
     */
    static ArrayList genRowIds(String pkColName, Connection dbConn,
                               ArrayList bindList, WFSRequest wfsReq) throws SQLException  {
        ArrayList pkRows = new ArrayList();
        OraclePreparedStatement pstmt = null;
        OracleResultSet rs = null;            
        try
        { 
        // pkColName holds the full SQL text to run, not a column name. Only the first column of
        // each result row is read, as a string.
        pstmt = (OraclePreparedStatement)dbConn.prepareStatement(pkColName);
        wfsReq.getCacheManager().bindInputParams(dbConn, pstmt, bindList);
 logger.finest("DB Command :" + pkColName);  logger.finest("DB Command :" + pkColName);  logger.finest("DB Command :" + pkColName);        
        WSProperties.logBindParams(logger,bindList);
        
        rs = (OracleResultSet)pstmt.executeQuery();
        CacheItem cache;

        while (rs.next()) {
            cache = new CacheItem();
            cache.setType(Types.VARCHAR);
            // Content is stored as VARCHAR whatever the column's database type.
            cache.setContent(rs.getString(1));
            pkRows.add(cache);                
        }
        }
        finally
        {
  
            // Runs whether or not the query fails. On every path the result set and statement are
            // closed and the statement text is cleared from the connection.
            if(rs != null)
            {
              rs.close();
            }
            if(pstmt != null)
            {
            pstmt.close();                
            }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, pkColName,true);                  

        }

        logger.finest("bindParams.count()  : " + pkRows.size());
        return pkRows;
    }

    static void processDeleteMT
	(Connection dbConn, String requestId, DeleteRequest deleteRequest, 
                         WFSRequest wfsReq,
	 TransactionResponse transResp, int statusCode, ArrayList ftTableRows) throws WFSException {

    }

    /**
     * Deletes the features matched by the delete request's filter from a cached
     * feature table and records the operation in ftTableRows. For locked
     * multi-table view features the affected view rows are first collected
     * into mtTableRows. Tables that are not cached are handed to the other overload.
     */
    static void processDeleteRel
        (Connection dbConn, String requestId, DeleteRequest deleteRequest,
                             WFSRequest wfsReq,
	 TransactionResponse transResp, int statusCode, ArrayList ftTableRows, ArrayList mtTableRows) throws WFSException {	
	TransactionRequest transReq = (TransactionRequest)wfsReq.getRequest();

        boolean addDeleteMetaData = false;
        ArrayList bindList = new ArrayList();
        OraclePreparedStatement pstmt = null;       
        ArrayList deleteBindParams = new ArrayList();
        String whereClause = "";
         ArrayList complexAttrTypes = transReq.getRootAttrs();
      
        Hashtable xmlTypeResult = null;
        String externalizedTypeName = null;
        String externalizedAttr = null;
        try {
	    
            String inputTypeName = deleteRequest.getTypeNameNSURL();
            String typeName = deleteRequest.getTypeName();
                logger.finest(" Begin processDelete ");    logger.finest(" ftNSUrl: " + inputTypeName + " ftName: " + typeName);
        
            String tableName =
                oracle.spatial.util.Util.checkSQLName(wfsReq.getCacheManager().getFeatureTableName(inputTypeName + CacheConstants.NS_SEP + typeName),
                                  CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
                // Only cached feature tables are deleted here; the rest are handed on below.
                boolean requestedFtCached = wfsReq.getCacheManager().isTableCached(tableName)?true:false;
                logger.finest(" tableName : " + tableName);
            TransactionRequest transactionRequest =  ((TransactionRequest)wfsReq.getRequest());
            // View rows are collected only when the request holds a lock ID and its release action
            // is exactly "SOME".
            if(wfsReq.getCacheManager().isMTableViewFeatureType(inputTypeName + CacheConstants.NS_SEP + typeName) 
                        && (transactionRequest.getLockId() != null
                        && transactionRequest.getReleaseAction() != null
                        && transactionRequest.getReleaseAction().equals("SOME")))

               
          
            {
              ArrayList viewTables = wfsReq.getCacheManager().getViewTables(inputTypeName + CacheConstants.NS_SEP + typeName);
              String topLevelViewWhereClause = 
                        wfsReq.getCacheManager().
                        generateWhereClause(dbConn, deleteRequest.getFilter(), inputTypeName + CacheConstants.NS_SEP + typeName, 
                                            "t", complexAttrTypes,bindList,wfsReq.getScopedNSList());
              // Receives one entry per view table: null when that table has no matching rows,
              // otherwise a list of the table name followed by the list of first-column values.
              ArrayList viewTableDeleteRows = new ArrayList();
              for(int i=0; i < viewTables.size(); i++)
              {
                ArrayList deletedViewRows = null;
                String topLevelFeatureTableName =
                    oracle.spatial.util.Util.checkSQLName(wfsReq.getCacheManager().getFeatureTableName(inputTypeName + CacheConstants.NS_SEP + typeName),
                                      CacheConstants.ObjNameMaxLen);
                String topLevelViewTableName = (String)viewTables.get(i);

                ArrayList primaryKeyCols = 
                    wfsReq.getCacheManager().getPrimaryKeyCols(inputTypeName + CacheConstants.NS_SEP + typeName);

                ArrayList foreignKeyCols = 
                    wfsReq.getCacheManager().getViewTableKeys(inputTypeName + CacheConstants.NS_SEP + typeName,
                                                             topLevelViewTableName);
                // When no keys are configured for this view table, the feature type's primary key
                // columns are used.
                if(foreignKeyCols == null)
                {
                  foreignKeyCols = primaryKeyCols;
                }
                

    
                String deleteRowsQuery = getDeleteRowsQuery(foreignKeyCols, topLevelFeatureTableName,
                    wfsReq.getCacheManager().getTableKeys(inputTypeName + CacheConstants.NS_SEP + typeName, topLevelViewTableName),
                    topLevelViewTableName, topLevelViewWhereClause);
                OraclePreparedStatement deleteRowsPstmt = null;
                OracleResultSet deleteRowsRs = null;

                try
                {
                  deleteRowsPstmt = (OraclePreparedStatement)dbConn.prepareStatement(deleteRowsQuery);
                  logger.finest("deleteRowsQuery:" + deleteRowsQuery);
                  // Every view table reuses the same top-level where clause, so the same bindList
                  // is bound for each query.
                  wfsReq.getCacheManager().bindInputParams(dbConn, deleteRowsPstmt, bindList);
                  logger.finest("DB Command :" + deleteRowsQuery);
                  WSProperties.logBindParams(logger,bindList);
                  
                  deleteRowsRs = (OracleResultSet)deleteRowsPstmt.executeQuery();
                    deletedViewRows = new ArrayList();                  
                  ArrayList deleteRowSet = null;
                  ArrayList rowPointers = null;

                  while(deleteRowsRs.next())
                  {
                    if(deleteRowSet == null)
                    {
                      deleteRowSet = new ArrayList();
                      deleteRowSet.add(topLevelViewTableName);
                      rowPointers = new ArrayList();
                    }
                    rowPointers.add(deleteRowsRs.getString(1));
                  }
                  if(deleteRowSet !=null)
                  {
                    deleteRowSet.add(rowPointers);                  
                  }
                  viewTableDeleteRows.add(deleteRowSet);
                  
                }
                finally
                {
                if(deleteRowsRs != null)
                {
                  deleteRowsRs.close();
                }
                if(deleteRowsPstmt != null)
                {
                deleteRowsPstmt.close();                
                }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, deleteRowsQuery,true);
                }
               

              }
              mtTableRows.add(viewTableDeleteRows);                
            }
            else
            {
            // mtTableRows gets exactly one entry per call, null when the type is not a locked
            // multi-table view. It is filled before the cached check, so it also gets its entry on
            // the early return below.
            mtTableRows.add(null);
            }
                
            // Uncached tables go to the nine-argument overload, and nothing is added to
            // ftTableRows on that path.
            if(!requestedFtCached)
            {
                processDeleteRel(dbConn, requestId, deleteRequest, wfsReq, transResp, statusCode, inputTypeName, typeName, tableName);
                return;
            }
           
            ArrayList pkColList = getFtKeyColName(inputTypeName + CacheConstants.NS_SEP + typeName,wfsReq);
            ArrayList localBindParams = new ArrayList();                
                 String filterWhereClause =
                     wfsReq.getCacheManager().generateWhereClause(dbConn,deleteRequest.getFilter(), inputTypeName + CacheConstants.NS_SEP + typeName,"t"
                                               ,complexAttrTypes,localBindParams,wfsReq.getScopedNSList());
            String pkColStr = "";
            // Builds the select list in key order, e.g. keys ID and VER give " t.ID, t.VER".
            // Result column i+1 is key i, which the type and XML lookups below rely on.
            for (int i = 0; i < pkColList.size(); i++) {
                if (i < pkColList.size() - 1) {
                    pkColStr +=" " + "t." + (String)pkColList.get(i) + ",";
                } else {
                    pkColStr +=" " + "t." + (String)pkColList.get(i);
                }
                }
            String query = "SELECT  " + pkColStr + " FROM " + tableName + " t where " + filterWhereClause;
            OracleResultSet rs = null;
            OraclePreparedStatement ps = null;
            try
            {
            ps = (OraclePreparedStatement)dbConn.prepareStatement(query);
            wfsReq.getCacheManager().bindInputParams(dbConn, ps, localBindParams);      
            logger.finest("DB Command :" + query);
            WSProperties.logBindParams(logger, localBindParams);
            rs = (OracleResultSet)ps.executeQuery();

            ResultSetMetaData md = rs.getMetaData();
            int[] pkColTypes = new int[pkColList.size()];                  
            for (int i = 0; i < pkColList.size(); i++) {
                pkColTypes[i] =
                    WFSUtil.convertColumnTypeToJDBCOracleTypes(md.getColumnTypeName(i + 1));
            }
            Object[] xmlTypeInfos = new Object[pkColList.size()];
            for (int i = 0; i < pkColList.size(); i++) {
                // Key names are upper-cased for the XML type lookup.
                xmlTypeInfos[i] =
                        wfsReq.getCacheManager().findXMLTypeInfo(inputTypeName, typeName,
                                                   ((String)pkColList.get(i)).toUpperCase());
            }


            // Builds one parenthesized AND group per selected row and joins the groups with OR.
            // With key columns ID and VER and two rows this gives " ( t.ID = ? and t.VER = ? )  OR
            // ( t.ID = ? and t.VER = ? ) ". deleteBindParams receives four values in the same
            // row-then-column order as the placeholders.
            boolean addOrCond = false;
            while (rs.next()) {
                if (!addOrCond) {
                    addOrCond = true;
                } else {
                    whereClause += " OR ";
                }
                String subWhere = "";
                for (int i = 0; i < pkColList.size(); i++) {
                    String pkColName = (String)pkColList.get(i);
                    deleteBindParams.add(wfsReq.getCacheManager().getCacheItem(rs, i + 1, pkColTypes[i],
                                                     (String[])xmlTypeInfos[i],wfsReq));
                    if (subWhere.equals("")) {
                        subWhere +=
                                " ( t." + pkColName + " = ?";
                    } else {
                        subWhere +=
                                " and t." + pkColName + " = ?";
                    }
                    if (i == pkColList.size() - 1) {
                        subWhere += " ) ";
                    }
                }
                whereClause += subWhere;
            }
            
            }
            finally
            {
              if(rs != null)
              {
              rs.close();
              }
              if(ps != null)
                    {
                    ps.close();
                     }               
                 WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn,query,true);
             
              }

            // When the filter selected no rows the clause stays empty and no DELETE is issued. The
            // operation is still reported as successful, with an empty select criteria.
            if(whereClause != null && !whereClause.equals(""))
            {
            String dbDeleteCommand = "DELETE FROM " + tableName + " t  where " + whereClause;
                logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
           
                try
                {
                pstmt = (OraclePreparedStatement)dbConn.prepareStatement(dbDeleteCommand);
                wfsReq.getCacheManager().bindInputParams(dbConn, pstmt, deleteBindParams);                
                logger.finest("DB Command :" + dbDeleteCommand);
                WSProperties.logBindParams(logger, deleteBindParams);            
            pstmt.executeUpdate();
                if(localBindParams.size() > 1)
                {
                  ((TransactionRequest)wfsReq.getRequest()).setOpDeleteCount(((TransactionRequest)wfsReq.getRequest()).getOpDeleteCount() + localBindParams.size()-1);
                }
            }
                finally
                {
                if(pstmt != null)
                {
                pstmt.close();
                }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, dbDeleteCommand,true);
                }
            }
            transResp.setStatusSuccess(true);
            transResp.setHandle(transReq.getHandle());
            DBOperationMetaData dbOperationMetaData =
                new DBOperationMetaData();
            dbOperationMetaData.setOpType(3);
            dbOperationMetaData.setFeatureTypeNameNS(inputTypeName);
            dbOperationMetaData.setFeatureTypeName(typeName);
            // The criteria and bind list stored here must stay in step: each '?' in whereClause
            // takes the deleteBindParams entry at the same position.
            dbOperationMetaData.setSelectCriteria(whereClause);
            dbOperationMetaData.setBindParams(deleteBindParams);
            dbOperationMetaData.setDeleteCacheRows(deleteRequest.getDeleteCacheRows());



            ftTableRows.add(dbOperationMetaData);
        } catch (SQLException e) {
            // Each failure marks the response failed, with the delete request's handle as locator,
            // before raising the WFS error. Statements opened above were already closed by their
            // finally blocks.
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            if(debug)
            {
              e.printStackTrace(System.out);
            }
            throwWFSException(wfsReq, "WFS-1013", e);
        } catch (DataException e) {
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            if(debug)
            {
              e.printStackTrace(System.out);
            }
            throwWFSException(wfsReq, "WFS-1014", e);
        }
        catch (CacheException e) {
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            throwWFSException(wfsReq, "WFS-1018", e);
        }        
    }


}
