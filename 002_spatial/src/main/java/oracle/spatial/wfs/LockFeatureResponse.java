package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The answer of a LockFeature request: the lock id and the FeaturesLocked and
 * FeaturesNotLocked elements, built in the response's own document.
 */
public class LockFeatureResponse
{
    XMLDocument xmlDocument = new XMLDocument();
    String lockId = null;
    XMLElement featureLocked = null;
    XMLElement featureNotLocked = null;

    public XMLDocument getXMLDocument() { return this.xmlDocument; }
    public XMLDocument getOwnerDocument() { return this.xmlDocument; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getLockId() { return this.lockId; }
    public void setFeatureLocked(XMLElement e) { this.featureLocked = e; }
    public XMLElement getFeatureLocked() { return this.featureLocked; }
    public void setFeatureNotLocked(XMLElement e) { this.featureNotLocked = e; }
    public XMLElement getFeatureNotLocked() { return this.featureNotLocked; }
}
