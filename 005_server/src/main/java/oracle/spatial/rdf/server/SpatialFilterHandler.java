package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides the methods needed to generate the complete
 * SQL for the OGC SQL/MM Type and Function SPARQL extensions, as well as the SDO_RDF_GEO extensions
 * which provide the equivalent SpatialRDF functions and operators implemented using 
 * Oracle Spatial. 
 */ 
public class SpatialFilterHandler implements FilterFuncHandler
{
  
  /**
   * The spatial index name is embedded in both metadata subqueries below; renaming the index
   * requires changing only this value.
   */
  public static final String RDF_SPATIAL_IDX_NAME = "RDF_V$GEO_IDX";  
  /**
   * This constant is not read in the code shown; strict mode comes from the constructor flag.
   */
  public static final String STRICT_OGC = "STRICT_OGC=T";
  
  /* Spatial Relation Function Constants */  
  public static final String OGC_RDF_NS = "http://www.opengis.net/rdf#";
  public static final String OGC_EQUALS = OGC_RDF_NS + "equals";
  public static final String OGC_DISJOINT = OGC_RDF_NS + "disjoint";
  public static final String OGC_INTERSECTS = OGC_RDF_NS + "intersects";
  public static final String OGC_TOUCHES = OGC_RDF_NS + "touches";
  public static final String OGC_CROSSES = OGC_RDF_NS + "crosses";
  public static final String OGC_WITHIN = OGC_RDF_NS + "within";
  public static final String OGC_CONTAINS = OGC_RDF_NS + "contains";
  public static final String OGC_OVERLAPS = OGC_RDF_NS + "overlaps";
  
  /* Spatial Function Constants */
  public static final String OGC_RDF_FUNC_NS = "http://www.opengis.net/rdf/functions#";
  public static final String OGC_RELATE = OGC_RDF_FUNC_NS + "relate";
  public static final String OGC_DISTANCE = OGC_RDF_FUNC_NS + "distance";
  public static final String OGC_BUFFER = OGC_RDF_FUNC_NS + "buffer";
  public static final String OGC_CONVEX_HULL = OGC_RDF_FUNC_NS + "convexHull";
  public static final String OGC_INTERSECTION = OGC_RDF_FUNC_NS + "intersection";
  public static final String OGC_UNION = OGC_RDF_FUNC_NS + "union";
  public static final String OGC_DIFFERENCE = OGC_RDF_FUNC_NS + "difference";
  public static final String OGC_SYM_DIFFERENCE = OGC_RDF_FUNC_NS + "symDifference";
  public static final String OGC_ENVELOPE = OGC_RDF_FUNC_NS + "envelope"; 
  
  /* SDO_RDF_GEO extension constants    */
  public static final String SDO_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/withinDistance";
  /**
   * The idx form has no non-indexed mapping, so it needs a local variable in its first argument.
   */
  public static final String SDO_IDX_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/idxWithinDistance";
  public static final String SDO_GEOM_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/funcWithinDistance";
  
  public static final String SDO_RELATE = "http://xmlns.oracle.com/rdf/geo/relate";
  /**
   * Relate comes in three forms: the plain URI picks indexed or non-indexed, and the idx and func
   * variants each have their own mapping entries.
   */
  public static final String SDO_IDX_RELATE = "http://xmlns.oracle.com/rdf/geo/idxRelate";
  public static final String SDO_GEOM_RELATE = "http://xmlns.oracle.com/rdf/geo/funcRelate";
  
  /**
   * Nearest neighbor is indexed only and fails whenever canUseIdx is false.
   */
  public static final String SDO_NN = "http://xmlns.oracle.com/rdf/geo/nearestNeighbor";
  public static final String SDO_AREA = "http://xmlns.oracle.com/rdf/geo/area";
  public static final String SDO_CENTROID = "http://xmlns.oracle.com/rdf/geo/centroid";
  public static final String SDO_LENGTH = "http://xmlns.oracle.com/rdf/geo/length";
  public static final String SDO_MAX_MBR = "http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate";  
  public static final String SDO_MIN_MBR = "http://xmlns.oracle.com/rdf/geo/minMbrOrdinate";
  public static final String SDO_DISTANCE = "http://xmlns.oracle.com/rdf/geo/distance";
  public static final String SDO_BUFFER = "http://xmlns.oracle.com/rdf/geo/buffer";
  public static final String SDO_CONVEX_HULL = "http://xmlns.oracle.com/rdf/geo/convexHull";
  public static final String SDO_INTERSECTION = "http://xmlns.oracle.com/rdf/geo/intersection";
  public static final String SDO_UNION = "http://xmlns.oracle.com/rdf/geo/union";
  public static final String SDO_DIFFERENCE = "http://xmlns.oracle.com/rdf/geo/difference";
  public static final String SDO_XOR = "http://xmlns.oracle.com/rdf/geo/xor";
  public static final String SDO_MBR = "http://xmlns.oracle.com/rdf/geo/mbr";  
  /**
   * This SRID prefix is not read in the code shown.
   */
  public static final String SDO_SRID_PREFIX = "http://xmlns.oracle.com/rdf/geo/srid/";

  /* Error message strings */
  private static final String UNSUP_FUNC_MSG = "Unsupported function: ";
  /**
   * Error text is built as the message, then the function URI, then a suffix or detail with the
   * argument position.
   */
  private static final String INVALID_INVOKE_MSG = "Invalid invocation of function "; 
  private static final String VAR_GML_MSG = "expecting variable, GML 3.1 literal or WKT literal";
  private static final String URI_MSG = "expecting URI";
  private static final String NUMERIC_MSG = "expecting numeric value";
  private static final String STRING_MSG = "expecting plain or xsd:string literal";
  /**
   * This suffix is followed by the indexed column number, so for these functions the text always
   * reports position 0.
   */
  private static final String LOCAL_VAR_MSG = " -- only local variables allowed at position ";
  private static final String NUM_ARG_MSG = " -- incorrect number of arguments";
  
