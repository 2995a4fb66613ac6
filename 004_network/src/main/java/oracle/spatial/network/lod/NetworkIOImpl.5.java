package oracle.spatial.network.lod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * Reads links, nodes, paths, sub paths and component ids from the tables named by the network
 * metadata over one JDBC connection. Every read closes its result set and statement in a finally
 * block, whether it succeeds or fails.
 */
class NetworkIOImpl implements NetworkIO {

	private static final Logger logger = Logger.getLogger( NetworkIOImpl.class.getName() );

	
	private NetworkMetadata metadata = null;
	
	private Connection conn = null;

	
	public int readComponentId( long nodeId, int linkLevel ) throws LODNetworkException
	{
		// Component id used when the lookup does not complete normally.
		int componentId = -1;
		
		// Levels below 1 are treated as level 1.
		if( linkLevel < 1 )
		{
			linkLevel = 1;
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			String tableName = metadata.getNodeGeomMetadata().getTableName( true );
			String compTable = metadata.getComponentTableName(true);
			// With no component table configured, 0 is returned without querying.
			if(compTable==null||compTable.trim().length()==0)return 0;
			// Look up the component of the node at the given link level
			String query = 
				"SELECT c.COMPONENT_ID FROM " 
					+ tableName + " n, " + compTable + " c "
					+ " WHERE " 
					+ "n.NODE_ID = ? "
					+ " AND n.NODE_ID = c.NODE_ID"
					+ " AND c.LINK_LEVEL = ?";
			logger.debug("Query String: " + query + " [" + nodeId + ", "
					+ linkLevel + "]", "LODNetworkAdaptorSDO",
					"readComponentId");
			stmt = conn.prepareStatement( query );
			stmt.setLong( 1, nodeId );
			stmt.setLong( 2, linkLevel );
		
			rset = stmt.executeQuery();
		
			// Only the first matching row is used. A node missing from the node table, or without
			// a component row at this level, is reported as not existing. That exception is caught
			// below and passed to handleException like any other failure.
			if( rset.next() )
			{
				componentId = rset.getInt( 1 );
			}
			else
			{
				throw new LODNetworkException( "Node " + nodeId + " does not exist" );
			}
			
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return componentId;
	}


	public LogicalLink readLogicalLink( long linkId, boolean withGeometry )
		throws LODNetworkException
	{
		long[] ids = new long[]{ linkId };
		
		LogicalLink[] links = readLogicalLinks( ids, withGeometry );
		
		return links[0];
	}
	
	
	public LogicalLink[] readLogicalLinks( long[] linkIds, boolean withGeometry )
		throws LODNetworkException
	{
		int[] categories = null;
		// The flag only decides whether every user data category is requested; false passes null
		// categories.
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalLinks( linkIds, categories );
	}
	

	public LogicalLink readLogicalLink( long linkId, int[] categories )
		throws LODNetworkException
	{
		long[] ids = new long[]{ linkId };
		
		LogicalLink[] links = readLogicalLinks( ids, categories );
		
		return links[0];
	}

	
	public LogicalLink[] readLogicalLinks( long[] linkIds, int[] categories )
		throws LODNetworkException
	{
		LODUserDataIO[] userDataIOs = getUserDataIOs( categories );
		return readLogicalLinks( linkIds, userDataIOs );
	}

	
	public LogicalLink[] readLogicalLinks( long[] linkIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readLogicalLinksNoCache( linkIds, userDataIOs );
	}

	
	/**
	 * The public link reads all route through this protected method, so a subclass overriding it
	 * changes what they return.
	 */
	protected LogicalLink[] readLogicalLinksNoCache( long[] linkIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readLinks( linkIds, userDataIOs, false );
	}
	
	
	private LogicalLink[] readLinks( long[] linkIds, LODUserDataIO[] userDataIOs, boolean withGeometry )
		throws LODNetworkException
	{
		// A null id array gives null, while an empty array gives an empty result without querying.
		if( linkIds == null )
		{
			// no links to read
			return null;
		}
		else if( linkIds.length == 0 )
		{
			return new LogicalLink[0];
		}
		
		LogicalLink[] links = null;
		
		// Map from link id to the link read for it
		LongHashMap linkMap = new LongHashMap( linkIds.length );	

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			GeometryMetadata geoMetadata = metadata.getLinkGeomMetadata(); 
			String linkTable = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			String costColumn = metadata.getLinkCostColumn();
			
			// Check to see if the columns exist
			boolean hasLevelColumn = columnExists( linkTable, "LINK_LEVEL" );
			String levelColumn = "";
			if( hasLevelColumn )
			{
				levelColumn = ", LINK_LEVEL";
			}
			boolean hasBidirectedColumn = columnExists( linkTable, "BIDIRECTED" );
			String bidirColumn = "";
			if( hasBidirectedColumn )
			{
				bidirColumn = ", BIDIRECTED";
			}
			boolean hasActiveColumn = columnExists( linkTable, "ACTIVE" );
			String activeColumn = "";
			if( hasActiveColumn )
			{
				activeColumn = ", ACTIVE";
			}
			
			// Part 1 -  read the logical links
			String columns = "LINK_ID, START_NODE_ID, END_NODE_ID, " + costColumn + levelColumn + bidirColumn 
					+ activeColumn;
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "l";
			String idColumn = "l.LINK_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, linkTable, alias, columns, idColumn,
					 linkIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				// The column index must follow the exact order of the select list built above: the
				// four fixed columns, then the optional level, bidirected, active and geometry
				// columns. Reordering either one without the other reads the wrong column.
				int colInd = 0;
				
				colInd++;
				long linkId = rset.getLong( colInd );
				colInd++;
				long startNodeId = rset.getLong( colInd );
				colInd++;
				long endNodeId = rset.getLong( colInd );
				colInd++;
				double cost = rset.getDouble( colInd );
				
				// Defaults used when the optional columns are absent: level 1 and active.
				int level = 1;
				int component = 0;
				boolean isBidirected;
				boolean isActive = true;
				if( hasLevelColumn )
				{
					colInd++;
					level = rset.getInt( colInd );
				}
				if( hasBidirectedColumn )
				{
					colInd++;
					String bidirected = rset.getString( colInd );
					// Only "Y" in any case counts as bidirected; a null or any other value means
					// one-way.
					isBidirected = ( "Y".equalsIgnoreCase( bidirected ) ) ? true : false;
				}
				else
				{
					// Without a BIDIRECTED column, every link takes the network's direction
					// setting: undirected networks make all links bidirected.
					isBidirected = !metadata.isDirected();
				}
				if( hasActiveColumn )
				{
					colInd++;
					String active = rset.getString( colInd );
					// Only an explicit "N" deactivates; a null or any other value leaves the
					// element active.
					if( "N".equalsIgnoreCase( active ) )
					{
						isActive = false;
					}
				}
				
				LogicalLinkImpl link = null;
				if( withGeometry )
				{
					JGeometry geom = null;
					colInd++;
					Object geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						// A null geometry column leaves the geometry null instead of failing.
						geom = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
					link = new SpatialLinkImpl( linkId, level, startNodeId, endNodeId, cost, 
							isBidirected, isActive, geom, (CategorizedUserData)null );
				}
				else
				{
					link = new LogicalLinkImpl( linkId, level, startNodeId, endNodeId, cost, 
							isBidirected, isActive, (CategorizedUserData)null );
				}

				// save this link by its id
				linkMap.put( linkId, link );
			}
			
			// Handle user data
			readUserData( linkMap, linkIds, userDataIOs, "LINK" );
			
			// Create the arrays to return
			links = new LogicalLink[linkIds.length];
			for( int i = 0; i < linkIds.length; i++ )
			{
				links[i] = (LogicalLink)linkMap.get( linkIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return links;
	}
	

	private LogicalNode[] readNodes( long[] nodeIds, LODUserDataIO[] userDataIOs, boolean withGeometry )
			throws LODNetworkException
	{
		if( nodeIds == null )
		{
			// no nodes to read
			return null;
		}
		else if( nodeIds.length == 0 )
		{
			return new LogicalNode[0];
		}
		
		LogicalNode[] nodes = null;
		
		// Map from node id to the node read for it
		LongHashMap nodeMap = new LongHashMap( nodeIds.length );	

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			GeometryMetadata geoMetadata = metadata.getNodeGeomMetadata(); 
			String nodeTable = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			String costColumn = metadata.getNodeCostColumn();
			
			// Check to see if the columns exist
			boolean hasActiveColumn = columnExists( nodeTable, "ACTIVE" );
			String activeColumn = "";
			if( hasActiveColumn )
			{
				activeColumn = ", ACTIVE";
			}
			
			// Part 1 -  read the logical nodes
			String columns = "NODE_ID, " + costColumn + activeColumn;
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "n";
			String idColumn = "n.NODE_ID";
			stmt =QueryUtility.prepareIDListStatement( conn, nodeTable, alias, columns, idColumn,
					 nodeIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				colInd++;
				long nodeId = rset.getLong( colInd );
				colInd++;
				double cost = rset.getDouble( colInd );
				
				boolean isActive = true;
				if( hasActiveColumn )
				{
					colInd++;
					String active = rset.getString( colInd );
					if( "N".equalsIgnoreCase( active ) )
					{
						isActive = false;
					}
				}
				
				LogicalNodeImpl node = null;
				if( withGeometry )
				{
					JGeometry geom = null;
					colInd++;
					Object geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geom = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
					node = new SpatialNodeImpl( nodeId, cost, isActive, 1, geom, (CategorizedUserData)null );
				}
				else
				{
					node = new LogicalNodeImpl( nodeId, cost, isActive, 1, (CategorizedUserData)null );
				}

				// save this node by its id
				nodeMap.put( nodeId, node );
			}
			
			// Handle user data
			readUserData( nodeMap, nodeIds, userDataIOs, "NODE" );
			
			// Create the arrays to return
			nodes = new LogicalNode[nodeIds.length];
			for( int i = 0; i < nodeIds.length; i++ )
			{
				nodes[i] = (LogicalNode)nodeMap.get( nodeIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return nodes;
	}
	
	
	/**
	 * @return the paths for the given ids. An entry is null if its path
	 * 		couldn't be obtained from the DB.
	 */
	private LogicalPath[] readPaths( long[] pathIds, LODUserDataIO[] userDataIOs,
			boolean withGeometry ) throws LODNetworkException
	{
		if( pathIds == null )
		{
			// no paths to read
			return null;
		}
		
		LogicalPath[] paths = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		// Use a map to contain all of the return paths. A later step must obtain
		// additional properties which would require access to each path.
		LongHashMap pathMap = new LongHashMap( pathIds.length );	
		try
		{
			GeometryMetadata geoMetadata = metadata.getPathGeomMetadata(); 
			String table = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			
			// Part 1 -  read the logical path information
			String columns = "PATH_ID, START_NODE_ID, COST";
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "p";
			String idColumn = "p.PATH_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, table, alias, columns, idColumn,
					 pathIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				// Get the path id
				colInd++;
				long pathId = rset.getLong( colInd );
				
				colInd++;
				long startNodeId = rset.getLong( colInd );
				
				colInd++;
				double cost = rset.getDouble( colInd );
				
				JGeometry geometry = null;
				if( withGeometry )
				{
					Object geomObj = null;
					colInd++;
					geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geometry = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
				}
				
				// Read the ids of the links and nodes on the path
				long[] linkIds = readLinkIdsOnPath( pathId );
				
				long[] nodeIds = readNodeIdsOnPath( linkIds, startNodeId );
				
				// A path read here carries a single total cost taken from the COST column.
				double[] costs = new double[]{ cost };
				
				LogicalPathImpl path = null;
				if( withGeometry )
				{
					path = new SpatialPathImpl( linkIds, nodeIds, costs, geometry, (CategorizedUserData)null );
				}
				else
				{
					path = new LogicalPathImpl( linkIds, nodeIds, costs, (CategorizedUserData)null );
				}
				
				// save this path by its id
				pathMap.put( pathId, path );
			}
			
			// Handle user data
			readUserData( pathMap, pathIds, userDataIOs, "PATH" );
			
			// Create the paths from the info obtained
			paths = new LogicalPath[pathIds.length];
			for( int i = 0; i < pathIds.length; i++ )
			{
				paths[i] = (LogicalPath)pathMap.get( pathIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return paths;
	}
	

	/**
	 * @return the sub paths for the given ids. An entry is null if its sub path
	 * 		couldn't be obtained from the DB.
	 */
	private LogicalSubPath[] readSubPaths( long[] subPathIds, LODUserDataIO[] userDataIOs,
			boolean withGeometry ) throws LODNetworkException
	{
		if( subPathIds == null )
		{
			// no paths to read
			return null;
		}
		
		LogicalSubPath[] paths = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		LongHashMap subPathMap = new LongHashMap( subPathIds.length );	
		try
		{
			GeometryMetadata geoMetadata = metadata.getSubPathGeomMetadata(); 
			String table = geoMetadata.getTableName( true );
			String geomColumn = geoMetadata.getColumnName();
			
			// Part 1 -  read the logical sub path information
			String columns = "SUBPATH_ID, REFERENCE_PATH_ID, START_LINK_INDEX, " + 
					" END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST";
			if( withGeometry )
			{
				columns = columns + ", " + geomColumn;
			}
			String alias = "s";
			String idColumn = "s.SUBPATH_ID";
			stmt = QueryUtility.prepareIDListStatement( conn, table, alias, columns, idColumn,
					 subPathIds, null, null );
		
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 0;
				
				// Get the subpath id
				colInd++;
				long subPathId = rset.getLong( colInd );
				
				colInd++;
				long pathId = rset.getLong( colInd );
				
				colInd++;
				int segStartLinkIndex = rset.getInt( colInd );
				
				colInd++;
				int segEndLinkIndex = rset.getInt( colInd );
				
				colInd++;
				double segStartPercent = rset.getDouble( colInd );
				
				colInd++;
				double segEndPercent = rset.getDouble( colInd );
				
				colInd++;
				double cost = rset.getDouble( colInd );
				
				JGeometry geometry = null;
				if( withGeometry )
				{
					Object geomObj = null;
					colInd++;
					geomObj = rset.getObject( colInd );
					if( geomObj != null )
					{
						geometry = JGeometry.load( JDBCUtil.getOracleSTRUCT( geomObj ) );						
					}
				}
				
				double[] costs = new double[]{ cost };
				
				// The reference path is read with the same user data and geometry choice as the
				// sub path.
				LogicalPath[] refPaths = readPaths( new long[]{pathId}, userDataIOs, withGeometry );
				
				LogicalSubPathImpl subPath = null;
				// Guards against a null or empty result for the reference path.
				if( refPaths == null || refPaths.length < 1 ) {
					throw new LODNetworkException("Reference path " + pathId + " does not exist for sub path " + subPathId);
				}
			
				if( withGeometry )
				{
					subPath = new SpatialSubPathImpl( (SpatialPath) refPaths[ 0 ], segStartLinkIndex, segStartPercent,
							segEndLinkIndex, segEndPercent, costs, geometry, null );
				}
				else
				{
					subPath = new LogicalSubPathImpl( refPaths[ 0 ], segStartLinkIndex, segStartPercent,
							segEndLinkIndex, segEndPercent, costs, (CategorizedUserData)null );
				}
				
				// save this sub path by its id
				subPathMap.put( subPathId, subPath );
			}
			
			// Handle user data
			readUserData( subPathMap, subPathIds, userDataIOs, "SUBPATH" );
			
			// Create the paths from the info obtained
			paths = new LogicalSubPath[ subPathIds.length ];
			for( int i = 0; i < subPathIds.length; i++ )
			{
				paths[ i ] = (LogicalSubPath) subPathMap.get( subPathIds[i] );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		return paths;
	}
	

	/**
	 * Rebuilds the node sequence of a path from its ordered links, since a link may be traversed
	 * against its stored direction. Each next node is the link end that differs from the previous
	 * node. For example, first node 10, link A (10->20) and link B (30->20) give [10, 20, 30]. The
	 * result always has one more entry than there are links, so no links gives just [firstNodeId].
	 */
	private long[] readNodeIdsOnPath( long[] linkIds, long firstNodeId )
			throws LODNetworkException
	{
		LogicalLink[] links = readLogicalLinks( linkIds, (LODUserDataIO[])null );
		long[] nodeIds = new long[links.length + 1]; 
		nodeIds[0] = firstNodeId;
		for( int i = 0; i < links.length; i++ )
		{
			LogicalLink curLink = links[i];
			long nodeId = curLink.getStartNodeId();
			// The link starts at the node reached so far, so it is traversed forwards and leads to
			// its end node; otherwise it is walked backwards and leads to its start node.
			if( nodeId == nodeIds[i] ) 
			{ 
				nodeIds[i + 1] = curLink.getEndNodeId();
			} 
			else
			{
				nodeIds[i + 1] = nodeId;
			}
		}
		return nodeIds;
	}
	

	private long[] readLinkIdsOnPath( long pathId ) throws LODNetworkException
	{		
		List<Long> linkIdList = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			String pathlinkTable = metadata.getPathLinkTableName( true );
			String pathidColumn = null;
			if( pathidColumn == null )
			{
				pathidColumn = "PATH_ID";
			}
			// Read the link ids of the path in sequence order
			String query = 
				"SELECT LINK_ID " +
					" FROM " + pathlinkTable +
					" WHERE " + pathidColumn + " = ? " +
					" ORDER BY SEQ_NO";
			stmt = conn.prepareStatement( query );
			stmt.setLong( 1, pathId );
	
			logger.debug("Query String: " + query + "[" + pathId + "]",
					"LODNetworkAdaptorSDO",
					"readLinkIdsOnPath" + "[" + pathId + "]");
	
			rset = stmt.executeQuery();
			
			while( rset.next() )
			{
				int colInd = 1;
				
				// Get the link id
				long linkId = rset.getLong( colInd );
				
				linkIdList.add( Long.valueOf( linkId ) );
			}
		}
		catch( Exception e )
		{
			handleException( e, null );
		}
		finally
		{
			closeResultSet( rset );
			closeStatement( stmt );
		}
		
		// A path with no rows in the path-link table yields an empty array, not null.
		long[] linkIds = new long[linkIdList.size()];
		int i = 0;
		Iterator it = linkIdList.iterator();
		while( it.hasNext() )
		{
			linkIds[i++] = ( (Long)it.next() ).longValue();
		}
		return linkIds;
	}
		
	
	public LogicalNode readLogicalNode( long nodeId, boolean withGeometry )
			throws LODNetworkException
	{
		long[] ids = new long[]{ nodeId };
		
		LogicalNode[] nodes = readLogicalNodes( ids, withGeometry );
		
		return nodes[0];
	}

	
	public LogicalNode[] readLogicalNodes( long[] nodeIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalNodes( nodeIds, categories );
	}
	

	public LogicalNode readLogicalNode( long nodeId, int[] categories )
			throws LODNetworkException
	{
		long[] ids = new long[]{ nodeId };
		
		LogicalNode[] nodes = readLogicalNodes( ids, categories );
		
		return nodes[0];
	}
	
	
	public LogicalNode[] readLogicalNodes( long[] nodeIds, int[] categories )
		throws LODNetworkException
	{
		return readLogicalNodes( nodeIds, getUserDataIOs( categories ) );
	}
	
	
	protected LogicalNode[] readLogicalNodesNoCache( long[] nodeIds, int[] categories )
		throws LODNetworkException
	{
		return readLogicalNodesNoCache( nodeIds, getUserDataIOs( categories ) );
	}
	

	public LogicalNode[] readLogicalNodes( long[] nodeIds, LODUserDataIO[] userDataIOs )
			throws LODNetworkException
	{
		return readLogicalNodesNoCache( nodeIds, userDataIOs );
	}
	

	/**
	 * The public node reads all route through this protected method, so a subclass overriding it
	 * changes what they return.
	 */
	protected LogicalNode[] readLogicalNodesNoCache( long[] nodeIds, LODUserDataIO[] userDataIOs )
		throws LODNetworkException
	{
		return readNodes( nodeIds, userDataIOs, false );
	}
	

	public LogicalPath readLogicalPath( long pathId, boolean withGeometry ) throws LODNetworkException
	{
		long[] ids = new long[]{ pathId };
		
		LogicalPath[] paths = readLogicalPaths( ids, withGeometry );
		
		return paths[0];
	}

	
	public LogicalPath[] readLogicalPaths( long[] pathIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalPaths( pathIds, categories );
	}
	

	public LogicalPath readLogicalPath( long pathId, int[] categories ) throws LODNetworkException
	{
		long[] ids = new long[]{ pathId };
		
		LogicalPath[] paths = readLogicalPaths( ids, categories );
		
		return paths[0];
	}
	
	
	public LogicalPath[] readLogicalPaths( long[] pathIds, int[] categories )
			throws LODNetworkException
	{
		return readPaths( pathIds, getUserDataIOs( categories ), false );
	}
	

	public LogicalSubPath readLogicalSubPath( long subPathId, boolean withGeometry ) throws LODNetworkException
	{
		long[] ids = new long[]{ subPathId };
		
		LogicalSubPath[] paths = readLogicalSubPaths( ids, withGeometry );
		
		return paths[0];
	}

	
	public LogicalSubPath[] readLogicalSubPaths( long[] subPathIds, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalSubPaths( subPathIds, categories );
	}

	public LogicalSubPath readLogicalSubPath( long subPathId, int[] categories ) throws LODNetworkException
	{
		long[] ids = new long[]{ subPathId };
		
		LogicalSubPath[] paths = readLogicalSubPaths( ids, categories );
		
		return paths[0];
	}
	
	
	public LogicalSubPath[] readLogicalSubPaths( long[] subPathIds, int[] categories )
			throws LODNetworkException
	{
		return readSubPaths( subPathIds, getUserDataIOs( categories ), false );
	}
	

	public LogicalHeavyPath readLogicalHeavyPath( LogicalPath path, boolean withGeometry ) throws LODNetworkException
	{
		return readLogicalHeavyPaths( new LogicalPath[]{ path }, withGeometry )[0];
	}
	
	
	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, boolean withGeometry )
			throws LODNetworkException
	{
		int[] categories = null;
		if( withGeometry )
		{
			categories = getAllUserDataCategories();
		}
		
		return readLogicalHeavyPaths( paths, categories );
	}
	

	public LogicalHeavyPath readLogicalHeavyPath( LogicalPath path, int[] categories )
			throws LODNetworkException
	{
		return readLogicalHeavyPaths( new LogicalPath[]{ path }, categories )[0];
	}
	
	
	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, int[] categories )
			throws LODNetworkException
	{
		return readLogicalHeavyPaths( paths, getUserDataIOs( categories ) );
	}
	

	public LogicalHeavyPath[] readLogicalHeavyPaths( LogicalPath[] paths, LODUserDataIO[] userDataIOs )
			throws LODNetworkException
	{
		// The paths array must be non-null, and so must each of its entries.
		LogicalHeavyPath[] hPaths = new LogicalHeavyPath[paths.length];
		
		// Get the links and nodes on the paths
		LongHashMap linkMap = readPathLinks( paths, userDataIOs, false );
		LongHashMap nodeMap = readPathNodes( paths, userDataIOs, false );
		
		// Now create the heavy paths
		for( int i = 0; i < paths.length; i++ )
		{
			// Get the links for this heavy path
			long[] linkIds = paths[i].getLinkIds(); 
			LogicalLink[] links = new LogicalLink[linkIds.length];
			for( int j = 0; j < linkIds.length; j++ )
			{
				links[j] = (LogicalLink)linkMap.get( linkIds[j] );
			}
			
			// Get the nodes for this heavy path
			long[] nodeIds = paths[i].getNodeIds();
			LogicalNode[] nodes = new LogicalNode[nodeIds.length];
			for( int j = 0; j < nodeIds.length; j++ )
			{
				nodes[j] = (LogicalNode)nodeMap.get( nodeIds[j] );
			}
			
			// Create the heavy path
			hPaths[i] = new LogicalHeavyPathImpl( links, nodes, 
					paths[i].getCosts(), paths[i].getCategorizedUserData() );
		}
		
		return hPaths;
	}
	
	
	private LongHashMap<LogicalNode> readPathNodes( LogicalPath[] paths, LODUserDataIO[] categories,
			boolean withGeometry ) throws LODNetworkException
	{
		// Get the ids of the nodes that are needed for the paths
		long[] pathNodeIds = AnalysisUtility.getPathNodeIds( paths );

		LogicalNode[] nodes = null;
		if( ! withGeometry )
		{
			nodes = readLogicalNodes( pathNodeIds, categories );
		}
		else
		{
			nodes = readSpatialNodes( pathNodeIds, categories );
		}
		
		// Null entries are skipped, so ids that were not found are simply absent from the map. The
		// map is sized by the number of requested ids.
		LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>( nodes.length );
		for( int i = 0; i < nodes.length; i++ )
		{
			if( nodes[i] != null )
			{
				nodeMap.put( nodes[i].getId(), nodes[i] );
			}
		}
		return nodeMap;
	}

}
