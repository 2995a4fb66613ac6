/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library): the handler of result set proxies (OracleResultSet). getObject gives the
 * stored STRUCT/ARRAY/XMLType objects and BigDecimal for integral numbers; the vendor getters
 * (getNUMBER, getARRAY, getSTRUCT, getOPAQUE, getROWID, ...) convert through Values. LOBs read
 * from a SELECT ... FOR UPDATE are tied to their row: writing them updates the row.
 */
package oracle.jdbc.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;

final class ResultSetHandler implements InvocationHandler {
    private final ConnectionHandler conn;
    private final Object statement;
    private final ResultSet h2;
    private final int hidden;

    ResultSetHandler(ConnectionHandler conn, Object statement, ResultSet h2, int hidden) {
        this.conn = conn;
        this.statement = statement;
        this.h2 = h2;
        this.hidden = hidden;
    }

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
        String n = m.getName();
        int argc = a == null ? 0 : a.length;
        switch (n) {
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "stand-in result set over " + h2;
            case "getStatement": return statement;
            case "unwrap": if (((Class<?>) a[0]).isInstance(self)) return self; break;
            case "isWrapperFor": if (((Class<?>) a[0]).isInstance(self)) return true; break;
            case "getMetaData": return metaData(h2.getMetaData());
            default: break;
        }
        if (argc >= 1 && n.startsWith("get") && (a[0] instanceof Integer || a[0] instanceof String) && !n.equals("getFetchSize")) {
            int col = a[0] instanceof Integer ? (Integer) a[0] : h2.findColumn((String) a[0]);
            Class<?> rt = m.getReturnType();
            boolean vendor = m.getDeclaringClass() == oracle.jdbc.OracleResultSet.class;
            if (n.equals("getObject") && argc == 1 || vendor || n.equals("getArray") || n.equals("getString")
                    || n.equals("getBigDecimal") && argc == 1 || Values.isLob(rt)) {
                Object v = h2.getObject(col);
                if (n.equals("getString") && !(v instanceof Datum) && !(v instanceof java.math.BigDecimal)) return h2.getString(col);
                Object r = Values.convert(v, rt);
                if (hidden > 0 && (r instanceof CLOB || r instanceof BLOB)) tie(col, r);
                return r;
            }
        }
        return ConnectionHandler.invokeH2(h2, m, a);
    }

    /** A LOB read from a row selected FOR UPDATE: writing it updates that row. */
    private void tie(int col, Object lob) throws SQLException {
        ResultSetMetaData md = h2.getMetaData();
        String table = "\"" + md.getSchemaName(col) + "\".\"" + md.getTableName(col) + "\"";
        String update = "UPDATE " + table + " SET \"" + md.getColumnName(col) + "\" = ? WHERE _ROWID_ = ?";
        Object rowid = h2.getObject(md.getColumnCount());
        oracle.sql.LobTarget target = content -> {
            try (PreparedStatement ps = conn.h2.prepareStatement(update)) {
                ps.setObject(1, content);
                ps.setObject(2, rowid);
                ps.executeUpdate();
            }
        };
        if (lob instanceof CLOB) ((CLOB) lob).setLobTarget(target);
        else ((BLOB) lob).setLobTarget(target);
    }

    /**
     * The metadata without the hidden rowid column, with the database's type names and codes:
     * NUMBER (Types.NUMERIC) for H2's numeric types, VARCHAR2, CHAR, CLOB, BLOB, RAW, DATE,
     * and for columns of the stand-in's domains the object type's qualified name (e.g.
     * MDSYS.SDO_GEOMETRY, Types.STRUCT; collections Types.ARRAY; SYS.XMLTYPE, OracleTypes.OPAQUE).
     */
    private ResultSetMetaData metaData(ResultSetMetaData md) {
        return (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getColumnCount": return md.getColumnCount() - hidden;
                        case "getColumnTypeName": return conn.columnType(md, (Integer) a[0])[0];
                        case "getColumnType": return Integer.valueOf(conn.columnType(md, (Integer) a[0])[1]);
                        default: break;
                    }
                    return ConnectionHandler.invokeH2(md, m, a);
                });
    }
}
