package oracle.spatial.rdf.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Test data of the RDF tests: the model FAMILY (rdf/family.sql), loaded once into the database
 * stand-in, and the collections the database passes to the entry points.
 */
final class RdfTestData {
  private RdfTestData() {
  }

  /** The server-side connection, with the model FAMILY loaded. */
  static synchronized Connection connection() throws Exception {
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = 'FAMILY'")) {
      rs.next();
      if (rs.getInt(1) == 0)
        runScript(conn, "/rdf/family.sql");
    }
    return conn;
  }

  /** Runs a script of statements, one a line ending with ';' ("--" lines are comments). */
  static void runScript(Connection conn, String resource) throws Exception {
    String text;
    try (InputStream in = RdfTestData.class.getResourceAsStream(resource)) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    try (Statement st = conn.createStatement()) {
      for (String line : text.split("\n")) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("--"))
          continue;
        st.execute(line.substring(0, line.length() - 1));
      }
    }
  }

  /** A collection of names, as the database passes them. */
  static ARRAY names(Connection conn, String type, String... names) throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor(type, conn), conn, names);
  }

  /** The strings of a collection the entry points return. */
  static String[] strings(ARRAY array) throws SQLException {
    Object[] o = (Object[]) array.getArray();
    String[] s = new String[o.length];
    for (int i = 0; i < o.length; i++)
      s[i] = (o[i] == null) ? null : o[i].toString();
    return s;
  }
}
