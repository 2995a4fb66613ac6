/*
 * Turns USE_RDF_STATS and ALL_USE_RDF_STATS hint tokens into SQL optimizer hints built from RDF
 * statistics. parseToken first reads the token's arguments into a table count. It then asks the
 * selectivity optimizer for a join plan over the basic graph pattern and walks that plan with
 * visitors. One visitor collects the leading triples for a LEADING hint. When HASH_LARGE is given,
 * another checks the first planned triple for a USE_HASH hint. Planned triples become aliases of
 * the form t<index> by their position in a BasicGraphPattern rebuilt from the same triples. One
 * shared instance, created when the class loads, holds the estimator and optimizer.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Produces optimizer hints based on RDF statistics.
 * Expected hints are USE_RDF_STATS and ALL_USE_RDF_STATS. Both can
 * take as an argument one of:
 * 
 * <ul>
 * <li> AUTO
 * <li> FIRST_ONLY
 * <li> *
 * <li> a positive number of tables to include in the LEADING hint
 * </ul>
 * 
 * The optional arguments LOG and HASH_LARGE are also recognized.
 */
public class SimpleStatsHintProvider extends HintProvider {

    public static final String ALL_USE_STATS_HINT = "ALL_USE_RDF_STATS";
    public static final String USE_STATS_HINT = "USE_RDF_STATS";

    private static final String FIRST_ONLY_HINT = "FIRST_ONLY";
    private static final String AUTOMATIC_HINT = "AUTO";
    private static final String FULL_HINT = "*";

    /**
     * Each hint name gets two tokens: a no-argument form and a form that carries child argument
     * tokens. TOKENS maps them to DEFAULT and ARGS respectively.
     */
    private static final HintToken RDF_STATS_TOKEN =
            HintToken.createNoArgToken(USE_STATS_HINT);
    private static final HintToken RDF_STATS_ARG_TOKEN =
            HintToken.createToken(USE_STATS_HINT);
    private static final HintToken ALL_STATS_TOKEN =
            HintToken.createNoArgToken(ALL_USE_STATS_HINT);
    private static final HintToken ALL_STATS_ARG_TOKEN =
            HintToken.createToken(ALL_USE_STATS_HINT);

    /**
     * Built with compilePattern, these match the whole argument case-insensitively and allow
     * surrounding whitespace. EXACT_PATTERN accepts only decimal digits, so signs and fractions
     * never reach the numeric branch.
     */
    private static final Pattern FIRST_ONLY_PATTERN =
            compilePattern(FIRST_ONLY_HINT);
    private static final Pattern AUTOMATIC_PATTERN =
            compilePattern(AUTOMATIC_HINT);
    private static final Pattern FULL_PATTERN =
            compilePattern(Pattern.quote(FULL_HINT));
    private static final Pattern EXACT_PATTERN =
            compilePattern("[0-9]+");

    private static final String LOG_HINT = "LOG";

    private static final String HASH_LARGE_HINT = "HASH_LARGE";
    /**
     * Default row count for HASH_LARGE, used when no valid argument is given. A triple qualifies
     * when its estimated matching count is greater than or equal to this value.
     */
    private static final long HASH_LARGE_THRESHOLD = 100000;

