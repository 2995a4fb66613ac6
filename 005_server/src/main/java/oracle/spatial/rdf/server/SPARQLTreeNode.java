/*
 * Contract for a node in a SPARQL query tree, typed as a join or optional node. Each node links to
 * a parent and indexed children and holds triples blocks, filters, hints and projection variables.
 * It reports variable sets for itself and, cumulatively, for its subtree, and separates local
 * filters from non-local ones. It takes a row limit and renders SQL through toSQL.
 */
package oracle.spatial.rdf.server;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SPARQLTreeNode {
	/**
	 * The two type codes this contract defines for setType and getType.
	 */
	public final static int JOIN_NODE = 0;
	public final static int OPT_NODE = 1;
	public void setType( int type );
	public void setParent( SPARQLTreeNode n );
	public void addChild( SPARQLTreeNode node );
	public void addTriplesBlock( SPARQLTriplesBlock tb );
	public void addFilter( Filter filter );
	public void addUserHint( String opt );
	public String getJoinHint( String leftArgVar, String rightArgVar );
	public void pushBGP( SPARQLBGP toPush, String bgpTypeStr );
	public boolean needsParentBGPPushDown();
	public void setIsGraphQuery( boolean val );
	public boolean isGraphQuery();
	public void setActiveGraph( ASTTripleAtom g );
	public void addJoinVarsForHint( Set<String> optJoinVars );
	public void addProjectVars( Set<String> varSet );
	public void addProjectVar( String var );
	public boolean isEmpty();
	public boolean containsEmptyBGP();
	public Set<String> getDefiniteBoundVars();
	public Set<String> getDefiniteBoundAndPushedVars();
	public int getType();
	public SPARQLTreeNode getParent();
	public SPARQLTreeNode getChild( int i );
	/**
	 * Takes a child index and returns a node.
	 */
	public SPARQLTreeNode removeChild( int i );
	public int getNumChildren();
	public List<Filter> getLocalFilters();
	public List<Filter> getNonLocalFilters();
	public List<Filter> getAllFilters();
	public Set<String> getBGPVars();
	public Set<String> getBGPAndPushedVars();
	public Set<String> getCumulativeVars();
	public Set<String> getCumulativeAndPushedVars();
	public Set<String> getCumulativeFilterVars();
	public Set<String> getCumulativeHintVars();
	public Set<String> getProjectVars();

	public void genOuterSelectComponents( Set<String> projectVars,
			Set<String> localVars, Map<String, List<String>> varMap, 
			String[] outVarAsClause, String[] colsToUse,
			Map<String,String> defClause );

	public String buildSubQForCLOB( String parentAlias );
	public void pushJoinVarsForHint();
	public void setLimit( int lim );
	public String toSQL() throws RDFException;
	public String toString( String indentStr );
}
