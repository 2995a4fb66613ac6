/*
 * Maps the literals used by rules to database value ids, kept as strings: set holds the value id
 * and setExact the exact id. put registers a literal with no id. resolve then looks up every
 * registered literal in one pass, and createUnresolved creates any that still lack an exact id.
 * The ASTTripleAtom objects themselves are the map keys.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

public class LiteralSet
{
    /**
     * Its keys are all registered literals; each value is the value id string, or null while
     * unresolved.
     */
    protected HashMap set;
    /**
     * Holds only literals whose exact id was found or created.
     */
    protected HashMap setExact;

    public LiteralSet()
    {
        set = new HashMap();
        setExact = new HashMap();
    }
    
    public void clear()
    {
        set.clear();
        setExact.clear();
    }
    
    public void put(ASTTripleAtom t)
    {
        // numeric literal: derive the XML Schema type from its lexical form
        if (t.type == 2) {
            // E is tested before the dot, so 1.5E3 becomes double, 2.5 decimal and 42 integer;
            // upper-casing makes 1e3 match as well.
            if (t.name.toUpperCase().contains("E"))
                t.litType = "http://www.w3.org/2001/XMLSchema#double";
            else if (t.name.contains("."))
                t.litType = "http://www.w3.org/2001/XMLSchema#decimal";
            else
                t.litType = "http://www.w3.org/2001/XMLSchema#integer";
        }
        // Putting an equal atom again resets its id to null.
        set.put(t, null);
    }
    
    public String get(ASTTripleAtom t)
    {
        return (String)set.get(t);
    }
    
    public String getExact(ASTTripleAtom t)
    {
        return (String)setExact.get(t);
    }
    
    public void resolve(Connection conn)
        throws SQLException
    {
        if (set.size() == 0)
            return;
        
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall(
                "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?) }");
            
            for (Iterator it = set.keySet().iterator(); it.hasNext(); )
            {
                ASTTripleAtom ti = (ASTTripleAtom)it.next();
                cs.setString(1, ti.name);
                cs.setString(2, ti.literalHasType() ? ti.litType : null);
                cs.setString(3, ti.literalHasLang() ? ti.litLang : null);
                // Out parameters 4 and 5 receive the value id and the exact id.
                cs.registerOutParameter (4, Types.NUMERIC, 0);
                cs.registerOutParameter (5, Types.NUMERIC, 0);
                cs.execute();
                
                long vid = cs.getLong(4); 
                // Because getLong returns 0 for SQL NULL, an id of 0 or less means not found and
                // the entry stays null; the exact id is read only when the value id was found.
                if (vid > 0) {
                    set.put(ti, "" + vid);
                    
                    vid = cs.getLong(5); 
                    if (vid > 0) {
                        setExact.put(ti, "" + vid);
                    }
                }
            }
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
   }
 
    public void create(Connection conn, ASTTripleAtom ti)
    throws SQLException
    {
        String cellQuery = 
            "{ call mdsys.rdf_apis_internal.lookup_create_literal(?, ?, ?, ?, ?, ?) }";
        
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall(cellQuery);
            
            cs.setString(1, ti.name);
            cs.setString(2, ti.literalHasType() ? ti.litType : null);
            cs.setString(3, ti.literalHasLang() ? ti.litLang : null);
             
            cs.registerOutParameter (4, Types.NUMERIC, 0);
            cs.registerOutParameter (5, Types.NUMERIC, 0);
            cs.registerOutParameter (6, Types.NUMERIC, 0);

            cs.execute();
            
            // Both ids are stored without the greater-than-zero check that resolve applies.
            long vid = cs.getLong(4); 
            long eid = cs.getLong(5); 
            
            set.put(ti, "" + vid);
            setExact.put(ti, "" + eid);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }
      
    public void createUnresolved(Connection conn)
    throws SQLException
    {
        // Every literal without an exact id is created, including ones whose value id resolve
        // already found.
        for (Iterator it = set.keySet().iterator(); it.hasNext(); )
        {
            ASTTripleAtom ti = (ASTTripleAtom)it.next();
            
            String str = (String)setExact.get(ti);
            if (str == null)
                create(conn, ti);
        }
    }
    
    public String toString()
    {
        String res = "";
        
        for (Iterator it = set.keySet().iterator(); it.hasNext(); )
        {
            ASTTripleAtom ti = (ASTTripleAtom)it.next();
            
            String str = (String)set.get(ti);
            String str1 = (String)setExact.get(ti);
            
            res += ti.toString() + " -> " + str + " (exact: " + str1 + ")\n";
        }
        return res;
    }
}