    private static final String[] OPTIONAL_HINTS =
            {LOG_HINT};
    /**
     * Joins the quoted names with "|" into one alternation. With only LOG listed it compiles to
     * ^\s*(\QLOG\E)\s*$. processArgs skips arguments that match it.
     */
    private static final Pattern OPTIONALS_PATTERN;
    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < OPTIONAL_HINTS.length; i++) {
            sb.append(Pattern.quote(OPTIONAL_HINTS[i]));
            if (i != OPTIONAL_HINTS.length - 1) {
                sb.append("|");
            }
        }
        OPTIONALS_PATTERN = compilePattern(sb.toString());
    }

    private static final String LEADING_HINT = "LEADING";

    private static enum Type {
        DEFAULT,
        ARGS
    }

    /**
     * Unmodifiable map returned by getParsableTokens. The enum value tells parseToken whether the
     * token carried arguments.
     */
    private static final Map<HintToken, Enum> TOKENS;
    static {
        Map<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
        tokens.put(RDF_STATS_TOKEN, Type.DEFAULT);
        tokens.put(RDF_STATS_ARG_TOKEN, Type.ARGS);
        tokens.put(ALL_STATS_TOKEN, Type.DEFAULT);
        tokens.put(ALL_STATS_ARG_TOKEN, Type.ARGS);
        TOKENS = Collections.unmodifiableMap(tokens);
    }

    /**
     * Wraps the given regex as group 1 between optional whitespace and both anchors. For example,
     * "AUTO" becomes ^\s*(AUTO)\s*$, which matches " auto " because matching ignores case.
     */
    private static Pattern compilePattern(String pattern) {
        String regex =
                new StringBuilder().append("^\\s*(").append(pattern).
                append(")\\s*$").
                toString();
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Created eagerly during class initialization, so getInstance always returns the same object
     * and needs no locking.
     */
    private static final SimpleStatsHintProvider instance;
    static {
        instance = new SimpleStatsHintProvider();
    }

    private final SelectivityEstimator estimator;
    private final SelectivityOptimizer optimizer;

    /**
     * Filter-aware estimation is layered over the shared simple estimator, and the optimizer ranks
     * joins with that combined estimator.
     */
    private SimpleStatsHintProvider() {
        this.estimator =
                new SimpleFilterEstimator(SimpleSelectivityEstimator.
                                          getInstance());
        this.optimizer = new SimpleSelectivityOptimizer(estimator);
    }

    public static SimpleStatsHintProvider getInstance() {
        return instance;
    }

    @Override
    protected Map<HintToken, Enum> getParsableTokens() {
        return TOKENS;
    }

    /**
     * Order matters. The table count is parsed before the empty-BGP check, and the plan must exist
     * before either hint is built. LEADING is always attempted before USE_HASH, and both need a
     * non-null plan.
     */
    @Override
    protected void parseToken(HintContext context, HintToken token,
                              Enum tokenType) throws ParseException {
        SPARQLBGP bgp = context.getSPARQLBGP();
        SQLGenContext sqlContext = context.getSQLGenContext();
        HintBuilder hintBuilder = context.getHintBuilder();

        // Maps the generic enum back to Type by name. Type.valueOf throws IllegalArgumentException
        // for a name other than DEFAULT or ARGS.
        Type type = Type.valueOf(tokenType.name());
        int tableCount;
        try {
            switch (type) {
            case ARGS:
                tableCount = processArgs(token.getChildren(), bgp);
                break;
            case DEFAULT:
            default:
                // A token without arguments behaves like AUTO: an empty list makes processArgs
                // return 0, which later triggers estimateTableCount.
                tableCount = processArgs(new LinkedList<HintToken>(), bgp);
                break;
            }
        } catch (Exception ex) {
            // Any failure while reading arguments, such as a non-positive or overflowing count,
            // abandons the hint. The only output is the message processArgs already printed.
            return;
        }

        if (bgp.getTriplesBlocks().isEmpty()) {
            //no triples to base a hint on
            return;
        }

        boolean loggingEnabled = loggingEnabled(token.getChildren());
        // The LOG flag is stored in the session context, not only locally, so other statistics
        // code in the same session sees it.
        HintEngine.getSessionContext().setLogStats(loggingEnabled);
        long startTime = 0;

        boolean hashLarge = hashLargeResultsEnabled(token.getChildren());

        switch (type) {
        case DEFAULT:
        case ARGS:
            try {
                if (loggingEnabled) {
                    startTime = System.currentTimeMillis();
                }
                // optimize may throw SQLException. The catch below turns it into a warning, and no
                // hint is added for this token.
                SelectivityOptimizer.Plan plan =
                        optimizer.optimize(sqlContext, bgp);
                if (loggingEnabled) {
                    logDuration("Optimized BGP", startTime);
                }

                // With a null plan there is nothing to order, so neither LEADING nor USE_HASH is
                // produced.
                if (plan != null) {
                    if (loggingEnabled) {
                        startTime = System.currentTimeMillis();
                    }
                    Hint.SQLHint hint =
                            generateLeadingHint(bgp, sqlContext, plan,
                                                tableCount);
                    if (loggingEnabled) {
                        logDuration("Generated LEADING hint", startTime);
                    }

                    if (loggingEnabled) {
                        System.out.
                                printf("[%5s] %7s: %s\n", "stats", "debug",
                                       hint == null ?
                                       "no LEADING hint generated" :
                                       "hint generated: " + hint);
                    }
                    if (hint != null) {
                        hintBuilder.addSQLHint(hint);
                    }

                    if (hashLarge) {
                        // The threshold comes from the HASH_LARGE argument, or 100000 when that
                        // argument is absent or invalid.
                        long threshold =
                                getHashLargeThreshold(token.getChildren());
                        if (loggingEnabled) {
                            startTime = System.currentTimeMillis();
                        }
                        hint =
 generateUseHashHint(bgp, sqlContext, plan, threshold);
                        if (loggingEnabled) {
                            logDuration("Generated USE_HASH hint", startTime);
                        }

                        if (loggingEnabled) {
                            System.out.
                                    printf("[%5s] %7s: %s\n", "stats",
                                           "debug",
                                           hint == null ?
                                           "no USE_HASH hint generated" :
                                           "hint generated: " + hint);
                        }
                        if (hint != null) {
                            hintBuilder.addSQLHint(hint);
                        }
                    }
                }
            } catch (SQLException ex) {
                System.err.
                        printf("[%5s] %7s: %s\n", "stats", "warning",
                               String.format(
                               "unable to generate hint based on statistics: %s",
                               ex.getMessage()));
            }
            break;

        default:
            System.err.
                    printf("[%5s] %7s: %s\n", "stats", "warning",
                           String.
                   format(
                           "unrecognized hint token type '%s' found for token '%s'. Skipping hint.",
                           tokenType, token.getValue()));
            break;
        }
    }

    /**
     * Compares top-level argument tokens with equalsIgnoreCase. Unlike the regex patterns, this
     * does not trim whitespace, so " LOG " does not enable logging here.
     */
    private boolean hintEnabled(List<HintToken> tokens, String targetHint) {
        for (HintToken token : tokens) {
            if (token.getValue().equalsIgnoreCase(targetHint)) {
                return true;
            }
        }
        return false;
    }

    private boolean loggingEnabled(List<HintToken> tokens) {
        return hintEnabled(tokens, LOG_HINT);
    }

    private boolean hashLargeResultsEnabled(List<HintToken> tokens) {
        return hintEnabled(tokens, HASH_LARGE_HINT);
    }

    /**
     * Only the first HASH_LARGE token is examined, because of the break. For example,
     * HASH_LARGE(5000) yields 5000. A non-numeric child or more than one child prints an error and
     * falls back to 100000. No children falls back silently.
     */
    private long getHashLargeThreshold(List<HintToken> tokens) {
        for (HintToken token : tokens) {
            if (token.getValue().equalsIgnoreCase(HASH_LARGE_HINT)) {
                if (token.getChildren().size() == 1) {
                    HintToken arg = token.getChildren().get(0);
                    try {
                        return Long.parseLong(arg.getValue());
                    } catch (NumberFormatException ex) {
                        System.err.printf(
                                "[%5s] %7s: %s\n",
                                "stats", "error",
                                String.format(
                                "invalid value found for %s, using default instead",
                                HASH_LARGE_HINT));
                    }
                } else if (token.getChildren().size() > 1) {
                    System.err.
                            printf("[%5s] %7s: %s\n", "stats", "error",
                                   String.
                   format(
                           "invalid number of arguments passed to %s, using default instead",
                           HASH_LARGE_HINT));
                }
                break;
            }
        }
        return HASH_LARGE_THRESHOLD;
    }

    /**
     * Prints the elapsed time in seconds before the message. For example, 1234 ms for "Optimized
     * BGP" prints "  1.23 s | Optimized BGP".
     */
    private static void logDuration(String message, long startTime) {
        System.out.
                printf("[%5s] %7s: %s\n", "stats", "debug", String.format("%2$6.2f s | %1$s",
                                                                                      message, (double) (System.currentTimeMillis() -
                                                                                 startTime) /
                                                                                1000));
    }

    /**
     * A tableCount of 0 means AUTO and is replaced by the filter-based estimate. The plan must
     * contain one fewer join than the BGP has triples, so 4 triples need 3 joins; otherwise
     * IllegalArgumentException is thrown. The visitor then takes the first tableCount triples in
     * plan order.
     */
    private Hint.SQLHint generateLeadingHint(SPARQLBGP bgp,
                                             SQLGenContext context,
                                             SelectivityOptimizer.Plan plan,
                                             int tableCount) {
        if (tableCount == 0) {
            tableCount = estimateTableCount(bgp, plan);
        }

        if (bgp.getTriplesBlocks().size() != plan.getNumJoins() + 1) {
            throw new IllegalArgumentException(
                    "original and optimized BGPs must have same number of triples, found " +
                    (plan.getNumJoins() + 1) + ", expected " +
                    bgp.getTriplesBlocks().size());
        }
        SQLHintVisitor v = new SQLHintVisitor(bgp, context, tableCount);
        plan.getExecutionRoot().accept(v);
        Hint.SQLHint hint = v.getHint();
        return hint;
    }

    /**
     * Uses the same triple-count check as generateLeadingHint. The visitor yields a USE_HASH hint
     * only if the first planned triple meets the threshold; otherwise it returns null.
     */
    private Hint.SQLHint generateUseHashHint(SPARQLBGP bgp,
                                             SQLGenContext context,
                                             SelectivityOptimizer.Plan plan,
                                             long threshold) {
        if (bgp.getTriplesBlocks().size() != plan.getNumJoins() + 1) {
            throw new IllegalArgumentException(
                    "original and optimized BGPs must have same number of triples, found " +
                    (plan.getNumJoins() + 1) + ", expected " +
                    bgp.getTriplesBlocks().size());
        }
        HashLargeResultsVisitor hlrv =
 new HashLargeResultsVisitor(bgp, context, threshold);
        plan.getExecutionRoot().accept(hlrv);
        Hint.SQLHint hint = hlrv.getHint();
        return hint;
    }

    /**
     * Counts triples in plan order up to and including the first one that uses a variable
     * referenced by any filter. For example, with plan order A, B(?x), C and FILTER(?x > 3), the
     * count is 2. With no filters, every triple is counted.
     */
    private static int estimateTableCount(SPARQLBGP bgp,
                                          SelectivityOptimizer.Plan plan) {
        List<Filter> filters = bgp.getFilters();
        /* Collect all variables used in filter expressions. */
        Set<String> filterVars = new HashSet<String>();
        for (Filter filter : filters) {
            filterVars.addAll(filter.getVars());
        }
        TableCountVisitor v = new TableCountVisitor(filterVars);
        plan.getExecutionRoot().accept(v);
        int tableCount = v.getTableCount();
        return tableCount;
    }

    /**
     * The first argument that is not an optional flag and matches a known form decides the count.
     * FIRST_ONLY gives 1, AUTO gives 0, and * gives the number of triples. Digits give that
     * number, capped at the triple count: "7" with 4 triples gives 4. Unrecognized arguments are
     * skipped. If none decides, the result is 0, meaning automatic.
     */
    private static int processArgs(List<HintToken> tokens, SPARQLBGP bgp) {
        for (HintToken token : tokens) {
            String arg = token.getValue();

            if (OPTIONALS_PATTERN.matcher(arg).matches()) {
                continue;
            }

            if (FIRST_ONLY_PATTERN.matcher(arg).matches()) {
                return 1;
            } else if (AUTOMATIC_PATTERN.matcher(arg).matches()) {
                return 0;
            } else if (FULL_PATTERN.matcher(arg).matches()) {
                return bgp.getTriplesBlocks().size();
            }
            Matcher m = EXACT_PATTERN.matcher(arg);
            if (m.matches()) {
                String number = m.group(1);
                int tables;
                try {
                    // The regex allows any length of digits, so a value beyond the int range, such
                    // as "99999999999", fails here and is reported like zero.
                    tables = Integer.parseInt(number);
                } catch (NumberFormatException ex) {
                    tables = -1; /* parse failure */
                }
                if (tables <= 0) {
                    System.err.
                            printf("[%5s] %7s: %s\n", "stats", "error",
                                   new StringBuilder().
                                           append("Invalid table count, ").
                                           append(number).
                                           append(", for ").
                                           append(USE_STATS_HINT).
                                           append(".  Table count must be a positive integer.").
                                           toString());
                    throw new IllegalArgumentException(
                            new StringBuilder().
                            append(USE_STATS_HINT).
                                    append(" argument '").append(number).
                                    append("' is out of range.  Must be positive.").
                                    toString());
                } else if (tables > bgp.getTriplesBlocks().size()) {
                    tables = bgp.getTriplesBlocks().size();
                }
                return tables;
            }
        }
        return 0;
    }

    /**
     * Rebuilds a BasicGraphPattern from the BGP's triples so that each triple's index in its list
     * is its SQL alias. Each candidate takes the first equal triple not yet used, so duplicates
     * get distinct aliases. For example, candidates [B, A] against list [A, B, C] give t1, t0.
     */
    private static List<Hint.SQLHint.Arg> toTripleAliases(SPARQLBGP bgp,
                                                          SQLGenContext context,
                                                          List<TriplesBlock> candidates) {
        BasicGraphPattern gp = new BasicGraphPattern();
        List<SPARQLTriplesBlock> bgpCopy = bgp.getTriplesBlocks();
        gp.addAll(bgpCopy, context);
        List<TriplesBlock> triplesList = gp.getTriplesList();
        // Indexes already assigned. Without them, two equal candidate triples would both receive
        // the alias of the first match.
        List<Integer> alreadyUsed = new LinkedList<Integer>();
        List<Hint.SQLHint.Arg> hintArgs =
            new LinkedList<Hint.SQLHint.Arg>();
        for (TriplesBlock t0 : candidates) {
            boolean match = false;
            int triplesIndex = 0;
            for (TriplesBlock t1 : triplesList) {
                if (alreadyUsed.contains(triplesIndex)) {
                    triplesIndex++;
                    continue;
                } else if (t1.equals(t0)) {
                    match = true;
                    alreadyUsed.add(triplesIndex);
                    break;
                }
                triplesIndex++;
            }
            if (match) {
                hintArgs.
                        add(Hint.SQLHint.Arg.createStaticArgument(String.format("t%d",
                                                                                triplesIndex)));
            } else {
                System.err.
                        printf("[%5s] %7s: %s\n", "stats", "error",
                               "unable to find alias for triple: " + t0);
                System.err.
                        printf("[%5s] %7s: %s\n", "stats", "error",
                               "skipping remaining table aliases to avoid bad hint");
                // Stops at the first unmatched candidate and keeps the aliases gathered so far.
                // This preserves the prefix order the hint depends on.
                break;
            }
        }
        return hintArgs;
    }

    /**
     * Walks the plan left subtree first, then right. Only the first Data operation reached is
     * considered, and its triple is kept if its estimated matching count reaches the threshold.
     * getHint turns the kept triples into a USE_HASH hint, or returns null when none qualify or no
     * alias is found.
     */
    public static class HashLargeResultsVisitor
            implements SelectivityOptimizer.OpVisitor {

        private static final String USE_HASH = "USE_HASH";
        private static final int MAX_TABLES = 1;

        private final long threshold;
        private final List<TriplesBlock> largeResultTriples;
        private final SPARQLBGP original;
        private final SQLGenContext context;
        private int seenCount;

        public HashLargeResultsVisitor(SPARQLBGP original,
                                       SQLGenContext context,
                                       long threshold) {
            this.threshold = threshold;
            this.original = original;
            this.context = context;
            seenCount = 0;
            largeResultTriples = new LinkedList<TriplesBlock>();
        }

        public Hint.SQLHint getHint() {
            List<Hint.SQLHint.Arg> args =
                toTripleAliases(original, context,
                                largeResultTriples);
            if (args.isEmpty()) {
                return null; /* don't propagate invalid hint... */
            }
            return Hint.SQLHint.createMultiArgHint(USE_HASH, args);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data op) {
            // seenCount grows for every Data operation, whether or not it qualifies. With
            // MAX_TABLES at 1, only the first triple in traversal order can ever be added.
            if (seenCount < MAX_TABLES && op.getNumMatching() >= threshold) {
                largeResultTriples.add(op.getTriple());
            }
            seenCount++;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access op) {
            op.getData().accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();
            left.accept(this);
            right.accept(this);
        }
    }

    /**
     * Collects, in left-then-right traversal order, the first tableCount triples of the plan under
     * the LEADING key. The constructor rejects counts outside 1 to the number of BGP triples.
     * getHint returns null when no aliases resolve.
     */
    private static class SQLHintVisitor
            implements SelectivityOptimizer.OpVisitor {

        private static final String LEADING = "LEADING";
        private Map<String, List<TriplesBlock>> hints;
        private Set<Integer> visited;
        private SPARQLBGP original;
        private SQLGenContext context;
        private int tableCount;

        public SQLHintVisitor(SPARQLBGP original, SQLGenContext context,
                              int tableCount) {
            this.tableCount = tableCount;

            this.hints = new HashMap<String, List<TriplesBlock>>();
            this.visited = new HashSet<Integer>();
            this.original = original;
            this.context = context;

            if (tableCount <= 0 || tableCount > this.original.
                getTriplesBlocks().size()) {
                throw new IllegalArgumentException(
                        "table count, " + tableCount + ", is out of range");
            }

            hints.put(LEADING, new LinkedList<TriplesBlock>());
        }

        public Hint.SQLHint getHint() {
            List<Hint.SQLHint.Arg> args =
                toTripleAliases(original, context, hints.get(LEADING));
            if (args.isEmpty()) {
                return null; /* don't propagate invalid hint... */
            }
            return Hint.SQLHint.createMultiArgHint(LEADING, args);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data op) {
            // tableCount serves as a countdown. Once it reaches zero, later triples in the
            // traversal are ignored, so the hint holds exactly the requested prefix.
            if (tableCount == 0) {
                return;
            }
            hints.get(LEADING).add(op.getTriple());
            tableCount--;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access op) {
            op.getData().accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();
            left.accept(this);
            right.accept(this);
        }
    }

    /**
     * Counts Data operations in traversal order until one mentions a filter variable in subject,
     * predicate or object. After that, limitReached makes every later visit a no-op.
     */
    private static class TableCountVisitor
            implements SelectivityOptimizer.OpVisitor {
        private int tableCount;
        private boolean limitReached;
        private Set<String> filterVars;

        public TableCountVisitor(Set<String> filterVars) {
            this.filterVars = filterVars;
            tableCount = 0;
            limitReached = false;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data op) {
            if (limitReached) {
                return;
            }
            TriplesBlock triple = op.getTriple();
            TriplesBlock.Element[] elements =
            {triple.getSubject(), triple.getPredicate(),
             triple.getObject()};
            // The count is incremented before the filter check, so the triple that first uses a
            // filter variable is itself included in the count.
            tableCount++;
            for (TriplesBlock.Element e : elements) {
                if (e.isVariable() &&
                    filterVars.contains(e.getName())) {
                    /* variable used in filter expression; stop counting tables. */
                    limitReached = true;
                    return;
                }
            }
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access op) {
            op.getData().accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();
            left.accept(this);
            right.accept(this);
        }

        public int getTableCount() {
            return tableCount;
        }
    }

}
