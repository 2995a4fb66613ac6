/*
 * Translates a parsed SPARQL FILTER tree into SQL text for a relational RDF store, and keeps the
 * facts a query planner needs about the filter. The constructor walks the tree once to record the
 * variables it uses, and which of them need a join (fJoinVars). setIsLocal, setUsesBound, the
 * dependent-variable set and the push counters hold planner state that callers set and read.
 * validateFilter type-checks the tree. toSQL and toOrderBySQL then call filterToSQL, which
 * translates the children of a node before the node itself. Each node's SQL is built from its
 * children's SQL strings, picked by the kind of value each child yields (getNodeRetType).
 * Variables become column names through varProjMap, value IDs come from getVIDExpr, and constant
 * terms are looked up in the shared SQLGenContext.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

//===========================================================

/**
 * An internal representation of a SPARQL filter expression.
 * 
 * It is mainly a wrapper around the original SPARQL filter parse tree,
 * with utility methods for performing several functions related to
 * filters, such as type checking, filter push-down, and SQL translation.
 */
public class Filter implements Cloneable {
   // Special terms
  
   private final static String NON_EXISTING_TERM_QUERY = 
      "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))";
 
   // Defaults used when building timestamps
   private final static String DEFAULT_DATE = "2009-06-26";
   /**
    * DEFAULT_DATE and DEFAULT_TZ are used only by wrapSQLforTimestamp. A time-only constant gets
    * DEFAULT_DATE and a "T" put in front, so it can be parsed as a full timestamp. A value without
    * a timezone gets DEFAULT_TZ appended. For example, '12:30:00' compared as a time without a
    * timezone becomes DEFAULT_DATE + "T12:30:00" + "Z".
    */
   private final static String DEFAULT_TZ = "Z";
   
   // Special BOOLEAN terms
   public final static String TRUE_RDFTERM  = "\'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
   /**
    * Both constants are complete SQL string literals, quotes included, holding a typed boolean RDF
    * term. wrapSQLforBoolean returns one of them. normalizeBoolean maps boolean constants onto
    * them, and getEBVSQL then compares the result with TRUE_RDFTERM.
    */
   public final static String FALSE_RDFTERM = "\'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";

   //  Error message constants
   private static final String UNSUPPORTED_FUNC_ERROR = "Unsupported Function: ";
   
   // Supported SPARQL built-ins
   public final static String STR_OP = "STR";
   /**
    * Built-in names are compared with String.equals against ASTBuiltInCall.name. A built-in is
    * recognised only if its node carries exactly this spelling; any other name falls through
    * getSQLforBuiltIn and produces an empty string.
    */
   public final static String LANG_OP = "LANG";
   public final static String LANGMATCHES_OP = "LANGMATCHES";
   public final static String DATATYPE_OP = "DATATYPE";
   public final static String BOUND_OP = "BOUND";
   public final static String SAMETERM_OP = "SAMETERM";
   public final static String ISURI_OP = "ISURI";
   public final static String ISIRI_OP = "ISIRI";
   public final static String ISBLANK_OP = "ISBLANK";
   public final static String ISLITERAL_OP = "ISLITERAL";
   public final static String REGEX_OP = "REGEX";

   // SPARQL function types
   public final static String FUNC_BOOLEAN = "BOOLEAN";
   /**
    * These are the values of the funcList map, which maps a function name to its result type.
    * getNodeRetType turns them into node return types. A function name missing from the map is
    * reported as unsupported.
    */
   public final static String FUNC_LITERAL = "LITERAL";
   public final static String FUNC_URI = "URI";
   public final static String FUNC_NUMERIC = "NUMERIC";
   public final static String FUNC_GML = "GML";
   public final static String FUNC_WKT = "WKT";
   public final static String FUNC_GEOM = "SDO_GEOM";   
      
   // Literal family classifications
   public final static int LIT_STRING      = 0;
   /**
    * litFamily returns one of these for a literal datatype; LIT_OTHER covers every datatype
    * outside the recognised XML Schema names.
    */
   public final static int LIT_NUMERIC     = 1;
   public final static int LIT_DATETIME    = 2;
   public final static int LIT_DATE        = 3;
   public final static int LIT_TIME        = 4;
   public final static int LIT_BOOLEAN     = 5;  
   public final static int LIT_OTHER       = 6;
  
   // Return types of filter expression nodes
   public final static int NUMERIC_OP_NODE = 0;
   /**
    * getNodeRetType returns one of these, or -1 for node ids it does not classify (for example the
    * comparison and unary operator nodes). Types ending in _TZ mark calendar constants whose
    * lexical form carries an explicit timezone. CONST_LIT_PLAIN_NODE is a bare quoted constant
    * with no datatype or language, while LIT_PLAIN_NODE is the result of a function typed as
    * LITERAL.
    */
   public final static int BOOLEAN_CONST_NODE = 1;
   public final static int BOOLEAN_NODE = 2;
   public final static int NUMERIC_NODE = 3;
   public final static int VAR_NODE = 4;
   public final static int URI_NODE = 5;     
   public final static int URI_WRAPPED_NODE = 6; // e.g. from datatype()  
   public final static int LIT_WRAPPED_NODE = 7;
   public final static int LIT_PLAIN_NODE = 8;
   public final static int LIT_LANG_NODE = 9;
   public final static int LIT_OTHER_NODE = 10;   
   public final static int LIT_STRING_NODE = 11;
   public final static int LIT_NUMERIC_NODE = 12;
   public final static int LIT_BOOLEAN_NODE = 13;  
   public final static int LIT_DATETIME_NODE = 14;
   public final static int LIT_DATE_NODE = 15;
   public final static int LIT_TIME_NODE = 16;
   public final static int LIT_DATETIME_TZ_NODE = 17;
   public final static int LIT_DATE_TZ_NODE = 18;
   public final static int LIT_TIME_TZ_NODE = 19;
   public final static int CONST_LIT_PLAIN_NODE = 20;
   
   /**
    * The *_CLOB_NODE and SDO_GEOM_NODE types come from function calls typed GML, WKT or SDO_GEOM.
    * LIT_GML_NODE and LIT_WKT_NODE come from constant literals whose datatype is one of the
    * geometry literal types.
    */
   public final static int GML_CLOB_NODE = 21;
   public final static int LIT_GML_NODE = 22;   
   public final static int WKT_CLOB_NODE = 23;
   public final static int LIT_WKT_NODE = 24;
   public final static int SDO_GEOM_NODE = 25;
     
   // Comparison families
   public final static int VAL_NUMERIC = 0;
   /**
    * getCompFamily maps each return type to one of these families. validateFilter requires both
    * sides of a comparison to share a family, except that calendar values with and without a
    * timezone pair up. VAL_VAR defers the check because a variable's type is only known at run
    * time.
    */
   public final static int VAL_DATETIME = 1;
   public final static int VAL_DATE = 2;
   public final static int VAL_TIME = 3;
   public final static int VAL_DATETIME_TZ = 4;
   public final static int VAL_DATE_TZ = 5;
   public final static int VAL_TIME_TZ = 6;
   public final static int VAL_STRING = 7;
   public final static int VAL_BOOLEAN = 8;   
   public final static int VAL_URI = 9;
   public final static int VAL_LANG_LIT = 10;
   public final static int VAL_OTHER_LIT = 11;
   public final static int VAL_VAR = 12;
   public final static int VAL_OTHER = 13;
   
   // Special cases indicated by SpecialCase field
   public final static int BIT_IS_LOCAL = 1;
   /**
    * Bits ORed into specialCases by setSpecialCase: BIT_IS_LOCAL comes from setIsLocal and
    * BIT_USES_BOUND from setUsesBound.
    */
   public final static int BIT_USES_BOUND = 2;

   // Special cases for SQLGenContext filter flags (ctx.filterFlags)
   public final static int BIT_FAST_DATE = 1;
   /**
    * These bits are read from ctx.filterFlags. BIT_FAST_DATE drops the extra term-level check that
    * filterToSQL adds to calendar comparisons. BIT_FAST_TERM lets an equality between a variable
    * and any constant other than type 7 be done by value ID. BIT_DISABLE_VID_OPT is checked only
    * in extractVars, where it stops variables in equalities and SAMETERM calls from being counted
    * as local.
    */
   public final static int BIT_FAST_TERM = 2; 
   public final static int BIT_DISABLE_VID_OPT = 4;

   // Dollar functions that extract a typed value from the components of an RDF term
   public static final String NUMERIC_VDOLLAR_FUNC = "sem_apis.getV$NumericVal";
   
   // Effective boolean value of an RDF term
   public static final String EBV_VDOLLAR_FUNC = "sem_apis.getV$EBVVal";  
   
   /**
    * Each name is an SQL function that takes the columns of an RDF term and returns one typed view
    * of it. buildVDollarFuncCall builds the call, choosing its arguments through
    * VAL_DOLLAR_ARG_MAP.
    */
   public static final String STRING_VDOLLAR_FUNC = "sem_apis.getV$StringVal";  
   public static final String DTIME_VDOLLAR_FUNC  = "sem_apis.getV$DateTimeTZVal"; 
   public static final String DATE_VDOLLAR_FUNC   = "sem_apis.getV$DateTZVal"; 
   public static final String TIME_VDOLLAR_FUNC   = "sem_apis.getV$TimeTZVal";
   public static final String BOOL_VDOLLAR_FUNC   = "sem_apis.getV$BooleanVal"; 
   public static final String DTYPE_VDOLLAR_FUNC   = "sem_apis.getV$DatatypeVal"; 
   public static final String LANG_VDOLLAR_FUNC   = "sem_apis.getV$LangVal"; 
   public static final String STR_VDOLLAR_FUNC   = "sem_apis.getV$STRVal"; 
   
   // Composes the SameTerm or ExtFunction VChar representation.
   public static final String RDFT_VDOLLAR_FUNC   = "sem_apis.compose_rdf_term" ;     
   
   // Maximum number of dollar function args.
   public static final int MAX_VDOLLAR_ARG_NUM   = 6; 
   
   // Static mapping of dollar functions to the indexes of their arguments
   // in the column array built by popVDollarColArray.
   private static Map<String, List<Integer>> VAL_DOLLAR_ARG_MAP = new HashMap<String, List<Integer>>();
   
   // Static mapping instantiation.
   static {
      // Each list gives indexes into the six-slot parts array filled by popVDollarColArray: 0 full
      // value (value || suffix), 1 kind, 2 value or prefix, 3 suffix, 4 datatype, 5 language. Most
      // functions take slots 1 to 5 in that order. For a variable in column T0 that gives
      // (T0.VALUE_TYPE, T0.VNAME_PREFIX, T0.VNAME_SUFFIX, T0.LITERAL_TYPE, T0.LANGUAGE_TYPE).
      List<Integer> dfLiArgList; 
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(NUMERIC_VDOLLAR_FUNC, dfLiArgList);
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(EBV_VDOLLAR_FUNC, dfLiArgList);
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(STRING_VDOLLAR_FUNC, dfLiArgList);
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(DTIME_VDOLLAR_FUNC, dfLiArgList);
     
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(DATE_VDOLLAR_FUNC, dfLiArgList);
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(TIME_VDOLLAR_FUNC, dfLiArgList);
     
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(BOOL_VDOLLAR_FUNC, dfLiArgList);
      
      // compose_rdf_term takes slots 0, 1, 4 and 5. It gets the whole lexical value in one
      // argument instead of prefix and suffix, then kind, datatype and language.
      dfLiArgList = new ArrayList<Integer>(4);
      dfLiArgList.add(new Integer(0));
      dfLiArgList.add(new Integer(1));dfLiArgList.add(new Integer(4));
      dfLiArgList.add(new Integer(5));     
      VAL_DOLLAR_ARG_MAP.put(RDFT_VDOLLAR_FUNC, dfLiArgList);  
      
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(DTYPE_VDOLLAR_FUNC, dfLiArgList); 
           
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(LANG_VDOLLAR_FUNC, dfLiArgList); 
           
      dfLiArgList = new ArrayList<Integer>(5);
      dfLiArgList.add(new Integer(1));
      dfLiArgList.add(new Integer(2));dfLiArgList.add(new Integer(3));
      dfLiArgList.add(new Integer(4));dfLiArgList.add(new Integer(5));  
      VAL_DOLLAR_ARG_MAP.put(STR_VDOLLAR_FUNC, dfLiArgList);        
   }
   
   // Specific Members
   
   private SimpleNode filterRoot;
   /**
    * Names of all variables in the tree. extractVars rebuilds this set, replacing the previous set
    * object.
    */
   private Set<String> vars;
   /**
    * Variables with at least one occurrence that extractVars could not classify as local (BOUND
    * argument, or an ID-comparable equality or SAMETERM). Once one occurrence adds a name, later
    * local occurrences do not remove it.
    */
   private Set<String> fJoinVars;
   /**
    * Dependent variables are set from outside through setDepVars and addDepVar;
    * updateVarDependencyMap indexes this filter under each of them.
    */
   private Set<String> depVars;
   /**
    * Bit set of BIT_IS_LOCAL and BIT_USES_BOUND; bits are only added until clearSpecialCase resets
    * all of them.
    */
   private int specialCases;
   /**
    * Number of times the filter has been pushed down; stays zero until incrementPushCnt or
    * setPushCnt is called.
    */
   private int pushCnt;
   private boolean pushedToJoin;
   /**
    * Supplies filterFlags, the URI and literal ID maps, srid and usingTopDownTrans to translation.
    * It is shared, not copied, by clone.
    */
   private SQLGenContext ctx;
   
   //-------------------------------------------------------------------- 
  
   ///////////////// generic static helper functions /////////////////
 
   // Doubles single quotes so that a value can be placed inside a SQL string literal
   private static String escapeSQLString(String s) {
      // Doubling quotes lets a value sit inside '...' in SQL: it's becomes it''s. A null input
      // returns null.
      return (s == null) ? null : s.replace("'", "''");
   }

   // Concatenates the strings of an array with a delimiter
   protected static String concatStrArray(String[] strVals, String delimiter) {
      // Joins with the delimiter between elements only: {"a","b","c"} with " " gives "a b c", one
      // element gives that element, and an empty array gives "".
      String s = "";
      for (int i = 0; i < strVals.length; i++) {
         if (i > 0) s = s + delimiter + strVals[i];
         else s = s + strVals[i];
      } 
      return s;
   }
   
   /**
    * Return true if a specified string corresponds to a subquery variable alias.
    */
   public static boolean isSubQAlias(String columnAlias) {
      // The prefix test is case-sensitive. A match means the variable is read from subquery
      // columns named alias$RDFVID, alias$RDFVTYP and so on. Otherwise it is a table alias whose
      // columns are reached as alias.VALUE_ID, alias.VALUE_TYPE and so on.
      return (columnAlias.startsWith("R.") || columnAlias.startsWith("r1.") || columnAlias.startsWith("r2."));
   }

