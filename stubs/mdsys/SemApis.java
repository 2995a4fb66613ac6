/*
 * Stands in for the database's RDF packages (RDF_APIS, RDF_APIS_INTERNAL, SEM_APIS) and
 * DBMS_ASSERT.SIMPLE_SQL_NAME, as far as the SPARQL translator and the inference engine of
 * 005_server call them, and the SQL the translator generates does; and for the application
 * contexts that the translator's VPD policy lookup reads (SYS_CONTEXT and the view SESSION_CONTEXT;
 * set with DBMS_SESSION.SET_CONTEXT). H2 aliases in
 * mdsys/aliases-rdf.sql point here. Terms live in RDF_VALUE$, triples in RDF_LINK$
 * (005_server's schema/rdf.sql).
 */
package mdsys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.h2.tools.SimpleResultSet;

public final class SemApis {
    private SemApis() { }

    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    private static final String BLANK_NODE_PREFIX = "_:";

    // ---------------------------------------------------------------- terms

    /**
     * RDF_APIS.VALUE_NAME_PREFIX(uri, type): the namespace part of a URI, up to and including its
     * last '#', '/' or ':' (the whole name when nothing follows it).
     */
    public static String valueNamePrefix(String name, String type) {
        if (name == null)
            return null;
        int i = Math.max(name.lastIndexOf('#'), Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')));
        return (i < 0 || i == name.length() - 1) ? name : name.substring(0, i + 1);
    }

    /** RDF_APIS_INTERNAL.CREATENODE(uri): the value id of a URI or blank node, made if missing. */
    public static String createNode(Connection conn, String name) throws SQLException {
        String type = name.startsWith(BLANK_NODE_PREFIX) ? "BN" : "UR";
        Long id = findValue(conn, name, type, null, null);
        if (id == null) {
            id = newValue(conn, name, type, null, null);
        }
        return id.toString();
    }

    /**
     * RDF_APIS.LOOKUP_LITERAL(value, datatype, language, OUT id, OUT exact id): the value id of the
     * literal's canonical form and of the literal itself, 0 when not in the store. An empty
     * literal arrives as NULL (the database's empty string) and is looked up as any other.
     */
    public static ResultSet lookupLiteral(Connection conn, String value, String datatype, String lang)
            throws SQLException {
        if (columnList(conn))
            return columns(new String[] {"VID", "EID"});
        Long exact = findValue(conn, value, literalType(datatype, lang), datatype, lang);
        String canon = canonical(value, datatype);
        Long canonId = Objects.equals(canon, value) ? exact
            : findValue(conn, canon, literalType(datatype, lang), datatype, lang);
        if (canonId == null) canonId = exact;
        return row(new String[] {"VID", "EID"}, canonId == null ? 0L : canonId, exact == null ? 0L : exact);
    }

    /**
     * RDF_APIS_INTERNAL.LOOKUP_CREATE_LITERAL(value, datatype, language, OUT id, OUT exact id,
     * OUT created): as LOOKUP_LITERAL, making the literal and its canonical form when missing.
     */
    public static ResultSet lookupCreateLiteral(Connection conn, String value, String datatype, String lang)
            throws SQLException {
        if (columnList(conn))
            return columns(new String[] {"VID", "EID", "CREATED"});
        String type = literalType(datatype, lang);
        int created = 0;
        String canon = canonical(value, datatype);
        Long canonId = findValue(conn, canon, type, datatype, lang);
        if (canonId == null) {
            canonId = newValue(conn, canon, type, datatype, lang);
            created = 1;
        }
        Long exact = canonId;
        if (!Objects.equals(canon, value)) {
            exact = findValue(conn, value, type, datatype, lang);
            if (exact == null) {
                exact = newValue(conn, value, type, datatype, lang);
                created = 1;
                try (PreparedStatement ps = conn.prepareStatement("UPDATE RDF_VALUE$ SET CANON_ID = ? WHERE VALUE_ID = ?")) {
                    ps.setLong(1, canonId);
                    ps.setLong(2, exact);
                    ps.executeUpdate();
                }
            }
        }
        return row(new String[] {"VID", "EID", "CREATED"}, canonId, exact, (long) created);
    }

    /** RDF_APIS.RAISEURIERROR(rule, position): a rule would put a literal where a URI must be. */
    public static String raiseURIError(String rule, int position) throws SQLException {
        throw new SQLException("Rule " + rule + " infers a literal in position " + position
                               + ", where only URIs and blank nodes are allowed");
    }

    /** RDF_APIS.ANALYZE_INTERMEDIATE: refreshes the optimizer statistics of the store's tables. */
    public static void analyzeIntermediate(Connection conn) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("ANALYZE");
        }
    }

    /** DBMS_ASSERT.SIMPLE_SQL_NAME(name): the name, if it is a simple SQL name. */
    public static String simpleSqlName(String name) throws SQLException {
        String n = (name == null) ? "" : name.trim();
        // Oracle raises ORA-44003 for a name that is not simple. This stub throws an SQLException
        // that carries only a message and no vendor error code.
        if (!(n.matches("[A-Za-z][A-Za-z0-9_$#]*") || n.matches("\"[^\"]+\"")) || n.length() > 128)
            throw new SQLException("invalid SQL name: " + name);
        return n;
    }

    private static String literalType(String datatype, String lang) {
        return (lang != null) ? "PL@" : (datatype != null) ? "TL" : "PL";
    }

    /* canonical lexical form of a literal: numbers of the numeric XML Schema types normalized */
    private static String canonical(String value, String datatype) {
        if (datatype == null || !datatype.startsWith(XSD))
            return value;
        String t = datatype.substring(XSD.length());
        try {
            if (t.equals("decimal")) {
                BigDecimal d = new BigDecimal(value.trim()).stripTrailingZeros();
                return (d.scale() <= 0) ? d.setScale(1).toPlainString() : d.toPlainString();
            }
            if (t.equals("double") || t.equals("float"))
                return String.valueOf(Double.parseDouble(value.trim()));
            if (t.endsWith("nteger") || t.equals("int") || t.equals("long") || t.equals("short")
                || t.equals("byte") || t.startsWith("unsigned"))
                return new BigDecimal(value.trim()).toBigIntegerExact().toString();
        } catch (RuntimeException e) {
            return value; // not a valid number: kept as written
        }
        return value;
    }

    private static Long findValue(Connection conn, String name, String type, String datatype, String lang)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT VALUE_ID FROM RDF_VALUE$ WHERE DECODE(VALUE_NAME, ?, 1, 0) = 1 AND VALUE_TYPE = ?"
                + " AND DECODE(LITERAL_TYPE, ?, 1, 0) = 1 AND DECODE(UPPER(LANGUAGE_TYPE), UPPER(?), 1, 0) = 1")) {
            ps.setString(1, name);
            ps.setString(2, type);
            ps.setString(3, type.equals("TL") ? datatype : null);
            ps.setString(4, lang);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static Long newValue(Connection conn, String name, String type, String datatype, String lang)
            throws SQLException {
        long id;
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT NEXT VALUE FOR RDF_VALUE_ID_SEQ")) {
            rs.next();
            id = rs.getLong(1);
        }
        boolean uri = type.equals("UR") || type.equals("BN");
        String prefix = uri ? valueNamePrefix(name, type) : name;
        String suffix = (uri && prefix.length() < name.length()) ? name.substring(prefix.length()) : null;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX,"
                + " LITERAL_TYPE, LANGUAGE_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, prefix);
            ps.setString(5, suffix);
            ps.setString(6, type.equals("TL") ? datatype : null);
            ps.setString(7, lang);
            ps.executeUpdate();
        }
        return id;
    }

    private static ResultSet row(String[] names, Object... values) {
        SimpleResultSet rs = columns(names);
        rs.addRow(values);
        return rs;
    }

    private static SimpleResultSet columns(String[] names) {
        SimpleResultSet rs = new SimpleResultSet();
        for (String n : names)
            rs.addColumn(n, Types.NUMERIC, 20, 0);
        return rs;
    }

    /* H2 first calls a function that returns a result set only to learn its columns */
    private static boolean columnList(Connection conn) throws SQLException {
        return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    // ---------------------------------------------------------------- application contexts

    /*
     * The attributes set in application contexts, namespace -> attribute -> value (names upper
     * case). The stand-in's connections of one process stand for one database session, so they
     * share them.
     */
    private static final Map<String, Map<String, String>> CONTEXTS = new TreeMap<String, Map<String, String>>();

    /** DBMS_SESSION.SET_CONTEXT(namespace, attribute, value): sets an attribute of a context. */
    public static synchronized void setContext(String namespace, String attribute, String value) {
        // Oracle lets only the package named in the context's CREATE CONTEXT set its attributes,
        // and raises insufficient privileges for any other caller. This stub sets any namespace
        // for any caller.
        Map<String, String> ctx = CONTEXTS.get(namespace.toUpperCase());
        if (ctx == null)
            CONTEXTS.put(namespace.toUpperCase(), ctx = new TreeMap<String, String>());
        ctx.put(attribute.toUpperCase(), value);
    }

    /** SYS_CONTEXT(namespace, attribute): the attribute's value, NULL when it is not set. */
    public static synchronized String sysContext(String namespace, String attribute) {
        // No namespace is predefined here, so SYS_CONTEXT('USERENV', ...) gives NULL until
        // something sets it. In Oracle, USERENV is built in.
        Map<String, String> ctx = (namespace == null) ? null : CONTEXTS.get(namespace.toUpperCase());
        return (ctx == null || attribute == null) ? null : ctx.get(attribute.toUpperCase());
    }

    /** The rows of the view SESSION_CONTEXT (NAMESPACE, ATTRIBUTE, VALUE): the attributes set. */
    public static synchronized ResultSet sessionContext() {
        SimpleResultSet rs = new SimpleResultSet();
        for (String n : new String[] {"NAMESPACE", "ATTRIBUTE", "VALUE"})
            rs.addColumn(n, Types.VARCHAR, 4000, 0);
        for (Map.Entry<String, Map<String, String>> ctx : CONTEXTS.entrySet())
            for (Map.Entry<String, String> a : ctx.getValue().entrySet())
                rs.addRow(ctx.getKey(), a.getKey(), a.getValue());
        return rs;
    }

    // ---------------------------------------------------------------- statistics

    /**
     * SEM_APIS.GET_MODEL_STATS(model, 'PRED' | 'TERM', value ids, aggregate): statistics of the
     * model computed from its triples. PRED: a row a predicate (VALUE_ID, INSTANCES,
     * START_NODE_FANOUT, END_NODE_FANOUT: triples, distinct subjects, distinct objects); TERM: a
     * row a term (VALUE_ID, START_NODE_INSTANCES, END_NODE_INSTANCES: triples with the term as
     * subject, as object). Only the given ids (all when none); aggregate COUNT gives the number of
     * rows, SUM the sum of INSTANCES.
     */
    public static ResultSet getModelStats(Connection conn, String model, String statsType, Object ids,
                                          String aggregate) throws SQLException {
        if (columnList(conn)) {
            if (aggregate != null)
                return columns(new String[] {"VALUE"});
            return columns("PRED".equalsIgnoreCase(statsType)
                           ? new String[] {"VALUE_ID", "INSTANCES", "START_NODE_FANOUT", "END_NODE_FANOUT"}
                           : new String[] {"VALUE_ID", "START_NODE_INSTANCES", "END_NODE_INSTANCES"});
        }
        List<Long> idList = new ArrayList<Long>();
        if (ids instanceof java.sql.Array) {
            for (Object o : (Object[]) ((java.sql.Array) ids).getArray())
                idList.add(((Number) (o instanceof oracle.sql.NUMBER ? ((oracle.sql.NUMBER) o).bigDecimalValue() : o)).longValue());
        }
        String links = "(SELECT l.* FROM RDF_LINK$ l, RDF_MODEL$ m WHERE l.MODEL_ID = m.MODEL_ID AND m.MODEL_NAME = ?)";
        String sql;
        if ("PRED".equalsIgnoreCase(statsType)) {
            sql = "SELECT P_VALUE_ID VALUE_ID, COUNT(*) INSTANCES, COUNT(DISTINCT START_NODE_ID) START_NODE_FANOUT,"
                + " COUNT(DISTINCT CANON_END_NODE_ID) END_NODE_FANOUT FROM " + links + " GROUP BY P_VALUE_ID";
        } else if ("TERM".equalsIgnoreCase(statsType)) {
            sql = "SELECT VALUE_ID, SUM(S) START_NODE_INSTANCES, SUM(O) END_NODE_INSTANCES FROM ("
                + "SELECT START_NODE_ID VALUE_ID, 1 S, 0 O FROM " + links
                + " UNION ALL SELECT CANON_END_NODE_ID, 0, 1 FROM " + links + ") GROUP BY VALUE_ID";
        } else {
            throw new SQLException("unknown statistics type " + statsType);
        }
        if (!idList.isEmpty()) {
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < idList.size(); i++)
                in.append(i == 0 ? "?" : ", ?");
            sql = "SELECT * FROM (" + sql + ") WHERE VALUE_ID IN (" + in + ")";
        }
        if ("COUNT".equalsIgnoreCase(aggregate))
            sql = "SELECT COUNT(*) FROM (" + sql + ")";
        else if ("SUM".equalsIgnoreCase(aggregate))
            sql = "SELECT SUM(INSTANCES) FROM (" + sql + ")";
        PreparedStatement ps = conn.prepareStatement(sql);
        int k = 1;
        ps.setString(k++, model);
        if ("TERM".equalsIgnoreCase(statsType))
            ps.setString(k++, model);
        for (Long id : idList)
            ps.setLong(k++, id);
        return ps.executeQuery();
    }

    // ---------------------------------------------------------------- values of terms (FILTER, ORDER BY)

    private static String lexical(String prefix, String suffix) {
        return (prefix == null ? "" : prefix) + (suffix == null ? "" : suffix);
    }

    private static boolean isLiteral(String vtype) {
        return vtype != null && !vtype.equals("UR") && !vtype.equals("BN") && !vtype.equals("URI") && !vtype.equals("BLN");
    }

    /** SEM_APIS.getV$NumericVal(type, prefix, suffix, datatype, language): the number, or NULL. */
    public static BigDecimal numericVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype) || lang != null || datatype == null || !datatype.startsWith(XSD))
            return null;
        try {
            return new BigDecimal(lexical(prefix, suffix).trim());
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(Double.parseDouble(lexical(prefix, suffix).trim()));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /** SEM_APIS.getV$StringVal: the lexical form of a plain or xsd:string literal, or NULL. */
    public static String stringVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype) || lang != null || !(datatype == null || datatype.equals(XSD + "string")))
            return null;
        return lexical(prefix, suffix);
    }

    /** SEM_APIS.getV$STRVal: STR() of a term: the URI or the literal's lexical form. */
    public static String strVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (vtype == null || vtype.equals("BN") || vtype.equals("BLN"))
            return null;
        return lexical(prefix, suffix);
    }

    /**
     * SEM_APIS.getV$LangVal: the language tag; for other literals the empty string, written
     * chr(0) as the generated FILTER SQL writes it.
     */
    public static String langVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype))
            return null;
        return (lang == null) ? "\0" : lang;
    }

    /** SEM_APIS.getV$DatatypeVal: the datatype URI of a literal, written <...>. */
    public static String datatypeVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype) || lang != null)
            return null;
        return "<" + (datatype == null ? XSD + "string" : datatype) + ">";
    }

    /** SEM_APIS.getV$BooleanVal: 1/0 for an xsd:boolean literal, else NULL. */
    public static Integer booleanVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype) || !(XSD + "boolean").equals(datatype))
            return null;
        String v = lexical(prefix, suffix).trim();
        return (v.equals("true") || v.equals("1")) ? 1 : (v.equals("false") || v.equals("0")) ? 0 : null;
    }

    /** SEM_APIS.getV$EBVVal: the effective boolean value (1/0) of a literal, NULL if it has none. */
    public static Integer ebvVal(String vtype, String prefix, String suffix, String datatype, String lang) {
        if (!isLiteral(vtype))
            return null;
        Integer b = booleanVal(vtype, prefix, suffix, datatype, lang);
        if (b != null)
            return b;
        BigDecimal n = numericVal(vtype, prefix, suffix, datatype, lang);
        if (n != null)
            return n.signum() == 0 ? 0 : 1;
        if (datatype == null || datatype.equals(XSD + "string"))
            return lexical(prefix, suffix).isEmpty() ? 0 : 1;
        return null;
    }

    /**
     * SEM_APIS.getV$CalendarOrderVal(type, prefix, suffix, datatype, language, direction): a sort
     * key of an xsd:date, xsd:time or xsd:dateTime literal (its text in UTC ISO form).
     */
    public static String calendarOrderVal(String vtype, String prefix, String suffix, String datatype,
                                          String lang, String dir) {
        if (!isLiteral(vtype) || datatype == null)
            return null;
        String v = lexical(prefix, suffix).trim();
        try {
            if (datatype.equals(XSD + "dateTime"))
                return java.time.OffsetDateTime.parse(v.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? v : v + "Z")
                    .atZoneSameInstant(java.time.ZoneOffset.UTC).toLocalDateTime().toString();
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    /** TO_NUMBER(text): the number the text writes (the generated FILTER SQL compares with it). */
    public static BigDecimal toNumber(String text) {
        // Text that is not a number throws NumberFormatException here, where Oracle raises
        // ORA-01722.
        return (text == null) ? null : new BigDecimal(text.trim());
    }

    /** REGEXP_INSTR(text, pattern): 1-based position of the first match, 0 when none. */
    public static int regexpInstr(String text, String pattern) {
        return regexpInstr(text, pattern, 1, 1, 0, null);
    }

    /**
     * REGEXP_INSTR(text, pattern, position, occurrence, return option, flags): position of the
     * occurrence's start (option 0) or of the character after it (option 1), 0 when none. Flags:
     * i (ignore case), c, n (. matches newline), m (multi-line), x (ignore whitespace).
     */
    public static int regexpInstr(String text, String pattern, int position, int occurrence, int option,
                                  String flags) {
        // Oracle returns NULL when the text or the pattern is NULL; this stub returns 0.
        if (text == null || pattern == null)
            return 0;
        int f = 0;
        if (flags != null) {
            for (char c : flags.toCharArray()) {
                // Flag x maps to Java's COMMENTS mode, which also drops text from # to the end of
                // a line. Oracle's x ignores whitespace only.
                if (c == 'i') f |= java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE;
                else if (c == 'c') f &= ~java.util.regex.Pattern.CASE_INSENSITIVE;
                else if (c == 'n') f |= java.util.regex.Pattern.DOTALL;
                else if (c == 'm') f |= java.util.regex.Pattern.MULTILINE;
                else if (c == 'x') f |= java.util.regex.Pattern.COMMENTS;
            }
        }
        // The pattern is compiled as a Java regex, so POSIX bracket classes such as [[:alpha:]]
        // are read as plain character sets, not as Oracle's named classes.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern, f).matcher(text);
        // Oracle rejects a position or occurrence below 1 with an error; this stub treats them as
        // 1.
        int from = Math.max(position, 1) - 1;
        for (int k = 0; k < Math.max(occurrence, 1); k++) {
            if (from > text.length() || !m.find(from))
                return 0;
            from = (m.end() > m.start()) ? m.end() : m.start() + 1;
        }
        return (option == 0 ? m.start() : m.end()) + 1;
    }

    /** SEM_APIS.COMPOSE_RDF_TERM(value, type, datatype, language): the term in N-Triples form. */
    public static String composeRdfTerm(String value, String vtype, String datatype, String lang) {
        if (vtype == null)
            return null;
        if (vtype.equals("UR") || vtype.equals("URI"))
            return "<" + value + ">";
        if (vtype.equals("BN") || vtype.equals("BLN"))
            return value;
        String lit = "\"" + value + "\"";
        if (lang != null)
            return lit + "@" + lang;
        return (datatype != null) ? lit + "^^<" + datatype + ">" : lit;
    }

    /*
     * A term of the FILTER SQL comes as kind, value, rest of the value, datatype, language: either
     * a stored term (its VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX, LITERAL_TYPE, LANGUAGE_TYPE) or a
     * computed one ('URI' | 'LIT' | 'BLN', text, '', ...). kind() gives URI, BLN or LIT.
     */
    private static String kind(String vtype) {
        if (vtype == null)
            return null;
        return (vtype.equals("UR") || vtype.equals("URI")) ? "URI"
            : (vtype.equals("BN") || vtype.equals("BLN")) ? "BLN" : "LIT";
    }

    private static boolean numeric(String kind, String datatype) {
        return "LIT".equals(kind) && datatype != null && datatype.startsWith(XSD)
            && datatype.substring(XSD.length()).matches("decimal|double|float|integer|int|long|short|byte"
                                                         + "|(non)?(Positive|Negative)Integer|positiveInteger"
                                                         + "|negativeInteger|unsigned(Long|Int|Short|Byte)");
    }

    private static boolean stringLike(String kind, String datatype, String lang) {
        return "LIT".equals(kind) && lang == null && (datatype == null || datatype.equals(XSD + "string"));
    }

    /**
     * SEM_APIS.rdfTermEqual(kind, value, empty, datatype, language, the same of the other term):
     * 1 when the terms are equal (numbers by value), 0 when not, NULL when one is unbound.
     */
    public static Integer rdfTermEqual(String k1, String v1, String e1, String d1, String l1,
                                       String k2, String v2, String e2, String d2, String l2) {
        Integer c = rdfTermComp(k1, v1, e1, d1, l1, k2, v2, e2, d2, l2);
        k1 = kind(k1);
        k2 = kind(k2);
        if (k1 == null || k2 == null)
            return null;
        if (c != null && numeric(k1, d1) && numeric(k2, d2))
            return c == 0 ? 1 : 0;   // numbers by value; others (and unparsable ones) as terms
        boolean same = k1.equals(k2) && lexical(v1, e1).equals(lexical(v2, e2))
            && String.valueOf(d1).equals(String.valueOf(d2))
            && String.valueOf(l1).equalsIgnoreCase(String.valueOf(l2));
        return same ? 1 : 0;
    }

    /**
     * SEM_APIS.rdfTermComp(kind, value, empty, datatype, language, the same of the other term):
     * -1, 0 or 1 as the first term sorts before, with or after the second; NULL when the terms
     * cannot be compared (a type error of the FILTER).
     */
    public static Integer rdfTermComp(String k1, String v1, String e1, String d1, String l1,
                                      String k2, String v2, String e2, String d2, String l2) {
        k1 = kind(k1);
        k2 = kind(k2);
        v1 = lexical(v1, e1);
        v2 = lexical(v2, e2);
        if (k1 == null || k2 == null)
            return null;
        if (numeric(k1, d1) && numeric(k2, d2)) {
            try {
                return Integer.signum(new BigDecimal(v1.trim()).compareTo(new BigDecimal(v2.trim())));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if ((stringLike(k1, d1, l1) && stringLike(k2, d2, l2))
            || ("LIT".equals(k1) && "LIT".equals(k2) && d1 != null && d1.equals(d2)))
            return Integer.signum(v1.compareTo(v2));
        return null;
    }

    /**
     * SEM_APIS.langMatches(the decomposed language tag, the decomposed range): 1 when the tag
     * matches the range.
     */
    public static int langMatches(String k1, String tag, String e1, String d1, String l1,
                                  String k2, String range, String e2, String d2, String l2) {
        return langMatches(lexical(tag, e1), lexical(range, e2));
    }

    /** langMatches(tag, range): 1 if the language tag matches the range (chr(0): no tag). */
    private static int langMatches(String tag, String range) {
        if (tag == null || range == null)
            return 0;
        tag = tag.replace("\0", "");
        if (range.equals("*"))
            return tag.isEmpty() ? 0 : 1;
        String t = tag.toLowerCase(), r = range.toLowerCase();
        return (t.equals(r) || t.startsWith(r + "-")) ? 1 : 0;
    }
}
