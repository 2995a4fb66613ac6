/*
 * Fills a WFS 1.0.0 capabilities template for the current deployment. parsing_template replaces
 * the service OnlineResource text with the GET base URL. It also replaces the template's
 * FeatureType entries under FeatureTypeList with the cached descriptions of feature types
 * registered for 1.0.0, and declares their namespace prefixes on the root. Finally, it sets
 * onlineResource on the DCP Get and Post elements. The static helpers remove child nodes while
 * skipping whitespace-only text and comments.
 */
package oracle.spatial.wfs;

import java.io.IOException;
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
 * This class implements the internal operations for handling GetCapabilities
 * request for version 1.0.0
 *
 */

public class GetCapabilitiesProcess10 {

  /**
    * For logging.
    *
   */
  static Logger logger = Logger.getLogger(
    GetCapabilitiesProcess10.class.getName());

  public GetCapabilitiesProcess10() throws WFSException {
  }


  /**
   * Performs parsing of template for WFS version 1.0.0
   */
   protected static XMLDocument parsing_template(
    CacheManager cacheMgr, XMLDocument doc,
    String getURLWrite, String postURLWrite)
   throws SQLException,XSLException, IOException
  {
    // A null template is returned as null; otherwise the document passed in is edited in place and
    // returned.
    if (doc != null) {
        logger.finest("generating Capabilities Info for WFS 1.0");
        // The keys come from a Hashtable, so feature types are appended in its enumeration order,
        // not sorted.
        Enumeration ftNames = cacheMgr.getFeatureTypeTable().keys();
        XMLElement root =
             (XMLElement) ((XMLDocument) doc).getDocumentElement();
        logger.debug("Printing 1: " +
                     WFSUtil.convertXMLToString((XMLDocument) root.getOwnerDocument()));

        // This resolver element declares only the wfs prefix, which every XPath below uses.
        XMLElement wfsNSResolver = (XMLElement) new XMLDocument().createElement("wfsNSResolve");
        logger.debug("Printing 2: " +
                     WFSUtil.convertXMLToString((XMLDocument) wfsNSResolver.getOwnerDocument()));

        wfsNSResolver.setAttributeNS("http://www.w3.org/2000/xmlns/",
                            "xmlns:wfs",  CacheConstants.WFS_URL); 
        logger.debug("Printing 3: " +
                     WFSUtil.convertXMLToString((XMLDocument) wfsNSResolver.getOwnerDocument()));

        NodeList fwd1 =  root.selectNodes(
                 "//wfs:Service" +
                 "/wfs:OnlineResource",
                wfsNSResolver);
        logger.debug("Printing 3.3: " +
                     fwd1.getLength());

        // Only the first OnlineResource is rewritten, and only when a GET URL was supplied. Its
        // old text and element children are removed first, so the new URL becomes its only content
        // apart from whitespace and comments.
        if (fwd1 != null && fwd1.getLength()>0) {
           Node fwd2 =  fwd1.item(0);
           if (fwd2 != null && getURLWrite != null) {
               removeTextChildren(fwd2);
               Node fwd3 = root.getDocument().createTextNode(getURLWrite);
               fwd2.appendChild(fwd3);
            }
        }


        NodeList nList = root.selectNodes(
         "//wfs:FeatureTypeList",
          wfsNSResolver);
        logger.debug("Printing 3.35: " +
             nList.getLength());
        Node FeatureTypeListNode = nList.item(0);
        /*
         * Clear the existing FeatureType entries of the template, then
         * append the cached description of every 1.0.0 feature type.
         */

        boolean flag = true;
        Node temp = null;
        logger.debug("Printing 3.4: " +
             WFSUtil.convertXMLToString((XMLDocument)
                 ((XMLElement)FeatureTypeListNode).getOwnerDocument()));
        // Removing the template's own FeatureType children first means the output lists only
        // cached feature types.
        removeChildren(FeatureTypeListNode);
        logger.debug("Printing 3.5: " +
             WFSUtil.convertXMLToString((XMLDocument)
                 ((XMLElement)FeatureTypeListNode).getOwnerDocument()));
        while (ftNames.hasMoreElements()) {
          String ftName = ((String)ftNames.nextElement());
          logger.finest("ftName : " + ftName);
          Hashtable currentWFSFeatureType =
          (Hashtable) cacheMgr.getFeatureTypeTable().get(ftName);
          // Feature types registered for other WFS versions are skipped; the stored value must
          // equal "1.0.0" exactly.
          if (!((String) ((String)currentWFSFeatureType.get(CacheConstants.WFS_VERSION)))
             .equals("1.0.0")) {
            continue;
          } else {
            XMLDocument ft = (XMLDocument)currentWFSFeatureType.get(CacheConstants.FEATUREDESC);

            // Set NS specified for a specific Feature in the capabilities document on
            // the WFSCapabilities element, so that the qualified name of Feature in this capabilities 
            // document can be resolved.
            String     prefix = (String) currentWFSFeatureType.get(CacheConstants.NAMESPACEPREFIX);
            String     ns     = (String) currentWFSFeatureType.get(CacheConstants.NAMESPACEURL);
            // The prefix is declared only when a namespace URL other than WFSConstants.NULL is
            // cached. A later feature type with the same prefix overwrites the earlier declaration
            // on the root.
            if ( ns != null && !ns.equals(WFSConstants.NULL) && prefix != null ) 
              root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
            
            // Import the feature description into the capabilities document
            if (flag) {
              // Both branches import the description's root element deeply into doc and append it;
              // flag only marks the first one in the log output.
              logger.finest("First");
              XMLElement target =  (XMLElement)ft.getDocumentElement();

              logger.debug("Printing 4: " +
                   WFSUtil.convertXMLToString((XMLDocument)
                       (target.getOwnerDocument())));
              logger.finest("target.getAttribute() : " +
                   target.getAttribute("xmlns"));
              // importNode copies the element into doc, so the cached description document itself
              // is left unchanged.
              temp = doc.importNode(target, true);
              FeatureTypeListNode.appendChild(temp);
              logger.debug("Printing 5: " +
                   WFSUtil.convertXMLToString((XMLDocument)
                       (((XMLElement)FeatureTypeListNode).getOwnerDocument())));
              logger.finest("len : " + FeatureTypeListNode.getChildNodes().getLength());
              flag = false;
            }
            else {
              logger.finest("Second");
                XMLElement target =  (XMLElement)ft.getDocumentElement();
                logger.debug("Printing 6: " +
                    WFSUtil.convertXMLToString((XMLDocument)
                         (target.getOwnerDocument())));
                
                temp = doc.importNode(target, true);
                FeatureTypeListNode.appendChild(temp);
                logger.debug("Printing 7: " +
                    WFSUtil.convertXMLToString((XMLDocument)
                         (((XMLElement)FeatureTypeListNode).getOwnerDocument())));
                  logger.finest("len : " + FeatureTypeListNode.getChildNodes().getLength());
              }
            }
          }
        logger.finest("final len : " + FeatureTypeListNode.getChildNodes().getLength());
        logger.finest("Placing getbaseURI and postbaseURI into output");
        nList = root.selectNodes(
               "//wfs:DCPType" +
               "/wfs:HTTP" +
               "/wfs:Get",
              wfsNSResolver);

        // Only the first Get element receives the GET URL, while every Post element below receives
        // the POST URL.
        Node node = nList.item(0);
        if(getURLWrite != null)
          ((XMLElement)node).setAttribute("onlineResource", getURLWrite);
        nList = root.selectNodes(
                 "//wfs:DCPType" +
                 "/wfs:HTTP" +
                 "/wfs:Post",
                wfsNSResolver);
        node = null;
        for(int i = 0; i < nList.getLength(); i++)
        {
          node = nList.item(i);
          if(postURLWrite != null)
            ((XMLElement)node).setAttribute("onlineResource",
                                            postURLWrite);
        }
    }
    return doc;
  }


