/*
 * Stand-in for the database vendor's oracle.sql.BLOB (a binary LOB locator), written from the
 * project's callers for the H2-based database stand-in. The content is held in memory; a BLOB
 * read from a row (the stand-in driver sets its LobTarget) writes changes back to that row.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Each write hands the LobTarget a copy of the full content, not just the changed range, and reads
 * return copies, so changing a returned array never changes the BLOB.
 */
public class BLOB extends Datum implements Blob {
    private static final long serialVersionUID = 1L;
    public static final int MODE_READONLY = 0;
    public static final int MODE_READWRITE = 1;
    public static final int DURATION_SESSION = 10;

    private byte[] data;
    private transient LobTarget target;

    public BLOB(byte[] content) { data = content == null ? new byte[0] : content.clone(); }

    /**
     * Ignores the connection, the cache flag and the duration and makes nothing in the database,
     * unlike the vendor method, which allocates a temporary LOB for the session.
     */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB((byte[]) null);
    }

    public void setLobTarget(LobTarget t) { target = t; }

    private void changed() throws SQLException { if (target != null) target.store(data.clone()); }

    /** The content is held in memory: there is nothing to open or close. */
    public void open(int mode) throws SQLException { }
    public void close() throws SQLException { }
    public void free() { }

    public Object toJdbc() { return this; }
    public byte[] getBytes() { return data.clone(); }

    public long length() { return data.length; }

    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1) throw new SQLException("invalid position " + pos);
        int from = (int) Math.min(pos - 1, data.length);
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    public InputStream getBinaryStream() { return new ByteArrayInputStream(data); }
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) {
        outer:
        for (int i = (int) start - 1; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i + 1;
        }
        return -1;
    }
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    private void put(long pos, byte[] b, int off, int len) throws SQLException {
        if (pos < 1) throw new SQLException("invalid position " + pos);
        int from = (int) pos - 1;
        if (data.length < from + len) data = Arrays.copyOf(data, from + len);
        System.arraycopy(b, off, data, from, len);
        changed();
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException { put(pos, bytes, 0, bytes.length); return bytes.length; }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        put(pos, bytes, offset, len);
        return len;
    }

    public OutputStream setBinaryStream(long pos) {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                try {
                    put(pos, toByteArray(), 0, size());
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }
    public OutputStream getBinaryOutputStream() { return setBinaryStream(1); }

    public void truncate(long len) throws SQLException { data = Arrays.copyOf(data, (int) len); changed(); }
}
