package oracle.spatial.network.lod;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
  private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private Connection conn;


  /**
   * Holds the radius row. direction is 1 for "F" and 2 for "B".
   */
  private static class BufferDescription
  {
    private double radius;
    private int direction;
    private BufferDescription(double radius, int direction)
    {
      this.radius = radius;
      this.direction = direction;
    }
  }

  /**
   * Holds one row of the buffer link table. A start percentage above the end percentage marks a
   * backward interval.
   */
  private static class LinkIntervalCost
  {
	long linkId;
	double startPercentage;
	double endPercentage;
	double startCost;
	double endCost;

	LinkIntervalCost(long linkId, 
	  double startPercentage, double endPercentage,
	  double startCost, double endCost)
    {
      this.linkId = linkId;
  	  this.startPercentage = startPercentage;
  	  this.endPercentage = endPercentage;
      this.startCost = startCost;
      this.endCost = endCost;
    }
  }

  // **************************************************************************
  public NetworkBuffer readNetworkBuffer(NetworkMetadata metadata, long bufferId)
    throws LODNetworkException
  {
    // All five buffer table names share this base and differ only in suffix. Reads, writes and
    // deletes must derive them the same way.
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";

    BufferDescription bufferRadius = readNetworkBufferRadius(bufferId, networkBufferRadiusTableName);

    NetworkBuffer buffer = new NetworkBuffer(bufferRadius.radius, bufferRadius.direction);

    // Central nodes are added before central links, so in the buffer's central point list the node
    // points come first.
    long[] nodeIds = readNetworkBufferCentralNodes(bufferId, networkBufferCentralNodesTableName);
    if (nodeIds != null)
    {
      for (int i = 0; i < nodeIds.length; i++)
      {
        buffer.addCentralPoint(new PointOnNet(nodeIds[i]));
      }
    }

    PointOnNet[] pointOnNet = readNetworkBufferCentralLinks(bufferId, networkBufferCentralLinksTableName);
    if (pointOnNet != null)
    {
      for (int i = 0; i < pointOnNet.length; i++)
      {
        buffer.addCentralPoint(pointOnNet[i]);
      }
    }

    // Reached nodes and link intervals are read after the radius and the central points have been
    // set on the buffer.
    readNetworkBufferNodes(bufferId, networkBufferNodesTableName, buffer, metadata);
    readNetworkBufferLinks(bufferId, networkBufferLinksTableName, buffer, metadata);     

    return buffer;
  }

  // **************************************************************************
  private BufferDescription readNetworkBufferRadius(long bufferId, String networkBufferRadiusTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    BufferDescription desc = null;

    try
    {
      String sqlStr = "select radius, direction from " + networkBufferRadiusTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      // desc stays null when no row matches bufferId.
      if (rset.next())
      {
        double radius = rset.getDouble(1);
        String direction = rset.getString(2);
        // direction is stored as "F" (1) or "B" (2)
        int directionType = 1;
        // The comparison ignores case. A null or unrecognised value maps to 1, as does "F".
        if ("B".equalsIgnoreCase(direction))
        {
          directionType = 2;
        }
        desc = new BufferDescription(radius, directionType);
      }
      return desc;
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private long[] readNetworkBufferCentralNodes(long bufferId, String networkBufferCentralNodesTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    long[] results = null;

    try
    {
      String sqlStr = "select NODE_ID" +
        " from " + networkBufferCentralNodesTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList<Long> vec = new ArrayList<Long>();
      while (rset.next())
      {
        vec.add(rset.getLong(1));
      }
      int size = vec.size();
      // No matching rows yields null rather than an empty array, and callers test for null.
      if (size > 0)
      {
        results = new long[size];
        for (int i = 0; i < size; i++)
        {
          results[i] = ((Long)vec.get(i)).longValue();
        }
      }
      return results;
      
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private PointOnNet[] readNetworkBufferCentralLinks(long bufferId, String networkBufferCentralLinksTableName)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    PointOnNet[] results = null;

    try
    {
      String sqlStr = "select LINK_ID, PERCENTAGE" +
        " from " + networkBufferCentralLinksTableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList<PointOnNet> vec = new ArrayList<PointOnNet>();
      while (rset.next())
      {
        vec.add(new PointOnNet(rset.getLong(1), rset.getDouble(2)));
      }
      int size = vec.size();
      // As with central nodes, no matching rows yields null, not an empty array.
      if (size > 0)
      {
        results = new PointOnNet[size];
        for (int i = 0; i < size; i++)
        {
          results[i] = (PointOnNet)vec.get(i);
        }
      }
      return results;
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  private void readNetworkBufferNodes(long bufferId, String tableName,
    NetworkBuffer buffer, NetworkMetadata metadata)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
	LongHashMap<Double> nodeCosts = new LongHashMap<Double>();

    try
    {
      String sqlStr = "select NODE_ID, COST" +
        " from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      while (rset.next())
      {
        // The primary key (BUFFER_ID, NODE_ID) allows one cost per node, so no key is overwritten
        // here.
        nodeCosts.put(rset.getLong(1), rset.getDouble(2));
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }

    // An empty result returns early, so readLogicalNodes is never called with no ids.
    if (nodeCosts.size() == 0)
    {
      return;
    }

    LogicalNode[] nodes = readLogicalNodes(metadata, nodeCosts.keys(), null);
    for (int i=0; i < nodes.length; i++)
    {
      LogicalNode node = nodes[i];
      // Each node returned by readLogicalNodes must have a cost in nodeCosts, otherwise unboxing
      // the null throws.
      double cost = nodeCosts.get(node.getId()).doubleValue();
      buffer.addNode(node, new double[] {cost});
    }
  }
  
  // **************************************************************************
  private void readNetworkBufferLinks(long bufferId, String tableName,
    NetworkBuffer buffer, NetworkMetadata metadata)
    throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    ResultSet rset = null;
    LinkIntervalCost[] result = null;


	try
    {
      String sqlStr = "select LINK_ID, START_PERCENTAGE, END_PERCENTAGE,  START_COST, END_COST" +
        " from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      rset = preStmt.executeQuery();
      ArrayList vec = new ArrayList();
      while (rset.next())
      {
        long linkId = rset.getLong(1);
        double startPercentage = rset.getDouble(2);
        double endPercentage = rset.getDouble(3);
        double startCost = rset.getDouble(4);
        double endCost = rset.getDouble(5);
	    vec.add(new LinkIntervalCost(linkId, startPercentage, endPercentage, 
					startCost, endCost));
      }
      int size = vec.size();
      if (size > 0)
      {
        result = new LinkIntervalCost[size];
        for (int i = 0; i < size; i++)
        {
          result[i] = (LinkIntervalCost)vec.get(i);
        }
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeResultSet(rset);
      closeStatement(preStmt);
    }

    // result is null when the buffer has no link rows.
    if (result == null || result.length == 0)
    {
      return;
    }

    // One link can have several interval rows, because the primary key includes both percentages.
    // The set collapses repeated link ids so each link is read once.
    LongHashSet linkIdSet = new LongHashSet(result.length);

    for (int i = 0; i < result.length; i++)
    {
      linkIdSet.add(result[i].linkId);
	}
	
	LogicalLink[] links = readLogicalLinks(metadata, linkIdSet.toArray(), null);
	LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(links.length);
	for (int i = 0; i < links.length; i++)
	{
		LogicalLink link = links[i];
		linkMap.put(link.getId(), link);
	}

	for (int i = 0; i < result.length; i++)
	{
		LinkIntervalCost intervalCost = result[i];

		LogicalLink link = linkMap.get(intervalCost.linkId);

		double[] forwardCosts = null;
		double[] backwardCosts = null;
		// Cost per unit of percentage along the link. For example, start 0.2 and end 0.7 with
		// costs 10 and 20 give 10 / 0.5 = 20. Equal percentages give a zero divisor, and double
		// division then yields infinity or NaN rather than throwing.
		double costPerUnit = (intervalCost.endCost - intervalCost.startCost) / 
			(intervalCost.endPercentage - intervalCost.startPercentage);
		// An interval whose start percentage is at or below its end is stored as forward cost. A
		// reversed interval is stored as backward cost, with the sign flipped so it is positive
		// again. For example, 0.7 to 0.2 with costs 10 and 20 gives -20, stored as 20. Only one of
		// the two arrays is ever non-null.
		if (intervalCost.startPercentage <= intervalCost.endPercentage)
		{
			forwardCosts = new double[1];
			forwardCosts[0] = costPerUnit;
		}
		else
		{
			backwardCosts = new double[1];
			backwardCosts[0] = -costPerUnit;
		}

		NetworkBuffer.DoubleInterval[] interval = new NetworkBuffer.DoubleInterval[1];
		interval[0] = new NetworkBuffer.DoubleInterval(
			intervalCost.startPercentage, intervalCost.endPercentage);

		NetworkBuffer.LinkIntervals linkIntervals = 
			new NetworkBuffer.LinkIntervals(link, interval);
		buffer.addLinkIntervals(linkIntervals, forwardCosts, backwardCosts);
    }
  }


  // **************************************************************************
  public void deleteNetworkBuffer(NetworkMetadata metadata,long bufferId)
    throws LODNetworkException
  {
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";

    // Only the radius table is checked. If it exists, the other four tables are assumed to exist
    // too, and a delete against a missing one fails with LODNetworkException.
    if (!isTableExist(networkBufferRadiusTableName))
    {
       return;
    }

    // The dependent rows are removed first and the radius row last. If a step fails, the radius
    // row therefore still marks the buffer as present.
    deleteNetworkBuffer(bufferId, networkBufferNodesTableName);
    deleteNetworkBuffer(bufferId, networkBufferLinksTableName);
    deleteNetworkBuffer(bufferId, networkBufferCentralNodesTableName);
    deleteNetworkBuffer(bufferId, networkBufferCentralLinksTableName);
    deleteNetworkBuffer(bufferId, networkBufferRadiusTableName);
  }


  // **************************************************************************
  private void deleteNetworkBuffer(long bufferId, String tableName)
     throws LODNetworkException
  {
    PreparedStatement preStmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "delete from " + tableName +
        " where BUFFER_ID = ?";
      preStmt = conn.prepareStatement(sqlStr);
      preStmt.setLong(1, bufferId);

      preStmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(preStmt);
    }
  }

  // **************************************************************************
  public long writeNetworkBuffer(NetworkMetadata metadata,
    NetworkBuffer buffer)
    throws LODNetworkException
  {
    // A fresh id comes from getNextId, and the buffer is written under it with the same steps as
    // an explicit id.
    long newBufferId = getNextId();
    writeNetworkBuffer(metadata, buffer, newBufferId);
    return newBufferId;
  }


 private long getMaxNetworkBufferId(NetworkMetadata metadata)
    throws LODNetworkException
 {
	long id = 0L;
	PreparedStatement pstmt = null;
    ResultSet rstmt = null;

    try
    {
      String quadrilateralTableName = trimTail(metadata.getName(), 21);
  
      String tableName =  quadrilateralTableName + "_NBR$";

      if(tableName == null || tableName.trim().length() == 0 ||
        !isTableExist(tableName))
        return 0;

      String sqlStr = "SELECT MAX(BUFFER_ID) FROM " + tableName;
      pstmt = conn.prepareStatement(sqlStr);

      logger.debug("Query String: " + sqlStr ,
        "LODNetworkAdaptorSDO", "getMaxNetworkBufferId");

      rstmt = pstmt.executeQuery();
      // MAX over an empty table returns SQL NULL, which getLong reads as 0. A missing table also
      // gives 0.
      if (rstmt.next())
      {
        id = rstmt.getLong(1);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rstmt);
      closeStatement(pstmt);
    }

    return id;
 }

  // **************************************************************************
  public void writeNetworkBuffer(NetworkMetadata metadata,
    NetworkBuffer buffer, long networkBufferId)
    throws LODNetworkException
  {
    String baseTableName = trimTail(metadata.getName(), 21);
    String networkBufferRadiusTableName = baseTableName + "_NBR$";
    String networkBufferCentralNodesTableName = baseTableName + "_NBCN$";
    String networkBufferCentralLinksTableName = baseTableName + "_NBCL$";
    String networkBufferNodesTableName = baseTableName + "_NBN$";
    String networkBufferLinksTableName = baseTableName + "_NBL$";
    

    // create any buffer table that does not exist yet
    if (!isTableExist(networkBufferRadiusTableName))
    {
      createNetworkBufferRadiusTable(networkBufferRadiusTableName);
    }

    if (!isTableExist(networkBufferCentralNodesTableName))
    {
      createNetworkBufferCentralNodeTable(networkBufferCentralNodesTableName);
    }

    if (!isTableExist(networkBufferCentralLinksTableName))
    {
      createNetworkBufferCentralLinkTable(networkBufferCentralLinksTableName);
    }


    if (!isTableExist(networkBufferNodesTableName))
    {
      createNetworkBufferNodeTable(networkBufferNodesTableName);
    }

    if (!isTableExist(networkBufferLinksTableName))
    {
      createNetworkBufferLinkTable(networkBufferLinksTableName);
    }

    // The radius row is written first. Its table's primary key is BUFFER_ID alone, so reusing an
    // existing id fails here, before any central, node or link rows are added for this call.
    insertNetworkBufferRadius(networkBufferId, buffer.getRadius(),
      buffer.getDirection(), networkBufferRadiusTableName);

    PointOnNet[] centralPoints = buffer.getCentralPoints();
    ArrayList nodes = new ArrayList(centralPoints.length);
    ArrayList links = new ArrayList(centralPoints.length);
    // Central points are split by kind. Node points go to the central node table and link points,
    // with their percentage, go to the central link table.
    for (int i = 0; i < centralPoints.length; i++)
    {
      PointOnNet point = centralPoints[i];
      if (point.isNode())
      {
        nodes.add(point);        
      }
      else
      {
        links.add(point);        
      }
    }

    if (nodes.size() > 0)
    {
      long[] nodeIds = new long[nodes.size()];
      for (int i = 0; i < nodes.size(); i++)
      {
        nodeIds[i] = ((PointOnNet)nodes.get(i)).getNodeId();
      }
      insertNetworkBufferCentralNodes(networkBufferId, nodeIds,
        networkBufferCentralNodesTableName);
    }

	if (links.size() > 0)
    {
      insertNetworkBufferCentralLinks(networkBufferId, (PointOnNet [])links.toArray(new PointOnNet[0]), 
        networkBufferCentralLinksTableName);
    }

	LogicalNode[] reachedNodes = buffer.getElements().getNodes();
	// A null node array skips the node table entirely, and no rows are written.
	if (reachedNodes != null)
	{
		LongHashMap<Double> nodeCosts = new LongHashMap<Double>(reachedNodes.length);
		for (int i = 0; i < reachedNodes.length; i++)
		{
			long nodeId = reachedNodes[i].getId();
			double[] costs = buffer.getNodeCosts(nodeId);
			// Only the first cost of each reached node is stored, matching the single COST column
			// read back in readNetworkBufferNodes.
			nodeCosts.put(nodeId, costs[0]);
		}
	    insertNetworkBufferNodes(networkBufferId, nodeCosts, networkBufferNodesTableName);
	}

	insertNetworkBufferLinks(networkBufferId, buffer, networkBufferLinksTableName);
  }

  // **************************************************************************
  private void createNetworkBufferRadiusTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "RADIUS NUMBER, " +
        "DIRECTION VARCHAR2(1) )";

      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      // The constraint and index names append two more characters to the table name. The longest
      // derived name is the base plus "_NBCN$" plus "PK" or "ID", eight characters past the base.
      // A 21-character base gives 29, and the total must fit the database's identifier length
      // limit.
      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferRadiusTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }


  // **************************************************************************
  private void createNetworkBufferCentralNodeTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "NODE_ID NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      // The primary key already leads with BUFFER_ID. This index separately covers the lookups by
      // BUFFER_ID that every read and delete uses.
      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferCentralLinkTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "LINK_ID NUMBER, " +              
        "PERCENTAGE NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +  
        "LINK_ID, PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferCentralLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferNodeTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = "create table " + tableName + " ( " +
        "BUFFER_ID NUMBER, " +
        "NODE_ID NUMBER, " +
		"COST NUMBER )";
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "NODE_ID )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferNodeTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void createNetworkBufferLinkTable(String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;

    try
    {
      sqlStr = new StringBuilder().
	    append("create table ").
		append(tableName).
		append(" ( BUFFER_ID NUMBER, LINK_ID NUMBER, ").
		append(" START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, ").
		append(" START_COST NUMBER, END_COST NUMBER )").
		toString();
      logger.debug("SQL String 1: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "alter table " + tableName + " add constraint " +
        tableName + "PK primary key ( BUFFER_ID, " +
        "LINK_ID, START_PERCENTAGE, " +
		"END_PERCENTAGE )";
      logger.debug("SQL String 2: " + sqlStr,
        "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();

      sqlStr = "create index " +  tableName + "ID on " + tableName +
        " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + sqlStr,
         "LODNetworkAdaptorSDO", "createNetworkBufferLinkTable");
      cstmt = conn.prepareCall(sqlStr);
      cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferRadius(long bufferId,
    double radius, int direction, String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      // If the saved mode is true, restoring it through JDBC in the finally block commits this
      // insert. If it is false, the commit is left to the caller.
      conn.setAutoCommit(false);

      sqlStr = new StringBuilder().
        append("insert into ").
	    append(tableName).
		append(" (BUFFER_ID, RADIUS, DIRECTION) ").
		append(" values (?, ?, ?)").toString();

      logger.debug("SQL String 1: " + sqlStr +
         "[" + bufferId + ", " + radius + "]",
         "LODNetworkAdaptorSDO", "insertNetworkBufferRadius");

      cstmt = conn.prepareCall(sqlStr);

      cstmt.setLong(1, bufferId);
      cstmt.setDouble(2, radius);

	  // direction 2 is stored as "B", anything else as "F"
	  String direct = "F";
      if (direction == 2)
      {
        direct = "B";
      }
      cstmt.setString(3, direct);

	  cstmt.execute();
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferCentralNodes(long bufferId,
    long[] nodeIds, String tableName)
    throws LODNetworkException
  {
    int execBatchSize = 500;
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      // The same save, disable and restore of auto-commit applies here. The insert is committed
      // only if auto-commit was on when the method was entered.
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", NODE_ID) values (?, ?)";
      logger.debug("SQL String 1: " + sqlStr ,
        "LODNetworkAdaptorSDO", "insertNetworkBufferCentralNodes");
      cstmt = conn.prepareCall(sqlStr);

      for (int i = 0; i < nodeIds.length; i++)
      {
          cstmt.setLong(1, bufferId);
          cstmt.setLong(2, nodeIds[i]);
          cstmt.addBatch();
          // Rows are sent in groups of 500. For 1200 ids, batches run after the 500th and 1000th
          // rows, and the last 200 go in the trailing call. For 1000 ids there is no trailing
          // call. An empty array executes nothing.
          if ((i+1) % execBatchSize == 0)
          {
            cstmt.executeBatch();
          }
      }

      // This sends the rows left over from the last full group of 500.
      if (nodeIds.length % execBatchSize != 0)
      {
        cstmt.executeBatch();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferCentralLinks(long bufferId,
	PointOnNet[] links, String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", LINK_ID, PERCENTAGE" +
		") values (?, ?, ?)";

      cstmt = conn.prepareCall(sqlStr);

	  // The primary key (BUFFER_ID, LINK_ID, PERCENTAGE) makes a repeated link point fail the
	  // insert. Rows are executed one at a time, not batched.
	  for (int i = 0; i < links.length; i++)
      {
        PointOnNet point = links[i];
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, point.getLinkId());
        cstmt.setDouble(3, point.getPercentage());
        cstmt.execute();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
  private void insertNetworkBufferNodes(long bufferId,
    LongHashMap<Double> nodeCosts,
    String tableName)
    throws LODNetworkException
  {
    CallableStatement cstmt = null;
    String sqlStr = null;
    boolean origAutoCommit = false;

    try
    {
      origAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      sqlStr = "insert into " + tableName + " (BUFFER_ID" +
        ", NODE_ID, COST" +        
        ") values (?, ?, ?)";

      cstmt = conn.prepareCall(sqlStr);

      // Rows are inserted in the key order of the map, which carries no meaning for the table.
      long ids[] = nodeCosts.keys();
      for (int i = 0; i < ids.length; i++)
      {
        long nodeId = ids[i];
		double cost = nodeCosts.get(nodeId).doubleValue();
        cstmt.setLong(1, bufferId);
        cstmt.setLong(2, nodeId);
        cstmt.setDouble(3, cost);
        cstmt.execute();
      }
    }
    // will catch both exception and runtime exception
    catch (Exception ex)
    {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
    finally
    {
      closeStatement(cstmt);
      setAutoCommit(conn, origAutoCommit);
    }
  }

  // **************************************************************************
 }