   // Returns the kind of value a filter expression node evaluates to.
   protected static int getNodeRetType(SimpleNode node, Map<String, String> funcList) throws RDFException {

      int id = node.id;

      int retval = -1; // -1 is an invalid return type
       
      // Node ids follow the parse tree numbering labelled on each case. An id with no case, such
      // as the comparison operator 26 or the unary operator 32, leaves retval at -1, which
      // getCompFamily maps to VAL_OTHER.
      switch (id) {

      case -1: // boolean special node
      case 23: // OR expression
      case 24: // AND expression
      case 25: // relational expression
         retval = BOOLEAN_NODE;
         break;

      case 22: // external function
      case 33: // built-in call
      case 34: // external function
      {
         String fName = ""; 
         // A built-in call carries its own name, while an external function keeps its name in its
         // first child, an ASTTripleAtom.
         if (id == 33) {
            fName = ((ASTBuiltInCall) node).name;
         } else {
            fName = ((ASTTripleAtom) node.jjtGetChild(0)).name;
         }
          
         // An unknown name throws, while a known name with a type outside the FUNC_ constants
         // leaves -1. DATATYPE with type URI yields URI_WRAPPED_NODE because its result is an IRI
         // inside angle brackets, which other code strips with stripEnclosingChars.
         String fType = funcList.get(fName);
           
         if (fType == null) {
            throw new RDFException(UNSUPPORTED_FUNC_ERROR + fName);
         } else if (fType.equals(FUNC_BOOLEAN)) {
            retval = BOOLEAN_NODE;
         } else if (fType.equals(FUNC_LITERAL)) {
            retval = LIT_PLAIN_NODE;     
         } else if (fType.equals(FUNC_NUMERIC)) {
            retval = NUMERIC_NODE;     
         } else if (fType.equals(FUNC_GML)) {
            retval = GML_CLOB_NODE;
         } else if (fType.equals(FUNC_WKT)) {
            retval = WKT_CLOB_NODE;
         } else if (fType.equals(FUNC_GEOM)) {
            retval = SDO_GEOM_NODE;
         } else if (fType.equals(FUNC_URI)) {
            if (fName.equals(DATATYPE_OP)) {
               retval = URI_WRAPPED_NODE;
            } else {
               retval = URI_NODE;                  
            }
         } 
         break;
      }

      case 27: // additive expression
      case 29: // multiplicative expression
         retval = NUMERIC_NODE;
         break;

      case 28: // additive operator
      case 30: // multiplicative operator
         retval = NUMERIC_OP_NODE;
         break;
            
      case 31: // unary expression
      {
         // ( "!" | "+" | "-" ) expression
         ASTUnaryOperator opNode = (ASTUnaryOperator) node.jjtGetChild(0);
            
         // Child 0 is the operator node: "!" makes the whole expression boolean, and "+" or "-"
         // make it numeric.
         if (opNode.name.equals("!")) {
            retval = BOOLEAN_NODE;
         } else {
            retval = NUMERIC_NODE;
         }
         break;
      }
            
      case 35: // boolean literal
         retval = BOOLEAN_CONST_NODE;
         break;   
  
      // Returns based on the literal type, and to a lesser extent the
      // actual contents of the name because only some datetimes have
      // explicit timezone information encoded in the lexical string form.
      case 36: // triple atom
      {
         ASTTripleAtom tripleAtom = (ASTTripleAtom) node;
           
         // Type 0 is a variable and type 1 a URI. Any other atom is a literal, classified first by
         // its datatype, then by whether it has a language tag, and otherwise treated as a bare
         // constant.
         if (tripleAtom.type == 0) {
            retval = VAR_NODE;
         } else if (tripleAtom.type == 1) {
            retval = URI_NODE;  
         } else if (tripleAtom.litType != null) {
            switch (litFamily(tripleAtom.litType)) {
            case LIT_STRING:
               retval = LIT_STRING_NODE;
               break;
            case LIT_NUMERIC:
               retval = LIT_NUMERIC_NODE;
               break;
            case LIT_DATETIME:
               // The _TZ type is chosen only when the lexical form ends in Z or a signed hh:mm
               // offset. For example '12:30:00Z' as a time gives LIT_TIME_TZ_NODE, while
               // '12:30:00' gives LIT_TIME_NODE. Optional leading minus on the year and optional
               // fractional seconds are allowed.
               if (tripleAtom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:"
                                  + "\\d\\d:\\d\\d(\\.(\\d)+)?(Z|(\\+|-)\\d\\d:\\d\\d)$"))
                  retval = LIT_DATETIME_TZ_NODE;
               else
                  retval = LIT_DATETIME_NODE; 
               break;
            case LIT_DATE:
               if (tripleAtom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-"
                                            + "\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)$"))
                  retval = LIT_DATE_TZ_NODE;
               else
                  retval = LIT_DATE_NODE;                  
               break;
            case LIT_TIME:
               if (tripleAtom.name.matches("^\\d\\d:\\d\\d:\\d\\d"
                                            + "(\\.(\\d)+)?(Z|(\\+|-)\\d\\d:\\d\\d)$"))
                  retval = LIT_TIME_TZ_NODE;
               else
                  retval = LIT_TIME_NODE;   
               break;
            case LIT_BOOLEAN:
               retval = LIT_BOOLEAN_NODE;
               break;
            case LIT_OTHER:
               // Geometry literals are recognised by exact datatype string; two GML datatype
               // spellings map to LIT_GML_NODE.
               if (tripleAtom.litType.equals("http://www.opengis.net/gml/3.1/rdf#GMLLiteral") ||
                   tripleAtom.litType.equals("http://xmlns.oracle.com/rdf/geo/GML31Literal")) {
                  retval = LIT_GML_NODE;
               } else if (tripleAtom.litType.equals("http://xmlns.oracle.com/rdf/geo/WKTLiteral")) {
                  retval = LIT_WKT_NODE;
               } else {
                  retval = LIT_OTHER_NODE;
               }
               break;
            default:
               retval = LIT_OTHER_NODE;         
            }
         } else {
            // An untyped literal with a language tag is LIT_LANG_NODE. Without one it is
            // CONST_LIT_PLAIN_NODE, the only type validateFilter accepts as a REGEX flag argument.
            if (tripleAtom.litLang != null) {
               retval = LIT_LANG_NODE;
            } else {
               retval = CONST_LIT_PLAIN_NODE;
            }
         }
         break;
      }
               
