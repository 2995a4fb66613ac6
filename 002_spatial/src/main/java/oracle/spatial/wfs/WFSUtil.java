package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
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
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSUtil");

  /**
   * Returns the prefix bound to the WFS namespace. Each list entry is a two-element array
   * {attribute name, namespace URI}, for example {"xmlns:wfs", WFS_URL}. Returns null when no
   * entry carries that URI.
   */
  static String getWFSAlias(ArrayList paramArrayList)
  {
    String str1 = null;

    for (int i = 0; i < paramArrayList.size(); i++)
    {
      String[] arrayOfString = (String[])paramArrayList.get(i);
      if (arrayOfString[1].equals(CacheConstants.WFS_URL))
      {
        int j = -1;

        j = arrayOfString[0].indexOf(CacheConstants.COLON);

        // The search stops at the first entry with the WFS URI. If that entry's name has no colon,
        // the result stays null and later entries are never looked at.
        if (j != -1)
          str1 = arrayOfString[0].substring(j + 1);
        break;
      }
    }

    return str1;
  }
  /**
   * For each prefixed step of a slash-separated path, copies the matching "xmlns:prefix"
   * declaration from the list into the table. For example, "gml:a/b:c" looks up "xmlns:gml" and
   * "xmlns:b".
   */
  static void accumulateNsAliasList(String paramString, ArrayList paramArrayList, Hashtable paramHashtable) {
    StringTokenizer localStringTokenizer = new StringTokenizer(paramString, "/");
    String str1 = "";

    while (localStringTokenizer.hasMoreTokens()) {
      String str2 = localStringTokenizer.nextToken();
      if (str2.indexOf(":") > -1) {
        String str3 = str2.substring(0, str2.indexOf(":"));
        for (int i = 0; i < paramArrayList.size(); i++) {
          String[] arrayOfString = (String[])paramArrayList.get(i);
          // A binding that is already in the table is never replaced, so the first declaration
          // found for a prefix wins.
          if ((arrayOfString[0].equals("xmlns:" + str3)) && (paramHashtable.get("xmlns:" + str3) == null))
          {
            paramHashtable.put("xmlns:" + str3, arrayOfString[1]);
          }
        }
      } }
  }

  /**
   * If the entry has no colon, indexOf returns -1 and the full attribute name is returned
   * unchanged.
   */
  static String getGMLAlias(ArrayList paramArrayList) {
    for (int i = 0; i < paramArrayList.size(); i++) {
      String[] arrayOfString = (String[])paramArrayList.get(i);
      if (arrayOfString[1].equals(CacheConstants.GML_URL))
        return arrayOfString[0].substring(arrayOfString[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  /**
   * Returns the prefix declared for the given namespace URI among the request's root attributes.
   * Returns null when the request has no root attributes or no entry matches.
   */
  static String getFMAliasName(WFSRequest paramWFSRequest, String paramString) {
    ArrayList localArrayList = paramWFSRequest.getRootAttrs();
    if (localArrayList == null) return null;
    for (int i = 0; i < localArrayList.size(); i++) {
      String[] arrayOfString = (String[])localArrayList.get(i);
      if (arrayOfString[1].equals(paramString))
        return arrayOfString[0].substring(arrayOfString[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  static String getOGCAlias(ArrayList paramArrayList) {
    for (int i = 0; i < paramArrayList.size(); i++) {
      String[] arrayOfString = (String[])paramArrayList.get(i);
      if (arrayOfString[1].equals(CacheConstants.OGC_URL))
        return arrayOfString[0].substring(arrayOfString[0].indexOf(CacheConstants.COLON) + 1);
    }
    return null;
  }

  /**
   * Builds a run of declarations such as `xmlns:a="uri" `, each followed by a trailing space. The
   * order follows Hashtable enumeration and is not stable. An empty table gives "".
   */
  static String getNSAliasStr(Hashtable paramHashtable) {
    Enumeration localEnumeration = paramHashtable.keys();
    String str1 = "";
    while (localEnumeration.hasMoreElements()) {
      String str2 = (String)localEnumeration.nextElement();
      String str3 = (String)paramHashtable.get(str2);
      str1 = str1 + str2 + "=" + "\"" + str3 + "\" ";
    }

    return str1;
  }

  /**
   * Resolves the prefix for a namespace URI. Without a node, the prefix comes from the attribute
   * list; the value returned is the whole attribute name, for example "xmlns:gml", not just "gml".
   * With a node, the prefix is resolved in the request's scoped namespaces. In every path, when
   * nothing usable is found, the well-known URIs fall back to the fixed prefixes xsd, gml, ogc or
   * wfs, and any other URI gives null.
   */
  static String getNSAlias(String paramString, ArrayList paramArrayList, WFSRequest paramWFSRequest, Node paramNode)
  {
    if (paramString == null) return null;

    if (paramNode == null)
    {
      for (int i = 0; i < paramArrayList.size(); i++) {
        String[] arrayOfString = (String[])paramArrayList.get(i);
        if (arrayOfString[1].equals(paramString))
          return arrayOfString[0];
      }
      if (paramString != null) {
        if (paramString.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (paramString.equals(CacheConstants.GML_URL))
          return "gml";
        if (paramString.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (paramString.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }

    String str = WFSProcessor.resolveNSContentValue(paramWFSRequest
      .getScopedNSList(), paramNode, paramString);
    if (str == null)
    {
      if (paramString != null) {
        if (paramString.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (paramString.equals(CacheConstants.GML_URL))
          return "gml";
        if (paramString.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (paramString.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }if (str.equals("xmlns"))
    {
      if (paramString != null) {
        if (paramString.equals("http://www.w3.org/2001/XMLSchema"))
          return "xsd";
        if (paramString.equals(CacheConstants.GML_URL))
          return "gml";
        if (paramString.equals(CacheConstants.OGC_URL))
          return "ogc";
        if (paramString.equals(CacheConstants.WFS_URL)) {
          return "wfs";
        }
      }
      return null;
    }if (str.indexOf("xmlns:") == 0)
      return str.substring("xmlns:".length());

    if (paramString != null) {
      if (paramString.equals("http://www.w3.org/2001/XMLSchema"))
        return "xsd";
      if (paramString.equals(CacheConstants.GML_URL))
        return "gml";
      if (paramString.equals(CacheConstants.OGC_URL))
        return "ogc";
      if (paramString.equals(CacheConstants.WFS_URL)) {
        return "wfs";
      }
    }
    return null;
  }

  /**
   * Reverse lookup in a table of prefix to URI. If several prefixes share the URI, the one
   * returned depends on enumeration order. Each table value must be non-null, or the equals call
   * fails.
   */
  static String getNSAlias(String paramString, Hashtable paramHashtable) {
    Enumeration localEnumeration = paramHashtable.keys();
    while (localEnumeration.hasMoreElements()) {
      String str2 = (String)localEnumeration.nextElement();
      if (((String)paramHashtable.get(str2)).equals(paramString)) {
        return str2;
      }
    }

    if ((paramString == null) || 
      (!paramString.equals("http://www.w3.org/2001/XMLSchema")))
    {
      return null;
    }

    return "xsd";
  }

  /**
   * Expands every "[*]" in a path into the concrete indexes that exist in the document. For
   * example, "a[*]/b[*]" with two a elements becomes "a[1]/b[*]" and "a[2]/b[*]", and each of
   * those is expanded again. Expanded entries are set to null in place instead of being removed,
   * so the indexes of the loop stay valid while new entries are appended. The nulls are filtered
   * out at the end. A wildcard step that matches nothing leaves no path at all.
   */
  public static ArrayList<String> enumeratePaths(XMLDocument paramXMLDocument, String paramString, Hashtable<String, String> paramHashtable)
    throws XSLException
  {
    ArrayList localArrayList = new ArrayList();

    String str1 = null;
    String str2 = null;
    localArrayList.add(paramString);
    int i = 0;
    while (hasStar(localArrayList))
    {
      // The inner loop also visits the entries it appended during this pass. The outer loop
      // repeats until no wildcard is left.
      for (int j = 0; j < localArrayList.size(); j++)
      {
        if (localArrayList.get(j) != null)
        {
          str1 = (String)localArrayList.get(j);
          if (hasStar(str1))
          {
            localArrayList.set(j, null);
            str2 = getStarPrefix(str1);
            String str3 = getStarSuffix(str1);
            int k = getCount(str2, paramHashtable, paramXMLDocument);
            for (int m = 1; m < k + 1; m++)
            {
              localArrayList.add(str2 + '[' + m + ']' + str3);
            }
          }
        }
      }
    }

    ArrayList localArrayList1 = new ArrayList();
    for (int j = 0; j < localArrayList.size(); j++)
    {
      if (localArrayList.get(j) != null)
      {
        localArrayList1.add(localArrayList.get(j));
      }
    }
    return localArrayList1;
  }

  /**
   * Counts how many elements the path matches by probing path[1], path[2] and so on until a probe
   * does not match exactly one node. The result is the last index that matched, or 0 when path[1]
   * is absent. The count can come out low if the indexes have gaps or if one probe matches several
   * nodes.
   */
  public static int getCount(String paramString, Hashtable<String, String> paramHashtable, XMLDocument paramXMLDocument)
    throws XSLException
  {
    int i = 0;
    int j = 1;
    int k = 1;

    XMLElement localXMLElement1 = (XMLElement)paramXMLDocument.getDocumentElement();

    Object localObject = null;
    XMLElement localXMLElement2 = null;
    // The resolver is built only for a non-empty namespace table. Otherwise the XPath is evaluated
    // with no prefix bindings.
    if ((paramHashtable != null) && (paramHashtable.size() != 0))
    {
      localXMLElement2 = getNSResolver(paramHashtable);
    }
    while (j != 0)
    {
      localObject = null;
      if ((paramHashtable != null) && (paramHashtable.size() != 0))
      {
        localObject = localXMLElement1.selectNodes(paramString + 
          "[" + k + "]", 
          localXMLElement2);
      }
      else {
        localObject = localXMLElement1.selectNodes(paramString + 
          "[" + k + "]", 
          null);
      }
      if (((NodeList)localObject).getLength() == 1)
      {
        j = 1;
        i = k;
        k++;
      }
      else
      {
        j = 0;
      }
    }
    return i;
  }

  public static boolean hasStar(String paramString) {
    if (paramString == null) return false;
    if (paramString.indexOf("[*]") > -1) return true;
    return false;
  }

  public static boolean hasStar(ArrayList<String> paramArrayList) {
    for (int i = 0; i < paramArrayList.size(); i++)
      if ((paramArrayList.get(i) != null) && 
        (hasStar((String)paramArrayList.get(i))))
        return true;
    return false;
  }

  /**
   * The caller must ensure "[*]" is present. Otherwise indexOf returns -1 and substring throws.
   */
  public static String getStarPrefix(String paramString) {
    return paramString.substring(0, paramString.indexOf("[*]"));
  }

  public static String getStarSuffix(String paramString) {
    String str = "[*]";
    return paramString.substring(paramString.indexOf(str) + str.length());
  }

  /**
   * Builds a detached element whose xmlns declarations serve as the prefix resolver for
   * selectNodes. The table maps URI to prefix; this is the reverse of the prefix-to-URI table used
   * by getNSAlias.
   */
  public static XMLElement getNSResolver(Hashtable<String, String> paramHashtable)
  {
    XMLDocument localXMLDocument = new XMLDocument();

    XMLElement localXMLElement = (XMLElement)localXMLDocument.createElement("wfsNSResolve");

    Enumeration localEnumeration = paramHashtable.keys();
    while (localEnumeration.hasMoreElements()) {
      String str1 = (String)localEnumeration.nextElement();
      String str2 = (String)paramHashtable.get(str1);
      localXMLElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + str2, str1);
    }

    return localXMLElement;
  }

  /**
   * Walks the two paths step by step and keeps the first path's step when the steps are equal or
   * when it has a numeric index such as "a[3]". Otherwise the second path's step is turned into a
   * generic pattern. The loop is driven by the first path, so the second path must have at least
   * as many steps, or nextToken throws NoSuchElementException.
   */
  public static String generateLikePatternRep(WFSRequest paramWFSRequest, String paramString1, String paramString2)
  {
    StringTokenizer localStringTokenizer1 = new StringTokenizer(paramString1, 
      CacheConstants.SPATIALPATHELEMSEP);
    StringTokenizer localStringTokenizer2 = new StringTokenizer(paramString2, 
      CacheConstants.SPATIALPATHELEMSEP);

    String str1 = "";
    while (localStringTokenizer1.hasMoreTokens()) {
      String str2 = localStringTokenizer1.nextToken();
      String str3 = localStringTokenizer2.nextToken();

      if (str2.equals(str3)) {
        if (!str1.equals(""))
          str1 = str1 + CacheConstants.SPATIALPATHELEMSEP + str2;
        else {
          str1 = str2;
        }

      }
      else if (actualArrElem(str2)) {
        if (!str1.equals(""))
          str1 = str1 + CacheConstants.SPATIALPATHELEMSEP + str2;
        else {
          str1 = str2;
        }

      }
      else
      {
        String str4 = WFSProcessor.transformGenericPathPattern(paramWFSRequest, str3);
        if (!str1.equals(""))
          str1 = str1 + CacheConstants.SPATIALPATHELEMSEP + str4;
        else {
          str1 = str4;
        }

      }

    }

    return str1;
  }

  /**
   * True only when the name segment has a bracket after its first character and the text inside it
   * parses as an int, as in "x[2]". "x[*]" and "[2]" give false.
   */
  public static boolean actualArrElem(String paramString) {
    String str = WFSProcessor.getNameSegment(paramString);
    if ((str.indexOf("[") > 0) && (str.indexOf("]") > 0)) {
      int i = str.indexOf("[");
      int j = str.indexOf("]");
      if ((j > i) && 
        (isInt(str.substring(i + 1, j))))
      {
        return true;
      }

    }

    return false;
  }

  /**
   * True unless the name has a "]" after a "[" at position 1 or later. This is looser than
   * actualArrElem, because any bracket content counts as an array step.
   */
  public static boolean notArrElem(String paramString) {
    String str = WFSProcessor.getNameSegment(paramString);
    logger.finest("notArrElem  : " + paramString);
    logger.finest("name : " + str);
    if ((str.indexOf("[") > 0) && (str.indexOf("]") > 0)) {
      int i = str.indexOf("[");
      int j = str.indexOf("]");
      if (j > i)
      {
        return false;
      }

    }

    return true;
  }

  public static boolean isInt(String paramString)
  {
    boolean bool = false;
    try {
      // Every non-integer input is logged at error level, including the normal "[*]" case that
      // arrives through actualArrElem.
      Integer.parseInt(paramString);
      bool = true;
    }
    catch (NumberFormatException localNumberFormatException)
    {
      logger.error(localNumberFormatException);
    }

    return bool;
  }

  /**
   * Looks up the attribute's type in the column descriptors. The first flag selects which keys are
   * used for the name and the type. If the name is not found, or the list is null, a WFS-1010
   * exception is raised. An entry missing the name key throws NullPointerException.
   */
  static boolean isTagTypeSimple(String paramString, ArrayList paramArrayList, boolean paramBoolean, WFSRequest paramWFSRequest)
    throws WFSException
  {
    if (paramBoolean == true)
    {
      int j;
      if (paramArrayList != null) {
        for (j = 0; j < paramArrayList.size(); j++) {
          Hashtable localHashtable = (Hashtable)paramArrayList.get(j);
          if (localHashtable.get(CacheConstants.ATTRNAME).equals(paramString)) {
            String str = (String)localHashtable.get(CacheConstants.COLUMN_DATA_TYPE);
            if (isSimple(str)) return true;
            return false;
          }
        }
      }
    }
    else
    {
      if (paramArrayList != null) {
        for (int j = 0; j < paramArrayList.size(); j++) {
          Hashtable localHashtable = (Hashtable)paramArrayList.get(j);
          if (localHashtable.get(CacheConstants.XML_TYPEATTRNAME).equals(paramString)) {
            String str = (String)localHashtable.get(CacheConstants.DB_ATTRTYPE);
            if (isSimple(str)) return true;
            return false;
          }
        }
      }
    }
    WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1010", null);
    // Reached only if throwWFSException returns without throwing.
    return false;
  }

  static boolean isSimpleDBType(String paramString1, String paramString2)
  {
    boolean bool = false;
    if ((paramString1.toUpperCase().equals("XMLTYPE")) || 
      (paramString2 == null) || (paramString1.toUpperCase().equals("SDO_GEOMETRY")))
    {
      bool = true;
    }

    return bool;
  }

  /**
   * A type name with a dot, such as SCHEMA.TYPE, is treated as complex, unless it is the
   * SDO_GEOMETRY or XMLTYPE type written with a schema qualifier. Any name without a dot counts as
   * simple.
   */
  static boolean isSimple(String paramString) {
    if ((paramString.indexOf(".") >= 0) && 
      (paramString
      .toUpperCase()
      .indexOf(".SDO_GEOMETRY") <= -1) && 
      (paramString
      .toUpperCase()
      .indexOf(".XMLTYPE") <= -1))
    {
      return false;
    }

    return true;
  }

  static boolean isNotIn(String paramString, Hashtable paramHashtable)
  {
    if (paramHashtable == null) return true;
    if (paramString == null) return true;
    // The key is trimmed before the lookup, so " a " finds "a".
    if (paramHashtable.get(paramString.trim()) == null)
      return true;
    return false;
  }

  static boolean isNotIn(String paramString, ArrayList paramArrayList) {
    if (paramArrayList == null) return true;
    for (int i = 0; i < paramArrayList.size(); i++)
      if (paramString.equals((String)paramArrayList.get(i)))
        return false;
    return true;
  }

  static String trimNS(String paramString) {
    int i = paramString.indexOf(CacheConstants.COLON);
    if (i == -1) return paramString.trim();
    return paramString.substring(i + 1).trim();
  }

  static boolean isUserDefinedType(String paramString) {
    if (paramString == null) return false;

    if (paramString.indexOf(WFSConstants.DOT) > -1)
      return true;
    return false;
  }

  static boolean isUserDefinedType(String paramString1, String paramString2) {
    if (paramString1 == null) return false;
    return true;
  }

  /**
   * Merges the 3D box in the first array (min x, y, z, then max x, y, z) into the second. When the
   * flag is set, the second array is simply overwritten. Otherwise both boxes become two solid
   * elements of a 3009 geometry. The element triplets give coordinate offsets 1 and 7 with etype
   * 1007 and interpretation 3, and the MBR of that geometry is written back into the second array.
   */
  static void computeMinBoundingBox3D(double[] paramArrayOfDouble1, double[] paramArrayOfDouble2, boolean paramBoolean, int paramInt)
  {
    if (paramBoolean == true) {
      paramArrayOfDouble2[0] = paramArrayOfDouble1[0]; paramArrayOfDouble2[1] = paramArrayOfDouble1[1]; paramArrayOfDouble2[2] = paramArrayOfDouble1[2]; paramArrayOfDouble2[3] = paramArrayOfDouble1[3]; paramArrayOfDouble2[4] = paramArrayOfDouble1[4]; paramArrayOfDouble2[5] = paramArrayOfDouble1[5];
    }
    else
    {
      int[] arrayOfInt = new int[6];
      double[] arrayOfDouble = new double[12];

      arrayOfInt[0] = 1;
      arrayOfInt[1] = 1007;

      arrayOfInt[2] = 3;

      arrayOfInt[3] = 7;

      arrayOfInt[4] = 1007;

      arrayOfInt[5] = 3;

      arrayOfDouble[0] = paramArrayOfDouble1[0]; arrayOfDouble[1] = paramArrayOfDouble1[1]; arrayOfDouble[2] = paramArrayOfDouble1[2]; arrayOfDouble[3] = paramArrayOfDouble1[3]; arrayOfDouble[4] = paramArrayOfDouble1[4]; arrayOfDouble[5] = paramArrayOfDouble1[5];
      arrayOfDouble[6] = paramArrayOfDouble2[0]; arrayOfDouble[7] = paramArrayOfDouble2[1]; arrayOfDouble[8] = paramArrayOfDouble2[2]; arrayOfDouble[9] = paramArrayOfDouble2[3]; arrayOfDouble[10] = paramArrayOfDouble2[4]; arrayOfDouble[11] = paramArrayOfDouble2[5];

      JGeometry localJGeometry = new JGeometry(3009, paramInt, arrayOfInt, arrayOfDouble);

      double[] arrayOfDouble1 = localJGeometry.getMBR();

      paramArrayOfDouble2[0] = arrayOfDouble1[0]; paramArrayOfDouble2[1] = arrayOfDouble1[1]; paramArrayOfDouble2[2] = arrayOfDouble1[2]; paramArrayOfDouble2[3] = arrayOfDouble1[3]; paramArrayOfDouble2[4] = arrayOfDouble1[4]; paramArrayOfDouble2[5] = arrayOfDouble1[5];
    }
  }

  /**
   * Merges 2D boxes the same way. When the last argument is 1, only slots 0 and 1 are treated as a
   * (min, max) range, so slots 2 and 3 keep their old values. In the general case, each box is
   * wrapped in a JGeometry rectangle so that its element interpretation can be reused. The two
   * rectangles are joined as a 2007 multipolygon with coordinate offsets 1 and 5, and its MBR
   * becomes the result.
   */
  static void computeMinBoundingBox(double[] paramArrayOfDouble1, double[] paramArrayOfDouble2, boolean paramBoolean, int paramInt1, int paramInt2)
  {
    if (paramBoolean == true) {
      paramArrayOfDouble2[0] = paramArrayOfDouble1[0]; paramArrayOfDouble2[1] = paramArrayOfDouble1[1]; paramArrayOfDouble2[2] = paramArrayOfDouble1[2]; paramArrayOfDouble2[3] = paramArrayOfDouble1[3];
    }
    else if (paramInt2 == 1) {
      if (paramArrayOfDouble1[0] < paramArrayOfDouble2[0])
        paramArrayOfDouble2[0] = paramArrayOfDouble1[0];
      if (paramArrayOfDouble1[1] > paramArrayOfDouble2[1])
        paramArrayOfDouble2[1] = paramArrayOfDouble1[1]; 
    }
    else {
      JGeometry localJGeometry = new JGeometry(paramArrayOfDouble1[0], paramArrayOfDouble1[1], paramArrayOfDouble1[2], paramArrayOfDouble1[3], paramInt1);

      JGeometry localJGeometry1 = new JGeometry(paramArrayOfDouble2[0], paramArrayOfDouble2[1], paramArrayOfDouble2[2], paramArrayOfDouble2[3], paramInt1);

      int[] arrayOfInt = new int[6];
      double[] arrayOfDouble = new double[8];

      arrayOfInt[0] = 1;
      arrayOfInt[1] = 1003;

      arrayOfInt[2] = localJGeometry.getElemInfo()[2];
      arrayOfInt[3] = 5;

      arrayOfInt[4] = 1003;

      arrayOfInt[5] = localJGeometry1.getElemInfo()[2];

      arrayOfDouble[0] = paramArrayOfDouble1[0]; arrayOfDouble[1] = paramArrayOfDouble1[1]; arrayOfDouble[2] = paramArrayOfDouble1[2]; arrayOfDouble[3] = paramArrayOfDouble1[3];
      arrayOfDouble[4] = paramArrayOfDouble2[0]; arrayOfDouble[5] = paramArrayOfDouble2[1]; arrayOfDouble[6] = paramArrayOfDouble2[2]; arrayOfDouble[7] = paramArrayOfDouble2[3];

      JGeometry localJGeometry2 = new JGeometry(2007, paramInt1, arrayOfInt, arrayOfDouble);

      double[] arrayOfDouble1 = localJGeometry2.getMBR();

      paramArrayOfDouble2[0] = arrayOfDouble1[0]; paramArrayOfDouble2[1] = arrayOfDouble1[1]; paramArrayOfDouble2[2] = arrayOfDouble1[2]; paramArrayOfDouble2[3] = arrayOfDouble1[3];
    }
  }
  /**
   * Makes a shallow copy; the elements are shared, not cloned. A null input gives null, not an
   * empty list.
   */
  static ArrayList copy(ArrayList paramArrayList) {
    ArrayList localArrayList = new ArrayList();
    if (paramArrayList == null) return null;
    for (int i = 0; i < paramArrayList.size(); i++) {
      localArrayList.add(paramArrayList.get(i));
    }
    return localArrayList;
  }

  public static void clearPreparedCallableStatementsfromWLS(Connection paramConnection, String paramString, boolean paramBoolean)
    throws SQLException
  {
    // The WebLogic statement cache is cleared only when the connection is this exact pooled
    // thin-driver wrapper class. For any other connection the method does nothing.
    if (paramConnection.getClass().getName().equals("weblogic.jdbc.wrapper.PoolConnection_oracle_jdbc_driver_T4CConnection"))
      if (paramBoolean == true)
        ((WLConnection)paramConnection).clearPreparedStatement(paramString);
      else
        ((WLConnection)paramConnection).clearCallableStatement(paramString);
  }

  /**
   * Accepts an optional leading minus sign followed by digits. A lone "-" returns true. There is
   * no length check, so the value may still overflow when parsed.
   */
  public static boolean containingOnlyNumbers(String paramString)
  {
    if ((paramString == null) || (paramString.length() == 0)) {
      return false;
    }

    int i = 0;
    if (paramString.charAt(0) == '-') {
      i = 1;
    }
    for (int j = i; j < paramString.length(); j++) {
      if (Character.isDigit(paramString.charAt(j))) continue;
      return false;
    }
    return true;
  }

  /**
   * Maps a column type name, compared without regard to case, to a java.sql.Types code. Character
   * types, including NCLOB, all map to VARCHAR (12). DATE and every name containing TIMESTAMP map
   * to TIMESTAMP (93). Schema-qualified XMLTYPE and SDO_GEOMETRY map to the cache's own constants.
   * Any unknown name maps to OTHER (1111).
   */
  public static int convertColumnTypeToJDBCOracleTypes(String paramString)
  {
    String str = paramString.toUpperCase();
    if ((str.indexOf(".XMLTYPE") > -1) || 
      (str.equals("SQLXML"))) {
      return oracle.spatial.ws.cache.CacheConstants.XML_TYPE;
    }
    if (str.equals("ARRAY"))
      return 2003;
    if (str.equals("BIGINT"))
      return -5;
    if (str.equals("BINARY"))
      return -2;
    if (str.equals("BIT"))
      return -7;
    if (str.equals("BLOB"))
      return 2004;
    if (str.equals("BOOLEAN"))
      return 16;
    if (str.equals("CLOB"))
      return 2005;
    if (str.equals("DATALINK"))
      return 70;
    if (str.equals("DECIMAL"))
      return 3;
    if (str.equals("DISTINCT"))
      return 1111;
    if (str.equals("DOUBLE"))
      return 8;
    if (str.equals("FLOAT"))
      return 6;
    if (str.equals("INTEGER"))
      return 4;
    if (str.equals("JAVA_OBJECT"))
      return 2000;
    if (str.equals("LONGVARBINARY"))
      return -4;
    if (str.equals("LONGVARCHAR"))
      return -1;
    if ((str.equals("VARCHAR")) || 
      (str.equals("LONGNVARCHAR")) || 
      (str.equals("NVARCHAR")) || 
      (str.equals("VARCHAR2")) || 
      (str.equals("CHAR")) || 
      (str.equals("NCHAR")) || 
      (str.equals("NCLOB")) || 
      (str.equals("NVARCHAR2")))
    {
      return 12;
    }if (str.equals("NULL"))
      return 0;
    if (str.equals("NUMERIC"))
      return 2;
    if (str.equals("NUMBER"))
      return 2;
    if (str.equals("OTHER"))
      return 1111;
    if (str.equals("REAL"))
      return 7;
    if (str.equals("REF"))
      return 2006;
    if (str.equals("ROWID"))
      return -8;
    if (str.indexOf(".SDO_GEOMETRY") > -1)
      return oracle.spatial.ws.cache.CacheConstants.SPATIAL_TYPE;
    if (str.equals("SMALLINT"))
      return 5;
    if (str.equals("STRUCT"))
      return 2002;
    if ((str.equals("DATE")) || 
      (str.indexOf("TIMESTAMP") > -1) || 
      (str.equals("TIMESTAMPTZ")) || 
      (str.equals("TIMESTAMPLTZ")) || 
      (str.equals("TIME")))
    {
      return 93;
    }if (str.equals("TINYINT"))
      return -6;
    if (str.equals("VARBINARY"))
      return -3;
    return 1111;
  }

  /**
   * Joins the lines with no separator, so line breaks inside the CLOB are lost. A null CLOB gives
   * null. The reader is never closed here.
   */
  public static String clobToStr(Clob paramClob) throws SQLException, IOException
  {
    String str = null;
    if (paramClob == null) return str;
    BufferedReader localBufferedReader = new BufferedReader(paramClob.getCharacterStream());

    String str2 = null;
    StringBuffer localStringBuffer = new StringBuffer();
    while ((str2 = localBufferedReader.readLine()) != null)
    {
      localStringBuffer.append(str2);
    }
    return localStringBuffer.toString();
  }

  /**
   * This applies only to type 6 requests, which are cast to TransactionRequest. Locks are released
   * when a lock id is present and the release action is absent or "ALL". The session token is
   * deleted in every type 6 case.
   */
  public static void releaseLocks(WFSRequest paramWFSRequest, Connection paramConnection) throws WFSException
  {
    if (paramWFSRequest.getType() == 6) {
      TransactionRequest localTransactionRequest = (TransactionRequest)paramWFSRequest.getRequest();

      String str1 = localTransactionRequest.getLockId();
      String str2 = localTransactionRequest.getReleaseAction();
      if ((str1 != null) && (
        (str2 == null) || ("ALL".equals(str2)))) {
        try {
          String str3 = null;
          try
          {
            try
            {
              // A failure of this lookup is ignored. Its result is not used afterwards.
              str3 = callStatement("begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end;", paramConnection, str1, true);
            }
            catch (SQLException localSQLException2)
            {
              str3 = null;
            }

            // The token transfer is committed on its own. If it fails, it is rolled back and
            // rethrown, which skips the deletion of the session map.
            callStatement("begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;", paramConnection, str1, false);

            paramConnection.commit();
          } catch (SQLException localSQLException1) {
            paramConnection.rollback();
            logger.error(localSQLException1);
            throw localSQLException1;
          }

          callStatement("begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end;", paramConnection, str1, false);

          paramConnection.commit();
        } catch (SQLException localSQLException3) {
          // Any SQL failure in the release is reported as WFS-1064.
          WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1064", null);
        }
      }

      WFSProcessor.deleteCurrentSessionToken(paramConnection, paramWFSRequest);
    }
  }

  /**
   * With the flag set, parameter 1 is a VARCHAR out parameter and parameter 2 is the input, and
   * the string from parameter 1 is returned. Otherwise the input is parameter 1, a query timeout
   * is set, and null is returned. The statement is always closed, and the WebLogic
   * callable-statement cache is cleared for that SQL.
   */
  public static String callStatement(String paramString1, Connection paramConnection, String paramString2, boolean paramBoolean) throws SQLException {
    OracleCallableStatement localOracleCallableStatement = null;
    String str = null;
    try {
      localOracleCallableStatement = (OracleCallableStatement)paramConnection.prepareCall(paramString1);
      if (paramBoolean == true) {
        localOracleCallableStatement.registerOutParameter(1, 12);

        localOracleCallableStatement.setString(2, paramString2);
      }
      else {
        localOracleCallableStatement.setString(1, paramString2);
        localOracleCallableStatement.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
      }
      if (logger.getLevel() == 0) {
        logger.finest("DB Command: " + paramString1);
        logger.finest("LockId: " + paramString2);
      }
      localOracleCallableStatement.execute();
      if (paramBoolean == true) {
        str = localOracleCallableStatement.getString(1);
      }
    }
    finally {
      if (localOracleCallableStatement != null) {
        localOracleCallableStatement.close();
        clearPreparedCallableStatementsfromWLS(paramConnection, paramString1, false);
      }
    }

    return str;
  }

  /**
   * Rethrows the exception so that the catch order can pick the WFS error code. The order runs
   * from the specific types down to RuntimeException and then Exception. WFSException itself
   * passes through unchanged.
   */
  protected static void throwCustomException(Exception paramException, WFSRequest paramWFSRequest) throws WFSException
  {
    try {
      throw paramException;
    } catch (XSLException localXSLException) {
      logger.finest("Parser Exception: " + localXSLException.getMessage());
      WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1006", localXSLException);
    }
    catch (SQLException localSQLException) {
      logger.finest("Parser Exception: " + localSQLException.getMessage());
      WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1020", localSQLException);
    }
    catch (WFSException localWFSException) {
      logger.finest("WFSProcessor.processInput throwing wfsEx" + localWFSException
        .getMessage());
      throw localWFSException;
    }
    catch (RuntimeException localRuntimeException) {
      WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1035", localRuntimeException);
    }
    catch (Exception localException) {
      WFSProcessor.throwWFSException(paramWFSRequest, "WFS-1036", localException);
    }
  }

  public static String convertXMLToString(Document paramDocument)
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    String str = "";
    try {
      XMLDocument localXMLDocument = (XMLDocument)paramDocument;
      // The encoding is forced to UTF-8 before printing. toString() then decodes the bytes as
      // UTF-8.
      if (!localXMLDocument.getEncoding().equals("UTF-8"))
        localXMLDocument.setEncoding("UTF-8");
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localXMLDocument.print(localByteArrayOutputStream);
      localByteArrayOutputStream.close();
      str = localByteArrayOutputStream.toString("UTF-8");
    } catch (IOException localIOException) {
      logger.fatal(localIOException);
      return null;
    }
    return str;
  }

  /**
   * A null list entry becomes a SQL NULL element. The non-null entries must be Strings, or the
   * cast throws.
   */
  static ARRAY convertArrayListToRowPointerList(ArrayList paramArrayList, Connection paramConnection) throws SQLException
  {
    ArrayDescriptor localArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", paramConnection);

    oracle.sql.Datum[] arrayOfDatum = new oracle.sql.Datum[paramArrayList.size()];

    for (int i = 0; i < paramArrayList.size(); i++) {
      if (paramArrayList.get(i) == null)
        arrayOfDatum[i] = null;
      else
        arrayOfDatum[i] = new CHAR((String)paramArrayList.get(i), 
          CHAR.DEFAULT_CHARSET);
    }
    ARRAY localARRAY;
    try { localARRAY = new ARRAY(localArrayDescriptor, paramConnection, 
        arrayOfDatum);
    } catch (SQLException localSQLException) {
      throw localSQLException;
    }
    return localARRAY;
  }

  static ARRAY convertArrayListToStringList(ArrayList paramArrayList, Connection paramConnection) throws SQLException
  {
    ArrayDescriptor localArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", paramConnection);

    oracle.sql.Datum[] arrayOfDatum = new oracle.sql.Datum[paramArrayList.size()];

    for (int i = 0; i < paramArrayList.size(); i++) {
      if (paramArrayList.get(i) == null)
        arrayOfDatum[i] = null;
      else
        arrayOfDatum[i] = new CHAR((String)paramArrayList.get(i), 
          CHAR.DEFAULT_CHARSET);
    }
    ARRAY localARRAY;
    try { localARRAY = new ARRAY(localArrayDescriptor, paramConnection, 
        arrayOfDatum);
    } catch (SQLException localSQLException) {
      throw localSQLException;
    }
    return localARRAY;
  }

  static ARRAY convertArrayListToSDONUMLIST(ArrayList paramArrayList, Connection paramConnection) throws SQLException {
    ArrayDescriptor localArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.SDONUMLIST", paramConnection);

    oracle.sql.Datum[] arrayOfDatum = new oracle.sql.Datum[paramArrayList.size()];
    logger.finest("BEG");
    for (int i = 0; i < paramArrayList.size(); i++) {
      if (paramArrayList.get(i) == null) {
        arrayOfDatum[i] = null;
        logger.finest("NULL");
      }
      else {
        // The elements must be Integer objects. Any other Number type throws ClassCastException.
        arrayOfDatum[i] = new NUMBER(
          ((Integer)paramArrayList.get(i)).intValue());
        logger.finest("" + ((Integer)paramArrayList.get(i)).intValue());
      }
    }
    logger.finest("END");
    ARRAY localARRAY;
    try { localARRAY = new ARRAY(localArrayDescriptor, paramConnection, 
        arrayOfDatum);
    } catch (SQLException localSQLException) {
      throw localSQLException;
    }
    return localARRAY;
  }

  static ARRAY convertArrayListToStringListList(ArrayList paramArrayList, Connection paramConnection) throws SQLException
  {
    ArrayDescriptor localArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST", paramConnection);

    ArrayDescriptor localArrayDescriptor2 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", paramConnection);

    oracle.sql.Datum[] arrayOfDatum = new oracle.sql.Datum[paramArrayList.size()];
    ARRAY localARRAY;
    for (int i = 0; i < paramArrayList.size(); i++) {
      ArrayList localArrayList = (ArrayList)paramArrayList.get(i);
      // An empty inner list is stored as SQL NULL, the same as a null inner list, not as an empty
      // STRINGLIST.
      if ((localArrayList == null) || (localArrayList.size() <= 0)) {
        arrayOfDatum[i] = null;
      } else {
        oracle.sql.Datum[] arrayOfDatum1 = new oracle.sql.Datum[localArrayList.size()];
        for (int j = 0; j < localArrayList.size(); j++) {
          if (localArrayList.get(j) == null)
            arrayOfDatum1[j] = null;
          else {
            arrayOfDatum1[j] = new CHAR((String)localArrayList.get(j), 
              CHAR.DEFAULT_CHARSET);
          }
        }
        arrayOfDatum[i] = new ARRAY(localArrayDescriptor2, paramConnection, 
          arrayOfDatum1);
      }
    }
    try {
      localARRAY = new ARRAY(localArrayDescriptor, paramConnection, 
        arrayOfDatum);
    } catch (SQLException localSQLException) {
      throw localSQLException;
    }
    return localARRAY;
  }
}
