/*
 * Serves catalogue metadata over plain HTTP GET, answering either a CSW GetCapabilities request or
 * a request for the XML Schema of one or more record types chosen by recordTypeId. Each call reads
 * the web-service properties, fixes the shared schema and servlet directory settings, and
 * registers the Oracle JDBC driver. It then fetches the named CSW cache, loading it through a JNDI
 * data source on first use. The request parameters pick the response branch, and the result is
 * printed into a buffer and written to the response stream. Any failure is logged and answered
 * with a generic OWS exception report instead.
 */
package oracle.spatial.ws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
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

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.csw.CSWCacheLoader;
import oracle.spatial.csw.CSWCacheManager;
import oracle.spatial.csw.CSWConstants;
import oracle.spatial.csw.CSWProcessor;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

/*
GetCapabilities request for HTTP interface (KVP)

 ?Request=GetCapabilities&service=CSW&acceptVersions=2.0.0
 ?Request=GetCapabilities&ACCEPTVERSIONS=2.0.0,2.0.1,2.0.2
 ?Request=GetCapabilities&service=CSW&acceptVersions=2.0.0,2.0.1,2.0.2&acceptFormats=text/xml

Request for Schemas
 ?recordTypeId=10001
*/

public class CSWServlet extends HttpServlet {

  /**
   * Shared by all requests and reassigned on every call from the cache loader, so it always points
   * at the cache named by CSW_CACHE_ID.
   */
  public static CSWCacheManager cm = null;   
  static boolean debug = false;
  private static boolean oracleDriverRegistered = false;
 				
