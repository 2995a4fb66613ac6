package oracle.spatial.network;

import java.util.Arrays;

/**
 * Ordering helper for listings of network metadata.
 */
class OraTst
{
  private OraTst()
  {
  }

  /**
   * Returns a sorted copy of the IDs (natural order), of the same array type.
   */
  static Object[] sortByID(Object[] ids)
  {
    // The clone keeps the runtime array type. The elements must be mutually comparable and
    // non-null, or the sort throws.
    Object[] sorted = ids.clone();
    Arrays.sort(sorted);
    return sorted;
  }
}
