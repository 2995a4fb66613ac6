package oracle.spatial.csw;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds SQL text and bind lists for collection-based spatial conditions and for sort clauses.
 * Every placeholder appended to the SQL must be matched by a CacheItem added, in the same order,
 * to the bind list.
 */
public class CSWProcessor {
    static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

    //returns the path with its array elements replaced by their generic form
    public static String getGenericPath(String path) {
        // Tokens are joined with SPATIALPATHELEMSEP whether or not they were rewritten.
        // StringTokenizer drops empty tokens, so leading, trailing or doubled separators vanish,
        // and an empty path gives "".
        String tmpPathToBeReturned = "";

        StringTokenizer strTkz = new StringTokenizer(path, CacheConstants.SPATIALPATHELEMSEP);
        logger.finest(" getGenericPath : " + path);

        while (strTkz.hasMoreTokens()) {
            String tmpToken = strTkz.nextToken();

            if (actualArrElem(tmpToken)) {
                tmpToken = genericPath(tmpToken);
                if (!tmpPathToBeReturned.equals(""))
                    tmpPathToBeReturned += CacheConstants.SPATIALPATHELEMSEP + tmpToken;
                else
                    tmpPathToBeReturned = tmpToken;
                continue;
            } else {
                if (!tmpPathToBeReturned.equals(""))
                    tmpPathToBeReturned += CacheConstants.SPATIALPATHELEMSEP + tmpToken;
                else
                    tmpPathToBeReturned = tmpToken;
                continue;
            }
        }
        logger.finest(" getGenericPath aft txf : " + tmpPathToBeReturned);

        return tmpPathToBeReturned;
    }

    //returns the part after the first namespace separator, or the whole string if there is none
    public static String getElemNameSegment(String path) {
        // Only the first NS_SEP counts; anything after it, including further separators, is
        // returned unchanged.
        int isNs = path.indexOf(CacheConstants.NS_SEP);
        if (isNs == -1) {
            return path;
        } else {
            return path.substring(isNs + CacheConstants.NS_SEP.length());
        }
    }

    /**
     * Gives an alias only when collName is a key of the collection index list; otherwise it
     * returns "", and the spatial operator is then built with an empty first argument.
     */
    static String generateSpatialCollectionColumnAlias(String path, WSSpatialCollectionInfo collInfo, String collName) {
        Enumeration collIndexEnum = collInfo.getCollIndexList().keys();
        while (collIndexEnum.hasMoreElements()) {
            if (((String) collIndexEnum.nextElement()).equals(collName)) {
                return "t_" + collInfo.getTypeId() + "_cl" + collName + ".collection_item";
            }
        }
        return "";
    }

    static String generateCollectionCondition(String path, WSSpatialCollectionInfo collInfo, ArrayList fromAndWhereBindArr, Connection conn, Node operandTypeNode, Node distanceNode, String operation, ArrayList expNSList, Hashtable userDefinedNSHT, boolean doNSProcForPath, CSWRequest request, Hashtable<String, String> conditionMarker, Hashtable<String, String> pathMarker) throws CSWException {

        boolean firstExecution = true;
        // One branch is added per collection. The branches are joined with OR and wrapped in a
        // single pair of parentheses.
        StringBuffer sqlWhereClause = new StringBuffer(" ");
        String collName;

        Enumeration collIndexEnum = collInfo.getCollIndexList().keys();
        while (collIndexEnum.hasMoreElements()) {
            collName = (String) collIndexEnum.nextElement();
            if (firstExecution == false)
                sqlWhereClause.append(" OR ");
            else {
                firstExecution = false;
                sqlWhereClause.append(" ( ");
            }
            generateCondFCI(path, collInfo, collName, sqlWhereClause, fromAndWhereBindArr, conn, operandTypeNode, distanceNode, operation, expNSList, userDefinedNSHT, doNSProcForPath, request, conditionMarker, pathMarker);
        }
        sqlWhereClause.append(" ) ");
        return sqlWhereClause.toString();
    }


