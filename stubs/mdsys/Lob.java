/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): EMPTY_BLOB(), published by mdsys/aliases.sql.
 */
package mdsys;

public final class Lob {
    private Lob() { }

    public static java.sql.Blob emptyBlob(java.sql.Connection c) throws java.sql.SQLException { return c.createBlob(); }
}
