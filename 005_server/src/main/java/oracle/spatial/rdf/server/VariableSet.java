/*
 * Keeps the set of query variables and, for each, its mapped column expression, an optional
 * exact-column mapping, a projection alias and a group of columns held equal. Names are kept in
 * first-insertion order in indexedNames, and every ByIndex getter resolves through that order, so
 * an index means "the i-th variable added". Once all variables are registered, buildColIdxMap lays
 * them out as consecutive blocks of NUMLITCOLS result columns. The two signature methods describe
 * those same eight columns per variable, in indexedNames order.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class VariableSet {

	public final static int	NUMCOLS         = 5;
	public final static int	NUMLITCOLS      = 8;
	/**
	 * Every registered variable is a key here, with a null value until addMapping supplies its
	 * column, so size() counts variables, not mappings.
	 */
	protected HashMap       set             = new HashMap();
	/**
	 * Holds a name only while every putVariable call for it passed argUnknown as false; one true
	 * call removes it for good.
	 */
	protected HashSet       maybeLiteral    = new HashSet();
	protected HashMap       exactSet        = new HashMap();
	/**
	 * Gives variables a stable order; HashMap iteration order does not, so positional lookups and
	 * column layout depend on this list.
	 */
	protected Vector        indexedNames    = new Vector();
	protected HashMap       projNamesAliases = new HashMap();

	protected HashSet       alwaysCanonNames = new HashSet();

	protected HashSet       funcExactNames   = new HashSet();

	/**
	 * Values are space-delimited strings, not collections; see addtoColGroup.
	 */
	protected HashMap       equalColGroups = new HashMap();

	/**
	 * Filled only by buildColIdxMap; empty until that is called.
	 */
	protected Map<String, Integer> colIdxMap 	= new HashMap<String, Integer>();

	protected int totalNumCols;

	private static final boolean DEBUG = false;
	private static void log(String msg) { System.out.print("\n"); System.out.print(msg);	}

	public void clear () { set.clear (); maybeLiteral.clear(); exactSet.clear(); indexedNames.clear (); projNamesAliases.clear(); alwaysCanonNames.clear(); funcExactNames.clear(); equalColGroups.clear(); colIdxMap.clear(); }

	public void       putVariable         (String argName, boolean argUnknown) {

		// A repeat registration never adds the name to indexedNames again, so each variable keeps
		// the position of its first registration.
		if (!set.containsKey (argName)) {

			set.put (argName, null); indexedNames.add (argName); if (!argUnknown) maybeLiteral.add(argName);

		} else {
			if (argUnknown) maybeLiteral.remove(argName);
		}

	}

	public void       addMapping          (String argName, String columnName) { set.put (argName, columnName); }

	public void       addExactMapping     (String argName, String columnName) { exactSet.put (argName, columnName); }

	public void       addProjection       (String argName, String exactName) { projNamesAliases.put (argName, exactName); }

	// Creates a map from variable names to the position of the first
	// column of that variable. The first column of a variable is the
	// first result-producing column that has to do with that variable.
	// Therefore the value column of a constant would be the first column.
	// The position of the corresponding $RDFVID column would be first + 1.
	public void       buildColIdxMap      () {

		int pos = 1; // The column index always starts counting from 1.

		for (String s : (Vector<String>)indexedNames) {

			// With NUMLITCOLS = 8 the first variable starts at 1, the second at 9 and the third at
			// 17.
			colIdxMap.put(s, new Integer(pos));
			pos += NUMLITCOLS;

		}

		// pos has advanced one block past the last variable, so three variables give 25 - 1 = 24
		// columns and none give 0.
		totalNumCols = pos - 1;

	}


	/**
	 * Unboxing throws NullPointerException for a name absent from colIdxMap, including any lookup
	 * before buildColIdxMap has run.
	 */
	public int getStartColPos(String var) { return colIdxMap.get(var).intValue(); }

	public int getTotalNumCols() { return totalNumCols; }

	// Returns a list of the column positions of the $RDFVID values in
	// the result-producing (top-level SELECT) SQL statement.
	public List<Integer> getValueIdPositions() {

		List<Integer> vids = new ArrayList<Integer>();

		// Iterates the HashMap values, so the returned positions are not guaranteed to follow
		// indexedNames order.
		for (Integer i : colIdxMap.values()) {

			// The value-id column sits directly after a variable's first column, for example 1 + 1
			// = 2 for the first variable.
			vids.add(new Integer(i.intValue() + 1));

		}

		return vids;

	}

	// Size is number of variables
	public int        size                () { return (set.size ()); }

	// These guys return mappings
	public String     getMappingByName       (String argName)   { return((String) set.get (argName)); }

	public String     getExactMappingByName  (String argName)   { return((String) exactSet.get (argName)); }

	public String     getProjectionByName    (String argName)   { return((String) projNamesAliases.get (argName)); }

	public String     getMappingByIndex      (int argIdx)       { return((String) set.get (indexedNames.elementAt (argIdx))); }

	public String     getExactMappingByIndex(int argIdx)        { return((String) exactSet.get (indexedNames.elementAt (argIdx))); }

	public String     getProjectionByIndex(int argIdx)          { return((String) projNamesAliases.get (indexedNames.elementAt (argIdx))); }

	public String     getNameByIndex         (int argIdx)       { return ((String) indexedNames.elementAt (argIdx)); }

	// Does variable possibly contain literal values?	
	public boolean    getMaybeLiteralByIndex          (int argIdx)       { return (maybeLiteral.contains(indexedNames.elementAt (argIdx))); }

	public boolean    getMaybeLiteralByName           (String argName)   { return (maybeLiteral.contains(argName)); }

	public boolean   getAlwaysCanonNamesByIndex        (int argIdx)       { return (alwaysCanonNames.contains(indexedNames.elementAt (argIdx))); }

	public boolean   getAlwaysCanonNamesByName         (String argName)   { return (alwaysCanonNames.contains(argName)); }

	public boolean   getFuncExactNamesByIndex        (int argIdx)       { return (funcExactNames.contains(indexedNames.elementAt (argIdx))); }

	public boolean   getFuncExactNamesByName         (String argName)   { return (funcExactNames.contains(argName)); }

	// Add a column to the group of equal columns kept for a variable
	public void addtoColGroup (String argName, String columnName) {

		// The first column yields " A " and each later one is appended with a trailing space, so
		// adding A then B gives " A B ", with every name surrounded by single spaces.
		if (equalColGroups.get(argName) == null)

			equalColGroups.put (argName, " " + columnName + " ");

		else

			equalColGroups.put (argName, (String)equalColGroups.get(argName)+columnName+" ");

	}

	// Get the group
	public String  getColGroupByName (String argName) { return  (String) equalColGroups.get(argName); }

	// Dump
	public void    dumpColGroups () {

		int count = 0;

		for (String s : (Set<String>)equalColGroups.keySet()) {

			log ("Var#" + count + ": " + s + "=>" + (String)equalColGroups.get(s) + "\n"); count++;

		}

	}

	/**
	 * Assumes every key of set is also in indexedNames, which putVariable guarantees and
	 * addMapping alone does not.
	 */
	public String[] returnSignature () throws SQLException {

		// Type and name for each of the 8 columns of a variable
		String [] result = new String [16 * set.size ()];

		// k walks the array in pairs, a type code followed by a column name, 16 slots per
		// variable.
		int k = 0;

		for (int i = 0; i < set.size (); i++) {

			result [k++] = "VC";
			result [k++] = this.getNameByIndex (i);
			result [k++] = "NU";
			result [k++] = this.getNameByIndex (i) + "$RDFVID";
			result [k++] = "VC";
			result [k++] = this.getNameByIndex (i) + "$_PREFIX";
			result [k++] = "VC";
			result [k++] = this.getNameByIndex (i) + "$_SUFFIX";
			result [k++] = "VC3";
			result [k++] = this.getNameByIndex (i) + "$RDFVTYP";
			result [k++] = "CL";
			result [k++] = this.getNameByIndex (i) + "$RDFCLOB";
			result [k++] = "VC";
			result [k++] = this.getNameByIndex (i) + "$RDFLTYP";
			result [k++] = "VC";
			result [k++] = this.getNameByIndex (i) + "$RDFLANG";

		}

		return (result);

	}

	public String   returnSignatureStr () throws SQLException {

		StringBuffer sb = new StringBuffer ("");

		for (int i = 0; i < set.size (); i++) {

			GenerateQuery.appendToList (sb, "VC", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i), " ", "");
			GenerateQuery.appendToList (sb, "NU", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$RDFVID", " ", "");
			GenerateQuery.appendToList (sb, "VC", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$_PREFIX", " ", "");
			GenerateQuery.appendToList (sb, "VC", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$_SUFFIX", " ", "");
			GenerateQuery.appendToList (sb, "VC3", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$RDFVTYP", " ", "");
			GenerateQuery.appendToList (sb, "CL", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$RDFCLOB", " ", "");
			GenerateQuery.appendToList (sb, "VC", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$RDFLTYP", " ", "");
			GenerateQuery.appendToList (sb, "VC", " ", "");
			GenerateQuery.appendToList (sb, this.getNameByIndex (i) + "$RDFLANG", " ", "");

		}

		return (sb.toString());

	}

	/**
	 * Lists mappings in HashMap order first and then the indexed order, so the two sections may
	 * order names differently.
	 */
	@Override
	public String toString () {

		String result = "";

		for (String iter : (Set<String>)set.keySet ()) {

			String exp = (String) set.get (iter);

			result = result + iter + " -> " + exp + "\n";

		}

		for (int j = 0; j < indexedNames.size (); j++) result = result + "[" + j + "] = " + indexedNames.elementAt (j) + "\n";

		return (result);
	}

}
