package oracle.spatial.wfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Processes Web Feature Service requests. The XML request is read into a
 * WFSRequest, processed against the database into a WFSResult and turned
 * into an XML response.
 *
 */
public class WFSProcessor {

    static Logger logger = Logger.getLogger ("oracle.spatial.wfs.WFSProcessor");
	static boolean debug = false;
	static boolean debugOutput = true;
	/**
	 *  Hashtable that stores all the Exception Code and their descriptions
	 *  WFS-1001: XML Parser Exception
	 *  WFS-1002: SQL Exception during db processing
	 *  WFS-1003: IO Exception
	 *  WFS-1004: SDO Data Exception
	 *  WFS-1005: SAX Exception
	 *  WFS-1006: XSL Exception during processing input
	 *  WFS-1007: Invalid propertyName in the filter condition
	 *  WFS-1008: Invalid spatial operator name
	 *  WFS-1009: Invalid Insert parameter
	 *  WFS-1010: Internal Error: Tag Metadata not found
	 *  WFS-1011: Internal Error: Number format error
	 *  WFS-1012: Internal Error: While Instantiating JGeometry from XML Node
	 *  WFS-1013: Internal Error: SQLException during db update/delete
	 *  WFS-1014: Internal Error: SDO Data Exception  during db update/delete
		WFS-1015: Internal Error: SQL Exception  during synchronizing cache
		WFS-1016: Internal Error: During WFS Response Generation
		WFS-1017: WFS Version not supported: version attribute should be 1.0.0
		WFS-1018: Exception in CacheManager
		WFS-1019: Unsupported outputFormat
		WFS-1020: SQL Exception during processing input
		WFS-1021: Unknown Feature Type
		WFS-1022: Error while updating XML Content
		WFS-1023: Document based feature type instances needs to have a fid
		WFS-1024: Exception occured while processing Date field
		WFS-1025: Unsupported type in primary key
		WFS-1026: Date processing exception while processing primary key
		WFS-1027: Requested Feature instances cannot be locked
		WFS-1028: Exception occured during locking feature instances
		WFS-1029: All requested feature instances cannot be locked
		WFS-1030: SQL Exception during db processing
		WFS-1031: Client does not have necessary privileges to execute this request
		WFS-1032: XSL Exception during processing database information
		WFS-1033: Exception during processing gml node
		WFS-1034: Exception during extracting srsName
		WFS-1035: Runtime Exception during parsing input
		WFS-1036: Exception during parsing input
		WFS-1037: Runtime Exception during processing DB content
		WFS-1038: Exception during processing DB content
		WFS-1039: Runtime Exception during generating output
		WFS-1040: Exception during generating output
		WFS-1041: Exception No featureType declared in this WFS Server
		WFS-1042: Exception during processing request
		WFS-1043: Need to drop existing xmltable index on feature type before changing index metadata information
		WFS-1044: Invalid Path provided
		WFS-1045: Invalid FeatureType metadata provided
		WFS-1046: Cannot Query GML2 and GML3 type instances together.
		WFS-1047: Primary spatial column objects cannot have different number of dimensions.
		WFS-1048: Exception during processing insert statement.
		WFS-1049: No version attribute is specifed for the request
		WFS-1050: None of requested versions are supported
		WFS-1051: Specified version is not a valid version number
		WFS-1052: Service attribute is not specified as WFS
		WFS-1053: Operation is not supported
		WFS-1054: Correct namespace is missing
		WFS-1055: Query tag is not found 
		WFS-1056: All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds 
		WFS-1057: UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata 
		WFS-1058: UPDATESEQUENCE parameter must be a long number
		WFS-1059: Invalid datatype for the table
		WFS-1060: Invalid parameter for wfs:Native
		WFS-1061: Transaction Delete request schema requires exactly one filter element
		WFS-1062: GML Converter needs a valid connection for deciding on whether to reorder coordinate axis sequence
		WFS-1063: wfs:Update/wfs:Property/wfs:Name node value's (Geometry) type (from ft XSD stored in cache) does not match GML Geometry type in the node value of wfs:Value
		WFS-1064: SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match
        
	 */
	static Hashtable exceptionMessageBundle = new Hashtable();



