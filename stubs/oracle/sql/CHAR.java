/*
 * Stand-in for the database vendor's oracle.sql.CHAR (a character value in a database character
 * set), written from the project's callers for the H2-based database stand-in. Holds a String.
 */
package oracle.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CHAR extends Datum {
    private static final long serialVersionUID = 1L;
    /** The character set callers pass when building values; the stand-in keeps Java strings. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    private final String value;

    /**
     * Ignores charset, unlike the vendor's CHAR, which encodes the string.
     */
    public CHAR(String s, Charset charset) { value = s; }

    public Object toJdbc() { return value; }
    public String getString() { return value; }
    public String stringValue() { return value; }

    public boolean equals(Object o) {
        return o instanceof CHAR && java.util.Objects.equals(((CHAR) o).value, value);
    }
    public int hashCode() { return value == null ? 0 : value.hashCode(); }
}
