package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Helpers for reading WFS request XML: fixing value nodes, checking node kinds,
// resolving namespaces and building column aliases.
public class WFSProcessor 
{  
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
    
  static Hashtable exceptionMessageBundle = new Hashtable();
  
  /**Returns null if valueNode has no non-whitespace child. Otherwise returns valueNode; when its
   * first element child does not match the last segment of propName, that child is wrapped in an
   * element named after the segment for doc based feature types, else WFS-1063 is thrown.
   * */
  static Node getUpdateValNode(String propName,Node root, Node valueNode,WFSRequest wfsRequest,String ftNsUrl,String ftName) throws WFSException{
    // The cache key for a feature type is its namespace URL, then NS_SEP, then its name.
    // getFeatureTypeTags and the other lookups below use the same form.
    boolean docBased=wfsRequest.getCacheManager().isDocBasedFeatureType(ftNsUrl+CacheConstants.NS_SEP+ftName);
    Node firstNonWSChild=getFirstNonWSChildNode(valueNode);
    if(firstNonWSChild==null)
      return null;
    // Text and attribute values need no element check, so they are returned as they are.
    if((firstNonWSChild.getNodeType()==Node.TEXT_NODE) ||(firstNonWSChild.getNodeType()==Node.ATTRIBUTE_NODE) ){
      return valueNode;
    }
    String valueNS=firstNonWSChild.getLocalName();
    String valueNSUrl=firstNonWSChild.getNamespaceURI();
    //propName=wfsFT:super-wfsFT or wfsFT:super-wfsFT/wfsFT:email
    StringTokenizer strTkn=new StringTokenizer(propName,"/");
    String gotSegment=null;
    while(strTkn.hasMoreTokens()){
      gotSegment=strTkn.nextToken();
    }
    String gotSegmentPrefix=null;
    String gotSegmentLocalName="";
    if(gotSegment!=null){
      if(gotSegment.indexOf(":")<0){
        gotSegmentPrefix=WFSConstants.NULL;
        gotSegmentLocalName=gotSegment;
        // A trailing predicate is cut off, so "email[2]" is compared as "email".
        if(gotSegmentLocalName.indexOf("[")>-1)
          gotSegmentLocalName=gotSegmentLocalName.substring(0,gotSegmentLocalName.indexOf("["));
      }
      else{
        gotSegmentPrefix=gotSegment.substring(0,gotSegment.indexOf(":"));
        gotSegmentLocalName=gotSegment.substring(gotSegment.indexOf(":")+1);
        if(gotSegmentLocalName.indexOf("[")>-1)
          gotSegmentLocalName=gotSegmentLocalName.substring(0,gotSegmentLocalName.indexOf("["));
      }
    }
    //check in scoped ns list to find url of gotSegment
    String resolvedNSUrl=null;
    // An unprefixed segment leaves resolvedNSUrl null. In that case a namespaced value element can
    // never match by namespace. It is always wrapped, or rejected with WFS-1063.
    if(gotSegmentPrefix!=null && !gotSegmentPrefix.equals(WFSConstants.NULL)){
      resolvedNSUrl=resolveNSValue(wfsRequest.getScopedNSList(),root,"xmlns:"+gotSegmentPrefix);
    }
    if(valueNSUrl!=null){
      // A GEOMETRY segment, in any letter case, accepts a value element of any local name, as long
      // as the namespaces agree.
      if(gotSegmentLocalName.equalsIgnoreCase("GEOMETRY") && valueNSUrl.equals(resolvedNSUrl)){
        return valueNode;
      }
      if(valueNS.equals(gotSegmentLocalName) && valueNSUrl.equals(resolvedNSUrl)){
        return valueNode;
      }
      // The first non-whitespace child is moved into a new element named after the segment. The
      // wrapper is appended last, so any other children of valueNode now come before it.
      if(docBased){
        Node childNode=getFirstNonWSChildNode(valueNode);
        valueNode.removeChild(childNode);
        XMLDocument xmlDoc=(XMLDocument)valueNode.getOwnerDocument();
        Element userEle=null;
        if(resolvedNSUrl!=null)
          userEle=xmlDoc.createElementNS(resolvedNSUrl, gotSegmentPrefix+":"+gotSegmentLocalName);
        else
          userEle=xmlDoc.createElement(gotSegmentLocalName);
        userEle.appendChild(childNode);
        valueNode.appendChild(userEle);
        Util.printNode(valueNode);
      }else{
        throwWFSException(wfsRequest,"WFS-1063", null);
      }
      return valueNode;
    }
    // value element without a namespace
    if(gotSegmentLocalName.equalsIgnoreCase("GEOMETRY")){
      return valueNode;
    }
    if(valueNS.equals(gotSegmentLocalName)){
      return valueNode;
    }
    if(docBased){
      // In this branch the wrapper is always created without a namespace, even when the segment
      // had a prefix.
      Element userEle=((XMLDocument)valueNode.getOwnerDocument()).createElement(gotSegmentLocalName);
      Node childNode=getFirstNonWSChildNode(valueNode);
      valueNode.removeChild(childNode);
      userEle.appendChild(childNode);
      valueNode.appendChild(userEle);
      Util.printNode(valueNode);
    }else{
      throwWFSException(wfsRequest,"WFS-1063", null);
    }
    return valueNode;
  }
  
