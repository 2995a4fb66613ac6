package oracle.spatial.router.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.security.ChecksumHelper;

/**
 * Rewrites plain text password init parameters of a web.xml into their encoded form
 * (ChecksumHelper.encAsc), so that the file no longer holds them in plain text. The caller writes
 * the returned text back to the file.
 */
public class Dimmer
{
  private String fileName;

  public Dimmer(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * Replaces the value of the init parameter paramName with the encoded form of password.
   *
   * @param paramName name of the init parameter
   * @param password its value as read, a plain password behind a leading "!"
   * @param text the text returned by the previous call, or null to start from the file
   * @return the rewritten text, or null when the file holds no such parameter
   */
  public String rewritePasswd(String paramName, String password, String text) throws IOException
  {
    // A null text reads the file as UTF-8. Passing the previous result instead lets several
    // parameters be rewritten before one write.
    if (text == null)
      text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);

    // The name is quoted, so regex characters in it match literally. Group 2 is the value. DOTALL
    // and the lazy .*? let it span lines but stop at the first closing tag.
    Pattern p = Pattern.compile("(<param-name>\\s*" + Pattern.quote(paramName) +
                                "\\s*</param-name>\\s*<param-value>)(.*?)(</param-value>)",
                                Pattern.DOTALL);
    Matcher m = p.matcher(text);
    if (!m.find())
      return null;
    // substring(1) drops the leading "!" before encoding, so password must not be empty. Only the
    // first matching parameter is rewritten.
    return text.substring(0, m.start(2)) + ChecksumHelper.encAsc(password.substring(1)) +
           text.substring(m.end(2));
  }
}
