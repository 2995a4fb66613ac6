/*
 * Supplies the binary tokens for WKBasis. When writing, each geometry is its byte-order byte, a
 * 4-byte type code and counted lists of 8-byte doubles, with no separators or list ends. When
 * reading, WKBInputStream walks a byte array with a single cursor and converts each value using
 * the byte order read for that geometry. Bounds and count failures are RuntimeExceptions, which
 * WKBasis.toJGeometry reports with the place where they occurred.
 */
package oracle.spatial.util;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class decodes and encodes Well-Known Binary (WKB) 2D OGC geometry
 * data. Data is written big endian; both byte orders are read. Curve types
 * use the ISO codes 8 (circular string) to 12 (multisurface).
 * <p>
 * For method usage, see {@link WKBasis}.
 */
public class WKB extends WKBasis implements WKAdapter
{
  protected String formatName()
  {
    return "WKB";
  }

  protected void writeByteOrder(DataOutputStream output) throws GeometryExceptionWithContext
  {
    writeByte(output, m_byteOrder.byteValue());
  }

  protected void writeByte(DataOutputStream output, int newByte) throws GeometryExceptionWithContext
  {
    try {
      output.writeByte(newByte);
    } catch (IOException ioe) {
      throw new GeometryExceptionWithContext(null, "IOException: " + ioe.toString(), null);
    }
  }

  private void writeInt(ByteOrder byteOrder, DataOutputStream output, int value)
    throws GeometryExceptionWithContext
  {
    try {
      // DataOutputStream always writes big endian, so for the other order the bytes are reversed
      // first: 1 is then written as 01 00 00 00.
      output.writeInt(byteOrder == ByteOrder.BIG_ENDIAN ? value : Integer.reverseBytes(value));
    } catch (IOException ioe) {
      throw new GeometryExceptionWithContext(null, "IOException: " + ioe.toString(), null);
    }
  }

  protected void writeDouble(ByteOrder byteOrder, DataOutputStream output, double value)
    throws GeometryExceptionWithContext
  {
    try {
      long bits = Double.doubleToLongBits(value);
      output.writeLong(byteOrder == ByteOrder.BIG_ENDIAN ? bits : Long.reverseBytes(bits));
    } catch (IOException ioe) {
      throw new GeometryExceptionWithContext(null, "IOException: " + ioe.toString(), null);
    }
  }

  /** A list starts with its number of items. */
  protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream output, int numItems)
    throws GeometryExceptionWithContext
  {
    writeInt(byteOrder, output, numItems);
  }

  /** The coordinates of a point have no count. */
  protected void writeBeginningOfList(DataOutputStream output) { }

  protected void writeGeometrySeparator(DataOutputStream output) { }

  protected void writeCoordPairSeparator(DataOutputStream output) { }

  protected void writeXYSeparator(DataOutputStream output) { }

  protected void writeEndOfList(DataOutputStream output) { }

  /** Every geometry, members included, carries its type code. */
  protected void writeLabel(DataOutputStream output, int typeLabel, int dimensionFlag, ByteOrder byteOrder)
    throws GeometryExceptionWithContext
  {
    // Curve labels map to the ISO codes, so 1000001 becomes 8 and 1000005 becomes 12;
    // dimensionFlag is not used here.
    writeInt(byteOrder, output, typeLabel > 1000000 ? typeLabel - 1000000 + 7 : typeLabel);
  }

  protected WKInputStream getWKInputStream(byte[] bytes)
  {
    return new WKBInputStream(bytes);
  }

  protected class WKBInputStream implements WKInputStream
  {
    protected final byte[] m_bytes;
    /**
     * m_pos is the index of the next unread byte, advanced by every read.
     */
    protected int m_pos;

    public WKBInputStream(byte[] wkb)
    {
      m_bytes = wkb;
    }

    private long read(ByteOrder byteOrder, int n)
    {
      // Running past the end throws before any byte is taken, leaving m_pos unchanged.
      if (m_pos + n > m_bytes.length)
        throw new RuntimeException("WKB ends at byte " + m_bytes.length + " within a value");
      long v = 0;
      for (int i = 0; i < n; i++) {
        // Bytes are accumulated most significant first; for little endian they are taken from the
        // last of the n backwards, so 01 00 00 00 reads as 1.
        int b = m_bytes[m_pos + (byteOrder == ByteOrder.BIG_ENDIAN ? i : n - 1 - i)] & 0xff;
        v = (v << 8) | b;
      }
      m_pos += n;
      return v;
    }

    public ByteOrder readByteOrder() throws GeometryExceptionWithContext
    {
      if (m_pos >= m_bytes.length)
        throw new RuntimeException("WKB ends at byte " + m_pos + " where a geometry should start");
      return ByteOrder.fromByte(m_bytes[m_pos++]);
    }

    public int readLabel(ByteOrder byteOrder, int typeLabel)
    {
      int t = (int)read(byteOrder, 4);
      // The inverse of writeLabel: 10 reads as 1000003, the curve polygon label; typeLabel is not
      // used.
      if (t >= 8 && t <= 12)
        return t - 7 + 1000000;
      if (t < 1 || t > 7)
        throw new RuntimeException("unsupported WKB geometry type " + t);
      return t;
    }

    public void readStartList() { }

    public int readStartList(ByteOrder byteOrder)
    {
      long n = read(byteOrder, 4);
      // Each item needs at least one byte, so a count above the bytes left is rejected before a
      // caller such as readPoints allocates 2 * n doubles for it.
      if (n < 0 || n > (m_bytes.length - m_pos))
        throw new RuntimeException("invalid WKB count " + n);
      return (int)n;
    }

    public void readEndList() { }

    public void readSeparator() { }

    public double readDouble(ByteOrder byteOrder)
    {
      return Double.longBitsToDouble(read(byteOrder, 8));
    }

    public void readEnd()
    {
      // Trailing bytes make the whole input invalid.
      if (m_pos != m_bytes.length)
        throw new RuntimeException((m_bytes.length - m_pos) + " bytes after the geometry");
    }
  }
}
