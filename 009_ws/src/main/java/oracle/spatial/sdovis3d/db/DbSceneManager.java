package oracle.spatial.sdovis3d.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.spatial.util.Logger;

/**
 * Scene data of one data source: the levels of detail of the 3D themes (table SDO_VIS3D_THEMES)
 * and their texture images (table SDO_VIS3D_TEXTURES). What was read once is kept for the life
 * of the manager, so later requests of the same theme level or texture do not query again.
 */
public class DbSceneManager
{
    private static Logger logger =
        Logger.getLogger("oracle.spatial.sdovis3d.db.DbSceneManager");

    /**
     * Theme level by "theme/lod": table name, geometry column and texture column (may be null).
     */
    private HashMap<String, String[]> m_themeLevels = new HashMap<String, String[]>();

    /**
     * Texture image bytes by "theme/texture id".
     */
    private HashMap<String, byte[]> m_textures = new HashMap<String, byte[]>();

    /**
     * The level of theme that serves level of detail lod: the theme's finest level not finer
     * than lod. Returns {table, geometry column, texture column}; the texture column is null for
     * a theme without textures. Throws if the theme has no such level.
     */
    public synchronized String[] getThemeLevel(Connection conn, String theme, int lod)
        throws SQLException
    {
        // The methods are synchronized, so lookup, query and put act as one step. The key holds
        // the requested lod, so lods 3 and 4 served by level 2 are two entries.
        String key = theme + "/" + lod;
        // The cached array itself is returned to every caller, so callers must not change it.
        String[] level = m_themeLevels.get(key);
        if (level != null)
            return level;

        // Takes levels at or below lod, highest first. With levels 0, 2 and 5, lod 4 gets level 2,
        // and lod below 0 throws.
        PreparedStatement pstmt = conn.prepareStatement(
            "select table_name, geometry_column, texture_column from sdo_vis3d_themes" +
            " where name = ? and lod <= ? order by lod desc");
        try
        {
            pstmt.setString(1, theme);
            pstmt.setInt(2, lod);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next())
                throw new SQLException("3D theme " + theme + " has no level of detail " + lod);
            level = new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
            rs.close();
        }
        finally
        {
            // The finally block closes the statement even when the query fails or the level is
            // missing.
            pstmt.close();
        }
        logger.debug("Theme " + theme + " LOD " + lod + " is table " + level[0]);
        // Only a found level is cached, so a missing one queries again on the next call.
        m_themeLevels.put(key, level);
        return level;
    }

    /**
     * The image of texture textureId of theme, or null if the theme has no such texture.
     */
    public synchronized byte[] getTexture(Connection conn, String theme, int textureId)
        throws SQLException
    {
        String key = theme + "/" + textureId;
        // containsKey is used, not a null check, because a missing texture is cached as null and
        // must not query again.
        if (m_textures.containsKey(key))
            return m_textures.get(key);

        byte[] image = null;
        PreparedStatement pstmt = conn.prepareStatement(
            "select image from sdo_vis3d_textures where theme_name = ? and texture_id = ?");
        try
        {
            pstmt.setString(1, theme);
            pstmt.setInt(2, textureId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next())
            {
                Blob blob = rs.getBlob(1);
                // A NULL image column also yields null.
                if (blob != null)
                {
                    InputStream in = blob.getBinaryStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Copies the whole blob in 8 KB chunks until read returns -1.
                    for (int n; (n = in.read(buf)) > 0; )
                        bytes.write(buf, 0, n);
                    in.close();
                    image = bytes.toByteArray();
                }
            }
            rs.close();
        }
        catch (java.io.IOException e)
        {
            // Wrapped, so callers deal only with SQLException.
            throw new SQLException(e);
        }
        finally
        {
            pstmt.close();
        }
        m_textures.put(key, image);
        return image;
    }
}
