package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: CSWProcessor</p>
 * <p>Description: The CSWProcessor class accepts the request XMLElement, processes it,
 *     accesses content from the Database, and then generates an XMLElement which has the output
 *     of the response saved into it. Each of the methods is self explanatory by its name.
 */
public class CSWProcessor {

  static Logger logger = Logger.getLogger(CSWProcessor.class.getName());

  static Hashtable readLocks = new Hashtable(); // Read Locks
  static Hashtable readLocksCount = new Hashtable();
  static Hashtable writeLocks = new Hashtable(); // Write locks

  private static synchronized void setConstants() {
    // Only empty values are replaced, so a directory set once is never reread from the properties.
    if (CSWConstants.CSW_XSD_DIR.equals(""))
      CSWConstants.CSW_XSD_DIR = WSProperties.getProperty("CSW_XSD_DIR");
    if (CSWConstants.CSW_EX_XSD_DIR.equals(""))
      CSWConstants.CSW_EX_XSD_DIR = WSProperties.getProperty("CSW_EX_XSD_DIR");
    // Must stay after the lookup on line 38. If neither the constant nor the property gives an
    // exception schema directory, it falls back to the main XSD directory.
    if (CSWConstants.CSW_EX_XSD_DIR.equals(""))
      CSWConstants.CSW_EX_XSD_DIR = CSWConstants.CSW_XSD_DIR;
  }

  /**
  * Main method for processing of Request and Response.
  * @param reqElem The original request XML
  * @return the response element, or an exception report element if processing failed
  */
  public static XMLElement processCSWRequest(XMLElement reqElem, Connection con, Connection metaConn, CSWCacheManager cache, CSWResultSetCache resCache, String advertisedService, String suffix, String suffixPost) {
    try {
      setConstants();
      loadExceptionMessageBundle();
      // The whole request is serialised for this message even when debug output is off.
      logger.debug("Input Request: " + CSWProcessor.convertXMLToString((XMLDocument)reqElem.getOwnerDocument()));

      CSWRequest cswReq = null;
      CSWResult cswResult = null;

      logger.debug("Before processInput");

      // run the engine
      cswReq = new CSWRequest(); // Datastructure to hold the values of the request XML
      cswResult = new CSWResult(); // Datastructure to hold the values of the result
      // Starts with no result, so output generation sees null unless processDB stores content.
      cswResult.setResult(null);

      // Base URIs are set only when an advertised service is given. Without one they keep whatever
      // default CSWRequest has.
      if (advertisedService !=null) {
        cswReq.setGetBaseURI(advertisedService+suffix);
        cswReq.setPostBaseURI(advertisedService+suffixPost);
      }

      processInput(con, reqElem, cache, resCache, cswReq, cswResult); // Processes request and checks for errors
      logger.debug("After processInput");

      // Must run after processInput, because the type code and type names it checks are filled
      // into cswReq there.
      if (!doesHaveNecessaryPrivilege(cswReq, con)) {
        throwCSWException(cswReq, "CSW-1008", null);
      }

      logger.debug("Before processDB");
      processDB(cswReq, con, cswResult);  // gets any content from the OR database the request needs and stores it into cswResult
      logger.debug("Done processDB");

      logger.debug("Before processOutput");
      XMLElement resElem = processOutput(cswResult, cswReq); // creates the response XML doc and returns it
      ((XMLDocument)resElem.getOwnerDocument()).setEncoding("UTF-8");
      logger.debug("Done processOutput");
      logger.debug("Output Response: "+ CSWProcessor.convertXMLToString((XMLDocument)resElem.getOwnerDocument()));
      return resElem;
    } catch (CSWException se) {
      logger.error(se);
      XMLElement exceptionRes = generateExceptionElement(se.getCode(), se.getLocator()); // creates an XMLElement exception report based on the exception to be returned to the requester.
      return exceptionRes;
    }
  }

