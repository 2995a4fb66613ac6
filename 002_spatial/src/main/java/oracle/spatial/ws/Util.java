package oracle.spatial.ws;

import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSUtil;

import org.w3c.dom.Node;

/**
 * Small helpers of the web services (WFS, CSW).
 */
public class Util
{
  static Logger logger = Logger.getLogger("oracle.spatial.ws.Util");

  /**
   * Removes a statement from the application server's statement cache of the
   * connection (a prepared statement when prepared is true, else a callable
   * one); see WFSUtil.clearPreparedCallableStatementsfromWLS.
   */
  public static void WLSClearStatement(Connection conn, String sql,
                                       boolean prepared) throws SQLException
  {
    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, prepared);
  }

  /**
   * A URL for spec, which is a URL or a file name.
   */
  public static URL createURL(String spec)
  {
    try
    {
      // Tried as a URL first; only text that URL rejects, such as a plain file path, is taken as a
      // file name.
      return new URL(spec);
    }
    catch (MalformedURLException e)
    {
      try
      {
        // A relative name resolves against the working directory.
        return new File(spec).toURI().toURL();
      }
      catch (MalformedURLException ex)
      {
        logger.finest("Cannot create url for: " + spec);
        // Null when neither form works; this is logged only at finest.
        return null;
      }
    }
  }

  /**
   * True for a setting that is not given: null, empty or blank.
   */
  public static boolean isUndefined(String value)
  {
    // For example, "  " is undefined and " x " is not.
    return value == null || value.trim().length() == 0;
  }

  /**
   * Writes the node as XML to the log (finest).
   */
  public static void printNode(Node node)
  {
    try
    {
      // A new identity transformer for each call; any failure is logged at finest, not thrown.
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(sw));
      logger.finest(sw.toString());
    }
    catch (Exception e)
    {
      logger.finest("Cannot print node: " + e);
    }
  }
}
