package oracle.spatial.rdf.server;

import java.util.Map;

public class SQLGenContext {
    public int nTriples; //number of triples in the context.
    public String srcTabName;
    public URIset URImap; //this is where all the URIs the query refers to are stored.
    public VariableSet varMap; // This is where all the variables are stored.
    public LiteralSet litMap; // This is where all the literals the query refers to are stored.
    public int syntaxType;
    public String[] models; //names of the models the query refers to.
    public int contextFlags = 0;
    /**
     * Bit in contextFlags; set together with the other SGC_FLAG values below using bitwise OR.
     */
    public static final int SGC_FLAG_CTX_SPEC_SPARQL = 0x1;
/*
 * When this flag is set, the 4 gidb table columns are p, s, o, g.
 * When the flag is un-set, the columns are s, p, o, g.
 * This flag is set for PLUS SPARQL (and CTX Specific SPARQL) queries.
 */
    public static final int SGC_FLAG_CTX_PLUS_SPARQL = 0x2;
/*
If we have a SPARQL FROM NAMED clause, and a graph pattern
says GRAPH ?g which does not have a FROM NAMED clause, then ?g
must not match the default-graph.
This flag is set by parseContexts to tell context.getTripleSQL
whether ?g can match the default graph or not.
*/
    public static final int SGC_FLAG_MATCH_UNNAMED = 0x4;
    public int filterFlags = 0;
    public boolean usingTopDownTrans = false;

    /**
     * Stays null until it is filled in; this constructor does not allocate it.
     */
    public int [] pIDs; //this is where the IDs for all distinct predicates mentioned in the query are stored.

    public String vmViewName; // view name of the value model
    public String basicTriples; // QUERY for triples
    public TranslateEngine m_te;  // the translate engine in use
    public Map<String, String> funcTypeMap;  // map function name to its type
    public Map<String, FilterFuncHandler> funcHandMap;
    public boolean disableNoMerge;
    /**
     * The constructor sets -1, which the SQLEntryPoints overloads also pass when no SRID is
     * supplied.
     */
    public long srid;

    public String defaultGraph;
    public String namedGraphs;
    public String vmDefault;
    public String vmNamed;
    /**
     * Holds bits from the FLAG_FINAL_VALUE_JOIN_* constants below.
     */
    public int finalValJoinFlag = 0;
    public static final int FLAG_FINAL_VALUE_JOIN_HASH = 0x1;
    public static final int FLAG_FINAL_VALUE_JOIN_NL = 0x2;
    public boolean useExactValue;
    public boolean useOldHintGenerator;
    /**
     * Holds bits from DISABLE_OPT_COALESCE. Note that ngJoinFlags uses its own separate constants,
     * whose 0x1 value has a different meaning.
     */
    public int optJoinFlags = 0;
    public static final int DISABLE_OPT_COALESCE = 0x1;

    public int ngJoinFlags = 0;
    public static final int DISABLE_COALESCE = 0x1;
    public static final int DISABLE_GID_JOIN_OPT = 0x2;  

    /**
     * Package-private; every field starts empty, zero or false. funcHandMap is not set here, so it
     * keeps the default null.
     */
    SQLGenContext() {
        nTriples = 0;
        srcTabName = null;
        URImap = null;
        varMap = null;
        litMap = null;
        syntaxType = 0;
        models = null;
        contextFlags = 0;
        filterFlags = 0;
        usingTopDownTrans = false;
        pIDs = null;
        vmViewName = null;
        basicTriples = null;
        m_te = null;
        funcTypeMap = null;
        disableNoMerge = false;

        srid = -1;
        defaultGraph = null;
        namedGraphs = null;
        vmDefault = null;
        vmNamed = null;
        finalValJoinFlag = 0;
        useExactValue = false;
        useOldHintGenerator = false;
        optJoinFlags = 0;
        ngJoinFlags = 0;
    }
}
