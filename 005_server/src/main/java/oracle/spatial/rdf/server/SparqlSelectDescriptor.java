package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A SPARQL 1.1 SELECT Descriptor.
 */
public class SparqlSelectDescriptor {
  /**
   * Modifier codes stored in selectModifier; NONE is the value a new descriptor starts with.
   */
  public final static int NONE = 0;
  public final static int DISTINCT = 1;
  public final static int REDUCED = 2;

  /**
   * True once any variable, modifier or select-all flag has been set, so callers can tell an
   * explicit SELECT from the default empty one.
   */
  private boolean selectSpecified;
  private List<String> selectList;
  private int selectModifier;
  private boolean selectAll;

  public SparqlSelectDescriptor() {
    selectSpecified = false;
    selectList = new ArrayList<String>();
    selectModifier = NONE;
    selectAll = false;
  }

  /**
   * Clone this object
   */
  protected Object clone() throws CloneNotSupportedException {
    // Builds a fresh descriptor so the copy gets its own select list; selectSpecified on the copy
    // becomes true through the setters even if it was false here.
    SparqlSelectDescriptor sparqlSelectDesc = new SparqlSelectDescriptor();
    for (String selectVar: selectList) {
      sparqlSelectDesc.addVar(selectVar);
    }
    sparqlSelectDesc.setSelectModifier(selectModifier);
    sparqlSelectDesc.setSelectAll(selectAll);
    return sparqlSelectDesc;
  }

  /**
   * Add a (projection) variable
   * @param var SPARQL variable
   */
  public void addVar(String var) {
    // Duplicates are dropped here, but addVarCollection does not check, so the list can still hold
    // repeats.
    if (!selectList.contains(var))
      selectList.add(var);
    selectSpecified = true;
  }

  /**
   * Check if this desc contains the given variable.
   * @param var SPARQL variable
   * @return true if this desc contains the given variable
   */
  public boolean containsVar(String var) {
    return selectList.contains(var) ? true : false;
  }

  /**
   * Add a collection of projection variables.
   * @param varCol collection of variables
   */
  public void addVarCollection(Collection<String> varCol) {
    // Adds every element as given, including duplicates of variables already present.
    selectList.addAll(varCol);
    selectSpecified = true;
  }

  /**
   * Return the signature for this select as (type, column) pairs.
   * For each variable v_k, in the order of the select list, it contains
   * the pairs (NU, v_k$RDFVID) and (CL, v_k$RDFTERM). The last pair
   * is (NU, SEM$ROWNUM).
   */
  public String[] returnSignature() {
    // Two pairs per variable (four strings) plus one final pair; for three variables the array
    // holds 3*2*2+2 = 14 entries, with no empty slots.
    String[] sig = new String[(selectList.size() * 2 * 2) + 2];
    int i = 0;
    for (String var: selectList) {
      sig[i++] = "NU";
      sig[i++] = var + "$RDFVID";
      sig[i++] = "CL";
      sig[i++] = var + "$RDFTERM";
    }
    sig[i++] = "NU";
    sig[i++] = "SEM$ROWNUM";
    return sig;
  }

  /**
   * Return the signature for this select as (type, column) pairs,
   * eight per variable, or nine when withTerm also adds the RDFTERM
   * column. The last pair is (NU, SEM$ROWNUM).
   */
  public String[] returnVDollarSignature(boolean withTerm) {
    String[] sig = null;
    int numElemPerVar = 8;
    if (withTerm)
      numElemPerVar = 9;
    // Sized for the number of pairs per variable, two strings each, plus the SEM$ROWNUM pair; with
    // withTerm and two variables that is 2*2*9+2 = 38 entries. The pairs written in the loop must
    // match numElemPerVar, or the array is overfilled or left with null entries.
    sig = new String[(selectList.size() * 2 * numElemPerVar) + 2];
    int i = 0;
    for (String var: selectList) {
      sig[i++] = "VC"; // TYPE
      sig[i++] = var; // NAME
      sig[i++] = "NU"; // ID
      sig[i++] = var + "$RDFVID";
      sig[i++] = "VC"; // PREFIX
      sig[i++] = var + "$_PREFIX";
      sig[i++] = "VC"; // SUFFIX
      sig[i++] = var + "$_SUFFIX";
      sig[i++] = "VC3"; // VALUE_TYPE
      sig[i++] = var + "$RDFVTYP";
      sig[i++] = "CL"; // LONG_VALUE
      sig[i++] = var + "$RDFCLOB";
      // The last two pairs (RDFLTYP, RDFLANG) have no label and complete the eight pairs per
      // variable.
      sig[i++] = "VC";
      sig[i++] = var + "$RDFLTYP";
      sig[i++] = "VC";
      sig[i++] = var + "$RDFLANG";
      if (withTerm) {
        sig[i++] = "CL";
        sig[i++] = var + "$RDFTERM";
      }
    }  
    // This pair is always last, so the array is never empty; with no variables it holds just these
    // two entries.
    sig[i++] = "NU";
    sig[i++] = "SEM$ROWNUM";
    return sig;
  }

