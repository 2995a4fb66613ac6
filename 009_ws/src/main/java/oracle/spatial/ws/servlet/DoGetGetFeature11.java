/*
 * Turns a WFS 1.1 GetFeature request sent as HTTP GET key-value parameters into a GetFeature XML
 * document, runs it through WFSProcessor.processWFSRequest, and returns the document that holds
 * the result. Each parameter is read under its mixed-case name first and its upper-case name
 * second, and comma-separated values are split into lists. Type names are kept as a flat list of
 * (type name, feature id) pairs. When more than one type name or feature id is given,
 * createXMLRequestMT writes one Query per pair; otherwise createXMLRequest writes one Query with
 * property names, one filter kind and sort order. When type names are missing, the feature type
 * registry for the version, and for feature ids also the feature tables, are queried to fill them
 * in before the XML text is built and parsed.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.svrproxy.SdoWsXmlServlet;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * Has only static members, so the logger is the only state that calls from concurrent requests
 * share.
 */
public class DoGetGetFeature11 {

  /**
   * The finest-level messages below trace each parsed parameter and the full generated request
   * text.
   */
  private static Logger logger =
    Logger.getLogger("oracle.spatial.ws.servlet.DoGetGetFeature11");


  /**
   * Entry point when a response object is available. It reads outputFormat, sets the response
   * content type from it and delegates to the overload without a response. Exceptions from the
   * delegate propagate unchanged.
   */
  public static XMLDocument doGetGetFeature11(Connection conn,
      String _namespacesUpperCaseSb, HttpServletRequest req, 
      HttpServletResponse resp, String getResLogStmt, String processLogStmt,
      String processLogTemplate, String serviceParam, String versionParam,
      CacheManager ocm) 
      throws ServletException, IOException, SQLException, Exception {

    String outputFormatP = null;

    // getParameter matches names exactly, so a client sending OUTPUTFORMAT is found only through
    // the upper-case lookup. When both spellings are sent, the mixed-case value wins.
    if (req.getParameter("outputFormat") != null || 
        req.getParameter("outputFormat".toUpperCase())!= null) {
      outputFormatP = req.getParameter("outputFormat");
      if(outputFormatP == null) {
        outputFormatP = req.getParameter("outputFormat".toUpperCase());
      }        
    }

    // Called before any body is produced. With no outputFormat the content type depends on the
    // version; see setResponseContentType.
    setResponseContentType(resp,outputFormatP,versionParam);

    return doGetGetFeature11(conn, _namespacesUpperCaseSb, req,
                             getResLogStmt, processLogStmt,
                             processLogTemplate, serviceParam,
                             versionParam, ocm);
  }

