package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.Hint.JoinHint;
import oracle.spatial.rdf.server.Hint.QueryOption;

/**
 * The Class HintZeroHintGenerator.
 */
public class HintZeroHintGenerator implements HintGenerator {
	
	/** The ctx. */
	SQLGenContext ctx;
	
	/** The b log. */
	boolean m_bLog;
	
	/** The hint0present. */
	boolean hint0present; 
	
	/** The hint0. */
	String hint0;
	
	/** The sql hint0. */
	StringBuffer sqlHint0; 
	
	/** The hint0leadpostrans. */
	Map<String, Integer> hint0leadpostrans;
	
	/** The var aliases. */
	Map<String, String> varAliases;
	
	/** The query flags. */
	Set<Hint.QueryOption> queryFlags; 
	
	/** The bgp. */
	SPARQLBGP bgp;

	private static final String LINK_JOIN_REGEX 
	= "([^\\s]*\\s)*(USE_HASH|USE_NL)\\s*\\([^\\)]*T[0-9]+.*";
	
	/**
	 * Same test for a USE_HASH or USE_NL list naming V followed by digits, which suppresses the
	 * value-join shortcut.
	 */
	private static final String VALUE_JOIN_REGEX 
	= "([^\\s]*\\s)*(USE_HASH|USE_NL)\\s*\\([^\\)]*V[0-9]+.*";
	
