package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.util.Logger;

/**
 * NetworkIOImpl retrieves a network's links, nodes and their user data
 * from the database.
 * 
 * 
 * @see oracle.spatial.network.lod.LODNetworkAdaptorSDO
 * 
 */
class NetworkIOImpl implements NetworkIO  {

  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());
  
  private NetworkMetadata metadata = null;
  private Connection conn = null;
  private LODUserDataIO[] userDataIOs;
  
  
  /*
   * Get node Ids from a network; optionally filter the nodes by the level of their links
   * @See {@link NetworkIO#readNodeIds(int)} for description
   */
  public long[] readNodeIds(int level) throws LODNetworkException {

    long[] nodeIdList=null;
    ArrayList<Long> list = new ArrayList<Long>();

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      // A level of 1 or less applies no LINK_LEVEL filter and returns every node in the node
      // table.
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        // When level is above 1, a node is matched once for every qualifying link that starts or
        // ends at it. The ids are collected into a list, not a set, so the returned array can hold
        // the same node id several times.
        String sqlStmt = "SELECT n.NODE_ID FROM "+nodeTableName+" n, "+linkTableName+" l "+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getNodeIds");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else
      {
        String sqlStmt = "SELECT NODE_ID FROM "+nodeTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","getNodeIds");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
    
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      nodeIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        nodeIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      // If handleException returns without throwing, this method returns null rather than an empty
      // array.
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodeIdList;
  }  
  
  /*
   * Get links from a network; optionally filter the links by level
   * @See {@link NetworkIO#readLinkIds(int)} for description of method
   * @throws LODNetworkException
   */ 
  public long[] readLinkIds(int level) throws LODNetworkException {

    long[] linkIdList=null;
    ArrayList<Long> list = new ArrayList<Long>();
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);

      if (level > 1) {
        String sqlStmt = "SELECT LINK_ID FROM "+linkTableName+" WHERE LINK_LEVEL >= ? ";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getLinkIds");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else
      {
        String sqlStmt = "SELECT LINK_ID FROM "+linkTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLinkIds");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
    
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
    
      linkIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        linkIdList[i++] = (Long)itr.next();

    }catch(Exception e){
      handleException(e,null);
    }finally{
      closeResultSet(rset);
      closeStatement(prepStmt);
    }
    
    return linkIdList;
  }

  /**
   * Categories are numbered 0 to n-1 in metadata order. For example, 3 categories give {0, 1, 2}.
   * The method returns null when the network has no user data metadata or no categories.
   */
  private int[] getAllUserDataCategories() {
    // User Data Metadata and handlers
    UserDataMetadata userDataMetadata  = metadata.getUserDataMetadata();

    if (userDataMetadata  == null || userDataMetadata.getNumberOfCategories() <= 0) {
      return null;
    }

    int[] userCategories = new int[userDataMetadata.getNumberOfCategories() ];
    for (int metaNo = 0; metaNo < userCategories.length ; metaNo++) {
      userCategories[metaNo] = metaNo;
    }

    return userCategories;
  }
  
  /**
   * Returns one IO per requested category, in the same order. Null or empty input gives null,
   * which the read methods pass on to readUserData.
   */
  protected LODUserDataIO[] getUserDataIOs(int[] categories) {
    
    // User Data Metadata and handlers
    if (categories == null || categories.length == 0) {
      return null;
    }
    LODUserDataIO[] ios = new LODUserDataIO[categories.length];
    for(int i = 0; i < ios.length; i++) {
      ios[i] = this.getUserDataIO(categories[i]);
    }
    return ios;
  }
  

  /**
   * With withUserData false, or with no categories defined, no user data IOs are passed to
   * readUserData.
   */
  public LogicalNode[] readLogicalNodes(int level, boolean withUserData) throws LODNetworkException {

    int[] userCategories = null;

    // withUserData selects every category the network defines. The int[] overload reads a chosen
    // subset.
    if (withUserData) {
      userCategories = getAllUserDataCategories();
    }

    return readLogicalNodes(level, userCategories);
  }

  /*
   * This function gets all the nodes and the associated user data
   * @see NetworkIO#readLogicalNodes(int, int[])
   */
  @SuppressWarnings("unchecked")
  public LogicalNode[] readLogicalNodes(int level, int[] userDataCategories) throws LODNetworkException {

    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalNode[] nodes = null;
    // Nodes are keyed by id. The level join can return one node once per matching link, and the
    // map reduces these repeats to one entry per node.
    LongHashMap<LogicalNode> hmNodes = new LongHashMap<LogicalNode>(1024);

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", n.ACTIVE";
      }
      
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        String linkClause = "n."+costAttr+activeClause+" FROM "+nodeTableName+" n, "+linkTableName+" l ";
        String sqlStmt = "SELECT n.NODE_ID, "+linkClause+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","getLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else {
        String nodeClause = "n."+costAttr+activeClause;
        String sqlStmt = "SELECT n.NODE_ID, "+nodeClause+" FROM "+nodeTableName+" n";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
      }

      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        // Columns are read by position in SELECT-list order: id, cost, then ACTIVE only if it was
        // selected. Any change to the SELECT list must be matched here.
        int pos=1;
        long nodeId = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          // Only "N", in either case, marks a node inactive. A null or any other value leaves it
          // active.
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        hmNodes.put(
            nodeId, 
            new LogicalNodeImpl(
                nodeId, cost, isActive, 1, (CategorizedUserData)null
                ));
      }
      // The result set is closed before readUserData runs, so its cursor is not held open. The
      // finally block calls closeResultSet on it again.
      closeResultSet(rset);
         
      // The keys are taken before user data is read, and the output array is sized from them.
      // readUserData therefore must not add entries to the map or remove them.
      long[] nodeIds = hmNodes.keys();
        
      // read the user data of the nodes
      readUserData(hmNodes, nodeIds, userDataIOs, "NODE");

      // convert the hash map to an array
      nodes =  new LogicalNode[nodeIds.length];
      int i=0;
      // The array follows the map's iteration order, not the order rows came back from the query.
      for (Iterator<LogicalNode> itr = hmNodes.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next())
         ;
    }
    catch (Exception e) {
      handleException(e, null);
    }
    finally {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;


  }
  

  /**
   * Behaves like readLogicalNodes(int, boolean), but for links.
   */
  public LogicalLink[] readLogicalLinks(int level, boolean withUserData) throws LODNetworkException {

    int[] userCategories = null;

    if (withUserData) {
      userCategories = getAllUserDataCategories();
    }

    return readLogicalLinks(level, userCategories);
  }


  @SuppressWarnings("unchecked")
  public LogicalLink[] readLogicalLinks(int level, int[] userDataCategories) throws LODNetworkException {

    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalLink[] links = null;
    // Links are keyed by LINK_ID. A repeated id keeps only the last row read.
    LongHashMap<LogicalLink> hmLinks = new LongHashMap<LogicalLink>(1024);
    
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String costAttr = metadata.getLinkCostColumn();
      
      // LINK_LEVEL, BIDIRECTED and ACTIVE are optional columns. Each is added to the SELECT list
      // only when present in the link table, and this changes the column positions read below.
      boolean levelExists = columnExists(linkTableName,"LINK_LEVEL");
      String levelAttr = "";
      if (levelExists)
      {
          levelAttr = ", LINK_LEVEL";
      }
      
      boolean bidirectedExists = columnExists(linkTableName,"BIDIRECTED");
      String bidirectedAttr = "";
      if (bidirectedExists)
      {
          bidirectedAttr = ", BIDIRECTED";
      }
      
      boolean activePropertyExists = columnExists(linkTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      if (level > 1) {
        String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName+" WHERE LINK_LEVEL >= ?";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalLinks");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1, level);
      }
      else {
       // Get all the links
        String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName;
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readLogicalLinks");
        prepStmt = conn.prepareStatement(sqlStmt);
      }
      
      rset = prepStmt.executeQuery();
      while(rset.next())
      {
        // The read order must follow the SELECT list: id, start, end, cost, then level, bidirected
        // and active, each only if selected. Skipping a read shifts every later column.
        int pos=1;
        long linkId = rset.getLong(pos++);
        long startNodeId = rset.getLong(pos++);
        long endNodeId = rset.getLong(pos++);  
        double cost = rset.getDouble(pos++);
        // A link with no LINK_LEVEL column defaults to level 1.
        int theLevel = 1;
        boolean isBidirected = false;
        boolean isActive=true;
        
        
        if (levelExists)
        {
          theLevel = rset.getInt(pos++);
        }
        
        
        if (bidirectedExists)
        {
          String bidirectedStr = rset.getString(pos++);
          // Only "Y", in either case, marks a link bidirected. A null or "N" leaves it one-way.
          if ("Y".equalsIgnoreCase(bidirectedStr))
          {
            isBidirected = true;
          }
        }
        else
        {
          // Without a BIDIRECTED column, every link takes its direction from the network:
          // bidirected exactly when the network is undirected.
          isBidirected = ! metadata.isDirected();
        }
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          // Only "N", in either case, marks a link inactive.
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }

        hmLinks.put(
            linkId,
            new LogicalLinkImpl(
                linkId, theLevel, startNodeId, endNodeId, cost, isBidirected,isActive, (CategorizedUserData)null));
      }
      closeResultSet(rset);
      
      long[] linkIds = hmLinks.keys();
      // read the user data of the links
      readUserData(hmLinks, linkIds, userDataIOs, "LINK");

      // convert the hash map to an array
      links = new LogicalLink[linkIds.length];
      int i=0;
      for (Iterator<LogicalLink> itr = hmLinks.valuesIterator(); itr.hasNext(); links[i++] = itr.next());

    }
    catch (Exception e) {
      handleException(e, null);
    }
    finally {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return links;

  }

  /*
   * Get random subset of node ids from a network
   * @See {@link NetworkIO#readRandomNodeIds(int)} for description of method
   * @throws LODNetworkException
   */
  @SuppressWarnings("unused")
  public long[] readRandomNodeIds(int requestedCount) throws LODNetworkException {
    
    long[] nodeIdList=null;
    
    // The percentage is the requested count over the total node count. For example, 50 of 1000
    // nodes gives 5.0. This call sits outside the try, so its failure does not go through
    // handleException.
    double samplePercent = ((double)requestedCount)*100/readNumberOfNodes(1);
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      // SAMPLE selects rows by percentage, so the result size only approximates requestedCount and
      // may be larger, smaller or empty.
      String sqlStmt = "SELECT NODE_ID FROM "+nodeTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomNodeIds");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);

    
      rset = prepStmt.executeQuery();
    
      ArrayList<Long> list = new ArrayList<Long>();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      nodeIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        nodeIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodeIdList;
  }

  /*
   * Get random subset of link ids from a network
   * @See {@link NetworkIO#readRandomLinkIds(int)} for description of method
   * @throws LODNetworkException
   */
  @SuppressWarnings("unused")
  public long[] readRandomLinkIds(int requestedCount) throws LODNetworkException {
    
    long[] linkIdList=null;
    
    // The percentage is the requested count over the total link count. For example, 20 of 400
    // links gives 5.0. The returned size is only approximate.
    double samplePercent = ((double)requestedCount)*100/readNumberOfLinks(1);
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      // Get the Links from the link table
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String sqlStmt = "SELECT LINK_ID FROM "+linkTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLinkIds");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);

    
      rset = prepStmt.executeQuery();
    
      ArrayList<Long> list = new ArrayList<Long>();
      while(rset.next())
      {
        list.add(rset.getLong(1));
      }
      linkIdList = new long[list.size()];
      int i=0;
      Iterator itr = list.iterator();
      while(itr.hasNext())
        linkIdList[i++] = (Long)itr.next();

    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return linkIdList;
  }

  /*
   * Get a random node id
   * @see {@link NetworkIO#readRandomNodeId()} for description of method
   * @throws LODNetworkException
   */
  public long readRandomNodeId() throws LODNetworkException {
    
    // The id is taken from a one-row sample, so which node it is varies from call to call.
    long retVal = readRandomNodeIds(1)[0];
    return retVal;
  }

  /*
   * Get a random link id
   * @see {@link NetworkIO#readRandomLinkId()} for description of method
   * @throws LODNetworkException
   */
  public long readRandomLinkId() throws LODNetworkException {
    
    long retVal = readRandomLinkIds(1)[0];
    return retVal;
  }

  /*
   * This function gets a random sample of the nodes and the associated user data
   * @see NetworkIO#readRandomLogicalNodes(int, int[])
   */
  public LogicalNode[] readRandomLogicalNodes(int requestedCount, int[] userDataCategories) throws LODNetworkException {
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    // This is the same percentage as in readRandomNodeIds, so the number of nodes returned is
    // approximate.
    double samplePercent = ((double)requestedCount)*100/readNumberOfNodes(1);
    
    LogicalNode[] nodes = null;
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      String sqlStmt = "SELECT NODE_ID, "+costAttr+activeClause+" FROM "+nodeTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLogicalNodes");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);
      rset = prepStmt.executeQuery();
      
      // The sample can repeat a node id only if the table does. The map would then keep the last
      // row for that id.
      LongHashMap<LogicalNode> nodeList = new LongHashMap<LogicalNode>(1024);
      while(rset.next())
      {
        int pos = 1;
        long id = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        LogicalNode aNode = new LogicalNodeImpl(id, cost, isActive, 1, (CategorizedUserData)null);
        
        nodeList.put(aNode.getId(), aNode);
      }

      // read the user data of the nodes
      this.readUserData(nodeList, nodeList.keys(), userDataIOs,"NODE");
      
      // convert the hash map to an array
      nodes =  new LogicalNode[nodeList.size()];
      int i=0;
      for (Iterator<LogicalNode> itr = nodeList.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next());
        
    }catch (Exception e) {
        handleException(e, null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;
  }
  /*
   * get a random sample of links with associated metadata attributes
   * @see NetworkIO#readRandomLogicalLinks(int, int[])
   */
  @SuppressWarnings("unchecked")
  public LogicalLink[] readRandomLogicalLinks(int requestedCount, int[] userDataCategories) throws LODNetworkException {
    
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    // Percentage of all links, with the same approximation as readRandomLinkIds.
    double samplePercent = ((double)requestedCount)*100/readNumberOfLinks(1);

    LogicalLink[] links = null;
    LongHashMap<LogicalLink> hmLinks = new LongHashMap<LogicalLink>(1024);

    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String costAttr = metadata.getLinkCostColumn();
      
      boolean levelExists = columnExists(linkTableName,"LINK_LEVEL");
      String levelAttr = "";
      if (levelExists)
      {
          levelAttr = ", LINK_LEVEL";
      }
      
      boolean bidirectedExists = columnExists(linkTableName,"BIDIRECTED");
      String bidirectedAttr = "";
      if (bidirectedExists)
      {
          bidirectedAttr = ", BIDIRECTED";
      }
      
      boolean activePropertyExists = columnExists(linkTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", ACTIVE";
      }

      // The sample query selects the same optional columns in the same order as readLogicalLinks,
      // so the positional reads below line up.
      String sqlStmt = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "+costAttr+levelAttr+bidirectedAttr+activeClause+" FROM "+linkTableName+" SAMPLE(?)";
      logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readRandomLogicalLinks");
      prepStmt = conn.prepareStatement(sqlStmt);
      prepStmt.setDouble(1,samplePercent);
      rset = prepStmt.executeQuery();

      while(rset.next())
      {
        int pos=1;
        long linkId = rset.getLong(pos++);
        long startNodeId = rset.getLong(pos++);
        long endNodeId = rset.getLong(pos++);  
        double cost = rset.getDouble(pos++);
        int theLevel = 1;
        boolean isBidirected = false;
        boolean isActive=true;
        if (levelExists)
        {
          theLevel = rset.getInt(pos++);
        }
        if (bidirectedExists)
        {
          String bidirectedStr = rset.getString(pos++);
          if ("Y".equalsIgnoreCase(bidirectedStr))
          {
            isBidirected = true;
          }
        }
        else
        {
          isBidirected = ! metadata.isDirected();
        }
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        hmLinks.put(
            linkId,
            new LogicalLinkImpl(linkId, theLevel, startNodeId, endNodeId, cost, isBidirected,isActive, (CategorizedUserData)null));
        

      }
      
      // read the user data of the links
      this.readUserData(hmLinks, hmLinks.keys(), userDataIOs, "LINK");
      
      // convert the hash map to an array
      links = new LogicalLink[hmLinks.size()];
      int i=0;
      for (Iterator<LogicalLink> itr = hmLinks.valuesIterator(); itr.hasNext(); links[i++] = itr.next());
    
    }catch(Exception e)
    {
      handleException(e,null);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(prepStmt);
    }
    return links;
  }

  @SuppressWarnings("unchecked")
  public LogicalNode[] readArbitraryLogicalNodes(int level, int requestedCount, int[] userDataCategories) throws LODNetworkException {
    
    LODUserDataIO[] userDataIOs = this.getUserDataIOs(userDataCategories);

    LogicalNode[] nodes = null;
    
    PreparedStatement prepStmt = null;
    ResultSet rset = null;
    try{
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String costAttr = metadata.getNodeCostColumn();
      // The "n." prefix is needed because the node table is aliased and, at higher levels, joined
      // with the link table.
      if (costAttr != null)
      {
        costAttr = "n."+costAttr;
      }
      
      boolean activePropertyExists = columnExists(nodeTableName,"ACTIVE");
      String activeClause = "";
      if (activePropertyExists)
      {
        activeClause = ", n.ACTIVE";
      }
      
      if (level > 1) {
        String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
        String linkClause = costAttr+activeClause+" FROM "+nodeTableName+" n, "+linkTableName+" l ";
        // ROWNUM limits joined rows, not distinct nodes. A node on several qualifying links uses
        // up several rows, so fewer than requestedCount distinct nodes may come back.
        String sqlStmt = "SELECT n.NODE_ID, "+linkClause+" WHERE l.LINK_LEVEL >= ? "+
            " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID ) "+" AND ROWNUM <= ?";
        logger.debug("Query String: "+sqlStmt+"["+level+"]","LODNetworkAdaptorSDO","readArbitraryLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        // The parameter order must match the placeholders: LINK_LEVEL first, then the ROWNUM
        // limit.
        prepStmt.setInt(1, level);
        prepStmt.setInt(2, requestedCount);        
      }
      else
      {
        String nodeClause = costAttr+activeClause;
        String sqlStmt = "SELECT n.NODE_ID, "+nodeClause+" FROM "+nodeTableName+" n WHERE ROWNUM <= ?";
        logger.debug("Query String: "+sqlStmt,"LODNetworkAdaptorSDO","readArbitraryLogicalNodes");
        prepStmt = conn.prepareStatement(sqlStmt);
        prepStmt.setInt(1,requestedCount);
        
      }
      
      
      rset = prepStmt.executeQuery();
      // The initial capacity is requestedCount, the most rows the ROWNUM limit allows.
      LongHashMap<LogicalNode> nodeList = new LongHashMap<LogicalNode>(requestedCount);
      while(rset.next())
      {
        int pos=1;
        long id = rset.getLong(pos++);
        double cost = rset.getDouble(pos++);
        boolean isActive=true;
        if (activePropertyExists)
        {
          String activeValue = rset.getString(pos++);
          // Only "N", in either case, marks the node inactive, as in the other node readers.
          if ("N".equalsIgnoreCase(activeValue))
          {
            isActive=false;
          }
        }
        
        LogicalNode aNode = new LogicalNodeImpl(id, cost, isActive, 1, (CategorizedUserData)null);
        
        nodeList.put(aNode.getId(), aNode);
      }

      // read the user data of the nodes
      this.readUserData(nodeList, nodeList.keys(), userDataIOs, "NODE");
      
      
      // convert the hash map to an array
      nodes =  new LogicalNode[nodeList.size()];
      int i=0;
      for (Iterator<LogicalNode> itr = nodeList.valuesIterator(); itr.hasNext(); nodes[i++] = itr.next());
        
    }catch (Exception e) {
        handleException(e, null);
    }
    finally
    {
        closeResultSet(rset);
        closeStatement(prepStmt);
    }
    return nodes;
  }

}
