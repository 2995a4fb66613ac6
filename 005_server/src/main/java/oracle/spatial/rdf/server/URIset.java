package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A simple set of URIs with a mapping to their corresponding value IDs.
 */
public class URIset 
{
  /**
   * Keys are URIs; a value is null until a value_id (or, after updateToCanonicalIDs, a clique_id)
   * has been stored for that key.
   */
  protected HashMap set = new HashMap();

  public URIset()
  {
  }

  /**
   * Removes all pairs from this set.
   */
  public void clear()
  {
    set.clear();
  }

  /**
   * Adds <uri> to the set. 
   *
   * @param uri - Uniform Resource Identifier
   */
  public void put(String uri)
  {
    // Stores null, so an existing value_id for this URI is discarded and must be resolved again.
    set.put(uri, null);
  }

  /**
   * Gets the <tt>value_id</tt> for the given <uri> from this HashMap.
   *
   * @param uri
   * @return value_id or null if <uri> doesn't exist in this HashMap.
   */
  public String get(String uri)
  {
    return (String) set.get(uri);
  }

  /**
   * Gets the <tt>value_id</tt> for the given <uri> from this HashMap. Creates
   * a new <tt>value_id</tt> in the database if none exists for the <uri>.
   *
   * @param conn
   * @param uri
   * @return value_id
   */
  public String getOrCreate(Connection conn, String uri) throws SQLException
  {
    // A URI present with a null value cannot be told apart from an absent one here, so both lead
    // to create.
    String id = (String) set.get(uri);
    
    if (id == null)
      return create(conn, uri);
    else
      return id;
  }

  private void log(String s)
  {
	System.out.print("\n");
	System.out.print(s);
  }
  
  private void log(String s1, String s2)
  {
	System.out.print("\n");
	System.out.print(s1);
	System.out.print(s2);
  }
  
  
  public void updateToCanonicalIDs(Connection conn, String baseTableName) 
    throws SQLException
  {
    PreparedStatement sel_cl_stmt = null;
    ResultSet rs = null;

    final String BLANK_NODE_PREFIX = "_:";
    
    // Collect the clique IDs in a separate map, to avoid modifying the set
    // while iterating over it.

    HashMap clcan = new HashMap();

    // Blank nodes keep their value_id; only other URIs may be mapped to a clique_id.
    Iterator it = set.keySet().iterator();
    
    String uri;
    
    while (it.hasNext())  // For each non-blank URI in the set, look up the clique_id of its value_id
    { uri= (String) it.next();
      // Blank node names start with "_:" and are never looked up in the clique table.
      if (uri.startsWith(BLANK_NODE_PREFIX))
        continue;
    
      // The value_id is concatenated into the SQL text, so a URI whose value is still null
      // produces "value_id=null" and matches no row.
      try
      { sel_cl_stmt = conn.prepareStatement("SELECT CLIQUE_ID " +
                                "FROM MDSYS.RDFC_" + baseTableName + " cl " +
                                " WHERE cl.value_id=" + set.get(uri) );

        rs = sel_cl_stmt.executeQuery();
        // If several rows match, the last CLIQUE_ID read wins; with no row the URI keeps its
        // value_id.
        while (rs.next())
          clcan.put(uri, rs.getString("CLIQUE_ID"));
      }
      catch (Exception e)
      { throw new RuntimeException("Error while retrieveing OPT_SAMEAS IDs:", e);  }
      finally
      { if(rs!=null)
          rs.close();
        if(sel_cl_stmt!=null)
          sel_cl_stmt.close();
      }
    }
    // Applied after the loop because changing values while iterating keySet is avoided; putAll
    // only overwrites existing keys here, so the key set is unchanged.
    set.putAll(clcan);  // Replace each value_id in the set by its corresponding clique_id
  }


