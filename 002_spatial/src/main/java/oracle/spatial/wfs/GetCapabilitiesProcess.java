/*
 * Builds the WFS GetCapabilities response document. execute casts the wrapped request, hands it to
 * generateGetCapabilitiesRoot, and stores the filled response on the WFSResult.
 * generateGetCapabilitiesRoot rejects an empty feature-type cache, negotiates the version, and
 * checks a client updatesequence against a value derived from the database. It then calls
 * computeWFSCapabilities, which loads the capabilities template from MDSYS.WFS_CapabilitiesInfo$
 * or from the cache and passes it to the version-specific template filler. For 1.1.0 that method
 * also trims sections according to the updatesequence or the requested sections list.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements GetCapabilities request as per the OGC WFS standard.
 */
public class GetCapabilitiesProcess {

  /**
   * Request wrapper; supplies the GetCapabilitiesRequest, cache manager, base URIs, updatesequence
   * and sections that execute uses.
   */
  protected WFSRequest input ;
  /**
   * Connection used for the template and updatesequence queries; nothing in this class closes it.
   */
  protected Connection conn ;
  /**
   * Receives the response object once execute has finished building it.
   */
  protected WFSResult wfsResult;
  
  /**
   * The logger.
   */
  static Logger logger = Logger.getLogger(
      GetCapabilitiesProcess.class.getName());

  public GetCapabilitiesProcess(WFSRequest input,Connection conn,WFSResult wfsResult) throws
    WFSException 
  {
    this.input = input ;
    this.conn = conn ;
    this.wfsResult = wfsResult;
  }

  /**
   * Executes GetCapabilities request as per the OGC WFS 
   * standard.
   */
  public void execute() throws SQLException,
                              XSLException,
                              RuntimeException,
                              WFSException,
                              Exception
   {
    // The cast assumes the wrapper carries a GetCapabilitiesRequest; any other request type raises
    // ClassCastException here.
    GetCapabilitiesRequest getCapabilitiesRequest = (GetCapabilitiesRequest)input.getRequest() ;
    GetCapabilitiesResponse getCapabilitiesResponse = new GetCapabilitiesResponse();
    generateGetCapabilitiesRoot(conn,
                                getCapabilitiesRequest,
                                getCapabilitiesResponse,
                                input.getCacheManager(),
                                input ) ;      
     // The result is filled only after generateGetCapabilitiesRoot has set the response's
     // document, so an exception thrown there leaves the result untouched.
     wfsResult.setType(3);
     wfsResult.setResult(getCapabilitiesResponse);
           
  }
  
  /**
   * Generates GetCapabilities response as per the OGC WFS 
   * standard.
   */
  protected static void generateGetCapabilitiesRoot(Connection conn,
                                              GetCapabilitiesRequest getCapabilitiesRequest,
                                              GetCapabilitiesResponse getCapabilitiesResponse,
                                              CacheManager cacheMgr,
                                              WFSRequest inp) throws
                                              SQLException,
                                              XSLException,
                                              IOException,                             
                                              WFSException,
                                              Exception
  {
    // With no cached feature types there is nothing to advertise, so the request is rejected with
    // WFS-1041 before version negotiation or any database access.
    if(cacheMgr.getFeatureTypeTable().size() == 0)
     {
      WFSProcessor.throwWFSException(inp,"WFS-1041",null); 
      return;
     }
    
    /*
     * Do version negotiation.
     */   
    String version = VersionNegotiation.negotiateVersion(conn, 
                                                  getCapabilitiesRequest,
                                                  getCapabilitiesResponse, 
                                                  cacheMgr,
                                                  inp);
    /*
     * Save the negotiated version on the request.
     */
    inp.setVersion(version);
    String updatesequence = "";
    Long serverupdatesequence = null;
    // The updatesequence check below applies only to versions other than 1.0.0, and only when the
    // client sent a non-empty value.
    updatesequence = inp.getUpdatesequence();
    
    ArrayList sections = inp.getSections(); 
    if (!version.equals("1.0.0") && updatesequence != null && !updatesequence.equals(""))
    {
       // The digits-only check precedes Long.valueOf, so a value such as "12a" is reported as
       // WFS-1058 instead of failing during parsing.
       if(!WFSUtil.containingOnlyNumbers(updatesequence))
       	WFSProcessor.throwWFSException(inp,"WFS-1058", null);
       serverupdatesequence = getUpdateSequenceFromServer(conn);
       // A client value ahead of the server's is rejected with WFS-1057; for example, 500 against
       // a server value of 400. Equal or lower values proceed.
       if(Long.valueOf(updatesequence) > serverupdatesequence) 
       {
        logger.finest("INVALID UPDATESEQUENCE PARAMETER IN GETCAPABILITIES POST REQUEST") ;
        WFSProcessor.throwWFSException(inp, 
          "WFS-1057", null) ;
       }
    }  
    // Passes the raw updatesequence and sections on; for 1.1.0, computeWFSCapabilities decides
    // which of the two trims the document.
    getCapabilitiesResponse.setXMLDocument(
        computeWFSCapabilities (conn, inp.getGetBaseURI(),
                                inp.getPostBaseURI(),
                                version, cacheMgr,updatesequence,sections));
  }

