package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.sql.NUMBER;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CacheManager {

    String generateFilterOpWhereClause(Connection conn, 
                                        Node operation, 
                                        ArrayList namespaceList, 
                                        String featureType, 
                                        ArrayList bindItems, 
                                        boolean processAllNS, 
                                        boolean dobind, 
                                        Hashtable nulist, 
                                        boolean useIndexedColumn, 
                                        ArrayList ftl,
                                        Hashtable<String, WSSpatialCollectionInfo> wsSpatialInfo,
                                        Hashtable<String, String> collectionNS,
                                        Hashtable<String, String> collectionMatch) throws CacheException {
        String nsURL = getNsUrlSegment(featureType);
        String nsName = getNameSegment(featureType);
        String nsAlias = getAliasInfo(namespaceList, nsURL);
        getOGCAlias(namespaceList);
        ArrayList nslist = populateNameSpaceDefnList(namespaceList);
        getFeatureTypeTsInfo(featureType, ftl);
        String wfsVersion = getWFSVersion(namespaceList);
        if (islogicalOps(operation, namespaceList, processAllNS)) {
            Node curopNode = getLogicOpNode(operation, namespaceList, processAllNS);
            String op = trimNS(curopNode.getNodeName());
            Node operand1 = null;
            Node operand2 = null;
            NodeList expList = curopNode.getChildNodes();
            int expCounter = 0;
            for (int expListIndex = 0; expListIndex < expList.getLength();
                 expListIndex++) {
                Node expNode = expList.item(expListIndex);
                if (isNotWSNode(expNode)) {
                    expCounter++;
                    if (expCounter == 1)
                        operand1 = expNode;
                    else if (expCounter == 2)
                        operand2 = expNode;
                }
            }

            if (curopNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                curopNode.getLocalName().equals(CacheConstants.NOT_TAG))
                return " Not  ( " + 
                    this.generateFilterOpWhereClause(conn, operand1, namespaceList, 
                                                     featureType, bindItems, 
                                                     true, dobind, nulist, 
                                                     useIndexedColumn, ftl,wsSpatialInfo,collectionNS,collectionMatch) + 
                    " ) ";
            String returnStr = "";
            expCounter = 0;
            for (int expListIndex = 0; expListIndex < expList.getLength();
                 expListIndex++) {
                Node expNode = expList.item(expListIndex);
                if (isNotWSNode(expNode)) {
                    expCounter++;
                    if (expCounter == 1)
                        returnStr = " ( ( " + 
                            this.generateFilterOpWhereClause(conn, expNode, namespaceList, 
                                                             featureType, bindItems, 
                                                             true, dobind, nulist, 
                                                             useIndexedColumn, 
                                                             ftl,wsSpatialInfo,collectionNS,collectionMatch) + 
                            " ) ";
                    else
                        returnStr += op + " ( " + 
                            this.generateFilterOpWhereClause(conn, expNode, namespaceList, 
                                                             featureType, bindItems, 
                                                             true, dobind, nulist, 
                                                             useIndexedColumn, 
                                                             ftl, wsSpatialInfo,collectionNS,collectionMatch) + 
                            " ) ";
                }
            }
            return returnStr + " ) ";

        } else if (isComparisonOps(operation, namespaceList, processAllNS)) {
            Node curopNode =
                getComparisonOpNode(operation, namespaceList, processAllNS);
            String op = trimNS(curopNode.getNodeName());
            if (op.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                Node operand = null;
                Node lbOperand = null;
                Node ubOperand = null;
                int expCounter = 0;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand = expNode;
                        else if (expCounter == 2) {
                            //for filter GT 1.1.0 spec:
                            //<ogc:LowerBoundary>
                            //    <ogc:Literal>India</ogc:Literal>
                            //</ogc:LowerBoundary>
                            //consider the LowerBoundary as one unit

                            lbOperand = getFirstNonWSChildNode(expNode);
                        }
                        if (expCounter == 3) {
                            //for filter GT 1.1.0 spec:
                            //<ogc:UpperBoundary>
                            //    <ogc:Literal>India</ogc:Literal>
                            //</ogc:UpperBoundary>
                            //consider the UpperBoundary as one unit
                            ubOperand = getFirstNonWSChildNode(expNode);
                        }
                    }
                }
                if (!dobind) {
                    return generateExprWhereClause(operand, 
                                                   namespaceList, 
                                                   featureType, 
                                                   bindItems, 
                                                   dobind, 
                                                   nulist) +
                        " >= " + 
                        generateExprWhereClause(lbOperand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist) + 
                        " and  " + 
                        generateExprWhereClause(operand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist) + " <= " + 
                        generateExprWhereClause(ubOperand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist);
                } else {
                    int nodeVal =
                        findType(curopNode, nslist, nulist, featureType, useIndexedColumn, ftl);
                    if (nodeVal == CacheConstants.ET_ALLLITERAL) {
                        String retStr = "";
                        String upperVal =
                            getFirstNonWSChildNode(ubOperand).getNodeValue().trim();
                        String lowerVal =
                            getFirstNonWSChildNode(lbOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();

                        // isNUMBER fills the first element of these arrays
                        NUMBER[] nlbnumber = new NUMBER[1];
                        NUMBER[] nopnumber = new NUMBER[1];
                        NUMBER[] nubnumber = new NUMBER[1];

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(lowerVal, nlbnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(nlbnumber[0]);
                            bindlowerVal.setType(2);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        } else {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(lowerVal);
                            bindlowerVal.setType(12);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        }

                        retStr += " and ( ";

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(upperVal, nubnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(nubnumber[0]);
                            bindupperVal.setType(2);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        } else {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(upperVal);
                            bindupperVal.setType(12);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        }
                        return retStr;
                    } else if (nodeVal == CacheConstants.ET_LBLITERAL) {
                        String retStr = "";
                        String lowerVal =
                            getFirstNonWSChildNode(lbOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();

                        NUMBER[] nlbnumber = new NUMBER[1];
                        NUMBER[] nopnumber = new NUMBER[1];

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(lowerVal, nlbnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(nlbnumber[0]);
                            bindlowerVal.setType(2);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        } else {

                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(lowerVal);
                            bindlowerVal.setType(12);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        }
                        retStr += " and ( ";
                        retStr += 
                                generateDocExprNode(operand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + 
                                " <= " + 
                                generateDocExprNode(ubOperand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " )) ";
                        return retStr;
                    } else if (nodeVal == CacheConstants.ET_UBLITERAL) {
                        String retStr = "";
                        String upperVal =
                            getFirstNonWSChildNode(ubOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();
                        retStr += " (( ";
                        retStr += 
                                generateDocExprNode(operand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " >= " + 
                                generateDocExprNode(lbOperand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " ) and ( ";

                        NUMBER[] nopnumber = new NUMBER[1];
                        NUMBER[] nubnumber = new NUMBER[1];
                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(upperVal, nubnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(nubnumber[0]);
                            bindupperVal.setType(2);
                            bindItems.add(bindupperVal);
                            retStr += " ? <= ? ))";
                        } else {

                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(upperVal);
                            bindupperVal.setType(12);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        }
                        return retStr;
                    } else if ((nodeVal == CacheConstants.ET_NUMBER) ||
                               (nodeVal == CacheConstants.ET_DATE) ||
                               (nodeVal == CacheConstants.ET_TS) ||
                               (nodeVal == CacheConstants.ET_TS_TZ) ||
                               (nodeVal == CacheConstants.ET_GDAY) ||
                               (nodeVal == CacheConstants.ET_GMONTH) ||
                               (nodeVal == CacheConstants.ET_GYEAR) ||
                               (nodeVal == CacheConstants.ET_GYEARMONTH) ||
                               (nodeVal == CacheConstants.ET_GMONTHDAY) ||
                               (nodeVal == CacheConstants.ET_STRING) ||
                               (nodeVal == CacheConstants.ET_TIME) || 
                               (nodeVal == CacheConstants.ET_UNKNOWN)) {
                        return " (( " + 
                            generateDocExprNode(operand, nodeVal, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist, useIndexedColumn, 
                                                ftl) + " >= " + 
                            generateDocExprNode(lbOperand, nodeVal, 
                                                namespaceList, featureType, 
                                                bindItems, dobind, nulist, 
                                                useIndexedColumn, ftl) + 
                            " ) and ( " + 
                            generateDocExprNode(operand, nodeVal, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist, useIndexedColumn, 
                                                ftl) + " <= " + 
                            generateDocExprNode(ubOperand, nodeVal, 
                                                namespaceList, featureType, 
                                                bindItems, dobind, nulist, 
                                                useIndexedColumn, ftl) + 
                            " )) ";
                    }
                }
            } else if (op.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                String matchCase = "TRUE";
                if (((XMLElement)curopNode).getAttributeNode("matchCase") !=
                    null)
                    matchCase =
                            ((XMLElement)curopNode).getAttributeNode("matchCase").getValue();
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" = ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else {
                    if (matchCase.toUpperCase().equals("TRUE"))
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " = " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist);
                    else
                        return "NLS_UPPER( " + 
                            generateExprWhereClause(operand1, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " ) = NLS_UPPER( " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " )";
                }

            } else if (op.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" > ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " > " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

            } else if (op.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" >= ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " >= " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

            } else if (op.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" < ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);
                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " < " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
            } else if (op.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" <= ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " <= " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
            } else if (op.equals(CacheConstants.PROPERTYISLIKE_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Attr wildcard = ((XMLElement)curopNode).getAttributeNode("wildCard");
                Attr singleChar =  ((XMLElement)curopNode).getAttributeNode("singleChar");
                Attr escape=null;
                if(wfsVersion!=null && wfsVersion.equals("1.1.0"))
                    escape =  ((XMLElement)curopNode).getAttributeNode("escapeChar");
                else
                    escape =  ((XMLElement)curopNode).getAttributeNode("escape");
                String wildCardE= wildcard.getValue();
                String singleCharE = singleChar.getValue();
                String escapeE = escape.getValue();
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    String opnValue =
                        WSProperties.processLikeStr(getFirstNonWSChildNode(operand2).getNodeValue().trim(), 
                                       wildCardE, singleCharE, escapeE);
                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(opnValue);
                    bindopnVal.setType(12);
                    bindItems.add(bindopnVal);

                    CacheItem bindEscVal = new CacheItem();
                    bindEscVal.setContent(escapeE);
                    bindEscVal.setType(12);
                    bindItems.add(bindEscVal);

                    String opStr =
                        generateExprWhereClause(operand1, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
                    if (isAttributeAliasedPath(opStr)) {
                        return " extractValue(t." + CacheConstants.DATACOLALIAS + ", '" + 
                            opStr + 
                            processNSExtract(namespaceList, featureType, 
                                             nulist, operand1) + 
                            " like  ?  ESCAPE ? ";
                    } else {
                        String opr_nss = "/text()";
                        return " extractValue(t." + CacheConstants.DATACOLALIAS + ", '" + 
                            opStr + opr_nss + 
                            processNSExtract(namespaceList, featureType, 
                                             nulist, operand1) + 
                            " like  ?  ESCAPE ? ";
                    }
                } else {
                    String opStr =
                        generateExprWhereClause(operand1, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

                    String opnValue =
                        WSProperties.processLikeStr(getFirstNonWSChildNode(operand2).getNodeValue().trim(), 
                                       wildCardE, singleCharE, escapeE);

                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(opnValue);
                    bindopnVal.setType(12);
                    bindItems.add(bindopnVal);

                    CacheItem bindEscVal = new CacheItem();
                    bindEscVal.setContent(escapeE);
                    bindEscVal.setType(12);
                    bindItems.add(bindEscVal);


                    return opStr +
                        " like  ? ESCAPE ? ";
                }
            } else if (op.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                String matchCase = "TRUE";
                if (((XMLElement)curopNode).getAttributeNode("matchCase") !=
                    null)
                    matchCase =
                            ((XMLElement)curopNode).getAttributeNode("matchCase").getValue();
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" <> ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else {
                    if (matchCase.toUpperCase().equals("TRUE"))
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " <> " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist);
                    else
                        return "NLS_UPPER( " + 
                            generateExprWhereClause(operand1, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " ) <> NLS_UPPER( " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " )";
                }
            } else if (op.equals(CacheConstants.PROPERTYISNULL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                    }
                }
                if (dobind) {
                    if (operand1.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                        operand1.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
                        String propn_val =
                            getFirstNonWSChildNode(operand1).getNodeValue();
                        if (propn_val != null &&
                            propn_val.indexOf("/") != 0) {
                            propn_val = "/" + propn_val;
                        }

                        ArrayList indexed_table = (ArrayList)ftl.get(0);
                        ArrayList indexed_list = (ArrayList)ftl.get(1);

                        String expandedPathStr =
                            expandNSPath(propn_val, nslist, this, nulist,
                                         curopNode);
                        if ((useIndexedColumn) &&
                            (isIn(indexed_table, expandedPathStr))) {
                            int index =
                                getIndexColArrIndex(propn_val, nslist, this, 
                                                    nulist, curopNode, 
                                                    featureType, ftl);
                            return "v.indexcol" + index + "  IS NULL ";
                        } else {

                            return CacheConstants.EXISTSNODEEXPRBEG +
                                generateExprWhereClause(operand1, namespaceList, 
                                                        featureType, bindItems, 
                                                        dobind, nulist) + 
                                processNS(namespaceList, featureType, false, 
                                          nulist, operand1);
                        }
                    } else {
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " is NULL  ";
                    }
                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " is NULL  ";
            }
        } else if (isSpatialOps(operation, namespaceList, processAllNS)) {
            if (dobind) {
                Node curopNode =
                    getSpatialOpNode(operation, namespaceList, processAllNS);
                ArrayList spatialColList = getFeatureTypeSpatialColList(featureType);
                String op = trimNS(curopNode.getNodeName());
                boolean is_gml3 = false;
                if(isGML3(featureType))
                    is_gml3 = true;
                if ((op.equals(CacheConstants.BBOX_TAG)) || (op.equals(CacheConstants.EQUALS_TAG)) ||
                    (op.equals(CacheConstants.CONTAINS_TAG)) || (op.equals(CacheConstants.CROSSES_TAG)) ||
                    (op.equals(CacheConstants.DISJOINT_TAG)) ||
                    (op.equals(CacheConstants.INTERSECTS_TAG)) ||
                    (op.equals(CacheConstants.OVERLAPS_TAG)) ||
                    (op.equals(CacheConstants.TOUCHES_TAG)) || (op.equals(CacheConstants.WITHIN_TAG))) {
                    Node geomNode = null;
                    Node opprop = null;
                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opprop = expNode;
                            if (expCounter == 2)
                                geomNode = expNode;
                        }
                    }
                    String opnVal =
                        getFirstNonWSChildNode(opprop).getNodeValue();
                    String expandedPathStr =
                        expandNSPath(opnVal, nslist, this, nulist,
                                     opprop);
                    JGeometry geomSQLExp = null;
                    boolean is_reverse = false;
                    if(WFSProcessor.isSpatialCollectionProperty(getFirstNonWSChildNode(opprop), this, namespaceList, nulist, featureType)){
                        WSSpatialCollectionInfo colInfo = wsSpatialInfo.get(featureType);
                        return generateCollectionCondition(expandedPathStr, colInfo, bindItems, conn, geomNode, null, op, namespaceList, nulist, is_gml3, collectionNS, collectionMatch);
                    }
                    else{
                    	 String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opprop);
	                    String opnVal_nss;
	                    if (opnVal.indexOf("/") == 0)
	                        opnVal_nss = opnVal;
	                    else
	                        opnVal_nss = "/" + opnVal;
	                    opnVal_nss = escapeQuotes(opnVal_nss);
	
	                    ArrayList returnedList = null;
	                    int superSetIndex =
	                        isSpatialColChoice(spatialColList, expandedPathStr);
	                    boolean isSpatialColChoice = false;
	                    int predCounter = 0;
	                    if (superSetIndex > -1)
	                        isSpatialColChoice = true;
	
	                    String mask = null;
	                    geomSQLExp =
	                            generateGeometry(conn, geomNode, namespaceList, 
	                                             nulist, is_gml3);
	
	
	                    CacheItem bindopnVal = new CacheItem();
	                    bindopnVal.setContent(geomSQLExp);
	                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
	                    bindItems.add(bindopnVal);
	
	                    if (op.equals(CacheConstants.DISJOINT_TAG)) {
	                        if (!isSpatialColChoice)
	                            return "  NOT ( " + getSpatialDBOp(op) + "(" + 
	                                colAliasStr + ", ?) = 'TRUE' ) ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" +
	                                        opnVal_nss.trim() +
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opprop) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opprop) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            return " (  NOT ( " + getSpatialDBOp(op) + 
	                                "(" + colAliasStr + ", ?) = 'TRUE' ) AND " + 
	                                returnstr + " ) ";
	                        }
	                    } else {
	                        if (op.equals(CacheConstants.CONTAINS_TAG))
	                            mask = "mask=contains+covers+equal";
	                        else if (op.equals(CacheConstants.WITHIN_TAG))
	                            mask = "mask=inside+coveredby+equal";
	
	                        if (mask != null) {
	                            CacheItem usx_binditem = new CacheItem();
	                            usx_binditem.setContent(mask);
	                            usx_binditem.setType(12);
	                            bindItems.add(usx_binditem);
	                        }
	                        if (!isSpatialColChoice) {
	                            if (mask == null)
	                                return " " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?) = 'TRUE' ";
	                            else
	                                return " " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?, ?) = 'TRUE' ";
	                        } else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opprop) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opprop) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            if (mask == null)
	                                return " ( " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?) = 'TRUE' AND " + 
	                                    returnstr + " ) ";
	                            else
	                                return " ( " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?, ?) = 'TRUE' AND " + 
	                                    returnstr + " ) ";
	                        }
	                    }
                    }
                } else if ((op.equals(CacheConstants.BEYOND_TAG)) || (op.equals(CacheConstants.DWITHIN_TAG))) {
                    Node opProp = null;
                    Node geomNode = null;
                    Node distNode = null;
                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength();
                         expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opProp = expNode;
                            if (expCounter == 2)
                                geomNode = expNode;
                            if (expCounter == 3)
                                distNode = expNode;
                        }
                    }

                    String opnVal =
                        getFirstNonWSChildNode(opProp).getNodeValue();
                    String expandedPathStr =
                        expandNSPath(opnVal, nslist, this, nulist,
                                     opProp);
                    JGeometry geomSQLExp = null;
                    String distSQLExp = null;
                    boolean is_reverse = false;
                    if(WFSProcessor.isSpatialCollectionProperty(getFirstNonWSChildNode(opProp), this, namespaceList, nulist, featureType)){
                        WSSpatialCollectionInfo colInfo = wsSpatialInfo.get(featureType);
                        return generateCollectionCondition(expandedPathStr, colInfo, bindItems, conn, geomNode, null, op, namespaceList, nulist, is_gml3, collectionNS, collectionMatch);
                    }
                    else{
                        String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opProp);
	                    String opnVal_nss;
	                    if (opnVal.indexOf("/") == 0)
	                        opnVal_nss = opnVal;
	                    else
	                        opnVal_nss = "/" + opnVal;
	                    opnVal_nss = escapeQuotes(opnVal_nss);
	
	                    ArrayList returnedList = null;
	                    int superSetIndex =
	                        isSpatialColChoice(spatialColList, expandedPathStr);
	                    boolean isSpatialColChoice = false;
	                    int predCounter = 0;
	                    if (superSetIndex > -1)
	                        isSpatialColChoice = true;
	
	                    geomSQLExp =
	                            generateGeometry(conn, geomNode, namespaceList, 
	                                             nulist, is_gml3);
	
	                    CacheItem bindopnVal = new CacheItem();
	                    bindopnVal.setContent(geomSQLExp);
	                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
	                    bindItems.add(bindopnVal);
	
	                    String distVal =
	                        getFirstNonWSChildNode(distNode).getNodeValue();
	                    String units =
	                        distNode.getAttributes().getNamedItem("units").getNodeValue();
	                    distSQLExp = "distance=" + distVal + " unit=" + units;
	
	                    CacheItem bindDistVal = new CacheItem();
	                    bindDistVal.setContent(distSQLExp);
	                    bindDistVal.setType(12);
	                    bindItems.add(bindDistVal);
	
	
	                    if (op.equals(CacheConstants.DWITHIN_TAG)) {
	                        if (!isSpatialColChoice)
	                            return " SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE' ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opProp) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opProp) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            String exstsString =
	                                "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                processNSExtract(namespaceList, featureType, 
	                                                 nulist, opProp) + 
	                                " = 1 ";
	                            return " ( SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE'  AND " + exstsString + 
	                                " ) ";
	                        }
	                    } else if (op.equals(CacheConstants.BEYOND_TAG)) {
	                        if (!isSpatialColChoice)
	                            return " NOT( SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE' ) ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opProp) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opProp) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            String exstsString =
	                                "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                processNSExtract(namespaceList, featureType, 
	                                                 nulist, opProp) + 
	                                " = 1 ";
	                            return " ( NOT ( SDO_WITHIN_DISTANCE (" + 
	                                colAliasStr + ", ?, ?) = 'TRUE')  AND " + exstsString + 
	                                " ) ";
	                        }
	                    }   
                    }
                }
            } else { //non-dobind
                Node curopNode =
                    getSpatialOpNode(operation, namespaceList, processAllNS);
                String op = trimNS(curopNode.getNodeName());
                if ((op.equals(CacheConstants.BBOX_TAG)) || (op.equals(CacheConstants.EQUALS_TAG)) ||
                    (op.equals(CacheConstants.CONTAINS_TAG)) || (op.equals(CacheConstants.CROSSES_TAG)) ||
                    (op.equals(CacheConstants.DISJOINT_TAG)) ||
                    (op.equals(CacheConstants.INTERSECTS_TAG)) ||
                    (op.equals(CacheConstants.OVERLAPS_TAG)) ||
                    (op.equals(CacheConstants.TOUCHES_TAG)) || (op.equals(CacheConstants.WITHIN_TAG))) {
                    Node opprop = null;
                    Node operand2 = null;

                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1) {
                                opprop = expNode;
                                // a BBOX without a property name gets one for the single geometry column
                                if (op.equals(CacheConstants.BBOX_TAG) &&
                                    !opprop.getNodeName().equals("ogc:PropertyName")) {
                                    ArrayList ftt =
                                        (ArrayList)getFeatureTypeTags().get(featureType);
                                    int cntrMult = 0;
                                    for (int i = 0; i < ftt.size(); i++) {
                                        Hashtable col_ht =
                                            (Hashtable)ftt.get(i);
                                        String dcType =
                                            (String)col_ht.get(CacheConstants.COLUMN_DATA_TYPE);
                                        if (dcType.indexOf("SDO_GEOMETRY") >=
                                            0) {
                                            cntrMult++;
                                            if (cntrMult > 1) {
                                                throwCacheException("Cache-1011", 
                                                                    null);
                                            }
                                        }
                                    }
                                    for (int i = 0; i < ftt.size(); i++) {
                                        Hashtable col_ht =
                                            (Hashtable)ftt.get(i);
                                        String dcType =
                                            (String)col_ht.get(CacheConstants.COLUMN_DATA_TYPE);
                                        if (dcType.indexOf("SDO_GEOMETRY") >=
                                            0) {
                                            Document xmlDoc =
                                                expNode.getParentNode().getOwnerDocument();
                                            Text propNameText =
                                                xmlDoc.createTextNode(nsAlias +
                                                                      nsName + 
                                                                      "/" + 
                                                                      nsAlias +
                                                                      (String)col_ht.get(CacheConstants.ATTRNAME));
                                            Element propNameElem =
                                                xmlDoc.createElement("ogc:PropertyName");
                                            propNameElem.appendChild(propNameText);
                                            expNode.getParentNode().insertBefore(propNameElem, 
                                                                                expNode.getParentNode().getFirstChild());
                                            expList =
                                                    curopNode.getChildNodes();
                                            expCounter = 0;
                                            for (int expListIndex2 = 0;
                                                 expListIndex2 <
                                                 expList.getLength();
                                                 expListIndex2++) {
                                                expNode =
                                                        expList.item(expListIndex2);
                                                if (isNotWSNode(expNode)) {
                                                    expCounter++;
                                                    if (expCounter == 1)
                                                        opprop = expNode;
                                                    if (expCounter == 2)
                                                        operand2 = expNode;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }

                            }
                            if (expCounter == 2)
                                operand2 = expNode;

                        }
                    }

                    Node opChild = getFirstNonWSChildNode(opprop);

                    String opnVal = null;
                    if (opChild != null)
                        opnVal = opChild.getNodeValue();
                    else
                        throwCacheException("Cache-1001", 
                                            null);

                    String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opprop);
                    boolean is_gml3 = false;
                    if(isGML3(featureType))
                        is_gml3 = true;

                    JGeometry geomSQLExp =
                        generateGeometry(conn, operand2, namespaceList, nulist, is_gml3);

                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(geomSQLExp);
                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
                    bindItems.add(bindopnVal);

                    String mask = null;
                    if (op.equals(CacheConstants.CONTAINS_TAG))
                        mask = "mask=contains+covers+equal";
                    else if (op.equals(CacheConstants.WITHIN_TAG))
                        mask = "mask=inside+coveredby+equal";

                    if (mask != null) {
                        CacheItem usx_binditem = new CacheItem();
                        usx_binditem.setContent(mask);
                        usx_binditem.setType(12);
                        bindItems.add(usx_binditem);
                    }
                    if (op.equals(CacheConstants.DISJOINT_TAG))
                        return " NOT( " + getSpatialDBOp(op) + "(" + 
                            colAliasStr + ", ?) = 'TRUE') ";
                    else {
                        if (mask == null)
                            return " " + getSpatialDBOp(op) + "(" + 
                                colAliasStr + ", ?) = 'TRUE' ";
                        else
                            return " " + getSpatialDBOp(op) + "(" + 
                                colAliasStr + ", ?, ?) = 'TRUE' ";
                    }
                } else if ((op.equals(CacheConstants.BEYOND_TAG)) || (op.equals(CacheConstants.DWITHIN_TAG))) {
                    Node opHat = null;
                    Node operand2 = null;
                    Node operand3 = null;

                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opHat = expNode;
                            if (expCounter == 2)
                                operand2 = expNode;
                            if (expCounter == 3)
                                operand3 = expNode;
                        }
                    }
                    String opnVal =
                        getFirstNonWSChildNode(opHat).getNodeValue();
                    String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opHat);

                    JGeometry geomSQLExp = null;
                    boolean is_gml3 = false;
                    if(isGML3(featureType))
                        is_gml3 = true;
                    geomSQLExp =
                            generateGeometry(conn, operand2, namespaceList, nulist, 
                                             is_gml3);
                    CacheItem bindopnVal = new CacheItem();

                    bindopnVal.setContent(geomSQLExp);
                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
                    bindItems.add(bindopnVal);

                    String distVal =
                        getFirstNonWSChildNode(operand3).getNodeValue();
                    String units =
                        operand3.getAttributes().getNamedItem("units").getNodeValue();
                    String distSQLExp = "distance=" + distVal + " unit=" + units;

                    CacheItem bindDistVal = new CacheItem();
                    bindDistVal.setContent(distSQLExp);
                    bindDistVal.setType(12);
                    bindItems.add(bindDistVal);

                    if (op.equals(CacheConstants.DWITHIN_TAG))
                        return " SDO_WITHIN_DISTANCE (" + colAliasStr + 
                            ", ?, ?) = 'TRUE' ";
                    else if (op.equals(CacheConstants.BEYOND_TAG))
                        return " NOT( SDO_WITHIN_DISTANCE (" + colAliasStr + 
                            ", ?, ?) = 'TRUE') ";
                }
            }
        }
        return null;
    }

    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
