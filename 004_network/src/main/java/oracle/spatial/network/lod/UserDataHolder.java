package oracle.spatial.network.lod;

/**
 * An object (node, link or path) carrying categorized user data.
 */
public interface UserDataHolder
{
  /**
   * Returns the categorized user data, or null if there is none.
   */
  CategorizedUserData getCategorizedUserData();

  /**
   * Replaces the categorized user data.
   */
  void setCategorizedUserData(CategorizedUserData categorizedUserData);

  /**
   * Returns the user data of the given category, or null if it is not loaded.
   */
  UserData getUserData(int category);

  /**
   * Sets the user data of the given category.
   */
  void setUserData(int category, UserData userData);
}
