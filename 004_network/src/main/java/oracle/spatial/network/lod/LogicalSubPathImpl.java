package oracle.spatial.network.lod;

/**
 * The implementation class for sub-path.
 */
public class LogicalSubPathImpl extends LogicalLightSubPathImpl implements LogicalSubPath {

    /**
     * Constructs a logical sub-path with a given reference path and 
     * the start/end information for the corresponding sub-path in the reference path.
     * 
     * @param referencePath the reference path
     * @param startLinkIndex the start link index (zero-based)
     * @param startLinkFraction the start link fraction (from zero to one)
     * @param endLinkIndex the end link index (zero-based)
     * @param endLinkFraction the end link fraction (from zero to one)
     * @param costs the cost array
     * @param categorizedUserData the CategorizedUserData
     */
    public LogicalSubPathImpl(LogicalPath referencePath, 
                              int startLinkIndex, double startLinkFraction, 
                              int endLinkIndex, double endLinkFraction, 
                              double[] costs, 
                              CategorizedUserData categorizedUserData) {
        // Link indices count positions in the reference path's link list, so 0 is its first link.
        // The fractions run from 0 to 1 along the start and end links.
        super(referencePath, startLinkIndex, startLinkFraction, endLinkIndex, endLinkFraction, costs, categorizedUserData);
    }

    /**
     * Gets the reference path.
     * @return the reference path
     */
    public LogicalPath getReferencePath() {
        // This class's constructor only accepts a LogicalPath as the reference path, which is what
        // this cast relies on.
        return (LogicalPath)getReferenceLightPath();
    }

}