    static void generateCondFCI(String path, WSSpatialCollectionInfo collInfo, String collName, StringBuffer sqlWhereClause, ArrayList fromAndWhereBindArr, Connection con, Node operandTypeNode, Node distanceNode, String operation, ArrayList expNSList, Hashtable userDefinedNSHT, boolean doNSProcForPath, CSWRequest request, Hashtable<String, String> conditionMarker, Hashtable<String, String> pathMarker) throws CSWException {

        // conditionMarker is shared across calls, so the join from t to a collection's alias is
        // written once per collection, not once per condition.
        if (conditionMarker.get(collName) == null) {
            conditionMarker.put(collName, "1");
            sqlWhereClause.append(" t.recordId = t_" + collInfo.getTypeId() + "_cl" + collName + ".PKCOL AND ");

        }
        // pathMarker is keyed by path alone. Once one collection has emitted the path test for a
        // path, later collections and later conditions on that path skip it.
        if (pathMarker.get(path) == null) {

            sqlWhereClause.append(" ( ");
            pathMarker.put(path, "1");

            Hashtable exactMatchInfo = collInfo.getExactMatchPathMap();
            Hashtable likeMatchInfo = collInfo.getLikeMatchPathMap();

            boolean exactLookupContainsLikeLookuPieces = false;

            logger.finest("777777777777777777expandedPropPath:fci : " + path + ":" + collName);

            // Exact and like lookups are keyed as "path:collName", so the same path can map
            // differently per collection.
            if (exactMatchInfo.get(path + ":" + collName) != null) {

                exactLookupContainsLikeLookuPieces = true;
                sqlWhereClause.append("t_" + collInfo.getTypeId() + "_cl" + collName + ".collection_path = ? ");
                CacheItem tmpCacheItem = new CacheItem();
                // The bound value is the path plus the ">*[1]" suffix, the same suffix used for
                // the like patterns below.
                tmpCacheItem.setContent(path + ">*[1]");
                // 12 is the JDBC VARCHAR type code (java.sql.Types.VARCHAR), used here for every
                // string bind.
                tmpCacheItem.setType(12);
                fromAndWhereBindArr.add(tmpCacheItem);
            }

            //In the case of like lookups each element of the stringlist will become its own condition
            if (likeMatchInfo.get(path + ":" + collName) != null) {

                //There were exact paths so add an OR here
                if (exactLookupContainsLikeLookuPieces == true)
                    sqlWhereClause.append(" OR ");

                ArrayList likeListElems = (ArrayList) likeMatchInfo.get(path + ":" + collName);
                for (int k = 0; k < likeListElems.size(); k++) {
                    String likeListElem = (String) likeListElems.get(k);

                    // Only the last pattern omits the trailing OR, so the like branch stays well
                    // formed. For three patterns this gives "like ? OR like ? OR like ?".
                    if (k == likeListElems.size() - 1)
                        sqlWhereClause.append("t_" + collInfo.getTypeId() + "_cl" + collName + ".collection_path like ?  ");
                    else
                        sqlWhereClause.append("t_" + collInfo.getTypeId() + "_cl" + collName + ".collection_path like ?  OR ");

                    CacheItem tmpCacheItem = new CacheItem();
                    tmpCacheItem.setContent(likeListElem + ">*[1]");
                    tmpCacheItem.setType(12);
                    fromAndWhereBindArr.add(tmpCacheItem);
                }
            }
            sqlWhereClause.append(" ) AND ");
        }
        // The alias is resolved after the path filter, because it names the same collection_item
        // column that the operator tests.
        String aliasedCollName = generateSpatialCollectionColumnAlias(path, collInfo, collName);

        if (operation.equals(CacheConstants.BBOX_TAG) || operation.equals(CacheConstants.EQUALS_TAG) || operation.equals(CacheConstants.CONTAINS_TAG) || operation.equals(CacheConstants.CROSSES_TAG) || operation.equals(CacheConstants.DISJOINT_TAG) || operation.equals(CacheConstants.INTERSECTS_TAG) || operation.equals(CacheConstants.OVERLAPS_TAG) || operation.equals(CacheConstants.TOUCHES_TAG) || operation.equals(CacheConstants.WITHIN_TAG)) {
            // The geometry is bound before any mask, matching the left-to-right order of the "?"
            // placeholders in the operator call.
            JGeometry jGeom = generateGeometry(con, request, operandTypeNode, expNSList, userDefinedNSHT, doNSProcForPath);
            CacheItem tmpCacheItem = new CacheItem();
            tmpCacheItem.setContent(jGeom);
            tmpCacheItem.setType(CacheConstants.SPATIAL_TYPE);
            fromAndWhereBindArr.add(tmpCacheItem);

            // Disjoint is expressed as the negation of getSpatialDBOp(operation) being 'TRUE'; it
            // takes no mask argument.
            if (operation.equals(CacheConstants.DISJOINT_TAG))
                sqlWhereClause.append("  NOT ( " + getSpatialDBOp(operation) + "(" + aliasedCollName + ", ?) = 'TRUE' ) ");
            else {
                // Contains and Within also accept the covers/coveredby and equal relations. Their
                // operator therefore takes a third, string-bound mask placeholder.
                String oracleMask = null;
                if (operation.equals(CacheConstants.CONTAINS_TAG))
                    oracleMask = "mask=contains+covers+equal";
                else if (operation.equals(CacheConstants.WITHIN_TAG))
                    oracleMask = "mask=inside+coveredby+equal";


                if (oracleMask != null) {
                    CacheItem cI1 = new CacheItem();
                    cI1.setContent(oracleMask);
                    cI1.setType(12);
                    fromAndWhereBindArr.add(cI1);
                }

                // The placeholder count must match the binds already added: one for the geometry
                // alone, two when a mask was bound.
                if (oracleMask == null)
                    sqlWhereClause.append(" " + getSpatialDBOp(operation) + "(" + aliasedCollName + ", ?) = 'TRUE' ");
                else
                    sqlWhereClause.append(" " + getSpatialDBOp(operation) + "(" + aliasedCollName + ", ?, ?) = 'TRUE' ");
            }
        } else if (operation.equals(CacheConstants.BEYOND_TAG) || operation.equals(CacheConstants.DWITHIN_TAG)) {
            JGeometry jGeom = generateGeometry(con, request, operandTypeNode, expNSList, userDefinedNSHT, doNSProcForPath);
            CacheItem tmpCacheItem = new CacheItem();
            tmpCacheItem.setContent(jGeom);
            tmpCacheItem.setType(CacheConstants.SPATIAL_TYPE);
            fromAndWhereBindArr.add(tmpCacheItem);

            // The distance node must have a non-whitespace child and a "units" attribute;
            // otherwise a NullPointerException follows.
            String distance = getFirstNonWSChildNode(distanceNode).getNodeValue();
            String distanceUnits = distanceNode.getAttributes().getNamedItem("units").getNodeValue();
            // For distance "10" and units "m" the bound parameter is "distance=10 unit=m".
            String distanceClause = "distance=" + distance + " unit=" + distanceUnits;

            CacheItem cI1 = new CacheItem();
            cI1.setContent(distanceClause);
            cI1.setType(12);
            fromAndWhereBindArr.add(cI1);

            // Beyond is built as the negation of SDO_WITHIN_DISTANCE with the same geometry and
            // distance binds as DWithin.
            if (operation.equals(CacheConstants.DWITHIN_TAG))
                sqlWhereClause.append(" SDO_WITHIN_DISTANCE (" + aliasedCollName + ", ?, ?) = 'TRUE' ");
            else if (operation.equals(CacheConstants.BEYOND_TAG))
                sqlWhereClause.append(" NOT( SDO_WITHIN_DISTANCE (" + aliasedCollName + ", ?, ?) = 'TRUE' ) ");
        }
    }

