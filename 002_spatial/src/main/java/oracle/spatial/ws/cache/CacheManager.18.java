package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.wfs.WFSResult;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

public class CacheManager {

  static Logger logger = 
      Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  Hashtable exceptionMessageBundle = new Hashtable();
  /**
   * Keyed by feature type name. Each value is a Hashtable of that type's table and view info, read
   * by the getters below.
   */
  Hashtable featureTypeTable = new Hashtable();
  /**
   * Keyed by collection column type with dots replaced by underscores. The value is the package
   * prefixed to getItem calls.
   */
  Hashtable wfsCollectionTypePackageMap = new Hashtable();
  Hashtable featureTypeComplexTags = new Hashtable();

  //for updatestr
  ArrayList populateNameSpaceDefnList(ArrayList namespaces) {
    // Turns [name, value] attribute pairs into [alias, namespace URI] pairs, and also records the
    // default namespace and targetNamespace.
    ArrayList nsDefns = new ArrayList();
    boolean findWFS = false;
    boolean findGML = false;
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);

      // These are substring tests, so branch order decides the outcome. The plain "xmlns" branch
      // is reached only when neither constant occurs in the name. The alias is the text after the
      // first colon, or the whole name if there is no colon.
      if (nameSpace[0].indexOf(CacheConstants.XMLNS) > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = 
            nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                   1);
        nsNameAndValue[1] = nameSpace[1]; //TODO, handle lcase and trim?
        // The URL comparison is exact: case-sensitive and untrimmed.
        if (nsNameAndValue[1].equals(CacheConstants.WFS_URL)) {
          findWFS = true;      
        }
        if (nsNameAndValue[1].equals(CacheConstants.GML_URL)) {
          findGML = true;           
        }
        nsDefns.add(nsNameAndValue);
      } else if (nameSpace[0].indexOf(CacheConstants.XSI) > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = 
            nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                   1);
        nsNameAndValue[1] = nameSpace[1]; //TODO, handle lcase and trim?        
        if (nsNameAndValue[1].equals(CacheConstants.WFS_URL)) {
          findWFS = true;      
        }
        if (nsNameAndValue[1].equals(CacheConstants.GML_URL)) {
          findGML = true;           
        }        
        nsDefns.add(nsNameAndValue);
      } else if (nameSpace[0].indexOf("xmlns") > -1) {
        String[] nsNameAndValue = new String[2];
        // Stored under the alias "xmlns", which the feature type prefix check in generateUpdateStr
        // skips.
        nsNameAndValue[0] = "xmlns"; //default namespace
        nsNameAndValue[1] = nameSpace[1];
        nsDefns.add(nsNameAndValue);
      }else if (nameSpace[0].indexOf("targetNamespace") > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = "targetNamespace";
        nsNameAndValue[1] = nameSpace[1];
        nsDefns.add(nsNameAndValue);
      }
      
    }
    //ensure there is a alias corresponding to WFS and GML
    if (!findWFS) {
      String[] nsNameAndValue = new String[2];
      nsNameAndValue[0] = CacheConstants.WFS_ALIAS;
      nsNameAndValue[1] = CacheConstants.WFS_URL;
      nsDefns.add(nsNameAndValue);
    }
    if (!findGML) {
      String[] nsNameAndValue = new String[2];
      nsNameAndValue[0] = CacheConstants.GML_ALIAS;
      nsNameAndValue[1] = CacheConstants.GML_URL;
      nsDefns.add(nsNameAndValue);
    }    
    return nsDefns;
  }  
  
  /**
   * Returns the alias of the first declaration bound to the OGC URL, taken as the text after the
   * first colon. Returns null if there is none.
   */
  String getOGCAlias(ArrayList namespaces) {
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);
      if (nameSpace[1].equals(CacheConstants.OGC_URL)) {
        return nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                      1);
      }        
    }    
    return null;  
  }
  /**
   * Matches the name "version" exactly and case-sensitively. Returns null if it is absent.
   */
  String getWFSVersion(ArrayList namespaces) {
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);
      if (nameSpace[0].equals("version")) {
        return nameSpace[1];
      }        
    }
    return null;
  }

  boolean isNotWSNode(Node contextPropertyNode) {
    // Node type 8 is Node.COMMENT_NODE. Returns false for comments and for text nodes that are
    // null or whitespace only. Every other node, including non-blank text, gives true.
    if ((contextPropertyNode.getNodeName().equals("#text") && 
          (contextPropertyNode.getNodeValue() == null || 
            contextPropertyNode.getNodeValue()
                            .trim()
                            .equals("")))
       || contextPropertyNode.getNodeType() == 8)//COMMENT_NODE
      return false;
    return true;
  }
  /**
   * Always throws, so code after a call never runs. A key missing from the bundle gives a null
   * message.
   */
  void throwCacheException(String key, Exception ex) throws CacheException {
    String msg = (String) exceptionMessageBundle.get(key);
    throw new CacheException(key, msg, ex);
  }
  String getFullyQualifiedPropertyName(String propName, ArrayList nsDefns, 
                                       Hashtable extensionNSMap, 
                                       Node contextCurrentNode) {
    // An unprefixed name takes the default namespace in the node's scope, and a prefixed one takes
    // its "xmlns:" binding. The result is the URI + NS_SEP + local name. If nothing resolves,
    // propName is returned unchanged, prefix included.
    if (propName.indexOf(":") < 0) {
      String namespaceVal = 
          WFSProcessor.resolveNSValue(extensionNSMap, contextCurrentNode, 
                                      "xmlns");
      if (namespaceVal != null) {
        return namespaceVal+CacheConstants.NS_SEP+propName;
      }
    }
    else {
      String nsName = propName.substring(0, propName.indexOf(":"));
      String namespaceVal = 
          WFSProcessor.resolveNSValue(extensionNSMap, contextCurrentNode, 
                                      "xmlns:" + nsName);
      if (namespaceVal != null) {
        return namespaceVal+CacheConstants.NS_SEP+propName.substring(propName.indexOf(":")+1);
      }
    }
    return propName;    
  }
  
  public String generateUpdateStr(ArrayList namespaces, String typeName, 
                                   String propertyPath, ArrayList items, 
                                   ArrayList itemsPaths, Hashtable extensionNSMap, 
                                   Node propertyNode, Node updateNode) throws CacheException {

    StringTokenizer st = new StringTokenizer(propertyPath, "/");
    logger.finest("propertyNamePath : " + propertyPath);
    // "t" is the table alias every generated column reference starts from. Each matched segment
    // appends ".COLUMN".
    StringBuffer suffix = new StringBuffer("t");
    boolean isFirstTag = true;
    boolean isTagMatched = false;

    String prevTagType = null;
    String prevTagTypeNs = null;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastColumnType = null;
    String lastAttrName = null;
    String lastAttrNameNs = null;
    String attrName = null;

    ArrayList nsDefns = populateNameSpaceDefnList(namespaces);
    int count = 0;
    // path segments read so far, the feature type segment included
    String currentPath = "";
    boolean first = true;
    while (st.hasMoreTokens()) {
      String tagName = st.nextToken();
      if (first) {
        currentPath = currentPath + tagName;
        first = false;
      }
      else
        currentPath = currentPath + "/" + tagName;

      String itemNamens = 
          getNsUrlSegment(getFullyQualifiedPropertyName(tagName, nsDefns, extensionNSMap, 
                                                        propertyNode));
      // A name whose prefix does not resolve comes back unqualified. Its namespace then defaults
      // to the feature type's namespace.
      if (itemNamens == null)
        itemNamens = getNsUrlSegment(typeName);
      String itemName = 
          getNameSegment(getFullyQualifiedPropertyName(tagName, nsDefns, extensionNSMap, 
                                                       propertyNode));

      // skip the leading segment naming the feature type itself
      if (isTagMatched == false) {
        String typeNameSegment = getNameSegment(typeName);
        String typeNameNs = getNsUrlSegment(typeName);
        // Compared by local name only. The namespace is checked below only when the segment has a
        // prefix and another non-default alias is bound to the type's namespace. In that case the
        // segment's prefix must resolve in the node's scope, or Cache-1001 is thrown. A path that
        // does not start with the type name is read as a property from its first segment.
        if((trimNS(tagName).equals(typeNameSegment))){
            if(tagName.indexOf(":") > -1){
              String prefix = tagName.substring(0,tagName.indexOf(":"));
              if(nsDefns!=null){
                for(int i=0;i< nsDefns.size();i++){
                  String[] defn = (String[])nsDefns.get(i);
                  if(defn[1].equals(typeNameNs) && !defn[0].equals("xmlns") && !defn[0].equals(prefix)){
                    String namespace = WFSProcessor.resolveNSValue(extensionNSMap,propertyNode,"xmlns:"+prefix);
                    if(namespace ==null)
                      throwCacheException("Cache-1001", null);
                      
                  }
                }
              }
            }
          
          // The continue skips the isFirstTag reset at the end of the loop, so the segment after
          // the feature type name is still handled as the first property segment. Once matched, a
          // later segment with the same name is read as a property.
          isTagMatched = true;
          continue;
        }
      }

      // count is 1 for the first property segment and grows by one per later segment. An attribute
      // at count 2 belongs to the top-level property; a deeper one belongs to the enclosing
      // complex type.
      if (isFirstTag) {
        logger.finest("First Path Segment: " + tagName);
        count = 1;
        // An attribute on the first segment maps to a column of the feature type itself and must
        // end the path, otherwise Cache-1001.
        if (isAttribute(tagName)) {
          attrName = tagName.substring(1);
          ArrayList attrs = 
            (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < attrs.size(); i++) {

            Hashtable attrValue = (Hashtable)attrs.get(i);
            String srcAttrName = 
              (String)attrValue.get(CacheConstants.ATTRNAME);

           
            if (srcAttrName.equals(attrName)) {
              String colName = 
                (String)attrValue.get(CacheConstants.COLUMNNAME);
              suffix.append("." + colName);
              if (st.hasMoreTokens())
                throwCacheException("Cache-1001", null);
            }
       
          }

        }
        else {
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + itemName);
          logger.finest("itemNameNs : " + itemNamens);
          ArrayList fTags =
            (ArrayList)getFeatureTypeTags().get(typeName);
          for (int i = 0; i < fTags.size(); i++) {
            Hashtable fTag = (Hashtable)fTags.get(i);
            String attrName2 = 
              (String)fTag.get(CacheConstants.ATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.ATTRNAMENSURL);

            logger.finest("attrName : " + attrName2);
            logger.finest("attrNameNs : " + attrName2Ns);
            if((attrName2.equals(itemName) && attrName2Ns.equals(itemNamens))){ // better to use equalIgnore case, as xml-xpath sensitive. but in database and wfs, not
              // The loop does not stop at a match, so a later matching tag overrides an earlier
              // one.
              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.ATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.ATTRTYPENSURL);
              lastColumnType = 
                  (String) fTag.get(CacheConstants.COLUMN_DATA_TYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.ATTRNAMENSURL);
              String colName = 
                (String) fTag.get(CacheConstants.COLUMNNAME);
              suffix.append("." + colName);
              // Only column types containing ".XMLTYPE", in any case, switch to updateXML. Other
              // types keep descending through columns.
              if (lastColumnType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                CacheItem cacheItemForType = 
                  new CacheItem();
                cacheItemForType.setType(java.sql.Types.VARCHAR);
                // Built from the whole path and the segments read so far. "/text()" addresses the
                // text node of the element.
                String typeStr = 
                  getSuffix(propertyPath, currentPath);
                typeStr += "/text()";
                
                cacheItemForType.setContent(typeStr);
                items.add(cacheItemForType);
                CacheItem cacheItemForPath = new CacheItem();
                cacheItemForPath.setType(java.sql.Types.VARCHAR);
                cacheItemForPath.setContent(getPathNS(namespaces));
                itemsPaths.add(cacheItemForPath);
                if (updateNode != null) {
                  // For an XMLTYPE column with suffix "t.C1" this gives "t.C1 =  updateXML(t.C1,
                  // ?, ?, ?) ". The three placeholders line up with the XPath, new value and
                  // namespace arguments of Oracle updateXML. items has just received the XPath and
                  // itemsPaths the namespace string, so both lists grow in step.
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, ?, ?) ");
                }else{ // no Value node
                  // Without a Value node the new value is the SQL literal null, which leaves only
                  // two placeholders.
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, null, ?) ");
                }

                // Returns at once because the remaining path segments are already inside the XPath
                // string, so they are not mapped to columns.
                return suffix.toString();
              }
              logger.finest("lastTagTypeNs : " + lastTagTypeNs);
              logger.finest("lastTagType : " + lastTagType);
            }
              
          }
        }

      }
      else {
        count++;

        if (isAttribute(tagName)) {

          if (count == 2) {
            // if simple, do simple handle
            if (isSimple(lastColumnType)) {
              attrName = tagName.substring(1);
              // The key is the feature type + FIELD_SEP + the property's namespace + NS_SEP + the
              // property name.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeTagAttrs()
                .get(typeName+CacheConstants.FIELD_SEP+lastAttrNameNs+CacheConstants.NS_SEP+lastAttrName);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.ATTRNAME);

               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.COLUMNNAME);
                  
                  //change ".name" to "."+colName;
                  suffix = suffix.delete(suffix.toString().indexOf("."), suffix.length());
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
            else {
              attrName = tagName.substring(1);
              // The key is the property's type namespace + NS_SEP + type name, followed by a
              // trailing FIELD_SEP.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType+CacheConstants.FIELD_SEP);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);

                String colName = "";
                if (srcAttrName.equals(attrName)) {
                  
                  colName = 
                      (String) attrValue.get(CacheConstants.DB_ATTRNAME);
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
          }

          else {
            if (isSimple(lastColumnType)) {
              attrName = tagName.substring(1);
              // The key joins the enclosing type with the last element's qualified name. This way
              // a simple element's attributes are looked up per owning type.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(prevTagTypeNs+CacheConstants.NS_SEP+prevTagType+CacheConstants.FIELD_SEP+lastAttrNameNs+CacheConstants.NS_SEP+lastAttrName);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);
               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.DB_ATTRNAME);
                  
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }else {   //complex attribute
              attrName = tagName.substring(1);
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(lastTagTypeNs+CacheConstants.NS_SEP+        lastTagType+CacheConstants.FIELD_SEP);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);
               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.DB_ATTRNAME);
                  
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
          }

        }

        else if (isCollectionRef(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType)) {
          // The suffix is wrapped as "<package>.getItem(<suffix>,<index>)", for example
          // "P.getItem(t.C1,2)". Only the first entry of the collection type's tag list is
          // compared. When its name does not match, suffix and the last-type state stay unchanged.
          int index = getCollectionIndex(tagName);
          Hashtable fTag = 
            (Hashtable)getFeatureTypeComplexTags(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType).get(0);
            String attrName2 = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName2.equals(itemName) && attrName2Ns.equals(itemNamens)){

              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String colType = 
                (String) fTag.get(CacheConstants.DBARRTYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              String colName = 
                (String) fTag.get(CacheConstants.DB_ATTRNAME);
              // The package lookup key is the array type with dots turned into underscores, so
              // "S.ARR" becomes "S_ARR". wfsCollectionTypePackageMap must hold keys in that form.
              lastColumnType = colType.replace('.', '_');

              // wrap the current column in the collection package's getItem call
              String packageStr = 
                (String) wfsCollectionTypePackageMap.get(lastColumnType);
              suffix = 
                  new StringBuffer(packageStr + ".getItem(" + suffix.toString() + "," + 
                                   index + ")");
            }
        }
        else {
          ArrayList fTags =
            getFeatureTypeComplexTags(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType);
          logger.finest(lastTagTypeNs+" : "+lastTagType);
          for (int i = 0; i < fTags.size(); i++) {
            Hashtable fTag = 
              (Hashtable)fTags.get(i);
            String attrName2 = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName2.equals(itemName) && attrName2Ns.equals(itemNamens)){
              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              lastColumnType = 
                  (String) fTag.get(CacheConstants.DB_ATTRTYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              String colName = 
                (String) fTag.get(CacheConstants.DB_ATTRNAME);
              suffix.append("." + colName);

              if (lastColumnType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                CacheItem cacheItemForType = 
                  new CacheItem();
                cacheItemForType.setType(java.sql.Types.VARCHAR);
                String typeStr = 
                  getSuffix(propertyPath, currentPath);
                typeStr += "/text()";
                cacheItemForType.setContent(typeStr);
                items.add(cacheItemForType);
                CacheItem cacheItemForPath = 
                  new CacheItem();
                cacheItemForPath.setType(java.sql.Types.VARCHAR);
                cacheItemForPath.setContent(getPathNS(namespaces));
                itemsPaths.add(cacheItemForPath);
                
                if (updateNode != null) {
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, ?, ?) ");
                }else{ // no Value node
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, null, ?) ");
                }

                return suffix.toString();
              }


            }

              
          }
          
        }
      }
      isFirstTag = false;
    }
    return suffix.toString();
  }

  void processInsert(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      // processInput reads the request with this manager, then processDB applies it over conn.
      // Insert, update and delete run the same steps, and any WFSException becomes Cache-1003 with
      // the cause kept.
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);

      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }

  void processUpdate(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);
      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }

  void processDelete(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);
      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }
  
  public ArrayList getViewTables(String fTypeName) {
    // fTypeName must be present in featureTypeTable. An unknown name leaves infoTable null, and
    // the next get throws NullPointerException.
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    return (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
  }  
  
  public ArrayList getViewTableKeys(String fTypeName, String viewName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    ArrayList mTableViewVals = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
    ArrayList mTableViewPKeys = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWPKEYVAL);
    // The name list and the key list are parallel: the key entry at i belongs to name i. Returns
    // null when the name is absent.
    for (int i = 0; i < mTableViewVals.size(); i++) {
      String tableview = (String)mTableViewVals.get(i);
      if (tableview.equals(viewName)) {
        return (ArrayList)mTableViewPKeys.get(i);
      }
    }
    return null;
  }
  public ArrayList getTableKeys(String fTypeName, String tableName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    ArrayList mTableViewVals = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
    ArrayList mTablePKeys = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEPKEYVAL);
    // Same search as getViewTableKeys, but the result comes from the table key list.
    for (int i = 0; i < mTableViewVals.size(); i++) {
      String table = (String)mTableViewVals.get(i);
      if (table.equals(tableName)) {
        return (ArrayList)mTablePKeys.get(i);
      }
    }
    return null;
  }
  
  public boolean isMTableViewFeatureType(String fTypeName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    String isMTableViewFTStr = 
      (String)infoTable.get(CacheConstants.MTABLEVIEW);
    // Only the exact string "Y" counts. A missing value or any other value gives false.
    if (isMTableViewFTStr != null && isMTableViewFTStr.equals("Y"))
      return true;
    else
      return false;
  }
  
  boolean isPropertyNode(Node node){
    if(node == null)
      return false;
    // Nodes created without namespace support have no namespace URI or local name, so they never
    // match.
    if(node.getNamespaceURI() == null)
      return false;
    if(node.getLocalName() == null)
      return false;
    logger.finest("*******************"+node.getLocalName());
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
      return true;
    return false;
  }
  
  boolean isLiteralNode(Node node){
    if(node == null)
      return false;
    if(node.getNamespaceURI() == null)
      return false;
    if(node.getLocalName() == null)
      return false;
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.LITERAL_TAG))
      return true;
    return false;    
  }

}
