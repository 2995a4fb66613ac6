package oracle.spatial.wfs;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * GetFeature engine: runs the queries of a GetFeature or GetFeatureWithLock
 * request against the feature tables (with the where and order clauses the
 * CacheManager makes of the filter and sortBy), or serves them from the
 * cache when the feature table is cached and no order is asked, and builds
 * the feature members of the GetFeatureResponse: GML 3 (util.GML3) for GML 3
 * feature types, else GML 2, with the bounding box of all features. For
 * GetFeatureWithLock the selected rows are locked (WFSProcessor.lockRowsById).
 */
public class GetFeatureProcess
{
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.GetFeatureProcess");

  protected WFSRequest input = null;
  protected Connection conn = null;
  protected WFSResult wfsResult = null;

  public GetFeatureProcess(WFSRequest input, Connection conn, WFSResult wfsResult)
    throws WFSException
  {
    this.input = input;
    this.conn = conn;
    this.wfsResult = wfsResult;
  }

  /**
   * Runs the request and sets a GetFeatureResponse as the result.
   * cachedData is not read here (WFSProcessor.processDB passes zeros).
   */
  public void execute(double[] cachedData) throws Exception
  {
    GetFeatureRequest request = (GetFeatureRequest)input.getRequest();
    GetFeatureResponse response = new GetFeatureResponse();
    CacheManager cm = input.getCacheManager();
    ArrayList queries = request.getQueries();
    // A missing or empty query list is reported as WFS-1055.
    if (queries == null || queries.size() == 0)
      WFSProcessor.throwWFSException(input, "WFS-1055", null);

    // every type name must be published; the data locks are taken in sorted order
    Vector typeNames = new Vector();
    // Every type name is checked against the published feature types before any data lock is
    // taken.
    for (int i = 0; i < queries.size(); i++)
    {
      String ft = ((Query)queries.get(i)).getTypeName();
      if (ft == null || cm.getFeatureTypeTable().get(ft) == null)
        WFSProcessor.throwWFSException(input, "WFS-1021", null);
      typeNames.add(ft);
    }
    // The sort drops duplicates, so a type queried twice is locked once and unlocked once.
    String[] lockOrder = sortFeatureTypes(typeNames);
    for (int i = 0; i < lockOrder.length; i++)
      cm.readerDataLock(lockOrder[i]);
    // The finally releases exactly the locks taken above, also when a query or the row locking
    // throws.
    try
    {
      boolean withLock = input.getType() == WFSRequest.GET_FEATUREWITHLOCK ||
                         request.getLockOption();
      // Any negative value means no limit. The count runs across all queries, so maxFeatures caps
      // the whole response. Example: maxFeatures 10, and the first query returns 7, so the second
      // may return at most 3. With 0 no query runs.
      int remaining = request.getMaxFeatures(); // -1: no limit
      for (int i = 0; i < queries.size() && remaining != 0; i++)
      {
        Query query = (Query)queries.get(i);
        String ft = query.getTypeName();
        boolean gml3 = cm.isGML3(ft);
        // The first query fixes the GML version and the collection name. Later queries must use
        // the same GML version (WFS-1046).
        if (i == 0)
        {
          response.setGML3(gml3);
          setFeatureCollectionName(response, cm.getFeatureTypeFCName(ft));
        }
        else if (gml3 != response.isGML3())
          WFSProcessor.throwWFSException(input, "WFS-1046", null);

        ArrayList rows = selectRows(cm, query, ft, remaining);
        // Only a positive limit counts down; a negative one stays unlimited.
        if (remaining > 0)
          remaining -= rows.size();
        for (int r = 0; r < rows.size(); r++)
          response.addQueryResult(createFeatureMember(cm, query, ft, gml3,
                                                      (Hashtable)rows.get(r),
                                                      response));
        // Rows are locked only when some were returned. The flag passed is true only while the
        // response has no lock id yet.
        if (withLock && rows.size() > 0)
          WFSProcessor.lockRowsById(true, query.getFilter(), conn, input,
                                    response, response.getLockId() == null,
                                    ft, input.getRootAttrs(),
                                    request.getMaxFeatures(),
                                    new ArrayList(), query, new ArrayList(),
                                    false, query.getIndexInfo(),
                                    cm.isMTableViewFeatureType(ft));
      }
    }
    finally
    {
      for (int i = 0; i < lockOrder.length; i++)
        cm.readerDataUnLock(lockOrder[i]);
    }
    // The result is set only after the locks are released. An exception leaves wfsResult
    // untouched.
    wfsResult.setType(input.getType());
    wfsResult.setResult(response);
  }

