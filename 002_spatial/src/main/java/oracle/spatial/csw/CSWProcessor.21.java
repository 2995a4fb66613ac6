package oracle.spatial.csw;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.xml.parser.v2.XMLDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that build filter SQL from operand nodes and match property paths against the
 * spatial collection path patterns held by the cache manager.
 */
public class CSWProcessor{
    static Logger logger
            = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

    /*
     * Handles a comparison expression.
     * pstmt holds the SQL operator like '>' or '>=' etc.,
     * patternNode and exprNode are the two operands.
     * When both operands are literals they are bound as parameters.
     */
    public static String processComparisonExpr(String pstmt,
                                               Node valNode,
                                               Node patternNode,
                                               Node exprNode,
                                               ArrayList expList,
                                               ArrayList nsList,
                                               ArrayList pathList,
                                               Hashtable scopedNSList,
                                               String typeId,
                                               CSWCacheManager cacheManager,
                                               boolean getDeleteFlag,
                                               ArrayList params)
            throws CSWException {
        // The type found for valNode chooses the branch. All-literal operands are bound as
        // parameters, and the listed scalar types go through generateDocExprNode.
        int type = findType(valNode, pathList, scopedNSList, typeId, cacheManager, getDeleteFlag,params);

        if (type == CacheConstants.ET_ALLLITERAL) {
            String patternStr = "";
            String valStr = getFirstNonWSChildNode(exprNode).getNodeValue()
                    .trim();
            String pttrnStr = getFirstNonWSChildNode(patternNode).
                    getNodeValue().trim();
            // These one-element arrays act as out-parameters. isNUMBER stores the parsed NUMBER in
            // slot 0, or null when parsing fails.
            NUMBER[] valNum = new NUMBER[1];
            valNum[0] = null;
            NUMBER[] pttrnNum = new NUMBER[1];
            pttrnNum[0] = null;
            String result;
            // both literals numeric: compare as numbers, otherwise as strings
            if (isNUMBER(pttrnStr, pttrnNum) && isNUMBER(valStr, valNum)) {
                CacheItem pItem = new CacheItem();
                pItem.setContent(pttrnNum[0]);
                pItem.setType(2);
                expList.add(pItem);
                CacheItem vItem = new CacheItem();
                vItem.setContent(valNum[0]);
                vItem.setType(2);
                expList.add(vItem);
                // The pattern item was added before the value item, so the first ? binds the
                // pattern literal and the second binds the value literal. Keep the two add calls
                // in this order.
                result = "( ? > ? )";
            } else {
                CacheItem pItem = new CacheItem();
                pItem.setContent(pttrnStr);
                pItem.setType(12);
                expList.add(pItem);
                CacheItem vItem = new CacheItem();
                vItem.setContent(valStr);
                vItem.setType(12);
                expList.add(vItem);
                result = "( ? > ? )";
            }
            return result;
        }
        // Only these scalar types can be compared. Any other type found for the operand is
        // reported as CSW-1028.
        if (type != CacheConstants.ET_NUMBER
                && type != CacheConstants.ET_DATE
                && type != CacheConstants.ET_TS
                && type != CacheConstants.ET_TS_TZ
                && type != CacheConstants.ET_GDAY
                && type != CacheConstants.ET_GMONTH
                && type != CacheConstants.ET_GYEAR
                && type != CacheConstants.ET_GYEARMONTH
                && type != CacheConstants.ET_GMONTHDAY
                && type != CacheConstants.ET_STRING
                && type != CacheConstants.ET_TIME
                && type != CacheConstants.ET_UNKNOWN) {
            throwCSWException("", "CSW-1028", null);
            return "";
        }
        // Java evaluates the concatenation left to right, so the pattern side is generated before
        // the expression side. Whatever either call appends to expList lands in the same order as
        // its text appears in the result.
        return " ( "
                + generateDocExprNode(patternNode,
                type,
                nsList,
                typeId,
                expList,
                scopedNSList,
                cacheManager,
                getDeleteFlag,
                params)
                + pstmt
                + generateDocExprNode(exprNode,
                type,
                nsList,
                typeId,
                expList,
                scopedNSList,
                cacheManager,
                getDeleteFlag,
                params)
                + " ) ";
    }

