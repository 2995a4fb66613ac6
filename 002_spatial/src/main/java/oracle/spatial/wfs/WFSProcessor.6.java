package oracle.spatial.wfs;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;
import oracle.sql.NUMBER;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts WFS request XML into CacheItem values keyed by database column, recursing through
 * simple, complex and array-typed properties.
 */
public class WFSProcessor
{
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor" );

    /**
     * Fills c from the first non-whitespace child of tagNode, chosen by the column's database
     * type. Type names are matched case-insensitively, and c is left untouched for any type not
     * listed here.
     */
    static void populateCacheItem(Connection conn, WFSRequest request,
    		String dbType, String xmlType, CacheItem c, Node tagNode,
    		ArrayList nsList, Hashtable scopedNSList, boolean supportGML3)
    		throws SQLException, WFSException, DateException {

    	Node tempNode = WFSProcessor.getFirstNonWSChildNode( tagNode );
    	String dbTypeToUpper = dbType.toUpperCase();

    	if (dbTypeToUpper.equals("VARCHAR2") ||
    			dbTypeToUpper.equals("CHAR") ||
    			dbTypeToUpper.equals("NCHAR") ||
    			dbTypeToUpper.equals("NVARCHAR2")) {
    		c.setContent( tempNode.getNodeValue() );
    		c.setType(Types.VARCHAR);
    	}
    	else if (dbTypeToUpper.equals("INTEGER")) {
    		c.setContent(new Integer( tempNode.getNodeValue() ));
    		c.setType(Types.INTEGER);
    	}
    	else if (dbTypeToUpper.equals("NUMBER")) {
    		// For a boolean XML type only TRUE/1 and FALSE/0 are accepted, in any case, and are
    		// stored as NUMBER 1 or 0. Any other text raises WFS-1059.
    		if (xmlType !=null && xmlType.equalsIgnoreCase("boolean"))
    		{
                logger.finest("tagNode.getNodeValue(): " + tempNode.getNodeValue());
    			if (tempNode.getNodeValue().equalsIgnoreCase("TRUE") ||
    						tempNode.getNodeValue().equalsIgnoreCase("1"))
    					c.setContent(new NUMBER(1));
    			else if (tempNode.getNodeValue().equalsIgnoreCase("FALSE") ||
    						tempNode.getNodeValue().equalsIgnoreCase("0"))
    				c.setContent(new NUMBER(0));
    			else
    				WFSProcessor.throwWFSException(request, "WFS-1059", null);
    		}
    		else
    			c.setContent( new NUMBER( tempNode.getNodeValue() ) );
    		// This is reached for both the boolean and the plain numeric path.
    		c.setType(Types.NUMERIC);
    	}
    	else if (dbTypeToUpper.equals("FLOAT")) {
    		c.setContent(new Float( tempNode.getNodeValue() ));
    		c.setType(Types.FLOAT);
    	}
    	else if (dbTypeToUpper.equals("DOUBLE")) {
    		c.setContent(new Double( tempNode.getNodeValue() ));
    		c.setType(Types.DOUBLE);
    	}
    	else if (dbTypeToUpper.equals("BIGINT")) {
    		c.setContent(new BigDecimal( tempNode.getNodeValue() ));
    		c.setType(Types.BIGINT);
    	}
    	else if (dbTypeToUpper.indexOf(".SDO_GEOMETRY") > -1) {

    		c.setType(CacheConstants.SPATIAL_TYPE);

    		String srsName = null;
    		NamedNodeMap attrList = tempNode.getAttributes();
    		String attrNameStr = "";

    		// The attribute must be named exactly srsName, so a prefixed attribute name is not
    		// picked up.
    		for( int i = 0; i < attrList.getLength(); i++ ) {

    			Node attrNode = attrList.item( i );
    			attrNameStr = attrNode.getNodeName();

    			if( attrNameStr.equals("srsName") ) {
    				srsName = attrNode.getNodeValue();
    			}
    		}

    		String nsPrefix = null;
    		String srsNameSpace = null;
    		// The prefix is everything before the last colon, so "EPSG:4326" gives "EPSG". A
    		// srsName without a colon leaves nsPrefix null and skips namespace resolution.
    		if( srsName != null && srsName.lastIndexOf( ":" ) > -1 ) {
    			nsPrefix = srsName.substring( 0, srsName.lastIndexOf( ":" ) );
    		}

    		if( nsPrefix != null ) {
    			// SDO and EPSG prefixes are passed through to the GML parser without a namespace
    			// lookup. Any other prefix is resolved as an in-scope xmlns declaration.
    			if(nsPrefix.equalsIgnoreCase("SDO") || nsPrefix.equalsIgnoreCase("EPSG")) {
    				// no need to do anything
    			}
    			else {
		    		if( srsNameSpace == null ) {
		    			srsNameSpace = resolveNSValue( scopedNSList, tempNode, "xmlns:" + nsPrefix);
		    		}
    			}
    		}
    		JGeometry geom = null;
    		try {
    			// The GML parser is given the connection through static state, which is reset to
    			// null on success and on both failure paths.
    			GML.setConnection(conn);

    			if (srsNameSpace == null)
    			{
    				if( supportGML3 != true )
    					geom = oracle.spatial.util.GML.fromNodeToGeometry( tempNode );
    				else
    					geom = oracle.spatial.util.GML3g.fromNodeToGeometry( tempNode );
    			}
    			else
    			{
    		    	// The namespace is set only around the parse call and cleared straight after
    		    	// it.
    		    	oracle.spatial.util.GML.setsrsNameSpace( srsNameSpace );
    		    	if(supportGML3 != true )
    		    		geom = oracle.spatial.util.GML.fromNodeToGeometry( tempNode );
    		    	else
    		    		geom = oracle.spatial.util.GML3g.fromNodeToGeometry( tempNode );
    		    	oracle.spatial.util.GML.setsrsNameSpace(null);
    			}

    			// Only 1.1.0 requests fill in a missing SRID (0), taking it from the request-wide
    			// srsName or from metadata.
    			if( request.getVersion()!=null && request.getVersion().equals("1.1.0") && geom.getSRID() == 0 )
    				geom.setSRID(getSRIDFromGlobalSrsNameOrMetadata(conn,request));
    			c.setContent(geom);
    			GML.setConnection(null);

    		}
    		catch( SQLException e ){
    			geom = null;
    			c.setContent( geom );
    			GML.setConnection(null);
    			WFSProcessor.throwWFSException( request, "WFS-1034", e );
    		}
    		catch( Exception e ) {
    			geom = null;
    			c.setContent( geom );
    			GML.setConnection(null);
    			WFSProcessor.throwWFSException( request, "WFS-1033", e );
    		}
    	}
    	else if( dbTypeToUpper.equals("DATE") || dbTypeToUpper.indexOf("TIMESTAMP") > -1 ||
    			 dbTypeToUpper.equals("TIMESTAMPTZ") || dbTypeToUpper.equals("TIMESTAMPLTZ") ||
    			 dbTypeToUpper.equals("TIME") ) {
    		String strTimeStamp = tempNode.getNodeValue().trim();
    		Date tmpDate = null;
    		// DateUtil.parse signals bad text with DateException, which callers map to WFS-1024.
    		tmpDate = DateUtil.parse(strTimeStamp);

    		c.setType(Types.TIMESTAMP);
    		c.setContent(new java.sql.Timestamp(tmpDate.getTime()));
    	}
    }

