package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WFSProcessor {
     
	// Logger instance
	static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
	// Debug mode parameter 
	static boolean debug = false; 
     
	
	/**
	 * Used to check permissions on feature types. If the user doesn't have permission then 
	 * false is returned; a database error is reported as a WFSException. 
	 * 
	 * @param WFSRequest request - contains request information 
	 * @param databaseConnection - JDBC Connection  to use 
	 * @return true if the user has the necessary privileges
	 * @throws WFSException
	 */
	
	public static boolean doesHaveNecessaryPrivilege(
			WFSRequest request, 
			Connection databaseConnection)
		throws WFSException {
		
		boolean hasPrivilege = false; 
		CacheManager cacheManager = request.getCacheManager();
		try {
			ArrayList typeNames= new ArrayList(); 
			// Request types: 1 and 2 both carry a GetFeatureRequest (1 collects every type name of
			// each query, 2 only the single name per query), 3 only checks the capabilities table,
			// 4 a DescribeFeatureRequest, 5 a LockFeatureRequest, and 6 is always allowed. Any
			// other type yields false.
			if (request.getType() == 1) {
				
				GetFeatureRequest getFeatureRequest = (GetFeatureRequest)request.getRequest();
				ArrayList queryList = getFeatureRequest.getQueries();
				// Run through the typenames 
				
				for (int i = 0; i < queryList.size(); i++) {
					for (int j = 0; j < ((Query)queryList.get(i)).getTypeNames().size(); j++) {
						typeNames.add(((Query)queryList.get(i)).getTypeName(j));
					}
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
			} else if (request.getType() == 3) {
				
				PreparedStatement stmt = null;
				ResultSet rset = null;
				String wfsCapability = null; 
				try {
		
					wfsCapability = "select 1 from mdsys.WFS_CapabilitiesInfo$";
					stmt= databaseConnection.prepareStatement(wfsCapability);
					logger.finest("DB Command : " + wfsCapability);
					rset = stmt.executeQuery(); 
			
					// Any single readable row in WFS_CapabilitiesInfo$ grants access; an empty
					// table leaves the result false.
					while(rset.next()) {
						hasPrivilege = true;
						break;
					}
				} finally {
					// Close failures are ignored here so they cannot replace the outcome of the
					// query. The other methods let close failures propagate.
					if (rset != null) {
						try {
							rset.close();
							rset = null;
						} catch (Exception e) {}
					}
					if (stmt != null) {
						try {
						stmt.close();
						stmt = null;
						} catch (Exception e) {}
					}
		            WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
				}
				
			} else if (request.getType() == 4) {
				DescribeFeatureRequest describeFeatureRequest = null;
				describeFeatureRequest =(DescribeFeatureRequest)request.getRequest();
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						describeFeatureRequest.getTypeNames(), 
						databaseConnection);
				
			} else if (request.getType() == 2) {
	
				GetFeatureRequest getFeatureRequest = (GetFeatureRequest)request.getRequest();
				ArrayList queryList = getFeatureRequest.getQueries();
				// Run through the typenames 
				
				for (int i = 0; i < queryList.size(); i++) {
					typeNames.add(((Query)queryList.get(i)).getTypeName());
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
			} else if (request.getType() == 5) {
	
				LockFeatureRequest lockFeatureRequest = (LockFeatureRequest)request.getRequest();
				ArrayList lockList = lockFeatureRequest.getLocks();
				// Run through the typenames 
			
				for (int i = 0; i < lockList.size(); i++) {
					typeNames.add(((Lock)lockList.get(i)).getTypeName());
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
				
	
			} else if (request.getType() == 6) {
				hasPrivilege = true;
			}
			return(hasPrivilege);
		} catch (SQLException e) {
			logger.error(e);
			WFSProcessor.throwWFSException(
					request, 
				"WFS-1031", 
				e);
		}
		// Reached only when throwWFSException returns without throwing.
		return(hasPrivilege);
	}
	
	/**
	 * Used to check permissions on feature types for transactions. 
	 * 
	 * @param CacheManager cacheManager - contains request information 
	 * @param ArrayList typeNames - list of feature type names to check on  
	 * @param Connection databaseConnection - JDBC Connection  to use
	 * @return boolean - false if a feature type is not registered or its table has
	 *         none of the INSERT, UPDATE or DELETE privileges
	 */
	
	static boolean checkTransactionPrivileges(
			CacheManager cacheManager,
			ArrayList typeNames,
			Connection databaseConnection) 
		throws SQLException{
		
		// Run through the typenames 
		for (int i = 0; i < typeNames.size(); i++) {
			// check to see if namespace is given on the typeName 
	    	
	    	String typeNameNS = CacheManager.getNsUrlSegment((String)typeNames.get(i));
	    	logger.finest("typeNameNS : " + typeNameNS);

	    	String typeName = cacheManager.getNameSegment((String)typeNames.get(i));
	    	logger.finest("typeName : " + typeName);

			// See if the feature type is registered 	    	
			PreparedStatement stmt = null;
			ResultSet rset = null;
			String dataPointer = null; 
			String schema = null; 
			String name = null; 
	    	String wfsCapability = null; 
			try {

				wfsCapability = "select dataPointer from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?";
				stmt= databaseConnection.prepareStatement(wfsCapability);
				stmt.setString(1,typeName);
				stmt.setString(2, typeNameNS);
				logger.finest("DB Command : " + wfsCapability);
				logger.finest("Parameter 1: " + typeName);
				logger.finest("Parameter 2: " + typeNameNS);
				rset = stmt.executeQuery(); 
		
				while(rset.next()) {
					logger.finest("FOUND");
					dataPointer = rset.getString(1);
					// dataPointer is expected as schema.table and is split at the first dot, so
					// "OWNER.ROADS" gives schema "OWNER" and name "ROADS". Only the first matching
					// row is used.
					schema = dataPointer.substring(0,dataPointer.indexOf("."));
					name = dataPointer.substring(dataPointer.indexOf(".") +1);
					break;
				}
				
				if (dataPointer == null) {
					logger.finest(" NOT FOUND");
					return(false); 
				}
			} finally {
				if (rset != null) {
					rset.close();
					rset = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
		        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
			}
			PreparedStatement privilegeCheckstmt = null;
			ResultSet privilegeCheckrset = null;
			String privilegeCheck = null; 
			try {
				boolean hasInsert = false; 
				boolean hasUpdate = false; 
				boolean hasDelete = false; 
				// get the privileges granted on the table
				
				privilegeCheck = "select privilege from all_tab_privs where TABLE_SCHEMA = ? and TABLE_NAME = ?";
				if (schema != null && name != null) {
					privilegeCheckstmt= databaseConnection.prepareStatement(privilegeCheck);
					privilegeCheckstmt.setString(1,schema);
					privilegeCheckstmt.setString(2,name);
					logger.finest("DB Command : " + privilegeCheck);
					logger.finest("Parameter 1: " + schema);
					logger.finest("Parameter 2: " + name);
					privilegeCheckrset = privilegeCheckstmt.executeQuery(); 
					while(privilegeCheckrset.next()) {
						// Privilege names are compared case-sensitively against upper-case names.
						if (privilegeCheckrset.getString(1).equals("INSERT")) {
							hasInsert = true;
						} 
						if (privilegeCheckrset.getString(1).equals("UPDATE")) {
							hasUpdate = true;
						} 
						if (privilegeCheckrset.getString(1).equals("DELETE")) {
							hasDelete = true;
						} 
					}
					// at least one DML privilege is needed
					if (!hasInsert && !hasUpdate && !hasDelete) {
						return(false); 
					}
				}
			} finally {
				if (privilegeCheckrset != null) {
					privilegeCheckrset.close();
					privilegeCheckrset = null;
				}
				if (privilegeCheckstmt != null) {
					privilegeCheckstmt.close();
					privilegeCheckstmt = null;
				}
		        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,privilegeCheck,true);
			}
		}
		return(true);
	}
	
	/**
	 * Used to check permissions on feature types 
	 * @param CacheManager cacheManager - contains request information 
	 * @param ArrayList typeNames - list of feature type names to check on  
	 * @param Connection databaseConnection - JDBC Connection  to use
	 * @return boolean hasPrivilege - if the user has read privileges on the feature types
	 * 
	 */
	
	static boolean checkReadPrivileges(
			CacheManager cacheManager,
			ArrayList typeNames,
			Connection databaseConnection) 
		throws SQLException{
		
		String wfsCapability = null; 
		// No type names means nothing to check, so access is granted.
		if (typeNames == null || typeNames.size() == 0) {
			return(true);
		} else {
			// Run through the typenames 
			for (int i = 0; i < typeNames.size(); i++) {
				// check to see if namespace is given on the typeName 
		    	
		    	String typeNameNS = CacheManager.getNsUrlSegment((String)typeNames.get(i));
		    	logger.finest("typeNameNS : " + typeNameNS);
	
		    	String typeName = cacheManager.getNameSegment((String)typeNames.get(i));
		    	logger.finest("typeName : " + typeName);
	
				// See if the feature type is registered 	    	
				PreparedStatement stmt = null;
				ResultSet rset = null;
				String dataPointer = null; 
		    	
				try {
					// A missing namespace, or one equal to WFSConstants.NULL, matches rows whose
					// namespaceUrl holds the literal text 'null', and then only one parameter is
					// bound.
					if (typeNameNS != null && !typeNameNS.equals(WFSConstants.NULL)) {
						wfsCapability = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?";
						stmt= databaseConnection.prepareStatement(wfsCapability);
						logger.finest("DB Command : " + wfsCapability);
						logger.finest("Parameter 1: " + typeName);
						logger.finest("Parameter 2: " + typeNameNS);
	
					} else {
						wfsCapability = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = 'null'";
						stmt= databaseConnection.prepareStatement(wfsCapability);
						logger.finest("DB Command : " + wfsCapability);
					}
					stmt.setString(1,typeName);
					// Must repeat the condition above so the number of binds fits the chosen
					// statement text.
					if (typeNameNS != null && !typeNameNS.equals(WFSConstants.NULL)) {
						stmt.setString(2, typeNameNS);
					}
					rset = stmt.executeQuery(); 
			
					while(rset.next()) {
						logger.finest("FOUND");
						dataPointer = "select 1";
						break;
					}
					
					// Only registration of the feature type is checked for reads; table grants are
					// not queried.
					if (dataPointer == null) {
						logger.finest(" NOT FOUND");
						return(false); 
					}
				} finally {
					if (rset != null) {
						rset.close();
						rset = null;
					}
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
			        // wfsCapability holds the SQL text of this iteration, so that same text is
			        // cleared from the statement cache.
			        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
				}
			}
			return(true);
		}
	}
	
	/**
	 *  Used to build up a list of namespaces to use in queries 
	 * 
	 * Walks the node and all its element descendants and collects their 
	 * namespace declarations 
	 * @param Node node - XML document containing namespace attributes   
	 * @param Hashtable namespaceAttrs - resulting list of namespaces   
	 * @param WFSRequest request - request used when reporting errors
	 * @throws WFSException
	 */
	
	public static void extractNS(	
			Node node,
			Hashtable namespaceAttrs,
			WFSRequest request) throws WFSException  {
		
	    NamedNodeMap attributes = null;
		try {
			// For a non-Element node the DOM returns null here. The resulting exception is
			// reported as WFS-1036, so the walk must start at an element.
			attributes = node.getAttributes();
    	    for (int i = 0; i < attributes.getLength(); i++) {
				Node attrNode = attributes.item(i);
				logger.finest("attrNode Name : " + attrNode.getNodeName());
				logger.finest("attrNode Value : " + attrNode.getNodeValue());    	    	
    	    	// The name is trimmed before the prefix test; prefixed declarations are recorded
    	    	// under their full name, e.g. "xmlns:a".
    	    	if (attrNode.getNodeName().trim().startsWith("xmlns:")) {
    	    		// Keys are fresh Object[] pairs of declaring element and path-qualified
    	    		// attribute name. Arrays use identity equality, so a value can only be fetched
    	    		// again with the key instance obtained from keys(), never with a newly built
    	    		// pair.
    	    		namespaceAttrs.put(new Object[]{node, getPathQualifiedName(node,attrNode)},attrNode.getNodeValue());
	    		} else  if (attrNode.getNodeName().equals("xmlns")){
	    			namespaceAttrs.put(new Object[]{node, getPathQualifiedName(node,attrNode)}, attrNode.getNodeValue());
	    		}
	    	}
			Node nextChildNode = node.getFirstChild();
			while (nextChildNode != null) {
				// Only element children are visited, since other node kinds hold no namespace
				// declarations.
				if (nextChildNode instanceof Element) {
					extractNS(nextChildNode, namespaceAttrs,request);
				}
				nextChildNode = nextChildNode.getNextSibling();
			}
			
		} catch (Exception e) {
	    	if (WFSProcessor.debug) {
				e.printStackTrace(System.out);
	    	}
			throwWFSException(request, "WFS-1036", e);
		}
	}

	/**
	 * Get the fully qualified name of the node / path combination 
	 * @param node
	 * @param attr
	 * @return
	 */

	// The namespace prefixes and elements names are valid only within the same branch of xml document, too, 
	// thus, we need a path to the attribute.  The getPathQualifiedName() method's 1st argument, "node" plays the role
	// of path 
	public static String getPathQualifiedName(Node node, Node attr) {
		return(getPathQualifiedName(node,attr,1));
	}
	
	
	/**
	 * Get the fully qualified name of the node  
	 * A qualified name is namespace + localpath 
	 * 
	 * @param node
	 * @param attr
	 * @param levelType1 - 1 to append the attribute name, 0 for the path only
	 * @return
	 */

	// The namespace prefixes and elements names are valid only within the same branch of xml document, too, 
	// thus, we need a path to the attribute.  The getPathQualifiedName() method's 1st argument, "node" plays the role
	// of path 
	
	public static String getPathQualifiedName(
			Node node,
			Node attr,
			int levelType1) {
		
		// Null or the Document ends the recursion, so a root element's path is just its own
		// namespace URI and local name.
		if (node == null) {
			return("");
		} else if (node instanceof org.w3c.dom.Document){
			return("");
		} else {
			if (levelType1 == 1) {
				// Parents are always built with levelType1 0, so only the last step carries the
				// attribute name. For xmlns:b on element B (namespace "u2") under root A
				// (namespace "u1") the result is
				// "u1"+NS_SEP+"A"+PATH_SEP+"u2"+NS_SEP+"B"+ATTR_SEP+"xmlns:b". An element without
				// a namespace contributes the text "null".
				String parentQname = getPathQualifiedName(node.getParentNode(),attr,0);
					if (parentQname != null && !parentQname.equals("")) {
						return(parentQname + CacheConstants.PATH_SEP + node.getNamespaceURI() + 
								CacheConstants.NS_SEP + node.getLocalName() + CacheConstants.ATTR_SEP + attr.getNodeName());
					}
					return(node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName() + CacheConstants.ATTR_SEP +
							attr.getNodeName());
			} else {
				String parentQname = getPathQualifiedName(node.getParentNode(),attr,0);
					if (parentQname != null && !parentQname.equals("")) {
						return(parentQname + 
								CacheConstants.PATH_SEP + node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName());
					}
					return(node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName());
			}
		}
	}
	
	/**
	 *  For the given attribute value, it searches for corresponding namespace from the node list. 
	 *  
	 * @param namespaceAttrs
	 * @param xmlNode
	 * @param searchAttributeValue
	 * @return
	 */
    public static String resolveNSContentValue(
    		Hashtable namespaceAttrs,
    		Node xmlNode,
    		String searchAttributeValue) {
    	
    	// Looks up by namespace URI and returns the attribute name of the innermost in-scope
    	// declaration, such as "xmlns:a", or null when none applies.
    	Enumeration nsAttrKeys = namespaceAttrs.keys();
		String qualifiedAttrNameCandidate = null;
		String matchingNS = "";
		
		// For all the namespace definitions 
	    	while (nsAttrKeys.hasMoreElements()) {
	    		Object[] nsAttrKey = (Object[])nsAttrKeys.nextElement();
	    		Node nsNodeCandidate = (Node)nsAttrKey[0];
	    		String qualifiedAttrNameCandiate = (String)nsAttrKey[1];
	    		String namespaceUrlCandidate = (String)namespaceAttrs.get(nsAttrKey);
			
	    		// Check to see if the namspace attribute specifies a namespace attribute 
	    		if (getAttrName(qualifiedAttrNameCandiate) == null) {
	    			continue;
	    		}
	    		// Check if namespace definition's attribute value matches to the attributename value 
	    		if (!namespaceUrlCandidate.equals(searchAttributeValue)) {
	    			continue;
	    		}
			
	    		// If the candidate namespace & namespace attribute match 
	    		// make sure the namespace is valid before using it 
	    		if (subsetPrefix(qualifiedAttrNameCandiate, nsNodeCandidate, xmlNode)) {
	    			if (longerPath(qualifiedAttrNameCandiate,qualifiedAttrNameCandidate)) {
	    				qualifiedAttrNameCandidate = qualifiedAttrNameCandiate;
	    				matchingNS = getAttrName(qualifiedAttrNameCandiate);
	    			}
	    		}
	    	}
	    	// Found content tag in namespace 
	    	if (qualifiedAttrNameCandidate != null) {
	    		return(matchingNS);
	    	} else {
	    		return(null);
	    	}
    }

    /**
     * For the given namespace attribute name, it searches for the corresponding namespace value.
     * 
     * @param namespaceAttrs
     * @param xmlNode
     * @param searchAttributeValue
     * @return
     */
    public static String resolveNSValue(
    		Hashtable namespaceAttrs,
    		Node xmlNode,
    		String searchAttributeValue) {
		
    	if (namespaceAttrs == null) {
        	return(null);
    	}
    	// Inverse of resolveNSContentValue: matches the declaring attribute name and returns its
    	// namespace URI.
    	Enumeration namespaceAttributeKeys = namespaceAttrs.keys();
		String matchingQualifiedNSAttributeName = null;
    	Object[] matchingNSDefNode = null;
    	
		logger.finest("Start resolveNSValue");
		logger.finest("attrVal " + searchAttributeValue);
		
		// For all the namespace definitions 
	    	while (namespaceAttributeKeys.hasMoreElements()) {
	    		Object[] namespaceAttrKey = (Object[])namespaceAttributeKeys.nextElement();
	    		Node nsNodeCandidate = (Node)namespaceAttrKey[0];
	    		String qualifiedAttrNameCandiate = (String)namespaceAttrKey[1];
	    		String namespaceNameCandidate = getAttrName((String)qualifiedAttrNameCandiate);
			
	    		logger.finest("item : " + qualifiedAttrNameCandiate);
	    		logger.finest("itemAttrName : " + namespaceNameCandidate);

	    		// Check to see if the namspace attribute specifies a namespace attribute 
	    		if (namespaceNameCandidate == null) {
	    			continue;
	    		}
	    		// Check if namespace definition's attribute value matches to the attributename value 
	    		if (!getAttrName(qualifiedAttrNameCandiate).equals(searchAttributeValue)) {
	    			continue;
	    		}
			
	    		// If the candidate namespace & namespace attribute match 
	    		// make sure the namespace is valid before using it 
	    		if (subsetPrefix(qualifiedAttrNameCandiate, nsNodeCandidate,  xmlNode)) {
	    			if (longerPath(qualifiedAttrNameCandiate,matchingQualifiedNSAttributeName)) {
	    				matchingQualifiedNSAttributeName = qualifiedAttrNameCandiate;
	    				matchingNSDefNode = namespaceAttrKey;
	    			}
	    		}
	    	}

	    logger.finest("End resolveNSValue");
		// Found matching namespace 
		if (matchingQualifiedNSAttributeName != null) {
			// The enumerated key array itself is used here, which is the only way to reach the
			// value in this identity-keyed table.
			return((String)namespaceAttrs.get(matchingNSDefNode));
		// No namespace found 
		} else {
			return(null);
		}
    }
    
    /**
     * Used to get the attribute name in namespace definition 
     * 
     * @param attrNameWithPrefix
     * @return
     */
    
    static String getAttrName(String attrNameWithPrefix) {
		// Returns the text after the first ATTR_SEP, which is the declaring attribute name, e.g.
		// "xmlns:a".
		return(attrNameWithPrefix.substring(attrNameWithPrefix.indexOf(CacheConstants.ATTR_SEP) + CacheConstants.ATTR_SEP.length()));
    }

    /**
     * Returns the element path before the first ATTR_SEP; adding and subtracting the separator
     * length cancel out. For "P" + ATTR_SEP + "xmlns:a" it returns "P".
     */
    static String getPathPrefix(String attrPath) {
		return(attrPath.substring(0,attrPath.indexOf(CacheConstants.ATTR_SEP)+CacheConstants.ATTR_SEP.length()- CacheConstants.ATTR_SEP.length()));
    }

    /**
     * Generate the name path for the node 
     * A name path is localName + namespace definition
     *  
     * @param node
     * @return
     */
    public static String getNodePrefix(Node node) {
		if (node == null) {
			return("");
		} else if (node instanceof org.w3c.dom.Document) {
			return("");
		} else {
			String parentPrefix = getNodePrefix(node.getParentNode());
			if (parentPrefix != null && !parentPrefix.equals("")) {
				return(parentPrefix + CacheConstants.PATH_SEP + node.getNamespaceURI() + 
						CacheConstants.NS_SEP + node.getLocalName());
			}
			return(node.getNamespaceURI() + 
					CacheConstants.NS_SEP + node.getLocalName());
		}
    }

    /**
     * Check namespace prefix and node type to see if they match 
     * 
     * @param nsAttrIdCandiate - attribute name of namespace
     * @param nsNodeCandiate - namespace definition node 
     * @param node - node to check again 
     * @return
     */
    static boolean subsetPrefix(
    		String nsAttrIdCandiate, 
    		Node nsNodeCandiate,
    		Node node) {
		
		String nodePrefix = getNodePrefix(node);
		String nsAttrPath = getPathPrefix(nsAttrIdCandiate);
		logger.finest("nodePrefix : " + nodePrefix);
		logger.finest("itemPrefix : " + nsAttrPath);
				// A null or Document node has an empty path and is never in scope of a
				// declaration.
				if (nodePrefix == null || nodePrefix.equals("")) {
					return(false);
				}
				// The string test requires the node's path to begin with the declaring element's
				// path. The identity walk in isInParentPath then rules out a different element
				// that merely has the same path, such as a same-named sibling.
				if (nodePrefix.startsWith(nsAttrPath)) {
				if (isInParentPath( nsNodeCandiate,node)) {
				return(true);
			}
		}
		return(false);
    }
    
    /**
     * Determines if the nsnode path is in the parent path of childNode
     *  
     * @param nsNode - node to check for
     * @param node - node to start look at 
     * @return
     */
    static boolean isInParentPath(Node nsNode, Node node) {
		// Compares node identity, not equality. The node counts as part of its own parent path, so
		// a declaration on the element itself applies to it.
		if (node == null) {
			return(false);
		}
		if (nsNode == node) {
			return(true);
		} else {
			return(isInParentPath(nsNode,node.getParentNode()));
		}
    }
    
    /**
     * A longer qualified name means a declaration on a deeper element, so the innermost in-scope
     * declaration wins. On equal length the one met first is kept, and that depends on Hashtable
     * enumeration order.
     */
    static boolean longerPath(String qualifiedAttrNS1, String qualiiedAttrNS2) {
		if (qualiiedAttrNS2 == null) {
			return(true);
		}
		if (qualifiedAttrNS1.length() > qualiiedAttrNS2.length()) {
			return(true);
		}
		return(false);
    }
    
    static Hashtable exceptionMessageBundle = new Hashtable();
    
	/**
	 *    Builds the condition that matches the feature type key columns 
	 *    against the key columns of the view table
	 *	
	 */
	static String generateViewTableWhereClause(
		String viewTableWhereClause, 
		String viewTableName, 
		ArrayList viewPkCols, 
		ArrayList featuretypePkCols)  {
		
		StringBuffer viewTableWhereClauseBuf = new StringBuffer();
		String subquery;
		
		// Composite keys are compared as one concatenated string. Both column lists must be
		// non-empty and in matching order. With keys [A,B], view keys [X,Y], view V and clause W
		// the result reads roughly "( t.A || t.B in ( select t.X || t.Y from V t where W )) ".
		viewTableWhereClauseBuf.append("( ");
		for( int j = 0; j < featuretypePkCols.size(); j++ ) {
			viewTableWhereClauseBuf.append( "t." + ((String)featuretypePkCols.get(j)) );
			if( j == featuretypePkCols.size()-1 ) { 
				viewTableWhereClauseBuf.append( " " );
			} else {
				viewTableWhereClauseBuf.append( " || " );
			}
		}
		
		viewTableWhereClauseBuf.append("  in ( select  " );
		
		for( int j = 0; j < viewPkCols.size(); j++ ) {
			viewTableWhereClauseBuf.append( "t." + ((String)viewPkCols.get(j)) );
			if( j == viewPkCols.size()-1 ) { 
				viewTableWhereClauseBuf.append( " " );
			} else {
				viewTableWhereClauseBuf.append( " || " );
			}
		}
		viewTableWhereClauseBuf.append("  from " + viewTableName + " t ");
		// The clause text is inserted verbatim; null or empty omits the where part.
		if( viewTableWhereClause == null || viewTableWhereClause.equals("")) {
			viewTableWhereClauseBuf.append( " ) ");
		} else {
			viewTableWhereClauseBuf.append( " where " + viewTableWhereClause + " )");
		}
		
		viewTableWhereClauseBuf.append(") ");
		subquery = viewTableWhereClauseBuf.toString();
		return subquery;
	}
	
	/**
	 * Converts the parameter list into an MDSYS.STRINGLIST array
	 * 
	 * @throws SQLException
	 *  
	 */	
	static ARRAY getSQLParams(
		ArrayList combinedParamList, 
		Connection databaseConnection) 
		throws SQLException {
		
		logger.finest("paramList.size() :" + combinedParamList.size());
		
	    ArrayDescriptor des = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", databaseConnection );
	    Datum[] datums = new  Datum[combinedParamList.size()];
	    
	    for( int k = 0; k < combinedParamList.size(); k++ ) { 
			String val = (String)combinedParamList.get(k);
			// Each entry must be a String; an empty list gives an empty array.
			datums[k] = new CHAR(val, CHAR.DEFAULT_CHARSET);
	    }
		ARRAY sqlParams = new ARRAY( des ,databaseConnection, datums);
	    return sqlParams;
	}
	
	/**
	 * getDeleteRowsQuery
	 * 
	 * @param viewPkCols
	 * @param viewTableName
	 * @param featuretypePkCols
	 * @param typeName
	 * @param viewTableWhereClause
	 * @return the select statement for the key values of the rows to delete
	 *  
	 */	
	static String getDeleteRowsQuery(
		ArrayList viewPkCols, 
		String viewTableName, 
		ArrayList featuretypePkCols, 
		String typeName, 
		String viewTableWhereClause) {
		
		StringBuffer queryBuff = new StringBuffer();
		queryBuff.append(" select ");
		for( int j = 0; j < featuretypePkCols.size(); j++ ) {
			queryBuff.append( "t." + ((String)featuretypePkCols.get(j)) );
			if( j == featuretypePkCols.size()-1 ) { 
				queryBuff.append( " " );
			} else {
				queryBuff.append( " || " );
			}
		}
		// Selects the concatenated key of every typeName row whose key also appears in the view
		// table.
		queryBuff.append(" from " + typeName  + " t where ");
		queryBuff.append(generateViewTableWhereClause(
							viewTableWhereClause, 
							viewTableName, 
							viewPkCols, 
							featuretypePkCols));
		String query = queryBuff.toString();
		return query;
	}
    
    /**
     *
     * @param databaseConnection
     * @param request
     * @param rowKeys
     * @param rows
     * @param includeContent
     * @param query
     * @param bindParams
     * @param formattedPkCols
     * @param typeName
     * @return ARRAY[]
     * @throws SQLException
     */
    static ARRAY[] processResultSetContent(
    		Connection databaseConnection,    
    		WFSRequest request,
    		ArrayList rowKeys,
    		ArrayList rows,
    		boolean includeContent,
    		String query, 
    		ArrayList bindParams,
    		ArrayList formattedPkCols,
    		String typeName) 
       	throws SQLException{
    
    	OraclePreparedStatement stmt1 = null;
    	OracleResultSet rset1 = null ;
    	request.getCacheManager(); 
		// rowKeys and rows are output lists; new entries are appended after any already present.
		String typeNameNS =CacheManager.getNsUrlSegment(typeName);
		String simpleTypeName = request.getCacheManager().getNameSegment(typeName);
    try {      
		stmt1 = (OraclePreparedStatement)databaseConnection.prepareStatement(query);
		request.getCacheManager().bindInputParams(
				databaseConnection, 
				stmt1, 
				bindParams);
		logger.finest("DB Command: " + query);
		WSProperties.logBindParams(logger,bindParams);
		// Bounds the query so a slow statement cannot hold the request indefinitely.
		stmt1.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
		rset1 = (OracleResultSet)stmt1.executeQuery();
		request.getCacheManager().getFtKeyColName(typeName);
		ResultSetMetaData meta1 = rset1.getMetaData();
		// map the order of the resultset
		Hashtable pkColNameIndexMap = new Hashtable();
		Hashtable pkColNameTypeMap = new Hashtable();
		
		for (int i = 1; i <= meta1.getColumnCount(); i++) {
			// Only result columns named in formattedPkCols are mapped. Every name in
			// formattedPkCols must appear among the result column names, or the lookups below find
			// no entry.
			if (getIndex(meta1.getColumnName(i),formattedPkCols) > -1) {
				pkColNameIndexMap.put(meta1.getColumnName(i), new Integer(i));
				pkColNameTypeMap.put(meta1.getColumnName(i), new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(meta1.getColumnTypeName(i))));
			}
		}
		ArrayList cellTypeList = new ArrayList();
		ArrayList cellNameList = new ArrayList();
		
		request.getCacheManager().getPrimaryKeyCols(typeName);
		for (int i=1; i<=meta1.getColumnCount(); i++) {
			cellTypeList.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(meta1.getColumnTypeName(i))));
			cellNameList.add(meta1.getColumnName(i));
		}
		
	    while (rset1.next()) 
		{
	    	String rowKey = "";
			// For a formatted key the first result column already holds the whole key.
			if( request.getCacheManager().isFormattedFTPKCols(typeName) ) {
				rowKey = rset1.getString(1); // get first Col
			} else {
				for ( int pkPosition = 0; pkPosition < formattedPkCols.size(); pkPosition++ ) {
					int pkIndex = ((Integer) pkColNameIndexMap.get((String) formattedPkCols.get(pkPosition))).intValue();
					int pkType = ((Integer) pkColNameTypeMap.get((String) formattedPkCols.get(pkPosition))).intValue();
					if (pkPosition == 0) {
						// Character key columns are read as strings and every other type as an
						// Oracle NUMBER. Parts after the first are joined with PK_SEPARATOR_VAL,
						// so "10" and "A" give "10"+PK_SEPARATOR_VAL+"A".
						if( pkType == Types.CHAR || pkType == Types.VARCHAR ) {
							rowKey += rset1.getString(pkIndex);
						} else {
							try {
								rowKey += rset1.getNUMBER(pkIndex).stringValue();
							} catch(Exception ex) {
								rowKey += rset1.getNUMBER(pkIndex).stringValue();
							}
						}
					} else {
						if( pkType == Types.CHAR || pkType == Types.VARCHAR ) {
							rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getString(pkIndex);
						} else {
							try {
								rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getNUMBER(pkIndex).stringValue();
							} catch(Exception ex) {
								rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getNUMBER(pkIndex).stringValue();
							}
						}
					}
				}
			}
		    
		    // Row content is only collected when requested
		    if (includeContent) {
		    	Hashtable rowContent = new Hashtable();
				// i is zero-based while JDBC columns start at 1, hence i+1 below.
				for (int i = 0; i < cellTypeList.size(); i++) {
					int cellType = ((Integer)cellTypeList.get(i)).intValue();
					String cellName = (String)cellNameList.get(i);
					CacheItem cacheCellContent = null;
					// The formatted key column is stored under FID_STR instead of its column name.
					if( request.getCacheManager().isFormattedFTPKCols(typeName) && i == 0 ) {
						cacheCellContent = 
		    	    			request.getCacheManager().getCacheItem(
		    	    					rset1, 
		    	    					i+1, 
		    	    					cellType,
		    	    					null,
		    	    					request);
						rowContent.put(CacheConstants.FID_STR, cacheCellContent);
					} else {
						String[] xmlDataTypeInfo = request.getCacheManager().findXMLTypeInfo(
							typeNameNS, 
							simpleTypeName, 
							cellName);
						// Get cachedItem object from ResultSet
						cacheCellContent = 
		    	    			request.getCacheManager().getCacheItem(
		    	    					rset1, 
		    	    					i+1, 
		    	    					cellType,
		    	    					xmlDataTypeInfo,
		    	    					request);
						if (cacheCellContent != null && cacheCellContent.getContent() != null)
							logger.finest(" cacheCellContent : " + cacheCellContent.getContent().getClass().getName());
						rowContent.put(cellName, cacheCellContent);
					}
		    	}
				rows.add(rowContent);
		    }
		    // Every row adds a key even when content is skipped, so rows and rowKeys line up only
		    // when includeContent is true.
		    rowKeys.add(rowKey);
		}
    } finally {
		if (rset1 != null) {
			rset1.close();
			rset1 = null;
		}
		if (stmt1 != null) {
			stmt1.close();
			stmt1 = null;
		}
        // Runs on every exit path, after the statement is closed, with the same SQL text.
        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,query,true);
    }
    
	ArrayDescriptor des = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", databaseConnection			 );
	ArrayDescriptor des1 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", databaseConnection);
		
	// Built from the whole rowKeys list, including entries present before this call.
	Datum[] datums = new  Datum[rowKeys.size()];
	Datum[] datums1 = new  Datum[formattedPkCols.size()];
	for(int i = 0; i < rowKeys.size(); i++) { 
		datums[i] = new CHAR((String)rowKeys.get(i), CHAR.DEFAULT_CHARSET);
	}
	for(int i = 0; i < formattedPkCols.size(); i++) { 
		datums1[i] = new CHAR((String)formattedPkCols.get(i), CHAR.DEFAULT_CHARSET);
	}
	ARRAY querykeys = new ARRAY( des ,databaseConnection,	datums);
	ARRAY keycols   = new ARRAY( des1 ,databaseConnection,	datums1);
	ARRAY[] params;
	ARRAY parentChildKeys = null;
	// params[0] holds row keys and params[1] key column names. A third element with the view's key
	// columns exists only for single table view types.
	if (request.getCacheManager().isSingleTableView(typeName)) {
		params = new ARRAY[3];
	    // key columns of the single table view feature type
		ArrayList pcFormattedPkCols = request.getCacheManager().getSingleTableViewFeatureTypePKCols(typeName);
		Datum[] pcDatums = new  Datum[pcFormattedPkCols.size()];
		for(int i = 0; i < pcFormattedPkCols.size(); i++) { 
			pcDatums[i] = new CHAR(((String)pcFormattedPkCols.get(i)), CHAR.DEFAULT_CHARSET);
		}
		parentChildKeys = new ARRAY(des1, databaseConnection, pcDatums);
		params[2] = parentChildKeys;
	} else
		params = new ARRAY[2];
			
	params[0] = querykeys;
	params[1] = keycols;
	return params;

   }
    
}
