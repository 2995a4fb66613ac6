/*
 * Holds the parsed parts of one query element of a WFS request so that later steps can read them:
 * DOM nodes for the filter and for the query itself, list settings such as type names and
 * properties, and details on ordering, indexing, locking and spatial reference. Setters store
 * references as given, and the add methods create their list on first use, so list getters return
 * null until something is added. LockFeature reads the index-join flag and index info when it
 * builds an order clause.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

/** This class holds the information associated to the query element of a wfs 
	request.
 */
public class Query {

	static Logger logger = Logger.getLogger("oracle.spatial.wfs.Query");

	Node filter = null;
	Node qryNode = null;
	String handle = null;
	/**
	 * Type names in the order they were added; index 0 is what getTypeName() returns.
	 */
	ArrayList typeName = null;
	String featureVersion = null;
	/**
	 * Holds mixed element types: addProperty(name, value) stores a two-element String array {name,
	 * value}, and addProperty(name) stores the bare String.
	 */
	ArrayList properties = null;
	ArrayList propertyNodes = null;
	
	/**
	 * Passed together with indexInfo to the cache manager's order-clause builder.
	 */
	boolean    indexViewJoin = false;
	ArrayList  indexInfo = null;
	
	ArrayList	orderPaths = null;
	ArrayList	orderVals  = null;
	ArrayList	orderPathNodes = null;
	java.util.Hashtable  tableLockInfo=null;
        /**
         * Starts as an empty table, so getSpatialCollInfo(attName) returns null for an unknown
         * name. Hashtable rejects a null key or value in setSpatialCollInfo.
         */
        java.util.Hashtable<String, WSSpatialCollectionInfo>  spatialCollInfo = new java.util.Hashtable<String, WSSpatialCollectionInfo>();
	
	ArrayList featureIdList;
        String srsName = null;
        
        /**
         * Defaults to the string "TRUE"; the setter stores any value without checking it.
         */
        String isSrsNameInUrnFormat = "TRUE";

	//GETTERS and SETTERS.
	public void setFilter(Node filter)
	{
		this.filter = filter;
	}
	public Node getFilter()
	{
		return this.filter;
	}
	public void setQueryNode(Node qry)
	{
		this.qryNode = qry;
	}
	public Node getQueryNode()
	{
		return this.qryNode;
	}

	public void setHandle(String handle)
	{
		this.handle = handle;
	}
	public String getHandle()
	{
		return handle;
	}


	public void setFeatureVersion(String featureVersion)
	{
		this.featureVersion = featureVersion;
	}
	public String getFeatureVersion()
	{
		return featureVersion;
	}
	//We need to be able to set and get both a single string and an array of strings.


	public void setTypeName(String typeName){
		// Each call appends rather than replaces, just as addTypeName does.
		if (this.typeName == null)
			this.typeName = new ArrayList();
		this.typeName.add(typeName);            
	}

	/**
	 * Returns the first name, or null when the list is absent or empty, and logs at finest level
	 * which case applied.
	 */
	public String getTypeName(){	
		if (this.typeName == null){
			logger.finest("Query.getTypeName NULL typeName");  //$NON-NLS-1$
			return null;
		}else if (this.typeName.size() == 0){
			logger.finest("Query.getTypeName typeName.size()=0");  //$NON-NLS-1$
			return null;
		}
		logger.finest("Query.getTypeName typeName.size(): "+this.typeName.size());  //$NON-NLS-1$
		return (String)this.typeName.get(0);
	}

	/**
	 * Same null and empty checks as getTypeName(), but an index past the end of the list still
	 * throws IndexOutOfBoundsException.
	 */
	public String getTypeName(int i){
		if (this.typeName == null){
			logger.finest("Query.getTypeName(i) NULL typeName");  //$NON-NLS-1$
			return null;
		}else if (this.typeName.size() == 0){
			logger.finest("Query.getTypeName(i) typeName.size()=0");  //$NON-NLS-1$
			return null;
		}
		logger.finest("Query.getTypeName(i) typeName.size(): "+this.typeName.size());  //$NON-NLS-1$
		return (String)this.typeName.get(i);
	}

	public void addTypeName(String typeName){
		if (this.typeName == null)
			this.typeName = new ArrayList();
		this.typeName.add(typeName);
	}

