package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that rewrite WFS property paths into type-qualified XPaths and emit xsd:attribute
 * declarations from cached feature-type metadata.
 */
public class WFSProcessor {
  static Logger logger = Logger.getLogger(WFSProcessor.class.getName());

  /**
   * Rewrites every ogc:PropertyName text under currNode in place so that it starts with the
   * feature type. For document-based types it also records index info and the index-view join on
   * tagObj.
   */
  static void transformFilterProperties(String tag, Object tagObj,
      WFSRequest req, Node currNode, ArrayList namespaceDefs, String typeName)
      throws XSLException  {
    // get the namespace from the name
    String typeNs = CacheManager.getNsUrlSegment(typeName);
    String typeOnly = req.getCacheManager().getNameSegment(typeName);

    ArrayList list = req.getNSList();
    String nsAlias = null;

    // index column names and types of the feature type
    ArrayList xtIdx = new ArrayList();
    ArrayList idxColNames;
    ArrayList idxColTypes;

    String type = typeName;
    logger.finest("type : " + type);

    boolean hasXmlTIdx = loadXtIdxInfo(req.getCacheManager(), type, xtIdx); 
    // tag picks the cast, so tagObj must be the class that matches tag. With any other tag the
    // index info is not recorded.
    if(tag.equals(WFSConstants.QUERY_TAG)) {
      ((Query)tagObj).setIndexInfo(xtIdx);
    }
    if(tag.equals(WFSConstants.LOCK_TAG)) {
      ((Lock)tagObj).setIndexInfo(xtIdx);
    }
    if(tag.equals(WFSConstants.UPDATE_TAG)) {
      ((UpdateRequest)tagObj).setIndexInfo(xtIdx);
   }
   if(tag.equals(WFSConstants.DELETE_TAG)) {
      ((DeleteRequest)tagObj).setIndexInfo(xtIdx);
   }
                                             

    // Index 0 and 1 are always present: loadXtIdxInfo appends the column-name list and then the
    // column-type list before returning, even when no index exists.
    idxColNames = (ArrayList)xtIdx.get(0);
    idxColTypes = (ArrayList)xtIdx.get(1);


    // Only prefixed declarations count: the colon must not be first, so a default "xmlns" entry is
    // skipped. If several prefixes map to typeNs, the last one in the list wins; "xmlns:app" gives
    // "app:".
    for (int i=0; i<namespaceDefs.size(); i++) {
      String[] ns = (String[])namespaceDefs.get(i);
      // match a prefixed namespace definition with the namespace of the typeName
      if (ns[1].equals(typeNs)) {
        if (ns[0].indexOf(":") > 0) {
          nsAlias = ns[0].substring(ns[0].indexOf(":")+1) + ":";
        }
      }
    }

    XMLElement coreRoot = (XMLElement)
        (currNode.getOwnerDocument().getDocumentElement());

    // Detached element that only declares the ogc prefix for the XPath below. The request's own
    // prefixes play no part in resolving ogc:PropertyName.
    XMLElement doc =
      (XMLElement)(((new XMLDocument()).createElement("wfsNSResolve")));
    doc.setAttributeNS(
        "http://www.w3.org/2000/xmlns/","xmlns:ogc", CacheConstants.OGC_URL);

    // find all the propertyName elements in the tree
    NodeList propNames = ((XMLElement)currNode).
      selectNodes(".//ogc:PropertyName/text()", doc);

    if (propNames != null) {

    for (int i = 0; i < propNames.getLength(); i++) {

      Node propNameNode = propNames.item(i);

      // trim namespace white spaces
      if(propNameNode.getNodeValue() != null) {
        // Trimmed before the prefix checks so surrounding whitespace does not end up in the first
        // path step or in the index lookup.
        propNameNode.setNodeValue(propNameNode.getNodeValue().trim());
      }


      // namespace defs held in the scoped namespace list of the request
      if (nsAlias == null && typeNs != null && !typeNs.equals(WFSConstants.NULL)) {
        nsAlias = resolveNSContentValue(req.getScopedNSList(), propNameNode, typeNs);
        if (nsAlias != null) {
          // Strips the six characters of "xmlns:", so "xmlns:app" becomes "app:".
          if (nsAlias.indexOf("xmlns:") > -1) {
            nsAlias = nsAlias.substring(6) + ":";
          }
          else nsAlias = nsAlias + ":";
        }
      }

      if (nsAlias == null) {
        if (typeNs == null || typeNs.equals(WFSConstants.NULL)) {
          if (!hasTypePrefix(propNameNode.getNodeValue(), 
             typeOnly)) {
            // Unqualified type: "NAME" with typeOnly "ROADS" becomes "/ROADS/NAME". The tokenizer
            // in hasTypePrefix ignores the leading slash, so an already rewritten path is not
            // prefixed twice.
            propNameNode.setNodeValue("/" + typeOnly + "/" + propNameNode.getNodeValue());
          }
            
          // Spatial collection handling applies only to document-based feature types.
          if(req.getCacheManager().isDocBasedFeatureType(typeName))
          {
          if(isSpatialProperty(propNameNode) && 
              isSpatialCollectionProperty(
                    propNameNode,
                    req.getCacheManager(),
                    namespaceDefs,
                    req.getScopedNSList(),typeName)) 
          {
        	  processSpatialCollectionProperty(
        			  propNameNode,req,tag,tagObj,namespaceDefs,typeName);
          }
          }
          // Start change for spatial index or xmlt index
    	  if(req.getCacheManager().isDocBasedFeatureType(typeName))
    	  {
    		  if(hasXmlTIdx) {
    			  // The path is expanded to full namespace form before it is compared with the
    			  // index column names. An exact match flags the request object to join the index
    			  // view.
    			  String searchString = expandNSPath(propNameNode.getNodeValue(),"",
    				  list,req.getCacheManager(),req.getScopedNSList(),
    				  propNameNode.getParentNode());
            logger.finest("expandedPath *********************************************** : " + searchString);
    			printArray(idxColNames);
    			  if(idxColNames.contains(searchString)) {
            if(tag.equals(WFSConstants.QUERY_TAG)) {
              ((Query)tagObj).setIndexViewJoin(true);
            }
            if(tag.equals(WFSConstants.LOCK_TAG)) {
              ((Lock)tagObj).setIndexViewJoin(true);
            }
  		    	if(tag.equals(WFSConstants.UPDATE_TAG)) {
              ((UpdateRequest)tagObj).setIndexViewJoin(true);
            }
            if(tag.equals(WFSConstants.DELETE_TAG)) {
              ((DeleteRequest)tagObj).setIndexViewJoin(true);
            }
            }
    		  }  
    	  }
    	  // End change for spatial index or xmlt idx
        }
      } // namespace alias defined; prefix the property with the aliased type name
      else {

        if (!hasTypePrefix(propNameNode.getNodeValue(), 
            nsAlias + typeOnly, typeNs, typeOnly,
            req.getScopedNSList(), propNameNode.getParentNode()) ) {
          // The qualified form has no leading slash: "NAME" becomes "app:ROADS/NAME".
          propNameNode.setNodeValue(nsAlias + typeOnly + "/" +
                           propNameNode.getNodeValue());
        }

          if(req.getCacheManager().isDocBasedFeatureType(typeName))
          {
          if(isSpatialProperty(propNameNode) && 
              isSpatialCollectionProperty(
                      propNameNode,
                    req.getCacheManager(),
                    namespaceDefs,
                    req.getScopedNSList(),typeName)) 
          {
        	  processSpatialCollectionProperty(
        			  propNameNode,req,tag,tagObj,namespaceDefs,typeName);
          }
          }

       // Start change for spatial index or xmlt index
  	  if(req.getCacheManager().isDocBasedFeatureType(typeName))
  	  {
  		  if(hasXmlTIdx) {
  			  String searchString = expandNSPath(propNameNode.getNodeValue(),
  				  "",list,req.getCacheManager(),
  				  req.getScopedNSList(),propNameNode.getParentNode());
          logger.finest("expandedPath *********************************************** : " + searchString);
          printArray(idxColNames);
  			  if(idxColNames.contains(searchString)) {
          if(tag.equals(WFSConstants.QUERY_TAG)) {
            ((Query)tagObj).setIndexViewJoin(true);
          }
          if(tag.equals(WFSConstants.LOCK_TAG)) {
            ((Lock)tagObj).setIndexViewJoin(true);
          }
		      if(tag.equals(WFSConstants.UPDATE_TAG)) {
            ((UpdateRequest)tagObj).setIndexViewJoin(true);
          }
          if(tag.equals(WFSConstants.DELETE_TAG)) {
            ((DeleteRequest)tagObj).setIndexViewJoin(true);
          }
          }
  		  }  
  	  }
  	  // End change for spatial index or xmlt idx
       
       
      }

      }
    }

  }

/**
 * Rewrites the property path in the Update's first non-whitespace child in place. It first appends
 * the gml geometry element for geometry columns, then prefixes the aliased type, or "/" plus
 * typeName when the type has no namespace.
 */
static void transformUpdateSetNode(Node updateNode, String typeNs, String typeName, WFSRequest request) {

  String childNs2Use = null;

  Node cnode = getFirstNonWSChildNode(updateNode);
  request.getRootAttrs();

  if (childNs2Use == null && typeNs != null && 
      !typeNs.equals(WFSConstants.NULL)) {
    childNs2Use = resolveNSContentValue(request.getScopedNSList(), cnode, typeNs);
    if (childNs2Use != null) {
      if (childNs2Use.indexOf("xmlns:") > -1) {
        childNs2Use = childNs2Use.substring(6) + ":";
      }
      else childNs2Use += ":";
    }
  }

  if(cnode.getNodeValue() != null)
      cnode.setNodeValue(cnode.getNodeValue().trim());

  logger.finest("nameNode.getNodeValue() : " + cnode.getNodeValue());

  String localName;
  // For Geometric type - the update path is extended by the geometry element name
  ArrayList typeTags = (ArrayList)request.getCacheManager().getFeatureTypeTags().get(typeNs +
          CacheConstants.NS_SEP + typeName);

    if(cnode.getNodeValue() != null && typeTags != null) {
        // Keeps only the last step, e.g. "app:GEOM[1]" from "app:ROADS/app:GEOM[1]". An empty or
        // all-slash value leaves lastItem null and localName "".
        StringTokenizer glue = new StringTokenizer(cnode.getNodeValue(), "/");
        String lastItem = null;
        
        while(glue.hasMoreTokens()) {
          lastItem = glue.nextToken();
        }

        String geometryType = null;
        String prefix = null;
        localName = "";
            
        if(lastItem != null) {
          if (lastItem.indexOf(":") < 0) {
            prefix = WFSConstants.NULL;
            // it is just an attribute with one string of element name
            // such as ABC or ABC[X=1]
            localName = lastItem;
            
            // if the last item has condition -[X1=1]
            // get ABC only out of ABC[X2]
            if(localName.indexOf("[") > -1) {
              localName = localName.substring(0, localName.indexOf("["));
            }
            
          } else {
            // like ns1:ABC or ns1:ABC[X=1]
            prefix = lastItem.substring(0, lastItem.indexOf(":"));
            localName = lastItem.substring(lastItem.indexOf(":") + 1);
            if(localName.indexOf("[") > -1) {
              localName = localName.substring(0, localName.indexOf("["));
            }
            
          }
       }
      
       if(localName != null) {        	
      for(int i=0; i<typeTags.size(); i++)
      {
     	Hashtable tags = (Hashtable)typeTags.get(i);
     	String tagName = (String)tags.get(CacheConstants.ATTRNAME);
     	String tagNsUrl = (String)tags.get(CacheConstants.ATTRNAMENSURL);
     	// Matches by local name and the feature type's namespace. Every tag entry must carry
     	// ATTRNAME and ATTRNAMENSURL, or this throws.
     	if(tagName.equals(localName) && tagNsUrl.equals(typeNs)) {
     		String cTagValue = (String)tags.get(CacheConstants.ATTRTYPE);
     		String cTagNsUrl = (String)tags.get(CacheConstants.ATTRTYPENSURL);
     		String cTagColumnType = (String)tags.get(CacheConstants.COLUMN_DATA_TYPE);
     		String cTagName = tagName;
     		String cTagNs = (String)tags.get(CacheConstants.ATTRNAMENSURL);     		
     		String cTagColumnName = (String)tags.get(CacheConstants.COLUMNNAME);
     		// Only geometry columns extend the path. Type "PointPropertyType" gives geometryType
     		// "Point", so "app:GEOM" becomes "app:GEOM/gml:Point". Nothing is added when the last
     		// step already names that geometry.
     		if(cTagColumnType.toUpperCase().indexOf(".SDO_GEOMETRY") > -1) {
    		    // geometry column found: append the geometry element name
    			if(cTagValue.toUpperCase().indexOf("PROPERTYTYPE") > -1) {
    				// geometry type <geometry>PropertyType = <geometry>Type
    			    geometryType = cTagValue.substring(0, cTagValue.
    			    		toUpperCase().indexOf("PROPERTYTYPE"));
    			    logger.finest("geometryType with PROPERTYTYPE: " + geometryType);
    			    if(!localName.equalsIgnoreCase(geometryType)) {
    			      cnode.setNodeValue(cnode.getNodeValue() 
				                + "/" + 
				                "gml:" + 
				                geometryType);
    			    }
    			 } else if (cTagValue.toUpperCase().
    			   indexOf("MEMBERTYPE") > -1) {
    				 // Same for member types: "PointMemberType" also gives "Point".
    				 geometryType = cTagValue.substring(0, cTagValue.
    		    		toUpperCase().indexOf("MEMBERTYPE"));
    				 logger.finest("geometryType with MEMBERTYPE: " + geometryType);
    				 if(!localName.equalsIgnoreCase(geometryType)) {
     			      cnode.setNodeValue(cnode.getNodeValue() 
 				                + "/" + 
 				                "gml:" + 
 				                geometryType);
     			    }
      	  } // eof oracle geometric type 
     		} // eof found items matching local name
     	 }
    }
      
    }
    
   }    
        
        // Runs after the geometry step is appended, so the type prefix goes in front of the
        // extended path. Unlike transformFilterProperties, the full typeName is used here.
        if(childNs2Use!=null) {
          if (!hasTypePrefix(cnode.getNodeValue(), 
                childNs2Use + typeName, typeNs, typeName, request.getScopedNSList(), cnode.getParentNode())) {
                cnode.setNodeValue(childNs2Use + typeName
                + "/" + cnode.getNodeValue());
          }
        }
        else if (typeNs == null || typeNs.equals(WFSConstants.NULL)) {
          if (!hasTypePrefix(cnode.getNodeValue(), typeName)) {
            cnode.setNodeValue("/" + typeName
                         + "/" + cnode.getNodeValue());
          }
        }
          
}