    /**
     * Stores a simple-typed tag's value in complexTagHash. Attribute tags are matched by ATTRNAME,
     * and element tags are matched by XML_TYPEATTRNAME. A non-null columnName overrides the key
     * taken from the metadata.
     */
    static void processSimpleNode(Connection conn, Hashtable complexTagHash,
    		String columnName, Node oneTag, ArrayList tags,WFSRequest request,
            boolean isAttribute, boolean supportGML3) throws WFSException, IOException{

    	try {

    	CacheItem c = new CacheItem();
    	String tempString = null;
    	String tagName = oneTag.getLocalName();

    	if (isAttribute) {
    		if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    				String xmlType=(String)ht.get(CacheConstants.ATTRTYPE);
	    				// Boolean text is rewritten to 1/0 in the request DOM itself, so any later
	    				// reader of this node sees the numeric form.
	    				if (xmlType.equalsIgnoreCase("boolean")){
	    					Node tagNode = WFSProcessor.getFirstNonWSChildNode( oneTag );
                            logger.finest("booleanNode value: " + tagNode.getNodeValue());
	    					if (tagNode.getNodeValue()!=null && tagNode.getNodeValue().equalsIgnoreCase("TRUE"))
	    						tagNode.setNodeValue("1");
	    					else if (tagNode.getNodeValue()!=null && tagNode.getNodeValue().equalsIgnoreCase("FALSE"))
	    						tagNode.setNodeValue("0");
	    					}
	    				tempString = (String)ht.get(CacheConstants.COLUMN_DATA_TYPE);

	    				// XMLTYPE columns keep the XML node rather than a scalar, so they take a
	    				// separate path.
	    				if( tempString.toUpperCase().indexOf(".XMLTYPE") > -1 ) {
	    					populateCacheItemXML( tempString, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem(conn, request, tempString, xmlType,
	    							c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}
	    				// Every matching metadata entry writes into the same CacheItem c.
	    				String key;
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
                        logger.finest("c.getType() : " + c.getType());
                        logger.finest(" OracleTypes.Timestamp93");
                        if(c.getContent() != null)
                            logger.finest(c.getContent().getClass().getName());
                        else
                            logger.finest("c.getContent() is NULL");
						complexTagHash.put( key, c );
	    			}
	    		}
    		}
    	}
    	else {
    		if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if (((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(tagName)) {
	    				String dbType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
	    				String xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);

	    				if( dbType.toUpperCase().indexOf( ".XMLTYPE" ) > -1 ){
	    					populateCacheItemXML( dbType, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem( conn, request, dbType, xmlType,
	    								c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}

	    				String key;
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;

	    				complexTagHash.put( key, c );
	    			}
	    		}
    		}
    	}

    	}
    	catch(SQLException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", se);
    	}
    	catch(DataException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1012", se);
    	}
    	catch(DateException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1024", se);
    	}
    }

