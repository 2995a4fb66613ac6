package oracle.spatial.csw;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateUtil;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CSWProcessor {

  static Logger logger = Logger.getLogger(CSWProcessor.class.getName());

  /**
   * Doubles single quotes so the text can sit inside a SQL string literal; for example, O'Brien
   * becomes O''Brien. A null input returns null.
   */
  private static String escapeSqlLiteral(String s) {
    return (s == null) ? null : s.replace("'", "''");
  }

  /**
   * If the 'column' string passed in is an element of one of the inner lists (holding more than one element) of the 'spatial array list', then return the index/location of that inner list in the spatial array. 
   * @param list : A list of a list
   * @param column : String
   * @return the index of the matching inner list, or -1 if there is none
   */
  static int isSpatialColChoice(ArrayList list, String column) {
    for (int i = 0; i < list.size(); i++) {
      ArrayList tmp = (ArrayList) list.get(i);
      // Inner lists with a single element are skipped, so a column found only in such a list
      // yields -1. A null column never matches.
      if (tmp.size() > 1) {
        for (int j = 0; j < tmp.size(); j++) {
          String s = (String) tmp.get(j);
          if (column != null && column.equals(s)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  
  /**
   * Collects the alias-based path and its namespace declarations for every path in the
   * list at 'arrayListpos' that starts with, but is not equal to, 'element'.
   */
  static ArrayList spatialChoicePathSuperSet(ArrayList list, String element, int arrayListpos) {
    ArrayList ret = new ArrayList();
    ArrayList tmp = ((ArrayList) list.get(arrayListpos));
    for (int i = 0; i < tmp.size(); i++) {
      String s = (String) tmp.get(i);
      // A prefix test; an exact match is excluded.
      if (s.indexOf(element) == 0 && !s.equals(element)) {
        ArrayList queryList = getAliasBasedPath(s);
        String x = (String) queryList.get(0);
        // Results come in pairs, path then declarations, so the list size is twice the number of
        // matching paths.
        ret.add(x);
        String y = (String) queryList.get(1);
        ret.add(y);
      }
    }
    return ret;
  }

  /**
   * Returns a two-element list: the alias-based path at index 0 and its xmlns declarations at
   * index 1. Each distinct namespace gets an alias ns0, ns1, ... in first-seen order and reuses it
   * later. For example, steps (u1,a),(u1,b) give "//ns0:a/ns0:b" with " xmlns:ns0="u1" ".
   */
  static ArrayList getAliasBasedPath(String element) {
    Hashtable aliasBasedPathMap = new Hashtable();
    int aliasCount = 0;

    WSStringTokenizer st = new WSStringTokenizer(element, CacheConstants.SPATIALPATHELEMSEP);
    
    String query2 = "/";
    String aliasDecl = "";
    ArrayList queryList2 = new ArrayList();
    
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      WSStringTokenizer st1 = new WSStringTokenizer(s, CacheConstants.NS_SEP);
      if (st1.hasMoreTokens()) {
        String x = st1.nextToken();
        String y = st1.nextToken();
        String elementAlias = (String) aliasBasedPathMap.get(x);
        if (elementAlias == null) {
          elementAlias = "ns" + aliasCount++;
          aliasBasedPathMap.put(x, elementAlias);
          aliasDecl += " xmlns:" + elementAlias + "=\"" + x + "\" ";
        }
        query2 += "/" + elementAlias + ":" + y;
      } else {
        query2 += "/" + s;
      }
    }
    // When no step carries a namespace, the declaration slot holds the text "null" instead of an
    // empty string.
    if ((aliasDecl == null) || aliasDecl.equals("")) {
      aliasDecl = "null";
    }
    queryList2.add(query2);
    queryList2.add(aliasDecl);
    return queryList2;
  }
  
  /**
   * Recursively turns an OGC arithmetic expression into a SQL fragment. Add, Sub, Div and Mul use
   * their first two non-whitespace children as operands and ignore any further children. Each
   * result is wrapped in parentheses, so nesting follows the XML tree and not SQL precedence. For
   * example, Mul(Add(a,b),c) gives " (  ( a + b )  * c ) ".
   */
  static String generateArithmeticExprWhereClause(Node node, ArrayList ogcAliasList, String ogcNSDecl, ArrayList bindParamList, Hashtable filterNamespacePrefixMapping) throws CSWException {
    getOGCAlias(ogcAliasList);
    if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.ADD_TAG)) {
      NodeList nl_add = node.getChildNodes();
      int count = 0;
      Node leftNode = null;
      Node rightNode = null;
      for (int ii_add = 0; ii_add < nl_add.getLength(); ii_add++) {
        Node n_add = nl_add.item(ii_add);
        if (isNotWSNode(n_add)) {
          count++;
          if (count == 1) {
            leftNode = n_add;
          } else {
            if (count == 2) {
              rightNode = n_add;
            }
          }
        }
      }
      // Concatenation is evaluated left to right, so the left operand adds its bind parameters
      // before the right one. This keeps the order of " ? " placeholders in the SQL the same as
      // the order of entries in bindParamList.
      return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " + " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
    } else {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.SUB_TAG)) {
        NodeList nl_sub = node.getChildNodes();
        int count = 0;
        Node leftNode = null;
        Node rightNode = null;
        for (int ii_sub = 0; ii_sub < nl_sub.getLength(); ii_sub++) {
          Node n_sub = nl_sub.item(ii_sub);
          if (isNotWSNode(n_sub)) {
            count++;
            if (count == 1) {
              leftNode = n_sub;
            } else {
              if (count == 2) {
                rightNode = n_sub;
              }
            }
          }
        }
        return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " - " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
      } else {
        if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.DIV_TAG)) {
          NodeList nl_div = node.getChildNodes();
          int count = 0;
          Node leftNode = null;
          Node rightNode = null;
          for (int ii_div = 0; ii_div < nl_div.getLength(); ii_div++) {
            Node n_div = (Node) nl_div.item(ii_div);
            if (isNotWSNode(n_div)) {
              count++;
              if (count == 1) {
                leftNode = n_div;
              } else {
                if (count == 2) {
                  rightNode = n_div;
                }
              }
            }
          }
          return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " / " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
        } else {
          if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.MUL_TAG)) {
            NodeList nl_mul = node.getChildNodes();
            int count = 0;
            Node leftNode = null;
            Node rightNode = null;
            for (int ii_mul = 0; ii_mul < nl_mul.getLength(); ii_mul++) {
              Node n_mul = (Node) nl_mul.item(ii_mul);
              if (isNotWSNode(n_mul)) {
                count++;
                if (count == 1) {
                  leftNode = n_mul;
                } else {
                  if (count == 2) {
                    rightNode = n_mul;
                  }
                }
              }
            }
            return " ( " + generateArithmeticExprWhereClause(leftNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " * " + generateArithmeticExprWhereClause(rightNode, ogcAliasList, ogcNSDecl, bindParamList, filterNamespacePrefixMapping) + " ) ";
          } else {
            if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
              // Functions are not translated; an empty expression is returned
            } else {
              if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
                Node first = getFirstNonWSChildNode(node);
                String val = first.getNodeValue();
                // The property path becomes a text() extract on the data column of alias t,
                // converted with getNumberVal so that comparisons are numeric. Single quotes in
                // the path are doubled, and processNSExtract supplies the closing of the extract
                // call.
                String tmp = " t." + CacheConstants.DATACOLALIAS + ".extract('" + "/" + escapeSqlLiteral(val) + "/text()" + processNSExtract(ogcAliasList, ogcNSDecl, filterNamespacePrefixMapping, node) + ".getNumberVal() ";
                return tmp;
              } else {
                if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.LITERAL_TAG)) {
                  int bindParamIndex = 0;
                  Node first = getFirstNonWSChildNode(node);
                  String val = first.getNodeValue().trim();
                  // The checks run float, double, long, then int, and the first match fixes the
                  // bind type, so reordering them changes how a value is bound.
                  if (isNumeric(val)) {
                    if (isFloat(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Float(val));
                      ci.setType(6);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isDouble(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Double(val));
                      ci.setType(8);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isLong(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new BigDecimal(val));
                      ci.setType(7);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    if (isInt(val)) {
                      CacheItem ci = new CacheItem();
                      ci.setContent(new Integer(val));
                      ci.setType(4);
                      bindParamList.add(ci);
                      return " ? ";
                    }
                    // A numeric value that passes none of the four checks produces an empty
                    // fragment and adds no bind parameter.
                    return "";
                  }
                  // Non-numeric literals are never inlined into the SQL. They are bound as string
                  // parameters.
                  CacheItem ci = new CacheItem();
                  ci.setContent(val);
                  ci.setType(12);
                  bindParamList.add(ci);
                  return " ? ";
                }
              }
            }
          }
        }
      }
    }
    // Function elements and any element not handled above produce an empty fragment.
    return "";
  }

  /**
   * Returns false for null nodes and for nodes without a namespace or local name, such as text
   * nodes, so any child can be passed without checking it first. Function and Literal elements do
   * not count as arithmetic.
   */
  static boolean isArithmeticNode(Node node) {
    if (node == null) {
      return false;
    }
    if (node.getNamespaceURI() == null) {
      return false;
    }
    if (node.getLocalName() == null) {
      return false;
    }
    if ((node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.ADD_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.SUB_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.MUL_TAG))
            || (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.DIV_TAG))) {
      return true;
    }
    return false;
  }

  /**
   * An unknown code gives null, while -1 gives "NONTS".
   */
  static String getTSParamType(int ts) {
    if (ts == CacheConstants.TIMESTAMP) {
      return "TIMESTAMP";
    }
    if (ts == CacheConstants.TIME) {
      return "TIME";
    }
    if (ts == CacheConstants.GYEARMONTH) {
      return "YEARMONTH";
    }
    if (ts == CacheConstants.GMONTHDAY) {
      return "MONTHDAY";
    }
    if (ts == CacheConstants.GYEAR) {
      return "YEAR";
    }
    if (ts == CacheConstants.GMONTH) {
      return "MONTH";
    }
    if (ts == CacheConstants.GDAY) {
      return "DAY";
    }
    if (ts == CacheConstants.DURATION) {
      return "DURATION";
    }
    if (ts == -1) {
      return "NONTS";
    }
    return null;
  }

  /**
   * The first matching test wins, so the order matters for input that passes more than one test.
   * This overload never returns "TIMESTAMP" or null; unmatched input gives "NONTS".
   */
  static String getTSParamType(String input) {
    if (DateUtil.isTime(input)) {
      return "TIME";
    }
    if (DateUtil.isYearMonth(input)) {
      return "YEARMONTH";
    }
    if (DateUtil.isMonthDay(input)) {
      return "MONTHDAY";
    }
    if (DateUtil.isYear(input)) {
      return "YEAR";
    }
    if (DateUtil.isMonth(input)) {
      return "MONTH";
    }
    if (DateUtil.isDay(input)) {
      return "DAY";
    }
    if (DateUtil.isDuration(input)) {
      return "DURATION";
    }
    return "NONTS";
  }

  public static boolean isDateTS(String input) {
    // Every value is treated as a date/timestamp
    return true;
  }

  /**
   * Same as the five-argument form with exists set to true.
   */
  static String processNS(ArrayList queryList, String nsaliasdecls, Hashtable namespacePrefixMap, Node node) {
    return processNS(queryList, nsaliasdecls, true, namespacePrefixMap, node);
  }

  /**
   * Builds the closing part of an existsNode call, including namespace declarations for the
   * prefixes used in a PropertyName node.
   */
  static String processNS(ArrayList queryList, String nsaliasdecls, boolean exists, Hashtable namespacePrefixMapping, Node node) {
    String nsUrlStr = getNsUrlSegment(nsaliasdecls);
    // When no alias declarations are present, the result only closes the literal and compares the
    // existsNode result: "= 1" when exists is true, "<> 1" otherwise.
    if (nsUrlStr == null || nsUrlStr.equals(CSWConstants.NULL)) {
      return exists ? "') = 1" : "') <> 1";
    }
    Hashtable resolvedNS = new Hashtable();
    logger.finest("------------------------------------------------------");
    logger.finest("nsUrl: " + nsUrlStr);
    String nsDefStr = null;
    Hashtable nsDeclInfo = new Hashtable();
    if ((node != null) && (node.getNamespaceURI() != null) && (node.getLocalName() != null)) {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
        Node first = getFirstNonWSChildNode(node);
        String val = first.getNodeValue();
        StringTokenizer propertyNameVal = new StringTokenizer(val, "/");
        int count = 0;
        while (propertyNameVal.hasMoreTokens()) {
          boolean isAttr = false;
          String t = propertyNameVal.nextToken();
          if (t.indexOf("@") == 0) {
            isAttr = true;
          }
          if (isAttr) { // drop the attribute marker
            t = t.substring(1);
          }
          // Only prefixed steps add declarations. Each prefix is declared once, and a prefix that
          // does not resolve is left out. For example, "csw:Record/dc:title" yields
          // 'xmlns:csw="..." xmlns:dc="..."'.
          if (t.indexOf(":") >= 0) {
            String pfx = t.substring(0, t.indexOf(":"));
            String key = "xmlns:" + pfx;
            String nsURIVal = resolveNSValue(namespacePrefixMapping, node, key);
            if ((nsURIVal != null)) {
              if (resolvedNS.get(pfx) == null) {
                resolvedNS.put(pfx, nsURIVal);
                if (nsDefStr == null) {
                  // The first declaration opens the quoted literal, later ones are appended
                  // separated by a space, and the quote added after the loop closes it.
                  nsDefStr = "'" + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                } else {
                  nsDefStr = nsDefStr + " " + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                }
              }
            }


          }
        }
      }
    }
    nsDefStr += "'";
    logger.finest("nsDefStr  : " + nsDefStr);
    // Replace the Namespace Defintions..
    String res = null;
    if (exists) {
      res = CacheConstants.EXISTSNODEEXPREND;
    } else {
      res = CacheConstants.EXISTSNODEEXPRENDNE;
    }
    logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
    logger.finest("------------------------------------------------------");
    // replaceFirst treats '$' and '\' in the replacement text specially, so nsDefStr is copied
    // literally only when it contains neither.
    return res.replaceFirst("#NSURI#", nsDefStr);
  }

  /**
   * This method has the responsibility of identifying the Namespace defintions needed for the nodes in the specified PropertName element via the 'namespacePrefixMapping' map.
   * The definitions are put into the closing part of an extract() call.
   *
   * @param queryList the SQL select query
   * @param nsaliasdecls the namespace alias declarations for prefixes used
   * @param namespacePrefixMapping aliases_to_namespaceUrl map
   * @param node the element to which namespaces have to be resolved to
   * @return String the closing part of the extract() call, with the namespace definitions when any are declared
   */
  static String processNSExtract(ArrayList queryList, String nsaliasdecls, Hashtable namespacePrefixMapping, Node node) {
    String nsUrlStr = getNsUrlSegment(nsaliasdecls);
    if (nsUrlStr == null || nsUrlStr.equals(CSWConstants.NULL)) {
      // When no alias declarations are present, the closing is just the end of the path literal
      // and of the call.
      return "')";
    }

    logger.finest("------------------------------------------------------");
    logger.finest("nsUrl: " + nsUrlStr);
    String nsDefStr = null;
    String res = null;
    Hashtable nsDeclInfo = new Hashtable();
    Hashtable resolvedNS = new Hashtable();
    if ((node != null) && (node.getNamespaceURI() != null) && (node.getLocalName() != null)) {
      if (node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
        Node first = getFirstNonWSChildNode(node);
        String val = first.getNodeValue();
        StringTokenizer propertyNameVal = new StringTokenizer(val, "/");
        int count = 0;
        while (propertyNameVal.hasMoreTokens()) {
          boolean isAttr = false;
          String t = propertyNameVal.nextToken();
          if (t.indexOf("@") == 0) {
            isAttr = true;
          }

          if (isAttr) { // drop the attribute marker
            t = t.substring(1);
          }

          if (t.indexOf(":") >= 0) {
            String pfx = t.substring(0, t.indexOf(":"));
            String key = "xmlns:" + pfx;
            String nsURIVal = resolveNSValue(namespacePrefixMapping, node, key);
            if ((nsURIVal != null)) {
              if (resolvedNS.get(pfx) == null) {
                resolvedNS.put(pfx, nsURIVal);
                if (nsDefStr == null) {
                  nsDefStr = "'" + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                } else {
                  nsDefStr = nsDefStr + " " + "xmlns:" + escapeSqlLiteral(pfx) + "=" + "\"" + escapeSqlLiteral(nsURIVal) + "\"";
                }
              }
            }

          }
        }
      }
    }
    nsDefStr += "'";
    logger.finest("nsDefStr  : " + nsDefStr);
    // Replace the Namespace Defintions..
    res = CacheConstants.EXTRACTNODE;
    logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
    logger.finest("------------------------------------------------------");
    return res.replaceFirst("#NSURI#", nsDefStr);
  }
  
  /**
   * Maps the OWS operator to the Oracle Spatial DB operator. 
   * @param op : Input OWS operator 
   * @return : The Oracle Spatial DB operator that corresponds to the specified OWS spatial operator
   * @throws CSWException 
   */
  static String getSpatialDBOp(String op) throws CSWException {
    if (op.equals(CacheConstants.BBOX_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.EQUALS_TAG)) {
      return "SDO_EQUAL";
    }
    if (op.equals(CacheConstants.CONTAINS_TAG)) {
      return "SDO_RELATE";
    }
    if (op.equals(CacheConstants.CROSSES_TAG)) {
      return "SDO_OVERLAPBDYDISJOINT";
    }
    if (op.equals(CacheConstants.DISJOINT_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.INTERSECTS_TAG)) {
      return "SDO_ANYINTERACT";
    }
    if (op.equals(CacheConstants.OVERLAPS_TAG)) {
      return "SDO_OVERLAPS";
    }
    if (op.equals(CacheConstants.TOUCHES_TAG)) {
      return "SDO_TOUCH";
    }
    if (op.equals(CacheConstants.WITHIN_TAG)) {
      return "SDO_RELATE";
    }
    throwCSWException("", "CSW-1015", null);
    // Reached only if throwCSWException returns without throwing.
    return null;
  }

  static JGeometry generateGeometry(Connection con, CSWRequest request, Node node, ArrayList namespaceAliasList, Hashtable namespacePrefixMapping, boolean useGML3g) throws CSWException {
    populateNameSpaceDefnList(namespaceAliasList);
    NamedNodeMap attrs = node.getAttributes();
    String srsName = "";
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      if (attr.getNodeName().equals("srsName")) {
        srsName = attr.getNodeValue();
      }
    }
    String srsNamePrefix = null;
    String srsNameSpace = null;
    // The prefix is everything before the last colon; for example, "EPSG:4326" gives "EPSG".
    if ((srsName != null) && (srsName.lastIndexOf(":") > -1)) {
      srsNamePrefix = srsName.substring(0, srsName.lastIndexOf(":"));
    }
    // SDO and EPSG prefixes are compared case-insensitively and are not looked up as namespaces.
    // Any other prefix is resolved through its xmlns declaration.
    if ((srsNamePrefix != null) && (!srsNamePrefix.equalsIgnoreCase("SDO")) && (!srsNamePrefix.equalsIgnoreCase("EPSG")))
    {
      if (srsNameSpace == null) {
        srsNameSpace = resolveNSValue(namespacePrefixMapping, node, "xmlns:" + srsNamePrefix);
      }
    }
    JGeometry retGeom = null;
    try {
      GML.setConnection(con);
      if (srsNameSpace == null) {
        if (!useGML3g) {
          retGeom = GML.fromNodeToGeometry(node);
        } else {
          retGeom = GML3g.fromNodeToGeometry(node);
        }
      } else {
        // The namespace is set on the static GML state only for this conversion and cleared
        // afterwards, so it does not carry into later calls.
        GML.setsrsNameSpace(srsNameSpace);
        if (!useGML3g) {
          retGeom = GML.fromNodeToGeometry(node);
        } else {
          retGeom = GML3g.fromNodeToGeometry(node);
        }
        GML.setsrsNameSpace(null);
      }
      GML.setConnection(null);
      return retGeom;
    } catch (Exception e) {
      // The static connection and namespace are reset before CSW-1014 is raised, so a failed parse
      // leaves no state set.
      GML.setsrsNameSpace(null);
      GML.setConnection(null);
      throwCSWException(request, "CSW-1014", e);
    }
    return null;
  }
}
