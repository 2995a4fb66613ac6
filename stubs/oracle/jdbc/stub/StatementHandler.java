/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library): the handler of statement proxies (OracleStatement, OraclePreparedStatement,
 * OracleCallableStatement).
 *
 * - SQL passed to execute/executeQuery/executeUpdate/addBatch goes through SqlRewriter.
 * - Values bound are converted by Values (STRUCT/ARRAY/XMLType as JAVA_OBJECT, NUMBER as
 *   BigDecimal, LOBs as their content, ...).
 * - setExecuteBatch(n): executeUpdate queues the row and sends the queue as one H2 batch at n
 *   rows; sendBatch (and close) send what is queued.
 * - Calls ({ call f(?) }, { ? = call f(?) }, begin ? := f(?); p(?); DML; end;) are run as H2
 *   CALL statements of the aliases, part by part. A part's result goes to its "? :=" parameter.
 *   Parameters registered as OUT and never set are left out of the call; the values of a part's
 *   OUT parameters are read from the call's result: a CURSOR parameter gets the whole result set,
 *   a single other one the first column of its first row, several ones the columns of the first
 *   row in order (the alias returns a one-row result set).
 * - PL/SQL blocks with declarations, control flow, nested blocks or EXECUTE IMMEDIATE are run
 *   statement by statement (runBlock, see SqlRewriter.Stmt): each expression and statement on H2
 *   with the block's variables bound as parameters; the text of EXECUTE IMMEDIATE is planned and
 *   run as any statement the code sends.
 */
package oracle.jdbc.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

final class StatementHandler implements InvocationHandler {
    private final ConnectionHandler conn;
    private final Statement h2;
    private final List<SqlRewriter.Part> plan;
    private final int hidden;
    private Object self;
    private int batchSize = 1;
    private int queued;
    private boolean closed;
    private ResultSet current;
    private int updateCount = -1;

    // calls
    private final Map<Integer, Object> in = new HashMap<>();
    /** The parameter sets of addBatch on a call, run one by one by executeBatch. */
    private final List<Map<Integer, Object>> callBatch = new ArrayList<>();
    private final Map<Integer, Integer> outTypes = new TreeMap<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private boolean wasNull;

    StatementHandler(ConnectionHandler conn, Statement h2, List<SqlRewriter.Part> plan, int hidden) {
        this.conn = conn;
        this.h2 = h2;
        this.plan = plan;
        this.hidden = hidden;
    }

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
        this.self = self;
        String n = m.getName();
        int argc = a == null ? 0 : a.length;
        switch (n) {
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "stand-in statement " + (plan != null ? plan.size() + " part(s)" : h2);
            case "getConnection": return conn.proxy;
            case "isClosed": return closed;
            case "close":
                if (closed) return null;
                if (queued > 0) sendBatch();
                closed = true;
                if (current != null && plan != null) current.close();
                if (h2 != null) h2.close();
                return null;
            case "unwrap": if (((Class<?>) a[0]).isInstance(self)) return self; break;
            case "isWrapperFor": if (((Class<?>) a[0]).isInstance(self)) return true; break;
            case "setExecuteBatch": batchSize = Math.max(1, (Integer) a[0]); return null;
            case "sendBatch": return sendBatch();
            case "getResultSet": return plan != null ? current : wrap(h2.getResultSet());
            case "getUpdateCount": if (plan != null) return updateCount; break;
            case "getMoreResults": if (plan != null) { current = null; updateCount = -1; return false; } break;
            // On a call, which has no H2 statement, the timeout, fetch size, max rows, escape
            // processing and poolable settings are accepted and dropped with no effect on how its
            // parts run, unlike the vendor's driver, which applies them; on other statements they
            // are passed on to H2.
            case "setQueryTimeout": case "setFetchSize": case "setMaxRows": case "setEscapeProcessing": case "setPoolable":
                if (h2 != null) break;
                return null;
            case "clearParameters":
                if (plan != null) { in.clear(); return null; }
                break;
            case "wasNull": if (plan != null) return wasNull; break;
            case "registerOutParameter":
                if (!(a[0] instanceof Integer)) throw new SQLException("named parameters are not supported by the database stand-in");
                outTypes.put((Integer) a[0], (Integer) a[1]);
                return null;
            default: break;
        }
        if (closed) throw new SQLException("statement is closed");

