package oracle.spatial.ws.stream3d;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;

/**
 * Parses the map request string of a 3D root request: settings NAME=VALUE separated by ';', for
 * example "BBOX=0,0,200,100;THEMENAME=BUILDINGS;FORMAT=DOUBLE;LOD=0;DATASOURCE=VIS3D;LABEL=City".
 * BBOX (minX,minY,maxX,maxY) is required; the others are the parameters of the tiles' stream
 * requests and LABEL names the scene.
 */
public class MapRequestProcessor
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.stream3d.MapRequestProcessor");

    /**
     * Adds the BBOX rectangle (SRID 0) to geomCollect and sets the one-element holders:
     * themeNames gets THEMENAME, formats FORMAT, label LABEL, LODs LOD and dataSources DATASOURCE.
     * A setting that is absent leaves its holder as it was; without a BBOX nothing is added to
     * geomCollect.
     */
    public static void map_request_processor(String request,
                                             ArrayList<JGeometry> geomCollect,
                                             String[] themeNames,
                                             String[] formats,
                                             String[] label,
                                             String[] LODs,
                                             String[] dataSources)
    {
        logger.debug("Map request: " + request);
        // Values cannot contain ';'. Empty settings and settings without '=' are skipped.
        for (String setting : request.split(";"))
        {
            // The split is at the first '=', so a value may itself contain '='.
            int eq = setting.indexOf('=');
            if (eq < 0)
                continue;
            // Names are matched without regard to case; values keep their case and only lose
            // surrounding blanks.
            String name = setting.substring(0, eq).trim().toUpperCase();
            String value = setting.substring(eq + 1).trim();
            if (name.equals("BBOX"))
            {
                // Fewer than four numbers throws. Each BBOX adds one rectangle, while a repeated
                // other setting keeps its last value.
                String[] c = value.split(",");
                geomCollect.add(new JGeometry(Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                                              Double.parseDouble(c[2]), Double.parseDouble(c[3]), 0));
            }
            else if (name.equals("THEMENAME"))
                themeNames[0] = value;
            else if (name.equals("FORMAT"))
                formats[0] = value;
            else if (name.equals("LABEL"))
                label[0] = value;
            else if (name.equals("LOD"))
                LODs[0] = value;
            else if (name.equals("DATASOURCE"))
                dataSources[0] = value;
        }
    }
}
