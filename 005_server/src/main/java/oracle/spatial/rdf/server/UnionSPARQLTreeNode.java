package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

// Class mapping to UNION pattern ------------------------------------------------------------------------------------------------------------------------------

public class UnionSPARQLTreeNode extends SimpleSPARQLTreeNode implements SPARQLTreeNode {

	/**
	 * Filled in toSQL before any branch SELECT is built. Every branch walks this same sorted set,
	 * so the columns of all UNION ALL branches line up by position.
	 */
	private SortedSet<String> sortedVars; // All cumulative and pushed vars of this node in sorted order
	private SPARQLBGP pushedBGP = null; // BGP to be pushed (from parent)
	private boolean hasPushedBGP = false; // Flag
	private String pushedBGPAlias = ""; // Parent alias

	// Constructor
	public UnionSPARQLTreeNode(int typeId, SQLGenContext argCtx, int argId) {

		super(typeId, argCtx, argId);

	}

	// Join hint of the first child, if any
	@Override
	public String getJoinHint(String col, String table) {

		// Empty string when there are no children.
		String hint = "";

		if (getNumChildren() > 0) {

			hint = getChild(0).getJoinHint(col, table);

		}

		return hint;

	}

	// Push parent BGP
	@Override
	public void pushBGP(SPARQLBGP argBGP, String argAlias) {

		pushedBGP = argBGP;
		hasPushedBGP = true;
		pushedBGPAlias = argAlias;

	}

	// Do any of the children have defs to push to their children?
	@Override
	public boolean needsParentBGPPushDown() {

		boolean retVal = false;

		for (int i = 0; i < this.getNumChildren(); i++) {

			if (getChild(i).needsParentBGPPushDown()) {

				retVal = true;
				break;

			}

		}

		return retVal;

	}

	// Get definite, bound variables
	@Override
	public Set<String> getDefiniteBoundVars() {

		Set<String> retVal = new HashSet<String>();
		retVal.addAll(getCumulativeVars());

		for (int i = 0; i < this.getNumChildren(); i++) {

			Set<String> childVars = getChild(i).getDefiniteBoundVars();
			// Intersection: a variable is definite only if every branch binds it. With no children
			// the result is just this node's cumulative vars.
			retVal = getCommonVars(retVal, childVars);

		}

		return retVal;

	}

	// Get definite, bound variables and pushed vars
	@Override
	public Set<String> getDefiniteBoundAndPushedVars() {

		Set<String> retVal = new HashSet<String>();
		retVal.addAll(getCumulativeAndPushedVars());

		for (int i = 0; i < this.getNumChildren(); i++) {

			Set<String> childVars = getChild(i).getDefiniteBoundAndPushedVars();
			// Same intersection rule as getDefiniteBoundVars, but pushed vars count as bound.
			retVal = getCommonVars(retVal, childVars);

		}

		return retVal;

	}

	// Union is never empty
	@Override
	public boolean isEmpty() {

		return false;

	}

	// Do any of our member BGPs contain an empty BGP (?) anywhere nested?
	@Override
	public boolean containsEmptyBGP() {

		boolean retVal = false;

		for (int i = 0; i < this.getNumChildren(); i++) {

			if (getChild(i).containsEmptyBGP()) {

				retVal = true;
				break;

			}

		}

		return retVal;

	}

	// Push variables to each child, then let the child push further down (top-down)
	@Override
	public void pushJoinVarsForHint() {

		Set<String> allUsableVars = new HashSet<String>();

		// Each child gets every usable var, not just the ones it binds. Each child is then told to
		// push them further down, so hints flow top-down.
		allUsableVars.addAll(getBGPAndPushedVars());
		allUsableVars.addAll(myBGP.getJoinVarsForHint());

		int childCount = this.getNumChildren();

		for (int i = 0; i < childCount; i++) {

			SPARQLTreeNode child = this.getChild(i);

			child.addJoinVarsForHint(allUsableVars);
			child.pushJoinVarsForHint();

		}

	}

	// Time to build SQL for this node -----------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setIsGraphQuery(boolean arg) {