  /* SDO_GEOM.RELATE mask constants */
  private static final String SDO_EQUALS = "EQUAL";
  private static final String SDO_DISJOINT = "DISJOINT";
  private static final String SDO_INTERSECTS = "ANYINTERACT";
  private static final String SDO_TOUCHES = "TOUCH";
  private static final String SDO_CROSSES = "OVERLAPBDYDISJOINT";
  /**
   * SDO masks are combined with '+', so within matches any of INSIDE, COVEREDBY or ON.
   */
  private static final String SDO_WITHIN = "INSIDE+COVEREDBY+ON";
  /**
   * Contains likewise matches CONTAINS or COVERS.
   */
  private static final String SDO_CONTAINS = "CONTAINS+COVERS";
  private static final String SDO_OVERLAPS = "OVERLAPBDYINTERSECT";
  /**
   * This is the string the SDO relation functions return on a match, and TRUE_COMP compares
   * against it.
   */
  private static final String SDO_TRUE = "TRUE";
  
  /* Subquery strings for dimension array and tolerance */
  private static final String SDO_DIM_QUERY = "(SELECT md.diminfo FROM all_sdo_index_info ia, " +
      "all_sdo_geom_metadata md WHERE ia.index_name='" + RDF_SPATIAL_IDX_NAME + "' AND ia.table_owner='MDSYS' " +
      "AND ia.table_name='RDF_VALUE$' AND md.owner ='MDSYS' AND md.table_name='RDF_VALUE$' AND ia.column_name = md.column_name)";

  /**
   * This subquery returns one tolerance value taken from the index metadata. It limits rows with
   * ROWNUM because diminfo has one entry per dimension.
   */
  private static final String SDO_TOL_QUERY = "(SELECT x.sdo_tolerance FROM all_sdo_index_info ia, " +
      "all_sdo_geom_metadata md, table(md.diminfo) x WHERE ia.index_name='" + RDF_SPATIAL_IDX_NAME + "' AND ia.table_owner='MDSYS' " +
      "AND ia.table_name='RDF_VALUE$' AND md.owner ='MDSYS' AND md.table_name='RDF_VALUE$' AND ia.column_name = md.column_name " +
      "ANDROWNUM < 2)";
  
  /* Function constants */
  private static final String VDOL_GEOM_FUNC = "SDO_RDF.getV$GeometryVal";
  
  /* SDO_GEOM function constants */
  private static final String RELATE_IDX_OP = "SDO_RELATE";
  /**
   * Used both as the non-indexed relate operator and as the mapping for funcRelate on either path.
   */
  private static final String RELATE_FUNC_OP = "SDO_GEOM.RELATE";
   
  private static final String WIN_DIST_OP = "SDO_WITHIN_DISTANCE";
  /**
   * funcWithinDistance maps to this function on both paths, so its SQL is the same whether or not
   * the index condition holds.
   */
  private static final String WIN_DIST_FUNC_OP = "SDO_GEOM.WITHIN_DISTANCE";
  
  private static final String DIST_OP = "SDO_GEOM.SDO_DISTANCE";
  
  private static final String NN_OP = "SDO_NN";
  
  private static final String BUFFER_OP = "SDO_GEOM.SDO_BUFFER";
  
  private static final String CONVEX_HULL_OP = "SDO_GEOM.SDO_CONVEXHULL";
  
  private static final String INTERSECTION_OP = "SDO_GEOM.SDO_INTERSECTION";
  private static final String UNION_OP = "SDO_GEOM.SDO_UNION";
  private static final String DIFF_OP = "SDO_GEOM.SDO_DIFFERENCE";
  private static final String SYM_DIFF_OP = "SDO_GEOM.SDO_XOR";
  
  private static final String ENVELOPE_OP = "SDO_GEOM.SDO_MBR";
  
  private static final String AREA_OP = "SDO_GEOM.SDO_AREA";
  private static final String CENTROID_OP = "SDO_GEOM.SDO_CENTROID";
  private static final String LENGTH_OP = "SDO_GEOM.SDO_LENGTH";
  private static final String MAX_MBR_OP = "SDO_GEOM.SDO_MAX_MBR_ORDINATE";
  private static final String MIN_MBR_OP = "SDO_GEOM.SDO_MIN_MBR_ORDINATE";
  
  /* Argument types */
  private static final int GEOM_ARG = 0;        /* Geometry argument string; varies based on input type */
  private static final int RELATION_ARG = 1;    /* Spatial relation argument */
  private static final int DIM_ARG = 2;         /* Dimension information query */
  private static final int TOL_ARG = 3;         /* Tolerance subquery */
  private static final int PARAMS_ARG = 4;      /* Parameter string from relation URI(s) */
  /**
   * Passed straight through from row[2] after a type-code check.
   */
  private static final int VERBATIM_PARAMS_ARG = 5; /* Pass-through parameter string */
  private static final int NUMERIC_ARG = 6;     /* Numeric argument */
  
  /* Parameter types for PARAMS_ARG */
  private static final int MASK_PARAM = 0;      /* Relationship mask */
  private static final int DIST_PARAM = 1;      /* Distance parameter */
  private static final int UNIT_PARAM = 2;      /* Unit string parameter */
  
