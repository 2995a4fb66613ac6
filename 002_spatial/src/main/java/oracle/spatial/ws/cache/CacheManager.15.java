package oracle.spatial.ws.cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translates WFS property paths into SQL column expressions for cached feature tables, and walks
 * OGC filter DOM trees.
 */
public class CacheManager
{
  //Debugging
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  /**
   * Maps a collection DB type name, with dots replaced by underscores, to the package whose
   * getItem call reads one element of it.
   */
  Hashtable wfsCollectionTypePackageMap = new Hashtable();


  Hashtable featureTypeComplexTags = new Hashtable();

  /**
  * This method handles alias creation for feature type attributes that are
  * of simple types or xmltype
  * Sample Input (topLevelTypeName):      atp:AirportType @ http://atp:Airport
  * Sample Input (propertyNamePath) : atp:Name/atp:Type/atp:Size/@xyz:test
  *
  */

  String generateXmlTypeColumnAlias(ArrayList wfsCapRequestParams, String topLevelTypeName, String propertyNamePath, Hashtable nsToPrefixMap, Node filterNode) throws CacheException
  {
    String dbColumnAlias = null;
    StringTokenizer stringTokenizer = new StringTokenizer(propertyNamePath,"/");
    logger.finest("propertyNamePath : " + propertyNamePath);
    // Every alias is rooted at "t". Each matched element or attribute appends ".COLUMN".
    StringBuffer buf = new StringBuffer("t");
    boolean first = true;
    String lastTagType = null;
    String lastTagTypeNS = null;
    String lastTagColumnDataType = null;
    String lastTagName = null;
    String lastTagNameNS = null;
    String secondLastTagType = null;
    String secondLastTagTypeNS = null;
    Object secondLastTagColumnDataType = null;
    Object secondLastTagName = null;
    String secondLastTagNameNS = null;
    ArrayList pathSoFar = populateNameSpaceDefnList(wfsCapRequestParams);
    int count = 0;
    int pathLen = 0;
    String path = "";
    int i = 0;
    while(stringTokenizer.hasMoreTokens())
    {
      String segment = stringTokenizer.nextToken();
      // path holds exactly the segments consumed so far, joined by "/", and has no leading slash.
      // getSuffix depends on this so that the suffix it returns starts with "/".
      if(i++ == 0)
      path += segment;
      else
      path += "/" + segment;
      String segmentNS = getNsUrlSegment(getFullyQualifiedPropertyName(segment,pathSoFar,nsToPrefixMap,filterNode));

      // A segment whose namespace does not resolve takes the top-level type's namespace.
      if (segmentNS == null)
      {
        segmentNS = getNsUrlSegment(topLevelTypeName);
      }
      String segmentName = getNameSegment(getFullyQualifiedPropertyName(segment,pathSoFar,nsToPrefixMap,filterNode));


      // Until a segment equals the top-level type name, each segment is compared with it. The
      // first match is skipped and is not counted in pathLen. Its prefix must either bind the
      // type's namespace or resolve in the request; otherwise Cache-1001 is thrown.
      if((count == 0))
      {
        String topLevelTypeNameTmp = getNameSegment(topLevelTypeName);
        String topLevelTypeNSTmp = getNsUrlSegment(topLevelTypeName);
        if((trimNS(segment).equals(topLevelTypeNameTmp)))
        {
          if(segment.indexOf(":") > -1)
          {
            String prefix = segment.substring(0,segment.indexOf(":"));
            if(pathSoFar != null)
            {
              for (int i1 = 0; i1 < pathSoFar.size(); i1++)
              {
                String currPathComponent[] = (String[])pathSoFar.get(i1);
                if((currPathComponent[1].equals(topLevelTypeNSTmp)) && (!((String)currPathComponent[0]).equals("xmlns")))
                {
                  if((!((String)currPathComponent[0]).equals(prefix)) && ((WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix)) == null))
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                } //if(currPathComponent[1] 
              }//for loop pathSoFar loop ends
            }

          }//if segment contains ":"    
          count++;
          continue;
        }

      }
      if(first)
      {
        logger.finest("First Path Segment: " + segment);
        pathLen = 1;
        first = false;
        // An attribute directly under the feature type maps to a feature-table column. Any further
        // segment raises Cache-1001.
        if(isAttribute(segment))
        {
          String attrName2 = segment.substring(1);
          ArrayList tmpArrLst = (ArrayList)(getFeatureTypeAttrs().get(topLevelTypeName));
          for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
          {
            Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
            if(((String)currAttr.get(CacheConstants.ATTRNAME)).equals(attrName2))
            {
              String attrName = (String)currAttr.get(CacheConstants.COLUMNNAME);
              buf.append("." + attrName);
              if(stringTokenizer.hasMoreTokens())
              {
                throwCacheException ("Cache-1001", null);
              }

            }
          }
        }
        else
        {
          logger.finest("typeName : " + topLevelTypeName);
          logger.finest("itemName : " + segmentName);
          logger.finest("itemNameNs : " + segmentNS);
          ArrayList tmpArrLst = (ArrayList)(getFeatureTypeTags().get(topLevelTypeName));
          for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
          {
            Hashtable currTag = (Hashtable)(tmpArrLst.get(i1));
            String attrName = (String)currTag.get(CacheConstants.ATTRNAME);
            String attrNameNS = (String)currTag.get(CacheConstants.ATTRNAMENSURL);
            logger.finest("attrName : " + attrName);
            logger.finest("attrNameNs : " + attrNameNS);
            if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
            {
              // Shift the previous element into the secondLast slots before overwriting. An
              // attribute deeper than level 2 is looked up under the parent element's type.
              secondLastTagType = lastTagType;
              secondLastTagTypeNS = lastTagTypeNS;
              secondLastTagColumnDataType = lastTagColumnDataType;
              secondLastTagName = lastTagName;
              secondLastTagNameNS = lastTagNameNS;
              lastTagType = (String)currTag.get(CacheConstants.ATTRTYPE);
              lastTagTypeNS = (String)currTag.get(CacheConstants.ATTRTYPENSURL);
              lastTagColumnDataType = (String)currTag.get(CacheConstants.COLUMN_DATA_TYPE);

              lastTagName = attrName;
              lastTagNameNS = (String)currTag.get(CacheConstants.ATTRNAMENSURL);
              String attrName3 = (String)currTag.get(CacheConstants.COLUMNNAME);
              buf.append("." + attrName3);

              if(lastTagColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 )
              {
                // The element's column is XMLTYPE, so the rest of the path is evaluated inside the
                // document by extractValue and the walk stops here. The suffix is the part of
                // propertyNamePath after the segments used so far. For "atp:Name/atp:Type" with
                // path "atp:Name", it is "/atp:Type", which gives "/atp:Type/text()". Single
                // quotes are doubled because both pieces go inside SQL string literals.
                dbColumnAlias = " extractValue(" + buf.toString() + ",'" + escapeQuotes(getSuffix(propertyNamePath,path))  + "/text()','" + escapeQuotes(getPathNS(wfsCapRequestParams)) + "') ";
                return dbColumnAlias;
              }
              logger.finest("lastTagTypeNS : " + lastTagTypeNS);
              logger.finest("lastTagType : " + lastTagType);
            }

          }

        }//else ends
      }// if (first) ends

      else
      {
        pathLen++;
        if(isAttribute(segment))
        {
          // At depth 2 the attribute belongs to the first-level element. Any other depth uses the
          // complex-type attribute tables.
          if(pathLen == 2)
          {
            if(isSimple(lastTagColumnDataType))
            {
              String attrName2 = segment.substring(1);
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeTagAttrs().get(topLevelTypeName + CacheConstants.FIELD_SEP + lastTagNameNS + CacheConstants.NS_SEP + lastTagName));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.ATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.COLUMNNAME);
                  // A simple first-level element keeps its attributes as columns of the feature
                  // table, so the element's column is dropped. For example, "t.NAME" becomes "t"
                  // and then "t.NAME_ATTR".
                  buf = buf.delete(buf.toString().indexOf("."),buf.length());
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                }
              }
            }

