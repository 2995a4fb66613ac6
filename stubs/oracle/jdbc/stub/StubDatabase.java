/*
 * Part of the H2-based stand-in for the database vendor's JDBC driver (no counterpart in the
 * vendor's library). Opens the H2 database that the system property spatial.db.url names
 * (default jdbc:h2:mem:MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1) and hands out connections that are
 * proxies over H2's implementing the vendor's interfaces (oracle.jdbc.OracleConnection, ...).
 *
 * The first time a database without the table MDSYS_STUB_INSTALLED is opened, the class path
 * scripts mdsys/dictionary.sql, mdsys/aliases.sql, then mdsys/aliases-AREA.sql and
 * schema/AREA.sql for each AREA of AREAS are run (those that exist), statement by statement
 * (a statement ends at a line holding only "/" or at ";" at the end of a line), each through
 * SqlRewriter; then MDSYS_STUB_INSTALLED is created.
 */
package oracle.jdbc.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class StubDatabase {
    public static final String URL_PROPERTY = "spatial.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1";
    public static final String[] AREAS = {"geometry", "network", "router", "geocoder", "wfs", "csw", "rdf", "ws"};
    private static final Set<String> INSTALLED = new HashSet<>();

    private StubDatabase() { }

    public static String url() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    /** A new connection of the stand-in driver; user and password are accepted as given. */
    public static Connection connect(String user, String password) throws SQLException {
        return wrap(openH2(user), user, null);
    }

    /**
     * A new H2 connection to the database (set up on first use). As in the real database, a user
     * works in the schema of the user's name: the H2 user and schema (upper case) are made when
     * missing, and names are looked up in that schema, then in PUBLIC (the stand-in's own
     * objects: dictionary views, aliases, the product's schema). Without a user (code running
     * inside the database) the connection is the administrator's, in PUBLIC.
     */
    public static Connection openH2(String user) throws SQLException {
        String url = url();
        boolean urlUser = url.toUpperCase().contains(";USER=");
        Connection c = open(url, urlUser ? null : "SA");
        install(c, url);
        if (user == null || user.trim().isEmpty() || urlUser || user.trim().equalsIgnoreCase("SA")) return c;
        String u = user.trim().toUpperCase();
        if (!u.matches("[A-Z][A-Z0-9_$#]*")) {
            c.close();
            throw new SQLException("invalid user name: " + user);
        }
        // A user name that does not exist yet is created here with admin rights and an empty
        // password, whereas the real database refuses a login for an unknown user.
        try (Statement st = c.createStatement()) {
            st.execute("CREATE USER IF NOT EXISTS " + u + " PASSWORD '' ADMIN");
            st.execute("CREATE SCHEMA IF NOT EXISTS " + u + " AUTHORIZATION " + u);
        }
        c.close();
        c = open(url, u);
        try (Statement st = c.createStatement()) {
            st.execute("SET SCHEMA " + u);
            st.execute("SET SCHEMA_SEARCH_PATH " + u + ", PUBLIC");
        }
        return c;
    }

    private static Connection open(String url, String user) throws SQLException {
        Properties p = new Properties();
        if (user != null) {
            p.setProperty("user", user);
            p.setProperty("password", "");
        }
        Connection c = new org.h2.Driver().connect(url, p);
        if (c == null) throw new SQLException("spatial.db.url is not an H2 URL: " + url);
        // the database's VALUE is a name (the rdf VPD policy query's session_context.value)
        try (Statement st = c.createStatement()) {
            st.execute("SET NON_KEYWORDS VALUE");
        }
        return c;
    }

    /** A connection proxy over an H2 connection; onClose (may be null) runs instead of closing it. */
    public static Connection wrap(Connection h2, String user, CloseAction onClose) {
        return (Connection) Proxy.newProxyInstance(StubDatabase.class.getClassLoader(),
                new Class<?>[] {oracle.jdbc.driver.OracleConnection.class},
                new ConnectionHandler(h2, user, onClose));
    }

    /** What closing a connection of a connection cache does. */
    public interface CloseAction {
        void closed() throws SQLException;
    }

    private static synchronized void install(Connection c, String url) throws SQLException {
        if (INSTALLED.contains(url)) return;
        try (ResultSet rs = c.getMetaData().getTables(null, null, "MDSYS_STUB_INSTALLED", null)) {
            if (rs.next()) {
                INSTALLED.add(url);
                return;
            }
        }
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(true);
        List<String> scripts = new ArrayList<>();
        scripts.add("mdsys/dictionary.sql");
        scripts.add("mdsys/aliases.sql");
        for (String a : AREAS) scripts.add("mdsys/aliases-" + a + ".sql");
        for (String a : AREAS) scripts.add("schema/" + a + ".sql");
        for (String s : scripts) runScript(c, s);
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS MDSYS_STUB_INSTALLED(INSTALLED TIMESTAMP)");
            st.execute("INSERT INTO MDSYS_STUB_INSTALLED VALUES (CURRENT_TIMESTAMP)");
        }
        c.setAutoCommit(auto);
        INSTALLED.add(url);
    }

    /**
     * Runs a class path script on an H2 connection, statement by statement through SqlRewriter
     * (a missing script is skipped). A failing statement is reported on System.err with the
     * script's name and the run goes on, so that one area's script does not stop the others.
     */
    public static void runScript(Connection c, String resource) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = StubDatabase.class.getClassLoader();
        InputStream in = cl.getResourceAsStream(resource);
        if (in == null) return;
        for (String sql : statements(in, resource)) {
            try (Statement st = c.createStatement()) {
                for (SqlRewriter.Part p : SqlRewriter.plan(sql))
                    st.execute(p.isCall() ? "CALL " + p.function + "(" + String.join(", ", p.args) + ")" : p.sql);
            } catch (SQLException e) {
                System.err.println("database stand-in: " + resource + ": " + e.getMessage());
            }
        }
    }

    /** The statements of a script: ended by a line holding only "/" or by ";" at a line end. */
    public static List<String> statements(InputStream in, String name) throws SQLException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder cur = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("--") && cur.toString().trim().isEmpty()) continue;
                if (t.equals("/")) {
                    if (!cur.toString().trim().isEmpty()) out.add(cur.toString());
                    cur.setLength(0);
                } else if (t.endsWith(";") && !t.startsWith("--")) {
                    cur.append(line, 0, line.lastIndexOf(';'));
                    if (isBlockStart(cur)) {
                        cur.append(";\n");
                        continue;
                    }
                    if (!cur.toString().trim().isEmpty()) out.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(line).append('\n');
                }
            }
            if (!cur.toString().trim().isEmpty()) out.add(cur.toString());
        } catch (IOException e) {
            throw new SQLException("cannot read " + name + ": " + e.getMessage(), e);
        }
        return out;
    }

    /** A PL/SQL block runs up to its line holding only "/". */
    private static boolean isBlockStart(CharSequence s) {
        String u = s.toString().trim().toUpperCase();
        return u.startsWith("BEGIN") || u.startsWith("DECLARE");
    }
}