  /* Comparison types (last entry of an argument type array) */
  private static final int NO_COMP = 0;           /* No comparison appended */
  private static final int TRUE_COMP = 1;         /* Result is compared to TRUE */
  private static final int BOOL_CASE_COMP = 2;    /* Compare values map to TRUE/FALSE */
  private static final int RELATION_COMP = 3;     /* Compare values are spatial relations */
  private static final int VERBATIM_PARAMS_COMP = 4; /* Check for ANYINTERACT in verbatim parameter string */
  
  /* Argument column checked for index use, and total argument count, per function URI */
  private static Map<String, Integer> idxArgCol = new HashMap();
  private static Map<String, Integer> totalArgs = new HashMap();
  
  /* Mappings from function URIs to their equivalent non-indexed SDO functions */
  
  private static Map<String, String> sdoFuncMap = new HashMap();
  
  /* Arrays defining the function arguments for non-indexed SDO functions */
  private static Map<String, int[]> argPositions = new HashMap();
  /**
   * For each URI the positions array and types array must have matching lengths, except that the
   * types array carries one extra final entry for the comparison.
   */
  private static Map<String, int[]> argTypes = new HashMap();
 
  /* Positions and associated arguments for mask parameters */
  private static Map<String, int[]> paramStringPos = new HashMap();
  /**
   * Present only for URIs whose types include PARAMS_ARG; a null entry there would make the
   * PARAMS_ARG loop throw.
   */
  private static Map<String, int[]> paramStringArgs = new HashMap();
  
  /* Mappings from function URIs to their equivalent indexed SDO operators */
  
  private static Map<String, String> idxSdoFuncMap = new HashMap();
  
  /* Arrays defining the function arguments for indexed SDO operators */
  private static Map<String, int[]> idxArgPositions = new HashMap();
  private static Map<String, int[]> idxArgTypes = new HashMap();
 
  /* Positions and associated arguments for mask parameters */
  private static Map<String, int[]> idxParamStringPos = new HashMap();
  /**
   * Same rule for the indexed variants.
   */
  private static Map<String, int[]> idxParamStringArgs = new HashMap();
  /**
   * Supplies the SRID used for every geometry built by this handler.
   */
  private SQLGenContext ctx;
  /**
   * When true, canUseIdx always returns false, so only functions with a non-indexed mapping are
   * usable.
   */
  private boolean strictOGC;
  
