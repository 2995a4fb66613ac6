package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * This class provides the implementation of the LOD network adaptor using
 * database tables.
 */
class LODNetworkAdaptorSDO
  implements LODNetworkAdaptorWM
{
  private static final Logger logger = Logger.getLogger( LODNetworkAdaptorSDO.class.getName() );
  private Connection conn = null;

  // Holds the spatial paths together with the link geometries used to build them
  private static class SpatialPathsAndLinkGeoms
  {
    private SpatialPathsAndLinkGeoms( SpatialPath[] spatialPaths,
                                      HashMap<Long, JGeometry> linkGeoms )
    {
      this.spatialPaths = spatialPaths;
      this.linkGeoms = linkGeoms;
    }
    SpatialPath[] spatialPaths;
    // We save the link geom of each path since they can be used by
    // its sub paths when clipping geometries
    HashMap<Long, JGeometry> linkGeoms; 
  }

  public SpatialSubPath[] readSpatialSubPaths( NetworkMetadata metadata,
                                               LogicalSubPath[] paths )
    throws LODNetworkException
  {
    // The default tolerance passed to path geometry construction is 1e-6.
    return readSpatialSubPaths( metadata, paths, 1e-6 );
  }

  private SpatialSubPath[] readSpatialSubPaths( NetworkMetadata metadata,
                                                LogicalSubPath[] paths,
                                                double tolerance )
    throws LODNetworkException
  {
    // Results are positional, so subPaths[i] corresponds to paths[i].
    SpatialSubPath[] subPaths = new SpatialSubPath[ paths.length ];

    // Convert these sub-paths to paths first
    LogicalPath[] refPaths = new LogicalPath[ paths.length ];
    for( int i = 0; i < paths.length; i++ )
      refPaths[ i ] = paths[ i ].getReferencePath();

    // Convert the paths to spatial paths first then create the sub-paths out of
    // them
    SpatialPathsAndLinkGeoms pathsAndGeoms = readSpatialPathsAndLinkGeoms( metadata, 
        refPaths,
        tolerance );
    SpatialPath[] spatialPaths = pathsAndGeoms.spatialPaths;
    HashMap<Long, JGeometry> linkGeoms = null;

    for( int i = 0; i < spatialPaths.length; i++ )
    {
      int startLinkIndex = paths[ i ].getStartLinkIndex();
      int endLinkIndex = paths[ i ].getEndLinkIndex();
      double startPercentage = paths[ i ].getStartPercentage();
      double endPercentage = paths[ i ].getEndPercentage();
      double[] costs = paths[ i ].getCosts();
      CategorizedUserData categorizedUserData = paths[ i ]
        .getCategorizedUserData();

      // Clip the geometry if the sub-path is not a full path
      JGeometry geometry = spatialPaths[ i ].getGeometry();
      if( !paths[ i ].isFullPath() )
      {
        // The geometries of the links of the reference path are needed
        if( linkGeoms == null )
        {
          linkGeoms = pathsAndGeoms.linkGeoms;
        }
        JGeometry[] links = null;
        {
          HashMap<Long, JGeometry> _linkGeoms = linkGeoms;
          long[] linkIds = paths[ i ].getReferencePath().getLinkIds();
          links = new JGeometry[ linkIds.length ];
          for( int k = 0; k < links.length; k++ )
          {
            // Links are looked up by ID in the order of the reference path. The position in this
            // array is the link index that clipGeometry and linkToOrdinateIndexRatio measure
            // against.
            links[ k ] = _linkGeoms.get( linkIds[ k ] );
          }
        }
        geometry = clipGeometry( geometry,
                                 links,
                                 startLinkIndex,
                                 startPercentage,
                                 endLinkIndex,
                                 endPercentage );
      }

      subPaths[ i ] = new SpatialSubPathImpl( spatialPaths[ i ],
                                              startLinkIndex,
                                              startPercentage,
                                              endLinkIndex,
                                              endPercentage,
                                              costs,
                                              geometry,
                                              categorizedUserData );
    }
    return subPaths;
  }

  /*
   * Ordinate segment index and the ratio within that segment
   */
  private static class OrdinateIndexRatio
  {
    private OrdinateIndexRatio( int index, double ratio )
    {
      this.index = index;
      this.ratio = ratio;
    }
    int index;
    double ratio;
  }

  /**
   * Clips a LineString path geometry between two positions, each given as a link index and a
   * fraction of that link. Any other geometry type is rejected before the indices are checked.
   */
  private JGeometry clipGeometry( JGeometry geometry, JGeometry[] links,
                                  int startLinkIndex, double startPercentage,
                                  int endLinkIndex, double endPercentage )
    throws LODNetworkException
  {
    // Currently only LineString is supported
    if( !JGeometryUtility.isLineStringGeometry( geometry ) )
    {
      throw new LODNetworkException( "Only LineString geometry is supported in clipping!" );
    }

    // Without link geometries the indices are coordinate indices into the geometry itself. With
    // them, there is one index per link plus one for the end node. For example, 3 links allow
    // indices 0..3.
    int numLinkOrCoordinate = geometry.getNumPoints();
    if( links != null )
      numLinkOrCoordinate = links.length + 1; // include start and end node
    // Start may equal end, which clips inside a single link or segment. Only start > end is
    // rejected.
    if( startLinkIndex < 0 || startLinkIndex >= numLinkOrCoordinate
        || endLinkIndex < 0 || endLinkIndex >= numLinkOrCoordinate
        || startLinkIndex > endLinkIndex )
    {
      logger.error( "Link index error: StartLinkIndex = " + startLinkIndex
                    + ", EndLinkIndex = " + endLinkIndex );
      throw new LODNetworkException( "Link index error!" );
    }

    // Percentages are fractions of a link in [0, 1], not values out of 100.
    if( startPercentage < 0 || startPercentage > 1 || endPercentage < 0
        || endPercentage > 1 )
    {
      logger.error( "Link percentage error: StartPercentage = "
                    + startPercentage + ", EndPercentage = " + endPercentage );
      throw new LODNetworkException( "Percentage information error!" );
    }

    // These values are used as they are when no link geometries are supplied. In that case the
    // link index is already an ordinate index and the percentage is already a segment ratio.
    int startOrdinateIndex = startLinkIndex;
    int endOrdinateIndex = endLinkIndex;
    double startOrdinateRatio = startPercentage;
    double endOrdinateRatio = endPercentage;

    // Convert to the ordinate indices and ratios
    if( links != null ) // pass in the link geometries, use the geometry info
    {
      OrdinateIndexRatio result = linkToOrdinateIndexRatio( startLinkIndex,
                                                            startPercentage,
                                                            links );
      startOrdinateIndex = result.index;
      startOrdinateRatio = result.ratio;

      result = linkToOrdinateIndexRatio( endLinkIndex,
                                         endPercentage,
                                         links );
      endOrdinateIndex = result.index;
      endOrdinateRatio = result.ratio;
    }

    return JGeometryUtility.clipGeometry( geometry,
                                          startOrdinateIndex,
                                          startOrdinateRatio,
                                          endOrdinateIndex,
                                          endOrdinateRatio );
  }

  /**
   * Turns a link index plus a percentage along that link into a segment index across the whole
   * path geometry, plus a ratio within that segment. The segment offset of a link is the sum of
   * (points - 1) over all earlier links. For example, earlier links with 3 and 4 points give 2 + 3
   * = 5.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio( int linkIndex,
                                                       double percentage,
                                                       JGeometry[] links )
  {
    if( links == null )
      return new OrdinateIndexRatio( linkIndex, percentage );

    double ratio = percentage;

    int startOrdinateIndex = 0;
    for( int k = 0; k < linkIndex; k++ )
      startOrdinateIndex += links[ k ].getNumPoints() - 1;

    // A percentage of 0 means the first point of the link, which is the start of its first segment
    // with ratio 0. No geometry of this link is read here. That is why an index of links.length
    // (the end node) reaches this point without indexing past the array.
    if( percentage == 0 )
    {
      return new OrdinateIndexRatio( startOrdinateIndex, ratio );
    }
    else
    {
      // Pick the last second point in the link if percentage equals 1
      int numPointsInLink = links[ linkIndex ].getNumPoints();
      // A percentage of 1 is expressed as the end of the link's last segment, with ratio 1. It is
      // not the start of the next link's first segment. For a 4-point link the offset grows by 2,
      // the last of its three segments.
      if( percentage == 1 )
      {
        startOrdinateIndex += numPointsInLink - 2;
      }
      else
      {
        // Find the segment of the link that holds the split point by length
        if( numPointsInLink > 2 )
        {
          double[] ordinates = links[ linkIndex ].getOrdinatesArray();
          int dimensions = links[ linkIndex ].getDimensions();

          double[] segments = new double[ numPointsInLink - 1 ];
          double totalLength = 0;
          // Each segment length is the Euclidean distance over all stored dimensions, so a third
          // ordinate is part of the length when present.
          for( int k = 0; k < numPointsInLink - 1; k++ )
          {
            double dist2 = 0;
            for( int d = 0; d < dimensions; d++ )
              dist2 += ( ordinates[ k * dimensions + d ] - ordinates[ ( k + 1 )
                                                                      * dimensions
                                                                      + d ] )
                       * ( ordinates[ k * dimensions + d ] - ordinates[ ( k + 1 )
                                                                        * dimensions
                                                                        + d ] );
            segments[ k ] = Math.sqrt( dist2 );
            totalLength += segments[ k ];
          }

          // Walks the segments until the running length reaches the split length. For example,
          // with segments of 3 and 1 (total 4) and percentage 0.5, the split is at 2. The first
          // segment already reaches 3, so segIndex stays 0.
          double lengthToSplit = totalLength * percentage;
          int segIndex = 0;
          double lengthSoFar = 0;
          for( segIndex = 0; segIndex < numPointsInLink - 1; segIndex++ )
          {
            lengthSoFar += segments[ segIndex ];
            if( lengthSoFar >= lengthToSplit )
              break;
          }
          startOrdinateIndex += segIndex;

          // Ratio of one segment
          ratio = ( lengthToSplit - ( lengthSoFar - segments[ segIndex ] ) )
                  / segments[ segIndex ];
        }
      }
    }
    return new OrdinateIndexRatio( startOrdinateIndex, ratio );
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths( NetworkMetadata metadata,
                                                   LogicalPath[] paths,
                                                   LODUserDataIO[] userDataIOs )
    throws LODNetworkException
  {
    // The default tolerance passed to path geometry construction is 1e-6.
    return readSpatialHeavyPaths( metadata, paths, userDataIOs, 1e-6 );
  }

  /**
   * Helper function: Collects the start and end node IDs of a batch of
   * logical paths to retrieve their geometry
   * 
   * @param paths -
   *          A batch of logical paths whose nodeIDs are needed
   * @return an array of start and end nodeIDs of the paths
   */
  private long[] getStartEndNodeIds( LogicalPath[] paths )
  {
    // The set drops duplicate IDs, so paths sharing endpoints cause only one read per node.
    // Capacity is sized for two IDs per path.
    LongHashSet nodeIdSet = new LongHashSet( paths.length * 2 );

    for( int i = 0; i < paths.length; i++ )
    {
      nodeIdSet.add( paths[ i ].getStartNodeId() );
      nodeIdSet.add( paths[ i ].getEndNodeId() );
    }
    return nodeIdSet.toArray();
  }

  private long[] getLinkIds( LogicalPath[] paths )
  {
    return getLinkOrNodeIds( paths, true );
  }

  private long[] getNodeIds( LogicalPath[] paths )
  {
    return getLinkOrNodeIds( paths, false );
  }

  /**
   * Collects each distinct link or node ID across all paths, so shared elements are read only
   * once.
   */
  private long[] getLinkOrNodeIds( LogicalPath[] paths, boolean linkIds )
  {
    LongHashSet idSet = new LongHashSet();

    for( int i = 0; i < paths.length; i++ )
    {
      long[] ids = null;
      if( linkIds )
        ids = paths[ i ].getLinkIds();
      else
        ids = paths[ i ].getNodeIds();

      for( int k = 0; k < ids.length; k++ )
        idSet.add( ids[ k ] );
    }

    return idSet.toArray();
  }

  /**
   * Helper function: Reads the geometries for spatial paths
   * 
   * @param metadata -
   *          Network metadata
   * @param paths -
   *          A batch of logical paths
   * @param tolerance -
   *          Tolerance of the path
   * @return - An array of corresponding spatial paths for the logical paths
   * @throws LODNetworkException
   */
  private SpatialPath[] readSpatialPaths( NetworkMetadata metadata,
                                          LogicalPath[] paths,
                                          double tolerance )
    throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms( metadata, paths, tolerance ).spatialPaths;
  }

  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms( NetworkMetadata metadata,
                                                                 LogicalPath[] paths,
                                                                 double tolerance )
    throws LODNetworkException
  {
    // The geometries of the paths are computed from the
    // geometries of the links or nodes on the paths. So, first of
    // all, all links or nodes on these paths need to be
    // retrieved (retrieving geometries of links or nodes)
    HashMap<Long, JGeometry> linkGeoms = readLinkGeometries( metadata, getLinkIds( paths ) );

    long[] nodeIds;
    // With no link geometries, the path geometry is built from every node on each path. Otherwise
    // only start and end nodes are read, and only the start node geometry is passed on to the
    // link-based construction.
    if( linkGeoms == null || linkGeoms.size() <= 0 ) // no link table
      nodeIds = getNodeIds( paths );
    else
      // startnode/endnode of a spatial path may not touch a link
      nodeIds = getStartEndNodeIds( paths );

    HashMap<Long, JGeometry> nodeGeoms = readNodeGeometries( metadata, nodeIds );
    // A null node map aborts the whole batch. An empty map is not treated as missing here.
    if( nodeGeoms == null )
      throw new LODNetworkException( "Geometry information cannot be found for the nodes." );

    SpatialPath[] spatialPaths = new SpatialPath[ paths.length ];

    for( int i = 0; i < paths.length; i++ )
    {
      LogicalPath lp = paths[ i ];

      JGeometry pathGeometry;
      if( linkGeoms != null && linkGeoms.size() > 0 )
      {
        JGeometry startNodeGeometry = nodeGeoms.get( lp.getStartNodeId() );
        pathGeometry = JGeometryUtility.computePathGeometryFromLinks( lp.getLinkIds(),
                                                                      linkGeoms,
                                                                      startNodeGeometry,
                                                                      tolerance );
      }
      else
        pathGeometry = JGeometryUtility.computePathGeometryFromNodes( lp.getNodeIds(),
                                                                      nodeGeoms );

      spatialPaths[ i ] = new SpatialPathImpl( lp.getLinkIds(),
                                               lp.getNodeIds(),
                                               lp.getCosts(),
                                               pathGeometry,
                                               ( CategorizedUserData ) null );
    }
    // The link geometry map is returned so that sub-path clipping can reuse it without reading the
    // links again. It may be null or empty when no link geometries were found.
    return new SpatialPathsAndLinkGeoms( spatialPaths, linkGeoms );
  }

  /**
   * Reads the geometries for heavy paths
   * 
   * @param metadata -
   *          Network metadata
   * @param paths -
   *          A batch of logical paths
   * @param userDataIOs -
   *          user data io instances for the logical nodes and links
   * @param tolerance -
   *          Tolerance of the path
   * @return - An array of corresponding heavy paths for the logical paths
   * @throws LODNetworkException
   */
  public SpatialHeavyPath[] readSpatialHeavyPaths( NetworkMetadata metadata,
                                                   LogicalPath[] paths,
                                                   LODUserDataIO[] userDataIOs,
                                                   double tolerance )
    throws LODNetworkException
  {
    // Path geometries are built first, and the full node and link objects are then read in one
    // batch for all paths.
    SpatialPath[] pathArray = readSpatialPaths( metadata, paths, tolerance );

    SpatialHeavyPath[] heavyPaths = new SpatialHeavyPath[ pathArray.length ];

    // Grab all the nodes/links of these heavy paths
    LongHashMap nodeMap = readPathNodes( metadata,
                                         paths,
                                         userDataIOs,
                                         true );
    LongHashMap linkMap = readPathLinks( metadata,
                                         paths,
                                         userDataIOs,
                                         true );
    // For each path set the related nodes/links
    for( int i = 0; i < pathArray.length; i++ )
    {
      // Set node/link
      long[] linkIds = pathArray[ i ].getLinkIds();
      SpatialLink[] pathLinks = new SpatialLink[ linkIds.length ];
      for( int j = 0; j < linkIds.length; j++ )
        pathLinks[ j ] = ( SpatialLink ) linkMap.get( linkIds[ j ] );

      long[] nodeIds = pathArray[ i ].getNodeIds();
      SpatialNode[] pathNodes = new SpatialNode[ nodeIds.length ];
      for( int j = 0; j < nodeIds.length; j++ )
        pathNodes[ j ] = ( SpatialNode ) nodeMap.get( nodeIds[ j ] );

      heavyPaths[ i ] = new SpatialHeavyPathImpl( pathLinks,
                                                  pathNodes,
                                                  pathArray[ i ].getCosts(),
                                                  pathArray[ i ].getGeometry(),
                                                  paths[ i ]
                                                    .getCategorizedUserData() );
    }
    return heavyPaths;
  }

  /**
   * Helper function: Gets all the nodes (logical or spatial) that are part of
   * given paths.
   * 
   * @param metadata
   *          Network Metadata
   * @param paths
   *          - A batch of logical paths
   * @param userDataIOs
   *          - Category specific user data IOs
   * @param spatial
   *          - should spatial nodes be retrieved?
   * @return a map of node IDs to the corresponding logical nodes
   * @throws LODNetworkException
   */
  private LongHashMap<LogicalNode> readPathNodes( NetworkMetadata metadata,
                                                  LogicalPath[] paths,
                                                  LODUserDataIO[] userDataIOs,
                                                  boolean spatial )
    throws LODNetworkException
  {
    long[] nodeIdsArray = AnalysisUtility.getPathNodeIds( paths );

    LogicalNode[] nodeArray = null;
    if( !spatial )
      nodeArray = readLogicalNodes( metadata,
                                    nodeIdsArray,
                                    userDataIOs );
    else
      nodeArray = readSpatialNodes( metadata,
                                    nodeIdsArray,
                                    userDataIOs );

    // Map the retrieved nodes by ID for direct access
    LongHashMap nodeMap = new LongHashMap( nodeArray.length );
    for( int i = 0; i < nodeArray.length; i++ )
    {
      // Null entries from the read are skipped rather than mapped.
      if( nodeArray[ i ] != null )
        nodeMap.put( nodeArray[ i ].getId(), nodeArray[ i ] );
    }
    return nodeMap;
  }

  /**
   * Helper function: Gets all the links (logical or spatial) that are part of
   * paths.
   * 
   * @param metadata
   *          Network Metadata
   * @param paths
   *          - A batch of logical paths
   * @param userDataIOs
   *          - Category specific user data IOs
   * @param spatial
   *          - should spatial links be retrieved?
   * @return a map of link IDs to the corresponding logical links
   * @throws LODNetworkException
   */
  private LongHashMap<LogicalLink> readPathLinks( NetworkMetadata metadata,
                                                  LogicalPath[] paths,
                                                  LODUserDataIO[] userDataIOs,
                                                  boolean spatial )
    throws LODNetworkException
  {
    long[] linkIdsArray = AnalysisUtility.getPathLinkIds( paths );

    LogicalLink[] linkArray = null;
    if( !spatial )
      linkArray = readLogicalLinks( metadata,
                                    linkIdsArray,
                                    userDataIOs );
    else
      linkArray = readSpatialLinks( metadata,
                                    linkIdsArray,
                                    userDataIOs );
    // Map the retrieved links by ID for direct access
    LongHashMap linkMap = new LongHashMap( linkArray.length );
    for( int i = 0; i < linkArray.length; i++ )
    {
      if( linkArray[ i ] != null )
        linkMap.put( linkArray[ i ].getId(), linkArray[ i ] );
    }
    return linkMap;
  }

  public OutputStream openPartitionBlobOutputStream( NetworkMetadata metadata,
                                                     int partitionId, int blobType )
    throws LODNetworkException
  {
    OutputStream os = null;
    try
    {
      // A row is inserted first when none exists, so that the for-update read below always finds a
      // blob to lock.
      if( readPartitionBlobEntry( metadata, partitionId, blobType ) == null )
      {
        insertPartitionBlob( metadata, partitionId, blobType );
      }
      Blob blob = readPartitionBlobForUpdate( metadata, partitionId, blobType );
      // Truncating to 0 removes all old content, so a shorter write leaves no trailing bytes from
      // the previous one. JDBC blob positions start at 1.
      blob.truncate( 0 );
      os = blob.setBinaryStream( 1 );
    }
    catch( Exception e )
    {
      handleException( e, conn );
    }
    return os;
  }

  /**
   * Helper method for create a path table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @param columnName
   *          The name of geometry column.
   * @throws LODNetworkException
   */
  private void createPathTable( String tableName, String columnName )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_path_table(?, ?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.setString( 2, columnName );
      cs.execute();
    }
    catch( Exception ex )
    {
      logger.error( ex );
      throw new LODNetworkException( ex );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  /**
   * Helper method for create a subPath table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @param geometry
   *          The name of geometry column.
   * @throws LODNetworkException
   */
  private void createSubPathTable( String tableName, String geometry )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_subpath_table(?, ?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.setString( 2, geometry );
      cs.execute();
    }
    catch( Exception ex )
    {
      handleException( ex, conn );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  /**
   * Helper method for create a pathLink table.
   * 
   * @param tableName
   *          The name of the table to be created.
   * @throws LODNetworkException
   */
  private void createPathLinkTable( String tableName )
    throws LODNetworkException
  {
    CallableStatement cs = null;

    try
    {
      String sqlString = "{call sdo_net.create_path_link_table(?)}";

      cs = conn.prepareCall( sqlString );

      cs.setString( 1, tableName );
      cs.execute();
    }
    catch( Exception ex )
    {
      logger.error( ex );
      throw new LODNetworkException( ex );
    }
    finally
    {
      closeStatement( cs );
    }
  }

  public void writePath( NetworkMetadata metadata, LogicalPath path,
                         long pathID, String pathName, String pathType )
    throws LODNetworkException
  {
    // The batch size of inserting the path_link table
    final int LINK_BATCH_SIZE = 500;
    boolean bAutocommit = false;
    PreparedStatement prepStmt = null;
    String pathTableName = null;
    String geometryColumnForPath = null;
    GeometryMetadata idmPath = metadata.getPathGeomMetadata();

    try
    {
      // to assure data consistency
      bAutocommit = getAutoCommit( conn );
      conn.setAutoCommit( false );

      if( idmPath != null )
      {
        pathTableName = idmPath.getTableName( true );
        geometryColumnForPath = idmPath.getColumnName();
      }

      // check to see if table metadata is there
      if( pathTableName == null || pathTableName.trim().length() == 0 )
      {
        throw new LODNetworkException( "Path table missing in network metadata." );
      }

      // if the path table is not there: create
      if( !isTableExist( pathTableName ) )
      {
        createPathTable( pathTableName, geometryColumnForPath );
      }
      pathTableName = metadata.getPathGeomMetadata().getTableName( true );
      String sqlString1 = null;

      boolean spatial = ( path instanceof SpatialPath );

      // Only spatial paths write the geometry column. Its name comes from the path geometry
      // metadata.
      if( spatial )
      {
        sqlString1 = "INSERT INTO " + pathTableName
            + " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID,"
            + " COST, SIMPLE, " + geometryColumnForPath + ") "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sqlString1 = "INSERT INTO " + pathTableName
            + " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID,"
            + " END_NODE_ID, COST, SIMPLE ) "
            + " VALUES (?, ?, ?, ?, ?, ?, ? )";
      }
      logger.debug( "SQL String 1: " + sqlString1, "LODNetworkAdaptorSDO",
                    "writePath" );
      prepStmt = conn.prepareStatement( sqlString1 );
      int k = 0;
      prepStmt.setLong( ++k, pathID );
      prepStmt.setString( ++k, pathName );
      prepStmt.setString( ++k, pathType );
      prepStmt.setLong( ++k, path.getStartNodeId() );
      prepStmt.setLong( ++k, path.getEndNodeId() );
      // Only the first cost value is stored. Other cost categories are not written.
      prepStmt.setDouble( ++k, path.getCosts()[ 0 ] );
      // SIMPLE is stored as the single character Y or N.
      if( path.isSimple() )
      {
        prepStmt.setString( ++k, "Y" );
      }
      else
      {
        prepStmt.setString( ++k, "N" );
      }
      if( spatial )
      {
        STRUCT struct = null;
        JGeometry jgeo = ( ( SpatialPath ) path ).getGeometry();
        // A spatial path without geometry stores SQL NULL in the geometry column.
        if( jgeo != null )
        {
          struct = JGeometry.store( jgeo, conn );
        }
        prepStmt.setObject( ++k, struct );
      }
      prepStmt.execute();
    }
    catch( Exception e )
    {
      handleException( e, conn );
    }
    finally
    {
      closeStatement( prepStmt );
      setAutoCommit( conn, bAutocommit );
    }
    try
    {
      // to assure data consistency
      conn.setAutoCommit( false );

      // prepare the path-link table
      String pathLinkTableName = metadata.getPathLinkTableName( true );

      if( pathLinkTableName == null || pathLinkTableName.equals( "" ) )
      {
        throw new LODNetworkException( "Path link table missing in network metadata." );
      }

      // If the path-link table is not there, create a new one.
      if( !isTableExist( pathLinkTableName ) )
      {
        // create the table if it is not there already
        createPathLinkTable( pathLinkTableName );
      }

      // prepare the for inserting into path_link table
      pathLinkTableName = metadata.getPathLinkTableName( true );
      long[] linkIds = path.getLinkIds();
      // The insert command for writing path-link info
      String sqlString2 = "INSERT INTO " + pathLinkTableName
          + " ( PATH_ID, LINK_ID, SEQ_NO ) VALUES (?, ?, ?)";

      prepStmt = conn.prepareStatement( sqlString2 );
      // fill in the prepared statement with the real data
      for( int k = 0; k < linkIds.length; k++ )
      {
        prepStmt.setLong( 1, pathID );
        prepStmt.setLong( 2, linkIds[ k ] );
        // SEQ_NO is 1-based and follows the link order of the path.
        prepStmt.setInt( 3, k + 1 );
        prepStmt.addBatch();
        // execute each full batch (paths are arbitrarily long)
        if( ( k + 1 ) % LINK_BATCH_SIZE == 0 )
        {
          prepStmt.executeBatch();
        }
      }
      // Flush the rest of batch insert
      if( linkIds.length % LINK_BATCH_SIZE != 0 )
        prepStmt.executeBatch();
    }
    catch( Exception e )
    {
      handleException( e, conn );
      return;
    }
    finally
    {
      closeStatement( prepStmt );
      setAutoCommit( conn, bAutocommit );
    }
  }

  public long writePath( NetworkMetadata metadata, LogicalPath path,
                         String pathName, String pathType )
    throws LODNetworkException
  {
    // Grab the id for our new path
    long nextID = this.getNextId();
    writePath( metadata, path, nextID, pathName, pathType );
    return nextID;
  }

  public void writeSubPath( NetworkMetadata metadata, LogicalSubPath path,
                            long subPathID, long refPathID, String subPathName,
                            String subPathType )
    throws LODNetworkException
  {
    boolean bAutocommit = false;
    PreparedStatement prepStmt = null;
    String SPTableName = null;
    String geometryColumnForSubPath = null;
    GeometryMetadata idmSP = metadata.getSubPathGeomMetadata();

    try
    {
      // to assure data consistency
      bAutocommit = getAutoCommit( conn );
      conn.setAutoCommit( false );

      if( idmSP != null )
      {
        SPTableName = idmSP.getTableName( true );
        geometryColumnForSubPath = idmSP.getColumnName();
      }

      // check to see if table metadata is there
      if( SPTableName == null || SPTableName.trim().length() == 0 )
      {
        throw new LODNetworkException( "Subpath table missing in network metadata." );
      }

      // if the subPath table is not there: create
      if( !isTableExist( SPTableName ) )
      {
        createSubPathTable( SPTableName, geometryColumnForSubPath );
      }
      SPTableName = metadata.getSubPathGeomMetadata().getTableName( true );

      // Only spatial sub-paths write the geometry column. Link indices and percentages are stored
      // exactly as they were given.
      boolean spatial = ( path instanceof SpatialSubPath );

      // The insert command for writing subPath info
      String sqlString1;
      if( spatial )
      {
        sqlString1 = "INSERT INTO " + SPTableName
            + " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, "
            + " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE,"
            + " END_PERCENTAGE, COST, " + geometryColumnForSubPath + " ) "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sqlString1 = "INSERT INTO " + SPTableName
            + " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, "
            + " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE,"
            + " END_PERCENTAGE, COST ) "
            + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      logger.debug( "SQL String 1: " + sqlString1, "LODNetworkAdaptorSDO",
                    "writeSubPath" );
      prepStmt = conn.prepareStatement( sqlString1 );
      int k = 0;
      prepStmt.setLong( ++k, subPathID );
      prepStmt.setString( ++k, subPathName );
      prepStmt.setString( ++k, subPathType );
      prepStmt.setLong( ++k, refPathID );
      prepStmt.setInt( ++k, path.getStartLinkIndex() );
      prepStmt.setInt( ++k, path.getEndLinkIndex() );
      prepStmt.setDouble( ++k, path.getStartPercentage() );
      prepStmt.setDouble( ++k, path.getEndPercentage() );
      // As with paths, only the first cost value is stored.
      prepStmt.setDouble( ++k, path.getCosts()[ 0 ] );
      if( spatial )
      {
        STRUCT struct = null;
        JGeometry jgeo = ( ( SpatialSubPath ) path ).getGeometry();
        if( jgeo != null )
        {
          struct = JGeometry.store( jgeo, conn );
        }
        prepStmt.setObject( ++k, struct );
      }

      prepStmt.execute();
    }
    catch( Exception e )
    {
      handleException( e, conn );
      return;
    }
    finally
    {
      closeStatement( prepStmt );
      setAutoCommit( conn, bAutocommit );
    }
  }

  public long writeSubPath( NetworkMetadata metadata, LogicalSubPath path,
                            long refPathID, String subPathName,
                            String subPathType )
    throws LODNetworkException
  {
    // Grab the id for our new sub path
    long subPathID = this.getNextId();
    writeSubPath( metadata, path, subPathID, refPathID, subPathName,
                  subPathType );
    return subPathID;
  }
}
