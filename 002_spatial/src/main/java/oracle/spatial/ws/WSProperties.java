/*
 * Loads the web-service configuration XML once into a shared static table and serves its values,
 * with built-in defaults for keys the file leaves out. Alongside this it derives the published
 * service URLs from JNDI entries and the servlet request, and it finds a servlet's URL pattern in
 * web.xml. It also sets up the global logging outputs, writes SQL bind values to the log and
 * rewrites LIKE patterns. Every table getter calls load() when s_properties is null, so the config
 * path must be set (setPath or initProperties) before the first read, and unload() clears the
 * table and the logging flag so the next read parses the file again. The LIKE rewriters turn each
 * unescaped single-character wildcard into '%' and each unescaped multi-character wildcard into
 * '_'. They also prefix the escape string to any unescaped '%' or '_' that is not itself one of
 * the given wildcards.
 */
package oracle.spatial.ws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.Principal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines properties.
 */
public final class WSProperties {
    /*  -------------   Static Members for Configuration   ------------- */
    private static Logger logger = Logger.getLogger("oracle.spatial.ws.WSProperties");

    /**
     * Base directory that setLogProperties resolves relative log file names against, and the
     * object that method locks on; it starts as "/" and setRootPath or initProperties replaces it.
     */
    private static String rootPath = "/";
    /**
     * Set once setLogProperties has configured the global log outputs, so later calls do nothing;
     * unload() resets it so the outputs can be configured again.
     */
    private static boolean isLogInitialized = false;

    /**
     * Null means the configuration has not been loaded. After load() it maps key names to String
     * values, except CACHED_FEATURE_TYPES, CACHED_RECORD_TYPES and LOG_FILE_NAMES, which hold
     * ArrayLists.
     */
    private static Hashtable s_properties = null;

    /**
     * Keys of the per-request table built by getProperties(request, ...): the scheme/host/port
     * prefix, the three servlet URI paths and, optionally, the authenticated user name.
     */
    public static final String PROP_SERVICE_URI_PREFIX  = "SERVICE_URI_PREFIX";
    public static final String PROP_WFS_URI_PATTERN     = "WFS_GET_URI_PATTERN";
    public static final String PROP_CSW_URI_PATTERN     = "CSW_GET_URI_PATTERN";
    public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";
    public static final String PROP_USER_NAME           = "USER_NAME";

    /**
     * Path of the configuration file that load() parses. The default is relative, so FileReader
     * resolves it against the process working directory. setPath and initProperties replace it,
     * but the new path is read only on the next load.
     */
    private static String WS_PROPERTIES = "WEB-INF/conf/WSConfig.xml";

    /**
     * Prints every cached feature type from the configuration as a namespace and name pair,
     * loading the file from WS_PROPERTIES on first access.
     */
    public static void main(String args[]) {
           ArrayList fts = getCachedFeatureTypes();
           for (int i = 0; i < fts.size(); i++) {
               // Each element is a two-slot array: slot 0 holds the ns attribute and slot 1 the
               // name attribute, and either is null when that attribute is absent.
               String[] el = (String[])fts.get(i);
               System.out.println("ns : " + el[0]  + " name : " + el[1]);
           }
    }

    /**
     * Affects only log outputs opened by a later setLogProperties call; it does not reload the
     * configuration or reopen streams that are already open.
     */
    public static void setRootPath(String path) {
        rootPath = path;
    }

    /**
     * Both fields go back to their initial state together, so the next getter parses the file at
     * the current WS_PROPERTIES and the next setLogProperties call sets up the outputs again.
     */
    public static void unload() {
        s_properties = null;
        isLogInitialized = false;
    }