  /**
   * Appends exactly two lists to xtIdx, names first and types second, whether or not the index
   * exists; only the return value says whether it was created. Both reads happen under the
   * metadata reader lock, which is released in finally even if a lookup throws.
   */
  static boolean loadXtIdxInfo(CacheManager cm, String typeName,ArrayList xtIdx) {
    ArrayList arrColName;
    ArrayList arrColType;
    boolean b = false;
    cm.readerMDLock();
    try {
      b = cm.getFeatureTypeIsIndexCreated(typeName);
      if(b) {
        logger.finest(typeName +" is found");
      } else {
        logger.finest(typeName +" is not found");
      }
 
      arrColName = cm.copyList(cm.getFeatureTypeIndexInfo(typeName)); 
      arrColType = cm.copyList(cm.getFeatureTypeIndexTypeInfo(typeName));
 
      xtIdx.add(arrColName);
      xtIdx.add(arrColType);
  
    } finally {
      cm.readerMDUnLock();
    }
    return b;
  }

  /**
   * A scoped declaration takes priority over namespaceDefs, and among namespaceDefs the first
   * prefixed match wins. The scoped value is expected to begin with "xmlns:", which is cut off
   * unconditionally.
   */
  static String getAliasInfo(ArrayList namespaceDefs, String typeNs, Hashtable scopedList, Node currNode) {
      String nsAlias = null;
      // check if the prefix is scoped

      nsAlias = resolveNSContentValue(scopedList, currNode, typeNs);
      if (nsAlias != null) {
         return (nsAlias.substring("xmlns:".length())+":");
      }

      for (int i=0; i<namespaceDefs.size(); i++) {
          String[] ns = (String[])namespaceDefs.get(i);

          // match a prefixed namespace definition with the namespace of the typeName
          if (ns[1].equals(typeNs)) {
            if (ns[0].indexOf(":") > 0) {
              return (ns[0].substring(ns[0].indexOf(":")+1) + ":");
            }
          }
      }
      return null;
  }

