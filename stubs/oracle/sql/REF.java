/*
 * Stand-in for the database vendor's oracle.sql.REF, written from the project's callers for the
 * H2-based database stand-in. Holds the column's value as read from H2.
 */
package oracle.sql;

public class REF extends Datum {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public REF(Object value) { this.value = value; }

    public Object toJdbc() { return value; }
}
