/*
 * Answers a WFS 1.1.0 DescribeFeatureType GET request by turning each requested feature type name
 * into an XML Schema document and merging them into one xsd:schema. When no names are given, the
 * names and a namespace are read from MDSYS.WFS_FeatureType$ for the requested version. For each
 * name, its id is looked up and mapped through the CacheManager to a qualified name. The cached
 * schema is reused unless the feature data's update timestamp is later than the schema's
 * generation timestamp; otherwise the schema is regenerated, written back to the table, and the
 * cache entry is refreshed with the database timestamps. An unknown name produces an OGC exception
 * report, which is converted into a WFS 1.1 exception document and returned in place of the
 * schema.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.OptionNotSupportedException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers; the logger is its one field, and cache state comes from the
 * CacheManager that callers pass in.
 */
public class DoGetDescribeFeatureType11 {
  private static Logger logger =
    Logger.getLogger("oracle.spatial.ws.servlet.DoGetDescribeFeatureType11");

    /**
     * Returns the merged schema for every name in typeNames, or an exception-report document for
     * the first name that has no row or a null id. When typeNames is empty, the names read from
     * the table are appended to that same list. nameSpace is expected as xmlns(prefix=url). Throws
     * a plain Exception when a found id has no cache entry, and returns null when the list stays
     * empty.
     */
    public static XMLDocument doGetDescribeFeatureType11(Connection conn, 
                                                    ArrayList<String> typeNames, 
        String nameSpace, String serviceName, String version,
        CacheManager cacheManager, String schemaName) throws ServletException, 
                                                     IOException, 
                                                     SQLException, 
                                                     Exception {

    // Starts null so that the first merge returns the first schema unchanged.
    XMLDocument retDoc = null;
    String fullQualifiedFtName = null;
      String prepareCallStatement = null;
    // Keeps the id of the last matched row; the write-back below binds it twice.
    int id = -1;
    logger.finest("nameSpace: " + nameSpace);

    // An empty list means every feature type registered for this version.
    if (typeNames.size() == 0) { //get all
        OraclePreparedStatement prepStmt = null;
        OracleResultSet rs = null;
        // Pulls the wfs:Name text out of each row's FEATUREDESC XML and casts it to
        // VARCHAR2(4000).
        prepareCallStatement = 
                    "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery(" + 
                    "'declare namespace wfs=\"http://www.opengis.net/wfs\"; " + 
                     "for $i in /wfs:FeatureType " + 
                     "return $i/wfs:Name/text()' " + 
                    "PASSING t.FEATUREDESC RETURNING CONTENT)" + 
                    "as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?" ;
        try {
            prepStmt = 
                    (OraclePreparedStatement)conn.prepareStatement(prepareCallStatement);
            prepStmt.setString(1, version);
            logger.finest("Get KVP DescribeFeatureType request does not have any featureTypes. DB Command: " +
                          prepareCallStatement);
            rs = (OracleResultSet)prepStmt.executeQuery();
            while (rs.next()) {
                if (nameSpace == null) {
                    // Only the first row fills nameSpace, because later rows see a non-null value;
                    // prefix p and URL u give xmlns(p=u), the form the merge step parses.
                    nameSpace = "xmlns(" + rs.getString(2) + "=" + rs.getString(1) + ")";
                }
                // Names are added as stored; the loop below strips any prefix, so prefixed and
                // bare names both work.
                typeNames.add(rs.getString(3));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (prepStmt != null) {
                prepStmt.close();
            }
            // Sits in finally, so the statement is cleared even when the query throws.
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn, 
                                                           prepareCallStatement, 
                                                           true);
        }
    }

    OracleResultSet rs = null;
    OraclePreparedStatement prepStmt = null;
    XMLElement exceptionReport = null;
    for (int i = 0; i < typeNames.size(); i++) {
            String qualifiedFtName = (String)typeNames.get(i);
            // Drops the prefix: app:Roads gives Roads, and a name without a colon is kept whole,
            // since indexOf returns -1 and substring(0) is the full string.
            String ftName = qualifiedFtName.substring(qualifiedFtName.indexOf(":") + 1);
            logger.debug("qualifiedFtName for WFS 1.1.0 DescribeFeatureType Get request : " + ftName);

            try {
                    // The lookup uses only the bare name, so a name registered under two
                    // namespaces returns several rows.
                    prepareCallStatement = 
                            "SELECT featuretypeid from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?";
                    prepStmt = (OraclePreparedStatement)
                    conn.prepareStatement(prepareCallStatement);

                    prepStmt.setString(1, ftName);
                    rs = (OracleResultSet)
                                           prepStmt.executeQuery();
                    // Counting rows is the only way an unknown name is detected, because the loop
                    // body never runs for it.
                    long numTypes = 0;
                    // With several matching rows, each one overwrites id and fullQualifiedFtName,
                    // so the last row wins.
                    while (rs.next()) {
                            numTypes++;
                            // A null id ends the whole request with a report of code -1 (locator
                            // featureTypeId); any schemas already merged are discarded. The
                            // finally block still closes the cursor.
                            if (rs.getNUMBER(1) == null) {
                                exceptionReport = 
                                        translateErrorResponse(serviceExceptionReporting(serviceName,
                                                                                    version,
                                                                                    typeNames,
                                                                                    -1));
                                return (XMLDocument)exceptionReport.getOwnerDocument();
                            }
                            id = rs.getNUMBER(1).intValue();
                            logger.finest("featureTypeId found: " + id);
                            fullQualifiedFtName = 
                                    (String)cacheManager.getFtIdNameMap().get(new Integer(id));
                            logger.finest("fullQualifiedFtName for the found featureTypeId : " +
                                          fullQualifiedFtName);
                    }
                    // No matching row gives a report of code -2 (locator typeName), which is
                    // likewise returned as the entire response.
                    if (numTypes == 0) {
                        exceptionReport = 
                                translateErrorResponse(serviceExceptionReporting(serviceName, 
                                                                                 version, 
                                                                                 typeNames, 
                                                                                 -2));
                        return (XMLDocument)exceptionReport.getOwnerDocument();
                    }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (prepStmt != null) {
                    prepStmt.close();
                }
            }

        // Splits the qualified name into its namespace URL and local name, which schema generation
        // takes separately.
        String fTypeNS = CacheManager.getNsUrlSegment(fullQualifiedFtName);
        String fTypeName = cacheManager.getNameSegment(fullQualifiedFtName);
        logger.finest("fTypeNS : " + fTypeNS + " ; " +
                    "fTypeName : " + fTypeName);

        cacheManager.printTable();

        Hashtable fCacheEntry = null;
        fCacheEntry = 
                (Hashtable)cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);

        logger.debug("fullQualifiedFtName for WFS 1.1.0 DescribeFeatureType Get request : " +
                     fullQualifiedFtName);
        // A null cache entry means the id was mapped but never loaded into the feature-type table,
        // and the whole request fails with an exception.
        if (fCacheEntry != null) {
            XMLElement newRoot = null;
            // Reuses the cached schema only when one exists and its generation time is not before
            // the last feature update. For example, generated at 10:05 and updated at 10:00 reuses
            // it; updated at 10:10 regenerates it. The generation timestamp must be present
            // whenever a schema is cached, because before() is called on it.
            if (fCacheEntry.get(CacheConstants.DESCRIBEFEATURETYPE) != null && 
                !((Timestamp)fCacheEntry.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).before((Timestamp)fCacheEntry.get(CacheConstants.LASTFEATUREUPDATETS))) {
                newRoot = 
                        (XMLElement)((XMLDocument)fCacheEntry.get(CacheConstants.DESCRIBEFEATURETYPE)).getDocumentElement();
            } else {
                // Regeneration always asks for the 1.1.0 form of the schema.
                newRoot = 
                        (XMLElement)DescribeFeatureTypeProcess.generateFeatureTypeXSD(conn, 
                                                                                  fTypeNS, 
                                                                                  fTypeName, 
                                                                                  cacheManager, 
                                                                                  schemaName, "1.1.0").getDocumentElement();
                // Store it back to DB
                prepareCallStatement = 
                            " declare t1 timestamp(6); t2 timestamp(6); begin " +
                            "update mdsys.WFS_FeatureType$ set " + 
                            "DESCRIBEFEATURETYPE = ?, LASTDESCRIBEFEATURETYPEGENTS = sysdate " + 
                            "where featureTypeId = ?; " +
                            "select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS into t1, t2 from mdsys.WFS_FeatureType$ where featureTypeId = ?; ? := t1; ?:= t2; end; ";
                // The PL/SQL block binds the schema as parameter 1 and the id twice (for the
                // update and the select). It returns both table timestamps through out parameters
                // 4 and 5, so the cache gets the database's own sysdate-based values, not the
                // application server's clock.
                OracleCallableStatement cstmt = null;
                Timestamp ts1 = null;
                Timestamp ts2 = null;
                try {
                    cstmt = (OracleCallableStatement)((OracleConnection)conn).prepareCall(prepareCallStatement);
                    // The schema is serialised to text because the XMLType here is built from a
                    // string.
                    StringWriter out = new StringWriter();
                    ((XMLDocument)newRoot.getOwnerDocument()).print(new PrintWriter(out));
                    String x = out.toString();
                    XMLType xmlType = new XMLType(conn, x);
                    cstmt.setObject(1, xmlType);
                    cstmt.setInt(2, id);
                    cstmt.setInt(3, id);
                    cstmt.registerOutParameter(4, Types.TIMESTAMP);
                    cstmt.registerOutParameter(5, Types.TIMESTAMP);
                    logger.finest("DB Command :" + prepareCallStatement);
                    logger.finest("Parameter 1 :  " + xmlType.getStringVal());
                    logger.finest("Parameter 2 :  " + id);
                    logger.finest("Parameter 3 :  " + id);
                    logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
                    logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");
        
                                // Execute and compute result.
                                cstmt.execute();
                    // Out parameters can be read only after execute has run the block.
                    ts1 = cstmt.getTimestamp(4);
                    ts2 = cstmt.getTimestamp(5);
                } finally {
                    if (cstmt != null)
                        cstmt.close();
                    // Runs in finally so the callable statement is cleared even if the update or
                    // select fails.
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                   prepareCallStatement,
                                                                   false);
                }
                // A null column leaves the previously cached timestamp in place instead of erasing
                // it.
                if (ts1 != null)
                    fCacheEntry.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS,
                                    ts1);
                if (ts2 != null)
                    fCacheEntry.put(CacheConstants.LASTFEATUREUPDATETS, ts2);

                // Storing the fresh document keeps it paired with the timestamps just written, so
                // the next request passes the freshness check and reuses it.
                if (newRoot != null) {
                    fCacheEntry.put(CacheConstants.DESCRIBEFEATURETYPE, 
                                    (XMLDocument)newRoot.getOwnerDocument());
                }
            }
            XMLDocument myRoot = 
                (XMLDocument)newRoot.getOwnerDocument();
            logger.debug("Print myRoot : " + WFSUtil.convertXMLToString(myRoot));
            // Folds this schema into the running result. With a single type, the returned document
            // is the same object held in the cache entry.
            retDoc = mergeDescribeFeatureTypeXMLDocuments(retDoc, myRoot, nameSpace);
        } else {
            throw new Exception("Invalid feature type id provided.");
        }
    }

    // Null when no type names were given and the table had no rows for the version.
    return retDoc;
    }

    /**
     * Builds a new xsd:schema document from two schema documents, or returns the other argument
     * as-is when either is null. Each call makes a fresh document, so for three types the first
     * two are merged, and then that result is merged with the third.
     */
    private static XMLDocument 
        mergeDescribeFeatureTypeXMLDocuments(XMLDocument rootDoc,
                                      XMLDocument addDoc,
                                      String nameSpace) throws XSLException {
    if (addDoc == null) {
        return rootDoc;
    }
    if (rootDoc == null) {
        return addDoc;
    }
        //Naive implementation: Merge <import>'s, <element>'s, and <complexType>'s into a root element.
    XMLDocument retDoc = new XMLDocument();

    //  first add import from the rootDoc.
    XMLElement rootSchema = (XMLElement)retDoc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                                            "xsd:schema");
    // Usable only when "(" comes before "=" and "=" is not the last character. For xmlns(app=u)
    // the prefix is the text between them, app, and the URL is u: the final character is cut off
    // and is assumed to be ")".
    boolean nsUsable = nameSpace != null && nameSpace.indexOf("(") >= 0 &&
        nameSpace.indexOf("=") > nameSpace.indexOf("(") &&
        nameSpace.indexOf("=") < nameSpace.length() - 1;
    if (nsUsable) {
        rootSchema.setAttribute("targetNamespace",
                            nameSpace.substring(nameSpace.indexOf("=") +
                                                1, nameSpace.length() - 1));
    } else {
        rootSchema.setAttribute("targetNamespace",
                                rootDoc.getDocumentElement().getAttribute("targetNamespace"));
    }
    rootSchema.setAttribute("elementFormDefault", "qualified");
        rootSchema.setAttribute("version", "1.1.0");
    if (nsUsable) {
    // Declares the prefix parsed from nameSpace, bound to its URL, in the xmlns namespace.
    rootSchema.setAttributeNS("http://www.w3.org/2000/xmlns/",CacheConstants.XMLNS +
                            nameSpace.substring(nameSpace.indexOf("(") + 1,
                                                nameSpace.indexOf("=")),
                                              nameSpace.substring(nameSpace.indexOf("=") +
                                                                  1,
                                                                  nameSpace.length() -
                                                                  1));
    } else {
        // Copies only rootDoc's namespace declarations; declarations on addDoc's root are not
        // carried over.
        NamedNodeMap rootAttrs = rootDoc.getDocumentElement().getAttributes();
        for (int j = 0; j < rootAttrs.getLength(); j++) {
            Node a = rootAttrs.item(j);
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                rootSchema.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                          a.getNodeName(), a.getNodeValue());
            }
        }
    }
        // The gml prefix is declared in every case, since feature schemas refer to GML types.
        rootSchema.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                                  "xmlns:gml", CacheConstants.GML_URL);

    // Throwaway element that exists only to bind the xsd prefix for the XPath selects below; it is
    // never attached to the output.
    XMLElement xsdNSResolve = 
            (XMLElement)new XMLDocument().createElement("xsdNSResolve");
    xsdNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                                "xmlns:xsd", 
                                "http://www.w3.org/2001/XMLSchema");

    XMLElement rootDocRoot = (XMLElement)rootDoc.getDocumentElement();
        // The // paths search the whole document, so matches nested inside other constructs are
        // returned as well as top-level ones.
        NodeList importsFromRootDoc =
            rootDocRoot.selectNodes("//xsd:import", xsdNSResolve);
        NodeList elementsFromRootDoc =
            rootDocRoot.selectNodes("//xsd:element", xsdNSResolve);
    NodeList complexTypesFromRootDoc = 
            rootDocRoot.selectNodes("//xsd:complexType", xsdNSResolve);

    XMLElement addDocRoot = (XMLElement)addDoc.getDocumentElement();
    NodeList importsFromAddDoc = 
        addDocRoot.selectNodes("//xsd:import", xsdNSResolve);
    NodeList elementsFromAddDoc = 
        addDocRoot.selectNodes("//xsd:element", xsdNSResolve);
    NodeList complexTypesFromAddDoc = 
            addDocRoot.selectNodes("//xsd:complexType", xsdNSResolve);

    // Imports from both documents are appended in order, and duplicate imports are kept.
    for (int i = 0; i < importsFromRootDoc.getLength(); i++) {
        Node importNode = retDoc.importNode(importsFromRootDoc.item(i), true);
        rootSchema.appendChild(importNode);
    }
    for (int i = 0; i < importsFromAddDoc.getLength(); i++) {
        Node importNode = retDoc.importNode(importsFromAddDoc.item(i), true);
        rootSchema.appendChild(importNode);
    }

    Node elementNode = null;
    boolean isSubstitute = false;
    // Only elements that carry a substitutionGroup attribute are copied on their own. Elements
    // without one reach the output only inside the complexType copies that contain them.
    for (int i = 0; i < elementsFromRootDoc.getLength(); i++) {
        elementNode = retDoc.importNode(elementsFromRootDoc.item(i), true);
        NamedNodeMap attrs = elementNode.getAttributes();
        isSubstitute = false;
        for (int j = 0; j < attrs.getLength(); j++) {
            if ("substitutionGroup".equals(attrs.item(j).getNodeName())) {
                isSubstitute = true;
                break;
            }
        }
        if (isSubstitute) {
            rootSchema.appendChild(elementNode);
        }
    }

    isSubstitute = false;
    // Same filter for the added document, so its feature elements follow the accumulated ones.
    for (int i = 0; i < elementsFromAddDoc.getLength(); i++) {
        elementNode = retDoc.importNode(elementsFromAddDoc.item(i), true);
        NamedNodeMap attrs = elementNode.getAttributes();
        isSubstitute = false;
        for (int j = 0; j < attrs.getLength(); j++) {
            if ("substitutionGroup".equals(attrs.item(j).getNodeName())) {
                isSubstitute = true;
                break;
            }
        }
        if (isSubstitute) {
            rootSchema.appendChild(elementNode);
        }
    }

    // Complex types are deep-copied whole, with their nested content.
    for (int i = 0; i < complexTypesFromRootDoc.getLength(); i++) {
        Node complexTypeNode =
            retDoc.importNode(complexTypesFromRootDoc.item(i), true);
        rootSchema.appendChild(complexTypeNode);
    }
    for (int i = 0; i < complexTypesFromAddDoc.getLength(); i++) {
        Node complexTypeNode =
            retDoc.importNode(complexTypesFromAddDoc.item(i), true);
        rootSchema.appendChild(complexTypeNode);
    }

    // The root is attached only after it is filled; importNode works on retDoc before this point
    // because the nodes only need an owner document.
    retDoc.appendChild(rootSchema);

        logger.debug("Print : " + WFSUtil.convertXMLToString(retDoc));

    return retDoc;
    }

    /**
     * Builds an OGC ServiceExceptionReport with one ServiceException. The checks run in order: a
     * service other than WFS, an empty typeNames, error code -1, error code -2, and finally an
     * unsupported version. If none of them matches, the exception gets neither a code nor a text.
     */
    private static XMLElement serviceExceptionReporting(String serviceName, String version, ArrayList<String> typeNames, int typeErrorCode) {
        XMLDocument doc = new XMLDocument();
        XMLElement elem =
            (XMLElement)doc.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport");
        ((XMLDocument)elem.getOwnerDocument()).setEncoding("UTF-8");

        elem.setAttribute("version", "1.2.0");
        elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                            "xmlns:xsi", 
                            CacheConstants.XSI_URL);
        elem.setAttribute("xsi:schemaLocation", 
                          "http://www.opengis.net/ogc " + 
                          WFSConstants.WFS_EX_XSD_DIR + "OGC-exception.xsd");

        doc.appendChild(elem);

        XMLElement childElement =
            (XMLElement)doc.createElementNS(CacheConstants.OGC_URL,
                                            "ogc:ServiceException");
        elem.appendChild(childElement);

        // The null check comes first, so a missing service name reports the service locator
        // instead of throwing.
        if (serviceName != null && serviceName.equals("WFS")) {
            if (typeNames.size() == 0) {
                childElement.setAttribute("code", "MissingParameterValue");
                childElement.setAttribute("locator", "featureType");
                // No feature type was provided in call to DescribeFeatureType.
                childElement.appendChild(doc.createTextNode("Operation request does not include a parameter value"));
            } else if (typeErrorCode == -1) {
                childElement.setAttribute("code", "InvalidParameterValue");
                childElement.setAttribute("locator", "featureTypeId");
                // Invalid feature id provided in call to DescribeFeatureType.
                childElement.appendChild(doc.createTextNode("Operation request contains an invalid parameter value"));
            } else if (typeErrorCode == -2) {
                childElement.setAttribute("code", "InvalidParameterValue");
                childElement.setAttribute("locator", "typeName");
                childElement.appendChild(doc.createTextNode("Operation request contains an invalid parameter value"));
            }
            else if (!version.equals("1.0.0") && !version.equals("1.1.0")){
                childElement.setAttribute("code", "InvalidParameterValue");
                childElement.setAttribute("locator", "version");
                childElement.appendChild(doc.createTextNode("Operation request contains an invalid parameter value"));
            }

        } else {
            childElement.setAttribute("code", "MissingParameterValue");
            childElement.setAttribute("locator", "service");
            childElement.appendChild(doc.createTextNode("Operation request does not include a parameter value"));
        }
        return elem;
    }

    /**
     * Sets the HTTP content type: an outputFormat parameter, in exact case or all upper case, is
     * used verbatim. Otherwise the type is chosen from the version (GML 2.1.2 for 1.0.0, GML 3.1.1
     * for 1.1.0). Any other version with no format leaves the content type unset.
     */
    static void setResponseContentType(HttpServletRequest request, HttpServletResponse response, String _version, String requestType, ArrayList featureNames, CacheManager cacheManager) {
        String format1 = null;
        if (request.getParameter("outputFormat") != null ||
            request.getParameter("outputFormat".toUpperCase()) != null ) {
            // The exact-case parameter wins when both spellings are present.
            format1 = request.getParameter("outputFormat");
            if (format1 == null) {
                format1 = request.getParameter("outputFormat".toUpperCase());
            }
        }
        if (format1 == null) {
            if (_version.equals("1.0.0")) {
                response.setContentType("text/xml; subtype=gml/2.1.2");
            } else if (_version.equals("1.1.0")) {
                response.setContentType("text/xml; subtype=gml/3.1.1");
            }
        } else {
            response.setContentType(format1);
        }

       
    }

    /**
     * Turns an OGC report element into the WFS 1.1 exception format. It reads the code and locator
     * attributes and the message text from the report's children, maps the code to an OWSException
     * subclass, and hands that to the WFS 1.1 handler. It relies on every child having a first
     * child and on some child carrying a code attribute.
     */
    private static XMLElement translateErrorResponse(XMLElement errElement) {
        String locator = null;
        String code = null;
        String errMsg = null;
        Node current = errElement.getFirstChild();
        Node item1 = null;
        for(; current != null ; current = current.getNextSibling()) {
            // Attribute names are matched case-insensitively, so Code and LOCATOR are also
            // recognised.
            if(current.hasAttributes()) {
                // The current is <ServiceException>, it has two attributes
                NamedNodeMap attributesOfServiceException = 
                    current.getAttributes();
                for(int i=0; i<attributesOfServiceException.getLength(); i++) {
                    Node attr = (Node)attributesOfServiceException.item(i);
                    if(attr.getNodeName().equalsIgnoreCase("code")) {
                        code = attr.getNodeValue();
                    } else if(attr.getNodeName().equalsIgnoreCase("locator")) {
                        locator = attr.getNodeValue();
                    }
                }
            } 
            // Should be a TEXT_NODE
            item1 = current.getFirstChild(); 
            // Only text nodes count, blank text is ignored, and the last non-blank text among the
            // children becomes the message.
            if(item1.getNodeType() == Node.TEXT_NODE ) {
                String text = item1.getNodeValue().trim();
                if(text.length() > 0) {
                    errMsg = text;
                }
            }
        }
        logger.finest("locator: " + locator + " code: " + code + " text: " + errMsg);
        OWSException owsException = null; 
        // Code values are compared with exact case; any unrecognised code falls through to
        // NoApplicableCodeException.
        if(code.equals("MissingParameterValue")) {
            owsException = new MissingParameterValueException(errMsg, locator, null, null);
        } else if(code.equals("InvalidParameterValue")) {
            owsException = new InvalidParameterValueException(errMsg, locator, null, null);
        } else if(code.equals("OptionNotSupportedException")) {
            owsException = new OptionNotSupportedException(errMsg, locator, null, null); 
        } else if(code.equals("OperationNotSupportedException")) {
            owsException = new OperationNotSupportedException(errMsg, locator, null, null);
        } else if(code.equals("VersionNegotiationFailedException")) {
            owsException = new VersionNegotiationFailedException(errMsg, locator, null, null);
        } else if(code.equals("InvalidUpdateSequenceException")) {
            owsException = new InvalidUpdateSequenceException(errMsg, locator, null, null);
        } else {
            owsException = new NoApplicableCodeException(errMsg, locator, null, null);
        }

        // The factory's WFS 1.1 handler builds the final report element that callers return
        // through its owner document.
        return OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
            .createExceptionReport(owsException);
    }  
}
