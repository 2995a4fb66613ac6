/*
 * Part of the stand-in for the database vendor's LOB classes (oracle.sql.CLOB/BLOB): where a
 * LOB read from a row is written, the stand-in's driver stores the new content back in that row.
 */
package oracle.sql;

import java.sql.SQLException;

public interface LobTarget {
    /** Stores the LOB's whole new content (String for a CLOB, byte[] for a BLOB). */
    void store(Object content) throws SQLException;
}
