/*
 * Loads servlet settings once from WEB-INF/conf/Vis3DServletConfig.xml under a given web root into
 * a static table and serves them by key. The first getProperty or getProperties call triggers
 * load. load parses the file with the DOM parser and copies the text of four elements into the
 * keys TILE_X_WIDTH, TILE_Y_WIDTH, URL_STREAMINGSERVLETVIS3D and URL_TEXTURESERVLET. After that
 * first call the web_root argument has no effect, since the table is never rebuilt.
 */
package oracle.spatial.ws.servlet;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final public class Vis3DServletConfig
{
  private static String rootPath = "/";
  private static boolean isLogInitialized = false;
    
  /**
   * Stays null until the first load. Once it is set, even to an empty table after a failed parse,
   * later calls to load do nothing.
   */
  private static Hashtable s_properties = null;

  private static Logger logger =
             Logger.getLogger("oracle.spatial.ws.servlet.Vis3DServletConfig");

  public static String V3DS_PROPERTIES = "../conf/Vis3DServletConfig.xml";
  
  private final static String BOOLEAN_TRUE = "true";
  private final static String BOOLEAN_FALSE = "false";

  private static synchronized void load(String web_root)
  {
    InputStream in = null;
    
    try
    {
      // Checked again inside the synchronized method, so two threads that both saw null outside
      // the lock parse the file only once.
      if (s_properties == null)
      { 
        s_properties = new java.util.Hashtable();
        logger.info("Web_root_path: " + web_root+"/WEB-INF/conf/Vis3DServletConfig.xml");
        XMLDocument doc = parseConfigFile(web_root+"/WEB-INF/conf/Vis3DServletConfig.xml");

        NodeList pro = ((XMLElement) doc.getDocumentElement()).selectNodes("/Vis3DServletConfig/tile_x_width/text()", null);
        // If the element repeats, each match overwrites the key, so the last text node wins; if
        // the element is absent, the key is never added.
        for (int i=0;i < pro.getLength() ;i++)
        {
          Node em = pro.item(i);
          s_properties.put("TILE_X_WIDTH", em.getNodeValue());
        }
        
        pro = ((XMLElement) doc.getDocumentElement()).selectNodes("/Vis3DServletConfig/tile_y_width/text()", null);
        for (int i=0;i < pro.getLength() ;i++)
        {
          Node em = pro.item(i);
          s_properties.put("TILE_Y_WIDTH", em.getNodeValue());
        }

        pro = ((XMLElement) doc.getDocumentElement()).selectNodes("/Vis3DServletConfig/url_streamingservletvis3d/text()", null);
        for (int i=0;i < pro.getLength() ;i++)
        {
          Node em = pro.item(i);
          s_properties.put("URL_STREAMINGSERVLETVIS3D", em.getNodeValue());
        }
        
        pro = ((XMLElement) doc.getDocumentElement()).selectNodes("/Vis3DServletConfig/url_textureservlet/text()", null);
        for (int i=0;i < pro.getLength() ;i++)
        {
          Node em = pro.item(i);
          s_properties.put("URL_TEXTURESERVLET", em.getNodeValue());
        }
        
      }
    }
    catch (Exception e)
    {
      // Reached when the file is missing or cannot be parsed: parseConfigFile then returns null
      // and getDocumentElement throws. s_properties is already an empty table at that point, so
      // getProperty falls back to its defaults.
      logger.debug("Oracle Spatial Vis3D Servlet could not set up configuration parameters: " + e);
      e.printStackTrace(System.err);
    }
    finally
    {
      try
      {
        if (in != null)
        in.close();
      }
      catch (Exception e)
      {
        logger.debug("Oracle Spatial Vis3D Servlet could not set up configuration parameters: " + e);
        e.printStackTrace(System.err);
      }
    }
  }

  public static Hashtable getProperties(String web_root) {
    
    if (s_properties == null)
      load(web_root);
    
    return s_properties;
  }

  public static String getProperty(String property, String web_root) 
  {
    if (s_properties == null)
      load(web_root);
    
    // Defaults apply only to the four known keys; for example, a missing TILE_X_WIDTH yields
    // "100". Any other absent key falls through and returns null.
    if (s_properties.get(property) == null)
    {
      if (property.equals ("TILE_X_WIDTH"))
      {
        return "100";
      }
      else if (property.equals ("TILE_Y_WIDTH"))
      {
        return "100";
      }
      else if (property.equals ("URL_STREAMINGSERVLETVIS3D"))
      {
        return "http://localhost:8888/SpatialWS-SpatialWS-context-root/defaultstreamservlet";
      }
      else if (property.equals ("URL_TEXTURESERVLET"))
      {
        return "http://localhost:8888/SpatialWS-SpatialWS-context-root/defaulttextureservlet";
      }
    }
    return (String)s_properties.get(property);
  }

  // Returns null if the file cannot be read or parsed.
  private static XMLDocument parseConfigFile(String fileName)
  {
    DOMParser parser = new DOMParser();
    Reader reader = null;
    
    try
    {
      reader = new FileReader(fileName);
      parser.setErrorStream(System.err);
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(reader);
      return parser.getDocument();
    }
    catch (Exception e)
    {
      logger.debug("error parsing config file: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (Exception e)
      {
      }
    }
  }
}
