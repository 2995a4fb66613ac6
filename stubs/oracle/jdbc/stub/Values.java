/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library): conversions between the vendor's value classes (oracle.sql.*) and the
 * values H2 stores. Object and collection values (STRUCT, ARRAY, XMLType) are stored as
 * serialized JAVA_OBJECT; numbers are read back as BigDecimal, as the real database gives them.
 */
package oracle.jdbc.stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;

final class Values {
    private Values() { }

    /** The value to bind on H2 for a value the caller binds. */
    static Object toH2(Object x) throws SQLException {
        if (x == null || x instanceof STRUCT || x instanceof ARRAY) return x;
        if (x instanceof CLOB) return ((CLOB) x).stringValue();
        if (x instanceof BLOB) return ((BLOB) x).getBytes();
        if (x instanceof OPAQUE) return x;   // XMLType: stored as object
        if (x instanceof Datum) return ((Datum) x).toJdbc();
        if (x instanceof Clob) return ((Clob) x).getSubString(1, (int) ((Clob) x).length());
        if (x instanceof Blob) return ((Blob) x).getBytes(1, (int) ((Blob) x).length());
        return x;
    }

    static void bind(PreparedStatement ps, int i, Object x) throws SQLException {
        Object v = toH2(x);
        if (v instanceof Datum) ps.setObject(i, v, Types.JAVA_OBJECT);
        else if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof Timestamp || v instanceof java.sql.Time))
            ps.setTimestamp(i, new Timestamp(((java.util.Date) v).getTime()));
        else ps.setObject(i, v);
    }

    /** The value getObject gives for a value read from H2. */
    static Object fromH2(Object v) throws SQLException {
        // H2 keeps NUMBER (DECFLOAT) values like 100 as 1E+2; the database gives 100
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() < 0) return ((BigDecimal) v).setScale(0);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger)
            return new BigDecimal(v.toString());
        if (v instanceof Clob && !(v instanceof CLOB)) return new CLOB(((Clob) v).getSubString(1, (int) ((Clob) v).length()));
        if (v instanceof Blob && !(v instanceof BLOB)) return new BLOB(((Blob) v).getBytes(1, (int) ((Blob) v).length()));
        // Every JDBC array read from H2 is wrapped with the fixed string "ARRAY" as its type
        // argument. The vendor's driver instead reports the collection type's own SQL name for an
        // array value.
        if (v instanceof java.sql.Array && !(v instanceof ARRAY)) return new ARRAY("ARRAY", ((java.sql.Array) v).getArray());
        return v;
    }

    private static String text(Object v) throws SQLException {
        if (v instanceof Datum) return ((Datum) v).stringValue();
        if (v instanceof Clob) return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    private static BigDecimal decimal(Object v) throws SQLException {
        if (v instanceof BigDecimal) return (BigDecimal) fromH2(v);
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Datum) return ((Datum) v).bigDecimalValue();
        try {
            return new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            throw new SQLException("invalid number: " + v);
        }
    }

    private static byte[] bytes(Object v) throws SQLException {
        if (v instanceof byte[]) return (byte[]) v;
        if (v instanceof BLOB) return ((BLOB) v).getBytes();
        if (v instanceof Blob) return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        if (v instanceof Datum && ((Datum) v).toJdbc() instanceof byte[]) return (byte[]) ((Datum) v).toJdbc();
        throw new SQLException("not a binary value: " + v.getClass().getName());
    }

    /** The value v (as read from H2) converted to the return type of a getter. */
    static Object convert(Object v, Class<?> rt) throws SQLException {
        if (rt == void.class) return null;
        if (rt.isPrimitive()) {
            if (rt == boolean.class) return v != null && (v instanceof Boolean ? (Boolean) v : decimal(v).signum() != 0);
            BigDecimal d = v == null ? BigDecimal.ZERO : decimal(v);
            if (rt == int.class) return d.intValue();
            if (rt == long.class) return d.longValue();
            if (rt == double.class) return d.doubleValue();
            if (rt == float.class) return d.floatValue();
            if (rt == short.class) return d.shortValue();
            if (rt == byte.class) return d.byteValue();
        }
        if (v == null) return null;
        if (rt == Object.class) return fromH2(v);
        if (rt == String.class) return text(v);
        if (rt == BigDecimal.class) return decimal(v);
        if (rt == NUMBER.class) return new NUMBER(decimal(v));
        if (rt == CHAR.class) return new CHAR(text(v), CHAR.DEFAULT_CHARSET);
        if (rt == ROWID.class) return new ROWID(v);
        if (rt == Timestamp.class || rt == TIMESTAMP.class) {
            Timestamp ts = v instanceof TIMESTAMP ? ((TIMESTAMP) v).timestampValue()
                    : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                    : v instanceof java.time.OffsetDateTime ? Timestamp.from(((java.time.OffsetDateTime) v).toInstant())
                    : v instanceof java.time.LocalDateTime ? Timestamp.valueOf((java.time.LocalDateTime) v)
                    : Timestamp.valueOf(text(v));
            return rt == Timestamp.class ? ts : new TIMESTAMP(ts);
        }
        if (rt == java.sql.Date.class) return new java.sql.Date(((java.util.Date) convert(v, Timestamp.class)).getTime());
        if (rt == CLOB.class || rt == Clob.class) return v instanceof CLOB ? v : new CLOB(text(v));
        if (rt == BLOB.class || rt == Blob.class) return v instanceof BLOB ? v : new BLOB(bytes(v));
        if (rt == byte[].class) return bytes(v);
        if (rt == RAW.class) return new RAW(bytes(v));
        if (rt == BFILE.class) return new BFILE(bytes(v));
        if (rt == REF.class) return new REF(v);
        if (rt == OPAQUE.class) return v instanceof OPAQUE ? v : new OPAQUE(text(v));
        if (rt == ARRAY.class || rt == java.sql.Array.class) return fromH2(v);
        if (rt.isInstance(v)) return v;
        Object o = fromH2(v);
        if (rt.isInstance(o)) return o;
        if (rt == Integer.class || rt == Long.class || rt == Double.class)
            return convert(v, rt == Integer.class ? int.class : rt == Long.class ? long.class : double.class);
        throw new SQLException("cannot convert " + v.getClass().getName() + " to " + rt.getName());
    }

    static boolean isLob(Class<?> rt) {
        return rt == CLOB.class || rt == Clob.class || rt == BLOB.class || rt == Blob.class;
    }
}
