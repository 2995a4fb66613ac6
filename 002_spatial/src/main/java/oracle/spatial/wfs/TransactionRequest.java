/*
 * Holds the parsed values of a transaction request: header values such as lock id, version,
 * service, handle and release action, namespace lists, root attributes, and an ordered list of
 * insert, update and delete operations. Per-kind operation counters and a list iterator are kept
 * beside that list but are set only through their own setters.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

public class TransactionRequest {
  String lockId = null;
  String version = null;
  String service = null;
  String handle = null;
  String releaseAction = null;
  ArrayList nsList = null;
  ArrayList rootAttrs = null;
  /**
   * Stays null until the first add call or setOperations; the add methods append in call order, so
   * getOperation indexes follow that order.
   */
  ArrayList operations = null;
  Hashtable scopedNSList;
  
  /**
   * No add method changes opCount or the per-kind counters.
   */
  int opCount = 0;
  int opInsertCount = 0;
  int opUpdateCount = 0;
  int opDeleteCount = 0;
  int opNativeCount = 0;
  int opOtherCount = 0;
  /**
   * Stored exactly as passed to setOperationsListIterator; this class never builds it from
   * operations.
   */
  ListIterator itr;



  public TransactionRequest() {
  }
  
  
  public void setScopedNSList(Hashtable scopedNSList) {
	this.scopedNSList = scopedNSList;
  }


  public Hashtable getScopedNSList() {
	return scopedNSList;
  }

  public void setLockId(String id) {
    lockId = id;
  }
  
  public String getLockId() {
    return lockId;
  }

  public void setVersion(String v) {
    version = v;
  }

  public String getVersion() {
    return version;
  }

  public void setHandle(String h) {
    handle = h;
  }
  
  public String getHandle() {
    return handle;
  }
  
  public void setService(String srv) {
    service = srv;
  }

  public String getService() {
    return service;
  }
  
  public void setReleaseAction(String val) {
    releaseAction = val;
  }
  
  public String getReleaseAction() {
    return releaseAction;
  }

  public void setNSList(ArrayList nsl) {
    nsList = nsl;
  }
  
  public ArrayList getNSList() {
    return nsList;
  }

  public void setOpCount(int v) {
    opCount = v;
  }
  
  public int getOpCount() {
    return opCount;
  }


  /**
   * Each add method creates the list on first use, so adding never fails on a null list.
   */
  public void addInsertOperation(InsertRequest irequest) {
    if( operations == null ) 
      operations = new ArrayList();
    operations.add( irequest ); 
  }

  public void addUpdateOperation(UpdateRequest urequest) {
    if( operations == null ) 
      operations = new ArrayList();

    operations.add( urequest );
  
  }

  public void addDeleteOperation(DeleteRequest drequest) {
    if( operations == null ) 
      operations = new ArrayList();

    operations.add( drequest );
  
  }
  
  /**
   * Keeps the caller's list itself, so later add calls append to that same list.
   */
  public void setOperations(ArrayList ops) {
      operations = ops;
  }
  
  public ArrayList getOperations() {
      return operations;
  }
  
  /**
   * Returns null when no list exists yet. Otherwise ArrayList.get throws IndexOutOfBoundsException
   * for an index outside 0 to size-1, e.g. index 2 with two operations.
   */
  public Object getOperation(int opIndex) {
	  if(operations == null) {
		  return null;
	  } else {
	      return operations.get(opIndex);
	  }
  }

  public void setRootAttrs(ArrayList attrs) {
    rootAttrs = attrs;
  }
  
  public ArrayList getRootAttrs() {
    return rootAttrs;
  }
  
  public void setOperationsListIterator( ListIterator itr ) {
      this.itr = itr;
  }
  
  public void setOpInsertCount( int i ) {
    opInsertCount = i;
  }
  
  public ListIterator getOperationsListIterator() {
      return itr;
  }
  
  public int getOpInsertCount() {
    return opInsertCount;
  }
  
  public void setOpUpdateCount( int i ) {
    opUpdateCount = i;
  }
  
  public int getOpUpdateCount() {
    return opUpdateCount;
  }
  
  public void setOpDeleteCount( int i ) {
    opDeleteCount = i;
  }
  
  public int getOpDeleteCount() {
    return opDeleteCount;
  }
  
  public void setOpNativeCount( int i ) {
    opNativeCount = i;
  }
  
  public int getOpNativeCount() {
    return opNativeCount;
  }

  public void setOpOtherCount( int i ) {
    opOtherCount = i;
  }
  
  public int getOpOtherCount() {
    return opOtherCount;
  }
}