    /**
     * Parses the configuration file and fills s_properties. Each block runs an XPath query against
     * the document root and copies the matching attribute or text values into the table under a
     * fixed key.
     */
    private static synchronized void load() {
        InputStream reader = null;
        try {
            // Rechecked inside the synchronized method so that two threads that both saw null in a
            // getter parse the file only once.
            if (s_properties == null) {
                // The table is assigned before parsing starts. If parsing fails it stays empty or
                // partly filled, getters then fall back to defaults, and nothing retries until
                // unload() is called.
                s_properties = new Hashtable();
                // parseConfigFile returns null on any read or parse error. In that case the first
                // selectNodes call below throws NullPointerException, which the catch at the end
                // of the method logs.
                XMLDocument doc = parseConfigFile(WS_PROPERTIES);

                // Selects each feature_type element under cached_feature_types; the element's
                // attributes carry the namespace and the type name.
                NodeList cachedFeatureTypeNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/cached_feature_types/feature_type",
                                 null) );
        
                ArrayList ftList = null;
                for (int i=0; i < cachedFeatureTypeNodes.getLength(); i++) {
                    NamedNodeMap attrs = cachedFeatureTypeNodes.item(i).getAttributes();
                    // Only the attributes named ns and name are copied; any other attribute on the
                    // element is ignored.
                    String[] str = new String[2];
                    for (int ii=0; ii < attrs.getLength(); ii++) {
                        // The list is created when the first attribute is seen. With no
                        // feature_type elements the key is never stored and getCachedFeatureTypes
                        // returns null.
                        if (ftList == null) {
                            ftList = new ArrayList();
                        }
                        Node n = attrs.item(ii);
                        if (n.getNodeName().equals("ns")) {
                            str[0] = n.getNodeValue();
                        }
                        if (n.getNodeName().equals("name")) {
                            str[1] = n.getNodeValue();
                        }
                        
                    }
                    ftList.add(str);
                    // The same list object is put again on every pass, so the table ends up with
                    // one entry holding all pairs in document order.
                    s_properties.put("CACHED_FEATURE_TYPES", ftList);
                }

                //cached record types
                NodeList cachedRecordTypeNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/cached_record_types/record_type",
                                 null) );
        
                // Built the same way as the feature type list, but from record_type elements under
                // cached_record_types.
                ArrayList rtList = null;
                for (int i=0; i < cachedRecordTypeNodes.getLength(); i++) {
                    NamedNodeMap attrs = cachedRecordTypeNodes.item(i).getAttributes();
                    String[] str = new String[2];
                    for (int ii=0; ii < attrs.getLength(); ii++) {
                        if (rtList == null) {
                            rtList = new ArrayList();
                        }
                        Node n = attrs.item(ii);
                        if (n.getNodeName().equals("ns")) {
                            str[0] = n.getNodeValue();
                        }
                        if (n.getNodeName().equals("name")) {
                            str[1] = n.getNodeValue();
                        }
                        
                    }
                    rtList.add(str);
                    // As with feature types, the key is stored only when at least one record_type
                    // element exists.
                    s_properties.put("CACHED_RECORD_TYPES", rtList);
                }
                //wfs cache synchronize interval
                NodeList wfsCacheSyncIntervalNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_cache_sync_interval/text()",
                                 null) );
                // Selects text() children, so an empty element gives no node and the key stays
                // absent, leaving getProperty to return its default. If the element is repeated,
                // the last value wins. Values are stored as raw strings; for example an interval
                // of 10000 stays "10000".
                for (int i=0; i < wfsCacheSyncIntervalNodes.getLength(); i++) {
                    Node n = wfsCacheSyncIntervalNodes.item(i);
                    s_properties.put("WFS_CACHE_SYNC_INTERVAL", n.getNodeValue());
                }
                //csw cache synchronize interval
                NodeList cswCacheSyncIntervalNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/csw_cache_sync_interval/text()",
                                 null) );
                for (int i=0; i < cswCacheSyncIntervalNodes.getLength(); i++) {
                    Node n = cswCacheSyncIntervalNodes.item(i);
                    s_properties.put("CSW_CACHE_SYNC_INTERVAL", n.getNodeValue());

                }

                //wfs admin conn name 
                NodeList wfsAdminConnNameNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_admin_conn_name/text()",
                                 null) );
                for (int i=0; i < wfsAdminConnNameNodes.getLength(); i++) {
                    Node n = wfsAdminConnNameNodes.item(i);
                    // Each connection name is stored exactly as written in the file; getProperty
                    // supplies a default only when the element is missing or empty.
                    s_properties.put("WFS_ADMIN_CONN_NAME", n.getNodeValue());

                }

                //wfs console conn name 
                NodeList wfsConsoleConnNameNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_console_conn_name/text()",
                                 null) );
                for (int i=0; i < wfsConsoleConnNameNodes.getLength(); i++) {
                    Node n = wfsConsoleConnNameNodes.item(i);
                    s_properties.put("WFS_CONSOLE_CONN_NAME", n.getNodeValue());

                }

                //wfs console user conn name
                NodeList wfsConsoleUserConnNameNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_console_user_conn_name/text()",
                                 null) );
                for (int i=0; i < wfsConsoleUserConnNameNodes.getLength(); i++) {
                    Node n = wfsConsoleUserConnNameNodes.item(i);
                    s_properties.put("WFS_CONSOLE_USER_CONN_NAME", n.getNodeValue());
                }

                //csw admin conn name
                NodeList cswAdminConnNameNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/csw_admin_conn_name/text()",
                                 null) );
                for (int i=0; i < cswAdminConnNameNodes.getLength(); i++) {
                    Node n = cswAdminConnNameNodes.item(i);
                    s_properties.put("CSW_ADMIN_CONN_NAME", n.getNodeValue());
                }


                //wfs xds loc
                NodeList wfsXsdDirNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_xsd_loc_url/text()",
                                 null) );
                for (int i=0; i < wfsXsdDirNodes.getLength(); i++) {
                    Node n = wfsXsdDirNodes.item(i);
                    // The element wfs_xsd_loc_url is stored under WFS_XSD_DIR. Callers must use
                    // the key name, not the element name.
                    s_properties.put("WFS_XSD_DIR", n.getNodeValue());
                }

                //wfs ex xds loc
                NodeList wfsExXsdDirNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_ex_xsd_loc_url/text()",
                                 null) );
                for (int i=0; i < wfsExXsdDirNodes.getLength(); i++) {
                    Node n = wfsExXsdDirNodes.item(i);
                    s_properties.put("WFS_EX_XSD_DIR", n.getNodeValue());

                }

                //gml3 xds loc
                NodeList gml3XsdDirNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/gml3_xsd_loc_url/text()",
                                 null) );
                for (int i=0; i < gml3XsdDirNodes.getLength(); i++) {
                    Node n = gml3XsdDirNodes.item(i);
                    s_properties.put("GML3_XSD_DIR", n.getNodeValue());

                }


                //gml consider coordinate axis sequence ordering
                NodeList gmlAxisOrderNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/gml_consider_coordinate_axis_sequence_ordering/text()",
                                 null) );
                for (int i=0; i < gmlAxisOrderNodes.getLength(); i++) {
                    Node n = gmlAxisOrderNodes.item(i);
                    // The flag is kept as text; getProperty returns "0" when the file has no
                    // value.
                    s_properties.put("GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING", n.getNodeValue());

                }


                //csw xds loc
                NodeList cswXsdDirNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/csw_xsd_loc_url/text()",
                                 null) );
                for (int i=0; i < cswXsdDirNodes.getLength(); i++) {
                    Node n = cswXsdDirNodes.item(i);
                    s_properties.put("CSW_XSD_DIR", n.getNodeValue());

                }

                //csw ex xds loc
                NodeList cswExXsdDirNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/csw_ex_xsd_loc_url/text()",
                                 null) );
                for (int i=0; i < cswExXsdDirNodes.getLength(); i++) {
                    Node n = cswExXsdDirNodes.item(i);
                    s_properties.put("CSW_EX_XSD_DIR", n.getNodeValue());

                }
                
                //wfs cache id
                NodeList wfsCacheIdNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/wfs_cache_id/text()",
                                 null) );
                for (int i=0; i < wfsCacheIdNodes.getLength(); i++) {
                    Node n = wfsCacheIdNodes.item(i);
                    // Cache ids are copied verbatim under WFS_CACHE_ID and CSW_CACHE_ID, with
                    // defaults in getProperty.
                    s_properties.put("WFS_CACHE_ID", n.getNodeValue());

                }

                //csw cache id
                NodeList cswCacheIdNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/csw_cache_id/text()",
                                 null) );
                for (int i=0; i < cswCacheIdNodes.getLength(); i++) {
                    Node n = cswCacheIdNodes.item(i);
                    s_properties.put("CSW_CACHE_ID", n.getNodeValue());

                }
               
                    //wfs query timeout
                    NodeList queryTimeoutNodes =
                        (((XMLElement)doc.getDocumentElement()).
                        selectNodes("/WSConfig/wfs_query_timeout/text()",
                                    null) );
                    for (int i=0; i < queryTimeoutNodes.getLength(); i++) {
                        Node n = queryTimeoutNodes.item(i);
                        // wfs_query_timeout is stored under QUERY_TIMEOUT, and wfs_lock_expiry
                        // further down under LOCKEXPIRY.
                        s_properties.put("QUERY_TIMEOUT", n.getNodeValue());

                    }
            
                    //wfs lock expiry timeout
                    NodeList lockExpiryNodes =
                        (((XMLElement)doc.getDocumentElement()).
                        selectNodes("/WSConfig/wfs_lock_expiry/text()",
                                    null) );
                    for (int i=0; i < lockExpiryNodes.getLength(); i++) {
                        Node n = lockExpiryNodes.item(i);
                        s_properties.put("LOCKEXPIRY", n.getNodeValue());

                    }

                //logging
                NodeList loggingNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/logging",
                                 null) );

                ArrayList loggingList = null;
                // Reads attributes of each logging element. If there are several logging elements,
                // a later one overwrites an earlier one's values for the same attribute.
                for (int i=0; i < loggingNodes.getLength(); i++) {
                    NamedNodeMap attrs = loggingNodes.item(i).getAttributes();
                    for (int ii=0; ii < attrs.getLength(); ii++) {
                        if (loggingList == null) {
                            loggingList = new ArrayList();
                        }
                        Node n = attrs.item(ii);
                        // The attribute names map to the LOG_LEVEL, LOG_THREAD_NAME and LOG_TIME
                        // keys that setLogProperties reads back through getProperty.
                        if (n.getNodeName().equals("log_level")) {
                            s_properties.put("LOG_LEVEL", n.getNodeValue());
                        }
                        if (n.getNodeName().equals("log_thread_name")) {
                            s_properties.put("LOG_THREAD_NAME", n.getNodeValue());
                        }
                        if (n.getNodeName().equals("log_time")) {
                            s_properties.put("LOG_TIME", n.getNodeValue());
                        }
                    }
                }
                //logfiles
                NodeList logFilesNodes =
                    (((XMLElement)doc.getDocumentElement()).
                     selectNodes("/WSConfig/logging/log_output",
                                 null) );
                // The list is created up front but stored only inside the loop, so with no
                // log_output elements LOG_FILE_NAMES is absent and getLogFilesNames returns null.
                ArrayList lfList = new ArrayList();
                for (int i=0; i < logFilesNodes.getLength(); i++) {
                    NamedNodeMap attrs = logFilesNodes.item(i).getAttributes();
                    for (int ii=0; ii < attrs.getLength(); ii++) {    
                        Node n = attrs.item(ii);
                        if (n.getNodeName().equals("name")) {
                            // Names keep document order, which matters because setLogProperties
                            // makes the first one replace the global stream and adds the rest.
                            lfList.add(n.getNodeValue());
                        }
                    }
                    s_properties.put("LOG_FILE_NAMES", lfList);
                }   
                
            }
        } catch (Exception e) {
            // Any exception stops parsing at that point. Keys already stored stay in the table,
            // and the error is logged rather than rethrown.
            logger.error("Oracle Spatial WS Server could not set up configuration  parameters due to exception: " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                logger.error("Oracle Spatial WS Server could not set up configuration parameters due to exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the configured value for name, otherwise a built-in default for a known name,
     * otherwise null. It loads the file first when the table is empty.
     */
    public static String getProperty(String name) {
        logger.finest("WSProperties.getProperty() " + name);
        if (s_properties == null) {
            load();
        }
        // Defaults are consulted only when the table has no entry. A value present in the file
        // always takes precedence, because Hashtable cannot hold null values.
        if (s_properties.get(name) == null) {
            if (name.equals("WFS_XSD_DIR")) {
                return "http://localhost:8888/examples/servlet/xsds/";
            } else if (name.equals("GML3_XSD_DIR")) {
                return "";
            } else if (name.equals("GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING")) {
                return "0";
            } else if (name.equals("WFS_EX_XSD_DIR")) {
                return "";
            } else if (name.equals("CSW_XSD_DIR")) {
                return "http://localhost:8888/examples/servlet/xsds/";
            } else if (name.equals("CSW_EX_XSD_DIR")) {
                return "";
            } else if (name.equals("WFS_SERVLET_DIR")) {
                return "http://localhost:8888/wfsservlet";
            } else if (name.equals("CSW_SERVLET_DIR")) {
                return "http://localhost:8888/cswservlet";
            } else if (name.equals("QUERY_TIMEOUT")) {
                return "10";
            } else if (name.equals("LOCKEXPIRY")) {
                return "4";
            } else if (name.equals("NAMESPACE_SEP")) {
                return "<";
            } else if (name.equals("TYPE_SEP")) {
                return ">";
            } else if (name.equals("WFS_CACHE_SYNC_INTERVAL")) {
                return "10000";
            } else if (name.equals("CSW_CACHE_SYNC_INTERVAL")) {
                return "10000";
            } else if (name.equals("WFS_ADMIN_CONN_NAME")) {
                return "jdbc/WFS_ADMIN_CONN_NAME";
            } else if (name.equals("WFS_CONSOLE_CONN_NAME")) {
                return "jdbc/WFS_CONSOLE_CONN_NAME";
            } else if (name.equals("WFS_CONSOLE_USER_CONN_NAME")) {
                return "jdbc/WFS_CONSOLE_USER_CONN_NAME";
            } else if (name.equals("CSW_ADMIN_CONN_NAME")) {
                return "jdbc/CSW_ADMIN_CONN_NAME";
            } else if (name.equals("WFS_CACHE_ID")) {
                return "WFS_CACHE_ID1";
            } else if (name.equals("CSW_CACHE_ID")) {
                return "CSW_CACHE_ID1";
            } else if (name.equals("LOG_LEVEL")) {
                return "info";
            } else if (name.equals("LOG_TIME")) {
                return "true";
            } else if (name.equals("LOG_THREAD_NAME")) {
                return "false";
            }
        }
        // Any name outside the default list that is also not in the table gives null.
        return (String)s_properties.get(name);
    }

    /**
     * Returns the shared table itself rather than a copy, so entries a caller adds or removes
     * affect every later getProperty call. After a failed load the table may be empty.
     */
    public static Hashtable getProperties() {
        logger.finest("WSProperties.getPropertise()");
        if (s_properties == null) {
            load();
        }
        return s_properties;
    }

    /**
     * Returns the shared list of two-slot namespace/name arrays in document order, or null when
     * the file lists no feature types.
     */
    public static ArrayList getCachedFeatureTypes() {
        logger.finest("WSProperties.getCachedFeatureTypes()");
        if (s_properties == null) {
            load();
        }
        return (ArrayList)s_properties.get("CACHED_FEATURE_TYPES");
    }
    /**
     * Same shape as getCachedFeatureTypes, built from the record_type elements.
     */
    public static ArrayList getCachedRecordTypes() {
        logger.finest("WSProperties.getCachedRecordTypes()");
        if (s_properties == null) {
            load();
        }
        return (ArrayList)s_properties.get("CACHED_RECORD_TYPES");
    }

    /**
     * Returns the output names from the log_output elements, or null when there are none; the
     * special names System.out and System.err stand for the console streams.
     */
    public static ArrayList getLogFilesNames() {
        logger.finest("WSProperties.getLogFilesNames()");
        if (s_properties == null) {
            load();
        }
        return (ArrayList)s_properties.get("LOG_FILE_NAMES");
    }    
    /**
     * Returns the part before the first separator, trimmed. For example, "ns1<Roads" with
     * separator "<" gives "ns1". With no separator it returns null, and with the separator at the
     * start it returns WFSConstants.NULL, so the two cases give different results.
     */
    public static String getNsUrlSegment(String str, String nsTypeSep) {
        int idx = str.indexOf(nsTypeSep);

        if (idx == -1) {
            return null;
        }
        if (idx == 0) {
            return WFSConstants.NULL;
        }

        return str.substring(0,idx).trim();
    }

    /**
     * Returns the type name without the namespace prefix or any bracketed suffix, using only the
     * first separator and the first '['. For example, "ns1<Roads[1]" with "<" has the separator at
     * 3 and the bracket at 9, so substring(4, 9) gives "Roads".
     */
    public static String getNameSegment(String str, String nsTypeSep) {
        int idx = str.indexOf(nsTypeSep);
        int i = str.indexOf('[');
        if (i == -1) {
            if (idx == -1) {
                return str.trim();
            }
            // With no bracket, everything after the separator is the name; with neither, the whole
            // trimmed string is returned.
            return str.substring(idx+nsTypeSep.length()).trim();
        }
        if (idx == -1) {
            // With a bracket but no separator, the name is what precedes the bracket; for example,
            // "Roads[2]" gives "Roads".
            return str.substring(0,i).trim();
        }
        return str.substring(idx+nsTypeSep.length(),i).trim();
    }

    /**
     * Finds the url-pattern mapped to a servlet class in a parsed web.xml in two lookups: the
     * class gives its servlet-name, and that name gives the servlet-mapping whose url-pattern is
     * returned. It throws if either lookup finds nothing.
     */
    public static String getUrlPattern(XMLDocument doc, String servlet) throws Exception
    {
        String pattern = "";
        XMLElement doc_root = (XMLElement)doc.getDocumentElement();
        // A throwaway element whose xmlns:ns1 attribute binds the prefix ns1 used in the XPath
        // expressions, so only web.xml elements in that namespace match.
        XMLElement wfsNSResolve = (XMLElement)new XMLDocument().createElement("wfsNSResolve");
        wfsNSResolve.setAttributeNS("http://www.w3.org/XML/1998/namespace","xmlns:ns1","http://java.sun.com/xml/ns/j2ee");
        
        NodeList client = null;
        // The class name is matched against the element text exactly, so surrounding whitespace in
        // web.xml would prevent a match.
        client = doc_root.selectNodes("/ns1:web-app/ns1:servlet/ns1:servlet-class[text()=\""+servlet+"\"]", wfsNSResolve);
        
        Node wfsClient = null;
        String servlet_name = "";
        
        // When several servlet elements declare the same class, only the first in document order
        // is used.
        if (client.getLength() > 0) {
            wfsClient = client.item(0);
        }
        
        if (wfsClient != null) {
            // Looks for servlet-name among the children of the matched servlet element.
            NodeList tmp = ((XMLElement)wfsClient.getParentNode()).getChildrenByTagName("servlet-name", "http://java.sun.com/xml/ns/j2ee");
            
            Node tmpe = null;
            if (tmp.getLength() > 0)
                tmpe = tmp.item(0);

            // Takes the text of servlet-name by skipping whitespace-only text and comment
            // children, then trims it.
            servlet_name = getFirstNonWSChildNode(tmpe).getNodeValue().trim();
        } else
            throw new Exception("web.xml servlet mapping parameter not found");
        
        // The second query matches the servlet-mapping whose servlet-name text equals the name
        // just found.
        client = doc_root.selectNodes("/ns1:web-app/ns1:servlet-mapping/ns1:servlet-name[text()=\""+ servlet_name+"\"]", wfsNSResolve);
        
        wfsClient = null;
        if (client.getLength() >0)
            wfsClient = client.item(0);

        if (wfsClient != null) {
            NodeList tmp = ((XMLElement)wfsClient.getParentNode()).getChildrenByTagName("url-pattern", "http://java.sun.com/xml/ns/j2ee");

            Node tmpe = null;
            if (tmp.getLength() > 0)
                tmpe = tmp.item(0);

            // Only the first url-pattern of the mapping is returned; any further patterns in the
            // same mapping are ignored.
            pattern = getFirstNonWSChildNode(tmpe).getNodeValue().trim();
        } else
            throw new Exception("web.xml servlet mapping parameter not found");

        return pattern;
    }
    /**
     * Returns the first child that is neither a blank text node nor a comment, or null when there
     * is none; getUrlPattern uses it to reach element text.
     */
    static Node getFirstNonWSChildNode(Node n) {
        NodeList l = n.getChildNodes();
        for (int i = 0; i < l.getLength(); ++i) {
            Node c = l.item(i);
            if (isNotWSNode(c)) {
                return c;
            }
        }
        return null;
    }


    /**
     * Returns the name of the authenticated user of the current access context.
     */
    public static String getUser() {
        // Reads the Subject bound to the current access control context. It throws when there is
        // none, so the caller must run inside an authenticated context.
        Subject subject = Subject.getSubject(AccessController.getContext());

        if (subject == null) {
            logger.info("No subject specified in request.");
            throw new RuntimeException("No subject specified in request.");
        }
        Set s = null;
        try {
            // The principal class is loaded by name, so only principals of that class count. A
            // missing class becomes a RuntimeException.
            s = subject.getPrincipals(Class.forName("oracle.security.jazn.spi.xml.XMLRealmUser").asSubclass(Principal.class));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        Iterator it1 = s.iterator();
        if (it1.hasNext()) {
            Principal principal = (Principal)it1.next();
            // Returns the text after the last '/'; for example "realm/user1" gives "user1". A name
            // with no '/' gives lastIndexOf -1 plus 1, which is 0, so the whole name is returned.
            return principal.getName().substring(principal.getName().lastIndexOf("/")+1);
        } else {
            logger.info("No user specified in request.");
            throw new RuntimeException("No user specified in request.");
        }
    }

    /**
     * Treats a text node that is null or only whitespace, and any comment node, as whitespace;
     * every other node type, including CDATA, counts as content.
     */
    static boolean isNotWSNode(Node n) {
        if ((((n.getNodeName().equals("#text")) && ((n.getNodeValue() == null) || (n.getNodeValue().trim().equals("")))) ||
             (n.getNodeType() == Node.COMMENT_NODE))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same as the three-argument form with withUserName false, so the result never contains
     * PROP_USER_NAME.
     */
    public static Hashtable<String,String> getProperties(HttpServletRequest request,boolean isXML)
    {       
        return getProperties(request, isXML, false);
    }

    /**
     * Returns the published service URI prefix and servlet URI patterns based on the request.
     */
    public static Hashtable<String,String>  getProperties(HttpServletRequest request, boolean isXmlServlet, boolean withUserName)
    {
        // Builds the table from JNDI environment entries and uses values from the request for any
        // entry that Util.isUndefined reports as undefined.
        logger.info("Reach getProperties() ...");
        try {
            // Every lookup must be bound. A missing entry throws a NamingException, which the
            // catch below turns into a RuntimeException, even though an entry may hold an
            // undefined value that falls back to the request.
            InitialContext ic = new InitialContext();
            String host       = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/host"    ).toString();
            String port       = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/port"    ).toString();
            String protocol   = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/protocol").toString();
            String servletPathWFS = null;
            String servletPathCSW = null;
            String servletPathWS  = null;
            String contextPath = null;
        

            // SOAP-style and XML servlets have separate sets of servlet path entries; isXmlServlet
            // chooses which set is read and which defaults apply later.
            if (!isXmlServlet)
            {
                servletPathWFS = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/wfs").toString();
                servletPathCSW = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/csw").toString();
                servletPathWS  = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/ws" ).toString();
            }
            else
            {
                servletPathWFS = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/wfs").toString();
                servletPathCSW = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/csw").toString();
                servletPathWS  = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/ws" ).toString();
            }
        
            contextPath   = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/contextPath" ).toString();

            // Host falls back to the server name the request was sent to, and port to the local
            // port the connection arrived on.
            if (Util.isUndefined(host))
                host = request.getServerName();
            if (Util.isUndefined(port))
                port = String.valueOf(request.getLocalPort());
            if (Util.isUndefined(protocol))
            {
                // getProtocol returns a form such as "HTTP/1.1", so cutting at the '/' gives
                // "HTTP" for the scheme.
                protocol = request.getProtocol();
                protocol = protocol.substring(0, protocol.indexOf("/"));
            }

            // Each undefined servlet path gets the fixed default for the chosen servlet kind.
            if (!isXmlServlet)
            {
                if (Util.isUndefined(servletPathWFS))
                    servletPathWFS = "/wfsservlet";
                if (Util.isUndefined(servletPathWS))
                    servletPathWS = "/SpatialWSSoapHttpPort";
                if (Util.isUndefined(servletPathCSW))
                    servletPathCSW = "/cswservlet";
            }
            else
            {
                if (Util.isUndefined(servletPathWFS))
                    servletPathWFS = "/xmlwfsservlet";
                if (Util.isUndefined(servletPathWS))
                    servletPathWS = "/SpatialWSXmlServlet";
                if (Util.isUndefined(servletPathCSW))
                    servletPathCSW = "/xmlcswservlet";
            }
         
            if (Util.isUndefined(contextPath))
                contextPath = request.getContextPath();

            Hashtable<String,String> ht = new Hashtable<String,String>();

            logger.info("servletPathWS = " + contextPath + servletPathWS);

            ht.put(PROP_SERVICE_URI_PREFIX, protocol + "://" + host + ":" + port);
            ht.put(PROP_WFS_URI_PATTERN, contextPath + servletPathWFS);
            ht.put(PROP_CSW_URI_PATTERN, contextPath + servletPathCSW);
            ht.put(PROP_SERVICE_URI_PATTERN, contextPath + servletPathWS);
            
          /* User Name */
            String userName = null;
            // The user name is fetched only for the non-XML servlet and only when asked for.
            // getUser throws when there is no subject, and that exception is wrapped by the catch
            // below.
            if(!isXmlServlet && withUserName) {
                userName = getUser();
            }
            if(userName != null) {
                ht.put(PROP_USER_NAME,userName);
            }

            return ht;
        } catch (Exception e) {
            logger.error("Oracle Spatial WS Server could not set up configuration  parameters: " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the path that the next load() will parse.
     */
    public static String getPath()
    {
        return WS_PROPERTIES;
    }

    /**
     * Does not clear s_properties, so a table that is already loaded keeps its old values until
     * unload() is called.
     */
    public static void setPath(String path)
    {
      WS_PROPERTIES = path;
    }
    
    /**
     * Applies the log level, thread name and time flags globally, then opens each configured
     * output. It runs once until unload() resets isLogInitialized.
     */
    public static void setLogProperties()
    {     
        // Locks on whatever object rootPath currently refers to; the flag check inside keeps the
        // setup from running twice.
        synchronized(rootPath) {    
            if (!isLogInitialized)
            {
                Properties p = new Properties();
                // getProperty loads the configuration if needed, and its defaults make these three
                // values non-null.
                String logLevel  = getProperty("LOG_LEVEL");
                String logThread = getProperty("LOG_THREAD_NAME");
                String logTime   = getProperty("LOG_TIME");
                p.setProperty("log_level",logLevel);
                p.setProperty("log_thread_name",logThread);
                p.setProperty("log_time",logTime);            
                // Global settings are applied before any output stream is attached.
                Logger.readGlobalConfig(p);
                // With no log_output entries only the level settings change, and the existing
                // global stream stays in place.
                ArrayList logFilesNames = getLogFilesNames();
                if (logFilesNames != null)
                {
                    for (int i=0; i<logFilesNames.size(); i++)
                    {
                        String fileName = (String)logFilesNames.get(i);
                        File   file     = new File(fileName);
                
                        // relative file names are resolved under WEB-INF
                        if (!fileName.equals("System.err") && !fileName.equals("System.out") && !file.isAbsolute())
                        {
                            try {
                                // Index 0 replaces the global output and later entries are added
                                // to it. For example, with rootPath "r" and the name "ws.log" the
                                // file is "r/WEB-INF/ws.log"; FileOutputStream(String) truncates
                                // an existing file.
                                if (i==0)
                                {
                                   Logger.setGlobalOutputStream(new PrintStream(new FileOutputStream(rootPath+File.separator+"WEB-INF"+File.separator+fileName)));
                                }    
                                else
                                {
                                    Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(rootPath+File.separator+"WEB-INF"+File.separator+fileName)));
                                }   

                            } catch (FileNotFoundException e) {
                               // A file that cannot be opened is logged and skipped, and the loop
                               // continues; an entry after a failed first one is still added
                               // rather than set.
                               logger.error("Oracle Spatial WS Server could not set up logging: " + rootPath+File.separator+"WEB-INF"+File.separator+fileName);
                               logger.error(e.getMessage());
                            }                     
                        } 
                        else
                        {
                            // Absolute paths are opened as given, without the WEB-INF prefix.
                            if (!fileName.equals("System.err") && !fileName.equals("System.out"))
                            {
                                try {
                                    if (i==0)
                                      Logger.setGlobalOutputStream(new PrintStream(new FileOutputStream(fileName)));
                                    else
                                      Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(fileName)));
                                   } catch (FileNotFoundException e) {
                                      logger.error("Oracle Spatial WS Server could not set up logging: " + fileName);
                                      logger.error(e.getMessage());
                                   }             

                            }              
                            // The console names map to the process streams and follow the same
                            // rule: replace at index 0, add otherwise.
                            if (fileName.equals("System.out"))
                            {
                               if (i==0)
                                Logger.setGlobalOutputStream(System.out);
                               else
                                Logger.addGlobalOutputStream(System.out);
                            }
                            if (fileName.equals("System.err"))
                            {
                               if (i==0)
                                Logger.setGlobalOutputStream(System.err);
                               else
                                Logger.addGlobalOutputStream(System.err);
                            }

                        }
                    }
                }
                // Marked done even when some outputs failed to open, so they are not retried until
                // unload().
                isLogInitialized = true;
            }
        }
    }
    
    /**
     * Writes each bind value at the finest level, numbered from 1 like JDBC parameters. A null or
     * empty list logs nothing.
     */
    public static void logBindParams(Logger logger, ArrayList bindParams) throws SQLException {
        if ((bindParams == null) || (bindParams.size() == 0))
            return;
        for (int index = 0; index < bindParams.size(); index++) {
            CacheItem cacheItem = (CacheItem)bindParams.get(index);
            // Each branch casts the content to a fixed class for its type code, so content whose
            // class does not match that code throws ClassCastException.
            if (cacheItem.getType() == Types.VARCHAR) {
                logger.finest("Parameter : "+(index+1)+" : "+cacheItem.strVal());
            } else if (cacheItem.getType() == Types.FLOAT) {
                logger.finest("Parameter : "+(index+1)+" : "+(((Float)cacheItem.getContent()).toString()));
            } else if (cacheItem.getType() == Types.DOUBLE) {
                logger.finest("Parameter : "+(index+1)+" : "+(((Double)cacheItem.getContent()).toString()));
            } else if (cacheItem.getType() == Types.REAL) {
                logger.finest("Parameter : "+(index+1)+" : "+(((BigDecimal)cacheItem.getContent()).toString()));
            } else if ((cacheItem.getType() == Types.INTEGER) || (cacheItem.getType() == Types.NUMERIC)) {
                // For INTEGER and NUMERIC only Integer, NUMBER and Double content is logged;
                // content of any other class produces no line.
                if (cacheItem.getContent().getClass().getName().equals("java.lang.Integer")) {
                    logger.finest("Parameter : "+(index+1)+" : "+(((Integer)cacheItem.getContent()).intValue()));
                } else if (cacheItem.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
                    logger.finest("Parameter : "+(index+1)+" : "+(((NUMBER)cacheItem.getContent()).stringValue()));
                } else if (cacheItem.getContent().getClass().getName().equals("java.lang.Double")) {
                    logger.finest("Parameter : "+(index+1)+" : "+(((Double)cacheItem.getContent()).toString()));
                }
            } else if (cacheItem.getType() == CacheConstants.SPATIAL_TYPE)
                logger.finest("Parameter : "+(index+1)+" : "+(((JGeometry)cacheItem.getContent()).toStringFull()));
            else if (cacheItem.getType() == CacheConstants.XML_TYPE) {
                logger.finest("Parameter : "+(index+1)+" : "+(((XMLType)cacheItem.getContent()).getStringVal()));
            } else if ((cacheItem.getType() == Types.TIMESTAMP) || (cacheItem.getType() == Types.DATE) ||
                       (cacheItem.getType() == -101) || (cacheItem.getType() == -102)) {
                		// Type codes -101 and -102 are handled the same way as TIMESTAMP and DATE,
                		// with the content cast to Timestamp.
                		logger.finest("Parameter : "+(index+1)+" : "+(((Timestamp)cacheItem.getContent()).toString()));
            } else if (cacheItem.getType() == Types.ROWID) {
                logger.finest("Parameter : "+(index+1)+" : "+(((ROWID)cacheItem.getContent()).stringValue()));
            } else
                logger.finest("Parameter : "+(index+1)+" : "+(cacheItem.getContent().toString()));
        }    	
    }
    
    /**
     * Returns null for null input. The three common wildcard pairings go to dedicated helpers, and
     * all other pairings run the four passes below.
     */
    public static String processLikeStr(String like,String oneCharWildCard, String manyCharWildCard, String escapeChar) {        
        if (like == null) return null;
        // Case 1 is '_' and '%'; case 2 keeps '_' with another multi-character wildcard; case 3
        // keeps '%' with another single-character wildcard.
        if ((oneCharWildCard.equals("_")) && (manyCharWildCard.equals("%"))) {
            return processLikeStrCase1(like,oneCharWildCard, manyCharWildCard, escapeChar);
        } else if ((oneCharWildCard.equals("_")) && (!manyCharWildCard.equals("%"))){
            return processLikeStrCase2(like,oneCharWildCard, manyCharWildCard, escapeChar);
        } else if ((!oneCharWildCard.equals("_")) && (manyCharWildCard.equals("%"))){
            return processLikeStrCase3(like,oneCharWildCard, manyCharWildCard, escapeChar);
        }                

        // With oneCharWildCard "%" and manyCharWildCard "_" all four guards below are false and
        // the pattern comes back unchanged, because it already uses the output form.
        String resultStr = like;
        int escapeLen = escapeChar.length();
        int oneLen = oneCharWildCard.length();
        int manyLen = manyCharWildCard.length();
        
        // Pass 1 escapes literal '%' before any wildcard becomes '%', so the '%' produced later is
        // not escaped by mistake.
        if ((!oneCharWildCard.equals("%")) && (!oneCharWildCard.equals("_"))) {
            //process orig % s first
            int pos = resultStr.indexOf("%",0);   
            
            while (pos > -1) {
                if (pos > 0) {
                    // An occurrence counts as escaped when the escape string sits directly before
                    // it.
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+1);
                        // For example, with escape "!" the string "a%b" becomes "a!%b", and pos
                        // moves past the inserted escape and the '%'.
                        resultStr = sub1+escapeChar+"%"+sub2;
                        pos = pos + escapeLen + 1;
                    } else pos++;
                } else {
                    // At position 0 nothing can precede the character, so it is always escaped.
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = escapeChar + "%" + sub2;
                    pos = pos + escapeLen + 1;
                }
                pos = resultStr.indexOf("%",pos);  
            }    
        }                        
        // Pass 2 does the same for literal '_', before any wildcard becomes '_'.
        if ((!manyCharWildCard.equals("_")) && (!manyCharWildCard.equals("%"))) {
            //process orig _ s 
            int pos = resultStr.indexOf("_",0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+1);
                        resultStr = sub1+escapeChar+"_"+sub2;
                        pos = pos + escapeLen + 1;
                    } else pos++;
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = escapeChar + "_" + sub2;
                    pos = pos + escapeLen + 1;
                }
                pos = resultStr.indexOf("_",pos);  
            }     
        }                
        // Pass 3 turns each unescaped single-character wildcard into '%'. The guard ensures the
        // wildcard is not '%', so the '%' just written is not found again.
        if (!oneCharWildCard.equals("%")) {
            //process original oneCharWildcard s  
            //replace them with %                
            int pos = resultStr.indexOf(oneCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+oneLen);
                        resultStr = sub1+"%"+sub2;
                        pos = pos + 1;
                    } else {
                        // An escaped custom wildcard loses its escape and stays as a literal
                        // character; pos then points just past it.
                        if (!oneCharWildCard.equals("_")) {
                            // At position 1 a one-character escape is the first character, so the
                            // result starts with the literal wildcard.
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = sub1+oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + oneLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "%"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(oneCharWildCard,pos);  
            }     
        }    
        // Pass 4 turns each unescaped multi-character wildcard into '_'. It runs after pass 3, so
        // '%' made there is never rescanned as a wildcard.
        if (!manyCharWildCard.equals("_")) {
            //process original manyCharWildcard s  
            //replace them with _                  
            int pos = resultStr.indexOf(manyCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+manyLen);
                        resultStr = sub1+"_"+sub2;
                        pos = pos + 1;
                    } else {
                        // An escaped '%' wildcard keeps its escape, and pos only skips past it.
                        if (!manyCharWildCard.equals("%")) {
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = sub1+manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + manyLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "_"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(manyCharWildCard,pos);  
            }     
        }                    
        // For example, with '?', '*' and escape "!", "a%?b_*" becomes "a!%?b_*", then "a!%?b!_*",
        // then "a!%%b!_*", and finally "a!%%b!__".
        return resultStr;    					
    }
    
    //oneCharWildCard = _, manyCharWildCard = %
    public static String processLikeStrCase1(String like,String oneCharWildCard, String manyCharWildCard, String escapeStr) {                
        // Handles the pair '_' and '%' by swapping each unescaped '_' and '%', and leaves escaped
        // ones untouched with their escape.
        String resultStr = like;
        int escapeLen = escapeStr.length();
        
        // Positions are collected from the unmodified string before any replacement, so a '%'
        // written for a '_' is not picked up by the second scan.
        ArrayList specialPosList1 = new ArrayList();
        //collect unescaped _ positions first
        
        int pos = resultStr.indexOf("_",0);          
        
        while (pos > -1) {
            if (pos > 0) {
                // Only an occurrence not directly preceded by the escape string is recorded; an
                // occurrence at position 0 is always recorded.
                if (!resultStr.substring(pos-escapeLen,pos).equals(escapeStr)) {
                    specialPosList1.add(""+pos);
                }
                pos = resultStr.indexOf("_",pos+1);  
            } else {
                specialPosList1.add(""+pos);
                pos = resultStr.indexOf("_",pos+1);  
            }
        }     
        ArrayList specialPosList2 = new ArrayList();
        
        pos = resultStr.indexOf("%",0);         
        while (pos > -1) {
            if (pos > 0) {
                if (!resultStr.substring(pos-escapeLen,pos).equals(escapeStr)) {
                    specialPosList2.add(""+pos);
                }
                pos = resultStr.indexOf("%",pos+1);  
            } else {
                specialPosList2.add(""+pos);
                pos = resultStr.indexOf("%",pos+1);  
            }
        }             

        // Each replacement is one character for one character, so the recorded positions stay
        // valid while the string changes.
        for (int i=0; i<specialPosList1.size(); i++) {                
            int specialPos = new Integer((String)specialPosList1.get(i)).intValue();
            String sub1 = resultStr.substring(0,specialPos);
            
            String sub2 = resultStr.substring(specialPos+1);
            resultStr = sub1+"%"+sub2;                
        }
        
        // The '%' positions also come from the original string, so an '_' written in the first
        // loop is not swapped back here.
        for (int i=0; i<specialPosList2.size(); i++) {                
            int specialPos = new Integer((String)specialPosList2.get(i)).intValue();
            String sub1 = resultStr.substring(0,specialPos);
            
            String sub2 = resultStr.substring(specialPos+1);
            resultStr = sub1+"_"+sub2;                
        }            
        
        // For example, with escape "!", "a_b!_c%" has unescaped '_' at 1 and '%' at 6, so it
        // becomes "a%b!_c_".
        return resultStr;    					
    }                


    //oneCharWildCard = _, manyCharWildCard other than %
    public static String processLikeStrCase2(String like,String oneCharWildCard, String manyCharWildCard, String escapeChar) {                
        // Handles single-character wildcard '_' with a different multi-character wildcard. It
        // escapes literal '%', turns '_' into '%', then turns the other wildcard into '_'.
        String resultStr = like;
        int escapeLen = escapeChar.length();
        int oneLen = oneCharWildCard.length();
        int manyLen = manyCharWildCard.length();
        
        // The guard is always true here because oneCharWildCard is '_'. Literal '%' is escaped
        // before any '_' becomes '%'.
        if (!oneCharWildCard.equals("%")) {
            //process orig % s first
            int pos = resultStr.indexOf("%",0);   
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+1);
                        resultStr = sub1+escapeChar+"%"+sub2;
                        pos = pos + escapeLen + 1;
                    } else pos++;
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = escapeChar + "%" + sub2;
                    pos = pos + escapeLen + 1;
                }
                pos = resultStr.indexOf("%",pos);  
            }    
        }                        
        // Each unescaped '_' becomes '%'; the escape check uses the string with the escapes from
        // the first pass already inserted.
        if (!oneCharWildCard.equals("%")) {
            //process original oneCharWildcard s  
            //replace them with %                
            int pos = resultStr.indexOf(oneCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+oneLen);
                        resultStr = sub1+"%"+sub2;
                        pos = pos + 1;
                    } else {
                        // Since the wildcard here is '_', an escaped '_' keeps its escape, and pos
                        // only skips it.
                        if (!oneCharWildCard.equals("_")) {
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = sub1+oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + oneLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "%"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(oneCharWildCard,pos);  
            }     
        }    
        // The multi-character wildcard becomes '_' after the '_' pass, so the new '_' characters
        // are not turned into '%'.
        if (!manyCharWildCard.equals("_")) {
            //process original manyCharWildcard s  
            //replace them with _                  
            int pos = resultStr.indexOf(manyCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+manyLen);
                        resultStr = sub1+"_"+sub2;
                        pos = pos + 1;
                    } else {
                        // An escaped custom multi-character wildcard loses its escape and remains
                        // a literal.
                        if (!manyCharWildCard.equals("%")) {
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = sub1+manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + manyLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "_"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(manyCharWildCard,pos);  
            }     
        }                    
        // For example, with '_', '*' and escape "!", "a%_b*" becomes "a!%_b*", then "a!%%b*", and
        // finally "a!%%b_".
        return resultStr;    					
    }                

    //manyCharWildCard = %, oneCharWildCard other than _
    public static String processLikeStrCase3(String like,String oneCharWildCard, String manyCharWildCard, String escapeChar) {                
        // Handles multi-character wildcard '%' with a different single-character wildcard. It
        // escapes literal '_', turns '%' into '_', then turns the other wildcard into '%'.
        String resultStr = like;
        int escapeLen = escapeChar.length();
        int oneLen = oneCharWildCard.length();
        int manyLen = manyCharWildCard.length();
        
        // The guard is always true because manyCharWildCard is '%'. Literal '_' is escaped before
        // any '%' becomes '_'.
        if (!manyCharWildCard.equals("_")) {
            //process orig _ s 
            int pos = resultStr.indexOf("_",0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+1);
                        resultStr = sub1+escapeChar+"_"+sub2;
                        pos = pos + escapeLen + 1;
                    } else pos++;
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = escapeChar + "_" + sub2;
                    pos = pos + escapeLen + 1;
                }
                pos = resultStr.indexOf("_",pos);  
            }     
        }                    
        
        // Each unescaped '%' becomes '_', and this runs before the single-character pass so that
        // the '%' it creates stays.
        if (!manyCharWildCard.equals("_")) {
            //process original manyCharWildcard s  
            //replace them with _                  
            int pos = resultStr.indexOf(manyCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+manyLen);
                        resultStr = sub1+"_"+sub2;
                        pos = pos + 1;
                    } else {
                        // The wildcard here is always '%', so an escaped '%' keeps its escape.
                        if (!manyCharWildCard.equals("%")) {
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+manyLen);
                                resultStr = sub1+manyCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + manyLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "_"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(manyCharWildCard,pos);  
            }     
        }                    
        // The single-character wildcard becomes '%' last, and an escaped one loses its escape and
        // stays literal.
        if (!oneCharWildCard.equals("%")) {
            //process original oneCharWildcard s  
            //replace them with %                
            int pos = resultStr.indexOf(oneCharWildCard,0);                
            while (pos > -1) {
                if (pos > 0) {
                    if (!resultStr.substring(pos-escapeLen,pos).equals(escapeChar)) {
                        String sub1 = resultStr.substring(0,pos);
                        String sub2 = resultStr.substring(pos+oneLen);
                        resultStr = sub1+"%"+sub2;
                        pos = pos + 1;
                    } else {
                        if (!oneCharWildCard.equals("_")) {
                            if (pos == 1) {
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            } else {
                                String sub1 = resultStr.substring(0,pos-escapeLen);
                                String sub2 = resultStr.substring(pos+oneLen);
                                resultStr = sub1+oneCharWildCard+sub2;
                                pos = (pos-escapeLen) + 1;
                            }                            
                        } else pos = pos + oneLen;
                    }
                } else {
                    String sub2 = resultStr.substring(pos+1);
                    resultStr = "%"+sub2;              
                    pos = pos + 1;
                }
                pos = resultStr.indexOf(oneCharWildCard,pos);  
            }     
        }    
        
        // For example, with '?', '%' and escape "!", "a_b%c?" becomes "a!_b%c?", then "a!_b_c?",
        // and finally "a!_b_c%".
        return resultStr;    					
    }
    
    /**
     * Parses the file into a DOM document, or returns null after logging when reading or parsing
     * fails.
     */
    public static XMLDocument parseConfigFile(String filename)
    {
        XMLDocument doc = null;
        DOMParser   parser      = new DOMParser();
        Reader      reader = null;
        try {
            // FileReader uses the platform default charset and resolves a relative path against
            // the working directory.
            reader = new FileReader(filename);
            parser.setErrorStream(System.err);
            // Parsing is non-validating and drops whitespace-only text, so the text() queries in
            // load() see only the values.
            parser.setValidationMode(0); // non-validating
            parser.setPreserveWhitespace(false);
            parser.showWarnings(true);
            parser.parse(reader);
            doc = parser.getDocument();
        } catch (Exception e) {
            logger.error("error parsing config file: " + e.getMessage());
            // The finally block still closes the reader before this null is returned.
            return null;
        }
        finally
        {
                    try {
                    if (reader != null) {
                        reader.close();
                    }
                    reader = null;
                    } catch (Exception e) {
                    logger.error("Closing reader: " + e.getMessage());
                }
        }        
        return doc;
    }

    /**
     * Points the configuration at rootDir/WEB-INF/conf/WSConfig.xml and then sets up logging,
     * which loads that file. Errors are logged and not rethrown.
     */
    public static void initProperties(String rootDir)
    {
        try
        {
            setRootPath(rootDir);
            // For example, rootDir "r" gives "r/WEB-INF/conf/WSConfig.xml" when the separator is
            // '/'.
            setPath(rootDir+File.separator+"WEB-INF"+File.separator+"conf"+File.separator+"WSConfig.xml");
            // This triggers load() through getProperty. If the table was already filled from an
            // earlier path, that old content is used unless unload() runs first.
            setLogProperties();
        }
        catch(Exception ex)
        {
             // Failures are only logged, so the caller carries on with whatever configuration and
             // logging state exists.
             logger.error("Error initializing properties");
             logger.error(ex);
        }
    }
}