		graphQuery = arg;

	}

	@Override
	public void setActiveGraph(ASTTripleAtom arg) {

		activeGraph = arg;

	}

	@Override
	public String toSQL() throws RDFException {

		StringBuffer sbSQL = new StringBuffer("");

		// These three steps must run before the children's toSQL below. They set each child's
		// projected vars and pushed BGP, which the child's SQL depends on.
		allocateFilters();
		setProjections();
		setPushedBGP();

		// Define sortedVars list
		sortedVars = new TreeSet<String>();
		// Needed by buildSelectForUnion, which throws on a null set if this is skipped.
		sortedVars.addAll(getCumulativeAndPushedVars());

		// Go through each BGP.. pull in the SQL for it.. Keep alignment.

		String prevSubQ = "";

		String currSubQ = "";

		int numKids = this.getNumChildren();

		if (numKids > 0) {

			SPARQLTreeNode firstChild = this.getChild(0);

			String mySelectCl;

			// FIRST SUBQUERY
			mySelectCl = buildSelectForUnion(firstChild.getCumulativeAndPushedVars());

			// Each branch wraps its child's SQL as R and re-projects it to the shared sorted
			// column list.
			currSubQ = "(" + mySelectCl + "\n" + "FROM (" + firstChild.toSQL() + ") " + "R" + ")";

			prevSubQ = currSubQ;

		}

		for (int i = 1; i < numKids; i++) {

			// This child is token i
			SPARQLTreeNode child = this.getChild(i);

			String mySelectCl = buildSelectForUnion(child.getCumulativeAndPushedVars());
			// UNION ALL keeps duplicate rows coming from different branches.
			currSubQ = prevSubQ + "\n" + "UNION ALL\n" + "(" + mySelectCl + "\n" + "FROM (" + child.toSQL() + ") " + "R" + ")";

			prevSubQ = currSubQ;

		}

		// No children generated a subquery, so select from DUAL
		if (currSubQ.equals("")) {

			currSubQ = "SELECT 1 FROM DUAL";

		}

		// Project onto the appropriate columns
		String finalSelectClause = buildSelectForUnion(getCumulativeAndPushedVars());

		// The outer SELECT uses this node's own vars, so every var in sortedVars is selected from
		// R rather than as NULL.
		String finalFromClause = "FROM (" + currSubQ + ") " + "R";

		String finalWhereClause = "WHERE (1=1)";

		sbSQL.append(finalSelectClause);
		sbSQL.append("\n");
		sbSQL.append(finalFromClause);
		sbSQL.append("\n");
		sbSQL.append(finalWhereClause);

		return sbSQL.toString();

	}

	// Build projected info for node
	@Override
	protected void setProjections() {

		Set<String> uniqueVars = new HashSet<String>();

		uniqueVars.addAll(this.getProjectVars());

		int childCount = this.getNumChildren();

		Set<String> intersectVars = null;

		for (int i = 0; i < childCount; i++) {

			SPARQLTreeNode child = this.getChild(i);
			// A child projects only the vars this node projects that the child itself binds.
			// Duplicates are harmless because these are sets.
			intersectVars = getCommonVars(uniqueVars, child.getCumulativeVars());

			child.addProjectVars(intersectVars);

		}

	}

	// Handle pushed BGPs
	@Override
	protected void setPushedBGP() {

		if (hasPushedBGP) {

			int childCount = this.getNumChildren();

			for (int i = 0; i < childCount; i++) {

				SPARQLTreeNode child = this.getChild(i);

				if (child.needsParentBGPPushDown()) {

					// Only children that ask for it receive the BGP. Each gets its own
					// shallowClone result, all with the same parent alias.
					child.pushBGP(pushedBGP.shallowClone(), pushedBGPAlias);

				}

			}

		}

	}

	/**
	 * Requires sortedVars to have been set by toSQL. The output column order is sortedVars order,
	 * then the context column.
	 */
	private String buildSelectForUnion(Set<String> myVars) {

		// The goal of this method is to look at all projected and pulled in variables.. From our vars, use them.. From others use nulls.
		StringBuffer selectClause = new StringBuffer("");

		// We use the sortedVars list (set in outer method) to arrange variables in the correct order for SELECTs

		String selectClauseElem = "";

		Iterator<String> sortedIt = sortedVars.iterator();

		while (sortedIt.hasNext()) {
			String varName = sortedIt.next();

			// Determine if var is in R
			if (myVars.contains(varName)) {

				selectClauseElem = buildSelectForVar("R", varName, this.projectVars);
				GenerateQuery.appendToList(selectClause, selectClauseElem, ",\n", "");

			} else {

				// A var this branch doesn't bind still needs placeholder columns, or the branches
				// would differ in column count.
				selectClauseElem = buildNullSelectForVar("R", varName, this.projectVars);
				GenerateQuery.appendToList(selectClause, selectClauseElem, ",\n", "");

			}

		}

		// Add in the context column last when context flag 1 or 2 is set
		if ((ctx.contextFlags & 1) > 0 || (ctx.contextFlags & 2) > 0) {

			// Appended after all variables in every branch and in the outer SELECT, so it stays
			// the last column everywhere.
			GenerateQuery.appendToList(selectClause, " R.T0_CTXT2 as T0_CTXT2 ", ",\n ", ""); // T0

		}

		// check if we didn't generate a SELECT list
		if (selectClause.length() == 0) {

			// Keeps the statement valid when there are no vars and no context column.
			selectClause.append("1\n");

		}

		return "SELECT " + selectClause.toString();

	}

	// NULL columns for a variable that a branch doesn't bind
	private String buildNullSelectForVar(String tableAlias, String varName, Set<String> projVars) {

		String result = "";

		StringBuffer nullSelectClause = new StringBuffer("");

		int maxColumns = 0;

		if (projVars.contains(varName)) {

			// Projected vars take NUMLITCOLS (8) NULL columns, others a single one. The count has
			// to match what a binding branch emits for the same var.
			maxColumns = VariableSet.NUMLITCOLS;

		} else {

			maxColumns = 1;

		}

		for (int i = 0; i < maxColumns; i++) {

			// Uses suffixes varProjColumns[0..maxColumns-1], so that array needs at least
			// NUMLITCOLS entries.
			GenerateQuery.appendToList(nullSelectClause, "NULL AS " + varName + varProjColumns[i], ", ", "");


		}

		result = nullSelectClause.toString();

		return result;

	}

}