  /*
   * UTILITY METHODS.
   */

  /*
   * Reads CapabilitiesInfo.CAPABILITIESINFOTMPL from the DB, parses it,
   * augments it, returns a result for that version.
   */
  public static XMLDocument computeWFSCapabilities
  (Connection conn,
   String version,
   CacheManager cacheMgr)
  throws SQLException,XSLException, IOException,
  Exception  
  {
    // Delegates with null base URIs, so the version-specific filler leaves the template's service
    // and DCP URLs as they are.
    return ( computeWFSCapabilities(conn,
      null,
      null,
      version,
      cacheMgr));

  }

  
  /*
   * Reads CapabilitiesInfo.CAPABILITIESINFOTMPL from the DB, parses it,
   * augments it, returns a result for that version.
   */
  public static XMLDocument computeWFSCapabilities
  (Connection conn,
   String getBaseURI,
   String postBaseURI,
   String version,
   CacheManager cacheMgr)
  throws SQLException,XSLException, IOException,
  Exception  
  {
    try {
      // Passing null updatesequence and sections yields the full, untrimmed document.
      return(computeWFSCapabilities(conn, 
                               getBaseURI,
                               postBaseURI,
                               version,
                               cacheMgr,
                               null,
                               null));
      
    } catch(SQLException se) {
      throw se;
    } catch (XSLException xsle) {
      throw xsle;
    } catch (IOException ioe) {
      throw ioe;
    } catch(Exception e) {
      throw e;

    }
  }
  
