package oracle.spatial.wfs;
import java.util.ArrayList;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSProcessor {
  
  static Logger logger =
    Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
  static boolean debug = false;
  static boolean debugOutput = true;

  static boolean canIgnoreNode(Node node) {

    // Whitespace-only text nodes and comments are skipped. CDATA, elements and non-blank text are
    // kept.
    if ((node.getNodeName().equals("#text") && (node.getNodeValue() == null ||
                                                (node.getNodeValue().trim().equals(""))) ) || node.getNodeType() == Node.COMMENT_NODE )
        return true;
    return false;
  }

  static String getFullyQualifiedTypeName(String ftName, ArrayList ns,
                                          WFSRequest wfsRequest,
      Node ftNode) {

      String returnStr = new String(ftName.trim());
      
      logger.finest("ftName : " + returnStr);

      // An unprefixed name takes the default namespace in scope at ftNode. With none in scope,
      // WFSConstants.NULL stands in as the namespace.
      if (returnStr.indexOf(":") < 0) {

      String fname = resolveNSValue(wfsRequest.getScopedNSList(), ftNode, "xmlns");
      if (fname != null) {
        return fname+CacheConstants.NS_SEP+returnStr ;
      } else {
        return WFSConstants.NULL+CacheConstants.NS_SEP+returnStr ;
      }
      }

      String prefix = returnStr.substring(0, returnStr.indexOf(":"));

    String key =
      resolveNSValue(wfsRequest.getScopedNSList(), ftNode, "xmlns:" + prefix);
    // An unbound prefix leaves the name unchanged, prefix included. A bound prefix yields the
    // namespace, NS_SEP, then the local part, so "app:Road" becomes the app URI followed by NS_SEP
    // and "Road".
    if (key != null) {
      return key + CacheConstants.NS_SEP +
        returnStr.substring(returnStr.indexOf(":") + 1);
    } else {
      return returnStr;
    }
  }

  static String getFullyQualifiedPropertyName(String fName, ArrayList ns,
                                              WFSRequest wfsRequest,
                                              Node ftNode) {
    String ftName = null;

    // Only the first step of a path is qualified and the rest is dropped, so "app:Road/app:name"
    // is resolved as "app:Road".
    if (fName.indexOf("/") < 0) {
      ftName = fName;
    } else {
      ftName = fName.substring(0, fName.indexOf("/"));
    }
    if (ftName.indexOf(":") < 0) {
      
      String nsName =
        resolveNSValue(wfsRequest.getScopedNSList(), ftNode, "xmlns");

      if (nsName != null)
        return nsName + CacheConstants.NS_SEP + ftName  ;
      else {
        return WFSConstants.NULL+CacheConstants.NS_SEP+ftName ;
      }
    }

    String prefix = ftName.substring(0, ftName.indexOf(":"));

    String key = resolveNSValue(wfsRequest.getScopedNSList(), ftNode, "xmlns:" + prefix);


    if (key != null) {
      return key + CacheConstants.NS_SEP +
        ftName.substring(ftName.indexOf(":") + 1);
    } else {
      return ftName  ;
    }
  }

  /**
   * Splits on spaces only. An empty or blank value counts 0 tokens, so it is treated as a list and
   * adds no type name.
   */
  static boolean isSingleType(String s) {
    StringTokenizer st = new StringTokenizer(s, " ");
    int count = 0;
    while (st.hasMoreTokens()) {
      st.nextToken();
      count++;
    }
    if (count == 1)
      return true;
    else
      return false;
  }

  static void populateQueryAttributes(WFSRequest request, Query query,
                                      NamedNodeMap namedNodeMap, ArrayList ns,
                                      Node queryNode) {
    for (int i = 0; i < namedNodeMap.getLength(); i++) {

      Node attr = namedNodeMap.item(i);

      if (attr.getNodeName().equals("handle"))
        query.setHandle(attr.getNodeValue());
      if (attr.getNodeName().equals("typeName")) {

        if (isSingleType(attr.getNodeValue())) {
          String ft = attr.getNodeValue();
          Node parNode = null;
          if (query.getFilter() != null)
            if (query.getFilter().getParentNode() != null)
              parNode = query.getFilter().getParentNode();

          if (query.getFilter() != null) {
            logger.finest("filter is NOT null");
          } else {
            logger.finest("filter is null");
          }

          query.setTypeName(getFullyQualifiedTypeName(ft, ns, request,
                                                      queryNode));
        } else {
          String ft = attr.getNodeValue();
          StringTokenizer st = new StringTokenizer(ft, " ");
          while (st.hasMoreTokens())
            query.addTypeName(getFullyQualifiedTypeName(st.nextToken(),
                ns, request, queryNode));
        }

      }
      if (attr.getNodeName().equals("featureVersion"))
        query.setFeatureVersion(attr.getNodeValue());

      if (attr.getNodeName().equals("srsName")) {
        logger.finest("WFSProcessor.populateQueryAttributes srsName:" + attr.getNodeValue());
        query.setSrsName(attr.getNodeValue());            
      }
    }


  }

  static void populateLockAttributes(WFSRequest request, Lock lock,
                                     NamedNodeMap namedNodeMap, ArrayList ns, Node lockNode) {

    for (int i = 0; i < namedNodeMap.getLength(); i++) {

      Node attr = namedNodeMap.item(i);

      if (attr.getNodeName().equals("handle"))
        lock.setHandle(attr.getNodeValue());
      if (attr.getNodeName().equals("typeName")) {

        if (isSingleType(attr.getNodeValue())) {
          String ft = attr.getNodeValue();
          lock.setTypeName(getFullyQualifiedTypeName(ft, ns, request,
              lockNode));
        } else {
          String ft = attr.getNodeValue();
          StringTokenizer st = new StringTokenizer(ft, " ");
          while (st.hasMoreTokens())
            lock.addTypeName(getFullyQualifiedTypeName(st.nextToken(),
                ns, request, lockNode));
        }

      }

    }


  }

  static void populateLockFeatureAttributes(ArrayList gru,
                                            LockFeatureRequest lockFeatureRequest) {

    // Each entry is a name/value pair. Names match case-sensitively, unknown names are ignored,
    // and a repeated name keeps the last value.
    String[] item;
    for (int i = 0; i < gru.size(); i++) {
      item = (String[])gru.get(i);

      if (item[0].equals("version"))
      {
        lockFeatureRequest.setVersion(item[1]);
      }
      if (item[0].equals("service"))
      {
        lockFeatureRequest.setService(item[1]);
      }
      if (item[0].equals("lockAction"))
      {
        lockFeatureRequest.setLockAction(item[1]);
      }
      if (item[0].equals("expiry"))
      {
        lockFeatureRequest.setExpiry(item[1]);
      }
    }
  }


  static void populateTransactionAttributes(ArrayList gru,
                                            TransactionRequest transactionRequest) {

    // Same pair rules as populateLockFeatureAttributes, with handle and releaseAction in place of
    // lockAction and expiry.
    String[] item;
    for (int i = 0; i < gru.size(); i++) {
      item = (String[])gru.get(i);

      if (item[0].equals("version"))
      {
        transactionRequest.setVersion(item[1]);
      }
      if (item[0].equals("service"))
      {
        transactionRequest.setService(item[1]);
      }
      if (item[0].equals("handle"))
      {
        transactionRequest.setHandle(item[1]);
      }
      if (item[0].equals("releaseAction"))
      {
        transactionRequest.setReleaseAction(item[1]);
      }
    }
  }

  static void populateQuery(Query query, Node queryNode, ArrayList ns,
                            ArrayList namespaces,
                            WFSRequest request) throws XSLException {
    WFSUtil.getWFSAlias(ns);
    WFSUtil.getGMLAlias(ns);
    WFSUtil.getOGCAlias(ns);

    // Attributes are read first so the type names exist before the Filter and SortBy children are
    // transformed against them.
    populateQueryAttributes(request, query, queryNode.getAttributes(), namespaces, queryNode);
    query.setQueryNode(queryNode);

    logger.finest("After populate query attributes");

    NodeList query_nl = queryNode.getChildNodes();

    for (int j = 0; j < query_nl.getLength(); j++) {
      if (!canIgnoreNode(query_nl.item(j))) {
        Node node = query_nl.item(j);

        logger.finest("Query Child Node name: " + node.getNodeName());

        if ( (node.getNamespaceURI().equals(CacheConstants.OGC_URL) || node.getNamespaceURI().equals(CacheConstants.WFS_URL)) &&
            (node.getLocalName().equals("PropertyName"))) {

          NodeList property_nl = node.getChildNodes();
          for (int k = 0; k < property_nl.getLength(); k++) {
            if (!canIgnoreNode(property_nl.item(k))) {
              // Each value is paired with its PropertyName node, which keeps the property list and
              // the property-node list index-aligned.
              query.addProperty(property_nl.item(k).getNodeValue());
              query.addPropertyNode(node);

            }
          }
        } else if ( (node.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
                   (node.getLocalName().equals(CacheConstants.FILTER_TAG))) {
          query.setFilter(node);

          // Exactly one type name uses the single-type transform. None or several use the
          // multi-type variant.
          if (query.getTypeNames() != null &&
              query.getTypeNames().size() == 1) {
            logger.finest(query.getTypeName());
            transformFilterProperties(WFSConstants.QUERY_TAG,
                                      query, request, node, ns,
                                      query.getTypeName());
          } else {
            transformFilterPropertiesMT(request, node, ns,
                                        query.getTypeNames());
          }
        } else if ( (node.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
                   (node.getLocalName().equals(CacheConstants.ORDER_TAG))) {


         populateOrderInfo(query, node, request, ns, query.getTypeName());

        }
      }
    }

    // Index info is loaded only for a single type name, and only if populateOrderInfo has not
    // already set it while handling a SortBy child.
    if (query.getTypeNames() != null && query.getTypeNames().size() == 1) {
      if (query.getIndexInfo() == null) {
        ArrayList indexInfo = new ArrayList();
        loadXtIdxInfo(request.getCacheManager(), query.getTypeName(), indexInfo);
        query.setIndexInfo(indexInfo);
      }
    }
  }

  static void populateOrderInfo(Query query, Node orderNode, WFSRequest request, ArrayList ns, String ftName) throws XSLException {

   String namespace = CacheManager.getNsUrlSegment(ftName);
    String ft1 = request.getCacheManager().getNameSegment(ftName);
    ArrayList namespaces = request.getNSList();
    
     String typePrefix = null;
     
     ArrayList indexInfo = new ArrayList();
     boolean hasIndexInfo = loadXtIdxInfo(request.getCacheManager(), ftName, indexInfo);
     query.setIndexInfo(indexInfo);
     // Relies on loadXtIdxInfo having filled indexInfo with at least two lists, indexed paths
     // first and other index data second.
     ArrayList indexPaths = (ArrayList)indexInfo.get(0);
     ArrayList indexOthers = (ArrayList)indexInfo.get(1);
     
     // find the prefix bound to the feature type's namespace
     for (int i = 0; i < ns.size(); i++) {
       String[] nsItem = (String[])ns.get(i);

      // Takes the prefix of a prefixed declaration bound to the type's namespace, so "xmlns:app"
      // gives "app:". With several matches the last one wins. A bare "xmlns" key has no colon and
      // is passed over.
      if (nsItem[1].equals(namespace) && nsItem[0].indexOf(":")>0) {

        typePrefix=nsItem[0].substring(nsItem[0].indexOf(":")+1) + ":";
      }
     }
    
  NodeList nl = orderNode.getChildNodes();
  String orderPath = null;
  String order = null;
  ArrayList orderPaths = null;
  ArrayList orderVals = null;
  Node orderNameNode = null;
  ArrayList orderNameNodes = null;
  
  for (int j = 0; j < nl.getLength(); j++) {
    // Reset for each child so that a SortProperty lacking a PropertyName or SortOrder does not
    // reuse the previous one's values.
    order = null; 
    orderPath = null;
    orderNameNode = null;
    if (!(canIgnoreNode(nl.item(j)))) {
       Node node = nl.item(j);
       if ((node.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
                           (node.getLocalName().equals(CacheConstants.ORDERPROP_TAG))) {
         NodeList nl1 = node.getChildNodes();
         
         for (int k = 0; k < nl1.getLength(); k++) {
           if (!canIgnoreNode(nl1.item(k))) {
              Node child = nl1.item(k);
              if ((child.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
                    (child.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))) {
                orderNameNode = child;
                Node textNode = getFirstNonWSChildNode(child);
                if (textNode.getNodeValue() != null)
                   textNode.setNodeValue(textNode.getNodeValue().trim());
                if (typePrefix != null) {
                   // Relative sort paths are rewritten in place in the DOM, so the request node
                   // itself changes. With prefix "app:" and type "Road", "name" becomes
                   // "app:Road/name".
                   if (!hasTypePrefix( textNode.getNodeValue(),typePrefix + ft1, namespace, ft1, request.getScopedNSList(), textNode.getParentNode())) {

                     orderPath = typePrefix + ft1+"/"+textNode.getNodeValue();
                   textNode.setNodeValue(typePrefix + ft1+"/"+textNode.getNodeValue());
                } else {
                  orderPath = textNode.getNodeValue();
                }
                // Only document-based types with index info can join the index view. They do so
                // only when the namespace-expanded sort path is one of the indexed paths.
                if (request.getCacheManager().isDocBasedFeatureType(ftName) && hasIndexInfo) {
                     String expandedPath = expandNSPath(textNode.getNodeValue(), "", namespaces, request.getCacheManager(), request.getScopedNSList(), textNode.getParentNode());
                     logger.finest("expandedPath *********************************************** : " + expandedPath);
                     printArray(indexPaths);
                     if (indexPaths.contains(expandedPath)){
                       query.setIndexViewJoin(true);
                     }
                }  
                } else if (namespace == null || namespace.equals(WFSConstants.NULL)) { 
                     // Without a namespace the path is rooted at the bare type name, so "name"
                     // becomes "/Road/name".
                     if (!hasTypePrefix( textNode.getNodeValue(),ft1)) {
                     orderPath = "/"+ft1 + "/"+textNode.getNodeValue();
                     textNode.setNodeValue("/"+ft1 + "/"+textNode.getNodeValue());
                  } else {
                    orderPath = textNode.getNodeValue();
                  }
                     if (request.getCacheManager().isDocBasedFeatureType(ftName) && hasIndexInfo) {
                       String expandedPath = expandNSPath(textNode.getNodeValue(), "", namespaces, request.getCacheManager(), request.getScopedNSList(), textNode.getParentNode());
                       logger.finest("expandedPath *********************************************** : " + expandedPath);
                       printArray(indexPaths);
                       if (indexPaths.contains(expandedPath)){
                         query.setIndexViewJoin(true);
                       }
                     }     
                }
              } else if ((child.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
                      (child.getLocalName().equals(CacheConstants.SORTORDER_TAG))) {
                 Node textNode = getFirstNonWSChildNode(child);
                 order =  textNode.getNodeValue();
              }
           }
          }
      // SortOrder defaults to "ASC". The three lists stay parallel, with one entry per
      // SortProperty. If the namespace is set but no prefix is bound to it, orderPath stays null
      // and a null entry is still recorded. With no SortProperty the lists remain null, and null
      // is passed to the query.
      if (order == null) order = "ASC";
      if (orderPaths == null)
        orderPaths = new ArrayList();
      
      if (orderVals == null) orderVals = new ArrayList();
      if (orderNameNodes == null) orderNameNodes = new ArrayList();
      
      orderPaths.add(orderPath);
      orderVals.add(order);
      orderNameNodes.add(orderNameNode);
     }
    }
  }
 
 query.setOrderPaths(orderPaths);
 query.setOrderVals(orderVals);
 query.setOrderPathNodes(orderNameNodes);
 
  }

  static void populateLock(Lock lock, Node lockNode, ArrayList ns,
                           ArrayList namespaces,
                           WFSRequest request) throws XSLException {
    WFSUtil.getWFSAlias(ns);
    WFSUtil.getGMLAlias(ns);
    WFSUtil.getOGCAlias(ns);

    populateLockAttributes(request, lock, lockNode.getAttributes(), namespaces, lockNode);

    logger.finest("After populate query attributes");

    NodeList lock_nl = lockNode.getChildNodes();

    for (int j = 0; j < lock_nl.getLength(); j++) {
      if (!canIgnoreNode(lock_nl.item(j))) {
        Node node = lock_nl.item(j);

        logger.finest("Lock Child Node name: " + node.getNodeName());

        // A lock reads only Filter children; any other child is ignored.
        if ( (node.getNamespaceURI().equals(CacheConstants.OGC_URL)) &&
            (node.getLocalName().equals(CacheConstants.FILTER_TAG))) {
          lock.setFilter(node);

          if (lock.getTypeNames() != null && lock.getTypeNames().size()==1) {
            transformFilterProperties(WFSConstants.LOCK_TAG,
                                      lock,
                                      request, node, ns,
                                      lock.getTypeName());
          } else {
            transformFilterPropertiesMT(request, node, ns,
                                        lock.getTypeNames());
          }

        }
      }
    }

    if (lock.getTypeNames() != null && lock.getTypeNames().size()==1) {
      if (lock.getIndexInfo() == null) {
        ArrayList indexInfo = new ArrayList();
        loadXtIdxInfo(request.getCacheManager(), lock.getTypeName(), indexInfo);
        lock.setIndexInfo(indexInfo);
      }
    }
  }

  static ArrayList populateNameSpaceDefnList(ArrayList namespaces) {
    ArrayList finalList = new ArrayList();
    String[] item;
    String[] item2;

     boolean wfsUrlLoaded = false;
     boolean gmlUrlLoaded = false;

    // Tests run in order and the first match wins; entries matching none are dropped. A name
    // without a colon is kept whole, since indexOf gives -1 and the substring starts at 0.
    for (int i = 0; i < namespaces.size(); i++) {
      item = (String[])namespaces.get(i);
      if (item[0].indexOf(CacheConstants.XMLNS) > -1) {
        item2 = new String[2];
        item2[0] =
            item[0].substring(item[0].indexOf(CacheConstants.COLON) + 1);
        item2[1] = item[1];

        if (item2[1].equals(CacheConstants.WFS_URL))
          wfsUrlLoaded = true;
        if (item2[1].equals(CacheConstants.GML_URL))
          gmlUrlLoaded = true;

        finalList.add(item2);
      } else if (item[0].indexOf(CacheConstants.XSI) > -1) {
        item2 = new String[2];
        item2[0] =
            item[0].substring(item[0].indexOf(CacheConstants.COLON) + 1);
        item2[1] = item[1];

        if (item2[1].equals(CacheConstants.WFS_URL))
          wfsUrlLoaded = true;
        if (item2[1].equals(CacheConstants.GML_URL))
          gmlUrlLoaded = true;


        finalList.add(item2);
      } else if (item[0].indexOf("xmlns") > -1) {
        item2 = new String[2];
        item2[0] ="xmlns";
        item2[1] = item[1];
        finalList.add(item2);
      } else if (item[0].indexOf("targetNamespace") > -1) {
        item2 = new String[2];
        item2[0] = "targetNamespace";
        item2[1] = item[1];
        finalList.add(item2);
      }
    }

    // The output always binds the WFS and GML namespaces. The default aliases are added only when
    // no prefixed or xsi entry already used those URIs.
    if (wfsUrlLoaded ==
        false) {
      item = new String[2];
      item[0] = CacheConstants.WFS_ALIAS;
      item[1] =
          CacheConstants.WFS_URL;
      finalList.add(item);
    }

    if (gmlUrlLoaded ==
        false) {
      item = new String[2];
      item[0] = CacheConstants.GML_ALIAS;
      item[1] =
          CacheConstants.GML_URL;
      finalList.add(item);
    }

    return finalList;

  }

  static void printArrayList(ArrayList arr) {

    String[] item;
    for (int i = 0; i < arr.size(); i++) {
      item = (String[])arr.get(i);
      logger.finest("item[0] = " + item[0]);
      logger.finest("item[1] = " + item[1]);
    }
  }

  /**
   * Two nulls or two empty lists are equal, but one null is not. Same-size lists compare by
   * position, and a position where either element is null is skipped, so [null] equals ["a"].
   */
  static boolean arrEqual(ArrayList arr1, ArrayList arr2) {
    if (arr1 == null && arr2 == null) {
      return true;
    } else if (arr1 != null && arr2 != null) {
      if (arr1.size() == 0 && arr2.size() == 0) {
        return true;
      } else if (arr1.size() == arr2.size()) {
        for (int i = 0; i < arr1.size(); i++) {
          String s1 = (String)arr1.get(i);
          String s2 = (String)arr2.get(i);
          if (s1 != null && s2 != null) {
            if (!s1.equals(s2)) {
              return false;
            }
          }
        }
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }

  }

  /**
   * Keys match case-insensitively and the last matching pair wins; returns null when absent.
   * getService and getUpdatesequence follow the same rule.
   */
  static String getVersion(ArrayList pairs)
  {
    String[] pair;
    String version = null;
    for (int i = 0; i < pairs.size(); i++)
    {
      pair = (String[])pairs.get(i);
      if (pair[0].equalsIgnoreCase("version"))
        version = pair[1];
    }
    return version;
  }

  static String getService(ArrayList pairs)
  {
    String[] pair;
    String service = null;
    for (int i = 0; i < pairs.size(); i++)
    {
      pair = (String[])pairs.get(i);
      if (pair[0].equalsIgnoreCase("service")) service = pair[1];
    }
    return service;
  }

  static String getUpdatesequence(ArrayList pairs)
  {
    String[] pair;
    String updateSequence = null;
    for (int i = 0; i < pairs.size(); i++)
    {
      pair = (String[])pairs.get(i);
      if (pair[0].equalsIgnoreCase("updatesequence")) updateSequence = pair[1];
    }
    return updateSequence;
  }

  /**
   * Returns null when sections is missing or empty. Commas split the value, and StringTokenizer
   * drops empty pieces, so "a,,b" gives [a, b]. Values are not trimmed.
   */
  static ArrayList<String> getSections(ArrayList pairs) {
    String[] pair;
    String sectionStr = "";
    ArrayList<String> sections = null;
    for (int i = 0; i < pairs.size(); i++) {
      pair = (String[])pairs.get(i);
      if (pair[0].equalsIgnoreCase("sections")) sectionStr = pair[1];
    }

    if (!sectionStr.equalsIgnoreCase("")) {
      sections = new ArrayList<String>();
      logger.finest("sections: " + sectionStr);
      if (sectionStr.indexOf(",") > -1) {

        StringTokenizer st = new StringTokenizer(sectionStr,",");
        while (st.hasMoreTokens()) {
          sections.add(st.nextToken());
        }
      } else {
        sections.add(sectionStr);
      }
    }
    return sections;
  }
  
  /**
   * Matches the element's local name only, case-sensitively, regardless of its namespace.
   */
  static boolean isOperationSupported( XMLElement xe){
     if (xe.getLocalName().equals("GetFeature") ||
      xe.getLocalName().equals("GetFeatureWithLock") ||
      xe.getLocalName().equals("DescribeFeatureType") ||
      xe.getLocalName().equals("LockFeature") ||
      xe.getLocalName().equals("GetCapabilities") ||
      xe.getLocalName().equals("Transaction") 
           )
         return true;

    return false;
  }
   }
