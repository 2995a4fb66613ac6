/*
 * Holds a network's user-data metadata for four table types, NODE, LINK, PATH and SUBPATH. For
 * each type it keeps a map from data name to UserDataEntry, an array of per-category maps from
 * name to position, and a per-category name array derived from those positions. The JDBC
 * constructor counts the network's rows in MDSYS.ALL_SDO_NETWORK_USER_DATA and fails if there are
 * none. It then feeds each row that has a supported data type through the matching add method.
 * Each add or delete updates the entry map and the position maps, then regenerates every name
 * array, so the arrays stay in step with the positions; that regeneration needs each position map
 * to hold indexes 0 to size-1 with no gaps.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class UserDataMetadataImpl implements UserDataMetadata {

  /**
   * Set only by the JDBC constructor, where it is the OWNER filter; the name-only constructor
   * leaves it null.
   */
  String p_owner;
  String p_networkName;
  /**
   * Entry maps are keyed by the exact data name across all categories of a type, and stay null
   * until the first add for that type.
   */
  Map<String, UserDataEntry> nodeDataMap = null;
  Map<String, UserDataEntry> linkDataMap = null;
  Map<String, UserDataEntry> pathDataMap = null;
  Map<String, UserDataEntry> subPathDataMap = null;

  // Map<DataName, Index> per category.
  // Map<String, Integer>[] is ragged array: arraySize = max(categoryId) + 1
  Map<String, Integer>[] nodeDataIndexes = null;
  Map<String, Integer>[] linkDataIndexes = null;
  Map<String, Integer>[] pathDataIndexes = null;
  Map<String, Integer>[] subPathDataIndexes = null;

  // String[][] ragged array: first index: categoryId, second index: dataIndex
  String[][] nodeDataNames = null;
  String[][] linkDataNames = null;
  String[][] pathDataNames = null;
  String[][] subPathDataNames = null;

  /**
   * One more than the highest category id read from the view or added later. It counts rows whose
   * data type was skipped as well, so it can exceed the index array lengths.
   */
  int numCategories = 0;

  /**
   * Starts with no data: every map and array is null, numCategories is 0, and isEmpty() is true
   * until an add method is called.
   */
  public UserDataMetadataImpl(String p_networkName) {
    this.p_networkName = p_networkName;
  }

  // constructor method to set up metadata information
  public UserDataMetadataImpl(Connection conn, String p_owner,
                              String p_networkName) throws SQLException, NetworkDataException {
    this.p_owner = p_owner;
    this.p_networkName = p_networkName;

    int count = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      // first check whether the metadata view is created on database
      if (!NetworkUtility.tableExists(conn, USER_DATA_METADATA_VIEW_NAME)) {
        return;
      }

      // count number of metadata user data for the give network/user
      String pstmtstr =
        "SELECT COUNT(*) FROM " + USER_DATA_METADATA_VIEW_NAME +
        " WHERE NETWORK = ? AND OWNER = ?";
      ps = conn.prepareStatement(pstmtstr);
      ps.setString(1, p_networkName);
      ps.setString(2, p_owner);
      rs = ps.executeQuery();
      if (rs.next())
        count = rs.getInt(1);

      // The count query's result set and statement are closed here so the variables can be reused
      // for the second query, leaving the finally block only that second pair to close.
      if (rs != null)
        rs.close();
      rs = null;
      if (ps != null)
        ps.close();
      ps = null;

      if (count == 0)
        throw new NetworkDataException("User data metadata not found!");
      // prepare statement to retrieve all the required metadata
      pstmtstr =
          "SELECT * FROM " + USER_DATA_METADATA_VIEW_NAME +
          " WHERE NETWORK = ? AND OWNER = ?"+
          "  ORDER BY CATEGORY_ID, DATA_NAME";
      // Ordering by category then name fixes the order in which rows reach addUserData, though
      // each name's position is computed by case-insensitive comparison rather than taken from
      // this order.
      ps = conn.prepareStatement(pstmtstr);
      ps.setString(1, p_networkName);
      ps.setString(2, p_owner);
      rs = ps.executeQuery();

      String tableType;
      String dataName;
      String dataType;
      int length;
      int categoryId;

      while (rs.next()) {
        tableType = rs.getString("TABLE_TYPE");
        dataName = rs.getString("DATA_NAME");
        dataType = rs.getString("DATA_TYPE");
        length = rs.getInt("DATA_LENGTH");
        categoryId = rs.getInt("CATEGORY_ID");
        // Example: rows only in categories 0 and 2 give numCategories 3, and category 1 then has a
        // null slot in every name array.
        if (categoryId + 1 > numCategories)
          numCategories = categoryId + 1;

        // Ignore unsupported datatypes
        if (!validDataType(dataType))
          continue;
        // Rows whose TABLE_TYPE is none of the four names are dropped without error; a DATA_NAME
        // repeated within one table type, even under another category, makes addUserData throw and
        // aborts the constructor.
        if (tableType.equalsIgnoreCase("NODE")) {
          addNodeData(dataName, dataType, length, categoryId);
        } else if (tableType.equalsIgnoreCase("LINK")) {
          addLinkData(dataName, dataType, length, categoryId);
        } else if (tableType.equalsIgnoreCase("PATH")) {
          addPathData(dataName, dataType, length, categoryId);
        } else if (tableType.equalsIgnoreCase("SUBPATH")) {
          addSubPathData(dataName, dataType, length, categoryId);
        }
      } // end while
    } // end try
    finally {
      // Close failures are swallowed so they cannot replace an exception thrown from the body.
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
        }
        rs = null;
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
        ps = null;
      }
    }

    // setup String[][]
    nodeDataNames = getDataNameArray(nodeDataIndexes);
    linkDataNames = getDataNameArray(linkDataIndexes);
    pathDataNames = getDataNameArray(pathDataIndexes);
    subPathDataNames = getDataNameArray(subPathDataIndexes);

  } // end of constructor

  /**
   * Builds a names-by-position table: the outer array has numCategories slots, a category with a
   * null or empty map keeps a null slot, and each inner array is sized to its map and filled by
   * putting each name at its stored index. Example: a category map {A=0, b=1, C=2} yields the row
   * [A, b, C]. Returns null when no data of the type was ever added.
   */
  private String[][] getDataNameArray(Map<String, Integer>[] maparray) {
    if (maparray == null || maparray.length == 0)
      return null;
    String[][] datanames = new String[numCategories][];
    Map<String, Integer> map;
    int index;
    // The effective bound is the smaller of numCategories and the map array length, because the
    // add methods size each type's map array only up to that type's highest category.
    for (int i = 0; (i <= numCategories && i < maparray.length); i++) {
      map = maparray[i];
      if (map == null || map.isEmpty())
        continue;
      datanames[i] = new String[map.size()];
      for (String dataname : map.keySet()) {
        index = map.get(dataname);
        datanames[i][index] = dataname;
      }
    }
    return datanames;
  }

  // Get the user data entry for given tableType and dataName
  public UserDataEntry getUserDataEntry(String tableType, String dataName) {
    // The table type is matched ignoring case, while the data name is looked up exactly; an
    // unknown type yields null and a null type throws NullPointerException.
    if (tableType.equalsIgnoreCase("NODE")) {
      return getUserDataEntry(nodeDataMap, dataName);
    } else if (tableType.equalsIgnoreCase("LINK")) {
      return getUserDataEntry(linkDataMap, dataName);
    } else if (tableType.equalsIgnoreCase("PATH")) {
      return getUserDataEntry(pathDataMap, dataName);
    } else if (tableType.equalsIgnoreCase("SUBPATH")) {
      return getUserDataEntry(subPathDataMap, dataName);
    } else {
      return null;
    }
  }

  private UserDataEntry getUserDataEntry(Map<String, UserDataEntry> map,
                                         String dataName) {
    if (map == null)
      return null;
    return map.get(dataName);
  }

  /**
   * Returns all names of the type across every category, in hash-map key order rather than
   * position order, or null if that type has no map yet.
   */
  String[] getDataNames(String tableType) {
    if (tableType.equalsIgnoreCase("NODE")) {
      return getDataNames(nodeDataMap);
    } else if (tableType.equalsIgnoreCase("LINK")) {
      return getDataNames(linkDataMap);
    } else if (tableType.equalsIgnoreCase("PATH")) {
      return getDataNames(pathDataMap);
    } else if (tableType.equalsIgnoreCase("SUBPATH")) {
      return getDataNames(subPathDataMap);
    } else {
      return null;
    }
  }

  private String[] getDataNames(Map<String, UserDataEntry> map) {
    if (map == null) return null;
    return map.keySet().toArray(new String[0]);
  }

  // Get corresponding type name for given dataName
  String getUserDataType(String tableType, String dataName) {
    // Gives null when either the type or the name is unknown.
    UserDataEntry userDataEntry = getUserDataEntry(tableType, dataName);
    if (userDataEntry != null)
      return userDataEntry.getType();
    return null;
  }

  // Insert new record of given tableType and dataName.
  // The new name gets its case-insensitive sorted position within its
  // category; names sorting after it are shifted up by one.
  void addUserData(String tableType, String dataName, String dataType,
                   int length, int categoryId, Map<String, UserDataEntry> dataMap,
                   Map<String, Integer>[] dataIndexes) throws NetworkDataException {
    // The duplicate check is per table type, not per category, so one name cannot appear under two
    // categories of the same type. The caller must already have grown dataIndexes to cover
    // categoryId, otherwise the index access below throws.
    if (dataMap.containsKey(dataName))
      throw new NetworkDataException("User Data:" + dataName + " for " +
                                     tableType + " already exists..");
    dataMap.put(dataName,
                new UserDataEntry(p_networkName, tableType, dataName, dataType,
                                  length, categoryId));

    // The add methods already create this map, so this branch only matters for callers that pass
    // an array with an empty slot.
    if (dataIndexes[categoryId] == null) {
      dataIndexes[categoryId] = new HashMap<String, Integer>();
    }
    final Map<String, Integer> dataIndex = dataIndexes[categoryId];
    // Collects the existing names that sort strictly after the new one, ignoring case; a name
    // equal to it ignoring case, such as "A" against "a", is not collected, so the new name lands
    // after it.
    ArrayList<String> samecaseDatanames =
      new ArrayList<String>(dataIndex.size());
    for (String name : dataIndex.keySet()) {
      if (dataName.compareToIgnoreCase(name) < 0)
        samecaseDatanames.add(name);
    }
   
    // dataName       [a]
    // samecaseDatanames [b, c]
    // dataIndex     [a(0), b(1), c(2)]
    dataIndex.put(dataName, dataIndex.size() - samecaseDatanames.size());
    for (String name : samecaseDatanames) {
      dataIndex.put(name, dataIndex.get(name) + 1);
    }
    // Keeps numCategories covering categories first seen after loading.
    if (categoryId + 1 > numCategories)
      numCategories = categoryId + 1;
    // All four types' name arrays are regenerated on every add, not just this type's.
    rebuildDataNameArrays();
  }

  /**
   * Regenerates every type's name array from its position maps; it is called after each add and
   * delete so the category name getters never return stale arrays.
   */
  private void rebuildDataNameArrays() {
    nodeDataNames = getDataNameArray(nodeDataIndexes);
    linkDataNames = getDataNameArray(linkDataIndexes);
    pathDataNames = getDataNameArray(pathDataIndexes);
    subPathDataNames = getDataNameArray(subPathDataIndexes);
  }

  // Get Length of given dataName defined in table
  int getDataLength(String tableType, String dataName) {
    // 0 is returned for an unknown type or name, which cannot be told apart from an entry stored
    // with length 0.
    UserDataEntry userDataEntry = getUserDataEntry(tableType, dataName);
    if (userDataEntry != null)
      return userDataEntry.getLength();
    return 0;
  }

  /**
   * An unknown table type or an absent name changes no data, but the name arrays are still
   * regenerated.
   */
  void deleteUserData(String tableType,
                      String dataName) {
    if (tableType.equalsIgnoreCase("NODE")) {
      deleteUserData(nodeDataMap, nodeDataIndexes, dataName);
    } else if (tableType.equalsIgnoreCase("LINK")) {
      deleteUserData(linkDataMap, linkDataIndexes, dataName);
    } else if (tableType.equalsIgnoreCase("PATH")) {
      deleteUserData(pathDataMap, pathDataIndexes, dataName);
    } else if (tableType.equalsIgnoreCase("SUBPATH")) {
      deleteUserData(subPathDataMap, subPathDataIndexes, dataName);
    }
    rebuildDataNameArrays();
  }

  /**
   * Removes the name from every category and closes up the positions of the remaining names.
   * A category map that becomes empty is reset to null.
   */
  private void deleteUserData(Map<String, UserDataEntry> dataMap,
                              Map<String, Integer>[] dataIndexes, String dataName) {
    if (dataMap != null && !dataMap.isEmpty())
      dataMap.remove(dataName);
    if (dataIndexes == null)
      return;
    for (int i = 0; i < dataIndexes.length; i++) {
      Map<String, Integer> tmpindex = dataIndexes[i];
      if (tmpindex != null && !tmpindex.isEmpty()) {
        // Every name positioned above the removed one moves down by one so the positions stay
        // gap-free. Example: {A=0, b=1, C=2} minus b leaves {A=0, C=1}.
        Integer removed = tmpindex.remove(dataName);
        if (removed != null) {
          for (Map.Entry<String, Integer> e : tmpindex.entrySet()) {
            if (e.getValue() > removed)
              e.setValue(e.getValue() - 1);
          }
        }
      }
      // numCategories is not lowered when a category empties, and that type's index-map getter
      // then returns null for the category.
      if (tmpindex != null && tmpindex.isEmpty())
        dataIndexes[i] = null;
    }
  }

  public String getNetworkName() {
    return p_networkName;
  }

  /**
   * Returns null for a category beyond the array or one without names. It hands back the stored
   * array itself rather than a copy, and the next add or delete replaces that array rather than
   * updating it. A negative categoryId passes the length check and throws
   * ArrayIndexOutOfBoundsException.
   */
  public String[] getNodeDataNames(int categoryId) {
    return (nodeDataNames == null ||
            nodeDataNames.length < (categoryId + 1)) ? null : nodeDataNames[categoryId];
  }

  /**
   * Same bounds and null rules as getNodeDataNames(int), applied to link names.
   */
  public String[] getLinkDataNames(int categoryId) {
    return (linkDataNames == null ||
            linkDataNames.length < (categoryId + 1)) ? null : linkDataNames[categoryId];
  }

  /**
   * Same bounds and null rules as getNodeDataNames(int), applied to path names.
   */
  public String[] getPathDataNames(int categoryId) {
    return (pathDataNames == null ||
            pathDataNames.length < (categoryId + 1)) ? null : pathDataNames[categoryId];
  }

  /**
   * Same bounds and null rules as getNodeDataNames(int), applied to subpath names.
   */
  public String[] getSubPathDataNames(int categoryId) {
    return (subPathDataNames == null ||
            subPathDataNames.length < (categoryId + 1)) ? null : subPathDataNames[categoryId];
  }

  /**
   * Grows to exactly new_size and never shrinks; the existing per-category maps are copied by
   * reference into the new array. A null input returns a fresh array of new_size empty slots.
   */
  private Map[] extendArray(Map[] array, int new_size) {
    if (array == null)
      return new HashMap[new_size];
    if (new_size <= array.length)
      return array;
    Map[] new_array = new Map[new_size];
    System.arraycopy(array, 0, new_array, 0, array.length);
    return new_array;
  }

  /**
   * Lazily creates the entry map and grows the position-map array so that index categoryId exists,
   * before addUserData checks for duplicates and assigns the position. Example: a first call with
   * categoryId 2 creates an array of 3 slots, and slots 0 and 1 stay null.
   */
  public void addNodeData(String dataName, String dataType, int length,
                          int categoryId) throws NetworkDataException {

    if (nodeDataMap == null)
      nodeDataMap = new HashMap<String, UserDataEntry>(1, 1);
    if (nodeDataIndexes == null)
      nodeDataIndexes = new Map[categoryId + 1];
    else if(nodeDataIndexes.length < categoryId + 1)
      nodeDataIndexes = extendArray(nodeDataIndexes, categoryId + 1);
    if (nodeDataIndexes[categoryId] == null) {
      nodeDataIndexes[categoryId] = new HashMap<String, Integer>(1, 1);
    }
    addUserData("NODE", dataName, dataType, length, categoryId, nodeDataMap,
                nodeDataIndexes);
  }

  /**
   * Same preparation as addNodeData, applied to the link maps, then addUserData with table type
   * LINK.
   */
  public void addLinkData(String dataName, String dataType, int length,
                          int categoryId) throws NetworkDataException {

    if (linkDataMap == null)
      linkDataMap = new HashMap<String, UserDataEntry>(1, 1);
    if (linkDataIndexes == null)
      linkDataIndexes = new Map[categoryId + 1];
    else if(linkDataIndexes.length < categoryId + 1)
      linkDataIndexes = extendArray(linkDataIndexes, categoryId + 1);
    if (linkDataIndexes[categoryId] == null) {
      linkDataIndexes[categoryId] = new HashMap<String, Integer>(1, 1);
    }
    addUserData("LINK", dataName, dataType, length, categoryId, linkDataMap,
                linkDataIndexes);
  }

  /**
   * Same preparation as addNodeData, applied to the path maps, then addUserData with table type
   * PATH.
   */
  public void addPathData(String dataName, String dataType, int length,
                          int categoryId) throws NetworkDataException {

    if (pathDataMap == null)
      pathDataMap = new HashMap<String, UserDataEntry>(1, 1);
    if (pathDataIndexes == null)
      pathDataIndexes = new Map[categoryId + 1];
    else if(pathDataIndexes.length < categoryId + 1)
      pathDataIndexes = extendArray(pathDataIndexes, categoryId + 1);
    if (pathDataIndexes[categoryId] == null) {
      pathDataIndexes[categoryId] = new HashMap<String, Integer>(1, 1);
    }
    addUserData("PATH", dataName, dataType, length, categoryId, pathDataMap,
                pathDataIndexes);
  }

  /**
   * Same preparation as addNodeData, applied to the subpath maps, then addUserData with table type
   * SUBPATH.
   */
  public void addSubPathData(String dataName, String dataType, int length,
                             int categoryId) throws NetworkDataException {

    if (subPathDataMap == null)
      subPathDataMap = new HashMap<String, UserDataEntry>(1, 1);
    if (subPathDataIndexes == null)
      subPathDataIndexes = new Map[categoryId + 1];
    else if(subPathDataIndexes.length < categoryId + 1)
      subPathDataIndexes = extendArray(subPathDataIndexes, categoryId + 1);
    if (subPathDataIndexes[categoryId] == null) {
      subPathDataIndexes[categoryId] = new HashMap<String, Integer>(1, 1);
    }
    addUserData("SUBPATH", dataName, dataType, length, categoryId,
                subPathDataMap, subPathDataIndexes);
  }

  public String getNodeDataType(String dataName) {
    return getUserDataType("NODE", dataName);
  }

  public String getLinkDataType(String dataName) {
    return getUserDataType("LINK", dataName);
  }

  public String getPathDataType(String dataName) {
    return getUserDataType("PATH", dataName);
  }

  public String getSubPathDataType(String dataName) {
    return getUserDataType("SUBPATH", dataName);
  }

  public int getNodeDataLength(String dataName) {
    return getDataLength("NODE", dataName);
  }

  public int getLinkDataLength(String dataName) {
    return getDataLength("LINK", dataName);
  }

  public int getPathDataLength(String dataName) {
    return getDataLength("PATH", dataName);
  }

  public int getSubPathDataLength(String dataName) {
    return getDataLength("SUBPATH", dataName);
  }

  /**
   * Also compacts the positions in the name's category and regenerates all name arrays.
   */
  public void deleteNodeData(String dataName) {
    deleteUserData("NODE", dataName);
  }

  public void deleteLinkData(String dataName) {
    deleteUserData("LINK", dataName);
  }

  public void deletePathData(String dataName) {
    deleteUserData("PATH", dataName);
  }

  public void deleteSubPathData(String dataName) {
    deleteUserData("SUBPATH", dataName);
  }

  /**
   * A new array is built on each call, so a caller that changes the returned array does not affect
   * validDataType.
   */
  public String[] getSupportedDataTypes() {
    String dataTypeName[] =
    { "INTEGER", "NUMBER", "SDO_GEOMETRY", "VARCHAR2", "DATE",
      "TIMESTAMP","OBJECT" };
    return dataTypeName;
  }

  /**
   * Matching ignores case, so "varchar2" is accepted; the constructor skips rows whose type fails
   * this test.
   */
  public boolean validDataType(String dataType) {

    if (dataType == null)
      return false;

    String dataTypes[] = getSupportedDataTypes();
    if (dataTypes != null) {
      for (int i = 0; i < dataTypes.length; i++) {
        if (dataType.compareToIgnoreCase(dataTypes[i]) == 0) {
          return true;
        }
      }
    } else {
      return false;
    }
    return false;

  }

  /**
   * Accepts, ignoring case, exactly the four type names that the dispatch methods in this class
   * recognise; null gives false.
   */
  public boolean validTableType(String tableType) {
    if (tableType == null)
      return false;

    if (tableType.compareToIgnoreCase("NODE") == 0) {
      return true;
    } else if (tableType.compareToIgnoreCase("LINK") == 0) {
      return true;
    } else if (tableType.compareToIgnoreCase("PATH") == 0) {
      return true;
    } else if (tableType.compareToIgnoreCase("SUBPATH") == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only the entry maps are checked, so an object whose names were all deleted counts as empty
   * while numCategories keeps its value.
   */
  public boolean isEmpty() {
    return (nodeDataMap == null || nodeDataMap.isEmpty()) &&
      (linkDataMap == null || linkDataMap.isEmpty()) &&
      (pathDataMap == null || pathDataMap.isEmpty()) &&
      (subPathDataMap == null || subPathDataMap.isEmpty());
  }

  @Override
  public String toString() {
    // Returns null, not an empty string, when there is no data.
    if (isEmpty())
      return null;
    StringBuffer sb = new StringBuffer("UserDataMetadata:\n");
    String[] ids = null;
    UserDataEntry ude = null;
    // Walks categories in order and, within each, the four types in the order NODE, LINK, PATH,
    // SUBPATH; each category's names pass through OraTst.sortByID before their entries are looked
    // up and appended.
    for (int i = 0; i < numCategories; i++) {
      ids = getNodeDataNames(i);
      if (ids != null) {
        ids = (String[])OraTst.sortByID(ids);
        for (int k = 0; k < ids.length; k++) {
          ude = getUserDataEntry("NODE", ids[k]);
          if (ude != null)
            sb.append(ude.toString());
        }
      }
      ids = getLinkDataNames(i);
      if (ids != null) {
        ids = (String[])OraTst.sortByID(ids);
        for (int k = 0; k < ids.length; k++) {
          ude = getUserDataEntry("LINK", ids[k]);
          if (ude != null)
            sb.append(ude.toString());
        }
      }
      ids = getPathDataNames(i);
      if (ids != null) {
        ids = (String[])OraTst.sortByID(ids);
        for (int k = 0; k < ids.length; k++) {
          ude = getUserDataEntry("PATH", ids[k]);
          if (ude != null)
            sb.append(ude.toString());
        }
      }
      ids = getSubPathDataNames(i);
      if (ids != null) {
        ids = (String[])OraTst.sortByID(ids);
        for (int k = 0; k < ids.length; k++) {
          ude = getUserDataEntry("SUBPATH", ids[k]);
          if (ude != null)
            sb.append(ude.toString());
        }
      }
    }
    return sb.toString();
  }

  // Check whether one of the user tables contains user attribute label
  public boolean containsNodeUserData(String dataName) {
    // The query is upper-cased before an exact lookup, so only names stored in upper case can
    // match: "speed" finds a stored "SPEED", but no query finds a stored "Speed". A null name or
    // no node data gives false.
    if (nodeDataMap == null || dataName == null)
      return false;
    return nodeDataMap.containsKey(dataName.toUpperCase());
  }

  // Check whether one of the user tables contains user attribute label
  public boolean containsLinkUserData(String dataName) {
    // Same upper-case lookup as containsNodeUserData, against the link names.
    if (linkDataMap == null || dataName == null)
      return false;
    return linkDataMap.containsKey(dataName.toUpperCase());
  }

  // Check whether one of the user tables contains user attribute label
  public boolean containsPathUserData(String dataName) {
    // Same upper-case lookup as containsNodeUserData, against the path names.
    if (pathDataMap == null || dataName == null)
      return false;
    return pathDataMap.containsKey(dataName.toUpperCase());
  }

  // Check whether one of the user tables contains user attribute label
  public boolean containsSubPathUserData(String dataName) {
    // Same upper-case lookup as containsNodeUserData, against the subpath names.
    if (subPathDataMap == null || dataName == null)
      return false;
    return subPathDataMap.containsKey(dataName.toUpperCase());
  }

  /**
   * Returns the live position map, not a copy, so changing it alters positions without
   * regenerating the name arrays. Gives null for a category out of range or one emptied by a
   * delete.
   */
  public Map<String, Integer> getNodeDataIndexMap(int categoryId) {
    return (nodeDataIndexes == null ||
            nodeDataIndexes.length < categoryId + 1) ? null : nodeDataIndexes[categoryId];
  }

  public Map<String, Integer> getLinkDataIndexMap(int categoryId) {
    return (linkDataIndexes == null ||
            linkDataIndexes.length < categoryId + 1) ? null : linkDataIndexes[categoryId];
  }

  public Map<String, Integer> getPathDataIndexMap(int categoryId) {
    return (pathDataIndexes == null ||
            pathDataIndexes.length < categoryId + 1) ? null : pathDataIndexes[categoryId];
  }

  public Map<String, Integer> getSubPathDataIndexMap(int categoryId) {
    return (subPathDataIndexes == null ||
            subPathDataIndexes.length < categoryId + 1) ? null: subPathDataIndexes[categoryId];
  }

  /**
   * Counts up to the highest category id seen, including categories that hold no data of any
   * supported type.
   */
  public int getNumberOfCategories() {
    return numCategories;
  }

  /**
   * Covers category 0 only; names in other categories are not included.
   */
  public String[] getNodeDataNames() {

    return getNodeDataNames(0);
  }

  public String[] getLinkDataNames() {

    return getLinkDataNames(0);
  }

  public String[] getPathDataNames() {

    return getPathDataNames(0);
  }

  public String[] getSubPathDataNames() {

    return getSubPathDataNames(0);
  }

  /**
   * Read by the existence check and by both queries in the constructor.
   */
  private static final String USER_DATA_METADATA_VIEW_NAME =
    "MDSYS.ALL_SDO_NETWORK_USER_DATA";

}
