package oracle.spatial.csw;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that turn OGC filter elements into SQL where-clause fragments and map property
 * paths onto namespace-expanded keys and spatial column aliases.
 */
public class CSWProcessor {

  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

  static String generateExprWhereClause(Node elem, ArrayList namespaceDefnList, 
                                        String parserType, 
                                        ArrayList bindVariables) throws CSWException {
    getOGCAlias(namespaceDefnList);
    // Each arithmetic operator uses its first two non-whitespace children as operands and ignores
    // any others. The result is parenthesised so that nesting keeps its grouping; for example,
    // Add(Mul(a, x), y) gives ( ( /a * X ) + Y ), where X and Y are the literal fragments. Every
    // element that reaches this method must carry a namespace URI, because a null URI makes equals
    // throw.
    if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
        elem.getLocalName().equals(CacheConstants.ADD_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, 
                                             bindVariables) + " + " + 
      generateExprWhereClause(literalNode, namespaceDefnList, parserType, 
                              bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.SUB_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " - " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.DIV_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " / " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.MUL_TAG)) {
      NodeList children = elem.getChildNodes();
      Node propertyNode = null;
      Node literalNode = null;
      int count = 0;
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (CSWProcessor.isNotWSNode(child)) {
          count++;
          if (count == 1) {
            propertyNode = child;
          } else if (count == 2) {
            literalNode = child;
          }
        }
      }
      return " ( " + generateExprWhereClause(propertyNode, namespaceDefnList, 
                                             parserType, bindVariables) + 
      " * " + generateExprWhereClause(literalNode, namespaceDefnList, 
                                      parserType, bindVariables) + " ) ";
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
      //UnSupported
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
      String propertyName = getFirstNonWSChildNode(elem).getNodeValue();
      // Single quotes are doubled because the path ends up inside a quoted SQL string; for
      // example, a'b becomes /a''b.
      return "/" + propertyName.replaceAll("'", "''");
    } else if (elem.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
               elem.getLocalName().equals(CacheConstants.LITERAL_TAG)) {

      int count = 0;
      // The value is trimmed before the numeric test, so " 5 " counts as a number. The element
      // needs a non-whitespace child: with none, getFirstNonWSChildNode returns null and
      // getNodeValue throws NullPointerException.
      String literal = getFirstNonWSChildNode(elem).getNodeValue().trim();

      // numeric literals are bound with a matching SQL type, anything else as a string
      if (isNumeric(literal)) {
          CacheItem cacheItem =  null;
          // The order of these checks decides which SQL type a numeric literal is bound with. A
          // value such as 42 passes several of them and takes the first branch that accepts it.
          if( isFloat(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Float(literal));
            cacheItem.setType(java.sql.Types.FLOAT);                    
            bindVariables.add(cacheItem);
            // This fragment is meant to sit inside a single-quoted SQL string: it closes the
            // quote, concatenates bind :1 and reopens the quote. Every literal uses the same
            // placeholder name. Each call appends one entry to bindVariables, so the entries
            // follow the order in which literals are visited, left operand before right.
            return " '||:1||' ";
          }else if( isDouble(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Double(literal));
            cacheItem.setType(java.sql.Types.DOUBLE);                   
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else if( isLong(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new BigDecimal(literal));
            cacheItem.setType(java.sql.Types.REAL);
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else if( isInt(literal) ){
            cacheItem = new CacheItem();
            cacheItem.setContent(new Integer(literal));
            cacheItem.setType(java.sql.Types.INTEGER);                  
            bindVariables.add(cacheItem);
            return " '||:1||' ";
          }else{
            return "";
          }
      } else {
        CacheItem cacheItem = new CacheItem();
        cacheItem.setContent(literal);
        cacheItem.setType(java.sql.Types.VARCHAR);
        bindVariables.add(cacheItem);
        // Same splice as the numeric case, wrapped in double quotes. The literal text is only ever
        // bound, never written into the fragment.
        return " \"'||:1||'\" ";
      }
    }
    // Function elements, and any element not handled above, yield an empty fragment and add no
    // bind variable.
    return "";
  }

  /**
   * Null or out-of-range input returns false; for example, 2147483648 is not an int, although
   * isLong accepts it.
   */
  public static boolean isInt(String value) {
    boolean isInt = false;
    try {
      Integer.parseInt(value);
      isInt = true;
    } catch (NumberFormatException e) {
    }
    return isInt;
  }

  /**
   * Only NumberFormatException is caught, so null input throws NullPointerException here and in
   * isFloat.
   */
  public static boolean isDouble(String value) {
    boolean isDouble = false;
    try {
      Double.parseDouble(value);
      isDouble = true;
    } catch (NumberFormatException e) {
    }
    return isDouble;
  }

  public static boolean isFloat(String value) {
    boolean isFloat = false;
    try {
      Float.parseFloat(value);
      isFloat = true;
    } catch (NumberFormatException e) {
    }
    return isFloat;
  }

  /**
   * Null or out-of-range input returns false rather than throwing.
   */
  public static boolean isLong(String value) {
    boolean isLong = false;
    try {
        Long.parseLong(value);
        isLong = true;
    } catch (NumberFormatException e) {
    }
    return isLong;
  }

  /**
   * This follows Java number syntax, so strings such as NaN, Infinity, 1e3 or 2.5f count as
   * numeric. A null value passes isInt as false, but isDouble then throws NullPointerException.
   */
  public static boolean isNumeric(String value) {
    if( isInt(value) || isDouble(value) || isFloat(value) || isLong(value) ){
        return true;
    } else{
        return false;
    }
  }

  /**
   * Only all-lower-case or all-upper-case spellings match, so Varchar2 returns false. Null input
   * throws NullPointerException.
   */
  static boolean isDBTypeChar(String dbUserDefType) {
    if (dbUserDefType.equals("varchar2") || 
        dbUserDefType.equals("VARCHAR2") || 
        dbUserDefType.equals("char") || dbUserDefType.equals("CHAR") || 
        dbUserDefType.equals("nvarchar2") || 
        dbUserDefType.equals("NVARCHAR2")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only all-lower-case or all-upper-case spellings match; Number returns false.
   */
  static boolean isDBTypeNumber(String dbUserDefType) {
    if (dbUserDefType.equals("number") || dbUserDefType.equals("NUMBER") || 
        dbUserDefType.equals("integer") || dbUserDefType.equals("INTEGER")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * This is a case-sensitive exact match, and so are the integer and double checks below.
   */
  static boolean isXMLTypeString(String xmlUserDefType) {
    if (xmlUserDefType.equals("string")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isXMLTypeInteger(String xmlUserDefType) {
    if (xmlUserDefType.equals("integer")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isXMLTypeDouble(String xmlUserDefType) {
    if (xmlUserDefType.equals("double")) {
      return true;
    } else {
      return false;
    }
  }

  static boolean isAttribute(String columnName) {
    if (columnName == null) {
      return false;
    }
    if (columnName.indexOf("@") == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true for names without a dot, or for names containing .SDO_GEOMETRY in any case, such
   * as geom.sdo_geometry. A name like a.b gives false. Null input throws NullPointerException.
   */
  static boolean isSimple(String columnName) {
    if (columnName.indexOf(".") < 0 || 
        columnName.toUpperCase().indexOf(".SDO_GEOMETRY") >= 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An unprefixed token takes defaultNS. A prefixed token is resolved through resolveNSValue with
   * the key xmlns:<prefix>, and the method returns null when that lookup yields nothing.
   */
  static String getExpandedName(String token, ArrayList namespaceDefnList, 
                                String defaultNS, Hashtable xmlnsAttrHash, 
                                Node node) {
    if (token.indexOf(":") < 0) {
      return defaultNS + CacheConstants.NS_SEP + token;
    } else {
      String nsPrefix = token.substring(0, token.indexOf(":"));
      String qualifiedName = trimNS(token);
      String nsValue = CSWProcessor.resolveNSValue(xmlnsAttrHash, node, "xmlns:" + nsPrefix);
      if (nsValue != null) {
        return nsValue + CacheConstants.NS_SEP + qualifiedName;
      }else {
        return null;
      }
    }
  }

  /**
   * The first segment either equals the name part of correctNs and is replaced by correctNs, or is
   * expanded and appended straight after correctNs with no separator. Later segments are expanded
   * and joined with /. StringTokenizer drops empty segments, so leading or doubled slashes have no
   * effect, and an empty path gives an empty key. A null expansion is appended as the text null.
   */
  static String normalizePath(ArrayList namespaceDefnList, String inputXpath, 
                              String correctNs, Hashtable xmlnsAttrHash, 
                              Node node) {
    String nameSegment = CSWProcessor.getNameSegment(correctNs);
    String correctPath = CSWProcessor.getNsUrlSegment(correctNs);
    StringTokenizer inputXPathTokens = new StringTokenizer(inputXpath, "/");
    String normalizedHashKey = "";
    boolean rootToken = true;
    while (inputXPathTokens.hasMoreTokens()) {
      String token = inputXPathTokens.nextToken(); // e.g. node1:node2 or node2
      String trimmedToken = trimNS(token);
      if (rootToken) {
        rootToken = false;
        if (!trimmedToken.equals(nameSegment)) {
          normalizedHashKey += correctNs + 
            getExpandedName(token, namespaceDefnList, correctPath, 
                            xmlnsAttrHash, node);
        } else {
          normalizedHashKey += correctNs;
        }
      } else {
        normalizedHashKey += "/" + getExpandedName(token, namespaceDefnList, 
                                                   correctPath, xmlnsAttrHash, 
                                                   node);
      }
    }
    return normalizedHashKey;
  }

  /**
   * Only exact string equality with schemaKey counts as a match. The path is expanded with an
   * empty default namespace.
   */
  static boolean matchPath(ArrayList namespaceDefnList, String inputXpath, 
                           String correctNs, String schemaKey, 
                           Hashtable xmlnsAttrHash, Node node) {
    String expandedPath = 
      CSWProcessor.expandNSPath(inputXpath, "", 
                                populateNameSpaceDefnList(namespaceDefnList), 
                                xmlnsAttrHash, node);
    if (expandedPath.equals(schemaKey)) {
      return true;
    }
    return false;
  }

  /**
   * Every segment is prefixed with defaultNs and NS_SEP. With defaultNs D, a/b becomes
   * /D+NS_SEP+a/D+NS_SEP+b. A prefix already present in a segment is kept as part of the name.
   */
  static String getFullSpatialPath(String userInput, String defaultNs, 
                                   Hashtable xmlnsAttrHash, Node node) {
    String correctPath = "";
    if (userInput.indexOf("/") < 0) {
      correctPath += ("/" + defaultNs + CacheConstants.NS_SEP + userInput);
      return correctPath;
    }
    StringTokenizer pathTokens = new StringTokenizer(userInput, "/");
    while (pathTokens.hasMoreTokens()) {
      String token = pathTokens.nextToken();
      correctPath += ("/" + defaultNs + CacheConstants.NS_SEP + token);
    }
    return correctPath;
  }

  /**
   * Each outer entry l of the record type's spatial info lists the schema paths that map to column
   * SPATIALCOL<l>. The first matching path wins, and t.SPATIALCOL0 is returned when none match.
   */
  static String generateColumnAlias(ArrayList namespaceDefnList, 
                                    String recordType, 
                                    String propertyNamePath, 
                                    Hashtable xmlnsAttrHash, Node node, 
                                    CSWRequest cswRequest) {
    String normalizedNode = null;
    StringTokenizer pathTokens = new StringTokenizer(propertyNamePath, "/");
    logger.finest("propertyNamePath : "+propertyNamePath);
    StringBuffer columnAlias = new StringBuffer("t");
    int i = 1;
    String k = null;
    String recTypeResultEltNames = null;
    Node recordTypeNode = null;
    Node schemaKeyValue = null;
    Node schemaKeyEltVersion = null;
    Node propertyIsEqualTo = null;
    Node expression = null;
    Node literal = null;
    Node literalType = null;

    ArrayList columnInfo = null;
    Node propertyName = null;
    ArrayList spatialColnLocn = null;
    populateNameSpaceDefnList(namespaceDefnList);
    String columnBasePathElt = "";
    int debug = 0;
    String columnBasePath = "";
    String keyInCache = null;
    ArrayList propertyColNameTemplates = null;
    int idx = -1;
    String columnBasePathMinusIdx = "";
    ArrayList recordTypeSpatialColnLocations = 
      cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(recordType);
    // Check if propertyNamePath matches any of the path in recordTypeSpatialColnLocations
    for (int l = 0; l < recordTypeSpatialColnLocations.size(); l++) {
      ArrayList recordTypeSpatialColnLocnArrList = 
        (ArrayList)recordTypeSpatialColnLocations.get(l);
      for (int m = 0; m < recordTypeSpatialColnLocnArrList.size(); m++) {
        columnBasePath = propertyNamePath;
        columnBasePathElt = "";
        idx = -1;
        // a trailing [n] selects the n-th (1-based) spatial column
        if (columnBasePath.indexOf("]") == 
            (propertyNamePath.length() - 1)) {
          columnBasePath = 
              propertyNamePath.substring(0, propertyNamePath.lastIndexOf("["));
          columnBasePathElt = 
              propertyNamePath.substring(propertyNamePath.lastIndexOf("[") + 
                                         1, propertyNamePath.lastIndexOf("]"));
          idx = (new Integer(columnBasePathElt)).intValue() - 1;
        }
        if (matchPath(namespaceDefnList, columnBasePath, recordType, 
                      (String)recordTypeSpatialColnLocnArrList.get(m), 
                      xmlnsAttrHash, node)) {
          if (idx == -1) {
            return "t.SPATIALCOL" + l;
          } else {
            // The bracket index is an offset from the matched entry; for example, a match at l = 1
            // for a/b[3] returns t.SPATIALCOL3 (1 + 2).
            return "t.SPATIALCOL" + (l + idx);
          }
        }
      }
    }
    return "t.SPATIALCOL0";
  }
  
  /**
   * Returns null when the element has no children or only whitespace children.
   */
  static Node getFirstNonWSChildNode(Node elem) {
    NodeList children = elem.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (CSWProcessor.isNotWSNode(child)) {
        return child;
      }
    }
    return null;
  }
  
  /**
   * With checkOnlySelf, the element itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first And, Or or Not among them is returned. Returns null when
   * nothing matches.
   */
  static Node getLogicOpNode(Node elem, ArrayList namespaceDefnList, 
                             boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    NodeList children = elem.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = elem;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }

  /**
   * With checkOnlySelf, the element itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first spatial operator among them is returned. Returns null
   * when nothing matches.
   */
  static Node getSpatialOpNode(Node elem, ArrayList namespaceDefnList, 
                               boolean checkOnlySelf) {
    NodeList children = elem.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = elem;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.BBOX_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.BEYOND_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.CONTAINS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.CROSSES_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.DWITHIN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.DISJOINT_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.EQUALS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.TOUCHES_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.WITHIN_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.BBOX_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.BEYOND_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.CONTAINS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.CROSSES_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.DWITHIN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.DISJOINT_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.EQUALS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.TOUCHES_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.WITHIN_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }
  
  /**
   * With checkOnlySelf, the node itself is tested. Otherwise only its first two non-whitespace
   * children are examined, and the first comparison operator among them is returned. Returns null
   * when nothing matches.
   */
  static Node getComparisonOpNode(Node node, ArrayList namespaceDefnList, 
                                  boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    NodeList children = node.getChildNodes();
    int count = 0;
    if (checkOnlySelf) {
      Node curNode = node;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
        return curNode;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
        return curNode;
      }
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
              curNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
            return curNode;
          } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                     curNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
            return curNode;
          }
        } // non WS node
        if (count > 1) {
          break;
        }
      } // for i
    } // else
    return null;
  }

  /**
   * In self mode, returns true when the node is And, Or or Not. In child mode, returns true only
   * when the node has at most one non-whitespace child and that child is a logical operator. A
   * node with no such children also gives true, and a second non-whitespace child always gives
   * false.
   */
  static boolean islogicalOps(Node node, ArrayList namespaceDefnList, 
                                  boolean checkOnlySelf) {
    getOGCAlias(namespaceDefnList);
    int count = 0;
    NodeList children = node.getChildNodes();
    if (checkOnlySelf) {
      Node curNode = node;
      if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
          curNode.getLocalName().equals(CacheConstants.AND_TAG)) {
        return true;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) {
        return true;
      } else if (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
        return true;
      }
      return false;
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node curNode = children.item(i);
        if (CSWProcessor.isNotWSNode(curNode)) {
          count++;
          if (!((curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.AND_TAG)) || 
                (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.OR_TAG)) || 
                (curNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                 curNode.getLocalName().equals(CacheConstants.NOT_TAG)))) {
            return false;
          }
        } // non WS node
        if (count > 1) {
          return false;
        }
      } // for i
    } // else
    return true;
  }
}
