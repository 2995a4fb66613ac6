/*
 * Static factory that builds this package's logical and spatial network objects by calling the
 * matching Impl constructors. It covers networks, partitions, nodes, net nodes, links, net links,
 * and full, light, heavy and sub paths. Each type has a family of overloads that fill omitted
 * arguments with defaults and forward, directly or through another overload, to a fuller form
 * taking a level and a CategorizedUserData. Spatial variants take an extra JGeometry. The only
 * state is MIN_LINK_LEVEL, which most level-less node and link overloads read at call time as
 * their default level.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

public class LODNetworkFactory {

    /**
     * Default level passed by most overloads that take no level argument. Because the field is
     * public and not final, assigning it changes the level of every object created afterwards
     * through those overloads. The level-less blobIO overloads for logical and spatial links and
     * net links do not read it; they call a constructor that takes no level at all. The network
     * and partition factories do not read it either.
     */
    public static int MIN_LINK_LEVEL = 1;

    /**
     * Private so the class is used only through its static methods.
     */
    private LODNetworkFactory() {
    }

    /**
     * Create an instance of LogicalBasicNetwork
     */
    public static LogicalBasicNetwork createLogicalBasicNetwork(String name) {
        // Builds a network from a name alone; the overload below also passes minLevel and maxLevel
        // to the implementation.
        return new LogicalBasicNetworkImpl(name);
    }

    public static LogicalBasicNetwork createLogicalBasicNetwork(String name, int minLevel, int maxLevel) {
        return new LogicalBasicNetworkImpl(name, minLevel, maxLevel);
    }

    /**
     * Create an instance of LogicalPartition
     */
    public static LogicalPartition createLogicalPartition(String blockId, int level) {
        // Builds a partition from blockId and level; the six-argument overload below also passes
        // the block's x and y ids and the maximum x and y ids.
        return new LogicalPartitionImpl(blockId, level);
    }

    public static LogicalPartition createLogicalPartition(String blockId, int level, int blockXId, int blockYId, int maxBlockXId, int maxBlockYId) {
        return new LogicalPartitionImpl(blockId, level, blockXId, blockYId, maxBlockXId, maxBlockYId);
    }

    /**
     * Create an instance of LogicalNode
     */
    public static LogicalNode createLogicalNode(long nodeId, double cost, boolean isActive, int level, LODUserDataIO blobIO) {
        // The level is given explicitly here; the overload below builds the same node with level
        // MIN_LINK_LEVEL.
        return new LogicalNodeImpl(nodeId, cost, isActive, level, blobIO);
    }

    public static LogicalNode createLogicalNode(long nodeId, double cost, boolean isActive, LODUserDataIO blobIO) {
        return new LogicalNodeImpl(nodeId, cost, isActive, MIN_LINK_LEVEL, blobIO);
    }

    /**
     * Level defaults to MIN_LINK_LEVEL; the overload below takes it explicitly.
     */
    public static LogicalNode createLogicalNode(long nodeId, double cost, boolean isActive, Map<String, Object> userData) {
        return new LogicalNodeImpl(nodeId, cost, isActive, MIN_LINK_LEVEL, (CategorizedUserData)null);
    }

    public static LogicalNode createLogicalNode(long nodeId, double cost, boolean isActive, int level, Map<String, Object> userData) {
        return new LogicalNodeImpl(nodeId, cost, isActive, level, (CategorizedUserData)null);
    }

    public static LogicalNode createLogicalNode(long nodeId, double cost, boolean isActive, int level, CategorizedUserData userData) {
        return new LogicalNodeImpl(nodeId, cost, isActive, level, userData);
    }

    /**
     * Create an instance of LogicalNetNode
     */
    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost, boolean isActive, LODUserDataIO blobIO) {
            // Every LogicalNetNode overload except the CategorizedUserData one runs down a chain,
            // each step filling one default: level MIN_LINK_LEVEL when absent, then depth 0 and
            // index 0, then type 0. For example, createLogicalNetNode(7, 2.5, true, map) reaches
            // the constructor as id 7, type 0, cost 2.5, active, level MIN_LINK_LEVEL (1 unless
            // reassigned), depth 0, index 0.
            return createLogicalNetNode(nodeId, cost, isActive, MIN_LINK_LEVEL, (Map<String,Object>)null);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost, boolean isActive, int level, LODUserDataIO blobIO) {
        // Same chain as above, with the caller's level kept.
        return createLogicalNetNode(nodeId, cost, isActive, level, (Map<String,Object>)null);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost, boolean isActive, Map<String, Object> userData) {
        return createLogicalNetNode(nodeId, cost, isActive, MIN_LINK_LEVEL, userData);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost, boolean isActive, int level, Map<String, Object> userData) {
        // Depth and index both default to 0.
        return createLogicalNetNode(nodeId, cost, isActive, level, 0, 0, userData);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost, boolean isActive, int level, int depth, int index, Map<String, Object> userData) {
        // Type defaults to 0. In the two overloads below, type comes before cost, unlike the
        // shorter forms, so an int in that position is read as the type.
        return createLogicalNetNode(nodeId, 0, cost, isActive, level, depth, index, userData);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, int type, double cost, boolean isActive, int level, int depth, int index, Map<String, Object> userData) {
        return new LogicalNetNodeImpl(nodeId, type, cost, isActive, level, depth, index, (CategorizedUserData)null);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, int type, double cost, boolean isActive, int level, int depth, int index, CategorizedUserData userData) {
        return new LogicalNetNodeImpl(nodeId, type, cost, isActive, level, depth, index, userData);
    }

    /**
     * Create an instance of LogicalLink
     */
    public static LogicalLink createLogicalLink(long linkId, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, LODUserDataIO blobIO) {
        // This level-less form calls the LogicalLinkImpl constructor that takes no level, so the
        // level is whatever that constructor sets, not MIN_LINK_LEVEL.
        return new LogicalLinkImpl(linkId, startNodeId, endNodeId, cost, direction, isTravIndicator, blobIO);
    }

    public static LogicalLink createLogicalLink(long linkId, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, Map<String, Object> userData) {
        // Level defaults to MIN_LINK_LEVEL.
        return new LogicalLinkImpl(linkId, MIN_LINK_LEVEL, startNodeId, endNodeId, cost, direction, isTravIndicator, (CategorizedUserData)null);
    }

    public static LogicalLink createLogicalLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, LODUserDataIO blobIO) {
        // Same as the first link overload, but with an explicit level, which comes before the
        // start and end node ids.
        return new LogicalLinkImpl(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, blobIO);
    }

    public static LogicalLink createLogicalLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, Map<String, Object> userData) {
        return new LogicalLinkImpl(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, (CategorizedUserData)null);
    }

    public static LogicalLink createLogicalLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, CategorizedUserData userData) {
        return new LogicalLinkImpl(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, userData);
    }

    /**
     * Create an instance of LogicalNetLink
     */
    public static LogicalNetLink createLogicalNetLink(long linkId, LogicalNetNode startNetNode, LogicalNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, LODUserDataIO blobIO) {
        // Net links hold the LogicalNetNode objects themselves rather than node ids. Like the
        // level-less blobIO link above, this form uses a constructor without a level.
        return new LogicalNetLinkImpl(linkId, startNetNode, endNetNode, cost, direction, isTravIndicator, blobIO);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, LogicalNetNode startNetNode, LogicalNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, Map<String, Object> userData) {
        // Level defaults to MIN_LINK_LEVEL.
        return new LogicalNetLinkImpl(linkId, MIN_LINK_LEVEL, startNetNode, endNetNode, cost, direction, isTravIndicator, (CategorizedUserData)null);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, int level, LogicalNetNode startNetNode, LogicalNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, LODUserDataIO blobIO) {
        return new LogicalNetLinkImpl(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, blobIO);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, int level, LogicalNetNode startNetNode, LogicalNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, Map<String, Object> userData) {
        return new LogicalNetLinkImpl(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, (CategorizedUserData)null);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, int level, LogicalNetNode startNetNode, LogicalNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, CategorizedUserData userData) {
        return new LogicalNetLinkImpl(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, userData);
    }

    /**
     * Create an instance of LogicalPath
     */
    public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double cost, Map<String, Object> userData) {
        // The single total cost is wrapped in a one-element array so every path stores its costs
        // the same way. For example, cost 12.5 becomes costs {12.5}.
        double[] costs = { cost };
        return new LogicalPathImpl(linkIds, nodeIds, costs, (CategorizedUserData)null);
    }

    public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double[] costs, Map<String, Object> userData) {
        // Costs are passed through as given, one entry per cost value the caller tracks.
        return new LogicalPathImpl(linkIds, nodeIds, costs, (CategorizedUserData)null);
    }

    public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double[] costs, CategorizedUserData userData) {
        return new LogicalPathImpl(linkIds, nodeIds, costs, userData);
    }

    /**
     * Create an instance of LogicalLightPath
     */
    public static LogicalLightPath createLogicalLightPath(long pathId, long startNodeId, long endNodeId, long blockId, int startBlobSeq, int endBlobSeq, double[] costs, CategorizedUserData userData) {
        // A light path carries only a path id, its end node ids, a block id, and a start and end
        // blob sequence, with no link or node arrays.
        return new LogicalLightPathImpl(pathId, startNodeId, endNodeId, blockId, startBlobSeq, endBlobSeq, costs, userData);
    }

    /**
     * Create an instance of LogicalHeavyPath
     */
    public static LogicalHeavyPath createLogicalHeavyPath(LogicalLink[] links, LogicalNode[] nodes, Map<String, Object> userData) {
        // Always throws, because a heavy path needs explicit costs; the message points callers to
        // the four-argument overload below.
        throw new UnsupportedOperationException("Use createLogicalHeavyPath(LogicalLink[] links, LogicalNode[] nodes, double[] costs, CategorizedUserData userData)");
    }

    public static LogicalHeavyPath createLogicalHeavyPath(LogicalLink[] links, LogicalNode[] nodes, double[] costs, CategorizedUserData userData) {
        // Unlike createLogicalPath, this takes the link and node objects themselves rather than
        // their ids.
        return new LogicalHeavyPathImpl(links, nodes, costs, userData);
    }

    /**
     * Create an instance of LogicalSubPath
     */
    public static LogicalSubPath createLogicalSubPath(LogicalPath parentPath, int startPathSegId, double startOffset, int endPathSegId, double endOffset, double cost, Map<String, Object> userData) {
        // The single cost is wrapped in a one-element array, as in createLogicalPath; for example,
        // cost 3.0 becomes {3.0}.
        double[] costs = { cost };
        return new LogicalSubPathImpl(parentPath, startPathSegId, startOffset, endPathSegId, endOffset, costs, (CategorizedUserData)null);
    }

    public static LogicalSubPath createLogicalSubPath(LogicalPath parentPath, int startPathSegId, double startOffset, int endPathSegId, double endOffset, double[] costs, Map<String, Object> userData) {
        // Forwards to the CategorizedUserData overload, whose parameters are named startFlowSegId
        // and endFlowSegId but sit in the same positions as the segment ids here.
        return createLogicalSubPath(parentPath, startPathSegId, startOffset, endPathSegId, endOffset, costs, (CategorizedUserData)null);
    }

    public static LogicalSubPath createLogicalSubPath(LogicalPath parentPath, int startFlowSegId, double startOffset, int endFlowSegId, double endOffset, double[] costs, CategorizedUserData userData) {
        // A sub path is defined by a parent path plus a start and end segment id, each paired with
        // an offset.
        return new LogicalSubPathImpl(parentPath, startFlowSegId, startOffset, endFlowSegId, endOffset, costs, userData);
    }

    /**
     * Create an instance of LogicalLightSubPath
     */
    public static LogicalLightSubPath createLogicalLightSubPath(LogicalLightPath parentPath, int startPathSegId, double startOffset, int endPathSegId, double endOffset, double[] costs, CategorizedUserData userData) {
        // Same shape as createLogicalSubPath, but the parent must be a LogicalLightPath.
        return new LogicalLightSubPathImpl(parentPath, startPathSegId, startOffset, endPathSegId, endOffset, costs, userData);
    }

    /**
     * Create an instance of SpatialBasicNetwork
     */
    public static SpatialBasicNetwork createSpatialBasicNetwork(String name) {
        // Spatial counterpart of createLogicalBasicNetwork; the overload below also passes
        // minLevel and maxLevel.
        return new SpatialBasicNetworkImpl(name);
    }

    public static SpatialBasicNetwork createSpatialBasicNetwork(String name, int minLevel, int maxLevel) {
        return new SpatialBasicNetworkImpl(name, minLevel, maxLevel);
    }

    /**
     * Create an instance of SpatialPartition
     */
    public static SpatialPartition createSpatialPartition(String blockId, int level) {
        // Spatial counterpart of createLogicalPartition, with the same block-id arguments in the
        // six-argument form.
        return new SpatialPartitionImpl(blockId, level);
    }

    public static SpatialPartition createSpatialPartition(String blockId, int level, int blockXId, int blockYId, int maxBlockXId, int maxBlockYId) {
        return new SpatialPartitionImpl(blockId, level, blockXId, blockYId, maxBlockXId, maxBlockYId);
    }

    /**
     * Create an instance of SpatialNode
     */
    public static SpatialNode createSpatialNode(long nodeId, double cost, boolean isActive, JGeometry geometry, LODUserDataIO blobIO) {
        // Level defaults to MIN_LINK_LEVEL; the geometry goes to the node together with blobIO.
        return new SpatialNodeImpl(nodeId, cost, isActive, MIN_LINK_LEVEL, geometry, blobIO);
    }

    /**
     * In this overload the level comes before isActive, whereas the Map and CategorizedUserData
     * overloads below put isActive first; callers must match the order of the overload they pick.
     */
    public static SpatialNode createSpatialNode(long nodeId, double cost, int level, boolean isActive, JGeometry geometry, LODUserDataIO blobIO) {
        return new SpatialNodeImpl(nodeId, cost, isActive, level, geometry, blobIO);
    }

    public static SpatialNode createSpatialNode(long nodeId, double cost, boolean isActive, JGeometry geometry, Map<String, Object> userData) {
        // Forwards to the CategorizedUserData overload with level MIN_LINK_LEVEL.
        return createSpatialNode(nodeId, cost, isActive, MIN_LINK_LEVEL, geometry, (CategorizedUserData)null);
    }

    public static SpatialNode createSpatialNode(long nodeId, double cost, boolean isActive, int level, JGeometry geometry, Map<String, Object> userData) {
        return createSpatialNode(nodeId, cost, isActive, level, geometry, (CategorizedUserData)null);
    }

    public static SpatialNode createSpatialNode(long nodeId, double cost, boolean isActive, int level, JGeometry geometry, CategorizedUserData userData) {
        // Fullest spatial node form; the Map overloads above end here.
        return new SpatialNodeImpl(nodeId, cost, isActive, level, geometry, userData);
    }

    /**
     * Create an instance of SpatialNetNode
     */
    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost, boolean isActive, JGeometry geometry, LODUserDataIO blobIO) {
        // Every SpatialNetNode overload forwards straight to the nine-argument form at the end of
        // this group, with type 0, depth 0 and index 0 when omitted, and level MIN_LINK_LEVEL when
        // no level is given.
        return createSpatialNetNode(nodeId, 0, cost, isActive, MIN_LINK_LEVEL, 0, 0, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost, boolean isActive, int level, JGeometry geometry, LODUserDataIO blobIO) {
        return createSpatialNetNode(nodeId, 0, cost, isActive, level, 0, 0, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost, boolean isActive, JGeometry geometry, Map<String, Object> userData) {
        return createSpatialNetNode(nodeId, 0, cost, isActive, MIN_LINK_LEVEL, 0, 0, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost, boolean isActive, int level, JGeometry geometry, Map<String, Object> userData) {
        return createSpatialNetNode(nodeId, 0, cost, isActive, level, 0, 0, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost, boolean isActive, int level, int depth, int index, JGeometry geometry, Map<String, Object> userData) {
        // Depth and index are given here, but type still defaults to 0.
        return createSpatialNetNode(nodeId, 0, cost, isActive, level, depth, index, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, int type, double cost, boolean isActive, int level, int depth, int index, JGeometry geometry, Map<String, Object> userData) {
        // Type precedes cost here, as in the logical net-node forms.
        return createSpatialNetNode(nodeId, type, cost, isActive, level, depth, index, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetNode createSpatialNetNode(long nodeId, int type, double cost, boolean isActive, int level, int depth, int index, JGeometry geometry, CategorizedUserData userData) {
        return new SpatialNetNodeImpl(nodeId, type, cost, isActive, level, depth, index, geometry, userData);
    }

    /**
     * Create an instance of SpatialLink
     */
    public static SpatialLink createSpatialLink(long linkId, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, LODUserDataIO blobIO) {
        // Level-less blobIO form: like createLogicalLink, this uses the SpatialLinkImpl
        // constructor without a level.
        return new SpatialLinkImpl(linkId, startNodeId, endNodeId, cost, direction, isTravIndicator, geometry, blobIO);
    }

    public static SpatialLink createSpatialLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, LODUserDataIO blobIO) {
        return new SpatialLinkImpl(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, geometry, blobIO);
    }

    public static SpatialLink createSpatialLink(long linkId, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, Map<String, Object> userData) {
        // Level defaults to MIN_LINK_LEVEL before forwarding to the CategorizedUserData form.
        return createSpatialLink(linkId, MIN_LINK_LEVEL, startNodeId, endNodeId, cost, direction, isTravIndicator, geometry, (CategorizedUserData)null);
    }

    public static SpatialLink createSpatialLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, Map<String, Object> userData) {
        return createSpatialLink(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, geometry, (CategorizedUserData)null);
    }

    public static SpatialLink createSpatialLink(long linkId, int level, long startNodeId, long endNodeId, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, CategorizedUserData userData) {
        return new SpatialLinkImpl(linkId, level, startNodeId, endNodeId, cost, direction, isTravIndicator, geometry, userData);
    }

    /**
     * Create an instance of SpatialNetLink
     */
    public static SpatialNetLink createSpatialNetLink(long linkId, SpatialNetNode startNetNode, SpatialNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, LODUserDataIO blobIO) {
        // Level-less blobIO form that holds SpatialNetNode objects rather than node ids, using the
        // constructor without a level.
        return new SpatialNetLinkImpl(linkId, startNetNode, endNetNode, cost, direction, isTravIndicator, geometry, blobIO);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, int level, SpatialNetNode startNetNode, SpatialNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, LODUserDataIO blobIO) {
        return new SpatialNetLinkImpl(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, geometry, blobIO);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, SpatialNetNode startNetNode, SpatialNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, Map<String, Object> userData) {
        // Level defaults to MIN_LINK_LEVEL.
        return createSpatialNetLink(linkId, MIN_LINK_LEVEL, startNetNode, endNetNode, cost, direction, isTravIndicator, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, int level, SpatialNetNode startNetNode, SpatialNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, Map<String, Object> userData) {
        return createSpatialNetLink(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, geometry, (CategorizedUserData)null);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, int level, SpatialNetNode startNetNode, SpatialNetNode endNetNode, double cost, boolean direction, boolean isTravIndicator, JGeometry geometry, CategorizedUserData userData) {
        return new SpatialNetLinkImpl(linkId, level, startNetNode, endNetNode, cost, direction, isTravIndicator, geometry, userData);
    }

    /**
     * Create an instance of SpatialPath
     */
    public static SpatialPath createSpatialPath(long[] linkIds, long[] nodeIds, double[] costs, JGeometry geometry, Map<String, Object> userData) {
        // Forwards to the CategorizedUserData overload; unlike the logical path, there is no
        // single-cost overload, so costs must already be an array.
        return createSpatialPath(linkIds, nodeIds, costs, geometry, (CategorizedUserData)null);
    }

    public static SpatialPath createSpatialPath(long[] linkIds, long[] nodeIds, double[] costs, JGeometry geometry, CategorizedUserData userData) {
        return new SpatialPathImpl(linkIds, nodeIds, costs, geometry, userData);
    }

    /**
     * Create an instance of SpatialSubPath
     */
    public static SpatialSubPath createSpatialSubPath(SpatialPath parentPath, int startPathSegId, int endPathSegId, double startOffset, double endOffset, double[] costs, JGeometry geometry, Map<String, Object> userData) {
        // This overload takes both segment ids first and then both offsets, and reorders them to
        // the start-id, start-offset, end-id, end-offset order of the overload below. For example,
        // (p, 2, 5, 0.1, 0.7, ...) yields a sub path from segment 2 at offset 0.1 to segment 5 at
        // offset 0.7.
        return createSpatialSubPath(parentPath, startPathSegId, startOffset, endPathSegId, endOffset, costs, geometry, (CategorizedUserData)null);
    }

    public static SpatialSubPath createSpatialSubPath(SpatialPath parentPath, int startPathSegId, double startOffset, int endPathSegId, double endOffset, double[] costs, JGeometry geometry, CategorizedUserData userData) {
        return new SpatialSubPathImpl(parentPath, startPathSegId, startOffset, endPathSegId, endOffset, costs, geometry, userData);
    }

    /**
     * Create an instance of SpatialHeavyPath
     */
    public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes, double[] costs, JGeometry geometry, CategorizedUserData userData) {
        // Built from link and node objects plus an overall geometry, with costs required.
        return new SpatialHeavyPathImpl(links, nodes, costs, geometry, userData);
    }

    public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes, double[] costs, JGeometry geometry, Map<String, Object> userData) {
        // Forwards to the CategorizedUserData overload.
        return createSpatialHeavyPath(links, nodes, costs, geometry, (CategorizedUserData)null);
    }

    public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes, JGeometry geometry, Map<String, Object> userData) {
        // Always throws, because this form has no costs parameter; callers must use an overload
        // that takes a costs array.
        throw new UnsupportedOperationException("path costs must be specified in the input");
    }
}
