/*
 * Holds one network's registration as NetworkManager.readNetworkMetadata reads it. The constructor
 * is package-private, and every field is set once there with no setters. Link, path and subpath
 * table names come from their GeometryMetadata. The other table names are plain strings qualified
 * here with the owner. Both forms return OWNER.TABLE only when withOwner is set and the owner is
 * known, and null when no table is registered.
 */
package oracle.spatial.network;

/**
 * The metadata of a network as registered in the network metadata view:
 * where its nodes, links, paths, partitions and components are stored, its
 * cost columns and direction, and its user data attributes.
 */
public class NetworkMetadata
{
  private String name;
  private String owner;
  /**
   * Set from the link direction column: true unless it read UNDIRECTED.
   */
  private boolean directed;
  private boolean versioned;
  private GeometryMetadata nodeGeomMetadata;
  private GeometryMetadata linkGeomMetadata;
  private GeometryMetadata pathGeomMetadata;
  private GeometryMetadata subPathGeomMetadata;
  /**
   * Cost column names are kept as registered and are never qualified by owner.
   */
  private String nodeCostColumn;
  private String linkCostColumn;
  private String pathLinkTableName;
  private String partitionTableName;
  private String partitionBlobTableName;
  private String componentTableName;
  private String nodeLevelTableName;
  private String historyTableName;
  private UserDataMetadata userDataMetadata;

  /**
   * No argument is checked here, so any field may be null when the metadata view left its column
   * empty.
   */
  NetworkMetadata(String name, String owner, boolean directed, boolean versioned,
                  GeometryMetadata nodeGeomMetadata, GeometryMetadata linkGeomMetadata,
                  GeometryMetadata pathGeomMetadata, GeometryMetadata subPathGeomMetadata,
                  String nodeCostColumn, String linkCostColumn, String pathLinkTableName,
                  String partitionTableName, String partitionBlobTableName,
                  String componentTableName, String nodeLevelTableName, String historyTableName,
                  UserDataMetadata userDataMetadata)
  {
    this.name = name;
    this.owner = owner;
    this.directed = directed;
    this.versioned = versioned;
    this.nodeGeomMetadata = nodeGeomMetadata;
    this.linkGeomMetadata = linkGeomMetadata;
    this.pathGeomMetadata = pathGeomMetadata;
    this.subPathGeomMetadata = subPathGeomMetadata;
    this.nodeCostColumn = nodeCostColumn;
    this.linkCostColumn = linkCostColumn;
    this.pathLinkTableName = pathLinkTableName;
    this.partitionTableName = partitionTableName;
    this.partitionBlobTableName = partitionBlobTableName;
    this.componentTableName = componentTableName;
    this.nodeLevelTableName = nodeLevelTableName;
    this.historyTableName = historyTableName;
    this.userDataMetadata = userDataMetadata;
  }

  public String getName()
  {
    return name;
  }

  public boolean isDirected()
  {
    return directed;
  }

  /**
   * Tells whether the network tables are version-enabled (workspace
   * managed).
   */
  public boolean isVersioned()
  {
    return versioned;
  }

  public GeometryMetadata getNodeGeomMetadata()
  {
    return nodeGeomMetadata;
  }

  public GeometryMetadata getLinkGeomMetadata()
  {
    return linkGeomMetadata;
  }

  public GeometryMetadata getPathGeomMetadata()
  {
    return pathGeomMetadata;
  }

  public GeometryMetadata getSubPathGeomMetadata()
  {
    return subPathGeomMetadata;
  }

  public String getNodeCostColumn()
  {
    return nodeCostColumn;
  }

  public String getLinkCostColumn()
  {
    return linkCostColumn;
  }

  private String qualify(String table, boolean withOwner)
  {
    // A null table stays null, so getters for unregistered tables return null instead of a bare
    // owner prefix.
    if (table == null)
      return null;
    // With withOwner set and owner APP, PART_TAB becomes APP.PART_TAB; with a null owner it stays
    // PART_TAB.
    return (withOwner && owner != null) ? owner + "." + table : table;
  }

  public String getLinkTableName(boolean withOwner)
  {
    // These three names are qualified by the owner their GeometryMetadata was built with;
    // readNetworkMetadata passes the same owner to both.
    return linkGeomMetadata.getTableName(withOwner);
  }

  public String getPathTableName(boolean withOwner)
  {
    return pathGeomMetadata.getTableName(withOwner);
  }

  public String getSubPathTableName(boolean withOwner)
  {
    return subPathGeomMetadata.getTableName(withOwner);
  }

  public String getPathLinkTableName(boolean withOwner)
  {
    return qualify(pathLinkTableName, withOwner);
  }

  public String getPartitionTableName(boolean withOwner)
  {
    return qualify(partitionTableName, withOwner);
  }

  public String getPartitionBlobTableName(boolean withOwner)
  {
    return qualify(partitionBlobTableName, withOwner);
  }

  public String getComponentTableName(boolean withOwner)
  {
    return qualify(componentTableName, withOwner);
  }

  public String getNodeLevelTableName(boolean withOwner)
  {
    return qualify(nodeLevelTableName, withOwner);
  }

  /**
   * Returns the history table that records the network's changes, or null
   * if changes are not recorded.
   */
  public String getHistoryMetadata()
  {
    // Unlike the other table getters, this one takes no withOwner flag and returns the name
    // unqualified.
    return historyTableName;
  }

  public UserDataMetadata getUserDataMetadata()
  {
    // When the network's user data attributes could not be read, this holds metadata built from
    // the network name alone.
    return userDataMetadata;
  }
}