	/**
	 * Instantiates a new hint zero hint generator.
	 *
	 * @param ctx the ctx
	 * @param b the b
	 */
	public HintZeroHintGenerator(SQLGenContext ctx, boolean b) {
	    
	    this.ctx = ctx;
	    // b turns on the GenerateQuery.log tracing used throughout; the skipped-hint messages are
	    // logged regardless of it.
	    this.m_bLog = b;
	    // Becomes true in the first pass of buildHint once a non-empty HINT0 body has been
	    // extracted.
	    this.hint0present = false; 
	    this.hint0 = null;
		// sqlHint0 is only ever appended to, so each generateHint call adds to whatever earlier
		// calls built.
		sqlHint0 = new StringBuffer(""); 
		// Maps upper-cased variable names, without the '?', to upper-cased SQL aliases; it must be
		// filled before generateHint, since both passes look variables up in it.
		varAliases = new HashMap<String, String>();
		// Maps an upper-cased alias to its 1-based position within a LEADING list; filled in the
		// second pass.
		hint0leadpostrans = new HashMap<String, Integer>(); 
		queryFlags = new HashSet<Hint.QueryOption>(); 
		// bgp must be set via setSPARQLBGP before generateHint runs with a hint present, because
		// computeSqlMultiAliasHint0 and processHintShortcuts read its triple count.
		bgp = null; 
	}

	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#setUserHint(java.lang.String)
	 */
	@Override
	public void setUserHint(String userHint) { 
	    // The wrapper gives extractAndPadHint0 the form it parses; the body ends at the first '}'
	    // inside userHint.
	    hint0 = "HINT0={" + userHint + "}";
	}

	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#addVarAlias(java.lang.String, java.lang.String)
	 */
	@Override
	public void addVarAlias(String var, String alias) { 
		// Both sides are upper-cased so later look-ups of hint variables ignore case.
		varAliases.put(var.toUpperCase(), alias.toUpperCase());
	}

	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#setSPARQLBGP(oracle.spatial.rdf.server.SPARQLBGP)
	 */
	@Override
	public void setSPARQLBGP(SPARQLBGP bgp) {
		this.bgp = bgp;
	}
		
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#generateHint()
	 */
	@Override
	public String generateHint() {
		// The flag pass must come first: the second pass reads NO_OPT_TRANS_FOR_LEADING and the
		// ALL_* shortcut flags that the first pass sets.
		buildHint(false);
		buildHint(true);
		
		return sqlHint0.toString();
	}
	
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#generateJoinHint(java.lang.String, java.lang.String)
	 */
	@Override
	public String generateJoinHint(String leftNode, String rightNode) {
		
		// Stays empty unless the hint holds a BGP_JOIN(...) part that passes hasBadCharSeq and
		// names at least one recognised join keyword.
		String joinHint = "";  
		
		if(hint0 != null) {

			String[] hint = new String[1]; 
			String[] dbJoinHintOut = new String[1];
			// Only the BGP_JOIN part is used here; the main body returned in hint[0] is ignored.
			extractAndPadHint0(hint, dbJoinHintOut); 
			
			if(dbJoinHintOut[0].length() > 0) {
	
				String joinStr = dbJoinHintOut[0]; 
				
				if(hasBadCharSeq(joinStr)) {
					GenerateQuery.log("SKIPPED JOIN HINT due to presence of bad char seq: " + joinStr + "\n");
					
				} else {
				
					// dbJoinHintOut holds text like ' BGP_JOIN(use_nl no_merge)', so the keyword
					// list lies between the first '(' and the last ')'.
					int iStartPos = joinStr.indexOf("("); 
					int iEndPos = joinStr.lastIndexOf(")"); 
					
					joinStr = joinStr.substring(iStartPos+1, iEndPos); 
					// Padding with spaces and upper-casing lets each keyword be matched as a whole
					// word regardless of case, including the first and last entries.
					joinStr = (" " + joinStr + " ").toUpperCase();
					
					if(m_bLog) GenerateQuery.log("EXTRACTED_JOIN_HINT==>[" + joinStr + "]\n");
					
					// NO_MERGE combines with any join method and is emitted for both inputs.
					if(joinStr.indexOf(" " + JoinHint.NO_MERGE.getName() + " ") >= 0) {
						joinHint += JoinHint.NO_MERGE.getName() + "(" + leftNode + ") " +
								    JoinHint.NO_MERGE.getName() + "(" + rightNode + ") ";
					}
					// The join methods are exclusive: USE_NL wins over SWAP_JOIN_INPUTS, which
					// wins over USE_HASH. With left L and right R, BGP_JOIN(USE_HASH
					// SWAP_JOIN_INPUTS) gives USE_HASH(L R) SWAP_JOIN_INPUTS(R), so
					// SWAP_JOIN_INPUTS always brings a USE_HASH with it.
					if(joinStr.indexOf(" " + JoinHint.USE_NL.getName() + " ") >= 0) {
						joinHint += JoinHint.USE_NL.getName() + "(" + leftNode + " " + rightNode + ")";
		
					} else if(joinStr.indexOf(" " + JoinHint.SWAP_JOIN_INPUTS.getName() + " ") >= 0) {
						
						joinHint += JoinHint.USE_HASH.getName() + "(" + leftNode + " " + rightNode + ") " +
									JoinHint.SWAP_JOIN_INPUTS.getName() + "(" + rightNode + ")";
				
					} else if(joinStr.indexOf(" " + JoinHint.USE_HASH.getName() + " ") >= 0) {
						joinHint += JoinHint.USE_HASH.getName() + "(" + leftNode + " " + rightNode + ")";
					}
					
					if(joinHint.length() > 0) {
						joinHint =  "/*+ " + joinHint + " */"; 
					}
				} 
			}
			
			if(m_bLog) GenerateQuery.log("GENERATED_JOIN_SQL_HINT==>[" + joinHint + "]\n");
			
		}

		return joinHint;
	}
	
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#generateValueJoinHint(java.util.Collection, java.lang.String)
	 */
	@Override
	public String generateValueJoinHint(Collection<String> valTables, String leftNode) {
		
		// Built from the query flags only; the hint text itself is not consulted here.
		StringBuffer obuf = new StringBuffer("");
		String hint_str = ""; 
		
		if(!valTables.isEmpty()) {
		
			// A method hint is written only for a non-empty table list with one of the two
			// ALL_NONLOCAL_VALUE flags set, and NL wins if both are set; tables V0 and V1 with the
			// NL flag give the enum's text followed by '(V0 V1 )'.
			if(queryFlags.contains(QueryOption.ALL_NONLOCAL_VALUE_NL) || 
			   queryFlags.contains(QueryOption.ALL_NONLOCAL_VALUE_HASH)) {
				
				if(queryFlags.contains(QueryOption.ALL_NONLOCAL_VALUE_NL))
					hint_str = " " + JoinHint.USE_NL;
				else if(queryFlags.contains(QueryOption.ALL_NONLOCAL_VALUE_HASH))
					hint_str = " " + JoinHint.USE_HASH;
			
				obuf.append(hint_str + "(");
				
				for(String tab : valTables) {
					obuf.append(tab).append(" "); 
				}
				
				obuf.append(")"); 
			}
		}
			
		// Independent of valTables: with this flag the left input is made to lead and kept
		// unmerged even when no method hint was written.
		if(queryFlags.contains(QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE)) {
			
			obuf.append(" LEADING(").append(leftNode).append(")"); 
			obuf.append(" NO_MERGE(").append(leftNode).append(")");
		}
		
		// The comment markers wrap only non-empty text, so an empty result means no hint at all.
		if(obuf.length() > 0) {
			obuf.insert(0, " /*+");
			obuf.append(" */");
		}
		
		return obuf.toString();
	}
	
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#specifiesBGPPushDown()
	 */
	@Override
	public boolean specifiesBGPPushDown() { 
		
		// A plain case-insensitive substring test over the whole stored hint, so the option counts
		// wherever it appears, including inside BGP_JOIN.
		boolean bgpPushDown = false; 
		
		if(hint0 != null)
			if(hint0.toUpperCase().contains(QueryOption.BGP_PUSH_DOWN.getName()))
				bgpPushDown = true;
		
		return bgpPushDown;	
	}
	
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#getHintVars()
	 */
	@Override
	public Set<String> getHintVars() {

		// A fresh set on each call, empty when no hint was given.
		Set<String> vars = new HashSet();
		
        if(hint0 != null) {
			String hint0str = hint0.toUpperCase();
			// A variable is '?' followed by letters, digits or underscores; from '?s
			// LEADING(?obj_1 t0)' this yields S and OBJ_1.
			Matcher m = Pattern.compile("\\?([A-Z]|[0-9]|_)+").matcher(hint0str);

			while(m.find()) {
				String varName = hint0str.substring(m.start(), m.end()).substring(1);
				vars.add(varName);
			}
        }

		return vars;
	}

	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#getQueryOptions()
	 */
	@Override
	public Set<QueryOption> getQueryOptions() { return queryFlags; }
	
