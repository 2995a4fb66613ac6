package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLElement;

/**
 * The answer of a Transaction request: success, handle, locator and message
 * of a failure, the lock id and lock elements, and the result element of each
 * operation (InsertResult ...), built in the response's own document.
 */
public class TransactionResponse extends LockingResponse
{
    /**
     * Starts true. errorLocator and message change only through their setters and stay null
     * otherwise.
     */
    boolean statusSuccess = true;
    String handle = null;
    String errorLocator = null;
    String message = null;
    /**
     * Null until the first addOpResult, so getOpResultList returns null when no operation added a
     * result. Results keep the order added.
     */
    ArrayList opResultList = null;

    public void setStatusSuccess(boolean b) { this.statusSuccess = b; }
    public boolean getStatusSuccess() { return this.statusSuccess; }
    public void setHandle(String handle) { this.handle = handle; }
    public String getHandle() { return this.handle; }
    public void setErrorLocator(String locator) { this.errorLocator = locator; }
    public String getErrorLocator() { return this.errorLocator; }
    public void setMessage(String message) { this.message = message; }
    public String getMessage() { return this.message; }

    /** Adds the result element of one operation. */
    public void addOpResult(XMLElement opResult)
    {
        if (opResultList == null)
            opResultList = new ArrayList();
        opResultList.add(opResult);
    }

    public ArrayList getOpResultList() { return this.opResultList; }
}
