package oracle.spatial.csw;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OracleTypes;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CSWProcessor - Non Interface Class Processor
 * 
 */
public class CSWProcessor 
{

  /**
   * getPropertyNodeExprType - Determines expression type of Property node
   * 
   * @param node
   * @param nsList
   * @param nsHt
   * @param cacheName
   * @param cacheManager
   * @param useIndexColumns
   * @param indexColInfo
   * @return Parameter datatype
   * @throws CSWException
   */
  public static int getPropertyNodeExprType(Node node, ArrayList nsList, Hashtable nsHt, String cacheName,
      CSWCacheManager cacheManager, boolean useIndexColumns, ArrayList indexColInfo) throws CSWException
  {
    // A path without a leading slash gets one, e.g. a:b becomes /a:b, so both forms of the same
    // property compare equal below.
    String propertyName = getFirstNonWSChildNode(node).getNodeValue(); 
    if ((propertyName!= null) && (propertyName.indexOf("/") != 0))
      propertyName = "/"+propertyName;
    int propertyNodeExprType = CacheConstants.ET_UNKNOWN;
    // indexColInfo holds two parallel lists: entry 0 is the aliased column paths, and entry 1 is a
    // String[] of {type, length} for each of them.
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    ArrayList indexColArr    = (ArrayList) indexColInfo.get(1);

    String fullColumnPath = expandNSPath(propertyName, "", nsList, nsHt, node);

    // Index columns are checked first, so their declared type overrides the record-type lists. An
    // index type that matches none of the checks falls through to those lists.
    if (useIndexColumns && isIn(aliasedColList, fullColumnPath))
    {
      //find index in column array
      int index = getIndexColArrIndex(propertyName, nsList, cacheManager, nsHt, node, cacheName, indexColInfo);
      String extractedType = ((String[])indexColArr.get(index))[0];
      if (isTypeNumber(extractedType))
        return CacheConstants.ET_NUMBER;
      else if (isTypeDate(extractedType))
        return CacheConstants.ET_DATE;
      else if (isTypeTs(extractedType))
        return CacheConstants.ET_TS;
      else if (isTypeTsTz(extractedType))
        return CacheConstants.ET_TS_TZ;
      else if (isTypeChar(extractedType) || isTypeVarChar(extractedType))
        return CacheConstants.ET_STRING;
    }

    //get list of numeric fields in this cache
    ArrayList recordTypeNumInfo = cacheManager.getRecordTypeNumInfo(cacheName, indexColInfo);
    //check if propertyName appears in this list
    if (isIn(recordTypeNumInfo, fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_NUMBER;  
    else if (isIn((cacheManager.getRecordTypeGYearInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GYEAR;  
    else if (isIn((cacheManager.getRecordTypeGMonthInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GMONTH;  
    else if (isIn((cacheManager.getRecordTypeGDayInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GDAY;  
    else if (isIn((cacheManager.getRecordTypeGYearMonthInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GYEARMONTH;  
    else if (isIn((cacheManager.getRecordTypeGMonthDayInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_GMONTHDAY;  
    else if (isIn((cacheManager.getRecordTypeTimeInfo(cacheName)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TIME;  
    else if (isIn((cacheManager.getRecordTypeTsInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TS;  
    else if (isIn((cacheManager.getRecordTypeTsTzInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_TS_TZ;  
    else if (isIn((cacheManager.getRecordTypeDateInfo(cacheName, indexColInfo)), fullColumnPath))
      propertyNodeExprType = CacheConstants.ET_DATE;  

    // Stays ET_UNKNOWN when the path is in none of the lists.
    return propertyNodeExprType;
  }

  /**
   * getIndexColArrIndex - Returns index of column in XMLTABLE returned columns 
   * list
   * 
   * @param propertyName
   * @param nsList
   * @param cacheManager
   * @param nsHt
   * @param node
   * @param cacheName
   * @param indexColInfo
   * @return Index of colum in returned columns
   * @throws CSWException
   */
  public static int getIndexColArrIndex (String propertyName, ArrayList nsList, CSWCacheManager cacheManager,
      Hashtable nsHt, Node node, String cacheName, ArrayList indexColInfo) throws CSWException
  {
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    String fullColumnPath = expandNSPath(propertyName, "", nsList, nsHt, node);
    // The first equal entry wins, and its position is the N of the indexcolN column built by
    // generateXMLTableClause.
    for (int m=0; m< aliasedColList.size(); m++) 
    {
      String temp = (String) aliasedColList.get(m);
      if (temp.equals(fullColumnPath))
        return m;
    }
    // -1 is reached only if throwCSWException returns instead of throwing; callers use the result
    // directly as a list index.
    throwCSWException("", "CSW-1026", null);
    
    return -1;
  }


  public static String generateDocExprNode( Node n, int parameterDataType, 
                     ArrayList nsList, String cacheName, ArrayList literalNodeSqlBindCacheItemList, 
                     Hashtable nsHt, CSWCacheManager cacheManager, boolean useIndexCols, ArrayList indexColInfo ) throws CSWException
  {

    ArrayList nsDefnList = populateNameSpaceDefnList(nsList);
   
    if ( isArithmeticNode( n ) ) 
    {
      getOGCAlias(nsList);
      if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.ADD_TAG))) 
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        // Only the first two non-whitespace children are used and extra ones are ignored; with
        // fewer than two, the missing operand stays null.
        for ( int i = 0; i < nodeList.getLength(); i++) 
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode )) 
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        // Java evaluates the two recursive calls left to right, so bind items join
        // literalNodeSqlBindCacheItemList in the same order as their ? markers appear in the SQL
        // text. Each operation is parenthesized to keep the tree's grouping, e.g. Sub(Add(a, b),
        // c) becomes ( ( a + b ) - c ). The other three operators work the same way.
        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " + "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      } 
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.SUB_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " - "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.DIV_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " / "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }
      else if (( n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && ( n.getLocalName().equals(CacheConstants.MUL_TAG)))
      {
        NodeList nodeList = n.getChildNodes();
        Node node1 = null;
        Node node2 = null;
        int count = 0;
        for ( int i = 0; i < nodeList.getLength(); i++)
        {
          Node currNode = nodeList.item(i);
          if (isNotWSNode( currNode ))
          {
            count++;
            if (count == 1)
              node1 = currNode;
            else if (count == 2)
              node2 = currNode;
          }
        }

        return " ( " + generateDocExprNode(node1, parameterDataType, nsList, cacheName, 
            literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " * "
            + generateDocExprNode(node2, parameterDataType, nsList, cacheName, 
                literalNodeSqlBindCacheItemList, nsHt, cacheManager, useIndexCols, indexColInfo) + " ) ";
      }

      // An arithmetic node whose local name matches none of the four operators yields an empty
      // string.
      return "";
    } // Arithmetic node
    else if ( isPropertyNode( n ) ) 
    {
      String propertyName = getFirstNonWSChildNode(n).getNodeValue(); 
      if ((propertyName!= null) && (propertyName.indexOf("/") != 0))
        propertyName = "/"+propertyName;
      String columnPath = propertyName;
      // An attribute path (last step starting with @) is extracted as it is. An element path gets
      // /text(), e.g. /a:b becomes /a:b/text() while /a:b/@c is unchanged.
      if (!isAttributeAliasedPath(propertyName))
        columnPath = propertyName+"/"+"text()";
      //escape quotes for use inside the SQL string literal
      columnPath = columnPath.replace("'", "''");
      ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
      ArrayList indexColArr    = (ArrayList) indexColInfo.get(1);
      
      String fullColumnPath = expandNSPath(propertyName, "", nsDefnList, nsHt, n);
      if (useIndexCols && isIn(aliasedColList, fullColumnPath))
      {
        //find index in column array
        int index = getIndexColArrIndex(propertyName, nsDefnList, cacheManager, nsHt, n, cacheName, indexColInfo);
        // Index columns are read from the XMLTABLE row rather than extracted from datacol again; N
        // is the position returned above.
        return "v.indexcol"+index;
      }

      //get list of numeric fields in this cache
      ArrayList recordTypeNumInfo = cacheManager.getRecordTypeNumInfo(cacheName, indexColInfo);
      //check if propertyName appears in this list
      if (isIn(recordTypeNumInfo, fullColumnPath))
        return "to_number(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+") ";      
      else if (isIn((cacheManager.getRecordTypeGYearInfo(cacheName)), fullColumnPath))
      {
        // Here and in the neighbouring branches, the quote opened before columnPath is not closed
        // in this string. The text from processNSExtract has to end the path literal and the
        // extractValue call before the format argument is appended.
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GYEAR_FORMAT+")"; 
      } 
      else if (isIn((cacheManager.getRecordTypeGMonthInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GMONTH_FORMAT+")";
      }
      else if (isIn((cacheManager.getRecordTypeGDayInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GDAY_FORMAT+")"; 
      }  
      else if (isIn((cacheManager.getRecordTypeGYearMonthInfo(cacheName)), fullColumnPath))
      {
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GYEARMONTH_FORMAT+")";
      }
      else if (isIn((cacheManager.getRecordTypeGMonthDayInfo(cacheName)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_GMONTHDAY_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTimeInfo(cacheName)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TIME_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTsInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_timestamp(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TS_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeTsTzInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_timestamp_tz(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_TS_TZ_FORMAT+")"; 
      }
      else if (isIn((cacheManager.getRecordTypeDateInfo(cacheName, indexColInfo)), fullColumnPath))
      {      
        return "to_date(extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n)+", "+CacheConstants.ET_DATE_FORMAT+")"; 
      }
      else 
        return " extractValue(t.datacol, '"+columnPath+processNSExtract(nsList, cacheName, nsHt, n);
    } // Property node
    else if ( isLiteralNode( n ) ) 
    {
      String literalNodeVal = getFirstNonWSChildNode(n).getNodeValue().trim();
     
      //construct cache item and add it to literalNodeSqlBindCacheItemList
      CacheItem cKeyItem = new CacheItem();
      cKeyItem.setContent(literalNodeVal);
      cKeyItem.setType(OracleTypes.VARCHAR);
      // The literal is always bound as VARCHAR and never written into the SQL text. The conversion
      // below happens in SQL, chosen by parameterDataType, and list order must match placeholder
      // order.
      literalNodeSqlBindCacheItemList.add(cKeyItem);
      // ET_STRING and any other type fall through to a bare ?, compared as text.
      if (parameterDataType == CacheConstants.ET_NUMBER)
        return " to_number(?) ";
      else if (parameterDataType == CacheConstants.ET_DATE)
        return " to_date(?, "+CacheConstants.ET_DATE_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TS)
        return " to_timestamp(?, "+CacheConstants.ET_TS_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TS_TZ)
        return " to_timestamp_tz(?, "+CacheConstants.ET_TS_TZ_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_TIME)
        return " to_timestamp_tz(?, "+CacheConstants.ET_TIME_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GDAY)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GDAY_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GMONTH)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GMONTH_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GYEAR)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GYEAR_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GMONTHDAY)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GMONTHDAY_FORMAT+") ";
      else if (parameterDataType == CacheConstants.ET_GYEARMONTH)
        return " to_timestamp_tz(?, "+CacheConstants.ET_GYEARMONTH_FORMAT+") ";
      else
        return " ? ";
    } //Literal node
    else 
    {
      throwCSWException("", "Cache-1009", null);
    }
    // Reached only if throwCSWException returns for a node that is not arithmetic, property or
    // literal.
    return "";
  } //generateDocExprNode


  /**
   * getAliasedColList
   * 
   * @param nsHt
   * @param columnList
   * @return columnList with aliases substituted for name spaces
   */
  public static ArrayList getAliasedColList(Hashtable nsHt, ArrayList columnList)
  {
    // Each column is split on SPATIALPATHELEMSEP and its first segment dropped. Remaining segments
    // get the nsHt alias of their namespace, with @ kept in front, e.g. attribute @id whose URL
    // maps to xtns1 becomes @xtns1:id. Segments without a namespace keep the bare name. Null input
    // gives null; an empty list gives an empty list.
    ArrayList aliasedColList = new ArrayList();
    String aliasedColumnName = "";
    if (columnList != null)
    {
      for (int i=0; i<columnList.size(); i++)
      {
        StringTokenizer toker = new StringTokenizer((String)columnList.get(i), CacheConstants.SPATIALPATHELEMSEP); 
        aliasedColumnName = "";
        boolean firstTime = true;
        while (toker.hasMoreElements()) 
        {
          if (!firstTime)
          {
            String temp = (String)toker.nextElement();
            String tempNsUrl = getNsUrlSegment(temp);
            String tempNsName = getNameSegment(temp);
            if ((tempNsUrl != null) && (!tempNsUrl.equals(CSWConstants.NULL)))
            {
              String tempAlias = (String) nsHt.get(tempNsUrl);
              if (tempNsName.indexOf("@") == 0)
                aliasedColumnName += "@"+tempAlias+":"+tempNsName.substring(1);
              else
                aliasedColumnName += tempAlias+":"+tempNsName;
              // A slash is added only between segments, never after the last.
              if (toker.hasMoreElements())
                aliasedColumnName += "/";
            }
            else
            {
              aliasedColumnName += tempNsName;
              if (toker.hasMoreElements())
                aliasedColumnName += "/";
            }
          }
          else
            firstTime = false;
        }
        aliasedColList.add(aliasedColumnName);
      }
      return aliasedColList;
    }
    else
      return null;
  } //getAliasedColList

  /**
   * True when the last segment's name, taken after NS_SEP if present, starts with @. An empty path
   * gives false.
   */
  public static boolean isAttributeExtendedPath(String columnPath)
  {
    StringTokenizer locToker = new StringTokenizer(columnPath, CacheConstants.SPATIALPATHELEMSEP);
    while (locToker.hasMoreElements()) 
    {
      String currTok = (String)locToker.nextElement();
      if (locToker.hasMoreElements())
        continue;
      else 
      {
        if (currTok.indexOf(CacheConstants.NS_SEP) >= 0) 
        {
          if (currTok.substring(currTok.indexOf(CacheConstants.NS_SEP)+1).indexOf("@") == 0)
            return true;
        }
        else
        {
          if (currTok.indexOf("@") == 0)
            return true;
        }
      }
    }
    return false;
  }

  public static boolean isAttributeAliasedPath(String columnPath)
  {
    StringTokenizer locToker = new StringTokenizer(columnPath, "/");
    while (locToker.hasMoreElements()) 
    {
      String currTok = (String)locToker.nextElement();
      if (locToker.hasMoreElements())
        continue;
      else 
      {
        if (currTok.indexOf("@") == 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Returns true when at least one key differs from CSWConstants.NULL; an empty table gives false.
   */
  static boolean isNotNullNSHt(Hashtable nsHt)
  {
    boolean nullNSFound = false;
    Enumeration enum1 = nsHt.keys();
    while (enum1.hasMoreElements())
    {
      String nsKey = (String)enum1.nextElement();
      if (!nsKey.equals(CSWConstants.NULL))
        nullNSFound = true;
    }
    return nullNSFound;
  }

  /**
   * generateXMLTableClause
   * 
   * @param topLocator
   * @param cacheManager
   * @param indexColInfo
   * @return XMLTABLE(...) clause for processing XML
   */

  public static String generateXMLTableClause(String topLocator, CSWCacheManager cacheManager, ArrayList indexColInfo)
  {
    Hashtable nsHt = new Hashtable();
    int nsCount = 0;    
    ArrayList aliasedColList = (ArrayList) indexColInfo.get(0);
    ArrayList indexColArr    = (ArrayList) indexColInfo.get(1); 
    String topLocatorNsUrl = getNsUrlSegment(topLocator);
    String topLocatorNsName = getNameSegment(topLocator);

    //iterate over columns and construct nsHt
    if (aliasedColList != null)
    {
      if ((topLocatorNsUrl != null)&& (!topLocatorNsUrl.equals(CSWConstants.NULL)))
      {
        // The top locator's namespace is registered first, so when it has one its prefix is xtns0.
        // Other URLs get xtns1, xtns2, and so on in order of first appearance, each URL once.
        nsHt.put(topLocatorNsUrl, "xtns"+nsCount);
        nsCount ++;
      }
      for (int i=0; i<aliasedColList.size(); i++)
      {
        StringTokenizer toker = new StringTokenizer((String)aliasedColList.get(i), CacheConstants.SPATIALPATHELEMSEP); 
        while (toker.hasMoreElements()) 
        {
          String temp = (String)toker.nextElement();
          String tempNsUrl = getNsUrlSegment(temp);
          getNameSegment(temp);

          if ((tempNsUrl != null)&& (!tempNsUrl.equals(CSWConstants.NULL))&& (nsHt.get(tempNsUrl) == null))
          {
            nsHt.put(tempNsUrl, "xtns"+nsCount);
            nsCount ++;
          } 
        }
      }
    }
    ArrayList aliasedColListLocal = getAliasedColList(nsHt, aliasedColList);
    //got nsHt

    //build XMLTABLE and enclosing XMLNAMESPACES clauses
    StringBuffer sqlStr = new StringBuffer("XMLTable( ");
    //XMLNAMESPACES clause 
    if ((nsHt.size() >0)&&(isNotNullNSHt(nsHt)))
    {
      sqlStr.append(" XMLNamespaces (");
      // Hashtable gives no key order, so namespace declaration order is unspecified; the prefixes
      // are fixed above, so meaning does not change. Only URLs other than CSWConstants.NULL are
      // put into nsHt, so every key passes the check below and commas fall only between entries.
      Enumeration enum1 = nsHt.keys();
      while (enum1.hasMoreElements())
      {
        String nsKey = (String)enum1.nextElement();
        String nsVal = (String)nsHt.get(nsKey);
        if (!nsKey.equals(CSWConstants.NULL))
        {
          sqlStr.append("'"+nsKey+"'"+ " as "+"\""+nsVal+"\" ");
          if (enum1.hasMoreElements())
            sqlStr.append(",");
        }
      }
      sqlStr.append("), ");
    }

    //XMLTABLE clause
    if (!topLocatorNsUrl.equals(CSWConstants.NULL))
    {
      String prefix = (String)nsHt.get(topLocatorNsUrl);
      sqlStr.append("'"+prefix+":"+topLocatorNsName+"' PASSING t.datacol COLUMNS ");
    }
    else
      sqlStr.append("'"+topLocatorNsName+"' PASSING t.datacol COLUMNS ");
    // Column i is named indexcol plus i and takes its type and length from indexColArr entry i, so
    // the aliased list and indexColArr must stay parallel. getIndexColArrIndex returns the same
    // position for v.indexcolN. Example: a varchar entry with length 100 gives indexcol0
    // varchar2(100) PATH 'xtns1:title/text()'.
    for (int i=0; i< aliasedColListLocal.size(); i++)
    {
      String col = (String)aliasedColListLocal.get(i); 
      //look up column data type
      String colExtractType = ((String[])indexColArr.get(i))[0];
      String colExtractLength = ((String[])indexColArr.get(i))[1];

      if (isTypeVarChar(colExtractType))
      {
        sqlStr.append("indexcol"+i+" varchar2("+colExtractLength+") PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        // Commas go between columns only, never after the last.
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeChar(colExtractType))
      {
        sqlStr.append("indexcol"+i+" char("+colExtractLength+") PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeTs(colExtractType))
      {
        // Timestamp columns always use precision 6; timestamp with time zone and DATE ignore the
        // stored length.
        sqlStr.append("indexcol"+i+" timestamp(6) PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeTsTz(colExtractType))
      {
        sqlStr.append("indexcol"+i+"  timestamp with time zone"+" PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else if (isTypeDate(colExtractType))
      {
        sqlStr.append("indexcol"+i+" "+"DATE"+" PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
      else //everything else
      {
        // Other types take the length only when one is given, e.g. NUMBER stays NUMBER and with
        // length 10 becomes NUMBER(10).
        if (colExtractLength == null)
          sqlStr.append("indexcol"+i+" "+colExtractType+"  PATH ");
        else
          sqlStr.append("indexcol"+i+" "+colExtractType+"("+colExtractLength+")"+"  PATH ");
        if (isAttributeAliasedPath(col))
          sqlStr.append("'"+col+"'");
        else
          sqlStr.append("'"+col+"/text()'");
        if (i<aliasedColListLocal.size()-1)
          sqlStr.append(",");
      }
    }

    sqlStr.append(")");
    return sqlStr.toString();
  } //generateXMLTableClause

  //drops a leading forward slash, then removes everything up to and including
  //the next forward slash
  public static String removeRoot(String inputStr)
  {
    String tempStr = inputStr;
    if (inputStr == null)
      return null;
    if (inputStr.indexOf("/") == 0)
      tempStr = inputStr.substring(1);  
    // /a/b/c and a/b/c both give b/c. When no further slash follows, as in /a, indexOf returns -1
    // and the whole remainder a is returned.
    return tempStr.substring(tempStr.indexOf("/")+1);
  }

}