	/* (non-Javadoc)
	 * @see oracle.spatial.rdf.server.HintGenerator#getTransOrderMap()
	 */
	@Override
	public Map<String, Integer> getTransOrderMap() { return hint0leadpostrans; }
	
	/**
	 * Build hint0: either collect the query options (first pass) or
	 * generate the SQL hint (second pass).
	 *
	 * @param bProcess true to generate the SQL hint
	 */
	private void buildHint(boolean bProcess) {
		
		if(hint0 != null) {
			
			if(m_bLog) GenerateQuery.log(varAliases.toString() + "\n");
			if(m_bLog) GenerateQuery.log("HINT0 processing ... \n");
			
			String[] hint = new String[1]; 
			String[] dbJoinHintOut = new String[1];
			// extractAndPadHint0 leaves hint[0] empty when hint0 lacks the HINT0={...} form.
			extractAndPadHint0(hint, dbJoinHintOut); 
			
			String szHint0 = hint[0]; 
			// A malformed or empty body ends the pass here, leaving sqlHint0 and the flags
			// untouched.
			if(szHint0.equals("")) return;
			
			if(bProcess) {
				
				if(!hasBadCharSeq(szHint0)) {
					computeSqlHint0(szHint0, true);
					if(m_bLog) GenerateQuery.log("final hint==> " + sqlHint0.toString() + "\n");
				} else {
					GenerateQuery.log("SKIPPED HINT0 due to presence of bad char seq: " + szHint0 + "\n");
				}
				
			} else {
				
				hint0present = true;
				
				String upperHint = szHint0.toUpperCase();
				
				// The padding from extractAndPadHint0 lets every option match as a space-bounded
				// word: '{USE_WITH}' becomes '{ USE_WITH }', which contains ' USE_WITH '.
				if(upperHint.indexOf(" NO_OPT_TRANSITIVITY ") >= 0)
					queryFlags.add(QueryOption.NO_OPT_TRANS_FOR_LEADING);
				if(upperHint.indexOf(" USE_WITH ") >= 0)
					queryFlags.add(QueryOption.USE_WITH);
				if(upperHint.indexOf(" GET_EXACT_VALUES ") >= 0)
					queryFlags.add(QueryOption.USE_EXACT_VALS);
				if(upperHint.indexOf(" " + QueryOption.ALL_NONLOCAL_VALUE_NL + " ") >= 0)
					queryFlags.add(QueryOption.ALL_NONLOCAL_VALUE_NL);
				if(upperHint.indexOf(" " + QueryOption.ALL_NONLOCAL_VALUE_HASH + " ") >= 0)
					queryFlags.add(QueryOption.ALL_NONLOCAL_VALUE_HASH);
				if(upperHint.indexOf(" " + QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE + " ") >= 0)
					queryFlags.add(QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE);
				if(upperHint.indexOf(" " + QueryOption.ALL_LOCAL_VALUE_NL + " ") >= 0)
					queryFlags.add(QueryOption.ALL_LOCAL_VALUE_NL);
				if(upperHint.indexOf(" " + QueryOption.ALL_LOCAL_VALUE_HASH + " ") >= 0)
					queryFlags.add(QueryOption.ALL_LOCAL_VALUE_HASH);
				if(upperHint.indexOf(" " + QueryOption.ALL_LINK_HASH + " ") >= 0)
					queryFlags.add(QueryOption.ALL_LINK_HASH);
				if(upperHint.indexOf(" " + QueryOption.ALL_LINK_NL + " ") >= 0)
					queryFlags.add(QueryOption.ALL_LINK_NL);
				
				// This pass only handles GET_CANON_VALUE and EXACT_VIA_FUNCTION and writes no SQL.
				computeSqlHint0(szHint0, false);
			}
		}
	}
	
