/*
 * Tests three SQLEntryPoints calls the database makes, using the FAMILY data that
 * RdfTestData.connection loads. expandPattern rewrites the antecedent and consequent strings in
 * place, with variable names in upper case, and reports its counts and predicate ids through
 * one-element out arrays. A consequent variable that the antecedent does not bind must raise
 * RDFException. processVPDCriteria returns its encoded constraint through an out array, and
 * translateQuerytoPredicates returns one struct per triple pattern.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** expandPattern, processVPDCriteria and translateQuerytoPredicates, as the database calls them. */
class PatternTest {

  @Test
  void expandPattern() throws Exception {
    Connection conn = RdfTestData.connection();
    String[] antecedent = {"(?x <http://ex.org/knows> ?y)"};
    String[] consequent = {"(?y <http://ex.org/knownBy> ?x)"};
    // Each one-element array is an out parameter that expandPattern fills at index 0.
    ARRAY[] ids = new ARRAY[1];
    int[] triples = new int[1];
    int[] variables = new int[1];
    SQLEntryPoints.expandPattern(antecedent, consequent, null, ids, triples, variables);
    assertEquals("(?X <http://ex.org/knows> ?Y)", antecedent[0]);
    assertEquals("(?Y <http://ex.org/knownBy> ?X)", consequent[0]);
    // One triple pattern with two distinct variables, x and y.
    assertEquals(1, triples[0]);
    assertEquals(2, variables[0]);
    // ids of both predicates; knownBy was not in the store and has been made
    assertEquals(2, ((Object[]) ids[0].getArray()).length);

    String[] unbound = {"(?z <http://ex.org/knows> ?x)"};
    // ?z occurs only in the consequent, so nothing binds it.
    assertThrows(RDFException.class, () -> SQLEntryPoints.expandPattern(
      new String[] {"(?x <http://ex.org/knows> ?y)"}, unbound, null, new ARRAY[1], new int[1], new int[1]));
  }

  @Test
  void vpdCriteriaAndPredicates() throws Exception {
    Connection conn = RdfTestData.connection();
    ARRAY[] result = new ARRAY[1];
    SQLEntryPoints.processVPDCriteria("G", new String[] {"{ ?x <http://ex.org/knows> ?y }"},
                                      new String[] {"{ ?y <http://ex.org/age> ?a }"}, null, result);
    String[] vpd = RdfTestData.strings(result[0]);
    // Element 0 is the constraint type; RdfTestData stores it as CONSTR_TYPE and element 1 as
    // RESOURCE_ID.
    assertEquals("P", vpd[0]);
    // the apply pattern's triple: variable subject, IRI predicate, variable object
    assertTrue(Arrays.asList(vpd).contains("273"), Arrays.toString(vpd));

    ARRAY preds = SQLEntryPoints.translateQuerytoPredicates(null,
      "(?x <http://ex.org/knows> ?y) (?y <http://ex.org/name> \"Bob\")",
      RdfTestData.names(conn, "MDSYS.RDF_MODELS", "FAMILY"), null, null, null, 0);
    Object[] p = (Object[]) preds.getArray();
    // p[1] is the struct of the second pattern, whose attribute 1 is the term collection; its t[0]
    // is ?y and its t[2] is the literal "Bob".
    ARRAY terms = (ARRAY) ((STRUCT) p[1]).getAttributes()[1];
    Object[] t = (Object[]) terms.getArray();
    // SEM_TERM(0 variable / 1 other, 0, name)
    assertEquals("[0, 0, Y]", Arrays.toString(((STRUCT) t[0]).getAttributes()));
    assertEquals("[1, 0, Bob]", Arrays.toString(((STRUCT) t[2]).getAttributes()));
    // Two triple patterns give two structs.
    assertEquals(2, p.length);
  }
}