  /**
   * Reads every supported parameter, builds the XML request with one of the two builders and
   * passes it to processWFSRequest. Parameters that are absent stay null or become empty lists,
   * which the builders treat as not given. It returns the owner document of the element that
   * processWFSRequest returns.
   */
  public static XMLDocument doGetGetFeature11(Connection conn,
      String _namespacesUpperCaseSb, HttpServletRequest req, 
      String getResLogStmt, String processLogStmt, 
      String processLogTemplate, String serviceParam, String versionParam,
      CacheManager ocm) 
      throws ServletException, IOException, SQLException, Exception {
    String basepathParam = null;
    // One entry per comma-separated feature id, kept in request order.
    ArrayList featureIDList = new ArrayList();
    // Flat list of pairs: even index is a type name, odd index is the feature id bound to it, or
    // "" when none is bound. Two type names give a size of 4.
    ArrayList ftList = new ArrayList();
    String outputFormatP = null;
    // The filter and bbox lists each hold at most one raw string.
    ArrayList filterList = new ArrayList();
    ArrayList bboxList = new ArrayList();    
    ArrayList propertyNameList = new ArrayList();
    ArrayList sortList = new ArrayList();
    String srsNameP = null;
    String featureVersionP = null;

    // Splitting "ns:A,ns:B" gives ftList ["ns:A", "", "ns:B", ""].
    if (req.getParameter("typename".toUpperCase())!= null || 
        req.getParameter("typename") != null) {
      String tmp = req.getParameter("typename");
      if(tmp == null) {
        tmp = 
          req.getParameter("typename".toUpperCase());
      }        
      logger.finest("typename: "  + tmp);
      // type names are stored as pairs of name and feature id
      if (tmp.indexOf(",") > -1) {
        // StringTokenizer drops empty tokens, so "A,,B" yields two pairs, and a value made only of
        // commas yields none. In that case ftList stays empty, the same as if typename were
        // absent.
        StringTokenizer st = 
          new StringTokenizer(tmp, ",");
        while (st.hasMoreTokens()) {
          ftList.add(st.nextToken());
          ftList.add("");
        }
      } else {
        ftList.add(tmp);
        ftList.add("");
      }
    }

    // Split the same way as typename, but into a plain list with no pairing.
    if (req.getParameter("featureid".toUpperCase())!= null || 
        req.getParameter("featureid") != null) {
      String tmp = req.getParameter("featureid");
      if(tmp == null) {
        tmp = 
          req.getParameter("featureid".toUpperCase());
      }        
      logger.finest("featureid: "  + tmp);
      if (tmp.indexOf(",") > -1) {
        StringTokenizer st = 
          new StringTokenizer(tmp, ",");
        while (st.hasMoreTokens())
          featureIDList.add(st.nextToken());
      } else
        featureIDList.add(tmp);
    }

    /*
     * Now the below optional var assignments
     */

    if (req.getParameter("outputFormat") != null || 
        req.getParameter("outputFormat".toUpperCase())!= null) {
      // Read again because this overload can be called directly, without the entry point that
      // already read it.
      outputFormatP = req.getParameter("outputFormat");
      if(outputFormatP == null) {
        outputFormatP = req.getParameter("outputFormat".toUpperCase());
      }        
    }

    if (req.getParameter("filter") != null || 
        req.getParameter("filter".toUpperCase())!= null) {
      // Unlike the list parameters, the filter is not split on commas, so an XML filter that
      // contains commas stays whole. It is written into the request verbatim later.
      filterList.add(req.getParameter("filter"));
      if(filterList.get(0) == null)
        filterList.set(0, req.getParameter("filter".toUpperCase()));
    }

    if (req.getParameter("bbox") != null || 
        req.getParameter("bbox".toUpperCase())!= null) {
      // Kept as one string here; createXMLRequest splits it into coordinates.
      bboxList.add(req.getParameter("bbox"));
      if(bboxList.get(0) == null)
        bboxList.set(0, req.getParameter("bbox".toUpperCase()));
    }

    if (req.getParameter("propertyname") != null || 
        req.getParameter("propertyname".toUpperCase())!= null) {
      String tmp = req.getParameter("propertyname");
      if(tmp == null) {
        tmp = req.getParameter("propertyname".toUpperCase());
      }        
      logger.finest("propertyname: "  + tmp);
      // Each resulting entry may carry a path such as "Roads/name"; createXMLRequest strips
      // everything up to the first slash.
      if (tmp.indexOf(",") > -1) {
        StringTokenizer st = 
          new StringTokenizer(tmp, ",");
        while (st.hasMoreTokens())
          propertyNameList.add(st.nextToken());
      } else
        propertyNameList.add(tmp);
    }

    if (req.getParameter("sortby") != null || 
        req.getParameter("sortby".toUpperCase())!= null) {
      String tmp = req.getParameter("sortby");
      if(tmp == null) {
        tmp = req.getParameter("sortby".toUpperCase());
      }        
      logger.finest("sortby: "  + tmp);
      // Only commas split entries, so "height D,name" gives the entries "height D" and "name". The
      // space-separated order letter is parsed later.
      if (tmp.indexOf(",") > -1) {
        StringTokenizer st = 
          new StringTokenizer(tmp, ",");
        while (st.hasMoreTokens())
          sortList.add(st.nextToken());
      } else
        sortList.add(tmp);
    }

    if (req.getParameter("srsName") != null || 
        req.getParameter("srsName".toUpperCase())!= null) {
      srsNameP = req.getParameter("srsName");
      if(srsNameP == null) {
        srsNameP = req.getParameter("srsName".toUpperCase());
      }        
    }

    if (req.getParameter("featureVersion") != null || 
        req.getParameter("featureVersion".toUpperCase())!= null) {
      // Read and handed to both builders along with the other parameters.
      featureVersionP = req.getParameter("featureVersion");
      if(featureVersionP == null) {
        featureVersionP = req.getParameter("featureVersion".toUpperCase());
      }        
    }

    // Each type name takes two slots, so ftList.size() > 2 means at least two names. For example,
    // typename=A,B gives size 4 and goes to the multi-query builder. So does featureid=f1,f2, even
    // with a single type name.
    XMLElement root;

    // several type names or feature ids: one query per type name
    if(ftList.size() > 2 || featureIDList.size() > 1) 
      root = 
        createXMLRequestMT(conn, _namespacesUpperCaseSb, featureIDList, 
                         ftList, outputFormatP, 
                         filterList, bboxList, propertyNameList, 
                         sortList, srsNameP, featureVersionP,
                         serviceParam,versionParam,ocm);
    // at most one type name and one feature id: a single query
    else
      root = 
        createXMLRequest(conn, _namespacesUpperCaseSb, featureIDList, 
                         ftList, outputFormatP, 
                         filterList, bboxList, propertyNameList, 
                         sortList, srsNameP, featureVersionP,
                         serviceParam,versionParam,ocm);

    // The same connection is passed for both connection arguments. Caching, logging statements and
    // the log template are passed through unchanged.
    Element outRoot = 
    WFSProcessor.processWFSRequest(root, 
                                   conn, conn,
                                   ocm, getResLogStmt, processLogStmt, 
                                   processLogTemplate);

    // The caller receives the whole document that holds the response element, not only that
    // element.
    XMLDocument _xmlDoc = (XMLDocument)outRoot.getOwnerDocument();

    return _xmlDoc;
  }

