/*
 * Serves binary 3D scene data over HTTP. init reads the tile widths and the texture-servlet URL
 * once, from the configuration under the web root. Each GET or POST passes the request's BBOX,
 * FORMAT, LOD, THEMENAME and DATASOURCE values to DoGetBase1.doGetBase, together with those
 * settings and the scene manager for the named data source, and that call writes to the response
 * stream. The response is typed as octet-stream and given a large buffer before the stream is
 * taken, and the stream is closed after the call returns.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.stream3d.DoGetBase1;

public class StreamingServletVis3D extends HttpServlet 
{    
    private static Logger logger =Logger.getLogger("oracle.spatial.ws.servlet.StreamingServletVis3D");

    /**
     * Shared by every instance and thread of this servlet; it holds the millisecond time of the
     * latest request and is used only to decide whether to log a gap.
     */
    private static long lastRequestTime = 0;

    private String tileXWidth = null;
    private String tileYWidth = null;
    private String urlTextureservlet = null;
    /**
     * Fixed value that is passed unchanged to doGetBase on every request.
     */
    private double tolerance = 0.000000001;

    private static String webRootPath = null;
    
    public void init (ServletConfig config) throws ServletException 
    {
      super.init(config);

      webRootPath = config.getServletContext().getRealPath("/");

      tileXWidth = Vis3DServletConfig.getProperty("TILE_X_WIDTH", webRootPath);
      tileYWidth = Vis3DServletConfig.getProperty("TILE_Y_WIDTH", webRootPath);
      urlTextureservlet = Vis3DServletConfig.getProperty("URL_TEXTURESERVLET", webRootPath);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
      long currentTime = System.currentTimeMillis();
      
      // Logs only when more than one second has passed since the previous request: requests at
      // 5000 ms and then 6200 ms log, while 6200 ms and then 6900 ms do not.
      if ((currentTime - lastRequestTime) > 1000)
      {
        logger.info("Request interval for Streaming");
      }
      
      lastRequestTime = currentTime;

      logger.info("Tile X Width is: " + tileXWidth);
      logger.info("Tile Y Width is: " + tileYWidth);

      // Each parameter is wrapped in a single-element array because doGetBase takes them in that
      // form.
      String[] format = new String[1];
      String[] lod = new String[1];
      String[] bbox = new String[1];
      String[] themeName = new String[1];
      String[] dataSource = new String[1];

      bbox[0] = req.getParameter("BBOX");
      format[0] = req.getParameter("FORMAT");
      lod[0] = req.getParameter("LOD");
      themeName[0] = req.getParameter("THEMENAME");
      dataSource[0] = req.getParameter("DATASOURCE");
      
      logger.info
      (
        "Parameters from URL:\n" +
        "BBOX:" + bbox[0] + ";\n" +
        "FORMAT:" + format[0] + ";\n" +
        "LOD:" + lod[0] + ";\n" +
        "THEMENAME:" + themeName[0] + ";\n" +
        "DATASOURCE:" + dataSource[0]
      );

      OutputStream out = null;

      try 
      {
        res.setContentType("application/octet-stream");
        
        logger.info("MIME type set for response.");
        
        // 16777216 bytes is 16 × 1024 × 1024. The servlet API requires the buffer size to be set
        // before any content is written, so this call must stay ahead of any output.
        res.setBufferSize(16777216);
        
        out = res.getOutputStream();
        
        logger.info("output is set.");
      }
      catch (Exception exp)
      {
        exp.printStackTrace();
      }
      
      DoGetBase1.doGetBase(DbDataSourceManager.getSceneManager(dataSource[0]), dataSource, bbox, format, lod, themeName, 
                           tileXWidth, tileYWidth, urlTextureservlet, tolerance, out);

      out.close();
      logger.debug("out is closed.");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        doGet(req, res);
    }
}
