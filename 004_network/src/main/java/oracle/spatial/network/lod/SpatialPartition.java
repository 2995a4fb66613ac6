package oracle.spatial.network.lod;

/**
 * A partition of spatial net nodes and links.
 */
public interface SpatialPartition extends LogicalPartition, SpatialSubNetwork
{
}
