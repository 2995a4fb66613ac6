/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package oracle.spatial.network.lod;

class LODNetworkAdaptorSDO$1 {

}
