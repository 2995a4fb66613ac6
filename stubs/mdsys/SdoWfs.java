/*
 * Stands in for the database's WFS packages that the WFS code of 002_spatial calls: SDO_WFS_LOCK
 * (feature rows locked under a lock token, the map of lock tokens to database sessions, the
 * registration of feature tables whose changes are logged for the WFS cache), SDO_WFS_PROCESS
 * (functions the WFS queries use, the storing of the documents of document-based feature types,
 * their tables' triggers, grants) and the STRINGLIST, STRINGLISTLIST and ROWPOINTERLIST collection
 * constructors; H2 aliases in mdsys/aliases-wfs.sql point here. Locks are rows of
 * MDSYS.WFS_Locks$ and the token map is MDSYS.CurrentSessionTokenMap$ (schema/wfs.sql); a
 * session is H2's SESSION_ID(). ChangeLogTrigger (made by registerFeatureTable) logs each row a
 * statement inserts, updates or deletes in MDSYS.WFS_featureTableUpdated$ for WFSCacheSyncThread;
 * genRecordTypeProcessingLogic logs a published type in MDSYS.WFS_featureTableMDUpdated$.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;

import org.h2.tools.SimpleResultSet;

public final class SdoWfs {
    private SdoWfs() { }

    /** STRINGLIST(v, ...): MDSYS.STRINGLIST of the values. */
    public static Object stringList(String... v) throws SQLException { return new ARRAY("MDSYS.STRINGLIST", v); }

    /** STRINGLISTLIST(v, ...): MDSYS.STRINGLISTLIST of the STRINGLIST values. */
    public static Object stringListList(Object... v) throws SQLException { return new ARRAY("MDSYS.STRINGLISTLIST", v); }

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

    /**
     * SDO_WFS_LOCK.REGISTERFEATURETABLE(owner, table): the changes of the feature table's rows are
     * logged from now on (ChangeLogTrigger), so that the WFS cache follows changes made outside
     * the WFS.
     */
    public static void registerFeatureTable(Connection conn, String owner, String table) throws SQLException {
        String t = SdoCsw.name(owner) + "." + SdoCsw.name(table);
        try (java.sql.Statement st = conn.createStatement()) {
            st.execute("CREATE TRIGGER IF NOT EXISTS " + SdoCsw.name(owner) + ".\"" + table.toUpperCase()
                    + "_WFS_LOG\" AFTER INSERT, UPDATE ON " + t + " FOR EACH ROW CALL \"mdsys.SdoWfs$ChangeLogTrigger\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS " + SdoCsw.name(owner) + ".\"" + table.toUpperCase()
                    + "_WFS_DLOG\" BEFORE DELETE ON " + t + " FOR EACH ROW CALL \"mdsys.SdoWfs$ChangeLogTrigger\"");
        }
    }

    /**
     * Trigger of a registered feature table: one row of MDSYS.WFS_featureTableUpdated$ per feature
     * type published on the table (its dataPointer), holding the changed row's rowid (found by
     * the table's primary key; without one the row list is null: the whole table is reloaded).
     */
    public static final class ChangeLogTrigger implements org.h2.api.Trigger {
        private String table, dataPointer;
        private final List<Integer> key = new ArrayList<>();
        private final List<String> keyNames = new ArrayList<>();

        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) throws SQLException {
            this.table = "\"" + schema + "\".\"" + table + "\"";
            this.dataPointer = schema + "." + table;
            try (PreparedStatement ps = c.prepareStatement("SELECT K.COLUMN_NAME, C.ORDINAL_POSITION"
                    + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                    + " ON K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME"
                    + " JOIN INFORMATION_SCHEMA.COLUMNS C ON C.TABLE_SCHEMA = T.TABLE_SCHEMA AND C.TABLE_NAME = T.TABLE_NAME"
                    + " AND C.COLUMN_NAME = K.COLUMN_NAME WHERE T.TABLE_SCHEMA = ? AND T.TABLE_NAME = ?"
                    + " AND T.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.ORDINAL_POSITION")) {
                ps.setString(1, schema);
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        keyNames.add("\"" + rs.getString(1) + "\"");
                        key.add(rs.getInt(2) - 1);
                    }
                }
            }
        }

        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            Object[] row = newRow != null ? newRow : oldRow;
            Object rows = null;
            if (!key.isEmpty()) {
                StringBuilder where = new StringBuilder();
                for (String k : keyNames) where.append(where.length() == 0 ? "" : " AND ").append(k).append(" = ?");
                try (PreparedStatement q = c.prepareStatement("SELECT _ROWID_ FROM " + table + " WHERE " + where)) {
                    for (int i = 0; i < key.size(); i++) q.setObject(i + 1, row[key.get(i)]);
                    try (ResultSet rs = q.executeQuery()) {
                        if (rs.next()) rows = rowPointerList(rs.getString(1));
                    }
                }
            }
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO WFS_featureTableUpdated$"
                    + " (featureTypeNsUrl, featureTypeName, updateTS, rowList) SELECT namespaceUrl, featureTypeName,"
                    + " CURRENT_TIMESTAMP, ? FROM WFS_FeatureType$ WHERE UPPER(dataPointer) = ?")) {
                ins.setObject(1, rows, Types.JAVA_OBJECT);
                ins.setString(2, dataPointer);
                ins.executeUpdate();
            }
        }
    }

    // ---------------------------------------------------------------- SDO_WFS_PROCESS

    /** The table (OWNER.WFS_FT_<id>$) of a published feature type. */
    private static String dataPointer(Connection c, String ns, String name) throws SQLException {
        return query(c, "SELECT dataPointer FROM WFS_FeatureType$ WHERE namespaceUrl = ? AND featureTypeName = ?", ns, name);
    }

    /**
     * SDO_WFS_PROCESS.GENRECORDTYPEPROCESSINGLOGIC(ns, name): the triggers of a document-based
     * feature type's table that put the rowids of the rows a statement updates or deletes into
     * MDSYS.WFS_TRG_TABLE_TEMP$ (SdoCsw.RecordTableTrigger). It is the last call of publishing,
     * so the type is logged here in MDSYS.WFS_featureTableMDUpdated$: WFSCacheSyncThread loads
     * the published type into a running cache.
     */
    public static void genRecordTypeProcessingLogic(Connection c, String ns, String name) throws SQLException {
        SdoCsw.recordTableTriggers(c, dataPointer(c, ns, name), "WFS feature");
        update(c, "INSERT INTO WFS_featureTableMDUpdated$ (featureTypeNsUrl, featureTypeName) VALUES (?, ?)", ns, name);
    }

    /**
     * SDO_WFS_PROCESS.PREPROCESSINSERT(xml, idPaths, spatialCols, spatialColPaths, srsInfo,
     * collPaths, collSrsInfo, ns, name, typeId, owner, table, srsNS, isGML3, spatialColSrids,
     * collSrids, OUT id): stores a feature of a document-based feature type in its table: the key
     * (PKCOL) read at the id paths (else the next value of the type's sequence OWNER.FT_<id>_SQ$),
     * the document, the geometries read at the spatial paths into SPATIALCOLn; gives the key.
     */
    public static String preProcessInsert(Connection c, Object xml, Object idPaths, Object spatialCols,
            Object spatialColPaths, Object srsInfo, Object collPaths, Object collSrsInfo, String ns, String name,
            BigDecimal typeId, String owner, String table, String srsNS, String isGML3, Object spatialColSrids,
            Object collSrids) throws SQLException {
        oracle.sql.OPAQUE doc = (oracle.sql.OPAQUE) xml;
        String id = SdoCsw.recordId(doc, idPaths);
        if (id == null) id = query(c, "SELECT NEXT VALUE FOR " + SdoCsw.name(owner) + ".FT_" + typeId.toBigInteger() + "_SQ$");
        Object[] paths = SdoCsw.elements(spatialColPaths);
        int n = paths == null ? 0 : paths.length;
        StringBuilder cols = new StringBuilder("PKCOL, DATACOL"), vals = new StringBuilder("?, ?");
        for (int i = 0; i < n; i++) {
            cols.append(", SPATIALCOL").append(i);
            vals.append(", ?");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + SdoCsw.name(owner) + "." + SdoCsw.name(table)
                + " (" + cols + ") VALUES (" + vals + ")")) {
            ps.setString(1, id);
            ps.setObject(2, doc);
            for (int i = 0; i < n; i++) ps.setObject(3 + i, SdoCsw.geometry(doc, paths[i], SdoCsw.srid(spatialColSrids, i)));
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * SDO_WFS_PROCESS.PREPROCESSUPDATE(xml, key, spatialColFlags, collFlags, idPaths, spatialCols,
     * spatialColPaths, srsInfo, collPaths, collSrsInfo, ns, name, typeId, owner, table, srsNS,
     * isGML3, spatialColSrids, collSrids, idChanged, OUT key): after a feature's document changed,
     * sets the spatial columns whose paths are given (the others null) from the new document and,
     * when idPaths are given, its key; gives the key.
     */
    public static String preProcessUpdate(Connection c, Object xml, String key, Object spatialColFlags, Object collFlags,
            Object idPaths, Object spatialCols, Object spatialColPaths, Object srsInfo, Object collPaths,
            Object collSrsInfo, String ns, String name, BigDecimal typeId, String owner, String table, String srsNS,
            String isGML3, Object spatialColSrids, Object collSrids, BigDecimal idChanged) throws SQLException {
        oracle.sql.OPAQUE doc = (oracle.sql.OPAQUE) xml;
        String newKey = idPaths == null ? null : SdoCsw.recordId(doc, idPaths);
        if (newKey == null) newKey = key;
        Object[] paths = SdoCsw.elements(spatialColPaths);
        List<Object> values = new ArrayList<>();
        StringBuilder set = new StringBuilder("PKCOL = ?");
        values.add(newKey);
        for (int i = 0; paths != null && i < paths.length; i++) {
            if (paths[i] == null) continue;
            set.append(", SPATIALCOL").append(i).append(" = ?");
            values.add(SdoCsw.geometry(doc, paths[i], SdoCsw.srid(spatialColSrids, i)));
        }
        values.add(key);
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + SdoCsw.name(owner) + "." + SdoCsw.name(table)
                + " SET " + set + " WHERE PKCOL = ?")) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        }
        return newKey;
    }

    /**
     * SDO_WFS_PROCESS.GRANTFEATURETYPETOUSER / REVOKEFEATURETYPEFROMUSER (ns, name, user): the
     * feature type's role wfs_typerole_<id> granted to (revoked from) the user.
     */
    public static void grantFeatureTypeToUser(Connection c, String ns, String name, String user) throws SQLException {
        role(c, true, "WFS_TYPEROLE_" + featureTypeId(c, ns, name), user);
    }

    public static void revokeFeatureTypeFromUser(Connection c, String ns, String name, String user) throws SQLException {
        role(c, false, "WFS_TYPEROLE_" + featureTypeId(c, ns, name), user);
    }

    private static String featureTypeId(Connection c, String ns, String name) throws SQLException {
        String id = query(c, "SELECT featureTypeId FROM WFS_FeatureType$ WHERE namespaceUrl = ? AND featureTypeName = ?", ns, name);
        if (id == null) throw new SQLException("feature type " + ns + ":" + name + " not found");
        return id;
    }

    /**
     * SDO_WFS_PROCESS.GRANTMDACCESSTOUSER / REVOKEMDACCESSFROMUSER (user): the WFS metadata tables
     * (MDSYS.WFS_*) granted to (revoked from) the user.
     */
    public static void grantMDAccessToUser(Connection c, String user) throws SQLException {
        tables(c, true, "WFS", user);
    }

    public static void revokeMDAccessFromUser(Connection c, String user) throws SQLException {
        tables(c, false, "WFS", user);
    }

    /** GRANT role TO user, or REVOKE role FROM user. */
    static void role(Connection c, boolean grant, String role, String user) throws SQLException {
        try (java.sql.Statement st = c.createStatement()) {
            st.execute((grant ? "GRANT " : "REVOKE ") + SdoCsw.name(role) + (grant ? " TO " : " FROM ") + SdoCsw.name(user));
        }
    }

    /** Every privilege on the metadata tables (PUBLIC.<prefix>_...) granted to, or revoked from, the user. */
    static void tables(Connection c, boolean grant, String prefix, String user) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE"
                + " TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE' AND LEFT(TABLE_NAME, ?) = ?")) {
            ps.setInt(1, prefix.length() + 1);
            ps.setString(2, prefix + "_");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) names.add("PUBLIC.\"" + rs.getString(1) + "\"");
            }
        }
        try (java.sql.Statement st = c.createStatement()) {
            for (String t : names)
                st.execute((grant ? "GRANT ALL ON " : "REVOKE ALL ON ") + t + (grant ? " TO " : " FROM ") + SdoCsw.name(user));
        }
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
