package oracle.spatial.network.lod;

import java.io.Serializable;

/**
 * @hidden
 * Provides an abstraction for user data objects that may need to 
 * retrieve subsets of the whole data.
 * 
 */
public interface CategorizedUserData
  extends Serializable
{  
  /**
   * Returns the user object of requested category
   * @param index Category index
   * @return User data object.
   */
  UserData getUserData(int index);

  /**
   * Sets the user data object for the given category
   * @param index Category index
   * @param userData User data object
   */
  void setUserData(int index, UserData userData);

  /**
   * Returns the number of categories.
   * @return Number of categories.
   */
  int getNumberOfCategories();

  /**
   * Clones the object.
   * @return cloned object.
   */
  Object clone();
}
