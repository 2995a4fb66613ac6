/*
 * Stand-in for the database vendor's oracle.sql.ROWID (a row address), written from the
 * project's callers for the H2-based database stand-in. Holds H2's _ROWID_ of the row.
 */
package oracle.sql;

public class ROWID extends Datum {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public ROWID(Object rowid) { value = rowid; }

    public Object toJdbc() { return value; }
}
