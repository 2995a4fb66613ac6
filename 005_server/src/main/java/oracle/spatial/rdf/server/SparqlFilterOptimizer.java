/*
 * Contract for rewriting a filter Node, possibly throwing RDFException or FilterException.
 */
package oracle.spatial.rdf.server;

public interface SparqlFilterOptimizer {

    public Node optimizeFilter( Node n ) 
            throws RDFException, FilterException;
}
