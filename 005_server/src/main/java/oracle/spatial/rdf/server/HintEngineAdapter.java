package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.Hint.JoinHint;
import oracle.spatial.rdf.server.Hint.QueryOption;
import oracle.spatial.rdf.server.Hint.SQLHint;
import oracle.spatial.rdf.server.Hint.SQLHint.Arg;
import oracle.spatial.rdf.server.HintProvider.HintToken;

/**
 * This class wraps a HintEngine object and uses the provided HintProviders to
 * generate pertinent information.  State of this object is built up by the
 * caller using specific setter methods and then the final hint string can be
 * generated using generateHint() or generateValueJoinHint().
 * This is a stateful object and care should be taken to make sure that the
 * object is reset() after each call to generateXXX().  Problems found while
 * generating hints are reported on standard error.
 * 
 * Standard steps for generating a hint are as follows:
 *   1) setSPARQLBGP(...) --> sets the current BGP to build hint against
 *   2) addVarAlias(...) --> sets the var->column mappings that are part of the
 *                           of the call
 *   3) setUserHint(...) --> sets the user hint string to use
 *   4) generateHint()
 *   5) reset() --> you must do this before resuing the adapter for another query
 */
public class HintEngineAdapter implements HintGenerator {

    private static final String HINT_FORMAT = "/*+ %s */ ";
    private static final String LEADING_HINT = "LEADING";
    private static final String EMPTY_HINT = "";
    /**
     * Matches static table aliases such as "t3" or "T-1"; the optional minus lets negative ids
     * match here so removeBadArguments can reject them as out of range instead of keeping them as
     * ordinary text.
     */
    private static final Pattern TABLE_ALIAS_PATTERN =
            Pattern.compile("t(-?[0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Shared across all adapters and used only by getQueryOptions, so query options can be read
     * before the BGP is set or a full hint has been generated.
     */
    private static final HintEngine QUERY_OPTION_ENGINE =
            new HintEngine(QueryOptionHintProvider.getInstance(),
                           BGPJoinHintProvider.getInstance());

    private final HintEngine engine;
    private final Map<SQLHint.Arg, String> mappings;
    private State state;
    private String userHint;
    private SPARQLBGP bgp;
    private SQLGenContext ctx;
    private Set<QueryOption> queryOptions;

    Hint hint;

    /**
     * @param engine engine used to actually generate hint information
     * @param ctx non-null context instance holding view information about query
     *        currently being compiled
     */
    public HintEngineAdapter(HintEngine engine, SQLGenContext ctx) {
        this.engine = engine;
        this.userHint = null;
        this.mappings = new HashMap<SQLHint.Arg, String>();
        this.bgp = null;
        this.hint = null;
        this.ctx = ctx;
        if (this.ctx == null)
            throw new IllegalArgumentException("SQL Generation Context may not be null");
        state = State.RESET;
        this.queryOptions = null;
        assert (checkRep()) : "CheckRep failed (you should never see this)";
    }

    /**
     * Checks the invariants of each state and always returns true, so it can sit inside an assert
     * and costs nothing when assertions are disabled.
     */
    private boolean checkRep() {
        assert (engine != null) : "HintEngineAdapter has a null engine";
        assert (mappings != null) : "HintEngineAdapter has null mappings";
        assert (ctx != null) : "HintEngineAdapter has null SQLGenContext";
        switch (state) {
            case RESET:
                assert (userHint == null) : "HintEngineAdapter has non-null hint in the RESET state: "
                            + userHint;
                assert (mappings.isEmpty()) : "HintEngineAdapter has non-empty mappings: "
                            + mappings;
                assert (bgp == null) : "HintEngineAdapter has non-null BGP in the RESET state: "
                            + bgp;
                assert (hint == null) : "HintEngineAdapter has non-null hint in the RESET state: "
                            + hint;
                assert (queryOptions == null) : "HintEngineAdapter has non-null query options in RESET state.";
                break;
            case PENDING:
                // PENDING means at least one input has been supplied; a PENDING adapter with
                // nothing set would belong in RESET.
                assert ((userHint != null || mappings.size() > 0) || bgp != null) : "HintEngineAdapter appears to be in RESET state but is currently in PENDING state";
                assert (hint == null) : "HintEngineAdapter has non-null hint in the PENDING state: " + hint;
                break;
            case READY:
                assert (userHint != null) : "HintEngineAdapater has null hint in READY state.";
                assert (bgp != null) : "HintEngineAdapter has null BGP in READY state.";
                assert (hint == null) : "HintEngineAdapter has non-null hint in the READY state: " + hint;
                break;
            case GENERATED:
                assert (hint != null) : "HintEngineAdapter has null hint in the GENERATED state.";
                assert (queryOptions != null) : "HintEngineAdapter has null query options in RESET state.";
                break;
            default:
                assert (false) : "HintEngineAdapter has unknown state, " + state;
        }
        return true;
    }


    private static String escapeHintString(String hint) {
        return String.format(HINT_FORMAT, hint);
    }

    /**
     * Generates the Hint object for the current user hint.  If generateHint has
     * already been called this becomes a no-op call.
     */
    private void checkAccess() {
        // Passed to the engine so that unusable hint arguments are dropped instead of failing the
        // whole hint.
        boolean ignoreReject = true;  // allow bad arguments to be thrown away
        String userHint = this.userHint;
        switch (state) {
            case RESET:
            case PENDING:
                System.err.printf("[%5s] %7s: %s\n", "hint", "warning",
                                  "attempting to access hint information before user hint string has been set.  Returning empty values. You may see this image if the SPARQL query contains a UNION.");
                // Falls through into READY on purpose so that a hint is still generated, from an
                // empty string, when the user hint was never set; the adapter then ends up
                // GENERATED either way.
                userHint = EMPTY_HINT;
            case READY:
                try {
                    hint =
                            engine.generateHint(bgp, ctx, userHint, ignoreReject);
                } catch (ParseException e) {
                    System.err.printf("[%5s] %7s: %s\n", "hint", "error",
                                      String.format("problem occured while generating hint for user hint \'%s\':\n\t%s",
                                                    this.userHint,
                                                    e.getMessage()));
                    e.printStackTrace();
                    hint =
                            new HintProvider.HintBuilder().toHint(); // make sure at least an empty hint is set
                }
                // Caches the options from the full engine so later getQueryOptions calls return
                // them without reparsing.
                queryOptions = hint.getQueryOptions();
                state = State.GENERATED;
        }
        assert (checkRep()) : "failed";
    }

    @Override
    public void setUserHint(String hint) {
        // Setting the same hint again is a no-op, so an already GENERATED hint is not thrown away.
        if (hint != null && hint.equals(userHint))
            return;
        // Reference comparison works because a null hint is always stored as the EMPTY_HINT
        // constant itself, so repeated null calls are detected.
        if (hint == null && userHint == EMPTY_HINT)
            return;
        if (hint == null)
            userHint = EMPTY_HINT;
        else
            userHint = hint;
        switch (state) {
            case RESET:
                state = State.PENDING;
                break;
            case PENDING:
                if (bgp != null)
                    state = State.READY;
                break;
            case READY:
            // Any new hint invalidates the generated Hint; the state returns to READY so the next
            // generate call rebuilds it.
            case GENERATED:
                this.hint = null;
                state = State.READY;
        }
        // Cached options came from the previous hint string and would be stale.
        queryOptions = null;
        assert (checkRep()) : "failed";
    }

    @Override
    public void addVarAlias(String var, String column) {
        // A later alias for the same variable replaces the earlier one. Mappings are only
        // consulted when SQL text is built, so the state stays the same apart from RESET moving to
        // PENDING.
        mappings.put(SQLHint.Arg.createVariableArgument(var), column);
        switch (state) {
            case RESET:
            case PENDING:
                state = State.PENDING;
                break;
            case READY:
                state = State.READY;
                break;
            case GENERATED:
                state = State.GENERATED;
        }
        assert (checkRep()) : "failed";
    }

    @Override
    public void setSPARQLBGP(SPARQLBGP bgp) {
        // A null BGP is ignored and does not clear a BGP that was set earlier.
        if (bgp == null)
            return;

        if (bgp.equals(this.bgp))
            return;

        this.bgp = bgp;
        switch (state) {
            case RESET:
                state = State.PENDING;
                break;
            case PENDING:
                if (userHint != null)
                    state = State.READY;
                break;
            case READY:
            case GENERATED:
                this.hint = null;
                state = (userHint != null) ? State.READY : State.PENDING;
        }
        assert (checkRep()) : "failed";
    }

    @Override
    public String generateHint() {
        checkAccess();
        StringBuilder buffer = new StringBuilder();

        // After checkAccess the state is always GENERATED; the default branch only guards against
        // future states.
        switch (state) {
            case GENERATED:
                for (SQLHint hint : this.hint.getSQLHints()) {
                    if (bgp != null) {
                        // Drops table aliases outside this BGP and variables with no column
                        // mapping; a hint left with no arguments is skipped entirely.
                        hint =
                                removeBadArguments(hint, mappings, bgp); // filter off bad args
                        if (hint == null)
                            continue;
                    }
                    if (buffer.length() > 0)
                        buffer.append(" ");
                    buffer.append(hint.toSQLString(mappings));
                }
                break;
            default:
                return buffer.toString();
        }

        if (buffer.length() == 0)
            return buffer.toString();

        return escapeHintString(buffer.toString());
    }

    @Override
    public String generateJoinHint(String leftGraphAlias,
                                   String rightGraphAlias) {
        checkAccess();
        StringBuilder buffer = new StringBuilder();

        switch (state) {
            case GENERATED:
                for (JoinHint hint : this.hint.getBGPJoinHints()) {
                    if (buffer.length() > 0)
                        buffer.append(" ");
                    buffer.append(hint.toSQLString(leftGraphAlias,
                                                   rightGraphAlias));
                }
                break;
            default:
                return buffer.toString();
        }

        if (buffer.length() == 0)
            return buffer.toString();

        return escapeHintString(buffer.toString());
    }

    @Override
    public String generateValueJoinHint(Collection<String> lefts,
                                        String rightAlias) {
        checkAccess(); // also builds Hint representation of giving user hint
        StringBuilder buffer = new StringBuilder();
        SQLHint hint = null;

        switch (state) {
            case GENERATED:
                Set<QueryOption> queryOptions = this.hint.getQueryOptions();
                List<SQLHint.Arg> args = new LinkedList<SQLHint.Arg>();
                // build up the FROM clause portion of the join hint
                for (String left : lefts) {
                    args.add(SQLHint.Arg.createStaticArgument(left));
                }
                SQLHint.Arg rSide = SQLHint.Arg.createStaticArgument(rightAlias);
                // Each option appends a hint with no separator. With no left aliases the NL and
                // HASH hints are left out, because a hint with no arguments would be invalid.
                for (QueryOption option : queryOptions) {
                    switch (option) {
                        case ALL_NONLOCAL_VALUE_NL:
                            hint =
                                    SQLHint.createMultiArgHint(JoinHint.USE_NL.getName(),
                                                               args);
                            if (!args.isEmpty())
                                buffer.append(hint.toSQLString());
                            break;
                        case ALL_NONLOCAL_VALUE_HASH:
                            hint =
                                    SQLHint.createMultiArgHint(JoinHint.USE_HASH.getName(),
                                                               args);
                            if (!args.isEmpty())
                                buffer.append(hint.toSQLString());
                            break;
                        case ALL_NONLOCAL_VALUE_NO_MERGE:
                            // LEADING on the right alias together with NO_MERGE keeps that
                            // relation first and unmerged in the join order.
                            buffer.append(SQLHint.createSingleArgHint(LEADING_HINT,
                                                                      rSide,
                                                                      false).toSQLString()); // force right alias to lead
                            buffer.append(SQLHint.createSingleArgHint(JoinHint.NO_MERGE.getName(),
                                                                      rSide,
                                                                      false).toSQLString()); // force right alias to use no merge
                    }
                }
        }

        if (buffer.length() == 0)
            return buffer.toString();

        return escapeHintString(buffer.toString());
    }

    @Override
    public boolean specifiesBGPPushDown() {
        return getQueryOptions().contains(QueryOption.BGP_PUSH_DOWN);
    }

    @Override
    public Set<String> getHintVars() {
        Set<String> vars = new HashSet<String>();
        // Parses only the raw text and does not depend on state, so it works before a BGP is set.
        if (userHint == null)
            return vars;

        List<HintToken> tokens;
        try {
            tokens = HintEngine.parseText(userHint);
        } catch (Exception e) {
            // if there is an error we don't have to worry about it here as parsing/parameter
            // mismatches should be handled in the generate(xx)Hint methods
            return vars;
        }

        // Breadth-first walk over the token tree; only leaf tokens can be variables, nested tokens
        // are hint parameters.
        Queue<HintToken> queue = new LinkedList<HintToken>(tokens);

        while (!queue.isEmpty()) {
            HintToken token = queue.remove();
            if (!token.getChildren().isEmpty()) {
                queue.addAll(token.getChildren()); // parameterized hint, check its params
            } else {
                // leaf node, see if its a variable
                if (GeneralSQLHintProvider.VARIABLE_PATTERN.matcher(token.getValue()).matches())
                    vars.add(token.getValue());
            }
        }
        return vars;
    }

    @Override
    public Set<QueryOption> getQueryOptions() {
        // May return options cached by checkAccess, which come from the full engine rather than
        // QUERY_OPTION_ENGINE.
        if (queryOptions != null)
            return queryOptions;

        if (userHint == null)
            return new HashSet<QueryOption>();

        // This path does not change the state, so calling it never moves the adapter to GENERATED.
        boolean ignoreReject = true;
        Hint hint = null;
        try {
            hint =
                    QUERY_OPTION_ENGINE.generateHint(bgp, ctx, userHint, ignoreReject);
        } catch (ParseException e) {
            System.err.printf("[%5s] %7s: %s\n", "hint", "error",
                              String.format("problem occured while generating query option hint for user hint \'%s\':\n\t%s",
                                            userHint, e.getMessage()));
            e.printStackTrace();
            hint = new HintProvider.HintBuilder().toHint();
        }

        queryOptions = hint.getQueryOptions();
        return queryOptions;
    }

    @Override
    public Map<String, Integer> getTransOrderMap() {
        // Case-insensitive keys, and keys are also upper-cased on insert, so lookups by column or
        // alias match regardless of case.
        Map<String, Integer> transOrder =
            new TreeMap<String, Integer>(CaseInsensitiveComparator.getInstance());

        checkAccess();
        switch (state) {
            case GENERATED:
                Set<SQLHint> sqlHints = this.hint.getSQLHints();
                // check to see if any query option states to not use transitive order optimization
                if (this.hint.getQueryOptions().contains(QueryOption.NO_OPT_TRANS_FOR_LEADING)) {
                    return transOrder;
                }
                
                SQLHint leadingHint = null;
                // find the LEADING hint
                for (SQLHint h : sqlHints) {
                    if (h.getName().equalsIgnoreCase(LEADING_HINT)) {
                        leadingHint = h;
                        break;
                    }
                }
                if (leadingHint == null)
                    return transOrder;
                
                // build the ordering of the leading hint
                Integer nextID = 1;
                String val = null;
                for (SQLHint.Arg arg : leadingHint.getArguments()) {
                    if (arg.isVariable() && mappings.containsKey(arg)) {
                        val = mappings.get(arg); // mapped column
                    } else {
                        val = arg.getValue();
                    }
                    transOrder.put(val.toUpperCase(), nextID++);
                }
        }
        return transOrder;
    }

    /**
     * Required before reusing the adapter for another query; it returns every field to what
     * checkRep expects in RESET.
     */
    public void reset() {
        this.userHint = null;
        this.bgp = null;
        mappings.clear();
        hint = null;
        queryOptions = null;
        state = State.RESET;
        assert (checkRep()) : "failed";
    }

    /**
     * Remove arguments that - if left in the hint string - will cause an Oracle
     * execution error.  This mainly means removing table aliases that are
     * out of bounds relative to the current query block for the specified BGP.
     * @param hint hint to filter off bad arguments
     * @param mappings variable -> column mappings for the current SQL view
     * @param bgp current bgp context this hint argument is being evaluated in
     * @return the hint itself if no argument was rejected, null if all were,
     *         otherwise a new hint instance that does not contain bad args
     */
    private static Hint.SQLHint removeBadArguments(Hint.SQLHint hint,
                                                   Map<SQLHint.Arg, String> mappings,
                                                   SPARQLBGP bgp) {
        // Static aliases are valid only from t0 up to t(numBGPTriples-1); with 3 triples, t3 and
        // t-1 are rejected.
        int numBGPTriples = bgp.getNumTriples();

        List<Arg> cleanedArgs = new LinkedList<Arg>();
        for (Arg arg : hint.getArguments()) {
            boolean reject = false;
            String mapping = null;
            Matcher matcher = TABLE_ALIAS_PATTERN.matcher(arg.getValue());
            if (mappings != null && mappings.containsKey(arg))
                mapping = mappings.get(arg);

            if (arg.isStatic() && matcher.matches()) {
                // statically defined table alias, see if it falls within our
                // current query scope
                try {
                    // The group can overflow int for very long digit runs; the argument is then
                    // logged but kept, because reject stays false.
                    int id = Integer.parseInt(matcher.group(1));
                    if (id >= numBGPTriples || id < 0)
                        reject = true;
                } catch (Exception e) {
                    System.err.printf("[%5s] %7s: %s\n", "hint", "error",
                                      "unexpected table alias format " +
                                      arg.getValue());
                }
            } else if (arg.isVariable()) {
                // variable reference, make sure it has a mapping
                if (mapping == null) {
                    reject = true;
                }
            }
            if (!reject)
                cleanedArgs.add(arg);
        }

        // Returning the same instance when nothing was dropped avoids building a new hint.
        if (cleanedArgs.size() == hint.getArguments().size())
            return hint;

        // there was at least one bad argument, so we'll need to return
        // something other than hint
        if (cleanedArgs.isEmpty())
            return null;

        // construct a hint from the cleanedArgs that made it through and return
        return Hint.SQLHint.createMultiArgHint(hint.getName(), cleanedArgs);
    }

    private static final class CaseInsensitiveComparator implements
                                                        Comparator<String> {
        private static final CaseInsensitiveComparator INSTANCE =
            new CaseInsensitiveComparator();

        private CaseInsensitiveComparator() {
            super();
        }

        public static CaseInsensitiveComparator getInstance() {
            return INSTANCE;
        }

        /**
         * Nulls sort first, and strings are compared by their lower-cased form.
         */
        public int compare(String s1, String s2) {
            if (s1 == s2)
                return 0;
            if (s1 == null)
                return -1;
            if (s2 == null)
                return 1;
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    private enum State {
        RESET, PENDING,
        READY, // provided requisite info for hint string
        GENERATED // HintEngine was used to generate Hint object from engine
    }
}