  /**returns false if a child of parentNode, before any child without a namespace, is a feature collection.
   * true otherwise, also if parentNode has no child.*/
  static boolean isFeatureMembersList(Node parentNode,ArrayList scopedNSList,WFSRequest wfsRequest){
    String nodeNS=null;
    NodeList childList= parentNode.getChildNodes();
    scopedNSList = wfsRequest.getScopedNSList();
    for(int i=0;i< childList.getLength();i++){
      if(canIgnoreNode(childList.item(i)))
        continue;
      nodeNS=childList.item(i).getNamespaceURI();
      //child without namespace: assume feature member.
      if(nodeNS==null)
        return true;
      // Both the WFS FeatureCollection and the GML _FeatureCollection count as collections, as
      // well as any type the cache marks as one.
      if ((nodeNS.equals(CacheConstants.WFS_URL)&& childList.item(i).getLocalName().equals("FeatureCollection"))||
        (nodeNS.equals(CacheConstants.GML_URL)&&childList.item(i).getLocalName().equals("_FeatureCollection"))||
        (wfsRequest.getCacheManager().isFeatureCollection(nodeNS+CacheConstants.NS_SEP+childList.item(i).getLocalName())))
        return false;
    }
    return true;
  }
  
  /**
   * Each entry in scopedNSList is a String[] of {prefix, url}. The first matching prefix wins, and
   * null means the prefix is not declared.
   */
  static String lookupNSURI(String nsPrefix,ArrayList scopedNSList){
    for(int i=0;i<scopedNSList.size();i++){
      String[] item=(String[])scopedNSList.get(i);
      logger.finest(" In lookupNSURI item[0] : "+item[0]+" item[1] : "+item[1]);
      if(item[0].equals(nsPrefix))
        return item[1];
    }
    return null;
  }
  
  /**returns true if a child of parentNode, before any child without a namespace,
   * is a feature collection */
  static boolean isWfsFeatureCollection(Node parentNode,ArrayList scopedNSList,WFSRequest wfsRequest){
    String nodeNS=null;
    NodeList childList= parentNode.getChildNodes();
    // The first child with no namespace ends the scan with false. Namespaced children that are not
    // collections are passed over.
    for(int i=0;i<childList.getLength();i++){
      if(canIgnoreNode(childList.item(i)))
        continue;
      nodeNS=childList.item(i).getNamespaceURI();
      if(nodeNS==null)
        return false;
      // && binds tighter than ||. The cache check alone is enough to return true. Unlike
      // isFeatureMembersList, GML "_FeatureCollection" is not recognised here.
      if (nodeNS.equals(CacheConstants.WFS_URL)&& childList.item(i).getLocalName().equals("FeatureCollection")||
        wfsRequest.getCacheManager().isFeatureCollection(nodeNS+CacheConstants.NS_SEP+childList.item(i).getLocalName()))
        return true;
    }
    return false;
  }
  
  public static void throwWFSException(String wfsFH,String appCode,Exception exp) throws WFSException{
    // Hashtable.get throws NullPointerException for a null appCode. An unregistered code gives a
    // null message.
    String errmsg=(String)exceptionMessageBundle.get(appCode);
    throw new WFSException(appCode, wfsFH,errmsg,exp);
  }
  
