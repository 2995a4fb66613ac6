/*
 * Wraps an array of Oracle NUMBER values; getArray returns the held array itself, and length
 * counts a null array as empty.
 */
package oracle.spatial.type;

import java.io.Serializable;

import oracle.sql.NUMBER;

/**
 * The database's SDO_NUMBER_ARRAY collection type: a list of numbers.
 */
public class SdoNumberArray implements Serializable
{
  private static final long serialVersionUID = 1L;

  private NUMBER[] array;

  public SdoNumberArray(NUMBER[] array)
  {
    this.array = array;
  }

  public NUMBER[] getArray()
  {
    return array;
  }

  public int length()
  {
    return array == null ? 0 : array.length;
  }
}