  static {
  
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_RELATE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_RELATE, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_RELATE, RELATE_IDX_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_RELATE, new int[] {0, 1, -1, 2});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_RELATE, new int[] {GEOM_ARG, GEOM_ARG, PARAMS_ARG, TRUE_COMP});
      
      /* Positions of mask parameters for SDO_IDX substitution */
      idxParamStringPos.put(OGC_RELATE, new int[] {2});
      
      /* Arguments of mask parameters for SDO_IDX substitution */
      idxParamStringArgs.put(OGC_RELATE, new int[] {0});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */
      sdoFuncMap.put(OGC_RELATE, RELATE_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_RELATE, new int[] {0, -1, 2, 1, -1, 2});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_RELATE, new int[] {GEOM_ARG, DIM_ARG, RELATION_ARG, GEOM_ARG, DIM_ARG, RELATION_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_DISTANCE, 0);
     
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_DISTANCE, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_DISTANCE, DIST_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_DISTANCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_DISTANCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */
      sdoFuncMap.put(OGC_DISTANCE, DIST_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_DISTANCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_DISTANCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_BUFFER, 0);
     
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_BUFFER, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_BUFFER, BUFFER_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_BUFFER, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_BUFFER, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */
      sdoFuncMap.put(OGC_BUFFER, BUFFER_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_BUFFER, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_BUFFER, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_ENVELOPE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_ENVELOPE, 1);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_ENVELOPE, ENVELOPE_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_ENVELOPE, new int[]{0, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_ENVELOPE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_ENVELOPE, ENVELOPE_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_ENVELOPE, new int[]{0, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_ENVELOPE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_CONVEX_HULL, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_CONVEX_HULL, 1);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_CONVEX_HULL, CONVEX_HULL_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_CONVEX_HULL, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_CONVEX_HULL, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_CONVEX_HULL, CONVEX_HULL_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_CONVEX_HULL, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_CONVEX_HULL, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_DIFFERENCE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_DIFFERENCE, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_DIFFERENCE, DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_DIFFERENCE, DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_SYM_DIFFERENCE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_SYM_DIFFERENCE, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_SYM_DIFFERENCE, SYM_DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_SYM_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_SYM_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_SYM_DIFFERENCE, SYM_DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_SYM_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_SYM_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_UNION, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_UNION, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_UNION, UNION_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_UNION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_UNION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_UNION, UNION_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_UNION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_UNION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(OGC_INTERSECTION, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(OGC_INTERSECTION, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(OGC_INTERSECTION, INTERSECTION_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(OGC_INTERSECTION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(OGC_INTERSECTION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(OGC_INTERSECTION, INTERSECTION_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(OGC_INTERSECTION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(OGC_INTERSECTION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_WIN_DIST, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_WIN_DIST, 4);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_WIN_DIST, WIN_DIST_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_WIN_DIST, new int[]{0, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_WIN_DIST, new int[] {GEOM_ARG, GEOM_ARG, PARAMS_ARG, TRUE_COMP});
      
      /* Positions of mask parameters for SDO_IDX substitution */
      idxParamStringPos.put(SDO_WIN_DIST, new int[] {2, 3});
      
      /* Arguments of mask parameters for SDO_IDX substitution */
      idxParamStringArgs.put(SDO_WIN_DIST, new int[] {1, 2});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_WIN_DIST, WIN_DIST_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_WIN_DIST, new int[]{0, -1, 2, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_WIN_DIST, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, GEOM_ARG, DIM_ARG, PARAMS_ARG, TRUE_COMP});
      
      /* Positions of mask parameters for SDO function substitution */
      paramStringPos.put(SDO_WIN_DIST, new int[] {3});
      
      /* Arguments of mask parameters for SDO function substitution */
      paramStringArgs.put(SDO_WIN_DIST, new int[] {2});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_IDX_WIN_DIST, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_IDX_WIN_DIST, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_IDX_WIN_DIST, WIN_DIST_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_IDX_WIN_DIST, new int[]{0, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_IDX_WIN_DIST, new int[] {GEOM_ARG, GEOM_ARG, VERBATIM_PARAMS_ARG, TRUE_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_GEOM_WIN_DIST, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_GEOM_WIN_DIST, 4);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_GEOM_WIN_DIST, WIN_DIST_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_GEOM_WIN_DIST, new int[]{0, -1, 2, 1, -1, 3});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_GEOM_WIN_DIST, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG,
          TRUE_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_GEOM_WIN_DIST, WIN_DIST_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_GEOM_WIN_DIST, new int[]{0, -1, 2, 1, -1, 3});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_GEOM_WIN_DIST, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG,
          TRUE_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_RELATE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_RELATE, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_RELATE, RELATE_IDX_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_RELATE, new int[]{0, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_RELATE, new int[] {GEOM_ARG, GEOM_ARG, VERBATIM_PARAMS_ARG, TRUE_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_RELATE, RELATE_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_RELATE, new int[]{0, -1, 2, 1, -1, 2});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_RELATE, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_IDX_RELATE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_IDX_RELATE, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_IDX_RELATE, RELATE_IDX_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_IDX_RELATE, new int[]{0, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_IDX_RELATE, new int[] {GEOM_ARG, GEOM_ARG, VERBATIM_PARAMS_ARG, TRUE_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_GEOM_RELATE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_GEOM_RELATE, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_GEOM_RELATE, RELATE_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_GEOM_RELATE, new int[]{0, -1, 2, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_GEOM_RELATE, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, GEOM_ARG, DIM_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_GEOM_RELATE, RELATE_FUNC_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_GEOM_RELATE, new int[]{0, -1, 2, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_GEOM_RELATE, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, GEOM_ARG, DIM_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_NN, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_NN, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_NN, NN_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_NN, new int[]{0, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_NN, new int[] {GEOM_ARG, GEOM_ARG, VERBATIM_PARAMS_ARG, TRUE_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_AREA, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_AREA, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_AREA, AREA_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_AREA, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_AREA, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_AREA, AREA_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_AREA, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_AREA, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_CENTROID, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_CENTROID, 1);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_CENTROID, CENTROID_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_CENTROID, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_CENTROID, new int[] {GEOM_ARG, DIM_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_CENTROID, CENTROID_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_CENTROID, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_CENTROID, new int[] {GEOM_ARG, DIM_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_LENGTH, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_LENGTH, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_LENGTH, LENGTH_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_LENGTH, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_LENGTH, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_LENGTH, LENGTH_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_LENGTH, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_LENGTH, new int[] {GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_MAX_MBR, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_MAX_MBR, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_MAX_MBR, MAX_MBR_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_MAX_MBR, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_MAX_MBR, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */
      sdoFuncMap.put(SDO_MAX_MBR, MAX_MBR_OP);
    
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_MAX_MBR, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_MAX_MBR, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_MIN_MBR, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_MIN_MBR, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_MIN_MBR, MIN_MBR_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_MIN_MBR, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_MIN_MBR, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */
      sdoFuncMap.put(SDO_MIN_MBR, MIN_MBR_OP);
    
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_MIN_MBR, new int[]{0, -1, 1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_MIN_MBR, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, NO_COMP});
       
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_DISTANCE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_DISTANCE, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_DISTANCE, DIST_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_DISTANCE, new int[]{0, -1, 1, -1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_DISTANCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_DISTANCE, DIST_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_DISTANCE, new int[]{0, -1, 1, -1, 2, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_DISTANCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_BUFFER, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_BUFFER, 3);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_BUFFER, BUFFER_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_BUFFER, new int[]{0, -1, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_BUFFER, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_BUFFER, BUFFER_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_BUFFER, new int[]{0, -1, 1, 2, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_BUFFER, new int[] {GEOM_ARG, DIM_ARG, NUMERIC_ARG, VERBATIM_PARAMS_ARG, NO_COMP});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_MBR, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_MBR, 1);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_MBR, ENVELOPE_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_MBR, new int[]{0, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_MBR, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_MBR, ENVELOPE_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_MBR, new int[]{0, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_MBR, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
       
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_CONVEX_HULL, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_CONVEX_HULL, 1);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_CONVEX_HULL, CONVEX_HULL_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_CONVEX_HULL, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_CONVEX_HULL, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_CONVEX_HULL, CONVEX_HULL_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_CONVEX_HULL, new int[]{0, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_CONVEX_HULL, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG});
       
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_DIFFERENCE, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_DIFFERENCE, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_DIFFERENCE, DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_DIFFERENCE, DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_DIFFERENCE, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_DIFFERENCE, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
       
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_XOR, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_XOR, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_XOR, SYM_DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_XOR, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_XOR, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_XOR, SYM_DIFF_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_XOR, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_XOR, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_UNION, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_UNION, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_UNION, UNION_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_UNION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_UNION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_UNION, UNION_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_UNION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_UNION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to columns with indexed entries */
      idxArgCol.put(SDO_INTERSECTION, 0);
      
      /* Map of function URIs to total number of arguments */
      totalArgs.put(SDO_INTERSECTION, 2);
      
      /* Map of function URIs to strings for generating corresponding SDO_IDX functions */
      idxSdoFuncMap.put(SDO_INTERSECTION, INTERSECTION_OP);
      
      /* Map of function URIs to argument positions for SDO_IDX substitution */
      idxArgPositions.put(SDO_INTERSECTION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO_IDX substitution */
      idxArgTypes.put(SDO_INTERSECTION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
      
      /* Map of function URIs to strings for generating corresponding SDO_ functions */ 
      sdoFuncMap.put(SDO_INTERSECTION, INTERSECTION_OP);
      
      /* Map of function URIs to argument positions for SDO function substitution */
      argPositions.put(SDO_INTERSECTION, new int[]{0, -1, 1, -1, -1});
      
      /* Map of function URIs to argument types for SDO function substitution */
      argTypes.put(SDO_INTERSECTION, new int[] {GEOM_ARG, DIM_ARG, GEOM_ARG, DIM_ARG, GEOM_ARG});
  
    }
  
  
  /**
   * @param ctx The SQL generation context
   * @param strictOGC Flag indicating use of strict OGC functions and syntax
   */ 
  public SpatialFilterHandler(SQLGenContext ctx, boolean strictOGC)
  {
      // The context is held, not copied; a later change to its SRID affects SQL generated
      // afterwards.
      this.ctx = ctx;
      this.strictOGC = strictOGC;
  }
  
  /**
   * The generation method for all SQL/MM spatial functions using Oracle Spatial
   * @param args Specific arguments to be used by the spatial function  
   * @param funcUri The function URI 
   * @param options Specific options to be used by the spatial function 
   * @return SQL string generated for the provided geometry and specified options
   * @throws RDFException Sufficient information for error conditions 
   */
  public String genSQL(List<String[]> args, String funcUri, String options) throws RDFException {
    
    // All entry points go through the same lookup, so unsupported URIs always fail with
    // UNSUP_FUNC_MSG.
    return getFuncSQL(args, funcUri, options);     
  }
  
    /**
   * Generates the SDO SQL for the given function name and the geometry details
   *   
   * @param args Specific arguments to be used by the spatial function  
   * @param funcUri The function name 
   * @param options Specific options to be used by the spatial function  
   * @return The SQL string
   * @throws RDFException
   */
  private String getFuncSQL(List<String[]> args, String funcUri, String options) throws RDFException
  {
    // The function text is appended to this empty prefix, so the result begins with the operator
    // name.
    String sql = "";
    @SuppressWarnings("unused") 
    int i = 0;
     
    /* Determine the column index to be transformed into direct SDO call */
    Integer colIndex = idxArgCol.get(funcUri);
    // idxArgCol doubles as the registry of supported URIs. A new function must be added here
    // first, or it is rejected before any other map is consulted.
    if (colIndex == null) {
      throw new RDFException(UNSUP_FUNC_MSG + funcUri);
    }
    
    String funcSql;
    // All four arrays come from one family of maps, indexed or not, and must never be mixed.
    int[] argPos, argTypeCodes, paramPos, paramArgs;
    
    /* Determine if a direct SDO_IDX can be done by checking for a local variable */
    if (this.canUseIdx(args, colIndex)) {
      
      /* Use indexed SDO function */      
      funcSql = idxSdoFuncMap.get(funcUri);
      // Position and type arrays are read in parallel by index k. A position of -1 marks a slot
      // such as DIM_ARG that reads no argument. A type that does read an argument must never sit
      // over a -1 position, or args.get throws.
      argPos = idxArgPositions.get(funcUri);
      argTypeCodes = idxArgTypes.get(funcUri);
      paramPos = idxParamStringPos.get(funcUri);
      paramArgs = idxParamStringArgs.get(funcUri);
      
    } else {
      
      /* Use non-indexed SDO function */
      funcSql = sdoFuncMap.get(funcUri);
      argPos = argPositions.get(funcUri);
      argTypeCodes = argTypes.get(funcUri);
      paramPos = paramStringPos.get(funcUri);
      paramArgs = paramStringArgs.get(funcUri);    
      
      /* Only local variables are supported */
      if (funcSql == null) {
        throw new RDFException(INVALID_INVOKE_MSG + funcUri + LOCAL_VAR_MSG + colIndex);
      }     
    }
    
    /* Check for incorrect number of arguments */
    Integer expectedArgs = totalArgs.get(funcUri);
    // Every URI in idxArgCol also has a totalArgs entry, so unboxing here cannot hit null. The
    // count check runs after the index decision, so a short argument list can already have been
    // read by canUseIdx.
    if (args.size() != expectedArgs.intValue()) {
      throw new RDFException(INVALID_INVOKE_MSG + funcUri + NUM_ARG_MSG);
    }
    
    if (funcSql != null) {
      
      /* Start processing function, then add function arguments; the last type entry is the comparison type */
      String call = sql + funcSql + "(";
      // The loop stops one short because the last entry of a type array is the comparison code,
      // not an argument. For OGC_RELATE indexed, {GEOM, GEOM, PARAMS, TRUE_COMP} gives
      // SDO_RELATE(g0, g1, params) followed by = 'TRUE'.
      for (int k = 0; k < argTypeCodes.length - 1; k++) {
        
        try
        {
          int type = argTypeCodes[k];
          
          /* Process argument */
          if (k > 0) {
            call += ", ";
          }
          switch (type) {
          
            case GEOM_ARG:
              
              /* Add the geometry string */
              call += buildGeometryStr(args.get(argPos[k]));
              break;
              
            case RELATION_ARG:
              
              /* Add relation mask */
              call += genSDOGeomRelateCase(args.get(argPos[k]));
              break;
      
            // The same diminfo subquery is repeated for every DIM_ARG slot, so a two-geometry
            // function embeds it twice.
            case DIM_ARG:              
              /* Add dimension information query */
              call += SDO_DIM_QUERY;
              break;
              
            // No registered function uses TOL_ARG.
            case TOL_ARG:
              /* Add tolerance subquery */
              
              call += SDO_TOL_QUERY;
              break;
              
            case PARAMS_ARG:
              /* Build the parameter string from the parameter arguments */
              String params = "";
              // paramArgs holds parameter kind codes and paramPos holds the argument index each
              // kind reads from, matched by p. For SDO_WIN_DIST indexed, {DIST, UNIT} read
              // arguments 2 and 3.
              for (int p = 0; p < paramArgs.length; p++) {
                try
                {
                  int paramType = paramArgs[p];
                  if (p > 0) {
                    // Parameters are joined inside SQL, not in Java. Distance then unit yields
                    // 'distance='||d || ' ' || 'unit='||u, which the database evaluates to text
                    // like "distance=10 unit=KM".
                    params += " || ' ' || ";
                  }
                  switch (paramType)
                  {
                    case MASK_PARAM:
                      params += genSDORelateMaskCase(args.get(paramPos[p]));
                      break;
                    case DIST_PARAM:
                      params += genDistParam(args.get(paramPos[p]));
                      break;
                      // This case has no break, so it runs into default, which only breaks. Adding
                      // a case after UNIT_PARAM would change this flow.
                      case UNIT_PARAM:
                      params += genUnitParam(args.get(paramPos[p]));
                      default:
                      break;
                  }
                }
                catch (SpatialArgException e) {
                  /* Exception thrown by arg decode, throw corresponding RDFException */
                  throw new RDFException(UNSUP_FUNC_MSG + funcUri + " -- " + e.getMessage() + " at position " + paramPos[p]);
                }
              }
              call += params;
              break;
              
              // Reads row[2] of the argument at argPos[k].
              case VERBATIM_PARAMS_ARG:
                
                /* Parameter argument can be passed directly to SDO function */
                
                call += genVerbatimParams(args.get(argPos[k]));
                    
                break;
                
               // Produces either to_number of a literal or the numeric value function call.
               case NUMERIC_ARG:
                call += genNumericArg(args.get(argPos[k]));
                break;
                
              default:
                break;
          }
        } catch (SpatialArgException e) {
          /* Exception thrown by arg decode, throw corresponding RDFException */
          throw new RDFException(INVALID_INVOKE_MSG + funcUri + " -- " + e.getMessage() + " at position " + argPos[k]);
        }
        
      } 
      // The call is closed before the comparison suffix is added, so the suffix applies to the
      // whole function result.
      sql = call + ")";      
      int lastIdx = argTypeCodes.length - 1;
      int lastType = argTypeCodes[lastIdx];
      try
      {
        switch (lastType)
        {
          // The right-hand side is fixed, so these functions can only test for a TRUE result.
          case TRUE_COMP:
            
            /* All rhs values treated as TRUE */
            sql += " = '" + SDO_TRUE + "'";
            break;
          // This comparison code is not used by any URI registered above.
          case BOOL_CASE_COMP:
            
            /* Relation URI is converted to TRUE/FALSE */
            sql += " = " + genSDORelateValCase(args.get(argPos[lastIdx]));
            break;
          // SDO_GEOM.RELATE returns the matching mask name, so the user's relation URI is mapped
          // to that name for comparison. Intersects maps to TRUE instead.
          case RELATION_COMP:
            
            /* Relation string is converted to SDO relation and compared to true */
            sql += " = " + genSDOGeomRelateCompCase(args.get(argPos[lastIdx]));
            break;
          // Used by the non-indexed SDO_RELATE: the same string supplied as the mask (position 2)
          // is compared with the result.
          case VERBATIM_PARAMS_COMP:
              
            /* Verbatim string is converted to two possible values and compared to the corresponding values */
            sql += " = " + genSDOGeomRelateVerbatimComp(args.get(argPos[lastIdx]));
            break;
          
          // NO_COMP and the GEOM_ARG code used as a final entry both fall here, so the function
          // value itself is returned for use in an expression.
          default:
            break;
        }
      }
      catch (SpatialArgException e) {
        /* Exception thrown by arg decode, throw corresponding RDFException */
        throw new RDFException(INVALID_INVOKE_MSG + funcUri + " -- " + e.getMessage() + " at position " + argPos[lastIdx]);
      }
    }
    
    return (sql); 
  }
  
  /**
   * Checks if the indexed column contains a local variable, and returns
   * true if indexed SDO can be used
   * @param args Function arguments
   * @param colIndex Column index for argument array
   * @return true if indexed SDO can be used
   */
  private boolean canUseIdx(List<String[]> args, Integer colIndex)
  {
     // The default is false; any one failed condition keeps the non-indexed path.
     boolean z = false; 
    
      // Indexed form requires three things: the argument at colIndex has code 4 in row[7], row[8]
      // is exactly "LOCAL_VAR", and strict OGC mode is off. A non-numeric or null row[7] makes
      // Integer.valueOf throw NumberFormatException, not RDFException.
      if (Integer.valueOf(args.get(colIndex.intValue())[7]).intValue() == 4
              && args.get(colIndex)[8].equals("LOCAL_VAR")
              && !strictOGC) z = true;
     return z;
  }
  
  /**
   * SDO_GEOM function geometry argument builder
   * @param row GeomVal row data from rdf_value$
   * @return String containing synthesized geometry for geometry argument in SDO_ function
   * @throws SpatialArgException
   */
  private String buildGeometryStr(String[] row) throws SpatialArgException
  {
    String sql = "";
    
    /* For these value types, use function to get geometry value */
    String geom;
    // Row codes 4, 21, 22, 23 and 24 are resolved through the value function, and 25 is taken from
    // row[8] directly. Any other code is rejected as not a geometry.
    if (Integer.valueOf(row[7]).intValue() == 4 || Integer.valueOf(row[7]).intValue() == 22 ||
        Integer.valueOf(row[7]).intValue() == 21 || Integer.valueOf(row[7]).intValue() == 24 ||
        Integer.valueOf(row[7]).intValue() == 23) {
      
      /* Function */
      geom = VDOL_GEOM_FUNC + "(" + row[1] + "," + row[2] + "," + row[3] + ","
             + row[4] + "," + row[5] + "," + row[6] + "," + ctx.srid + ")";
    }
    else {
      
      /* Otherwise only a direct geometry value is accepted */
      if (Integer.valueOf(row[7]).intValue() == 25) {
        /* Direct value */
        geom = row[8];
      }
      else {
        /* Argument is not a geometry */
        throw new SpatialArgException(VAR_GML_MSG);
      }
    }
    return geom;
  }
  
  /**
   * Comparison builder converting a relation URI to FALSE for disjoint and TRUE otherwise
   * @param row String data from rdf_value$
   * @return String containing CASE statement to convert URI to SDO comparison value
   */
  private String genSDORelateValCase(String[] row) throws SpatialArgException
  {
    String sql = "";
    
    // Relation URIs are accepted only for codes 5, 6 and 4. The same check guards all four
    // relation CASE builders.
    if (Integer.valueOf(row[7]).intValue() != 5 && Integer.valueOf(row[7]).intValue() != 6 &&
        Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(URI_MSG);
    }
    // Only the disjoint URI yields FALSE; any other value, including unknown URIs, yields TRUE.
    sql = "CASE (" + row[0] + ")\n" +
          "WHEN '" + OGC_DISJOINT + "' THEN 'FALSE'\n" +
          "ELSE '" + SDO_TRUE + "'\n" +
          "END";
    return (sql); 
  }
  
  /**
   * Case statement parameter builder (all spatial relations included)
   * @param row String data from rdf_value$
   * @return String containing CASE statement to convert URI into SDO_GEOM.RELATE mask parameter
   */
  private String genSDORelateMaskCase(String[] row) throws SpatialArgException
  {
    String sql = "";
    if (Integer.valueOf(row[7]).intValue() != 5 && Integer.valueOf(row[7]).intValue() != 6 &&
        Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(URI_MSG);
    }
    sql = "CASE (" + row[0] + ")\n" +
          "WHEN '" + OGC_EQUALS + "' THEN 'mask=" + SDO_EQUALS + "'\n" +
          "WHEN '" + OGC_DISJOINT + "' THEN ''\n" +
          "WHEN '" + OGC_INTERSECTS + "' THEN 'mask=" + SDO_INTERSECTS + "'\n" +
          "WHEN '" + OGC_TOUCHES + "' THEN 'mask=" + SDO_TOUCHES + "'\n" +
          "WHEN '" + OGC_CROSSES + "' THEN 'mask=" + SDO_CROSSES + "'\n" +
          "WHEN '" + OGC_WITHIN + "' THEN 'mask=" + SDO_WITHIN + "'\n" +
          "WHEN '" + OGC_CONTAINS + "' THEN 'mask=" + SDO_CONTAINS + "'\n" +
          "WHEN '" + OGC_OVERLAPS + "' THEN 'mask=" + SDO_OVERLAPS + "'\n" +
          "END";
    return (sql); 
  }
  
  /**
   * Case statement function operator builder (all spatial relations included)
   * @param row String data from rdf_value$
   * @return String containing CASE statement to convert URI into SDO_GEOM.RELATE operator
   */
  private String genSDOGeomRelateCase(String[] row) throws SpatialArgException
  {
    String sql = "";
    if (Integer.valueOf(row[7]).intValue() != 5 && Integer.valueOf(row[7]).intValue() != 6 &&
        Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(URI_MSG);
    }
    // This gives the mask argument of SDO_GEOM.RELATE. Its entries must stay in step with
    // genSDOGeomRelateCompCase so that mask and expected result agree.
    sql = "CASE (" + row[0] + ")\n" +
          "WHEN '" + OGC_EQUALS + "' THEN '" + SDO_EQUALS + "'\n" +
          "WHEN '" + OGC_DISJOINT + "' THEN '" + SDO_DISJOINT + "'\n" +
          "WHEN '" + OGC_INTERSECTS + "' THEN '" + SDO_INTERSECTS + "'\n" +
          "WHEN '" + OGC_TOUCHES + "' THEN '" + SDO_TOUCHES + "'\n" +
          "WHEN '" + OGC_CROSSES + "' THEN '" + SDO_CROSSES + "'\n" +
          "WHEN '" + OGC_WITHIN + "' THEN '" + SDO_WITHIN + "'\n" +
          "WHEN '" + OGC_CONTAINS + "' THEN '" + SDO_CONTAINS + "'\n" +
          "WHEN '" + OGC_OVERLAPS + "' THEN '" + SDO_OVERLAPS + "'\n" +
          "END";
    return (sql); 
  }
  
  /**
   * Special case comparison statement builder for spatial relation results (all spatial relations included)
   * @param row String data from rdf_value$
   * @return String containing CASE statement to convert URI into corresponding SDO value for comparison
   */
  private String genSDOGeomRelateCompCase(String[] row) throws SpatialArgException
  {
    String sql = "";
    if (Integer.valueOf(row[7]).intValue() != 5 && Integer.valueOf(row[7]).intValue() != 6 &&
        Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(URI_MSG);
    }
    
    /* Intersects maps to TRUE, the value returned for an ANYINTERACT test */
    sql = "CASE (" + row[0] + ")\n" +
          "WHEN '" + OGC_EQUALS + "' THEN '" + SDO_EQUALS + "'\n" +
          "WHEN '" + OGC_DISJOINT + "' THEN '" + SDO_DISJOINT + "'\n" +
          "WHEN '" + OGC_INTERSECTS + "' THEN '" + SDO_TRUE + "'\n" +
          "WHEN '" + OGC_TOUCHES + "' THEN '" + SDO_TOUCHES + "'\n" +
          "WHEN '" + OGC_CROSSES + "' THEN '" + SDO_CROSSES + "'\n" +
          "WHEN '" + OGC_WITHIN + "' THEN '" + SDO_WITHIN + "'\n" +
          "WHEN '" + OGC_CONTAINS + "' THEN '" + SDO_CONTAINS + "'\n" +
          "WHEN '" + OGC_OVERLAPS + "' THEN '" + SDO_OVERLAPS + "'\n" +
          "END";
    return (sql); 
  }
  
  /**
   * Comparison statement builder for a verbatim mask string: converts it to uppercase, with ANYINTERACT mapped to TRUE
   * @param row String data from rdf_value$
   * @return String containing CASE statement for the comparison value
   */
  private String genSDOGeomRelateVerbatimComp(String[] row) throws SpatialArgException
  {
    String sql = "";
    // Only codes 8, 11 and 20 are accepted here; code 4 is not, unlike genVerbatimParams.
    if (Integer.valueOf(row[7]).intValue() != 8 && Integer.valueOf(row[7]).intValue() != 11 &&
        Integer.valueOf(row[7]).intValue() != 20) {
      throw new SpatialArgException(STRING_MSG);
    }
    
    /* ANYINTERACT maps to TRUE, other masks are compared in uppercase */
    sql = "CASE (UPPER(" + row[0] + "))\n" +
          "WHEN '" + SDO_INTERSECTS + "' THEN '" + SDO_TRUE + "'\n" +
          "ELSE UPPER(" + row[0] + ")\n" +
          "END";
    return (sql); 
  }
  
  /**
   * Special case parameter builder for distance value
   * @param row String data from rdf_value$
   * @return String containing concatenation of 'distance=' and row value
   */
  private String genDistParam(String[] row) throws SpatialArgException
  {
    String sql = "";
    // Distances accept codes 3, 12 and 4.
    if (Integer.valueOf(row[7]).intValue() != 3 && Integer.valueOf(row[7]).intValue() != 12 &&
        Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(NUMERIC_MSG);
    }
    
    /* Prefix with 'distance=' */
    sql = "'distance='||" + row[2];    
    return (sql); 
  }
  
  /**
   * Case String builder for numeric value
   * @param row String data from rdf_value$
   * @return String containing to_number() for numeric values
   */
  private String genNumericArg(String[] row) throws SpatialArgException
  {
    String sql = "";
    String num;

    // Codes 3 and 12 convert row[2] with to_number, so non-numeric text fails only when the SQL
    // runs.
    if (Integer.valueOf(row[7]).intValue() == 3 || Integer.valueOf(row[7]).intValue() == 12) {  
      num = "to_number(" + row[2] + ")";
    } else {
    
    /* For variables, call function for numeric value */
      if (Integer.valueOf(row[7]).intValue() == 4) {
        // Code 4 instead reads through the numeric value function using row[1] to row[5]; row[6]
        // is not passed.
        num = "SEM_APIS.getV$NumericVal" + "(" + row[1] + ", " + row[2] + ", " + row[3] + 
                       ", " + row[4] + ", " + row[5] +")";
      }
      else {
        throw new SpatialArgException(NUMERIC_MSG);
      }
    }
     
    return num;
  }
  
   /**
   * Special case parameter builder for distance value unit string
   * @param row String data from rdf_value$
   * @return String containing concatenation of 'unit=' and row value
   */
  private String genUnitParam(String[] row) throws SpatialArgException
  {
    String sql = "";
    // Unit strings accept codes 8, 20, 11 and 4.
    if (Integer.valueOf(row[7]).intValue() != 8 && Integer.valueOf(row[7]).intValue() != 20 &&
        Integer.valueOf(row[7]).intValue() != 11 && Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(STRING_MSG);
    }
    
    /* Prefix with 'unit=' */
    sql = "'unit='||" + row[2];    
    return (sql); 
  }
  
  /**
   * Verbatim parameter string builder
   * @param row String data from rdf_value$
   * @return String containing row value
   */
  private String genVerbatimParams(String[] row) throws SpatialArgException
  {
    String sql = "";
    if (Integer.valueOf(row[7]).intValue() != 8 && Integer.valueOf(row[7]).intValue() != 20 &&
        Integer.valueOf(row[7]).intValue() != 11 && Integer.valueOf(row[7]).intValue() != 4) {
      throw new SpatialArgException(STRING_MSG);
    }
    
    // The row value is passed through as an SQL expression with no prefix, unlike the distance and
    // unit builders.
    sql = row[2];    
    return (sql); 
  }
  
  /**
   * Exception class for throwing exceptions related to SDO SQL generation
   */
  private class SpatialArgException extends Exception
  {
      /**
       * Raised only by the argument builders and always caught in getFuncSQL, where it is
       * rewrapped as RDFException with the function URI and argument position.
       */
      public SpatialArgException( String message )
      {
          super( message );
      }

  }
  
}