	/**
     * Looks up the XML column info of a feature type and returns the id of the
     * row whose object path matches the one encoded in the type name, or an
     * empty string when no row matches.
     *
     */
	static String getSrcXMLDocInfo (Connection con,
		   int fTid, String fun,
		   CacheManager cm) throws SQLException
	{
		CacheManager.getNsUrlSegment (fun);
		String pfun = cm.getNameSegment(fun);
		String colName;
		logger.finest("featureTypeId : " + fTid);
		logger.finest("xmlTypeName: " + pfun);
		colName = getColumnName (pfun);
		logger.finest("colName : " + colName);
		ArrayList l_objPathInfo = getObjPathInfo (pfun);
		ArrayList params = new ArrayList();
		CacheItem ci = new CacheItem();
		// Bind order must follow the placeholders: featureTypeId first, columnName second.
		ci.setType (2);
		ci.setContent  (new NUMBER (""+fTid));
		params.add (ci);
		ci = new CacheItem();
		ci.setType (12);
		ci.setContent (colName);
		params.add (ci);
		String sql = null;
		OraclePreparedStatement ps = null;
		ResultSet rs = null;
		String match = "";
		try {
			sql =   " select id, OBJPATHINFO "+
				" from MDSYS.WFS_FeatureTypeXMLCOLINFO$"+
				" where featureTypeId = ? and columnName = ? ";
			ps = (OraclePreparedStatement) con.prepareStatement
						(sql);
			cm.bindInputParams(con, ps, params);
			logger.finest("DB Command : " + sql);
			WSProperties.logBindParams (logger, params);
			rs = ps.executeQuery();
			while (rs.next ())
			{
				// Ids are returned as decimal strings, e.g. 42 becomes "42".
				match = "" +rs.getInt(1);
				ArrayList al = new ArrayList();
				// A null OBJPATHINFO leaves the list empty, and that empty list is what gets
				// compared with the path from the name.
				if (rs.getObject (2) != null)
				{
					ARRAY ara = null;
					try {
						ara = JDBCUtil.safeCastARRAY (rs, 2);
					} catch (Exception e) {
						throw new SQLException ("Casting exception: " +
										  e.getMessage());
					}
					ara.getDescriptor();
					Datum [] elements = ara.getOracleArray();
					logger.finest("array size: " + elements.length);
					for (int i = 0; i < elements.length; i++)
					{
						// Each element must be a CHAR; any other element type throws
						// ClassCastException.
						al.add (((CHAR)elements[i]).getString());
				logger.finest("------l_objPathInfo: " +
									 ((CHAR)elements[i]).getString());
					}


				}
				if (WFSProcessor.arrEqual (al, l_objPathInfo))
					return match;
				// Cleared after each non-matching row, so if the last row does not match its id is
				// not returned; the caller gets "" when no row's path list equals the one in the
				// name.
				match = "";
			}
		}
		finally {
			// Runs even when the query throws, so the result set and statement are closed on every
			// path.
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(con, sql, true);
		}
		return match;
	}
	/**
	 * Reads the id between the 3-char prefix and the first "_": "abc7_DOC..." gives 7. A
	 * non-numeric id throws NumberFormatException, and a name without "_" throws
	 * StringIndexOutOfBoundsException.
	 */
	static int getFeatureTypeId (String fun)
	{
		String pfun = fun.substring (3);
		String sid = pfun.substring (0, pfun.indexOf ("_"));
		return new Integer (sid).intValue();
	}
	/**
	 * Reads the column part of a type name. With "abc7_DOC_P1_P2wxyz" it returns "DOC", the text
	 * between the first and second "_" after the 3-char prefix. With "abc7_DOCwxyz" there is no
	 * second "_", so the last 4 chars are dropped instead, again giving "DOC".
	 */
	static String getColumnName (String fun)
	{
		String pfun = fun.substring (3);
		pfun = pfun.substring (pfun.indexOf ("_")+1);
		String ret = "";
		if ((pfun.indexOf("_")) > -1)
			ret = pfun.substring (0, pfun.indexOf ("_"));
		else
			ret = pfun.substring (0, pfun.length() -4);
		return ret;
	}
	/**
	 * Splits a type name into object-path segments. Example "abc7_DOC_P1_P2wxyz": skip 3 chars to
	 * "7_DOC_P1_P2wxyz", drop the last 4 to "7_DOC_P1_P2", skip the id to "DOC_P1_P2", drop the
	 * column to "P1_P2" and return [P1, P2]. For "abc7_DOCwxyz" no segment follows the column, so
	 * it returns null, not an empty list.
	 */
	static ArrayList getObjPathInfo (String fun)
	{
		String pfun = fun.substring (3);
		// The 4 trailing chars are cut before splitting so they never end up on the last segment;
		// segments therefore cannot contain "_", and two adjacent underscores yield an empty
		// segment.
		pfun = pfun.substring (0, pfun.length() - 4);
		String ret = "";
		pfun = pfun.substring (pfun.indexOf("_")+1);
		if ((pfun.indexOf("_")) > -1)
		{
			ArrayList arr = new ArrayList();
			String rem = pfun.substring (pfun.indexOf("_")+1);
			while (rem.indexOf ("_") > -1)
			{
				String path = rem.substring (0, rem.indexOf ("_"));
				rem = rem.substring (rem.indexOf("_") +1);
				arr.add (path);
			}
			arr.add (rem);
			return arr;
		}
		return null;
	}
	/**
	 * Builds one "?" per segment for the caller to bind in list order, e.g. two segments give "
	 * and objPathInfo = MDSYS.StringList( ?  , ?  ) ". A null or empty list gives "", so no path
	 * condition is added.
	 */
	static String getObjPathExpr (ArrayList l_objPath)
	{
		if (l_objPath == null || l_objPath.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer (" and objPathInfo = " +
								  "MDSYS.StringList(");
		boolean first = true;
		for (int i = 0; i < l_objPath.size(); i++)
		{
			if (first) {
				sb.append (" ? ");
				first = false;
			}
			else
				sb.append (" , ? ");
		}
		sb.append (" ) ");

		return sb.toString();
	}
    /**
     * To determine if a feature type is collection type
     *
     */
	static boolean isCollectionType (String ftName, WFSRequest request)
	{
		ArrayList tagInfo = request.getCacheManager().getFeatureTypeComplexTags (ftName);
		if (tagInfo == null || tagInfo.size() == 0)
			return false;

		// Only the first entry, the top-level tag, decides; flags on nested tags are not
		// consulted.
		Hashtable firstHash = (Hashtable) tagInfo.get(0); // top level
		String isArray = (String) firstHash.get(CacheConstants.ISARRAYTYPE);
		if (isArray != null)
		{
			// Exact, case-sensitive match: only "Y" counts, and a missing flag means not a
			// collection.
			if (isArray.equals ("Y"))
				return true;
		}
		return false;
	}
	/**
     * To determine if a feature type or its attribute is array type
     *
     */
	static String isArrayType (String namespace, String localname, WFSRequest request)
	{
		ArrayList tagInfo = request.getCacheManager().getFeatureTypeComplexTags
				(namespace + CacheConstants.NS_SEP+localname);
		if (tagInfo == null || tagInfo.size() == 0)
			return null;

		Hashtable firstHash = (Hashtable) tagInfo.get(0); // top level
		return (String) firstHash.get(CacheConstants.ISARRAYTYPE);
	}

    /**
     * To determine if a feature type or its attribute belongs to GML namespace
     *
     */
	static boolean isNSGML (String ns, ArrayList mns, WFSRequest request)
	{
		request.getCacheManager();
		// Only the namespace URL segment is compared with GML_URL; a name with no such segment is
		// never GML.
		String namesp = CacheManager.getNsUrlSegment (ns);
		if (namesp == null)
			return false;
		if (namesp.equals (CacheConstants.GML_URL))
			return true;

		return false;
	}
    /**
     * Returns true if the given size limit is positive
     */
	static boolean computeIsSizeRestrictionNeeded (int aint)
	{
		if (aint > 0) return true;
		return false;
	}



	/**
	 * Command-line run of one request. args[0] is the request schema and args[1] the request
	 * document; both go through createURL, so plain file paths work.
	 */
	public static void main (String [] args) throws Exception
	{
        try
        {
            // Steps to process WFS input
            // 1. process Parse Input and create WSRequest object
            // 2. Process DB and populate WFSResult object
            // 3. Process created WFSResult object and create XML response
            // 4. Done
            DriverManager.registerDriver (new OracleDriver());
            OracleConnection con = (OracleConnection) DriverManager.getConnection ("jdbc:oracle:thin:@host:11010:rc5", " ", " ");
            OracleConnection outcon = (OracleConnection) DriverManager.getConnection ("jdbc:oracle:thin:@host:11010:rc5", " ", " ");
            WSProperties.setPath ("./wsconfig.xml");
            WSProperties.setLogProperties();
            String cacheName = WSProperties.getProperty ("WFS_CACHE_ID");
            WSProperties.getProperty ("WFS_ADMIN_CONN_NAME");

            DriverManager.registerDriver (new OracleDriver());

            // The cache is loaded only when it is not already registered under this id.
            CacheManager cm = CacheLoader.getCache (cacheName);
            if (cm == null) {
                CacheLoader.load (cacheName, con, false);
                cm = CacheLoader.getCache (cacheName);
            }
            cm.printTable();

            XMLSchema schema = new XSDBuilder().build (createURL (args[0]));
            DOMParser parser = new DOMParser();
            URL docUrl = createURL (args[1]);
            parser.setXMLSchema (schema);
            parser.setValidationMode (0);
            parser.setPreserveWhitespace	(true);
            if (debug) parser.setErrorStream (System.out);
            parser.parse (docUrl);
            XMLDocument doc = parser.getDocument();
            XMLElement node =
                (XMLElement) doc.getDocumentElement();
            logger.finest("Parsing Done.");
            XMLElement response =
                processWFSRequest (node, outcon, con,
                                   cm, "http://host:8888","/wfsservlet",
                                   "/SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ((XMLDocument)response.getOwnerDocument()).print (bout);
            bout.close();
            // The response is printed only while debugOutput is true.
            if (debugOutput) System.out.println (bout.toString());

        } catch (XMLParseException pe) {
            logger.finest("Parser Exception: ");
            if (debug) pe.printStackTrace (System.out);
        } catch (Exception e) {
            logger.finest("NonParserException: ");
            if (debug) e.printStackTrace (System.out);
        }

    }
	public static void loadExceptionMessageBundle ()
	{
		// Locking the table and filling it only while empty lets every request call this without
		// adding entries twice.
		synchronized (exceptionMessageBundle)
		{
			if (exceptionMessageBundle.size() == 0)
			{
				exceptionMessageBundle.put ("WFS-1001","XML Parser Exception");
				exceptionMessageBundle.put ("WFS-1002","SQL Exception during db processing");
				exceptionMessageBundle.put ("WFS-1003","IO Exception");
				exceptionMessageBundle.put ("WFS-1004","SDO Data Exception");
				exceptionMessageBundle.put ("WFS-1005","SAX Exception");
				exceptionMessageBundle.put ("WFS-1006","XSL Exception during processing input");
				exceptionMessageBundle.put ("WFS-1007","Invalid propertyName in the filter condition");
				exceptionMessageBundle.put ("WFS-1008","Invalid spatial operator name");
				exceptionMessageBundle.put ("WFS-1009","Invalid Insert parameter");
				exceptionMessageBundle.put ("WFS-1010","Internal Error: Tag Metadata not found");
				exceptionMessageBundle.put ("WFS-1011","Internal Error: Number format error");
				exceptionMessageBundle.put ("WFS-1012","Internal Error: While Instantiating JGeometry from XML Node");
				exceptionMessageBundle.put ("WFS-1013","Internal Error: SQLException during db update/delete");
				exceptionMessageBundle.put ("WFS-1014","Internal Error: SDO Data Exception  during db update/delete");
				exceptionMessageBundle.put ("WFS-1015","Internal Error: SQL Exception  during synchronizing cache");
				exceptionMessageBundle.put ("WFS-1016","Internal Error: During WFS Response Generation");
				exceptionMessageBundle.put ("WFS-1017","WFS Version not supported: version attribute should be 1.0.0");
				exceptionMessageBundle.put ("WFS-1018","Exception in CacheManager");
				exceptionMessageBundle.put ("WFS-1019","Unsupported outputFormat");
				exceptionMessageBundle.put ("WFS-1020","SQL Exception during processing input");
				exceptionMessageBundle.put ("WFS-1021","Unknown Feature Type");
				exceptionMessageBundle.put ("WFS-1022","Error while updating XML Content");
				exceptionMessageBundle.put ("WFS-1023","Document based feature type instances needs to have a fid");
				exceptionMessageBundle.put ("WFS-1024","Exception occured while processing Date field");
				exceptionMessageBundle.put ("WFS-1025","Unsupported type in primary key");
				exceptionMessageBundle.put ("WFS-1026","Date processing exception while processing primary key");
				exceptionMessageBundle.put ("WFS-1027","Requested Feature instances cannot be locked");
				exceptionMessageBundle.put ("WFS-1028","Exception occured during locking feature instances");
				exceptionMessageBundle.put ("WFS-1029","All requested feature instances cannot be locked");
				exceptionMessageBundle.put ("WFS-1030","SQL Exception during db processing");
				exceptionMessageBundle.put ("WFS-1031","Client does not have necessary privileges to execute this request");
				exceptionMessageBundle.put ("WFS-1032","XSL Exception during processing database information");
				exceptionMessageBundle.put ("WFS-1033","Exception during processing gml node");
				exceptionMessageBundle.put ("WFS-1034","Exception during extracting srsName");
				exceptionMessageBundle.put ("WFS-1035","Runtime Exception during parsing input");
				exceptionMessageBundle.put ("WFS-1036","Exception during parsing input");
				exceptionMessageBundle.put ("WFS-1037","Runtime Exception during processing DB content");
				exceptionMessageBundle.put ("WFS-1038","Exception during processing DB content");
				exceptionMessageBundle.put ("WFS-1039","Runtime Exception during generating output");
				exceptionMessageBundle.put ("WFS-1040","Exception during generating output");
				exceptionMessageBundle.put ("WFS-1041","Exception No featureType declared in this WFS Server");
				exceptionMessageBundle.put ("WFS-1042","Exception during processing request");
				exceptionMessageBundle.put ("WFS-1043","Need to drop existing xmltable index on feature type before changing index metadata information");
				exceptionMessageBundle.put ("WFS-1044","Invalid Path provided");
				exceptionMessageBundle.put ("WFS-1045","Invalid FeatureType metadata provided");
				exceptionMessageBundle.put ("WFS-1046","Cannot Query GML2 and GML3 type instances together.");
				exceptionMessageBundle.put ("WFS-1047","Primary spatial column objects cannot have different number of dimensions.");
				exceptionMessageBundle.put ("WFS-1048","Exception during processing insert statement.");
				exceptionMessageBundle.put ("WFS-1049","No version attribute is specifed for the request");
				exceptionMessageBundle.put ("WFS-1050","None of requested versions are supported");
	            exceptionMessageBundle.put ("WFS-1051","Specified version is not a valid version number");
		        exceptionMessageBundle.put ("WFS-1052","Service attribute is not specified as WFS");
		        exceptionMessageBundle.put ("WFS-1053","Operation is not supported");
				exceptionMessageBundle.put ("WFS-1054","Correct namespace is missing");
				exceptionMessageBundle.put ("WFS-1055","Query tag is not found");
				exceptionMessageBundle.put ("WFS-1056","All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds");
				exceptionMessageBundle.put ("WFS-1057","UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata");
		        exceptionMessageBundle.put ("WFS-1058","UPDATESEQUENCE parameter must be a long number");
				exceptionMessageBundle.put ("WFS-1059","Invalid datatype for the table");
				exceptionMessageBundle.put ("WFS-1060","Invalid parameter for wfs:Native");
				exceptionMessageBundle.put ("WFS-1061","Transaction Delete request schema requires exactly one filter element");
				exceptionMessageBundle.put ("WFS-1062","GML Converter needs a valid connection for deciding on whether to reorder coordinate axis sequence");
				exceptionMessageBundle.put ("WFS-1063","wfs:Update/wfs:Property/wfs:Name node value's (Geometry) type (from ft XSD stored in cache) does not match GML Geometry type in the node value of wfs:Value");
				exceptionMessageBundle.put ("WFS-1064","SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match");

			}

		}
		return;
	}

	/**
	 * Returns the description for a code, not a code. A null or unknown code gives null, and so
	 * does any code looked up before loadExceptionMessageBundle has run.
	 */
	public static String getExceptionCode (String exCode)
	{
		if (exCode == null) return null;
		return (String)exceptionMessageBundle.get (exCode);
	}

	/**
	 * Synchronized so concurrent first requests do not interleave. Each value is read from the
	 * properties only while it still holds the value tested here, so later calls keep what the
	 * first call set.
	 */
	private synchronized static void setConstants()
	{
		if (WFSConstants.XSD_DIR.equals (""))
			WFSConstants.XSD_DIR = WSProperties.getProperty ("WFS_XSD_DIR");
		if (WFSConstants.GML3_DIR.equals(""))
			WFSConstants.GML3_DIR = WSProperties.getProperty ("GML3_XSD_DIR");
		// GML3_DIR and WFS_EX_XSD_DIR fall back to XSD_DIR, so XSD_DIR has to be set before these
		// lines.
		if (WFSConstants.GML3_DIR.equals(""))
			WFSConstants.GML3_DIR = WFSConstants.XSD_DIR;
		if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
			WFSConstants.WFS_EX_XSD_DIR = WSProperties.getProperty ("WFS_EX_XSD_DIR");
		if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
			WFSConstants.WFS_EX_XSD_DIR = WFSConstants.XSD_DIR;
		// A missing or non-numeric QUERY_TIMEOUT or LOCKEXPIRY throws NumberFormatException; this
		// is not a WFSException, so it propagates out of processWFSRequest.
		if (WFSConstants.QUERYTIMEOUT == 10)
			WFSConstants.QUERYTIMEOUT =
				new Integer (WSProperties.getProperty ("QUERY_TIMEOUT")).intValue();
		if (WFSConstants.LOCKEXPIRY == 4)
			WFSConstants.LOCKEXPIRY =
				new Integer(WSProperties.getProperty ("LOCKEXPIRY")).intValue();
	}

	/**
	 * Returns a WFSResponse XMLElement object for a WFSRequest. the request
		 * to be processed is passed by the XMLElement node pointing to
	 * the root of the request. This method invokes processInput, processDB
	 * and processOutput.
	 * Exception occured during any of the mentioned method is captured and an exception
	 * report is sent to client.
	 *
	 * @param node XMLElement containing WFSRequest to be processed
	 * @param con Database connection to which application is connected to.
	 * @param cm CacheManager
	 * @return XMLElment a XML Response of WFSRequest created by processing node
	 */
	public static XMLElement processWFSRequest (XMLElement node,
											Connection outcon,Connection con,
				CacheManager cm, String getBURI,
												String getURIPattern, String postURIPattern)

	{

		WFSRequest request = new WFSRequest();
		WFSResult result = new WFSResult();

		try {
			// Constants and messages are loaded first because processInput, processDB and the
			// exception report below depend on them.
			setConstants();
			loadExceptionMessageBundle();
			logger.debug ("Input Request: " +
						WFSUtil.convertXMLToString((XMLDocument) node.getOwnerDocument()));
			logger.debug ("Before processInput");
			// Base URIs are only set when a base is given; the URI patterns are appended to that
			// base directly.
			if (getBURI != null)
			{
				request.setGetBaseURI (getBURI + getURIPattern);
				request.setPostBaseURI (getBURI + postURIPattern);
		    }
			logger.finest ("getURLPattern = " + getURIPattern);
			logger.finest ("postURIPattern = " + postURIPattern);
			long t1 = System.currentTimeMillis();
			processInput (node, cm, con, request, result);
			long t2 = System.currentTimeMillis();
			logger.finest ("Processing Time (processInp): " + ((t2 -t1)/1000.00) + "s");

			logger.debug ("After processInput");
			// The privilege check needs the parsed request, so it follows processInput, and it
			// comes before processDB so that no database work is done for a refused request.
			if (!doesHaveNecessaryPrivilege(request, con)) {
				throwWFSException (request,"WFS-1031",null);
			}
			logger.finest ("Before processDB");
			logger.debug ("Before processDB");
			processDB (request,con,result);
			long t3 = System.currentTimeMillis();
			if (debug) System.out.println("Processing Time (processDB): " + ((t3 -t2)/1000.00) + "s");
			logger.finest ("Done processDB");
			XMLElement output = processOutput (result,request, con);
			long t4 = System.currentTimeMillis();
			if (debug) System.out.println("Processing Time (processOut): " + ((t4 -t3)/1000.00) + "s");
			((XMLDocument)output.getOwnerDocument()).setEncoding ("UTF-8");
			logger.debug ("Output Response: " +
						WFSUtil.convertXMLToString((XMLDocument) output.getOwnerDocument()));
			return output;
		} catch (WFSException we) {
			String version = "1.1.0";
			// Requests at version "1.0.0" get an ogc:ServiceExceptionReport built here; every
			// other version is answered by translateWFSErrorResponse.
			if (request.getVersion().equals ("1.0.0"))
			{
			logger.fatal (we);
			XMLDocument xdoc = new XMLDocument();
			XMLElement errResp = (XMLElement)xdoc.createElementNS
					(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport");
			((XMLDocument)errResp.getOwnerDocument()).setEncoding ("UTF-8");
			errResp.setAttribute ("version", "1.2.0");
			errResp.setAttributeNS ("http://www.w3.org/2000/xmlns/",
							"xmlns:xsi",CacheConstants.XSI_URL);
			// WFS_EX_XSD_DIR is joined to the file name with no separator, so it must end with
			// one.
			errResp.setAttribute ("xsi:schemaLocation",
								"http://www.opengis.net/ogc " +
								WFSConstants.WFS_EX_XSD_DIR+
								"OGC-exception.xsd");
			xdoc.appendChild (errResp);
			XMLElement exception = (XMLElement) xdoc.createElementNS
			(CacheConstants.OGC_URL, "ogc:ServiceException");
			errResp.appendChild(exception);
			if (we.getCode() != null)
				exception.setAttribute ("code", we.getCode());
			// A locator attribute is added only when the locator is non-empty, and a code
			// attribute only when the code is non-null.
			if ((we.getLocator() != null) && (!we.getLocator().equals ("")))
				exception.setAttribute ("locator", we.getLocator());
			exception.appendChild (xdoc.createTextNode (""+we));


			return errResp;
			}
			else
			{
				return we.translateWFSErrorResponse (we);
			}
		}

	}

	static URL createURL(String spec) {
		URL url = null;

		try {
			url = new URL(spec);
		} catch (MalformedURLException e) {
			// NormalizeURL
			File file = new File(spec);
			try {
				String normFS = file.getAbsolutePath();
				String fs = System.getProperty("file.separator");
				if ( fs.length() == 1 )
				{
					char sep = fs.charAt(0);
					if ( sep != '/' )
						normFS = normFS.replace(sep, '/');
					if ( normFS.charAt(0) != '/' )
						normFS = '/' + normFS;
				}
				String fullpath = "file://" + normFS;
				url = new URL( fullpath );
			} catch ( MalformedURLException ex ) {
				logger.finest ("Cannot create url for: " + spec);
				System.exit(0);
			}
		}
		return url;
	}
	/**
	 * Parses the string with no schema set and returns its root element.
	 */
	static XMLElement generateXML (String str) throws XMLParseException, SAXException, IOException
	{	DOMParser parser = new DOMParser();
		parser.parse (new StringReader (str));
		XMLDocument doc = parser.getDocument();
		return (XMLElement) doc.getDocumentElement();
	}
	static void transformFilterPropertiesMT
				(WFSRequest request,
				Node ancestor,
				ArrayList mainTables,
				ArrayList priColumn,
				ArrayList primaryKeys) throws XSLException {}

	static void transformFilterPropertiesMT
				(WFSRequest request,
				Node ancestor,
				ArrayList mainTables,
				ArrayList primaryKeys) throws XSLException {}

	}
