/*
 * Runs SPARQL through SQLEntryPoints.translateQueryPattern with the argument shape the database
 * uses, joins the returned SQL chunks into one statement and executes it on the test connection,
 * comparing rows with expected strings. translate resolves the model names and collects each
 * output through a one-element ARRAY holder; rows turns each result row into a space-joined string
 * of the named columns. The tests cover OPTIONAL with FILTER, language tags, VPD policies,
 * DISTINCT, UNION, LIMIT and OFFSET, variables as predicates, named graphs, inline hints and the
 * filter flag bits.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

/**
 * SPARQL to SQL with translateQueryPattern, as the database calls it; the SQL is then run
 * (the database's part) on the model FAMILY.
 */
class TranslateQueryPatternTest {

  /**
   * Declares ex and xsd for the full SPARQL queries; the curly-brace and pattern forms spell out
   * full IRIs instead.
   */
  private static final String PREFIX =
    "PREFIX ex: <http://ex.org/>\nPREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n";

  /* the SQL the database gets for the query, its chunks joined */
  private static String translate(Connection conn, String query) throws Exception {
    // Defaults to model FAMILY with no options and discards the VPD output.
    return translate(conn, query, "FAMILY", null, new ARRAY[1]);
  }

  /* the same on a model, with the options; vpd receives the VPD output */
  private static String translate(Connection conn, String query, String model, String options, ARRAY[] vpd)
    throws Exception {
    // One-element arrays act as output parameters: translateQueryPattern stores its result ARRAYs
    // in element 0.
    ARRAY[] sqlChunks = new ARRAY[1];
    ARRAY[] signature = new ARRAY[1];
    // Only the query, model names, sqlChunks, signature, options and vpd matter here; the other
    // arguments are null, 0 or fresh one-element arrays whose contents are ignored.
    SQLEntryPoints.translateQueryPattern(null, query, RdfTestData.names(conn, "MDSYS.RDF_MODELS", model),
                                         null, null, null, 0, sqlChunks, signature, options, null, new int[1],
                                         vpd, new String[1]);
    StringBuilder sql = new StringBuilder();
    // Null chunks are skipped, since StringBuilder.append would write them as the text null into
    // the SQL.
    for (String chunk : RdfTestData.strings(sqlChunks[0]))
      if (chunk != null)
        sql.append(chunk);
    return sql.toString();
  }

