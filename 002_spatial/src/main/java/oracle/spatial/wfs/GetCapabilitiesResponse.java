package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The capabilities document of a GetCapabilities request.
 */
public class GetCapabilitiesResponse
{
    XMLDocument xmlDocument = null;

    public void setXMLDocument(XMLDocument doc) { this.xmlDocument = doc; }
    public XMLDocument getXMLDocument() { return this.xmlDocument; }

    /** The root element of the capabilities document. */
    public XMLElement getRoot()
    {
        // The document starts null, so this throws NullPointerException unless setXMLDocument was
        // called first.
        return (XMLElement)xmlDocument.getDocumentElement();
    }
}
