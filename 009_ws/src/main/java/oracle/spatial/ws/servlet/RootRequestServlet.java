/*
 * Answers 3D map requests. init reads the tile widths and the streaming URL through
 * Vis3DServletConfig, using the web root path. Each GET or POST logs every parameter and parses
 * the value of the first one enumerated with MapRequestProcessor into theme, format, label, LOD
 * and data source holders plus a query geometry. It then looks up a scene manager for the data
 * source and hands everything to DoPostBase.doPostBase. The text that call leaves in a one-slot
 * array is written as the text/xml response.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.stream3d.DoPostBase;
import oracle.spatial.ws.stream3d.MapRequestProcessor;

public class RootRequestServlet extends HttpServlet {
	
	private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.servlet.RootRequestServlet");
        /**
         * Static, so the gap check in doPost spans every instance of this servlet.
         */
        private static long lastRequestTime = 0;
        private String tileXWidth = null;
        private String tileYWidth = null;
        private String urlStreamingservletvis3d = null;
        /**
         * Passed unchanged to doPostBase on every request and not read from configuration.
         */
        private double tolerance = 1e-9;
        /**
         * Static yet reassigned on each init, so it holds the path from the most recent
         * initialisation.
         */
        private static String webRootPath = null;  //keeps physical path to web root

        public void init(ServletConfig config) throws ServletException {
          super.init(config);
          webRootPath = config.getServletContext().getRealPath( "/" );
          tileXWidth = Vis3DServletConfig.getProperty("TILE_X_WIDTH", webRootPath);
          tileYWidth = Vis3DServletConfig.getProperty("TILE_Y_WIDTH", webRootPath);
          urlStreamingservletvis3d = Vis3DServletConfig.getProperty("URL_STREAMINGSERVLETVIS3D", webRootPath);
        }

        protected void doGet(HttpServletRequest request,
                                                 HttpServletResponse response) throws IOException, 
                                                                                                                      ServletException {
            // GET requests are handled exactly as POST.
            doPost(request, response);
        }

        protected void doPost(HttpServletRequest request,
                                                  HttpServletResponse response) throws IOException, 
                                                                                                                       ServletException {
            long currentTime = System.currentTimeMillis();
            // Logs only when more than 1000 ms have passed since the previous request; the time is
            // stored either way.
            if ((currentTime - lastRequestTime) > 1000) {
                logger.info("Request interval for Root request");
            }
            lastRequestTime = currentTime;
            logger.info("Tile X Width is: "+ tileXWidth);
            logger.info("Tile Y Width is: "+ tileYWidth);
            response.setContentType("text/xml; charset=UTF-8");
            PrintWriter out = response.getWriter();
            String lineNetwork = "";
                        
            String[] themeNames = new String[1];
            String[] formats = new String[1];
            String[] label = new String[1];
            String[] LODs = new String[1];
            String[] dataSources = new String[1];
            
            JGeometry bbox_Geom = null;
            String mapRequest;
            
            Enumeration<String> paraList = request.getParameterNames(); 
            String paraName = null;
            int counter=0;
            while (paraList.hasMoreElements()) {                
                paraName = paraList.nextElement();
                logger.info("Parameter: "+paraName+" has value:  "+ request.getParameter(paraName));
                counter++;                
                
                // Only the first parameter the container enumerates is parsed, whatever its name.
                // Later parameters are logged but otherwise ignored.
                if (counter==1){
                    mapRequest = request.getParameter(paraName);
                    ArrayList<JGeometry> geomCollect = new ArrayList<JGeometry>();
                    // Fills the theme, format, label, LOD and data source holders from the request
                    // string and adds the query geometry to geomCollect; get(0) fails if nothing
                    // was added.
                    MapRequestProcessor.map_request_processor(mapRequest , geomCollect, themeNames, formats, label,LODs, dataSources);                    
                    bbox_Geom = geomCollect.get(0);                  
                }
                
            }
            // dataSources[0] stays null when no parameter was sent, and that null is passed on
            // here.
            DbSceneManager dbSceneManager;
            dbSceneManager = DbDataSourceManager.getSceneManager(dataSources[0]);
            
            
            String retrievedString=null;
            String[] retrievedStringArrayforLocalOnly = new String[1];
            
            // The holder arrays filled by map_request_processor are passed on as they are,
            // together with the configured tile widths, URL and tolerance.
            DoPostBase.doPostBase(
                dbSceneManager,
                   bbox_Geom,
                   themeNames,
                   formats,
                   label,
                   LODs,
                   dataSources,
                   tileXWidth,
                   tileYWidth,
                  urlStreamingservletvis3d,
                  tolerance,
                  retrievedStringArrayforLocalOnly           
           );
            
            // The result is read from slot 0; if doPostBase left it null, println writes the text
            // "null".
            retrievedString = retrievedStringArrayforLocalOnly[0];            
            out.println(retrievedString);
         
            
    }
}
