package oracle.spatial.network.lod;

/**
 * A net node with geometry.
 */
public interface SpatialNetNode extends LogicalNetNode, SpatialNode
{
}
