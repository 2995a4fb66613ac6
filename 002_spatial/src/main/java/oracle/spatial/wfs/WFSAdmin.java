package oracle.spatial.wfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static; main drives a fixed set of demo setups, and the other methods work on
 * whatever connection the caller passes in.
 */
public class WFSAdmin {
	
	/**
	 * Shared logger behind print, so every diagnostic, including the full text of generated PL/SQL
	 * blocks, appears only when the finest level is enabled.
	 */
	static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSAdmin");
	/**
	 * Index flag values stored as the third field of each type triple: "1" leads to a plain index
	 * on the matching indexcol<n> of the $_RV table and "0" to a unique one. setXMLTableIndexInfo,
	 * createXMLTableIndex and initializeAfterImport compare against the literals "1" and "0"
	 * rather than these constants, so changing a constant alone does not change their behaviour.
	 */
	public static final String BTREE = "1";
	public static final String UNIQUE = "0";
	
	
	/**
	 * Binds the collected values to the '?' placeholders in list order, so element i goes to
	 * placeholder i+1; callers must add values in exactly the order the placeholders appear in the
	 * SQL text. The runtime class name picks setString, setInt or setObject. A null or empty list
	 * binds nothing.
	 */
	static void bindInputParams(OraclePreparedStatement ps, ArrayList inputParams) throws SQLException{
		if (inputParams != null && inputParams.size() != 0){
			for(int i=0; i<inputParams.size(); i++){
				if(inputParams.get(i).getClass().getName().equals("java.lang.String")){
					ps.setString(i+1, (String)inputParams.get(i));
				}
				else if(inputParams.get(i).getClass().getName().equals("java.lang.Integer")){
					ps.setInt(i+1, ((Integer)inputParams.get(i)).intValue());
				}
				else if(inputParams.get(i).getClass().getName().equals("oracle.xdb.XMLType")){
					ps.setObject(i+1, (XMLType)inputParams.get(i));
				}
				
			}
		}
	}
	
	
	/**
	 * Builds in memory a small wrapper schema whose target namespace is schemaObjectURL, declaring
	 * complex type <schemaObjectName2>TYPE with a sequence that holds one reference to the element
	 * schemaObjectName. The source schema is pulled in from
	 * wfsServiceURL?xmlTypeId=<xmlSchemaDocId>. How that is done depends on how the source
	 * schema's target namespace compares with schemaObjectURL. Nothing is written to the database.
	 * For example, schemaObjectName2 ROADS and id 42 give type ROADSTYPE and a schemaLocation
	 * ending in ?xmlTypeId=42.
	 */
	static public XMLDocument registerXMLTypeColumn(XMLSchema xmlSchema, String schemaObjectName, 
							   String schemaObjectURL, String schemaObjectName2, String xmlSchemaDocId, String wfsServiceURL) throws Exception {
		
		new XSDBuilder();

		// A null or empty target namespace selects the no-namespace branch below; the schema node
		// looked up next only decides which message is logged.
		String srcNSUrl = xmlSchema.getSchemaTargetNS();

		if(srcNSUrl != null && !srcNSUrl.equals("")){
			print("srcNSUrl is NOT nill: ");
		}
		else 	print("srcNSUrl is nill: ");
		print("srcNSUrl : " + srcNSUrl);
		XMLSchemaNode schemaNode =  xmlSchema.getSchemaByTargetNS(srcNSUrl);
		XMLDocument xmlSchemaDoc = null;
		if(schemaNode == null) 	print("schemaNode is nill: ");
		else print("schemaNode is NOT nill: ");


		// Same namespace as the wrapper: the source is brought in with xsd:include, and the
		// element reference uses prefix ns1, which is bound to schemaObjectURL.
		if(srcNSUrl != null && !srcNSUrl.equals("")) {
			if(srcNSUrl.equals(schemaObjectURL)){
				xmlSchemaDoc = new XMLDocument();
				XMLElement schemaElement =  (XMLElement)xmlSchemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
				schemaElement.setAttribute("targetNamespace", schemaObjectURL);
				schemaElement.setAttribute("xmlns", schemaObjectURL);
				schemaElement.setAttribute("elementFormDefault", "qualified");
				schemaElement.setAttribute("version", "1.0.0");
				schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns1", schemaObjectURL);

				XMLElement includeElement = (XMLElement)xmlSchemaDoc.createElement("xsd:include");
				includeElement.setAttribute("namespace", schemaObjectURL);
				// The location is the service URL with the schema document id as the xmlTypeId
				// query parameter, so the wrapper points back at the service for the source
				// definitions.
				includeElement.setAttribute("schemaLocation", wfsServiceURL+"?xmlTypeId="+xmlSchemaDocId);
				schemaElement.appendChild(includeElement);

				XMLElement complexTypeElement = (XMLElement)xmlSchemaDoc.createElement("xsd:complexType");
				complexTypeElement.setAttribute("name", (schemaObjectName2)+"TYPE");
				schemaElement.appendChild(complexTypeElement);

				XMLElement sequenceElement = (XMLElement)xmlSchemaDoc.createElement("xsd:sequence");
				complexTypeElement.appendChild(sequenceElement);
				
				XMLElement elementElement = (XMLElement)xmlSchemaDoc.createElement("xsd:element");
				elementElement.setAttribute("ref", "ns1:"+schemaObjectName);
				sequenceElement.appendChild(elementElement);
				
				xmlSchemaDoc.appendChild(schemaElement);
			}
			else {
				// Different namespace: xsd:import is used instead of include, the source namespace
				// is bound to prefix ns2, and the element reference is qualified with ns2.
				xmlSchemaDoc = new XMLDocument();
				XMLElement schemaElement =  (XMLElement)xmlSchemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
				schemaElement.setAttribute("targetNamespace", schemaObjectURL);
				schemaElement.setAttribute("xmlns", schemaObjectURL);
				schemaElement.setAttribute("elementFormDefault", "qualified");
				schemaElement.setAttribute("version", "1.0.0");
				schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns1", schemaObjectURL);
				schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns2", srcNSUrl);

				XMLElement importElement = (XMLElement)xmlSchemaDoc.createElement("xsd:import");
				importElement.setAttribute("namespace", srcNSUrl);
				importElement.setAttribute("schemaLocation", wfsServiceURL+"?xmlTypeId="+xmlSchemaDocId);
				schemaElement.appendChild(importElement);

				XMLElement complexTypeElement = (XMLElement)xmlSchemaDoc.createElement("xsd:complexType");
				complexTypeElement.setAttribute("name", (schemaObjectName2)+"TYPE");
				schemaElement.appendChild(complexTypeElement);

				XMLElement sequenceElement = (XMLElement)xmlSchemaDoc.createElement("xsd:sequence");
				complexTypeElement.appendChild(sequenceElement);
				
				XMLElement elementElement = (XMLElement)xmlSchemaDoc.createElement("xsd:element");
				elementElement.setAttribute("ref", "ns2:"+schemaObjectName);

				sequenceElement.appendChild(elementElement);
				
				xmlSchemaDoc.appendChild(schemaElement);
			}
		}
		else { //SrcNS is NULL
				// No source namespace: no prefix is declared, and the element reference below uses
				// the bare element name.
				xmlSchemaDoc = new XMLDocument();
				XMLElement schemaElement =  (XMLElement)xmlSchemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
				schemaElement.setAttribute("targetNamespace", schemaObjectURL);
				schemaElement.setAttribute("xmlns", schemaObjectURL);
				schemaElement.setAttribute("elementFormDefault", "qualified");
				schemaElement.setAttribute("version", "1.0.0");
				
				XMLElement includeElement = (XMLElement)xmlSchemaDoc.createElement("xsd:include");
				includeElement.setAttribute("namespace", schemaObjectURL);
				includeElement.setAttribute("schemaLocation", wfsServiceURL+"?xmlTypeId="+xmlSchemaDocId);
				schemaElement.appendChild(includeElement);

				XMLElement complexTypeElement = (XMLElement)xmlSchemaDoc.createElement("xsd:complexType");
				complexTypeElement.setAttribute("name", (schemaObjectName2)+"TYPE");
				schemaElement.appendChild(complexTypeElement);

				XMLElement sequenceElement = (XMLElement)xmlSchemaDoc.createElement("xsd:sequence");
				complexTypeElement.appendChild(sequenceElement);
				
				XMLElement elementElement = (XMLElement)xmlSchemaDoc.createElement("xsd:element");
				elementElement.setAttribute("ref", schemaObjectName);
				sequenceElement.appendChild(elementElement);
				
				xmlSchemaDoc.appendChild(schemaElement);		
		}
		return xmlSchemaDoc;
	}

	/**
	 * Accepts either a URL or a file path. A string that parses as a URL is returned as is;
	 * anything else is converted to a file URL. If that conversion also fails, the string is
	 * logged and the process ends through System.exit with status 0.
	 */
	static URL createURL(String urlStr) {
        URL url = null;
        try {
          url = new URL(urlStr);
        } catch (MalformedURLException mue) {
          
          File f = new File(urlStr);
          try {
            String fname = f.getAbsolutePath();
            String filesep = System.getProperty("file.separator");
            if (filesep.length() == 1) {
              char sepChar = filesep.charAt(0);
              if (sepChar != '/')
                fname = fname.replace(sepChar, '/');
              if (fname.charAt(0) != '/')
                fname = '/' + fname;
            }
            String fileURLStr = "file://" + fname;
            url = new URL(fileURLStr);
          } catch (MalformedURLException mue2) {
            print("Cannot create url for: " + urlStr);
            System.exit(0);
          }
        }
        return url;
      }	