  /**
  * Checks if the requestor has the necessary privilege to perform this request.
  * @param cswReq The populated CSWRequest object
  * @return boolean, true if it has privileges. False otherwise.
  */
  public static boolean doesHaveNecessaryPrivilege(CSWRequest cswReq, Connection metaConn) throws CSWException {
    PreparedStatement sPrepStmt = null;
    ResultSet sRs = null;
    String sSqlString = null;
    try {
      // Request type codes: 1 GetRecords, 2 GetRecordById and 4 DescribeRecord check every
      // requested type name; 3 and 5 check the metadata tables; 6 and 7 need no check. Any other
      // code returns false, which the caller reports as CSW-1008.
      if (cswReq.getType() == 1) {
        GetRecordsRequest grReq = (GetRecordsRequest)cswReq.getRequest();
        return checkReadPrivileges(grReq.getQuery().getTypeNames(), metaConn);
      } else if (cswReq.getType() == 2) {
        GetRecordByIdRequest grReq = (GetRecordByIdRequest)cswReq.getRequest();
        return checkReadPrivileges(grReq.getTypeNames(), metaConn);
      } else if (cswReq.getType() == 3) {
        sSqlString = null;
        sPrepStmt = null;
        sRs = null;
        try {
        sSqlString = "select count(*) from mdsys.CSW_CapabilitiesInfo$";
        sPrepStmt = metaConn.prepareStatement(sSqlString);
        logger.finest("DB Command: " + sSqlString);
        sRs = sPrepStmt.executeQuery();
        // count(*) always yields exactly one row, so this branch returns true whenever the query
        // runs, even if the table is empty.
        if (sRs.next())
          return true;
        else
          return false;
        } finally {
          // Closes the result set before its statement, then clears the cached statement for the
          // same SQL text. The same order is used in every block below.
          if (sRs != null) sRs.close();
          if (sPrepStmt != null) sPrepStmt.close();
          Util.WLSClearStatement(metaConn, sSqlString, true);
        }

      } else if (cswReq.getType() == 5) {
        sSqlString = null;
        sPrepStmt = null;
        sRs = null;
        try {
         sSqlString = "select 1 from mdsys.CSW_DomainInfo$";
         sPrepStmt = metaConn.prepareStatement(sSqlString);
         logger.finest("DB Command: " + sSqlString);
         sRs = sPrepStmt.executeQuery();
         // Unlike the count(*) query above, this needs at least one row in the domain table to
         // grant access.
         if (sRs.next())
          return true;
         else
          return false;
        } finally {
          if (sRs != null) sRs.close();
          if (sPrepStmt != null) sPrepStmt.close();
          Util.WLSClearStatement(metaConn, sSqlString, true);
        }
      } else if (cswReq.getType() == 4) {
        DescribeRecordRequest grReq = (DescribeRecordRequest)cswReq.getRequest();
        return checkReadPrivileges(grReq.getTypeNames(), metaConn);
      } else if (cswReq.getType() == 6) {
        return true;
      } else if (cswReq.getType() == 7) {
        return true;
      }
      return false;
    } catch (SQLException se2) {
      logger.error(se2);
      throwCSWException(cswReq, "CSW-1027", se2);
      // Reached only if throwCSWException returns without throwing.
      return false;
    }
  }

  /**
   * Every type name must have a row in CSW_Record_Types$, matched on both the local name and the
   * namespace URL. The first missing one returns false. A null or empty list returns true, so
   * requests without type names pass.
   */
  static boolean checkReadPrivileges(ArrayList typeNames, Connection metaConn) throws SQLException {
    PreparedStatement sPrepStmt = null;
    ResultSet sRs = null;
    String sSqlString = null;
    if (typeNames == null || typeNames.size() == 0)
      return true;
    for (int i=0; i<typeNames.size(); i++) {
      String typeNameNS = getNsUrlSegment((String)typeNames.get(i));
      logger.finest("typeNameNS : "+ typeNameNS);
      String typeName = getNameSegment((String)typeNames.get(i));
      logger.finest("typeName : "+ typeName);
      sSqlString = null;
      sPrepStmt = null;
      sRs = null;
      try {
        sSqlString = "select 1 from mdsys.CSW_Record_Types$ where TypeName = ? and TypeNameNS = ?";
        sPrepStmt = metaConn.prepareStatement(sSqlString);
        sPrepStmt.setString(1, typeName);
        sPrepStmt.setString(2, typeNameNS);
        logger.finest("DB Command: " + sSqlString);
        logger.finest("Parameter 1 : "+ typeName);
        logger.finest("Parameter 2 : "+ typeNameNS);
        sRs = sPrepStmt.executeQuery();
        if (sRs.next())
          continue;
        else
          return false;
      } finally {
        // The finally block also runs on the continue and return above, so each loop pass closes
        // its own result set and statement before the next prepare.
        if (sRs != null) sRs.close();
        if (sPrepStmt != null) sPrepStmt.close();
        Util.WLSClearStatement(metaConn, sSqlString, true);
      }
    }
    return true;
  }

