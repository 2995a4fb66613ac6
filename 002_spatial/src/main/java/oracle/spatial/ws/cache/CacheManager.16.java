package oracle.spatial.ws.cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSProcessor;
import org.w3c.dom.Node;

/**
 * Maps WFS property paths, taken relative to a feature type, onto SQL column expressions rooted at
 * the table alias "t", and onto the column types behind them.
 */
public class CacheManager {
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  /**
   * Keyed by a collection's package name with every '.' replaced by '_'. The value is the name put
   * in front of ".getItem(" when a collection item is addressed.
   */
  Hashtable wfsCollectionTypePackageMap = new Hashtable();
  Hashtable featureTypeComplexTags = new Hashtable();

  /**
   * Builds the column expression for a property path, such as "t.COL" or "t.COL.ATTR", or
   * "<name>.getItem(<expr>,<n>)" for a collection item. Geometry properties are resolved first,
   * against the spatial column lists. A path segment that matches no entry leaves the expression
   * and the tracked type unchanged, so such a path yields a shorter alias instead of an error.
   */
  String generateColumnAlias(ArrayList nsDefns, String typeName, String propertyNamePath, boolean isGeomProperty, Hashtable prefixDefnMap, Node filterEncodingNode) throws CacheException {


    StringTokenizer strToken = new StringTokenizer(propertyNamePath, "/");
    logger.finest("propertyNamePath : " + propertyNamePath);
    int pathSegCounter = 0;
    StringBuffer columnAlias = new StringBuffer("t");
    boolean isFirst = true;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastDataType = null;
    String lastTagName = null;
    String lastTagNameNsPrefix = null;
    String lastTagNameNs = null;
    String secLastTagPath = null;
    String secLastTagType = null;
    String secLastTagTypeNs = null;
    String nextColname = null;
    ArrayList<String[]> nsDefnsRevised = populateNameSpaceDefnList(nsDefns);

    boolean typeNameMatched = false;


    //strip out root element and replacing its alias with 't'
    //Spatial column match-Start
    if (isGeomProperty) {
      ArrayList alSpatialCols = getFeatureTypeSpatialColList(typeName);
      for (int i = 0; i < alSpatialCols.size(); i++) {
        ArrayList spatialCols = (ArrayList)alSpatialCols.get(i);
        for (int j = 0; j < spatialCols.size(); j++) {
          String spCol = (String)spatialCols.get(j);
          String itemPropPath = propertyNamePath;
          int idx = -1;
          // A trailing [n] selects an offset from the matched spatial column
          if (itemPropPath.indexOf("]") == (propertyNamePath.length() - 1)) {
            itemPropPath = propertyNamePath.substring(0, propertyNamePath.lastIndexOf("["));
            String slno = propertyNamePath.substring(propertyNamePath.lastIndexOf("[") + 1, propertyNamePath.lastIndexOf("]"));
            // Converts the one-based index to zero-based, so "[1]" gives the same column as no
            // index. A non-numeric index makes new Integer throw NumberFormatException.
            idx = new Integer(slno).intValue() - 1;
          }
          if (matchPath(nsDefns, itemPropPath, typeName, spCol, prefixDefnMap, filterEncodingNode)) {
            if (idx == -1) {
              // The first spatial column that matches wins, so the order of the lists decides
              // between candidates.
              return "t.SPATIALCOL" + i;
            }
            else {
              return "t.SPATIALCOL" + (i + idx);
            }
          }
        }
      }
    }
    //Spatial column match-End

    while (strToken.hasMoreTokens()) {
      String qualPropPath = strToken.nextToken();
      // A segment with no namespace of its own takes the feature type's namespace.
      String nsURL = getNsUrlSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));
      if (nsURL == null) {
        nsURL = getNsUrlSegment(typeName);
      }
      String itemName = getNameSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));

      // Ignore the root node.
      if (typeNameMatched == false) {
        String tmpTypeName = getNameSegment(typeName);
        String tmpTypeNameNs = getNsUrlSegment(typeName);

        // Skip the root node when it names the feature type
        if (trimNS(qualPropPath).equals(tmpTypeName)) {
          // Check if correct prefix is used
          if (qualPropPath.indexOf(":") > -1) {
            String propertyNamePrefix = qualPropPath.substring(0, qualPropPath.indexOf(":"));
            if (nsDefnsRevised != null) {
              for (int i = 0; i < nsDefnsRevised.size(); i++) {
                String[] nsPrefixDefn = (String[])nsDefnsRevised.get(i);
                if (nsPrefixDefn[1].equals(tmpTypeNameNs)) {
                  // A prefix that differs from a declared prefix for the type's namespace is
                  // accepted only if the request context can still resolve it. Otherwise
                  // Cache-1001 is thrown. Default "xmlns" declarations are never held against the
                  // prefix.
                  if (!nsPrefixDefn[0].equals("xmlns") && !nsPrefixDefn[0].equals(propertyNamePrefix)) {
                    String nsVal = WFSProcessor.resolveNSValue(prefixDefnMap, filterEncodingNode, "xmlns:" + propertyNamePrefix);
                    if (nsVal == null) {
                      // This is not common namespace
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
          }
          typeNameMatched = true;
          // The skipped root segment does not clear isFirst, because it jumps past the end of the
          // loop body. The next segment is therefore treated as the first property.
          continue;
        }
      }

      if (isFirst) //First path segment
      {
        logger.finest("First Path Segment: " + qualPropPath);
        pathSegCounter = 1;
        // An attribute on the feature element maps straight to a table column. It must be the last
        // segment, or Cache-1001 is thrown.
        if (isAttribute(qualPropPath)) {
          String attrName = qualPropPath.substring(1);
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
            if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
              String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
              columnAlias.append("." + colName);

              //Checking if no more tokens then Type matching is OK
              if (!strToken.hasMoreTokens()) {

              } else {
                throwCacheException("Cache-1001", null);
              }
            }
          }
        } else {
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + itemName);
          logger.finest("itemNameNs : " + nsURL);
          // A top-level element matches only when both its local name and its namespace agree. The
          // previous type is moved into secLast*, because attribute lookups two levels down need
          // it.
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTags().get(typeName);
          if (alTagAttrInfo != null) {
            logger.finest("***********************");
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              logger.finest("columnsInfo index: " + i);
              Hashtable tagAttrInfo = (Hashtable)alTagAttrInfo.get(i);
              String attrName = (String)tagAttrInfo.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);
              logger.finest("attrName : " + attrName);
              logger.finest("attrNameNs : " + attrNameNs);
              if (attrName.equals(itemName) && attrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = attrName;
                lastTagType = (String)tagAttrInfo.get(CacheConstants.ATTRTYPE);
                lastTagTypeNs = (String)tagAttrInfo.get(CacheConstants.ATTRTYPENSURL);
                lastDataType = (String)tagAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
                lastTagName = attrName;
                lastTagNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);

                String colName = (String)tagAttrInfo.get(CacheConstants.COLUMNNAME);
                columnAlias.append("." + colName);
                logger.finest("lastTagTypeNS : " + lastTagTypeNs);
                logger.finest("lastTagType : " + lastTagType);
              }
            }
            logger.finest("***********************");
          }
        }
      } else //Second path segment onwards
      {
        pathSegCounter++;
        if (isAttribute(qualPropPath)) {
          // A count of 2 means the attribute sits directly on a top-level property element.
          if (pathSegCounter == 2) {
            if (isSimple(lastDataType)) {
              String attrName = qualPropPath.substring(1);
              // For a simple-typed element, each attribute has its own column. The lookup key is
              // typeName + FIELD_SEP + elementNs + NS_SEP + elementName.
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTagAttrs().get(typeName + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
                  // The element's column is replaced, not extended. "t.C1" is cut back to "t",
                  // then becomes "t.C2".
                  columnAlias = columnAlias.delete(columnAlias.toString().indexOf("."), columnAlias.length());
                  columnAlias.append("." + colName);
                  //Checking if no more tokens then Type matching is OK
                  if (!strToken.hasMoreTokens()) {

                  } else {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            } else {
              String attrName = qualPropPath.substring(1);
              // For a complex-typed element, the attribute is a field of the object column. The
              // key is the type followed by FIELD_SEP with nothing after it.
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                  String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                  columnAlias.append("." + dbAttrName);
                  //Checking if no more tokens then Type matching is OK
                  if (!strToken.hasMoreTokens()) {

                  } else {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            }
          } else if (isSimple(lastDataType)) {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(secLastTagTypeNs + CacheConstants.NS_SEP + secLastTagType + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + dbAttrName);
                //Checking if no more tokens then Type matching is OK
                if (!strToken.hasMoreTokens()) {

                } else {
                  throwCacheException("Cache-1001", null);
                }
              }
            }
          } else {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + dbAttrName);

                //Checking if no more tokens then Type matching is OK
                if (!strToken.hasMoreTokens()) {

                } else {
                  throwCacheException("Cache-1001", null);
                }
              }
            }
          }
        } else {
          // For a collection type, only the first complex-tag entry is read, and it describes the
          // item element. Segments under a collection must carry "[n]", because getCollectionIndex
          // reads the index from the brackets.
          if (isCollectionRef(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType)) {
            int index = getCollectionIndex(qualPropPath);
            Hashtable itemInfo = (Hashtable)(getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType).get(0));
            String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;
              lastTagName = xmlAttrName;
              lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String packageName = (String)itemInfo.get(CacheConstants.DBARRTYPE);
              lastTagName = xmlAttrName;
              lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              String colName = (String)itemInfo.get(CacheConstants.DB_ATTRNAME);
              // Package names are stored with dots, but the map keys use underscores. For example
              // "a.b" becomes "a_b". This value becomes lastDataType for the segments that follow.
              lastDataType = packageName.replace('.', '_');
              String cName = (String)wfsCollectionTypePackageMap.get(lastDataType);
              // The whole expression built so far becomes the first argument. With the name "F",
              // alias "t.C" and index 2, this gives "F.getItem(t.C,2)". The index is passed
              // exactly as written in the path, without conversion to zero-based.
              columnAlias = new StringBuffer(cName + ".getItem(" + columnAlias.toString() + "," + index + ")");
            }
          } else {
            // An element inside a complex type is matched by name and namespace, and appends its
            // DB attribute as the next dotted field.
            ArrayList alComplexTags = getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType);
            logger.finest(lastTagTypeNs + " : " + lastTagType);
            for (int i = 0; i < alComplexTags.size(); i++) {
              Hashtable itemInfo = (Hashtable)alComplexTags.get(i);
              String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = xmlAttrName;
                lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = xmlAttrName;
                lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                String colName = (String)itemInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + colName);
              }
            }
          }
        }
      }
      isFirst = false;
    }
    return columnAlias.toString();
  }


  /**
   * Walks the path the same way as generateColumnAlias and returns {db data type, XML type name,
   * XML type namespace} of the last matched segment. Entries stay null when nothing matches.
   * Geometry paths get no separate handling here, and collection indexes are not read.
   */
  String[] generateColumnType(ArrayList nsDefns, String typeName, String propertyNamePath, Hashtable prefixDefnMap, Node filterEncodingNode) throws CacheException {


    StringTokenizer strToken = new StringTokenizer(propertyNamePath, "/");
    int pathSegCounter = 0;
    boolean isFirst = true;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastDataType = null;
    String lastTagName = null;
    String lastTagNameNsPrefix = null;
    String lastTagNameNs = null;
    String secLastTagPath = null;
    String secLastTagType = null;
    String secLastTagTypeNs = null;
    String nextColname = null;
    String xmlDataType = null;
    String xmlTypeType = null;
    String xmlTypeTypeNs = null;
    ArrayList<String[]> nsDefnsRevised = populateNameSpaceDefnList(nsDefns);
    boolean typeNameMatched = false;

    //strip out root element and replacing its alias with 't'
    while (strToken.hasMoreTokens()) {
      String qualPropPath = strToken.nextToken();
      String nsURL = getNsUrlSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));
      if (nsURL == null) {
        nsURL = getNsUrlSegment(typeName);
      }
      String itemName = getNameSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));

      // Skips the root segment that names the feature type, and applies the same prefix check as
      // generateColumnAlias.
      if (typeNameMatched == false) {
        String tmpTypeName = getNameSegment(typeName);
        String tmpTypeNameNs = getNsUrlSegment(typeName);

        // Skip the root node when it names the feature type
        if (trimNS(qualPropPath).equals(tmpTypeName)) {
          // Check if correct prefix is used
          if (qualPropPath.indexOf(":") > -1) {
            String propertyNamePrefix = qualPropPath.substring(0, qualPropPath.indexOf(":"));
            if (nsDefnsRevised != null) {
              for (int i = 0; i < nsDefnsRevised.size(); i++) {
                String[] nsPrefixDefn = (String[])nsDefnsRevised.get(i);
                if (nsPrefixDefn[1].equals(tmpTypeNameNs)) {
                  if (!nsPrefixDefn[0].equals("xmlns") && !nsPrefixDefn[0].equals(propertyNamePrefix)) {
                    String nsVal = WFSProcessor.resolveNSValue(prefixDefnMap, filterEncodingNode, "xmlns:" + propertyNamePrefix);
                    if (nsVal == null) {
                      // This is not common namespace
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
          }
          typeNameMatched = true;
          continue;
        }
      }

      // The first property segment looks up either the feature's own attributes or its top-level
      // elements.
      if (isFirst) //First path segment
      {
        pathSegCounter = 1;
        if (isAttribute(qualPropPath)) {
          String attrName = qualPropPath.substring(1);
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
            if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
              xmlDataType = (String)attrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
              xmlTypeType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
              xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
            }
          }
        } else {
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTags().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable tagAttrInfo = (Hashtable)alTagAttrInfo.get(i);
            String attrName = (String)tagAttrInfo.get(CacheConstants.ATTRNAME);
            String attrNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);

            if (attrName.equals(itemName) && attrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;
              lastTagName = attrName;
              lastTagType = (String)tagAttrInfo.get(CacheConstants.ATTRTYPE);
              lastTagTypeNs = (String)tagAttrInfo.get(CacheConstants.ATTRTYPENSURL);
              lastDataType = (String)tagAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
              lastTagName = attrName;
              lastTagNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);
              xmlDataType = lastDataType;
              xmlTypeType = lastTagType;
              xmlTypeTypeNs = lastTagTypeNs;
            }
          }
        }
      } else //Second path segment onwards
      {
        pathSegCounter++;
        // Attributes take their types from the same tables that generateColumnAlias uses to find
        // their columns.
        if (isAttribute(qualPropPath)) {
          if (pathSegCounter == 2) {
            if (isSimple(lastDataType)) {
              String attrName = qualPropPath.substring(1);
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTagAttrs().get(typeName + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  xmlDataType = (String)attrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
                  xmlTypeType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
                  xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
                }
              }
            } else {
              String attrName = qualPropPath.substring(1);
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                  xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                  xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          } else if (isSimple(lastDataType)) {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(secLastTagTypeNs + CacheConstants.NS_SEP + secLastTagType + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              }
            }
          } else {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              }
            }
          }
        } else {
          // For a collection, the item entry's types replace the tracked types, so later segments
          // resolve against the item type.
          if (isCollectionRef(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType)) {
            Hashtable itemInfo = (Hashtable)(getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType).get(0));
            String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;

              lastTagName = xmlAttrName;
              lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);

              lastTagName = xmlAttrName;
              lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              xmlDataType = lastDataType;
              xmlTypeType = lastTagType;
              xmlTypeTypeNs = lastTagTypeNs;
            }
          } else {
            ArrayList alComplexTags = getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType);
            for (int i = 0; i < alComplexTags.size(); i++) {
              Hashtable itemInfo = (Hashtable)alComplexTags.get(i);
              String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = xmlAttrName;
                lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = xmlAttrName;
                lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                xmlDataType = lastDataType;
                xmlTypeType = lastTagType;
                xmlTypeTypeNs = lastTagTypeNs;
              }
            }
          }
        }
      }
      isFirst = false;
    }
    logger.finest("db attr type : " + xmlDataType);
    logger.finest("xml attr type : " + xmlTypeType);

    String[] columnTypes = new String[3];
    columnTypes[0] = xmlDataType;
    columnTypes[1] = xmlTypeType;
    columnTypes[2] = xmlTypeTypeNs;
    return columnTypes;
  }

  /**
   * Returns true only when the type has complex-tag entries and the first one has ISARRAYTYPE
   * equal to "Y". A null or empty list gives false.
   */
  public boolean isCollectionRef(String typeNameWithNs) {
    String nsUrl = getNsUrlSegment(typeNameWithNs);
    String typeName = getNameSegment(typeNameWithNs);
    logger.finest("typeNameWithNs : " + typeNameWithNs);
    logger.finest("--------------------------------------");
    ArrayList alComplexTags = getFeatureTypeComplexTags(typeNameWithNs);
    if (alComplexTags == null)
      return false;
    if (alComplexTags.size() == 0)
      return false;
    else {
      Hashtable tagInfo = (Hashtable)alComplexTags.get(0);
      String isArrayType = (String)tagInfo.get(CacheConstants.ISARRAYTYPE);
      if (isArrayType != null && isArrayType.equals("Y"))
        return true;
      else
        return false;
    }
  }

  /**
   * Returns the number between the first '[' and the first ']'. For example "item[3]" gives 3. If
   * the path has no brackets, substring throws StringIndexOutOfBoundsException, and a non-numeric
   * value throws NumberFormatException.
   */
  public int getCollectionIndex(String path) {
    String sIndex = path.substring(path.indexOf('[') + 1, path.indexOf(']'));
    return new Integer(sIndex);
  }


}