   /**
    * StringTokenizer skips empty tokens, so "/A/B" gives "A"; "" or "/" gives null.
    */
   static String getFirstItem(String xpath) {
     StringTokenizer glue = new StringTokenizer(xpath, "/");

     if(glue.hasMoreTokens()) {
           return glue.nextToken();
     }
     return null;
   }

  /**
   * Compares the first step literally, without namespace resolution.
   */
  static boolean hasTypePrefix(String xpath, String prefix) {
       // just check to see if the first fragment of xpath is equal to the prefix

       String firstElement = getFirstItem(xpath);
       if (firstElement == null) return false;

       if (prefix == null) return false;

       // should probably think about the namespace def as well, but this is a short cut
       if (firstElement.equals(prefix)) return true;
       else return false;
  }


   /**
    * Precondition: xpath needs at least one step that is not just slashes, because firstElement is
    * used without a null check. A match by namespace URL and local type name returns true. The
    * literal prefix test is reached only when the first step's prefix resolves to some namespace.
    */
   static boolean hasTypePrefix(String xpath, String prefix, String nsUrl, String type, Hashtable scopedList, Node currNode) {
       // check the namespace and type of the first fragment, else whether xpath starts with the prefix

       String firstElement = getFirstItem(xpath);
       String firstElemPrefix = null;
       String firstElemType = null;


       // parse out the namespace prefix
       firstElemPrefix =  (firstElement.indexOf(":") >= 0 )? 
                    firstElement.substring(0, firstElement.indexOf(":")) : null;
       firstElemType =  (firstElement.indexOf(":") >= 0 )? 
                    firstElement.substring(firstElement.indexOf(":")+1) : firstElement.substring(0, firstElement.length());

       logger.finest("prefix: " + prefix);
       logger.finest("firstElemPrefix: " + firstElemPrefix);
       logger.finest("firstElemType: " + firstElemType);


       // do lookup on firstElemPrefix to get the NS
       String firstElemNS = resolveNSValue(scopedList, currNode, "xmlns:" + firstElemPrefix);

       logger.finest("firstElemNS : " + firstElemNS);
       logger.finest("firstElemType : " + firstElemType);

       if (((firstElemNS == null)) || (firstElemType == null) ) {
           return false;
       }
       if (firstElemNS.equals(nsUrl) && firstElemType.equals(type) ) {
           return true;
       } else if (xpath != null && prefix != null) {
           // Plain string test, e.g. "app:ROADS/NAME" starts with "app:ROADS".
           boolean b = xpath.indexOf(prefix)==0;

           return b;
       } else {
       	   return false;
       }
  }

