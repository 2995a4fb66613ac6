package oracle.spatial.network.lod;

/**
 * Interface for logical sub-path in a level-based partition network.
 * 
 */
public interface LogicalSubPath extends LogicalLightSubPath {

    /**
     * Gets the reference path.
     * @return the reference path
     */
    LogicalPath getReferencePath();

}
