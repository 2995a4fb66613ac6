/*
 * Stand-in for the database vendor's oracle.sql.ARRAY (a value of an SQL collection type),
 * written from the project's callers for the H2-based database stand-in. Stored in H2
 * JAVA_OBJECT columns (serialized) like STRUCT.
 *
 * Elements are held as plain Java values (BigDecimal for numbers, String, STRUCT, ARRAY,
 * Timestamp, null), see STRUCT. getArray() returns an array whose component type is the class
 * of the elements (BigDecimal[], String[], STRUCT[], ...); an empty or all-null array of a
 * numeric collection type (name holding NUMBER, NUM_, ORDINATE, ELEM_INFO) is BigDecimal[].
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * Copies the given elements once at construction, turning vendor values into plain Java ones, and
 * answers every accessor from that copy; the connection argument is never read.
 */
public class ARRAY extends Datum implements java.sql.Array {
    private static final long serialVersionUID = 1L;
    private final String typeName;
    private final Object[] elements;

    /**
     * @param elements an array of any element type: Object[], Datum[], String[], long[], int[],
     *                 double[], ...
     */
    public ARRAY(ArrayDescriptor desc, Connection conn, Object elements) throws SQLException {
        this(desc.getName(), elements);
    }

    public ARRAY(String typeName, Object elements) throws SQLException {
        this.typeName = StructDescriptor.qualify(typeName);
        if (elements == null) {
            this.elements = new Object[0];
        } else if (!elements.getClass().isArray()) {
            throw new SQLException("not an array: " + elements.getClass().getName());
        } else {
            int n = java.lang.reflect.Array.getLength(elements);
            this.elements = new Object[n];
            for (int i = 0; i < n; i++)
                this.elements[i] = STRUCT.toJava(java.lang.reflect.Array.get(elements, i));
        }
    }

    public Object toJdbc() { return this; }

    public ArrayDescriptor getDescriptor() { return new ArrayDescriptor(typeName); }

    public String getSQLTypeName() { return typeName; }

    public int length() { return elements.length; }

    private Class<?> elementClass() {
        Class<?> c = null;
        for (Object e : elements) {
            if (e == null) continue;
            if (c == null) c = e.getClass();
            else if (c != e.getClass()) return Object.class;
        }
        if (c != null) return c;
        return typeName.matches(".*(NUMBER|NUM_|ORDINATE|ELEM_INFO).*") ? BigDecimal.class : Object.class;
    }

    public Object getArray() {
        Object[] a = (Object[]) java.lang.reflect.Array.newInstance(elementClass(), elements.length);
        System.arraycopy(elements, 0, a, 0, a.length);
        return a;
    }

    /**
     * The type map is ignored, so elements come back as stored, whereas the vendor class maps
     * object-type elements to the classes the map names.
     */
    public Object getArray(Map<String, Class<?>> map) { return getArray(); }

    public Object getArray(long index, int count) {
        Object[] a = (Object[]) java.lang.reflect.Array.newInstance(elementClass(), count);
        System.arraycopy(elements, (int) index - 1, a, 0, count);
        return a;
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) { return getArray(index, count); }

    public Datum[] getOracleArray() {
        Datum[] d = new Datum[elements.length];
        for (int i = 0; i < d.length; i++)
            d[i] = STRUCT.toDatum(elements[i]);
        return d;
    }

    private Number number(int i) throws SQLException {
        if (elements[i] instanceof Number) return (Number) elements[i];
        if (elements[i] == null) return 0;
        return STRUCT.toDatum(elements[i]).bigDecimalValue();
    }

    public int[] getIntArray() throws SQLException {
        int[] a = new int[elements.length];
        for (int i = 0; i < a.length; i++) a[i] = number(i).intValue();
        return a;
    }

    public long[] getLongArray() throws SQLException {
        long[] a = new long[elements.length];
        for (int i = 0; i < a.length; i++) a[i] = number(i).longValue();
        return a;
    }

    public double[] getDoubleArray() throws SQLException {
        double[] a = new double[elements.length];
        for (int i = 0; i < a.length; i++) a[i] = number(i).doubleValue();
        return a;
    }

    public String getBaseTypeName() {
        Class<?> c = elementClass();
        return c == BigDecimal.class ? "NUMBER" : c == String.class ? "VARCHAR2" : typeName;
    }

    public int getBaseType() {
        Class<?> c = elementClass();
        return c == BigDecimal.class ? java.sql.Types.NUMERIC : c == String.class ? java.sql.Types.VARCHAR
                : c == STRUCT.class ? java.sql.Types.STRUCT : java.sql.Types.JAVA_OBJECT;
    }

    /**
     * Always throws SQLFeatureNotSupportedException, while the vendor class returns the elements
     * as a result set of index and value rows; the three overloads below delegate here, so they
     * throw too.
     */
    public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException("ARRAY.getResultSet"); }
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
    public ResultSet getResultSet(long index, int count) throws SQLException { return getResultSet(); }
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
    /**
     * Does nothing, so the array stays readable after free, whereas JDBC expects a freed array to
     * throw on later calls.
     */
    public void free() { }

    public String stringValue() {
        StringBuilder sb = new StringBuilder(typeName).append('(');
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(elements[i] instanceof BigDecimal ? ((BigDecimal) elements[i]).toPlainString() : String.valueOf(elements[i]));
        }
        return sb.append(')').toString();
    }

    public boolean equals(Object o) {
        return o instanceof ARRAY && ((ARRAY) o).typeName.equals(typeName)
                && java.util.Arrays.deepEquals(((ARRAY) o).elements, elements);
    }

    public int hashCode() { return typeName.hashCode() * 31 + java.util.Arrays.deepHashCode(elements); }
}