  /*
   * Reads CapabilitiesInfo.CAPABILITIESINFOTMPL from the DB, parses it,
   * augments it, returns a result for that version.
   */
  public static XMLDocument computeWFSCapabilities
  (Connection conn,
   String getBaseURI,
   String postBaseURI,
   String version,
   CacheManager cacheMgr,
   String updatesequence,
   ArrayList sections)
  throws SQLException,XSLException, IOException,
  Exception  
  {
    Timestamp capabilitiesInfoUpdatedDB = null;
    OraclePreparedStatement oraclestmt = null;
    OracleResultSet rset = null;
    OPAQUE opq = null;
    XMLDocument capabilitiesInfo = null;
    String stmt = null;

    try{
    // Reads the template row for the requested version. Only the first matching row is used, and
    // if no row matches, capabilitiesInfo stays null.
    stmt =  " select LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL" +
    " from MDSYS.WFS_CapabilitiesInfo$" +
    " where WFS_VERSION = ?";
    oraclestmt = (OraclePreparedStatement)conn.prepareStatement(stmt);
    oraclestmt.setString(1, version);
    logger.finest("DB Command :  " + stmt) ;
    rset = (OracleResultSet)oraclestmt.executeQuery() ;
    if (rset.next()) {
      if (rset.getTimestamp(1) != null)
        capabilitiesInfoUpdatedDB = rset.getTimestamp(1) ;
      // The cache is consulted only when both timestamps exist. In that case the database copy
      // wins when it is newer than the cached load time or when the cache holds no document.
      if ( capabilitiesInfoUpdatedDB != null && 
           cacheMgr.getCapabilitiesUpdateTS(version) != null) {
        if (capabilitiesInfoUpdatedDB.after(
            cacheMgr.getCapabilitiesUpdateTS(version)) ||
            cacheMgr.getCapabilitiesInfo(version) == null) {
          logger.finest("TimeStamp of last time capabilities template was updated in " +
          "MDSYS.WFS_CapabilitiesInfo table: " +
          capabilitiesInfoUpdatedDB.toString() +
          " and TimeStamp of last time a capabilities " +
          "template was loaded to cache: " +
          cacheMgr.getCapabilitiesUpdateTS(version).toString());
                            
         // use the one in the database
          opq = rset.getOPAQUE(2);
          // If the database column is null, the cached document is cloned instead.
          if (opq != null)
            capabilitiesInfo = (XMLDocument)(XMLType.createXML(opq)).getDocument();
          else
          // this isn't a valid scenario, but try it anyway
            capabilitiesInfo = (XMLDocument) cacheMgr.getCapabilitiesInfo(version).cloneNode(true);
        }
        else {         // clone the one from the cache
          // The cached document is deep-cloned so that the later edits to URLs, feature types and
          // sections never modify the shared cached copy.
          if (cacheMgr.getCapabilitiesInfo(version) != null)
            capabilitiesInfo = (XMLDocument) cacheMgr.getCapabilitiesInfo(version).cloneNode(true);
        }
      }
      else  {
        // Without a usable timestamp pair, the database template is parsed directly, falling back
        // to a clone of the cached one when the column is null.
        opq = rset.getOPAQUE(2);
        if (opq != null)
          capabilitiesInfo = (XMLDocument)(XMLType.createXML(opq)).getDocument();
        else if (cacheMgr.getCapabilitiesInfo(version) != null)
        // this isn't a valid scenario, but try it anyway
          capabilitiesInfo = (XMLDocument) cacheMgr.getCapabilitiesInfo(version).cloneNode(true);
      }

    }

   }
    finally {
      // Cleanup runs whether or not the query or the XML parsing threw; the result set is closed
      // before its statement.
      if (rset != null)
        rset.close();
      if (oraclestmt != null)
        oraclestmt.close();
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmt, true);
    }

    XMLDocument doc = null;
    // The version selects the filler; a version other than 1.0.0 or 1.1.0 raises a plain Exception
    // after the template has already been read.
    if (version.equals("1.0.0"))
    doc = GetCapabilitiesProcess10.parsing_template(cacheMgr, capabilitiesInfo,
                                         getBaseURI, postBaseURI);
     else if (version.equals("1.1.0"))
     {
       doc = GetCapabilitiesProcess11.parsing_template(conn,cacheMgr, capabilitiesInfo,
                                           getBaseURI, postBaseURI);
       // For 1.1.0 a non-empty updatesequence takes precedence and the sections are then ignored.
       // The server value is queried again here rather than reused from the earlier check.
       if(updatesequence != null && !updatesequence.equals(""))
       {
       	 return processUpdateSequence(doc, updatesequence, getUpdateSequenceFromServer(conn));
       }
       else if(sections != null)
         return processSections(doc,sections);
     }
     else 
     throw new Exception("Version not understood properly");