  /**
   * Finds which registered feature types own the given feature ids when no typename was sent. For
   * each type of the version, it looks up the type id, then the type's table and gml:id column
   * from the cache, reads every gml:id value in that table and records a (type name, id) pair for
   * each requested id found there. The match count is not reset per type. When it reaches the
   * number of requested ids, the pairs collected so far are returned at once; otherwise all pairs
   * found, possibly none, are returned after the last type.
   */
  private static ArrayList 
  crossCheckFeatureTypeNameVsFeatureIds(Connection conn, 
                                        CacheManager ocm, 
                                        String versionParam,
                                        ArrayList featureIDList) 
    throws javax.servlet.ServletException, IOException, java.sql.SQLException, OWSException, Exception {
    int ftCount = 0;
    ArrayList retList = new ArrayList();

    String sqlNestedFtName = null;
    int foundFTVersionCount = 0;
    ArrayList ftNameList =  new ArrayList();

    String nameSpaceURL = null;

    // Yields one row per feature type of the requested WFS version: namespace URL, namespace
    // prefix, and the wfs:Name text that XMLQuery extracts from the stored FEATUREDESC XML.
    String _sql = 
      "select t.NAMESPACEURL, t.NAMESPACEPREFIX, " +
      "XMLCast(XMLQuery" + 
      "('declare namespace wfs=" + "\"" + 
      "http://www.opengis.net/wfs" + "\"" + ";" + 
      " for $i in " + "/wfs:FeatureType" + " return $i/wfs:Name/text()" + 
      "'" + " PASSING t.FEATUREDESC RETURNING CONTENT)" +
      "as VARCHAR2(4000)) " +
      "from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";

    String _sqlShortVersion = _sql;
    OraclePreparedStatement _pstmt = null;
    OracleResultSet _rs = null;

    try {
      _sql = _sqlShortVersion;
      _pstmt = (OraclePreparedStatement)conn.prepareStatement(_sql);
      _pstmt.setString(1, versionParam);

      _rs = (OracleResultSet)_pstmt.executeQuery();
      while (_rs.next()) {
          if(nameSpaceURL == null)
            nameSpaceURL = "xmlns(" + _rs.getString(2)  + "=" + 
                           _rs.getString(1) + ")";
          // Column 3 is the type name as registered, possibly prefixed, such as "ns:Roads".
          ftNameList.add(_rs.getString(3));
      }
    } finally {
      if (_rs != null)
        _rs.close();
      if (_pstmt != null)
        _pstmt.close();

      // Placed in finally, so it runs with the prepared SQL text whether or not the query
      // succeeded.
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, _sql,true);
    }