  /**
   * True only when the namespace segment of typeName equals GML_URL; a name without a namespace
   * segment gives false.
   */
  static boolean isNSGML(String typeName, CacheManager cm)
  {
	  String typeNs = CacheManager.getNsUrlSegment(typeName);
	  if(typeNs == null) 
		  return false;
	  if((typeNs.equals(CacheConstants.GML_URL)))
	    return true;
	    else
	    return false;
  }

  static void generateFeatureTypeTagAttributeInfo(
		  String typeNs,
		  String typeName,
		  String tagName,
		  String tagNs,
		  XMLElement element,
		  Hashtable nsTable,
		  CacheManager cm
  )
  {
	  XMLElement comTypeElementNode;
	  XMLDocument rootDoc = (XMLDocument)(element.getOwnerDocument());  
	  // Key layout: typeNs, NS_SEP, typeName, FIELD_SEP, tagName, NS_SEP, tagNs.
	  ArrayList tagALAttrs = (ArrayList) cm.getFeatureTypeTagAttrs().get(typeNs +
         CacheConstants.NS_SEP +
         typeName +
         CacheConstants.FIELD_SEP +
         tagName +
         CacheConstants.NS_SEP +
         tagNs);  
      if (tagALAttrs != null) {
    String tagAttrName;
    String tagAttrType;
    String tagAttrTypeNsUrl;
    String nsAlias;

    for(int j=0; j<tagALAttrs.size(); j++) {
      Hashtable tagAttrs = (Hashtable)tagALAttrs.get(j);
      tagAttrName = (String)tagAttrs.get(CacheConstants.ATTRNAME);
      tagAttrType = (String)tagAttrs.get(CacheConstants.ATTRTYPE);
      tagAttrTypeNsUrl = (String)tagAttrs.get(CacheConstants.ATTRTYPENSURL);

      nsAlias = WFSUtil.getNSAlias(tagAttrTypeNsUrl, nsTable);
      // An attribute type whose namespace is not yet in nsTable gets a fresh "nsN" alias. It is
      // registered so setRootAttrs declares it later.
      if(nsAlias == null) {
          nsAlias = generateAlias(nsTable);
          nsTable.put(nsAlias, 
          (String)tagAttrs.get(CacheConstants.ATTRTYPENSURL));
        }

      comTypeElementNode = (XMLElement)rootDoc.createElementNS(
                           "http://www.w3.org/2001/XMLSchema", "xsd:attribute");
      comTypeElementNode.setAttribute("name", tagAttrName);
      if(nsAlias != null)
        comTypeElementNode.setAttribute("type",  nsAlias+":"+tagAttrType);
      else
        comTypeElementNode.setAttribute("type",  tagAttrType);
      element.appendChild(comTypeElementNode);
    }

  } 
  }
  static void generateComplexTypeAttributeInfo(
		  String typeNs,
		  String typeName,		  
		  XMLElement element,
		  Hashtable nsTable,
		  CacheManager cm
  )
  {
	  XMLElement comTypeElementNode;
	  XMLDocument rootDoc = (XMLDocument)(element.getOwnerDocument());  
	  // The key ends after FIELD_SEP with no tag part, selecting attributes of the type itself.
	  ArrayList typeALAttrs = (ArrayList) cm.getFeatureTypeComplexTagAttrs().get(
		typeNs +
        CacheConstants.NS_SEP +
        typeName +
        CacheConstants.FIELD_SEP);
      if (typeALAttrs != null) {
    String typeAttrName;
    String typeAttrType;
    String typeAttrTypeNsUrl;
    String nsAlias;

    for(int j=0; j<typeALAttrs.size(); j++) {
      Hashtable typeAttrs = (Hashtable)typeALAttrs.get(j);
      typeAttrName = (String)typeAttrs.get(CacheConstants.
          XML_TYPEATTRNAME);
      typeAttrType = (String)typeAttrs.get(CacheConstants.
          XML_TYPEATTRTYPE);
      typeAttrTypeNsUrl = (String)typeAttrs.get(CacheConstants.
          XML_TYPEATTRTYPENSURL);

      nsAlias = WFSUtil.getNSAlias(typeAttrTypeNsUrl, nsTable);
      if(nsAlias == null) {
          nsAlias = generateAlias(nsTable);
          nsTable.put(nsAlias, 
          (String)typeAttrs.get(CacheConstants.ATTRTYPENSURL));
        }

      comTypeElementNode = (XMLElement)rootDoc.createElementNS(
                           "http://www.w3.org/2001/XMLSchema", "xsd:attribute");
      comTypeElementNode.setAttribute("name", typeAttrName);
      if(nsAlias != null)
        comTypeElementNode.setAttribute("type",  nsAlias+":"+typeAttrType);
      else
        comTypeElementNode.setAttribute("type",  typeAttrType);
      element.appendChild(comTypeElementNode);
    }

  } 
  }
  
