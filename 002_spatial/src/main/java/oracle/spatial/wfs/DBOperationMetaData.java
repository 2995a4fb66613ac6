package oracle.spatial.wfs;

import java.util.ArrayList;

/**
 * Describes one insert (opType 1), update (2) or delete (3) of a transaction on
 * a feature type table, so that the cache can follow it after the commit: the
 * select criteria and bind parameters of the touched rows, and for deletes the
 * keys (and cached rows) to drop.
 */
public class DBOperationMetaData
{
    String ftNsUrl = null;
    String ftName = null;
    /**
     * 1 insert, 2 update, 3 delete. No default is set, so an unset opType reads 0.
     */
    int opType;
    String selectCriteria = null;
    /**
     * The lists stay null until set. The getters return the stored list itself, not a copy.
     */
    ArrayList bindParams = null;
    ArrayList toBeDeletedKeys = null;
    ArrayList deleteCacheRows = null;

    public void setFeatureTypeNameNS(String ftNsUrl) { this.ftNsUrl = ftNsUrl; }
    public String getFeatureTypeNameNS() { return this.ftNsUrl; }
    public void setFeatureTypeName(String ftName) { this.ftName = ftName; }
    public String getFeatureTypeName() { return this.ftName; }
    public void setOpType(int opType) { this.opType = opType; }
    public int getOpType() { return this.opType; }
    public void setSelectCriteria(String selectCriteria) { this.selectCriteria = selectCriteria; }
    public String getSelectCriteria() { return this.selectCriteria; }
    public void setBindParams(ArrayList bindParams) { this.bindParams = bindParams; }
    public ArrayList getBindParams() { return this.bindParams; }
    public void setToBeDeletedKeys(ArrayList keys) { this.toBeDeletedKeys = keys; }
    public ArrayList getToBeDeletedKeys() { return this.toBeDeletedKeys; }
    public void setDeleteCacheRows(ArrayList rows) { this.deleteCacheRows = rows; }
    public ArrayList getDeleteCacheRows() { return this.deleteCacheRows; }
}
