package oracle.spatial.ws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.GetCapabilitiesProcess;
import oracle.spatial.wfs.GetCapabilitiesRequest;
import oracle.spatial.wfs.VersionNegotiation;
import oracle.spatial.wfs.WFSAdmin;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class WFSServlet extends HttpServlet {

    /**
     * Shared by every request thread and reassigned at the start of each doGet from CacheLoader
     * for the configured WFS_CACHE_ID, so it always reflects the last lookup.
     */
    public static CacheManager cacheManager = null;
    private static Logger logger = Logger.getLogger("oracle.spatial.ws.servlet.WFSServlet");
    /**
     * Read and set only inside the synchronized registerOracleDriver, so the driver is registered
     * once per loaded class.
     */
    private static boolean oracleDriverRegistered = false;

    /**
     * Keys into the property table from WSProperties.getProperties; each prefix and pattern are
     * joined with no separator to form the service URLs used below.
     */
    public static final String PROP_SERVICE_URI_PREFIX = "SERVICE_URI_PREFIX";
    public static final String PROP_WFS_URI_PATTERN = "WFS_GET_URI_PATTERN";
    public static final String PROP_CSW_URI_PATTERN = "CSW_GET_URI_PATTERN";
    public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";

  /**
   * HTTP GET request handler for  
   * 1. GetCapabilities Request
   * 2. Feature Type Request
  * @param request  
  * @param response 
  * @throws IOException
  * @throws ServletException
  */
  public void doGet(HttpServletRequest request, 
                    HttpServletResponse response) 
  throws ServletException, IOException {
    	
    logger.finest("Enter doGet(...)");
    
    OraclePreparedStatement pstmt = null;
	OracleResultSet rs = null;
	String procedureCall = null;
    
    XMLElement exp = null;
    ServletOutputStream outStr = response.getOutputStream();
    
    //required parameters for a feature type request
    int featureTypeId=-1;
    // A featureTypeId value containing a comma is split into these Integers and featureTypeId
    // stays -1; a single value goes to featureTypeId instead. For example "3,7" gives [3, 7],
    // while "5" gives featureTypeId 5 and an empty list.
    ArrayList featureTypeIds = new ArrayList();
    String xmlTypeId = null;
    String xmlTypeWrapperId = null;
    String REQUEST = null;
    // Defaults to 1.1.0 when no VERSION parameter is sent; the flags below stay 0 in that case,
    // which is how later checks tell a defaulted version from a given one.
    String VERSION = "1.1.0";
    String SERVICE = null;
    // An empty string means no value was sent, and the GetCapabilities check then skips the
    // comparison with the server's sequence.
    String updateSequence = ""; //updatesequence value specified in the request
    
    ArrayList<String> sections = null;
    String typeName =null;
    ArrayList typeNames = new ArrayList();
    String namespace = null;
    
    // Both flags are set to 1 together whenever a VERSION parameter appears, even with an empty
    // value, so VERSION can be "" while the flags say it exists.
    int versionSupported = 0;
    int versionExists=0;
    
    // Must run before the first getParameter call, since the servlet container decodes parameters
    // with the encoding in effect at that moment.
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
      
    try{
        // Called before anything in the try block can throw, so the exception handlers below have
        // their message texts available.
        WFSProcessor.loadExceptionMessageBundle();
        
        // isXMLInterface is public and returns false in this class; a subclass overriding it
        // changes which property set is returned here.
        Hashtable propHt = WSProperties.getProperties(request, isXMLInterface());
        
        String serviceUriPrefix = (String)propHt.get(PROP_SERVICE_URI_PREFIX);
        String wfsGetUriPattern = (String)propHt.get(PROP_WFS_URI_PATTERN);
        String serviceUriPattern =(String)propHt.get(PROP_SERVICE_URI_PATTERN);
        
        logger.debug("getURI :http://"+request.getServerName()+
                          ":"+request.getServerPort()+"/"+ 
                          "wfsservlet");
        logger.debug("postURI :http://"+request.getServerName()+
                          ":"+request.getServerPort()+"/"+ 
                          "SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");
        
        // Only logs; neither these URIs nor the fixed ones above feed into any response.
        logger.debug("getURI :http://"+request.getServerName()+
                          ":"+request.getServerPort()+"/"+ wfsGetUriPattern);
        logger.debug("postURI :http://"+request.getServerName()+
                          ":"+request.getServerPort()+"/"+ serviceUriPattern);
        
        String getURI ="";
        
        String xsdDir = null;
        // Without a configured prefix the schema location base comes straight from
        // WFS_SERVLET_DIR; with one it is prefix plus WFS pattern, passed to the
        // DescribeFeatureType and wrapper XSD builders.
        if (serviceUriPrefix == null)
        {
            xsdDir = WSProperties.getProperty("WFS_SERVLET_DIR");
        }
        else
        {
            xsdDir = serviceUriPrefix+wfsGetUriPattern;
        }
        
        // Runs before any process class is called, because those read the static WFSConstants
        // directories and query timeout it fills.
        setConstants();
          
        OracleConnection conn = null;
        String cacheId = WSProperties.getProperty("WFS_CACHE_ID");
        String connName = WSProperties.getProperty("WFS_ADMIN_CONN_NAME");

        // Registration has to precede any connection, including the data source connection opened
        // below when the cache is first loaded.
        registerOracleDriver();
		
        String sql = null;
        // On the first request no cache exists for cacheId: the data source named by
        // WFS_ADMIN_CONN_NAME is looked up through JNDI, the cache is loaded with its connection,
        // and the cache is read again. Later requests take the connection kept by CacheLoader
        // instead.
        cacheManager = CacheLoader.getCache(cacheId);
        
        if(cacheManager ==null)
        {
            InitialContext ic = new InitialContext();
            DataSource ds = (DataSource) ic.lookup(connName);
            conn = (oracle.jdbc.OracleConnection)ds.getConnection();
            CacheLoader.load(cacheId,conn);
            cacheManager = CacheLoader.getCache(cacheId);
        }
        else
            conn = (oracle.jdbc.OracleConnection)CacheLoader.getCacheConnection(cacheId);
            
        // Set before any output, so exception reports are also sent as text/xml; the
        // DescribeFeatureType branch may set a different type later.
        response.setContentType("text/xml");
        
        // Each id is parsed with new Integer, so a non-numeric value throws NumberFormatException.
        // The generic handler turns it into a ServiceExceptionReport, and because SERVICE has not
        // been read yet at this point the report carries code MissingParameterValue with locator
        // service.
        if(request.getParameter("featureTypeId")!=null)
          {
          		if(request.getParameter("featureTypeId").indexOf(",")>-1)
          		{
                   		StringTokenizer st = new StringTokenizer(request.getParameter("featureTypeId"),",");
                   		while(st.hasMoreTokens())
                   		{
                   		  featureTypeIds.add(new Integer(st.nextToken()));
                   		}
                }
                else
                featureTypeId = new Integer(request.getParameter("featureTypeId")).intValue();
          }
          
         // Kept as strings here and only parsed to Integer inside their own branches below.
         if(request.getParameter("xmlTypeId")!=null)
             xmlTypeId = request.getParameter("xmlTypeId");
        
        if(request.getParameter("xmlTypeWrapperId")!=null)
            xmlTypeWrapperId = request.getParameter("xmlTypeWrapperId");
          
          // get typenames from request parameter
         if(request.getParameter("typename") !=null)
         {
             typeName = request.getParameter("typename");
             logger.finest("typeName: "+typeName);
             // StringTokenizer drops empty tokens, so "a,,b" yields [a, b], and a lone "," yields
             // an empty list.
             if(typeName.indexOf(",")>-1)
             {
               StringTokenizer st = new StringTokenizer(typeName,",");
               while(st.hasMoreTokens())
               {
                   typeNames.add(st.nextToken());
               }
              }
            else
                typeNames.add(typeName);
                
         }
         
         if(request.getParameter("namespace") !=null)
             namespace = request.getParameter("namespace");
             
         // Stays null when the parameter is absent, which differs from an empty list; the value is
         // passed unchanged to computeWFSCapabilities.
         if(request.getParameter("sections") !=null)
         {
             sections = new ArrayList<String>();
             String sectionParam =  request.getParameter("sections");
             logger.finest("sections: "+sectionParam);
             if(sectionParam.indexOf(",")>-1)
             {
               StringTokenizer st = new StringTokenizer(sectionParam,",");
               while(st.hasMoreTokens())
               {
                   sections.add(st.nextToken());
               }
              }
            else
                sections.add(sectionParam);
         }
          
          // Get REQUEST, SERVICE, VERSION and UPDATESEQUENCE parameters from the request.
          // KVP parameters can come in any order and their names are matched case-insensitively.
	    Enumeration paramEnum = request.getParameterNames();
        // When two parameter names differ only in case, whichever comes later in the enumeration
        // overwrites the earlier value.
        while(paramEnum.hasMoreElements()){
              String request_param = (String)paramEnum.nextElement();
              if((request_param !=null)&&(request_param.toUpperCase().equals("REQUEST")))
                REQUEST = request.getParameter(request_param);
              if((request_param !=null)&&(request_param.toUpperCase().equals("SERVICE")))
                SERVICE = request.getParameter(request_param);
              if((request_param !=null)&&(request_param.toUpperCase().equals("VERSION")))
                {
                    VERSION = request.getParameter(request_param);
                    versionExists = 1;
                    versionSupported = 1;
                }
              if((request_param !=null)&&(request_param.toUpperCase().equals("UPDATESEQUENCE")))
                updateSequence = request.getParameter(request_param);
        }
        
       // The parameter name is case-insensitive but its value is compared exactly, so
       // "getcapabilities" does not enter this branch and falls through to the XSD checks below.
       if(REQUEST!=null && REQUEST.equals("GetCapabilities"))
       {
          //handle mandatory params for GetCapabilities
          //1. SERVICE
          if(SERVICE==null)
          {
              logger.finest("NULL SERVICE PARAM");
	          throw new MissingParameterValueException("SERVICE parameter value is missing","Service","WFSServlet.doGet",null);   
          }
          else if(!SERVICE.equals("WFS"))
          {
              logger.finest("INVALID SERVICE PARAM");
	          throw new InvalidParameterValueException("SERVICE parameter value is invalid","Service","WFSServlet.doGet",null);
          }
          else
          {
            logger.finest("SERVICE PARAM OK");  
          }
          //handle UpdateSequence value in Request
          if (!VERSION.equals("1.0.0"))
          {
              if(updateSequence!=null)
              {
                  if(!updateSequence.equals(""))
                  {  
                    // Values that WFSUtil.containingOnlyNumbers rejects are refused before
                    // Long.valueOf parses them. A server sequence of 12 with a request value of 13
                    // throws InvalidUpdateSequenceException, while 12 or less passes; a digit
                    // string too long for a long makes Long.valueOf throw NumberFormatException,
                    // which reaches the generic handler.
                    if (!WFSUtil.containingOnlyNumbers(updateSequence))
                    {
                         throw new InvalidParameterValueException("UPDATESEQUENCE parameter must be a long number","updatesequence","WFSServlet.doGet",null);
                    }
                    else
                    {
                      if(Long.valueOf(updateSequence).longValue()>GetCapabilitiesProcess.getUpdateSequenceFromServer(conn))
                      {
                        logger.finest("INVALID UPDATESEQUENCE PARAM");
                        throw new InvalidUpdateSequenceException("UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata","updatesequence","WFSServlet.doGet",null);
                      }
                    }
                  }
              }
          }
          
          // Get the capabilities request object
        GetCapabilitiesRequest wfsCapabReq = new GetCapabilitiesRequest();
        // constructing the list of accepted versions
        ArrayList acceptVersions = new ArrayList();
        
        // acceptversions is read only when VERSION is not 1.0.0 and only under that exact
        // lower-case name; otherwise the list stays empty.
        if(!VERSION.equals("1.0.0"))
        {
           if(request.getParameter("acceptversions") !=null)
           {
               String avParam = request.getParameter("acceptversions");
               logger.finest("acceptversions: "+avParam);
               if(avParam.indexOf(",")>-1)
               {
                  StringTokenizer st = new StringTokenizer(avParam,",");
                  while(st.hasMoreTokens())
                  {
                   acceptVersions.add(st.nextToken());
                  }
               }
                else
                    acceptVersions.add(avParam);
           }
        }
        wfsCapabReq.setAcceptVersions(acceptVersions);
        wfsCapabReq.setVersion(VERSION);
        // get the negotiated version
        String negotiatedVersion = VersionNegotiation.negotiateVersion(conn,wfsCapabReq,null,cacheManager,null);

	    
	  XMLDocument wfsCapabilities = GetCapabilitiesProcess.computeWFSCapabilities(conn, (serviceUriPrefix+wfsGetUriPattern), (serviceUriPrefix+serviceUriPattern), negotiatedVersion,cacheManager,updateSequence,sections);
      
	      // The document is serialized into a buffer and then written in one call; the return
	      // skips the XSD branches, and the finally block writes nothing because exp is still
	      // null.
	      ByteArrayOutputStream wfsCapStr = new ByteArrayOutputStream();
	      wfsCapabilities.setEncoding("UTF-8");
	      wfsCapabilities.getDocument().print(wfsCapStr);
	      wfsCapStr.close();
	      outStr.write(wfsCapStr.toByteArray());
	      outStr.println();
	      return;
    }// End -- (REQUEST.equals("GetCapabilities")).
    else if((REQUEST!=null)&&(VERSION.equals("1.1.0"))&&(REQUEST.equals("DescribeFeatureType")))
    {
	  logger.finest("GET KVP request for DescribeFeatureType operation for WFS 1.1.0");
      
      //handle mandatory parameters for this request
      //1. SERVICE
      if(SERVICE==null)
    {
        logger.finest("NULL SERVICE PARAM");
        throw new MissingParameterValueException("SERVICE parameter value is missing","Service","WFSServlet.doGet",null);
    }
      else if(!SERVICE.equals("WFS"))
      {
	      logger.finest("INVALID SERVICE PARAM");
          throw new InvalidParameterValueException("SERVICE parameter value is invalid","Service","WFSServlet.doGet",null);
      }
      //2. VERSION
      if(versionExists==0)
      {
	      // The branch condition also matches the default 1.1.0, so this flag check is what makes
	      // an explicit VERSION mandatory for DescribeFeatureType.
	      logger.finest("MISSING VERSION PARAM");
          throw new MissingParameterValueException("VERSION parameter value is missing","Version","WFSServlet.doGet",null);
      }
      
      // The schema is built before the content type is set from the same version, namespace and
      // type names, and both happen before any byte of the body is written.
      XMLDocument describeFeatureTypeTmp = DoGetDescribeFeatureType11.doGetDescribeFeatureType11(conn, typeNames, namespace, SERVICE, VERSION,cacheManager,xsdDir);
		DoGetDescribeFeatureType11.setResponseContentType(request, response, VERSION, namespace, typeNames,cacheManager);
          ByteArrayOutputStream xmlStr = new ByteArrayOutputStream();
          describeFeatureTypeTmp.setEncoding("UTF-8");
          describeFeatureTypeTmp.getDocument().print(xmlStr);
          xmlStr.close();
          outStr.write(xmlStr.toByteArray());
          outStr.println();
          return;
      
    }// End -- else if((REQUEST!=null)&&(VERSION.equals("1.1.0"))&&(REQUEST.equals("DescribeFeatureType")))  // DescribeFeatureType
    else if((REQUEST!=null)&&(REQUEST.equals("GetFeature")))
      {
        
          // VERSION must be present and non-empty
          if ((versionSupported == 0) || (VERSION == null) || (VERSION.equals(""))) // VERSION parameter is missing
            {
        		logger.finest("MISSING VERSION PARAM");
                throw new MissingParameterValueException("VERSION parameter value is missing","Version","WFSServlet.doGet",null);
            }
          if((versionSupported!=0)&&(!VERSION.equals("1.0.0"))&&(!VERSION.equals("1.1.0"))) // invalid VERSION param value
            {
        		logger.finest("INVALID VERSION PARAM");
               throw new InvalidParameterValueException("VERSION parameter value is invalid","Version","WFSServlet.doGet",null);
            }
          // SERVICE is checked only after VERSION, so a request missing both reports the missing
          // VERSION first.
          if(SERVICE==null) // SERVICE parameter is missing
            {
        		logger.finest("NULL SERVICE PARAM");
               throw new MissingParameterValueException("SERVICE parameter value is missing","Service","WFSServlet.doGet",null);
            }
          if(!SERVICE.equals("WFS")) // invalid SERVICE param value
            {
        		logger.finest("INVALID SERVICE PARAM");
               throw new InvalidParameterValueException("SERVICE parameter value is invalid","Service","WFSServlet.doGet",null);
            }
          //****** handling GET KVP request for GetFeature operation
		  if(VERSION.equals("1.1.0"))
		  {
		  // construct the wfsGetFeatureResponse
            XMLDocument wfsGetFeatureResponse =DoGetGetFeature11.doGetGetFeature11(conn, namespace, request, response, serviceUriPrefix,wfsGetUriPattern,serviceUriPattern,SERVICE,VERSION,cacheManager);
              // DoGetGetFeature11 receives the request and response themselves and reads the
              // remaining GetFeature parameters on its own; a GetFeature with VERSION 1.0.0 leaves
              // this block without returning.
              ByteArrayOutputStream xmlStr = new ByteArrayOutputStream();
              wfsGetFeatureResponse.setEncoding("UTF-8");
                wfsGetFeatureResponse.getDocument().print(xmlStr);
              xmlStr.close(); 
              outStr.write(xmlStr.toByteArray());
              outStr.println();
              return;
	     }
       }
      // a GetFeature 1.0.0 request continues with the checks below
      if (REQUEST==null && xmlTypeId==null && xmlTypeWrapperId==null && featureTypeId==-1 && featureTypeIds.size()==0)// REQUEST parameter is missing
        {
            // Every request reaching this point needs some REQUEST parameter, except the XSD
            // requests by xmlTypeId, xmlTypeWrapperId or featureTypeId below (the schema locations
            // the service publishes). Its value is not checked here, so a DescribeFeatureType with
            // another version, or any other name, also falls through to those branches.
            logger.finest("NULL REQUEST PARAM");
            throw new MissingParameterValueException("REQUEST parameter value is missing","Request","WFSServlet.doGet",null);
        }
      else if(xmlTypeId!=null)
      {
          Document xmlTypeXsd = null;
          // The table maps an Integer id to a per-column Hashtable whose "xmlTypeXsd" entry is the
          // column's schema document; a non-numeric xmlTypeId throws NumberFormatException from
          // new Integer.
          Hashtable xmlTypeInfoHT = cacheManager.getXMLTypeInfoHt();
          if(xmlTypeInfoHT.get(new Integer(xmlTypeId))!=null)
          {
            xmlTypeXsd = (XMLDocument)((Hashtable)xmlTypeInfoHT.get(new Integer(xmlTypeId))).get("xmlTypeXsd");
          }
          ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
          ((XMLDocument)xmlTypeXsd).print(xsdStr);
          xsdStr.close();

          outStr.write(xsdStr.toByteArray());
          outStr.println();
      }
      else if(xmlTypeWrapperId!=null)
      {
          // The cached wrapper XSD is taken first and then checked against the database
          // timestamps; a null here or after the check sends the request to regeneration.
          XMLDocument xmlTypewrapperDoc =null;
         Hashtable xmlTypeInfoHT = cacheManager.getXMLTypeInfoHt();
        if(xmlTypeInfoHT.get(new Integer(xmlTypeWrapperId))!=null)
        {
          xmlTypewrapperDoc = (XMLDocument)((Hashtable)xmlTypeInfoHT.get(new Integer(xmlTypeWrapperId))).get("xmlTypeWrapperXsd");
        }  
          
        try
        {
          // Reads the two timestamps for this column id; when no row comes back, the cached
          // wrapper document is kept as found.
          sql = " select lastUpdateTS, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where  id = ? ";
         pstmt = (OraclePreparedStatement)conn.prepareStatement(sql);
         pstmt.setInt(1,new Integer(xmlTypeWrapperId).intValue());
         logger.finest("DB Command : "+sql);
              logger.finest("Parameter 1 : " + new Integer(xmlTypeWrapperId).intValue());
              
         rs = (OracleResultSet)pstmt.executeQuery();
         if(rs.next()){
             Timestamp lastUpdateTS = rs.getTimestamp(1);
             Timestamp lastWrapperGenerateTS = rs.getTimestamp(2);
             
             // the cached wrapper XSD is stale and has to be regenerated
             if ((lastWrapperGenerateTS == null) || 
                 lastUpdateTS.after(lastWrapperGenerateTS))
                xmlTypewrapperDoc = null;         }  
        }
        finally
        {
            // Runs whether the query succeeds or throws, so the statement and result set are
            // released before the pstmt variable is reused for the update below.
            if(rs!=null)rs.close();
            if(pstmt!=null)pstmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql,true);
        }
          if(xmlTypewrapperDoc ==null)
          {
            // Regeneration rebuilds an XMLSchema from the cached column schema, using WFS_XSD_DIR
            // as the base URL for resolving references; a value that is not a valid URL throws
            // MalformedURLException.
            Hashtable xmlTypeElemTab = (Hashtable)xmlTypeInfoHT.get(new Integer(xmlTypeWrapperId));
              XMLDocument xmlTypeXsd = null;
            xmlTypeXsd = (XMLDocument)((Hashtable)xmlTypeInfoHT.get(new Integer(xmlTypeWrapperId))).get("xmlTypeXsd");
              XSDBuilder builder = new XSDBuilder();
              XMLSchema xmlType = (XMLSchema)builder.build(xmlTypeXsd, new URL(WSProperties.getProperty("WFS_XSD_DIR")));
              
              String targetNameSpaceURL = (String)xmlTypeElemTab.get(CacheConstants.NAMESPACEURL);
              // The FEATURETYPEID entry must hold an Integer, otherwise the cast throws
              // ClassCastException into the generic handler.
              int id = ((Integer)xmlTypeElemTab.get(CacheConstants.FEATURETYPEID)).intValue();
              String colName = (String)xmlTypeElemTab.get(CacheConstants.COLUMNNAME);
              logger.debug("colName : "+colName);
              // The wrapper name joins the feature type id, column name and each object path
              // segment with underscores, as traced in generateWrapperColName.
              String newColName = generateWrapperColName(id, colName,(ArrayList)xmlTypeElemTab.get(CacheConstants.OBJPATHINFO));
              logger.debug("wrapperColName : "+newColName);
              
              String rootElemName = getRootElemName(xmlType);
              logger.debug("rootElemName : "+rootElemName);
              
              // The wrapper document is serialized once; the same string becomes the XMLType
              // stored in the database and the same bytes are written to the response.
              XMLDocument wrapperElementDoc = WFSAdmin.registerXMLTypeColumn(xmlType,rootElemName, targetNameSpaceURL, newColName, xmlTypeWrapperId,xsdDir);
              ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
              wrapperElementDoc.print(xsdStr);
              xsdStr.close();
              logger.debug("wrapper XSD: " + xsdStr.toString());
              String xsdStrElement = xsdStr.toString();
              
              XMLType xmlTypeXSD = new XMLType(conn,xsdStrElement);
              
              try
              {
                  // Setting lastWrapperGenerateTS to sysdate makes the next request's comparison
                  // treat this wrapper as fresh until the column's lastUpdateTS moves past it.
                  sql = " update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set xsdWrapperDesc = ?, lastWrapperGenerateTS = sysdate where id = ? ";
                pstmt = (OraclePreparedStatement)conn.prepareStatement(sql);
                pstmt.setObject(1,xmlTypeXSD);
                pstmt.setInt(2,new Integer(xmlTypeWrapperId).intValue());
                logger.finest("DB Command : "+sql);
                logger.finest("Parameter : 1 :"+xmlTypeXSD.getStringVal());
                logger.finest("Parameter : 2 :"+new Integer(xmlTypeWrapperId).intValue());
                
                pstmt.executeUpdate();
              }
              finally
              {
                  if(pstmt!=null)pstmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql,true);
              }
              
              
              // The response is written only after the update statement has run without error, and
              // the new document then replaces the "xmlTypeWrapperXsd" entry in the per-id table
              // from the cache manager.
              outStr.write(xsdStr.toByteArray());
              outStr.println();
            xmlTypeElemTab.put("xmlTypeWrapperXsd",wrapperElementDoc);          
          }
          else
          {
            ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
              xmlTypewrapperDoc.print(xsdStr);
              xsdStr.close();
              outStr.write(xsdStr.toByteArray());
              outStr.println();
          }
      }
      // feature type XSD requests by featureTypeId
      else
      {
          
          // Reached when a REQUEST was given but matched none of the branches above and no id was
          // supplied; the generic handler then reports InvalidParameterValue with locator
          // featureTypeId because featureTypeId is still -1.
          if (featureTypeId==-1 && featureTypeIds.size()==0){
              throw new Exception("Invalid input provided.");
          }
          
          // The XSD is that of 1.0.0, published for either version without a VERSION: only
          // another VERSION given is refused.
          if (versionExists==1 && !VERSION.equals("1.0.0")){
              throw new Exception("Invalid version");
          }
          else if(featureTypeIds.size()>0)
          {
            // For a comma list of ids, the name segment of every id is collected, but the schema
            // document comes from the XSD reference of the first id only; the document and the
            // full name list then go to removeRedundantXSDElements before printing.
            ArrayList nameSegList = new ArrayList();
            Document resultDoc = null;
            for(int intIter=0; intIter<featureTypeIds.size();intIter++)
            {
              int ftId = ((Integer)featureTypeIds.get(intIter)).intValue();
              String ftName = (String)cacheManager.getFtIdNameMap().get((Integer)featureTypeIds.get(intIter));
              nameSegList.add(cacheManager.getNameSegment(ftName));
              
              if(resultDoc==null)
              {
                String ftXsdRefId = cacheManager.getftXSDRef(ftName);
                resultDoc = cacheManager.getftRefXSD(ftXsdRefId);
              }
            }
            
            DescribeFeatureTypeProcess.removeRedundantXSDElements(resultDoc,nameSegList);
            ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
            ((XMLDocument)resultDoc).print(xsdStr);
            xsdStr.close();

            outStr.write(xsdStr.toByteArray());
            outStr.println();
            return;
          }
          
          // The id to qualified name map is keyed by Integer; an id the cache does not know gives
          // null and the exception below.
          String fullQualifiedFtName = (String)cacheManager.getFtIdNameMap().get(new Integer(featureTypeId));
          int ftId = featureTypeId;
          
          if(fullQualifiedFtName == null)
          throw(new Exception("Invalid feature type id provided."));
          
          // The qualified name is split into its namespace URL segment and local name, which the
          // XSD generator takes separately.
          String nsUrlSegment = CacheManager.getNsUrlSegment(fullQualifiedFtName);
          String ftName = cacheManager.getNameSegment(fullQualifiedFtName);
          
          // A document-based type without an XSD reference is served from its cached
          // DESCRIBEFEATURETYPE entry as is; with a reference, the shared document is passed to
          // removeRedundantXSDElements with just this type's name.
          if(cacheManager.isDocBasedFeatureType(fullQualifiedFtName)){
              String ftXsdRefId = cacheManager.getftXSDRef(fullQualifiedFtName);
              
              if (ftXsdRefId == null)
              {
                Hashtable ftEntryHt = ((Hashtable)cacheManager.getFeatureTypeTable().get(fullQualifiedFtName));
                
                Document ftXSD = (Document)ftEntryHt.get(CacheConstants.DESCRIBEFEATURETYPE);
                ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
                ((XMLDocument)ftXSD).print(xsdStr);
                xsdStr.close();
                outStr.write(xsdStr.toByteArray());
                outStr.println();
                return;
              }
                ArrayList nameSegList = new ArrayList();
                nameSegList.add(cacheManager.getNameSegment(fullQualifiedFtName));
                
                Document resultDoc = null;
                
                resultDoc = cacheManager.getftRefXSD(ftXsdRefId);
                DescribeFeatureTypeProcess.removeRedundantXSDElements(resultDoc,nameSegList);
                
                ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
                ((XMLDocument)resultDoc).print(xsdStr);
                xsdStr.close();
              
                outStr.write(xsdStr.toByteArray());
                outStr.println();
                return;
          }
          else{
            cacheManager.printTable();
            //----- get the Feature type from cache
	        Document describeFeatureType = null;
            Hashtable ftEntryMap = null;
            
            // Lookup uses the qualified name, not the id, as the key of the feature type table.
            ftEntryMap = (Hashtable)cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);
            
            logger.debug("fullQualifiedFtName  : "+fullQualifiedFtName);
            if(ftEntryMap == null)
                throw(new Exception("Invalid feature type id provided."));
            
            Timestamp featureUpdateTS = null;
			Timestamp descFeatureTypeGenTS = null;
            
          
          // regenerate the XSD if it is not cached or older than the last feature type update
          if ((ftEntryMap.get(CacheConstants.DESCRIBEFEATURETYPE) == null) ||
              ((Timestamp)ftEntryMap.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).
                  before ((Timestamp)ftEntryMap.get(CacheConstants.LASTFEATUREUPDATETS))){
              // Regenerates when no schema is cached or when the cached generation time is earlier
              // than the last feature update time; if generation happened at T1 and an update at a
              // later T2, the schema is rebuilt for version 1.0.0.
              describeFeatureType = DescribeFeatureTypeProcess.generateFeatureTypeXSD(conn, nsUrlSegment, ftName, cacheManager, xsdDir, "1.0.0");
              OracleCallableStatement cstmt = null;
              // One PL/SQL block stores the new schema with a fresh generation time and reads both
              // timestamps back in the same call. Bind 1 is the XMLType, binds 2 and 3 are the
              // feature type id for the update and the select, and binds 4 and 5 are the timestamp
              // out parameters.
              procedureCall =
                  " declare t1 timestamp(6); t2 timestamp(6); " +
                  "begin update mdsys.WFS_FeatureType$ set " +
                  "DESCRIBEFEATURETYPE = ?, " +
                  "LASTDESCRIBEFEATURETYPEGENTS = sysdate " +
                  "where featureTypeId = ?; " +
                  "select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS " +
                  "into t1, t2 from mdsys.WFS_FeatureType$ " +
                  "where featureTypeId = ?; " +
                  "? := t1; ?:= t2; end; ";

              try
              {
			  cstmt = (OracleCallableStatement)conn.prepareCall(procedureCall);
 			  XMLElement ftElem =
                  (XMLElement)describeFeatureType.getDocumentElement();
                   Document ftDoc =
                   ftElem.getOwnerDocument();

              // The owner document is printed to a string because the XMLType is built here from
              // text on this connection.
              StringWriter _writer = new StringWriter();
              ((XMLDocument)ftDoc).print(new PrintWriter(_writer));
              String xmlTypeStr = _writer.toString();

              XMLType xmlType = new XMLType(conn,xmlTypeStr);


              cstmt.setObject(1,xmlType);
              cstmt.setInt(2,ftId);
 			 cstmt.setInt(3, ftId);
 			 cstmt.registerOutParameter(4, Types.TIMESTAMP);
 			 cstmt.registerOutParameter(5, Types.TIMESTAMP);
              logger.finest("DB Command :"+procedureCall);
              logger.finest("Parameter 1 :  "+xmlType.getStringVal());
              logger.finest("Parameter 2 :  "+ftId);
              logger.finest("Parameter 3 :  "+ftId);
              logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
              logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");
              cstmt.execute();
     		  descFeatureTypeGenTS = cstmt.getTimestamp(4);
 			  featureUpdateTS = cstmt.getTimestamp(5);
              }
              finally
              {
                  if(cstmt!=null)cstmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn,procedureCall,false);
              }
              // Only non-null out values replace the cached timestamps, so the next staleness
              // check compares the database's own times rather than the server clock.
              if (descFeatureTypeGenTS != null) {
   					ftEntryMap.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, 
                                   descFeatureTypeGenTS);
              }
              if (featureUpdateTS != null) {
   					ftEntryMap.put(CacheConstants.LASTFEATUREUPDATETS, 
                                   featureUpdateTS);
              }
              // The document is cached after its timestamps, so a later request finds the schema
              // and its generation time together.
              if(describeFeatureType!=null)
                        ftEntryMap.put(CacheConstants.DESCRIBEFEATURETYPE, (XMLDocument)((XMLElement)describeFeatureType.getDocumentElement()).getOwnerDocument());
                  }
                  else{
                      // A fresh cached schema is reused without touching the database.
                      describeFeatureType = ((XMLElement)((XMLDocument)ftEntryMap.get(CacheConstants.DESCRIBEFEATURETYPE)).getDocumentElement()).getOwnerDocument();
                  }
          // All three paths above leave describeFeatureType set, and it is printed through its
          // owner document.
          ByteArrayOutputStream xsdStr = new ByteArrayOutputStream();
          ((XMLDocument)((XMLElement)describeFeatureType.getDocumentElement()).getOwnerDocument()).print(xsdStr);
          xsdStr.close();

          outStr.write(xsdStr.toByteArray());
          outStr.println();

          }
      }// END else -- feature type XSD requests
      
      }//end try block
    catch (OWSException e) {
      
 			//Handling specific OWSException and returning exceptionReport
    	  exp = OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler).createExceptionReport(e);

    }
    catch (Exception e) {
	  	  // The report is built from whatever parameters were parsed before the failure, so its
	  	  // code depends on how far parsing got; see serviceExceptionReporting.
	  	  logger.fatal(e);
		    exp = serviceExceptionReporting(SERVICE,VERSION,typeNames,featureTypeId);
    }
      
    finally{
    	// Constructing the appropriate exceptionreport and outputting it.
    	if (exp != null){
      	  // The finally block also runs after the successful returns above, where exp is null and
      	  // nothing more is written.
      	  ByteArrayOutputStream xmlStr = new ByteArrayOutputStream();
    		((XMLDocument)exp.getOwnerDocument()).print(xmlStr);
 	        xmlStr.close();
          outStr.write(xmlStr.toByteArray());
          outStr.println();
        }
    }

}//end doGet(..)
  /**
   * java getServletInfo() method overridden
   * to implement the return of servlet information
   */
      public String getServletInfo(){
       // The returned text is a fixed description of the three GET uses this servlet supports.
       return "Supports HTTP GET interface for a) GetCapabilities Request for SOAP interface based WFS b) Feature type XSDs and c) XSDs related to XMLType column for relational-based feature types.";
      } /// End getServletInfo

