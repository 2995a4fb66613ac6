package oracle.spatial.csw;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * Helper class containing static constants of the catalogue service (CSW 2.0.0):
 * namespaces, request tag names, element set names and result types, and the
 * keys of the per record type Hashtables of CSWCacheManager.
 */
public class CSWConstants {

  // Namespaces and their aliases
  public static String CSW_URL = "http://www.opengis.net/cat/csw";
  public static String OWS_URL = "http://www.opengis.net/ows";
  /**
   * Namespace URIs match only as exact strings, so the trailing slash is part of the value.
   */
  public static String DC_URL = "http://purl.org/dc/elements/1.1/";
  public static String DCT_URL = "http://purl.org/dc/terms/";
  public static String CSW_ALIAS = "csw";
  public static String SCHEMALOCATION = "schemaLocation";

  /**
   * The directory strings start empty; CSWProcessor fills them from the
   * CSW_XSD_DIR and CSW_EX_XSD_DIR properties. A directory ends with its separator.
   */
  public static String CSW_XSD_DIR = "";
  /**
   * These fields are public and not final; their values here are only what holds until they are
   * assigned at run time.
   */
  public static String CSW_EX_XSD_DIR = "";
  // Address of the CSW servlet (GET interface); CSWServlet sets it
  public static String SERVLET_DIR = "";

  /**
   * The literal word that stands for "no namespace" in a type name or path
   * (NULL + NS_SEP + name), not a null reference.
   */
  public static String NULL = "null";

  // Request tag names (local names)
  public static String GETCAPABILITIES_TAG = "GetCapabilities";
  public static String DESCRIBERECORD_TAG = "DescribeRecord";
  public static String GETRECORDS_TAG = "GetRecords";
  public static String GETRECORDBYID_TAG = "GetRecordById";
  public static String GETDOMAIN_TAG = "GetDomain";
  public static String TRANSACTION_TAG = "Transaction";
  public static String HARVEST_TAG = "Harvest";
  public static String QUERY_TAG = "Query";
  public static String UPDATE_TAG = "Update";
  public static String DELETE_TAG = "Delete";
  public static String ID_TAG = "Id";
  public static String ELEMENTSETNAME_TAG = "ElementSetName";
  public static String TYPENAME_TAG = "TypeName";
  public static String PARAMETERNAME_TAG = "ParameterName";
  public static String PROPERTYNAME_TAG = "PropertyName";
  public static String SOURCE_TAG = "Source";
  public static String REOURCETYPE_TAG = "ResourceType";
  public static String REOURCEFORMAT_TAG = "ResourceFormat";
  public static String HARVESTINTERVAL_TAG = "HarvestInterval";
  public static String RESPONSEHANDLER_TAG = "ResponseHandler";

  // Element set names, result types and search status values
  public static String BRIEF = "brief";
  public static String SUMMARY = "summary";
  public static String HITS = "hits";
  public static String RESULTS = "results";
  public static String COMPLETE = "complete";
  public static String NONE = "none";

  // Minutes a cached result set (by requestId) stays valid
  public static int EXPIRY_TIME = 10;

  // Keys of the per record type Hashtables of the cache. Those also read
  // through CacheConstants take the same values.
  public static String RECORDTYPEID = "RECORDTYPEID";
  public static String RECORDTYPENAME = "RECORDTYPENAME";
  public static String RECORDTYPENSURL = "RECORDTYPENSURL";
  public static String DESCRIBERECORDTYPE = "DESCRIBERECORDTYPE";
  /**
   * The value is copied from CacheConstants when this class initializes; reassigning the
   * CacheConstants field later does not change it.
   */
  public static String DATAPOINTER = CacheConstants.DATAPOINTER;
  public static String IDPATHS = "IDPATHS";
  public static String SPATIALCOLS = CacheConstants.SPATIALCOLS;
  // separates the alternative paths (a choice) of one spatial column
  public static String SPATIALCOLSEP = "<>";
  public static String LASTRECORDTYPEUPDATETS = "LASTRECORDTYPEUPDATETS";
  public static String BRIEFXSLPATTERN = "BRIEFXSLPATTERN";
  public static String SUMMARYXSLPATTERN = "SUMMARYXSLPATTERN";
  public static String DCMIXSLPATTERN = "DCMIXSLPATTERN";
  public static String IDEXTRACTORTYPE = "IDEXTRACTORTYPE";
  public static String SRSPATHS = "SRSPATHS";
  public static String SRSNS = CacheConstants.SRSNS;
  public static String SRSNSALIAS = CacheConstants.SRSNSALIAS;
  public static String RTXSDREF = "RTXSDREF";
}