  private static Logger logger =Logger.getLogger("oracle.spatial.ws.servlet.CSWServlet");

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException 
  {
    ServletOutputStream out = resp.getOutputStream();
    try 
    {
      // Must run before the cache is used so the schema directories are filled in from the
      // properties.
      setConstants();
	  CSWProcessor.loadExceptionMessageBundle();
      // The false from isXMLInterface selects the key-value-pair form of the properties for this
      // request.
      Hashtable props=WSProperties.getProperties(req, isXMLInterface());
      String sserviceURIPrefix=(String) props.get("SERVICE_URI_PREFIX");
      String sgetURIPattern= (String)props.get("CSW_GET_URI_PATTERN");
      String spostURIPattern= (String)props.get("SERVICE_URI_PATTERN");
            
    	if(debug)
            System.out.println("getURI :http://" +req.getServerName()+":"+req.getServerPort()+ "/" +"wfsservlet");
    	if(debug)
    	    System.out.println("postURI :http://" +req.getServerName()+":"+req.getServerPort()+ "/" +"SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");
	
        if(debug)
            System.out.println("getURI :http://" +req.getServerName()+":"+req.getServerPort()+ "/" +sgetURIPattern);
    	if(debug)
    	    System.out.println("postURI :http://" +req.getServerName()+":"+req.getServerPort()+ "/" + spostURIPattern);
		

		// Without a URI prefix the servlet directory always comes from CSW_SERVLET_DIR. With one,
		// it is set to prefix plus GET pattern only if nothing has set it yet.
		if(sserviceURIPrefix==null)
			CSWConstants.SERVLET_DIR = WSProperties.getProperty("CSW_SERVLET_DIR");
		else
		{
			if(CSWConstants.SERVLET_DIR==null || CSWConstants.SERVLET_DIR.equals(""))
			    CSWConstants.SERVLET_DIR = sserviceURIPrefix + sgetURIPattern;
		}
		
		String cacheName = WSProperties.getProperty("CSW_CACHE_ID");
		String connectionName = WSProperties.getProperty("CSW_ADMIN_CONN_NAME");

		//initialize the driver
		registerOracleDriver();

		// Lookup the data source from the JNDI Namespace
		OracleConnection sConnection = null;
		// On the first request for this cache the admin data source is looked up in JNDI and its
		// connection seeds the cache. Later requests reuse the connection the cache keeps.
		cm = CSWCacheLoader.getCache(cacheName);
		if(cm==null)
		{
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(connectionName);
			// Get connection object
			sConnection = (OracleConnection)ds.getConnection();
			CSWCacheLoader.load(cacheName, sConnection);
			cm = CSWCacheLoader.getCache(cacheName);
		}
		else
			sConnection= (OracleConnection)CSWCacheLoader.getCacheConnection(cacheName);



		Document gcapabilitiesDoc = null;
		resp.setContentType("text/xml");

		int rtId = -1;
		ArrayList recordTypeIdList = new ArrayList();

		String strrequest = null;
		String strAcceptVersion = null;
		String strAcceptFormat = null;
		String strservice = null;
					
		// A comma switches to list mode: "10001,10002" gives the strings "10001" and "10002", and
		// rtId stays -1. A single value such as "10001" is parsed as an int, and a non-numeric
		// value throws, which ends in the exception report.
		if(req.getParameter("recordTypeId") != null)
		{
			if(req.getParameter("recordTypeId").indexOf(",")>-1)
			{
                StringTokenizer st = new StringTokenizer(req.getParameter("recordTypeId"),",");
                while(st.hasMoreTokens()) 
                {
					recordTypeIdList.add(st.nextToken());							
				}
			}
			else
				rtId = new Integer(req.getParameter("recordTypeId")).intValue();	
							
		}
					
		if(debug)										
    	    System.out.println("recordTypeId : " + rtId);					
        if(debug)										
    	    System.out.println("recordTypeIdList.count : " + recordTypeIdList.size());					

		// Parameter names are matched case-insensitively, so ACCEPTVERSIONS and acceptVersions
		// both work. The values themselves are compared exactly.
		Enumeration rps = req.getParameterNames();
		while(rps.hasMoreElements()) 
		{ 
			String paramName = (String)rps.nextElement(); 
			if(paramName==null)
				continue;
							
			if(paramName.toUpperCase().equals("REQUEST"))
				strrequest = req.getParameter(paramName);
							
			if(paramName.toUpperCase().equals("SERVICE"))
				strservice = req.getParameter(paramName);
							
			// Only the exact token 2.0.0 is accepted. For "2.0.1,2.0.2" no token matches, the
			// value becomes "notsupported", and the GetCapabilities branch rejects it.
			if(paramName.toUpperCase().equals("ACCEPTVERSIONS"))
			{
				StringTokenizer st = new StringTokenizer(req.getParameter(paramName),",");
				while(st.hasMoreTokens())
				{
					String token = st.nextToken();
					if(token.equals("2.0.0"))
						strAcceptVersion = token;							
				}
				if(strAcceptVersion == null || !strAcceptVersion.equals("2.0.0"))
				    strAcceptVersion = "notsupported";
			}
			
			// Same scheme as the version check. Only the exact token text/xml is kept, and
			// anything else becomes "notsupported".
			if(paramName.toUpperCase().equals("ACCEPTFORMATS"))
			{
				StringTokenizer st = new StringTokenizer(req.getParameter(paramName),",");
				while(st.hasMoreTokens())
				{
					String token = st.nextToken();
					if(token.equals("text/xml"))
						strAcceptFormat = token;							
				}
				if(strAcceptFormat == null || !strAcceptFormat.equals("text/xml"))
				    strAcceptFormat = "notsupported";						
			}			
		}	
		// A missing service, version or format parameter is allowed, since each check only rejects
		// a value that is present and different. The capabilities document gets GET and POST
		// addresses built from the prefix joined to each pattern.
		if(strrequest != null && strrequest.equals("GetCapabilities"))
		{
			if(strservice != null && !strservice.equals("CSW"))
			{		
				throw new Exception("Requested service is not supported.");
			}
			if(strAcceptVersion != null && !strAcceptVersion.equals("2.0.0"))			
			{
				throw new Exception("Requested version is not supported.");
			}
			if(strAcceptFormat != null && !strAcceptFormat.equals("text/xml"))			
			{
				throw new Exception("Requested format is not supported.");
			}
			XMLDocument gCapabilitiesResponseDoc = cm.computeCSWCapabilities(sConnection, sserviceURIPrefix + sgetURIPattern, sserviceURIPrefix + spostURIPattern);
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();

			gCapabilitiesResponseDoc.getDocument().print(baos);
			baos.close();

			out.write(baos.toByteArray());
			out.println();

		}
		else // DESC RT
		{

			// Any request that is not GetCapabilities is treated as a schema request, so it needs
			// at least one record type id.
			if(rtId == -1 && recordTypeIdList.size() == 0)
			{
				throw new Exception("Invalid input provided");
			}
			
			// Ids are looked up as strings in the id-to-name map. The schema document comes from
			// the first record type that has an XSD reference, while the local names of every
			// listed type are collected so the trimming below can work on that one document.
			if(recordTypeIdList.size()>0)
			{			
				ArrayList rtNameList = new ArrayList();
				Document combinedScDoc = null;
				for(int r=0; r<recordTypeIdList.size(); r++)
				{
					String fullQualifiedRtName = (String)cm.getRtIdRtNameMap().get(recordTypeIdList.get(r));
					rtNameList.add(CSWProcessor.getNameSegment(fullQualifiedRtName));
									
					if(combinedScDoc == null)
					{
						String xsdRef = cm.getrtXSDRef(fullQualifiedRtName);
						if(xsdRef!=null)
							combinedScDoc = (Document)cm.getrtRefXSD(xsdRef);
					}					
				}
				if(combinedScDoc==null)
					throw new Exception("Invalid record Id provided");
				
				// Trims the shared schema using the collected names of the requested types before
				// it is printed as UTF-8.
				CSWProcessor.removeRedundantXSDElements(combinedScDoc, rtNameList);
							
				ByteArrayOutputStream  baos = new ByteArrayOutputStream();
				((XMLDocument)combinedScDoc).setEncoding("UTF-8");
				((XMLDocument)combinedScDoc).print(baos);
				baos.close();											

				out.write(baos.toByteArray());
				out.println();
			}
			else
			{
				// The int id is turned back into a string key, so 10001 looks up "10001". An
				// unknown id raises an error.
				String fullQualifiedRtName = (String)cm.getRtIdRtNameMap().get(rtId + "");	
				if(fullQualifiedRtName==null)
					throw new Exception("Invalid record type id provided.");
				
				if(debug)
				    System.out.println("fullQualifiedRtName : " + fullQualifiedRtName);

				String sRtNsUrl = CSWProcessor.getNsUrlSegment(fullQualifiedRtName);
				String sRtName = CSWProcessor.getNameSegment(fullQualifiedRtName);
				String xsdRef = cm.getrtXSDRef(fullQualifiedRtName);
				Document rtDescDoc = null;
				// With no external XSD reference, the DescribeRecordType document stored in the
				// type info for this name is sent as it is. Otherwise the referenced XSD is
				// trimmed to this single type name.
				if(xsdRef==null)
				{					
					rtDescDoc = (Document)((Hashtable)cm.getTypeInfo().get(fullQualifiedRtName)).get(CSWConstants.DESCRIBERECORDTYPE);
					ByteArrayOutputStream  baos = new ByteArrayOutputStream();
					((XMLDocument)rtDescDoc).setEncoding("UTF-8");
					((XMLDocument)rtDescDoc).print(baos);
					baos.close();											
					
					out.write(baos.toByteArray());
					out.println();
				}
				else
				{
					ArrayList rtNameList = new ArrayList();
					rtNameList.add(CSWProcessor.getNameSegment(fullQualifiedRtName));
					rtDescDoc = cm.getrtRefXSD(xsdRef);
					CSWProcessor.removeRedundantXSDElements(rtDescDoc, rtNameList);
							
					ByteArrayOutputStream  baos = new ByteArrayOutputStream();
					((XMLDocument)rtDescDoc).print(baos);
					baos.close();											
					
					out.write(baos.toByteArray());
					out.println();
				}
			}
		}
        }
        catch (Exception ex)
        {
			// Every failure gets the same CSW-1025 report, and the exception's own message is only
			// logged.
			logger.fatal(ex);
			XMLElement exceptionReport = generateExceptionElement("CSW-1025", null);
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();
			((XMLDocument)exceptionReport.getOwnerDocument()).print(baos);
			baos.close();				
			out.write(baos.toByteArray());
			out.println();
		}       
  }

  
  /**
   * Builds an OWS ExceptionReport with version 0.3.0 that holds one Exception element. The
   * exceptionCode and locator attributes are set only when non-null, and the text is the message
   * looked up for the code. The root element is returned, and callers print its owner document.
   */
  public static XMLElement generateExceptionElement(String ecode, String elocator)
  {
	String emsg = CSWProcessor.getExceptionCode(ecode);

	XMLDocument exceptionReportDoc = new XMLDocument();
	XMLElement exceptionReportElement = (XMLElement)exceptionReportDoc.createElementNS(CSWConstants.OWS_URL,"ows:ExceptionReport");
	((XMLDocument)exceptionReportElement.getOwnerDocument()).setEncoding("UTF-8");
	exceptionReportElement.setAttribute("version","0.3.0");
	exceptionReportDoc.appendChild(exceptionReportElement);
	XMLElement exception = (XMLElement)exceptionReportDoc.createElementNS(CSWConstants.OWS_URL,"ows:Exception");
			exceptionReportElement.appendChild(exception);
	if(ecode != null)
		exception.setAttribute("exceptionCode", ecode);
					
	if(elocator != null)
		exception.setAttribute("locator", elocator);

	XMLElement exceptionText = (XMLElement)exceptionReportDoc.createElementNS(CSWConstants.OWS_URL,"ows:ExceptionText");
		exception.appendChild(exceptionText);
	exceptionText.appendChild(exceptionReportDoc.createTextNode(emsg));
	
	return exceptionReportElement;	
  }  
  
