package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link SparqlQueryOptimizer} 
 * interface that performs 
 * the following operations to the shape of the
 * SPARQL parse tree:
 * 
 * - reduce adjoining and ancestor/descendant triples blocks 
 *   under a GroupGraphPattern node to a single TriplesBlock
 *
 */
public class GGPReduceOptimizer implements SparqlQueryOptimizer {

  public Node optimizeQuery(Node n) 
    throws RDFException, ParseException 
  {
    // The input tree is cloned first, so the caller's tree is never modified; only the copy is
    // restructured.
    Node outTree = n.cloneSubTree();
    
    optimizeTBPositions(outTree);
    
    return outTree;
  }
  
  /*
   * traverses tree in a depth-first manner, looking for 
   * GroupGraphPatterns.  In each GroupGraphPattern, traverses its
   * TriplesBlock and GraphPatternNotTriples children,
   * keeping each non-TriplesBlock node in childrenList,
   * while grouping adjacent TriplesBlocks into a single TriplesBlock.
   *
   */
  private void optimizeTBPositions(Node n)
    throws ParseException 
  {
    SimpleNode sn = (SimpleNode) n;

    if (sn.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN) {
      groupTBs((ASTGroupGraphPattern) n);
    }

    // Recursion runs after groupTBs, so it walks the rebuilt children list, and merged
    // TriplesBlocks are reached as descendants of their accumulator.
    for (int i=0; i<((SimpleNode) n).jjtGetNumChildren(); i++) {
      optimizeTBPositions(((SimpleNode) n).jjtGetChild(i));
    }
  }
  
  /*
   * Rebuilds the children of the given GroupGraphPattern, merging
   * TriplesBlocks that are not separated by a non-filter pattern.
   */
  private void groupTBs(ASTGroupGraphPattern gpn) 
    throws ParseException 
  {

    List<Node> childrenList= new ArrayList<Node>();
    
    // if non-null, the TriplesBlock in childrenList used as accumulator 
    ASTTriplesBlock curTB = null;
    
    Node curNode;
    
    //
    // move all children to childrenList.  
    // And consolidate adjoining and ancestor/descendant TBs
    int j;
    for (int i=0; i<gpn.jjtGetNumChildren(); i++) {
      curNode = gpn.jjtGetChild(i);
      switch (((SimpleNode) curNode).id) {
        
        case sparqlParseTreeConstants.JJTTRIPLESBLOCK: 
          // The first TriplesBlock after a start or a non-filter pattern becomes the accumulator
          // and keeps its place; later ones are chained beneath it.
          if (curTB == null) {
            // copy child to curTB and add to childrenList
            curTB = (ASTTriplesBlock) curNode;
            childrenList.add(curNode);
          } else {
            // append child subtree to accumulated tree
            // for possible pushing lower down the tree
            appendTriplesBlock(curTB, (ASTTriplesBlock) curNode);
          }
          break;
          
        // The literal 17 is the GraphPatternNotTriples node id and must stay in step with the
        // parser's constants.
        case 17: // GraphPatternNotTriples
          childrenList.add(curNode);
          // A filter does not end the run, so TB, FILTER, TB collapses to one TriplesBlock
          // followed by the filter node. Any other pattern starts a new run.
          if (isGPNTnonFilter ((SimpleNode) curNode)) {
            // if it's not a filter, null out 
            curTB = null;
          }
          break;
          
        default:
          // A GroupGraphPattern here may hold only TriplesBlock and GraphPatternNotTriples
          // children; anything else aborts the optimization.
          throw new ParseException(
            "GGPReduceOptimizer: unexpected node type under GroupGraphPattern: "
              +sparqlParseTreeConstants.jjtNodeName[((SimpleNode) curNode).id]);
      }
    }
    // Adding each kept child back at index 0..n-1 overwrites the old slots; merged blocks now hang
    // under their accumulator instead.
    gpn.jjtSetInitCapacity(childrenList.size());
    for (j=0; j<childrenList.size(); j++) {
      gpn.jjtAddChild(childrenList.get(j),j);
    }    
  }

  /**
   * True unless the node has exactly one child whose id is 21, the Filter node; zero or several
   * children count as non-filter.
   */
  private boolean isGPNTnonFilter(SimpleNode sn) {
    
    boolean nonFilter = false;
    
    // The GPNT is a non-filter unless its only child is a Filter node (id 21).
    if (sn.jjtGetNumChildren() != 1 
        || ((SimpleNode) sn.jjtGetChild(0)).id != 21) {
      nonFilter = true;
    }
    return nonFilter;
  }
  
  // attaches child as the fourth child of the last block in the
  // descending chain of ASTTriplesBlocks that starts at accum
  private void appendTriplesBlock(ASTTriplesBlock accum, ASTTriplesBlock child) {
    
    ASTTriplesBlock p = accum;
    
    // Slot 3 holds the next chained block, so the walk follows slot 3 while a fourth child exists
    // and stops at the chain's tail.
    while (p.jjtGetNumChildren()>3) {
      p = (ASTTriplesBlock) p.jjtGetChild(3);
    }
    // The child goes into slot 3 of the tail and its parent link is reset, so an accumulator with
    // three children gains one and the chain grows by one.
    p.jjtAddChild(child,3);
    child.jjtSetParent(p);
  }

}
