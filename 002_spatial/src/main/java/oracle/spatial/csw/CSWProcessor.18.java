package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers that resolve namespace declarations recorded by path, normalize request paths
 * into (namespace, name) steps, and build XSL that keeps selected elements.
 */
public class CSWProcessor {
	
	static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

	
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
}
