/*
 * Holds the fields of a parsed DescribeFeatureType request: type names and their nodes, version,
 * service, output format, namespace declarations and the target namespaces of the requested types.
 * addTypeName checks each name against the cache manager's feature type table and collects
 * distinct namespace URLs, which the schema builders read back by index.
 * populateDescribeFeatureAttributes copies request attributes from name/value pairs. The lists
 * start null and are created on the first addTypeName or through the setters.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;

/**
 * internal structure of the parsed DescribeFeature request
 *
 **/
public class DescribeFeatureRequest {
    static Logger logger =
        Logger.getLogger("oracle.spatial.wfs.DescribeFeatureRequest");

    ArrayList typeNames;
    ArrayList typeNameNodes;
    ArrayList targetNS;
    String version;
    String service;
    String outputFormat;
    ArrayList nsList;
    Hashtable scopedNSList;

    public void setScopedNSList(Hashtable scopedNSList) {
        this.scopedNSList = scopedNSList;
    }

    public Hashtable getScopedNSList() {
        return scopedNSList;
    }

    /**
     * The name is appended before the lookup, so it stays in typeNames even when the lookup fails
     * with WFS-1021 "Unknown Feature Type".
     */
    public void addTypeName(String theTN,
                            CacheManager cm) throws WFSException {
        if( typeNames == null)
            typeNames = new ArrayList();
        typeNames.add(theTN);

        // level 0 is the most detailed logging level
        if (logger.getLevel() == 0) {
            logger.finest("typename: " + theTN);
            for ( Map.Entry ftent : (Set<Map.Entry>)cm.getFeatureTypeTable().entrySet() ) 
                logger.finest("Hashtable's featuretypes for featuretype " + (String)ftent.getKey() + ": " + ((Map)ftent.getValue()).toString() );
        }

        Hashtable lTemp = (Hashtable)cm.getFeatureTypeTable().get(theTN);

        if( lTemp == null)
        {
            throw new WFSException("WFS-1021", "",
                                   "Unknown Feature Type",
                                   null);
        }
        // Each feature type entry is a Hashtable whose NAMESPACEURL value is added to targetNS
        // only if WFSUtil.isNotIn reports it absent. Two types in one namespace therefore yield
        // one entry, and entries keep first-seen order.
        String lTemp1 = (String)lTemp.get( CacheConstants.NAMESPACEURL );
        if( targetNS == null )
            targetNS = new ArrayList();
        if (WFSUtil.isNotIn(lTemp1, targetNS))
            targetNS.add(lTemp1);
    }

    /**
     * Index 0 is the namespace of the first type added; an exception follows when targetNS is null
     * or i is out of range.
     */
    public String getTargetNamespace(int i) {
        return (String)targetNS.get(i);
    }

    public ArrayList getTargetNSList() {
        return targetNS;
    }  

    public void setTargetNsList(ArrayList theTNSL) {
        targetNS = theTNSL;
    }

    public void setTypeNames(ArrayList theTypeNames) {
        typeNames = theTypeNames;
    }

    public ArrayList getTypeNames() {
        return typeNames;
    }

    public void setTypeNameNodes(ArrayList theTypeNameNodes) {
        typeNameNodes = theTypeNameNodes;
    }

    public ArrayList getTypeNameNodes() {
        return typeNameNodes;
    }

    public void setVersion(String theVersion) {
        version = theVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setService(String theService) {
        service = theService;
    }

    public String getService() {
        return service;
    }

    public void setOutputFormat(String theOutputFormat) {
        outputFormat = theOutputFormat;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setNSList(ArrayList theNSList) {
        nsList = theNSList;
    }

    public ArrayList getNSList() {
        return nsList;
    }

    /**
     * Each alist entry is a String[] holding an attribute name and value, and a later entry with
     * the same name overwrites an earlier one. outputFormat is stored first, then must equal
     * "XMLSCHEMA" exactly, case included, or WFS-1019 is reported against pWFSRequest.
     */
    static void populateDescribeFeatureAttributes(ArrayList alist,
                                                  DescribeFeatureRequest dfr,
                                                  WFSRequest pWFSRequest) 
        throws WFSException
    {
        for (int i = 0; i < alist.size(); i++) {
            String[] item = (String[])alist.get(i);

            if (item[0].equals("version"))
                dfr.setVersion(item[1]);
            if (item[0].equals("service"))
                dfr.setService(item[1]);
            if (item[0].equals("outputFormat")) {
                dfr.setOutputFormat(item[1]);
                if(!item[1].equals("XMLSCHEMA"))
                {
                    WFSProcessor.throwWFSException(pWFSRequest,
                                                   "WFS-1019",
                                                   null);
                }
            }
        }
    }
}
