package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/*
 * Optimizes the SPARQL query tree by pushing unions that are the only
 * child of a group graph pattern up through their ancestors, and then
 * collapsing redundant levels of nesting of a group graph pattern around
 * a union inside a union.
 */

public class UnionRewriteOptimizer implements SparqlQueryOptimizer
{
  /*
   * Alters the query by rewriting the trees, and then returns the altered query
   */
  
  public Node optimizeQuery(Node query)
      throws RDFException, ParseException
  {
    Node clone;
    int        loopCount;
    List<Node>     stack;
    List<Integer>  parentIndexStack;
    boolean[]  didOptimize;
    
    // First clone the query, since the manipulation used by this method
    // modifies the subtree. The original query stays intact.
    clone = query.cloneSubTree();
    
    // First, transform all of the single-level wrapper unions.
    // Repeat until nothing changes, because a transformation may
    // create new candidates.
    stack = new ArrayList<Node>();
    stack.add(clone);
    parentIndexStack = new ArrayList<Integer>();
    parentIndexStack.add(new Integer(0));
    didOptimize = new boolean[1];
    didOptimize[0] = true;
    
    GGPCollapseOptimizer collapseOpt = new GGPCollapseOptimizer();
    loopCount = 0;
    // Each pass performs at most one push, since the tree changes under the traversal; passes
    // repeat until one changes nothing.
    while (didOptimize[0] && loopCount < 10000)
    { 
      didOptimize[0] = false;
      transformSingleUnion(clone, stack, parentIndexStack,
                             true, didOptimize);
      ++loopCount;
    }
    
    if (loopCount >= 10000) 
    { throw new ParseException("UnionRewriteOptimizer: entered infinite " +
                        "loop when optimizing query tree");
    }
    
    // Now collapse the unions nested as the only member of a wrapper
    // pattern inside another union.
    didOptimize = new boolean[1];
    didOptimize[0] = true;
    loopCount = 0;
    // Runs only after all pushes are done, because pushing can create new nested unions to
    // collapse.
    while (didOptimize[0] && loopCount < 10000)
    { 
      didOptimize[0] = false;
      collapseSingleUnion(clone, didOptimize);
      ++loopCount;
    }
    
    if (loopCount >= 10000) 
    { throw new ParseException("UnionRewriteOptimizer: entered infinite " +
                        "loop when optimizing query tree");
    }
    
    return clone;
  }
  
  
  // Traverses the tree looking for a union (node kind 20) reached through a path
  // on which pushing is not allowed. Pushing stays allowed below the root, below
  // node kind 18, and through nodes of kinds 15, 17, 0 and 18 that have a single child.
  // When such a union is found, it is pushed up by replacing its grandparent
  // with a new group graph pattern (see pushUnion).
  //
  // As we traverse the tree, we maintain a stack of ancestors and of the indexes
  // of each node within its parent, so that the parent, grandparent and
  // great-grandparent of the union can be found.

