/*
 * Static helpers for the WFS request code, with no state beyond one shared logger. The helpers
 * resolve namespace prefixes from a request's root attribute pairs and scoped declarations. They
 * expand XPath steps written as [*] into numbered steps by probing an XML document, and classify
 * or map database column type names. They grow a running bounding box through JGeometry, release
 * WFS locks through MDSYS.SDO_WFS_LOCK calls on a JDBC connection, and pack Java lists into Oracle
 * collection types. Bounding-box callers must seed the box with first set to true before merging
 * further boxes into it.
 */
package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.jdbc.extensions.WLConnection;

public class WFSUtil
{
  /**
   * Shared by every method here; the finest-level calls trace intermediate values, and errors are
   * logged before being rethrown or mapped.
   */
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSUtil");

  /**
   * Each rootAttrs entry is a String[] of {attribute name, value}. The first entry whose value is
   * the WFS namespace URL ends the search: "xmlns:wfs" gives "wfs", and a name without a colon,
   * such as "xmlns", gives null.
   */
  static String getWFSAlias(ArrayList rootAttrs)
  {
    String alias = null;

    for (int i = 0; i < rootAttrs.size(); i++)
    {
      String[] attr = (String[])rootAttrs.get(i);
      if (attr[1].equals(CacheConstants.WFS_URL))
      {
        int colonPos = -1;

        colonPos = attr[0].indexOf(CacheConstants.COLON);

        if (colonPos != -1)
          alias = attr[0].substring(colonPos + 1);
        break;
      }
    }

    return alias;
  }
  /**
   * Splits the path on "/" and, for each prefixed step, copies the matching "xmlns:prefix"
   * declaration from rootAttrs into nsAliases; unprefixed steps are skipped. For
   * "wfs:Query/myns:Road" both xmlns:wfs and xmlns:myns are added when declared.
   */
  static void accumulateNsAliasList(String path, ArrayList rootAttrs, Hashtable nsAliases) {
    StringTokenizer steps = new StringTokenizer(path, "/");

    while (steps.hasMoreTokens()) {
      String step = steps.nextToken();
      if (step.indexOf(":") > -1) {
        String prefix = step.substring(0, step.indexOf(":"));
        for (int i = 0; i < rootAttrs.size(); i++) {
          String[] attr = (String[])rootAttrs.get(i);
          // An existing key is never overwritten, so the first declaration found for a prefix,
          // including one added by an earlier call with the same table, wins.
          if ((attr[0].equals("xmlns:" + prefix)) && (nsAliases.get("xmlns:" + prefix) == null))
          {
            nsAliases.put("xmlns:" + prefix, attr[1]);
          }
        }
      } }
  }

