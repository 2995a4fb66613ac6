/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library): the connection proxy's handler. Statements it prepares run their SQL
 * through SqlRewriter; closing a connection whose auto-commit is off commits, as the vendor's
 * driver does. A proxy session (openProxySession with PROXY_USER_NAME) is a connection as the
 * named user (users are schemas here): until close(PROXY_SESSION) the connection works on an H2
 * connection of that user, then on its own again.
 */
package oracle.jdbc.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;

final class ConnectionHandler implements InvocationHandler {
    Connection h2;
    /** The connection's own H2 connection while a proxy session is open, else null. */
    private Connection own;
    final String user;
    private final StubDatabase.CloseAction onClose;
    private boolean closed;
    Connection proxy;

    ConnectionHandler(Connection h2, String user, StubDatabase.CloseAction onClose) {
        this.h2 = h2;
        this.user = user;
        this.onClose = onClose;
    }

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
        proxy = (Connection) self;
        String n = m.getName();
        switch (n) {
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "stand-in connection over " + h2;
            case "isClosed": return closed || h2.isClosed();
            case "close":
                // close(PROXY_SESSION) ends the proxy session, the connection stays
                if (a != null && a.length == 1 && (Integer) a[0] == oracle.jdbc.OracleConnection.PROXY_SESSION) {
                    endProxySession();
                    return null;
                }
                if (closed) return null;
                endProxySession();
                if (!h2.isClosed() && !h2.getAutoCommit()) h2.commit();
                closed = true;
                if (onClose != null) onClose.closed();
                else h2.close();
                return null;
            case "openProxySession": {
                check();
                String u = a[1] == null ? null : ((java.util.Properties) a[1]).getProperty("PROXY_USER_NAME");
                // The vendor's driver also opens proxy sessions of the other proxy types; this
                // stub refuses every type but PROXYTYPE_USER_NAME.
                if ((Integer) a[0] != oracle.jdbc.OracleConnection.PROXYTYPE_USER_NAME || u == null)
                    throw new SQLException("only proxy sessions by PROXY_USER_NAME are supported by the database stand-in");
                Connection c = StubDatabase.openH2(u);
                c.setAutoCommit(h2.getAutoCommit());
                endProxySession();
                own = h2;
                h2 = c;
                return null;
            }
            case "unwrap":
                if (((Class<?>) a[0]).isInstance(self)) return self;
                break;
            case "isWrapperFor":
                if (((Class<?>) a[0]).isInstance(self)) return true;
                break;
            case "createStatement":
                check();
                return statement(OracleStatement.class, m.invoke(h2, a), null, 0);
            case "prepareStatement": {
                check();
                String sql = (String) a[0];
                List<SqlRewriter.Part> plan = SqlRewriter.plan(sql, this::columns);
                if (plan.size() == 1 && !plan.get(0).isCall() && !plan.get(0).isBlock()) {
                    String h2sql = plan.get(0).sql;
                    String withRowid = SqlRewriter.selectRowid(h2sql);
                    Object[] b = a.clone();
                    b[0] = withRowid != null ? withRowid : h2sql;
                    PreparedStatement ps = (PreparedStatement) invokeH2(h2, m, b);
                    return statement(OraclePreparedStatement.class, ps, null, withRowid != null ? 1 : 0);
                }
                return statement(OracleCallableStatement.class, null, plan, 0);
            }
            case "prepareCall": {
                check();
                return statement(OracleCallableStatement.class, null, SqlRewriter.plan((String) a[0], this::columns), 0);
            }
            default:
                break;
        }
        return invokeH2(h2, m, a);
    }

    /** The columns of a table as the code names it (MDSYS. names the stand-in's PUBLIC, else the search path). */
    java.util.Set<String> columns(String table) throws SQLException {
        String[] n = table.replace("\"", "").toUpperCase().split("\\.");
        String schema = n.length > 1 ? (n[n.length - 2].equals("MDSYS") ? "PUBLIC" : n[n.length - 2]) : null;
        java.util.Set<String> out = new java.util.HashSet<>();
        try (PreparedStatement ps = h2.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?1"
                + " AND (TABLE_SCHEMA = ?2 OR ?2 IS NULL AND TABLE_SCHEMA IN (CURRENT_SCHEMA, 'PUBLIC'))")) {
            ps.setString(1, n[n.length - 1]);
            ps.setString(2, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        }
        return out;
    }

    private void endProxySession() throws SQLException {
        if (own == null) return;
        if (!h2.getAutoCommit()) h2.commit();
        h2.close();
        h2 = own;
        own = null;
    }

    private void check() throws SQLException {
        if (closed) throw new SQLException("connection is closed");
    }

    /** Calls m on an H2 object; a method H2's object does not take fails with an SQLException. */
    static Object invokeH2(Object h2, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(h2, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } catch (IllegalArgumentException e) {
            throw new SQLException(m.getName() + " is not supported by the database stand-in", e);
        }
    }

    private Object statement(Class<?> iface, Object h2stmt, List<SqlRewriter.Part> plan, int hiddenColumns) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {iface},
                new StatementHandler(this, (Statement) h2stmt, plan, hiddenColumns));
    }

    static ResultSet resultSet(ConnectionHandler c, Object stmtProxy, ResultSet h2rs, int hiddenColumns) {
        if (h2rs == null) return null;
        return (ResultSet) Proxy.newProxyInstance(ConnectionHandler.class.getClassLoader(),
                new Class<?>[] {oracle.jdbc.OracleResultSet.class}, new ResultSetHandler(c, stmtProxy, h2rs, hiddenColumns));
    }

    private final java.util.Map<String, String[]> domains = new java.util.HashMap<>();

    /** The database's type name and JDBC type code of a result column (see ResultSetHandler). */
    String[] columnType(java.sql.ResultSetMetaData md, int col) throws SQLException {
        String h2type = md.getColumnTypeName(col);
        int code = md.getColumnType(col);
        if (h2type.equals("JAVA_OBJECT") && md.getTableName(col) != null && !md.getTableName(col).isEmpty()) {
            String key = md.getSchemaName(col) + "." + md.getTableName(col) + "." + md.getColumnName(col);
            String[] d = domains.get(key);
            if (d == null) {
                d = new String[] {h2type, String.valueOf(code)};
                try (PreparedStatement ps = h2.prepareStatement("SELECT C.DOMAIN_SCHEMA, C.DOMAIN_NAME,"
                        + " (SELECT COUNT(*) FROM PUBLIC.ALL_COLL_TYPES T WHERE T.TYPE_NAME = C.DOMAIN_NAME)"
                        + " FROM INFORMATION_SCHEMA.COLUMNS C WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? AND C.COLUMN_NAME = ?")) {
                    ps.setString(1, md.getSchemaName(col));
                    ps.setString(2, md.getTableName(col));
                    ps.setString(3, md.getColumnName(col));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getString(2) != null) {
                            String name = rs.getString(2);
                            String owner = name.equals("XMLTYPE") ? "SYS" : rs.getString(1).equals("PUBLIC") ? "MDSYS" : rs.getString(1);
                            int type = name.equals("XMLTYPE") ? oracle.jdbc.OracleTypes.OPAQUE
                                    : rs.getInt(3) > 0 ? java.sql.Types.ARRAY : java.sql.Types.STRUCT;
                            d = new String[] {owner + "." + name, String.valueOf(type)};
                        }
                    }
                }
                domains.put(key, d);
            }
            return d;
        }
        if (md.getColumnLabel(col).equalsIgnoreCase("ROWID") && h2type.equals("BIGINT"))
            return new String[] {"ROWID", String.valueOf(java.sql.Types.ROWID)};
        String name = mdsys.Dictionary.oracleType(h2type, md.getScale(col));
        // Every TIMESTAMP variant is named plain TIMESTAMP here; the vendor's metadata names the
        // time-zone variants in full.
        if (name.startsWith("TIMESTAMP")) name = "TIMESTAMP";
        if (name.equals("NUMBER")) code = java.sql.Types.NUMERIC;
        return new String[] {name, String.valueOf(code)};
    }
}
