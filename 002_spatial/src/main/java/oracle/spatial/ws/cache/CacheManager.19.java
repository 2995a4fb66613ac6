package oracle.spatial.ws.cache;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides cache management functionality. Primarily responsible for
 * interpreting XML filter expressions and translating them to SQL,
 * and also for managing the cache.
 */

public class CacheManager {
  static Logger logger = Logger.getLogger(CacheManager.class.getPackage().getName()+".CacheManager");

  // cache information
  Hashtable       // Container for the cache data
  		featureTypeTable = new Hashtable(); // Hashtable to keep (typename, other info) pairs


  //-------------------------filters begin here-----------------------------//

  // -------------------------------- XML filter stuff begins here----------------

  // -------------------------------Property type inference stuff begins here----------------

  // Infer the node type
  int findType(Node n, ArrayList xpathParts, Hashtable nsTable, String typeName, boolean isDocQuery, ArrayList indexColArr) throws CacheException {
    String localName = trimNS(n.getNodeName());
    Node child = null; int count = 0; int nodeType = CacheConstants.ET_STRING;
    if (localName.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
      NodeList nl = n.getChildNodes(); Node expr = null; Node lbExpr = null; Node ubExpr = null;
      for (int i = 0; i < nl.getLength(); i++) {
        child = nl.item(i);
        if (isNotWSNode(child)) {
          // The first non-whitespace child is the tested expression. The second and third are
          // boundary elements, and the operand is their first non-whitespace child. Children after
          // the third are ignored, and a missing one stays null.
          if (++count == 1) {
            expr = child;
          } else {
            if (count == 2) {
              lbExpr = getFirstNonWSChildNode(child);
            }
            if (count == 3) {
              ubExpr = getFirstNonWSChildNode(child);
            }
          }
        }
      }
      // Any arithmetic operand forces a numeric comparison, overriding both property and literal
      // types.
      if ((isArithmeticNode(expr)) || (isArithmeticNode(lbExpr)) || (isArithmeticNode(ubExpr))) {
        return CacheConstants.ET_NUMBER;
      } else {
        if (isPropertyNode(expr)) {
          nodeType = getPropertyNodeExprType(expr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        // A property result is kept only when it is above ET_STRING. Otherwise it is reset to
        // ET_STRING before the next operand is checked, so the first typed property among
        // expression, lower and upper bound decides the type.
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }
        if (isPropertyNode(lbExpr)) {
          nodeType = getPropertyNodeExprType(lbExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }
        if (isPropertyNode(ubExpr)) {
          nodeType = getPropertyNodeExprType(ubExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }

        // Literal patterns are reached only when no operand is a typed property. An expression
        // that is a property with literal bounds matches none of them and ends as ET_STRING.
        if (isLiteralNode(expr) && isLiteralNode(lbExpr) &&
            isLiteralNode(ubExpr)) {
          return CacheConstants.ET_ALLLITERAL;
        } else {
          if (isLiteralNode(expr) && isLiteralNode(lbExpr)) {
            return CacheConstants.ET_LBLITERAL;
          } else {
            if (isLiteralNode(expr) && isLiteralNode(ubExpr)) {
              return CacheConstants.ET_UBLITERAL;
            }
          }
        }
      }
    } else {
      if ((localName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
          || (localName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || (localName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
          || (localName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
          || (localName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
          || (localName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))) {
        // Only the first two non-whitespace children are operands; a missing one stays null.
        NodeList nl = n.getChildNodes(); Node lbExpr = null; Node ubExpr = null;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lbExpr = child;
            } else {
              if (count == 2) {
                ubExpr = child;
              }
            }
          }
        }
        if ((isArithmeticNode(lbExpr)) || (isArithmeticNode(ubExpr))) {
          return CacheConstants.ET_NUMBER;
        } else {
          if (isPropertyNode(lbExpr)) {
            nodeType = getPropertyNodeExprType(lbExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
          }
          if (nodeType > CacheConstants.ET_STRING) {
            return nodeType;
          } else {
            nodeType = CacheConstants.ET_STRING;
          }
          if (isPropertyNode(ubExpr)) {
            nodeType = getPropertyNodeExprType(ubExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
          }
          if (nodeType > CacheConstants.ET_STRING) {
            return nodeType;
          } else {
            nodeType = CacheConstants.ET_STRING;
          }
          if (isLiteralNode(lbExpr) && isLiteralNode(ubExpr)) {
            return CacheConstants.ET_ALLLITERAL;
          }
        }
      }
    }
    // Reached with ET_STRING for untyped operands, and for any element that is not one of the
    // comparison tags.
    return nodeType;
  }


  // Given cacheinfobean, find various column lists after cache has been updated
  public ArrayList getFeatureTypeNumInfo(String typeName, ArrayList colInfo) {
    // featureTypeTable maps a type name to a Hashtable keyed by CacheConstants names. The type
    // must be registered, since a missing entry makes the chained get throw NullPointerException.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.NUMCOLS));
    // colInfo holds parallel lists: names at 0 and String[] types at 1, where only the first
    // element of each array is tested. The result may be null when nothing is stored and no column
    // matches.
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeNumber(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }

  public ArrayList getFeatureTypeTsTzInfo(String typeName, ArrayList colInfo) {
    // Same rules as getFeatureTypeNumInfo, applied to timestamp-with-time-zone columns.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.TSTZCOLS));
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeTsTz(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }

  public ArrayList getFeatureTypeDateInfo(String typeName, ArrayList colInfo) {
    // Same rules as getFeatureTypeNumInfo, applied to date columns.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.DATECOLS));
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeDate(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }


  public ArrayList getFeatureTypeIndexInfo(String typeName) {
    // Logs every registered type name at finest level before the lookup. The returned list may be
    // null.
    for (Enumeration e = featureTypeTable.keys() ; e.hasMoreElements() ;) {
      logger.finest("TypeName: " + (String)e.nextElement());
    }
    return (ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.INDEXCOLS);
  }


  public ArrayList getFeatureTypeIndexTypeInfo(String typeName) {
    return (ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.INDEXCOLTYPES);
  }


  public boolean getFeatureTypeIsIndexCreated(String typeName) {
    logger.finest("getFeatureTypeIsIndexCreated(...)");
    logger.finest("typeName: " + typeName);
    // Unlike the other getters, an unregistered type name yields false rather than an exception.
    Hashtable ftht = (Hashtable)featureTypeTable.get(typeName);
    if (ftht == null) {
      logger.finest("ftht is null");
      logger.finest("featureTypeTable size is " + featureTypeTable.size());
    } else
      logger.finest("featureTypeTable size is " + featureTypeTable.size());

    boolean isIndexCreated = false;
    // The flag is a string compared case-insensitively, so "y" and "Y" both count. Any other
    // value, or no value, means no index.
    if (ftht != null && ftht.get(CacheConstants.IDXCREATED) != null && ((String)ftht.get(CacheConstants.IDXCREATED)).toUpperCase().equals("Y")) {
      isIndexCreated = true;
    }
    return isIndexCreated;
  }


  int getPropertyNodeExprType(Node n, ArrayList nsDefns, Hashtable cacheInfoBean, String typeName, boolean isDocQuery, ArrayList indexColArr) throws CacheException {
    String propName = getFirstNonWSChildNode(n).getNodeValue();
    // A relative path is made absolute, so road/name and /road/name resolve alike.
    if (propName != null && propName.indexOf("/") != 0) {
      propName = "/" + propName;
    }
    int retVal = CacheConstants.ET_UNKNOWN;
    ArrayList colNames = (ArrayList)indexColArr.get(0);
    ArrayList colTypes = (ArrayList)indexColArr.get(1);
    String expandedProp = expandNSPath(propName, nsDefns, this, cacheInfoBean, n);

    // an index column type is used first; unrecognized column types fall through to the feature type lists
    if (isDocQuery && isIn(colNames, expandedProp)) {
      // Index column types apply only to doc queries. isIn and getIndexColArrIndex expand the same
      // path, so the position found is the one isIn matched.
      int arrIndex = getIndexColArrIndex(propName, nsDefns, this, cacheInfoBean, n, typeName, indexColArr);
      String colType = ((String[])colTypes.get(arrIndex))[0];
      if (isTypeNumber(colType)) {
        return CacheConstants.ET_NUMBER;
      } else {
        if (isTypeDate(colType)) {
          return CacheConstants.ET_DATE;
        } else {
          if (isTypeTs(colType)) {
            return CacheConstants.ET_TS;
          } else {
            if (isTypeTsTz(colType)) {
              return CacheConstants.ET_TS_TZ;
            } else {
              if (isTypeChar(colType) || isTypeVarChar(colType)) {
                return CacheConstants.ET_STRING;
              }
            }
          }
        }
      }
    }
    // The first list containing the path wins, so a path listed under several types gets the
    // earliest type in this order.
    if (isIn(getFeatureTypeNumInfo(typeName, indexColArr), expandedProp)) {
      retVal = CacheConstants.ET_NUMBER;
    } else {
      if (isIn(getFeatureTypeGYearInfo(typeName), expandedProp)) {
        retVal = CacheConstants.ET_GYEAR;
      } else {
        if (isIn(getFeatureTypeGMonthInfo(typeName), expandedProp)) {
          retVal = CacheConstants.ET_GMONTH;
        } else {
          if (isIn(getFeatureTypeGDayInfo(typeName), expandedProp)) {
            retVal = CacheConstants.ET_GDAY;
          } else {
            if (isIn(getFeatureTypeGYearMonthInfo(typeName), expandedProp)) {
              retVal = CacheConstants.ET_GYEARMONTH;
            } else {
              if (isIn(getFeatureTypeGMonthDayInfo(typeName), expandedProp)) {
                retVal = CacheConstants.ET_GMONTHDAY;
              } else {
                if (isIn(getFeatureTypeTimeInfo(typeName), expandedProp)) {
                  retVal = CacheConstants.ET_TIME;
                } else {
                  if (isIn(getFeatureTypeTsInfo(typeName, indexColArr), expandedProp)) {
                    retVal = CacheConstants.ET_TS;
                  } else {
                    if (isIn(getFeatureTypeTsTzInfo(typeName, indexColArr), expandedProp)) {
                      retVal = CacheConstants.ET_TS_TZ;
                    } else {
                      if (isIn(getFeatureTypeDateInfo(typeName, indexColArr), expandedProp)) {
                        retVal = CacheConstants.ET_DATE;
                      } else {
                        retVal = CacheConstants.ET_UNKNOWN;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return retVal;
  }


  /**
   * Returns the position of the expanded path among the index column names. A path not present
   * raises Cache-1008.
   */
  int getIndexColArrIndex(String propName, ArrayList nsDefns, CacheManager cacheInfoManager, Hashtable cacheInfoBean, Node n, String typeName, ArrayList indexColArr) throws CacheException {
    ArrayList colNames = (ArrayList)indexColArr.get(0);
    String expandedProp = expandNSPath(propName, nsDefns, cacheInfoManager, cacheInfoBean, n);
    for (int i = 0; i < colNames.size(); i++) if (((String)colNames.get(i)).equals(expandedProp)) {return i;}
    throwCacheException("Cache-1008", null);
    return -1;
  }


  String generateDocExprNode(Node n, int propType, ArrayList ns_defns,  String tName, ArrayList paramList, boolean doDocSQL, Hashtable cacheInfoBean, boolean isCreated, ArrayList indexColArr) throws CacheException {

    ArrayList nsList=populateNameSpaceDefnList(ns_defns);
    if (isArithmeticNode(n)) {
      getOGCAlias(ns_defns);
      if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.ADD_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        // Each operator is parenthesized, so the filter's nesting keeps its grouping in SQL.
        // Operand order is preserved, which matters for - and /.
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " + " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.SUB_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " - " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.DIV_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " / " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.MUL_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " * " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      }
    } else if (isPropertyNode(n)) {

      String propName = getFirstNonWSChildNode(n).getNodeValue();
      if (propName != null) {
        propName = propName.trim();
        if (propName.indexOf("/") != 0) {
          propName = "/" + propName;
        }
      }

      // attribute paths are queried as they are, element paths through text()
      String xPath = propName;
      // For example, /road/@id is used as is, while /road/name becomes /road/name/text().
      if (!isAttributeAliasedPath(propName)) {
        xPath = propName + "/" + "text()";
      }
      if (xPath != null) {
        // The path sits inside a single-quoted SQL literal, so quotes are doubled. For example,
        // /road/name's becomes /road/name's/text() and then /road/name''s/text().
        xPath = xPath.replace("'", "''");
      }

      ArrayList colNames = (ArrayList)indexColArr.get(0);
      ArrayList colTypes = (ArrayList)indexColArr.get(1);
      String expandedProp = expandNSPath(propName, nsList, this, cacheInfoBean, n);
      // stored in an index column?
      if (doDocSQL && isIn(colNames, expandedProp)) {
        int arrIndex = getIndexColArrIndex(propName, nsList, this, cacheInfoBean, n, tName, indexColArr);
        // For example, index position 2 yields v.indexcol2. Numbering is zero-based and follows
        // the order of indexColArr.
        return "v.indexcol" + arrIndex;
      } else if (isIn(getFeatureTypeNumInfo(tName, indexColArr), expandedProp)) {
        // processNSExtract must close both the quoted path and the extractValue call. This branch
        // adds only the closing parenthesis of the outer conversion, so every branch below relies
        // on that suffix.
        return "to_number(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ") ";

      } else if (isIn(getFeatureTypeGYearInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GYEAR_FORMAT + ")";
      } else if (isIn(getFeatureTypeGMonthInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GMONTH_FORMAT + ")";

      } else if (isIn(getFeatureTypeGDayInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GDAY_FORMAT + ")";
      } else if (isIn(getFeatureTypeGYearMonthInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GYEARMONTH_FORMAT + ")";
      } else if (isIn(getFeatureTypeGMonthDayInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GMONTHDAY_FORMAT + ")";
      } else if (isIn(getFeatureTypeTimeInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TIME_FORMAT + ")";
      } else if (isIn(getFeatureTypeTsInfo(tName, indexColArr), expandedProp)) {
        return "to_timestamp(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TS_FORMAT + ")";
      } else if (isIn(getFeatureTypeTsTzInfo(tName, indexColArr), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TS_TZ_FORMAT + ")";
      } else if (isIn(getFeatureTypeDateInfo(tName, indexColArr), expandedProp)) {
        return "to_date(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_DATE_FORMAT + ")";
      } else {
        return " extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n);

      }
    } else if (isLiteralNode(n)) {
      // The literal text is trimmed and always bound as VARCHAR. Conversion to the property's type
      // happens in SQL, through the function wrapped around the placeholder.
      String value = getFirstNonWSChildNode(n).getNodeValue().trim();
      CacheItem dataValue = new CacheItem();
      dataValue.setContent(value);
      dataValue.setType(Types.VARCHAR);
      // Each literal adds one VARCHAR parameter. Java concatenates left to right, so the left
      // operand's parameters are added before the right operand's, matching the order of the ?
      // placeholders in the returned text.
      paramList.add(dataValue);

      if (propType == CacheConstants.ET_NUMBER) {
        return " to_number(?) ";
      } else {
        if (propType == CacheConstants.ET_DATE) {
          return " to_date(?, " + CacheConstants.ET_DATE_FORMAT + ") ";
        } else {
          if (propType == CacheConstants.ET_TS) {
            return " to_timestamp(?, " + CacheConstants.ET_TS_FORMAT + ") ";
          } else {
            if (propType == CacheConstants.ET_TS_TZ) {
              return " to_timestamp_tz(?, " + CacheConstants.ET_TS_TZ_FORMAT + ") ";
            } else {
              if (propType == CacheConstants.ET_TIME) {
                return " to_timestamp_tz(?, " + CacheConstants.ET_TIME_FORMAT + ") ";
              } else {
                if (propType == CacheConstants.ET_GDAY) {
                  return " to_timestamp_tz(?, " + CacheConstants.ET_GDAY_FORMAT + ") ";
                } else {
                  if (propType == CacheConstants.ET_GMONTH) {
                    return " to_timestamp_tz(?, " + CacheConstants.ET_GMONTH_FORMAT + ") ";
                  } else {
                    if (propType == CacheConstants.ET_GYEAR) {
                      return " to_timestamp_tz(?, " + CacheConstants.ET_GYEAR_FORMAT + ") ";
                    } else {
                      if (propType == CacheConstants.ET_GMONTHDAY) {
                        return " to_timestamp_tz(?, " + CacheConstants.ET_GMONTHDAY_FORMAT + ") ";
                      } else {
                        if (propType == CacheConstants.ET_GYEARMONTH) {
                          return " to_timestamp_tz(?, " + CacheConstants.ET_GYEARMONTH_FORMAT + ") ";
                        } else {
                          return " ? ";
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } else {
      throwCacheException("Cache-1009", null);
    }
    // Reached when an arithmetic element has an unrecognized name, which yields empty text.
    return "";
  }

  ArrayList getAliasedColList(Hashtable nsTable, ArrayList colList) {
    ArrayList result = new ArrayList();
    if (colList != null) {
      for (int i = 0; i < colList.size(); i++) {
        // The first token is skipped, and every later token is rewritten with its namespace alias,
        // with '/' only between rewritten tokens. For example, a token whose URL maps to gml and
        // whose name is @id becomes @gml:id.
        StringTokenizer propTokens = new StringTokenizer((String)colList.get(i), CacheConstants.SPATIALPATHELEMSEP);
        boolean firstToken = true; String tmpResult = "";
        while (propTokens.hasMoreElements()) {
          if (firstToken) {
            firstToken = false;
          } else {
            String propTok = (String)propTokens.nextElement();
            String ns_url = getNsUrlSegment(propTok);
            String ns_name = getNameSegment(propTok);
            // A token with no namespace, or with WFSConstants.NULL, keeps its bare name.
            if ((ns_url != null) && !ns_url.equals(WFSConstants.NULL)) {
              String ns_alias = (String)nsTable.get(ns_url);
              // Attribute names keep their '@' ahead of the namespace alias
              if (ns_name.indexOf("@") == 0) {
                tmpResult += "@" + ns_alias + ":" + ns_name.substring(1);
              } else {
                tmpResult += ns_alias + ":" + ns_name;
              }
              if (propTokens.hasMoreElements()) {
                tmpResult += "/";
              }
            } else {
              tmpResult += ns_name; if (propTokens.hasMoreElements()) { tmpResult += "/";}
            }
          }
        }
        result.add(tmpResult);
      }
    } else {
      // A null list gives null, while an empty list gives an empty result.
      return null;
    }
    return result;
  }

  // ----------- XPath alias related methods begin here --------------------

  boolean isAttributeExtendedPath(String entityXPath) {
    StringTokenizer pathTokens = new StringTokenizer(entityXPath, CacheConstants.SPATIALPATHELEMSEP);
    while (pathTokens.hasMoreElements()) {
      String currToken = (String)pathTokens.nextElement();
      // Only the last path element is tested. If it contains a namespace separator, the part after
      // the first separator must start with '@'.
      if (!pathTokens.hasMoreElements()) {
        if (currToken.indexOf(CacheConstants.NS_SEP) < 0) {
          if (currToken.indexOf("@") == 0) {
            return true;
          }
        } else {
          if ((currToken.substring(currToken.indexOf(CacheConstants.NS_SEP) + 1)).indexOf("@") == 0) {
            return true;
          }
        }
      }
    }
    return false;
  }

  boolean isAttributeAliasedPath(String entityXPath) {
    // For example, /road/@id gives true and /road/name gives false. An empty path has no tokens
    // and gives false.
    StringTokenizer tokens = new StringTokenizer(entityXPath, "/");
    while (tokens.hasMoreElements()) {
      String currToken = (String)tokens.nextElement();
      if (!tokens.hasMoreElements()) {
        if (currToken.indexOf("@") == 0) {
          return true;
        }
      }
    }
    return false;
  }
}
