/*
 * Streams one texture image for a theme. Each GET or POST reads THEMENAME, TEXTUREID and
 * DATASOURCE, then looks up that data source's scene manager and connection through
 * DbDataSourceManager. It hands these and the response stream to DoGetBase2.doGetBase, which
 * writes the image. The response is typed as JPEG before the stream is taken, and the stream is
 * closed after the call.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.stream3d.DoGetBase2;

public class TextureServlet extends HttpServlet 
{    
    private static Logger logger =Logger.getLogger("oracle.spatial.ws.servlet.TextureServlet");
    
    /**
     * Static, so the last-request time is shared by all requests to this servlet; it drives only
     * the one-second gap log below.
     */
    private static long lastRequestTime = 0;

    public void init (ServletConfig config) throws ServletException 
    {
      super.init(config);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
      long currentTime = System.currentTimeMillis();
      
      if ((currentTime - lastRequestTime) > 1000)
      {
        logger.info("Request interval for TextureServlet");
      }
      
      lastRequestTime = currentTime;
                  
      String[] themeName = new String[1];
      String[] texIdentifier = new String[1];
      String[] dataSource = new String[1];

      themeName[0] = req.getParameter("THEMENAME");
      texIdentifier[0] = req.getParameter("TEXTUREID");
      dataSource[0] = req.getParameter("DATASOURCE");
      logger.info
      (
        "Parameters from URL:\n" +
        "THEMENAME:" + themeName[0] +"\n" +
        "TEXTUREID:" + texIdentifier[0] + "\n" +
        "DATASOURCE:" + dataSource[0]
      );
      
      // The content type is set before getOutputStream and before any bytes go out, because it has
      // no effect once the response is committed.
      res.setContentType("image/jpeg");
      OutputStream out = res.getOutputStream();
          
      DbSceneManager sceneManager = DbDataSourceManager.getSceneManager(dataSource[0]);

      DoGetBase2.doGetBase(DbDataSourceManager.getConnection(dataSource[0]), 
                                                             sceneManager, themeName, 
                                                             texIdentifier, out);

      out.close();
      logger.debug("out is closed.");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        doGet(req, res);
    }
}
