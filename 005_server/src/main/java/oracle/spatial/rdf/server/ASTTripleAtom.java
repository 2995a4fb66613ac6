package oracle.spatial.rdf.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Represents Triple Atom node in parse tree of input SPARQL query.
 */
public class ASTTripleAtom extends SimpleNode {
	/**
	 * Type codes stored in the type field; the collect walk in ASTInput counts atoms whose type is
	 * ATOM_TYPE_VAR.
	 */
	public static final int ATOM_TYPE_VAR = 0;
	public static final int ATOM_TYPE_URI = 1;
	public static final int ATOM_TYPE_LITERAL_NUMERIC = 2;
	public static final int ATOM_TYPE_LITERAL_TEXT_PLAIN = 3;
	public static final int ATOM_TYPE_LITERAL_TEXT_LANG = 4;
	public static final int ATOM_TYPE_LITERAL_TEXT_TYPED = 5;
	public static final int ATOM_TYPE_LITERAL_TEXT_LANG_TYPED = 6;
	// indicate that atom is special literal which value is a reference to
	// SYS_CONTEXT('ctx_namespace','param_name') system context method
	public static final int ATOM_TYPE_SYS_CTX_FUNCTION = 7;

	/**
	 * Defaults to 0, so a new atom counts as a variable until its type is set.
	 */
	public int type = 0;
	public String name = null;

	// flags related to VPD constraints
	public int flags;
	public static final int ATOM_FLAG_FOR_VPD_CONSTR = 1;
	public static final int ATOM_FLAG_INVIS_VPD_VAR = 2;

	// Language (may be null)
	// valid for types: ATOM_TYPE_LITERAL_TEXT_LANG and
	// ATOM_TYPE_LITERAL_TEXT_LANG_TYPED
	public String litLang = null;

	// Type (may be null)
	// valid for type: ATOM_TYPE_LITERAL_TEXT_TYPED and
	// ATOM_TYPE_LITERAL_TEXT_LANG_TYPED
	// also valid for ATOM_TYPE_LITERAL_NUMERIC
	public String litType = null;

	public ASTTripleAtom(int id) {
		super(id);
	}

	public ASTTripleAtom(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * The copy carries over all atom fields but no tree links.
	 */
	public Node cloneNode() {
		ASTTripleAtom c = new ASTTripleAtom(parser, id);
		c.children = null;
		c.parent = null;
		c.type = type;
		c.name = name;
		c.flags = flags;
		c.litLang = litLang;
		c.litType = litType;
		return c;
	}

	// defines whether this type is the type of the literal that can have a
	// language tag value
	public boolean literalHasLang() {
		return type == ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG || type == ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED;
	}

	// defines whether this type is the type of the literal that can have a
	// datatype URI value
	public boolean literalHasType() {
		return type == ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED || type == ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED
				|| type == ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC;
	}

	/**
	 * Maps the two flags to a text literal type; for example, true and false gives
	 * ATOM_TYPE_LITERAL_TEXT_LANG.
	 */
	public static int getTextLiteralType(boolean hasLang, boolean hasType) {
		return hasLang ? (hasType ? (ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED) : (ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG))
				: (hasType ? (ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED) : ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN);
	}

	// processes and checks literal types in case literal is meant to be a
	// special one such as system function (indicated by the
	// http://xmlns.oracle.com/rdf/instruction datatype)
	// returns true if processing was applied to
	// literal that represents one of the system types
	public boolean processSystemTypes() throws ParseException {
		return processInstructionType();
	}

	private boolean processInstructionType() throws ParseException {
		boolean isInstruction = false;

		// Only literals of this exact datatype are treated as instructions, and all others return
		// false unchanged.
		if (litType != null && litType.equals("http://xmlns.oracle.com/rdf/instruction")) {
			isInstruction = true;

			// resolve system function call SYS_CONTEXT if specified, all tokens
			// are case-insensitive
			// we expect one namespace argument followed by the name of parameter
			// instruction has a syntax like this: ..."SYS_CONTEXT
			// ('namespace', 'param_name')"...
			String pt_str = "^\\s*SYS_CONTEXT\\s*\\(\\s*'[A-Za-z0-9_#\\$]+'\\s*,\\s*'[A-Za-z0-9_#\\$]+'\\s*\\)\\s*$";

			Pattern p = Pattern.compile(pt_str);
			Matcher m = p.matcher(name.toUpperCase());

			if (m.find()) {
				type = ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION;
			} else {
				// An instruction literal that is not exactly one SYS_CONTEXT call with two
				// arguments is rejected.
				throw new ParseException("unsupported instruction used in literal " + name);
			}
		}
		return isInstruction;
	}

	/**
	 * litType and litLang are compared only when the type uses them; a null name, litType or
	 * litLang on this side throws NullPointerException.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ASTTripleAtom)) {
			return false;
		}

		ASTTripleAtom oASTTripleAtom = (ASTTripleAtom) o;

		if (type != oASTTripleAtom.type || !name.equals(oASTTripleAtom.name)) {
			return false;
		}

		if (literalHasType() && !litType.equals(oASTTripleAtom.litType)) {
			return false;
		}

		if (literalHasLang() && !litLang.equals(oASTTripleAtom.litLang)) {
			return false;
		}

		return true;
	}

	/**
	 * Mixes in the same fields that equals compares, so equal atoms give equal hashes.
	 */
	public int hashCode() {
		int hash;

		hash = type ^ name.hashCode();
		if (literalHasType()) {
			hash = hash ^ litType.hashCode();
		}

		if (literalHasLang()) {
			hash = hash ^ litLang.hashCode();
		}

		return hash;
	}

	public String toString() {
		// Uses the id as an index into the node name table, so an id outside that table throws.
		String str = sparqlParseTreeConstants.jjtNodeName[id] + ": " + type + " " + "\"" + name + "\"";
		if (literalHasLang()) {
			str += " (lang: " + litLang + ")";
		}

		if (literalHasType()) {
			str += " (type: " + litType + ")";
		}
		return str;
	}

}
