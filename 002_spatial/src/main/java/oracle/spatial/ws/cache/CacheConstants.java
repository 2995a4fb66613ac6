/*
 * Holds only compile-time constants; the class has no methods and no state. The strings are joined
 * into cache keys, XML namespace declarations and SQL text, and also serve as keys of Hashtables,
 * so changing a value changes every key that is built or looked up with it. Java copies static
 * final String and int constants into each class that reads them, so those classes must be
 * recompiled after any value here changes.
 */
package oracle.spatial.ws.cache;

/**
 * Constants shared by the WFS and CSW code and their caches: namespace URLs,
 * OGC filter tag names, separators of the cache keys, the keys of the per
 * feature type (record type) Hashtables, type codes of CacheItem and the SQL
 * templates of the filter translation.
 */
public class CacheConstants
{
  // Namespaces and their aliases
  public static final String WFS_URL = "http://www.opengis.net/wfs";
  public static final String GML_URL = "http://www.opengis.net/gml";
  public static final String OGC_URL = "http://www.opengis.net/ogc";
  public static final String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String WFS_ALIAS = "wfs";
  public static final String GML_ALIAS = "gml";
  public static final String OGC_ALIAS = "ogc";
  /**
   * XMLNS and XSI already end in the colon, so a name is appended directly, as in XSI +
   * "schemaLocation" giving "xsi:schemaLocation".
   */
  public static final String XMLNS = "xmlns:";
  public static final String XSI = "xsi:";

  // Separators of the cache keys and paths. NS_SEP joins a namespace URL and a
  // name ("url<name"), FIELD_SEP a type and one of its fields,
  // SPATIALPATHELEMSEP the steps of a path ("url<Road>url<geom", the form the
  // CSW code parses back in CSWProcessor.processIdXPath/processXPath); none of
  // them occurs in a URL or an XML name.
  public static final String COLON = ":";
  public static final String DOT = ".";
  public static final String NS_SEP = "<";
  /**
   * FIELD_SEP and SPATIALPATHELEMSEP have the same value ">", so one tokenizer call splits a
   * string built with either of them; the two differ only in where they are used.
   */
  public static final String FIELD_SEP = ">";
  public static final String PATH_SEP = "/";
  public static final String ATTR_SEP = "/@";
  /**
   * PK_SEPARATOR and PK_SEPARATOR_VAL are both ",". WSStringTokenizer skips empty tokens, so
   * splitting "1,,3" at "," yields only "1" and "3", and an empty key part cannot be recovered.
   */
  public static final String PK_SEPARATOR = ",";
  public static final String PK_SEPARATOR_VAL = ",";
  public static final String SPATIALPATHELEMSEP = ">";
  public static final String SPATIALCOLSEP = ";";

  // OGC filter, sort and expression tag names (local names)
  public static final String ADD_TAG = "Add";
  /**
   * The values are the exact, case-sensitive local names of the OGC elements, with no prefix:
   * <ogc:DWithin> has the local name "DWithin", and "BBOX" is written in capitals.
   */
  public static final String AND_TAG = "And";
  public static final String BBOX_TAG = "BBOX";
  public static final String BEYOND_TAG = "Beyond";
  public static final String CONTAINS_TAG = "Contains";
  public static final String CROSSES_TAG = "Crosses";
  public static final String DISJOINT_TAG = "Disjoint";
  public static final String DIV_TAG = "Div";
  public static final String DWITHIN_TAG = "DWithin";
  public static final String EQUALS_TAG = "Equals";
  public static final String FEATUREID_TAG = "FeatureId";
  public static final String FILTER_TAG = "Filter";
  public static final String FUNCTION_TAG = "Function";
  public static final String GMLOBJECTID_TAG = "GmlObjectId";
  public static final String INTERSECTS_TAG = "Intersects";
  public static final String LITERAL_TAG = "Literal";
  public static final String MUL_TAG = "Mul";
  public static final String NOT_TAG = "Not";
  /**
   * The values are the element names SortProperty and SortBy, which differ from the constant
   * names. SORTORDER_TAG names the child element that holds ASC or DESC.
   */
  public static final String ORDERPROP_TAG = "SortProperty";
  public static final String ORDER_TAG = "SortBy";
  public static final String OR_TAG = "Or";
  public static final String OVERLAPS_TAG = "Overlaps";
  public static final String PROPERTYISBETWEEN_TAG = "PropertyIsBetween";
  public static final String PROPERTYISEQUALTO_TAG = "PropertyIsEqualTo";
  public static final String PROPERTYISGREATERTHANOREQUAL_TAG = "PropertyIsGreaterThanOrEqualTo";
  public static final String PROPERTYISGREATERTHAN_TAG = "PropertyIsGreaterThan";
  public static final String PROPERTYISLESSTHANOREQUAL_TAG = "PropertyIsLessThanOrEqualTo";
  public static final String PROPERTYISLESSTHAN_TAG = "PropertyIsLessThan";
  public static final String PROPERTYISLIKE_TAG = "PropertyIsLike";
  public static final String PROPERTYISNOTEQUAL_TAG = "PropertyIsNotEqualTo";
  public static final String PROPERTYISNULL_TAG = "PropertyIsNull";
  public static final String PROPERTYNAME_TAG = "PropertyName";
  public static final String SORTORDER_TAG = "SortOrder";
  public static final String SUB_TAG = "Sub";
  public static final String TOUCHES_TAG = "Touches";
  public static final String WITHIN_TAG = "Within";

