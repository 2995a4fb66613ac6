package oracle.spatial.csw;

/**
 * A csw:GetRecords request: its attributes and its csw:Query. startPosition
 * and maxRecords are -1 when the request does not give them.
 */
public class GetRecordsRequest extends BaseRequest
{
  String requestId = null;
  String resultType = null;
  String outputFormat = null;
  String outputSchema = null;
  /**
   * -1 means the attribute was not given; an explicit value of -1 in the request reads the same.
   */
  int startPosition = -1;
  int maxRecords = -1;
  Query query = null;

  /**
   * The handle attribute of the request root, the locator of its exceptions;
   * null when there is none.
   */
  public String getHandle()
  {
    // rootAttrs holds String[2] pairs of attribute name and value.
    if (rootAttrs == null)
      return null;
    for (int i = 0; i < rootAttrs.size(); i++)
    {
      String[] a = (String[])rootAttrs.get(i);
      // The unprefixed name must match exactly; the first entry named handle wins.
      if (a[0].equals("handle"))
        return a[1];
    }
    return null;
  }

  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }

  public String getRequestId()
  {
    return requestId;
  }

  public void setResultType(String resultType)
  {
    this.resultType = resultType;
  }

  public String getResultType()
  {
    return resultType;
  }

  public void setOutputFormat(String outputFormat)
  {
    this.outputFormat = outputFormat;
  }

  public void setOutputSchema(String outputSchema)
  {
    this.outputSchema = outputSchema;
  }

  /**
   * A value that is not a number throws NumberFormatException.
   */
  public void setStartPosition(String startPosition)
  {
    // The trim lets padded values such as " 10 " parse, while a null value throws
    // NullPointerException.
    this.startPosition = Integer.parseInt(startPosition.trim());
  }

  public int getStartPosition()
  {
    return startPosition;
  }

  /**
   * A value that is not a number throws NumberFormatException.
   */
  public void setMaxRecords(String maxRecords)
  {
    this.maxRecords = Integer.parseInt(maxRecords.trim());
  }

  public int getMaxRecords()
  {
    return maxRecords;
  }

  public void setQuery(Query query)
  {
    this.query = query;
  }

  public Query getQuery()
  {
    return query;
  }
}