  static void generateComplexTypeTagAttributeInfo(
		  String typeNs,
		  String typeName,
		  String tagName,
		  String tagNs,
		  XMLElement element,
		  Hashtable nsTable,
		  CacheManager cm
  )
  {
	  XMLElement comTypeElementNode;
	  XMLDocument rootDoc = (XMLDocument)(element.getOwnerDocument());  
	  ArrayList tagALAttrs = (ArrayList) cm.getFeatureTypeComplexTagAttrs().get(typeNs +
         CacheConstants.NS_SEP +
         typeName +
         CacheConstants.FIELD_SEP +
         tagName +
         CacheConstants.NS_SEP +
         tagNs);  
      if (tagALAttrs != null) {
    String tagAttrName;
    String tagAttrType;
    String tagAttrTypeNsUrl;
    String nsAlias;

    for(int j=0; j<tagALAttrs.size(); j++) {
      Hashtable tagAttrs = (Hashtable)tagALAttrs.get(j);
      tagAttrName = (String)tagAttrs.get(CacheConstants.
          XML_TYPEATTRNAME);
      tagAttrType = (String)tagAttrs.get(CacheConstants.
          XML_TYPEATTRTYPE);
      tagAttrTypeNsUrl = (String)tagAttrs.get(CacheConstants.
          XML_TYPEATTRTYPENSURL);

      nsAlias = WFSUtil.getNSAlias(tagAttrTypeNsUrl, nsTable);
      if(nsAlias == null) {
          nsAlias = generateAlias(nsTable);
          nsTable.put(nsAlias, 
          (String)tagAttrs.get(CacheConstants.ATTRTYPENSURL));
        }

      comTypeElementNode = (XMLElement)rootDoc.createElementNS(
                           "http://www.w3.org/2001/XMLSchema", "xsd:attribute");
      comTypeElementNode.setAttribute("name", tagAttrName);
      if(nsAlias != null)
        comTypeElementNode.setAttribute("type",  nsAlias+":"+tagAttrType);
      else
        comTypeElementNode.setAttribute("type",  tagAttrType);
      element.appendChild(comTypeElementNode);
    }

  } 
  }
  