    int foundAll = 0;
    for(int i = 0; i < ftNameList.size(); i++) {
      String ftName  = (String)ftNameList.get(i);
      String parsedLastFTName = null;
      String tmpOrigFtName = ftName;
      // get feature type id
      String fullQualifiedFtName = null;
      String tmpFtName = tmpOrigFtName;
      // Strips any prefix, so "ns:Roads" becomes "Roads". A name without a colon is kept whole,
      // because indexOf returns -1 and substring starts at 0.
      String ftn =  tmpFtName.substring(tmpFtName.indexOf(":") + 1);
      int posColon1 = -1;
      String name = ftn;
      //Get the WFS Feature Type Id for this feature type
      int _featureTypeId = -1;
      try {
        // The lookup uses the unprefixed name; the qualified name is then recovered through the
        // cache's id-to-name map.
        _pstmt = (OraclePreparedStatement)conn.prepareStatement("SELECT featuretypeid from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?");
        _pstmt.setString(1, name);
        _rs = (OracleResultSet)_pstmt.executeQuery();
        while (_rs.next()) {
          // A null id aborts the whole search with InvalidParameterValueException instead of
          // skipping this type.
          if (_rs.getNUMBER(1) == null) {
            posColon1 = -1;
            throw new InvalidParameterValueException("Invalid feature type id " + "provided", "FeatureTypeId", "WFSServlet.doGet", null);
          } else {
            _featureTypeId = _rs.getNUMBER(1).intValue();
            logger.finest("featureTypeId found: "  +
                          _featureTypeId);
            // If several rows match the name, the last row's id and name are the ones kept.
            fullQualifiedFtName = 
              (String)ocm.getFtIdNameMap().get(new Integer(_featureTypeId));

          logger.finest("fullQualifiedFtName for the found featureTypeId : " +
                        fullQualifiedFtName);

          }
        }
      } finally {
        if (_rs != null)
          _rs.close();
        if (_pstmt != null)
          _pstmt.close();
      }

      // get the table name
      String _rname = 
        Util.checkSQLName(ocm.
        getFeatureTableName(fullQualifiedFtName), 
        CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

      // get all the attribute properties, then find the index of the
      // attribute named gml:id to know its column name
      ArrayList columnNames = new ArrayList();
      ArrayList attrNames =  new ArrayList();
      // Each entry is a Hashtable describing one attribute. Column and attribute names are
      // collected in parallel lists, so index i in one matches index i in the other.
      ArrayList fTList = (ArrayList)ocm.getFeatureTypeAttrs().get(fullQualifiedFtName);
      if (fTList != null && fTList.size() > 0) {
         for (int j = 0; j < fTList.size(); j++) {
            Hashtable autoattr =  (Hashtable)fTList.get(j);
            columnNames.add((String)autoattr.get(CacheConstants.COLUMNNAME));
            attrNames.add((String)autoattr.get(CacheConstants.ATTRNAME));
         }
      }

      boolean foundGMLEncode = false;
      int gmlIdIndex = -1;
      // Loop : Get the index for gml:id
      for(int gi = 0; gi < attrNames.size(); gi++) {
        // The match ignores case, and the first attribute named gml:id is used.
        String attr = (String)attrNames.get(gi);
        if(attr.equalsIgnoreCase("gml:id")) {
          foundGMLEncode = true;
          gmlIdIndex = gi;
          break;
        }
      }
      // One type without attributes or without a gml:id attribute aborts the whole search, even if
      // a later type would have matched the ids.
      if(columnNames.size() == 0 || !foundGMLEncode)
        throw new InvalidParameterValueException("There needs to be a gml:id value for the featureType instance and a corresponding column in the featureType table.", "gml:id", "WFSServlet.doGet", null);
        
      ArrayList gmlIdValueList = new ArrayList();
      int temp = -1;
      // Do a query against the feature table target and get the gml:id vals 
      try {
        // Both the column name and the table name come from the cache, not from request
        // parameters.
        sqlNestedFtName =
          "SELECT " + 
          (String)columnNames.get(gmlIdIndex) +
          " from  " +
          _rname; 
        _pstmt = 
            (OraclePreparedStatement)conn.prepareStatement(sqlNestedFtName);

        _rs = (OracleResultSet)_pstmt.executeQuery();
        while (_rs.next()) {
          // Rows with a null gml:id are skipped, so they can never match a requested id.
          if (_rs.getString(1) == null)
            continue;
          else
            gmlIdValueList.add(_rs.getString(1));
        }
      } finally {
        if (_rs != null)
          _rs.close();
        if (_pstmt != null)
          _pstmt.close();
      }

      // Last, for every single featureid given in the featureID filter,
      // check if it really exists in the target table's gml:id column
      
      //-- Loop: for given featureID list
      for(int fi = 0; fi < featureIDList.size(); fi++) { 
        // contains uses equals, so a match must be exact and is case-sensitive. For ids f1,f2 with
        // f1 in type A's table and f2 in type B's, retList is [A,f1] after A and [A,f1,B,f2] after
        // B, when ftCount reaches 2.
        String fId = (String)featureIDList.get(fi);
        if(gmlIdValueList.contains(fId)) {
          ftCount++;

          // All found case
          if(ftCount == featureIDList.size()) {
            foundAll = 1;
          }
          retList.add(ftNameList.get(i));
          retList.add(fId);
        }
      }
      // This is the early exit once the running count equals the number of requested ids. Matches
      // from earlier types count toward that total.
      if(foundAll > 0)
        return retList;
    } // FT list check loop end
    // Reached when not every id matched. Any partial pairs are still returned, and an empty list
    // makes the caller fall back to every registered type.
    return retList;
  }