            else
            {
              String attrName2 = segment.substring(1);
              // The key is the element's type followed by a trailing FIELD_SEP, with nothing after
              // it.
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }

                }
              }
            }

          }
          else
          {
            if(isSimple(lastTagColumnDataType))
            {
              String attrName2 = segment.substring(1);
              // The key combines the parent's type with the simple element's namespace and name.
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(secondLastTagTypeNS + CacheConstants.NS_SEP + secondLastTagType + CacheConstants.FIELD_SEP + lastTagNameNS + CacheConstants.NS_SEP + lastTagName));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                }
              }
            }

            else
            {
              String attrName2 = segment.substring(1);
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }

                }
              }
            }

          }
        }// if attribute ends
        else
        {
          // For a collection type only the first complex-tag entry is read, and it describes the
          // item element. The current expression is wrapped in a getItem call, so "t.ITEMS" with
          // index 2 becomes "<package>.getItem(t.ITEMS,2)".
          if(isCollectionRef(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType))
          {
            int index = getCollectionIndex(segment);
            ArrayList tmpArrLst = getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType);
            Hashtable colnInfo = (Hashtable)(tmpArrLst.get(0));
            String attrName = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String attrNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
            {
              secondLastTagType = lastTagType;
              secondLastTagTypeNS = lastTagTypeNS;
              secondLastTagColumnDataType = lastTagColumnDataType;
              secondLastTagName = lastTagName;
              secondLastTagNameNS = lastTagNameNS;
              lastTagType = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String lastTagColumnDataTypeTmp =  (String)colnInfo.get(CacheConstants.DBARRTYPE);
              lastTagName = attrName;
              lastTagNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              String attrName3 = (String)colnInfo.get(CacheConstants.DB_ATTRNAME);
              // The package map is keyed by the collection DB type with '.' replaced by '_', so
              // "A.B" is looked up as "A_B".
              lastTagColumnDataType = lastTagColumnDataTypeTmp.replace('.','_');
              String currPackageName = (String)wfsCollectionTypePackageMap.get(lastTagColumnDataType);
              buf = new StringBuffer(currPackageName + ".getItem(" + buf.toString() + "," + index + ")");
            }
          }
          else
          {
            ArrayList tmpArrLst = getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType);
            logger.finest(lastTagTypeNS + " : " + lastTagType);
            for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
            {
              Hashtable colnInfo = (Hashtable)(tmpArrLst.get(i1));
              String attrName = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrNameNS =  (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
              {
                secondLastTagType = lastTagType;
                secondLastTagTypeNS = lastTagTypeNS;
                secondLastTagColumnDataType = lastTagColumnDataType;
                secondLastTagName = lastTagName;
                secondLastTagNameNS = lastTagNameNS;
                lastTagType = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastTagColumnDataType = (String)colnInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = attrName;
                lastTagNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                String attrName3 = (String)colnInfo.get(CacheConstants.DB_ATTRNAME);
                buf.append("." + attrName3);
                if(lastTagColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 )
                {
                  // Same XMLTYPE cut-off as for a first-level element: the remaining path goes to
                  // extractValue with the request's namespace declarations.
                  dbColumnAlias = " extractValue(" + buf.toString() + ",'" + escapeQuotes(getSuffix(propertyNamePath,path))  + "/text()','" + escapeQuotes(getPathNS(wfsCapRequestParams)) + "') ";
                  return dbColumnAlias;
                }

              }
            }
          }
        }
      }
    }// While tokens loop ends
    // No XMLTYPE column was reached, so the alias is the dotted column path, for example
    // "t.ADDR.CITY".
    dbColumnAlias = buf.toString();
    return dbColumnAlias;
  }

  /**
   * Doubles single quotes so the text can sit inside a SQL literal. null passes through unchanged.
   */
  private static String escapeQuotes(String s)
  {
    if(s == null) return null;
    return s.replace("'", "''");
  }

  /**
   * prefix must be a leading part of path. What follows it is returned, so ("a/b/c", "a") gives
   * "/b/c".
   */
  String getSuffix(String path,String prefix)
  {

    return path.substring(prefix.length());
  }


  /**
   * Collects only the entries whose name contains the XMLNS marker, as name="url" pairs each
   * followed by a space. For example {"xmlns:atp","U"} gives xmlns:atp="U" and a trailing space.
   * An empty list gives "".
   */
  String getPathNS(ArrayList pathSoFar)
  {
    String NS = "";
    for (int i1 = 0; i1 < pathSoFar.size(); i1++)
    {
      String currPathComponent[] = (String[])pathSoFar.get(i1);
      if(currPathComponent[0].indexOf(CacheConstants.XMLNS) > -1)
      {
        NS += currPathComponent[0] + "=\"" + currPathComponent[1] + "\" ";
      }
    }
    return NS;
  }

  public boolean isInt(String s)
  {
    boolean isInt = false;
    try
    {
      Integer.parseInt(s);
      isInt = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isInt;
  }

  /**
   * Any constant not listed returns null, and -1 returns "NONTS". The G-prefixed constants map to
   * names without the G.
   */
  public String getTSParamType(int type)
  {

    if(type == CacheConstants.TIMESTAMP)
    return"TIMESTAMP";
    if(type == CacheConstants.TIME)
    return "TIME";
    if(type == CacheConstants.GYEARMONTH)
    return "YEARMONTH";
    if(type == CacheConstants.GMONTHDAY)
    return"MONTHDAY";
    if(type == CacheConstants.GYEAR)
    return"YEAR";
    if(type == CacheConstants.GMONTH)
    return "MONTH";
    if(type == CacheConstants.GDAY)
    return "DAY";
    if(type == CacheConstants.DURATION)
    return "DURATION";
    if(type == -1)
    return "NONTS";
    return null;
  }

  /**
   * The tests run in order and the first match wins. TIMESTAMP is never returned here, and
   * anything unmatched gives "NONTS", never null.
   */
  public String getTSParamType(String s)
  {

    if(DateUtil.isTime(s))
    return "TIME";
    if(DateUtil.isYearMonth(s))
    return"YEARMONTH";
    if(DateUtil.isMonthDay(s))
    return "MONTHDAY";
    if(DateUtil.isYear(s))
    return"YEAR";
    if(DateUtil.isMonth(s))
    return"MONTH";
    if(DateUtil.isDay(s))
    return "DAY";
    if(DateUtil.isDuration(s))
    return "DURATION";

    return "NONTS";
  }

  public boolean isDateTS(String s)
  {
    return true;
  }

  public boolean isDouble(String s)
  {
    boolean isDouble = false;
    try
    {
      Double.parseDouble(s);
      isDouble = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isDouble;
  }

  public boolean isFloat(String s)
  {
    boolean isFloat = false;
    try
    {
      Float.parseFloat(s);
      isFloat = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isFloat;
  }

  public boolean isLong(String s)
  {
    boolean isLong = false;
    try
    {
      Long.parseLong(s);
      isLong = true;
    }

    catch (NumberFormatException e)
    {
    }
    return isLong;
  }

  /**
   * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these count as
   * numeric.
   */
  public boolean isNumeric(String s)
  {

    if( isInt(s) || isDouble(s) || isFloat(s) || isLong(s)  )
    return true;
    else
    return false;
  }
  /**
   * Only all-lower-case or all-upper-case names match. A mixed-case name returns false.
   */
  boolean isDBTypeChar(String  type)
  {
    if(type.equals("varchar2") || type.equals("VARCHAR2") ||
    type.equals("char") || type.equals("CHAR") ||
    type.equals("nvarchar2") || type.equals("NVARCHAR2")
    )
    return true;
    else
    return false;
  }

  boolean isDBTypeNumber(String  type)
  {
    if(type.equals("number") || type.equals("NUMBER") || type.equals("integer") || type.equals("INTEGER") ||type.equals("float") || type.equals("FLOAT") )
    return true;
    else
    return false;
  }
  /**
   * Timestamps are recognised only with a precision in parentheses, as in "TIMESTAMP(6)". DATE
   * must match exactly.
   */
  boolean isDBTypeTS(String  type)
  {
    if(type.indexOf("timestamp(") < 0 && type.indexOf("TIMESTAMP(")  < 0 && type.equals("DATE")   == false &&  type.equals("date")  == false)
    return false;
    else
    return true;
  }
  boolean isXMLTypeString(String  type)
  {
    if(type.equals("string"))
    return true;
    else
    return false;
  }
  boolean isXMLTypeInteger(String  type)
  {
    // boolean is handled as an integer type.
    if(type.equals("integer") || type.equals("boolean"))
    return true;
    else
    return false;
  }
  boolean isXMLTypeDouble(String  type)
  {
    if(type.equals("double"))
    return true;
    else
    return false;
  }
  /**
   * The node itself is never tested, only its ancestors, nearest first. Reaching an ogc Filter
   * element ends the search with null. The first ancestor that is one of the eight comparison
   * operators is returned.
   */
  Node getNearestComparisonOpParent(Node node, ArrayList wfsRequestParams)
  {
    String ogcAlias = getOGCAlias(wfsRequestParams);
    if(node == null) return null;
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.FILTER_TAG) )
    {
      return null;
    }
    Node parent = node.getParentNode();
    if(parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)
      )
    {
      return parent;
    }
    else
    {
      return getNearestComparisonOpParent(parent, wfsRequestParams);
    }

  }
  /**
   * Depth-first search in document order that returns the first ogc PropertyName found. Children
   * that fail isNotWSNode are neither matched nor descended into.
   */
  Node findNearestPropertyNameChildNode(Node node, ArrayList wfsRequestParams)
  {
    String ogcAlias = getOGCAlias(wfsRequestParams);
    if(node == null) return null;
    NodeList childList = node.getChildNodes();
    for(int i=0;i < childList.getLength();i++)
    {
      Node child = childList.item(i);
      if(isNotWSNode(child))
      {
        if(child.getNamespaceURI().equals(CacheConstants.OGC_URL) && child.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
        {
          return child;
        }
        else
        {
          Node foundNode = findNearestPropertyNameChildNode(child,wfsRequestParams);
          if(foundNode != null) return foundNode;
        }
      }
    }
    return null;
  }

  boolean isAttribute(String pathSegment)
  {
    if(pathSegment == null)
    {
      return false;
    }
    // Only a leading "@" marks an attribute. An "@" elsewhere in the segment does not.
    if(pathSegment.indexOf("@") == 0)
    {
      return true;
    }
    else return false;
  }

  boolean isSimple(String XMLColumnDataType)
  {
    // Unqualified types, meaning no schema dot, are simple. SDO_GEOMETRY is also treated as simple
    // even when qualified.
    if(XMLColumnDataType.indexOf(".") < 0 ||  XMLColumnDataType.toUpperCase().indexOf(".SDO_GEOMETRY") > -1)
    {
      return true;
    }
    else return false;
  }
  String getExpandedName(String name,ArrayList pathSoFar,String defaultNS,Hashtable nsToPrefixMap,Node filterNode)
  {
    // An unprefixed name takes defaultNS. A prefixed name whose prefix does not resolve in the
    // request returns null.
    if(name.indexOf(":") < 0) return defaultNS + CacheConstants.NS_SEP + name;
    String prefix = name.substring(0,name.indexOf(":"));
    String segmentName = trimNS(name);
    String segmentNS = WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix);

    if(segmentNS  == null) return null;
    return  segmentNS + CacheConstants.NS_SEP + segmentName;
  }
  String normalizePath(ArrayList  wfsCapRequestParams,String path,String nameSpaceOfPath,Hashtable nsToPrefixMap,Node filterNode)
  {
    String segmentName = getNameSegment(nameSpaceOfPath);
    String segmentNS = getNsUrlSegment(nameSpaceOfPath);

    StringTokenizer stk = new StringTokenizer(path,"/");
    String normalizedPath = "";
    boolean first = true;
    while(stk.hasMoreTokens())
    {
      String s  = stk.nextToken();
      String name = trimNS(s);
      if(first)
      {
        first = false;
        // A leading segment that names the type is absorbed into nameSpaceOfPath. Later segments
        // are expanded and joined with "/".
        if(!name.equals(segmentName))
        {
          normalizedPath += nameSpaceOfPath;
          normalizedPath += getExpandedName(s,wfsCapRequestParams,segmentNS,nsToPrefixMap,filterNode);
        }
        else
        {
          normalizedPath += nameSpaceOfPath;
        }
      }
      else
      normalizedPath += "/" + getExpandedName(s,wfsCapRequestParams,segmentNS,nsToPrefixMap,filterNode);
    }

    return normalizedPath;
  }
  String expandNSPath(String path,ArrayList  wfsCapRequestParams,CacheManager cacheManager,Hashtable nsToPrefixMap,Node filterNode)
  {
    StringTokenizer stk = new StringTokenizer(path,"/");
    String normalizedPath = "";
    String segmentNS = "";
    boolean first = true;
    int i = 0;
    while(stk.hasMoreTokens())
    {
      boolean isattrib = false;
      String pathElemNSUrl = null;
      String s  = stk.nextToken();
      // "@p:name" yields prefix p and "<url><NS_SEP>@name", keeping the "@" after the separator.
      // One unresolvable prefix makes the whole result null.
      if(s != null && !s.equals("") && s.indexOf(":") > -1)
      {
        if(s.indexOf("@") == 0 )
        isattrib = true;
        String prefix = s.substring(0,s.indexOf(":"));
        if(isattrib)
        {
          prefix = prefix.substring(1);
        }
        String segmentName = s.substring(s.indexOf(":") + 1);
        if(pathElemNSUrl == null)
        pathElemNSUrl = WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix);
        if(pathElemNSUrl == null)
        {
          return null;
        }
        if(!isattrib)
        pathElemNSUrl = pathElemNSUrl + CacheConstants.NS_SEP + segmentName;
        else
        pathElemNSUrl = pathElemNSUrl + CacheConstants.NS_SEP + "@"  + segmentName;
      }

      else
      {
        if(s.indexOf("@") == 0 )
        isattrib = true;
        // Unprefixed segments, attributes included, get WFSConstants.NULL as their namespace.
        pathElemNSUrl = WFSConstants.NULL + CacheConstants.NS_SEP + s;
      }
      if(first)
      {
        normalizedPath += pathElemNSUrl;
        first = false;

      }
      else
      {
        // Expanded segments are joined with SPATIALPATHELEMSEP, not "/".
        normalizedPath += CacheConstants.SPATIALPATHELEMSEP + pathElemNSUrl;
      }


    }
    return normalizedPath;
  }

  boolean matchPath(ArrayList  wfsCapRequestParams,String path,String topLevelTypeName,String matchStr,Hashtable nsToPrefixMap,Node filterNode)
  {
    ArrayList pathSoFar = populateNameSpaceDefnList(wfsCapRequestParams);
    String expandedPath = expandNSPath(path,pathSoFar,this,nsToPrefixMap,filterNode);
    // This is an exact string comparison, so matchStr must already be in the expandNSPath form.
    if(expandedPath.equals(matchStr))
    {

      return true;
    }
    else
    return false;
  }

  //Get full path with NS prefixed to each path element
  String getFullSpatialPath(String path , String topLevelTypeName,Hashtable nsToPrefixMap,Node filterNode)
  {

    if(path.indexOf("/") < 0)
    return "/" + topLevelTypeName + CacheConstants.NS_SEP + path;
    StringTokenizer stk = new StringTokenizer(path,"/");
    String resultPath = "";
    while(stk.hasMoreTokens())
    {
      String nextToken = stk.nextToken();
      resultPath += "/" + topLevelTypeName + CacheConstants.NS_SEP + nextToken;
    }
    return resultPath;
  }
  String generateColumnAlias(ArrayList wfsCapRequestParams, String topLevelTypeName, String columnPath, Hashtable nsToPrefixMap, Node filterNode) throws CacheException
  {
    return generateColumnAlias(wfsCapRequestParams,topLevelTypeName,columnPath,false,nsToPrefixMap,filterNode);
  }

}