  /**
   * Collects the nodes first and then removes them, because the NodeList is live and removing
   * during the scan would skip the node after each removal. Only wfs FeatureType elements are
   * removed.
   */
  static void removeChildren(Node parentNode) {
    NodeList nList = parentNode.getChildNodes();

    ArrayList list = new ArrayList();

    // We'll collect them first, then delete all that we can
    for (int i = 0; i < nList.getLength(); i++) {
      Node node = nList.item(i);

      if (isNotWSNode(node) && node.getNamespaceURI().equals(CacheConstants.WFS_URL)
          && node.getLocalName().equals("FeatureType"))
        list.add(node);
    }

    for (int j = 0; j < list.size(); j++) {
      parentNode.removeChild((Node) list.get(j));
    }

  }

  /**
   * Removes every child other than whitespace-only text and comments, elements included, using the
   * same collect-then-remove approach.
   */
  static void removeTextChildren(Node parentNode) {
    NodeList nList = parentNode.getChildNodes();

    ArrayList list = new ArrayList();

    // We'll collect them first, then delete all that we can
    for (int i = 0; i < nList.getLength(); i++) {
      Node node = nList.item(i);

      if (isNotWSNode(node))
        list.add(node);
    }

    for (int j = 0; j < list.size(); j++) {
      parentNode.removeChild((Node) list.get(j));
    }

  }

  /**
   * Returns false for comments and for text nodes whose value is null or blank after trimming, and
   * true for all other nodes. For example, a text node "  \n " gives false, while "x" gives true.
   */
  static boolean isNotWSNode(Node node) {

    if ((node.getNodeName().equals("#text") &&
          (node.getNodeValue() == null ||
           node.getNodeValue().trim().equals("")))
        || node.getNodeType() == node.COMMENT_NODE)
      return false;
    else
      return true;

  }

}