  /* the values of the columns, one "a b" string a row */
  private static List<String> rows(Connection conn, String sql, String... columns) throws SQLException {
    List<String> rows = new ArrayList<String>();
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (String c : columns)
          row.append(row.length() > 0 ? " " : "").append(rs.getString(c));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  void optionalFilterOrderBy() throws Exception {
    Connection conn = RdfTestData.connection();
    // The FILTER inside OPTIONAL only drops the age binding, not the row: Carol keeps her name
    // with a null age, and DESC puts the ages 30 then 25 before the nulls, ties broken by ?n.
    String sql = translate(conn, PREFIX +
      "SELECT ?x ?n ?a WHERE { ?x ex:name ?n . OPTIONAL { ?x ex:age ?a FILTER (?a > 20) } }\n" +
      "ORDER BY DESC(?a) ?n");
    assertEquals(List.of("http://ex.org/alice Alice 30", "http://ex.org/bob Bob 25",
                         "http://ex.org/carol Carol null", "http://ex.org/dave Dave null"),
                 rows(conn, sql, "X", "N", "A"));
  }

  @Test
  void optionalWithoutFilter() throws Exception {
    Connection conn = RdfTestData.connection();
    // Without the filter Carol's age of 19 comes back, and only Dave has no age.
    String sql = translate(conn, PREFIX +
      "SELECT ?x ?a WHERE { ?x ex:name ?n OPTIONAL { ?x ex:age ?a } } ORDER BY ?x");
    assertEquals(List.of("http://ex.org/alice 30", "http://ex.org/bob 25",
                         "http://ex.org/carol 19", "http://ex.org/dave null"),
                 rows(conn, sql, "X", "A"));
  }

  @Test
  void emptyLanguageTag() throws Exception {
    Connection conn = RdfTestData.connection();
    // lang gives the empty string for an untagged literal, so Bob's name, tagged @en as the later
    // queries show, is dropped.
    String sql = translate(conn, PREFIX +
      "SELECT ?n WHERE { ?x ex:name ?n FILTER (lang(?n) = \"\") } ORDER BY ?n");
    assertEquals(List.of("Alice", "Carol", "Dave"), rows(conn, sql, "N"));
  }

  @Test
  void vpdPolicy() throws Exception {
    Connection conn = RdfTestData.connection();
    // Curly-brace pattern form without SELECT; the output columns are named after the variables, X
    // and A.
    String query = "{ ?x <http://ex.org/age> ?a }";
    ARRAY[] vpd = new ARRAY[1];
    // FAMILY_VPD's policy shows the ages of people whom someone knows; its triple is T1 of BGP 1
    String sql = translate(conn, query, "FAMILY_VPD", "ENF_VPD=T", vpd);
    assertEquals(List.of("http://ex.org/alice 30", "http://ex.org/bob 25"), rows(conn, sql + " ORDER BY X", "X", "A"));
    assertEquals(List.of("1", "1"), List.of(RdfTestData.strings(vpd[0])));
    // FAMILY has no policy
    sql = translate(conn, query, "FAMILY", "ENF_VPD=T", vpd);
    // Without a policy all three people with an age come back, and the VPD output is empty.
    assertEquals(3, rows(conn, sql, "X").size());
    assertEquals(0, RdfTestData.strings(vpd[0]).length);
  }

  @Test
  void distinctUnionLimitOffset() throws Exception {
    Connection conn = RdfTestData.connection();
    // Both branches bind ?t to types, and DISTINCT folds the repeats down to Person and Student.
    String sql = translate(conn, PREFIX +
      "SELECT DISTINCT ?t WHERE { { ?x a ?t } UNION { ?x ex:knows ?y . ?y a ?t } } ORDER BY ?t");
    assertEquals(List.of("http://ex.org/Person", "http://ex.org/Student"), rows(conn, sql, "T"));

    // Names starting with A or B are Alice and Bob; OFFSET 1 then LIMIT 1 leaves Bob.
    sql = translate(conn, PREFIX +
      "SELECT ?n WHERE { ?x ex:name ?n FILTER regex(str(?n), \"^[AB]\") } ORDER BY ?n LIMIT 1 OFFSET 1");
    assertEquals(List.of("Bob"), rows(conn, sql, "N"));

    // term comparisons: numbers by value, a language tagged literal only equal to itself
    sql = translate(conn, PREFIX +
      "SELECT ?x WHERE { ?x ex:age ?a ; ex:name ?n\n" +
      "  FILTER (datatype(?a) = xsd:integer && ?a != 30.0 && ?n != \"Bob\"@en) }");
    // Alice goes because 30 equals 30.0 by value, Bob because his name is "Bob"@en, and Dave has
    // no age, leaving Carol.
    assertEquals(List.of("http://ex.org/carol"), rows(conn, sql, "X"));
  }

  @Test
  void variableAsSubjectThenAsPredicateTwice() throws Exception {
    Connection conn = RdfTestData.connection();
    // ?p is knows, the one property with a domain; both later triples take that property
    String sql = translate(conn, PREFIX + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
      "SELECT ?x ?z WHERE { ?p rdfs:domain ?c . ?x ?p ?y . ?y ?p ?z }");
    // With knows as ?p, the chain ?x knows ?y knows ?z is carol, alice, bob, the only two-step
    // path.
    assertEquals(List.of("http://ex.org/carol http://ex.org/bob"), rows(conn, sql, "X", "Z"));
  }

  @Test
  void namedGraphAndCurlyBraceSyntax() throws Exception {
    Connection conn = RdfTestData.connection();
    String sql = translate(conn, PREFIX +
      "SELECT ?g ?n FROM NAMED <http://ex.org/g1> WHERE { GRAPH ?g { ?x ex:name ?n } }");
    // Only graph g1 is named, and its one name triple is Dave's.
    assertEquals(List.of("http://ex.org/g1 Dave"), rows(conn, sql, "G", "N"));

    // The literal must match with its tag; Alice is the one who knows Bob.
    sql = translate(conn, "{ ?x <http://ex.org/knows> ?y . ?y <http://ex.org/name> \"Bob\"@en }");
    assertEquals(List.of("http://ex.org/alice http://ex.org/bob"), rows(conn, sql, "X", "Y"));
  }

  @Test
  void inlineHintsAndStatistics() throws Exception {
    Connection conn = RdfTestData.connection();
    // USE_RDF_STATS: the join order comes from the model's statistics
    String sql = translate(conn, PREFIX +
      "SELECT ?x ?y WHERE { # HINT0={ USE_RDF_STATS }\n" +
      "  ?x ex:knows ?y . ?y ex:age ?a FILTER (?a < 26) }");
    // The join order comes from statistics, so only the start of the LEADING hint is checked.
    assertTrue(sql.contains("/*+ LEADING(t"), sql);
    // Of those under 26, Bob (25) and Carol (19), only Bob is known by someone, namely Alice.
    assertEquals(List.of("http://ex.org/alice http://ex.org/bob"), rows(conn, sql, "X", "Y"));

    sql = translate(conn, PREFIX +
      "SELECT ?x WHERE { # HINT0={ LEADING(t1 t0) }\n  ?x ex:knows ?y . ?y ex:age ?a } ORDER BY ?x");
    // A LEADING hint given in the query must reach the SQL unchanged.
    assertTrue(sql.contains("LEADING(t1 t0)"), sql);
    assertEquals(List.of("http://ex.org/alice", "http://ex.org/carol"), rows(conn, sql, "X"));
  }

  @Test
  void patternSyntaxWithHint() throws Exception {
    Connection conn = RdfTestData.connection();
    ARRAY[] sqlChunks = new ARRAY[1];
    SQLEntryPoints.translateQueryPattern(null, "(?x <http://ex.org/knows> ?y) (?y <http://ex.org/name> ?n)",
                                         RdfTestData.names(conn, "MDSYS.RDF_MODELS", "FAMILY"),
                                         null, null, null, 0, sqlChunks, new ARRAY[1],
                                         "HINT0={ LEADING(T1 T0) USE_NL(?n) }", null, new int[1], new ARRAY[1], new String[1]);
    // The assertions expect the whole statement in the first chunk.
    String sql = RdfTestData.strings(sqlChunks[0])[0];
    // ?n becomes the link table that binds it; the tables are listed in the LEADING order
    assertTrue(sql.contains("/*+ LEADING(T1 T0) USE_NL(T1) */") && sql.contains("FROM BASIC_TRIPLES T1, BASIC_TRIPLES T0"), sql);
    assertEquals(List.of("http://ex.org/alice Bob", "http://ex.org/carol Alice"),
                 rows(conn, sql + " ORDER BY X", "X", "N"));
  }

  @Test
  void filterFlagsSetTwice() throws Exception {
    Node n = new sparqlParse((Reader) null).parse(PREFIX + "SELECT ?a WHERE { ?x ex:age ?a FILTER (bound(?a)) }", null);
    // Descends through the last child at each level until it reaches the FILTER node.
    while (((SimpleNode) n).id != sparqlParseTreeConstants.JJTFILTER)
      n = n.jjtGetChild(n.jjtGetNumChildren() - 1);
    // The Filter is built from the FILTER node's first child, its expression.
    Filter f = new Filter((SimpleNode) n.jjtGetChild(0));
    // each flag set twice: the flags stay those two, with no carry into the next bit
    f.setIsLocal(Set.of("A"));
    f.setIsLocal(Set.of("A"));
    f.setUsesBound();
    f.setUsesBound();
    assertEquals(Filter.BIT_IS_LOCAL | Filter.BIT_USES_BOUND, f.getSpecialCaseFlags());
  }
}
