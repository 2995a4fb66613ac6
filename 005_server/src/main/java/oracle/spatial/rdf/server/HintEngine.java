package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.jdbc.OracleDriver;
import oracle.spatial.rdf.server.Hint.SQLHint;
import oracle.spatial.rdf.server.Hint.SQLHint.Arg;
import oracle.spatial.rdf.server.HintProvider.HintToken;

/**
 * A user-friendly interface for defining Hints in queries which is used both
 * internally and externally by the SPARQL query to SQL rewriter. Hint providers
 * are used for dynamically generating hints based on the structure of the query
 * and some of the metadata of the underlying database.<br>
 * <p>
 * Multiple providers will be queried based on the order of the providers when
 * constructed.
 * 
 */
public class HintEngine
{


    /**
     * Standard format string for parsing errors within user hints.
     */
    private static final String PARSE_ERR_FORMAT =
            "Illegal character '%1$c' found in column %2$d, %3$s";

    /**
     * Leading hint name.
     */
    private static final String LEADING_HINT = "LEADING";
    /**
     * Ordered hint name.
     */
    private static final String ORDERED_HINT = "ORDERED";

    /**
     * The default hint engine that was constructed with all default providers
     * and using the default database session context.
     */
    private static final HintEngine DEFAULT_INSTANCE =
            new HintEngine(SimpleStatsHintProvider.getInstance(),
                           BGPJoinHintProvider.getInstance(),
                           QueryOptionHintProvider.getInstance(),
                           GeneralSQLHintProvider.getInstance());

    /**
     * The current session context of the hint engine's underlying database
     * access.
     */
    private static SessionContext sessionContext = new SessionContext();

    static {
        Connection toBeSet;
        try {
            // Runs inside the database server, where the driver's default connection is the
            // current session. Outside a server session this throws, and the context keeps a null
            // connection instead of failing class loading.
            toBeSet = new OracleDriver().defaultConnection();
        } catch(SQLException e) {
            toBeSet = null;
        }
        // Static initializers run in textual order, so DEFAULT_INSTANCE is already built when this
        // block runs. The connection is attached to the shared context afterwards, not passed to
        // the providers at construction.
        sessionContext.setConnection(toBeSet);
    }

    /**
     * The array of providers that this hint engine will consult when attempting
     * to generate a complete set of hints.
     */
    private HintProvider[] providers;

    /**
     * Convenience constructor for initializing a HintEngine with the given set
     * of providers.
     * 
     * @param providers the providers to use, in the order they should be
     *            queried
     */
    public HintEngine(HintProvider... providers) {
        // The array is kept as given and its order is the query order. A later provider's hint is
        // merged onto the result of the earlier ones.
        this.providers = providers;
    }

    /**
     * Gets the default hint engine that includes all of the default providers
     * in their given order, as defined in this class.
     * 
     * @return a default hint engine instance
     */
    public static HintEngine getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Gets the current database session context to use for hint resolution of
     * this hint engine. The database session context is used for database
     * connection information for the database session that statistics will be
     * queried from for generating hints.
     * 
     * @return the database session context currently in use by this hint engine
     */
    public static SessionContext getSessionContext() {
        // The session context is static, so every HintEngine instance, including the default one,
        // shares it.
        return sessionContext;
    }

    /**
     * Set the given session context as the database session context for use by
     * this hint engine.
     * 
     * @param sctx the session context to set
     * @throws IllegalArgumentException if <code>sctx</code> is null
     * @see #getSessionContext()
     */
    static void setSessionContext(SessionContext sctx) {
        // Rejects null so that readers of getSessionContext() never see a missing context. A
        // context whose connection is null is still accepted.
        if(sctx == null) {
            throw new IllegalArgumentException("Session context can not be null");
        }
        sessionContext = sctx;
    }