/**
 * Joins the parts with underscores after a "ft_" prefix: ftId 4, colName "DOC" and a chain of
 * ["A", "B"] give "ft_4_DOC_A_B", and a null chain gives "ft_4_DOC".
 */
public String generateWrapperColName(int ftId, String colName, ArrayList colChainInfo)
{
    String wrapperElemName = "";
    
    wrapperElemName = wrapperElemName+"ft_"+ftId+"_"+colName ;
    
    if(colChainInfo!=null)
    {
        for(int k=0;k<colChainInfo.size();k++){
            wrapperElemName = wrapperElemName+"_"+(String)colChainInfo.get(k);
        }
    }
    return wrapperElemName;
    
}

/**
 * Returns the name of the first element declared in the schema node for the schema's target
 * namespace; when that namespace is the empty string, the node is looked up in the node table
 * under the empty key instead.
 */
public String getRootElemName(XMLSchema xmlType)
{
    String targetNS = xmlType.getSchemaTargetNS();
    if((targetNS != null)&&(!targetNS.equals("")))
    {
        return ((XSDElement)xmlType.getSchemaByTargetNS(targetNS).getElementSet()[0]).getName();
    }
    if (targetNS.equals(""))
    {
        return ((XSDElement)((XMLSchemaNode)xmlType.getXMLSchemaNodeTable().get("")).getElementSet()[0]).getName();
    }
    return null;
}


  /**
   * Initialize the servlet.
   * 
   * @param config
   * @throws javax.servlet.ServletException
   */
	@Override
	public void init(ServletConfig config) throws ServletException {
        
        // The configuration file is read from WEB-INF/conf under the context's real path. Failures
        // are only logged, so the servlet still starts, and doGet later loads the cache itself if
        // none exists.
        try {
            String servletContextRoot = 
                config.getServletContext().getRealPath("/");
            WSProperties.setRootPath(servletContextRoot);
            WSProperties.setPath(servletContextRoot+ "/WEB-INF/conf/WSConfig.xml");
            WSProperties.setLogProperties();
            CacheLoader.loadCache();
          
        }  catch (Exception e) {
    	    logger.error(e);
        }
	} // End init()
	
  /**
   * An empty directory or a timeout of 10 is taken as not yet configured, so the values are filled
   * once from properties and later calls leave them as they are. An empty GML3_XSD_DIR or
   * WFS_EX_XSD_DIR falls back to XSD_DIR; synchronized keeps concurrent first requests from
   * interleaving these steps.
   */
  private static synchronized void setConstants()
  {
        if (WFSConstants.XSD_DIR.equals(""))
              WFSConstants.XSD_DIR = WSProperties.getProperty("WFS_XSD_DIR");
          
        if (WFSConstants.GML3_DIR.equals(""))
              WFSConstants.GML3_DIR = WSProperties.getProperty("GML3_XSD_DIR");
          
        if(WFSConstants.GML3_DIR.equals(""))
            WFSConstants.GML3_DIR = WFSConstants.XSD_DIR;
        
        if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
            WFSConstants.WFS_EX_XSD_DIR = WSProperties.getProperty("WFS_EX_XSD_DIR");
        
        if(WFSConstants.WFS_EX_XSD_DIR.equals(""))
            WFSConstants.WFS_EX_XSD_DIR = WFSConstants.XSD_DIR;
        
        if (WFSConstants.QUERYTIMEOUT==10)
              WFSConstants.QUERYTIMEOUT = new Integer (WSProperties.getProperty("QUERY_TIMEOUT")).intValue();
  }
  
  /**
   * Synchronized with the flag so that concurrent first requests register only one driver
   * instance.
   */
  private static synchronized void registerOracleDriver() throws SQLException
  {
        if (!oracleDriverRegistered)
        {
            DriverManager.registerDriver(new OracleDriver());
            oracleDriverRegistered = true;
        }
  }

  /**
   * Passed to WSProperties.getProperties to select the property set; public so a subclass can
   * return true.
   */
  public boolean isXMLInterface()
  {
    return false;
  }
 
  //Handle the service exception code generation and output stream
