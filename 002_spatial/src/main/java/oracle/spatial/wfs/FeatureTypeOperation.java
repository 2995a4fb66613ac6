package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

/**
 * What the operations on the instances of feature types hold (wfs:Lock of a
 * LockFeature request, wfs:Update and wfs:Delete of a Transaction request):
 * the feature types, the filter selecting the instances and the index and
 * lock information of the feature types.
 */
abstract class FeatureTypeOperation
{
    String handle = null;
    /**
     * Fully qualified type names (namespace URL, NS_SEP, name) in request
     * order, and the namespace URLs at the same positions.
     */
    ArrayList typeNames = null;
    ArrayList typeNameNSURLs = null;
    Node filter = null;
    boolean indexViewJoin = false;
    ArrayList indexInfo = null;
    Hashtable tableLockInfo = null;
    /**
     * Created eagerly, unlike the lists, so lookups never see a null table. Hashtable rejects null
     * type names and null infos.
     */
    Hashtable<String, WSSpatialCollectionInfo> spatialCollInfo =
        new Hashtable<String, WSSpatialCollectionInfo>();

    public void setHandle(String handle) { this.handle = handle; }
    public String getHandle() { return this.handle; }

    /**
     * Appends rather than replaces: a second call adds another type name.
     */
    public void setTypeName(String typeName) { addTypeName(typeName); }

    public void addTypeName(String typeName)
    {
        if (typeNames == null)
            typeNames = new ArrayList();
        typeNames.add(typeName);
    }

    /** The first type name; null when there is none. */
    public String getTypeName()
    {
        if (typeNames == null || typeNames.size() == 0)
            return null;
        return (String)typeNames.get(0);
    }

    public ArrayList getTypeNames() { return this.typeNames; }

    /**
     * Also appends. Calling it once per type name keeps typeNameNSURLs at the same positions as
     * typeNames.
     */
    public void setTypeNameNSURL(String nsUrl) { addTypeNameNSURL(nsUrl); }

    public void addTypeNameNSURL(String nsUrl)
    {
        if (typeNameNSURLs == null)
            typeNameNSURLs = new ArrayList();
        typeNameNSURLs.add(nsUrl);
    }

    /** The namespace URL of the first type name; null when there is none. */
    public String getTypeNameNSURL()
    {
        if (typeNameNSURLs == null || typeNameNSURLs.size() == 0)
            return null;
        return (String)typeNameNSURLs.get(0);
    }

    public ArrayList getTypeNameNSURLs() { return this.typeNameNSURLs; }

    public void setFilter(Node filter) { this.filter = filter; }
    public Node getFilter() { return this.filter; }
    public void setIndexViewJoin(boolean b) { this.indexViewJoin = b; }
    public boolean getIndexViewJoin() { return this.indexViewJoin; }
    public void setIndexInfo(ArrayList indexInfo) { this.indexInfo = indexInfo; }
    public ArrayList getIndexInfo() { return this.indexInfo; }
    public void setTableLockInfo(Hashtable t) { this.tableLockInfo = t; }
    public Hashtable getTableLockInfo() { return this.tableLockInfo; }

    /** A second entry for the same type name replaces the first. */
    public void setSpatialCollInfo(String typeName, WSSpatialCollectionInfo info)
    {
        this.spatialCollInfo.put(typeName, info);
    }

    public WSSpatialCollectionInfo getSpatialCollInfo(String typeName)
    {
        return this.spatialCollInfo.get(typeName);
    }

    public Hashtable<String, WSSpatialCollectionInfo> getSpatialCollInfo()
    {
        // Returns the live table, so changes made through it affect this operation.
        return this.spatialCollInfo;
    }
}
