package oracle.spatial.network;

/**
 * One user data attribute of a network: the table type it belongs to (NODE,
 * LINK, PATH or SUBPATH), its name, data type, length and category.
 */
public class UserDataEntry
{
  private String networkName;
  private String tableType;
  private String name;
  private String type;
  private int length;
  private int categoryId;

  public UserDataEntry(String networkName, String tableType, String name, String type,
                       int length, int categoryId)
  {
    this.networkName = networkName;
    this.tableType = tableType;
    this.name = name;
    this.type = type;
    this.length = length;
    this.categoryId = categoryId;
  }

  public String getType()
  {
    return type;
  }

  public int getLength()
  {
    return length;
  }

  public String toString()
  {
    // The length part is left out when the length is 0 or less. Example: length 20 gives
    // "type(20)". The trailing newline puts each entry on its own line when entries are joined.
    return networkName + " " + tableType + " " + name + " " + type +
      (length > 0 ? "(" + length + ")" : "") + " category " + categoryId + "\n";
  }
}
