/*
 * Contract for a pass that takes a tree root and returns a root.
 */
package oracle.spatial.rdf.server;

public interface SPARQLTreeOptimizer {
  public SPARQLTreeNode optimizeTree( SPARQLTreeNode rootP );
}
