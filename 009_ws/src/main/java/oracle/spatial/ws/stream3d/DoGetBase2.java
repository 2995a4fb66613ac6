package oracle.spatial.ws.stream3d;

import java.io.OutputStream;

import oracle.jdbc.OracleConnection;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.util.Logger;

/**
 * Writes the image of one texture of a 3D theme (TextureServlet).
 */
public class DoGetBase2
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.ws.stream3d.DoGetBase2");

    /**
     * Writes the bytes of texture texIdentifier[0] of theme themeName[0], read on conn, to out
     * and closes conn. A texture that does not exist, or a failure, is logged and nothing is
     * written.
     */
    public static void doGetBase(OracleConnection conn,
                                 DbSceneManager sceneManager,
                                 String[] themeName,
                                 String[] texIdentifier,
                                 OutputStream out)
    {
        // The connection passed in is always closed here, even on failure. The caller must not use
        // it afterwards.
        try (conn)
        {
            // A texture id that is not a number throws. The failure is logged and out stays empty.
            byte[] image = sceneManager.getTexture(conn, themeName[0],
                                                   Integer.parseInt(texIdentifier[0].trim()));
            // A missing texture leaves the response body empty rather than sending an error.
            if (image == null)
                logger.error("Theme " + themeName[0] + " has no texture " + texIdentifier[0]);
            else
                out.write(image);
        }
        catch (Exception e)
        {
            logger.error("Texture " + texIdentifier[0] + " of theme " + themeName[0] +
                         " failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