  /**
   * This method always throws. The request type decides which request class is cast to. Only
   * GetFeature (1, 2), LockFeature (5) and Transaction (6) supply a handle.
   */
  public static void throwWFSException(WFSRequest wfsRequest,String appCode, Exception exp) throws WFSException{
    String errmsg=(String)exceptionMessageBundle.get(appCode);
    if((wfsRequest.getType()==1) ||(wfsRequest.getType()==2)){
      GetFeatureRequest getFRequest=(GetFeatureRequest)wfsRequest.getRequest();
      String handle=getFRequest.getHandle();
      throw new WFSException(appCode, handle,errmsg,exp);
    }
    else if(wfsRequest.getType()==4){
      DescribeFeatureRequest descFTRequest=(DescribeFeatureRequest)wfsRequest.getRequest();
      throw new WFSException(appCode, null,errmsg,exp);
    }
    else if(wfsRequest.getType()==3){
      GetCapabilitiesRequest getFRequest=(GetCapabilitiesRequest)wfsRequest.getRequest();
      throw new WFSException(appCode, null,errmsg,exp);
    }
    else if(wfsRequest.getType()==5){
      LockFeatureRequest lockFRequest=(LockFeatureRequest)wfsRequest.getRequest();
      String handle=lockFRequest.getHandle();
      throw new WFSException(appCode, handle,errmsg,exp);
    }
    else if(wfsRequest.getType()==6){
      TransactionRequest transRequest=(TransactionRequest)wfsRequest.getRequest();
      String handle=transRequest.getHandle();
      throw new WFSException(appCode, handle,errmsg,exp);
    }
    else{
      // For any other type, only exp is wrapped, and appCode and its message are not passed on.
      throw new WFSException(exp);
    }
  }
  
  /**
   * Every call builds a new standalone document. The element on it declares the wfs, ogc, gml and
   * xsi prefixes.
   */
  static XMLElement getNSResolver(){
    XMLElement nsResolver=(XMLElement)new XMLDocument().createElement("wfsNSResolve");
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:wfs",CacheConstants.WFS_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ogc",CacheConstants.OGC_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:gml",CacheConstants.GML_URL);
    nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi",CacheConstants.XSI_URL);
      
    return nsResolver;
        
  }
  