private static XMLElement serviceExceptionReporting (String serviceName, String version, ArrayList<String> typeNames, int featureTypeId) throws IOException {

	  		// Constructing the exception report
	  	    XMLDocument doc =  new XMLDocument();
	
			
			XMLElement exp = (XMLElement)doc.createElementNS(CacheConstants.OGC_URL,"ogc:ServiceExceptionReport");
			
    		((XMLDocument)exp.getOwnerDocument()).setEncoding("UTF-8");

			// The schema location uses WFS_EX_XSD_DIR, which setConstants fills, so a failure
			// before setConstants runs leaves that directory part empty.
			exp.setAttribute("version","1.2.0");
	    	exp.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi",CacheConstants.XSI_URL);
    		exp.setAttribute("xsi:schemaLocation","http://www.opengis.net/ogc " + WFSConstants.WFS_EX_XSD_DIR+"OGC-exception.xsd");
	  		doc.appendChild(exp);
	  		    		
    		XMLElement se = (XMLElement)doc.createElementNS(CacheConstants.OGC_URL,"ogc:ServiceException");
    		exp.appendChild(se);
    		 		
	    		if((serviceName !=null) &&(serviceName.equals("WFS"))){
    		  		
							if(featureTypeId == -1)
    	        			{
    	        				se.setAttribute("code","InvalidParameterValue");
    	    					se.setAttribute("locator","featureTypeId");
    	        				se.appendChild(doc.createTextNode("Operation request contains an invalid parameter value"));
    	        			}//End if -- no featureTypeId
    	        			else{
	    	        		if((typeNames.size()==0))
							{
								se.setAttribute("code","MissingParameterValue");
    	    					se.setAttribute("locator","featureType");
    	        				se.appendChild(doc.createTextNode("Operation request does not include a parameter value"));
	    	        		  
							}// End if -- no typeNames
							else if(!(version.equals("1.0.0")||(version.equals("1.1.0")))){
    	        				se.setAttribute("code","VersionNegotiationFailed");
								se.appendChild(doc.createTextNode("List of versions in AcceptVersions parameter value, GetCapabilities operation request, did not include any version supported by this server"));
	    	        		} // invalid request.version
    	        	}//End else -- featureTypeId given
    	      }//End if -- Service = WFS
    	      else{
    	        // Any SERVICE other than exactly "WFS", including null, is reported as a missing
    	        // service value.
    	        se.setAttribute("code","MissingParameterValue");
    			se.setAttribute("locator","service");
  				se.appendChild(doc.createTextNode("Operation request does not include a parameter value"));
    	      }
    	      
	  		return exp;
	}//End serviceExceptionReporting(...)
}
