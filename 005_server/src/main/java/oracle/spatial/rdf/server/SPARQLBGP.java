/*
 * Contract for a basic graph pattern. It gathers triples blocks, filters, user hints and
 * projection variables, can have another pattern pushed into it, and reports several variable
 * sets: its own variables, definitely bound ones, and each of these plus pushed ones. It also
 * builds outer-select pieces and a subquery for a parent alias, and renders itself through toSQL.
 */
package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SPARQLBGP {
	public void addUserHint(String opt);

	public String getJoinHint(String leftArgVar, String rightArgVar);

	public String getValueJoinHint(Collection<String> leftArgVar, String rightArgVar);

	public void addTriplesBlock(SPARQLTriplesBlock triplesBlock);

	public int getNumTriples();

	public boolean addFilter(Filter filter);

	public Set<String> addProjectVars( Set<String> vars );

	public boolean addProjectVar( String var );

	public void pushBGP( SPARQLBGP toPush, String bgpTypeStr );

	public boolean needsParentBGPPushDown();

	public void addJoinVarsForHint( Set<String> optJoinVars );

	public SPARQLBGP shallowClone();

	public void setIsGraphQuery( boolean val );

	public boolean isGraphQuery();

	public void setActiveGraph( ASTTripleAtom g );

	/**
	 * Fills the caller-supplied map and arrays for the outer SELECT instead of returning a value.
	 */
	public void genOuterSelectComponents( Set<String> projectVars,
			Set<String> localVars, Map<String, List<String>> varMap,
			String[] outAndLocVars, String[] colsToUse, Map<String, String> defClause );

	public String buildSubQForCLOB( String parentAlias );

	public List<Filter> getFilters();

	public Set<String> getBGPVars();

	public List<SPARQLTriplesBlock> getTriplesBlocks();

	public Set<String> getJoinVarsForHint();

	public Set<String> getBGPAndPushedVars();

	public Set<String> getDefiniteBoundVars();

	public Set<String> getDefiniteBoundAndPushedVars();

	public Set<String> getProjectVars();

	public Set<String> getHintVars();

	public boolean refsNonExistingTerm();

	public String toSQL() throws RDFException;

	public String toString( String indentStr );
}
