package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CSWProcessor
{

  static Logger logger = Logger.getLogger(CSWProcessor.class.getName());

  /**
   * Rewrites every ogc:PropertyName text in the request so that its path starts at the stored
   * record type. With no requestedPropertyName, a first element that maps to a record type is
   * replaced by that type. Otherwise each path is prefixed with the requested type, unless it
   * already starts with it. The first resolved type's index info is attached to a Query,
   * UpdateRequest or DeleteRequest, and the index view join is switched on for indexed paths.
   */
  static void transformFilterProperties(String operationTag, Object operation, CSWRequest request, Node operationNode, ArrayList nsList, String requestedPropertyName) throws CSWException
  {
    try
    {
      String requestedPrpNamespaceURL = null;
      String requestedPrpName = null;
      boolean hasIdx = false;
      Hashtable recordTypeNames = request.getCSWCacheManager().getRecordTypeNameMap();
      if (requestedPropertyName == null) // no requested property name: only transform the Filter PropertyName's
      {
        XMLElement ownerDoc = (XMLElement) operationNode.getOwnerDocument().getDocumentElement();
        XMLElement refElem = (XMLElement) (new XMLDocument()).createElement("ogcNSResolve");
        refElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
        // The search starts at the document element, so it collects PropertyName texts under every
        // ogc:Filter in the owner document, not only those below operationNode. refElem only binds
        // "ogc" to the OGC namespace for this XPath, whatever prefixes the request itself uses.
        NodeList propertyNames = ownerDoc.selectNodes("//ogc:Filter//ogc:PropertyName/text()", refElem);
        // now transform all OGC 'PropertyName' elements
        boolean zIndexLoaded = false;
        ArrayList idxInfoV = new ArrayList(); // Relational Index
        if (propertyNames != null)
        {
          for (int i = 0; i < propertyNames.getLength(); i++)
          {
            Node propertyNameNode = propertyNames.item(i);
            // The trimmed value is written back into the DOM, so every later getNodeValue,
            // including the path expansion, sees it without surrounding whitespace.
            if (propertyNameNode.getNodeValue() != null)
              propertyNameNode.setNodeValue((propertyNameNode.getNodeValue()).trim());
            String prpNodeValue = propertyNameNode.getNodeValue();
            String prpNodeNS = CSWProcessor.getFirstElemNsAlias(prpNodeValue);
            // This stays CSWConstants.NULL when the first step has no prefix, so the lookup key
            // then begins with that marker instead of a URL.
            String prpNodeNSUrl = CSWConstants.NULL;
            if (prpNodeNS != null)
              prpNodeNSUrl = CSWProcessor.resolveNSValue(request.getScopedNSList(), propertyNameNode.getParentNode(), "xmlns:" + prpNodeNS);
            String prpNodeName = CSWProcessor.getFirstElemName(prpNodeValue);
            // record type mapped to the top-level element, if any
            String recordTypeNodeValue = (String) recordTypeNames.get(prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName);
            String propXTNDName = null; // qualified record type key used for the spatial collection lookup
            if (recordTypeNodeValue != null)
            {
              String recordTypeValue = prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue;
              propXTNDName = recordTypeValue;
              // modify element
              propertyNameNode.setNodeValue(CSWProcessor.replaceFirstElem(prpNodeValue, recordTypeNodeValue));
              // Index info is loaded once per call, from the first property name reached. hasIdx
              // then keeps that result for all later properties, even if they name another type.
              if (!zIndexLoaded)
              // assumes only one source/mapped RecordType is referenced in every operation request
              {
                // relational index metadata
                hasIdx = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue, idxInfoV);
                // Operations with other tags still load index info but get nothing attached.
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexInfo(idxInfoV);
                }
                zIndexLoaded = true;
              }
              // transform path
              if (hasIdx)
              {
                String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
                logger.finest("expandedPath *********************************************** : " + expandedPath);
                // Index 0 is the index info list that loadXtIdxInfo appends first; index 1 holds
                // the index type info. This holds only because idxInfoV starts empty and is filled
                // once.
                ArrayList zlst = (ArrayList) (idxInfoV.get(0));
                printArray(zlst);
                // The join flag is only ever set to true here. One matching path is enough, and
                // later non-matching paths do not clear it.
                if (isIn(zlst, expandedPath))
                {
                  if (operationTag.equals(CSWConstants.QUERY_TAG))
                  {
                    Query query = (Query) operation;
                    query.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.UPDATE_TAG))
                  {
                    UpdateRequest update = (UpdateRequest) operation;
                    update.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.DELETE_TAG))
                  {
                    DeleteRequest delete = (DeleteRequest) operation;
                    delete.setIndexViewJoin(true);
                  }
                }
              }
            } // end if (recordTypeNodeValue != null)
            else
            {
              propXTNDName = prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName;
              if (!zIndexLoaded)
              {
                // relational index metadata
                hasIdx = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName, idxInfoV);
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexInfo(idxInfoV);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexInfo(idxInfoV);
                }
                zIndexLoaded = true;
              }
              // transform path
              if (hasIdx)
              {
                String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
                logger.finest("expandedPath *********************************************** : " + expandedPath);
                ArrayList zlst = (ArrayList) (idxInfoV.get(0));
                printArray(zlst);
                if (isIn(zlst, expandedPath))
                {
                  if (operationTag.equals(CSWConstants.QUERY_TAG))
                  {
                    Query query = (Query) operation;
                    query.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.UPDATE_TAG))
                  {
                    UpdateRequest update = (UpdateRequest) operation;
                    update.setIndexViewJoin(true);
                  }
                  if (operationTag.equals(CSWConstants.DELETE_TAG))
                  {
                    DeleteRequest delete = (DeleteRequest) operation;
                    delete.setIndexViewJoin(true);
                  }
                }
              }
            }

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), propXTNDName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, propXTNDName);
              }
            }
            // spatial collection processing ends here
          } // end for (int i = 0; i < propertyNames.getLength(); i++)
        } // end if (propertyNames != null)
        // Ends the first mode; the code below runs only when a requested property name is given.
        return;
      }
      if (requestedPropertyName != null)
      {
        requestedPrpNamespaceURL = getNsUrlSegment(requestedPropertyName);
        requestedPrpName = getNameSegment(requestedPropertyName);
      }
      XMLElement ownerDoc = (XMLElement) operationNode.getOwnerDocument().getDocumentElement();
      XMLElement refElem = (XMLElement) (new XMLDocument()).createElement("ogcNSResolve");
      refElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
      NodeList propertyNames = ownerDoc.selectNodes("//ogc:Filter//ogc:PropertyName/text()", refElem);
      // now transform all OGC 'PropertyName' elements
      if (propertyNames != null)
      {
        // Relational Index
        boolean hasIndex = false;
        boolean zIndexLoaded = false;
        ArrayList idxInfoV = new ArrayList();
        for (int i = 0; i < propertyNames.getLength(); i++)
        {
          Node propertyNameNode = propertyNames.item(i);
          if (propertyNameNode.getNodeValue() != null)
            propertyNameNode.setNodeValue((propertyNameNode.getNodeValue()).trim());
          // Create the prefix of the NS, if available, eg: "xmlns:ogc" hence prefix = "ogc:"
          String prefix = CSWProcessor.resolveNSContentValue(request.getScopedNSList(), propertyNameNode.getParentNode(), requestedPrpNamespaceURL);
          if (prefix != null)
          {
            prefix = prefix.substring("xmlns:".length()) + ":";
          }
          else
          // Add contextual NS alias to prefix.
          {
            // Fallback when the scoped lookup finds nothing. Entries are {declaration name, URL},
            // and the indexOf check skips a default "xmlns" declaration, which has no alias. There
            // is no break, so the last matching entry wins; for example "xmlns:rim" gives "rim:".
            for (int ii = 0; ii < nsList.size(); ii++)
            {
              String[] temp = (String[]) nsList.get(ii);
              if ((temp[1].equals(requestedPrpNamespaceURL)) && (temp[0].indexOf(":") > 0))
              {
                prefix = (temp[0].substring(temp[0].indexOf(":") + 1)) + ":";
              }
            }
          }
          // get value
          String prpNodeValue = propertyNameNode.getNodeValue();
          String prpNodeNS = CSWProcessor.getFirstElemNsAlias(prpNodeValue);
          String prpNodeNSUrl = CSWConstants.NULL;
          if (prpNodeNS != null)
            prpNodeNSUrl = CSWProcessor.resolveNSValue(request.getScopedNSList(), propertyNameNode.getParentNode(), "xmlns:" + prpNodeNS);
          String prpNodeName = CSWProcessor.getFirstElemName(prpNodeValue);
          // record type mapped to the top-level element, if any
          String recordTypeNodeValue = (String) recordTypeNames.get(prpNodeNSUrl + CacheConstants.NS_SEP + prpNodeName);
          String propXTNDName = null; // qualified record type key used for the spatial collection lookup
          // Unlike the branches below, this one loads index info before the spatial step. It also
          // passes propXTNDName rather than requestedPropertyName to the spatial lookup.
          if (recordTypeNodeValue != null)
          {
            String recordTypeValue = prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue;
            propXTNDName = recordTypeValue;
            propertyNameNode.setNodeValue(CSWProcessor.replaceFirstElem(prpNodeValue, recordTypeNodeValue));
            if (!zIndexLoaded)
            // assumes only one source/mapped RecordType is referenced in every operation request
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), prpNodeNSUrl + CacheConstants.NS_SEP + recordTypeNodeValue, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), propXTNDName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, propXTNDName);
              }
            }
            // spatial collection processing ends here
          }
          else // no record-type defined for top-level element name
          if (prefix != null)
          {
            // hasTypePrefix prevents prefixing twice. With prefix "csw:" and type "Record",
            // "title" becomes "/csw:Record/title".
            if (!CSWProcessor.hasTypePrefix(propertyNameNode.getNodeValue(), prefix + requestedPrpName, requestedPrpNamespaceURL, requestedPrpName, request.getScopedNSList(), propertyNameNode.getParentNode()))
              propertyNameNode.setNodeValue("/" + prefix + requestedPrpName + "/" + propertyNameNode.getNodeValue());

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), requestedPropertyName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, requestedPropertyName);
              }
            }
            // spatial collection processing ends here

            if (!zIndexLoaded)
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), requestedPrpNamespaceURL + CacheConstants.NS_SEP + requestedPrpName, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
          }
          else if ((requestedPrpNamespaceURL == null) || (requestedPrpNamespaceURL.equals(CSWConstants.NULL))) // no default NS declared and top-level element name is un_prefixed
          {
            if (!CSWProcessor.hasTypePrefix(propertyNameNode.getNodeValue(), requestedPrpName))
              propertyNameNode.setNodeValue("/" + requestedPrpName + "/" + propertyNameNode.getNodeValue());

            // spatial collection processing
            if (isSpatialProperty(propertyNameNode))
            {
              boolean isMulti = isSpatialCollectionProperty(propertyNameNode, request.getCSWCacheManager(), nsList, request.getScopedNSList(), requestedPropertyName);
              if (isMulti)
              {
                CSWProcessor.processSpatialCollectionProperty(propertyNameNode, request, operationTag, operation, nsList, requestedPropertyName);
              }
            }
            // spatial collection processing ends here
            if (!zIndexLoaded)
            {
              // relational index metadata
              hasIndex = loadXtIdxInfo(request.getCSWCacheManager(), requestedPrpNamespaceURL + CacheConstants.NS_SEP + requestedPrpName, idxInfoV);
              if (operationTag.equals(CSWConstants.QUERY_TAG))
              {
                Query query = (Query) operation;
                query.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.UPDATE_TAG))
              {
                UpdateRequest update = (UpdateRequest) operation;
                update.setIndexInfo(idxInfoV);
              }
              if (operationTag.equals(CSWConstants.DELETE_TAG))
              {
                DeleteRequest delete = (DeleteRequest) operation;
                delete.setIndexInfo(idxInfoV);
              }
              zIndexLoaded = true;
            }
            if (hasIndex)
            {
              String expandedPath = CSWProcessor.expandNSPath(propertyNameNode.getNodeValue(), "", request.getNSList(), request.getScopedNSList(), propertyNameNode.getParentNode());
              logger.finest("expandedPath *********************************************** : " + expandedPath);
              ArrayList zlst = (ArrayList) (idxInfoV.get(0));
              printArray(zlst);
              if (isIn(zlst, expandedPath))
              {
                if (operationTag.equals(CSWConstants.QUERY_TAG))
                {
                  Query query = (Query) operation;
                  query.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.UPDATE_TAG))
                {
                  UpdateRequest update = (UpdateRequest) operation;
                  update.setIndexViewJoin(true);
                }
                if (operationTag.equals(CSWConstants.DELETE_TAG))
                {
                  DeleteRequest delete = (DeleteRequest) operation;
                  delete.setIndexViewJoin(true);
                }
              }
            }
          } // end if / else
        } // end for (int i = 0; i < propertyNames.getLength(); i++)
      } // end if (propertyNames != null)
    }
    catch (XSLException xe)
    {
      // An XPath evaluation failure is reported as CSW-1012 with no further detail.
      throwCSWException(request, "CSW-1012", null);
    }
  } // end transformFilterProperties

  // appends the record type's index info at idxInf[0] and its index type info at idxInf[1]
  static boolean loadXtIdxInfo(CSWCacheManager cswCacheManager, String key, ArrayList idxInf)
  {
    // The lock is taken before try, so the finally unlocks only after a successful lock. All three
    // reads happen under one hold of the metadata reader lock, and the lock is released even if a
    // read throws.
    cswCacheManager.readerMDLock();
    int idxPosition = 0;
    boolean hasIdx = false;
    try
    {
      logger.finest("loadXtIdxInfo INVOKED");
      hasIdx = cswCacheManager.getRecordTypeIsIndexCreated(key);
      idxInf.add(copyList(cswCacheManager.getRecordTypeIndexInfo(key)));
      idxInf.add(copyList(cswCacheManager.getRecordTypeIndexTypeInfo(key)));
    }
    finally
    {
      cswCacheManager.readerMDUnLock();
    }
    return hasIdx;
  }

  // normalize all elements in path using only generated ns aliases elmnsN
  public static void normalizeElementNames(ArrayList zlst, Hashtable hns, ArrayList sv)
  {
    // The counter starts at 0 on every call, whatever hns already holds.
    int count = 0;
    for (int i = 0; i < zlst.size(); i++)
    {
      String xpath = (String) zlst.get(i);
      WSStringTokenizer zx = new WSStringTokenizer(xpath, CacheConstants.SPATIALPATHELEMSEP);
      String szx = "";
      while (zx.hasMoreTokens())
      {
        String yx = szx + "/";
        String ez = (String) zx.nextToken();
        String nsURL = CSWProcessor.getNsUrlSegment(ez);
        String elemName = CSWProcessor.getNameSegment(ez);
        if (hns.get(nsURL) == null)
        {
          hns.put(nsURL, "elmns" + (count));
          szx = yx + "elmns" + (count) + ":" + elemName;
          count++;
        }
        else
        szx = yx + (String) (hns.get(nsURL)) + ":" + elemName;
      }
      sv.add(szx);
    }
  }

  /**
   * Requires an XMLDocument; the cast fails on any other Document implementation. If printing
   * fails, the error is logged and null is returned. Bytes are decoded with the platform default
   * charset.
   */
  public static String convertXMLToString(Document doc)
  {
    try
    {
      XMLDocument xmlDoc = (XMLDocument) doc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      xmlDoc.print(baos);
      baos.close();
      return baos.toString();
    }
    catch (IOException ex)
    {
      logger.fatal(ex);
    }
    return null;
  }

  /**
   * True only for an element named PropertyName in the OGC namespace. Nodes lacking a namespace
   * URI or local name, such as those built without namespace support, never match.
   */
  public static boolean isPropertyNode(Node node)
  {
    if (node == null)
      return false;
    if (node.getNamespaceURI() == null)
      return false;
    if (node.getLocalName() == null)
      return false;
    logger.finest("**********************" + node.getLocalName());
    if ((node.getNamespaceURI()).equals(CacheConstants.OGC_URL) && (node.getLocalName()).equals(CacheConstants.PROPERTYNAME_TAG))
      return true;
    return false;
  }

  public static boolean isLiteralNode(Node node)
  {
    if (node == null)
      return false;
    if (node.getNamespaceURI() == null)
      return false;
    if (node.getLocalName() == null)
      return false;
    if ((node.getNamespaceURI()).equals(CacheConstants.OGC_URL) && (node.getLocalName()).equals(CacheConstants.LITERAL_TAG))
      return true;
    return false;
  }

  // rv is passed through to getPropertyNodeExprType
  public static int findType(Node node, ArrayList nsList, Hashtable scopedNSes, String requestedPrpValue, CSWCacheManager cswCacheManager, boolean doTypeChecking, ArrayList rv) throws CSWException
  {
    // Operator names are matched against trimNS's result, not against a namespace URI.
    String nodeName = trimNS(node.getNodeName());
    int exprType = CacheConstants.ET_STRING;
    if (nodeName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
    {
      NodeList children = node.getChildNodes();
      Node child1 = null;
      Node child2 = null;
      Node child3 = null;
      int loopCount = 0;
      // Whitespace nodes are skipped. The first operand is used as is, but for the second and
      // third only their first non-whitespace child is kept, which is the content of the boundary
      // elements. Children after the third are ignored.
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = (Node) children.item(i);
        if (!isNotWSNode(child))
          continue;
        if ((++loopCount) == 1)
          child1 = child;
        else if (loopCount == 2)
          child2 = getFirstNonWSChildNode(child);
        if (loopCount == 3)
          child3 = getFirstNonWSChildNode(child);
      }
      if ((isArithmeticNode(child1)) || (isArithmeticNode(child2)) || (isArithmeticNode(child3)))
        return CacheConstants.ET_NUMBER; // arithmetic node
      // do single property first
      if (isPropertyNode(child1))
        exprType = getPropertyNodeExprType(child1, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      // Reset so that a result at or below ET_STRING from one operand does not carry into the next
      // check.
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child2))
        exprType = getPropertyNodeExprType(child2, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child3))
        exprType = getPropertyNodeExprType(child3, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isLiteralNode(child1) && isLiteralNode(child2) && isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_ALLLITERAL; // literal only
      if (isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_LBLITERAL; // lb literal only
      if (isLiteralNode(child1) && isLiteralNode(child3))
        return CacheConstants.ET_UBLITERAL; // ub literal only
    }
    else if ((nodeName.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) || (nodeName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)))
    {
      NodeList children = node.getChildNodes();
      Node child1 = null;
      Node child2 = null;
      int loopCount = 0;
      // Only the first two non-whitespace children count, and both are examined as they are,
      // without descending.
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = (Node) children.item(i);
        if (!isNotWSNode(child))
          continue;
        if ((++loopCount) == 1)
          child1 = child;
        else if (loopCount == 2)
          child2 = child;
      }
      if ((isArithmeticNode(child1)) || (isArithmeticNode(child2)))
        return CacheConstants.ET_NUMBER; // arithmetic node
      // do single property first
      if (isPropertyNode(child1))
        exprType = getPropertyNodeExprType(child1, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      if (isPropertyNode(child2))
        exprType = getPropertyNodeExprType(child2, nsList, scopedNSes, requestedPrpValue, cswCacheManager, doTypeChecking, rv);
      if (exprType > CacheConstants.ET_STRING)
        return exprType;
      exprType = CacheConstants.ET_STRING;
      // Both operands are literals, so there is no property type to take.
      if (isLiteralNode(child1) && isLiteralNode(child2))
        return CacheConstants.ET_ALLLITERAL; // literal only
    }
    return exprType;
  }

} // end CSWProcessor
