/*
 * Carries the description of one database write on a record type: its namespace and name, whether
 * it is an insert, update or delete, the row values with their type info, a selection condition
 * with its bind parameters, and keys to remove. It only stores and returns what it is given and
 * runs no SQL itself.
 */
package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.cache.CacheItem;

public class DBOperationMetaData
{
    public final static int INSERT = 1;
    public final static int UPDATE = 2;
    public final static int DELETE = 3;

    String rtNsUrl = null;
    String rtName = null;
    /**
     * Meant to hold INSERT, UPDATE or DELETE; setOpType does not check the value, and an unset
     * field reads as 0.
     */
    int opType;

    Hashtable rowContent = null;
    Hashtable rowContentTypeInfo = null;
    String selectCriteria = null;

    ArrayList bindParams = null;

    ArrayList toBeDeletedKeys = null;

    public void setRecordTypeNameNS(
        String rtNsUrl )
    {
        this.rtNsUrl = rtNsUrl;
    }

    public String getRecordTypeNameNS()
    {
        return this.rtNsUrl;
    }

    public void setRecordTypeName(
        String rtName )
    {
        this.rtName = rtName;
    }

    public String getRecordTypeName()
    {
        return this.rtName;
    }

    public void setOpType(
        int opType )
    {
        this.opType = opType;
    }

    public int getOpType()
    {
        return this.opType;
    }

    public void setSelectCriteria(
        String selectCriteria )
    {
        this.selectCriteria = selectCriteria;
    }

    public String getSelectCriteria()
    {
        return this.selectCriteria;
    }

    public ArrayList getToBeDeletedKeys()
    {
        return toBeDeletedKeys;
    }

    public void setToBeDeletedKeys( ArrayList toBeDeletedKeys )
    {
        this.toBeDeletedKeys = toBeDeletedKeys;
    }

    /**
     * The list is created on first use, so getBindParams returns null until a parameter is added
     * or a list is set.
     */
    public void addBindParams( CacheItem bindParam )
    {
        if ( bindParams == null )
        {
            bindParams = new ArrayList();
        }

        bindParams.add( bindParam );
    }

    public ArrayList getBindParams()
    {
        return bindParams;
    }

    /**
     * Replaces the whole list, so items added earlier through addBindParams are no longer
     * returned.
     */
    public void setBindParams( ArrayList bindParams )
    {
        this.bindParams = bindParams;
    }

    public Hashtable getRowContent()
    {
        return this.rowContent;
    }

    public void setRowContent( Hashtable rowContent )
    {
        this.rowContent = rowContent;
    }

    public Hashtable getRowContentTypeInfo()
    {
        return this.rowContentTypeInfo;
    }

    public void setRowContentTypeInfo( Hashtable rowContentTypeInfo )
    {
        this.rowContentTypeInfo = rowContentTypeInfo;
    }

}
