/*
 * Fills a WFS 1.1 GetCapabilities template with live service data. parsing_template normalizes the
 * two base URIs and stamps the server's update sequence on the root. It then rebuilds the feature
 * type list from the cache's 1.1.0 entries and writes the GET and POST URIs into the contact and
 * DCP links. removeChildren and isNotWSNode clear the template's old FeatureType entries while
 * keeping whitespace-only text and comments. The constructor only hands its arguments to
 * GetCapabilitiesProcess.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GetCapabilitiesProcess11 Class
 */    
public class GetCapabilitiesProcess11 extends GetCapabilitiesProcess
{
    /**
     * Logger
     */
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.GetCapabilitiesProcess11");
    
    /**
     * Constructor
     * 
     * @param wfsrequest WFSRequest Object
     * @param conn JDBC Database Connection Object
     * @param wfsresult WFSResult Object
     * @throws WFSException
     */
    public GetCapabilitiesProcess11(WFSRequest wfsrequest, Connection conn, WFSResult wfsresult)
            throws WFSException
    {
      super(wfsrequest, conn, wfsresult);
      
    }
    
    static protected XMLDocument parsing_template(Connection conn,
    				CacheManager cache, XMLDocument document, String getBaseURI, 
						String postBaseURI) 
    		throws SQLException, XSLException, IOException, Exception {

    	// Only the POST branch logs through this prefix; the GET branch spells its message inline.
    	String TRAN_msg = "modified postbaseURI: ";

    	// lower-case the first "HTTP" occurrence in the base URIs
    	int HTTP_idx = getBaseURI.indexOf("HTTP");
    	logger.finest("getbaseURI: " + getBaseURI);
    	logger.finest("HTTP_idx in getbaseURI: " + HTTP_idx);
    	// Only the first match changes: a URI starting with "HTTP:" gets an "http:" scheme, and
    	// any later "HTTP" stays as written.
    	if (HTTP_idx >= 0) {
    		getBaseURI = getBaseURI.substring(0, HTTP_idx) + "http" + 
    				getBaseURI.substring(HTTP_idx+4);
    		logger.finest("modified getbaseURI: " + getBaseURI);
    	}
    	
    	HTTP_idx = postBaseURI.indexOf("HTTP");
    	logger.finest("postbaseURI: " + postBaseURI);
    	logger.finest("HTTP_idx in postbaseURI: " + HTTP_idx);
    	if (HTTP_idx >= 0) {
    		postBaseURI = postBaseURI.substring(0, HTTP_idx) + "http" + 
    				postBaseURI.substring(HTTP_idx+4);
    		logger.finest(TRAN_msg + postBaseURI);
    	}

    	// With a null document, the URIs are still normalized but nothing else happens and null is
    	// returned.
    	if (document != null) {

    		logger.finest("generating Capabilities Info for WFS 1.1");
    		Enumeration e = cache.getFeatureTypeTable().keys();

    		XMLElement target = (XMLElement)(document.getDocumentElement());
    		logger.debug("Printing 1: " + 
    			WFSUtil.convertXMLToString((XMLDocument)target.getOwnerDocument()));

        // This detached element only carries the wfs and ows namespace declarations, so that every
        // selectNodes call below can resolve the prefixes in its XPath.
        XMLElement node = (XMLElement) new XMLDocument().createElement("wfsNSResolve");
        logger.debug("Printing 2: " + 
				WFSUtil.convertXMLToString((XMLDocument)node.getOwnerDocument()));
        node.setAttributeNS("http://www.w3.org/2000/xmlns/", 
					"xmlns:wfs", CacheConstants.WFS_URL);
        node.setAttributeNS("http://www.w3.org/2000/xmlns/", 
					"xmlns:ows", "http://www.opengis.net/ows");            
       
        String upst = target.getAttribute("updateSequence");
        logger.finest("updateSequence in the template before modification: " + upst); 
        // Whatever updateSequence the template held is replaced by the server's value, written as
        // a decimal long.
        upst = Long.toString(GetCapabilitiesProcess.getUpdateSequenceFromServer(conn));
        target.setAttribute("updateSequence", upst);

        logger.debug("Printing 3: " + 
				WFSUtil.convertXMLToString((XMLDocument)node.getOwnerDocument()));
        NodeList nodes = 
            target.selectNodes(
            				"//ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:OnlineResource",
                node);
        logger.debug("Printing 3.3: " + 
				nodes.getLength());
        if (nodes != null && nodes.getLength() > 0) {
            String version = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (getBaseURI != null)
                    ((XMLElement) n).setAttribute("xlink:href", getBaseURI);
            }           
        }  

    		// Only the first FeatureTypeList is filled, so the template is expected to contain
    		// one.
    		nodes = target.selectNodes("//wfs:FeatureTypeList",node);
        logger.debug("Printing 3.35: " + 
				nodes.getLength());
    		Node mainNode = nodes.item(0);

    		
        logger.debug("Printing 3.4: " + 
				WFSUtil.convertXMLToString((XMLDocument)((XMLElement)mainNode).getOwnerDocument()));
    		// Existing wfs:FeatureType children are dropped so the list holds only cached types,
    		// while whitespace and comments stay.
    		removeChildren(mainNode);
        logger.debug("Printing 3.5: " + 
				WFSUtil.convertXMLToString((XMLDocument)((XMLElement)mainNode).getOwnerDocument()));
    		boolean firstNode = true;
    		// The types are appended in the Hashtable's key order, which is not defined.
    		while (e.hasMoreElements()) {
    			String ftName = (String)e.nextElement();
    			logger.finest("ftName : " + ftName);
    			Hashtable ftDataHash = (Hashtable)cache.getFeatureTypeTable().get(ftName);
    			String version = (String)((String)ftDataHash.get(CacheConstants.WFS_VERSION));
    			// Feature types cached for any other version are skipped and never listed.
    			if (version.equals("1.1.0")) {
	    			XMLDocument beforeTransaction = (XMLDocument)ftDataHash.get(CacheConstants.FEATUREDESC);
		    		String prefix = 
								(String)ftDataHash.get(CacheConstants.NAMESPACEPREFIX);
	    			String uri = 
			    			(String)ftDataHash.get(CacheConstants.NAMESPACEURL);
	    			// Declaring the prefix on the root lets prefixed names inside the imported
	    			// description resolve. The WFSConstants.NULL text counts as no namespace.
	    			if (uri!=null && !uri.equals(WFSConstants.NULL) && prefix!=null) {
	    				// need to declare the namespace.prefix for the xml namespace:
	    				target.setAttributeNS("http://www.w3.org/2000/xmlns/", 
									"xmlns:" + prefix, uri);
	    			}
	    			// Both branches import and append the same way; firstNode only changes what is
	    			// logged.
	    			if (firstNode) {
	    				logger.finest("First");
		    			XMLElement source = (XMLElement)(beforeTransaction.getDocumentElement());
		    			logger.debug("Printing 4: " + 
		    					WFSUtil.convertXMLToString((XMLDocument)source.getOwnerDocument()));
		    			logger.finest("target.getAttribute() : " + source.getAttribute("xmlns"));
		    			// importNode makes a deep copy owned by this document, so the cached
		    			// description is not moved or altered.
		    			XMLElement root = (XMLElement)document.importNode(source, true);
		    			mainNode.appendChild(root);
				    	logger.debug("Printing 5: " + 
				    			WFSUtil.convertXMLToString((XMLDocument)((XMLElement)mainNode).getOwnerDocument()));
			    		logger.finest("len : " + mainNode.getChildNodes().getLength());
		    			firstNode = false;
	    			} else {
	    				logger.finest("Second");
		    			XMLElement source = (XMLElement)(beforeTransaction.getDocumentElement());
		    			logger.debug("Printing 6: " + 
		    					WFSUtil.convertXMLToString((XMLDocument)source.getOwnerDocument()));
		    			XMLElement root = (XMLElement)document.importNode(source, true);
				    	mainNode.appendChild(root); 
				    	logger.debug("Printing 7: " + 
										WFSUtil.convertXMLToString((XMLDocument)((XMLElement)mainNode).getOwnerDocument()));
			    		logger.finest("len : " + mainNode.getChildNodes().getLength());
	    			}
						
    			}
    		}  // While
	    	logger.finest("final len : " + mainNode.getChildNodes().getLength());

    		logger.finest("Placing getbaseURI and postbaseURI into WFS 1.1 GetCap output");
    		// Each ows:Get endpoint gets the GET base URI and each ows:Post endpoint gets the POST
    		// base URI; a null URI leaves the href untouched.
    		nodes = 
    					target.selectNodes("//ows:DCP/ows:HTTP/ows:Get", node);
    			String hrefValue = null;
    			for (int i = 0; i < nodes.getLength(); i++) {
    				Node n = nodes.item(i);
    				if (getBaseURI != null)
    					((XMLElement) n).setAttribute("xlink:href", getBaseURI);
    			}
          
    	    nodes = 
    				target.selectNodes(
    						"//ows:DCP/ows:HTTP/ows:Post", 
    						node);
    	    hrefValue = null;
    	    for (int i = 0; i < nodes.getLength(); i++) {
    	        Node n = nodes.item(i);
    	        if (postBaseURI != null)
    	            ((XMLElement) n).setAttribute("xlink:href",
    	                    postBaseURI);
    	    }
    	}
      return document;

    }

    /**
     * Matches are gathered first and removed afterwards, because getChildNodes returns a live list
     * and removing during the loop would shift indices and skip siblings.
     */
    static void removeChildren(Node n) {
	    NodeList list = n.getChildNodes();
	    ArrayList al = new ArrayList();
	    for (int i=0; i<list.getLength(); i++) {
	    	Node child = list.item(i);
	    	if (isNotWSNode(child)) {
	    		if (child.getNamespaceURI().equals(CacheConstants.WFS_URL) && 
	    				child.getLocalName().equals("FeatureType")) {
	    			al.add(child);
	    		}
	    	}
	    }
	    for (int i=0; i<al.size(); i++) {
	    	n.removeChild((Node)al.get(i));
	    }		
    }

    	/**
    	 * Despite the name, this removes every child except whitespace-only text nodes and
    	 * comments.
    	 */
    	static void removeTextChildren(Node n) {
    	    NodeList list = n.getChildNodes();
    	    ArrayList al = new ArrayList();
    	    for (int i=0; i<list.getLength(); i++) {
    	    	Node child = list.item(i);
    	    	if (isNotWSNode(child)) {
    	    		al.add(child);
    	    	}
    	    }
    	    for (int i=0; i<al.size(); i++) {
    	    	n.removeChild((Node)al.get(i));
    	    }		
    	}


    /**
     * Returns false for comments and for text nodes that are null or whitespace-only, and true for
     * everything else. For example, "  \n" gives false, while "abc" or any element gives true.
     */
    static boolean isNotWSNode(Node n) {
    	if ((n.getNodeName().equals("#text") && ((n.getNodeValue()==null) || 
    			(n.getNodeValue().trim().equals("")))) ||
    			(n.getNodeType() == Node.COMMENT_NODE)) {
    		return false;
    	}
    	return true;
    }

}
