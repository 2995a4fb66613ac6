package oracle.spatial.network.lod;

/**
 * A sub-network of spatial net nodes and links.
 */
public interface SpatialSubNetwork extends LogicalSubNetwork, SpatialBasicNetwork
{
}
