package oracle.spatial.util;

/**
 * The byte order of binary geometry data: big endian (XDR, byte value 0)
 * or little endian (NDR, byte value 1).
 */
public class ByteOrder
{
  public static final ByteOrder BIG_ENDIAN = new ByteOrder(0);
  public static final ByteOrder LITTLE_ENDIAN = new ByteOrder(1);

  private final int value;

  /**
   * The constructor is private, so BIG_ENDIAN and LITTLE_ENDIAN are the only instances and can be
   * compared with ==.
   */
  private ByteOrder(int value)
  {
    this.value = value;
  }

  /** The byte that stands for this order in well-known binary. */
  public int byteValue()
  {
    return value;
  }

  /** The order of a well-known binary byte order byte. */
  public static ByteOrder fromByte(int b) throws GeometryExceptionWithContext
  {
    // Only 0 and 1 are byte order bytes; any other value, such as 2, is rejected.
    if (b == 0)
      return BIG_ENDIAN;
    if (b == 1)
      return LITTLE_ENDIAN;
    throw new GeometryExceptionWithContext("Invalid WKB", "byte order " + b + " is neither 0 nor 1", null);
  }
}
