/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library): the ONE table of rules that rewrites SQL which H2 (MODE=Oracle) cannot take
 * as the project writes it. The project's SQL stays as written; the stand-in driver passes every
 * statement through here. A rule is a small method on the statement's token list; an area that
 * needs one more rule adds it to RULES with a comment naming its caller.
 *
 * Constructs that only the real database can run are refused with an SQLException that names
 * them (see UNSUPPORTED).
 */
package oracle.jdbc.stub;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlRewriter {
    private SqlRewriter() { }

    /** One statement to run on H2, with the caller's parameter indexes in the order of its '?'. */
    public static final class Part {
        /** H2 SQL of a statement, or null for a call (then function and args are set). */
        public final String sql;
        /** For a call: the function (alias) name and its argument texts. */
        public final String function;
        public final List<String> args;
        /** For a call: the caller's parameter indexes used in each argument. */
        public final List<int[]> argParams;
        /** The caller's parameter indexes of the '?' of sql, in order. */
        public final int[] params;
        /** The caller's parameter that receives the value (? := f(..) or ? = call f(..)); 0 if none. */
        public final int result;
        /** For a PL/SQL block that the block runner runs (see Stmt): its statements. */
        public final List<Stmt> block;

        Part(String sql, int[] params) {
            this.sql = sql; this.params = params; this.function = null; this.args = null; this.argParams = null; this.result = 0;
            this.block = null;
        }

        Part(String function, List<String> args, List<int[]> argParams, int result) {
            this.sql = null; this.params = null; this.function = function; this.args = args; this.argParams = argParams;
            this.result = result;
            this.block = null;
        }

        Part(List<Stmt> block) {
            this.sql = null; this.params = null; this.function = null; this.args = null; this.argParams = null; this.result = 0;
            this.block = block;
        }

        public boolean isCall() { return function != null; }

        public boolean isBlock() { return block != null; }
    }

    /**
     * Marker base of the variables of a PL/SQL block: the k-th variable (from 0) is the parameter
     * VARIABLE + 4k of the statements and expressions that read it, its COUNT, FIRST and LAST the
     * next three (StatementHandler binds their values).
     */
    public static final int VARIABLE = 1 << 20;

    /**
     * One statement of a PL/SQL block, run by the stand-in's block runner (StatementHandler). The
     * runner takes the constructs of the blocks the project sends: declarations of variables
     * (scalars and collections such as MDSYS.STRINGLIST), assignments (to variables, collection
     * elements "v(i) := e" and the caller's "? := e"), v.EXTEND, SELECT .. INTO, DML and calls
     * reading variables, EXECUTE IMMEDIATE of a text, IF/ELSIF/ELSE, FOR i IN a..b LOOP, nested
     * BEGIN .. [EXCEPTION WHEN OTHERS THEN ..] END. Every expression runs on H2 as "SELECT expr"
     * with the variables bound as parameters.
     */
    public static final class Stmt {
        public static final int SET = 0, EXTEND = 1, RUN = 2, INTO = 3, EXECUTE = 4, IF = 5, FOR = 6, BLOCK = 7;
        public final int kind;
        /** SET, EXTEND, FOR: the variable (or the caller's parameter) set; INTO: the variables set. */
        public final int[] targets;
        /**
         * SET: the value (none: null) and for "v(i) := e" the index; RUN: the statement or call;
         * INTO: the query; EXECUTE: the text; IF: the conditions (as 1/0); FOR: the bounds.
         */
        public final List<Part> parts;
        /** IF: the branches, one more for ELSE; FOR: the body; BLOCK: the body and the handler, if any. */
        public final List<List<Stmt>> bodies;

        Stmt(int kind, int[] targets, List<Part> parts, List<List<Stmt>> bodies) {
            this.kind = kind; this.targets = targets; this.parts = parts; this.bodies = bodies;
        }
    }

    /** Constructs that need the real database; each names itself in the SQLException. */
    private static final String[][] UNSUPPORTED = {
        {"DBMS_WM.", "workspace versioning (DBMS_WM)"},
        {"DBMS_DATAPUMP", "data pump (DBMS_DATAPUMP)"},
        {"DBMS_XMLINDEX", "XML indexes"},
        {"INDEXTYPE IS XDB.XMLINDEX", "XML indexes (INDEXTYPE IS XDB.XMLINDEX)"},
        {"DBMS_XMLSCHEMA", "XML schema registration (DBMS_XMLSCHEMA)"},
        {"XMLTABLE(", "XQuery row sources (XMLTable)"},
        {"XMLTABLE (", "XQuery row sources (XMLTable)"},
    };

    /** Attribute names of the object types whose attributes the code reads as t.col.attr. */
    private static final Set<String> ATTRIBUTES = new HashSet<>(Arrays.asList(
        "SDO_GTYPE", "SDO_SRID", "SDO_POINT", "SDO_ELEM_INFO", "SDO_ORDINATES", "X", "Y", "Z"));

    /** Member functions the code calls as t.col.f(..) or (expr).f(..): rewritten to F(t.col, ..). */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
        "EXISTSNODE", "EXTRACT", "EXTRACTVALUE", "GETSTRINGVAL", "GETNUMBERVAL",
        "GETCLOBVAL"));  // c.request.getclobval(): the conferences of SdoRequestHandler (009_ws)

    /** Numeric attributes among ATTRIBUTES (read with STUB_NUM_ATTR, others with STUB_ATTR). */
    private static final Set<String> NUMERIC_ATTRIBUTES = new HashSet<>(Arrays.asList("SDO_GTYPE", "SDO_SRID", "X", "Y", "Z"));

    /** The stand-in's domains (mdsys/aliases.sql, in PUBLIC): named PUBLIC.X in DDL of other schemas. */
    private static final Set<String> DOMAINS = new HashSet<>(Arrays.asList(
        "SDO_GEOMETRY", "SDO_POINT_TYPE", "SDO_ELEM_INFO_ARRAY", "SDO_ORDINATE_ARRAY", "SDO_NUMBER_ARRAY",
        "SDO_DIM_ARRAY", "XMLTYPE"));

    /** The rules, applied in this order to every statement. */
    private static final List<Consumer<List<String>>> RULES = Arrays.asList(
        SqlRewriter::binds,            // :1, :name  ->  ?
        SqlRewriter::rowid,            // rowid  ->  _ROWID_
        SqlRewriter::unique,           // SELECT UNIQUE, COUNT(UNIQUE  ->  DISTINCT
        SqlRewriter::mdsysPrefix,      // MDSYS.SDO_GEOMETRY(..) -> SDO_GEOMETRY(..): the database's own objects live in PUBLIC
        SqlRewriter::members,          // t.geom.sdo_point.x, t.col.existsNode(..), (..).getStringVal()
        SqlRewriter::xmlExtract,       // extract(xml, path)  ->  XMLEXTRACT(xml, path) (EXTRACT is H2's date function)
        SqlRewriter::nestedAggregate,  // SELECT MAX(COUNT(x)) ... GROUP BY ..  ->  SELECT MAX(C) FROM (SELECT COUNT(x) C ...)
        SqlRewriter::collectionTable,  // TABLE(?) over a bound ARRAY  ->  SDO_NET.COLUMN_VALUES(?) (network IO ID lists)
        SqlRewriter::mdsysSequence,    // MDSYS.SEQ.NEXTVAL  ->  SEQ.NEXTVAL (network IO IDs from SDO_NDM_ID_SEQ)
        SqlRewriter::primaryKeyNotNull, // ALTER TABLE t ADD CONSTRAINT c PRIMARY KEY (x)  ->  x SET NOT NULL first (network buffer tables)
        SqlRewriter::nologging,        // CREATE TABLE .. NOLOGGING  ->  without the storage keyword (METIS partition load)
        SqlRewriter::domains,          // CREATE/ALTER TABLE .. (g SDO_GEOMETRY)  ->  (g PUBLIC.SDO_GEOMETRY)
        SqlRewriter::nearestNeighbor,  // SDO_NN(..) = 'TRUE', SDO_NN_DISTANCE(n)  ->  ordering on STUB_NN_DISTANCE (router, geocoder)
        SqlRewriter::nearestRownum,    // .. SDO_NN .. ROWNUM <= n ORDER BY ..  ->  .. ORDER BY .. FETCH FIRST n ROWS ONLY (geocoder)
        SqlRewriter::sysPackage,       // SYS.PKG.F(..)  ->  PKG.F(..) (rdf inference: SYS.DBMS_ASSERT.SIMPLE_SQL_NAME)
        SqlRewriter::xmlQuery,         // XMLCast(XMLQuery('q' PASSING x RETURNING CONTENT) AS t)  ->  CAST(STUB_XMLQUERY(x, 'q') AS t)
        SqlRewriter::insertAll,        // INSERT ALL WHEN c THEN INTO t (..) VALUES (..) .. SELECT  ->  INSERT INTO t (..) SELECT .. UNION ALL .. (rdf inference)
        SqlRewriter::spatialIndex,     // CREATE INDEX .. INDEXTYPE IS MDSYS.SPATIAL_INDEX ..  ->  nothing (WFS/CSW publishing)
        SqlRewriter::grant,            // GRANT privileges ON object TO grantee [WITH GRANT OPTION]  ->  CALL STUB_GRANT(..) (WFS/CSW publishing)
        SqlRewriter::outerJoin         // FROM a, b WHERE a.x = b.y(+)  ->  FROM a LEFT OUTER JOIN b ON a.x = b.y (rdf: SimpleBGP)
    );

    /**
     * Splits a statement, a JDBC call escape ({ call f(?) }, { ? = call f(?) }) or a simple PL/SQL
     * block (begin ... end; holding calls, "? := f(..)" and DML) into the statements H2 runs; any
     * other PL/SQL block becomes one Part holding its statements for the block runner (Stmt).
     */
    public static List<Part> plan(String sql) throws SQLException {
        return plan(sql, null);
    }

    /** The column names (upper case) of a table named in SQL, for the name resolution of blocks. */
    public interface Columns {
        Set<String> of(String table) throws SQLException;
    }

    /**
     * plan(sql); in the SQL statements of a PL/SQL block a name that is a column of a table the
     * statement reads (FROM, JOIN, UPDATE) is the column, as in the database, else a variable of
     * the block; columns (null: no columns) gives the tables' columns.
     */
    public static List<Part> plan(String sql, Columns columns) throws SQLException {
        refuseUnsupported(sql);
        List<String> t = tokenize(sql);
        binds(t);
        List<Part> parts = new ArrayList<>();
        int first = next(t, 0);
        if (needsRunner(t, first)) {
            Reader r = new Reader(t, columns);
            r.i = first;
            parts.add(new Part(Arrays.asList(r.block(new java.util.HashMap<>()))));
            if (r.peek().equals("/")) r.i++;
            if (r.peek().length() > 0) throw r.unsupported();
            return parts;
        }
        for (Consumer<List<String>> rule : RULES) rule.accept(t);
        strip(t);
        int[] counter = {0};
        first = next(t, 0);
        if (first >= t.size()) return parts;
        if (first < t.size() && t.get(first).equals("{")) {
            int close = t.lastIndexOf("}");
            callOrStatement(new ArrayList<>(t.subList(first + 1, close < 0 ? t.size() : close)), counter, parts, true);
        } else if (first < t.size() && (is(t, first, "BEGIN") || is(t, first, "DECLARE"))) {
            int end = t.size() - 1;
            while (end > first && (t.get(end).equals(";") || blank(t.get(end)))) end--;
            if (!is(t, end, "END"))
                throw new SQLException("PL/SQL block is not supported by the database stand-in: " + sql);
            List<String> cur = new ArrayList<>();
            int depth = 0;
            for (int i = first + 1; i < end; i++) {
                String s = t.get(i);
                if (s.equals("(")) depth++;
                if (s.equals(")")) depth--;
                if (s.equals(";") && depth == 0) {
                    if (next(cur, 0) < cur.size()) callOrStatement(cur, counter, parts, false);
                    cur = new ArrayList<>();
                } else {
                    cur.add(s);
                }
            }
            if (next(cur, 0) < cur.size()) callOrStatement(cur, counter, parts, false);
        } else {
            parts.add(statement(t, counter));
        }
        return parts;
    }

    private static final Set<String> BLOCK_KEYWORDS = new HashSet<>(Arrays.asList(
        "DECLARE", "BEGIN", "IF", "LOOP", "WHILE", "EXCEPTION", "RETURN", "RAISE", "OPEN", "EXECUTE"));

    /**
     * A block with declarations or with more than calls, "? := f(..)" and DML (a nested block,
     * control flow, EXECUTE IMMEDIATE, ..) goes to the block runner (see Stmt).
     */
    private static boolean needsRunner(List<String> t, int first) {
        if (is(t, first, "DECLARE")) return true;
        if (!is(t, first, "BEGIN")) return false;
        int depth = 0;
        for (int i = first + 1; i < t.size(); i++) {
            String s = t.get(i);
            if (s.equals("(")) depth++;
            else if (s.equals(")")) depth--;
            else if (depth == 0 && BLOCK_KEYWORDS.contains(s.toUpperCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Reads a PL/SQL block (binds numbered) into the statements of the block runner. */
    private static final class Reader {
        final List<String> t;
        final Columns columns;
        int i;
        /** The variables declared so far (the next one's marker is VARIABLE + 4 * count). */
        int count;

        Reader(List<String> t, Columns columns) {
            this.t = t;
            this.columns = columns;
        }

        /** The columns of the tables a statement reads (FROM, JOIN, UPDATE), which take precedence over variables. */
        Set<String> columnsOf(List<String> s) throws SQLException {
            Set<String> out = new HashSet<>();
            for (int k = 0; columns != null && k < s.size(); k++) {
                if (!(is(s, k, "FROM") || is(s, k, "JOIN") || is(s, k, "UPDATE"))) continue;
                int n = next(s, k + 1);
                while (n < s.size() && word(s.get(n))) {
                    int e = n + 1;
                    while (e + 1 < s.size() && s.get(e).equals(".") && word(s.get(e + 1))) e += 2;
                    out.addAll(columns.of(join(s.subList(n, e))));
                    // FROM a x, b y: the next item after a comma
                    int c = next(s, next(s, e) < s.size() && word(s.get(next(s, e))) ? next(s, e) + 1 : e);
                    if (!is(s, k, "FROM") || c >= s.size() || !s.get(c).equals(",")) break;
                    n = next(s, c + 1);
                }
            }
            return out;
        }

        String peek() {
            i = next(t, i);
            return i < t.size() ? t.get(i) : "";
        }

        boolean at(String w) { return peek().equalsIgnoreCase(w); }

        void expect(String w) throws SQLException {
            if (!at(w)) throw unsupported();
            i++;
        }

        SQLException unsupported() {
            int e = i;
            while (e < t.size() && !t.get(e).equals(";")) e++;
            return new SQLException("PL/SQL statement is not supported by the database stand-in: "
                    + join(t.subList(Math.min(i, t.size()), Math.min(e + 1, t.size()))).trim());
        }

        /** The tokens up to the first of the words at parenthesis depth 0 (not taken), or to the end. */
        List<String> until(String... words) {
            int start = i, depth = 0;
            for (; i < t.size(); i++) {
                String s = t.get(i);
                if (depth == 0) for (String w : words) if (s.equalsIgnoreCase(w)) return new ArrayList<>(t.subList(start, i));
                if (s.equals("(")) depth++;
                if (s.equals(")")) depth--;
            }
            return new ArrayList<>(t.subList(start, i));
        }

        /** [DECLARE declarations] BEGIN statements [EXCEPTION WHEN OTHERS THEN statements] END [;] */
        Stmt block(java.util.Map<String, Integer> outer) throws SQLException {
            java.util.Map<String, Integer> scope = new java.util.HashMap<>(outer);
            List<Stmt> body = new ArrayList<>();
            if (at("DECLARE")) {
                i++;
                while (!at("BEGIN") && i < t.size()) {
                    String name = peek();
                    if (!word(name)) throw unsupported();
                    i++;
                    until(":=", ";");
                    int v = VARIABLE + 4 * count++;
                    scope.put(name.toUpperCase(Locale.ROOT), v);
                    List<Part> value = new ArrayList<>();
                    if (at(":=")) {
                        i++;
                        value.add(expression(until(";"), scope));
                    }
                    expect(";");
                    body.add(new Stmt(Stmt.SET, new int[] {v}, value, null));
                }
            }
            expect("BEGIN");
            body.addAll(statements(scope, "EXCEPTION", "END"));
            List<List<Stmt>> bodies = new ArrayList<>();
            bodies.add(body);
            if (at("EXCEPTION")) {
                i++;
                expect("WHEN");
                expect("OTHERS");
                expect("THEN");
                bodies.add(statements(scope, "END"));
            }
            expect("END");
            if (at(";")) i++;
            return new Stmt(Stmt.BLOCK, null, null, bodies);
        }

        List<Stmt> statements(java.util.Map<String, Integer> scope, String... stops) throws SQLException {
            List<Stmt> out = new ArrayList<>();
            while (i < t.size()) {
                String s = peek();
                for (String w : stops) if (s.equalsIgnoreCase(w)) return out;
                if (s.isEmpty()) break;
                Stmt st = statement(scope);
                if (st != null) out.add(st);
            }
            return out;
        }

        Stmt statement(java.util.Map<String, Integer> scope) throws SQLException {
            if (at("BEGIN") || at("DECLARE")) return block(scope);
            if (at("IF")) {
                List<Part> conds = new ArrayList<>();
                List<List<Stmt>> bodies = new ArrayList<>();
                do {
                    i++;
                    List<String> c = until("THEN");
                    c.addAll(0, tokenize("CASE WHEN "));
                    c.addAll(tokenize(" THEN 1 ELSE 0 END"));
                    conds.add(expression(c, scope));
                    expect("THEN");
                    bodies.add(statements(scope, "ELSIF", "ELSE", "END"));
                } while (at("ELSIF"));
                if (at("ELSE")) {
                    i++;
                    bodies.add(statements(scope, "END"));
                }
                expect("END");
                expect("IF");
                expect(";");
                return new Stmt(Stmt.IF, null, conds, bodies);
            }
            if (at("FOR")) {
                i++;
                String name = peek();
                i++;
                expect("IN");
                int start = i, depth = 0;
                for (; i + 1 < t.size() && !(depth == 0 && t.get(i).equals(".") && t.get(i + 1).equals(".")); i++) {
                    if (t.get(i).equals("(")) depth++;
                    if (t.get(i).equals(")")) depth--;
                }
                List<String> low = new ArrayList<>(t.subList(start, i));
                i += 2;
                List<Part> bounds = Arrays.asList(expression(low, scope), expression(until("LOOP"), scope));
                expect("LOOP");
                java.util.Map<String, Integer> inner = new java.util.HashMap<>(scope);
                int v = VARIABLE + 4 * count++;
                inner.put(name.toUpperCase(Locale.ROOT), v);
                List<Stmt> body = statements(inner, "END");
                expect("END");
                expect("LOOP");
                expect(";");
                return new Stmt(Stmt.FOR, new int[] {v}, bounds, Arrays.asList(body));
            }
            if (at("EXECUTE")) {
                i++;
                expect("IMMEDIATE");
                Part text = expression(until(";", "USING", "INTO"), scope);
                expect(";");
                return new Stmt(Stmt.EXECUTE, null, Arrays.asList(text), null);
            }
            List<String> s = until(";");
            expect(";");
            int a = next(s, 0), b = next(s, a + 1), c = next(s, b + 1);
            if (a >= s.size() || is(s, a, "NULL") && b >= s.size()) return null;
            Integer v = a < s.size() ? scope.get(s.get(a).toUpperCase(Locale.ROOT)) : null;
            // v.EXTEND
            if (v != null && b < s.size() && s.get(b).equals(".") && is(s, c, "EXTEND") && next(s, c + 1) >= s.size())
                return new Stmt(Stmt.EXTEND, new int[] {v}, null, null);
            // target := expression, target one of ?N, v, v(index)
            int assign = -1, depth = 0;
            for (int k = 0; k < s.size() && assign < 0; k++) {
                if (s.get(k).equals("(")) depth++;
                if (s.get(k).equals(")")) depth--;
                if (depth == 0 && s.get(k).equals(":=")) assign = k;
            }
            if (assign >= 0) {
                List<Part> parts = new ArrayList<>();
                parts.add(expression(new ArrayList<>(s.subList(assign + 1, s.size())), scope));
                int target;
                if (param(s.get(a)) && b == assign) target = Integer.parseInt(s.get(a).substring(1));
                else if (v != null && b == assign) target = v;
                else if (v != null && s.get(b).equals("(") && next(s, matchClose(s, b) + 1) == assign) {
                    target = v;
                    parts.add(expression(new ArrayList<>(s.subList(b + 1, matchClose(s, b))), scope));
                } else {
                    throw new SQLException("PL/SQL statement is not supported by the database stand-in: " + join(s).trim());
                }
                return new Stmt(Stmt.SET, new int[] {target}, parts, null);
            }
            // SELECT .. INTO variables FROM ..
            if (is(s, a, "SELECT")) {
                int into = -1, from = -1;
                depth = 0;
                for (int k = a; k < s.size() && from < 0; k++) {
                    if (s.get(k).equals("(")) depth++;
                    if (s.get(k).equals(")")) depth--;
                    if (depth == 0 && into < 0 && s.get(k).equalsIgnoreCase("INTO")) into = k;
                    if (depth == 0 && into >= 0 && s.get(k).equalsIgnoreCase("FROM")) from = k;
                }
                if (into >= 0) {
                    List<Integer> targets = new ArrayList<>();
                    for (String w : s.subList(into + 1, from < 0 ? s.size() : from)) {
                        if (!word(w)) continue;
                        Integer x = scope.get(w.toUpperCase(Locale.ROOT));
                        if (x == null) throw new SQLException("PL/SQL variable " + w + " is not declared: " + join(s).trim());
                        targets.add(x);
                    }
                    List<String> q = new ArrayList<>(s.subList(0, into));
                    q.add(" ");
                    if (from >= 0) q.addAll(s.subList(from, s.size()));
                    return new Stmt(Stmt.INTO, targets.stream().mapToInt(Integer::intValue).toArray(),
                            Arrays.asList(piece(variables(q, scope, columnsOf(q)))), null);
                }
            }
            // DML or a call
            List<String> x = variables(s, scope, columnsOf(s));
            for (Consumer<List<String>> rule : RULES) rule.accept(x);
            strip(x);
            List<Part> parts = new ArrayList<>();
            callOrStatement(x, new int[] {0}, parts, false);
            return new Stmt(Stmt.RUN, null, parts, null);
        }
    }

    /** An expression of a block as the statement "SELECT expression", variables bound. */
    private static Part expression(List<String> e, java.util.Map<String, Integer> scope) {
        List<String> t = variables(e, scope, new HashSet<>());
        t.addAll(0, tokenize("SELECT "));
        return piece(t);
    }

    /** A statement of a block (variables replaced) rewritten by the rules. */
    private static Part piece(List<String> t) {
        for (Consumer<List<String>> rule : RULES) rule.accept(t);
        strip(t);
        return renumber(join(t));
    }

    /** The tokens with each variable of the scope (and v.COUNT, v.FIRST, v.LAST), not a column, as its marker. */
    private static List<String> variables(List<String> s, java.util.Map<String, Integer> scope, Set<String> columns) {
        List<String> t = new ArrayList<>(s);
        for (int k = 0; k < t.size(); k++) {
            Integer v = word(t.get(k)) && !columns.contains(t.get(k).toUpperCase(Locale.ROOT))
                    ? scope.get(t.get(k).toUpperCase(Locale.ROOT)) : null;
            int p = prev(t, k - 1), n = next(t, k + 1);
            if (v == null || p >= 0 && t.get(p).equals(".")) continue;
            if (n < t.size() && t.get(n).equals(".")) {
                int m = next(t, n + 1);
                int attr = is(t, m, "COUNT") ? 1 : is(t, m, "FIRST") ? 2 : is(t, m, "LAST") ? 3 : 0;
                if (attr == 0) continue;
                t.subList(k, m + 1).clear();
                t.add(k, "?" + (v + attr));
                continue;
            }
            t.set(k, "?" + v);
        }
        return t;
    }

    private static void refuseUnsupported(String sql) throws SQLException {
        String u = sql.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (String[] c : UNSUPPORTED)
            if (u.contains(c[0]))
                throw new SQLException(c[1] + " is not supported by the database stand-in (needs the real database): " + sql);
    }

    private static Part statement(List<String> t, int[] counter) {
        return renumber(join(t));
    }

    /** One element of a block or call escape: [? :=|=] [call] f(args)  or a DML statement. */
    private static void callOrStatement(List<String> t, int[] counter, List<Part> parts, boolean escape) throws SQLException {
        int i = next(t, 0);
        int result = 0;
        // "call ? := f(..)" (rdf statistics: SEM_APIS.GET_MODEL_STATS) is read as "? := f(..)"
        if (is(t, i, "CALL") && next(t, i + 1) < t.size() && param(t.get(next(t, i + 1)))) i = next(t, i + 1);
        if (i < t.size() && param(t.get(i))) {
            int j = next(t, i + 1);
            if (j < t.size() && (t.get(j).equals(":=") || t.get(j).equals("="))) {
                result = Integer.parseInt(t.get(i).substring(1));
                i = next(t, j + 1);
            }
        }
        if (is(t, i, "CALL")) i = next(t, i + 1);
        // a name (possibly dotted) followed by ( or by nothing: a call
        int j = i;
        StringBuilder name = new StringBuilder();
        while (j < t.size() && (word(t.get(j)) || t.get(j).equals("."))) { name.append(t.get(j)); j++; }
        j = next(t, j);
        boolean dml = i < t.size() && isDml(t.get(i));
        if (!dml && name.length() > 0 && (j >= t.size() || t.get(j).equals("("))) {
            List<String> args = new ArrayList<>();
            List<int[]> argParams = new ArrayList<>();
            if (j < t.size()) {
                int depth = 0;
                List<String> cur = new ArrayList<>();
                int k = j + 1;
                for (; k < t.size(); k++) {
                    String s = t.get(k);
                    if (s.equals("(")) depth++;
                    if (s.equals(")")) { if (depth == 0) break; depth--; }
                    if (s.equals(",") && depth == 0) { addArg(cur, args, argParams, counter); cur = new ArrayList<>(); }
                    else cur.add(s);
                }
                if (next(cur, 0) < cur.size() || !args.isEmpty()) addArg(cur, args, argParams, counter);
            }
            parts.add(new Part(name.toString(), args, argParams, result));
            return;
        }
        if (result == 0 && is(t, i, "NULL") && next(t, i + 1) >= t.size()) return;
        if (result != 0 || !dml)
            throw new SQLException("PL/SQL statement is not supported by the database stand-in: " + join(t).trim());
        parts.add(statement(new ArrayList<>(t.subList(i, t.size())), counter));
    }

    private static void addArg(List<String> cur, List<String> args, List<int[]> argParams, int[] counter) {
        // named notation "p => value": H2 takes the value positionally
        int a = next(cur, 0), b = next(cur, a + 1);
        if (b < cur.size() && cur.get(b).equals("=>")) cur = new ArrayList<>(cur.subList(b + 1, cur.size()));
        List<Integer> ps = new ArrayList<>();
        for (String s : cur) if (param(s)) ps.add(Integer.parseInt(s.substring(1)));
        args.add(join(cur).trim());
        argParams.add(ps.stream().mapToInt(Integer::intValue).toArray());
    }

    private static boolean isDml(String s) {
        String u = s.toUpperCase(Locale.ROOT);
        return u.equals("INSERT") || u.equals("UPDATE") || u.equals("DELETE") || u.equals("SELECT") || u.equals("MERGE")
                || u.equals("COMMIT") || u.equals("ROLLBACK") || u.equals("NULL");
    }

    /** Name of the column that selectRowid adds. */
    public static final String ROWID_COLUMN = "STUB_ROWID";

    /**
     * For SELECT ... FOR UPDATE on one table: the same query selecting also _ROWID_ (as the last
     * column, ROWID_COLUMN), so that LOBs read from its rows can be written back; else null.
     */
    public static String selectRowid(String h2sql) {
        List<String> t = tokenize(h2sql);
        int s = next(t, 0);
        if (!is(t, s, "SELECT")) return null;
        int depth = 0, from = -1, forUpdate = -1;
        for (int i = s; i < t.size(); i++) {
            String w = t.get(i);
            if (w.equals("(")) depth++;
            else if (w.equals(")")) depth--;
            else if (depth == 0 && from < 0 && w.equalsIgnoreCase("FROM")) from = i;
            else if (depth == 0 && w.equalsIgnoreCase("FOR") && is(t, next(t, i + 1), "UPDATE")) forUpdate = i;
            else if (depth == 0 && from > 0 && (w.equals(",") || w.equalsIgnoreCase("JOIN")) && forUpdate < 0) return null;
        }
        if (from < 0 || forUpdate < 0) return null;
        t.add(from, ", _ROWID_ " + ROWID_COLUMN + " ");
        return join(t);
    }

    // ---------------------------------------------------------------- rules

    /**
     * Every parameter marker (?, :1, :name) becomes ?N, N its position in the statement, so that
     * rules may copy an expression with its parameters; statement() numbers them for H2 again.
     */
    private static void binds(List<String> t) {
        int n = 0;
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).equals(":") && i + 1 < t.size() && (word(t.get(i + 1)) || Character.isDigit(t.get(i + 1).charAt(0)))
                    && (i == 0 || !t.get(i - 1).equals(":"))) {
                t.set(i, "?" + (++n));
                t.remove(i + 1);
            } else if (t.get(i).equals("?")) {
                t.set(i, "?" + (++n));
            }
        }
    }

    static boolean param(String s) {
        return s.length() > 1 && s.charAt(0) == '?' && Character.isDigit(s.charAt(1));
    }

    /** SQL whose markers are ?N (N the caller's index) numbered ?1.. for H2, with the caller's indexes. */
    public static Part renumber(String sql) {
        List<String> t = tokenize(sql);
        List<Integer> ps = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            if (!param(t.get(i))) continue;
            int g = Integer.parseInt(t.get(i).substring(1));
            int local = ps.indexOf(g);
            if (local < 0) { ps.add(g); local = ps.size() - 1; }
            t.set(i, "?" + (local + 1));
        }
        return new Part(join(t).trim(), ps.stream().mapToInt(Integer::intValue).toArray());
    }

    /** rowid -> _ROWID_; a selected rowid keeps its name: SELECT t.rowid, .. -> SELECT t._ROWID_ ROWID, .. */
    private static void rowid(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equalsIgnoreCase("ROWID")) continue;
            t.set(i, "_ROWID_");
            int p = prev(t, i - 1);
            if (p >= 0 && t.get(p).equals(".")) p = prev(t, prev(t, p - 1) - 1);
            int n = next(t, i + 1);
            if (p >= 0 && (t.get(p).equalsIgnoreCase("SELECT") || t.get(p).equals(","))
                    && (n >= t.size() || t.get(n).equals(",") || t.get(n).equalsIgnoreCase("FROM")))
                t.add(i + 1, " ROWID");
        }
    }

    private static void unique(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equalsIgnoreCase("UNIQUE")) continue;
            int p = prev(t, i - 1);
            if (p >= 0 && (t.get(p).equalsIgnoreCase("SELECT") || t.get(p).equals("(") && prev(t, p - 1) >= 0
                    && t.get(prev(t, p - 1)).equalsIgnoreCase("COUNT")))
                t.set(i, "DISTINCT");
        }
    }

    /** SYS.PKG.F  ->  PKG.F: the database's SYS packages are schemas of their own name here. */
    private static void sysPackage(List<String> t) {
        for (int i = 0; i + 4 < t.size(); i++) {
            if (t.get(i).equalsIgnoreCase("SYS") && t.get(i + 1).equals(".") && word(t.get(i + 2))
                    && t.get(i + 3).equals(".") && word(t.get(i + 4)) && (i == 0 || !t.get(i - 1).equals("."))) {
                t.remove(i);
                t.remove(i);
            }
        }
    }

    private static void mdsysPrefix(List<String> t) {
        for (int i = 0; i + 3 < t.size(); i++) {
            if (t.get(i).equalsIgnoreCase("MDSYS") && t.get(i + 1).equals(".") && word(t.get(i + 2))
                    && !t.get(i + 3).equals(".") && (i == 0 || !t.get(i - 1).equals("."))) {
                t.remove(i);
                t.remove(i);
            }
        }
        if (t.size() >= 3 && t.get(t.size() - 3).equalsIgnoreCase("MDSYS") && t.get(t.size() - 2).equals(".")) {
            t.remove(t.size() - 3);
            t.remove(t.size() - 2);
        }
    }

    /**
     * a.b.attr[.attr...] with a known attribute  ->  STUB_ATTR(a.b, 'ATTR.ATTR');
     * a.b.method(args) and (expr).method(args)  ->  METHOD(a.b, args) / METHOD((expr), args).
     */
    private static void members(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equals(".") || i + 1 >= t.size() || !word(t.get(i + 1))) continue;
            String m = t.get(i + 1).toUpperCase(Locale.ROOT);
            int after = i + 2 < t.size() ? i + 2 : -1;
            boolean call = after > 0 && t.get(after).equals("(");
            // start of the object expression before the dot
            int start;
            if (t.get(i - 1).equals(")")) {
                if (!call || !METHODS.contains(m)) continue;
                start = matchOpen(t, i - 1);
                while (start > 0 && (word(t.get(start - 1)) || t.get(start - 1).equals("."))) start--;
            } else {
                // word.word.m : the object is a column qualified by its table alias
                if (i < 3 || !word(t.get(i - 1)) || !t.get(i - 2).equals(".") || !word(t.get(i - 3))) continue;
                if (i >= 4 && t.get(i - 4).equals(".")) continue;
                // MDSYS.PKG.F(..) is a package function, not a member call (GML3: MDSYS.SDO_UTIL.EXTRACT)
                if (t.get(i - 3).equalsIgnoreCase("MDSYS")) continue;
                start = i - 3;
                if (call ? !METHODS.contains(m) : !ATTRIBUTES.contains(m)) continue;
            }
            String object = join(t.subList(start, i));
            if (call) {
                int close = matchClose(t, after);
                String args = join(t.subList(after + 1, close)).trim();
                String repl = (m.equals("EXTRACT") ? "XMLEXTRACT" : m) + "(" + object + (args.isEmpty() ? "" : ", " + args) + ")";
                replace(t, start, close + 1, repl);
                i = start;
            } else {
                StringBuilder path = new StringBuilder(m);
                int k = i + 2;
                while (k + 1 < t.size() && t.get(k).equals(".") && word(t.get(k + 1))
                        && ATTRIBUTES.contains(t.get(k + 1).toUpperCase(Locale.ROOT))) {
                    path.append('.').append(t.get(k + 1).toUpperCase(Locale.ROOT));
                    k += 2;
                }
                String last = path.substring(path.lastIndexOf(".") + 1);
                replace(t, start, k, (NUMERIC_ATTRIBUTES.contains(last) ? "STUB_NUM_ATTR(" : "STUB_ATTR(") + object + ", '" + path + "')");
                i = start;
            }
        }
    }

    private static void xmlExtract(List<String> t) {
        for (int i = 0; i + 1 < t.size(); i++) {
            if (!t.get(i).equalsIgnoreCase("EXTRACT") || !t.get(next(t, i + 1)).equals("(")) continue;
            // PKG.EXTRACT(..)  ->  PKG.STUB_EXTRACT(..): H2 takes no alias named EXTRACT (GML3: MDSYS.SDO_UTIL.EXTRACT)
            if (i > 0 && t.get(i - 1).equals(".")) { t.set(i, "STUB_EXTRACT"); continue; }
            int open = next(t, i + 1), close = matchClose(t, open);
            boolean from = false;
            int depth = 0;
            for (int k = open + 1; k < close; k++) {
                if (t.get(k).equals("(")) depth++;
                if (t.get(k).equals(")")) depth--;
                if (depth == 0 && t.get(k).equalsIgnoreCase("FROM")) from = true;
            }
            if (!from) t.set(i, "XMLEXTRACT");
        }
    }

    private static void domains(List<String> t) {
        int c = next(t, 0);
        if (!(is(t, c, "CREATE") || is(t, c, "ALTER")) || !is(t, next(t, c + 1), "TABLE")) return;
        for (int i = c + 2; i < t.size(); i++) {
            if (!DOMAINS.contains(t.get(i).toUpperCase(Locale.ROOT)) || t.get(i - 1).equals(".")) continue;
            int n = next(t, i + 1);
            if (n < t.size() && (t.get(n).equals("(") || t.get(n).equals("."))) continue;
            t.set(i, "PUBLIC." + t.get(i));
        }
    }

    /**
     * SDO_NN(t.col, geom, 'params'[, n]) = 'TRUE' gives the rows of t nearest to geom, nearest first:
     * with sdo_num_res=N it becomes "t._ROWID_ IN (the N rows of t nearest to geom)", else t is
     * read in order of distance (FROM (SELECT * FROM table ORDER BY distance) t), so that ROWNUM
     * keeps the nearest. SDO_NN_DISTANCE(n) becomes that distance. Rows beyond the parameters'
     * DISTANCE are left out.
     */
    private static void nearestNeighbor(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equalsIgnoreCase("SDO_NN")) continue;
            int open = next(t, i + 1);
            if (open >= t.size() || !t.get(open).equals("(")) continue;
            int close = matchClose(t, open);
            List<String> args = new ArrayList<>();
            int depth = 0, from = open + 1;
            for (int k = open + 1; k <= close; k++) {
                String w = t.get(k);
                if (w.equals("(")) depth++;
                else if (w.equals(")") && depth > 0) depth--;
                else if (depth == 0 && (w.equals(",") || k == close)) { args.add(join(t.subList(from, k)).trim()); from = k + 1; }
            }
            int eq = next(t, close + 1), val = next(t, eq + 1);
            if (args.size() < 3 || val >= t.size() || !t.get(eq).equals("=") || !t.get(val).equalsIgnoreCase("'TRUE'")) continue;
            String col = args.get(0);
            String alias = col.contains(".") ? col.substring(0, col.lastIndexOf('.')).trim() : null;
            String column = col.substring(col.lastIndexOf('.') + 1).trim();
            String tag = args.size() > 3 ? args.get(3) : null;
            String distance = "STUB_NN_DISTANCE(" + col + ", " + args.get(1) + ", " + args.get(2) + ")";
            String own = "STUB_NN_DISTANCE(" + column + ", " + args.get(1) + ", " + args.get(2) + ")";
            Matcher m = Pattern.compile("(?i)sdo_num_res\\s*=\\s*(\\d+)").matcher(args.get(2));
            int[] item = fromItem(t, alias);
            String cond = distance + " IS NOT NULL";
            if (m.find() && item != null)
                cond = (alias == null ? "" : alias + ".") + "_ROWID_ IN (SELECT _ROWID_ FROM " + join(t.subList(item[0], item[1]))
                        + " ORDER BY " + own + " NULLS LAST FETCH FIRST " + m.group(1) + " ROWS ONLY) AND " + cond;
            replace(t, i, val + 1, cond);
            if (!m.find(0) && item != null)
                replace(t, item[0], item[1], "(SELECT * FROM " + join(t.subList(item[0], item[1])) + " ORDER BY " + own + ")");
            for (int k = 0; k < t.size(); k++) {
                if (!t.get(k).equalsIgnoreCase("SDO_NN_DISTANCE")) continue;
                int o = next(t, k + 1), c = matchClose(t, o);
                String n = join(t.subList(o + 1, c)).trim();
                if (tag == null || tag.equals(n)) replace(t, k, c + 1, distance);
            }
        }
    }

    /**
     * ROWNUM <= n in a statement whose SDO_NN became an ordering (nearestNeighbor without
     * sdo_num_res) keeps the n nearest rows only if the nearest table drives the join, which H2
     * does not promise. With a top-level ORDER BY the limit moves after it as FETCH FIRST n ROWS
     * ONLY (geocoder: ReverseGeocoder.findRoadList, "... and ROWNUM <=4 ORDER BY dist, name").
     */
    private static void nearestRownum(List<String> t) {
        if (!t.stream().anyMatch(s -> s.equalsIgnoreCase("STUB_NN_DISTANCE"))) return;
        int depth = 0, order = -1, rn = -1;
        for (int i = 0; i < t.size(); i++) {
            String s = t.get(i);
            if (s.equals("(")) depth++;
            else if (s.equals(")")) depth--;
            else if (depth == 0 && s.equalsIgnoreCase("ORDER")) order = i;
            else if (depth == 0 && s.equalsIgnoreCase("ROWNUM")) rn = i;
        }
        if (order < rn || rn < 0) return;
        int op = next(t, rn + 1), num = next(t, op + 1);
        if (num >= t.size() || !(t.get(op).equals("<=") || t.get(op).equals("<")) || !Character.isDigit(t.get(num).charAt(0))) return;
        long n = Long.parseLong(t.get(num)) - (t.get(op).equals("<") ? 1 : 0);
        int end = prev(t, t.size() - 1);
        if (t.get(end).equals(";") || t.get(end).equals("/")) end = prev(t, end - 1);
        t.addAll(end + 1, tokenize(" FETCH FIRST " + n + " ROWS ONLY"));
        replace(t, rn, num + 1, "1 = 1");
    }

    /** Token range of the table name in the FROM item "table alias" (or "table" when alias is null). */
    private static int[] fromItem(List<String> t, String alias) {
        for (int k = 0; k < t.size(); k++) {
            if (!word(t.get(k))) continue;
            int end = k + 1;
            while (end + 1 < t.size() && t.get(end).equals(".") && word(t.get(end + 1))) end += 2;
            int a = next(t, end);
            boolean match = alias == null ? true : a < t.size() && t.get(a).equalsIgnoreCase(alias);
            int p = prev(t, k - 1);
            if (match && p >= 0 && (t.get(p).equalsIgnoreCase("FROM") || t.get(p).equals(",")) && !t.get(k).equalsIgnoreCase("SELECT"))
                return new int[] {k, end};
        }
        return null;
    }

    private static void xmlQuery(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).equalsIgnoreCase("XMLCAST") && next(t, i + 1) < t.size() && t.get(next(t, i + 1)).equals("(")) {
                t.set(i, "CAST");
                continue;
            }
            if (!t.get(i).equalsIgnoreCase("XMLQUERY")) continue;
            int open = next(t, i + 1);
            if (open >= t.size() || !t.get(open).equals("(")) continue;
            int close = matchClose(t, open), q = next(t, open + 1), passing = next(t, q + 1);
            if (!is(t, passing, "PASSING")) continue;
            int end = close;
            for (int k = passing + 1; k < close; k++)
                if (t.get(k).equalsIgnoreCase("RETURNING")) { end = k; break; }
            String x = join(t.subList(next(t, passing + 1), end)).trim();
            replace(t, i, close + 1, "STUB_XMLQUERY(" + x + ", " + t.get(q) + ")");
        }
    }

    /**
     * INSERT ALL [WHEN c THEN] INTO t (cols) VALUES (v) ... subquery (Rule.generateSQL of
     * 005_server, rules with several consequents)  ->  INSERT INTO t (cols) SELECT v FROM
     * (subquery) STUB_INSERT_ALL WHERE c UNION ALL ..., one branch per INTO. The conditions and
     * values refer to the subquery's column labels. As one statement, every condition reads the
     * tables as they were before the insert (the rule's NOT EXISTS reads its own target table),
     * and the update count is the number of rows of all branches.
     */
    private static void insertAll(List<String> t) {
        int ins = next(t, 0), i = next(t, ins + 1);
        if (!is(t, ins, "INSERT") || !is(t, i, "ALL")) return;
        int end = prev(t, t.size() - 1);
        if (t.get(end).equals(";")) end = prev(t, end - 1);
        String target = null, cond = null;
        List<String> values = new ArrayList<>(), conds = new ArrayList<>();
        int k = next(t, i + 1);
        while (is(t, k, "WHEN") || is(t, k, "INTO")) {
            String until = is(t, k, "WHEN") ? "THEN" : "VALUES";
            int depth = 0, stop = k + 1;
            for (; stop <= end && !(depth == 0 && t.get(stop).equalsIgnoreCase(until)); stop++) {
                if (t.get(stop).equals("(")) depth++;
                if (t.get(stop).equals(")")) depth--;
            }
            if (stop > end) return;
            String text = join(t.subList(k + 1, stop)).trim();
            if (until.equals("THEN")) {
                cond = text;
                k = next(t, stop + 1);
                continue;
            }
            // one INSERT takes the branches: all must go to the same table and columns
            if (target != null && !target.equalsIgnoreCase(text)) return;
            target = text;
            int open = next(t, stop + 1), close = matchClose(t, open);
            values.add(join(t.subList(open + 1, close)).trim());
            conds.add(cond);
            k = next(t, close + 1);
        }
        if (target == null || k > end) return;
        String query = join(t.subList(k, end + 1));
        StringBuilder sb = new StringBuilder("INSERT INTO " + target);
        for (int b = 0; b < values.size(); b++)
            sb.append(b == 0 ? " " : " UNION ALL ").append("SELECT ").append(values.get(b)).append(" FROM (").append(query)
              .append(") STUB_INSERT_ALL").append(conds.get(b) == null ? "" : " WHERE " + conds.get(b));
        replace(t, 0, end + 1, sb.toString());
    }

    /**
     * CREATE INDEX .. INDEXTYPE IS MDSYS.SPATIAL_INDEX [PARAMETERS (..)] (the feature and record
     * tables of PublishFeatureType and CSWAdmin): a spatial index only speeds up the operators,
     * which the stand-in computes without one, so the statement is taken without effect.
     */
    private static void spatialIndex(List<String> t) {
        int c = next(t, 0);
        if (!is(t, c, "CREATE")) return;
        for (int i = c; i + 4 < t.size(); i++)
            if (t.get(i).equalsIgnoreCase("INDEXTYPE") && is(t, next(t, i + 1), "IS")
                    && is(t, next(t, next(t, i + 1) + 1), "SPATIAL_INDEX")) {
                t.clear();
                return;
            }
    }

    /**
     * GRANT privileges ON object TO grantee [WITH GRANT OPTION] (PublishFeatureType, CSWAdmin: the
     * feature and record tables and their sequences, to the type's role, the admin role and MDSYS)
     * ->  CALL STUB_GRANT('privileges', 'object', 'grantee'): H2's GRANT for a table, nothing for a
     * sequence (H2 keeps no privileges on sequences); H2 has no grant option (only
     * administrators grant). Grants of roles (no ON) stay H2's own.
     */
    private static void grant(List<String> t) {
        int g = next(t, 0);
        if (!is(t, g, "GRANT")) return;
        int on = -1, to = -1, end = prev(t, t.size() - 1);
        end = end >= 0 && t.get(end).equals(";") ? end : t.size();
        for (int i = g + 1; i < t.size(); i++) {
            if (on < 0 && t.get(i).equalsIgnoreCase("ON")) on = i;
            else if (on > 0 && to < 0 && t.get(i).equalsIgnoreCase("TO")) to = i;
            else if (to > 0 && t.get(i).equalsIgnoreCase("WITH")) { end = i; break; }
        }
        if (on < 0 || to < 0) return;
        String text = "CALL STUB_GRANT('" + join(t.subList(g + 1, on)).trim() + "', '" + join(t.subList(on + 1, to)).trim()
                + "', '" + join(t.subList(to + 1, end)).trim() + "')";
        replace(t, 0, t.size(), text);
    }

    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("MAX", "MIN", "SUM", "AVG", "COUNT"));

    private static void nestedAggregate(List<String> t) {
        int sel = next(t, 0);
        if (!is(t, sel, "SELECT")) return;
        int a = next(t, sel + 1);
        if (a >= t.size() || !AGGREGATES.contains(t.get(a).toUpperCase(Locale.ROOT))) return;
        int open = next(t, a + 1);
        if (open >= t.size() || !t.get(open).equals("(")) return;
        int b = next(t, open + 1);
        if (b >= t.size() || !AGGREGATES.contains(t.get(b).toUpperCase(Locale.ROOT))) return;
        int innerOpen = next(t, b + 1);
        if (innerOpen >= t.size() || !t.get(innerOpen).equals("(")) return;
        int innerClose = matchClose(t, innerOpen);
        int outerClose = matchClose(t, open);
        if (next(t, innerClose + 1) != outerClose) return;
        String inner = join(t.subList(b, innerClose + 1));
        String rest = join(t.subList(outerClose + 1, t.size()));
        String repl = t.get(sel) + " " + t.get(a) + "(STUB_AGG) FROM (SELECT " + inner + " STUB_AGG" + rest + ")";
        t.clear();
        t.add(repl);
    }

    // ---------------------------------------------------------------- tokens

    /** Splits SQL into tokens: words, numbers, strings, quoted names, operators, blanks, comments. */
    static List<String> tokenize(String s) {
        List<String> t = new ArrayList<>();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) j++;
            } else if (c == '-' && j < n && s.charAt(j) == '-') {
                while (j < n && s.charAt(j) != '\n') j++;
            } else if (c == '/' && j < n && s.charAt(j) == '*') {
                int e = s.indexOf("*/", j + 1);
                j = e < 0 ? n : e + 2;
            } else if (c == '\'' || c == '"') {
                while (j < n) {
                    if (s.charAt(j) == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) { j += 2; continue; }
                        j++;
                        break;
                    }
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0)) j++;
            } else if (c == '?') {
                while (j < n && Character.isDigit(s.charAt(j))) j++;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
            } else if (j < n && Arrays.asList(":=", "=>", "||", "<=", ">=", "<>", "!=").contains(s.substring(i, j + 1))) {
                j++;
            }
            t.add(s.substring(i, j));
            i = j;
        }
        return t;
    }

    static boolean word(String s) {
        return !s.isEmpty() && (Character.isLetter(s.charAt(0)) || s.charAt(0) == '_' || s.charAt(0) == '"');
    }

    private static boolean blank(String s) {
        return s.isEmpty() || Character.isWhitespace(s.charAt(0)) || s.startsWith("--") || s.startsWith("/*");
    }

    private static int next(List<String> t, int i) {
        while (i < t.size() && blank(t.get(i))) i++;
        return i;
    }

    private static int prev(List<String> t, int i) {
        while (i >= 0 && blank(t.get(i))) i--;
        return i;
    }

    private static boolean is(List<String> t, int i, String w) {
        return i >= 0 && i < t.size() && t.get(i).equalsIgnoreCase(w);
    }

    private static int matchClose(List<String> t, int open) {
        int depth = 0;
        for (int k = open; k < t.size(); k++) {
            if (t.get(k).equals("(")) depth++;
            if (t.get(k).equals(")") && --depth == 0) return k;
        }
        return t.size() - 1;
    }

    private static int matchOpen(List<String> t, int close) {
        int depth = 0;
        for (int k = close; k >= 0; k--) {
            if (t.get(k).equals(")")) depth++;
            if (t.get(k).equals("(") && --depth == 0) return k;
        }
        return 0;
    }

    private static void replace(List<String> t, int from, int to, String s) {
        t.subList(from, to).clear();
        t.addAll(from, tokenize(s));
    }

    /**
     * TABLE(?) with a bound collection (an ARRAY of IDs; NetworkIOImpl and QueryUtility of
     * 004_network)  ->  SDO_NET.COLUMN_VALUES(?), a table function with the one column COLUMN_VALUE;
     * TABLE(CAST(? AS SYS.ODCIVARCHAR2LIST)) with a bound array of strings (the VPD policy query
     * of 005_server's sparqlSemAnalyzer)  ->  STUB_VARCHAR2_VALUES(?), the same with strings.
     */
    private static void collectionTable(List<String> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equalsIgnoreCase("TABLE")) continue;
            int open = next(t, i + 1), arg = next(t, open + 1), close = next(t, arg + 1);
            if (close < t.size() && t.get(open).equals("(") && param(t.get(arg)) && t.get(close).equals(")"))
                replace(t, i, open, "SDO_NET.COLUMN_VALUES");
            if (close >= t.size() || !t.get(open).equals("(") || !is(t, arg, "CAST")) continue;
            int c = next(t, arg + 1), x = next(t, c + 1), as = next(t, x + 1), end = matchClose(t, c);
            String type = join(t.subList(next(t, as + 1), end)).replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            if (t.get(c).equals("(") && param(t.get(x)) && is(t, as, "AS") && type.equals("SYS.ODCIVARCHAR2LIST")
                    && next(t, end + 1) == matchClose(t, open))
                replace(t, i, matchClose(t, open) + 1, "STUB_VARCHAR2_VALUES(" + t.get(x) + ")");
        }
    }

    /**
     * Oracle outer-join conditions (the rdf SQL of 005_server: SimpleBGP joins the value table
     * as "R.X$RDFVID = V0.VALUE_ID(+)", the graph value table as "VG.VALUE_ID(+) = ..."): in a
     * query block "SELECT .. FROM a, b, .. WHERE c1 AND c2 ..", the conjuncts holding t.col(+)
     * become the ON condition (without "(+)") of "LEFT OUTER JOIN t" after the other FROM items
     * (joined by CROSS JOIN, their conditions staying in WHERE), one join per such table in FROM
     * order; constant conditions on t (t.col(+) = 'a') go into its ON condition too.
     */
    private static void outerJoin(List<String> t) {
        for (int guard = 0; guard < 100; guard++) {
            int p = -1;
            for (int i = 0; i + 3 < t.size() && p < 0; i++)
                if (t.get(i).equals("(") && t.get(i + 1).equals("+") && t.get(i + 2).equals(")")) p = i;
            if (p < 0) return;
            // the innermost query block around the (+): a parenthesized SELECT, or the statement
            int start = 0, end = t.size();
            for (int o = p - 1, depth = 0; o >= 0; o--) {
                if (t.get(o).equals(")")) depth++;
                else if (t.get(o).equals("(") && depth-- == 0) {
                    if (is(t, next(t, o + 1), "SELECT")) { start = o + 1; end = matchClose(t, o); break; }
                    depth = 0;
                }
            }
            if (!outerJoinBlock(t, start, end)) return;
        }
    }

    /** outerJoin on the query block t[start, end); false if it does not have the expected shape. */
    private static boolean outerJoinBlock(List<String> t, int start, int end) {
        int from = -1, where = -1, stop = end, depth = 0;
        for (int i = start; i < end; i++) {
            String w = t.get(i);
            if (w.equals("(")) depth++;
            else if (w.equals(")")) depth--;
            else if (depth == 0 && from < 0 && w.equalsIgnoreCase("FROM")) from = i;
            else if (depth == 0 && from > 0 && where < 0 && w.equalsIgnoreCase("WHERE")) where = i;
            else if (depth == 0 && where > 0 && Arrays.asList("GROUP", "ORDER", "HAVING", "CONNECT", "START", "UNION", "MINUS",
                    "INTERSECT", "FETCH").contains(w.toUpperCase(Locale.ROOT))) { stop = i; break; }
        }
        if (from < 0 || where < 0) return false;
        List<List<String>> items = split(t.subList(from + 1, where), ",");
        List<List<String>> conds = split(t.subList(where + 1, stop), "AND");
        List<String> outer = new ArrayList<>();
        StringBuilder inner = new StringBuilder(), kept = new StringBuilder();
        java.util.Map<String, StringBuilder> on = new java.util.LinkedHashMap<>();
        for (List<String> c : conds) {
            String alias = null;
            for (int i = 3; i + 2 < c.size() && alias == null; i++)
                if (c.get(i).equals("(") && c.get(i + 1).equals("+") && c.get(i + 2).equals(")")
                        && word(c.get(i - 1)) && c.get(i - 2).equals(".")) alias = c.get(i - 3).toUpperCase(Locale.ROOT);
            if (alias == null) {
                kept.append(kept.length() == 0 ? "" : " AND ").append(join(c).trim());
                continue;
            }
            String text = join(c).replaceAll("\\(\\s*\\+\\s*\\)", "").trim();
            on.computeIfAbsent(alias, k -> new StringBuilder()).append(on.containsKey(alias) && on.get(alias).length() > 0 ? " AND " : "")
                    .append(text);
        }
        for (List<String> item : items) {
            String alias = null;
            for (int i = item.size() - 1; i >= 0 && alias == null; i--) if (word(item.get(i))) alias = item.get(i).toUpperCase(Locale.ROOT);
            String text = join(item).trim();
            if (alias != null && on.containsKey(alias)) outer.add(" LEFT OUTER JOIN " + text + " ON " + on.remove(alias));
            else inner.append(inner.length() == 0 ? " " : " CROSS JOIN ").append(text);
        }
        if (!on.isEmpty()) return false;
        StringBuilder sb = new StringBuilder("FROM").append(inner);
        for (String o : outer) sb.append(o);
        sb.append(" WHERE ").append(kept.length() == 0 ? "1=1" : kept).append(' ');
        replace(t, from, stop, sb.toString());
        return true;
    }

    /** The pieces of t between the separators (a word or ",") at parenthesis depth 0; BETWEEN's AND stays. */
    private static List<List<String>> split(List<String> t, String separator) {
        List<List<String>> out = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        int depth = 0;
        boolean between = false;
        for (String w : t) {
            if (w.equals("(")) depth++;
            if (w.equals(")")) depth--;
            if (depth == 0 && w.equalsIgnoreCase("BETWEEN")) between = true;
            if (depth == 0 && w.equalsIgnoreCase(separator)) {
                if (between) between = false;
                else { out.add(cur); cur = new ArrayList<>(); continue; }
            }
            cur.add(w);
        }
        out.add(cur);
        return out;
    }

    /**
     * MDSYS.SEQ.NEXTVAL / CURRVAL (NetworkIOImpl.getNextId of 004_network)  ->  SEQ.NEXTVAL: the
     * database's sequences live in PUBLIC like its other objects.
     */
    private static void mdsysSequence(List<String> t) {
        for (int i = 0; i + 4 < t.size(); i++) {
            if (t.get(i).equalsIgnoreCase("MDSYS") && t.get(i + 1).equals(".") && word(t.get(i + 2))
                    && t.get(i + 3).equals(".") && (t.get(i + 4).equalsIgnoreCase("NEXTVAL")
                    || t.get(i + 4).equalsIgnoreCase("CURRVAL"))) {
                t.remove(i);
                t.remove(i);
            }
        }
    }

    /**
     * ALTER TABLE t ADD CONSTRAINT c PRIMARY KEY (x, ..) (NetworkIOImpl's network buffer tables of
     * 004_network): the database makes the key columns NOT NULL, H2 wants them so beforehand, so
     * ALTER TABLE t ALTER COLUMN x SET NOT NULL; .. is put in front.
     */
    private static void primaryKeyNotNull(List<String> t) {
        int a = next(t, 0), tb = next(t, a + 1), name = next(t, tb + 1), add = next(t, name + 1);
        if (!is(t, a, "ALTER") || !is(t, tb, "TABLE") || !is(t, add, "ADD")) return;
        int k = next(t, add + 1);
        if (is(t, k, "CONSTRAINT")) k = next(t, next(t, k + 1) + 1);
        if (!is(t, k, "PRIMARY") || !is(t, next(t, k + 1), "KEY")) return;
        int open = next(t, next(t, k + 1) + 1);
        if (open >= t.size() || !t.get(open).equals("(")) return;
        StringBuilder sb = new StringBuilder();
        for (int i = open + 1; i < matchClose(t, open); i++)
            if (word(t.get(i)))
                sb.append("ALTER TABLE ").append(t.get(name)).append(" ALTER COLUMN ").append(t.get(i)).append(" SET NOT NULL; ");
        t.add(a, sb.toString());
    }

    /**
     * NOLOGGING after a CREATE TABLE's column list (FormatTransformerMetis.loadPartitionDB of
     * 004_network) is a storage option H2 has no counterpart for: it is dropped.
     */
    private static void nologging(List<String> t) {
        if (!is(t, next(t, 0), "CREATE")) return;
        for (int i = 0; i < t.size(); i++)
            if (t.get(i).equalsIgnoreCase("NOLOGGING")) t.set(i, " ");
    }

    /** Drops comments and a trailing ';' or '/' (H2 takes one statement without them). */
    private static void strip(List<String> t) {
        for (int i = 0; i < t.size(); i++)
            if (t.get(i).startsWith("--") || t.get(i).startsWith("/*")) t.set(i, " ");
        int e = prev(t, t.size() - 1);
        if (e >= 0 && (t.get(e).equals("/") || t.get(e).equals(";")) && !isBlockEnd(t, e)) t.subList(e, t.size()).clear();
    }

    private static boolean isBlockEnd(List<String> t, int e) {
        int p = prev(t, e - 1);
        return t.get(e).equals(";") && p >= 0 && t.get(p).equalsIgnoreCase("END");
    }

    private static String join(List<String> t) {
        StringBuilder sb = new StringBuilder();
        for (String s : t) sb.append(s);
        return sb.toString();
    }
}
