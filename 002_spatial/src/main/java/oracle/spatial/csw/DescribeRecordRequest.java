package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * A csw:DescribeRecord request: the record types to describe (all registered
 * types when the request names none).
 */
public class DescribeRecordRequest extends BaseRequest
{
  String outputFormat = null;
  /**
   * Both values are only stored; nothing here reads them back.
   */
  String schemaLanguage = null;
  /**
   * Fully qualified type names (namespace URL, NS_SEP, name).
   */
  ArrayList typeNames = new ArrayList();

  public void setOutputFormat(String outputFormat)
  {
    this.outputFormat = outputFormat;
  }

  public void setSchemaLanguage(String schemaLanguage)
  {
    this.schemaLanguage = schemaLanguage;
  }

  public void addTypeName(String nsUrl, String name)
  {
    // Duplicates are kept; an empty list means no type was named, which the class comment reads as
    // all types.
    typeNames.add(nsUrl + CacheConstants.NS_SEP + name);
  }

  public ArrayList getTypeNames()
  {
    return typeNames;
  }
}
