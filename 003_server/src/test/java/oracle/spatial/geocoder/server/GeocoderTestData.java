package oracle.spatial.geocoder.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Loads the sample town (geocoder/geocoder-data.sql) once into the database stand-in and starts
 * geocoding servers on geocoder/geocoder_config.xml.
 */
public class GeocoderTestData {
    /**
     * The database the sample town is loaded into, shared by every test.
     */
    static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";

    /**
     * A new server each time: GeocoderImpl keeps its configuration in static fields, which any
     * other GeocoderImpl made since (a ThinClientGeocoder, a GeocoderServlet) has replaced.
     */
    static synchronized GeocoderImpl server() throws Exception {
        // File needs a hierarchical URI, so the resource must sit in a directory and not inside a
        // jar.
        return server(new File(GeocoderTestData.class.getResource("/geocoder/geocoder_config.xml").toURI()));
    }

    /** A new server on the given configuration file. */
    static synchronized GeocoderImpl server(File file) throws Exception {
        // Loads the data before the server opens its own connection.
        load();
        oracle.xml.parser.v2.DOMParser p = new oracle.xml.parser.v2.DOMParser();
        p.parse(file.toURI().toURL());
        GeocoderConfigList configs = new GeocoderConfigList(p.getDocument());
        // Set so that setConfig and reload work on this file.
        configs.configFile = file.getPath();
        return new GeocoderImpl(configs);
    }

    /** Loads the sample town unless it is there. */
    public static synchronized void load() throws Exception {
        // Registers the driver with DriverManager before the first connection.
        Class.forName("oracle.jdbc.OracleDriver");
        try (Connection c = DriverManager.getConnection(URL, "geocoder", "geocoder");
             Statement st = c.createStatement()) {
            // Any country profile row counts as "loaded". Only an empty table triggers the load.
            ResultSet rs = st.executeQuery("select count(*) from GC_COUNTRY_PROFILE");
            rs.next();
            if (rs.getInt(1) == 0) {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                    GeocoderTestData.class.getResourceAsStream("/geocoder/geocoder-data.sql"),
                    StandardCharsets.UTF_8));
                // Each INSERT must fit on one line and end with one terminator character, which is
                // cut off before the statement is run. Other lines are skipped. The rows are
                // committed by the connection's autocommit, which JDBC turns on by default.
                for (String line; (line = r.readLine()) != null; )
                    if (line.startsWith("INSERT"))
                        st.execute(line.substring(0, line.length() - 1));
            }
        }
    }
}
