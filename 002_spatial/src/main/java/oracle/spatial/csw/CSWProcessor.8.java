package oracle.spatial.csw;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;

/**
 * Runs CSW transaction steps against the record tables, described by the cache manager's type
 * info.
 */
public class CSWProcessor {
    static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

    /**
     * Applies the record property updates of an Update request to the records
     * of a non-cached record type, then re-processes every affected row.
     */
    static void processUpdateAttrsNonCached(Connection connection, UpdateRequest request, CSWRequest request1,
            CSWResult result, ArrayList list) throws CSWException {
        TransactionResponse transactionResponse = (TransactionResponse) result.getResult();
        Object[] whereResult = null;
        ArrayList rootAttrs = ((TransactionRequest) request1.getRequest()).getRootAttrs();
        ArrayList recordProperties = request.getRecordProperties();
        ArrayList nsList = ((TransactionRequest) request1.getRequest()).getNSList();
        // The first property alone fixes the record type, so all properties are taken to belong to
        // it. An empty property list throws IndexOutOfBoundsException here.
        String rtNsUrl = getRtNsUrl((Object[]) recordProperties.get(0), nsList);
        String rtName = getRtName((Object[]) recordProperties.get(0));
        // Type info is keyed by namespace URL, NS_SEP and local name. A type missing from it
        // throws NullPointerException on the chained get.
        String tableName = (String) ((Hashtable) request1.getCSWCacheManager().getTypeInfo()
                .get(rtNsUrl + CacheConstants.NS_SEP + rtName)).get(CSWConstants.DATAPOINTER);
        OraclePreparedStatement statement = null;
        OracleResultSet resultSet = null;
        ArrayList spatialCols = (ArrayList) ((Hashtable) request1.getCSWCacheManager().getTypeInfo()
                .get(rtNsUrl + CacheConstants.NS_SEP + rtName)).get(CSWConstants.SPATIALCOLS);
        ArrayList idPaths = (ArrayList) ((Hashtable) request1.getCSWCacheManager().getTypeInfo()
                .get(rtNsUrl + CacheConstants.NS_SEP + rtName)).get(CSWConstants.IDPATHS);
        try {
            ArrayList whereBindParams = new ArrayList<>();
            // The binds the filter needs are written into whereBindParams. They are kept apart
            // from the SET binds until processWhereClause runs.
            String whereClause = generateWhereClause(connection, request.getFilter(),
                    rtNsUrl + CacheConstants.NS_SEP + rtName, "t", rootAttrs, whereBindParams, request1,
                    request.getIndexViewJoin(), request.getIndexInfo(), request.getSpatialCollInfo());
            // Each property appends a path and value pair to this updateXML call. Line 228 closes
            // it with the namespace string as the last argument.
            String updateExpr = " t.dataCol = updateXML(t.dataCol ";
            // namespace aliases bound to the record type namespace
            Hashtable nsAliases = new Hashtable<>();
            for (int i = 0; i < rootAttrs.size(); i++) {
                String[] rootAttr = (String[]) rootAttrs.get(i);
                if (rootAttr[1].equals(rtNsUrl)) {
                    nsAliases.put(rootAttr[0], rootAttr[1]);
                }
            }
            ArrayList bindParams = new ArrayList<>();
            logger.finest(" Begin processUpdate ");
            logger.finest(" rtNSUrl: " + rtNsUrl + " rtName: " + rtName);
            logger.finest(" tableName : " + tableName);
            int spatialCollUpdated = 0;
            int idPathUpdated = 0;
            String collUpdMap = null;
            String collArrUpdMap = null;
            ArrayList collUpdatedPaths = new ArrayList<>();
            // One '0' per generic spatial collection path, with one slot of collUpdatedPaths for
            // each. Three collections start as "000", "000" and [null, null, null]. Both maps stay
            // null when the record type has no such paths.
            if (request1.getCSWCacheManager().getGenericSpatialCollPathList(rtNsUrl + CacheConstants.NS_SEP + rtName)
                    != null) {
                ArrayList genericSpatialCollPathList = request1.getCSWCacheManager()
                        .getGenericSpatialCollPathList(rtNsUrl + CacheConstants.NS_SEP + rtName);
                collUpdMap = "";
                collArrUpdMap = "";
                for (int i = 0; i < genericSpatialCollPathList.size(); i++) {
                    collUpdMap = collUpdMap + "0";
                    collArrUpdMap = collArrUpdMap + "0";
                    collUpdatedPaths.add(null);
                }
            }
            String spatialColUpdMap = null;
            // Same scheme with one character per spatial column. The map stays null when the
            // record type has none.
            if (request1.getCSWCacheManager().getRecordTypeSpatialColInfo(rtNsUrl + CacheConstants.NS_SEP + rtName)
                    != null) {
                ArrayList recordTypeSpatialColInfo = request1.getCSWCacheManager()
                        .getRecordTypeSpatialColInfo(rtNsUrl + CacheConstants.NS_SEP + rtName);
                spatialColUpdMap = "";
                for (int i = 0; i < recordTypeSpatialColInfo.size(); i++) {
                    spatialColUpdMap = spatialColUpdMap + "0";
                }
            }
            for (int i = 0; i < recordProperties.size(); i++) {
                Object[] property = (Object[]) recordProperties.get(i);
                // Property nodes are indexed like recordProperties. Each node supplies the
                // in-scope prefixes that expandNSPath resolves the path against.
                Node propertyNode = request.getPropertyNode(i);
                logger.finest("item[0] : " + property[0]);
                if (property[1] != null) {
                    logger.finest("item[1] : " + getFirstNonWSChildNode((Node) property[1]).getNodeValue());
                }
                String propertyPath = (String) property[0];
                accumulateNsAliasList(propertyPath, rootAttrs, nsAliases);
                // With no non-whitespace child, the property is treated as setting the target to
                // null.
                Node firstNonWSChildNode = getFirstNonWSChildNode((Node) property[1]);
                String textValue = null;
                XMLType xmlValue = null;
                int nullValue = 0;
                // node types 3 and 2 are text and attribute nodes
                if (firstNonWSChildNode != null && firstNonWSChildNode.getNodeType() != 3
                        && firstNonWSChildNode.getNodeType() != 2) {
                    String expandedPath = expandNSPath(propertyPath, "", nsList, request1.getScopedNSList(),
                            propertyNode);
                    // This is a one-element out parameter filled by
                    // isSpatialCollectionUpdateProperty. It is reset to 0 for every property so an
                    // earlier array flag cannot carry over.
                    int[] arrayFlag = new int[1];
                    arrayFlag[0] = 0;
                    if (isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(propertyNode), request1, rootAttrs,
                            request1.getScopedNSList(), rtNsUrl + CacheConstants.NS_SEP + rtName, arrayFlag)) {
                        spatialCollUpdated = 1;
                        String normalizedPath = getNormalizedPath(expandedPath);
                        int collectionIndex = getCollectionIndex(request1.getCSWCacheManager(),
                                rtNsUrl + CacheConstants.NS_SEP + rtName, normalizedPath);
                        collUpdMap = modifyUpdMap(collUpdMap, collectionIndex);
                        collArrUpdMap = modifyUpdMap(collArrUpdMap, collectionIndex, arrayFlag[0]);
                        // Updated array paths are only collected while no id path has been seen
                        // and the collection's array flag is still '0'. Once an id path changes,
                        // line 219 flags every collection anyway.
                        if (idPathUpdated == 0 && collArrUpdMap.charAt(collectionIndex) == '0') {
                            ArrayList paths;
                            if (collUpdatedPaths.get(collectionIndex) == null) {
                                paths = new ArrayList<>();
                                collUpdatedPaths.set(collectionIndex, paths);
                            } else {
                                paths = (ArrayList) collUpdatedPaths.get(collectionIndex);
                            }
                            paths.add(getActualSpatialArrPath(normalizedPath, expandedPath));
                        }
                    }
                    if (isSpatialPathUpdateProperty(expandedPath, spatialCols, nsList)) {
                        spatialColUpdMap = modifyUpdMap(spatialColUpdMap,
                                getSpatialPathIndex(request1.getCSWCacheManager(),
                                rtNsUrl + CacheConstants.NS_SEP + rtName, expandedPath));
                    }
                    // Only sets the flag. Its effect on array paths applies to properties handled
                    // after this one and to the final rewrite at line 219.
                    if (isIdPathUpdateProperty(expandedPath, idPaths, nsList)) {
                        idPathUpdated = 1;
                    }
                    XMLDocument document = new XMLDocument();
                    // The element is copied into its own document so it can be serialized and
                    // bound as a standalone XMLType value.
                    document.appendChild(document.importNode(firstNonWSChildNode, true));
                    StringWriter writer = new StringWriter();
                    document.print(new PrintWriter(writer));
                    String xmlString = writer.toString();
                    xmlValue = new XMLType(connection, xmlString);
                    // Paths are made absolute. For example, "csw:Record/dc:title" becomes
                    // "/csw:Record/dc:title".
                    if (propertyPath.indexOf("/") != 0) {
                        propertyPath = "/" + propertyPath;
                    }
                } else {
                    if (firstNonWSChildNode != null) {
                        textValue = firstNonWSChildNode.getNodeValue();
                    } else {
                        nullValue = 1;
                    }
                    String expandedPath = expandNSPath(propertyPath, "", nsList, request1.getScopedNSList(),
                            propertyNode);
                    int[] arrayFlag = new int[1];
                    arrayFlag[0] = 0;
                    if (isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(propertyNode), request1, rootAttrs,
                            request1.getScopedNSList(), rtNsUrl + CacheConstants.NS_SEP + rtName, arrayFlag)) {
                        spatialCollUpdated = 1;
                        String normalizedPath = getNormalizedPath(expandedPath);
                        int collectionIndex = getCollectionIndex(request1.getCSWCacheManager(),
                                rtNsUrl + CacheConstants.NS_SEP + rtName, normalizedPath);
                        collUpdMap = modifyUpdMap(collUpdMap, collectionIndex);
                        collArrUpdMap = modifyUpdMap(collArrUpdMap, collectionIndex, arrayFlag[0]);
                        if (idPathUpdated == 0 && collArrUpdMap.charAt(collectionIndex) == '0') {
                            ArrayList paths;
                            if (collUpdatedPaths.get(collectionIndex) == null) {
                                paths = new ArrayList<>();
                                collUpdatedPaths.set(collectionIndex, paths);
                            } else {
                                paths = (ArrayList) collUpdatedPaths.get(collectionIndex);
                            }
                            paths.add(getActualSpatialArrPath(normalizedPath, expandedPath));
                        }
                    }
                    if (isSpatialPathUpdateProperty(expandedPath, spatialCols, nsList)) {
                        spatialColUpdMap = modifyUpdMap(spatialColUpdMap,
                                getSpatialPathIndex(request1.getCSWCacheManager(),
                                rtNsUrl + CacheConstants.NS_SEP + rtName, expandedPath));
                    }
                    if (isIdPathUpdateProperty(expandedPath, idPaths, nsList)) {
                        idPathUpdated = 1;
                    }
                    // Text and attribute values target the node's text. For example, "dc:title"
                    // becomes "/dc:title/text()". A null update keeps the bare path so the whole
                    // node is replaced.
                    if (nullValue == 0) {
                        if (propertyPath.indexOf("/") != 0) {
                            propertyPath = "/" + propertyPath + "/text()";
                        } else {
                            propertyPath = propertyPath + "/text()";
                        }
                    } else if (propertyPath.indexOf("/") != 0) {
                        propertyPath = "/" + propertyPath;
                    }
                }
                // A null value is written as a literal SQL null, so no value is bound for it. The
                // bind list at line 204 must skip it too, or every later placeholder shifts by
                // one.
                if (nullValue == 0) {
                    updateExpr = updateExpr + ", ?, ?";
                } else {
                    updateExpr = updateExpr + ", ?, null";
                }
                CacheItem item = new CacheItem();
                item.setType(12);
                item.setContent(propertyPath);
                bindParams.add(item);
                if (nullValue == 0) {
                    if (textValue == null) {
                        CacheItem valueItem = new CacheItem();
                        valueItem.setType(CacheConstants.XML_TYPE);
                        valueItem.setContent(xmlValue);
                        bindParams.add(valueItem);
                    } else {
                        CacheItem valueItem = new CacheItem();
                        valueItem.setType(12);
                        valueItem.setContent(textValue);
                        bindParams.add(valueItem);
                    }
                }
            }
            // an updated id path marks every spatial collection as changed
            if (idPathUpdated != 0 && request1.getCSWCacheManager()
                    .getGenericSpatialCollPathList(rtNsUrl + CacheConstants.NS_SEP + rtName) != null) {
                ArrayList genericSpatialCollPathList = request1.getCSWCacheManager()
                        .getGenericSpatialCollPathList(rtNsUrl + CacheConstants.NS_SEP + rtName);
                collArrUpdMap = "";
                for (int i = 0; i < genericSpatialCollPathList.size(); i++) {
                    collArrUpdMap = collArrUpdMap + "1";
                }
            }
            String setClause = updateExpr + ", ?) ";
            CacheItem item = new CacheItem();
            item.setType(12);
            String nsAliasStr = getNSAliasStr(nsAliases);
            logger.finest("nsAlias : " + nsAliasStr);
            item.setContent(nsAliasStr);
            bindParams.add(item);
            String updateCommand;
            // The filter is rewritten against a distinct recordId subquery. It joins the XMLTable
            // view "v" when the index view is used, and the spatial collection segment when one
            // exists.
            if (whereClause != null && !whereClause.equals("")) {
                if (spatialCollUpdated != 0) {
                    if (!request.getIndexViewJoin()) {
                        if (request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName) == null) {
                            whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName
                                    + "  t where " + whereClause, connection, whereBindParams, request1, bindParams);
                            whereClause = (String) whereResult[0];
                        } else {
                            whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName
                                    + "  t,  "
                                    + request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName)
                                    .generateCSWFromClauseSegment() + " where " + whereClause, connection,
                                    whereBindParams, request1, bindParams);
                            whereClause = (String) whereResult[0];
                        }
                    } else if (request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName) == null) {
                        whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  "
                                + generateXMLTableClause(rtNsUrl + CacheConstants.NS_SEP + rtName,
                                request1.getCSWCacheManager(), request.getIndexInfo()) + " v where " + whereClause,
                                connection, whereBindParams, request1, bindParams);
                        whereClause = (String) whereResult[0];
                    } else {
                        whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  "
                                + generateXMLTableClause(rtNsUrl + CacheConstants.NS_SEP + rtName,
                                request1.getCSWCacheManager(), request.getIndexInfo()) + " v, "
                                + request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName)
                                .generateCSWFromClauseSegment() + " where " + whereClause, connection,
                                whereBindParams, request1, bindParams);
                        whereClause = (String) whereResult[0];
                    }
                    // Once whereClause is reassigned, it holds the processed clause that the
                    // re-select on line 329 reuses.
                    updateCommand = "UPDATE " + tableName + " t SET  " + setClause + " " + whereClause;
                } else {
                    if (!request.getIndexViewJoin()) {
                        if (request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName) == null) {
                            whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName
                                    + "  t where " + whereClause, connection, whereBindParams, request1, bindParams);
                            whereClause = (String) whereResult[0];
                        } else {
                            whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName
                                    + "  t, "
                                    + request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName)
                                    .generateCSWFromClauseSegment() + " where " + whereClause, connection,
                                    whereBindParams, request1, bindParams);
                            whereClause = (String) whereResult[0];
                        }
                    } else if (request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName) == null) {
                        whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t, "
                                + generateXMLTableClause(rtNsUrl + CacheConstants.NS_SEP + rtName,
                                request1.getCSWCacheManager(), request.getIndexInfo()) + " v where " + whereClause,
                                connection, whereBindParams, request1, bindParams);
                        whereClause = (String) whereResult[0];
                    } else {
                        whereResult = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t, "
                                + generateXMLTableClause(rtNsUrl + CacheConstants.NS_SEP + rtName,
                                request1.getCSWCacheManager(), request.getIndexInfo()) + " v, "
                                + request.getSpatialCollInfo(rtNsUrl + CacheConstants.NS_SEP + rtName)
                                .generateCSWFromClauseSegment() + " where " + whereClause, connection,
                                whereBindParams, request1, bindParams);
                        whereClause = (String) whereResult[0];
                    }
                    updateCommand = "UPDATE " + tableName + " t SET " + setClause + " " + whereClause;
                }
            } else {
                // Without a filter, every row of the table is updated.
                updateCommand = "UPDATE " + tableName + " t SET  " + setClause;
            }
            logger.finest(" dbUpdateCommand : " + updateCommand);
            int deleteCount = 0;
            // Only a null or non-empty where clause runs the update. A null clause updates and
            // re-reads every row of the table, but an empty string skips all database work and
            // still reports success with a count of 0.
            if (whereClause == null || !whereClause.equals("")) {
                try {
                    statement = (OraclePreparedStatement) connection.prepareStatement(updateCommand);
                    // The UPDATE is bound from bindParams alone. Its order must match the
                    // placeholders: a path and an optional value per property, then the namespace
                    // string last.
                    bindInputParams(connection, statement, bindParams);
                    logger.finest("DB Command: " + updateCommand);
                    WSProperties.logBindParams(logger, bindParams);
                    statement.executeUpdate();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                    Util.WLSClearStatement(connection, updateCommand, true);
                }
                try {
                    // The rows in this table are removed after every update. The number removed,
                    // not the number of updated rows, is what line 366 reports as the update
                    // count.
                    updateCommand = "delete from mdsys.csw_trg_table_temp$ ";
                    statement = (OraclePreparedStatement) connection.prepareStatement(updateCommand);
                    logger.finest("DB Command: " + updateCommand);
                    deleteCount = statement.executeUpdate();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                    Util.WLSClearStatement(connection, updateCommand, true);
                }
                String selectQuery;
                // whereResult is always set when whereClause is non-null here, because an empty
                // clause never reaches this block. Its first element is the rewritten clause and
                // its second the binds for it.
                if (whereClause != null) {
                    selectQuery = " select t.recordId, t.datacol, t.type from " + tableName + "  t  "
                            + (String) whereResult[0];
                } else {
                    selectQuery = " select t.recordId, t.datacol, t.type from " + tableName + "  t  ";
                }
                try {
                    statement = (OraclePreparedStatement) connection.prepareStatement(selectQuery);
                    if (whereClause != null) {
                        bindInputParams(connection, statement, (ArrayList) whereResult[1]);
                    }
                    logger.finest("DB Query Command :" + selectQuery);
                    WSProperties.logBindParams(logger, bindParams);
                    // Rows are read after the update, so each record passed on holds the new
                    // content.
                    resultSet = (OracleResultSet) statement.executeQuery();
                    while (resultSet.next()) {
                        String recordId = resultSet.getString(1);
                        XMLType record = XMLType.createXML(resultSet.getOPAQUE(2));
                        String recordType;
                        // A null type column stays null rather than falling back to the requested
                        // type.
                        if (resultSet.getString(3) != null) {
                            recordType = resultSet.getString(3);
                        } else {
                            recordType = null;
                        }
                        // Each matched row is re-processed with the same column, collection and
                        // array maps built from all properties.
                        processUpdateForRow(connection, recordId, rtNsUrl, rtName, record,
                                (XMLDocument) record.getDocument(), spatialColUpdMap, collUpdMap, collArrUpdMap,
                                true, true, collUpdatedPaths, request1, new String[1], recordType);
                    }
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                    Util.WLSClearStatement(connection, selectQuery, true);
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }
            }
            // Success is set only after every matched row has been re-processed. Any failure
            // before that goes to the handlers below.
            transactionResponse.setStatusSuccess(true);
            transactionResponse.addUpdateCount(deleteCount);
        } catch (SQLException e) {
            logger.error(e);
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(request.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(request.getHandle());
            // Every failure kind marks the response as failed, uses the request handle as locator
            // and handle, and is raised as CSW-1019.
            throwCSWException(request1, "CSW-1019", e);
        } catch (DataException e) {
            logger.error(e);
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(request.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(request.getHandle());
            throwCSWException(request1, "CSW-1019", e);
        } catch (IOException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(request.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(request.getHandle());
            throwCSWException(request1, "CSW-1019", e);
        } catch (XSLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(request.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(request.getHandle());
            throwCSWException(request1, "CSW-1019", e);
        }
    }

    /**
     * Dispatches a Delete request to the cached or non-cached handler,
     * depending on whether the record type's table is cached.
     */
    static void processDelete(Connection connection, DeleteRequest request, CSWRequest request1, CSWResult result,
            ArrayList list) throws CSWException {
        TransactionResponse transactionResponse = (TransactionResponse) result.getResult();
        String nsUrlSegment = getNsUrlSegment(request.getTypeName());
        String nameSegment = getNameSegment(request.getTypeName());
        // The type name is split into namespace and local name to form the same key as the type
        // info. An unknown type throws NullPointerException here.
        String tableName = (String) ((Hashtable) request1.getCSWCacheManager().getTypeInfo()
                .get(nsUrlSegment + CacheConstants.NS_SEP + nameSegment)).get(CSWConstants.DATAPOINTER);
        // A table counts as cached when the cache manager holds record info under its name. Any
        // other table is deleted without the cache.
        if (request1.getCSWCacheManager().getRecordInfo().get(tableName) != null) {
            processDeleteCached(connection, request, request1, result, list);
        } else {
            processDeleteNonCached(connection, request, request1, result, list);
        }
    }
}
