/*
 * Records one query identifier, its kind and position flags, and per graph-pattern index the
 * classes it belongs to and the named constraints that apply to it. setClass fills the class lists
 * first; setVPDConstraint then matches each constraint's resourceId against those lists and stores
 * the constraint at the same index. getConstraintNode turns the stored constraints for an index
 * into a chain of triple-block nodes, building each subject, predicate and object atom through
 * getTripleAtom from a constraint's instruction strings.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

class sparqlIdent {

    String                                   ident;
    ArrayList<ArrayList<String>>             identClss;
    /**
     * Parallel to identClss by index; an entry maps constraint name to constraint and may be null.
     */
    ArrayList<Hashtable<String, sparqlVPDConstraint>>    constrApplied;
    int                                      identFlags;

    /**
     * Static and shared by all instances, so generated variable names stay distinct across
     * identifiers and constraints.
     */
    static int glbVarIdx = 1;


    final static int IDENT_TYPE_VAR            = 1;
    final static int IDENT_TYPE_URI            = 2;
    final static int IDENT_TYPE_LIT            = 4;
    final static int IDENT_TYPE_FNC            = 8;
    final static int IDENT_IN_SUB_POS            = 16;
    final static int IDENT_IN_PRED_POS           = 32;
    final static int IDENT_IN_OBJ_POS            = 64;

    sparqlIdent (String argIdent, int argFlags) {

	ident    = argIdent;
	identFlags = argFlags;
	identClss  = new ArrayList<ArrayList<String>>();
	constrApplied = new ArrayList<Hashtable<String, sparqlVPDConstraint>>();

    }

    String getIdentifier () { return (ident); }

    void setClass (int argIdx, String argId) {

	ArrayList<String> varClss = null;
	int i;

	if (identClss.size () > argIdx)
	    varClss = identClss.get (argIdx);
	else { 
	    // Pads with nulls so that argIdx becomes a valid index; with size 0 and argIdx 2 three
	    // nulls are added.
	    for (i = argIdx + 1 - identClss.size (); i > 0; i--)
		identClss.add (null);
	}

	if (varClss == null) {
	    varClss = new ArrayList<String>();
	    varClss.add (argId);
	    identClss.set (argIdx, varClss);
	} else if (!varClss.contains (argId))
	    varClss.add (argId);

    }


    /* Predicate constraints are not applied to an identifier
       that appears in predicate position. */
    void setVPDConstraint (sparqlVPDConstraint constr) {

	int i;

	// Only the predicate-position flag is checked, so a "P" constraint still applies to an
	// identifier that also has other position flags, as long as that one is clear.
	if (constr.constraintType.equals ("P") && hasFlags (sparqlIdent.IDENT_IN_PRED_POS))
	    return;

        for (i = 0; i < identClss.size(); i++) {

	    if (identClss.get(i) != null && 
                identClss.get(i).contains(constr.resourceId)
                ) {
		Hashtable<String,sparqlVPDConstraint>              constrs = null;
		int ii;

		// Pads constrApplied the same way setClass pads identClss, keeping both lists aligned by
		// pattern index.
		if (constrApplied.size () > i)
		    constrs = constrApplied.get (i);
		else { 
		    for (ii = i + 1 - constrApplied.size (); ii > 0; ii--)
			constrApplied.add (null);
		}

		if (constrs == null) {
		    constrs = new Hashtable<String, sparqlVPDConstraint>();
		    constrs.put (constr.constraintName, constr);
		    constrApplied.set (i, constrs);
		}
                else if (! constrs.containsKey (constr.constraintName))
		    constrs.put (constr.constraintName, constr);

	    }

        }
    }

    /*
       Builds the atom at position argPos (1, 2 or 3) of a triple,
       as selected by the bits of instruction argIns.
    */
    private ASTTripleAtom getTripleAtom (int argIns, int argPos, String argIdent, Hashtable<String, String> argVarHash) {
	ASTTripleAtom atom = new ASTTripleAtom (36);
	atom.flags = 1;

	// Bits 0x100, 0x40 and 0x10 mark subject, predicate and object as variables; when both bits of
	// a position are set, this branch wins over the 0x200/0x80/0x20 branch.
	if (argPos == 1 && (argIns & 0x100) > 0 ||
	    argPos == 2 && (argIns & 0x40) > 0 ||
	    argPos == 3 && (argIns & 0x10) > 0
	    ) {
	    // The ":1" placeholder stands for this identifier itself, and its atom type is chosen from
	    // the identifier's kind flags in URI, literal, function order.
	    if (argIdent.equals (":1")) {
		/* Placeholder for this identifier */
		if (this.hasFlags (sparqlIdent.IDENT_TYPE_URI))
		    atom.type = 1;
		else if (this.hasFlags (sparqlIdent.IDENT_TYPE_LIT))
		    atom.type = 1;
		else if (this.hasFlags (sparqlIdent.IDENT_TYPE_FNC))
		    atom.type = 7;
		else
		    atom.type = 0;
		atom.name = this.ident;
	    } else {
		// Reusing argVarHash makes the same placeholder string map to one generated name
		// throughout a constraint, so the resulting triples join on it; flags becomes 3 for such
		// atoms.
		if (argVarHash.containsKey (argIdent)) {
		    atom.type = 0;
		    atom.name = (String) argVarHash.get (argIdent);
		    atom.flags += 2;
		} else {
		    atom.type = 0;
		    atom.name = "RDF$VPDPSDO_" + glbVarIdx; glbVarIdx++;
		    argVarHash.put (argIdent, atom.name);
		    atom.flags += 2;
		}
	    }
	} else if (argPos == 1 && (argIns & 0x200) > 0 ||
		   argPos == 2 && (argIns & 0x80) > 0 ||
		   argPos == 3 && (argIns & 0x20) > 0
		   ) {
	    atom.type = 7;
	    atom.name = argIdent;

	} else {
	    atom.type = 1;
	    atom.name = argIdent;

	}

	return (atom);

    }

    SimpleNode getConstraintNode (int argIdx) {
	ASTTriplesBlock                         result = null;
	SimpleNode                                     nextToProc = null;

	// An index beyond constrApplied or with no recorded constraints yields null, not an empty
	// block.
	if (constrApplied.size () <= argIdx) return (null);

	Hashtable<String, sparqlVPDConstraint> constrs = constrApplied.get (argIdx);

	if (constrs == null || constrs.size () == 0) return (null);

	for (sparqlVPDConstraint c : constrs.values()) {
	    SimpleNode                              currNode = null;
	    // A fresh map per constraint means equal placeholders in different constraints get
	    // different generated names.
	    Hashtable<String, String>                  varNms = new Hashtable<String, String> ();
	    // Instructions start at offset 3 of instrSet and come in groups of four: a code, then the
	    // subject, predicate and object strings, so the array length must be 3 plus a multiple of
	    // 4.
	    int i = 3;

	    // After the first constraint, its last block gets a new child block appended after its
	    // three atoms, so all constraints form one chain from result.
	    if (nextToProc != null) {
		currNode = nextToProc;
		nextToProc = new ASTTriplesBlock (16);
		nextToProc.jjtSetParent (currNode);
		currNode.jjtAddChild (nextToProc, currNode.jjtGetNumChildren());
		currNode = nextToProc;

	    } else {
		currNode = new ASTTriplesBlock (16);
		result = (ASTTriplesBlock) currNode;
		nextToProc = currNode;
	    }

	    for (;i < c.instrSet.length;) {
		int ins = 0;
		try {
		    ins = Integer.parseInt (c.instrSet [i]);
		} catch (NumberFormatException nfe) {
		    // Non-numeric instruction codes stop the build with an unchecked RDFRuntimeException.
		    throw new RDFRuntimeException ("Invalid instruction [" + i + "] [" + ins + "]");
		}
		// Requires bit 0x1 in every code, but only when assertions are enabled.
		assert ((ins & 0x0001) > 0) :  new RDFRuntimeException ("Invalid instruction [" + i + "] [" + ins + "]");

		ASTTripleAtom atom = getTripleAtom (ins, 1, c.instrSet [i + 1], varNms);
		atom.jjtSetParent (currNode);
		currNode.jjtAddChild (atom, 0);

		atom = getTripleAtom (ins, 2, c.instrSet [i + 2], varNms);
		atom.jjtSetParent (currNode);
		currNode.jjtAddChild (atom, 1);

		atom = getTripleAtom (ins, 3, c.instrSet [i + 3], varNms);
		atom.jjtSetParent (currNode);
		currNode.jjtAddChild (atom, 2);
		
		i += 4;
		// When more instructions follow, the next block becomes child 3 of the current one, making
		// each block hold three atoms and then its successor.
		if (i < c.instrSet.length) {
		    nextToProc = new ASTTriplesBlock (16);

		    nextToProc.jjtSetParent (currNode);
		    currNode.jjtAddChild (nextToProc, 3);
		    currNode = nextToProc;
		} else {
		    break;
		}
	    }
	}
	return (result);

    }

    boolean hasFlags (int argF) {

	// True only when every bit of argF is set, so a combined mask needs all its flags.
	return ((identFlags & argF) == argF);

    }

    void setFlag (int argF) {

	identFlags = identFlags | argF;

    }

    void clearFlag (int argF) {

	identFlags = identFlags & (~argF);

    }

    void   append2StringBuffer (StringBuffer result, String prefix) {

	result.append (prefix);
	// Any identifier without the URI flag, literals and functions included, is written with type
	// VAR.
	result.append ("<identifier val=\"" + ident + "\" type=\"" + (hasFlags (sparqlIdent.IDENT_TYPE_URI)? "URI" : "VAR") + "\"> \n");
	
	for (int i = 0; i < identClss.size (); i++) {

	    // Null padding entries from setClass are skipped, so indexes in the output can have gaps.
	    if (identClss.get (i) != null) {

		result.append (prefix);
		result.append ("  <graphpattern index=\"" + i + "\"> \n");
		for (String cls : identClss.get (i)) {
		    result.append (prefix);
		    result.append ("    <class refid=\"" + cls + "\"/> \n");
		}
		result.append (prefix);
		result.append ("  </graphpattern> \n");

	    }
	}
	result.append (prefix);
	result.append ("</identifier> \n");
	
    }

}