  /**
   * Builds the GetFeature XML text for one Query using only the first type name in ftList, parses
   * it, adds an xsi schemaLocation attribute to the root and returns that root. Feature ids,
   * filter and bbox are mutually exclusive: each is written only when the other two are absent, so
   * a request with two of them gets a Query with no filter. Returns null when the text fails to
   * parse.
   */
  private static XMLElement 
  createXMLRequest(Connection conn, String _namespacesUpperCaseSb, 
                   ArrayList featureIDList, ArrayList ftList, 
                   String outputFormatP, 
                   ArrayList filterList, ArrayList bboxList, 
                   ArrayList propertyNameList, ArrayList sortList,
                   String srsNameP, String featureVersionP, 
                   String serviceP, String versionP,
                   CacheManager ocm) 
    throws ServletException, IOException,
    java.sql.SQLException, Exception {

    // check out what exits in the params
    boolean bFeatureIdExist = false;
    boolean bFilterExist = false;
    boolean bBboxExist = false;

    if (featureIDList.size() > 0)
      bFeatureIdExist = true;
    if (filterList.size() > 0)
      bFilterExist = true;
    if (bboxList.size() > 0)
      bBboxExist = true;

    boolean bAllFeatureTypeParamMissing = false;

    // cross check everything. complete or die:))
    if(ftList.size() == 0) 
      bAllFeatureTypeParamMissing = true;
    // With no typename but with feature ids, the owning types are looked up, and ftList is
    // replaced by the pairs that lookup returns.
    if (bAllFeatureTypeParamMissing && bFeatureIdExist) { // try to pick
      ftList = 
          crossCheckFeatureTypeNameVsFeatureIds(conn, ocm, versionP, 
                                                featureIDList);
    }

    boolean bFTCheckFailed = false;
    // True when neither typename nor the id lookup produced a type. The registry query below then
    // adds every type of the version.
    if(ftList.size() == 0)
      bFTCheckFailed = true;

    if(ftList.size() > 0) 
      logger.finest("ftname: " + ftList.get(0));

    // Construct request xml string for get 1.1
    StringBuffer origReqElems = new StringBuffer();
    // The service and version values are placed into the attributes exactly as received.
    origReqElems.
    append("<?xml version=" + "\"" +
           "1.0" + "\"" + " encoding = " + "\"" + "UTF-8" + "\"" + "?>\n" +
           "<wfs:GetFeature \n" + "  service=" + "\"" + serviceP + "\"" + 
           "\n" + 
           "  version=" + "\"" + versionP + "\"" + "\n");

    /*
     * USe the outputFormat param or use defaul
     */     
    if(outputFormatP != null)    
      origReqElems.
    append("  outputFormat=\"" + outputFormatP + "\"\n");
    /*
    * Hardwire for now
    */     
    else
      origReqElems.
    append("  outputFormat=\"text/xml; subtype=gml/3.1.1\"\n");

    origReqElems.
    append("  xmlns:wfs=\"http://www.opengis.net/wfs\"\n" +
           "  xmlns:ogc=\"http://www.opengis.net/ogc\"\n" +
           "  xmlns:gml=\"http://www.opengis.net/gml\"\n");

    // no namespace or no type name given: take the missing ones from the
    // registered feature types
    if(_namespacesUpperCaseSb == null || bFTCheckFailed) {
      String sqlNestedFtName =  null;
      OraclePreparedStatement _pstmt = null;
      OracleResultSet _rs = null;

      try {
        sqlNestedFtName = 
          "select t.NAMESPACEURL, t.NAMESPACEPREFIX, " +
          "XMLCast(XMLQuery" + 
          "('declare namespace wfs=" + "\"" + 
          "http://www.opengis.net/wfs" + "\"" + ";" + 
          " for $i in " + "/wfs:FeatureType" + " return $i/wfs:Name/text()" + 
          "'" + " PASSING t.FEATUREDESC RETURNING CONTENT)" +
          "as VARCHAR2(4000)) " +
          "from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";


        _pstmt = 
            (OraclePreparedStatement)conn.prepareStatement(sqlNestedFtName);
        _pstmt.setString(1, versionP);
        logger.finest("Get KVP GetFeature request does not have namespace in its parameters. DB Command: " + sqlNestedFtName);

        _rs = (OracleResultSet)_pstmt.executeQuery();
        // Only the first row supplies the xmlns(prefix=url) string. When the type lookup failed,
        // every row's type name is appended as a pair with an empty id.
        while (_rs.next()) {
          if(_namespacesUpperCaseSb == null)
            _namespacesUpperCaseSb = "xmlns(" + _rs.getString(2)  + "=" + 
                                     _rs.getString(1) + ")";
          if(bFTCheckFailed) { // tried and failed?
            ftList.add(_rs.getString(3));
            ftList.add("");
          }
        }
      } finally {
        if (_rs != null)
          _rs.close();
        if (_pstmt != null)
          _pstmt.close();
            
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlNestedFtName, true);
      }
    }// namespace or type name missing case ends.
    // If no type was found even in the registry, ftList is still empty here and get(0) throws
    // IndexOutOfBoundsException.
    String tmp = (String)ftList.get(0);
    String fn =  tmp.substring(tmp.indexOf(":") + 1);
    // a name without prefix is taken in the namespace as the default one
    String pn = tmp.substring(0, Math.max(tmp.indexOf(":"), 0));
    // Takes the text between the first '=' and the last character, so "xmlns(ns=U)" yields "U".
    // This relies on the string containing '=' and ending with one closing character.
    String nameSpaceURL = 
    _namespacesUpperCaseSb.substring(_namespacesUpperCaseSb.indexOf("=") + 1, _namespacesUpperCaseSb.length() - 1);
    logger.finest("nameSpaceURL:" +  nameSpaceURL);

    // Declares the type's prefix, or the default namespace when it has none, as that URL.
    // "ns:Roads" gives xmlns:ns, and plain "Roads" gives xmlns.
    origReqElems.append("  xmlns" + (pn.length() > 0 ? ":" + pn : "") + "=\"" + nameSpaceURL + "\"" + 
                            ">\n");
    if(ftList.size() > 0)
      origReqElems.append("  <wfs:Query typeName=\"" + ftList.get(0) + "\"");

    // Closes the Query start tag either way. The same srsName is reused on the bbox Envelope
    // below.
    if(srsNameP != null)
      origReqElems.append("  srsName=\"" + srsNameP + "\">\n");
    else
      origReqElems.append(">\n");
         
