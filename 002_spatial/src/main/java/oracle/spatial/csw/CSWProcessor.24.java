package oracle.spatial.csw;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;

/**
 * Helpers for CSW updates. They build the call to mdsys.sdo_csw_process.preProcessUpdate and test
 * whether an update path touches a configured spatial, spatial-collection or id path.
 */
public class CSWProcessor {

    static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

    public static void processUpdateForRow(Connection conn, String inputStr, String schemaName, String tableName,
                                           XMLType xmlRecord, XMLDocument record, String spColMap, String spArrColMap, String spArrFullMap,
                                           boolean pkMapRes, boolean idPathsRes, ArrayList<ArrayList<String>> spArrRes, CSWRequest request, String[] retStrs, String action) throws SQLException,
                                                                                                                                                                                   XSLException {
        ArrayList bindParams = new ArrayList();
        logger.finest("BEGIN");

        // The call is assembled one argument at a time, by position. Each argument is either a "?"
        // with a CacheItem added to bindParams in the same order, or a literal null with nothing
        // added. Reordering these blocks, or adding a "?" without its bind item, shifts every
        // later argument.
        String updateStr =
            "begin mdsys.sdo_csw_process.preProcessUpdate( ";

        OracleCallableStatement pstmt = null;

        try {

            // input xml
            if (xmlRecord != null) {
                CacheItem xmlTypeItem =
                    new CacheItem();
                xmlTypeItem.setContent(xmlRecord);
                xmlTypeItem.setType(CacheConstants.XML_TYPE);
                bindParams.add(xmlTypeItem);
                updateStr += " ?";
            } else {
                updateStr += " null";
            }

            CacheItem inputStrItem =
                new CacheItem();
            inputStrItem.setContent(inputStr);
            inputStrItem.setType(Types.VARCHAR);
            bindParams.add(inputStrItem);
            updateStr += ", ?";

            ArrayList spColMapList = convertStringToArrayList(spColMap);
            logger.finest("spColMap: " + spColMap);
            // A null list is passed as SQL null, not as an empty array.
            if (spColMapList != null) {
                CacheItem spColMapItem =
                    new CacheItem();
                spColMapItem.setContent(convertArrayListToStringList(spColMapList, conn));
                spColMapItem.setType(Types.ARRAY);
                bindParams.add(spColMapItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            ArrayList spArrFullMapList = convertStringToArrayList(spArrFullMap);
            logger.finest("spArrFullMap: " + spArrFullMap);
            if (spArrFullMapList != null) {
                CacheItem spArrFullMapItem =
                    new CacheItem();
                spArrFullMapItem.setContent(convertArrayListToStringList(spArrFullMapList, conn));
                spArrFullMapItem.setType(Types.ARRAY);
                bindParams.add(spArrFullMapItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // Every cache lookup below uses the key schemaName + NS_SEP + tableName, so all of
            // them describe the same record type.
            ArrayList idPaths = request.getCSWCacheManager().getRecordTypeIdPathList(schemaName + CacheConstants.NS_SEP + tableName);
            String idExtractorType = request.getCSWCacheManager().getRecordTypeIdExtractorType(schemaName + CacheConstants.NS_SEP + tableName);

            if (idPaths != null) {
                CacheItem idPathsItem =
                    new CacheItem();
                ARRAY idStrList = null;
                // Ids extracted by XPATH are rewritten through processIdPaths before binding; any
                // other extractor type binds the paths as stored.
                if (idExtractorType.equals("XPATH")) {
                    idStrList = convertArrayListToStringList(CSWProcessor.processIdPaths(idPaths), conn);
                } else {
                    idStrList = convertArrayListToStringList(idPaths, conn);
                }
                idPathsItem.setContent(idStrList);
                idPathsItem.setType(Types.ARRAY);
                bindParams.add(idPathsItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            if (idExtractorType == null) {
                updateStr += ", null";
            } else {
                updateStr += ", ?";
                CacheItem idExtractorTypeItem =
                    new CacheItem();
                idExtractorTypeItem.setContent(idExtractorType);
                idExtractorTypeItem.setType(Types.VARCHAR);
                bindParams.add(idExtractorTypeItem);
            }
            // spatial col name list
            ArrayList spatialColList = request.getCSWCacheManager().getRecordTypeOrigSpatialColList(schemaName + CacheConstants.NS_SEP + tableName);
            // Empty lists are treated like missing ones and sent as null.
            if (spatialColList != null && spatialColList.size() > 0) {
                CacheItem spatialColItem =
                    new CacheItem();
                ARRAY colColStr = null;
                colColStr = convertArrayListToStringList(spatialColList, conn);
                spatialColItem.setContent(colColStr);
                spatialColItem.setType(Types.ARRAY);
                bindParams.add(spatialColItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // The per-column xpath list is only built when spatial columns exist, using the same
            // test as the column list above. The two arguments are therefore both bound or both
            // null.
            if (spatialColList != null && spatialColList.size() > 0) {
                CacheItem xpathListItem =
                    new CacheItem();
                ArrayList xpathListRes = processSpatialPaths(spatialColList, spColMap, schemaName, tableName);
                logger.finest("processedSpatialPaths BEG");
                print(xpathListRes);
                logger.finest("processedSpatialPaths END ");
                xpathListItem.setContent(convertArrayListToStringListList(xpathListRes, conn));
                xpathListItem.setType(Types.ARRAY);
                bindParams.add(xpathListItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            ArrayList spatialSRS = request.getCSWCacheManager().getRecordTypeSpatialSrsInfo(schemaName + CacheConstants.NS_SEP + tableName);
            if (spatialSRS != null && spatialSRS.size() > 0) {
                CacheItem spatialSRSItem =
                    new CacheItem();
                spatialSRSItem.setContent(convertArrayListToStringListList(spatialSRS, conn));
                spatialSRSItem.setType(Types.ARRAY);
                bindParams.add(spatialSRSItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // spatial collection path list
            ArrayList spArrColList = request.getCSWCacheManager().getGenericSpatialCollPathList(schemaName + CacheConstants.NS_SEP + tableName);
            // Collection paths are computed from the record itself together with spArrColMap,
            // spArrFullMap and spArrRes.
            if (spArrColList != null && spArrColList.size() > 0) {
                CacheItem spArrItem =
                    new CacheItem();
                ArrayList spArrRes1 = processSpatialArrUpdPaths(record, spArrColList, spArrColMap, spArrFullMap, spArrRes, schemaName, tableName);
                logger.finest("spArrRes Beg");
                print(spArrRes1);
                logger.finest("spArrRes End");
                spArrItem.setContent(convertArrayListToStringListList(spArrRes1, conn));
                spArrItem.setType(Types.ARRAY);
                bindParams.add(spArrItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            ArrayList spatialArrSRS = request.getCSWCacheManager().getRecordTypeSpatialArrSrsInfo(schemaName + CacheConstants.NS_SEP + tableName);
            if (spatialArrSRS != null && spatialArrSRS.size() > 0) {
                CacheItem spatialArrSRSItem =
                    new CacheItem();
                spatialArrSRSItem.setContent(convertArrayListToStringListList(spatialArrSRS, conn));
                spatialArrSRSItem.setType(Types.ARRAY);
                bindParams.add(spatialArrSRSItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // A null schema, or one already equal to CSWConstants.NULL, is bound as the
            // CSWConstants.NULL string rather than SQL null. So this argument is always a bound
            // value.
            if (schemaName != null && !schemaName.equals(CSWConstants.NULL)) {
                CacheItem schemaItem =
                    new CacheItem();
                schemaItem.setContent(schemaName);
                schemaItem.setType(Types.VARCHAR);
                bindParams.add(schemaItem);
                updateStr += ", ?";
            } else {
                CacheItem schemaItem =
                    new CacheItem();
                schemaItem.setContent(CSWConstants.NULL);
                schemaItem.setType(Types.VARCHAR);
                bindParams.add(schemaItem);
                updateStr += ", ?";
            }

            if (tableName != null) {
                CacheItem tableItem =
                    new CacheItem();
                tableItem.setContent(tableName);
                tableItem.setType(Types.VARCHAR);
                bindParams.add(tableItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            CacheItem recInfoItem =
                new CacheItem();
            int recInfoId = request.getCSWCacheManager().getRecordTypeId(schemaName + CacheConstants.NS_SEP + tableName);
            // The record type id is always bound, whatever the lookup returns.
            recInfoItem.setContent(new Integer(recInfoId));
            recInfoItem.setType(Types.NUMERIC);
            bindParams.add(recInfoItem);
            updateStr += ", ?";

            // record table name is "schema.table"
            CacheItem recInfoSchemaItem =
                new CacheItem();
            String csidSchema = request.getCSWCacheManager().getRecordTableName(schemaName + CacheConstants.NS_SEP + tableName);
            // The record table name must hold a dot. "S.T" gives schema "S" and table "T". Without
            // a dot, indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            recInfoSchemaItem.setContent(csidSchema.substring(0, csidSchema.indexOf(".")));
            recInfoSchemaItem.setType(Types.VARCHAR);
            bindParams.add(recInfoSchemaItem);
            updateStr += ", ?";

            CacheItem recInfoTableItem =
                new CacheItem();
            recInfoTableItem.setContent(csidSchema.substring(csidSchema.indexOf(".") + 1));
            recInfoTableItem.setType(Types.VARCHAR);
            bindParams.add(recInfoTableItem);
            updateStr += ", ?";

            String srsName = request.getCSWCacheManager().getRecordTypeSRSNS(schemaName + CacheConstants.NS_SEP + tableName);
            if (srsName != null) {
                CacheItem srsItem =
                    new CacheItem();
                srsItem.setContent(srsName);
                srsItem.setType(Types.VARCHAR);
                bindParams.add(srsItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // Only "Y" is ever sent; a non-GML3 type is passed as SQL null, not "N".
            boolean isGML3 = request.getCSWCacheManager().isGML3(schemaName + CacheConstants.NS_SEP + tableName);
            String isGML3Str = "N";
            if (isGML3) {
                isGML3Str = "Y";
            }
            if (isGML3) {
                CacheItem srsItem =
                    new CacheItem();
                srsItem.setContent(isGML3Str);
                srsItem.setType(Types.VARCHAR);
                bindParams.add(srsItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            ArrayList spatialColSRIDInfo = request.getCSWCacheManager().getRecordTypeSpatialColSRIDList(schemaName + CacheConstants.NS_SEP + tableName);
            if (spatialColSRIDInfo != null && spatialColSRIDInfo.size() > 0) {
                CacheItem spatialSIRDItem =
                    new CacheItem();
                logger.finest("getRecordTypeSpatialColSRIDList");
                spatialSIRDItem.setContent(convertArrayListToSDONUMLIST(spatialColSRIDInfo, conn));
                spatialSIRDItem.setType(Types.ARRAY);
                bindParams.add(spatialSIRDItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            ArrayList spatialArrColSRIDInfo = request.getCSWCacheManager().getRecordTypeSpatialArrColSRIDList(schemaName + CacheConstants.NS_SEP + tableName);
            if (spatialArrColSRIDInfo != null && spatialArrColSRIDInfo.size() > 0) {
                CacheItem spatialArrColSIRDItem =
                    new CacheItem();
                logger.finest("getRecordTypeSpatialArrColSRIDList");
                spatialArrColSIRDItem.setContent(convertArrayListToSDONUMLIST(spatialArrColSRIDInfo, conn));
                spatialArrColSIRDItem.setType(Types.ARRAY);
                bindParams.add(spatialArrColSIRDItem);
                updateStr += ", ?";
            } else {
                updateStr += ", null";
            }

            // The boolean travels as a NUMERIC 1 or 0.
            int idPathsResInt = 0;
            if (idPathsRes) {
                idPathsResInt = 1;
            }
            CacheItem idPathsResItem =
                new CacheItem();
            idPathsResItem.setContent(new Integer(idPathsResInt));
            idPathsResItem.setType(Types.NUMERIC);
            bindParams.add(idPathsResItem);
            updateStr += ", ? ";

            // A null action goes as SQL null; any other value is bound as text.
            if (action == null) {
                updateStr += ", null";
            } else {
                updateStr += ", ?";
                CacheItem actionItem =
                    new CacheItem();
                actionItem.setContent(action);
                actionItem.setType(Types.VARCHAR);
                bindParams.add(actionItem);

            }

            // out parameter
            updateStr += ", ?";

            updateStr += "); end;";

            logger.finest(" updateStr : " + updateStr);

            pstmt =
                    (OracleCallableStatement)conn.prepareCall(updateStr);

            bindInputParams(conn, pstmt, bindParams);

            logger.finest("DB Command :"+updateStr);
            WSProperties.logBindParams(logger,bindParams);
            logBindParams(bindParams);

            // Every "?" before the final one has exactly one bind item, so the output parameter
            // sits at bindParams.size() + 1. For example, with 18 bound inputs the out value is
            // read from position 19.
            int pnum = bindParams.size() + 1;
            pstmt.registerOutParameter(pnum, Types.VARCHAR);

            pstmt.execute();
            // The caller must pass retStrs with at least one slot; it receives the procedure's
            // output string.
            retStrs[0] = pstmt.getString(pnum);

        } finally {
            if (pstmt != null) {
                pstmt.close();
            }

            // This runs even when prepareCall failed and pstmt is still null, so the statement
            // text is always cleared.
            Util.WLSClearStatement(conn, updateStr, false);

        }

    }

    /**
     * The value is stripped of trailing array braces, namespace-expanded and normalized before
     * comparing. It matches a collection path when either string contains the other. partialUpd[0]
     * is set to 1 when the value strictly contains a collection path, meaning it points inside the
     * collection. It is never reset to 0 here.
     */
    public static boolean isSpatialCollectionUpdateProperty(Node valNode, CSWRequest request, ArrayList curNameSpaceDefnList, Hashtable scopedNSList, String key, int[] partialUpd) {

        CSWCacheManager mgr = request.getCSWCacheManager();

        ArrayList curNameSpaceList = populateNameSpaceDefnList(curNameSpaceDefnList);

        logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " + valNode.getNodeValue());
        String pathWithoutEndArrBraces = removeEndArrBraces (valNode.getNodeValue());
        logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " + pathWithoutEndArrBraces);
        String expandedPath = expandNSPath(pathWithoutEndArrBraces, "", curNameSpaceList, request.getScopedNSList(), valNode.getParentNode());
        logger.finest("In isSpatialCollectionProperty expandedPath : " + expandedPath);

        String normalPath = getNormalizedPath(expandedPath);
        logger.finest("In isSpatialCollectionProperty normalized Path: " + normalPath);

        // With no collection paths for the key, the result is false and partialUpd is left
        // untouched.
        ArrayList spatialArrPathList = mgr.getNormalizedSpatialCollPathList(key);

        if (spatialArrPathList != null) {
            for (int i = 0; i < spatialArrPathList.size(); i++) {
                ArrayList pathList = (ArrayList)spatialArrPathList.get(i);

                for (int j = 0; j < pathList.size(); j++) {
                    String curSpatialPath = (String)pathList.get(j);
                    logger.finest("normalPattern : " + curSpatialPath);

                    // path lies inside a spatial collection path: partial update
                    if ((normalPath.indexOf(curSpatialPath) > -1) && !(normalPath.equals(curSpatialPath))) {
                        // This is set before the return below, so the entry that ends the search
                        // still records a partial update.
                        partialUpd[0] = 1;
                    }

                    if (curSpatialPath.indexOf(normalPath) > -1) {
                        return true;
                    } else if (normalPath.indexOf(curSpatialPath) > -1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A path matches when it contains a configured item, or when the item contains it at an offset
     * greater than 0. With path "a/b", item "x/a/b" matches (offset 2), but item "a/b/c" does not
     * (offset 0). A null list gives false.
     */
    static boolean isSpatialPathUpdateProperty(String path, ArrayList normalizedNodePaths, ArrayList normalizeEltPaths) {
        logger.finest("in isSpatialPathUpdateProperty: " + path);
        if (normalizedNodePaths != null)
            for (int i = 0; i < normalizedNodePaths.size(); i++) {
                ArrayList item = (ArrayList)normalizedNodePaths.get(i);
                for (int j = 0; j < item.size(); j++) {
                    String curItem = (String)item.get(j);
                    logger.finest("in isSpatialPathUpdatePropertyitem: " + curItem);
                    if (path.indexOf(curItem) > -1 || curItem.indexOf(path) > 0) {
                        return true;
                    } else if (path.equals(curItem)) {
                        return true;
                    }
                }
            }

        return false;

    }

    /**
     * Uses the same containment rule as isSpatialPathUpdateProperty, applied to a flat list of id
     * path strings. A null list gives false.
     */
    static boolean isIdPathUpdateProperty(String path, ArrayList idPaths, ArrayList idTypes) {
        logger.finest("in isIdPathUpdateProperty: " + path);

        if (idPaths != null) {
            for (int i = 0; i < idPaths.size(); i++) {
                String item = (String)idPaths.get(i);

                logger.finest("in isIdPathUpdatePropertyitem: " + item);

                if (path.indexOf(item) > -1 || item.indexOf(path) > 0) {
                    return true;
                } else if (path.equals(item)) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Exact, case-sensitive equality. Both item and al must be non-null.
     */
    static boolean isInArrayList(String item, ArrayList al) {

        for (int i = 0; i < al.size(); i++) {
            if (item.equals((String)al.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are logged 1-based so they line up with the placeholder numbers in the call. Each
     * content is cast to the class its type code implies, so a mismatched CacheItem throws
     * ClassCastException while logging.
     */
    public static void logBindParams(ArrayList bindParams) throws SQLException {

        if (bindParams == null || bindParams.size() == 0)
            return;


        for (int i = 0; i < bindParams.size(); i++) {
            CacheItem item = (CacheItem)bindParams.get(i);

            if (item.getType() == Types.VARCHAR) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   item.strVal());
            } else if (item.getType() == Types.FLOAT) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((Float)item.getContent()).toString());
            } else if (item.getType() == Types.DOUBLE) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((Double)item.getContent()).toString());
            } else if (item.getType() == Types.REAL) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((BigDecimal)item.getContent()).toString());
            } else if (item.getType() == Types.INTEGER ||
                       item.getType() == Types.NUMERIC) {
                // Numeric items are logged only when the content is an Integer, an
                // oracle.sql.NUMBER or a Double. Any other class produces no line.
                if (item.getContent().getClass().getName().equals("java.lang.Integer")) {
                    logger.finest("Parameter : " + (i + 1) + " : " +
                                       ((Integer)item.getContent()).intValue());
                } else if (item.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
                    logger.finest("Parameter : " + (i + 1) + " : " +
                                       ((NUMBER)item.getContent()).stringValue());
                } else if (item.getContent().getClass().getName().equals("java.lang.Double")) {
                    logger.finest("Parameter : " + (i + 1) + " : " +
                                       ((Double)item.getContent()).toString());
                }
            } else if (item.getType() == CacheConstants.SPATIAL_TYPE) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((JGeometry)item.getContent()).toStringFull());

            } else if (item.getType() == CacheConstants.XML_TYPE) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((XMLType)item.getContent()).getStringVal());
            } else if (item.getType() == Types.TIMESTAMP ||
                       item.getType() == Types.DATE ||
                       item.getType() == -101 || item.getType() == -102) {
                // These type codes all expect a java.sql.Timestamp as content.
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((Timestamp)item.getContent()).toString());
            } else if (item.getType() == -8) {
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   ((ROWID)item.getContent()).stringValue());
            } else {
                // Any unlisted type falls back to toString, which needs non-null content.
                logger.finest("Parameter : " + (i + 1) + " : " +
                                   item.getContent().toString());
            }
        }


    }


}
