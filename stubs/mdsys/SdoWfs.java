/*
 * Stands in for the database's WFS packages that the WFS code of 002_spatial calls: SDO_WFS_LOCK
 * (feature rows locked under a lock token, the map of lock tokens to database sessions),
 * SDO_WFS_PROCESS (functions the WFS queries use), the STRINGLIST and ROWPOINTERLIST collection
 * constructors and SDO_CS.TRANSFORM; H2 aliases in mdsys/aliases-wfs.sql point here. Locks are rows
 * of MDSYS.WFS_Locks$ and the token map is MDSYS.CurrentSessionTokenMap$ (schema/wfs.sql); a
 * session is H2's SESSION_ID().
 */
package mdsys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

import org.h2.tools.SimpleResultSet;

public final class SdoWfs {
    private SdoWfs() { }

    /** STRINGLIST(v, ...): MDSYS.STRINGLIST of the values. */
    public static Object stringList(String... v) throws SQLException { return new ARRAY("MDSYS.STRINGLIST", v); }

    /** ROWPOINTERLIST(v, ...): MDSYS.ROWPOINTERLIST of the values. */
    public static Object rowPointerList(String... v) throws SQLException { return new ARRAY("MDSYS.ROWPOINTERLIST", v); }

    private static List<String> strings(Object collection) {
        List<String> l = new ArrayList<>();
        Object e = collection instanceof java.sql.Array ? arrayOf((java.sql.Array) collection) : collection;
        if (e != null && e.getClass().isArray())
            for (int i = 0; i < java.lang.reflect.Array.getLength(e); i++) {
                Object v = java.lang.reflect.Array.get(e, i);
                l.add(v == null ? null : v.toString());
            }
        return l;
    }

    private static Object arrayOf(java.sql.Array a) {
        try {
            return a.getArray();
        } catch (SQLException e) {
            return null;
        }
    }

    /** SDO_WFS_PROCESS.ISROWIDIN(rowid, list): 1 if the row id is in the list, else 0. */
    public static int isRowIdIn(Object rowId, Object list) {
        return rowId != null && strings(list).contains(rowId.toString()) ? 1 : 0;
    }

    /** SDO_WFS_PROCESS.ISPKCOLIN(key, list): 1 if the key value is in the list, else 0. */
    public static int isPkColIn(Object key, Object list) {
        return key != null && strings(list).contains(key.toString()) ? 1 : 0;
    }

    /**
     * SDO_CS.TRANSFORM(geometry, srid): the geometry in the given coordinate system. The stand-in
     * has no coordinate system definitions, so only a geometry already in that system (or with
     * none) can be returned; any other transformation fails naming it.
     */
    public static STRUCT transform(STRUCT geom, int srid) throws SQLException {
        if (geom == null) return null;
        Object[] a = geom.getAttributes();
        Object s = a[1];
        if (s == null || ((Number) s).intValue() == srid) return geom;
        throw new SQLException("SDO_CS.TRANSFORM from SRID " + s + " to " + srid
                + ": coordinate system transformation needs the real database");
    }

    // ---------------------------------------------------------------- SDO_WFS_LOCK