    /**
     * Uses the providers in the order they were given when this hint engine was
     * constructed to generate a complete list of hints for the given SPARQL BGP
     * object, SQL generation context, and user hint string.
     * 
     * @param bgp the BGP to generate hints for
     * @param context the SQL generation context that represents a part of the
     *            generated SQL
     * @param userHint the user hint(s) in user-friendly format
     * @param ignoreUnparsable if <code>true</code>, then unrecognized hints will
     *            be ignored, otherwise, an exception will be thrown when they
     *            are found
     * @return a complete list of hints including any provided from the given
     *         user hint
     * @throws ParseException if unrecognized tokens are provided and
     *             <code>ignoreUnparsable</code> is not checked. Also, if
     *             conflicting hints are found this exception will be thrown.
     */
    public Hint generateHint(SPARQLBGP bgp, SQLGenContext context,
                             String userHint, boolean ignoreUnparsable)
            throws ParseException {
        //start from an empty hint
        Hint resultHint = Hint.EMPTY_HINT;

        // With no user hint, no provider is consulted and the empty hint is returned. This means
        // generated statistics or BGP hints also depend on a non-null user hint, even an empty
        // string.
        if(userHint == null) {
            return resultHint;
        }
        // Tokenizing happens once, and every provider and both checks below see the same token
        // list.
        List<HintToken> tokenizedHints = parseText(userHint);

        //Use each of the providers in order and merge with the user hint
        for(HintProvider provider : providers) {
            // Merging in provider order lets later providers see and combine with what earlier
            // ones produced. Conflicts between them are caught only by checkForConflicts at the
            // end.
            resultHint = resultHint.merge(provider.generateHint(bgp, context,
                                                               tokenizedHints));
        }
        // This runs after all providers have merged, so it can see join-order hints that came from
        // any provider as well as from the user.
        resultHint = optimizeNoResults(resultHint, bgp, context);
        //Do warning checks for the tokenized user-hints
        List<HintToken> duplicateParsing =
                checkForMultipleProcessing(providers, tokenizedHints);
        // Duplicate handling only warns on stderr. The hint is still returned with whatever each
        // provider made of the token.
        for(HintToken tok : duplicateParsing) {
            System.err.printf(
                              "[%5s] %7s: %s\n",
                              "stats",
                              "warning",
                              String.format("user hint '%s' "
                                                    + "parsed more than once", tok));
        }
        //Depending on configuration, ignore tokens that were not parsed by 
        // providers
        if(!ignoreUnparsable) {
            // A token counts as unrecognized only when every provider ignores it. A token
            // understood by any one provider passes.
            List<HintToken> ignored = checkForIgnoredTokens(providers,
                                                            tokenizedHints);
            if(!ignored.isEmpty()) {
                // Only the first unrecognized token, in user-hint order, is reported.
                throw new ParseException(String.format(
                                                       "unrecognized user hint, '%s'",
                                                       ignored.get(0)));
            }
        }
        //Watch for any configured hints that are in conflict with each other
        checkForConflicts(resultHint);
        // Reached only when no two single-argument SQL hints share a name, because
        // checkForConflicts throws otherwise.
        return resultHint;
    }

    /**
     * Optimizes against query results which contain no rows. If a query
     * contains a triple which has constants in it which are not resolvable to
     * actual RDF term data in the DB, that triple pattern is likely to produce
     * 0 rows. If such a triple is the first one to be joined, all join-order
     * hints are dropped and the no merge and no hash join hints are added.
     * 
     * @param hint the hint to modify
     * @param bgp the BGP which corresponds to the hint
     * @param context the SQL generation context
     * @return the hint <code>hint</code> potentially modified
     */
    private static Hint optimizeNoResults(Hint hint, SPARQLBGP bgp,
                                          SQLGenContext context) {
        BasicGraphPattern checkBGP = new BasicGraphPattern();
        // The triples are copied into a fresh pattern using the context, so the indexes below
        // follow getTriplesList() order. They match the 'tN' aliases read from LEADING hints.
        checkBGP.addAll(bgp.getTriplesBlocks(), context);
        //first check if any of the triple blocks likely to contain 0 rows
        //...gather all indexes into a sorted set
        Set<Integer> noRowTriples = new TreeSet<Integer>();//ordered
        int index = 0;
        for(TriplesBlock block : checkBGP.getTriplesList()) {
            // A subject, predicate or object that does not exist in the data marks the triple as
            // one likely to return no rows.
            if(!block.getSubject().exists() || !block.getPredicate().exists() ||
               !block.getObject().exists()) {
                noRowTriples.add(index);
            }
            index++;
        }
        if(noRowTriples.isEmpty()) {
            return hint;
        }
        //we have a triple (or triples) that are likely to contain 0 rows;
        // only act if one of them is first in the join order
        Set<SQLHint> copyOfHints = removeAllJoinOrderHints(hint.getSQLHints());
        // Join-order hints are stripped from the copy before the first triple is chosen from the
        // original set. The original hint is returned untouched whenever no action is taken.
        Hint.SQLHint orderHint = getJoinOrderHint(hint.getSQLHints());
        int firstTriple;
        //determine the first triple, if user has set it, use it
        if(orderHint != null) {
            // Returns -1 when the first argument cannot be read as a triple index. Because -1 is
            // never in noRowTriples, that case falls through to returning the hint unchanged.
            firstTriple = getFirstJoinTripleIndex(orderHint, checkBGP);
        } else {
            //get the first triple with no rows in it (since sorted, order)
            firstTriple = noRowTriples.iterator().next();
        }
        // Hints change only when the table joined first is one expected to be empty. If a
        // non-empty table leads, it could produce rows that the later joins must still scan.
        if(!noRowTriples.contains(firstTriple)) {
            //a table non-empty (as far as we know) will be accessed first, so
            // don't bother adding hints
            return hint;
        }
        Arg argument =
                Hint.SQLHint.Arg.createStaticArgument(String.format("t%d",
                                                                    firstTriple));
        //disable hash and merge joins
        copyOfHints.add(Hint.SQLHint.createNoArgHint("NO_USE_HASH"));
        // Disabling hash and merge joins keeps the join from fully reading the other inputs when
        // the leading input is empty.
        copyOfHints.add(Hint.SQLHint.createNoArgHint("NO_USE_MERGE"));
        hint =
                new Hint(copyOfHints, hint.getBGPJoinHints(),
                         hint.getQueryOptions());
        return hint;
    }

