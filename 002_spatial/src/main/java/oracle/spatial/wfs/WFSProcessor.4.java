package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSProcessor {
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

    /**
     * Walks the slash separated key from the feature type down and returns {db type, xml type, xml
     * type ns url, array flag} for the last step that matched. Entries stay null when nothing
     * matched. A token with no match leaves the values of the previous step in place.
     */
    static String[] generateColumnType(WFSRequest request, String typeName, String key, Node propertyNode) throws WFSException {
        // this routine will find the column type based on feature key.
        // for example, MPS:FORECAST for typeName, MPS:FORECAST/MPS:the_geom/gml:Polygon/gml:ringproperty/gml:LinearRingMember/gml:Point/gml:coordinates/gml:coord/gml:X,
        // this routine will break into little pieces to find the database column type.
        StringTokenizer st = new StringTokenizer(key, "/");
        boolean isRoot = true;

        String prevTagArrayType = null;

        // xml ns and type for parent tag.
        String prevTagType = null;
        String prevTagTypeNS = null;
        String prevTagDbType = null;
        String prevTagName = null;
        String prevTagNS = null;

        // xml ns and type for grand tag.
        String grandNS = null;
        String grandType = null;

        String grandName = null;
        String grandDbType = null;
        String grandTagNS=null;

        String currentTag = null;
        String currentTagNS = null;
        String currentTagType = null;
        String currentTagTypeNS = null;
        String currentTagDbType = null;
        String currentTagArrayType = null;

        ArrayList nsList = null;

        if ((request.getType() == 1) || (request.getType() == 2))
            nsList = ((GetFeatureRequest)request.getRequest()).getNSList();
        else if (request.getType() == 6)
            nsList = ((TransactionRequest)request.getRequest()).getNSList();

        // index of root tag.
        int rootIndex = 0;
        // Index to indicate if we are looking for 2nd level, count form typename.
        int typeLevelIndex = 0;

        while (st.hasMoreTokens()) {                                /* MPS:FORECAST/MPS:theGEOM */
            String tag = st.nextToken();                            /* tag be MPS:theGEOM each iteration */

            //currentTagNS -- namespace url of the tag
            currentTagNS = request.getCacheManager().getNsUrlSegment(getFullyQualifiedPropertyName(tag, nsList, request, propertyNode));

            // A tag whose namespace cannot be resolved falls back to the namespace of the type
            // name.
            if (currentTagNS == null)
            {
                currentTagNS = request.getCacheManager().getNsUrlSegment(typeName);
            }
            //currentTag  -- name segment of the tag
            currentTag = request.getCacheManager().getNameSegment(getFullyQualifiedPropertyName(tag, nsList, request, propertyNode));


            // rootIndex grows only when a token equals the type name. Until that happens, every
            // token is compared with it. For example, "MPS:FORECAST/MPS:the_geom" and
            // "MPS:the_geom" resolve to the same column.
            if (rootIndex == 0) {
                //typeName  - name segment of the Typename
                // typeName is passed in from the request

                String typeNamePostNS = request.getCacheManager().getNameSegment(typeName);
                //typeNameNS --- namespaceURL of the Typename
                String typeNameNS = request.getCacheManager().getNsUrlSegment(typeName);

                //compare the attribute value
                if (WFSUtil.trimNS(tag).equals(typeNamePostNS)) {      /*MPS:FORECAST*/
                    // if root exists, ignore it,
                    if (tag.indexOf(":") > -1) {
                        //extract prefix e.g. MPS
                        String prefix = tag.substring(0, tag.indexOf(":"));

                        //retrieve all the namespaces along with the prefixes
                        if ((request.getType() == 1) || (request.getType() == 2)) {
                            nsList = ((GetFeatureRequest)request.getRequest()).getNSList();
                        }

                        if (nsList != null) {
                            for (int m = 0; m < nsList.size(); m++) {
                                String[] values = (String[])nsList.get(m);
                                //values[0]  - prefix
                                //values[1]  - NsURL
                                if (values[1].equals(typeNameNS)) {
                                    // declared prefix for this typeName
                                    if (!(values[0].equals("xmlns"))) {
                                        // When the type namespace is declared under a different
                                        // prefix, the prefix used in the tag must be declared in
                                        // scope at propertyNode. Otherwise WFS-1007 is reported.
                                        if (!(values[0].equals(prefix))) {
                                            //search for all the prefixes defined for this element in the scope
                                            String nsUrl = resolveNSValue(request.getScopedNSList(), propertyNode, "xmlns:"+prefix);
                                            if (nsUrl==null)
                                            {
                                                throwWFSException(request, "WFS-1007", null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The type name token is skipped and isRoot stays true, so the next token is
                    // treated as the first level.
                    rootIndex++;
                    continue;                               /* Start again, current tag is rootnode now */
                }
            }

            if (isRoot) {
                // We are at the root object, or say 1st level entry, which could point to
                // a rootclass or dbtable
                typeLevelIndex = 1;

                // An attribute does not shift the prev and grand values, so a token after it still
                // resolves against the element that owns it.
                if (isAttribute(tag)) {                 /* Do we have a @ for RootNode? */
                    String subtag = tag.substring(1);    /* dbName starts at 1 in tag @dbName */

                    //extract the column details for the root node
                    ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeAttrs().get(typeName);
                    // There is no break, so when several entries match, the last one wins.
                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                        if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                            // only assign the value that we care about.
                            currentTagDbType = (String)attrInfoList.get(CacheConstants.COLUMN_DATA_TYPE);
                            currentTagType = (String)attrInfoList.get(CacheConstants.ATTRTYPE);
                            currentTagTypeNS = (String)attrInfoList.get(CacheConstants.ATTRTYPENSURL);
                        }
                    }
                }
                else {
                    // obtain corresponding tag name row from engine metadata for typenames
                    ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeTags().get(typeName);
                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable tagInfoList = (Hashtable)tagList.get(tagCount);
                        String currentTagPostNS = (String)tagInfoList.get(CacheConstants.ATTRNAME);
                        String currentTagNSUrl = (String)tagInfoList.get(CacheConstants.ATTRNAMENSURL);

                        /* Got the Tag ? */
                        if (currentTagPostNS.equals(currentTag) && (currentTagNSUrl.equals(currentTagNS)) ) {
                            // Before overwriting, the parent values move to grand and the current
                            // values move to parent. At the first level the parent values are
                            // still null when isArrayType is called.
                            prevTagArrayType = currentTagArrayType;
                            grandName = prevTagName;
                            grandTagNS = prevTagNS;
                            grandType = prevTagType;
                            grandNS = prevTagTypeNS;
                            grandDbType = prevTagDbType;

                            currentTagArrayType = isArrayType(prevTagTypeNS, prevTagType,request); //get the isArrayType from the parent complexType.

                            currentTagType = (String)tagInfoList.get(CacheConstants.ATTRTYPE);
                            currentTagTypeNS = (String)tagInfoList.get(CacheConstants.ATTRTYPENSURL);
                            currentTagDbType = (String)tagInfoList.get(CacheConstants.COLUMN_DATA_TYPE);

                            prevTagName = currentTagPostNS;
                            prevTagNS = currentTagNSUrl;
                            prevTagType = currentTagType;
                            prevTagTypeNS = currentTagTypeNS;
                            prevTagDbType = currentTagDbType;
                        }
                    }
                }
            }
            else {
                // below the first level, look the tag up in the type of its parent tag
                typeLevelIndex++;

                if (isAttribute(tag)) {                                 // attribute of the parent tag?
                    String subtag = tag.substring(1);                   // dbName starts at 1 in tag @dbName

                    // typeLevelIndex 2 means the attribute belongs to a first level tag. Simple
                    // tags key their attributes by typeName, FIELD_SEP and the tag ns and name.
                    // Complex types use their type ns and name followed by FIELD_SEP.
                    if (typeLevelIndex == 2) {
                        if (WFSUtil.isSimple(prevTagDbType)) {
                            // attribute of a simple tag of the feature type
                            ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeTagAttrs()
                                    .get(typeName + CacheConstants.FIELD_SEP + prevTagNS + CacheConstants.NS_SEP + prevTagName);
                            for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                                Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                                if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                    currentTagDbType = (String)attrInfoList.get(CacheConstants.COLUMN_DATA_TYPE);
                                    currentTagType = (String)attrInfoList.get(CacheConstants.ATTRTYPE);
                                    currentTagTypeNS = (String)attrInfoList.get(CacheConstants.ATTRTYPENSURL);
                                }
                            }
                        }
                        else {
                            // attribute of the complex type of the parent tag
                            ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                    .get(prevTagTypeNS + CacheConstants.NS_SEP + prevTagType + CacheConstants.FIELD_SEP);
                            for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                                Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                                if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                    // Complex type entries store types under DB_ATTRTYPE and
                                    // XML_TYPEATTRTYPE, not under the COLUMN_DATA_TYPE and
                                    // ATTRTYPE keys that feature type entries use.
                                    currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                    currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                    currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                }
                            }
                        }
                    }
                    else if (WFSUtil.isSimple(prevTagDbType)) {
                        // attribute of a simple tag inside the complex type of the grand tag
                        ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                .get(grandNS + CacheConstants.NS_SEP + grandType + CacheConstants.FIELD_SEP + prevTagNS
                                        + CacheConstants.NS_SEP + prevTagName);
                        // A simple tag below the first level is keyed under the complex type of
                        // its grand tag, followed by the tag's own ns and name.
                        for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                            Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                            if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            }
                        }
                    }
                    else {
                        // attribute of the complex type of the parent tag
                        ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                .get(prevTagTypeNS + CacheConstants.NS_SEP + prevTagType + CacheConstants.FIELD_SEP);
                        for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                            Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                            if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            }
                        }
                    }
                }
                else {
                    // obtain the child tags of the parent's complex type
                    ArrayList tagList = request.getCacheManager().getFeatureTypeComplexTags(prevTagNS + CacheConstants.NS_SEP + prevTagType);

                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable tagInfoList = (Hashtable)tagList.get(tagCount);
                        String currentTagPostNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRNAME);
                        String currentTagPreNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                        if (currentTagPostNS.equals(currentTag) && (currentTagPreNS.equals(currentTagNS)) ) {
                            prevTagArrayType = currentTagArrayType;
                            grandName = prevTagName;
                            grandTagNS = prevTagNS;

                            grandType = prevTagType;
                            grandNS = prevTagTypeNS;
                            grandDbType = prevTagDbType;
                            // Below the first level, the array flag comes straight from the child
                            // entry instead of from isArrayType.
                            currentTagArrayType = (String)tagInfoList.get(CacheConstants.ISARRAYTYPE);
                            currentTagType = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                            currentTagTypeNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            currentTagDbType = (String)tagInfoList.get(CacheConstants.DB_ATTRTYPE);

                            prevTagName = currentTagPostNS;
                            prevTagNS = currentTagPreNS;
                            prevTagType = currentTagType;
                            prevTagTypeNS = currentTagTypeNS;
                            prevTagDbType = currentTagDbType;
                        }
                    }
                }
            }
            // Set after every token except a skipped type name, so only one token is treated as
            // the first level.
            isRoot = false;
        }

        logger.finest("db attr type : " + currentTagDbType);
        logger.finest("xml attr type : " + currentTagType);

        String[] lineageAttrs = new String[4];
        lineageAttrs[0] = currentTagDbType;
        lineageAttrs[1] = currentTagType;
        lineageAttrs[2] = currentTagTypeNS;
        lineageAttrs[3] = currentTagArrayType;
        return lineageAttrs;
    }

    /**
     * Returns null when there are no children or every child is whitespace.
     */
    static Node getFirstNonWSChildNode(Node parentNode) {
         NodeList childNodes = parentNode.getChildNodes();
         for (int i=0; i<childNodes.getLength(); i++) {
             Node childNode = childNodes.item(i);
             if (isNotWSNode(childNode)) {
                  return childNode;
             }
         }
        return null;
     }
     
     /**
      * Returns the part after the first NS_SEP, or the whole string when there is none. The '['
      * check makes no difference to the result. For example, ns + NS_SEP + "road[2]" gives
      * "road[2]". An NS_SEP later in the name stays in place.
      */
     public static String getNameSegmentArr(String arrPropFullName) {
        String propName = "";
        int firstNSIndex = arrPropFullName.indexOf(CacheConstants.NS_SEP);

        if (arrPropFullName.indexOf('[') == -1) {
            if (firstNSIndex == -1) {
                propName = arrPropFullName;
            }
            else {
                propName = arrPropFullName.substring(firstNSIndex
                        + CacheConstants.NS_SEP.length());
            }
        }
        else {
            if (firstNSIndex == -1) {
                propName = arrPropFullName.substring(0);
            }
            else {
                propName = arrPropFullName.substring(firstNSIndex
                        + CacheConstants.NS_SEP.length());
            }
        }
        return propName;
    }

    static String getPrimaryKeyColType(WFSRequest request, String featureType)
    {
        return request.getCacheManager().getPrimaryKeyColType(featureType);
    }

    /**
     * Returns one Hashtable per row, mapping column name to CacheItem. Bind values come from
     * filterInfo. If a column name repeats, the later column overwrites the earlier one.
     */
    public static ArrayList loadTable(String tableName, Connection conn, String fsql, ArrayList params, ArrayList filterInfo, WFSRequest request,  Query proquery) throws SQLException {
        ArrayList rows = new ArrayList();
        OraclePreparedStatement pstmt = null;
        OracleResultSet rs = null;

        try {
            pstmt = (OraclePreparedStatement)conn.prepareStatement(fsql);
            request.getCacheManager().bindInputParams(conn, pstmt, filterInfo);

            logger.finest("DBCommand: " + fsql);
            WSProperties.logBindParams(logger, filterInfo);

            rs = (OracleResultSet)pstmt.executeQuery();
            ResultSetMetaData rsm = rs.getMetaData();

            ArrayList colTypes = new ArrayList();
            ArrayList colNames = new ArrayList();

            // Column types and names are read once from the metadata and reused for every row.
            for (int i = 1; i <= rsm.getColumnCount(); i++) {
                int jdbcOrclType;
                jdbcOrclType = WFSUtil.convertColumnTypeToJDBCOracleTypes(rsm.getColumnTypeName(i));
                colTypes.add(Integer.valueOf(jdbcOrclType));
                colNames.add(rsm.getColumnName(i));

                logger.finest("WFSProcessor.loadTable jdbcOrclType:" + jdbcOrclType);
                logger.finest("WFSProcessor.loadTable rsm.getColumnName(i) at i:" + rsm.getColumnName(i) + " at " + i);
            }

            int rowIndex = 0;


            while (rs.next()) {
                Hashtable colVals = new Hashtable();

                for (int i = 0; i < colTypes.size(); i++) {
                    int colType = ((Integer)colTypes.get(i)).intValue();
                    String colName = (String)colNames.get(i);
                    CacheItem cacheItem = null;

                    // the first column holds the formatted feature id when the feature type uses one
                    if (request.getCacheManager().isFormattedFTPKCols(tableName) && (i == 0)) {
                        // When the type uses a formatted feature id, column 1 is stored under
                        // FID_STR instead of its name, without XML type info. JDBC columns are
                        // 1-based, hence i+1.
                        cacheItem = request.getCacheManager().getCacheItem(rs, i+1, colType, null, request);
                        colVals.put(CacheConstants.FID_STR, cacheItem);
                    }
                    else {
                        String[] attrTypeInfo;

                        attrTypeInfo = request.getCacheManager().findXMLTypeInfo(request.getCacheManager().getNsUrlSegment(tableName),
                                                                                request.getCacheManager().getNameSegment(tableName),
                                                                                colName);

                        logger.finest("WFSProcessor.loadTable colType:" + colType);
                        logger.finest("WFSProcessor.loadTable colName:" + colName);


                        cacheItem = request.getCacheManager().getCacheItem(rs, i + 1, colType, attrTypeInfo, request, proquery, conn);
                        // Hashtable rejects null keys and values, so colName and cacheItem must
                        // not be null.
                        colVals.put(colName, cacheItem);
                    }
                }
                rows.add(colVals);

            }
        }
        finally {
            // Result set and statement are closed before the cached statement for fsql is cleared,
            // on success or failure.
            if (rs != null) { rs.close(); }
            if (pstmt != null) { pstmt.close(); }
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,fsql,true);
       }

        return rows;
    }

    // logs each entry of the list
    static void printArray(ArrayList printList) {
        if (printList != null) {
            for (int i = 0; i < printList.size(); i++) {
                 logger.finest((String)printList.get(i));
            }
        }
    }

    static XMLElement createElement(XMLDocument resultDoc, String nsURL, String prefix, String tagName) {
        // A name containing a double quote anywhere loses its first and last characters. For
        // example, "\"Road\"" becomes Road.
        if (tagName.indexOf("\"")>=0)
        {
            tagName=tagName.substring(1,tagName.length()-1);
        }
        // Without a prefix, nsURL is ignored and the element has no namespace.
        if (prefix == null) {
            return (XMLElement) resultDoc.createElement(tagName);
        }
        else {
            return (XMLElement) resultDoc.createElementNS(nsURL,prefix+":"+tagName);
        }
    }

    // true indicate it is legacy, otherwise false.
    // an srid that is not found is treated as legacy.