  /**
   * A feature collection name kept as namespace URL, NS_SEP, name; null for
   * wfs:FeatureCollection.
   */
  static void setFeatureCollectionName(GetFeatureResponse response, String fcName)
  {
    if (fcName == null)
      return;
    // Everything after the first NS_SEP is the local name. For example, URL, NS_SEP, "Towns" gives
    // "Towns".
    response.setFeatureCollection(CacheManager.getNsUrlSegment(fcName),
      fcName.substring(fcName.indexOf(CacheConstants.NS_SEP) + CacheConstants.NS_SEP.length()));
  }

  /**
   * The rows of the feature table selected by the query, each a Hashtable of
   * column name to CacheItem (the form of the cached rows), at most max rows
   * (all for -1). A cached table serves queries without sortBy.
   */
  ArrayList selectRows(CacheManager cm, Query query, String ft, int max)
    throws Exception
  {
    String nsUrl = CacheManager.getNsUrlSegment(ft);
    String name = cm.getNameSegment(ft);
    String table = cm.getFeatureTableName(ft);
    ArrayList rows = new ArrayList();

    // The cached path applies no order, so a query with sortBy, an uncached table or a
    // document-based type is read from the database.
    if (query.getOrderPaths() == null && cm.isTableCached(table) &&
        !cm.isDocBasedFeatureType(ft))
    {
      logger.finest("GetFeature from the cache: " + ft);
      ArrayList cached = cm.lookupCache(nsUrl, name, query.getFilter(),
                                        input.getRootAttrs(), conn,
                                        input.getScopedNSList());
      // Null entries of the cached list are skipped and do not count toward max.
      if (cached != null)
        for (int i = 0; i < cached.size() && (max < 0 || rows.size() < max); i++)
          if (cached.get(i) != null)
            rows.add(cached.get(i));
      return rows;
    }

    ArrayList bindParams = new ArrayList();
    // Built before the order clause because both append to bindParams, and the where placeholders
    // come first in the SQL text.
    String where = cm.generateWhereClause(conn, query.getFilter(), ft, "t",
                                          input.getRootAttrs(), bindParams,
                                          input.getScopedNSList(),
                                          query.getIndexViewJoin(),
                                          query.getIndexInfo(),
                                          query.getSpatialCollInfo());
    String order = cm.generateOrderClause(conn, query, ft, "t",
                                          input.getRootAttrs(), bindParams,
                                          input.getScopedNSList(), false,
                                          query.getIndexInfo());
    String sql = "select t.* from " + table + " t";
    // A blank where clause selects every row.
    if (where != null && where.trim().length() > 0)
      sql += " where " + where;
    // The order clause is appended with no separator added here.
    if (order != null)
      sql += order;

    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
      logger.finest("DB Command : " + sql);
      WSProperties.logBindParams(logger, bindParams);
      cm.bindInputParams(conn, stmt, bindParams);
      rs = (OracleResultSet)stmt.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      int n = md.getColumnCount();
      // Column types are read once from the metadata, not per row. JDBC columns are 1-based and
      // the array is 0-based.
      int[] types = new int[n];
      for (int j = 0; j < n; j++)
        types[j] = WFSUtil.convertColumnTypeToJDBCOracleTypes(md.getColumnTypeName(j + 1));
      // The limit is tested before rs.next(), so the cursor is not advanced past max rows.
      while ((max < 0 || rows.size() < max) && rs.next())
      {
        Hashtable row = new Hashtable();
        for (int j = 0; j < n; j++)
        {
          String col = md.getColumnName(j + 1);
          CacheItem cell = cm.getCacheItem(rs, j + 1, types[j],
                                           cm.findXMLTypeInfo(nsUrl, name, col),
                                           input);
          // Keyed by the column name the driver reports. getCell also tries the upper-case form.
          row.put(col, cell);
        }
        rows.add(row);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      // Runs even after a failed query, once the statement is closed.
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
    }
    return rows;
  }

