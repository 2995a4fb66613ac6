package oracle.spatial.wfs;

import java.util.ArrayList;

/**
 * The result of a WFS request before it is written as XML: the response
 * object of the request type (GetFeatureResponse, TransactionResponse, ...)
 * and that type (WFSRequest.getType() codes). A list of further results is
 * kept for requests answered in parts.
 */
public class WFSResult
{
    int type;
    Object result = null;
    /**
     * Starts empty and is never null, so size() is 0 for a result not answered in parts.
     */
    ArrayList results = new ArrayList();

    public void setType(int type) { this.type = type; }
    public void setResult(Object result) { this.result = result; }
    /**
     * Null until setResult.
     */
    public Object getResult() { return this.result; }
    public void add(Object o) { results.add(o); }
    public Object get(int i) { return results.get(i); }
    public int size() { return results.size(); }
}
