package oracle.spatial.csw;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a parsed CSW request document into the matching request object on a CSWRequest. Parse
 * failures are reported as coded CSWExceptions.
 */
public class CSWProcessor {
    static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

    /**
     * Returns the value of the first child that isNotWSNode accepts, or null when there is none.
     * Later such children are ignored.
     */
    static String getTextChild(Node node) {
        String nodeValue = null;
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (isNotWSNode(childNodes.item(i))) {
                nodeValue = childNodes.item(i).getNodeValue();
                break;
            }
        }
        return nodeValue;
    }

    /**
     * Each SortProperty becomes one addSortInfo call, in document order. A missing PropertyName or
     * SortOrder is passed on as null, and a repeated one keeps its last value.
     */
    static void populateSortBy(Query query, Node node, CSWRequest cSWRequest) {
        ArrayList arrayList = new ArrayList();
        NodeList childNodes = node.getChildNodes();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (isNotWSNode(item) && item.getLocalName().equals("SortProperty")) {
                String[] strArr = new String[2];
                strArr[0] = null;
                strArr[1] = null;
                NodeList childNodes2 = item.getChildNodes();
                for (int i2 = 0; i2 < childNodes2.getLength(); i2++) {
                    Node item2 = childNodes2.item(i2);
                    if (isNotWSNode(item2)) {
                        String localName = item2.getLocalName();
                        if (localName.equals("PropertyName")) {
                            strArr[0] = getTextChild(item2);
                        } else if (localName.equals("SortOrder")) {
                            strArr[1] = getTextChild(item2);
                        }
                    }
                }
                // Called once per SortProperty, even when both entries are still null.
                query.addSortInfo(strArr[0], strArr[1]);
            }
        }
    }

    /**
     * Attributes are read before the child elements, so whatever populateQueryAttributes sets on
     * the query is already there when SortBy and the index lookup below run.
     */
    static void populateQuery(Query query, Node node, ArrayList arrayList, ArrayList arrayList2, CSWRequest cSWRequest) throws CSWException {
        String cSWAlias = getCSWAlias(arrayList);
        String gMLAlias = getGMLAlias(arrayList);
        String oGCAlias = getOGCAlias(arrayList);
        populateQueryAttributes(query, node.getAttributes(), arrayList2, cSWRequest.getScopedNSList(), node);
        NodeList childNodes = node.getChildNodes();
        String str = null;
        // Created once, outside the child loop, so the typeNames of several ElementSetName
        // elements all accumulate in the one list handed to setElementSetNameTypes.
        ArrayList arrayList3 = new ArrayList();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (isNotWSNode(item)) {
                String localName = item.getLocalName();
                if (item.getNamespaceURI().equals(CSWConstants.CSW_URL) && localName.equals("ElementSetName")) {
                    NamedNodeMap attributes = item.getAttributes();
                    for (int i2 = 0; i2 < attributes.getLength(); i2++) {
                        Node item2 = attributes.item(i2);
                        if (item2.getNodeName().equals("typeNames")) {
                            String nodeValue = item2.getNodeValue();
                            // typeNames holds space-separated qualified names. For example, "a:X
                            // b:Y" yields two [namespace URL, name] pairs.
                            StringTokenizer stringTokenizer = new StringTokenizer(nodeValue, " ");
                            while (stringTokenizer.hasMoreTokens()) {
                                String fullyQualifiedTypeName = getFullyQualifiedTypeName(stringTokenizer.nextToken(), arrayList2, cSWRequest.getScopedNSList(), item);
                                String[] strArr = new String[2];
                                strArr[0] = getNsUrlSegment(fullyQualifiedTypeName);
                                strArr[1] = getNameSegment(fullyQualifiedTypeName);
                                arrayList3.add(strArr);
                            }
                            query.setElementSetNameTypes(arrayList3);
                        }
                    }
                    NodeList childNodes2 = item.getChildNodes();
                    // Every non-whitespace child is passed to setElementSetName, so the last one
                    // wins.
                    for (int i3 = 0; i3 < childNodes2.getLength(); i3++) {
                        Node item3 = childNodes2.item(i3);
                        if (isNotWSNode(item3)) {
                            str = item3.getNodeValue();
                            query.setElementSetName(str);
                        }
                    }
                } else if (item.getNamespaceURI().equals(CSWConstants.CSW_URL) && localName.equals("ElementName")) {
                    NodeList childNodes3 = item.getChildNodes();
                    // The element node is kept as well as its text, because the path handling
                    // below takes both lists.
                    query.addElementNameNode(item);
                    for (int i4 = 0; i4 < childNodes3.getLength(); i4++) {
                        Node item4 = childNodes3.item(i4);
                        if (isNotWSNode(item4)) {
                            String nodeValue2 = item4.getNodeValue();
                            query.addElementName(nodeValue2);
                        }
                    }
                } else if (item.getNamespaceURI().equals(CSWConstants.CSW_URL) && localName.equals("Constraint")) {
                    populateConstraint(query, item, cSWRequest, arrayList);
                } else if (item.getNamespaceURI().equals(CacheConstants.OGC_URL) && localName.equals("SortBy")) {
                    try {
                        // Ordering is tied to the query's first type name. An XSLException raised
                        // here is reported as CSW-1017 with no cause attached.
                        populateOrderInfo(query, item, cSWRequest, arrayList, (String) query.getTypeNames().get(0));
                    } catch (XSLException e) {
                        throwCSWException(cSWRequest, "CSW-1017", null);
                    }
                }
            }
        }
        // Index info is loaded from the cache manager only for a single-type query that has none
        // yet. With several type names it stays unset.
        if (query.getTypeNames() != null && query.getTypeNames().size() == 1 && query.getIndexInfo() == null) {
            ArrayList arrayList4 = new ArrayList();
            loadXtIdxInfo(cSWRequest.getCSWCacheManager(), (String) query.getTypeNames().get(0), arrayList4);
            query.setIndexInfo(arrayList4);
        }
        ArrayList elementNames = query.getElementNames();
        ArrayList elementNameNodes = query.getElementNameNodes();
        Hashtable scopedNSList = cSWRequest.getScopedNSList();
        ArrayList typeNames = query.getTypeNames();
        ArrayList arrayList5 = new ArrayList();
        ArrayList arrayList6 = new ArrayList();
        if (elementNames == null || elementNames.size() <= 0) {
            logger.finest("********************** elementNames.size() : 0  ");
        } else {
            logger.finest("********************** elementNames.size() : " + elementNames.size());
            // Redundant element paths are dropped first. Only the remaining paths and their nodes
            // are converted and turned into the XSL template. With no element names, no template
            // is set.
            eliminateRedundantPaths(elementNames, arrayList6, elementNameNodes, arrayList5, scopedNSList, arrayList2, typeNames, cSWRequest);
            ArrayList convertInputPaths = convertInputPaths(arrayList6, arrayList5, scopedNSList, arrayList2, typeNames, cSWRequest);
            String generateXSLTemplate = generateXSLTemplate(convertInputPaths, typeNames);
            logger.finest("********************** xslTemplate : " + generateXSLTemplate);
            query.setXSLTemplate(generateXSLTemplate);
        }
    }

    /**
     * Builds the request for the root element's operation and stores it on cSWRequest with a type
     * code: GetRecords 1, GetRecordById 2, GetCapabilities 3, DescribeRecord 4, GetDomain 5,
     * Transaction 6, Harvest 7. A root with any other name leaves no request set.
     */
    public static void processInput(Connection connection, XMLElement xMLElement, CSWCacheManager cSWCacheManager, CSWResultSetCache cSWResultSetCache, CSWRequest cSWRequest, CSWResult cSWResult) throws CSWException {
        String str = null;
        // The caches go on the request before anything else, because the index lookups further
        // down read the cache manager back from cSWRequest. They are set even when the element is
        // null.
        cSWRequest.setCSWCacheManager(cSWCacheManager);
        cSWRequest.setCSWResultSetCache(cSWResultSetCache);
        try {
            if (xMLElement == null) {
                return;
            }
            XMLElement nSResolver = getNSResolver();
            ArrayList processRootAttrs = processRootAttrs(xMLElement);
            // The version is checked on the root attributes before any operation is parsed.
            checkVersion(processRootAttrs, xMLElement);
            logger.finest("Printing root Attrs");
            printArrayList(processRootAttrs);
            // Filled by extractNS and shared as the scoped namespace list of whichever request is
            // built.
            Hashtable hashtable = new Hashtable();
            extractNS(xMLElement, hashtable, cSWRequest);
            String cSWAlias = getCSWAlias(processRootAttrs);
            logger.finest("csw alias : " + cSWAlias);
            ArrayList populateNameSpaceDefnList = populateNameSpaceDefnList(processRootAttrs);
            logger.finest("Printing nsList");
            printArrayList(populateNameSpaceDefnList);
            if (xMLElement.getLocalName().equals(CSWConstants.GETRECORDS_TAG)) {
                cSWRequest.setType(1);
                logger.finest("Inside GetRecords");
                GetRecordsRequest getRecordsRequest = new GetRecordsRequest();
                cSWRequest.setRequest(getRecordsRequest);
                getRecordsRequest.setNSList(populateNameSpaceDefnList);
                getRecordsRequest.setScopedNSList(hashtable);
                getRecordsRequest.setRootAttrs(processRootAttrs);
                populateGetRecordsAttributes(processRootAttrs, getRecordsRequest);
                // The csw prefix is resolved through nSResolver, and the path matches direct
                // children of the root only. Only the first Query is used.
                NodeList selectNodes = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.QUERY_TAG, nSResolver);
                logger.finest("Query size: " + selectNodes.getLength());
                Query query = new Query();
                populateQuery(query, selectNodes.item(0), processRootAttrs, populateNameSpaceDefnList, cSWRequest);
                getRecordsRequest.setQuery(query);
            } else if (xMLElement.getLocalName().equals(CSWConstants.GETRECORDBYID_TAG)) {
                cSWRequest.setType(2);
                GetRecordByIdRequest getRecordByIdRequest = new GetRecordByIdRequest();
                cSWRequest.setRequest(getRecordByIdRequest);
                getRecordByIdRequest.setNSList(populateNameSpaceDefnList);
                getRecordByIdRequest.setScopedNSList(hashtable);
                getRecordByIdRequest.setRootAttrs(processRootAttrs);
                populateGetRecordByIdAttributes(processRootAttrs, getRecordByIdRequest);
                // Only the first Id element is read, and its text is trimmed.
                getRecordByIdRequest.setId(getFirstNonWSChildNode(xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.ID_TAG, nSResolver).item(0)).getNodeValue().trim());
                NodeList selectNodes2 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.ELEMENTSETNAME_TAG, nSResolver);
                // ElementSetName is optional. Without it the request gets no element set name or
                // type names.
                if (selectNodes2 == null || selectNodes2.getLength() <= 0) {
                    return;
                }
                Node item = selectNodes2.item(0);
                populateGetRecordsByIdTypeNames(item, populateNameSpaceDefnList, getRecordByIdRequest);
                getRecordByIdRequest.setElementSetName(getFirstNonWSChildNode(item).getNodeValue());
            } else if (xMLElement.getLocalName().equals(CSWConstants.DESCRIBERECORD_TAG)) {
                cSWRequest.setType(4);
                DescribeRecordRequest describeRecordRequest = new DescribeRecordRequest();
                describeRecordRequest.setNSList(populateNameSpaceDefnList);
                describeRecordRequest.setScopedNSList(hashtable);
                describeRecordRequest.setRootAttrs(processRootAttrs);
                cSWRequest.setRequest(describeRecordRequest);
                populateDescribeRecordAttributes(processRootAttrs, describeRecordRequest);
                NodeList selectNodes3 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.TYPENAME_TAG, nSResolver);
                if (selectNodes3 != null && selectNodes3.getLength() > 0) {
                    for (int i = 0; i < selectNodes3.getLength(); i++) {
                        Node item2 = selectNodes3.item(i);
                        // targetNamespace is read on every TypeName, and an empty value is stored
                        // as CSWConstants.NULL.
                        String nodeValue = item2.getAttributes().getNamedItem("targetNamespace").getNodeValue();
                        logger.finest("ns : " + nodeValue);
                        String nodeValue2 = getFirstNonWSChildNode(item2).getNodeValue();
                        logger.finest("name: " + nodeValue2);
                        if (nodeValue == null || nodeValue.equals("")) {
                            nodeValue = CSWConstants.NULL;
                        }
                        describeRecordRequest.addTypeName(nodeValue, nodeValue2);
                    }
                    // Returning here skips the catalogue query below, so that query runs only when
                    // no TypeName was given.
                    return;
                }
                // no type names given: describe every registered record type
                OraclePreparedStatement oraclePreparedStatement = null;
                OracleResultSet oracleResultSet = null;
                try {
                    str = "select typeNameNS, typeName from mdsys.csw_record_types$";
                    oraclePreparedStatement = (OraclePreparedStatement) connection.prepareStatement(str);
                    logger.finest("DB Command: " + str);
                    oracleResultSet = (OracleResultSet) oraclePreparedStatement.executeQuery();
                    while (oracleResultSet.next()) {
                        describeRecordRequest.addTypeName(oracleResultSet.getString(1), oracleResultSet.getString(2));
                    }
                } finally {
                    if (oracleResultSet != null) {
                        oracleResultSet.close();
                    }
                    if (oraclePreparedStatement != null) {
                        oraclePreparedStatement.close();
                    }
                    // Runs after both closes, with the same SQL text that was prepared.
                    Util.WLSClearStatement(connection, str, true);
                }
            } else if (xMLElement.getLocalName().equals(CSWConstants.GETCAPABILITIES_TAG)) {
                cSWRequest.setType(3);
                GetCapabilitiesRequest getCapabilitiesRequest = new GetCapabilitiesRequest();
                getCapabilitiesRequest.setNSList(populateNameSpaceDefnList);
                getCapabilitiesRequest.setScopedNSList(hashtable);
                populateGetCapabilitiesAttributes(processRootAttrs, getCapabilitiesRequest);
                cSWRequest.setRequest(getCapabilitiesRequest);
            } else if (xMLElement.getLocalName().equals(CSWConstants.GETDOMAIN_TAG)) {
                cSWRequest.setType(5);
                GetDomainRequest getDomainRequest = new GetDomainRequest();
                getDomainRequest.setNSList(populateNameSpaceDefnList);
                getDomainRequest.setScopedNSList(hashtable);
                getDomainRequest.setRootAttrs(processRootAttrs);
                populateGetDomainAttributes(processRootAttrs, getDomainRequest);
                // Unlike the other operations, the // path finds ParameterName and PropertyName at
                // any depth under the root. Only the first match of each is used.
                NodeList selectNodes4 = xMLElement.selectNodes("//csw" + CacheConstants.COLON + CSWConstants.PARAMETERNAME_TAG, nSResolver);
                if (selectNodes4 != null && selectNodes4.getLength() > 0) {
                    Node item3 = selectNodes4.item(0);
                    getDomainRequest.setParameterName(getFirstNonWSChildNode(item3).getNodeValue());
                    getDomainRequest.setParameterNameNode(item3);
                }
                NodeList selectNodes5 = xMLElement.selectNodes("//csw" + CacheConstants.COLON + CSWConstants.PROPERTYNAME_TAG, nSResolver);
                if (selectNodes5 != null && selectNodes5.getLength() > 0) {
                    getDomainRequest.setPropertyName(getFirstNonWSChildNode(selectNodes5.item(0)).getNodeValue());
                }
                cSWRequest.setRequest(getDomainRequest);
            } else if (xMLElement.getLocalName().equals(CSWConstants.TRANSACTION_TAG)) {
                cSWRequest.setType(6);
                TransactionRequest transactionRequest = new TransactionRequest();
                cSWRequest.setRequest(transactionRequest);
                transactionRequest.setNSList(populateNameSpaceDefnList);
                transactionRequest.setScopedNSList(hashtable);
                transactionRequest.setRootAttrs(processRootAttrs);
                populateTransactionAttributes(processRootAttrs, transactionRequest);
                NodeList childNodes = xMLElement.getChildNodes();
                // Counts every operation child, including an unrecognised one. The total becomes
                // the transaction's op count.
                int i2 = 0;
                for (int i3 = 0; i3 < childNodes.getLength(); i3++) {
                    Node item4 = childNodes.item(i3);
                    if (!canIgnoreNode(item4)) {
                        if (item4.getLocalName().equals("Insert")) {
                            i2++;
                            InsertRequest insertRequest = new InsertRequest();
                            // The handle stays null when the Insert has no handle attribute.
                            insertRequest.setHandle(null);
                            NamedNodeMap attributes = item4.getAttributes();
                            for (int i4 = 0; i4 < attributes.getLength(); i4++) {
                                Node item5 = attributes.item(i4);
                                if (item5.getNodeName().equals("handle")) {
                                    insertRequest.setHandle(item5.getNodeValue());
                                }
                            }
                            NodeList childNodes2 = item4.getChildNodes();
                            for (int i5 = 0; i5 < childNodes2.getLength(); i5++) {
                                if (!canIgnoreNode(childNodes2.item(i5))) {
                                    insertRequest.addContent(childNodes2.item(i5));
                                }
                            }
                            transactionRequest.addInsertOperation(insertRequest);
                        } else if (item4.getLocalName().equals("Update")) {
                            i2++;
                            UpdateRequest updateRequest = new UpdateRequest();
                            NamedNodeMap attributes2 = item4.getAttributes();
                            for (int i6 = 0; i6 < attributes2.getLength(); i6++) {
                                Node item6 = attributes2.item(i6);
                                if (item6.getNodeName().equals("handle")) {
                                    updateRequest.setHandle(item6.getNodeValue());
                                }
                            }
                            NodeList childNodes3 = item4.getChildNodes();
                            for (int i7 = 0; i7 < childNodes3.getLength(); i7++) {
                                if (!canIgnoreNode(childNodes3.item(i7))) {
                                    String localName = childNodes3.item(i7).getLocalName();
                                    String namespaceURI = childNodes3.item(i7).getNamespaceURI();
                                    logger.finest(" UPDATE ChildNode NS : " + namespaceURI + " ChildNode Name : " + localName);
                                    if (localName.equals("RecordProperty") && namespaceURI.equals(CSWConstants.CSW_URL)) {
                                        NodeList childNodes4 = childNodes3.item(i7).getChildNodes();
                                        Object[] objArr = new Object[2];
                                        Node node = null;
                                        objArr[1] = null;
                                        // Name has to come before Value within a RecordProperty.
                                        // The Value branch reads the transformed name and the Name
                                        // node kept by the Name branch, and gets nulls otherwise.
                                        for (int i8 = 0; i8 < childNodes4.getLength(); i8++) {
                                            if (!canIgnoreNode(childNodes4.item(i8))) {
                                                String localName2 = childNodes4.item(i8).getLocalName();
                                                if (localName2.equals("Name")) {
                                                    objArr[0] = getFirstNonWSChildNode(childNodes4.item(i8)).getNodeValue();
                                                    node = childNodes4.item(i8);
                                                    // The raw name text is replaced by its transformed
                                                    // form. That form is what gets stored and used to
                                                    // look up the type name.
                                                    objArr[0] = transformFilterProperties(cSWRequest, childNodes4.item(i8), (String) objArr[0], processRootAttrs);
                                                    updateRequest.addPropertyNode(childNodes4.item(i8));
                                                    logger.finest(" PropertyName : " + objArr[0]);
                                                    if (isSpatialCollectionProperty(getFirstNonWSChildNode(childNodes4.item(i8)), cSWRequest.getCSWCacheManager(), processRootAttrs, cSWRequest.getScopedNSList(), updateRequest.getTypeName(cSWRequest.getScopedNSList(), (String) objArr[0]))) {
                                                        processSpatialCollectionProperty(getFirstNonWSChildNode(childNodes4.item(i8)), cSWRequest, CSWConstants.UPDATE_TAG, updateRequest, processRootAttrs, updateRequest.getTypeName(cSWRequest.getScopedNSList(), (String) objArr[0]), true);
                                                    }
                                                } else if (localName2.equals("Value")) {
                                                    objArr[1] = getUpdateValNode((String) objArr[0], node, childNodes4.item(i8), cSWRequest);
                                                    if (objArr[1] != null) {
                                                        logger.finest(" PropertyValue : " + getFirstNonWSChildNode((Node) objArr[1]).getNodeValue());
                                                    }
                                                }
                                            }
                                        }
                                        // Added even when Name or Value is missing, leaving that
                                        // slot null.
                                        updateRequest.addRecordProperty(objArr);
                                    } else if (localName.equals("Constraint") && namespaceURI.equals(CSWConstants.CSW_URL)) {
                                        Node firstNonWSChildNode = getFirstNonWSChildNode(childNodes3.item(i7));
                                        updateRequest.setFilter(firstNonWSChildNode);
                                        transformFilterProperties(CSWConstants.UPDATE_TAG, updateRequest, cSWRequest, firstNonWSChildNode, processRootAttrs, null);
                                    } else {
                                        // Any other child is taken as the full replacement record.
                                        // If there are several, the last one is kept.
                                        updateRequest.setUpdateObject(childNodes3.item(i7));
                                    }
                                }
                            }
                            if (updateRequest.getIndexInfo() == null) {
                                String localName3;
                                String namespaceURI2;
                                // The type for the index lookup comes from the replacement record,
                                // or else from the first RecordProperty. An Update with neither
                                // fails at get(0) and is reported as CSW-1016.
                                if (updateRequest.getUpdateObject() != null) {
                                    Node updateObject = updateRequest.getUpdateObject();
                                    localName3 = updateObject.getLocalName();
                                    namespaceURI2 = updateObject.getNamespaceURI();
                                } else {
                                    ArrayList recordProperties = updateRequest.getRecordProperties();
                                    namespaceURI2 = getRtNsUrl((Object[]) recordProperties.get(0), populateNameSpaceDefnList);
                                    localName3 = getRtName((Object[]) recordProperties.get(0));
                                }
                                ArrayList arrayList = new ArrayList();
                                // The lookup key is the namespace URL, then NS_SEP, then the local
                                // name.
                                loadXtIdxInfo(cSWRequest.getCSWCacheManager(), namespaceURI2 + CacheConstants.NS_SEP + localName3, arrayList);
                                updateRequest.setIndexInfo(arrayList);
                            }
                            transactionRequest.addUpdateOperation(updateRequest);
                        } else if (item4.getLocalName().equals("Delete")) {
                            i2++;
                            DeleteRequest deleteRequest = new DeleteRequest();
                            NamedNodeMap attributes3 = item4.getAttributes();
                            for (int i9 = 0; i9 < attributes3.getLength(); i9++) {
                                Node item7 = attributes3.item(i9);
                                if (item7.getNodeName().equals("handle")) {
                                    deleteRequest.setHandle(item7.getNodeValue());
                                }
                                // The typeName attribute is resolved before the children are read,
                                // because the Constraint transform below is given
                                // deleteRequest.getTypeName(). Without the attribute, that
                                // argument is null.
                                if (item7.getNodeName().equals("typeName")) {
                                    String nodeValue3 = item7.getNodeValue();
                                    String fullyQualifiedTypeName = getFullyQualifiedTypeName(nodeValue3, populateNameSpaceDefnList, cSWRequest.getScopedNSList(), item4);
                                    logger.finest("In Delete fullyQualified Name : " + fullyQualifiedTypeName);
                                    deleteRequest.setTypeName(fullyQualifiedTypeName);
                                }
                            }
                            NodeList childNodes5 = item4.getChildNodes();
                            for (int i10 = 0; i10 < childNodes5.getLength(); i10++) {
                                if (!canIgnoreNode(childNodes5.item(i10))) {
                                    String localName4 = childNodes5.item(i10).getLocalName();
                                    String namespaceURI3 = childNodes5.item(i10).getNamespaceURI();
                                    if (localName4.equals("Constraint") && namespaceURI3.equals(CSWConstants.CSW_URL)) {
                                        Node firstNonWSChildNode2 = getFirstNonWSChildNode(childNodes5.item(i10));
                                        deleteRequest.setFilter(firstNonWSChildNode2);
                                        transformFilterProperties(CSWConstants.DELETE_TAG, deleteRequest, cSWRequest, firstNonWSChildNode2, processRootAttrs, deleteRequest.getTypeName());
                                    }
                                }
                            }
                            if (deleteRequest.getIndexInfo() == null) {
                                ArrayList arrayList2 = new ArrayList();
                                loadXtIdxInfo(cSWRequest.getCSWCacheManager(), deleteRequest.getTypeName(), arrayList2);
                                deleteRequest.setIndexInfo(arrayList2);
                            }
                            transactionRequest.addDeleteOperation(deleteRequest);
                        } else {
                            // unknown operation: report a failed transaction located at its handle
                            i2++;
                            String str2 = null;
                            NamedNodeMap attributes4 = item4.getAttributes();
                            for (int i11 = 0; i11 < attributes4.getLength(); i11++) {
                                Node item8 = attributes4.item(i11);
                                if (item8.getNodeName().equals("handle")) {
                                    str2 = item8.getNodeValue();
                                }
                            }
                            TransactionResponse transactionResponse = new TransactionResponse();
                            transactionResponse.setStatusSuccess(false);
                            transactionResponse.setErrorLocator(str2);
                            // Operations already parsed are discarded, and the failed response is
                            // placed on cSWResult directly instead of a request being set.
                            transactionRequest.setOperations(null);
                            cSWResult.setResult(transactionResponse);
                            cSWResult.setType(6);
                            transactionRequest.setOpCount(i2);
                            return;
                        }
                    }
                }
                transactionRequest.setOpCount(i2);
            } else if (xMLElement.getLocalName().equals(CSWConstants.HARVEST_TAG)) {
                cSWRequest.setType(7);
                HarvestRequest harvestRequest = new HarvestRequest();
                harvestRequest.setNSList(populateNameSpaceDefnList);
                harvestRequest.setScopedNSList(hashtable);
                populateHarvestAttributes(processRootAttrs, harvestRequest);
                NodeList selectNodes6 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.SOURCE_TAG, nSResolver);
                if (selectNodes6 != null && selectNodes6.getLength() > 0) {
                    harvestRequest.setSource(getFirstNonWSChildNode(selectNodes6.item(0)).getNodeValue());
                }
                NodeList selectNodes7 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.REOURCETYPE_TAG, nSResolver);
                if (selectNodes7 != null && selectNodes7.getLength() > 0) {
                    harvestRequest.setResourceType(getFirstNonWSChildNode(selectNodes7.item(0)).getNodeValue());
                }
                NodeList selectNodes8 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.REOURCEFORMAT_TAG, nSResolver);
                if (selectNodes8 != null && selectNodes8.getLength() > 0) {
                    harvestRequest.setResourceType(getFirstNonWSChildNode(selectNodes8.item(0)).getNodeValue());
                }
                NodeList selectNodes9 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.HARVESTINTERVAL_TAG, nSResolver);
                if (selectNodes9 != null && selectNodes9.getLength() > 0) {
                    // A non-numeric interval throws NumberFormatException, which is reported as
                    // CSW-1016.
                    harvestRequest.setHarvestInterval(new Integer(getFirstNonWSChildNode(selectNodes9.item(0)).getNodeValue()));
                }
                NodeList selectNodes10 = xMLElement.selectNodes("csw" + CacheConstants.COLON + CSWConstants.RESPONSEHANDLER_TAG, nSResolver);
                if (selectNodes10 != null && selectNodes10.getLength() > 0) {
                    for (int i12 = 0; i12 < selectNodes10.getLength(); i12++) {
                        // Every ResponseHandler is added, in document order.
                        harvestRequest.addResponseHandler(getFirstNonWSChildNode(selectNodes10.item(i12)).getNodeValue());
                    }
                }
                cSWRequest.setRequest(harvestRequest);
            }
        } catch (XSLException e) {
            // XSL and XPath errors are logged, then reported as CSW-1001 with the cause attached.
            logger.error(e);
            throwCSWException(cSWRequest, "CSW-1001", e);
        } catch (CSWException e2) {
            // Rethrown as is, so the generic Exception clause below does not rewrap an error that
            // already carries a code.
            throw e2;
        } catch (RuntimeException e3) {
            // Other runtime failures while parsing, such as an index or number format error,
            // become CSW-1016. Any remaining checked exception becomes CSW-1017.
            throwCSWException(cSWRequest, "CSW-1016", e3);
        } catch (Exception e4) {
            throwCSWException(cSWRequest, "CSW-1017", e4);
        }
    }
}
