package oracle.spatial.rdf.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

  /**
   * The server-side connection, with the model FAMILY loaded, and its copy FAMILY_VPD under a VPD
   * policy: the age of a person is seen only where someone knows that person.
   */
  static synchronized Connection connection() throws Exception {
    // The server-side internal driver connects to the session the code runs in.
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = 'FAMILY'")) {
      rs.next();
      // Loaded only when FAMILY is missing, so the script and policy run once however many tests
      // call this.
      if (rs.getInt(1) == 0) {
        runScript(conn, "/rdf/family.sql");
        vpdPolicy(conn, "FAMILY_POL", "FAMILY_VPD", "{ ?x <http://ex.org/age> ?a }", "{ ?y <http://ex.org/knows> ?x }");
      }
    }
    return conn;
  }

  /* a policy of one constraint on a model, its rows written as the database's policy calls write them */
  private static void vpdPolicy(Connection conn, String policy, String model, String match, String apply)
    throws Exception {
    ARRAY[] constraint = new ARRAY[1];
    SQLEntryPoints.processVPDCriteria(null, new String[] {match}, new String[] {apply}, null, constraint);
    // Element 0 is the constraint type and element 1 the resource id, as the insert below uses
    // them.
    String[] instr = strings(constraint[0]);
    try (Statement st = conn.createStatement()) {
      st.execute("INSERT INTO MDSYS.RDFVPD_POLICIES$ (POLICY_NAME, CONTEXT_NAME) VALUES ('" + policy + "', NULL)");
      st.execute("INSERT INTO MDSYS.RDFVPD_MODELS$ (MODEL_ID, VPD_POLRID, OPERATION) SELECT m.MODEL_ID, p.ROWID, 1" +
                 " FROM MDSYS.RDF_MODEL$ m, MDSYS.RDFVPD_POLICIES$ p WHERE m.MODEL_NAME = '" + model +
                 "' AND p.POLICY_NAME = '" + policy + "'");
    }
    try (PreparedStatement ps = conn.prepareStatement(
           "INSERT INTO MDSYS.RDFVPD_POLICY_COMPL_CONSTR$ (POLICY_RID, RESOURCE_ID, CONSTRAINT_NAME, CONSTR_TYPE," +
           " CONSTR_GROUP, INSTR_SET) SELECT ROWID, ?, 'C1', ?, NULL, ? FROM MDSYS.RDFVPD_POLICIES$ WHERE POLICY_NAME = ?")) {
      ps.setString(1, instr[1]);
      ps.setString(2, instr[0]);
      ps.setObject(3, constraint[0]);
      ps.setString(4, policy);
      ps.executeUpdate();
    }
  }

  /** Runs a script of statements, one a line ending with ';' ("--" lines are comments). */
  static void runScript(Connection conn, String resource) throws Exception {
    String text;
    try (InputStream in = RdfTestData.class.getResourceAsStream(resource)) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    try (Statement st = conn.createStatement()) {
      // A trailing carriage return goes away with trim.
      for (String line : text.split("\n")) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("--"))
          continue;
        // Drops the last character, the ';', so each statement has to fit on one line.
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
