/*
 * Stand-in for the database vendor's oracle.sql.BFILE, written from the project's callers for the
 * H2-based database stand-in. Holds the column's value as read from H2.
 */
package oracle.sql;

public class BFILE extends Datum {
    private static final long serialVersionUID = 1L;
    private final byte[] value;

    public BFILE(byte[] value) { this.value = value; }

    public Object toJdbc() { return value; }
}
