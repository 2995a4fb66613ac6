package oracle.spatial.router.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LRUCachingHandler;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.UserDataImpl;
import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.LODConfig;
import oracle.spatial.router.ndm.RouterUserDataIO;
import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.router.util.RouterVersion;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * The Network class wraps objects that handle routing network dataaccess.
 */
public class Network
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.engine.Network");
 
  /* The Network Analyst for this network. */
  private NetworkAnalyst networkAnalyst;

  /* The Io subsystem to connect to DB. */
  private CachedNetworkIO networkIO;
  
  /* The network name for this network */
  private String networkName;

  private RouterVersion routerVersion;

  private RouterDataSource routerDataSource;
  
  /* Array for user data */
  private LODUserDataIO[] networkUDIOs = new LODUserDataIO[2];

  private final static int xCoordIndex = 0;
  private final static int yCoordIndex = 1;

  /**
   * Constructor for a Network object
   * 
   * Note that this constructor actually creates objects that perform I/O to a 
   * database.
   */
  public Network(RouterDataSource routerDataSource, String networkName,
                 int nodePartitionSlackFactor)
    throws Exception
  {
    // Sizes the level-1 partition cache as the largest per-partition node count times the slack
    // factor. The value stays 0 if the node table returns no rows.
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    int maxPartitionNodeCount = 0;

    // Do a query to determine how many nodes can live in an in-memory partition.
    final String query = "SELECT MAX(COUNT(node_id)) FROM node GROUP BY partition_id";
    try
    {
      conn = routerDataSource.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);
      while (rs.next()) maxPartitionNodeCount = rs.getInt(1) * nodePartitionSlackFactor;
    }
    catch (SQLException sqle)
    {
      throw new RoutingEngineException("[REE-0113: SQLException caught while trying to query database for partition node count: [" + sqle.getMessage() + "]]");
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
        if (conn != null) conn.close();
      }
      catch (Exception e)
      {
        // Ignore failures while closing resources.
      }
    }

    routerVersion = new RouterVersion(routerDataSource);

    ConfigManager config = LODNetworkManager.getConfigManager();
    log.debug("Network Name: " + networkName);
    
    // Set up LODConfig for this network.
    LODConfig lodConfig = config.getConfig(networkName);
    HashMap cachingPolicies = lodConfig.getCachingPolicies();
    CachingPolicy policy = (CachingPolicy)
    lodConfig.getCachingPolicies().get(Integer.valueOf(1));
    // This must be set on policy 1 before cloning, because policy 2 starts as a copy of policy 1
    // and then overrides its own limits.
    policy.setMaxNumberOfNodes(maxPartitionNodeCount);
    cachingPolicies.put(Integer.valueOf(2),
                        (CachingPolicy)policy.clone());
    CachingPolicy policy2 = (CachingPolicy)
    lodConfig.getCachingPolicies().get(Integer.valueOf(2));
    // Level 2 has no node limit. It uses an LRU caching handler, and partition 0 is kept resident.
    policy2.setMaxNumberOfNodes(Integer.MAX_VALUE);
    policy2.setCachingHandler(new LRUCachingHandler());
    policy2.addResidentPartition(0);

    // The blob translator class must match the database version reported by RouterVersion.
    if (routerVersion.is10g())
      lodConfig.setPartitionBlobTranslator("oracle.spatial.router.ndm.RouterPartitionBlobTranslator10g");
    else
      lodConfig.setPartitionBlobTranslator("oracle.spatial.router.ndm.RouterPartitionBlobTranslator11gR2");
    lodConfig.setReadFromBlob(true);
    try
    {
      this.routerDataSource = routerDataSource;
      // This connection is deliberately left open. The user-data IOs and the cached network IO
      // keep using it for as long as this Network exists.
      Connection ioConn = routerDataSource.getConnection();
      // User data category 0 uses the standard SDO reader, and category 1 reads the trucking user
      // data. The array indices follow these category numbers.
      networkUDIOs[0] = new LODUserDataIOSDO(ioConn, null, 0);
      networkUDIOs[1] = new RouterUserDataIO(ioConn, 1, "trucking_user_data");
      networkIO = LODNetworkManager.getCachedNetworkIO(ioConn, networkName, networkName, null, networkUDIOs);
      networkAnalyst = LODNetworkManager.getNetworkAnalyst(networkIO);
      this.networkName = networkName;
    }
    catch(Exception e)
    {
      System.err.println("Exception caught in Network constructor");
      log.fatal(e);
      throw e;
    }
  }
  
  /**
   * Get a reference to the Network Analyst
   */
  public NetworkAnalyst getAnalyst()
  {
    return networkAnalyst;
  }

  /**
   * Get a reference to the Network Io subsystem
   */
  public CachedNetworkIO getIO()
  {
    return networkIO;
  }
  
  /**
   * Get reference to UDIO array
   */
  public LODUserDataIO[] getUDIOs()
  {
    return networkUDIOs;
  }

  /**
   * Compute the network locations for a given set of geocoded addresses.
   *   1. If exactly one of the positive or negative direction edges is
   *      in the network, that element of the returned array will contain
   *      a PointOnNet object for that edge.
   *   2. If both the positive and negative direction edges are in the network
   *      and the divider of the positive edge starts with 'N',
   *      the entry in the return matrix will be a 2-element array containing
   *      PointOnNet objects referring to the two edges.
   *   3. If both edges are in the network and the divider is anything else,
   *      the positive edge is used if the preferredSide argument matches the
   *      side reported by the geocoder, otherwise the negative edge.
   *   4. If neither edge is in the network and the address has coordinates,
   *      the nearest edge is looked up and the start nodes of its positive
   *      and negative edges are returned.
   * Points on links get the address coordinates (or, if missing, the
   * coordinates of the point on the link) as user data.
   *
   * @param addrs list of routing destination addresses
   * @param preferredSide side of the street preferred for two-way edges
   * @return array of network nodes or links computed for each element of addrs
   */
  public PointOnNet[][] computeLoci(ArrayList addrs, char preferredSide)
  {
    int numAddrs = addrs.size();
    // Each address contributes two edge ids, positive and negative. With a load factor of 0.5, the
    // map gets capacity 4 × numAddrs, so it never rehashes.
    int initialCapacity = 2 * numAddrs;
    PointOnNet[][] loci = new PointOnNet[numAddrs][];
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;

    // Make one pass through the edges to find which positive and negative
    // router edges exist for each geocoder edge, along with their divider.
    Map directionInfo = new HashMap((int) Math.ceil (initialCapacity / 0.5), (float) 0.5);
    StringBuffer sb = new StringBuffer("SELECT edge_id, divider FROM Edge WHERE edge_id IN (");

    for (int i=0; i < numAddrs; i++)
    {
      GeocoderAddress addr = (GeocoderAddress) (addrs.get(i));
      // Router edge ids are signed: the negative of a geocoder edge id is the opposite direction.
      // Both are queried at once.
      sb.append(addr.getEdgeId()+","+(-(addr.getEdgeId()))+",");
    }
    // Replaces the trailing comma with the closing parenthesis. If addrs is empty, this turns the
    // opening parenthesis into ')' and the query becomes invalid SQL.
    sb.setCharAt(sb.length()-1, ')');
    try
    {
      conn = routerDataSource.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sb.toString());
      while (rs.next())
      {
        directionInfo.put(new Long(rs.getLong(1)), rs.getString(2));
      }
    }
    catch (SQLException sqle)
    {
      throw new RoutingEngineException("[REE-0111: SQLException caught while trying to query database for router edges corresponding to geocoder edges: [" + sqle.getMessage() + "]]");
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
        if (conn != null) conn.close();
      }
      catch (Exception e)
      {
        // Ignore failures while closing resources.
      }
    }

    // Run through the addresses once again and populate the loci array.
    for (int i=0; i < numAddrs; i++)
    {
      final GeocoderAddress addr = (GeocoderAddress) (addrs.get(i));
      double[] coords = addr.getCoordinates();
      final long edgeId = addr.getEdgeId();
      final long negEdgeId = -edgeId;
      final float percent = (float) addr.getPercent();
      final char geocoderSide = addr.getSide();
      // Only the keys matter for these checks. The divider value is read only when both directions
      // exist.
      final boolean hasPositiveEdge = directionInfo.containsKey(new Long(edgeId));
      final boolean hasNegativeEdge = directionInfo.containsKey(new Long(negEdgeId));

      if (hasPositiveEdge && (! hasNegativeEdge))
      {
        loci[i] = new PointOnNet[1];
        loci[i][0] = new PointOnNet(edgeId, percent);
      }
      else if ((! hasPositiveEdge) && hasNegativeEdge)
      {
        loci[i] = new PointOnNet[1];
        // Percent is measured from the start of the positive edge, so on the reverse edge the same
        // spot lies at 1 - percent. For example, 0.3 becomes 0.7.
        loci[i][0] = new PointOnNet(negEdgeId, 1.0f - percent);
      }
      else if (hasPositiveEdge && hasNegativeEdge)
      {
        final Object obj = directionInfo.get(new Long(edgeId));
        // Assumes the divider is non-null and non-empty for the positive edge. Otherwise this line
        // throws.
        final char direction = obj.toString().charAt(0); 

        // When the divider starts with 'N', both directions are returned, and the engine may start
        // from either side.
        if (direction == 'N')
        {
          // If a specification is present, divider is authoritative.
          loci[i] = new PointOnNet[2];
          loci[i][0] = new PointOnNet(edgeId, percent);
          loci[i][1] = new PointOnNet(-edgeId, 1.0f - percent);
        }
        else if (geocoderSide == preferredSide)
        {
          loci[i] = new PointOnNet[1];
          loci[i][0] = new PointOnNet(edgeId, percent);
        }
        else
        {
          loci[i] = new PointOnNet[1];
          loci[i][0] =  new PointOnNet(negEdgeId, 1.0f - percent);
        }
      }
      else  if (coords != null)
      {
        // Neither edge exists. Do a nearest neighbor lookup
        StringBuffer sdoStr = new StringBuffer("SELECT /*+ INDEX(edge edge_geometry_index) */ edge_id FROM Edge E WHERE sdo_nn(E.GEOMETRY, ");
        // Builds a point with SRID 8307 from the geocoded x/y and asks sdo_nn for the single
        // closest edge.
        sdoStr.append("sdo_geometry(2001, 8307, sdo_point_type(");
        sdoStr.append(coords[xCoordIndex]);
        sdoStr.append(", ");
        sdoStr.append(coords[yCoordIndex]);
        sdoStr.append(", NULL), NULL,NULL), ");
        sdoStr.append("'sdo_num_res=1')='TRUE'");

        try
        {
          conn = routerDataSource.getConnection();
          stmt = conn.createStatement();
          rs = stmt.executeQuery(sdoStr.toString());
          // If the nearest-edge query finds something but the start-node query returns no rows,
          // loci[i] stays null. The user-data loop below then throws NullPointerException.
          if (rs.next())
          {
            final long nearestEdgeId = rs.getLong(1);
            // Reuses the same statement, which closes the previous result set. The returned rows
            // are the start nodes of one or both directions of the nearest edge, so these loci are
            // nodes, not points on links.
            rs = stmt.executeQuery("SELECT start_node_id FROM Edge WHERE edge_id in (" + nearestEdgeId + "," + (-nearestEdgeId) + ")");
            if (rs.next())
            {
              final long nearestStartNodeId = rs.getLong(1);
              if (rs.next())
              {
                loci[i] = new PointOnNet[2];
                loci[i][0] = new PointOnNet(nearestStartNodeId);
                final long secondNodeId = rs.getLong(1);
                loci[i][1] = new PointOnNet(secondNodeId);
              }
              else
              {
                loci[i] = new PointOnNet[1];
                loci[i][0] = new PointOnNet(nearestStartNodeId);
              }
            }
          }
          else 
          {
            throw new RoutingEngineException("[REE-0112: For location " +
                                             addr.getId() +
                                             "," +
                                             "neither positive nor negative edge exists in router " +
                                             "schema for geocoder edge_id " + edgeId + "]");
          }
        }
        catch (SQLException sqle)
        {
          throw new RoutingEngineException("[REE-0114: SQLException caught while trying to query database for router edges nearest neighbor: [" + sqle.getMessage() + "]]");
        }
        finally
        {
          try
          {
            rs.close();
            stmt.close();
            conn.close();
          }
          catch (Exception e)
          {
            // Ignore failures while closing resources.
          }
        }
      }
      else
      {
        throw new RoutingEngineException("[REE-0112: For location " + addr.getId() +
                                         "," +
                                         "neither positive nor negative edge exists in router " +
                                         "schema for geocoder edge_id " + edgeId + "]");
      }

      // Without geocoded coordinates, the point is derived from the first locus's link and
      // percentage. For a node locus this depends on what getLinkId and getPercentage return.
      if(coords == null)
      {
        long linkId = -1;
        try
        {
          linkId = loci[i][0].getLinkId();
          StringBuffer ptStr = new StringBuffer("select SDO_NET.get_pt('");
          // Doubles single quotes so the network name stays a valid SQL string literal.
          ptStr.append(networkName.replace("'", "''"));
          ptStr.append("', ");
          ptStr.append(linkId);
          ptStr.append(", ");
          ptStr.append(loci[i][0].getPercentage());
          ptStr.append(") from dual");
          conn = routerDataSource.getConnection();
          stmt = conn.createStatement();
          rs = stmt.executeQuery(ptStr.toString());
          if(rs.next())
          {
            Object ptObj = rs.getObject(1);
            if(ptObj != null)
            {
              JGeometry str = JGeometry.load((STRUCT) ptObj);
              if(str != null)
                coords = str.getPoint();
            }
          }
          if (coords == null) 
            throw new RoutingEngineException("[REE-0110: For location " + addr.getId() + ", could not find locus coordinates]");
        }
        catch(Exception e)
        {
          // Every failure in the lookup, including the no-coordinate exception thrown just above,
          // is reported as the same REE-0110 error.
          throw new RoutingEngineException("[REE-0110: For location " + addr.getId() + ", could not find locus coordinates]");
        }
        finally
        {
          try
          {
            rs.close();
            stmt.close();
            conn.close();
          }
          catch (Exception e)
          {
            // Ignore failures while closing resources.
          }
        }
      }

      // Build a user data object for conveying coordinate info to the engine.
      for(int j=0; j<loci[i].length; ++j)
      {
        // Only points on links receive coordinates as user data. Node loci are left without user
        // data.
        if (loci[i][j].isPointOnLink())
        {
          Object[] userDataVals = {coords[xCoordIndex], coords[yCoordIndex]};
          UserDataImpl userData = new UserDataImpl(userDataVals);
          loci[i][j].setUserData(userData);
        }
      }          
    }
    
    return loci;
  }

}