    /**
     * Gets the join order hint defined in the given set of hints or
     * <code>null</code> if no leading or ordered hint is found.
     * 
     * @param sqlHints the set of hints to get the join order hint from
     * @return the join order hint or <code>null</code>
     */
    private static Hint.SQLHint getJoinOrderHint(Set<Hint.SQLHint> sqlHints) {
        Set<Hint.SQLHint> found = new HashSet<Hint.SQLHint>();
        int count = 0;
        for(Hint.SQLHint hint : sqlHints) {
            String name = hint.getName();
            // ORDERED wins over any LEADING hint and is returned as soon as it is met, whatever
            // the set's iteration order.
            if(name.equalsIgnoreCase(ORDERED_HINT)) {
                return hint;
            } else if(name.equalsIgnoreCase(LEADING_HINT)) {
                found.add(hint);
            }
        }
        if(found.isEmpty()) {
            return null;
        }
        Iterator<Hint.SQLHint> iter = found.iterator();
        List<Arg> someArgs = iter.next().getArguments();
        //check that all the given leading hints have the same arguments
        while(iter.hasNext()) {
            // Several LEADING hints are accepted only if all have equal argument lists. One
            // mismatch means no single join order can be inferred.
            if(!someArgs.equals(iter.next().getArguments())) {
                return null;
            }
        }
        if(someArgs.isEmpty()) {
            // A LEADING hint with no arguments names no first triple, so it is treated as absent.
            return null;
        }
        //then return the first one (leading hints checked to be same in size)
        return found.iterator().next();
    }

    /**
     * Removes any hints that specify the join order from the given set of hints
     * and returns a set that contains all of the other items from
     * <code>sqlHints</code>.
     * 
     * @param sqlHints the set of hints to remove all join-order hints from
     * @return the just the set of hints which don't indicate join order
     */
    private static Set<Hint.SQLHint>
            removeAllJoinOrderHints(Set<Hint.SQLHint> sqlHints) {
        Set<Hint.SQLHint> result = new HashSet<Hint.SQLHint>();
        for(Hint.SQLHint hint : sqlHints) {
            String name = hint.getName();
            if(!name.equalsIgnoreCase(LEADING_HINT) &&
               !name.equalsIgnoreCase(ORDERED_HINT)) {
                result.add(hint);
            }
        }
        return result;
    }