  // SQL templates of the filter translation; #NSURI# takes the namespace declarations
  public static final String DATACOLALIAS = "datacol";
  /**
   * An XPath goes between the begin and end parts. EXISTSNODEEXPRBEG + "/cat:Dataset/cat:Id" +
   * EXISTSNODEEXPREND gives " existsNode(t.datacol, '/cat:Dataset/cat:Id', #NSURI#) = 1", after
   * which #NSURI# is replaced by the declarations. The column name is spelled out inside the
   * string, so it must match DATACOLALIAS, and the query must give its table the alias t.
   */
  public static final String EXISTSNODEEXPRBEG = " existsNode(t.datacol, '";
  public static final String EXISTSNODEEXPREND = "', #NSURI#) = 1";
  /**
   * "<> 1" in place of "= 1" selects the rows where the path is not found, because existsNode
   * returns 1 when the path exists and 0 when it does not.
   */
  public static final String EXISTSNODEEXPRENDNE = "', #NSURI#) <> 1";
  /**
   * Only the end of a call: it closes the quoted XPath and adds the namespace argument, with no
   * comparison after it.
   */
  public static final String EXTRACTNODE = "', #NSURI#)";
  /**
   * The masks include their single quotes so they can be pasted into SQL as literals. In the
   * timestamp masks the T is double-quoted, as an Oracle format model needs for literal text, and
   * FF takes the fractional seconds. For example, 2004-04-12T13:20:00.5 fits ET_TS_FORMAT, and
   * with +02:00 added it fits ET_TS_TZ_FORMAT.
   */
  public static final String ET_DATE_FORMAT = "'YYYY-MM-DD'";
  /**
   * The g* masks follow the DateUtil patterns: ---12 fits '---DD' (DateUtil.isDay), --04-12 fits
   * '--MM-DD' and --04 fits '--MM'.
   */
  public static final String ET_GDAY_FORMAT = "'---DD'";
  public static final String ET_GMONTHDAY_FORMAT = "'--MM-DD'";
  public static final String ET_GMONTH_FORMAT = "'--MM'";
  public static final String ET_GYEARMONTH_FORMAT = "'YYYY-MM'";
  public static final String ET_GYEAR_FORMAT = "'YYYY'";
  public static final String ET_TIME_FORMAT = "'HH24:MI:SS.FF'";
  public static final String ET_TS_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS.FF'";
  public static final String ET_TS_TZ_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";

  // CacheItem type codes besides java.sql.Types
  public static final int SPATIAL_TYPE = 3001;
  public static final int XML_TYPE = 3002;

  // Time value kinds of the filter translation (-1 stands for none)
  public static final int TIMESTAMP = 1;
  /**
   * These kinds and the ET_ codes are separate numberings that overlap: TIMESTAMP and ET_STRING
   * are both 1, and TIME and ET_NUMBER are both 2. A number therefore has meaning only together
   * with the set it came from.
   */
  public static final int TIME = 2;
  public static final int GYEARMONTH = 3;
  public static final int GMONTHDAY = 4;
  public static final int GYEAR = 5;
  public static final int GMONTH = 6;
  public static final int GDAY = 7;
  public static final int DURATION = 8;

