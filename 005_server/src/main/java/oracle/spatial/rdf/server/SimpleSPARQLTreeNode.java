/*
 * Builds Oracle SQL text for one node of a SPARQL query tree and, through recursion, for its whole
 * subtree. Each node holds a basic graph pattern (BGP), its own filters, and ordered children that
 * are inner-joined (type 0) or left-outer-joined (type 1) onto the running result. toSQL first
 * runs allocateFilters, setProjections and setPushedBGP, which set the filter lists, projected
 * variables and pushed BGPs that the later SQL-building steps read. It then generates each child's
 * SQL and folds the children into one nested join, left to right. When filters, a limit, a WITH
 * clause or missing value columns require it, the result is wrapped in an outer SELECT aliased R.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleSPARQLTreeNode implements SPARQLTreeNode {
     
   /**
    * Alias of the left input in each join built by buildFrom and buildOn; r2 names the right
    * input, and R names the subquery wrapped by the outer SELECT.
    */
   protected static final String LHS_ALIAS = "r1";
   protected static final String RHS_ALIAS = "r2";
   protected static final String MAIN_ALIAS = "R";
   
   /**
    * Shared generation context; its contextFlags low bits switch on the T0_CTXT2 context column,
    * and optJoinFlags and finalValJoinFlag choose the join and hint forms.
    */
   protected SQLGenContext ctx;
   /**
    * Read by the parent: buildFrom emits LEFT OUTER JOIN for 1 and INNER JOIN otherwise, and only
    * type 0 children count toward definitely bound variables.
    */
   protected int type;
   
   /**
    * Created as a SimpleBGP in the constructor; most variable, hint and value-column questions are
    * delegated to it.
    */
   protected SPARQLBGP myBGP;            
      
   /**
    * Every filter given to addFilter; getLocalFilters and getNonLocalFilters split this list by
    * whether the subtree binds all of a filter's variables.
    */
   protected List<Filter> myFilters;
   protected int limit;  // -1 indicates no limit

   /**
    * Set by setPushedBGP once this node's BGP has been pushed to a child; toSQL then joins against
    * myBgpWithAlias and prepends a WITH clause that defines it.
    */
   protected boolean pushingMyBGP;
   protected String myBgpWithAlias;
   
   /**
    * Set by pushBGP only when this node has no triples, so the parent's BGP is passed on to the
    * children instead of being absorbed here.
    */
   protected boolean pushingParentBGP;
   protected String parentBGPAlias;  // set only when pushingParentBGP == true
   protected SPARQLBGP parentBGP;  // set only when pushingParentBGP == true
   
   protected SPARQLTreeNode parent;
   /**
    * Order matters: toSQL joins children in list order, and childJoinFilters is indexed in
    * parallel with this list.
    */
   protected List<SPARQLTreeNode> children;
   
   // set of variables that either needs be in the select output
   // for e.g., for outer projection
   protected Set<String> projectVars;  // variables to include in the select.
   
   /**
    * Filters whose variables all come from this node's BGP; rebuilt by each allocateFilters call
    * and offered to the BGP.
    */
   protected List<Filter> localBGPFilters;  // to be pushed to self
   /**
    * Local filters that need variables from children; they are applied in the outer WHERE built by
    * buildFinalWhere.
    */
   protected List<Filter> localNonBGPFilters;  // to be evaluated locally
   
   // filters from a child that cannot be applied locally and needs to be applied at the join level
   // for that particular child.
   protected List<List<Filter>> childJoinFilters;
   
   /**
    * Column-name suffixes appended to a variable name, for example x$RDFVID for the id column of
    * x.
    */
   protected String vid_alias = "$RDFVID";
   protected String vtype_alias = "$RDFVTYP";
   protected String prefix_alias = "$_PREFIX";
   protected String suffix_alias = "$_SUFFIX";
   
   protected String litType_alias = "$RDFLTYP";
   protected String langType_alias = "$RDFLANG";
   protected String longLit_alias = "$RDFCLOB";
   /**
    * Index 0 is the id suffix and index 1 the bare variable column; buildSelectForVar,
    * buildCoalesceForVar and buildAllNullSelectForVar emit only index 0 for an unprojected
    * variable and all eight for a projected one.
    */
   protected String[] varProjColumns;
   
   protected boolean graphQuery = false;
   protected ASTTripleAtom activeGraph = null;
   
   /**
    * Filters that the BGP refused in allocateFilters; genBGPSubquery applies them in a wrapper
    * around the BGP SQL.
    */
   List<Filter> rejectedBGPFilters;
   /**
    * Variables that the BGP refused to project; genBGPSubquery value-joins them and toSQL treats
    * them as projected by the BGP.
    */
   Set<String> rejectedBGPProjections;

   /**
    * bnxt numbers both the BGP and its WITH alias, so bnxt 3 gives the alias RBGP3; limit -1 means
    * no ROWNUM bound.
    */
   public SimpleSPARQLTreeNode(int type, SQLGenContext ctx, int bnxt)
   {
      this.ctx = ctx;
      this.type = type;
      this.myBGP = new SimpleBGP(bnxt, ctx);
      this.myFilters = new ArrayList<Filter>();
      this.projectVars = new HashSet<String>();
      
      this.pushingMyBGP = false;
      this.myBgpWithAlias = "RBGP"+bnxt;
      
      this.pushingParentBGP = false;
      this.parentBGPAlias = "";
      this.parentBGP = null;
      
      this.parent = null;
      this.children = new ArrayList<SPARQLTreeNode>();
      
      this.localBGPFilters = new ArrayList<Filter>();
      this.localNonBGPFilters = new ArrayList<Filter>();

      this.childJoinFilters = new ArrayList<List<Filter>>();
      
      this.limit = -1;
      
      // The array order fixes which column each index means in the select builders;
      // buildNonVidSelect uses its own different order.
      this.varProjColumns = new String[8];
      this.varProjColumns[0] = vid_alias;
      this.varProjColumns[1] = "";
      this.varProjColumns[2] = vtype_alias;
      this.varProjColumns[3] = prefix_alias;
      this.varProjColumns[4] = suffix_alias;
      this.varProjColumns[5] = litType_alias;
      this.varProjColumns[6] = langType_alias;
      this.varProjColumns[7] = longLit_alias;
 
      this.graphQuery = false;
      this.activeGraph = null;
      
      this.rejectedBGPProjections = new HashSet<String>();
      this.rejectedBGPFilters = new ArrayList<Filter>();

   }
   
   public void setType(int type)
   {
      this.type = type;
   }
   
   public void setParent(SPARQLTreeNode parent)
   {
      this.parent = parent;
   }
   
   public void addChild(SPARQLTreeNode child)
   {
      this.children.add(child);
   }
   
   public void addTriplesBlock(SPARQLTriplesBlock tb)
   {
      this.myBGP.addTriplesBlock(tb);
   }

   public void addFilter(Filter f)
   {
      this.myFilters.add(f);
   }
   
   public void addUserHint(String hint)
   {
      this.myBGP.addUserHint(hint);
   }
   
   /**
    * Uses the BGP's hint when the node has triples, otherwise the first child's hint, and an empty
    * string when there is neither.
    */
   public String getJoinHint(String l_alias, String r_alias)
   {
      String result = "";
      
      if(myBGP.getNumTriples() > 0)
         result = myBGP.getJoinHint(l_alias, r_alias);
      else if(this.getNumChildren() > 0)
         result = this.getChild(0).getJoinHint(l_alias, r_alias);

      return result;
   }
   
   /**
    * A node with triples merges the incoming BGP into its own; an empty node keeps the BGP and its
    * alias so setPushedBGP can forward them to its children.
    */
   public void pushBGP(SPARQLBGP bgp, String bgp_alias)
   {
      if(myBGP.getNumTriples() > 0)
         myBGP.pushBGP(bgp, bgp_alias);
      else 
      {
         this.pushingParentBGP = true;
         this.parentBGPAlias = bgp_alias;
         this.parentBGP = bgp;
      }
   }
   
   /**
    * With triples the BGP decides; an empty node needs the push when any child does, and returns
    * false when it has no children.
    */
   public boolean needsParentBGPPushDown()
   {
      boolean result = false;
      
      if(myBGP.getNumTriples() > 0)
         result = myBGP.needsParentBGPPushDown();
      else 
      {
         for(int i=0; i< this.getNumChildren(); i++)
         {
            SPARQLTreeNode n = this.getChild(i);
            if(n.needsParentBGPPushDown())
               return true;
         }
      }
      
      return result;

   }

   /**
    * Keeps the node flag and the BGP flag in step.
    */
   public void setIsGraphQuery(boolean isGraph)
   {
      this.graphQuery = isGraph;
      myBGP.setIsGraphQuery(isGraph);
   }
   
   public boolean isGraphQuery()
   {
      return this.graphQuery;
   }
   
   public void setActiveGraph(ASTTripleAtom atom)
   {
      this.activeGraph = atom;
      myBGP.setActiveGraph(atom);
   }

   public void addJoinVarsForHint(Set<String> varsForJoin)
   {
      myBGP.addJoinVarsForHint(varsForJoin);
   }
   
   public void addProjectVars(Set<String> pvars)
   {
      this.projectVars.addAll(pvars);
   }
   
   public void addProjectVar(String pvar)  {
      projectVars.add(pvar);
   }
   
   /**
    * A node is never treated as empty under a union parent, when either context bit is set, or
    * inside a graph query; otherwise it is empty only with no children, no triples and no filters.
    */
   public boolean isEmpty() {
     if (getParent() instanceof UnionSPARQLTreeNode 
         || (ctx.contextFlags & 3) > 0 
         || isGraphQuery())
       return false;
     if (getNumChildren() == 0 && (myBGP == null || myBGP.getNumTriples() == 0) && myFilters.isEmpty()) {
       return true;
     }
     return false; 
   }
   
   /**
    * True when this node or any descendant has a BGP with no triples, unless a context bit is set;
    * toSQL uses it to pick the null-tolerant context join in buildOn.
    */
   public boolean containsEmptyBGP() {
     if  ((ctx.contextFlags & 3) > 0 )
       return false;
     if (myBGP == null || myBGP.getNumTriples() == 0) {
       return true;
     }
     for (int i=0; i<getNumChildren(); i++) {
       if (getChild(i).containsEmptyBGP())
         return true;
     }
     return false; 
   }
   
   /**
    * Only type 0 children contribute, because an optional child may leave its variables null in
    * joined rows.
    */
   public Set<String> getDefiniteBoundVars() {
     Set<String> result = new HashSet<String>();
     
     result.addAll(myBGP.getDefiniteBoundVars());
         
      for(int i=0; i< this.getNumChildren(); i++)
      {
          SPARQLTreeNode n = this.getChild(i);
          if(n.getType() == 0) // inner join child
          {
              result.addAll(n.getDefiniteBoundVars());
          }
      }
  
       return result;     
   }
   
   /**
    * Same rule as getDefiniteBoundVars, but includes variables pushed into each BGP.
    */
   public Set<String> getDefiniteBoundAndPushedVars() {
     Set<String> result = new HashSet<String>();
     
     result.addAll(myBGP.getDefiniteBoundAndPushedVars());
         
      for(int i=0; i< this.getNumChildren(); i++)
      {
          SPARQLTreeNode n = this.getChild(i);
          if(n.getType() == 0) {
              result.addAll(n.getDefiniteBoundAndPushedVars());
          }
      }
          
       return result;     
   }
   
   public int getType()
   {
      return this.type;
   }
   
   public SPARQLTreeNode getParent()
   {
      return this.parent;
   }
   
   public SPARQLTreeNode getChild(int i)
   {      
      return children.get(i);
   }
   
   /**
    * childJoinFilters is not changed here; it is rebuilt from the current children on the next
    * allocateFilters call.
    */
   public SPARQLTreeNode removeChild(int i) {
     SPARQLTreeNode child = children.remove(i);
     return child;
   }
   
   public int getNumChildren()
   {
      return children.size();
   }
   
   /**
    * A filter is local when the subtree's variables, the BGP plus all descendants but not pushed
    * variables, cover it; a filter on ?x and ?y in a subtree binding only ?x is not local.
    */
   public List<Filter> getLocalFilters()
   {
      Set<String> vset = this.getCumulativeVars();
      Iterator<Filter> itr = this.myFilters.iterator();
      
      List<Filter> result = new ArrayList<Filter>();
      
      while (itr.hasNext())
      {
         Filter f = itr.next();
         if(vset.containsAll(f.getVars()))
            result.add(f);
      }
      
      return result;
   }
   
   /**
    * Complement of getLocalFilters; the parent's allocateFilters collects these so they are
    * checked in the ON clause of its join with this node.
    */
   public List<Filter> getNonLocalFilters()
   {
      Set<String> vset = this.getCumulativeVars();
      Iterator<Filter> itr = this.myFilters.iterator();
      List<Filter> result = new ArrayList<Filter>();
      
      while (itr.hasNext())
      {
         Filter f = itr.next();
         if(!vset.containsAll(f.getVars()))
            result.add(f);
      }
      
      return result;
   }
   
   /**
    * Returns the live list, not a copy.
    */
   public List<Filter> getAllFilters()
   {
      return this.myFilters;
   }
   
   public Set<String> getBGPVars()
   {
      return this.myBGP.getBGPVars();
   }
   
   public Set<String> getBGPAndPushedVars()
   {
      return this.myBGP.getBGPAndPushedVars();
   }
   
   /**
    * Recursive union of the children's cumulative variables and this BGP's variables; pushed
    * variables are excluded.
    */
   public Set<String> getCumulativeVars()
   {
      Set<String> vset = new HashSet<String>();
      Iterator<SPARQLTreeNode> itr = this.children.iterator();
      while (itr.hasNext())
      {
         SPARQLTreeNode child = itr.next();
         vset.addAll(child.getCumulativeVars());
      }
      vset.addAll(myBGP.getBGPVars());
      
      return vset;
   }
   
   public Set<String> getCumulativeAndPushedVars()
   {
      Set<String> vset = new HashSet<String>();
      Iterator<SPARQLTreeNode> itr = this.children.iterator();
      while (itr.hasNext())
      {
         SPARQLTreeNode child = itr.next();
         vset.addAll(child.getCumulativeAndPushedVars());
      }
      vset.addAll(myBGP.getBGPAndPushedVars());
      
      return vset;
   }
   
   /**
    * Union of the join variables of every filter in this subtree, gathered recursively.
    */
   public Set<String> getCumulativeFilterVars()
   {
      Set<String> vset = new HashSet<String>();
      Iterator<Filter> fitr = this.myFilters.iterator();
      while (fitr.hasNext())
      {
         Filter f = fitr.next();
         vset.addAll(f.getfJoinVars());
      }
      Iterator<SPARQLTreeNode> itr = this.children.iterator();
      while (itr.hasNext())
      {
         SPARQLTreeNode child = itr.next();
         vset.addAll(child.getCumulativeFilterVars());
      }
      return vset;
   }
   
   /**
    * Union of the BGP's hint variables and those of all descendants.
    */
   public Set<String> getCumulativeHintVars()
   {
      Set<String> vset = new HashSet<String>();
      if(myBGP != null)
         vset.addAll(myBGP.getHintVars());
      Iterator<SPARQLTreeNode> itr = this.children.iterator();
      while (itr.hasNext())
      {
         SPARQLTreeNode child = itr.next();
         vset.addAll(child.getCumulativeHintVars());
      }
      return vset;
   }
   
   public Set<String> getProjectVars()
   {
      return this.projectVars;
   }
   
   /**
    * Delegates to the BGP, which adds to the select map, fills the from and where arrays, and
    * records a join expression per variable in ov_se2join.
    */
   public void genOuterSelectComponents(Set<String> ovars, 
         Set<String> ntypes_vars, 
         Map<String, List<String>> ov_sel_values,
         String[] from, String[] where, 
         Map<String, String> ov_se2join)
   {
      myBGP.genOuterSelectComponents(ovars,ntypes_vars,ov_sel_values, from, where,ov_se2join);
   }
   
   public String buildSubQForCLOB(String clob_alias)
   {
     return myBGP.buildSubQForCLOB(clob_alias);
   }
   
   /**
    * Each child receives this node's BGP and pushed variables plus the cumulative variables of all
    * earlier children, so child 2 also sees what children 0 and 1 bind; the recursion then passes
    * this on downward.
    */
   public void pushJoinVarsForHint()
   {
      Set<String> join_vars = new HashSet<String>();
      
      // Add all bound vars from BGP
      join_vars.addAll(this.getBGPAndPushedVars());
      join_vars.addAll(myBGP.getJoinVarsForHint());
      
      int num = this.getNumChildren();
            
      // push to each child, the provided additional var set, 
      // concatenated with this node's bound vars
      for(int i=0; i<num; i++)
      {
         SPARQLTreeNode child = this.getChild(i);  
         child.addJoinVarsForHint(join_vars);
         child.pushJoinVarsForHint();
         // Added only after the child has recursed, so a child never receives its own variables.
         join_vars.addAll(child.getCumulativeAndPushedVars()); 
      }
   }
  
   public void setLimit(int limit)
   {
     this.limit = limit;
   }
   
   /**
    * The three setup calls must come first and in this order: allocateFilters fills the filter
    * lists that setProjections reads, and setPushedBGP sets pushingMyBGP before the BGP SQL is
    * chosen.
    */
   public String toSQL() throws RDFException
   {
      StringBuffer sql = new StringBuffer("");

      this.allocateFilters();
       
      this.setProjections();
      
      this.setPushedBGP();
      
      
      String select_part = "", from_part = "", where_part = "";
      
      String select_with_outer_alias = "";
      
      String outer_from_part = "", outer_where_part = "";
      
      String[] froms = null;
      String[] wheres = null;
      
      String child_sql = "", bgp_sql="", select_properties = "";
      Set<String> bgp_cum_vars = null;
      Set<String> bgp_def_bound_vars = null;
      Set<String> bgp_proj_vars = null;
      Set<String> bgp_vars = null;
      Set<String> child_cum_vars = null;
      Set<String> child_cum_and_pushed_vars = null;
      Set<String> child_def_bound_vars = null;
      
      Set<String> parent_super_set = null; // bgp_cum_vars u bgp_proj_vars
      Set<String> child_proj_vars = null;
      Set<String> child_cum_filter_vars = null;
      Set<String> varsToCommonSuperSetForFinalProjection = new HashSet<String>();
      Set<String> proj_vars_for_bgp_with = null;
      Set<String> valueVarsForFinalFilter = null;
      Map<String, String> filterAliasMap = null;
      
      int nchildren = this.getNumChildren();
      
      SPARQLTreeNode child = null;
      
      int join_type = 0;
      String join_hint = "";
      
      boolean contains_bgp_with_no_term = false;
      
      // this is a special case
      if(myBGP.refsNonExistingTerm())
      {
         child_cum_vars = this.getCumulativeAndPushedVars();
         proj_vars_for_bgp_with = this.getProjectVars(); 
                  
         String select = this.buildAllNullSelect(child_cum_vars, proj_vars_for_bgp_with);
         String from = "FROM MDSYS.RDF_NAMESPACE$";
         String where = "WHERE 1=0";
         
         sql.append(select).append("\n");
         sql.append(from).append("\n");
         sql.append(where);
      }
      else
      {
         //1. Initialize the initial common (sub) components
         if(pushingMyBGP)
            bgp_sql = myBgpWithAlias;
         else
            bgp_sql = this.genBGPSubquery();

         bgp_cum_vars = myBGP.getBGPAndPushedVars();
         bgp_def_bound_vars = myBGP.getDefiniteBoundAndPushedVars();
         // Copied so that adding rejected projections and children's projections does not change
         // the BGP's own set.
         bgp_proj_vars = new HashSet<String>(myBGP.getProjectVars());
         bgp_proj_vars.addAll(rejectedBGPProjections);
         bgp_vars = myBGP.getBGPVars();
         
         if(myBGP.getNumTriples() == 0)
            contains_bgp_with_no_term = true;
         
         // Projected BGP variables that are also definitely bound seed the set of columns the
         // outer select must carry in full.
         parent_super_set = this.getCommonVars(
               bgp_proj_vars, bgp_def_bound_vars );
         
         
         varsToCommonSuperSetForFinalProjection.addAll(parent_super_set);
         
         
         // Each step wraps the result so far as r1 and joins child i as r2, so two children give
         // ((BGP join c0) join c1).
         for(int i=0; i<nchildren; i++)
         {
            child = this.getChild(i);
            child_sql = child.toSQL();
           
            child_cum_and_pushed_vars = child.getCumulativeAndPushedVars();
            
            child_def_bound_vars = child.getDefiniteBoundAndPushedVars();
            
            child_cum_vars = child.getCumulativeVars();
            
            child_proj_vars = new HashSet<String>(child.getProjectVars());
            
            join_hint = child.getJoinHint(LHS_ALIAS, RHS_ALIAS);
            
            // The first child joined to an empty BGP gets no join hint, because the left side
            // holds no triple tables.
            if(i == 0 && myBGP.getNumTriples() == 0)
               join_hint = "";
            
            // Once set, the flag stays true for all later joins, so every later ON clause uses the
            // null-tolerant context match.
            if(child.containsEmptyBGP())
               contains_bgp_with_no_term = true;
           
            select_part = this.buildSelect(bgp_cum_vars, child_cum_and_pushed_vars, 
                  bgp_proj_vars, child_proj_vars, LHS_ALIAS, RHS_ALIAS, join_hint);
            
            
            from_part = this.buildFrom(bgp_sql, child_sql, child.getType());
                        
            // childJoinFilters was built in allocateFilters with one entry per child, so index i
            // matches this child.
            where_part = this.buildOn(bgp_cum_vars, child_cum_and_pushed_vars, bgp_def_bound_vars, 
                  child_def_bound_vars, bgp_vars, child_cum_vars,
                  this.childJoinFilters.get(i), contains_bgp_with_no_term);
            
            bgp_sql = select_part+"\n"+from_part+"\n"+where_part;

            // Merge the child's sets so that on the next pass the left side describes the whole
            // join built so far.
            bgp_cum_vars.addAll(child_cum_and_pushed_vars);
            bgp_vars.addAll(child_cum_vars);
            bgp_proj_vars.addAll(child_proj_vars);
            
            // Only inner-join children make variables definitely bound and add full columns to the
            // final projection.
            if (child.getType() == 0)
            {
               bgp_def_bound_vars.addAll(child_def_bound_vars);
               varsToCommonSuperSetForFinalProjection.addAll(this.getCommonVars(
                     child_proj_vars, child_def_bound_vars));
            }
            
         }

         // Variables needed by the outer filters or the output.
         Set<String> filter_cum_vars = getJoinVarsForFilters(localNonBGPFilters);
         filter_cum_vars.addAll(getProjectVars());
         
         // Drops any projected variable that the BGP or some child binds without projecting; the
         // remaining ones are added to the columns the final select carries.
         Set<String> bgp_proj_vars_dup = new HashSet<String>(bgp_proj_vars);
         for(int i=0; i<nchildren; i++)
         {
            child = getChild(i);
            bgp_proj_vars_dup.removeAll(getDistinctVars(child.getCumulativeVars(), child.getProjectVars())); 
         }
         bgp_proj_vars_dup.removeAll(getDistinctVars(myBGP.getBGPVars(), myBGP.getProjectVars()));
         varsToCommonSuperSetForFinalProjection.addAll(bgp_proj_vars_dup);
         
         // Filter or output variables whose value columns are not already carried must be
         // recovered by a value join in the outer query.
         Set<String> filterVarsAndRequiredProjVars = getDistinctVars(filter_cum_vars, 
               varsToCommonSuperSetForFinalProjection);
         Set<String> projAndRequiredProjVars = getDistinctVars(getProjectVars(), 
               varsToCommonSuperSetForFinalProjection);
         // When nothing needs an outer layer (no non-BGP filters, no limit, no WITH clause, no
         // missing value columns) the folded join is the whole SQL.
         if(localNonBGPFilters.isEmpty() && limit<0 && !pushingMyBGP 
               && filterVarsAndRequiredProjVars.isEmpty())
            sql.append(bgp_sql);
         else
         {
            // An empty right side makes buildSelect emit only R columns.
            Set<String> emptyNode = new HashSet<String>();

            String bgp_wq = ""; 
            if(pushingMyBGP)
               bgp_wq = buildBGPWith();
            // Single-element arrays act as output parameters that buildFinalValueJoin fills with
            // the select, from, where and hint pieces.
            String[] tmp = new String[1];
            tmp[0] = "";
            String[] froms_ = new String[1];
            froms_[0] = "";
            String[] wheres_ = new String[1];
            wheres_[0] = "";
            String[] tmp_ = new String[1];
            tmp_[0] = "";
            Map<String, String> tmpMap = new HashMap<String, String>();
            buildFinalValueJoin(
                  filterVarsAndRequiredProjVars, 
                  projAndRequiredProjVars,
                  tmp, /* append select to */
                  froms_ /* append from to */,
                  wheres_ /* append where to */,
                  tmp_,
                  tmpMap);

            
            String outer_sel = this.buildSelect(bgp_cum_vars, 
                  emptyNode, varsToCommonSuperSetForFinalProjection, emptyNode, MAIN_ALIAS, "", tmp_[0]);
            
            String outer_from = "FROM ("+ bgp_sql +") "+MAIN_ALIAS;
            
            // Value-join expressions in tmpMap replace the default R.var references when filters
            // are rendered.
            String outer_where = this.buildFinalWhere(tmpMap, this.localNonBGPFilters);
            
            String tmp_select = outer_sel+tmp[0];
            String tmp_from = outer_from+froms_[0];
            String tmp_where = outer_where+wheres_[0];
            
            sql.append(bgp_wq); 
            sql.append(tmp_select);
            sql.append("\n");
            sql.append(tmp_from);
            sql.append("\n");
            sql.append(tmp_where);
            // buildFinalWhere always returns at least (1=1), so the ROWNUM bound can follow with
            // AND; a limit of 10 appends AND ROWNUM <= 10.
            if(limit>=0)
               sql.append(" AND ROWNUM <= "+limit);
         }
    
      }
      
      
      return sql.toString(); 
   }
   
   /**
    * Returns the BGP's own SQL unless some filters or projections were rejected; then it wraps
    * that SQL as R, value-joins the needed variables, selects the rejected projections in full,
    * and applies the rejected filters.
    */
   protected String genBGPSubquery() throws RDFException
   {
      String result = myBGP.toSQL();
      String select, from, where,  sel_suffix, from_suffix, where_suffix, vj_hint;
      String tmp_sel, tmp_from, tmp_where;
      if (!rejectedBGPFilters.isEmpty() || !rejectedBGPProjections.isEmpty()) {
        Set<String> vjTabs = new HashSet<String>();
        vjTabs.addAll(rejectedBGPProjections);
        Iterator<Filter> fitr = rejectedBGPFilters.iterator();
        while(fitr.hasNext()) {
           Filter f = fitr.next();
           vjTabs.addAll(f.getfJoinVars());
        }
        // Variables the BGP already projects carry their value columns, so they need no value
        // join.
        vjTabs.removeAll(myBGP.getProjectVars());
         
        tmp_sel = ""; tmp_from = ""; tmp_where = ""; 
        sel_suffix = ""; from_suffix = ""; where_suffix = ""; 
        vj_hint = "";
        // Arrays let buildFinalValueJoin return its pieces; the local strings are read back from
        // them after the call.
        String[] sels = new String[] {tmp_sel};
        String[] froms = new String[] {tmp_from};
        String[] wheres = new String[] {tmp_where};
        String[] hints = new String[] {vj_hint};
        Map<String, String> tmpMap = new HashMap<String, String>();
        buildFinalValueJoin(vjTabs, rejectedBGPProjections, 
                          sels, /* append select to */
                          froms /* append from to */,
                          wheres /* append where to */, 
                          hints, 
                          tmpMap);
        tmp_sel = sels[0];
        tmp_from = froms[0];
        tmp_where = wheres[0];
        vj_hint = hints[0];
        select = buildSelect(myBGP.getBGPAndPushedVars(), new HashSet<String>(), myBGP.getProjectVars(), new HashSet<String>(), MAIN_ALIAS, "", vj_hint);
        from = "FROM ("+ result +") "+MAIN_ALIAS;
        where = buildFinalWhere(tmpMap, rejectedBGPFilters);
        sel_suffix = sel_suffix + tmp_sel;
        from_suffix = from_suffix + tmp_from;
        where_suffix = where_suffix + tmp_where;
        select = select + sel_suffix;
        from = from + from_suffix;
        where = where + where_suffix; 
        result = select + "\n"+from + "\n" + where;
      }
      return result;
   }

   
   /**
    * Intersection of the two sets, returned as a new set; the inputs are not changed.
    */
   protected Set<String> getCommonVars(Set<String> l_vars, Set<String> r_vars)
   {
      
      Set<String> result = new HashSet<String>();
      
      Iterator<String> itr = l_vars.iterator();
      while (itr.hasNext()) 
      {
         String lvar = itr.next();
         if(r_vars.contains(lvar))
            result.add(lvar);
      }
      
      return result;
   }
   
   /**
    * Variables in l_vars but not in r_vars, returned as a new set.
    */
   protected Set<String> getDistinctVars(Set<String> l_vars, Set<String> r_vars)
   {
      
      Set<String> result = new HashSet<String>();
      
      Iterator<String> itr = l_vars.iterator();
      while (itr.hasNext()) 
      {
         String lvar = itr.next();
         if(!r_vars.contains(lvar))
            result.add(lvar);
      }
      
      return result;
   }
   
    
   /**
    * The BGP fills the per-variable column expressions, the extra FROM and WHERE text and the
    * variable-to-join map; only variables in req_proj_vars get select columns, each prefixed with
    * a comma so the text can be appended to an existing select list.
    */
   protected void buildFinalValueJoin(
         Set<String> ntypes_vars, 
         Set<String> req_proj_vars,       
         String[] selects, /* append select to */         
         String[] froms /* append from to */,
         String[] wheres /* append where to */,
         String[] hints, 
         Map<String, String> ov_se2join)
   {
      Map<String, List<String>> tmp_ov_sel = new HashMap<String, List<String>>();
      genOuterSelectComponents(ntypes_vars, getDefiniteBoundVars(), tmp_ov_sel, froms, wheres, ov_se2join);
      
      StringBuffer select = new StringBuffer("");
      
      for(Map.Entry<String, List<String>> entry: tmp_ov_sel.entrySet()) {
        String key = entry.getKey();
        if(req_proj_vars.contains(key)) {
          select.append(",\n");
          
          List<String> vals = entry.getValue();
          select.append(this.buildNonVidSelect(key, vals));
        }
      }
   
      selects[0] = select.toString();
      // The hint names the value-join expressions recorded in ov_se2join against the R alias.
      hints[0] = this.myBGP.getValueJoinHint(ov_se2join.values(), MAIN_ALIAS);
   }
   
   /**
    * Expects at least eight expressions, ordered as non_vid_pvc: bare column, id, prefix, suffix,
    * type, CLOB, literal type, language; the id at index 1 is skipped, so seven columns result,
    * such as a0 AS x, a2 AS x$_PREFIX.
    */
   protected String buildNonVidSelect(String var, List<String> aliases)
   {
     StringBuffer result = new StringBuffer("");
     String[] non_vid_pvc = {"", vid_alias, prefix_alias,suffix_alias, vtype_alias, longLit_alias, litType_alias, langType_alias};
     for(int i=0; i<non_vid_pvc.length; i++) {
       if(i == 1) // avoid vid column, which is stored at idx 1.
         continue;
       if(i>0)
         result.append(", ");  
       result.append(aliases.get(i)+" AS "+var+non_vid_pvc[i]);
     }
   
     return result.toString();
   }
   
   /**
    * Uses genBGPSubquery, so any rejected filters and projections are part of the WITH definition
    * as well.
    */
   protected String buildBGPWith() throws RDFException
   {
      StringBuffer result = new StringBuffer("");
      result.append("WITH "+myBgpWithAlias+" AS (\n");
      result.append(genBGPSubquery());
      result.append("\n)\n");  
      return result.toString();
   }
   
   /**
    * Every cumulative variable maps to R.var, entries from the value-join map override that, and
    * each filter is rendered and joined with AND; with no filters the clause is (1=1).
    */
   protected String buildFinalWhere(Map<String, String> vj_se_for_nontvar_map, List<Filter> f_list) throws RDFException
   {
      StringBuffer where = new StringBuffer("");

      Set<String> proj_vars = getCumulativeVars();
      Set<String> emptySet = new HashSet<String>();
      Map<String, String> filterAliasMap = buildFilterAliasMap(proj_vars, emptySet, MAIN_ALIAS, "");
      
      filterAliasMap.putAll(vj_se_for_nontvar_map);
      
      Iterator<Filter> itr = f_list.iterator();
      while(itr.hasNext())
      {
         Filter f = itr.next();
         GenerateQuery.appendToList(where, 
               "("+f.toSQL(filterAliasMap, ctx.funcTypeMap, ctx.funcHandMap)+")", " AND\n","");
      }
      if(where.length() == 0) 
         where.append("(1=1)");
      
      String result = "WHERE "+where.toString();

      return result;
   }
   
   /**
    * Resets the three lists and then sorts this node's local filters: one whose variables all
    * appear in this BGP goes to localBGPFilters and is offered to the BGP, the rest go to
    * localNonBGPFilters. This node's own non-local filters are left for the parent to collect.
    */
   protected void allocateFilters()
   {
      this.localBGPFilters = new ArrayList<Filter>();
      this.localNonBGPFilters = new ArrayList<Filter>();
      this.childJoinFilters = new ArrayList<List<Filter>>();

      // segregrate filters based on join variables
      // bgp_filter_join_vars can be pushed into the BGP if it
      // forms a subset of the cumulative_bgp_vars
      // else they need to be evaluated locally
      Set<String> cumulative_bgp_vars = this.getBGPVars();
      
      List<Filter> local_filters = this.getLocalFilters();
      
      Iterator<Filter> itr = local_filters.iterator();
      
      Filter f = null;
      
      while (itr.hasNext())
      {
         f = itr.next();
         if(cumulative_bgp_vars.containsAll(f.getVars()))
         {
            this.localBGPFilters.add(f);
         }
         else
            this.localNonBGPFilters.add(f);
      }
      
      int numStatic = 0;
      Iterator<Filter> itr2 = localBGPFilters.iterator();
      while (itr2.hasNext()) 
      {
         f = itr2.next();  
          
         if(!myBGP.addFilter(f)) 
            rejectedBGPFilters.add(f);
         
      }
      
      
      // get any non local filters of the descendants
      int nchildren = this.getNumChildren();
      // Collect each child's non-local filters so that buildOn can check them when that child is
      // joined.
      for(int i=0; i< nchildren; i++)
      {
         SPARQLTreeNode child = this.getChild(i);
         List<Filter> non_local_filters = new ArrayList<Filter>();
         non_local_filters.addAll(child.getNonLocalFilters());
         this.childJoinFilters.add(non_local_filters);
      }

   }
   
   /**
    * Decides which variables the BGP and each child must project so that this node can join,
    * filter and output them. Variables used in child filters or non-local filters are requested
    * from the child that binds them; a non-local variable that a child does not bind is taken from
    * an earlier source. Projections the BGP refuses are recorded in rejectedBGPProjections.
    */
   protected void setProjections()
   {
      SPARQLTreeNode child = null;
      int nchildren = this.getNumChildren();
      
      Set<String> ptmp = null;
      // cvars collects projected variables bound by the BGP or by some child outside that child's
      // filter variables; child_cvars keeps the projected variables that are not in cvars.
      Set<String> child_cvars = new HashSet<String>(this.getProjectVars());
      Set<String> cvars = new HashSet<String>();
      Iterator<String> itr = child_cvars.iterator();
      
      while (itr.hasNext()) 
      {
         String v = itr.next();  
         
         if(this.myBGP.getBGPVars().contains(v))
            if(!this.localBGPFilters.contains(v))
                  cvars.add(v);
         
         for(int i=0; i<this.getNumChildren(); i++)
         {
            child = this.getChild(i);
            if (child.getCumulativeVars().contains(v)) {
              if(!child.getCumulativeFilterVars().contains(v))
                 cvars.add(v);   
            }
         }
      }
      
      child_cvars.removeAll(cvars);
      
      Set<String> child_join_vars = new HashSet<String>();
      Set<String> joinable_projable_vars = null;
      int child_type = 0;
      // Slot i holds the join variables known before child i is handled: slot 0 the initial set,
      // slot i+1 the set after child i.
      List<Set<String>> optionalSiblingHintVarSet = new ArrayList<Set<String>>(nchildren+1);
      for(int i=0; i<(nchildren+1); i++)
        optionalSiblingHintVarSet.add(new HashSet<String>());
      
      // Projected variables that the BGP-pushed filters also join on are requested from the BGP.
      Set<String> parent_joinable_projable_vars = 
            this.getCommonVars(getProjectVars(), getJoinVarsForFilters(this.localBGPFilters));
      child_join_vars.addAll(parent_joinable_projable_vars);
      
      Set<String> optionalJoinVarAndPrecHintVars = optionalSiblingHintVarSet.get(0);
      optionalJoinVarAndPrecHintVars.addAll(child_join_vars); 
      
      rejectedBGPProjections.addAll(myBGP.addProjectVars(parent_joinable_projable_vars));
      for(int i=0; i<nchildren; i++)
      {
         child = this.getChild(i);
         child_type = child.getType();
         
         joinable_projable_vars = 
            this.getCommonVars(getProjectVars(), child.getCumulativeFilterVars());
         joinable_projable_vars = 
               this.getCommonVars(joinable_projable_vars, child.getCumulativeVars());
         
         // An inner child must project variables it definitely binds that are also used in its
         // filters, and they become join variables for later siblings.
         if(child_type == 0) {
             Set<String> intersection = this.getCommonVars(joinable_projable_vars, 
                 child.getDefiniteBoundVars());
              child_join_vars.addAll(intersection);
              child.addProjectVars(intersection);
         }

         Set<String> child_pvars = this.getCommonVars(joinable_projable_vars, child_cvars);
         
         child.addProjectVars(child_pvars); 
          
         // A child also projects the variables of its non-local filters that it binds itself, so
         // the parent's ON clause can reference them.
         Set<String> join_vars = this.getJoinVarsForFilters(child.getNonLocalFilters());
         join_vars = this.getCommonVars(join_vars, child.getCumulativeVars());
         if(child_type == 0) {
            child_join_vars.addAll(this.getCommonVars(child.getDefiniteBoundVars(), join_vars));
         }
         child.addProjectVars(join_vars);  
      
         optionalSiblingHintVarSet.get(i+1).addAll(child_join_vars);
      }
      
      // For each non-local filter variable that a child does not bind, a source is found: the
      // nearest earlier inner child that definitely binds it, else this BGP, else every earlier
      // child that binds it. vdup stops a variable from being placed twice; for example, if child
      // 2 filters on ?z and inner child 0 definitely binds ?z, child 0 projects ?z.
      Set<String> vdup = new HashSet<String>();
      for(int i=0; i<nchildren; i++)
      {
         child = this.getChild(i);
         Set<String> vars = this.getJoinVarsForFilters(child.getNonLocalFilters());
         vars = this.getDistinctVars(vars, child.getCumulativeVars());
         vars.removeAll(optionalSiblingHintVarSet.get(i));
         vars.removeAll(vdup);
         
         for (String v : vars) {  
             boolean found = false;
             for(int j=i-1; j>=0 && !found; j--)
             {
                child = this.getChild(j);
                
                if (child.getType() == 0) {
                  if (child.getDefiniteBoundVars().contains(v)) {
                    child.addProjectVar(v);
                    vdup.add(v);
                    found = true;
                  }
                }
             }
             
             if(!found && this.myBGP.getBGPVars().contains(v))
             {
               if(!myBGP.addProjectVar(v)) {
                 rejectedBGPProjections.add(v);
               }
               vdup.add(v);
               found = true;
             }
             
             if(!found) {
               for(int j=i-1; j>=0; j--) {
                 child = this.getChild(j);
                  if(child.getCumulativeVars().contains(v))
                    child.addProjectVar(v);
               }
             }
         }
      }
  
   }
   
   /**
    * Union of getfJoinVars over the given filters.
    */
   protected Set<String> getJoinVarsForFilters(List<Filter> filter_list)
   {
      Set<String> jv_set = new HashSet<String>();
      Iterator<Filter> itr     = filter_list.iterator();
      
      while (itr.hasNext()) 
      {
         Filter f = itr.next();
         jv_set.addAll(f.getfJoinVars());
      }

      return jv_set;
   }
   
   /**
    * A child that needs a pushed BGP receives a shallow clone of the parent's BGP when this node
    * forwards one, otherwise of this node's BGP when it has triples; in that case pushingMyBGP
    * makes toSQL emit the WITH clause. If neither holds, the child receives nothing.
    */
   protected void setPushedBGP()
   {
      SPARQLTreeNode child;
      
      for(int i=0; i<this.getNumChildren(); i++)
      {
         child = this.getChild(i);
         if(child.needsParentBGPPushDown())
         {
            if(pushingParentBGP)
            {
               child.pushBGP(parentBGP.shallowClone(), this.parentBGPAlias);               
            }
            else if(myBGP.getNumTriples() > 0)
            {
               pushingMyBGP = true;
               child.pushBGP(myBGP.shallowClone(), this.myBgpWithAlias);
            }
         }
      }
      
   }
   
   /**
    * Inner variables map to i.var and outer-only variables to o.var, so inner wins on overlap:
    * outer {x,y} with inner {y}, o r1 and i r2 gives x to r1.x and y to r2.y.
    */
   protected Map<String, String> buildFilterAliasMap(Set<String> outer, 
         Set<String> inner,String o,String i)
   {
       
      Map<String, String> result = new HashMap<String, String>();
      
      for(String v : inner ) {
         result.put(v, (i+"."+v));
      }

      outer = getDistinctVars(outer, inner);
      
      for(String v : outer ) {
         result.put(v, (o+"."+v));
      }
      
      return result;
   }
   
   /**
    * An unprojected variable gets only its id column, such as r1.x$RDFVID AS x$RDFVID; a projected
    * one gets all eight columns.
    */
   protected String buildSelectForVar(String alias, String var, Set<String> project_set) {
      
      StringBuffer result = new StringBuffer("");
      int uci = 0;
      int idx = 1;

      if (project_set.contains(var)) {
        idx = 8;
      }
      for(int i=0; i<idx; i++) 
      {
          GenerateQuery.appendToList(result, ( alias  + "."+var+this.varProjColumns[i]+" AS "+
              var+this.varProjColumns[i]), ", ","");   
        
      }
      
      return result.toString();
                        
   }
   
   
   /**
    * check bit 1 means the left side projects the variable and bit 2 the right side. With neither,
    * only the id column is emitted, as a COALESCE; with both, all eight columns are COALESCEd.
    * With one side, the id is COALESCEd and the other seven columns come from that side, so check
    * 2 reads them from r_alias.
    */
   protected String buildCoalesceForVar(String l_alias, 
         String r_alias,
         String var,
         Set<String> l_pvars,
         Set<String> r_pvars)
   {
      
      StringBuffer result = new StringBuffer("");
      
      int uci = 0;
      int idx = 0;
      int check = 0;
      
      if(l_pvars.contains(var))
         check += 1;
      if(r_pvars.contains(var))
         check += 2;

      if((check & 3) > 0) 
         idx = 8;
      else 
         idx = 1;
      
      for(int i=0; i<idx; i++) 
      {
         // non-id columns projected by only one side are taken from that side
         if(i != uci && (check & 3) <= 2) 
         {
            if((check & 1) > 0)
            {
               GenerateQuery.appendToList(result, l_alias  + "."+var+this.varProjColumns[i]+" AS "+
               var+this.varProjColumns[i], ", ","");   
            }
             else 
             {
               GenerateQuery.appendToList(result, r_alias  + "."+var+this.varProjColumns[i]+" AS "+
               var+this.varProjColumns[i], ", ","");
             }
         }
         else
         {

             GenerateQuery.appendToList(result, "COALESCE ("+ 
                   l_alias +"."+var+this.varProjColumns[i]+", "+
                   r_alias +"."+var+this.varProjColumns[i]+") "+
                   "AS "+var+this.varProjColumns[i] , ", ","");
         }
      }
         
      
      return result.toString();
                        
   }

   
    /**
     * Variables only on the left are read from l_alias, shared ones are COALESCEd, and right-only
     * ones are read from r_alias. With a context bit set, T0_CTXT2 is taken from the left when
     * r_alias is empty, as in the outer select, and otherwise from nvl of both sides.
     */
    protected String buildSelect(Set<String> l_cum_and_pushed_vars,
                                 Set<String> r_cum_and_pushed_vars,
                                 Set<String> l_pvars,
                                 Set<String> r_pvars,
                                 String l_alias,
                                 String r_alias,
                                 String hint)
    {        
        StringBuffer result = new StringBuffer("");
        
        String var = "";
        String select = "";
       
        Set<String> l_diff = getDistinctVars(l_cum_and_pushed_vars, r_cum_and_pushed_vars);
        Set<String> common = getCommonVars(l_cum_and_pushed_vars, r_cum_and_pushed_vars);
        Set<String> r_diff = getDistinctVars(r_cum_and_pushed_vars, l_cum_and_pushed_vars);
        
        Iterator<String> itr = l_diff.iterator();
        
        while (itr.hasNext()) {
            var = itr.next();
            select = this.buildSelectForVar(l_alias, var, l_pvars);
            GenerateQuery.appendToList(result, select, ",\n","");
        }
        
        itr = common.iterator();
        
        while (itr.hasNext()) {
            var = itr.next();
            select = this.buildCoalesceForVar(l_alias, r_alias,var, l_pvars, r_pvars);
            GenerateQuery.appendToList(result, select, ",\n","");
        }
        
        itr = r_diff.iterator();
        
        while (itr.hasNext()) {
            var = itr.next();
            select = this.buildSelectForVar(r_alias, var, r_pvars);
            GenerateQuery.appendToList(result, select, ",\n","");
        }
        
        if ((ctx.contextFlags & 3) > 0) {
          if (r_alias.equals("")) {
             GenerateQuery.appendToList(result, " "+l_alias+".T0_CTXT2 as T0_CTXT2 ", ",\n ", "");
          } else {
              GenerateQuery.appendToList(result, " nvl("+l_alias+".T0_CTXT2, "+r_alias+".T0_CTXT2) as T0_CTXT2 ", ",\n ", "");
          }
        }

        // The placeholder column keeps the SELECT valid when no variables or context column are
        // selected.
        if(result.length() == 0) {
          result.append("1\n");
        }
        
        result.insert(0, ("SELECT "+ hint +" "));
        
        return result.toString(); 
       
    }
    
     /**
      * Produces the same column names as buildSelect but all NULL and without a hint, for the
      * no-match case in toSQL.
      */
     private String buildAllNullSelect(Set<String> l_cum_and_pushed_vars,
                                 Set<String> l_pvars)
    {        
        StringBuffer result = new StringBuffer("");
        
        String var = "";
        String select = "";
               
        Iterator<String> itr = l_cum_and_pushed_vars.iterator();
        
        while (itr.hasNext()) {
            var = itr.next();
            select = this.buildAllNullSelectForVar( var, l_pvars);
            GenerateQuery.appendToList(result, select, ",\n","");
        }
        
        if ((ctx.contextFlags & 3) > 0) {
          GenerateQuery.appendToList(result, "NULL as T0_CTXT2 ", ",\n ", "");
        }

        if(result.length() == 0) {
          result.append("1\n");
        }
        
        result.insert(0, ("SELECT "));
        
        return result.toString(); 
       
    }
    
    private String buildAllNullSelectForVar(String var, Set<String> project_set) {
      StringBuffer result = new StringBuffer("");
      
      int this_idx = 0;
      int end = 1;
      if(project_set.contains(var))
         end = 8;
         
      for(int i=this_idx; i<end; i++) {
         GenerateQuery.appendToList(result, ( "NULL"  + " AS " + var+this.varProjColumns[i]), ", ","");   
      }
      
      return result.toString();
                        
   }


    /**
     * Only join type 1 becomes an outer join; the left input is always aliased r1 and the right
     * r2.
     */
    protected String buildFrom(String l_sql, String r_sql, int join_type)
    {
      String jOp = "INNER JOIN";
      if(join_type == 1) { // left (optional) join
         jOp = "LEFT OUTER JOIN";
      }
      
      String result = "FROM (" + l_sql + ") " + LHS_ALIAS+"\n" +
                jOp + "\n" + "(" + r_sql + ") " + RHS_ALIAS;

       return result;
    }
    
    /**
     * Each shared variable is matched on its id column, with a clause that tolerates NULL on a
     * side where the variable is not definitely bound; context columns and child filters are
     * added, and all parts are joined with AND inside ON (...).
     */
    protected String buildOn(Set<String> l_cum_and_pushed_vars,
                             Set<String> r_cum_and_pushed_vars,
                             Set<String> l_def_bound_vars,
                             Set<String> r_def_bound_vars,
                             Set<String> l_all_vars,
                             Set<String> r_all_vars,                             
                             List<Filter> rhs_filter_list, boolean contains_bgp_with_no_term) throws RDFException
    {
        StringBuffer where = new StringBuffer("");
        String join_part = "";
        
        Set<String> bgp_join_vars = this.getCommonVars(l_cum_and_pushed_vars, r_cum_and_pushed_vars);
        
        Iterator<String> itr = bgp_join_vars.iterator();
        
        while(itr.hasNext())
        {
           join_part = "";
           String var = itr.next();      
           
           // Bit 1 of optJoinFlags selects the OR IS NULL form, such as (r1.x$RDFVID = r2.x$RDFVID
           // OR r2.x$RDFVID IS NULL).
           if((this.ctx.optJoinFlags & 1) > 0 ) {                          
             join_part = ("("+(LHS_ALIAS+"."+var+vid_alias)+" = "+RHS_ALIAS+"."+var+vid_alias);   
             if(!l_def_bound_vars.contains(var))
               join_part +=  " OR "+LHS_ALIAS+"."+var+vid_alias+" IS NULL";
             if(!r_def_bound_vars.contains(var))
               join_part +=  " OR "+RHS_ALIAS+"."+var+vid_alias+" IS NULL";
             join_part += ")";
           }
           else {               
             // A side that may be NULL falls back to the other side's id and then to 0, so when
             // both are NULL the clause reduces to 0 = 0 and the rows still join.
             String lvar = LHS_ALIAS+"."+var+vid_alias;
             if(!l_def_bound_vars.contains(var))
                 lvar = "COALESCE("+lvar+","+RHS_ALIAS+"."+var+vid_alias+",0)";
                       
             String rvar = RHS_ALIAS+"."+var+vid_alias;
             if(!r_def_bound_vars.contains(var))
                   rvar = "COALESCE("+rvar+","+LHS_ALIAS+"."+var+vid_alias+",0)";
             
             join_part = "("+lvar+" = "+rvar+")";
           }
           GenerateQuery.appendToList(where,join_part, " AND\n","");
        }
        
        // Context bit 2, or a context bit together with a triple-less BGP, needs a NULL-tolerant
        // context match using a sentinel value; bit 1 alone uses plain equality.
        if((contains_bgp_with_no_term && (ctx.contextFlags & 3) > 0) ||
           ((ctx.contextFlags & 2) > 0) ) {
          join_part = "(coalesce(" + LHS_ALIAS + ".T0_CTXT2" +"," +  
            RHS_ALIAS+".T0_CTXT2" +  ",'RDFCTX$NULLCTX') = coalesce(" +
            RHS_ALIAS+".T0_CTXT2,"  + LHS_ALIAS + ".T0_CTXT2" +  ",'RDFCTX$NULLCTX'))";
          GenerateQuery.appendToList(where, join_part, " AND\n","");           
        }
        else if ((ctx.contextFlags & 1) > 0) { 
          join_part = "("+LHS_ALIAS + ".T0_CTXT2 = " + RHS_ALIAS+".T0_CTXT2)";
          GenerateQuery.appendToList(where, join_part, " AND\n","");           
        }

        // Add filters
        Map<String, String> filterAliasMap = this.buildFilterAliasMap(l_all_vars, r_all_vars, LHS_ALIAS, RHS_ALIAS);
        
        Iterator<Filter> itr2 = rhs_filter_list.iterator();
        while(itr2.hasNext())
        {
           Filter f = itr2.next();  
           GenerateQuery.appendToList(where, 
                 "("+f.toSQL(filterAliasMap, this.ctx.funcTypeMap, this.ctx.funcHandMap)+")", " AND\n","");
        }
        
        if(where.length() == 0)
            where.append("(1=1)");
        
        String result =  "ON (" + where.toString() + ")";      
        return result;
    }
    
    protected String buildFinalValueJoinHint(Collection<String> join_vids) 
    {
      StringBuffer result = new StringBuffer("");

      if(!this.ctx.disableNoMerge)
         result.append(GenerateQuery.defaultQHint);

      // bit 1: hash join, bit 2: nested-loop join
      if (!join_vids.isEmpty() && (this.ctx.finalValJoinFlag & (1 | 2)) > 0) {
        
        String join_alg = "";
        if((this.ctx.finalValJoinFlag & 1) > 0) {
           join_alg = " USE_HASH";
        }
        else {
           join_alg = " USE_NL";
        }

      
        result.append(" " + join_alg + "(");                              
      
        Iterator<String> itr = join_vids.iterator();
        while(itr.hasNext()) {
          String id = itr.next();
          result.append(id).append(" ");
        }
        
        result.append(")");
      }
      if(result.length() > 0) {
          result.insert(0,"/*+ ");
          result.append(" */");
      }
      return result.toString();
      
    }
    
    /**
     * Each nesting level indents children by two more spaces; a graph query reads
     * activeGraph.name, so activeGraph must be set before this is called.
     */
    public String toString(String indent)
    {
       
       String result = "" + indent + this.getClass().getName() + ": Type [" + this.type +"]\n"; 
       if (this.isGraphQuery()) 
          result += indent + "GRAPH: [" + activeGraph.name + "]\n";
       
       // print BGP
       result += indent +"BGP: \n";
       result += myBGP.toString(indent) +"\n";
       
       // print filters
       Iterator<Filter> itr = this.myFilters.iterator();
       while (itr.hasNext()) {
           result += itr.next().toString(indent) +"\n";          
       }
       
       // print children
       for(int i=0; i<children.size(); i++)
       {
          result += children.get(i).toString(indent+"  ") + "\n";
        }
       
       return result;
    }
    
 }