    /**
     * Builds a nested Hashtable for a complex-typed tag and fills it from the tag's children. When
     * several metadata entries match, the last one wins. If none match, key stays null and
     * Hashtable.put throws NullPointerException.
     */
    static void processComplexNode(Connection conn,Hashtable complexTagHash,String columnName,
    		Node oneComplexTag, ArrayList complexTags,
    		WFSRequest request, boolean isAttribute, boolean supportGML3)
    		throws WFSException , IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if (isAttribute) {
    		if( complexTags != null ) {
	    		for( int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals( oneTagName ) ) {
	    				xmlType = (String)ht.get(CacheConstants.ATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.ATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}
    	else {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	// The nested map is registered before recursion, so children fill it in place.
    	complexTagHash.put( key, complexHash );

    	for( int k = 0; k < complexTagChildNodes.getLength(); k++ ) {

    		Node oneTag =  complexTagChildNodes.item( k );

    		if( WFSProcessor.isNotWSNode( oneTag ) ) {
    			String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
                logger.finest("xmlTypeNS : " +xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		// Child definitions are looked up under the complex type's qualified name,
	    		// namespace + NS_SEP + type.
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		// Children are tested as simple first and then as array. Anything else is treated
	    		// as complex.
	    		if( WFSUtil.isTagTypeSimple(c_tagName, c_tags, false, request)) {
	    			processSimpleNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    			// Only simple children have their element attributes read here.
	    			processFeatureTypeComplexTagElemAttrs(conn, complexHash, oneComplexTag, oneTag, request, supportGML3);
	    		}
	    		else if (WFSProcessor.isTagTypeArray(c_tagName, c_tags, false, request)) {
	    			processArrayNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    		}
	    		else {
	    			processComplexNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    		}
    		}
    	}// end for
    	// Attributes of the complex tag go into the parent map, not complexHash, and are processed
    	// after all children.
    	processFeatureTypeComplexTagAttrs(conn,complexTagHash,oneComplexTag,request,supportGML3);
    }

    /**
     * Like processComplexNode, but each non-whitespace child gets a position number. The array
     * tag's own attributes are not processed.
     */
    static void processArrayNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneComplexTag,
    		ArrayList complexTags,
    		WFSRequest request,
            boolean isAttribute,
            boolean supportGML3) throws WFSException, IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if (isAttribute) {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.ATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.ATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}
    	else {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	complexTagHash.put( key, complexHash );

    	// 1-based position of each array element
    	int elemID = 1;

    	// Whitespace nodes do not consume an elemID, so three items get 1, 2 and 3 whatever text
    	// lies between them.
    	for (int k = 0; k < complexTagChildNodes.getLength(); k++) {
    		Node oneTag =  complexTagChildNodes.item(k);
			if( WFSProcessor.isNotWSNode( oneTag ) ) {

	    		String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
	    		logger.finest("xmlTypeNS : " + xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		// No array-in-array test is made here; a non-simple element is always handled as
	    		// complex.
	    		if (WFSUtil.isTagTypeSimple(c_tagName, c_tags, false, request)) {
	    			processArraySimpleNode(conn, complexHash, null, oneTag, c_tags, request, elemID++, supportGML3);
	    		}
	    		else {
	    			processArrayComplexNode(conn, complexHash, null, oneTag, c_tags, request, elemID++, supportGML3);
	    		}
    		}
    	}

    }   // end of processArrayNode

    /**
     * Stores one simple array element. Without a columnName the key is the raw dbType plus the
     * position, so the second VARCHAR2 element becomes "VARCHAR2_elem_2".
     */
    static void processArraySimpleNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneTag,
    		ArrayList tags,
    		WFSRequest request,
    		int elemID,
            boolean supportGML3) throws WFSException, IOException {

    	try {

	    	CacheItem c = new CacheItem();
	    	String tempString = null;
	    	String tagName = oneTag.getLocalName();

	    	if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(tagName) ) {

	    				String dbType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
	    				String xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				if( dbType.toUpperCase().indexOf( ".XMLTYPE" ) > -1 ) {
	    					populateCacheItemXML( dbType, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem( conn, request, dbType, xmlType,
	    							c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}
	    				String key;

	    				if( columnName == null )
	    					key = dbType + "_elem" +
	    					"_" + elemID;
	    				else
	    					key = columnName;

	    				complexTagHash.put( key, c )	;
	    			}
	    		}
	    	}
    	}
    	catch( SQLException se ) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch( DataException de ) {
    		WFSProcessor.throwWFSException(request, "WFS-1012", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}
    }

    /**
     * Stores one complex array element under DB_ATTRTYPE + "_elem_" + elemID. If nothing matches
     * and columnName is null, key is null and the put throws.
     */
    static void processArrayComplexNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneComplexTag,
    		ArrayList complexTags,
    		WFSRequest request,
    		int elemID,
            boolean supportGML3)
    throws WFSException, IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if( complexTags != null ) {
    		for( int k = 0; k < complexTags.size(); k++ ) {
    			String oneTagName = oneComplexTag.getLocalName();
    			Hashtable ht = (Hashtable)complexTags.get(k);
    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName ) ) {
    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE );
    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL );
    				if( columnName == null ) {
    					key = (String)ht.get(CacheConstants.DB_ATTRTYPE);
    					key = key + "_elem" +
    							"_" + elemID;
    				}
    				else {
    					key = columnName;
    				}
    			}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	complexTagHash.put( key, complexHash );

