package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a Transaction request: whether all operations succeeded (and
 * where and why one failed), the totals of inserted, updated and deleted
 * records, and for a verbose response the inserted records of each Insert
 * with its handle, and the document the response is built in.
 */
public class TransactionResponse
{
  /**
   * Starts true; on a failure the locator and the message describe where and why it happened.
   */
  boolean statusSuccess = true;
  String errorLocator = null;
  String message = null;
  String handle = null;
  int totalInserted = 0;
  int totalUpdated = 0;
  int totalDeleted = 0;
  ArrayList opResultList = null;
  /**
   * Created up front, while opResultList is created on first use; each Insert adds once to both so
   * index i matches.
   */
  ArrayList insertHandles = new ArrayList();
  XMLDocument xmlDocument = new XMLDocument();

  public void setStatusSuccess(boolean statusSuccess)
  {
    this.statusSuccess = statusSuccess;
  }

  public boolean getStatusSuccess()
  {
    return statusSuccess;
  }

  public void setErrorLocator(String errorLocator)
  {
    this.errorLocator = errorLocator;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public void incTotalInserted()
  {
    totalInserted++;
  }

  public int getTotalInserted()
  {
    return totalInserted;
  }

  /**
   * Adds the records updated by one Update operation to the total.
   */
  public void addUpdateCount(int count)
  {
    totalUpdated += count;
  }

  public int getTotalUpdated()
  {
    return totalUpdated;
  }

  /**
   * Adds the records deleted by one Delete operation to the total.
   */
  public void setDeleteCount(int count)
  {
    // This adds rather than replaces, as addUpdateCount does: Deletes of 3 and 2 records give a
    // total of 5.
    totalDeleted += count;
  }

  public int getTotalDeleted()
  {
    return totalDeleted;
  }

  /**
   * The inserted records (ArrayList of XMLElement) of one Insert operation.
   */
  public void addOpResult(ArrayList insertedNodes)
  {
    if (opResultList == null)
      opResultList = new ArrayList();
    opResultList.add(insertedNodes);
  }

  public ArrayList getOpResultList()
  {
    return opResultList;
  }

  /**
   * The handle of the Insert operation whose results are at the same position
   * in the op-result list; null is added for an Insert without a handle.
   */
  public void addInsertHandle(String handle)
  {
    insertHandles.add(handle);
  }

  public String getInsertHandle(int i)
  {
    // Throws IndexOutOfBoundsException for an i beyond the handles added.
    return (String)insertHandles.get(i);
  }

  public XMLDocument getXMLDocument()
  {
    return xmlDocument;
  }
}