      default:
         break;          
      }

      return retval;
   }   

   /**
    * True for the six calendar constant types; filterToSQL uses this to add a term-level check to
    * typed calendar comparisons unless BIT_FAST_DATE is set.
    */
   protected static boolean isCalendarType(int retType) {
      boolean retval = false;
      switch (retType) {
      case (Filter.LIT_DATETIME_NODE):
      case (Filter.LIT_DATETIME_TZ_NODE):
      case (Filter.LIT_DATE_NODE):
      case (Filter.LIT_DATE_TZ_NODE):
      case (Filter.LIT_TIME_NODE):
      case (Filter.LIT_TIME_TZ_NODE):    
         retval = true;
      default:
         break;
      }
      return retval;
   }

   protected static int getCompFamily(int retType) {
      // Every return type, including -1, ends in a family because the default case overwrites the
      // initial -1 with VAL_OTHER. Geometry function results (GML, WKT, SDO_GEOM) therefore count
      // as VAL_OTHER, while geometry constants count as VAL_OTHER_LIT.
      int retval = -1;

      switch (retType) {
      case (Filter.NUMERIC_NODE): 
      case (Filter.LIT_NUMERIC_NODE):
         retval = Filter.VAL_NUMERIC;
         break;

      case (Filter.LIT_DATETIME_NODE):
         retval = Filter.VAL_DATETIME;
         break;
      case (Filter.LIT_DATE_NODE):
         retval = Filter.VAL_DATE;
         break;
      case (Filter.LIT_TIME_NODE):
         retval = Filter.VAL_TIME;
         break;
      case (Filter.LIT_DATETIME_TZ_NODE):
         retval = Filter.VAL_DATETIME_TZ;
         break;
      case (Filter.LIT_DATE_TZ_NODE):
         retval = Filter.VAL_DATE_TZ;
         break;
      case (Filter.LIT_TIME_TZ_NODE):    
         retval = Filter.VAL_TIME_TZ;
         break;

      case (Filter.LIT_STRING_NODE):
      case (Filter.LIT_PLAIN_NODE):
      case (Filter.CONST_LIT_PLAIN_NODE):  
         retval = Filter.VAL_STRING;
         break;
    
      case (Filter.BOOLEAN_CONST_NODE):
      case (Filter.BOOLEAN_NODE):
      case (Filter.LIT_BOOLEAN_NODE):
         retval = Filter.VAL_BOOLEAN;
         break;
    
      case (Filter.URI_NODE):
      case (Filter.URI_WRAPPED_NODE):
         retval = Filter.VAL_URI;
         break;    
    
      case (Filter.LIT_LANG_NODE):
         retval = Filter.VAL_LANG_LIT;
         break;
      case (Filter.LIT_OTHER_NODE):
      case (Filter.LIT_GML_NODE):
      case (Filter.LIT_WKT_NODE):
         retval = Filter.VAL_OTHER_LIT;
         break;
      case (Filter.VAR_NODE):
         retval = Filter.VAL_VAR;
         break;

      default:
         retval = Filter.VAL_OTHER;
         break;
      }

      return retval;
   }

   /**
    * Only datatypes in the XML Schema namespace are classified, by a case-sensitive match on the
    * local name after the namespace. For example unsignedShort gives LIT_NUMERIC, gYear gives
    * LIT_OTHER, and a geometry datatype gives LIT_OTHER.
    */
   protected static int litFamily(String litType) {
      int retval = LIT_OTHER; 

      if (litType.startsWith("http://www.w3.org/2001/XMLSchema#")) {
         String xmlLit = litType.substring("http://www.w3.org/2001/XMLSchema#".length());
         if (xmlLit.equals("string")) {
            retval = LIT_STRING;
         } else if (xmlLit.equals("normalizedString")) {
            retval = LIT_STRING;    
         } else if (xmlLit.equals("token")) {
            retval = LIT_STRING;
         } else if (xmlLit.equals("language")) {
            retval = LIT_STRING;
         } else if (xmlLit.equals("Name")) {
            retval = LIT_STRING;
         } else if (xmlLit.equals("NCName")) {
            retval = LIT_STRING;
         } else if (xmlLit.equals("NMTOKEN")) {
            retval = LIT_STRING;                       
         } else if (xmlLit.equals("double")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("float")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("decimal")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("integer")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("nonPositiveInteger")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("negativeInteger")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("long")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("int")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("short")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("byte")) {
            retval = LIT_NUMERIC;          
         } else if (xmlLit.equals("nonNegativeInteger")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("unsignedLong")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("unsignedInt")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("unsignedShort")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("unsignedByte")) {
            retval = LIT_NUMERIC;                       
         } else if (xmlLit.equals("positiveInteger")) {
            retval = LIT_NUMERIC;
         } else if (xmlLit.equals("boolean")) {
            retval = LIT_BOOLEAN;
         } else if (xmlLit.equals("date")) {
            retval = LIT_DATE;
         } else if (xmlLit.equals("dateTime")) {
            retval = LIT_DATETIME;
         } else if (xmlLit.equals("time")) {
            retval = LIT_TIME;
         } 
      }

      return retval;
   }

   /**
    * The argument is SQL text such as 'true' with its quotes, as filterToSQL emits for boolean
    * literals. The match ignores case: 'True' and '1' give TRUE_RDFTERM. Anything else, including
    * 'false', '0' or malformed text, gives FALSE_RDFTERM, so the initial "NULL" is never returned.
    */
   protected static String normalizeBoolean(String boolRDFTerm) {
      String retval = "NULL";

      if (boolRDFTerm.toUpperCase().equals("'TRUE'") ||
          boolRDFTerm.toUpperCase().equals("'1'")) {
         retval = TRUE_RDFTERM;    
      } else {
         retval = FALSE_RDFTERM;   
      }

      return retval;
   }

   public Filter(SimpleNode filterRoot) {
      // Uses a fresh SQLGenContext, whose flags and ID maps apply to extractVars and to any later
      // translation.
      this(filterRoot, new SQLGenContext());
   }

   public Filter(SimpleNode filterRoot, SQLGenContext ctx) {
      this.filterRoot = filterRoot;

      // ctx must be assigned before extractVars runs, because extractVars reads ctx.filterFlags to
      // decide which variables are local.
      this.ctx = ctx;

      // Collect the variables referenced by this filter
      this.extractVars();

      this.depVars = new HashSet<String>();

      // Initialize special cases
      specialCases = 0;

      // Initialize pushdown count to zero (never pushed)
      pushCnt = 0;

      pushedToJoin = false;
   }

   /**
    * Swapping the context affects only later SQL generation. fJoinVars keeps the classification
    * made under the flags in force at construction or at the last applyFilterOptimizer.
    */
   public void setSQLGenCtx(SQLGenContext ctx) {
      this.ctx = ctx;
   }

   public Object clone() throws CloneNotSupportedException {
      // cloneSubTree gives the copy its own tree, and the constructor re-extracts vars and
      // fJoinVars from it. Dependent variables, flags, push count and join status are copied
      // afterwards, while ctx is shared with the original.
      SimpleNode newFilterRoot = (SimpleNode) filterRoot.cloneSubTree();
      Filter newFilter = new Filter(newFilterRoot, this.ctx);

      // for copying the dep vars
      for (String var : this.getDepVars()) {
         newFilter.addDepVar(new String(var));            
      }

      // for copying the special cases
      newFilter.setSpecialCase(this.getSpecialCaseFlags());

      // for copying the push count
      newFilter.setPushCnt(this.getPushCnt());

      // for copying the query pushed status
      newFilter.setPushedToJoin(this.getPushedToJoin());

      return newFilter;
   }

   /**
    * Depth-first walk using an explicit stack. Every variable atom adds its name to vars. It is
    * also added to fJoinVars unless the surrounding node makes it local: a BOUND argument, or an
    * equality or SAMETERM that can be done by value ID.
    */
   private void extractVars() {
      this.vars = new HashSet<String>();
      this.fJoinVars = new HashSet<String>();
      Stack<SimpleNode> workQ = new Stack<SimpleNode>();
      workQ.push(filterRoot);
      while (!workQ.empty()) {
         SimpleNode currentNode = workQ.pop();
         // The class name must match exactly, so only nodes whose runtime class is ASTTripleAtom
         // itself are inspected.
         if (currentNode.getClass().getName().equals("oracle.spatial.rdf.server.ASTTripleAtom")) {
            ASTTripleAtom tmpNode = (ASTTripleAtom) currentNode;
            if (tmpNode.type == 0) {
               this.vars.add(tmpNode.name);  
        
               boolean isLocal = false;
        
               Node parent = tmpNode.jjtGetParent();
                        
               // A SAMETERM is encoded as a built-in call in the parse tree, while
               // equality comparisons are encoded as relational expressions.
               if (((ctx.filterFlags & BIT_DISABLE_VID_OPT) > 0) || parent == null || 
                       (((SimpleNode) parent).id != 25)) {
                  // A BOUND argument is always local. A SAMETERM argument is local only when the
                  // optimisation is enabled, both arguments are atoms, and one is a variable while
                  // the other is a variable or an atom of type 1 or 3.
                  if (parent != null && ((SimpleNode) parent).id == 33) {
                     ASTBuiltInCall parentBuiltIn = (ASTBuiltInCall) parent;
                     if (parentBuiltIn.name.equals(BOUND_OP)) {
                        isLocal = true;
                     } else if (!((ctx.filterFlags & BIT_DISABLE_VID_OPT) > 0) && parentBuiltIn.name.equals(SAMETERM_OP) && 
                             parentBuiltIn.jjtGetNumChildren() == 2) {
                        Node leftChild = parentBuiltIn.jjtGetChild(0);
                        Node rightChild = parentBuiltIn.jjtGetChild(1);                       
                
                        if ((((SimpleNode) leftChild).id == 36) &&
                                (((SimpleNode) rightChild).id == 36)) {
                            
                           ASTTripleAtom leftTripleAtom = (ASTTripleAtom) leftChild;
                           ASTTripleAtom rightTripleAtom = (ASTTripleAtom) rightChild;
                                                                     
                           if (leftTripleAtom.type == 0 &&
                                   (rightTripleAtom.type == 1 ||
                                    rightTripleAtom.type == 3 ||
                                    rightTripleAtom.type == 0)) {
                              isLocal = true;
                           } else if (rightTripleAtom.type == 0 &&
                                   (leftTripleAtom.type == 1 ||
                                    leftTripleAtom.type == 3 ||
                                    leftTripleAtom.type == 0)) {
                              isLocal = true;
                           }
                        }
                     }
                  }
               } else { 
                  // A relational node holds left operand, operator and right operand; only the
                  // shape atom, comparison operator, atom is considered here.
                  if (parent.jjtGetNumChildren() == 3) {
                
                     Node leftChild = parent.jjtGetChild(0);
                     Node op = parent.jjtGetChild(1);
                     Node rightChild = parent.jjtGetChild(2);
                    
                     if ((((SimpleNode) leftChild).id == 36) &&
                           (((SimpleNode) op).id == 26) &&
                           (((SimpleNode) rightChild).id == 36)) {
                        
                        ASTTripleAtom leftTripleAtom = (ASTTripleAtom) leftChild;
                        ASTComparisonOperator oper = (ASTComparisonOperator) op;
                        ASTTripleAtom rightTripleAtom = (ASTTripleAtom) rightChild;

                        // With BIT_FAST_TERM, any = or != between a variable and an atom counts as
                        // local, unless either side is type 7. Without it, the constant side must
                        // pass isSafeForVIDComp. For example ?x = <u> passes, while ?x < 5 does
                        // not, so ?x joins fJoinVars.
                        if ((ctx.filterFlags & BIT_FAST_TERM) > 0) {
                           if (leftTripleAtom.type == 0 ||
                                   rightTripleAtom.type == 0) { 
                              if (leftTripleAtom.type != 7 &&
                                      rightTripleAtom.type != 7) {                                                         
                                 if (oper.name.equals("=") ||
                                     oper.name.equals("!=")) {
                                    isLocal = true;
                                 }          
                              }                          
                           }                             
                        } else { 
                           if ((leftTripleAtom.type == 0 && isSafeForVIDComp(rightTripleAtom, oper.name)) ||
                               (rightTripleAtom.type == 0 && isSafeForVIDComp(leftTripleAtom, oper.name))) {                        
                              if (oper.name.equals("=") ||
                                  oper.name.equals("!=")) {
                                 isLocal = true;
                              }               
                           } 
                        }
                     }
                  }    
               }

               if (!isLocal) {
                  this.fJoinVars.add(tmpNode.name);
               }
            }
         }
         // Children are pushed in reverse so they are popped, and visited, left to right.
         for (int i = currentNode.jjtGetNumChildren() - 1; i >= 0; i--) {
            workQ.push((SimpleNode) currentNode.jjtGetChild(i));
         }
      }      
   }

   /**
    * Debug text listing the tree, the two flag bits, vars and depVars; fJoinVars and the push
    * state are not printed.
    */
   public String toString() {
      String myStr = "";

      myStr += "Filter: " + this.filterRoot.dumpToStr("") + "\n";
      myStr += "isLocal: " + (((specialCases & BIT_IS_LOCAL) > 0)) + "\n";
      myStr += "usesBound: " + (((specialCases & BIT_USES_BOUND) > 0)) + "\n";

      myStr += "Vars:";
      for (String var : this.vars) {
         myStr += " " + var;
      }
      myStr += "\n";

      myStr += "Dependent Vars:";
      for (String var : this.depVars) {
         myStr += " " + var;
      }
      myStr += "\n";

      return myStr;
   }

   /**
    * Shorter form that prints only the tree and vars, each line starting with the given prefix.
    */
   public String toString(String prefix) {
      String myStr = "";

      myStr += prefix + "Filter: " + this.filterRoot.dumpToStr(prefix) + "\n";

      myStr += prefix + "Vars:";
      for (String var : this.vars) {
         myStr += " " + var;
      }
      myStr += "\n";

      return myStr;
   }

   // Only set True if all Vars are in the given set
   public void setIsLocal(Set<String> vNames) {
      // The walk stops at the first variable outside vNames. A filter with no variables counts as
      // local. The bit is only set here, never cleared, so a later call with a smaller set leaves
      // an earlier BIT_IS_LOCAL in place until clearSpecialCase.
      boolean isLocal = true;
      Stack<SimpleNode> workQ = new Stack<SimpleNode>();
      workQ.push(filterRoot);
      while (!workQ.empty() && isLocal) {
         SimpleNode currentNode = workQ.pop();

         if (currentNode.getClass().getName().equals("oracle.spatial.rdf.server.ASTTripleAtom")) {
            ASTTripleAtom tmpNode = (ASTTripleAtom) currentNode;
            if (tmpNode.type == 0 && !vNames.contains(tmpNode.name)) {
               isLocal = false;
            }     
         }            
         for (int i = currentNode.jjtGetNumChildren() - 1; i >= 0; i--) {
            workQ.push((SimpleNode) currentNode.jjtGetChild(i));
         }
      }

      if (isLocal) {
         setSpecialCase(BIT_IS_LOCAL);
      }
   }

   /**
    * Stops at the first BOUND built-in found anywhere in the tree and sets BIT_USES_BOUND;
    * otherwise the flags are left unchanged.
    */
   public void setUsesBound() {  
      Stack<SimpleNode> workQ = new Stack<SimpleNode>();
      boolean ubound = false;
      workQ.push(filterRoot);
      while (!workQ.empty() && !ubound) {
         SimpleNode currentNode = workQ.pop();
         if (currentNode.id == 33 &&
             ((ASTBuiltInCall) currentNode).name.equals(BOUND_OP)) {
            ubound = true;
         } 
         for (int i = currentNode.jjtGetNumChildren() - 1; i >= 0; i--) {
            workQ.push((SimpleNode) currentNode.jjtGetChild(i));
         }            
      }
      if (ubound) {
         setSpecialCase(BIT_USES_BOUND);
      } 
   }

   // Wraps up the translated SQL and provides an actual EBV value.
   public String toSQL(Map<String, String> varProjMap, Map<String, String> functionTypes, 
           Map<String, FilterFuncHandler> extFuncHandlers) throws RDFException {
      // With no value-ID map, getVIDExpr falls back to the column naming rules when it needs an
      // ID.
      return this.toSQL(varProjMap, null, functionTypes, extFuncHandlers);
   }

   // Wraps up the translated SQL and provides an actual EBV value.
   public String toSQL(Map<String, String> varProjMap, Map<String, String> varIDProjMap, Map<String, String> funcList, 
           Map<String, FilterFuncHandler> extFuncHandlers) throws RDFException {
      String retval = "";

      // filterToSQL gives the root's value, and getEBVSQL turns it into a condition. For
      // FILTER(?x) with ?x projected as T0 the result is "(sem_apis.getV$EBVVal(T0.VALUE_TYPE,
      // T0.VNAME_PREFIX, T0.VNAME_SUFFIX, T0.LITERAL_TYPE, T0.LANGUAGE_TYPE) = 1)".
      retval = this.filterToSQL(filterRoot, varProjMap, varIDProjMap, funcList, extFuncHandlers);
      retval = getEBVSQL(filterRoot, retval, funcList);

      return retval;
   }

   // Wraps up the translated SQL with an appropriate wrapper so that the resulting
   // column will be a string (VCHAR) projection, based on the filter tree type.
   public String toOrderBySQL(Map<String, String> varProjMap, Map<String, String> funcList, 
           Map<String, FilterFuncHandler> funcHandlers) throws RDFException {

      String retval = "";

      // The expression is translated as a projection and then wrapped by root type so the sort key
      // is text. Conditions become typed boolean terms, numbers go through to_number, URIs gain
      // angle brackets, plain function results become quoted lexical forms, and geometry becomes
      // text. Any other root, including a bare variable or constant, yields the constant 'a',
      // giving every row the same key.
      retval = this.filterToSQL(filterRoot, varProjMap, null, funcList, funcHandlers, true);

      switch (getNodeRetType(this.filterRoot, funcList)) {
      case (Filter.BOOLEAN_NODE):
         retval = this.wrapSQLforBoolean(retval);
         break;
      case (Filter.NUMERIC_NODE):
         retval = this.wrapSQLforNumeric(retval);
         break;
      case (Filter.URI_NODE):
         retval = this.wrapSQLforURI(retval);
         break;          
      case (Filter.URI_WRAPPED_NODE):
      case (Filter.LIT_WRAPPED_NODE):
         break;     
      case (Filter.LIT_PLAIN_NODE):    
         retval = this.wrapSQLforLit(retval, null, null, true);
         break;          
      case (Filter.GML_CLOB_NODE):               
      case (Filter.WKT_CLOB_NODE):  
         retval = this.wrapSQLforCLOBcomp(retval);
         break;      
      case (Filter.SDO_GEOM_NODE):               
         // If we have an SDO_GEOM, retrieve TO_WKTGEOMETRY
         retval = this.wrapSQLforGEOMtoVC(retval);
         break;      
      default:
         retval = "'a'";  
         break;                   
      }

      return retval;
   }

   /**
    * Visits every node depth-first and throws on the first problem found; unknown function names
    * surface as RDFException from getNodeRetType.
    */
   public void validateFilter(Map<String, String> functionTypes) throws RDFException, TypeException {
      Stack<SimpleNode> workQ = new Stack<SimpleNode>();
      SimpleNode currentNode;
      workQ.push(filterRoot);

      while (!workQ.empty()) {
         currentNode = workQ.pop();
         int nodeID = currentNode.id;
     
         switch (nodeID) {
       
         case 22: // external function
         case 34: // external function
            // External functions are checked only for being known in functionTypes.
            getNodeRetType(currentNode, functionTypes);
            break;
         case 25: // relational expression
            // Relational expressions must have exactly three children: left operand, operator node
            // and right operand.
            if (currentNode.jjtGetNumChildren() == 3) {

               SimpleNode leftChild = ((SimpleNode) currentNode.jjtGetChild(0));
               ASTComparisonOperator oper = ((ASTComparisonOperator) currentNode.jjtGetChild(1));               
               SimpleNode rightChild = ((SimpleNode) currentNode.jjtGetChild(2));

               int leftChildType = Filter.getNodeRetType(leftChild, functionTypes);
               int leftFamily = Filter.getCompFamily(leftChildType);
                
               int rightChildType = Filter.getNodeRetType(rightChild, functionTypes);
               int rightFamily = Filter.getCompFamily(rightChildType);                
                
               // A variable's type is unknown until run time, so the family is taken from the
               // other side. When both sides are variables the family is VAL_VAR and nothing is
               // rejected. Only ordering comparisons against a URI or an unclassified value fail:
               // ?x < <u> throws, while ?x < 5 passes.
               if (leftChildType == Filter.VAR_NODE || rightChildType == Filter.VAR_NODE) { 
                  // Check for promotion
                  int promType = -1;
                  if (leftChildType == Filter.VAR_NODE && rightChildType != Filter.VAR_NODE) {
                     promType = rightFamily;
                  } else { 
                     promType = leftFamily;
                  }
                  
                  if (!oper.name.equals("=") &&
                      !oper.name.equals("!=")) {
                     // Only equality-type comparisons supported on uris and unknown types
                     if (promType == Filter.VAL_URI ||
                         promType == Filter.VAL_OTHER) {
                        throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
                     }
                  }                   
               } else {
                  // Calendar values with and without timezone are comparable
                  if ((leftFamily == Filter.VAL_DATETIME || leftFamily == Filter.VAL_DATETIME_TZ) &&
                      (rightFamily == Filter.VAL_DATETIME || rightFamily == Filter.VAL_DATETIME_TZ)) {               
                     // These are compatible 
                  } else if ((leftFamily == Filter.VAL_DATE || leftFamily == Filter.VAL_DATE_TZ) &&
                             (rightFamily == Filter.VAL_DATE || rightFamily == Filter.VAL_DATE_TZ)) {
                     // These are compatible
                  } else if ((leftFamily == Filter.VAL_TIME || leftFamily == Filter.VAL_TIME_TZ) &&
                             (rightFamily == Filter.VAL_TIME || rightFamily == Filter.VAL_TIME_TZ)) { 
                     // These are compatible
                  } else if (leftFamily != rightFamily) {
                     // Any other mismatch fails, for example a number against a plain string.
                     throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
                  } else {
                     // VAL_OTHER_LIT comes only from triple atoms, which makes the casts valid.
                     // Such literals compare only when their datatype strings are identical.
                     if (leftFamily == Filter.VAL_OTHER_LIT) {                 
                        // Other typed literals are only comparable with the same datatype
                        if (!((ASTTripleAtom) leftChild).litType.equals(
                                ((ASTTripleAtom) rightChild).litType)) {
                           throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
                        }
                     }
                     // Even within one family, URIs and unclassified values accept only = and !=.
                     if ((!oper.name.equals("=") &&
                          !oper.name.equals("!=")) &&
                         (leftFamily == Filter.VAL_URI ||
                          leftFamily == Filter.VAL_OTHER)) {
                        throw new TypeException("Comparison of incompatible types in SPARQL filter expression");                      
                     }
                  }
               }
            } else {
               throw new TypeException("Cannot directly compare more than two values in a SPARQL filter expression");
            }
          
            break;
         case 27: // additive expression
         case 29: // multiplicative expression
            // Every child, operator nodes included, must be numeric, a numeric literal or a
            // variable; ?x + "a" therefore throws.
            for (int i = 0; i < currentNode.jjtGetNumChildren(); i++) {
               SimpleNode childNode = ((SimpleNode) currentNode.jjtGetChild(i));
               int childType = Filter.getNodeRetType(childNode, functionTypes);
               
               if (childType != Filter.NUMERIC_NODE &&
                   childType != Filter.LIT_NUMERIC_NODE &&
                   childType != Filter.NUMERIC_OP_NODE &&
                   childType != Filter.VAR_NODE)
                  throw new TypeException("Cannot add or multiply non-numeric values inside a SPARQL filter expression");
            }
           
            break;          
         case 31: // unary expression
            // A unary node holds the operator and one operand. "!" accepts any operand. "+" and
            // "-" accept only computed numeric values and variables.
            if (currentNode.jjtGetNumChildren() == 2) {
               SimpleNode childNode = ((SimpleNode) currentNode.jjtGetChild(0));
               if (!((ASTUnaryOperator) childNode).name.equals("!")) {
                  childNode = ((SimpleNode) currentNode.jjtGetChild(1));
                  int childType = Filter.getNodeRetType(childNode, functionTypes);
                  if (childType != Filter.NUMERIC_NODE &&
                      childType != Filter.VAR_NODE)
                     throw new TypeException("Cannot use unary operators \"+\", \"-\" with non-numeric values");
               }
            } else {
               throw new TypeException("Cannot apply unary operator to more than one expression");
            }

            break;
    
         case 33: // built-in call
            ASTBuiltInCall builtInNode = (ASTBuiltInCall) currentNode;
            // These built-ins reject URI arguments, whether constant or produced by DATATYPE.
            if (builtInNode.name.equals(LANGMATCHES_OP) || 
                builtInNode.name.equals(LANG_OP) ||
                builtInNode.name.equals(DATATYPE_OP)) {
               for (int i = 0; i < builtInNode.jjtGetNumChildren(); i++) {
                  SimpleNode childNode = ((SimpleNode) builtInNode.jjtGetChild(i));
                  int childType = Filter.getNodeRetType(childNode, functionTypes);
                  if (childType == Filter.URI_NODE ||
                      childType == Filter.URI_WRAPPED_NODE)
                     throw new TypeException("Cannot use a URI as input to the following SPARQL built-ins: " +
                             "langMatches(), LANG(), DATATYPE()");
               }              
            }
           
            // The text and the pattern of REGEX may not be URIs. An optional third argument must
            // be a bare constant built only from the letters s, m, i and x.
            if (builtInNode.name.equals(REGEX_OP)) {
               for (int i = 0; i < 2; i++) {
                  SimpleNode childNode = ((SimpleNode) builtInNode.jjtGetChild(i));
                  int childType = Filter.getNodeRetType(childNode, functionTypes);
                  if (childType == Filter.URI_NODE ||
                      childType == Filter.URI_WRAPPED_NODE)
                     throw new TypeException("Cannot use a URI as input to the REGEX() SPARQL built-in");
               }
               
               if (builtInNode.jjtGetNumChildren() > 2) {
                  SimpleNode childNode = ((SimpleNode) builtInNode.jjtGetChild(2));                 
                  int childType = Filter.getNodeRetType(childNode, functionTypes);  
                  if (childType != CONST_LIT_PLAIN_NODE) {
                     throw new TypeException("Flag parameter for REGEX must be a constant literal");
                  }     
                  // "s" "m" "i" and "x" are valid
                  char[] flags = (((ASTTripleAtom) childNode).name).toCharArray();
                  for (int i = 0; i < flags.length; i++) {
                     if (flags[i] != 's' && flags[i] != 'm' && flags[i] != 'i' && 
                         flags[i] != 'x') {
                        throw new TypeException(flags[i] + " is not a valid REGEX flag");
                     }
                  }
               }              
            }
            break;
         case 36: // triple atom
            ASTTripleAtom currentAtom = (ASTTripleAtom) currentNode;
            // Only the lexical shape of calendar constants is checked, not the field ranges, so an
            // hour of 99 passes. Here the timezone is optional, fractions may have up to nine
            // digits, and a time may start with T.
            if (currentAtom.litType != null) {
               if ((litFamily(currentAtom.litType) == LIT_DATETIME)) {
                  if (!(currentAtom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-"
                          + "\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))) {
                     throw new TypeException("Invalid dateTime String");
                  }
               } else if ((litFamily(currentAtom.litType) == LIT_DATE)) {
                  if (!(currentAtom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-"
                          + "\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)?$"))) {
                     throw new TypeException("Invalid date String");
                  }              
               } else if ((litFamily(currentAtom.litType) == LIT_TIME)) {              
                  if (!(currentAtom.name.matches("^(T)?\\d\\d:\\d\\d:"
                          + "\\d\\d(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))) {
                     throw new TypeException("Invalid time String");
                  } 
               }                
            }
            break;
         default:
            break;
         }
       
         for (int i = currentNode.jjtGetNumChildren() - 1; i >= 0; i--) {
            workQ.push((SimpleNode) currentNode.jjtGetChild(i));
         }      
      }
   }

   public String filterToSQL(SimpleNode currentNode, Map<String, String> varProjMap, 
           Map<String, String> varIDProjMap, Map<String, String> funcList, 
           Map<String, FilterFuncHandler> funcHandlers) throws RDFException {
      // Delegates with forProj false, the form used for filter conditions.
      return filterToSQL(currentNode, varProjMap, varIDProjMap, funcList, 
              funcHandlers, false);
   }

   // Translates the filter subtree rooted at the given node into SQL.
   public String filterToSQL(SimpleNode currentNode, Map<String, String> varProjMap, 
           Map<String, String> varIDProjMap, Map<String, String> funcList, 
           Map<String, FilterFuncHandler> funcHandlers, boolean forProj) throws RDFException {

      // The children are translated first into childStuff, and this node's SQL is then built from
      // those strings. As a result each operator node contributes its own symbol text at its child
      // index.
      String myStuff = "";
   
      String[] childStuff = new String[0];
      if (currentNode.jjtGetNumChildren() > 0) {
         childStuff = new String[currentNode.jjtGetNumChildren()];
         for (int i = 0; i < childStuff.length; i++) {
            childStuff[i] = filterToSQL(((SimpleNode) currentNode.jjtGetChild(i)), 
                    varProjMap, varIDProjMap, funcList, funcHandlers, forProj);
         }
      }

      int id = currentNode.id;

      String fName = "";

      switch (id) {              
      case -1: // boolean special node
         // A boolean special node emits its name text unchanged.
         myStuff += ((ASTBooleanSpecialNode) currentNode).name;
         break;

      case 22: // external function
      case 34: // external function
      {
         // The first child holds the function name and is skipped by prepareExtFuncArgs. The
         // handler receives a ten-slot array per argument, and a name with no handler throws.
         fName = ((ASTTripleAtom) currentNode.jjtGetChild(0)).name;
       
         List<String[]> argList = prepareExtFuncArgs(currentNode, childStuff, funcList);

         FilterFuncHandler funcHandler = funcHandlers.get(fName);       
       
         if (funcHandler == null) {
            throw new RDFException(UNSUPPORTED_FUNC_ERROR + fName);
         } else {           
            myStuff += funcHandler.genSQL(argList, fName, "");
         }
         break;
      }
       
      // Each operand goes through getEBVSQL, so non-boolean operands become conditions. Two
      // operands A and B give "((A) OR (B))".
      case 23: // OR expression
         myStuff += "(";
         for (int i = 0; i < childStuff.length; i++) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(i));
            if (i > 0) {    	       
               myStuff += " OR (" + this.getEBVSQL(curChild, childStuff[i], funcList) + ")";
            } else {
               myStuff += "(" + this.getEBVSQL(curChild, childStuff[i], funcList) + ")"; 
            }
         }
         myStuff += ")";
         break;
       
      // Operands are joined without an outer pair of parentheses: "(A) AND (B)".
      case 24: // AND expression
         for (int i = 0; i < childStuff.length; i++) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(i));
            if (i > 0) {    	         	       
               myStuff += " AND (" + this.getEBVSQL(curChild, childStuff[i], funcList) + ")";
            } else {
               myStuff += "(" + this.getEBVSQL(curChild, childStuff[i], funcList) + ")"; 
            }
         }
         break;
       
      case 25: // relational expression
         if (currentNode.jjtGetNumChildren() == 3) {    
            SimpleNode leftChild = ((SimpleNode) currentNode.jjtGetChild(0));
            SimpleNode rightChild = ((SimpleNode) currentNode.jjtGetChild(2));
                  
            int leftChildType = Filter.getNodeRetType(leftChild, funcList);
            int leftFamily = Filter.getCompFamily(leftChildType);
                
            int rightChildType = Filter.getNodeRetType(rightChild, funcList);
            int rightFamily = Filter.getCompFamily(rightChildType);

            // childStuff[1] holds the comparison operator text, since node 26 emits its name. The
            // branches below are tried in order: ID comparisons under BIT_FAST_TERM, then ID
            // comparisons against safe constants, then typed value comparisons, then string
            // comparison, and finally the generic RDF-term functions.
            boolean isFastTerm = ((ctx.filterFlags & BIT_FAST_TERM) > 0);
                     
            if (isFastTerm && leftChildType == VAR_NODE && 
                    rightChildType == VAR_NODE && 
                    (childStuff[1].equals("=") || childStuff[1].equals("!="))) {
               // Example: ?a = ?b under BIT_FAST_TERM, projected as T0 and T1 with no ID map,
               // gives "(T0.VALUE_ID = T1.VALUE_ID)".
               myStuff += "(" + getVIDExpr((ASTTripleAtom) leftChild, childStuff[0], varIDProjMap) + " " + childStuff[1] + " " + 
                   getVIDExpr((ASTTripleAtom) rightChild, childStuff[2], varIDProjMap) + ")";
            } else if (isFastTerm && leftChildType == VAR_NODE && 
                    rightChild.id == 36 && 
                    (childStuff[1].equals("=") || childStuff[1].equals("!=")) && 
                    ((ASTTripleAtom) rightChild).type != 7) {  
               // The variable is put first so getSQLforOptEqualComp can look the constant's ID up
               // in the context maps.
               myStuff += this.getSQLforOptEqualComp(((ASTTripleAtom) leftChild), childStuff[0], 
                   ((ASTTripleAtom) rightChild), childStuff[1], varIDProjMap);
            } else if (isFastTerm && rightChildType == VAR_NODE && 
                    leftChild.id == 36 && 
                    (childStuff[1].equals("=") || childStuff[1].equals("!=")) &&
                    ((ASTTripleAtom) leftChild).type != 7) {                        
               myStuff += this.getSQLforOptEqualComp(((ASTTripleAtom) rightChild), childStuff[2], 
                   ((ASTTripleAtom) leftChild), childStuff[1], varIDProjMap);                        
            } else if (leftChildType == VAR_NODE && rightChild.id == 36 &&
                    (childStuff[1].equals("=") || childStuff[1].equals("!=")) &&
                    isSafeForVIDComp((ASTTripleAtom) rightChild, childStuff[1])) {
               // Without BIT_FAST_TERM, a constant must pass isSafeForVIDComp before its ID is
               // used in place of a term comparison.
               myStuff += getSQLforOptEqualComp((ASTTripleAtom) leftChild, childStuff[0], 
                   (ASTTripleAtom) rightChild, childStuff[1], varIDProjMap);  
            } else if (rightChildType == VAR_NODE && leftChild.id == 36 &&
                    (childStuff[1].equals("=") || childStuff[1].equals("!=")) &&
                    isSafeForVIDComp((ASTTripleAtom) leftChild, childStuff[1])) {
               myStuff += getSQLforOptEqualComp((ASTTripleAtom) rightChild, childStuff[2], 
                   (ASTTripleAtom) leftChild, childStuff[1], varIDProjMap);
            } else if (leftChildType == VAR_NODE && rightChildType != VAR_NODE && 
                    allowsIdxBasedComp(rightChild, funcList) && !childStuff[1].equals("!=")) { 
                             
               // Both sides are converted into the constant side's family. For ?x > 5 this gives
               // "(sem_apis.getV$NumericVal(...) > to_number(5))". != is excluded here, while =
               // reaches this branch for constants that failed the ID test, such as numeric
               // literals.
               String leftCast = getRelExprVal(leftChild, childStuff[0], funcList, rightFamily);
               String rightCast = getRelExprVal(rightChild, childStuff[2], funcList, rightFamily);
                    
               myStuff += "(" + leftCast + " " + childStuff[1] + " " + rightCast + ")";

               // For calendar constants, unless BIT_FAST_DATE is set, the typed comparison is
               // ANDed with the full RDF-term comparison from buildFuncCompStr.
               if (isCalendarType(rightChildType) && ((ctx.filterFlags & BIT_FAST_DATE) == 0)) {                    
                  String leftCast2 = buildFuncCompStr(leftChild, childStuff[0],
                          childStuff[1], rightChild, childStuff[2], funcList);
                  myStuff = "(" + myStuff + " AND " + leftCast2 + ")";
               }
                    
            } else if (rightChildType == VAR_NODE && leftChildType != VAR_NODE && allowsIdxBasedComp(leftChild, funcList) && !childStuff[1].equals("!=")) { 
                     
               String leftCast = getRelExprVal(leftChild, childStuff[0], funcList, leftFamily);
               String rightCast = getRelExprVal(rightChild, childStuff[2], funcList, leftFamily);
                    
               myStuff += "(" + leftCast + " " + childStuff[1] + " " + rightCast + ")";

               if (isCalendarType(leftChildType) && ((ctx.filterFlags & BIT_FAST_DATE) == 0)) {                    
                  String leftCast2 = buildFuncCompStr(leftChild, childStuff[0],
                          childStuff[1], rightChild, childStuff[2], funcList);
                  myStuff = "(" + myStuff + " AND " + leftCast2 + ")";
               }
                    
            } else if ((rightChildType == Filter.LIT_PLAIN_NODE || rightChildType == Filter.CONST_LIT_PLAIN_NODE || 
                        rightChildType == Filter.LIT_STRING_NODE) &&
                       (leftChildType == Filter.LIT_PLAIN_NODE || leftChildType == Filter.CONST_LIT_PLAIN_NODE ||
                        leftChildType == Filter.LIT_STRING_NODE)) {

               // When both sides are plain or string values, both are converted to VARCHAR with
               // to_char and compared directly.
               String leftCast = wrapSQLforVCHARcomp(childStuff[0]);
               String rightCast = wrapSQLforVCHARcomp(childStuff[2]);

               myStuff += "(" + leftCast + " " + childStuff[1] + " " + rightCast + ")";

            } else {            
               // Anything else is compared as whole RDF terms through sem_apis.rdfTermEqual or
               // sem_apis.rdfTermComp.
               myStuff += buildFuncCompStr(leftChild, childStuff[0], childStuff[1], 
                    rightChild, childStuff[2], funcList);                       
            }
         }
         break;
          
      case 26: // comparison operator
         ASTComparisonOperator comparisonNode = (ASTComparisonOperator) currentNode;
         myStuff += comparisonNode.name;
         break;

      case 27: // additive expression
         // Cast all variable children to numbers
         for (int i = 0; i < childStuff.length; i++) {
            int retType = getNodeRetType(((SimpleNode) currentNode.jjtGetChild(i)), funcList);
            // Variable operands are read through getV$NumericVal so the arithmetic works on
            // numbers rather than term columns.
            if (retType == VAR_NODE)
               childStuff[i] = buildVDollarFuncCall(NUMERIC_VDOLLAR_FUNC, ((SimpleNode) currentNode.jjtGetChild(i)), childStuff[i], funcList);
         }
       
         // Adjacent operands without an operator between them are added
         myStuff += "(" + childStuff[0];
         for (int i = 1; i < childStuff.length; i++) {
            int pType = ((SimpleNode) currentNode.jjtGetChild(i - 1)).id;
            int cType = ((SimpleNode) currentNode.jjtGetChild(i)).id;
            // Children include the operator nodes. Next to an operator, a child is joined with a
            // space, so [?x, -, 3] gives "(... - 3)". Two operands in a row get " + " between
            // them.
            if (pType == 28 || cType == 28)
               myStuff += " " + childStuff[i];
            else 
               myStuff += " + " + childStuff[i];
         }
         myStuff += ")";
         break;
      case 28: // additive operator
         ASTAdditiveOperator additiveOpNode = (ASTAdditiveOperator) currentNode;
         myStuff += additiveOpNode.name;
         break;
      case 29: // multiplicative expression
         for (int i = 0; i < childStuff.length; i++) {
            int retType = getNodeRetType(((SimpleNode) currentNode.jjtGetChild(i)), funcList);
            if (retType == VAR_NODE)
               childStuff[i] = buildVDollarFuncCall(NUMERIC_VDOLLAR_FUNC, ((SimpleNode) currentNode.jjtGetChild(i)), childStuff[i], funcList);
         }
       
         // Operator nodes are children here too, so joining with spaces gives for example "(2 *
         // 3)".
         myStuff = "(" + Filter.concatStrArray(childStuff, " ") + ")";
         break;

      case 30: // multiplicative operator
         ASTMultiplicativeOperator multiOpNode = (ASTMultiplicativeOperator) currentNode;
         myStuff += multiOpNode.name;
         break;

      case 31: // unary expression
         if (currentNode.jjtGetNumChildren() == 2) {
            // For "!" the operand becomes a condition, giving "NOT(cond)". For "-" on a variable,
            // the operand is read as a number, giving "-(sem_apis.getV$NumericVal(...))".
            int myRetType = getNodeRetType(currentNode, funcList);
            int kidType = getNodeRetType((SimpleNode) currentNode.jjtGetChild(1), funcList);
                      
            if (myRetType == BOOLEAN_NODE)
               childStuff[1] = this.getEBVSQL((SimpleNode) currentNode.jjtGetChild(1), childStuff[1], funcList);
            else if (myRetType == NUMERIC_NODE && kidType == VAR_NODE) {
               childStuff[1] = buildVDollarFuncCall(NUMERIC_VDOLLAR_FUNC, (SimpleNode) currentNode.jjtGetChild(1), childStuff[1], funcList);           
            }
            myStuff = childStuff[0] + "(" + childStuff[1] + ")";
         }
         break; 
      case 32: // unary operator
         if (((ASTUnaryOperator) currentNode).name.equals("!")) {
            // SPARQL "!" becomes SQL NOT; "+" and "-" pass through.
            myStuff += "NOT";
         } else {
            myStuff += ((ASTUnaryOperator) currentNode).name;
         }
         break; 

      case 33: // built-in call
         myStuff = getSQLforBuiltIn(((ASTBuiltInCall) currentNode), childStuff, varIDProjMap, funcList, forProj);
         break;

      case 35: // boolean literal
         // The quoted text 'true' or 'false' is emitted; normalizeBoolean later maps it onto a
         // typed term where a comparison needs one.
         if (((ASTBooleanLiteral) currentNode).name.equalsIgnoreCase("TRUE")) {
            myStuff += "\'true\'";
         } else {
            myStuff += "\'false\'";
         }
         break; 

      case 36: // triple atom
      {
         ASTTripleAtom currentAtom = (ASTTripleAtom) currentNode;
         switch (getNodeRetType(currentNode, funcList)) {
         case (Filter.VAR_NODE):
            // A variable becomes the column alias that varProjMap gives for its name.
            myStuff += varProjMap.get(currentAtom.name);
            break;
         case (Filter.LIT_NUMERIC_NODE):
            // The numeric text is checked before being embedded without quotes: 1.5e3, .5 and -7
            // pass, while 12abc or 1e throw.
            if (!currentAtom.name.matches("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?$")) {
               throw new RDFException("Invalid numeric literal: " + currentAtom.name);
            }
            myStuff += currentAtom.name;
            break;
         default:
            // Other constants become quoted SQL strings with embedded quotes doubled. An empty
            // lexical form becomes chr(0), which the EBV test for strings reads as empty.
            if ((currentAtom == null) || (currentAtom.name.length() == 0))
               myStuff += "chr(0)";                     
            else
               myStuff += "'" + escapeSQLString(currentAtom.name) + "'";  
            break;
         }
         break;
      }

      default:
         break;
      }

      return myStuff;
   }

   public String getSQLforOptEqualComp(ASTTripleAtom lhs, String vName, ASTTripleAtom rhs, String oper, Map<String, String> varIDProjMap) {
      // The constant's ID comes from ctx: URIs by name from URImap, and literals of types 2 to 6
      // from litMap keyed by the atom node itself. Other types, or a missing entry, fall back to
      // NON_EXISTING_TERM_QUERY. Its inner query returns no row because rownum < 1 never holds, so
      // the scalar subquery yields 0.
      String rVal = null;

      if (rhs.type == 1) {
         rVal = this.ctx.URImap.get(rhs.name);          
      } else if (rhs.type == 2 || rhs.type == 3 || rhs.type == 4 ||
                 rhs.type == 5 || rhs.type == 6) {               
         rVal = this.ctx.litMap.get(rhs);               
      }

      if (rVal == null) {
         rVal = NON_EXISTING_TERM_QUERY;    
      }

      // Example: ?x = <u> with ?x in T0 and URImap giving 123 for u yields "(T0.VALUE_ID = 123)".
      return "(" + getVIDExpr(lhs, vName, varIDProjMap) + " " + oper + " " + rVal + ")";
   }

   public String getSQLforBuiltIn(ASTBuiltInCall currentNode, String[] childStuff, Map<String, String> varIDProjMap, 
           Map<String, String> funcList, boolean forProj) throws RDFException {

      // Most branches rewrite the entries of childStuff and join them with spaces. A built-in name
      // matched by no branch returns an empty string.
      String myStuff = "";
   
      String fName = currentNode.name;
                   
      if (fName.equals(STR_OP)) {
       
         // STR turns every argument into text. Conditions become 'true' or 'false', variables
         // their lexical form, and IRIs from DATATYPE lose their brackets. Numeric constants are
         // quoted, CLOBs are cut to 3500 characters and geometry becomes WKT text.
         for (int i = 0; i < childStuff.length; i++) {
            int retType = getNodeRetType(((SimpleNode) currentNode.jjtGetChild(i)), funcList);
         
            switch (retType) {
            case (Filter.BOOLEAN_NODE):  
               childStuff[i] = this.wrapSQLforBooleanNoQuotes(childStuff[i]);
               break;
            case (Filter.VAR_NODE):
               childStuff[i] = this.buildInLineStrExpr((ASTTripleAtom) currentNode.jjtGetChild(i), childStuff[i], funcList);
               break;
            case (Filter.URI_WRAPPED_NODE):
               // Remove the enclosing angle brackets
               childStuff[i] = stripEnclosingChars(childStuff[i]);
               childStuff[i] = this.wrapSQLforVCHARcomp(childStuff[i]);
               break;                    
            case (Filter.LIT_NUMERIC_NODE):
               childStuff[i] = this.wrapSQLforVCHARcomp("'" + childStuff[i] + "'");
               break;
            case (Filter.GML_CLOB_NODE):
            case (Filter.WKT_CLOB_NODE):           
               childStuff[i] = this.wrapSQLforCLOBcomp(childStuff[i]);
               break;
            case (SDO_GEOM_NODE):           
               childStuff[i] = this.wrapSQLforGEOMtoVC(childStuff[i]);
               break;
            default:
               childStuff[i] = this.wrapSQLforVCHARcomp(childStuff[i]);   
               break;
            }
         }
      
         myStuff += Filter.concatStrArray(childStuff, " ");
      } else if (fName.equals(LANG_OP)) {
         if (currentNode.jjtGetNumChildren() == 1) {
            // LANG of a single argument becomes a language-tag expression from getLangSQL; other
            // arities are emitted unchanged.
            childStuff[0] = this.getLangSQL(currentNode, childStuff[0], 0, funcList);                      
         }    
       
         myStuff += Filter.concatStrArray(childStuff, " ");           
       
      } else if (fName.equals(LANGMATCHES_OP)) {
                      
         if (currentNode.jjtGetNumChildren() == 2) {  
            String[] lkind = new String[1]; String[] rkind = new String[1];
            String[] lvalue = new String[1]; String[] rvalue = new String[1]; 
            String[] lempty = new String[1]; String[] rempty  = new String[1]; 
            String[] ldtype = new String[1]; String[] rdtype = new String[1]; 
            String[] llang = new String[1]; String[] rlang  = new String[1]; 
           
            // Each argument is split into kind, value, suffix, datatype and language, and the ten
            // pieces, left then right, are passed to sem_apis.langMatches, whose result 1 means
            // match.
            decomposeRDFTerm(((SimpleNode) currentNode.jjtGetChild(0)), 
                    childStuff[0], funcList,
                    lkind, lvalue, lempty, ldtype, llang); 
            decomposeRDFTerm(((SimpleNode) currentNode.jjtGetChild(1)), 
                    childStuff[1], funcList,
                    rkind, rvalue, rempty, rdtype, rlang);        
                         
            myStuff += "(sem_apis.langMatches(" +  lkind[0] + ", " +  lvalue[0] + ", " + 
                     lempty[0] + ", " + ldtype[0] + ", " + llang[0] + ", " +
                     rkind[0] + ", " +  rvalue[0] + ", " + 
                     rempty[0] + ", " + rdtype[0] + ", " + rlang[0] + ") = 1)";      
         }                           

      } else if (fName.equals(DATATYPE_OP)) {
         if (currentNode.jjtGetNumChildren() == 1) {
                    
            ASTTripleAtom currentAtom = null;
          
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(0));
     
            int childType = getNodeRetType(curChild, funcList);
          
            // The result is always an IRI in angle brackets or NULL. Booleans give the boolean
            // datatype, computed numbers give decimal, variables use getV$DatatypeVal, plain and
            // language literals give string, typed constants give their own datatype, and geometry
            // results give their geometry datatype.
            switch (childType) {
            case BOOLEAN_CONST_NODE: 
               childStuff[0] = "\'<http://www.w3.org/2001/XMLSchema#boolean>\'";                         
               break;    
            case BOOLEAN_NODE:
               // "(c) OR NOT(c)" is true only when c is not unknown, so a condition that evaluates
               // to NULL yields NULL rather than a datatype.
               childStuff[0] = "NVL((case when((" + childStuff[0] + ") OR " +
                    "(NOT(" + childStuff[0] + "))) " +
                    "then \'<http://www.w3.org/2001/XMLSchema#boolean>\' " +
                    "else NULL end), NULL)";               
               break;
            case NUMERIC_NODE:
               childStuff[0] = "NVL2(" + childStuff[0] + ", "
                      + "\'<http://www.w3.org/2001/XMLSchema#decimal>\', NULL)"; 
               break;
            case VAR_NODE:
               childStuff[0] = this.buildVDollarFuncCall(DTYPE_VDOLLAR_FUNC, curChild, childStuff[0], funcList);          
               break;
            case LIT_PLAIN_NODE:   
               childStuff[0] = "NVL2(" + childStuff[0] + ", "
                      + "\'<http://www.w3.org/2001/XMLSchema#string>\', NULL)";                                   
               break;
            case LIT_LANG_NODE: 
            case CONST_LIT_PLAIN_NODE:  
               childStuff[0] = "\'<http://www.w3.org/2001/XMLSchema#string>\'";             
               break;
            case LIT_OTHER_NODE:
            case LIT_STRING_NODE:   
            case LIT_NUMERIC_NODE:    
            case LIT_BOOLEAN_NODE:
            case LIT_DATETIME_NODE:  
            case LIT_DATE_NODE:
            case LIT_TIME_NODE:
            case LIT_DATETIME_TZ_NODE: 
            case LIT_DATE_TZ_NODE: 
            case LIT_TIME_TZ_NODE:
            case LIT_GML_NODE:               
            case LIT_WKT_NODE:
               currentAtom = ((ASTTripleAtom) curChild);
               childStuff[0] = "\'<" + escapeSQLString(currentAtom.litType) + ">\'";                     
               break;           
            case GML_CLOB_NODE:
               childStuff[0] = "NVL2(" + childStuff[0] + ", "
                      + "\'<" + "http://xmlns.oracle.com/rdf/geo/GML31Literal" + ">\', NULL)";                                               
               break;
            case WKT_CLOB_NODE:           
            case SDO_GEOM_NODE:
               childStuff[0] = "NVL2(" + childStuff[0] + ", "
                      + "\'<" + "http://xmlns.oracle.com/rdf/geo/WKTLiteral" + ">\', NULL)";                       
               break;                            
            default:
               break;         
            }         
         }              

         myStuff += Filter.concatStrArray(childStuff, " ");      
       
      } else if (fName.equals(BOUND_OP)) {                    
         if (currentNode.jjtGetNumChildren() == 1) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(0));
            int retType = getNodeRetType(curChild, funcList);
                     
            switch (retType) {
            case (BOOLEAN_NODE):       
               childStuff[0] = "((case when((" + childStuff[0] + ") OR " +
                   "(NOT(" + childStuff[0] + "))) " +
                   "then 1 " +
                   "else 0 end) = 1)";                
               break;
            case (Filter.NUMERIC_NODE):
            case (URI_NODE):
            case (URI_WRAPPED_NODE):      
            case (LIT_PLAIN_NODE):
            case (GML_CLOB_NODE):
            case (WKT_CLOB_NODE):
            case (Filter.SDO_GEOM_NODE):
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 1, 0) = 1)";                                          
               break;
            case (VAR_NODE):
               // Under top-down translation, a variable read from a table alias is taken as bound
               // without a test. Subquery aliases and other translations test the value ID for NOT
               // NULL.
               if ((ctx.usingTopDownTrans) && (!isSubQAlias(childStuff[0]))) {
                  childStuff[0] = "(1 = 1)";  
               } else {
                  childStuff[0] = "(" + getVIDExpr(((ASTTripleAtom) curChild), 
                          childStuff[0], varIDProjMap) + " IS NOT NULL)";                                                   
               } 
               break;
            default:
               childStuff[0] = "(1 = 1)";
               break;        
            }     
         }     
      
         myStuff += Filter.concatStrArray(childStuff, " ");

      } else if (fName.equals(SAMETERM_OP)) {
       
         if (currentNode.jjtGetNumChildren() == 2) {

            SimpleNode curChild1 = ((SimpleNode) currentNode.jjtGetChild(0));
            SimpleNode curChild2 = ((SimpleNode) currentNode.jjtGetChild(1));
            int retType1 = getNodeRetType(curChild1, funcList); 
            int retType2 = getNodeRetType(curChild2, funcList);
                       
            // Two variables compare by value ID. A variable against a URI or type-3 constant uses
            // the ID lookup. Every other pair compares the terms composed by compose_rdf_term.
            if (retType1 == VAR_NODE && retType2 == VAR_NODE) { 
               myStuff += "(" + getVIDExpr(((ASTTripleAtom) curChild1), childStuff[0], varIDProjMap) + "=" + 
                        getVIDExpr(((ASTTripleAtom) curChild2), childStuff[1], varIDProjMap) + ")";
            } else if ((retType1 == VAR_NODE && curChild2.id == 36 && 
                        (((ASTTripleAtom) curChild2).type == 1 || 
                         ((ASTTripleAtom) curChild2).type == 3)) ||
                       (retType2 == VAR_NODE && curChild1.id == 36 && 
                        (((ASTTripleAtom) curChild1).type == 1 || 
                         ((ASTTripleAtom) curChild1).type == 3))) {
               if (retType1 == VAR_NODE) {
                  myStuff += this.getSQLforOptEqualComp(((ASTTripleAtom) curChild1), childStuff[0], 
                          ((ASTTripleAtom) curChild2), "=", varIDProjMap);
               } else {
                  myStuff += this.getSQLforOptEqualComp(((ASTTripleAtom) curChild2), childStuff[1], 
                          ((ASTTripleAtom) curChild1), "=", varIDProjMap);                  
               }
            } else {    
               myStuff += "(" + getSameTermVal(curChild1, childStuff[0], funcList) + 
                   " = " + getSameTermVal(curChild2, childStuff[1], funcList) + ")";                                                                          
            }
         }
          
      } else if (fName.equals(ISURI_OP) || fName.equals(ISIRI_OP)) {       
         if (currentNode.jjtGetNumChildren() == 1) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(0));
            int retType = getNodeRetType(curChild, funcList);                     
            switch (retType) {
            case (BOOLEAN_NODE): 
               // A condition or other non-URI expression gives a test that can never be true:
               // NVL2(x, 0, NULL) = 1 is false for a value and unknown for NULL. For a variable
               // the kind column is checked, with 'URI' in subquery columns and 'UR' in table
               // rows.
               childStuff[0] = "(NVL((case when((" + childStuff[0] + ") OR " +
                    "(NOT(" + childStuff[0] + "))) " +
                    "then 0 " +
                    "else NULL end), NULL) = 1)";                
               break;
            case (NUMERIC_NODE):
            case (LIT_PLAIN_NODE): 
            case (GML_CLOB_NODE):
            case (WKT_CLOB_NODE):           
            case (Filter.SDO_GEOM_NODE):               
               // Use NVL2 to compactly represent if it is NULL or not
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 0, null) = 1)";
               break;
            case (VAR_NODE): 
               if (isSubQAlias(childStuff[0])) {
                  childStuff[0] = "(" + childStuff[0] + "$RDFVTYP = 'URI')"; 
               } else {
                  childStuff[0] = "(" + childStuff[0] + ".VALUE_TYPE = 'UR')";
               }             
               break;
            case (Filter.URI_NODE):
            case (Filter.URI_WRAPPED_NODE):
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 1, NULL) = 1)";
               break;
            default:      
               childStuff[0] = "(1 = 0)";                   
               break;
            }          
         }

         myStuff += Filter.concatStrArray(childStuff, " ");
          
      } else if (fName.equals(ISBLANK_OP)) {          
         if (currentNode.jjtGetNumChildren() == 1) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(0));
            int retType = getNodeRetType(curChild, funcList);                     
            switch (retType) {
            case (BOOLEAN_NODE): 
               // Same shape as ISURI, with blank-node kind codes 'BLN' for subquery aliases and
               // 'BN' for table columns; every constant gives false.
               childStuff[0] = "(NVL((case when((" + childStuff[0] + ") OR " +
                    "(NOT(" + childStuff[0] + "))) " +
                    "then 0 " +
                    "else NULL end), NULL) = 1)";                
               break;
            case (NUMERIC_NODE): 
            case (URI_NODE):
            case (URI_WRAPPED_NODE):
            case (LIT_PLAIN_NODE):
            case (GML_CLOB_NODE):
            case (WKT_CLOB_NODE):
            case (Filter.SDO_GEOM_NODE):               
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 0, NULL) = 1)";    
               break;
            case (VAR_NODE):
               if (isSubQAlias(childStuff[0])) {
                  childStuff[0] = "(" + childStuff[0] + "$RDFVTYP = 'BLN')";
               } else {
                  childStuff[0] = "(" + childStuff[0] + ".VALUE_TYPE = 'BN')";
               }   
               break;
            default:      
               childStuff[0] = "(1 = 0)";                   
               break;
            }          
         }      

         myStuff += Filter.concatStrArray(childStuff, " ");      
       
      } else if (fName.equals(ISLITERAL_OP)) {       
         if (currentNode.jjtGetNumChildren() == 1) {
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(0));
            int retType = getNodeRetType(curChild, funcList);                    
            switch (retType) {
            case (BOOLEAN_NODE): 
               // Literal-valued expressions give a true test when non-null. URIs give a test that
               // is never true. Table-row variables match any of the six listed literal kind
               // codes. Constants not listed, such as literal atoms, give true.
               childStuff[0] = "(NVL((case when((" + childStuff[0] + ") OR " +
                    "(NOT(" + childStuff[0] + "))) " +
                    "then 1 " +
                    "else NULL end), NULL) = 1)";  
               break;
            case (NUMERIC_NODE):
            case (LIT_PLAIN_NODE):
            case (GML_CLOB_NODE):
            case (WKT_CLOB_NODE):
            case (SDO_GEOM_NODE):
               // Use NVL2 to compactly represent if it is NULL or not                          
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 1, NULL) = 1)";
               break;
            case (VAR_NODE):
               if (isSubQAlias(childStuff[0])) {
                  childStuff[0] = "(" + childStuff[0] + "$RDFVTYP = 'LIT')";
               } else {
                  childStuff[0] = "(" + childStuff[0] + ".VALUE_TYPE IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@'))";
               }           
               break;
            case (URI_NODE):
            case (URI_WRAPPED_NODE):      
               childStuff[0] = "(NVL2(" + childStuff[0] + ", 0, NULL) = 1)";
               break;
            default:      
               childStuff[0] = "(1 = 1)";                   
               break;
            }     
         }
       
         myStuff += Filter.concatStrArray(childStuff, " ");

      } else if (fName.equals(REGEX_OP)) {
       
         // Only the text and pattern arguments are converted. A table-row variable is read as
         // prefix concatenated with suffix. A pattern constant has its doubled backslashes reduced
         // by removeEscapeChars.
         for (int i = 0; i < 2; i++) { 
            SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(i));
            int retType = getNodeRetType(curChild, funcList);
            switch (retType) {
            case (BOOLEAN_NODE):           
               childStuff[i] = this.wrapSQLforBooleanNoQuotes(childStuff[i]);
               break;
            case (NUMERIC_NODE):
               childStuff[i] = this.wrapSQLforVCHARcomp(childStuff[i]);
               break;            
            case (VAR_NODE):
               if (!isSubQAlias(childStuff[i])) {
                  childStuff[i] = childStuff[i] + 
                          ".VNAME_PREFIX || " + childStuff[i] +
                          ".VNAME_SUFFIX"; 
               }
               break;
            case (URI_WRAPPED_NODE):
               // Remove the enclosing angle brackets
               childStuff[i] = stripEnclosingChars(childStuff[i]);
               break;    
            case (GML_CLOB_NODE):
            case (WKT_CLOB_NODE):
               childStuff[i] = this.wrapSQLforCLOBcomp(childStuff[i]);
               break;
            case (Filter.SDO_GEOM_NODE):               
               childStuff[i] = this.wrapSQLforGEOMtoVC(childStuff[i]);
               break;
            default:
               if (i == 1) {                                                       
                  childStuff[i] = removeEscapeChars(childStuff[i]);
               }                        
               break;
            }
         }
      
         String regexFlag = null;
         if (currentNode.jjtGetNumChildren() > 2) {
            // The flag constant arrives quoted, for example 'si'. getRegexFlag copies only the s,
            // m, i and x characters, so the quotes are skipped. REGEX(?x, "^a", "si") thus becomes
            // "(REGEXP_INSTR(T0.VNAME_PREFIX || T0.VNAME_SUFFIX, '^a', 1,1,0, 'ni') > 0)".
            regexFlag = getRegexFlag(childStuff[2]);
         } 
              
         if (regexFlag != null) {
            myStuff += "(REGEXP_INSTR(" + childStuff[0] + ", " + childStuff[1] + 
                    ", 1,1,0, " + regexFlag + ") > 0)";
         } else {
            myStuff += "(REGEXP_INSTR(" + childStuff[0] + ", " + childStuff[1] + ") > 0)";
         }    
      }
   
      return myStuff;
   }

   private String buildInLineStrExpr(ASTTripleAtom currentNode, String colName,
           Map<String, String> funcList) throws RDFException {

      String[] parts = new String[6]; 
    
      // Uses slots 0 (full value), 1 (kind) and 4 (datatype) of the column array.
      popVDollarColArray(currentNode, colName, funcList, false, parts);
    
      // The result is NULL when the kind is NULL. For time-typed values whose text starts with
      // '@', '+' or '-', that first character is removed. A NULL value becomes chr(0).
      return "NVL2(" + parts[1] + "," +
              "(CASE WHEN(" + parts[4] + 
              " = \'" + "http://www.w3.org/2001/XMLSchema#time" + "\' AND " + 
              "SUBSTR(" + parts[0] + ",1,1) IN ('@','+','-'))" +
              " THEN SUBSTR(NVL(" + parts[0] + ",chr(0)),2) " + 
              " ELSE NVL(" + parts[0] + ",chr(0)) END)" +
              ",NULL)";
   }

   // Returns the SQL expression for the value id of the given variable.
   private String getVIDExpr(ASTTripleAtom currentNode, String colName, Map<String, String> varIDProjMap) {
    
      // Example: ?x in T0 with no ID map gives "T0.VALUE_ID", and subquery alias R.X gives
      // "R.X$RDFVID". An entry in varIDProjMap, looked up by the upper-cased variable name, takes
      // precedence for table aliases.
      String prefStuff = null;
    
      if (!isSubQAlias(colName)) {     
         if (varIDProjMap != null) {
            prefStuff = varIDProjMap.get(currentNode.name.toUpperCase());
         }
       
         if (prefStuff == null) {
            prefStuff = colName + "." + "VALUE_ID";  
         } 
      } else {
         prefStuff = colName + "$RDFVID";             
      }
 
      return prefStuff;
   }

   // The SQL produced here evaluates to the effective boolean value of the expression.
   public String getEBVSQL(SimpleNode currentNode, String myStuff, Map<String, String> funcList) throws RDFException {
      String retval = "";
    
      String prefStuff = null;
    
      // Numbers are true when non-zero and string values when not chr(0), the form the empty
      // string takes here. Booleans compare against the typed true term. Variables use getV$EBVVal
      // = 1. Any other type, URIs included, gives "(null=null)", which is never true.
      int EBVtype = getNodeRetType(currentNode, funcList);
      switch (EBVtype) {              
      case (BOOLEAN_CONST_NODE):  
      case (LIT_BOOLEAN_NODE): 
         retval = "(" + normalizeBoolean(myStuff) + " = " + TRUE_RDFTERM + ")";  
         break;           
      case (BOOLEAN_NODE): 
         retval = myStuff;  
         break;           
      case (NUMERIC_NODE):
         retval = "((" + myStuff + ") != 0)";
         break;   
      case (VAR_NODE):  
         String castNumericNode = buildVDollarFuncCall(EBV_VDOLLAR_FUNC, currentNode, myStuff, funcList);             
         retval = "(" + castNumericNode + " = 1)";
         break;
      case (LIT_PLAIN_NODE):           
      case (LIT_STRING_NODE):
      case (CONST_LIT_PLAIN_NODE):
         prefStuff = wrapSQLforVCHARcomp(myStuff);
         retval = "(" + prefStuff + " != chr(0))";
         break;
      case (LIT_NUMERIC_NODE):
         retval = "(" + myStuff + " != 0)"; 
         break;
      case (WKT_CLOB_NODE):
      case (GML_CLOB_NODE):
         prefStuff = wrapSQLforCLOBcomp(myStuff);
         retval = "(" + prefStuff + " != chr(0))";
         break;          
      case (SDO_GEOM_NODE):           
         prefStuff = wrapSQLforGEOMtoVC(myStuff);
         retval = "(" + prefStuff + " != chr(0))";
         break;               
      default:
         retval = "(null=null)";
         break;
      }
      return retval;
   }

   public String getRegexFlag(String flag) {
      // The SPARQL flag s becomes n, while m, i and x pass through. The result is always a quoted
      // SQL string, "''" when no flag character is recognised.
      String retval = "'";
      char[] flags = flag.toCharArray();
      for (int i = 0; i < flags.length; i++) {
         if (flags[i] == 's') {
            retval += "n";
         } else if (flags[i] == 'm') {
            retval += "m";
         } else if (flags[i] == 'i') {
            retval += "i";
         } else if (flags[i] == 'x') {
            retval += "x";
         }
      }
      retval += "'";
    
      return retval;
   }

   public String removeEscapeChars(String pattern) {
      String retval = pattern;
 
      // The Java literal "\\\\" is two backslashes, so each doubled backslash in the pattern text
      // is reduced to one: a\\.b becomes a\.b.
      retval = retval.replace("\\\\", "\\");
  
      return retval;
   }

   public boolean hasNegationParent(Node currentNode) {
      boolean hasParent = false;

      // Every ancestor is checked, not just the parent, and the node itself is not. For ?x = 1
      // inside !( ... || ... ) this returns true.
      Node nextNode = currentNode.jjtGetParent();
      while (nextNode != null && !hasParent) {
         Node nextNodeParent = nextNode;
         // a unary expression whose operator is "!"
         if (((SimpleNode) nextNodeParent).id == 31) {
            SimpleNode unary = (SimpleNode) nextNodeParent.jjtGetChild(0);
            if (unary.id == 32 &&
                ((ASTUnaryOperator) unary).name.equals("!")) {
               hasParent = true;
            }
         }
         nextNode = nextNodeParent.jjtGetParent();        
      }        
      return hasParent;
   }

   public boolean allowsIdxBasedComp(SimpleNode currentNode, Map<String, String> funcList) throws RDFException {

      boolean allowsIdxBasedComp = false;

      // Under any "!" ancestor this always returns false. Otherwise only numeric, calendar,
      // boolean and string-like values qualify. Variables, URIs, language-tagged literals, other
      // literals and geometry do not.
      if (!hasNegationParent(currentNode)) {
         switch (getNodeRetType(currentNode, funcList)) {
         case (NUMERIC_NODE):
         case (LIT_DATETIME_NODE):
         case (LIT_DATETIME_TZ_NODE):
         case (LIT_DATE_NODE):
         case (LIT_DATE_TZ_NODE):
         case (LIT_TIME_NODE):
         case (LIT_TIME_TZ_NODE):    
         case BOOLEAN_CONST_NODE:
         case LIT_NUMERIC_NODE:
         case LIT_BOOLEAN_NODE:    
         case LIT_STRING_NODE:
         case CONST_LIT_PLAIN_NODE:
         case LIT_PLAIN_NODE:
            allowsIdxBasedComp = true;
            break;
         default:           
            break;
         }
      }
      return allowsIdxBasedComp;
   }

   public String buildFuncCompStr(SimpleNode leftChild, String leftChildVal, 
           String oper, SimpleNode rightChild, String rightChildVal, Map<String, String> funcList)
           throws RDFException {
      String preStuff = "";
    
      String[] lkind = new String[1]; String[] rkind = new String[1];
      String[] lvalue = new String[1]; String[] rvalue = new String[1]; 
      String[] lempty = new String[1]; String[] rempty  = new String[1]; 
      String[] ldtype = new String[1]; String[] rdtype = new String[1]; 
      String[] llang = new String[1]; String[] rlang  = new String[1]; 
    
      decomposeRDFTerm(leftChild, leftChildVal, funcList,
              lkind, lvalue, lempty, ldtype, llang); 
      decomposeRDFTerm(rightChild, rightChildVal, funcList,
              rkind, rvalue, rempty, rdtype, rlang);        
    
      // Equality uses rdfTermEqual compared with 1 by the same operator, so != becomes "!= 1".
      // Ordering uses rdfTermComp with the operator applied against 0, for example "< 0".
      if (oper.equals("=") || oper.equals("!=")) {
         preStuff += "(sem_apis.rdfTermEqual(" +  lkind[0] + ", " +  lvalue[0] + ", " + 
                       lempty[0] + ", " + ldtype[0] + ", " + llang[0] +  ", " +
                       rkind[0] + ", " +  rvalue[0] + ", " + 
                       rempty[0] + ", " + rdtype[0] + ", " + rlang[0] + ") " + oper + " 1)";
      } else {            
         preStuff += "(sem_apis.rdfTermComp(" +  lkind[0] + ", " +  lvalue[0] + ", " + 
                       lempty[0] + ", " + ldtype[0] + ", " + llang[0] + ", " +
                       rkind[0] + ", " +  rvalue[0] + ", " + 
                       rempty[0] + ", " + rdtype[0] + ", " + rlang[0] + ") " + oper + " 0)"; 
      }
      return preStuff;
   }

   //--------------------------------------------------------------------
   /**
    * Strips the first and the last character of the given expression.
    *
    * @param colName  The column name to strip
    */
   public String stripEnclosingChars(String colName) {
      String stripedExpr = "";

      // Uses 1-based substr from position 2 for length minus 2, so '<u>' becomes 'u'.
      stripedExpr  += "substr(to_char(" + colName + "), 2, " +
              "(length(to_char(" + colName + ")) - 2))";

      return stripedExpr;
   }

   /**
    * Build the SQL fragment so that it can be used like
    * a boolean/filter.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforBoolean(String colName) {
      String retStr = "";   

      // A condition that is unknown matches neither WHEN and yields NULL.
      retStr = "(case  when (" + colName + ") then " +
         " " + TRUE_RDFTERM + " " +   
         "when NOT (" + colName + ") then " +
         " " + FALSE_RDFTERM + " " +                                                 
         "else NULL end)";
   
      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be used like
    * a boolean/filter.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforBooleanPL(String colName) {
      String retStr = "";   

      // Yields the lexical form in double quotes without a datatype, for example "true".
      retStr = "(case  when (" + colName + ") then " +
         " '\"' || 'true' || '\"' " +   
         " when NOT (" + colName + ") then " +
         " '\"' || 'false' || '\"' " +                                                 
         " else NULL end)";
   
      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be used like
    * a boolean/filter.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforBooleanNoQuotes(String colName) {
      String retStr = "";   

      // Yields bare 'true' or 'false' text, as STR, REGEX and decomposeRDFTerm use it.
      retStr = "(case  when (" + colName + ") then " +
         " 'true' " +   
         " when NOT (" + colName + ") then " +
         " 'false' " +                                                 
         " else NULL end)";
   
      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be used like 
    * a number.
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforNumeric(String colName) {
      // to_number is applied to the expression as given, with no format model.
      String retStr = "to_number(" + colName + ")";
      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be used like
    * a timestamp with time zone.
    *
    * 'str' will be 
    * wrapped into to_timestamp_tz('str', dateFormat)
    * if useTimezone is true and it will be wrapped into
    * to_timestamp('str', dateFormat)
    * 
    * if prependDefaultDate is true, DEFAULT_DATE will be 
    * prepended to input and DEFAULT_TZ will be appended 
    * to input if appendDefaultTZ is true
    * 
    * @param colName  The column name to be wrapped
    * @param useTimezone if this is true, use timestamp_tz
    * @param appendDefaultTZ if this is true, DEFAULT_TZ will be appended to the input
    * @param prependDefaultDate if this is true, DEFAULT_DATE
    *                           will be prepended to the input
    * @param dateFormat  The date format
    */
   public String wrapSQLforTimestamp(String colName, boolean useTimezone,
           boolean appendDefaultTZ, boolean prependDefaultDate, String dateFormat) {
      // colName must be a quoted SQL literal, because its first and last characters are dropped
      // and the text is re-quoted without escaping. Time values get "T" and DEFAULT_DATE in front
      // unless they already start with T. Values without an offset get DEFAULT_TZ at the end.
      String retStr = "";

      // remove the enclosing quotes
      String tmpStr = colName.substring(1, colName.length() - 1);
      if (prependDefaultDate) {
         if (!tmpStr.startsWith("T")) {
            tmpStr = "T" + tmpStr;
         }
         tmpStr = DEFAULT_DATE + tmpStr;
      }
      if (appendDefaultTZ) {
         tmpStr = tmpStr + DEFAULT_TZ;
      }

      if (useTimezone) {
         retStr = "to_timestamp_tz('" + tmpStr + "', '" + dateFormat + "')";
      } else {
         retStr = "to_timestamp('" + tmpStr + "', '" + dateFormat + "')";
      }

      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be used like a 
    * literal.
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforLit(String colName, String litType_prepared, String litLang_prepared, 
                               boolean isStr) {
      String retStr = "";

      // The type and language are placed inside the SQL string literal as they are, so they must
      // already be safe there. Without them, colName c with isStr gives "NVL2(c, '\"' ||
      // to_char(c) || '\"', NULL)".
      retStr = "\'\"\' || to_char(" + colName + ") || \'\"";

      if (litType_prepared != null) { 
         retStr = retStr + "^^<" + litType_prepared + ">";
      }

      if (litLang_prepared != null) {
         retStr = (retStr + "@" + litLang_prepared);
      }

      retStr = retStr + "'";

      if (isStr) {
         // With isStr, a NULL input stays NULL instead of becoming a pair of empty quotes.
         retStr = "NVL2(" + colName + ", " + retStr + ", NULL)";
      }

      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be 
    * used like a literal in inline views
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforVCHARcomp(String colName) {
      String retStr = "";

      retStr = "to_char(" + colName + ")";

      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be 
    * used like a URI.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforURI(String colName) {
      String retStr = "";
      // Wrap in angle brackets.

      retStr = "'<' || to_char(" + colName + ") || '>'";
      // A NULL value stays NULL rather than becoming "<>".
      retStr = "NVL2(" + colName + ", " + retStr + ", NULL)";

      return retStr;
   }

   /**
    * Build the SQL fragment that takes the first 3500
    * characters of a CLOB.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforCLOBcomp(String colName) {
      String retStr = "";

      // Only the first 3500 characters are kept, so longer values are compared or returned by that
      // prefix alone.
      retStr = "DBMS_LOB.SUBSTR(" + colName + ", 3500, 1)";

      return retStr;
   }

   /**
    * Build the SQL fragment that converts a geometry to
    * its WKT literal form.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforGEOMtoCLOB(String colName) {
      String retStr = "";

      // The geometry becomes an angle-bracketed SRID IRI built from ctx.srid, a space, and its WKT
      // text; a NULL geometry stays NULL.
      retStr = "NVL2(" + colName + ", " +
          "TO_CHAR('<' || '" + "http://xmlns.oracle.com/rdf/geo/srid/" + ctx.srid + "' || '> ') || " +
          "SDO_UTIL.TO_WKTGEOMETRY(" + colName + "), " +
          "NULL)";

      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be 
    * used like a literal.
    *
    * @param colName  The column name to be wrapped
    */
   public String wrapSQLforGEOMtoVC(String colName) {
      String retStr = "";

      // Converts to the CLOB text first, then keeps only its first 3500 characters.
      retStr = 
         wrapSQLforCLOBcomp(wrapSQLforGEOMtoCLOB(colName));

      return retStr;
   }

   /**
    * Build the SQL fragment so that it can be 
    * used like a short string inside LANG() filter.
    *
    * @param colName  The column name to be wrapped
    */
   public String getLangSQL(SimpleNode currentNode, String colName,
           int at, Map<String, String> funcList) throws RDFException {
      String retStr = "";
      ASTTripleAtom currentAtom = null;

      // at selects which child of the built-in supplies the language. A language-tagged constant
      // gives its tag. Variables use getV$LangVal. Other constants and known conditions give
      // chr(0). Numbers, URIs and function results give chr(0) when they are non-null.
      SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(at));
      int retType = getNodeRetType(curChild, funcList);

      switch (retType) {
      case (BOOLEAN_NODE):
         retStr = "NVL((case when ((" + colName + ") OR " +
             "(NOT (" + colName + "))) then chr(0) else NULL end), NULL)";
         break; 
      case (VAR_NODE):
         retStr = this.buildVDollarFuncCall(LANG_VDOLLAR_FUNC, curChild, colName, funcList);
         break;                    
      case (LIT_LANG_NODE):
         currentAtom = ((ASTTripleAtom) curChild);
         retStr = "\'" + escapeSQLString(currentAtom.litLang) + "\'";
         break;          
      case (LIT_OTHER_NODE):
      case (LIT_STRING_NODE):
      case (LIT_NUMERIC_NODE):  
      case (LIT_BOOLEAN_NODE):  
      case (LIT_DATETIME_NODE):  
      case (LIT_DATE_NODE):
      case (LIT_TIME_NODE):
      case (LIT_DATETIME_TZ_NODE): 
      case (LIT_DATE_TZ_NODE): 
      case (LIT_TIME_TZ_NODE):
      case (CONST_LIT_PLAIN_NODE):
      case (LIT_GML_NODE):               
      case (LIT_WKT_NODE): 
         // Literals without a language tag have an empty language
         retStr = "chr(0)";
         break;             
      default:
         retStr = "NVL2 (" + colName + ", chr(0), NULL)";
         break;          
      }

      return retStr;
   }

   /**
    * Build the SQL fragment that composes the full RDF term
    * of the given expression, for use in SAMETERM comparisons.
    *
    * @param colName  The column name to be wrapped
    */
   public String getSameTermVal(SimpleNode currentNode, String colName, Map<String, String> funcList) throws RDFException {
      String retStr = "";

      // With isLang true the SQL text of the language slot is lower-cased, so a constant tag
      // 'EN-US' reaches compose_rdf_term as 'en-us'.
      retStr = this.buildVDollarFuncCall(RDFT_VDOLLAR_FUNC, currentNode, colName, funcList, true);

      return retStr;
   }

   /**
    * The output arrays are reused for each argument. This is harmless because decomposeRDFTerm
    * sets all six in every branch, and the strings are copied into tmp before the next call.
    */
   private List<String[]> prepareExtFuncArgs(SimpleNode currentNode, String[] childStuff, Map<String, String> funcList) throws RDFException {
      List<String[]> argList = new ArrayList<String[]>();
    
      String[] lkind = new String[1];
      String[] lvalue = new String[1]; 
      String[] lempty = new String[1];
      String[] ldtype = new String[1]; 
      String[] llang = new String[1]; 
      String[] lclob = new String[1]; 
    
      // The first child is the function name
      for (int i = 1; i < currentNode.jjtGetNumChildren(); i++) {
         
         SimpleNode curChild = ((SimpleNode) currentNode.jjtGetChild(i));
       
         decomposeRDFTerm(curChild, childStuff[i], funcList,
                 lkind, lvalue, lempty, ldtype, llang, lclob);  
                                 
         // Slots 0 to 5 follow the popVDollarColArray layout. Slot 6 holds the CLOB expression, 7
         // the numeric return type as text, and 8 a marker (LOCAL_VAR, NON_LOCAL_VAR, the geometry
         // SQL or ""). Slot 9 holds the argument's raw SQL.
         String[] tmp = new String[10];

         tmp[0] = lvalue[0] + " || " + lempty[0];
         tmp[1] = lkind[0];
         tmp[2] = lvalue[0];
         tmp[3] = lempty[0];
         tmp[4] = ldtype[0];
         tmp[5] = llang[0];   

         // clob value of this expression, so that callers can retrieve it
         tmp[6] = lclob[0];
      
         int retType = getNodeRetType(curChild, funcList);
       
         tmp[7] = ((Integer) retType).toString();
         tmp[8] = "";
         if (retType == VAR_NODE) { 
            if (isSubQAlias(childStuff[i])) {
               tmp[8] = "NON_LOCAL_VAR";
            } else
               tmp[8] = "LOCAL_VAR";
         } else if (retType == Filter.SDO_GEOM_NODE) {
            tmp[8] = childStuff[i];
         }
       
         tmp[9] = childStuff[i];
                 
         argList.add(tmp);
      }
    
      return argList;
   }

   /**
    *   Takes an RDF term/CLOB-able item and builds a String array of values, types, and langs.
    */
   public void decomposeRDFTerm(SimpleNode currentNode, String colName, Map<String, String> funcList,
                                String[] lkind, String[] lvalue, 
                                String[] lempty, String[] ldtype, String[] llang) throws RDFException {
      // Same decomposition with the CLOB expression discarded.
      decomposeRDFTerm(currentNode, colName, funcList, lkind, lvalue, lempty, ldtype, llang, new String[1]);
   }


   /**
    *   Takes an RDF term/CLOB-able item and builds a String array of values, types, and langs.
    */
   public void decomposeRDFTerm(SimpleNode currentNode, String colName, Map<String, String> funcList,
                                String[] lkind, String[] lvalue, 
                                String[] lempty, String[] ldtype, String[] llang,
                                String[] lclobExtPtr) throws RDFException {

      ASTTripleAtom currentAtom = null; 
   
      // Every branch fills all six outputs with SQL fragments. The kind is 'LIT' or 'URI', or NULL
      // through NVL2 when the value is NULL. The suffix is '' except for variables, whose value is
      // split across prefix and suffix columns.
      switch (getNodeRetType(currentNode, funcList)) {
      case (BOOLEAN_CONST_NODE):
         lkind[0] = "NVL2(" + colName + ",'LIT',NULL)"; 
         lvalue[0] = "to_char(" + colName + ")";  
         lempty[0] = "''";
         ldtype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'"; 
         llang[0] = "''"; 
         lclobExtPtr[0] = "NULL";   
         break;  
      case (BOOLEAN_NODE):       
         lkind[0] = "NVL2(to_char(" + wrapSQLforBooleanNoQuotes(colName) + "),'LIT',NULL)"; 
         lvalue[0] = "to_char(" + wrapSQLforBooleanNoQuotes(colName) + ")";  
         lempty[0] = "''";
         ldtype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'";    
         llang[0] = "''"; 
         lclobExtPtr[0] = "NULL";   
         break;         
      case (NUMERIC_NODE):
         lkind[0] = "NVL2(to_char(" + colName + "),'LIT',NULL)"; 
         lvalue[0] = "to_char(" + colName + ")";  
         lempty[0] = "''";
         ldtype[0] = "'http://www.w3.org/2001/XMLSchema#decimal'"; 
         llang[0] = "''"; 
         lclobExtPtr[0] = "NULL";   
         break;
      case (VAR_NODE):
         // getVDollarColNames takes its outputs in a different order (kind, datatype, language,
         // value, suffix, clob), and this call passes them in that order.
         getVDollarColNames(colName, lkind, ldtype, llang, lvalue, lempty, lclobExtPtr);         
         break;        
      case (URI_NODE):
         lkind[0] = "NVL2(" + colName + ",'URI',NULL)";     
         lvalue[0] = "to_char(" + colName + ")";  
         lempty[0] = "''";
         ldtype[0] = "''"; 
         llang[0] = "''";   
         lclobExtPtr[0] = "NULL";   
         break;
      case (URI_WRAPPED_NODE):
         lkind[0] = "NVL2(" + colName + ",'URI',NULL)";     
         // Strip the enclosing angle brackets
         lvalue[0] = "to_char(" + stripEnclosingChars(colName) + ")";  
         lempty[0] = "''";
         ldtype[0] = "''"; 
         llang[0] = "''";   
         lclobExtPtr[0] = "NULL";   
         break;
      case (LIT_PLAIN_NODE):  
         lkind[0] = "NVL2(" + colName + ",'LIT',NULL)";
         lvalue[0] = "to_char(" + colName + ")";       
         lempty[0] = "''";
         ldtype[0] = "''"; 
         llang[0] = "''";                
         lclobExtPtr[0] = "NULL";   
         break;
      case (LIT_NUMERIC_NODE):
         currentAtom = ((ASTTripleAtom) currentNode);
         lkind[0] = "\'LIT\'";
         // Here colName is the bare numeric text emitted by filterToSQL, so it is quoted before
         // to_char: 5 becomes to_char('5').
         lvalue[0] = "to_char('" + colName + "')";                
         lempty[0] = "\'\'";
         ldtype[0] = currentAtom.litType != null ? 
                     "\'" + escapeSQLString(currentAtom.litType) + "\'" : "\'\'"; 
         llang[0] = "''";           
         lclobExtPtr[0] = "NULL";   
         break;
      case (GML_CLOB_NODE):
         lkind[0] = "NVL2(" + colName + ",'LIT',NULL)";
         lvalue[0] = wrapSQLforCLOBcomp(colName);            
         lempty[0] = "\'\'";
         ldtype[0] = "'http://xmlns.oracle.com/rdf/geo/GML31Literal'"; 
         llang[0] = "''";    
         // For GML and WKT results the CLOB column itself is the CLOB value, while the value slot
         // holds only its first 3500 characters.
         lclobExtPtr[0] = colName;   
         break;  
      case (WKT_CLOB_NODE):
         lkind[0] = "NVL2(" + colName + ",'LIT',NULL)";
         lvalue[0] = wrapSQLforCLOBcomp(colName);            
         lempty[0] = "\'\'";
         ldtype[0] = "'http://xmlns.oracle.com/rdf/geo/WKTLiteral'"; 
         llang[0] = "''"; 
         lclobExtPtr[0] = colName;   
         break;     
      case (SDO_GEOM_NODE):
         lkind[0] = "NVL2(" + colName + ",'LIT',NULL)";
         lvalue[0] = wrapSQLforGEOMtoVC(colName);            
         lempty[0] = "\'\'";
         ldtype[0] = "'http://xmlns.oracle.com/rdf/geo/WKTLiteral'"; 
         llang[0] = "''";    
         // Geometry has no CLOB column, so both value and CLOB are built from its WKT conversion.
         lclobExtPtr[0] = wrapSQLforGEOMtoCLOB(colName);   
         break;            
      default:
         // Remaining types are constant literal atoms, whose datatype and language, when present,
         // are emitted as escaped SQL strings.
         currentAtom = ((ASTTripleAtom) currentNode);
         lkind[0] = "\'LIT\'";
         lvalue[0] = "to_char(" + colName + ")";       
         lempty[0] = "\'\'";
         ldtype[0] = currentAtom.litType != null ? 
                     "\'" + escapeSQLString(currentAtom.litType) + "\'" : "\'\'"; 
         llang[0] = currentAtom.litLang != null ? 
                    "\'" + escapeSQLString(currentAtom.litLang) + "\'" : "\'\'";                
         lclobExtPtr[0] = "NULL";   
         break;
      }    
   }

   public void getVDollarColNames(String tVname, String[] lkind, 
           String[] ldtype, String[] llang, String[] lvalue, 
           String[] lempty, String[] lclob) {
    
      // Subquery aliases expose the parts as alias$ columns, while table aliases use the value
      // table's column names. For R.X the kind is R.X$RDFVTYP; for T0 it is T0.VALUE_TYPE.
      if (isSubQAlias(tVname)) {
         lkind[0] = tVname + "$RDFVTYP";
         ldtype[0] = tVname + "$RDFLTYP";
         llang[0] = tVname + "$RDFLANG";   
           
         lvalue[0] = tVname + "$_PREFIX";
         lempty[0] = tVname + "$_SUFFIX";
         lclob[0] = tVname + "$RDFCLOB";
      } else {
         lkind[0] = tVname + "." + "VALUE_TYPE";
         ldtype[0] = tVname + "." + "LITERAL_TYPE";
         llang[0] = tVname + "." + "LANGUAGE_TYPE";
       
         lvalue[0] = tVname + "." + "VNAME_PREFIX";
         lempty[0] = tVname + "." + "VNAME_SUFFIX";
         lclob[0] = tVname + "." + "LONG_VALUE";
      }
   }

   // Fills parts with the value, kind, prefix, suffix, datatype and language columns.
   public void popVDollarColArray(SimpleNode currentNode, String colName, 
           Map<String, String> funcList, boolean isLang, String parts[]) throws RDFException {
               
      String lkind[] = new String[1];
      String lvalue[] = new String[1]; 
      String lempty[] = new String[1]; 
      String ldtype[] = new String[1]; 
      String llang[] = new String[1]; 
  
      decomposeRDFTerm(currentNode, colName, funcList,
              lkind, lvalue, lempty, ldtype, llang);
                    
      // Slot 0 joins value and suffix with ||, which gives the full lexical form for variables
      // stored in two parts.
      parts[0] = lvalue[0] + " || " + lempty[0];
      parts[1] = lkind[0];
      parts[2] = lvalue[0];
      parts[3] = lempty[0];
      parts[4] = ldtype[0];
      parts[5] = llang[0];       
  
      if (isLang) { 
         // Only the SQL text of the language slot is lower-cased.
         parts[5] = parts[5].toLowerCase();
      }
   }

   public String buildVDollarFuncCall(String funcName, SimpleNode currentNode, 
           String colName, Map<String, String> funcList) throws RDFException {
      // Delegates with isLang false, leaving the language slot's text as produced.
      return buildVDollarFuncCall(funcName, currentNode, colName, funcList, false);
   }

   public String buildVDollarFuncCall(String funcName, SimpleNode currentNode, 
           String colName, Map<String, String> funcList, boolean isLang) throws RDFException {

      // Retrieve the appropriate column arguments and apply to function pattern      
      String[] parts = new String[6];
      popVDollarColArray(currentNode, colName, funcList, isLang, parts);
      // The argument order comes from VAL_DOLLAR_ARG_MAP. For getV$EBVVal on T0 this gives
      // getV$EBVVal(T0.VALUE_TYPE, T0.VNAME_PREFIX, T0.VNAME_SUFFIX, T0.LITERAL_TYPE,
      // T0.LANGUAGE_TYPE).
      List<Integer> dfLiArgList = VAL_DOLLAR_ARG_MAP.get(funcName);  
      String tmp = "";
      boolean firstPass = true;
        
      tmp += funcName + "(";
      Iterator<Integer> iter = dfLiArgList.iterator();
      while (iter.hasNext()) {
         if (!firstPass) {
            tmp += ", ";
         }
         tmp += parts[iter.next().intValue()];
         firstPass = false;
      }
      tmp += ")";  
        
      return tmp;
   }

   /**
    * Wraps an expression so that it can be compared within the given
    * comparison family.
    */
   public String getRelExprVal(SimpleNode currentNode, String colName,
           Map<String, String> funcList, int targFamily) throws RDFException {

      String prefStuff = "";
   
      int retType = getNodeRetType(currentNode, funcList);
   
      // Both sides of a comparison are converted into one target family, the constant side's
      // family, chosen by filterToSQL. Variables go through the matching typed function. Constants
      // are cast with to_number, to_timestamp_tz, to_char or normalizeBoolean. Families without a
      // typed form fall back to the composed RDF term.
      switch (targFamily) {
      case (VAL_NUMERIC):  
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(NUMERIC_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforNumeric(colName);  
         }
         break;      
      case (VAL_DATETIME):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(DTIME_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            // Every calendar constant uses to_timestamp_tz. Forms without an offset get DEFAULT_TZ
            // appended first, so "T10:00:00" values parse with the TZH:TZM model; time values also
            // get DEFAULT_DATE prepended.
            prefStuff = this.wrapSQLforTimestamp(colName, true, true, false, 
                "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"); 
         }
         break;
      case (VAL_DATE):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(DATE_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforTimestamp(colName, true, true, false, 
                "SYYYY-MM-DDTZH:TZM"); 
         }
         break;
      case (VAL_TIME):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(TIME_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforTimestamp(colName, true, true, true, 
                "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");   
         }
         break;
      case (VAL_DATETIME_TZ):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(DTIME_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforTimestamp(colName, true, false, false, 
                "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");  
         }
         break;
      case (VAL_DATE_TZ):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(DATE_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforTimestamp(colName, true, false, false, 
                "SYYYY-MM-DDTZH:TZM");   
         }
         break;
      case (VAL_TIME_TZ):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(TIME_VDOLLAR_FUNC, currentNode, colName, funcList);         
         } else {
            prefStuff = this.wrapSQLforTimestamp(colName, true, false, true,
                "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
         }
         break;      
      case (VAL_STRING):  
         switch (retType) {
         case VAR_NODE:            
            prefStuff = buildVDollarFuncCall(STRING_VDOLLAR_FUNC, currentNode, colName, funcList);         
            break;
         default:
            prefStuff = this.wrapSQLforVCHARcomp(colName);  
            break;
         }
         break;     
      case (VAL_BOOLEAN):
         if (retType == VAR_NODE) {
            prefStuff = buildVDollarFuncCall(BOOL_VDOLLAR_FUNC, currentNode, colName, funcList);   
         } else {
            prefStuff = normalizeBoolean(colName);                    
         }
         break;
      default:
         prefStuff = getSameTermVal(currentNode, colName, funcList);
         break;                      
      }

      return prefStuff;
   }

   public boolean isSafeForVIDComp(ASTTripleAtom rightAtom, String oper) {
      boolean safeForVIDComp = true;

      try {
         // Only = and != can qualify. Under != or a "!" ancestor only URI constants qualify. Plain
         // = rejects variables, type 7 and numeric literals. A lookup failure also gives false.
         // The null function map is enough because triple atoms never consult it.
         if (oper.equals("!=") || oper.equals("=")) {
            if (oper.equals("!=") || hasNegationParent(rightAtom)) {
               // Only URIs are safe under inequality or negation
               if (rightAtom.type != 1) {
                  safeForVIDComp = false;
               }
            } else {       
               if (oper.equals("=") && (!hasNegationParent(rightAtom))) {
                  if (rightAtom.type == 0 ||
                      rightAtom.type == 7 ||
                      getNodeRetType(rightAtom, null) == LIT_NUMERIC_NODE) {
                     safeForVIDComp = false;
                  }                               
               }           
            }
         } else {
            safeForVIDComp = false;
         }            
      } catch (RDFException e) {
         safeForVIDComp = false;
      }

      return safeForVIDComp;
   }

   /**
    * True when every variable of the filter is in boundVars, and also when the filter has no
    * variables.
    */
   public boolean isValidForVars(Set<String> boundVars) {
      boolean isValid = true;
      for (String accessVar : this.vars) {
         if (!boundVars.contains(accessVar)) {
            isValid = false;
            break;
         } 
      }
      return isValid;
   }

   public void updateVarDependencyMap(Map<String, List<Filter>> varDependencyMap) {

      // for each dependent var of the filter, put this filter to
      // the dependency list of the var
      for (String var : this.depVars) { 
         List<Filter> filters = varDependencyMap.get(var);
         if (filters == null) {
            filters = new ArrayList<Filter>();
            varDependencyMap.put(var, filters);
         }
         filters.add(this);
      }
   }

   public void applyFilterOptimizer(SparqlFilterOptimizer optimizer)
           throws RDFException, FilterException {
      // The rewritten tree replaces the old one and vars and fJoinVars are rebuilt from it.
      // depVars, flags and push state are kept.
      this.filterRoot = (SimpleNode) optimizer.optimizeFilter(this.filterRoot);
      this.extractVars();
   }

   public int getSpecialCaseFlags() {
      return specialCases;
   }

   public void setSpecialCase(int flag) {
      // Bits are only added here; clearSpecialCase is the only reset.
      specialCases |= flag;
   }

   public void clearSpecialCase() {
      specialCases = 0;
   }

   public SimpleNode getFilterTree() {
      return filterRoot;
   }

   public Set<String> getVars() {
      // Returns the live set. extractVars replaces it with a new object, so a reference taken
      // earlier no longer reflects a re-optimised tree.
      return vars;
   }

   public Set<String> getfJoinVars() {
      return fJoinVars;
   }

   public void setDepVars(Set<String> vars) {
      // Stores the caller's set itself, so later addDepVar and addDepVarSet calls change that same
      // set.
      this.depVars = vars;
   }

   public void addDepVar(String var) {
      this.depVars.add(var);
   }

   public void addDepVarSet(Set<String> varSet) {
      this.depVars.addAll(varSet);
   }

   public Set<String> getDepVars() {
      return this.depVars;
   }

   public int getPushCnt() {
      return this.pushCnt;
   }

   public void incrementPushCnt() {
      // Counts pushes; clone carries the count to the copy through setPushCnt.
      this.pushCnt += 1;
   }

   public void setPushCnt(int cnt) {
      this.pushCnt = cnt;
   }

   public boolean getPushedToJoin() {
      return this.pushedToJoin;
   }

   public void setPushedToJoin(boolean pushedToJoin) {
      // Records whether the filter was pushed into a join; clone copies it.
      this.pushedToJoin = pushedToJoin;
   }

}