  /**
  * If there was an error during the request processing, the exception is generate here in the form
  * of a XML string starting from ExceptionReport tag.
  * @param exceptionCode String
  * @param locator String
  * @return XMLElement
  */
  public static XMLElement generateExceptionElement(String exceptionCode, String locator) {
    // The message is null if the code is not in the bundle or the bundle was never loaded.
    // processCSWRequest loads it before any exception can be built.
    String m = (String)exceptionMessageBundle.get(exceptionCode);

    // generate and locate ows:ExceptionReport Element
    XMLDocument doc = new XMLDocument();
    XMLElement exceptionReport = (XMLElement)doc.createElementNS(CSWConstants.OWS_URL, "ows:ExceptionReport");
    ((XMLDocument)exceptionReport.getOwnerDocument()).setEncoding("UTF-8");
    exceptionReport.setAttribute("version", "0.3.0");
    exceptionReport.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", CacheConstants.XSI_URL);
    // The directory is joined directly to the file name, so CSW_EX_XSD_DIR needs its trailing
    // separator, for example ".../ows/" + "owsExceptionReport.xsd".
    exceptionReport.setAttribute("xsi:schemaLocation", "http://www.opengis.net/ows " + CSWConstants.CSW_EX_XSD_DIR + "owsExceptionReport.xsd");

    doc.appendChild(exceptionReport);

    // generate and locate ows:Exception Element
    XMLElement exception = (XMLElement)doc.createElementNS(CSWConstants.OWS_URL, "ows:Exception");
    exceptionReport.appendChild(exception);
    // The code and locator attributes are written only when non-null. The report element and its
    // text are always produced.
    if (exceptionCode !=null) exception.setAttribute("exceptionCode", exceptionCode);
    if (locator !=null) exception.setAttribute("locator", locator);

    // generate and locate ows:ExceptionText Element
    XMLElement exceptionTextElement = (XMLElement)doc.createElementNS(CSWConstants.OWS_URL, "ows:ExceptionText");
    exception.appendChild(exceptionTextElement);
    exceptionTextElement.appendChild(doc.createTextNode(m));

    return exceptionReport;
  }

