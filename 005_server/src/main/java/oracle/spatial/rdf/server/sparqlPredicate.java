package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
  Subject/object references and VPD constraints of a single predicate.
*/
class sparqlPredicate
{
  /**
     The predicate identifier.
  */
  String pred;

  /**
     Subject/object identifier pairs used with this predicate, one list per
     graph pattern index. Used for 'vpd' to attach the constraint.
  */
  ArrayList<ArrayList<sparqlIdent>> soVars;

  /**
     List of the VPD constraint attached to the predicate
  */
  Hashtable<String,sparqlVPDConstraint> constrApplied;


  /**
     Domain type of the predicate; null or "-1" when unknown.
   */
  String domainType;

  /**
     Range type of the predicate; null or "-1" when unknown.
   */
  String rangeType;

  /**
     Allocates an internal data structure.
     @param pred the predicate identifier
  */
  sparqlPredicate(String pred)
  {
    this.pred = pred;
    soVars = new ArrayList<ArrayList<sparqlIdent>>();
    constrApplied = new Hashtable<String,sparqlVPDConstraint>();
    domainType = null;
    rangeType = null;
  }

  /**
     Obtains 'pred' - the name of the predicate.
     @return predicate name
  */
  String getIdentifier(){ return(pred); }

  /**
     Adds a subject/object pair for the given graph pattern index,
     growing the list of graph patterns when needed.
     @param subjectIdent subject
     @param objectIdent object
     @param index graph pattern index
  */
  void addSubjectObjects(sparqlIdent subjectIdent, sparqlIdent objectIdent, int index)
  {
    ArrayList subobj = null;
    
    // An index past the end pads the list with null slots up to index, so indices may arrive in
    // any order and skipped patterns stay null.
    if(soVars.size() > index)
      subobj = soVars.get(index);
    else
    {
      soVars.ensureCapacity(index + 1);
      int missing = index + 1 - soVars.size();
      while(missing > 0)
      {
        soVars.add(null);
        missing--;
      }
    }

    // A null slot means no pair recorded yet, either freshly padded or never set, so a new
    // two-element list replaces it.
    if(subobj == null)
    {
      ArrayList otmp = new ArrayList();
      otmp.add(subjectIdent);
      otmp.add(objectIdent);
      soVars.set(index,otmp);
    }
    else
    {
      // Subjects and objects are stored interleaved, subject at even and object at odd positions;
      // every reader walks the list in steps of two.
      subobj.add(subjectIdent);
      subobj.add(objectIdent);
    }
  }

  /**
     Adds the given XML constraint to the internal constraint hashtable.
     The XML constraint may not be of 'check type' and should apply to only the predicate
     in the XML constraint
     @param vpdcon the xml constraint
  */
  void setVPDConstraint(sparqlVPDConstraint vpdcon)
  {
    // Check type constraints are never attached here, and neither are constraints for another
    // predicate.
    if(vpdcon.constraintType.equals("C"))     return;
    if(vpdcon.resourceId.equals(pred) == false) return;

    // The first constraint stored under a name wins; a later one with the same name is ignored.
    if(!constrApplied.containsKey(vpdcon.constraintName))
      constrApplied.put(vpdcon.constraintName,vpdcon);
  }

  /**
     Sets the domain type.
     @param domainType domain type
  */
  void setDomainType(String domainType)
  {
    this.domainType = domainType;
  }

  /**
     Sets the range type.
     @param rangeType range type
  */
  void setRangeType(String rangeType)
  {
    this.rangeType = rangeType;
  }

  /**
     Obtains the domainType.
     @return domain type
  */
  String getDomainType(){ return(domainType); }

  /**
     Obtains the rangeType.
     @return range type
  */
  String getRangeType(){ return(rangeType); }

  /**
     Treats this predicate as rdf:type: for every pattern such as
     :1 rdf:type ex:SomeClass the object gives the class of the subject,
     so the class of the subject is set for that graph pattern.
     @param types receives the types found in the object positions
  */
  void setRDFTypeForSubject(ArrayList<String> types) throws RDFException
  {
    for(int i=0;(i < soVars.size());i++)
    {
      ArrayList idents = soVars.get(i);
      if(idents == null) continue;

      assert(idents.size() % 2 == 0) :
        new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

      for(int j=0;(j + 1 < idents.size()); j=j+2)
      {
        sparqlIdent object = (sparqlIdent)idents.get(j+1);
        // Flag 2 marks a URI; any other object in an rdf:type pattern is rejected.
        if(object.hasFlags(2) == false)
          throw new RDFException("URI expected in the object position of the rdf:type triple pattern");

        (((sparqlIdent)idents.get(j))).setClass(i,object.getIdentifier());
        types.add(object.getIdentifier());
      }
    }
  }

