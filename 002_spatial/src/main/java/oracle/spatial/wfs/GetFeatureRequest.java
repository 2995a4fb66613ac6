package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

/**
This document implements an XML element of type GetFeatureRequest.
*/

public class GetFeatureRequest {
    /**
     * This stays null until the first addQuery, so getQueries can return null.
     */
    ArrayList queries= null;
    String version;
    String handle;
    String service;
    int expiry = 0;
    String outputFormat;
    /**
     * -1 means no maxFeatures attribute was set.
     */
    int maxFeatures = -1;
    ArrayList rootAttrs;
    ArrayList nsList;

    boolean lockOption = false;

    // THE Scoped namespace List
    Hashtable scopedNSList;

    public void setScopedNSList(Hashtable scopedNSList) {
        this.scopedNSList = scopedNSList;
    }

    public Hashtable getScopedNSList() {
        return scopedNSList;
    }


    public GetFeatureRequest() {
    }

    /**
     * Set the version.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Get the version.
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Set the handle. Handle is a user defined tag for a request.
     */
    public void setHandle(String handle) {
        this.handle = handle;
    }

    /**
     * Get the handle.
     */
    public String getHandle() {
        return this.handle;
    }

    /**
     * Set the service.
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * Get the service.
     */
    public String getService() {
        return this.service;
    }

    /**
     * Set the expiry.
     */
    public void setExpiry(String expiry) {
        // The value is parsed as a decimal, so "300" gives 300; null or non-numeric text throws
        // NumberFormatException.
        this.expiry = (new Integer(expiry)).intValue();
    }

    /**
     * Get the expiry.
     */
    public int getExpiry() {
        return this.expiry;
    }

    /**
     * Set the output format.
     */
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Get the output format.
     */
    public String getOutputFormat() {
        return this.outputFormat;
    }

    /**
     * Set the maximum number of features to be returned.
     */
    public void setMaxFeatures(String maxFeatures) {
        // This parses like setExpiry, and a non-numeric or null value throws
        // NumberFormatException.
        this.maxFeatures = (new Integer(maxFeatures)).intValue();
    }

    /**
     * Get the maximum number of features to be returned.
     */
    public int getMaxFeatures() {
        return this.maxFeatures;
    }

    /**
     * Add a Query to the GetFeatureRequest.
     */
    public void addQuery(Query q) {
        if (queries == null) queries = new ArrayList();
        queries.add(q);
    }

    /**
     * Get all Queries.
     * @return ArrayList of Queries
     */
    public ArrayList getQueries() {
        return queries;
    }

    /**
     * Get Query at a given index.
     */
    public Query getQuery(int index) {
        if (queries == null) return null;
        // An index past the end returns null, but a negative index still reaches get and throws
        // IndexOutOfBoundsException.
        if (queries.size() < index+1) return null;
        return (Query)queries.get(index);
    }

    /**
     * Set the namespace list. This list maps namespace tag (or prefix) to 
     *  a namespace URI.
     */
    public void setNSList(ArrayList nsList) {
        this.nsList = nsList;
    }
    
    /**
     * Get the namespace list. The list is a list of 2-item String arrays.
     * Each 2-item entry contains the namespace prefix and the namespace URI.
     */
    public ArrayList getNSList() {
        return nsList;
    }
    
    /**
     * Set the root attributes for the element. 
     * @param rootAttrs an ArrayList of 2-item String arrays. These items are attributes
     * of the root element.  The items contain the local name and the value
     * of the root attributes.
     */
    public void setRootAttrs(ArrayList rootAttrs) {
        this.rootAttrs = rootAttrs;        
    }

    /**
     * Get the root attributes for the element.
     */
    public ArrayList getRootAttrs() {
        return rootAttrs;        
    }

    /**
     * Print the GetFeatureRequest.
     */
    public void print() {
        System.out.println(" version : " + version);
        System.out.println(" handle  : " + handle);
        System.out.println(" service : " + service);
        System.out.println(" outputFormat : " + outputFormat);
        System.out.println(" maxFeatures : " + maxFeatures);
        // Call this only after at least one addQuery, because queries stays null until then.
        System.out.println(" Num queries : " + queries.size());
        for (int i=0; i < queries.size(); i++) ((Query)queries.get(i)).print();
    }


    /**
     * Set lock options
     */
    public void setLockOption(boolean isLocked) {
        this.lockOption = isLocked;
    }

    /**
     * Get lock options
     */
    public boolean getLockOption() {
        return this.lockOption;
    }


  /*
   * This method processes the GetFeatureType attributes given in the XML
   * and sets the corresponding values into the GetFeatureRequest Object.
   */

  static void populateGetFeatureAttributes(ArrayList typeAttrs,
                                         GetFeatureRequest getFeatureObj)
  {
     // Each entry is a {name, value} pair. Names match case-sensitively, unknown names are
     // ignored, and a repeated name overwrites the earlier value.
     for(int i=0;i <typeAttrs.size();i++) {
       String[] array = (String[])typeAttrs.get(i);
       if(array[0].equals("version"))
           getFeatureObj.setVersion(array[1]);
       if(array[0].equals("service"))
           getFeatureObj.setService(array[1]);
       if(array[0].equals("handle"))
           getFeatureObj.setHandle(array[1]);
       if(array[0].equals("outputFormat"))
           getFeatureObj.setOutputFormat(array[1]);
       if(array[0].equals("maxFeatures"))
           getFeatureObj.setMaxFeatures(array[1]);
       if(array[0].equals("expiry"))
           getFeatureObj.setExpiry(array[1]);

     }
    return;
  }


    
}