static boolean isLegacy(int srId, Connection conn) throws SQLException {
        logger.finest("srId : " + srId);
        String isLegacy = null;
		String sql=null;
        PreparedStatement pstmt= null;
        ResultSet rs=null;
        try {
            sql = "select IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, srId);
            logger.finest("DB Command: "+sql);
            logger.finest("Parameter 1 : "+srId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                isLegacy = (String)rs.getString(1);
            }
        }
        finally {
            if (rs != null)     {  rs.close();    }
            if (pstmt != null)  {  pstmt.close();  }

            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql, true);
        }

        // An SRID with no row is treated as legacy. The flag is compared case-insensitively with
        // WFSConstants.TRUE.
        if (isLegacy == null) {
            return true;
        }
        else if (isLegacy.equalsIgnoreCase(WFSConstants.TRUE)) {
            return true;
        }
        else {
            return false;
        }
    }


    // returns the position of the given name in the list, or -1.
    static int getIndex(ArrayList alDbVal, String pFullName) {
        ArrayList filterInfo = null;
        // Returns the first equal entry. A null pFullName never matches, and the result is then
        // -1.
        for (int i = 0; i < alDbVal.size(); i++) {
            if (((String)alDbVal.get(i)).equals(pFullName))
                return i;
}
        return -1;
    }

    /**
     * Appends column colIndex of each rsData row to the colData row at the same position. colData
     * needs at least as many rows as rsData.
     */
    static void copyColumn(ArrayList rsData, ArrayList colData, int colIndex) {
        for(int j=0;j<rsData.size();j++)
        {
            ArrayList xmlRow = (ArrayList)colData.get(j);
            ArrayList dbRow = (ArrayList)rsData.get(j);
            xmlRow.add(dbRow.get(colIndex));
        }

    }

    // get the typeNames out of the lines metadata list.
    static Vector getDBOperationMetadataFeatureTypes(ArrayList lineages)
    {
        Vector typeNamesVector = new Vector();

        for(int i=0; i<lineages.size(); i++)
        {
          DBOperationMetaData line = (DBOperationMetaData) lineages.get(i);
          // Order follows lineages, and duplicate type names are kept.
          typeNamesVector.add(line.getFeatureTypeNameNS()+ CacheConstants.NS_SEP + line.getFeatureTypeName());
        }
        return typeNamesVector;
    }

    /**
     * Runs one request under the read metadata lock. Type 1 and 2 run GetFeatureProcess, 3
     * GetCapabilitiesProcess, 4 DescribeFeatureTypeProcess, 5 LockFeature and 6 Transaction. Any
     * other type does nothing, but it still takes and releases the lock.
     */
    public static void processDB (WFSRequest request, Connection conn, WFSResult res) throws WFSException {

        // Acquire the read ML lock at the beginning for all requests need to go to server.
        request.getCacheManager().readerMDLock();

        // Six zeros are handed to GetFeatureProcess, which receives the same array for types 1 and
        // 2.
        double[] cached_Data = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

        TransactionRequest tReq = null;
        TransactionResponse tres = null;
        String st = null;

        try {
            switch (request.getType()) {
                case 1:
                    new GetFeatureProcess(request, conn, res).execute(cached_Data);
                    break;
                case 2:
                    new GetFeatureProcess(request, conn, res).execute(cached_Data);
                    break;
                case 3:
                    new GetCapabilitiesProcess(request, conn, res).execute();
                    break;
                case 4:
                    new DescribeFeatureTypeProcess(request, conn, res).execute();
                    break;
                case 5:
                    new LockFeature(request, conn, res).execute();
                    break;
                case 6:
                    Transaction ts = new Transaction(request, conn, res);
                    tres = ts.execute(tReq, st);
                    break;
                default:
            }
        }
        catch (java.sql.SQLException se) {
                throwWFSException(request, "WFS-1030", se);
            }
        catch (XSLException ex) {
            // Only an XSL failure during a transaction goes through rollbackTxn before it is
            // reported. Other failures are reported without a rollback here.
            if (request.getType() == 6) {
                rollbackTxn(conn, request, tReq, tres, st, ex);
            }
            throwWFSException(request, "WFS-1032", ex);
          }
        catch (RuntimeException exn) {
                throwWFSException(request, "WFS-1037", exn);
            }
        catch (WFSException wfsex) {
                // A WFSException is rethrown unchanged, so its own code is not replaced by
                // WFS-1038 in the catch below. WFSException is caught after RuntimeException, so
                // it cannot be a RuntimeException.
                throw wfsex;
            }
        catch (Exception e) {
                throwWFSException(request, "WFS-1038", e);
            }
        finally {
            // The unlock sits in a nested finally, so the lock is released even when deleting the
            // session tokens fails. An exception thrown here replaces any exception already
            // leaving the try block.
            try {
                // clear the current session token map for request types 2, 5 and 6
                if (request.getType() == 2
                    || request.getType() == 5
                    || request.getType() == 6) {
                        deleteCurrentSessionToken(conn, request);

                    }
            }

            finally {

                // Release ML lock
                request.getCacheManager().readerMDUnLock();
            }
        }
    }

    static void deleteCurrentSessionToken(Connection conn, WFSRequest request) throws WFSException {

        OracleCallableStatement pstmt= null;
        String dbCmd=null;
        try {
            // Deletes every row of the token map, not only the rows of this request.
            dbCmd = "begin delete from mdsys.CurrentSessionTokenMap$; end; ";
            pstmt = (OracleCallableStatement) conn.prepareCall(dbCmd);
            pstmt.execute();
            // This commit also makes permanent any other uncommitted work on conn, not only the
            // delete.
            conn.commit();
        }
        catch (java.sql.SQLException se) {
                throwWFSException(request, "WFS-1038", se);
            }
        finally {
            try {
                if (pstmt != null) { pstmt.close(); }
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbCmd, false);
            }
            catch (java.sql.SQLException se) {
                    throwWFSException(request, "WFS-1038", se);
                }
        }

    }

    /**
     * Does nothing when the transaction status is success, and in that case ex is not rethrown.
     * Otherwise it rolls back, then rethrows ex if it is a WFSException, or reports it as
     * WFS-1038. An SQLException raised while rolling back or updating is reported as WFS-1038.
     */
    static void rollbackTxn(Connection conn, WFSRequest req, TransactionRequest tReq, TransactionResponse tres, String st, Exception ex)
            throws WFSException {

        // if failed, always rollback changes.
        // however, we need to update the session token table to replace
        // the old_session_token with new session token.
        if (!tres.getStatusSuccess())
        {
            try
            {
                // The rollback comes before the token update, so the commit below persists only
                // the new session token.
                conn.rollback();

                // need to update lock/session token info if lock ID is provided.
                if ( (tReq.getLockId() != null) && (st!=null) )
                {
                    // also need to update replace the <oldSessionToken> with <newSessionToken>/
                    String lockId = tReq.getLockId();
                    OracleCallableStatement stmt= null;
                    String sqlStr = null;
                    try {
                        sqlStr = "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end; ";
                        stmt = (OracleCallableStatement) conn.prepareCall(sqlStr);
                        stmt.setString(1, lockId);
                        stmt.setString(2, st);
                        logger.finest("DB Command: "+sqlStr);
                        logger.finest("Parameter 1: "+lockId);
                        logger.finest("Parameter 2: "+st);
                        stmt.execute();
                    }
                    finally {
                        // The statement is closed and cleared before the commit, even when the
                        // update fails.
                        if (stmt != null) { stmt.close(); }
                        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, false);
                    }
                    conn.commit();

                    if (ex!=null && ex instanceof WFSException)
                    {
                        throw (WFSException)ex;
                    }

                    throwWFSException(req, "WFS-1038", ex);
                }
                else
                {
                   if (ex!=null && ex instanceof WFSException)
                        {
                            throw (WFSException) ex;
                        }

                    throwWFSException(req, "WFS-1038", ex);

                }
            }
            catch (java.sql.SQLException se)
            {
                throwWFSException(req, "WFS-1038", se);
            }
        }
    }


}
