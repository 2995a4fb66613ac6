/*
 * Stand-in for the database vendor's oracle.sql.Datum (base of the SQL value classes), written
 * from the project's callers for the H2-based database stand-in. Values are Serializable so that
 * they can be stored in H2 JAVA_OBJECT columns.
 */
package oracle.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class Datum implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The Java value held (BigDecimal, String, Long, Timestamp, Object[], ...). */
    public abstract Object toJdbc() throws SQLException;

    public String stringValue() throws SQLException {
        Object o = toJdbc();
        return o == null ? null : o.toString();
    }

    /**
     * Parses any value's text, whereas the vendor's Datum throws here unless a subclass converts.
     */
    public BigDecimal bigDecimalValue() throws SQLException {
        Object o = toJdbc();
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Number) return new BigDecimal(o.toString());
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new SQLException("not a number: " + o);
        }
    }


    public String toString() {
        try {
            return stringValue();
        } catch (SQLException e) {
            return super.toString();
        }
    }
}
