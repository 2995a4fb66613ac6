package oracle.spatial.csw;

import java.util.Hashtable;

/**
 * The result of a CSW request before it is written as XML: the response
 * object of the request type (GetRecordsResponse, TransactionResponse, ...),
 * that type (CSWRequest.getType() codes), and the record types met in the
 * result (record type id to namespace URL), which give the schemaLocation.
 */
public class CSWResult
{
  int type;
  Object result = null;
  /**
   * Created empty with the result, so types can be added without a null check; a type id met twice
   * keeps only one entry.
   */
  Hashtable typeHt = new Hashtable();

  public void setType(int type)
  {
    this.type = type;
  }

  public void setResult(Object result)
  {
    this.result = result;
  }

  public Object getResult()
  {
    return result;
  }

  public Hashtable getTypeHt()
  {
    return typeHt;
  }
}