  /**
     Sets the domain type as class of all subjects and the range type
     as class of all objects, when these types are known.
  */
  void collectVariableTypes()
  {
    boolean subj = false;
    boolean obj = false;

    // "-1" counts as unknown just like null, so no class is set from it.
    if((domainType != null) && (domainType.equals("-1") == false)) subj = true;
    if((rangeType  != null) && (rangeType.equals("-1") == false))  obj = true;

    for(int i=0;(i < soVars.size());i++)
    {
      ArrayList idents = soVars.get(i);
      if(idents == null) continue;

      assert(idents.size() % 2 == 0) :
        new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

      for(int j=0;(j + 1 < idents.size()); j=j+2)
      {
        if(subj == true)  (((sparqlIdent)idents.get(j))).setClass(i,domainType);
        if(obj == true)   (((sparqlIdent)idents.get(j+1))).setClass(i,rangeType);
      }
    }
  }

  /**
     Builds the triple atom for the given position according to the instruction flags.
     @param flags instruction flags
     @param position position (1,2,3)
     @param name variable name
     @param names associated hash between names (:1 :2 and the actual names used)
     @param subjectIdent subject
     @param objectIdent object
     @return - a suitable triple atom
  */
  private ASTTripleAtom getTripleAtom(int flags, int position, String name, Hashtable<String,String> names,
                                      sparqlIdent subjectIdent, sparqlIdent objectIdent)
  {
    ASTTripleAtom ta   = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
    int  bck  = 0;

    ta.flags = 1;
    if((position == 1 &&  (flags & 0x100)  > 0) ||
       (position == 2 &&  (flags & 0x40)  > 0) ||
       (position == 3 &&  (flags & 0x10)  > 0))
    {
      // Only the placeholders ":1" and ":2" take their flags from the subject or object; any other
      // name leaves bck at 0 and type 0.
      if(name.equals(":1"))      bck = subjectIdent.identFlags;
      else if(name.equals(":2")) bck = objectIdent.identFlags;

      
      // Flags 2 and 4 both give type 1, flag 8 gives type 7; earlier checks take precedence when
      // several bits are set.
      if((bck & 2) > 0)
        ta.type = 1;
      else if ((bck & 4) > 0)
        ta.type = 1;
      else if ((bck & 8) > 0)
        ta.type = 7;
      else
        ta.type = 0; 

      // The same placeholder always maps to one name within a pair, so repeated uses of ":1" share
      // a variable.
      if(names.containsKey(name))
      {
        ta.name = names.get(name);
        ta.flags += 2;
      }
      else
      {
        // new pseudo variable, remembered for later uses of the same name
        ta.name = "RDF$VPDPSDO_" + sparqlIdent.glbVarIdx;
        // The counter is shared by all instances, so every new pseudo variable gets a distinct
        // suffix.
        sparqlIdent.glbVarIdx++;

        names.put(name,ta.name);
        ta.flags += 2;
      }
    }
    else if((position == 1 && (flags & 0x200) > 0) ||
            (position == 2 && (flags & 0x80) > 0) ||
            (position == 3 && (flags & 0x20) > 0))
    {
      ta.type = 7;
      ta.name = name;
    }
    else
    {
      ta.type = 1;
      ta.name = name;
    }

    return(ta);
  }

