package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * GetCapabilitiesRequest Class
 */
public class GetCapabilitiesRequest
{
    /**
     * Logger
     */
  static Logger logger =  Logger.getLogger(
          "oracle.spatial.wfs.GetCapabilitiesRequest");
	String version;
	ArrayList<String> acceptversions;
	String service;
	ArrayList nsList;
	ArrayList rootAttrs;
  Hashtable scopedNSList;

    /**
     * Initialize scopedNSList
     * 
     * @param scopedNSList
     */
  public void setScopedNSList(Hashtable scopedNSList) {
    this.scopedNSList = scopedNSList;
  }

    /**
     * Get scopedNSList
     * 
     * @return scopedNSList
     */
  public Hashtable getScopedNSList() {
    return scopedNSList;
  }

    /**
     * Initialize version
     * 
     * @param version
     */
  public void setVersion(String version) {
    this.version = version;
  }

    /**
     * Get version
     * 
     * @return version
     */
  public String getVersion() {
    return version;
  }

    /**
     * Initialize acceptversions
     * 
     * @param acceptversions
     */
  public void setAcceptVersions(ArrayList<String> acceptversions) {
    this.acceptversions = acceptversions;
  }

    /**
     * Get acceptversions
     * 
     * @return acceptversions
     */
  public ArrayList<String> getAcceptVersions() {
    return acceptversions;
  }

    /**
     * Initialize service
     * 
     * @param service
     */
  public void setService(String service) {
    this.service = service;
  }

    /**
     * Get service
     * 
     * @return service
     */
  public String getService() {
    return service;
  }

    /**
     * Initialize NSList
     * 
     * @param nsList
     */
	public void setNSList(ArrayList nsList) {
		this.nsList = nsList;
	}

    /**
     * Get nsList
     * 
     * @return nsList
     */
	public ArrayList getNSList() {
		return nsList;
	}

    /**
     * Initialize rootAttrs
     * 
     * @param rootAttrs
     */
	public void setRootAttrs(ArrayList rootAttrs) {
		this.rootAttrs = rootAttrs;
	}

    /**
     * Get rootAttrs
     * 
     * @return rootAttrs
     */
	public ArrayList getRootAttrs() {
		return rootAttrs;
	}
	
	/**
	 * This function allows parsing key-value pairs from root tag to the XMLElement
	 * and return the array list of key-value pairs.
	 * @param e XMLElement
	 * @return array list of key-value pairs for the attributes of root tag
	 */
    public static ArrayList processRootAttrs(XMLElement e) {
    	ArrayList rootAtta = new ArrayList();
        NamedNodeMap nodemap = e.getAttributes();
        logger.finest("Root (i.e., request): " + 
        	WFSUtil.convertXMLToString((XMLDocument)e.getOwnerDocument())+"\n");
        for (int i=0; i < nodemap.getLength(); i++) {
        	Node myElement=nodemap.item(i);
        	String[] rootatt=new String[2];
        	rootatt[0]=myElement.getNodeName();
        	rootatt[1]=myElement.getNodeValue();
	        rootAtta.add(rootatt);
			 }
	    return rootAtta;
     }
	
	/**
	 * This function allows get version list from key-value pairs list
	 * @param e XMLElement
	 * @return array list of all acceptable WFS versions
	 */
	public static ArrayList getAcceptVersions(XMLElement e) {
		Vector accept=GetCapabilitiesRequest.getAll(e, 
				new String[]{"AcceptVersions","Version"});
		ArrayList acc_versions=new ArrayList();
		for (int i=0; i < accept.size(); i++) {
			// Each AcceptVersions/Version element must have a first child, such as its text, or
			// this throws.
			acc_versions.add(((Node)accept.get(i)).getFirstChild().getNodeValue());
		  logger.finest("<AcceptVersions>:" + 
                      ((Node)accept.get(i)).getFirstChild().getNodeValue() + "\n");
 		}
	  return acc_versions;
    }
	// Helper functions to search an XMLElement:

	static String normalize(String name) {
		if (name == null) {
			return null;
		}
		// Drops the prefix up to the first colon, e.g. "ows:Version" becomes "Version", so
		// matching ignores the prefix a request uses.
		if (name.indexOf(":") >= 0) {
			return name.substring(name.indexOf(":") + 1);
		} else {
			return name;
		}
	}
  
	static Vector getAll(Node n, String[] names) {
		Vector nodes = new Vector();
		getAll(n, names, 0, nodes);
		return nodes;
	}

	/**
	 * Walks one path step per level: children whose unprefixed name matches names[i], ignoring
	 * case, go down a level, and matches of the last step are collected in document order. An
	 * empty names array throws.
	 */
	static void getAll(Node n, String[] names, int i, Vector nodes) {
    Node node = n.getFirstChild();
		while (node != null) {
			String name = normalize(node.getNodeName());
			// normalize returns null only for null input; DOM node names are never null, so this
			// is safe to call equalsIgnoreCase on.
			if (name.equalsIgnoreCase(names[i])) {
				if (i + 1 == names.length) {
					nodes.add(node);
				} else {
					getAll(node, names, i + 1, nodes);
				}
			}
			node = node.getNextSibling();
		}
	}

  /**
   * This Function is utility function for GetCapabilitiesRequest
   * @param databaserootAttrs
   * @param dbAcceptVersions
   * @param req
   */
	protected static void populateGetCapabilitiesAttributes (
			ArrayList databaserootAttrs,
			ArrayList dbAcceptVersions, 
			GetCapabilitiesRequest req) { 
  	// Each entry is a name/value pair as built by processRootAttrs; only "version" and "service"
  	// are used, and a later duplicate overwrites an earlier one.
  	for (int i = 0; i < databaserootAttrs.size(); i++) {
			String[] temp = (String[])((String[])databaserootAttrs.get(i));
  		if (temp[0].equals("version")) {
  			req.setVersion(temp[1]);
  		}
  		if (temp[0].equals("service")) {
  			req.setService(temp[1]);
  		}					
  	}
  	req.setAcceptVersions(dbAcceptVersions);
	}
}
