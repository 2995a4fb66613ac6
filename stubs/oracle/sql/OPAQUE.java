/*
 * Stand-in for the database vendor's oracle.sql.OPAQUE (an opaque value such as XMLType as read
 * from a result set), written from the project's callers for the H2-based database stand-in.
 * The stand-in stores XMLType values as text; OPAQUE holds that text.
 */
package oracle.sql;

public class OPAQUE extends Datum {
    private static final long serialVersionUID = 1L;
    private final String value;

    public OPAQUE(String xmlText) { value = xmlText; }

    public Object toJdbc() { return value; }

    /** The stand-in's opaque values are XMLType values. */
    public OpaqueDescriptor getDescriptor() { return new OpaqueDescriptor("SYS.XMLTYPE"); }
    public String stringValue() { return value; }
}