  /**
   * Return the signature of returnSignature() as a space separated
   * string.
   */
  public String returnSignatureStr() {
    // Must list the same names in the same order as returnSignature(), because both describe the
    // same select signature.
    StringBuffer selBuf = new StringBuffer("");
    for (String var: selectList) {
      GenerateQuery.appendToList(selBuf, "NU", " ", "");
      GenerateQuery.appendToList(selBuf, var + "$RDFVID", " ", "");
      GenerateQuery.appendToList(selBuf, "CL", " ", "");
      GenerateQuery.appendToList(selBuf, var + "$RDFTERM", " ", "");
    }
    GenerateQuery.appendToList(selBuf, "NU", " ", "");
    GenerateQuery.appendToList(selBuf, "SEM$ROWNUM", " ", "");
    return selBuf.toString();
  }

  /**
   * Return the signature of returnVDollarSignature(withTerm) as a
   * space separated string.
   */
  public String returnVDollarSignatureStr(boolean withTerm) {
    // Must stay in step with returnVDollarSignature(withTerm): same pairs, same order.
    StringBuffer selBuf = new StringBuffer("");
    for (String var: selectList) {
      GenerateQuery.appendToList(selBuf, "VC", " ", ""); // TYPE
      GenerateQuery.appendToList(selBuf, var, " ", ""); // NAME
      GenerateQuery.appendToList(selBuf, "NU", " ", ""); // ID
      GenerateQuery.appendToList(selBuf, var + "$RDFVID", " ", "");
      GenerateQuery.appendToList(selBuf, "VC", " ", ""); // PREFIX
      GenerateQuery.appendToList(selBuf, var + "$_PREFIX", " ", "");
      GenerateQuery.appendToList(selBuf, "VC", " ", ""); // SUFFIX
      GenerateQuery.appendToList(selBuf, var + "$_SUFFIX", " ", "");
      GenerateQuery.appendToList(selBuf, "VC3", " ", ""); // VALUE_TYPE
      GenerateQuery.appendToList(selBuf, var + "$RDFVTYP", " ", "");
      GenerateQuery.appendToList(selBuf, "CL", " ", ""); // LONG_VALUE
      GenerateQuery.appendToList(selBuf, var + "$RDFCLOB", " ", "");
      GenerateQuery.appendToList(selBuf, "VC", " ", "");
      GenerateQuery.appendToList(selBuf, var + "$RDFLTYP", " ", "");
      GenerateQuery.appendToList(selBuf, "VC", " ", "");
      GenerateQuery.appendToList(selBuf, var + "$RDFLANG", " ", "");
      if (withTerm) {
        GenerateQuery.appendToList(selBuf, "CL", " ", "");
        GenerateQuery.appendToList(selBuf, var + "$RDFTERM", " ", "");
      }
    }
    GenerateQuery.appendToList(selBuf, "NU", " ", "");
    GenerateQuery.appendToList(selBuf, "SEM$ROWNUM", " ", "");
    return selBuf.toString();
  }

  /**
   * Returns the live list, so changes made by the caller also change this descriptor.
   */
  public List<String> getSelectList() {
    return selectList;
  }

  public boolean isSelectSpecified() {
    return selectSpecified;
  }

  public boolean getSelectAll() {
    return selectAll;
  }
  
  /**
   * Even setting false marks the select as specified.
   */
  public void setSelectAll(boolean selectAll) {
    this.selectAll = selectAll;
    this.selectSpecified = true;
  }
  
  /**
   * Using select *
   */
  public boolean selectAllVars() {
    return selectAll;
  }
  
  /**
   * Set the select modifer (DISTINCT, REDUCED)
   * @param modifier select modifer
   */
  public void setSelectModifier(int modifier) {
    // Any int is accepted as given; no check against NONE, DISTINCT or REDUCED.
    selectModifier = modifier;
    selectSpecified = true;
  }

  public int getSelectModifier() {
    return selectModifier;
  }

  /**
   * Build a string with the select clause
   * @param prefix prefix
   * @return String of the select list and modifers
   */
  public String toString(String prefix) {
    String selBuf = prefix + "======== SELECT LIST =========\n";
    selBuf += prefix + "selectModifier [" + selectModifier + "]\n";
    selBuf += prefix + "selectAll [" + selectAll + "]\n";
    selBuf += prefix + "SELECT Vars [";
    for (String var: selectList)
      selBuf += " " + var;
    selBuf += "]\n";
    selBuf += prefix + "===============================\n";
    return selBuf;
  }
}