  /**
   * Checks for each URI in this set if a <tt>value_id</tt> exists in the
   * database.
   *
   * @param conn
   * @throws SQLException
   */
  public void resolve(Connection conn) throws SQLException
  {
    PreparedStatement stmt2 = null;
    CallableStatement cstmt =  null;
    final String qry2 = "{?= call mdsys.rdf_apis.value_name_prefix(?,?)}";
    ResultSet rs = null;
    StringBuffer sb = new StringBuffer(1024);   // Used to build up SQL query from statement pieces
    String s1 = 
      "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_NAME, VALUE_ID\n" +
      "  FROM MDSYS.RDF_VALUE$ v\n";
    String s2 =
      " WHERE VALUE_TYPE='UR'\n" +
      "   AND (VNAME_PREFIX,VNAME_SUFFIX) IN (";
    String s2tup =
        "(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?)";
    
    
    String s3 =  
      " WHERE VALUE_TYPE IN ('UR','BN')\n"+
      "   AND VNAME_SUFFIX IS NULL\n" +
      "   AND VNAME_PREFIX IN (";
    String s3tup = "?,?,?,?,?,?,?,?,?,?";

    final String BLANK_NODE_PREFIX = "_:";
   
    // If the set is empty, just return
    if (set.size()==0)
      return;
    // Generate the code for statement stmt2, which retrieves the (value, value_id)
    // pairs of the entries of this URIset. It is a UNION ALL of two queries.
    // The first one retrieves the IDs of URIs that are split into a prefix and
    // a non-empty suffix. The second one retrieves the IDs of the remaining URIs
    // and the blank nodes, whose names are stored entirely in the prefix.
    // The IN lists are built in chunks of 10 bind entries; unused entries are bound to NULL.
    
    try
    {
      int setsize  = set.keySet().size();
      int cnbtindx = 1;
      final int FIRST_SIZE = 10;
      // Rounds up to whole chunks of 10, e.g. 23 URIs give rootsize 3 and rootbindx 30, so each IN
      // list has room for every URI.
      int rootsize = setsize / FIRST_SIZE;
      if (rootsize * FIRST_SIZE < setsize)
        ++rootsize;
      // With 23 URIs the first list has 30 pairs (binds 1-60) and the second 30 single entries
      // (binds 61-90).
      int rootbindx = rootsize*FIRST_SIZE;
      
      sb.append(s1);
      sb.append(s2);

      sb.append(s2tup);
      // cnbtindx counts chunks across both lists: 1..rootsize for the first and
      // rootsize+1..2*rootsize for the second, so it must not be reset between them.
      ++cnbtindx;
      for (;cnbtindx <= rootsize; ++cnbtindx)
        sb.append("," + s2tup);  // (prefix, suffix) tuples
      sb.append(")");

      // Append 2nd select piece
      sb.append("\n UNION ALL \n");
      sb.append(s1);
      sb.append(s3);

      sb.append(s3tup);
      ++cnbtindx;
      for (;cnbtindx <= 2*rootsize; ++cnbtindx)
        sb.append("," + s3tup);  
      sb.append(")");
      stmt2 = conn.prepareStatement(sb.toString());

      // Callout used to split each IRI into its stored prefix and suffix
      cstmt = conn.prepareCall(qry2); 
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);

      // Initialize an array with 0's corresponding to the position of each URI in the URI set.
      // We will substitute 0 with 1 for URIs bound in the first query.
      int[] roots = new int[setsize];
      Arrays.fill(roots, 0);

      int i = 0;
      // Bind the (prefix, suffix) pairs of the IRIs with a non-empty suffix and
      // mark them in the roots array
      Iterator it = set.keySet().iterator();
      String uri;
      int ip=0;
      
      
      while (it.hasNext())
      { uri = (String) it.next();
        // i still advances for a skipped entry so that roots stays aligned with the iteration
        // order.
        if (uri.startsWith(BLANK_NODE_PREFIX))  // Skip if the node is a blank node
        { ++i;
          continue;   // Blank nodes are handled in 2nd select in stmt 2
        }

        // Get the IRI prefix
        cstmt.setString(2, uri);
        cstmt.setString(3, "UR");
        cstmt.execute();
        String rt = cstmt.getString(1);
        
        // A prefix shorter than the URI means the remainder is stored as VNAME_SUFFIX; otherwise
        // the whole name is matched by the second query.
        if (rt.length() < uri.length())  // vname suffix non-empty
        {
          String substit = uri.substring(rt.length());
          stmt2.setString(ip+1, rt);
          stmt2.setString(ip+2, substit);
          ip += 2;    // ip will point to next position in the 1st SELECT of the query
          roots[i]=1;
        }
        ++i;
      }
            
      // Generate nulls for rest of the pieces in 1st UNION query of stmt2
      int lastip = rootbindx*2;
      for (;  ip < lastip; ip += 2)
      {
        // NULL never matches in an IN list, so padding entries select nothing.
        stmt2.setString(ip+1, null);
        stmt2.setString(ip+2, null);
      }

      // Bind the remaining entries (blank nodes and IRIs without suffix)
      // in the 2nd UNION query
      i = 0;
      it = set.keySet().iterator();
      
      while (it.hasNext())
      { uri = (String) it.next();
                    
        if (roots[i] == 0)  // entry not bound in the 1st query
        { ++ip;
          // entry has no "VNAME_SUFFIX", the whole name is the prefix
          stmt2.setString(ip, uri);
        }
        ++i;
      }
      // The second list ends at bind 3*rootbindx, e.g. 90 for 23 URIs.
      lastip  = rootbindx * 3;
      for (;  ip < lastip; ++ip)   // Fill up the rest of the IN list with nulls
          stmt2.setString(ip+1, null); 

      rs = stmt2.executeQuery();

      String value_id;
      // Rows are keyed by VALUE_NAME, so only a stored name equal to the URI text updates its
      // entry; an unmatched URI keeps a null value.
      while (rs.next())
      { 
        uri = rs.getString("VALUE_NAME");
        value_id = rs.getString("VALUE_ID");
        set.put(uri, value_id);
      }

    }
    finally
    { if (rs != null)
         rs.close();
      if (stmt2 != null)
           stmt2.close();
      if (cstmt != null)
           cstmt.close();
    }
 
  }

  public void resolve2(Connection conn) throws SQLException
  {    
    ResultSet rs = null;
    PreparedStatement pst2 = null;

    // If the set is empty, just return
    if (set.size()==0)
      return;

    try
    { StringBuffer sb = new StringBuffer();
    
      sb.append(
        "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME," +
        " v.VALUE_ID\n" + 
        "  FROM MDSYS.RDF_VALUE$ v\n" +
        "  WHERE ( (     v.VALUE_TYPE = 'UR' ");
      sb.append(
              "            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  " +
              "             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
      // One bind per URI in each half, so the statement has 2*size binds and grows with the set;
      // there is no chunking here.
      for (int i = 0; i < set.keySet().size(); ++i) {
        if (i > 0)
          sb.append(", ");
        sb.append(
              "substr(mdsys.rdf_apis.syn_orig_value(?,'UR',null,null),1,4000)");
      }
      sb.append("))\n");
    
      sb.append(") union all ");
      sb.append(
        "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME," +
        " v.VALUE_ID\n" + 
        "  FROM MDSYS.RDF_VALUE$ v\n" +
        "  WHERE ( ( v.VALUE_TYPE = 'BN' ");
      sb.append(
              "            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  " +
              "             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
      // Both halves compare every URI, including blank nodes and IRIs, once as 'UR' and once as
      // 'BN'.
      for (int i = 0; i < set.keySet().size(); ++i) {
        if (i > 0)
          sb.append(", ");
        sb.append(
              "substr(mdsys.rdf_apis.syn_orig_value(?,'BN',null,null),1,4000)");
      }
      sb.append(")))");

      String sql = sb.toString();
      pst2 = conn.prepareStatement(sql);

      int i = 1;
      Iterator it;
      // look for URIs
      for (it = set.keySet().iterator(); it.hasNext(); i++)
      { String uri = (String) it.next();
        pst2.setString(i, uri);
      }
      
      // Also look for blank nodes
      for (it = set.keySet().iterator(); it.hasNext(); i++)
      { String uri = (String) it.next();
        pst2.setString(i, uri);
      }

      rs = pst2.executeQuery();
      while (rs.next())
      {
        String uri = rs.getString("VALUE_NAME");
        String value_id = rs.getString("VALUE_ID");
        
        // A returned VALUE_NAME that differs from the key text adds a new entry instead of filling
        // the original one.
        set.put(uri, value_id);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      
      if (pst2 != null)
        pst2.close();
    }
  }

  /**
   * Creates new database values (<tt>value_id</tt>s) for <tt>uri</tt>.
   *
   * @param conn
   * @param uri
   * @return value_id
   * @throws SQLException
   */
  public String create(Connection conn, String uri) throws SQLException
  {
    String qry = "{?= call mdsys.rdf_apis_internal.createnode(?)}";
    CallableStatement cstmt = null;

    try
    {
      cstmt = conn.prepareCall(qry);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.setString(2, uri);
      cstmt.execute();
      String value_id = cstmt.getString(1);
      
      // Stores the id so later get or getOrCreate calls for this URI skip the database.
      set.put(uri, value_id);

      return value_id;
    }
    finally
    {
      if (cstmt != null)
        cstmt.close();
    }
  }

 
  /**
   * If there exist an URI without a value_id, create a database entry.
   *
   * @param conn
   * @throws SQLException
   */
  public void createUnresolved(Connection conn) throws SQLException
  {
    Iterator it = set.keySet().iterator();
    while (it.hasNext())
    {
      String uri = (String) it.next();
      // Only the value changes via create, never the key set, so iterating keySet while calling
      // create does not add keys.
      String value_id = (String) set.get(uri);
      
      if (value_id == null)
        create(conn, uri);
    }
  }

  public String toString()
  {
    String result = "URISet:\n";
    Iterator it = set.keySet().iterator();
    while (it.hasNext())
    {
      String uri = (String) it.next();
      String value_id = (String) set.get(uri);
      result += " " + uri + " -> " + value_id + "\n";
    }
    return result; 
  }
}