  /**
   * One gml:featureMember (or the member element the feature type names)
   * holding the feature: its fid (gml:id for GML 3) made of the primary key
   * values, then one element per property of the feature type in tag order,
   * restricted to the query's propertyNames when it has some. Geometry
   * columns are written as GML and widen the response's bounding box. The
   * feature of a document-based type is its stored document (DATACOL).
   */
  XMLElement createFeatureMember(CacheManager cm, Query query, String ft,
                                 boolean gml3, Hashtable row,
                                 GetFeatureResponse response)
    throws Exception
  {
    XMLDocument doc = response.getXMLDocument();
    String ftNs = CacheManager.getNsUrlSegment(ft);
    String ftName = cm.getNameSegment(ft);
    Hashtable ftInfo = (Hashtable)cm.getFeatureTypeTable().get(ft);
    String prefix = (String)ftInfo.get(CacheConstants.NAMESPACEPREFIX);
    // Fallback prefix when the feature type has none registered.
    if (prefix == null)
      prefix = "ftNS";

    String fm = (String)ftInfo.get(CacheConstants.FEATURE_MEMBER);
    XMLElement member;
    // No registered member element gives gml:featureMember. A registered one is namespace URL,
    // NS_SEP, name, and is written with the feature type's prefix.
    if (fm == null)
      member = (XMLElement)doc.createElementNS(CacheConstants.GML_URL, "gml:featureMember");
    else
      member = (XMLElement)doc.createElementNS(CacheManager.getNsUrlSegment(fm),
        prefix + ":" + fm.substring(fm.indexOf(CacheConstants.NS_SEP) + CacheConstants.NS_SEP.length()));

    XMLElement feature = (XMLElement)doc.createElementNS(ftNs, prefix + ":" + ftName);
    // createElementNS adds no xmlns attribute, so the prefix is declared explicitly on the
    // feature.
    feature.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS + prefix, ftNs);
    CacheItem data = getCell(row, CacheConstants.DATACOLALIAS);
    // A document-based feature becomes a deep copy of its stored document's root. The fid and
    // properties below go onto that copy.
    if (cm.isDocBasedFeatureType(ft) && data != null && data.getContent() != null)
      feature = (XMLElement)doc.importNode(
        ((XMLType)data.getContent()).getDocument().getDocumentElement(), true);
    member.appendChild(feature);

    String fid = getFid(cm, ft, row);
    // gml:id in GML 3, a plain fid attribute in GML 2. No primary key means no id at all.
    if (fid != null)
    {
      if (gml3)
        feature.setAttributeNS(CacheConstants.GML_URL, "gml:id", fid);
      else
        feature.setAttribute("fid", fid);
    }