  public void transformSingleUnion(Node queryTree, List<Node> path, List<Integer> indexPath, 
		  boolean canBePushed, boolean[] didOptimize)
    throws ParseException
  { 
	if (didOptimize[0])
      return;

    int type = ((SimpleNode) queryTree).id;
    int i;
    Node union;
    Node ggp;
    Node parent;
    Node grandparent;
    Node greatGrandparent;
    int grandParentIndexInGreatGrandparent;
    int unionParentIndexInGrandParent;
 
    // A union under a pushable path is left in place and searched further; one reached through a
    // non-pushable path is rewritten.
    if (type == 20)
    {
  	  		if (canBePushed)  // Can be pushed, traverse deeper
  	  		{
  	  		  for (i = 0; i < queryTree.jjtGetNumChildren(); i++)
  	  		  { Node child = queryTree.jjtGetChild(i);
  	  		    path.add(child);
  	  		    indexPath.add(new Integer(i));
  	  		    transformSingleUnion(child, path, indexPath, canBePushed, 
  	  		    		didOptimize);
                path.remove(path.size()-1);
                indexPath.remove(indexPath.size()-1);
  	  		  }
  	  		}
  	  		else // found it, so do the optimization
  	  		{ 
  	          didOptimize[0] = true;
    	      union = queryTree;
    	      // Assumes at least four entries on the path, i.e. the union has a parent,
    	      // grandparent and great-grandparent; a shorter path throws.
    	      parent = path.get(path.size()-2);
    	      grandparent = path.get(path.size()-3);
    	      greatGrandparent = path.get(path.size()-4);
    	      
    	      unionParentIndexInGrandParent = 
    	    	  ((Integer) indexPath.get(indexPath.size()-2)).intValue();
    	      grandParentIndexInGreatGrandparent = 
    	    	  ((Integer) indexPath.get(indexPath.size()-3)).intValue();
    	  
    	      // the new GGP takes the grandparent's type
    	      ggp = new ASTGroupGraphPattern(((SimpleNode) grandparent).parser,
            	  ((SimpleNode) grandparent).id);
    	      pushUnion(union, ggp, parent, grandparent, greatGrandparent,
    	    		  unionParentIndexInGrandParent, grandParentIndexInGreatGrandparent);
  	  		}
    }
    else
    {
      // Below node kind 18, pushing becomes allowed again even if the path above did not allow it.
      if (type == 18)
        canBePushed = true;
  	  for (i = 0; i < queryTree.jjtGetNumChildren(); i++)
  	  { 
  		Node child = queryTree.jjtGetChild(i);
  		path.add(child);
  		indexPath.add(new Integer(i));
        // Pushability passes only through single-child nodes of these kinds; any node with several
        // children makes its subtree non-pushable.
        if ((type == 15 ||
             type == 17 ||
             type == 0 ||
             type == 18) 
            &&
             queryTree.jjtGetNumChildren() == 1)
        { // the single child keeps the pushability of this node
          transformSingleUnion(child, path, indexPath, 
        		  	           canBePushed, didOptimize);
        }
        else // traverse depth, pushable option is no longer possible
        { 
          transformSingleUnion(child, path, indexPath, 
        		  false, didOptimize);
        }
        path.remove(path.size()-1);
        indexPath.remove(indexPath.size()-1);
      }
    }
  }    
    
    
    /**
     * Replaces the grandparent of the union within its great-grandparent
     * with the given group graph pattern, which gets a copy of the union's parent
     * holding a copy of the union. Each member of the union copy is the
     * grandparent with the union's parent replaced by the corresponding
     * member of the original union.
     *
     * @param union - query tree
     * @param ggp - query tree
     * @param unionParent - query tree
     * @param grandParent - query tree
     * @param greatGrandParent - query tree
     * @param unionIndex - index of the union's parent in the grandparent
     * @param ggpIndex - index of the grandparent in the great-grandparent
     * 
     */

    public void pushUnion(Node union, Node ggp,
    		Node unionParent, Node grandParent, Node greatGrandParent, int unionIndex,
    		int ggpIndex)
    { 
      // Overwrites the grandparent slot, so the old grandparent is unlinked from the tree; its
      // subtree is only read and cloned from here on.
      greatGrandParent.jjtAddChild(ggp, ggpIndex);
      ggp.jjtSetParent(greatGrandParent);
      // create a copy of the unionparent
      Node unionParentClone = unionParent.cloneNode();
      Node unionClone = union.cloneNode();
      unionParentClone.jjtAddChild(unionClone, 0);
      unionClone.jjtSetParent(unionParentClone);
      // link it to the new GGP
      ggp.jjtAddChild(unionParentClone, 0);
      unionParentClone.jjtSetParent(ggp);
      // Link each child of the union to it, with the union as parent
      unionClone.jjtSetInitCapacity(union.jjtGetNumChildren());
      for (int i = 0 ; 
      		i < union.jjtGetNumChildren(); 
      		i++)
      { Node clonedChild = union.jjtGetChild(i).cloneSubTree();
        Node newChild;
        // A member of kind 15 is merged into a copy of the grandparent; any other member is placed
        // in the union's parent slot of that copy.
        if (((SimpleNode) clonedChild).id == 15)
          newChild = collapseUnionChild(grandParent, clonedChild, unionIndex);
        else
          newChild = addUnionChild(grandParent, clonedChild, unionIndex);
        unionClone.jjtAddChild(newChild, i);
        newChild.jjtSetParent(unionClone);
      }
    }
    