    /**
     * Gets the index of the first triple to be joined as defined by the given
     * "leading" SQLHint. The index returned corresponds to 'tX' where X is the
     * index returned.
     */
    private static int
            getFirstJoinTripleIndex(Hint.SQLHint leadingHint,
                                    BasicGraphPattern bgp) {
        // ORDERED joins in FROM order, so the first triple is index 0.
        if(leadingHint.getName().equalsIgnoreCase(ORDERED_HINT)) {
            return 0;
        }
        // Only the first argument matters, since it names the table joined first.
        Arg firstTripleArg = leadingHint.getArguments().iterator().next();
        if(firstTripleArg.isVariable()) {
            // A variable argument is filled in later, so no fixed triple index can be read from
            // it.
            return -1;//in that case, certainly the argument is not bound
        }
        // Only aliases of the form t or T followed by digits are understood. For example, "t12"
        // yields 12, while "t1a" or "x3" give -1.
        if(!firstTripleArg.getValue().matches("[tT]\\d+")) {
            System.err.printf("[%5s] %7s: %s\n", "hint", "info", new StringBuilder(
                                                                                           "Unable to understand leading hint argument: ").append(firstTripleArg.getValue()).append(". Only an issue if trying ").append("to control join order of SPARQL triples").toString());
            return -1;
        }
        try {
            // Drops the leading letter. A digit run too long for an int fails here and also gives
            // -1.
            return Integer.parseInt(firstTripleArg.getValue().substring(1));
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Checks for any hint tokens that could have been parsed by more than one
     * of the given hint providers.
     * 
     * @param providers the list of providers to test, in order
     * @param tokens the list of tokens parsed from a user hint
     * @return a list of tokens that are parsed by more than one hint provider
     *         in the given provider list
     */
    private static List<HintToken> checkForMultipleProcessing(HintProvider[] providers,
                                                              List<HintToken> tokens) {
        Set<HintToken> offenders = new HashSet<HintToken>();
        Set<HintToken> parsed = new HashSet<HintToken>();
        List<HintToken> nextParsed =
                (providers.length < 2) ? new LinkedList<HintToken>() : null;
        HintProvider[] providerArray = providers;
        int length = providerArray.length;
        for(int i = 0; i < length; i++) {
            // A token returned by two providers is recorded on its second sighting. It is reported
            // once, since offenders is a set.
            for(HintToken parsedToken : providerArray[i].getParsableTokens(tokens)) {
                if(parsed.contains(parsedToken)) {
                    offenders.add(parsedToken);
                }
                parsed.add(parsedToken);
            }
        }
        // Results follow the order of the tokens in the user hint, not the set's order.
        return HintProvider.setToOrderedList(offenders, tokens, false);
    }

    /**
     * Checks for any hint tokens that could be ignored by all of the given hint
     * providers.
     * 
     * @param providers the list of providers to test, in order
     * @param tokens the list of tokens parsed from a user hint
     * @return a list of tokens that can be ignored by all of the given
     *         providers
     */
    private static List<HintToken> checkForIgnoredTokens(HintProvider[] providers,
                                                         List<HintToken> tokens) {
        Set<HintToken> ignored = new HashSet<HintToken>();
        for(int i = 0; i < providers.length; i++) {
            HintProvider provider = providers[i];
            List<HintToken> ignoredTokens = provider.getIgnoredTokens(tokens);
            //if first one, just put them all in
            if(i == 0) {
                // The first provider seeds the set and each later one narrows it by intersection.
                // With no providers the set stays empty, so nothing is reported.
                ignored.addAll(ignoredTokens);
            } else {
                //for rest, intersect to get all tokens that are ignored by all
                // providers
                ignored.retainAll(ignoredTokens);
            }
        }
        return HintProvider.setToOrderedList(ignored, tokens, false);
    }

    /**
     * Checks for any conflicting hints in the given hint and raises an
     * exception if one is found.
     * 
     * @param hint the hint to check
     * @throws ParseException if a conflicting hint is found in <code>hint</code>
     */
    private static void checkForConflicts(Hint hint) throws ParseException {
        // Each unordered pair is visited twice, but the first hit throws, so only one message is
        // produced.
        for(SQLHint hint1 : hint.getSQLHints()) {
            for(SQLHint hint2 : hint.getSQLHints()) {
                //don't check same objects that have same arguments
                if(hint1.equals(hint2)) {
                    continue;
                }
                //check for if two hints would obviously conflict
                //for now, assume that two hints with the same name conflict
                //when the hint has a single argument
                if(hint1.getArguments().size() == 1 &&
                   hint2.getArguments().size() == 1 &&
                   hint1.getName().equalsIgnoreCase(hint2.getName())) {
                    throw new ParseException(String.format("conflict detected "
                                                                   + "in hint, '%s' conflicts with '%s'",
                                                           hint1, hint2));
                }
            }
        }
    }

    /**
     * Gets a formatted error message for errors that happen at a particular
     * character and column index in a user hint string.
     * 
     * @param found the character that was found at the error
     * @param column the column index that the error occurred at
     * @param elaboration the actual error to display
     * @return the error message
     */
    private static String getParsingErrorMsg(char found, int column,
                                             String elaboration) {
        // The column is the iterator index, which is zero-based from the start of the string being
        // parsed. For nested arguments that string is only the text inside the delimiters.
        return String.format(PARSE_ERR_FORMAT, found, column, elaboration);
    }

    public static List<HintToken> parseText(String text) throws ParseException {
        // Top-level tokens have no parent.
        return parseText(null, text);
    }

    private static boolean isNameChar(char what) {
        // Anything other than whitespace and the delimiters ( ) = { } , is a name character. Dots,
        // hyphens, quotes and the like can therefore be part of a name or argument.
        if(Character.isLetterOrDigit(what) || what == '_') {
            return true;
        }
        if(Character.isWhitespace(what) || what == '(' || what == ')' ||
           what == '=' || what == '{' || what == '}' || what == ',') {
            return false;
        }
        return true;
    }

    private static List<HintToken> parseText(HintToken parentHintToken,
                                             String text)
            throws ParseException {
        if(text == null) {
            throw new IllegalArgumentException("'text' must be non-null");
        }
        List<HintToken> tokens = new LinkedList<HintToken>();
        // Nested arguments are parsed by recursing on a substring, so each level has its own
        // iterator and indexes.
        StringCharacterIterator chars = new StringCharacterIterator(text);
        char c;
        c = chars.first();
        //Scan for starting character
        while(c != StringCharacterIterator.DONE) {
            // Skips leading whitespace. The label lets the loop stop at the end of the text
            // without testing DONE against isWhitespace.
            curwhite:
            while(Character.isWhitespace(c)) {
                c = chars.next();
                if(c == StringCharacterIterator.DONE) {
                    break curwhite;
                }
            }
            // DONE is checked first because isNameChar would accept it as a name character.
            if(c != StringCharacterIterator.DONE && !isNameChar(c)) {
                throw new ParseException(getParsingErrorMsg(c, chars.getIndex(),
                                                            "expected a space "
                                                                    + "or valid hint name/argument character"));
            }
            StringBuilder nameBuilder = new StringBuilder();
            if(c == StringCharacterIterator.DONE) {
                break;
            }
            //building name
            while(isNameChar(c) && c != StringCharacterIterator.DONE) {
                nameBuilder.append(c);
                c = chars.next();
            }
            char whiteC = c;
            curwhite:
            while(Character.isWhitespace(c)) {
                whiteC = c;
                c = chars.next();
                if(c == StringCharacterIterator.DONE) {
                    break curwhite;
                }
            }
            //move index back 1 to keep index on next char
            if(Character.isWhitespace(whiteC) && c != '(' && c != '=') {
                c = chars.previous();
            }
            HintToken newToken = null;
            //now see what the next char is
            if(Character.isWhitespace(c) || c == ',' ||
               c == StringCharacterIterator.DONE) {
                // A name followed by whitespace, a comma or the end of text is an argument-less
                // token.
                newToken =
                        HintToken.createNoArgToken(parentHintToken,
                                                   nameBuilder.toString());
                //get next non-white space to determine if following list of
                // tokens or ending
                curwhite:
                while(Character.isWhitespace(c)) {
                    c = chars.next();
                    if(c == StringCharacterIterator.DONE) {
                        break curwhite;
                    }
                }
                // A single comma between tokens is consumed here. Remaining whitespace is skipped
                // by the outer loop.
                if(c == ',') {
                    //skip comma since we are done processing this token
                    c = chars.next();
                }
            } else if(c == '(') {
                newToken =
                        HintToken.createToken(parentHintToken,
                                              nameBuilder.toString());
            } else if(c == '=') {
                c = chars.next();
                while(Character.isWhitespace(c) &&
                      c != StringCharacterIterator.DONE) {
                    c = chars.next();
                }
                if(Character.isLetterOrDigit(c)) {
                    newToken =
                            HintToken.createEqualsToken(parentHintToken,
                                                        nameBuilder.toString());
                    // Steps back so that parseSingleArg's first next() lands on the value's first
                    // character.
                    chars.previous();
                }else if(c == '{') {
                    newToken =
                            HintToken.createBracketsToken(parentHintToken,
                                                          nameBuilder.toString());
                } else {
                    throw new ParseException(getParsingErrorMsg(c, chars.getIndex(),
                                                                "expected a "
                                                                        + "letter or '{'"));
                }
            } else {
                // Reached, for example, by a name ending at '{', '}' or ')'.
                throw new ParseException(getParsingErrorMsg(c, chars.getIndex(),
                                                            "expected a space, "
                                                                    + "'(', or '='"));
            }
            tokens.add(newToken);
            //now parse arguments to new token
            switch(newToken.getType()) {
                case NO_ARG:
                    break;
                case PARENS:
                    // The iterator sits on the opening delimiter here. The returned char is the
                    // one after the matching close delimiter, and the outer loop resumes from it.
                    c = parseDelimiterArg(chars, newToken, '(', ')');
                    break;
                case EQUALS:
                    c = parseSingleArg(chars, newToken);
                    break;
                case EQUALS_BRACKETS:
                    c = parseDelimiterArg(chars, newToken, '{', '}');
                    break;
                default:
                    throw new ParseException(getParsingErrorMsg(c,
                                                                chars.getIndex(),
                                                                "expected a space, '(', or '='"));
            }
        }
        return tokens;
    }

    private static char parseSingleArg(CharacterIterator chars,
                                       HintToken token)
            throws ParseException {
        char c = chars.next();
        // A value after '=' must start with a letter or digit. Later characters may be any name
        // characters.
        if(!Character.isLetterOrDigit(c)) {
            throw new ParseException(getParsingErrorMsg(c, chars.getIndex(),
                                                        "expected a letter"));
        }
        StringBuilder builder = new StringBuilder();
        while(isNameChar(c) && c != CharacterIterator.DONE) {
            builder.append(c);
            c = chars.next();
        }
        @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
        HintToken dummyToken =
                HintToken.createNoArgToken(token, builder.toString());
        return c;
    }

    private static char parseDelimiterArg(CharacterIterator chars,
                                          HintToken token,
                                          char oDelim,
                                          char cDelim)
            throws ParseException {
        StringBuilder builder = new StringBuilder();
        char c = chars.next();
        // Starts at depth 1 for the opening delimiter already passed. Nested pairs raise and lower
        // it, so "A(B(x) y)" collects "B(x) y".
        int count = 1;
        //first collect args so that they can be parsed
        while(c != CharacterIterator.DONE) {
            if(c == cDelim) {
                count--;
            }
            if(c == oDelim) {
                count++;
            }
            if(count < 0) {
                throw new ParseException(getParsingErrorMsg(c, chars.getIndex(),
                                                            "unmatched '" +
                                                            cDelim + "'"));
            }
            // The matching close delimiter is consumed but not added to the builder.
            if(count == 0) {
                c = chars.next();
                break;
            }
            builder.append(c);
            c = chars.next();
        }
        // Running out of text before depth returns to zero means an opening delimiter was never
        // closed.
        if(count != 0) {
            throw new ParseException("Unmatched '" + oDelim + "' for hint '" +
                                     token.getValue() + "'. Found: '" +
                                     builder.toString() + "'");
        }
        // The inner text is parsed with this token as parent, so nested tokens are attached
        // through their parent. The returned list is not kept.
        parseText(token, builder.toString());
        return c;
    }

    /**
     * A simple value object for defining the connection to use and other
     * configurations related to a database session.
     * 
     */
    public static final class SessionContext
    {
        /**
         * The connection to use when querying against the database.
         */
        private Connection connection = null;
        /**
         * Whether statistics logging is enabled.
         */
        private boolean logStats = false;

        public Connection getConnection() {
            return connection;
        }

        public void setConnection(Connection connection) {
            // There is no null check. A null connection, as set when no default connection is
            // available, is kept as is.
            this.connection = connection;
        }

        public boolean isLogStats() {
            return logStats;
        }

        public void setLogStats(boolean logStats) {
            this.logStats = logStats;
        }
    }

}
