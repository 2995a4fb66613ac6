package oracle.spatial.network.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.util.Util;

/**
 * FormatTransformer sample code transforms from Oracle Spatial Network
 * Data Model to Metis format.
 *
 * <p>Currently these methods are only implemented for fromNDM.
 */

public class FormatTransformerMetis
                  implements  FormatTransformer {
  /**
   * Set by getTblNms from the network metadata; every method that builds SQL from these must call
   * getTblNms first, since they start as null.
   */
  String  ndTblNm  = null;
  String  lnkTblNm = null;

  public FormatTransformerMetis()
  {
  }

  /**
   *  Conversion from METIS file format to Oracle Spatial Network
   *  Data Model is not implemented; this method always returns true.
   *  @param conn jdbc connection.
   *  @param netName Name of the network.
   *  @param srcFileName Name of the input metis file.
   *  @param mapFileName Name of output node to sequence mapping.
   */
  public boolean toNDM(Connection conn,
                       String  netName,
                       String  srcFileName,
                       String  mapFileName) throws java.sql.SQLException
  {
    
    // Nothing is read or created here, so callers cannot use this result to tell a successful load
    // from a no-op.
    return true;
  } // toNDM

  /**
   *  Converts from Oracle Spatial Network Data Model to METIS file format.
   *  @param conn The database connection.
   *  @param netName The name of the network.
   *  @param destFileName The name of the output Metis file.
   *  @param mapFileName The filename of output node to sequence mapping.
   *       Some implements of this interface may use it as table name depending
   *       on the format.
   *  @return True if this method is successful. Otherwise, it may 
   *         throw expectation.
   */
  public boolean fromNDM(Connection conn,
                         String  netName,
                         String  destFileName,
                         String  mapFileName)
                  throws java.sql.SQLException,
                         java.io.IOException
  {
    boolean result = true;
    // For this format the map "file" is a database table of node_id to seq_id, created and dropped
    // by createMapTable.
    String nodePrtTblNam = mapFileName;  //node/partition map table name

    // get the node tbl and link tbl table names from metadata views
    result = getTblNms(conn, netName);
    // Each step runs only if the previous one returned true; a network missing from the metadata
    // returns false without touching any table or file.
    if(result)
    {
      // create the node sequence map table
      result = createMapTable(conn, netName, nodePrtTblNam);
      if(result)
      {
        // create the nodes neighbor and link weight list and write 
        // them to file
        result = createDestFileDB(conn, netName, destFileName, nodePrtTblNam);
      }
    }
    
    return result;
  } // fromNDM

  /**
   * loadPartitionDB loads the partition/node information
   * from Metis partition output file into a table destTableName specified
   * by the user.
   * Note: in addition to partitions genereated by Metis
   * we add one more set of nodes for the nodes in the original
   * network which do not exist in partition.usxxx file
   * created by Metis partitioning
   *
   * @param conn The database connection.
   * @param netName The name of the network.
   * @param partitionFileName The name of the file created by Metis,
   *        which stores node partition information
   * @param mapTableName The name  of the map table between node
   *        id, and sequential ID
   * @param destTableName The name of the output table that
   *        stores partition information
   * @return True if this method is successful. Otherwise, it may
   *         throw expectation.
   */
  public boolean loadPartitionDB(Connection conn,
                                 String  netName,
                                 String  partitionFileName,
                                 String  mapTableName,
                                 String  destTableName)
                          throws java.io.IOException,
                                 java.sql.SQLException
  {
    boolean result = true;
    long       missingNodes   = 0;

    PreparedStatement nodeStat = null;
    BufferedReader partRead = null;

    // Metis partitions offset
    long offset=1;

    ResultSet nodeRes = null;
    Statement stat = null;
    //Name of the partition table as the result of Metis partitioning
    String PartitionTable = netName.substring(0,3)+"_METIS_P$";

    result = getTblNms(conn, netName);
    if(!result) // could not find table names from metadata
    {           // this table is required, error return.
      return result;
    }
    try
    {
      stat = conn.createStatement();
      nodeRes = stat.executeQuery(
                          " select count(*)"
                      + "    from (select node_id from " 
                      + Util.checkSQLName(ndTblNm, 64)
                      + "           minus"
                      + "         select node_id from "
                      + Util.checkSQLName(mapTableName, 64) + ")"
      );
     
      // Counts nodes of the node table that never appear in the map table, i.e. nodes with no
      // link, which Metis never sees.
      if (nodeRes.next() ) {
        missingNodes   = nodeRes.getLong(1);
      }

     // partition 1 is reserved for the missing nodes, if any
     if(missingNodes==0)
       offset=1;
     else
       offset=2;

      // The work table is rebuilt on every call, so data left by a failed earlier run is
      // discarded.
      dropTable(conn, PartitionTable);
      stat.execute("create table "
               + Util.checkSQLName(PartitionTable, 64)
               + "(node_id number,partition_id number)"
               + " nologging"
      );

      nodeStat = conn.prepareStatement("insert into "
                       + Util.checkSQLName(PartitionTable, 64)
                       + " values(?,?)"
      );

      // load the partition file into the partition table
      conn.setAutoCommit(false);
      // Line n of the Metis output holds the zero-based partition of the node with seq_id n, so
      // line order must match the seq_id order from createMapTable.
      partRead  = new BufferedReader(new FileReader(partitionFileName));

      long seqID=0;
      long nodePartitionID=-1;
      int cnt=0;
      //read line by line from the partition file generated by Metis
      String sline = null;
      while((sline = partRead.readLine()) != null) {
       seqID++;
       // A blank or non-numeric line throws NumberFormatException, leaving the batch uncommitted
       // with autocommit still off.
       nodePartitionID = Long.parseLong(sline);
        nodeStat.setLong(1,seqID);
        // Example: Metis partition 0 is stored as 1 when no node is missing and as 2 otherwise,
        // keeping partition 1 free for the missing nodes.
        nodeStat.setLong(2,nodePartitionID+offset);
        nodeStat.addBatch();
        cnt++;
        // Flushes every 1000 rows to bound the batch size; the final flush below sends the
        // remainder.
        if ((cnt%1000)==0) nodeStat.executeBatch();
      }
      nodeStat.executeBatch();
      conn.commit();
      conn.setAutoCommit(true);


      //generate output table of node ids and partition information
      //as specified in user input
     dropTable(conn, destTableName);
      // Joins back through the map table to turn the sequential ids Metis used into real node ids.
      String sqlStmt = "create table "+Util.checkSQLName(destTableName, 64)
                        + " as select a.node_id, b.partition_id  "
                        + " from " + Util.checkSQLName(ndTblNm, 64) + " a, "
                        + Util.checkSQLName(PartitionTable, 64) + " b, "
                        + Util.checkSQLName(mapTableName, 64) + " c "
                        + " where a.node_id = c.node_id and c.seq_id=b.node_id";
      stat = conn.createStatement();
      stat.execute(sqlStmt);

      // Nodes without links get the reserved partition 1, so every node of the network ends up
      // with a partition.
      if(missingNodes!=0) {
        sqlStmt = "insert into "+Util.checkSQLName(destTableName, 64)
                 + " select node_id, 1 "
                 + "   from (select node_id from "
                 + Util.checkSQLName(ndTblNm, 64)
                 + "           minus"
                 + "         select node_id from "
                 + Util.checkSQLName(mapTableName, 64) +")";
        stat.execute(sqlStmt);
      }

      dropTable(conn, PartitionTable);
    } //try

    finally
    {
      IOUtility.close(nodeStat);
      IOUtility.close(nodeRes);
      IOUtility.close(stat);
      IOUtility.close(partRead);
    }

    return result;
  } // loadPartitionDB

  // actual work for creating the nodes neighbor and link weight list
  protected boolean createDestFileDB(Connection conn,
                                     String  netName,
                                     String  destFileName,
                                     String nodeSeqTblNam
                                     )
                                     throws java.sql.SQLException,
                                            java.io.IOException
  {
    BufferedWriter destWrite = null;

    String  destLine = "";
    long           edgeNum      = 0;
    long           maxNodID     = 0;
    boolean result = true;
    // Reopened after the writer closes so the header can overwrite the reserved first line in
    // place.
    RandomAccessFile nameFileObj = null;

    ResultSet linkRes = null;
    Statement stat = null;

    try
    {
      destWrite = new BufferedWriter(new FileWriter(destFileName));

      // edit and write first line - add padding spaces for later writing
      for(int ii=0;ii<50;ii++)
        destWrite.write(" ");
      // Reserves 50 blank characters for the header, which is only known after all rows are
      // written; a header longer than 50 characters would overwrite the data that follows.
      destWrite.newLine();


      // Each link is listed from both ends so the neighbor lists are symmetric; count(*) merges
      // parallel links into one neighbor whose weight is the number of links.
      String  getLinks = "select t.node_id, t.adj_id, count(*)"
                         + "\t from (select m1.seq_id as node_id, m2.seq_id as adj_id"
                         + "   from (select start_node_id as node_id,end_node_id as adj_id"
                         + "   from " + Util.checkSQLName(lnkTblNm, 64) + "  union all "
                         + "   select end_node_id as node_id, start_node_id as adj_id "
                         + "    from " + Util.checkSQLName(lnkTblNm, 64) + " ) adj, "
                         + Util.checkSQLName(nodeSeqTblNam, 64) + " m1, "
                         + Util.checkSQLName(nodeSeqTblNam, 64) + "     m2 "
                         + "where adj.node_id = m1.node_id and "
                         + " adj.adj_id = m2.node_id) t "
                         + "group by (t.node_id, t.adj_id) "
                         + " order by t.node_id";


      long currId = 1;
      stat = conn.createStatement();
      linkRes = stat.executeQuery(getLinks);
      boolean first=true;
      while(linkRes.next()) {
        long nonZeroId = linkRes.getLong(1);
        long adjacentNonZeroId = 0;
        long t=0;
        // Ordering by node_id means one newline per new node; every node has at least one neighbor
        // because the map table holds only nodes found in links, so no line is skipped.
        if(currId < nonZeroId) {
          currId=nonZeroId;
          if((currId%1000)==0) System.out.print(".");
          if((currId%10000)==0) System.out.println(nonZeroId);

          destWrite.newLine();
          first = true;
        }
        adjacentNonZeroId =  linkRes.getLong(2);

        if(first) {
          first = false;
        }  // no separator before the first neighbor of a node
        else {
          destWrite.write("\t");
        }
      destWrite.write(new Long(adjacentNonZeroId).toString());
       t = linkRes.getLong(3);
      destWrite.write("\t"+t); 
      edgeNum++;
       
      }


      destWrite.close();
      // seq_ids are dense from 1, so the last id seen is the node count; an empty link table gives
      // 0.
      if(edgeNum > 0)
        maxNodID  = currId;
      nameFileObj = new RandomAccessFile(destFileName,"rw");

      // header line: number of nodes, number of edges, format flag
      destLine  =   "" + maxNodID
                  + "\t" + edgeNum/2
                  + "\t" + 1
                  + "\t";
      nameFileObj.writeBytes(destLine);

    } // try

    finally
    {
      IOUtility.close(destWrite);
      IOUtility.close(nameFileObj);
      IOUtility.close(linkRes);
      IOUtility.close(stat);
    }

    return result;
  } // createDestFileDB

  protected boolean createMapTable(Connection conn,
                                   String  netName,
                                   String  nodeSeqTblNam) throws java.sql.SQLException,
                                                                 java.io.IOException
  {
    boolean result = true;
    Statement stmt = null;

    try {
      stmt = conn.createStatement();

      // drop node seq table, we will create it.
      dropTable(conn, nodeSeqTblNam);

      // rownum is assigned over the node ids in sorted order, so seq_id runs 1..N with no gaps, as
      // Metis requires.
      String sqlStmt = "create table " + Util.checkSQLName(nodeSeqTblNam, 64) 
               + " as "
                       +"  select node_id, rownum as seq_id from "
                       +"    (select a.node_id "
                       +"       from "
                       +"        (select start_node_id as node_id from "
                                  + Util.checkSQLName(lnkTblNm, 64) + "           union "
                       +"         select end_node_id as node_id from "
                                  + Util.checkSQLName(lnkTblNm, 64) + ") a"
                       +"       order by node_id)";
      stmt.execute(sqlStmt);
      // Unlike the table name, the index names are concatenated without checkSQLName.
      sqlStmt = "CREATE INDEX " + nodeSeqTblNam + "_nidx ON "
                 + nodeSeqTblNam + "(node_id)";
      stmt.execute(sqlStmt);
      sqlStmt = "CREATE INDEX " + nodeSeqTblNam + "_sidx ON "
                 + nodeSeqTblNam + "(seq_id)";
      stmt.execute(sqlStmt);

    } finally {
      IOUtility.close(stmt);
    }

    return result;
  } // createMapTable

  protected boolean getTblNms(Connection       conn,
                              String           netName) throws java.sql.SQLException
  {
    PreparedStatement tblNamesQ = null;
    boolean           result = true;
    ResultSet         metadata = null;

    try {

      // Determine name of nodes and links tables
      tblNamesQ =  conn.prepareStatement(
              "SELECT node_table_name, link_table_name "
          + " FROM user_sdo_network_metadata "
          + " WHERE network = ?");
     
      tblNamesQ.setString(1, netName);
      metadata    = tblNamesQ.executeQuery();
      // Only the first matching metadata row is used; no row leaves the table names unchanged and
      // returns false.
      if(metadata.next())
      {
        ndTblNm  = metadata.getString(1);
        lnkTblNm = metadata.getString(2);
      }
      else
      {
        result = false;              // something wrong with metadata table
      }
    } finally {
      IOUtility.close(tblNamesQ);
      IOUtility.close(metadata);
    }

    return result;
  } // getTblNms

  // common table functions
  static void dropTable(Connection connection, String tabNam)
  {
    Statement stat = null;
    try {
    // Dropping a missing table is silently skipped, and any failure is only printed, never thrown,
    // so the caller continues.
    if (!tableExists(connection, tabNam)) return;
       
    stat = connection.createStatement();
    String sqlString = "DROP TABLE " + tabNam;

       
    stat.execute(sqlString);
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      IOUtility.close(stat);
    }
  }

  static boolean tableExists(Connection connection, String tabName)
  {
    boolean           tabExists = false;
    PreparedStatement state = null;
    ResultSet         tabRes = null;
    int numRows = 0;

    if(tabName == null || connection == null)
    {
      return false;
    }
    try {
       String sqlStatement =
         "SELECT COUNT(*) "
        + "  FROM USER_TABLES "
        + "  WHERE TABLE_NAME = ?";

       state = connection.prepareStatement(sqlStatement);
       // USER_TABLES stores unquoted names in upper case, so the lookup is upper-cased to match
       // them.
       state.setString(1, tabName.toUpperCase());
       tabRes  = state.executeQuery();
       if(tabRes.next())
       {
          numRows = tabRes.getInt(1);
          if(numRows != 0)
          {
             tabExists = true;
          }
       }
       tabRes.close();
       state.close();
    } catch(Exception e) {
           // Errors are printed and reported as "table does not exist".
           e.printStackTrace();
    } finally {
      IOUtility.close(tabRes);
      IOUtility.close(state);
    }
    return tabExists;
  }
}
