/*
 * Gives each parse-tree node kind an integer id and, in jjtNodeName, a display name at the index
 * equal to that id, so the constants and the array must stay in the same order. The ids run
 * without gaps from 0 to 37, matching the 38 names.
 */
package oracle.spatial.rdf.server;

/*
 * Node type ids and node names of the parse tree.
*/
public interface sparqlParseTreeConstants
{
  public int JJTINPUT = 0;
  public int JJTVOID = 1;
  public int JJTPARENQUERY = 2;
  public int JJTCURLYBRACEQUERY = 3;
  public int JJTFULLSPARQLQUERY = 4;
  public int JJTPROLOGUE = 5;
  public int JJTBASEDECL = 6;
  public int JJTPREFIXDECL = 7;
  public int JJTSELECTQUERY = 8;
  public int JJTSOLUTIONMODIFIER = 9;
  public int JJTLIMITOFFSETCLAUSES = 10;
  public int JJTORDERCLAUSE = 11;
  public int JJTORDERCONDITION = 12;
  public int JJTLIMITCLAUSE = 13;
  public int JJTOFFSETCLAUSE = 14;
  public int JJTGROUPGRAPHPATTERN = 15;
  /**
   * Passed to the ASTTriplesBlock constructor when constraint nodes are built; such a block holds
   * triple atoms as children 0 to 2 and may nest a further block as child 3.
   */
  public int JJTTRIPLESBLOCK = 16;
  public int JJTGRAPHPATTERNNOTTRIPLES = 17;
  public int JJTOPTIONALGRAPHPATTERN = 18;
  public int JJTGRAPHGRAPHPATTERN = 19;
  public int JJTUNIONGRAPHPATTERN = 20;
  public int JJTFILTER = 21;
  public int JJTFUNCTIONCALL = 22;
  public int JJTCONDITIONALOREXPRESSION = 23;
  public int JJTCONDITIONALANDEXPRESSION = 24;
  public int JJTRELATIONALEXPRESSION = 25;
  public int JJTCOMPARISONOPERATOR = 26;
  public int JJTADDITIVEEXPRESSION = 27;
  public int JJTADDITIVEOPERATOR = 28;
  public int JJTMULTIPLICATIVEEXPRESSION = 29;
  public int JJTMULTIPLICATIVEOPERATOR = 30;
  public int JJTUNARYEXPRESSION = 31;
  public int JJTUNARYOPERATOR = 32;
  public int JJTBUILTINCALL = 33;
  public int JJTIRIREFORFUNCTION = 34;
  public int JJTBOOLEANLITERAL = 35;
  /**
   * Passed to the ASTTripleAtom constructor, once for each subject, predicate and object position
   * of a triple.
   */
  public int JJTTRIPLEATOM = 36;
  public int JJTTRIPLEPATTERN = 37;


  /**
   * Indexed by node id, for example jjtNodeName[16] is "TriplesBlock" for JJTTRIPLESBLOCK; a new
   * kind needs its name at the index of its new id, or later names shift.
   */
  public String[] jjtNodeName = {
    "Input",
    "void",
    "ParenQuery",
    "CurlyBraceQuery",
    "FullSparqlQuery",
    "Prologue",
    "BaseDecl",
    "PrefixDecl",
    "SelectQuery",
    "SolutionModifier",
    "LimitOffsetClauses",
    "OrderClause",
    "OrderCondition",
    "LimitClause",
    "OffsetClause",
    "GroupGraphPattern",
    "TriplesBlock",
    "GraphPatternNotTriples",
    "OptionalGraphPattern",
    "GraphGraphPattern",
    "UnionGraphPattern",
    "Filter",
    "FunctionCall",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "RelationalExpression",
    "ComparisonOperator",
    "AdditiveExpression",
    "AdditiveOperator",
    "MultiplicativeExpression",
    "MultiplicativeOperator",
    "UnaryExpression",
    "UnaryOperator",
    "BuiltInCall",
    "IRIrefOrFunction",
    "BooleanLiteral",
    "TripleAtom",
    "TriplePattern",
  };
}