  /**
     
     Obtains a (dummy) where node for this predicate. For every subject/object pair
     and every applied constraint a triples block is built; further blocks are
     nested as children of the previous one.

     @see ASTTriplesBlock
     @see ASTTripleAtom

     @param index graph pattern index to evaluate.
     @return the representation of a where node 
  */
  SimpleNode getConstraintNode(int index)
  {
    ASTTriplesBlock tb = null;
    SimpleNode m0      = null;

    // No constraints, no pairs for this index or an empty list all yield null rather than an empty
    // block.
    if(constrApplied.size() == 0) return(null);
    if(soVars.size() <= index) return(null);

    ArrayList xvars  = soVars.get(index);
    if(xvars == null || xvars.size() == 0) return(null);

    Collection<sparqlVPDConstraint> vals = constrApplied.values();
    for(sparqlVPDConstraint c: vals)
    {
      // Names are reset per pair so placeholders and pseudo variables are never carried over from
      // another pair.
      Hashtable<String,String> namesUsed = new Hashtable<String,String>();
      int i = 3;
      int t = 0;
      int k = 0;
      sparqlIdent subjectIdent = null;
      sparqlIdent objectIdent  = null;

      k = 0;
      while(k < xvars.size())
      {
        namesUsed.clear();
        subjectIdent = null;
        objectIdent  = null;
        // Instructions start at position 3 of instrSet; each one takes four entries: flags then
        // subject, predicate and object names. For example, entries 3 to 6 form one instruction
        // and entries 7 to 10 the next.
        i = 3;
        
        if(xvars.get(k) != null)
        {
          subjectIdent=(sparqlIdent)xvars.get(k);
          namesUsed.put(":1",((sparqlIdent)xvars.get(k)).getIdentifier());
        }
        // This reads k+1 without a bound check, relying on the even length kept by
        // addSubjectObjects.
        if(xvars.get(k+1) != null)
        {
          objectIdent=(sparqlIdent)xvars.get(k+1);
          namesUsed.put(":2",((sparqlIdent)xvars.get(k+1)).getIdentifier());
        }

        // Each later pair, and each later constraint, hangs its block under the previous block, so
        // the result is one chain rooted at tb.
        if(m0 != null)
        {
          SimpleNode tmp = m0;
          m0 = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
          
          m0.jjtSetParent(tmp);
          tmp.jjtAddChild(m0,tmp.jjtGetNumChildren());
        }
        else
        {
          m0 = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
          tb = (ASTTriplesBlock)m0;
        }

        while(i < c.instrSet.length)
        {
          t = 0;
          try
          {
            t = Integer.parseInt(c.instrSet[i]);
          }
          catch(NumberFormatException exc)
          {
            // t is still 0 here because the parse failed before assignment.
            throw(new RDFRuntimeException("Invalid instruction ["+i+"] [" + t + "]"));
          }
          // Bit 1 must be set in every instruction's flags.
          assert((t & 1) > 0) :
            new RDFRuntimeException("Invalid instruction ["+i+"] [" + t + "]");

          // Atoms go at children 0 to 2 in subject, predicate, object order; a nested block is
          // added at 3.
          ASTTripleAtom ta= getTripleAtom(t,1,c.instrSet[i+1],namesUsed,subjectIdent,objectIdent);
          ta.jjtSetParent(m0);
          m0.jjtAddChild(ta,0);

          ta= getTripleAtom(t,2,c.instrSet[i+2],namesUsed,subjectIdent,objectIdent);
          ta.jjtSetParent(m0);
          m0.jjtAddChild(ta,1);

          ta= getTripleAtom(t,3,c.instrSet[i+3],namesUsed,subjectIdent,objectIdent);
          ta.jjtSetParent(m0);
          m0.jjtAddChild(ta,2);

          // The last instruction gets no empty child block.
          if((i += 4) >= c.instrSet.length) // all done
            break;

          SimpleNode tmp = m0;
          m0 = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);

          m0.jjtSetParent(tmp);
          tmp.jjtAddChild(m0,3);   // children 0-2 hold the triple atoms
        }

        k = k+2;
      }
    }
    // The root of the first block is returned, not the deepest one.
    return(tb);
  }

  /**
     Writes the graph pattern references as XML into a StringBuffer given as argument.
     @param wbuf where the XML string is appended
     @param oilevel prefix written before each line
  */
  void append2StringBuffer(StringBuffer wbuf, String oilevel)
  {
    for(int i=0;i < soVars.size();i++)
    {
      ArrayList xlist = soVars.get(i);
      if(xlist == null) continue;

      // oilevel is written unchanged before each line; identifiers are written without escaping.
      wbuf.append(oilevel + "<graphpattern index=\""+i+"\"> \n");
      assert(xlist.size() %2 == 0) :
        new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

      int k = 0;
      while(k+1 < xlist.size())
      {
        wbuf.append(oilevel + "  <reference pos=\"subject\" ident=\""+
                    ((sparqlIdent)xlist.get(k)).getIdentifier() +"\" /> \n");
        wbuf.append(oilevel + "  <reference pos=\"object\" ident=\""+
                    ((sparqlIdent)xlist.get(k+1)).getIdentifier()+"\" /> \n");
        k = k+2;
      }

      wbuf.append(oilevel + "</graphpattern>\n");
    }
  }
}
