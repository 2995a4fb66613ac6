package oracle.spatial.csw;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a GetRecordById request: the record found (null when none)
 * and its element set type.
 */
public class GetRecordByIdResponse
{
  /**
   * Stays null when no record was found; the result type is then not meaningful either.
   */
  XMLDocument queryResult = null;
  String queryResultType = null;

  public void setQueryResult(XMLDocument queryResult)
  {
    this.queryResult = queryResult;
  }

  public XMLDocument getQueryResult()
  {
    return queryResult;
  }

  public void setQueryResultType(String queryResultType)
  {
    this.queryResultType = queryResultType;
  }

  public String getQueryResultType()
  {
    return queryResultType;
  }
}
