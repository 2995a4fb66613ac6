package oracle.spatial.wfs;

import java.util.ArrayList;

/**
 * A wfs:Delete operation of a Transaction request: the feature type and the filter selecting the instances to delete.
 */
public class DeleteRequest extends FeatureTypeOperation
{
    /** Cached rows (row keys) the delete removes from the cache. */
    ArrayList deleteCacheRows = null;

    /**
     * Stores the given list itself, not a copy. It is null until set.
     */
    public void setDeleteCacheRows(ArrayList rows) { this.deleteCacheRows = rows; }
    public ArrayList getDeleteCacheRows() { return this.deleteCacheRows; }
}