	/**
	 * Compute sql hint0.
	 *
	 * @param hint the extracted hint0 content
	 * @param bProcess the b process
	 */
	private void computeSqlHint0(String hint, boolean bProcess) {
		
		// Copied through unchanged when present as whole words; they take no alias list.
		final String[] usrKeywords = {
			    "RESULT_CACHE", "NO_REWRITE", "NO_QUERY_TRANSFORMATION", "ORDERED", "FIRST_ROWS", "ALL_ROWS"
		}; 
		
		final String[] usrIndexKeywords = {  
				"GET_CANON_VALUE", 
				"EXACT_VIA_FUNCTION"
		}; 

		// Every item in these lists may be a variable or a T alias and is translated; several
		// items are allowed.
		final String[] usrMultiAliasKeywords = {  
				"LEADING", "USE_NL", "USE_HASH", "USE_MERGE", "NO_USE_NL", "NO_USE_HASH", "NO_USE_MERGE", "SWAP_JOIN_INPUTS", "NO_SWAP_JOIN_INPUTS"
		}; 
		
		// Only the first item is translated and the rest of the list is copied verbatim, so
		// INDEX(?x my_idx) with ?x aliased to V2 becomes INDEX(V2 my_idx).
		final String[] usrSingleAliasKeywords = {  
				"INDEX", "INDEX_FFS", "INDEX_SS", "INDEX_JOIN", "INDEX_COMBINE", "FULL", "USE_NL_WITH_INDEX", "PARALLEL_INDEX", "PARALLEL",
				"INDEX_ASC", "INDEX_DESC", "INDEX_SS_ASC", "INDEX_SS_DESC", "NO_INDEX", "NO_INDEX_FFS", "NO_INDEX_SS", "NO_PARALLEL_INDEX",
				"NO_PARALLEL"
		}; 
		
		
		if(bProcess) {
			
			sqlHint0.append(" /*+ ");
		
			for(int i=0; i<usrKeywords.length; i++)
				if(hint.toUpperCase().indexOf(" " + usrKeywords[i] + " ") >= 0) 
					sqlHint0.append(" " + usrKeywords[i] + " "); 

			for(int i=0; i<usrMultiAliasKeywords.length; i++) 
				computeSqlMultiAliasHint0(usrMultiAliasKeywords[i], "(", ")", 
						usrMultiAliasKeywords[i], "(", ")", hint, true, true, true, false);

			for(int i=0; i<usrSingleAliasKeywords.length; i++) 
				computeSqlMultiAliasHint0(usrSingleAliasKeywords[i], "(", ")", 
						usrSingleAliasKeywords[i], "(", ")", hint, true, true, true, true);
			
			// Runs after the explicit keywords so its regex checks see any USE_NL or USE_HASH the
			// user already wrote.
			processHintShortcuts();
			
			sqlHint0.append(" */ ");
			
		} else {
			// Null output text and bProcess false: these keywords only feed ctx.varMap and never
			// reach the SQL hint.
			for(int i=0; i<usrIndexKeywords.length; i++)
				computeSqlMultiAliasHint0(usrIndexKeywords[i], "(", ")", null, null, null, hint, false, true, false, false); 
		}
		
	}
	
