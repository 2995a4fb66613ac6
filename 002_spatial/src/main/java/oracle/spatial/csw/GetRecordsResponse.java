/*
 * Collects what a GetRecords search produced so it can be written as csw:SearchResults: the
 * request id, search status, element set name, record schema and expiry time, three counts that
 * start at -1, and two lists filled side by side, one of records and one of their types.
 */
package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a GetRecords request: the records returned (with the element
 * set type of each, at the same positions) and the figures of the
 * csw:SearchResults element. A count of -1 is not written.
 */
public class GetRecordsResponse
{
  String requestId = null;
  String searchStatus = null;
  String elementSetName = null;
  String recordSchema = null;
  String expiryTime = null;
  /**
   * Each count starts at -1, meaning not set, so a count of 0 that was set stays distinct from one
   * that never was.
   */
  int numberOfRecordsMatched = -1;
  int numberOfRecordsReturned = -1;
  int nextRecord = -1;
  ArrayList queryResults = new ArrayList();
  ArrayList queryResultTypes = new ArrayList();

  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }

  public String getRequestId()
  {
    return requestId;
  }

  public void setSearchStatus(String searchStatus)
  {
    this.searchStatus = searchStatus;
  }

  public void setElementSetName(String elementSetName)
  {
    this.elementSetName = elementSetName;
  }

  public String getElementSetName()
  {
    return elementSetName;
  }

  public void setRecordSchema(String recordSchema)
  {
    this.recordSchema = recordSchema;
  }

  public String getRecordSchema()
  {
    return recordSchema;
  }

  public void setExpiryTime(String expiryTime)
  {
    this.expiryTime = expiryTime;
  }

  public String getExpiryTime()
  {
    return expiryTime;
  }

  public void setNumberOfRecordsMatched(int numberOfRecordsMatched)
  {
    this.numberOfRecordsMatched = numberOfRecordsMatched;
  }

  public int getNumberOfRecordsMatched()
  {
    return numberOfRecordsMatched;
  }

  public void setNumberOfRecordsReturned(int numberOfRecordsReturned)
  {
    this.numberOfRecordsReturned = numberOfRecordsReturned;
  }

  public int getNumberOfRecordsReturned()
  {
    return numberOfRecordsReturned;
  }

  public void setNextRecord(int nextRecord)
  {
    this.nextRecord = nextRecord;
  }

  public int getNextRecord()
  {
    return nextRecord;
  }

  /**
   * Appends with no check; pair each call with addQueryResultTypes so both lists keep the same
   * length, and the record at index 2 matches the type at index 2.
   */
  public void addQueryResults(XMLDocument record)
  {
    queryResults.add(record);
  }

  /**
   * Returns the list held in the field, not a copy, so changes made through it show in the
   * response.
   */
  public ArrayList getQueryResults()
  {
    return queryResults;
  }

  /**
   * Must follow the matching addQueryResults call, or the types fall out of line with their
   * records.
   */
  public void addQueryResultTypes(String resultType)
  {
    queryResultTypes.add(resultType);
  }

  public ArrayList getQueryResultTypes()
  {
    return queryResultTypes;
  }
}