    // for filter, propertyname, sortby iterate to print
    if(propertyNameList.size() > 0) {
      for(int p = 0; p < propertyNameList.size(); p++) {
        String propName = (String)propertyNameList.get(p);
        // Drops everything up to the first '/', so "Roads/name" becomes "name". A "*" emits no
        // PropertyName element.
        String pName = propName.substring(propName.indexOf("/") + 1);
          if(!pName.equals("*"))
            origReqElems.append("    <wfs:PropertyName>" + pName + 
                                "</wfs:PropertyName>\n");
        }
    }

    // create filter element based on given params

    // featureid filter
    if(featureIDList.size() > 0 && !bFilterExist && !bBboxExist) {
      // All ids go into one Filter, with one GmlObjectId element per id.
      origReqElems.append("    <ogc:Filter>\n");
      for(int p = 0; p < featureIDList.size(); p++){
          String fid = (String)featureIDList.get(p);
          origReqElems.
          append("      <ogc:GmlObjectId gml:id=\"" + fid + "\"" +"/>\n");
      }
      origReqElems.append("    </ogc:Filter>\n");
    }

    // filter given as is
    if (filterList.size() > 0 && !bFeatureIdExist && !bBboxExist) {
      // The filter text is inserted unchanged. It must be well-formed XML using the declared
      // prefixes, or the parse below fails and null is returned.
      for(int p = 0; p < filterList.size(); p++) {
        String filter = (String)filterList.get(p);
        origReqElems.append("    " + filter + "\n");
      }
    }

    // create BBOX filter if bbox param given
    if(bboxList.size() > 0 && !bFeatureIdExist && !bFilterExist) {
      origReqElems.append("    <ogc:Filter>\n      <ogc:BBOX>\n        <gml:Envelope");

     if(srsNameP != null)
       origReqElems.append("  srsName=\"" + srsNameP + "\">\n");
     else
       origReqElems.append(">\n");

     // "1,2,3,4" splits into four values: the first half forms lowerCorner "1 2" and the second
     // half forms upperCorner "3 4". With an odd count the extra value goes to the upper corner,
     // so five values give two lower and three upper.
     String coordsStr = (String)bboxList.get(0);
     ArrayList coordsList = new ArrayList();
     logger.finest("coordsStr: " + coordsList);
      if (coordsStr.indexOf(",") > -1) {
        StringTokenizer st = 
          new StringTokenizer(coordsStr, ",");
        while (st.hasMoreTokens())
          coordsList.add(st.nextToken());
      } else
        coordsList.add(coordsStr);
      // lower corner: first half of the coordinates
      origReqElems.append("          <gml:lowerCorner>");
      for(int k = 0; k < (coordsList.size() / 2); k++) {
        // The last value of each corner is appended without a trailing space.
        if(k == (coordsList.size() / 2) - 1)
          origReqElems.append(coordsList.get(k));
        else
          origReqElems.append(coordsList.get(k) + " ");
      }
      origReqElems.append("</gml:lowerCorner>\n");
      // upper corner
      origReqElems.append("          <gml:upperCorner>");
      for(int m = (coordsList.size() / 2); m < coordsList.size(); m++) {
        if(m == coordsList.size() - 1)
          origReqElems.append(coordsList.get(m));
        else
          origReqElems.append(coordsList.get(m) + " ");
      }
      origReqElems.append("</gml:upperCorner>\n");
          
      origReqElems.append("        </gml:Envelope>\n" +
                          "      </ogc:BBOX>\n" +
                          "    </ogc:Filter>\n");
    }
    //created bbox element

    // sort list if given
    if (sortList.size() > 0) { 
      for(int s = 0; s < sortList.size(); s++) {
        String propName = (String)sortList.get(s);
        String sortPropName = null;
        String sortPropOrder = null;
        // Only the first space separates the name from the order. "height D" gives height and
        // DESC, and "height" alone gives ASC. Any other order text, such as "ASC", passes through
        // unchanged.
        if(propName.indexOf(" ") > -1) {
          sortPropName  = propName.substring(0, propName.indexOf(" "));
          sortPropOrder = propName.substring(propName.indexOf(" ") + 1);
        } else {
          sortPropName = propName.substring(0, propName.length());
          sortPropOrder = "A";
        }
        if(sortPropOrder.equals("A"))
          sortPropOrder="ASC";
        else if(sortPropOrder.equals("D"))
          sortPropOrder="DESC";

    // Each sort entry gets its own SortBy element rather than a SortProperty inside a shared
    // SortBy.
    origReqElems.append("    <ogc:SortBy>\n"  + 
                        "      <ogc:SortProperty>\n" +
                        "        <ogc:PropertyName>" + 
                        sortPropName + "</ogc:PropertyName>\n" +
                        "        <ogc:SortOrder>" + sortPropOrder + 
                        "</ogc:SortOrder>\n" +
                        "      </ogc:SortProperty>\n" + 
                        "    </ogc:SortBy>\n");
    }
    }
    //created sortby

    origReqElems.append("  </wfs:Query>\n");

    // now finally end the request
    origReqElems.append("</wfs:GetFeature>");

    String request = origReqElems.toString();
    logger.finest("request: "  +  request);