  /**
  * Gets the Name Space Alias to be used for CSW
  * @param baseAttrs
  * @return
  */
  static String getCSWAlias(ArrayList baseAttrs) {
    for (int i=0; i< baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[1].equals(CSWConstants.CSW_URL)) {
        // A namespace declared without a prefix (plain "xmlns") has no alias, so null is returned.
        // "xmlns:csw" gives "csw".
        if (a[0].indexOf(CacheConstants.COLON)==-1) return null;
        return a[0].substring(a[0].indexOf(CacheConstants.COLON)+1);
      }
    }
    return null;
  }

  /**
  * Gets the Name Space Alias to be used for GML Tags
  * @param baseAttrs
  * @return
  */
  static String getGMLAlias(ArrayList baseAttrs) {
    for (int i=0; i< baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[1].equals(CacheConstants.GML_URL)) {
        // There is no colon check here, unlike getCSWAlias. indexOf gives -1, so substring(0)
        // returns the whole name: "xmlns:gml" gives "gml", but "xmlns" gives "xmlns".
        return a[0].substring(a[0].indexOf(CacheConstants.COLON)+1);
      }
    }
    return null;
  }

  /**
  * Gets the Name Space Alias to be used for OGC Tags
  * @param baseAttrs
  * @return
  */
  static String getOGCAlias(ArrayList baseAttrs) {
    for (int i=0; i< baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[1].equals(CacheConstants.OGC_URL)) {
        return a[0].substring(a[0].indexOf(CacheConstants.COLON)+1);
      }
    }
    return null;
  }

  /**
  * Converts the attributes of the root element into an ArrayList of name and value pairs
  * @param root
  * @return
  */
  static ArrayList processRootAttrs(XMLElement root) {
    // Each entry is a String[2] holding {attribute name, attribute value}. Namespace declarations
    // appear here as ordinary attributes, which the alias and namespace methods rely on.
    ArrayList baseAttrs = new ArrayList();
    NamedNodeMap ns = root.getAttributes();
    for (int i=0; i<ns.getLength(); i++) {
      Node a = ns.item(i);
      String[] req = new String[2];
      req[0] = a.getNodeName();
      req[1] = a.getNodeValue();
      baseAttrs.add(req);
    }
    return baseAttrs;
  }

  static Hashtable exceptionMessageBundle = new Hashtable();

  public static void loadExceptionMessageBundle() {
      synchronized (exceptionMessageBundle) {
          // The table is filled only while empty, so later calls just take the lock and return.
          if (exceptionMessageBundle.size() == 0) {
              exceptionMessageBundle = new Hashtable();
              exceptionMessageBundle.put("CSW-1001", "XML Parser Exception");
              exceptionMessageBundle.put("CSW-1002", "CqlText is not supported filter type");
              exceptionMessageBundle.put("CSW-1003", "SDO Query Error during querying");
              exceptionMessageBundle.put("CSW-1004", "SQL Error during querying");
              exceptionMessageBundle.put("CSW-1005", "Invalid record type name");
              exceptionMessageBundle.put("CSW-1006", "SQL Error during transaction operation");
              exceptionMessageBundle.put("CSW-1007", "Internal Error: During CSW Response Generation");
              exceptionMessageBundle.put("CSW-1008", "Client goes not have necessary privileges to execute this request");
              exceptionMessageBundle.put("CSW-1009", "SQL Exception occured during privilege checking");
              exceptionMessageBundle.put("CSW-1010", "Ambiguous Element Path Name specified in query");
              exceptionMessageBundle.put("CSW-1011", "IO error in process query");
              exceptionMessageBundle.put("CSW-1012", "IO error in property path processing");
              exceptionMessageBundle.put("CSW-1013", "XSL Exception during processing database information");
              exceptionMessageBundle.put("CSW-1014", "Exception during processing gml information");
              exceptionMessageBundle.put("CSW-1015", "Unsupported Spatial Operator");
              exceptionMessageBundle.put("CSW-1016", "Runtime Exception during parsing input");
              exceptionMessageBundle.put("CSW-1017", "Exception during parsing input");
              exceptionMessageBundle.put("CSW-1018", "Runtime Exception during processing DB Content");
              exceptionMessageBundle.put("CSW-1019", "Exception during processing DB content");
              exceptionMessageBundle.put("CSW-1020", "Runtime Exception during generating output");
              exceptionMessageBundle.put("CSW-1021", "Exception during generating output");
              exceptionMessageBundle.put("CSW-1022", "No record typed defined in this CSW server");
              exceptionMessageBundle.put("CSW-1023", "Multi-type Request in Query not support currently");
              exceptionMessageBundle.put("CSW-1024", "Harvest Request not support currently");
              exceptionMessageBundle.put("CSW-1025", "Exception during processing request");
              exceptionMessageBundle.put("CSW-1026", "Exception during index processing");
              exceptionMessageBundle.put("CSW-1027", "Unsupported expression type in filter condition");
              exceptionMessageBundle.put("CSW-1028", "Exception raised during processing filter condition");
              exceptionMessageBundle.put("CSW-1029", "Need to drop existing xmltable index on record type before changing index metadata information");
              exceptionMessageBundle.put("CSW-1030", "Invalid Path provided");
              exceptionMessageBundle.put("CSW-1031", "Invalid RecordType metadata provided");
          }
      }
  }

  /**
   * Returns the message text mapped to the code, not a code. It returns null for a null or unknown
   * code.
   */
  public static String getExceptionCode(String strOWSExceptionCode) {
      if (strOWSExceptionCode == null)
          return null;
      return (String)exceptionMessageBundle.get(strOWSExceptionCode);
  }

  /**
  * Checks the version value of the request version value
  * @param baseAttrs
  * @param requestNode
  * @throws CSWException
  */
  static void checkVersion(ArrayList baseAttrs, XMLElement requestNode) throws CSWException {
    String version=null;
    String handle=null;
    String nodeName = requestNode.getLocalName();

    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version"))
        version = (String)a[1];
      if (a[0].equals("handle"))
        handle = (String)a[1];
    }

    // Only GetCapabilities is version-checked here. A missing version is accepted, and any value
    // other than "2.0.0" raises CSW-1001 with the handle attribute.
    if (nodeName.equals(CSWConstants.GETCAPABILITIES_TAG)) {
      if (version!=null && !version.equals("2.0.0")) {
        throwCSWException(handle, "CSW-1001", null);
      }
    }
  }

  static void printArrayList(ArrayList list) {
    for (int i=0; i<list.size(); i++) {
      String[] a = (String[])list.get(i);
      logger.finest("item[0] = " + a[0]);
      logger.finest("item[1] = " + a[1]);
    }
  }

