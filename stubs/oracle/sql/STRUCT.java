/*
 * Stand-in for the database vendor's oracle.sql.STRUCT (a value of an SQL object type), written
 * from the project's callers for the H2-based database stand-in. STRUCTs are stored in H2
 * JAVA_OBJECT columns (serialized) and passed to and from the stand-in's SQL functions.
 *
 * A STRUCT holds its SQL type name (schema-qualified, upper case, e.g. "MDSYS.SDO_GEOMETRY") and
 * its attributes in declaration order as plain Java values: numbers as java.math.BigDecimal,
 * strings as String, nested objects as STRUCT, collections as ARRAY, dates as
 * java.sql.Timestamp, SQL NULL as null. getOracleAttributes() gives the same as Datum
 * (NUMBER, CHAR, STRUCT, ARRAY, TIMESTAMP).
 *
 * SDO_GEOMETRY STRUCTs (type name "MDSYS.SDO_GEOMETRY") hold exactly five attributes:
 *   [0] SDO_GTYPE    BigDecimal (e.g. 2001, 2003), never null for a geometry
 *   [1] SDO_SRID     BigDecimal or null
 *   [2] SDO_POINT    STRUCT "MDSYS.SDO_POINT_TYPE" with attributes X, Y, Z (BigDecimal or null),
 *                    or null
 *   [3] SDO_ELEM_INFO ARRAY "MDSYS.SDO_ELEM_INFO_ARRAY" of BigDecimal, or null
 *   [4] SDO_ORDINATES ARRAY "MDSYS.SDO_ORDINATE_ARRAY" of BigDecimal, or null
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct {
    private static final long serialVersionUID = 1L;
    private final String typeName;
    private final Object[] attributes;

    public STRUCT(StructDescriptor desc, Connection conn, Object[] attributes) throws SQLException {
        // Uses only the descriptor's name; attributes are not checked or converted against the
        // type's definition, as the vendor's STRUCT does.
        this(desc.getName(), attributes);
    }

    /** Builds a value of the named object type from its attributes (normalised as described above). */
    public STRUCT(String typeName, Object[] attributes) {
        this.typeName = StructDescriptor.qualify(typeName);
        this.attributes = new Object[attributes == null ? 0 : attributes.length];
        for (int i = 0; i < this.attributes.length; i++)
            this.attributes[i] = toJava(attributes[i]);
    }

    /** The plain Java form of a value held in a STRUCT or ARRAY. */
    static Object toJava(Object o) {
        if (o instanceof NUMBER) return ((NUMBER) o).bigDecimalValue();
        if (o instanceof CHAR) return ((CHAR) o).getString();
        if (o instanceof TIMESTAMP) return ((TIMESTAMP) o).timestampValue();
        if (o instanceof BigDecimal) return o;
        if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue());
        if (o instanceof Number) return new BigDecimal(o.toString());
        return o;
    }

    /** The Datum form of a plain Java value held in a STRUCT or ARRAY. */
    static Datum toDatum(Object o) {
        if (o == null || o instanceof Datum) return (Datum) o;
        if (o instanceof BigDecimal) return new NUMBER((BigDecimal) o);
        if (o instanceof java.sql.Timestamp) return new TIMESTAMP((java.sql.Timestamp) o);
        return new CHAR(o.toString(), CHAR.DEFAULT_CHARSET);
    }

    public Object toJdbc() { return this; }

    public String getSQLTypeName() { return typeName; }

    public Object[] getAttributes() { return attributes.clone(); }

    /**
     * Ignores the map, which the vendor's class uses to map nested object types.
     */
    public Object[] getAttributes(Map<String, Class<?>> map) { return getAttributes(); }

    public Datum[] getOracleAttributes() {
        Datum[] d = new Datum[attributes.length];
        for (int i = 0; i < d.length; i++)
            d[i] = toDatum(attributes[i]);
        return d;
    }


    public String stringValue() {
        StringBuilder sb = new StringBuilder(typeName).append('(');
        for (int i = 0; i < attributes.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(attributes[i] instanceof BigDecimal ? ((BigDecimal) attributes[i]).toPlainString()
                    : attributes[i] == null ? "NULL" : attributes[i].toString());
        }
        return sb.append(')').toString();
    }

    public boolean equals(Object o) {
        return o instanceof STRUCT && ((STRUCT) o).typeName.equals(typeName)
                && java.util.Arrays.deepEquals(((STRUCT) o).attributes, attributes);
    }

    public int hashCode() { return typeName.hashCode() * 31 + java.util.Arrays.deepHashCode(attributes); }
}
