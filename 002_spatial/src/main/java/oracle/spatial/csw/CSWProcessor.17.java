package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CSWProcessor 
{
	

  static Logger logger = Logger.getLogger(CSWProcessor.class.getName());

  /**
   * Checking if the top-level node corresponds to a comparision operator.
   * 
   * param node , tlfilterQuery
   * param namespaceList
   * return boolean
   */
  static boolean isComparisonOps(final Node node, 
                                 ArrayList namespaceList,
                                 final boolean tlfilterQuery)
  {
    // With tlfilterQuery set, the node itself must be one of the OGC comparison elements.
    // Otherwise its children are checked: the result is true only if at most one child passes
    // isNotWSNode and that child is a comparison element. A node with no such child also gives
    // true. Every checked node must have a namespace URI, since equals is called on it.
    getOGCAlias(namespaceList);
    int count = 0;
    final NodeList result = node.getChildNodes();

    if (tlfilterQuery)
    {
      final Node theNode = node;

      if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
          && theNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      for (int i = 0; i < result.getLength(); i++)
      {
        final Node thisNode = result.item(i);

        if (isNotWSNode(thisNode))
        {
          count++;
          if (!(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                thisNode.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)))
          {
            return false;
          }
        }
        // Checked after each child, so a second counted child gives false at once, even if both
        // children are comparison elements.
        if (count > 1)
          return false;
      }
      return true;
    }
  }

  /**
   * Checking if the top-level node corresponds to a spatial operator.
   * 
   * param node , tlfilterQuery
   * param namespaceList
   * return boolean
   */
  static boolean isSpatialOps(final Node node, 
                              ArrayList namespaceList,
                              final boolean tlfilterQuery)
  {
    // Same rules as isComparisonOps, applied to the OGC spatial operator elements.
    getOGCAlias(namespaceList);
    final NodeList result = node.getChildNodes();
    int count = 0;

    if (tlfilterQuery)
    {
      final Node theNode = node;

      if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
          && theNode.getLocalName().equals(CacheConstants.BBOX_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.BEYOND_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.CONTAINS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.CROSSES_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.DWITHIN_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.DISJOINT_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.EQUALS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.TOUCHES_TAG))
      {
        return true;
      }
      else if (theNode.getNamespaceURI().equals(CacheConstants.OGC_URL)
               && theNode.getLocalName().equals(CacheConstants.WITHIN_TAG))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      for (int i = 0; i < result.getLength(); i++)
      {
        final Node thisNode = result.item(i);

        if (isNotWSNode(thisNode))
        {
          count++;
          if (!(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                thisNode.getLocalName().equals(CacheConstants.BBOX_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.BEYOND_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.CONTAINS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.CROSSES_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.DWITHIN_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.DISJOINT_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.EQUALS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.INTERSECTS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.OVERLAPS_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.TOUCHES_TAG))
              && !(thisNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   thisNode.getLocalName().equals(CacheConstants.WITHIN_TAG)))
          {
            return false;
          }
        }
        if (count > 1)
          return false;
      }
      return true;
    }
  }

  /**
   * Returns the part after the first COLON separator, or the name unchanged when there is none.
   * Only the first separator counts.
   */
  static String trimNS(final String qname)
  {
    int sepPos = qname.indexOf(CacheConstants.COLON);

    if (sepPos == -1)
      return qname;
    return qname.substring(sepPos + 1);
  }

  /**
   * True for comments and for text nodes that are empty or only whitespace. Every other node is
   * significant, including CDATA, whose node name is not "#text".
   */
  static boolean canIgnoreNode(Node node)
  {
    short nodeType = node.getNodeType();

    if (node.getNodeName().equals("#text") &&
        (node.getNodeValue() == null || node.getNodeValue().trim().equals("")))
      return true;
    if (nodeType == Node.COMMENT_NODE)
      return true;
    return false;
  }

  /**
   * This function takes a connection, prepared statement and some 
   * objects (CacheItems) which is used for binding with the 
   * prepared statement.
   * 
   * param conn
   * param stmt
   * param inParam
   * return void. The binding is done with the prepared statement,
   * argument (stmt of type OraclePreparedStatement 
   * 
   */
  public static void bindInputParams(Connection conn,
                                     OraclePreparedStatement stmt,
                                     ArrayList inParam) throws SQLException
  {
    // Binds list position i to JDBC parameter i + 1, since JDBC numbers parameters from one. Each
    // item's content must be of the Java class its type expects, such as Float for FLOAT or
    // BigDecimal for REAL, or the cast throws ClassCastException. A null or empty list binds
    // nothing.
    if (inParam == null || inParam.size() == 0)
      return;

    for (int i = 0; i < inParam.size(); i++)
    {
      CacheItem item = (CacheItem)inParam.get(i);

      if (item.getType() == oracle.jdbc.OracleTypes.VARCHAR)
      {
        logger.finest("stmt.setString(" + (i + 1) + ", item.strVal());");
        stmt.setString(i + 1, item.strVal());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.FLOAT)
      {
        stmt.setFloat(i + 1, ((Float)item.getContent()).floatValue());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.DOUBLE)
      {
        stmt.setDouble(i + 1, ((Double)item.getContent()).doubleValue());
      }
      else if (item.getType() == java.sql.Types.REAL)
      {
        stmt.setBigDecimal(i + 1, ((BigDecimal)item.getContent()));
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.NUMBER || 
      		item.getType() == oracle.jdbc.OracleTypes.INTEGER)
      {
        // NUMBER and INTEGER items accept Integer, oracle.sql NUMBER or Double content, matched by
        // exact class name. Content of any other class binds nothing at this position.
        if (item.getContent().getClass().getName().equals(
            "java.lang.Integer"))
          stmt.setInt(i + 1, ((Integer)item.getContent()).intValue());
        else if (item.getContent().getClass().getName().equals(
            "oracle.sql.NUMBER"))
          stmt.setNUMBER(i + 1, ((NUMBER)item.getContent()));
        else if (item.getContent().getClass().getName().equals(
            "java.lang.Double"))
          stmt.setDouble(i + 1, ((Double)item.getContent()).doubleValue());
      }
      else if (item.getType() == CacheConstants.SPATIAL_TYPE)
      {
        // JGeometry.store needs the connection to build the database geometry object, which is why
        // conn is passed in.
        stmt.setObject(i + 1, JGeometry.store(
            (JGeometry)item.getContent(), conn));
      }
      else if(item.getType() == CacheConstants.XML_TYPE)
      {
        stmt.setObject(i+1, (XMLType)item.getContent());
      }
      else if (item.getType() == oracle.jdbc.OracleTypes.ROWID)
      {
        stmt.setROWID(i + 1, (ROWID)item.getContent());
      } else if(item.getType() == oracle.jdbc.OracleTypes.ARRAY) {
        stmt.setObject(i+1, (Object)item.getContent());
      }
    }
  }

  /**
   *  Get the list of Spatial column names
   *  
   *  @param String typeName
   *  @return a list of strings (column names)
   */
  public static ArrayList getTypeSpatialColList(String typeName)
  {
    return null;
  }

  /**
   * args[0] is read as the schema location even though validation is off, so both arguments must
   * be given. args[1] is the request document.
   */
  public static void main(String args[]) throws Exception
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());

      OracleConnection conn = (OracleConnection)DriverManager
          .getConnection("jdbc:oracle:thin:@host:11010:rc5", " ", " ");

      OracleConnection adminConn = (OracleConnection)DriverManager
          .getConnection("jdbc:oracle:thin:@host:11010:rc5", " ", " ");

      String csw_cache_id = WSProperties
          .getProperty("CSW_CACHE_ID");
      WSProperties
          .getProperty("CSW_ADMIN_CONN_NAME");

      DriverManager.registerDriver(new OracleDriver());
      CSWCacheManager cswCache = CSWCacheLoader.getCache(csw_cache_id);

      // An id not yet loaded is loaded once with this connection and then fetched again.
      if (cswCache == null)
      {
        CSWCacheLoader.load(csw_cache_id, conn);
        cswCache = CSWCacheLoader.getCache(csw_cache_id);
      }

      cswCache.loadTable("http://www.opengis.net/cat/csw", "Record", conn);
      cswCache.loadTable(CSWConstants.NULL, "metadata", conn);

      CSWResultSetCache rsCache = new CSWResultSetCache();

      XSDBuilder builder = new XSDBuilder();
      XMLSchema schema = null;
      URL schemaurl = Util.createURL(args[0]);
      URL xmlurl = null;
      // schema validation is switched off
      boolean validateSchema = false;

      DOMParser parser = new DOMParser();

      if (validateSchema)
      {
        schema = (XMLSchema)builder.build(schemaurl);
        xmlurl = Util.createURL(args[1]);
        parser.setXMLSchema(schema);
        parser.setValidationMode(3);
        parser.setPreserveWhitespace(true);
      }
      else
      {
        xmlurl = Util.createURL(args[1]);
        parser.setValidationMode(0);
        parser.setPreserveWhitespace(true);
      }
      parser.setErrorStream(System.out);
      parser.parse(xmlurl);

      XMLDocument xmlDoc = (XMLDocument)parser.getDocument();
      XMLElement element = (XMLElement)xmlDoc.getDocumentElement();

      logger.finest("Parsing Done.");

      XMLElement cswResult = processCSWRequest(element, adminConn, conn,
          cswCache, rsCache, "http://host:8888",
          "/cswservlet",
          "/SpatialWS051103-context-root"
              + "/SpatialWS051103SoapHttpPort");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      ((XMLDocument)cswResult.getOwnerDocument()).print(bos,
          "UTF-8");
      bos.close();

      logger.debug(bos.toString());

    }
    catch (XMLParseException e)
    {
      logger.error(e);
    }
    catch (SQLException e)
    {
      logger.error(e);
    }
  }


  static Hashtable exceptionMessageBundle = new Hashtable();

  /**
   * nsList holds String pairs of {declared attribute name, namespace URI}. For {"xmlns:ogc", uri}
   * it returns "ogc:". Declarations without a colon, such as plain "xmlns", give nothing, so null
   * means there is no prefixed declaration for ns. When several match, the last in the list wins.
   */
  static String getAliasInfo(final ArrayList nsList, final String ns)
  {
    String result = null;

    for (int index = 0; index < nsList.size(); index++)
    {
      String[] tmp = (String[])(String[])nsList.get(index);

      if (tmp[1].equals(ns))
      {
        if (tmp[0].indexOf(":") > 0)
          result = tmp[0].substring(tmp[0].indexOf(":") + 1) + ":";
      }
    }
    return result;
  }

  /**
   * Drops the first step of a slash-separated path and rejoins the rest with "/". Empty tokens are
   * skipped, so "/csw:Record/dc:title/x" and "csw:Record/dc:title/x" both give "dc:title/x". A
   * one-step path gives "".
   */
  static String eliminatePrefix(final String src)
  {
    String result = "";

    boolean firstTime = true;
    boolean retainSLashFlag = true;

    StringTokenizer st = new StringTokenizer(src, "/");

    while (st.hasMoreTokens())
    {
      String token = (String)st.nextToken();

      if (firstTime == true)
      {
        firstTime = false;
      }
      else if (retainSLashFlag)
      {
        result += token;
        retainSLashFlag = false;
      }
      else
      {
        result += "/" + token;
      }
    }
    return result;
  }

  /**
   * True when the path, with its prefixes resolved, names one of the columns. eliminatePrefix
   * drops one leading step and expandNSPath drops another, so "/R/a:b/c:d" is matched on its c:d
   * step only. An unresolvable prefix yields null, which matches no column.
   */
  static boolean isTSCol(final String path,
                         final String fromNS,
                         final ArrayList columns, final String ogcAlias, ArrayList propertyNameTable, final Hashtable namespaceTable, final Node node)
  {
    String l_propertyPath = eliminatePrefix(path);

    logger.finest("propertyPath : " + path);
    logger.finest("prefix: " + fromNS);
    logger.finest("nsAlias : " + ogcAlias);
    logger.finest("l_propertyPath : " + l_propertyPath);

    String l_result = expandNSPath(l_propertyPath, ogcAlias, propertyNameTable, namespaceTable, node);

    if (isIn(columns, l_result))
    {
      logger.finest("RETURNING TRUE: ");
      return true;
    }
    else
    {
      logger.finest("RETURNING FALSE: ");
      return false;
    }
  }

  static boolean isTSCol(final String path, final String colName,
                         final String schemaName, String ogcAlias, ArrayList propertyNameTable, 
                         final Node node, final Hashtable namespaceTable, final CSWCacheManager cache)
  {
    return true;

  } /*--- isTSCol () ---*/

  /**
   * Exact, case-sensitive match by linear scan. A null list holds nothing and gives false.
   */
  static boolean isIn(ArrayList al, final String path)
  {
    if (al != null)
    {
      for (int index = 0; index < al.size(); index++)
      {
        String record = (String)al.get(index);

        logger.finest(record);

        if (record.equals(path))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Turns a slash-separated path into the cache's form. Each step becomes namespace URI, NS_SEP,
   * local name, and steps are joined by SPATIALPATHELEMSEP. The first step is always dropped, and
   * steps without a prefix get CSWConstants.NULL as their namespace. A path of one step or none
   * gives the empty string.
   */
  static String expandNSPath(final String pathValue,
                             final String defaultNS,
                             final ArrayList propertyNameTable,
                             final Hashtable namespaceTable, 
                             final Node node)
  {

    StringTokenizer st = new StringTokenizer(pathValue, "/");
    int count = 0;
    boolean firstTime = true;
    String resultPath = "";

    /*-----------------------------------------------------------
     * for separating namespace from the xpath
     *---------------------------------------------------------*/
    String nsPrefix = null;
    String nsValue = null;
    String value = null;
    String localName = null;
    String tmpString = null;
    String clause = null;
    boolean attribute = false;

    while (st.hasMoreTokens())
    {
      attribute = false;
      nsPrefix = null;
      nsValue = null;
      value = (String)st.nextToken();
      clause =  null;

      // StringTokenizer skips empty tokens, so a leading slash does not count as the dropped step:
      // "/R/dc:t" and "R/dc:t" both drop R.
      if (count == 0)
      {
        count++;
        continue;
      }

      logger.finest("Item : " + value);

      /* ---
       * An item that is not of the form n1:value
       * gets the default namespace value prepended.
       * ---*/

      if (value != null && !value.equals("") && value.indexOf(":") > -1)
      {
        if (value.indexOf("@") == 0)
          attribute = true;

        // For "@dc:lang" the prefix is first taken as "@dc", and the '@' is then stripped to leave
        // "dc". The '@' is put back in front of the local name below.
        nsPrefix = value.substring(0, value.indexOf(":"));

        if (attribute)
          nsPrefix = nsPrefix.substring(1);

        localName = value.substring(value.indexOf(":") + 1);

      } /*--- if value != null ---*/
      else
      {
        // Unprefixed steps are copied as they are, including any leading '@', and never fail
        // resolution.
        if (value.indexOf("@") == 0)
          attribute = true;
        if (firstTime == true)
        {
          resultPath += CSWConstants.NULL + CacheConstants.NS_SEP + value;
          firstTime = false;
        }
        else
          resultPath += CacheConstants.SPATIALPATHELEMSEP + 
          CSWConstants.NULL + CacheConstants.NS_SEP + value;
        continue;
      } /*--- if value != null else ---*/

      /* -----
       * Resolve namespace off the path from 
       * documents namespace definitions.
       * -----*/

      clause = "xmlns:" + nsPrefix;

      // Looks up the declaration named xmlns:prefix visible from node. If none is found the method
      // returns null at once, discarding the steps already built.
      if (nsValue == null)
      {
        nsValue = resolveNSValue(namespaceTable, node, clause);
      }

      if (nsValue != null)
      {
        tmpString = nsValue;

        if (attribute == false)
          tmpString += CacheConstants.NS_SEP + localName;
        else
          tmpString += CacheConstants.NS_SEP + "@" + localName;

        if (firstTime == true)
        {
          resultPath += tmpString;
          firstTime = false;
        }
        else
        {
          resultPath += CacheConstants.SPATIALPATHELEMSEP + tmpString;
        } /*--firstTime--*/
      }

      else
        return null;
    }
    return resultPath;
  } /*--- expandNSPath ()---*/


  /**
   * processCSW()
   * processor's entry point. The CSWProcessor parses the CSW Request.
   * param  pointer to a XMLElement in memory.
   * thread
   * return CSW response.
   */

  public static XMLElement processCSW(Element e,
                                      Connection conn, 
                                      Connection adminConn,
                                      CSWCacheManager cswCache, 
                                      CSWCacheSyncThread thr)
  {
    XMLElement cswResult = null;

    
    // A new result-set cache is made for each request.
    CSWResultSetCache rsCache = new CSWResultSetCache();

    try
    {
      boolean startSync = false;

      // The metadata writer lock covers the whole first-time load, so two requests cannot both see
      // the cache as unloaded and load it twice. The finally below releases it even when loading
      // throws.
      cswCache.writerMDLock();

      try
      {
        if (!cswCache.IsCacheLoaded())
        {
          cswCache.loadCSWTypeInfo(adminConn, false);

          ArrayList typeCols = WSProperties.getCachedRecordTypes();

          if (typeCols != null)
          {
            for (int index = 0; index < typeCols.size(); index++)
            {
              // The lock key is the two parts of the record type joined by NS_SEP. Init, lock and
              // unlock must build exactly the same key, or the unlock will not match the lock.
              cswCache.initDataLocks(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP 
                  + ((String[])typeCols.get(index))[1]);
              
              cswCache.writerDataLock(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP 
                  + ((String[])typeCols.get(index))[1]);

              // Unlocking in finally keeps a failed loadTable from leaving this type's data lock
              // held while the exception unwinds to the outer catch.
              try
              {
                cswCache.loadTable(((String[])typeCols.get(index))[0],
                    ((String[])typeCols.get(index))[1],
                    adminConn);
              }
              finally
              {
                cswCache.writerDataUnLock(((String[])typeCols.get(index))[0]
                  + CacheConstants.NS_SEP
                  + ((String[])typeCols.get(index))[1]);
              }
            }
            // Reached only when the record type list is non-null. Otherwise the cache stays marked
            // unloaded and the next request tries the load again.
            startSync = true;
            cswCache.setCacheLoaded(true);
          }
        }
      }
      finally
      {
        cswCache.writerMDUnLock();
      }

      // The sync thread starts only after the metadata lock is released, and only in the request
      // that performed the load.
      if(startSync)
      {
        thr.start();
      }
      
      cswResult = processCSWRequest((XMLElement)e, conn, adminConn,
          cswCache, rsCache, "http://host:8888/",
          "cswservlet","SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");

    }
    catch (ClassCastException ce)
    {
      logger.error(ce);
    }
    catch (Exception ex)
    {
      // Any failure, including one from the load above, is logged and the caller gets null instead
      // of an exception.
      logger.error(ex);
    }
    return cswResult;
  }

  public static void extractNS(Node _node, Hashtable nsTable,
                              CSWRequest cswRequest) throws CSWException
  {
    Node node;
    try
    {
      node = _node;
      // getAttributes returns null for non-element nodes, so the node passed in must be an
      // element. The loop below recurses only into elements.
      NamedNodeMap attrMap = node.getAttributes();

      for (int index = 0; index < attrMap.getLength(); index++)
      {
        Node attrNode = (Node)attrMap.item(index);

        logger.finest("attrNode Name : " + attrNode.getNodeName());
        logger.finest("attrNode Value : " + attrNode.getNodeValue());
        
        if (attrNode.getNodeName().trim().startsWith("xmlns:"))
        {
          // Keys are new Object[] pairs, and arrays use identity for equals and hashCode.
          // Hashtable.get with a freshly built array of equal contents will therefore not find the
          // entry.
          nsTable.put(new Object[] { node, getPathQualifiedName(node, attrNode) }, 
              attrNode.getNodeValue());
        } 
        
        else 
        {
          // The default namespace declaration has no colon, so it is matched by its exact name and
          // stored the same way as prefixed ones.
          if(attrNode.getNodeName().equals("xmlns"))
          nsTable.put(new Object[] { node, getPathQualifiedName(node, attrNode) }, 
              attrNode.getNodeValue());
        }
        
      }
      for (Node child = node.getFirstChild(); child != null; child = child
          .getNextSibling())
      {
        if (child instanceof Element)
          extractNS((Element)child, nsTable, cswRequest);
      }

    }
    catch (Exception ee)
    {
      logger.error(ee);
      // Any failure while walking the tree is logged and reported through throwCSWException with
      // code CSW-1017.
      throwCSWException(cswRequest, "CSW-1017", ee);
    }
  }

  /**
   * This two-argument form always appends the attribute name.
   */
  public static String getPathQualifiedName(Node node, Node attrNode)
  {
    return getPathQualifiedName(node, attrNode, 1); //include attr
  }

  /**
   * Builds the path from the document element down to node. Each step is namespace URI, NS_SEP,
   * local name, and steps are joined by PATH_SEP. Only the outermost call passes includeAttr 1, so
   * ATTR_SEP and the attribute name are added once, after the last step. For xmlns:g on element b
   * inside root a, the result is uriA NS_SEP a PATH_SEP uriB NS_SEP b ATTR_SEP xmlns:g.
   */
  public static String getPathQualifiedName(Node node, Node attrNode,
                                            int includeAttr)
  {
    if (node == null)
    {
      return "";
    }
    // Reaching the Document, or null above a detached node, ends the recursion with an empty
    // parent path. The next step down then starts the path with no leading PATH_SEP.
    if (node instanceof Document)
    {
      return "";
    }

    else
    {
      if (includeAttr == 1)
      {
        String parentPath = getPathQualifiedName(node.getParentNode(),
            attrNode, 0);

        if (parentPath == null || parentPath.equals(""))
          return node.getNamespaceURI() + CacheConstants.NS_SEP + 
            node.getLocalName() + CacheConstants.ATTR_SEP + attrNode.getNodeName();
        else
          return parentPath + CacheConstants.PATH_SEP +  
              node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName() + 
              CacheConstants.ATTR_SEP + attrNode.getNodeName();
      }
      else
      {
        String parentPath = getPathQualifiedName(node.getParentNode(),
            attrNode, 0);
        if (parentPath == null || parentPath.equals(""))
          return node.getNamespaceURI() + CacheConstants.NS_SEP + node.getLocalName();
        else
          return parentPath + CacheConstants.PATH_SEP + node.getNamespaceURI() +
            CacheConstants.NS_SEP + node.getLocalName();
      }

    }

  }

}
