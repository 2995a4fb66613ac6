package oracle.spatial.ws.stream3d;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.servlet.DbDataSourceManager;

/**
 * Writes the binary stream of one box of a 3D theme (StreamingServletVis3D).
 * <p>
 * The stream (java.io.DataOutput, big endian) holds the theme name (UTF), the level of detail
 * (int) and the number of features (int), then per feature its gtype and SRID (ints), the
 * element info (int count, ints), the ordinates (int count, then doubles, or floats when FORMAT
 * is FLOAT) and the URL of its texture (UTF, empty when it has none).
 */
public class DoGetBase1
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.stream3d.DoGetBase1");

    /**
     * Streams the features of theme themeName[0] at level lod[0] (0 if absent) from data source
     * dataSource[0] that belong to the tiles of bbox[0] ("minX,minY,maxX,maxY"): a feature
     * belongs to the tileXWidth by tileYWidth grid cell holding the lower left corner of its
     * bounding box, so a feature crossing several tiles is sent once. Texture URLs point to
     * urlTextureservlet. Failures are logged, and the stream then ends where it failed.
     */
    public static void doGetBase(DbSceneManager sceneManager,
                                 String[] dataSource,
                                 String[] bbox,
                                 String[] format,
                                 String[] lod,
                                 String[] themeName,
                                 String tileXWidth,
                                 String tileYWidth,
                                 String urlTextureservlet,
                                 double tolerance,
                                 OutputStream out)
    {
        try (OracleConnection conn = DbDataSourceManager.getConnection(dataSource[0]))
        {
            // A LOD value that is not a number throws here. The failure is logged and nothing is
            // written.
            int level = lod[0] == null ? 0 : Integer.parseInt(lod[0].trim());
            double tileX = Double.parseDouble(tileXWidth);
            double tileY = Double.parseDouble(tileYWidth);
            // The box needs at least four comma-separated numbers; any after the fourth are
            // ignored.
            String[] c = bbox[0].split(",");
            JGeometry box = new JGeometry(Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                                          Double.parseDouble(c[2]), Double.parseDouble(c[3]), 0);
            // With 100 by 100 tiles, a tolerance of 0.001 and the box 0,0,300,200, the range is
            // {0,0,2,1}, which is three columns by two rows.
            long[] range = tileRange(box.getMBR(), tileX, tileY, tolerance);
            boolean floats = "FLOAT".equalsIgnoreCase(format[0]);

            String[] themeLevel = sceneManager.getThemeLevel(conn, themeName[0], level);
            ArrayList<Object[]> features = new ArrayList<Object[]>();
            // sdo_filter also returns features whose lower left corner lies left of or below the
            // box. The range check drops them, so that the neighbouring tile's stream alone sends
            // them.
            for (Object[] feature : selectFeatures(conn, themeLevel, box))
            {
                long[] tile = ownerTile((JGeometry) feature[0], tileX, tileY, tolerance);
                if (tile[0] >= range[0] && tile[0] <= range[2] && tile[1] >= range[1] && tile[1] <= range[3])
                    features.add(feature);
            }
            logger.debug(features.size() + " features of theme " + themeName[0] + " in " + bbox[0]);

            // Nothing is written until every feature is selected and filtered, so the count in the
            // header matches the features that follow. A failure after this point cuts the stream
            // off in the middle.
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(themeName[0]);
            data.writeInt(level);
            data.writeInt(features.size());
            for (Object[] feature : features)
            {
                JGeometry geom = (JGeometry) feature[0];
                data.writeInt(geom.getGType());
                data.writeInt(geom.getSRID());
                // A missing element info or ordinate array is sent as a count of 0, so the reader
                // can still parse the stream.
                int[] elemInfo = geom.getElemInfo() == null ? new int[0] : geom.getElemInfo();
                data.writeInt(elemInfo.length);
                for (int e : elemInfo)
                    data.writeInt(e);
                double[] ords = geom.getOrdinatesArray() == null ? new double[0] : geom.getOrdinatesArray();
                data.writeInt(ords.length);
                for (double o : ords)
                {
                    // Which of the two is used is not recorded in the stream. The reader has to
                    // know the FORMAT it asked for.
                    if (floats)
                        data.writeFloat((float) o);
                    else
                        data.writeDouble(o);
                }
                // The texture id is an Integer and is not encoded. writeUTF throws when the URL
                // encodes to more than 65535 bytes.
                data.writeUTF(feature[1] == null ? "" :
                              urlTextureservlet +
                              "?THEMENAME=" + URLEncoder.encode(themeName[0], "UTF-8") +
                              "&TEXTUREID=" + feature[1] +
                              "&DATASOURCE=" + URLEncoder.encode(dataSource[0], "UTF-8"));
            }
            // out is flushed but not closed; the caller owns it.
            data.flush();
        }
        catch (Exception e)
        {
            logger.error("Stream of theme " + themeName[0] + " failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The features of a theme level ({table, geometry column, texture column}) whose geometry
     * interacts with box, as {JGeometry, texture id (Integer, null if none)}.
     */
    static ArrayList<Object[]> selectFeatures(Connection conn, String[] themeLevel, JGeometry box)
        throws SQLException
    {
        // When the level has no texture column, the query selects a null literal, so every feature
        // gets a null texture id.
        String sql = "select " + themeLevel[1] + ", " +
                     (themeLevel[2] == null ? "null" : themeLevel[2]) +
                     " from " + themeLevel[0] +
                     " where sdo_filter(" + themeLevel[1] + ", ?) = 'TRUE'";
        ArrayList<Object[]> features = new ArrayList<Object[]>();
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try
        {
            pstmt.setObject(1, JGeometry.store(box, conn));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                JGeometry geom = JGeometry.load(JDBCUtil.getOracleSTRUCT(rs, 1));
                // getInt returns 0 for SQL NULL. wasNull is what tells "no texture" apart from
                // texture 0.
                int texture = rs.getInt(2);
                features.add(new Object[] { geom, rs.wasNull() ? null : Integer.valueOf(texture) });
            }
            rs.close();
        }
        finally
        {
            // Closing the statement also closes its result set on the error path.
            pstmt.close();
        }
        return features;
    }

    /**
     * The grid cells (column, row) of the lower left corner of geom's bounding box; tolerance
     * moves a corner lying on a cell border into the cell above or right of it.
     */
    static long[] ownerTile(JGeometry geom, double tileX, double tileY, double tolerance)
    {
        // [0] and [1] of the MBR are minX and minY. With tiles of 100 and a tolerance of 0.001,
        // minX 99.9995 gives column 1, the same as minX 100.
        double[] mbr = geom.getMBR();
        return new long[] { (long) Math.floor((mbr[0] + tolerance) / tileX),
                            (long) Math.floor((mbr[1] + tolerance) / tileY) };
    }

    /**
     * The grid cells a box covers: {first column, first row, last column, last row}; a box edge
     * lying on a cell border within tolerance does not take in the next cell.
     */
    static long[] tileRange(double[] mbr, double tileX, double tileY, double tolerance)
    {
        // getMBR holds all the minima, then all the maxima. For 4 values d is 2, for 6 values (3D)
        // d is 3, so the maxima are at d and d+1.
        int d = mbr.length / 2;
        // maxX 300 gives column ceil(2.99999)-1 = 2. maxX 300.0005 also gives 2, while maxX 301
        // gives 3.
        return new long[] { (long) Math.floor((mbr[0] + tolerance) / tileX),
                            (long) Math.floor((mbr[1] + tolerance) / tileY),
                            (long) Math.ceil((mbr[d] - tolerance) / tileX) - 1,
                            (long) Math.ceil((mbr[d + 1] - tolerance) / tileY) - 1 };
    }
}
