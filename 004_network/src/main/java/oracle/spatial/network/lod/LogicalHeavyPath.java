package oracle.spatial.network.lod;

/**
 * A path that carries its link and node objects.
 */
public interface LogicalHeavyPath extends LogicalPath
{
  /**
   * The objects sit alongside the IDs that LogicalPath gives.
   */
  LogicalLink[] getLinks();

  LogicalNode[] getNodes();
}