    /**
     * The parsed value is left in num[0], or null when the NUMBER constructor throws SQLException.
     * str is not trimmed here.
     */
    static boolean isNUMBER(String str, NUMBER[] num) {
        try {
            num[0] = new NUMBER(str);
            return true;
        } catch (SQLException e) {
            num[0] = null;
            return false;
        }
    }

    /**
     * Every element must be a String or the cast throws. A null list logs nothing.
     */
    static void printArray(ArrayList al) {
        if (al != null) {
            for (int i = 0; i < al.size(); i++) {
                logger.finest((String) al.get(i));
            }
        }
    }

    /**
     * Shallow copy: the elements are shared with the source list. A null list gives null.
     */
    public static ArrayList copyList(ArrayList list) {
        if (list == null) {
            return null;
        }
        ArrayList newList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            newList.add(list.get(i));
        }
        return newList;
    }

    /**
     * Collapses whitespace runs to single spaces and trims both ends, so "  TIMESTAMP  WITH TIME
     * ZONE " becomes "TIMESTAMP WITH TIME ZONE". All-whitespace input gives "", and null gives
     * null.
     */
    public static String adjustWS(String str) {
        if (str == null) {
            return null;
        }
        String toReturn = "";
        boolean first = true;
        for (StringTokenizer st = new StringTokenizer(str);
                st.hasMoreTokens();) {
            if (!first) {
                toReturn += " " + st.nextToken();
            } else {
                toReturn = st.nextToken();
                first = false;
            }
        }
        return toReturn;
    }

    public static boolean isTypeNumber(String arg) {
        arg = adjustWS(arg);
        // arg must not be null, because adjustWS returns null for it and toUpperCase would then
        // throw. Whitespace is collapsed first, so "double   precision" matches.
        if (arg.toUpperCase().equals("NUMBER")
                || arg.toUpperCase().equals("NUMERIC")
                || arg.toUpperCase().equals("FLOAT")
                ||  arg.toUpperCase().equals("DOUBLE PRECISION")
                ||  arg.toUpperCase().equals("INTEGER")
                ||  arg.toUpperCase().equals("INT")
                ||  arg.toUpperCase().equals("DECIMAL")
                ||  arg.toUpperCase().equals("DEC")
                ||  arg.toUpperCase().equals("REAL")
                ||  arg.toUpperCase().equals("SMALLINT")) {
            return true;
        }
        return false;
    }

    public static boolean isTypeTsTz(String arg) {
        arg = adjustWS(arg);
        if (arg.toUpperCase().equals("TIMESTAMP WITH TIME ZONE")) {
            return true;
        }
        return false;
    }

    public static boolean isTypeTs(String arg) {
        arg = adjustWS(arg);
        if (arg.toUpperCase().equals("TIMESTAMP")) {
            return true;
        }
        return false;
    }

    public static boolean isTypeDate(String arg) {
        arg = adjustWS(arg);
        if (arg.toUpperCase().equals("DATE")) {
            return true;
        }
        return false;
    }

    public static boolean isTypeChar(String arg) {
        arg = adjustWS(arg);
        if (arg.toUpperCase().equals("CHAR")) {
            return true;
        }
        return false;
    }

    public static boolean isTypeVarChar(String arg) {
        arg = adjustWS(arg);
        if (arg.toUpperCase().equals("VARCHAR2")) {
            return true;
        }
        return false;
    }
    /*
     * Makes sure the first child of updateNode is wrapped in an
     * element carrying the local name and namespace of the last
     * step of the property path; if it already has that name,
     * updateNode is returned unchanged.
     */

    static Node getUpdateValNode(String property,
                                 Node valNode,
                                 Node updateNode,
                                 CSWRequest cswreq) {
        // The property name should be of the form path/PropertyName
        // retrieve the node that is the actual property
        // to be updated
        Node cNode = getFirstNonWSChildNode(updateNode);
        // Returns null when updateNode has no non-whitespace child.
        if (cNode == null) {
            return null;
        }
        short cnodeType = cNode.getNodeType();
        if (!(cnodeType == Node.TEXT_NODE
                || cnodeType == Node.ATTRIBUTE_NODE)) {
            String localName = cNode.getLocalName();
            String namespace = cNode.getNamespaceURI();
            Node nVal = valNode;
            Node uReqNode = updateNode;
            StringTokenizer propST = new StringTokenizer(property, "/");
            String lastToken = null;
            // Find the last Token
            // eliminate the rest of the path
            while (propST.hasMoreTokens()) {
                lastToken = propST.nextToken();
            }
            String propNSPrefix = null;
            String propName = "";
            // The last step loses its prefix and any index, so ns:title[2] gives prefix ns and
            // name title. An unprefixed step keeps the CSWConstants.NULL marker, and no namespace
            // is resolved for it.
            if (lastToken != null) {
                // now find the namespace and name
                if (lastToken.indexOf(":") < 0) {
                    propNSPrefix = CSWConstants.NULL;
                    propName = lastToken;
                    // eliminate the possible index
                    if (propName.indexOf("[") > -1) {
                        propName = propName.substring(0, propName.indexOf("["));
                    }
                } else {
                    propNSPrefix = lastToken.substring(0,
                            lastToken.indexOf(":"));
                    propName = lastToken.substring(lastToken.indexOf(":") + 1);
                    // eliminate the possible index
                    if (propName.indexOf("[") > -1) {
                        propName = propName.substring(0, propName.indexOf("["));
                    }
                }
            }
            String NSUrl = null;
            if (propNSPrefix != null) {
                // The prefix is resolved through the request's scoped namespaces, starting from
                // valNode.
                if (!propNSPrefix.equals(CSWConstants.NULL)) {
                    nVal = valNode;
                    NSUrl = resolveNSValue(cswreq.getScopedNSList(),
                            nVal, "xmlns:" + propNSPrefix);
                }
            }
            // this is the new Node that holds the actual property value
            Element propNode = null;
            // check for the namespaces and construct the new
            // property node.
            if (namespace != null) {
                // A namespaced child counts as already wrapped only when both its local name and
                // its namespace match.
                if (localName.equals(propName) && namespace.equals(NSUrl)) {
                    return updateNode;
                }
                // Move the child node of the update node
                // into the new property node.
                cNode = getFirstNonWSChildNode(updateNode);
                // The child is detached before it is appended to the new element. The new element
                // then becomes the last child of updateNode.
                uReqNode.removeChild(cNode);

                XMLDocument doc = (XMLDocument) updateNode.getOwnerDocument();
                // When NSUrl is null, the new element is created without a namespace and without
                // the prefix.
                if (NSUrl != null) {
                    propNode = doc.createElementNS(NSUrl,
                            propNSPrefix + ":" + propName);
                } else {
                    propNode = doc.createElement(propName);
                }
                propNode.appendChild(cNode);

                uReqNode.appendChild(propNode);
                return updateNode;
            } else {
                // A child without a namespace is compared by local name only.
                if (localName.equals(propName)) {
                    return updateNode;
                }
                XMLDocument doc = (XMLDocument) updateNode.getOwnerDocument();
                propNode = doc.createElement(propName);
                // Move the child node
                cNode = getFirstNonWSChildNode(updateNode);
                uReqNode.removeChild(cNode);
                propNode.appendChild(cNode);
                uReqNode.appendChild(propNode);
                return updateNode;
            }

        } else {
            // text and attribute children are left as they are
            return updateNode;
        }
    }

    /**
     * Looks two levels up, from this node to the element holding its parent. Returns true only for
     * the listed operator tags in the OGC namespace. Returns false when there are fewer than two
     * ancestors or when the name or namespace is missing.
     */
    public static boolean isSpatialProperty(Node elementNode) {
        if (elementNode.getParentNode() != null
                && elementNode.getParentNode().getParentNode() != null) {
            elementNode = elementNode.getParentNode().getParentNode();

            String elementNSUrl = elementNode.getNamespaceURI();
            String elementName = elementNode.getLocalName();
            logger.finest("In isSpatialProperty :" + elementNSUrl + " : " + elementName);
            if (elementName == null || elementNSUrl == null) {
                return false;
            }
            if (  (elementName.equals(CacheConstants.BBOX_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.EQUALS_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.CONTAINS_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.CROSSES_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.DISJOINT_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.INTERSECTS_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.OVERLAPS_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.TOUCHES_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.WITHIN_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.BEYOND_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))
                    || (elementName.equals(CacheConstants.DWITHIN_TAG)
                    && elementNSUrl.equals(CacheConstants.OGC_URL))) {
                return true;

            }
        }
        return false;
    }

   /**
    * When the path ends with ']', only the final bracket group is removed, so a/b[1]/c[2] becomes
    * a/b[1]/c. A trailing ']' needs a '[' before it.
    */
   static String removeEndArrBraces(String path) {

        if (path == null)
            return null;
        if(path.lastIndexOf("]") == path.length() -1){
            // remove the trailing braces
            return path.substring(0,path.lastIndexOf("["));
        }
        return path;
    }
    public static boolean isSpatialCollectionProperty( Node valNode,
            CSWCacheManager cacheManager,
            ArrayList namespaces, Hashtable scopedNamespaces,
            String entityName){

        ArrayList nsList = populateNameSpaceDefnList(namespaces);
        logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " + valNode.getNodeValue());
        // Only a trailing index is dropped before prefixes are expanded and the path is
        // normalized.
        String pathWithoutEndArrBraces = removeEndArrBraces(valNode.getNodeValue());
        logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " + pathWithoutEndArrBraces);
        String pathStr = expandNSPath(pathWithoutEndArrBraces,
                "", nsList, scopedNamespaces, valNode.getParentNode());
         logger.finest("In isSpatialCollectionProperty expandedPath : " + pathStr);
        String normalizedPath = getNormalizedPath(pathStr);

        logger.finest("In isSpatialCollectionProperty normalized Path: " + normalizedPath);
         // A null list from the cache gives false. Otherwise every entry of every collection is
         // compared.
         ArrayList normalizedPathLst = cacheManager.getNormalizedSpatialCollPathList(entityName);
        if(normalizedPathLst!= null){
            for(int j =0; j< normalizedPathLst.size(); j++){
                ArrayList normalizedPathLst_j = (ArrayList)normalizedPathLst.get(j);
                for(int k=0; k< normalizedPathLst_j.size();k++){
                    String normalPattern = (String)normalizedPathLst_j.get(k);
                     logger.finest("normalPattern : " + normalPattern);

                     if(normalPattern.equals(normalizedPath)){
                        return true;
                    }
                }
            }
        }
      
        return false;
    }

    /**
     * Same as the full form with isInSelect false, so path matching is done.
     */
    public static void processSpatialCollectionProperty( Node valNode,
                                                  CSWRequest cswreq,
                                                  String operation,
                                                  Object cswRunTimeObject,
                                                  ArrayList namespaces,
                                                  String entityName) {
          processSpatialCollectionProperty( valNode, cswreq, operation,cswRunTimeObject,
                                                 namespaces, entityName, false);
    }

    public static void processSpatialCollectionProperty( Node valNode,
                                                  CSWRequest cswreq,
                                                  String operation,
                                                  Object cswRunTimeObject,
                                                  ArrayList namespaces,
                                                  String entityName, boolean isInSelect) {
        WSSpatialCollectionInfo spatialCollInfo = null;
        // The info is created once per entity and kept on the runtime object, so later calls for
        // the same entity reuse it. The cast must match the operation. Unless isInSelect is true,
        // operation must be query, update or delete, because spatialCollInfo is used below.
        if(operation.equals(CSWConstants.QUERY_TAG)){
            spatialCollInfo = ((Query)cswRunTimeObject).getSpatialCollInfo(entityName);
            if(spatialCollInfo == null){
                spatialCollInfo = new WSSpatialCollectionInfo();
                spatialCollInfo.setTypeName(entityName);
                spatialCollInfo.setTypeId(cswreq.getCSWCacheManager().getRecordTypeId(entityName));
                String recordTableName = cswreq.getCSWCacheManager().getRecordTableName(entityName);
                // The user name is the part of the record table name before the first '.', so
                // "OWNER.TABLE" gives "OWNER". A name without '.' makes substring throw.
                String userName = recordTableName.substring(0, recordTableName.indexOf("."));
                spatialCollInfo.setUserName(userName);
                ((Query) cswRunTimeObject).setSpatialCollInfo(entityName,spatialCollInfo);
            }
        }
          if(operation.equals(CSWConstants.UPDATE_TAG)){
                spatialCollInfo = ((UpdateRequest) cswRunTimeObject).getSpatialCollInfo(entityName);
                  if(spatialCollInfo == null){
                    spatialCollInfo = new WSSpatialCollectionInfo();
                    spatialCollInfo.setTypeName(entityName);
                    spatialCollInfo.setTypeId(cswreq.getCSWCacheManager().getRecordTypeId(entityName));
                    String recordTableName = cswreq.getCSWCacheManager().getRecordTableName(entityName);
                    String userName = recordTableName.substring(0, recordTableName.indexOf("."));
                    spatialCollInfo.setUserName(userName);
                     ((UpdateRequest)cswRunTimeObject).setSpatialCollInfo(entityName,spatialCollInfo);
                }
            }
          if(operation.equals(CSWConstants.DELETE_TAG)){
                spatialCollInfo = ((DeleteRequest) cswRunTimeObject).getSpatialCollInfo(entityName);
                if(spatialCollInfo == null){
                    spatialCollInfo = new WSSpatialCollectionInfo();
                    spatialCollInfo.setTypeName(entityName);
                    spatialCollInfo.setTypeId(cswreq.getCSWCacheManager().getRecordTypeId(entityName));
                    String recordTableName = cswreq.getCSWCacheManager().getRecordTableName(entityName);
                    String userName = recordTableName.substring(0, recordTableName.indexOf("."));
                    spatialCollInfo.setUserName(userName);
                    ((DeleteRequest)cswRunTimeObject).setSpatialCollInfo(entityName,spatialCollInfo);
                }
            }

          // In select context only the per-entity collection info is set up, and no path is
          // matched.
          if(isInSelect){
              return;}
        String namespaceUrl = getNsUrlSegment(entityName);
        String entityNameWithoutNS = getNameSegment(entityName);
        
        ArrayList nsList = cswreq.getNSList();
        String origPathStr = valNode.getNodeValue();
        String pathStr = expandNSPath(origPathStr,
                "", nsList, cswreq.getScopedNSList(), valNode.getParentNode());
        
        String normalizedPath = getNormalizedPath(pathStr);
        String genericPath = getGenericPath(pathStr);
        ArrayList genericPathLst = cswreq.getCSWCacheManager().getGenericSpatialCollPathList(entityName);
        ArrayList normalizedPathLst = cswreq.getCSWCacheManager().getNormalizedSpatialCollPathList(entityName);
        Hashtable expandedPathToUFCI = spatialCollInfo.getExpandedPathToUFCI();
        Hashtable exactMatchPathMap = spatialCollInfo.getExactMatchPathMap();
        Hashtable likeMatchPathMap =  spatialCollInfo.getLikeMatchPathMap();
        Hashtable uFCIList = new Hashtable();
        Hashtable collIndexList = spatialCollInfo.getCollIndexList();

        // iterate over the normal path list
        for(int j =0; j< normalizedPathLst.size(); j++){
            ArrayList normalizedPathLst_j = (ArrayList)normalizedPathLst.get(j);
            for(int k=0; k< normalizedPathLst_j.size();k++){
                String normalpathPattern_j = (String)normalizedPathLst_j.get(k);
                logger.finest("normalpathPattern_j " + normalpathPattern_j);
                logger.finest("normalizedPath " + normalizedPath);
                /*
                  First check is done for an exact match of the normal path
                  with the pattern map.
                  j is the collection index, k the entry within it.
                */
                if(normalpathPattern_j.equals(normalizedPath)){
                    // now check for an exact match of the path
                    // with the generic path pattern
                    String pathPattern_j = getGenericPathPattern(genericPathLst,j,k);
                    logger.finest("pathPattern_j " + pathPattern_j);
                    logger.finest("genericPath " + genericPath);
                    if(pathPattern_j.equals(genericPath)){
                       // The key joins the expanded path and the collection index, so path P
                       // matched in collection 2 is stored under "P:2". One path can therefore
                       // hold entries for several collections.
                       exactMatchPathMap.put(pathStr + ":" + j,"1");
                    }
                    else{
                        // find the like position in the path
                       String likePatternRep = generateLikePatternRep(pathStr,pathPattern_j);

                       // Every matching entry k of collection j appends its own like form, so one
                       // key can collect several forms.
                       ArrayList likePatterns = (ArrayList)likeMatchPathMap.get(pathStr + ":" + j);
                       if(likePatterns == null){
                           likePatterns = new ArrayList();
                           likeMatchPathMap.put(pathStr + ":"  + j ,likePatterns);
                       }
                       likePatterns.add(likePatternRep);
                    }

                    // Keying by the index string records a collection once even when several of
                    // its entries match. collIndexList lives in spatialCollInfo, so it also keeps
                    // indexes added for earlier paths.
                    uFCIList.put("" + j, "1");
                    collIndexList.put("" + j, "1");
                }
            }
        }
        String [] objCollIds = null;
        // Hashtable key order is unspecified, so objCollIds is not sorted by collection index.
        if(uFCIList.size() > 0){
        // Now move from the hashtable to the array of Strings and store
        objCollIds = new String[uFCIList.size()];
        Enumeration enm1 = uFCIList.keys();
        int q=0;
        while(enm1.hasMoreElements()){
            String elem = (String)enm1.nextElement();
            objCollIds[q] = elem;
            q++;
        }}
        // When no collection matched, nothing is stored for this path, and any earlier entry for
        // it is left as it was.
        if(objCollIds != null)
        expandedPathToUFCI.put(pathStr,objCollIds);
        
    }

     /*
     generates the like format of the property path
     * Input argument 1 property path
     * Input argument 2 path pattern
     * Elements that differ from the pattern and are not indexed
     * array elements take the pattern element with [*] turned into [%]
     */
    public static String generateLikePatternRep(String path,
                                                String pathPattern){
        // Both strings are split on SPATIALPATHELEMSEP, and StringTokenizer drops empty tokens, so
        // doubled or edge separators are ignored.
        StringTokenizer pathElems =
                new StringTokenizer(path,CacheConstants.SPATIALPATHELEMSEP);
        StringTokenizer pathPatternElems =
                       new StringTokenizer(pathPattern,CacheConstants.SPATIALPATHELEMSEP);

        String likePatternRep = "";
        while(pathElems.hasMoreTokens()){
            String elem = pathElems.nextToken();
            // The pattern is walked in step with the path, so it needs at least as many elements
            // as the path or nextToken throws. Any surplus pattern elements are ignored.
            String patternElem = pathPatternElems.nextToken();
            if(elem.equals(patternElem)){
                if(!likePatternRep.equals(""))
                   likePatternRep += CacheConstants.SPATIALPATHELEMSEP + elem;
               else
                   likePatternRep = elem;
            }
            else{
                // A differing element whose index isInt accepts keeps its concrete index, so
                // item[2] against item[*] stays item[2]. Otherwise the pattern form is used with
                // [*] turned into [%], so item against item[*] gives item[%].
                if(actualArrElem(elem)){
                    if(!likePatternRep.equals(""))
                        likePatternRep += CacheConstants.SPATIALPATHELEMSEP + elem;
                    else
                        likePatternRep = elem;
                }
                else{
                    String transformedPatternElem = transformGenericPathPattern(patternElem);
                    if(!likePatternRep.equals(""))
                        likePatternRep += CacheConstants.SPATIALPATHELEMSEP + transformedPatternElem;
                    else
                        likePatternRep = transformedPatternElem;
                 }
            }
        }
        return likePatternRep;
    }

   /**
    * True only when the name segment has a '[' after its first character and a later ']', and
    * isInt accepts the text between the first such pair.
    */
   public static boolean actualArrElem(String entityNamePart)
{
    String name = getElemNameSegment(entityNamePart);
    if(name.indexOf("[") > 0 && name.indexOf("]") > 0)
    {
        int loc1 = name.indexOf("[");
        int loc2 = name.indexOf("]");
        if(loc2 > loc1 && isInt(name.substring(loc1+1, loc2)))
                return true;
     }
    return false;

}

     /**
      * Any bracket pair after the first character counts, whatever it holds, so item[2] and
      * item[*] are both array elements here. Only the element name segment is inspected.
      */
     public static boolean notArrElem(String entityNamePart)
 {
     String name = getElemNameSegment(entityNamePart);
      logger.finest("notArrElem  : " + entityNamePart);
      logger.finest("name : " + name);

     if(name.indexOf("[") > 0 && name.indexOf("]") > 0)
     {
         int loc1 = name.indexOf("[");
         int loc2 = name.indexOf("]");
         if(loc2 > loc1 )
                 return false;
      }
     return true;

 }

  /**
   * Removes each bracket group from the name segment, so item[2] becomes item. Every '[' must have
   * a ']' after it. A '[' at the very start of the segment ends the loop.
   */
  public static String normalizePath(String entityNamePart)
 {
      // drops the array index specifiers from the name segment
     logger.finest("normalizePathOOO : " + entityNamePart);

    String nsUrlSeg =  getNsUrlSegment(entityNamePart);
    String nameSeg =  getNameSegment(entityNamePart);
    int loc1 = -1;
    int loc2 = -1;
    while(nameSeg.indexOf("[") > 0)
    {
       loc1 = nameSeg.indexOf("[");
       loc2 = nameSeg.indexOf("]");
         nameSeg = nameSeg.substring(0,loc1)
                   + nameSeg.substring(loc2+1);
    }
    logger.finest("normalizePathOOO : " + nsUrlSeg + CacheConstants.NS_SEP + nameSeg);
    return nsUrlSeg + CacheConstants.NS_SEP + nameSeg;
}

  /**
   * Each index becomes [*], for example item[3] gives item[*].
   */
  public static String genericPath(String entityNamePart)
 {
// takes a path and replaces the array index with *

   String nsSegPart =  getNsUrlSegment(entityNamePart);
   String namePart =  getElemNameSegment(entityNamePart);
   int loc1 = -1;
   int loc2 = -1;
   String uName = "";

   while(namePart.indexOf("[") > 0)
   {
      loc1 = namePart.indexOf("[");
      loc2 = namePart.indexOf("]");
      if(loc1 > 0)
        uName += namePart.substring(0,loc1) + "[*]" ;
      else
        uName  += "[*]";
      if(loc2 < namePart.length() -1)
       namePart = namePart.substring(loc2+1);
      else
       namePart = "";

   }
   
   return nsSegPart + CacheConstants.NS_SEP
           + uName;

}
/**
 * For example, item[*] becomes item[%]. A [*] at the very start of the name segment is left
 * unchanged.
 */
