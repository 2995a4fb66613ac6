package oracle.spatial.security;

/**
 * Encodes a setting such as a password into a string of hexadecimal digits of at least 32
 * characters, so that it is not stored as plain text in a configuration file, and decodes it
 * again. This hides the value from a casual reader; it is no encryption.
 * <p>
 * Layout: 4 digits for the number of characters n, 4 digits for each character (its code masked
 * by its position), filler digits up to 28 digits, and 4 digits of a checksum over the
 * characters, which decAsc checks.
 */
public class ChecksumHelper
{
  private static final int MIN_LENGTH = 32;

  private static int mask(int i)
  {
    // The mask depends on the position, so equal characters at different positions encode
    // differently. The result is kept to 16 bits.
    return (0x5A3C + 0x2F1 * i) & 0xFFFF;
  }

  private static int checksum(String s)
  {
    int sum = 0;
    for (int i = 0; i < s.length(); i++)
      sum += (i + 1) * s.charAt(i);
    // Weighting by position makes the checksum notice swapped characters. For "ab", 1*97 + 2*98 =
    // 293 = 0x125.
    return sum & 0xFFFF;
  }

  private static String hex4(int v)
  {
    String h = Integer.toHexString(v & 0xFFFF);
    // This pads to exactly four digits, for example 0x125 becomes "0125". Wider values lose their
    // upper bits first.
    return "0000".substring(h.length()) + h;
  }

  /**
   * Encodes a plain value.
   */
  public static String encAsc(String plain)
  {
    int sum = checksum(plain);
    // The length is held in four digits, so a value may have at most 0xFFFF characters, or it will
    // not decode.
    StringBuffer sb = new StringBuffer(hex4(plain.length()));
    for (int i = 0; i < plain.length(); i++)
      sb.append(hex4(plain.charAt(i) ^ mask(i)));
    // Filler runs only up to digit 28, so the checksum ends at 32. For "ab" that is 4 + 8 digits,
    // then 16 filler digits. From seven characters on there is no filler and the result is longer
    // than 32.
    while (sb.length() < MIN_LENGTH - 4)
      sb.append(Integer.toHexString((sum + sb.length()) & 0xF));
    sb.append(hex4(sum));
    return sb.toString();
  }

  /**
   * Decodes a value made by encAsc.
   *
   * @throws IllegalArgumentException if its checksum is wrong
   */
  public static String decAsc(String encoded)
  {
    // The filler is never read: characters are taken from just after the length, and the checksum
    // from the last four digits.
    int n = Integer.parseInt(encoded.substring(0, 4), 16);
    StringBuffer sb = new StringBuffer(n);
    for (int i = 0; i < n; i++)
      sb.append((char) (Integer.parseInt(encoded.substring(4 + 4 * i, 8 + 4 * i), 16) ^ mask(i)));
    String plain = sb.toString();
    if (Integer.parseInt(encoded.substring(encoded.length() - 4), 16) != checksum(plain))
      throw new IllegalArgumentException("checksum mismatch");
    return plain;
  }
}