	public ArrayList getTypeNames(){
		return this.typeName;
	}

	public void addProperty(String propertyName,String newValue){
		if (this.properties == null)
			this.properties = new ArrayList();
		String[] property = new String[2];
		property[0] = propertyName;
		property[1] = newValue; 
		this.properties.add(property);
	}

	public void addProperty(String name){
		if (this.properties == null)
			this.properties = new ArrayList();
		this.properties.add(name);
	}

	public ArrayList getProperties(){
		return this.properties;
	}

	public void addPropertyNode(Node propertyNode){
		if (this.propertyNodes == null)
			this.propertyNodes = new ArrayList();
		this.propertyNodes.add(propertyNode);

	}
	/**
	 * Requires at least i + 1 earlier addPropertyNode calls, since the first of them creates the
	 * list.
	 */
	public Node getPropertyNode(int i){
		return (Node)this.propertyNodes.get(i) ;
	}
	public ArrayList getPropertyNodes(){
		return this.propertyNodes;
	}

	/**
	 * Writes to standard output. properties must be non-null, and the String cast on each element
	 * requires properties added with the one-argument addProperty, since the two-argument form
	 * stores String arrays.
	 */
	public void print(){
		System.out.println(" handle: "+this.handle);  //$NON-NLS-1$
		System.out.println(" typeName : "+this.typeName);  //$NON-NLS-1$
		System.out.println(" featureVersion : "+this.featureVersion);  //$NON-NLS-1$
		System.out.println(" Num properties: "+this.properties.size());  //$NON-NLS-1$
		for(int j=0;j<this.properties.size();j++){
			System.out.println((String)this.properties.get(j));    
		}
		if (this.filter !=null)
			System.out.println(" Filter is not null properties: ");  //$NON-NLS-1$
		else
			System.out.println(" Filter is null properties: ");  //$NON-NLS-1$
	}

	// getters, setters for the index and order parameters
	public void setIndexViewJoin(boolean indexViewJoin){
		this.indexViewJoin = indexViewJoin;
	}

	public boolean getIndexViewJoin(){
		return this.indexViewJoin;
	}

	public void setIndexInfo(ArrayList indexInfo){
		this.indexInfo = indexInfo;
	}

	public ArrayList getIndexInfo(){
		return this.indexInfo;
	}

	public void setOrderPaths(ArrayList orderPaths){
		this.orderPaths = orderPaths;
	}

	public ArrayList getOrderPaths(){
		return this.orderPaths;
	}

	public void setOrderVals(ArrayList orderVals){
		this.orderVals = orderVals;
	}

	public ArrayList getOrderVals(){
		return this.orderVals;
	}

	public void setOrderPathNodes(ArrayList orderPathNodes){
		this.orderPathNodes = orderPathNodes;
	}

	public ArrayList getOrderPathNodes(){
		return this.orderPathNodes;
	}
	
	public void setTableLockInfo(Hashtable tableLockInfo)
	{
	    this.tableLockInfo = tableLockInfo;
	}
	
	public Hashtable getTableLockInfo()
	{
	    return this.tableLockInfo;
	}
        /**
         * Replaces any earlier entry stored under the same attribute name.
         */
        public void setSpatialCollInfo(String attName, WSSpatialCollectionInfo spatialCollInfo){
		if (this.spatialCollInfo == null)
			this.spatialCollInfo = new java.util.Hashtable<String, WSSpatialCollectionInfo>();
		this.spatialCollInfo.put(attName, spatialCollInfo);
	}
        public WSSpatialCollectionInfo getSpatialCollInfo(String attName){
            if (this.spatialCollInfo == null)return null;
            return this.spatialCollInfo.get(attName);
        }
        public Hashtable<String, WSSpatialCollectionInfo> getSpatialCollInfo(){
		return this.spatialCollInfo;
        }
		public String getSrsName() {
			return srsName;
		}
		public void setSrsName(String srsName) {
			this.srsName = srsName;
		}
                
                public String getIsSrsNameInUrnFormat() {
                    return isSrsNameInUrnFormat;
                }
                public void setIsSrsNameInUrnFormat(String isSrsNameInUrnFormat) {
                    this.isSrsNameInUrnFormat = isSrsNameInUrnFormat;
                }
}
