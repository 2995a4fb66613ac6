package oracle.spatial.csw;

/**
 * A csw:Delete operation of a Transaction request: the record type (namespace
 * URL, NS_SEP, name), the filter of its constraint and the index information
 * of the record type.
 */
public class DeleteRequest extends RecordTypeFilter
{
  /**
   * Both stay null until set; typeName takes the qualified form, namespace URL then NS_SEP then
   * name.
   */
  String handle = null;
  String typeName = null;

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public String getHandle()
  {
    return handle;
  }

  public void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }

  public String getTypeName()
  {
    return typeName;
  }
}
