/*
 * Adds to the network adaptor one method returning string-keyed long arrays for two named
 * workspaces and a mode.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;

interface LODNetworkAdaptorWM extends LODNetworkAdaptor {

  HashMap<String,long[]> getNetworkDiff(NetworkMetadata leftMetadata, String networkName, String leftWorkspaceName, String rightWorkspaceName, String mode) throws LODNetworkException;

}