	/**
	 * Process hint shortcuts.
	 */
	private void processHintShortcuts() {

		int nTriples = bgp.getNumTriples();
		
		// With ALL_LINK_NL or ALL_LINK_HASH, more than one triple and no user-written link join,
		// all triple aliases are joined; for three triples and NL this appends ' USE_NL( t0 t1 t2)
		// '. NL wins when both flags are set.
		if((queryFlags.contains(QueryOption.ALL_LINK_NL) || queryFlags.contains(QueryOption.ALL_LINK_HASH)) &&
				(nTriples > 1) &&
					!Pattern.matches(LINK_JOIN_REGEX, sqlHint0.toString().toUpperCase())) {
			
			String hint_str = JoinHint.USE_HASH.getName(); 
			
			if(queryFlags.contains(QueryOption.ALL_LINK_NL))
				hint_str = JoinHint.USE_NL.getName(); 
			
			sqlHint0.append(" " + hint_str + "(");
			for(int i = 0; i < nTriples; i++)
				sqlHint0.append(" t" + i);

			sqlHint0.append(") ");
		}

		// Same shortcut for value joins over every alias in varAliases, in the map's iteration
		// order; skipped when no aliases are registered.
		if((queryFlags.contains(QueryOption.ALL_LOCAL_VALUE_NL)  || queryFlags.contains(QueryOption.ALL_LOCAL_VALUE_HASH)) &&
				!varAliases.isEmpty() &&
					!Pattern.matches(VALUE_JOIN_REGEX, sqlHint0.toString().toUpperCase())) {
			
			String hint_str = JoinHint.USE_HASH.getName(); 
			
			if(queryFlags.contains(QueryOption.ALL_LOCAL_VALUE_NL))
				hint_str = JoinHint.USE_NL.getName(); 
			
			sqlHint0.append(" " + hint_str + "(");
			for(String alias : varAliases.values())
				sqlHint0.append(" " + alias);

			sqlHint0.append(") ");
		}
	}
	