	/**
	 * All diagnostics in this class go through here at the finest log level.
	 */
	static void print(String s) { 
		logger.finest(s);
	}
	/**
	 * Command-line driver for demo setups. argv[0] selects the setup; argv[1] is the schema URL or
	 * path, or the word xml to publish from a single metadata document named in argv[2]; argv[2]
	 * is otherwise the metadata URL or path. An optional argv[3] of drop removes the feature type
	 * instead, in the branches that check it. Every publishing branch ends by granting metadata
	 * access and then the feature type to wfs_user. SQL, schema, I/O and WFS exceptions are
	 * printed to standard error rather than thrown.
	 */
	public static void main(String [] argv){
		
 
		try {	
			String op = null;
			// op is read only from a fourth argument, and only some branches compare it with drop.
			if(argv.length > 3){
				op = argv[3];
			}
			XSDBuilder builder = null;

			builder = new XSDBuilder();
			// Registers the thin driver and opens one connection with fixed details; every later
			// call in main shares it.
			DriverManager.registerDriver(new OracleDriver());
			OracleConnection conn = null;
			conn = (OracleConnection)DriverManager.getConnection("jdbc:oracle:thin:@db.example:11010:rc5","","");

			XMLType metadataxmltype = null;
			XMLType xmltype = null;

			
			// Unless argv[1] is the literal xml, argv[1] and argv[2] are resolved through
			// createURL, the schema is built with XSDBuilder, and both documents are read into
			// XMLType values on the connection. With xml these two values stay null, and only
			// branches that test isXMLSchemaIDArg read argv[2] themselves.
			if(argv[1] == null || !argv[1].equals("xml") ) {
				URL xmlSchemaURL;
				xmlSchemaURL = createURL(argv[1]);
				URL xmlSchemaMetadataURL;
				xmlSchemaMetadataURL = createURL(argv[2]);	
			
				// Building the schema first means an unreadable or invalid schema stops with
				// XSDException before either document is sent to the database.
				builder.build(xmlSchemaURL);
				xmltype = XMLType.createXML(conn, xmlSchemaURL.openStream());
				metadataxmltype = XMLType.createXML(conn, xmlSchemaMetadataURL.openStream());
			}

			// Two-dimensional geometry metadata shared by several branches: dimension 0 from -180
			// to 180, dimension 1 from -90 to 90, tolerance 10 on each, and SRID 8307 as given.
			GeomMetaInfo geomMetaInfo1 = new GeomMetaInfo();
			geomMetaInfo1.setDimName(0, "Longitude");
			geomMetaInfo1.setDimName(1, "Latitude");
			geomMetaInfo1.setLB(0, -180.0);
			geomMetaInfo1.setLB(1, -90.0);
			geomMetaInfo1.setUB(0, 180.0);
			geomMetaInfo1.setUB(1, 90.0);
			geomMetaInfo1.setTolerance(0, 10.0);
			geomMetaInfo1.setTolerance(1, 10.0);
			geomMetaInfo1.setSRID(8307);



			// Branches are tested in order, some by exact match and others by substring or prefix,
			// so an argument caught by an earlier test never reaches a later one.
			if (argv[0].equals("dir_doc_trg_demo") ) {
				String tns = "http://www.myserver.com/myns";
				// Each Path is a sequence of namespace and local-name steps from the root down;
				// wrapping it in a PathInfo and adding that to a list is the form used for every
				// path list passed to publishFeatureType.
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(tns, "ROADS");
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(tns, "PATH");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pathsToGeoms.add(pi1);
				ArrayList indexedPaths2  = new ArrayList();
				Path path1 = new Path();
				PathElement pe2 =new PathElement();
				pe2.set(tns, "ID");
				path1.add(pe2);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(path1);
				indexedPaths2.add(pi2);
				Path path2 = new Path();
				PathElement pe3 =new PathElement();
				pe3.set(tns, "NUM_LANES");
				path2.add(pe3);
				PathInfo pi3 = new PathInfo();
				pi3.addPath(path2);
				indexedPaths2.add(pi3);
				Path path3 = new Path();
				PathElement pe4 =new PathElement();
				pe4.set(tns, "SURF_TYPE");
				path3.add(pe4);
				PathInfo pi4 = new PathInfo();
				pi4.addPath(path3);
				indexedPaths2.add(pi4);
				Path path4 = new Path();
				PathElement pe5 =new PathElement();
				pe5.set(tns, "PATH");
				path4.add(pe5);
				PathInfo pi5 = new PathInfo();
				pi5.addPath(path4);
				indexedPaths2.add(pi5);
				Path path5 = new Path();
				PathElement pe6 =new PathElement();
				pe6.set(tns, "COMPATTR");
				path5.add(pe6);
				PathInfo pi6 = new PathInfo();
				pi6.addPath(path5);
				indexedPaths2.add(pi6);
				ArrayList odxPaths = new ArrayList();
				// This setup has no drop option and uses the fifteen-argument overload, passing
				// null where the other ROADS setups pass their geoms list.
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "ROADS", pathsToGeoms, indexedPaths2, odxPaths, null, null, null);

				// Grant
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				String ns1 = "http://www.myserver.com/myns";
				WFSAdmin.grantFeatureTypeToUser(conn, ns1, "ROADS", "wfs_user");
				return;
				
			} 
			else if (argv[0].equals("dir_os_roads_demo") ) {
				// With op drop, the feature type is removed through dropFeatureType, and nothing
				// is published or granted.
				if(op != null && op.equals("drop"))
				{
					dropFeatureType(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
					return;
				} else {
				
				boolean isXMLSchemaIDArg = false;
				// The word xml in argv[1] switches to the two-argument publishFeatureType, fed
				// from one metadata document read from argv[2]; the paths built below only feed
				// the other call.
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				String ns1 = "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb";
				String tns = "myns";
				String producer = null;
				String consumer = ns1;
				String doctype = "Road";
				
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(ns1, doctype);
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(ns1, "boundedBy");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pathsToGeoms.add(pi1);
				if(!isXMLSchemaIDArg) {
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), producer, consumer, "roadMember", ns1, doctype, pathsToGeoms, new ArrayList(), new ArrayList(), geoms, ns1, tns);
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
				}

				// Grant
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				WFSAdmin.grantFeatureTypeToUser(conn, ns1, doctype, "wfs_user");

				return;
				}
			}
			else if (argv[0].equals("dir_os_roads_demo_fc") ) {
				if(op != null && op.equals("drop"))
				{
					dropFeatureType(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
					return;
				} else {
				
				boolean isXMLSchemaIDArg = false;
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				String ns1 = "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb";
				String tns = "myns";
				String producer = null;
				String consumer = ns1;
				String doctype = "Road";
				
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(ns1, doctype);
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(ns1, "boundedBy");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pathsToGeoms.add(pi1);
				if(!isXMLSchemaIDArg) {
					// Same paths and metadata as dir_os_roads_demo, but the longer overload also
					// receives a namespace and a collection element name among further flags.
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), producer, consumer, "roadMember", ns1, doctype, pathsToGeoms, new ArrayList(), new ArrayList(), geoms, ns1, tns, null, true, true, null, null, null, false,"http://www.ordnancesurvey.co.uk/xml/namespaces/osgb","OSGB_FeatureCollection", false );
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
				}

				// Grant
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				WFSAdmin.grantFeatureTypeToUser(conn, ns1, doctype, "wfs_user");

				return;
				}
			}

			else if(argv[0].equals("dir_os_roads_pr_demo") ) {
				if(op != null && op.equals("drop"))
				{
					dropFeatureType(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "RoadPartialRouteInformation");
					return;
				} else {
				boolean isXMLSchemaIDArg = false;
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				String ns1 = "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb";
				String tns = "osgb";
				String producer = null;
				String consumer = ns1;
				String doctype = "RoadPartialRouteInformation";
				
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				// Two geometry metadata entries, matching the occurrence count of 2 set on pi1
				// below; both entries are the same shared object.
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(ns1, doctype);
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(ns1, "subsectionPoint");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pi1.setNumOfOccurrences(2);
				pathsToGeoms.add(pi1);
				if(!isXMLSchemaIDArg) {
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), producer, consumer, "roadInformationMember", ns1, doctype, pathsToGeoms, new ArrayList(), new ArrayList(), geoms, ns1, tns);
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
					}

				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				WFSAdmin.grantFeatureTypeToUser(conn, ns1, doctype, "wfs_user");
				return;
				}
			}
			else if (argv[0].equals("dir_docts_demo")) {
				if(op != null && op.equals("drop"))
				{
					dropFeatureType(conn, "http://www.myserver.com/myns", "ROADS");
					return;
				} else {
				boolean isXMLSchemaIDArg = false;
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				String tns = "http://www.myserver.com/myns";
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(tns, "ROADS");
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(tns, "PATH");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pathsToGeoms.add(pi1);
				ArrayList indexedPaths2  = new ArrayList();
				Path path1 = new Path();
				PathElement pe2 =new PathElement();
				pe2.set(tns, "ID");
				path1.add(pe2);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(path1);
				indexedPaths2.add(pi2);
				Path path2 = new Path();
				PathElement pe3 =new PathElement();
				pe3.set(tns, "NUM_LANES");
				path2.add(pe3);
				PathInfo pi3 = new PathInfo();
				pi3.addPath(path2);
				indexedPaths2.add(pi3);
				Path path3 = new Path();
				PathElement pe4 =new PathElement();
				pe4.set(tns, "SURF_TYPE");
				path3.add(pe4);
				PathInfo pi4 = new PathInfo();
				pi4.addPath(path3);
				indexedPaths2.add(pi4);
				Path path4 = new Path();
				PathElement pe5 =new PathElement();
				pe5.set(tns, "PATH");
				path4.add(pe5);
				PathInfo pi5 = new PathInfo();
				pi5.addPath(path4);
				indexedPaths2.add(pi5);
				Path path5 = new Path();
				PathElement pe6 =new PathElement();
				pe6.set(tns, "COMPATTR");
				path5.add(pe6);
				PathInfo pi6 = new PathInfo();
				pi6.addPath(path5);
				indexedPaths2.add(pi6);

				// The two cache column paths carry the type dateTime through addPathType. They go
				// to publishFeatureType in the list position that dir_doc_trg_demo fills with
				// odxPaths, while odxPaths moves to a later argument of the longer overload.
				ArrayList cacheColumns = new ArrayList();
				Path pathCC1 = new Path();
				PathElement peCC =new PathElement();
				peCC.set("http://www.myserver.com/myns", "ROADS");
				pathCC1.add(peCC);
				PathElement pe1CC1 =new PathElement();
				pe1CC1.set("http://www.myserver.com/myns", "T_DATE");
				pathCC1.add(pe1CC1);
				PathInfo piCC1 = new PathInfo();
				piCC1.addPath(pathCC1);
				piCC1.addPathType("dateTime");
				cacheColumns.add(piCC1);
				Path pathCC2 = new Path();
				PathElement peCC2 =new PathElement();
				peCC2.set("http://www.myserver.com/myns", "ROADS");
				pathCC2.add(peCC2);
				PathElement pe1CC2 =new PathElement();
				pe1CC2.set("http://www.myserver.com/myns", "T_TS");
				pathCC2.add(pe1CC2);
				PathInfo piCC2 = new PathInfo();
				piCC2.addPath(pathCC2);
				piCC2.addPathType("dateTime");
				cacheColumns.add(piCC2);

				ArrayList odxPaths = new ArrayList();
				Path pathODX1 = new Path();
				PathElement peODX1 =new PathElement();
				peODX1.set("http://www.myserver.com/myns", "ROADS");
				pathODX1.add(peODX1);
				PathElement pe1ODX1 =new PathElement();
				pe1ODX1.set("http://www.myserver.com/myns", "ID");
				pathODX1.add(pe1ODX1);
				PathInfo piODX1 = new PathInfo();
				piODX1.addPath(pathODX1);
				odxPaths.add(piODX1);
				Path pathODX2 = new Path();
				PathElement peODX2 =new PathElement();
				peODX2.set("http://www.myserver.com/myns", "ROADS");
				pathODX2.add(peODX2);
				PathElement pe1ODX2 =new PathElement();
				pe1ODX2.set("http://www.myserver.com/myns", "NUM_LANES");
				pathODX2.add(pe1ODX2);
				PathInfo piODX2 = new PathInfo();
				piODX2.addPath(pathODX2);
				odxPaths.add(piODX2);


				if(!isXMLSchemaIDArg) {
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "ROADS", pathsToGeoms, indexedPaths2, cacheColumns, geoms, null, null, null, true, true, odxPaths, null, null, false);
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
				}

				// Grant
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
	
				return;
				}
				}
			else if (argv[0].equals("dir_docts_choice_demo")) {
				if(op != null && op.equals("drop"))
				{
					dropFeatureType(conn, "http://www.myserver.com/myns", "ROADS");
					return;
				} else {
				boolean isXMLSchemaIDArg = false;
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				String tns = "http://www.myserver.com/myns";
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(tns, "ROADS");
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(tns, "PATH");
				path.add(pe1);
				PathElement pe12 =new PathElement();
				pe12.set(tns, "PATH1");
				path.add(pe12);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				Path path12 = new Path();
				PathElement pe13 =new PathElement();
				pe13.set(tns, "ROADS");
				path12.add(pe13);
				PathElement pe14 =new PathElement();
				pe14.set(tns, "PATH");
				path12.add(pe14);
				PathElement pe15 =new PathElement();
				pe15.set(tns, "PATH2");
				path12.add(pe15);
				pi1.addPath(path12);
				Path path13 = new Path();
				PathElement pe16 =new PathElement();
				pe16.set(tns, "ROADS");
				path13.add(pe16);
				PathElement pe17 =new PathElement();
				pe17.set(tns, "PATH");
				path13.add(pe17);
				pi1.addPath(path13);

				// pi1 holds three alternative paths to the geometry, ending at PATH1, at PATH2, or
				// at PATH itself, and is tagged with path-info type 1 through addPathInfoType.
				pi1.addPathInfoType(1);

				pathsToGeoms.add(pi1);
				ArrayList indexedPaths2  = new ArrayList();
				Path path1 = new Path();
				PathElement pe2 =new PathElement();
				pe2.set(tns, "ID");
				path1.add(pe2);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(path1);
				indexedPaths2.add(pi2);
				Path path2 = new Path();
				PathElement pe3 =new PathElement();
				pe3.set(tns, "NUM_LANES");
				path2.add(pe3);
				PathInfo pi3 = new PathInfo();
				pi3.addPath(path2);
				indexedPaths2.add(pi3);
				Path path3 = new Path();
				PathElement pe4 =new PathElement();
				pe4.set(tns, "SURF_TYPE");
				path3.add(pe4);
				PathInfo pi4 = new PathInfo();
				pi4.addPath(path3);
				indexedPaths2.add(pi4);
				Path path4 = new Path();
				PathElement pe5 =new PathElement();
				pe5.set(tns, "PATH");
				path4.add(pe5);
				PathInfo pi5 = new PathInfo();
				pi5.addPath(path4);
				indexedPaths2.add(pi5);
				Path path5 = new Path();
				PathElement pe6 =new PathElement();
				pe6.set(tns, "COMPATTR");
				path5.add(pe6);
				PathInfo pi6 = new PathInfo();
				pi6.addPath(path5);
				indexedPaths2.add(pi6);

				ArrayList cacheColumns = new ArrayList();
				Path pathCC1 = new Path();
				PathElement peCC =new PathElement();
				peCC.set("http://www.myserver.com/myns", "ROADS");
				pathCC1.add(peCC);
				PathElement pe1CC1 =new PathElement();
				pe1CC1.set("http://www.myserver.com/myns", "T_DATE");
				pathCC1.add(pe1CC1);
				PathInfo piCC1 = new PathInfo();
				piCC1.addPath(pathCC1);
				piCC1.addPathType("dateTime");
				cacheColumns.add(piCC1);
				Path pathCC2 = new Path();
				PathElement peCC2 =new PathElement();
				peCC2.set("http://www.myserver.com/myns", "ROADS");
				pathCC2.add(peCC2);
				PathElement pe1CC2 =new PathElement();
				pe1CC2.set("http://www.myserver.com/myns", "T_TS");
				pathCC2.add(pe1CC2);
				PathInfo piCC2 = new PathInfo();
				piCC2.addPath(pathCC2);
				piCC2.addPathType("dateTime");
				cacheColumns.add(piCC2);

				ArrayList odxPaths = new ArrayList();
				Path pathODX1 = new Path();
				PathElement peODX1 =new PathElement();
				peODX1.set("http://www.myserver.com/myns", "ROADS");
				pathODX1.add(peODX1);
				PathElement pe1ODX1 =new PathElement();
				pe1ODX1.set("http://www.myserver.com/myns", "ID");
				pathODX1.add(pe1ODX1);
				PathInfo piODX1 = new PathInfo();
				piODX1.addPath(pathODX1);
				odxPaths.add(piODX1);
				Path pathODX2 = new Path();
				PathElement peODX2 =new PathElement();
				peODX2.set("http://www.myserver.com/myns", "ROADS");
				pathODX2.add(peODX2);
				PathElement pe1ODX2 =new PathElement();
				pe1ODX2.set("http://www.myserver.com/myns", "NUM_LANES");
				pathODX2.add(pe1ODX2);
				PathInfo piODX2 = new PathInfo();
				piODX2.addPath(pathODX2);
				odxPaths.add(piODX2);
				
				if(!isXMLSchemaIDArg) {
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "ROADS", pathsToGeoms, indexedPaths2, cacheColumns, geoms, null, null, null, true, true, odxPaths, null, null, false);
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
				}

				// Grant
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
	
				return;
				}
				}
			else if (argv[0].indexOf("doc_nns") > -1) {
				// Matched by substring, so any argument containing doc_nns lands here once none of
				// the earlier exact names matched; this setup has no drop option.
				boolean isXMLSchemaIDArg = false;
				if (argv[1] != null && argv[1].equals("xml"))
				{
					isXMLSchemaIDArg = true;	
				}
				// tns is the four-character string "null", not a Java null. The ODX paths below
				// use WFSConstants.NULL as their namespace instead, and grantFeatureTypeToUser
				// later receives this same string as the namespace.
				String tns = "null";
				ArrayList geoms = new ArrayList();
				geoms.add(geomMetaInfo1);
				ArrayList pathsToGeoms = new ArrayList();
				Path path = new Path();
				PathElement pe =new PathElement();
				pe.set(tns, "ROADS");
				path.add(pe);
				PathElement pe1 =new PathElement();
				pe1.set(tns, "PATH");
				path.add(pe1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(path);
				pathsToGeoms.add(pi1);
				ArrayList indexedPaths2  = new ArrayList();
				Path path1 = new Path();
				PathElement pe2 =new PathElement();
				pe2.set(tns, "ID");
				path1.add(pe2);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(path1);
				indexedPaths2.add(pi2);
				Path path2 = new Path();
				PathElement pe3 =new PathElement();
				pe3.set(tns, "NUM_LANES");
				path2.add(pe3);
				PathInfo pi3 = new PathInfo();
				pi3.addPath(path2);
				indexedPaths2.add(pi3);
				Path path3 = new Path();
				PathElement pe4 =new PathElement();
				pe4.set(tns, "SURF_TYPE");
				path3.add(pe4);
				PathInfo pi4 = new PathInfo();
				pi4.addPath(path3);
				indexedPaths2.add(pi4);
				Path path4 = new Path();
				PathElement pe5 =new PathElement();
				pe5.set(tns, "PATH");
				path4.add(pe5);
				PathInfo pi5 = new PathInfo();
				pi5.addPath(path4);
				indexedPaths2.add(pi5);
				Path path5 = new Path();
				PathElement pe6 =new PathElement();
				pe6.set(tns, "COMPATTR");
				path5.add(pe6);
				PathInfo pi6 = new PathInfo();
				pi6.addPath(path5);
				indexedPaths2.add(pi6);

				ArrayList cacheColumns = new ArrayList();
				Path pathCC1 = new Path();
				PathElement peCC =new PathElement();
				peCC.set(tns, "ROADS");
				pathCC1.add(peCC);
				PathElement pe1CC1 =new PathElement();
				pe1CC1.set(tns, "ID");
				pathCC1.add(pe1CC1);
				PathInfo piCC1 = new PathInfo();
				piCC1.addPath(pathCC1);
				cacheColumns.add(piCC1);
				Path pathCC2 = new Path();
				PathElement peCC2 =new PathElement();
				peCC2.set(tns, "ROADS");
				pathCC2.add(peCC2);
				PathElement pe1CC2 =new PathElement();
				pe1CC2.set(tns, "NUM_LANES");
				pathCC2.add(pe1CC2);
				PathInfo piCC2 = new PathInfo();
				piCC2.addPath(pathCC2);
				cacheColumns.add(piCC2);
				Path pathCC3 = new Path();
				PathElement peCC3 =new PathElement();
				peCC3.set(tns, "ROADS");
				pathCC3.add(peCC3);
				PathElement pe1CC3 =new PathElement();
				// A path step beginning with @ names an attribute; isAttributeAliasedPath and
				// getAliasedColList in this class rely on that marker.
				pe1CC3.set(tns, "@Attr2");
				pathCC3.add(pe1CC3);
				PathInfo piCC3 = new PathInfo();
				piCC3.addPath(pathCC3);
				cacheColumns.add(piCC3);

				ArrayList odxPaths = new ArrayList();
				Path pathODX1 = new Path();
				PathElement peODX1 =new PathElement();
				peODX1.set(WFSConstants.NULL, "ROADS");
				pathODX1.add(peODX1);
				PathElement pe1ODX1 =new PathElement();
				pe1ODX1.set(WFSConstants.NULL, "NUM_LANES");
				pathODX1.add(pe1ODX1);
				PathInfo piODX1 = new PathInfo();
				piODX1.addPath(pathODX1);
				odxPaths.add(piODX1);
				Path pathODX2 = new Path();
				PathElement peODX2 =new PathElement();
				peODX2.set(WFSConstants.NULL, "ROADS");
				pathODX2.add(peODX2);
				PathElement pe1ODX2 =new PathElement();
				pe1ODX2.set(WFSConstants.NULL, "SURF_TYPE");
				pathODX2.add(pe1ODX2);
				PathInfo piODX2 = new PathInfo();
				piODX2.addPath(pathODX2);
				odxPaths.add(piODX2);
				ArrayList odxPathTypes = new ArrayList();
				// One triple per ODX path, in the same order: SQL type, length (empty means none)
				// and index flag, where "1" equals BTREE. This is the String[3] shape that
				// setXMLTableIndexInfo expects in idxColTypes.
				odxPathTypes.add(new String[] {"NUMBER","",  "1"});
				odxPathTypes.add(new String[] {"VARCHAR2","4000", "1"});
				
				if(!isXMLSchemaIDArg) {
					PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "ROADS", pathsToGeoms, indexedPaths2, new ArrayList(), geoms, null, null, null, true, true, cacheColumns, odxPaths, odxPathTypes, true);
				}
				else {
					URL schemaMetaDataURL = createURL(argv[2]);				
					InputStream ais = schemaMetaDataURL.openStream();
					XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
					ais.close();
					PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
				}

				// Grant
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "ROADS", "wfs_user");
	
				return;				

			} 
			else if (argv[0].indexOf("Fifteen") > -1) {
				// The setups from here on use fixed target namespaces and pass a schema file name
				// (dataFeatures.xsd, complexFeatures.xsd or geometryFeatures.xsd) as the last
				// argument of the sixteen-argument overload. None of them checks for drop or for
				// the xml argument.
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Fifteen");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Fifteen");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);
				// Here geoms holds PathInfo entries with one-step paths rather than the
				// GeomMetaInfo objects used by the ROADS setups.
				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/gml", "pointProperty");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Fifteen");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				// The primary spatial path is flattened to a string with Path.getValue and passed
				// as the fifth argument, where the ROADS setups pass null.
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), spatialPath, null, null, tns, "Fifteen", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Fifteen", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Seven") > -1) {
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Seven");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Seven");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);
				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/gml", "pointProperty");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Seven");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), spatialPath, null, null, tns, "Seven", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Seven", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Other") > -1) {
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Other");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Other");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);
				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set(tns, "string1");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Other");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "boundedBy");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// CACHE DATA
				ArrayList cachedPaths = new ArrayList();
				Path path1 = new Path();
				PathElement pe1 =new PathElement();
				pe1.set(tns, "Other");
				path1.add(pe1);
				PathElement pe2 =new PathElement();
				pe2.set(tns, "dates");
				path1.add(pe2);
				PathInfo pi11 = new PathInfo();
				pi11.addPath(path1);
				// The cached dates path is typed date; the list goes in the twelfth argument,
				// which the Fifteen and Seven setups leave as an empty list.
				pi11.addPathType("date");
				cachedPaths.add(pi11);

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), spatialPath, null, null, tns, "Other", pathsToGeoms, geoms, cachedPaths, null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Other", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Deletes") > -1) {
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Deletes");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Deletes");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);

				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set(tns, "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				Path cachedNodePath3 = new Path();
				PathElement cachedNodePath1E31 = new PathElement();
				cachedNodePath1E31.set(tns, "pointProperty");
				cachedNodePath3.add(cachedNodePath1E31);
				PathInfo pi23 = new PathInfo();
				pi23.addPath(cachedNodePath3);
				geoms.add(pi23);

				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Deletes");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// Doc Id Path
				Path docIdPath = new Path();
				PathElement pel1 =new PathElement();
				pel1.set(tns, "Deletes");
				docIdPath.add(pel1);
				PathElement pel2 =new PathElement();
				pel2.set(tns, "id");
				docIdPath.add(pel2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				// The document id path is flattened with getValue and passed as the fourth
				// argument, a list of strings, where most other setups pass an empty list.
				docIdPaths2.add(docIdPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, spatialPath, null, null, tns, "Deletes", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Deletes", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Inserts") > -1) {
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Inserts");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Inserts");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);

				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set(tns, "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				Path cachedNodePath3 = new Path();
				PathElement cachedNodePath1E31 = new PathElement();
				cachedNodePath1E31.set(tns, "pointProperty");
				cachedNodePath3.add(cachedNodePath1E31);
				PathInfo pi23 = new PathInfo();
				pi23.addPath(cachedNodePath3);
				geoms.add(pi23);

				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Inserts");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// Doc Id Path
				Path docIdPath = new Path();
				PathElement pel1 =new PathElement();
				pel1.set(tns, "Inserts");
				docIdPath.add(pel1);
				PathElement pel2 =new PathElement();
				pel2.set(tns, "id");
				docIdPath.add(pel2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docIdPath.getValue());
				
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, spatialPath, null, null, tns, "Inserts", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Inserts", "wfs_user");
	
				return;				

			}
			else if(argv[0].indexOf("Updates") > -1 ) {
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Updates");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Updates");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);

				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set(tns, "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				Path cachedNodePath3 = new Path();
				PathElement cachedNodePath1E31 = new PathElement();
				cachedNodePath1E31.set(tns, "pointProperty");
				cachedNodePath3.add(cachedNodePath1E31);
				PathInfo pi23 = new PathInfo();
				pi23.addPath(cachedNodePath3);
				geoms.add(pi23);

				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Updates");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// Doc Id Path
				Path docIdPath = new Path();
				PathElement pel1 =new PathElement();
				pel1.set(tns, "Updates");
				docIdPath.add(pel1);
				PathElement pel2 =new PathElement();
				pel2.set(tns, "id");
				docIdPath.add(pel2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docIdPath.getValue());
				
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, spatialPath, null, null, tns, "Updates", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Updates", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Complex") > -1) {
				String tns = "http://www.opengis.net/cite/complex";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Complex");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Complex");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);

				// Complex passes no spatial path, empty lists for its second and third path
				// arguments, and complexFeatures.xsd.
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "Complex", pathsToGeoms, new ArrayList(), new ArrayList(), null, null, null, "complexFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Complex", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Points") == 0) {
				// The geometry setups match only when argv[0] starts with the name. MPoints,
				// MLines and MPolygons contain Points, Lines and Polygons at position 1, so they
				// fall past those tests to their own branches.
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Points");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "pointProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				// The id step here is a single element without the Points root, while docPath
				// below starts at the root.
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "Points");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				// The geometry setups pass their document id path but no primary spatial path, and
				// they name geometryFeatures.xsd.
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "Points", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Points", "wfs_user");
	
				return;				

			}

			else if (argv[0].indexOf("Lines") == 0) {
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Lines");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "lineStringProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);

				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "lineStringProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "Lines");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "Lines", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Lines", "wfs_user");
	
				return;				

			}

			else if (argv[0].indexOf("Polygons") == 0) {
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Polygons");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "polygonProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "polygonProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "Polygons");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "Polygons", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Polygons", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("MPoints") == 0) {
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "MPoints");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "multiPointProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "multiPointProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "MPoints");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "MPoints", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "MPoints", "wfs_user");
	
				return;				

			}

				else if (argv[0].indexOf("MLines") == 0) {
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "MLines");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "multiLineStringProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "multiLineStringProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "MLines");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "MLines", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "MLines", "wfs_user");
	
				return;				

			}


			else if (argv[0].indexOf("MPolygons") == 0) {
				String tns = "http://www.opengis.net/cite/geometry";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "MPolygons");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "multiPolygonProperty");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "multiPolygonProperty");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);

				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set("http://www.opengis.net/cite/geometry", "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);

				Path docPath = new Path();
				PathElement pelem1 =new PathElement();
				pelem1.set(tns, "MPolygons");
				docPath.add(pelem1);
				PathElement pelem2 =new PathElement();
				pelem2.set(tns, "id");
				docPath.add(pelem2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, null, null, null, tns, "MPolygons", pathsToGeoms, geoms, new ArrayList(), null, null, null, "geometryFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "MPolygons", "wfs_user");
	
				return;				

			}

			else if (argv[0].indexOf("Locks") > -1) {
				// Locks is tested after the geometry setups but matches anywhere in the argument.
				String tns = "http://www.opengis.net/cite/data";
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Locks");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Locks");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);

				ArrayList geoms = new ArrayList();
				Path cachedNodePath1 = new Path();
				PathElement cachedNodePath1E1 = new PathElement();
				cachedNodePath1E1.set("http://www.opengis.net/gml", "boundedBy");
				cachedNodePath1.add(cachedNodePath1E1);
				PathInfo pi21 = new PathInfo();
				pi21.addPath(cachedNodePath1);
				geoms.add(pi21);
				Path cachedNodePath2 = new Path();
				PathElement cachedNodePath1E21 = new PathElement();
				cachedNodePath1E21.set(tns, "id");
				cachedNodePath2.add(cachedNodePath1E21);
				PathInfo pi22 = new PathInfo();
				pi22.addPath(cachedNodePath2);
				geoms.add(pi22);
				Path cachedNodePath3 = new Path();
				PathElement cachedNodePath1E31 = new PathElement();
				cachedNodePath1E31.set("http://www.opengis.net/gml", "pointProperty");
				cachedNodePath3.add(cachedNodePath1E31);
				PathInfo pi23 = new PathInfo();
				pi23.addPath(cachedNodePath3);
				geoms.add(pi23);

				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Locks");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "pointProperty");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// Doc Id Path
				Path docIdPath = new Path();
				PathElement pel1 =new PathElement();
				pel1.set(tns, "Locks");
				docIdPath.add(pel1);
				PathElement pel2 =new PathElement();
				pel2.set(tns, "id");
				docIdPath.add(pel2);
				print("before docIdPaths: ");
				ArrayList docIdPaths2 = new ArrayList();
				docIdPaths2.add(docIdPath.getValue());

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, docIdPaths2, spatialPath, null, null, tns, "Locks", pathsToGeoms, geoms, new ArrayList(), null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Locks", "wfs_user");
	
				return;				

			}
			else if (argv[0].indexOf("Nulls") > -1) {
				// Nulls passes an empty geoms list and uses boundedBy, not pointProperty, as its
				// primary spatial path.
				String tns = "http://www.opengis.net/cite/data";
				ArrayList geoms = new ArrayList();
				ArrayList pathsToGeoms = new ArrayList();
				Path pathToGeom = new Path();
				PathElement pathElem =new PathElement();
				pathElem.set(tns, "Nulls");
				pathToGeom.add(pathElem);
				PathElement pathElem1 =new PathElement();
				pathElem1.set("http://www.opengis.net/gml", "boundedBy");
				pathToGeom.add(pathElem1);
				PathInfo pi1 = new PathInfo();
				pi1.addPath(pathToGeom);
				pathsToGeoms.add(pi1);
				Path pathToGeom2 = new Path();
				PathElement pathElem21 =new PathElement();
				pathElem21.set(tns, "Nulls");
				pathToGeom2.add(pathElem21);
				PathElement pathElem22 =new PathElement();
				pathElem22.set("http://www.opengis.net/gml", "pointProperty");
				pathToGeom2.add(pathElem22);
				PathInfo pi2 = new PathInfo();
				pi2.addPath(pathToGeom2);
				pathsToGeoms.add(pi2);
				String spatialPath = null;
				Path primarySpatialPath = null;
				primarySpatialPath = new Path();
				PathElement primarySpatialPathE =new PathElement();
				primarySpatialPathE.set(tns, "Nulls");
				primarySpatialPath.add(primarySpatialPathE);
				PathElement primarySpatialPathE1 =new PathElement();
				primarySpatialPathE1.set("http://www.opengis.net/gml", "boundedBy");
				primarySpatialPath.add(primarySpatialPathE1);
				
				print("before primarySpatialPath : ");
				
				spatialPath = primarySpatialPath.getValue();
				print("primarySpatialPath : " + spatialPath);
				
				// CACHE DATA
				ArrayList cachedPaths = new ArrayList();
				Path path1 = new Path();
				PathElement pe1 =new PathElement();
				pe1.set(tns, "Nulls");
				path1.add(pe1);
				PathElement pe2 =new PathElement();
				pe2.set(tns, "dates");
				path1.add(pe2);
				PathInfo pi11 = new PathInfo();
				pi11.addPath(path1);
				pi11.addPathType("date");
				cachedPaths.add(pi11);

				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), spatialPath, null, null, tns, "Nulls", pathsToGeoms, geoms, cachedPaths, null, null, null, "dataFeatures.xsd");
				
				WFSAdmin.grantMDAccessToUser(conn, "wfs_user");
				
				WFSAdmin.grantFeatureTypeToUser(conn, tns, "Nulls", "wfs_user");
	
				return;				

			}
			else {
			// Any other argv[0] falls through to a default ROADS setup. Unlike the earlier ROADS
			// setups, every indexed path here starts with the ROADS root step.
			boolean isXMLSchemaIDArg = false;
			if (argv[1] != null && argv[1].equals("xml"))
			{
				isXMLSchemaIDArg = true;	
			}

			String tns = "http://www.myserver.com/myns";
			ArrayList geoms = new ArrayList();
			geoms.add(geomMetaInfo1);
			ArrayList pathsToGeoms = new ArrayList();
			Path path = new Path();
			PathElement pe =new PathElement();
			pe.set(tns, "ROADS");
			path.add(pe);
			PathElement pe1 =new PathElement();
			pe1.set(tns, "PATH");
			path.add(pe1);
			PathInfo pi1 = new PathInfo();
			pi1.addPath(path);
			pathsToGeoms.add(pi1);
			ArrayList indexedPaths2  = new ArrayList();
			Path path1 = new Path();
			PathElement pe2r =new PathElement();
			pe2r.set(tns, "ROADS");
			path1.add(pe2r);
			PathElement pe2 =new PathElement();
			pe2.set(tns, "ID");
			path1.add(pe2);
			PathInfo pi2 = new PathInfo();
			pi2.addPath(path1);
			indexedPaths2.add(pi2);
			Path path2 = new Path();
			PathElement pe3r =new PathElement();
			pe3r.set(tns, "ROADS");
			path2.add(pe3r);
			PathElement pe3 =new PathElement();
			pe3.set(tns, "NUM_LANES");
			path2.add(pe3);
			PathInfo pi3 = new PathInfo();
			pi3.addPath(path2);
			indexedPaths2.add(pi3);
			Path path3 = new Path();
			PathElement pe4r =new PathElement();
			pe4r.set(tns, "ROADS");
			path3.add(pe4r);
			PathElement pe4 =new PathElement();
			pe4.set(tns, "SURF_TYPE");
			path3.add(pe4);
			PathInfo pi4 = new PathInfo();
			pi4.addPath(path3);
			indexedPaths2.add(pi4);
			Path path4 = new Path();
			PathElement pe5r =new PathElement();
			pe5r.set(tns, "ROADS");
			path4.add(pe5r);
			PathElement pe5 =new PathElement();
			pe5.set(tns, "PATH");
			path4.add(pe5);
			PathInfo pi5 = new PathInfo();
			pi5.addPath(path4);
			indexedPaths2.add(pi5);
			Path path5 = new Path();
			PathElement pe6r =new PathElement();
			pe6r.set(tns, "ROADS");
			path5.add(pe6r);
			PathElement pe6 =new PathElement();
			pe6.set(tns, "COMPATTR");
			path5.add(pe6);
			PathInfo pi6 = new PathInfo();
			pi6.addPath(path5);
			indexedPaths2.add(pi6);

			ArrayList cacheColumns = new ArrayList();
			Path pathCC1 = new Path();
			PathElement peCC =new PathElement();
			peCC.set("http://www.myserver.com/myns", "ROADS");
			pathCC1.add(peCC);
			PathElement pe1CC1 =new PathElement();
			pe1CC1.set("http://www.myserver.com/myns", "ID");
			pathCC1.add(pe1CC1);
			PathInfo piCC1 = new PathInfo();
			piCC1.addPath(pathCC1);
			cacheColumns.add(piCC1);
			Path pathCC2 = new Path();
			PathElement peCC2 =new PathElement();
			peCC2.set("http://www.myserver.com/myns", "ROADS");
			pathCC2.add(peCC2);
			PathElement pe1CC2 =new PathElement();
			pe1CC2.set("http://www.myserver.com/myns", "NUM_LANES");
			pathCC2.add(pe1CC2);
			PathInfo piCC2 = new PathInfo();
			piCC2.addPath(pathCC2);
			cacheColumns.add(piCC2);

			ArrayList odxPaths = new ArrayList();
			Path pathODX1 = new Path();
			PathElement peODX1 =new PathElement();
			peODX1.set("http://www.myserver.com/myns", "ROADS");
			pathODX1.add(peODX1);
			PathElement pe1ODX1 =new PathElement();
			pe1ODX1.set("http://www.myserver.com/myns", "NUM_LANES");
			pathODX1.add(pe1ODX1);
			PathInfo piODX1 = new PathInfo();
			piODX1.addPath(pathODX1);
			odxPaths.add(piODX1);
			Path pathODX2 = new Path();
			PathElement peODX2 =new PathElement();
			peODX2.set("http://www.myserver.com/myns", "ROADS");
			pathODX2.add(peODX2);
			PathElement pe1ODX2 =new PathElement();
			pe1ODX2.set("http://www.myserver.com/myns", "SURF_TYPE");
			pathODX2.add(pe1ODX2);
			PathInfo piODX2 = new PathInfo();
			piODX2.addPath(pathODX2);
			odxPaths.add(piODX2);
			// Type triples for the two ODX paths: NUM_LANES as NUMBER without a length and
			// SURF_TYPE as VARCHAR2(4000), both with flag "1".
			ArrayList odxPathTypes = new ArrayList();
			odxPathTypes.add(new String[] {"NUMBER","",  "1"});
			odxPathTypes.add(new String[] {"VARCHAR2","4000",  "1"});

			if(!isXMLSchemaIDArg) {
				PublishFeatureType.publishFeatureType(conn, xmltype, metadataxmltype, new ArrayList(), null, null, null, tns, "ROADS", pathsToGeoms, indexedPaths2, new ArrayList(), geoms, null, null, null, true, true, cacheColumns, odxPaths, odxPathTypes, true);
			}
			else {
				URL schemaMetaDataURL = createURL(argv[2]);				
				InputStream ais = schemaMetaDataURL.openStream();
				XMLType xmlTypeSchemaMetaData = XMLType.createXML(conn, ais);
				ais.close();
				PublishFeatureType.publishFeatureType(conn, xmlTypeSchemaMetaData);
			}

			// Grant
			
			WFSAdmin.grantMDAccessToUser(conn, "wfs_user");

			
			WFSAdmin.grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
		}
		}
		catch (SQLException sqle) {
			// Only these four checked types are caught; each is printed to standard error, and
			// main then returns normally.
			sqle.printStackTrace(System.err);
		}
		catch (XSDException xsdxe) {
			xsdxe.printStackTrace(System.err);
		}
		catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
		catch (WFSException wfse) {
			wfse.printStackTrace(System.err);
		}
	}

	
	/**
	 * Runs sdo_wfs_process.grantFeatureTypeToUser with namespace, feature type name and user bound
	 * in that order. The text is assigned before prepareStatement so the finally block can pass
	 * the same string to the cleanup call even if preparing fails; the statement is closed only
	 * when it was created. No commit is issued here.
	 */
	public static void grantFeatureTypeToUser(OracleConnection conn,	String ns1,	String doctype,	String wfsUser)	throws SQLException {
					
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin mdsys.sdo_wfs_process.grantFeatureTypeToUser(?, ?, ?); end; ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ns1);
			stmt.setString(2, doctype);
			stmt.setString(3, wfsUser);
			stmt.execute();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Counterpart of grantFeatureTypeToUser calling revokeFeatureTypeFromUser, with the same three
	 * binds and cleanup and no commit.
	 */
	public static void revokeFeatureTypeFromUser(OracleConnection conn,	String ns1,	String doctype,	String wfsUser)	throws SQLException {
			
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin mdsys.sdo_wfs_process.revokeFeatureTypeFromUser(?, ?, ?); end; ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ns1);
			stmt.setString(2, doctype);
			stmt.setString(3, wfsUser);
			stmt.execute();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Calls grantMDAccessToUser with the user name as the only bind, using the same
	 * close-then-clear cleanup; no commit is issued.
	 */
	public static void grantMDAccessToUser(OracleConnection conn, String wfsUser)	throws SQLException {
					
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin mdsys.sdo_wfs_process.grantMDAccessToUser(?); end; ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, wfsUser);
			stmt.execute();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}
		
	/**
	 * Counterpart of grantMDAccessToUser calling revokeMDAccessFromUser with one bind.
	 */
	public static void revokeMDAccessFromUser(OracleConnection conn, String wfsUser)	throws SQLException {
					
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin mdsys.sdo_wfs_process.revokeMDAccessFromUser(?); end; ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, wfsUser);
			stmt.execute();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Returns the node value of the last child that WFSProcessor.canIgnoreNode does not skip, or
	 * null when there is none; for <srId>4</srId> that is the text 4. An element child yields
	 * null, since DOM element nodes carry no node value.
	 */
	static String getNodeValue(Node node){
		NodeList list = node.getChildNodes();
		String s = null;
		for(int i=0; list != null && i<list.getLength();i++){
			if(!WFSProcessor.canIgnoreNode(list.item(i)))
				s = list.item(i).getNodeValue();
		}
		return s;
	}

	/**
	 * Logs each dimension's name, bounds and tolerance, followed by the SRID, so parsed metadata
	 * can be checked in the finest-level log.
	 */
	static void printGeomInfo(GeomMetaInfo geomMD){
		for(int i=0; i< geomMD.getNumOfDimensions(); i++){
			print("dimName["+i + "]="+geomMD.getDimName(i));
			print("lb["+i + "]="+geomMD.getLB(i));
			print("ub["+i + "]="+geomMD.getUB(i));
			print("tolerance["+i + "]="+geomMD.getTolerance(i));
		}
		print("srID : "+geomMD.getSRID());
	}
	
	/**
	 * Removes a feature type in one anonymous block. It reads the matching row of
	 * mdsys.wfs_featureType$, deletes that row and the geometry metadata for the main table and
	 * its collection tables, then drops the collection tables, main table, sequence, role and
	 * package. If no row matches, the select raises an error that reaches the caller as
	 * SQLException before anything is deleted. A commit follows a successful run.
	 */
	public static void dropFeatureType(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 

		StringBuffer dropStmt = new StringBuffer();
		// The owner and table variables are varchar2(30), so each part of the data pointer must
		// fit in 30 characters.
		dropStmt.append("declare l_table_name varchar2(30); ");
		dropStmt.append(" l_user_name varchar2(30); ");
		dropStmt.append(" l_dataPointer varchar2(60); ");
		dropStmt.append("dmlStr varchar2(4000); ");
		dropStmt.append("l_spatialArrList mdsys.StringListList; ");
		dropStmt.append("l_featureTypeId number; ");
		dropStmt.append(" begin ");
		dropStmt.append(" select dataPointer, featureTypeId, spatialArrList  into l_dataPointer, l_featureTypeId, l_spatialArrList from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ?; ");
		// dataPointer holds owner and table joined by a dot: APP.ROADS gives l_user_name APP and
		// l_table_name ROADS, both upper-cased. Without a dot, instr returns 0, so the owner part
		// is null and the table part is the whole string.
		dropStmt.append(" l_user_name := upper(substr(l_dataPointer, 1, instr(l_dataPointer, '.')-1));");
		dropStmt.append(" l_table_name := upper(substr(l_dataPointer, instr(l_dataPointer, '.')+1)); ");
		// The row is deleted before the drops; its id, pointer and spatial list were already
		// copied into local variables, so the later statements still work.
		dropStmt.append(" delete from mdsys.wfs_featureType$ where featureTypeId = l_featureTypeId; ");
		dropStmt.append(" delete from mdsys.sdo_geom_metadata_table where sdo_owner = l_user_name and sdo_table_name = l_table_name; ");
		// Collection-table metadata is matched by name pattern: for id 12, WFS_FT_12_CL followed
		// by anything and ending in $, such as WFS_FT_12_CL1$ and WFS_FT_12_CL2$.
		dropStmt.append(" delete from mdsys.sdo_geom_metadata_table where sdo_owner = l_user_name and sdo_table_name like 'WFS_FT_'||l_featureTypeId||'_CL%$'; ");
		dropStmt.append(" begin ");
		dropStmt.append(" if(l_spatialArrList is not null) then ");
		// One table per spatialArrList index, named wfs_ft_<id>_cl<i>$. A single handler wraps the
		// whole loop, so the first drop that raises an error ends the loop, and the block
		// continues with the main table.
		dropStmt.append(" for i in l_spatialArrList.first..l_spatialArrList.last loop ");
		dropStmt.append(" dmlStr := 'drop table  '||l_user_name||'.wfs_ft_'||l_featureTypeId||'_cl'||i||'$'; ");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" end loop; ");
		dropStmt.append(" end if; ");
		// Each later drop sits in its own block that discards every error, so objects that are
		// already gone do not stop the remaining drops or undo the deletes above.
		dropStmt.append(" exception when others then null; ");
		dropStmt.append(" end; ");
		dropStmt.append(" begin ");
		dropStmt.append(" dmlStr := 'drop table  '||l_user_name||'.wfs_ft_'||l_featureTypeId||'$'; ");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" exception when others then null; ");
		dropStmt.append(" end; ");
		dropStmt.append(" begin ");
		// The sequence name ft_<id>_sq$ is the one initializeAfterImport recreates.
		dropStmt.append(" dmlStr := 'drop sequence  '||l_user_name||'.ft_'||l_featureTypeId||'_sq$'; ");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" exception when others then null; ");
		dropStmt.append(" end; ");
		dropStmt.append(" begin ");
		// The role name has no owner prefix, unlike the table, sequence and package names.
		dropStmt.append(" dmlStr := 'drop role wfs_typerole_'||l_featureTypeId; ");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" exception when others then null; ");
		dropStmt.append(" end; ");
		dropStmt.append(" begin ");
		// Drops the generated package wfs_ft_<id>_proc in the owner's schema.
		dropStmt.append(" dmlStr := 'drop package  '||l_user_name||'.wfs_ft_'||l_featureTypeId ||'_proc'; ");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" exception when others then null; ");
		dropStmt.append(" end; ");

		dropStmt.append(" end; ");

		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = dropStmt.toString();
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			print(dropStmt.toString());
			print(ftNsUrl);
			print(ftName);
			// The first placeholder is the feature type name and the second the namespace,
			// matching the order of the where clause.
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			stmt.executeUpdate();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
		// Makes the row and metadata deletes permanent.
		conn.commit();
	}

	/**
	 * Looks up the dataPointer of the named feature type and runs dbms_wm.enableVersioning on it
	 * through a dynamic block; for pointer APP.ROADS the inner text is begin
	 * dbms_wm.enableVersioning('APP.ROADS'); end;. An unknown feature type raises an error from
	 * the select. No commit is issued here.
	 */
	public static void enableVersioning(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 

		StringBuffer dropStmt = new StringBuffer();
		dropStmt.append("declare  ");
		dropStmt.append(" l_dataPointer varchar2(61); ");
		dropStmt.append("dmlStr varchar2(4000); ");
		dropStmt.append(" begin ");
		dropStmt.append(" select dataPointer into l_dataPointer from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ?; ");
		// Each ''' around the concatenation is an escaped quote followed by the literal's own
		// delimiter, so the pointer ends up single-quoted inside dmlStr.
		dropStmt.append(" dmlStr := 'begin dbms_wm.enableVersioning('''||l_dataPointer||'''); end;';");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" end; ");

		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = dropStmt.toString();
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			stmt.executeUpdate();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Counterpart of enableVersioning calling dbms_wm.disableVersioning, with the same lookup,
	 * binds and quoting and no commit.
	 */
	public static void disableVersioning(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 

		StringBuffer dropStmt = new StringBuffer();
		dropStmt.append("declare  ");
		dropStmt.append(" l_dataPointer varchar2(61); ");
		dropStmt.append("dmlStr varchar2(4000); ");
		dropStmt.append(" begin ");
		dropStmt.append(" select dataPointer into l_dataPointer from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ?; ");
		dropStmt.append(" dmlStr := 'begin dbms_wm.disableVersioning('''||l_dataPointer||'''); end;';");
		dropStmt.append(" execute immediate dmlStr; ");
		dropStmt.append(" end; ");

		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = dropStmt.toString();
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			stmt.executeUpdate();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Stores index paths and type triples on the feature type row and, when createIndex is true,
	 * rebuilds the XMLTable-based index, the per-column secondary indexes and the grants on the
	 * $_RV table. Everything runs in one anonymous block whose '?' values are collected in
	 * inputParams in text order and bound by bindInputParams; the block is committed before the
	 * grants run in a second statement. If the index already exists and createIndex is false,
	 * WFSProcessor.throwWFSException is called with WFS-1043 before anything runs.
	 */
	public static void setXMLTableIndexInfo(OracleConnection conn, String ftNsUrl, String ftName, ArrayList<PathInfo> idxCols, ArrayList<String[]> idxColTypes, boolean createIndex) throws SQLException, WFSException{ 
		try {
			print("ftNsUrl : "+ ftNsUrl + "\n");
			print("ftName  : "+ ftName);
			if(getIsXMLTableIndexCreated(conn, ftNsUrl, ftName) && (!createIndex)) WFSProcessor.throwWFSException("", "WFS-1043", null);
			StringBuffer sb = new StringBuffer("");
			ArrayList inputParams = new ArrayList();
			sb.append("declare "); 
			// Both collections start empty and grow by EXTEND before each assignment.
			sb.append("idxCols mdsys.StringList:= mdsys.StringList();");
			sb.append("idxColTypes mdsys.StringList:= mdsys.StringList();");
			sb.append("l_featureTypeId number ;");
			sb.append("featureTypeId number ;");
			sb.append("dmlStr varchar2(4000);");
			sb.append("currUser varchar2(30);");
			sb.append(" begin ");
			sb.append(" select user into currUser from dual; ");
			// The select-into raises an error for an unknown feature type, which stops the whole
			// block. featureTypeId mirrors l_featureTypeId because the text from
			// generateXMLTableIndex and generateCreateXMLTableIndex refers to variables named
			// featureTypeId and currUser.
			sb.append(" select featureTypeId into l_featureTypeId from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ? ;");
			sb.append(" featureTypeId := l_featureTypeId;");
			inputParams.add(ftName);
			inputParams.add(ftNsUrl);
			// colSeq numbers idxCols entries and seqTypeInx numbers idxColTypes entries, both
			// starting at 1, as PL/SQL collection indexes after each EXTEND.
			int colSeq = 1; int seqTypeInx = 1;
			if(idxCols != null && idxCols.size() != 0){
				for(int i=0; i<idxCols.size(); i++){
					PathInfo pi = idxCols.get(i);
					sb.append("idxCols.EXTEND;");
					// Both the index and the path are bound rather than written into the text, so
					// quotes in a path need no escaping here.
					sb.append("idxCols(?) := ?;");
					inputParams.add(new Integer(colSeq++));
					inputParams.add(pi.getPathContent());
				}
				// Each triple becomes three consecutive entries: name, length and flag. {NUMBER,
				// "", 1} then {VARCHAR2, 4000, 1} fill entries 1 to 6 as NUMBER, null, 1,
				// VARCHAR2, 4000, 1, and createXMLTableIndex reads them back in steps of three.
				// idxColTypes must be non-null whenever idxCols is non-empty.
				for(int i=0; i<idxColTypes.size(); i++){
					String[] pi  = idxColTypes.get(i);
					sb.append("idxColTypes.EXTEND;");
					sb.append("idxColTypes(?) := ?;");
					sb.append("idxColTypes.EXTEND;");
					// An empty or null length is written as a literal null with no placeholder, so
					// the bind list below skips it too; adding a value on only one side would
					// shift every later bind.
					if (pi[1] == null || pi[1].equals("")) {
						print("pi[1] is NULL");
						sb.append("idxColTypes(?) := null;");
					}
					else {
						print("pi[1] is not NULL");
						sb.append("idxColTypes(?) := ?;");
					}
					sb.append("idxColTypes.EXTEND;");
					sb.append("idxColTypes(?) := ?;");
					inputParams.add(new Integer(seqTypeInx++));
					inputParams.add(pi[0]);
					inputParams.add(new Integer(seqTypeInx++));
					if (pi[1] != null && !pi[1].equals("")) {
						inputParams.add(pi[1]);
					}
					inputParams.add(new Integer(seqTypeInx++));
					inputParams.add(pi[2]);
				}
			}
			else {
				// With no paths, both stored collections become null.
				sb.append(" idxCols := null; ");
				sb.append(" idxColTypes := null; ");
			}
			// The created flag is bound to Y as the last placeholder of the main part;
			// getIsXMLTableIndexCreated and createXMLTableIndex test for that value.
			if(createIndex) {
				sb.append(" update  MDSYS.WFS_FeatureType$ set idxPaths = idxCols, idxPathTypes = idxColTypes, xtIdxCreated = ? where featureTypeId = l_featureTypeId ;");	
				inputParams.add("Y");
			}
			else {
				sb.append(" update  MDSYS.WFS_FeatureType$ set idxPaths = idxCols, idxPathTypes = idxColTypes, xtIdxCreated = null where featureTypeId = l_featureTypeId ;");	
			}
			// Index build needs both createIndex and a non-null path list. Order inside the block:
			// drop the old $_idx index ignoring errors, register the XMLTable parameter, create
			// the XML index that names that parameter, drop the parameter, then create the
			// secondary indexes.
			if((idxCols != null) && createIndex) {
				ArrayList indexedColsList = new ArrayList();
				for(int i=0; i<idxCols.size(); i++){
					PathInfo pi = idxCols.get(i);
					indexedColsList.add(pi.getPathContent());
				}
				sb.append(" begin ");
				sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx ';");
				sb.append("execute immediate dmlStr;");
				sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
				// generateXMLTableIndex returns a quoted PL/SQL string expression, not a finished
				// statement; it is assigned to dmlStr here, so its featureTypeId and currUser
				// references resolve in this block.
				sb.append(" dmlStr := " + generateXMLTableIndex(ftNsUrl, ftName, indexedColsList, idxColTypes) + ";");
				sb.append("execute immediate dmlStr;");
				sb.append(" dmlStr := " + generateCreateXMLTableIndex(ftNsUrl, ftName, indexedColsList, idxColTypes) + ";");
				sb.append("execute immediate dmlStr;");
				// The parameter name is ftName escaped for two literal levels, matching the name
				// used when it was registered.
				sb.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''" + escapeLiteral(ftName, 2) + "''); end; '; ");
				sb.append("execute immediate dmlStr;");
				// Secondary index x covers column indexcol<x> of the $_RV table, so idxColTypes
				// must stay aligned with idxCols by position. Flag "1" gives a plain index, "0" a
				// unique one, and a null or other flag none; for id 12 and x 0 the name is
				// wfs_ft_12$_idx_n0, and any old index of that name is dropped first.
				for(int x=0; x<idxColTypes.size(); x++) {
					String[] pi  = idxColTypes.get(x);
					if(pi[2] != null) {
						if(pi[2].equals("1")) {
							sb.append(" begin ");
							sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + x + " ';");
							sb.append("execute immediate dmlStr;");
							sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
							sb.append(" dmlStr := '  create index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + x + " on '||currUser||'.wfs_ft_'||l_featureTypeId||'$_RV(indexCol" + x + ") '; ");	
							sb.append("execute immediate dmlStr;");
						}
						else if(pi[2].equals("0")) {
							sb.append(" begin ");
							sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + x + " ';");
							sb.append("execute immediate dmlStr;");
							sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
							sb.append(" dmlStr := '  create unique index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + x + " on '||currUser||'.wfs_ft_'||l_featureTypeId||'$_RV(indexCol" + x + ") '; ");	
							sb.append("execute immediate dmlStr;");
						}
					}
				}
			}
			sb.append("end;");
			OraclePreparedStatement stmt = null;
			String stmtStr = null;
				try {
					stmtStr = sb.toString();
					stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
					// Binding happens after the text is final; the logged block shows the
					// placeholders, not the bound values.
					bindInputParams(stmt, inputParams);
					print(" dbStr : " + sb.toString());
					stmt.executeUpdate();
				} finally {
					if(stmt != null) stmt.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
				}
				// Commits the stored paths and the index build before the grants are attempted.
				conn.commit();
			
				if(createIndex) {
					String stmtStr2 = null;
					try {
						// Looks up the id again by name and namespace, then grants all privileges
						// on the user's WFS_FT_<id>$_RV table to role wfs_typerole_<id> and to
						// spatial_wfs_admin_usr.
						stmtStr2 = " declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$_RV to wfs_typerole_'|| ftId; execute immediate dmlStr; dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$_RV to spatial_wfs_admin_usr'; execute immediate dmlStr; end;";
						stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr2);
						stmt.setString(1, ftName);
						stmt.setString(2, ftNsUrl);
						stmt.execute();
					} finally {
						if(stmt != null) stmt.close();
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr2, true);
					}
				}
		}
		catch (SQLException sqle) {
			// SQLException is rethrown unchanged; the declared WFSException can come from the
			// WFS-1043 check.
			throw sqle;
		}
	}

	/**
	 * True only when a row exists for name and namespace and its xtIdxCreated is Y in any letter
	 * case; a missing row, a null or any other value gives false. The finally block still closes
	 * the result set and statement after the early returns.
	 */
	public static boolean getIsXMLTableIndexCreated(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		OracleResultSet rs = null; 
		try {
			stmtStr = "select xtIdxCreated from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ?";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			rs = (OracleResultSet)stmt.executeQuery();
			if(rs.next()){
				if(rs.getString(1) != null && rs.getString(1).toUpperCase().equals("Y")) {
					return true;
				}
				else return false;
			}
			else return false;
		} finally {
			if(rs != null) rs.close();
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Rebuilds the XMLTable index from the idxPaths and idxPathTypes already stored on the feature
	 * type row, only when xtIdxCreated is not Y and paths are stored; otherwise, including when no
	 * row matches, it does nothing. On success it sets xtIdxCreated to Y, commits, and grants on
	 * the $_RV table.
	 */
	public static void createXMLTableIndex(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 
		StringBuffer sb = new StringBuffer();
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		OracleResultSet rs = null; 
		ArrayList idxColList  = null;
		ArrayList idxColTypesList = null;
		String xtIdxCreated = null;
		int ftId = -1;
		try {
			stmtStr = "select idxPaths, idxPathTypes, xtidxCreated, featureTypeId  from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ? ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			rs = (OracleResultSet)stmt.executeQuery();
			// At most one row is read; with no row, ftId stays -1 and idxColList stays null, so
			// nothing is built.
			if(rs.next()) {
				if(rs.getObject(1) != null) {
					print("Index col not null");
					ARRAY oa=null;
						try {
							// Casting goes through JDBCUtil.safeCastARRAY; any failure there is
							// rethrown as SQLException carrying the original message.
							oa = JDBCUtil.safeCastARRAY(rs, 1);
						} catch (Exception cce) {
							throw new SQLException("SQL Casting Exception: "+cce.getMessage());
						}
						oa.getDescriptor();
						// Each element of idxPaths is read as a CHAR datum and becomes one path
						// string, in stored order.
						oracle.sql.Datum[] oda = oa.getOracleArray();
						print("array size: "+oda.length);
						idxColList = new ArrayList();
						for(int x=0; x<oda.length; x++) 
						{
							String idxCol = ((CHAR)oda[x]).getString();
							idxColList.add(idxCol);
						}
				}
				if(rs.getObject(2) != null) {
					print("Index col types not null");
					ARRAY oa=null;
						try {
							oa = JDBCUtil.safeCastARRAY(rs, 2);
						} catch (Exception cce) {
							throw new SQLException("SQL Casting Exception: "+cce.getMessage());
						}
						oa.getDescriptor();
						oracle.sql.Datum[] oda = oa.getOracleArray();
						print("array size: "+oda.length);
						idxColTypesList = new ArrayList();
						// idxPathTypes is flat: entries x, x+1 and x+2 are type, length and flag,
						// so the loop steps by three. Stored NUMBER, null, 1 becomes {NUMBER,
						// null, 1}, and the array length must be a multiple of three.
						for(int x=0; x<oda.length; x=x+3) 
						{
							String idxColType = ((CHAR)oda[x]).getString();
							String idxColTypeLen = null;
							String idxColTypeIdx = null;
							if(oda[x+1] != null) {
								idxColTypeLen = ((CHAR)oda[x+1]).getString();
							}
							if(oda[x+2] != null) {
								idxColTypeIdx = ((CHAR)oda[x+2]).getString();
							}
							String[] sarr = new String[3];
							sarr[0] = idxColType; sarr[1] = idxColTypeLen; sarr[2] = idxColTypeIdx;
							idxColTypesList.add(sarr);
						}
				}
				if(rs.getString(3) != null) { 
					xtIdxCreated = rs.getString(3);
				}
				// The id is read here so the generated block can bind it instead of selecting it
				// again.
				ftId = rs.getInt(4);
			}		
		} finally {
			if(rs != null) rs.close();
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
		// Y in any case means the index exists and nothing more is done; without stored paths
		// nothing is done either.
		if(((xtIdxCreated == null) || (!xtIdxCreated.toUpperCase().equals("Y"))) && (idxColList != null)) {
			sb.append(" declare ");
			sb.append(" featureTypeId number ; "); 
			sb.append(" dmlStr varchar2(4000); ");
			sb.append(" currUser varchar2(30); ");
			sb.append(" begin ");
			sb.append(" select user into currUser from dual;");
			// featureTypeId is declared and bound because the generated index text expects a
			// variable of that name.
			sb.append(" featureTypeId := ?; ");
			sb.append(" begin ");
			sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx ';");
			sb.append("execute immediate dmlStr;");
			sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");				
			sb.append(" dmlStr := " + generateXMLTableIndex(ftNsUrl, ftName, idxColList, idxColTypesList) + ";");
			sb.append("execute immediate dmlStr;");
			sb.append(" dmlStr := " + generateCreateXMLTableIndex(ftNsUrl, ftName, idxColList, idxColTypesList) + ";");
			sb.append("execute immediate dmlStr;");
			sb.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''" + escapeLiteral(ftName, 2) + "''); end; '; ");
			sb.append("execute immediate dmlStr;");
			for(int i=0; i<idxColTypesList.size(); i++) {
				String[] pi  = (String [])idxColTypesList.get(i);
				if(pi[2] != null) {
					if(pi[2].equals("1")) {
						sb.append(" begin ");
						sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " ';");
						sb.append("execute immediate dmlStr;");
						sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");					
						sb.append(" dmlStr := '  create index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " on '||currUser||'.wfs_ft_'||featureTypeId||'$_RV(indexCol" + i + ") '; ");	
						sb.append("execute immediate dmlStr;");
					}
					else if(pi[2].equals("0")) {
						sb.append(" begin ");
						sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " ';");
						sb.append("execute immediate dmlStr;");
						sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");					
						sb.append(" dmlStr := '  create unique index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " on '||currUser||'.wfs_ft_'||featureTypeId||'$_RV(indexCol" + i + ") '; ");	
						sb.append("execute immediate dmlStr;");
					}
				}
			}
			// Three binds in text order: 1 is ftId for featureTypeId, 2 is Y, and 3 is ftId again
			// for the where clause.
			sb.append(" update mdsys.WFS_FeatureType$ set xtIdxCreated = ? where featureTypeId = ?;");
			sb.append(" end; ");
			String stmtStr2 = null;
			try {
				stmtStr2 = sb.toString();
				stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr2);
				stmt.setInt(1, ftId);
				stmt.setString(2, "Y");
				stmt.setInt(3, ftId);
				
				print("Index stmt: "); print(sb.toString());
				stmt.execute();
				// Commits inside the try, before the grants run.
				conn.commit();
			} finally {
				if(stmt != null) stmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr2, true);
			}
			String stmtStr3 = null;
				try {
					// Same grant text as in setXMLTableIndexInfo: all privileges on the $_RV table
					// go to wfs_typerole_<id> and spatial_wfs_admin_usr.
					stmtStr3 = " declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$_RV to wfs_typerole_'|| ftId; execute immediate dmlStr; dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$_RV to spatial_wfs_admin_usr'; execute immediate dmlStr; end;";
					stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr3);
					stmt.setString(1, ftName);
					stmt.setString(2, ftNsUrl);
					stmt.execute();
				} finally {
					if(stmt != null) stmt.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr3, true);
				}
		}
	}

	/**
	 * Drops the current user's main wfs_ft_<id>$_idx index, ignoring a missing index, clears
	 * xtIdxCreated and commits. The stored paths and types stay on the row, so createXMLTableIndex
	 * can rebuild from them; only the $_idx index is named here.
	 */
	public static void dropXMLTableIndex(OracleConnection conn, String ftNsUrl, String ftName) throws SQLException { 
		StringBuffer sb = new StringBuffer("");
		sb.append(" declare "); 
		sb.append(" l_featureTypeId number ; "); 
		sb.append(" dmlStr varchar2(4000); "); 
		sb.append(" currUser varchar2(30); "); 
		sb.append(" begin "); 
		sb.append(" select user into currUser from dual;"); 
		sb.append(" select featureTypeId into l_featureTypeId from mdsys.wfs_featureType$  where featureTypeName = ? and namespaceUrl = ?;"); 
		sb.append(" begin ");
		sb.append(" dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx ';");
		sb.append(" execute immediate dmlStr;");
		sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
		// Only the created flag is cleared; idxPaths and idxPathTypes are kept.
		sb.append(" update  mdsys.wfs_featureType$ set  xtIdxCreated = null where featureTypeId =  l_featureTypeId;"); 
		sb.append(" end;"); 
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = sb.toString();
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, ftName);
			stmt.setString(2, ftNsUrl);
			print("drop index Str : " + sb.toString());
			stmt.execute();
			conn.commit();
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	private static ArrayList getAliasedColList(Hashtable nsURLToPrefixMap, ArrayList list) {
		ArrayList resultArr = new ArrayList();
		if(list == null) return null;
		else
		{
		for(int i=0; i<list.size(); i++) {
			StringTokenizer st = new StringTokenizer((String)list.get(i), CacheConstants.SPATIALPATHELEMSEP);
				boolean firstPathElem = true;
				String resStr = "";
				while(st.hasMoreElements()) {
					// Only the first token is skipped here; removeRoot later strips one more
					// leading step from the joined result.
					if(firstPathElem) {
						firstPathElem = false;
						continue;
					}
					String pe = (String)st.nextElement();
					String nsUrl = getNsUrlSegment(pe);
					String name  = getNameSegment(pe);
					// generateXMLTableIndex fills the map from these same strings before calling
					// here, so every namespace found in them has a prefix.
					if ((nsUrl != null) && (!nsUrl.equals(WFSConstants.NULL))) {
						String prefix = (String)nsURLToPrefixMap.get(nsUrl);
						// The @ stays in front of the prefix: attribute Attr2 with prefix xtns0
						// gives @xtns0:Attr2.
						if(name.indexOf("@") == 0)
							resStr += (("@"+prefix + ":" + name.substring(1)));
						else
							resStr += (prefix + ":" + name);
						if(st.hasMoreElements()) 
							resStr += "/";
					} 
					else {
						// A step without a namespace keeps its bare name, so a path mixes prefixed
						// and unprefixed steps as the stored path does.
						resStr += (name);
						if(st.hasMoreElements()) 
							resStr += "/";
					}
				}
				resultArr.add(escapeLiteral(resStr, 3));
			}
			return resultArr;
		}
	}

	private static boolean isAttributeAliasedPath(String aliasedPath) {
		StringTokenizer st = new StringTokenizer(aliasedPath, "/");
		while(st.hasMoreElements()) {
			String pe = (String)st.nextElement();
			if(!st.hasMoreElements() && (pe.indexOf("@") == 0)) return true;
		}
		return false;
	}

	/**
	 * True when any key differs from WFSConstants.NULL; an empty map gives false, which leaves out
	 * the XMLNamespaces clause.
	 */
	private static boolean isNotNullNSHt(Hashtable nsHt) {
		boolean isNotOnlyNull = false;
		Enumeration en = nsHt.keys();
		while(en.hasMoreElements()){
			String key = (String)en.nextElement();
			if(!key.equals(WFSConstants.NULL)) isNotOnlyNull = true;
		}
		return isNotOnlyNull;
	}

	/**
	 * Returns a PL/SQL string expression for a create index statement with indextype xdb.xmlindex
	 * on the datacol column of the user's wfs_ft_<id>$ table, naming the parameter registered
	 * under ftName. It refers to the variables currUser and featureTypeId, so it only works inside
	 * a block that declares both.
	 */
	static String generateCreateXMLTableIndex(String ftNsUrl, String ftName, ArrayList idxColList, ArrayList idxColTypes) {
		StringBuffer create_buf = new StringBuffer("");
		// The outer quotes delimit the expression and each '' inside becomes one quote in dmlStr;
		// ftName is escaped for two levels so a quote in it survives both.
		create_buf.append("' create index '||currUser||'.wfs_ft_' || featureTypeId" + " || '$_idx on '||currUser||'.wfs_ft_'" + "|| featureTypeId " + "||'$ p (p.datacol) indextype is xdb.xmlindex parameters (''param "+ escapeLiteral(ftName, 2) + " '' )'");
		return create_buf.toString();
	}

	/**
	 * Returns a PL/SQL string expression which, when executed, calls
	 * dbms_xmlindex.registerparameter with ftName and an XMLTable definition over wfs_ft_<id>$_RV.
	 * That definition holds an XMLNamespaces clause, the feature element as row pattern, and one
	 * column indexcol<i> per path. Text sits three literal levels deep, so a delimiting quote is
	 * written as four quotes and a quote inside an XMLTable string needs eight, which
	 * escapeLiteral at depth 3 produces.
	 */
	static String generateXMLTableIndex(String ftNsUrl, String ftName, ArrayList idxColList, ArrayList idxColTypes) {
		//Create Hash of distinct namespace url and their prefixes
		Hashtable nsURLToPrefixMap = new Hashtable();
		// Prefixes are xtns0, xtns1 and so on, in order of first appearance across all paths, and
		// a URL repeated in later paths keeps its first prefix. Tokens with no namespace or with
		// WFSConstants.NULL get none.
		int counter = 0;
		if (idxColList != null) {
			for(int i=0; i<idxColList.size(); i++) {
				StringTokenizer st = new StringTokenizer((String)idxColList.get(i), CacheConstants.SPATIALPATHELEMSEP);
				while(st.hasMoreElements()) {
					String pe = (String)st.nextElement();
					String nsUrl = getNsUrlSegment(pe);
					getNameSegment(pe);
					if ((nsUrl != null) && (!nsUrl.equals(WFSConstants.NULL))) {
						if (nsURLToPrefixMap.get(nsUrl) == null) {
							nsURLToPrefixMap.put(nsUrl, "xtns"+counter);
							counter++;
						}
					}			
				}
			}
		}
		// Aliasing needs the complete map, so it runs only after every path has been scanned.
		ArrayList aliasedCols = getAliasedColList(nsURLToPrefixMap, idxColList);
		// Works on escaped copies of the triples, so type names and lengths written into the
		// column list carry doubled quotes; null fields stay null.
		idxColTypes = escapeColTypes(idxColTypes);
		StringBuffer create_buf = new StringBuffer("' begin dbms_xmlindex.registerparameter(''"+escapeLiteral(ftName, 2)+"'', '' xmltable wfs_ft_'|| featureTypeId" + " ||'$_RV ");
			// Hashtable enumeration order is unspecified, so the namespace order in the clause can
			// differ between runs. Each prefix is declared as a double-quoted identifier such as
			// "xtns0".
			if(nsURLToPrefixMap.size() > 0 && isNotNullNSHt(nsURLToPrefixMap)) {
				create_buf.append(" XMLNamespaces (");
				Enumeration uriEnum  = nsURLToPrefixMap.keys();
				while(uriEnum.hasMoreElements()) {
					String uriKey = (String)uriEnum.nextElement();
					String value  = (String)nsURLToPrefixMap.get(uriKey);
					if(!uriKey.equals(WFSConstants.NULL)){
						create_buf.append("''''"+escapeLiteral(uriKey, 3)+"''''"+ " as " + "\"" + value + "\" ");
						if(uriEnum.hasMoreElements()) create_buf.append(",");
					}
				}
				create_buf.append("), ");
			}
			// The row pattern is the feature element itself, prefixed when the feature namespace
			// is not WFSConstants.NULL; that prefix is looked up in the map built from the index
			// paths.
			if(!ftNsUrl.equals(WFSConstants.NULL)) {
				String prefix  = (String)nsURLToPrefixMap.get(ftNsUrl);
				create_buf.append(("''''"+prefix+":"+escapeLiteral(ftName, 3)+"'''' COLUMNS "));
			}
			else {
				create_buf.append(("''''"+escapeLiteral(ftName, 3)+"'''' COLUMNS "));
			}

		// Column i pairs aliasedCols.get(i) with idxColTypes.get(i), so both lists need the same
		// length and order; a comma follows every column but the last.
		for(int i=0 ; i<aliasedCols.size(); i++) {
			// removeRoot drops the leading step so the path is relative to the row element:
			// xtns0:ROADS/xtns0:ID becomes xtns0:ID.
			String pathStr = removeRoot((String)aliasedCols.get(i));
			String idxColType = ((String[])idxColTypes.get(i))[0];
			String idxColTypeLen = ((String[])idxColTypes.get(i))[1];
			// VARCHAR2 and CHAR without a length default to length 1, giving varchar2(1) or
			// char(1).
			if(isTypeVarChar(idxColType)) {
				if(idxColTypeLen == null || idxColTypeLen.equals("")) {
					idxColTypeLen = "1";
				}
				create_buf.append("indexcol" + i + " " + "varchar2("+idxColTypeLen+") PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					// Element paths read the text node and attribute paths the attribute itself:
					// xtns0:ID becomes xtns0:ID/text(), while @xtns0:Attr2 stays as it is.
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");
			}
			else if (isTypeChar(idxColType)) {
				if(idxColTypeLen == null || idxColTypeLen.equals("")) {
					idxColTypeLen = "1";
				}
				create_buf.append("indexcol" + i + " " + "char("+idxColTypeLen+") PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeTs(idxColType)) {	
				// TIMESTAMP is written as timestamp(6); TIMESTAMP WITH TIME ZONE and DATE keep
				// their names, and the length field is not used for any of the three.
				create_buf.append("indexcol" + i + " " + "timestamp(6) PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeTsTz(idxColType)) {	
				create_buf.append("indexcol" + i + " " + " timestamp with time zone PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeDate(idxColType)) {	
				create_buf.append("indexcol" + i + " " + "DATE PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else {
				// Any other type is written as given, with the length in parentheses when present:
				// NUMBER with an empty length gives indexcol0 NUMBER, and NUMBER with 10 gives
				// NUMBER(10).
				if(idxColTypeLen != null && !idxColTypeLen.equals("")) {
					create_buf.append("indexcol" + i + " " + idxColType + "("+idxColTypeLen+")" + " " + " PATH ");
				}
				else {
					create_buf.append("indexcol" + i + " " + idxColType + " " + " PATH ");
				}
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
		}
		// Closes the XMLTable argument, the registerparameter call and the outer literal.
		create_buf.append(" ''); end; '");
		return create_buf.toString();
	}

	/**
	 * Strips an optional leading '/', then everything up to and including the next '/': /a/b/c
	 * gives b/c, a/b gives b, and a path without '/' comes back unchanged. Null stays null.
	 */
	private static String removeRoot(String pathStr) {
		String ret = pathStr;
		if(pathStr == null) return null;
		else {
			if((pathStr.indexOf("/")) == 0)
			ret = pathStr.substring(1);
			ret = ret.substring(ret.indexOf("/")+1);
		}
		return ret;
	}


	// Doubles single quotes once for each string literal level the text is nested in.
	private static String escapeLiteral(String text, int depth) {
		// A quote becomes 2 to the power depth quotes: depth 2 turns A'B into A''''B, and depth 3
		// gives eight quotes. Null stays null, and depth 0 leaves the text as it is.
		if(text == null) return null;
		String quote = "'";
		for(int i=0; i<depth; i++) quote += quote;
		return text.replace("'", quote);
	}

	/**
	 * Returns new arrays instead of changing the caller's triples, escaping each field at depth 3;
	 * null fields and a null list stay null.
	 */
	private static ArrayList escapeColTypes(ArrayList idxColTypes) {
		if(idxColTypes == null) return null;
		ArrayList result = new ArrayList();
		for(int i=0; i<idxColTypes.size(); i++) {
			String[] colType = (String[])idxColTypes.get(i);
			String[] escaped = new String[colType.length];
			for(int j=0; j<colType.length; j++) escaped[j] = escapeLiteral(colType[j], 3);
			result.add(escaped);
		}
		return result;
	}

	/**
	 * Returns the text before the first CacheConstants.NS_SEP, or null when the separator is
	 * missing or at position 0. A namespace equal to WFSConstants.NULL comes back as that
	 * constant, which callers treat as no namespace.
	 */
	private static String getNsUrlSegment(String pathElem) {
		int nsUrlIndx = pathElem.indexOf(CacheConstants.NS_SEP);
		if(nsUrlIndx == -1) return null;
		else if (nsUrlIndx == 0) return null;
		else {
			String nsUrl = pathElem.substring(0, nsUrlIndx);
			if (nsUrl.equals(WFSConstants.NULL)) return WFSConstants.NULL;
			else return nsUrl;
		}
	}

	/**
	 * Returns the local name: the text after NS_SEP when present, cut at the first '['. Writing
	 * the separator as <sep>, u<sep>ROADS[2] gives ROADS, and plain ROADS stays ROADS.
	 */
	private static String getNameSegment(String pathElem) {
		int nsUrlIndx = pathElem.indexOf(CacheConstants.NS_SEP);
		int bracketIndx = pathElem.indexOf('[');
		if(bracketIndx == -1) {
			if(nsUrlIndx == -1) return pathElem;
			else {
				String nameStr = pathElem.substring(nsUrlIndx+CacheConstants.NS_SEP.length());
				return nameStr;
			}
		}
		else {
			if(nsUrlIndx == -1) {
				String nameStr = pathElem.substring(0, bracketIndx);
				return nameStr;
			}
			else {
				String nameStr = pathElem.substring(nsUrlIndx+CacheConstants.NS_SEP.length(), bracketIndx);
				return nameStr;
			}
		}
	}

	/**
	 * Collapses every run of whitespace to one space and trims both ends, so "  TIMESTAMP   WITH
	 * TIME ZONE " becomes "TIMESTAMP WITH TIME ZONE". Whitespace-only text gives an empty string,
	 * and null gives null.
	 */
	private static String adjustWS(String text){
		if(text == null) return null;
        String resStr = "";
        boolean firstToken = true;
		StringTokenizer st = new StringTokenizer(text);
		while(st.hasMoreTokens()) {
			if(!firstToken) {
			resStr += (" " + st.nextToken());
			}
			else{
				resStr = st.nextToken(); 
				firstToken = false;
			}
		}
		return resStr;
	}

	/**
	 * Each type test normalises whitespace and compares against one exact name in any case, so
	 * "timestamp  with time zone" matches but "TIMESTAMP(6)" matches none. The argument must not
	 * be null.
	 */
	private static boolean isTypeTsTz(String pathStr) {
		pathStr = adjustWS(pathStr);
		if(pathStr.toUpperCase().equals("TIMESTAMP WITH TIME ZONE")) return true;
		return false;
	}

	private static boolean isTypeTs(String pathStr) {
		pathStr = adjustWS(pathStr);
		if(pathStr.toUpperCase().equals("TIMESTAMP")) return true;
		return false;
	}

	private static boolean isTypeDate(String pathStr) {
		pathStr = adjustWS(pathStr);
		if(pathStr.toUpperCase().equals("DATE")) return true;
		return false;
	}

	private static boolean isTypeChar(String pathStr) {
		pathStr = adjustWS(pathStr);
		if(pathStr.toUpperCase().equals("CHAR")) return true;
		return false;
	}

	/**
	 * Matches only VARCHAR2; names such as VARCHAR or NVARCHAR2 go to the generic branch of the
	 * column generators.
	 */
	private static boolean isTypeVarChar(String pathStr) {
		pathStr = adjustWS(pathStr);
		if(pathStr.toUpperCase().equals("VARCHAR2")) return true;
		return false;
	}

	/*----------------------------------------------------------------------
	SYNTAX:
	<metaInfo>
	<srId/>
	<dimElem>
	<dimName/>
	<lowerBound/>
	<upperBound/>
	<tolerance/>
	</dimElem> [0-unlimited]
	<sdoIndexDimension/> [default 2]
	</metaInfo>
	-------------------------------------------------------------------------*/

	static GeomMetaInfo processGeomMetaInfo(Node geomMDNode){
		// Makes two passes over the children. The first counts dimElem entries and reads srId,
		// sdoIndexDimension, srsNs and srsNsAlias, because GeomMetaInfo is sized by the dimension
		// count when constructed; the second fills name, bounds and tolerance for each dimElem in
		// document order. A missing srId leaves -1, and a missing sdoIndexDimension leaves 2.
		// Non-numeric values throw NumberFormatException.
		GeomMetaInfo geoMetaInfo = null;
		int srId = -1;
		NodeList nl  = geomMDNode.getChildNodes();
		int noOfDims = 0;
		String srsNs = null, srsNsAlias = null;
		int sdoIndexDimension = 2;
		for(int i=0; nl != null && i<nl.getLength(); i++) 
			if(!WFSProcessor.canIgnoreNode(nl.item(i)))  {
				Node node = nl.item(i);
				// Children with any other local name are ignored in both passes.
				if(node.getLocalName().equals("srId")) {
					srId = new Integer(getNodeValue(node)).intValue();
				}
				else if (node.getLocalName().equals("dimElem")) {
					noOfDims++;
				}
				else if (node.getLocalName().equals("sdoIndexDimension")) {
					sdoIndexDimension = new Integer(getNodeValue(node)).intValue();
				}
				else if (node.getLocalName().equals("srsNs")) {
					srsNs = getNodeValue(node);
				}
				else if (node.getLocalName().equals("srsNsAlias")) {
					srsNsAlias = getNodeValue(node);
				}
			}
		geoMetaInfo = new GeomMetaInfo(noOfDims);
		geoMetaInfo.setSRID(srId);
		geoMetaInfo.setSpatialIndexDimension(sdoIndexDimension);
		geoMetaInfo.setSRSNS(srsNs);
		geoMetaInfo.setSRSNSAlias(srsNsAlias);
		// Starts at -1 so the first dimElem fills index 0; with two dimElem children the
		// dimensions are 0 and 1.
		int geomDimCount = -1;
		for(int i=0; nl != null && i<nl.getLength(); i++) {
			if(!WFSProcessor.canIgnoreNode(nl.item(i)))  {
				Node node = nl.item(i);
				if(node.getLocalName().equals("dimElem")) {
					geomDimCount++;
					NodeList dimElemNL  = node.getChildNodes();
					for(int j=0; j<dimElemNL.getLength(); j++) {
						if(!WFSProcessor.canIgnoreNode(dimElemNL.item(j)))  {
							Node dimElemNode = dimElemNL.item(j);
							if(dimElemNode.getLocalName().equals("dimName"))  {
								geoMetaInfo.setDimName(geomDimCount, getNodeValue(dimElemNode));
							}
							else if (dimElemNode.getLocalName().equals("lowerBound")) {
								geoMetaInfo.setLB(geomDimCount, new Double(getNodeValue(dimElemNode)).doubleValue());
							}
							else if (dimElemNode.getLocalName().equals("upperBound")) 	{
								geoMetaInfo.setUB(geomDimCount, new Double(getNodeValue(dimElemNode)).doubleValue());
							}
							else if (dimElemNode.getLocalName().equals("tolerance")) {
								geoMetaInfo.setTolerance(geomDimCount, new Double(getNodeValue(dimElemNode)).doubleValue());
							}
						}
					}
				}
			}
		}
		return geoMetaInfo;
	}

	/**
	 * Returns the parsed first child named metaInfo that canIgnoreNode does not skip, after
	 * logging it, or null when there is none; later metaInfo children are not read.
	 */
	static GeomMetaInfo processCollectionGeomMetaInfo(Node parent) {
		NodeList nl = parent.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			if (!WFSProcessor.canIgnoreNode(node) && (node.getLocalName().equals("metaInfo"))) {
				GeomMetaInfo geoMetaInfo = WFSAdmin.processGeomMetaInfo(node);
				WFSAdmin.printGeomInfo(geoMetaInfo);
				return geoMetaInfo;
			}
		}
		return null;
	}

	/**
	 * Defaults runResultingScriptManually to false.
	 */
	public static String prepareForExportAllFeatureTypes(OracleConnection conn) throws SQLException {
		return prepareForExportAllFeatureTypes(conn, false);
	}


	/**
	 * Calls prepare_for_export_all and returns its VARCHAR result. The flag is passed as the
	 * string TRUE or FALSE, not as a boolean bind. The cleanup call receives false here, where the
	 * prepared-statement methods pass true.
	 */
	public static String prepareForExportAllFeatureTypes(OracleConnection conn, boolean runResultingScriptManually) throws SQLException {
		String retStr = null;
		OracleCallableStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin ? := mdsys.sdo_wfs_process.prepare_for_export_all(?); end;";
			stmt = (OracleCallableStatement)conn.prepareCall(stmtStr);
			stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			if (runResultingScriptManually) {
				stmt.setString(2, "TRUE");
			}
			else {
				stmt.setString(2, "FALSE");
			}
			stmt.execute();
			retStr = stmt.getString(1);
			return retStr;
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, false);
		}
	}
	
	/**
	 * Defaults runResultingScriptManually to false.
	 */
	public static String prepareForExportUserFeatureTypes(OracleConnection conn) throws SQLException {
		return prepareForExportUserFeatureTypes(conn, false);
	}

	/**
	 * Same pattern as the export-all variant, but calls prepare_for_export_user.
	 */
	public static String prepareForExportUserFeatureTypes(OracleConnection conn, boolean runResultingScriptManually) throws SQLException {
		String retStr = null;
		OracleCallableStatement stmt = null;
		String stmtStr = null;
		try {
			stmtStr = " begin ? := mdsys.sdo_wfs_process.prepare_for_export_user(?) ; end;";
			stmt = (OracleCallableStatement)conn.prepareCall(stmtStr);
			stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			if (runResultingScriptManually) {
				stmt.setString(2, "TRUE");
			}
			else {
				stmt.setString(2, "FALSE");
			}
			stmt.execute();
			retStr = stmt.getString(1);
			return retStr;
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, false);
		}
	}
	
	// ftListArr holds String arrays of two elements per feature type
	public static String prepareForExportFeatureTypes(OracleConnection conn, ArrayList<String[]> ftListArr) throws SQLException {
		return prepareForExportFeatureTypes(conn, ftListArr, false);
	}

	/**
	 * Packs the list into an MDSYS.STRINGLISTLIST of two-element MDSYS.STRINGLIST values and calls
	 * prepare_for_export_fts with it and the TRUE/FALSE flag, returning the VARCHAR result. Each
	 * String[] must have at least two entries, and any beyond the second are ignored. An empty
	 * list sends an empty outer array.
	 */
	public static String prepareForExportFeatureTypes(OracleConnection conn, ArrayList<String[]> ftListArr, boolean runResultingScriptManually) throws SQLException {
		String retStr = null;
		OracleCallableStatement stmt = null;
		String stmtStr = null;
		try {
			// Descriptors are looked up by type name on the connection, so both collection types
			// must exist and be visible to the session.
			ArrayDescriptor stringListDesc =ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn);
			ArrayDescriptor stringListListDesc =ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST", conn);
			// Create an array to hold Datum objects. This array will be the
			// underlying array element for the STRINGLISTLIST object.
			Datum daArray0[] = new Datum[ftListArr.size()];

			for (int i = 0; i < ftListArr.size(); i++) {
				String[] ftListItem = ftListArr.get(i);
				// Create an array to hold Datum objects. This array will be the underlying array element for the STRINGLIST object.
				Datum dArray[] = new Datum[2];
				// Create an array element from Java data and turn it into an Oracle datum object.
				for(int j=0; j< 2; j++) {
					// Each string becomes a CHAR datum in the default character set.
					dArray[j] = new CHAR(ftListItem[j],CHAR.DEFAULT_CHARSET);
				}
				ARRAY o_array = new ARRAY(stringListDesc, conn, dArray);
				daArray0[i] = o_array;
			}				
			ARRAY tp_array = new ARRAY(stringListListDesc, conn, daArray0);
			// stmtStr is assigned only after the arrays are built, so a failure while building
			// them leaves it null when the finally block runs.
			stmtStr = " begin ? := mdsys.sdo_wfs_process.prepare_for_export_fts(?, ?); end;";
			stmt = (OracleCallableStatement)conn.prepareCall(stmtStr);
			stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			stmt.setARRAY(2, tp_array);
			if (runResultingScriptManually) {
				stmt.setString(3, "TRUE");
			}
			else {
				stmt.setString(3, "FALSE");
			}
			stmt.execute();
			retStr = stmt.getString(1);
			return retStr;
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, false);
		}
	}

	/**
	 * Defaults recreateFtIndices to false, so spatial and XMLTable indexes are not rebuilt.
	 */
	public static void initializeAfterImport(OracleConnection conn) throws SQLException { 
		initializeAfterImport(conn, false);
	}

	/**
	 * First runs initialize_after_import, then rebuilds the objects of every document-based row in
	 * WFS_FeatureType_exp$. For each it grants table and sequence creation, recreates the sequence
	 * from its exported value, optionally rebuilds spatial and XMLTable indexes, grants the table
	 * to mdsys, and registers it with sdo_wfs_lock. It then recreates the type role and its grants
	 * and regenerates record processing logic. Each step is a separate statement, with a commit
	 * after the role for each feature type. SQL errors are printed to standard output and
	 * rethrown.
	 */
	public static void initializeAfterImport(OracleConnection conn, boolean recreateFtIndices) throws SQLException { 
		OraclePreparedStatement stmt = null;
		String stmtStr = null;
		OracleCallableStatement opstmt = null;
		try {
			stmtStr = " begin mdsys.sdo_wfs_process.initialize_after_import; end;";
			opstmt = (OracleCallableStatement)conn.prepareCall(stmtStr);
			opstmt.execute();
		} finally {
			if(opstmt != null) opstmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, false);
		}
		// Recreate the database objects of the document based feature types
		try {
			// Only rows flagged isDocBased = Y are processed; columns are read by position 1 to 8
			// in the order of this select list.
			stmtStr = " select featureTypeId, idxPaths, idxPathTypes, xtidxCreated, featureTypeName, namespaceUrl,   dataPointer, spatialArrList from WFS_FeatureType_exp$ where isDocBased = ? ";
			stmt = (OraclePreparedStatement)conn.prepareStatement(stmtStr);
			stmt.setString(1, "Y");
			OracleResultSet rs = (OracleResultSet)stmt.executeQuery();
			int ftId  = -1, spatialArrCnt = 0;
			ArrayList idxColList = null, idxColTypesList = null;
			String xtIdxCreated = null, docFtName = null, docFtNSUrl = null, docFtDPO = null;
			while(rs.next()) {
				// Every per-row value is reset so nothing carries over from the previous feature
				// type.
				spatialArrCnt = 0; ftId = -1;   idxColList = null; idxColTypesList = null; xtIdxCreated = null; docFtName = null; docFtNSUrl = null; docFtDPO = null;
				ftId = rs.getInt(1);
				if(rs.getObject(2) != null) {
				print("Index col not null");
				ARRAY oa=null;
					try {
						oa = JDBCUtil.safeCastARRAY(rs, 2);
					} catch (Exception cce) {
						throw new SQLException("SQL Casting Exception: "+cce.getMessage());
					}
					oa.getDescriptor();
					oracle.sql.Datum[] oda = oa.getOracleArray();
					print("array size: "+oda.length);
					idxColList = new ArrayList();
					for(int x=0; x<oda.length; x++) 
					{
						String idxCol = ((CHAR)oda[x]).getString();
						idxColList.add(idxCol);
					}
				}
				if(rs.getObject(3) != null) {
					print("Index col types not null");
					ARRAY oa=null;
					try {
						oa = JDBCUtil.safeCastARRAY(rs, 3);
					} catch (Exception cce) {
						throw new SQLException("SQL Casting Exception: "+cce.getMessage());
					}
					oa.getDescriptor();
					oracle.sql.Datum[] oda = oa.getOracleArray();
					print("array size: "+oda.length);
					idxColTypesList = new ArrayList();
					// Decoded as in createXMLTableIndex: three entries per column, with null
					// length or flag left null.
					for(int x=0; x<oda.length; x=x+3) 
					{
						String idxColType = ((CHAR)oda[x]).getString();
						String idxColTypeLen = null;
						String idxColTypeIdx = null;
						if(oda[x+1] != null) {
							idxColTypeLen = ((CHAR)oda[x+1]).getString();
						}
						if(oda[x+2] != null) {
							idxColTypeIdx = ((CHAR)oda[x+2]).getString();
						}
						String[] sarr = new String[3];
						sarr[0] = idxColType; sarr[1] = idxColTypeLen; sarr[2] = idxColTypeIdx;
						idxColTypesList.add(sarr);
					}
				}
				// Any non-null stored value counts as created here, while
				// getIsXMLTableIndexCreated and createXMLTableIndex require Y.
				if(rs.getString(4) != null) { 
					xtIdxCreated = "Y";
				}
				if(rs.getString(5) != null) {
					// The name passes through Util.checkSQLName with CacheConstants.ObjNameMaxLen
					// before it is placed into SQL text.
					docFtName = Util.checkSQLName(rs.getString(5), CacheConstants.ObjNameMaxLen);
				}
				if(rs.getString(6) != null) {
					docFtNSUrl = rs.getString(6);
				}
				if(rs.getString(7) != null) {
					String temp = rs.getString(7);
					// The owner is the part of dataPointer before the first dot, so APP.ROADS
					// gives APP; a pointer without a dot makes indexOf return -1, and substring
					// then throws.
					docFtDPO = temp.substring(0, temp.indexOf("."));
				}
				if(rs.getObject(8) != null) {
					ARRAY oa=null;
					try {
						oa = JDBCUtil.safeCastARRAY(rs, 8);
					} catch (Exception cce) {
						throw new SQLException("SQL Casting Exception: "+cce.getMessage());
					}
					oa.getDescriptor();
					oracle.sql.Datum[] oda = oa.getOracleArray();
					// Only the count of spatial entries is kept; it decides how many numbered
					// collection tables receive grants below.
					spatialArrCnt = oda.length;
				}
				// The owner also passes through checkSQLName and is then concatenated directly
				// into every statement that follows.
				docFtDPO = Util.checkSQLName(docFtDPO, CacheConstants.ObjNameMaxLen);
				StringBuffer sb = new StringBuffer("");
				OraclePreparedStatement stmt_ddl = null;
				sb.append(" declare dmlStr varchar2(4000); begin ");
				// Lets the owner create the sequence and tables that the following steps work on.
				sb.append(" dmlStr := ' grant create table, create sequence to " + docFtDPO + "';");
				sb.append("execute immediate dmlStr;");
				sb.append("end;");
				print(" dbStr : " + sb.toString());
				String stmtStr2 = null;
				try {
					stmtStr2 = sb.toString();
					stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr2);
					stmt_ddl.execute();
					stmt_ddl.close();
				} finally {
					if(stmt_ddl != null) stmt_ddl.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr2, true);
				}
				
				sb = new StringBuffer("");
				sb.append("declare ");
				sb.append("dmlStr varchar2(4000);");
				sb.append("startCounter number;");
				sb.append("  type                    cursor_type is REF CURSOR; ");
				sb.append(" query_crs               cursor_type ; ");
				sb.append(" begin ");
				// The sequence restarts at last_number from all_sequences_exp$ for this owner and
				// FT_<id>_SQ$, with NOCACHE. A missing row stops the whole block with an error, so
				// the index rebuilding in the same block does not run either.
				sb.append(" select last_number into startCounter from all_sequences_exp$ where SEQUENCE_OWNER = '" + docFtDPO + "' and sequence_name ='FT_" + ftId + "_SQ$'; ");
				sb.append(" begin ");
				sb.append(" dmlStr := ' drop sequence " + docFtDPO+ ".ft_" + ftId + "_sq$ ';");
				sb.append("execute immediate dmlStr;");
				sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

				// For owner APP, id 12 and exported value 500, the text becomes create sequence
				// APP.ft_12_sq$ START WITH 500 NOCACHE.
				sb.append(" dmlStr := ' create  sequence "+ docFtDPO + ".ft_" + ftId + "_sq$ START WITH ' || startCounter|| '  NOCACHE';");
				sb.append("execute immediate dmlStr;");
				// Each exported geometry metadata row of WFS_FT_<id>$ is restored with
				// sdo_meta.change_all_sdo_geom_metadata, and its spatial index <table>_<column> is
				// dropped if present and created again. The fetch expects
				// all_sdo_geom_metadata_exp$ to have exactly the five columns owner, table,
				// column, diminfo and srid, in that order.
				if(recreateFtIndices) {
					sb.append(" dmlStr :=    ' select *  from all_sdo_geom_metadata_exp$ where owner = ''" + docFtDPO + "'' and table_name = ''WFS_FT_" + ftId + "$'' ';");
	
					sb.append(" OPEN query_crs FOR dmlStr; ");
					sb.append(" LOOP ");
					sb.append(" declare  ");
					sb.append(" l_OWNER VARCHAR2(32); ");
					sb.append(" l_TABLE_NAME VARCHAR2(32); ");
					sb.append(" l_COLUMN_NAME VARCHAR2(1024); ");
					sb.append(" l_CNT  NUMBER; ");
					sb.append(" l_DIMINFO MDSYS.SDO_DIM_ARRAY; ");
					sb.append(" l_SRID NUMBER; ");
					sb.append(" begin ");
					sb.append(" FETCH query_crs into l_OWNER, l_TABLE_NAME, l_COLUMN_NAME, l_DIMINFO, l_SRID; ");
					sb.append(" EXIT when query_crs%NOTFOUND ; ");					
					sb.append("  mdsys.sdo_meta.change_all_sdo_geom_metadata(l_OWNER, l_TABLE_NAME, l_COLUMN_NAME, l_DIMINFO, l_SRID); ");
					sb.append(" begin ");
					// sdo_indx_dims is the number of entries in the dimension array, so two
					// dimension elements give sdo_indx_dims=2.
					sb.append(" l_CNT := l_DIMINFO.count; ");
					sb.append(" dmlStr := ' drop index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME ;");
					sb.append("execute immediate dmlStr;");
					sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");				
					sb.append(" dmlStr := '  create index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME  || ' on  ' || l_OWNER ||'.'|| l_TABLE_NAME || '(' || l_COLUMN_NAME || ') indextype is mdsys.spatial_index parameters (''sdo_indx_dims='|| l_CNT || ''')';");
					sb.append("execute immediate dmlStr;");
					sb.append(" END; ");
					sb.append(" END LOOP; ");
					sb.append(" CLOSE query_crs; ");
				}
				// XMLTABLE index if previously created
				if( recreateFtIndices && (xtIdxCreated != null) ){
					sb.append(" begin ");
					sb.append(" dmlStr := ' drop index " + docFtDPO + ".wfs_ft_" + ftId + "$_idx ';");
					sb.append("execute immediate dmlStr;");
					sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
					sb.append(" dmlStr := " + generateXMLTableIndexImp(docFtDPO, docFtNSUrl, docFtName, idxColList, idxColTypesList, ftId) + ";");
					sb.append("execute immediate dmlStr;");
					sb.append(" dmlStr := " + generateCreateXMLTableIndexImp(docFtDPO, docFtNSUrl, docFtName, idxColList, idxColTypesList, ftId) + ";");
					sb.append("execute immediate dmlStr;");
					sb.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''" + docFtName + "''); end; '; ");
					sb.append("execute immediate dmlStr;");
					for(int x=0; x<idxColTypesList.size(); x++) {
						String[] pi  = (String [])idxColTypesList.get(x);
						if(pi[2] != null) {
							if(pi[2].equals("1")) {
								sb.append(" begin ");
								sb.append(" dmlStr := ' drop index " + docFtDPO + ".wfs_ft_" + ftId + "$_idx_n" + x + " ';");
								sb.append("execute immediate dmlStr;");
								sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
								sb.append(" dmlStr := '  create index " + docFtDPO + ".wfs_ft_" + ftId + "$_idx_n" + x + " on " + docFtDPO + ".wfs_ft_"+ ftId  +"$_RV(indexCol" + x + ") '; ");	
								sb.append("execute immediate dmlStr;");
							}
							else if(pi[2].equals("0")) {
								sb.append(" begin ");
								sb.append(" dmlStr := ' drop index " + docFtDPO + ".wfs_ft_" + ftId + "$_idx_n" + x + " ';");
								sb.append("execute immediate dmlStr;");
								sb.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
								sb.append(" dmlStr := '  create unique index " + docFtDPO + ".wfs_ft_" + ftId + "$_idx_n" + x + " on " + docFtDPO + ".wfs_ft_"+ ftId  +"$_RV(indexCol" + x + ") '; ");	
								sb.append("execute immediate dmlStr;");
	
							}
						}
					}
				}
				sb.append(" end;");
				OraclePreparedStatement opstmt2 = null;
				String stmtStr3 = null;
				try {
					stmtStr3 = sb.toString();
					opstmt2 = (OraclePreparedStatement)conn.prepareStatement(stmtStr3);
					print(" dbStr : " + sb.toString());
					opstmt2.executeUpdate();
				} finally {
					if(opstmt2 != null) opstmt2.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr3, true);
				}
				sb = new StringBuffer("");
				sb.append(" declare dmlStr varchar2(4000); begin ");
				// Grants all on the feature table to mdsys with grant option, in its own statement
				// after the sequence and index block.
				sb.append(" dmlStr := ' grant all on " + docFtDPO + ".WFS_FT_" + ftId + "$ to mdsys with grant option';");
				sb.append("execute immediate dmlStr;");
				sb.append("end;");
				
				print(" dbStr : " + sb.toString());
				String stmtStr10 = null;
				try {
					stmtStr10 = sb.toString();
					stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr10);
					stmt_ddl.execute();
					stmt_ddl.close();
				} finally {
					if(stmt_ddl != null) stmt_ddl.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr10, true);
				}
				
				sb = new StringBuffer("");
				sb.append(" declare dmlStr varchar2(4000); begin ");
				// Registers the feature table with mdsys.sdo_wfs_lock; owner and table name appear
				// as quoted literals inside the nested block.
				sb.append(" dmlStr := ' begin mdsys.sdo_wfs_lock.registerFeatureTable(''" + docFtDPO + "'', ''WFS_FT_" + ftId + "$''); end; ';");
				sb.append("execute immediate dmlStr;");
				sb.append("end;");
				
				print(" dbStr : " + sb.toString());
				String stmtStr4  = null;
				try {
					stmtStr4 = sb.toString();
					stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr4);
					stmt_ddl.execute();
					stmt_ddl.close();
				} finally {
					if(stmt_ddl != null) stmt_ddl.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr4, true);
				}

				// Create role for this feature type
				String stmtStr5 = null;
				try {
						sb = new StringBuffer("");
						sb.append("declare dmlStr varchar2(4000); begin ");
						// Drops role wfs_typerole_<id>, ignoring errors, and creates it fresh, so
						// the grants that follow start from an empty role.
						sb.append("begin dmlStr := ' drop role wfs_typerole_" + ftId + "'; execute immediate dmlStr;  exception when others then null; end; ");
						sb.append("dmlStr := ' create role wfs_typerole_" + ftId + "'; execute immediate dmlStr; end;");
						stmtStr5 = sb.toString();
						stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr5);
						stmt_ddl.execute();
				} finally {
					if(stmt_ddl != null) stmt_ddl.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr5, true);
				}
				// Commits per feature type once the role exists, so rows already processed stay
				// committed if a later row fails.
				conn.commit();

				String stmtStr6 = null;
				try {
					sb = new StringBuffer("");
					sb.append(" declare dmlStr varchar2(4000);  begin");
					// The feature table and its sequence are granted both to the type role and to
					// spatial_wfs_admin_usr.
					sb.append(" dmlStr := ' grant all on " + docFtDPO + ".WFS_FT_" + ftId + "$ to wfs_typerole_" + ftId + "'; execute immediate dmlStr;");
					sb.append(" dmlStr := ' grant all on " + docFtDPO + ".ft_" + ftId + "_sq$ to wfs_typerole_" + ftId + "'; execute immediate dmlStr;");
					sb.append(" dmlStr := ' grant all on " + docFtDPO + ".WFS_FT_" + ftId + "$ to spatial_wfs_admin_usr'; execute immediate dmlStr;");
					sb.append(" dmlStr := ' grant all on " + docFtDPO + ".ft_" + ftId + "_sq$ to spatial_wfs_admin_usr'; execute immediate dmlStr;");
					sb.append(" end;");
					stmtStr6 = sb.toString();
					stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr6);
					stmt_ddl.execute();
				} finally {
					if(stmt_ddl != null) stmt_ddl.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr6, true);
				}
				// Collection tables are numbered from 1 (z = y + 1) with the _cl<n>$ naming that
				// dropFeatureType uses: a spatial count of 2 grants on WFS_FT_<id>_cl1$ and
				// WFS_FT_<id>_cl2$.
				for(int y=0; y<spatialArrCnt; y++) {
					String stmtStr7 = null;
					try {
						int z = y+1;
						sb = new StringBuffer("");
						sb.append(" declare dmlStr varchar2(4000);  begin ");
						sb.append(" dmlStr := ' grant all on " + docFtDPO + ".WFS_FT_" + ftId + "_cl"+ z + "$ to wfs_typerole_" + ftId + "'; execute immediate dmlStr;");
						sb.append(" dmlStr := ' grant all on " + docFtDPO + ".WFS_FT_" + ftId + "_cl"+ z + "$ to spatial_wfs_admin_usr'; execute immediate dmlStr;");
						sb.append(" end;");
						stmtStr7 = sb.toString();
						stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr7);
						stmt_ddl.execute();
					} finally {
						if(stmt_ddl != null) stmt_ddl.close();
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr7, true);
					}			
				}
				// The $_RV grants run only when the exported row recorded an XMLTable index.
				if(xtIdxCreated != null){
					String stmtStr8 = null;
					try {
						sb = new StringBuffer("");
						sb.append(" declare dmlStr varchar2(4000); begin");
						sb.append(" dmlStr := ' grant all on  " + docFtDPO + ".WFS_FT_" + ftId + "$_RV to wfs_typerole_" + ftId + "'; execute immediate dmlStr;");
						sb.append(" dmlStr := ' grant all on  " + docFtDPO + ".WFS_FT_" + ftId + "$_RV to spatial_wfs_admin_usr'; execute immediate dmlStr; ");
						sb.append("end;");
						stmtStr8 = sb.toString();
						stmt_ddl = (OraclePreparedStatement)conn.prepareStatement(stmtStr8);
						stmt_ddl.execute();
					} finally {
						if(stmt_ddl != null) stmt_ddl.close();
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr8, true);
					}		
				}
				
				StringBuffer sb7 = new StringBuffer("");
				// Runs last, after the objects and grants for this feature type are in place, with
				// namespace and name bound.
				sb7.append("begin mdsys.sdo_wfs_process.genRecordTypeProcessingLogic(? , ?) ; end;");
				String stmtStr9 = null;
				try {
					stmtStr9 = sb7.toString();
					opstmt2 = (OraclePreparedStatement)conn.prepareStatement(stmtStr9);
					opstmt2.setString(1, docFtNSUrl);
					opstmt2.setString(2, docFtName);
					opstmt2.executeUpdate();
				} finally {
					if(opstmt2 != null) opstmt2.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr9, true);
				}				
			}
		}
		catch (SQLException sqle) {
			// Prints to standard output and rethrows so the caller sees the failure; the finally
			// block closes the select statement.
			sqle.printStackTrace(System.out);
			throw sqle;
		} finally {
			if(stmt != null) stmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, stmtStr, true);
		}
	}

	/**
	 * Import-time form of generateCreateXMLTableIndex: owner and id are written as literals
	 * instead of the currUser and featureTypeId variables, so the expression needs no declarations
	 * in the calling block.
	 */
	private static String generateCreateXMLTableIndexImp(String ftDocDPO, String ftNsUrl, String ftName, ArrayList idxColList, ArrayList idxColTypes, int ftId) {
		StringBuffer create_buf = new StringBuffer("");
		create_buf.append("' create index " + ftDocDPO + ".wfs_ft_" + ftId + "$_idx on " + ftDocDPO + ".wfs_ft_" + ftId  +"$ p (p.datacol) indextype is xdb.xmlindex parameters (''param "+ ftName + " '' )'");
		return create_buf.toString();
	}

	/**
	 * Produces the same registerparameter expression as generateXMLTableIndex, except that the
	 * $_RV table name carries the literal feature type id; prefixes, column types, attribute
	 * handling and quoting levels follow the same rules.
	 */
	private static String generateXMLTableIndexImp(String ftDocDPO, String ftNsUrl, String ftName, ArrayList idxColList, ArrayList idxColTypes, int ftId) {
		//Create Hash of distinct namespace url and their prefixes
		Hashtable nsURLToPrefixMap = new Hashtable();
		int counter = 0;
		if (idxColList != null) {
			for(int i=0; i<idxColList.size(); i++) {
				StringTokenizer st = new StringTokenizer((String)idxColList.get(i), CacheConstants.SPATIALPATHELEMSEP);
				while(st.hasMoreElements()) {
					String pe = (String)st.nextElement();
					String nsUrl = getNsUrlSegment(pe);
					getNameSegment(pe);
					if ((nsUrl != null) && (!nsUrl.equals(WFSConstants.NULL))) {
						if (nsURLToPrefixMap.get(nsUrl) == null) {
							nsURLToPrefixMap.put(nsUrl, "xtns"+counter);
							counter++;
						}
					}			
				}
			}
		}
		ArrayList aliasedCols = getAliasedColList(nsURLToPrefixMap, idxColList);
		idxColTypes = escapeColTypes(idxColTypes);
		// The id is known in Java here, so it is written into the text instead of being
		// concatenated from a PL/SQL variable.
		StringBuffer create_buf = new StringBuffer("' begin dbms_xmlindex.registerparameter(''"+escapeLiteral(ftName, 2)+"'', '' xmltable wfs_ft_" + ftId + "$_RV ");
		
		if(nsURLToPrefixMap.size() > 0 && isNotNullNSHt(nsURLToPrefixMap)) {
			create_buf.append(" XMLNamespaces (");
			Enumeration uriEnum  = nsURLToPrefixMap.keys();
			while(uriEnum.hasMoreElements()) {
				String uriKey = (String)uriEnum.nextElement();
				String value  = (String)nsURLToPrefixMap.get(uriKey);
				if(!uriKey.equals(WFSConstants.NULL)){
					create_buf.append("''''"+escapeLiteral(uriKey, 3)+"''''"+ " as " + "\"" + value + "\" ");
					if(uriEnum.hasMoreElements()) create_buf.append(",");
				}
			}
			create_buf.append("), ");
		}
		if(!ftNsUrl.equals(WFSConstants.NULL)) {
			String prefix  = (String)nsURLToPrefixMap.get(ftNsUrl);
			create_buf.append(("''''"+prefix+":"+escapeLiteral(ftName, 3)+"'''' COLUMNS "));
		}
		else {
			create_buf.append(("''''"+escapeLiteral(ftName, 3)+"'''' COLUMNS "));
		}

		// Columns are generated exactly as in generateXMLTableIndex, so any change to the type
		// mapping or path handling has to be made in both methods.
		for(int i=0 ; i<aliasedCols.size(); i++) {
			String pathStr = removeRoot((String)aliasedCols.get(i));
			String idxColType = ((String[])idxColTypes.get(i))[0];
			String idxColTypeLen = ((String[])idxColTypes.get(i))[1];
			if(isTypeVarChar(idxColType)) {
				if(idxColTypeLen == null || idxColTypeLen.equals("")) {
					idxColTypeLen = "1";
				}
				create_buf.append("indexcol" + i + " " + "varchar2("+idxColTypeLen+") PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");
			}
			else if (isTypeChar(idxColType)) {
				if(idxColTypeLen == null || idxColTypeLen.equals("")) {
					idxColTypeLen = "1";
				}
				create_buf.append("indexcol" + i + " " + "char("+idxColTypeLen+") PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeTs(idxColType)) {	
				create_buf.append("indexcol" + i + " " + "timestamp(6) PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeTsTz(idxColType)) {	
				create_buf.append("indexcol" + i + " " + " timestamp with time zone PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else if (isTypeDate(idxColType)) {	
				create_buf.append("indexcol" + i + " " + "DATE PATH ");
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
			else {
				if(idxColTypeLen != null && !idxColTypeLen.equals("")) {
					create_buf.append("indexcol" + i + " " + idxColType + "("+idxColTypeLen+")" + " " + " PATH ");
				}
				else {
					create_buf.append("indexcol" + i + " " + idxColType + " " + " PATH ");
				}
				if(isAttributeAliasedPath(pathStr)){
					create_buf.append("''''"+pathStr+"''''");
				}
				else {
					create_buf.append("''''"+pathStr+"/text()''''");
				}
				if(i<aliasedCols.size()-1)create_buf.append(",");					
			}
		}
		create_buf.append("''); end; '");
		
		return create_buf.toString();
	}

}
