/*
 * Checks how getSelectVariables, getPatternVariables and getSources read one query that mixes
 * OPTIONAL, FILTER, UNION, dataset clauses and solution modifiers. Variable names come back in
 * upper case. A syntax error, a lexical error and an undeclared prefix must each surface as
 * ParseException.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Arrays;

import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

/** The variables and sources of a query, as the database asks SQLEntryPoints for them. */
class SelectVariablesTest {

  /**
   * Only x and n are projected; ?a appears only inside OPTIONAL. The FROM and FROM NAMED graphs
   * fill the two separate source lists.
   */
  private static final String QUERY =
    "PREFIX ex: <http://ex.org/>\n" +
    "SELECT DISTINCT ?x ?n FROM <http://ex.org/g1> FROM NAMED <http://ex.org/g2>\n" +
    "WHERE { ?x ex:name ?n . OPTIONAL { ?x ex:age ?a FILTER (?a > 20) }\n" +
    "        { ?x a ex:Person } UNION { ?x a ex:Student } }\n" +
    "ORDER BY DESC(?n) LIMIT 10 OFFSET 2";

  @Test
  void variablesAndSources() throws Exception {
    Connection conn = RdfTestData.connection();
    assertArrayEquals(new String[] {"X", "N"},
                      RdfTestData.strings(SQLEntryPoints.getSelectVariables("SELECT ?x ?n WHERE { ?x ?p ?n }")));

    // 8 (type, column) pairs a projected variable, then SEM$ROWNUM
    String[] sig = RdfTestData.strings(SQLEntryPoints.getPatternVariables(QUERY));
    // 2 projected variables times 8 pairs times 2 strings is 32, and the SEM$ROWNUM pair adds 2,
    // giving 34.
    assertEquals(2 * 2 * 8 + 2, sig.length);
    assertEquals(Arrays.asList("VC", "X", "NU", "X$RDFVID"), Arrays.asList(sig).subList(0, 4));
    // Index 31 is the last of N's 16 strings (indexes 16 to 31).
    assertEquals("N$RDFLANG", sig[31]);

    ARRAY[] sources = new ARRAY[1];
    ARRAY[] named = new ARRAY[1];
    // sources[0] and named[0] are out parameters filled by the call.
    SQLEntryPoints.getSources(QUERY, null, sources, named);
    assertArrayEquals(new String[] {"http://ex.org/g1"}, RdfTestData.strings(sources[0]));
    assertArrayEquals(new String[] {"http://ex.org/g2"}, RdfTestData.strings(named[0]));
    conn.close();
  }

  @Test
  void commentWithNonLatinText() throws Exception {
    String[] sig = RdfTestData.strings(SQLEntryPoints.getPatternVariables(
      "SELECT ?x WHERE { # caf\u00e9 \u2013 \u6771\u4eac\n ?x ?p ?n }"));
    // One projected variable gives 16 strings plus 2, so the non-Latin comment text must not
    // disturb parsing.
    assertEquals(2 * 8 + 2, sig.length);
    assertEquals("X", sig[1]);
  }

  @Test
  void syntaxAndLexicalErrorsAreParseExceptions() {
    // The triple has only two terms and no object.
    assertThrows(ParseException.class,
                 () -> SQLEntryPoints.getPatternVariablesStr("SELECT ?x WHERE { ?x ?y }"));
    // '$x' is no token at all: the lexical error surfaces as ParseException too
    assertThrows(ParseException.class,
                 () -> SQLEntryPoints.getPatternVariablesStr("SELECT ?x WHERE { ?x ?p $x }"));
    // a prefix the query does not declare
    assertThrows(ParseException.class,
                 () -> SQLEntryPoints.getPatternVariablesStr("SELECT ?x WHERE { ?x foo:p ?y }"));
  }
}
