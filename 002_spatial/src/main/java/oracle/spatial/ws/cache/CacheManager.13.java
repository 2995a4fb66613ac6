package oracle.spatial.ws.cache;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.WSStringTokenizer;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds SQL fragments, bind values and geometries for the feature cache from OGC filter and GML
 * nodes.
 */
public class CacheManager {
    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

    /**
     * Method isSpatialColChoice Used to determine whether this GML property
     * name path is one of the multi spatial column choices. If it is, return
     * the index of the appropriate entry in the encoding table, otherwise -1.
     */
    int isSpatialColChoice(ArrayList encodingTbl, String gmlPath) {
        // Only entries listing more than one path count as choices; single-path entries are
        // skipped. The first entry containing gmlPath wins, and a null gmlPath never matches.
        for (int i = 0; i < encodingTbl.size(); i++) {
            ArrayList gmlPathItem = (ArrayList) encodingTbl.get(i);
            if (gmlPathItem.size() > 1) {
                for (int j = 0; j < gmlPathItem.size(); j++) {
                    String uGmlPath = (String) gmlPathItem.get(j);
                    if (gmlPath != null && gmlPath.equals(uGmlPath)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns a flat list holding two entries per match: the alias-based path, then its namespace
     * definitions. Its size is therefore always even, and callers must read it in pairs.
     */
    ArrayList spatialChoicePathSuperSet(ArrayList gEnTbl, String gmlPath,
                                        int gmlChoiceIndex) {
        ArrayList outList = new ArrayList();
        ArrayList gmlPathItem = (ArrayList) gEnTbl.get(gmlChoiceIndex);
        for (int i = 0; i < gmlPathItem.size(); i++) {
            String uGmlPath = (String) gmlPathItem.get(i);
            // Only strictly longer paths that start with gmlPath
            if (uGmlPath.indexOf(gmlPath) == 0 &&
                !uGmlPath.equals(gmlPath))
            {
                ArrayList aliasBasedPathList =
                     getAliasBasedPath(uGmlPath);
                outList.add((String) aliasBasedPathList.get(0));
                outList.add((String) aliasBasedPathList.get(1));
            }
        }
        return outList;
    }

    /**
     * Rebuilds an encoded element path as an XPath with generated prefixes and returns two
     * entries: the path, then the xmlns definitions it needs. The path starts as "/" and every
     * element adds "/" again, so the result begins with "//". For example, two elements Road and
     * Geom in one namespace U give "//ns0:Road/ns0:Geom" and ' xmlns:ns0="U" '.
     */
    ArrayList getAliasBasedPath(String gmlPath) {
        Hashtable nsHash = new Hashtable();

        int count = 0;
        WSStringTokenizer st =
            new WSStringTokenizer(gmlPath, "_SDO_ELEM_SEP_");

        String aliasBasedPath = "/";
        String allnsDefns = "";
        String nsPrefix = "";
        String elementName;
        ArrayList retList = new ArrayList();
        while (st.hasMoreTokens()) {
            elementName = st.nextToken();


            WSStringTokenizer st1 =
                new WSStringTokenizer(elementName, "_SDO_NS_SEP_");
            if (st1.hasMoreTokens()) {
                String ns = st1.nextToken();

                elementName = st1.nextToken();
                nsPrefix = (String) nsHash.get(ns);
                if (nsPrefix == null) {
                    // Prefixes are numbered in order of first appearance, one per distinct
                    // namespace. A namespace seen again reuses its prefix, so no definition is
                    // repeated.
                    nsPrefix = "ns" + count++;
                    nsHash.put(ns, nsPrefix);
                    allnsDefns += " xmlns:" + nsPrefix + "=\"" + ns + "\" ";
                }
                aliasBasedPath += "/" + nsPrefix + ":" + elementName;
            } else {
                aliasBasedPath += "/" + elementName;
            }
        }
        // The definitions entry is never empty: with no namespaces it is the four-character text
        // "null".
        if (allnsDefns == null || allnsDefns.equals("")) {
            allnsDefns = "null";
        }
        retList.add(aliasBasedPath);
        retList.add(allnsDefns);
        return retList;
    }

    String processNS(ArrayList gmlEncodingTbl, String nsUrl, Hashtable nsMap,
                     Node cNode) {
        // Defaults to the "= 1" form.
        return processNS(gmlEncodingTbl, nsUrl, true, nsMap, cNode);
    }

    /**
     * Method processNS.
     * Used to replace the token NSURI in the CacheConstants.EXISTSNODEEXPREND
     * or CacheConstants.EXISTSNODEEXPRENDNE string templates with the
     * namespace definitions of the prefixes used in the PropertyName node.
     * @return String
     */
    String processNS(ArrayList gmlEncodingTbl, String nsUrl, boolean trueF,
                     Hashtable nsMap, Node cNode) {
        String nsUrlSegment = getNsUrlSegment(nsUrl);

        // Without a namespace URL segment the template is not used at all. The expression is just
        // closed and compared with 1, so no namespace argument is passed.
        if (nsUrlSegment == null || nsUrlSegment.equals(WFSConstants.NULL)) {

            if (trueF) {
                return "') = 1";
            } else {
                return "') <> 1";
            }
        }
        Hashtable nsHT = new Hashtable();
        logger.finest("------------------------------------------------------");
        logger.finest("nsUrl: " + nsUrlSegment);
        String nsDefStr = null;
        String nsPrefix = null;

        Hashtable nsDefns = new Hashtable();
        // Only an OGC PropertyName node contributes namespace definitions; for any other node
        // nsDefStr stays unset. Each prefix in the slash-separated path is resolved once, a
        // leading "@" is dropped first, and prefixes that do not resolve are skipped. For example,
        // "app:Road/@gml:id" with both prefixes resolving gives 'xmlns:app="U1" xmlns:gml="U2"'
        // including the outer quotes.
        if (cNode != null && cNode.getNamespaceURI() != null &&
            cNode.getLocalName() != null &&
            cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();
            StringTokenizer st = new StringTokenizer(pNameText, "/");
            int count = 0;
            String elementName = null;
            while (st.hasMoreTokens()) {
                boolean isAtr = false;
                elementName = st.nextToken();
                if (elementName.indexOf("@") == 0) // attribute property
                    isAtr = true;

                if (isAtr) {
                    elementName = elementName.substring(1);
                }
                if (elementName.indexOf(":") < 0) // no namespace prefix
                    continue;
                nsPrefix =
                        elementName.substring(0, elementName.indexOf(":"));
                String nsURI =
                        WFSProcessor.resolveNSValue(nsMap, cNode, "xmlns:" +
                                                    nsPrefix);

                if (nsURI != null) {
                    if (nsHT.get(nsPrefix) == null) {
                        nsHT.put(nsPrefix, nsURI);
                        // the definitions end up inside a quoted SQL literal
                        String sqlNsURI = nsURI.replace("'", "''");
                        if (nsDefStr == null)
                            nsDefStr =
                                    "'xmlns:" + nsPrefix + "=\"" + sqlNsURI + "\"";
                        else
                            nsDefStr +=
                                    " " + "xmlns:" + nsPrefix + "=\"" + sqlNsURI +
                                    "\"";
                    }
                }
            }
        }
        nsDefStr += "'";
        logger.finest("nsDefStr  : " + nsDefStr);
        String res = null;
        if (trueF) {
            res = CacheConstants.EXISTSNODEEXPREND;
        } else {
            res = CacheConstants.EXISTSNODEEXPRENDNE;
        }
        logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
        logger.finest("------------------------------------------------------");

        return res.replaceFirst("#NSURI#", nsDefStr);
    }

    String processNSExtract(ArrayList gmlEncodingTbl, String nsUrl,
                            Hashtable nsMap, Node cNode) {
        String nsUrlSegment = getNsUrlSegment(nsUrl);

        // Without a namespace URL segment only the closing quote and parenthesis are emitted.
        if (nsUrlSegment == null || nsUrlSegment.equals(WFSConstants.NULL)) {
            return "')";
        }
        logger.finest("------------------------------------------------------");
        logger.finest("nsUrl: " + nsUrlSegment);
        String nsDefStr = null;
        String nsPrefix = null;
        Hashtable nsHT = new Hashtable();
        Hashtable nsDefns = new Hashtable();
        // Collects definitions exactly as processNS does, but fills the single EXTRACTNODE
        // template.
        if (cNode != null && cNode.getNamespaceURI() != null &&
            cNode.getLocalName() != null &&
            cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();
            StringTokenizer st = new StringTokenizer(pNameText, "/");
            int count = 0;
            String elementName = null;
            while (st.hasMoreTokens()) {
                boolean isAtr = false;
                elementName = st.nextToken();
                if (elementName.indexOf("@") == 0) // attribute property
                    isAtr = true;

                if (isAtr) {
                    elementName = elementName.substring(1);
                }
                if (elementName.indexOf(":") < 0) // no namespace prefix
                    continue;
                nsPrefix =
                        elementName.substring(0, elementName.indexOf(":"));
                String nsURI =
                        WFSProcessor.resolveNSValue(nsMap, cNode, "xmlns:" +
                                                    nsPrefix);

                if (nsURI != null) {
                    if (nsHT.get(nsPrefix) == null) {
                        nsHT.put(nsPrefix, nsURI);
                        // the definitions end up inside a quoted SQL literal
                        String sqlNsURI = nsURI.replace("'", "''");
                        if (nsDefStr == null)
                            nsDefStr =
                                    "'xmlns:" + nsPrefix + "=\"" + sqlNsURI + "\"";
                        else
                            nsDefStr +=
                                    " " + "xmlns:" + nsPrefix + "=\"" + sqlNsURI +
                                    "\"";
                    }
                }
            }
        }
        nsDefStr += "'";
        logger.finest("nsDefStr  : " + nsDefStr);
        String res = CacheConstants.EXTRACTNODE;
        logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
        logger.finest("------------------------------------------------------");

        return res.replaceFirst("#NSURI#", nsDefStr);
    }

    /**
     * Maps an OGC spatial operator tag to a database operator name. BBOX, Disjoint and Intersects
     * all map to SDO_ANYINTERACT, and Contains and Within both map to SDO_RELATE, so the name
     * alone does not tell these operators apart. Any other tag throws Cache-1002.
     */
    String getSpatialDBOp(String tag) throws CacheException {
        if (tag.equals(CacheConstants.BBOX_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.EQUALS_TAG)) {
            return "SDO_EQUAL";
        }
        if (tag.equals(CacheConstants.CONTAINS_TAG)) {
            return "SDO_RELATE";
        }
        if (tag.equals(CacheConstants.CROSSES_TAG)) {
            return "SDO_OVERLAPBDYDISJOINT";
        }
        if (tag.equals(CacheConstants.DISJOINT_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.INTERSECTS_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.OVERLAPS_TAG)) {
            return "SDO_OVERLAPS";
        }
        if (tag.equals(CacheConstants.TOUCHES_TAG)) {
            return "SDO_TOUCH";
        }
        if (tag.equals(CacheConstants.WITHIN_TAG)) {
            return "SDO_RELATE";
        }
        throwCacheException("Cache-1002", null);
        // Reached only if throwCacheException returns without throwing.
        return null;
    }

    /**
     * Converts a GML geometry node to a JGeometry, using GML3g when isGMLV3g is set and GML
     * otherwise.
     */
    JGeometry generateGeometry(Connection conn, Node geomNode, ArrayList gmlEncodingTbl,
								Hashtable nsMap, boolean isGMLV3g)	throws CacheException {
        populateNameSpaceDefnList(gmlEncodingTbl);
        NamedNodeMap attrMap = geomNode.getAttributes();
        JGeometry retGeom = null;
        String nsURI = "";
        // If several attributes are named srsName, the last one read wins.
        for (int i = 0; i < attrMap.getLength(); i++) {
            Node attrNode = attrMap.item(i);
            if (attrNode.getNodeName().equals("srsName")) {
                nsURI = attrNode.getNodeValue();
            }
        }
        String nsPrefix = null;
        // The prefix is everything before the last colon, so "EPSG:n" gives "EPSG" and a URN keeps
        // all but its final segment.
        if (nsURI != null && nsURI.lastIndexOf(":") > -1) {
            nsPrefix = nsURI.substring(0, nsURI.lastIndexOf(":"));
        }
        String srsNameSpace = null;
        // SDO and EPSG prefixes (case-insensitive) are used as they are. Any other prefix is
        // looked up as an xmlns declaration in scope of the geometry node, and if it resolves that
        // namespace is set on GML for this conversion only.
        if (nsPrefix != null && !nsPrefix.equalsIgnoreCase("SDO") &&
            !nsPrefix.equalsIgnoreCase("EPSG") &&
            srsNameSpace == null) {
            srsNameSpace =
                    WFSProcessor.resolveNSValue(nsMap, geomNode, "xmlns:" +
                                                nsPrefix);
        }

        try {
            // The connection and srs namespace are static settings on GML. They are cleared after
            // the conversion, and on failure too, so a later call never inherits them.
            GML.setConnection(conn);
            if (srsNameSpace == null) {
                if (!isGMLV3g) {
                    retGeom = GML.fromNodeToGeometry(geomNode);
                } else {
                    retGeom = GML3g.fromNodeToGeometry(geomNode);
                }
            } else {
                GML.setsrsNameSpace(srsNameSpace);
                if (!isGMLV3g) {
                    retGeom = GML.fromNodeToGeometry(geomNode);
                } else {
                    retGeom = GML3g.fromNodeToGeometry(geomNode);
                }
                GML.setsrsNameSpace(null);
            }
            GML.setConnection(null);
            return retGeom;
        } catch (Exception e) {
            GML.setConnection(null);
            GML.setsrsNameSpace(null);
            // Any conversion failure is reported as Cache-1007; the original exception is not
            // passed on.
            throwCacheException("Cache-1007", null);
        }

        return null;
    }

    /**
     * Method generateExprWhereClause.
     * Used to get the Where clause for an OGC filter expression element.
     *
     * @return String
     */
    String generateExprWhereClause(Node cNode, ArrayList gmlEncodingTbl,
                                   String tableAlias,
                                   ArrayList cacheBindValues, boolean isExprM,
                                   Hashtable nsMap) throws CacheException {
        Node lhsNode = null;
        Node rhsNode = null;

        getOGCAlias(gmlEncodingTbl);
        if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.ADD_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            // The first two non-whitespace children are the operands; any further children are
            // ignored. Each result is wrapped in parentheses, so nesting is kept: Add(a, Mul(b,
            // 2)) gives " ( a +  ( b *  ?  )  ) ".
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " + " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.SUB_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " - " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.DIV_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " / " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.MUL_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;

                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " * " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
            // Function expressions produce no SQL fragment.
            return "";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();

            // In this mode the property becomes a path fragment starting with "/" rather than a
            // column reference.
            if (isExprM) {
                // the path ends up inside a quoted SQL literal
                return "/" + pNameText.replace("'", "''");
            } else {
                if (isXmlColType(gmlEncodingTbl, tableAlias, pNameText,
                                 nsMap, cNode)) {
                    String columnName =
                        generateXmlTypeColumnAlias(gmlEncodingTbl, tableAlias,
                                                   pNameText, nsMap, cNode);
                    return columnName;
                } else {
                    String columnName =
                            generateColumnAlias(gmlEncodingTbl,
                                    tableAlias,
                                    pNameText,
                                    nsMap,
                                    cNode);
                    return columnName;
                }

            }
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.LITERAL_TAG))
        {
            if (isExprM) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();
                // Numeric text is tried as int, float, double, then long, and the first match
                // decides the bind type. Numeric text that matches none of them returns an empty
                // fragment and binds nothing.
                if (isNumeric(literalValue)) {
                    if (isInt(literalValue)) {
                        // Each literal appends exactly one CacheItem for each " ? " it returns,
                        // and operands are visited left before right. The bind list order
                        // therefore matches the placeholder order in the generated SQL; any new
                        // branch that emits " ? " must add its item at the same moment.
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Integer(literalValue));
                        cItem.setType(4);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isFloat(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Float(literalValue));
                        cItem.setType(6);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isDouble(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Double(literalValue));
                        cItem.setType(8);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isLong(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new BigDecimal(literalValue));
                        cItem.setType(7);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else
                        return "";
                } else {
                    CacheItem cItem = new CacheItem();
                    cItem.setContent(literalValue);
                    cItem.setType(12);
                    cacheBindValues.add(cItem);
                    return " ? ";
                }
            }

            // Inside PropertyIsNull an empty literal becomes SQL NULL with nothing bound. Numbers
            // are tried as float before long and int here, which is a different order from the
            // branch above.
            if (cNode.getParentNode().getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                cNode.getParentNode().getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();
                if (literalValue == null || literalValue.equals("")) {
                    return " NULL ";
                } else if (!isNumeric(literalValue)) {
                    CacheItem cItem = new CacheItem();
                    cItem.setContent(literalValue);
                    cItem.setType(12);
                    cacheBindValues.add(cItem);
                    return " ? ";
                } else {
                    if (isFloat(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Float(literalValue));
                        cItem.setType(6);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isDouble(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Double(literalValue));
                        cItem.setType(8);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isLong(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new BigDecimal(literalValue));
                        cItem.setType(7);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isInt(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Integer(literalValue));
                        cItem.setType(4);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    }
                }
            }
            boolean datatypeFound = false;
            Node parentComparisonOpNode =
                getNearestComparisonOpParent(cNode, gmlEncodingTbl);
            // Walk up through enclosing comparison operators until one has a PropertyName child.
            // That property's column type, not the literal's own text, then decides how the
            // literal is bound. If no such ancestor exists, the loop ends and the literal is typed
            // from its text below.
            while (!datatypeFound && parentComparisonOpNode != null) {
                Node propNameNode =
                    findNearestPropertyNameChildNode(parentComparisonOpNode,
                                                     gmlEncodingTbl);
                if (propNameNode == null) {
                    parentComparisonOpNode =
                            getNearestComparisonOpParent(parentComparisonOpNode,
                                                         gmlEncodingTbl);
                } else {
                    Node literalNode = getFirstNonWSChildNode(cNode);
                    String propertyNamePath =
                        getFirstNonWSChildNode(propNameNode).getNodeValue();
                    // Only relational columns are type-checked here; an XMLType column leaves the
                    // loop through the break below with datatypeFound still false.
                    if (!isXmlColType(gmlEncodingTbl, tableAlias,
                                      propertyNamePath, nsMap, propNameNode))
						{
                            String[] expectedDataType =
                            generateColumnType(gmlEncodingTbl, tableAlias,
                                               propertyNamePath, nsMap,
                                               propNameNode);

                            logger.finest("******************************************************");
                            logger.finest("propertyNamePath: " +
                                          propertyNamePath);
                            logger.finest("dbType : " + expectedDataType[0]);
                            logger.finest("xmlType : " + expectedDataType[1]);
                            logger.finest("xmlTypeNS : " +
                                          expectedDataType[2]);
                            logger.finest("******************************************************");

                            if (isDBTypeChar(expectedDataType[0]) &&
                                isXMLTypeString(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                // A wfs:Native literal binds null and only when safeToIgnore is
                                // "True", whatever the vendorId. Every other combination throws
                                // Cache-1009. Both attributes are dereferenced unconditionally, so
                                // each must be present.
                                if (literalNode.getNodeName().equalsIgnoreCase("wfs:Native")) {
                                    // Native literals are accepted only when safe to ignore; they bind as null.
                                    NamedNodeMap attr =
                                        literalNode.getAttributes();
                                    Node vendorId =
                                        attr.getNamedItem("vendorId");
                                    String vendorIdAttrVal =
                                        vendorId.getNodeValue();

                                    Node ignore =
                                        attr.getNamedItem("safeToIgnore");
                                    String isSafeToIgnore =
                                        ignore.getNodeValue();

                                    if (!vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("True")) {
                                        cItem.setContent(null);
                                    } else if (!vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("False")) {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    } else if (vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("True")) {
                                        cItem.setContent(null);
                                    } else if (vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("False")) {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    } else {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    }
                                } else
                                    cItem.setContent(literalNode.getNodeValue().trim());
                                cItem.setType(12);
                                cacheBindValues.add(cItem);
                            } else if (isDBTypeNumber(expectedDataType[0]) &&
                                       isXMLTypeInteger(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                // For NUMBER columns with an integer XML type the text is parsed
                                // as an Integer, so a value with a fraction or outside int range
                                // throws NumberFormatException. Integers and doubles are both
                                // bound with type 2.
                                cItem.setContent(new Integer(literalNode.getNodeValue()
                                                         .trim()));
                                cItem.setType(2);
                                cacheBindValues.add(cItem);

                            } else if (isDBTypeNumber(expectedDataType[0]) &&
                                       isXMLTypeDouble(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                cItem.setContent(new Double(literalNode.getNodeValue()
                                                        .trim()));
                                cItem.setType(2);
                                cacheBindValues.add(cItem);

                            } else if (isDBTypeTS(expectedDataType[0])) {
                                CacheItem cItem = new CacheItem();

                                cItem.setContent(literalNode.getNodeValue()
                                                        .trim());
                                cItem.setType(12);
                                cacheBindValues.add(cItem);

                                // For TIMESTAMP( columns a value containing Z is bound through
                                // translate, which maps each character of '0123456789-:ZT' to the
                                // one at the same position in '0123456789-:  ', so T and Z both
                                // become spaces while digits, dashes and colons stay. The next
                                // test is for a value longer than eleven characters with no T,
                                // read as a space-separated date and time. Any other TIMESTAMP(
                                // value uses the format with a literal "T".
                                if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                    0 && cItem.strVal().indexOf("Z") >= 0)
                                    return "to_timestamp_tz(translate(?, " +
                                            "'" + "0123456789-:ZT" + "'" +
                                            "," + "'" + "0123456789-:  " +
                                            "'" + "), " + "'" +
                                            "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                         0 && cItem.strVal().length() > 11 &&
                                         cItem.strVal().indexOf("T") < 0)
                                    return "to_timestamp_tz(?, " + "'" +
                                            "YYYY-MM-DD HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                         0)
                                    return "to_timestamp_tz(?, " + "'" +
                                            "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("DATE") >=
                                         0)
                                    return "to_date(translate(?, " + "'" +
                                            "0123456789-:ZT" + "'" + "," +
                                            "'" + "0123456789-:  " + "'" +
                                            "),'YYYY-MM-DD')";
                            }
                            datatypeFound = true;
                            return " ? ";


                    } else {
                        // XMLType column: no type check, the literal is bound by its own type below.
                        break;
                    }
                }
            }
            // Fallback when no typed relational column was found: numbers bind by their own form,
            // with float checked first. Text that isDateTS accepts is wrapped in to_timestamp_tz
            // with the "T" format, and other text binds as a string. An empty literal becomes SQL
            // NULL.
            if (!datatypeFound) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();

                if (literalValue != null && !literalValue.equals("")) {
                    if (isNumeric(literalValue)) {
                        if (isFloat(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Float(literalValue));
                            cItem.setType(6);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isDouble(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Double(literalValue));
                            cItem.setType(8);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isLong(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            // Unlike the earlier long branches, this one binds a Long rather than
                            // a BigDecimal.
                            cItem.setContent(new Long(literalValue));
                            cItem.setType(7);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isInt(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Integer(literalValue));
                            cItem.setType(4);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else
                            return "";
                    } else {
                        if (isDateTS(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(literalValue);
                            cItem.setType(12);
                            cacheBindValues.add(cItem);
                            return "to_timestamp_tz(?, " + "'" +
                                    "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                    "'" + ") ";
                        } else {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(literalValue);
                            cItem.setType(12);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        }
                    }
                } else
                    return " NULL ";

            }
        }
        // Elements not handled above, including unrecognised tags, contribute nothing to the
        // clause.
        return "";

    }

}