  /**
   * Only the first complex tag is consulted. It counts as a collection only when ISARRAYTYPE is
   * exactly "Y".
   */
  static boolean isCollectionType(String typeName,
		                          CacheManager cm) {
	  ArrayList comTypeInfo = cm.getFeatureTypeComplexTags(typeName);
      if (comTypeInfo != null) {
        if(comTypeInfo.size() > 0) {
          Hashtable comTypeInfoHash = (Hashtable)comTypeInfo.get(0);
          String isArrayType = (String)comTypeInfoHash.get(CacheConstants.ISARRAYTYPE);
          if(isArrayType != null && isArrayType.equals("Y")) {
        	 return true; 
          }
          else {
        	  return false;  
          }
        }
      }
      return false;  
      
  }

//generate alias name 
  static String generateAlias(Hashtable nsTable) {
      String nsAlias = null;
      String nsAliasSegment = "ns";
      int size = nsTable.size();
      nsAlias = nsAliasSegment+size;
      return nsAlias;
  }
  /**
   * Writes nsTable onto root. The schemaLocation entry becomes an xsi attribute, and the "xmlns"
   * key and the XML Schema namespace are skipped. Everything else becomes an xmlns:alias
   * declaration. Hashtable order is unspecified, so attribute order can vary.
   */
  static void setRootAttrs(XMLElement root, Hashtable nsTable) {
	    Enumeration keys;
	    String nsAlias;
	    String nsUrl;

	    keys = nsTable.keys();
	    while(keys.hasMoreElements()) {
	      nsAlias  = (String)keys.nextElement();
	      nsUrl = (String)nsTable.get(nsAlias);
	      logger.finest("nsAlias : " + nsAlias);
	      logger.finest("nsUrl: " + nsUrl);
	      if (nsAlias.equals(WFSConstants.SCHEMALOCATION)) {
	    	  root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
		        		   CacheConstants.XSI+nsAlias,
		        		  nsUrl);  
	    	  continue;
	      }
          if(nsAlias.equals("xmlns") ||
        		nsUrl.equals("http://www.w3.org/2001/XMLSchema")) {
        	  ;
          }
          else {
            root.setAttributeNS(
        	       "http://www.w3.org/2000/xmlns/",
        	       CacheConstants.XMLNS+nsAlias, 
        	       nsUrl);
          }
	      
	    }  
  }

}