    /*
     * The subtree under the union, whose path we are going to traverse, need not have
     * any of its descendants linked to permanent nodes, so it can be manipulated without
     * screwing up the original tree.
     */
    public Node collapseUnionChild(Node neighborGGP, Node unionChild, int unionChildIndex)
    { 
      Node collapsedChild = neighborGGP.cloneSubTree();
      GGPCollapseOptimizer.collapseGGP(collapsedChild, unionChild, unionChildIndex);
      return collapsedChild;
    } 
    
    
    public Node addUnionChild(Node neighborGGP, Node unionChild, int unionChildIndex)
    {
      Node neighborGGPClone = neighborGGP.cloneNode();
      neighborGGPClone.jjtSetInitCapacity(neighborGGP.jjtGetNumChildren());
      
      for (int i = 0 ; 
              i < neighborGGP.jjtGetNumChildren(); 
              i++)
      {
        // The union slot is skipped here and filled with the union member below, so no cloned
        // child is placed there.
        if (i != unionChildIndex)
        {  
          Node child = neighborGGP.jjtGetChild(i).cloneSubTree();
          neighborGGPClone.jjtAddChild(child, i);
          child.jjtSetParent(neighborGGPClone);
        }
      }
      // add the union child in
      neighborGGPClone.jjtAddChild(unionChild, unionChildIndex);
      unionChild.jjtSetParent(neighborGGPClone);
      return neighborGGPClone;
    }


  // Recursively traverse the tree looking for a union member that is a
  // GGP (kind 15) whose only child (kind 17) has a union as its only child.
  // Such a member is replaced by the members of the inner union.
  public void collapseSingleUnion(Node tree, boolean[] didOptimize)
  { if (didOptimize[0])
      return;
    int type = ((SimpleNode) tree).id;
    int i;
    
    if (type == 20)
    {
        for (i = 0; i < tree.jjtGetNumChildren(); i++)
        {
          Node child = tree.jjtGetChild(i);
          // Matches a member 15 holding only a 17 that holds only a union 20; the member is
          // replaced by that inner union's children.
          if (((SimpleNode) child).id == 15)
          {   
            if (child.jjtGetNumChildren() == 1)
            { Node grandchild = child.jjtGetChild(0);
              if (((SimpleNode) grandchild).id == 17)
              { 
                if (grandchild.jjtGetNumChildren() == 1 &&
                    ((SimpleNode) grandchild.jjtGetChild(0)).id == 20)
                { 
                  // collapse here 
                  didOptimize[0] = true;
                  collapseUnion(tree, i);
                }
              }
            }
          }
          // Recursion stops after a change, because the children list of this union was just
          // rebuilt.
          if (!didOptimize[0])
            collapseSingleUnion(child, didOptimize);
        }
    }
    else
    {
        for (i = 0; i < tree.jjtGetNumChildren(); i++)
        { 
          collapseSingleUnion(tree.jjtGetChild(i), didOptimize);
        }
    }
  }
  
  
  /**
   * Replaces the child at <index> of the given union with the members of the
   * union nested two levels below that child, keeping the other children in order.
   */
  
  public void collapseUnion(Node greatGrandparent, int index)
  { List<Node> unionList = new ArrayList<Node>();
    for (int i = 0; i < greatGrandparent.jjtGetNumChildren(); i++)
    { unionList.add(greatGrandparent.jjtGetChild(i));
    }
    ((SimpleNode) greatGrandparent).children = null; // clear the list's references to nodes

    Node union = unionList.get(index);
    Node ggp = union.jjtGetChild(0);
    // Despite the name, this is the inner union (the only child of the kind-17 node).
    Node grandChild = ggp.jjtGetChild(0);
    // Capacity: inner union members plus the other outer members, e.g. 3 inner and 2 outer
    // siblings gives 5.
    greatGrandparent.jjtSetInitCapacity(grandChild.jjtGetNumChildren() + 
                            (unionList.size() - 1));
    // Re-add the children, replacing the collapsed one by the members of
    // the nested union
    int i = 0; 
    Node clonedGrand;
    Node gg;
    
    for (int j = 0; j < unionList.size(); j++)
    {
      if (j == index)
      {
        clonedGrand = grandChild;
        for (int k = 0; k < clonedGrand.jjtGetNumChildren(); k++)
        {
          gg = clonedGrand.jjtGetChild(k); 
          greatGrandparent.jjtAddChild(gg, i);
          gg.jjtSetParent(greatGrandparent);
          i++;
        }
      }
      else
      {
        greatGrandparent.jjtAddChild(unionList.get(j), i);
        i++;
      }
    }
  }
}
