package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A LockFeature request: version, service, handle, expiry (minutes), the lock
 * action (ALL or SOME), its wfs:Lock elements and the namespaces of the
 * request document.
 */
public class LockFeatureRequest
{
    String version = null;
    String service = null;
    String handle = null;
    /**
     * Minutes the lock lasts; 0 until set.
     */
    int expiry = 0;
    /**
     * ALL or SOME as given in the request; no value check is made here.
     */
    String lockAction = null;
    /**
     * Null until the first addLock, so getLocks returns null for a request without wfs:Lock
     * elements.
     */
    ArrayList locks = null;
    ArrayList nsList = null;
    ArrayList rootAttrs = null;
    Hashtable scopedNSList = null;

    public void setVersion(String version) { this.version = version; }
    public String getVersion() { return this.version; }
    public void setService(String service) { this.service = service; }
    public void setHandle(String handle) { this.handle = handle; }
    public String getHandle() { return this.handle; }

    /**
     * The expiry as given in the request; text that is not a whole number
     * throws NumberFormatException.
     */
    public void setExpiry(String expiry) { this.expiry = Integer.parseInt(expiry.trim()); }
    /**
     * 0 when the request gave no expiry.
     */
    public int getExpiry() { return this.expiry; }
    public void setLockAction(String lockAction) { this.lockAction = lockAction; }
    public String getLockAction() { return this.lockAction; }

    public void addLock(Lock lock)
    {
        // Created on the first add; the order of the Lock elements is kept.
        if (locks == null)
            locks = new ArrayList();
        locks.add(lock);
    }

    public ArrayList getLocks() { return this.locks; }
    public void setNSList(ArrayList nsList) { this.nsList = nsList; }
    public ArrayList getNSList() { return this.nsList; }
    public void setRootAttrs(ArrayList rootAttrs) { this.rootAttrs = rootAttrs; }
    public ArrayList getRootAttrs() { return this.rootAttrs; }
    public void setScopedNSList(Hashtable scopedNSList) { this.scopedNSList = scopedNSList; }
    public Hashtable getScopedNSList() { return this.scopedNSList; }
}