public static String transformGenericPathPattern(String entityNamePart)
{
    // replaces each [*] of the name segment with [%]
    String nsSegPart =  getNsUrlSegment(entityNamePart);
  String namePart =  getElemNameSegment(entityNamePart);
  int loc1 = -1;

  while(namePart.indexOf("[*]") > 0)
  {
     loc1 = namePart.indexOf("[*]");
    namePart = namePart.substring(0,loc1)
                + "[%]" + namePart.substring(loc1+3);

  }

  return nsSegPart + CacheConstants.NS_SEP
          + namePart ;

}
/**
 * Returns entry k of collection j, or null when either level holds null. A j or k outside the list
 * size throws from ArrayList.get.
 */
public static String getGenericPathPattern(ArrayList genericPathPatterns, int j, int k){
    if(genericPathPatterns.get(j) != null &&
                        ((ArrayList)genericPathPatterns.get(j)).get(k) != null)
        return (String)((ArrayList)genericPathPatterns.get(j)).get(k);
    return null;
}

/**
 * Returns the first collection index whose list contains normalizedPath, or -1 when none does. The
 * cached list must not be null.
 */
public static int getCollectionIndex(CSWCacheManager cswCacheManager,
         String entityName, String normalizedPath){
    ArrayList normalizedPathLst = cswCacheManager.getNormalizedSpatialCollPathList(entityName);
    for(int j =0; j< normalizedPathLst.size(); j++){
        ArrayList normalizedPathLst_j = (ArrayList)normalizedPathLst.get(j);
        for(int k=0; k< normalizedPathLst_j.size();k++){
            String normalpathPattern_j = (String)normalizedPathLst_j.get(k);
            if(normalpathPattern_j.equals(normalizedPath)){
               return j;
        }
    }
}
    return -1;
}


/**
 * Elements with a bracket pair go through normalizePath; the others are kept as they are.
 * StringTokenizer drops empty tokens, so leading, trailing or doubled separators vanish from the
 * result.
 */
public static String getNormalizedPath(String path){
    // removes the array specifiers from the path
    // to provide a normalized path without the index pattern
    logger.finest("getNormalizedPath : " + path);

    StringTokenizer pathElems = new StringTokenizer(path,CacheConstants.SPATIALPATHELEMSEP);
    String normalPath = "";
    /*
      go through each path element and eliminate
      the index portion of the path that holds the property as a collection
      of multiple properties
     */
    while(pathElems.hasMoreTokens()){
        String pathElem = pathElems.nextToken();
        if(notArrElem(pathElem)){
            if(!normalPath.equals(""))
              normalPath += CacheConstants.SPATIALPATHELEMSEP + pathElem;
            else
              normalPath = pathElem;
        }else{ // arr elem
            String txfelem = normalizePath(pathElem);
            if(!normalPath.equals(""))
                normalPath += CacheConstants.SPATIALPATHELEMSEP + txfelem;
            else
                normalPath = txfelem;
        }
    }
    logger.finest("getNormalizedPath after txf : " + normalPath);
    return normalPath;

}

}