        // SQL given to a plain statement
        if (argc >= 1 && a[0] instanceof String && (n.startsWith("execute") || n.equals("addBatch")) && plan == null) {
            List<SqlRewriter.Part> p = SqlRewriter.plan((String) a[0], conn::columns);
            if (p.size() != 1 || p.get(0).isCall() || p.get(0).isBlock()) return runPlan(p, n, new HashMap<>());
            Object[] b = a.clone();
            b[0] = p.get(0).sql;
            Object r = ConnectionHandler.invokeH2(h2, m, b);
            return n.equals("executeQuery") ? wrap((ResultSet) r) : r;
        }

        if (plan != null) return invokeCall(m, n, a, argc);

        // prepared statements
        if (n.startsWith("set") && argc >= 2 && a[0] instanceof Integer && n.length() > 3) {
            PreparedStatement ps = (PreparedStatement) h2;
            int i = (Integer) a[0];
            // setNull ignores the SQL type given as its second argument and binds an untyped NULL,
            // while the vendor's driver binds the null with the type passed in.
            if (n.equals("setNull")) { ps.setNull(i, java.sql.Types.NULL); return null; }
            if (isOracleSetter(n) || n.equals("setObject") || n.equals("setClob") || n.equals("setBlob")
                    || n.equals("setArray")) {
                Values.bind(ps, i, a[1]);
                return null;
            }
        }
        switch (n) {
            case "executeQuery": return wrap(((PreparedStatement) h2).executeQuery());
            case "executeUpdate":
                if (batchSize > 1) {
                    ((PreparedStatement) h2).addBatch();
                    if (++queued >= batchSize) return sendBatch();
                    return 0;
                }
                break;
            default: break;
        }
        return ConnectionHandler.invokeH2(h2, m, a);
    }

    private static boolean isOracleSetter(String n) {
        return n.length() > 4 && n.startsWith("set") && Character.isUpperCase(n.charAt(4)) && Character.isUpperCase(n.charAt(3));
    }

    private int sendBatch() throws SQLException {
        if (queued == 0) return 0;
        queued = 0;
        int total = 0;
        for (int c : h2.executeBatch()) total += Math.max(c, 0);
        return total;
    }

    private ResultSet wrap(ResultSet rs) {
        return ConnectionHandler.resultSet(conn, self, rs, hidden);
    }

    // ---------------------------------------------------------------- calls

    private Object invokeCall(Method m, String n, Object[] a, int argc) throws Throwable {
        if (n.startsWith("set") && argc >= 2) {
            // Setting an IN value of a call by parameter name fails here, though the vendor's
            // callable statements accept names; setNull on a call likewise drops its type argument
            // and stores a plain null.
            if (!(a[0] instanceof Integer)) throw new SQLException("named parameters are not supported by the database stand-in");
            in.put((Integer) a[0], n.equals("setNull") ? null : a[1]);
            return null;
        }
        switch (n) {
            case "execute": runPlan(plan, n, in); return current != null;
            case "executeQuery": {
                runPlan(plan, n, in);
                if (current == null) throw new SQLException("the call returned no result set");
                return current;
            }
            case "executeUpdate": runPlan(plan, n, in); return Math.max(updateCount, 0);
            case "addBatch":
                // a batch of a prepared call (NetworkIOImpl of 004_network batches plain inserts)
                if (argc > 0) throw new SQLException("batches of calls are not supported by the database stand-in");
                callBatch.add(new HashMap<>(in));
                return null;
            case "executeBatch": {
                int[] counts = new int[callBatch.size()];
                for (int i = 0; i < counts.length; i++) {
                    runPlan(plan, "executeUpdate", callBatch.get(i));
                    counts[i] = Math.max(updateCount, 0);
                }
                callBatch.clear();
                return counts;
            }
            default: break;
        }
        if (n.startsWith("get") && argc == 1 && a[0] instanceof Integer) {
            int i = (Integer) a[0];
            if (!out.containsKey(i)) throw new SQLException("parameter " + i + " is not an OUT parameter of the call");
            Object v = out.get(i);
            wasNull = v == null;
            if (n.equals("getCursor") || v instanceof ResultSet) return v;
            return Values.convert(v, m.getReturnType());
        }
        throw new SQLException(n + " is not supported by the database stand-in's calls");
    }

    /** Runs the parts of a call or block; returns what execute/executeUpdate/executeQuery give. */
    private Object runPlan(List<SqlRewriter.Part> parts, String how, Map<Integer, Object> values) throws SQLException {
        out.clear();
        current = null;
        updateCount = -1;
        runParts(parts, values);
        return how.equals("executeQuery") ? current : how.equals("executeUpdate") ? (Object) Math.max(updateCount, 0) : (Object) (current != null);
    }

    private void runParts(List<SqlRewriter.Part> parts, Map<Integer, Object> values) throws SQLException {
        java.sql.Connection c = conn.h2;
        for (SqlRewriter.Part p : parts) {
            if (p.isBlock()) {
                runBlock(p.block, new HashMap<>(values));
                continue;
            }
            if (!p.isCall()) {
                try (PreparedStatement ps = c.prepareStatement(p.sql)) {
                    for (int k = 0; k < p.params.length; k++) bindIn(ps, k + 1, p.params[k], values);
                    if (ps.execute()) {
                        current = wrapCopy(ps.getResultSet());
                    } else {
                        updateCount = ps.getUpdateCount();
                    }
                }
                continue;
            }
            // the call: OUT-only arguments are left out
            List<String> args = new ArrayList<>();
            List<Integer> outs = new ArrayList<>();
            for (int k = 0; k < p.args.size(); k++) {
                int[] ps = p.argParams.get(k);
                boolean lone = ps.length == 1 && p.args.get(k).equals("?" + ps[0]);
                if (lone && outTypes.containsKey(ps[0])) {
                    outs.add(ps[0]);
                    if (!values.containsKey(ps[0])) continue;
                }
                args.add(p.args.get(k));
            }
            SqlRewriter.Part call = SqlRewriter.renumber("CALL " + p.function + "(" + String.join(", ", args) + ")");
            try (PreparedStatement ps = c.prepareStatement(call.sql)) {
                for (int k = 0; k < call.params.length; k++) bindIn(ps, k + 1, call.params[k], values);
                boolean hasRs = ps.execute();
                ResultSet rs = hasRs ? ps.getResultSet() : null;
                List<Integer> targets = new ArrayList<>();
                if (p.result != 0) targets.add(p.result);
                targets.addAll(outs);
                if (rs == null) {
                    for (int t : targets) out.put(t, null);
                    continue;
                }
                if (targets.size() == 1 && Integer.valueOf(OracleTypes.CURSOR).equals(outTypes.get(targets.get(0)))) {
                    out.put(targets.get(0), wrapCopy(rs));
                    continue;
                }
                boolean row = rs.next();
                int cols = rs.getMetaData().getColumnCount();
                for (int k = 0; k < targets.size(); k++) {
                    Object v = row && k < cols ? rs.getObject(k + 1) : null;
                    if (v instanceof ResultSet) v = ConnectionHandler.resultSet(conn, self, (ResultSet) v, 0);
                    out.put(targets.get(k), v);
                }
                rs.close();
            }
        }
    }

    private void bindIn(PreparedStatement ps, int i, int param, Map<Integer, Object> values) throws SQLException {
        if (param >= SqlRewriter.VARIABLE) {
            Values.bind(ps, i, variable(values, param));
            return;
        }
        if (!values.containsKey(param)) throw new SQLException("missing IN parameter at index " + param);
        Values.bind(ps, i, values.get(param));
    }

    // ---------------------------------------------------------------- PL/SQL blocks

    /**
     * Runs the statements of a PL/SQL block (see SqlRewriter.Stmt); values holds the caller's IN
     * parameters and the block's variables (at their markers).
     */
    private void runBlock(List<SqlRewriter.Stmt> body, Map<Integer, Object> values) throws SQLException {
        for (SqlRewriter.Stmt s : body) {
            switch (s.kind) {
                case SqlRewriter.Stmt.SET: {
                    Object v = s.parts.isEmpty() ? null : value(s.parts.get(0), values);
                    if (s.parts.size() == 2) {
                        Object[] e = elements(values.get(s.targets[0]));
                        int k = number(value(s.parts.get(1), values)).intValue();
                        if (k < 1 || k > e.length) throw new SQLException("subscript beyond count: " + k);
                        e[k - 1] = v;
                        v = new ARRAY(((ARRAY) values.get(s.targets[0])).getSQLTypeName(), e);
                    }
                    if (s.targets[0] >= SqlRewriter.VARIABLE) values.put(s.targets[0], v);
                    else out.put(s.targets[0], v);
                    break;
                }
                case SqlRewriter.Stmt.EXTEND: {
                    Object[] e = elements(values.get(s.targets[0]));
                    values.put(s.targets[0], new ARRAY(((ARRAY) values.get(s.targets[0])).getSQLTypeName(),
                            java.util.Arrays.copyOf(e, e.length + 1)));
                    break;
                }
                case SqlRewriter.Stmt.RUN: runParts(s.parts, values); break;
                case SqlRewriter.Stmt.INTO:
                    try (PreparedStatement ps = prepare(s.parts.get(0), values); ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new SQLException("no data found: " + s.parts.get(0).sql);
                        for (int k = 0; k < s.targets.length; k++) values.put(s.targets[k], rs.getObject(k + 1));
                        if (rs.next()) throw new SQLException("exact fetch returns more than requested number of rows: "
                                + s.parts.get(0).sql);
                    }
                    break;
                case SqlRewriter.Stmt.EXECUTE: {
                    Object text = value(s.parts.get(0), values);
                    if (text == null) throw new SQLException("EXECUTE IMMEDIATE of a null text");
                    runParts(SqlRewriter.plan(text.toString(), conn::columns), new HashMap<>());
                    break;
                }
                case SqlRewriter.Stmt.IF:
                    for (int k = 0; k < s.bodies.size(); k++) {
                        if (k < s.parts.size() && number(value(s.parts.get(k), values)).intValue() != 1) continue;
                        runBlock(s.bodies.get(k), values);
                        break;
                    }
                    break;
                case SqlRewriter.Stmt.FOR: {
                    Object low = value(s.parts.get(0), values), high = value(s.parts.get(1), values);
                    if (low == null || high == null) throw new SQLException("numeric or value error: FOR loop bound is null");
                    for (long k = number(low).longValue(); k <= number(high).longValue(); k++) {
                        values.put(s.targets[0], java.math.BigDecimal.valueOf(k));
                        runBlock(s.bodies.get(0), values);
                    }
                    break;
                }
                default:
                    try {
                        runBlock(s.bodies.get(0), values);
                    } catch (SQLException e) {
                        if (s.bodies.size() < 2) throw e;
                        runBlock(s.bodies.get(1), values);
                    }
                    break;
            }
        }
    }

    private PreparedStatement prepare(SqlRewriter.Part p, Map<Integer, Object> values) throws SQLException {
        PreparedStatement ps = conn.h2.prepareStatement(p.sql);
        try {
            for (int k = 0; k < p.params.length; k++) bindIn(ps, k + 1, p.params[k], values);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    /** The value of an expression of a block ("SELECT expr"). */
    private Object value(SqlRewriter.Part p, Map<Integer, Object> values) throws SQLException {
        try (PreparedStatement ps = prepare(p, values); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getObject(1);
        }
    }

    /** A variable of a block, or its collection's COUNT, FIRST or LAST (see SqlRewriter.VARIABLE). */
    private static Object variable(Map<Integer, Object> values, int marker) throws SQLException {
        int attr = (marker - SqlRewriter.VARIABLE) % 4;
        Object v = values.get(marker - attr);
        if (attr == 0) return v;
        int n = elements(v).length;
        return attr == 1 ? Integer.valueOf(n) : n == 0 ? null : Integer.valueOf(attr == 2 ? 1 : n);
    }

    private static Object[] elements(Object collection) throws SQLException {
        if (!(collection instanceof ARRAY)) throw new SQLException("reference to uninitialized collection");
        Object[] e = (Object[]) ((ARRAY) collection).getArray();
        return java.util.Arrays.copyOf(e, e.length, Object[].class);
    }

    private static java.math.BigDecimal number(Object v) throws SQLException {
        return (java.math.BigDecimal) Values.convert(v, java.math.BigDecimal.class);
    }

    /** A result set that outlives its H2 statement: H2's result copied into a SimpleResultSet. */
    private ResultSet wrapCopy(ResultSet rs) throws SQLException {
        org.h2.tools.SimpleResultSet copy = new org.h2.tools.SimpleResultSet();
        java.sql.ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++)
            copy.addColumn(md.getColumnLabel(i), md.getColumnType(i), md.getPrecision(i), md.getScale(i));
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
            copy.addRow(row);
        }
        return ConnectionHandler.resultSet(conn, self, copy, 0);
    }
}
