package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * What the answers of GetFeature(WithLock), LockFeature and Transaction
 * requests hold: the response's own document, in which their elements are
 * built, and the lock id and the FeaturesLocked and FeaturesNotLocked elements.
 */
abstract class LockingResponse
{
    /**
     * One document per response, in which its elements are built. getOwnerDocument returns this
     * same object.
     */
    XMLDocument xmlDocument = new XMLDocument();
    /**
     * Null when no lock was taken.
     */
    String lockId = null;
    XMLElement featureLocked = null;
    XMLElement featureNotLocked = null;

    public XMLDocument getXMLDocument() { return this.xmlDocument; }
    /**
     * Same document as getXMLDocument.
     */
    public XMLDocument getOwnerDocument() { return this.xmlDocument; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getLockId() { return this.lockId; }
    public void setFeatureLocked(XMLElement e) { this.featureLocked = e; }
    public XMLElement getFeatureLocked() { return this.featureLocked; }
    public void setFeatureNotLocked(XMLElement e) { this.featureNotLocked = e; }
    public XMLElement getFeatureNotLocked() { return this.featureNotLocked; }
}
