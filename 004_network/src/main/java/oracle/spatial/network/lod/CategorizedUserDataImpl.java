/*
 * Keeps one UserData object per category index in an array that grows on demand. setUserData
 * enlarges the array to fit any index it is given, getUserData returns null for an index past the
 * end, and clone builds a new instance whose entries are clones of the non-null originals.
 */
package oracle.spatial.network.lod;

import java.io.Serializable;

/**
 * @hidden
 * Provides an abstraction for user data objects that may need to 
 * retrieve subsets of the whole data.
 * 
 */
public class CategorizedUserDataImpl 
  implements CategorizedUserData, Serializable
{  
  private UserData[] userDataArray = null;

  private static final long serialVersionUID = 0L;
  
  /**
   * Constructs an empty CategorizedUserDataImpl
   */
  public CategorizedUserDataImpl(int initialSize)
  {
    userDataArray = new UserData[initialSize];  
  }

  /**
   * The given array is stored as is, not copied, so changes made through either reference are seen
   * by both; a null array counts as zero categories.
   */
  public CategorizedUserDataImpl(UserData[] userDataArray)
  {
    this.userDataArray = userDataArray;
  }

  public int getNumberOfCategories() 
  {
    return (userDataArray==null)?0:userDataArray.length;      
  }   

  /**
   * Requires size to be at least inArray.length; the slots past the copied entries stay null.
   */
  private UserData[] extendArray(UserData[] inArray, int size)
  {
    UserData[] outArray = new UserData[size];
    System.arraycopy(inArray,0,outArray,0,inArray.length);
    return outArray;
  }

  /**
   * Class implementing CategorizedUserData requires implementing 
   * clone method 
   */
  @Override
  public Object clone() 
  {
    /* deep copy */
    UserData[] newUserDataArray = null; 
    if (userDataArray != null) {
      newUserDataArray = new UserData[userDataArray.length];
      for (int i = 0; i < userDataArray.length; i++) {
         if (userDataArray[i] != null) 
            newUserDataArray[i] = (UserData)userDataArray[i].clone();
      }
    }
    return (Object)(new CategorizedUserDataImpl(newUserDataArray));
  }

  public UserData getUserData(int idx) 
  {
    // For example, with length 3 and idx 3, the check 3 < 4 holds and the result is null instead
    // of an out-of-range read.
    if (userDataArray == null || userDataArray.length < idx+1) {
      return null;
    }    
    return userDataArray[idx];
  }

  public void setUserData(int idx, UserData userData) 
  {
    // For example, with length 2, setUserData(5, u) grows the array to length 6, stores u at 5 and
    // leaves slots 2 to 4 null.
    if (userDataArray == null) {
      userDataArray = new UserData[idx+1];
    } else if (userDataArray.length < (idx+1)) {
      userDataArray = extendArray(userDataArray,idx+1);
    }
    userDataArray[idx] = userData;
  }

}