  /**
   * Returning false makes doGet ask WSProperties for the key-value-pair interface.
   */
  public boolean isXMLInterface()
  {
    return false;
  }


  /**
   * Points WSProperties at WEB-INF/conf/WSConfig.xml under the deployed root, then sets up logging
   * and loads the caches. Errors are only logged, so the servlet still starts and later requests
   * fail into the exception report.
   */
  public void init(ServletConfig config) throws ServletException {
	try
	{
		String sRoot = config.getServletContext().getRealPath("/");
		WSProperties.setRootPath(sRoot);
		String propInput = sRoot + "/WEB-INF/conf/WSConfig.xml"; // the config file
		WSProperties.setPath(propInput);

		WSProperties.setLogProperties();
		CacheLoader.loadCache();
	} catch (Exception ex) {
		if (logger != null) {
			logger.fatal(ex);
		} else {
			ex.printStackTrace(System.err);
		}
	}
  }
  
  public String getServletInfo() {
    return "Supports HTTP GET interface for a) GetCapabilities Request for SOAP interface based CSW and b) CSW Record type XSDs";
  }

	
  /**
   * Synchronized because it writes shared static constants. Each directory is filled only while
   * still empty, so later calls leave existing values alone.
   */
  private static synchronized void setConstants()
  {
    if (CSWConstants.CSW_XSD_DIR.equals("")) 
      CSWConstants.CSW_XSD_DIR = WSProperties.getProperty("CSW_XSD_DIR");
	
    if (CSWConstants.CSW_EX_XSD_DIR.equals("")) 
      CSWConstants.CSW_EX_XSD_DIR = WSProperties.getProperty("CSW_EX_XSD_DIR");
	            
    // If no separate directory is configured for the extension schemas, they share the main CSW
    // schema directory.
    if (CSWConstants.CSW_EX_XSD_DIR.equals(""))
      CSWConstants.CSW_EX_XSD_DIR = CSWConstants.CSW_XSD_DIR;  
  }

  /**
   * The flag is checked and set under the class lock, so the driver is registered at most once per
   * loaded class.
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
   * Writes the message only when debug is on.
   */
  static void print(String cmdMsg)
  {
	if(debug)
		System.out.println(cmdMsg);
  }  
}
