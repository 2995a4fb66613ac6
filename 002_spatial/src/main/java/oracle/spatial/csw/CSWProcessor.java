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
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.xml.parser.v2.XSLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import oracle.spatial.geometry.DataException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.w3c.dom.Document;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import java.sql.Types;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;
import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.ws.WSStringTokenizer;
import org.w3c.dom.Text;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import org.w3c.dom.Attr;
import java.math.BigDecimal;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.ws.cache.DateUtil;
import java.net.URL;
import java.sql.DriverManager;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.ROWID;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;
import org.w3c.dom.Element;
import oracle.jdbc.OracleTypes;
import java.sql.Timestamp;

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
    // Must stay after the CSW_EX_XSD_DIR property lookup above. If neither the constant nor the property gives an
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

	/**
		Get the type name qualified with its namespace url.
		@param typeName The type name, optionally with a namespace prefix
		@param nsList The namespace list
		@param nsMap The namespace map
		@param filter The node used to resolve the namespace
		@return The qualified type name, or the given name if its prefix is not resolved
	*/
	
	static String getFullyQualifiedTypeName (String typeName, ArrayList nsList, Hashtable nsMap, Node filter)
	{
    // An unprefixed name takes the default namespace ("xmlns"); a prefixed name resolves its
    // prefix ("xmlns:" + prefix). Both are looked up through nsMap and the filter node.
    String nsValue;
    
    if(typeName.indexOf(":") < 0) {
      nsValue = resolveNSValue(nsMap, filter, "xmlns");
      if(nsValue != null) {
        typeName = nsValue + CacheConstants.NS_SEP + typeName;
      } else {
        // No default namespace found, so CSWConstants.NULL goes in the namespace slot. The result
        // then still has the NULL + NS_SEP + name shape that the segment getters split on.
        typeName = CSWConstants.NULL + CacheConstants.NS_SEP + typeName;
      }
    } else {
      String prefix = typeName.substring(0,typeName.indexOf(":"));
      nsValue = resolveNSValue(nsMap, filter, "xmlns:" + prefix);
      // A prefix that does not resolve leaves typeName unchanged, colon included, with no NS_SEP
      // in it.
      if(nsValue != null) {
        typeName = nsValue + CacheConstants.NS_SEP + 
          typeName.substring(typeName.indexOf(":") + 1);
      }
    }

    return typeName;

	}
  
	/**
     * Get the namespace url portion of a type name suffixed
     * with namespace url
  */
	public static String getNsUrlSegment(String typeName) {
      String ret;
      
      // Returns null when there is no separator, or when it sits at position 0 (empty namespace
      // part).
      int tnPos = typeName.indexOf(CacheConstants.NS_SEP);

      if(tnPos == -1) {
        return null;
      } else if(tnPos == 0) {
        return null;
      } else {
        ret = typeName.substring(0, tnPos);
        if(ret.equals(CSWConstants.NULL)) {
          return CSWConstants.NULL;
        } else {
          return ret;
        }
      }
	}
  
	/**
		Get just the name portion of a type name suffixed
		with namespace url
  */
	public static String getNameSegment(String typeName) {
    int end;
    int tnPos = typeName.indexOf(CacheConstants.NS_SEP);

    // Anything from the first '[' on is dropped, so a trailing bracketed part never reaches the
    // returned name.
    end = typeName.indexOf('[');
    
    if(end == -1) {
      if(tnPos == -1) {
        return typeName;
      } else {
        return typeName.substring(tnPos + CacheConstants.NS_SEP.length());
      }
    } else if(tnPos == -1) {
      return typeName.substring(0, end);
    } else {
      return typeName.substring(tnPos + CacheConstants.NS_SEP.length(), end);
    }
	}

	/**
	 * Runs a GetRecords query for exactly one type name and fills the GetRecordsResponse from the
	 * result-set cache. No type names returns with nothing set; more than one raises CSW-1023.
	 * DataException maps to CSW-1003 and SQLException to CSW-1004.
	 */
	static void processQueryFromCache(Query query, CSWResult cswResult, 
		Connection dbConn, CSWRequest cswReq)
		throws CSWException
	{
		GetRecordsResponse grResp;
		ArrayList typeNames;
		CSWCacheManager cswCMgr;
		CSWResultSetCache rsCache;
		ArrayList elementSets;
		String qryStr, whereClause = null;
        String reqId	= null;
		String tabAlias = "t", qryStat;
        ArrayList resultTypes	= null;
        ArrayList results		= null;

		OracleResultSet dbResultSet	= null;
		OraclePreparedStatement del	= null;
		String resultType	= null;
		int eCnt;
		int startPos		= -1;
		int noRecs			= -1;
		int numRec, numRet;
        
		try {
			grResp	= (GetRecordsResponse)cswResult.getResult();
			cswCMgr	= cswReq.getCSWCacheManager();
			rsCache	= cswReq.getCSWResultSetCache();
			elementSets		= ((GetRecordsRequest)cswReq.getRequest()).getRootAttrs();
			typeNames		= query.getTypeNames();

			if (typeNames.size() <=0)
			   {
				return;
			   }

			if (typeNames.size() > 1)
			   {
                throwCSWException(cswReq, "CSW-1023", null);
				return;
			   }

			String typeName	= (String)typeNames.get(0);

			logger.finest("typeName : " + typeName);
			
			// hold lock for readers
			cswReq.getCSWCacheManager().readerDataLock(typeName);

			try {


		    // The table name comes from the type's DATAPOINTER entry and is checked as an SQL name
		    // of at most ObjNameMaxLen before it is concatenated into SQL. typeName must be
		    // present in the type info.
		    String typeTableName = oracle.spatial.util.Util.checkSQLName(
				  (String)((Hashtable)cswCMgr.getTypeInfo().get(typeName)).get(
				  CSWConstants.DATAPOINTER), CacheConstants.ObjNameMaxLen);

            // A request id that has not expired pages over the cached results of an earlier query.
            // The database is not queried again.
            if(((GetRecordsRequest)cswReq.getRequest()).getRequestId() != null &&
               ! hasExpired( ((GetRecordsRequest)cswReq.getRequest()).getRequestId(),
                             cswReq ) ) {
				/** 
				Getting the rsCache for reqId
				*/
			
                resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
                reqId = ((GetRecordsRequest)cswReq.getRequest()).getRequestId();
                results = (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
                resultTypes = (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);
                
                logger.finest("resultType : " + resultType);

                if( resultType == null || resultType.equals(CSWConstants.HITS) ) {
                    /** No resultType is treated as hits */
        							
                    grResp.setNumberOfRecordsMatched(results.size());
				    grResp.setNumberOfRecordsReturned(0);
                } else if(resultType.equals(CSWConstants.RESULTS)) {
                    if(results != null && results.size() != 0)
                        qryStat	= CSWConstants.COMPLETE;
                    else
                        qryStat	= CSWConstants.NONE;
                
                    grResp.setRequestId(reqId);
                    grResp.setSearchStatus(qryStat);

						startPos    = ((GetRecordsRequest)cswReq.getRequest()).getStartPosition();
						noRecs      = ((GetRecordsRequest)cswReq.getRequest()).getMaxRecords();

						// Positions are 1-based. Missing start defaults to 1 and missing
						// maxRecords to 10.
						startPos = startPos == -1 ? 1 : startPos;
                        noRecs = noRecs == -1 ? 10 : noRecs;
    
						if(startPos>0)
						   {
							for(eCnt = startPos; eCnt<(startPos+noRecs); eCnt++)
							   {
                                // Positions past the end of the cached list are skipped, so a page
                                // near the end returns fewer records.
                                if (eCnt <= results.size()) {
								    grResp.addQueryResults((XMLDocument)results.get(eCnt-1));
								    grResp.addQueryResultTypes((String)resultTypes.get(eCnt-1));
                                }
							   }	
						   }
					
					//compute NumberOfRecordsMatched and return NumberOfRecordsReturned
					numRec	= results.size();
					// The returned count is the number of records on this page.
					numRet	= grResp.getQueryResults().size();
					
					grResp.setNumberOfRecordsMatched(numRec);
					grResp.setNumberOfRecordsReturned(numRet);
					GregorianCalendar expiryCal = (GregorianCalendar)rsCache.getResultSetExpiryCache().get(reqId);
					if(expiryCal != null) 
						grResp.setExpiryTime(getIsoDate(expiryCal));
	
					// nextRecord is startPos + noRecs while a record stands at that position.
					// 0 means there is no further page.
					if(startPos + noRecs <= results.size())
					   {
						grResp.setNextRecord(startPos + noRecs);
					   }
					else
					   {
						grResp.setNextRecord(0);
					   }
					grResp.setElementSetName(query.getElementSetName());
			
		            grResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
                } else {
                    grResp.setNumberOfRecordsMatched(0);
                    grResp.setNumberOfRecordsReturned(0);
                }
                    
				return;
			}

			resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
			logger.finest("resultType : " + resultType);

			if(resultType == null || resultType.equals(CSWConstants.HITS)) {

				// Hits query
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
								
				// Adds the XMLTABLE index view as a second FROM source aliased v. The where and
				// order clauses can then refer to v columns.
				if(query.getIndexViewJoin()) {
						
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}
		
				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
                
				// Adds the spatial aggregation source to the FROM list. It is used only inside the
				// rowId subquery below.
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}

				// Handle constraints
				Node appConstr		= query.getFilter();
				// The where and order generators append bind values to this list in placeholder
				// order. The where clause must be generated before the order clause, or values
				// bind to the wrong placeholders.
				ArrayList bindVals	= new ArrayList();
	
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
				
				// " where " is prefixed only when a non-empty condition exists, so the clause can
				// be concatenated directly into the SQL.
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }

    			// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);

		      //Generate the join based query only when query on aggregation
		      if((query.getSpatialCollInfo(query.getTypeName())) != null &&
		          orderClause != null ) {
		          // With an aggregation join, filtering runs in a distinct rowId subquery so the
		          // join cannot repeat a record. The outer query then applies the ordering.
		          qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
              " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
			          " t " + viewFrom + collFrom +   whereClause + 
     			     " ) " + orderClause;
		      } else if((query.getSpatialCollInfo(query.getTypeName())) != null 
                   && orderClause == null ) {
                  qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
                      " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    			      " t " + viewFrom + collFrom + whereClause + " ) "; 
		      } else if((query.getSpatialCollInfo(query.getTypeName())) == null) {//No join when there is no aggregations
          
              if(orderClause != null) {
			  
                 qryStr 	= " select t.recordId from " + typeTableName + " t " + viewFrom +					     
                           whereClause +  orderClause;
      				  					 
      			  } 
              else {
					 
                 qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
                        whereClause;
					  
			        }
            }	
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list
			try {
				// The statement is closed and cleared in the finally even when binding or
				// execution fails.
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);

				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, 
					dbResultSet, cswCMgr, typeName, 0);

			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}

			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			int totNumRec	= results.size();
			int numRecRet	= 0;

            grResp.setNumberOfRecordsMatched(totNumRec);
			// A hits request reports only the match count and returns no records.
			grResp.setNumberOfRecordsReturned(numRecRet);
			} else if(resultType.equals(CSWConstants.RESULTS)) {
				// Results query
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
				
	 			if(query.getIndexViewJoin()) {
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}
			
				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}
				
				// Handle constraints
				Node appConstr		= query.getFilter();
				ArrayList bindVals	= new ArrayList();
             
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
					
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }
                
				// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);

				if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause != null) {
        		  qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
              " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
				  " t " + viewFrom + collFrom +   whereClause + 
					 " ) " + orderClause;
                                
		 	}  else if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause == null) {
       	qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
          " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
				  " t " + viewFrom + collFrom + whereClause + " ) ";
			} else if(query.getSpatialCollInfo(query.getTypeName()) == null) {
          	//No join when there is no aggregations
				 if(orderClause != null) {
					  
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					     
											whereClause +  orderClause;
						  					 
				 }else {
						 
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
										 whereClause;
						  
					}
      		}      
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list

			try {
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);
				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, dbResultSet, cswCMgr,
					typeName);
			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}



			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			startPos	= ((GetRecordsRequest)cswReq.getRequest()).getStartPosition();
			noRecs		= ((GetRecordsRequest)cswReq.getRequest()).getMaxRecords();

			startPos = startPos == -1 ? 1 : startPos;
			noRecs = noRecs == -1 ? 10 : noRecs;

			if(startPos>0)
			   {
				for(eCnt = startPos; eCnt<(startPos+noRecs); eCnt++)
				   {
                    if (eCnt <= results.size()) {
    					grResp.addQueryResults((XMLDocument)results.get(eCnt-1));
    					grResp.addQueryResultTypes((String)resultTypes.get(eCnt-1));
                    }
				   }
			   }
			int totNumRec	= results.size();
			int numRecRet	= grResp.getQueryResults().size();

            grResp.setNumberOfRecordsMatched(totNumRec);
			grResp.setNumberOfRecordsReturned(numRecRet);
			GregorianCalendar expiryCal = (GregorianCalendar)rsCache.getResultSetExpiryCache().get(reqId);
			if(expiryCal != null) 
				grResp.setExpiryTime(getIsoDate(expiryCal));

			if(startPos + noRecs <= results.size())
			   {
				grResp.setNextRecord(startPos + noRecs);
			   }
			else
			   {
				grResp.setNextRecord(0);
			   }

			grResp.setElementSetName(query.getElementSetName());
			
			grResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));

			} else {
				// Query for the other result types
				qryStr = "";

				// Check whether XMLTABLE index results also need to be fetched 
				String viewFrom	= "";
	 			if(query.getIndexViewJoin()) {
					viewFrom = viewFrom + " , ";
					viewFrom += generateXMLTableClause(typeName,cswReq.getCSWCacheManager(),query.getIndexInfo());
					viewFrom = viewFrom + " v ";
				}



				// Check if SDO_AGGR_XXX info is available
				String collFrom = "";
				if(query.getSpatialCollInfo(query.getTypeName()) != null) {
					collFrom = collFrom + " , ";
					collFrom += query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
				}
				
				// Handle constraints
				Node appConstr		= query.getFilter();
				ArrayList bindVals	= new ArrayList();
				if(appConstr != null)
				   {
				   	whereClause = generateWhereClause(dbConn, appConstr, typeName, tabAlias, 
						  elementSets, bindVals, cswReq, query.getIndexViewJoin(), 
						  query.getIndexInfo(), query.getSpatialCollInfo());
				   }
				else
				   {
					whereClause = "";
				   }
					
				if((whereClause != null) && (!whereClause.equals("")))
				   {
					whereClause = " where " + whereClause;
				   }
				// Check if there is any sorting done
				String orderClause = generateOrderClause(dbConn, query, typeName, tabAlias, 
						 elementSets, bindVals, cswReq.getScopedNSList(), 
						 query.getIndexViewJoin(), query.getIndexInfo(), cswReq);
          if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause != null) {
          		  qryStr = " select t.recordId from " + typeTableName +" t " + viewFrom + " where " + 
                      " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    				  " t " + viewFrom + collFrom +   whereClause + 
   					 " ) " + orderClause;
                                
		 	}  else if(query.getSpatialCollInfo(query.getTypeName()) != null && orderClause == null) {
          	qryStr = " select t.recordId from " + typeTableName + " t " +" where " + 
                  " t.rowId in (select distinct(t.rowId) from " + typeTableName + 
    				  " t " + viewFrom + collFrom + whereClause + " ) ";
			} else if(query.getSpatialCollInfo(query.getTypeName()) == null) {
          	//No join when there is no aggregations
				 if(orderClause != null) {
					  
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					     
											whereClause +  orderClause;
						  					 
				 }else {
						 
						qryStr 	= " select t.recordId from " + typeTableName +" t " + viewFrom + 					   
										 whereClause;
						  
					}
      		}      
					
			logger.finest("qryStr : " + qryStr);
			
			// Run the query on DB and get the list

			try {
				del = (OraclePreparedStatement)dbConn.prepareStatement(qryStr);
				bindInputParams(dbConn, del, bindVals);
				logger.finest("DB Command: " + qryStr);
				WSProperties.logBindParams(logger, bindVals);

				dbResultSet = (OracleResultSet)del.executeQuery();

				reqId = generateRequestId();

				// Convert the above output to array of xmlDoc objects to be
				// cached, type and time			
				populateResultSet(reqId, rsCache, 
					dbResultSet, cswCMgr, typeName, 0);

			} finally {
				if(dbResultSet != null)
					dbResultSet.close();
				if(del != null)
					del.close();

          Util.WLSClearStatement(dbConn,
               qryStr, true);
			}

			((GetRecordsRequest)cswReq.getRequest()).setRequestId(reqId);

			results		= (ArrayList)(ArrayList)rsCache.getResultSetCache().get(reqId);
			resultTypes	= (ArrayList)(ArrayList)rsCache.getResultSetTypeInfoCache().get(reqId);

			if(results != null && results.size()!=0)
				qryStat = CSWConstants.COMPLETE;
			else
				qryStat = CSWConstants.NONE;

			grResp.setRequestId(reqId);
			grResp.setSearchStatus(qryStat);

			// For result types other than hits and results, the query still runs and is cached,
			// but both counts are reported as 0.
			int totNumRec	= 0;
			int numRecRet	= 0;

            grResp.setNumberOfRecordsMatched(totNumRec);
			grResp.setNumberOfRecordsReturned(numRecRet);

			}
			} finally {
			   // Paired with readerDataLock above.
			   cswReq.getCSWCacheManager().readerDataUnLock(typeName);
			}
		} catch (DataException e) 
		   {
            throwCSWException(cswReq, "CSW-1003", null);
		   }
		catch (SQLException e)
		   {
			throwCSWException(cswReq, "CSW-1004", null);
		   }
		return;
	}
	
	/**
	 * Default expiry -1 means any non-zero value, so the entry expires EXPIRY_TIME minutes from
	 * now.
	 */
	static void populateResultSet(String reqId, CSWResultSetCache rsCache, 
		  OracleResultSet dbResultSet, CSWCacheManager cswCMgr, String typeName) throws SQLException 
	{
		populateResultSet( reqId, rsCache, dbResultSet, cswCMgr, typeName, -1 );
	}
	
	/**
	 * Caches, under reqId, a deep copy of each matched record and its record type. The two lists
	 * stay index-aligned in result-set order; expiry 0 makes the entry expire at once.
	 */
	static void populateResultSet(String reqId, CSWResultSetCache rsCache, 
		  OracleResultSet dbResultSet, CSWCacheManager cswCMgr, String typeName, int expiry) throws SQLException 
	{

		logger.finest("Inside populateResultSet ");

		ArrayList xmlDocList = new ArrayList();
		ArrayList resultTypes = new ArrayList();

		while(dbResultSet.next()) {
			// Column 1 of each row is the record id selected by the generated query.
			String recordId = dbResultSet.getString(1);
			XMLDocument xmlDoc = new XMLDocument();

			String dataPointer=(String)((Hashtable)cswCMgr.getTypeInfo().get(typeName)).get(
				CSWConstants.DATAPOINTER);

			XMLDocument tmpDoc = (XMLDocument)((Hashtable)cswCMgr.getRecordInfo().get(dataPointer)).get(recordId);

		    String recType = (String)((Hashtable)cswCMgr.getRecordTypeInfo().get(dataPointer)).get(recordId);

			// A record id missing from the record cache still adds an empty document and its type.
			// This keeps both lists the same length as the result set.
			if(tmpDoc != null)
				xmlDoc.appendChild(xmlDoc.importNode((XMLElement)tmpDoc.getDocumentElement(),true));

			xmlDocList.add(xmlDoc);
			resultTypes.add(recType);
			logger.finest("Inside populateResultSet : " + xmlDocList.size());
		}
		logger.finest("requestId : " + reqId);
		
		Hashtable cacheList 	= (Hashtable)rsCache.getResultSetCache();
		Hashtable cacheTypeInfoList = (Hashtable)rsCache.getResultSetTypeInfoCache();

		cacheList.put(reqId, xmlDocList);
		cacheTypeInfoList.put(reqId, resultTypes);

		// The expiry time is kept in UTC.
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		gcal.setTime(now);
		// an expiry of 0 keeps the current time as expiry time
		if (expiry != 0 ){
		gcal.add(Calendar.MINUTE,CSWConstants.EXPIRY_TIME);}
		rsCache.getResultSetExpiryCache().put(reqId, gcal );

	}

  /**
   * Executes the query and populates the result
   */
  static void processQuery(Query query, CSWResult result, Connection conn, CSWRequest cswReq) throws CSWException {
    try {
      GetRecordsResponse getRecordsResp = (GetRecordsResponse)result.getResult();
      CSWCacheManager cacheMgr = cswReq.getCSWCacheManager();
      CSWResultSetCache resultSetCache = cswReq.getCSWResultSetCache();
      ArrayList resultAttrList = ((GetRecordsRequest)cswReq.getRequest()).getRootAttrs();

      // get the typeNames from the query; only a single type is supported
      ArrayList typeNames = query.getTypeNames();
      // An empty type list leaves the response untouched. Only a single type name is accepted, and
      // more than one raises CSW-1023.
      if (typeNames.size() <= 0) {
        // if there is no type, nothing to process
        return;
      }
      else if (typeNames.size() > 1) {
        throwCSWException(cswReq, "CSW-1023", null);
        return;
      }
      String typeName = (String)typeNames.get(0);
      logger.finest("typeName : "+typeName);
      String esName = query.getElementSetName();
      Hashtable typeInfo = (Hashtable)cacheMgr.getTypeInfo().get(typeName);

      // map the record type id to the namespace segment of the type name
      if (getNsUrlSegment(typeName) != null && 
          !getNsUrlSegment(typeName).equals(CSWConstants.NULL)) {
        // The record type id is stored under its decimal string form, so id 3 becomes key "3",
        // mapped to the namespace segment of the type name.
        Integer typeId = (Integer)typeInfo.get(CSWConstants.RECORDTYPEID);
        result.getTypeHt().put(""+typeId.intValue(),getNsUrlSegment(typeName));
      }


      // The data pointer is spliced into the SQL text as a table name, and a table name cannot be
      // a bind variable. checkSQLName therefore checks it as a SQL name of at most ObjNameMaxLen
      // characters before any statement is built.
      String dptr = 
         oracle.spatial.util.Util.checkSQLName((String)typeInfo.get(CSWConstants.DATAPOINTER),
                                      CacheConstants.ObjNameMaxLen);

      Document xsltPattern = null;
      String xsl = null;

      // figure out which of the xsl templates is specified by
      // elementsetname (brief, summary)
      if (esName != null) {
         // Only BRIEF and SUMMARY select a stylesheet. Any other element set name sets a null
         // template. A null element set name leaves the query's template as it was.
         if (esName.equals(CSWConstants.BRIEF)) {
            xsltPattern = (Document)typeInfo.get(CSWConstants.BRIEFXSLPATTERN);

            if (xsltPattern != null) {
               // The stylesheet is printed as UTF-8 bytes. toString() decodes them with the
               // platform default charset.
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               ((XMLDocument)xsltPattern).print(os, "UTF-8");
               os.close();
               xsl = os.toString();
            }
         }
         else if (esName.equals(CSWConstants.SUMMARY)) {
            xsltPattern = (Document)typeInfo.get(CSWConstants.SUMMARYXSLPATTERN);

            if (xsltPattern != null) {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               ((XMLDocument)xsltPattern).print(os, "UTF-8");
               os.close();
               xsl = os.toString();
            }
         }

         query.setXSLTemplate(xsl);
      }

      // answer from the cached result set while the request id has not expired
      if (((GetRecordsRequest)cswReq.getRequest()).getRequestId() != null && 
          !hasExpired(((GetRecordsRequest)cswReq.getRequest()).getRequestId(), cswReq)) {
         // A live request id is answered from the result set cache without touching the database.
         // RESULTS returns a page. HITS or a null result type reports only the match count. Any
         // other result type reports 0 matched and 0 returned.
         String resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
         String requestId =  ((GetRecordsRequest)cswReq.getRequest()).getRequestId();
         ArrayList resultSet = (ArrayList)
                   (ArrayList)resultSetCache.getResultSetCache().get(requestId);
         ArrayList typeInfoList = (ArrayList)
                   (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);

         logger.finest("resultType : "+resultType);

         // A null result type falls to the else branch, which counts the cached records and
         // returns none.
         if (resultType != null && !resultType.equals(CSWConstants.HITS)) {
            if (resultType.equals(CSWConstants.RESULTS)) {

               String searchStatus = (String)null;
   
               // An absent or empty cached list gives status NONE, and any records give COMPLETE.
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
               
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int startPosition = 
                     ((GetRecordsRequest)(cswReq.getRequest())).getStartPosition();
               int maxRecords = ((GetRecordsRequest)(cswReq.getRequest())).getMaxRecords();

               // -1 means the request gave no value. The defaults are position 1 and 10 records.
               if (startPosition == -1) startPosition = 1;
               if (maxRecords == -1) maxRecords = 10;
      
               // startPosition is 1-based, so record i sits at index i-1. Positions past the end
               // are skipped. For example, start 11, max 10 and 15 matched adds records 11 to 15.
               // A start of 0 or below adds nothing but still reports counts.
               if (startPosition > 0) {
                  for (int i=startPosition; i<startPosition+maxRecords; i++) {
                     if (i <= resultSet.size()) {
                        getRecordsResp.addQueryResults((XMLDocument)resultSet.get(i-1));
                        getRecordsResp.addQueryResultTypes((String)typeInfoList.get(i-1));
                     }
                  }
               }
        
               // numReturned is the number of records on this page. For example, start 3 and
               // maxRecords 2 with 3 matched reports 1.
               int numMatched = resultSet.size();
               int numReturned = getRecordsResp.getQueryResults().size();
               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
               GregorianCalendar expiryTime = 
                     (GregorianCalendar)resultSetCache.getResultSetExpiryCache().get(requestId); 
               if (expiryTime != null) {
                  getRecordsResp.setExpiryTime(getIsoDate(expiryTime));
               }
               // nextRecord is startPosition + maxRecords while a record stands at that position.
               // Otherwise it is 0, meaning no further page.
               // For example, start 1, max 10 and 25 or 11 matched gives 11; 10 matched gives 0.
               if (startPosition + maxRecords <= resultSet.size()) 
                  getRecordsResp.setNextRecord(startPosition + maxRecords);
               else
                  getRecordsResp.setNextRecord(0);
      
               getRecordsResp.setElementSetName(query.getElementSetName());
               // The record schema comes from the namespace segment of the first type name, which
               // is the only one allowed.
               getRecordsResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
            }
            else {
               getRecordsResp.setNumberOfRecordsMatched(0);
               getRecordsResp.setNumberOfRecordsReturned(0);
            }
         }
         else {
            getRecordsResp.setNumberOfRecordsMatched(resultSet.size());
            getRecordsResp.setNumberOfRecordsReturned(0);
         }

         return;
      } 

      // The data pointer is also the key into the record info cache. When the cache has an entry
      // for it, the query is answered by processQueryFromCache instead of SQL.
      String record = (String)((Hashtable)
                         cacheMgr.getTypeInfo().get(typeName)).get(CSWConstants.DATAPOINTER);

      // generate the SQL query, and populate the result set
      // if no record info is cached for the data pointer, run the db query
      if (cacheMgr.getRecordInfo().get(record) == null) {
         // The three branches below build the same SQL. They differ in how results are cached and
         // which counts are reported: RESULTS pages, HITS or null counts, and any other type
         // reports zeros.
         String resultType = ((GetRecordsRequest)cswReq.getRequest()).getResultType();
         logger.finest("resultType : "+resultType);

         if (resultType != null && !resultType.equals(CSWConstants.HITS)) {
            if (resultType.equals(CSWConstants.RESULTS)) {

               String sqlQuery = (String)null;

               String xmlTabClause = "";
               // join the index view when required
               if (query.getIndexViewJoin()) {
                  xmlTabClause += " , ";
                  // build the table clause
                  xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                         query.getIndexInfo()); 
                  xmlTabClause += " v ";
               }
   
               String spationCollTabClause = "";
               if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
                  spationCollTabClause += " , "; 
                  spationCollTabClause += 
                    query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
               }
   
               // generate the where clause
               Node filter = query.getFilter();
   
               // filterAttrs is filled by the where and order generators and then handed to
               // bindInputParams. The generation order here is the order in which the values reach
               // the statement.
               ArrayList filterAttrs = new ArrayList();
               String whereClauseStr = "";
               if (filter != null) {
                  whereClauseStr =
                        generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                            cswReq, query.getIndexViewJoin(), 
                                            query.getIndexInfo(), query.getSpatialCollInfo()); 
               }
               // " where " is added only when the filter produced text. A missing filter or an
               // empty clause leaves the query unfiltered.
               if (whereClauseStr != null && !whereClauseStr.equals("")) 
                  whereClauseStr = " where " + whereClauseStr;
   
               String orderClauseStr = 
                     generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                         filterAttrs, cswReq.getScopedNSList(),
                                         query.getIndexViewJoin(), 
                                         query.getIndexInfo(), cswReq); 
      
               // with spatial collection info the filter goes into a sub-query
               // on rowId, and any order clause is applied to the outer query
               if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr != null) {
                  // With spatial collection info, the joins run inside an IN sub-query on distinct
                  // t.rowId, so a record matched by several joined rows comes back once. The outer
                  // query joins the index view again only here, because the order clause is
                  // applied to the outer query.
                  sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) " + orderClauseStr;
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr == null) {
                  // Without an order clause the outer query reads t alone. The index view and
                  // collection joins appear only in the sub-query.
                  sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) ";
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
                  if (orderClauseStr != null) {
                     sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr + orderClauseStr; 
                  }
                  else {
                     sqlQuery = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr;
                  }
               }
               logger.finest("qryStr : "+sqlQuery);
               OraclePreparedStatement stmt = null;
               OracleResultSet rs = null;
               String requestId;
   
               try {
                  // Values reach the statement only through bind parameters, and only the checked
                  // table name and generated clauses are concatenated.
                  stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQuery);
                  bindInputParams(conn, stmt, (ArrayList)filterAttrs);
                  logger.finest("DB Command: " + sqlQuery);
                  WSProperties.logBindParams(logger, filterAttrs);
                  rs = (OracleResultSet)stmt.executeQuery(); 
   
                  // get the request id
                  requestId = generateRequestId();
                  populateResultSet(requestId, resultSetCache, rs); 
               }
               finally {
                  if (rs != null) rs.close();
                  if (stmt != null) stmt.close();
                  Util.WLSClearStatement(conn, sqlQuery, true);
               }
      
               // remember the new request id in the request
               ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);
      
               // The response is built from the lists just cached, not from the closed result set.
               ArrayList resultSet = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetCache().get(requestId);
               ArrayList typeInfoList = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);
      
               String searchStatus = (String)null;
   
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
               
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int startPosition = 
                     ((GetRecordsRequest)(cswReq.getRequest())).getStartPosition();
               int maxRecords = ((GetRecordsRequest)(cswReq.getRequest())).getMaxRecords();

               if (startPosition == -1) startPosition = 1;
               if (maxRecords == -1) maxRecords = 10;
      
               if (startPosition > 0) {
                  for (int i=startPosition; i<startPosition+maxRecords; i++) {
                     if (i <= resultSet.size()) {
                        getRecordsResp.addQueryResults((XMLDocument)resultSet.get(i-1));
                        getRecordsResp.addQueryResultTypes((String)typeInfoList.get(i-1));
                     }
                  }
               }
        
               int numMatched = resultSet.size();
               int numReturned = getRecordsResp.getQueryResults().size();
               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
               GregorianCalendar expiryTime = 
                     (GregorianCalendar)resultSetCache.getResultSetExpiryCache().get(requestId); 
               if (expiryTime != null) {
                  getRecordsResp.setExpiryTime(getIsoDate(expiryTime));
               }
               if (startPosition + maxRecords <= resultSet.size()) 
                  getRecordsResp.setNextRecord(startPosition + maxRecords);
               else
                  getRecordsResp.setNextRecord(0);
      
               getRecordsResp.setElementSetName(query.getElementSetName());
               getRecordsResp.setRecordSchema(getNsUrlSegment(query.getTypeName(0)));
            }
            else {
               // A result type that is neither HITS nor RESULTS still runs and caches the query,
               // but reports 0 matched and 0 returned.
               String sqlQueryFull = (String)null;

               String xmlTabClause = "";
               // join the index view when required
               if (query.getIndexViewJoin()) {
                  xmlTabClause += " , ";
                  // build the table clause
                  xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                         query.getIndexInfo()); 
                  xmlTabClause += " v ";
               }
   
               String spationCollTabClause = "";
               if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
                  spationCollTabClause += " , "; 
                  spationCollTabClause += 
                    query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
               }
   
               // generate the where clause
               Node filter = query.getFilter();
   
               ArrayList filterAttrs = new ArrayList();
               String whereClauseStr = "";
               if (filter != null) {
                  whereClauseStr =
                        generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                            cswReq, query.getIndexViewJoin(), 
                                            query.getIndexInfo(), query.getSpatialCollInfo()); 
               }
               if (whereClauseStr != null && !whereClauseStr.equals("")) 
                  whereClauseStr = " where " + whereClauseStr;
   
               String orderClauseStr = 
                     generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                         filterAttrs, cswReq.getScopedNSList(),
                                         query.getIndexViewJoin(), 
                                         query.getIndexInfo(), cswReq); 
      
               // with spatial collection info the filter goes into a sub-query
               // on rowId, and any order clause is applied to the outer query
               if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr != null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) " + orderClauseStr;
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                   orderClauseStr == null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " +
                         " where " +
                         " t.rowId in (select distinct(t.rowId) from "
                         + dptr + " t " + xmlTabClause + spationCollTabClause +
                         whereClauseStr + " ) ";
               }
               else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
                  if (orderClauseStr != null) {
                     sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr + orderClauseStr; 
                  }
                  else {
                     sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                         + dptr +
                         " t " + xmlTabClause +
                         whereClauseStr;
                  }
               }
               logger.finest("qryStr : "+sqlQueryFull);
               OraclePreparedStatement stmt = null;
               OracleResultSet rs = null;
               String requestId;
   
               try {
                  stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQueryFull);
                  bindInputParams(conn, stmt, (ArrayList)filterAttrs);
                  logger.finest("DB Command: " + sqlQueryFull);
                  WSProperties.logBindParams(logger, filterAttrs);
                  rs = (OracleResultSet)stmt.executeQuery(); 
   
                  // get the request id
                  requestId = generateRequestId();
                  // Unlike the RESULTS branch, the hits and other branches cache with the
                  // four-argument populateResultSet, passing 0.
                  populateResultSet(requestId, resultSetCache, rs, 0); 
               }
               finally {
                  if (rs != null) rs.close();
                  if (stmt != null) stmt.close();
                  Util.WLSClearStatement(conn, sqlQueryFull, true);
               }

               // remember the new request id in the request
               ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);

               ArrayList resultSet = (ArrayList)
                           (ArrayList)resultSetCache.getResultSetCache().get(requestId);
               ArrayList typeInfoList = (ArrayList)
                           (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);

               String searchStatus = (String)null;
   
               if (resultSet == null || resultSet.size() == 0) 
                  searchStatus = CSWConstants.NONE;
               else
                  searchStatus = CSWConstants.COMPLETE;
      
               getRecordsResp.setRequestId(requestId);
               getRecordsResp.setSearchStatus(searchStatus);
      
               int numMatched = 0;
               int numReturned = 0;

               getRecordsResp.setNumberOfRecordsMatched(numMatched);
               getRecordsResp.setNumberOfRecordsReturned(numReturned);
            }
         }
         else {
            // A HITS or null result type runs and caches the query, reports how many rows matched,
            // and returns no records.
            String sqlQueryFull = (String)null;

            String xmlTabClause = "";
            // join the index view when required
            if (query.getIndexViewJoin()) {
               xmlTabClause += " , ";
               // build the table clause
               xmlTabClause += generateXMLTableClause(typeName, cswReq.getCSWCacheManager(), 
                                                      query.getIndexInfo()); 
               xmlTabClause += " v ";
            }

            String spationCollTabClause = "";
            if ( query.getSpatialCollInfo(query.getTypeName()) != null) {
               spationCollTabClause += " , "; 
               spationCollTabClause += 
                 query.getSpatialCollInfo(query.getTypeName()).generateCSWFromClauseSegment();
            }

            // generate the where clause
            Node filter = query.getFilter();

            ArrayList filterAttrs = new ArrayList();
            String whereClauseStr = "";
            if (filter != null) {
               whereClauseStr =
                     generateWhereClause(conn, filter, typeName, "t", resultAttrList, filterAttrs, 
                                         cswReq, query.getIndexViewJoin(), 
                                         query.getIndexInfo(), query.getSpatialCollInfo()); 
            }
            if (whereClauseStr != null && !whereClauseStr.equals("")) 
               whereClauseStr = " where " + whereClauseStr;

            String orderClauseStr = 
                  generateOrderClause(conn, query, typeName, "t", resultAttrList, 
                                      filterAttrs, cswReq.getScopedNSList(),
                                      query.getIndexViewJoin(), 
                                      query.getIndexInfo(), cswReq); 
      
            // with spatial collection info the filter goes into a sub-query
            // on rowId, and any order clause is applied to the outer query
            if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                orderClauseStr != null) {
               sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      " where " +
                      " t.rowId in (select distinct(t.rowId) from "
                      + dptr + " t " + xmlTabClause + spationCollTabClause +
                      whereClauseStr + " ) " + orderClauseStr;
            }
            else if (query.getSpatialCollInfo(query.getTypeName()) != null && 
                orderClauseStr == null) {
               sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " +
                      " where " +
                      " t.rowId in (select distinct(t.rowId) from "
                      + dptr + " t " + xmlTabClause + spationCollTabClause +
                      whereClauseStr + " ) ";
            }
            else if (query.getSpatialCollInfo(query.getTypeName()) == null) {
               if (orderClauseStr != null) {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      whereClauseStr + orderClauseStr; 
               }
               else {
                  sqlQueryFull = " select t.datacol, t.type, t.recordId from "
                      + dptr +
                      " t " + xmlTabClause +
                      whereClauseStr;
               }
            }
            logger.finest("qryStr : "+sqlQueryFull);
            OraclePreparedStatement stmt = null;
            OracleResultSet rs = null;
            String requestId;

            try {
               stmt = (OraclePreparedStatement)conn.prepareStatement(sqlQueryFull);
               bindInputParams(conn, stmt, (ArrayList)filterAttrs);
               logger.finest("DB Command: " + sqlQueryFull);
               WSProperties.logBindParams(logger, filterAttrs);
               rs = (OracleResultSet)stmt.executeQuery(); 

               // get the request id
               requestId = generateRequestId();
               populateResultSet(requestId, resultSetCache, rs, 0); 
            }
            finally {
               if (rs != null) rs.close();
               if (stmt != null) stmt.close();
               Util.WLSClearStatement(conn, sqlQueryFull, true);
            }

            // remember the new request id in the request
            ((GetRecordsRequest)cswReq.getRequest()).setRequestId(requestId);
      
            ArrayList resultSet = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetCache().get(requestId);
            ArrayList typeInfoList = (ArrayList)
                         (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(requestId);
      
            String searchStatus = (String)null;

            if (resultSet == null || resultSet.size() == 0) 
               searchStatus = CSWConstants.NONE;
            else
               searchStatus = CSWConstants.COMPLETE;
      
            getRecordsResp.setRequestId(requestId);
            getRecordsResp.setSearchStatus(searchStatus);
   
            int numMatched = resultSet.size();
            int numReturned = 0;

            getRecordsResp.setNumberOfRecordsMatched(numMatched);
            getRecordsResp.setNumberOfRecordsReturned(numReturned);

         }
      }
      else {
         processQueryFromCache(query, result, conn, cswReq);
      }
      return;
    } catch (DataException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1003", null);
      return;
    } catch (SQLException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1004", null);
      return;
    } catch (IOException e) {
      logger.error(e);
      throwCSWException(cswReq, "CSW-1011", null);
      return;
    }
  }

  /**
   * Looks up one record by id. Record types are tried in hash-table order until one yields the
   * record, either from the record cache or from that type's table. If no type holds the id, the
   * response is left without a query result. A SQLException is reported as CSW-1004 and an
   * IOException as CSW-1011.
   */
  static void processQueryById(CSWResult result,
                               Connection connection,
                               CSWRequest request) throws CSWException {
    try {
      boolean foundRecord = false;
      String elementSetName = null;

      GetRecordByIdResponse getByIdResponse =
        (GetRecordByIdResponse)result.getResult();
   
      GetRecordByIdRequest getByIdRequest = 
        (GetRecordByIdRequest)request.getRequest();

      String id = getByIdRequest.getId();
      String sql = null; 
      String xslTemplate = null;
      CSWCacheManager cswCacheManager = request.getCSWCacheManager();
      Enumeration types = cswCacheManager.getTypeInfo().keys();
      // Search the record types until the record is found
      while ((types.hasMoreElements() == true) && 
               (foundRecord == false)) {
        String id2 = (String)types.nextElement();
        Hashtable typeInfoHt = (Hashtable)cswCacheManager.getTypeInfo().get(id2);
        
        // Maps the numeric record type id, as a string, to its namespace segment. A null segment
        // or one equal to CSWConstants.NULL adds no entry.
        if(!((getNsUrlSegment(id2) == null) ||
            getNsUrlSegment(id2).equals(CSWConstants.NULL))) {
          Integer idInt = (Integer)typeInfoHt.get(CSWConstants.RECORDTYPEID);
          result.getTypeHt().put(idInt.intValue() +"",
                                 getNsUrlSegment(id2));
        }
        // Get the element Set name
        elementSetName = getByIdRequest.getElementSetName();
        // Get the XSL Template based on the BRIEF, SUMMARY or full
        xslTemplate = null;
        // Cleared on every pass so the template of a type tried earlier cannot leak into this one.
        // Any element set name other than BRIEF or SUMMARY, or none at all, leaves it null.
        getByIdRequest.setXSLTemplate(null);
        if (elementSetName != null) {
          if (elementSetName.equals(CSWConstants.BRIEF) ) {
            Document node = 
              (Document)typeInfoHt.get(CSWConstants.BRIEFXSLPATTERN);
            if (node != null) {
              ByteArrayOutputStream baos =  new ByteArrayOutputStream();
              ((XMLDocument)node).print(baos, "UTF-8");
              baos.close();
              xslTemplate = baos.toString();
            }
          }
          else if (elementSetName.equals(CSWConstants.SUMMARY)) {
            Document node = (Document)typeInfoHt.get(CSWConstants.SUMMARYXSLPATTERN);
            if (node != null) {
              ByteArrayOutputStream baos =  new ByteArrayOutputStream();
              ((XMLDocument)node).print(baos, "UTF-8");
              baos.close();
              xslTemplate = baos.toString(); 
            }
          }
        }
        getByIdRequest.setXSLTemplate(xslTemplate);
        // Now check the recordinfo in the cache
        String dataPointer = (String)((Hashtable)cswCacheManager.getTypeInfo().get(id2)).get(CSWConstants.DATAPOINTER);
        // Record types whose data pointer has a cache entry are answered from memory. A cache hit
        // returns at once, and the database is not queried.
        if (cswCacheManager.getRecordInfo().get(dataPointer) != null) {
          // Now go to cache
          XMLDocument document = new XMLDocument();
          XMLDocument organization = (XMLDocument)((Hashtable)cswCacheManager.getRecordInfo().get(dataPointer)).get(id);
          String recordType = (String)((Hashtable)cswCacheManager.getRecordTypeInfo().get(dataPointer)).get(id);
          // found the object
          if (organization != null) {
            XMLElement root = (XMLElement)organization.getDocumentElement();
            // The cached root is imported, so the response holds a copy rather than the cached
            // node itself.
            document.appendChild(document.importNode(root, true));
            getByIdResponse.setQueryResult(document);
            // Set the query result type
            getByIdResponse.setQueryResultType(recordType);
            return;
          }
        }
        // Now go with Oracle Database
        // Retrieve the tableName of the record type
        String tableName = (String)typeInfoHt.get(CSWConstants.DATAPOINTER);
        // The table name is concatenated into the SQL text, so it is checked first; only the
        // record id goes in as a bind value.
        tableName = oracle.spatial.util.Util.checkSQLName(tableName, CacheConstants.ObjNameMaxLen);
        String selectPart = 
        " select t.datacol, t.type, t.recordId from " + tableName + " t ";

        String whereClause = null;
        whereClause = " where t.recordid = ? ";
        sql = selectPart + whereClause;
        logger.finest("qryStr : " + sql);
        OraclePreparedStatement sqlStatement = null;
        OracleResultSet rset = null;
        try {
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(sql);
          sqlStatement.setString(1,id);
          logger.finest("DB Command: "  + sql);
          logger.finest("Parameter 1 : "  + id);
          rset = (OracleResultSet)sqlStatement.executeQuery();
          // Only the first matching row is used. Setting foundRecord ends the outer loop after
          // this pass.
          if (rset.next() == true) {
            foundRecord = true;
            XMLType xmlTable = (XMLType)XMLType.createXML(rset.getOPAQUE(1));
            String recordType = rset.getString(2);
            // Set the query result
            getByIdResponse.setQueryResult((XMLDocument) xmlTable.getDocument());
            // Set the query result type
            getByIdResponse.setQueryResultType(recordType);
          }
        } finally {
          if (rset != null) {
            rset.close();
          }
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          // Called for every statement built in this class, after it has been closed.
          Util.WLSClearStatement(connection, sql, true);
        }
      } 
    } catch (SQLException e) {
      throwCSWException(request, "CSW-1004", null);
    } catch (IOException e) {
      throwCSWException(request, "CSW-1011",
                                 null);
    }
  }

  // General Update operation
  static void processUpdate(Connection connection,
                            UpdateRequest updateRequest,  
                            CSWRequest request,
                            CSWResult result,
                            ArrayList indexInfoList)
                             throws CSWException {

    TransactionResponse transactionResponse =
      (TransactionResponse)result.getResult();
    if (updateRequest.getUpdateObject() != null) {
      // Process the update object node
      processUpdateObjectNode(connection,
                              updateRequest, request,
                              result, indexInfoList);
    } else {
      // Process the update object attributes
      processUpdateAttrs(connection,
                         updateRequest, request,
                         result, indexInfoList);
    }
  }
  // Deal with Node Update operation
  static void processUpdateObjectNode(Connection connection,
                                      UpdateRequest updateRequest, 
                                      CSWRequest request,
                                      CSWResult result,
                                      ArrayList indexInfoList)
                                      throws CSWException {
    Node updateObjectNode = updateRequest.getUpdateObject();
    String localName = updateObjectNode.getLocalName();
    String nsUri = updateObjectNode.getNamespaceURI();
    TransactionResponse transactionResponse =
        (TransactionResponse)result.getResult();

    // Type info is keyed by namespace URI, NS_SEP and local name. A type with no entry in the
    // record cache takes the non-cached path.
    String dataPointer = (String)((Hashtable)request.getCSWCacheManager().getTypeInfo().get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.DATAPOINTER);
               
    if (request.getCSWCacheManager().getRecordInfo().get(dataPointer) == null) {
      processUpdateObjectNodeNonCached(connection, updateRequest,
                                       request, result, indexInfoList); 
    } else {
      processUpdateObjectNodeCached(connection, updateRequest, request,
                                    result, indexInfoList); 
    }
  }
  /**
   * Replaces the data column of every row matched by the filter, or of every row when there is no
   * filter. Each row is then re-read and passed to processUpdateForRow. All failures set the
   * status to false and are reported as CSW-1019.
   */
  static void processUpdateObjectNodeNonCached(Connection connection,
                                      UpdateRequest updateRequest, 
                                      CSWRequest request,
                                      CSWResult result,
                                      ArrayList indexInfoList)
                                      throws CSWException {  
    String deleteStr = null;
    Object[] carray = null;
    TransactionResponse transactionResponse =
      (TransactionResponse)result.getResult();
    try {
      Node updateObjectNode = updateRequest.getUpdateObject();
      // Map the element name to its record type
      String recordType = (String)request.getCSWCacheManager().getMapTypeNameMap().
                    get(updateObjectNode.getNamespaceURI() + CacheConstants.NS_SEP +
                        updateObjectNode.getLocalName());
      updateRequest.getHandle(); 
      ((TransactionRequest)request.getRequest()).getVerboseResponse();
      ((TransactionRequest)request.getRequest()).getRequestId();
      Hashtable typeInfoHt =
         (Hashtable)request.getCSWCacheManager().getTypeInfo();
      // Construct the new XMLDocument holding the transformed update object
      XMLDocument docNew = new XMLDocument();
      // The root is transformed before it is serialized, so the stored document is the transformed
      // one and not the raw request node.
      Node root = transformRootNode(updateObjectNode, request);
      docNew.appendChild(docNew.importNode(root, true));

      StringWriter sw = new StringWriter();
      docNew.print(new PrintWriter(sw));
      XMLType newXMLDoc = new XMLType(connection, sw.toString());
      String localName = root.getLocalName();
      String nsUri = root.getNamespaceURI();
      String tableName = (String)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.DATAPOINTER);
      ArrayList idPathLists = (ArrayList)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.IDPATHS);
      ArrayList schemSpaseCols = (ArrayList)((Hashtable)typeInfoHt.get(nsUri + CacheConstants.NS_SEP + localName)).get(CSWConstants.SPATIALCOLS);
      ArrayList rootAttrs = ((TransactionRequest)request.getRequest()).getRootAttrs();
      // One flag character (and one empty value) per generic spatial collection path
      String collFlags = null;
      String collFlags2 = null;
      ArrayList collValues = new ArrayList();
      // One "1" per generic spatial collection path, with a matching null value. For example,
      // three paths give "111" and three nulls. The flags stay null when the type has no such
      // paths.
      if (request.getCSWCacheManager().getGenericSpatialCollPathList(nsUri +
          CacheConstants.NS_SEP + localName) != null) {
        ArrayList collPathList = 
           request.getCSWCacheManager().getGenericSpatialCollPathList(nsUri + CacheConstants.NS_SEP +
                                                                      localName);
        collFlags = "";
        collFlags2 = "";
        for (int i = 0; i < collPathList.size(); i++) {
          collFlags = collFlags + "1";
          collFlags2 = collFlags2 + "1";
          collValues.add(null);
        }
      }
      // One flag character per spatial column of the record type
      String recordSpatialFlags = null;
      if (request.getCSWCacheManager().getRecordTypeSpatialColInfo(nsUri + 
          CacheConstants.NS_SEP + localName) != null) {
        ArrayList recordTypeSpatialCols = 
          request.getCSWCacheManager().getRecordTypeSpatialColInfo(nsUri + CacheConstants.NS_SEP + localName);
        recordSpatialFlags = "";
        for (int i = 0; i < recordTypeSpatialCols.size(); i++) {
          recordSpatialFlags = recordSpatialFlags + "1";
        }
      }
      // Bind order must follow the placeholder order: the document first, then the type when one
      // is given, then the id values that processWhereClause appends.
      ArrayList bindStrings = new ArrayList();
      CacheItem item = new CacheItem();
      item.setContent(newXMLDoc);
      item.setType(CacheConstants.XML_TYPE);
      bindStrings.add(item);
      // Update all the objects of the record type
      String updateStr = " update " + tableName + " t set t.dataCol = ?,";
      if (recordType == null) {
        updateStr = updateStr + " t.type = null,";
      } else {
        updateStr = updateStr + " t.type = ?,";
        CacheItem item1 = new CacheItem();
        item1.setContent(recordType);
        item1.setType(java.sql.Types.VARCHAR);
        bindStrings.add(item1);
      }
      // Remove the trailing comma
      updateStr = updateStr.substring(0, updateStr.length() - 1);
      ArrayList whereBindStrings = new ArrayList();
      String whereStr = generateWhereClause(connection, updateRequest.getFilter(),
                          nsUri + CacheConstants.NS_SEP + localName, "t", rootAttrs,
                          whereBindStrings, request, updateRequest.getIndexViewJoin(),
                          updateRequest.getIndexInfo(), updateRequest.getSpatialCollInfo());
      if ((whereStr != null) && (!whereStr.equals(""))) {
        // Resolve the filter to the matching record ids
        if (updateRequest.getIndexViewJoin() == false) {
          // The FROM clause grows by the index view, the spatial collection segment, or both. The
          // id query is always against alias t.
          if (updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName) == null) {
            carray = processWhereClause("select distinct(t.recordId) from " + tableName +
                                        "  t where " + whereStr,
                                        connection, whereBindStrings, request, bindStrings);
          } else {
            carray = processWhereClause("select distinct(t.recordId) from " + tableName + "  t,  " +
                                        updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName).
                                          generateCSWFromClauseSegment() +
                                        " where " + whereStr,
                                        connection, whereBindStrings, request, bindStrings);
          }
        } else if (updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName) == null) {
          carray = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  " +
                                      generateXMLTableClause(nsUri + CacheConstants.NS_SEP + localName,
                                                             request.getCSWCacheManager(),
                                                             updateRequest.getIndexInfo()) +
                                      " v where " + whereStr,
                                      connection, whereBindStrings, request, bindStrings);
        } else {
          carray = processWhereClause(" select distinct(t.recordId) from " + tableName + "  t,  " +
                                      generateXMLTableClause(nsUri + CacheConstants.NS_SEP + localName,
                                                             request.getCSWCacheManager(),
                                                             updateRequest.getIndexInfo()) +
                                      " v, " +
                                      updateRequest.getSpatialCollInfo(nsUri + CacheConstants.NS_SEP + localName).
                                        generateCSWFromClauseSegment() +
                                      " where " + whereStr,
                                      connection, whereBindStrings, request, bindStrings);
        }
        whereStr = (String)carray[0];
        // carray[0] already starts with "where", so it is appended directly.
        updateStr = updateStr + " " + " " + whereStr;
      }
      logger.finest("updateStr : "  + updateStr);
      OraclePreparedStatement sqlStatement = null;
      int updateCount = 0;
      // Runs when there was no filter, which updates every row, or when the filter resolved to at
      // least one id. A filter that matched nothing leaves whereStr empty and skips both
      // statements.
      if ((whereStr == null) || (!whereStr.equals(""))) {
        try {
          // update the rows
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(updateStr);
          bindInputParams(connection,
                          sqlStatement, bindStrings);
          logger.finest("DB Command: "  + updateStr);
          WSProperties.logBindParams(logger, bindStrings);
          sqlStatement.executeUpdate();
        } finally {
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          Util.WLSClearStatement(connection, updateStr, true);
        }
        try {
          // The count reported in the response comes from this delete, not from the update above.
          deleteStr = "delete from mdsys.csw_trg_table_temp$ ";
          sqlStatement = (OraclePreparedStatement)connection.prepareStatement(deleteStr);
          logger.finest("DB Command: " + deleteStr);
          updateCount = sqlStatement.executeUpdate();
        } finally {
          if (sqlStatement != null) {
            sqlStatement.close();
          }
          Util.WLSClearStatement(connection, deleteStr, true);
        }
      }
      // Select all rows whose ids are in the list
      String selectStr;
      if (whereStr != null) {
        selectStr = " select t.recordId, t.datacol, t.type from " + tableName +
          "  t  " + (String)carray[0];
      } else {
        selectStr = " select t.recordId, t.datacol, t.type from " + tableName +
          "  t  ";
      }
      OracleResultSet rset = null;
      try {
        sqlStatement = (OraclePreparedStatement)connection.prepareStatement(selectStr);
        // Binds only the id values in carray[1]; the document and type binds belong to the update
        // alone.
        if (whereStr != null) {
          bindInputParams(connection,
                          sqlStatement, (ArrayList)carray[1]);
        }
        logger.finest("DB Query Command :" + selectStr);
        WSProperties.logBindParams(logger, bindStrings);
        rset = (OracleResultSet)sqlStatement.executeQuery();
        while ((rset.next()) == true) {
          String id = rset.getString(1);
          XMLType xmlTable = XMLType.createXML(rset.getOPAQUE(2));
          String type = null;
          if (rset.getString(3) != null) {
            type =  rset.getString(3);
          } else {
            type = null;
          }
          // Every flag is "1" and both booleans are true, so all spatial columns and collection
          // paths of each row are processed.
          processUpdateForRow(connection,
                              id, nsUri, localName,
                              xmlTable,
                              (XMLDocument)xmlTable.getDocument(),
                              recordSpatialFlags, 
                              collFlags, collFlags2, 
                              true, true, collValues, request,
                              new String[1],
                              type);
        }
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (sqlStatement != null) {
          sqlStatement.close();
        }
        Util.WLSClearStatement(connection, selectStr, true);
      }
      transactionResponse.setStatusSuccess(true);
      transactionResponse.addUpdateCount(updateCount);
    } catch (SQLException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);    
      throwCSWException(request, "CSW-1019", e);
    } catch (IOException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    } catch (XSLException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    } catch (DataException e) {
      logger.error(e);
      transactionResponse.setStatusSuccess(false);
      throwCSWException(request, "CSW-1019", e);
    }
  }
  /**
   * Runs the id query and returns {where string, id list}. When no ids match, it returns {"",
   * null} and insertList is left unchanged. Otherwise the ids' bind items are appended to
   * insertList after the entries already there.
   */
  static Object[] processWhereClause(String qrySrtRD, 
                                     Connection connection,
                                     ArrayList bindStrRD, 
                                     CSWRequest request, 
                                     ArrayList insertList) 
                                     throws SQLException {

    Object[] result = new Object[2];
    ArrayList orders = null;
    orders = genRowIds(qrySrtRD, connection, bindStrRD, request);
    String whereStr = "";
    if ((orders == null) || (orders.size() == 0)) {
      result[0] = "";
      result[1] = null;
      return result;
    }
    if (orders != null) {
      whereStr = whereStr + " where  ";
    } 
    // Below MAX_ROWS, each id gets its own placeholder. For example, three ids give " where
    // t.recordId in ( ?, ?, ?)" and add three VARCHAR items.
    if (orders.size() < CacheConstants.MAX_ROWS) {
      whereStr = whereStr + " t." + "recordId" + " in (";
      for (int i = 0; i < orders.size(); i++) {
        insertList.add((CacheItem)orders.get(i));
        if (i ==0) {
          whereStr = whereStr + " ?";
        } else {
          whereStr = whereStr + ", ?";
        }

      }
      whereStr = whereStr + ")";
    } else {
      // Too many ids for an in list: bind them as one collection
      whereStr = whereStr + " mdsys.sdo_csw_process.isPKColIn(t." + "recordId" + ", ?) = 1 ";
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor(
      "MDSYS.ROWPOINTERLIST", connection);
      Datum da[] = new Datum[orders.size()];
      for (int i = 0; i < orders.size(); i++) {
        da[i] = new CHAR(((CacheItem)orders.get(i)).strVal(), CHAR.DEFAULT_CHARSET);
      }

      ARRAY dnaArray = new ARRAY(ad, connection, da);
      CacheItem item = new CacheItem();
      item.setType(java.sql.Types.ARRAY);
      item.setContent(dnaArray);
      insertList.add(item);
    }
    result[0] = whereStr;
    result[1] = orders;
    return result;
}

  /**
   * Runs sql with insertList as its bind values and returns the first column of each row as
   * VARCHAR CacheItems, in result order. With no rows it returns an empty list, never null.
   */
  static ArrayList genRowIds(String sql, 
                             Connection connection,
                             ArrayList insertList, 
                             CSWRequest request)  throws SQLException {
    OraclePreparedStatement sStmt = null;
    OracleResultSet rset = null;
    ArrayList orderStr = new ArrayList();
    try {
      sStmt = (OraclePreparedStatement)connection.prepareStatement(sql);
      bindInputParams(connection,
                      sStmt, insertList);
      logger.finest("DB Command :" + sql);
      logBindParams(insertList);
      rset = (OracleResultSet)sStmt.executeQuery();
      while (rset.next() == true) {
        CacheItem item = new CacheItem();
        item.setType(java.sql.Types.VARCHAR);
        item.setContent(rset.getString(1));
        orderStr.add(item);
      }
    } finally {
      if (rset != null) {
        rset.close();
      }
      if (sStmt != null) {
        sStmt.close();
      }
      Util.WLSClearStatement(connection, sql, true);
    }
    return orderStr;
  }

  /**
   * This helps process the update request.
   * @param connection is the connection object.
   * @param updReq is the update request.
   * @param cswRequest is the CSW request object.
   * @param cswResult is the CSW result object.
   * @param dbOperationMetaDataList is the list in which the cached operations are maintained
   * @throws CSWException.
   */
  static void processUpdateObjectNodeCached(Connection connection, UpdateRequest updReq,
      CSWRequest cswRequest, CSWResult cswResult, ArrayList dbOperationMetaDataList)
      throws CSWException {
    OraclePreparedStatement statement = null;
    Object[] res = null;
    int updCount = 0;
    ArrayList bindParamList = null;

    TransactionResponse response =
        ((TransactionResponse) cswResult.getResult());
    try {
      Node updateObjectNode = updReq.getUpdateObject();
      String recordTypeName = updateObjectNode.getLocalName();
      String recordTypeNameNS = updateObjectNode.getNamespaceURI();
      String mapTypeName = (String) cswRequest.getCSWCacheManager().getMapTypeNameMap().
          get(recordTypeNameNS + CacheConstants.NS_SEP + recordTypeName);

      Hashtable rowContentCache = new Hashtable();
      Hashtable rowContentTypeCache = new Hashtable();
      Hashtable rowContent = null;
      Hashtable rowContentTypeInfo = null;
      // Collect the set of key names to be deleted from cache.
      ArrayList deleteRecordPKs = null;
      updReq.getHandle();
      ((TransactionRequest) cswRequest.getRequest()).getVerboseResponse();
      ((TransactionRequest) cswRequest.getRequest()).getRequestId();

      CSWCacheManager cswCacheManager = cswRequest.getCSWCacheManager();
      Hashtable typeInfo = cswCacheManager.getTypeInfo();

      XMLDocument tempDoc = null;
      tempDoc = new XMLDocument();
      // The root node is transformed before it is imported. The name and namespace are then read
      // again from the transformed node, so the typeInfo lookups below use the transformed name.
      updateObjectNode = transformRootNode(updateObjectNode, cswRequest);
      tempDoc.appendChild(tempDoc.importNode(updateObjectNode, true));

      StringWriter sw2 = new StringWriter();
      PrintWriter pw2 = new PrintWriter(sw2);

      tempDoc.print(pw2);
      String tempStr = sw2.toString();
      XMLType insertXML = new XMLType(connection, tempStr);

      ArrayList rootAttrs = ((TransactionRequest) cswRequest.getRequest()).getRootAttrs();
      String recordName = updateObjectNode.getLocalName();
      recordTypeNameNS = updateObjectNode.getNamespaceURI();
      // The typeInfo entry for namespace + NS_SEP + name must exist; a missing entry throws a
      // NullPointerException here.
      String dataPointer =
          (String) ((Hashtable) typeInfo.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName)).get(
          CSWConstants.DATAPOINTER);
      ArrayList spatialCollectionPaths =
          (ArrayList) ((Hashtable) typeInfo.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName)).
          get(CSWConstants.SPATIALCOLS);
      ArrayList idCollectionPaths = (ArrayList) ((Hashtable) typeInfo.get(recordTypeNameNS +
          CacheConstants.NS_SEP + recordName)).get(CSWConstants.IDPATHS);

      // Take care of generic spatial collection writing
      String genericUpdMap = null;
      String genericUpdMapUnAltered = null;
      ArrayList genericUpdBindList = new ArrayList();
      String whereClause = null;

      if (cswRequest.getCSWCacheManager().
          getGenericSpatialCollPathList(recordTypeNameNS + CacheConstants.NS_SEP + recordName) != null) {
        ArrayList genericSpatialCollPathList =
            cswRequest.getCSWCacheManager().
            getGenericSpatialCollPathList(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
        genericUpdMap = "";
        genericUpdMapUnAltered = "";
        // One '1' and one null bind slot go in per generic spatial collection path, so every path
        // starts marked. For example, three paths give "111" and three nulls.
        for (int i = 0; i < genericSpatialCollPathList.size(); i++) {
          genericUpdMap = genericUpdMap + "1";
          genericUpdMapUnAltered = genericUpdMapUnAltered + "1";
          genericUpdBindList.add(null);
        }
      }

      // Take care of quick ref based updates
      String recordTypeRefUpdMap = null;
      ArrayList recordTypeSpatialColInfo = null;
      if (cswRequest.getCSWCacheManager().
          getRecordTypeSpatialColInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) != null) {
        recordTypeSpatialColInfo =
            cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(recordTypeNameNS +
            CacheConstants.NS_SEP + recordName);
        recordTypeRefUpdMap = "";
        // One '1' goes in per spatial column entry of the record type, so every entry starts
        // marked.
        for (int i = 0; i < recordTypeSpatialColInfo.size(); i++) {
          recordTypeRefUpdMap = recordTypeRefUpdMap + "1";
        }
      }

      // The order of bindParamList must match the order of the ? placeholders: dataCol first, then
      // type when mapTypeName is set. The list is handed to processWhereClause only after these
      // SET binds are in it.
      bindParamList = new ArrayList();
      CacheItem prepItem = new CacheItem();
      prepItem.setContent(insertXML);
      prepItem.setType(CacheConstants.XML_TYPE);
      bindParamList.add(prepItem);
      CacheItem ichItem = null;

      String sqlStr = " update " + dataPointer + " t set t.dataCol = ?,";
      // With no mapped type name the column is set to a literal null, and no bind is added for it.
      if (null == mapTypeName) {
        sqlStr += " t.type = null,";
      }
      else {
        sqlStr += " t.type = ?,";
        ichItem = new CacheItem();
        ichItem.setContent(mapTypeName);
        ichItem.setType(Types.VARCHAR);
        bindParamList.add(ichItem);
      }
      // Remove the trailing comma
      sqlStr = sqlStr.substring(0, sqlStr.length() - 1);

      ArrayList filterBindParams = new ArrayList();
      whereClause = generateWhereClause(connection, updReq.getFilter(),
          recordTypeNameNS + CacheConstants.NS_SEP + recordName, "t", rootAttrs,
          filterBindParams, cswRequest, updReq.getIndexViewJoin(),
          updReq.getIndexInfo(), updReq.getSpatialCollInfo());
      if (whereClause != null && !whereClause.equals("")) {

        if (!updReq.getIndexViewJoin()) {
          if (updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) == null) {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer +
                "  t where " + whereClause, connection, filterBindParams, cswRequest,
                bindParamList);
            // res[0] is the rewritten where clause and res[1] its bind list. Both are reused by
            // the fetch below, so they must stay in step with what the update used.
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
          else {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                updReq.getSpatialCollInfo(recordTypeNameNS +
                CacheConstants.NS_SEP + recordName).generateCSWFromClauseSegment() + " where " +
                whereClause, connection, filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
        }
        else {
          if (updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName) == null) {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                generateXMLTableClause(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                cswRequest.getCSWCacheManager(), updReq.getIndexInfo()) + " v where " +
                whereClause, connection, filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
          else {
            res = processWhereClause(" select distinct(t.recordId) from " +
                dataPointer + "  t,  " +
                generateXMLTableClause(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                cswRequest.getCSWCacheManager(), updReq.getIndexInfo()) + " v, " +
                updReq.getSpatialCollInfo(recordTypeNameNS + CacheConstants.NS_SEP + recordName).
                generateCSWFromClauseSegment() + " where " + whereClause, connection,
                filterBindParams, cswRequest, bindParamList);
            whereClause = (String) res[0];
            filterBindParams = (ArrayList) res[1];
          }
        }
        sqlStr += " " + " " + whereClause;
      }

      // An empty where clause leaves the records untouched
      if (whereClause == null || !whereClause.equals("")) {
        try {
          statement = (OraclePreparedStatement) connection.prepareStatement(sqlStr);
          bindInputParams(connection, statement, bindParamList);

          logger.finest("DB Command: " + sqlStr);
          WSProperties.logBindParams(logger, bindParamList);
          updCount = statement.executeUpdate();
        }
        finally {
          if (statement != null) {
            statement.close();
          }
          Util.WLSClearStatement(connection, sqlStr, true);
        }

        // Fetch the updated rows and figure out the updates
        OracleResultSet fetchRS = null;
        {
          String fetchDataSql = "";
          // A null whereClause means the update ran without a filter, so the fetch reads back
          // every row. Otherwise res holds the rewritten filter and its binds, so the fetch
          // selects the same rows the update touched.
          if (whereClause != null) {
            // The fetch runs after executeUpdate, so datacol and type come back with the new
            // values.
            fetchDataSql = " select t.recordId, t.datacol, t.type from " + dataPointer +
                "  t  " +
                (String) res[0];
          }
          else {
            fetchDataSql = " select t.recordId, t.datacol, t.type from " + dataPointer +
                "  t  ";
          }
          try {
            statement = (OraclePreparedStatement) connection.prepareStatement(fetchDataSql);
            if (whereClause != null) {
              bindInputParams(connection, statement, (ArrayList) res[1]);
            }
            logger.finest("DB Query Command :" + fetchDataSql);
            WSProperties.logBindParams(logger, bindParamList);
            fetchRS = (OracleResultSet) statement.executeQuery();
            XMLDocument doc;
            String pk;
            XMLType insertXML2 = null;
            String rowTypeStr;
            rowContent =
                (Hashtable) rowContentCache.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
            rowContentTypeInfo =
                (Hashtable) rowContentTypeCache.get(recordTypeNameNS + CacheConstants.NS_SEP + recordName);
            if (rowContent == null) {
              rowContent = new Hashtable();
              rowContentCache.put(recordTypeNameNS + CacheConstants.NS_SEP + recordName, rowContent);
            }
            if (rowContentTypeInfo == null) {
              rowContentTypeInfo = new Hashtable();
              rowContentTypeCache.put(recordTypeNameNS + CacheConstants.NS_SEP + recordName,
                  rowContentTypeInfo);
            }

            while (fetchRS.next()) {
              pk = fetchRS.getString(1);
              insertXML2 = XMLType.createXML(fetchRS.getOPAQUE(2));
              if (fetchRS.getString(3) != null)
                rowTypeStr = fetchRS.getString(3);
              else
                rowTypeStr = null;
              // This is in-memory
              doc = (XMLDocument) insertXML2.getDocument();

              // Check for spatial reference changes
              boolean loadspatialobject = true;
              boolean qId = true;
              final String recordId_ = pk;
              final String[] cswSpatialCollAlias = new String[1];
              final String intRowTypeStr = rowTypeStr;
              processUpdateForRow(connection, pk, recordTypeNameNS, recordName,
                  insertXML2, doc,
                  recordTypeRefUpdMap,
                  genericUpdMap, genericUpdMapUnAltered,
                  loadspatialobject, qId,
                  genericUpdBindList, cswRequest,
                  cswSpatialCollAlias,
                  intRowTypeStr);
              // cswSpatialCollAlias is a one-slot out parameter for processUpdateForRow. When the
              // key left in it differs from the row's recordId, the old key is queued for removal
              // from the cache, and the row is stored under the new key.
              if (!cswSpatialCollAlias[0].equals(recordId_)) {
                if (deleteRecordPKs == null) {
                  deleteRecordPKs = new ArrayList();
                }
                deleteRecordPKs.add(pk);
              }
              pk = cswSpatialCollAlias[0];
              rowContent.put(pk, insertXML);
              if (rowTypeStr != null) {
                rowContentTypeInfo.put(pk, rowTypeStr);
              }
            }
          }
          finally {
            if (statement != null) {
              statement.close();
            }
            Util.WLSClearStatement(connection, fetchDataSql, true);
            if (fetchRS != null) {
              fetchRS.close();
            }
          }
        }

        String persistedRecordType = null;
        Hashtable rowContentAL = null;
        Hashtable rowContentTypeInfoAL = null;
        Enumeration pr = rowContentCache.keys();
        while (pr.hasMoreElements()) {
          persistedRecordType = (String) pr.nextElement();
          rowContentAL =
              (Hashtable) rowContentCache.get(persistedRecordType);
          rowContentTypeInfoAL =
              (Hashtable) rowContentTypeCache.get(persistedRecordType);
          String dsUpdate =
              (String) ((Hashtable) cswCacheManager.getTypeInfo().
              get(persistedRecordType)).
              get(CSWConstants.DATAPOINTER);
          // Metadata is queued only for record types whose data pointer is present in the cache
          // manager's record info. Each queued entry gets op type 2.
          if (cswCacheManager.getRecordInfo().get(dsUpdate) != null) {
            DBOperationMetaData dbOperationMetaData =
                new DBOperationMetaData();
            dbOperationMetaData.setOpType(2);
            dbOperationMetaData.setRecordTypeNameNS(getNsUrlSegment(persistedRecordType));
            dbOperationMetaData.setRecordTypeName(getNameSegment(persistedRecordType));
            dbOperationMetaData.setRowContent(rowContentAL);
            dbOperationMetaData.setRowContentTypeInfo(rowContentTypeInfoAL);
            dbOperationMetaDataList.add(
                dbOperationMetaData);
            // The same deleteRecordPKs list is attached to every queued entry. It stays null when
            // no key changed.
            if (deleteRecordPKs != null) {
              dbOperationMetaData.setToBeDeletedKeys(deleteRecordPKs);
            }
          }
        }
      }
      // This is reached only when no exception was thrown. If the where clause is empty, nothing
      // is executed and a count of 0 is still reported as success.
      response.setStatusSuccess(true);
      response.addUpdateCount(updCount);
    }
    catch (SQLException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (IOException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (XSLException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
    catch (DataException ex) {
      response.setStatusSuccess(false);
      throwCSWException(cswRequest, "CSW-1019", ex);
    }
  }

  /**
   * Returns the namespace URL bound to the prefix of the first step of the
   * record property path.
   */
  static String getRtNsUrl(Object[] recordProp, ArrayList nsUrlAliasList) {
    // recordProp[0] must be a path with at least one non-slash step. An empty path leaves the root
    // token null and throws.
    String rtPathStr = (String) recordProp[0];
    StringTokenizer st = new StringTokenizer(rtPathStr, "/");
    String rtPathRootToken = null;
    if (st.hasMoreTokens()) {
      rtPathRootToken = st.nextToken();
    }
    // An unprefixed root step returns CSWConstants.NULL. A prefixed step whose prefix is not
    // listed returns plain null.
    if (rtPathRootToken.indexOf(":") == -1) {
      return CSWConstants.NULL;
    }
    // For example, "csw:Record/dc:title" gives the prefix "csw", which is compared against the
    // first element of each alias pair.
    String rtPathRootPrefix =
        rtPathRootToken.substring(0, rtPathRootToken.indexOf(":"));
    for (int nll = 0; nll < nsUrlAliasList.size(); nll++) {
      String[] nsAlias = (String[]) ((String[]) nsUrlAliasList.get(nll));
      if (nsAlias[0].equals(rtPathRootPrefix)) {
        return nsAlias[1];
      }
    }
    return null;
  }

  /**
   * Returns the local name of the first step of the record property path.
   */
  static String getRtName(Object[] recordProp) {
    String rtPathStr = (String) recordProp[0];
    StringTokenizer st = new StringTokenizer(rtPathStr, "/");
    String rtPathRootToken = null;
    if (st.hasMoreTokens()) {
      rtPathRootToken = st.nextToken();
    }
    if (rtPathRootToken.indexOf(":") == -1) {
      return rtPathRootToken;
    }
    // For example, "csw:Record/dc:title" gives "Record".
    return rtPathRootToken.substring(rtPathRootToken.indexOf(":") + 1);
  }

  /**
   * Checks whether the column path is one of the spatial column paths.
   */
  static boolean isSpatialCol(String colName, ArrayList spatialPaths,
      ArrayList spatialPrefixes) {
    // spatialPaths is a list of lists of paths and must not be null here. The match is exact.
    for (int i = 0; i < spatialPaths.size(); i++) {
      ArrayList parr = (ArrayList) spatialPaths.get(i);
      for (int j = 0; j < parr.size(); j++) {
        if (((String) parr.get(j)).equals(colName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the spatial column paths.
   */
  static boolean isSpatialColSubset(String colName, ArrayList spatialPaths,
      ArrayList spatialPrefixes) {
    if (spatialPaths != null) {
      for (int i = 0; i < spatialPaths.size(); i++) {
        ArrayList parr = (ArrayList) spatialPaths.get(i);
        for (int j = 0; j < parr.size(); j++) {
          // This is a plain string prefix test, not a step-aware one. "a/bc" also starts with
          // "a/b".
          if (colName.indexOf((String) parr.get(j)) == 0)
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the SRS paths.
   */
  static boolean isSRSPathSubset(String colName, ArrayList athRefPaths,
      ArrayList athRefPrefixes) {
    // Unlike the spatial paths, these paths form a flat list of strings. A null list yields false.
    if (athRefPaths != null) {
      for (int i = 0; i < athRefPaths.size(); i++) {
        if (colName.indexOf((String) athRefPaths.get(i)) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the column path starts with one of the id paths.
   */
  static boolean isIdColSubset(String colName, ArrayList athRefPaths,
      ArrayList athRefPrefixes) {
    if (athRefPaths != null) {
      for (int i = 0; i < athRefPaths.size(); i++) {
        if (colName.indexOf((String) athRefPaths.get(i)) == 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the index of the spatial path group holding the column path, or -1.
   */
  static int getSpatialColIndex(ArrayList spatialPaths, String colName,
      ArrayList spatialPrefixes) {
    // This returns the index of the outer group, not the position within it.
    for (int i = 0; i < spatialPaths.size(); i++) {
      ArrayList parr = (ArrayList) spatialPaths.get(i);
      for (int j = 0; j < parr.size(); j++) {
        if (((String) parr.get(j)).equals(colName)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Adds the xmlns declarations for the prefixes used in the path to the alias table.
   */
  static void accumulateNsAliasList(String path, ArrayList nsUrlAliasList, Hashtable nsAliasTable) {
    StringTokenizer st = new StringTokenizer(path, "/");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      // Only prefixed steps add declarations. When a prefix repeats, the first URL found is kept.
      if (token.indexOf(":") > -1) {
        String prefix = token.substring(0, token.indexOf(":"));
        for (int i = 0; i < nsUrlAliasList.size(); i++) {
          String[] nsAlias = (String[]) ((String[]) nsUrlAliasList.get(i));
          if (nsAlias[0].equals("xmlns:" + prefix) && nsAliasTable.get("xmlns:" + prefix) == null) {
            nsAliasTable.put("xmlns:" + prefix, nsAlias[1]);
          }
        }
      }
    }
  }

  /**
   * Builds the namespace declarations string from the alias table.
   */
  static String getNSAliasStr(Hashtable nsAliasTable) {
    // The order follows Hashtable enumeration, not insertion. Each pair ends with a space, for
    // example {xmlns:dc=u} gives xmlns:dc="u" followed by a space. An empty table gives "".
    Enumeration aliases = nsAliasTable.keys();
    String aliasStr = "";
    while (aliases.hasMoreElements()) {
      String alias = (String) aliases.nextElement();
      logger.finest("alias : " + alias);
      String url = (String) nsAliasTable.get(alias);
      logger.finest("url : " + url);
      aliasStr += alias + "=\"" + url + "\" ";
    }
    return aliasStr;
  }

  /**
   * This helps process the record property update, either through the cached
   * or the non-cached path.
   * @param connection is the connection object.
   * @param updReq is the update request.
   * @param cswRequest is the CSW request object.
   * @param cswResult is the CSW result object.
   * @param dbOperationMetaDataList is the list in which the automated DB operations
   *  maintained
   * @throws CSWException.
   */
  static void processUpdateAttrs(Connection connection, UpdateRequest updReq,
      CSWRequest cswRequest, CSWResult cswResult, ArrayList dbOperationMetaDataList)
      throws CSWException {
    TransactionResponse response =
        ((TransactionResponse) cswResult.getResult());
    ArrayList nsUrlAliasList = ((TransactionRequest) cswRequest.getRequest()).getNSList();
    ArrayList recordProp = updReq.getRecordProperties();
    // Only the first record property decides the record type, and with it whether the cached or
    // the non-cached path is taken.
    String rtNsUrl = getRtNsUrl((Object[]) recordProp.get(0), nsUrlAliasList);
    String rtName = getRtName((Object[]) recordProp.get(0));

    CSWCacheManager cswCacheManager = cswRequest.getCSWCacheManager();

    // The typeInfo entry for the record type must exist, or this throws a NullPointerException.
    String dsUpdate =
        (String) ((Hashtable) cswCacheManager.getTypeInfo().
        get(rtNsUrl + CacheConstants.NS_SEP + rtName)).
        get(CSWConstants.DATAPOINTER);

    if (cswCacheManager.getRecordInfo().get(dsUpdate) != null) {
      processUpdateAttrsCached(connection, updReq, cswRequest, cswResult,
          dbOperationMetaDataList);
    }
    else {
      processUpdateAttrsNonCached(connection, updReq, cswRequest, cswResult,
          dbOperationMetaDataList);
    }
  }

  /**
   * Returns a copy of the update map with the bit at the given position set.
   */
  static String modifyUpdMap(String updMap, int pos) {
    // Any character other than '0' becomes '1'. A pos outside the map leaves it unchanged apart
    // from that. For example, ("0100", 2) gives "0110".
    String newMap = "";
    for (int i = 0; i < updMap.length(); i++) {
      if (i == pos)
        newMap += "1";
      else if (updMap.charAt(i) == '0')
        newMap += "0";
      else
        newMap += "1";
    }
    return newMap;
  }

  /**
   * Returns a copy of the update map with the bit at the given position set
   * when newBit is 1.
   */
  static String modifyUpdMap(String updMap, int pos, int newBit) {
    String newMap = "";
    for (int i = 0; i < updMap.length(); i++) {
      // A newBit other than 1 keeps the current bit at pos. For example, ("0100", 1, 0) gives
      // "0100" and ("0100", 0, 1) gives "1100".
      if (i == pos) {
        if (newBit == 1)
          newMap += "1";
        else if (updMap.charAt(i) == '0')
          newMap += "0";
        else
          newMap += "1";
      }
      else if (updMap.charAt(i) == '0')
        newMap += "0";
      else
        newMap += "1";
    }
    return newMap;
  }

  // UPDATE PROCESSING

  /*
   * Applies the attribute values of an update request to the matching
   * records with a single updateXML call of the form:
   *
   * UPDATE <tableName> t SET t.dataCol = updateXML(t.dataCol, ?, ?, ..., ?)
   *        where ....
   *
   * and then post-processes every updated row.
   */

  static void processUpdateAttrsCached(Connection conn,
      UpdateRequest updateRequest,
      CSWRequest cswRequest,
      CSWResult response,
      ArrayList operationMetaDataList) throws CSWException
  {

    String tableName = null;
    String selectCriteria = "";
    Object[] modWhereClauseArr = null;
    TransactionResponse transResponse = (TransactionResponse)response.getResult();
    ArrayList allNamespaceAttributes = ((TransactionRequest)cswRequest.getRequest()).getRootAttrs();
    ArrayList recordProperties = updateRequest.getRecordProperties();
    ArrayList cNSList = ((TransactionRequest)cswRequest.getRequest()).getNSList();
    // The record type, and so the table, comes from the first record property only, so the list
    // must not be empty. Every property is applied to that one table.
    String rtNsUrl = getRtNsUrl((Object[])recordProperties.get(0),cNSList);
    String rtName = getRtName((Object[])recordProperties.get(0) );
    Hashtable typeInfoTable = cswRequest.getCSWCacheManager().getTypeInfo();
    // Type info is keyed by namespace URL plus NS_SEP plus record type name. The same key is
    // rebuilt for every cache lookup below, and a type with no entry fails here.
    tableName = (String)((Hashtable)typeInfoTable.get(rtNsUrl+CacheConstants.NS_SEP+rtName)).
        get(CSWConstants.DATAPOINTER);
    TransactionRequest txRequest = (TransactionRequest)cswRequest.getRequest();
    ArrayList statusList = new ArrayList();
    OraclePreparedStatement stmt = null;
    String query = null;
    oracle.jdbc.OracleResultSet rset = null;
    ArrayList bindParameters = new ArrayList();
    ArrayList l_spatialColumns = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.SPATIALCOLS);

    ArrayList l_srsPaths = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.SRSPATHS);

    ArrayList l_idPaths = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.IDPATHS);

    ArrayList selectParameters = null;
    String naturalDeleteJoin = "";
    ArrayList deleteJoinParams = new ArrayList();

    try
    {
      // The statement grows one placeholder group per property. A closing placeholder for the
      // namespace string is added after the loop, so bind values must be added in the same order
      // as the placeholders.
      String dbUpdateCommand = " t.dataCol = updateXML(t.dataCol ";
      Hashtable rootNSAliasList = new Hashtable();
      // Only aliases bound to the record type's namespace start the list. accumulateNsAliasList
      // adds the aliases each property path uses.
      for (int count = 0; count < allNamespaceAttributes.size(); count ++) {
        String[] namespaceAlias = (String[])allNamespaceAttributes.get(count);
        if (namespaceAlias[1].equals(rtNsUrl)) {
          rootNSAliasList.put(namespaceAlias[0],namespaceAlias[1]);
        }
      }
      int propsSize = recordProperties.size();
      //need to accumulate xPaths and datalist
      String dbUpdateDataStr = "";
      ArrayList dbUpdateCommandBindValList  = new ArrayList();

      logger.finest(" Begin processUpdate ");
      logger.finest(" rtNSUrl: " + rtNsUrl + " rtName: " + rtName);
      logger.finest(" tableName : " + tableName);
      // Populate the updateMap with Zero
      boolean spatialPropertiesUpdated = false;
      int collIndex = 0;
      int spatialPathIndex = 0;
      boolean idPropertyUpdated = false;
      String updMap = null;
      String collIndexMap =null;
      ArrayList genericCollPathNodes = new ArrayList();
      // updMap, collIndexMap and genericCollPathNodes all get one slot per generic spatial
      // collection path, so one index addresses the same path in all three. For example, two
      // collection paths give "00", "00" and [null, null].
      if( cswRequest.getCSWCacheManager().
          getGenericSpatialCollPathList(rtNsUrl+
          CacheConstants.NS_SEP+
          rtName) != null ){
        ArrayList updateList = cswRequest.getCSWCacheManager().
                               getGenericSpatialCollPathList(rtNsUrl+
                                                             CacheConstants.NS_SEP+
                                                             rtName);
        
        updMap = "";
        collIndexMap = "";
        
        for(collIndex = 0 ; collIndex < updateList.size() ; collIndex++){
           updMap = updMap+"0";
           collIndexMap = collIndexMap+"0";
           genericCollPathNodes.add(null);
        }
      }
      // spatialpathMap holds one '0' per spatial column path. The marks set below are handed to
      // processUpdateForRow for each updated row.
      String spatialpathMap = null;
      if (cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName)!= null){
          ArrayList spatialPathList = cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(rtNsUrl+CacheConstants.NS_SEP+rtName)  ;
          spatialpathMap = "";
          for (int spatialIndex = 0; spatialIndex < spatialPathList.size(); spatialIndex++) {
              spatialpathMap = spatialpathMap + "0";
              
          }
      }
      // Each property adds a path bind, plus a value bind unless the value node is absent.
      for (int recProps = 0; recProps < propsSize; recProps++) {
        Object[] nameValuePair = (Object[])recordProperties.get(recProps);
        Node fullPropertyNode = updateRequest.getPropertyNode(recProps);
        logger.finest("item[0] : " + nameValuePair[0]);
        if (nameValuePair[1] != null) {
          logger.finest("item[1] : " + getFirstNonWSChildNode((Node)nameValuePair[1]).getNodeValue());
        }
        String propertyName = (String)nameValuePair[0];
        // Add the namespace aliases used by the property to the root alias list
        accumulateNsAliasList(propertyName,allNamespaceAttributes,rootNSAliasList);
        String rtDbPropName = null;
        Node propertyNode = null;

        // Leading whitespace text is skipped, so the first real child decides whether the value is
        // an element, text or attribute.
        if (nameValuePair[1] != null)
          propertyNode = getFirstNonWSChildNode((Node)nameValuePair[1]);

        // we expect path nodes to have at least one child node for the value
        //  otherwise assume empty node value
        String propertyStringValue = null;
        XMLType propertyXmlValue = null;
        boolean nodeNotSpecified = false;
        // determine which is property and modify updateXML param accordingly
        if (propertyNode != null && propertyNode.getNodeType() != Node.TEXT_NODE && propertyNode.getNodeType() != Node.ATTRIBUTE_NODE) {
          // assume it is complex type
          
          //Namespace Handling
          String plusRecTypeContext = expandNSPath(propertyName,"", cNSList, cswRequest.getScopedNSList(),fullPropertyNode);
          rtDbPropName = propertyName;
          /* 
            Check if the property node is a spatial collection property.
            If yes then set spatialPropertiesUpdated to true.
          */
          int[] indexInfo  = new int[1];
          // This is a one-element out parameter that isSpatialCollectionUpdateProperty fills. The
          // value is then recorded in collIndexMap.
          indexInfo[0]=0;
          // The path is made absolute. Element values get no "/text()" suffix, so updateXML
          // replaces the whole node.
          if(rtDbPropName.indexOf("/") != 0)
             rtDbPropName = "/"+rtDbPropName;
          if(isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(fullPropertyNode),
                                               cswRequest,
                                               allNamespaceAttributes,
                                               cswRequest.getScopedNSList(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName,
                                               indexInfo))
           {
             spatialPropertiesUpdated = true;
             // If update is in the spatial array of geom map
             String normalizedPath = getNormalizedPath(plusRecTypeContext);
             int updateIndex =   
                            getCollectionIndex(cswRequest.getCSWCacheManager(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName, 
                                               normalizedPath);
             // Both maps are marked at updateIndex, the position of the normalized path in the
             // generic collection path list.
             updMap =   modifyUpdMap(updMap,updateIndex);
             collIndexMap = modifyUpdMap(collIndexMap,updateIndex,indexInfo[0]);
             // A path is only collected while no id property has been seen. Because
             // idPropertyUpdated is set later in the same iteration, the order of the properties
             // in the request decides which collection paths are kept.
             if(idPropertyUpdated == false && collIndexMap.charAt(updateIndex) == '0'){
                 ArrayList pathElementsList = null;
                 if(genericCollPathNodes.get(updateIndex) == null){
                      pathElementsList = new ArrayList();
                      genericCollPathNodes.set(updateIndex, pathElementsList);
                 }
                 else{
                      pathElementsList = (ArrayList)genericCollPathNodes.get(updateIndex);
                  }
                 String actualspatialArrPath = normalizedPath;
                 actualspatialArrPath = getActualSpatialArrPath(actualspatialArrPath,
                                                                plusRecTypeContext);
                 pathElementsList.add(actualspatialArrPath);
             }
           }
           
           // The spatial column path map is marked at the position getSpatialPathIndex returns for
           // this property path.
           if(isSpatialPathUpdateProperty(plusRecTypeContext,
                                          l_spatialColumns, 
                                          cNSList))
                     {
                         spatialpathMap   =
                                         modifyUpdMap(spatialpathMap,
                                                      getSpatialPathIndex(cswRequest.getCSWCacheManager(),
                                                                          rtNsUrl+
                                                                          CacheConstants.NS_SEP+
                                                                          rtName, 
                                                                          plusRecTypeContext));
                     }

            // If update is on the id property
            if(isIdPathUpdateProperty(plusRecTypeContext ,
                                     l_idPaths,
                                     cNSList))
              {
                idPropertyUpdated = true;
              }
           
          // The value subtree is imported into a fresh document and printed to a string, because
          // the XMLType is built from text on this connection.
          XMLDocument propertyXmlDoc = new XMLDocument();
          propertyXmlDoc.appendChild(propertyXmlDoc.importNode(propertyNode, true));
          StringWriter stringWriter = new StringWriter();
          propertyXmlDoc.print(new PrintWriter(stringWriter));
          String propXmlString = stringWriter.toString();
          propertyXmlValue = new XMLType(conn, propXmlString);
        }
        else {
          // A text or attribute node gives its string value. No node at all means the property is
          // set to null.
          if (propertyNode != null)
            propertyStringValue = propertyNode.getNodeValue();
          else
            nodeNotSpecified = true;
          //Namespace Handling
          String plusRecTypeContext = expandNSPath(propertyName, "", cNSList, cswRequest.getScopedNSList(),fullPropertyNode);
          rtDbPropName = propertyName;
          /* 
            Check if the property node is a spatial collection property.
            If yes then set spatialPropertiesUpdated to true.
          */
          int[] indexInfo = new int[1];
          indexInfo[0] = 0;

          // This runs the same collection, spatial path and id checks as the element branch, so
          // both kinds of value mark the maps alike.
          if(isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(fullPropertyNode),
                                               cswRequest,
                                               allNamespaceAttributes,
                                               cswRequest.getScopedNSList(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName,
                                               indexInfo))
           {
             
             spatialPropertiesUpdated = true;
             // If update is in the spatial array of geom map
             String normalizedPath = getNormalizedPath(plusRecTypeContext);
             int updateIndex =  getCollectionIndex(cswRequest.getCSWCacheManager(), rtNsUrl+CacheConstants.NS_SEP+rtName, normalizedPath);
             updMap =   modifyUpdMap(updMap,updateIndex);
             collIndexMap = modifyUpdMap(collIndexMap,updateIndex,indexInfo[0]);
             if(idPropertyUpdated == false && collIndexMap.charAt(updateIndex) == '0'){
                 ArrayList pathElementsList = null;
                 if(genericCollPathNodes.get(updateIndex) == null){
                      pathElementsList = new ArrayList();
                      genericCollPathNodes.set(updateIndex, pathElementsList);
                 }
                 else{
                      pathElementsList = (ArrayList)genericCollPathNodes.get(updateIndex);
                  }
                 String actualspatialArrPath = normalizedPath;
                 actualspatialArrPath = getActualSpatialArrPath(actualspatialArrPath,plusRecTypeContext);
                 pathElementsList.add(actualspatialArrPath);
             }
           }
           
           if(isSpatialPathUpdateProperty(plusRecTypeContext,
                                          l_spatialColumns, 
                                          cNSList))
                     {
                         spatialpathMap  =
                                         modifyUpdMap(spatialpathMap,
                                                      getSpatialPathIndex(cswRequest.getCSWCacheManager(),
                                                                          rtNsUrl+
                                                                          CacheConstants.NS_SEP+
                                                                          rtName, 
                                                                          plusRecTypeContext));
                     }

            // If update is on the id property
            if(isIdPathUpdateProperty(plusRecTypeContext ,
                                     l_idPaths,
                                     cNSList))
              {  
                idPropertyUpdated = true;
              }

          // "/text()" is appended only when a value is given, so the string replaces the text
          // content. For example, "a:title" becomes "/a:title/text()". A null update targets the
          // node itself.
          if (nodeNotSpecified == false) {
            if(rtDbPropName.indexOf("/") != 0)
              rtDbPropName = "/" + rtDbPropName + "/text()";
            else
              rtDbPropName = rtDbPropName + "/text()";
          }
          else {
            if(rtDbPropName.indexOf("/") != 0)
              rtDbPropName = "/"+ rtDbPropName ;
          }
        }
        // The placeholders here must match the binds below: path and value, or path alone with a
        // literal null. For example, one text property and one absent property give ", ?, ?, ?,
        // null".
        if (nodeNotSpecified == false)
          dbUpdateDataStr = dbUpdateDataStr + ", ?, ?";
        else
          dbUpdateDataStr = dbUpdateDataStr + ", ?, null";
         
        CacheItem updateRequestProps = new CacheItem();
        updateRequestProps.setType(Types.VARCHAR);
        // rtDbPropName which is found above is the binding property
        updateRequestProps.setContent(rtDbPropName);
        dbUpdateCommandBindValList.add(updateRequestProps);
        if (nodeNotSpecified == false) {
          if (propertyStringValue == null) {
            // A null string value means the element branch ran, so the XMLType built there is
            // bound.
            CacheItem updateXMLProps = new CacheItem();
            updateXMLProps.setType(CacheConstants.XML_TYPE);
            updateXMLProps.setContent(propertyXmlValue);
            dbUpdateCommandBindValList.add(updateXMLProps);
          }
          else {
            updateRequestProps = new CacheItem();
            updateRequestProps.setType(Types.VARCHAR);
            // propertyStringValue which is found above is the binding property
            updateRequestProps.setContent(propertyStringValue);
            dbUpdateCommandBindValList.add(updateRequestProps);
          }
        }
      }
      // The last updateXML argument is the namespace declaration string. Its bind is added here,
      // after all path and value binds, to match its place.
      dbUpdateCommand = dbUpdateCommand + dbUpdateDataStr + ", ?) ";
      CacheItem rootNSItem = new CacheItem();
      rootNSItem.setType(Types.VARCHAR);
      rootNSItem.setContent(getNSAliasStr(rootNSAliasList));
      dbUpdateCommandBindValList.add(rootNSItem);
      String selectRowIdCmd = "";
      ArrayList updWhereParamVector = new ArrayList();
      // Filter parameters go into updWhereParamVector. The table alias is passed as "t" to match
      // the UPDATE and SELECT statements below.
      String whereClauseStr = generateWhereClause(conn, 
                                                  updateRequest.getFilter(),
                                                  rtNsUrl+
                                                 CacheConstants.NS_SEP+
                                                 rtName,
                                                  "t",
                                                  allNamespaceAttributes, 
                                                  updWhereParamVector,
                                                  cswRequest,
                                                  updateRequest.getIndexViewJoin(),
                                                  updateRequest.getIndexInfo(), 
                                                  updateRequest.getSpatialCollInfo());
      
      String processRowCmd;
      // Both branches below build the same statement. Only the FROM list given to
      // processWhereClause varies: t alone, t with the collection segment, t with the XMLTable
      // clause as v, or all three.
      if (whereClauseStr != null && !whereClauseStr.equals("")) {
        if(spatialPropertiesUpdated == true) {
          boolean viewJoin = updateRequest.getIndexViewJoin();

          if(viewJoin == false){
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null ) {
            // The string processWhereClause returns replaces whereClauseStr and is appended right
            // after the table alias, in the UPDATE and in the row select below. It must therefore
            // carry its own WHERE keyword.
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
            "  t where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName + 
            "  t,  "+
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
             " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }else{
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
                "  t,  "+
                generateXMLTableClause(rtNsUrl +
                                       CacheConstants.NS_SEP+
                                       rtName ,
                                       cswRequest.getCSWCacheManager(), 
                                       updateRequest.getIndexInfo())+
               " v where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
                "  t,  "+
                generateXMLTableClause(rtNsUrl +
                                       CacheConstants.NS_SEP+
                                       rtName ,
                                       cswRequest.getCSWCacheManager(), 
                                       updateRequest.getIndexInfo())+
                " v, "+
                updateRequest.getSpatialCollInfo(rtNsUrl+
                                                 CacheConstants.NS_SEP+
                                                 rtName).
                generateCSWFromClauseSegment() +
             " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }
          dbUpdateCommand = "UPDATE "+ tableName+
                         " t"+    
                         " SET "+dbUpdateCommand+ " "+ whereClauseStr;

      }
        else{

          boolean viewJoin = updateRequest.getIndexViewJoin();

          if(viewJoin == false){
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null ) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
            "  t, "+
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
               " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }else{
           
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t, "+
              generateXMLTableClause(rtNsUrl +
                                     CacheConstants.NS_SEP+
                                     rtName ,
                                     cswRequest.getCSWCacheManager(), 
                                     updateRequest.getIndexInfo())+
              " v where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t, "+
              generateXMLTableClause(rtNsUrl +
                                     CacheConstants.NS_SEP+
                                     rtName ,
                                     cswRequest.getCSWCacheManager(), 
                                     updateRequest.getIndexInfo())+
            " v, "+  
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
               " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }
       
        dbUpdateCommand = "UPDATE "+ tableName+
                         " t"+    
                         " SET "+dbUpdateCommand+ " "+ whereClauseStr;
       
       
                   }
     
       }
       else {
        // With no filter, every row of the table is updated, and every row is then post-processed
        // below.
        dbUpdateCommand = "UPDATE "+ tableName+  " t"+ " SET "+dbUpdateCommand;
       }

      logger.finest(" dbUpdateCommand : " + dbUpdateCommand);
      int updatedRows = 0;
      // A null clause, or one with text, runs the update. An empty clause skips both statements,
      // so zero rows are counted and the step still reports success.
      if(whereClauseStr == null || whereClauseStr.equals("") == false){
        try {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          bindInputParams(conn, stmt, dbUpdateCommandBindValList);
          logger.finest("DB Command: " + dbUpdateCommand);
          WSProperties.logBindParams(logger, dbUpdateCommandBindValList);
          updatedRows = stmt.executeUpdate();
        }
        finally {
          if (stmt != null) {
            stmt.close();
          }
          // The statement is cleared after it is closed, on both success and failure. The variable
          // is then reused for the row query.
          Util.WLSClearStatement(conn, dbUpdateCommand, true);
        }
   
        ArrayList id_statement_binding_list_inner = null;
        // The rows are selected again after the update, with the rewritten clause and its own
        // parameter list. They are read with their updated data column, so rows that no longer
        // match the clause are not post-processed.
        if(whereClauseStr != null)
          processRowCmd = " select t.recordId, t.datacol, t.type from " +tableName+"  t  " + (String)modWhereClauseArr[0];
        else
          processRowCmd = " select t.recordId, t.datacol, t.type from " +tableName+"  t  ";

        try{
          stmt = (OraclePreparedStatement)conn.prepareStatement(processRowCmd);
          if(whereClauseStr != null)
          bindInputParams(conn, stmt, (ArrayList)modWhereClauseArr[1]);
          logger.finest("DB Query Command :" + processRowCmd);
          WSProperties.logBindParams(logger, dbUpdateCommandBindValList);
          rset = (oracle.jdbc.OracleResultSet)stmt.executeQuery();
          Node recIdNode  = null;
          Node holdIdNode = null;
          ArrayList updateIdList = null;
          String recordType  =  null;
          while (rset.next()) { 
            String recordId = rset.getString(1);
            // The XML column is read as OPAQUE and wrapped as XMLType, which gives the DOM handed
            // to processUpdateForRow.
            XMLType xdt = oracle.xdb.XMLType.createXML(rset.getOPAQUE(2));
            String recDate = null ;
            if(rset.getString(3) != null)
              recDate = rset.getString(3);
            else
              recDate = null;
            XMLDocument recordXDoc = (XMLDocument)xdt.getDocument();
             boolean beforeUpdate = true;
                        boolean afterUpdate = true;
                        
                        
                        
                        String[] newRecIdList = new String[1];
                        // processUpdateForRow must put the row's id after the update into
                        // newRecIdList[0]. A null there fails at the comparison below.
                        processUpdateForRow(conn, 
                                                                                         recordId, 
                                                                                         rtNsUrl, 
                                                                                         rtName, 
                                                                                         xdt, 
                                                                                         recordXDoc, 
                                                                                         spatialpathMap,
                                                                                         updMap,
                                                                                         collIndexMap,
                                                                                         beforeUpdate, 
                                                                                         afterUpdate, 
                                                                                         genericCollPathNodes,
                                                                                         cswRequest,
                                                                                         newRecIdList,
                                                                                         recDate);
            // When the id changed, the old id is kept apart. The new id is the one bound below.
            if (!newRecIdList[0].equals(recordId)) {
              if (updateIdList == null)
                updateIdList = new ArrayList();
              updateIdList.add(recordId);
            }
            CacheItem updateRecId = new CacheItem();
            updateRecId.setType(Types.VARCHAR);
            updateRecId.setContent(newRecIdList[0]);
            // The criteria and binds grow together, one " t.recordId = ?" per row joined by " or
            // ", in row order. For example, three rows give " t.recordId = ? or t.recordId = ? or
            // t.recordId = ?" with three binds. With no rows, both stay empty.
            bindParameters.add(updateRecId);
            if(selectCriteria.equals("") == true)
              selectCriteria = selectCriteria+" t.recordId = ?";
            else
              selectCriteria = selectCriteria+" or t.recordId = ?";
          }
        }
        finally {
          if (stmt != null)
          {
            stmt.close();
          }
          Util.WLSClearStatement(conn, processRowCmd, true);
          if (rset != null)
            rset.close();
        }
      }

      // Success is set only after both statements and all row processing have finished. Any
      // exception above skips it and the metadata entry.
      transResponse.setStatusSuccess(true);
      transResponse.addUpdateCount(updatedRows);
      // This entry carries the record type and the id criteria with their binds, collected from
      // the rows processed above.
      DBOperationMetaData updateOperationMetaData = new DBOperationMetaData();
      updateOperationMetaData.setOpType(2);
      updateOperationMetaData.setRecordTypeNameNS(rtNsUrl);
      updateOperationMetaData.setRecordTypeName(rtName);
      updateOperationMetaData.setSelectCriteria(selectCriteria);
      updateOperationMetaData.setBindParams(bindParameters);
      operationMetaDataList.add(updateOperationMetaData);
    }
    catch (SQLException _sqle) {
      // Each failure marks the response failed, with the request handle as locator and handle,
      // before throwCSWException raises CSW-1019. SQL and data errors are also logged, and I/O and
      // XSL errors are not.
      logger.error(_sqle);
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_sqle.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _sqle);
    }
    catch (DataException _sde) {
      logger.error(_sde);
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_sde.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _sde);
    }
    catch (IOException _ioe) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_ioe.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _ioe);
    }
    catch (XSLException _xsl) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_xsl.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _xsl);
    }
  }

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
            // Each property appends a path and value pair to this updateXML call. The set clause
            // built after the loop closes it with the namespace string as the last argument.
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
                        // the rewrite after the loop flags every collection anyway.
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
                    // after this one and to the final rewrite of collArrUpdMap after the loop.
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
                // bind list built below must skip it too, or every later placeholder shifts by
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
                    // re-select of the updated rows after the update reuses.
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
                    // not the number of updated rows, is what the response reports as the update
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

  /**
   * Pads 0 to 9 with one leading zero, so 7 gives "07". Negative numbers and numbers of 100 or
   * more are returned unchanged.
   */
  private static String twoDigit( int num ) {
    if ( num >= 0 && num < 10 ) {
      return "0" + String.valueOf( num );
    }
    else {
      return String.valueOf( num );
    }
  }

  /**
   * Formats the given calendar as an ISO date-time string ending in "Z".
   */
  public static String getIsoDate( Calendar cal ) {
    StringBuffer isoTime = new StringBuffer();

    // Calendar.MONTH is zero-based, so January (0) prints as "01". The fields are read in the
    // calendar's own time zone, and the trailing Z is appended without any conversion.
    isoTime.append( cal.get( Calendar.YEAR ) )
           .append( "-" )
           .append( twoDigit( ( cal.get( Calendar.MONTH ) + 1 ) ) )
           .append( "-" )
           .append( twoDigit( cal.get( Calendar.DAY_OF_MONTH ) ) )
           .append( "T" )
           .append( twoDigit( cal.get( Calendar.HOUR_OF_DAY ) ) )
           .append( ":" )
           .append( twoDigit( cal.get( Calendar.MINUTE ) ) )
           .append( ":" )
           .append( twoDigit( cal.get( Calendar.SECOND ) ) )
           .append( "." )
           .append( twoDigit( cal.get( Calendar.MILLISECOND ) / 10 ) )
           .append( "Z" );

    return isoTime.toString();
  }
  
 static void processDeleteCached(Connection conn, DeleteRequest delreq,
		       CSWRequest csReq, CSWResult cswRes, ArrayList transResult) throws CSWException{

   TransactionResponse tres = (TransactionResponse)cswRes.getResult();
   TransactionRequest tRESReq = (TransactionRequest)csReq.getRequest();
  
   String dbDeleteCommand =null;
   OraclePreparedStatement pst_del = null;
   DBOperationMetaData tmOpData=  null;
   ArrayList newtrgtableEntries=null;
   OracleResultSet rset_temp = null;
   String qry_roi = null;
   
   ArrayList tempmetadata = new ArrayList();
   String resultcrit = "";
   
  String lr_qry = null;
  String rtNSUrl = "";
  String rtName = "";
  
  ArrayList roots_list = tRESReq.getRootAttrs();

  try{
  	rtNSUrl = CSWProcessor.getNsUrlSegment(delreq.getTypeName());
    rtName = CSWProcessor.getNameSegment(delreq.getTypeName());
    logger.finest(" Begin processDelete ");
    logger.finest(" rtNSUrl: " + rtNSUrl + " rtName: " + rtName);

    // RET TABLE NAME FOR THIS RESOURCE TYPE
    String tgtTab = oracle.spatial.util.Util.checkSQLName( (String)((Hashtable)csReq.getCSWCacheManager().getTypeInfo()
										      .get ( rtNSUrl + CacheConstants.NS_SEP + rtName ))
								     .get( CSWConstants.DATAPOINTER ),CacheConstants.ObjNameMaxLen);
    
    
    ArrayList csWhereBindParams = new ArrayList();
    String csWhereClause = generateWhereClause( conn, 
												delreq.getFilter(), 
							       rtNSUrl 
								   + CacheConstants.NS_SEP + rtName,
							       "t", 
							       roots_list, 
							       csWhereBindParams, 
							       csReq, 
							       delreq.getIndexViewJoin(),
							       delreq.getIndexInfo(),
								   delreq.getSpatialCollInfo());
      
   ArrayList bindParamsForCSWJoin = new ArrayList();
	
	if(csWhereClause != null){
	if(!delreq.getIndexViewJoin()){
		if(delreq.getSpatialCollInfo(rtNSUrl 
								   + CacheConstants.NS_SEP + rtName) == null){
		    // Element 0 of the result replaces the where clause and is appended after the table
		    // alias with no WHERE keyword added here; element 1 becomes the bind list stored with
		    // the operation metadata. bindParamsForCSWJoin is filled by this call, and it, not
		    // csWhereBindParams, is bound to the delete.
		    Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
			csWhereClause = (String)cswWhereClParams[0];
			newtrgtableEntries = (ArrayList)cswWhereClParams[1];
			dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
		else{
			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + delreq.getSpatialCollInfo(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
		  csWhereClause = (String)cswWhereClParams[0];
		  newtrgtableEntries = (ArrayList)cswWhereClParams[1];
		  dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
    }
    else{
		if(delreq.getSpatialCollInfo(rtNSUrl 
								   + CacheConstants.NS_SEP + rtName) == null){

			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
		  csWhereClause = (String)cswWhereClParams[0];
		  newtrgtableEntries = (ArrayList)cswWhereClParams[1];
		  dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
		else{
			Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v, " + delreq.getSpatialCollInfo(rtNSUrl 
									+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "   where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
			csWhereClause = (String)cswWhereClParams[0];
			newtrgtableEntries = (ArrayList)cswWhereClParams[1];
			dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
		}
    }
   }
   else{
	dbDeleteCommand = "DELETE FROM " + tgtTab + " t  ";
	lr_qry = "select distinct(t.recordId) from " + tgtTab + " t";
	// The record ids are read before the delete runs, while the rows still exist; with no filter
	// this is every record in the table.
	newtrgtableEntries = CSWProcessor.genRowIds(lr_qry , conn, csWhereBindParams, csReq);			
   }	

   logger.finest(" dbDeleteCommand : " + dbDeleteCommand);   

    int delRes = 0;
	
	// The delete runs when there was no filter (null clause deletes every row) or when the
	// rewritten clause is non-empty; an empty rewritten clause skips all database work and reports
	// a delete count of 0.
	if(csWhereClause == null || (!csWhereClause.equals(""))){

		try{
			pst_del = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);	

			// Binding where clause parameters
					CSWProcessor.bindInputParams(conn,pst_del, bindParamsForCSWJoin);
					
					logger.finest("DB Command: " + dbDeleteCommand);
					WSProperties.logBindParams(logger, bindParamsForCSWJoin);
					pst_del.executeUpdate();	
		}finally {
		    if ( pst_del != null ){
		      pst_del.close();
		    }
                    Util.WLSClearStatement(conn, dbDeleteCommand, true);
		}

		// rowids of the deleted records, collected in the temporary trigger table
		try{
			// This read must come after the delete and before the temporary table is cleared
			// below, or no rowids are seen.
			qry_roi = "select r from mdsys.csw_trg_table_temp$ ";	
	        pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
			logger.finest("DB Command: " + qry_roi);	
			rset_temp = (OracleResultSet)pst_del.executeQuery();
			while (rset_temp.next()){
				    if(rset_temp.getROWID(1) != null){
					    CacheItem cItem = new CacheItem();
				  		cItem.setType(12);
				  		cItem.setContent(rset_temp.getROWID(1).stringValue());
				    	tempmetadata.add(cItem);
	
						// One "t.rowid = ?" term per non-null rowid, joined by "or", in the same
						// order as the CacheItems in tempmetadata. Two rowids give " t.rowid = ?
						// or t.rowid = ?"; none leaves the criteria empty.
						if( resultcrit.equals(""))
						{
							resultcrit =  resultcrit + " t.rowid = ?";
						}else
						{
							resultcrit =  resultcrit + " or t.rowid = ?";
						}
					}	
			}
	  
		}finally {
				if ( rset_temp != null )
					rset_temp.close();
		
				if ( pst_del != null )
				  pst_del.close();

				Util.WLSClearStatement(conn, qry_roi, true);
		}

	  // the delete count is the number of rows cleared from the temporary table
	  try{
		// Clearing also leaves the temporary table empty for the next operation in this session.
		qry_roi = "delete from mdsys.csw_trg_table_temp$ ";	
		pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
		logger.finest("DB Command: " + qry_roi);	
		delRes = pst_del.executeUpdate();
	  }finally{
	  
	    if ( pst_del != null )
		 	pst_del.close();
		
		Util.WLSClearStatement(conn, qry_roi, true);
	  }
	}	
	tres.setStatusSuccess(true);
	tres.setDeleteCount(delRes);
	tmOpData = new DBOperationMetaData();

	tmOpData.setOpType(3);
	tmOpData.setRecordTypeNameNS(rtNSUrl);
	tmOpData.setRecordTypeName((String)rtName);
	tmOpData.setSelectCriteria(resultcrit);
	tmOpData.setBindParams(newtrgtableEntries);

   //store the DBOperationMetaData
   transResult.add(tmOpData);

	}
	catch(SQLException sqle){
		// The response is marked failed with the request handle as locator before the exception is
		// thrown; nothing is added to transResult on failure.
		logger.error(sqle); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(sqle.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", sqle);
	}
	catch(DataException de){
		logger.error(de); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(de.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", de);
	}
}
  
   /**
    * Same delete as processDeleteCached, but no rowids or DBOperationMetaData are collected; the
    * temporary table is still cleared so its row count becomes the delete count.
    */
   static void processDeleteNonCached(Connection conn, DeleteRequest delreq,
		    CSWRequest csReq,  CSWResult cswRes, ArrayList transResult) throws CSWException {
	TransactionResponse tres = (TransactionResponse)cswRes.getResult();	
	TransactionRequest tRESReq = (TransactionRequest)csReq.getRequest();

	String dbDeleteCommand =null;
	OraclePreparedStatement pst_del = null;
	
	String qry_roi = null;
  
	String rtNSUrl = "";
	String rtName = "";
  
	ArrayList roots_list = tRESReq.getRootAttrs();
	
	try{
		rtNSUrl = CSWProcessor.getNsUrlSegment(delreq.getTypeName());
		rtName = CSWProcessor.getNameSegment(delreq.getTypeName());
		logger.finest(" Begin processDelete ");
		logger.finest(" rtNSUrl: " + rtNSUrl + " rtName: " + rtName);
		// RET TABLE NAME FOR THIS RESOURCE TYPE
		String tgtTab = oracle.spatial.util.Util.checkSQLName( (String)((Hashtable)csReq.getCSWCacheManager().getTypeInfo()
											  .get ( rtNSUrl + CacheConstants.NS_SEP + rtName ))
									 .get( CSWConstants.DATAPOINTER ),CacheConstants.ObjNameMaxLen);
		ArrayList csWhereBindParams = new ArrayList();
		String csWhereClause = generateWhereClause( conn, 
												delreq.getFilter(), 
								    rtNSUrl 
									+ CacheConstants.NS_SEP + rtName,
								    "t", 
								    roots_list, 
								    csWhereBindParams, 
								    csReq, 
								    delreq.getIndexViewJoin(),
								    delreq.getIndexInfo(),
									delreq.getSpatialCollInfo() );
  
		ArrayList bindParamsForCSWJoin = new ArrayList();
	
		if(csWhereClause != null){
			if(!delreq.getIndexViewJoin()){
				if(delreq.getSpatialCollInfo(rtNSUrl 
									   + CacheConstants.NS_SEP + rtName) == null){

					Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
					csWhereClause = (String)cswWhereClParams[0];
					dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
				}
				else{
					Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + delreq.getSpatialCollInfo(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
					csWhereClause = (String)cswWhereClParams[0];
					dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
				}
			}
		else{
			if(delreq.getSpatialCollInfo(rtNSUrl 
									   + CacheConstants.NS_SEP + rtName) == null){
						Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
											+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v  where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
				csWhereClause = (String)cswWhereClParams[0];
				dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
			}
			else{
				Object[] cswWhereClParams = processWhereClause(" select distinct(t.recordId) from " + tgtTab + " t, " + generateXMLTableClause(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName, csReq.getCSWCacheManager(), delreq.getIndexInfo()) + " v, " + delreq.getSpatialCollInfo(rtNSUrl 
										+ CacheConstants.NS_SEP + rtName).generateCSWFromClauseSegment() + "   where " + csWhereClause, conn, csWhereBindParams, csReq, bindParamsForCSWJoin);
				csWhereClause = (String)cswWhereClParams[0];
				dbDeleteCommand = "DELETE FROM " + tgtTab + " t  " + csWhereClause;
			}
		}
	}
	else{
		dbDeleteCommand = "DELETE FROM " + tgtTab + " t  ";
	}	
  
	int delRes = 0;
	
	if(csWhereClause == null || (!csWhereClause.equals(""))){
		try{
			pst_del = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);	
								
			// Binding where clause parameters
			CSWProcessor.bindInputParams(conn,pst_del, bindParamsForCSWJoin);
					
			logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
			logger.finest("DB Command: " + dbDeleteCommand);
			WSProperties.logBindParams(logger, bindParamsForCSWJoin);
			pst_del.executeUpdate();	
					
		} finally {
			if ( pst_del != null ){
				pst_del.close();
			}
			Util.WLSClearStatement(conn, dbDeleteCommand, true);
		}

		// the delete count is the number of rows cleared from the temporary table
		try{
			qry_roi = "delete from mdsys.csw_trg_table_temp$ ";	
			pst_del = (OraclePreparedStatement)conn.prepareStatement(qry_roi);
			logger.finest("DB Command: " + qry_roi);	
			delRes = pst_del.executeUpdate();
		}finally{
		  
			if ( pst_del != null )
				pst_del.close();
			
			Util.WLSClearStatement(conn, qry_roi, true);
		}
	}	
	tres.setStatusSuccess(true);
	tres.setDeleteCount(delRes);
		   
	}
	catch(SQLException sqle){
		logger.error(sqle); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(sqle.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", sqle);
	}
	catch(DataException de){
		logger.error(de); 
		tres.setStatusSuccess(false);
		tres.setErrorLocator(delreq.getHandle());
		tres.setMessage(de.getMessage());
		tres.setHandle(delreq.getHandle()); 
		throwCSWException(csReq, "CSW-1019", de);
	}
}

static void populateResultSet(String reqId, CSWResultSetCache rscache, OracleResultSet rset)throws SQLException {
	populateResultSet(reqId,rscache,rset,-1);
}

static void populateResultSet(String reqId, CSWResultSetCache rscache, OracleResultSet rset, int userExpTime)throws SQLException {

	logger.finest("Inside populateResultSet ");
	
	ArrayList rsetArray = new ArrayList();
	ArrayList rsetDocsType = new ArrayList();

	while (rset.next()){
    	// Column 1 must hold the XML record and column 2 its type name; the two lists stay
    	// parallel by index.
    	XMLType xml = XMLType.createXML(rset.getOPAQUE(1));
		String rType = rset.getString(2);
		XMLDocument xdoc = (XMLDocument) xml.getDocument();
		rsetArray.add(xdoc);
		rsetDocsType.add(rType);
		logger.finest("Inside populateResultSet : "+rsetArray.size());
	}	
	logger.finest("requestId : "+reqId);	
	Hashtable reqIdXMLRest = rscache.getResultSetCache();
	Hashtable reqIdType = rscache.getResultSetTypeInfoCache();
	// A second call with the same reqId replaces the earlier lists and expiry.
	reqIdXMLRest.put(reqId, rsetArray);
	reqIdType.put(reqId, rsetDocsType);
	
	GregorianCalendar currTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	currTime.setTime(new Date());

	// Any nonzero value, including the -1 passed by the shorter overload, adds
	// CSWConstants.EXPIRY_TIME minutes. Zero stores the current time, so the entry counts as
	// expired on the next check.
	if(userExpTime!=0){
		currTime.add(Calendar.MINUTE, CSWConstants.EXPIRY_TIME);
	}
	
	rscache.getResultSetExpiryCache().put(reqId, currTime);
}


static int requestIdSeq = 0;

/**
 * Synchronized so concurrent callers never get the same number. Post-increment makes the first id
 * "0"; the int counter wraps to negative after Integer.MAX_VALUE.
 */
static synchronized String generateRequestId(){
	String reqId = null;
	reqId = "" + requestIdSeq++;
	return ( reqId );
}


static boolean hasExpired(String reqId, CSWRequest csReq){

	GregorianCalendar currTime = new GregorianCalendar();
	GregorianCalendar expTime = (GregorianCalendar)csReq.getCSWResultSetCache()
									.getResultSetExpiryCache()
									.get(reqId);

	// A request id with no expiry entry is treated as expired.
	if(expTime==null){
		return true;
	}
	
	// after() compares instants, so the UTC time stored by populateResultSet and this default-zone
	// time compare correctly. A time exactly equal to the expiry is not yet expired.
	if(currTime.after(expTime)){
		return true;
	}	
	else{
		return false;
	}
	
}

  /**
   * This method is the 'processor for the CSW request'.
   * After receiving the request along with the handle to database
   * connection, it:
   * <UL>
   * <LI> Obtains the read lock on the metadata representations cache.
   * <LI>Type of the request is identified and corresponding processing 
   * is done based on the type of the incoming CSW request
   * <LI> For GetCapabilities, the capabilities document is computed
   *      and set on the result
   * <LI> For DescribeRecord, representation definitions of the type(s)
   *      present in cache are set on the result
   * <LI> For GetDomain, the domain values of the requested parameter
   *      are collected from the cache
   * <LI> For Transaction, operations in the request are executed on the 
   *      tables & corresponding updates are made to the cache - obtaining 
   *      the write lock.
   * <LI> For GetRecords & GetRecordById, query is executed on the tables
   * <LI> Finally the read lock is released
   * </UL>
   * @param request  CSW request object 
   * @param c  handle to database connection
   * @param cswResult result object for carrying the response for the CSW request
   * @exception CSWException: Exception resulting errors in exception codes
   */
  public static void processDB(CSWRequest request, Connection c, 
                               CSWResult cswResult) throws CSWException {
      // This read lock is taken before the try. The finally clause at the end releases it on every
      // path through the try, including rethrown CSWExceptions.
      request.getCSWCacheManager().readerMDLock();
      try {
          if (request.getType() == 1) {
              Query q = ((GetRecordsRequest)request.getRequest()).getQuery();
              cswResult.setResult(new GetRecordsResponse());
              cswResult.setType(1);
              // A GetRecords request without a query returns an empty GetRecordsResponse.
              if (q != null) {
                  processQuery(q, cswResult, c, request);
              }
          } else if (request.getType() == 2) {
              cswResult.setResult(new GetRecordByIdResponse());
              cswResult.setType(2);
              processQueryById(cswResult, c, request);
                  
          } else if (request.getType() == 5) {
              GetDomainResponse gdr = new GetDomainResponse();
              String parameterName = ((GetDomainRequest)
                                          request.getRequest()).getParameterName();
              logger.finest("parameterName : " + parameterName);
              Hashtable domainsInfo = request.getCSWCacheManager()
                  .getDomainInfo();
              // Collects, for each cached domain, the value list of the requested parameter.
              // Domains without that parameter are left out, so an unknown parameter yields an
              // empty result rather than an error.
              Enumeration domainEnum = domainsInfo.keys();
              Hashtable domainResults = new Hashtable();
              while (domainEnum.hasMoreElements()) {
                  String domainName = (String)domainEnum.nextElement();
                  Hashtable domainInfo = (Hashtable)domainsInfo.get(domainName);
                  ArrayList valueSet = (ArrayList)domainInfo.get(parameterName);
                  if (valueSet !=  null) {
                      domainResults.put(domainName, valueSet);
                  }
              }
              gdr.setDomainResults(domainResults);
              cswResult.setResult(gdr);
              cswResult.setType(5);
              
          } else if (request.getType() == 4) {
              try {
                  DescribeRecordResponse dr = new DescribeRecordResponse();
                  Hashtable typeInfo = request.getCSWCacheManager()
                      .getTypeInfo();
                  DescribeRecordRequest describeRecordRequest = 
                      (DescribeRecordRequest)request.getRequest();
                  ArrayList reqTypeNames = describeRecordRequest
                      .getTypeNames();
                  // With no type names requested, every cached type name is listed instead of a
                  // schema document.
                  if (reqTypeNames !=  null && reqTypeNames.size() !=  0) {
                      // With several names, only the names are recorded and no schema document is
                      // set.
                      if (reqTypeNames.size() > 1) {
                          
                          for (int nm = 0; nm < reqTypeNames.size(); nm++) {
                              String rtName1 = (String)reqTypeNames.get(nm);
                              Hashtable tInfo = (Hashtable)typeInfo.get(rtName1);
                              dr.addRecordTypeName((String)reqTypeNames
                                                       .get(nm));
                          }
                          
                      } else {
                          String reqTypeName = (String)reqTypeNames.get(0);
                          logger.finest("typeName " + reqTypeName);
                          Hashtable typeInfoTemp = (Hashtable)typeInfo
                              .get(reqTypeName);
                          // A type that refers to a shared XSD gets that schema trimmed to the
                          // top-level element for its name segment. Otherwise the
                          // DESCRIBERECORDTYPE document cached with the type is used.
                          String xsdRef = request.getCSWCacheManager()
                              .getrtXSDRef(reqTypeName);
                          if (xsdRef !=  null) {
                              XMLDocument cdoc = 
                                  (XMLDocument)request.getCSWCacheManager()
                                  .getrtRefXSD(xsdRef);
                                      
                              dr.setXMLDocument(cdoc);
                              
                              ArrayList reNames = new ArrayList();
                              reNames.add(getNameSegment(reqTypeName));
                              removeRedundantXSDElements(cdoc, reNames);
                          } else {
                              // A requested type missing from the cache leaves typeInfoTemp null
                              // and surfaces as CSW-1018.
                              XMLDocument cdoc = (XMLDocument)
                                  typeInfoTemp
                                  .get(CSWConstants.DESCRIBERECORDTYPE);
                              dr.setXMLDocument(cdoc);
                              if (cdoc.getDocumentElement() ==  null) {
                                  logger.finest("Document Elem is null");
                              } else {
                                  logger.finest("Document Elem is NOT null");
                              }
                          }
                          
                      }
                                  
                  } else {
                      Enumeration rtEnum1 = typeInfo.keys();
                      while (rtEnum1.hasMoreElements()) {
                          String rtName = (String)rtEnum1.nextElement();
                          Hashtable typeInfoTemp = (Hashtable)typeInfo.get(rtName);
                          dr.addRecordTypeName(rtName);
                      }
                  }
                  
                  // set result
                  cswResult.setResult(dr);
                  cswResult.setType(4);
                              
              } catch (XSLException xe) {
                  throwCSWException(request, "CSW-1013", xe);
              }
              
          } else if (request.getType() == 3) {
              try {
                  
                  GetCapabilitiesResponse gcr = 
                      new GetCapabilitiesResponse();
                  Hashtable typeInfo = request.getCSWCacheManager()
                      .getTypeInfo();
                  // An empty type cache is reported as CSW-1022 before any capabilities are
                  // computed.
                  if (typeInfo.size() ==  0) {
                      throwCSWException(request, "CSW-1022", null);
                  }
                  Enumeration rtEnum = typeInfo.keys();
                  while (rtEnum.hasMoreElements()) {
                      String rtName = (String)rtEnum.nextElement();
                      gcr.addTypeName(rtName);
                  }
                  XMLDocument cdoc = request.getCSWCacheManager()
                      .computeCSWCapabilities(c,request.getGetBaseURI(), 
                                              request.getPostBaseURI());
                  gcr.setXMLDocument(cdoc);
                  cswResult.setResult(gcr);
                  cswResult.setType(3);
                  
              } catch (SQLException e) {
                  throwCSWException(request, "CSW-1019", e);
              } catch (XSLException xe) {
                  throwCSWException(request, "CSW-1013", xe);
              } catch (IOException ie) {
                  throwCSWException(request, "CSW-1011", ie);
              }
              
          } else if (request.getType() ==  6) {
              TransactionRequest transactionRequest = (TransactionRequest)
                  request.getRequest();
              TransactionResponse transactionResponse = 
                  new TransactionResponse();
              ArrayList operations  = transactionRequest.getOperations();
              ArrayList dbOperationMetaDataList = new ArrayList();
              // Set once a data lock has been taken, so the finally clause releases locks only
              // when the locking loop has run.
              boolean mdlocked = false;
              String[] rtNames = null;
              try {
                  // A result already set on cswResult is kept. The fresh TransactionResponse is
                  // used only when none is present.
                  if (cswResult.getResult() ==  null) {
                      cswResult.setResult(transactionResponse);
                  }
                  cswResult.setType(6);
                  if (operations !=  null) {
                      // Auto-commit is switched off so that all operations of one transaction are
                      // committed together, or rolled back together in the catch clauses.
                      c.setAutoCommit(false);
                      for (int i = 0; i < operations.size(); i++) {
                          // Operations are dispatched on the exact class name. A subclass of these
                          // request types, or any other class, is passed over without effect.
                          if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.InsertRequest")) {
                              processInsert(c, (InsertRequest)operations.get(i),
                                            request, cswResult, 
                                            dbOperationMetaDataList);
                          } else if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.UpdateRequest")) {
                              processUpdate(c, (UpdateRequest)operations.get(i),
                                    request, cswResult, dbOperationMetaDataList);
                          } else if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.DeleteRequest")) {
                              processDelete(c, (DeleteRequest)operations.get(i),
                                            request, cswResult, 
                                            dbOperationMetaDataList);
                          }
                          // Stops at the first operation that marks the response as failed, so the
                          // operations after it are not run.
                          if (!transactionResponse.getStatusSuccess()) {
                              break;
                          }
                      }
                      if (transactionResponse.getStatusSuccess()) {
                          logger.finest("transactionResponse is success");
                          if (dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0) {
                              logger.finest("dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0");
                              
                              // One key per operation, so a type touched by several operations
                              // appears several times. It is then locked, and later unlocked, that
                              // many times.
                              Vector vec = getDBOperationMetadataRecordTypes(dbOperationMetaDataList);
                              
                              // Names are sorted so that concurrent transactions take the per-type
                              // write locks in the same order and cannot wait on each other in a
                              // cycle.
                              rtNames = sortRecordTypes(vec);
                              for (int rt = 0; rt < rtNames.length; rt++) {
                                  request.getCSWCacheManager().writerDataLock(rtNames[rt]);
                                  mdlocked = true;
                              }
                          }
                          // The cache is brought in line with the database only after every
                          // operation has succeeded. This happens under the data write locks and
                          // before the commit.
                          if (dbOperationMetaDataList != null && 
                              dbOperationMetaDataList.size() > 0) {
                              for (int md = 0; md < 
                                   dbOperationMetaDataList.size(); md++) {
                                  DBOperationMetaData dbOpMetaData = 
                                      (DBOperationMetaData)
                                      dbOperationMetaDataList.get(md);
                                  // Operation type 1, an insert. Every column of the new row is
                                  // stored in the record info under its key. Its data type goes
                                  // into the record type info only when one was supplied.
                                  if (dbOpMetaData.getOpType() == 1) {
                                      // Type info is keyed by namespace, NS_SEP and type name. Its
                                      // DATAPOINTER entry names the record info and record type
                                      // info tables used below. A type missing from the cache
                                      // makes this lookup fail, and the transaction is rolled back
                                      // and reported as CSW-1019.
                                      String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                          .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() + 
                                                            CacheConstants.NS_SEP + dbOpMetaData.getRecordTypeName()))
                                          .get(CSWConstants.DATAPOINTER);
                                      Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordInfo().get(rtNamePtr);
                                      
                                      Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordTypeInfo().get(rtNamePtr);
                                      
                                      Hashtable rtrow = dbOpMetaData.getRowContent();
                                      Hashtable rtrowtypes = dbOpMetaData.getRowContentTypeInfo();
                                      
                                      Enumeration recEnum = rtrow.keys();
                                      while (recEnum.hasMoreElements()) {
                                          String key = (String)recEnum.nextElement();
                                          XMLType xt1 = (XMLType)rtrow.get(key);
                                          String dtype1 = (String)rtrowtypes.get(key);
                                          
                                          // now put it in record info
                                          rInfo.put(key, (XMLDocument)(xt1.getDocument()));
                                          if (dtype1 !=  null) {
                                              rtInfo.put(key, dtype1);
                                          }
                                          
                                      }
                                      
                                  } else if (dbOpMetaData.getOpType() == 2) {
                                      // Operation type 2, an update. When new row content is
                                      // carried, it replaces the cached entries directly and no
                                      // reload is needed.
                                      if (dbOpMetaData.getRowContent() != null) {
                                          // set the entry directly as new value
                                          String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                              .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                                 CacheConstants.NS_SEP + 
                                                                 dbOpMetaData.getRecordTypeName()))
                                              .get(CSWConstants.DATAPOINTER);
                                          
                                          Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordInfo().get(rtNamePtr);
                                          Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordTypeInfo().get(rtNamePtr);
                                              
                                          Hashtable newrtrow = dbOpMetaData.getRowContent();
                                          Hashtable newrtrowTypes = dbOpMetaData.getRowContentTypeInfo();
                                          
                                          Enumeration recEnum = newrtrow.keys();
                                          while (recEnum.hasMoreElements()) {
                                              String key = (String)recEnum.nextElement();
                                              XMLType xt1 = (XMLType)newrtrow.get(key);
                        
                                              String dtype1 = null;
                                              if (newrtrowTypes !=  null) {
                                                  dtype1 = (String)newrtrowTypes
                                                      .get(key);
                                              }
                        
                                              // A column without a supplied type keeps the type
                                              // already cached for that key.
                                              if (dtype1 ==  null){
                                                  dtype1 = (String)rtInfo
                                                      .get(key);
                                              }
                        
                                              // now put it in record info
                                              rInfo.put(key, (XMLDocument)(xt1.getDocument()));
                                              if (dtype1 !=  null) {
                                                  rtInfo.put(key, dtype1);
                                              }
                                          }
                                          // Keys listed for deletion are dropped after the new
                                          // values are written. A key present in both lists
                                          // therefore ends up removed.
                                          ArrayList taken = dbOpMetaData.getToBeDeletedKeys();
                                          if (taken != null) {
                                              for (int delt = 0; delt < taken.size(); delt++) {
                                                  String key = (String)taken.get(delt);
                                                  rInfo.remove(key);
                                                  if (rtInfo != null) {
                                                      rtInfo.remove(key);
                                                  }
                                              }
                                          }
                                              
                                      } else {
                                          // Without row content, the listed keys are dropped and
                                          // the rows are read back using the update's select
                                          // criteria and bind parameters. The reload uses the same
                                          // connection before the commit, so it sees this
                                          // transaction's uncommitted changes.
                                          String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                              .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                                 CacheConstants.NS_SEP + 
                                                                 dbOpMetaData.getRecordTypeName()))
                                              .get(CSWConstants.DATAPOINTER);
                                          Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordInfo().get(rtNamePtr);
                                          Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordTypeInfo().get(rtNamePtr);
                                          // delete all the columns to be deleted and reload table
                                          ArrayList taken = dbOpMetaData.getToBeDeletedKeys();
                                          if (taken != null) {
                                              for (int delt = 0; delt < taken.size(); delt++) {
                                                  String key = (String)taken.get(delt);
                                                  rInfo.remove(key);
                                                  if (rtInfo != null) {
                                                      rtInfo.remove(key);
                                                  }
                                              }
                                          }
                                          // now load the thing again
                                          request.getCSWCacheManager().loadTable(dbOpMetaData.getRecordTypeNameNS() 
                                                                                 ,dbOpMetaData.getRecordTypeName(),
                                                                                 c, dbOpMetaData.getSelectCriteria(),
                                                                                 dbOpMetaData.getBindParams());
                                      }
                                      
                                  } else if (dbOpMetaData.getOpType() == 3) {
                                      // remove the deleted keys from the cache
                                      
                                      String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                          .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                             CacheConstants.NS_SEP + 
                                                             dbOpMetaData.getRecordTypeName()))
                                          .get(CSWConstants.DATAPOINTER);
                                      Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordInfo().get(rtNamePtr);
                                      Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordTypeInfo().get(rtNamePtr);
                                      // Operation type 3, a delete. The bind parameters carry the
                                      // deleted keys, each read through strVal().
                                      ArrayList bindParams = dbOpMetaData.getBindParams();
                                      for (int delt = 0; delt < bindParams.size(); delt++) {
                                          String key = ((CacheItem)bindParams.get(delt)).strVal();
                                          rInfo.remove(key);
                                          if (rtInfo != null) {
                                              rtInfo.remove(key);
                                          }
                                      }
                                  }
                              }
                              logger.finest("commiting");
                              c.commit();
                          }else {
                              c.commit();
                          }
                          
                      }
                  }
              } catch (SQLException se) {
                  // Undoes every operation of this transaction, then reports CSW-1019.
                  c.rollback();
                  logger.error(se);
                  throwCSWException(request, "CSW-1019", se);
              } catch (Exception e) {
                  c.rollback();
                  logger.error(e);
                  throwCSWException(request, "CSW-1019", e);
              } finally {
                  // Releases each name in rtNames once, matching the locking loop above.
                  if (dbOperationMetaDataList != null && 
                      dbOperationMetaDataList.size() > 0) {
                      if (mdlocked) {
                          for (int rtl = 0; rtl < rtNames.length; rtl++) {
                              request.getCSWCacheManager()
                                  .writerDataUnLock(rtNames[rtl]);
                          }
                      }
                  }
              }
              
          } else if (request.getType() ==  7) {
      
          }
      } catch (RuntimeException e) {
          // Unchecked failures, such as a failed cast or a missing cache entry met during a
          // lookup, are reported as CSW-1018.
          logger.error(e);
          throwCSWException(request, "CSW-1018", e);
          return;
      } catch (CSWException ine) {
          // This clause must stay ahead of the generic Exception clause. CSWExceptions raised
          // inside, with their own codes such as CSW-1013 or CSW-1022, then pass through unchanged
          // instead of being reported again as CSW-1019.
          logger.error(ine);
          throw ine;
      } catch (Exception e) {
          logger.error(e);
          throwCSWException(request, "CSW-1019", e);
          return;
      } finally {
          request.getCSWCacheManager().readerMDUnLock();
      }
  }
  
  /**
   * This static method removes the top level elements from the XSD
   * whose name is not in the given list
   * @param queryElems - Array list of element names to keep
   */
  public static void removeRedundantXSDElements(Document cloneDoc, 
                                         ArrayList queryElems)
      throws XSLException {
      XMLElement tbele = ((XMLElement)((XMLDocument)cloneDoc).getDocumentElement());
      String elemSel = "";
      // A throwaway element that only declares the xsd prefix, used to resolve xsd: in the XPath.
      // Its own name plays no part.
      XMLElement constEle = (XMLElement)
          ((new XMLDocument()).createElement("wfsNSResolve"));
      constEle.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                              "xmlns:xsd",
                              "http://www.w3.org/2001/XMLSchema");
      // Builds a conjunction such as @name != "A" and @name != "B" for the names A and B. The
      // XPath then picks every top-level xsd:element whose name is in none of the list.
      for (int i = 0;i < queryElems.size();i++) {
          if (i > 0) {
              elemSel = elemSel + " and ";
          }
          elemSel = elemSel + "@name != \"" + 
              (String)queryElems.get(i) + "\"";
      }
      // Only direct xsd:element children of xsd:schema match, which is why they can be removed
      // from the document element. Types and other declarations are kept.
      NodeList selectElems = tbele
          .selectNodes("/xsd:schema/xsd:element[" + 
                       elemSel + "]", constEle);

      for (int i = 0;i < selectElems.getLength();i++) {
          tbele.removeChild(selectElems.item(i));
      }
      
      
  }
  
  /**
   * This static method returns the record type name unchanged
   * @param rtName - Record type name.
   */
  static String extractSuffix(String rtName) {
      return rtName;
  }
  
  /**
   * Returns one namespace, NS_SEP, type name key per operation, in operation order, with
   * duplicates kept. This matches the key form of the type info.
   */
  static Vector getDBOperationMetadataRecordTypes(ArrayList dbOperationMetaDataList) {
      
      Vector recordTypes = new Vector();
      for (int i1 = 0;i1 < dbOperationMetaDataList.size();i1++) {
          DBOperationMetaData ms = (DBOperationMetaData)dbOperationMetaDataList.get(i1);
          recordTypes.add(ms.getRecordTypeNameNS() + CacheConstants.NS_SEP +
                          ms.getRecordTypeName());
      }
      return recordTypes;
  }
  
  static String[] sortRecordTypes(Vector recordTypes) {
      
      // sorted so that the data locks are taken in a fixed order
      
      if (recordTypes ==  null || recordTypes.size() ==  0) {
          // Empty or null input gives null. The transaction code calls this only for a non-empty
          // list.
          return null;
      }
      String[] stringArray = new String[recordTypes.size()];
      Vector modMds = new Vector();
      // Sorts the caller's vector itself, in natural String order.
      Collections.sort(recordTypes);
      
      int count1 = 0;
      Iterator tterator = recordTypes.iterator();
      while (tterator.hasNext()) {
          stringArray[count1++] = (String)tterator.next();
      }
      return stringArray;
  }
  
  /**
   * This static method transforms the node based on the
   * associated stylesheet
   *
   */

  static ArrayList transformRootNodeInsert(Node targetNode, 
                                     CSWRequest request) 
  throws XSLException,IOException, CSWException {
      // On normal return the list always holds two entries. The first is the stored form: the node
      // itself when no record type stylesheet is mapped, otherwise that stylesheet's result. The
      // second is the brief form as a separate node.
      ArrayList results = new ArrayList();
      Hashtable sMap = request.getCSWCacheManager().getRecordTypeMap();
      Hashtable rtMap = request.getCSWCacheManager().getRecordTypeNameMap();
      String nsURI = targetNode.getNamespaceURI();
      String nsLocal = targetNode.getLocalName();
    
      // Both maps are keyed by the element's namespace URI, NS_SEP and local name.
      Document node = (Document)sMap
          .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      
      String rtName = (String)rtMap
          .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      if (node ==  null) {
          results.add(targetNode);
          XMLDocument contentDoc = new XMLDocument();
          Node tmtg = contentDoc.importNode(targetNode, true);
          contentDoc.appendChild(tmtg);
          // Without a mapping stylesheet, the brief pattern is looked up under the element's own
          // qualified name.
          String styleS = getTypeXSLPattern("brief", nsURI 
                                            + CacheConstants.NS_SEP + nsLocal, 
                                            request);
          // With no brief pattern, a deep copy of the node in a new document serves as the brief
          // form.
          if (styleS ==  null) {
              XMLDocument cdoc = new XMLDocument();
              Node cnode = cdoc.importNode(targetNode, true);
              cdoc.appendChild(cnode);
              results.add(cnode);
              return results;
          }
        
          StringReader styleReader = new StringReader(styleS);
          XSLProcessor xslp = new XSLProcessor();
          XSLStylesheet xslS =  xslp.newXSLStylesheet(styleReader);
          XMLDocumentFragment xmldf = xslp.processXSL(xslS,contentDoc);
        
          XMLDocument cdoc = new XMLDocument();
          Node cnode = cdoc.importNode(xmldf, true);
          cdoc.appendChild(cnode);
          results.add((XMLElement)cdoc.getDocumentElement());
        
        
          return results;
      } else {
          // The input is deep-copied into a new document, so the transformation works on a
          // separate tree and targetNode is left unchanged.
          XMLDocument contentDoc = new XMLDocument();
          Node tmtg = contentDoc.importNode(targetNode, true);
          contentDoc.appendChild(tmtg);
        
          // The stylesheet is held as a document, so it is printed as UTF-8 and parsed again to
          // build the XSLStylesheet.
          ByteArrayOutputStream barrayStream = new ByteArrayOutputStream();
          ((XMLDocument)node).print(barrayStream,"UTF-8");
        
          XSLProcessor xslp = new XSLProcessor();
          XSLStylesheet xslS =  xslp
              .newXSLStylesheet(new StringReader(barrayStream.toString()));
          XMLDocumentFragment xmldf = xslp.processXSL(xslS, contentDoc);
          results.add(xmldf);
          // The first result is copied into its own document so the brief stylesheet runs on the
          // mapped record, not on the input node.
          XMLDocument other = new XMLDocument();
          Node otherNode = other.importNode(xmldf, true);
          other.appendChild(otherNode);
          logger.finest(nsURI + CacheConstants.NS_SEP + rtName);
          // Here the brief pattern is looked up under the mapped record type name, still in the
          // input element's namespace.
          String styleS = getTypeXSLPattern("brief", nsURI + 
                                            CacheConstants.NS_SEP + rtName, 
                                            request);
          if (styleS ==  null) {
              XMLDocument cdoc = new XMLDocument();
              Node cnode = cdoc.importNode(xmldf, true);
              cdoc.appendChild(cnode);
              results.add(cnode);
              return results;
          }
          logger.finest(styleS);
          StringReader styleReader = new StringReader(styleS);
          XSLStylesheet xslS1 =  xslp.newXSLStylesheet(styleReader);
          XMLDocumentFragment xmldf1 = xslp.processXSL(xslS1, other);
          XMLDocument cdoc = new XMLDocument();
          Node cnode = cdoc.importNode(xmldf1, true);
          cdoc.appendChild(cnode);
          results.add((XMLElement)cdoc.getDocumentElement());
          return results;
      }
  }

  
  /**
   * This static method transforms the node on top level based on the
   * associated stylesheet
   *
   */
  static Node transformRootNode(Node targetNode, CSWRequest request) 
  throws XSLException,IOException {
        Hashtable sMap = request.getCSWCacheManager().getRecordTypeMap();
        String nsURI = targetNode.getNamespaceURI();
        String nsLocal = targetNode.getLocalName();
    
        Document node = (Document)sMap
            .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      
        // With no stylesheet mapped, the input node is returned as is. Otherwise the caller
        // receives the transformation result as a document fragment.
        if (node ==  null) {
            return targetNode;
        }
    
        // A deep copy in a new document keeps targetNode and its owner document unchanged by the
        // transformation.
        XMLDocument contentDoc = new XMLDocument();
        Node tmtg = contentDoc.importNode(targetNode, true);
        contentDoc.appendChild(tmtg);
    
        ByteArrayOutputStream barrayStream = new ByteArrayOutputStream();
        ((XMLDocument)node).print(barrayStream,"UTF-8");
    
        XSLProcessor xslp = new XSLProcessor();
        XSLStylesheet xslS =  xslp
            .newXSLStylesheet(new StringReader(barrayStream.toString()));
        XMLDocumentFragment xmldf = xslp.processXSL(xslS, contentDoc);
        
        return xmldf;
    
        }

	/*
	 * Insert processing.
	 */
	static void processInsert (Connection dbConnection,
			InsertRequest insertRequest,
			CSWRequest cswRequest,
			CSWResult cswRes,
			ArrayList dbOpList)
	throws CSWException
	{
		// Every failure below, including a missing type entry, ends in the catch at the bottom and
		// is reported as CSW-1019.
		TransactionResponse txnRes = (TransactionResponse) cswRes.getResult();
		try {

		ArrayList insertNodes = insertRequest.getContent();
		Node rtNode = null;
		Node insertNode = null;
		    
		Hashtable rtRows = new Hashtable();
		Hashtable rtTIs = new Hashtable();

		insertRequest.getHandle();
		((TransactionRequest) cswRequest.getRequest()).getVerboseResponse();
		((TransactionRequest) cswRequest.getRequest()).getRequestId();

		CSWCacheManager cswCache = cswRequest.getCSWCacheManager();
		Hashtable typeInfo = cswCache.getTypeInfo();
		Hashtable mapTypeName = cswCache.getMapTypeNameMap();
		
		ArrayList insertedNodes = new ArrayList();

		for (int i = 0; i < insertNodes.size(); i++)
		{
				// Need to get the record type name and NSUrl from the namespace
				// and local name on the element.
				// The URI has to be looked up from the locally defined NS on the element
				// and the reprocessed URI and local name should be passed in
				// to the database.

				rtNode = (Node) insertNodes.get(i);
				insertNode = (Node) insertNodes.get(i);

				String rtName = rtNode.getLocalName();
				logger.finest("rtName : " + rtName);
				String rtNSUrl = rtNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);

				// Looked up with the name and namespace as received, before the root node is
				// transformed. Only when found is it passed to the database and kept per inserted
				// row.
				String reprocessedRTURI = (String)mapTypeName.get(rtNSUrl+CacheConstants.NS_SEP+rtName);

				// Index 0 holds the node that is stored and index 1 the node echoed in a verbose
				// response. The type keys below use the transformed root's name, so it is read
				// again here.
				ArrayList retValues = transformRootNodeInsert(rtNode,cswRequest);
				rtNode = (Node) retValues.get(0);
				insertNode = (Node) retValues.get(1);

				rtName = rtNode.getLocalName();
				logger.finest("rtName : " + rtName);
				rtNSUrl = rtNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);

				XMLDocument xmldoc = new XMLDocument();
				xmldoc.appendChild(xmldoc.importNode(rtNode,true));

				Node myRootNode = xmldoc.getDocumentElement();
				rtName = myRootNode.getLocalName();
				logger.finest("rtName : " + rtName);
				rtNSUrl = myRootNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);				

				StringWriter sw1 = new StringWriter();
				PrintWriter w1 = new PrintWriter(sw1);
				xmldoc.print(w1);
				String outXMLStr = sw1.toString();
				logger.finest("outXML : " + outXMLStr);

				XMLType xml = new XMLType(dbConnection,outXMLStr);

				if ((rtNSUrl != null) &&
					(!rtNSUrl.equals(CSWConstants.NULL)))
				{
					// The type key must exist in typeInfo. A null entry throws
					// NullPointerException here and fails the whole insert request.
					int recordTypeId = ((Integer) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.RECORDTYPEID)).intValue();
					cswRes.getTypeHt().put(""+recordTypeId,rtNSUrl);
				}

				String dataPtr = (String) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.DATAPOINTER);

				logger.finest("tableName : " + dataPtr);

				ArrayList idPaths = (ArrayList) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.IDPATHS);
				ArrayList spatialPaths = (ArrayList) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.SPATIALCOLS);

				// Bind parameters of this record's preProcessInsert call
				ArrayList dbInputParams = new ArrayList();

			// Call preProcessInsert in the database.
			String dbCommand = "begin mdsys.sdo_csw_process.preProcessInsert ( ";
			OracleCallableStatement ocs = null;
			String resultStr = null;

		    try {
				if (xml != null)
				{
					// Bind the XML document as input
					CacheItem ci = new CacheItem();
					ci.setContent(xml);
					ci.setType(CacheConstants.XML_TYPE);
					dbInputParams.add(ci);
					dbCommand += " ?";
				}
				else
				{
					dbCommand += " null";
				}

				// Record type id paths
			        ARRAY recIdArray = null;
			        ARRAY idPathsNSArray = null;
				ArrayList pathList = cswRequest.getCSWCacheManager().getRecordTypeIdPathList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				String pathListType = cswRequest.getCSWCacheManager().getRecordTypeIdExtractorType(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (pathList != null) {
				    CacheItem ciIdPaths = new CacheItem();
				    // pathListType must be non-null whenever pathList is. For XPATH types the
				    // first array holds the processed paths and the second the raw ones; otherwise
				    // both hold the raw paths.
				    if (pathListType.equals("XPATH")) {
					idPathsNSArray = convertArrayListToStringList(processIdPaths(pathList),dbConnection);
					recIdArray = convertArrayListToStringList(pathList,dbConnection);
				    } else {
					idPathsNSArray = convertArrayListToStringList(pathList,dbConnection);
					recIdArray = convertArrayListToStringList(pathList,dbConnection);
				    }

			        ciIdPaths.setContent(idPathsNSArray);
				ciIdPaths.setType(Types.ARRAY);
				    dbInputParams.add(ciIdPaths);
				    dbCommand += ", ?";
			        CacheItem ci = new CacheItem();
			        ci.setContent(recIdArray);
				ci.setType(Types.ARRAY);
				    dbInputParams.add(ci);
				    dbCommand += ", ?";
				}
				else
				{
				    dbCommand += ", null";
				    dbCommand += ", null";
				}

				if (pathListType == null) {
				    dbCommand += ", null";
				} else {
				    dbCommand += ", ?";
				    CacheItem ciIdPathType = new CacheItem();
				    ciIdPathType.setContent(pathListType);
				    ciIdPathType.setType(Types.VARCHAR);
				    dbInputParams.add(ciIdPathType);
				}

				// Non-Filterable spatial elements and their SRIDs
				ArrayList   origSpatialCol = cswRequest.getCSWCacheManager().getRecordTypeOrigSpatialColList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (origSpatialCol != null && origSpatialCol.size() > 0 ) {
				    CacheItem ciSpatialElemArr = new CacheItem();
				    ciSpatialElemArr.setContent(convertArrayListToStringList(origSpatialCol,dbConnection));
					ciSpatialElemArr.setType(Types.ARRAY);
					dbInputParams.add(ciSpatialElemArr);
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				if (origSpatialCol != null && origSpatialCol.size() > 0 ) {
				    CacheItem ciSpatialElemPathArr = new CacheItem();
					ArrayList processedSpatialPaths = processSpatialPaths(origSpatialCol, rtNSUrl, rtName);
					logger.finest("processedSpatialPaths BEG");
					print(processedSpatialPaths);
					logger.finest("processedSpatialPaths END ");
				    ciSpatialElemPathArr.setContent(convertArrayListToStringListList(processedSpatialPaths,dbConnection));
					ciSpatialElemPathArr.setType(Types.ARRAY);
					dbInputParams.add(ciSpatialElemPathArr);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}
				// Pass in the local and foreign SRIDs.
				ArrayList localForeignSRIDs = cswRequest.getCSWCacheManager().getRecordTypeSpatialSrsInfo(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (localForeignSRIDs != null && localForeignSRIDs.size() > 0 ) {
					CacheItem ciSridsArr = new CacheItem();
					ciSridsArr.setContent(convertArrayListToStringListList(localForeignSRIDs,dbConnection));
					ciSridsArr.setType(Types.ARRAY);
					dbInputParams.add(ciSridsArr);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}
					ArrayList genericSpatialCollInfo = cswRequest.getCSWCacheManager().getGenericSpatialCollPathList(rtNSUrl+CacheConstants.NS_SEP+rtName);
					if ( genericSpatialCollInfo != null && genericSpatialCollInfo.size() > 0 ) {
						CacheItem ciGenericSpatialCollInfo = new CacheItem();
						// Spatial collection paths are resolved against the document built from
						// this record, not against the cached type alone.
						ciGenericSpatialCollInfo.setContent(convertArrayListToStringListList(processSpatialArrPaths((XMLDocument)xml.getDocument(),genericSpatialCollInfo,rtNSUrl,rtName),dbConnection));
						ciGenericSpatialCollInfo.setType(Types.ARRAY);
						dbInputParams.add(ciGenericSpatialCollInfo);
						dbCommand += ", ?";
					} else {
						dbCommand += ", null";
					}	
					ArrayList genericSpatialsrsInfo = cswRequest.getCSWCacheManager().getRecordTypeSpatialArrSrsInfo(rtNSUrl+CacheConstants.NS_SEP+rtName);
					if ( genericSpatialsrsInfo != null && genericSpatialsrsInfo.size() > 0 ) {
						CacheItem ciGenericSridInfo = new CacheItem();
						ciGenericSridInfo.setContent(convertArrayListToStringListList(genericSpatialsrsInfo,dbConnection));
						ciGenericSridInfo.setType(Types.ARRAY);
						dbInputParams.add(ciGenericSridInfo);
						dbCommand += ", ?";
					} else {
						dbCommand += ", null";
					}	

				// The namespace slot is always bound, using CSWConstants.NULL when there is no
				// URL, so the procedure never gets SQL NULL here.
				if ((rtNSUrl != null) &&
					(!rtNSUrl.equals(CSWConstants.NULL)))  {
					CacheItem ciRecordTypeNS = new CacheItem();
					ciRecordTypeNS.setContent(rtNSUrl);
					ciRecordTypeNS.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeNS);
					dbCommand += ", ?";
				} else {
					CacheItem ciRecordTypeNS = new CacheItem();
					ciRecordTypeNS.setContent(CSWConstants.NULL);
					ciRecordTypeNS.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeNS);
					dbCommand += ", ?";
				}

				if (rtName != null) {
					CacheItem ciRecordTypeName = new CacheItem();
					ciRecordTypeName.setContent(rtName);
					ciRecordTypeName.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeName);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				// recordTypeId
				CacheItem ciRecordTypeId = new CacheItem();
				// Always bound, even when the cache has no usable id for the key.
				int recTypeId = cswRequest.getCSWCacheManager().getRecordTypeId(rtNSUrl+CacheConstants.NS_SEP+rtName);
				ciRecordTypeId.setContent(new Integer(recTypeId));
				ciRecordTypeId.setType(Types.NUMERIC);
				dbInputParams.add(ciRecordTypeId);
				dbCommand += ", ?";

				// tblOwner
				// tblName
				CacheItem ciTblOwner = new CacheItem();
				String tmpStr = cswRequest.getCSWCacheManager().getRecordTableName(rtNSUrl+CacheConstants.NS_SEP+rtName);
				// The table name must be OWNER.TABLE. For "OWNER.RECORDS" this binds "OWNER" and
				// then "RECORDS". With no dot, substring(0, -1) throws and the insert fails.
				ciTblOwner.setContent(tmpStr.substring(0,tmpStr.indexOf(".")));
				ciTblOwner.setType(Types.VARCHAR);
				dbInputParams.add(ciTblOwner);
				dbCommand += ", ?";
				CacheItem ciTblName = new CacheItem();
				ciTblName.setContent(tmpStr.substring(tmpStr.indexOf(".")+1,tmpStr.length()));
				ciTblName.setType(Types.VARCHAR);
				dbInputParams.add(ciTblName);
				dbCommand += ", ?";

				// Add SRS name space
				tmpStr = cswRequest.getCSWCacheManager().getRecordTypeSRSNS(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (tmpStr != null) {
					CacheItem ciSRSNS = new CacheItem();
					ciSRSNS.setContent(tmpStr);
					ciSRSNS.setType(Types.VARCHAR);
					dbInputParams.add(ciSRSNS);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				// Add GML3 flag
				// default: N
				String gml3 = "N";
				boolean isGml3 = cswRequest.getCSWCacheManager().isGML3(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (isGml3) {
					gml3 = "Y";
				}
				// Only "Y" is ever bound. A non-GML3 type gets SQL NULL, not "N".
				if (isGml3) {
					CacheItem ciIsGML3 = new CacheItem();
					ciIsGML3.setContent(gml3);
					ciIsGML3.setType(Types.VARCHAR);
					dbInputParams.add(ciIsGML3);					
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				//SRIDs of spatial columns for filterable elements
				ArrayList sridCol = cswRequest.getCSWCacheManager().getRecordTypeSpatialColSRIDList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (sridCol != null && sridCol.size() > 0 ) {
				    CacheItem ciSpatialColSridArr = new CacheItem();
				    logger.finest("getRecordTypeSpatialColSRIDList");
				    ciSpatialColSridArr.setContent(convertArrayListToSDONUMLIST(sridCol,dbConnection));
				    ciSpatialColSridArr.setType(Types.ARRAY);
				    dbInputParams.add(ciSpatialColSridArr);
				    dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				ArrayList genericSpatialColinfo = cswRequest.getCSWCacheManager().getRecordTypeSpatialArrColSRIDList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if ( genericSpatialColinfo != null && genericSpatialColinfo.size() > 0 ) {
					CacheItem ciGenericSpatialColinfo = new CacheItem();
					logger.finest("getRecordTypeSpatialArrColSRIDList");
					ciGenericSpatialColinfo.setContent(convertArrayListToSDONUMLIST(genericSpatialColinfo,dbConnection));
					ciGenericSpatialColinfo.setType(Types.ARRAY);
					dbInputParams.add(ciGenericSpatialColinfo);
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				if (reprocessedRTURI == null) {
					dbCommand += ", null";
				} else {
					dbCommand += ",?";
					CacheItem ciReprocessedRTURI = new CacheItem();
					ciReprocessedRTURI.setContent(reprocessedRTURI);
					ciReprocessedRTURI.setType(Types.VARCHAR);
					dbInputParams.add(ciReprocessedRTURI);
				}

				// Add the final parameter here.
				dbCommand += ", ?";
				dbCommand += "); end;";

				// Register the result parameter here for now.
				logger.finest(" insertStr : " + dbCommand);
				ocs = (OracleCallableStatement) dbConnection.prepareCall(dbCommand);
				bindInputParams(dbConnection, ocs, dbInputParams);				
				// Inputs take bind indexes 1..size, so the OUT parameter is size+1. This holds
				// only while every "?" added above has one entry in dbInputParams.
				ocs.registerOutParameter(dbInputParams.size()+1,Types.VARCHAR);

				logger.finest("DB Command :" + dbCommand);
				WSProperties.logBindParams(logger, dbInputParams);
				ocs.execute();

				// This is for the resource id here
				resultStr = ocs.getString(dbInputParams.size()+1);
		    }
		    finally {
			    if (ocs != null) {
				    ocs.close();
			    }
			    // Runs even when execute fails, so the statement is closed and cleared before the
			    // exception reaches the outer catch.
			    Util.WLSClearStatement(dbConnection,dbCommand,false);
		    }

				// Counted only after the procedure returned. Records inserted earlier in this loop
				// stay counted if a later one fails.
				txnRes.incTotalInserted();
				insertedNodes.add(insertNode);

				// Collect the inserted rows per record type.
				Hashtable rowHt = (Hashtable) rtRows.get(rtNSUrl+CacheConstants.NS_SEP+rtName);
				Hashtable tiHt = (Hashtable) rtTIs.get(rtNSUrl+CacheConstants.NS_SEP+rtName);

				if (rowHt == null) {
					rowHt = new Hashtable();
					rtRows.put(rtNSUrl+CacheConstants.NS_SEP+rtName,rowHt);
				}

				if (tiHt == null) {
					tiHt = new Hashtable();
					rtTIs.put(rtNSUrl+CacheConstants.NS_SEP+rtName, tiHt);
				}

				String idStr = resultStr;
				// Rows are keyed by the id returned from the database, so a repeated id replaces
				// the earlier row for that type.
				rowHt.put(idStr,xml);

				if (reprocessedRTURI != null) {
					tiHt.put(idStr, reprocessedRTURI);
				}
		}

		// Only the exact, case-sensitive string "true" makes the response verbose. A handle entry
		// is added even when it is null.
		if (((TransactionRequest) cswRequest.getRequest()).getVerboseResponse() != null && 
			((TransactionRequest) cswRequest.getRequest()).getVerboseResponse().equals("true")) {
		    txnRes.addOpResult(insertedNodes);
			if (insertRequest.getHandle() != null) {
				txnRes.addInsertHandle(insertRequest.getHandle());
			} else {
				txnRes.addInsertHandle(null);
			}
		}

		// Rows are grouped per record type, and an operation entry is queued only for types whose
		// data pointer has a recordInfo entry.
		Enumeration keys = rtRows.keys();
		while (keys.hasMoreElements()){
			String curRT = (String)keys.nextElement();
			Hashtable rowHt = (Hashtable) rtRows.get(curRT);
			Hashtable tiHt = (Hashtable) rtTIs.get(curRT);

			String dpFromHT = (String) ((Hashtable) cswCache.getTypeInfo().get(curRT)).get(CSWConstants.DATAPOINTER);
				
			// Look for recordInfo
			if (cswCache.getRecordInfo().get(dpFromHT) != null) {
				DBOperationMetaData meta = new DBOperationMetaData();
				meta.setOpType(1);
				meta.setRecordTypeNameNS(getNsUrlSegment(curRT));
				meta.setRecordTypeName(getNameSegment(curRT));
				meta.setRowContent(rowHt);
				meta.setRowContentTypeInfo(tiHt);
				dbOpList.add(meta);
			}
		}

		txnRes.setStatusSuccess(true);

		}
		catch (Exception e) {
			logger.error(e);
			// The request handle is attached to the failed response before the error is rethrown.
			txnRes.setStatusSuccess(false);
			txnRes.setHandle(insertRequest.getHandle());
			throwCSWException(cswRequest, "CSW-1019", e);
		}

	}

	/**
	 * Builds a prefixed path from the tokens of a spatial path and declares
	 * a namespace prefix on the element for each token.
	 **/
	public static String processPath(String path, XMLElement xl) {
		// Each token carries a namespace URL and a local name. Prefixes are numbered from 1 on
		// every call, so calling again on the same element rebinds sal1, sal2 and so on to the new
		// URLs.
		WSStringTokenizer st = new WSStringTokenizer(path,CacheConstants.SPATIALPATHELEMSEP);
		String tmpToken = "";
		String tmpNSUrl = "";
		String tmpLocalName = "";
		int prefixCount = 1;
		int tokenCount = 1;
		String prefix = "sal";
		String newPath = "";
		while (st.hasMoreTokens()) {
			if (tokenCount == 1) {
				tokenCount++;
			} else {
				tmpToken = st.nextToken();
				tmpNSUrl = getNsUrlSegment(tmpToken);
				tmpLocalName = getNameSegment(tmpToken);
				xl.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+prefix+prefixCount, tmpNSUrl);
				// For tokens (ns1, a) and (ns2, b) the result is "sal1:a/sal2:b", with
				// xmlns:sal1=ns1 and xmlns:sal2=ns2 declared on xl. An empty path returns "".
				if (newPath.equals("")) {
					newPath = newPath+prefix+prefixCount+":"+tmpLocalName;
				} else {
					newPath = newPath+"/"+prefix+prefixCount+":"+tmpLocalName;
				}
				prefixCount++;
			}
		}
		return newPath;
	}

	/**
	 * Add namespace for shortform prefix and corresponding url.
	 */
	public static void addAttrNSDesc(CSWRequest cswRequest, XMLElement element) {
		ArrayList nsList = cswRequest.getNSList();
		for (int nsCount=0;nsCount<nsList.size();nsCount++) {
			// Each entry is {prefix, namespace URL}. A later entry with the same prefix overwrites
			// the earlier declaration.
			String[] arr = (String[])nsList.get(nsCount);
			element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+arr[0], arr[1]);
		}
	}

	/**
	 * Add XMLNS namespace decl for DC and DCT.
	 **/
	public static void addNSAttributes(XMLElement xmlElem)
	{
		xmlElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", CSWConstants.DC_URL);
		xmlElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dct", CSWConstants.DCT_URL);
		return;
	}

    /**
     * Returns the XSL pattern of the given record type for the element set
     * type, or null if there is none.
     */
	static String getTypeXSLPattern(String elemSetType,
									  String rtUrl,
									  CSWRequest request)
	throws CSWException
	{
		Document xslDoc = null;
		try {

			// Matching is exact and case-sensitive. Any other value, such as "full", leaves xslDoc
			// null, and the method returns null. A null elemSetType throws NullPointerException.
			if (elemSetType.equals("brief")) {
				// rtUrl must be a key in typeInfo. Otherwise this throws NullPointerException,
				// which the catch below does not handle.
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.BRIEFXSLPATTERN);
			}
			else if (elemSetType.equals("summary")) {
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.SUMMARYXSLPATTERN);
			}
			else if (elemSetType.equals("dcmi")) {
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.DCMIXSLPATTERN);
			}

			if (xslDoc == null) {
				return null;
			}

			ByteArrayOutputStream resultOS = new ByteArrayOutputStream();
			((XMLDocument) xslDoc).print(resultOS, "UTF-8");
			resultOS.close();
			return resultOS.toString();
		}
		catch (IOException e) {
			throwCSWException(request, "CSW-1007", e);
		}
		return null;
	}

  /**
   * Builds the response element for a processed request by branching on request.getType(); each
   * branch casts the request and result to its own classes, so a mismatched pair fails with
   * ClassCastException and surfaces as CSW-1020. Type 7 always throws CSW-1024, and any type not
   * handled here returns null.
   */
  public static XMLElement processOutput(CSWResult output,
                                         CSWRequest request) throws
      CSWException {

    try {
      if (request.getType() == 1) {

        String xslTemplate =
            ((GetRecordsRequest)request.getRequest()).getQuery().getXSLTemplate();

        // All three patterns come from the first type name only, so getTypeNames() must be
        // non-empty. They are computed before it is known whether any record needs them.
        String xslPatternBrief =
            getTypeXSLPattern("brief",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);
        String xslPatternSummary =
            getTypeXSLPattern("summary",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);
        String xslPatternDcmi =
            getTypeXSLPattern("dcmi",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);


        GetRecordsResponse response =
            (GetRecordsResponse)output.getResult();

        XMLDocument xmlDocument = new XMLDocument();
        XMLElement getRecordsResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetRecordsResponse");
        addNSAttributes(getRecordsResponse);
        addSchemaLocationAttribute(getRecordsResponse, output, request);
        getRecordsResponse.setAttribute("version", "2.0.0");

        XMLElement requestId =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:RequestId");
        getRecordsResponse.appendChild(requestId);
        requestId.appendChild(xmlDocument.createTextNode(((GetRecordsRequest)request.getRequest()).getRequestId()));

        XMLElement searchStatus =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:SearchStatus");
        CSWResultSetCache resultSetCache =
            request.getCSWResultSetCache();
        if( resultSetCache.getResultSetCache() != null )
          logger.finest(" cswResultSetCache.getResultSetCache()  is not null" );
        logger.finest(" output.getResult()).getRequestId() : " + ((GetRecordsResponse) output.getResult()).getRequestId() );
        ArrayList results =
            (ArrayList)resultSetCache.getResultSetCache().get(((GetRecordsResponse)output.getResult()).getRequestId());
        ArrayList resultTypeInfo =
            (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(((GetRecordsResponse)output.getResult()).getRequestId());
        String sStatus = null;
        // Status is NONE when no cached result list exists for this request id or it is empty, and
        // COMPLETE otherwise.
        if(results == null || results.size() == 0) {
            sStatus = CSWConstants.NONE;
        }
        else {
            sStatus = CSWConstants.COMPLETE;
        }
        searchStatus.setAttribute("status",
                                  sStatus);
        getRecordsResponse.appendChild(searchStatus);

        XMLElement searchResults =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:SearchResults");
        getRecordsResponse.appendChild(searchResults);
        if (response.getElementSetName() != null)
          searchResults.setAttribute("elementSet",
                                     response.getElementSetName());
        if (response.getRecordSchema() != null &&
            !response.getRecordSchema().equals(CSWConstants.NULL))
          searchResults.setAttribute("recordSchema", response.getRecordSchema());
        // -1 leaves the attribute out; 0 is still written.
        if (response.getNumberOfRecordsMatched() != -1)
          searchResults.setAttribute("numberOfRecordsMatched",
                                     response.getNumberOfRecordsMatched() +
                                     "");
        if (response.getNumberOfRecordsReturned() != -1)
          searchResults.setAttribute("numberOfRecordsReturned",
                                     response.getNumberOfRecordsReturned() +
                                     "");
        if (response.getNextRecord() != -1)
          searchResults.setAttribute("nextRecord",
                                     response.getNextRecord() + "");
        if (response.getExpiryTime() != null)
          searchResults.setAttribute("expires", response.getExpiryTime());
        ArrayList ar = response.getQueryResults();
        ArrayList resultTypes = response.getQueryResultTypes();
        // Query results and their types are read in parallel, so resultTypes must hold at least as
        // many entries as ar.
        for (int i = 0; i < ar.size(); i++) {
          XMLDocument doc = (XMLDocument)ar.get(i);
          String resultType = (String)resultTypes.get(i);
          String xslPattern = null;
          // The per-type stylesheet is chosen only when the request asked for no element set or
          // "full" and the record's own type is not "full". For example, element set "brief" with
          // record type "summary" gets no pattern. A record type other than brief, summary or dcmi
          // also leaves the pattern null.
          if ( (response.getElementSetName() == null ||
                response.getElementSetName().equals("full")) &&
              (resultType != null && !resultType.equals("full"))) {
            if (resultType.equals("brief"))
              xslPattern = xslPatternBrief;
            else if (resultType.equals("summary"))
              xslPattern = xslPatternSummary;
            else if (resultType.equals("dcmi"))
              xslPattern = xslPatternDcmi;
          }
          // The transformed node belongs to another document, so it is deep-imported before being
          // appended.
          searchResults.appendChild(xmlDocument.importNode(transformDoc(doc,
              xslTemplate, xslPattern),
              true));
        }
        // The root is attached only after all children are built, and becomes this new document's
        // element.
        xmlDocument.appendChild(getRecordsResponse);
        return getRecordsResponse;
      }
      else if (request.getType() == 2) {

        GetRecordByIdResponse response =
            (GetRecordByIdResponse)output.getResult();
        String xslTemplate =
            ((GetRecordByIdRequest)request.getRequest()).getXSLTemplate();

        String typeName = null;
        // Without type names, the CSW "Record" type is used, joined by the cache namespace
        // separator.
        if(((GetRecordByIdRequest)request.getRequest()).getTypeNames() == null)
            typeName = CSWConstants.CSW_URL +
                       CacheConstants.NS_SEP + "Record";
        else
            typeName = (String)((GetRecordByIdRequest)request.getRequest()).getTypeNames().get(0);

        String xslPatternBrief = getTypeXSLPattern("brief", typeName, request);
        String xslPatternSummary =
            getTypeXSLPattern("summary", typeName, request);
        String xslPatternDcmi =
            getTypeXSLPattern("dcmi", typeName, request);

        XMLDocument xmlDocument = new XMLDocument();

        XMLElement getDomainResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetRecordByIdResponse");
        addNSAttributes(getDomainResponse);
        addSchemaLocationAttribute(getDomainResponse, output, request);

        XMLDocument doc = response.getQueryResult();
        String resultType = response.getQueryResultType();
        String xslPattern = null;
        if ( (((GetRecordByIdRequest)request.getRequest()).getElementSetName() ==
              null ||
              ( (GetRecordByIdRequest)request.getRequest()).getElementSetName().
              equals("full")) &&
            (resultType != null && !resultType.equals("full"))) {
          if (resultType.equals("brief"))
            xslPattern = xslPatternBrief;
          else if (resultType.equals("summary"))
            xslPattern = xslPatternSummary;
          else if (resultType.equals("dcmi"))
            xslPattern = xslPatternDcmi;
        }
        // A null record leaves the response element empty.
        if (doc != null) {
          getDomainResponse.appendChild(xmlDocument.importNode(transformDoc(doc,
              xslTemplate, xslPattern), true));
        }
        xmlDocument.appendChild(getDomainResponse);
        return getDomainResponse;
      }
      else if (request.getType() == 4) {

        DescribeRecordResponse describeRecordResponse =
            (DescribeRecordResponse)output.getResult();
        DescribeRecordRequest describeRecordRequest =
            (DescribeRecordRequest)request.getRequest();

        // A schema document is generated only when type names exist and no document was prepared.
        // Otherwise the prepared document's element is returned with schemaLocation added.
        if (describeRecordResponse.getRecordTypeNames().size() > 0 && describeRecordResponse.getXMLDocument() == null) {
            logger.finest( "Multiple Record Types ...................................." );
            describeRecordResponse.setXMLDocument( new XMLDocument() );
            // collects the record types imported per namespace
            Hashtable    importedRecordTypes = new Hashtable();
            // an xsd:import statement is generated for each of these type names
            XMLElement root = generateMultiDescribeRecordRoot( describeRecordRequest, describeRecordResponse );
            describeRecordResponse.setRoot( root );
            addSchemaLocationAttribute(root, output, request);
            describeRecordResponse.getXMLDocument().appendChild( root );

            // Each type name is collected per namespace into importedRecordTypes, so the imports
            // below are emitted once per namespace rather than once per type.
            for( int i = 0; i < describeRecordResponse.getRecordTypeNames().size(); i++ )
            {
                String    typename = (String) describeRecordResponse.getRecordTypeNames().get( i );
                generateDescribeRecordTypeImport( typename, describeRecordResponse, request, importedRecordTypes );
            }
            if( importedRecordTypes.size() > 0 )
                generateDescribeRecordTypeRefImports( describeRecordResponse, request, importedRecordTypes );
            return root;
        }
        else
        {
            if( describeRecordResponse.getXMLDocument().getDocumentElement() != null )
                logger.finest( "describeRecordResponse.getXMLDocument().getDocumentElement() is not null" );
            addSchemaLocationAttribute( (XMLElement)describeRecordResponse.
                getXMLDocument().getDocumentElement(), output, request);
            return (XMLElement)describeRecordResponse.getXMLDocument().
              getDocumentElement();
        }
      }
      else if (request.getType() == 3) {

        // A missing capabilities document yields null instead of an exception.
        if(((GetCapabilitiesResponse)output.getResult()).getXMLDocument() != null) {
            addSchemaLocationAttribute(( (XMLElement)((GetCapabilitiesResponse)output.getResult()).
                getXMLDocument().getDocumentElement()),
                                       output, request);
            return (XMLElement)((GetCapabilitiesResponse)output.getResult()).
                getXMLDocument().getDocumentElement();
        }
        else
            return null;
      }
      else if (request.getType() == 5) {
        //For GetDomainRequest Objects
        ArrayList rootAttrs = ( (GetDomainRequest)request.getRequest()).
            getRootAttrs();
        GetDomainResponse domainResponse =
            (GetDomainResponse)output.getResult();
        GetDomainRequest domainRequest = (GetDomainRequest)request.getRequest();
        String parameterName = domainRequest.getParameterName();
        Node parameterNameNode = domainRequest.getParameterNameNode();
        XMLDocument xmlDocument = domainResponse.getXMLDocument();
        // Create the GetDomainResponse Element
        XMLElement getDomainResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetDomainResponse");
        addNSAttributes(getDomainResponse);
        addSchemaLocationAttribute(getDomainResponse, output, request);
        // one DomainValues element per type
        Hashtable results = domainResponse.getDomainResults();
        Enumeration keys = results.keys();
        // nsCount goes up once per domain-result key in both branches, so "nsN" follows the
        // Hashtable's enumeration order, which is unspecified; the same data can get different
        // prefix numbers.
        int nsCount = 1;
        while (keys.hasMoreElements()) {
          String typeName = (String)keys.nextElement();
          // xmlns:nsN is declared only for namespaces other than CSW, and only if that prefix is
          // not already on the root.
          if (!(getNsUrlSegment(typeName) == null ||
                getNsUrlSegment(typeName).equals(CSWConstants.CSW_URL))) {
              if( getDomainResponse.getAttributeNS("http://www.w3.org/2000/xmlns/", "ns" + nsCount) == null ||
                  getDomainResponse.getAttributeNS("http://www.w3.org/2000/xmlns/", "ns" + nsCount).equals("") )
              {
            getDomainResponse.setAttributeNS("http://www.w3.org/2000/xmlns/",
                "xmlns:ns" + nsCount, getNsUrlSegment(typeName));
              }
          }
          // Records the same nsN prefix in rootAttrs when this namespace has no entry yet, so
          // getQualifiedName can resolve it.
          populateRootAttrsIfNeeded(rootAttrs, typeName, nsCount);

          ArrayList typeValues = (ArrayList)results.get(typeName);

          XMLElement domainValues = (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
              "csw:DomainValues");
          logger.finest("typeName : " + typeName);
          domainValues.setAttribute("type", getQualifiedName(typeName,
              rootAttrs, request.getScopedNSList(), parameterNameNode,
              getDomainResponse));
          XMLElement parameter_name = (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
              "csw:ParameterName");
          parameter_name.appendChild(xmlDocument.createTextNode(parameterName));
          domainValues.appendChild(parameter_name);

          XMLElement listOfValues = null;

          if( parameterName.equals( "GetRecords.ElementName" ) )
          {
            // here we need to handle the ElementName case
            // 1. First we need get the list of prefixes/namespaces
            Hashtable  prefixes = new Hashtable();
            prefixes.put( "http://www.opengis.net/cat/csw", "csw" );
            prefixes.put( "http://www.purl.org/dc/elements/1.1/", "dc" );
            prefixes.put( "http://www.purl.org/dc/terms/", "dct" );
            ArrayList    normValues = new ArrayList();
            // normValues must end up with at least typeValues.size() entries, since the loop below
            // indexes it by typeValues positions.
            normalizeElementNames( typeValues, prefixes, normValues );
            if( typeValues.size() > 0 )
            {
                listOfValues = (XMLElement)xmlDocument.createElementNS(
                        CSWConstants.CSW_URL,
                        "csw:ListOfValues");

                // declare the xmlns for each prefix
                Enumeration prefixKeys = prefixes.keys();
                while( prefixKeys.hasMoreElements() )
                {
                    String ns = (String) prefixKeys.nextElement();
                    String prefix = (String) prefixes.get( ns );
                    // Each fixed prefix is declared on ListOfValues so the prefixes in the
                    // normalized values resolve there.
                    listOfValues.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                            "xmlns:" + prefix, ns );
                }

                XMLElement value = null;
                for (int i = 0; i < typeValues.size(); i++)
                {
                    value = (XMLElement)xmlDocument.createElementNS(
                            CSWConstants.CSW_URL,
                            "csw:Value");
                    value.appendChild(xmlDocument.createTextNode((String)normValues.get(i)));
                    listOfValues.appendChild(value);
                }
                if( listOfValues != null )
                    domainValues.appendChild( listOfValues );
            }
            getDomainResponse.appendChild(domainValues);
            nsCount++;
          }
          else
          {

              // With no values, listOfValues stays null, the loop does not run and ListOfValues is
              // omitted.
              if (typeValues.size() > 0)
                  listOfValues = (XMLElement)xmlDocument.createElementNS(
                      CSWConstants.CSW_URL,
                      "csw:ListOfValues");

              for (int i = 0; i < typeValues.size(); i++) {
                XMLElement value = (XMLElement)xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:Value");

                Text text = null;
                // this is for GetRecords - typeNames
                if (parameterName.equals("GetRecords.typeName") ||
                    parameterName.equals("DescribeRecord.typeName") ||
                    parameterName.equals("GetRecords.outputRecType")) {
                    // Type-name values outside the CSW namespace get the current key's "nsN"
                    // prefix; CSW ones get "csw:". getNsUrlSegment must return non-null for each
                    // value here.
                    if (!getNsUrlSegment((String)typeValues.get(i)).equals(CSWConstants.CSW_URL)) {
                    text = xmlDocument.createTextNode("ns" + nsCount + ":" +
                                                      getNameSegment((String)typeValues.
                                                                     get(i)));
                    }
                    else
                        text = xmlDocument.createTextNode("csw:" +
                            getNameSegment((String)typeValues.
                                           get(i)));
                }
                else {
                  text = xmlDocument.createTextNode((String)typeValues.get(i));
                }
                value.appendChild(text);
                listOfValues.appendChild(value);
              }
              if (listOfValues != null)
                  domainValues.appendChild(listOfValues);

              getDomainResponse.appendChild(domainValues);
              nsCount++;
          }
        }
        xmlDocument.appendChild(getDomainResponse);
        return getDomainResponse;
      }
      else if (request.getType() == 6) {
        TransactionResponse transactionResponse = (TransactionResponse)output.
            getResult();
        TransactionRequest transactionRequest = (TransactionRequest)request.
            getRequest();
        XMLDocument xmlDocument = transactionResponse.getXMLDocument();

        XMLElement transactionResponseEl = (XMLElement) xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                                                    "csw:TransactionResponse");
        addNSAttributes(transactionResponseEl);
        addSchemaLocationAttribute(transactionResponseEl, output, request);

        XMLElement transactionSummaryEl = (XMLElement) xmlDocument.createElementNS(CSWConstants.CSW_URL,
            "csw:TransactionSummary");
        if(transactionRequest.getRequestId() != null)
          transactionSummaryEl.setAttribute("requestId", transactionRequest.getRequestId());

        transactionResponseEl.appendChild(transactionSummaryEl);

        // Zero counts omit the element entirely; the same applies to updated and deleted.
        if(transactionResponse.getTotalInserted() > 0)  {
            XMLElement insertedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalInserted");

            transactionSummaryEl.appendChild(insertedEl);
            insertedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalInserted() + ""));
        }

        if(transactionResponse.getTotalUpdated() > 0)  {
            XMLElement updatedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalUpdated");

            transactionSummaryEl.appendChild(updatedEl);
            updatedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalUpdated() + ""));
        }

        if(transactionResponse.getTotalDeleted() > 0)  {
            XMLElement deletedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalDeleted");

            transactionSummaryEl.appendChild(deletedEl);
            deletedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalDeleted() + ""));
        }

        // Per-insert results are written only when verboseResponse is exactly "true"
        // (case-sensitive) and an op-result list exists.
        if( ((TransactionRequest)request.getRequest()).getVerboseResponse() != null &&
            ((TransactionRequest)request.getRequest()).getVerboseResponse().equals( "true" ) &&
            transactionResponse.getOpResultList() != null )
        {
            ArrayList    opResList = transactionResponse.getOpResultList();
            for( int i = 0; i < opResList.size(); i++ )
            {
                // Handles are looked up by the op-result position, giving one InsertResult per
                // entry.
                String    handle = transactionResponse.getInsertHandle( i );
                XMLElement insertResult = (XMLElement) xmlDocument.createElementNS(
                        CSWConstants.CSW_URL,
                        "csw:InsertResult");
                transactionResponseEl.appendChild( insertResult );
                if( handle != null )
                    insertResult.setAttribute( "handleRef", handle );
                ArrayList    opResults = (ArrayList)opResList.get( i );
                for( int j = 0; j < opResults.size(); j++ )
                {
                    // Result elements come from another document, so each is deep-imported first.
                    Node    resultNode = xmlDocument.importNode(
                            (XMLElement) opResults.get( j ),
                            true);
                    insertResult.appendChild( resultNode );
                }
            }
        }
        xmlDocument.appendChild(transactionResponseEl);
        return transactionResponseEl;
      }
      else if( request.getType() == 7 )
      {
        throwCSWException(request, "CSW-1024", null);
      }
    }
    catch (CSWException e) {
      throw e;
    }
    catch (XSLException xe) {
      throwCSWException(request, "CSW-1007", xe);
    }
    catch (RuntimeException e) {
      throwCSWException(request, "CSW-1020", e);
    }
    catch(Exception e) {
      throwCSWException(request, "CSW-1021", e);
    }
    // Reached for any request type not handled above.
    return null;
  }

  /**
   * Builds xsi:schemaLocation. When the result has types, the value is the request's
   * schemaLocation entry (if any) followed by one "namespace location" pair per type, each ending
   * in a space. For example, base "A", type 12 in "urn:x" and base URI "B" give "A urn:x
   * B?recordTypeId=12 ". Without types only the bare base location is set, and with neither
   * nothing is set.
   */
  public static void addSchemaLocationAttribute(XMLElement element,
                                                CSWResult result,
                                                CSWRequest request) {
    Enumeration typeKeys = result.getTypeHt().keys();

    ArrayList nsList = request.getNSList();
    String value = "";
    String baseSchemaLoc = null;
    for(int i = 0; i < nsList.size(); i++) {
        String[] ns = (String[])nsList.get(i);
        // A later schemaLocation entry overwrites an earlier one.
        if(ns[0].equals(CSWConstants.SCHEMALOCATION)) {
            value = ns[1] +" ";
            baseSchemaLoc = ns[1];
        }
    }
    boolean found = false;
    while(typeKeys.hasMoreElements()) {
      found=true;
      String baseType = (String)typeKeys.nextElement();
      String nsBaseName = (String)result.getTypeHt().get(baseType);
      String sLocation = request.getGetBaseURI()+"?recordTypeId="+baseType;
      if(sLocation != null)
        value += nsBaseName + " " + sLocation + " ";
    }
    if(found) {
        element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                           CacheConstants.XSI + CSWConstants.SCHEMALOCATION,
                           value);
    }
    else if(baseSchemaLoc != null) {
        element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                           CacheConstants.XSI + CSWConstants.SCHEMALOCATION,
                           baseSchemaLoc);

    }

  }

  /**
   * As called, xslPattern is the request's XSL template and defaultXslPattern the per-type
   * pattern, so the template wins whenever it is set. With both null, the record's own document
   * element is returned, not a transformed copy. A new processor is created and the stylesheet
   * parsed again on every call.
   */
  static Node transformDoc(XMLDocument doc, String xslPattern,
                           String defaultXslPattern) throws
      XSLException {
    if (xslPattern == null)
      logger.finest("%%%%%%%%%%%%%%%%%%%%% XSL Pattern is NULL");
    else
        logger.finest("XSL Pattern is : " + xslPattern);
    if (xslPattern == null) {
      if (defaultXslPattern != null) {
	XSLProcessor processor = new XSLProcessor();
	XSLStylesheet stylesheet =
	    processor.newXSLStylesheet(new StringReader(defaultXslPattern));
	Node newDoc = processor.processXSL(stylesheet, doc);
	return newDoc;
      }
      else
        return doc.getDocumentElement();

    }
    XSLProcessor processor = new XSLProcessor();
    XSLStylesheet stylesheet =
        processor.newXSLStylesheet(new StringReader(xslPattern));

    Node newDoc = processor.processXSL(stylesheet, doc);

    return newDoc;
  }


  /**
   * rootAttrs entries are {attribute name, namespace URI}. A new {"xmlns:nsN", namespace} entry is
   * added only when no existing entry carries this type's namespace, so duplicates are avoided by
   * namespace, not by prefix.
   */
  static void populateRootAttrsIfNeeded(ArrayList rootAttrs, String typeName,
                                        int nsCount) {
    boolean found = false;
    for (int i = 0; i < rootAttrs.size(); i++) {
      String[] attrs = (String[])rootAttrs.get(i);
      if (attrs[1].equals(getNsUrlSegment(typeName)))
        found = true;
    }
    if (!found) //we have a type name that does not have a prefix declared
    {
      String[] attrs = new String[2];
      attrs[0] = "xmlns:ns" + nsCount;
      attrs[1] = getNsUrlSegment(typeName);
      rootAttrs.add(attrs);
    }
  }

  /**
   * Returns the bare name when the type has no namespace, and "csw:name" when the resolved prefix
   * is the request's default xmlns. Otherwise it returns "p:name", first declaring p on
   * rootElement if it is undeclared there and differs from the root's own namespace. Returns null
   * when no prefix resolves.
   */
  static String getQualifiedName(String typeName,
                                 ArrayList rootAttrs, Hashtable nslist,
                                 Node parameterNameNode,
                                 XMLElement rootElement) {
    String ns = getNsUrlSegment(typeName);
    String name = getNameSegment(typeName);
    if (ns == null || ns.equals(CSWConstants.NULL))
      return name;
    else {

      String prefix = resolveNSContentValue(nslist, parameterNameNode, ns);
      if(prefix != null) {
      if(prefix.equals("xmlns")) { // defaultNs for this request
          return "csw:" + name;
      }
      else {
          // The resolved prefix has the form "xmlns:p"; for example, "xmlns:ns2" becomes "ns2".
          String prefStr = prefix.substring("xmlns:".length());
          if(rootElement.getAttributeNS("http://www.w3.org/2000/xmlns/", prefStr) == null || 
             rootElement.getAttributeNS("http://www.w3.org/2000/xmlns/", prefStr).equals("") )
          {
              if(!rootElement.getNamespaceURI().equals( ns ))
                  rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                     prefix, ns);
          }
          prefix = prefix.substring("xmlns:".length());
          return prefix + ":" + name;
      }
      }
      else
          return null;
    }
  }

  /**
   * create the xsd:schema root element for a description of several record types
   * @return - root - the root element that was created
   */
  static XMLElement generateMultiDescribeRecordRoot(DescribeRecordRequest drr, DescribeRecordResponse drresponse )
    {
        XMLElement root = (XMLElement) drresponse.getXMLDocument().createElementNS(
                "http://www.w3.org/2001/XMLSchema", "xsd:schema");
        // Adds an unprefixed default-namespace attribute for XML Schema alongside the xsd: prefix
        // from createElementNS.
        root.setAttribute( "xmlns", "http://www.w3.org/2001/XMLSchema" );
        root.setAttribute( "elementFormDefault", "qualified" );
        root.setAttribute( "attributeFormDefault", "unqualified" );
        return root;
    }

  /**
   * at this point we're going to do a pass over each of the used namespaces
   * and we simply put in an xsd:import statement for each of these namespaces
   * (xsd:include where there is no namespace), setting the schemaLocation to
   * the get request string
   * @param    drr - the describe record response holding the xsd root node
   * @param    csreq - the given request
   * @param    recordTypes - the typeNames for these types, per namespace
   */
  static void generateDescribeRecordTypeRefImports( DescribeRecordResponse drr,
          CSWRequest csreq, Hashtable  recordTypes ) throws CSWException
  {
      Enumeration    nsKeys = recordTypes.keys(); // get the unique namespaces
      XMLDocument    xmlDoc = drr.getXMLDocument();
      XMLElement     root = drr.getRoot();
      // here we'll go over the namespaces
      while( nsKeys.hasMoreElements() )
      {
          String    ns = (String) nsKeys.nextElement();
          ArrayList typeNames = (ArrayList) recordTypes.get( ns ); // all type names for this namespace
          String    recTypeIdList = "";
          String    xnamespace = null;
          for( int i = 0; i < typeNames.size(); i++ )
          {
              // we need the record type id of each type name
              Hashtable    rtInfo = (Hashtable) csreq.getCSWCacheManager().getTypeInfo().get(
                      (String) typeNames.get( i ));
              // Every type name must have cached type info with an Integer RECORDTYPEID. Ids join
              // with commas; for example, 3 and 7 give "3,7".
              String    recTypeId = "" + ((Integer) rtInfo.get( CSWConstants.RECORDTYPEID )).intValue();
              if( i > 0 )
                  recTypeIdList += ",";
              recTypeIdList += recTypeId;
              // The namespace is taken from the first type name, since all names in this list were
              // grouped under one namespace.
              if( xnamespace == null )
                  xnamespace = getNsUrlSegment( (String) typeNames.get( i ));
          }
          logger.finest( "NAMESPACEEEEEEEEEEEEEEEEEEEEEEEE : " + xnamespace );
          // With no namespace an xsd:include is used, because include carries no namespace
          // attribute; every other namespace gets an xsd:import.
          if( xnamespace == null || xnamespace.equals( CSWConstants.NULL ))
          {
              // this is the case  where this type name does not correspond to any
              // namespace
              XMLElement     impor = (XMLElement) xmlDoc.createElementNS(
                      "http://www.w3.org/2001/XMLSchema", "xsd:include");
              root.appendChild( impor );
              impor.setAttribute( "schemaLocation", csreq.getGetBaseURI() + "?recordTypeId="
                      + recTypeIdList );
          }
          else
          {
              XMLElement     impor = (XMLElement) xmlDoc.createElementNS(
                      "http://www.w3.org/2001/XMLSchema", "xsd:import");
              root.appendChild( impor );
              impor.setAttribute( "namespace", xnamespace );
              impor.setAttribute( "schemaLocation", csreq.getGetBaseURI() + "?recordTypeId="
                      + recTypeIdList );
          }
      }
  }

  static void generateDescribeRecordTypeImport(String type, 
                                               DescribeRecordResponse drr, 
                                               CSWRequest cswr, 
                                               Hashtable ht) throws CSWException {
  // Types with a cached XSD reference are only grouped by that reference

        if (cswr.getCSWCacheManager().getrtXSDRef(type) != null) {
          String modifiedXSDRef = cswr.getCSWCacheManager().getrtXSDRef(type);
          Object o = null; 

          ArrayList al = null; 
        // Add to Hashtable ht
          if (ht.get(modifiedXSDRef) == null) {
            al = new ArrayList(); 
            ht.put(modifiedXSDRef, al);            
          }
          else {
            al = (ArrayList)ht.get(modifiedXSDRef);  
          }

          al.add(type); 
        }
        else {
          XMLDocument xd = (XMLDocument)drr.getXMLDocument();
          XMLElement xe = (XMLElement)drr.getRoot();
          Hashtable h = (Hashtable)cswr.getCSWCacheManager().getTypeInfo().get(type);
          if (h == null) {
            // throwCSWException always throws for every request type, so execution never reaches
            // the record type id lookup with a null h.
            throwCSWException((CSWRequest)cswr, "CSW-1005", null); 
          } 
          // The record type id must be stored as an Integer, or this cast fails.
          String id = "" + ((Integer)h.get(CSWConstants.RECORDTYPEID)).intValue();      
       // Create an xsd:import (or xsd:include) element 
          String ns = getNsUrlSegment(type); 
          logger.finest("namespace : " + ns);
          // A literal "null" string is handled the same as a missing namespace, so it never
          // becomes a namespace attribute.
          if ( (ns != null) && !ns.equals("null") )  {//namespace exists
            XMLElement imp = (XMLElement) xd.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:import");        
            xe.appendChild(imp);
            imp.setAttribute("namespace", ns);    
            imp.setAttribute("schemaLocation", (String)cswr.getGetBaseURI() + "?recordTypeId=" + id);    
          } 
          else {
            // With no namespace, xsd:include is used instead, because it takes no namespace
            // attribute.
            XMLElement imp = (XMLElement) xd.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:include");        
            xe.appendChild(imp);
            imp.setAttribute("schemaLocation", (String)cswr.getGetBaseURI() + "?recordTypeId=" + id);    
          } 
          logger.finest("schemaLocation : " + cswr.getGetBaseURI() + "?recordTypeId=" + id);
        }
  }

 



  static void throwCSWException(String handle, String exceptionCode, Exception e) throws CSWException{
      // The message is null when the code is not in the bundle.
      String message = (String)exceptionMessageBundle.get(exceptionCode);  
      throw new CSWException(exceptionCode, handle, message, e); 
  }
  
  static void throwCSWException(CSWRequest cswr, String exceptionCode, Exception e) throws CSWException {
    String message = (String)exceptionMessageBundle.get(exceptionCode);
    // GetRecords 
    if (cswr.getType() == 1) {
      String handle = ((GetRecordsRequest)cswr.getRequest()).getHandle();
      throw new CSWException(exceptionCode, handle, message, e);
    }      
    // GetRecordById
    else if (cswr.getType() == 2) {
      GetRecordByIdRequest grbir = (GetRecordByIdRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }  
    // GetDomain 
    else if (cswr.getType() == 5) {
      GetDomainRequest gdr = (GetDomainRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }

    // GetCapabilities 
    else if (cswr.getType() == 3) {
      GetCapabilitiesRequest gcr = (GetCapabilitiesRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }

    // Transaction
    else if (cswr.getType() == 6) {
      throw new CSWException(exceptionCode, null, message, e);
    }  
    // DescribeRecord 
    else if (cswr.getType() == 4) {
      DescribeRecordRequest drr = (DescribeRecordRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }     

   // Harvest
    else if (cswr.getType() == 7) {
      HarvestRequest hr = (HarvestRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }     
    else {
      // An unknown request type loses the code and message and wraps only e.
      throw new CSWException(e);
    }
  }


   /* Builds the SQL where clause for a filter node; returns null when there is no filter. */

   public static String generateWhereClause(Connection conn, 
                                     Node n, 
                                     String tabAlias, 
                                     String tabName, 
                                     ArrayList bindParam, 
                                     ArrayList propNames, 
                                     CSWRequest cswr, 
                                     boolean multiTable, 
                                     ArrayList tableNames, 
                                     Hashtable<String, WSSpatialCollectionInfo> spatialQueryInfo) throws DataException, 
                                                                        CSWException {
    // Callers must handle a null result, which means no filter was given.
    if (n == null) {   
      return null; 
    } 
    else {    
      // New Hashtables are passed on each call, so no state is shared between filters.
      return generateFilterOpWhereClause (conn, 
                                          n, 
                                          bindParam, 
                                          tabAlias, 
                                          propNames, 
                                          false, 
                                          cswr, 
                                          multiTable, 
                                          tableNames,
                                          spatialQueryInfo, 
                                          new Hashtable(), 
                                          new Hashtable()); 
    }    
  }

  static CacheItem getBindParamValue(String value, int type) {
    CacheItem ci = new CacheItem(); 
    ci.setType(type); 
    // Type 12 keeps the value as a string. Any other type is parsed as an Integer, so a
    // non-numeric value throws NumberFormatException.
    if (type == 12) {
      ci.setContent(value); 
    }
    else {
      ci.setContent(Integer.valueOf(value)); 
    } 
    return ci; 
  }

  /**
   * Doubles single quotes so the value can be placed inside a SQL
   * string literal.
   */
  private static String escapeLiteral (String s)
  {
    return (s == null) ? null : s.replace ("'", "''");
  }
  
  
  /**
   * Builds the SQL where-clause fragment for a filter node holding a
   * logical, comparison or spatial operator; bind values are appended
   * to bindArray in the order of their placeholders.
   */
  static String generateFilterOpWhereClause
  (Connection conn,
   Node filterSubNode, ArrayList aliasInfo,
   String dataset, ArrayList bindArray,
   boolean genBindArray, CSWRequest cswIn,
   boolean cacheEnabled, ArrayList queryableColumns,
   Hashtable<String,WSSpatialCollectionInfo>wsCollectionsList,
   Hashtable<String,String>wsDatasetList,
   Hashtable<String,String>wsNSList)
    throws DataException, CSWException
  {
    
    getOGCAlias (aliasInfo);
    ArrayList nsArr = populateNameSpaceDefnList (aliasInfo);
    
    
    String datasetUrl = getNsUrlSegment (dataset);
    
    
    String aliasSub1;
    
    aliasSub1 = getAliasInfo (aliasInfo, datasetUrl);
    
    logger.finest ("alias Info : "+aliasSub1);
    
    getNameSegment (dataset);
    
    if (islogicalOps (filterSubNode, aliasInfo,
                      genBindArray))
      {
        Node logicalNode = getLogicOpNode
          (filterSubNode, aliasInfo,
           genBindArray);
        
        Node ns1=null;
        Node ns2=null;
        
        String logicalOp = trimNS (logicalNode.getNodeName ());
        
        NodeList nl = logicalNode.getChildNodes ();  
        
        int count = 0;
        
        for (int idx=0;idx<nl.getLength ();idx++)
          {
            Node tmp = nl.item (idx);
            
            if (isNotWSNode (tmp))
              {
                if (++count == 1)
                  {
                    ns1=tmp;
                  }
                else
                  if (count == 2)
                    {
                      ns2=tmp;
                    }
              }
          }
        if (logicalOp.equals (CacheConstants.NOT_TAG))
          {
            return " "+logicalOp+" ( "+generateFilterOpWhereClause
              (conn,ns1, aliasInfo, dataset,
               bindArray, true, cswIn,
               cacheEnabled, queryableColumns,
               wsCollectionsList, wsDatasetList,
               wsNSList)+" ) ";
          }
        else
          {
            String condStr = "";
            
            count = 0;
            
            for (int idx=0;idx<nl.getLength ();idx++)
              {
                Node tmp = nl.item (idx);
                
                if (isNotWSNode (tmp))
                  {
                    if (++count == 1)
                      {
                        condStr += " ( ( "+generateFilterOpWhereClause
                          (conn,tmp, aliasInfo, dataset,
                           bindArray, true, cswIn,
                           cacheEnabled,queryableColumns,
                           wsCollectionsList, wsDatasetList,wsNSList)+" ) ";
                      }
                    else
                      {
                        condStr += logicalOp+" ( "
                          +generateFilterOpWhereClause
                          (conn,tmp, aliasInfo, dataset,
                           bindArray, true, cswIn,
                           cacheEnabled, queryableColumns,
                           wsCollectionsList, wsDatasetList,wsNSList)
                          +" ) ";
                      }
                  }
              }
            condStr+= " ) ";
            
            return condStr;
          }
        
        
      }
    else
      if (isComparisonOps (filterSubNode, aliasInfo,
                           genBindArray))
        {
          Node compNode = getComparisonOpNode
            (filterSubNode, aliasInfo,
             genBindArray);
          
          String compOp = trimNS (compNode.getNodeName ());
          
          if (compOp.equals (CacheConstants.PROPERTYISBETWEEN_TAG))
            {
              NodeList nl = compNode.getChildNodes ();  
              
              Node propName = null;
              Node upperBoundary = null;
              Node lowerBoundary = null;
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          propName=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            upperBoundary=getFirstNonWSChildNode
                              (tmp);
                          }
                      if (count == 3)
                        {
                          lowerBoundary=getFirstNonWSChildNode
                            (tmp);
                        }
                    }
                }
              
              
              
              int pathType = findType
                (compNode, nsArr,
                 cswIn.getScopedNSList (),
                 dataset, cswIn.getCSWCacheManager (),
                 cacheEnabled,
                 queryableColumns);
              
              
              if (pathType == CacheConstants.ET_ALLLITERAL)
                {
                  String whereClause = "";
                  
                  
                  String upperBoundStr = getFirstNonWSChildNode
                    (lowerBoundary).getNodeValue ().trim ();
                  
                  String lowerBoundStr = getFirstNonWSChildNode
                    (upperBoundary).getNodeValue ().trim ();
                  
                  String exprStr = getFirstNonWSChildNode
                    (propName).getNodeValue ().trim ();
                  
                  NUMBER tmpi[] = new NUMBER[1];
                  tmpi[0] = null;
                  NUMBER exprN[] = new NUMBER[1];
                  exprN[0] = null;
                  NUMBER lbstrN[] = new NUMBER[1];
                  lbstrN[0] = null;
                  
                  if (isNUMBER (exprStr,exprN) &&
                      isNUMBER (lowerBoundStr,tmpi) )
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprN[0]);
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (tmpi[0]);   
                      tempCI.setType (Types.NUMERIC);
                      bindArray.add (tempCI);
                      whereClause += "(( ? > ? )";
                    }
                  else
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (lowerBoundStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      whereClause += "(( ? > ? )";
                    }
                  
                  
                  whereClause += " and ( ";
                  
                  if (isNUMBER (exprStr,exprN) &&
                      isNUMBER (upperBoundStr,lbstrN) )
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprN[0]);   
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (lbstrN[0]);   
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      
                      whereClause +=" ? < ? ))";
                    }
                  else
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (upperBoundStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      
                      whereClause +=" ? < ? ))";
                    }
                  
                  return whereClause;
                }
              else
                if (pathType == CacheConstants.ET_LBLITERAL)
                  {
                    String whereClause = "";
                    
                    String upperBoundStr = getFirstNonWSChildNode
                      (upperBoundary).getNodeValue ().trim ();
                    
                    String exprStr = getFirstNonWSChildNode
                      (propName).getNodeValue ().trim ();
                    
                    NUMBER exprN[] = new NUMBER[1];
                    exprN[0] = null;
                    NUMBER lbstrN[] = new NUMBER[1];
                    lbstrN[0] = null;
                    
                    if (isNUMBER (exprStr,exprN) &&
                        isNUMBER (upperBoundStr,lbstrN) )
                      {
                        CacheItem tempCI = new CacheItem ();
                        tempCI.setContent (exprN[0]);   
                        tempCI.setType (Types.NUMERIC);   
                        bindArray.add (tempCI);
                        tempCI = new CacheItem ();
                        tempCI.setContent (lbstrN[0]);   
                        tempCI.setType (Types.NUMERIC);   
                        bindArray.add (tempCI);
                        whereClause += "(( ? > ? )";
                      }
                    else
                      {
                        CacheItem tempCI = new CacheItem ();
                        tempCI.setContent (exprStr);   
                        tempCI.setType (Types.VARCHAR);   
                        bindArray.add (tempCI);  
                        tempCI = new CacheItem ();
                        tempCI.setContent (upperBoundStr);   
                        tempCI.setType (Types.VARCHAR);   
                        bindArray.add (tempCI);
                        whereClause += "(( ? > ? )";
                      }
                    
                    whereClause += " and ( ";
                    
                    whereClause += generateDocExprNode
                      (propName, pathType, aliasInfo,
                       dataset,  bindArray,
                       cswIn.getScopedNSList (),
                       cswIn.getCSWCacheManager (),
                       cacheEnabled,queryableColumns)
                      +" < "
                      +generateDocExprNode
                      (lowerBoundary, pathType, aliasInfo,
                       dataset,  bindArray,
                       cswIn.getScopedNSList (),
                       cswIn.getCSWCacheManager (),
                       cacheEnabled,queryableColumns)+" )) ";
                    
                    return whereClause;
                  }
                else
                  if (pathType == CacheConstants.ET_UBLITERAL)
                    {
                      String whereClause = "";
                      
                      String upperBoundStr = getFirstNonWSChildNode
                        (lowerBoundary).getNodeValue ().trim ();
                      
                      String lowerBoundStr = getFirstNonWSChildNode
                        (propName).getNodeValue ().trim ();
                      
                      whereClause += " (( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" > "
                        +generateDocExprNode
                        (upperBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" ) and ( ";
                      
                      
                      NUMBER exprN[] = new NUMBER[1];
                      exprN[0] = null;
                      NUMBER lbstrN[] = new NUMBER[1];
                      lbstrN[0] = null;
                      
                      if (isNUMBER (lowerBoundStr,exprN) &&
                          isNUMBER (upperBoundStr,lbstrN) )
                        {
                          CacheItem tempCI = new CacheItem ();
                          tempCI.setContent (exprN[0]);   
                          tempCI.setType (Types.NUMERIC);   
                          bindArray.add (tempCI);
                          
                          tempCI = new CacheItem ();
                          tempCI.setContent (lbstrN[0]);   
                          tempCI.setType (Types.NUMERIC);   
                          
                          bindArray.add (tempCI);
                          
                          
                          whereClause +=" ? < ? ))";
                        }
                      else
                        {  
                          CacheItem tempCI = new CacheItem ();
                          tempCI.setContent (lowerBoundStr);   
                          tempCI.setType (Types.VARCHAR);   
                          bindArray.add (tempCI);  
                          tempCI = new CacheItem ();
                          tempCI.setContent (upperBoundStr);   
                          tempCI.setType (Types.VARCHAR);   
                          bindArray.add (tempCI);
                          
                          whereClause +=" ? < ? ))";
                        }
                      
                      
                      return whereClause;
                    }
                  else if (pathType == CacheConstants.ET_NUMBER ||
                           pathType == CacheConstants.ET_DATE ||
                           pathType == CacheConstants.ET_TS ||
                           pathType == CacheConstants.ET_TS_TZ ||
                           pathType == CacheConstants.ET_GDAY ||
                           pathType == CacheConstants.ET_GMONTH ||
                           pathType == CacheConstants.ET_GYEAR ||
                           pathType == CacheConstants.ET_GYEARMONTH ||
                           pathType == CacheConstants.ET_GMONTHDAY ||
                           pathType == CacheConstants.ET_STRING ||
                           pathType == CacheConstants.ET_TIME ||
                           pathType == CacheConstants.ET_UNKNOWN )
                    {
                      String whereClause = " (( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" > "
                        +generateDocExprNode
                        (upperBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" ) and ( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" < "
                        +generateDocExprNode
                        (lowerBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" )) ";
                      
                      return whereClause;
                    }
              
              
              
              
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISEQUALTO_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" = ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISGREATERTHAN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" > ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              
              return processComparisonExpr
                (" >= ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLESSTHAN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" < ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              int count = 0;
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else if (count == 2)
                        {
                          ns2=tmp;
                        }
                    }
                }
              return processComparisonExpr
                (" <= ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);    
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLIKE_TAG))
            {
              
              NodeList nl = compNode.getChildNodes ();  
              
              Attr wc = ((XMLElement) compNode).getAttributeNode
                ("wildCard");
              Attr sc = ((XMLElement) compNode).getAttributeNode
                ("singleChar");
              Attr eC = ((XMLElement) compNode).getAttributeNode
                ("escape");
              
              
              String wildExp = wc.getValue ();
              String SingleExp = sc.getValue ();
              String esc = eC.getValue ();
              
              Node ns1=null;
              Node ns2=null;
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              
              String val1 = getFirstNonWSChildNode
                (ns2).getNodeValue ().trim ();
              
              String newstr = WSProperties.processLikeStr
                (val1,wildExp,SingleExp,esc);
              
              CacheItem tempCI = new CacheItem ();
              tempCI.setContent (newstr);   
              tempCI.setType (Types.VARCHAR);
              bindArray.add (tempCI);
              
              tempCI = new CacheItem ();
              tempCI.setContent (esc);   
              tempCI.setType (Types.VARCHAR);   
              bindArray.add (tempCI);
              
              
              
              String expr = generateExprWhereClause
                (ns1, aliasInfo, dataset, bindArray);
              
              if (isAttributeAliasedPath (expr))
                {
                  String retStr = " extractValue(t."
                    +CacheConstants.DATACOLALIAS+", '"+escapeLiteral (expr);
                  
                  
                  retStr += processNSExtract (aliasInfo,dataset,
                                              cswIn.getScopedNSList (),
                                              ns1);
                  
                  retStr += " like  ?  ESCAPE ? ";
                  return retStr;
                }
              else
                {
                  String retStr = " extractValue(t."
                    +CacheConstants.DATACOLALIAS+", '"+escapeLiteral (expr)+"/text()";
                  
                  retStr += processNSExtract (aliasInfo,dataset,
                                              cswIn.getScopedNSList (),
                                              ns1);
                  retStr += " like  ?  ESCAPE ? ";
                  return retStr;
                }
              
            }
          else
            if (compOp.equals
                (CacheConstants.PROPERTYISNOTEQUAL_TAG))
              {
                
                Node ns1=null;
                Node ns2=null;
                
                NodeList nl = compNode.getChildNodes ();  
                
                int count = 0;
                
                for (int idx=0;idx<nl.getLength ();idx++)
                  {
                    Node tmp = nl.item (idx);
                    
                    if (isNotWSNode (tmp))
                      {
                        if (++count == 1)
                          {
                            ns1=tmp;
                          }
                        else
                          if (count == 2)
                            {
                              ns2=tmp;
                            }
                      }
                  }
                return processComparisonExpr
                  (" <> ", compNode, ns1, ns2, bindArray,
                   aliasInfo, nsArr,
                   cswIn.getScopedNSList (), dataset,
                   cswIn.getCSWCacheManager (),
                   cacheEnabled,
                   queryableColumns);
                
              }
            else
              if (compOp.equals (CacheConstants.PROPERTYISNULL_TAG))
                {
                  Node ns1 = null;
                  
                  NodeList nl = compNode.getChildNodes ();  
                  
                  int count = 0;
                  
                  for (int idx=0;idx<nl.getLength ();idx++)
                    {
                      Node tmp = nl.item (idx);
                      
                      if (isNotWSNode (tmp))
                        {
                          if (++count == 1)
                            {
                              ns1=tmp;
                            }
                        }
                    }
                  
                  if (ns1.getNamespaceURI ().equals
                      (CacheConstants.OGC_URL) &&
                      ns1.getLocalName ().equals
                      (CacheConstants.PROPERTYNAME_TAG))
                    {
                      String exprStr = getFirstNonWSChildNode
                        (ns1).getNodeValue ();
                      if (exprStr!=null &&exprStr.indexOf ("/") !=0)
                        exprStr = "/"+exprStr;
                      
                      ArrayList wsColNames = (ArrayList)queryableColumns.get (0);
                      
                      ArrayList spatialCols = (ArrayList)queryableColumns.get (1);
                      
                      String startExp = expandNSPath
                        (exprStr,"",nsArr,cswIn.getScopedNSList (),
                         compNode);
                      
                      
                      if (cacheEnabled && isIn (wsColNames,startExp))
                        {
                          int indx = getIndexColArrIndex
                            (exprStr,nsArr,cswIn.getCSWCacheManager (),
                             cswIn.getScopedNSList (),compNode,dataset,queryableColumns);
                          
                          return
                            "v.indexcol"+ indx +"  IS NULL ";
                        }
                      
                      
                      String retStr = CacheConstants.EXISTSNODEEXPRBEG;
                      
                      retStr += escapeLiteral (generateExprWhereClause
                        (ns1, aliasInfo, dataset, bindArray));
                      
                      retStr += processNS
                        (aliasInfo,dataset,false,
                         cswIn.getScopedNSList (),
                         ns1);
                      
                      return retStr;
                      
                    }
                }
        }
      else if (isSpatialOps (filterSubNode, aliasInfo,
                             genBindArray))
        {
          Node spatialNode = getSpatialOpNode
            (filterSubNode, aliasInfo,
             genBindArray);
          
          Hashtable nsDefnsInScope =
            cswIn.getScopedNSList ();
          
          String spatialOpName = trimNS
            (spatialNode.getNodeName ());
          
          if (spatialOpName.equals (CacheConstants.BBOX_TAG) ||
              spatialOpName.equals (CacheConstants.EQUALS_TAG) ||
              spatialOpName.equals (CacheConstants.CONTAINS_TAG) ||
              spatialOpName.equals (CacheConstants.CROSSES_TAG) ||
              spatialOpName.equals (CacheConstants.DISJOINT_TAG) ||
              spatialOpName.equals (CacheConstants.INTERSECTS_TAG) ||
              spatialOpName.equals (CacheConstants.OVERLAPS_TAG) ||
              spatialOpName.equals (CacheConstants.TOUCHES_TAG) ||
              spatialOpName.equals (CacheConstants.WITHIN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = spatialNode.getChildNodes ();
              
              boolean is3D = false;
              
              if (cswIn.getCSWCacheManager ().
                  isGML3(dataset))
                is3D = true;
              
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        ns1=tmp;
                      if (count == 2)
                        ns2=tmp;
                    }
                }
              
              
              String propName = getFirstNonWSChildNode
                (ns1).getNodeValue ();
              
              String tmp = expandNSPath
                (propName,"",nsArr,nsDefnsInScope,ns1);
              
              int idx = -1;
              
              
              boolean spatialCol = false;
              String colName = "";
              
              if (isSpatialCollectionProperty
                  (getFirstNonWSChildNode (ns1),
                   cswIn.getCSWCacheManager (),
                   aliasInfo,
                   nsDefnsInScope,
                   dataset))
                {
                  WSSpatialCollectionInfo bb = wsCollectionsList.get (dataset);
                  String retStr =  generateCollectionCondition
                    (tmp,bb, bindArray,
                     conn, ns2,
                     null,spatialOpName,
                     aliasInfo,nsDefnsInScope,is3D,cswIn,
                     wsDatasetList, wsNSList);
                  
                  return retStr;
                }
              else
                {
                  JGeometry gbuffer;
                  
                  colName = generateColumnAlias
                    (aliasInfo,dataset,propName,
                     cswIn.getScopedNSList (),
                     ns1, cswIn);
                  
                  String propPath = "";
                  
                  if (propName.indexOf ("/") == 0)
                    propPath = propName;
                  else
                    propPath = "/"+propName;
                  
                  propPath = escapeLiteral (propPath);
                  
                  Hashtable ht=(Hashtable)cswIn.
                    getCSWCacheManager ().getTypeInfo ().get (dataset);
                  
                  ArrayList spatialCols =
                    (ArrayList)ht.get (CSWConstants.SPATIALCOLS);
                  
                  int idx2 = isSpatialColChoice (spatialCols,tmp);
                  
                  boolean isChoice = false;
                  if (idx2 > -1)
                    isChoice = true;
                  
                  
                  gbuffer = generateGeometry (conn, cswIn, ns2,
                                              aliasInfo,
                                              cswIn.getScopedNSList (),
                                              is3D);
                  
                  
                  CacheItem geometryCI = new CacheItem ();
                  geometryCI.setContent (gbuffer);
                  geometryCI.setType (CacheConstants.SPATIAL_TYPE);
                  
                  bindArray.add (geometryCI);
                  
                  if (spatialOpName.equals(CacheConstants.DISJOINT_TAG))
                    {
                      if (!isChoice)
                        {
                          return "  NOT ( "+getSpatialDBOp
                            (spatialOpName) + "("+colName +
                            ", ?) = 'TRUE' ) ";
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              // exclude the other paths of the choice (path, index pairs)
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          String retStr =  " (  NOT ( "+getSpatialDBOp
                            (spatialOpName) + "("+colName +
                            ", ?) = 'TRUE' ) AND "+
                            whClause+" ) ";
                          
                          return retStr;
                          
                        }
                    }
                  else
                    {
                      String mask = null;
                      
                      if (spatialOpName.equals(CacheConstants.CONTAINS_TAG))
                        mask = "mask=contains+covers+equal";
                      else if (spatialOpName.equals(CacheConstants.WITHIN_TAG))
                        mask = "mask=inside+coveredby+equal";
                      
                      if (mask != null)
                        {
                          CacheItem maskCI = new CacheItem ();
                          maskCI.setContent (mask);
                          maskCI.setType (Types.VARCHAR);
                          
                          bindArray.add (maskCI);
                        }
                      if (!isChoice)
                        {
                          if (mask == null)
                            {
                              return " "+getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?) = 'TRUE' ";
                            }
                          else
                            {
                              return " "+ getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?, ?) = 'TRUE' ";
                              
                            }
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              // exclude the other paths of the choice (path, index pairs)
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          
                          if (mask == null)
                            {
                              return " ( "+getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?) = 'TRUE' AND "+whClause+" ) ";
                            }
                          else
                            {
                              return " ( "+ getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?, ?) = 'TRUE' AND "+whClause+" ) ";
                            }
                          
                        }
                    }
                }
            }
          else if (spatialOpName.equals (CacheConstants.BEYOND_TAG) ||
                   spatialOpName.equals (CacheConstants.DWITHIN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              Node ns3=null;
              
              NodeList nl = spatialNode.getChildNodes ();
              
              boolean is3D = false;
              
              if (cswIn.getCSWCacheManager ().
                  isGML3(dataset))
                is3D = true;
              
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        ns1=tmp;
                      if (count == 2)
                        ns2=tmp;
                      if (count == 3)
                        ns3=tmp;
                    }
                }
              
              String propName = getFirstNonWSChildNode
                (ns1).getNodeValue ();
              
              String tmp = expandNSPath
                (propName,"",nsArr,nsDefnsInScope,ns1);
              
              
              int idx = -1;
              
              
              boolean spatialCol = false;
              String colName = "";
              
              if (isSpatialCollectionProperty
                  (getFirstNonWSChildNode (ns1),
                   cswIn.getCSWCacheManager (),
                   aliasInfo,
                   nsDefnsInScope,
                   dataset))
                {
                  WSSpatialCollectionInfo bb = wsCollectionsList.get (dataset);
                  String retStr =  generateCollectionCondition
                    (tmp,bb, bindArray,
                     conn, ns2,
                     null,spatialOpName,
                     aliasInfo,nsDefnsInScope,is3D,cswIn,
                     wsDatasetList, wsNSList);
                  return retStr;
                }
              else
                {
                  JGeometry gbuffer;
                  colName = generateColumnAlias
                    (aliasInfo,dataset,propName,
                     cswIn.getScopedNSList (),
                     ns1,cswIn);
                  
                  String propPath = "";
                  
                  if (propName.indexOf ("/") == 0)
                    propPath = propName;
                  else
                    propPath = "/"+propName;
                  
                  propPath = escapeLiteral (propPath);
                  
                  Hashtable ht=(Hashtable)cswIn
                    .getCSWCacheManager ().getTypeInfo ().get (dataset);
                  
                  ArrayList spatialCols =
                    (ArrayList)ht.get (CSWConstants.SPATIALCOLS);
                  
                  
                  int idx2 = isSpatialColChoice (spatialCols,tmp);
                  
                  boolean isChoice = false;
                  
                  if (idx2 > -1)
                    isChoice = true;
                  
                  
                  gbuffer = generateGeometry (conn, cswIn, ns2,
                                              aliasInfo,
                                              cswIn.getScopedNSList (),
                                              is3D);
                  
                  
                  CacheItem geometryCI = new CacheItem ();
                  geometryCI.setContent (gbuffer);
                  geometryCI.setType (CacheConstants.SPATIAL_TYPE);
                  
                  bindArray.add (geometryCI);
                  
                  String distVal = ns3.getNodeValue ();
                  String distUnits = ns3.getAttributes ()
                    .getNamedItem ("units").getNodeValue ();
                  
                  String param = "distance="+distVal+" unit="+distUnits;
                  
                  
                  CacheItem paramCI = new CacheItem ();
                  paramCI.setContent (param);
                  paramCI.setType (Types.VARCHAR);
                  
                  bindArray.add (paramCI);
                  
                  
                  if (spatialOpName.equals(CacheConstants.DWITHIN_TAG))
                    {
                      String whereClause ="";
                      if (!isChoice)
                        {
                          whereClause =  " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          return whereClause;
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          whereClause =  " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          whereClause =  whereClause+" AND "
                            +"t.datacol.existsNode("
                            +"'"+ propPath.trim()
                            + processNSExtract (aliasInfo,dataset,
                                                nsDefnsInScope,
                                                ns1)
                            +" = 1 ";
                          
                          
                          whereClause = " ("+whereClause+" ) ";
                          
                          return whereClause;
                        }
                      
                    }
                  else if (spatialOpName.equals(CacheConstants.BEYOND_TAG))
                    {
                      String whereClause ="";
                      String tmpClause = "";
                      if (!isChoice)
                        {
                          tmpClause = " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          whereClause = " NOT("+tmpClause+") ";
                          
                          return whereClause;
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          tmpClause =
                             "SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE'";
                          
                          whereClause = " NOT ( "+tmpClause+") ";
                          
                          
                          
                          whereClause =  whereClause+" AND "
                            +"t.datacol.existsNode("
                            +"'"+ propPath.trim()
                            + processNSExtract (aliasInfo,dataset,
                                                nsDefnsInScope,
                                                ns1)
                            +" = 1 ";
                          
                          
                          whereClause = " ("+whereClause+" ) ";
                          
                          return whereClause;
                        }
                      
                    }
                  
                  
                }
            }
        }
        else 
      return null;
    
    return null;
  }

  /**
   * Doubles single quotes so the text can sit inside a SQL string literal; for example, O'Brien
   * becomes O''Brien. A null input returns null.
   */
  private static String escapeSqlLiteral(String s) {
    return (s == null) ? null : s.replace("'", "''");
  }

  /**
   * If the 'column' string passed in is an element of one of the inner lists (holding more than one element) of the 'spatial array list', then return the index/location of that inner list in the spatial array. 
   * @param list : A list of a list
   * @param column : String
   * @return the index of the matching inner list, or -1 if there is none
   */
  static int isSpatialColChoice(ArrayList list, String column) {
    for (int i = 0; i < list.size(); i++) {
      ArrayList tmp = (ArrayList) list.get(i);
      // Inner lists with a single element are skipped, so a column found only in such a list
      // yields -1. A null column never matches.
      if (tmp.size() > 1) {
        for (int j = 0; j < tmp.size(); j++) {
          String s = (String) tmp.get(j);
          if (column != null && column.equals(s)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  
  /**
   * Collects the alias-based path and its namespace declarations for every path in the
   * list at 'arrayListpos' that starts with, but is not equal to, 'element'.
   */
  static ArrayList spatialChoicePathSuperSet(ArrayList list, String element, int arrayListpos) {
    ArrayList ret = new ArrayList();
    ArrayList tmp = ((ArrayList) list.get(arrayListpos));
    for (int i = 0; i < tmp.size(); i++) {
      String s = (String) tmp.get(i);
      // A prefix test; an exact match is excluded.
      if (s.indexOf(element) == 0 && !s.equals(element)) {
        ArrayList queryList = getAliasBasedPath(s);
        String x = (String) queryList.get(0);
        // Results come in pairs, path then declarations, so the list size is twice the number of
        // matching paths.
        ret.add(x);
        String y = (String) queryList.get(1);
        ret.add(y);
      }
    }
    return ret;
  }

  /**
   * Returns a two-element list: the alias-based path at index 0 and its xmlns declarations at
   * index 1. Each distinct namespace gets an alias ns0, ns1, ... in first-seen order and reuses it
   * later. For example, steps (u1,a),(u1,b) give "//ns0:a/ns0:b" with " xmlns:ns0="u1" ".
   */
  static ArrayList getAliasBasedPath(String element) {
    Hashtable aliasBasedPathMap = new Hashtable();
    int aliasCount = 0;

    WSStringTokenizer st = new WSStringTokenizer(element, CacheConstants.SPATIALPATHELEMSEP);
    
    String query2 = "/";
    String aliasDecl = "";
    ArrayList queryList2 = new ArrayList();
    
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      WSStringTokenizer st1 = new WSStringTokenizer(s, CacheConstants.NS_SEP);
      if (st1.hasMoreTokens()) {
        String x = st1.nextToken();
        String y = st1.nextToken();
        String elementAlias = (String) aliasBasedPathMap.get(x);
        if (elementAlias == null) {
          elementAlias = "ns" + aliasCount++;
          aliasBasedPathMap.put(x, elementAlias);
          aliasDecl += " xmlns:" + elementAlias + "=\"" + x + "\" ";
        }
        query2 += "/" + elementAlias + ":" + y;
      } else {
        query2 += "/" + s;
      }
    }
    // When no step carries a namespace, the declaration slot holds the text "null" instead of an
    // empty string.
    if ((aliasDecl == null) || aliasDecl.equals("")) {
      aliasDecl = "null";
    }
    queryList2.add(query2);
    queryList2.add(aliasDecl);
    return queryList2;
  }
  
  /**
   * Recursively turns an OGC arithmetic expression into a SQL fragment. Add, Sub, Div and Mul use
   * their first two non-whitespace children as operands and ignore any further children. Each
   * result is wrapped in parentheses, so nesting follows the XML tree and not SQL precedence. For
   * example, Mul(Add(a,b),c) gives " (  ( a + b )  * c ) ".
   */
  static String generateArithmeticExprWhereClause(Node node, ArrayList ogcAliasList, String ogcNSDecl, ArrayList bindParamList, Hashtable filterNamespacePrefixMapping) throws CSWException {
    getOGCAlias(ogcAliasList);
    if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.ADD_TAG)) {
      NodeList nl_add = node.getChildNodes();
      int count = 0;
      Node leftNode = null;
      Node rightNode = null;
      for (int ii_add = 0; ii_add < nl_add.getLength(); ii_add++) {
        Node n_add = nl_add.item(ii_add);
        if (isNotWSNode(n_add)) {
          count++;
          if (count == 1) {
            leftNode = n_add;
          } else {
            if (count == 2) {
              rightNode = n_add;
            }
          }
        }
      }
      // Concatenation is evaluated left to right, so the left operand adds its bind parameters
      // before the right one. This keeps the order of " ? " placeholders in the SQL the same as
      // the order of entries in bindParamList.
      return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " + " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
    } else {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.SUB_TAG)) {
        NodeList nl_sub = node.getChildNodes();
        int count = 0;
        Node leftNode = null;
        Node rightNode = null;
        for (int ii_sub = 0; ii_sub < nl_sub.getLength(); ii_sub++) {
          Node n_sub = nl_sub.item(ii_sub);
          if (isNotWSNode(n_sub)) {
            count++;
            if (count == 1) {
              leftNode = n_sub;
            } else {
              if (count == 2) {
                rightNode = n_sub;
              }
            }
          }
        }
        return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " - " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
      } else {
        if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.DIV_TAG)) {
          NodeList nl_div = node.getChildNodes();
          int count = 0;
          Node leftNode = null;
          Node rightNode = null;
          for (int ii_div = 0; ii_div < nl_div.getLength(); ii_div++) {
            Node n_div = (Node) nl_div.item(ii_div);
            if (isNotWSNode(n_div)) {
              count++;
              if (count == 1) {
                leftNode = n_div;
              } else {
                if (count == 2) {
                  rightNode = n_div;
                }
              }
            }
          }
          return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " / " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
        } else {
          if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.MUL_TAG)) {
            NodeList nl_mul = node.getChildNodes();
            int count = 0;
            Node leftNode = null;
            Node rightNode = null;
            for (int ii_mul = 0; ii_mul < nl_mul.getLength(); ii_mul++) {
              Node n_mul = (Node) nl_mul.item(ii_mul);
              if (isNotWSNode(n_mul)) {
                count++;
                if (count == 1) {
                  leftNode = n_mul;
                } else {
                  if (count == 2) {
                    rightNode = n_mul;
                  }
                }
              }
            }
            return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " * " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
          } else {
            if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
              // Functions are not translated; an empty expression is returned
            } else {
              if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
                Node first = getFirstNonWSChildNode(node);
                String val = first.getNodeValue();
                // The property path becomes a text() extract on the data column of alias t,
                // converted with getNumberVal so that comparisons are numeric. Single quotes in
                // the path are doubled, and processNSExtract supplies the closing of the extract
                // call.
                String tmp = " t." + CacheConstants.DATACOLALIAS + ".extract('" + "/" + escapeSqlLiteral(val) + "/text()" + processNSExtract(ogcAliasList, ogcNSDecl, filterNamespacePrefixMapping, node) + ".getNumberVal() ";
                return tmp;
              } else {
                if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.LITERAL_TAG)) {
                  int bindParamIndex = 0;
                  Node first = getFirstNonWSChildNode(node);
                  String val = first.getNodeValue().trim();
                  // The checks run float, double, long, then int, and the first match fixes the
                  // bind type, so reordering them changes how a value is bound.
                  if (isNumeric(val)) {
                    if (isFloat(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Float(val));
                      ci.setType(6);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isDouble(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Double(val));
                      ci.setType(8);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isLong(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new BigDecimal(val));
                      ci.setType(7);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isInt(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Integer(val));
                      ci.setType(4);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    // A numeric value that passes none of the four checks produces an empty
                    // fragment and adds no bind parameter.
                    return "";
                  }
                  // Non-numeric literals are never inlined into the SQL. They are bound as string
                  // parameters.
                  CacheItem ci = new CacheItem();
                  ci.setContent(val);
                  ci.setType(12);
                  bindParamList.add(ci);
                  return " ? ";
                }
              }
            }
          }
        }
      }
    }
    // Function elements and any element not handled above produce an empty fragment.
    return "";
  }

  /**
   * Returns false for null nodes and for nodes without a namespace or local name, such as text
   * nodes, so any child can be passed without checking it first. Function and Literal elements do
   * not count as arithmetic.
   */
  static boolean isArithmeticNode(Node node) {
    if (node == null) {
      return false;
    }
    if (node.getNamespaceURI() == null) {
      return false;
    }
    if (node.getLocalName() == null) {
      return false;
    }
    if ((node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.ADD_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.SUB_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.MUL_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.DIV_TAG))) {
      return true;
    }
    return false;
  }

  /**
   * An unknown code gives null, while -1 gives "NONTS".
   */
  static String getTSParamType(int ts) {
    if (ts == CacheConstants.TIMESTAMP) {
      return "TIMESTAMP";
    }
    if (ts == CacheConstants.TIME) {
      return "TIME";
    }
    if (ts == CacheConstants.GYEARMONTH) {
      return "YEARMONTH";
    }
    if (ts == CacheConstants.GMONTHDAY) {
      return "MONTHDAY";
    }
    if (ts == CacheConstants.GYEAR) {
      return "YEAR";
    }
    if (ts == CacheConstants.GMONTH) {
      return "MONTH";
    }
    if (ts == CacheConstants.GDAY) {
      return "DAY";
    }
    if (ts == CacheConstants.DURATION) {
      return "DURATION";
    }
    if (ts == -1) {
      return "NONTS";
    }
    return null;
  }

  /**
   * The first matching test wins, so the order matters for input that passes more than one test.
   * This overload never returns "TIMESTAMP" or null; unmatched input gives "NONTS".
   */
  static String getTSParamType(String input) {
    if (DateUtil.isTime(input)) {
      return "TIME";
    }
    if (DateUtil.isYearMonth(input)) {
      return "YEARMONTH";
    }
    if (DateUtil.isMonthDay(input)) {
      return "MONTHDAY";
    }
    if (DateUtil.isYear(input)) {
      return "YEAR";
    }
    if (DateUtil.isMonth(input)) {
      return "MONTH";
    }
    if (DateUtil.isDay(input)) {
      return "DAY";
    }
    if (DateUtil.isDuration(input)) {
      return "DURATION";
    }
    return "NONTS";
  }

  public static boolean isDateTS(String input) {
    // Every value is treated as a date/timestamp
    return true;
  }

  /**
   * Same as the five-argument form with exists set to true.
   */
  static String processNS(ArrayList queryList, String nsaliasdecls, Hashtable namespacePrefixMap, Node node) {
    return processNS(queryList, nsaliasdecls, true, namespacePrefixMap, node);
  }

  /**
   * Builds the closing part of an existsNode call, including namespace declarations for the
   * prefixes used in a PropertyName node.
   */
  static String processNS(ArrayList queryList, String nsaliasdecls, boolean exists, Hashtable namespacePrefixMapping, Node node) {
    String nsUrlStr = getNsUrlSegment(nsaliasdecls);
    // When no alias declarations are present, the result only closes the literal and compares the
    // existsNode result: "= 1" when exists is true, "<> 1" otherwise.
    if (nsUrlStr == null || nsUrlStr.equals(CSWConstants.NULL)) {
      return exists ? "') = 1" : "') <> 1";
    }
    Hashtable resolvedNS = new Hashtable();
    logger.finest("------------------------------------------------------");
    logger.finest("nsUrl: " + nsUrlStr);
    String nsDefStr = null;
    Hashtable nsDeclInfo = new Hashtable();
    if ((node != null) && (node.getNamespaceURI() != null) && (node.getLocalName() != null)) {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
        Node first = getFirstNonWSChildNode(node);
        String val = first.getNodeValue();
        StringTokenizer propertyNameVal = new StringTokenizer(val, "/");
        int count = 0;
        while (propertyNameVal.hasMoreTokens()) {
          boolean isAttr = false;
          String t = propertyNameVal.nextToken();
          if (t.indexOf("@") == 0) {
            isAttr = true;
          }
          if (isAttr) { // drop the attribute marker
            t = t.substring(1);
          }
          // Only prefixed steps add declarations. Each prefix is declared once, and a prefix that
          // does not resolve is left out. For example, "csw:Record/dc:title" yields
          // 'xmlns:csw="..." xmlns:dc="..."'.
          if (t.indexOf(":") >= 0) {
            String pfx = t.substring(0, t.indexOf(":"));
            String key = "xmlns:" + pfx;
            String nsURIVal = resolveNSValue(namespacePrefixMapping, node, key);
            if ((nsURIVal != null)) {
              if (resolvedNS.get(pfx) == null) {
                resolvedNS.put(pfx, nsURIVal);
                if (nsDefStr == null) {
                  // The first declaration opens the quoted literal, later ones are appended
                  // separated by a space, and the quote added after the loop closes it.
                  nsDefStr = "'" + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                } else {
                  nsDefStr = nsDefStr + " " + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                }
              }
            }


          }
        }
      }
    }
    nsDefStr += "'";
    logger.finest("nsDefStr  : " + nsDefStr);
    // Replace the Namespace Defintions..
    String res = null;
    if (exists) {
      res = CacheConstants.EXISTSNODEEXPREND;
    } else {
      res = CacheConstants.EXISTSNODEEXPRENDNE;
    }
    logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
    logger.finest("------------------------------------------------------");
    // replaceFirst treats '$' and '\' in the replacement text specially, so nsDefStr is copied
    // literally only when it contains neither.
    return res.replaceFirst("#NSURI#", nsDefStr);
  }

  /**
   * This method has the responsibility of identifying the Namespace defintions needed for the nodes in the specified PropertName element via the 'namespacePrefixMapping' map.
   * The definitions are put into the closing part of an extract() call.
   *
   * @param queryList the SQL select query
   * @param nsaliasdecls the namespace alias declarations for prefixes used
   * @param namespacePrefixMapping aliases_to_namespaceUrl map
   * @param node the element to which namespaces have to be resolved to
   * @return String the closing part of the extract() call, with the namespace definitions when any are declared
   */
  static String processNSExtract(ArrayList queryList, String nsaliasdecls, Hashtable namespacePrefixMapping, Node node) {
    String nsUrlStr = getNsUrlSegment(nsaliasdecls);
    if (nsUrlStr == null || nsUrlStr.equals(CSWConstants.NULL)) {
      // When no alias declarations are present, the closing is just the end of the path literal
      // and of the call.
      return "')";
    }

    logger.finest("------------------------------------------------------");
    logger.finest("nsUrl: " + nsUrlStr);
    String nsDefStr = null;
    String res = null;
    Hashtable nsDeclInfo = new Hashtable();
    Hashtable resolvedNS = new Hashtable();
    if ((node != null) && (node.getNamespaceURI() != null) && (node.getLocalName() != null)) {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
        Node first = getFirstNonWSChildNode(node);
        String val = first.getNodeValue();
        StringTokenizer propertyNameVal = new StringTokenizer(val, "/");
        int count = 0;
        while (propertyNameVal.hasMoreTokens()) {
          boolean isAttr = false;
          String t = propertyNameVal.nextToken();
          if (t.indexOf("@") == 0) {
            isAttr = true;
          }

          if (isAttr) { // drop the attribute marker
            t = t.substring(1);
          }

          if (t.indexOf(":") >= 0) {
            String pfx = t.substring(0, t.indexOf(":"));
            String key = "xmlns:" + pfx;
            String nsURIVal = resolveNSValue(namespacePrefixMapping, node, key);
            if ((nsURIVal != null)) {
              if (resolvedNS.get(pfx) == null) {
                resolvedNS.put(pfx, nsURIVal);
                if (nsDefStr == null) {
                  nsDefStr = "'" + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                } else {
                  nsDefStr = nsDefStr + " " + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                }
              }
            }

          }
        }
      }
    }
    nsDefStr += "'";
    logger.finest("nsDefStr  : " + nsDefStr);
    // Replace the Namespace Defintions..
    res = CacheConstants.EXTRACTNODE;
    logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
    logger.finest("------------------------------------------------------");
    return res.replaceFirst("#NSURI#", nsDefStr);
  }
  
  /**
   * Maps the OWS operator to the Oracle Spatial DB operator. 
   * @param op : Input OWS operator 
   * @return : The Oracle Spatial DB operator that corresponds to the specified OWS spatial operator
   * @throws CSWException 
   */
  static String getSpatialDBOp(String op) throws CSWException {
    if (op.equals(CacheConstants.BBOX_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.EQUALS_TAG)) {
      return "SDO_EQUAL";
    }
    if (op.equals(CacheConstants.CONTAINS_TAG)) {
      return "SDO_RELATE";
    }
    if (op.equals(CacheConstants.CROSSES_TAG)) {
      return "SDO_OVERLAPBDYDISJOINT";
    }
    if (op.equals(CacheConstants.DISJOINT_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.INTERSECTS_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.OVERLAPS_TAG)) {
      return "SDO_OVERLAPS";
    }
    if (op.equals(CacheConstants.TOUCHES_TAG)) {
      return "SDO_TOUCH";
    }
    if (op.equals(CacheConstants.WITHIN_TAG)) {
      return "SDO_RELATE";
    }
    throwCSWException("", "CSW-1015", null);
    // Reached only if throwCSWException returns without throwing.
    return null;
  }

  static JGeometry generateGeometry(Connection con, CSWRequest request, Node node, ArrayList namespaceAliasList, Hashtable namespacePrefixMapping, boolean useGML3g) throws CSWException {
    populateNameSpaceDefnList(namespaceAliasList);
    NamedNodeMap attrs = node.getAttributes();
    String srsName = "";
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      if (attr.getNodeName().equals("srsName")) {
        srsName = attr.getNodeValue();
      }
    }
    String srsNamePrefix = null;
    String srsNameSpace = null;
    // The prefix is everything before the last colon; for example, "EPSG:4326" gives "EPSG".
    if ((srsName != null) && (srsName.lastIndexOf(":") > -1)) {
      srsNamePrefix = srsName.substring(0, srsName.lastIndexOf(":"));
    }
    // SDO and EPSG prefixes are compared case-insensitively and are not looked up as namespaces.
    // Any other prefix is resolved through its xmlns declaration.
    if ((srsNamePrefix != null) && (!srsNamePrefix.equalsIgnoreCase("SDO")) && (!srsNamePrefix.equalsIgnoreCase("EPSG")))
    {
      if (srsNameSpace == null) {
        srsNameSpace = resolveNSValue(namespacePrefixMapping, node, "xmlns:" + srsNamePrefix);
      }
    }
    JGeometry retGeom = null;
    try {
      GML.setConnection(con);
      if (srsNameSpace == null) {
        if (!useGML3g) {
          retGeom = GML.fromNodeToGeometry(node);
        } else {
          retGeom = GML3g.fromNodeToGeometry(node);
        }
      } else {
        // The namespace is set on the static GML state only for this conversion and cleared
        // afterwards, so it does not carry into later calls.
        GML.setsrsNameSpace(srsNameSpace);
        if (!useGML3g) {
          retGeom = GML.fromNodeToGeometry(node);
        } else {
          retGeom = GML3g.fromNodeToGeometry(node);
        }
        GML.setsrsNameSpace(null);
      }
      GML.setConnection(null);
      return retGeom;
    } catch (Exception e) {
      // The static connection and namespace are reset before CSW-1014 is raised, so a failed parse
      // leaves no state set.
      GML.setsrsNameSpace(null);
      GML.setConnection(null);
      throwCSWException(request, "CSW-1014", e);
    }
    return null;
  }

  static String generateExprWhereClause(Node elem, ArrayList namespaceDefnList, 
                                        String parserType, 
                                        ArrayList bindVariables) throws CSWException {
    getOGCAlias(namespaceDefnList);
    // Each arithmetic operator uses its first two non-whitespace children as operands and ignores
    // any others. The result is parenthesised so that nesting keeps its grouping; for example,
    // Add(Mul(a, x), y) gives ( ( /a * X ) + Y ), where X and Y are the literal fragments. Every
    // element that reaches this method must carry a namespace URI, because a null URI makes equals
    // throw.
    if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
        elem.getLocalName().equals(CacheConstants.ADD_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, 
                                             bindVariables) + " + " + 
      generateExprWhereClause(literalNode, namespaceDefnList, parserType, 
                              bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.SUB_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " - " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.DIV_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " / " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.MUL_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " * " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
      //UnSupported
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
      String propertyName = getFirstNonWSChildNode(elem).getNodeValue();
      // Single quotes are doubled because the path ends up inside a quoted SQL string; for
      // example, a'b becomes /a''b.
      return "/" + propertyName.replaceAll("'", "''");
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.LITERAL_TAG)) {

      int count = 0;
      // The value is trimmed before the numeric test, so " 5 " counts as a number. The element
      // needs a non-whitespace child: with none, getFirstNonWSChildNode returns null and
      // getNodeValue throws NullPointerException.
      String literal = getFirstNonWSChildNode(elem).getNodeValue().trim();

      // numeric literals are bound with a matching SQL type, anything else as a string
      if (isNumeric(literal)) {
          CacheItem cacheItem =  null;
          // The order of these checks decides which SQL type a numeric literal is bound with. A
          // value such as 42 passes several of them and takes the first branch that accepts it.
          if( isFloat(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Float(literal));
            cacheItem.setType(java.sql.Types.FLOAT);                    
            bindVariables.add(cacheItem);
            // This fragment is meant to sit inside a single-quoted SQL string: it closes the
            // quote, concatenates bind :1 and reopens the quote. Every literal uses the same
            // placeholder name. Each call appends one entry to bindVariables, so the entries
            // follow the order in which literals are visited, left operand before right.
            return " '||:1||' ";
          }else if( isDouble(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Double(literal));
            cacheItem.setType(java.sql.Types.DOUBLE);                   
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else if( isLong(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new BigDecimal(literal));
            cacheItem.setType(java.sql.Types.REAL);
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else if( isInt(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Integer(literal));
            cacheItem.setType(java.sql.Types.INTEGER);                  
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else{
            return "";
          }
      } else {
        CacheItem cacheItem = new CacheItem();
        cacheItem.setContent(literal);
        cacheItem.setType(java.sql.Types.VARCHAR);
        bindVariables.add(cacheItem);
        // Same splice as the numeric case, wrapped in double quotes. The literal text is only ever
        // bound, never written into the fragment.
        return " \"'||:1||'\" ";
      }
    }
    // Function elements, and any element not handled above, yield an empty fragment and add no
    // bind variable.
    return "";
  }

  /**
   * Null or out-of-range input returns false; for example, 2147483648 is not an int, although
   * isLong accepts it.
   */
  public static boolean isInt(String value) {
    boolean isInt = false;
    try {
      Integer.parseInt(value);
      isInt = true;
    } catch (NumberFormatException e) {
    }
    return isInt;
  }

  /**
   * Only NumberFormatException is caught, so null input throws NullPointerException here and in
   * isFloat.
   */
  public static boolean isDouble(String value) {
    boolean isDouble = false;
    try {
      Double.parseDouble(value);
      isDouble = true;
    } catch (NumberFormatException e) {
    }
    return isDouble;
  }

  public static boolean isFloat(String value) {
    boolean isFloat = false;
    try {
      Float.parseFloat(value);
      isFloat = true;
    } catch (NumberFormatException e) {
    }
    return isFloat;
  }

  /**
   * Null or out-of-range input returns false rather than throwing.
   */
  public static boolean isLong(String value) {
    boolean isLong = false;
    try {
        Long.parseLong(value);
        isLong = true;
    } catch (NumberFormatException e) {
    }
    return isLong;
  }

  /**
   * This follows Java number syntax, so strings such as NaN, Infinity, 1e3 or 2.5f count as
   * numeric. A null value passes isInt as false, but isDouble then throws NullPointerException.
   */
  public static boolean isNumeric(String value) {
    if( isInt(value) || isDouble(value) || isFloat(value) || isLong(value) ){
        return true;
    } else{
        return false;
    }
  }

  /**
   * Only all-lower-case or all-upper-case spellings match, so Varchar2 returns false. Null input
   * throws NullPointerException.
   */
  static boolean isDBTypeChar(String dbUserDefType) {
    if (dbUserDefType.equals("varchar2") || 
        dbUserDefType.equals("VARCHAR2") || 
        dbUserDefType.equals("char") || dbUserDefType.equals("CHAR") || 
        dbUserDefType.equals("nvarchar2") || 
        dbUserDefType.equals("NVARCHAR2")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only all-lower-case or all-upper-case spellings match; Number returns false.
   */
  static boolean isDBTypeNumber(String dbUserDefType) {
    if (dbUserDefType.equals("number") || dbUserDefType.equals("NUMBER") || 
        dbUserDefType.equals("integer") || dbUserDefType.equals("INTEGER")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * This is a case-sensitive exact match, and so are the integer and double checks below.
   */
  static boolean isXMLTypeString(String xmlUserDefType) {
    if (xmlUserDefType.equals("string")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isXMLTypeInteger(String xmlUserDefType) {
    if (xmlUserDefType.equals("integer")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isXMLTypeDouble(String xmlUserDefType) {
    if (xmlUserDefType.equals("double")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isAttribute(String columnName) {
    if (columnName == null) {
      return false;
    }
    if (columnName.indexOf("@") == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true for names without a dot, or for names containing .SDO_GEOMETRY in any case, such
   * as geom.sdo_geometry. A name like a.b gives false. Null input throws NullPointerException.
   */
  static boolean isSimple(String columnName) {
    if (columnName.indexOf(".") < 0 || 
        columnName.toUpperCase().indexOf(".SDO_GEOMETRY") >= 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An unprefixed token takes defaultNS. A prefixed token is resolved through resolveNSValue with
   * the key xmlns:<prefix>, and the method returns null when that lookup yields nothing.
   */
  static String getExpandedName(String token, ArrayList namespaceDefnList, 
                                String defaultNS, Hashtable xmlnsAttrHash, 
                                Node node) {
    if (token.indexOf(":") < 0) {
      return defaultNS + CacheConstants.NS_SEP + token;
    } else {
      String nsPrefix = token.substring(0, token.indexOf(":"));
      String qualifiedName = trimNS(token);
      String nsValue = CSWProcessor.resolveNSValue(xmlnsAttrHash, node, "xmlns:" + nsPrefix);
      if (nsValue != null) {
        return nsValue + CacheConstants.NS_SEP + qualifiedName;
      }else {
        return null;
      }
    }
  }

  /**
   * The first segment either equals the name part of correctNs and is replaced by correctNs, or is
   * expanded and appended straight after correctNs with no separator. Later segments are expanded
   * and joined with /. StringTokenizer drops empty segments, so leading or doubled slashes have no
   * effect, and an empty path gives an empty key. A null expansion is appended as the text null.
   */
  static String normalizePath(ArrayList namespaceDefnList, String inputXpath, 
                              String correctNs, Hashtable xmlnsAttrHash, 
                              Node node) {
    String nameSegment = CSWProcessor.getNameSegment(correctNs);
    String correctPath = CSWProcessor.getNsUrlSegment(correctNs);
    StringTokenizer inputXPathTokens = new StringTokenizer(inputXpath, "/");
    String normalizedHashKey = "";
    boolean rootToken = true;
    while (inputXPathTokens.hasMoreTokens()) {
      String token = inputXPathTokens.nextToken(); // e.g. node1:node2 or node2
      String trimmedToken = trimNS(token);
      if (rootToken) {
        rootToken = false;
        if (!trimmedToken.equals(nameSegment)) {
          normalizedHashKey += correctNs + 
            getExpandedName(token, namespaceDefnList, correctPath, 
                            xmlnsAttrHash, node);
        } else {
          normalizedHashKey += correctNs;
        }
      } else {
        normalizedHashKey += "/" + getExpandedName(token, namespaceDefnList, 
                                                   correctPath, xmlnsAttrHash, 
                                                   node);
      }
    }
    return normalizedHashKey;
  }

  /**
   * Only exact string equality with schemaKey counts as a match. The path is expanded with an
   * empty default namespace.
   */
  static boolean matchPath(ArrayList namespaceDefnList, String inputXpath, 
                           String correctNs, String schemaKey, 
                           Hashtable xmlnsAttrHash, Node node) {
    String expandedPath = 
      CSWProcessor.expandNSPath(inputXpath, "", 
                                populateNameSpaceDefnList(namespaceDefnList), 
                                xmlnsAttrHash, node);
    if (expandedPath.equals(schemaKey)) {
      return true;
    }
    return false;
  }

  /**
   * Every segment is prefixed with defaultNs and NS_SEP. With defaultNs D, a/b becomes
   * /D+NS_SEP+a/D+NS_SEP+b. A prefix already present in a segment is kept as part of the name.
   */
  static String getFullSpatialPath(String userInput, String defaultNs, 
                                   Hashtable xmlnsAttrHash, Node node) {
    String correctPath = "";
    if (userInput.indexOf("/") < 0) {
      correctPath += ("/" + defaultNs + CacheConstants.NS_SEP + userInput);
      return correctPath;
    }
    StringTokenizer pathTokens = new StringTokenizer(userInput, "/");
    while (pathTokens.hasMoreTokens()) {
      String token = pathTokens.nextToken();
      correctPath += ("/" + defaultNs + CacheConstants.NS_SEP + token);
    }
    return correctPath;
  }

  /**
   * Each outer entry l of the record type's spatial info lists the schema paths that map to column
   * SPATIALCOL<l>. The first matching path wins, and t.SPATIALCOL0 is returned when none match.
   */
  static String generateColumnAlias(ArrayList namespaceDefnList, 
                                    String recordType, 
                                    String propertyNamePath, 
                                    Hashtable xmlnsAttrHash, Node node, 
                                    CSWRequest cswRequest) {
    String normalizedNode = null;
    StringTokenizer pathTokens = new StringTokenizer(propertyNamePath, "/");
    logger.finest("propertyNamePath : "+propertyNamePath);
    StringBuffer columnAlias = new StringBuffer("t");
    int i = 1;
    String k = null;
    String recTypeResultEltNames = null;
    Node recordTypeNode = null;
    Node schemaKeyValue = null;
    Node schemaKeyEltVersion = null;
    Node propertyIsEqualTo = null;
    Node expression = null;
    Node literal = null;
    Node literalType = null;

    ArrayList columnInfo = null;
    Node propertyName = null;
    ArrayList spatialColnLocn = null;
    populateNameSpaceDefnList(namespaceDefnList);
    String columnBasePathElt = "";
    int debug = 0;
    String columnBasePath = "";
    String keyInCache = null;
    ArrayList propertyColNameTemplates = null;
    int idx = -1;
    String columnBasePathMinusIdx = "";
    ArrayList recordTypeSpatialColnLocations = 
      cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(recordType);
    // Check if propertyNamePath matches any of the path in recordTypeSpatialColnLocations
    for (int l = 0; l < recordTypeSpatialColnLocations.size(); l++) {
      ArrayList recordTypeSpatialColnLocnArrList = 
        (ArrayList)recordTypeSpatialColnLocations.get(l);
      for (int m = 0; m < recordTypeSpatialColnLocnArrList.size(); m++) {
        columnBasePath = propertyNamePath;
        columnBasePathElt = "";
        idx = -1;
        // a trailing [n] selects the n-th (1-based) spatial column
        if (columnBasePath.indexOf("]") == 
            (propertyNamePath.length() - 1)) {
          columnBasePath = 
              propertyNamePath.substring(0, propertyNamePath.lastIndexOf("["));
          columnBasePathElt = 
              propertyNamePath.substring(propertyNamePath.lastIndexOf("[") + 
                                         1, propertyNamePath.lastIndexOf("]"));
          idx = (new Integer(columnBasePathElt)).intValue() - 1;
        }
        if (matchPath(namespaceDefnList, columnBasePath, recordType, 
                      (String)recordTypeSpatialColnLocnArrList.get(m), 
                      xmlnsAttrHash, node)) {
          if (idx == -1) {
            return "t.SPATIALCOL" + l;
          } else {
            // The bracket index is an offset from the matched entry; for example, a match at l = 1
            // for a/b[3] returns t.SPATIALCOL3 (1 + 2).
            return "t.SPATIALCOL" + (l + idx);
          }
        }
      }
    }
    return "t.SPATIALCOL0";
  }
  
  /**
   * Returns null when the element has no children or only whitespace children.
   */
  static Node getFirstNonWSChildNode(Node elem) {
    NodeList children = elem.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (CSWProcessor.isNotWSNode(child)) {
        return child;
      }
    }
    return null;
  }
  
  /**
   * With checkOnlySelf, the element itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first And, Or or Not among them is returned. Returns null when
   * nothing matches.
   */
  static Node getLogicOpNode(Node elem, ArrayList namespaceDefnList, 
                             boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    NodeList children = elem.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = elem;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }

  /**
   * With checkOnlySelf, the element itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first spatial operator among them is returned. Returns null
   * when nothing matches.
   */
  static Node getSpatialOpNode(Node elem, ArrayList namespaceDefnList, 
                               boolean checkOnlySelf) {
    NodeList children = elem.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = elem;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.BBOX_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.BEYOND_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.CONTAINS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.CROSSES_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.DWITHIN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.DISJOINT_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.EQUALS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.TOUCHES_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.WITHIN_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.BBOX_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.BEYOND_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.CONTAINS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.CROSSES_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.DWITHIN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.DISJOINT_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.EQUALS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.TOUCHES_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.WITHIN_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }
  
  /**
   * With checkOnlySelf, the node itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first comparison operator among them is returned. Returns null
   * when nothing matches.
   */
  static Node getComparisonOpNode(Node node, ArrayList namespaceDefnList, 
                                  boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    NodeList children = node.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = node;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }

  /**
   * In self mode, returns true when the node is And, Or or Not. In child mode, returns true only
   * when the node has at most one non-whitespace child and that child is a logical operator. A
   * node with no such children also gives true, and a second non-whitespace child always gives
   * false.
   */
  static boolean islogicalOps(Node node, ArrayList namespaceDefnList, 
                                  boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    int count = 0;
    NodeList children = node.getChildNodes();
    if (checkOnlySelf) {
      Node curNode = node;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
        return true;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
        return true;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
        return true;
      }
      return false;
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (!((curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.AND_TAG)) || 
                (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) || 
                (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)))) {
            return false;
          }
        } // non WS node
        if (count > 1) {
          return false;
        }
      } // for i
    } // else
    return true;
  }

  /**
   * Checking if the top-level node corresponds to a comparision operator.
   * 
   * param node , tlfilterQuery
   * param namespaceList
   * return boolean
   */
  static boolean isComparisonOps(final Node node, 
                                 ArrayList namespaceList,
                                 final boolean tlfilterQuery)
  {
    // With tlfilterQuery set, the node itself must be one of the OGC comparison elements.
    // Otherwise its children are checked: the result is true only if at most one child passes
    // isNotWSNode and that child is a comparison element. A node with no such child also gives
    // true. Every checked node must have a namespace URI, since equals is called on it.
    getOGCAlias(namespaceList);
    int count = 0;
    final NodeList result = node.getChildNodes();

    if (tlfilterQuery)
    {
      final Node theNode = node;

      if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
          && theNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      for (int i = 0; i < result.getLength(); i++)
      {
        final Node thisNode = result.item(i);

        if (isNotWSNode(thisNode))
        {
          count++;
          if (!(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                thisNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)))
          {
            return false;
          }
        }
        // Checked after each child, so a second counted child gives false at once, even if both
        // children are comparison elements.
        if (count > 1)
          return false;
      }
      return true;
    }
  }

  /**
   * Checking if the top-level node corresponds to a spatial operator.
   * 
   * param node , tlfilterQuery
   * param namespaceList
   * return boolean
   */
  static boolean isSpatialOps(final Node node, 
                              ArrayList namespaceList,
                              final boolean tlfilterQuery)
  {
    // Same rules as isComparisonOps, applied to the OGC spatial operator elements.
    getOGCAlias(namespaceList);
    final NodeList result = node.getChildNodes();
    int count = 0;

    if (tlfilterQuery)
    {
      final Node theNode = node;

      if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
          && theNode.getLocalName().equals(CacheConstants.BBOX_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.BEYOND_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.CONTAINS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.CROSSES_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.DWITHIN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.DISJOINT_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.EQUALS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.TOUCHES_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.WITHIN_TAG))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      for (int i = 0; i < result.getLength(); i++)
      {
        final Node thisNode = result.item(i);

        if (isNotWSNode(thisNode))
        {
          count++;
          if (!(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                thisNode.getLocalName().equals(CacheConstants.BBOX_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.BEYOND_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.CONTAINS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.CROSSES_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.DWITHIN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.DISJOINT_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.EQUALS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.TOUCHES_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.WITHIN_TAG)))
          {
            return false;
          }
        }
        if (count > 1)
          return false;
      }
      return true;
    }
  }

  /**
   * Returns the part after the first COLON separator, or the name unchanged when there is none.
   * Only the first separator counts.
   */
  static String trimNS(final String qname)
  {
    int sepPos = qname.indexOf(CacheConstants.COLON);

    if (sepPos == -1)
      return qname;
    return qname.substring(sepPos + 1);
  }

  /**
   * True for comments and for text nodes that are empty or only whitespace. Every other node is
   * significant, including CDATA, whose node name is not "#text".
   */
  static boolean canIgnoreNode(Node node)
  {
    short nodeType = node.getNodeType();

    if (node.getNodeName().equals("#text") &&
        (node.getNodeValue() == null || node.getNodeValue().trim().equals("")))
      return true;
    if (nodeType == Node.COMMENT_NODE)
      return true;
    return false;
  }

  /**
   * This function takes a connection, prepared statement and some 
   * objects (CacheItems) which is used for binding with the 
   * prepared statement.
   * 
   * param conn
   * param stmt
   * param inParam
   * return void. The binding is done with the prepared statement,
   * argument (stmt of type OraclePreparedStatement 
   * 
   */
  public static void bindInputParams(Connection conn,
                                     OraclePreparedStatement stmt,
                                     ArrayList inParam) throws SQLException
  {
    // Binds list position i to JDBC parameter i + 1, since JDBC numbers parameters from one. Each
    // item's content must be of the Java class its type expects, such as Float for FLOAT or
    // BigDecimal for REAL, or the cast throws ClassCastException. A null or empty list binds
    // nothing.
    if (inParam == null || inParam.size() == 0)
      return;

    for (int i = 0; i < inParam.size(); i++)
    {
      CacheItem item = (CacheItem)inParam.get(i);

      if (item.getType() == oracle.jdbc.OracleTypes.VARCHAR)
      {
        logger.finest("stmt.setString(" + (i + 1) + ", item.strVal());");
        stmt.setString(i + 1, item.strVal());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.FLOAT)
      {
        stmt.setFloat(i + 1, ((Float)item.getContent()).floatValue());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.DOUBLE)
      {
        stmt.setDouble(i + 1, ((Double)item.getContent()).doubleValue());
      }
      else if (item.getType() == java.sql.Types.REAL)
      {
        stmt.setBigDecimal(i + 1, ((BigDecimal)item.getContent()));
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.NUMBER || 
      		item.getType() == oracle.jdbc.OracleTypes.INTEGER)
      {
        // NUMBER and INTEGER items accept Integer, oracle.sql NUMBER or Double content, matched by
        // exact class name. Content of any other class binds nothing at this position.
        if (item.getContent().getClass().getName().equals(
            "java.lang.Integer"))
          stmt.setInt(i + 1, ((Integer)item.getContent()).intValue());
        else if (item.getContent().getClass().getName().equals(
            "oracle.sql.NUMBER"))
          stmt.setNUMBER(i + 1, ((NUMBER)item.getContent()));
        else if (item.getContent().getClass().getName().equals(
            "java.lang.Double"))
          stmt.setDouble(i + 1, ((Double)item.getContent()).doubleValue());
      }
      else if (item.getType() == CacheConstants.SPATIAL_TYPE)
      {
        // JGeometry.store needs the connection to build the database geometry object, which is why
        // conn is passed in.
        stmt.setObject(i + 1, JGeometry.store(
            (JGeometry)item.getContent(), conn));
      }
      else if(item.getType() == CacheConstants.XML_TYPE)
      {
        stmt.setObject(i+1, (XMLType)item.getContent());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.ROWID)
      {
        stmt.setROWID(i + 1, (ROWID)item.getContent());
      } else if(item.getType() == oracle.jdbc.OracleTypes.ARRAY) {
        stmt.setObject(i+1, (Object)item.getContent());
      }
    }
  }

  /**
   *  Get the list of Spatial column names
   *  
   *  @param String typeName
   *  @return a list of strings (column names)
   */
  public static ArrayList getTypeSpatialColList(String typeName)
  {
    return null;
  }

  /**
   * args[0] is read as the schema location even though validation is off, so both arguments must
   * be given. args[1] is the request document.
   */
  public static void main(String args[]) throws Exception
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());

      OracleConnection conn = (OracleConnection)DriverManager
          .getConnection("jdbc:oracle:thin:@host:11010:rc5", " ", " ");

      OracleConnection adminConn = (OracleConnection)DriverManager
          .getConnection("jdbc:oracle:thin:@host:11010:rc5", " ", " ");

      String csw_cache_id = WSProperties
          .getProperty("CSW_CACHE_ID");
      WSProperties
          .getProperty("CSW_ADMIN_CONN_NAME");

      DriverManager.registerDriver(new OracleDriver());
      CSWCacheManager cswCache = CSWCacheLoader.getCache(csw_cache_id);

      // An id not yet loaded is loaded once with this connection and then fetched again.
      if (cswCache == null)
      {
        CSWCacheLoader.load(csw_cache_id, conn);
        cswCache = CSWCacheLoader.getCache(csw_cache_id);
      }

      cswCache.loadTable("http://www.opengis.net/cat/csw", "Record", conn);
      cswCache.loadTable(CSWConstants.NULL, "metadata", conn);

      CSWResultSetCache rsCache = new CSWResultSetCache();

      XSDBuilder builder = new XSDBuilder();
      XMLSchema schema = null;
      URL schemaurl = Util.createURL(args[0]);
      URL xmlurl = null;
      // schema validation is switched off
      boolean validateSchema = false;

      DOMParser parser = new DOMParser();

      if (validateSchema)
      {
        schema = (XMLSchema)builder.build(schemaurl);
        xmlurl = Util.createURL(args[1]);
        parser.setXMLSchema(schema);
        parser.setValidationMode(3);
        parser.setPreserveWhitespace(true);
      }
      else
      {
        xmlurl = Util.createURL(args[1]);
        parser.setValidationMode(0);
        parser.setPreserveWhitespace(true);
      }
      parser.setErrorStream(System.out);
      parser.parse(xmlurl);

      XMLDocument xmlDoc = (XMLDocument)parser.getDocument();
      XMLElement element = (XMLElement)xmlDoc.getDocumentElement();

      logger.finest("Parsing Done.");

      XMLElement cswResult = processCSWRequest(element, adminConn, conn,
          cswCache, rsCache, "http://host:8888",
          "/cswservlet",
          "/SpatialWS051103-context-root"
              + "/SpatialWS051103SoapHttpPort");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      ((XMLDocument)cswResult.getOwnerDocument()).print(bos,
          "UTF-8");
      bos.close();

      logger.debug(bos.toString());

    }
    catch (XMLParseException e)
    {
      logger.error(e);
    }
    catch (SQLException e)
    {
      logger.error(e);
    }
  }

  /**
   * nsList holds String pairs of {declared attribute name, namespace URI}. For {"xmlns:ogc", uri}
   * it returns "ogc:". Declarations without a colon, such as plain "xmlns", give nothing, so null
   * means there is no prefixed declaration for ns. When several match, the last in the list wins.
   */
  static String getAliasInfo(final ArrayList nsList, final String ns)
  {
    String result = null;

    for (int index = 0; index < nsList.size(); index++)
    {
      String[] tmp = (String[])(String[])nsList.get(index);

      if (tmp[1].equals(ns))
      {
        if (tmp[0].indexOf(":") > 0)
          result = tmp[0].substring(tmp[0].indexOf(":") + 1) + ":";
      }
    }
    return result;
  }

  /**
   * Drops the first step of a slash-separated path and rejoins the rest with "/". Empty tokens are
   * skipped, so "/csw:Record/dc:title/x" and "csw:Record/dc:title/x" both give "dc:title/x". A
   * one-step path gives "".
   */
  static String eliminatePrefix(final String src)
  {
    String result = "";

    boolean firstTime = true;
    boolean retainSLashFlag = true;

    StringTokenizer st = new StringTokenizer(src, "/");

    while (st.hasMoreTokens())
    {
      String token = (String)st.nextToken();

      if (firstTime == true)
      {
        firstTime = false;
      }
      else if (retainSLashFlag)
      {
        result += token;
        retainSLashFlag = false;
      }
      else
      {
        result += "/" + token;
      }
    }
    return result;
  }

  /**
   * True when the path, with its prefixes resolved, names one of the columns. eliminatePrefix
   * drops one leading step and expandNSPath drops another, so "/R/a:b/c:d" is matched on its c:d
   * step only. An unresolvable prefix yields null, which matches no column.
   */
  static boolean isTSCol(final String path,
                         final String fromNS,
                         final ArrayList columns, final String ogcAlias, ArrayList propertyNameTable, final Hashtable namespaceTable, final Node node)
  {
    String l_propertyPath = eliminatePrefix(path);

    logger.finest("propertyPath : " + path);
    logger.finest("prefix: " + fromNS);
    logger.finest("nsAlias : " + ogcAlias);
    logger.finest("l_propertyPath : " + l_propertyPath);

    String l_result = expandNSPath(l_propertyPath, ogcAlias, propertyNameTable, namespaceTable, node);

    if (isIn(columns, l_result))
    {
      logger.finest("RETURNING TRUE: ");
      return true;
    }
    else
    {
      logger.finest("RETURNING FALSE: ");
      return false;
    }
  }

  static boolean isTSCol(final String path, final String colName,
                         final String schemaName, String ogcAlias, ArrayList propertyNameTable, 
                         final Node node, final Hashtable namespaceTable, final CSWCacheManager cache)
  {
    return true;

  } /*--- isTSCol () ---*/

  /**
   * Exact, case-sensitive match by linear scan. A null list holds nothing and gives false.
   */
  static boolean isIn(ArrayList al, final String path)
  {
    if (al != null)
    {
      for (int index = 0; index < al.size(); index++)
      {
        String record = (String)al.get(index);

        logger.finest(record);

        if (record.equals(path))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Turns a slash-separated path into the cache's form. Each step becomes namespace URI, NS_SEP,
   * local name, and steps are joined by SPATIALPATHELEMSEP. The first step is always dropped, and
   * steps without a prefix get CSWConstants.NULL as their namespace. A path of one step or none
   * gives the empty string.
   */
  static String expandNSPath(final String pathValue,
                             final String defaultNS,
                             final ArrayList propertyNameTable,
                             final Hashtable namespaceTable, 
                             final Node node)
  {

    StringTokenizer st = new StringTokenizer(pathValue, "/");
    int count = 0;
    boolean firstTime = true;
    String resultPath = "";

    /*-----------------------------------------------------------
     * for separating namespace from the xpath
     *---------------------------------------------------------*/
    String nsPrefix = null;
    String nsValue = null;
    String value = null;
    String localName = null;
    String tmpString = null;
    String clause = null;
    boolean attribute = false;

    while (st.hasMoreTokens())
    {
      attribute = false;
      nsPrefix = null;
      nsValue = null;
      value = (String)st.nextToken();
      clause =  null;

      // StringTokenizer skips empty tokens, so a leading slash does not count as the dropped step:
      // "/R/dc:t" and "R/dc:t" both drop R.
      if (count == 0)
      {
        count++;
        continue;
      }

      logger.finest("Item : " + value);

      /* ---
       * An item that is not of the form n1:value
       * gets the default namespace value prepended.
       * ---*/

      if (value != null && !value.equals("") && value.indexOf(":") > -1)
      {
        if (value.indexOf("@") == 0)
          attribute = true;

        // For "@dc:lang" the prefix is first taken as "@dc", and the '@' is then stripped to leave
        // "dc". The '@' is put back in front of the local name below.
        nsPrefix = value.substring(0, value.indexOf(":"));

        if (attribute)
          nsPrefix = nsPrefix.substring(1);

        localName = value.substring(value.indexOf(":") + 1);

      } /*--- if value != null ---*/
      else
      {
        // Unprefixed steps are copied as they are, including any leading '@', and never fail
        // resolution.
        if (value.indexOf("@") == 0)
          attribute = true;
        if (firstTime == true)
        {
          resultPath += CSWConstants.NULL + CacheConstants.NS_SEP + value;
          firstTime = false;
        }
        else
          resultPath += CacheConstants.SPATIALPATHELEMSEP + 
          CSWConstants.NULL + CacheConstants.NS_SEP + value;
        continue;
      } /*--- if value != null else ---*/

      /* -----
       * Resolve namespace off the path from 
       * documents namespace definitions.
       * -----*/

      clause = "xmlns:" + nsPrefix;

      // Looks up the declaration named xmlns:prefix visible from node. If none is found the method
      // returns null at once, discarding the steps already built.
      if (nsValue == null)
      {
        nsValue = resolveNSValue(namespaceTable, node, clause);
      }

      if (nsValue != null)
      {
        tmpString = nsValue;

        if (attribute == false)
          tmpString += CacheConstants.NS_SEP + localName;
        else
          tmpString += CacheConstants.NS_SEP + "@" + localName;

        if (firstTime == true)
        {
          resultPath += tmpString;
          firstTime = false;
        }
        else
        {
          resultPath += CacheConstants.SPATIALPATHELEMSEP + tmpString;
        } /*--firstTime--*/
      }

      else
        return null;
    }
    return resultPath;
  } /*--- expandNSPath ()---*/


  /**
   * processCSW()
   * processor's entry point. The CSWProcessor parses the CSW Request.
   * param  pointer to a XMLElement in memory.
   * thread
   * uriPrefix, getURIPattern and postURIPattern: the published addresses of the service
   * return CSW response.
   */

  public static XMLElement processCSW(Element e,
                                      Connection conn, 
                                      Connection adminConn,
                                      CSWCacheManager cswCache, 
                                      CSWCacheSyncThread thr,
                                      String uriPrefix,
                                      String getURIPattern,
                                      String postURIPattern)
  {
    XMLElement cswResult = null;

    
    // A new result-set cache is made for each request.
    CSWResultSetCache rsCache = new CSWResultSetCache();

    try
    {
      boolean startSync = false;

      // The metadata writer lock covers the whole first-time load, so two requests cannot both see
      // the cache as unloaded and load it twice. The finally below releases it even when loading
      // throws.
      cswCache.writerMDLock();

      try
      {
        if (!cswCache.IsCacheLoaded())
        {
          cswCache.loadCSWTypeInfo(adminConn, false);

          ArrayList typeCols = WSProperties.getCachedRecordTypes();

          if (typeCols != null)
          {
            for (int index = 0; index < typeCols.size(); index++)
            {
              // The lock key is the two parts of the record type joined by NS_SEP. Init, lock and
              // unlock must build exactly the same key, or the unlock will not match the lock.
              cswCache.initDataLocks(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP 
                  + ((String[])typeCols.get(index))[1]);
              
              cswCache.writerDataLock(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP 
                  + ((String[])typeCols.get(index))[1]);

              // Unlocking in finally keeps a failed loadTable from leaving this type's data lock
              // held while the exception unwinds to the outer catch.
              try
              {
                cswCache.loadTable(((String[])typeCols.get(index))[0],
                    ((String[])typeCols.get(index))[1],
                    adminConn);
              }
              finally
              {
                cswCache.writerDataUnLock(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP
                  + ((String[])typeCols.get(index))[1]);
              }
            }
            // Reached only when the record type list is non-null. Otherwise the cache stays marked
            // unloaded and the next request tries the load again.
            startSync = true;
            cswCache.setCacheLoaded(true);
          }
        }
      }
      finally
      {
        cswCache.writerMDUnLock();
      }

      // The sync thread starts only after the metadata lock is released, and only in the request
      // that performed the load.
      if(startSync)
      {
        thr.start();
      }
      
      cswResult = processCSWRequest((XMLElement)e, conn, adminConn,
          cswCache, rsCache, uriPrefix, getURIPattern, postURIPattern);

    }
    catch (ClassCastException ce)
    {
      logger.error(ce);
    }
    catch (Exception ex)
    {
      // Any failure, including one from the load above, is logged and the caller gets null instead
      // of an exception.
      logger.error(ex);
    }
    return cswResult;
  }

  public static void extractNS(Node _node, Hashtable nsTable,
                              CSWRequest cswRequest) throws CSWException
  {
    Node node;
    try
    {
      node = _node;
      // getAttributes returns null for non-element nodes, so the node passed in must be an
      // element. The loop below recurses only into elements.
      NamedNodeMap attrMap = node.getAttributes();

      for (int index = 0; index < attrMap.getLength(); index++)
      {
        Node attrNode = (Node)attrMap.item(index);

        logger.finest("attrNode Name : " + attrNode.getNodeName());
        logger.finest("attrNode Value : " + attrNode.getNodeValue());
        
        if (attrNode.getNodeName().trim().startsWith("xmlns:"))
        {
          // Keys are new Object[] pairs, and arrays use identity for equals and hashCode.
          // Hashtable.get with a freshly built array of equal contents will therefore not find the
          // entry.
          nsTable.put(new Object[] { node, getPathQualifiedName(node, attrNode) }, 
              attrNode.getNodeValue());
        } 
        
        else 
        {
          // The default namespace declaration has no colon, so it is matched by its exact name and
          // stored the same way as prefixed ones.
          if(attrNode.getNodeName().equals("xmlns"))
          nsTable.put(new Object[] { node, getPathQualifiedName(node, attrNode) }, 
              attrNode.getNodeValue());
        }
        
      }
      for (Node child = node.getFirstChild(); child != null; child = child
          .getNextSibling())
      {
        if (child instanceof Element)
          extractNS((Element)child, nsTable, cswRequest);
      }

    }
    catch (Exception ee)
    {
      logger.error(ee);
      // Any failure while walking the tree is logged and reported through throwCSWException with
      // code CSW-1017.
      throwCSWException(cswRequest, "CSW-1017", ee);
    }
  }

  /**
   * This two-argument form always appends the attribute name.
   */
  public static String getPathQualifiedName(Node node, Node attrNode)
  {
    return getPathQualifiedName(node, attrNode, 1); //include attr
  }

  /**
   * Builds the path from the document element down to node. Each step is namespace URI, NS_SEP,
   * local name, and steps are joined by PATH_SEP. Only the outermost call passes includeAttr 1, so
   * ATTR_SEP and the attribute name are added once, after the last step. For xmlns:g on element b
   * inside root a, the result is uriA NS_SEP a PATH_SEP uriB NS_SEP b ATTR_SEP xmlns:g.
   */
  public static String getPathQualifiedName(Node node, Node attrNode,
                                            int includeAttr)
  {
    if (node == null)
    {
      return "";
    }
    // Reaching the Document, or null above a detached node, ends the recursion with an empty
    // parent path. The next step down then starts the path with no leading PATH_SEP.
    if (node instanceof Document)
    {
      return "";
    }

    else
    {
      if (includeAttr == 1)
      {
        String parentPath = getPathQualifiedName(node.getParentNode(),
            attrNode, 0);

        if (parentPath == null || parentPath.equals(""))
          return node.getNamespaceURI() + CacheConstants.NS_SEP + 
            node.getLocalName() + CacheConstants.ATTR_SEP + attrNode.getNodeName();
        else
          return parentPath + CacheConstants.PATH_SEP +  
              node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName() + 
              CacheConstants.ATTR_SEP + attrNode.getNodeName();
      }
      else
      {
        String parentPath = getPathQualifiedName(node.getParentNode(),
            attrNode, 0);
        if (parentPath == null || parentPath.equals(""))
          return node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName();
        else
          return parentPath + CacheConstants.PATH_SEP + node.getNamespaceURI() +
            CacheConstants.NS_SEP + node.getLocalName();
      }

    }

  }

	/**
	 * This function resolves namespace value using a hashtable of 
	 * contextual namespaces
	 * 
	 * Example:
	 * 
	 * xmlns="http://www.opengis.net/cat/csw/2.0.2"
	 * 
	 * or
	 * 
	 * xmlns:xm=="http://www.w3.org/2005/Atom"
	 * 	  
	 * @param nsTable
	 * @param node
	 * @param aliasedNSName xmlns or xmlns:ns_alias
	 * @return 
	 */
	public static String resolveNSValue(Hashtable nsTable, Node node, String aliasedNSName){
		
		// nsTable keys are Object[]{declaring Node, declaration path} and values are namespace
		// URIs. Among declarations named aliasedNSName whose declaring node is node itself or one
		// of its ancestors, the longest path wins. Returns null when none qualifies or nsTable is
		// null.
		if(nsTable == null){
			return null;
		}
		
		Enumeration enumer = nsTable.keys();
		String refPath = null;
		Object key[] = null;
		
		while(enumer.hasMoreElements()){
			Object objs[] = (Object[])enumer.nextElement();
	
			Node refNode = (Node)objs[0];
			String path = (String)objs[1];
				
			/*
			 * Rules to select the namespace with the longest path
			 * i. The last element in the path is the same as  aliasedNSName (eg xmlns:rim)
			 * ii: The namespace is defined in a precedent path.
			 * iii. The namdspace has the longest path.
			 * 
			 * e.g /CSWRequest/@xlms/rim
			 */ 
			if(getAttrName(path) != null && getAttrName(path).equals(aliasedNSName) && subsetPrefix(path, refNode, node) 
					&& longerPath(path, refPath)){
				// longerPath is strict, so among paths of equal length the first one enumerated is
				// kept, and Hashtable enumeration order is not defined.
				refPath = path;
				key = objs;

			}
		}
		  

		
	 	//Got the path with the longest path. Return the namespace name for this key
		if(refPath != null){
			// The key is the very array taken from the enumeration. Object[] keys hash and compare
			// by identity, so a new array holding the same node and path would not find this
			// entry.
			return (String)nsTable.get(key);
		}else{		
			return null;	
		}
		
	}
	
	/**
	 * In the string  "/CSWRequest/@xlms/rim" the substring 
	 * xmlns/rim is returned 
	 * @param aPath
	 * @return 
	 */
	static String getAttrName(String aPath){
		
		// If ATTR_SEP is absent, indexOf gives -1 and the result drops the first ATTR_SEP.length()
		// - 1 characters. The result is never null.
		int index = aPath.indexOf(CacheConstants.ATTR_SEP) + CacheConstants.ATTR_SEP.length();
		
		return aPath.substring(index);
		
	}
	
	/**
	 * In the string  "/CSWRequest/@xlms/rim" the foolowing code
	 *  returns "/CSWRequest"
	 * @param aPath
	 * @return 
	 */
	static String getPathPrefix(String aPath){
		int start=0;
		// Adding then subtracting ATTR_SEP.length() leaves end at the separator's index. The path
		// must contain ATTR_SEP; otherwise end is -1 and substring throws.
		int end = aPath.indexOf(CacheConstants.ATTR_SEP) + CacheConstants.ATTR_SEP.length() - CacheConstants.ATTR_SEP.length();		
		
		return aPath.substring(start, end);
		
	}
	
	
	
	/**
	 *Example
	 *Node: /CSWRequest/@xmlns/rim
	 *Path prefix of node: <empty string>
	 * 
	 *Node: /Query/@xmlns/dc	
	 *Path prefix of node: /Query   
	 * 	
	 * <CSWRequest xmlns="http://www.opengis.net/cat/csw/2.0.2"> 
	 * 	<Query xmlns="http://www.opengis.net/cat/csw/2.0.2/apiextensions/record">
     *		<ElementName>dc:*</ElementName>
     * 		<Filter xmlns="http://www.opengis.net/ogc" 
     * xmlns:dc="http://purl.org/dc/elements/1.1/">
     * 			<PropertyIsLike matchCase="true" escapeChar="\" wildCard="*" singleChar="?">
     * 			....
     * 			</PropertyIsLike>
     * 		</Filter> 
     * 	</Query> 
     * </CSWRequest>
	 * 
	 * @param node
	 * @return 
	 */
	public static String getNodePrefix(Node node){
		// null or the Document ends the recursion with "", which marks the top level for the
		// caller.
		if(node == null){
			return "";
		}else if(node instanceof Document){
			return "";
		}else{
			//Recursively apply method to parentNode
			
			String nodePrefix = getNodePrefix(node.getParentNode());
				
			if(nodePrefix != null && !nodePrefix.equals("")){
				// Steps are namespaceURI NS_SEP localName joined by PATH_SEP. The top step has no
				// leading separator, and a null namespace URI appears as the text "null".
				return nodePrefix + CacheConstants.PATH_SEP + node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName();
			
			}else{
			//Top level	
				return node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName();
			}	
			
		}
		
		
	}
	
	/**
	 * Includes the operation using recursion to check that node is under
	 * path prefix.
	 * @param path
	 * @param refNode
	 * @param node
	 * @return 
	 */
	static boolean subsetPrefix(String path, Node refNode, Node node){
		
		
		String nodePrefix = getNodePrefix(node);
		logger.finest("nodePrefix : " + nodePrefix);
		
		String pathPrefix = getPathPrefix(path);
		
		if(nodePrefix != null && !nodePrefix.equals("")){
			
			// An empty path prefix matches every non-empty node prefix.
			if(nodePrefix.startsWith(pathPrefix)){
				
				//check if refNode is in the parent path of node
				if(isInParentPath(refNode, node)) {
					
					
				    return true;  
				}
				return false;
				
			}else{
				return false;
			}

			
			
		}	
		
		return false;
		
	}
	
	
	/**
	 * This method checks if refNode is in the parent path of node
	 * using recusion.
	 * e.g
	 * check("/CSWRequest/@siss/rim", "/CSWRequest/Query/Filter") return false
	 * check("/CSWRequest/Query/@xmlns/ns2", "/CSWRequest/Query/ElementName") return true
	 * check("/CSWRequest/Query/@xmlns/ns2", "/CSWRequest") return false
	 * check("/CSWRequest/Query/@xmlns/ns2", "/CSWRequest/Query/ElementName") return true
	 * @param refNode
	 * @param node
	 * @return 
	 */
	 static boolean isInParentPath(Node refNode, Node node){
		
		if(node == null){
			return false;
		}
		
		
		// Identity comparison: refNode must be node or one of its ancestors, not an equal copy.
		if(refNode == node){
			
			return true;	
		}
		
		return isInParentPath(refNode, node.getParentNode());
		
	}
	
	
	
	/**
	 * A null refPath accepts the first candidate; equal length returns false.
	 */
	static boolean longerPath(String path, String refPath){
		if(refPath == null){
			return true;
		}
		
		if(path.length() > refPath.length()){
			return true;
		}else{
			return false;	
		}
		
	}
	
	/**
	 * Example
	 * PropertyName: /CSWRequest/Query/ElementName
	 * PropertyNmae: /CSWRequest/Query
	 * @param paths
	 * @param returnPaths
	 * @param nodes
	 * @param returnNodes
	 * @param nsTable
	 * @param nsList
	 * @param expectedElemTypes
	 * @param cswRequest
	 * @throws oracle.spatial.csw.CSWException
	 */
	public static void eliminateRedundantPaths(ArrayList paths, ArrayList returnPaths, ArrayList nodes, ArrayList returnNodes, Hashtable nsTable, ArrayList nsList, ArrayList expectedElemTypes, CSWRequest cswRequest) throws CSWException{
		
		// paths and nodes are parallel lists. Survivors go to returnPaths and returnNodes in input
		// order, keeping the two in step. CSW-1010 from the conversion is thrown before anything
		// is appended.
		ArrayList pathList = convertInputPaths(paths, nodes, nsTable, nsList, expectedElemTypes, cswRequest);
		
		ArrayList deletedItems = new ArrayList();
		
		
		for(int i=0; i<paths.size() - 1; i++){
			
			for(int j=i+1; j<paths.size(); j++){
				
				//Items to be deleted after for loop should not be considered for further evaluation
				if(notIn(deletedItems, i) && notIn(deletedItems, j)){
					
					// When path i is a leading prefix of path j, j is covered by i and dropped.
					// E.g. /CSWRequest/Query removes /CSWRequest/Query/ElementName.
					if(subset(pathList,i, j)){		
						deletedItems.add(new Integer(j));
					}
									
					if(subset(pathList, j,i)){	
						deletedItems.add(new Integer(i));
					}
				
				}
				
			}
			
		}
		
		
		for(int i=0; i<paths.size(); i++){
			if(notIn(deletedItems, i)){
				returnPaths.add((String)paths.get(i));
				returnNodes.add((Node)nodes.get(i));
			}
		}
	}

	public static boolean notIn(ArrayList deletedItems, int index){
			
		for(int i=0; i<deletedItems.size(); i++){
			if(((Integer)deletedItems.get(i)).intValue() == index){
				return false;
			}
				
		}
		
		return true;
	}

	/**
	 * This method checks if path(index i) is a subset of path (index j)
	 * @param pathList
	 * @param i
	 * @param j
	 * @return 
	 */
	public static boolean subset(ArrayList pathList, int i, int j){
			
		ArrayList item_i = (ArrayList)pathList.get(i);
		ArrayList item_j = (ArrayList)pathList.get(j);
			
		// True when every step of i equals the step at the same position in j, i.e. i is a leading
		// prefix of j. An empty i is a prefix of anything.
		if(item_i.size() > item_j.size()){
			return false;
		}
			
		for(int k=0; k<item_i.size(); k++){
					
			String item_ik[] = (String[])item_i.get(k);
			String item_jk[] = (String[])item_j.get(k);
						
					logger.finest("item_ik[0] : " + item_ik[0]);
					logger.finest("item_ik[1] : " + item_ik[1]);
					logger.finest("item_jk[0] : " + item_jk[0]);
					logger.finest("item_jk[1] : " + item_jk[1]);			

			if(item_ik[0].equals(item_jk[0]) && item_ik[1].equals(item_jk[1])){		
				continue;
			}else{
				return false;
			}
				
				
			}
		
			return true;
		}
		
		/**
		 *Elemnt Type may be a prefixed typed name (qname).
		 *If so extract local part and namespace.
		 *e.g  ows:BoundingBox is converted to local name
		 *BoundingBox and namespace http://www.opengis.net/ows/1.1
		 * 
		 *ElemntName may define one or more namespaces. 
		 *e.g. /CSWRequest/Query/ElementName. xmlns:ows is defined in
		 *CSWRequest 
		 * @param paths
		 * @param nodes
		 * @param nsTable
		 * @param nsList
		 * @param expectedElemTypes ns1:Dataset ns2:MD_Metadata
		 * @param cswRequest
		 * @return 
		 */
		public static ArrayList convertInputPaths(ArrayList paths, ArrayList nodes, Hashtable nsTable, ArrayList nsList, ArrayList expectedElemTypes,
					CSWRequest cswRequest) throws CSWException{
			
			ArrayList expectedElemStdNS = new ArrayList();
			ArrayList expectedElemBarName = new ArrayList();
			
			//Convert expectedElemTypes to names and extension prefixes
			for(int m=0; m<expectedElemTypes.size(); m++){
				
				expectedElemStdNS.add(CSWProcessor.getNsUrlSegment((String)expectedElemTypes.get(m)));
				expectedElemBarName.add(CSWProcessor.getNameSegment((String)expectedElemTypes.get(m)));
			}
			
			
				ArrayList tranformedPaths = new ArrayList();
		
				for(int i=0; i<paths.size(); i++){
			
					String path = (String)paths.get(i);
					Node node = (Node)nodes.get(i);
					
					StringTokenizer st = new StringTokenizer(path, "/");
				
					ArrayList result = new ArrayList();
					String ns=null;
					
					while(st.hasMoreTokens()){
					
						String fullPath = st.nextToken();
						// Every step must be alias:name. A step without ':' makes indexOf return
						// -1 and substring throw StringIndexOutOfBoundsException. An alias that
						// does not resolve leaves ns null, which fails at ns.equals on the first
						// step.
						String nsAliace = fullPath.substring(0, fullPath.indexOf(":"));
						String elemType = fullPath.substring(fullPath.indexOf(":") + 1);
					
						ns = CSWProcessor.resolveNSAliasValue(nsList, nsTable, nsAliace, node);
					
							//We need to check if element name is allowed			
							if(result.size() == 0){
							
								// With one expected type, a first step that differs from it is
								// kept, and the expected type is inserted before it, so every path
								// is rooted at that type. A matching first step is not doubled.
								// E.g. expected ns1:Dataset and path /dc:title become [(namespace
								// segment of ns1:Dataset, Dataset), (resolved dc URI, title)].
								if(expectedElemTypes.size() == 1){
									//ProcParams has only one expected ElementType
								
									if(!ns.equals(((String)expectedElemStdNS.get(0))) || !(elemType.equals((String)expectedElemBarName.get(0)))){
										String pathPart[] = {((String)expectedElemStdNS.get(0)),
															((String)expectedElemBarName.get(0))};
										result.add(pathPart);
													
									}
								}else{
									//ProcParams has more than one expected ElementType (eg GetDescribeRecord)
						
									boolean supportedType=false;
									// With zero or several expected types, the first step must
									// equal one of them. An empty expectedElemTypes list therefore
									// rejects every non-empty path with CSW-1010.
									for(int k=0; k<expectedElemTypes.size(); k++){
										
										if(ns.equals(((String)expectedElemStdNS.get(k))) && elemType.equals(((String)expectedElemBarName.get(k)))){
											supportedType = true;																			
										}									
									}
										
									if(!supportedType){
										//Unsupported element type
										throwCSWException(cswRequest, "CSW-1010", null);	
									}
						
								}
								
							}
							
							String pathPart[] = {ns, elemType};
							result.add(pathPart);
														
					}
				
					tranformedPaths.add(result);
				
				}
			
			return tranformedPaths;
	}
	
	/**
	 * Replaces every occurrence of oldStr in str with newStr.
	 * @param str
	 * @param oldStr
	 * @param newStr
	 * @return
	 */
	public static String replace(String str, String oldStr, String newStr){
		 
		
		if(oldStr == null || newStr == null) return str;
		if(newStr.equals(oldStr)) return str;
		
		String rstr = str;
		  
		int i=rstr.indexOf(oldStr);  
		 
		while(i!=-1){
		   
			
			// j marks the end of the inserted text and is taken before rstr changes, so the next
			// search starts after it and a newStr containing oldStr is not rescanned:
			// replace("aa", "a", "ab") gives "abab".
			int j=i+newStr.length( ); 
			
			rstr=rstr.substring(0,i)+newStr+rstr.substring(i+oldStr.length( ));
		   
			i=rstr.indexOf(oldStr,j); 
					
		}  
  		
	 
		 	
	return rstr;	
			 
	 
	}
	
	
	/**
	 * This fucntion generates the XSL that will transform a source document of 
	 * one namespace to a source document of another namespace. 
	 * 
	 * @param pathLists [][][]
	 * @param names
	 * @return  
	 */
	
	public static String generateXSLTemplate(ArrayList pathLists, ArrayList names){
		
		Hashtable nsTable = generateNSHashtable(pathLists);
		
		//Get root element
		String root = (String)names.get(0);
		String rootNS = getNsUrlSegment(root);
		String rootName = CSWProcessor.getNameSegment(root);
		rootName = (String)nsTable.get(rootNS) + ":" + rootName;
		
		// The empty text()|@* template drops text and attributes not copied by a path rule.
		// @@NSLIST and @@RULES are filled in below.
		String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"  @@NSLIST  > <xsl:output method=\"xml\" version=\"1.0\" encoding=\"UTF-8\" indent=\"yes\" /> <xsl:template match=\"/\">  <xsl:apply-templates select=\"@*|node()\"/>  </xsl:template>  <xsl:template match=\"" + rootName + "\"> " +
               " <xsl:copy> " +
               " <xsl:apply-templates select=\"@*|node()\"/> " +
             " </xsl:copy> " +
             " </xsl:template> " +
             " @@RULES " +
             " <xsl:template match=\"text()|@*\"> " +
             " </xsl:template> " +

           " </xsl:stylesheet> ";
		
		
		String nslist = generateNSAliasDefnStr(nsTable);	
		
		template = replace(template, "@@NSLIST", nslist);
		StringBuffer tmplRules = new StringBuffer();
		// A shallow copy, so removals do not shrink the caller's pathLists. The inner step lists
		// are shared and only read.
		ArrayList paths = (ArrayList)pathLists.clone();		
		
		int current = 1;
		ArrayList deletedItems = null;
		
		while(paths.size() > 0){
					
			deletedItems = new ArrayList();
			
			for(int k=0; k<paths.size(); k++){
				ArrayList path = (ArrayList)paths.get(k);
				// Paths are consumed level by level. A path of exactly current+1 steps gets a rule
				// copying its whole subtree and is removed. A longer path gets a rule on its first
				// current steps copying only attributes, so its ancestors survive as shells. Only
				// a path of current+1 steps is ever removed, so each path needs at least two steps
				// for the loop to end.
				if(path.size() == current + 1){
					
					String xpath = getPath(path, nsTable, -1);
					generateXSLTmplRule(tmplRules, xpath, "@*|node()");
					deletedItems.add(new Integer(k));
					
				}else{
					
					String xpath = getPath(path, nsTable, current);
					generateXSLTmplRule(tmplRules, xpath, "@*");
					
				}				
			}
					
			removeItems(paths, deletedItems);
			current++;
		}
		
		String finalXSL = replace(template, "@@RULES", tmplRules.toString());
		
		return finalXSL;

	}
		
		
	
	public static void generateXSLTmplRule(StringBuffer sb, String xpath, String pathType){
					
		// pathType sets what copy-of brings in: "@*|node()" copies the matched subtree, "@*" only
		// its attributes.
		sb.append(" <xsl:template match=\"" + xpath + "\"> ");
        sb.append(" <xsl:copy> ");
        sb.append(" <xsl:copy-of select=\"" + pathType + "\"/> ");
        sb.append(" <xsl:apply-templates select=\"@*|node()\"/> ");
        sb.append(" </xsl:copy> ");
        sb.append(" </xsl:template> ");
		
	}
	
	public static void removeItems(ArrayList paths, ArrayList deletedItems){
		
		// Removes from the highest index down so lower indices stay valid. deletedItems must be
		// ascending, as the k loop produces it.
		for(int i=deletedItems.size() -1; i>=0; i--){
			paths.remove(((Integer)deletedItems.get(i)).intValue());
		}
	}
	
	public static String getPath(ArrayList pathParts, Hashtable nsTable, int limit){
		String nsAlaice = null;
		String pathStr = "";
		int size=-1;
		if(limit == -1 ){
			size = pathParts.size();
		}else{
			size = limit;
		}
		
		// limit -1 means all steps. Any other limit must not exceed the step count. With A→xslns1
		// and B→xslns2, [(A,Rec),(B,title)] gives "xslns1:Rec/xslns2:title", and limit 1 gives
		// "xslns1:Rec", with no leading slash.
		for(int i=0; i<size; i++){
			
			String pathPart[] = (String[])pathParts.get(i);
			nsAlaice = (String)nsTable.get(pathPart[0]);
			
			if(i == 0){
				pathStr += nsAlaice + ":" + pathPart[1];				
			}else{
				pathStr += "/" + nsAlaice + ":" + pathPart[1];
			}
			
		}
		
		return pathStr;	
	}
	
	
	public static String resolveNSAliasValue(ArrayList nsList, Hashtable nsTable,String aliasValue, Node node){
		
		return CSWProcessor.resolveNSValue(nsTable, node, "xmlns:"+aliasValue);

		
	}
	

	/**
	 * This function generates a hashtable containing all namespaces
	 * as defined by each path part
	 * @param paths
	 * @return 
	 */
	public static Hashtable generateNSHashtable(ArrayList paths){
		Hashtable nsTable = new Hashtable();  //[Namespace Url] [Namespace alias]
		
		int currentNS = 1;
		
		for(int i=0; i<paths.size(); i++){
			ArrayList pathParts = (ArrayList)paths.get(i);
			
			for(int j=0; j<pathParts.size(); j++){
				String pathPart[] = (String[])pathParts.get(j);
				
				//each namespace gets a single alias
				if(nsTable.get(pathPart[0]) == null){
				
					// Aliases are numbered in first-seen order over all steps, one per URI.
					// [[(A,x),(B,y)],[(A,z),(C,w)]] gives A→xslns1, B→xslns2, C→xslns3.
					nsTable.put(pathPart[0],  "xslns" + currentNS++); //Key is the real namespace				
				}			
			}
		}
		
		return nsTable;
		
	}
	
	/**
	 *This function returns an XSL stategment containing all 
	 * the namespace definitions
	 * @param nsTable
	 * @return 
	 */
	public static String generateNSAliasDefnStr(Hashtable nsTable){
			
		StringBuffer nslist = new StringBuffer();
		//Enumerate over names space values
		Enumeration enum1 = nsTable.keys();
		
		while(enum1.hasMoreElements()){
				
			String nsObj = (String)enum1.nextElement();
			String nsVal = "";
			nsVal = (String)nsTable.get(nsObj);
			// Hashtable order is not defined, but the order of namespace declarations on an
			// element does not matter.
			nslist.append(" xmlns:" + nsVal + "=\"" + nsObj + "\"" + " ");	
						
		}
		
		return nslist.toString();
					
		
	}
	
	/**
	 * This function returns the first XPath item from an XPath start
	 * expression.
	 * 
	 * e.g./Dataset/ds:stuff/with/djfkf -> returns Dataset
	 * @param aliasedPath
	 * @return 
	 */
	static String getFirstItem(String aliasedPath){
		
		StringTokenizer st = new StringTokenizer(aliasedPath, "/");
		
		String firstPart=null;
		
		while(st.hasMoreTokens()){
			
			//tokenizer skip first '/', then first token is first element
			firstPart = st.nextToken();
			
			break;
			
		}
		
		return firstPart;

	}
	
	
	
	
	/**
	 * This function returns the prefix of the first prefixed item in the XPath
	 * 
	 * 
	 * e.g./Dataset/ds:stuff/with/djfkf -> returns ds
	 * e.g./ds:Dataset/ds:stuff/with/djfkf -> returns ds
	 * @param xpath
	 * @return 
	 */
	static String getFirstElemNsAlias(String xpath){
		
		StringTokenizer st = new StringTokenizer(xpath, "/");
		
		String prefix = null;
		String token = null;
		
		while(st.hasMoreTokens()){
			
			 token = st.nextToken();
			// indexOf > 0, so a token starting with ':' counts as unprefixed. The scan passes
			// unprefixed steps until the first prefixed one; null if none.
			if(token.indexOf(":")>0){
				prefix = token.substring(0, token.indexOf(":"));
				break;
			}
			
		}
		
		return prefix;

	}
	
	/**
	 * This function returns the element name of the first item 
	 * (ttoken) in a path
	 * e.g./Dataset/ds:stuff/with/djfkf -> returns Dataset
	 * e.g./ds:Dataset/ds:stuff/with/djfkf -> returns Dataset
	 * @param xpath
	 * @return 
	 */
	static String getFirstElemName(String xpath){
		
		StringTokenizer st = new StringTokenizer(xpath, "/");
		
		String name = null;
		String token=null;
		
		while(st.hasMoreTokens()){
			
			//tokenizer skip first '/', then first token is first element
			token = st.nextToken();
			if(token.indexOf(":")>0){
				name = token.substring(token.indexOf(":") + 1);
			}else{
				name = token;
			}			
			break;	
		}
		
		return name;

	}
	
	/**
	 * This function replaces the first element token in a path. This is used to support the schema
	 * transformation functionality.
	 * /Dataset/ds:stuff/with/djfkf -> /MD_Metadata/ds:stuff/with/djfkf
	 * @param xpath
	 * @param newElemName
	 * @return 
	 */
	static String replaceFirstElem(String xpath, String newElemName){
		
		StringTokenizer st = new StringTokenizer(xpath, "/");
		
		
		String token=null;
		String prefix=null;
		String name=null;
		StringBuffer sbNewXPath = new StringBuffer();
		
		while(st.hasMoreTokens()){
			
			//tokenizer eats up the '/' char 
			token = st.nextToken();
			
			if(token.indexOf(":")>0){
				 prefix = token.substring(0, token.indexOf(":"));
				 name = token.substring(token.indexOf(":") + 1);
				 int ind = xpath.indexOf(prefix + ":" + name);
				 String value = xpath.substring(ind + prefix.length() + name.length() + 1);
				 
				 // Only the first step's local name is replaced and its prefix is kept. The result
				 // always starts with '/': "ds:Dataset/x" with MD_Metadata gives
				 // "/ds:MD_Metadata/x".
				 sbNewXPath.append("/" + prefix + ":" + newElemName);
				 sbNewXPath.append(value);
				
			}else{
			  /*
				Example
			  * /CSWRequest/@xmlns/rim
				quyery node
				/CSWRequest/Query
				
			   Example
			   /Dataset/ds:stuff/with/djfkf -> /MD_Metadata/ds:stuff/with/djfkf
			   /CSWRequest/Query -> /CSW-Publication/Query
			   */
				String value = xpath.substring(xpath.indexOf(token) + token.length());
				 sbNewXPath.append("/" + newElemName);
				 sbNewXPath.append(value);
				
			}
			break;
			
		}
		
		return sbNewXPath.toString();
		
		
	}
	
	
	
	/*
	This function returns the value of the namespace attribute defining
	the QName of ael element when using aliased syntax.
	Example:
	
	xmlns:csw="http://www.opengis.net/cat/csw/2.0.2"
	
	returns - http://www.opengis.net/cat/csw/2.0.2
	
	This function uses a hashtable to determine the closest namespace definition
	*/
	public static String resolveNSContentValue(Hashtable nsTable, Node node, String nsValue){

		
		// The reverse of resolveNSValue. It picks the nearest in-scope declaration whose URI
		// equals nsValue and returns its getAttrName part, not the URI; null when none. nsTable
		// must not be null here.
		Enumeration enumer = nsTable.keys();
		String refPath = null;
		String nsAlaice ="";
		
		while(enumer.hasMoreElements()){
			Object objs[] = (Object[])enumer.nextElement();			
			
			Node refNode = (Node)objs[0];
			String path = (String)objs[1];			
			String nsValEl = (String)nsTable.get(objs);
			
			/*
			 * Rules to select the namespace with the longest path
			 * i. The namespace value is the same as nsValue (eg "http://www.opengis.net/gml")
			 * ii: The namespace is defined in a precedent path.
			 * iii. The namdspace has the longest path.
			 * 
			 */ 
			if(getAttrName(path) != null && nsValEl.equals(nsValue) && subsetPrefix(path, refNode, node)
					&& longerPath(path, refPath)){
				refPath = path;
				nsAlaice = getAttrName(path);
				
			}
				
		}
		
		
		//Got the path with the longest path. Return the namespace name for this key
		if(refPath != null){
			return nsAlaice;
			
		}else{
			
			return null;
					
		}
		
	}
	
	
	/**
	 * This function returns true if the filterPropertyName contains
	 * a type name (e.g ogc:Distance) in the first item section that corrscponds
	 * to typePrefix (True need fpor BBOX, DWITHIN and JOIN)		
	 * 
	 */
	static boolean hasTypePrefix(String filterPropName, String typePrefix){
		
		// True only when the first step equals typePrefix exactly. A null typePrefix or a path
		// with no steps gives false.
		String firstItem = getFirstItem(filterPropName);
		
		if(firstItem == null){
			return false;
		}else{
			
			//restriction on BBOX, DWITHIN, JOIN (non ENVELOPE named property)
			if(typePrefix == null){
				return false;
			}else if(firstItem.equals(typePrefix)){
				return true;
			}else{
				return false;
			}
			
		}
	
		
	}
	
	/**
	 * In order to support this function, there is the notion of 
	 * non inline nsaliases at the request level. 
	 * Note that the node being passed as argument should be associated 
	 * with the DB locator. That is the instance that will be used in 
	 * the search. 
	 * 
	 * At the request level, the key of the nsTable can be discovered
	 * using the enclosing element (e.g ElementName, @resultType=.... ) or 
	 * open 
	 * @param filterPropName
	 * @param typePrefix
	 * @param node
	 * @return 
	 */
	static boolean hasTypePrefix(String filterPropName, String typePrefix, String nsAlace, String elementType, Hashtable nsTable, Node node){
		
		String firstItem = getFirstItem(filterPropName);
		
		// The first step must be prefixed. A step without ':' or a path with no steps throws here.
		String firstElemPrefix = firstItem.substring(0, firstItem.indexOf(":"));
		String firstElemType = firstItem.substring(firstItem.indexOf(":") + 1);
		
		logger.finest("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$firstElemPrefix: " + firstElemPrefix);
		logger.finest("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$firstElemType: " + firstElemType);
	
		// nsAlace is compared with the resolved namespace URI, and elementType with the local
		// name.
		String firstElemNS = resolveNSValue(nsTable, node, "xmlns:" + firstElemPrefix);
		logger.finest("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$firstElemNS : " + firstElemNS);
		
		logger.finest("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$firstElemType : " + firstElemType);
		
		if(firstElemNS == null || firstElemType == null ){
			return false;
		}else{
		
			//Must be a match of ns and element type
			if(firstElemNS.equals(nsAlace) && firstElemType.equals(elementType) ){
				return true;
			}else{
				
				if(filterPropName == null || typePrefix == null){
					return false;
				}
			
				// Used only when namespace and name do not both match: a literal test that
				// filterPropName starts with typePrefix.
				if(filterPropName.indexOf(typePrefix) == 0){
					return true;
				}else{				
					return false;
				}
			
			}
		
		}
	
		
	}
	
	
	/**
	 * Maps the first element of a filter property name to the record type
	 * name configured for its namespace and element name, and updates the
	 * node value accordingly.
	 * 
	 * Example:
	 * 
	 * /whatever/ows:Title ->dc:Title
	 *
	 * This is useful in supprting the schema transformation
	 * functionality.
	 * @return 
	 */
	static String transformFilterProperties(CSWRequest cswRequest, Node node, String filterPropName, ArrayList nsList) throws CSWException
	{
		String newFilterPropName=null;
		
		//We need to substitute the name of the first element ns is ows:Title
		Hashtable recordTypeNameMap = (cswRequest.getCSWCacheManager().getRecordTypeNameMap());
		
		String ns = null;
		// The alias comes from the first prefixed step, which need not be the first step, while
		// the name always comes from the first step. Without any prefix, CSWConstants.NULL stands
		// in for the namespace in the map key.
		String nsAlace =  CSWProcessor.getFirstElemNsAlias(filterPropName);
		if(nsAlace != null){
			ns = CSWProcessor.resolveNSValue(cswRequest.getScopedNSList(), node, "xmlns:" + nsAlace);
		}else{
			//no namespace prefix
			ns = CSWConstants.NULL;
		}
		
		String elemType =  CSWProcessor.getFirstElemName(filterPropName);
		newFilterPropName = (String)recordTypeNameMap.get(ns + CacheConstants.NS_SEP + elemType);
		
		if(newFilterPropName != null){
			newFilterPropName = CSWProcessor.replaceFirstElem(filterPropName, newFilterPropName);
			
			// The DOM node is changed only when the map has an entry; otherwise node and the
			// returned name stay as given.
			node.setNodeValue(newFilterPropName);
					
		}
		
		if (newFilterPropName != null){
			return newFilterPropName;
		}else{
			return filterPropName;
		}
		
		

	}

  /**
   * Rewrites every ogc:PropertyName text in the request so that its path starts at the stored
   * record type. With no requestedPropertyName, a first element that maps to a record type is
   * replaced by that type. Otherwise each path is prefixed with the requested type, unless it
   * already starts with it. The first resolved type's index info is attached to a Query,
   * UpdateRequest or DeleteRequest, and the index view join is switched on for indexed paths.
   */
  static void transformFilterProperties(String operationTag, Object operation, CSWRequest request, Node operationNode, ArrayList nsList, String requestedPropertyName) throws CSWException
  {
    try
    {
      String requestedPrpNamespaceURL = null;
      String requestedPrpName = null;
      boolean hasIdx = false;
      Hashtable recordTypeNames = request.getCSWCacheManager().getRecordTypeNameMap();
      if (requestedPropertyName == null) // no requested property name: only transform the Filter PropertyName's
      {
        XMLElement ownerDoc = (XMLElement) operationNode.getOwnerDocument().getDocumentElement();
        XMLElement refElem = (XMLElement) (new XMLDocument()).createElement("ogcNSResolve");
        refElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
        // The search starts at the document element, so it collects PropertyName texts under every
        // ogc:Filter in the owner document, not only those below operationNode. refElem only binds
        // "ogc" to the OGC namespace for this XPath, whatever prefixes the request itself uses.
        NodeList propertyNames = ownerDoc.selectNodes("//ogc:Filter//ogc:PropertyName/text()", refElem);
        // now transform all OGC 'PropertyName' elements
        boolean zIndexLoaded = false;
        ArrayList idxInfoV = new ArrayList(); // Relational Index
        if (propertyNames != null)
        {
          for (int i = 0; i < propertyNames.getLength(); i++)
          {
            Node propertyNameNode = propertyNames.item(i);
            // The trimmed value is written back into the DOM, so every later getNodeValue,
            // including the path expansion, sees it without surrounding whitespace.
            if (propertyNameNode.getNodeValue() != null)
              propertyNameNode.setNodeValue((propertyNameNode.getNodeValue()).trim());
            String prpNodeValue = propertyNameNode.getNodeValue();
            String prpNodeNS = CSWProcessor.getFirstElemNsAlias(prpNodeValue);
            // This stays CSWConstants.NULL when the first step has no prefix, so the lookup key
            // then begins with that marker instead of a URL.
            String prpNodeNSUrl = CSWConstants.NULL;
            if (prpNodeNS != null)
              prpNodeNSUrl = CSWProcessor.resolveNSValue(request.getScopedNSList(), propertyNameNode.getParentNode(), "xmlns:" + prpNodeNS);
            String prpNodeName = CSWProcessor.getFirstElemName(prpNodeValue);
            // record type mapped to the top-level element, if any
            String recordTypeNodeValue = (String) recordTypeNames.get(prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName);
            String propXTNDName = null; // qualified record type key used for the spatial collection lookup
            if (recordTypeNodeValue != null)
            {
              String recordTypeValue = prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue;
              propXTNDName = recordTypeValue;
              // modify element
              propertyNameNode.setNodeValue(CSWProcessor.replaceFirstElem(prpNodeValue, recordTypeNodeValue));
              // Index info is loaded once per call, from the first property name reached. hasIdx
              // then keeps that result for all later properties, even if they name another type.
              if (!zIndexLoaded)
              // assumes only one source/mapped RecordType is referenced in every operation request
              {
                // relational index metadata
                hasIdx = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue, idxInfoV);
                // Operations with other tags still load index info but get nothing attached.
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexInfo(idxInfoV);
                }
                zIndexLoaded = true;
              }
              // transform path
              if (hasIdx)
              {
                String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
                logger.finest("expandedPath *********************************************** : " + expandedPath);
                // Index 0 is the index info list that loadXtIdxInfo appends first; index 1 holds
                // the index type info. This holds only because idxInfoV starts empty and is filled
                // once.
                ArrayList zlst = (ArrayList) (idxInfoV.get(0));
                printArray(zlst);
                // The join flag is only ever set to true here. One matching path is enough, and
                // later non-matching paths do not clear it.
                if (isIn(zlst, expandedPath))
                {
                  if (operationTag.equals(CSWConstants.QUERY_TAG))
                  {
                    Query query = (Query) operation;
                    query.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.UPDATE_TAG))
                  {
                    UpdateRequest update = (UpdateRequest) operation;
                    update.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.DELETE_TAG))
                  {
                    DeleteRequest delete = (DeleteRequest) operation;
                    delete.setIndexViewJoin(true);
                  }
                }
              }
            } // end if (recordTypeNodeValue != null)
            else
            {
              propXTNDName = prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName;
              if (!zIndexLoaded)
              {
                // relational index metadata
                hasIdx = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName, idxInfoV);
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexInfo(idxInfoV);
                }
                zIndexLoaded = true;
              }
              // transform path
              if (hasIdx)
              {
                String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
                logger.finest("expandedPath *********************************************** : " + expandedPath);
                ArrayList zlst = (ArrayList) (idxInfoV.get(0));
                printArray(zlst);
                if (isIn(zlst, expandedPath))
                {
                  if (operationTag.equals(CSWConstants.QUERY_TAG))
                  {
                    Query query = (Query) operation;
                    query.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.UPDATE_TAG))
                  {
                    UpdateRequest update = (UpdateRequest) operation;
                    update.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.DELETE_TAG))
                  {
                    DeleteRequest delete = (DeleteRequest) operation;
                    delete.setIndexViewJoin(true);
                  }
                }
              }
            }

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), propXTNDName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, propXTNDName);
              }
            }
            // spatial collection processing ends here
          } // end for (int i = 0; i < propertyNames.getLength(); i++)
        } // end if (propertyNames != null)
        // Ends the first mode; the code below runs only when a requested property name is given.
        return;
      }
      if (requestedPropertyName != null)
      {
        requestedPrpNamespaceURL = getNsUrlSegment(requestedPropertyName);
        requestedPrpName = getNameSegment(requestedPropertyName);
      }
      XMLElement ownerDoc = (XMLElement) operationNode.getOwnerDocument().getDocumentElement();
      XMLElement refElem = (XMLElement) (new XMLDocument()).createElement("ogcNSResolve");
      refElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
      NodeList propertyNames = ownerDoc.selectNodes("//ogc:Filter//ogc:PropertyName/text()", refElem);
      // now transform all OGC 'PropertyName' elements
      if (propertyNames != null)
      {
        // Relational Index
        boolean hasIndex = false;
        boolean zIndexLoaded = false;
        ArrayList idxInfoV = new ArrayList();
        for (int i = 0; i < propertyNames.getLength(); i++)
        {
          Node propertyNameNode = propertyNames.item(i);
          if (propertyNameNode.getNodeValue() != null)
            propertyNameNode.setNodeValue((propertyNameNode.getNodeValue()).trim());
          // Create the prefix of the NS, if available, eg: "xmlns:ogc" hence prefix = "ogc:"
          String prefix = CSWProcessor.resolveNSContentValue(request.getScopedNSList(), propertyNameNode.getParentNode(), requestedPrpNamespaceURL);
          if (prefix != null)
          {
            prefix = prefix.substring("xmlns:".length()) + ":";
          }
          else
          // Add contextual NS alias to prefix.
          {
            // Fallback when the scoped lookup finds nothing. Entries are {declaration name, URL},
            // and the indexOf check skips a default "xmlns" declaration, which has no alias. There
            // is no break, so the last matching entry wins; for example "xmlns:rim" gives "rim:".
            for (int ii = 0; ii < nsList.size(); ii++)
            {
              String[] temp = (String[]) nsList.get(ii);
              if ((temp[1].equals(requestedPrpNamespaceURL)) && (temp[0].indexOf(":") > 0))
              {
                prefix = (temp[0].substring(temp[0].indexOf(":") + 1)) + ":";
              }
            }
          }
          // get value
          String prpNodeValue = propertyNameNode.getNodeValue();
          String prpNodeNS = CSWProcessor.getFirstElemNsAlias(prpNodeValue);
          String prpNodeNSUrl = CSWConstants.NULL;
          if (prpNodeNS != null)
            prpNodeNSUrl = CSWProcessor.resolveNSValue(request.getScopedNSList(), propertyNameNode.getParentNode(), "xmlns:" + prpNodeNS);
          String prpNodeName = CSWProcessor.getFirstElemName(prpNodeValue);
          // record type mapped to the top-level element, if any
          String recordTypeNodeValue = (String) recordTypeNames.get(prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName);
          String propXTNDName = null; // qualified record type key used for the spatial collection lookup
          // Unlike the branches below, this one loads index info before the spatial step. It also
          // passes propXTNDName rather than requestedPropertyName to the spatial lookup.
          if (recordTypeNodeValue != null)
          {
            String recordTypeValue = prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue;
            propXTNDName = recordTypeValue;
            propertyNameNode.setNodeValue(CSWProcessor.replaceFirstElem(prpNodeValue, recordTypeNodeValue));
            if (!zIndexLoaded)
            // assumes only one source/mapped RecordType is referenced in every operation request
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), propXTNDName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, propXTNDName);
              }
            }
            // spatial collection processing ends here
          }
          else // no record-type defined for top-level element name
          if (prefix != null)
          {
            // hasTypePrefix prevents prefixing twice. With prefix "csw:" and type "Record",
            // "title" becomes "/csw:Record/title".
            if (!CSWProcessor.hasTypePrefix(propertyNameNode.getNodeValue(), prefix + requestedPrpName, requestedPrpNamespaceURL, requestedPrpName, request.getScopedNSList(), propertyNameNode.getParentNode()))
              propertyNameNode.setNodeValue("/" + prefix + requestedPrpName + "/" + propertyNameNode.getNodeValue());

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), requestedPropertyName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, requestedPropertyName);
              }
            }
            // spatial collection processing ends here

            if (!zIndexLoaded)
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), requestedPrpNamespaceURL + CacheConstants.NS_SEP + requestedPrpName, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
          }
          else if ((requestedPrpNamespaceURL == null) || (requestedPrpNamespaceURL.equals(CSWConstants.NULL))) // no default NS declared and top-level element name is un_prefixed
          {
            if (!CSWProcessor.hasTypePrefix(propertyNameNode.getNodeValue(), requestedPrpName))
              propertyNameNode.setNodeValue("/" + requestedPrpName + "/" + propertyNameNode.getNodeValue());

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), requestedPropertyName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, requestedPropertyName);
              }
            }
            // spatial collection processing ends here
            if (!zIndexLoaded)
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), requestedPrpNamespaceURL + CacheConstants.NS_SEP + requestedPrpName, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
          } // end if / else
        } // end for (int i = 0; i < propertyNames.getLength(); i++)
      } // end if (propertyNames != null)
    }
    catch (XSLException xe)
    {
      // An XPath evaluation failure is reported as CSW-1012 with no further detail.
      throwCSWException(request, "CSW-1012", null);
    }
  } // end transformFilterProperties

  // appends the record type's index info at idxInf[0] and its index type info at idxInf[1]
  static boolean loadXtIdxInfo(CSWCacheManager cswCacheManager, String key, ArrayList idxInf)
  {
    // The lock is taken before try, so the finally unlocks only after a successful lock. All three
    // reads happen under one hold of the metadata reader lock, and the lock is released even if a
    // read throws.
    cswCacheManager.readerMDLock();
    int idxPosition = 0;
    boolean hasIdx = false;
    try
    {
      logger.finest("loadXtIdxInfo INVOKED");
      hasIdx = cswCacheManager.getRecordTypeIsIndexCreated(key);
      idxInf.add(copyList(cswCacheManager.getRecordTypeIndexInfo(key)));
      idxInf.add(copyList(cswCacheManager.getRecordTypeIndexTypeInfo(key)));
    }
    finally
    {
      cswCacheManager.readerMDUnLock();
    }
    return hasIdx;
  }

  // normalize all elements in path using only generated ns aliases elmnsN
  public static void normalizeElementNames(ArrayList zlst, Hashtable hns, ArrayList sv)
  {
    // The counter starts at 0 on every call, whatever hns already holds.
    int count = 0;
    for (int i = 0; i < zlst.size(); i++)
    {
      String xpath = (String) zlst.get(i);
      WSStringTokenizer zx = new WSStringTokenizer(xpath, CacheConstants.SPATIALPATHELEMSEP);
      String szx = "";
      while (zx.hasMoreTokens())
      {
        String yx = szx + "/";
        String ez = (String) zx.nextToken();
        String nsURL = CSWProcessor.getNsUrlSegment(ez);
        String elemName = CSWProcessor.getNameSegment(ez);
        if (hns.get(nsURL) == null)
        {
          hns.put(nsURL, "elmns" + (count));
          szx = yx + "elmns" + (count) + ":" + elemName;
          count++;
        }
        else
        szx = yx + (String) (hns.get(nsURL)) + ":" + elemName;
      }
      sv.add(szx);
    }
  }

  /**
   * Requires an XMLDocument; the cast fails on any other Document implementation. If printing
   * fails, the error is logged and null is returned. Bytes are decoded with the platform default
   * charset.
   */
  public static String convertXMLToString(Document doc)
  {
    try
    {
      XMLDocument xmlDoc = (XMLDocument) doc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      xmlDoc.print(baos);
      baos.close();
      return baos.toString();
    }
    catch (IOException ex)
    {
      logger.fatal(ex);
    }
    return null;
  }

  /**
   * True only for an element named PropertyName in the OGC namespace. Nodes lacking a namespace
   * URI or local name, such as those built without namespace support, never match.
   */
  public static boolean isPropertyNode(Node node)
  {
    if (node == null)
      return false;
    if (node.getNamespaceURI() == null)
      return false;
    if (node.getLocalName() == null)
      return false;
    logger.finest("**********************" + node.getLocalName());
    if ((node.getNamespaceURI()).equals(CacheConstants.OGC_URL) && (node.getLocalName()).equals(CacheConstants.PROPERTYNAME_TAG))
      return true;
    return false;
  }

  public static boolean isLiteralNode(Node node)
  {
    if (node == null)
      return false;
    if (node.getNamespaceURI() == null)
      return false;
    if (node.getLocalName() == null)
      return false;
    if ((node.getNamespaceURI()).equals(CacheConstants.OGC_URL) && (node.getLocalName()).equals(CacheConstants.LITERAL_TAG))
      return true;
    return false;
  }

  // rv is passed through to getPropertyNodeExprType
  public static int findType(Node node, ArrayList nsList, Hashtable scopedNSes, String requestedPrpValue, CSWCacheManager cswCacheManager, boolean doTypeChecking, ArrayList rv) throws CSWException
  {
    // Operator names are matched against trimNS's result, not against a namespace URI.
    String nodeName = trimNS(node.getNodeName());
    int exprType = CacheConstants.ET_STRING;
    if (nodeName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
    {
      NodeList children = node.getChildNodes();
      Node child1 = null;
      Node child2 = null;
      Node child3 = null;
      int loopCount = 0;
      // Whitespace nodes are skipped. The first operand is used as is, but for the second and
      // third only their first non-whitespace child is kept, which is the content of the boundary
      // elements. Children after the third are ignored.
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = (Node) children.item(i);
        if (!isNotWSNode(child))
          continue;
        if ((++loopCount) == 1)
          child1 = child;
        else if (loopCount == 2)
          child2 = getFirstNonWSChildNode(child);
        if (loopCount == 3)
          child3 = getFirstNonWSChildNode(child);
      }
      if ((isArithmeticNode(child1)) || (isArithmeticNode(child2)) || (isArithmeticNode(child3)))
        return CacheConstants.ET_NUMBER; // arithmetic node
      // do single property first
      if (isPropertyNode(child1))
        exprType = getPropertyNodeExprType(child1, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      // Reset so that a result at or below ET_STRING from one operand does not carry into the next
      // check.
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child2))
        exprType = getPropertyNodeExprType(child2, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child3))
        exprType = getPropertyNodeExprType(child3, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isLiteralNode(child1) && isLiteralNode(child2) && isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_ALLLITERAL; // literal only
      if (isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_LBLITERAL; // lb literal only
      if (isLiteralNode(child1) && isLiteralNode(child3))
        return CacheConstants.ET_UBLITERAL; // ub literal only
    }
    else if ((nodeName.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)))
    {
      NodeList children = node.getChildNodes();
      Node child1 = null;
      Node child2 = null;
      int loopCount = 0;
      // Only the first two non-whitespace children count, and both are examined as they are,
      // without descending.
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = (Node) children.item(i);
        if (!isNotWSNode(child))
          continue;
        if ((++loopCount) == 1)
          child1 = child;
        else if (loopCount == 2)
          child2 = child;
      }
      if ((isArithmeticNode(child1)) || (isArithmeticNode(child2)))
        return CacheConstants.ET_NUMBER; // arithmetic node
      // do single property first
      if (isPropertyNode(child1))
        exprType = getPropertyNodeExprType(child1, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child2))
        exprType = getPropertyNodeExprType(child2, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      // Both operands are literals, so there is no property type to take.
      if (isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_ALLLITERAL; // literal only
    }
    return exprType;
  }

  /**
   * getPropertyNodeExprType - Determines expression type of Property node
   * 
   * @param node
   * @param nsList
   * @param nsHt
   * @param cacheName
   * @param cacheManager
   * @param useIndexColumns
   * @param indexColInfo
   * @return Parameter datatype
   * @throws CSWException
   */
  public static int getPropertyNodeExprType(Node node, ArrayList nsList, Hashtable nsHt, String cacheName,
      CSWCacheManager cacheManager, boolean useIndexColumns, ArrayList indexColInfo) throws CSWException
  {
    // A path without a leading slash gets one, e.g. a:b becomes /a:b, so both forms of the same
    // property compare equal below.
    String propertyName = getFirstNonWSChildNode(node).getNodeValue(); 
    if ((propertyName!= null) && (propertyName.indexOf("/") != 0))
      propertyName = "/"+propertyName;
    int propertyNodeExprType = CacheConstants.ET_UNKNOWN;
    // indexColInfo holds two parallel lists: entry 0 is the aliased column paths, and entry 1 is a
    // String[] of {type, length} for each of them.
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    ArrayList indexColArr    = (ArrayList) indexColInfo.get(1);

    String fullColumnPath = expandNSPath(propertyName, "", nsList, nsHt, node);

    // Index columns are checked first, so their declared type overrides the record-type lists. An
    // index type that matches none of the checks falls through to those lists.
    if (useIndexColumns && isIn(aliasedColList, fullColumnPath))
    {
      //find index in column array
      int index = getIndexColArrIndex(propertyName, nsList, cacheManager, nsHt, node, cacheName, indexColInfo);
      String extractedType = ((String[])indexColArr.get(index))[0];
      if (isTypeNumber(extractedType))
        return CacheConstants.ET_NUMBER;
      else if (isTypeDate(extractedType))
        return CacheConstants.ET_DATE;
      else if (isTypeTs(extractedType))
        return CacheConstants.ET_TS;
      else if (isTypeTsTz(extractedType))
        return CacheConstants.ET_TS_TZ;
      else if (isTypeChar(extractedType) || isTypeVarChar(extractedType))
        return CacheConstants.ET_STRING;
    }

    //get list of numeric fields in this cache
    ArrayList recordTypeNumInfo = cacheManager.getRecordTypeNumInfo(cacheName, indexColInfo);
    //check if propertyName appears in this list
    if (isIn(recordTypeNumInfo, fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_NUMBER;  
    else if (isIn((cacheManager.getRecordTypeGYearInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GYEAR;  
    else if (isIn((cacheManager.getRecordTypeGMonthInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GMONTH;  
    else if (isIn((cacheManager.getRecordTypeGDayInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GDAY;  
    else if (isIn((cacheManager.getRecordTypeGYearMonthInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GYEARMONTH;  
    else if (isIn((cacheManager.getRecordTypeGMonthDayInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GMONTHDAY;  
    else if (isIn((cacheManager.getRecordTypeTimeInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TIME;  
    else if (isIn((cacheManager.getRecordTypeTsInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TS;  
    else if (isIn((cacheManager.getRecordTypeTsTzInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TS_TZ;  
    else if (isIn((cacheManager.getRecordTypeDateInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_DATE;  

    // Stays ET_UNKNOWN when the path is in none of the lists.
    return propertyNodeExprType;
  }

  /**
   * getIndexColArrIndex - Returns index of column in XMLTABLE returned columns 
   * list
   * 
   * @param propertyName
   * @param nsList
   * @param cacheManager
   * @param nsHt
   * @param node
   * @param cacheName
   * @param indexColInfo
   * @return Index of colum in returned columns
   * @throws CSWException
   */
  public static int getIndexColArrIndex (String propertyName, ArrayList nsList, CSWCacheManager cacheManager,
      Hashtable nsHt, Node node, String cacheName, ArrayList indexColInfo) throws CSWException
  {
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    String fullColumnPath = expandNSPath(propertyName, "", nsList, nsHt, node);
    // The first equal entry wins, and its position is the N of the indexcolN column built by
    // generateXMLTableClause.
    for (int m=0; m< aliasedColList.size(); m++) 
    {
      String temp = (String) aliasedColList.get(m);
      if (temp.equals(fullColumnPath))
        return m;
    }
    // -1 is reached only if throwCSWException returns instead of throwing; callers use the result
    // directly as a list index.
    throwCSWException("", "CSW-1026", null);
    
    return -1;
  }


  public static String generateDocExprNode( Node n, int parameterDataType, 
                     ArrayList nsList, String cacheName, ArrayList literalNodeSqlBindCacheItemList, 
                     Hashtable nsHt, CSWCacheManager cacheManager, boolean useIndexCols, ArrayList indexColInfo ) throws CSWException
  {

    ArrayList nsDefnList = populateNameSpaceDefnList(nsList);
   
    if ( isArithmeticNode( n ) ) 
    {
      getOGCAlias(nsList);
      if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.ADD_TAG))) 
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        // Only the first two non-whitespace children are used and extra ones are ignored; with
        // fewer than two, the missing operand stays null.
        for ( int i = 0; i < nodeList.getLength(); i++) 
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode )) 
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        // Java evaluates the two recursive calls left to right, so bind items join
        // literalNodeSqlBindCacheItemList in the same order as their ? markers appear in the SQL
        // text. Each operation is parenthesized to keep the tree's grouping, e.g. Sub(Add(a, b),
        // c) becomes ( ( a + b ) - c ). The other three operators work the same way.
        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " + "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      } 
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.SUB_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " - "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.DIV_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " / "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.MUL_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " * "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }

      // An arithmetic node whose local name matches none of the four operators yields an empty
      // string.
      return "";
    } // Arithmetic node
    else if ( isPropertyNode( n ) ) 
    {
      String propertyName = getFirstNonWSChildNode(n).getNodeValue(); 
      if ((propertyName!= null) && (propertyName.indexOf("/") != 0))
        propertyName = "/"+propertyName;
      String columnPath = propertyName;
      // An attribute path (last step starting with @) is extracted as it is. An element path gets
      // /text(), e.g. /a:b becomes /a:b/text() while /a:b/@c is unchanged.
      if (!isAttributeAliasedPath(propertyName))
        columnPath = propertyName+"/"+"text()";
      //escape quotes for use inside the SQL string literal
      columnPath = columnPath.replace("'", "''");
      ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
      ArrayList indexColArr    = (ArrayList) indexColInfo.get(1);
      
      String fullColumnPath = expandNSPath(propertyName, "", nsDefnList, nsHt, n);
      if (useIndexCols && isIn(aliasedColList, fullColumnPath))
      {
        //find index in column array
        int index = getIndexColArrIndex(propertyName, nsDefnList, cacheManager, nsHt, n, cacheName, indexColInfo);
        // Index columns are read from the XMLTABLE row rather than extracted from datacol again; N
        // is the position returned above.
        return "v.indexcol"+index;
      }

      //get list of numeric fields in this cache
      ArrayList recordTypeNumInfo = cacheManager.getRecordTypeNumInfo(cacheName, indexColInfo);
      //check if propertyName appears in this list
      if (isIn(recordTypeNumInfo, fullColumnPath))
        return "to_number(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+") ";      
      else if (isIn((cacheManager.getRecordTypeGYearInfo(cacheName)), fullColumnPath))
      {
        // Here and in the neighbouring branches, the quote opened before columnPath is not closed
        // in this string. The text from processNSExtract has to end the path literal and the
        // extractValue call before the format argument is appended.
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GYEAR_FORMAT+")"; 
      } 
      else if (isIn((cacheManager.getRecordTypeGMonthInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GMONTH_FORMAT+")";
      }
      else if (isIn((cacheManager.getRecordTypeGDayInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GDAY_FORMAT+")"; 
      }  
      else if (isIn((cacheManager.getRecordTypeGYearMonthInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GYEARMONTH_FORMAT+")";
      }
      else if (isIn((cacheManager.getRecordTypeGMonthDayInfo(cacheName)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GMONTHDAY_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTimeInfo(cacheName)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TIME_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTsInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_timestamp(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TS_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTsTzInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TS_TZ_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeDateInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_date(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_DATE_FORMAT+")"; 
      }
      else 
        return " extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n);
    } // Property node
    else if ( isLiteralNode( n ) ) 
    {
      String literalNodeVal = getFirstNonWSChildNode(n).getNodeValue().trim();
     
      //construct cache item and add it to literalNodeSqlBindCacheItemList
      CacheItem cKeyItem = new CacheItem();
      cKeyItem.setContent(literalNodeVal);
      cKeyItem.setType(OracleTypes.VARCHAR);
      // The literal is always bound as VARCHAR and never written into the SQL text. The conversion
      // below happens in SQL, chosen by parameterDataType, and list order must match placeholder
      // order.
      literalNodeSqlBindCacheItemList.add(cKeyItem);
      // ET_STRING and any other type fall through to a bare ?, compared as text.
      if (parameterDataType == CacheConstants.ET_NUMBER)
        return " to_number(?) ";
      else if (parameterDataType == CacheConstants.ET_DATE)
        return " to_date(?, "+CacheConstants.ET_DATE_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TS)
        return " to_timestamp(?, "+CacheConstants.ET_TS_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TS_TZ)
        return " to_timestamp_tz(?, "+CacheConstants.ET_TS_TZ_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TIME)
        return " to_timestamp_tz(?, "+CacheConstants.ET_TIME_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GDAY)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GDAY_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GMONTH)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GMONTH_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GYEAR)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GYEAR_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GMONTHDAY)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GMONTHDAY_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GYEARMONTH)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GYEARMONTH_FORMAT+") ";
      else
        return " ? ";
    } //Literal node
    else 
    {
      throwCSWException("", "Cache-1009", null);
    }
    // Reached only if throwCSWException returns for a node that is not arithmetic, property or
    // literal.
    return "";
  } //generateDocExprNode


  /**
   * getAliasedColList
   * 
   * @param nsHt
   * @param columnList
   * @return columnList with aliases substituted for name spaces
   */
  public static ArrayList getAliasedColList(Hashtable nsHt, ArrayList columnList)
  {
    // Each column is split on SPATIALPATHELEMSEP and its first segment dropped. Remaining segments
    // get the nsHt alias of their namespace, with @ kept in front, e.g. attribute @id whose URL
    // maps to xtns1 becomes @xtns1:id. Segments without a namespace keep the bare name. Null input
    // gives null; an empty list gives an empty list.
    ArrayList aliasedColList = new ArrayList();
    String aliasedColumnName = "";
    if (columnList != null)
    {
      for (int i=0; i<columnList.size(); i++)
      {
        StringTokenizer toker = new StringTokenizer((String)columnList.get(i), CacheConstants.SPATIALPATHELEMSEP); 
        aliasedColumnName = "";
        boolean firstTime = true;
        while (toker.hasMoreElements()) 
        {
          if (!firstTime)
          {
            String temp = (String)toker.nextElement();
            String tempNsUrl = getNsUrlSegment(temp);
            String tempNsName = getNameSegment(temp);
            if ((tempNsUrl != null) && (!tempNsUrl.equals(CSWConstants.NULL)))
            {
              String tempAlias = (String) nsHt.get(tempNsUrl);
              if (tempNsName.indexOf("@") == 0)
                aliasedColumnName += "@"+tempAlias+":"+tempNsName.substring(1);
              else
                aliasedColumnName += tempAlias+":"+tempNsName;
              // A slash is added only between segments, never after the last.
              if (toker.hasMoreElements())
                aliasedColumnName += "/";
            }
            else
            {
              aliasedColumnName += tempNsName;
              if (toker.hasMoreElements())
                aliasedColumnName += "/";
            }
          }
          else
            firstTime = false;
        }
        aliasedColList.add(aliasedColumnName);
      }
      return aliasedColList;
    }
    else
      return null;
  } //getAliasedColList

  /**
   * True when the last segment's name, taken after NS_SEP if present, starts with @. An empty path
   * gives false.
   */
  public static boolean isAttributeExtendedPath(String columnPath)
  {
    StringTokenizer locToker = new StringTokenizer(columnPath, CacheConstants.SPATIALPATHELEMSEP);
    while (locToker.hasMoreElements()) 
    {
      String currTok = (String)locToker.nextElement();
      if (locToker.hasMoreElements())
        continue;
      else 
      {
        if (currTok.indexOf(CacheConstants.NS_SEP) >= 0) 
        {
          if (currTok.substring(currTok.indexOf(CacheConstants.NS_SEP)+1).indexOf("@") == 0)
            return true;
        }
        else
        {
          if (currTok.indexOf("@") == 0)
            return true;
        }
      }
    }
    return false;
  }

  public static boolean isAttributeAliasedPath(String columnPath)
  {
    StringTokenizer locToker = new StringTokenizer(columnPath, "/");
    while (locToker.hasMoreElements()) 
    {
      String currTok = (String)locToker.nextElement();
      if (locToker.hasMoreElements())
        continue;
      else 
      {
        if (currTok.indexOf("@") == 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Returns true when at least one key differs from CSWConstants.NULL; an empty table gives false.
   */
  static boolean isNotNullNSHt(Hashtable nsHt)
  {
    boolean nullNSFound = false;
    Enumeration enum1 = nsHt.keys();
    while (enum1.hasMoreElements())
    {
      String nsKey = (String)enum1.nextElement();
      if (!nsKey.equals(CSWConstants.NULL))
        nullNSFound = true;
    }
    return nullNSFound;
  }

  /**
   * generateXMLTableClause
   * 
   * @param topLocator
   * @param cacheManager
   * @param indexColInfo
   * @return XMLTABLE(...) clause for processing XML
   */

  public static String generateXMLTableClause(String topLocator, CSWCacheManager cacheManager, ArrayList indexColInfo)
  {
    Hashtable nsHt = new Hashtable();
    int nsCount = 0;    
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    ArrayList indexColArr    = (ArrayList) indexColInfo.get(1); 
    String topLocatorNsUrl = getNsUrlSegment(topLocator);
    String topLocatorNsName = getNameSegment(topLocator);

    //iterate over columns and construct nsHt
    if (aliasedColList != null)
    {
      if ((topLocatorNsUrl != null)&& (!topLocatorNsUrl.equals(CSWConstants.NULL)))
      {
        // The top locator's namespace is registered first, so when it has one its prefix is xtns0.
        // Other URLs get xtns1, xtns2, and so on in order of first appearance, each URL once.
        nsHt.put(topLocatorNsUrl, "xtns"+nsCount);
        nsCount ++;
      }
      for (int i=0; i<aliasedColList.size(); i++)
      {
        StringTokenizer toker = new StringTokenizer((String)aliasedColList.get(i), CacheConstants.SPATIALPATHELEMSEP); 
        while (toker.hasMoreElements()) 
        {
          String temp = (String)toker.nextElement();
          String tempNsUrl = getNsUrlSegment(temp);
          getNameSegment(temp);

          if ((tempNsUrl != null)&& (!tempNsUrl.equals(CSWConstants.NULL))&& (nsHt.get(tempNsUrl) == null))
          {
            nsHt.put(tempNsUrl, "xtns"+nsCount);
            nsCount ++;
          } 
        }
      }
    }
    ArrayList aliasedColListLocal = getAliasedColList(nsHt, aliasedColList);
    //got nsHt

    //build XMLTABLE and enclosing XMLNAMESPACES clauses
    StringBuffer sqlStr = new StringBuffer("XMLTable( ");
    //XMLNAMESPACES clause 
    if ((nsHt.size() >0)&&(isNotNullNSHt(nsHt)))
    {
      sqlStr.append(" XMLNamespaces (");
      // Hashtable gives no key order, so namespace declaration order is unspecified; the prefixes
      // are fixed above, so meaning does not change. Only URLs other than CSWConstants.NULL are
      // put into nsHt, so every key passes the check below and commas fall only between entries.
      Enumeration enum1 = nsHt.keys();
      while (enum1.hasMoreElements())
      {
        String nsKey = (String)enum1.nextElement();
        String nsVal = (String)nsHt.get(nsKey);
        if (!nsKey.equals(CSWConstants.NULL))
        {
          sqlStr.append("'"+nsKey+"'"+ " as "+"\""+nsVal+"\" ");
          if (enum1.hasMoreElements())
            sqlStr.append(",");
        }
      }
      sqlStr.append("), ");
    }

    //XMLTABLE clause
    if (!topLocatorNsUrl.equals(CSWConstants.NULL))
    {
      String prefix = (String)nsHt.get(topLocatorNsUrl);
      sqlStr.append("'"+prefix+":"+topLocatorNsName+"' PASSING t.datacol COLUMNS ");
    }
    else
      sqlStr.append("'"+topLocatorNsName+"' PASSING t.datacol COLUMNS ");
    // Column i is named indexcol plus i and takes its type and length from indexColArr entry i, so
    // the aliased list and indexColArr must stay parallel. getIndexColArrIndex returns the same
    // position for v.indexcolN. Example: a varchar entry with length 100 gives indexcol0
    // varchar2(100) PATH 'xtns1:title/text()'.
    for (int i=0; i< aliasedColListLocal.size(); i++)
    {
      String col = (String)aliasedColListLocal.get(i); 
      //look up column data type
      String colExtractType = ((String[])indexColArr.get(i))[0];
      String colExtractLength = ((String[])indexColArr.get(i))[1];

      if (isTypeVarChar(colExtractType))
      {
        sqlStr.append("indexcol"+i+" varchar2("+colExtractLength+") PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        // Commas go between columns only, never after the last.
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeChar(colExtractType))
      {
        sqlStr.append("indexcol"+i+" char("+colExtractLength+") PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeTs(colExtractType))
      {
        // Timestamp columns always use precision 6; timestamp with time zone and DATE ignore the
        // stored length.
        sqlStr.append("indexcol"+i+" timestamp(6) PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeTsTz(colExtractType))
      {
        sqlStr.append("indexcol"+i+"  timestamp with time zone"+" PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeDate(colExtractType))
      {
        sqlStr.append("indexcol"+i+" "+"DATE"+" PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else //everything else
      {
        // Other types take the length only when one is given, e.g. NUMBER stays NUMBER and with
        // length 10 becomes NUMBER(10).
        if (colExtractLength == null)
          sqlStr.append("indexcol"+i+" "+colExtractType+"  PATH ");
        else
          sqlStr.append("indexcol"+i+" "+colExtractType+"("+colExtractLength+")"+"  PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
    }

    sqlStr.append(")");
    return sqlStr.toString();
  } //generateXMLTableClause

  //drops a leading forward slash, then removes everything up to and including
  //the next forward slash
  public static String removeRoot(String inputStr)
  {
    String tempStr = inputStr;
    if (inputStr == null)
      return null;
    if (inputStr.indexOf("/") == 0)
      tempStr = inputStr.substring(1);  
    // /a/b/c and a/b/c both give b/c. When no further slash follows, as in /a, indexOf returns -1
    // and the whole remainder a is returned.
    return tempStr.substring(tempStr.indexOf("/")+1);
  }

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

  /**
   * Converts a list of string lists into an MDSYS.STRINGLISTLIST; empty or null inner lists become null entries.
   */
 static ARRAY convertArrayListToStringListList(ArrayList listList, Connection conn) throws SQLException {
    // The outer type holds one STRINGLIST per inner list. The order of lists and strings is kept.
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST",conn);
    ArrayDescriptor descriptor1 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST",conn);
    Datum[] datums= new Datum[listList.size()];
    for(int i=0;i<listList.size();i++) {
       ArrayList list = (ArrayList) listList.get(i);
       if (list !=null && list.size()>0) {
          Datum[] datums1= new Datum[list.size()];
          for(int j=0;j<list.size();j++) {
            // Null strings stay null elements. Other elements must be Strings or the cast fails.
            if (list.get(j)==null)
              datums1[j]=null;
            else
              datums1[j]= new CHAR((String)list.get(j),CHAR.DEFAULT_CHARSET);
          }
          datums[i]= new ARRAY(descriptor1,conn,datums1);
       } else {
         datums[i]= null;
       }
    }
    return new ARRAY(descriptor,conn,datums);

  }

  /**
   * Gives two entries per path, the XPath and then its xmlns declarations, each ending in
   * "/text()". A fresh table per path makes every path number its prefixes from ns1. Returns null
   * when paths is null or empty.
   */
  public static ArrayList<String> processIdPaths(ArrayList<String> paths) {
     ArrayList<String> pathList = null;
     if (paths != null) {
       Hashtable<String,String> nsTable;
       for (int i=0; i < paths.size(); i++) {
          nsTable = new Hashtable();
          ArrayList<String> idPath = processIdXPath(paths.get(i),nsTable,"/text()");
          if (pathList==null) {
            pathList = new ArrayList<String>();
          }
          pathList.add((String) idPath.get(0));
          pathList.add((String) idPath.get(1));          
       }
     }
     return pathList;
  }
  /**
   * Turns a path of "namespace&lt;element" steps separated by "&gt;" into a prefixed XPath.
   * Returns the XPath and the matching xmlns declarations.
   */
  public static ArrayList<String> processIdXPath(String path, Hashtable<String, String> nsTable, String finalSuffix){
     String xpath; 
     ArrayList<String> pathList = null;  
     StringTokenizer wt = new StringTokenizer(path, ">");
     int prefixGenId=1;
     xpath = "/*";
     String ns = "";
     while (wt.hasMoreTokens()) {
        String elem = wt.nextToken();
        // Only steps with a '<' after the first character add to the XPath. Other steps are
        // dropped without notice.
        if ((elem.indexOf("<") > 0)) {
           StringTokenizer st = new StringTokenizer(elem, "<");
           String prefix = st.nextToken();
           String element = st.nextToken();
           if (!prefix.equals(CSWConstants.NULL)){
              if (nsTable==null) 
                 nsTable = new Hashtable();
             Object ret = null;
             String resPrefix;
             if ((ret = nsTable.get(prefix)) == null) {
                    resPrefix = "ns"+prefixGenId;
                    nsTable.put(prefix, resPrefix);
                    prefixGenId++;
                 } else {
                    resPrefix = (String)nsTable.get(prefix);
             }
             xpath = xpath + "/"+resPrefix+":"+element;
           }else {
             xpath = xpath + "/"+element;
          }
        }
     }
     xpath = xpath + finalSuffix;
     // If no table was passed and no step was prefixed, the declarations are the literal text
     // "null". A table made here is not seen by the caller.
     if (nsTable == null)
        ns = "null";
     else {
        // Hashtable key order is unspecified, so the order of the declarations can vary between
        // runs. The XPath does not depend on it.
        Enumeration en = nsTable.keys();
        while(en.hasMoreElements()){
          String nsString =  (String)en.nextElement();
          String prefix = (String)nsTable.get(nsString);
          ns = ns + "xmlns:" + prefix + "=\"" + nsString + "\" ";
        }
     }
     if (pathList==null) {
       pathList = new ArrayList<String>();
     } 
     pathList.add(xpath);
     pathList.add(ns);
     return pathList;
  }

  /**
   * Like processIdXPath, but the XPath starts with the given root element.
   * Returns the XPath and the matching xmlns declarations.
   */
  public static ArrayList<String> processXPath(String path, Hashtable<String, String> nsTable, String finalSuffix, 
         String namespace, String element){
     String xpath; 
     ArrayList<String> pathList = null;  
     StringTokenizer wt = new StringTokenizer(path, ">");
     int prefixGenId=1;
     xpath = "";
     String ns = "";
     Object ret = null;
     String resPrefix;
     if ((namespace!=null)&&(!namespace.equals(CSWConstants.NULL))) {
        if (nsTable == null) {
           nsTable = new Hashtable();
          }
          if ((ret = nsTable.get(namespace)) == null) {
             resPrefix = "ns"+prefixGenId;
             nsTable.put(namespace, resPrefix);
            prefixGenId++;
          } else {
             resPrefix = (String) nsTable.get(namespace);
          }
          xpath = xpath + "/" + resPrefix + ":" + element;
     } else {
        xpath = xpath + "/" + element;
     }
     // Step prefixes are applied only when the root element has a namespace. Otherwise every step
     // is written unprefixed.
     while (wt.hasMoreTokens()) {
        String elem = wt.nextToken();
        if ((elem.indexOf("<") > 0) && (namespace!=null)&&(!namespace.equals(CSWConstants.NULL))) {
              StringTokenizer st = new StringTokenizer(elem, "<");
              String prefix = st.nextToken();
              String eleme = st.nextToken();
              if (nsTable == null) {
                 nsTable = new Hashtable();
              }
              Object ret1 = null;
              String resPrefix1;
              if ((ret1 = nsTable.get(prefix)) == null) {
                 resPrefix1 = "ns"+prefixGenId;
                 nsTable.put(prefix, resPrefix1);
                 prefixGenId++;
              } else {
                 resPrefix1 = (String)nsTable.get(prefix);
              }
              xpath = xpath + "/"+resPrefix1+":"+eleme;
        } else {
              // Every step reaching here must hold a '<' with text on both sides, or the second
              // nextToken throws NoSuchElementException.
              StringTokenizer st = new StringTokenizer(elem, "<");
              String prefix = st.nextToken();
              String eleme = st.nextToken();
              xpath = xpath + "/" + eleme;
        }
     }
     xpath = xpath + finalSuffix;
     if (nsTable == null) {
        ns = "null";
     } else {
        Enumeration en = nsTable.keys();
        while(en.hasMoreElements()){
           String nsString =  (String)en.nextElement();
           String prefix = (String)nsTable.get(nsString);
           ns = ns + "xmlns:" + prefix + "=\"" + nsString + "\" ";
        }
     }
     if (pathList==null) {
        pathList = new ArrayList<String>();
     } 
     pathList.add(xpath);
     pathList.add(ns);
     return pathList;
  }

  public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList paths, String namespace, String element){
     
     ArrayList<ArrayList<String>> pathList = null;  
     ArrayList<String> arr = null;
     Hashtable nsTable;
     if (paths != null) {
       for (int i=0; i < paths.size(); i++) {
          nsTable = new Hashtable();
          String path = (String)paths.get(i);
          WSStringTokenizer wt = new WSStringTokenizer(path, "<>");
          arr = new ArrayList<String>();
          while (wt.hasMoreTokens()) {
             String pathItem = (String)wt.nextElement();
             ArrayList<String> res = processXPath(pathItem,nsTable,"[1]/*[1]",namespace, element);
             arr.add((String)res.get(0));
             arr.add((String)res.get(1));
          }
          if (pathList==null) {
            pathList = new ArrayList<ArrayList<String>>();
          }
          pathList.add(arr);
       }
     }
     return pathList;

  }
  /**
   * Only the paths whose flag in refB is '1' are processed; the others give null entries.
   */
  public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList paths, String refB, String namespace, String element){
     
     ArrayList<ArrayList<String>> pathList = null;  
          ArrayList<String> arr = null;
          char c;
     if (paths != null) {
       for (int i=0; i < paths.size(); i++) {
          // refB needs a flag for every path. Result entries stay aligned with paths by index.
          c = refB.charAt(i);
          if (c=='1') {
            Hashtable nsTable = new Hashtable();
            String path = (String)paths.get(i);
            WSStringTokenizer wt = new WSStringTokenizer(path, "<>");
            arr = new ArrayList<String>();
            while (wt.hasMoreTokens()) {
              String pathItem = (String)wt.nextElement();
              ArrayList<String> res = processXPath(pathItem,nsTable,"[1]/*[1]", namespace, element);
              arr.add((String)res.get(0));
              arr.add((String)res.get(1));
            }
            if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
             }
             pathList.add(arr);
           } else {
             if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
             }
             pathList.add(null);
          }
       }
     }
     return pathList;

  }

  public static ArrayList<ArrayList<String>> processSpatialArrPaths(XMLDocument doc, ArrayList<ArrayList<String>> spatialArrPaths, 
     String namespace, String element) throws XSLException {

    ArrayList<ArrayList<String>> pathList = null;  
         ArrayList<String> arr = null;
         ArrayList<String> res;
         ArrayList<String> paths;

    if (spatialArrPaths != null) {
       for (int i=0; i < spatialArrPaths.size(); i++) {
          ArrayList<String> path = spatialArrPaths.get(i);
          arr = new ArrayList<String>();

          for (int j=0; j < path.size(); j++) {
             Hashtable nsTable = new Hashtable();
             res = processXPath((String)path.get(j),nsTable,"",namespace, element);
             paths = enumeratePaths(doc,(String)res.get(0),nsTable);
             for (int k=0; k<paths.size(); k++) {
                arr.add((String)paths.get(k)+"/*[1]");
                String newPath = expandPath((String)paths.get(k),nsTable);
                arr.add((String)res.get(1));
                arr.add(newPath+">*[1]");
             }
          }
          if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
          }
          pathList.add(arr);
       }
    }
    return pathList;
  }
  /**
   * Replaces every [*] step by indexed steps, one for each node found in the document.
   */
  public static ArrayList<String> enumeratePaths(XMLDocument doc, String xpath, Hashtable<String, String> nsTable) throws XSLException{

     ArrayList<String> xpaths = new ArrayList<String>();  
     xpaths.add(xpath);
     String nextXPath;
     int i=0;

     // Expanded paths are set to null rather than removed, so indices stay valid while new paths
     // are appended. Appended paths are visited in the same pass. The loop ends once no "[*]" is
     // left.
     while(hasStar(xpaths)) {
        for (i=0; i<xpaths.size();i++) {
           if (xpaths.get(i)!=null) {
             nextXPath = xpaths.get(i);
             if (hasStar(nextXPath)) {
                xpaths.set(i,null);
                String prefix = getStarPrefix(nextXPath);
                String suffix = getStarSuffix(nextXPath);
                // With a count of zero the path simply disappears. For example, "/a/b[*]/c[*]"
                // with two b nodes becomes "/a/b[1]/c[*]" and "/a/b[2]/c[*]", and each of those is
                // expanded next.
                int count = getCount(prefix, nsTable, doc);
                for (int k=1; k<count+1; k++) {
                   xpaths.add(prefix+'['+k+']'+suffix);
                }
             }
          }
        }
     }
     ArrayList<String> resList = new ArrayList<String>();
     for (i=0; i<xpaths.size();i++) {
         if (xpaths.get(i)!=null)
           resList.add((String)xpaths.get(i));
        
     }
     return resList;

  }

  /**
   * The xpath must contain "[*]"; otherwise indexOf gives -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  public static String getStarPrefix(String xpath){
          logger.finest(xpath);
          return  xpath.substring(0,xpath.indexOf("[*]"));
  }

  public static String getStarSuffix(String xpath){
          String starSuffix = "[*]"; 
          logger.finest(xpath);
          return xpath.substring(xpath.indexOf(starSuffix)+starSuffix.length());
  }

  public static boolean hasStar(String xpath){
    if (xpath == null) {
       return false;
    }
    if (xpath.indexOf("[*]")> -1)
    return true;
    return false;
  }

  public static boolean hasStar(ArrayList<String> xpaths){
    int i=0;
    while (i< xpaths.size()) {
      if (!(xpaths.get(i)==null))
        if (hasStar((String)xpaths.get(i)))
        return true;
     i++;
    }
    return false;
  }
  /**
   * Counts the nodes xpath[1], xpath[2], ... that exist one after the other.
   */
  public static int getCount(String xpath, Hashtable<String, String> nsTable, XMLDocument doc) throws XSLException{
    int retVal=0;
    int i=1;
    boolean next=true;
    XMLElement docEl = (XMLElement)doc.getDocumentElement();
    NodeList nl;
    XMLElement resolver = null;
    if ((nsTable != null)&&(nsTable.size()!= 0))
      resolver = getNSResolver(nsTable);

    // Counting stops at the first index that does not select exactly one node. A gap, or a prefix
    // that matches several parents, ends the count. For example, three matches try [1] to [4] and
    // return 3.
    while(next) { 
      nl = null;
      // With no namespaces, a null resolver is passed, so the XPath must be unprefixed.
      if ((nsTable!= null)&&(nsTable.size()!= 0))
        nl = docEl.selectNodes(xpath+"["+i+"]",resolver);
      else
        nl = docEl.selectNodes(xpath+"["+i+"]",null);

      if (nl.getLength() == 1) {
        next=true;
        retVal=i;
      }else {
       next=false;
      }
     i++;
   }
   return retVal;
  }

  public static XMLElement getNSResolver(Hashtable<String, String> nsTable){
          XMLElement resolver = (XMLElement)(new XMLDocument().createElement("wfsNSResolve"));
          Enumeration en = nsTable.keys();
          while(en.hasMoreElements()) {
             String ns = (String)en.nextElement();
             String nsPrefix = (String)nsTable.get(ns);
             // The XMLNS namespace URI is required for DOM to treat these as namespace
             // declarations that the XPath prefixes can resolve against.
             resolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+nsPrefix,ns);
          }
     return resolver;
  }
  /**
   * Turns a prefixed XPath back into "namespace&lt;element" steps separated by "&gt;", skipping the first step.
   */
  public static String expandPath(String xpath, Hashtable<String, String> nsTable){
     // Splitting only on '/' and ':' keeps index predicates on the element. For example,
     // "/ns1:Rec/ns1:geom[2]" with ns1 mapped to urn:x gives "urn:x<geom[2]".
     StringTokenizer st1 = new StringTokenizer(xpath,"/");
     String newXPath="";
     Hashtable ht = null;
     // This is a reverse map from prefix to namespace. A prefixed step with an empty or null table
     // finds no map and fails.
     if ((nsTable!=null)&&(nsTable.size()>0)) {
      Enumeration en = nsTable.keys();
      ht = new Hashtable();
      while(en.hasMoreElements()){
         String str = (String)en.nextElement();
         ht.put((String)nsTable.get(str),str);
      }
     }
     boolean first=true;
     while(st1.hasMoreTokens()) {
         String tok= st1.nextToken();
       if (first) {
          // The first step is the root element that processXPath puts in front, so it is left out.
          first = false;
       }
       else {
        if (tok.indexOf(":")>0) {
           StringTokenizer st2 = new StringTokenizer(tok,":");
           String prefix = st2.nextToken();
           String elem = st2.nextToken();
           String ns = (String)ht.get(prefix);
           if (newXPath.equals("")) {
              newXPath = ns + "<" + elem;
           } else {
              newXPath = newXPath + ">" + ns + "<" + elem;
           }
         } else {
           if (newXPath.equals("")) {
             // Unprefixed steps get CSWConstants.NULL as namespace, the marker processIdXPath
             // treats as "no namespace".
             newXPath = CSWConstants.NULL + "<" + tok;
           } else {
            newXPath = newXPath + ">" + CSWConstants.NULL +"<" + tok;
           }
        }

      }
    }
  return newXPath;
 
  }
 /**************************************************************************************
  * Transalate normalized spatial node path to the actual one
  * @normalizedPath : Normalized spatial node path
  * @actualPath : Actual path stored in the FULL node for which spatial node has been found
  **************************************************************************************/
  public static String getActualSpatialArrPath(String normalizedPath, String actualPath) {
     logger.finest("normalizedPath : " + normalizedPath );
     logger.finest("actualPath : " + actualPath );
     // The result takes its steps from actualPath, cut to the number of steps in normalizedPath.
     // For example, two normalized steps and three actual steps give the first two actual steps.
     StringTokenizer st1 = new StringTokenizer(normalizedPath, CacheConstants.SPATIALPATHELEMSEP);
     StringTokenizer st2 = new StringTokenizer(actualPath, CacheConstants.SPATIALPATHELEMSEP);
     String ret1 = "";
     while (st1.hasMoreTokens() && st2.hasMoreTokens() ) {
          String tok1 = st1.nextToken();
          String tok2 = st2.nextToken();
          if (!ret1.equals("")) {
             ret1 = ret1 + CacheConstants.SPATIALPATHELEMSEP+tok2;
          } else {
            ret1 = tok2;
          }
      }
      logger.finest("actualPath after txf : " + ret1 );
     return ret1;
  }

  public static ArrayList<ArrayList<String>> processSpatialArrUpdPaths(XMLDocument doc, ArrayList<ArrayList<String>> spatialArrPaths, 
     String updateSpatialArr, String updateSpatialFullRecord,
     ArrayList<ArrayList<String>> partialPaths, String namespace, String element ) 
     throws XSLException {

    ArrayList<ArrayList<String>> pathList = null;  
         ArrayList<String> arr ;
    int j ,k, l, m;
         ArrayList<String> res,tmp;

    // spatialArrPaths is dereferenced here before the null check, and pathList at the end. The
    // list must be non-null and non-empty.
    logger.finest("spatialArrPaths size: " + spatialArrPaths.size());
    logger.finest("updArrMap : " + updateSpatialArr  );
    logger.finest("updFullMap : " + updateSpatialFullRecord );
    
    if (spatialArrPaths != null) {
       for (int i=0; i < spatialArrPaths.size(); i++) {
          // updateSpatialArr, updateSpatialFullRecord and partialPaths must each have an entry for
          // every index. Flag '0' gives a null entry at that index.
          if (updateSpatialArr.charAt(i) == '1') {
             if (updateSpatialFullRecord.charAt(i) == '1') {
                ArrayList<String> path = spatialArrPaths.get(i);
                arr = new ArrayList<String>();
                for (j=0; j < path.size(); j++) {
                   Hashtable nsTable = new Hashtable();
                   res = processXPath((String)path.get(j),nsTable,"",namespace, element);
                   tmp = enumeratePaths(doc,(String)res.get(0),nsTable);
                   for (k=0; k<tmp.size(); k++) {
                       arr.add((String)tmp.get(k)+"/*[1]");
                       String newPath = expandPath((String)tmp.get(k),nsTable);
                       arr.add((String)res.get(1));
                       arr.add(newPath+">*[1]");
                   }
                }
                if (pathList==null) {
                    pathList = new ArrayList<ArrayList<String>>();
                }
                pathList.add(arr);
                logger.finest("Adding4 : i = " + i);
             } else {
                ArrayList<String> partialPath = new ArrayList<String>();
                ArrayList<String> pPath = partialPaths.get(i);
                if (pPath != null) {
                   for (j=0; j < pPath.size(); j++) {
                     String partPath = (String)pPath.get(j);
                     logger.finest("partialPaths : " + i + " " + partPath );
                     // Partial paths are not enumerated against doc. The third entry keeps the
                     // caller's original path text instead of re-expanding it.
                     res = processXPath(partPath,new Hashtable(),"",namespace, element);
                     partialPath.add((String)res.get(0)+"/*[1]");
                     partialPath.add((String)res.get(1));
                     partialPath.add(partPath+">*[1]");
                   }
                   if (pathList == null) 
                      pathList = new ArrayList<ArrayList<String>>();
                   pathList.add(partialPath);
                   logger.finest("Adding3 : i = " + i);
                } else {
                   logger.finest("partialPaths : " + i + " is NULL");
                   if (pathList == null)
                      pathList = new ArrayList<ArrayList<String>>();
                   pathList.add(null);
                   logger.finest("Adding2 : i = " + i);
                }
             }
          } else {
             if (pathList == null)
                pathList = new ArrayList<ArrayList<String>>();
             pathList.add(null);
             logger.finest("Adding1 : i = " + i);
          }
       }
    }
    logger.finest("Res size : " + pathList.size());
    return pathList;
  }
  /***************************************************************************************
   * Util method to change String to ArrayList
   * @String
   ***************************************************************************************/
  public static ArrayList convertStringToArrayList(String str) {
    // Each character becomes a one-character string, for example "101" gives ["1","0","1"]. Null
    // or empty input gives null, not an empty list.
    if (str==null || str.equals(""))
       return null;
    ArrayList res = new ArrayList();
    char [] arr = new char[1];
    for (int i=0; i < str.length(); i++) {
       arr[0] = str.charAt(i);
       res.add(new String(arr));
    }
    return res;
  }
  /***************************************************************************************
   * Print list list
   * @arrayListList
   ***************************************************************************************/
  public static void print(ArrayList<ArrayList<String>> arrayListList) {
     // Logging is at finest level only. Null inner lists are listed by index with no entries.
     ArrayList<String> arrayList;
     if (arrayListList != null) {
       for (int i=0; i<arrayListList.size(); i++) {
          arrayList = arrayListList.get(i);
          logger.finest(" i = " + i);
          if (arrayList != null) {
             for (int j=0; j<arrayList.size(); j++) {
                String coll = (String)arrayList.get(j);
                logger.finest("j = :" + j + " : " + coll);
             }
          }
       }
     }
  }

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
