package oracle.spatial.network;

import java.util.Map;

/**
 * The user data attributes of a network by table type (NODE, LINK, PATH,
 * SUBPATH) and category. Within a category, each attribute has an index
 * (its position in the category's user data).
 */
public interface UserDataMetadata
{
  int getNumberOfCategories();

  /**
   * The no-argument form takes no category ID, unlike the other name lookups.
   */
  String[] getNodeDataNames();

  String[] getNodeDataNames(int categoryId);

  String[] getLinkDataNames(int categoryId);

  String[] getPathDataNames(int categoryId);

  String[] getSubPathDataNames(int categoryId);

  /**
   * The type is looked up by attribute name alone, so it does not depend on the category the name
   * belongs to.
   */
  String getNodeDataType(String dataName);

  String getLinkDataType(String dataName);

  String getPathDataType(String dataName);

  String getSubPathDataType(String dataName);

  /**
   * Maps each attribute name of the category to its index in that category's user data.
   */
  Map<String, Integer> getNodeDataIndexMap(int categoryId);

  Map<String, Integer> getLinkDataIndexMap(int categoryId);

  Map<String, Integer> getPathDataIndexMap(int categoryId);

  Map<String, Integer> getSubPathDataIndexMap(int categoryId);
}