    ArrayList tags = (ArrayList)cm.getFeatureTypeTags().get(ft);
    ArrayList props = query.getProperties();
    // Properties follow the feature type's tag order, not the order of propertyNames in the query.
    for (int i = 0; tags != null && i < tags.size(); i++)
    {
      Hashtable tag = (Hashtable)tags.get(i);
      String tagName = (String)tag.get(CacheConstants.ATTRNAME);
      String column = (String)tag.get(CacheConstants.COLUMNNAME);
      // Tags without a column and unselected properties are skipped. A null cell or null content
      // omits the element rather than writing an empty one.
      if (column == null || !isSelected(props, tagName))
        continue;
      CacheItem cell = getCell(row, column);
      if (cell == null || cell.getContent() == null)
        continue;
      String tagNs = (String)tag.get(CacheConstants.ATTRNAMENSURL);
      // A property with no namespace, or with WFSConstants.NULL, takes the feature type's
      // namespace.
      if (tagNs == null || tagNs.equals(WFSConstants.NULL))
        tagNs = ftNs;
      XMLElement prop = (XMLElement)doc.createElementNS(tagNs, prefix + ":" + tagName);
      if (cell.getType() == CacheConstants.SPATIAL_TYPE ||
          cell.getContent() instanceof JGeometry)
      {
        // read rows hold the database object, cached rows may hold the geometry
        JGeometry geom = (cell.getContent() instanceof STRUCT) ?
          JGeometry.load((STRUCT)cell.getContent()) : (JGeometry)cell.getContent();
        Node gml = toGML(doc, geom, gml3, query);
        if (gml != null)
          prop.appendChild(gml);
        int dims = geom.getDimensions();
        // Every geometry widens the bounding box, even one that produced no GML.
        response.updateBBox(geom.getMBR(), dims);
        // The first geometry with a non-zero SRID sets the response SRID and SRS namespace; later
        // ones do not change them.
        if (response.getSRID() == null && geom.getSRID() != 0)
        {
          response.setSRID(String.valueOf(geom.getSRID()));
          response.setSRSNS((String)ftInfo.get(CacheConstants.SRSNS));
        }
      }
      else
        prop.appendChild(doc.createTextNode(cell.strVal()));
      feature.appendChild(prop);
    }

