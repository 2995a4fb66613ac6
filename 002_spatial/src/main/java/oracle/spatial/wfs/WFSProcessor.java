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
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.ows.Srs;
import oracle.spatial.ws.Util;
import oracle.xml.parser.v2.XMLDocument;
import org.w3c.dom.Element;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheItem;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import oracle.spatial.geometry.DataException;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;
import oracle.sql.NUMBER;
import java.text.SimpleDateFormat;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.DriverManager;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.ws.CacheLoader;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;
import org.xml.sax.SAXException;
import org.w3c.dom.Document;
import oracle.jdbc.OracleTypes;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import java.util.ListIterator;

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
                            WFSRequest request) throws XSLException, WFSException {
    WFSUtil.getWFSAlias(ns);
    WFSUtil.getGMLAlias(ns);
    WFSUtil.getOGCAlias(ns);

    // Attributes are read first so the type names exist before the Filter and SortBy children are
    // transformed against them.
    populateQueryAttributes(request, query, queryNode.getAttributes(), namespaces, queryNode);
    query.setQueryNode(queryNode);

    // An unknown type is reported before its filter, sort and index info are looked up.
    for (int i = 0; query.getTypeNames() != null && i < query.getTypeNames().size(); i++)
      if (request.getCacheManager().getFeatureTypeTable().get(query.getTypeName(i)) == null)
        throwWFSException(request, "WFS-1021", null);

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

  /**
   * This method reads a Parsed XML document that is passed to it 
   * in the form of an XMLElement and analyzes the elements and
   * attributes of the document.  
   *
   * @param xmlRoot  Parsed XML document
   * @param cm  CacheManager instance
   * @param con  Database connection
   * @param req  WFSRequest Java object
   * @param res  WFSResult Java object
   */
  public static void processInput(XMLElement xmlRoot, CacheManager cm, 
                           Connection con, WFSRequest req, 
                           WFSResult res) throws WFSException
  {

    // This is set before the null check and before any parsing, because update and delete
    // type-name resolution reads the cache manager back from req.
    req.setCacheManager(cm);

    try 
    {

    String version = null;
    ArrayList aVersions = null;
    String service = null;
    String updatesequence = null;
    ArrayList sections = null;
    String wfsPrefix = "";
    String gmlPrefix = "";
    String ogcPrefix = "";
    ArrayList nsList = null;

    // A null root returns without error, and req has only its cache manager set.
    if (xmlRoot == null)
      return;

    // The selectNodes expressions below use the literal prefix "wfs" resolved through this
    // element, not the prefix the document declares.
    XMLElement resolver = getNSResolver();   // used in selectNodes method

    ArrayList aRootAttrs = GetCapabilitiesRequest.processRootAttrs(xmlRoot); 
    aVersions = GetCapabilitiesRequest.getAcceptVersions(xmlRoot);

    // Filled once from the root and handed to whichever request object is built, so nested
    // elements resolve against the root's declarations.
    Hashtable scopedNSList = new Hashtable();

    // extract all NS definitions local to the root elem
    extractNS(xmlRoot, scopedNSList, req);

    version = getVersion(aRootAttrs);

    req.setVersion(version);
    req.setBindingType((short) 3);

    // Unsupported root names are rejected before service, sections or any request object are
    // processed.
    if ( !isOperationSupported(xmlRoot))
    {
      throwWFSException(xmlRoot.getLocalName(), "WFS-1053", null);
    }

    service = getService(aRootAttrs);
    // Defaulting here means only an explicit service other than "WFS" fails the check at the end.
    if ((service == null) || service.equalsIgnoreCase(""))
    {
      service = "WFS";
    }

    updatesequence = getUpdatesequence(aRootAttrs);

    sections = getSections(aRootAttrs);

    req.setUpdatesequence(updatesequence);
    req.setSections(sections);

    logger.finest("Printing root Attrs"); printArrayList(aRootAttrs);

    // get all the defined namespace aliases 

    wfsPrefix = WFSUtil.getWFSAlias(aRootAttrs);
    gmlPrefix = WFSUtil.getGMLAlias(aRootAttrs);
    ogcPrefix = WFSUtil.getOGCAlias(aRootAttrs);

    logger.finest("wfs alias : " + wfsPrefix);
    logger.finest("gml alias : " + gmlPrefix);
    logger.finest("ogc alias : " + ogcPrefix);

    nsList = populateNameSpaceDefnList(aRootAttrs); 

    logger.finest("Printing nsList"); printArrayList(nsList);

    // GetFeature and GetFeatureWithLock share the else branch. A root name that none of the
    // branches match leaves req without a request object.
    if ( !(xmlRoot.getLocalName().equals(WFSConstants.GETFEATURE_TAG) ||
              xmlRoot.getLocalName().equals(WFSConstants.GETFEATUREWITHLOCK_TAG))) 
    { 
   
      if ( xmlRoot.getLocalName().equals("DescribeFeatureType"))
      {
        // These type codes (4, 3, 5, 6, 1, 2) are what the version defaults at the end of the try
        // switch on.
        req.setType(4);
      
        DescribeFeatureRequest drq = new DescribeFeatureRequest();

        drq.setNSList(nsList);

        drq.setScopedNSList(scopedNSList);

        // drq is attached to req before population, so req already refers to it while
        // populateDescribeFeatureAttributes runs.
        req.setRequest(drq);

        DescribeFeatureRequest.populateDescribeFeatureAttributes(aRootAttrs, drq, req);

        String tempVer = drq.version;

        // The default is written to drq, req and tempVer, because tempVer selects the SQL form
        // below. The version block at the end of the try may set req's version again.
        if ((tempVer == null) || (tempVer.equals("")))
        {
          drq.setVersion("1.1.0");
          req.setVersion("1.1.0");
          tempVer = "1.1.0";
        }

        // selectNodes takes the wfs:TypeName expression returns a nodelist
        // which contains all the wfs:TypeName nodes
        NodeList wfsTypeNameList = xmlRoot.selectNodes(
             "wfs" + CacheConstants.COLON + WFSConstants.TYPENAME_TAG, resolver); 


        // if wfsTypeNameList.getLength() returns 0 then wfs:TypeNames 
        // is an optional attribute
        // and nothing was specified. So a list of all the registered 
        // featureTypes would be returned 
        if ((wfsTypeNameList == null) || (wfsTypeNameList.getLength() == 0))
        {
          OraclePreparedStatement ps = null;
          ResultSet rs = null;
          String cmd = null;

          try
          {
            // connect to db and get the full list of registered 
            // featuretypes
            if (tempVer.equalsIgnoreCase("1.0.0")) 
            {
            cmd = " select t.NAMESPACEURL, " +
            "t.FEATUREDESC.extract('/wfs:FeatureType/wfs:Name/text()', " + 
            "'xmlns:wfs=\"http://www.opengis.net/wfs\"').getStringVal() " +
            "from MDSYS.WFS_FeatureType$ t " + 
            " where t.WFS_VERSION=?"; 
            }
            else {
            // 1.1.0
            cmd = "select t.NAMESPACEURL, " + 
            "XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; " + 
            "for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t " + " where t.WFS_VERSION=?";
            }

              ps = (OraclePreparedStatement) con.prepareStatement(cmd);
              ps.setString(1, tempVer);

              logger.finest("DB Command: "+cmd);

              rs = ps.executeQuery();

              ArrayList tempList = new ArrayList();
              ArrayList t2List = new ArrayList();
              ArrayList t3List = new ArrayList();

              // now populate the arraylist with the nsurl+":"+typeName
              while (rs.next())
              {
                // Each entry takes the form namespace URL + NS_SEP + name with its prefix trimmed.
                // t2List keeps each namespace URL once, in first-seen order.
                tempList.add(rs.getString(1)+CacheConstants.NS_SEP+WFSUtil.trimNS(rs.getString(2)));
                t3List.add(null);
              
                if (WFSUtil.isNotIn(rs.getString(1),t2List))
                {
                  t2List.add(rs.getString(1));
                }
              }

             drq.setTypeNames(tempList); 
             drq.setTargetNsList(t2List);

            }
            finally
            {
              // release the result set and statement, then the cached WLS statement
              if(rs != null) rs.close();
              if(ps != null) ps.close();
              // This runs in finally so the statement is cleared even when the query fails. The
              // result set is closed before its statement.
              WFSUtil.clearPreparedCallableStatementsfromWLS(con, cmd, true);
            }
         }
        else // parse for the given set of typeNames 
        {

          // we cannot simply use wfsTypeNameList.item(0) to get the TypeName
          // nodes as there might be other nodes, so iterate over the list
          // and pick up all the TypeName nodes and use them to construct the
          // DescribeFeatureRequest object.
          ArrayList typeNameNodeList = new ArrayList(); 
          for (int i=0; i<wfsTypeNameList.getLength(); i++)
          { 
            Node pNode = wfsTypeNameList.item(i);
            NodeList cNodeList = pNode.getChildNodes();
            for (int j=0; j<cNodeList.getLength(); j++)
            {
              Node cNode = cNodeList.item(j);

              // Only non-ignorable text children are qualified. pNode is added once per such
              // child, so a TypeName split into several text nodes appears more than once.
              if  (!canIgnoreNode(cNode) 
                   && (cNode.getNodeType() == Node.TEXT_NODE))
              {
                // pass the node whose value needs to be appended along with
                // the NS definition in the nsList. 
                String requiredTypeName = 
                  getFullyQualifiedTypeName(cNode.getNodeValue().trim(), 
                                            nsList, req, cNode.getParentNode()); 
                drq.addTypeName(requiredTypeName, cm);  // side-effect

                typeNameNodeList.add(pNode);
              }
            }
          } // end of for

          drq.setTypeNameNodes(typeNameNodeList);
        }// end wfsTypeNameList not null

      } // drq
      else if ( xmlRoot.getLocalName().equals("GetCapabilities"))
      {
        req.setType(3);
      
        GetCapabilitiesRequest crq = new GetCapabilitiesRequest();

        crq.setNSList(nsList);

        crq.setScopedNSList(scopedNSList);

        // Only GetCapabilities receives the AcceptVersions list.
        GetCapabilitiesRequest.
            populateGetCapabilitiesAttributes(aRootAttrs, aVersions, crq);

        req.setRequest(crq);

      }
      else if ( xmlRoot.getLocalName().equals("LockFeature"))
      {
        req.setType(5);
      
        logger.finest("Inside LockFeature");

        LockFeatureRequest lrq = new LockFeatureRequest();

        lrq.setNSList(nsList);

        lrq.setScopedNSList(scopedNSList);

        lrq.setRootAttrs(aRootAttrs);

        req.setRequest(lrq);

        populateLockFeatureAttributes(aRootAttrs, lrq);

        logger.finest(WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON 
                 + WFSConstants.LOCKFEATURE_TAG 
                 + WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.LOCK_TAG);

        // selectNodes takes the wfs:Lock expression returns a nodelist
        // which contains all the wfs:Lock nodes
        NodeList wfsLockList = xmlRoot.selectNodes("wfs" + CacheConstants.COLON + WFSConstants.LOCK_TAG, resolver);

        logger.finest("Lock size: " + wfsLockList.getLength() );

        // we cannot simply use wfsLockList.item(0) to get the Lock
        // nodes as there might be other nodes, so iterate over the list
        // and pick up all the Lock nodes and use them to construct the
        // LockFeatureRequest object.
        for (int i=0; i<wfsLockList.getLength(); i++)
        { 
          Lock lock = new Lock();
          Node pNode = wfsLockList.item(i);

          // populate the lock object with this information
          populateLock(lock, pNode, aRootAttrs, nsList, req);
 
          // (side-effect) add the new Lock object
          lrq.addLock(lock);

        }// end of for

      }
      else if ( xmlRoot.getLocalName().equals("Transaction"))
      {
        req.setType(6);
      
        TransactionRequest trq = new TransactionRequest();

        // trq is attached to req before parsing, so a failure part way leaves req holding the
        // partly built transaction.
        req.setRequest(trq);

        trq.setNSList(nsList);

        trq.setScopedNSList(scopedNSList);

        trq.setRootAttrs(aRootAttrs);

        populateTransactionAttributes(aRootAttrs, trq);

        NodeList tChildrenList = xmlRoot.getChildNodes();          

        // opCount counts operation elements. The per-kind counters follow the rules noted at each
        // increment.
        int opCount = 0;
        int opInsertCount = 0;
        int opUpdateCount = 0;
        int opDeleteCount = 0;
        int opNativeCount = 0;
        int opOtherCount = 0;

        for (int i=0; i<tChildrenList.getLength(); i++)
        { 
          Node tNode = tChildrenList.item(i);

          if ( canIgnoreNode(tNode) )
            continue;

          if ( tNode.getLocalName().equals("LockId")) // processing LockId
          {
            NodeList opList = tNode.getChildNodes();          

            String lockId = null;
            for (int j=0; j<opList.getLength(); j++)
            { 
              Node opNode = opList.item(j);

              if ( ! canIgnoreNode(opNode) )
              {
                // The value of the last non-ignorable child is what remains in trq after this
                // loop.
                lockId = opList.item(j).getNodeValue();
              }

              // set the LockId value in trq
              trq.setLockId(lockId);
            }
          }
          else
            if ( tNode.getLocalName().equals("Insert"))
            {
        
            opCount++;

            InsertRequest ireq = new InsertRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                ireq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("srsName"))
              {
                ireq.setSRSName(pNode.getNodeValue());
              }
            }

            printArrayList(nsList);
       
            // now the child nodes
            if (isFeatureMembersList(tNode, nsList, req)) // featureMembers, featureMember
            {
              ireq.setInsertContentType(WFSConstants.GML_FEATURE);

              NodeList ilist = tNode.getChildNodes();          

              for (int j=0; j<ilist.getLength(); j++)
              { 
                Node iNode = ilist.item(j);
                if ( ! canIgnoreNode(iNode) )
                {
                  ireq.addContent(ilist.item(j));
                  // opInsertCount counts features, not Insert elements. For example, an Insert
                  // with three feature members followed by an Update gives opCount 2,
                  // opInsertCount 3 and opUpdateCount 1.
                  opInsertCount++;
                }

              } // end for

            }
            else // wfs:FeatureCollection
              if (isWfsFeatureCollection(tNode, nsList, req))
            {
              ireq.setInsertContentType(WFSConstants.WFS_FEATURECOLLECTION);

              NodeList ilist = tNode.getChildNodes();          

              int fCol = 0;
              // if the no. of featureCollection is >1 throw exception
              for (int j=0; j<ilist.getLength(); j++)
              { 
                Node iNode = ilist.item(j);
                if ( ! canIgnoreNode(iNode) )
                {
                  // The count is checked before addContent, so a second collection is never added
                  // before WFS-1009 is raised.
                  if ((++fCol) > 1) // exception
                  {
                    throwWFSException(req, "WFS-1009", null);
                  }
                  ireq.addContent(ilist.item(j)); 
                  opInsertCount++;
                }
              }
            }// end isWfsFeatureCollection
            else // anything other than featureMembers, featureMember, FeatureCollection
            {
              // -1 marks content that is neither feature members nor a FeatureCollection. No
              // content is added, but the operation still counts as one insert.
              ireq.setInsertContentType(-1);
              opInsertCount++;
            }

            // now set/add the InsertRequest object
            trq.addInsertOperation(ireq);

          }
          else // start of update element processing
          if ( tNode.getLocalName().equals("Update"))
          {
            opCount++;
            opUpdateCount++;

            UpdateRequest ureq = new UpdateRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                ureq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("typeName"))
              {
                 // a single, simple type
                 if (isSingleType(pNode.getNodeValue()))
                 {
                   String typeNameNSUrl = getFullyQualifiedTypeName(pNode.getNodeValue(), nsList, req, tNode);

                   String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                   ureq.setTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                   ureq.setTypeNameNSURL(tempNs);
                 }
                 else //spaceseparated list
                 {
                   String attrValue = pNode.getNodeValue();
                   StringTokenizer st = new StringTokenizer(attrValue," ");
                   while (st.hasMoreTokens()) 
                   {         
                     String temp = st.nextToken();
                     String typeNameNSUrl = getFullyQualifiedTypeName(temp, nsList, req, tNode);
                     String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                     ureq.addTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                     ureq.addTypeNameNSURL(tempNs);
                   }
                 }
              }

              if (pNode.getNodeName().equals("srsName"))
              {
                ureq.setSRSName(pNode.getNodeValue());
              }
            }

            NodeList propertyList = tNode.getChildNodes();          

            for (int j=0; j<propertyList.getLength(); j++)
            { 
              Node pNode = propertyList.item(j);
        
              // skip ignorable nodes
              if ( ! canIgnoreNode(pNode) )
              {
                String x = pNode.getLocalName();
                String y = pNode.getNamespaceURI();
                logger.finest(" UPDATE ChildNode NS : " + y + " ChildNode Name : " + x);

                // processing Property
                if (x.equals("Property") && 
                       y.equals(CacheConstants.WFS_URL))
                {
                  Object[] oaList = new Object[2]; // propertyName, propertyValue

                  NodeList propertyCList = pNode.getChildNodes();          

                  // lastNode and oaList[0] come from the most recent Name. A Value must follow its
                  // Name, otherwise getUpdateValNode gets a null name and node.
                  Node lastNode = null;
                  for (int k=0; k<propertyCList.getLength(); k++)
                  { 
                    Node pcNode = propertyCList.item(k);
              
                    // inner loop for Name, Value
                    // skip ignorable nodes
                    if ( ! canIgnoreNode(pcNode) )
                    {
                      String localNodeName = pcNode.getLocalName();
                      String localNodeNS = pcNode.getNamespaceURI();

                      // processing Name
                      if (localNodeName.equals("Name") && 
                       localNodeNS.equals(CacheConstants.WFS_URL))
                      { 
                        lastNode = pcNode;
                        // transform set PROPERTY NAME(Element/Attribute) to 
                        // standard format prefix:name
                        transformUpdateSetNode(pcNode, ureq.getTypeNameNSURL(), ureq.getTypeName(), req);

                        // This is read after transformUpdateSetNode, so the name recorded is the
                        // transformed prefix:name form.
                        oaList[0] = getFirstNonWSChildNode(pcNode).getNodeValue();

                        ureq.addPropertyNode(pcNode);

                        logger.finest(" PropertyName : " + oaList[0]);

                        // look for spatial collection properties,
                        // which need additional processing;
                        // the feature type is identified by
                        // TypeNameNSURL+NS_SEP+TypeName

                        if (isSpatialCollectionProperty(getFirstNonWSChildNode(pcNode), req.getCacheManager(), aRootAttrs, 
                             req.getScopedNSList(), ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName()))
                        {
                          // PARSER: PROPERTY NAME
                          processSpatialCollectionProperty(getFirstNonWSChildNode(pcNode), req, 
                             WFSConstants.UPDATE_TAG, ureq, aRootAttrs, ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName(), true);
                        }
                      }
                      // processing Value
                      else if (localNodeName.equals("Value") && 
                       localNodeNS.equals(CacheConstants.WFS_URL))
                      {

                          // PARSER: PROPERTY VALUE
                          oaList[1] = getUpdateValNode((String)oaList[0], lastNode, pcNode,
                                                  req, ureq.getTypeNameNSURL(), ureq.getTypeName());

                          if (oaList[1] != null)
                          {
                            logger.finest(" PropertyValue : " + getFirstNonWSChildNode((Node)oaList[1]).getNodeValue());

                          }
                      }

                    } // inner-for node processing ends, if any

                  } // inner for

                  // The pair is added even when Name or Value was missing, leaving that slot null.
                  // A second Name or Value in the same Property overwrites the first.
                  ureq.addProperty(oaList);
                } // processing Property
                else // processing the OGC expression filter or Filter
                if (x.equals("Filter") && 
                     y.equals(CacheConstants.OGC_URL))
                {
                  // PARSER: FILTER
                  ureq.setFilter(pNode);

                  // The single-type transform is used only when exactly one type name is set.
                  // Every other case, including no typeName attribute, goes through the multi-type
                  // variant with the parallel lists.
                  if ((ureq.getTypeName() != null) && (ureq.getTypeNames().size() == 1))
                  {
                    transformFilterProperties(WFSConstants.UPDATE_TAG, ureq, req, 
                       pNode, aRootAttrs, ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName());
                  }
                  else
                  {
                    transformFilterPropertiesMT(req, pNode, aRootAttrs, 
                      ureq.getTypeNameNSURLs(), ureq.getTypeNames());
                  }
                }

              } // node process if not ignorable
            } // outer for for every property/filter element

            // load the index info for a single feature type
            if ((ureq.getTypeName() != null) && (ureq.getTypeNames().size() == 1))
            {
              // Index info is loaded only for a single feature type, and only when none is set
              // yet, so an existing value is not replaced.
              if (ureq.getIndexInfo() == null)
              {
                ArrayList idxInfo = new ArrayList();
                loadXtIdxInfo(req.getCacheManager(), 
                     ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName(),
                      idxInfo);

                ureq.setIndexInfo(idxInfo);
              }
            }
            // now add the update operation 
            trq.addUpdateOperation(ureq);

          } // end update processing 
          else
          if ( tNode.getLocalName().equals("Delete") )
          {
            opCount++;

            opDeleteCount++;

            DeleteRequest deq = new DeleteRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                deq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("typeName"))
              {
                 if (isSingleType(pNode.getNodeValue()))
                 {
                   String typeNameNSUrl = getFullyQualifiedTypeName(pNode.getNodeValue(), nsList, req, tNode); 

                   String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                   deq.setTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                   deq.setTypeNameNSURL(tempNs);
                 }
                 else
                 {
                   // space separated list
                   String attrValue = pNode.getNodeValue();
                   StringTokenizer st = new StringTokenizer(attrValue," ");
                   while (st.hasMoreTokens()) 
                   {         
                     String temp = st.nextToken();
                     String typeNameNSUrl = getFullyQualifiedTypeName(temp, nsList, req, tNode); 
                     String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                     deq.addTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                     deq.addTypeNameNSURL(tempNs);
                   }
                 }
              }
              
            }

            NodeList deleteChildrenList = tNode.getChildNodes();          

            boolean filterFound = false;

            for (int j=0; j<deleteChildrenList.getLength(); j++)
            {
              Node dNode = deleteChildrenList.item(j);
              
              // skip ignorable nodes
              if ( ! canIgnoreNode(dNode) )
              {
                String x = dNode.getLocalName();
                String y = dNode.getNamespaceURI();

                if (x.equals("Filter") && y.equals(CacheConstants.OGC_URL))
                {
                  filterFound = true;

                  // PARSER: FILTER
                  deq.setFilter(dNode);

                  if ((deq.getTypeName() != null) && 
                            (deq.getTypeNames().size() == 1))
                  {
                    transformFilterProperties(WFSConstants.DELETE_TAG, deq, req, 
                         dNode, aRootAttrs, 
                         deq.getTypeNameNSURL()+CacheConstants.NS_SEP+deq.getTypeName());
                  }
                  else
                  {
                    transformFilterPropertiesMT(req, dNode, aRootAttrs, 
                               deq.getTypeNameNSURLs(), deq.getTypeNames());
                  }
                }

              } // end if not ignorable

            } // end for

            // A Delete with no ogc:Filter child is rejected. This happens only after all its
            // children were scanned, so the last Filter found is the one kept.
            if (filterFound == false)
            {   
              throwWFSException(req, "WFS-1061", null);
            }

            if ((deq.getTypeName() != null) && (deq.getTypeNames().size() == 1))
            {
              if (deq.getIndexInfo() == null)
              {
                ArrayList idxInfo = new ArrayList();

                loadXtIdxInfo(req.getCacheManager(), 
                   deq.getTypeNameNSURL()+CacheConstants.NS_SEP+deq.getTypeName(), idxInfo);

                deq.setIndexInfo(idxInfo);
              }
            }
 
            // add the delete operation
            trq.addDeleteOperation(deq);
          }
          else
          if ( tNode.getLocalName().equals("Native") )
          {

            opCount++;

            opNativeCount++;

            String vendorId = null;
            String safeToIgnore = null;

            /* get some more attributes */
            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("vendorId"))
              {
                vendorId = pNode.getNodeValue();
              }

              if (pNode.getNodeName().equals("safeToIgnore"))
              {
                safeToIgnore = pNode.getNodeValue();
              }
            }

            TransactionResponse tresp = new TransactionResponse();
  
            // Both vendor branches behave the same. safeToIgnore equal to "True" (any case)
            // records a successful result, and any other value raises WFS-1060. The loop then goes
            // on with later operations, and res keeps this result unless a later step replaces it.
            if ((vendorId.equalsIgnoreCase("Oracle")) == false) 
            {

              if (safeToIgnore.equalsIgnoreCase("True"))
              {
                tresp.setStatusSuccess(true);
                res.setResult(tresp);
                res.setType(6);
              }
              else if (safeToIgnore.equalsIgnoreCase("False"))
              {
                throwWFSException(req, "WFS-1060", null);
              }
              else
              {
                throwWFSException(req, "WFS-1060", null);
              }
            }
            else
            {
              if (safeToIgnore.equalsIgnoreCase("True"))
              {
                tresp.setStatusSuccess(true);
                res.setResult(tresp);
                res.setType(6);
              }
              else if (safeToIgnore.equalsIgnoreCase("False"))
              {
                throwWFSException(req, "WFS-1060", null);
              }
              else
              {
                throwWFSException(req, "WFS-1060", null);
              }
            }

          }
          else // Any other tag
          {

            opCount++;

            opOtherCount++;

            String handle=null;
            /* get some more attributes */
            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                handle = pNode.getNodeValue();
              }
            }

            TransactionResponse tresp = new TransactionResponse();

            tresp.setStatusSuccess(false);

            // The error locator is the handle of the unknown element. The response handle comes
            // from the transaction itself.
            tresp.setErrorLocator(handle); // exception

            // set the handle for the request
            tresp.setHandle(trq.getHandle());

            // Clears every operation already parsed, so the response covers only this failure.
            trq.setOperations(null); 

            res.setResult(tresp);
            res.setType(6);

            // set all the transaction request stats
            trq.setOpCount(opCount);

            trq.setOpInsertCount(opInsertCount);

            trq.setOpUpdateCount(opUpdateCount);

            trq.setOpDeleteCount(opDeleteCount);

            trq.setOpNativeCount(opNativeCount);

            trq.setOpOtherCount(opOtherCount);
  
            // Returning here stops parsing of the remaining operations. It also skips the version
            // and service checks that end the try block. The stats stored include this operation,
            // so opOtherCount is 1.
            return;
          }

        } // outer for for transaction child nodes


        // set all the transaction request stats
        trq.setOpCount(opCount);

        trq.setOpInsertCount(opInsertCount);

        trq.setOpUpdateCount(opUpdateCount);

        trq.setOpDeleteCount(opDeleteCount);

        trq.setOpNativeCount(opNativeCount);

        trq.setOpOtherCount(opOtherCount);
  
      }
    }
    else
    {
        req.setType(1);
      
        logger.finest("Inside GetFeature");

        GetFeatureRequest grq = new GetFeatureRequest();

        // set the GetFeatureWithLock option here
        if ( xmlRoot.getLocalName().equals(WFSConstants.GETFEATUREWITHLOCK_TAG))
        {
          // GetFeatureWithLock changes the type from 1 to 2 and turns on the lock option;
          // everything else is parsed as for GetFeature.
          req.setType(2);
          grq.setLockOption(true);
        }


        grq.setNSList(nsList);

        grq.setScopedNSList(scopedNSList);

        grq.setRootAttrs(aRootAttrs);

        req.setRequest(grq);

        GetFeatureRequest.populateGetFeatureAttributes(aRootAttrs, grq);

        logger.finest(WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.GETFEATURE_TAG 
                 + WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.QUERY_TAG);

        NodeList grlist = xmlRoot.getChildNodes();          

        int temp=0;

        ArrayList srsArr = new ArrayList();  //srsName attrs value

        // The following loop will validate the srs attribute
        // if it is there with the wfs:query node. 
        for (int i=0; i<grlist.getLength(); i++)
        { 
          Node gNode = grlist.item(i);  // wfs:query

          if ( canIgnoreNode(gNode) )
            continue;

          // validate the srsName attribute of the query node
          String[] srsName = {"TRUE"};  
          Srs.validateSrs(gNode, con, srsName);
  
          // set query's srsName attribute value
          srsArr.add(srsName[0]);

          // verify that the QueryNode 
          // is in the WFS namespace and its name is "query"
          if (gNode.getPrefix().equals(wfsPrefix) == false)
          { 
            // Rejecting here, with srsArr filled in the same pass, means every non-ignorable child
            // is a wfs:Query in document order. So srsArr index i lines up with wfsQueryList index
            // i in the loop below. The prefix is compared with the alias declared on the root, not
            // with a namespace URI.
            throwWFSException("", "WFS-1054", null);
          }

          if (gNode.getLocalName().equals(WFSConstants.QUERY_TAG) == false )
          { 
            throwWFSException("", "WFS-1055", null);
          }

        }

        // selectNodes takes the wfs:Query expression returns a nodelist
        // which contains all the wfs:Query nodes
        NodeList wfsQueryList = xmlRoot.selectNodes("wfs" + CacheConstants.COLON + WFSConstants.QUERY_TAG, resolver);

        logger.finest("Query size: " + wfsQueryList.getLength() );

        // we cannot simply use wfsQueryList.item(0) to get the query
        // nodes as there might be other nodes, so iterate over the list
        // and pick up all the query nodes and use them to construct the
        // GetFeatureRequest object.

        for (int i=0; i<wfsQueryList.getLength(); i++)
        { 
          Query qry = new Query();

          Node pNode = wfsQueryList.item(i);

          // populate the query object with this information
          // PARSER: MAIN STREAM PARSER: QUERIES
          populateQuery(qry, pNode, aRootAttrs, nsList, req);

          // check whether the srsNames of the feature type
          // use a custom srsName prefix

          String customSrsNamePrefix = null;

          if( (cm.getFeatureTypeSRS().get(qry.getTypeName())) != null )
          {
            customSrsNamePrefix = cm.getFeatureTypeSRSCustomSRSNamePrefixes(qry.getTypeName());
          }

          logger.finest("WFSProcessor.processInput customSRSNamePrefixes: " + customSrsNamePrefix);

          // A custom prefix registered for the feature type's SRS takes precedence over the
          // srsName that was validated on the query element.
          if (customSrsNamePrefix != null)
          {
            qry.setIsSrsNameInUrnFormat(customSrsNamePrefix);
          }
          else // some URN or OGC: URL
          {
            // use the srsName value validated above
            qry.setIsSrsNameInUrnFormat((String) srsArr.get(i));
          }

          logger.finest("WFSProcessor.processInput qry.getIsSrsNameInUrnFormat() :" + qry.getIsSrsNameInUrnFormat());

          // (side-effect) add the new Query object
          grq.addQuery(qry);

        }// end of for

    } // end else of get feature tag

    /* now after all processing of the entity set attributes */

    if (version == null)
    {
      // A missing version defaults to 1.1.0 only for DescribeFeatureType (4), GetCapabilities (3)
      // and GetFeature (1). GetFeatureWithLock, LockFeature and Transaction raise WFS-1049.
      if (req.getType() == 4)
      {
        req.setVersion("1.1.0");
      }
      else
      if (req.getType() == 3)
      {
        req.setVersion("1.1.0");
      }
      else
      if (req.getType() == 1)
      {
        // default to latest version supported WFS-V11 
        req.setVersion("1.1.0");
      }
      else
      {
        throwWFSException(req, "WFS-1049", null);
      }
    }
    else
    {
      // An empty version is defaulted only for GetFeature. For the other types the empty string is
      // stored as is.
      if ((version.equals("")) && (req.getType() == 1))
      {
        // default to the latest version supported
        req.setVersion("1.1.0");
      }
      else
      {
        req.setVersion(version);
      }
    }


    // The service is checked only after the whole request is built. A missing or empty service
    // already became "WFS" above.
    if ( service.equalsIgnoreCase("WFS") == false )
    {
      throwWFSException(req, "WFS-1052", null);
    }

    }   // end try

    catch (Exception e)
    {
      // Every exception from the try, including the WFSExceptions raised inside it, releases locks
      // tied to req before being converted and rethrown.
      WFSUtil.releaseLocks(req, con);
      WFSUtil.throwCustomException(e, req);
    }

  }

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

    /**
     * Walks the slash separated key from the feature type down and returns {db type, xml type, xml
     * type ns url, array flag} for the last step that matched. Entries stay null when nothing
     * matched. A token with no match leaves the values of the previous step in place.
     */
    static String[] generateColumnType(WFSRequest request, String typeName, String key, Node propertyNode) throws WFSException {
        // this routine will find the column type based on feature key.
        // for example, MPS:FORECAST for typeName, MPS:FORECAST/MPS:the_geom/gml:Polygon/gml:ringproperty/gml:LinearRingMember/gml:Point/gml:coordinates/gml:coord/gml:X,
        // this routine will break into little pieces to find the database column type.
        StringTokenizer st = new StringTokenizer(key, "/");
        boolean isRoot = true;

        String prevTagArrayType = null;

        // xml ns and type for parent tag.
        String prevTagType = null;
        String prevTagTypeNS = null;
        String prevTagDbType = null;
        String prevTagName = null;
        String prevTagNS = null;

        // xml ns and type for grand tag.
        String grandNS = null;
        String grandType = null;

        String grandName = null;
        String grandDbType = null;
        String grandTagNS=null;

        String currentTag = null;
        String currentTagNS = null;
        String currentTagType = null;
        String currentTagTypeNS = null;
        String currentTagDbType = null;
        String currentTagArrayType = null;

        ArrayList nsList = null;

        if ((request.getType() == 1) || (request.getType() == 2))
            nsList = ((GetFeatureRequest)request.getRequest()).getNSList();
        else if (request.getType() == 6)
            nsList = ((TransactionRequest)request.getRequest()).getNSList();

        // index of root tag.
        int rootIndex = 0;
        // Index to indicate if we are looking for 2nd level, count form typename.
        int typeLevelIndex = 0;

        while (st.hasMoreTokens()) {                                /* MPS:FORECAST/MPS:theGEOM */
            String tag = st.nextToken();                            /* tag be MPS:theGEOM each iteration */

            //currentTagNS -- namespace url of the tag
            currentTagNS = request.getCacheManager().getNsUrlSegment(getFullyQualifiedPropertyName(tag, nsList, request, propertyNode));

            // A tag whose namespace cannot be resolved falls back to the namespace of the type
            // name.
            if (currentTagNS == null)
            {
                currentTagNS = request.getCacheManager().getNsUrlSegment(typeName);
            }
            //currentTag  -- name segment of the tag
            currentTag = request.getCacheManager().getNameSegment(getFullyQualifiedPropertyName(tag, nsList, request, propertyNode));


            // rootIndex grows only when a token equals the type name. Until that happens, every
            // token is compared with it. For example, "MPS:FORECAST/MPS:the_geom" and
            // "MPS:the_geom" resolve to the same column.
            if (rootIndex == 0) {
                //typeName  - name segment of the Typename
                // typeName is passed in from the request

                String typeNamePostNS = request.getCacheManager().getNameSegment(typeName);
                //typeNameNS --- namespaceURL of the Typename
                String typeNameNS = request.getCacheManager().getNsUrlSegment(typeName);

                //compare the attribute value
                if (WFSUtil.trimNS(tag).equals(typeNamePostNS)) {      /*MPS:FORECAST*/
                    // if root exists, ignore it,
                    if (tag.indexOf(":") > -1) {
                        //extract prefix e.g. MPS
                        String prefix = tag.substring(0, tag.indexOf(":"));

                        //retrieve all the namespaces along with the prefixes
                        if ((request.getType() == 1) || (request.getType() == 2)) {
                            nsList = ((GetFeatureRequest)request.getRequest()).getNSList();
                        }

                        if (nsList != null) {
                            for (int m = 0; m < nsList.size(); m++) {
                                String[] values = (String[])nsList.get(m);
                                //values[0]  - prefix
                                //values[1]  - NsURL
                                if (values[1].equals(typeNameNS)) {
                                    // declared prefix for this typeName
                                    if (!(values[0].equals("xmlns"))) {
                                        // When the type namespace is declared under a different
                                        // prefix, the prefix used in the tag must be declared in
                                        // scope at propertyNode. Otherwise WFS-1007 is reported.
                                        if (!(values[0].equals(prefix))) {
                                            //search for all the prefixes defined for this element in the scope
                                            String nsUrl = resolveNSValue(request.getScopedNSList(), propertyNode, "xmlns:"+prefix);
                                            if (nsUrl==null)
                                            {
                                                throwWFSException(request, "WFS-1007", null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The type name token is skipped and isRoot stays true, so the next token is
                    // treated as the first level.
                    rootIndex++;
                    continue;                               /* Start again, current tag is rootnode now */
                }
            }

            if (isRoot) {
                // We are at the root object, or say 1st level entry, which could point to
                // a rootclass or dbtable
                typeLevelIndex = 1;

                // An attribute does not shift the prev and grand values, so a token after it still
                // resolves against the element that owns it.
                if (isAttribute(tag)) {                 /* Do we have a @ for RootNode? */
                    String subtag = tag.substring(1);    /* dbName starts at 1 in tag @dbName */

                    //extract the column details for the root node
                    ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeAttrs().get(typeName);
                    // There is no break, so when several entries match, the last one wins.
                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                        if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                            // only assign the value that we care about.
                            currentTagDbType = (String)attrInfoList.get(CacheConstants.COLUMN_DATA_TYPE);
                            currentTagType = (String)attrInfoList.get(CacheConstants.ATTRTYPE);
                            currentTagTypeNS = (String)attrInfoList.get(CacheConstants.ATTRTYPENSURL);
                        }
                    }
                }
                else {
                    // obtain corresponding tag name row from engine metadata for typenames
                    ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeTags().get(typeName);
                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable tagInfoList = (Hashtable)tagList.get(tagCount);
                        String currentTagPostNS = (String)tagInfoList.get(CacheConstants.ATTRNAME);
                        String currentTagNSUrl = (String)tagInfoList.get(CacheConstants.ATTRNAMENSURL);

                        /* Got the Tag ? */
                        if (currentTagPostNS.equals(currentTag) && (currentTagNSUrl.equals(currentTagNS)) ) {
                            // Before overwriting, the parent values move to grand and the current
                            // values move to parent. At the first level the parent values are
                            // still null when isArrayType is called.
                            prevTagArrayType = currentTagArrayType;
                            grandName = prevTagName;
                            grandTagNS = prevTagNS;
                            grandType = prevTagType;
                            grandNS = prevTagTypeNS;
                            grandDbType = prevTagDbType;

                            currentTagArrayType = isArrayType(prevTagTypeNS, prevTagType,request); //get the isArrayType from the parent complexType.

                            currentTagType = (String)tagInfoList.get(CacheConstants.ATTRTYPE);
                            currentTagTypeNS = (String)tagInfoList.get(CacheConstants.ATTRTYPENSURL);
                            currentTagDbType = (String)tagInfoList.get(CacheConstants.COLUMN_DATA_TYPE);

                            prevTagName = currentTagPostNS;
                            prevTagNS = currentTagNSUrl;
                            prevTagType = currentTagType;
                            prevTagTypeNS = currentTagTypeNS;
                            prevTagDbType = currentTagDbType;
                        }
                    }
                }
            }
            else {
                // below the first level, look the tag up in the type of its parent tag
                typeLevelIndex++;

                if (isAttribute(tag)) {                                 // attribute of the parent tag?
                    String subtag = tag.substring(1);                   // dbName starts at 1 in tag @dbName

                    // typeLevelIndex 2 means the attribute belongs to a first level tag. Simple
                    // tags key their attributes by typeName, FIELD_SEP and the tag ns and name.
                    // Complex types use their type ns and name followed by FIELD_SEP.
                    if (typeLevelIndex == 2) {
                        if (WFSUtil.isSimple(prevTagDbType)) {
                            // attribute of a simple tag of the feature type
                            ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeTagAttrs()
                                    .get(typeName + CacheConstants.FIELD_SEP + prevTagNS + CacheConstants.NS_SEP + prevTagName);
                            for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                                Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                                if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                    currentTagDbType = (String)attrInfoList.get(CacheConstants.COLUMN_DATA_TYPE);
                                    currentTagType = (String)attrInfoList.get(CacheConstants.ATTRTYPE);
                                    currentTagTypeNS = (String)attrInfoList.get(CacheConstants.ATTRTYPENSURL);
                                }
                            }
                        }
                        else {
                            // attribute of the complex type of the parent tag
                            ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                    .get(prevTagTypeNS + CacheConstants.NS_SEP + prevTagType + CacheConstants.FIELD_SEP);
                            for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                                Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                                if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                    // Complex type entries store types under DB_ATTRTYPE and
                                    // XML_TYPEATTRTYPE, not under the COLUMN_DATA_TYPE and
                                    // ATTRTYPE keys that feature type entries use.
                                    currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                    currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                    currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                }
                            }
                        }
                    }
                    else if (WFSUtil.isSimple(prevTagDbType)) {
                        // attribute of a simple tag inside the complex type of the grand tag
                        ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                .get(grandNS + CacheConstants.NS_SEP + grandType + CacheConstants.FIELD_SEP + prevTagNS
                                        + CacheConstants.NS_SEP + prevTagName);
                        // A simple tag below the first level is keyed under the complex type of
                        // its grand tag, followed by the tag's own ns and name.
                        for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                            Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                            if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            }
                        }
                    }
                    else {
                        // attribute of the complex type of the parent tag
                        ArrayList tagList = (ArrayList)request.getCacheManager().getFeatureTypeComplexTagAttrs()
                                .get(prevTagTypeNS + CacheConstants.NS_SEP + prevTagType + CacheConstants.FIELD_SEP);
                        for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                            Hashtable attrInfoList = (Hashtable)tagList.get(tagCount);
                            if (((String)attrInfoList.get(CacheConstants.ATTRNAME)).equals(subtag)) {
                                currentTagDbType = (String)attrInfoList.get(CacheConstants.DB_ATTRTYPE);
                                currentTagType = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                                currentTagTypeNS = (String)attrInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            }
                        }
                    }
                }
                else {
                    // obtain the child tags of the parent's complex type
                    ArrayList tagList = request.getCacheManager().getFeatureTypeComplexTags(prevTagNS + CacheConstants.NS_SEP + prevTagType);

                    for (int tagCount = 0; tagCount < tagList.size(); tagCount++) {
                        Hashtable tagInfoList = (Hashtable)tagList.get(tagCount);
                        String currentTagPostNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRNAME);
                        String currentTagPreNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                        if (currentTagPostNS.equals(currentTag) && (currentTagPreNS.equals(currentTagNS)) ) {
                            prevTagArrayType = currentTagArrayType;
                            grandName = prevTagName;
                            grandTagNS = prevTagNS;

                            grandType = prevTagType;
                            grandNS = prevTagTypeNS;
                            grandDbType = prevTagDbType;
                            // Below the first level, the array flag comes straight from the child
                            // entry instead of from isArrayType.
                            currentTagArrayType = (String)tagInfoList.get(CacheConstants.ISARRAYTYPE);
                            currentTagType = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRTYPE);
                            currentTagTypeNS = (String)tagInfoList.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            currentTagDbType = (String)tagInfoList.get(CacheConstants.DB_ATTRTYPE);

                            prevTagName = currentTagPostNS;
                            prevTagNS = currentTagPreNS;
                            prevTagType = currentTagType;
                            prevTagTypeNS = currentTagTypeNS;
                            prevTagDbType = currentTagDbType;
                        }
                    }
                }
            }
            // Set after every token except a skipped type name, so only one token is treated as
            // the first level.
            isRoot = false;
        }

        logger.finest("db attr type : " + currentTagDbType);
        logger.finest("xml attr type : " + currentTagType);

        String[] lineageAttrs = new String[4];
        lineageAttrs[0] = currentTagDbType;
        lineageAttrs[1] = currentTagType;
        lineageAttrs[2] = currentTagTypeNS;
        lineageAttrs[3] = currentTagArrayType;
        return lineageAttrs;
    }

    /**
     * Returns null when there are no children or every child is whitespace.
     */
    static Node getFirstNonWSChildNode(Node parentNode) {
         NodeList childNodes = parentNode.getChildNodes();
         for (int i=0; i<childNodes.getLength(); i++) {
             Node childNode = childNodes.item(i);
             if (isNotWSNode(childNode)) {
                  return childNode;
             }
         }
        return null;
     }
     
     /**
      * Returns the part after the first NS_SEP, or the whole string when there is none. The '['
      * check makes no difference to the result. For example, ns + NS_SEP + "road[2]" gives
      * "road[2]". An NS_SEP later in the name stays in place.
      */
     public static String getNameSegmentArr(String arrPropFullName) {
        String propName = "";
        int firstNSIndex = arrPropFullName.indexOf(CacheConstants.NS_SEP);

        if (arrPropFullName.indexOf('[') == -1) {
            if (firstNSIndex == -1) {
                propName = arrPropFullName;
            }
            else {
                propName = arrPropFullName.substring(firstNSIndex
                        + CacheConstants.NS_SEP.length());
            }
        }
        else {
            if (firstNSIndex == -1) {
                propName = arrPropFullName.substring(0);
            }
            else {
                propName = arrPropFullName.substring(firstNSIndex
                        + CacheConstants.NS_SEP.length());
            }
        }
        return propName;
    }

    static String getPrimaryKeyColType(WFSRequest request, String featureType)
    {
        return request.getCacheManager().getPrimaryKeyColType(featureType);
    }

    /**
     * Returns one Hashtable per row, mapping column name to CacheItem. Bind values come from
     * filterInfo. If a column name repeats, the later column overwrites the earlier one.
     */
    public static ArrayList loadTable(String tableName, Connection conn, String fsql, ArrayList params, ArrayList filterInfo, WFSRequest request,  Query proquery) throws SQLException {
        ArrayList rows = new ArrayList();
        OraclePreparedStatement pstmt = null;
        OracleResultSet rs = null;

        try {
            pstmt = (OraclePreparedStatement)conn.prepareStatement(fsql);
            request.getCacheManager().bindInputParams(conn, pstmt, filterInfo);

            logger.finest("DBCommand: " + fsql);
            WSProperties.logBindParams(logger, filterInfo);

            rs = (OracleResultSet)pstmt.executeQuery();
            ResultSetMetaData rsm = rs.getMetaData();

            ArrayList colTypes = new ArrayList();
            ArrayList colNames = new ArrayList();

            // Column types and names are read once from the metadata and reused for every row.
            for (int i = 1; i <= rsm.getColumnCount(); i++) {
                int jdbcOrclType;
                jdbcOrclType = WFSUtil.convertColumnTypeToJDBCOracleTypes(rsm.getColumnTypeName(i));
                colTypes.add(Integer.valueOf(jdbcOrclType));
                colNames.add(rsm.getColumnName(i));

                logger.finest("WFSProcessor.loadTable jdbcOrclType:" + jdbcOrclType);
                logger.finest("WFSProcessor.loadTable rsm.getColumnName(i) at i:" + rsm.getColumnName(i) + " at " + i);
            }

            int rowIndex = 0;


            while (rs.next()) {
                Hashtable colVals = new Hashtable();

                for (int i = 0; i < colTypes.size(); i++) {
                    int colType = ((Integer)colTypes.get(i)).intValue();
                    String colName = (String)colNames.get(i);
                    CacheItem cacheItem = null;

                    // the first column holds the formatted feature id when the feature type uses one
                    if (request.getCacheManager().isFormattedFTPKCols(tableName) && (i == 0)) {
                        // When the type uses a formatted feature id, column 1 is stored under
                        // FID_STR instead of its name, without XML type info. JDBC columns are
                        // 1-based, hence i+1.
                        cacheItem = request.getCacheManager().getCacheItem(rs, i+1, colType, null, request);
                        colVals.put(CacheConstants.FID_STR, cacheItem);
                    }
                    else {
                        String[] attrTypeInfo;

                        attrTypeInfo = request.getCacheManager().findXMLTypeInfo(request.getCacheManager().getNsUrlSegment(tableName),
                                                                                request.getCacheManager().getNameSegment(tableName),
                                                                                colName);

                        logger.finest("WFSProcessor.loadTable colType:" + colType);
                        logger.finest("WFSProcessor.loadTable colName:" + colName);


                        cacheItem = request.getCacheManager().getCacheItem(rs, i + 1, colType, attrTypeInfo, request, proquery, conn);
                        // Hashtable rejects null keys and values, so colName and cacheItem must
                        // not be null.
                        colVals.put(colName, cacheItem);
                    }
                }
                rows.add(colVals);

            }
        }
        finally {
            // Result set and statement are closed before the cached statement for fsql is cleared,
            // on success or failure.
            if (rs != null) { rs.close(); }
            if (pstmt != null) { pstmt.close(); }
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,fsql,true);
       }

        return rows;
    }

    // logs each entry of the list
    static void printArray(ArrayList printList) {
        if (printList != null) {
            for (int i = 0; i < printList.size(); i++) {
                 logger.finest((String)printList.get(i));
            }
        }
    }

    static XMLElement createElement(XMLDocument resultDoc, String nsURL, String prefix, String tagName) {
        // A name containing a double quote anywhere loses its first and last characters. For
        // example, "\"Road\"" becomes Road.
        if (tagName.indexOf("\"")>=0)
        {
            tagName=tagName.substring(1,tagName.length()-1);
        }
        // Without a prefix, nsURL is ignored and the element has no namespace.
        if (prefix == null) {
            return (XMLElement) resultDoc.createElement(tagName);
        }
        else {
            return (XMLElement) resultDoc.createElementNS(nsURL,prefix+":"+tagName);
        }
    }

    // true indicate it is legacy, otherwise false.
    // an srid that is not found is treated as legacy.
static boolean isLegacy(int srId, Connection conn) throws SQLException {
        logger.finest("srId : " + srId);
        String isLegacy = null;
		String sql=null;
        PreparedStatement pstmt= null;
        ResultSet rs=null;
        try {
            sql = "select IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, srId);
            logger.finest("DB Command: "+sql);
            logger.finest("Parameter 1 : "+srId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                isLegacy = (String)rs.getString(1);
            }
        }
        finally {
            if (rs != null)     {  rs.close();    }
            if (pstmt != null)  {  pstmt.close();  }

            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql, true);
        }

        // An SRID with no row is treated as legacy. The flag is compared case-insensitively with
        // WFSConstants.TRUE.
        if (isLegacy == null) {
            return true;
        }
        else if (isLegacy.equalsIgnoreCase(WFSConstants.TRUE)) {
            return true;
        }
        else {
            return false;
        }
    }


    // returns the position of the given name in the list, or -1.
    static int getIndex(ArrayList alDbVal, String pFullName) {
        ArrayList filterInfo = null;
        // Returns the first equal entry. A null pFullName never matches, and the result is then
        // -1.
        for (int i = 0; i < alDbVal.size(); i++) {
            if (((String)alDbVal.get(i)).equals(pFullName))
                return i;
}
        return -1;
    }

    /**
     * Appends column colIndex of each rsData row to the colData row at the same position. colData
     * needs at least as many rows as rsData.
     */
    static void copyColumn(ArrayList rsData, ArrayList colData, int colIndex) {
        for(int j=0;j<rsData.size();j++)
        {
            ArrayList xmlRow = (ArrayList)colData.get(j);
            ArrayList dbRow = (ArrayList)rsData.get(j);
            xmlRow.add(dbRow.get(colIndex));
        }

    }

    // get the typeNames out of the lines metadata list.
    static Vector getDBOperationMetadataFeatureTypes(ArrayList lineages)
    {
        Vector typeNamesVector = new Vector();

        for(int i=0; i<lineages.size(); i++)
        {
          DBOperationMetaData line = (DBOperationMetaData) lineages.get(i);
          // Order follows lineages, and duplicate type names are kept.
          typeNamesVector.add(line.getFeatureTypeNameNS()+ CacheConstants.NS_SEP + line.getFeatureTypeName());
        }
        return typeNamesVector;
    }

    /**
     * Runs one request under the read metadata lock. Type 1 and 2 run GetFeatureProcess, 3
     * GetCapabilitiesProcess, 4 DescribeFeatureTypeProcess, 5 LockFeature and 6 Transaction. Any
     * other type does nothing, but it still takes and releases the lock.
     */
    public static void processDB (WFSRequest request, Connection conn, WFSResult res) throws WFSException {

        // Acquire the read ML lock at the beginning for all requests need to go to server.
        request.getCacheManager().readerMDLock();

        // Six zeros are handed to GetFeatureProcess, which receives the same array for types 1 and
        // 2.
        double[] cached_Data = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

        TransactionRequest tReq = null;
        TransactionResponse tres = null;
        String st = null;

        try {
            switch (request.getType()) {
                case 1:
                    new GetFeatureProcess(request, conn, res).execute(cached_Data);
                    break;
                case 2:
                    new GetFeatureProcess(request, conn, res).execute(cached_Data);
                    break;
                case 3:
                    new GetCapabilitiesProcess(request, conn, res).execute();
                    break;
                case 4:
                    new DescribeFeatureTypeProcess(request, conn, res).execute();
                    break;
                case 5:
                    new LockFeature(request, conn, res).execute();
                    break;
                case 6:
                    Transaction ts = new Transaction(request, conn, res);
                    tres = ts.execute(tReq, st);
                    break;
                default:
            }
        }
        catch (java.sql.SQLException se) {
                throwWFSException(request, "WFS-1030", se);
            }
        catch (XSLException ex) {
            // Only an XSL failure during a transaction goes through rollbackTxn before it is
            // reported. Other failures are reported without a rollback here.
            if (request.getType() == 6) {
                rollbackTxn(conn, request, tReq, tres, st, ex);
            }
            throwWFSException(request, "WFS-1032", ex);
          }
        catch (RuntimeException exn) {
                throwWFSException(request, "WFS-1037", exn);
            }
        catch (WFSException wfsex) {
                // A WFSException is rethrown unchanged, so its own code is not replaced by
                // WFS-1038 in the catch below. WFSException is caught after RuntimeException, so
                // it cannot be a RuntimeException.
                throw wfsex;
            }
        catch (Exception e) {
                throwWFSException(request, "WFS-1038", e);
            }
        finally {
            // The unlock sits in a nested finally, so the lock is released even when deleting the
            // session tokens fails. An exception thrown here replaces any exception already
            // leaving the try block.
            try {
                // clear the current session token map for request types 2, 5 and 6
                if (request.getType() == 2
                    || request.getType() == 5
                    || request.getType() == 6) {
                        deleteCurrentSessionToken(conn, request);

                    }
            }

            finally {

                // Release ML lock
                request.getCacheManager().readerMDUnLock();
            }
        }
    }

    static void deleteCurrentSessionToken(Connection conn, WFSRequest request) throws WFSException {

        OracleCallableStatement pstmt= null;
        String dbCmd=null;
        try {
            // Deletes every row of the token map, not only the rows of this request.
            dbCmd = "begin delete from mdsys.CurrentSessionTokenMap$; end; ";
            pstmt = (OracleCallableStatement) conn.prepareCall(dbCmd);
            pstmt.execute();
            // This commit also makes permanent any other uncommitted work on conn, not only the
            // delete.
            conn.commit();
        }
        catch (java.sql.SQLException se) {
                throwWFSException(request, "WFS-1038", se);
            }
        finally {
            try {
                if (pstmt != null) { pstmt.close(); }
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbCmd, false);
            }
            catch (java.sql.SQLException se) {
                    throwWFSException(request, "WFS-1038", se);
                }
        }

    }

    /**
     * Does nothing when the transaction status is success, and in that case ex is not rethrown.
     * Otherwise it rolls back, then rethrows ex if it is a WFSException, or reports it as
     * WFS-1038. An SQLException raised while rolling back or updating is reported as WFS-1038.
     */
    static void rollbackTxn(Connection conn, WFSRequest req, TransactionRequest tReq, TransactionResponse tres, String st, Exception ex)
            throws WFSException {

        // if failed, always rollback changes.
        // however, we need to update the session token table to replace
        // the old_session_token with new session token.
        if (!tres.getStatusSuccess())
        {
            try
            {
                // The rollback comes before the token update, so the commit below persists only
                // the new session token.
                conn.rollback();

                // need to update lock/session token info if lock ID is provided.
                if ( (tReq.getLockId() != null) && (st!=null) )
                {
                    // also need to update replace the <oldSessionToken> with <newSessionToken>/
                    String lockId = tReq.getLockId();
                    OracleCallableStatement stmt= null;
                    String sqlStr = null;
                    try {
                        sqlStr = "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end; ";
                        stmt = (OracleCallableStatement) conn.prepareCall(sqlStr);
                        stmt.setString(1, lockId);
                        stmt.setString(2, st);
                        logger.finest("DB Command: "+sqlStr);
                        logger.finest("Parameter 1: "+lockId);
                        logger.finest("Parameter 2: "+st);
                        stmt.execute();
                    }
                    finally {
                        // The statement is closed and cleared before the commit, even when the
                        // update fails.
                        if (stmt != null) { stmt.close(); }
                        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, false);
                    }
                    conn.commit();

                    if (ex!=null && ex instanceof WFSException)
                    {
                        throw (WFSException)ex;
                    }

                    throwWFSException(req, "WFS-1038", ex);
                }
                else
                {
                   if (ex!=null && ex instanceof WFSException)
                        {
                            throw (WFSException) ex;
                        }

                    throwWFSException(req, "WFS-1038", ex);

                }
            }
            catch (java.sql.SQLException se)
            {
                throwWFSException(req, "WFS-1038", se);
            }
        }
    }

    static {
        WFSProcessor.logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
        WFSProcessor.debug = false;
    }
    
    /**
     * Builds two parallel MDSYS.STRINGLIST arrays: the values as text, and at the same index a
     * type name for each value. Codes are java.sql.Types values: 12, 1, -1 and 2005 are VARCHAR,
     * CHAR, LONGVARCHAR and CLOB; 2, 4, -5, 6, 8, 7 and 3 are numeric types; 91 and 93 are DATE
     * and TIMESTAMP; -101 and -102 are Oracle's TIMESTAMPTZ and TIMESTAMPLTZ. A code outside these
     * groups leaves a null type name at that index, and both arrays still have bindParams.size()
     * entries.
     */
    static ARRAY[] getBindParamInfo(final ArrayList bindParams, final Connection connection) throws SQLException {
        final ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", connection);
        final Datum[] values = new Datum[bindParams.size()];
        final Datum[] typeNames = new Datum[bindParams.size()];
        for (int i = 0; i < bindParams.size(); ++i) {
            final CacheItem cacheItem = (CacheItem) bindParams.get(i);
            WFSProcessor.logger.finest("ci.strVal(): " + cacheItem.strVal());
            values[i] = new CHAR(cacheItem.strVal(), CHAR.DEFAULT_CHARSET);
            // Map the item's JDBC type code to the type name passed with the values
            if (cacheItem.getType() == 12 || cacheItem.getType() == 1 || cacheItem.getType() == -1 || cacheItem.getType() == 2005) {
                typeNames[i] = new CHAR("VARCHAR", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : VARCHAR");
            }
            else if (cacheItem.getType() == 2 || cacheItem.getType() == 4 || cacheItem.getType() == -5 || cacheItem.getType() == 6 || cacheItem.getType() == 8 || cacheItem.getType() == 7 || cacheItem.getType() == 3) {
                typeNames[i] = new CHAR("NUMBER", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : NUMBER");
            }
            else if (cacheItem.getType() == 91 || cacheItem.getType() == 93 || cacheItem.getType() == -101 || cacheItem.getType() == -102) {
                typeNames[i] = new CHAR("TIMESTAMP", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : TIMESTAMP");
            }
        }
        // Both arrays use the same STRINGLIST descriptor, so the type names are passed as strings
        // as well.
        final ARRAY valueArray = new ARRAY(descriptor, connection, values);
        final ARRAY typeNameArray = new ARRAY(descriptor, connection, typeNames);
        final ARRAY[] result = new ARRAY[] { valueArray, typeNameArray };
        return result;
    }
    
    /**
     * Runs the lock's filter against the feature table and returns the primary key values of each
     * matching row, one inner list per row, in key column order. It also appends one "COL = ? "
     * term per key column to stringBuffer, joined by AND, for the caller to bind with those
     * values. For keys ID and VER it selects "t.ID,t.VER" and appends "ID = ?  AND VER = ? ". The
     * buffer is appended to, not cleared.
     */
    static ArrayList generateWhereClauseById(final String xmlTypeName, final Lock lock, final Connection connection, final WFSRequest wfsRequest, final StringBuffer stringBuffer) throws SQLException, DataException, CacheException, WFSException {
        final ArrayList rootAttrs = ((LockFeatureRequest)wfsRequest.getRequest()).getRootAttrs();
        final ArrayList<CacheItem> bindParams = new ArrayList<CacheItem>();
        final String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(xmlTypeName);
        // generateWhereClause fills bindParams with values for its own placeholders, and they must
        // be bound in that order. The alias "t" must match the "t." prefix on the selected
        // columns.
        final String filterClause = wfsRequest.getCacheManager().generateWhereClause(connection, lock.getFilter(), xmlTypeName, "t", rootAttrs, (ArrayList)bindParams, wfsRequest.getScopedNSList(), lock.getIndexViewJoin(), lock.getIndexInfo(), null);
        final ArrayList primaryKeyCols = wfsRequest.getCacheManager().getPrimaryKeyCols(xmlTypeName);
        String selectClause = " select ";
        for (int i = 0; i < primaryKeyCols.size(); ++i) {
            selectClause = selectClause + "t." + primaryKeyCols.get(i);
            if (i < primaryKeyCols.size() - 1) {
                selectClause += ",";
            }
            if (i == 0) {
                stringBuffer.append(primaryKeyCols.get(i) + " = ? ");
            }
            else {
                stringBuffer.append(" AND " + primaryKeyCols.get(i) + " = ? ");
            }
        }
        final String query = selectClause + " from " + featureTableName + " where  " + filterClause;
        OracleResultSet rs = null;
        OraclePreparedStatement stmt = null;
        ArrayList<ArrayList<CacheItem>> keyRows = null;
        try {
            stmt = (OraclePreparedStatement) connection.prepareStatement(query);
            wfsRequest.getCacheManager().bindInputParams(connection, stmt, bindParams);
            WFSProcessor.logger.finest("DB Command :" + query);
            WSProperties.logBindParams(WFSProcessor.logger, bindParams);
            rs = (OracleResultSet)stmt.executeQuery();
            keyRows = new ArrayList<ArrayList<CacheItem>>();
            final ResultSetMetaData metaData = rs.getMetaData();
            final ArrayList<Integer> columnTypes = new ArrayList<Integer>();
            final ArrayList columnNames = new ArrayList();
            // Column metadata is read once with 1-based indexes and reused for every row. The j +
            // 1 below converts back to a 1-based column index.
            for (int col = 1; col <= metaData.getColumnCount(); ++col) {
                columnTypes.add(WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(col)));
                columnNames.add(metaData.getColumnName(col));
            }
            while (rs.next()) {
                final ArrayList<CacheItem> keyValues = new ArrayList<CacheItem>();
                for (int j = 0; j < columnTypes.size(); ++j) {
                    final int columnType = columnTypes.get(j);
                    final String columnName = (String) columnNames.get(j);
                    final CacheManager cacheManager = wfsRequest.getCacheManager();
                    // A column's XML type info is found from the feature type's namespace URL and
                    // name segments together with the column name.
                    keyValues.add(cacheManager.getCacheItem(rs, j + 1, columnType, cacheManager.findXMLTypeInfo(CacheManager.getNsUrlSegment(xmlTypeName), cacheManager.getNameSegment(xmlTypeName), columnName), wfsRequest));
                }
                keyRows.add(keyValues);
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            // This must receive the same SQL text that was prepared, which is why query is passed.
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, query, true);
        }
        return keyRows;
    }
    
    static void lockRowsMT(final Node filter, final Connection conn, final WFSRequest request, final TransactionResponse transactionResponse, final boolean firstLock, final ArrayList typeNameNSURLs, final ArrayList typeNames, final ArrayList nsList) throws SQLException, DataException, CacheException {
    }
    
    static void unLockRowsMT(final Node filter, final Connection conn, final WFSRequest request, final String lockId, final ArrayList typeNameNSURLs, final ArrayList typeNames, final ArrayList nsList) throws SQLException, DataException, CacheException {
    }
    
    static String getFid(final ArrayList keyValues) {
        String fid = "";
        for (int i = 0; i < keyValues.size(); ++i) {
            if (i > 0) {
                fid += ";";
            }
            fid = ((CacheItem) keyValues.get(i)).strVal();
        }
        return fid;
    }
    
    /**
     * Declares each request namespace as an xmlns:prefix attribute. Entries are {prefix, uri}; a
     * null prefix or the prefix "xmlns" is skipped, so no default namespace is declared here.
     */
    public static void addAttrNSDesc(final WFSRequest wfsRequest, final XMLElement xmlElement) {
        final ArrayList nsList = wfsRequest.getNSList();
        for (int i = 0; i < nsList.size(); ++i) {
            final String[] ns = (String[]) nsList.get(i);
            if (ns[0] != null) {
                if (!ns[0].equals("xmlns")) {
                    xmlElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns[0], ns[1]);
                }
            }
        }
    }
    
    static String extractSuffix(final String s) {
        return s;
    }
    
    /**
     * Rebuilds a qualified path from a SPATIALPATHELEMSEP-separated string, and the first token
     * never appears in the result. Each later step that has a namespace URL (neither null nor
     * WFSConstants.NULL) gets the prefix "sal" + stepNo, declared on xmlElement. stepNo counts
     * emitted steps, so steps A (with URL), B (without) and C (with URL) give "sal1:A/B/sal3:C".
     * With fewer than two tokens the result is "".
     */
    public static String processPath(final String path, final XMLElement xmlElement, final CacheManager cacheManager) {
        final WSStringTokenizer steps = new WSStringTokenizer(path, CacheConstants.SPATIALPATHELEMSEP);
        int stepNo = 1;
        int first = 1;
        String qualifiedPath = "";
        String nextPath;
        while (steps.hasMoreTokens()) {
            final String step = steps.nextToken();
            if (first == 1) {
                first = 0;
            }
            else {
                final String nsUrlSegment = CacheManager.getNsUrlSegment(step);
                final String nameSegment = cacheManager.getNameSegment(step);
                if (nsUrlSegment != null && !nsUrlSegment.equals(WFSConstants.NULL)) {
                    WFSProcessor.logger.finest("************************************  nsUrl: " + nsUrlSegment);
                    xmlElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sal" + stepNo, nsUrlSegment);
                    if (qualifiedPath.equals("")) {
                        nextPath = qualifiedPath + "sal" + stepNo + ":" + nameSegment;
                    }
                    else {
                        nextPath = qualifiedPath + "/sal" + stepNo + ":" + nameSegment;
                    }
                }
                else if (qualifiedPath.equals("")) {
                    nextPath = qualifiedPath + nameSegment;
                }
                else {
                    nextPath = qualifiedPath + "/" + nameSegment;
                }
                qualifiedPath = nextPath;
                ++stepNo;
            }
        }
        return qualifiedPath;
    }
    
    /**
     * A path with no "/" is a single step, prefixed with prefix: ("geom", "ns") gives "/ns:geom".
     * Otherwise each step's namespace URL is looked up in nsList entries of the form {prefix, uri}
     * and rewritten as "/prefix:name".
     */
    static String getFullSpatialPath(final String path, final String prefix, final ArrayList nsList, final CacheManager cacheManager) {
        if (path.indexOf("/") < 0) {
            return "/" + prefix + ":" + path;
        }
        final StringTokenizer steps = new StringTokenizer(path, "/");
        String fullPath = "";
        String qualifiedStep = "";
        while (steps.hasMoreTokens()) {
            final String step = steps.nextToken();
            final String nsUrlSegment = CacheManager.getNsUrlSegment(step);
            final String nameSegment = cacheManager.getNameSegment(step);
            for (int i = 0; i < nsList.size(); ++i) {
                final String[] ns = (String[]) nsList.get(i);
                if (ns[1].equals(nsUrlSegment)) {
                    qualifiedStep = ns[0] + ":" + nameSegment;
                    break;
                }
            }
            fullPath = fullPath + "/" + qualifiedStep;
        }
        return fullPath;
    }
    
    /**
     * Reads the feature type's PRIMARY_KEY entry, upper-cases it and splits it on PK_SEPARATOR. A
     * two-column key therefore yields two upper-case names in their stored order.
     */
    static ArrayList getFtKeyColName(final String featureType, final WFSRequest wfsRequest) {
        final StringTokenizer stringTokenizer = new StringTokenizer(((String)((Hashtable)wfsRequest.getCacheManager().getFeatureTypeTable().get(featureType)).get(CacheConstants.PRIMARY_KEY)).toUpperCase(), CacheConstants.PK_SEPARATOR);
        final ArrayList<String> keyCols = new ArrayList<String>();
        while (stringTokenizer.hasMoreTokens()) {
            keyCols.add(stringTokenizer.nextToken());
        }
        return keyCols;
    }
    
    /**
     * Builds "insert into OWNER.TABLE values (...)" with one entry per table column in COLUMN_ID
     * order, so the values line up with the table by position without naming columns. Each bound
     * value is appended to bindParams in the order of its "?", so bindParams can be bound
     * sequentially. tableName must be "owner.table"; it is split at the first dot, and without a
     * dot substring throws StringIndexOutOfBoundsException. Owner and table are matched as stored
     * in all_tab_columns, so their case must match. ftInfo is an output: ftInfo[0] receives the key
     * values joined by PK_SEPARATOR_VAL in column order, and ftInfo[1] receives the key CacheItems.
     */
    static String populateBindParams(final ArrayList bindParams, final String tableName, final Connection connection, final Hashtable columnValues, final ArrayList keyColNames, final Object[] ftInfo) throws SQLException {
        // Resetting the outputs means a table whose key columns carry no values yields "" and an
        // empty list.
        ftInfo[0] = "";
        ftInfo[1] = new ArrayList();
        final StringBuffer insert = new StringBuffer(" insert into " + tableName + " values (");
        final String owner = tableName.substring(0, tableName.indexOf("."));
        final String table = tableName.substring(tableName.indexOf(".") + 1);
        final String query = "select column_name, data_type, data_type_owner from all_tab_columns where table_name = ? and owner = ? order by COLUMN_ID ";
        OraclePreparedStatement stmt = null;
        OracleResultSet rs = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(query);
            WFSProcessor.logger.finest("tab_owner : " + owner + " tab_name : " + table);
            stmt.setString(1, table);
            stmt.setString(2, owner);
            WFSProcessor.logger.finest("DB Command : " + query);
            WFSProcessor.logger.finest("Parameter 1: " + table);
            WFSProcessor.logger.finest("Parameter 2: " + owner);
            rs = (OracleResultSet)stmt.executeQuery();
            while (rs.next()) {
                final String colName = rs.getString(1);
                final String colDataType = rs.getString(2);
                final String colDataTypeOwner = oracle.spatial.util.Util.checkSQLName(rs.getString(3), CacheConstants.ObjNameMaxLen);
                WFSProcessor.logger.finest("DB METADATA :  colName : " + colName + " colDataType : " + colDataType + " colDataTypeOwner : " + colDataTypeOwner);
                // A value present in columnValues becomes a placeholder. Columns named in
                // keyColNames also add that value to the feature id in ftInfo[0] and to ftInfo[1].
                if (WFSUtil.isSimpleDBType(colDataType, colDataTypeOwner)) {
                    if (columnValues.get(colName) != null) {
                        bindParams.add(columnValues.get(colName));
                        insert.append(" ?,");
                        if (ProcessUpdate.isInArrayList(colName, keyColNames)) {
                            if (ftInfo[0].equals("")) {
                                ftInfo[0] = ftInfo[0] + ((CacheItem) columnValues.get(colName)).strVal();
                            }
                            else {
                                ftInfo[0] = ftInfo[0] + CacheConstants.PK_SEPARATOR_VAL + ((CacheItem) columnValues.get(colName)).strVal();
                            }
                            ((ArrayList)ftInfo[1]).add(columnValues.get(colName));
                        }
                    }
                    else if (!ProcessUpdate.isInArrayList(colName, keyColNames)) {
                        insert.append(" NULL,");
                    }
                }
                else if (isArrayDataType(colDataType, colDataTypeOwner, connection)) {
                    final Hashtable arrayValues = (Hashtable) columnValues.get(colName);
                    if (arrayValues != null) {
                        final Enumeration keys = arrayValues.keys();
                        // This only logs the keys; walking the enumeration does not change
                        // arrayValues.
                        while (keys.hasMoreElements()) {
                            WFSProcessor.logger.finest("key: " + (String) keys.nextElement());
                        }
                    }
                    if (arrayValues != null) {
                        insert.append(" " + populateDBArrBindParams(bindParams, colDataTypeOwner, colDataType, connection, arrayValues));
                        insert.append(",");
                    }
                    else {
                        insert.append(" NULL,");
                    }
                }
                else {
                    final Hashtable objectValues = (Hashtable) columnValues.get(colName);
                    if (objectValues != null) {
                        insert.append(" " + populateDBObjectBindParams(bindParams, colDataTypeOwner, colDataType, connection, objectValues));
                        insert.append(",");
                    }
                    else {
                        insert.append(" NULL,");
                    }
                }
            }
        }
        catch (SQLException ex) {
            if (WFSProcessor.debug) {
                ex.printStackTrace(System.out);
            }
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, query, true);
        }
        String text = insert.toString();
        text = text.substring(0, text.length() - 1);
        String insertStatement = text + ")";
        WFSProcessor.logger.finest(" Insert Statement: " + insertStatement);
        return insertStatement;
    }
    
    /**
     * Renders an object value as OWNER.TYPE( ... ) with one entry per attribute in ATTR_NO order.
     * Nested collection and object attributes are handled by recursion. Because the walk is
     * depth-first and appends to bindParams as it writes each "?", bindParams order always matches
     * placeholder order.
     */
    static String populateDBObjectBindParams(final ArrayList bindParams, final String typeOwner, final String typeName, final Connection connection, final Hashtable attrValues) throws SQLException {
        final StringBuffer constructor = new StringBuffer(" " + typeOwner + "." + typeName + "(");
        final String query = "select ATTR_NAME, ATTR_TYPE_OWNER, ATTR_TYPE_NAME from all_type_attrs where owner = ? and type_name = ? order by ATTR_NO";
        OraclePreparedStatement stmt = null;
        OracleResultSet rs = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(query);
            WFSProcessor.logger.finest("type_owner : " + typeOwner + " typeName : " + typeName);
            stmt.setString(1, typeOwner);
            stmt.setString(2, typeName);
            WFSProcessor.logger.finest("DB Command : " + query);
            WFSProcessor.logger.finest("Parameter 1:" + typeOwner);
            WFSProcessor.logger.finest("Parameter 2:" + typeName);
            rs = (OracleResultSet)stmt.executeQuery();
            while (rs.next()) {
                final String attrName = rs.getString(1);
                final String attrTypeOwner = rs.getString(2);
                final String attrTypeName = rs.getString(3);
                // Arguments are passed as (type name, type owner), the same order isArrayDataType
                // expects.
                if (WFSUtil.isSimpleDBType(attrTypeName, attrTypeOwner)) {
                    if (attrValues.get(attrName) != null) {
                        bindParams.add(attrValues.get(attrName));
                        constructor.append(" ?,");
                    }
                    else {
                        constructor.append(" NULL,");
                    }
                }
                else if (isArrayDataType(attrTypeName, attrTypeOwner, connection)) {
                    final Hashtable arrayValues = (Hashtable) attrValues.get(attrName);
                    if (arrayValues != null) {
                        constructor.append(" " + populateDBArrBindParams(bindParams, attrTypeOwner, attrTypeName, connection, arrayValues));
                        constructor.append(",");
                    }
                    else {
                        constructor.append(" NULL,");
                    }
                }
                else {
                    final Hashtable objectValues = (Hashtable) attrValues.get(attrName);
                    if (objectValues != null) {
                        constructor.append(" " + populateDBObjectBindParams(bindParams, attrTypeOwner, attrTypeName, connection, objectValues));
                        constructor.append(",");
                    }
                    else {
                        constructor.append(" NULL,");
                    }
                }
            }
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, query, true);
        }
        String text = constructor.toString();
        text = text.substring(0, text.length() - 1);
        final String constructorStr = text + ")";
        return constructorStr;
    }
    
    /**
     * Renders a collection value as a constructor call OWNER.TYPE( ... ). The element type comes
     * from all_coll_types. Element values are read from elemValues keys "OWNER.ELEMTYPE_elem_N", or
     * "ELEMTYPE_elem_N" when no element owner was read, with N = 1, 2, and so on. For example,
     * element type NUMBER with no owner reads "NUMBER_elem_1", then "NUMBER_elem_2". Each bound
     * value is appended to bindParams in the same order as its "?".
     */
    static String populateDBArrBindParams(final ArrayList bindParams, final String typeOwner, final String typeName, final Connection connection, final Hashtable elemValues) throws SQLException {
        final StringBuffer constructor = new StringBuffer(" " + typeOwner + "." + typeName + "(");
        final String query = "select ELEM_TYPE_OWNER, ELEM_TYPE_NAME from all_coll_types where owner = ? and type_name = ? ";
        OraclePreparedStatement stmt = null;
        OracleResultSet rs = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(query);
            WFSProcessor.logger.finest("type_owner : " + typeOwner + " typeName : " + typeName);
            stmt.setString(1, typeOwner);
            stmt.setString(2, typeName);
            WFSProcessor.logger.finest("DB Command : " + query);
            WFSProcessor.logger.finest("Parameter 1 :" + typeOwner);
            WFSProcessor.logger.finest("Parameter 2 :" + typeName);
            rs = (OracleResultSet)stmt.executeQuery();
            String elemTypeOwner = null;
            String elemTypeName = null;
            if (rs.next()) {
                elemTypeOwner = oracle.spatial.util.Util.checkSQLName(rs.getString(1), CacheConstants.ObjNameMaxLen);
                elemTypeName = oracle.spatial.util.Util.checkSQLName(rs.getString(2), CacheConstants.ObjNameMaxLen);
            }
            int elemNo = 1;
            // Element keys are numbered from 1; stop at the first missing one
            while (true) {
                String elemKey;
                if (elemTypeOwner == null) {
                    elemKey = elemTypeName + "_elem" + "_" + elemNo;
                }
                else {
                    elemKey = elemTypeOwner + "." + elemTypeName + "_elem" + "_" + elemNo;
                }
                if (WFSUtil.isSimpleDBType(elemTypeName, elemTypeOwner)) {
                    if (elemValues.get(elemKey) == null) {
                        break;
                    }
                    bindParams.add(elemValues.get(elemKey));
                    constructor.append(" ?,");
                }
                else if (isArrayDataType(elemTypeName, elemTypeOwner, connection)) {
                    final Hashtable arrayValues = (Hashtable) elemValues.get(elemKey);
                    if (arrayValues != null) {
                        constructor.append(" " + populateDBArrBindParams(bindParams, elemTypeOwner, elemTypeName, connection, arrayValues));
                        constructor.append(",");
                    }
                    else {
                        constructor.append(" NULL,");
                    }
                }
                else {
                    final Hashtable objectValues = (Hashtable) elemValues.get(elemKey);
                    if (objectValues == null) {
                        break;
                    }
                    constructor.append(" " + populateDBObjectBindParams(bindParams, elemTypeOwner, elemTypeName, connection, objectValues));
                    constructor.append(",");
                }
                ++elemNo;
            }
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, query, true);
        }
        String text = constructor.toString();
        text = text.substring(0, text.length() - 1);
        final String constructorStr = text + ")";
        return constructorStr;
    }
    
    /**
     * Returns true when type typeName owned by typeOwner has a row in all_coll_types, meaning it is
     * a collection type. Name comes first and owner second, but they are bound in reverse order to
     * match the query. Each call runs one query.
     */
    static boolean isArrayDataType(final String typeName, final String typeOwner, final Connection connection) throws SQLException {
        final String query = "select ELEM_TYPE_OWNER, ELEM_TYPE_NAME from all_coll_types where owner = ? and type_name = ? ";
        OraclePreparedStatement stmt = null;
        OracleResultSet rs = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(query);
            stmt.setString(1, typeOwner);
            stmt.setString(2, typeName);
            WFSProcessor.logger.finest("DB Command : " + query);
            WFSProcessor.logger.finest("Parameter 1: " + typeOwner);
            WFSProcessor.logger.finest("Parameter 2: " + typeName);
            rs = (OracleResultSet)stmt.executeQuery();
            return rs.next();
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, query, true);
        }
    }
    
    /**
     * Finds the attribute named tagName and reports whether its type is registered as a complex tag
     * with ISARRAYTYPE "Y". isFeatureTypeTag selects the key set: ATTRNAME/ATTRTYPE/ATTRTYPENSURL
     * when true, the XML_TYPEATTR keys when false. The type key is namespace URL + NS_SEP + type name, and only
     * the first complex tag entry is checked. Scanning continues after a non-array match. The
     * result is false for a null list or no match.
     */
    static boolean isTagTypeArray(final String tagName, final ArrayList tagMetadata, final boolean isFeatureTypeTag, final WFSRequest wfsRequest) throws WFSException {
        if (isFeatureTypeTag) {
            if (tagMetadata != null) {
                for (int i = 0; i < tagMetadata.size(); ++i) {
                    final Hashtable<String, String> tagInfo = (Hashtable<String, String>)tagMetadata.get(i);
                    if (tagInfo.get(CacheConstants.ATTRNAME).equals(tagName)) {
                        final String attrType = tagInfo.get(CacheConstants.ATTRTYPE);
                        final String attrTypeNsUrl = tagInfo.get(CacheConstants.ATTRTYPENSURL);
                        final ArrayList<Hashtable<String, String>> featureTypeComplexTags = wfsRequest.getCacheManager().getFeatureTypeComplexTags(attrTypeNsUrl + CacheConstants.NS_SEP + attrType);
                        if (featureTypeComplexTags != null) {
                            final String isArray = featureTypeComplexTags.get(0).get(CacheConstants.ISARRAYTYPE);
                            if (isArray != null && isArray.equals("Y")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if (tagMetadata != null) {
            for (int j = 0; j < tagMetadata.size(); ++j) {
                final Hashtable<String, String> tagInfo = (Hashtable<String, String>)tagMetadata.get(j);
                if (tagInfo.get(CacheConstants.XML_TYPEATTRNAME).equals(tagName)) {
                    final String attrType = tagInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                    final String attrTypeNsUrl = tagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                    final ArrayList<Hashtable<String, String>> featureTypeComplexTags = wfsRequest.getCacheManager().getFeatureTypeComplexTags(attrTypeNsUrl + CacheConstants.NS_SEP + attrType);
                    if (featureTypeComplexTags != null) {
                        final String isArray = featureTypeComplexTags.get(0).get(CacheConstants.ISARRAYTYPE);
                        if (isArray != null && isArray.equals("Y")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Applies only when dbType contains ".XMLTYPE", ignoring case; otherwise cacheItem is left
     * unchanged. The first non-whitespace child of node is serialised and stored as an XMLType of
     * type XML_TYPE.
     */
    static void populateCacheItemXML(final String dbType, final CacheItem cacheItem, final Node node, final Connection connection) throws SQLException, DataException, IOException {
        final Node firstNonWSChildNode = getFirstNonWSChildNode(node);
        if (dbType.toUpperCase().indexOf(".XMLTYPE") > -1) {
            final XMLDocument xmlDocument = new XMLDocument();
            // DOM does not allow appending a node owned by another document, so importNode with
            // deep = true copies the whole subtree into this one.
            xmlDocument.appendChild(xmlDocument.importNode(firstNonWSChildNode, true));
            final StringWriter out = new StringWriter();
            xmlDocument.print(new PrintWriter(out));
            final XMLType content = new XMLType(connection, out.toString());
            cacheItem.setType(CacheConstants.XML_TYPE);
            cacheItem.setContent(content);
        }
    }

    /**
     * Fills c from the first non-whitespace child of tagNode, chosen by the column's database
     * type. Type names are matched case-insensitively, and c is left untouched for any type not
     * listed here.
     */
    static void populateCacheItem(Connection conn, WFSRequest request,
    		String dbType, String xmlType, CacheItem c, Node tagNode,
    		ArrayList nsList, Hashtable scopedNSList, boolean supportGML3)
    		throws SQLException, WFSException, DateException {

    	Node tempNode = WFSProcessor.getFirstNonWSChildNode( tagNode );
    	String dbTypeToUpper = dbType.toUpperCase();

    	if (dbTypeToUpper.equals("VARCHAR2") ||
    			dbTypeToUpper.equals("CHAR") ||
    			dbTypeToUpper.equals("NCHAR") ||
    			dbTypeToUpper.equals("NVARCHAR2")) {
    		c.setContent( tempNode.getNodeValue() );
    		c.setType(Types.VARCHAR);
    	}
    	else if (dbTypeToUpper.equals("INTEGER")) {
    		c.setContent(new Integer( tempNode.getNodeValue() ));
    		c.setType(Types.INTEGER);
    	}
    	else if (dbTypeToUpper.equals("NUMBER")) {
    		// For a boolean XML type only TRUE/1 and FALSE/0 are accepted, in any case, and are
    		// stored as NUMBER 1 or 0. Any other text raises WFS-1059.
    		if (xmlType !=null && xmlType.equalsIgnoreCase("boolean"))
    		{
                logger.finest("tagNode.getNodeValue(): " + tempNode.getNodeValue());
    			if (tempNode.getNodeValue().equalsIgnoreCase("TRUE") ||
    						tempNode.getNodeValue().equalsIgnoreCase("1"))
    					c.setContent(new NUMBER(1));
    			else if (tempNode.getNodeValue().equalsIgnoreCase("FALSE") ||
    						tempNode.getNodeValue().equalsIgnoreCase("0"))
    				c.setContent(new NUMBER(0));
    			else
    				WFSProcessor.throwWFSException(request, "WFS-1059", null);
    		}
    		else
    			c.setContent( new NUMBER( tempNode.getNodeValue() ) );
    		// This is reached for both the boolean and the plain numeric path.
    		c.setType(Types.NUMERIC);
    	}
    	else if (dbTypeToUpper.equals("FLOAT")) {
    		c.setContent(new Float( tempNode.getNodeValue() ));
    		c.setType(Types.FLOAT);
    	}
    	else if (dbTypeToUpper.equals("DOUBLE")) {
    		c.setContent(new Double( tempNode.getNodeValue() ));
    		c.setType(Types.DOUBLE);
    	}
    	else if (dbTypeToUpper.equals("BIGINT")) {
    		c.setContent(new BigDecimal( tempNode.getNodeValue() ));
    		c.setType(Types.BIGINT);
    	}
    	else if (dbTypeToUpper.indexOf(".SDO_GEOMETRY") > -1) {

    		c.setType(CacheConstants.SPATIAL_TYPE);

    		String srsName = null;
    		NamedNodeMap attrList = tempNode.getAttributes();
    		String attrNameStr = "";

    		// The attribute must be named exactly srsName, so a prefixed attribute name is not
    		// picked up.
    		for( int i = 0; i < attrList.getLength(); i++ ) {

    			Node attrNode = attrList.item( i );
    			attrNameStr = attrNode.getNodeName();

    			if( attrNameStr.equals("srsName") ) {
    				srsName = attrNode.getNodeValue();
    			}
    		}

    		String nsPrefix = null;
    		String srsNameSpace = null;
    		// The prefix is everything before the last colon, so "EPSG:4326" gives "EPSG". A
    		// srsName without a colon leaves nsPrefix null and skips namespace resolution.
    		if( srsName != null && srsName.lastIndexOf( ":" ) > -1 ) {
    			nsPrefix = srsName.substring( 0, srsName.lastIndexOf( ":" ) );
    		}

    		if( nsPrefix != null ) {
    			// SDO and EPSG prefixes are passed through to the GML parser without a namespace
    			// lookup. Any other prefix is resolved as an in-scope xmlns declaration.
    			if(nsPrefix.equalsIgnoreCase("SDO") || nsPrefix.equalsIgnoreCase("EPSG")) {
    				// no need to do anything
    			}
    			else {
		    		if( srsNameSpace == null ) {
		    			srsNameSpace = resolveNSValue( scopedNSList, tempNode, "xmlns:" + nsPrefix);
		    		}
    			}
    		}
    		JGeometry geom = null;
    		try {
    			// The GML parser is given the connection through static state, which is reset to
    			// null on success and on both failure paths.
    			GML.setConnection(conn);

    			if (srsNameSpace == null)
    			{
    				if( supportGML3 != true )
    					geom = oracle.spatial.util.GML.fromNodeToGeometry( tempNode );
    				else
    					geom = oracle.spatial.util.GML3g.fromNodeToGeometry( tempNode );
    			}
    			else
    			{
    		    	// The namespace is set only around the parse call and cleared straight after
    		    	// it.
    		    	oracle.spatial.util.GML.setsrsNameSpace( srsNameSpace );
    		    	if(supportGML3 != true )
    		    		geom = oracle.spatial.util.GML.fromNodeToGeometry( tempNode );
    		    	else
    		    		geom = oracle.spatial.util.GML3g.fromNodeToGeometry( tempNode );
    		    	oracle.spatial.util.GML.setsrsNameSpace(null);
    			}

    			// Only 1.1.0 requests fill in a missing SRID (0), taking it from the request-wide
    			// srsName or from metadata.
    			if( request.getVersion()!=null && request.getVersion().equals("1.1.0") && geom.getSRID() == 0 )
    				geom.setSRID(getSRIDFromGlobalSrsNameOrMetadata(conn,request));
    			c.setContent(geom);
    			GML.setConnection(null);

    		}
    		catch( SQLException e ){
    			geom = null;
    			c.setContent( geom );
    			GML.setConnection(null);
    			WFSProcessor.throwWFSException( request, "WFS-1034", e );
    		}
    		catch( Exception e ) {
    			geom = null;
    			c.setContent( geom );
    			GML.setConnection(null);
    			WFSProcessor.throwWFSException( request, "WFS-1033", e );
    		}
    	}
    	else if( dbTypeToUpper.equals("DATE") || dbTypeToUpper.indexOf("TIMESTAMP") > -1 ||
    			 dbTypeToUpper.equals("TIMESTAMPTZ") || dbTypeToUpper.equals("TIMESTAMPLTZ") ||
    			 dbTypeToUpper.equals("TIME") ) {
    		String strTimeStamp = tempNode.getNodeValue().trim();
    		Date tmpDate = null;
    		// DateUtil.parse signals bad text with DateException, which callers map to WFS-1024.
    		tmpDate = DateUtil.parse(strTimeStamp);

    		c.setType(Types.TIMESTAMP);
    		c.setContent(new java.sql.Timestamp(tmpDate.getTime()));
    	}
    }

    /**
     * Stores a simple-typed tag's value in complexTagHash. Attribute tags are matched by ATTRNAME,
     * and element tags are matched by XML_TYPEATTRNAME. A non-null columnName overrides the key
     * taken from the metadata.
     */
    static void processSimpleNode(Connection conn, Hashtable complexTagHash,
    		String columnName, Node oneTag, ArrayList tags,WFSRequest request,
            boolean isAttribute, boolean supportGML3) throws WFSException, IOException{

    	try {

    	CacheItem c = new CacheItem();
    	String tempString = null;
    	String tagName = oneTag.getLocalName();

    	if (isAttribute) {
    		if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    				String xmlType=(String)ht.get(CacheConstants.ATTRTYPE);
	    				// Boolean text is rewritten to 1/0 in the request DOM itself, so any later
	    				// reader of this node sees the numeric form.
	    				if (xmlType.equalsIgnoreCase("boolean")){
	    					Node tagNode = WFSProcessor.getFirstNonWSChildNode( oneTag );
                            logger.finest("booleanNode value: " + tagNode.getNodeValue());
	    					if (tagNode.getNodeValue()!=null && tagNode.getNodeValue().equalsIgnoreCase("TRUE"))
	    						tagNode.setNodeValue("1");
	    					else if (tagNode.getNodeValue()!=null && tagNode.getNodeValue().equalsIgnoreCase("FALSE"))
	    						tagNode.setNodeValue("0");
	    					}
	    				tempString = (String)ht.get(CacheConstants.COLUMN_DATA_TYPE);

	    				// XMLTYPE columns keep the XML node rather than a scalar, so they take a
	    				// separate path.
	    				if( tempString.toUpperCase().indexOf(".XMLTYPE") > -1 ) {
	    					populateCacheItemXML( tempString, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem(conn, request, tempString, xmlType,
	    							c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}
	    				// Every matching metadata entry writes into the same CacheItem c.
	    				String key;
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
                        logger.finest("c.getType() : " + c.getType());
                        logger.finest(" OracleTypes.Timestamp93");
                        if(c.getContent() != null)
                            logger.finest(c.getContent().getClass().getName());
                        else
                            logger.finest("c.getContent() is NULL");
						complexTagHash.put( key, c );
	    			}
	    		}
    		}
    	}
    	else {
    		if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if (((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(tagName)) {
	    				String dbType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
	    				String xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);

	    				if( dbType.toUpperCase().indexOf( ".XMLTYPE" ) > -1 ){
	    					populateCacheItemXML( dbType, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem( conn, request, dbType, xmlType,
	    								c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}

	    				String key;
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;

	    				complexTagHash.put( key, c );
	    			}
	    		}
    		}
    	}

    	}
    	catch(SQLException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", se);
    	}
    	catch(DataException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1012", se);
    	}
    	catch(DateException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1024", se);
    	}
    }

    /**
     * Builds a nested Hashtable for a complex-typed tag and fills it from the tag's children. When
     * several metadata entries match, the last one wins. If none match, key stays null and
     * Hashtable.put throws NullPointerException.
     */
    static void processComplexNode(Connection conn,Hashtable complexTagHash,String columnName,
    		Node oneComplexTag, ArrayList complexTags,
    		WFSRequest request, boolean isAttribute, boolean supportGML3)
    		throws WFSException , IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if (isAttribute) {
    		if( complexTags != null ) {
	    		for( int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals( oneTagName ) ) {
	    				xmlType = (String)ht.get(CacheConstants.ATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.ATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}
    	else {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	// The nested map is registered before recursion, so children fill it in place.
    	complexTagHash.put( key, complexHash );

    	for( int k = 0; k < complexTagChildNodes.getLength(); k++ ) {

    		Node oneTag =  complexTagChildNodes.item( k );

    		if( WFSProcessor.isNotWSNode( oneTag ) ) {
    			String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
                logger.finest("xmlTypeNS : " +xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		// Child definitions are looked up under the complex type's qualified name,
	    		// namespace + NS_SEP + type.
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		// Children are tested as simple first and then as array. Anything else is treated
	    		// as complex.
	    		if( WFSUtil.isTagTypeSimple(c_tagName, c_tags, false, request)) {
	    			processSimpleNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    			// Only simple children have their element attributes read here.
	    			processFeatureTypeComplexTagElemAttrs(conn, complexHash, oneComplexTag, oneTag, request, supportGML3);
	    		}
	    		else if (WFSProcessor.isTagTypeArray(c_tagName, c_tags, false, request)) {
	    			processArrayNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    		}
	    		else {
	    			processComplexNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    		}
    		}
    	}// end for
    	// Attributes of the complex tag go into the parent map, not complexHash, and are processed
    	// after all children.
    	processFeatureTypeComplexTagAttrs(conn,complexTagHash,oneComplexTag,request,supportGML3);
    }

    /**
     * Like processComplexNode, but each non-whitespace child gets a position number. The array
     * tag's own attributes are not processed.
     */
    static void processArrayNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneComplexTag,
    		ArrayList complexTags,
    		WFSRequest request,
            boolean isAttribute,
            boolean supportGML3) throws WFSException, IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if (isAttribute) {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.ATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.ATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.ATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.COLUMNNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}
    	else {
    		if( complexTags != null ) {
	    		for (int k = 0; k < complexTags.size(); k++) {
	    			String oneTagName = oneComplexTag.getLocalName();
	    			Hashtable ht = (Hashtable) complexTags.get(k);
	    			if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName)) {
	    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL);
	    				if( columnName == null )
	    					key = (String)ht.get(CacheConstants.DB_ATTRNAME);
	    				else
	    					key = columnName;
	    			}
	    		}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	complexTagHash.put( key, complexHash );

    	// 1-based position of each array element
    	int elemID = 1;

    	// Whitespace nodes do not consume an elemID, so three items get 1, 2 and 3 whatever text
    	// lies between them.
    	for (int k = 0; k < complexTagChildNodes.getLength(); k++) {
    		Node oneTag =  complexTagChildNodes.item(k);
			if( WFSProcessor.isNotWSNode( oneTag ) ) {

	    		String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
	    		logger.finest("xmlTypeNS : " + xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		// No array-in-array test is made here; a non-simple element is always handled as
	    		// complex.
	    		if (WFSUtil.isTagTypeSimple(c_tagName, c_tags, false, request)) {
	    			processArraySimpleNode(conn, complexHash, null, oneTag, c_tags, request, elemID++, supportGML3);
	    		}
	    		else {
	    			processArrayComplexNode(conn, complexHash, null, oneTag, c_tags, request, elemID++, supportGML3);
	    		}
    		}
    	}

    }   // end of processArrayNode

    /**
     * Stores one simple array element. Without a columnName the key is the raw dbType plus the
     * position, so the second VARCHAR2 element becomes "VARCHAR2_elem_2".
     */
    static void processArraySimpleNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneTag,
    		ArrayList tags,
    		WFSRequest request,
    		int elemID,
            boolean supportGML3) throws WFSException, IOException {

    	try {

	    	CacheItem c = new CacheItem();
	    	String tempString = null;
	    	String tagName = oneTag.getLocalName();

	    	if( tags != null ) {
	    		for (int k = 0; k < tags.size(); k++) {
	    			Hashtable ht = (Hashtable) tags.get(k);
	    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(tagName) ) {

	    				String dbType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
	    				String xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
	    				if( dbType.toUpperCase().indexOf( ".XMLTYPE" ) > -1 ) {
	    					populateCacheItemXML( dbType, c, oneTag, conn );
	    				}
	    				else {
	    					populateCacheItem( conn, request, dbType, xmlType,
	    							c, oneTag, request.getNSList(), request.getScopedNSList(), supportGML3);
	    				}
	    				String key;

	    				if( columnName == null )
	    					key = dbType + "_elem" +
	    					"_" + elemID;
	    				else
	    					key = columnName;

	    				complexTagHash.put( key, c )	;
	    			}
	    		}
	    	}
    	}
    	catch( SQLException se ) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch( DataException de ) {
    		WFSProcessor.throwWFSException(request, "WFS-1012", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}
    }

    /**
     * Stores one complex array element under DB_ATTRTYPE + "_elem_" + elemID. If nothing matches
     * and columnName is null, key is null and the put throws.
     */
    static void processArrayComplexNode(
    		Connection conn,
    		Hashtable complexTagHash,
    		String columnName,
    		Node oneComplexTag,
    		ArrayList complexTags,
    		WFSRequest request,
    		int elemID,
            boolean supportGML3)
    throws WFSException, IOException {

    	String xmlTypeNS = null;
    	String xmlType = null;
    	String key = null;

    	if( complexTags != null ) {
    		for( int k = 0; k < complexTags.size(); k++ ) {
    			String oneTagName = oneComplexTag.getLocalName();
    			Hashtable ht = (Hashtable)complexTags.get(k);
    			if( ((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(oneTagName ) ) {
    				xmlType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE );
    				xmlTypeNS = (String)ht.get(CacheConstants.XML_TYPEATTRTYPENSURL );
    				if( columnName == null ) {
    					key = (String)ht.get(CacheConstants.DB_ATTRTYPE);
    					key = key + "_elem" +
    							"_" + elemID;
    				}
    				else {
    					key = columnName;
    				}
    			}
    		}
    	}

    	NodeList complexTagChildNodes= oneComplexTag.getChildNodes();
    	Hashtable complexHash = new Hashtable();
    	complexTagHash.put( key, complexHash );

    	for( int k = 0; k < complexTagChildNodes.getLength(); k++ ) {
    		Node oneTag =  complexTagChildNodes.item(k);

    		if( WFSProcessor.isNotWSNode( oneTag ) ) {
	    		String c_tagName = oneTag.getLocalName();
	    		String c_tagNameNSURL = oneTag.getNamespaceURI();
	    		logger.finest("xmlTypeNS : " + xmlTypeNS + " xmlType : " + xmlType );
                logger.finest("c_tagNameNSURL : " + c_tagNameNSURL + " c_tagName: " + c_tagName);
	    		ArrayList c_tags = request.getCacheManager().getFeatureTypeComplexTags(xmlTypeNS + CacheConstants.NS_SEP + xmlType);
	    		if( WFSUtil.isTagTypeSimple( c_tagName, c_tags, false, request ) ) {
	    			processSimpleNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    			processFeatureTypeComplexTagElemAttrs(conn,complexHash,oneComplexTag,oneTag,request, supportGML3);
	    		}
	    		else if ( WFSProcessor.isTagTypeArray( c_tagName, c_tags, false, request ) ) {
	    			processArrayNode( conn, complexHash, null, oneTag, c_tags, request, false, supportGML3 );
	    		}
	    		else {
	    			processComplexNode(conn, complexHash, null, oneTag, c_tags, request, false, supportGML3);
	    		}
    		}
    	}

    	// The element's attributes go into the array's map, beside the per-position entries.
    	processFeatureTypeComplexTagAttrs( conn, complexTagHash, oneComplexTag, request, supportGML3);

    }   // end of processArrayComplexNode

    /**
     * Reads the XML attributes of a feature-type tag. Definitions are looked up by namespace +
     * NS_SEP + local name, and each matching attribute is stored under its COLUMNNAME. XMLTYPE
     * columns get no special path here.
     */
    static void processFeatureTypeAttrs(Connection conn, Hashtable complexTagHash, Node oneTag,
    		WFSRequest request, boolean supportGML3) throws WFSException{

    	try {
    	String att_lookup = null;
    	ArrayList ft_nl = null;

    	att_lookup = oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneTag.getLocalName();
    	ft_nl = (ArrayList)request.getCacheManager().getFeatureTypeAttrs().get(att_lookup);

    	NamedNodeMap nl = oneTag.getAttributes();
    	String tagName = null;
    	if(nl!=null){
    		for(int j=0;j<nl.getLength();j++){
    			Node node2 = nl.item(j);
    			tagName = node2.getNodeName();
    			if( ft_nl != null ) {
	    			for(int k=0;k<ft_nl.size();k++){
	    				Hashtable ht = (Hashtable) ft_nl.get(k);
	    				if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    					String simpleDBType=(String)ht.get(CacheConstants.COLUMN_DATA_TYPE);
	    					String simpleXMLType=(String)ht.get(CacheConstants.ATTRTYPE);
	    					String methodName=(String)ht.get(CacheConstants.COLUMNNAME);
	    					CacheItem c = new CacheItem();
	    					// The attribute node itself is passed, so its value comes from its
	    					// first non-whitespace child.
	    					populateCacheItem( conn, request, simpleDBType, simpleXMLType,
	    										c, node2, request.getNSList(), request.getScopedNSList(), supportGML3);
	    					complexTagHash.put(methodName, c);
	    				}
	    			}
    			}
    		}
    	}

    	}
    	catch(SQLException se) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}
    }

    static void processFeatureTypeSimpleTagAttrs(Connection conn,Hashtable complexTagHash,Node oneTag,
        		Node oneComplexTag,WFSRequest request, boolean supportGML3)
        				throws WFSException {

    	try {

    	String att_lookup=null;
    	ArrayList ft_tags=null;

    	att_lookup = oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneTag.getLocalName();

    	// The element name is qualified with oneTag's namespace, not oneComplexTag's own.
    	String tag_lookup= oneTag.getNamespaceURI() + CacheConstants.NS_SEP + oneComplexTag.getLocalName();
    	// The lookup key is the tag's qualified name, FIELD_SEP, then the element's qualified
    	// name.
    	String tag_att_lookup=att_lookup+CacheConstants.FIELD_SEP+tag_lookup;

    	ft_tags=(ArrayList)request.getCacheManager().getFeatureTypeTagAttrs().get(tag_att_lookup);

    	// Attributes are read from oneComplexTag, while the definitions come from the combined
    	// key.
    	NamedNodeMap nl = oneComplexTag.getAttributes();
    	String tagName = null;
    	if(nl!=null){
    		for(int j=0;j<nl.getLength();j++){
    			Node node2 = nl.item(j);
    			tagName = node2.getNodeName();
    			if( ft_tags != null ) {
	    			for(int k=0;k<ft_tags.size();k++){
	    				Hashtable ht = (Hashtable) ft_tags.get(k);
	    				if(((String)ht.get(CacheConstants.ATTRNAME)).equals(tagName)) {
	    					String simpleDBType=(String)ht.get(CacheConstants.COLUMN_DATA_TYPE);
	    					String simpleXMLType=(String)ht.get(CacheConstants.ATTRTYPE);
	    					String methodName=(String)ht.get(CacheConstants.COLUMNNAME);
	    					CacheItem c = new CacheItem();
	    					populateCacheItem( conn,request,simpleDBType,simpleXMLType,
	    								c,node2, request.getNSList(), request.getScopedNSList(), supportGML3);
	    					complexTagHash.put(methodName, c);
	    				}
	    			}
    			}
    		}
    	}

    	}
    	catch( SQLException se ) {
    		WFSProcessor.throwWFSException(request, "WFS-1011", null);
    	}
    	catch(DateException e) {
    		WFSProcessor.throwWFSException( request, "WFS-1024", e );
    	}

    }

    /**
     * Processes the FeatureType Tag's Complex Attributes 
     * @param projectionAttrs
     * @param featureTypeNode
     * @param wfsReq
     * @throws WFSException
     */

    static void processFeatureTypeComplexTagAttrs
            (Connection conn, Hashtable projectionAttrs, Node featureTypeNode, WFSRequest wfsReq, boolean isAsenchronousKey) throws WFSException {
        try {
            Hashtable xmlTypeResult = null;
            // The type-level key has an empty element part after FIELD_SEP, unlike the
            // property-element key in processFeatureTypeComplexTagElemAttrs.
            String extFeatureTypeName = featureTypeNode.getNamespaceURI() + CacheConstants.NS_SEP + featureTypeNode.getLocalName();
            String key = extFeatureTypeName + CacheConstants.FIELD_SEP;
            ArrayList tagAttrs =
                    (ArrayList)wfsReq.getCacheManager().getFeatureTypeComplexTagAttrs().get(key);
            String attrValue = null;
            NamedNodeMap typeAttrs = featureTypeNode.getAttributes();
            if (typeAttrs != null) {
                for (int i = 0; i < typeAttrs.getLength(); i++) {
                    Node attr = typeAttrs.item(i);
                    String attrName = attr.getNodeName();
                            // Nothing is added when no complex attributes are cached for the key.
                            // Each cache entry whose XML name equals the attribute name writes
                            // into projectionAttrs under its DB column name, so a later match
                            // replaces an earlier one.
                            if(tagAttrs != null)
                            {
                              for(int k=0; k < tagAttrs.size(); k++)
                              {
                                Hashtable ht =
                                      (Hashtable)tagAttrs.get(k);                            
                                // Every cached entry must carry XML_TYPEATTRNAME, or this
                                // comparison throws NullPointerException.
                                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                                {
                                  String attrType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
                                  String xmlAttrType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
                                  
                                  String dbAttrName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                                  
                                  CacheItem attrValueCache =
                                      new CacheItem();
                                  populateCacheItem(conn, wfsReq, attrType,
                                                                  xmlAttrType,
                                                                  attrValueCache,
                                                                  attr, wfsReq.getNSList(),
                                                                  wfsReq.getScopedNSList(),isAsenchronousKey);
                                    projectionAttrs.put(dbAttrName, attrValueCache);
                                  

                                    
                                }
                              }
                            }

                        }
                    }
                }
         catch (SQLException e) {
            // The SQL error is reported without its cause, unlike the date error below.
            throwWFSException(wfsReq, "WFS-1011", null);
        }
        catch (DateException e) {
            throwWFSException(wfsReq, "WFS-1024", e);
        }
    }

    /**
     * Processes the FeatureType Tag's PROPERTY Elements Complex Attributes 
     * @param projectionAttrs
     * @param featureTypeNode
     * @param wfsReq
     * @throws WFSException
     */
    
    static void processFeatureTypeComplexTagElemAttrs
            (Connection conn, Hashtable projectionAttrs, Node featureTypeNode, Node elemNode, WFSRequest wfsReq, boolean isAsenchronousKey) throws WFSException { 
        try {
            Hashtable xmlTypeResult = null;
            String extFeatureTypeName = featureTypeNode.getNamespaceURI() + CacheConstants.NS_SEP + featureTypeNode.getLocalName();
            String elemName = elemNode.getNamespaceURI() + CacheConstants.NS_SEP + elemNode.getLocalName();

            // Key is the feature type and property element names, each as namespace URI, NS_SEP
            // and local name, joined by FIELD_SEP.
            String key = extFeatureTypeName + CacheConstants.FIELD_SEP + elemName;
            ArrayList tagAttrs =
                    (ArrayList)wfsReq.getCacheManager().getFeatureTypeComplexTagAttrs().get(key);
            String attrValue = null;
            NamedNodeMap typeAttrs = elemNode.getAttributes();
            if (typeAttrs != null) {
                for (int i = 0; i < typeAttrs.getLength(); i++) {
                    Node attr = typeAttrs.item(i);
                    String attrName = attr.getNodeName();
                            if(tagAttrs != null)
                            {
                              for(int k=0; k < tagAttrs.size(); k++)
                              {
                                Hashtable ht =
                                      (Hashtable)tagAttrs.get(k);                            
                                // Every cached entry must carry XML_TYPEATTRNAME, or this
                                // comparison throws NullPointerException.
                                if(((String)ht.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                                {
                                  String attrType = (String)ht.get(CacheConstants.DB_ATTRTYPE);
                                  String xmlAttrType = (String)ht.get(CacheConstants.XML_TYPEATTRTYPE);
                                  
                                  String dbAttrName = (String)ht.get(CacheConstants.DB_ATTRNAME);
                                  
                                    CacheItem attrValueCache =
                                        new CacheItem();
                                    populateCacheItem(conn, wfsReq, attrType,
                                                                    xmlAttrType,
                                                                    attrValueCache,
                                                                    attr, wfsReq.getNSList(),
                                                                    wfsReq.getScopedNSList(), isAsenchronousKey);
                                    // A later matching entry with the same DB column name replaces
                                    // the earlier value.
                                    projectionAttrs.put(dbAttrName, attrValueCache);
                                        
                                    

                                    
                                }
                              }
                            }

                        }
                    }
                }
         catch (SQLException e) {
            throwWFSException(wfsReq, "WFS-1011", null);
        }
        catch (DateException e) {
            throwWFSException(wfsReq, "WFS-1024", e);
        }

    }


    /**
    * Expands the namespace prefixes of the slash separated path in
    * userFeatureType with the prefix/URI pairs in nsArray.
    * @param userFeatureType
    * @param userAttr
    * @param nsArray
    * @return path with NS expansion
    */

    static String expandNSPath(String userFeatureType, String userAttr,
                               ArrayList nsArray,
                               CacheManager cacheManager) {

        // With prefixes a and b mapped to URIs U1 and U2, "a:Road/b:Name" becomes U1, NS_SEP,
        // Road, '/', U2, NS_SEP, Name.
        StringTokenizer  st = new StringTokenizer(userFeatureType, "/");
        String ext_userAttr = "";
        String ext_userAttr_frag = "";
        String tok = null;
        String nsPrefix= null;
        String attrName = null;
        boolean addSlash = true;
        
        while (st.hasMoreTokens()) {
            tok = st.nextToken();

            // Every step must carry a prefix. A step without ':' makes indexOf return -1 and
            // substring throw StringIndexOutOfBoundsException.
            nsPrefix = tok.substring(0, tok.indexOf(":"));
            attrName = tok.substring(tok.indexOf(":")+ 1);            
            
            for (int k = 0; k < nsArray.size(); k++) {
                String[] nsRow = (String[])nsArray.get(k);
                if (nsRow[0].equals(nsPrefix)) {
                    ext_userAttr_frag =  nsRow[1] + CacheConstants.NS_SEP + attrName;
                    break;
                }

            }
            // addSlash is true only for the first step, so the result has no leading slash.
            if(addSlash)
            {
                ext_userAttr += ext_userAttr_frag;
                addSlash = false;
            }
            else 
            {
            ext_userAttr +=  "/" + ext_userAttr_frag;
            }
        }
      return ext_userAttr;
    }

    /**
    * Expands the namespace prefixes of the slash separated path in
    * userFeatureType for simple (@) and complex attributes, resolving
    * them against the namespaces in scope of filterNode.
    * Steps without a prefix get the NULL namespace.
    * @param userFeatureType
    * @param userAttr
    * @param nsArray
    * @return externalizedAttr with NS expansion
    */
    
    static String expandNSPath(String userFeatureType, String userAttr,
                               ArrayList nsArray,
                               CacheManager cacheManager,Hashtable complexAttrTypes,
                               Node filterNode) {

        StringTokenizer  st = new StringTokenizer(userFeatureType, "/");
        String ext_userAttr = "";
        String ext_userAttr_frag = "";
        String tok = null;
        String nsPrefix= null;
        String attrName = null;
        boolean isSimpleAttr = false;
        boolean first = true;
        
        while (st.hasMoreTokens()) {
            isSimpleAttr = false;
            ext_userAttr_frag = null;
            tok = st.nextToken();
            
            if(tok == null && tok.equals(""))
            {
              
            }
            else if(tok.indexOf(":") > -1)
            {
              // A leading '@' marks a simple attribute. It is stripped from the prefix before
              // lookup and put back in front of the local name.
              if(tok.indexOf("@") == 0)
              {
              isSimpleAttr = true;
              }
              nsPrefix = tok.substring(0, tok.indexOf(":"));
              if(isSimpleAttr)
              {
              nsPrefix = nsPrefix.substring(1);
              }
              
              attrName = tok.substring(tok.indexOf(":")+ 1);            
            }
            else
            {
              if(tok.indexOf("@") == 0)
              {
              isSimpleAttr = true;
              }
              // A step without a prefix is put in the NULL namespace as written, including any
              // leading '@'.
              ext_userAttr_frag = WFSConstants.NULL + CacheConstants.NS_SEP + tok;
        }

            if(ext_userAttr_frag == null)
            {
              // The prefix is resolved against the xmlns declarations in scope of filterNode;
              // nsArray is not consulted.
              ext_userAttr_frag = resolveNSValue(complexAttrTypes,filterNode,"xmlns:"+nsPrefix);   
              if(!isSimpleAttr)
              {
                ext_userAttr_frag += CacheConstants.NS_SEP + attrName;
              }
            else
            {
              ext_userAttr_frag += CacheConstants.NS_SEP + "@" + attrName;
              
            }
            }
            // One empty step makes the whole path null, and the spatial column lookups below treat
            // a null path as matching nothing.
            if(ext_userAttr_frag == null || ext_userAttr_frag.equals(""))
            {
              return null;
            }
            if(first)
            {
                ext_userAttr += ext_userAttr_frag;
                first = false;
            }
            else 
            {
            // Steps are joined with SPATIALPATHELEMSEP, not '/'. The spatial column lookups below
            // compare the result against their entries in that form.
            ext_userAttr +=  CacheConstants.SPATIALPATHELEMSEP + ext_userAttr_frag;
            }
        }
      return ext_userAttr;
    }

    /**
     * Checks whether the expanded path occurs more than once
     * among the spatial columns.
     * @param inputFeatureType
     * @param attr
     * @param spatialColArrList
     * @param prefix
     * @param nsList
     * @return 
     */

    static boolean isSpatialColArr(String inputFeatureType, String attr,
                                   ArrayList spatialColArrList,
                                   String prefix, ArrayList nsList,
                                   WFSRequest wfsReq, Node filterNode) {
        CacheManager cacheMgr = wfsReq.getCacheManager();
        String externalizedTypeName = null;
        String externalizedAttr = expandNSPath(inputFeatureType, prefix, nsList, cacheMgr,wfsReq.getScopedNSList(),filterNode);
        
        ArrayList spatialCols = null;
        boolean found = false;
        for (int i = 0; i < spatialColArrList.size(); i++) {
            spatialCols = (ArrayList)spatialColArrList.get(i);
            for (int j = 0; j < spatialCols.size(); j++)
            {
                String col = (String)spatialCols.get(j);
                if(externalizedAttr != null && externalizedAttr.equals(col))
                {
                    // Returns true only when the expanded path matches at least twice over all the
                    // lists, counting repeats within one list. A single match or a null path gives
                    // false.
                    if (found)
                        return true;
                    else
                        found = true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the index of the first spatial column list that holds the expanded path
     */

    static int getFirstSpatialColIndex(String inputFeatureType, String attr,
                       ArrayList spatialColArrList, String prefix,
                       ArrayList nsList, WFSRequest wfsReq,Node filterNode) {
        CacheManager cacheMgr = wfsReq.getCacheManager();
        String externalizedTypeName = null;
        String externalizedAttr = expandNSPath(inputFeatureType, prefix, nsList, cacheMgr,wfsReq.getScopedNSList(),filterNode);
        
        ArrayList spatialCols = null;
        String col = null;
        for (int i = 0; i < spatialColArrList.size(); i++) {
            spatialCols = (ArrayList)spatialColArrList.get(i);
            for (int j = 0; j < spatialCols.size(); j++) {
                col = (String)spatialCols.get(j);
                if(externalizedAttr != null && externalizedAttr.equals(col))
                {
                    // Returns the index into spatialColArrList, not the position within the inner
                    // list. Gives -1 when nothing matches or the path could not be expanded.
                    return i;
                }
            }
        }
        return -1;    
    }

    /**
     * Runs the query and builds a where clause restricting t.pkcol to the
     * returned row ids; returns the clause and the row ids.
     */
    static Object[] processWhereClause(String pkColName,
                                       Connection dbConn, ArrayList bindList,
                                       WFSRequest wfsReq,
                                       ArrayList bindParams)
            throws SQLException {
        Object ret[] = new Object[2];

        ArrayList pkRowIds = genRowIds(pkColName, dbConn, bindList, wfsReq);
        String sql = "";
        // With no rows the clause is the empty string and the second element is null, so the
        // caller adds no restriction.
        if (pkRowIds == null || pkRowIds.size() == 0) {
            ret[0] = sql;
            ret[1] = null;
            return ret;
        } else {
            sql += " where  ";
            // Below MAX_ROWS each row id becomes its own placeholder, e.g. three ids give " where
            // t.pkcol in ( ?, ?, ?)". The values are appended to bindParams in placeholder order,
            // so any values the caller already holds there must belong to placeholders earlier in
            // its statement.
            if (pkRowIds.size() < CacheConstants.MAX_ROWS) {
                // The clause assumes the outer query aliases its row source as t and exposes a
                // column named pkcol.
                sql += " t.pkcol in (";
                String bindPercent = " ?";
                for (int i = 0; i < pkRowIds.size(); i++) {
                    bindParams.add(((CacheItem)pkRowIds.get(i)));
                    if (i == 0) {
                        sql += bindPercent;
                    } else {
                        sql += "," + bindPercent;
                    }
                }
                sql += ")";
            }
            else {
                // too many rows for an IN list: bind them as one array
                sql += " mdsys.sdo_wfs_process.isPKColIn(t.pkcol, ?) = 1 ";                 
                ArrayDescriptor des_rowPointerSet = 
                    ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", dbConn);
                Datum[] rowPointerDatum = new Datum[pkRowIds.size()];
                for(int i =0 ; i < pkRowIds.size();i++)
                {
                    rowPointerDatum[i] = new CHAR(((CacheItem)pkRowIds.get(i)).strVal(),
                                                                 CHAR.DEFAULT_CHARSET);
                }
                ARRAY rowPointerSet = 
                    new ARRAY(des_rowPointerSet, dbConn, rowPointerDatum);
                CacheItem cache = new CacheItem();
                cache.setType(Types.ARRAY);
                cache.setContent(rowPointerSet);
                bindParams.add(cache);
            } 

        }
        ret[0] = sql;
        // The second element holds the row ids in both branches, even when they were bound as an
        // array.
        ret[1] = pkRowIds;
        return ret;
    }

    /**
     * Runs the query and collects the first column of each row as a string cache item.
     */
    static ArrayList genRowIds(String pkColName, Connection dbConn,
                               ArrayList bindList, WFSRequest wfsReq) throws SQLException  {
        ArrayList pkRows = new ArrayList();
        OraclePreparedStatement pstmt = null;
        OracleResultSet rs = null;            
        try
        { 
        // pkColName holds the full SQL text to run, not a column name. Only the first column of
        // each result row is read, as a string.
        pstmt = (OraclePreparedStatement)dbConn.prepareStatement(pkColName);
        wfsReq.getCacheManager().bindInputParams(dbConn, pstmt, bindList);
 logger.finest("DB Command :" + pkColName);  logger.finest("DB Command :" + pkColName);  logger.finest("DB Command :" + pkColName);        
        WSProperties.logBindParams(logger,bindList);
        
        rs = (OracleResultSet)pstmt.executeQuery();
        CacheItem cache;

        while (rs.next()) {
            cache = new CacheItem();
            cache.setType(Types.VARCHAR);
            // Content is stored as VARCHAR whatever the column's database type.
            cache.setContent(rs.getString(1));
            pkRows.add(cache);                
        }
        }
        finally
        {
  
            // Runs whether or not the query fails. On every path the result set and statement are
            // closed and the statement text is cleared from the connection.
            if(rs != null)
            {
              rs.close();
            }
            if(pstmt != null)
            {
            pstmt.close();                
            }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, pkColName,true);                  

        }

        logger.finest("bindParams.count()  : " + pkRows.size());
        return pkRows;
    }

    static void processDeleteMT
	(Connection dbConn, String requestId, DeleteRequest deleteRequest, 
                         WFSRequest wfsReq,
	 TransactionResponse transResp, int statusCode, ArrayList ftTableRows) throws WFSException {

    }

    /**
     * Deletes the features matched by the delete request's filter from a cached
     * feature table and records the operation in ftTableRows. For locked
     * multi-table view features the affected view rows are first collected
     * into mtTableRows. Tables that are not cached are handed to the other overload.
     */
    static void processDeleteRel
        (Connection dbConn, String requestId, DeleteRequest deleteRequest,
                             WFSRequest wfsReq,
	 TransactionResponse transResp, int statusCode, ArrayList ftTableRows, ArrayList mtTableRows) throws WFSException {	
	TransactionRequest transReq = (TransactionRequest)wfsReq.getRequest();

        boolean addDeleteMetaData = false;
        ArrayList bindList = new ArrayList();
        OraclePreparedStatement pstmt = null;       
        ArrayList deleteBindParams = new ArrayList();
        String whereClause = "";
         ArrayList complexAttrTypes = transReq.getRootAttrs();
      
        Hashtable xmlTypeResult = null;
        String externalizedTypeName = null;
        String externalizedAttr = null;
        try {
	    
            String inputTypeName = deleteRequest.getTypeNameNSURL();
            String typeName = deleteRequest.getTypeName();
                logger.finest(" Begin processDelete ");    logger.finest(" ftNSUrl: " + inputTypeName + " ftName: " + typeName);
        
            String tableName =
                oracle.spatial.util.Util.checkSQLName(wfsReq.getCacheManager().getFeatureTableName(inputTypeName + CacheConstants.NS_SEP + typeName),
                                  CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
                // Only cached feature tables are deleted here; the rest are handed on below.
                boolean requestedFtCached = wfsReq.getCacheManager().isTableCached(tableName)?true:false;
                logger.finest(" tableName : " + tableName);
            TransactionRequest transactionRequest =  ((TransactionRequest)wfsReq.getRequest());
            // View rows are collected only when the request holds a lock ID and its release action
            // is exactly "SOME".
            if(wfsReq.getCacheManager().isMTableViewFeatureType(inputTypeName + CacheConstants.NS_SEP + typeName) 
                        && (transactionRequest.getLockId() != null
                        && transactionRequest.getReleaseAction() != null
                        && transactionRequest.getReleaseAction().equals("SOME")))

               
          
            {
              ArrayList viewTables = wfsReq.getCacheManager().getViewTables(inputTypeName + CacheConstants.NS_SEP + typeName);
              String topLevelViewWhereClause = 
                        wfsReq.getCacheManager().
                        generateWhereClause(dbConn, deleteRequest.getFilter(), inputTypeName + CacheConstants.NS_SEP + typeName, 
                                            "t", complexAttrTypes,bindList,wfsReq.getScopedNSList());
              // Receives one entry per view table: null when that table has no matching rows,
              // otherwise a list of the table name followed by the list of first-column values.
              ArrayList viewTableDeleteRows = new ArrayList();
              for(int i=0; i < viewTables.size(); i++)
              {
                ArrayList deletedViewRows = null;
                String topLevelFeatureTableName =
                    oracle.spatial.util.Util.checkSQLName(wfsReq.getCacheManager().getFeatureTableName(inputTypeName + CacheConstants.NS_SEP + typeName),
                                      CacheConstants.ObjNameMaxLen);
                String topLevelViewTableName = (String)viewTables.get(i);

                ArrayList primaryKeyCols = 
                    wfsReq.getCacheManager().getPrimaryKeyCols(inputTypeName + CacheConstants.NS_SEP + typeName);

                ArrayList foreignKeyCols = 
                    wfsReq.getCacheManager().getViewTableKeys(inputTypeName + CacheConstants.NS_SEP + typeName,
                                                             topLevelViewTableName);
                // When no keys are configured for this view table, the feature type's primary key
                // columns are used.
                if(foreignKeyCols == null)
                {
                  foreignKeyCols = primaryKeyCols;
                }
                

    
                String deleteRowsQuery = getDeleteRowsQuery(foreignKeyCols, topLevelFeatureTableName,
                    wfsReq.getCacheManager().getTableKeys(inputTypeName + CacheConstants.NS_SEP + typeName, topLevelViewTableName),
                    topLevelViewTableName, topLevelViewWhereClause);
                OraclePreparedStatement deleteRowsPstmt = null;
                OracleResultSet deleteRowsRs = null;

                try
                {
                  deleteRowsPstmt = (OraclePreparedStatement)dbConn.prepareStatement(deleteRowsQuery);
                  logger.finest("deleteRowsQuery:" + deleteRowsQuery);
                  // Every view table reuses the same top-level where clause, so the same bindList
                  // is bound for each query.
                  wfsReq.getCacheManager().bindInputParams(dbConn, deleteRowsPstmt, bindList);
                  logger.finest("DB Command :" + deleteRowsQuery);
                  WSProperties.logBindParams(logger,bindList);
                  
                  deleteRowsRs = (OracleResultSet)deleteRowsPstmt.executeQuery();
                    deletedViewRows = new ArrayList();                  
                  ArrayList deleteRowSet = null;
                  ArrayList rowPointers = null;

                  while(deleteRowsRs.next())
                  {
                    if(deleteRowSet == null)
                    {
                      deleteRowSet = new ArrayList();
                      deleteRowSet.add(topLevelViewTableName);
                      rowPointers = new ArrayList();
                    }
                    rowPointers.add(deleteRowsRs.getString(1));
                  }
                  if(deleteRowSet !=null)
                  {
                    deleteRowSet.add(rowPointers);                  
                  }
                  viewTableDeleteRows.add(deleteRowSet);
                  
                }
                finally
                {
                if(deleteRowsRs != null)
                {
                  deleteRowsRs.close();
                }
                if(deleteRowsPstmt != null)
                {
                deleteRowsPstmt.close();                
                }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, deleteRowsQuery,true);
                }
               

              }
              mtTableRows.add(viewTableDeleteRows);                
            }
            else
            {
            // mtTableRows gets exactly one entry per call, null when the type is not a locked
            // multi-table view. It is filled before the cached check, so it also gets its entry on
            // the early return below.
            mtTableRows.add(null);
            }
                
            // Uncached tables go to the nine-argument overload, and nothing is added to
            // ftTableRows on that path.
            if(!requestedFtCached)
            {
                processDeleteRel(dbConn, requestId, deleteRequest, wfsReq, transResp, statusCode, inputTypeName, typeName, tableName);
                return;
            }
           
            ArrayList pkColList = getFtKeyColName(inputTypeName + CacheConstants.NS_SEP + typeName,wfsReq);
            ArrayList localBindParams = new ArrayList();                
                 String filterWhereClause =
                     wfsReq.getCacheManager().generateWhereClause(dbConn,deleteRequest.getFilter(), inputTypeName + CacheConstants.NS_SEP + typeName,"t"
                                               ,complexAttrTypes,localBindParams,wfsReq.getScopedNSList());
            String pkColStr = "";
            // Builds the select list in key order, e.g. keys ID and VER give " t.ID, t.VER".
            // Result column i+1 is key i, which the type and XML lookups below rely on.
            for (int i = 0; i < pkColList.size(); i++) {
                if (i < pkColList.size() - 1) {
                    pkColStr +=" " + "t." + (String)pkColList.get(i) + ",";
                } else {
                    pkColStr +=" " + "t." + (String)pkColList.get(i);
                }
                }
            String query = "SELECT  " + pkColStr + " FROM " + tableName + " t where " + filterWhereClause;
            OracleResultSet rs = null;
            OraclePreparedStatement ps = null;
            try
            {
            ps = (OraclePreparedStatement)dbConn.prepareStatement(query);
            wfsReq.getCacheManager().bindInputParams(dbConn, ps, localBindParams);      
            logger.finest("DB Command :" + query);
            WSProperties.logBindParams(logger, localBindParams);
            rs = (OracleResultSet)ps.executeQuery();

            ResultSetMetaData md = rs.getMetaData();
            int[] pkColTypes = new int[pkColList.size()];                  
            for (int i = 0; i < pkColList.size(); i++) {
                pkColTypes[i] =
                    WFSUtil.convertColumnTypeToJDBCOracleTypes(md.getColumnTypeName(i + 1));
            }
            Object[] xmlTypeInfos = new Object[pkColList.size()];
            for (int i = 0; i < pkColList.size(); i++) {
                // Key names are upper-cased for the XML type lookup.
                xmlTypeInfos[i] =
                        wfsReq.getCacheManager().findXMLTypeInfo(inputTypeName, typeName,
                                                   ((String)pkColList.get(i)).toUpperCase());
            }


            // Builds one parenthesized AND group per selected row and joins the groups with OR.
            // With key columns ID and VER and two rows this gives " ( t.ID = ? and t.VER = ? )  OR
            // ( t.ID = ? and t.VER = ? ) ". deleteBindParams receives four values in the same
            // row-then-column order as the placeholders.
            boolean addOrCond = false;
            while (rs.next()) {
                if (!addOrCond) {
                    addOrCond = true;
                } else {
                    whereClause += " OR ";
                }
                String subWhere = "";
                for (int i = 0; i < pkColList.size(); i++) {
                    String pkColName = (String)pkColList.get(i);
                    deleteBindParams.add(wfsReq.getCacheManager().getCacheItem(rs, i + 1, pkColTypes[i],
                                                     (String[])xmlTypeInfos[i],wfsReq));
                    if (subWhere.equals("")) {
                        subWhere +=
                                " ( t." + pkColName + " = ?";
                    } else {
                        subWhere +=
                                " and t." + pkColName + " = ?";
                    }
                    if (i == pkColList.size() - 1) {
                        subWhere += " ) ";
                    }
                }
                whereClause += subWhere;
            }
            
            }
            finally
            {
              if(rs != null)
              {
              rs.close();
              }
              if(ps != null)
                    {
                    ps.close();
                     }               
                 WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn,query,true);
             
              }

            // When the filter selected no rows the clause stays empty and no DELETE is issued. The
            // operation is still reported as successful, with an empty select criteria.
            if(whereClause != null && !whereClause.equals(""))
            {
            String dbDeleteCommand = "DELETE FROM " + tableName + " t  where " + whereClause;
                logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
           
                try
                {
                pstmt = (OraclePreparedStatement)dbConn.prepareStatement(dbDeleteCommand);
                wfsReq.getCacheManager().bindInputParams(dbConn, pstmt, deleteBindParams);                
                logger.finest("DB Command :" + dbDeleteCommand);
                WSProperties.logBindParams(logger, deleteBindParams);            
            pstmt.executeUpdate();
                if(localBindParams.size() > 1)
                {
                  ((TransactionRequest)wfsReq.getRequest()).setOpDeleteCount(((TransactionRequest)wfsReq.getRequest()).getOpDeleteCount() + localBindParams.size()-1);
                }
            }
                finally
                {
                if(pstmt != null)
                {
                pstmt.close();
                }
                  WFSUtil.clearPreparedCallableStatementsfromWLS(dbConn, dbDeleteCommand,true);
                }
            }
            transResp.setStatusSuccess(true);
            transResp.setHandle(transReq.getHandle());
            DBOperationMetaData dbOperationMetaData =
                new DBOperationMetaData();
            dbOperationMetaData.setOpType(3);
            dbOperationMetaData.setFeatureTypeNameNS(inputTypeName);
            dbOperationMetaData.setFeatureTypeName(typeName);
            // The criteria and bind list stored here must stay in step: each '?' in whereClause
            // takes the deleteBindParams entry at the same position.
            dbOperationMetaData.setSelectCriteria(whereClause);
            dbOperationMetaData.setBindParams(deleteBindParams);
            dbOperationMetaData.setDeleteCacheRows(deleteRequest.getDeleteCacheRows());



            ftTableRows.add(dbOperationMetaData);
        } catch (SQLException e) {
            // Each failure marks the response failed, with the delete request's handle as locator,
            // before raising the WFS error. Statements opened above were already closed by their
            // finally blocks.
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            if(debug)
            {
              e.printStackTrace(System.out);
            }
            throwWFSException(wfsReq, "WFS-1013", e);
        } catch (DataException e) {
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            if(debug)
            {
              e.printStackTrace(System.out);
            }
            throwWFSException(wfsReq, "WFS-1014", e);
        }
        catch (CacheException e) {
            transResp.setStatusSuccess(false);
            transResp.setErrorLocator(deleteRequest.getHandle());
            transResp.setMessage(e.getMessage());
            transResp.setHandle(transReq.getHandle());
            throwWFSException(wfsReq, "WFS-1018", e);
        }        
    }

    /**
     * Deletes the rows of a relational feature table that match the filter of the delete request.
     */
    static void processDeleteRel(Connection conn, String sessionId,
                                 DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 String featureTypeNS, String featureTypeName,
                                 String table)
            throws WFSException {
        TransactionRequest txRequest =
            (TransactionRequest)wfsRequest.getRequest();
        // Filled by generateWhereClause and later bound to the delete statement, so its contents
        // must stay in the order the placeholders were generated.
        ArrayList bindVariableValues = new ArrayList();
        OraclePreparedStatement stmt = null;
        String whereClause = null;        
        
        ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();        
        try {
            logger.finest(" Begin processDelete ");
            logger.finest(" ftNSUrl: " + featureTypeNS +
                          " ftName: " + featureTypeName);
            logger.finest(" tableName : " + table);

            whereClause =
                    wfsRequest.getCacheManager().generateWhereClause(conn,
                                                                     deleteRequest.getFilter(),
                                                                     featureTypeNS +
                                                                     CacheConstants.NS_SEP +
                                                                     featureTypeName,
                                                                     "t",
                                                                     xmlnsInfo,
                                                                     bindVariableValues,
                                                                     wfsRequest.getScopedNSList());
            String dbDeleteCommand = "";
            if (whereClause != null) {
                // The generated filter refers to alias "t", so it is applied in a subquery over
                // the same alias and the outer delete matches rows by rowId.
                dbDeleteCommand =
                        "DELETE FROM " + table + " t  where rowId in (select rowId from " +
                        table + " t where " + whereClause + " )";
            } else {
                // Here a null where clause is treated as an error, unlike the document-based
                // paths, which delete every row when it is null.
                throwWFSException(wfsRequest, "WFS-1013", null);
            }
            logger.finest(" dbDeleteCommand : " + dbDeleteCommand);

            try {
                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                logger.finest("DB Command :" + dbDeleteCommand);
                WSProperties.logBindParams(logger, bindVariableValues);
                stmt.executeUpdate();
                if (bindVariableValues.size() > 1) {
                    txRequest.setOpDeleteCount(txRequest.getOpDeleteCount() +
                                               bindVariableValues.size() - 1);
                }
            } finally {
                if (stmt != null)
                    stmt.close();
                // Called in finally so the cached statement for this SQL text is dropped even when
                // the delete fails.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                               dbDeleteCommand,
                                                               true);
            }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            if (debug) {
                e.printStackTrace(System.out);
            }
            transactionResponse.setHandle(txRequest.getHandle());
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
        catch (CacheException e) { 
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }  
       
    }

    static void processDelete(Connection conn, String sessionId, DeleteRequest deleteRequest, 
               WFSRequest wfsRequest, TransactionResponse transactionResponse, int index,ArrayList dbOperations, ArrayList capabilitiesElements) throws WFSException { 
       
                 String typeNameNSURL = deleteRequest.getTypeNameNSURL();
                 String typeName = deleteRequest.getTypeName();
                 // Feature types are keyed as namespace URL, NS_SEP and type name. Document-based
                 // types go through the cached or non-cached split; all others take the relational
                 // path.
                 if (wfsRequest.getCacheManager().isDocBasedFeatureType(typeNameNSURL+ CacheConstants.NS_SEP+ typeName)) {
                     processDeleteDocBased(conn, sessionId, deleteRequest, 
                                            wfsRequest, transactionResponse, index, dbOperations);         
                 }
                else {    
              processDeleteRel (conn,  sessionId, deleteRequest, wfsRequest,  transactionResponse, index,
                                dbOperations, capabilitiesElements) ;
                }
     } 
      /**
     * Deletes from a document based feature type, depending on whether its feature table is cached.
     */    
    static void processDeleteDocBased(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
     String typeNameNSURL = deleteRequest.getTypeNameNSURL();
     String typeName = deleteRequest.getTypeName();
     String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(typeNameNSURL + CacheConstants.NS_SEP + typeName);
     
     // Only the cached path reads the deleted row ids back from the trigger temp table and records
     // the operation in dbOperations.
     if (wfsRequest.getCacheManager().isTableCached(featureTableName)) {
         processDeleteDocBasedCached(conn, sessionId, deleteRequest,
                 wfsRequest,
                 transactionResponse,
                 index,
                 dbOperations);    
     }
     else {  
         processDeleteDocBasedNonCached( conn, sessionId, deleteRequest,
                 wfsRequest,
                 transactionResponse,
                 index,
                 dbOperations);    
     }
    }          
    /**
     * Deletes the matching rows of a cached document-based feature table. It then collects the
     * deleted row ids from the trigger temp table and records a DBOperationMetaData that holds
     * them.
     */
    static void processDeleteDocBasedCached(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
       
        TransactionRequest txRequest =
            (TransactionRequest)wfsRequest.getRequest();
        ArrayList bindVariableValues = new ArrayList();
        OraclePreparedStatement stmt = null;
        ArrayList bindParams = null;
        ArrayList cacheItems = new ArrayList();
        String rowIdClause = "";
        String dbDeleteCommand = null;
        String ftNSUrl = null;
        ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
        String ftName = null;
        try {
               ftNSUrl = deleteRequest.getTypeNameNSURL (); 
               ftName = deleteRequest.getTypeName();
               logger.finest(" Begin processDelete ");
               logger.finest(" ftNSUrl: " + ftNSUrl + " ftName: " + ftName);
                      

           String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(ftNSUrl + CacheConstants.NS_SEP +ftName);
           
                    //build the where clause from the filter of the delete request.
                    //With a where clause, the distinct pkcol values are selected through it and the delete
                    //statement uses the resulting clause; without one, all rows are deleted.
                       ArrayList bindVars = new ArrayList();
                        // The filter is compiled against alias "t", which every select and delete
                        // below uses for the feature table. bindVars receives the filter's bind
                        // values and is handed on to processWhereClause or genRowIds.
                        String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn,
                                                                            deleteRequest.getFilter(),
                                                                            ftNSUrl +
                                                                            CacheConstants.NS_SEP +
                                                                            ftName,
                                                                            "t",
                                                                            xmlnsInfo,
                                                                            bindVars,
                                                                            wfsRequest.getScopedNSList(), deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), deleteRequest.getSpatialCollInfo()); 

                           
                if (whereClause != null) { 

 
                    if (! deleteRequest.getIndexViewJoin() ) {    
                        if (deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                        ftName) == null ) { 
                          // Selects the distinct pkcol values through the filter.
                          // processWhereClause returns the clause for the delete in slot 0 and its
                          // bind params in slot 1. Nothing else in this method adds to
                          // bindVariableValues, so any values bound to the delete come from this
                          // call.
                          Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                          whereClause = (String)whereclausebinds[0];
                          bindParams = (ArrayList)whereclausebinds[1];
                          // The returned clause is appended straight after the alias, so it has to
                          // carry its own "where" keyword or be empty. The delete itself only
                          // names the feature table as t; the extra joins appear only in the pkcol
                          // select.
                          dbDeleteCommand = 
                                    "DELETE FROM " + featureTableName + " t  "+ whereClause;
                        }
                       else {      
                           // As above, but the spatial collection's from-clause segment is joined
                           // in so the filter's predicates on that collection resolve in the pkcol
                           // select.
                           Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                                      ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                         whereClause = (String)whereclausebinds[0];
                         bindParams = (ArrayList)whereclausebinds[1];
                         // now construct the delete statement, without the index view rewrite.
                         dbDeleteCommand =
                                 "DELETE FROM " + featureTableName + " t  "+ whereClause;
                       }
                    }
                    else { // query rewrite with xmlindex view.
                      if (deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +ftName) == null ) {
                         // The XMLTable clause from the index info is joined as v in the pkcol
                         // select only; the delete still names just the feature table as t.
                         Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                         wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName, deleteRequest.getIndexInfo())
                         +" v  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                         whereClause = (String)whereclausebinds[0];
                         bindParams = (ArrayList)whereclausebinds[1];
                          dbDeleteCommand = 
                                    "DELETE FROM " + featureTableName + " t  "+ whereClause;
                        }
                      else { // query rewrite plus spatial collection.
                        
                               // Joins both the v view and the spatial collection segment. Every
                               // alias the filter refers to must appear in this from list.
                               Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                         wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName, deleteRequest.getIndexInfo())
                         +" v, "+deleteRequest.getSpatialCollInfo( ftNSUrl + CacheConstants.NS_SEP +
                                                                                      ftName).generateFromClauseSegment()+  "   where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              // now construct the delete statement.
                              dbDeleteCommand= "DELETE FROM " + featureTableName + " t  "+ whereClause;
                    
                      }
                     }    

                }
                else {   // no where clause, so all rows are deleted.
                     dbDeleteCommand =
                           "DELETE FROM " + featureTableName + " t  ";
                    // With no filter the delete has no placeholders, but the pkcol values are
                    // still gathered through genRowIds so the recorded operation carries bind
                    // params.
                    bindParams = genRowIds ("select distinct(t.pkcol) from " + featureTableName + " t", conn, bindVars, wfsRequest);


                } 
                logger.finest(" dbDeleteCommand : " + dbDeleteCommand);

           // Runs the delete only when there was no filter (null, so every row goes) or
           // processWhereClause returned a non-empty clause. An empty clause skips the delete and
           // both trigger-table steps, yet the operation is still marked successful and recorded
           // below with an empty row id criteria.
           if (whereClause == null || (! whereClause.equals( "") )) { 
                try {
                    stmt = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                                         
                    wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                    logger.finest("DB Command :" + dbDeleteCommand);
                    WSProperties.logBindParams(logger, bindVariableValues);
                    stmt.executeUpdate();
                } finally {
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                   dbDeleteCommand,
                                                                   true);
                }
  
                // collect the row ids of the deleted rows from the temporary trigger table
                OracleResultSet rs = null;
                String tempSelect = null;
                try {
                   // This must run after the delete above and before the temp table is cleared
                   // below, because its rows are taken as the row ids of the rows just deleted.
                   // The select has no filter, so every row still in the table is treated as
                   // belonging to this operation.
                   tempSelect = "select r from mdsys.wfs_trg_table_temp$ ";
                   stmt = (OraclePreparedStatement)conn.prepareStatement(tempSelect);
                   logger.finest("DB Command : " +tempSelect);
                   rs = (OracleResultSet)stmt.executeQuery();
                   while (rs.next()) {
                       if (rs.getROWID(1)!=null) {   
                       CacheItem item = new CacheItem();
                       item.setType(12);
                       item.setContent(rs.getROWID(1).stringValue());
                       cacheItems.add(item);
                       // Builds an OR chain with one placeholder per non-null row id. For example,
                       // three row ids give " t.rowid = ? or t.rowid = ? or t.rowid = ?". A null
                       // row id adds neither a placeholder nor a cache item.
                       if (rowIdClause.equals(""))
                           rowIdClause = rowIdClause + " t.rowid = ?";
                       else
                           rowIdClause = rowIdClause + " or t.rowid = ?";
                      }
                   }
                } finally {
                   if (rs!= null) rs.close();
                   if (stmt != null)
                        stmt.close();
                   WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                   tempSelect,
                                                                   true);
                  }
                String tempDelete = null;
                try {
                     // Empties the temp table so a later operation on this connection does not
                     // read these row ids again. Without this step, the unfiltered select above
                     // would also return row ids from earlier deletes.
                     tempDelete = "delete from mdsys.wfs_trg_table_temp$ ";
                     stmt = (OraclePreparedStatement)conn.prepareStatement(tempDelete);
                     logger.finest("DB Command : "+"delete from mdsys.wfs_trg_table_temp$ ");
                   
                     stmt.executeUpdate();
                } finally {
                      if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
                                                                      tempDelete,
                                                                   true);
                }  

          }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
            // Records the delete for later use. The select criteria is the row id OR chain built
            // from the temp table, and it is empty when no row ids were read.
            DBOperationMetaData dbOperationMetaData = new DBOperationMetaData();
            dbOperationMetaData.setOpType(3);
            dbOperationMetaData.setFeatureTypeNameNS(ftNSUrl);
            dbOperationMetaData.setFeatureTypeName(ftName);
            dbOperationMetaData.setSelectCriteria(rowIdClause);
            dbOperationMetaData.setBindParams(bindParams);
            dbOperations.add(dbOperationMetaData);
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
         catch (CacheException e) { 
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }  
      }
         
    /**
     * Performs the same delete as the cached variant, but reads nothing from the trigger temp
     * table and records no DBOperationMetaData. The temp table is still emptied afterwards.
     */
    static void processDeleteDocBasedNonCached(Connection conn, String sessionId, DeleteRequest deleteRequest,
                                 WFSRequest wfsRequest,
                                 TransactionResponse transactionResponse,
                                 int index,
                                 ArrayList dbOperations) throws WFSException {
   
      TransactionRequest txRequest =
          (TransactionRequest)wfsRequest.getRequest();
      ArrayList bindVariableValues = new ArrayList();
      OraclePreparedStatement stmt = null;
      ArrayList bindParams = null;
      String dbDeleteCommand = null;
      ArrayList xmlnsInfo = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
      String ftNSUrl =null;
      String ftName = null;
      String featureTableName = null;
      try {
             ftNSUrl = deleteRequest.getTypeNameNSURL();
             ftName = deleteRequest.getTypeName();
             logger.finest(" Begin processDelete ");
             logger.finest(" ftNSUrl: " + ftNSUrl + " ftName: " + ftName);
        
          featureTableName= wfsRequest.getCacheManager().getFeatureTableName(ftNSUrl+ CacheConstants.NS_SEP+ ftName);

          
      
                  //build the where clause from the filter of the delete request.
                  //With a where clause, the distinct pkcol values are selected through it and the delete
                  //statement uses the resulting clause; without one, all rows are deleted.
                  ArrayList bindVars=new ArrayList();
                  String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn,deleteRequest.getFilter(),ftNSUrl +CacheConstants.NS_SEP +ftName,"t", xmlnsInfo,bindVars,wfsRequest.getScopedNSList(), deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), deleteRequest.getSpatialCollInfo());                         
                  if (whereClause != null) { 
                      if ( ! deleteRequest.getIndexViewJoin())  {
                          if (deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP +    ftName) == null ) {
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];     
                              dbDeleteCommand = "DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                         else {
                            Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP+ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                            whereClause = (String)whereclausebinds[0];
                            bindParams = (ArrayList)whereclausebinds[1];     
                           dbDeleteCommand ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                      }
                      else { // query rewrite.
                          if (deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP  + ftName) == null ) { 
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                              wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName,deleteRequest.getIndexInfo())+" v  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              dbDeleteCommand  ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                          else { // query rewrite plus spatial collection.
                              Object[] whereclausebinds =processWhereClause(" select distinct(t.pkcol) from "+ featureTableName+" t, "+ 
                              wfsRequest.getCacheManager().generateXMLTableClause(ftNSUrl + CacheConstants.NS_SEP +ftName,deleteRequest.getIndexInfo())+" v, "+deleteRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP+ftName).generateFromClauseSegment()+  "  where "+whereClause,conn, bindVars, wfsRequest, bindVariableValues) ;
                              whereClause = (String)whereclausebinds[0];
                              bindParams = (ArrayList)whereclausebinds[1];
                              dbDeleteCommand  ="DELETE FROM " + featureTableName + " t  "+ whereClause;
                          }
                      }
                  }  else {   // no where clause, so all rows are deleted.
                     // With no filter the delete has no placeholders, so bindVariableValues is
                     // left empty and bindParams stays null.
                     dbDeleteCommand = "DELETE FROM " + featureTableName + " t  ";
                  }  
              logger.finest(" dbDeleteCommand : " + dbDeleteCommand);
              // This is the same guard as on the cached path. An empty clause from
              // processWhereClause skips both the delete and the temp table clear, and the request
              // still reports success.
              if (whereClause == null || (! whereClause.equals( "") )) { 
                  try {
                      stmt = (OraclePreparedStatement)conn.prepareStatement(dbDeleteCommand);
                      wfsRequest.getCacheManager().bindInputParams(conn, stmt, bindVariableValues);
                      logger.finest("DB Command :" +dbDeleteCommand);
                      WSProperties.logBindParams(logger, bindVariableValues);
                      stmt.executeUpdate();
                  } finally {
                      if (stmt != null)
                         stmt.close();
                      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbDeleteCommand,true);
                  }
                  String tempDelete = null;
                  try {
                        // The table is cleared even though nothing is read from it here, so rows
                        // left by this delete are not picked up by a later cached delete on the
                        // same connection.
                        tempDelete = "delete from mdsys.wfs_trg_table_temp$ ";
                        stmt = (OraclePreparedStatement)conn.prepareStatement(tempDelete);
                        logger.finest("DB Command : " +tempDelete);
                        stmt.executeUpdate();
                    } finally {
                        if (stmt != null)
                            stmt.close();
                        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, tempDelete,true);
                    }      
              }
            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(txRequest.getHandle());
        } catch (SQLException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1013", e);
        } catch (DataException e) {
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(deleteRequest.getHandle());
            transactionResponse.setMessage(e.getMessage());
            transactionResponse.setHandle(txRequest.getHandle());
            if (debug) {
                e.printStackTrace(System.out);
            }
            throwWFSException(wfsRequest, "WFS-1014", e);
        }
         catch (CacheException e) {
          transactionResponse.setStatusSuccess(false);
          transactionResponse.setErrorLocator(deleteRequest.getHandle());
          transactionResponse.setMessage(e.getMessage());
          transactionResponse.setHandle(txRequest.getHandle());
          throwWFSException(wfsRequest,"WFS-1018", e);
         }      
    }

    /**
     * Builds the response root for a WFS request inside the result's own XMLDocument, choosing the
     * branch by request type 1 to 6. Any other type returns null from here.
     */
    public static XMLElement processOutput(WFSResult     wfsResult,
                                    WFSRequest    wfsRequest, Connection conn) 
    throws WFSException {
        XMLDocument xmlDocument = null;
        try {
         
            XMLElement root = null;   
           
            // 1 = GetFeature, 2 = GetFeatureWithLock
            if (wfsRequest.getType() == 1 || wfsRequest.getType() == 2) { 
                
                GetFeatureRequest getFeatureRequest = 
                    (GetFeatureRequest)wfsRequest.getRequest();
                GetFeatureResponse getFeatureResponse = 
                    (GetFeatureResponse)wfsResult.getResult();
                xmlDocument = getFeatureResponse.getXMLDocument();
                
                // The root is created before the hits check because the hits path only adds
                // attributes to it.
                root = generateFeatureCollecionBeginTag(getFeatureRequest, getFeatureResponse, 
                                                        wfsRequest.getCacheManager(), wfsRequest);

                String version = getFeatureRequest.getVersion();
                logger.debug("For GET_FEATURE or GET_FEATUREWITHLOCK operation: the WFS version is "+version);
                boolean hitsOption = false;
                // look to see if resultType=hits option was chosen
                for (int i =0; i < getFeatureRequest.rootAttrs.size(); i++) {
                  // Each rootAttrs entry is a name/value pair. Both parts are matched
                  // case-insensitively, and the first match ends the search.
                  String nsi[] = ((String []) getFeatureRequest.rootAttrs.get(i));                
                  if (nsi[0].equalsIgnoreCase("resulttype") &&
                      nsi[1].equalsIgnoreCase("hits")) {
                      hitsOption = true;
                      // The count is the number of query result elements, so 12 results give
                      // numberOfFeatures="12".
                      root.setAttribute("numberOfFeatures", Integer.toString(getFeatureResponse.queryResults.size()));
                      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                      root.setAttribute("timeStamp", sdf.format(new Timestamp(new Date().getTime())));                       
                      logger.finest("HITS tag is used");
                      break;
                  }
                }              
                
                // With resultType=hits, the root gets no envelope and no feature members, and it
                // is returned without being appended to xmlDocument.
                if (!hitsOption ) { // when hitsOption is set, we just need the numberOfFeatures and timeStamp 
                                    // attributes of the root
                     
                      if (!getFeatureResponse.isGML3()) {
                     
                        // non-GML3 output is only supported for WFS 1.0.0
                        if(!version.equals("1.0.0"))
                        {
                           throwWFSException(wfsRequest,"WFS-1017", null);
                        } 
                        
                        // Non-GML3 output reaches this point only for version 1.0.0 and gets a
                        // bounding box. GML3 output gets an envelope from the 1.0.0 or 1.1.0
                        // helper.
                        GetFeatureProcess10.generateCollectionBBox(root, getFeatureResponse, wfsRequest, conn);
                     
                      
                        
                      }else if(version.equals("1.0.0"))
                              {
                                GetFeatureProcess10.generateCollectionEnvelope(root, getFeatureResponse, wfsRequest, conn);     
                              } else if (version.equals("1.1.0")) 
                                        {
                                         GetFeatureProcess11.generateCollectionEnvelope(root, getFeatureResponse, wfsRequest, conn);
                                        }else
                                          { 
                                              throwWFSException(wfsRequest,"WFS-1017", null);  
                                          }	    
                              
                      // Members are appended after the bounding box or envelope, so the box or
                      // envelope comes first in document order.
                      generateFeatureMemberList(root, getFeatureResponse);
                      // The root is attached to the document only after all its children are
                      // built.
                      xmlDocument.appendChild(root);
                }
            }else if (wfsRequest.getType() == 3) { // GetCapabilities
                GetCapabilitiesResponse getCapabilitiesResponse = 
                    (GetCapabilitiesResponse)wfsResult.getResult();
                xmlDocument = getCapabilitiesResponse.getXMLDocument();              
                // The capabilities root is returned as built by the response. Nothing is appended
                // here.
                return getCapabilitiesResponse.getRoot();
            } else if (wfsRequest.getType() == 4) { // DescribeFeatureType
                DescribeFeatureResponse describeFeatureResponse = 
                    (DescribeFeatureResponse)wfsResult.getResult();
                xmlDocument = describeFeatureResponse.getXMLDocument();
                root = describeFeatureResponse.getRoot();
                // A Document may hold only one element child, so the root is appended only when
                // the document has none yet.
                if (xmlDocument.getDocumentElement() == null) 
                    xmlDocument.appendChild(root);
            }else if (wfsRequest.getType() == 5) { // LockFeature
                LockFeatureRequest lockFeatureRequest = 
                    (LockFeatureRequest)wfsRequest.getRequest();
                LockFeatureResponse lockFeatureResponse = 
                    (LockFeatureResponse)wfsResult.getResult();
                xmlDocument = lockFeatureResponse.getXMLDocument();
                root = generateLockFeatureResponse(lockFeatureRequest, lockFeatureResponse);
               
                xmlDocument.appendChild(root);
            } else if (wfsRequest.getType() == 6) { // Transaction
                TransactionRequest transactionRequest = 
                    (TransactionRequest)wfsRequest.getRequest();
                TransactionResponse transactionResponse = 
                    (TransactionResponse)wfsResult.getResult();
                String version = transactionRequest.getVersion();
                xmlDocument = transactionResponse.getXMLDocument();
                XMLElement transactionResultElement = null;
                // On success, version 1.0.0 puts each operation result directly under the root and
                // then adds a SUCCESS TransactionResult. Any other version, including null, takes
                // the summary branch.
                if (transactionResponse.getStatusSuccess()) {
                    root = generateTransactionRoot(transactionRequest, transactionResponse);
                    xmlDocument.appendChild(root);
                    if (version != null && version.equalsIgnoreCase("1.0.0")) {
                        ArrayList opResults = transactionResponse.getOpResultList();
                        if (opResults != null) {
                            for (int i = 0; i < opResults.size(); i++) {
                                root.appendChild((XMLElement)opResults.get(i));
                            }
                        }
                        // add a TransactionResult element with a SUCCESS status
                        transactionResultElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResult");
                         if (transactionResponse.getHandle() != null)
                             transactionResultElement.setAttribute("handle", transactionResponse.getHandle());
                         root.appendChild(transactionResultElement);
                         XMLElement statusElement =  (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:Status");                       
                         XMLElement success = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:SUCCESS");                       
                         statusElement.appendChild(success);
                         transactionResultElement.appendChild(statusElement);
                         
                    }
                    else {
                        XMLElement transactionSummaryElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionSummary");
                        root.appendChild(transactionSummaryElement);
                        
                        XMLElement totalInsertedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:totalInserted");
                        // The totals come from the counts kept on the request, not from the
                        // response.
                        totalInsertedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpInsertCount())));
                        transactionSummaryElement.appendChild(totalInsertedElement);
                        
                        XMLElement totalUpdatedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                "wfs:totalUpdated");
                        totalUpdatedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpUpdateCount()))); 
                        transactionSummaryElement.appendChild(totalUpdatedElement);
                        
                        XMLElement totalDeletedElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:totalDeleted");
                        totalDeletedElement.appendChild(xmlDocument.createTextNode(String.valueOf(transactionRequest.getOpDeleteCount()))); 
                        transactionSummaryElement.appendChild(totalDeletedElement);
                        
                        // InsertResults is added whenever the list is non-null, even when it is
                        // empty. It is skipped only when the list is null.
                        ArrayList opResults = transactionResponse.getOpResultList();
                        if (opResults != null) {
                            XMLElement insertResults = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:InsertResults");
                            root.appendChild(insertResults);
                            for (int i = 0; i < opResults.size(); i++) {
                                insertResults.appendChild((XMLElement)opResults.get(i));
                            }
                        }                                           
                    }
                }else {
                  // a failed transaction is reported as a FAILED TransactionResult for WFS 1.0.0
                  // and as an exception report otherwise
                if (version != null && version.equalsIgnoreCase("1.0.0")) {
                    // A failed 1.0.0 transaction still gets a normal response root, carrying a
                    // FAILED status.
                    root = generateTransactionRoot(transactionRequest, transactionResponse); //wfs100
                    xmlDocument.appendChild(root);
                    transactionResultElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResult");
                    if (transactionResponse.getHandle() != null)
                        transactionResultElement.setAttribute("handle", transactionResponse.getHandle());
                    root.appendChild(transactionResultElement);
                    XMLElement statusElement =  (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:Status");                       
                    XMLElement failed = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:FAILED");                       
                    statusElement.appendChild(failed);
                    transactionResultElement.appendChild(statusElement);
                    // Locator and Message are optional and follow Status in this order when
                    // present.
                    if (transactionResponse.getErrorLocator() != null) {
                        XMLElement locatorElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                              "wfs:Locator");
                        locatorElement.appendChild(xmlDocument.createTextNode(transactionResponse.getErrorLocator()));
                        transactionResultElement.appendChild(locatorElement);
                    }
                    if (transactionResponse.getMessage() != null) {
                        XMLElement messageElement = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                             "wfs:Message");
                        messageElement.appendChild(xmlDocument.createTextNode(transactionResponse.getMessage()));
                        transactionResultElement.appendChild(messageElement);
                    }
                }
                else {
                    // For versions other than 1.0.0, the failure becomes an exception report. The
                    // message falls back to "Failed Transaction Request" when the response has
                    // none, and the locator may be null.
                    NoApplicableCodeException exception =  new NoApplicableCodeException(transactionResponse.getMessage() !=null ? transactionResponse.getMessage():"Failed Transaction Request"
                                                                                           , transactionResponse.getErrorLocator(),null,null);
                     // the WFS 1.1 exception handler builds the report in xmlDocument and returns its root
                     root =  OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
                                 .createExceptionReport(exception,xmlDocument);
                    
                }
                }
            }
            return root;             
        }
        catch (RuntimeException e) {
            throwWFSException(wfsRequest, "WFS-1039", e);
        }
        catch (WFSException e) {
           throw e;
        }
        catch (Exception e) {
            throwWFSException(wfsRequest, "WFS-1040", e);
        }   
        return null;
    }
    
     /**
      * Builds the LockFeature response root: WFS_LockFeatureResponse for 1.0.0 and
      * LockFeatureResponse for 1.1.0. A null or other version raises WFS-1017.
      */
     static XMLElement generateLockFeatureResponse(LockFeatureRequest lockFeatureRequest,
                                                               LockFeatureResponse lockFeatureResponse)
     throws WFSException {
     
       XMLDocument xmlDocument = lockFeatureResponse.getXMLDocument();
       XMLElement root  = null;    

       if(lockFeatureRequest.getVersion() != null && lockFeatureRequest.getVersion().equals("1.0.0")) { 
           root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                              "wfs:WFS_LockFeatureResponse");
       } 
       else if(lockFeatureRequest.getVersion() != null && lockFeatureRequest.getVersion().equals("1.1.0")) {  
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                              "wfs:LockFeatureResponse");
       }
       else throwWFSException("","WFS-1017", null);                                                                  
       
       ArrayList NsList = lockFeatureRequest.getNSList(); 
       boolean bwfsns=false, bogcns=false, bgmlns=false;
       for(int i = 0; i < NsList.size(); i++) {
            String item[] = (String [])NsList.get(i);
            logger.finest("item[0]: "+item[0]);
            logger.finest("item[1]: "+item[1]);
   
            // Of the request's namespace entries, only schemaLocation is copied, as an xsi
            // attribute. Default xmlns entries are not copied onto this root.
            if(item[0].equals(WFSConstants.SCHEMALOCATION) || item[0].equals("xmlns"))  {
                    if(item[0].equals(WFSConstants.SCHEMALOCATION))
                       root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",CacheConstants.XSI+item[0], item[1]);                                          
           } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns)
                     bwfsns = true; 
                 if(item[1].equals(CacheConstants.GML_URL) && !bgmlns)
                     bgmlns = true; 
                 if(item[1].equals(CacheConstants.OGC_URL) && !bogcns)
                     bogcns = true;                                         
           }        
       }
       // LockId is appended first, then the locked and the not-locked feature elements, each only
       // when present.
       XMLElement lockId = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, 
                                                                "wfs:LockId");
       lockId.appendChild(xmlDocument.createTextNode(lockFeatureResponse.getLockId()));  
       
       root.appendChild(lockId);  
       
       if (lockFeatureResponse.getFeatureLocked() != null)
            root.appendChild(lockFeatureResponse.getFeatureLocked());
       if (lockFeatureResponse.getFeatureNotLocked() != null)
            root.appendChild(lockFeatureResponse.getFeatureNotLocked());
       return root;
     }
  
    
    /**
     * Creates the FeatureCollection start element and its attributes. wfs:FeatureCollection is
     * used only when both the collection namespace and name are null. Otherwise the name is
     * qualified with the alias found for that namespace, or with "fcNS" when none is found.
     */
    static XMLElement generateFeatureCollecionBeginTag(GetFeatureRequest    getFeatureRequest,
                                                  GetFeatureResponse   getFeatureResponse,
                                                  CacheManager cacheManager, 
                                                  WFSRequest           wfsRequest)
    {
        XMLDocument xmlDocument = getFeatureResponse.getXMLDocument();
        XMLElement featureCollection = null;
        if (getFeatureResponse.getFeatureCollectionNS() == null && 
            getFeatureResponse.getFeatureCollectionName() == null) {
            featureCollection = 
              (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL,  "wfs:FeatureCollection");           
        }
        else {
            String alias = WFSUtil.getFMAliasName(wfsRequest, getFeatureResponse.getFeatureCollectionNS());
            if (alias == null)
              alias = "fcNS"; 
            featureCollection = 
              (XMLElement)xmlDocument.createElementNS(getFeatureResponse.getFeatureCollectionNS(), 
                                                      alias+":"+
                                                      getFeatureResponse.getFeatureCollectionName());
        }
        ArrayList NsList = getFeatureRequest.getNSList(); 
        boolean bwfsns=false, bogcns=false, bgmlns=false;
        boolean bSchemaLocation = false;
        
         // A GetFeatureWithLock request carries its lock id on the collection element.
         if(getFeatureRequest.getLockOption()) { /* getfeature_with_lock*/   
             featureCollection.setAttribute("lockId", getFeatureResponse.getLockId());
         }
    
        for(int i = 0; i < NsList.size(); i++) {
            String item[] = (String [])NsList.get(i);
            logger.finest("item[0]: "+item[0]);
            logger.finest("item[1]: "+item[1]);
   

            // Each namespace list entry is a pair: item[0] is schemaLocation, xmlns or a prefix,
            // and item[1] is the value or namespace URL.
            if(item[0].equals(WFSConstants.SCHEMALOCATION) || 
               item[0].equals("xmlns"))  {              
              // The generated pair goes before the request's own schemaLocation value. With
              // namespace segment N, base URI B and feature type id 7, loc becomes "N
              // B?featureTypeId=7 " followed by item[1].
              if(item[0].equals(WFSConstants.SCHEMALOCATION)) { 
                bSchemaLocation = true;
                // collect urls to generate schemaLocation based on featuretypeID
                ArrayList qlist = getFeatureRequest.getQueries();
                String loc="";
                for (int fti = 0; fti < qlist.size(); fti++) {
                  ArrayList name = ((Query)qlist.get(fti)).getTypeNames();
                  for (int j=0; j<name.size(); j++) {
                    String ftName = (String)name.get(j);
                    String ns = CacheManager.getNsUrlSegment(ftName);
                    Hashtable featureInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(ftName);
                    // Type names missing from the feature-type table add nothing to loc.
                    if (featureInfo != null) {
                      Integer id = (Integer)featureInfo.get(CacheConstants.FEATURETYPEID);
                      String url_loc = wfsRequest.getGetBaseURI()+"?featureTypeId="+id.intValue();
                      if (url_loc != null)
                        loc = ns +" "+url_loc+" ";
                    }
                  }
                }
                                  
                loc+=item[1];
                
                featureCollection.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+item[0], loc);
              } else {
                // A default namespace from the request is copied as a plain xmlns attribute.
                featureCollection.setAttribute("xmlns", item[1]);
              }

            } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns)
                     bwfsns = true; 
                 if(item[1].equals(CacheConstants.GML_URL) && !bgmlns)
                     bgmlns = true; 
                 if(item[1].equals(CacheConstants.OGC_URL) && !bogcns)
                     bogcns = true;                                         
           }        
    
            
        }
        // When the request gave no schemaLocation, the generated pair is used alone. If no type
        // name matched, the attribute is set to an empty string.
        if(!bSchemaLocation){
            // collect urls to generate schemaLocation based on featuretypeID
            ArrayList qlist = getFeatureRequest.getQueries(); 
            String loc="";
            for (int fti = 0; fti < qlist.size(); fti++) {
              ArrayList name = ((Query)qlist.get(fti)).getTypeNames();
              for (int j=0; j<name.size(); j++) {
                String ftName = (String)name.get(j);
                String ns = CacheManager.getNsUrlSegment(ftName);
                Hashtable featureInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(ftName); 
                if (featureInfo != null) {
                  Integer id = (Integer)featureInfo.get(CacheConstants.FEATURETYPEID);
                  String url_loc = wfsRequest.getGetBaseURI()+"?featureTypeId="+id.intValue();
                  if (url_loc != null)
                    loc = ns +" "+url_loc+" ";
                }
              }
            }
                              
            featureCollection.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+WFSConstants.SCHEMALOCATION, loc);
         }
        
        return featureCollection;
    }
    
    
    
    /**
     * Looks up the SRS name for a namespace and SRID in MDSYS.SrsNameSpace_Table. srid must parse
     * as an int, or NumberFormatException escapes. If no row matches, WFS-1034 is raised.
     */
    static String getSRName(String SrsNmSpc, String srid, WFSRequest wfsRequest,
                            Connection conn) 
    throws WFSException, SQLException {
        int sridInt = new Integer(srid).intValue();
        String srsNameSpace = SrsNmSpc;
        String sql = 
            " select SrsName " + 
            "  from MDSYS.SrsNameSpace_Table " + 
            " where  SrsNameSpace = ? and sdo_srid = ? ";
        
        String srsName = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, srsNameSpace);
            preparedStatement.setInt(2, sridInt);
            logger.finest("DB Command :" + sql);
            logger.finest("Parameter 1: " +srsNameSpace);
            logger.finest("Parameter 2: "+sridInt);
            resultSet = preparedStatement.executeQuery();
            // Only the first matching row is used.
            if (resultSet.next()) {
                srsName = resultSet.getString("SrsName");
            }else {
                resultSet.close();
                preparedStatement.close();
                throwWFSException(wfsRequest, "WFS-1034", null); 
            }
        }
        finally {
            if (resultSet != null)
                resultSet.close();
            if (preparedStatement != null)
                preparedStatement.close();
            // The statement is cleared from the WebLogic statement cache on every exit, including
            // when WFS-1034 is thrown.
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,sql,true);
        }
        return srsName;
    }
    
    
   
    
    /**
     * Appends every query result element to node in list order. appendChild moves each element out
     * of any parent it already has.
     */
    static void generateFeatureMemberList(XMLElement node, GetFeatureResponse getFeatureResponse) {
        ArrayList queryResults = getFeatureResponse.getQueryResults();
        for (int i = 0; i < queryResults.size(); i++) {
           
            XMLElement featureMember = (XMLElement) queryResults.get(i);
           
            node.appendChild(featureMember);
                       
        }
    }
    
 
    
    
  
    // returns whether the feature type's primary key is a compound key
    static boolean hasCompoundKey(String featuretype_name, CacheManager cacheManager) {     
        Hashtable featuretypeInfo = null;
        String keyCol = null;
        featuretypeInfo = (Hashtable) cacheManager.getFeatureTypeTable().get(featuretype_name);
        keyCol = (String)featuretypeInfo.get(CacheConstants.PRIMARY_KEY);
        // The key column is uppercased before the separator is searched for.
        if (keyCol.toUpperCase().indexOf(CacheConstants.PK_SEPARATOR) > -1 )
           return true;
        return false;  
    }

    /**
     * The element name is TransactionResponse only for version 1.1.0, compared case-insensitively.
     * Every other version, including null, gets WFS_TransactionResponse.
     */
    static XMLElement generateTransactionRoot(TransactionRequest transactionRequest, TransactionResponse transactionResponse) {
        XMLElement root;
        XMLDocument xmlDocument = transactionResponse.getXMLDocument();
         
         if(transactionRequest.getVersion() != null && transactionRequest.getVersion().equalsIgnoreCase("1.1.0")) {
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:TransactionResponse");
         } 
         else {
            root = (XMLElement)xmlDocument.createElementNS(CacheConstants.WFS_URL, "wfs:WFS_TransactionResponse");             
         }
         ArrayList NsList = transactionRequest.getNSList(); 
         boolean bwfsns = false;
         // A null request version is written as "1.1.0".
         root.setAttribute("version", transactionRequest.getVersion() != null ? 
                                       transactionRequest.getVersion():"1.1.0");
    
         for(int i = 0; i < NsList.size(); i++) {
             String item[] = (String [])NsList.get(i);
             logger.finest("item[0]: "+item[0]);
             logger.finest("item[1]: "+item[1]);
   
             if(item[0].equals(WFSConstants.SCHEMALOCATION) || 
                item[0].equals("xmlns"))  {
                       
                 // Only the schemaLocation entry becomes an attribute on this root, in the xsi
                 // namespace.
                 if(item[0].equals(WFSConstants.SCHEMALOCATION)) 
                     root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI+item[0], item[1]);
             } else {
                 if(item[1].equals(CacheConstants.WFS_URL) && !bwfsns )
                     bwfsns = true;                                          
                 if(item[1].equals(CacheConstants.OGC_URL) )
                     ;                                                                 
             }
         }
         return root;
    }
  
    /**
     * Adds one xsd:attribute per tag attribute stored for a feature type's element. The lookup key
     * is namespace, NS_SEP, type name, FIELD_SEP, attribute name, NS_SEP and attribute namespace.
     * If no entry exists, nothing is appended.
     */
    static void generateFeatureTypeTagAttributeInfo(Node n, String fNameSpace, String featuretypeName,
                                                    String attrName, String attrNS, XMLElement sequenceNodeAdditionalAttrs,
                                                    ArrayList namespaces,  WFSRequest wfsRequest) {
        
      // Nodes are created in the target's owner document so they can be appended to it.
      XMLDocument doc = (XMLDocument)sequenceNodeAdditionalAttrs.getOwnerDocument();
      ArrayList featuretypeTagAttrs  = null;
      featuretypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP+attrName+CacheConstants.NS_SEP+attrNS);
      if (featuretypeTagAttrs != null) {          
          for (int i=0; i< featuretypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)featuretypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.ATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              // The type is prefixed only when an alias for its namespace is found. Otherwise the
              // bare type name is written.
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              sequenceNodeAdditionalAttrs.appendChild(attrNode);
          }
      }            
    }
    
    /**
     * Same as the tag variant, but for attributes of the feature type's complex type itself. The
     * key ends with FIELD_SEP and has no attribute part, and the nodes are appended to docElement.
     */
    static void generateComplexTypeAttributeInfo(Node n,  String fNameSpace, String featuretypeName, XMLElement docElement,
                                                 ArrayList namespaces, WFSRequest wfsRequest) {
      XMLDocument doc = (XMLDocument)docElement.getOwnerDocument();
      ArrayList complexTypeTagAttrs  = null;
      complexTypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP);
      if (complexTypeTagAttrs != null) {
          for (int i=0; i< complexTypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)complexTypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              docElement.appendChild(attrNode);
          }
      }
    }
    
    /**
     * Same as generateFeatureTypeTagAttributeInfo, but it reads the complex-type attribute table
     * through the XML_TYPEATTR keys.
     */
    static void generateComplexTypeTagAttributeInfo(Node n, String fNameSpace, String featuretypeName,
                                                    String attrName, String attrNS, XMLElement sequenceNodeAdditionalAttrs,
                                                    ArrayList namespaces,  WFSRequest wfsRequest) {
        
      XMLDocument doc = (XMLDocument)sequenceNodeAdditionalAttrs.getOwnerDocument();
      ArrayList complexTypeTagAttrs  = null;
      complexTypeTagAttrs  = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(fNameSpace+CacheConstants.NS_SEP+
                                                                        featuretypeName+CacheConstants.FIELD_SEP+attrName+CacheConstants.NS_SEP+attrNS);
      if (complexTypeTagAttrs != null) {          
          for (int i=0; i< complexTypeTagAttrs.size(); i++) {
              Hashtable attrInfo = (Hashtable)complexTypeTagAttrs.get(i);
              String attr = (String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              String attrTypeNS = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String elementNSPrefix = WFSUtil.getNSAlias(attrTypeNS, namespaces, wfsRequest, n);
              
              XMLElement attrNode = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
              attrNode.setAttribute("name", attr);
              if (elementNSPrefix != null)
                attrNode.setAttribute("type", elementNSPrefix+":"+attrType); 
              else
                attrNode.setAttribute("type", attrType);
              sequenceNodeAdditionalAttrs.appendChild(attrNode);
          }
      }            
    }
    
    
    /**
     * True only when a '|' appears after the first character. "a|b" gives true, while "|b", "ab"
     * and null give false.
     */
    static boolean isChoiceSpatialElemRefs(String geometry) {
      if (geometry == null) return false;
      if (geometry.indexOf("|") > 0) return true;
      return false;
    }

	/**
     * Looks up the XML column info of a feature type and returns the id of the
     * row whose object path matches the one encoded in the type name, or an
     * empty string when no row matches.
     *
     */
	static String getSrcXMLDocInfo (Connection con,
		   int fTid, String fun,
		   CacheManager cm) throws SQLException
	{
		CacheManager.getNsUrlSegment (fun);
		String pfun = cm.getNameSegment(fun);
		String colName;
		logger.finest("featureTypeId : " + fTid);
		logger.finest("xmlTypeName: " + pfun);
		colName = getColumnName (pfun);
		logger.finest("colName : " + colName);
		ArrayList l_objPathInfo = getObjPathInfo (pfun);
		ArrayList params = new ArrayList();
		CacheItem ci = new CacheItem();
		// Bind order must follow the placeholders: featureTypeId first, columnName second.
		ci.setType (2);
		ci.setContent  (new NUMBER (""+fTid));
		params.add (ci);
		ci = new CacheItem();
		ci.setType (12);
		ci.setContent (colName);
		params.add (ci);
		String sql = null;
		OraclePreparedStatement ps = null;
		ResultSet rs = null;
		String match = "";
		try {
			sql =   " select id, OBJPATHINFO "+
				" from MDSYS.WFS_FeatureTypeXMLCOLINFO$"+
				" where featureTypeId = ? and columnName = ? ";
			ps = (OraclePreparedStatement) con.prepareStatement
						(sql);
			cm.bindInputParams(con, ps, params);
			logger.finest("DB Command : " + sql);
			WSProperties.logBindParams (logger, params);
			rs = ps.executeQuery();
			while (rs.next ())
			{
				// Ids are returned as decimal strings, e.g. 42 becomes "42".
				match = "" +rs.getInt(1);
				ArrayList al = new ArrayList();
				// A null OBJPATHINFO leaves the list empty, and that empty list is what gets
				// compared with the path from the name.
				if (rs.getObject (2) != null)
				{
					ARRAY ara = null;
					try {
						ara = JDBCUtil.safeCastARRAY (rs, 2);
					} catch (Exception e) {
						throw new SQLException ("Casting exception: " +
										  e.getMessage());
					}
					ara.getDescriptor();
					Datum [] elements = ara.getOracleArray();
					logger.finest("array size: " + elements.length);
					for (int i = 0; i < elements.length; i++)
					{
						// Each element must be a CHAR; any other element type throws
						// ClassCastException.
						al.add (((CHAR)elements[i]).getString());
				logger.finest("------l_objPathInfo: " +
									 ((CHAR)elements[i]).getString());
					}


				}
				if (WFSProcessor.arrEqual (al, l_objPathInfo))
					return match;
				// Cleared after each non-matching row, so if the last row does not match its id is
				// not returned; the caller gets "" when no row's path list equals the one in the
				// name.
				match = "";
			}
		}
		finally {
			// Runs even when the query throws, so the result set and statement are closed on every
			// path.
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(con, sql, true);
		}
		return match;
	}
	/**
	 * Reads the id between the 3-char prefix and the first "_": "abc7_DOC..." gives 7. A
	 * non-numeric id throws NumberFormatException, and a name without "_" throws
	 * StringIndexOutOfBoundsException.
	 */
	static int getFeatureTypeId (String fun)
	{
		String pfun = fun.substring (3);
		String sid = pfun.substring (0, pfun.indexOf ("_"));
		return new Integer (sid).intValue();
	}
	/**
	 * Reads the column part of a type name. With "abc7_DOC_P1_P2wxyz" it returns "DOC", the text
	 * between the first and second "_" after the 3-char prefix. With "abc7_DOCwxyz" there is no
	 * second "_", so the last 4 chars are dropped instead, again giving "DOC".
	 */
	static String getColumnName (String fun)
	{
		String pfun = fun.substring (3);
		pfun = pfun.substring (pfun.indexOf ("_")+1);
		String ret = "";
		if ((pfun.indexOf("_")) > -1)
			ret = pfun.substring (0, pfun.indexOf ("_"));
		else
			ret = pfun.substring (0, pfun.length() -4);
		return ret;
	}
	/**
	 * Splits a type name into object-path segments. Example "abc7_DOC_P1_P2wxyz": skip 3 chars to
	 * "7_DOC_P1_P2wxyz", drop the last 4 to "7_DOC_P1_P2", skip the id to "DOC_P1_P2", drop the
	 * column to "P1_P2" and return [P1, P2]. For "abc7_DOCwxyz" no segment follows the column, so
	 * it returns null, not an empty list.
	 */
	static ArrayList getObjPathInfo (String fun)
	{
		String pfun = fun.substring (3);
		// The 4 trailing chars are cut before splitting so they never end up on the last segment;
		// segments therefore cannot contain "_", and two adjacent underscores yield an empty
		// segment.
		pfun = pfun.substring (0, pfun.length() - 4);
		String ret = "";
		pfun = pfun.substring (pfun.indexOf("_")+1);
		if ((pfun.indexOf("_")) > -1)
		{
			ArrayList arr = new ArrayList();
			String rem = pfun.substring (pfun.indexOf("_")+1);
			while (rem.indexOf ("_") > -1)
			{
				String path = rem.substring (0, rem.indexOf ("_"));
				rem = rem.substring (rem.indexOf("_") +1);
				arr.add (path);
			}
			arr.add (rem);
			return arr;
		}
		return null;
	}
	/**
	 * Builds one "?" per segment for the caller to bind in list order, e.g. two segments give "
	 * and objPathInfo = MDSYS.StringList( ?  , ?  ) ". A null or empty list gives "", so no path
	 * condition is added.
	 */
	static String getObjPathExpr (ArrayList l_objPath)
	{
		if (l_objPath == null || l_objPath.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer (" and objPathInfo = " +
								  "MDSYS.StringList(");
		boolean first = true;
		for (int i = 0; i < l_objPath.size(); i++)
		{
			if (first) {
				sb.append (" ? ");
				first = false;
			}
			else
				sb.append (" , ? ");
		}
		sb.append (" ) ");

		return sb.toString();
	}
    /**
     * To determine if a feature type is collection type
     *
     */
	static boolean isCollectionType (String ftName, WFSRequest request)
	{
		ArrayList tagInfo = request.getCacheManager().getFeatureTypeComplexTags (ftName);
		if (tagInfo == null || tagInfo.size() == 0)
			return false;

		// Only the first entry, the top-level tag, decides; flags on nested tags are not
		// consulted.
		Hashtable firstHash = (Hashtable) tagInfo.get(0); // top level
		String isArray = (String) firstHash.get(CacheConstants.ISARRAYTYPE);
		if (isArray != null)
		{
			// Exact, case-sensitive match: only "Y" counts, and a missing flag means not a
			// collection.
			if (isArray.equals ("Y"))
				return true;
		}
		return false;
	}
	/**
     * To determine if a feature type or its attribute is array type
     *
     */
	static String isArrayType (String namespace, String localname, WFSRequest request)
	{
		ArrayList tagInfo = request.getCacheManager().getFeatureTypeComplexTags
				(namespace + CacheConstants.NS_SEP+localname);
		if (tagInfo == null || tagInfo.size() == 0)
			return null;

		Hashtable firstHash = (Hashtable) tagInfo.get(0); // top level
		return (String) firstHash.get(CacheConstants.ISARRAYTYPE);
	}

    /**
     * To determine if a feature type or its attribute belongs to GML namespace
     *
     */
	static boolean isNSGML (String ns, ArrayList mns, WFSRequest request)
	{
		request.getCacheManager();
		// Only the namespace URL segment is compared with GML_URL; a name with no such segment is
		// never GML.
		String namesp = CacheManager.getNsUrlSegment (ns);
		if (namesp == null)
			return false;
		if (namesp.equals (CacheConstants.GML_URL))
			return true;

		return false;
	}
    /**
     * Returns true if the given size limit is positive
     */
	static boolean computeIsSizeRestrictionNeeded (int aint)
	{
		if (aint > 0) return true;
		return false;
	}



	/**
	 * Command-line run of one request. args[0] is the request schema and args[1] the request
	 * document; both go through createURL, so plain file paths work.
	 */
	public static void main (String [] args) throws Exception
	{
        try
        {
            // Steps to process WFS input
            // 1. process Parse Input and create WSRequest object
            // 2. Process DB and populate WFSResult object
            // 3. Process created WFSResult object and create XML response
            // 4. Done
            DriverManager.registerDriver (new OracleDriver());
            OracleConnection con = (OracleConnection) DriverManager.getConnection ("jdbc:oracle:thin:@host:11010:rc5", " ", " ");
            OracleConnection outcon = (OracleConnection) DriverManager.getConnection ("jdbc:oracle:thin:@host:11010:rc5", " ", " ");
            WSProperties.setPath ("./wsconfig.xml");
            WSProperties.setLogProperties();
            String cacheName = WSProperties.getProperty ("WFS_CACHE_ID");
            WSProperties.getProperty ("WFS_ADMIN_CONN_NAME");

            DriverManager.registerDriver (new OracleDriver());

            // The cache is loaded only when it is not already registered under this id.
            CacheManager cm = CacheLoader.getCache (cacheName);
            if (cm == null) {
                CacheLoader.load (cacheName, con, false);
                cm = CacheLoader.getCache (cacheName);
            }
            cm.printTable();

            XMLSchema schema = new XSDBuilder().build (createURL (args[0]));
            DOMParser parser = new DOMParser();
            URL docUrl = createURL (args[1]);
            parser.setXMLSchema (schema);
            parser.setValidationMode (0);
            parser.setPreserveWhitespace	(true);
            if (debug) parser.setErrorStream (System.out);
            parser.parse (docUrl);
            XMLDocument doc = parser.getDocument();
            XMLElement node =
                (XMLElement) doc.getDocumentElement();
            logger.finest("Parsing Done.");
            XMLElement response =
                processWFSRequest (node, outcon, con,
                                   cm, "http://host:8888","/wfsservlet",
                                   "/SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ((XMLDocument)response.getOwnerDocument()).print (bout);
            bout.close();
            // The response is printed only while debugOutput is true.
            if (debugOutput) System.out.println (bout.toString());

        } catch (XMLParseException pe) {
            logger.finest("Parser Exception: ");
            if (debug) pe.printStackTrace (System.out);
        } catch (Exception e) {
            logger.finest("NonParserException: ");
            if (debug) e.printStackTrace (System.out);
        }

    }
	public static void loadExceptionMessageBundle ()
	{
		// Locking the table and filling it only while empty lets every request call this without
		// adding entries twice.
		synchronized (exceptionMessageBundle)
		{
			if (exceptionMessageBundle.size() == 0)
			{
				exceptionMessageBundle.put ("WFS-1001","XML Parser Exception");
				exceptionMessageBundle.put ("WFS-1002","SQL Exception during db processing");
				exceptionMessageBundle.put ("WFS-1003","IO Exception");
				exceptionMessageBundle.put ("WFS-1004","SDO Data Exception");
				exceptionMessageBundle.put ("WFS-1005","SAX Exception");
				exceptionMessageBundle.put ("WFS-1006","XSL Exception during processing input");
				exceptionMessageBundle.put ("WFS-1007","Invalid propertyName in the filter condition");
				exceptionMessageBundle.put ("WFS-1008","Invalid spatial operator name");
				exceptionMessageBundle.put ("WFS-1009","Invalid Insert parameter");
				exceptionMessageBundle.put ("WFS-1010","Internal Error: Tag Metadata not found");
				exceptionMessageBundle.put ("WFS-1011","Internal Error: Number format error");
				exceptionMessageBundle.put ("WFS-1012","Internal Error: While Instantiating JGeometry from XML Node");
				exceptionMessageBundle.put ("WFS-1013","Internal Error: SQLException during db update/delete");
				exceptionMessageBundle.put ("WFS-1014","Internal Error: SDO Data Exception  during db update/delete");
				exceptionMessageBundle.put ("WFS-1015","Internal Error: SQL Exception  during synchronizing cache");
				exceptionMessageBundle.put ("WFS-1016","Internal Error: During WFS Response Generation");
				exceptionMessageBundle.put ("WFS-1017","WFS Version not supported: version attribute should be 1.0.0");
				exceptionMessageBundle.put ("WFS-1018","Exception in CacheManager");
				exceptionMessageBundle.put ("WFS-1019","Unsupported outputFormat");
				exceptionMessageBundle.put ("WFS-1020","SQL Exception during processing input");
				exceptionMessageBundle.put ("WFS-1021","Unknown Feature Type");
				exceptionMessageBundle.put ("WFS-1022","Error while updating XML Content");
				exceptionMessageBundle.put ("WFS-1023","Document based feature type instances needs to have a fid");
				exceptionMessageBundle.put ("WFS-1024","Exception occured while processing Date field");
				exceptionMessageBundle.put ("WFS-1025","Unsupported type in primary key");
				exceptionMessageBundle.put ("WFS-1026","Date processing exception while processing primary key");
				exceptionMessageBundle.put ("WFS-1027","Requested Feature instances cannot be locked");
				exceptionMessageBundle.put ("WFS-1028","Exception occured during locking feature instances");
				exceptionMessageBundle.put ("WFS-1029","All requested feature instances cannot be locked");
				exceptionMessageBundle.put ("WFS-1030","SQL Exception during db processing");
				exceptionMessageBundle.put ("WFS-1031","Client does not have necessary privileges to execute this request");
				exceptionMessageBundle.put ("WFS-1032","XSL Exception during processing database information");
				exceptionMessageBundle.put ("WFS-1033","Exception during processing gml node");
				exceptionMessageBundle.put ("WFS-1034","Exception during extracting srsName");
				exceptionMessageBundle.put ("WFS-1035","Runtime Exception during parsing input");
				exceptionMessageBundle.put ("WFS-1036","Exception during parsing input");
				exceptionMessageBundle.put ("WFS-1037","Runtime Exception during processing DB content");
				exceptionMessageBundle.put ("WFS-1038","Exception during processing DB content");
				exceptionMessageBundle.put ("WFS-1039","Runtime Exception during generating output");
				exceptionMessageBundle.put ("WFS-1040","Exception during generating output");
				exceptionMessageBundle.put ("WFS-1041","Exception No featureType declared in this WFS Server");
				exceptionMessageBundle.put ("WFS-1042","Exception during processing request");
				exceptionMessageBundle.put ("WFS-1043","Need to drop existing xmltable index on feature type before changing index metadata information");
				exceptionMessageBundle.put ("WFS-1044","Invalid Path provided");
				exceptionMessageBundle.put ("WFS-1045","Invalid FeatureType metadata provided");
				exceptionMessageBundle.put ("WFS-1046","Cannot Query GML2 and GML3 type instances together.");
				exceptionMessageBundle.put ("WFS-1047","Primary spatial column objects cannot have different number of dimensions.");
				exceptionMessageBundle.put ("WFS-1048","Exception during processing insert statement.");
				exceptionMessageBundle.put ("WFS-1049","No version attribute is specifed for the request");
				exceptionMessageBundle.put ("WFS-1050","None of requested versions are supported");
	            exceptionMessageBundle.put ("WFS-1051","Specified version is not a valid version number");
		        exceptionMessageBundle.put ("WFS-1052","Service attribute is not specified as WFS");
		        exceptionMessageBundle.put ("WFS-1053","Operation is not supported");
				exceptionMessageBundle.put ("WFS-1054","Correct namespace is missing");
				exceptionMessageBundle.put ("WFS-1055","Query tag is not found");
				exceptionMessageBundle.put ("WFS-1056","All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds");
				exceptionMessageBundle.put ("WFS-1057","UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata");
		        exceptionMessageBundle.put ("WFS-1058","UPDATESEQUENCE parameter must be a long number");
				exceptionMessageBundle.put ("WFS-1059","Invalid datatype for the table");
				exceptionMessageBundle.put ("WFS-1060","Invalid parameter for wfs:Native");
				exceptionMessageBundle.put ("WFS-1061","Transaction Delete request schema requires exactly one filter element");
				exceptionMessageBundle.put ("WFS-1062","GML Converter needs a valid connection for deciding on whether to reorder coordinate axis sequence");
				exceptionMessageBundle.put ("WFS-1063","wfs:Update/wfs:Property/wfs:Name node value's (Geometry) type (from ft XSD stored in cache) does not match GML Geometry type in the node value of wfs:Value");
				exceptionMessageBundle.put ("WFS-1064","SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match");

			}

		}
		return;
	}

	/**
	 * Returns the description for a code, not a code. A null or unknown code gives null, and so
	 * does any code looked up before loadExceptionMessageBundle has run.
	 */
	public static String getExceptionCode (String exCode)
	{
		if (exCode == null) return null;
		return (String)exceptionMessageBundle.get (exCode);
	}

	/**
	 * Synchronized so concurrent first requests do not interleave. Each value is read from the
	 * properties only while it still holds the value tested here, so later calls keep what the
	 * first call set.
	 */
	private synchronized static void setConstants()
	{
		if (WFSConstants.XSD_DIR.equals (""))
			WFSConstants.XSD_DIR = WSProperties.getProperty ("WFS_XSD_DIR");
		if (WFSConstants.GML3_DIR.equals(""))
			WFSConstants.GML3_DIR = WSProperties.getProperty ("GML3_XSD_DIR");
		// GML3_DIR and WFS_EX_XSD_DIR fall back to XSD_DIR, so XSD_DIR has to be set before these
		// lines.
		if (WFSConstants.GML3_DIR.equals(""))
			WFSConstants.GML3_DIR = WFSConstants.XSD_DIR;
		if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
			WFSConstants.WFS_EX_XSD_DIR = WSProperties.getProperty ("WFS_EX_XSD_DIR");
		if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
			WFSConstants.WFS_EX_XSD_DIR = WFSConstants.XSD_DIR;
		// A missing or non-numeric QUERY_TIMEOUT or LOCKEXPIRY throws NumberFormatException; this
		// is not a WFSException, so it propagates out of processWFSRequest.
		if (WFSConstants.QUERYTIMEOUT == 10)
			WFSConstants.QUERYTIMEOUT =
				new Integer (WSProperties.getProperty ("QUERY_TIMEOUT")).intValue();
		if (WFSConstants.LOCKEXPIRY == 4)
			WFSConstants.LOCKEXPIRY =
				new Integer(WSProperties.getProperty ("LOCKEXPIRY")).intValue();
	}

	/**
	 * Returns a WFSResponse XMLElement object for a WFSRequest. the request
		 * to be processed is passed by the XMLElement node pointing to
	 * the root of the request. This method invokes processInput, processDB
	 * and processOutput.
	 * Exception occured during any of the mentioned method is captured and an exception
	 * report is sent to client.
	 *
	 * @param node XMLElement containing WFSRequest to be processed
	 * @param con Database connection to which application is connected to.
	 * @param cm CacheManager
	 * @return XMLElment a XML Response of WFSRequest created by processing node
	 */
	public static XMLElement processWFSRequest (XMLElement node,
											Connection outcon,Connection con,
				CacheManager cm, String getBURI,
												String getURIPattern, String postURIPattern)

	{

		WFSRequest request = new WFSRequest();
		WFSResult result = new WFSResult();

		try {
			// Constants and messages are loaded first because processInput, processDB and the
			// exception report below depend on them.
			setConstants();
			loadExceptionMessageBundle();
			logger.debug ("Input Request: " +
						WFSUtil.convertXMLToString((XMLDocument) node.getOwnerDocument()));
			logger.debug ("Before processInput");
			// Base URIs are only set when a base is given; the URI patterns are appended to that
			// base directly.
			if (getBURI != null)
			{
				request.setGetBaseURI (getBURI + getURIPattern);
				request.setPostBaseURI (getBURI + postURIPattern);
		    }
			logger.finest ("getURLPattern = " + getURIPattern);
			logger.finest ("postURIPattern = " + postURIPattern);
			long t1 = System.currentTimeMillis();
			processInput (node, cm, con, request, result);
			long t2 = System.currentTimeMillis();
			logger.finest ("Processing Time (processInp): " + ((t2 -t1)/1000.00) + "s");

			logger.debug ("After processInput");
			// The privilege check needs the parsed request, so it follows processInput, and it
			// comes before processDB so that no database work is done for a refused request.
			if (!doesHaveNecessaryPrivilege(request, con)) {
				throwWFSException (request,"WFS-1031",null);
			}
			logger.finest ("Before processDB");
			logger.debug ("Before processDB");
			processDB (request,con,result);
			long t3 = System.currentTimeMillis();
			if (debug) System.out.println("Processing Time (processDB): " + ((t3 -t2)/1000.00) + "s");
			logger.finest ("Done processDB");
			XMLElement output = processOutput (result,request, con);
			long t4 = System.currentTimeMillis();
			if (debug) System.out.println("Processing Time (processOut): " + ((t4 -t3)/1000.00) + "s");
			((XMLDocument)output.getOwnerDocument()).setEncoding ("UTF-8");
			logger.debug ("Output Response: " +
						WFSUtil.convertXMLToString((XMLDocument) output.getOwnerDocument()));
			return output;
		} catch (WFSException we) {
			String version = "1.1.0";
			// Requests at version "1.0.0" get an ogc:ServiceExceptionReport built here; every
			// other version is answered by translateWFSErrorResponse.
			if ("1.0.0".equals (request.getVersion()))
			{
			logger.fatal (we);
			XMLDocument xdoc = new XMLDocument();
			XMLElement errResp = (XMLElement)xdoc.createElementNS
					(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport");
			((XMLDocument)errResp.getOwnerDocument()).setEncoding ("UTF-8");
			errResp.setAttribute ("version", "1.2.0");
			errResp.setAttributeNS ("http://www.w3.org/2000/xmlns/",
							"xmlns:xsi",CacheConstants.XSI_URL);
			// WFS_EX_XSD_DIR is joined to the file name with no separator, so it must end with
			// one.
			errResp.setAttribute ("xsi:schemaLocation",
								"http://www.opengis.net/ogc " +
								WFSConstants.WFS_EX_XSD_DIR+
								"OGC-exception.xsd");
			xdoc.appendChild (errResp);
			XMLElement exception = (XMLElement) xdoc.createElementNS
			(CacheConstants.OGC_URL, "ogc:ServiceException");
			errResp.appendChild(exception);
			if (we.getCode() != null)
				exception.setAttribute ("code", we.getCode());
			// A locator attribute is added only when the locator is non-empty, and a code
			// attribute only when the code is non-null.
			if ((we.getLocator() != null) && (!we.getLocator().equals ("")))
				exception.setAttribute ("locator", we.getLocator());
			exception.appendChild (xdoc.createTextNode (""+we));


			return errResp;
			}
			else
			{
				return we.translateWFSErrorResponse (we);
			}
		}

	}

	static URL createURL(String spec) {
		URL url = null;

		try {
			url = new URL(spec);
		} catch (MalformedURLException e) {
			// NormalizeURL
			File file = new File(spec);
			try {
				String normFS = file.getAbsolutePath();
				String fs = System.getProperty("file.separator");
				if ( fs.length() == 1 )
				{
					char sep = fs.charAt(0);
					if ( sep != '/' )
						normFS = normFS.replace(sep, '/');
					if ( normFS.charAt(0) != '/' )
						normFS = '/' + normFS;
				}
				String fullpath = "file://" + normFS;
				url = new URL( fullpath );
			} catch ( MalformedURLException ex ) {
				logger.finest ("Cannot create url for: " + spec);
				System.exit(0);
			}
		}
		return url;
	}
	/**
	 * Parses the string with no schema set and returns its root element.
	 */
	static XMLElement generateXML (String str) throws XMLParseException, SAXException, IOException
	{	DOMParser parser = new DOMParser();
		parser.parse (new StringReader (str));
		XMLDocument doc = parser.getDocument();
		return (XMLElement) doc.getDocumentElement();
	}
	static void transformFilterPropertiesMT
				(WFSRequest request,
				Node ancestor,
				ArrayList mainTables,
				ArrayList priColumn,
				ArrayList primaryKeys) throws XSLException {}

	static void transformFilterPropertiesMT
				(WFSRequest request,
				Node ancestor,
				ArrayList mainTables,
				ArrayList primaryKeys) throws XSLException {}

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

	/**
	 * Used to check permissions on feature types. If the user doesn't have permission then 
	 * false is returned; a database error is reported as a WFSException. 
	 * 
	 * @param WFSRequest request - contains request information 
	 * @param databaseConnection - JDBC Connection  to use 
	 * @return true if the user has the necessary privileges
	 * @throws WFSException
	 */
	
	public static boolean doesHaveNecessaryPrivilege(
			WFSRequest request, 
			Connection databaseConnection)
		throws WFSException {
		
		boolean hasPrivilege = false; 
		CacheManager cacheManager = request.getCacheManager();
		try {
			ArrayList typeNames= new ArrayList(); 
			// Request types: 1 and 2 both carry a GetFeatureRequest (1 collects every type name of
			// each query, 2 only the single name per query), 3 only checks the capabilities table,
			// 4 a DescribeFeatureRequest, 5 a LockFeatureRequest, and 6 is always allowed. Any
			// other type yields false.
			if (request.getType() == 1) {
				
				GetFeatureRequest getFeatureRequest = (GetFeatureRequest)request.getRequest();
				ArrayList queryList = getFeatureRequest.getQueries();
				// Run through the typenames 
				
				for (int i = 0; i < queryList.size(); i++) {
					for (int j = 0; j < ((Query)queryList.get(i)).getTypeNames().size(); j++) {
						typeNames.add(((Query)queryList.get(i)).getTypeName(j));
					}
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
			} else if (request.getType() == 3) {
				
				PreparedStatement stmt = null;
				ResultSet rset = null;
				String wfsCapability = null; 
				try {
		
					wfsCapability = "select 1 from mdsys.WFS_CapabilitiesInfo$";
					stmt= databaseConnection.prepareStatement(wfsCapability);
					logger.finest("DB Command : " + wfsCapability);
					rset = stmt.executeQuery(); 
			
					// Any single readable row in WFS_CapabilitiesInfo$ grants access; an empty
					// table leaves the result false.
					while(rset.next()) {
						hasPrivilege = true;
						break;
					}
				} finally {
					// Close failures are ignored here so they cannot replace the outcome of the
					// query. The other methods let close failures propagate.
					if (rset != null) {
						try {
							rset.close();
							rset = null;
						} catch (Exception e) {}
					}
					if (stmt != null) {
						try {
						stmt.close();
						stmt = null;
						} catch (Exception e) {}
					}
		            WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
				}
				
			} else if (request.getType() == 4) {
				DescribeFeatureRequest describeFeatureRequest = null;
				describeFeatureRequest =(DescribeFeatureRequest)request.getRequest();
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						describeFeatureRequest.getTypeNames(), 
						databaseConnection);
				
			} else if (request.getType() == 2) {
	
				GetFeatureRequest getFeatureRequest = (GetFeatureRequest)request.getRequest();
				ArrayList queryList = getFeatureRequest.getQueries();
				// Run through the typenames 
				
				for (int i = 0; i < queryList.size(); i++) {
					typeNames.add(((Query)queryList.get(i)).getTypeName());
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
			} else if (request.getType() == 5) {
	
				LockFeatureRequest lockFeatureRequest = (LockFeatureRequest)request.getRequest();
				ArrayList lockList = lockFeatureRequest.getLocks();
				// Run through the typenames 
			
				for (int i = 0; i < lockList.size(); i++) {
					typeNames.add(((Lock)lockList.get(i)).getTypeName());
				}
				hasPrivilege =  checkReadPrivileges(
						cacheManager,
						typeNames, 
						databaseConnection);
				
	
			} else if (request.getType() == 6) {
				hasPrivilege = true;
			}
			return(hasPrivilege);
		} catch (SQLException e) {
			logger.error(e);
			WFSProcessor.throwWFSException(
					request, 
				"WFS-1031", 
				e);
		}
		// Reached only when throwWFSException returns without throwing.
		return(hasPrivilege);
	}
	
	/**
	 * Used to check permissions on feature types for transactions. 
	 * 
	 * @param CacheManager cacheManager - contains request information 
	 * @param ArrayList typeNames - list of feature type names to check on  
	 * @param Connection databaseConnection - JDBC Connection  to use
	 * @return boolean - false if a feature type is not registered or its table has
	 *         none of the INSERT, UPDATE or DELETE privileges
	 */
	
	static boolean checkTransactionPrivileges(
			CacheManager cacheManager,
			ArrayList typeNames,
			Connection databaseConnection) 
		throws SQLException{
		
		// Run through the typenames 
		for (int i = 0; i < typeNames.size(); i++) {
			// check to see if namespace is given on the typeName 
	    	
	    	String typeNameNS = CacheManager.getNsUrlSegment((String)typeNames.get(i));
	    	logger.finest("typeNameNS : " + typeNameNS);

	    	String typeName = cacheManager.getNameSegment((String)typeNames.get(i));
	    	logger.finest("typeName : " + typeName);

			// See if the feature type is registered 	    	
			PreparedStatement stmt = null;
			ResultSet rset = null;
			String dataPointer = null; 
			String schema = null; 
			String name = null; 
	    	String wfsCapability = null; 
			try {

				wfsCapability = "select dataPointer from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?";
				stmt= databaseConnection.prepareStatement(wfsCapability);
				stmt.setString(1,typeName);
				stmt.setString(2, typeNameNS);
				logger.finest("DB Command : " + wfsCapability);
				logger.finest("Parameter 1: " + typeName);
				logger.finest("Parameter 2: " + typeNameNS);
				rset = stmt.executeQuery(); 
		
				while(rset.next()) {
					logger.finest("FOUND");
					dataPointer = rset.getString(1);
					// dataPointer is expected as schema.table and is split at the first dot, so
					// "OWNER.ROADS" gives schema "OWNER" and name "ROADS". Only the first matching
					// row is used.
					schema = dataPointer.substring(0,dataPointer.indexOf("."));
					name = dataPointer.substring(dataPointer.indexOf(".") +1);
					break;
				}
				
				if (dataPointer == null) {
					logger.finest(" NOT FOUND");
					return(false); 
				}
			} finally {
				if (rset != null) {
					rset.close();
					rset = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
		        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
			}
			PreparedStatement privilegeCheckstmt = null;
			ResultSet privilegeCheckrset = null;
			String privilegeCheck = null; 
			try {
				boolean hasInsert = false; 
				boolean hasUpdate = false; 
				boolean hasDelete = false; 
				// get the privileges granted on the table
				
				privilegeCheck = "select privilege from all_tab_privs where TABLE_SCHEMA = ? and TABLE_NAME = ?";
				if (schema != null && name != null) {
					privilegeCheckstmt= databaseConnection.prepareStatement(privilegeCheck);
					privilegeCheckstmt.setString(1,schema);
					privilegeCheckstmt.setString(2,name);
					logger.finest("DB Command : " + privilegeCheck);
					logger.finest("Parameter 1: " + schema);
					logger.finest("Parameter 2: " + name);
					privilegeCheckrset = privilegeCheckstmt.executeQuery(); 
					while(privilegeCheckrset.next()) {
						// Privilege names are compared case-sensitively against upper-case names.
						if (privilegeCheckrset.getString(1).equals("INSERT")) {
							hasInsert = true;
						} 
						if (privilegeCheckrset.getString(1).equals("UPDATE")) {
							hasUpdate = true;
						} 
						if (privilegeCheckrset.getString(1).equals("DELETE")) {
							hasDelete = true;
						} 
					}
					// at least one DML privilege is needed
					if (!hasInsert && !hasUpdate && !hasDelete) {
						return(false); 
					}
				}
			} finally {
				if (privilegeCheckrset != null) {
					privilegeCheckrset.close();
					privilegeCheckrset = null;
				}
				if (privilegeCheckstmt != null) {
					privilegeCheckstmt.close();
					privilegeCheckstmt = null;
				}
		        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,privilegeCheck,true);
			}
		}
		return(true);
	}
	
	/**
	 * Used to check permissions on feature types 
	 * @param CacheManager cacheManager - contains request information 
	 * @param ArrayList typeNames - list of feature type names to check on  
	 * @param Connection databaseConnection - JDBC Connection  to use
	 * @return boolean hasPrivilege - if the user has read privileges on the feature types
	 * 
	 */
	
	static boolean checkReadPrivileges(
			CacheManager cacheManager,
			ArrayList typeNames,
			Connection databaseConnection) 
		throws SQLException{
		
		String wfsCapability = null; 
		// No type names means nothing to check, so access is granted.
		if (typeNames == null || typeNames.size() == 0) {
			return(true);
		} else {
			// Run through the typenames 
			for (int i = 0; i < typeNames.size(); i++) {
				// check to see if namespace is given on the typeName 
		    	
		    	String typeNameNS = CacheManager.getNsUrlSegment((String)typeNames.get(i));
		    	logger.finest("typeNameNS : " + typeNameNS);
	
		    	String typeName = cacheManager.getNameSegment((String)typeNames.get(i));
		    	logger.finest("typeName : " + typeName);
	
				// See if the feature type is registered 	    	
				PreparedStatement stmt = null;
				ResultSet rset = null;
				String dataPointer = null; 
		    	
				try {
					// A missing namespace, or one equal to WFSConstants.NULL, matches rows whose
					// namespaceUrl holds the literal text 'null', and then only one parameter is
					// bound.
					if (typeNameNS != null && !typeNameNS.equals(WFSConstants.NULL)) {
						wfsCapability = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?";
						stmt= databaseConnection.prepareStatement(wfsCapability);
						logger.finest("DB Command : " + wfsCapability);
						logger.finest("Parameter 1: " + typeName);
						logger.finest("Parameter 2: " + typeNameNS);
	
					} else {
						wfsCapability = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = 'null'";
						stmt= databaseConnection.prepareStatement(wfsCapability);
						logger.finest("DB Command : " + wfsCapability);
					}
					stmt.setString(1,typeName);
					// Must repeat the condition above so the number of binds fits the chosen
					// statement text.
					if (typeNameNS != null && !typeNameNS.equals(WFSConstants.NULL)) {
						stmt.setString(2, typeNameNS);
					}
					rset = stmt.executeQuery(); 
			
					while(rset.next()) {
						logger.finest("FOUND");
						dataPointer = "select 1";
						break;
					}
					
					// Only registration of the feature type is checked for reads; table grants are
					// not queried.
					if (dataPointer == null) {
						logger.finest(" NOT FOUND");
						return(false); 
					}
				} finally {
					if (rset != null) {
						rset.close();
						rset = null;
					}
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
			        // wfsCapability holds the SQL text of this iteration, so that same text is
			        // cleared from the statement cache.
			        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,wfsCapability,true);
				}
			}
			return(true);
		}
	}
	
	/**
	 *  Used to build up a list of namespaces to use in queries 
	 * 
	 * Walks the node and all its element descendants and collects their 
	 * namespace declarations 
	 * @param Node node - XML document containing namespace attributes   
	 * @param Hashtable namespaceAttrs - resulting list of namespaces   
	 * @param WFSRequest request - request used when reporting errors
	 * @throws WFSException
	 */
	
	public static void extractNS(	
			Node node,
			Hashtable namespaceAttrs,
			WFSRequest request) throws WFSException  {
		
	    NamedNodeMap attributes = null;
		try {
			// For a non-Element node the DOM returns null here. The resulting exception is
			// reported as WFS-1036, so the walk must start at an element.
			attributes = node.getAttributes();
    	    for (int i = 0; i < attributes.getLength(); i++) {
				Node attrNode = attributes.item(i);
				logger.finest("attrNode Name : " + attrNode.getNodeName());
				logger.finest("attrNode Value : " + attrNode.getNodeValue());    	    	
    	    	// The name is trimmed before the prefix test; prefixed declarations are recorded
    	    	// under their full name, e.g. "xmlns:a".
    	    	if (attrNode.getNodeName().trim().startsWith("xmlns:")) {
    	    		// Keys are fresh Object[] pairs of declaring element and path-qualified
    	    		// attribute name. Arrays use identity equality, so a value can only be fetched
    	    		// again with the key instance obtained from keys(), never with a newly built
    	    		// pair.
    	    		namespaceAttrs.put(new Object[]{node, getPathQualifiedName(node,attrNode)},attrNode.getNodeValue());
	    		} else  if (attrNode.getNodeName().equals("xmlns")){
	    			namespaceAttrs.put(new Object[]{node, getPathQualifiedName(node,attrNode)}, attrNode.getNodeValue());
	    		}
	    	}
			Node nextChildNode = node.getFirstChild();
			while (nextChildNode != null) {
				// Only element children are visited, since other node kinds hold no namespace
				// declarations.
				if (nextChildNode instanceof Element) {
					extractNS(nextChildNode, namespaceAttrs,request);
				}
				nextChildNode = nextChildNode.getNextSibling();
			}
			
		} catch (Exception e) {
	    	if (WFSProcessor.debug) {
				e.printStackTrace(System.out);
	    	}
			throwWFSException(request, "WFS-1036", e);
		}
	}

	/**
	 * Get the fully qualified name of the node / path combination 
	 * @param node
	 * @param attr
	 * @return
	 */

	// The namespace prefixes and elements names are valid only within the same branch of xml document, too, 
	// thus, we need a path to the attribute.  The getPathQualifiedName() method's 1st argument, "node" plays the role
	// of path 
	public static String getPathQualifiedName(Node node, Node attr) {
		return(getPathQualifiedName(node,attr,1));
	}
	
	
	/**
	 * Get the fully qualified name of the node  
	 * A qualified name is namespace + localpath 
	 * 
	 * @param node
	 * @param attr
	 * @param levelType1 - 1 to append the attribute name, 0 for the path only
	 * @return
	 */

	// The namespace prefixes and elements names are valid only within the same branch of xml document, too, 
	// thus, we need a path to the attribute.  The getPathQualifiedName() method's 1st argument, "node" plays the role
	// of path 
	
	public static String getPathQualifiedName(
			Node node,
			Node attr,
			int levelType1) {
		
		// Null or the Document ends the recursion, so a root element's path is just its own
		// namespace URI and local name.
		if (node == null) {
			return("");
		} else if (node instanceof org.w3c.dom.Document){
			return("");
		} else {
			if (levelType1 == 1) {
				// Parents are always built with levelType1 0, so only the last step carries the
				// attribute name. For xmlns:b on element B (namespace "u2") under root A
				// (namespace "u1") the result is
				// "u1"+NS_SEP+"A"+PATH_SEP+"u2"+NS_SEP+"B"+ATTR_SEP+"xmlns:b". An element without
				// a namespace contributes the text "null".
				String parentQname = getPathQualifiedName(node.getParentNode(),attr,0);
					if (parentQname != null && !parentQname.equals("")) {
						return(parentQname + CacheConstants.PATH_SEP + node.getNamespaceURI() + 
								CacheConstants.NS_SEP + node.getLocalName() + CacheConstants.ATTR_SEP + attr.getNodeName());
					}
					return(node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName() + CacheConstants.ATTR_SEP +
							attr.getNodeName());
			} else {
				String parentQname = getPathQualifiedName(node.getParentNode(),attr,0);
					if (parentQname != null && !parentQname.equals("")) {
						return(parentQname + 
								CacheConstants.PATH_SEP + node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName());
					}
					return(node.getNamespaceURI() + 
							CacheConstants.NS_SEP + node.getLocalName());
			}
		}
	}
	
	/**
	 *  For the given attribute value, it searches for corresponding namespace from the node list. 
	 *  
	 * @param namespaceAttrs
	 * @param xmlNode
	 * @param searchAttributeValue
	 * @return
	 */
    public static String resolveNSContentValue(
    		Hashtable namespaceAttrs,
    		Node xmlNode,
    		String searchAttributeValue) {
    	
    	// Looks up by namespace URI and returns the attribute name of the innermost in-scope
    	// declaration, such as "xmlns:a", or null when none applies.
    	Enumeration nsAttrKeys = namespaceAttrs.keys();
		String qualifiedAttrNameCandidate = null;
		String matchingNS = "";
		
		// For all the namespace definitions 
	    	while (nsAttrKeys.hasMoreElements()) {
	    		Object[] nsAttrKey = (Object[])nsAttrKeys.nextElement();
	    		Node nsNodeCandidate = (Node)nsAttrKey[0];
	    		String qualifiedAttrNameCandiate = (String)nsAttrKey[1];
	    		String namespaceUrlCandidate = (String)namespaceAttrs.get(nsAttrKey);
			
	    		// Check to see if the namspace attribute specifies a namespace attribute 
	    		if (getAttrName(qualifiedAttrNameCandiate) == null) {
	    			continue;
	    		}
	    		// Check if namespace definition's attribute value matches to the attributename value 
	    		if (!namespaceUrlCandidate.equals(searchAttributeValue)) {
	    			continue;
	    		}
			
	    		// If the candidate namespace & namespace attribute match 
	    		// make sure the namespace is valid before using it 
	    		if (subsetPrefix(qualifiedAttrNameCandiate, nsNodeCandidate, xmlNode)) {
	    			if (longerPath(qualifiedAttrNameCandiate,qualifiedAttrNameCandidate)) {
	    				qualifiedAttrNameCandidate = qualifiedAttrNameCandiate;
	    				matchingNS = getAttrName(qualifiedAttrNameCandiate);
	    			}
	    		}
	    	}
	    	// Found content tag in namespace 
	    	if (qualifiedAttrNameCandidate != null) {
	    		return(matchingNS);
	    	} else {
	    		return(null);
	    	}
    }

    /**
     * For the given namespace attribute name, it searches for the corresponding namespace value.
     * 
     * @param namespaceAttrs
     * @param xmlNode
     * @param searchAttributeValue
     * @return
     */
    public static String resolveNSValue(
    		Hashtable namespaceAttrs,
    		Node xmlNode,
    		String searchAttributeValue) {
		
    	if (namespaceAttrs == null) {
        	return(null);
    	}
    	// Inverse of resolveNSContentValue: matches the declaring attribute name and returns its
    	// namespace URI.
    	Enumeration namespaceAttributeKeys = namespaceAttrs.keys();
		String matchingQualifiedNSAttributeName = null;
    	Object[] matchingNSDefNode = null;
    	
		logger.finest("Start resolveNSValue");
		logger.finest("attrVal " + searchAttributeValue);
		
		// For all the namespace definitions 
	    	while (namespaceAttributeKeys.hasMoreElements()) {
	    		Object[] namespaceAttrKey = (Object[])namespaceAttributeKeys.nextElement();
	    		Node nsNodeCandidate = (Node)namespaceAttrKey[0];
	    		String qualifiedAttrNameCandiate = (String)namespaceAttrKey[1];
	    		String namespaceNameCandidate = getAttrName((String)qualifiedAttrNameCandiate);
			
	    		logger.finest("item : " + qualifiedAttrNameCandiate);
	    		logger.finest("itemAttrName : " + namespaceNameCandidate);

	    		// Check to see if the namspace attribute specifies a namespace attribute 
	    		if (namespaceNameCandidate == null) {
	    			continue;
	    		}
	    		// Check if namespace definition's attribute value matches to the attributename value 
	    		if (!getAttrName(qualifiedAttrNameCandiate).equals(searchAttributeValue)) {
	    			continue;
	    		}
			
	    		// If the candidate namespace & namespace attribute match 
	    		// make sure the namespace is valid before using it 
	    		if (subsetPrefix(qualifiedAttrNameCandiate, nsNodeCandidate,  xmlNode)) {
	    			if (longerPath(qualifiedAttrNameCandiate,matchingQualifiedNSAttributeName)) {
	    				matchingQualifiedNSAttributeName = qualifiedAttrNameCandiate;
	    				matchingNSDefNode = namespaceAttrKey;
	    			}
	    		}
	    	}

	    logger.finest("End resolveNSValue");
		// Found matching namespace 
		if (matchingQualifiedNSAttributeName != null) {
			// The enumerated key array itself is used here, which is the only way to reach the
			// value in this identity-keyed table.
			return((String)namespaceAttrs.get(matchingNSDefNode));
		// No namespace found 
		} else {
			return(null);
		}
    }
    
    /**
     * Used to get the attribute name in namespace definition 
     * 
     * @param attrNameWithPrefix
     * @return
     */
    
    static String getAttrName(String attrNameWithPrefix) {
		// Returns the text after the first ATTR_SEP, which is the declaring attribute name, e.g.
		// "xmlns:a".
		return(attrNameWithPrefix.substring(attrNameWithPrefix.indexOf(CacheConstants.ATTR_SEP) + CacheConstants.ATTR_SEP.length()));
    }

    /**
     * Returns the element path before the first ATTR_SEP; adding and subtracting the separator
     * length cancel out. For "P" + ATTR_SEP + "xmlns:a" it returns "P".
     */
    static String getPathPrefix(String attrPath) {
		return(attrPath.substring(0,attrPath.indexOf(CacheConstants.ATTR_SEP)+CacheConstants.ATTR_SEP.length()- CacheConstants.ATTR_SEP.length()));
    }

    /**
     * Generate the name path for the node 
     * A name path is localName + namespace definition
     *  
     * @param node
     * @return
     */
    public static String getNodePrefix(Node node) {
		if (node == null) {
			return("");
		} else if (node instanceof org.w3c.dom.Document) {
			return("");
		} else {
			String parentPrefix = getNodePrefix(node.getParentNode());
			if (parentPrefix != null && !parentPrefix.equals("")) {
				return(parentPrefix + CacheConstants.PATH_SEP + node.getNamespaceURI() + 
						CacheConstants.NS_SEP + node.getLocalName());
			}
			return(node.getNamespaceURI() + 
					CacheConstants.NS_SEP + node.getLocalName());
		}
    }

    /**
     * Check namespace prefix and node type to see if they match 
     * 
     * @param nsAttrIdCandiate - attribute name of namespace
     * @param nsNodeCandiate - namespace definition node 
     * @param node - node to check again 
     * @return
     */
    static boolean subsetPrefix(
    		String nsAttrIdCandiate, 
    		Node nsNodeCandiate,
    		Node node) {
		
		String nodePrefix = getNodePrefix(node);
		String nsAttrPath = getPathPrefix(nsAttrIdCandiate);
		logger.finest("nodePrefix : " + nodePrefix);
		logger.finest("itemPrefix : " + nsAttrPath);
				// A null or Document node has an empty path and is never in scope of a
				// declaration.
				if (nodePrefix == null || nodePrefix.equals("")) {
					return(false);
				}
				// The string test requires the node's path to begin with the declaring element's
				// path. The identity walk in isInParentPath then rules out a different element
				// that merely has the same path, such as a same-named sibling.
				if (nodePrefix.startsWith(nsAttrPath)) {
				if (isInParentPath( nsNodeCandiate,node)) {
				return(true);
			}
		}
		return(false);
    }
    
    /**
     * Determines if the nsnode path is in the parent path of childNode
     *  
     * @param nsNode - node to check for
     * @param node - node to start look at 
     * @return
     */
    static boolean isInParentPath(Node nsNode, Node node) {
		// Compares node identity, not equality. The node counts as part of its own parent path, so
		// a declaration on the element itself applies to it.
		if (node == null) {
			return(false);
		}
		if (nsNode == node) {
			return(true);
		} else {
			return(isInParentPath(nsNode,node.getParentNode()));
		}
    }
    
    /**
     * A longer qualified name means a declaration on a deeper element, so the innermost in-scope
     * declaration wins. On equal length the one met first is kept, and that depends on Hashtable
     * enumeration order.
     */
    static boolean longerPath(String qualifiedAttrNS1, String qualiiedAttrNS2) {
		if (qualiiedAttrNS2 == null) {
			return(true);
		}
		if (qualifiedAttrNS1.length() > qualiiedAttrNS2.length()) {
			return(true);
		}
		return(false);
    }
    
	/**
	 *    Builds the condition that matches the feature type key columns 
	 *    against the key columns of the view table
	 *	
	 */
	static String generateViewTableWhereClause(
		String viewTableWhereClause, 
		String viewTableName, 
		ArrayList viewPkCols, 
		ArrayList featuretypePkCols)  {
		
		StringBuffer viewTableWhereClauseBuf = new StringBuffer();
		String subquery;
		
		// Composite keys are compared as one concatenated string. Both column lists must be
		// non-empty and in matching order. With keys [A,B], view keys [X,Y], view V and clause W
		// the result reads roughly "( t.A || t.B in ( select t.X || t.Y from V t where W )) ".
		viewTableWhereClauseBuf.append("( ");
		for( int j = 0; j < featuretypePkCols.size(); j++ ) {
			viewTableWhereClauseBuf.append( "t." + ((String)featuretypePkCols.get(j)) );
			if( j == featuretypePkCols.size()-1 ) { 
				viewTableWhereClauseBuf.append( " " );
			} else {
				viewTableWhereClauseBuf.append( " || " );
			}
		}
		
		viewTableWhereClauseBuf.append("  in ( select  " );
		
		for( int j = 0; j < viewPkCols.size(); j++ ) {
			viewTableWhereClauseBuf.append( "t." + ((String)viewPkCols.get(j)) );
			if( j == viewPkCols.size()-1 ) { 
				viewTableWhereClauseBuf.append( " " );
			} else {
				viewTableWhereClauseBuf.append( " || " );
			}
		}
		viewTableWhereClauseBuf.append("  from " + viewTableName + " t ");
		// The clause text is inserted verbatim; null or empty omits the where part.
		if( viewTableWhereClause == null || viewTableWhereClause.equals("")) {
			viewTableWhereClauseBuf.append( " ) ");
		} else {
			viewTableWhereClauseBuf.append( " where " + viewTableWhereClause + " )");
		}
		
		viewTableWhereClauseBuf.append(") ");
		subquery = viewTableWhereClauseBuf.toString();
		return subquery;
	}
	
	/**
	 * Converts the parameter list into an MDSYS.STRINGLIST array
	 * 
	 * @throws SQLException
	 *  
	 */	
	static ARRAY getSQLParams(
		ArrayList combinedParamList, 
		Connection databaseConnection) 
		throws SQLException {
		
		logger.finest("paramList.size() :" + combinedParamList.size());
		
	    ArrayDescriptor des = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", databaseConnection );
	    Datum[] datums = new  Datum[combinedParamList.size()];
	    
	    for( int k = 0; k < combinedParamList.size(); k++ ) { 
			String val = (String)combinedParamList.get(k);
			// Each entry must be a String; an empty list gives an empty array.
			datums[k] = new CHAR(val, CHAR.DEFAULT_CHARSET);
	    }
		ARRAY sqlParams = new ARRAY( des ,databaseConnection, datums);
	    return sqlParams;
	}
	
	/**
	 * getDeleteRowsQuery
	 * 
	 * @param viewPkCols
	 * @param viewTableName
	 * @param featuretypePkCols
	 * @param typeName
	 * @param viewTableWhereClause
	 * @return the select statement for the key values of the rows to delete
	 *  
	 */	
	static String getDeleteRowsQuery(
		ArrayList viewPkCols, 
		String viewTableName, 
		ArrayList featuretypePkCols, 
		String typeName, 
		String viewTableWhereClause) {
		
		StringBuffer queryBuff = new StringBuffer();
		queryBuff.append(" select ");
		for( int j = 0; j < featuretypePkCols.size(); j++ ) {
			queryBuff.append( "t." + ((String)featuretypePkCols.get(j)) );
			if( j == featuretypePkCols.size()-1 ) { 
				queryBuff.append( " " );
			} else {
				queryBuff.append( " || " );
			}
		}
		// Selects the concatenated key of every typeName row whose key also appears in the view
		// table.
		queryBuff.append(" from " + typeName  + " t where ");
		queryBuff.append(generateViewTableWhereClause(
							viewTableWhereClause, 
							viewTableName, 
							viewPkCols, 
							featuretypePkCols));
		String query = queryBuff.toString();
		return query;
	}
    
    /**
     *
     * @param databaseConnection
     * @param request
     * @param rowKeys
     * @param rows
     * @param includeContent
     * @param query
     * @param bindParams
     * @param formattedPkCols
     * @param typeName
     * @return ARRAY[]
     * @throws SQLException
     */
    static ARRAY[] processResultSetContent(
    		Connection databaseConnection,    
    		WFSRequest request,
    		ArrayList rowKeys,
    		ArrayList rows,
    		boolean includeContent,
    		String query, 
    		ArrayList bindParams,
    		ArrayList formattedPkCols,
    		String typeName) 
       	throws SQLException{
    
    	OraclePreparedStatement stmt1 = null;
    	OracleResultSet rset1 = null ;
    	request.getCacheManager(); 
		// rowKeys and rows are output lists; new entries are appended after any already present.
		String typeNameNS =CacheManager.getNsUrlSegment(typeName);
		String simpleTypeName = request.getCacheManager().getNameSegment(typeName);
    try {      
		stmt1 = (OraclePreparedStatement)databaseConnection.prepareStatement(query);
		request.getCacheManager().bindInputParams(
				databaseConnection, 
				stmt1, 
				bindParams);
		logger.finest("DB Command: " + query);
		WSProperties.logBindParams(logger,bindParams);
		// Bounds the query so a slow statement cannot hold the request indefinitely.
		stmt1.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
		rset1 = (OracleResultSet)stmt1.executeQuery();
		request.getCacheManager().getFtKeyColName(typeName);
		ResultSetMetaData meta1 = rset1.getMetaData();
		// map the order of the resultset
		Hashtable pkColNameIndexMap = new Hashtable();
		Hashtable pkColNameTypeMap = new Hashtable();
		
		for (int i = 1; i <= meta1.getColumnCount(); i++) {
			// Only result columns named in formattedPkCols are mapped. Every name in
			// formattedPkCols must appear among the result column names, or the lookups below find
			// no entry.
			if (getIndex(meta1.getColumnName(i),formattedPkCols) > -1) {
				pkColNameIndexMap.put(meta1.getColumnName(i), new Integer(i));
				pkColNameTypeMap.put(meta1.getColumnName(i), new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(meta1.getColumnTypeName(i))));
			}
		}
		ArrayList cellTypeList = new ArrayList();
		ArrayList cellNameList = new ArrayList();
		
		request.getCacheManager().getPrimaryKeyCols(typeName);
		for (int i=1; i<=meta1.getColumnCount(); i++) {
			cellTypeList.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(meta1.getColumnTypeName(i))));
			cellNameList.add(meta1.getColumnName(i));
		}
		
	    while (rset1.next()) 
		{
	    	String rowKey = "";
			// For a formatted key the first result column already holds the whole key.
			if( request.getCacheManager().isFormattedFTPKCols(typeName) ) {
				rowKey = rset1.getString(1); // get first Col
			} else {
				for ( int pkPosition = 0; pkPosition < formattedPkCols.size(); pkPosition++ ) {
					int pkIndex = ((Integer) pkColNameIndexMap.get((String) formattedPkCols.get(pkPosition))).intValue();
					int pkType = ((Integer) pkColNameTypeMap.get((String) formattedPkCols.get(pkPosition))).intValue();
					if (pkPosition == 0) {
						// Character key columns are read as strings and every other type as an
						// Oracle NUMBER. Parts after the first are joined with PK_SEPARATOR_VAL,
						// so "10" and "A" give "10"+PK_SEPARATOR_VAL+"A".
						if( pkType == Types.CHAR || pkType == Types.VARCHAR ) {
							rowKey += rset1.getString(pkIndex);
						} else {
							try {
								rowKey += rset1.getNUMBER(pkIndex).stringValue();
							} catch(Exception ex) {
								rowKey += rset1.getNUMBER(pkIndex).stringValue();
							}
						}
					} else {
						if( pkType == Types.CHAR || pkType == Types.VARCHAR ) {
							rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getString(pkIndex);
						} else {
							try {
								rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getNUMBER(pkIndex).stringValue();
							} catch(Exception ex) {
								rowKey += CacheConstants.PK_SEPARATOR_VAL + rset1.getNUMBER(pkIndex).stringValue();
							}
						}
					}
				}
			}
		    
		    // Row content is only collected when requested
		    if (includeContent) {
		    	Hashtable rowContent = new Hashtable();
				// i is zero-based while JDBC columns start at 1, hence i+1 below.
				for (int i = 0; i < cellTypeList.size(); i++) {
					int cellType = ((Integer)cellTypeList.get(i)).intValue();
					String cellName = (String)cellNameList.get(i);
					CacheItem cacheCellContent = null;
					// The formatted key column is stored under FID_STR instead of its column name.
					if( request.getCacheManager().isFormattedFTPKCols(typeName) && i == 0 ) {
						cacheCellContent = 
		    	    			request.getCacheManager().getCacheItem(
		    	    					rset1, 
		    	    					i+1, 
		    	    					cellType,
		    	    					null,
		    	    					request);
						rowContent.put(CacheConstants.FID_STR, cacheCellContent);
					} else {
						String[] xmlDataTypeInfo = request.getCacheManager().findXMLTypeInfo(
							typeNameNS, 
							simpleTypeName, 
							cellName);
						// Get cachedItem object from ResultSet
						cacheCellContent = 
		    	    			request.getCacheManager().getCacheItem(
		    	    					rset1, 
		    	    					i+1, 
		    	    					cellType,
		    	    					xmlDataTypeInfo,
		    	    					request);
						if (cacheCellContent != null && cacheCellContent.getContent() != null)
							logger.finest(" cacheCellContent : " + cacheCellContent.getContent().getClass().getName());
						rowContent.put(cellName, cacheCellContent);
					}
		    	}
				rows.add(rowContent);
		    }
		    // Every row adds a key even when content is skipped, so rows and rowKeys line up only
		    // when includeContent is true.
		    rowKeys.add(rowKey);
		}
    } finally {
		if (rset1 != null) {
			rset1.close();
			rset1 = null;
		}
		if (stmt1 != null) {
			stmt1.close();
			stmt1 = null;
		}
        // Runs on every exit path, after the statement is closed, with the same SQL text.
        WFSUtil.clearPreparedCallableStatementsfromWLS(databaseConnection,query,true);
    }
    
	ArrayDescriptor des = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", databaseConnection			 );
	ArrayDescriptor des1 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", databaseConnection);
		
	// Built from the whole rowKeys list, including entries present before this call.
	Datum[] datums = new  Datum[rowKeys.size()];
	Datum[] datums1 = new  Datum[formattedPkCols.size()];
	for(int i = 0; i < rowKeys.size(); i++) { 
		datums[i] = new CHAR((String)rowKeys.get(i), CHAR.DEFAULT_CHARSET);
	}
	for(int i = 0; i < formattedPkCols.size(); i++) { 
		datums1[i] = new CHAR((String)formattedPkCols.get(i), CHAR.DEFAULT_CHARSET);
	}
	ARRAY querykeys = new ARRAY( des ,databaseConnection,	datums);
	ARRAY keycols   = new ARRAY( des1 ,databaseConnection,	datums1);
	ARRAY[] params;
	ARRAY parentChildKeys = null;
	// params[0] holds row keys and params[1] key column names. A third element with the view's key
	// columns exists only for single table view types.
	if (request.getCacheManager().isSingleTableView(typeName)) {
		params = new ARRAY[3];
	    // key columns of the single table view feature type
		ArrayList pcFormattedPkCols = request.getCacheManager().getSingleTableViewFeatureTypePKCols(typeName);
		Datum[] pcDatums = new  Datum[pcFormattedPkCols.size()];
		for(int i = 0; i < pcFormattedPkCols.size(); i++) { 
			pcDatums[i] = new CHAR(((String)pcFormattedPkCols.get(i)), CHAR.DEFAULT_CHARSET);
		}
		parentChildKeys = new ARRAY(des1, databaseConnection, pcDatums);
		params[2] = parentChildKeys;
	} else
		params = new ARRAY[2];
			
	params[0] = querykeys;
	params[1] = keycols;
	return params;

   }

  /**
   * Returns the position of the first entry equal to key, or -1 when rowIds is null or holds no
   * such entry. key must not be null, because equals is called on it.
   */
  static int getIndex(String key, ArrayList rowIds) {

    if (rowIds == null) {
      return -1;
    }
    
    for (int i=0; i < rowIds.size(); i++){

      String tmpKey = (String) rowIds.get(i);
      if ( key.equals(tmpKey)) {
        return i;
      }
    }

    return -1;
  }


  /**
   * Builds and runs the query for the keys of the matching features. The result is passed on as
   * returned by processResultSetContent; the caller below reads [0] as row ids and [1] as primary
   * key values.
   */
  static ARRAY[] getIdsToBeLocked(boolean selectAll, Node queryNode, Connection connection,
                                  WFSRequest wfsRequest, String ftName, 
                                  ArrayList parameters, boolean hasXmlView, 
                                  ArrayList xmlViewNames, Query queryObj, ArrayList tokens, 
                                  ArrayList keys, boolean getRowId, Hashtable<String, WSSpatialCollectionInfo> featureTableWraps) 
  throws SQLException, DataException, CacheException, 
         WFSException 
  {
    String tableAlias                  = "t";
    // Bind values are appended here in the order their placeholders appear. The where clause is
    // built before the order clause because it comes first in the finished statement.
    ArrayList sqlParameters = new ArrayList();

    // Generate where clause
    String whereClause      = wfsRequest.getCacheManager().generateWhereClause(connection, queryNode,
                            ftName, tableAlias, parameters, 
                            sqlParameters, wfsRequest.getScopedNSList(), hasXmlView, xmlViewNames, featureTableWraps );
    // Generate order by clause           
    String orderClause      = null;
    if (queryObj != null) {
      orderClause = wfsRequest.getCacheManager().generateOrderClause( connection, queryObj, ftName, 
                                                       tableAlias , 
                                                       parameters,
                                                       sqlParameters, 
                                                       wfsRequest.getScopedNSList(), false, queryObj.getIndexInfo());
    }

    String ftTable = wfsRequest.getCacheManager().getFeatureTableName(ftName);
    String queryStatement = null;


    queryStatement        = " select ";
    

    // The primary key entry may hold several column names joined by CacheConstants.PK_SEPARATOR.
    // featureKeys keeps them in that order.
    String primaryKey      = (String) 
    ((Hashtable)wfsRequest.getCacheManager().getFeatureTypeTable().
      get(ftName)).get(WFSConstants.PRIMARY_KEY);

    StringTokenizer st    = 
      new StringTokenizer(primaryKey, CacheConstants.PK_SEPARATOR);

    boolean first = true;


    ArrayList featureKeys = new ArrayList();
    if (wfsRequest.getCacheManager().isFormattedFTPKCols(ftName)) {
      // With formatted key columns, the key expression always comes first. Every column is
      // appended after it when selectAll is set.
      queryStatement += " " +  wfsRequest.getCacheManager().getFormattedKeyCols( ftName );
      if (selectAll){
        ArrayList colNames  = wfsRequest.getCacheManager().getAllColNames( ftName );

        if (colNames != null){
          for (int i = 0; i < colNames.size(); i++) {
            queryStatement += ", " +  (String)colNames.get( i );
          }
        }
      }
      
      
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        featureKeys.add(token);
      }      
    } else {
      // With selectAll, "*" stands in for the key list, so no key columns are added. For example,
      // keys ID and NAME without selectAll give " select t.ID, t.NAME".
      if (selectAll) {
        queryStatement += " * ";
      }

      while (st.hasMoreTokens()) {
        String token = st.nextToken();

        if (!first && !selectAll){
          queryStatement        += ", ";
        }

        if (!selectAll){
          queryStatement        += tableAlias + "." + token;
        }

        first                   = false;
        featureKeys.add(token);
      }
    }


    String  fromWareClause  = queryStatement + " from " + ftTable + " " +  tableAlias;

   

    // The filter runs in a subquery on distinct rowIds. Rows multiplied by the XML table or
    // collection joins then still come back once each from the outer query.
    fromWareClause += " where " +  tableAlias + ".rowId in ( select distinct(" + tableAlias + ".rowId) from " + ftTable + " " +  tableAlias; 

    if (hasXmlView) {
      fromWareClause        += " , " + wfsRequest.getCacheManager().generateXMLTableClause(ftName, xmlViewNames);

      fromWareClause += " v ";
    }

    if (featureTableWraps != null && featureTableWraps.get(ftName) != null) {
      WSSpatialCollectionInfo collInfo = featureTableWraps.get(ftName);          
      fromWareClause +=  " , " + collInfo.generateFromClauseSegment();

    }


    // With a null where clause, every row of the feature table matches.
    if (whereClause != null) { 
      fromWareClause += " where " + whereClause;
    }
    
    fromWareClause += " ) ";

    // The order clause goes after the closing subquery bracket, so it sorts the outer select.
    if (orderClause != null) {
      fromWareClause += orderClause;
    }
    
    // Locks the selected rows until the transaction ends.
    if (getRowId) {
      fromWareClause += " for update ";
    }

    return processResultSetContent(connection, wfsRequest, keys, tokens, selectAll, 
                                   fromWareClause, sqlParameters, 
                                   featureKeys, ftName);

  }

  /**
   * At most one request is expected. If several are given, the last non-null one wins, in the
   * order delete, update, lock, query. Returns null when all four are null.
   */
  static Hashtable<String, WSSpatialCollectionInfo> getCollInfoList( Query queryOp, Lock lockOp, UpdateRequest updateRequestOp, 
                                    DeleteRequest deleteRequestOp)
  {
    Hashtable spatialCollInfo = null;

    if (queryOp != null)
      spatialCollInfo                        = queryOp.getSpatialCollInfo();

    if (lockOp != null)
      spatialCollInfo                        = lockOp.getSpatialCollInfo();

    if (updateRequestOp != null)
      spatialCollInfo                        = updateRequestOp.getSpatialCollInfo();

    if (deleteRequestOp != null)
      spatialCollInfo                        = deleteRequestOp.getSpatialCollInfo();    

    return spatialCollInfo;
  }

  /**
   * Locks the selected features in every view table of ftName. One token is shared across all
   * views and is returned in pToken[0]. Lock results are recorded per view and handed to whichever
   * request objects are non-null.
   */
  static void lockRowsByIdMTableInternal(boolean selectAll, Node queryNode, Connection connection,
                                 WFSRequest wfsRequest, boolean firstRef, 
                                 String ftName, ArrayList parameters, 
                                 int maxRowsToBeLocked, ArrayList changeModeNames, ArrayList tmpTokens, 
                                 Query queryObj, Lock lockObj, 
                                 UpdateRequest updateRequestObj, 
                                 DeleteRequest deleteRequestObj,
                                 String[] pToken, int lockTime, String LockAllFlag, ArrayList keyCacheList, boolean getRowIds, ARRAY[] ids) 
  throws SQLException, DataException, CacheException, 
         WFSException 
  {

    boolean first               = firstRef;
    // Always passed to the database as -1. maxRowsToBeLocked is applied in Java after all views
    // are locked.
    int numOfRowsToBeLocked     = -1;
    ARRAY lockedIds           = null;

    String tableAlias           = "t";
    ArrayList parameters2         = new ArrayList();

    // Generate where clause
    String whereClause          = wfsRequest.getCacheManager().generateWhereClause(connection, queryNode,
                            ftName, tableAlias, parameters, 
                            parameters2, wfsRequest.getScopedNSList());

    // Generate order by clause           
    if (queryObj != null) {
    wfsRequest.getCacheManager().generateOrderClause( connection, queryObj, ftName, 
                                                         tableAlias , 
                                                         parameters,
                                                         parameters2, 
                                                         wfsRequest.getScopedNSList(), 
                                                         queryObj.getIndexViewJoin(), 
                                                         queryObj.getIndexInfo());
    }

    // Keys of the rows selected for locking
    ArrayList getPKValues = new ArrayList();

    logger.finest("before getIdsToBeLocked");
    // When getRowIds is false, the caller must supply ids with the row ids at [0] and the primary
    // key values at [1]. Otherwise they are re-read with FOR UPDATE.
    ARRAY[] retVal        = ids;
    if (getRowIds) {
      retVal                    = getIdsToBeLocked(selectAll, queryNode, connection, wfsRequest, ftName, parameters,false, null,queryObj,keyCacheList,getPKValues,true, null);
    }
    logger.finest("after getIdsToBeLocked");
   
    ARRAY rowIds                = retVal[0];
    ARRAY primaryKeyValues      = retVal[1];

    lockedIds                   = rowIds;

    ArrayList viewNames             = wfsRequest.getCacheManager().getViewTables( ftName );
    String featureTableName         = wfsRequest.getCacheManager().getFeatureTableName( ftName );
    ArrayList featureTypeKeyNames   = wfsRequest.getCacheManager().getPrimaryKeyCols( ftName );
    Hashtable viewNamesIdsHash      = new Hashtable();
    Hashtable viewNamesIds          = new Hashtable();

    // Each view table gets its own lockRowsById call. The first call creates the token and later
    // calls reuse it.
    for( int m = 0; m < viewNames.size(); m++)
    {
      String vName = (String)viewNames.get( m );
      ArrayList viewTableKeys = wfsRequest.getCacheManager().getViewTableKeys(ftName, vName);
      if (viewTableKeys == null)
        viewTableKeys = featureTypeKeyNames;

      ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);
      generateViewTableWhereClause(whereClause,  featureTableName, viewTableKeys, tableKeys);


      ARRAY primaryKeyValues2          = null;
      if (wfsRequest.getCacheManager().isFormattedFTPKCols(ftName)){
         primaryKeyValues2 = WFSUtil.convertArrayListToStringList( wfsRequest.getCacheManager().getFormattedViewTablekeys(ftName, vName) , connection );
      }
      else {
         primaryKeyValues2                = getSQLParams(tableKeys, connection);
      }
      logger.finest("before getKeyValParams");
      // Maps the selected feature rows onto the key columns of this view table.
      ARRAY keyValParams               = getKeyValParams(viewTableKeys, tableKeys, primaryKeyValues, lockedIds, connection);
      logger.finest("before getKeyValParams");

      // vName must have the form schema.view. Without a dot, substring(0, -1) throws.
      int pos                          = vName.indexOf(".");
      String user                      = vName.substring(0, pos);
      String view                      = vName.substring(pos + 1);
      ArrayList expiredIds             = null;
      ArrayList newIds                 = null;
      String queryStatement2 = null;


      // The first view uses the function form, which returns a new lock token in parameter 1.
      if (first){
        OracleCallableStatement ocstmt  = null;
        boolean statementClosed         = false;
        try {
          String unLockAllELementsStmt    = 
          " begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;";
          queryStatement2                = unLockAllELementsStmt;
          ocstmt                          =
            (OracleCallableStatement)connection.prepareCall(unLockAllELementsStmt);
          ocstmt.registerOutParameter(1, java.sql.Types.VARCHAR);

          ocstmt.setString(2, user);
          ocstmt.setString(3, view);
          ocstmt.setString(4, tableAlias);
          ocstmt.setInt(5, lockTime);
          // The out parameters 6 and 7 are ROWPOINTERLIST collections. They are read back below
          // into two lists of strings.
          ocstmt.registerOutParameter(6, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
          ocstmt.registerOutParameter(7, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
          ocstmt.setString(8, LockAllFlag);
          logger.finest(" lockAll : " + LockAllFlag);

          ocstmt.setARRAY(9, primaryKeyValues2);
          ocstmt.setString(10, "N");
          ocstmt.setARRAY(11, keyValParams);
          ocstmt.setInt(12, numOfRowsToBeLocked);
          logger.finest(" numOfRowsToBeLocked: " + maxRowsToBeLocked );

          // Bounds the time the database call may wait.
          ocstmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

            logger.finest("DB Command :  begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;");
            logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
            logger.finest("Parameter 2: " + user);
            logger.finest("Parameter 3: " + view);
            logger.finest("Parameter 4: " + tableAlias);
            logger.finest("Parameter 5: " + lockTime);
            logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 8: " + LockAllFlag);
            if (primaryKeyValues2  == null) {
                logger.finest( "Parameter 9 : null" );
            }
            else {
                logger.finest("Parameter 9(length):  " + primaryKeyValues2.length() );
                logger.finest("Parameter 9 Content (BEGIN)" );
                Datum[] arrD = primaryKeyValues2.getOracleArray();
                for (int x = 0; x < primaryKeyValues2.length(); x++)
                    logger.finest( arrD[x].stringValue() );
                logger.finest("Parameter 9 Content (END)" );
            }                        
            logger.finest("Parameter 10: N");
              if (keyValParams  == null) {
                logger.finest( "Parameter 11 : null" );
            }
            else {
                logger.finest("Parameter 11(length):  " + keyValParams.length() );
                logger.finest("Parameter 11 Content (BEGIN)" );
                Datum[] arrD = keyValParams.getOracleArray();
                for (int x = 0; x < keyValParams.length(); x++)
                    logger.finest( arrD[x].stringValue() );
                logger.finest("Parameter 11 Content (END)" );
            }                        
            logger.finest("Parameter 12: -1");


          ocstmt.execute();

          pToken[0]                      = ocstmt.getString( 1 );    

          if (ocstmt.getObject(6) != null){
            ARRAY expiredTIds = null;
            try {
              expiredTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 6 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());   
              e.printStackTrace();
            }            
            expiredTIds.getDescriptor();
            Datum[] arrE                    = expiredTIds.getOracleArray();
            expiredIds  = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
              expiredIds.add(((CHAR)arrE[k]).getString());        
            } 
          }
          if (ocstmt.getObject( 7 ) != null){
            ARRAY newRTIds = null;
            try {
              newRTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 7 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());   
              e.printStackTrace();
            }
            newRTIds.getDescriptor();
            Datum[] arrE                    = newRTIds.getOracleArray();
            newIds   = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                newIds.add(((CHAR)arrE[k]).getString());
            } 
          }

        } catch (SQLException ex) {
          // When the flag is "N", a fresh token is still stored in pToken[0], and every selected
          // key is added to tmpTokens before the error is rethrown. The failed statement is closed
          // first and marked, so the finally block does not close it again.
          if ( LockAllFlag != null && LockAllFlag.equals("N")) {
            // Close the failed statement before requesting a new token id.
            if (ocstmt != null) {
              ocstmt.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(connection, queryStatement2, false);
              statementClosed = true;
            }
            String tokenStatement = null;
            try
            {            
              tokenStatement = "begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;";
              ocstmt = (OracleCallableStatement)connection.prepareCall(tokenStatement);
              ocstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
              ocstmt.execute();
              pToken[0]                      = ocstmt.getString( 1 );
            } finally {
              if (ocstmt != null)
                ocstmt.close();
              
              WFSUtil.clearPreparedCallableStatementsfromWLS(connection, tokenStatement, false);
            }
            for (int n = 0; n < getPKValues.size(); n++)
              tmpTokens.add((String) getPKValues.get( n ));
            
          }

          // The original SQLException always reaches the caller, even after a new token was
          // issued.
          throw ex;
        }
        finally 
        {
          if (ocstmt != null && !statementClosed) {
            ocstmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, queryStatement2, false);
          }
        }
        // Parameter 6 results go to viewNamesIdsHash and parameter 7 results to viewNamesIds, both
        // keyed by view name.
        first                           = false;
        viewNamesIdsHash.put(vName, expiredIds);
        viewNamesIds.put(vName, newIds);

      }
      else {
        // Later views pass in the token from the first call instead of receiving a new one.
        String token                   = pToken[0];
        String unLockAllELementsStmt   = null;
        OracleCallableStatement ocstmt = null;

        try {

        unLockAllELementsStmt    = 
          " begin  MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;";
        ocstmt                          =
          (OracleCallableStatement)connection.prepareCall(unLockAllELementsStmt);
        ocstmt.setString(1, token);
        ocstmt.setString(2, user);
        ocstmt.setString(3, view);
        ocstmt.setString(4, tableAlias);
        ocstmt.setInt(5, lockTime);
        ocstmt.registerOutParameter(6, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );
        ocstmt.registerOutParameter(7, OracleTypes.ARRAY, "MDSYS.ROWPOINTERLIST" );

        ocstmt.setString(8, LockAllFlag);
        logger.finest(" lockAll : " + LockAllFlag);

        ocstmt.setARRAY(9, primaryKeyValues2);
        ocstmt.setString(10, "N");
        ocstmt.setARRAY(11, keyValParams);
        ocstmt.setInt(12, numOfRowsToBeLocked);
        logger.finest(" numOfRowsToBeLocked: " + maxRowsToBeLocked );

        ocstmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);


            logger.finest("DB Command :  begin ? := MDSYS.SDO_WFS_LOCK.lockRowsById(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null, ?) ; end;");
            logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
            logger.finest("Parameter 2: " + user);
            logger.finest("Parameter 3: " + view);
            logger.finest("Parameter 4: " + tableAlias);
            logger.finest("Parameter 5: " + lockTime);
            logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST" );
            logger.finest("Parameter 8: " + LockAllFlag);
            if (primaryKeyValues2  == null) {
                logger.finest( "Parameter 9 : null" );
            }
            else {
                logger.finest("Parameter 9(length):  " + primaryKeyValues2.length() );
                logger.finest("Parameter 9 Content (BEGIN)" );
                Datum[] arrD = primaryKeyValues2.getOracleArray();
                for (int k = 0; k < primaryKeyValues2.length(); k++)
                    logger.finest( arrD[k].stringValue() );
                logger.finest("Parameter 9 Content (END)" );
            }                        
            logger.finest("Parameter 10: N");
              if (keyValParams  == null) {
                logger.finest( "Parameter 11 : null" );
            }
            else {
                logger.finest("Parameter 11(length):  " + keyValParams.length() );
                logger.finest("Parameter 11 Content (BEGIN)" );
                Datum[] arrD = keyValParams.getOracleArray();
                for (int k = 0; k < keyValParams.length(); k++)
                    logger.finest( arrD[k].stringValue() );
                logger.finest("Parameter 11 Content (END)" );
            }                        
            logger.finest("Parameter 12: -1");


        ocstmt.execute();

        // Reset so that a null out parameter is stored as null, not as the previous view's list.
        expiredIds  = null;
        if (ocstmt.getObject(6) != null){
            ARRAY expiredTIds = null;
            try {
              expiredTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 6 ));
            } catch (Exception e) {
              logger.error("Exception: " + e.getMessage());        
              e.printStackTrace();
            }
            expiredTIds.getDescriptor();
            Datum[] arrE                    = expiredTIds.getOracleArray();
            expiredIds  = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                expiredIds.add(((CHAR)arrE[k]).getString());
            } 
        }
        newIds   = null;
        if (ocstmt.getObject( 7 ) != null){
            ARRAY newRTIds = null;
            try {
                        newRTIds = JDBCUtil.safeCastARRAY(ocstmt.getObject( 7 ));
            } catch (Exception e) {
                logger.error("Exception: " + e.getMessage());        
                e.printStackTrace();
            }
            newRTIds.getDescriptor();
            Datum[] arrE                    = newRTIds.getOracleArray();
            newIds   = new ArrayList();
            for (int k = 0; k < arrE.length; k++) {
                newIds.add(((CHAR)arrE[k]).getString());
            } 
        }

        }
        catch (SQLException ex)
        {
            // No new token here, because pToken[0] already holds the token from the first view.
            if ( LockAllFlag != null && LockAllFlag.equals("N")) {
                for (int n = 0; n < getPKValues.size(); n++)
                  tmpTokens.add((String) getPKValues.get( n ));
                
            }

            throw ex;
        }
        finally 
        {
            if (ocstmt != null)
                ocstmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, unLockAllELementsStmt, false);
        }

        first                           = false;

        viewNamesIdsHash.put(vName, expiredIds);
        viewNamesIds.put(vName, newIds);
      }

    }

    // A value of -1 means there is no row limit.
    if (maxRowsToBeLocked > -1){
    rowIds.getOracleArray();

    ArrayList intersectedIds            = new ArrayList();

    // A feature counts only if its id is in the parameter 6 list of every view. The order follows
    // the first view.
    for (int m = 0; m < viewNames.size(); m++){
      ArrayList returnedIds             = null;
      String vName                      = (String) viewNames.get( m );
      returnedIds                       = (ArrayList) viewNamesIdsHash.get(vName);
      if (m == 0)
        intersectedIds                  = returnedIds;
      else
        intersectedIds                  = findIntersection(intersectedIds, returnedIds);
    } // for

    // Too many rows are locked. The first maxRowsToBeLocked ids are kept and the rest are unlocked
    // in every view. For example, with a limit of 2 and ids [a, b, c], a and b stay locked and c
    // is released.
    if (maxRowsToBeLocked < intersectedIds.size()){

      // Keep only the first maxRowsToBeLocked ids
      ArrayDescriptor rowPointerDesc = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);
      Datum[] limitedIdValues        = new Datum[maxRowsToBeLocked];
      for (int m = 0; m < maxRowsToBeLocked; m++) {
        String id                    = (String) intersectedIds.get( m );
        limitedIdValues[m]           = new CHAR(id, CHAR.DEFAULT_CHARSET);
      }
      ARRAY limitedRowIds            = new ARRAY(rowPointerDesc, connection, limitedIdValues);

      ARRAY keyValParams            = null;
      Hashtable viewNamesToUnlock = new Hashtable();
      for( int m = 0; m < viewNames.size(); m++){
          String vName = (String)viewNames.get( m );

      ArrayList viewTableKeys = wfsRequest.getCacheManager().getViewTableKeys(ftName, vName);
      if (viewTableKeys == null)
        viewTableKeys = featureTypeKeyNames;

      ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);

      getSQLParams(tableKeys, connection);

      keyValParams               = getKeyValParams(viewTableKeys, tableKeys, primaryKeyValues, limitedRowIds, connection);
      // The ids to release are computed per view against the kept key values.
      ARRAY unlockedIds          = getKeyValuesTobeUnLocked((ArrayList)viewNamesIdsHash.get( vName ), keyValParams, connection);
      viewNamesIdsHash.put(vName, getArray(keyValParams));
      viewNamesToUnlock.put(vName, getArray(unlockedIds));

      }

      /* Call Unlocked Row Internal */
      unLockRows(connection, wfsRequest, pToken[0], ftName, viewNamesToUnlock);
    
    }
    else {
        // Fewer rows than the limit were locked. If any view's parameter 7 list is null or
        // non-empty, every lock under the token is released and WFS-1027 is raised. When the
        // counts are equal, nothing changes.
        if (maxRowsToBeLocked > intersectedIds.size()) {
            boolean expired = false;
            for (Enumeration e = viewNamesIds.keys(); e.hasMoreElements();) {
                String vName = (String)e.nextElement();
                ArrayList expiredIdsArray = (ArrayList)viewNamesIds.get( vName );
                if (expiredIdsArray == null || expiredIdsArray.size() > 0)
                    expired = true;
            }
            if (expired) {
                unLockRows(connection, wfsRequest, pToken[0], ftName, viewNamesIdsHash);
                throwWFSException(wfsRequest, "WFS-1027", null);
            }
        }
    }

    } // if maxRowsToBeLocked > -1
    
    
    
    
    // Only the first view whose key column count matches the feature type's feeds changeModeNames
    // and tmpTokens. The break stops after that one view.
    for( int m = 0; m < viewNames.size(); m++){
        String vName = (String)viewNames.get( m );
        ArrayList tableKeys = wfsRequest.getCacheManager().getTableKeys(ftName, vName);
        ArrayList expiredIdsArray = (ArrayList)viewNamesIdsHash.get( vName );
        ArrayList newIdsdArray = (ArrayList)viewNamesIds.get( vName );
        
        if (featureTypeKeyNames.size() != tableKeys.size())
            continue;
        for (int i = 0; i < expiredIdsArray.size(); i++) {
            changeModeNames.add((String)expiredIdsArray.get( i ));
        }        
        for (int i = 0; i < newIdsdArray.size(); i++) {
            tmpTokens.add((String)newIdsdArray.get( i ));
        }        
        break;
    }
    
    
    
    // Reorders keyCacheList to follow changeModeNames and drops entries not in it. Every name in
    // changeModeNames must also be in getPKValues, because an index of -1 would throw.
    if (keyCacheList != null && keyCacheList.size() > 0 &&
        (tmpTokens.size() > 0 || maxRowsToBeLocked > -1)){
      ArrayList result = new ArrayList();
      for (int m = 0; m < changeModeNames.size(); m++)
        result.add((Hashtable)keyCacheList.get
                   (getIndex((String)changeModeNames.get(m), getPKValues)));
      
      keyCacheList.clear();
      for (int m = 0; m < result.size(); m++) {
        keyCacheList.add((Hashtable) result.get( m ) );
      }
    }

    // Each non-null request receives the same per-view lock map.
    if (queryObj != null)
      queryObj.setTableLockInfo(viewNamesIdsHash);
    
    if (lockObj != null)
      lockObj.setTableLockInfo(viewNamesIdsHash);

    if (updateRequestObj != null)
      updateRequestObj.setTableLockInfo(viewNamesIdsHash);

    if (deleteRequestObj != null) {
      deleteRequestObj.setTableLockInfo(viewNamesIdsHash);
      deleteRequestObj.setDeleteCacheRows(changeModeNames);
    }
  }

  /**
   * Returns the entries of arrA that also occur in ar2, in arrA's order, keeping duplicates from
   * arrA. A null ar2 gives an empty list. The cost is arrA size times ar2 size.
   */
  static ArrayList findIntersection(ArrayList arrA, ArrayList ar2)
  {
    ArrayList intersectedIds            = new ArrayList();

    for (int i = 0; i < arrA.size(); i++) {
        String id                       = (String) arrA.get(i);
        int pos                         = getIndex(id, ar2);
        if (pos > -1)
            intersectedIds.add(id);
    }

    return intersectedIds;
  }

  /**
   * This method returns an oracle ARRAY of the keys which are not in the
   * given ARRAY of locked ids
   * @param allKeys The list of rowids of all table rows
   * @param lockIds the ARRAY of rowids locked already
   * @return the ARRAY of rowids which are not locked yet
  **/
  static ARRAY getKeyValuesTobeUnLocked(ArrayList allKeys, 
                 ARRAY lockIds, Connection conn) throws SQLException{

    ArrayList lockIdVal = new ArrayList();
    //get the rowids of the already locked rows
    if (lockIds != null){
      Datum[] lockIDATMS = lockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        lockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }
    
    ArrayList unlockedVal = new ArrayList();
    for (int i=0;i<allKeys.size(); i++){
      //check if the row is already locked
      String str = (String)allKeys.get(i);
      // Keys already present in lockIds are excluded. A null lockIds keeps every key, and
      // duplicates in allKeys are kept.
      if (getIndex(str, lockIdVal) == -1){
         unlockedVal.add(str);
      }
    }
    // An empty result still yields an empty MDSYS.ROWPOINTERLIST array, never null.
    ArrayDescriptor des = 
         ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);
    Datum[] names = new Datum[unlockedVal.size()];
    for (int i=0; i < unlockedVal.size(); i++){
      names[i] = new CHAR((String)unlockedVal.get(i),CHAR.DEFAULT_CHARSET);
    }
    ARRAY unlockedValuesATM = new ARRAY(des, conn, names);
    return unlockedValuesATM;
  }

  /**
   * This method converts an oracle ARRAY to ArrayList
   * @param array the ARRAY 
   * @return the ArrayList
  **/
  static ArrayList getArray(ARRAY array) throws SQLException{
    ArrayList lockIdVal = new ArrayList();
    //get the string values of the array
    if (array != null){
      Datum[] lockIDATMS = array.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        lockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }
    return lockIdVal;
  }

  /**
   * This method returns an oracle ARRAY of combined values of 
   * PriamryKEys of the feature Table
   * @param parVals the list of column names that the names in 
                     featureLockIds are looked up in
   * @param values the primary key column names, in the same order
                                    as parVals
   * @return the oracle ARRAY of the combined primary key values
  **/
  static ARRAY getKeyValParams(ArrayList parVals, ArrayList values, 
          ARRAY featureLockIds, ARRAY lockIds, Connection conn) 
          throws SQLException{

    ArrayList featureLockIdVal = new ArrayList();
    //get the column names for the positions of the locked values
    if (featureLockIds != null){
      Datum[] lockIDATMS = featureLockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        featureLockIdVal.add(((CHAR)lockIDATMS[i]).getString());
      }
    }

    // comValues keeps insertion order, while ht only records which combined keys have been seen.
    ArrayList comValues = new ArrayList();
    Hashtable ht = new Hashtable();

    //get the rowids of the already locked rows
    if (lockIds != null){
      Datum[] lockIDATMS = lockIds.getOracleArray();
      for (int i=0;i< lockIDATMS.length; i++){
        //get the values of the 'parval' - basic parameters for query
        String str = (String)((CHAR)lockIDATMS[i]).getString();
        WSStringTokenizer st = new WSStringTokenizer(str, 
                                                CacheConstants.PK_SEPARATOR_VAL);
        ArrayList lockedValues = new ArrayList();
        int indx = 0;
        Hashtable valuesTBL = new Hashtable();

        //loop over the values - find the column of each value; if it
        //is a primary key column, then keep the value,
        //else skip it
        while(st.hasMoreTokens()){
             // featureLockIds must hold at least as many column names as there are tokens in each
             // lockIds entry. Token position indx is looked up by position, not by name.
             String pval = (String)featureLockIdVal.get(indx);
             //check if the column at indx is a primary key column
             int ind = getIndex(pval, parVals);
             if(ind > -1){
                valuesTBL.put((String)values.get(ind), st.nextToken());
             }
             else{
                // The token is consumed even when it is skipped, so that indx stays aligned with
                // the token position.
                st.nextToken();
             }
          indx=indx+1;
        }//end while

      //generate the string for primarykey
      String pKeyVal = "";
      // Values are joined in the order of values, not the order of the tokens. Example:
      // featureLockIds [A, B, C], parVals [C, A], values [k1, k2], entry "1<sep>2<sep>3". Then A=1
      // maps to k2, B is skipped, C=3 maps to k1, and the result is "3<sep>1".
      for (int k=0;k<values.size();k++){
        String value = (String)valuesTBL.get((String)values.get(k));
        if (k==0){
           pKeyVal = value;
        }
        else{
          pKeyVal = pKeyVal +CacheConstants.PK_SEPARATOR_VAL+ value;
        }
      }
      // Duplicate combined keys are dropped, and the first occurrence keeps its position in the
      // output order.
      if (ht.get(pKeyVal) == null){
        ht.put(pKeyVal,1);
        comValues.add(pKeyVal);
      }

      }//end for lockIDATMS
    }//endif

    // If lockIds is null or empty, an empty array is returned.
    ArrayDescriptor des = 
            ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);
    Datum[] names = new Datum[comValues.size()];
    for (int i=0; i< comValues.size(); i++){
      names[i] = new CHAR((String)comValues.get(i), CHAR.DEFAULT_CHARSET);
    }
    ARRAY lockedValuesATM = new ARRAY(des, conn, names);

    return lockedValuesATM;
  }



/**
   * This method locks the rows of the feature table satisfying the 
   * filters, either getting a new lock token or using the given lock 
   * token (lock handle).
   * @param node - reference to the configuration file store's Document
   * @param conn - Connection object
   * @param request - reference to a WFSRequest object
   * @param lock - Lock specification of the lock statement
   * @throws java.sql.SQLException - jdbc exception
   * @throws oracle.spatial.geometry.DataException - data exception
   * @throws oracle.spatial.ws.cache.CacheException - cache exception
   * @throws oracle.spatial.wfs.WFSException - wfs exception
  **/
  static void lockRowsByIdInternal(boolean supportConfigAndMetadataInMem, 
                    Node node, Connection conn, WFSRequest request, 
                    boolean lockOrLockHandle, String featureType, 
                    ArrayList filters, int numRowsToBeLocked, 
                    ArrayList lockedValues, ArrayList featureLockedValues,
                    Query query, Lock lock, UpdateRequest updateRequest, 
                    DeleteRequest deleteRequest, String[] jdbcProcTokenId, 
                    int expiry, String lockAll, ArrayList clusterTableInfo,
                    boolean useLockHdlWOTokenId, ARRAY[] preLockedValues,
                    boolean useTimeStamp, ArrayList lockHandleInfo)
      throws SQLException, DataException, 
             CacheException, 
             WFSException{


    // The same alias is passed to the where and order clause generators and to the procedure. The
    // generated clauses reference columns through it, so all three must agree.
    String tableAlias = "t"; //This is the prefix for the columns

    Hashtable collectionInfoList = getCollInfoList(query, lock, updateRequest, 
                                                   deleteRequest);

    ArrayList paramValues = new ArrayList();

    //get the table name for the feature
    String fullTableName = null;
    if (request.getCacheManager().isSingleTableView(featureType)){
      fullTableName = request.getCacheManager().getSingleTableViewFeatureTableName(
                                                                    featureType);
    }
    else{
      fullTableName = request.getCacheManager().getFeatureTableName(featureType);
    }

    // fullTableName must have the form owner.table. Without a dot, substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    String ownerName = fullTableName.substring(0, 
                         fullTableName.indexOf("."));
    String tableNameFullySpecified 
               = fullTableName.substring(fullTableName.indexOf(".")+1);


    request.getCacheManager().generateWhereClause(conn, node, 
         featureType, tableAlias, filters, paramValues,
         request.getScopedNSList(), useTimeStamp, 
         lockHandleInfo, collectionInfoList);

    String orderClause = null;
    String orderClause_sub = null;
    if (query != null){
          
      //generate the order clause for the query
      orderClause = 
          request.getCacheManager().generateOrderClause(
             conn, query, featureType,
                               tableAlias, filters, paramValues, 
                               request.getScopedNSList(), false,
                               query.getIndexInfo());
    }

    ArrayList lockedVals = new ArrayList();
    ARRAY[] uLockedIds = null;

    // getIdsToBeLocked also fills lockedVals with the candidate ids. On the preLockedValues path
    // lockedVals stays empty.
    if (useLockHdlWOTokenId)
    {
      //get the part column rowids and the values
      uLockedIds = getIdsToBeLocked(supportConfigAndMetadataInMem, node, 
        conn, request, 
        featureType,
        filters, 
        useTimeStamp,
        lockHandleInfo, query, 
        clusterTableInfo,
        lockedVals, 
        true, collectionInfoList);
    }
    else{
       uLockedIds = preLockedValues;
    }

    // Element 0 holds the ids to lock. The primary key array is taken from element 1, or from
    // element 2 for a single-table view.
    ARRAY lockIdATM = uLockedIds[0];
    ARRAY priKeyATM = null;
    // With formatted key columns, the key column names come from the cache manager instead of from
    // the id arrays.
    if (request.getCacheManager().isFormattedFTPKCols(featureType)){
      ArrayList priKeyValues = null;
      if (request.getCacheManager().isSingleTableView(featureType)){
        priKeyValues = 
           request.getCacheManager().getSingleTableViewFeatureTypeFormattedKeyCols(
                                                              featureType);
      }
      else{
        priKeyValues = request.getCacheManager().getFeatureTypeFormattedKeyCols(
                                                              featureType);
      }
      priKeyATM = WFSUtil.convertArrayListToStringList(priKeyValues, conn);
    }
    else{
      if (request.getCacheManager().isSingleTableView(featureType)){
        priKeyATM = uLockedIds[2];
      }
      else{
        priKeyATM = uLockedIds[1];
      }
    }

    if (lockOrLockHandle){
      OracleCallableStatement stmt = null;
      boolean stmtClosed = false;
      String sql = null;
      try{

        // The SQL text and the bindings below must pick the same branch. Unused trailing slots are
        // written as literal nulls, which moves numRowsToBeLocked to marker 12, 13 or 14. Marker 1
        // is the function result, which is the lock token.
        if (orderClause == null){
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+       
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "null, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else if (orderClause_sub == null){
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else{
          sql = " " + "begin ? := "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+   
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "?) ; end;";

          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }

        //OUT OracleTypes.VARCHAR
        stmt.registerOutParameter(1, Types.VARCHAR);

        //IN String ownerName
        stmt.setString(2, ownerName);

        //IN String tableName
        stmt.setString(3, tableNameFullySpecified);

        //string table Alias
        stmt.setString(4, tableAlias);
        logger.finest(" tableAlias : " + tableAlias);
        
        //int expiry
        stmt.setInt(5, expiry);
        logger.finest(" expiry : " + expiry);
        
        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(6, Types.ARRAY, "MDSYS.ROWPOINTERLIST");

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(7, Types.ARRAY, "MDSYS.ROWPOINTERLIST");
          
        //lock all flag
        stmt.setString(8, lockAll);

        //primary key columns
        stmt.setARRAY(9, priKeyATM);

        // Argument 10 is always passed as "N" in both modes.
        stmt.setString(10, "N");

        //ids to be locked
        stmt.setARRAY(11, lockIdATM);        
        
        // This must follow the same condition as the SQL choice above. Otherwise the marker count
        // and the bind positions disagree.
        if (orderClause == null){
          //int numOfRowsToBeLocked
          stmt.setInt(12, numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          //string orderClause
          stmt.setString(12, orderClause);

          //int numOfRowsToBeLocked
          stmt.setInt(13, numRowsToBeLocked);
        }
        else{
          //string orderClause
          stmt.setString(12, orderClause);
          
          stmt.setString(13, orderClause_sub);
          
          //int numOfRowsToBeLocked
          stmt.setInt(14, numRowsToBeLocked);
        }
        logger.finest(" numOfRowsToBeLocked: " + numRowsToBeLocked);

        //set the time for query
        stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

        //Print the parameters
        logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
        logger.finest("Parameter 2: " + ownerName);
        logger.finest("Parameter 3: " + tableNameFullySpecified);    
        logger.finest("Parameter 4: " + tableAlias);
        logger.finest("Parameter 5: " + expiry);
        logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST");
        logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST");
          
        //print priKey part   
        logger.finest("Parameter 8: " + lockAll);
        if(priKeyATM == null){
          logger.finest("Parameter 9 : null");
        }
        else{
          logger.finest("Parameter 9(length):  " + priKeyATM.length());
          logger.finest("Parameter 9 Content (BEGIN)");
          Datum[] names1 = priKeyATM.getOracleArray();
          for (int i=0; i<priKeyATM.length(); i++){
            logger.finest(names1[i].stringValue());      
          }
          logger.finest("Parameter 9 Content (END)");
        } 

        logger.finest("Parameter 10: " + "N");

        //print lockedIds part    
        if (lockIdATM == null){
          logger.finest("Parameter 11 : null");
        }
        else{
          logger.finest("Parameter 11(length):  " + lockIdATM.length());
          logger.finest("Parameter 11 Content (BEGIN)");
          Datum[] names2 = lockIdATM.getOracleArray();
          for (int i=0; i<lockIdATM.length(); i++){
            logger.finest(names2[i].stringValue());      
          }
          logger.finest("Parameter 11 Content (END)");
        }

        //print orderclause
        if (orderClause == null){
          logger.finest("Parameter 12: " + numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + numRowsToBeLocked);
        }
        else{
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + orderClause_sub);
          logger.finest("Parameter 14: " + numRowsToBeLocked);
        }

        stmt.execute();

        //get the lock token
        jdbcProcTokenId[0] = stmt.getString(1);


        //get the array of locked rows and get the array of unlocked rows
        if(stmt.getObject(6) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(6));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            lockedValues.add(fullRowID.getString());
          }
        }
        if(stmt.getObject(7) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(7));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            featureLockedValues.add(fullRowID.getString());
          }
        }
      }
      catch(java.sql.SQLException ex)
      {
          // When lockAll is "N", a failed lock does not fail silently. The lock statement is
          // closed, a fresh token is fetched, and every candidate id is reported in
          // featureLockedValues. The original exception is still rethrown below, so the caller
          // gets both the exception and these filled-in outputs.
          if (lockAll != null && lockAll.equals("N")){

              if (stmt != null) {
                  stmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
                  // Marks the lock statement as closed here so the outer finally does not close it
                  // again. Without this flag it would also clear the cache under the lock SQL a
                  // second time, after stmt has been reassigned to the token statement.
                  stmtClosed = true;
              }
              //if should not lock all, then get a token and note the 
              //rows as unlocked

              String lockTokenSQL = null;
              try{

                    // The token is generated on its own so the caller still gets a usable lock id
                    // even though no rows were locked.
                    lockTokenSQL = 
                      "begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;";
                stmt = 
                    (OracleCallableStatement)conn.prepareCall(lockTokenSQL);

                  //OUT OracleTypes.VARCHAR
                stmt.registerOutParameter(1, Types.VARCHAR);

                stmt.execute();

                  //get the lock token
                jdbcProcTokenId[0]= stmt.getString(1);
              }
              finally{
                  if (stmt != null){
                      stmt.close();
                  }
                  //clear the wls cache
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, 
                                                                 lockTokenSQL, 
                                                                 false);
              }

            // lockedVals is filled only when getIdsToBeLocked ran. When preLockedValues were
            // passed in, nothing is added here.
            for (int i=0;i<lockedVals.size(); i++){
              featureLockedValues.add((String)lockedVals.get(i));
            }

          }
  
          // This is always rethrown, whatever lockAll is. If the token call above throws first,
          // that exception replaces this one.
          throw ex; 
      }
      finally{
        if (stmt != null && !stmtClosed){
             stmt.close();
             WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
        }
      }
    }//end if lockOrLockHandle
    // handling a lockHandle
    else{

      // In lock-handle mode the token is an input. The call is a procedure taking the token as its
      // first argument, so no new token is written to jdbcProcTokenId.
      String tokId = (String)jdbcProcTokenId[0];
      OracleCallableStatement stmt = null;
      String sql = null;
      try{

        if (orderClause == null){
          // There is one more leading "?" than in the lock variant and no result marker, so the
          // total count of markers stays the same. All bind positions therefore match the lock
          // branch.
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+       
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "null, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else if (orderClause_sub == null){
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+  
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "null, "+
                             "?) ; end;";
          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }
        else{
          sql = " " + "begin  "+
                             "MDSYS.SDO_WFS_LOCK.lockRowsById("+
                             "?,"+
                             "?, "+
                             "?, "+
                             "?, "+ 
                             "?, "+   
                             "?, "+      
                             "?, "+
                             "?, "+ 
                             "?, "+ 
                             "?, "+
                             "?, "+
                             "?, "+
                             "?, "+
                             "?) ; end;";

          stmt = (OracleCallableStatement)conn.prepareCall(sql);
          logger.finest(sql);
        }

        //IN String token id
        stmt.setString(1, tokId);

        //IN String ownerName
        stmt.setString(2, ownerName);

        //IN String tableName
        stmt.setString(3, tableNameFullySpecified);

        //string table Alias
        stmt.setString(4, tableAlias);
        logger.finest(" tableAlias : " + tableAlias);  
          
        //int expiry
        stmt.setInt(5, expiry);
        logger.finest(" expiry : " + expiry);  

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(6,Types.ARRAY,"MDSYS.ROWPOINTERLIST");

        //OUT MDSYS.ROWPOINTERLIST
        stmt.registerOutParameter(7, Types.ARRAY, "MDSYS.ROWPOINTERLIST");
          
        //lock all flag
        stmt.setString(8, lockAll);

        //primary key columns
        stmt.setARRAY(9, priKeyATM);
          
        stmt.setString(10, "N");

        //ids to be locked
        stmt.setARRAY(11, lockIdATM);        
          
        if (orderClause == null){
          //int numOfRowsToBeLocked
          stmt.setInt(12, numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          //string orderClause
          stmt.setString(12, orderClause);

          //int numOfRowsToBeLocked
          stmt.setInt(13, numRowsToBeLocked);
        }
        else{
          //string orderClause
          stmt.setString(12, orderClause);

          //string orderClause_sub
          stmt.setString(13, orderClause_sub);
          
          //int numOfRowsToBeLocked
          stmt.setInt(14, numRowsToBeLocked);
        }
        logger.finest(" numOfRowsToBeLocked: " + numRowsToBeLocked);

        //set the time for query
        stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);

        //Print the parameters
        logger.finest("Parameter 1: OUT OracleTypes.VARCHAR");
        logger.finest("Parameter 2: " + ownerName);
        logger.finest("Parameter 3: " + tableNameFullySpecified);    
        logger.finest("Parameter 4: " + tableAlias);
        logger.finest("Parameter 5: " + expiry);
        logger.finest("Parameter 6:  OUT MDSYS.ROWPOINTERLIST");
        logger.finest("Parameter 7:  OUT MDSYS.ROWPOINTERLIST");
          
        //print priKey part   
        logger.finest("Parameter 8: " + lockAll);
        if(priKeyATM == null){
          logger.finest("Parameter 9 : null");
        }
        else{
          logger.finest("Parameter 9(length):  " + priKeyATM.length());
          logger.finest("Parameter 9 Content (BEGIN)");
          Datum[] names3 = priKeyATM.getOracleArray();
          for (int i=0; i<priKeyATM.length(); i++){
            logger.finest(names3[i].stringValue());      
          }
          logger.finest("Parameter 9 Content (END)");
        } 

        logger.finest("Parameter 10: " + "N");
                
        //print lockedIds part    
        if (lockIdATM == null){
          logger.finest("Parameter 11 : null");
        }
        else{
          logger.finest("Parameter 11(length):  " + lockIdATM.length());
          logger.finest("Parameter 11 Content (BEGIN)");
          Datum[] names4 = lockIdATM.getOracleArray();
          for (int i=0; i< lockIdATM.length(); i++){
            logger.finest(names4[i].stringValue());      
          }
          logger.finest("Parameter 11 Content (END)");
        }

        //print orderclause
        if (orderClause == null){
          logger.finest("Parameter 12: " + numRowsToBeLocked);
        }
        else if (orderClause_sub == null){
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + numRowsToBeLocked);
        }
        else{
          logger.finest("Parameter 12: " + orderClause);

          logger.finest("Parameter 13: " + orderClause_sub);
          logger.finest("Parameter 14: " + numRowsToBeLocked);
        }

        stmt.execute();

        //get the array of locked rows and get the array of unlocked rows
        if(stmt.getObject(6) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(6));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            lockedValues.add(fullRowID.getString());
          }
        }
        if(stmt.getObject(7) != null){
          ARRAY stmtArr = null;
          try{
            stmtArr = JDBCUtil.safeCastARRAY(stmt.getObject(7));
          }catch(Exception me){
            logger.error("Exception: " + me.getMessage());
            me.printStackTrace();
          }
          stmtArr.getDescriptor();
          Datum[] colMDA = stmtArr.getOracleArray();
          for (int i=0; i< colMDA.length; i++){
            CHAR fullRowID = (CHAR)colMDA[i];
            featureLockedValues.add(fullRowID.getString());
          }
        }
      }
      catch(java.sql.SQLException ex)
      {
          // Unlike the lock branch, no token is generated here, because the caller already
          // supplied one.
          if (lockAll != null && lockAll.equals("N")){

              //if should not lock all, then note the rows as unlocked 

              for (int i=0;i<lockedVals.size(); i++){
                featureLockedValues.add((String)lockedVals.get(i));
              }
          }
  
          throw ex; 
      }
      finally{
        if (stmt != null){
             stmt.close();
        }
        // The cache entry for sql is cleared even when prepareCall failed.
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, false);
      }
    }//end if LockHandle

    //reorder the cluster table info to match the order of the locked rows
    if(clusterTableInfo != null && clusterTableInfo.size() > 0 && 
       (featureLockedValues.size() > 0 || numRowsToBeLocked > -1)){
      // Entries of clusterTableInfo run parallel to lockedVals, the candidate order. They are
      // rebuilt to run parallel to lockedValues, the order the procedure returned. Entries for
      // candidates that were not locked are dropped, so the list ends up the same length as
      // lockedValues.
      ArrayList orderedClusterInfo = new ArrayList();
      for (int i=0; i < lockedValues.size(); i++){
        orderedClusterInfo.add((Hashtable)clusterTableInfo.get(
                                getIndex((String)lockedValues.get(i), lockedVals)));
      }
      clusterTableInfo.clear();
      for (int i=0;i<orderedClusterInfo.size(); i++){
        clusterTableInfo.add((Hashtable)orderedClusterInfo.get(i));
      }
    }
    //get the info for the tables locked
    //since the request is on a single table we donot have to worry about having more
    //than one table here
    //this table name will be a full one and not shortened
    Hashtable tTable = new Hashtable();
    // The table name is the full owner.table name. The same lockedValues list is handed to every
    // non-null request, and to the delete cache rows.
    tTable.put(fullTableName, lockedValues);
    if (query != null)
       query.setTableLockInfo(tTable);
    if (lock != null)
       lock.setTableLockInfo(tTable);
    if (updateRequest != null)
       updateRequest.setTableLockInfo(tTable);
    if (deleteRequest != null){
       deleteRequest.setTableLockInfo(tTable);
       //set the deleteCache rowids
       deleteRequest.setDeleteCacheRows(lockedValues);
    }
    return;
  }

	/**
	 * unsets lock conditions in roles associated with the row fetched
	 * 
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param lockId
	 *            lock identifier for locked rows
	 * @param featureType
	 *            represents name of the featuretype
	 * @param lookupArray
	 *            ids to be unlocked, keyed by "user.table"
	 * @throws SQLException
	 *             due to any retrieval problem
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 */
	static void unLockRows(Connection conn, WFSRequest request, String lockId,
			String featureType, Hashtable lookupArray) throws SQLException,
			DataException, CacheException {
		logger.finest("In UnLockRows : " + lookupArray.size());
		String tableAlias = "t";
		ArrayList lockArray = new ArrayList();
		Hashtable lkHt = lookupArray;

		boolean isMTableViewFeatureType =
				request.getCacheManager().isMTableViewFeatureType(featureType);

		// for unLockRowsById
		String featureTableUserName;
		String featureTableName;

		Enumeration e = lkHt.keys();
		// one entry per feature table, each key in the form "user.table"
		while (e.hasMoreElements()) {
			String featureTableKey = (String) e.nextElement();
			logger.finest("featureTypeTable : " + featureTableKey);
			// Each key must contain a "." or substring throws. The user is the text before the
			// first dot and the table is everything after it, so "APP.ROADS" gives user "APP" and
			// table "ROADS", and "APP.A.B" gives table "A.B".
			featureTableUserName =
					featureTableKey.substring(0,
							featureTableKey.indexOf("."));
			featureTableName =
					featureTableKey.substring(featureTableKey.indexOf(".") + 1);

			lockArray = (ArrayList) lkHt.get(featureTableKey);
			// Tables with a null or empty id list are skipped, so no unlock call is made for them.
			if (lockArray != null && lockArray.size() > 0) {
				// M-table views take key columns per view table (keyed by "user.table"). Other
				// feature types use one key set for the whole feature type, chosen by whether the
				// keys are formatted and whether the type is a single-table view.
				if (isMTableViewFeatureType) {
					ArrayList formattedViewTablePKCols = null;

					if (request.getCacheManager().isFormattedFTPKCols(
							featureType)) {
						formattedViewTablePKCols =
								request.getCacheManager()
										.getFormattedViewTablekeys(
												featureType, featureTableKey);
					} else {
						formattedViewTablePKCols =
								request.getCacheManager().getTableKeys(
										featureType, featureTableKey);
					}

					ARRAY rowIds =
							WFSUtil
									.convertArrayListToRowPointerList(
											lockArray, conn);

					// The "N" releaseAll value unlocks only the listed row ids, not every row held
					// by the lock.
					unLockRowsById(conn, request, lockId, featureTableUserName,
							featureTableName, tableAlias, WFSUtil
									.convertArrayListToStringList(
											formattedViewTablePKCols, conn),
							"N", rowIds);
				}
				else {
					ArrayList formattedTablePKCols = null;

					if (request.getCacheManager().isFormattedFTPKCols(
							featureType)) {
						if (request.getCacheManager().isSingleTableView(
								featureType)) {
							formattedTablePKCols =
									request.getCacheManager()
											.getSingleTableViewFeatureTypeFormattedKeyCols(
													featureType);
						} else {
							formattedTablePKCols =
									request.getCacheManager()
											.getFeatureTypeFormattedKeyCols(
													featureType);
						}
					} else {
						if (request.getCacheManager().isSingleTableView(
								featureType)) {
							formattedTablePKCols =
									request.getCacheManager()
											.getSingleTableViewFeatureTypePKCols(
													featureType);
						} else {
							formattedTablePKCols =
									request.getCacheManager()
											.getPrimaryKeyCols(featureType);
						}
					}

					ARRAY rowIds =
							WFSUtil
									.convertArrayListToRowPointerList(
											lockArray, conn);
					unLockRowsById(conn, request, lockId, featureTableUserName,
							featureTableName, tableAlias, WFSUtil
									.convertArrayListToStringList(
											formattedTablePKCols, conn),
							"N", rowIds);
				}
			}
		}
	}

	/**
	 * Unsets lock condition on the rows represented by idStrings.
	 * Works for both MTable and Single-Table View based feature types.
	 * 
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param lock_ID
	 *            lock identifier
	 * @param featureTableUserName
	 *            datastore user/creator of the table
	 * @param featureTableName
	 *            table that needs to be queried for lock conditions
	 * @param tableAlias
	 *            the alias representing tha table
	 * @param keyCols
	 *            Key/Primary Key column(s)
	 * @param releaseAll
	 *            is yes, then UNSET is called without rowID
	 * @param idStrings
	 *            id(s) that needs to be processed
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exceptions
	 * @throws CacheException
	 *             due to cache group invocations
	 */
	static void unLockRowsById(Connection conn, WFSRequest request,
			String lock_ID, String featureTableUserName,
			String featureTableName, String tableAlias, ARRAY keyCols,
			String releaseAll, ARRAY idStrings) throws SQLException,
			DataException, CacheException {
		OracleCallableStatement prepStmt = null;

		String dBCommand = null;
		try {
			// The statement text is assigned before prepareCall. If preparation fails, the finally
			// block still has the text to clear from the statement cache.
			dBCommand =
					" begin MDSYS.SDO_WFS_LOCK.unLockRowsById(?, ?, ?, ?, ?, ?, ?) ; end;";
			prepStmt =
					(OracleCallableStatement) conn.prepareCall(dBCommand);
			logger.finest(dBCommand);
			prepStmt.setString(1, lock_ID);
			logger.finest("tokenId : " + lock_ID);
			prepStmt.setString(2, featureTableUserName);
			logger.finest("featureTableUSer: " + featureTableUserName);
			prepStmt.setString(3, featureTableName);
			logger.finest("featureTableName: " + featureTableName);
			prepStmt.setString(4, tableAlias);
			prepStmt.setARRAY(5, keyCols);
			// releaseAll "Y" means UNSET runs without the row ids; "N" limits it to idStrings.
			prepStmt.setString(6, releaseAll);
			prepStmt.setARRAY(7, idStrings);

			logger
					.finest("DB Command :  begin MDSYS.SDO_WFS_LOCK.unLockRowsById(?, ?, ?, ?, ?, ?, ?); end;");
			logger.finest("Parameter 1 :" + lock_ID);
			logger.finest("Parameter 2: " + featureTableUserName);
			logger.finest("Parameter 3: " + featureTableName);
			logger.finest("Parameter 4: " + tableAlias);
			// A null array is logged as null instead of being dereferenced; a non-null array is
			// logged element by element.
			if (keyCols == null) {
				logger.finest("Parameter 5 : null");
			} else {
				logger.finest("Parameter 5(length):  " + keyCols.length());
				logger.finest("Parameter 5 Content (BEGIN)");
				Datum[] elements = (keyCols.getOracleArray());
				for (int i = 0; i < keyCols.length(); i++) {
					logger.finest(elements[i].stringValue());
				}
				logger.finest("Parameter 5 Content (END)");
			}
			logger.finest("Parameter 6: N");
			if (idStrings == null) {
				logger.finest("Parameter 7 : null");
			} else {
				logger.finest("Parameter 7(length):  " + idStrings.length());
				logger.finest("Parameter 7 Content (BEGIN)");
				Datum[] elements = (idStrings.getOracleArray());
				for (int i = 0; i < idStrings.length(); i++) {
					logger.finest(elements[i].stringValue());
				}
				logger.finest("Parameter 7 Content (END)");
			}

			prepStmt.execute();
		} finally {
			if (prepStmt != null) {
				prepStmt.close();
			}

			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dBCommand, false);
		}
	}

	/**
	 * lockRowsById internal API for GetFeature request. 1. Works for any
	 * feature type, single-table view/M-table views. 2. An implied release_all
	 * parameter is also associated with the API.
	 * 
	 * @param newLock
	 *            flag representing creation of new lock
	 * @param filter
	 *            filter node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param response
	 *            GetFeatureResponse object
	 * @param needNewLock
	 *            flag for creating new lock
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param featuresArray
	 *            Array of feature attributes
	 * @param rowsToBeReturned
	 *            max no of rows to be return
	 * @param keyValuesNativeDType
	 *            represents the rows that has been locked.
	 * @param query
	 *            Query object
	 * @param onlyTobeLocked
	 *            result set of rows that has been locked
	 * @param validate
	 *            performs validation for each fid(s)
	 * @param entityLocked
	 *            entity that has been locked
	 * @param isMTableViewFeatureType
	 *            whether the feature type is an M-table view feature type
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 */
	static void lockRowsById(boolean newLock, Node filter, Connection conn,
			WFSRequest request, GetFeatureResponse response, boolean needNewLock,
			String featureType, ArrayList featuresArray, int rowsToBeReturned,
			ArrayList keyValuesNativeDType, Query query, 
			ArrayList onlyTobeLocked,
			boolean validate, ArrayList entityLocked, boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		String lockId = null;
		if (!needNewLock){
			lockId = response.getLockId();
		}
		// A one-element array serves as an in/out parameter. It starts as the response's existing
		// lock id, or null when a new lock is needed, and holds the generated id after the call.
		String[] lockIdHolder = new String[1];
		lockIdHolder[0] = lockId;
		GetFeatureRequest _FReq = (GetFeatureRequest ) request.getRequest();
		// An expiry of 0 in the request means none was given, and the default applies.
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		if (_FReq.getExpiry() != 0) {
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// All or nothing by default. For M-table views the mode becomes partial ("N") when
		// rowsToBeReturned limits the fetch, since only a subset of the matching rows is locked.
		String releaseAll = "Y";
		ArrayList keyCollAlreadyLocked = new ArrayList();
		if (isMTableViewFeatureType == true) {
			if (rowsToBeReturned > -1) { // not all the rows fetched
				releaseAll = "N";
			}
			lockRowsByIdMTableInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, //lock
					null, //update
					null, //delete
					lockIdHolder,
					lockExpiry, releaseAll, onlyTobeLocked, true
					/* createNSAttr */, null/* fid Hashtable */);
		}else {
			lockRowsByIdInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, //lock
					null, //update
					null, //delete
					lockIdHolder,
					lockExpiry, releaseAll, onlyTobeLocked, true
					/* createNSAttr */, null/* fid Hashtable */, validate, entityLocked);
		}
		// The new lock id is copied back only when one was requested; an existing lock id is left
		// as it was.
		if (needNewLock) {
			// Also set the generated Lock_ID in the Reponse Object...
			response.setLockId(lockIdHolder[0]);
		}
	}

	static void lockRowsById(boolean newLock, Node filter, Connection conn,
			WFSRequest request, TransactionResponse response,
			boolean needNewLock, String featureType,
			ArrayList featuresArray, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, int rowsToBeReturned,
			ArrayList keyValuesNativeDType, Query query,
			ArrayList onlyTobeLocked, boolean validate, ArrayList entityLocked,
			boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		// lock id to be passed
		String lockIdHolderOutRef = null;
		if (!needNewLock) {
			lockIdHolderOutRef = response.getLockId();
		}
		String[] lockIdHolder =
				new String[1];
		lockIdHolder[0] = lockIdHolderOutRef;
		// Third step: specify other parameters
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		String releaseAll = "Y";
		ArrayList keyCollAlreadyLocked =
				new ArrayList();
		if (isMTableViewFeatureType == true) {
			lockRowsByIdMTableInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, updateRequest, deleteRequest, lockIdHolder, // locked_id
					lockExpiry, releaseAll, onlyTobeLocked, true, null);
		} else {
			lockRowsByIdInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked, //out ref
					query, null, updateRequest, deleteRequest, lockIdHolder, // pass to outside with returned value
					lockExpiry, releaseAll, onlyTobeLocked, true, null, validate, entityLocked);
		}
		// Also set the generated Lock_ID in the Reponse Object...
		if (needNewLock) {
			// Concatenating with "" stores the text "null" if no id came back.
			response.setLockId("" + lockIdHolder[0]);
		}
	}

	/**
	 * lockRowsById internal API for Lock Request. 1. Works for any feature
	 * type, single-table view/m-table views. 2. An implied release_all
	 * parameter is also associated with the API.
	 * 
	 * @param lock
	 *            Lock object
	 * @param conn
	 *            Connection to DB Server
	 * @param response
	 *            LockFeatureResponce object
	 * @param request
	 *            WFSRequest object
	 * @param needNewLock
	 *            flag for creating new lock
	 * @param validate
	 *             performs validation for each fid(s) 
	 * @param entityLocked
	 *             name of the entity which has been locked
	 * @param isMTableViewFeatureType
	 *            whether the feature type is an M-table view feature type
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 */
	static void lockRowsById(Lock lock, Connection conn,
			LockFeatureResponse response, WFSRequest request,
			boolean needNewLock, boolean validate, ArrayList entityLocked,
			boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		// lock id to be passed
		String lockIdHolderOutRef = null;
		if (!needNewLock) {
			lockIdHolderOutRef = response.getLockId();
		}
		String[] lockIdHolder =
				new String[1];
		lockIdHolder[0] = lockIdHolderOutRef;
		// Third step: specify other parameters
		LockFeatureRequest _FReq =
				(LockFeatureRequest ) request.getRequest();
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		if (_FReq.getExpiry() != 0){
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// -1 means no row limit, so every matching feature is considered for locking.
		int noOfRowsToBeReturned = -1;//if -1 then fetches all rows
		String featureType = lock.getTypeName();
		ArrayList featuresArray = request.getRootAttrs();
		ArrayList idsLocked = new ArrayList();
		ArrayList idsNotLocked = new ArrayList();
		if (_FReq.getExpiry() != 0){
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// A missing lockAction and "ALL" both mean all or nothing ("Y"); any other value allows a
		// partial lock ("N"), where lockable fids are locked and the rest are reported.
		String releaseAll;
		String lockAction = _FReq.getLockAction();
		if (lockAction == null){
			releaseAll = "Y";
		}
		else if (lockAction.equals("ALL")){//unless all the fid's are locked lock cannot be granted to an unlockable fid.
			releaseAll = "Y";
		}
		else{
			releaseAll = "N";
		}
		if (isMTableViewFeatureType == true) {
					try{
			// newLock is passed as false here. idsLocked and idsNotLocked are filled by the callee
			// and drive the response below.
			lockRowsByIdMTableInternal(false, lock.getFilter(), conn, request,
					needNewLock, featureType, featuresArray,
					noOfRowsToBeReturned, idsLocked, idsNotLocked, null, lock, null,
					null, lockIdHolder, lockExpiry, releaseAll, null, true, null);
					}
					catch(SQLException sqlEx){
						// A lock failure is swallowed only for partial locking, where releaseAll
						// is "N" and at least one id could not be locked; the ids that could not
						// be locked are then reported instead. For "ALL", or when no id was
						// refused, the SQLException propagates.
						if (releaseAll != null && !releaseAll.equals("Y") && idsNotLocked.size() != 0){
							//partial locking: ignore the failure and report the ids not locked
						}
						else{
							throw sqlEx;
						}
					}
		} else {
			try{
			lockRowsByIdInternal(false, lock.getFilter(), conn, request,
					needNewLock, featureType, featuresArray,
					noOfRowsToBeReturned, idsLocked, idsNotLocked, null, lock, null,
					null, lockIdHolder, // pass to outside with returned value
					lockExpiry, releaseAll, null, true, null, validate, entityLocked);
			}
			catch(SQLException sqlEx){
				// Same rule as the M-table branch: a failure is tolerated only for partial locking
				// with some ids refused; otherwise it is rethrown.
				if (releaseAll != null && !releaseAll.equals("Y") && idsNotLocked.size() != 0){
					//partial locking: ignore the failure and report the ids not locked
				}
				else{
					throw sqlEx;
				}
			}
		}
		// Also set the generated Lock_ID in the Reponse Object...
		if (needNewLock) {
			response.setLockId(lockIdHolder[0]);
		}
		//set id's locked and not locked

		if (releaseAll.equals("N") || (!releaseAll.equals("N") && ((request.getVersion() != null) && request.getVersion().equals("1.1.0")))){
			XMLElement featLocked = null;
			for (int i = 0; i < idsLocked.size(); i++){
				String fid = (String)idsLocked.get(i);
				// The container is read back from the response on each pass and created only when
				// absent. All fids then go under one wfs:FeaturesLocked element rather than one
				// element per fid.
				featLocked = response.getFeatureLocked();
				if (featLocked == null){
					featLocked = 
						(XMLElement)
						response.getXMLDocument().createElementNS(
								CacheConstants.WFS_URL, "wfs:FeaturesLocked");
				}
				response.setFeatureLocked(featLocked);
				XMLElement featId = 
					(XMLElement)
					response.getXMLDocument().createElementNS(
							CacheConstants.OGC_URL, "ogc:FeatureId");
				featLocked.appendChild(featId);
				featId.setAttribute("fid", fid);
			}
			for (int i = 0; i < idsNotLocked.size(); i++){
				String fid = (String)idsNotLocked.get(i);
				// The same reuse applies here: all refused fids share a single
				// wfs:FeaturesNotLocked element.
				XMLElement featNotLocked = response.getFeatureNotLocked();
				if (featNotLocked == null){
					featNotLocked = 
						(XMLElement)
						response.getXMLDocument().createElementNS(
								CacheConstants.WFS_URL, "wfs:FeaturesNotLocked");
				}
				response.setFeatureNotLocked(featNotLocked);
				XMLElement featId = 
					(XMLElement)
					response.getXMLDocument().createElementNS(
							CacheConstants.OGC_URL, "ogc:FeatureId");
				featNotLocked.appendChild(featId);
				featId.setAttribute("fid", fid);
			}
		}
	}

	/**
	 * Fetch the rows for the corresponding transactions in the document
	 * 
	 * @param x
	 *            XML Node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @param useXMLTable
	 *            If use Oracle function to parse incoming OGC filter
	 * @param filters
	 *            hold any list of filters used in describe feature type.
	 * @param mTableViewFeatureType
	 *            boolean value indicating that the feature type is
	 *            MTableViewFeatureType or not
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 * 
	 */
	static Hashtable getIdsToBeUnLocked(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray, boolean useXMLTable, ArrayList filters,
			boolean mTableViewFeatureType) throws SQLException, DataException,
			CacheException, WFSException {
		Hashtable lookupArray = null;
		// M-table views return one id list per view table. Other feature types return a single
		// list under the feature table name.
		if (mTableViewFeatureType == true) {
			lookupArray =
					getIdsToBeUnLockedMTable(x, conn, request,
							updateRequest, deleteRequest, featureType,
							lockArray);
			return lookupArray;
		} else {
			lookupArray =
					getIdsToBeUnLocked(x, conn, request, updateRequest,
							deleteRequest, featureType, lockArray,
							useXMLTable, filters);
			return lookupArray;
		}
	}

	/**
	 * Fetch the rows for the corresponding transactions in the document
	 * 
	 * @param x
	 *            XML Node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @param useXMLTable
	 *            If use Oracle function to parse incoming OGC filter
	 * @param filters
	 *            hold any list of filters used in describe feature type.
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 * 
	 */
	static Hashtable getIdsToBeUnLocked(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray, boolean useXMLTable, ArrayList filters)
			throws SQLException, DataException, CacheException, WFSException {
		Hashtable lockTable = getCollInfoList(null, null, updateRequest,
				deleteRequest);
		String alias = "t";
		ArrayList lookupArray = new ArrayList();
		ArrayList bindValueParams = new ArrayList();
		// The where clause is built first because it fills bindValueParams; these values are bound
		// later when the query runs.
		String whereClause =
				request.getCacheManager().generateWhereClause(conn, x,
						featureType, alias, lockArray,
						bindValueParams, request.getScopedNSList(),
						useXMLTable, filters, lockTable);
		String featureTableName =
				request.getCacheManager().getFeatureTableName(featureType);
		String dBCommand = " select ";
		Hashtable ftTable =
				request.getCacheManager().getFeatureTypeTable();
		// The feature type must have an entry in the feature type table, or ftBO is null and the
		// next line throws.
		Hashtable ftBO = (Hashtable ) ftTable.get(featureType);
		String pkeyVal = (String ) ftBO.get(WFSConstants.PRIMARY_KEY);
		// The primary key property holds one or more column names joined by PK_SEPARATOR. Two
		// columns ID1 and ID2 give " select t.ID1, t.ID2 from <table> t".
		StringTokenizer st =
				new StringTokenizer(pkeyVal, CacheConstants.PK_SEPARATOR);
		int loopCount = 1;
		ArrayList primaryKeyColAry = new ArrayList();
		while (st.hasMoreTokens()) {
			String pkCol = st.nextToken();
			if (loopCount != 1) {
				dBCommand += ", ";
			}
			dBCommand += alias + "." + pkCol;
			loopCount++;
			primaryKeyColAry.add(pkCol);
		}
		dBCommand += " from " + featureTableName + " " + alias;
		// Add xmlTable clause if requested
		if (useXMLTable == true) {
			dBCommand += " , ";
			dBCommand +=
					request.getCacheManager().generateXMLTableClause(
							featureType, filters);
			dBCommand += " v ";
		}
		// construct the spatial collection from clause
		if (lockTable != null &&
		    lockTable.get(featureType) != null) {
			dBCommand += " , ";
			dBCommand +=
					((WSSpatialCollectionInfo ) lockTable
							.get(featureType)).generateFromClauseSegment();
		}
		if (whereClause != null) {
			dBCommand += " where " + whereClause;
		}
		processResultSetContent(conn, request, lookupArray, null, false,
				dBCommand, bindValueParams, primaryKeyColAry,
				featureType);

		Hashtable lookupArrays =
				new Hashtable();
		logger.finest("lookupArray Size() : " + lookupArray.size());
		// When no rows match, an empty table is returned, never null, and the delete request is
		// not updated.
		if (lookupArray.size() == 0) {
			return lookupArrays;
		}
		// here we associate a featuretableName which would be used
		// to process delete later
		lookupArrays.put(featureTableName, lookupArray);
		if (deleteRequest != null) {
			deleteRequest.setDeleteCacheRows(lookupArray);
		}
		return lookupArrays;
	}

	/**
	 * Lookup IDS la M-Table.
	 * 
	 * @param x
	 *            Node Object
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 */
	static Hashtable getIdsToBeUnLockedMTable(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray) throws SQLException, DataException,
			CacheException, WFSException {
		String alias = "t";
		ArrayList bindValueParams = new ArrayList();
		request.getCacheManager().generateWhereClause(conn, x,
				featureType, alias, lockArray, bindValueParams,
				request.getScopedNSList());
		// Element 0 holds the row pointers of the matching rows, and element 1 holds the key
		// column values passed on to getKeyValParams.
		ARRAY[] idsToBeLocked =
				getIdsToBeLocked(false, x, conn, request, featureType,
						lockArray, false, null,
						null,
						null,
						new ArrayList(),
						false, null);
		ARRAY idsToBeLockedRowP =
				idsToBeLocked[0];
		ARRAY keyCollInputParam = (idsToBeLocked[1]);
		// The delete request receives the rows of the whole feature type; the per-table split is
		// built below.
		ArrayList deleteArray =
				getArray(idsToBeLockedRowP);
		if (deleteRequest != null) {
			deleteRequest.setDeleteCacheRows(deleteArray);
		}
		ArrayList viewTables =
				request.getCacheManager().getViewTables(featureType);
		request.getCacheManager().getFeatureTableName(featureType);
		ArrayList primaryKeyCols =
				request.getCacheManager().getPrimaryKeyCols(featureType);
		// Loop over all the view tables to collect the keys of each one
		Hashtable idsToDeleteHT =
				new Hashtable();
		for (int i = 0; i < viewTables.size(); i++) {
			String nextTab = (String ) viewTables.get(i);
			ArrayList tabKeys =
					request.getCacheManager()
							.getViewTableKeys(featureType, nextTab);
			// A view table without its own keys falls back to the feature type's primary key
			// columns.
			if (tabKeys == null) {
				tabKeys = primaryKeyCols;
			}
			ArrayList featurePrimaryKeyCols =
					request.getCacheManager()
							.getTableKeys(featureType, nextTab);
			getSQLParams(featurePrimaryKeyCols, conn);
			// The result holds one entry per view table, keyed by the view table name.
			idsToDeleteHT.put(nextTab,
					getArray(getKeyValParams(tabKeys, featurePrimaryKeyCols,
							keyCollInputParam, idsToBeLockedRowP, conn)));
		}
		return idsToDeleteHT;
	}

	/**
	 * Fetches the fids in String format.
	 * 
	 * @param featureTableName
	 *            table that needs to be queried for fids.
	 * @param conn
	 *            Connection to DB Server
	 * @param dBCommand
	 *            SQL query that needs to be processed
	 * @param bindValueParams
	 *            bind parameters for the query to be processed
	 * @param request
	 *            WFSRequest object
	 * @return String containing fids as specified in the WFS spec
	 * @throws SQLException
	 *             due to any retrieval exceptions
	 */
	public static String getFidStrVal(String featureTableName, Connection conn,
			String dBCommand, ArrayList bindValueParams, WFSRequest request)
			throws SQLException {
		String ret = null;
		OraclePreparedStatement prepStmt = null;
		OracleResultSet rs = null;
		try {
			prepStmt =
					(OraclePreparedStatement ) conn.prepareStatement(dBCommand);
			request.getCacheManager().bindInputParams(conn,
					prepStmt, bindValueParams);
			logger.finest("DBCommand: " + dBCommand);
			WSProperties.logBindParams(logger, bindValueParams);
			rs = (OracleResultSet ) prepStmt.executeQuery();
			// Only the first column of the first row is read. With no rows the method returns
			// null.
			if (rs.next()) {
				ret = rs.getString(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (prepStmt != null) {
				prepStmt.close();
			}
			// Cleanup runs whether or not the query succeeded, after the result set and the
			// statement are closed.
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
				dBCommand, true);
		}
		return ret;
	}

	/**
	 * Replaces quote in each entry of list if found.
	 * 
	 * @param list
	 *            ArrayList containing the entry that needs to be processed
	 * @return ArrayList containing quote replaced if any
	 */
	public static ArrayList replaceQuote(ArrayList list) {
		if (list == null) {
			return null;
		}
		// A new list is returned and the input is not modified. Entries must be Strings; null
		// entries stay null.
		ArrayList tmp =
				new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			tmp.add(replaceQuoteStr((String ) list.get(i)));
		}
		return tmp;
	}

	/**
	 * Doubles every single quote in the string.
	 * 
	 * @param in
	 *            String that needs to be processed
	 * @return String containing processed contents of 'in'
	 */
	public static String replaceQuoteStr(String in) {
		if (in == null) {
			return null;
		}
		// Each single quote becomes two, so "it's" becomes "it''s" and can sit inside a SQL string
		// literal.
		return in.replaceAll("\'", "\'\'");
	}

	/**
	 * Compares whether a property is a spatial property.
	 * 
	 * @param currNode
	 *            Node
	 * @return true if a property is spatial otherwise false.
	 */
	public static boolean isSpatialProperty(Node currNode) {
		// The node's grandparent is tested; for example, the text of a PropertyName sits two
		// levels below a BBOX element. Nodes with fewer than two ancestors are not spatial.
		if (currNode.getParentNode() != null &&
		    currNode.getParentNode().getParentNode() != null) {
			Node pNode = currNode.getParentNode().getParentNode();
			String uri = pNode.getNamespaceURI();
			String localName = pNode.getLocalName();
			logger.finest("In isSpatialProperty :" + uri +
			                   " : " + localName);
			// A grandparent with no namespace or no local name cannot match an OGC operator.
			if (localName == null || uri == null) {
				return false;
			}
			// The grandparent matches only when both the local name and the namespace agree; a
			// same-named element in another namespace is rejected.
			if ((localName.equals(CacheConstants.BBOX_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.EQUALS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.CONTAINS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.CROSSES_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.DISJOINT_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.INTERSECTS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.OVERLAPS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.TOUCHES_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.WITHIN_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.BEYOND_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.DWITHIN_TAG) &&
			     uri.equals(CacheConstants.OGC_URL))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a trailing array position ("[n]") from a node value.
	 * 
	 * @param nodeValue
	 *            node value that needs to be processed
	 * @return null if nodeValue is null, otherwise the node value without
	 *         its trailing position
	 */
	static String removeEndArrBraces(String nodeValue) {
		if (nodeValue == null) {
			return null;
		}
		String nVal = nodeValue;
		// Only a single trailing position is removed, and only when the value ends with "]".
		// "a/b[2]" becomes "a/b", "a[1][2]" becomes "a[1]", and "a[1]/b" is unchanged.
		if (nodeValue.endsWith("]") &&
		    nodeValue.lastIndexOf("[") != -1) {
			nVal =
					nodeValue.substring(0, nodeValue.lastIndexOf("["));
		}
		return nVal;
	}

	/**
	 * HELPER FUNCTION.
	 * 
	 * @param valNode
	 *            Node
	 * @param cacheManager
	 *            CacheManager object
	 * @param nsDefns
	 *            ArrayList of namespace list for the feature type
	 * @param scopedNSList
	 *            namespace list in the current scope
	 * @param featureType
	 *            name of the feature type
	 * @return boolean. True if Spatial collection property else false
	 */
	public static boolean isSpatialCollectionProperty(Node valNode,
			CacheManager cacheManager, ArrayList nsDefns,
			Hashtable scopedNSList, String featureType) {
		// The path is compared after three steps: the trailing position is removed, namespace
		// prefixes are expanded, and the result is normalized. Only then can it equal the
		// normalized patterns held for the feature type.
		ArrayList normalNSDefns =
				populateNameSpaceDefnList(nsDefns);
		logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " +
		                   valNode.getNodeValue());
		String pathWithoutEndArrBraces =
				removeEndArrBraces(valNode.getNodeValue());
		logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " +
		                   pathWithoutEndArrBraces);
		String expandedPath = null;
		// The parent node is passed so prefixes declared on the enclosing element can be resolved.
		expandedPath =
				expandNSPath(pathWithoutEndArrBraces, "", normalNSDefns,
						cacheManager, scopedNSList, valNode.getParentNode());
		logger.finest("In isSpatialCollectionProperty expandedPath : " +
		                   expandedPath);
		String normalizedPath =
				getNormalizedPath(cacheManager, expandedPath);
		logger.finest("In isSpatialCollectionProperty normalized Path: " +
		                   normalizedPath);
		ArrayList xpathList =
				cacheManager
						.getNormalizedSpatialCollPathList(featureType);
		// With no patterns for the feature type the result is false. Otherwise the first exact
		// match in any pattern group returns true.
		if (xpathList != null) {
			for (int j = 0; j < xpathList.size(); j++) {
				ArrayList yyy =
						(ArrayList ) xpathList.get(j);
				for (int y = 0; y < yyy.size(); y++) {
					String normalPattern =
							(String ) yyy.get(y);
					logger.finest("normalPattern : " +
					                   normalPattern);
					if (normalPattern.equals(normalizedPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Reports whether the node's path matches any normalized spatial collection pattern of the
     * feature type. The first pattern that either contains the path or is contained in it ends the
     * search with true. dbExactMatchNeeded is an out parameter: only element 0 is written, only
     * ever set to 1, and never reset. The caller must pass an array of length at least 1 and clear
     * it beforehand.
     */
    public static boolean isSpatialCollectionUpdateProperty(Node valNode,
                                                            CacheManager cacheManager,
                                                            ArrayList soapBodyNSList,
                                                            Hashtable scopedNSList,
                                                            String featureTypeName,
                                                            int[] dbExactMatchNeeded) {
        ArrayList nsDefinitions = populateNameSpaceDefnList(soapBodyNSList);
        logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " + valNode.getNodeValue());
        String pathWithoutEndArrBraces = removeEndArrBraces(valNode.getNodeValue());
        logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " + pathWithoutEndArrBraces);
        String expandedPath =
            expandNSPath(pathWithoutEndArrBraces, "", nsDefinitions, cacheManager, scopedNSList,
                         valNode.getParentNode());
        logger.finest("In isSpatialCollectionProperty expandedPath : " + expandedPath);
        String normalizedPath = getNormalizedPath(cacheManager, expandedPath);
        logger.finest("In isSpatialCollectionProperty normalized Path: " +
                      normalizedPath);
        ArrayList normalizedPaths =
            cacheManager.getNormalizedSpatialCollPathList(featureTypeName);
        String normalPattern = null;
        if (normalizedPaths != null) {
            for (int pathIndex = 0; pathIndex < normalizedPaths.size();
                 pathIndex++) {
                ArrayList multiplePaths =
                    (ArrayList)normalizedPaths.get(pathIndex);
                for (int multiPathIndex = 0;
                     multiPathIndex < multiplePaths.size();
                     multiPathIndex++) {
                    normalPattern = (String)multiplePaths.get(multiPathIndex);
                    logger.finest("normalPattern : " + normalPattern);
                    // a path that only contains the pattern needs an exact match in the database
                    if (normalizedPath.indexOf(normalPattern) > -1 &&
                        !normalizedPath.equals(normalPattern)) {
                        // This is set before the return below, so the matching pattern itself can
                        // raise the flag. It is also raised by patterns that turn out not to end
                        // the search.
                        dbExactMatchNeeded[0] = 1;
                    }
                    // Substring match in both directions, so a shorter or longer path than the
                    // pattern still counts.
                    if (normalPattern.indexOf(normalizedPath) > -1 ||
                        normalizedPath.indexOf(normalPattern) > -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void processSpatialCollectionProperty(Node valNode,
                                                        WFSRequest wfsRequest,
                                                        String requestType,
                                                        Object soapInpObj,
                                                        ArrayList soapBodyNSList,
                                                        String featureTypeName) {
        processSpatialCollectionProperty(valNode, wfsRequest, requestType,
                                         soapInpObj, soapBodyNSList,
                                         featureTypeName, false);
    }

    /**
     * Finds or creates the WSSpatialCollectionInfo for the feature type on the request object,
     * then records how the node's path matches each collection pattern. requestType must be one of
     * the query, lock, update or delete tags. Otherwise spftci stays null, and the dereference
     * after the early return fails.
     */
    public static void processSpatialCollectionProperty(Node valNode,
                                                        WFSRequest wfsRequest,
                                                        String requestType,
                                                        Object soapInpObj,
                                                        ArrayList soapBodyNSList,
                                                        String featureTypeName,
                                                        boolean containsOnlySpColl) {
        WSSpatialCollectionInfo spftci = null;
        if (requestType.equals(WFSConstants.QUERY_TAG)) {
            // Each branch follows the same get-or-create pattern, so later calls for the same
            // feature type add to one shared info object.
            spftci =
                    ((Query)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                // The user name is the part of the table name before its first '.'. A table name
                // without '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                ((Query)soapInpObj).setSpatialCollInfo(featureTypeName, spftci);
            }
        }
        if (requestType.equals(WFSConstants.LOCK_TAG)) {
            spftci =
                    ((Lock)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTabName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTabName.substring(0, fullTabName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((Lock)soapInpObj).setSpatialCollInfo(featureTypeName, spftci);
            }
        }
        if (requestType.equals(WFSConstants.UPDATE_TAG)) {
            spftci =
                    ((UpdateRequest)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((UpdateRequest)soapInpObj).setSpatialCollInfo(featureTypeName,
                                                               spftci);
            }
        }
        if (requestType.equals(WFSConstants.DELETE_TAG)) {
            spftci =
                    ((DeleteRequest)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((DeleteRequest)soapInpObj).setSpatialCollInfo(featureTypeName,
                                                               spftci);
            }
        }
        // This caller only needs the info object registered, not the path matching.
        if (containsOnlySpColl) {
            return;
        }
        String nsUrl = wfsRequest.getCacheManager().getNsUrlSegment(featureTypeName);
        String nameSegm = wfsRequest.getCacheManager().getNameSegment(featureTypeName);
        ArrayList bodyNamespaces = wfsRequest.getNSList();
        String valNodeValue = valNode.getNodeValue();
        String valnamePath =
            expandNSPath(valNodeValue, "", bodyNamespaces, wfsRequest.getCacheManager(),
                         wfsRequest.getScopedNSList(), valNode.getParentNode());
        // Both forms come from the same expanded path: the normalized one drops indexes, the
        // generic one replaces them with [*].
        String normalizedValPath = getNormalizedPath(wfsRequest.getCacheManager(), valnamePath);
        String genericValPath = getGenericPath(wfsRequest, valnamePath);
        ArrayList genericPathPatterns =
            wfsRequest.getCacheManager().getGenericSpatialCollPathList(featureTypeName);
        ArrayList normalizedPathPatterns =
            wfsRequest.getCacheManager().getNormalizedSpatialCollPathList(featureTypeName);
        Hashtable expandedPathToUFCI =
            spftci.getExpandedPathToUFCI();
        Hashtable exactMatchPathMap = spftci.getExactMatchPathMap();
        Hashtable likeMatchPathMap = spftci.getLikeMatchPathMap();
        Hashtable pathPatternsMap = new Hashtable();
        Hashtable<String, String> collIndexList = spftci.getCollIndexList();
        // The outer index is the collection number, and it is what gets recorded. The inner index
        // picks one of that collection's alternative paths.
        for (int pathIndex = 0; pathIndex < normalizedPathPatterns.size();
             pathIndex++) {
            ArrayList multiplePaths =
                (ArrayList)normalizedPathPatterns.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size();
                 multiPathIndex++) {
                String normalizedPathPattern =
                    (String)multiplePaths.get(multiPathIndex);
                if (normalizedPathPattern.equals(normalizedValPath)) {
                    String genericPathPattern =
                        getGenericPathPattern(genericPathPatterns,
                                              pathIndex, multiPathIndex);
                    // same generic shape: exact match, otherwise match with a LIKE pattern
                    if (genericPathPattern.equals(genericValPath)) {
                        // Keys are "<expanded path>:<collection index>". The value "1" only marks
                        // presence.
                        exactMatchPathMap.put(valnamePath +
                                              ":" + pathIndex, "1");
                    } else {
                        String likeRepresentation =
                            WFSUtil.generateLikePatternRep(wfsRequest,
                                                           valnamePath,
                                                           genericPathPattern);
                        // Several alternatives of one collection can give LIKE patterns for the
                        // same key, so they gather in one list.
                        ArrayList arrList =
                            (ArrayList)likeMatchPathMap.get(valnamePath +
                                                            ":" +
                                                            pathIndex);
                        if (arrList == null) {
                            arrList = new ArrayList();
                            likeMatchPathMap.put(valnamePath +
                                                 ":" + pathIndex, arrList);
                        }
                        arrList.add(likeRepresentation);
                    }
                    pathPatternsMap.put("" + pathIndex, "1");
                    // collIndexList belongs to the shared info object and gathers indexes across
                    // calls. pathPatternsMap is local to this node.
                    collIndexList.put("" + pathIndex, "1");
                }
            }
        }
        String[] totalIndexes = null;
        if (pathPatternsMap.size() > 0) {
            // The array holds distinct collection indexes as strings, in Hashtable enumeration
            // order. It is not sorted.
            totalIndexes = new String[pathPatternsMap.size()];
            Enumeration<String> pathPatternKeys =
                pathPatternsMap.keys();
            int ind = 0;
            while (pathPatternKeys.hasMoreElements()) {
                String key = pathPatternKeys.nextElement();  
                totalIndexes[ind++] = key;
            }
        }
        // A path that matched no pattern leaves expandedPathToUFCI untouched.
        if (totalIndexes != null) {
            expandedPathToUFCI.put(valnamePath, totalIndexes);
        }
    }
    /**
     * Keeps the namespace URL segment and removes index brackets from the name segment. For
     * example, a name segment "a[2]/b[10]" becomes "a/b".
     */
    public static String normalizePath(CacheManager cacheManager,
                                       String genericPath) {
        logger.finest("normalizePath : " + genericPath);
        String nsUrlPrefix = CacheManager.getNsUrlSegment(genericPath);
        genericPath = cacheManager.getNameSegment(genericPath);
        // strip every bracketed index from the name segment
        while (genericPath.indexOf("[") > 0) {
            int sInd = genericPath.indexOf("[");
            int eInd = genericPath.indexOf("]");
            if (sInd > 0) {
                genericPath =
                        genericPath.substring(0, sInd) + genericPath.substring(eInd +
                                                                               1);
            }
        }
        logger.finest("normalizePath : " + nsUrlPrefix + CacheConstants.NS_SEP +
                      genericPath);
        return nsUrlPrefix + CacheConstants.NS_SEP + genericPath;
    }

    /**
     * Rebuilds the name segment with every index replaced by [*]. For example, "a[2]/b[10]"
     * becomes "a[*]/b[*]". Text after the last ']' is not carried over.
     */
    public static String genericPath(WFSRequest wfsRequest,
                                     String normalizedPath) {
        CacheManager cManager = wfsRequest.getCacheManager();
        String nsUrlPrefix = CacheManager.getNsUrlSegment(normalizedPath);
        normalizedPath = getNameSegment(normalizedPath);
        String genericNPath = "";
        // replace each bracketed index with the wildcard [*]
        while (normalizedPath.indexOf("[") > 0) {
            int sInd = normalizedPath.indexOf("[");
            int eInd = normalizedPath.indexOf("]");
            if (sInd > 0) {
                genericNPath = 
                        genericNPath + normalizedPath.substring(0, sInd) + "[*]";
            } else {
                genericNPath = genericNPath + "[*]";
            }
            // A ']' at the very end empties the remainder, which ends the loop.
            if (eInd < (normalizedPath.length() - 1)) {
                normalizedPath = normalizedPath.substring(eInd + 1);
            } else {
                normalizedPath = "";
            }
        }
        return nsUrlPrefix + CacheConstants.NS_SEP + genericNPath;
    }

    /**
     * Replaces each [*] wildcard after position 0 with [%], the SQL LIKE any-string wildcard. For
     * example, "a[*]/b[*]" becomes "a[%]/b[%]".
     */
    public static String transformGenericPathPattern(WFSRequest wfsRequest,
                                                     String normalizedPath) {
        CacheManager cManager = wfsRequest.getCacheManager();
        String nsUrlPrefix = CacheManager.getNsUrlSegment(normalizedPath);
        normalizedPath = getNameSegment(normalizedPath);
        while (normalizedPath.indexOf("[*]") > 0) {
            int sInd = normalizedPath.indexOf("[*]");
            normalizedPath =
                    normalizedPath.substring(0, sInd) + "[%]" + normalizedPath.substring(sInd +
                                                                                         3);
        }
        return nsUrlPrefix + CacheConstants.NS_SEP + normalizedPath;
    }

    /**
     * Returns the generic pattern at the same [collection][alternative] position as a normalized
     * pattern, or null when that slot is null. An index out of range throws.
     */
    public static String getGenericPathPattern(ArrayList pathPatterns,
                                               int pathIndex,
                                               int multiPathIndex) {
        if (pathPatterns.get(pathIndex) != null &&
            ((ArrayList)pathPatterns.get(pathIndex)).get(multiPathIndex) !=
            null) {
            return (String)((ArrayList)pathPatterns.get(pathIndex)).get(multiPathIndex);
        }
        return null;
    }

    /**
     * Returns the collection index, not the alternative index, of the first normalized pattern
     * that equals the path, contains it, or is contained in it. Returns -1 when none does. The
     * feature type must have a pattern list, because a null list throws.
     */
    public static int getCollectionIndex(CacheManager cacheManager,
                                         String featureTypeName,
                                         String spatialColNormPath) {
        logger.finest("Inside getCollectionIndex normalizedPath : " + spatialColNormPath);
        ArrayList normalizedPaths =
            cacheManager.getNormalizedSpatialCollPathList(featureTypeName);
        String normalizedPathPattern = null;
        for (int pathIndex = 0; pathIndex < normalizedPaths.size();
             pathIndex++) {
            ArrayList multiplePaths =
                (ArrayList)normalizedPaths.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size(); multiPathIndex++) {
                normalizedPathPattern =
                        (String)multiplePaths.get(multiPathIndex);
                logger.finest("Inside getCollectionIndex normalizedPathPattern [" +
                              pathIndex + "]: " + normalizedPathPattern);
                if (normalizedPathPattern.equals(spatialColNormPath) ||
                    normalizedPathPattern.indexOf(spatialColNormPath) > -1 ||
                    spatialColNormPath.indexOf(normalizedPathPattern) > -1) {
                    logger.finest("Inside getCollectionIndex return : " +
                                  pathIndex);
                    return pathIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Same rule as getCollectionIndex, applied to the feature type's spatial column paths. Returns
     * the first outer index that matches, or -1.
     */
    public static int getSpatialPathIndex(CacheManager cacheManager,
                                          String featureTypeName,
                                          String spatialPath) {
        logger.finest("Inside getSpatialPathIndex: " + spatialPath);
        ArrayList spatialPaths =
            cacheManager.getFeatureTypeSpatialColList(featureTypeName);
        String spatialPathPattern = null;
        for (int pathIndex = 0; pathIndex < spatialPaths.size();
             pathIndex++) {
            ArrayList multiplePaths = (ArrayList)spatialPaths.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size(); multiPathIndex++) {
                spatialPathPattern =
                        (String)multiplePaths.get(multiPathIndex);
                logger.finest("Inside getSpatialPathIndex spatialPath [" +
                              pathIndex + "]: " + spatialPathPattern);
                if (spatialPathPattern.equals(spatialPath) ||
                    spatialPathPattern.indexOf(spatialPath) > -1 ||
                    spatialPath.indexOf(spatialPathPattern) > -1) {
                    logger.finest("Inside getSpatialPathIndex return : " +
                                  pathIndex);
                    return pathIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Splits the path into elements on the SPATIALPATHELEMSEP characters. Non-array elements are
     * kept as they are, array elements go through normalizePath, and the result is joined with the
     * same separator. Empty tokens are dropped, and an empty input gives "".
     */
    public static String getNormalizedPath(CacheManager cacheManager,
                                           String spatialColpath) {
        logger.finest("getNormalizedPath : " + spatialColpath);
        StringTokenizer getJSONArrPaths =
            new StringTokenizer(spatialColpath, CacheConstants.SPATIALPATHELEMSEP);
        String normalizedJPath = "";
        while (getJSONArrPaths.hasMoreTokens()) {
            String eachJSON = getJSONArrPaths.nextToken();
            if (WFSUtil.notArrElem(eachJSON)) {
                if (!normalizedJPath.equals("")) {
                    normalizedJPath =
                            normalizedJPath + CacheConstants.SPATIALPATHELEMSEP + eachJSON;
                } else {
                    normalizedJPath = eachJSON;
                }
                continue;
            }
            String txfJSON = normalizePath(cacheManager, eachJSON);
            if (!normalizedJPath.equals("")) {
                normalizedJPath =
                        normalizedJPath + CacheConstants.SPATIALPATHELEMSEP + txfJSON;
            } else {
                normalizedJPath = txfJSON;
            }
        }
        logger.finest("getNormalizedPath after txf : " + spatialColpath);
        return normalizedJPath;
    }
    /**
     * Counterpart of getNormalizedPath. Elements that WFSUtil.actualArrElem accepts are turned
     * into their [*] generic form. Every other element is kept unchanged.
     */
    public static String getGenericPath(WFSRequest wfsRequest,
                                        String spatialColpath) {
        StringTokenizer getJSONArrPaths =
            new StringTokenizer(spatialColpath, CacheConstants.SPATIALPATHELEMSEP);
        logger.finest(" getGenericPath : " + spatialColpath);
        String jArrPathGen = "";
        while (getJSONArrPaths.hasMoreTokens()) {
            String eachJSON = getJSONArrPaths.nextToken();
            if (WFSUtil.actualArrElem(eachJSON)) {
                String genericJPath = genericPath(wfsRequest, eachJSON);
                if (!jArrPathGen.equals("")) {
                    jArrPathGen =
                            jArrPathGen + CacheConstants.SPATIALPATHELEMSEP + genericJPath;
                } else {
                    jArrPathGen = genericJPath;
                }
                continue;
            }
            if (!jArrPathGen.equals("")) {
                jArrPathGen =
                        jArrPathGen + CacheConstants.SPATIALPATHELEMSEP + eachJSON;
            } else {
                jArrPathGen = eachJSON;
            }
        }
        logger.finest(" getGenericPath aft txf : " + jArrPathGen);
        return jArrPathGen;
    }

    /**
     * Returns the text after the first namespace separator, or the whole string when there is
     * none.
     */
    public static String getNameSegment(String fullyQPath) {
        int idIdx = fullyQPath.indexOf(CacheConstants.NS_SEP);
        if (idIdx == -1) {
            return fullyQPath;
        }
        return fullyQPath.substring(idIdx + CacheConstants.NS_SEP.length());
    }

    /**
     * Returns a flat list with two entries per id: the prefixed XPath ending in /text(), then its
     * xmlns declarations. Returns null for null input, and an empty list for an empty one. Each id
     * gets a fresh map, so prefixes restart at ns1 for every id.
     */
    public static ArrayList<String> processIdPaths(ArrayList<String> ids) {
        ArrayList<String> idArray = null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> namespaceURIArray;

        if (ids != null) {
            for (int index = 0; index < ids.size(); index++) {
                nsPrefixToURIMap = new Hashtable<String, String>();
                namespaceURIArray =
                        processXPath(ids.get(index),
                                     nsPrefixToURIMap,
                                     "/text()");
                if (idArray == null) {
                    idArray = new ArrayList<String>();
                }
                idArray.add(namespaceURIArray.get(0));
                idArray.add(namespaceURIArray.get(1));
            }
        }

        return idArray;
    }

    /**
     * Turns a raw path of "uri&lt;localName" elements separated by '&gt;' into a
     * prefixed XPath plus the matching xmlns declarations.
     */
    public static ArrayList<String> processXPath(String rawXPath,
                                                 Hashtable<String, String> nsPrefixToURIMap,
                                                 String suffix) {
        ArrayList<String> namespaceArray = null;
        String namespaceURI, localName, namespacedXPath =
            "", namespaceDecl = "";
        String namespacePrefix = null;
        StringTokenizer elemInfoTokens =
            new StringTokenizer(rawXPath, ">");
        // The counter restarts at 1 on every call, even when the map passed in already holds
        // prefixes.
        int namespaceCounter = 1;

        while (elemInfoTokens.hasMoreTokens()) {

            String eInfo = elemInfoTokens.nextToken();

            if (eInfo.indexOf("<") > 0) {
                StringTokenizer iEInfoTokens =
                    new StringTokenizer(eInfo, "<");

                namespaceURI = iEInfoTokens.nextToken();
                localName = iEInfoTokens.nextToken();
                if (!namespaceURI.equals(WFSConstants.NULL)) {
                    if (nsPrefixToURIMap == null) {
                        nsPrefixToURIMap = new Hashtable<String, String>();
                    }
                    namespacePrefix = null;
                    // each new namespace URI gets the next generated prefix ns1, ns2, ...
                    if (nsPrefixToURIMap.get(namespaceURI) == null) {
                        namespacePrefix = "ns" + namespaceCounter;
                        nsPrefixToURIMap.put(namespaceURI, namespacePrefix);
                        namespaceCounter++;
                    } else {
                        namespacePrefix =
                                nsPrefixToURIMap.get(namespaceURI);
                    }
                    namespacedXPath =
                            namespacedXPath + "/" + namespacePrefix + ":" +
                            localName;
                } else {
                    namespacedXPath +=
                            "/" + localName;
                }
            }
        }

        namespacedXPath += suffix;

        // With a null map and no namespaced element, the declaration is the literal text "null".
        // With a non-null map holding no namespaces, it is "".
        if (nsPrefixToURIMap == null) {
            namespaceDecl =
                    "null";
        } else {
            Enumeration<String> nsKeys = nsPrefixToURIMap.keys();
            while (nsKeys.hasMoreElements()) {

                namespaceURI = nsKeys.nextElement();
                namespacePrefix =
                        nsPrefixToURIMap.get(namespaceURI);
                // Declarations follow Hashtable order, and each ends with a space.
                namespaceDecl +=
                        "xmlns:" + namespacePrefix + "=\"" + namespaceURI +
                        "\" ";
            }
        }

        if (namespaceArray == null) {
            namespaceArray = new ArrayList<String>();
        }

        namespaceArray.add(namespacedXPath);
        namespaceArray.add(namespaceDecl);
        return namespaceArray;
    }

    /**
     * Gives one list per dimension, made of alternating XPath and declaration entries, one pair
     * per token. The map is shared across the tokens of one dimension, so a URI keeps its first
     * prefix there. The suffix selects the first match of the path and then its first child
     * element.
     */
    public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList dimensions) {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                nsPrefixToURIMap = new Hashtable<String, String>();
                String dimension = (String)dimensions.get(index);

                WSStringTokenizer dimensionTokens =
                    new WSStringTokenizer(dimension, "<>");
                namespaceArray = new ArrayList<String>();
                while (dimensionTokens.hasMoreTokens()) {
                    xPathAndNSPair =
                            processXPath(dimensionTokens.nextElement(), nsPrefixToURIMap,
                                         "[1]/*[1]");
                    namespaceArray.add(xPathAndNSPair.get(0));
                    namespaceArray.add(xPathAndNSPair.get(1));
                }

                if (resultArray == null) {
                    resultArray = new ArrayList<ArrayList<String>>();
                }
                resultArray.add(namespaceArray);
            }
        }

        return resultArray;
    }
    /**
     * Keeps positions aligned with dimensions: unflagged positions get a null entry. crossScopeVar
     * needs at least as many characters as dimensions has entries, or charAt throws.
     */
    public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList dimensions,
                                                                   String crossScopeVar) {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                // only positions flagged with '1' are processed; the others get a null entry
                if (crossScopeVar.charAt(index) == '1') {
                    nsPrefixToURIMap = new Hashtable<String, String>();
                    String dimension = (String)dimensions.get(index);

                    WSStringTokenizer dimensionTokens =
                        new WSStringTokenizer(dimension, "<>");
                    namespaceArray = new ArrayList<String>();
                    while (dimensionTokens.hasMoreTokens()) {
                        xPathAndNSPair =
                                processXPath(dimensionTokens.nextElement(), nsPrefixToURIMap,
                                             "[1]/*[1]");
                        namespaceArray.add(xPathAndNSPair.get(0));
                        namespaceArray.add(xPathAndNSPair.get(1));
                    }

                    if (resultArray == null) {
                        resultArray = new ArrayList<ArrayList<String>>();
                    }
                    resultArray.add(namespaceArray);
                } else {
                    if (resultArray == null) {
                        resultArray =
                                new ArrayList<ArrayList<String>>();
                    }
                    resultArray.add(null);
                }
            }
        }

        return resultArray;
    }

    /**
     * Each raw path is expanded against doc into concrete paths. Each concrete path adds a triple
     * to its dimension's list: the XPath to its first child, the declarations, and the raw form
     * ending in ">*[1]". A dimension whose paths match nothing gets an empty list.
     */
    public static ArrayList<ArrayList<String>> processSpatialArrPaths(XMLDocument doc,
                                                                      ArrayList<ArrayList<String>> dimensions) throws XSLException {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                ArrayList<String> multipleXpaths =
                    dimensions.get(index);
                namespaceArray = new ArrayList<String>();
                for (int ind = 0; ind < multipleXpaths.size(); ind++) {
                    // A fresh map per raw path, so its declarations and the expandPath lookup
                    // below use the same prefixes.
                    nsPrefixToURIMap = new Hashtable<String, String>();
                    String dimension = multipleXpaths.get(ind);

                    xPathAndNSPair =
                            processXPath(dimension, nsPrefixToURIMap, "");
                    ArrayList<String> expandedPathCollection =
                        WFSUtil.enumeratePaths(doc, xPathAndNSPair.get(0),
                                               nsPrefixToURIMap);
                    // per concrete path: XPath, namespace declarations, raw path
                    for (int dimInd = 0; dimInd < expandedPathCollection.size();
                         dimInd++) {
                        String namespacedXPath =
                            expandedPathCollection.get(dimInd) +
                            "/*[1]";
                        namespaceArray.add(namespacedXPath);
                        String rawXpath =
                            expandPath(expandedPathCollection.get(dimInd), nsPrefixToURIMap);
                        namespaceArray.add(xPathAndNSPair.get(1));
                        namespaceArray.add(rawXpath + ">*[1]");
                    }
                }

                if (resultArray == null) {
                    resultArray = new ArrayList<ArrayList<String>>();
                }
                resultArray.add(namespaceArray);

            }
        }

        return resultArray;
    }

    /**
     * Turns a prefixed XPath back into the raw "uri&lt;localName" form,
     * resolving prefixes through the inverted URI-to-prefix map.
     */
    public static String expandPath(String current,
                                    Hashtable<String, String> nsHash) {
        StringTokenizer pathTok =
            new StringTokenizer(current, "/");
        String namespaceURI;
        String prefix, rawPath = "";
        String localName;
        Hashtable<String, String> reverse = null;
        if (nsHash != null && nsHash.size() > 0) {
            Enumeration<String> nsKeyValues = nsHash.keys();
            reverse = new Hashtable<String, String>();
            while (nsKeyValues.hasMoreElements()) {
                String key = nsKeyValues.nextElement();
                reverse.put(nsHash.get(key), key);
            }
        }
        while (pathTok.hasMoreTokens()) {
            String ind = pathTok.nextToken();
            if (ind.indexOf(":") > 0) {
                StringTokenizer elementTok =
                    new StringTokenizer(ind, ":");
                prefix =
                        elementTok.nextToken();
                localName = elementTok.nextToken();
                namespaceURI =
                        (String)reverse.get(prefix);
                if (rawPath.equals("")) {
                    rawPath = namespaceURI + "<" + localName;
                } else {
                    rawPath +=
                            ">" + namespaceURI + "<" + localName;
                }
            } else {
                if (rawPath.equals("")) {
                    rawPath =
                            WFSConstants.NULL + "<" + ind;
                } else {
                    rawPath +=
                            ">" + WFSConstants.NULL + "<" + ind;
                }

            }
        }
        return rawPath;
    }

    /**
     * Takes as many leading elements from expandedPath as genericTypeXPath has, ignoring what the
     * generic elements contain. For example, a generic path of 2 elements and an actual path x, y,
     * z give x and y joined by the separator. A shorter actual path is returned whole.
     */
    public static String getActualSpatialArrPath(String genericTypeXPath,
                                                 String expandedPath) {
        logger.finest("normalizedPath : " + genericTypeXPath);
        logger.finest("actualPath : " + expandedPath);
        StringTokenizer genericTypeXpathMultipleElements =
            new StringTokenizer(genericTypeXPath, CacheConstants.SPATIALPATHELEMSEP);
        StringTokenizer actualPathXpathMultipleElements =
            new StringTokenizer(expandedPath, CacheConstants.SPATIALPATHELEMSEP);
        String genericXpElem, actualXpathElem;
        String actualGeneratedXpath = "";
        // keep as many actual elements as the generic path has
        while (genericTypeXpathMultipleElements.hasMoreTokens() &&
               actualPathXpathMultipleElements.hasMoreTokens()) {
            genericXpElem = genericTypeXpathMultipleElements.nextToken();
            actualXpathElem = actualPathXpathMultipleElements.nextToken();
            if (!actualGeneratedXpath.equals("")) {
                actualGeneratedXpath +=
                        CacheConstants.SPATIALPATHELEMSEP + actualXpathElem;
            } else {
                actualGeneratedXpath = actualXpathElem;
            }
        }
        logger.finest("actualPath after txf : " +  actualGeneratedXpath);
        return actualGeneratedXpath;  
    }

	/**
	 * Returns one entry per arrPaths index, so callers can match rows to arrays by position. An
	 * entry is null where updateArrayMap has no '1' or a partial update has no paths.
	 * updateArrayMap and spatialArrUpdFlags must be at least as long as arrPaths, with one flag
	 * character per index. partialUpdPaths must have an entry at each index flagged for partial
	 * update.
	 */
	public static ArrayList<ArrayList<String>> processSpatialArrUpdPaths(
    XMLDocument doc, ArrayList<ArrayList<String>> arrPaths, 
    String updateArrayMap, String spatialArrUpdFlags, ArrayList<ArrayList<String>> partialUpdPaths) throws XSLException
  {
    ArrayList<ArrayList<String>> rows = null;
    ArrayList<String> sigPaths = null;
    logger.finest("spatialArrPaths size: " + arrPaths.size());
    logger.finest("updArrMap : " + updateArrayMap);
    logger.finest("updFullMap : " + spatialArrUpdFlags);
    if(arrPaths != null) {
      for(int i = 0; i < arrPaths.size(); i++) {
        if(updateArrayMap.charAt(i) == '1') {
					if(spatialArrUpdFlags.charAt(i) == '1') {
						ArrayList<String> paths = arrPaths.get(i);
            sigPaths = new ArrayList<String>();
						for(int j = 0; j < paths.size(); j++) {
							// A fresh namespace map per path, shared by processXPath,
							// enumeratePaths and expandPath for that path only.
							Hashtable<String, String> nsMap = new Hashtable<String, String>();
							// Relies on processXPath returning at least two strings.
							ArrayList<String> tempPaths = processXPath(paths.get(j), nsMap, "");

							ArrayList<String> expandedEnumPaths = WFSUtil.enumeratePaths(doc, 
                                                  tempPaths.get(0), nsMap);
							for(int k = 0; k < expandedEnumPaths.size(); k++) {
                //group of 3
                sigPaths.add(expandedEnumPaths.get(k) + "/*[1]");

								String origPath = expandPath(expandedEnumPaths.get(k), nsMap);
                sigPaths.add(tempPaths.get(1));

                sigPaths.add(origPath + ">*[1]");
							}
						}
            if(rows == null)
              rows = new ArrayList<ArrayList<String>>();
            rows.add(sigPaths);
            logger.finest("Adding4 : i = " + i);            
          }
          else { //partial update
            //group of 3 again
            sigPaths = new ArrayList<String>();
            ArrayList<String> uPaths = partialUpdPaths.get(i);
            if(uPaths != null) {
              // Partial paths are not enumerated against the document, so each path adds exactly
              // one triple. The last string of the triple is built from the path as given.
              for(int j = 0; j < uPaths.size(); j++) {
                String str = uPaths.get(j);
                logger.finest("partialPaths : " + i + " " + str);  
                ArrayList<String> tempPaths = processXPath(str, new Hashtable<String, String>(), "");             
                sigPaths.add(tempPaths.get(0) + "/*[1]");
                sigPaths.add(tempPaths.get(1));

                sigPaths.add(str + ">*[1]");
              }
              if(rows == null)
                rows = new ArrayList<ArrayList<String>>();
              rows.add(sigPaths);
              logger.finest("Adding3 : i = " + i);
            }
            else {
              logger.finest("partialPaths : " + i + " is NULL");
              if(rows == null) {
                rows = new ArrayList<ArrayList<String>>();
              }
              rows.add(null);
              logger.finest("Adding2 : i = " + i);
            }            
          }
        }
        else { //update flag is 0, so add a null entry
          if(rows == null) {
            rows = new ArrayList<ArrayList<String>>();
          }
          rows.add(null);
          logger.finest("Adding1 : i = " + i);
        }        
      }
    }
    logger.finest("Res size : " + rows.size());
    return rows;
  }

	/**
	 * Splits a string into one-character strings, so "101" gives ["1","0","1"]. Returns null, not
	 * an empty list, for null or "". Each UTF-16 char is split separately.
	 */
	public static ArrayList convertStringToArrayList(String str)
	{
		ArrayList arrList = null;
		if (str != null && !str.equals(""))
		{
			arrList = new ArrayList();
			char[] ch = new char[1]; // single char array, reused for each character
			for (int i=0; i<str.length(); i++)
			{
				ch[0] = str.charAt(i);
				arrList.add(new String(ch));
			}
		}
		return arrList;
	}
	
	public static void logArrayList(ArrayList<ArrayList<String>> arrList)
	{
		if(arrList != null)
		{
			for(int i=0; i<arrList.size(); i++)
			{
				ArrayList<String> firstStrList = (ArrayList<String>)arrList.get(i);
				logger.finest(" i = " + i);
        // Null rows are allowed; only their index is logged.
        if(firstStrList != null)
        {
  				for(int j=0; j<firstStrList.size(); j++)
  				{
  					String preStr = firstStrList.get(j);
  				  logger.finest("j = :" + j + " : " + preStr);
  				}				
        }
			}
		}
	}
  
  /**
   * Get the SRID from the GlobalSRSName if there is one.
   * If Global SRSName is not supplied, then get the SRID from the Metadata. 
   * Use Typename, if the SRSNAMe is NULL in the UpdateRequest
   * @param conn Connection
   * @param req WFSRequest
   * @return int
   * @throws SQLException
   */

  private static int getSRIDFromGlobalSrsNameOrMetadata(Connection conn,
      WFSRequest req)
      throws SQLException, WFSException, DateException{
    int srid = 0;
    TransactionRequest trq = (TransactionRequest) req.getRequest();
    ArrayList operations = null;
    if (operations == null) {
      operations = trq.getOperations();
      ListIterator it = trq.getOperationsListIterator();
      int operationsIndx = -1;
      logger.finest("operationsIndx: " + operationsIndx);
      String operationsName = null;
      if (it != null) {
        // The current operation is the one the iterator last returned, so next() must already have
        // been called; before that this index is -1.
        operationsIndx = it.nextIndex() - 1;
        logger.finest("operationsIndx after set: " + operationsIndx);
        // Matches exact class names, so only these two request classes are handled; any other
        // operation leaves srid 0.
        operationsName = operations.get(operationsIndx).getClass().getName();
        if (operationsName.equals("oracle.spatial.wfs.InsertRequest")) {
          InsertRequest ireq = (InsertRequest)operations.get(operationsIndx);
          String handle  = ireq.getHandle();
          logger.finest("Insert request Handle is: " + handle);
          //Check if SRSName is specified in the Insert root element
          String globalSRSName = ireq.getSRSName();
          logger.finest("Insert request SRSName is:" + globalSRSName);
          String surl = "";
          // Keeps the text after the last colon that follows "EPSG". For example,
          // "urn:ogc:def:crs:EPSG::4326" gives "EPSG::4326", then ":4326", then "4326", so srid is
          // 4326. The name must contain "EPSG". If no colon follows it, srid stays 0, and a
          // non-numeric tail throws NumberFormatException.
          if(globalSRSName != null) {
            //If this is supplied, use this to get the SRID
            String substr = globalSRSName.substring(globalSRSName.indexOf("EPSG"));
            if(substr != null) {
              while(substr.indexOf(":") != -1) {
                substr = substr.substring(substr.indexOf(":") + 1);
                if(substr.indexOf(":") == -1) { //Now we have the String
                  surl = substr;
                  srid = Integer.valueOf(surl);
                  break;
                }
              }
            }
            // A supplied srsName never falls back to the metadata table, even when it yields 0.
            return srid;
          }
          else {
            logger.finest("globalSRSName is null in the current InsertRequest");
            //Once we get schemaName and tableName, get this info from the Metadata table
            String typeNSURLStr = null;
            String typeNameStr = null;
            // A single feature is itself the first content node, so its name and namespace give
            // the feature type.
            if(ireq.getInsertContentType() == WFSConstants.GML_FEATURE) {
              Node n = (Node)ireq.getContent().get(0);
              typeNameStr = n.getLocalName();
              typeNSURLStr = n.getNamespaceURI();              
            } else if(ireq.getInsertContentType() == WFSConstants.WFS_FEATURECOLLECTION) {
              Node n = (Node)ireq.getContent().get(0);
              NodeList nl = n.getChildNodes();
              // Every qualifying member overwrites the type, so the last feature member decides
              // which table is looked up.
              for(int i=0; i<nl.getLength(); i++) {
                Node n1 = nl.item(i);
                if(!canIgnoreNode(n1)) {
                  String tempNS = n1.getNamespaceURI();
                  String tempName = n1.getLocalName();
                  if ( (tempNS.equals(CacheConstants.GML_URL)) && (tempName.equals(WFSConstants.FEATURE_MEMBER)) ||
                       (req.getCacheManager().isFeatureMember(n.getNamespaceURI(), n.getLocalName(), tempNS, tempName))) {
                    n1 = getFirstNonWSChildNode(n1);
                    typeNameStr = n1.getLocalName();
                    typeNSURLStr = n1.getNamespaceURI();  
                  }
                }
              }
            }
            String schemaName = null;
            String tableName = null;
            // The cache key is namespace, NS_SEP and local name. The table name is split at its
            // first DOT into owner and table.
            String schema_table = req.getCacheManager().getFeatureTableName(typeNSURLStr + CacheConstants.NS_SEP + typeNameStr);
            if(schema_table != null) {
              schemaName = schema_table.substring(0, schema_table.indexOf(WFSConstants.DOT));
              tableName = schema_table.substring(schema_table.indexOf(WFSConstants.DOT) + 1);
            }
            logger.finest("schema_table : " + schema_table);
            OraclePreparedStatement stmt = null;
            OracleResultSet rset = null;
            String query = null;
            try {

              query = " select srid from all_sdo_geom_metadata where owner =? and table_name=?";
              stmt = (OraclePreparedStatement) conn.prepareStatement(query);
              // If no table was found, both binds are null, which matches no rows, so srid stays
              // 0.
              stmt.setString(1, schemaName);
              stmt.setString(2, tableName);
              rset = (OracleResultSet) stmt.executeQuery();
              // Only the first metadata row is used.
              if (rset.next()) {
                srid = rset.getInt(1);
                return srid;
              } 
            } catch (SQLException sqlex) {
              throw sqlex;
            } finally {
                if(rset != null)
                  rset.close();
                if(stmt != null)
                  stmt.close();
                // Runs on every exit, including the return above and a rethrown SQLException,
                // after the result set and statement are closed.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query, true);
            }
          }
        }
        else if (operationsName.
                 equals("oracle.spatial.wfs.UpdateRequest")) {
          UpdateRequest ureq = (UpdateRequest) operations.get(operationsIndx);
          String handle = ureq.getHandle();
          logger.finest("Update request Handle is: " + handle);
          logger.finest("Update request Typename is:" + ureq.getTypeName());
          //Check if SRSName is specified in the Update root element
          String globalSRSName = ureq.getSRSName();
          logger.finest("Update request SRSName is:" + globalSRSName);
          String surl = "";
          // Same parsing as for inserts, so "EPSG:4326" yields 4326 and a name without "EPSG" is
          // not accepted.
          if (globalSRSName != null) {
            //If this is supplied, use this to get the SRID
            String substr = globalSRSName.substring(globalSRSName.indexOf(
                "EPSG"));
            if (substr != null) {
              while (substr.indexOf(":") != -1) {
                substr = substr.substring(substr.indexOf(":") + 1);
                if (substr.indexOf(":") == -1) { //Now we have the String

                  surl = substr;
                  srid = Integer.valueOf(surl);
                  break;
                }
              }
            }
            return srid;
          }
          else { //Access the ALL_SDO_GEOM_METADATA table to get the SRID
            logger.finest("globalSRSName is null in the current UpdateRequest");
            //Once we get schemaName and tableName, get this info from the Metadata table
            String ftNSUrl = ureq.getTypeNameNSURL();
            String ftName = ureq.getTypeName();
            logger.finest("ftNSUrl : " + ftNSUrl);
            logger.finest("ftName : " + ftName);
            String schemaName = null;
            String tableName = null;
            String schema_table = req.getCacheManager().getFeatureTableName(ftNSUrl +
                CacheConstants.NS_SEP + ftName);
            if (schema_table != null) {
              schemaName = schema_table.substring(0,
                                                  schema_table.indexOf(WFSConstants.DOT));
              tableName = schema_table.substring(schema_table.indexOf(WFSConstants.DOT) +
                                                 1);
            }
            logger.finest("schema_table : " + schema_table);
            OraclePreparedStatement stmt = null;
            OracleResultSet rset = null;
            String query = null;
            try {
              query =
                  " select srid from all_sdo_geom_metadata where owner =? and table_name=?";
              stmt = (OraclePreparedStatement) conn.prepareStatement(query);
              stmt.setString(1, schemaName);
              stmt.setString(2, tableName);
              rset = (OracleResultSet) stmt.executeQuery();
              if (rset.next()) {
                srid = rset.getInt(1);
                return srid;
              }
            } catch (SQLException sqlex) {
              throw sqlex;
            } finally {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query, true);
            }
          }              
        }
      }
    }
    // 0 means no SRID was found: there was no iterator, another operation type, or no metadata
    // row.
    return srid;
  }

}
