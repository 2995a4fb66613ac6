package oracle.spatial.ws.stream3d;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.servlet.DbDataSourceManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Answers a 3D root request with the scene XML: the tiles of the requested box that hold
 * features of the theme, each with the URL of its stream (StreamingServletVis3D).
 */
public class DoPostBase
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.stream3d.DoPostBase");

    /**
     * Builds the scene of theme themeNames[0] at level LODs[0] (0 if absent) inside bbox_Geom
     * from data source dataSources[0] (the holders MapRequestProcessor filled) and returns it
     * in result[0]. The tiles are the cells of the tileXWidth by tileYWidth grid; a feature
     * belongs to the cell holding the lower left corner of its bounding box (see DoGetBase1).
     * Each tile element gives its box, the number of its features and its stream URL with
     * FORMAT formats[0]. On a database failure result[0] is left as it was.
     */
    public static void doPostBase(DbSceneManager sceneManager,
                                  JGeometry bbox_Geom,
                                  String[] themeNames,
                                  String[] formats,
                                  String[] label,
                                  String[] LODs,
                                  String[] dataSources,
                                  String tileXWidth,
                                  String tileYWidth,
                                  String urlStreamingservletvis3d,
                                  double tolerance,
                                  String[] result)
    {
        String theme = themeNames[0];
        String dataSource = dataSources[0];
        // Same default and parsing as DoGetBase1, so the LOD in the tile URLs names the level
        // counted here.
        int lod = LODs[0] == null ? 0 : Integer.parseInt(LODs[0].trim());
        double tileX = Double.parseDouble(tileXWidth);
        double tileY = Double.parseDouble(tileYWidth);
        // The maxima are at box.length/2 and the index after it, as tileRange reads them.
        double[] box = bbox_Geom.getMBR();

        try (OracleConnection conn = DbDataSourceManager.getConnection(dataSource))
        {
            String[] level = sceneManager.getThemeLevel(conn, theme, lod);
            // Same query and owner rule as the stream. A cell's URL box, for example 0,0,100,100,
            // gives tileRange {0,0,0,0}, so each stream sends the features counted for its tile.
            ArrayList<Object[]> features = DoGetBase1.selectFeatures(conn, level, bbox_Geom);

            // features per owning tile, in row then column order
            long[] range = DoGetBase1.tileRange(box, tileX, tileY, tolerance);
            // Only tiles that own at least one feature get an entry, and therefore a Tile element.
            TreeMap<Long, TreeMap<Long, Integer>> counts = new TreeMap<Long, TreeMap<Long, Integer>>();
            for (Object[] feature : features)
            {
                long[] tile = DoGetBase1.ownerTile((JGeometry) feature[0], tileX, tileY, tolerance);
                // An owner outside the requested range is skipped, so a feature crossing in from
                // the left or below is counted by its own tile only.
                if (tile[0] < range[0] || tile[0] > range[2] || tile[1] < range[1] || tile[1] > range[3])
                    continue;
                TreeMap<Long, Integer> row = counts.get(tile[1]);
                if (row == null)
                    counts.put(tile[1], row = new TreeMap<Long, Integer>());
                Integer n = row.get(tile[0]);
                row.put(tile[0], n == null ? 1 : n + 1);
            }

            XMLDocument doc = new XMLDocument();
            Element scene = doc.createElement("Scene");
            doc.appendChild(scene);
            // Without LABEL the scene is named after the theme.
            scene.setAttribute("name", label[0] == null ? theme : label[0]);
            scene.setAttribute("theme", theme);
            scene.setAttribute("lod", String.valueOf(lod));
            scene.setAttribute("dataSource", dataSource);
            scene.setAttribute("tileXWidth", tileXWidth);
            scene.setAttribute("tileYWidth", tileYWidth);
            Element bbox = doc.createElement("BBox");
            // BBox is the requested box as given, not snapped to the tile grid.
            setBox(bbox, box[0], box[1], box[box.length / 2], box[box.length / 2 + 1]);
            scene.appendChild(bbox);
            for (long row : counts.keySet())
              for (long col : counts.get(row).keySet())
              {
                // Column 1, row 0 with tiles of 100 gives 100.0,0.0,200.0,100.0. The doubles print
                // with ".0", and the test matches on that form.
                double minX = col * tileX, minY = row * tileY;
                String tileBox = minX + "," + minY + "," + (minX + tileX) + "," + (minY + tileY);
                Element tile = doc.createElement("Tile");
                tile.setAttribute("row", String.valueOf(row));
                tile.setAttribute("col", String.valueOf(col));
                setBox(tile, minX, minY, minX + tileX, minY + tileY);
                tile.setAttribute("count", String.valueOf(counts.get(row).get(col)));
                // An absent FORMAT is sent empty, which the stream treats as doubles because only
                // "FLOAT" selects floats.
                tile.setAttribute("url", urlStreamingservletvis3d +
                                  "?BBOX=" + tileBox +
                                  "&FORMAT=" + (formats[0] == null ? "" : URLEncoder.encode(formats[0], "UTF-8")) +
                                  "&LOD=" + lod +
                                  "&THEMENAME=" + URLEncoder.encode(theme, "UTF-8") +
                                  "&DATASOURCE=" + URLEncoder.encode(dataSource, "UTF-8"));
                scene.appendChild(tile);
              }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(text));
            // result[0] is set only after the whole document has been serialized, so a failure
            // leaves it as it was.
            result[0] = text.toString();
        }
        catch (Exception e)
        {
            logger.error("Scene of theme " + theme + " failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void setBox(Element e, double minX, double minY, double maxX, double maxY)
    {
        e.setAttribute("minX", String.valueOf(minX));
        e.setAttribute("minY", String.valueOf(minY));
        e.setAttribute("maxX", String.valueOf(maxX));
        e.setAttribute("maxY", String.valueOf(maxY));
    }
}
