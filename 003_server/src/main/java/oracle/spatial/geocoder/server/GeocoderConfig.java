/*
 * Holds the settings for one geocoder and hands out JDBC connections built from them. The XML
 * constructor reads the geocoder element's type attribute, its "database" child and its
 * "parameters" child into public fields, clamping the fuzzy-matching values as it goes. The other
 * constructor wraps a connection the caller already has. getConnection then uses either a
 * container data source name or the stored host, port, sid, user, password and mode through one
 * shared ConnectionManager, and release returns a connection to that same manager.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

public class GeocoderConfig
implements Serializable
{

    /**
     * Reads no XML, so containerDs and every db field stay null; the fuzzy values come from the
     * arguments and replace the field defaults.
     */
    public GeocoderConfig(int fuzzyStrDist, int fuzzyLeadingCharMatch, Connection conn)
    {
        debug = 0;
        seedTest = true;
        country = null;
        type = 0;
        containerDs = null;
        dbConnString = null;
        dbHost = null;
        dbSid = null;
        dbMode = null;
        dbPort = null;
        dbUser = null;
        dbPassword = null;
        dataSource = null;
        cacheAdmin = true;
        cachePostalCode = false;
        loadDBParserProfiles = false;
        connManager = null;
        configXML = null;
        this.fuzzyStrDist = fuzzyStrDist;
        this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
        connManager = new ConnectionManager(conn);
    }

    /**
     * Throws GeocoderException with severity 50 when the element or its database child is missing,
     * and its description says to skip this geocoder.
     */
    public GeocoderConfig(XMLNode geocoderNode)
        throws GeocoderException, XSLException, IOException, SQLException
    {
        debug = 0;
        seedTest = true;
        country = null;
        
        // default client is "thick client" type
        type = THICK_CLIENT;
        
        containerDs = null;
        dbConnString = null;
        dbHost = null;
        dbSid = null;
        dbMode = null;
        dbPort = null;
        dbUser = null;
        dbPassword = null;    
        dataSource = null;
        cacheAdmin = true;
        cachePostalCode = false;
        loadDBParserProfiles = false;
        connManager = null;
        configXML = null;
        // configXML is assigned before the null check so that the "database" and "parameters"
        // lookups below run on this same node.
        configXML = geocoderNode;
        XMLElement geocoderElement = (XMLElement)geocoderNode;
        
        if(geocoderElement == null)
        {
            GeocoderException ge = new GeocoderException();
            ge.subComponent = "Geocoder Configuration XML";
            ge.severityLevel = 50;
            ge.description = "null element, skip this geocoder";
            throw ge;
        }
        else
        {
            // Only a case-insensitive "THIN_CLIENT" changes the type; any other value or a missing
            // attribute keeps THICK_CLIENT.
            String typeAttr = geocoderElement.getAttribute("type");
            if (typeAttr != null) {
                if (typeAttr.equalsIgnoreCase("THIN_CLIENT")) {
                    type = THIN_CLIENT;
                }
            }
            
            XMLElement databaseElement = (XMLElement)configXML.selectSingleNode("database");
            if(databaseElement == null)
            {
                GeocoderException ge = new GeocoderException();
                ge.subComponent = "Geocoder Configuration XML";
                ge.severityLevel = 50;
                ge.description = "null JDBC Connection, skip this geocoder";
                throw ge;
            } else
            {   	    
                // This flag can be turned on here or on the parameters element; either "true" sets
                // it, and nothing later clears it.
                String flag = databaseElement.getAttribute("load_db_parser_profiles");
                if(flag != null && flag.equalsIgnoreCase("true"))
                    loadDBParserProfiles = true;
                    
                containerDs = databaseElement.getAttribute("container_ds");
                if (containerDs == null) {
                    log.finest("Container DS = NULL");
                } else {
                    log.finest("Container DS = " + containerDs);
                }
                // A blank or whitespace-only container_ds counts as absent, so the explicit
                // connection attributes below are read instead.
                if (containerDs != null) {
                	containerDs = containerDs.trim();
                }
                if (containerDs != null && containerDs.length() == 0)
                	containerDs = null;
                // These fields are filled only when no data source is named; with a data source,
                // getConnection fills host, port, sid and user later from the connection's
                // metadata.
                if (containerDs == null) {
	                dbMode = databaseElement.getAttribute("mode");
	                dbPort = databaseElement.getAttribute("port");
	                dbHost = databaseElement.getAttribute("host");
	                dbSid = databaseElement.getAttribute("sid");
	                dbConnString = getConnStr(databaseElement.getAttribute("mode"), 
	                                          databaseElement.getAttribute("host"),
	                                          databaseElement.getAttribute("port"), 
	                                          databaseElement.getAttribute("sid"));
	                dbUser = databaseElement.getAttribute("user");
	                dbPassword = databaseElement.getAttribute("password");
                }		
            }

            // The driver's default connection is opened only when no data source is named and
            // getConnStr returned null, which happens for mode "kprb" or an unrecognized mode; a
            // missing mode yields the oci8 URL and takes the else branch.
            if (containerDs == null && dbConnString == null) {
            	try {
		            OracleDriver ora = new OracleDriver();
		            connManager = new ConnectionManager(ora.defaultConnection());
            	} catch (SQLException e) {
		            throw e;
            	}
            } else {
	            connManager = new ConnectionManager();
            }
            XMLElement parameters = (XMLElement)configXML.selectSingleNode("parameters");
            if(parameters != null)
            {
                String tempStr = null;
                tempStr = parameters.getAttribute("cache_admin");
                // cache_admin defaults to true, and any value other than a case-insensitive "true"
                // turns it off.
                if(tempStr != null && !tempStr.equalsIgnoreCase("true"))
                    cacheAdmin = false;
                tempStr = parameters.getAttribute("cache_postcode");
                if(tempStr != null && tempStr.equalsIgnoreCase("true"))
                    cachePostalCode = true;
                tempStr = parameters.getAttribute("fuzzy_string_distance");
                if(tempStr != null)
                    try
                    {
                        // Clamped to 30..100: "20" becomes 30, "150" becomes 100, and unparsable
                        // text such as "abc" is ignored so the default of 75 stays.
                        fuzzyStrDist = Integer.parseInt(tempStr);
                        if(fuzzyStrDist > 100)
                            fuzzyStrDist = 100;
                        if(fuzzyStrDist < 30)
                            fuzzyStrDist = 30;
                    }
                    catch(Exception exception) { }
                tempStr = parameters.getAttribute("fuzzy_leading_char_match");
                if(tempStr != null)
                    try
                    {
                        // Values below 1 are raised to 1 with no upper bound; unparsable text
                        // keeps the default of 3.
                        fuzzyLeadingCharMatch = Integer.parseInt(tempStr);
                        if(fuzzyLeadingCharMatch < 1)
                            fuzzyLeadingCharMatch = 1;
                    }
                    catch(Exception exception) { }
                tempStr = parameters.getAttribute("debug_level");
                if(tempStr != null)
                    try
                    {
                        debug = Integer.parseInt(tempStr);
                    }
                    catch(Exception exception) { }
                tempStr = parameters.getAttribute("seed_test");
                if(tempStr != null)
                    try
                    {
                        // Only "false", in any case, turns the seed test off; every other value
                        // turns it on.
                        if(tempStr.toLowerCase().equals("false"))
                            seedTest = false;
                        else
                            seedTest = true;
                    }
                    catch(Exception exception) { }
                tempStr = parameters.getAttribute("load_db_parser_profiles");
                if(tempStr != null && tempStr.equalsIgnoreCase("true"))
                    loadDBParserProfiles = true;
            }
        }
    }

    public boolean isThinClient() {
    	return type == THIN_CLIENT;
    }
    
    protected static String getConnStr(String mode, String host, String port, String sid)
    {
        if(mode == null || mode.equals("default"))
            return "jdbc:oracle:oci8:@";
        if(mode.equals("thin"))
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        if(mode.equals("oci8") || mode.equals("oci"))
        {
            StringBuilder connStr = new StringBuilder();
            connStr.append("jdbc:oracle:oci8:@(DESCRIPTION = ");
            connStr.append("(ADDRESS_LIST = (ADDRESS = ");
            connStr.append("(PROTOCOL = TCP)(HOST = ").append(host).append(")(PORT = ").append(port).append(")))");
            connStr.append("(CONNECT_DATA = (SID = ").append(sid).append(")))");
            return connStr.toString();
        }
        if(mode.equals("kprb"))
            return null;
        else
            return null;
    }

    /**
     * Get a JDBC database connection.
     *
     * @return database connection.
     */
    public Connection getConnection()
        throws SQLException, NamingException
    {
        
        // With a data source, the connection is kept in the manager's conn field, and the host,
        // port, sid and user fields are overwritten on every call.
        if(containerDs != null)
        {
	        connManager.conn = connManager.getConnection(containerDs);
	        DatabaseMetaData dmd = connManager.conn.getMetaData();
	        // parse out connection property
	        String url = dmd.getURL();
	        // example: jdbc:oracle:thin:@dbhost.example:1521:orcl
	        String url2 = url.substring(url.indexOf(":@")+2, url.length());
	        // The text after ":@" is either a descriptor, read for HOST and PORT, or of the form
	        // [//]host[:port][:sid | /service]; a part that is not present is left null.
	        if (url2.trim().startsWith("(")) {
	            dbHost = getDescValue(url2, "HOST");
	            dbPort = getDescValue(url2, "PORT");
	        } else {
	            if (url2.startsWith("//"))
	                url2 = url2.substring(2);
	            // Example: "//dbhost:1521/orcl" loses its leading "//", then splits into "dbhost"
	            // and "1521/orcl", giving host "dbhost" and port "1521"; a bare "dbhost" leaves
	            // the port null.
	            StringTokenizer st = new StringTokenizer(url2, ":");
	            dbHost = st.hasMoreTokens() ? st.nextToken().split("/")[0] : null;
	            dbPort = st.hasMoreTokens() ? st.nextToken().split("/")[0] : null;
	        }
	        // placeholder SID
	        dbSid = "orcl";    
	        dbUser = dmd.getUserName();
	        return connManager.conn;
        }
        else
        {
            // Without a data source, the manager opens the connection from the stored fields;
            // dbConnString is not passed here.
            return connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
        }
    }
        
        
    /**
     * Finds "(KEY = value" in any case and returns the value up to the next ')' or whitespace. For
     * example, "(HOST = db1)(PORT=1521)" with key "PORT" gives "1521", and a missing key gives
     * null. The key goes into the pattern unescaped, so callers pass plain words.
     */
    private static String getDescValue(String desc, String key)
    {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)",
                                    Pattern.CASE_INSENSITIVE).matcher(desc);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the connection to the same manager that getConnection used, so both must share this
     * instance's connManager.
     */
    public void release(Connection conn)
    {
        connManager.release(conn);
    }

    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfig");
    public int debug;
    public boolean seedTest;
    public String country;
    /**
     * Holds THICK_CLIENT or THIN_CLIENT; the XML constructor sets it from the element's type
     * attribute.
     */
    public int type;
    public String containerDs;
    public String dbConnString;
    public String dbHost;
    public String dbSid;
    public String dbMode;
    public String dbPort;
    public String dbUser;
    public String dbPassword;
    public String dataSource;
    public boolean cacheAdmin;
    public boolean cachePostalCode;
    /**
     * Field initializers run before either constructor body, so these defaults hold whenever the
     * parameters attributes are absent or unparsable.
     */
    public int fuzzyStrDist = 75;
    public int fuzzyLeadingCharMatch = 3;
    public boolean loadDBParserProfiles;
    /**
     * Created once per instance and shared by getConnection and release; the XML constructor
     * builds it either around the driver's default connection or empty.
     */
    public ConnectionManager connManager;
    public XMLNode configXML;
    public static final int THICK_CLIENT = 0;
    public static final int THIN_CLIENT = 1;

}
