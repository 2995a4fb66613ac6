package oracle.spatial.rdf.server;

/**
 * Defines the interface for SPARQL query optimization.
 */
public interface SparqlQueryOptimizer {

    public Node optimizeQuery( Node n ) 
            throws RDFException, ParseException;
}