  // Expression types of the filter translation
  public static final int ET_UNKNOWN = 0;
  /**
   * ET_UNKNOWN is 0, the default of an int field or array element, so an expression type that was
   * never set reads as unknown.
   */
  public static final int ET_STRING = 1;
  public static final int ET_NUMBER = 2;
  public static final int ET_DATE = 3;
  public static final int ET_TS = 4;
  public static final int ET_TS_TZ = 5;
  public static final int ET_TIME = 6;
  public static final int ET_GYEARMONTH = 7;
  public static final int ET_GMONTHDAY = 8;
  public static final int ET_GYEAR = 9;
  public static final int ET_GMONTH = 10;
  public static final int ET_GDAY = 11;
  public static final int ET_ALLLITERAL = 12;
  public static final int ET_LBLITERAL = 13;
  public static final int ET_UBLITERAL = 14;

  // Limits: rows bound one by one before an array bind is used; SQL name lengths
  public static final int MAX_ROWS = 100;
  /**
   * 30 characters is the classic limit of an Oracle identifier.
   */
  public static final int ObjNameMaxLen = 30;
  public static final int TypeNameMaxLen = 30;
  /**
   * 61 = 30 + 1 + 30: two names of at most 30 characters joined by DOT.
   */
  public static final int fullyQualifiedSchemaNameTableNameObjNameMaxLen = 61;