  /**
   * Unlike getWFSAlias, a matching name without a colon is not turned into null: indexOf gives -1,
   * so substring(0) returns the whole name, for example "xmlns".
   */
  static String getGMLAlias(ArrayList rootAttrs) {
    for (int i = 0; i < rootAttrs.size(); i++) {
      String[] attr = (String[])rootAttrs.get(i);
      if (attr[1].equals(CacheConstants.GML_URL))
        return attr[0].substring(attr[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  /**
   * Searches the request's root attributes for the given namespace URL and returns the text after
   * the colon of the first matching name; null when the request has no root attributes or none
   * matches.
   */
  static String getFMAliasName(WFSRequest request, String nsUrl) {
    ArrayList rootAttrs = request.getRootAttrs();
    if (rootAttrs == null) return null;
    for (int i = 0; i < rootAttrs.size(); i++) {
      String[] attr = (String[])rootAttrs.get(i);
      if (attr[1].equals(nsUrl))
        return attr[0].substring(attr[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  /**
   * Same lookup as getGMLAlias, for the OGC namespace URL.
   */
  static String getOGCAlias(ArrayList rootAttrs) {
    for (int i = 0; i < rootAttrs.size(); i++) {
      String[] attr = (String[])rootAttrs.get(i);
      if (attr[1].equals(CacheConstants.OGC_URL))
        return attr[0].substring(attr[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  /**
   * Builds a declaration string such as 'xmlns:a="url" ' for every entry, each followed by a
   * space, in Hashtable enumeration order, which is unspecified. An empty table gives "".
   */
  static String getNSAliasStr(Hashtable nsAliases) {
    Enumeration names = nsAliases.keys();
    String declarations = "";
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      String nsUrl = (String)nsAliases.get(name);
      declarations = declarations + name + "=" + "\"" + nsUrl + "\" ";
    }

    return declarations;
  }

  /**
   * Resolves the prefix for a namespace URI. Without a node, the prefix comes from the attribute
   * list, whose names WFSProcessor.populateNameSpaceDefnList has already stripped of "xmlns:".
   * With a node, the prefix is resolved in the request's scoped namespaces. In every path, when
   * nothing usable is found, the well-known URIs fall back to the fixed prefixes xsd, gml, ogc or
   * wfs, and any other URI gives null.
   */
  static String getNSAlias(String nsUrl, ArrayList nsList, WFSRequest request, Node node)
  {
    if (nsUrl == null) return null;

    // nsList here holds String[] {prefix, URL} pairs, and the first pair whose URL matches wins.
    if (node == null)
    {
      for (int i = 0; i < nsList.size(); i++) {
        String[] ns = (String[])nsList.get(i);
        if (ns[1].equals(nsUrl))
          return ns[0];
      }
      if (nsUrl != null) {
        if (nsUrl.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (nsUrl.equals(CacheConstants.GML_URL))
          return "gml";
        if (nsUrl.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (nsUrl.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }

    // resolveNSContentValue returns the declaring attribute name for nsUrl as seen from this node,
    // such as "xmlns:gml" or "xmlns", or null.
    String attrName = WFSProcessor.resolveNSContentValue(request
      .getScopedNSList(), node, nsUrl);
    if (attrName == null)
    {
      if (nsUrl != null) {
        if (nsUrl.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (nsUrl.equals(CacheConstants.GML_URL))
          return "gml";
        if (nsUrl.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (nsUrl.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }if (attrName.equals("xmlns"))
    {
      if (nsUrl != null) {
        if (nsUrl.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (nsUrl.equals(CacheConstants.GML_URL))
          return "gml";
        if (nsUrl.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (nsUrl.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }if (attrName.indexOf("xmlns:") == 0)
      return attrName.substring("xmlns:".length());

    if (nsUrl != null) {
      if (nsUrl.equals("http://www.w3.org/2001/XMLSchema"))
        return "xsd";
      if (nsUrl.equals(CacheConstants.GML_URL))
        return "gml";
      if (nsUrl.equals(CacheConstants.OGC_URL))
        return "ogc";
      if (nsUrl.equals(CacheConstants.WFS_URL)) {
        return "wfs";
      }
    }
    return null;
  }

  /**
   * nsTable maps prefix to URL, so this is a reverse lookup by value, returning the first match in
   * enumeration order. Only the XML Schema URI has a fallback prefix here; other unmatched URIs
   * give null.
   */
  static String getNSAlias(String nsUrl, Hashtable nsTable) {
    Enumeration aliases = nsTable.keys();
    while (aliases.hasMoreElements()) {
      String alias = (String)aliases.nextElement();
      if (((String)nsTable.get(alias)).equals(nsUrl)) {
        return alias;
      }
    }

    if ((nsUrl == null) || 
      (!nsUrl.equals("http://www.w3.org/2001/XMLSchema")))
    {
      return null;
    }

    return "xsd";
  }

  /**
   * Each pass replaces every path holding "[*]" with one copy per matching node, numbered from 1,
   * and marks the old slot null instead of removing it, so indices stay stable during the scan.
   * For "a/b[*]/c[*]" where a/b matches twice, the first expansion gives "a/b[1]/c[*]" and
   * "a/b[2]/c[*]", whose own stars are then expanded. The loop bound reads paths.size() each time,
   * so entries appended in a pass are scanned in that same pass. A prefix with no matches produces
   * no paths at all. Nulls are dropped at the end, leaving only star-free paths.
   */
  public static ArrayList<String> enumeratePaths(XMLDocument doc, String path, Hashtable<String, String> nsTable)
    throws XSLException
  {
    ArrayList paths = new ArrayList();

    String curPath = null;
    String starPrefix = null;
    paths.add(path);
    while (hasStar(paths))
    {
      for (int j = 0; j < paths.size(); j++)
      {
        if (paths.get(j) != null)
        {
          curPath = (String)paths.get(j);
          if (hasStar(curPath))
          {
            paths.set(j, null);
            // Only the first "[*]" is expanded, and the count is taken for the prefix alone. Later
            // stars stay in the suffix for a later iteration.
            starPrefix = getStarPrefix(curPath);
            String starSuffix = getStarSuffix(curPath);
            int count = getCount(starPrefix, nsTable, doc);
            for (int m = 1; m < count + 1; m++)
            {
              paths.add(starPrefix + '[' + m + ']' + starSuffix);
            }
          }
        }
      }
    }

    ArrayList result = new ArrayList();
    for (int j = 0; j < paths.size(); j++)
    {
      if (paths.get(j) != null)
      {
        result.add(paths.get(j));
      }
    }
    return result;
  }

  /**
   * Probes path[1], path[2] and so on from the document root until a probe does not select exactly
   * one node, and returns the last index that did. With three matches, probes 1 to 3 succeed,
   * probe 4 finds nothing and 3 is returned; with none, 0.
   */
  public static int getCount(String path, Hashtable<String, String> nsTable, XMLDocument doc)
    throws XSLException
  {
    int count = 0;
    int found = 1;
    int index = 1;

    XMLElement root = (XMLElement)doc.getDocumentElement();

    Object nodes = null;
    XMLElement nsResolver = null;
    // The resolver element is built once and reused for every probe. Without a namespace table,
    // prefixed steps in the path have nothing to resolve against.
    if ((nsTable != null) && (nsTable.size() != 0))
    {
      nsResolver = getNSResolver(nsTable);
    }
    while (found != 0)
    {
      nodes = null;
      if ((nsTable != null) && (nsTable.size() != 0))
      {
        nodes = root.selectNodes(path + 
          "[" + index + "]", 
          nsResolver);
      }
      else {
        nodes = root.selectNodes(path + 
          "[" + index + "]", 
          null);
      }
      if (((NodeList)nodes).getLength() == 1)
      {
        found = 1;
        count = index;
        index++;
      }
      else
      {
        found = 0;
      }
    }
    return count;
  }

  /**
   * True when the path contains the literal "[*]"; a null path counts as star-free.
   */
  public static boolean hasStar(String path) {
    if (path == null) return false;
    if (path.indexOf("[*]") > -1) return true;
    return false;
  }

  /**
   * Null slots, which enumeratePaths uses for already expanded paths, are skipped.
   */
  public static boolean hasStar(ArrayList<String> paths) {
    for (int i = 0; i < paths.size(); i++)
      if ((paths.get(i) != null) && 
        (hasStar((String)paths.get(i))))
        return true;
    return false;
  }

  /**
   * Everything before the first "[*]", for example "a/b" from "a/b[*]/c".
   */
  public static String getStarPrefix(String path) {
    return path.substring(0, path.indexOf("[*]"));
  }

  /**
   * Everything after the first "[*]", for example "/c" from "a/b[*]/c".
   */
  public static String getStarSuffix(String path) {
    String star = "[*]";
    return path.substring(path.indexOf(star) + star.length());
  }

  /**
   * nsTable maps namespace URL to prefix, the reverse of the alias tables above. Each pair becomes
   * an xmlns:prefix attribute on a standalone element, and selectNodes takes that element to
   * resolve prefixes used in XPath steps.
   */
  public static XMLElement getNSResolver(Hashtable<String, String> nsTable)
  {
    XMLDocument doc = new XMLDocument();

    XMLElement resolver = (XMLElement)doc.createElement("wfsNSResolve");

    Enumeration nsUrls = nsTable.keys();
    while (nsUrls.hasMoreElements()) {
      String nsUrl = (String)nsUrls.nextElement();
      String prefix = (String)nsTable.get(nsUrl);
      resolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, nsUrl);
    }

    return resolver;
  }

  /**
   * Walks both paths step by step, split on the spatial path separator. A step is copied from
   * valuePath when it equals the pattern step or is a numbered array step such as "item[2]".
   * Otherwise the pattern step is passed through WFSProcessor.transformGenericPathPattern. The
   * pattern must have at least as many steps as the value path, or nextToken throws
   * NoSuchElementException.
   */
  public static String generateLikePatternRep(WFSRequest request, String valuePath, String pathPattern)
  {
    StringTokenizer valueSteps = new StringTokenizer(valuePath, 
      CacheConstants.SPATIALPATHELEMSEP);
    StringTokenizer patternSteps = new StringTokenizer(pathPattern, 
      CacheConstants.SPATIALPATHELEMSEP);

    String likePattern = "";
    while (valueSteps.hasMoreTokens()) {
      String valueStep = valueSteps.nextToken();
      String patternStep = patternSteps.nextToken();

      if (valueStep.equals(patternStep)) {
        if (!likePattern.equals(""))
          likePattern = likePattern + CacheConstants.SPATIALPATHELEMSEP + valueStep;
        else {
          likePattern = valueStep;
        }

      }
      else if (actualArrElem(valueStep)) {
        if (!likePattern.equals(""))
          likePattern = likePattern + CacheConstants.SPATIALPATHELEMSEP + valueStep;
        else {
          likePattern = valueStep;
        }

      }
      else
      {
        String genericStep = WFSProcessor.transformGenericPathPattern(request, patternStep);
        if (!likePattern.equals(""))
          likePattern = likePattern + CacheConstants.SPATIALPATHELEMSEP + genericStep;
        else {
          likePattern = genericStep;
        }

      }

    }

    return likePattern;
  }

  /**
   * True only for a name segment such as "item[3]": "[" after the first character, "]" after it,
   * and an integer between them. "item[last()]" fails isInt, so it is false, and that parse
   * failure is logged.
   */
  public static boolean actualArrElem(String pathElem) {
    String name = WFSProcessor.getNameSegment(pathElem);
    if ((name.indexOf("[") > 0) && (name.indexOf("]") > 0)) {
      int open = name.indexOf("[");
      int close = name.indexOf("]");
      if ((close > open) && 
        (isInt(name.substring(open + 1, close))))
      {
        return true;
      }

    }

    return false;
  }

  /**
   * Returns false when the name segment has a "[" that is not its first character and a later "]",
   * whatever lies between. "item[x]" is thus an array element here, although actualArrElem rejects
   * it.
   */
  public static boolean notArrElem(String pathElem) {
    String name = WFSProcessor.getNameSegment(pathElem);
    logger.finest("notArrElem  : " + pathElem);
    logger.finest("name : " + name);
    if ((name.indexOf("[") > 0) && (name.indexOf("]") > 0)) {
      int open = name.indexOf("[");
      int close = name.indexOf("]");
      if (close > open)
      {
        return false;
      }

    }

    return true;
  }

  /**
   * Integer.parseInt accepts an optional sign and decimal digits in int range, so "-7" is true
   * while "", "1.5" and "99999999999" are false. Each failure is logged at error level.
   */
  public static boolean isInt(String value)
  {
    boolean result = false;
    try {
      Integer.parseInt(value);
      result = true;
    }
    catch (NumberFormatException e)
    {
      logger.error(e);
    }

    return result;
  }

  /**
   * Feature-type tags are matched on ATTRNAME and typed by COLUMN_DATA_TYPE; other tags are
   * matched on XML_TYPEATTRNAME and typed by DB_ATTRTYPE. The first matching entry decides through
   * isSimple. Null metadata or no match leads to error WFS-1010.
   */
  static boolean isTagTypeSimple(String tagName, ArrayList tagMetadata, boolean isFeatureTypeTag, WFSRequest request)
    throws WFSException
  {
    if (isFeatureTypeTag == true)
    {
      int j;
      if (tagMetadata != null) {
        for (j = 0; j < tagMetadata.size(); j++) {
          Hashtable tagInfo = (Hashtable)tagMetadata.get(j);
          if (tagInfo.get(CacheConstants.ATTRNAME).equals(tagName)) {
            String dbType = (String)tagInfo.get(CacheConstants.COLUMN_DATA_TYPE);
            if (isSimple(dbType)) return true;
            return false;
          }
        }
      }
    }
    else
    {
      if (tagMetadata != null) {
        for (int j = 0; j < tagMetadata.size(); j++) {
          Hashtable tagInfo = (Hashtable)tagMetadata.get(j);
          if (tagInfo.get(CacheConstants.XML_TYPEATTRNAME).equals(tagName)) {
            String dbType = (String)tagInfo.get(CacheConstants.DB_ATTRTYPE);
            if (isSimple(dbType)) return true;
            return false;
          }
        }
      }
    }
    WFSProcessor.throwWFSException(request, "WFS-1010", null);
    return false;
  }

  /**
   * Case-insensitive: XMLTYPE and SDO_GEOMETRY count as simple, and so does any type when no owner
   * is given. dataType must not be null.
   */
  static boolean isSimpleDBType(String dataType, String dataTypeOwner)
  {
    boolean result = false;
    if ((dataType.toUpperCase().equals("XMLTYPE")) || 
      (dataTypeOwner == null) || (dataType.toUpperCase().equals("SDO_GEOMETRY")))
    {
      result = true;
    }

    return result;
  }

  /**
   * A dot marks an owner-qualified type such as "OWNER.ADDR_T", which is not simple. Qualified
   * SDO_GEOMETRY and XMLTYPE stay simple, as does any undotted name such as "VARCHAR2".
   */
  static boolean isSimple(String dbType) {
    if ((dbType.indexOf(".") >= 0) && 
      (dbType
      .toUpperCase()
      .indexOf(".SDO_GEOMETRY") <= -1) && 
      (dbType
      .toUpperCase()
      .indexOf(".XMLTYPE") <= -1))
    {
      return false;
    }

    return true;
  }

  /**
   * The key is trimmed before lookup, so " name " matches an entry stored as "name". A null table
   * or key counts as not present.
   */
  static boolean isNotIn(String key, Hashtable table)
  {
    if (table == null) return true;
    if (key == null) return true;
    if (table.get(key.trim()) == null)
      return true;
    return false;
  }

  /**
   * Uses exact, case-sensitive equals without trimming, unlike the Hashtable overload.
   */
  static boolean isNotIn(String value, ArrayList list) {
    if (list == null) return true;
    for (int i = 0; i < list.size(); i++)
      if (value.equals((String)list.get(i)))
        return false;
    return true;
  }

  /**
   * Drops a namespace prefix and surrounding blanks: "gml:Point " gives "Point", and "Point "
   * gives "Point".
   */
  static String trimNS(String name) {
    int colonPos = name.indexOf(CacheConstants.COLON);
    if (colonPos == -1) return name.trim();
    return name.substring(colonPos + 1).trim();
  }

  /**
   * Treats any type name containing the DOT constant, that is an owner-qualified name, as
   * user-defined.
   */
  static boolean isUserDefinedType(String dbType) {
    if (dbType == null) return false;

    if (dbType.indexOf(WFSConstants.DOT) > -1)
      return true;
    return false;
  }

  /**
   * Any non-null type name gives true here; the owner argument does not affect the result.
   */
  static boolean isUserDefinedType(String dbType, String dbTypeOwner) {
    if (dbType == null) return false;
    return true;
  }

  /**
   * bbox and mbr hold six ordinates each. With first true the box is copied into mbr as the seed;
   * otherwise both boxes go into one JGeometry and its MBR becomes the new mbr, the extent
   * covering both.
   */
  static void computeMinBoundingBox3D(double[] bbox, double[] mbr, boolean first, int srid)
  {
    if (first == true) {
      mbr[0] = bbox[0]; mbr[1] = bbox[1]; mbr[2] = bbox[2]; mbr[3] = bbox[3]; mbr[4] = bbox[4]; mbr[5] = bbox[5];
    }
    else
    {
      int[] elemInfo = new int[6];
      double[] ordinates = new double[12];

      // Element info comes in triplets of starting ordinate, element type and interpretation, with
      // 1-based offsets. The second box starts at ordinates[6], which is offset 7.
      elemInfo[0] = 1;
      elemInfo[1] = 1007;

      elemInfo[2] = 3;

      elemInfo[3] = 7;

      elemInfo[4] = 1007;

      elemInfo[5] = 3;

      ordinates[0] = bbox[0]; ordinates[1] = bbox[1]; ordinates[2] = bbox[2]; ordinates[3] = bbox[3]; ordinates[4] = bbox[4]; ordinates[5] = bbox[5];
      ordinates[6] = mbr[0]; ordinates[7] = mbr[1]; ordinates[8] = mbr[2]; ordinates[9] = mbr[3]; ordinates[10] = mbr[4]; ordinates[11] = mbr[5];

      JGeometry geom = new JGeometry(3009, srid, elemInfo, ordinates);

      double[] geomMBR = geom.getMBR();

      mbr[0] = geomMBR[0]; mbr[1] = geomMBR[1]; mbr[2] = geomMBR[2]; mbr[3] = geomMBR[3]; mbr[4] = geomMBR[4]; mbr[5] = geomMBR[5];
    }
  }

  /**
   * With first true, mbr is seeded from bbox. For dims 1 only indices 0 and 1 are used, as a lower
   * and an upper value: bbox {2,9} merged into mbr {5,7} gives {2,9}. For other dims both boxes
   * are merged through JGeometry.
   */
  static void computeMinBoundingBox(double[] bbox, double[] mbr, boolean first, int srid, int dims)
  {
    if (first == true) {
      mbr[0] = bbox[0]; mbr[1] = bbox[1]; mbr[2] = bbox[2]; mbr[3] = bbox[3];
    }
    else if (dims == 1) {
      if (bbox[0] < mbr[0])
        mbr[0] = bbox[0];
      if (bbox[1] > mbr[1])
        mbr[1] = bbox[1]; 
    }
    else {
      // These rectangles are built only to read the interpretation code JGeometry assigns to a
      // rectangle, which is copied into the combined element info.
      JGeometry rect1 = new JGeometry(bbox[0], bbox[1], bbox[2], bbox[3], srid);

      JGeometry rect2 = new JGeometry(mbr[0], mbr[1], mbr[2], mbr[3], srid);

      int[] elemInfo = new int[6];
      double[] ordinates = new double[8];

      elemInfo[0] = 1;
      elemInfo[1] = 1003;

      elemInfo[2] = rect1.getElemInfo()[2];
      // The first rectangle takes ordinates[0..3], so the second begins at ordinates[4], which is
      // 1-based offset 5.
      elemInfo[3] = 5;

      elemInfo[4] = 1003;

      elemInfo[5] = rect2.getElemInfo()[2];

      ordinates[0] = bbox[0]; ordinates[1] = bbox[1]; ordinates[2] = bbox[2]; ordinates[3] = bbox[3];
      ordinates[4] = mbr[0]; ordinates[5] = mbr[1]; ordinates[6] = mbr[2]; ordinates[7] = mbr[3];

      JGeometry geom = new JGeometry(2007, srid, elemInfo, ordinates);

      double[] geomMBR = geom.getMBR();

      mbr[0] = geomMBR[0]; mbr[1] = geomMBR[1]; mbr[2] = geomMBR[2]; mbr[3] = geomMBR[3];
    }
  }
  /**
   * A shallow copy: the new list holds the same element objects. A null list gives null.
   */
  static ArrayList copy(ArrayList list) {
    ArrayList result = new ArrayList();
    if (list == null) return null;
    for (int i = 0; i < list.size(); i++) {
      result.add(list.get(i));
    }
    return result;
  }

  /**
   * Acts only when the connection's runtime class is the named WebLogic pooled wrapper, and then
   * evicts the SQL text from that pool's prepared or callable statement cache. Connections of any
   * other class are left alone.
   */
  public static void clearPreparedCallableStatementsfromWLS(Connection conn, String sql, boolean isPrepared)
    throws SQLException
  {
    if (conn.getClass().getName().equals("weblogic.jdbc.wrapper.PoolConnection_oracle_jdbc_driver_T4CConnection"))
      if (isPrepared == true)
        ((WLConnection)conn).clearPreparedStatement(sql);
      else
        ((WLConnection)conn).clearCallableStatement(sql);
  }

  /**
   * Accepts digits with one optional leading minus: "-12" and "007" give true, while "1.5", "+3",
   * "" and null give false. A lone "-" gives true, because the digit loop then has nothing to
   * check.
   */
  public static boolean containingOnlyNumbers(String value)
  {
    if ((value == null) || (value.length() == 0)) {
      return false;
    }

    int start = 0;
    if (value.charAt(0) == '-') {
      start = 1;
    }
    for (int j = start; j < value.length(); j++) {
      if (Character.isDigit(value.charAt(j))) continue;
      return false;
    }
    return true;
  }

  /**
   * Matches case-insensitively and returns the first hit, so the order of checks matters. Any name
   * containing ".XMLTYPE" maps to the cache's XML type before other checks run, and any name
   * containing "TIMESTAMP", such as "TIMESTAMP WITH TIME ZONE", maps to TIMESTAMP. Unknown names
   * give Types.OTHER, and a null name throws NullPointerException.
   */
  public static int convertColumnTypeToJDBCOracleTypes(String typeName)
  {
    String upperName = typeName.toUpperCase();
    if ((upperName.indexOf(".XMLTYPE") > -1) || 
      (upperName.equals("SQLXML"))) {
      return oracle.spatial.ws.cache.CacheConstants.XML_TYPE;
    }
    if (upperName.equals("ARRAY"))
      return Types.ARRAY;
    if (upperName.equals("BIGINT"))
      return Types.BIGINT;
    if (upperName.equals("BINARY"))
      return Types.BINARY;
    if (upperName.equals("BIT"))
      return Types.BIT;
    if (upperName.equals("BLOB"))
      return Types.BLOB;
    if (upperName.equals("BOOLEAN"))
      return Types.BOOLEAN;
    if (upperName.equals("CLOB"))
      return Types.CLOB;
    if (upperName.equals("DATALINK"))
      return Types.DATALINK;
    if (upperName.equals("DECIMAL"))
      return Types.DECIMAL;
    if (upperName.equals("DISTINCT"))
      return Types.OTHER;
    if (upperName.equals("DOUBLE"))
      return Types.DOUBLE;
    if (upperName.equals("FLOAT"))
      return Types.FLOAT;
    if (upperName.equals("INTEGER"))
      return Types.INTEGER;
    if (upperName.equals("JAVA_OBJECT"))
      return Types.JAVA_OBJECT;
    if (upperName.equals("LONGVARBINARY"))
      return Types.LONGVARBINARY;
    if (upperName.equals("LONGVARCHAR"))
      return Types.LONGVARCHAR;
    // National and long character types, and NCLOB, are all read as plain VARCHAR.
    if ((upperName.equals("VARCHAR")) || 
      (upperName.equals("LONGNVARCHAR")) || 
      (upperName.equals("NVARCHAR")) || 
      (upperName.equals("VARCHAR2")) || 
      (upperName.equals("CHAR")) || 
      (upperName.equals("NCHAR")) || 
      (upperName.equals("NCLOB")) || 
      (upperName.equals("NVARCHAR2")))
    {
      return Types.VARCHAR;
    }if (upperName.equals("NULL"))
      return Types.NULL;
    if (upperName.equals("NUMERIC"))
      return Types.NUMERIC;
    if (upperName.equals("NUMBER"))
      return Types.NUMERIC;
    if (upperName.equals("OTHER"))
      return Types.OTHER;
    if (upperName.equals("REAL"))
      return Types.REAL;
    if (upperName.equals("REF"))
      return Types.REF;
    if (upperName.equals("ROWID"))
      return Types.ROWID;
    if (upperName.indexOf(".SDO_GEOMETRY") > -1)
      return oracle.spatial.ws.cache.CacheConstants.SPATIAL_TYPE;
    if (upperName.equals("SMALLINT"))
      return Types.SMALLINT;
    if (upperName.equals("STRUCT"))
      return Types.STRUCT;
    if ((upperName.equals("DATE")) || 
      (upperName.indexOf("TIMESTAMP") > -1) || 
      (upperName.equals("TIMESTAMPTZ")) || 
      (upperName.equals("TIMESTAMPLTZ")) || 
      (upperName.equals("TIME")))
    {
      return Types.TIMESTAMP;
    }if (upperName.equals("TINYINT"))
      return Types.TINYINT;
    if (upperName.equals("VARBINARY"))
      return Types.VARBINARY;
    return Types.OTHER;
  }

  /**
   * readLine strips line terminators, so the lines are joined with nothing between them: "a\nb"
   * becomes "ab". A null Clob gives null.
   */
  public static String clobToStr(Clob clob) throws SQLException, IOException
  {
    String result = null;
    if (clob == null) return result;
    BufferedReader reader = new BufferedReader(clob.getCharacterStream());

    String line = null;
    StringBuffer text = new StringBuffer();
    while ((line = reader.readLine()) != null)
    {
      text.append(line);
    }
    return text.toString();
  }

  /**
   * Applies only to request type 6, whose payload is a TransactionRequest. The lock is released
   * when a lock id is present and the release action is absent or "ALL". The token is transferred
   * and committed before the session map entry is deleted and committed. A failed transfer is
   * rolled back and reported as WFS-1064, like any other SQL failure in this block. The current
   * session token is deleted for every type-6 request, whether or not a lock was released.
   */
  public static void releaseLocks(WFSRequest request, Connection conn) throws WFSException
  {
    if (request.getType() == 6) {
      TransactionRequest transactionRequest = (TransactionRequest)request.getRequest();

      String lockId = transactionRequest.getLockId();
      String releaseAction = transactionRequest.getReleaseAction();
      if ((lockId != null) && (
        (releaseAction == null) || ("ALL".equals(releaseAction)))) {
        try {
          String internalLockId = null;
          // A failure of the map query alone is swallowed, so the transfer still runs. A failure
          // of the transfer or its commit rolls back and is rethrown to the outer handler.
          try
          {
            try
            {
              internalLockId = callStatement("begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end;", conn, lockId, true);
            }
            catch (SQLException e)
            {
              internalLockId = null;
            }

            callStatement("begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;", conn, lockId, false);

            conn.commit();
          } catch (SQLException e) {
            conn.rollback();
            logger.error(e);
            throw e;
          }

          callStatement("begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end;", conn, lockId, false);

          conn.commit();
        } catch (SQLException e) {
          WFSProcessor.throwWFSException(request, "WFS-1064", null);
        }
      }

      WFSProcessor.deleteCurrentSessionToken(conn, request);
    }
  }

  /**
   * With hasResult, parameter 1 is the VARCHAR return value and the lock id is bound to parameter
   * 2. Without it, the lock id is parameter 1 and a query timeout is set. Either way the statement
   * is closed in finally and evicted from the WebLogic callable cache, even when execute throws.
   */
  public static String callStatement(String sql, Connection conn, String lockId, boolean hasResult) throws SQLException {
    OracleCallableStatement stmt = null;
    String result = null;
    try {
      stmt = (OracleCallableStatement)conn.prepareCall(sql);
      if (hasResult == true) {
        stmt.registerOutParameter(1, Types.VARCHAR);

        stmt.setString(2, lockId);
      }
      else {
        stmt.setString(1, lockId);
        stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
      }
      // Level 0 is compared directly, so the SQL text and lock id are logged only at that level.
      if (logger.getLevel() == 0) {
        logger.finest("DB Command: " + sql);
        logger.finest("LockId: " + lockId);
      }
      stmt.execute();
      if (hasResult == true) {
        result = stmt.getString(1);
      }
    }
    finally {
      if (stmt != null) {
        stmt.close();
        clearPreparedCallableStatementsfromWLS(conn, sql, false);
      }
    }

    return result;
  }

  /**
   * Rethrowing inside try lets the catch clauses dispatch on the runtime type. XSLException maps
   * to WFS-1006, SQLException to WFS-1020, other RuntimeExceptions to WFS-1035 and any other
   * exception to WFS-1036. A WFSException is rethrown unchanged. RuntimeException must stay before
   * Exception or it would never be reached.
   */
  protected static void throwCustomException(Exception exception, WFSRequest request) throws WFSException
  {
    try {
      throw exception;
    } catch (XSLException xslEx) {
      logger.finest("Parser Exception: " + xslEx.getMessage());
      WFSProcessor.throwWFSException(request, "WFS-1006", xslEx);
    }
    catch (SQLException sqlEx) {
      logger.finest("Parser Exception: " + sqlEx.getMessage());
      WFSProcessor.throwWFSException(request, "WFS-1020", sqlEx);
    }
    catch (WFSException wfsEx) {
      logger.finest("WFSProcessor.processInput throwing wfsEx" + wfsEx
        .getMessage());
      throw wfsEx;
    }
    catch (RuntimeException runtimeEx) {
      WFSProcessor.throwWFSException(request, "WFS-1035", runtimeEx);
    }
    catch (Exception ex) {
      WFSProcessor.throwWFSException(request, "WFS-1036", ex);
    }
  }

  /**
   * The Document must be an XMLDocument, or the cast throws ClassCastException, which is not
   * caught. An IOException while printing is logged and gives null.
   */
  public static String convertXMLToString(Document doc)
  {
    ByteArrayOutputStream bytes = null;
    String xml = "";
    try {
      XMLDocument xmlDoc = (XMLDocument)doc;
      // The encoding is forced to UTF-8 before printing. toString() then decodes the bytes as
      // UTF-8.
      if (!xmlDoc.getEncoding().equals("UTF-8"))
        xmlDoc.setEncoding("UTF-8");
      bytes = new ByteArrayOutputStream();
      xmlDoc.print(bytes);
      bytes.close();
      xml = bytes.toString("UTF-8");
    } catch (IOException e) {
      logger.fatal(e);
      return null;
    }
    return xml;
  }

  /**
   * Builds an MDSYS.ROWPOINTERLIST from a list of Strings. Null entries stay SQL NULL elements,
   * and the rest become CHAR values in the default character set. The collection type must exist
   * in the connected schema for createDescriptor to succeed.
   */
  static ARRAY convertArrayListToRowPointerList(ArrayList list, Connection conn) throws SQLException
  {
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn);

    oracle.sql.Datum[] elements = new oracle.sql.Datum[list.size()];

    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == null)
        elements[i] = null;
      else
        elements[i] = new CHAR((String)list.get(i), 
          CHAR.DEFAULT_CHARSET);
    }
    ARRAY array;
    try { array = new ARRAY(descriptor, conn, 
        elements);
    } catch (SQLException e) {
      throw e;
    }
    return array;
  }

  /**
   * Same packing as convertArrayListToRowPointerList, but into the MDSYS.STRINGLIST collection
   * type.
   */
  static ARRAY convertArrayListToStringList(ArrayList list, Connection conn) throws SQLException
  {
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn);

    oracle.sql.Datum[] elements = new oracle.sql.Datum[list.size()];

    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == null)
        elements[i] = null;
      else
        elements[i] = new CHAR((String)list.get(i), 
          CHAR.DEFAULT_CHARSET);
    }
    ARRAY array;
    try { array = new ARRAY(descriptor, conn, 
        elements);
    } catch (SQLException e) {
      throw e;
    }
    return array;
  }

  /**
   * Entries must be Integer or null, because each non-null entry is cast to Integer before
   * becoming a NUMBER. Each value, or NULL, is traced at finest level between the BEG and END
   * markers.
   */
  static ARRAY convertArrayListToSDONUMLIST(ArrayList list, Connection conn) throws SQLException {
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.SDONUMLIST", conn);

    oracle.sql.Datum[] elements = new oracle.sql.Datum[list.size()];
    logger.finest("BEG");
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == null) {
        elements[i] = null;
        logger.finest("NULL");
      }
      else {
        elements[i] = new NUMBER(
          ((Integer)list.get(i)).intValue());
        logger.finest("" + ((Integer)list.get(i)).intValue());
      }
    }
    logger.finest("END");
    ARRAY array;
    try { array = new ARRAY(descriptor, conn, 
        elements);
    } catch (SQLException e) {
      throw e;
    }
    return array;
  }

  /**
   * Builds an MDSYS.STRINGLISTLIST whose elements are MDSYS.STRINGLIST collections, one per inner
   * list of Strings. A null or empty inner list becomes a NULL element, not an empty collection,
   * so [["a"],[]] packs as [STRINGLIST("a"), NULL].
   */
  static ARRAY convertArrayListToStringListList(ArrayList list, Connection conn) throws SQLException
  {
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST", conn);

    ArrayDescriptor innerDescriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn);

    oracle.sql.Datum[] elements = new oracle.sql.Datum[list.size()];
    ARRAY array;
    for (int i = 0; i < list.size(); i++) {
      ArrayList inner = (ArrayList)list.get(i);
      if ((inner == null) || (inner.size() <= 0)) {
        elements[i] = null;
      } else {
        oracle.sql.Datum[] innerElements = new oracle.sql.Datum[inner.size()];
        for (int j = 0; j < inner.size(); j++) {
          if (inner.get(j) == null)
            innerElements[j] = null;
          else {
            innerElements[j] = new CHAR((String)inner.get(j), 
              CHAR.DEFAULT_CHARSET);
          }
        }
        elements[i] = new ARRAY(innerDescriptor, conn, 
          innerElements);
      }
    }
    try {
      array = new ARRAY(descriptor, conn, 
        elements);
    } catch (SQLException e) {
      throw e;
    }
    return array;
  }
}
