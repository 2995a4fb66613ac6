package oracle.spatial.ws;

/**
 * Splits a string at a separator string (not at any of its characters as
 * java.util.StringTokenizer does), so multi-character separators such as the
 * cache key separators can be used. Empty tokens are skipped.
 */
public class WSStringTokenizer
{
  private final String str;
  private final String delim;
  private int pos = 0;

  public WSStringTokenizer(String str, String delim)
  {
    this.str = str;
    this.delim = delim;
    // Leading separators are skipped here, so a string made only of separators has no tokens.
    skipDelims();
  }

  private void skipDelims()
  {
    // An empty separator would match at every position and never advance pos, so the loop only
    // runs for a non-empty one.
    while (delim.length() > 0 && str.startsWith(delim, pos))
      pos += delim.length();
  }

  public boolean hasMoreTokens()
  {
    return pos < str.length();
  }

  public String nextToken()
  {
    if (!hasMoreTokens())
      throw new java.util.NoSuchElementException();
    // With an empty separator the whole rest of the string is one token.
    int end = delim.length() == 0 ? -1 : str.indexOf(delim, pos);
    if (end < 0)
      end = str.length();
    String token = str.substring(pos, end);
    // Example: "a<<b" split at "<" gives "a" then "b"; the empty token between the two separators
    // is skipped.
    pos = end;
    skipDelims();
    return token;
  }

  public String nextElement()
  {
    return nextToken();
  }
}