    // parse the requst xml string to dom
    XMLDocument xmldoc = null;
    XMLElement root = null;
    DOMParser parser = new DOMParser();
    Reader r = null;
    try {
      r = new StringReader(request);
      // Parser errors are printed to standard error as well as surfacing as the exception caught
      // below.
      parser.setErrorStream(System.err);
      // non-validating
      parser.setValidationMode(0);
      // Whitespace between elements is dropped, so the indentation in the generated text does not
      // become text nodes.
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(r);
      xmldoc = parser.getDocument();
      // This root is the element that receives the schemaLocation attribute and is returned to the
      // caller.
      root = (XMLElement)SdoWsXmlServlet.getFirstRealChildNode(xmldoc);

      /*
       * Add Schema Location attribute to the begining of the parsed document
       */
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
                          CacheConstants.XSI +
                          WFSConstants.SCHEMALOCATION,
                          "http://www.opengis.net/wfs xsds/wfs/1.1.0/wfs.xsd");
    } catch (Exception e) {
      // Any parse or setup failure is logged and printed, and the method returns null instead of
      // throwing.
      logger.debug("error " + e.getMessage());
      e.printStackTrace();
      return null;
    } finally {
      try {
        // Closing runs in finally, and any exception from close is ignored.
        r.close();
      } catch (Exception ee) {
      }
    }

    return root;
  }

  /**
   * Builds a GetFeature request with one Query per (type name, feature id) pair in ftList, each
   * optionally limited by a GmlObjectId filter. Unlike createXMLRequest, it writes no
   * PropertyName, raw filter, bbox or SortBy elements. Type lookup, the header, namespace
   * handling, parsing and null on parse failure follow the same steps as createXMLRequest.
   */
  private static XMLElement 
  createXMLRequestMT(Connection conn, String _namespacesUpperCaseSb, 
                     ArrayList featureIDList, 
                     ArrayList ftList, 
                     String outputFormatP, 
                   ArrayList filterList, ArrayList bboxList, 
        ArrayList propertyNameList, ArrayList sortList,
                     String srsNameP, String featureVersionP, 
                     String serviceP, String versionP,
                   CacheManager ocm)
  throws ServletException, IOException,
  java.sql.SQLException, Exception {

    // check out what exits in the params
    boolean bFeatureIdExist = false;
    boolean bFilterExist = false;
    boolean bBboxExist = false;

    if (featureIDList.size() > 0)
      bFeatureIdExist = true;
    if (filterList.size() > 0)
      bFilterExist = true;
    if (bboxList.size() > 0)
      bBboxExist = true;

    boolean bAllFeatureTypeParamMissing = false;

    // cross check everything. complete or die:))
    if(ftList.size() == 0) 
      bAllFeatureTypeParamMissing = true;
    // After this lookup, each pair carries the id that was found in that type's table.
    if (bAllFeatureTypeParamMissing && bFeatureIdExist) { // try to pick
      ftList = 
          crossCheckFeatureTypeNameVsFeatureIds(conn, ocm, versionP, 
                                                featureIDList);
    }

    boolean bFTCheckFailed = false;
    if(ftList.size() == 0)
      bFTCheckFailed = true;

    // Construct request xml string for get 1.1
    StringBuffer origReqElems = new StringBuffer();
    origReqElems.
    append("<?xml version=" + "\"" +
           "1.0" + "\"" + " encoding = " + "\"" + "UTF-8" + "\"" + "?>\n" +
           "<wfs:GetFeature \n" + "  service=" + "\"" + serviceP + "\"" + 
           "\n" + 
           "  version=" + "\"" + versionP + "\"" + "\n");

    /*
     * USe the outputFormat param or use defaul
     */     
    if(outputFormatP != null)    
      origReqElems.
    append("  outputFormat=\"" + outputFormatP + "\"\n");
    /*
    * Hardwire for now
    */     
    else
      origReqElems.
    append("  outputFormat=\"text/xml; subtype=gml/3.1.1\"\n");

    origReqElems.
    append("  xmlns:wfs=\"http://www.opengis.net/wfs\"\n" +
           "  xmlns:ogc=\"http://www.opengis.net/ogc\"\n" +
           "  xmlns:gml=\"http://www.opengis.net/gml\"\n");

    // no namespace or no type name given: take the missing ones from the
    // registered feature types
    if(_namespacesUpperCaseSb == null || bFTCheckFailed) {
      String sqlNestedFtName =  null;
      OraclePreparedStatement _pstmt = null;
      OracleResultSet _rs = null;

      try {
        sqlNestedFtName = 
          "select t.NAMESPACEURL, t.NAMESPACEPREFIX, " +
          "XMLCast(XMLQuery" + 
          "('declare namespace wfs=" + "\"" + 
          "http://www.opengis.net/wfs" + "\"" + ";" + 
          " for $i in " + "/wfs:FeatureType" + " return $i/wfs:Name/text()" + 
          "'" + " PASSING t.FEATUREDESC RETURNING CONTENT)" +
          "as VARCHAR2(4000)) " +
          "from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";


        _pstmt = 
            (OraclePreparedStatement)conn.prepareStatement(sqlNestedFtName);
        _pstmt.setString(1, versionP);
        logger.finest("Get KVP GetFeature request does not have namespace in its parameters. DB Command: " + sqlNestedFtName);

        _rs = (OracleResultSet)_pstmt.executeQuery();
        while (_rs.next()) {
          if(_namespacesUpperCaseSb == null)
            _namespacesUpperCaseSb = "xmlns(" + _rs.getString(2)  + "=" + 
                                     _rs.getString(1) + ")";
          if(bFTCheckFailed) { // tried and failed?
            // Registry types are added with an empty id, so each of their Queries lists every
            // requested id.
            ftList.add(_rs.getString(3));
            ftList.add("");
          }
        }
      } finally {
        if (_rs != null)
          _rs.close();
        if (_pstmt != null)
          _pstmt.close();
            
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlNestedFtName, true);
      }
    }// namespace or type name missing case ends.
    // Only the first pair's prefix is declared, bound to the single namespace URL. Type names with
    // other prefixes get no declaration here.
    String tmp = (String)ftList.get(0);
    String fn =  tmp.substring(tmp.indexOf(":") + 1);
    // a name without prefix is taken in the namespace as the default one
    String pn = tmp.substring(0, Math.max(tmp.indexOf(":"), 0));
    String nameSpaceURL = 
    _namespacesUpperCaseSb.substring(_namespacesUpperCaseSb.indexOf("=") + 1, _namespacesUpperCaseSb.length() - 1);
    logger.finest("nameSpaceURL:" +  nameSpaceURL);

    origReqElems.append("  xmlns" + (pn.length() > 0 ? ":" + pn : "") + "=\"" + nameSpaceURL + "\"" + 
                            ">\n");
    // ftList holds pairs of type name and feature id
    for(int f = 0; f < (ftList.size() / 2); f++) {

      // Pair f sits at indexes 2f (name) and 2f+1 (id). For example, [A,f1,B,f2] yields two
      // Queries, A then B.
      origReqElems.append("  <wfs:Query typeName=\"" + ftList.get(2 * f) 
                          + "\"");

      if(srsNameP != null)
        origReqElems.append("  srsName=\"" + srsNameP + "\">\n");
      else
        origReqElems.append(">\n");

      // featureid filter: the id paired with the type, or every given id
      // when the type was named
      if(featureIDList.size() > 0 && !bFilterExist && !bBboxExist) {
        origReqElems.append("    <ogc:Filter>\n");
        // A bound id writes only that id, while "" writes every requested id. For [A,f1,B,f2],
        // Query A gets f1 and Query B gets f2. For typename=A,B with featureid=f1, each Query
        // lists f1.
        String fid = (String)ftList.get(2 * f + 1);
        for(int p = 0; p < featureIDList.size(); p++) {
          if(fid.equals("") || fid.equals(featureIDList.get(p)))
            origReqElems.
              append("      <ogc:GmlObjectId gml:id=\"" + featureIDList.get(p) + "\"" +
                     "/>\n");
        }
        origReqElems.append("    </ogc:Filter>\n");
      }
  
      origReqElems.append("  </wfs:Query>\n");
    }
    // now finally end the request
    origReqElems.append("</wfs:GetFeature>");

    String request = origReqElems.toString();
    logger.finest("request: "  +  request);

    // parse the requst xml string to dom
    XMLDocument xmldoc = null;
    XMLElement root = null;
    DOMParser parser = new DOMParser();
    Reader r = null;
    try {
      r = new StringReader(request);
      parser.setErrorStream(System.err);
      // non-validating
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(r);
      xmldoc = parser.getDocument();
      root = (XMLElement)SdoWsXmlServlet.getFirstRealChildNode(xmldoc);

      /*
       * Add Schema Location attribute to the begining of the parsed document
       */
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
                          CacheConstants.XSI +
                          WFSConstants.SCHEMALOCATION,
                          "http://www.opengis.net/wfs xsds/wfs/1.1.0/wfs.xsd");
    } catch (Exception e) {
      logger.debug("error " + e.getMessage());
      e.printStackTrace();
      return null;
    } finally {
      try {
        r.close();
      } catch (Exception ee) {
      }
    }
    return root;
  }
  
  /**
   * An explicit outputFormat is used as the content type as given. Without one, version 1.0.0 maps
   * to the GML 2.1.2 type, 1.1.0 maps to GML 3.1.1, and any other version leaves the content type
   * unset. versionParam must be non-null when outputFormat is absent, because equals is called on
   * it.
   */
  private static void setResponseContentType(HttpServletResponse resp, 
                                             String outputFormatP,
                                             String versionParam) {
    if(outputFormatP == null) {
        if(versionParam.equals("1.0.0"))
            resp.setContentType("text/xml; subtype=gml/2.1.2");
        if(versionParam.equals("1.1.0"))
            resp.setContentType("text/xml; subtype=gml/3.1.1");
    } else  {
      resp.setContentType(outputFormatP);
    }
  }
}