    private static String session(Connection conn) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT SESSION_ID()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    private static int update(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        }
    }

    private static String query(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Drops the locks whose expiry has passed. */
    private static void expire(Connection conn) throws SQLException {
        update(conn, "DELETE FROM WFS_Locks$ WHERE expiryTS < CURRENT_TIMESTAMP");
    }

    /** SDO_WFS_LOCK.GENERATETOKENID: a new lock token, made the token of this session. */
    public static String generateTokenId(Connection conn) throws SQLException {
        String token = "WFSLOCK" + query(conn, "SELECT NEXT VALUE FOR wfs_lock_sq$");
        update(conn, "MERGE INTO CurrentSessionTokenMap$ KEY (lockId) VALUES (?, ?)", token, session(conn));
        return token;
    }

    /** SDO_WFS_LOCK.TRANSFERTOKENBYID(lockId): the lock token becomes the token of this session. */
    public static void transferTokenById(Connection conn, String lockId) throws SQLException {
        expire(conn);
        if (query(conn, "SELECT lockId FROM WFS_Locks$ WHERE lockId = ? FETCH FIRST 1 ROWS ONLY", lockId) == null
                && query(conn, "SELECT lockId FROM CurrentSessionTokenMap$ WHERE lockId = ?", lockId) == null)
            throw new SQLException("lock " + lockId + " does not exist or has expired");
        update(conn, "MERGE INTO CurrentSessionTokenMap$ KEY (lockId) VALUES (?, ?)", lockId, session(conn));
    }

    /** SDO_WFS_LOCK.QUERYTOKENSESSIONMAP(lockId): the session the lock token belongs to, or null. */
    public static String queryTokenSessionMap(Connection conn, String lockId) throws SQLException {
        return query(conn, "SELECT sessionToken FROM CurrentSessionTokenMap$ WHERE lockId = ?", lockId);
    }

    /** SDO_WFS_LOCK.UPDATETOKENSESSIONMAP(lockId, session): maps the lock token to the session. */
    public static void updateTokenSessionMap(Connection conn, String lockId, String sessionToken) throws SQLException {
        update(conn, "MERGE INTO CurrentSessionTokenMap$ KEY (lockId) VALUES (?, ?)", lockId, sessionToken);
    }

    /** SDO_WFS_LOCK.DELETETOKENSESSIONMAP(lockId): releases every lock of the token. */
    public static void deleteTokenSessionMap(Connection conn, String lockId) throws SQLException {
        update(conn, "DELETE FROM WFS_Locks$ WHERE lockId = ?", lockId);
        update(conn, "DELETE FROM CurrentSessionTokenMap$ WHERE lockId = ?", lockId);
    }

    /** SDO_WFS_LOCK.RESETTOKENEXPIRY(lockId): the token's locks expire now. */
    public static void resetTokenExpiry(Connection conn, String lockId) throws SQLException {
        update(conn, "UPDATE WFS_Locks$ SET expiryTS = CURRENT_TIMESTAMP WHERE lockId = ?", lockId);
    }

    /** The lock token of this session: the one it holds, else a new one. */
    private static String sessionLock(Connection conn) throws SQLException {
        String token = query(conn, "SELECT lockId FROM CurrentSessionTokenMap$ WHERE sessionToken = ?"
                + " ORDER BY lockId DESC FETCH FIRST 1 ROWS ONLY", session(conn));
        return token != null ? token : generateTokenId(conn);
    }

    private static SimpleResultSet lockResult(boolean withToken) {
        SimpleResultSet result = new SimpleResultSet();
        if (withToken) result.addColumn("TOKEN", Types.VARCHAR, 4000, 0);
        result.addColumn("LOCKED", Types.JAVA_OBJECT, 0, 0);
        result.addColumn("NOTLOCKED", Types.JAVA_OBJECT, 0, 0);
        return result;
    }

    /**
     * SDO_WFS_LOCK.LOCKROWSBYID(owner, table, alias, expiry, lockAll, keyColumns, flag, ids,
     * order, orderSub, numRows), with OUT lists of the locked and the not locked ids: locks the
     * feature rows of owner.table whose key values (the key column values joined by ",") are in
     * ids, at most numRows of them (all for a negative number), for expiry minutes, under the lock
     * token of this session (a new one if it has none). Returns one row: the token, the locked
     * ids, the not locked ids.
     */
    public static ResultSet lockRowsById(Connection conn, String owner, String table, String alias,
            int expiry, String lockAll, Object keyColumns, String flag, Object ids,
            String order, String orderSub, int numRows) throws SQLException {
        SimpleResultSet result = lockResult(true);
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) return result;
        expire(conn);
        String token = sessionLock(conn);
        Object[] lists = lockRows(conn, token, owner, table, expiry, lockAll, ids, numRows);
        result.addRow(token, lists[0], lists[1]);
        return result;
    }

    /**
     * SDO_WFS_LOCK.LOCKROWSBYID(token, owner, table, ...): the same under a given lock token;
     * returns one row: the locked ids, the not locked ids.
     */
    public static ResultSet lockRowsById(Connection conn, String token, String owner, String table, String alias,
            int expiry, String lockAll, Object keyColumns, String flag, Object ids,
            String order, String orderSub, int numRows) throws SQLException {
        SimpleResultSet result = lockResult(false);
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) return result;
        expire(conn);
        Object[] lists = lockRows(conn, token, owner, table, expiry, lockAll, ids, numRows);
        result.addRow(lists[0], lists[1]);
        return result;
    }

    /**
     * Locks the ids not locked under another token. With lockAll "Y" a row locked under another
     * token fails the call and no row is locked.
     */
    private static Object[] lockRows(Connection conn, String token, String owner, String table,
            int expiry, String lockAll, Object ids, int numRows) throws SQLException {
        String tableName = (owner + "." + table).toUpperCase();
        List<String> locked = new ArrayList<>();
        List<String> notLocked = new ArrayList<>();
        for (String id : strings(ids)) {
            if (numRows >= 0 && locked.size() >= numRows) break;
            String holder = query(conn, "SELECT lockId FROM WFS_Locks$ WHERE tableName = ? AND keyValue = ?",
                    tableName, id);
            if (holder == null || holder.equals(token)) locked.add(id);
            else notLocked.add(id);
        }
        if ("Y".equalsIgnoreCase(lockAll) && !notLocked.isEmpty())
            throw new SQLException("rows " + notLocked + " of " + tableName + " are locked by another lock");
        Timestamp expiryTS = new Timestamp(System.currentTimeMillis() + 60000L * Math.max(expiry, 0));
        for (String id : locked)
            update(conn, "MERGE INTO WFS_Locks$ KEY (tableName, keyValue) VALUES (?, ?, ?, ?, ?)",
                    token, tableName, id, expiryTS, session(conn));
        return new Object[] {rowPointerList(locked.toArray(new String[0])),
                rowPointerList(notLocked.toArray(new String[0]))};
    }

    /**
     * SDO_WFS_LOCK.UNLOCKROWSBYID(lockId, owner, table, alias, keyColumns, releaseAll, ids):
     * releases the token's locks on owner.table, all of them with releaseAll "Y", else those of
     * the given ids.
     */
    public static void unLockRowsById(Connection conn, String lockId, String owner, String table, String alias,
            Object keyColumns, String releaseAll, Object ids) throws SQLException {
        String tableName = (owner + "." + table).toUpperCase();
        if ("Y".equalsIgnoreCase(releaseAll)) {
            update(conn, "DELETE FROM WFS_Locks$ WHERE lockId = ? AND tableName = ?", lockId, tableName);
            return;
        }
        for (String id : strings(ids))
            update(conn, "DELETE FROM WFS_Locks$ WHERE lockId = ? AND tableName = ? AND keyValue = ?",
                    lockId, tableName, id);
    }

    // ---------------------------------------------------------------- what needs the database

    /**
     * SDO_WFS_PROCESS.GRANT.../REVOKE...: the grants of feature types and WFS metadata to database
     * users and roles; the stand-in has no users, roles or privileges.
     */
    public static void grants(String user) throws SQLException {
        throw new SQLException("SDO_WFS_PROCESS grants and revokes (database users, roles and privileges)"
                + " need the real database");
    }

    /** The same for one feature type (namespace, name, user). */
    public static void grants(String ns, String name, String user) throws SQLException {
        grants(user);
    }

    /** SDO_WFS_PROCESS.PREPARE_FOR_EXPORT_... and INITIALIZE_AFTER_IMPORT: export and import. */
    public static String exportImport() throws SQLException {
        throw new SQLException("SDO_WFS_PROCESS export and import of feature types (data pump) need the real"
                + " database");
    }

    /** The same with the "run the script manually" flag. */
    public static String exportImport(String manually) throws SQLException { return exportImport(); }

    /** The same for a list of feature types. */
    public static String exportImport(Object featureTypes, String manually) throws SQLException { return exportImport(); }
}
