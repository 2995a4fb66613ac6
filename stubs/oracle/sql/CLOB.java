/*
 * Stand-in for the database vendor's oracle.sql.CLOB (a character LOB locator), written from the
 * project's callers for the H2-based database stand-in. The content is held in memory; a CLOB
 * read from a row (the stand-in driver sets its LobTarget) writes changes back to that row.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Each write, including closing an output stream or writer, sends the full text to the LobTarget;
 * bytes or characters written to such a stream reach the CLOB only when it is closed.
 */
public class CLOB extends Datum implements Clob {
    private static final long serialVersionUID = 1L;
    public static final int MODE_READONLY = 0;
    public static final int MODE_READWRITE = 1;
    public static final int DURATION_SESSION = 10;

    private StringBuilder text = new StringBuilder();
    private transient LobTarget target;

    public CLOB(String content) { if (content != null) text.append(content); }

    /**
     * Ignores the connection, the cache flag and the duration, and no temporary LOB is made in the
     * database, as the vendor method would make one.
     */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB((String) null);
    }

    public void setLobTarget(LobTarget t) { target = t; }

    private void changed() throws SQLException { if (target != null) target.store(text.toString()); }

    /** The content is held in memory: there is nothing to open or close. */
    public void open(int mode) throws SQLException { }
    public void close() throws SQLException { }
    public void free() { }

    public Object toJdbc() { return this; }
    public String stringValue() { return text.toString(); }

    public long length() { return text.length(); }

    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1) throw new SQLException("invalid position " + pos);
        int from = (int) Math.min(pos - 1, text.length());
        return text.substring(from, Math.min(text.length(), from + length));
    }

    public Reader getCharacterStream() { return new StringReader(text.toString()); }
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }
    public InputStream getAsciiStream() { return asciiStreamValue(); }
    public InputStream asciiStreamValue() { return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.ISO_8859_1)); }

    public long position(String search, long start) {
        int i = text.indexOf(search, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }
    public long position(Clob search, long start) throws SQLException {
        return position(search.getSubString(1, (int) search.length()), start);
    }

    private void put(long pos, String s) throws SQLException {
        if (pos < 1) throw new SQLException("invalid position " + pos);
        int from = (int) pos - 1;
        while (text.length() < from) text.append(' ');
        text.replace(from, Math.min(text.length(), from + s.length()), s);
        changed();
    }

    public int setString(long pos, String str) throws SQLException { put(pos, str); return str.length(); }
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    public OutputStream setAsciiStream(long pos) {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                try {
                    put(pos, new String(toByteArray(), StandardCharsets.ISO_8859_1));
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }
    public OutputStream getAsciiOutputStream() { return setAsciiStream(1); }

    public Writer setCharacterStream(long pos) {
        return new CharArrayWriter() {
            public void close() {
                try {
                    put(pos, toString());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public void truncate(long len) throws SQLException { text.setLength((int) len); changed(); }
}
