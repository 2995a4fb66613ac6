/*
 * Treats a node as a goal exactly when its ID is in a set built from the constructor's array,
 * where duplicate IDs collapse into one entry.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;

/**
 * Only compares node IDs.
 *
 */
class NodeIdGoalNode implements LODGoalNode {

    HashSet<Long> nodeIdSet = new HashSet<>();

    NodeIdGoalNode(long[] nodeIds) {
        for (int i = 0; i < nodeIds.length; i++) {
            nodeIdSet.add(nodeIds[i]);
        }
    }

    public boolean isGoal(LogicalNetNode node) {
        return nodeIdSet.contains(node.getId());
    }

    public int[] getUserDataCategories() {
        // Null means this goal test asks for no user data categories.
        return null;
    }

}
