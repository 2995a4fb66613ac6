package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the providers a HintEngine consults. A provider names the user hint tokens it
 * understands (getParsableTokens) and turns each such token of a user hint into SQL hints, BGP
 * join hints or query options (parseToken). Tokens are matched on their name (ignoring case),
 * their form and the token they are an argument of, never on their own arguments.
 */
public abstract class HintProvider {

    /**
     * The tokens this provider understands, each with the type parseToken receives for it.
     */
    protected abstract Map<HintToken, Enum> getParsableTokens();

    /**
     * Adds to the context's hint builder what the given token asks for.
     */
    protected abstract void parseToken(HintContext context, HintToken token,
                                       Enum type) throws ParseException;

    /**
     * Generates the hint of this provider for a BGP from the tokens of a user hint.
     *
     * @param bgp the BGP to generate hints for
     * @param context the SQL generation context of the BGP
     * @param tokens the tokens of the user hint (top level, arguments below them)
     * @return the hint; empty when no token is understood
     */
    public Hint generateHint(SPARQLBGP bgp, SQLGenContext context,
                             List<HintToken> tokens) throws ParseException {
        HintContext hc = new HintContext(bgp, context, new HintBuilder(), tokens);
        Map<HintToken, Enum> parsable = getParsableTokens();
        // Tokens are handed to parseToken once per occurrence, in hint order, with each token's
        // arguments right after it. A repeated token is parsed again. An empty token list yields a
        // hint with nothing added.
        for (HintToken token : flatten(tokens)) {
            // A nested token is found here only when its parent chain matches the key's.
            Enum type = parsable.get(token);
            if (type != null) {
                parseToken(hc, token, type);
            }
        }
        return hc.getHintBuilder().toHint();
    }