  static boolean isNotWSNode(Node node){
    // This returns false for comments and for "#text" nodes that are empty or whitespace only.
    // Whitespace in CDATA sections has a different node name, so it still counts as content.
    if((node.getNodeName().equals("#text")&&(node.getNodeValue()==null||node.getNodeValue().trim().equals("")))||(node.getNodeType()==Node.COMMENT_NODE))
      return false;
    return true;
  }
  static boolean isAttribute(String propertyName){
    if(propertyName==null)
      return false;
    // Only a leading "@" marks an attribute, so "a/@b" as a whole is not one.
    if(propertyName.indexOf("@")==0)
      return true;
    return false;
  }
  /**
   * This builds "t" followed by ".column" for each matched segment. For example, with feature type
   * Road, "Road/addr/street", ADDR for addr and STREET for street gives "t.ADDR.STREET". A segment
   * that matches nothing adds nothing and raises no error.
   */
  static String generateColumnAlias(WFSRequest wfsRequest,String ftURL,String propertyName,Node rootNode)throws WFSException{
    StringTokenizer tokens = new StringTokenizer(propertyName,"/");
    StringBuffer alias = new StringBuffer("t");
    boolean isFirstSeg=true;
    String segement = null;
    String ftAttrType=null;
    String ftAttrTypeNSUrl=null;
    String prevFTAttrType=null;
    String prevFTAttrTypeNSUrl=null;
    String colDataType=null;
    String ftName=null;
    String ftNSUrl=null;
    String colName=null;
    ArrayList scopedNSList=null;
    // A namespace list is taken only for GetFeature and Transaction requests. For any other type,
    // null is passed on for resolution.
    if((wfsRequest.getType()==1) ||(wfsRequest.getType()==2)){
      GetFeatureRequest getFRequest=(GetFeatureRequest)wfsRequest.getRequest();
      scopedNSList=getFRequest.getNSList();
    }
    if(wfsRequest.getType()==6){
      TransactionRequest transRequest=(TransactionRequest)wfsRequest.getRequest();
      scopedNSList=transRequest.getNSList();
    }
    boolean rootSeg=false;
    int segementNum=0;
    while(tokens.hasMoreTokens()) {
      segement=tokens.nextToken();
      String propNSUrlInSeg=wfsRequest.getCacheManager().getNsUrlSegment(
          getFullyQualifiedPropertyName(segement,scopedNSList,wfsRequest,rootNode));
      // A segment without a resolvable namespace falls back to the feature type's namespace.
      propNSUrlInSeg=(propNSUrlInSeg!=null)?propNSUrlInSeg:wfsRequest.getCacheManager().getNsUrlSegment(ftURL);
      String propNameInSeg=wfsRequest.getCacheManager().getNameSegment(
          getFullyQualifiedPropertyName(segement,scopedNSList,wfsRequest,rootNode));
      // check for the root tag
      if(!rootSeg) {
        String rootTag=wfsRequest.getCacheManager().getNameSegment(ftURL);
        String rootTagNsURL=wfsRequest.getCacheManager().getNsUrlSegment(ftURL);
        // The segment naming the feature type itself is skipped. It does not count as the first
        // segment.
        if(WFSUtil.trimNS(segement).equals(rootTag)) {
          if(segement.indexOf(":")>-1) {
            String ns=segement.substring(0,segement.indexOf(":"));
            if((wfsRequest.getType()==1) ||(wfsRequest.getType()==2)){
              GetFeatureRequest getFRequest=(GetFeatureRequest)wfsRequest.getRequest();
              scopedNSList=getFRequest.getNSList();
            }
            if(scopedNSList != null){
              for (int i=0;i<scopedNSList.size();i++) {
                String[] arr=(String[])scopedNSList.get(i);
                // Another non-default prefix is bound to the feature type namespace. The segment's
                // own prefix must then resolve in scope, or WFS-1007 is thrown.
                if(arr[1].equals(rootTagNsURL) && !arr[0].equals("xmlns") && !arr[0].equals(ns)){
                  if((resolveNSValue(wfsRequest.getScopedNSList(),rootNode,"xmlns:"+ns)==null))
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
          }
          rootSeg=true;
          continue;
        }
      }// end of checking the root tag
      
      if(isFirstSeg) {
        segementNum=1;
        // An attribute of the feature type itself must be the last step, or WFS-1007 is thrown.
        if(isAttribute(segement)) {
          segement=segement.substring(1);
          ArrayList tagAttrList=
            (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(ftURL);
          for(int j=0;j<tagAttrList.size();j++) {
            Hashtable ht=(Hashtable)tagAttrList.get(j);
            if(((String)ht.get(CacheConstants.ATTRNAME)).equals(segement)) {
              colName = (String)ht.get(CacheConstants.COLUMNNAME);
              alias.append("."+colName);
              if(tokens.hasMoreTokens())
                WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
            }
          }
        }
        else {
          ArrayList tagList=(ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(ftURL);
          // Each matching tag appends a column. If more than one entry matches, the last one
          // decides the type used for later segments.
          for(int j=0;j<tagList.size();j++) {
            Hashtable ht=(Hashtable)tagList.get(j);          
            String tagName=(String)ht.get(CacheConstants.ATTRNAME);
            String tagNsURL=(String)ht.get(CacheConstants.ATTRNAMENSURL);
            if(tagName.equals(propNameInSeg) && tagNsURL.equals(propNSUrlInSeg)) {
              // The parent type is kept because an attribute deeper than the second step is looked
              // up under its parent type.
              prevFTAttrType=ftAttrType;
              prevFTAttrTypeNSUrl=ftAttrTypeNSUrl;
              String prevColDataType=colDataType;
              String prevTagName=ftName;
              String prevTagNSUrl=ftNSUrl;
              ftAttrType=(String)ht.get(CacheConstants.ATTRTYPE);
              ftAttrTypeNSUrl=(String)ht.get(CacheConstants.ATTRTYPENSURL);
              colDataType=(String)ht.get(CacheConstants.COLUMN_DATA_TYPE);
              ftName=tagName;
              ftNSUrl=(String)ht.get(CacheConstants.ATTRNAMENSURL);
              colName = (String)ht.get(CacheConstants.COLUMNNAME);
              alias.append("."+colName);
            }
          }
        }
      }
      else {
        segementNum++;
        if(isAttribute(segement)) {
          // segementNum 2 means the attribute belongs to the first element step.
          if(segementNum==2) {
            if(WFSUtil.isSimple(colDataType)) {
              segement=segement.substring(1);
              ArrayList tagAttrList=
                (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTagAttrs().get(ftURL+CacheConstants.FIELD_SEP+ftNSUrl+CacheConstants.NS_SEP+ftName);
              for(int j=0;j<tagAttrList.size();j++) {
                Hashtable ht=(Hashtable)tagAttrList.get(j);
                if(((String)ht.get(CacheConstants.ATTRNAME)).equals(segement)) {
                  colName = (String)ht.get(CacheConstants.COLUMNNAME);
                  // An attribute of a simple-typed column maps to its own column. Everything from
                  // the first "." onward is dropped, so "t.NAME" becomes "t." plus that column.
                  alias=alias.delete(alias.toString().indexOf("."),alias.length());
                  alias.append("."+colName);
                  if(tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
            else {
              segement=segement.substring(1);
              // Attributes of a complex type are keyed by type URL, NS_SEP, type name and
              // FIELD_SEP.
              ArrayList tagAttrList=(ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(ftAttrTypeNSUrl+CacheConstants.NS_SEP+ftAttrType+CacheConstants.FIELD_SEP);
              for(int j=0;j<tagAttrList.size();j++) {
                Hashtable ht=(Hashtable)tagAttrList.get(j);
                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(segement)) {
                  colName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                  alias.append("."+colName);
                  if(tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
          }
          else {
            if(WFSUtil.isSimple(colDataType)) {
              segement=segement.substring(1);
              // At this depth, the key adds the parent type and the current tag, because the
              // simple element has no type of its own.
              ArrayList tagAttrList=
               (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(prevFTAttrTypeNSUrl+CacheConstants.NS_SEP+prevFTAttrType+CacheConstants.FIELD_SEP+ftNSUrl+CacheConstants.NS_SEP+ftName);
              for(int j=0;j<tagAttrList.size();j++) {
                Hashtable ht=(Hashtable)tagAttrList.get(j);
                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(segement)) {
                  colName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                  alias.append("."+colName);
                  if(tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
            else {
              segement=segement.substring(1);
              ArrayList tagAttrList=
                (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(ftAttrTypeNSUrl+CacheConstants.NS_SEP+ftAttrType+CacheConstants.FIELD_SEP);
              for(int j=0;j<tagAttrList.size();j++) {
                Hashtable ht=(Hashtable)tagAttrList.get(j);
                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(segement)) {
                  colName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                  alias.append("."+colName);
                  if(tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
          }
        }
        else {
          // A nested element is searched among the children of the current complex type. A match
          // makes that child's type the current one.
          ArrayList tagList=wfsRequest.getCacheManager().getFeatureTypeComplexTags(ftAttrTypeNSUrl+CacheConstants.NS_SEP+ftAttrType);
          for(int j=0;j<tagList.size();j++) {
            Hashtable ht=(Hashtable)tagList.get(j);
            String tagName=(String)ht.get(CacheConstants.XML_TYPEATTRNAME);
            String tagNsURL=(String)ht.get(CacheConstants.XML_TYPEATTRNAMENSURL);            
            if(tagName.equals(propNameInSeg) && tagNsURL.equals(propNSUrlInSeg)) {
              prevFTAttrType=ftAttrType;
              prevFTAttrTypeNSUrl=ftAttrTypeNSUrl;
              String prevColDataType=colDataType;
              String prevTagName=ftName;
              String prevTagNSUrl=ftNSUrl;
              ftAttrType=(String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
              ftAttrTypeNSUrl=(String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              colDataType=(String)ht.get(CacheConstants.DB_ATTRTYPE);
              ftName=tagName;
              ftNSUrl=(String)ht.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              colName = (String)ht.get(CacheConstants.DB_ATTRNAME);
              alias.append("."+colName);
            }
          }    
        }
      }
      // This is set only after a non-root segment, because the root skip uses continue before
      // reaching here.
      isFirstSeg=false;
    }
    return alias.toString();
  }

}
