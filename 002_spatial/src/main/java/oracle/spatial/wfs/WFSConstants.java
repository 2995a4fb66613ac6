package oracle.spatial.wfs;

/**
 * Helper class containing static constants
 */
public class WFSConstants {
  /**
   * Has the N.N.N form that validateVersionString accepts.
   */
  public static final String DEFAULT_VERSION = "1.1.0"; 
  
  /**
   * Apart from DEFAULT_VERSION these fields are not final, so any code can reassign them at
   * runtime.
   */
  protected static String EQUALS = "=";
  public static String SCHEMALOCATION = "schemaLocation";
  public static String GETFEATURE_TAG = "GetFeature";
  public static String GETFEATUREWITHLOCK_TAG = "GetFeatureWithLock";
  public static String TRANSACTION_TAG = "Transaction";
  public static String LOCKFEATURE_TAG = "LockFeature";
  public static String DESCRIBEFEATURETYPE_TAG = "DescribeFeatureType";
  public static String GETCAPABILITIES_TAG = "GetCapabilities";
  public static String QUERY_TAG = "Query";
  public static String LOCK_TAG = "Lock";
  public static String UPDATE_TAG = "Update";
  public static String DELETE_TAG = "Delete";
  public static String FILTER_TAG = "Filter";

  //key to be used to store primary key column name in feature properties table in MDSYS
  public static String PRIMARY_KEY = "primary_key"; 
  // indicates numeric type (eg: number,int etc)
  public static int NUMERIC = 0;
  public static String SEMI_COLON = ";";
  public static String PATH_SEP = "/";
  public static String EOL = "\n" ;

  public static String TRUE = "true";
  public static String FALSE = "false";
  public static String TYPENAME_TAG = "TypeName";
  public static String DOT = ".";
  public static String FEATURE_MEMBER = "featureMember";
  /**
   * Output kinds, with distinct codes 1 to 3.
   */
  public static int GML_FEATURE = 1;
  public static int WFS_FEATURECOLLECTION = 2;
  public static int GML_FEATURECOLLECTION = 3;
  public static String WFS_COL_ALIAS = "wfs_col_alias";
  /**
   * The directory strings start empty, so paths built from them are relative until a value is
   * assigned.
   */
  public static String SERVLET_DIR = "";
  // Directory where Schema files are present
  public static String XSD_DIR = "";
  public static String GML3_DIR = "";
  public static String WFS_EX_XSD_DIR = "";
  
  // Time in seconds after which query has to timeout.
  public static int QUERYTIMEOUT = 10;
  
// Time in days after which locks expire
  public static int LOCKEXPIRY = 4;
  /**
   * UNKNOWN and NULL hold the literal words, not null references.
   */
  public static String UNKNOWN = "unknown";
  public static String NULL = "null";
  // For out of box deployment we need a separator that is not present in FeatureType names.
  public static String TYPE_SEP = "TYPE_SEP";
  // For out of box deployment all feature type names have a namespace URI value appended to them.
  public static String NAMESPACE_SEP = "NAMESPACE_SEP";
  
  public static String GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING = "GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING";
}
