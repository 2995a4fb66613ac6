/*
 * Stands in for the database's CSW package SDO_CSW_PROCESS that the CSW code of 002_spatial
 * calls (H2 aliases in mdsys/aliases-csw.sql), and for the triggers the database keeps on the
 * CSW tables (created by schema/csw.sql and by the record type tables' scripts):
 * - preProcessInsert / preProcessUpdate store a record of a record type: the record id read at
 *   the type's id paths, the geometries read at its spatial paths (GML, read with JTS) into the
 *   SPATIALCOLn columns of the type's table OWNER.CSW_RT_<id>$;
 * - RecordTableTrigger (made by genRecordTypeProcessingLogic) puts the rowid of each row a
 *   statement updates or deletes in a record type table into MDSYS.CSW_TRG_TABLE_TEMP$ (whose
 *   rows the transaction code reads and deletes after the statement), and the same for the
 *   tables of document-based WFS feature types into MDSYS.WFS_TRG_TABLE_TEMP$; the published
 *   type is logged in MDSYS.CSW_RecordTableMDUpdated$ for CSWCacheSyncThread;
 * - DomainTrigger logs each change of MDSYS.CSW_DomainInfo$ in MDSYS.CSW_RecordDomainUpdated$
 *   for CSWCacheSyncThread.
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;

import org.h2.api.Trigger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.gml2.GMLReader;

public final class SdoCsw {
    private SdoCsw() { }

    /** The elements of a collection value (ARRAY) as Java values; null for null. */
    static Object[] elements(Object collection) {
        if (collection == null) return null;
        return (Object[]) ((ARRAY) collection).getArray();
    }

    static String name(String s) throws SQLException {
        if (!s.matches("[A-Za-z][A-Za-z0-9_$#]*")) throw new SQLException("invalid SQL name: " + s);
        return s.toUpperCase();
    }

    /** The first value found at the (xpath, namespace declarations) pairs of the list. */
    static String recordId(OPAQUE xml, Object idPaths) throws SQLException {
        Object[] p = elements(idPaths);
        if (p == null) return null;
        for (int i = 0; i + 1 < p.length; i += 2) {
            String v = Xml.extractValue(xml, (String) p[i], "null".equals(p[i + 1]) ? null : (String) p[i + 1]);
            if (v != null && v.trim().length() > 0) return v.trim();
        }
        return null;
    }

    /**
     * The geometry of one spatial column: the GML element at the first of the column's
     * (xpath, namespace declarations) alternatives that selects one, in the column's SRID.
     */
    static STRUCT geometry(OPAQUE xml, Object alternatives, Object srid) throws SQLException {
        Object[] p = elements(alternatives);
        if (p == null) return null;
        for (int i = 0; i + 1 < p.length; i += 2) {
            XMLType gml = Xml.xmlExtract(xml, (String) p[i], "null".equals(p[i + 1]) ? null : (String) p[i + 1]);
            if (gml == null) continue;
            try {
                Geometry g = read(gml.getStringVal());
                return Sdo.fromJts(g, srid == null ? null : new BigDecimal(srid.toString()));
            } catch (Exception e) {
                throw new SQLException("invalid GML geometry at " + p[i] + ": " + e.getMessage(), e);
            }
        }
        return null;
    }

    private static final Pattern BOX = Pattern.compile(
            "^\\s*<([\\w.-]+:)?Box\\b.*<([\\w.-]+:)?coordinates[^>]*>([^<]*)<", Pattern.DOTALL);

    private static final Pattern POS = Pattern.compile(
            "<([\\w.-]+:)?(pos|posList)\\b([^>]*)>([^<]*)</([\\w.-]+:)?(pos|posList)>");

    /**
     * A GML 2 geometry; a gml:Box (which JTS's reader takes only inside other geometries) as its
     * polygon; the GML 3 coordinates gml:pos and gml:posList as the GML 2 gml:coordinates.
     */
    private static Geometry read(String gml) throws Exception {
        GeometryFactory f = new GeometryFactory();
        Matcher p = POS.matcher(gml);
        StringBuffer g2 = new StringBuffer();
        while (p.find()) {
            int dim = p.group(3).contains("srsDimension=\"3\"") ? 3 : 2;
            String[] v = p.group(4).trim().split("\\s+");
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < v.length; i++) c.append(i == 0 ? "" : i % dim == 0 ? " " : ",").append(v[i]);
            p.appendReplacement(g2, Matcher.quoteReplacement("<" + (p.group(1) == null ? "" : p.group(1)) + "coordinates>" + c
                    + "</" + (p.group(1) == null ? "" : p.group(1)) + "coordinates>"));
        }
        gml = p.appendTail(g2).toString();
        Matcher m = BOX.matcher(gml);
        if (!m.find()) return new GMLReader().read(gml, f);
        String[] c = m.group(3).trim().split("[\\s,]+");
        return f.toGeometry(new Envelope(Double.parseDouble(c[0]), Double.parseDouble(c[2]),
                Double.parseDouble(c[1]), Double.parseDouble(c[3])));
    }

    /** The SRID of spatial column i from the list of the columns' SRIDs (null if none). */
    static Object srid(Object srids, int i) {
        Object[] s = elements(srids);
        return s == null || i >= s.length ? null : s[i];
    }

    /**
     * SDO_CSW_PROCESS.preProcessInsert(xml, idPaths, idPathsAsStored, idExtractorType,
     * spatialCols, spatialColPaths, srsInfo, collPaths, collSrsInfo, typeNS, typeName, typeId,
     * owner, table, srsNS, isGML3, spatialColSrids, collSrids, recordType, OUT recordId):
     * inserts the record into the type's table and gives its record id.
     */
    public static String preProcessInsert(Connection c, Object xml, Object idPaths, Object storedIdPaths,
            String idExtractorType, Object spatialCols, Object spatialColPaths, Object srsInfo,
            Object collPaths, Object collSrsInfo, String typeNS, String typeName, BigDecimal typeId,
            String owner, String table, String srsNS, String isGML3, Object spatialColSrids,
            Object collSrids, String recordType) throws SQLException {
        OPAQUE doc = (OPAQUE) xml;
        String id = recordId(doc, idPaths);
        if (id == null) throw new SQLException("record of " + typeName + " has no identifier at its id paths");
        Object[] paths = elements(spatialColPaths);
        int n = paths == null ? 0 : paths.length;
        StringBuilder cols = new StringBuilder("RECORDID, DATACOL, TYPE");
        StringBuilder vals = new StringBuilder("?, ?, ?");
        for (int i = 0; i < n; i++) {
            cols.append(", SPATIALCOL").append(i);
            vals.append(", ?");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + name(owner) + "." + name(table)
                + " (" + cols + ") VALUES (" + vals + ")")) {
            ps.setString(1, id);
            ps.setObject(2, doc);
            ps.setString(3, recordType);
            for (int i = 0; i < n; i++) ps.setObject(4 + i, geometry(doc, paths[i], srid(spatialColSrids, i)));
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * SDO_CSW_PROCESS.preProcessUpdate(xml, recordId, spatialColFlags, collFlags, idPaths,
     * idExtractorType, spatialCols, spatialColPaths, srsInfo, collPaths, collSrsInfo, typeNS,
     * typeName, typeId, owner, table, srsNS, isGML3, spatialColSrids, collSrids, idPathsChanged,
     * recordType, OUT recordId): after the record's document changed, sets the spatial columns
     * whose flag is '1' (their paths are given, the others null) from the new document and, when
     * idPathsChanged is 1, its record id; gives the record id.
     */
    public static String preProcessUpdate(Connection c, Object xml, String recordId, Object spatialColFlags,
            Object collFlags, Object idPaths, String idExtractorType, Object spatialCols,
            Object spatialColPaths, Object srsInfo, Object collPaths, Object collSrsInfo, String typeNS,
            String typeName, BigDecimal typeId, String owner, String table, String srsNS, String isGML3,
            Object spatialColSrids, Object collSrids, BigDecimal idPathsChanged, String recordType)
            throws SQLException {
        OPAQUE doc = (OPAQUE) xml;
        String id = recordId;
        String newId = id;
        if (idPathsChanged != null && idPathsChanged.intValue() == 1) {
            String v = recordId(doc, idPaths);
            if (v != null) newId = v;
        }
        Object[] paths = elements(spatialColPaths);
        List<Object> values = new ArrayList<>();
        StringBuilder set = new StringBuilder("RECORDID = ?");
        values.add(newId);
        for (int i = 0; paths != null && i < paths.length; i++) {
            if (paths[i] == null) continue;
            set.append(", SPATIALCOL").append(i).append(" = ?");
            values.add(geometry(doc, paths[i], srid(spatialColSrids, i)));
        }
        values.add(id);
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + name(owner) + "." + name(table)
                + " SET " + set + " WHERE RECORDID = ?")) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        }
        return newId;
    }

    /**
     * SDO_CSW_PROCESS.genRecordTypeProcessingLogic(typeNS, typeName): the triggers of the record
     * type's table (its dataPointer in CSW_Record_Types$) that put the rowids of the rows a
     * statement changes into CSW_TRG_TABLE_TEMP$ (RecordTableTrigger); the published type is
     * logged in CSW_RecordTableMDUpdated$, so CSWCacheSyncThread loads it into a running cache.
     */
    public static void genRecordTypeProcessingLogic(Connection c, String typeNS, String typeName) throws SQLException {
        recordTableTriggers(c, query(c, "SELECT dataPointer FROM CSW_Record_Types$ WHERE typeNameNS = ? AND typeName = ?",
                typeNS, typeName), "CSW");
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO CSW_RecordTableMDUpdated$ (recordTypeNSUrl,"
                + " recordTypeName, updateTS) VALUES (?, ?, ?)")) {
            ps.setString(1, typeNS);
            ps.setString(2, typeName);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
    }

    /** The RecordTableTrigger triggers of a record (or WFS feature) table OWNER.TABLE. */
    static void recordTableTriggers(Connection c, String dataPointer, String what) throws SQLException {
        if (dataPointer == null) throw new SQLException(what + " type not found");
        String[] n = dataPointer.toUpperCase().split("\\.");
        String table = name(n[0]) + "." + name(n[1]), trigger = name(n[0]) + ".\"" + n[1];
        try (java.sql.Statement st = c.createStatement()) {
            st.execute("CREATE TRIGGER IF NOT EXISTS " + trigger + "_TRG\" AFTER UPDATE ON " + table
                    + " FOR EACH ROW CALL \"mdsys.SdoCsw$RecordTableTrigger\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS " + trigger + "_STRG\" BEFORE UPDATE, DELETE ON " + table
                    + " CALL \"mdsys.SdoCsw$RecordTableTrigger\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS " + trigger + "_DTRG\" BEFORE DELETE ON " + table
                    + " FOR EACH ROW CALL \"mdsys.SdoCsw$RecordTableTrigger\"");
        }
    }

    static String query(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * SDO_CSW_PROCESS.grantRecordTypeToUser / revokeRecordTypeFromUser (typeNS, typeName, user):
     * the record type's role csw_typerole_<id> granted to (revoked from) the user.
     */
    public static void grantRecordTypeToUser(Connection c, String typeNS, String typeName, String user) throws SQLException {
        SdoWfs.role(c, true, "CSW_TYPEROLE_" + typeId(c, typeNS, typeName), user);
    }

    public static void revokeRecordTypeFromUser(Connection c, String typeNS, String typeName, String user) throws SQLException {
        SdoWfs.role(c, false, "CSW_TYPEROLE_" + typeId(c, typeNS, typeName), user);
    }

    private static String typeId(Connection c, String typeNS, String typeName) throws SQLException {
        String id = query(c, "SELECT recordTypeId FROM CSW_Record_Types$ WHERE typeNameNS = ? AND typeName = ?", typeNS, typeName);
        if (id == null) throw new SQLException("record type " + typeNS + ":" + typeName + " not found");
        return id;
    }

    /**
     * SDO_CSW_PROCESS.grantMDAccessToUser / revokeMDAccessFromUser (user): the CSW metadata tables
     * (MDSYS.CSW_*) granted to (revoked from) the user.
     */
    public static void grantMDAccessToUser(Connection c, String user) throws SQLException {
        SdoWfs.tables(c, true, "CSW", user);
    }

    public static void revokeMDAccessFromUser(Connection c, String user) throws SQLException {
        SdoWfs.tables(c, false, "CSW", user);
    }

    /**
     * SDO_CSW_PROCESS.prepare_for_export_all / _user (preferSharedImage), prepare_for_export_fts
     * (record types, preferSharedImage) and initialize_after_import: export and import of record
     * types with the database's data pump.
     */
    public static String exportImport(String preferSharedImage) throws SQLException {
        return exportImport();
    }

    public static String exportImport(Object recordTypes, String preferSharedImage) throws SQLException {
        return exportImport();
    }

    public static String exportImport() throws SQLException {
        throw new SQLException("export and import of CSW record types (data pump) need the real database");
    }

    /** The text of an XMLTYPE column value (H2 hands triggers the serialized object). */
    private static String text(Object xml) throws SQLException {
        if (xml instanceof byte[]) {
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream((byte[]) xml))) {
                xml = in.readObject();
            } catch (Exception e) {
                throw new SQLException("not an XMLTYPE value: " + e.getMessage(), e);
            }
        }
        return xml instanceof OPAQUE ? ((OPAQUE) xml).stringValue() : String.valueOf(xml);
    }

    /**
     * Trigger of a record type table (OWNER.CSW_RT_<id>$): see the file comment. As a statement
     * trigger (BEFORE UPDATE, DELETE) it drops the rows of transactions that have ended, which the
     * database would have emptied at their commit.
     */
    public static final class RecordTableTrigger implements Trigger {
        private String table;
        /** The table of the rowids: WFS feature tables (WFS_FT_<id>$, key PKCOL) have their own. */
        private String temp = "CSW_TRG_TABLE_TEMP$";
        private String key = "RECORDID";

        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) {
            this.table = "\"" + schema + "\".\"" + table + "\"";
            if (table.startsWith("WFS_FT_")) {
                temp = "WFS_TRG_TABLE_TEMP$";
                key = "PKCOL";
            }
        }

        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            if (oldRow == null && newRow == null) {
                try (PreparedStatement del = c.prepareStatement(
                        "DELETE FROM " + temp + " WHERE txn IS NULL OR txn <> CAST(TRANSACTION_ID() AS VARCHAR)")) {
                    del.executeUpdate();
                }
                return;
            }
            // an update that leaves the record (DATACOL) as it was, such as preProcessUpdate's
            // setting of the derived columns, is not a change of the record
            if (oldRow != null && newRow != null && text(oldRow[1]).equals(text(newRow[1])))
                return;
            Object key = (newRow != null ? newRow : oldRow)[0];
            try (PreparedStatement q = c.prepareStatement("SELECT _ROWID_ FROM " + table + " WHERE " + this.key + " = ?")) {
                q.setObject(1, key);
                try (ResultSet rs = q.executeQuery()) {
                    if (!rs.next()) return;
                    try (PreparedStatement ins = c.prepareStatement(
                            "INSERT INTO " + temp + " (r, txn) VALUES (?, CAST(TRANSACTION_ID() AS VARCHAR))")) {
                        ins.setString(1, rs.getString(1));
                        ins.executeUpdate();
                    }
                }
            }
        }
    }

    /** Row trigger of MDSYS.CSW_DomainInfo$: see the file comment. */
    public static final class DomainTrigger implements Trigger {
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            try (PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO CSW_RecordDomainUpdated$ (recordTypeId, updateTS) VALUES (?, ?)")) {
                ins.setObject(1, (newRow != null ? newRow : oldRow)[0]);
                ins.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ins.executeUpdate();
            }
        }
    }
}
