package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.Hint.QueryOption;

/**
 * This interface is used to generate hints to be used in ORDERED queries.
 * In theory, multiple SQL hint generation strategies could be used,
 * but most likely this task will be handled by a HintEngine.
 * This interface is stateful and is managed by the caller.
 * The caller is responsible for setting up the generator in a valid state
 * before generating hint information.
 *
 */
public interface HintGenerator {

    public static final String BGP_JOIN_KEYWORD = "BGP_JOIN";
    /**
     * Matches variables such as "?X1" or "?_A"; lower-case letters match only if the pattern is
     * compiled case-insensitively.
     */
    public static final String VAR_REGEX = "\\?([A-Z]|[0-9]|_)+";
    /**
     * Matches " BGP_JOIN(...)" with its leading space and no nested parentheses, e.g. " BGP_JOIN
     * (USE_HASH)".
     */
    public static final String JOIN_HINT_REGEX =
        " " + BGP_JOIN_KEYWORD + " *\\([^\\)]*\\)";

    /**
     * This method sets the user specified hint string.
     * @param hint user hint string (e.g. DRIVING_SITE(?var1 ?var2))
     */
    public void setUserHint(String hint);

    /**
     * Adds a variable to column mapping that is part of a hint string
     */
    public void addVarAlias(String var, String column);

    /**
     * The BGP the user hints are to be compiled against
     * @param bgp the SPARQL BGP to compile the user hints against
     */
    public void setSPARQLBGP(SPARQLBGP bgp);

    /**
     * This method will generate an SQL hint string to be used to inject a hint
     * into the currently generated SQL.
     * @return SQL hint string
     */
    public String generateHint();

    /**
     * This method is the same as generateHint, but allows the caller to specify
     * the graph aliases of candidate join graphs to generate a join hint for.
     * Additional hints may also be included in the string returned by this
     * method.
     * @param leftGraphAlias SQL alias for left-hand relation
     * @param rightGraphAlias SQL alias for right-hand relation
     * @return SQL hint string compatible with injecting into a two-sided join
     */
    public String generateJoinHint(String leftGraphAlias,
                                   String rightGraphAlias);

    /**
     * This method generates a valid hint string that can be used in an N-Way
     * join scenario.
     * @param lefts all the left (OUTER or root) relations in an n-way join
     * @param rightAlias the right-hand relation alias
     * @return set of hints compatible with multi-relation N-way join
     */
    public String generateValueJoinHint(Collection<String> lefts,
                                        String rightAlias);
    
    /**
     * Whether user specify BGP push down.
     * @return true if the user hint specifies BGP push down
     */
    public boolean specifiesBGPPushDown();

    /**
     * This method returns a set of the variables that would be mentioned in the
     * query hint.  This is useful for query planning purposes.
     * @return set of variables mentioned in order/query hint
     */
    public Set<String> getHintVars();

    /**
     * This method extracts all the QueryOptions specified by the user hint.
     * If the user specifies no query options, then an emty set is returned.
     * @return set of QueryOptions specified in user hint or an empty set
     */
    public Set<QueryOption> getQueryOptions();
    
    /**
     * LEADING(...) hint generate dynamically at runtime.
     * the LEADING table order affects transitive rule triples order. 
     * Return a map with key is an argument of the LEADING hint and 
     * value is the order. 
     * 
     * @return key is LEADING hint argument, value is order number.
     */
    public Map<String, Integer> getTransOrderMap();
}
