/*
 * Contract exposing the subject, predicate and object atoms of one pattern.
 */
package oracle.spatial.rdf.server;

public interface SPARQLTriplesBlock {
  public ASTTripleAtom getSubject();
  public ASTTripleAtom getPredicate();
  public ASTTripleAtom getObject();
}