    /**
     * The tokens of the user hint (at any level) that this provider understands, in hint order.
     */
    public List<HintToken> getParsableTokens(List<HintToken> tokens) {
        List<HintToken> result = new LinkedList<HintToken>();
        Map<HintToken, Enum> parsable = getParsableTokens();
        for (HintToken token : flatten(tokens)) {
            if (parsable.containsKey(token)) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * The top level tokens of the user hint that this provider leaves alone: neither the token
     * nor any of its arguments is understood.
     */
    public List<HintToken> getIgnoredTokens(List<HintToken> tokens) {
        List<HintToken> result = new LinkedList<HintToken>();
        for (HintToken token : tokens) {
            // A top-level token counts as understood when it or any argument below it is parsable.
            // Such a token is left out even if this provider reads only one of its arguments.
            if (getParsableTokens(Collections.singletonList(token)).isEmpty()) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Lists the members of a set of tokens in the order they take in a user hint.
     *
     * @param set the tokens to order
     * @param order the tokens of the user hint
     * @param topLevelOnly <code>true</code> to look at the top level tokens of
     *            <code>order</code> only, <code>false</code> to look at their arguments too
     * @return the members of <code>set</code> found in <code>order</code>, in that order
     */
    static List<HintToken> setToOrderedList(Set<HintToken> set,
                                            List<HintToken> order,
                                            boolean topLevelOnly) {
        List<HintToken> result = new ArrayList<HintToken>();
        List<HintToken> walk = topLevelOnly ? order : flatten(order);
        Set<HintToken> seen = new HashSet<HintToken>();
        for (HintToken token : walk) {
            // Tokens are compared on name, form and parent only, so equal tokens that occur twice
            // are listed once, at their first place. Members of set that are absent from the walk
            // are dropped.
            if (set.contains(token) && seen.add(token)) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Tells whether a token of the user hint (at any level) compares equal (0) to
     * <code>target</code> under the given comparator.
     */
    static boolean searchTree(HintToken target, List<HintToken> tokens,
                              Comparator<HintToken> cmp) {
        for (HintToken token : flatten(tokens)) {
            // The target is always the first comparator argument. Search stops at the first match.
            if (cmp.compare(target, token) == 0) {
                return true;
            }
        }
        return false;
    }

    /* the tokens and, after each, its arguments, depth first */
    private static List<HintToken> flatten(List<HintToken> tokens) {
        // Pre-order: LEADING(t0 t1) gives LEADING, t0, t1. Recursion depth equals the nesting
        // depth of the hint.
        List<HintToken> result = new ArrayList<HintToken>();
        for (HintToken token : tokens) {
            result.add(token);
            result.addAll(flatten(token.getChildren()));
        }
        return result;
    }

    /**
     * A token of a user hint: a name with its form and arguments, e.g. <code>USE_NL</code>
     * (NO_ARG), <code>LEADING(t0 t1)</code> (PARENS), <code>NAME=value</code> (EQUALS) or
     * <code>NAME={ ... }</code> (EQUALS_BRACKETS). A token created with a parent is added to the
     * parent's arguments.
     */
    public static class HintToken {

        public static enum Type {
            NO_ARG, PARENS, EQUALS, EQUALS_BRACKETS
        }

        private final String value;
        private final Type type;
        private final HintToken parent;
        private final List<HintToken> children = new ArrayList<HintToken>();

        private HintToken(HintToken parent, String value, Type type) {
            if (value == null) {
                throw new IllegalArgumentException("hint token name must be non-null");
            }
            this.parent = parent;
            this.value = value;
            this.type = type;
            // The token joins its parent's arguments when it is created, so arguments keep their
            // creation order.
            if (parent != null) {
                parent.children.add(this);
            }
        }

        public static HintToken createToken(String name) {
            // Without an explicit form, a token is PARENS.
            return new HintToken(null, name, Type.PARENS);
        }

        public static HintToken createToken(HintToken parent, String name) {
            return new HintToken(parent, name, Type.PARENS);
        }

        public static HintToken createNoArgToken(String name) {
            return new HintToken(null, name, Type.NO_ARG);
        }

        public static HintToken createNoArgToken(HintToken parent, String name) {
            return new HintToken(parent, name, Type.NO_ARG);
        }

        public static HintToken createEqualsToken(HintToken parent, String name) {
            return new HintToken(parent, name, Type.EQUALS);
        }

        public static HintToken createBracketsToken(HintToken parent, String name) {
            return new HintToken(parent, name, Type.EQUALS_BRACKETS);
        }

        public String getValue() {
            return value;
        }

        public Type getType() {
            return type;
        }

        public List<HintToken> getChildren() {
            // This is a read-only view, so arguments created later still show through it.
            return Collections.unmodifiableList(children);
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof HintToken)) {
                return false;
            }
            HintToken that = (HintToken) o;
            // Children are left out so that a parsable key matches a token however its arguments
            // read. The parent chain is compared, so a nested token matches only a key built under
            // an equal parent.
            return value.equalsIgnoreCase(that.value) && type == that.type &&
                (parent == null ? that.parent == null : parent.equals(that.parent));
        }

        public int hashCode() {
            // Upper-casing the name keeps equal tokens that differ only in case in the same
            // bucket, as equals requires. The parent hash is folded in to match the parent check
            // in equals.
            int h = value.toUpperCase().hashCode() * 31 + type.hashCode();
            return (parent == null) ? h : h * 31 + parent.hashCode();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(value);
            // NO_ARG prints the bare name. The other forms print their arguments after the name,
            // separated by single spaces.
            switch (type) {
                case PARENS:
                    sb.append('(');
                    appendChildren(sb);
                    sb.append(')');
                    break;
                case EQUALS:
                    sb.append('=');
                    appendChildren(sb);
                    break;
                case EQUALS_BRACKETS:
                    sb.append("={");
                    appendChildren(sb);
                    sb.append('}');
                    break;
                default:
                    break;
            }
            return sb.toString();
        }

        private void appendChildren(StringBuilder sb) {
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(children.get(i));
            }
        }
    }

    /**
     * What a provider works on while parsing the tokens of one user hint: the BGP, its SQL
     * generation context, the token tree and the builder collecting the result.
     */
    public static class HintContext {
        private final SPARQLBGP bgp;
        private final SQLGenContext sqlGenContext;
        private final HintBuilder hintBuilder;
        private final List<HintToken> tokenTree;

        public HintContext(SPARQLBGP bgp, SQLGenContext sqlGenContext,
                           HintBuilder hintBuilder, List<HintToken> tokenTree) {
            this.bgp = bgp;
            this.sqlGenContext = sqlGenContext;
            this.hintBuilder = hintBuilder;
            this.tokenTree = tokenTree;
        }

        public SPARQLBGP getSPARQLBGP() {
            return bgp;
        }

        public SQLGenContext getSQLGenContext() {
            return sqlGenContext;
        }

        public HintBuilder getHintBuilder() {
            return hintBuilder;
        }

        public List<HintToken> getTokenTree() {
            return tokenTree;
        }
    }

    /**
     * Collects SQL hints, BGP join hints and query options into a Hint.
     */
    public static class HintBuilder {
        private final List<Hint.SQLHint> sqlHints = new LinkedList<Hint.SQLHint>();
        private final List<Hint.JoinHint> joinHints = new LinkedList<Hint.JoinHint>();
        private final List<Hint.QueryOption> queryOptions = new LinkedList<Hint.QueryOption>();

        public HintBuilder() {
        }

        public HintBuilder addSQLHint(Hint.SQLHint hint) {
            sqlHints.add(hint);
            return this;
        }

        public HintBuilder addBGPJoinHint(Hint.JoinHint hint) {
            joinHints.add(hint);
            return this;
        }

        public HintBuilder addQueryOption(Hint.QueryOption option) {
            queryOptions.add(option);
            return this;
        }

        /**
         * The hint is built from this builder's lists as collected so far.
         */
        public Hint toHint() {
            return new Hint(sqlHints, joinHints, queryOptions);
        }
    }
}