	/**
	 * Compute sql multi alias hint0.
	 *
	 * @param key the key
	 * @param startParen the start paren
	 * @param endParen the end paren
	 * @param szOutStart the sz out start
	 * @param szOutBegin the sz out begin
	 * @param szOutEnd the sz out end
	 * @param hint0Tmp the extracted hint0 content
	 * @param bProcess the b process
	 * @param allowVars the allow vars
	 * @param allowTransTriples the allow trans triples
	 * @param bOnly_1_alias the b only_1_alias
	 */
	private void computeSqlMultiAliasHint0(String key, String startParen, String endParen, 
			                     String szOutStart, String szOutBegin, String szOutEnd, 
			                     String hint0Tmp, boolean bProcess, 
			                     boolean allowVars, boolean allowTransTriples, 
			                     boolean bOnly_1_alias) {
		 
		String szHint0wo = null; 
		
		int iBegPos = 0; //beginning of the substring for the keyword
		int iFromPos = 0; //Search start pos at the substring
		int iStartPos = 0; //Search start pos at the hint0String
		
		String s = " "; 
		int aliaslead = 0; 
		int iAliasStart; 
		int iStartCnt; 
		int nTriples = bgp.getNumTriples(); 

		if(m_bLog) GenerateQuery.log("****************** User Keyword=" + key + "\n");
		
		// Each round finds the next occurrence of key at or after iStartPos, translates its
		// parenthesised list and moves past its ')'; failing to find the key, a space to skip to,
		// or a ')' ends the scan for this key.
		while (true) {
			iStartCnt = 0; 
			iAliasStart = 0; 
			aliaslead = 0; 
			
			// The search ignores case, but positions in the upper-cased copy still index hint0Tmp
			// because upper-casing keeps lengths here.
			iBegPos = hint0Tmp.toUpperCase().indexOf(key, iStartPos);
			
			if(m_bLog) GenerateQuery.log("-------------------- UsrKeyword=" + key + 
					                     " iStartPos=" + iStartPos + " iBegPos=" + iBegPos +"\n" + 
					                     " Remaining Hint0==> "  + hint0Tmp.substring(iStartPos, hint0Tmp.length()) + "\n");
			
			if(iBegPos < 0) break;
			
			// A match not preceded by a space is the tail of a longer word, such as INDEX inside
			// NO_INDEX, and the scan skips to the next space.
			if(iBegPos > 0) 
				if (hint0Tmp.charAt(iBegPos-1) != ' ') {
					iStartPos = hint0Tmp.indexOf(" ", iBegPos);
					if(iStartPos < 0) break;
					continue;
				}
			
			szHint0wo = hint0Tmp.substring(iBegPos + key.length(), hint0Tmp.length()).trim(); 
			// A match followed by more word characters, such as INDEX in INDEX_FFS, has no '('
			// right after it and is skipped as well.
			if (szHint0wo.indexOf(startParen) != 0) {
				iStartPos = szHint0wo.indexOf(s);
				if(iStartPos < 0) break;
				iStartPos += iBegPos + key.length();
				continue;
			}
			
			// A '(' without a later ')' ends the scan for this key.
			int iEndPos = szHint0wo.indexOf(endParen);
			if(iEndPos < 0) break;
			
			if(m_bLog) GenerateQuery.log("hint0 w/o UsrKeyword=" + szHint0wo + "\n");
			szHint0wo = szHint0wo.substring(startParen.length(), iEndPos).trim();  
			if(m_bLog) GenerateQuery.log("list=" + szHint0wo + "\n");
			
			// Items are split on single spaces; the trim after each item removes extra spaces
			// between them.
			while(szHint0wo.length() > 0) {
				iAliasStart++; 
				iEndPos = szHint0wo.indexOf(s);
				if(iEndPos < 0) iEndPos = szHint0wo.length(); 
				
				// For single-alias keywords, once the first item has produced output the remainder
				// is appended as is; if the first item was dropped, the remainder is dropped too.
				if(bOnly_1_alias && iAliasStart > 1) {
					iEndPos = szHint0wo.length();
					if(iStartCnt > 0) sqlHint0.append(szHint0wo);

				} else if(allowVars && szHint0wo.charAt(0) == '?' && (!bOnly_1_alias || (iAliasStart == 1))) {
					
					String var = szHint0wo.substring(1, iEndPos);
					if(m_bLog) GenerateQuery.log("Var:" + var + "%\n");
					
					if(bProcess) {
						String alias = varAliases.get(var.toUpperCase());  
						if(m_bLog) GenerateQuery.log("alias=" + alias + "$\n");
						
						if(alias != null) {
							// The keyword and '(' are written only when an item resolves, so a
							// list with no resolvable items emits nothing.
							if(iStartCnt == 0) {
								sqlHint0.append(" " + szOutStart + szOutBegin);
								if(m_bLog) GenerateQuery.log("hintStr=" + sqlHint0.toString() + "%\n");
							}
							iStartCnt++;
							
							sqlHint0.append(alias +" ");
	
							// aliaslead restarts at zero for each occurrence of the key, so
							// LEADING(?b t1) with ?b aliased to V1 maps V1 to 1 and T1 to 2;
							// nothing is recorded under NO_OPT_TRANSITIVITY.
							if(!queryFlags.contains(QueryOption.NO_OPT_TRANS_FOR_LEADING) && key.equalsIgnoreCase("LEADING")) {
								aliaslead++;
								hint0leadpostrans.put(alias.toUpperCase(),aliaslead);
							}
							
							if(m_bLog) GenerateQuery.log("SqlHint0:" + sqlHint0.toString() + "%\n");
						}
					
					} else if(varAliases.containsKey(var.toUpperCase())) {
						
						// Reached only in the first pass, for variables that have an alias.
						if(key.equalsIgnoreCase("GET_CANON_VALUE"))
							ctx.varMap.alwaysCanonNames.add(var.toUpperCase());
						else if(key.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
							ctx.varMap.funcExactNames.add(var.toUpperCase());
						
						
					} else if(var.equals("*")) {
						// The item '?*' stands for every aliased variable.
						if(m_bLog) GenerateQuery.log("wildcard variable\n");
						
						if(key.equalsIgnoreCase("GET_CANON_VALUE")){
							for(String aliasedVar : varAliases.keySet()) {
								ctx.varMap.alwaysCanonNames.add(aliasedVar.toUpperCase());
							}
						}else if(key.equalsIgnoreCase("EXACT_VIA_FUNCTION")){
							for(String aliasedVar : varAliases.keySet()) {
								ctx.varMap.funcExactNames.add(aliasedVar.toUpperCase());
							}
						}
						
					}
					
				} else if(allowTransTriples && (szHint0wo.charAt(0) == 'T' || szHint0wo.charAt(0) == 't') && (!bOnly_1_alias || (iAliasStart == 1))) {
					
					String alias = szHint0wo.substring(0, iEndPos); 
					if(m_bLog) GenerateQuery.log("TripleAlias: " + alias + "*\n");
					
					// Expects the item after 'T' to be all digits; "T2" gives 2, while something like
					// "TX" is treated as out of range and skipped.
					int iAliasNum = nTriples;
					try { iAliasNum = Integer.parseInt(alias.substring(1, alias.length())); } catch(NumberFormatException e) { }
					if(m_bLog) GenerateQuery.log("AliasNum: " + iAliasNum + "*" + "nTriples=" + nTriples + "\n");
		
					// Only T aliases numbered below the triple count are kept: with two triples t0
					// and t1 pass and t2 is dropped.
					if(iAliasNum < nTriples) {
						
						if(iStartCnt == 0) {
							sqlHint0.append(" " + szOutStart + szOutBegin);
							if(m_bLog) GenerateQuery.log("hintStr=" + sqlHint0.toString() + "%\n");
						}
						iStartCnt++;
						
						if(bProcess) {
						   sqlHint0.append(alias + " ");
						   
						   if(!queryFlags.contains(QueryOption.NO_OPT_TRANS_FOR_LEADING) && key.equalsIgnoreCase("LEADING")) {
						       aliaslead++;
						       hint0leadpostrans.put(alias.toUpperCase(), aliaslead);
						   }
						   
						   if(m_bLog) GenerateQuery.log("SqlHint0:" + sqlHint0.toString() + "%\n");
						}
					}
					
				} else 
					if(m_bLog) GenerateQuery.log("Skipped Item#" + iAliasStart + "*" + " Item=" + szHint0wo.substring(0, iEndPos) +"*" + "\n");
				
				// Drops the consumed item; for a single-alias remainder iEndPos is the full
				// length, which empties the list.
				szHint0wo = szHint0wo.substring(iEndPos, szHint0wo.length()).trim();
			}
			
			// Closes the list only if something was opened for this occurrence.
			if(bProcess && iStartCnt > 0) {
				sqlHint0.append(szOutEnd);
				if(m_bLog) GenerateQuery.log(sqlHint0.toString() + "%\n");
			}
			
			// Resumes after the first ')' found in hint0Tmp from the key's position.
			iEndPos = hint0Tmp.indexOf(endParen, iBegPos) + 1; 
			iStartPos = iEndPos;

		} 
	}

	/**
	 * Checks for bad char seq.
	 *
	 * @param hint the hint
	 * @return true, if successful
	 */
	private boolean hasBadCharSeq(String hint) {
		
		boolean bdSeqFound = false; 
		
		if(hint.indexOf("'") >= 0)
			bdSeqFound = true;
		else if(hint.indexOf("--") >= 0)
			bdSeqFound = true;
		else if(hint.indexOf(";") >= 0)
			bdSeqFound = true;
		else if(hint.indexOf("/*") >= 0)
			bdSeqFound = true;
		else if(hint.indexOf("*/") >= 0)
			bdSeqFound = true;
		
		return bdSeqFound;
	}

	/**
	 * Extract and pad hint0.
	 *
	 * @param out the out
	 * @param dbJoinHintOut the db join hint out
	 */
	private void extractAndPadHint0(String[] out, String[] dbJoinHintOut) {
		
	    // Matches a space, BGP_JOIN, optional spaces and one parenthesised list with no ')'
	    // inside; the '{ ' padding supplies the space when BGP_JOIN comes first.
	    String dbJoinHintPattern = " BGP_JOIN *\\([^\\)]*\\)"; 
		// Both outputs start empty, and callers read empty as no hint; every early return below
		// keeps them so.
		out[0] = ""; 
		dbJoinHintOut[0] = ""; 
		
		if(m_bLog) GenerateQuery.log("Input HINT==> " + hint0 + "\n");
		
		int iPos = hint0.toUpperCase().indexOf("HINT0"); 
	    if(iPos < 0) return; 
	    
	    String szHint0 = hint0.substring(iPos + "HINT0".length() , hint0.length()).trim();
		if(m_bLog) GenerateQuery.log("1st cut: szHint0==> " + szHint0 + "\n");
	    
		if(szHint0.equals("")) return;
		if(szHint0.charAt(0) != '=') return;

		szHint0 = szHint0.substring(1, szHint0.length()).trim(); 
		if(m_bLog) GenerateQuery.log("2nd cut: szHint0==> " + szHint0 + "\n");

		if(szHint0.equals("")) return;
		if(szHint0.charAt(0) != '{') return; 
		
	    // The body ends at the first '}', so anything after it is ignored.
	    int iPosEnd = szHint0.indexOf("}");
	    if(iPosEnd < 0) return;
	    
	    // Padding the braces with spaces makes the first and last words of the body space-bounded
	    // for the word searches.
	    szHint0 = "{ " + szHint0.substring(1, iPosEnd) + " }";
	    
	    //Check and extract the BGP_JOIN hint from within HINT0  
	    Pattern pattern = Pattern.compile(dbJoinHintPattern, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(szHint0);
	    
	    // Trace: 'HINT0={LEADING(?a) BGP_JOIN(USE_NL)}' gives '{ LEADING(?a) BGP_JOIN(USE_NL) }';
	    // the join output becomes ' BGP_JOIN(USE_NL)', and the pieces '{ LEADING(?a)' and ' }' are
	    // rejoined into ' { LEADING(?a)  }'.
	    if(matcher.find()) {
	    	dbJoinHintOut[0] = matcher.group(); 
		    if(m_bLog) GenerateQuery.log("JOIN HINT==> " + dbJoinHintOut[0] + "\n");
	    	
			// split removes every BGP_JOIN match from the body, though only the first is kept in
			// dbJoinHintOut.
			String[] tokens = pattern.split(szHint0); 
			szHint0 = ""; 
			
			for(int i = 0; i < tokens.length;i++)
				szHint0 += " " + tokens[i]; 
	    }

	    if(m_bLog) GenerateQuery.log("HINT0 content==> " + szHint0 + "\n");
	    
	    out[0] = szHint0; 
	}
}