  // Keys of the cached metadata Hashtables (the XML type XSD keys are also read
  // by name by the WFS servlet, the primary key as WFSConstants.PRIMARY_KEY)
  public static final String ALL_COL_NAMES = "ALL_COL_NAMES";
  /**
   * Every value in this block is distinct, so each key names exactly one entry of a type's
   * Hashtable. A Hashtable rejects null keys and null values, so an entry with no value has to be
   * left out rather than stored as null.
   */
  public static final String ARRAYLENGTH = "ARRAYLENGTH";
  public static final String ATTRNAME = "ATTRNAME";
  public static final String ATTRNAMENSURL = "ATTRNAMENSURL";
  public static final String ATTRSEQNO = "ATTRSEQNO";
  public static final String ATTRTYPE = "ATTRTYPE";
  public static final String ATTRTYPENSURL = "ATTRTYPENSURL";
  public static final String COLUMNNAME = "COLUMNNAME";
  public static final String COLUMN_DATA_TYPE = "COLUMN_DATA_TYPE";
  public static final String CUSTOMSRSNAMEPREFIXES = "CUSTOMSRSNAMEPREFIXES";
  public static final String DATALENGTH = "DATALENGTH";
  public static final String DATAPOINTER = "DATAPOINTER";
  public static final String DATECOLS = "DATECOLS";
  public static final String DBARRTYPE = "DBARRTYPE";
  public static final String DB_ATTRNAME = "DB_ATTRNAME";
  public static final String DB_ATTRTYPE = "DB_ATTRTYPE";
  public static final String DEFAULTSRS = "DEFAULTSRS";
  public static final String DESCRIBEFEATURETYPE = "DESCRIBEFEATURETYPE";
  public static final String DOCIDPATHS = "DOCIDPATHS";
  public static final String DURATIONCOLS = "DURATIONCOLS";
  public static final String FEATURECOLLECTION = "FEATURECOLLECTION";
  public static final String FEATUREDESC = "FEATUREDESC";
  public static final String FEATURETYPEID = "FEATURETYPEID";
  public static final String FEATURE_MEMBER = "FEATURE_MEMBER";
  /**
   * "fid" is lower case, and Hashtable keys compare with equals, so "FID" would not find this
   * entry.
   */
  public static final String FID_STR = "fid";
  public static final String FTPKFORMATEDCOLS = "FTPKFORMATEDCOLS";
  public static final String FTXSDREF = "FTXSDREF";
  public static final String GDCOLS = "GDCOLS";
  public static final String GENERICSPATIALCOLLPATH = "GENERICSPATIALCOLLPATH";
  public static final String GMCOLS = "GMCOLS";
  public static final String GMDCOLS = "GMDCOLS";
  public static final String GYCOLS = "GYCOLS";
  public static final String GYMCOLS = "GYMCOLS";
  public static final String IDXCREATED = "IDXCREATED";
  public static final String INDEXCOLS = "INDEXCOLS";
  public static final String INDEXCOLTYPES = "INDEXCOLTYPES";
  public static final String ISARRAYTYPE = "ISARRAYTYPE";
  public static final String ISDOCBASED = "ISDOCBASED";
  public static final String ISGML3 = "ISGML3";
  public static final String ISMANDATORY = "ISMANDATORY";
  public static final String ISNULLABLE = "ISNULLABLE";
  public static final String LASTDESCRIBEFEATURETYPEGENTS = "LASTDESCRIBEFEATURETYPEGENTS";
  public static final String LASTFEATUREUPDATETS = "LASTFEATUREUPDATETS";
  public static final String LASTXMLTYPEUPDATETS = "LASTXMLTYPEUPDATETS";
  public static final String LASTXMLTYPEWRAPPERGENGENTS = "LASTXMLTYPEWRAPPERGENGENTS";
  public static final String MANDATORYCOLS = "MANDATORYCOLS";
  public static final String MTABLEPKEYVAL = "MTABLEPKEYVAL";
  public static final String MTABLEVIEW = "MTABLEVIEW";
  public static final String MTABLEVIEWPKEYVAL = "MTABLEVIEWPKEYVAL";
  public static final String MTABLEVIEWVALS = "MTABLEVIEWVALS";
  public static final String NAMESPACEPREFIX = "NAMESPACEPREFIX";
  public static final String NAMESPACEURL = "NAMESPACEURL";
  public static final String NORMALSPATIALCOLLPATH = "NORMALSPATIALCOLLPATH";
  public static final String NUMCOLS = "NUMCOLS";
  public static final String OBJPATHINFO = "OBJPATHINFO";
  public static final String ORIGSPATIALCOLS = "ORIGSPATIALCOLS";
  public static final String OTHERSRSS = "OTHERSRSS";
  /**
   * PRIMARY_KEY is lower case ("primary_key"), unlike most keys here; a lookup with "PRIMARY_KEY"
   * finds nothing.
   */
  public static final String PRIMARY_KEY = "primary_key";
  public static final String PRIMESPATIALCOL = "PRIMESPATIALCOL";
  public static final String SCHEMA_LOCATION = "SCHEMA_LOCATION";
  public static final String SPATIALARRCOLSRIDLIST = "SPATIALARRCOLSRIDLIST";
  public static final String SPATIALARRSRSINFO = "SPATIALARRSRSINFO";
  public static final String SPATIALCOLS = "SPATIALCOLS";
  public static final String SPATIALCOLSRIDLIST = "SPATIALCOLSRIDLIST";
  /**
   * The value is mixed case, "spatialPathArrSep", and must be used exactly as written.
   */
  public static final String SPATIALPATHARRSEP = "spatialPathArrSep";
  public static final String SPATIALSRSINFO = "SPATIALSRSINFO";
  public static final String SRSNS = "SRSNS";
  public static final String SRSNSALIAS = "SRSNSALIAS";
  public static final String TAGNAME = "TAGNAME";
  public static final String TAGNAMENSURL = "TAGNAMENSURL";
  public static final String TIMECOLS = "TIMECOLS";
  public static final String TSCOLS = "TSCOLS";
  public static final String TSPATHS = "TSPATHS";
  public static final String TSTZCOLS = "TSTZCOLS";
  public static final String VIEW_TABLE_FORMATTED_KEYS = "VIEW_TABLE_FORMATTED_KEYS";
  public static final String WFS_VERSION = "WFS_VERSION";
  /**
   * XMLTYPEWRAPPERXSD and XMLTYPEXSD have mixed-case values, so any code that reads these entries
   * by name must use this exact spelling.
   */
  public static final String XMLTYPEWRAPPERXSD = "xmlTypeWrapperXsd";
  public static final String XMLTYPEXSD = "xmlTypeXsd";
  public static final String XML_TYPEATTRNAME = "XML_TYPEATTRNAME";
  public static final String XML_TYPEATTRNAMENSURL = "XML_TYPEATTRNAMENSURL";
  public static final String XML_TYPEATTRTYPE = "XML_TYPEATTRTYPE";
  public static final String XML_TYPEATTRTYPENSURL = "XML_TYPEATTRTYPENSURL";
  public static final String XML_TYPENAMENSURL = "XML_TYPENAMENSURL";
}
