package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

/**
 * doInference and updateInference with the RDFS rulebase on the model FAMILY, as the database
 * calls them; the database's part is the table the inferred triples go to.
 */
class InferenceTest {

  /* the triples of an inference table, as "s p o" with the names of the terms */
  private static List<String> triples(Connection conn, String table) throws Exception {
    List<String> rows = new ArrayList<String>();
    // Joining on canon_end_node_id gives canonical objects; ORDER BY 1, 2, 3 fixes the order that
    // the list comparison depends on.
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
           "SELECT s.value_name, p.value_name, o.value_name FROM " + table + " i, MDSYS.RDF_VALUE$ s,"
           + " MDSYS.RDF_VALUE$ p, MDSYS.RDF_VALUE$ o WHERE s.value_id = i.start_node_id"
           + " AND p.value_id = i.p_value_id AND o.value_id = i.canon_end_node_id ORDER BY 1, 2, 3")) {
      while (rs.next())
        rows.add(rs.getString(1).replace("http://ex.org/", "") + " " +
                 rs.getString(2).replaceAll(".*[#/]", "") + " " + rs.getString(3).replace("http://ex.org/", ""));
    }
    return rows;
  }

  private static void createTable(Connection conn, String table) throws Exception {
    try (Statement st = conn.createStatement()) {
      // Only the three columns that identify a triple, the way IDTriple compares them.
      st.execute("CREATE TABLE " + table + " (START_NODE_ID NUMBER, P_VALUE_ID NUMBER, CANON_END_NODE_ID NUMBER)");
    }
  }

  @Test
  void rdfsInferenceAndUpdate() throws Exception {
    // The models and rulebases go in as name collections, the way the database passes them.
    Connection conn = RdfTestData.connection();
    ARRAY models = RdfTestData.names(conn, "MDSYS.RDF_MODELS", "FAMILY");
    ARRAY rulebases = RdfTestData.names(conn, "MDSYS.RDF_RULEBASES", "RDFS");
    createTable(conn, "FAMILY_RDFS");
    SQLEntryPoints.doInference(models, rulebases, "FAMILY_RDFS");
    // Sorted by subject, predicate and object, like the query.
    assertEquals(List.of("Student subClassOf Agent",   // rdfs11
                         "alice type Agent",           // rdfs9
                         "bob type Agent",
                         "carol type Agent",
                         "carol type Person"),         // rdfs2 (domain of knows), rdfs9
                 triples(conn, "FAMILY_RDFS"));

    // with the first result as a valid rules index, an update finds nothing new to infer
    try (Statement st = conn.createStatement()) {
      st.execute("INSERT INTO MDSYS.RDF_RULES_INDEX_INFO$ (INDEX_ID, INDEX_NAME, TABLE_NAME, STATUS) VALUES (1, 'FAMILY_RDFS_IDX', 'FAMILY_RDFS', 'VALID')");
    }
    createTable(conn, "FAMILY_RDFS_UPD");
    // Expected empty: every triple the rules give is already in the index's table.
    SQLEntryPoints.updateInference(models, rulebases, "FAMILY_RDFS_UPD", "FAMILY_RDFS_IDX");
    assertEquals(List.of(), triples(conn, "FAMILY_RDFS_UPD"));
  }

  @Test
  void ruleWithTwoConsequents() throws Exception {
    Connection conn = RdfTestData.connection();
    try (Statement st = conn.createStatement()) {
      // The rules of the rulebase KNOWS, in the table that its name gives.
      st.execute("CREATE TABLE MDSYS.RDFR_KNOWS (RULE_NAME VARCHAR2(30), ANTECEDENTS VARCHAR2(4000),"
                 + " FILTER VARCHAR2(4000), CONSEQUENTS VARCHAR2(4000))");
      // One antecedent and two consequents written one after the other; a NULL filter means the
      // rule has none.
      st.execute("INSERT INTO MDSYS.RDFR_KNOWS VALUES ('SYM', '(?x <http://ex.org/knows> ?y)', NULL,"
                 + " '(?y <http://ex.org/knows> ?x) (?y rdf:type <http://ex.org/Known>)')");
    }
    createTable(conn, "FAMILY_KNOWS");
    SQLEntryPoints.doInference(RdfTestData.names(conn, "MDSYS.RDF_MODELS", "FAMILY"),
                               RdfTestData.names(conn, "MDSYS.RDF_RULEBASES", "KNOWS"), "FAMILY_KNOWS");
    // carol type Known comes in the second round, from the inferred alice knows carol
    assertEquals(List.of("alice knows carol", "alice type Known", "bob knows alice", "bob type Known",
                         "carol type Known"),
                 triples(conn, "FAMILY_KNOWS"));
  }
}
