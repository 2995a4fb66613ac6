/*
 * Stand-in for the database vendor's oracle.sql.TIMESTAMP, written from the project's callers
 * for the H2-based database stand-in. Holds a java.sql.Timestamp.
 */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP extends Datum {
    private static final long serialVersionUID = 1L;
    private final Timestamp value;

    public TIMESTAMP(Timestamp ts) { value = ts; }

    public Object toJdbc() { return value; }
    public Timestamp timestampValue() { return value; }
}
