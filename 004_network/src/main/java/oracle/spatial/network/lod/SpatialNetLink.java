package oracle.spatial.network.lod;

/**
 * A net link with geometry.
 */
public interface SpatialNetLink extends LogicalNetLink, SpatialLink
{
}