    // 1.0.0 documents, and 1.1.0 documents with no updatesequence and null sections, are returned
    // without trimming.
    return doc;
  }

  /**
   * Returns the number of seconds elapsed between
   * "2011-01-01 00:00:00" and the last capabilities update.
   */
  public static long getUpdateSequenceFromServer(Connection conn)
  throws SQLException,XSLException, IOException,
  Exception  
  {
    // Returned unchanged when the table has no rows.
    long  updatesequence= -100L;
    
    OraclePreparedStatement oraclestmt = null;
    OracleResultSet rset = null;
    XMLDocument capabilitiesInfo = null;
    String stmt = null;
    String wfsVer = null;

    Timestamp tStamp = null;

    try{
    // Only the first row is read, and by column position: column 1 must be the update timestamp, 2
    // the template and 3 the WFS version.
    stmt =  " SELECT * from MDSYS.WFS_CAPABILITIESINFO$ ";
    oraclestmt = (OraclePreparedStatement)conn.prepareStatement(stmt);
    logger.finest("DB Command for getting current updatesequence: " + stmt) ;
    rset = (OracleResultSet)oraclestmt.executeQuery() ;
     
    if (rset.next()) {
      tStamp = rset.getTimestamp(1);
      capabilitiesInfo = (XMLDocument)(XMLType.createXML(rset.getOPAQUE(2))).getDocument() ;
      wfsVer = rset.getString(3);
      // Whole seconds since the start of 2011 in local time. For example, a stored timestamp of
      // 2011-01-01 00:01:40 gives 100.
      updatesequence = (tStamp.getTime()/1000) - (Timestamp.valueOf("2011-01-01 00:00:00").getTime()/1000);
      logger.finest("Current updatesequence value = " + updatesequence);
    }
   }

    finally {
      if (rset != null)
        rset.close();
      if (oraclestmt != null)
        oraclestmt.close();
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmt, true);

    }
    return updatesequence;
  }

 /**
  * When the client's value equals the server's, the client already holds current capabilities, so
  * the seven sections below are stripped from the document. Any other value returns the document
  * unchanged.
  */
 private static XMLDocument processUpdateSequence (XMLDocument doc,
         String updStrFrmClient,
         long    updSeqFrmServer) throws SQLException,XSLException, IOException
   {
      
          
   if(Long.valueOf(updStrFrmClient).longValue() == updSeqFrmServer)
   {
     logger.finest("--- Processing updatesequence parameter (equal case) ... --- ");
     XMLElement root =
       (XMLElement) ((XMLDocument) doc).getDocumentElement();
      
         // A throwaway element carrying xmlns declarations serves as the namespace resolver for
         // the wfs, ows and ogc prefixes used in the XPath queries.
         XMLDocument wfsNSResolverDoc = new XMLDocument();
     Node docNSResolverNode = wfsNSResolverDoc.createElement("wfsNSResolve");
     XMLElement wfsNSResolver = (XMLElement)docNSResolverNode;
     wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:wfs",CacheConstants.WFS_URL);
     wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ows","http://www.opengis.net/ows");
     wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ogc","http://www.opengis.net/ogc");

       
     removeSection(root.selectNodes("//ows:ServiceIdentification",wfsNSResolver));

     removeSection(root.selectNodes("//ows:ServiceProvider",wfsNSResolver));

     removeSection(root.selectNodes("//ows:OperationsMetadata",wfsNSResolver));

     removeSection(root.selectNodes("//wfs:FeatureTypeList",wfsNSResolver));
     
     removeSection(root.selectNodes("//wfs:ServesGMLObjectTypeList",wfsNSResolver));
     
     removeSection(root.selectNodes("//wfs:SupportsGMLObjectTypeList",wfsNSResolver));
     
     removeSection(root.selectNodes("//ogc:Filter_Capabilities",wfsNSResolver));

     }
     return doc;
     
   }

 /**
  * Keeps only the requested sections among ServiceProvider, ServiceIdentification,
  * OperationsMetadata and FeatureTypeList; the GML object type lists and Filter_Capabilities are
  * never removed here. The caller's list is modified in place.
  */
 private static XMLDocument processSections (XMLDocument doc,
                                             ArrayList sections) throws SQLException,XSLException, IOException
   {
     logger.finest("+++ Processing sections parameter ... +++ ");
     XMLElement root =
       (XMLElement) ((XMLDocument) doc).getDocumentElement();

      XMLDocument wfsNSResolverDoc = new XMLDocument();
      Node docNSResolverNode = wfsNSResolverDoc.createElement("wfsNSResolve");
      XMLElement wfsNSResolver = (XMLElement)docNSResolverNode;
      wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:wfs",CacheConstants.WFS_URL);
    wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ows","http://www.opengis.net/ows");
    wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ogc","http://www.opengis.net/ogc");

     int num_sections,i;

     // An empty list, or one holding a single empty string, removes the four main sections and
     // leaves the rest.
     if(sections.size() == 0 || (sections.size() == 1 && ((String)sections.get(0)).equalsIgnoreCase("")))
       {
         removeSection(root.selectNodes("//ows:ServiceIdentification",wfsNSResolver));
         
         removeSection(root.selectNodes("//ows:ServiceProvider",wfsNSResolver));
         
         removeSection(root.selectNodes("//ows:OperationsMetadata",wfsNSResolver));
         
         removeSection(root.selectNodes("//wfs:FeatureTypeList",wfsNSResolver));
         
         return doc;
       }
     
     num_sections = sections.size() - 1;
     
     // Walks backwards so that removing an entry does not shift the indices still to be visited.
     // Example: ["Contents","Foo"] drops "Foo" at index 1 and rewrites index 0 to
     // "FeatureTypeList". Among the four main sections, the document then keeps only
     // FeatureTypeList.
     for(i = num_sections;i>=0;i--)
     {
      String temp_sec = (String)sections.get(i);
      // "All" anywhere in the list returns the whole document, even though entries later in the
      // list may already have been dropped or rewritten.
      if(temp_sec.equalsIgnoreCase("All"))
        return doc;
      else if(temp_sec.equalsIgnoreCase("Contents"))
      sections.set(i,"FeatureTypeList");
      // temp_sec still holds the original "Contents", which is why that name is also accepted here
      // after the rewrite.
      if(temp_sec.equalsIgnoreCase("ServiceProvider") || temp_sec.equalsIgnoreCase("ServiceIdentification") ||
           temp_sec.equalsIgnoreCase("OperationsMetadata") || temp_sec.equalsIgnoreCase("FeatureTypeList") || temp_sec.equalsIgnoreCase("Contents") ||
           temp_sec.equalsIgnoreCase("ServesGMLObjectTypeList") || temp_sec.equalsIgnoreCase("SupportsGMLObjectTypeList") || temp_sec.equalsIgnoreCase("Filter_Capabilities"))
      {
        continue ;
      }
      else
       sections.remove(i);
     }

     // If every name was unrecognised, the list is now empty and the document is returned whole.
     if(sections == null || sections.size() == 0)
       return doc;

     removeSectionByName(root,sections,"ows","ServiceProvider",wfsNSResolver);

     removeSectionByName(root,sections,"ows","ServiceIdentification",wfsNSResolver);

     removeSectionByName(root,sections,"ows","OperationsMetadata",wfsNSResolver);

     removeSectionByName(root,sections,"wfs","FeatureTypeList",wfsNSResolver);
     
     return doc;
   }

    /**
     * Each matched node is detached from its own parent, so matches at any depth are removed.
     */
    private static void removeSection(NodeList nodelist)
    {
      int length = nodelist.getLength();
      XMLElement currentNode=null;
      XMLElement parent = null ;
      for(int i=0;i<length;i++)
      {
        currentNode  = (XMLElement)nodelist.item(i);
        parent = (XMLElement)currentNode.getParentNode();          
        parent.removeChild(currentNode);
      }
    }

    /**
     * Removes the elements named SectionName unless the list names it. Names are compared
     * upper-cased, so a requested "featuretypelist" keeps FeatureTypeList.
     */
    private static void removeSectionByName(XMLElement root,ArrayList sections,String ns,String SectionName,XMLElement wfsNSResolver) throws SQLException,XSLException, IOException
   { 
     NodeList nlist =null;
      ArrayList newStr = new ArrayList();
     for(int j=0;j<sections.size();j++)
     newStr.add(((String)sections.get(j)).toUpperCase());
    

     if(!(newStr.contains(SectionName.toUpperCase())) && !SectionName.equalsIgnoreCase("ServesGMLObjectTypeList") 
             && !SectionName.equalsIgnoreCase("SupportsGMLObjectTypeList") && !SectionName.equalsIgnoreCase("Filter_Capabilities")) 
     {
         nlist = root.selectNodes("//"+ns+":"+SectionName,wfsNSResolver);
         removeSection(nlist);
     }
   }
}
