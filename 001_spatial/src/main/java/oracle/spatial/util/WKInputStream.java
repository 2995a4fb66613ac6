package oracle.spatial.util;

/**
 * A reader of the tokens of a well-known format, used by {@link WKBasis}.
 * Type labels are 1 point, 2 line string, 3 polygon, 4 multipoint,
 * 5 multi line string, 6 multipolygon, 7 collection, 1000001 circular
 * string, 1000002 compound curve, 1000003 curve polygon, 1000004 multicurve,
 * 1000005 multisurface. Failures are thrown as RuntimeException.
 */
public interface WKInputStream
{
  /** The byte order of the geometry that starts here. */
  ByteOrder readByteOrder() throws GeometryExceptionWithContext;

  /** The type label of the geometry that starts here, inside a geometry of type typeLabel (0 at the top). */
  int readLabel(ByteOrder byteOrder, int typeLabel);

  /** Reads the start of a list whose length is not needed (a point's coordinates). */
  void readStartList();

  /** Reads the start of a list and returns its number of items. */
  int readStartList(ByteOrder byteOrder);

  /**
   * Reads the end of a list opened by either form of readStartList.
   */
  void readEndList();

  /** Reads the separator between two items of a list. */
  void readSeparator();

  /**
   * Reads one coordinate value in the byte order of the geometry that holds it.
   */
  double readDouble(ByteOrder byteOrder);

  /** Reads the end of the data: fails when anything is left after the geometry. */
  void readEnd();
}