    /**
     * Returns null when the query has no sort paths, so callers must handle a missing clause.
     * Otherwise the result begins with " order by ". The order paths, values and nodes lists are
     * read by the same index.
     */
    public static String generateOrderClause(Connection con, Query query, String typeId, String filterCapString, ArrayList userDefinedNS, ArrayList expNSList, Hashtable expNSHT, boolean doNSProc, ArrayList indexInfo, CSWRequest request) throws DataException, CSWException, SQLException {
        String orderClause = "";
        if (query.getOrderPaths() == null) return null;

        ArrayList nsDefnList = populateNameSpaceDefnList(userDefinedNS);

        for (int i = 0; i < query.getOrderPaths().size(); i++) {
            if (i > 0) orderClause = orderClause + " , ";
            String orderPath = (String) query.getOrderPaths().get(i);
            String orderValue = (String) query.getOrderVals().get(i);
            Node orderPathNode = (Node) query.getOrderPathNodes().get(i);
            // A missing or unrecognized direction becomes "", which leaves the database default
            // ascending order.
            if (orderValue == null) orderValue = "";
            // only a sort direction may go into the SQL text
            else if (!orderValue.trim().equalsIgnoreCase("ASC") && !orderValue.trim().equalsIgnoreCase("DESC")) orderValue = "";

            if (orderPath != null) {
                orderPath = orderPath.trim();
                // For "dc:title", orderPath becomes "/dc:title" here and then "/dc:title/text()"
                // below, unless it is an attribute path.
                if (orderPath.indexOf("/") != 0) orderPath = "/" + orderPath;
            }

            String fullPropPath = orderPath;

            //attribute paths are not suffixed with text()
            boolean isAttPath = isAttributeAliasedPath(orderPath);
            if (!isAttPath) orderPath = orderPath + "/" + "text()";

            // the path is placed inside a quoted SQL literal
            if (orderPath != null) orderPath = orderPath.replace("'", "''");

            ArrayList xtIdxCols = null;
            ArrayList xtIdxViews = null;
            // indexInfo holds the index column list at position 0 and the index view list at
            // position 1.
            if (indexInfo != null) {
                xtIdxCols = (ArrayList) indexInfo.get(0);
                xtIdxViews = (ArrayList) indexInfo.get(1);
            }

            String fullPropPathExp = CSWProcessor.expandNSPath(fullPropPath, "", nsDefnList, expNSHT, orderPathNode);

            // The checks run in order and the first match wins. An indexed column, when namespace
            // processing is on, beats every typed conversion; unmatched paths sort on the raw
            // extracted string.
            if (doNSProc && CSWProcessor.isIn(xtIdxCols, fullPropPathExp)) {
                int withinRecIdx = CSWProcessor.getIndexColArrIndex(fullPropPath, nsDefnList, request.getCSWCacheManager(), expNSHT, orderPathNode, typeId, indexInfo);
                orderClause = orderClause + " " + "v.indexcol" + withinRecIdx + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeNumInfo(typeId, indexInfo), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_number(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + ") " + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeGYearInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_GYEAR_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeGMonthInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_GMONTH_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeGDayInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_GDAY_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeGYearMonthInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_GYEARMONTH_FORMAT + ")" + " " + orderValue;

                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeGMonthDayInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_GMONTHDAY_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeTimeInfo(typeId), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_TIME_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeTsInfo(typeId, indexInfo), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_TS_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeTsTzInfo(typeId, indexInfo), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_timestamp_tz(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_TS_TZ_FORMAT + ")" + " " + orderValue;


                } else if (CSWProcessor.isIn(request.getCSWCacheManager().getRecordTypeDateInfo(typeId, indexInfo), fullPropPathExp)) {
                orderClause = orderClause + " " + "to_date(extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + "" + ", " + CacheConstants.ET_DATE_FORMAT + ")" + " " + orderValue;


                } else
                orderClause = orderClause + " " + " " + "extractValue(t.datacol, '" + orderPath + processNSExtract(userDefinedNS, typeId, expNSHT, orderPathNode) + " " + orderValue;

                }

        // Multiple sort keys are separated by " , " in the order they appeared in SortBy.
        return " order by  " + orderClause;

    }

    /**
     * Reads ogc:SortProperty children of sortBy into parallel path, direction and node lists on
     * the query. It also rewrites PropertyName text nodes in place, so later expansion of the same
     * node sees the prefixed path.
     */
    static void populateOrderInfo(Query query, Node sortBy, CSWRequest request, ArrayList userDefinedNS, String tableName) throws XSLException {
        String tableNamePath = getNsUrlSegment(tableName);
        String tableNameElem = getNameSegment(tableName);
        ArrayList expNSList = request.getNSList();

        //namespace prefix of the table, taken from the user defined namespaces
        String localVarNameSpacePathPrefixString = null;

        ArrayList indexInfo = new ArrayList();
        // loadXtIdxInfo must fill both positions 0 and 1 of indexInfo before they are read below.
        loadXtIdxInfo(request.getCSWCacheManager(), tableName, indexInfo);
        query.setIndexInfo(indexInfo);
        ArrayList xtIdxCols = (ArrayList) indexInfo.get(0);
        ArrayList xtIdxViews = (ArrayList) indexInfo.get(1);

        // When several declarations share the table's namespace, the last one wins. For "xmlns:p"
        // the prefix becomes "p:"; a declaration without a colon after position 0 sets nothing.
        for (int i = 0; i < userDefinedNS.size(); i++) {
            String userDefinedNSArr[] = (String[]) userDefinedNS.get(i);
            if (userDefinedNSArr[1].equals(tableNamePath)) {
                if (userDefinedNSArr[0].indexOf(":") > 0)
                    localVarNameSpacePathPrefixString = userDefinedNSArr[0].substring(userDefinedNSArr[0].indexOf(":") + 1) + ":";
            }
        }

        NodeList sortByChlds = sortBy.getChildNodes();
        ArrayList orderPathsArr = null;
        ArrayList orderValsArr = null;
        ArrayList orderPathNodeArr = null;

        String orderVal = null;
        String orderPath = null;
        for (int j = 0; j < sortByChlds.getLength(); j++) {
            orderVal = null;
            orderPath = null;
            Node orderNode = null;
            if (canIgnoreNode(sortByChlds.item(j))) continue;
            Node orderProp = sortByChlds.item(j);
            if (orderProp.getNamespaceURI().equals(CacheConstants.OGC_URL) && orderProp.getLocalName().equals(CacheConstants.ORDERPROP_TAG)) {
                NodeList ordPrpChlds = orderProp.getChildNodes();
                for (int k = 0; k < ordPrpChlds.getLength(); k++) {
                    if (canIgnoreNode(ordPrpChlds.item(k))) continue;
                    Node ordPrpChld = ordPrpChlds.item(k);
                    if (ordPrpChld.getNamespaceURI().equals(CacheConstants.OGC_URL) && ordPrpChld.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
                        orderNode = ordPrpChld;
                        Node probNameNode = CSWProcessor.getFirstNonWSChildNode(ordPrpChld);

                        if (probNameNode.getNodeValue() != null) {
                            probNameNode.setNodeValue(probNameNode.getNodeValue().trim());
                        }

                        // With a prefix "p:" and type element "T", a bare name "x" becomes
                        // "p:T/x"; names already carrying the type prefix are kept as given.
                        if (localVarNameSpacePathPrefixString != null) {
                            if (CSWProcessor.hasTypePrefix(probNameNode.getNodeValue(), localVarNameSpacePathPrefixString + tableNameElem, tableNamePath, tableNameElem, request.getScopedNSList(), probNameNode.getParentNode())) {
                                orderPath = probNameNode.getNodeValue();
                            } else {
                                orderPath = localVarNameSpacePathPrefixString + tableNameElem + "/" + probNameNode.getNodeValue();
                                probNameNode.setNodeValue(localVarNameSpacePathPrefixString + tableNameElem + "/" + probNameNode.getNodeValue());
                            }


                            String propPathExpArg = expandNSPath(probNameNode.getNodeValue(), "", expNSList, request.getScopedNSList(), probNameNode.getParentNode());
                            logger.finest("expandedPath *********************************************** : " + propPathExpArg);
                            printArray(xtIdxCols);
                            // Sorting on an indexed column requires joining the index view, so the
                            // query is flagged here.
                            if (CSWProcessor.isIn(xtIdxCols, propPathExpArg)) {
                                query.setIndexViewJoin(true);
                            }
                        } else if (tableNamePath == null || tableNamePath.equals(CSWConstants.NULL)) {
                            if (hasTypePrefix(probNameNode.getNodeValue(), tableNameElem)) {
                                orderPath = probNameNode.getNodeValue();
                            } else {
                                orderPath = "/" + tableNameElem + "/" + probNameNode.getNodeValue();
                                probNameNode.setNodeValue("/" + tableNameElem + "/" + probNameNode.getNodeValue());
                            }


                            String propPathExpArg = expandNSPath(probNameNode.getNodeValue(), "", expNSList, request.getScopedNSList(), probNameNode.getParentNode());
                            logger.finest("expandedPath *********************************************** : " + propPathExpArg);
                            printArray(xtIdxCols);
                            if (CSWProcessor.isIn(xtIdxCols, propPathExpArg)) {
                                query.setIndexViewJoin(true);
                            }
                        }

                    } else if (ordPrpChld.getNamespaceURI().equals(CacheConstants.OGC_URL) && ordPrpChld.getLocalName().equals(CacheConstants.SORTORDER_TAG)) {
                        orderVal = CSWProcessor.getFirstNonWSChildNode(ordPrpChld).getNodeValue();
                    }
                }
                // A SortProperty without SortOrder sorts ascending.
                if (orderVal == null) orderVal = "ASC";
                if (orderPathsArr == null) orderPathsArr = new ArrayList();
                if (orderValsArr == null) orderValsArr = new ArrayList();
                if (orderPathNodeArr == null) orderPathNodeArr = new ArrayList();

                // All three lists get one entry per SortProperty, even when orderPath is null, so
                // their indexes stay aligned.
                orderPathsArr.add(orderPath);
                orderValsArr.add(orderVal);
                orderPathNodeArr.add(orderNode);
            }
        }
        // The lists stay null when sortBy has no SortProperty, which makes generateOrderClause
        // return null.
        query.setOrderPaths(orderPathsArr);
        query.setOrderVals(orderValsArr);
        query.setOrderPathNodes(orderPathNodeArr);


    }

    /**
     * Returns the index of the first spatial column group that has any path equal to, containing,
     * or contained in spatialPath, or -1 when none does. Being substring matching, a short path
     * such as "/a" can match an unrelated longer one.
     */
    public static int getSpatialPathIndex(CSWCacheManager cacheManager, String typeName, String spatialPath) {

        logger.finest("Inside getSpatialPathIndex: " + spatialPath);

        ArrayList spatialInfo = cacheManager.getRecordTypeSpatialColInfo(typeName);
        for (int i = 0; i < spatialInfo.size(); i++) {
            ArrayList spatialPaths = (ArrayList) spatialInfo.get(i);
            for (int j = 0; j < spatialPaths.size(); j++) {

                //Check if current spatial path matches or contains the requested one, or is contained in it
                String currentSpatialPath = (String) spatialPaths.get(j);

                logger.finest("Inside getSpatialPathIndex spatialPath [" + i + "]: " + currentSpatialPath);

                if ((currentSpatialPath.equals(spatialPath)) || (currentSpatialPath.indexOf(spatialPath) > -1)
                        || (spatialPath.indexOf(currentSpatialPath) > -1)) {
                    logger.finest("Inside getSpatialPathIndex return : " + i);
                    return i;
                }
            }
        }
        //Nothing matched
        return -1;
    }

    /** converts an array list to a stringlist  */
    static ARRAY convertArrayListToStringList(ArrayList alist, Connection con) throws SQLException {
        // Builds an MDSYS.STRINGLIST with one element per list entry. Entries must be Strings, or
        // a ClassCastException is thrown.
        ArrayDescriptor ad = ArrayDescriptor.createDescriptor(
                "MDSYS.STRINGLIST", con);
        Datum[] objArr = new Datum[alist.size()];
        for ( int i = 0; i < alist.size(); i ++ ) {
            // Null entries become SQL NULL elements at the same position, so the array length
            // always equals the list size.
            if (alist.get(i) == null)
                objArr[i] = null;
            else
                objArr[i] = new CHAR (
                        (String)alist.get(i), CHAR.DEFAULT_CHARSET);
        }
        return new ARRAY (ad, con, objArr);
    }

    /** converts an array list to a sdonumlist  */
    static ARRAY convertArrayListToSDONUMLIST(ArrayList alist, Connection con) throws SQLException {
        // Builds an MDSYS.SDONUMLIST. Non-null entries must be Integer; other Number types throw
        // ClassCastException.
        ArrayDescriptor ad = ArrayDescriptor.createDescriptor(
                "MDSYS.SDONUMLIST", con);
        Datum[] objArr = new Datum[alist.size()];
        logger.finest("BEG");

        for ( int i = 0; i < alist.size(); i ++ ) {
            if (alist.get(i) == null) {
                objArr[i] = null;
                logger.finest ("NULL");
            }

            else {
                objArr[i] = new NUMBER(
                        ((Integer)alist.get(i)).intValue());
                logger.finest (((Integer)alist.get(i)).intValue()+"");
            }
        }
        logger.finest("END");
        return new ARRAY (ad, con, objArr);
    }

}
