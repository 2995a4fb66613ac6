package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The schema document of a DescribeFeatureType request and its root element.
 */
public class DescribeFeatureResponse
{
    /**
     * Starts as an empty document, so a response can be built without calling setXMLDocument. The
     * root stays null until set.
     */
    XMLDocument xmlDocument = new XMLDocument();
    XMLElement root = null;

    public void setXMLDocument(XMLDocument doc) { this.xmlDocument = doc; }
    public XMLDocument getXMLDocument() { return this.xmlDocument; }
    public void setRoot(XMLElement root) { this.root = root; }
    public XMLElement getRoot() { return this.root; }
}