/**
* Creates an element declaring the ogc, gml, xsi and csw namespaces, for use as a namespace resolver.
* @return XMLElement
*/
  static XMLElement getNSResolver() {
    // A detached element used only to carry the ogc, gml, xsi and csw prefix bindings. It is never
    // appended to its document.
    XMLElement nsResolver = (XMLElement)(new XMLDocument()).createElement("cswNSResolve");
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:gml", CacheConstants.GML_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", CacheConstants.XSI_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:csw", CSWConstants.CSW_URL);
    return nsResolver;
	}


  /**
  * Builds the list of namespace definitions from the root attributes, adding the default
  * CSW, GML and OGC definitions when they are not declared.
  * @param baseAttrs The attributes of the root element
  * @return ArrayList of alias and namespace URL pairs
  */
  static ArrayList populateNameSpaceDefnList(ArrayList baseAttrs) {
    ArrayList nsList = new ArrayList();
    boolean isCSWDefined = false, isGMLDefined = false, isOGCDefined = false;
    String[] nsDef;

    // Within one attribute the first matching branch wins, so the XMLNS test takes priority over
    // XSI and the plain "xmlns" test. The alias is the text after the first colon, or the whole
    // name if there is none.
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].indexOf(CacheConstants.XMLNS)>-1) {
        nsDef = new String[2];
        nsDef[0] = a[0].substring(a[0].indexOf(CacheConstants.COLON)+1);
        nsDef[1] = a[1];
        if (nsDef[1].equals(CSWConstants.CSW_URL)) {
          isCSWDefined = true;
        }
        if (nsDef[1].equals(CacheConstants.GML_URL)) {
          isGMLDefined = true;
        }
        if (nsDef[1].equals(CacheConstants.OGC_URL)) {
          isOGCDefined = true;
        }
        nsList.add(nsDef);
      } else if (a[0].indexOf(CacheConstants.XSI)>-1) {
        nsDef = new String[2];
        nsDef[0] = a[0].substring(a[0].indexOf(CacheConstants.COLON)+1);
        nsDef[1] = a[1];
        if (nsDef[1].equals(CSWConstants.CSW_URL)) {
          isCSWDefined = true;
        }
        if (nsDef[1].equals(CacheConstants.GML_URL)) {
          isGMLDefined = true;
        }
        if (nsDef[1].equals(CacheConstants.OGC_URL)) {
          isOGCDefined = true;
        }
        nsList.add(nsDef);
      } else if (a[0].indexOf("xmlns")>-1) {
        nsDef = new String[2];
        nsDef[0] = "xmlns";
        nsDef[1] = a[1];
        nsList.add(nsDef);
      } else if (a[0].indexOf("targetNamespace")>-1){
        nsDef = new String[2];
        nsDef[0] = "targetNamespace";
        nsDef[1] = a[1];
        nsList.add(nsDef);
      }
    }
    // Defaults are appended after the declared entries, and only for namespaces not bound under
    // any alias. A request that declares GML as "g" therefore gets no extra "gml" entry.
    if (!isCSWDefined) {
      nsDef = new String[2];
      nsDef[0] = CSWConstants.CSW_ALIAS;
      nsDef[1] = CSWConstants.CSW_URL;
      nsList.add(nsDef);
    }
    if (!isGMLDefined) {
      nsDef = new String[2];
      nsDef[0] = CacheConstants.GML_ALIAS;
      nsDef[1] = CacheConstants.GML_URL;
      nsList.add(nsDef);
    }
    if (!isOGCDefined) {
      nsDef = new String[2];
      nsDef[0] = CacheConstants.OGC_ALIAS;
      nsDef[1] = CacheConstants.OGC_URL;
      nsList.add(nsDef);
    }
    return nsList;
  }

  /**
  * Populate the information from the XMLElement object and store them as GetRecords Object
  * @param baseAttrs ArrayList The attributes within the Element stored into it
  * @param grReq GetRecordsRequest The Object in which the attributes will be stored
  */
  static void populateGetRecordsAttributes(ArrayList baseAttrs, GetRecordsRequest grReq) {
    // If an attribute name occurs more than once, the later pair overwrites the earlier. Values
    // such as maxRecords and startPosition are passed on as raw strings.
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        grReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        grReq.setService(a[1]);
      }
      if (a[0].equals("requestId")) {
        grReq.setRequestId(a[1]);
      }
      if (a[0].equals("resultType")) {
        grReq.setResultType(a[1]);
      }
      if (a[0].equals("outputFormat")) {
        grReq.setOutputFormat(a[1]);
      }
      if (a[0].equals("outputSchema")) {
        grReq.setOutputSchema(a[1]);
      }
      if (a[0].equals("maxRecords")) {
        grReq.setMaxRecords(a[1]);
      }
      if (a[0].equals("startPosition")) {
        grReq.setStartPosition(a[1]);
      }
    }
  }

  /**
  * Populate the information from the XMLElement object and store them as GetRecordsById Object
  * @param baseAttrs ArrayList The attributes within the Element stored into it
  * @param grbiReq GetRecordByIdRequest The Object in which the subfields of the root GetRecordById object
  * will be stored
  */
  static void populateGetRecordByIdAttributes(ArrayList baseAttrs, GetRecordByIdRequest grbiReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        grbiReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        grbiReq.setService(a[1]);
      }
    }
  }

  /**
  * Populate data into GetRecordsByIdRequest object. These contain the typeNames
  * @param requestNode XMLElement
  * @param baseAttrs ArrayList
  * @param grbiReq GetRecordByIdRequest
  */
  static void populateGetRecordsByIdTypeNames(Node requestNode, ArrayList baseAttrs, GetRecordByIdRequest grbiReq) {
    NamedNodeMap ns = requestNode.getAttributes();
    for (int i=0; i<ns.getLength(); i++) {
      Node n = ns.item(i);
      if (n.getNodeName().equals("typeNames")) {
        String typeNames = n.getNodeValue();
        // Type names are split on the space character only; runs of spaces are skipped, but tabs
        // and newlines stay inside a token. "csw:Record ns:Other" gives two entries, each resolved
        // to its full form before being split into namespace URL and name.
        StringTokenizer tn = new StringTokenizer(typeNames, " ");
        String absTypeName = null;
        while (tn.hasMoreTokens()) {
          absTypeName = tn.nextToken();
          absTypeName = getFullyQualifiedTypeName(absTypeName, baseAttrs, grbiReq.getScopedNSList(), requestNode);
          grbiReq.addTypeName(getNsUrlSegment(absTypeName), getNameSegment(absTypeName));
        }
      }
    }
  }

  /**
  * Populate the information from the XMLElement object and store them as DescribeRecord Object
  * @param baseAttrs ArrayList The attributes within the Element stored into it
  * @param drReq DescribeRecordRequest
  */
  static void populateDescribeRecordAttributes(ArrayList baseAttrs, DescribeRecordRequest drReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        drReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        drReq.setService(a[1]);
      }
      if (a[0].equals("outputFormat")) {
        drReq.setOutputFormat(a[1]);
      }
      if (a[0].equals("schemaLanguage")) {
        drReq.setSchemaLanguage(a[1]);
      }
    }
  }

  /**
  * Populate the information from the XMLElement object and store them as GetDomain Object
  * @param baseAttrs ArrayList The attributes within the Element stored into it
  * @param getDomainReq GetDomainRequest The Object in which the subfields of the root GetDomain object
  * will be stored
  */
  static void populateGetDomainAttributes(ArrayList baseAttrs, GetDomainRequest getDomainReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        getDomainReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        getDomainReq.setService(a[1]);
      }
    }
  }

  /**
  * Populate the information from the XMLElement object and store them as GetCapabilities Object
  * @param baseAttrs contains the attributes within the Element
  * @param gcReq the Object in which the subfields of the root GetCapabilities object
  * will be stored
  */
  static void populateGetCapabilitiesAttributes(ArrayList baseAttrs, GetCapabilitiesRequest gcReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("updateSequence")) {
        gcReq.setUpdateSequence(a[1]);
      }
      if (a[0].equals("service")) {
        gcReq.setService(a[1]);
      }
    }
  }

  /**
  * This method is a convenience method for populating the attributes of the Transaction
  * request. The information in the XML would be converted into the corresponding Transaction Object
  * @param baseAttrs ArrayList The attributes within the Element stored into it
  * @param tReq
  */
  static void populateTransactionAttributes(ArrayList baseAttrs, TransactionRequest tReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        tReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        tReq.setService(a[1]);
      }
      if (a[0].equals("verboseResponse")) {
        tReq.setVerboseResponse(a[1]);
      }
      if (a[0].equals("requestId")) {
        tReq.setRequestId(a[1]);
      }
    }
  }

  /**
  * This method is a convenience method for populating information in attributes of Harvest request
  * The information in the XML would be converted into the corresponding Harvest Object
  * @param baseAttrs ArrayList
  * @param hReq HarvestRequest
  */
  static void populateHarvestAttributes(ArrayList baseAttrs, HarvestRequest hReq) {
    for (int i=0; i<baseAttrs.size(); i++) {
      String[] a = ((String[])baseAttrs.get(i));
      if (a[0].equals("version")) {
        hReq.setVersion(a[1]);
      }
      if (a[0].equals("service")) {
        hReq.setService(a[1]);
      }
    }
  }

  static void populateQueryAttributes(Query query, NamedNodeMap ns, ArrayList baseAttrs, Hashtable scopedNSList, Node t) {
    for (int i=0; i<ns.getLength(); i++) {
      Node n = ns.item(i);
      if (n.getNodeName().equals("typeNames")) {
        String typeNames = n.getNodeValue();
        // Same splitting as for GetRecordById. The scoped namespace list and the node t let
        // prefixes declared on inner elements resolve, not just those on the root.
        StringTokenizer tn = new StringTokenizer(typeNames, " ");
        String absTypeName = null;
        while (tn.hasMoreTokens()) {
          absTypeName = tn.nextToken();
          absTypeName = getFullyQualifiedTypeName(absTypeName, baseAttrs, scopedNSList, t);
          query.addTypeName(getNsUrlSegment(absTypeName), getNameSegment(absTypeName));
        }
      }
    }
  }

  /**
   * This is to check for node that is not white space or comments
   * @param n
   * @return
   */
  static boolean isNotWSNode(Node n) {
    // Text nodes holding only whitespace, and comment nodes, are skipped. Elements and all other
    // nodes count as content.
    if ((n.getNodeName().equals("#text") && (n.getNodeValue()==null || n.getNodeValue().trim().equals(""))) || n.getNodeType()==Node.COMMENT_NODE)
      return false;
    return true;
  }

  /**
  * This method is for extracting the information in the root constraint tag and converting it into a
  * Query Object. The information under constraint node would be stored in the Filter Object
  * which is a subfield of the Query class.
  * @param query Query
  * @param ruleNode Node
  * @param cswReq CSWRequest
  * @param typeName ArrayList
  * @throws CSWException
  */
  static void populateConstraint(Query query, Node ruleNode, CSWRequest cswReq, ArrayList typeName) throws CSWException {
    // Takes the first attribute of the constraint node as its version, so the node must carry at
    // least one attribute. If it has several, the one taken depends on the DOM attribute order.
    query.setConstraintVersion(ruleNode.getAttributes().item(0).getNodeValue());
    NodeList nl = ruleNode.getChildNodes();
    for (int i=0; i<nl.getLength(); i++) {
      Node n = nl.item(i);
      if (isNotWSNode(n)) {
        String n2 = n.getLocalName();
        // CqlText is recognised only to reject it with CSW-1002. Any other child element is
        // ignored.
        if (n2.equals("Filter")) {
          query.setFilter(n);
          // Only the first requested type name is used to resolve filter properties, so the query
          // must already hold at least one type name. If several Filter children appear, the last
          // one wins.
          transformFilterProperties(CSWConstants.QUERY_TAG, query, cswReq, n, typeName, (String)query.getTypeNames().get(0));
        } else if (n2.equals("CqlText")) {
          throwCSWException(cswReq, "CSW-1002", null);
        }
      }
    }
    // Index info is loaded only when none is set yet, so information set earlier is kept. It is
    // keyed on the first type name as well.
    if (query.getIndexInfo() == null) {
      ArrayList al = new ArrayList();
      loadXtIdxInfo(cswReq.getCSWCacheManager(), (String)query.getTypeNames().get(0), al);
      query.setIndexInfo(al);
    }
  }

}
