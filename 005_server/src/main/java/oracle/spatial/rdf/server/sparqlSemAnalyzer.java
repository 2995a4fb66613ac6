/*
 * Adds VPD policy constraints to a parsed SPARQL query tree, and turns constraint definitions into
 * string instruction lists. The constructor finds the one policy and session context for the
 * queried models. applyVPDPolicy then runs collect to index atoms, predicates and group graph
 * patterns. It loads domain, range and constraint rows for that policy and gives each constraint
 * to the matching identifiers or predicates. Finally it splices the constraint nodes they return
 * onto the tail of each group's first triples block. The tables are filled by collect and never
 * cleared, so one instance serves one query tree.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class sparqlSemAnalyzer
{
    public final static boolean TRACE = false;
    /**
     * Row id of the VPD policy, from column 1 of pq_stmt. It is null when no queried model has a
     * policy or the session has full access, and then applyVPDPolicy returns at once.
     */
    String policyRid = null;
    /**
     * Namespace of the session context that holds constraint-group flags; while it is null,
     * collectMetadata fetches constraints with no group filter.
     */
    String contextName = null;
    int defEnb = 1;                       /* set to 1 if the context is not set or it does not contain 
                                             any group flags; otherwise, set to 0; used as the default
                                             value for constraint groups not set in the context */
    URIset uriSet = null;
    LiteralSet litSet = null;
    /**
     * Each distinct atom of the query's triple patterns, keyed by variable name, resolved URI id,
     * function name or literal key; flags from every occurrence are added to one shared entry.
     */
    Hashtable<String, sparqlIdent> qryIdents;
    /**
     * One entry per predicate-position identifier, keyed the same way as qryIdents, so each key
     * here is also present in qryIdents.
     */
    Hashtable<String, sparqlPredicate> qryPreds;
    /**
     * Group graph pattern nodes in the preorder that collect meets them; a node's list index is
     * the group id passed to addSubjectObjects and getConstraintNode.
     */
    ArrayList<SimpleNode> groupGraphNodes;
    java.sql.Connection conn;


    /**
     * Bit values with two uses. In processVPDConstraint a triple instruction starts at 1 and gains
     * one SUB, PRD or OBJ bit per position holding a variable or function. In collect, 16, 32 and
     * 64 instead mark subject, predicate and object position, and 1, 2, 4 or 8 is added for
     * variable, URI, literal or function, so a variable in predicate position carries 33.
     */
    final static int INSTR_CODE_TRIPLEP = 1;
    final static int INSTR_CODE_OBJVAR  = 16;
    final static int INSTR_CODE_OBJFNC  = 32;
    final static int INSTR_CODE_PRDVAR  = 64;
    final static int INSTR_CODE_PRDFNC  = 128;
    final static int INSTR_CODE_SUBVAR  = 256;
    final static int INSTR_CODE_SUBFNC  = 512;

    /**
     * Returns one row per distinct policy rowid among the named models whose rdfvpd_models$ entry
     * has operation bit 1, with a null rowid for models that have none. The columns are: the
     * policy rowid; its context name; the count of non-RDFVPD$ context attributes equal to '1' (0
     * without a context); and the RDFVPD$FULLACCESS context value. Null rowids sort last, and
     * unknown model names add no rows.
     */
    static final String pq_stmt = 
        new String(" select vpd_polrid, context_name, " +
                   "decode(context_name, null, 0, " +
                   "(select count(*) from session_context " +
                   "where namespace = context_name and " +
                   " not(attribute like 'RDFVPD$%') and " +
                   "value = '1')) anygrp, " +
                   "decode(context_name, null, 0, " +
                   "sys_context(context_name, 'RDFVPD$FULLACCESS')) " +
                   "fullacc  " +
                   "from " +
                   "(select distinct vm.vpd_polrid " +          // get the policy rid
                   "from " +
                   "(select model_id " +                        
                   "from mdsys.rdf_model_internal$ rmi, " +
                   "table(cast(:1 as sys.ODCIVarchar2List)) ill " + 
                   "where rmi.model_name = ill.column_value) mls " +
                   "left outer join  " +
                   " mdsys.rdfvpd_models$ vm " + 
                   "on mls.model_id = vm.model_id and " +
                   "bitand(vm.operation,1) > 0) apl " +
                   " left outer join mdsys.rdfvpd_policies$ vp " +
                   "on vp.rowid = apl.vpd_polrid " +
                   "order by 1 nulls last ");      


    /**
     * When useVPD is false, only the tables and references are set up, and policyRid stays null so
     * that applyVPDPolicy does nothing.
     */
    public sparqlSemAnalyzer(String[] modelNames, boolean useVPD, Connection conn, 
                             URIset uriSet, LiteralSet litSet) throws RDFException
    {
        PreparedStatement pst = null;
        ResultSet rseq = null;
        String str = null;
        int pol_exists = 0;
        this.conn = conn;
        qryIdents = new Hashtable<String, sparqlIdent>();
        qryPreds = new Hashtable<String, sparqlPredicate>();
        groupGraphNodes = new ArrayList();
        this.uriSet = uriSet;
        this.litSet = litSet;

        // Validate that the model set uses at most one VPD policy and fetch the policy and its context
        if (useVPD)
        {
            try
            {
                pst = conn.prepareStatement(pq_stmt);
                // The model names go in as one collection bind, which the query unnests with
                // table(cast(...)).
                pst.setArray(1, this.makeSQLArray(modelNames, "SYS.ODCIVARCHAR2LIST"));
                rseq = pst.executeQuery();
                // No rows means none of the names matched a model, which is treated the same as
                // having no policy.
                if (!rseq.next()) 
                {
                    policyRid = null; 
                    contextName = null; 
                } 
                else 
                {
                    policyRid = rseq.getString(1); 
                    contextName = rseq.getString(2);
                    if (contextName != null) 
                    {
                        // A context with at least one group flag set to '1' makes groups missing
                        // from the context default to disabled (0). With no flags set, every group
                        // defaults to enabled (1).
                        if (rseq.getInt(3) > 0) defEnb = 0; 
                        else defEnb = 1;
                    } 
                    else defEnb = 1;
                    // Full access on the first row drops the policy. Otherwise any second row
                    // raises, including a null-rowid row, which comes from a model without a
                    // policy.
                    String faccess = rseq.getString(4);
                    if (faccess != null && faccess.equals("1")) 
                    {
                        policyRid = null; 
                        contextName = null; 
                        // With full access, the remaining rows may only have a null rowid or full
                        // access themselves; a policy row without full access still raises.
                        while (rseq.next()) 
                        {
                            faccess = rseq.getString(4);
                            str = rseq.getString(1);
                            if (str != null && (faccess == null || !faccess.equals("1"))) 
                                throw new RDFException("model set may only use a single VPD policy");
                        }
                    } 
                    else if (rseq.next()) throw new RDFException("model set may only use a single VPD policy");
                }
                // Closed only on success; the catch block below closes them when a SQLException
                // escapes.
                rseq.close();
                pst.close();
            }
            catch (SQLException sqe)
            {
                try 
                {
                    // Close failures are swallowed so that the original SQL message is the one
                    // reported.
                    if (pst != null) pst.close(); 
                    if (rseq != null) rseq.close();
                } 
                catch (SQLException sqe2) {}
                throw new RDFException("error fetching VPD policy: " + sqe.getMessage());
            }
        }
    }


    /**
     * The mask 33 (32 for predicate position plus 1 for variable) is the flag set that collect
     * gives a variable placed as a predicate.
     */
    public void validateForVPD() throws RDFException
    {
        for (String name : qryIdents.keySet())
        {
            if (qryIdents.get(name).hasFlags(INSTR_CODE_OBJFNC|INSTR_CODE_TRIPLEP))
            {
                throw new RDFException("invalid use of variable in predicate position with VPD");                
            }
        }
    }

    /**
     * Follows a chain in which a triples block holds three atoms, plus an optional fourth child
     * that continues the chain. It returns the first block with exactly three children and throws
     * on any other shape.
     */
    private SimpleNode getTailTriplesBlock(SimpleNode tb) throws RDFException
    {
        SimpleNode last = tb;
        while (last != null)
        {
            if (last.jjtGetNumChildren() == 3)  return last;
            // The chain may continue only through another triples block (id 16), so a fourth child
            // of any other kind makes this method throw.
            if (last.jjtGetNumChildren() == 4 && ((SimpleNode) last.jjtGetChild(3)).id == 16)
            {
                last = (SimpleNode) last.jjtGetChild(3);
            }
            else 
            {
                throw new RDFException("[Internal Error] could not find tail end of the triples block ");
            }
        }
        // Reached only when tb is null on entry, because the loop otherwise returns or throws.
        throw new RDFException("[Internal Error] could not find tail end of the triples block 2 ");
    }

    /**
     * Rewrites queryBody in place. It is a no-op without a policy. Otherwise it collects metadata,
     * then for each group id builds one chain of that group's constraint nodes and hangs it after
     * the group's last leading triple.
     */
    public void applyVPDPolicy(SimpleNode queryBody) throws RDFException
    {
        if (policyRid == null) return;
        collectMetadata(queryBody);
        // glbVarIdx is static, so this reset is shared by every instance; it has to come after
        // collectMetadata and before getConstraintNode is called.
        sparqlIdent.glbVarIdx = 1;
        for (int i = 0; i < groupGraphNodes.size(); i++)
        {
            SimpleNode curr = null;
            SimpleNode stb = null;
            // The first non-null constraint node starts the chain, and each later one is added as
            // the next child of the chain's current tail. A constraint node that is not a triples
            // block therefore makes the next getTailTriplesBlock call throw.
            for (sparqlIdent ident : qryIdents.values())
            {
                curr = ident.getConstraintNode(i);
                if (curr == null) continue;
                if (stb == null) {stb = curr; continue;}
                SimpleNode tb = getTailTriplesBlock(stb);
                curr.jjtSetParent(tb);
                tb.jjtAddChild(curr, tb.jjtGetNumChildren());
            }
            for (sparqlPredicate pred : qryPreds.values())
            {
                curr = pred.getConstraintNode(i);
                if (curr == null) continue;
                if (stb == null) {stb = curr; continue;}
                SimpleNode tb = getTailTriplesBlock(stb);
                curr.jjtSetParent(tb);
                tb.jjtAddChild(curr, tb.jjtGetNumChildren());
            }

            // A group with no constraints from any identifier or predicate is left untouched.
            if (stb == null) continue;
            
            SimpleNode gb = groupGraphNodes.get(i);
            SimpleNode tb = null;
            // The group must start with a triples block; a group that begins with any other
            // pattern raises an internal error, not skipping the group.
            if (gb.id == 15 /*JJTGROUPGRAPHPATTERN*/) 
            {
                if (gb.jjtGetNumChildren() == 0) 
                    throw new RDFException("[Internal Error] applyVPDConstract : GGP has no children");
                SimpleNode cb = (SimpleNode) gb.jjtGetChild(0);    // get group's first block
                if (cb.id == 16 /*JJTTRIPLESBLOCK*/) tb = cb;
                else throw new RDFException("[Internal Error] applyVPDConstract : No triples block in GGP");
            }
            else throw new RDFException("[Internal Error] applyVPDConstract : JJTGROUPGRAPHPATTERN not found");
            
            // Attached as the fourth child of the tail block, so that walks of the chain, such as
            // getTailTriplesBlock, reach the constraints as continuing blocks.
            tb = getTailTriplesBlock(tb);
            stb.jjtSetParent(tb);
            tb.jjtAddChild(stb, tb.jjtGetNumChildren());
        }
    }

     // constraint paramater order: 
     //    VPD_POLICY_CONSTRAINT.RESOURCE_ID
     //    VPD_POLICY_CONSTRAINT.CONSTRAINT_TYPE
     //    VPD_POLICY_CONSTRAINT.CONSTRAINT_NAME
     //    VPD_POLICY_CONSTRAINT.INSTR_SET 
    private void applyVPDConstraint(sparqlVPDConstraint constraint) throws RDFException
    {
        // Class constraints ("C") go to every identifier and all other types go to every
        // predicate; each receiver's setVPDConstraint decides whether the constraint matches it.
        if (constraint.constraintType.equals("C"))
        {
            for (sparqlIdent ident : qryIdents.values())
            {
              ident.setVPDConstraint(constraint); 
            }
        }
        else // any other constraint type applies to predicates
        {
            for (sparqlPredicate pred : qryPreds.values())
            {
              pred.setVPDConstraint(constraint); 
            }            
        }
    }

    /**
     *  Input aml is a list of ArrayList<String>. Converting to SQL ARRAY 
     */
    protected oracle.sql.ARRAY makeSQLArray(ArrayList<String> aml, String arraytype)
        throws java.sql.SQLException
    {
        // The list is copied into a String array sized to fit, then wrapped like the String[]
        // overload below.
        String[] sobj = aml.toArray(new String[aml.size()]);
        oracle.sql.ArrayDescriptor ad = oracle.sql.ArrayDescriptor.createDescriptor(arraytype, conn);
        return new oracle.sql.ARRAY(ad, conn, sobj); 
    }


    /**
     *  Converts a String array to a SQL ARRAY of the given arraytype 
     */
    protected oracle.sql.ARRAY makeSQLArray(String[] arr, String arraytype)
        throws java.sql.SQLException
    {
        // The descriptor is looked up by type name on this analyzer's connection, so conn must be
        // open when this is called.
        oracle.sql.ArrayDescriptor ad = oracle.sql.ArrayDescriptor.createDescriptor(arraytype, conn);
        return new oracle.sql.ARRAY(ad, conn, arr); 
    }

    /**
     * Order matters. collect fills the tables first, then domains and ranges are fetched and class
     * names gathered, then the constraints for both predicates and classes are loaded and
     * distributed, and finally validateForVPD runs.
     */
    private void collectMetadata(SimpleNode subtree) 
        throws RDFException 
    {
        PreparedStatement pst = null;
        ResultSet rseq = null;
        ArrayList<String> predlist = new ArrayList();
        ArrayList<String> complist = new ArrayList(); 

        // Starts at group id 0; that id covers triples met before any group graph pattern node.
        collect(subtree, 0, 0);                                    // query tree processing

        try
        {  
            // fetch the domain and range of all predicates used in the query
            pst = conn.prepareStatement("select predicate, hasdomain, hasrange from mdsys.rdfvpd_predicate_mdata$ pm,   "+ 
                                        "table(cast(:1 as sys.odcivarchar2list)) pl where policy_rid = :2 and  "+ 
                                        "pm.predicate = pl.column_value");
            for (String name : qryPreds.keySet()) 
            { 
              // Every predicate must have been seen as a URI somewhere in the query, because
              // constraints are keyed by predicate resource.
              if (!qryIdents.get(name).hasFlags(2 /*URI*/)) 
                  throw new RDFException("invalid use of variable in predicate position with VPD"); 
              if (name.equals("834132227519661324"))   // rdf:type
              {
                  // setRDFTypeForSubject receives complist, so the class names it adds are also
                  // looked up for constraints below.
                  qryPreds.get(name).setRDFTypeForSubject(complist); 
              }
              if (!predlist.contains(name)) predlist.add(name);
            }

            // Without predicates the domain and range query is never run.
            if (predlist.size() > 0) 
            {
                pst.setArray(1, this.makeSQLArray(predlist, "SYS.ODCIVARCHAR2LIST"));
                pst.setString(2, policyRid); 

                rseq = pst.executeQuery();
                while (rseq.next()) 
                {
                    // Each returned predicate was bound from qryPreds keys, so the lookup finds an
                    // entry; null domain or range values are still passed on to the predicate.
                    sparqlPredicate pred = qryPreds.get(new String(rseq.getString(1)));
                    String tmp = rseq.getString(2);

                    if (tmp != null && !complist.contains(tmp)) complist.add(tmp);
                    pred.setDomainType(tmp);

                    tmp = rseq.getString(3);
                    if (tmp != null && !complist.contains(tmp)) complist.add(tmp);                
                    pred.setRangeType(tmp);
                    
                    // Runs after domain and range are set, since it is the step that assigns types
                    // from them to the predicate's subjects and objects.
                    pred.collectVariableTypes();
                }
                rseq.close();
                pst.close();
            }
            
            // After this, predlist holds the predicate ids followed by the distinct class names
            // from domains, ranges and rdf:type objects; the constraint lookup matches all of them
            // against resource_id.
            predlist.addAll(complist);
            if (predlist.size() > 0)    // fetch the constraints 
            {
                // Without a context every constraint of the policy applies.
                if (contextName == null) 
                {
                    pst = conn.prepareStatement("select resource_id, constraint_name, constr_type, instr_set " + 
                                                " from mdsys.rdfvpd_policy_compl_constr$ pcc,  " + 
                                                "table(cast(:1 as sys.odcivarchar2list)) pl " + 
                                                "where policy_rid = :2   "+ 
                                                "and pcc.resource_id = pl.column_value ");
                    pst.setArray(1, this.makeSQLArray(predlist, "SYS.ODCIVARCHAR2LIST"));
                    pst.setString(2, policyRid);
                } 
                else 
                {
                    // defEnb is inlined into the SQL text. For example, with defEnb 0 a constraint
                    // in group G applies only when the context sets G to 1, and with defEnb 1 an
                    // unset G also applies.
                    pst = conn.prepareStatement("select resource_id, constraint_name, constr_type, instr_set " + 
                                                " from mdsys.rdfvpd_policy_compl_constr$ pcc,  " + 
                                                "table(cast(:1 as sys.odcivarchar2list)) pl " + 
                                                "where policy_rid = :2   "+ 
                                                "and pcc.resource_id = pl.column_value "+ 
                                                "and (constr_group is null  " + 
                                                "or nvl(sys_context(:3,constr_group),"+defEnb+") = 1)");
                    pst.setArray(1, this.makeSQLArray(predlist, "SYS.ODCIVARCHAR2LIST"));
                    pst.setString(2, policyRid); 
                    pst.setString(3, contextName); 
                }
                rseq = pst.executeQuery();
                while (rseq.next()) 
                {
                    // Columns 3 and 2 are passed in that order, giving resource id, type, name and
                    // instruction set, which is the parameter order listed above
                    // applyVPDConstraint.
                    applyVPDConstraint(new sparqlVPDConstraint(rseq.getString(1), rseq.getString(3), rseq.getString(2), rseq.getArray(4)));
                }                 
                rseq.close(); 
                pst.close();
            }
        } 
        catch (SQLException sqe) 
        {
            try 
            {
                if (pst != null) pst.close(); 
                if (rseq != null) rseq.close();
            } 
            catch (SQLException sqe2) {}
            throw new RDFException("error collecting metadata: " + sqe.getMessage());
        }        
        // Runs last, so the predicate-position check also covers identifiers flagged during
        // collect.
        this.validateForVPD();  
    }

    /**
     * Recursive preorder walk that records each group graph pattern and, for every triples block,
     * registers its three atoms and its predicate under the current group id.
     */
    private void collect(SimpleNode curr, int gid, int lvl)
    {
        sparqlIdent[] trpl = null;
        if (curr.id == 15 /*JJTGROUPGRAPHPATTERN*/)        
        {
            groupGraphNodes.add(curr);
            // Every node below this group, down to the next nested group, uses this index.
            gid = groupGraphNodes.size() - 1;
        }
        if  (curr.id == 16 /*JJTTRIPLESBLOCK*/)                
        {
            trpl = new sparqlIdent[3];                      // create the triple slots 
            assert (curr.jjtGetNumChildren() >= 3) : 
                new RDFRuntimeException("RDFVPD: Violated minimum atoms in a triple");
            for (int pos = 0; pos < 3; pos++)
            {
                ASTTripleAtom node = (ASTTripleAtom) curr.jjtGetChild(pos);
                String name = null;
                trpl[pos] = null;
                int flags = 0; 
                // For example, a variable ?x in subject position gets 16 + 1 = 17, and a literal
                // in object position gets 64 + 4 = 68.
                flags = (pos == 0) ? INSTR_CODE_OBJVAR : ((pos == 1) ? INSTR_CODE_OBJFNC : INSTR_CODE_PRDVAR);   
                if (node.type == 0 /*VAR*/) 
                {
                    flags += 1; name = node.name;
                } 
                else if (node.type == 1 /*URI*/) 
                {  // name must be normalized as URI or prefixed URI 
                    flags += 2; name = uriSet.get(node.name);
                    // An unresolved URI in any position skips the rest of the atoms and clears the
                    // predicate slot, so the triple is not added to qryPreds; atoms registered
                    // before the break stay in qryIdents.
                    if (name == null) {trpl[1] = null; break;}
                } 
                else if (node.type == 7 /*FNC*/) 
                {
                    flags += 8; name = node.name;
                }
                else 
                {
                    flags += 4; name = litSet.get(node);
                }
                
                // The same name seen again reuses one sparqlIdent and merges the new flags into
                // it, so flags describe every occurrence in the query.
                if (!qryIdents.containsKey(name)) 
                {
                    trpl[pos] = new sparqlIdent(name, flags); 
                    qryIdents.put(name, trpl[pos]);
                } 
                else 
                {
                    trpl[pos] = qryIdents.get(name); trpl[pos].setFlag(flags);
                }
            }
            // collect predicates domain and range should be postponed until the metadata closure is ready for fetch
            if (trpl[1] != null) 
            {
                // Subjects and objects are recorded per group id, and this is what lets
                // applyVPDPolicy place constraints in the right group.
                sparqlPredicate pred = qryPreds.get(trpl[1].getIdentifier());
                if (pred == null) 
                {
                    pred = new sparqlPredicate(trpl[1].getIdentifier());
                    pred.addSubjectObjects(trpl[0], trpl[2], gid);
                    qryPreds.put(trpl[1].getIdentifier(), pred);
                } 
                else 
                {
                    pred.addSubjectObjects(trpl[0], trpl[2], gid);
                }
            }
            // Children after the three atoms, such as a chained triples block, are walked with the
            // same group id.
            for (int ll = 3; ll < curr.jjtGetNumChildren(); ll++)
            {
                collect((SimpleNode) curr.jjtGetChild(ll), gid, lvl + 1);
            }
            return;
        }
        // go and process the next node 
        for (int ll = 0; ll < curr.jjtGetNumChildren(); ll++) collect((SimpleNode) curr.jjtGetChild(ll), gid, lvl + 1);
    }

    /**
     * Predicates are labelled URI or VAR from their qryIdents flags; domain and range appear only
     * after collectMetadata has set them.
     */
    public String toString() 
    {
        StringBuffer rv = new StringBuffer();
        rv.append("<rdfquery> \n");
        rv.append("  <predicates> \n");
        for (String name : qryPreds.keySet()) 
        {
            sparqlPredicate pred = qryPreds.get(name);
            if (qryIdents.get(name).hasFlags(2 /*URI*/)) 
            {
                rv.append("    <predicate type=\"URI\" ident=\"" + name + "\"> \n");
                if (pred.getDomainType() != null) 
                {
                    rv.append("      <domain class=\"" + pred.getDomainType() + "\"/> \n");
                }
                if (pred.getRangeType() != null) 
                {
                    rv.append("      <range class=\"" + pred.getRangeType() + "\"/> \n");
                }                
                rv.append("      <identifiers> \n");
                pred.append2StringBuffer(rv, "        ");
                rv.append("      </identifiers> \n");
                rv.append("    </predicate> \n");
            } 
            else 
            {
                rv.append("    <predicate type=\"VAR\" ident=\"" + name + "\"> \n");
                rv.append("      <identifiers>\n");
                pred.append2StringBuffer(rv, "        ");
                rv.append("      </identifiers>\n");
                rv.append("    </predicate>\n");
            }
        }
        rv.append("  </predicates>\n");
        rv.append("  <identifiers>\n");
        // Hashtable iteration order is unspecified, so the order of entries in the output may
        // vary.
        for (String name : qryIdents.keySet()) qryIdents.get(name).append2StringBuffer(rv, "    ");
        rv.append("  </identifiers>\n");
        rv.append("<rdfquery/>");
        return rv.toString();
    }

    /**
     * XML-style dump of a node tree, indented three spaces per level. Ids outside the switch write
     * no opening line but still write their children and a closing line.
     */
    public static String toString(SimpleNode curr, String pref) 
    {
        StringBuffer rv = new StringBuffer();
        switch (curr.id) 
        {
          case 0:  
              rv.append(pref + "<SimpleNode type=\"JJTINPUT\">\n"); 
              break;
          case 1: 
              rv.append(pref + "<SimpleNode type=\"JJTVOID\">\n");
              break;
          case 3:
              rv.append(pref + "<SimpleNode type=\"JJTCURLYBRACEQUERY\">\n");
              break;
          case 15:
              rv.append(pref + "<SimpleNode type=\"JJTGROUPGRAPHPATTERN\">\n");
              break;
          case 16:
              rv.append(pref + "<SimpleNode type=\"JJTTRIPLESBLOCK\">\n"); 
              break;
          case 17: 
              rv.append(pref + "<SimpleNode type=\"JJTGRAPHPATTERNNOTTRIPLES\">\n"); 
              break;
          case 18: 
              rv.append(pref + "<SimpleNode type=\"JJTOPTIONALGRAPHPATTERN\">\n"); 
              break;
          case 36:  
              String type = null;
              if (((ASTTripleAtom) curr).type == 0 /*VAR*/) type = "VAR";
              else if (((ASTTripleAtom) curr).type == 1 /*URI*/) type = "URI"; 
              else type = "LIT/FNC";
              rv.append(pref + "<SimpleNode type=\"JJTTRIPLEATOM\" name=\"" + ((ASTTripleAtom) curr).name + "\" kind=\"" + type + "\"/>\n"); 
              break;
          case 37: 
              rv.append(pref + "<SimpleNode type=\"JJTTRIPLEPATTERN\">\n"); 
              break;
          default: 
              break;
        }
        // Triple atoms are written as self-closing elements and have no children to visit.
        if (curr.id == 36) /*JJTTRIPLEATOM*/ return rv.toString();
        for (int i = 0; i < curr.jjtGetNumChildren(); i++)
        {
            rv.append(toString((SimpleNode) curr.jjtGetChild(i), pref + "   "));
        }
        rv.append(pref + "</SimpleNode>\n");
        return rv.toString();
    }

     // legup the apply instructions in 
     // identString-instrCode-atom+ format 
     //          - atom can be variable 
     //          - atom can be literal 
     //          - atom can be function 
     //          - atom can be a URI/URIPrefix
    static public void processVPDConstraint(final Set varset, 
                                            final ASTInput matchDef, final ASTInput applyDef, 
                                            final URIset uriset, final LiteralSet litset, ArrayList<String> buf) 
        throws RDFException  
    {
        /* validate the main structure and collect the variables */
        Hashtable termpt = new Hashtable(); // maps variable names to bind positions 
        // Appends to buf the constraint type ("C" or "P"), the class or predicate id, and the
        // number of context variables. Then each apply triple adds a code and three operands. For
        // example, match {?s rdf:type <C>}, varset {v} and apply {?s <p> ?v} give C, id(C), 1,
        // 273, :1, id(p), :3.
        int pol_type = 0; 
        int pos = 0; 
        Object[] varray = varset.toArray(); 
        SimpleNode curr = matchDef;
        // check the beginning
        if (curr.id != 0 || curr.jjtGetNumChildren() != 1) throw new RDFException("unsupported VPD match pattern - I");
        // The match tree must be exactly Input, query, group, then one triples block; any extra
        // child or different node kind is rejected.
        curr = (SimpleNode) curr.jjtGetChild(0);
        if (curr.id != 3 || curr.jjtGetNumChildren() != 1) throw new RDFException("unsupported VPD match pattern - C");
        // check group pattern
        curr = (SimpleNode) curr.jjtGetChild(0);
        if (curr.id != 15 /*JJTGROUPGRAPHPATTERN*/ || curr.jjtGetNumChildren() != 1)  throw new RDFException("unsupported VPD match pattern - G");
        // check triples block
        curr = (SimpleNode) curr.jjtGetChild(0);
        // Exactly three children, so the match pattern is a single triple with no chain.
        if (curr.id != 16 /*JJTTRIPLESBLOCK*/ || curr.jjtGetNumChildren() != 3) throw new RDFException("unsupported VPD match pattern - T");
        // check each triples atoms 
        ASTTripleAtom n1 = (ASTTripleAtom) curr.jjtGetChild(0);
        ASTTripleAtom n2 = (ASTTripleAtom) curr.jjtGetChild(1);
        ASTTripleAtom n3 = (ASTTripleAtom) curr.jjtGetChild(2);
        // The subject variable becomes bind position :1.
        if (n1.type != 0 /*VAR*/) throw new RDFException("missing variable in the subject postion of match pattern");
        else termpt.put(n1.name, ":1");
        if (n2.type != 1 /*URI*/) throw new RDFException("invalid use of variable in the match pattern's predicate position");
        // A URI object is allowed only with rdf:type and produces a class constraint. A variable
        // object produces a predicate constraint, and that variable becomes bind position :2.
        if (n3.type == 1 /*URI*/)   
        {
            if (!n2.name.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))  throw new RDFException("invalid predicate type in the match pattern");
            else 
            {
                pol_type = 1; 
                buf.add("C"); buf.add(uriset.get(n3.name));
            }
        } 
        else 
        {   // is variable  
            if (n3.type != 0 /*VAR*/) throw new RDFException("invalid object in match pattern - O");
            else 
            {
                pol_type = 2; 
                termpt.put(n3.name, ":2"); 
                buf.add("P"); buf.add(uriset.get(n2.name)); 
            }
        }
        
        // now add the number of context variables
        buf.add(varray.length + "");
        // Context variables take positions from :3 in toArray order; a name that repeats a match
        // variable overwrites its earlier position.
        for (int i = 0; i < varray.length; i++) termpt.put((String) varray[i], ":" + (3 + i));

        // move to the apply pattern
        curr = applyDef;        
        // The apply tree has the same outer shape as the match tree, but its triples block may
        // chain further blocks.
        if (curr.id != 0 || curr.jjtGetNumChildren() != 1) throw new RDFException("unsupported VPD apply pattern - I");
        curr = (SimpleNode) curr.jjtGetChild(0);
        if (curr.id != 3 || curr.jjtGetNumChildren() != 1) throw new RDFException("unsupported VPD apply pattern - C");

        // apply rule is more generic allows many analogical predicates  
        
        // check group pattern
        curr = (SimpleNode) curr.jjtGetChild(0);
        if (curr.id != 15 /*JJTGROUPGRAPHPATTERN*/ || curr.jjtGetNumChildren() != 1)  throw new RDFException("unsupported VPD apply pattern - G");
        // check triples block
        curr = (SimpleNode) curr.jjtGetChild(0);
        if (curr.id != 16 /*JJTTRIPLESBLOCK*/) throw new RDFException("unsupported VPD apply pattern - T"); 

        while (curr != null && curr.id == 16 /*JJTTRIPLESBLOCK*/)
        {
            int instrCode = INSTR_CODE_TRIPLEP; 
            // The code slot is reserved first and filled in after the operands, once their kinds
            // are known.
            int instpos = buf.size(); 
            assert (curr.jjtGetNumChildren() >= 3) : 
                new RDFRuntimeException("apply pattern violated minimum atoms in a triple");
            buf.add(instrCode + "");  
            for (int i = 0; i < 3; i++) // (n1,n2,n3): Subject, Predicate, Object
            {
                n1 = (ASTTripleAtom) curr.jjtGetChild(i);               
                if (n1.type == 0 /*VAR*/) 
                {
                    instrCode += (i == 0) ? INSTR_CODE_SUBVAR : ((i == 1) ? INSTR_CODE_PRDVAR : INSTR_CODE_OBJVAR);
                    // Variables are written as bind positions, not names; a variable that is
                    // neither in the match pattern nor in varset yields null.
                    buf.add((String) termpt.get(n1.name));
                }
                else if (n1.type == 7 /*FNC*/) 
                {
                    instrCode += (i == 0) ? INSTR_CODE_SUBFNC : ((i == 1) ? INSTR_CODE_PRDFNC : INSTR_CODE_OBJFNC);
                    buf.add(n1.name);
                }
                else if (n1.type == 1 /*URI*/) buf.add(uriset.get(n1.name));
                else buf.add(litset.get(n1));
            }
            // update the code
            buf.set(instpos, instrCode + "");

            // check ... the children 
            int anc = curr.jjtGetNumChildren();
            // A fourth child continues the chain; more children mean nested patterns, which are
            // rejected.
            if (anc > 4) throw new RDFException("unsupported VPD apply pattern - NBGP");
            if (anc == 4)   curr = (SimpleNode) curr.jjtGetChild(3);             
            else curr = null;
        }
        
        // Non-null here means the fourth child was not a triples block.
        if (curr != null) throw new RDFException("unsupported VPD apply pattern - TPB" + curr.id);         
    }

    /**
     * Turns a single-group pattern tree back into SPARQL text. Blocks are joined with " . ", so ?s
     * <p> "x" becomes { ?s <p> "x" } wrapped in spaces. The shape checks are assertions, enforced
     * only when assertions are enabled.
     */
    static public String unparseSparql(SimpleNode curr)
    {
        ASTTripleAtom n1 = null; 
        StringBuffer qfrag = new StringBuffer(" { "); 
        assert(curr.id == 0 && curr.jjtGetNumChildren() == 1); curr = (SimpleNode) curr.jjtGetChild(0);
        assert(curr.id == 3 && curr.jjtGetNumChildren() == 1); curr = (SimpleNode) curr.jjtGetChild(0);
        assert(curr.id == 15 && curr.jjtGetNumChildren() == 1); curr = (SimpleNode) curr.jjtGetChild(0);
        assert(curr.id == 16 && curr.jjtGetNumChildren() >= 3); 
        while (curr != null && curr.id == 16)
        {
            // unparse triples
            for (int tx = 0; tx < 3; tx++)
            {
                n1 = (ASTTripleAtom) curr.jjtGetChild(tx);
                // Types 0 to 6 cover variables, URIs, bare names and plain, language-tagged or
                // typed literals; any other type, such as 7 for functions, writes nothing but the
                // trailing space.
                switch (n1.type)
                {
                case 0: /*VAR*/ 
                    qfrag.append("?" + n1.name); 
                    break;
                case 1: /*URI*/ 
                    qfrag.append("<" + n1.name + ">"); 
                    break;
                case 2: 
                    qfrag.append(n1.name); 
                    break;
                case 3: 
                    qfrag.append("\"" + n1.name + "\"");
                    break;
                case 4: 
                    qfrag.append("\"" + n1.name + "\"@" + n1.litLang); 
                    break;
                case 5:
                case 6:
                    qfrag.append("\"" + n1.name + "\"^^<" + n1.litType + ">"); break;
                }
                qfrag.append(" ");
            }
            // A fourth child is taken as the next triples block in the chain and is cast without
            // checking its id.
            assert(curr.jjtGetNumChildren() <= 4);
            if (curr.jjtGetNumChildren() == 4)
            {
                // continue with the chained triples block
                curr = (SimpleNode) curr.jjtGetChild(3); qfrag.append(" . ");
            }
            else curr = null;
        }
        qfrag.append("} "); 
        return qfrag.toString();
    }

}
