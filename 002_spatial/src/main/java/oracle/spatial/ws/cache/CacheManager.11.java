package oracle.spatial.ws.cache;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.Query;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.sql.NUMBER;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheManager {

    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

    /**
     * Builds the order by clause for the sort properties of the query.
     * @param conn
     * @param query
     * @param tableName
     * @param aliasName 
     * @param namespaceList
     * @param indexStatusList
     * @param namespaceMapping
     * @param hasDoc use the indexed columns of doc based feature types when possible
     * @param indexedColsInfo indexed columns and their types
     * @return order by clause, or null when the query has no sort properties
     * @throws DataException
     * @throws CacheException
     * @throws SQLException
     */
    public String generateOrderClause(Connection conn, Query query,
                                      String tableName, String aliasName,
                                      ArrayList namespaceList,
                                      ArrayList indexStatusList,
                                      Hashtable namespaceMapping,
                                      boolean hasDoc,
                                      ArrayList indexedColsInfo)
    throws DataException, CacheException, SQLException {
        String str = "";
        // A null list of order paths means no sorting, and the caller gets null instead of a
        // clause.
        if (query.getOrderPaths() == null) {
            return null;
        }
        
        ArrayList nsDefnList = populateNameSpaceDefnList(namespaceList);
        // Doc based feature types sort by values extracted from t.datacol. Other tables sort by
        // generated column aliases.
        if (isDocBasedFeatureType(tableName)) {
         for (int i = 0; i < query.getOrderPaths().size(); i++) {

                         if (i > 0) {
                                 str += " , ";
                         }
                        
            // Order paths, order values and order path nodes are parallel lists read by the same
            // index, so all three must have the same length.
            String xpath = (String) query.getOrderPaths().get(i);
            String orderPath ;
            // Only ASC or DESC reach the SQL. Anything else becomes empty, and the database
            // default order applies.
            String order = sortOrder((String) query.getOrderVals().get(i));
            Node pathNode = (Node) query.getOrderPathNodes().get(i);

            if (xpath != null) {
                xpath = xpath.trim();
                // Paths are made absolute. "name" becomes "/name", and so does "a/b", since
                // indexOf returns -1 or a later position for both.
                if (xpath.indexOf("/") != 0) {
                    xpath = "/" + xpath;
                }
            }
            orderPath = xpath; //save orig
            if (isAttributeAliasedPath(xpath)) {
                orderPath = xpath;
            } else {
                // Element paths sort on their text node, so "/a/b" becomes "/a/b/text()".
                // Attribute-aliased paths are used as they stand.
                orderPath = xpath + "/" + "text()";
            }
            // Doubling single quotes lets the path sit inside the SQL string literal that follows,
            // so a predicate like [@code='A'] becomes [@code=''A''] and does not end the literal
            // early.
            orderPath = orderPath.replace("'", "''");

            ArrayList indexCols = null;
            ArrayList indexTypes = null;
            if (indexedColsInfo != null) {
              indexCols = (ArrayList) indexedColsInfo.get(0);
              indexTypes =
                      (ArrayList) indexedColsInfo.get(1);
            }
            // The index and type lists hold expanded paths without the text() step, so they are
            // matched against xpath rather than orderPath.
            String orderPathWithoutTextAxis = 
							expandNSPath(xpath, nsDefnList, this, namespaceMapping,
                                   pathNode);

           // Branches are tried in order and the first match wins, so an indexed path always sorts
           // by its index column even when it is also listed as a number or temporal field. With
           // indexCols null, isIn returns false and the index branch is skipped.
           if (hasDoc && isIn(indexCols, orderPathWithoutTextAxis)) {
                    // feature type is doc based, field is indexed, so we
                    // access using index cols
                    int indexOrderPos =
                            getIndexColArrIndex(xpath, nsDefnList, this,
                                                namespaceMapping, pathNode,
                                                tableName, indexedColsInfo);
                // The position comes from indexedColsInfo; position 2 with DESC gives "
                // v.indexcol2 DESC".
                str += " v.indexcol" + indexOrderPos + " "+order;
            } else if (isIn(getFeatureTypeNumInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - number
                // Numbers are converted before sorting so that "10" comes after "9", which a plain
                // text sort would reverse.
                str +=
" to_number(extractValue(t.datacol, \'" + orderPath + processNSExtract(namespaceList, tableName, namespaceMapping , pathNode)+") "+" "+order;
            }
            else if (isIn(getFeatureTypeGYearInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gYear
                // Temporal values are parsed with the format constant for their type so they sort
                // chronologically rather than as strings.
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GYEAR_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGMonthInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gMonth
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GMONTH_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGDayInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gDay
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GDAY_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGYearMonthInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gYearMonth
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GYEARMONTH_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGMonthDayInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gMonthDay

                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GMONTHDAY_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeTimeInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - time

                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_TIME_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeTsInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - timestamp

                str +=
                    " to_timestamp(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " +  CacheConstants.ET_TS_FORMAT
                     + ")"+" "+order;
            }
            else if (isIn(getFeatureTypeTsTzInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - timestamp with time zone

                str +=
                    " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " +  CacheConstants.ET_TS_TZ_FORMAT
                     + ")"+" "+order;
            }
             else if (isIn(getFeatureTypeDateInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - date

                str +=
                    " to_date(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList,
                                      tableName, 
                                      namespaceMapping, pathNode) + 
                     ", " + CacheConstants.ET_DATE_FORMAT +
                     ")"+" "+order;
            }
            else
            { 
                // Anything not indexed or typed sorts by its extracted text value.
                str +=
               " extractValue(t.datacol, \'" + orderPath +
               processNSExtract(namespaceList,
                                tableName, 
                                namespaceMapping, pathNode) + 
               " "+order;
            }
         }
   }
          else { //xmlTypeTable
           for (int i = 0; i < query.getOrderPaths().size(); i++) {
            String xpath = (String) query.getOrderPaths().get(i);
            String order = sortOrder((String) query.getOrderVals().get(i));
            Node pathNode = (Node) query.getOrderPathNodes().get(i);

            // Each item after the first is preceded by " , ".
            if (i > 0) {
                    str += " , ";
            }
            // XML type columns and plain columns get their aliases from different generators.
            if (isXmlColType(namespaceList,
                           tableName,
                           xpath,
                           namespaceMapping, pathNode )) {
    str +=" "+generateXmlTypeColumnAlias(namespaceList,
                                            tableName,
                                            xpath,
                                            namespaceMapping, pathNode )+" "+order;                                       
            }
            else { 
                    str += " "+generateColumnAlias(namespaceList,
                                                   tableName,
                                                   xpath,
                                                   namespaceMapping, pathNode ) 
                      + " " +order;
            }
          } 
        }   

        // The result starts with " order by  " and is meant to be appended directly after the rest
        // of the query.
        return (" order by  "+str);
    }

    /**
     * Returns the where clause for the given filter, using the indexed
     * columns and types of the feature type.
     * @param conn
     * @param filterXmlDoc
     * @param tableName
     * @param aliasName table alias used for the primary key columns
     * @param namespaceList
     * @param bindParamVals
     * @param namespaceMapping
     * @return whereClause where clause string
     * @exception DataException,CacheException,SQLException,WFSException
     */
    public String generateWhereClause(Connection conn,Node filterXmlDoc,
                               String tableName, String aliasName,
                               ArrayList namespaceList,
                               ArrayList bindParamVals,
                               Hashtable namespaceMapping)
    throws DataException, CacheException, SQLException, WFSException {
    
        ArrayList indexInfo = new ArrayList(); 
        // indexInfo keeps the two-slot shape that generateOrderClause and the overload below read:
        // slot 0 holds the indexed columns and slot 1 their types.
        ArrayList  indexedCols= copyList(getFeatureTypeIndexInfo(tableName));
        ArrayList  indexedColTypes = copyList(getFeatureTypeIndexTypeInfo(tableName));
        indexInfo.add(indexedCols);
        indexInfo.add(indexedColTypes);

       // This overload never uses the indexed columns and passes no mVCInfo.
       return generateWhereClause(conn, filterXmlDoc, 
                                   tableName, aliasName, 
                                   namespaceList, 
                                   bindParamVals, 
                                   namespaceMapping, 
                                   false, indexInfo, null);
    }

    /**
     * Returns the where clause for the given filter. A feature id filter is
     * turned into primary key comparisons with bind parameters.
     * @param conn
     * @param filterXmlDoc
     * @param tableName
     * @param aliasName table alias used for the primary key columns
     * @param namespaceList
     * @param bindParamVals
     * @param namespaceMapping
     * @param useIndexCols use indexed columns when possible
     * @param indexedColsInfo
     * @param mVCInfo
     * @return whereClause where clause string, or null without a filter
     * @exception DataException,CacheException,SQLException,WFSException
     */
    public String generateWhereClause(Connection conn, Node filterXmlDoc,
                               String tableName, String aliasName,
                               ArrayList namespaceList,
                               ArrayList bindParamVals,
                               Hashtable namespaceMapping,
                               boolean useIndexCols,
                               ArrayList indexedColsInfo,
                               Hashtable<String,WSSpatialCollectionInfo> mVCInfo) throws DataException, CacheException, 
                                                         SQLException, WFSException {



       String retWhereClause = "";

        // A missing filter yields null, not an empty string.
        if (filterXmlDoc == null) { //nothing to be done here
            return null;
        }

        Hashtable domNSAliasMappings = new Hashtable();
        Hashtable defaultNS = new Hashtable();
        
        // Primary key columns and their types are parallel lists. Both the placeholders and the
        // bind values below follow this order.
        ArrayList primaryKeysCol = getPrimaryKeyColumn(tableName);
        ArrayList primaryKeysColType =getPrimaryKeyColumnType(tableName);
        boolean docBasedFeatureType = isDocBasedFeatureType(tableName);

        if (isFeatureIdList(filterXmlDoc,
                         namespaceList)) {

            NodeList featureIdList = filterXmlDoc.getChildNodes();
            if (featureIdList.getLength() >= 0) {

                    boolean isNotOrOp = true;
                    for (int i = 0; i < featureIdList.getLength(); i++) {
                    
                            Node fileNode = featureIdList.item(i); 

                            // Children for which isNotWSNode returns false are skipped and add no
                            // OR.
                            if (!isNotWSNode( fileNode )) {
                               continue;
                            }
                      
                            
                            logger.finest("** node name: " +
                                               featureIdList.item(i).getNodeName());
                            logger.finest("** node val: " +
                                               featureIdList.item(i).getNodeValue());
                            logger.finest("** node type: " +
                                               featureIdList.item(i).getNodeType());
                                                  // " OR " is added before an element only after an
                                                  // ogc FeatureId or GmlObjectId element has produced
                                                  // a clause.
                                                  if (!isNotOrOp)
                                                            retWhereClause += " OR ";
                    
                     
                    
                                                    String fidAttrNodeVal = null;
                                                    NamedNodeMap fidAttributeMap = fileNode.getAttributes();
                                                   
                                                    Node fidAttrNode = null;
                                                    // An ogc FeatureId element carries its id in the
                                                    // unqualified fid attribute. Every other element is
                                                    // read for id in the GML namespace.
                                                    if (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                        fileNode.getLocalName().equals(CacheConstants.FEATUREID_TAG) /*FeatureId*/)
                                                                               fidAttrNode = fidAttributeMap.getNamedItem("fid");
                                                   else
                                                             fidAttrNode = fidAttributeMap.getNamedItemNS(CacheConstants.GML_URL, "id");
                                                            //looked up by namespace, so the attribute prefix need not be gml
                                                   logger.finest(" fid Attr Node Value : " +
                                                                               fidAttrNode.getNodeValue());  
                                                    fidAttrNodeVal = fidAttrNode.getNodeValue();
                                                   if ( (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                    fileNode.getLocalName().equals(CacheConstants.FEATUREID_TAG) /*FeatureId*/) ||
                                                                                (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                            fileNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG) /*gmlObjectID*/)) 
                                                        {
                                                    
 
                                                                                 isNotOrOp = false; //ok, or's legal here
                                                                                 //get bind param vals
                                                                                 getBindParamValue(fidAttrNodeVal,
                                                                                       primaryKeysColType,
                                                                                       bindParamVals);
                                                                    
                                                            
                                                                    boolean firstpass = true;

                                                                   // With key columns A and B and alias t, each id adds
                                                                   // " ( t.A = ?  and t.B = ?  ) ".
                                                                   for (int pksIndex = 0; pksIndex < primaryKeysCol.size(); 
                                                                         pksIndex++ ) {
                                                                                    //pk cols/t.pk = ?
                                                                                    if (firstpass) {
                                                                                             retWhereClause += " ( " + 
                                                                                                                           aliasName + "." + 
                                                                                                                           (String)primaryKeysCol.get(pksIndex) + 
                                                                                                                           " = ? ";
                                                                                             firstpass = false;
                                                                                         } else {
                                                                                             retWhereClause += " and " + 
                                                                                                                           aliasName + "." + 
                                                                                                                           (String)primaryKeysCol.get(pksIndex) + 
                                                                                                                           " = ? ";
                                                                                         }
                                                                               }
                                                                                retWhereClause += " ) ";  
                                                    }
                                            } 
                                        logger.finest("where clause: " + retWhereClause);          
           
                           
            }
         
     } else {
            // Any filter that is not a feature id list is translated by
            // generateFilterOpWhereClause, with fresh namespace alias and default namespace
            // tables.
            retWhereClause =
                    generateFilterOpWhereClause(conn, filterXmlDoc, namespaceList,
                                                tableName, bindParamVals,
                                                false,
                                                docBasedFeatureType, namespaceMapping,
                                                useIndexCols, indexedColsInfo, mVCInfo,
                                               domNSAliasMappings,defaultNS);

        }
        
        return retWhereClause;
    }

    // bind parameter of the given SQL type for a feature id value
    CacheItem getBindParamValue(String fidAttrNodeVal, int type) {

        // VARCHAR keeps the value as text. Every other type is parsed as an Integer, and a
        // non-numeric value or one outside the int range throws NumberFormatException.
        CacheItem cacheItem = new CacheItem();
        cacheItem.setType(type);
        if (type == Types.VARCHAR) {
            cacheItem.setContent(fidAttrNodeVal);
        } else { // for all number types
            cacheItem.setContent(Integer.valueOf(fidAttrNodeVal));
        }
        return cacheItem;
    }


    // splits the feature id into its primary key values and adds one
    // bind parameter per primary key column type
    void getBindParamValue(String fidAttrNodeVal, 
                                     ArrayList primaryKeysColType,
                                     ArrayList bindParamVals) throws SQLException,
                                                      CacheException {
  
       try {

           Date dTmp;
           // Every character of PK_SEPARATOR_VAL acts as a delimiter and empty tokens are skipped.
           // A feature id therefore needs at least one non-empty token per key column; with fewer,
           // nextToken throws NoSuchElementException, which is not caught here.
           StringTokenizer st = new StringTokenizer(fidAttrNodeVal, CacheConstants.PK_SEPARATOR_VAL);

           for (int i = 0; i < primaryKeysColType.size(); i++) {

                    // Entries of primaryKeysColType must be Integer type codes, since they are
                    // unboxed here.
                    int cType = (Integer)primaryKeysColType.get(i);

                    CacheItem cacheItem = new CacheItem();
                    cacheItem.setType(cType);
    
                    // A type not listed below leaves the item without content. It is still added,
                    // so the bind positions stay aligned with the placeholders.
                    if (cType == Types.CHAR || 
                        cType == Types.VARCHAR) {
                         cacheItem.setContent( st.nextToken());
                    } else if (cType == Types.NUMERIC ) {
                        cacheItem.setContent(
                                new NUMBER(st.nextToken()));
                    } else if (cType == Types.INTEGER ) {
                        cacheItem.setContent((new Integer(st.nextToken())));
                    } else if (cType == Types.BIGINT) {
                        cacheItem.setContent(new BigInteger(st.nextToken()));
                    } else if (cType == Types.FLOAT ) {
                        cacheItem.setContent((new Float(st.nextToken())));
                    } else if (cType == Types.DOUBLE ) {
                        cacheItem.setContent((new Double(st.nextToken())));
                    } else if (cType == Types.REAL ) {
                        cacheItem.setContent((new BigDecimal(st.nextToken())));
                    } else if (cType == Types.DECIMAL ) {
                        cacheItem.setContent((new BigDecimal(st.nextToken())));
                    } else if (cType == Types.DATE || cType == Types.TIMESTAMP ||
                               cType == -101 /* timestamp with time zone */ ||
                               cType == -102 /* timestamp with local time zone */ ||
                               cType == Types.TIME) {
                        // Every temporal key type is bound as a Timestamp built from the parsed
                        // date's milliseconds.
                        dTmp = DateUtil.parse(st.nextToken()); 
                        cacheItem.setContent(new Timestamp(dTmp.getTime()));
                    }  
                    bindParamVals.add(cacheItem);
            }
       } catch (DateException de) {
                 // Date parse failures surface as Cache-1006. Numeric parse errors are not caught
                 // here.
                 throwCacheException("Cache-1006", de);
       }
    }

/*
  Returns the temporal type constant of the column the xpath refers to,
  or -1 when it is not a temporal column.
 */

    int getTSColType(String xpath,  
                               String origxpath,
                               String tableName,
                               String schemaName,
                               ArrayList tablenspaceList,
                               Node domNode, 
                               Hashtable domNSAliasMappings) {
          // The argument has the two-slot shape of indexedColsInfo, with both slots null.
          ArrayList tsCols = new ArrayList();
          tsCols.add(null);
          tsCols.add(null);
          tsCols = getFeatureTypeTsInfo(tableName, tsCols);


          String xpathTmp = xpath;

          // The checks run in a fixed order and return on the first list that holds the expanded
          // path. origxpath and schemaName are not read.
          if (isIn(tsCols,
                   expandNSPath(xpathTmp, tablenspaceList, this, 
                                domNSAliasMappings, domNode)) /*tsCol*/) { 
              return CacheConstants.TIMESTAMP;
          /*timestamp*/
            
         } 
          if (isIn(getFeatureTypeTimeInfo(tableName),
                                          expandNSPath(xpathTmp, 
                                                       tablenspaceList, 
                                                       this, 
                                                       domNSAliasMappings, 
                                                       domNode) )
                                          /*time*/) { 
              return CacheConstants.TIME;
          }
          
          if (isIn(getFeatureTypeDurationInfo(tableName),
                                                 expandNSPath(xpathTmp, 
                                                              tablenspaceList, 
                                                              this, 
                                                              domNSAliasMappings, 
                                                              domNode))
                                                 /*duration*/) { 
              return CacheConstants.DURATION;
          }
          if (isIn(getFeatureTypeGYearMonthInfo(tableName),
                                                   expandNSPath(xpathTmp, 
                                                                tablenspaceList, 
                                                                this, 
                                                                domNSAliasMappings, 
                                                                domNode) )
                                                   /*gYearMonth*/) { 
              return CacheConstants.GYEARMONTH;
          }

          if (isIn(getFeatureTypeGMonthDayInfo(tableName) , 
                                                  expandNSPath(xpathTmp, 
                                                               tablenspaceList, 
                                                               this, 
                                                               domNSAliasMappings, 
                                                               domNode) )/*gMonthDay*/) 
              return CacheConstants.GMONTHDAY;
       
          if (isIn(getFeatureTypeGYearInfo(tableName), 
                                             expandNSPath(xpathTmp, 
                                                          tablenspaceList, 
                                                          this, domNSAliasMappings, 
                                                          domNode) )) 
              return CacheConstants.GYEAR;
          
          if (isIn(getFeatureTypeGMonthInfo(tableName), 
                                               expandNSPath(xpathTmp, 
                                                            tablenspaceList, 
                                                            this, domNSAliasMappings,
                                                            domNode) ) ) {
                              return CacheConstants.GMONTH;
          }
          if (isIn(getFeatureTypeGDayInfo(tableName),
              expandNSPath(xpathTmp, 
                  tablenspaceList, 
                  this, domNSAliasMappings,
                  domNode) ) ) { 
              return CacheConstants.GDAY;
          }

          // -1 means the path is in none of the temporal lists.
          return -1;
}    

    /*
      Always treats the column as a timestamp column.
     */

    boolean isTSCol(String xpath, 
                             String origxpath,
                             String tableName,
                             String schemaName,
                             ArrayList tablenspaceList,
                             Node domNode,
                             Hashtable domNSAliasMappings) {
     return true;
    }

    // sort direction keyword for the order by clause, empty for the default
    private static String sortOrder(String order) {
        if (order == null) {
            return "";
        }
        // Input is trimmed but its case is kept, so " desc " gives "desc".
        String o = order.trim();
        if (o.equalsIgnoreCase("ASC") || o.equalsIgnoreCase("DESC")) {
            return o;
        }
        return "";
    }

    /**
     * A null list counts as no match. Elements must be non-null Strings, because each one is cast
     * and has equals called on it.
     */
    boolean isIn(ArrayList target, String searchStr) {

        if (target != null) {
            for (int i = 0; i < target.size(); i++) {
                if (((String)target.get(i)).equals(searchStr))
                    return true;
            }
        }
        return false;
    }


  /**
   * Each entry is a String[] whose slot 0 is a prefixed name and slot 1 a namespace. For a match,
   * the text after the first colon is returned with a colon appended, so {"xmlns:gml", ns} gives
   * "gml:".
   */
  String getAliasInfo(ArrayList al, String ns) {
    String retStr = null;
    String[] ret = null;
    for (int i = 0; i < al.size(); i++) {
        ret = (String[])((String[])al.get(i)); 
        // The check indexOf > 0 ignores names without a colon or starting with one. When several
        // entries match, the last one wins, and null is returned when none do.
        if (ret[1].equals(ns) && ret[0].indexOf(":") > 0) {
          retStr = ret[0].substring(ret[0].indexOf(":")+1)+":";
        } 
    }
   return retStr; 
  }

    /**
     * outVal must have at least one slot. It receives the parsed NUMBER, or null when parsing
     * fails.
     */
    boolean isNUMBER(String candIDVal, NUMBER[] outVal) {


      try {
           NUMBER no = new NUMBER( candIDVal);
           outVal[0] = no ;
           return true;
          } catch ( SQLException se) {
          }  
          outVal[0] = null;
      return false; 
    } //end is NUMBER	
    
}//end class
