/*
 * Stand-in for the database vendor's oracle.sql.NUMBER (an SQL NUMBER value), written from the
 * project's callers for the H2-based database stand-in. Holds a BigDecimal.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Keeps only the BigDecimal, with no vendor byte encoding; equality ignores scale, so 1.0 equals
 * 1.00, and stringValue strips trailing zeros, giving 1.5 for 1.50.
 */
public class NUMBER extends Datum {
    private static final long serialVersionUID = 1L;
    private final BigDecimal value;

    public NUMBER(int i) { value = BigDecimal.valueOf(i); }
    public NUMBER(double d) { value = BigDecimal.valueOf(d); }
    public NUMBER(BigDecimal d) { value = d; }

    /** From a Number or a String holding a number. */
    public NUMBER(Object o) throws java.sql.SQLException {
        if (o instanceof BigDecimal) value = (BigDecimal) o;
        else if (o instanceof Double || o instanceof Float) value = BigDecimal.valueOf(((Number) o).doubleValue());
        else if (o instanceof Number) value = new BigDecimal(o.toString());
        else if (o instanceof Datum) value = ((Datum) o).bigDecimalValue();
        else {
            try {
                value = new BigDecimal(String.valueOf(o).trim());
            } catch (NumberFormatException e) {
                throw new java.sql.SQLException("invalid number: " + o);
            }
        }
    }

    public Object toJdbc() { return value; }
    public BigDecimal bigDecimalValue() { return value; }
    public BigInteger bigIntegerValue() { return value.toBigInteger(); }
    public double doubleValue() { return value.doubleValue(); }
    public float floatValue() { return value.floatValue(); }
    public int intValue() { return value.intValue(); }
    public long longValue() { return value.longValue(); }
    public String stringValue() { return value.stripTrailingZeros().toPlainString(); }

    public boolean equals(Object o) {
        return o instanceof NUMBER && ((NUMBER) o).value.compareTo(value) == 0;
    }
    public int hashCode() { return Double.hashCode(value.doubleValue()); }
}
