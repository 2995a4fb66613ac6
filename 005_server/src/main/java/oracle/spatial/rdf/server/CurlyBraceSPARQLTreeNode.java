/*
 * Generates the outermost SQL for a query node that has at most one child. toSQL first sorts each
 * projected variable into pushedVars, which appear in filters and are projected by the child, or
 * postVars. The child's genOuterSelectComponents supplies the postVars columns through
 * valueJoinInfo and the one-element fromAddition and whereAddition arrays. The child's SQL is then
 * wrapped in a select with eight columns per variable. Hints, BGP push-down and the empty-pattern
 * check are passed on to the children.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurlyBraceSPARQLTreeNode
  extends SimpleSPARQLTreeNode
  implements SPARQLTreeNode
{
  private Set<String> pushedVars = new HashSet();
  private Set<String> postVars = new HashSet();
  /**
   * Column suffixes for the eight slots of each variable, chosen by projection id modulo 8; slot 0
   * is empty so that column carries the bare variable name.
   */
  private String[] finalCols = new String[8];
  private Map<String, List<String>> valueJoinInfo;
  private String[] fromAddition;
  private String[] whereAddition;
  
  public CurlyBraceSPARQLTreeNode(int id, SQLGenContext ctx, int flags)
  {
    super(id, ctx, flags);
    finalCols[0] = "";
    finalCols[1] = "$RDFVID";
    finalCols[2] = "$_PREFIX";
    finalCols[3] = "$_SUFFIX";
    finalCols[4] = "$RDFVTYP";
    finalCols[5] = "$RDFCLOB";
    finalCols[6] = "$RDFLTYP";
    finalCols[7] = "$RDFLANG";
    valueJoinInfo = new HashMap();
    // One-element arrays act as out-parameters, so a callee can replace the string they hold.
    fromAddition = new String[1];
    whereAddition = new String[1];
  }
  
  public boolean containsEmptyBGP()
  {
    for (int i = 0; i < getNumChildren(); i++) {
      if (getChild(i).containsEmptyBGP()) {
        return true;
      }
    }
    return false;
  }
  
  public void addUserHint(String hint)
  {
    if (getNumChildren() > 0) {
      getChild(0).addUserHint(hint);
    }
  }
  
  public String getJoinHint(String dbObj1, String dbObj2)
  {
    return "";
  }
  
  public void pushBGP(SPARQLBGP bgp, String hints)
  {
    for (int i = 0; i < getNumChildren(); i++)
    {
      SPARQLTreeNode child = getChild(i);
      if (child.needsParentBGPPushDown()) {
        // Each child that asks for the parent pattern gets its own shallow clone.
        child.pushBGP(bgp.shallowClone(), hints);
      }
    }
  }
  
  public boolean needsParentBGPPushDown()
  {
    boolean retval = false;
    for (int i = 0; i < getNumChildren(); i++) {
      if (getChild(i).needsParentBGPPushDown())
      {
        retval = true;
        break;
      }
    }
    return retval;
  }
  
  public void setIsGraphQuery(boolean isGraphQuery)
  {
    graphQuery = isGraphQuery;
  }
  
  public void setActiveGraph(ASTTripleAtom atom)
  {
    activeGraph = atom;
  }
  
  public String toSQL()
    throws RDFException
  {
    String ret = "";
    // Runs first because it fills pushedVars and postVars, which both the child and the final
    // projection read.
    extractValueJoinInfo();
    if (getNumChildren() == 1)
    {
      SPARQLTreeNode child = getChild(0);
      child.addProjectVars(pushedVars);
      String innerSelect = child.toSQL();
      Set<String> outerFilterVars = child.getDefiniteBoundVars();
      Map<String, String> outerJoinComponents = new HashMap();
      child.genOuterSelectComponents(postVars, outerFilterVars, valueJoinInfo, fromAddition, whereAddition, outerJoinComponents);
      
      new ArrayList();
      ret = wrapFinalSelect(innerSelect, buildFinalProjectCols(), outerJoinComponents.values());
    }
    else if (getNumChildren() == 0)
    {
      ret = "SELECT NULL FROM DUAL";
    }
    else
    {
      throw new RDFException("Syntax Tree Error: ASTCurlyBraceQuery with more than one child");
    }
    return ret;
  }
  
  private void extractValueJoinInfo()
  {
    Object[] varNames = ctx.varMap.indexedNames.toArray();
    if (varNames.length > 0)
    {
      Set<String> filterVars = getCumulativeFilterVars();
      int i = 0;
      for (int j = 0; j < ctx.pIDs.length; j++)
      {
        int id = ctx.pIDs[j];
        // Projection ids pack variable index and column slot as index*8+slot. Slot 1 is skipped
        // here, and buildFinalProjectCols reads it from R. For id 17, variable 2 slot 1 is
        // skipped; for id 16, variable 2 is sorted by whether its upper-cased name is a filter
        // variable.
        if (id % 8 != 1)
        {
          String varName = ((String)varNames[(id / 8)]).toUpperCase();
          if (filterVars.contains(varName)) {
            pushedVars.add(varName);
          } else {
            postVars.add(varName);
          }
        }
      }
    }
  }
  
  /**
   * Emits one expression per slot across all variables, writing NULL for slots absent from pIDs;
   * with ascending pIDs every slot appears once. With two variables and pIDs [1, 8], slot 0 is
   * NULL, slot 1 comes from R, slots 2 to 7 are NULL, slot 8 comes from R or valueJoinInfo, and
   * slots 9 to 15 are NULL.
   */
  private List<String> buildFinalProjectCols()
  {
    List<String> programVars = new ArrayList();
    Object[] varNames = ctx.varMap.indexedNames.toArray();
    
    int numVars = varNames.length * 8;
    
    String alias = "R";
    if (numVars > 0)
    {
      SPARQLTreeNode child = getChild(0);
      int gapFinder = 0;int i = 0;
      for (int j = 0; j < ctx.pIDs.length; j++)
      {
        int id = ctx.pIDs[j];
        
        String varName = ((String)varNames[(id / 8)]).toUpperCase();
        if (id > gapFinder) {
          for (int k = gapFinder; k < id; k++) {
            programVars.add("NULL AS " + (String)varNames[(k / 8)] + finalCols[(k % 8)]);
          }
        }
        if ((pushedVars.contains(varName)) || (id % 8 == 1)) {
          programVars.add(alias + "." + (String)varNames[(id / 8)] + finalCols[(id % 8)] + " AS " + (String)varNames[(id / 8)] + finalCols[(id % 8)]);
        } else {
          // Post variables take the expression found at their slot's position in the list that
          // valueJoinInfo holds for them.
          programVars.add((String)((List)valueJoinInfo.get(varName)).get(id % 8) + " AS " + (String)varNames[(id / 8)] + finalCols[(id % 8)]);
        }
        gapFinder = id + 1;
      }
      for (int k = gapFinder; k < numVars; k++) {
        programVars.add("NULL AS " + (String)varNames[(k / 8)] + finalCols[(k % 8)]);
      }
    }
    // If either of the two low context flag bits is set, the context column is added. Otherwise,
    // when there are no variables, a lone NULL keeps the select list non-empty.
    if ((ctx.contextFlags & 0x3) > 0) {
      programVars.add(alias + ".T0_CTXT2 as T0_CTXT2");
    } else if (numVars == 0) {
      programVars.add("NULL");
    }
    return programVars;
  }
  
  private String wrapFinalSelect(String query, List<String> proj, Collection<String> joins)
  {
    StringBuffer innerSelect = new StringBuffer("");
    
    String hint = buildFinalValueJoinHint(joins);
    innerSelect.append("SELECT ").append(hint).append(" ");
    
    int i = 0;int colNum = 1;
    for (String col : proj)
    {
      if (i == 0) {
        innerSelect.append(col);
      } else {
        innerSelect.append(", " + col);
      }
      // line break after every eighth column
      if (colNum % 8 == 0) {
        innerSelect.append("\n");
      }
      i++;
      colNum++;
    }
    innerSelect.append(" FROM (");
    
    innerSelect.append(query);
    
    innerSelect.append(") R");
    
    innerSelect.append(fromAddition[0]);
    innerSelect.append("\n");
    // A constant true condition keeps the WHERE clause valid whether or not whereAddition adds
    // anything.
    innerSelect.append("WHERE (1=1)");
    innerSelect.append(whereAddition[0]);
    return innerSelect.toString();
  }
}
