/*
 * Gathers the parsed parts of a Transaction request: request id, verbose response value, an
 * operation count and one list of Insert, Update and Delete operations.
 */
package oracle.spatial.csw;

import java.util.ArrayList;

/**
 * A csw:Transaction request: its Insert, Update and Delete operations in
 * request order (InsertRequest, UpdateRequest, DeleteRequest objects).
 */
public class TransactionRequest extends BaseRequest
{
  String requestId = null;
  String verboseResponse = null;
  int opCount = 0;
  /**
   * Null until the first add or setOperations call, so a request with no operations returns null
   * from getOperations.
   */
  ArrayList operations = null;

  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }

  public String getRequestId()
  {
    return requestId;
  }

  public void setVerboseResponse(String verboseResponse)
  {
    this.verboseResponse = verboseResponse;
  }

  public String getVerboseResponse()
  {
    return verboseResponse;
  }

  public void setOpCount(int opCount)
  {
    this.opCount = opCount;
  }

  /**
   * Replaces the whole list, dropping any operations added before.
   */
  public void setOperations(ArrayList operations)
  {
    this.operations = operations;
  }

  public ArrayList getOperations()
  {
    return operations;
  }

  public void addInsertOperation(InsertRequest insertRequest)
  {
    addOperation(insertRequest);
  }

  public void addUpdateOperation(UpdateRequest updateRequest)
  {
    addOperation(updateRequest);
  }

  public void addDeleteOperation(DeleteRequest deleteRequest)
  {
    addOperation(deleteRequest);
  }

  /**
   * The three typed adders share this method, so a single list keeps their relative order.
   */
  private void addOperation(Object operation)
  {
    if (operations == null)
      operations = new ArrayList();
    operations.add(operation);
  }
}
