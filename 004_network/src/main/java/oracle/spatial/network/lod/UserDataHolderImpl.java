package oracle.spatial.network.lod;

/**
 * Keeps the categorized user data of a node, link or path. The categorized
 * user data is created on the first setUserData call.
 */
class UserDataHolderImpl implements UserDataHolder
{
  private CategorizedUserData categorizedUserData = null;

  protected UserDataHolderImpl()
  {
  }

  protected UserDataHolderImpl(CategorizedUserData categorizedUserData)
  {
    this.categorizedUserData = categorizedUserData;
  }

  public CategorizedUserData getCategorizedUserData()
  {
    return categorizedUserData;
  }

  public void setCategorizedUserData(CategorizedUserData categorizedUserData)
  {
    // Replaces the whole set; passing null makes getUserData return null for every category.
    this.categorizedUserData = categorizedUserData;
  }

  public UserData getUserData(int category)
  {
    // Null until user data has been set or given to the constructor.
    return (categorizedUserData == null) ? null : categorizedUserData.getUserData(category);
  }

  public void setUserData(int category, UserData userData)
  {
    if (categorizedUserData == null)
      categorizedUserData = new CategorizedUserDataImpl(category + 1);
    categorizedUserData.setUserData(category, userData);
  }
}