    return member;
  }

  /**
   * True when the query names no properties or names tagName (with or
   * without a namespace prefix, or as a path ending in it).
   */
  static boolean isSelected(ArrayList props, String tagName)
  {
    if (props == null || props.size() == 0)
      return true;
    for (int i = 0; i < props.size(); i++)
    {
      Object p = props.get(i);
      // An entry is either a name or a String[] whose first element is the name.
      String name = (p instanceof String[]) ? ((String[])p)[0] : (String)p;
      if (name == null)
        continue;
      name = name.trim();
      // Only the last path step's local name is compared: "a/ns:road" matches tag "road". The
      // comparison is case-sensitive.
      if (name.lastIndexOf('/') > -1)
        name = name.substring(name.lastIndexOf('/') + 1);
      if (name.indexOf(':') > -1)
        name = name.substring(name.indexOf(':') + 1);
      if (name.equals(tagName))
        return true;
    }
    return false;
  }

  /** The cell of a column, whatever the case of the column name. */
  static CacheItem getCell(Hashtable row, String column)
  {
    CacheItem cell = (CacheItem)row.get(column);
    // Lets a mixed- or lower-case column name find a row keyed by the upper-case name the database
    // reports for an unquoted identifier.
    if (cell == null)
      cell = (CacheItem)row.get(column.toUpperCase());
    return cell;
  }

  /**
   * The feature id: the primary key values joined by PK_SEPARATOR_VAL, the
   * form FeatureId and GmlObjectId filters take.
   */
  static String getFid(CacheManager cm, String ft, Hashtable row)
  {
    ArrayList keys = cm.getPrimaryKeyColumn(ft);
    if (keys == null)
      return null;
    String fid = null;
    for (int i = 0; i < keys.size(); i++)
    {
      CacheItem cell = getCell(row, (String)keys.get(i));
      String val = (cell == null) ? null : cell.strVal();
      // Cuts a trailing ".0", so a key value read as "12.0" gives "12".
      if (val != null && val.endsWith(".0"))
        val = val.substring(0, val.length() - 2);
      // Keys are joined in getPrimaryKeyColumn order. For example, 12 and 7 give 12,
      // PK_SEPARATOR_VAL, 7.
      fid = (fid == null) ? val : fid + CacheConstants.PK_SEPARATOR_VAL + val;
    }
    return fid;
  }

  /**
   * The geometry as a GML element of doc: GML 3 by util.GML3 (srsName in the
   * URN form when the query asks for it), else GML 2.
   */
  Node toGML(XMLDocument doc, JGeometry geom, boolean gml3, Query query)
    throws Exception
  {
    String text;
    if (gml3)
    {
      GML3.setConnection(conn);
      text = GML3.to_GML3Geometry(geom, query.getIsSrsNameInUrnFormat());
    }
    else
      text = toGML2(geom);
    if (text == null)
      return null;
    DOMParser parser = new DOMParser();
    // The fragment is wrapped in an element that declares the gml prefix, so it parses on its own.
    // The first element child is then taken, skipping whitespace.
    parser.parse(new StringReader("<g xmlns:gml=\"" + CacheConstants.GML_URL + "\">" +
                                  text + "</g>"));
    Node gml = ((XMLDocument)parser.getDocument()).getDocumentElement().getFirstChild();
    while (gml != null && gml.getNodeType() != Node.ELEMENT_NODE)
      gml = gml.getNextSibling();
    // Imported so the node belongs to doc and can be appended there.
    return (gml == null) ? null : doc.importNode(gml, true);
  }

  /**
   * GML 2 of points, lines, polygons and their collections:
   * gml:coordinates with "x,y[,z]" tuples.
   */
  static String toGML2(JGeometry geom)
  {
    StringBuffer sb = new StringBuffer();
    // For example, SRID 4326 gives srsName="EPSG:4326". SRID 0 means none, and no attribute is
    // written.
    String srs = (geom.getSRID() != 0) ? " srsName=\"EPSG:" + geom.getSRID() + "\"" : "";
    int dim = geom.getDimensions();
    switch (geom.getType())
    {
      case JGeometry.GTYPE_POINT:
        double[] p = geom.getPoint();
        // A point held in the ordinate array instead of the point field is read from its first
        // point.
        if (p == null)
          p = geom.getFirstPoint();
        sb.append("<gml:Point" + srs + "><gml:coordinates>");
        appendCoords(sb, p, 0, p.length, dim);
        sb.append("</gml:coordinates></gml:Point>");
        return sb.toString();
      case JGeometry.GTYPE_CURVE:
        sb.append("<gml:LineString" + srs + "><gml:coordinates>");
        double[] o = geom.getOrdinatesArray();
        appendCoords(sb, o, 0, o.length, dim);
        sb.append("</gml:coordinates></gml:LineString>");
        return sb.toString();
      case JGeometry.GTYPE_POLYGON:
        sb.append("<gml:Polygon" + srs + ">");
        appendRings(sb, geom, dim);
        sb.append("</gml:Polygon>");
        return sb.toString();
      default:
        // Every other type is written as a collection, with its elements converted one by one.
        String multi = geom.getType() == JGeometry.GTYPE_MULTIPOINT ? "MultiPoint" :
                       geom.getType() == JGeometry.GTYPE_MULTICURVE ? "MultiLineString" :
                       geom.getType() == JGeometry.GTYPE_MULTIPOLYGON ? "MultiPolygon" :
                       "MultiGeometry";
        String member = geom.getType() == JGeometry.GTYPE_MULTIPOINT ? "pointMember" :
                        geom.getType() == JGeometry.GTYPE_MULTICURVE ? "lineStringMember" :
                        geom.getType() == JGeometry.GTYPE_MULTIPOLYGON ? "polygonMember" :
                        "geometryMember";
        sb.append("<gml:" + multi + srs + ">");
        JGeometry[] elems = geom.getElements();
        for (int i = 0; elems != null && i < elems.length; i++)
        {
          String e = toGML2(elems[i]);
          // members carry the srsName of the collection only
          e = e.replaceFirst(" srsName=\"[^\"]*\"", "");
          sb.append("<gml:" + member + ">" + e + "</gml:" + member + ">");
        }
        sb.append("</gml:" + multi + ">");
        return sb.toString();
    }
  }

  /** The outer ring, then the inner rings of a polygon (elem info triplets). */
  static void appendRings(StringBuffer sb, JGeometry geom, int dim)
  {
    int[] ei = geom.getElemInfo();
    double[] o = geom.getOrdinatesArray();
    for (int i = 0; ei != null && i < ei.length; i += 3)
    {
      // Elem info offsets are 1-based ordinate positions. A ring ends where the next triplet
      // starts, and the last ring ends at the end of the array. Example: 1,1003,1, 11,2003,1 with
      // 20 ordinates gives rings 0..10 and 10..20.
      int start = ei[i] - 1;
      int end = (i + 3 < ei.length) ? ei[i + 3] - 1 : o.length;
      // Etype 1003 (or plain 3) becomes the outer boundary; anything else becomes inner.
      boolean outer = ei[i + 1] % 1000 == 3 && ei[i + 1] < 2000;
      String b = outer ? "outerBoundaryIs" : "innerBoundaryIs";
      double[] ring = o;
      int from = start, to = end;
      if (ei[i + 2] == 3) // rectangle: lower left and upper right corner
      {
        // Expanded to five 2D points, the first repeated to close the ring. Example: (0,0),(4,2)
        // gives 0,0 4,0 4,2 0,2 0,0.
        double x1 = o[start], y1 = o[start + 1];
        double x2 = o[start + dim], y2 = o[start + dim + 1];
        ring = new double[] { x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 };
        from = 0;
        to = ring.length;
        dim = 2;
      }
      sb.append("<gml:" + b + "><gml:LinearRing><gml:coordinates>");
      appendCoords(sb, ring, from, to, dim);
      sb.append("</gml:coordinates></gml:LinearRing></gml:" + b + ">");
    }
  }

  static void appendCoords(StringBuffer sb, double[] o, int from, int to, int dim)
  {
    // Writes whole tuples only, and a trailing partial tuple is dropped. Example: dim 2 with
    // 1,2,3,4 gives "1.0,2.0 3.0,4.0".
    for (int i = from; i + dim <= to; i += dim)
    {
      if (i > from)
        sb.append(' ');
      for (int d = 0; d < dim; d++)
      {
        if (d > 0)
          sb.append(',');
        sb.append(o[i + d]);
      }
    }
  }

  /**
   * The distinct feature type names in sorted order, so that every request
   * takes the data locks of several feature types in the same order, and
   * each lock once.
   */
  public static String[] sortFeatureTypes(Vector featureTypes)
  {
    // TreeSet drops duplicates and uses String natural order. A null name throws
    // NullPointerException.
    TreeSet sorted = new TreeSet(featureTypes);
    return (String[])sorted.toArray(new String[sorted.size()]);
  }

  /**
   * The cached XML attributes of a property (element) of a feature type: the
   * list of attribute Hashtables kept under feature type, FIELD_SEP, property
   * namespace, NS_SEP and property name; null when there are none.
   */
  public static ArrayList findPropertyAttrs(String ftNS, String ftName,
                                            String attrNS, String attrName,
                                            WFSRequest wfsRequest)
  {
    return findPropertyAttrs(ftNS, ftName, attrNS, attrName,
                             wfsRequest.getCacheManager());
  }

  public static ArrayList findPropertyAttrs(String ftNS, String ftName,
                                            String attrNS, String attrName,
                                            CacheManager cache)
  {
    // Example key: Roads' namespace URL, NS_SEP, "Roads", FIELD_SEP, the property namespace URL,
    // NS_SEP, "lanes".
    return (ArrayList)cache.getFeatureTypeTagAttrs().get(
      ftNS + CacheConstants.NS_SEP + ftName + CacheConstants.FIELD_SEP +
      attrNS + CacheConstants.NS_SEP + attrName);
  }

  /**
   * The cached XML attributes of a property of a complex type, key: the
   * complex type, FIELD_SEP, property namespace, NS_SEP, property name.
   */
  public static ArrayList findComplexTypePropertyAttrs(String key,
                                                       WFSRequest wfsRequest)
  {
    return findComplexTypePropertyAttrs(key, wfsRequest.getCacheManager());
  }

  public static ArrayList findComplexTypePropertyAttrs(String key,
                                                       CacheManager cache)
  {
    return (ArrayList)cache.getFeatureTypeComplexTagAttrs().get(key);
  }
}