    	for( int k = 0; k < complexTagChildNodes.getLength(); k++ ) {
    		Node oneTag =  complexTagChildNodes.item(k);

    		if( WFSProcessor.isNotWSNode( oneTag ) ) {
	    		String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
	    		logger.finest("xmlTypeNS : " + xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		if( WFSUtil.isTagTypeSimple( c_tagName, c_tags, false, request ) ) {
	    			processSimpleNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    			processFeatureTypeComplexTagElemAttrs(conn,complexHash,oneComplexTag,oneTag,request, supportGML3);
	    		}
	    		else if ( WFSProcessor.isTagTypeArray( c_tagName, c_tags, false, request ) ) {
	    			processArrayNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    		}
	    		else {
	    			processComplexNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    		}
    		}
    	}

    	// The element's attributes go into the array's map, beside the per-position entries.
    	processFeatureTypeComplexTagAttrs( conn, complexTagHash, oneComplexTag, request, supportGML3);

    }   // end of processArrayComplexNode

    /**
     * Reads the XML attributes of a feature-type tag. Definitions are looked up by namespace +
     * NS_SEP + local name, and each matching attribute is stored under its COLUMNNAME. XMLTYPE
     * columns get no special path here.
     */
    static void processFeatureTypeAttrs(Connection conn, Hashtable complexTagHash, Node oneTag,
    		WFSRequest request, boolean supportGML3) throws WFSException{

    	try {
    	String att_lookup = null;
    	ArrayList ft_nl = null;

    	att_lookup = oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneTag.getLocalName();
    	ft_nl = (ArrayList)request.getCacheManager().getFeatureTypeAttrs().get(att_lookup);

    	NamedNodeMap nl = oneTag.getAttributes();
    	String tagName = null;
    	if(nl!=null){
    		for(int j=0;j<nl.getLength();j++){
    			Node node2 = nl.item(j);
    			tagName = node2.getNodeName();
    			if( ft_nl != null ) {
	    			for(int k=0;k<ft_nl.size();k++){
	    				Hashtable ht = (Hashtable) ft_nl.get(k);
	    				if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    					String simpleDBType=(String)ht.get(CacheConstants.COLUMN_DATA_TYPE);
	    					String simpleXMLType=(String)ht.get(CacheConstants.ATTRTYPE);
	    					String methodName=(String)ht.get(CacheConstants.COLUMNNAME);
	    					CacheItem c = new CacheItem();
	    					// The attribute node itself is passed, so its value comes from its
	    					// first non-whitespace child.
	    					populateCacheItem( conn, request, simpleDBType, simpleXMLType,
	    										c, node2, request.getNSList(), request.getScopedNSList(), supportGML3);
	    					complexTagHash.put(methodName, c);
	    				}
	    			}
    			}
    		}
    	}

    	}
    	catch(SQLException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}
    }

    static void processFeatureTypeSimpleTagAttrs(Connection conn,Hashtable complexTagHash,Node oneTag,
        		Node oneComplexTag,WFSRequest request, boolean supportGML3)
        				throws WFSException {

    	try {

    	String att_lookup=null;
    	ArrayList ft_tags=null;

    	att_lookup = oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneTag.getLocalName();

    	// The element name is qualified with oneTag's namespace, not oneComplexTag's own.
    	String tag_lookup= oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneComplexTag.getLocalName();
    	// The lookup key is the tag's qualified name, FIELD_SEP, then the element's qualified
    	// name.
    	String tag_att_lookup=att_lookup+CacheConstants.FIELD_SEP+tag_lookup;

    	ft_tags=(ArrayList)request.getCacheManager().getFeatureTypeTagAttrs().get(tag_att_lookup);

    	// Attributes are read from oneComplexTag, while the definitions come from the combined
    	// key.
    	NamedNodeMap nl = oneComplexTag.getAttributes();
    	String tagName = null;
    	if(nl!=null){
    		for(int j=0;j<nl.getLength();j++){
    			Node node2 = nl.item(j);
    			tagName = node2.getNodeName();
    			if( ft_tags != null ) {
	    			for(int k=0;k<ft_tags.size();k++){
	    				Hashtable ht = (Hashtable) ft_tags.get(k);
	    				if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    					String simpleDBType=(String)ht.get(CacheConstants.COLUMN_DATA_TYPE);
	    					String simpleXMLType=(String)ht.get(CacheConstants.ATTRTYPE);
	    					String methodName=(String)ht.get(CacheConstants.COLUMNNAME);
	    					CacheItem c = new CacheItem();
	    					populateCacheItem( conn,request,simpleDBType,simpleXMLType,
	    								c,node2, request.getNSList(), request.getScopedNSList(), supportGML3);
	    					complexTagHash.put(methodName, c);
	    				}
	    			}
    			}
    		}
    	}

    	}
    	catch( SQLException se ) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}

    }

}
