/*
 * Administers catalogue record types in an Oracle database over JDBC. It grants and revokes
 * access, publishes a record type and drops it again. Publishing generates PL/SQL that inserts the
 * type's metadata into MDSYS.CSW_Record_Types$ and creates its table, sequence, role, geometry
 * metadata, spatial indexes and XML index. Publishing enters either through the chain of
 * publishRecordType overloads, where each shorter form fills defaults and calls the next, or
 * through publishRecordType(conn, XMLType), which first parses an sdows:recordTypeMd document into
 * the same arguments. The type id is generated inside PL/SQL, so each later statement reads it
 * back by typeName and typeNS, and the object names CSW_RT_<id>$, rt_<id>_sq$ and
 * csw_typerole_<id> tie the steps together. Further methods maintain domain info, record view
 * maps, capabilities, plugin maps, versioning and the XMLTable index, and prepare and restore
 * record types around export and import.
 */
package oracle.spatial.csw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.ws.CollectionPathInfo;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Administrative API for MD and FT registration
 */
public class CSWAdmin {    
    /**
     * Gates print and the stack traces in most catch blocks. While it is false, diagnostic output,
     * including the generated SQL text, is not written to standard out.
     */
    private static boolean debug = false;
    /**
     * Index-type codes stored in the third slot of each idxPathTypes triple. processIdxPathTypes
     * turns the text BTREE into "1" and UNIQUE into "0". The index-building loops create a plain
     * index for "1" and a unique index for "0", and create no per-column index for any other value
     * or for null.
     */
    public static final String BTREE = "1";
    public static final String UNIQUE = "0";


    /**
     * Grant a user permission to access a given record type. This can only
     * be performed by a user with the spatial_csw_admin role. 
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param userName the name of the user
     * @throws SQLException
     */
    public static void grantRecordTypeToUser(OracleConnection conn,
                                           String typeNS,
                                           String typeName,
                                           String userName)
                                            throws SQLException{
        
        // The three arguments reach mdsys.sdo_csw_process.grantRecordTypeToUser as bind variables,
        // in the order namespace, type name, user. Any error raised by that procedure surfaces
        // here as the SQLException after the finally block has run.
        OraclePreparedStatement stmt=null;
        
        String dbStr = null;
        try{
           
            // dbStr is declared outside the try so the finally block can pass the same text that
            // was prepared to Util.WLSClearStatement, after the statement is closed, whether
            // execute succeeded or threw.
            dbStr = " begin " +            
                    "mdsys.sdo_csw_process.grantRecordTypeToUser(?, ?, ?);" +
                    " end; ";
            
            stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr);
            stmt.setString(1, typeNS);
            stmt.setString(2, typeName);
            stmt.setString(3, userName);
            stmt.execute();
        }
        finally{
           if(stmt!=null)
            stmt.close(); 
           Util.WLSClearStatement(conn, dbStr, true);
        }
    }
    
    /**
     * This can only be performed by a user with the spatial_csw_admin role. 
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param userName the name of the user
     * @throws SQLException
     */
    public static void revokeRecordTypeFromUser(OracleConnection conn,
                                          String typeNS,
                                          String typeName,
                                          String userName) 
                                          throws SQLException{
        
          // Counterpart of grantRecordTypeToUser. It uses the same binding order and the same
          // close-then-clear cleanup, but calls revokeRecordTypeFromUser.
          OraclePreparedStatement stmt=null;
          String dbStr=null;
          try{
    
            dbStr = " begin " +
                    "mdsys.sdo_csw_process.revokeRecordTypeFromUser(?, ?, ?);" +
                    " end; ";
            
            stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr);
            stmt.setString(1, typeNS);
            stmt.setString(2, typeName);
            stmt.setString(3, userName);
            stmt.execute();
          }
          finally{
            if(stmt!=null)
              stmt.close();
            Util.WLSClearStatement(conn, dbStr, true);
          }
    }
    
    /**
     * Grant a user permission to advertise all FTs. This can only
     * be invoked by a user with the spatial_csw_admin role. 
     * @param conn
     * @param userName the name of the user
     * @throws SQLException
     */
    
    public static void grantMDAccessToUser(OracleConnection conn,
                                          
                                          String userName)
                                            throws SQLException{
        
        // Takes a single bind, the user name, and applies to no particular type. The statement is
        // closed and cleared in finally even when execute fails.
        OraclePreparedStatement stmt=null;
        String dbStr=null;
        try{
            
            dbStr = " begin " +
                    "mdsys.sdo_csw_process.grantMDAccessToUser(?);" +
                    " end; ";
            
            stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr);
            stmt.setString(1, userName);
            stmt.execute();
        }
        finally{
           if(stmt!=null)
            stmt.close();
           Util.WLSClearStatement(conn, dbStr, true);
        }
    }
    
    /**
     * This can only be performed by a user with the spatial_csw_admin role. 
     * @param conn
     * @param userName the name of the user
     * @throws SQLException
     */
    public static void revokeMDAccessFromUser(OracleConnection conn,
                                             String userName) 
                                            throws SQLException{
        
        // Counterpart of grantMDAccessToUser, with the same single bind and cleanup.
        OraclePreparedStatement stmt=null;
        String dbStr=null;
        try{
            
            dbStr = " begin " +
                    "mdsys.sdo_csw_process.revokeMDAccessFromUser(?);" +
                    " end; ";
            
            stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr);
            stmt.setString(1, userName);
            stmt.execute();
        }
        finally{
            if(stmt!=null)
              stmt.close();
            Util.WLSClearStatement(conn, dbStr, true);
        }
    }
    
    /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @throws SQLException
     */
    public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, XMLType briefMap, 
                                        XMLType summaryMap,   
                                        XMLType dcmiMap,                                                     
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias                                                  
                                   )
                                   throws SQLException{
        // Shortest publishing form. It passes no XSD reference id, spatial index generation on, no
        // domain info, no record view maps, no numeric or index paths, XML index off and GML 3
        // off. The next overload then adds no collection paths, and the one after that a single
        // SRS namespace, so all work ends in the longest overload.
        publishRecordType(conn,
                          typeNS,
                          typeName,
                          idPaths,
                          spatialPaths,
                          tsPaths,                  
                          schema,
                          briefMap,
                          summaryMap,   
                          dcmiMap,                                            
                          srsPaths,
                          idExtractorType,
                          sdoMetaInfos,
                          srsNS,
                          srsNSAlias,
                          null,
                          true,
                          false,
                          null,
                          false,
                          null,
                          null,
                          null,
                          null,
                          false,
                          false);

    }
    
    /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @param rtXSDRefId the unique id of the xsd in mdsys.CSW_rtXSDInfo$
     *                   that should be used
     * @param genSpatialIndex if true a spatial index will be created on the
     *                        spatial columns
     *        setDomainInfo     controls whether the domain info gets set for
     *                          the feature type. If set to true, then the 
     *                          parameterName and valueList in domainInfo must
     *                          be provided. The ns is no longer used and should
     *                          be set to null.
     * @param domainInfo      a hashtable that maps a parameterName to an ArrayList
     *                        of it's values    
     * @param setRecordViewMap controls whether the record view map records are
     *                         set.
     * @param recordViewMapList an ArrayList of ArrayLists of size 5. Of the 5
     *                          objects, the first 4 are Strings, and represent
     *                          the record's type namespace, the source XSD of
     *                          the represented record type, the represented
     *                          record type in the source XSD, and the URL of the
     *                          map information usually acquired by a procedure 
     *                          such as getFullToBriefMapDoc. The fifth element
     *                          is also a String and represents the map type. It
     *                          can be "briefMap","summaryMap", or "dcmiMap"
     *                      
     * @throws SQLException
     */
     public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, XMLType briefMap, 
                                        XMLType summaryMap,
                                        XMLType dcmiMap,                                                    
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias,
                                        String rtXSDRefId,
                                        boolean genSpatialIndex,
                                        boolean setDomainInfo,                                       
                                        Hashtable<String,
                                        ArrayList<String>> domainInfo,
                                        boolean setRecordViewMap,
                                        ArrayList<ArrayList<Object>> recordViewMapList
                                   )
                                   throws SQLException{
    
       // Adds no numeric or index paths, no index types, XML index generation off and GML 3 off,
       // then delegates down the chain.
       publishRecordType(conn,
                         typeNS,
                         typeName,
                         idPaths,
                         spatialPaths,
                         tsPaths,                        
                         schema,
                         briefMap,
                         summaryMap,
                         dcmiMap,                                              
                         srsPaths,
                         idExtractorType,
                         sdoMetaInfos,
                         srsNS,
                         srsNSAlias,
                         rtXSDRefId,
                         genSpatialIndex,
                         setDomainInfo,
                         domainInfo,
                         setRecordViewMap,
                         recordViewMapList,
                         null,
                         null,
                         null,
                         false,
                         false);
    
    }

    
   
    /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @param rtXSDRefId the unique id of the xsd in mdsys.CSW_rtXSDInfo$
     *                   that should be used
     * @param genSpatialIndex if true a spatial index will be created on the
     *                        spatial columns
     *        setDomainInfo     controls whether the domain info gets set for
     *                          the feature type. If set to true, then the 
     *                          parameterName and valueList in domainInfo must
     *                          be provided. The ns is no longer used and should
     *                          be set to null.
     * @param domainInfo      a hashtable that maps a parameterName to an ArrayList
     *                        of it's values    
     * @param setRecordViewMap controls whether the record view map records are
     *                         set.
     * @param recordViewMapList an ArrayList of ArrayLists of size 5. Of the 5
     *                          objects, the first 4 are Strings, and represent
     *                          the record's type namespace, the source XSD of
     *                          the represented record type, the represented
     *                          record type in the source XSD, and the URL of the
     *                          map information usually acquired by a procedure 
     *                          such as getFullToBriefMapDoc. The fifth element
     *                          is also a String and represents the map type. It
     *                          can be "briefMap","summaryMap", or "dcmiMap"
     * @param numPaths paths to path elements that should contain numeric values
     * @param idxPaths paths that index or existing search capabilities depend on
     * @param idxPathTypes PathInfo objects containing metadata on index paths
     * @param genXMLIndex indicates whether the XML table index is generated
     * @throws SQLException
     */
    public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, 
                                        XMLType briefMap, 
                                        XMLType summaryMap,
                                        XMLType dcmiMap,                                                    
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias,
                                        String rtXSDRefId,       
                                        boolean genSpatialIndex,                                 
                                        boolean setDomainInfo,                                       
                                        Hashtable<String,
                                        ArrayList<String>> domainInfo,
                                        boolean setRecordViewMap,
                                        ArrayList<ArrayList<Object>> recordViewMapList,
                                        ArrayList<PathInfo> numPaths,
                                        ArrayList<PathInfo> idxPaths,
                                        ArrayList<String[]> idxPathTypes,
                                        boolean genXMLIndex  )
                                   throws SQLException{
    
       // Passes isGML3 as false, so the stored GML 3 flag becomes null.
       publishRecordType(conn,
                         typeNS,
                         typeName,
                         idPaths,
                         spatialPaths,
                         tsPaths,
                         schema,
                         briefMap,
                         summaryMap,
                         dcmiMap,                                   
                         srsPaths,
                         idExtractorType,
                         sdoMetaInfos,
                         srsNS,
                         srsNSAlias,
                         rtXSDRefId,
                         genSpatialIndex,
                         setDomainInfo,
                         domainInfo,
                         setRecordViewMap,
                         recordViewMapList,
                         numPaths,
                         idxPaths,
                         idxPathTypes,
                         genXMLIndex,
                         false);
    
    }
    
     /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @param rtXSDRefId the unique id of the xsd in mdsys.CSW_rtXSDInfo$
     *                   that should be used
     * @param genSpatialIndex if true a spatial index will be created on the
     *                        spatial columns
     *        setDomainInfo     controls whether the domain info gets set for
     *                          the feature type. If set to true, then the 
     *                          parameterName and valueList in domainInfo must
     *                          be provided. The ns is no longer used and should
     *                          be set to null.
     * @param domainInfo      a hashtable that maps a parameterName to an ArrayList
     *                        of it's values    
     * @param setRecordViewMap controls whether the record view map records are
     *                         set.
     * @param recordViewMapList an ArrayList of ArrayLists of size 5. Of the 5
     *                          objects, the first 4 are Strings, and represent
     *                          the record's type namespace, the source XSD of
     *                          the represented record type, the represented
     *                          record type in the source XSD, and the URL of the
     *                          map information usually acquired by a procedure 
     *                          such as getFullToBriefMapDoc. The fifth element
     *                          is also a String and represents the map type. It
     *                          can be "briefMap","summaryMap", or "dcmiMap"
     * @param numPaths paths to path elements that should contain numeric values
     * @param idxPaths paths that index or existing search capabilities depend on
     * @param idxPathTypes PathInfo objects containing metadata on index paths
     * @param isGML3     indicates whether the schema describing this record type
     *                   is gml 3
     * @throws SQLException
     */
    public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, 
                                        XMLType briefMap, 
                                        XMLType summaryMap, 
                                        XMLType dcmiMap,                                                        
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias,
                                        String rtXSDRefId,       
                                        boolean genSpatialIndex,                                 
                                        boolean setDomainInfo,                                       
                                        Hashtable<String,
                                        ArrayList<String>> domainInfo,
                                        boolean setRecordViewMap,
                                        ArrayList<ArrayList<Object>> recordViewMapList,
                                        ArrayList<PathInfo> numPaths,
                                        ArrayList<PathInfo> idxPaths,
                                        ArrayList<String[]> idxPathTypes,
                                        boolean genXMLIndex,
                                        boolean isGML3
                                         )
                                   throws SQLException{
    
       // Passes no collection paths. The longest overload then stores collPathInfo as null and
       // creates no _cl tables.
       publishRecordType(conn,
                         typeNS,
                         typeName,
                         idPaths,
                         spatialPaths,
                         tsPaths,                        
                         schema,
                         briefMap,
                         summaryMap,
                         dcmiMap,                                              
                         srsPaths,
                         idExtractorType,
                         sdoMetaInfos,
                         srsNS,
                         srsNSAlias,
                         rtXSDRefId,
                         genSpatialIndex,
                         setDomainInfo,
                         domainInfo,
                         setRecordViewMap,
                         recordViewMapList,
                         numPaths,
                         idxPaths,
                         idxPathTypes,
                         genXMLIndex,
                         isGML3,
                         null);
    
    }
    
    
    /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @param rtXSDRefId the unique id of the xsd in mdsys.CSW_rtXSDInfo$
     *                   that should be used
     * @param genSpatialIndex if true a spatial index will be created on the
     *                        spatial columns
     *        setDomainInfo     controls whether the domain info gets set for
     *                          the feature type. If set to true, then the 
     *                          parameterName and valueList in domainInfo must
     *                          be provided. The ns is no longer used and should
     *                          be set to null.
     * @param domainInfo      a hashtable that maps a parameterName to an ArrayList
     *                        of it's values    
     * @param setRecordViewMap controls whether the record view map records are
     *                         set.
     * @param recordViewMapList an ArrayList of ArrayLists of size 5. Of the 5
     *                          objects, the first 4 are Strings, and represent
     *                          the record's type namespace, the source XSD of
     *                          the represented record type, the represented
     *                          record type in the source XSD, and the URL of the
     *                          map information usually acquired by a procedure 
     *                          such as getFullToBriefMapDoc. The fifth element
     *                          is also a String and represents the map type. It
     *                          can be "briefMap","summaryMap", or "dcmiMap"
     * @param numPaths paths to path elements that should contain numeric values
     * @param idxPaths paths that index or existing search capabilities depend on
     * @param idxPathTypes PathInfo objects containing metadata on index paths
     * @param isGML3     indicates whether the schema describing this record type
     *                   is gml 3
     * @param collectionPaths CollectionPathInfo object containing meta data on
     *                        collection paths 
     * @throws SQLException
     */
      public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, 
                                        XMLType briefMap, 
                                        XMLType summaryMap, 
                                        XMLType dcmiMap,
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias,
                                        String rtXSDRefId,
                                        boolean genSpatialIndex,                                   
                                        boolean setDomainInfo,                                       
                                        Hashtable<String,
                                        ArrayList<String>> domainInfo,
                                        boolean setRecordViewMap,
                                        ArrayList<ArrayList<Object>> recordViewMapList,
                                        ArrayList<PathInfo> numPaths,
                                        ArrayList<PathInfo> idxPaths,
                                        ArrayList<String[]> idxPathTypes,
                                        boolean genXMLIndex,
                                        boolean isGML3,
                                        CollectionPathInfo collectionPaths
                                        )
                                   throws SQLException{
    
       // Passes hasMultipleSRSNS as false, so spGeomPInfo and spArrGeomPInfo are stored as null
       // and only the record-wide srsNS and srsNSAlias values carry namespace data.
       publishRecordType(conn,
                         typeNS,
                         typeName,
                         idPaths,
                         spatialPaths,
                         tsPaths,                           
                         schema,
                         briefMap,
                         summaryMap,
                         dcmiMap,
                         srsPaths,
                         idExtractorType,
                         sdoMetaInfos,
                         srsNS,
                         srsNSAlias,
                         rtXSDRefId,
                         genSpatialIndex,
                         setDomainInfo,
                         domainInfo,
                         setRecordViewMap,
                         recordViewMapList,
                         numPaths,
                         idxPaths,
                         idxPathTypes,
                         genXMLIndex,
                         isGML3,
                         collectionPaths,
                         false);
    
    }
    
    /**
     * Registers (or publishes) a feature type.
     * This function specifies the feature type's properties and generates the
     * FT tables and related objects in
     * the same schema as the csw_admin_usr. 
     * A user with the spatial_csw_admin role can publish FTs if they also
     * have the create any table, index and type privileges.
     * @param conn
     * @param typeNS the namespace URL of the feature type
     * @param typeName the name of the feature type
     * @param idPaths paths to the ID used to identify instances of this feature
     *                 type
     * @param spatialPaths paths to the spatial attributes (geometric and
     *                      geographic) for this feature type
     * @param tsPaths paths to the timestamp attributes within this feature type
     * @param schema XMLType object containing the XML schema for this feature 
     *                    type
     * @param briefMap the XMLType object returned from getFullToBriefMapDoc
     * @param summaryMap the XMLType object returned from getFullToSummaryMapDoc
     * @param dcmiMap the XMLType object returned from getFullToDCMIMapDoc
     * @param srsPaths paths to the SRS name references for this feature type
     * @param idExtractorType a string which determines how the document ID is
     *                        extracted. Can be "xpath", "xslt", "xquery".
     * @param sdoMetaInfos the SDO Geom metadata for SDO_GEOMETRY fields
     * @param srsNS the SRS name space of the srsNSAlias
     * @param srsNSAlias the alias name for the SRS name space
     * @param rtXSDRefId the unique id of the xsd in mdsys.CSW_rtXSDInfo$
     *                   that should be used
     * @param genSpatialIndex if true a spatial index will be created on the
     *                        spatial columns
     *        setDomainInfo     controls whether the domain info gets set for
     *                          the feature type. If set to true, then the 
     *                          parameterName and valueList in domainInfo must
     *                          be provided. The ns is no longer used and should
     *                          be set to null.
     * @param domainInfo      a hashtable that maps a parameterName to an ArrayList
     *                        of it's values    
     * @param setRecordViewMap controls whether the record view map records are
     *                         set.
     * @param recordViewMapList an ArrayList of ArrayLists of size 5. Of the 5
     *                          objects, the first 4 are Strings, and represent
     *                          the record's type namespace, the source XSD of
     *                          the represented record type, the represented
     *                          record type in the source XSD, and the URL of the
     *                          map information usually acquired by a procedure 
     *                          such as getFullToBriefMapDoc. The fifth element
     *                          is also a String and represents the map type. It
     *                          can be "briefMap","summaryMap", or "dcmiMap"
     * @param numPaths paths to path elements that should contain numeric values
     * @param idxPaths paths that index or existing search capabilities depend on
     * @param idxPathTypes PathInfo objects containing metadata on index paths
     * @param isGML3     indicates whether the schema describing this record type
     *                   is gml 3
     * @param collectionPaths CollectionPathInfo object containing meta data on
     *                        collection paths 
     * @param hasMultipleSRSNS used to indicate whether the geom data uses
     *                         multiple SRID/SRSNSs or only one.
     * @throws SQLException
     */
    public static void publishRecordType(OracleConnection conn, 
                                        String typeNS, 
                                        String typeName, 
                                        ArrayList<String> idPaths, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> tsPaths, 
                                        XMLType schema, 
                                        XMLType briefMap, 
                                        XMLType summaryMap, 
                                        XMLType dcmiMap,
                                        ArrayList<String> srsPaths,
                                        String idExtractorType,
                                        ArrayList<GeomMetaInfo> sdoMetaInfos,
                                        String srsNS,
                                        String srsNSAlias,
                                        String rtXSDRefId,
                                        boolean genSpatialIndex,                                   
                                        boolean setDomainInfo,                                       
                                        Hashtable<String,
                                        ArrayList<String>> domainInfo,
                                        boolean setRecordViewMap,
                                        ArrayList<ArrayList<Object>> recordViewMapList,
                                        ArrayList<PathInfo> numPaths,
                                        ArrayList<PathInfo> idxPaths,
                                        ArrayList<String[]> idxPathTypes,
                                        boolean genXMLIndex,
                                        boolean isGML3,
                                        CollectionPathInfo collectionPaths,
                                        boolean hasMultipleSRSNS
                                        )
                                   throws SQLException{

                                    
        // Publishing runs in stages. First comes an optional XSD row. Then one large anonymous
        // PL/SQL block allocates the id, inserts the metadata row and creates the table, sequence,
        // geometry metadata and indexes. After that come one pair of statements per collection
        // table, the role, the grants and the generated processing logic, and finally domain info
        // and record view maps. Each stage after the big block finds the id again by typeName and
        // typeNS.
        StringBuffer sql = new StringBuffer("");
        
        
        // Holds the bind values for the large block, in exactly the order their ? markers are
        // appended to sql. bindInputParams binds element i at position i+1, so every appended ?
        // must be paired with one list.add. A fragment such as "x(?) := null;" has one marker and
        // must add only its index. Example: "spatialCols(?) := ?;" adds an Integer index and then
        // the path string.
        ArrayList list=new ArrayList();
        
        // An SQLException from any stage reaches the catch at the end. That catch removes whatever
        // was created under this type name and namespace with dropRecordType, then rethrows the
        // original exception.
        try{

          // The XSD row is written only when both an id and a schema are given. The block deletes
          // any row with that id before inserting, so repeating a publish replaces the row. Its
          // exception handler discards any error raised inside the block, so a failure there does
          // not stop the publish.
          if( rtXSDRefId != null && schema != null ){
            OraclePreparedStatement stmt = null;
            try{
                sql.append("begin delete from mdsys.CSW_rtXSDInfo$ where "+
                         "rtXSDRefId = ?; " +
                         "insert into mdsys.CSW_rtXSDInfo$ " +
                         "values(?,?); " +
                         "exception when others then null; end; ");

                 stmt = (OraclePreparedStatement) 
                 conn.prepareStatement(sql.toString());
                 // rtXSDRefId is bound twice: once for the delete and once as the first value of
                 // the insert. The schema XMLType fills the insert's second column through
                 // setObject.
                 stmt.setString(1, rtXSDRefId);
                 stmt.setString(2, rtXSDRefId);
                 stmt.setObject(3, schema);
                 stmt.execute();
            }
            finally{
              if(stmt!=null)
                stmt.close();
               Util.WLSClearStatement(conn, sql.toString(), true);
            }
          }
          
          
          // A fresh buffer starts the main block, so the XSD statement text does not carry over
          // into it.
          sql = new StringBuffer();
          
          sql.append("declare ");
          // Each mdsys.StringList variable starts empty and is grown with EXTEND before an element
          // is assigned. In PL/SQL, assigning beyond the current count of a nested table raises an
          // error, so every assignment below is preceded by an EXTEND.
          sql.append("spatialCols mdsys.StringList:= mdsys.StringList();");
          sql.append("docIds      mdsys.StringList:= mdsys.StringList();");
          sql.append("numPaths mdsys.StringList:= mdsys.StringList();");
          sql.append("idxCols mdsys.StringList:= mdsys.StringList();");
          sql.append("idxColTypes mdsys.StringList:= mdsys.StringList();");          
          sql.append("tsCols      mdsys.StringList:= mdsys.StringList();");
          sql.append("srsCols      mdsys.StringList:= mdsys.StringList();");
          
          // collPathInfo, spGeomPInfo and spArrGeomPInfo are lists of lists. Their *Item
          // companions are reset to a new empty StringList for each entry, filled, and then stored
          // at that entry's index.
          sql.append("collPathInfo mdsys.StringListList:= mdsys.StringListList();");
          sql.append("collPathInfoItem mdsys.StringList;");
   
          sql.append("spGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
          sql.append("spGeomPInfoItem mdsys.StringList;");  
          
          
          sql.append("spArrGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
          sql.append("spArrGeomPInfoItem mdsys.StringList;"); 
          
          // recordTypeId, dmlStr and currUser are PL/SQL variables. The generated index text from
          // generateXMLTableIndex and generateCreateXMLTableIndex refers to recordTypeId and
          // currUser by these exact names.
          sql.append("recordTypeId number ;");
          sql.append("dmlStr varchar2(4000);");
          sql.append("currUser varchar2(30);");
          sql.append(" begin ");
          
          // The id comes from mdsys.rt_sq$ inside the block, so Java never sees it here. Every
          // later statement looks it up again in CSW_Record_Types$ by typeName and typeNS, which
          // relies on that pair matching a single row.
          sql.append(" select mdsys.rt_sq$.nextval into recordTypeId from dual;");
          // currUser is the session user. The type table, sequence and indexes are created in that
          // schema, and the data pointer stored in the metadata row records it.
          sql.append(" select user into currUser from dual;");

        
          // spatialCols gets one entry per occurrence of each spatial path, with indexes counted
          // across all paths. Example: path A with 1 occurrence and path B with 3 give entries 1
          // to 4 holding A, B, B, B. An occurrence count of 0 adds nothing for that path.
          int spatialColIdx=1;
            
          if(spatialPaths != null)
          for(int i=0; i<spatialPaths.size(); i++)
          {

            PathInfo pinfo = (PathInfo)spatialPaths.get(i);
            

            // The single-occurrence branch and the loop append the same text and binds. Either way
            // spatialColIdx keeps counting, so the collection indexes stay dense from 1.
            if(pinfo.getNumOfOccurrences() == 1)
            {
              sql.append( "spatialCols.EXTEND;" );
              sql.append( "spatialCols(?) := ?;" );
            
              list.add(new Integer(spatialColIdx++));
              list.add(pinfo.getPathContent());
        
            }
            else
            {
              for(int j=0; j<pinfo.getNumOfOccurrences(); j++)
              {
                sql.append( "spatialCols.EXTEND;" );
                sql.append( "spatialCols(?) := ?;" );
           
                list.add(new Integer(spatialColIdx++));
                list.add(pinfo.getPathContent());
        
              }
            }
          }
              
            
          // tsCols is a flat list of pairs: each PathInfo's content at one index and its path type
          // at the next. Example: P with DATE and Q with TIMESTAMP give P, DATE, Q, TIMESTAMP at
          // indexes 1 to 4. Each pair adds four bind values.
          int tsColIdx=1;
          if(tsPaths != null)
          {
            for(int i=0; i<tsPaths.size(); i++)
            {

              PathInfo pinfo = (PathInfo)tsPaths.get(i);
            

              {
                sql.append( "tsCols.EXTEND;" );
                sql.append( "tsCols(?) := ?;" );
           
                list.add(new Integer(tsColIdx++));
                list.add(pinfo.getPathContent());
                
                sql.append( "tsCols.EXTEND;" );
                sql.append( "tsCols(?) := ?;" );
           
                list.add(new Integer(tsColIdx++));
                list.add(pinfo.getPathType());
        
              }
              
            }
          }

          
          // docIds stays null when idPaths is null or empty. Otherwise entry i+1 holds idPaths[i],
          // in the order given.
          if(idPaths != null)
          {
            
            if(idPaths == null || idPaths.size() == 0)
            {
              sql.append( " docIds := null; ");
            }
            else
            {
              for(int i=0; i<idPaths.size(); i++)
              {
                sql.append( "docIds.EXTEND;" );
                sql.append( "docIds(?) := ?;" );
            
                list.add(new Integer(i+1));
                list.add(idPaths.get(i));
        
              }
            }
          }
          else
          {
            sql.append( " docIds := null; ");
          }
          
          
          // srsCols follows the same rule: null when there are no SRS paths, otherwise one entry
          // per path starting at index 1.
          if(srsPaths == null || srsPaths.size() == 0)
          {
            sql.append( " srsCols := null; ");
          }
          else
          {
            for(int i=0; i<srsPaths.size(); i++)
            {

              sql.append("srsCols.EXTEND;");
              sql.append("srsCols(?) := ?;");
            
              list.add(new Integer(i+1));
              list.add(srsPaths.get(i));
        
            }
          }
          
          
          // Only each numeric PathInfo's path content is stored; its occurrence count and path
          // info types are not written.
          int numPathIdx=1;
          
          if(numPaths == null || numPaths.size() == 0)
          {
            sql.append( " numPaths := null; ");
          }
          else
          {
            for(int i=0; i<numPaths.size(); i++)
            {
              PathInfo pinfo = (PathInfo)numPaths.get(i);

              sql.append("numPaths.EXTEND;");
              sql.append("numPaths(?) := ?;");
            
              list.add(new Integer(numPathIdx++));
              list.add(pinfo.getPathContent());
        
            }
          }
          
          // idxCols holds each index path's content. The type triple for path i is taken from
          // position i of idxPathTypes, and generateXMLTableIndex relies on that pairing when it
          // names column indexcol<i>.
          int idxColIdx=1;
          
          if(idxPaths == null || idxPaths.size() == 0)
          {
            sql.append( " idxCols := null; ");
            sql.append( " idxColTypes := null; ");           
          }
          else
          {
            
            for(int i=0; i<idxPaths.size(); i++)
            {
              PathInfo pinfo = (PathInfo)idxPaths.get(i);

              sql.append("idxCols.EXTEND;");
              sql.append("idxCols(?) := ?;");
            
              list.add(new Integer(idxColIdx++));
              list.add(pinfo.getPathContent());
        
            }
            
            
            // idxColTypes is a flat list of triples: type name, format and index code. An empty or
            // null format is written as a literal null, which binds only its index. Example:
            // {VARCHAR2, 100, 1} then {DATE, "", 0} yield entries VARCHAR2, 100, 1, DATE, null, 0
            // and eleven binds, not twelve, because slot 5 binds only its index.
            int idxTypeIdx=1;
            for(int i=0; i<idxPathTypes.size(); i++){
              String[] idxPathType = (String[])idxPathTypes.get(i);
              
              sql.append("idxColTypes.EXTEND;");
              sql.append("idxColTypes(?) := ?;");
              
              sql.append("idxColTypes.EXTEND;");
              // This test must match the one a few lines below. The SQL text decides whether a
              // value placeholder exists, and the list must add a value exactly when it does, or
              // every later bind shifts by one.
              if(idxPathType[1] != null && !idxPathType[1].equals("")){
                 sql.append("idxColTypes(?) := ?;");
                 }
              else{
                 sql.append("idxColTypes(?) := null;");
              }
              
              sql.append("idxColTypes.EXTEND;");
              sql.append("idxColTypes(?) := ?;");
              
              list.add(new Integer(idxTypeIdx++));
              list.add(idxPathType[0]);
              
              list.add(new Integer(idxTypeIdx++));
              if(idxPathType[1] != null && !idxPathType[1].equals("")){
                list.add(idxPathType[1]);
                }
              
              list.add(new Integer(idxTypeIdx++));
              list.add(idxPathType[2]);              
            }
            
          
          }

          //Populating collPathInfo variable
          if(collectionPaths != null &&
             collectionPaths.getPathInfos().size() != 0)
          {
            // Each collection path becomes one inner StringList of its collection path contents,
            // stored at collPathInfo(i+1). The inner indexes restart at 1 for every path.
            ArrayList arrCollectionPaths = collectionPaths.getPathInfos();

            for(int i=0; i<arrCollectionPaths.size(); i++)
            {
              sql.append( "collPathInfo.EXTEND;" );
              sql.append( "collPathInfoItem := MDSYS.STRINGLIST();");
            
              PathInfo pinfo = collectionPaths.getPathInfo(i);
              for(int j=0; j <pinfo.getCollectionPathContentSize(); j++){
                sql.append( "collPathInfoItem.EXTEND;");
                sql.append( "collPathInfoItem(?) := ?;" );
                list.add(new Integer(j+1));
                list.add(pinfo.getCollectionPathContent(j));              
              }
              sql.append( "collPathInfo(?):= collPathInfoItem;");
              list.add(new Integer(i+1));
            }
          }
          else{
            // A null CollectionPathInfo, or one with no path infos, stores null for the whole
            // list.
            sql.append( " collPathInfo := null; ");
          }          
          //End of populating collPathInfo variable
          
          
          //Populating spGeomPInfo and spArrGeomPInfo variables which contain
          //the SRS NS and SRS NS Alias of each geometry
          if(hasMultipleSRSNS){
          
            // With several SRS namespaces, each geometry gets its own namespace and alias. With a
            // single namespace, both lists are stored as null and only the record-wide srsNS and
            // srsNSAlias columns carry namespace data.
            if(sdoMetaInfos != null){
              for(int i=0; i<sdoMetaInfos.size(); i++)
              {
                // spGeomPInfo entry i+1 is a two-element list for sdoMetaInfos[i]: the SRS
                // namespace at index 1 and the alias at index 2. Either may be a literal null,
                // which binds only its index.
                sql.append( "spGeomPInfo.EXTEND;" );
                sql.append( "spGeomPInfoItem := MDSYS.STRINGLIST();");
              
                GeomMetaInfo info = (GeomMetaInfo)sdoMetaInfos.get(i);
  
                sql.append( "spGeomPInfoItem.EXTEND;");
                if(info.getSRSNS() != null){
                  sql.append( "spGeomPInfoItem(?) := ?;" );
                  list.add(new Integer(1));
                  list.add(info.getSRSNS());
                }
                else{
                  sql.append( "spGeomPInfoItem(?) := null;" );
                  list.add(new Integer(1));
                }
              
                sql.append( "spGeomPInfoItem.EXTEND;");
                if(info.getSRSNSAlias() != null){
                  sql.append( "spGeomPInfoItem(?) := ?;" );
                  list.add(new Integer(2));
                  list.add(info.getSRSNSAlias());
                }
                else{
                  sql.append( "spGeomPInfoItem(?) := null;" );
                  list.add(new Integer(2));
                }
              
              
                sql.append( "spGeomPInfo(?):= spGeomPInfoItem;");
                list.add(new Integer(i+1));
              }
            }
            
            // spArrGeomPInfo does the same for the geometry metadata of each collection path, in
            // collection order, so entry i+1 belongs to table _cl<i+1>$.
            if(collectionPaths != null){
              for(int i=0; i<collectionPaths.getPathInfos().size(); i++)
              {
                GeomMetaInfo info = collectionPaths.getGeomMetaInfo(i);
              
                sql.append( "spArrGeomPInfo.EXTEND;" );
                sql.append( "spArrGeomPInfoItem := MDSYS.STRINGLIST();");
                
                sql.append( "spArrGeomPInfoItem.EXTEND;");
                if(info.getSRSNS() != null){
                  sql.append( "spArrGeomPInfoItem(?) := ?;" );
                  list.add(new Integer(1));
                  list.add(info.getSRSNS());
                }
                else{
                  sql.append( "spArrGeomPInfoItem(?) := null;" );
                  list.add(new Integer(1));
                }
                
                sql.append( "spArrGeomPInfoItem.EXTEND;");
                if(info.getSRSNSAlias() != null){
                  sql.append( "spArrGeomPInfoItem(?) := ?;" );
                  list.add(new Integer(2));
                  list.add(info.getSRSNSAlias());
                }
                else{
                  sql.append( "spArrGeomPInfoItem(?) := null;" );
                  list.add(new Integer(2));
                }
              
              
                sql.append( "spArrGeomPInfo(?):= spArrGeomPInfoItem;");
                list.add(new Integer(i+1));
              }
            }     
                    
          }
          else{
          
            // Both lists are null here, whatever sdoMetaInfos and collectionPaths contain.
            sql.append( " spGeomPInfo := null; ");
            sql.append( " spArrGeomPInfo := null; ");
            
          }
          
          // The insert names no columns, so the values must follow the table's column order
          // exactly. The data pointer is built in PL/SQL: for user U1 and id 7 it reads
          // U1.CSW_RT_7$. dropRecordType splits this value at the dot, and the versioning methods
          // pass it on as the table name.
          sql.append( " insert into MDSYS.CSW_Record_Types$ "+
                      "values(recordTypeId,?, ?, ?, " +
                      "currUser || '.CSW_RT_'||recordTypeId||'$', "+
                      "docIds, "+
                      "spatialCols, "+ 
                      "tsCols, sysdate, ");            

          // These three values fill the three ? markers of the values clause just appended, in the
          // order typeName, typeNS, schema.
          list.add(typeName);
          list.add(typeNS);
          list.add(schema);
      
          // Each optional value appends either a ? together with its list entry, or a literal null
          // with no list entry. This keeps the marker count and the bind count equal.
          if(briefMap != null){
            sql.append( " ?,");
            list.add(briefMap);
          }
          else{
            sql.append( " null,");
          }
          if(summaryMap != null){
            sql.append( " ?,");
            list.add(summaryMap);
          }
          else{
            sql.append( " null,");
          }
          if(dcmiMap != null){
            sql.append( " ?, ");
            list.add(dcmiMap);
          }
          else{
            sql.append( " null, ");
          }

          sql.append(" srsCols,");
          
          if(srsNS != null){
            sql.append(" ?, ");
            list.add(srsNS);
          }
          else{
            sql.append(" null, ");
          }
          
          if(srsNSAlias != null){
            sql.append(" ?, ");
            list.add(srsNSAlias);
          }
          else{
            sql.append(" null, ");
          }
          
          if(rtXSDRefId != null){
            sql.append(" ?, ");
            list.add(rtXSDRefId);
          }
          else{
            sql.append(" null, ");
          }
          
          // numPaths, idxCols and idxColTypes here are PL/SQL variable names, not binds. When a
          // Java list is non-null but empty, the variable was already set to null above, so the
          // column still receives null.
          if(numPaths != null){
            sql.append("  numPaths,  ");
          }
          else{
            sql.append("   null, ");
          }
          
          if(idxPaths != null){
            sql.append("  idxCols, idxColTypes, ");                     
          }
          else{
            sql.append("   null, null, ");
          }	
                		            
          // The XML-index and GML 3 flags are stored as the text Y or as null, never as booleans.
          // getIsXMLTableIndexCreated later tests the Y in any letter case.
          if(genXMLIndex){
             sql.append("  ?,  ");
             list.add("Y");
          }
          else{
            sql.append("  null, "); 
          }	     
          
          if(idExtractorType != null){
            sql.append("  ?, ");
            list.add(idExtractorType);  
          }
          else{
            sql.append("  null, ");
          }
          
          if(isGML3){
            sql.append("  ?");
            list.add("Y");     
          }
          else{  
            sql.append("  null");
          }  
            
          // The three list-of-list variables close the values clause, after the GML 3 flag.
          sql.append(" , collPathInfo, spGeomPInfo, spArrGeomPInfo");                                         

        
          sql.append(");");
          // The type table has a RecordId primary key, the XML document in DATACOL, one
          // SDO_GEOMETRY column per spatial path and a trailing type column. Example with two
          // spatial paths: "DATACOL XMLTYPE,  SPATIALCOL0 MDSYS.SDO_GEOMETRY , SPATIALCOL1
          // MDSYS.SDO_GEOMETRY, type varchar2(20))". With no spatial paths the text goes straight
          // from "DATACOL XMLTYPE," to "type".
          sql.append( " dmlStr := "+
                      "'create table '||  " +
                      "currUser || '.CSW_RT_'||recordTypeId ||  "+
                      "'$(RecordId varchar2(4000) primary key, " +
                      "DATACOL XMLTYPE, ';");         

  
          
          int countingIndex =0;
          // firstIndex stays 1 until the first spatial column is written. It decides both whether
          // a column needs a leading comma and whether a comma is needed before the type column.
          int firstIndex = 1;
          // Column names use the zero-based position in spatialPaths, so SPATIALCOL<j> lines up
          // with sdoMetaInfos[j] in the metadata step below. Columns are one per PathInfo, whereas
          // the spatialCols list starts at 1 and repeats multi-occurrence paths.
          for(int j=0; spatialPaths != null && j<spatialPaths.size(); j++){
             int k = j;
             if(firstIndex == 0){
               sql.append("dmlStr := dmlStr || ', SPATIALCOL"+k+" "+
               "MDSYS.SDO_GEOMETRY'; ");              
             }
             else{   
               sql.append(" dmlStr:= dmlStr || ' SPATIALCOL"+k+" "+
                           "MDSYS.SDO_GEOMETRY '; ");
               firstIndex = 0;
            }   
          }
          
          sql.append(" dmlStr := dmlStr || '"+(firstIndex == 0 ? "," : "")+" type varchar2(20))';");

          // The create table runs as dynamic DDL inside the block. In Oracle, DDL commits
          // implicitly, so after this point the metadata row is committed. The catch at the end
          // therefore removes the type with dropRecordType rather than relying on a rollback.
          sql.append("execute immediate dmlStr;");
        
          sql.append(" begin ");
          
          // A leftover sequence of the same name is dropped first. Its nested block discards the
          // error when there is none to drop. The new rt_<id>_sq$ starts at 1 with no cache.
          sql.append(" dmlStr := " +
                     "' drop sequence '||currUser ||'.rt_'||recordTypeId ||'_sq$ ';");

          sql.append("execute immediate dmlStr;");
          sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
        
          sql.append(" dmlStr :=" +
                     " ' create  sequence '||currUser ||'.rt_'||recordTypeId ||'_sq$ " +
                     "START WITH 1 NOCACHE';");

          sql.append("execute immediate dmlStr;");
          

          // For each geometry metadata entry j, the block registers the dimension layout of
          // SPATIALCOL<j> of CSW_RT_<id>$ through mdsys.sdo_meta.change_all_sdo_geom_metadata.
          // That call is itself built as a dynamic string, so the owner, table, column and
          // dimension names are wrapped in doubled quotes.
          if(sdoMetaInfos != null)
          for(int j=0; j<sdoMetaInfos.size();j++)
          {
            
            GeomMetaInfo info = (GeomMetaInfo)sdoMetaInfos.get(j);

            // An SRID of 0 is written as null. Any other value, including the -1 that
            // processGeomMetaInfo leaves when srId is absent, is written as a number.
            if(info.getSRID() != 0)
            {
              sql.append(" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||" +
                         "currUser||''', ''CSW_RT_'||recordTypeId ||  "+ 
                         "'$'', ''SPATIALCOL"+j+"'', MDSYS.SDO_DIM_ARRAY(");                 
                         
              // The dimension names, bounds and tolerances are concatenated from Java into the SQL
              // text as literals, with a comma only between elements. Example for two dimensions:
              // " MDSYS.SDO_DIM_ELEMENT(''X'',-180.0,180.0,0.05)  ,
              // MDSYS.SDO_DIM_ELEMENT(''Y'',-90.0,90.0,0.05) ".
              for(int i=0; i< info.getNumOfDimensions(); i++)
              {
                sql.append(" MDSYS.SDO_DIM_ELEMENT(''"+info.getDimName(i)+"''," +
                           info.getLB(i)+","+info.getUB(i)+","+info.getTolerance(i)
                           +") ");
                if(i<info.getNumOfDimensions()-1)
                  sql.append(" , ");
              }
              
              sql.append(" )," + info.getSRID()+"); end;';");
            }
            else
            {
              sql.append(" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom"+
                         "_metadata('''||currUser||''', ''CSW_RT_'||recordTypeId "+
                         "||  "+"'$'', ''SPATIALCOL"+j+"'', MDSYS.SDO_DIM_ARRAY(");

              for(int i=0; i< info.getNumOfDimensions(); i++)
              {
                sql.append(" MDSYS.SDO_DIM_ELEMENT(''"+info.getDimName(i)+"''," +
                           info.getLB(i)+","+info.getUB(i)+","+
                           info.getTolerance(i) +") ");
                if(i<info.getNumOfDimensions()-1)
                  sql.append(" , ");
              }
              sql.append(" ),null); end;';");
            }

          
            sql.append("execute immediate dmlStr;");
            // With genSpatialIndex the column gets a spatial index named
            // csw_rt_<id>$_spatialCol<j>. An existing index of that name is dropped first, and the
            // error for a missing one is ignored. Only columns that have a metadata entry get an
            // index, because this sits inside the sdoMetaInfos loop.
            if(genSpatialIndex){
              
              sql.append(" begin ");
              sql.append(" dmlStr := ' drop index '|| "+
                           "currUser ||'.csw_rt_'||recordTypeId ||"+
                           "'$_spatialCol"+j+" ';");
              sql.append("execute immediate dmlStr;");
              sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");                         
              sql.append(" dmlStr := '  create index  '|| "+
                           "currUser ||'.csw_rt_'||recordTypeId ||"+
                           "'$_spatialCol"+j+" on  '|| "+
                           "currUser ||'.csw_rt_'||recordTypeId||"+
                           "'$(spatialCol"+j+") indextype is mdsys.spatial_index'; ");

              sql.append("execute immediate dmlStr;");
              
            }
          }
          
          // The XML index needs both index paths and the genXMLIndex flag. The block drops
          // csw_rt_<id>$_idx, registers an XMLIndex parameter named after typeName that defines
          // the XMLTable csw_rt_<id>$_RV, creates the index with that parameter, then drops the
          // parameter.
          if(idxPaths != null && genXMLIndex){
            ArrayList idxPathStrs = new ArrayList();
            for(int k=0; k<idxPaths.size(); k++){
              // Only the path strings are passed on. The generators pair each one with
              // idxPathTypes by position, so both lists must have their entries in the same order.
              idxPathStrs.add(((PathInfo)idxPaths.get(k)).getPathContent());
              }
            sql.append(" begin ");
            sql.append(" dmlStr := ' drop index  '|| "+
                         "currUser ||'.csw_rt_'||recordTypeId ||"+
                         "'$_idx ';");
            sql.append("execute immediate dmlStr;");
            sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");                         
            // The generator returns a PL/SQL string expression rather than finished SQL. It is
            // evaluated here into dmlStr, using this block's recordTypeId, and then executed.
            sql.append(" dmlStr := "+generateXMLTableIndex(typeNS, typeName, 
                                           idxPathStrs, idxPathTypes)+";");
            sql.append("execute immediate dmlStr;");
          
            sql.append(" dmlStr := "+generateCreateXMLTableIndex(typeNS, typeName, 
                    idxPathStrs, idxPathTypes)+";");
            sql.append("execute immediate dmlStr;");
            
            // The XMLIndex parameter named after typeName is dropped after the index exists. Each
            // later rebuild registers it again under the same name.
            sql.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''"+
                        typeName+"''); end; '; ");
            sql.append("execute immediate dmlStr;");                            
      
            // Each triple with code 1 gets a plain index, and each with code 0 a unique index, on
            // indexCol<h> of the _RV table, named csw_rt_<id>$_idx_n<h>. A null or any other code
            // adds none. Example: codes 1, null, 0 give indexes _idx_n0 and _idx_n2.
            for(int h=0; h<idxPathTypes.size(); h++){
              String[] idxPathType = (String[])idxPathTypes.get(h);
              if(idxPathType[2] != null){
                if(idxPathType[2].equals("1")){
                   sql.append(" begin ");
                   sql.append(" dmlStr := ' drop index  '|| "+
                              "currUser ||'.csw_rt_'||recordTypeId ||'$_idx_n"+h+" ';");
                   sql.append("execute immediate dmlStr;");
                   sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                   sql.append(" dmlStr := '  create index  '|| "+
                              "currUser ||'.csw_rt_'||recordTypeId ||"+
                              "'$_idx_n"+h+" on  '|| "+
                              "currUser ||'.csw_rt_'||recordTypeId||"+
                              "'$_RV(indexCol"+h+") '; ");
                    sql.append("execute immediate dmlStr;");
                   }
                else if(idxPathType[2].equals("0")){
                  sql.append(" begin ");
                  sql.append(" dmlStr := ' drop index  '|| "+
                             "currUser ||'.csw_rt_'||recordTypeId ||'$_idx_n"+h+" ';");
                  sql.append("execute immediate dmlStr;");
                  sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  sql.append(" dmlStr := '  create unique index  '|| "+
                             "currUser ||'.csw_rt_'||recordTypeId ||"+
                             "'$_idx_n"+h+" on  '|| "+
                             "currUser ||'.csw_rt_'||recordTypeId||"+
                             "'$_RV(indexCol"+h+") '; ");
                  sql.append("execute immediate dmlStr;");
                  }
                }
              }
            }
            
            
            

          // The role csw_typerole_<id> does not exist yet, so inside this block only
          // spatial_csw_admin receives rights on the table. The role and its grants follow in
          // separate statements.
          sql.append(" dmlStr :=  "+
                      "'grant all on  '|| "+
                      "currUser ||'.CSW_RT_'||recordTypeId ||"+
                      "'$ to spatial_csw_admin '; ");
          sql.append("execute immediate dmlStr;");
          sql.append("end;");
          
          OraclePreparedStatement pstmt = null;
          try{
            // The whole block is prepared once and all binds from list are applied in one pass.
            // Any mismatch between markers and list entries shows up here as a binding or
            // execution error.
            pstmt  = (OraclePreparedStatement)conn.prepareStatement(sql.toString());
            bindInputParams(pstmt, list);

            // In debug mode the full generated block is printed before it runs, which shows the
            // placeholder layout that list has to match.
            print(" dbStr : "+sql.toString());
            pstmt.executeUpdate(); 
            
          }
          finally{
            if(pstmt!=null)
              pstmt.close();
            Util.WLSClearStatement(conn, sql.toString(), true);
          }
          
          // dropStr holds the text of each statement from here on. It is rebuilt before each
          // prepare, so each finally clears the text that was actually prepared.
          StringBuffer dropStr = new StringBuffer("");
          
          // Collection path i gets its own child table csw_rt_<id>_cl<i+1>$. Its PKCOL references
          // the parent RecordId with on delete cascade, so deleting a record also removes its
          // collection geometries. The numbering from 1 matches dropRecordType's loop and the
          // grant loop further down.
          if(collectionPaths != null){
            ArrayList arrCollectionPaths = collectionPaths.getPathInfos();

            for(int i=0; i<arrCollectionPaths.size(); i++){
              
              dropStr = new StringBuffer("");
              OraclePreparedStatement dstmt = null;              
              try{
                // The main block's PL/SQL variables are out of scope here, so each of these
                // statements selects rtId again by typeName and typeNS.
                int j = i+1;
                
                dropStr.append("declare rtId number;  currUser varchar2(30); dmlStr varchar2(4000); " +
                               "begin  select user into currUser from dual; "+
                               "select recordTypeId into rtId "+
                               "from mdsys.CSW_Record_Types$ where typeName = ? and typeNameNS = ?; "+
                               "dmlStr := ' create table '||currUser||'.csw_rt_'|| "+
                               "rtId||'_cl"+j+"$( PKCOL varchar2(4000) references "+
                               "'||currUser||'.csw_rt_'|| rtId ||'$(recordId) "+
                               "on delete cascade , collection_path "+
                               "varchar2(4000), collection_item SDO_GEOMETRY)' ; "+
                               "execute immediate dmlStr; end;");
               
                dstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
                
                dstmt.setString(1, typeName);
                dstmt.setString(2, typeNS);
                            
                dstmt.execute(); 
                // The create-table statement is closed and cleared at once, because dstmt is
                // reused for the metadata and index statement. The finally below only handles that
                // second statement.
                dstmt.close();
                
                Util.WLSClearStatement(conn, dropStr.toString(), true);
                
                
                dropStr = new StringBuffer("");
                GeomMetaInfo geomPInfo = collectionPaths.getGeomMetaInfo(i);
                // The same SRID rule as the main table applies: 0 stores a null SRID, and any
                // other value is written as a number.
                if(geomPInfo.getSRID() != 0)
                {
                  dropStr.append("declare rtId number;  currUser varchar2(30); dmlStr varchar2(4000); " +
                                 "begin  select user into currUser from dual; "+
                                 "select recordTypeId into rtId from mdsys.CSW_Record_Types$ "+
                                 "where typeName = ? and typeNameNS = ?; "+
                                 " dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom"+
                                 "_metadata('''||currUser||''', ''CSW_RT_'||rtId|| "+
                                 " '_cl"+j+"$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
                  for(int k=0; k< geomPInfo.getNumOfDimensions(); k++)
                  {
                    dropStr.append(" MDSYS.SDO_DIM_ELEMENT(''"+
                                   geomPInfo.getDimName(k)+"''," +
                                 geomPInfo.getLB(k)+","+geomPInfo.getUB(k)+","+
                                 geomPInfo.getTolerance(k)+") ");
                    if(k<geomPInfo.getNumOfDimensions()-1)
                         dropStr.append(" , ");
                  }
                  dropStr.append("  )," + geomPInfo.getSRID()+"); end;'; ");
                }
                else
                {
                  dropStr.append("declare rtId number; dmlStr varchar2(4000); currUser varchar2(30); "+
                                 "begin  select user into currUser from dual; "+
                                 "select recordTypeId into rtId from mdsys.CSW_Record_Types$ "+
                                 "where typeName = ? and typeNameNS = ?; dmlStr := "+
                                 "'begin mdsys.sdo_meta.change_all_sdo_geom_metadata("+
                                 "'''||currUser||''', ''CSW_RT_'||rtId||  "+
                                 "'_cl"+j+"$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
                
                
                  for(int k=0; k< geomPInfo.getNumOfDimensions(); k++)
                  {
                    dropStr.append(" MDSYS.SDO_DIM_ELEMENT(''"+
                                   geomPInfo.getDimName(k)+"''," +
                                 geomPInfo.getLB(k)+","+geomPInfo.getUB(k)+","+
                                 geomPInfo.getTolerance(k)+") ");
                    if(k<geomPInfo.getNumOfDimensions()-1)
                         dropStr.append(" , ");
                  }
                  
                  dropStr.append(" ),null); end;'; ");
                }
               
                dropStr.append("execute immediate dmlStr;");
                // The collection spatial index also passes sdo_indx_dims from the geometry info.
                // processGeomMetaInfo sets that value to 2 unless sdoIndexDimension is given.
                if(genSpatialIndex){
                
                  dropStr.append(" begin ");
                  dropStr.append(" dmlStr := ' drop index '||"+
                                 "currUser||'.csw_rt_'||rtId||'_cl"+j+"$_spatialCol ';");
                  dropStr.append("execute immediate dmlStr;");
                  dropStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");                         
                  dropStr.append(" dmlStr := '  create index '||"+
                                   "currUser||'.csw_rt_'||rtId||'_cl"+j+
                                   "$_spatialCol on '||"+
                                   "currUser ||'.csw_rt_'||rtId||'_cl"+
                                   j+"$(collection_item) indextype "+
                                   "is mdsys.spatial_index  "+
                                   "parameters (''sdo_indx_dims="+
                                   geomPInfo.getSpatialIndexDimension()+"'')'; ");
                   dropStr.append("execute immediate dmlStr;");
                  }
                  dropStr.append("end;");
            
                dstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());            
                dstmt.setString(1, typeName);
                dstmt.setString(2, typeNS);
                print("coll command: "+dropStr.toString());
                
                dstmt.execute();
              }
              finally{               
                if(dstmt != null)dstmt.close();
                Util.WLSClearStatement(conn, dropStr.toString(), true);    
              }
                // Each collection table is committed before the next one starts.
                conn.commit();
              }
            
          }
          // Filled from the out parameter of the role statement. It is used afterwards as the key
          // for the domain info rows.
          int recordTypeId = -1;
          
          //get rt id for this record type
          OracleCallableStatement codeStmt = null;         
          try{
            dropStr = new StringBuffer("");
            // Creating the role csw_typerole_<id> also returns the id through the third
            // placeholder. In this method, that is how Java learns the generated id.
            dropStr.append("declare rtId number; dmlStr varchar2(4000); begin "+
                           "select recordTypeId into rtId from mdsys.CSW_Record_Types$ "+
                           "where TYPENAME = ? and TYPENAMENS = ?; dmlStr := ' create role "+
                           "csw_typerole_'|| rtId; execute immediate dmlStr; ? := rtId; end;");
       
            codeStmt = (OracleCallableStatement) 
            conn.prepareCall(dropStr.toString());
            
            // The out parameter is registered at position 3 because the two inputs, typeName and
            // typeNS, occupy positions 1 and 2 in the text.
            codeStmt.registerOutParameter(3, Types.NUMERIC);
            codeStmt.setString(1, typeName);
            codeStmt.setString(2, typeNS);
            
            codeStmt.execute();
            recordTypeId = codeStmt.getInt(3);
                       
         }
         finally{
          if(codeStmt != null)codeStmt.close();
          // This callable statement is cleared with false, like the other prepareCall statements
          // in this class, while prepared statements pass true.
          Util.WLSClearStatement(conn, dropStr.toString(), false);    
         }
          
         conn.commit();
          
         try{
            dropStr = new StringBuffer("");
            // Grants the type table and its sequence to the new role and to spatial_csw_admin_usr,
            // again looking up the id by name and namespace.
            dropStr.append(" declare rtId number; dmlStr varchar2(4000); currUser varchar2(30); "+
                  "begin select user into currUser from dual; "+
                  "select recordTypeId into rtId from mdsys.CSW_Record_Types$ where "+
                  "TYPENAME = ? and TYPENAMENS = ?; dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                  "'$ to csw_typerole_'|| rtId; execute immediate dmlStr; "+
                  "dmlStr := ' grant all on '||currUser||'.rt_'||rtId||"+
                  "'_sq$ to csw_typerole_'|| rtId; execute immediate dmlStr;  "+
                  "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                  "'$ to spatial_csw_admin_usr'; execute immediate dmlStr; "+
                  "dmlStr := ' grant all on '||currUser||'.rt_'||rtId||"+
                  "'_sq$ to spatial_csw_admin_usr'; execute immediate dmlStr; "+
                  "end;");
       
            pstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
           
            pstmt.setString(1, typeName);
            pstmt.setString(2, typeNS);
           
            pstmt.execute();
       
         }
         finally{
          if(pstmt != null)pstmt.close();
           Util.WLSClearStatement(conn, dropStr.toString(), true);    
         }
          
          // Collection tables _cl1$ to _cl<n>$ are granted to the same two grantees, one statement
          // each.
          if(collectionPaths != null){
            ArrayList arrCollectionPaths = collectionPaths.getPathInfos();

            for(int i=0; i<arrCollectionPaths.size(); i++){
              
              OraclePreparedStatement dstmt = null;              
              try{
                dropStr = new StringBuffer("");
            
                int j = i+1;
     
                dropStr.append(" declare rtId number; dmlStr varchar2(4000); currUser varchar2(30); "+
                               "begin select user into currUser from dual; "+
                               "select recordTypeId into rtId from mdsys.CSW_Record_Types$ "+
                               "where typeName = ? and typeNameNS = ?; dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                               "'_cl"+j+"$ to csw_typerole_'|| rtId; execute immediate dmlStr; dmlStr := ' grant all on "+
                               "'||currUser||'.CSW_RT_'||rtId||"+
                               "'_cl"+j+"$ to spatial_csw_admin_usr'; execute immediate dmlStr; end;");      
       
                dstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
            
                dstmt.setString(1, typeName);
                dstmt.setString(2, typeNS);
           
                dstmt.execute();
              }
              finally{
                if(dstmt != null)dstmt.close();
                Util.WLSClearStatement(conn, dropStr.toString(), true);    
              }
            }
          
          }
          
          // The _RV grants are made only when genXMLIndex is set, matching the XML index step in
          // the main block.
          if(genXMLIndex){
           
            try{
              dropStr = new StringBuffer();
              dropStr.append(" declare rtId number; dmlStr varchar2(4000); "+
                             "currUser varchar2(30); begin  select user into currUser from dual; "+
                             "select recordTypeId into rtId from mdsys.CSW_Record_Types$ where "+
                             "TYPENAME = ? and TYPENAMENS = ?; dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                             "'$_RV to csw_typerole_'|| rtId; execute immediate dmlStr;  "+
                             "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                             "'$_RV to spatial_csw_admin_usr'; execute immediate dmlStr; end;");
       
              pstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
           
              pstmt.setString(1, typeName);
              pstmt.setString(2, typeNS);
            
              pstmt.execute();
            }
            finally{
              if(pstmt != null)pstmt.close();
              Util.WLSClearStatement(conn, dropStr.toString(), true);    
            }
          }
          
          dropStr = new StringBuffer("");
          // The processing logic is generated last, after the table, role and grants exist. Its
          // binds are namespace first, then name, the reverse of the lookups above.
          dropStr.append("begin mdsys.sdo_csw_process.genRecordTypeProcessingLogic(? , ?) ; end;");
          
          try{
            print(" dbStr : "+dropStr.toString());
            pstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
            pstmt.setString(1, typeNS);
            pstmt.setString(2, typeName);
            
            pstmt.executeUpdate(); 
          
          }
          finally{
            if(pstmt!=null)
            pstmt.close();
            
            Util.WLSClearStatement(conn, dropStr.toString(), true);
          }
          
          // Each key of domainInfo becomes one CSW_DomainInfo$ row for the new id. The rows follow
          // the Hashtable's enumeration order, which is not the order the entries were added.
          if(setDomainInfo && domainInfo != null){
            Enumeration keys = domainInfo.keys();
            while(keys.hasMoreElements()){
              String parameterName = (String)keys.nextElement();
              setDomainInfo(conn, recordTypeId, null, parameterName,
                            domainInfo.get(parameterName));                  
              }   
            }
          
          // Each entry must be a five-element list: namespace, source name, target type name, map
          // XMLType and map type. The elements are read by position, and processRecordViewMap
          // builds the list in the order the child elements appear in the input.
          if(setRecordViewMap && recordViewMapList != null){
            for(int k=0; k<recordViewMapList.size(); k++){
              ArrayList viewMap = (ArrayList)recordViewMapList.get(k);
              setRecordViewMap(conn, (String)viewMap.get(0), (String)viewMap.get(1), 
                               (String)viewMap.get(2), (XMLType)viewMap.get(3),
                               (String)viewMap.get(4));
              }
            }                       
                  
        }catch(SQLException e){  
          // Failure path: print the trace in debug mode, remove what was created for this type
          // name and namespace, and rethrow the original exception.
          if(debug)e.printStackTrace(System.out);        
          dropRecordType(conn, typeNS, typeName);
          throw e;
        }  
           
    }
    
    /**
     * Binds list element i to position i+1 according to its exact class: String with setString,
     * Integer with setInt and XMLType with setObject. Elements of any other class are skipped and
     * leave their position unbound. A null or empty list binds nothing.
     */
    private static void bindInputParams(OraclePreparedStatement  pstmt, ArrayList list) 
    throws SQLException 
    {
      
      if(list == null || list.size() == 0)
        return;
      
      for(int i=0; i<list.size(); i++){
        if(list.get(i).getClass().getName().equals("java.lang.String"))
          pstmt.setString(i+1, (String)list.get(i));
        else if(list.get(i).getClass().getName().equals("java.lang.Integer"))
          pstmt.setInt(i+1,((Integer)list.get(i)).intValue() );
        else if(list.get(i).getClass().getName().equals("oracle.xdb.XMLType"))
          pstmt.setObject(i+1,(XMLType)list.get(i));
        
      }
      
    }
    
     
   
    /**
     * Removes a registered feature type (or record type).
     * This function deletes the feature type metadata and the
     * related tables and resources.
     * A user with the spatial_csw_admin role can drop FTs if they also
     * have the drop any table, index and type privileges.
     * @param conn
     * @param typeNS the NS of the feature type
     * @param typeName the name of the feature type
     * @throws SQLException
     */
    public static void dropRecordType(OracleConnection conn,
                                     String typeNS,
                                     String typeName) 
                                     throws SQLException{

      // Removes a record type in one PL/SQL block. The row is found by TypeName and TypeNameNS,
      // and its dataPointer is split at the dot into an upper-cased owner and table name;
      // U1.CSW_RT_7$ gives U1 and CSW_RT_7$. If no row matches, the select raises and nothing is
      // removed.
      StringBuffer dropStr = new StringBuffer();
      dropStr.append(" declare l_table_name varchar2(30); ");
      dropStr.append( " l_user_name varchar2(30); ");
      dropStr.append( " l_dataPointer varchar2(60); ");
      dropStr.append( "l_spatialArrList mdsys.StringListList; ");
      dropStr.append(" dmlStr varchar2(4000); ");
      dropStr.append(" l_recordTypeId number; ");
      dropStr.append(" begin ");
      
      dropStr.append( " select dataPointer, recordTypeId, spatialArrList  into "+
                      "l_dataPointer, l_recordTypeId , l_spatialArrList "+
                      "from mdsys.csw_record_types$ "+
                      "where TypeName = ? and TypeNameNS = ?; ");

      dropStr.append( " l_user_name := upper(substr(l_dataPointer, 1, instr(l_dataPointer, '.')-1));");
      dropStr.append( " l_table_name := upper(substr(l_dataPointer, instr(l_dataPointer, '.')+1)); ");
      
      // The metadata row and the geometry metadata for the main and collection tables are deleted
      // first. Each object drop that follows sits in its own nested block that discards errors, so
      // an already missing object does not stop the rest.
      dropStr.append( " delete from mdsys.csw_record_Types$ where recordTypeId = l_recordTypeId; ");
      dropStr.append( " delete from mdsys.sdo_geom_metadata_table where sdo_owner = l_user_name and "+
                      "sdo_table_name = l_table_name; ");
      dropStr.append( " delete from mdsys.sdo_geom_metadata_table where sdo_owner = l_user_name and "+
                      "sdo_table_name like 'CSW_RT_'||l_recordTypeId||'_CL%$'; ");
     
      dropStr.append(" begin ");
      // Collection tables are dropped as _cl<i>$ for each index of spatialArrList, so the first
      // one is _cl1$, matching the numbering used when publishing.
      dropStr.append(" if(l_spatialArrList is not null) then "+
                      " for i in l_spatialArrList.first..l_spatialArrList.last loop "+
                      " dmlStr := 'drop table '||l_user_name||'.csw_rt_'||l_recordTypeId||'_cl'||i||'$'; "+
                      " execute immediate dmlStr; "+
                      " end loop; "+
                      " end if; "+
                      " exception when others then null; "+
                      " end; ");
      
      
      dropStr.append(" begin ");
      dropStr.append(" dmlStr := 'drop table '||l_user_name||'.csw_rt_'||l_recordTypeId||'$'; "+
                      " execute immediate dmlStr; "+
                      " exception when others then null; "+
                      " end; ");

      dropStr.append(" begin ");
      dropStr.append(" dmlStr := 'drop sequence '||l_user_name||'.rt_'||l_recordTypeId||'_sq$'; "+
                      " execute immediate dmlStr; "+
                      " exception when others then null; "+
                      " end; ");
      
      dropStr.append( " begin ");
      // Drops csw_typerole_<id>, the role publishRecordType creates and grants the table, sequence
      // and collection tables to.
      dropStr.append( " dmlStr := 'drop role csw_typerole_'||l_recordTypeId; ");
      dropStr.append( " execute immediate dmlStr; ");
      dropStr.append( " exception when others then null; ");
      dropStr.append( " end; ");
      
      dropStr.append( " begin ");
      // Drops the package csw_rt_<id>_proc in the owner's schema, ignoring errors as the other
      // drops do.
      dropStr.append( " dmlStr := 'drop package  '||l_user_name||'.csw_rt_'||l_recordTypeId||'_proc'; ");
      dropStr.append( " execute immediate dmlStr; ");
      dropStr.append( " exception when others then null; ");
      dropStr.append( " end; ");
      
      dropStr.append( " end; ");
      
        OraclePreparedStatement pstmt = null;
        try{
          pstmt  = (OraclePreparedStatement)conn.prepareStatement(dropStr.toString());
         
          pstmt.setString(1, typeName);
          pstmt.setString(2, typeNS);
          
          pstmt.executeUpdate(); 
         }
         finally{
          if(pstmt != null)pstmt.close();
          Util.WLSClearStatement(conn, dropStr.toString(), true);    
         }
    }
  
    
    private static URL createURL(String sURL)
    {

      URL url = null;
      try
      {
        url = new URL(sURL);

      }
      catch ( MalformedURLException mue )
      {
          //maybe it's a file?
          File file = new File(sURL);
          try
          {
            String path = file.getAbsolutePath();
            String fSep = System.getProperty("file.separator");
            if ( fSep.length() == 1 )
            {

              char sep = fSep.charAt(0);
              if ( sep != '/' )
                path = path.replace(sep, '/');
              if ( path.charAt(0) != '/' )
                path = '/' + path;
            }
            String f = "file://" + path;
            url = new URL(f);
          }
          catch ( MalformedURLException e )
          {
            print( "Cannot create url for: " + sURL );
            System.exit( 0 );
          }
        }

        return url;
    }

    /**
     * Writes to standard out only when debug is true, so all print calls in this class are silent
     * by default.
     */
    private static void print( String str )
    {
      if ( debug )
        System.out.println( str );
    }


    /**
     * Stores one parameter's allowed values for a record type as an MDSYS.STRINGLIST in
     * CSW_DomainInfo$. The typeNS argument is not used; the second column is always bound as null.
     * An empty values list stores an empty array. Nothing is deleted first; deleteDomainInfo
     * removes rows by id and parameter name.
     */
    public static void setDomainInfo(java.sql.Connection conn, int recordTypeId,
                               String typeNS, String parameterName,
                               ArrayList<String> values) throws SQLException{
      
      
      
      // Each value is wrapped as a CHAR in the default character set. The Datum array then becomes
      // an ARRAY of the MDSYS.STRINGLIST type, whose descriptor is looked up on this connection.
      Datum[] valArr = new Datum[values.size()];
      
      for(int i=0; i<values.size(); i++)
        valArr[i] = new CHAR((String)values.get(i), CHAR.DEFAULT_CHARSET);
               
      ARRAY valList = new ARRAY(
        ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn), conn, valArr);
        
       
      String ins = "insert into mdsys.CSW_DomainInfo$ " +
                   "values (?,?,?,?)";

       OraclePreparedStatement stmt = null;
       
       try{
          stmt = (OraclePreparedStatement)conn.prepareStatement(ins); 
          stmt.setInt(1, recordTypeId);
          stmt.setString(2, null);
          stmt.setString(3, parameterName);
          stmt.setObject(4, valList);
          stmt.executeUpdate();
      
        }
       finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, ins, true);
       }
      
    }
    
    /**
     * Deletes every CSW_DomainInfo$ row with this id and parameter name. When nothing matches it
     * deletes nothing and raises no error.
     */
    public static void deleteDomainInfo(java.sql.Connection conn, int recordTypeId,
                               String parameterName) throws SQLException{
                               
      String upd = " delete from mdsys.CSW_DomainInfo$ where recordTypeId = ? and parameterName = ?";

      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(upd);
        stmt.setInt(1, recordTypeId);
        stmt.setString(2, parameterName);
        stmt.executeUpdate();
      }
      finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, upd, true);
      }
      
    }
    
        
    /**
     * Replaces the view map for a namespace, source name and target type triple, running the
     * delete and the insert in one block. The triple is bound twice, at 1 to 3 for the delete and
     * 4 to 6 for the insert. mapType is not part of the delete key, so a map of another type for
     * the same triple replaces the earlier one.
     */
    public static void setRecordViewMap(java.sql.Connection conn, 
                                        String recordTypeNS,
                                        String viewSrcName, 
                                        String targetTypeName, 
                                        XMLType mapInfo,
                                        String mapType)
                                        throws SQLException{
                                                                

      String updStr = " begin delete from mdsys.CSW_RecordViewMap$ where RECORDTYPENS = ? and VIEWSRCNAME = ? and TARGETTYPENAME = ?; " +
                      "insert into mdsys.CSW_RecordViewMap$ " +
                      "values (?,?,?,?,?) ; end; ";

      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(updStr);
        stmt.setString(1, recordTypeNS);
        stmt.setString(2, viewSrcName);
        stmt.setString(3, targetTypeName);
        stmt.setString(4, recordTypeNS);
        stmt.setString(5, viewSrcName);
        stmt.setString(6, targetTypeName);
        stmt.setObject(7, mapInfo);
        stmt.setString(8, mapType);
        stmt.executeUpdate();
      }
      finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, updStr, true);
      }
                                  
    }
    
    
    /**
     * Unlike setRecordViewMap, this delete also matches mapType, so a row whose map type differs
     * is left in place.
     */
    public static void deleteRecordViewMap(java.sql.Connection conn,  
                                           String recordTypeNS, 
                                           String viewSrcMap,
                                           String targetTypeName,
                                           String mapType)
                                           throws SQLException{
                                                             
      String deletionStr = " delete from mdsys.CSW_RecordViewMap$ where recordTypeNs = ? and "+
                           "viewSrcName = ? and targetTypeName = ? and mapType = ?";

      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(deletionStr);
        stmt.setString(1, recordTypeNS);
        stmt.setString(2, viewSrcMap);
        stmt.setString(3, targetTypeName);
        stmt.setString(4, mapType);
        stmt.executeUpdate();
      }
       
       finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, deletionStr, true);
       }
             
    }
    
    /**
     * Keeps a single capabilities document: every existing row is deleted, then one row is
     * inserted with id 1 and the current date and time. The id argument is not bound.
     */
    public static void setCapabilitiesInfo(java.sql.Connection conn, 
                                        int id,
                                        XMLType capInfo)
                                        throws SQLException{
                                                 
      String updStr = "begin  delete from mdsys.CSW_CapabilitiesInfo$ ; "+
                      "insert into mdsys.CSW_CapabilitiesInfo$ values (?,?,sysdate); end;";

      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(updStr);
        stmt.setInt(1, 1);    
        stmt.setObject(2, capInfo);
        stmt.executeUpdate();
        }
       
       finally{
        if(stmt != null)stmt.close();
         Util.WLSClearStatement(conn, updStr, true);
       }
                                  
    }
    
    /**
     * Replaces the plugin for a type. The delete and insert share one block, so calls made through
     * here leave one row per namespace and name; both values are bound twice, then the plugin
     * name.
     */
    public static void registerTypePluginMap(java.sql.Connection conn, 
                                        String typeNS,
                                        String typeName,
                                        String pluginName)
                                        throws SQLException{
                                                 
      String updStr = "begin  delete from mdsys.csw_plugin_map$ where typens = ? and typename = ?; "+
                      "insert into mdsys.csw_plugin_map$ values (?,?,?); end;";

      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(updStr);
        stmt.setString(1, typeNS);
        stmt.setString(2, typeName);
        stmt.setString(3, typeNS);    
        stmt.setString(4, typeName);  
        stmt.setString(5, pluginName); 
        stmt.executeUpdate();
        }
       
       finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, updStr, true);
       }
                                  
    }
    
    /**
     * Returns the id for the namespace and name, or -1 when no row matches. If several rows match,
     * the first one returned is used.
     */
    public static int getRecordTypeId(java.sql.Connection conn,
                                          String typeNS, String typeName) 
                                          throws SQLException{
                                          
      int rtId=-1;

      String retStr = "select recordTypeId from mdsys.csw_record_types$ where TYPENAMENS = ? and TYPENAME = ?";

      OraclePreparedStatement stmt = null;
      OracleResultSet rset = null;
      try{
        stmt = (OraclePreparedStatement)conn.prepareStatement(retStr);
        stmt.setString(1, typeNS);
        stmt.setString(2, typeName);
        rset = (OracleResultSet)stmt.executeQuery();
      
        if(rset.next()){
          rtId = rset.getInt(1);
        }
      }
      
      finally{
        if(rset != null)rset.close();
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, retStr, true);
      }
                                           
      return rtId;
                                           
    }
        
    /**
     * Reads the type's dataPointer and passes it as a quoted literal to dbms_wm.enableVersioning
     * through dynamic SQL, so versioning applies to the owner-qualified type table. A missing type
     * makes the select raise. The binds are name first, then namespace, matching the text.
     */
    public static void enableVersioning(OracleConnection conn, String typeNS ,
                                          String typeName) 
                                          throws SQLException{
                                                          
      String versioningStr = new StringBuffer().append("declare  ").
      append(" l_dataPointer varchar2(61); ").
      append("dmlStr varchar2(4000); ").
      append(" begin ").
      append(" select dataPointer into l_dataPointer from mdsys.csw_record_Types$ where typename = ? and TYPENAMENS = ?; ").
      append(" dmlStr := 'begin dbms_wm.enableVersioning('''||l_dataPointer||'''); end;';").
      append(" execute immediate dmlStr; ").
      append(" end; ").toString();
                                          
      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(versioningStr);
        stmt.setString(1, typeName);
        stmt.setString(2, typeNS);
        stmt.executeUpdate(); 
      }
      
      finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, versioningStr, true);
      }   
    }
      
   
    /**
     * Counterpart of enableVersioning. It makes the same dataPointer lookup and calls
     * dbms_wm.disableVersioning instead.
     */
    public static void disableVersioning(OracleConnection conn, String typeNS,
                                          String typeName) 
                                        throws SQLException{
                                                        
      String versioningStr = new StringBuffer().append("declare  ").
      append(" l_dataPointer varchar2(61); ").
      append("dmlStr varchar2(4000); ").
      append(" begin ").
      append(" select dataPointer into l_dataPointer from mdsys.csw_record_Types$ where typename = ? and TYPENAMENS = ?; ").
      append(" dmlStr := 'begin dbms_wm.disableVersioning('''||l_dataPointer||'''); end;';").
      append(" execute immediate dmlStr; ").
      append(" end; ").toString();
                                          
      OraclePreparedStatement stmt = null;
      try{
        stmt = (OraclePreparedStatement) conn.prepareStatement(versioningStr);
        stmt.setString(1, typeName);
        stmt.setString(2, typeNS);
        stmt.executeUpdate(); 
      }
      
      finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, versioningStr, true);
      }          
    }

/**
 * Sets the info required to build an XMLTable (Relational View)
 * @param     conn - the associated connection
 * @param     idxPaths - the paths that are indexed
 * @param     idxPathTypes - the types of the indexed paths
 * @param     genXMLIndex - indicates whether the index should be generated
**/   

    public static void setXMLTableIndexInfo(OracleConnection conn, 
                                            String typeNS, 
                                            String typeName,
                                            ArrayList<PathInfo> idxPaths, 
                                            ArrayList<String[]> idxPathTypes,
                                            boolean genXMLIndex)
                                            throws SQLException, CSWException{
    // Rewrites a type's stored index paths and types and, when genXMLIndex is true and paths are
    // given, rebuilds the XMLTable index in the same block. Afterwards it grants the _RV table.
    // Switching the flag off is refused with CSW-1029 while the index exists; dropXMLTableIndex
    // clears that state first.
    StringBuffer dbStr = new StringBuffer("");
    ArrayList list = new ArrayList();
    
    // The refusal is raised before any SQL that changes data has run.
    if(getIsXMLTableIndexCreated(conn, typeNS, typeName) && 
                                 !genXMLIndex){
      CSWProcessor.throwCSWException("", "CSW-1029", (Exception)null);
      }
    
    try{
          
      dbStr.append("declare ");
      dbStr.append("idxCols mdsys.StringList:= mdsys.StringList();");
      dbStr.append("idxColTypes mdsys.StringList:= mdsys.StringList();");          
      dbStr.append("l_recordTypeId number ;");
      dbStr.append("recordTypeId number ;");
      dbStr.append("dmlStr varchar2(4000);");
      dbStr.append("currUser varchar2(30);");
      dbStr.append(" begin ");
      dbStr.append(" select user into currUser from dual; ");

      dbStr.append(" select recordTypeId into l_recordTypeId from mdsys.csw_record_types$ "+
                   "where typeName = ? and typeNameNS = ?;");
                   
      dbStr.append(" recordTypeId := l_recordTypeId; ");
      // typeName and typeNS fill the two markers of the select. They are added before any index
      // entry so the list order matches the order of the text.
      list.add(typeName);
      list.add(typeNS);

      // The index paths and type triples are written with the same placeholder scheme as
      // publishRecordType, including the literal null for an empty format, which binds only its
      // index.
      int idxColIdx=1;
          
      if(idxPaths == null || idxPaths.size() == 0)
      {
        dbStr.append( " idxCols := null; ");
        dbStr.append( " idxColTypes := null; ");           
      }
      else
      {
            
        for(int i=0; i<idxPaths.size(); i++)
        {
          PathInfo pinfo = (PathInfo)idxPaths.get(i);

          dbStr.append("idxCols.EXTEND;");
          dbStr.append("idxCols(?) := ?;");
            
          list.add(new Integer(idxColIdx++));
          list.add(pinfo.getPathContent());
        
        }
            
            
        int idxTypeIdx=1;
        for(int i=0; i<idxPathTypes.size(); i++){
          String[] idxPathType = (String[])idxPathTypes.get(i);
              
          dbStr.append("idxColTypes.EXTEND;");
          dbStr.append("idxColTypes(?) := ?;");
              
          dbStr.append("idxColTypes.EXTEND;");
          if(idxPathType[1] != null && !idxPathType[1].equals("")){
             dbStr.append("idxColTypes(?) := ?;");
          }
          else{
             dbStr.append("idxColTypes(?) := null;");
          }
              
          dbStr.append("idxColTypes.EXTEND;");
          dbStr.append("idxColTypes(?) := ?;");
              
          list.add(new Integer(idxTypeIdx++));
          list.add(idxPathType[0]);
              
          list.add(new Integer(idxTypeIdx++));
          if(idxPathType[1] != null && !idxPathType[1].equals("")){
            list.add(idxPathType[1]);
            }
              
          list.add(new Integer(idxTypeIdx++));
          list.add(idxPathType[2]);              
        }
            
      }
      
      // xtidxCreated becomes Y only when the flag is on, and null otherwise. The update runs even
      // when idxPaths is null, in which case it sets both stored lists to null.
      if(genXMLIndex){
	        dbStr.append(" update "+
               " MDSYS.CSW_Record_Types$ set idxPaths = idxCols , "+ 
	                                       "idxPathTypes = idxColTypes , " +
	                                       "xtidxCreated = ? "+
           "where recordTypeId  =  l_recordTypeId;");
           
           list.add("Y");       
       }
      else  {
	       dbStr.append(" update "+
              " MDSYS.CSW_Record_Types$ set idxPaths = idxCols , "+
	                                       "idxPathTypes = idxColTypes , " +
	                                       "xtidxCreated = null "+
           "where recordTypeId  = l_recordTypeId;");
              
            
       }	     
          
     
      
      // The rebuild mirrors publishRecordType's XML index step, but uses l_recordTypeId from the
      // select above. The generated index text still refers to recordTypeId, which the block sets
      // to the same value.
      if(idxPaths != null && genXMLIndex){
         ArrayList idxPathStrs = new ArrayList();
         for(int k=0; k<idxPaths.size(); k++){
            idxPathStrs.add(((PathInfo)idxPaths.get(k)).getPathContent());
            }
            dbStr.append(" begin ");
            dbStr.append(" dmlStr := ' drop index '||"+
                         "currUser ||'.csw_rt_'||l_recordTypeId ||"+
                         "'$_idx ';");
            dbStr.append("execute immediate dmlStr;");
            dbStr.append(" EXCEPTION WHEN OTHERS THEN null; END; "); 
                        
            
            dbStr.append(" dmlStr := "+generateXMLTableIndex(typeNS, typeName, 
                                           idxPathStrs, idxPathTypes)+";");
            dbStr.append("execute immediate dmlStr;");
          
            dbStr.append(" dmlStr := "+generateCreateXMLTableIndex(typeNS, typeName, 
                    idxPathStrs, idxPathTypes)+";");
            dbStr.append("execute immediate dmlStr;");
            
            dbStr.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''"+
                        typeName+"''); end; '; ");
            dbStr.append("execute immediate dmlStr;");                            
                         
            for(int h=0; h<idxPathTypes.size(); h++){
              String[] idxPathType = (String[])idxPathTypes.get(h);
              if(idxPathType[2] != null){
                if(idxPathType[2].equals("1")){
                   dbStr.append(" begin ");
                   dbStr.append(" dmlStr := ' drop index '||"+
                              "currUser ||'.csw_rt_'||l_recordTypeId ||'$_idx_n"+h+" ';");
                   dbStr.append("execute immediate dmlStr;");
                   dbStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                   dbStr.append(" dmlStr := '  create index '||"+
                              "currUser ||'.csw_rt_'||l_recordTypeId ||"+
                              "'$_idx_n"+h+" on '||"+
                              "currUser ||'.csw_rt_'||l_recordTypeId||"+
                              "'$_RV(indexCol"+h+") '; ");
                    dbStr.append("execute immediate dmlStr;");
                   }
                else if(idxPathType[2].equals("0")){
                  dbStr.append(" begin ");
                  dbStr.append(" dmlStr := ' drop index '||"+
                             "currUser ||'.csw_rt_'||l_recordTypeId ||'$_idx_n"+h+" ';");
                  dbStr.append("execute immediate dmlStr;");
                  dbStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  dbStr.append(" dmlStr := '  create unique index '||"+
                             "currUser ||'.csw_rt_'||l_recordTypeId ||"+
                             "'$_idx_n"+h+" on '||"+
                             "currUser ||'.csw_rt_'||l_recordTypeId||"+
                             "'$_RV(indexCol"+h+") '; ");
                  dbStr.append("execute immediate dmlStr;");
                  }
                }
              }
            }         
      
            // The block is closed and run in every case, whether or not the index part was added.
            dbStr.append("end;");
            
            OraclePreparedStatement pstmt = null;
            try{
              pstmt  = (OraclePreparedStatement)conn.prepareStatement(dbStr.toString());
              bindInputParams(pstmt, list);

              print(" dbStr : "+dbStr.toString());
              pstmt.executeUpdate(); 
              
            }
            finally{
              if(pstmt!=null)
                pstmt.close();
              
              Util.WLSClearStatement(conn, dbStr.toString(), true);
            }
            
            // Commits before the grants. The index DDL inside the block has already committed
            // implicitly.
            conn.commit();
          if(genXMLIndex){     
            try{
                dbStr = new StringBuffer();
                dbStr.append(" declare rtId number; currUser varchar2(30); dmlStr varchar2(4000); "+
                             "begin  select user into currUser from dual; select recordTypeId into rtId "+
                             "from mdsys.CSW_Record_Types$ where TYPENAME = ? and TYPENAMENS = ?; "+
                             "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                             "'$_RV to csw_typerole_'|| rtId; "+
                             "execute immediate dmlStr; "+ 
                             "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                             "'$_RV to spatial_csw_admin_usr'; "+
                             "execute immediate dmlStr; end;");
       
               pstmt  = (OraclePreparedStatement)conn.prepareStatement(dbStr.toString());
           
               pstmt.setString(1, typeName);
               pstmt.setString(2, typeNS);
            
               pstmt.execute();
              }
            finally{
            
              if(pstmt != null)pstmt.close();
               Util.WLSClearStatement(conn, dbStr.toString(), true);    
               }
            }
            
          }catch(SQLException e){
            // SQLExceptions are passed on unchanged, with no cleanup step here.
            throw e;
          }

  }

          
/**
 * @param     conn - the associated connection
 * @param     typeNS - the type namespace
 * @param     typeName - the type name
 * @returns   indicates whether the index was created
 */ 

   public static boolean getIsXMLTableIndexCreated(OracleConnection conn, String typeNS, 
                                                  String typeName)
                                                 throws SQLException{

     // Returns true only when a matching row exists and its xtIdxCreated is Y in any letter case.
     // No row, a null value or any other text gives false. The return inside the try still runs
     // the finally, so the result set and statement are closed.
     OraclePreparedStatement stmt=null;
     String dbStr=null;
     OracleResultSet rset = null;
     try{     
      
        dbStr = "select xtIdxCreated from mdsys.csw_record_Types$ " +
                "where typeName = ? and typeNameNS = ?";

        stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr);
        stmt.setString(1, typeName);
        stmt.setString(2, typeNS);

        rset = (OracleResultSet)stmt.executeQuery();
        if(rset.next() && rset.getString(1) != null && rset.getString(1).toUpperCase().equals("Y"))
          return true;
        
     }finally{
     
       if(rset != null)rset.close();
       if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, dbStr, true);
     }
     
     return false;

  }

/***
 * Generates the XMLTable and index for this type if they were not yet created
 *
 **/
  
  public static void createXMLTableIndex(OracleConnection conn, String typeNS,
                                         String typeName) throws SQLException,
                                         Exception{
                                         
    // Builds the XMLTable index from the paths and types already stored for the type. It does
    // nothing when xtidxCreated is Y or no index paths are stored. The stored values are read and
    // the cursor closed first. The build block then sets xtIdxCreated to Y, and the _RV table is
    // granted.
    ArrayList indexCols = null;
    ArrayList indexColTypes = null;
    String xtidxCreated = null;
    StringBuffer dbStr = new StringBuffer();
    StringBuffer sql = new StringBuffer("");
    OraclePreparedStatement stmt=null;
    OracleResultSet rset = null;
    int recordTypeId = -1;
    try{
      
      dbStr.append("select idxPaths, idxPathTypes, xtidxCreated, recordTypeId  "+
		                        "from mdsys.csw_record_Types$ where TypeName = ? and typeNameNS = ? ");                     
  
      stmt = (OraclePreparedStatement) conn.prepareStatement(dbStr.toString());
      stmt.setString(1, typeName);
      stmt.setString(2, typeNS);
      rset = (OracleResultSet)stmt.executeQuery();
        
      if(rset.next()){
        
        if(rset.getObject(1) != null){
           print("Index col not null");
           Datum[] carr = null;
           // idxPaths comes back as a collection of path strings. JDBCUtil.safeCastARRAY supplies
           // the ARRAY, and each element is read as CHAR.
           carr = JDBCUtil.safeCastARRAY(rset, 1).getOracleArray();
           print("array size: "+carr.length);
           indexCols = new ArrayList();
           for(int i =0; i<carr.length; i++){
             indexCols.add(((CHAR)carr[i]).getString());
           }
        }
  
        if(rset.getObject(2) != null){
           print("Index col types not null");
           Datum[] carr = null;
           carr = JDBCUtil.safeCastARRAY(rset, 2).getOracleArray();
           print("array size: "+carr.length);
           indexColTypes = new ArrayList();
           // idxPathTypes was stored as flat triples, so it is read three at a time, and the
           // format and index code may be null. Example: VARCHAR2, 100, 1, DATE, null, 0 becomes
           // {VARCHAR2, 100, 1} and {DATE, null, 0}.
           for(int i =0; i<carr.length; i=i+3){
             String pathTypeName = ((CHAR)carr[i]).getString();
             String pathTypeFormat = null;
             String indexType = null;
             
             if(carr[i+1] != null)
               pathTypeFormat = ((CHAR)carr[i+1]).getString();
               
             if(carr[i+2] != null)
               indexType = ((CHAR)carr[i+2]).getString();
               
             String[] typeInfo = new String[3];
             typeInfo[0] = pathTypeName;
             typeInfo[1] = pathTypeFormat;
             typeInfo[2] = indexType;
             
             
             indexColTypes.add(typeInfo);
           }
        }
        
        if(rset.getString(3) != null){
          xtidxCreated = rset.getString(3);
        }

      // recordTypeId stays -1 when no row matches. indexCols then stays null, and the check below
      // skips the build.
      recordTypeId = rset.getInt(4);
      
      }
    }
    finally{
      if(rset != null)rset.close();
       if(stmt != null)stmt.close();
      Util.WLSClearStatement(conn, dbStr.toString(), true);    
    
    }
    

    // The comparison ignores letter case, like getIsXMLTableIndexCreated.
    if((xtidxCreated == null || !xtidxCreated.toUpperCase().equals("Y")) && indexCols != null){
    
      sql = new StringBuffer("");
      sql.append(" declare ");
      sql.append(" recordTypeId number ; ");
      sql.append(" dmlStr varchar2(4000); ");
      sql.append(" currUser varchar2(30); ");
      sql.append(" begin ");
      // recordTypeId is bound first and again as the third value for the final update. The
      // generated index text refers to it as a PL/SQL variable named recordTypeId.
      sql.append(" recordTypeId := ?; ");
      
      sql.append(" begin ");
      sql.append(" select user into currUser from dual; ");
      sql.append(" dmlStr := ' drop index '||"+
                 "currUser ||'.csw_rt_'||recordTypeId ||"+
                 "'$_idx ';");
      sql.append("execute immediate dmlStr;");
      sql.append(" EXCEPTION WHEN OTHERS THEN null; END; "); 
         
      sql.append(" dmlStr := "+
                  generateXMLTableIndex(typeNS, typeName, 
                  indexCols, indexColTypes)+";");
      sql.append("execute immediate dmlStr;");
      
     
      sql.append(" dmlStr := "+
      generateCreateXMLTableIndex(typeNS, typeName, 
      indexCols, indexColTypes)+";");
      sql.append("execute immediate dmlStr;");
      
      sql.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''"+
                        typeName+"''); end; '; ");
           
      sql.append("execute immediate dmlStr;"); 
                   
      
      for(int h=0; h<indexColTypes.size(); h++){
        String[] idxPathType = (String[])indexColTypes.get(h);
        if(idxPathType[2] != null){
          if(idxPathType[2].equals("1")){
            sql.append(" begin ");
            sql.append(" dmlStr := ' drop index '||"+
                       "currUser ||'.csw_rt_'||recordTypeId ||'$_idx_n"+h+" ';");
            sql.append("execute immediate dmlStr;");
            sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            
            sql.append(" dmlStr := '  create index '||"+
                       "currUser ||'.csw_rt_'||recordTypeId ||"+
                       "'$_idx_n"+h+" on '||"+
                       "currUser ||'.csw_rt_'||recordTypeId||"+
                       "'$_RV(indexCol"+h+") '; ");
            sql.append("execute immediate dmlStr;");      
          }
          else if(idxPathType[2].equals("0")){
            sql.append(" begin ");
            sql.append(" dmlStr := ' drop index '||"+
                       "currUser ||'.csw_rt_'||recordTypeId ||'$_idx_n"+h+" ';");
            sql.append("execute immediate dmlStr;");
            sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");   
                        
            sql.append(" dmlStr := '  create unique index '||"+
                       "currUser ||'.csw_rt_'||recordTypeId ||"+
                       "'$_idx_n"+h+" on '||"+
                       "currUser ||'.csw_rt_'||recordTypeId||"+
                       "'$_RV(indexCol"+h+") '; ");
            sql.append("execute immediate dmlStr;");         
          }
        }
      }
      
      
      // The flag is set at the end of the same block, so a failure earlier in the block raises
      // before the update and leaves the flag unset.
      sql.append(" update "+
              "mdsys.CSW_Record_Types$ set xtIdxCreated = ? "+
              "where recordTypeId = ?;");
      sql.append(" end; ");

      try{
        stmt  = (OraclePreparedStatement)conn.prepareStatement(sql.toString());
        
        stmt.setInt(1, recordTypeId);
        stmt.setString(2, "Y");
        stmt.setInt(3, recordTypeId);  
      
        print("Index stmt: ");
        print(sql.toString());
        stmt.execute();
        conn.commit();

      }
      finally{
        if(stmt != null)stmt.close();
        Util.WLSClearStatement(conn, sql.toString(), true);    
      }
      try{
              
              
          sql = new StringBuffer();
          sql.append(" declare rtId number; dmlStr varchar2(4000); currUser varchar2(30); begin "+
                   "select user into currUser from dual; select recordTypeId into rtId from "+
                   "mdsys.CSW_Record_Types$ where TypeName = ? and typeNameNS = ?; "+
                   "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                   "'$_RV to csw_typerole_'|| rtId; "+
                   "execute immediate dmlStr;  "+
                   "dmlStr := ' grant all on '||currUser||'.CSW_RT_'||rtId||"+
                   "'$_RV to spatial_csw_admin_usr'; "+
                   "execute immediate dmlStr; "+
                   
                   "end;");
       
          stmt  = (OraclePreparedStatement)conn.prepareStatement(sql.toString());
           
          stmt.setString(1, typeName);
          stmt.setString(2, typeNS);
            
          stmt.execute();
       }
      finally{
            
         if(stmt != null)stmt.close();
         Util.WLSClearStatement(conn, sql.toString(), true);    
      }
    

    }

   }
  
/***
 * Used to DROP the XMLTable and index for this type
 *
 **/
  
  public static void dropXMLTableIndex(OracleConnection conn, String typeNS,
                                         String typeName) throws SQLException{
           
      // Drops the csw_rt_<id>$_idx index if it exists, clears xtIdxCreated and commits. The
      // per-column _idx_n<h> indexes and the stored idxPaths and idxPathTypes are left as they
      // are.
      StringBuffer sql = new StringBuffer("");
      sql.append(" declare ");
      sql.append(" l_recordTypeId number ; ");
      sql.append(" dmlStr varchar2(4000); ");
      sql.append(" currUser varchar2(30); ");
      sql.append(" begin ");
      sql.append(" select user into currUser from dual; ");
      
      sql.append(" select recordTypeId into l_recordTypeId from mdsys.csw_record_Types$ "+
                 " where TypeName = ? and typeNameNS= ?;");    
           
      
      sql.append(" begin ");
      sql.append(" dmlStr := ' drop index '||"+
                   "currUser ||'.csw_rt_'||l_recordTypeId ||"+
                   "'$_idx ';");        
        
      
      sql.append(" execute immediate dmlStr;");
      sql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");     
         
         
      sql.append(" update  mdsys.csw_record_Types$ set "+
                 " xtIdxCreated = null where recordTypeId =  l_recordTypeId;");
   
      
      sql.append(" end;");

      OraclePreparedStatement pstmt = null;
            
      try{
        pstmt  = (OraclePreparedStatement)conn.prepareStatement(sql.toString());
        pstmt.setString(1, typeName);    
        pstmt.setString(2, typeNS);
      
        print("drop index Str : "+sql.toString());
        pstmt.execute();
        conn.commit();

      }
      finally{
        if(pstmt != null)pstmt.close();
        Util.WLSClearStatement(conn, sql.toString(), true);    
      }
      
  }

/**
 * Given a hashtable containing the url name spaces, return an arraylist where each element in the 
 * returned list corresponds to the positional element in the original path list.  However, the
 * elements in the original path are modified to contain the aliased version of their name spaces
 * In other words, aliased path name spaces are inserted into the returned list
 *
 **/

  private static ArrayList getAliasedColList(Hashtable nsPrefixes, ArrayList paths){

    // Converts each stored path into an XPath of prefix:name steps joined by /. Tokens are
    // separated by CacheConstants.SPATIALPATHELEMSEP. A token without a namespace, or with the
    // CSWConstants.NULL marker, keeps its bare name, and an attribute @n becomes @prefix:n.
    // Example with U mapped to xtns1: tokens for U and a, U and @id, and NULL and b give
    // xtns1:a/@xtns1:id/b. A null list gives null.
    ArrayList retList = new ArrayList();
    
  
      if(paths != null){
         
         for(int i=0; i<paths.size(); i++){
           StringTokenizer st = new StringTokenizer((String)paths.get(i), CacheConstants.SPATIALPATHELEMSEP);
           boolean isFirstPart = true;
           String path = "";
           while(st.hasMoreElements()){

               if(isFirstPart){
                 isFirstPart = false;
                 continue;
               }
               
             String elem = (String)st.nextElement();
          
             String urlPart = getNsUrlSegment(elem);
             // getNameSegment also cuts any [..] predicate, so positional steps lose their index
             // in the aliased path.
             String namePart = getNameSegment(elem);

             if(urlPart == null || urlPart.equals(CSWConstants.NULL)){              
               path += namePart;
               if(st.hasMoreElements()){
                 path += "/";
               } 
             }
             
             else{
        
               // nsPrefixes must already hold every namespace URL used in the paths. The callers
               // fill it from the same paths beforehand; a missing URL would be written as the
               // text null.
               String tmpPrefix = (String)nsPrefixes.get(urlPart);
               if(namePart.indexOf("@") == 0)
                  path += "@"+tmpPrefix+":"+namePart.substring(1);
               else
                 path += tmpPrefix+":"+namePart;
               if(st.hasMoreElements()){
                 path += "/";
               }     
             }
        }
        
        retList.add(path);
      
       
      }
        
      return retList;
      
    }
    return null;
  
  }

  /**
   * Tells whether the last element of a separator-joined path names an attribute. The test applies
   * to the local part after CacheConstants.NS_SEP, or to the whole token when there is no
   * separator, which must start with @. Earlier elements are skipped.
   */
  private static boolean isAttributeExtendedPath(String path){
    
    StringTokenizer st = new StringTokenizer(path,
              CacheConstants.SPATIALPATHELEMSEP);
              
    String namePart = null;
    while(st.hasMoreElements()){
      String elem = (String)st.nextElement();
      if(st.hasMoreElements()){
        continue;
        }
      else if(elem.indexOf(CacheConstants.NS_SEP) < 0){
           if(elem.indexOf("@") == 0)
            return true;
         continue;
       }
      else{ 
           namePart = elem.substring(elem.indexOf(
                                     CacheConstants.NS_SEP) + 1);
           if(namePart.indexOf("@") == 0)
             return true; 
      }
      
     }
    
    return false;
  
  }

/*****
 *  Returns an indicator as to whether the last element of the path is an attribute
 *
 **/  
   
  private static boolean isAttributeAliasedPath(String path){

    // Example: xtns0:a/@xtns0:id gives true, xtns0:a/xtns0:b gives false, and an empty string
    // gives false.
    StringTokenizer st = new StringTokenizer(path, "/");
    String nextElem = null;
    while(st.hasMoreElements()){
       nextElem = (String)st.nextElement();
       if(!st.hasMoreElements()){
        if(nextElem.indexOf("@") == 0){
          return true;
          }
        }
      }

 
    
    return false;
  
  }
  
  /**
   * True when at least one key is a real namespace rather than the CSWConstants.NULL marker. An
   * empty table gives false.
   */
  private static boolean isNotNullNSHt(Hashtable ht){
    Enumeration et = ht.keys();
    String nsKey = null;
    boolean hasNotNullNS = false;
    while(et.hasMoreElements()){
      nsKey = (String)et.nextElement();
      if(!nsKey.equals(CSWConstants.NULL)){
        hasNotNullNS = true; 
      }
    }
    return hasNotNullNS;
  }
  
  /**
   * Returns a PL/SQL string expression, not finished SQL. Its quoted parts are joined with the
   * variables currUser and recordTypeId, so it only works in a block that declares both. Evaluated
   * for user U1, id 7 and type T, it reads "create index U1.csw_rt_7$_idx on U1.csw_rt_7$ p
   * (p.datacol) indextype is xdb.xmlindex parameters ('param T ')". typeNS, pathContents and
   * idxTypes are not used.
   */
  private static String generateCreateXMLTableIndex(String typeNS, 
    String typeName, ArrayList pathContents, ArrayList idxTypes){
    StringBuffer createIndexStr = 
    new StringBuffer("' create index '||currUser ||'.csw_rt_' || recordTypeId || "+
                     "'$_idx on '||currUser ||'.csw_rt_'|| recordTypeId ||"+
                     "'$ p (p.datacol) indextype is xdb.xmlindex parameters "+
                     "(''param "+typeName+" '')'");
                                       
    return createIndexStr.toString();
                     
  }
   
  
   /**
    * Returns a PL/SQL string expression. Once evaluated in a block that declares recordTypeId, it
    * is itself a block calling dbms_xmlindex.registerparameter with the name typeName and an
    * XMLTable csw_rt_<id>$_RV. The XMLTable declares one xtns<N> prefix per namespace, selects the
    * record element, and adds one column indexcol<i> per path, typed from idxTypes[i]. Quotes nest
    * three levels: '''' in Java becomes '' in the evaluated block and ' inside the parameter text.
    */
   private static String generateXMLTableIndex(String typeNS, 
                                               String typeName, 
                                               ArrayList pathContents,
                                               ArrayList idxTypes){
    
    //determine the aliased paths and the namespaces

     
     int nsCounter = 0;
     Hashtable nsPrefixes = new Hashtable();

     if(pathContents != null){
         // typeNS, unless it is the NULL marker, is mapped first and so always gets xtns0. Every
         // other namespace URL found in the paths gets the next number in first-seen order.
         // Example: typeNS T and paths using T and U map T to xtns0 and U to xtns1.
         if(typeNS != null && !typeNS.equals(CSWConstants.NULL)){
           nsPrefixes.put(typeNS, "xtns"+nsCounter);
           nsCounter++;
         }     
         
         //populate the namespace aliases table
         for(int i=0; i<pathContents.size(); i++){

           StringTokenizer st = new StringTokenizer((String)pathContents.get(i), CacheConstants.SPATIALPATHELEMSEP);

           while(st.hasMoreElements()){

               String elem = (String)st.nextElement();
          
               String urlPart = getNsUrlSegment(elem);
            
               if(urlPart == null || urlPart.equals(CSWConstants.NULL) ){
                 
                 continue;
               } else{
        
               if(nsPrefixes.get(urlPart) == null){
                 nsPrefixes.put(urlPart, "xtns"+nsCounter);
                 nsCounter++;
                 }                
               }
             }   
           }
         }
      
      //determine aliased list of column paths (tables and column paths)                   
      ArrayList aliasedColList = getAliasedColList(nsPrefixes, pathContents);

      StringBuffer ins = 
       new StringBuffer("' begin dbms_xmlindex.registerparameter(''"+typeName+
                        "'', '' xmltable csw_rt_'|| recordTypeId ||'$_RV ");
      
      // The XMLNamespaces clause is written only when some key is a real namespace, with commas
      // between entries. Hashtable enumeration order is not insertion order, so the entries may
      // appear in any order.
      if(nsPrefixes.size() > 0 && isNotNullNSHt(nsPrefixes)){
        ins.append(" XMLNamespaces (");
        
        Enumeration keys = nsPrefixes.keys();
                
        while(keys.hasMoreElements()){
          
          String tmpNs = (String)keys.nextElement();
          String tmpPrefix = (String)nsPrefixes.get(tmpNs);

          if(!tmpNs.equals(CSWConstants.NULL)){
          
            ins.append("''''"+tmpNs+"''''"+" as "+"\""+tmpPrefix+"\" ");
            if(keys.hasMoreElements())
              ins.append(",");
          }
        }
        
        ins.append("), ");
        
      }
   
      // The row pattern is the record element, prefixed when typeNS is a real namespace. Example:
      // T mapped to xtns0 and type Rec give ''''xtns0:Rec'''' COLUMNS.
      if(!typeNS.equals(CSWConstants.NULL)){
        String tmpPrefix = (String)nsPrefixes.get(typeNS);
        ins.append("''''"+tmpPrefix+":"+typeName+"'''' COLUMNS ");
      }
      else{
        ins.append("''''"+typeName+"'''' COLUMNS ");
      }
     
      // Column i uses its path with the root step removed, since the row pattern already selects
      // that element. Element paths get /text() appended, and attribute paths are used as they
      // are. Example: /xtns0:Rec/xtns0:title with VARCHAR2 and format 200 gives indexcol0
      // varchar2(200) PATH ''''xtns0:title/text()'''', followed by a comma unless it is the last
      // column.
      for(int i=0; i<aliasedColList.size(); i++){
        
        String pathContent = removeRoot((String)aliasedColList.get(i));
        String pathTypeName = ((String[])idxTypes.get(i))[0];
        String pathTypeFormat = ((String[])idxTypes.get(i))[1];  
        
        // VARCHAR2 and CHAR without a format default to length 1. The two timestamp kinds and DATE
        // ignore the format. Any other type name is written as given, followed by the format in
        // parentheses when one is present.
        if(CSWProcessor.isTypeVarChar(pathTypeName)){
          if(pathTypeFormat == null || pathTypeFormat.equals("")){
            pathTypeFormat = "1";  
          }
          
          ins.append("indexcol"+i+" varchar2("+pathTypeFormat+") PATH ");

          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }          
          
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeChar(pathTypeName)){
          if(pathTypeFormat == null || pathTypeFormat.equals("")){
            pathTypeFormat = "1";  
          }
          ins.append("indexcol"+i+" char("+pathTypeFormat+") PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeTs(pathTypeName))
        {        
          ins.append("indexcol"+i+" timestamp(6) PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeTsTz(pathTypeName))
        {        
          ins.append("indexcol"+i+"  timestamp with time zone PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
       }
       else if(CSWProcessor.isTypeDate(pathTypeName))
       {        
         ins.append("indexcol"+i+" DATE PATH ");
         if(isAttributeAliasedPath(pathContent)){
           ins.append("''''"+pathContent+"''''");    
         }  
         else{
           ins.append("''''"+pathContent+"/text()''''");
       }
         if(i<aliasedColList.size()-1){
           ins.append(",");
         }
       } 
       else{
         if(pathTypeFormat == null || pathTypeFormat.equals("")){
           ins.append("indexcol"+i+" "+pathTypeName+"  PATH ");
           }
         else{
           ins.append("indexcol"+i+" "+pathTypeName+"("+pathTypeFormat+")"+"  PATH ");
         }
         if(isAttributeAliasedPath(pathContent)){
           ins.append("''''"+pathContent+"''''");    
         }  
         else{
           ins.append("''''"+pathContent+"/text()''''");
         }
         if(i<aliasedColList.size()-1){
           ins.append(",");
         }
       }      
      
      }       
    
      // Closes the parameter text, the registerparameter call and the inner block, and then the
      // outer string literal.
      ins = ins.append("''); end; '");
              
      return ins.toString();
   }
   
  
  /**
   * Drops an optional leading / and then the first step. Examples: /a/b/c gives b/c, a/b gives b,
   * and a single step such as a comes back unchanged, because indexOf gives -1 and substring(0)
   * keeps all of it. null gives null.
   */
  private static String removeRoot(String path){
    String newPath = path;
        
    if(path == null)
      return null;
    
    if(path.indexOf("/") == 0)
      newPath = path.substring(1);
    
    int idx = newPath.indexOf("/");  
                  
    return newPath.substring(idx+1);
  
  }
  
  /**
   * Returns the namespace part before the first CacheConstants.NS_SEP. It gives null when the
   * separator is missing or at position 0, and returns the CSWConstants.NULL marker itself when
   * the prefix is that marker.
   */
  private static String getNsUrlSegment(String elem){
    
    //get the name space part of the element
    int idx = elem.indexOf(CacheConstants.NS_SEP);
    if(idx == -1)//no separator
      return null;
    
    if(idx == 0)//no name space but separator present
      return null;
    
    String ns = elem.substring(0, idx);

    if(ns.equals(CSWConstants.NULL))
      return CSWConstants.NULL;

    return ns;
  }

  /**
   * Returns the local name after the first CacheConstants.NS_SEP, cut before any [ predicate;
   * without a separator it returns the token up to any [. Example, writing SEP for the separator:
   * "urlSEPitem[2]" gives item, and "title" gives title.
   */
  private static String getNameSegment(String elem){
    
    //get the element content without
    //the name space
    int idx = elem.indexOf(CacheConstants.NS_SEP);
    int idx2 = elem.indexOf('[');
      
    if(idx2 == -1){

      if(idx == -1) //no separator
        return elem;

      return elem.substring(idx+CacheConstants.NS_SEP.length());
    }
    else{
      if(idx == -1)
        return elem.substring(0, idx2);
      
      return elem.substring(idx+CacheConstants.NS_SEP.length(), idx2);

    }
      
  }

  
  /******
   * Adds the expanded paths found under a paths node to the given PathInfo
   */

  private static void populatePathsNode(Node parentNode, 
                                        PathInfo path, 
                                        ArrayList nsList, 
                                        Hashtable nsMap) throws CSWException{
    
    
    // Each child that is not ignorable has its text expanded into a namespace-qualified Path, with
    // prefixes resolved at that child, and added to the PathInfo in document order. Children
    // without text are skipped.
    NodeList childNodes = parentNode.getChildNodes();
    for(int k=0; k<childNodes.getLength(); k++){
       Node currNode = childNodes.item(k);
       if(CSWProcessor.canIgnoreNode(currNode))
          continue;
                                            
       String pathVal = getNodeValue(currNode);
      
       print("pathVal:"+pathVal);
       if(pathVal != null){
         Path pathContent = expandNSPath(pathVal, nsList, nsMap, currNode);
         print("pathContent:"+pathContent.getValue());                                                
         path.addPath(pathContent);                        
       }
     }                       
  }
  
   /******
   * Used to populate the valueList node of the domainInfo structure
   */

  private static void populateValListNode(Node parentNode, 
                                          ArrayList nsList, 
                                          Hashtable nsMap,
                                          ArrayList valueList,
                                          String paramName)
                                          throws CSWException{
    // Values for the four type-name and element-name parameters are namespace-expanded with
    // expandNSPathAsStr, which fails with CSW-1030 on an unknown prefix. Values for any other
    // parameter, or read while paramName is still null, are stored as raw text, null included.
    NodeList childNodes = parentNode.getChildNodes();
    for(int k=0; k<childNodes.getLength(); k++){
       Node currNode = childNodes.item(k);
       if(CSWProcessor.canIgnoreNode(currNode))
          continue;
                                            
       String valContent = getNodeValue(currNode);
      
       print("valContent:"+valContent);
       if(valContent != null && paramName != null && 
          paramName.equals("DescribeRecord.typeName")){       
          String pathContent = expandNSPathAsStr(valContent, nsList, nsMap, currNode);
          print("pathContent:"+pathContent);                                                
          valueList.add(pathContent);                        
       }
       else if(valContent != null && paramName != null &&
               paramName.equals("GetRecords.typeName")){
          String pathContent = expandNSPathAsStr(valContent, nsList, nsMap, currNode);
          print("pathContent:"+pathContent);                                                
          valueList.add(pathContent);
       }
       else if(valContent != null && paramName != null &&
               paramName.equals("GetRecords.outputRecType")){
          String pathContent = expandNSPathAsStr(valContent, nsList, nsMap, currNode);
          print("pathContent:"+pathContent);                                                
          valueList.add(pathContent);
      
      }else if(valContent != null && paramName != null &&
               paramName.equals("GetRecords.ElementName")){
          String pathContent = expandNSPathAsStr(valContent, nsList, nsMap, currNode);
          print("pathContent:"+pathContent);                                                
          valueList.add(pathContent);
      
      }else{                                                   
        valueList.add(valContent);
      }                        
     }
  }

  /**
   * Populates the domainInfo hashtable from the domainInfo element
   *
   */

  
  private static void populateDomainInfo(Node parentNode, Hashtable domainInfo,
                                         ArrayList nsList, Hashtable nsMap)
                                         throws CSWException{
    
                                          
    // Each domainValue child contributes one entry: its parameterName text mapped to its list of
    // values. parameterName must come before valueList inside domainValue, because valueList is
    // read with the name found so far. A repeated parameter name replaces the earlier list, since
    // Hashtable.put overwrites.
    NodeList childNodes = parentNode.getChildNodes();
    for(int k=0; k<childNodes.getLength(); k++){
       Node currNode = childNodes.item(k);
       if(CSWProcessor.canIgnoreNode(currNode))
          continue;
       if(!currNode.getLocalName().equals("domainValue"))
          continue;
       
       NodeList children = currNode.getChildNodes();
       String paramName = null;
       ArrayList valList = new ArrayList();
                                          
	   for(int j=0; j<children.getLength(); j++){
	      Node currNodeb = children.item(j);
       
          if(CSWProcessor.canIgnoreNode(currNodeb))
             continue;
	       
	      if(currNodeb.getLocalName().equals("parameterName")){
             paramName = getNodeValue(currNodeb);
             print("parameterName : "+paramName);
          }
          else if(currNodeb.getLocalName().equals("valueList")){
            populateValListNode(currNodeb, nsList, nsMap, valList, paramName);
          }
        }
       
       domainInfo.put(paramName, valList);
       
     }
  
  }
  
  /**
   * Evaluates xpath from the document element, with nsResolve supplying the prefixes. It returns
   * the value of the last matching node, or null when nothing matches. Callers pass .../text()
   * paths, so the value is the text content.
   */
  private static String getTextNodeValue(XMLDocument document, String xpath,
                                   XMLElement nsResolve) throws XSLException{

       String nodeVal=null;
       NodeList parentNode = ((XMLElement)document.getDocumentElement()).selectNodes(xpath, nsResolve);
       
       if(parentNode!=null){
        for(int k=0; k<parentNode.getLength(); k++){
          Node currNode = (Node)parentNode.item(k);
          nodeVal = currNode.getNodeValue();
        }
       }

     return nodeVal;
    
  }
  
  /**
   * Returns true when the text equals TRUE in any letter case and false for any other text, but
   * also true when the node is absent. Callers that want false as the default, such as those for
   * setDomainInfo, genXMLIndex and isGML3, check for the node first. genSpatialIndex is read
   * without that check and so defaults to true.
   */
  private static boolean getBooleanNodeValue(XMLDocument document, String xpath,
                                           XMLElement nsResolve) throws XSLException{

   String nodeVal = getTextNodeValue(document, xpath, nsResolve);
    
   if(nodeVal == null)
     return true;
   
   if(nodeVal.toUpperCase().equals("TRUE"))
     return true;
   else
     return false;              
  }
  
  /**
   * Reads one idxPathType element into {type name, format, index code}. The format starts as an
   * empty string, which publishRecordType writes as null. The code starts null: BTREE becomes 1
   * and UNIQUE becomes 0, and any other text is kept as it is, which later creates no per-column
   * index.
   */
  private static String[] processIdxPathTypes(Node idxPathTypeNode){
    String[] idxPathType = new String[3];
    
    idxPathType[0] = null;
    idxPathType[1] = "";
    idxPathType[2] = null;

    NodeList children = idxPathTypeNode.getChildNodes();
    if(children != null){
      
      for(int j=0; j<children.getLength(); j++) {
        if (CSWProcessor.canIgnoreNode(children.item(j)))
          continue;

        Node currNode = children.item(j);

        if (currNode.getLocalName().equals("pathTypeName")){
          idxPathType[0] = getNodeValue(currNode);
        }else if (currNode.getLocalName().equals("pathTypeFormat")){
         idxPathType[1] = getNodeValue(currNode);
        }else if (currNode.getLocalName().equals("indexType")){
          idxPathType[2] = getNodeValue(currNode);
          if(idxPathType[2] != null && idxPathType[2].equals("BTREE"))
            idxPathType[2] = "1";
          else if(idxPathType[2] != null && idxPathType[2].equals("UNIQUE"))
          idxPathType[2] = "0";
        }      
      }
    
    }
    
    return idxPathType;
  
  }


  /**
   * Returns the value of the last child that is not ignorable, which for an element holding only
   * text is that text. With no such child it returns null.
   */
  private static String getNodeValue(Node parentNode){
    
    NodeList childNodes = parentNode.getChildNodes();
    String nodeVal = null;
    if(childNodes != null){
     for(int i=0; i<childNodes.getLength(); i++){

        if(CSWProcessor.canIgnoreNode(childNodes.item(i)))
          continue;
       
        nodeVal = childNodes.item(i).getNodeValue();
     }
    
    }

    return nodeVal;
  
  }
  
  /**
   * Debug dump of each dimension and of the SRID through print, so it writes nothing unless debug
   * is on.
   */
  private static void printGeomInfo(GeomMetaInfo gInfo)
  {

    for(int j=0;j<gInfo.getNumOfDimensions();j++)
    {
      print("dimName["+j+"]="+gInfo.getDimName(j));
      print("lb["+j+"]="+gInfo.getLB(j));
      print("ub["+j+"]="+gInfo.getUB(j));
      print("tolerance["+j+"]="+gInfo.getTolerance(j));

    }
    print("srID : "+gInfo.getSRID());
  }

  
  /**
   * Reads a pathSeparator element into {startArrayIndex, nextArrayIndex, separatorPath}. The
   * separator path is namespace-expanded, and a missing child leaves null in its slot.
   */
  private static String[] processPathSeparator(Node pathSepNode,
                                               ArrayList arrList,
                                               Hashtable nsMap)
                                               throws CSWException{
    
    String[] pathSepInfo = new String[3];
    
    NodeList children = pathSepNode.getChildNodes();
    if(children != null){
      for(int j=0; j<children.getLength(); j++) {
    
          if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node currNode = children.item(j);

          if (currNode.getLocalName().equals("startArrayIndex")){
            pathSepInfo[0] = getNodeValue(currNode);
          }else if (currNode.getLocalName().equals("nextArrayIndex")){
           pathSepInfo[1] = getNodeValue(currNode);
          }else if (currNode.getLocalName().equals("separatorPath")){
            pathSepInfo[2] = expandNSPathAsStr(getNodeValue(currNode), arrList,
                                               nsMap, currNode);
          }      
      }
    }
    return pathSepInfo;
  }
  
  private static String expandNSPathAsStr(String elemPath, 
                                       ArrayList nsList, 
                                       Hashtable extNSMap,
                                       Node ctx)throws CSWException{

    if(elemPath == null)
      return null;

    StringTokenizer st = new StringTokenizer(elemPath, "/");
    String retPath = "";
    String spPrefix = "";
    boolean isFirstPart = true;
    int m =0;

    while(st.hasMoreElements())
    {
      String nsUrl = null;
      String nsqPart = null;
      String elem = (String)st.nextElement();
      if(elem == null && elem.equals("") || elem.indexOf(":") <= -1)
      {
        //element without a name space prefix
        nsqPart = CSWConstants.NULL + CacheConstants.NS_SEP + elem;
      }
      else
      {
           boolean isAttrib = false;
           if(elem.indexOf("@") == 0)
              isAttrib = true;  
      
        String ns = elem.substring(0, elem.indexOf(":"));

        if(isAttrib)
          ns = ns.substring(1);

        String nsElem = elem.substring(elem.indexOf(":")+1);
       
        if(nsUrl == null){
          // Prefixes are resolved through CSWProcessor.resolveNSValue, using the map built by
          // extractNSHt and the context node, by looking up the attribute name xmlns:<prefix>.
          nsUrl = CSWProcessor.resolveNSValue(extNSMap, ctx, "xmlns:"+ns);
        }
                              
        if(nsUrl == null) //Invalid namespace prefix
          CSWProcessor.throwCSWException("", "CSW-1030", (Exception)null);  
      
      
        if(!isAttrib)            
          nsqPart = nsUrl + CacheConstants.NS_SEP + nsElem;   
      
        else
          nsqPart = nsUrl + CacheConstants.NS_SEP + "@" + nsElem;   
      }
      
        if(isFirstPart)
        {      
          retPath += nsqPart;
          isFirstPart = false;
          continue;
        }

      retPath += CacheConstants.SPATIALPATHELEMSEP+nsqPart;
    }
    
  return retPath;
}


  private static Path expandNSPath(String elemPath, 
                                   ArrayList nsList,
                                   Hashtable extNSMap, 
                                   Node ctx)throws CSWException
  {
    if(elemPath == null)
      return null;    
  
    StringTokenizer st = new StringTokenizer(elemPath, "/");
    String spPrefix = "";
    boolean isFirstPart = true;
    boolean isNameElement = false;
    int m =0;
    
    Path retPath = new Path();
    PathElement spPrefixObj = null;
    
    while(st.hasMoreElements())
    {
      boolean isAttrib = false;
      PathElement element = null;
      String nsUrl = null;
      
      String token = (String)st.nextElement();
      if(token == null && token.equals(""))
        continue;
      else if(token.indexOf(":") > -1)
      {
        if(token.indexOf("@") == 0)
          isAttrib = true;
      
        String ns = token.substring(0,token.indexOf(":"));
      
        if(isAttrib)
          ns = ns.substring(1);
        String nsName = token.substring(token.indexOf(":")+1);
        
        if(nsUrl == null)
        {
          nsUrl = CSWProcessor.resolveNSValue(extNSMap, ctx, "xmlns:"+ns);
        }
                                      
        if(nsUrl == null) //Invalid namespace prefix
        {
          CSWProcessor.throwCSWException("", "CSW-1030", (Exception)null);  
        }
      
        element = new PathElement();
        if(!isAttrib)
          element.set(nsUrl, nsName);
        else
          element.set(nsUrl, ("@" + nsName));   
      }
      else
      {
        if(token.indexOf("@") == 0)
          isNameElement = true;
      
        element = new PathElement();
        element.set(CSWConstants.NULL, token);
      }
      
      retPath.add(element);
    }
    return retPath;
}


  /********
   * extracts the top-level namespace name space definitions
   */
  
  
  private static ArrayList extractNSRoot(XMLElement cswNSResolve){

    // Collects the namespace declarations of the root element through CSWProcessor into the list
    // that the path expanders receive.
    ArrayList nsObj = CSWProcessor.processRootAttrs(cswNSResolve);
    return CSWProcessor.populateNameSpaceDefnList(nsObj);
  }


 /*******
  * collects the namespace declarations of the node and its descendant
  * elements into the given map
**/

private static void extractNSHt(Node ctx, Hashtable extNSMap) throws CSWException{
  
    // Walks ctx and all descendant elements depth first, storing each xmlns:prefix and default
    // xmlns declaration in extNSMap. Each entry is keyed by a two-element array holding the
    // declaring node and the name from CSWProcessor.getPathQualifiedName. Arrays hash by identity
    // in a Hashtable, so every declaration gets its own entry. Any failure is reported as CSW-1031
    // without the cause.
    try{
    
     NamedNodeMap nsNodeMap = ctx.getAttributes();

     Node nodeElem = null;
     for(int i=0; i<nsNodeMap.getLength(); i++){
       
       nodeElem = (Node)nsNodeMap.item(i);
       
       print("attrNode Name : "+nodeElem.getNodeName());
       print("attrNode Value : "+nodeElem.getNodeValue());
       
       if(nodeElem.getNodeName().trim().startsWith("xmlns:")){
         Object[] mapKey = new Object[2];
         mapKey[0] = ctx;
         mapKey[1] = CSWProcessor.getPathQualifiedName(ctx, nodeElem);
         extNSMap.put(mapKey, nodeElem.getNodeValue()); 
       }
       else if(nodeElem.getNodeName().equals("xmlns")){
         Object[] mapKey = new Object[2];
         mapKey[0] = ctx;
         mapKey[1] = CSWProcessor.getPathQualifiedName(ctx, nodeElem);
         extNSMap.put(mapKey, nodeElem.getNodeValue());
       }
         
     }
     Node currNode = ctx.getFirstChild();
   
     while (currNode != null)
     {
       if(currNode instanceof Element)
       {
         extractNSHt((Element)currNode, extNSMap);
       
       }
       currNode = currNode.getNextSibling();
     }
    }
    catch(Exception e){
      if(debug)
      e.printStackTrace(System.out);
      
      CSWProcessor.throwCSWException("", "CSW-1031", (Exception)null);
    }
   }

  /**
   * Publishes a record type described by an sdows:recordTypeMd document. Each child element is
   * read into the matching local variable, the schema and map URLs are loaded into XMLType values,
   * and the full publishRecordType overload is called. Parsing problems, unreadable URLs and
   * errors while loading documents are reported as CSW-1031 before any publishing SQL runs.
   */
  public static void publishRecordType(OracleConnection conn, 
                              XMLType recordTypeMd)
                              throws SQLException, CSWException{
  
  /**
                                                           
  		Variable		    Parameters
  	------------------+-----------------------------
  		typeNS	 		    typeNS
  		typeName	 		  typeName
  		idPaths			    idPaths
  		spatialPaths		spatialPaths
  		tsPaths			    tsPaths
  		srsPaths		    srsPaths
      idExtractorType   idExtractorType
  		sdoMetaInfos		sdoMetaInfos
  		srsNS			      srsNS
  		srsNSAlias			srsNSAlias
  		rtXSDRefId			ftXSDRefId
  		schema 			    schemaUrl
  		briefMap			  fullToBriefMapUrl
  		summaryMap			fullToSummaryMapUrl
  		dcmiMap			    fullToDcmiMapUrl
  		genSpatialIndex		genSpatialIndex
  		setDomainInfo		setDomainInfo
  		domainInfo			domainInfo    
      setRecordViewMap  setRecordViewMap    
      recordViewMapList recordViewMapList
      numPaths          numPaths
      idxPaths          idxPaths
      idxPathTypes      idxPathTypes
      genXMLIndex       genXMLIndex
      isGML3            isGML3
      collectionPaths   collectionPathInfo
      hasMultipleSRSNS  hasMultipleSRSNS
  	
  **/

                                             
  																					       
  XMLType schema        =null;
	XMLType briefMap      =null;
	XMLType summaryMap    =null;
	XMLType dcmiMap       =null;	
	boolean setRecordViewMap = false;
	ArrayList recordViewMapList = null;
	String typeNS         =null;
	String typeName       =null;
	ArrayList idPaths         =null;
	ArrayList spatialPaths    =null;
	ArrayList tsPaths         =null;
  
	ArrayList srsPaths        =null;
  String idExtractorType = null;
	ArrayList sdoMetaInfos    =null;
	String srsNS              =null;
	String srsNSAlias         =null;
	String rtXSDRefId         =null;	
	// Defaults used when an element is absent: genSpatialIndex true, and the other flags false.
	boolean genSpatialIndex   =true;
	boolean setDomainInfo     =false;
	Hashtable domainInfo      =null;
	ArrayList numPaths        =null;
  ArrayList idxPaths        =null;
  ArrayList idxPathTypes    =null;
	boolean genXMLIndex       =false;	
	boolean isGML3            = false;
  CollectionPathInfo collectionPaths = null;
  boolean hasMultipleSRSNS  =false;
  
  
  // The metadata XMLType is read as a DOM document. All XPath queries below start from its
  // document element.
  XMLDocument document = (XMLDocument)recordTypeMd.getDocument();
  
  
  try{
    
    XMLDocument doc = new XMLDocument();
    // cswNSResolve is a detached element that only declares the sdows prefix. It serves as the
    // namespace resolver for every XPath below, while prefixes inside path values are resolved
    // from the input document itself.
    XMLElement cswNSResolve = (XMLElement)doc.createElement("cswNSResolve");

    cswNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", 
    "xmlns:sdows",
    "http://sdo.oracle.com/sdows");
   
    // extNSList and extNSMap are built once from the input document and shared by every path
    // expansion below.
    ArrayList extNSList = extractNSRoot((XMLElement)document.getDocumentElement()); 
   
    Hashtable extNSMap = new Hashtable();

    extractNSHt(document.getDocumentElement(), extNSMap);
    
    String currPath = "/sdows:recordTypeMd";
	
    String path=currPath+"/sdows:typeNS/text()";
    
    typeNS = getTextNodeValue(document, path, cswNSResolve);

    // A missing typeNS is replaced by the CSWConstants.NULL marker, so the namespace is never null
    // from here on. The XML index generators test for that marker.
    if(typeNS == null)
      typeNS = CSWConstants.NULL;
      
    print("typeNS :"+typeNS);
    
    path=currPath+"/sdows:typeName/text()";
    
    typeName = getTextNodeValue(document, path, cswNSResolve); 
    print("typeName:"+typeName);
    	
    // Each idPaths/path text is expanded in the context of its parent element, so namespace
    // declarations on that element or its ancestors resolve the prefixes.
    NodeList idPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:idPaths/sdows:path/text()", cswNSResolve);
		
		if(idPathNodes != null){
		
      for(int k=0; k<idPathNodes.getLength(); k++){
        Node currNode = (Node)idPathNodes.item(k);

        String idPath = expandNSPathAsStr(currNode.getNodeValue(), extNSList, extNSMap, currNode.getParentNode());
		    print("idPath :"+idPath);    

        if(idPaths == null){
          idPaths = new ArrayList();
        }
        
        idPaths.add(idPath);
        
      }
      
    }
    
    
   
    NodeList spPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:spatialPaths/sdows:pathInfo", cswNSResolve);
		
    print("spatialPaths:-");
		if(spPathNodes != null){
		    
      for(int k=0; k<spPathNodes.getLength(); k++){
      
        // Every spatial pathInfo starts with one occurrence and path info type 0. A pathInfoType
        // of CHOICE, in any letter case, also adds type 1, and numOfOccurence replaces the count.
        PathInfo pathInfo = new PathInfo();
        pathInfo.setNumOfOccurrences(1);
        pathInfo.addPathInfoType(0);
        
        Node currNode = spPathNodes.item(k);
        
        NodeList children = currNode.getChildNodes();
    		for(int j=0; j<children.getLength(); j++) {
    
    	    if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node spPathChildNode = children.item(j);

          if (spPathChildNode.getLocalName().equals("paths")){
            populatePathsNode(spPathChildNode, pathInfo, extNSList, extNSMap);
      
         }
          else if (spPathChildNode.getLocalName().equals("pathInfoType")) {
            String pathInfoType = getNodeValue(spPathChildNode);
            if(pathInfoType != null && pathInfoType.toUpperCase().equals("CHOICE"))
              pathInfo.addPathInfoType(1);
             
            print("pathInfoType:"+pathInfoType);
          }
          else if (spPathChildNode.getLocalName().equals("numOfOccurence")) {
            // numOfOccurence must be an integer. Other text throws NumberFormatException, which
            // the outer catch reports as CSW-1031; an empty element keeps 1.
            int numOfOccurence = 1;
            if(getNodeValue(spPathChildNode) != null)
              numOfOccurence = new Integer(getNodeValue(spPathChildNode)).intValue();

            pathInfo.setNumOfOccurrences(numOfOccurence);
          
            print("numOfOccurence:"+numOfOccurence);
          }
          else if(spPathChildNode.getLocalName().equals("pathSeparatorArr")){
            NodeList childNodes = spPathChildNode.getChildNodes();

            String[] pathSepInfo = null;
            ArrayList pathSepArr = null;
            for(int j1=0; j1<childNodes.getLength(); j1++) {
          
              if (!CSWProcessor.canIgnoreNode(childNodes.item(j1))){

                Node pathSepInfoNode = childNodes.item(j1);

                if (pathSepInfoNode.getLocalName().equals("pathSeparator")) {
                   pathSepInfo = 
                   processPathSeparator(pathSepInfoNode, extNSList, extNSMap);

      				      
                   print("pathSepInfo: Str[0] : "+pathSepInfo[0]);//startArrayIndex                          		      
                   print("pathSepInfo: Str[1] : "+pathSepInfo[1]);//nextArrayIndex                          		      
                   print("pathSepInfo: Str[2] : "+pathSepInfo[2]);//separatorPath                          		      
                }
              }

              if(pathSepInfo != null){
                if(pathSepArr == null){
                  pathSepArr = new ArrayList();
                  }
                pathSepArr.add(pathSepInfo);
                }
              }
              if(pathSepArr != null)
                pathInfo.setPathSepInfo(pathSepArr);	                    

           }
        
        }
       
       if(spatialPaths == null){
         spatialPaths = new ArrayList();
       }
        spatialPaths.add(pathInfo);      
      }
    }

	
	  NodeList tsPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:tsPaths/sdows:pathInfo", cswNSResolve);

    print("tsPaths:-");		
		if(tsPathNodes != null){
		    
      for(int k=0; k<tsPathNodes.getLength(); k++){
      
        // Timestamp pathInfos take their paths and a pathType such as DATE or TIMESTAMP.
        // publishRecordType stores each PathInfo's content and type as a pair in tsCols.
        PathInfo pathInfo = new PathInfo();
        pathInfo.setNumOfOccurrences(1);
        pathInfo.addPathInfoType(0);
        
        Node currNode = tsPathNodes.item(k);
        
        NodeList children = currNode.getChildNodes();
    		for(int j=0; j<children.getLength(); j++) {
    
    	    if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node spPathChildNode = children.item(j);

          if (spPathChildNode.getLocalName().equals("paths")){
            populatePathsNode(spPathChildNode, pathInfo, extNSList, extNSMap);
      
         }
         else if (spPathChildNode.getLocalName().equals("pathType")) {
            String pathType = getNodeValue(spPathChildNode);
          
            print("pathType : "+pathType);//pathType, e.g., DATE, TIMESTAMP, etc
            if(pathType != null)                 
              pathInfo.addPathType(pathType);
          }
                  
        }
       
       if(tsPaths == null){
         tsPaths = new ArrayList();
       }
        tsPaths.add(pathInfo);      
      }
    }

	
	// SRS paths are read like the id paths: one expanded string per path text, in document order.
	NodeList srsPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:srsPaths/sdows:path/text()", cswNSResolve);
		
		if(srsPathNodes != null){
		
      for(int k=0; k<srsPathNodes.getLength(); k++){
        Node currNode = (Node)srsPathNodes.item(k);

        String srsPath = expandNSPathAsStr(currNode.getNodeValue(), extNSList, extNSMap, currNode.getParentNode());
		    print("srsPath :"+srsPath);    

        if(srsPaths == null){
          srsPaths = new ArrayList();
        }
        
        srsPaths.add(srsPath);
        
      }
      
    }
   
   	path=currPath+"/sdows:idExtractorType/text()"; 
   	idExtractorType = getTextNodeValue(document, path, cswNSResolve);
   	print("idExtractorType :"+idExtractorType);

    //metaInfoNodes
    NodeList arrMetaInfoNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:sdoMetaInfo/sdows:metaInfo", cswNSResolve);
    
    // Each metaInfo element becomes one GeomMetaInfo, in document order. Position j later
    // describes SPATIALCOL<j> of the type table, so the order must follow the spatialPaths
    // entries.
    GeomMetaInfo gInfo = null;
    print("sdoMetaInfo:-");
    if(arrMetaInfoNodes != null)
    {
        
        for(int k=0; k<arrMetaInfoNodes.getLength(); k++)
          {
              Node current =arrMetaInfoNodes.item(k);
      
        gInfo = processGeomMetaInfo(current);
              
        printGeomInfo(gInfo);
    
        if(sdoMetaInfos == null)
        sdoMetaInfos = new ArrayList();
                                 
        sdoMetaInfos.add(gInfo);
          }
    }

    path=currPath+"/sdows:srsNS/text()";
    srsNS = getTextNodeValue(document, path, cswNSResolve);
   	print("srsNS : "+srsNS);

		path=currPath+"/sdows:srsNSAlias/text()";
		srsNSAlias = getTextNodeValue(document, path, cswNSResolve);
	  print("srsNSAlias : " + srsNSAlias);
		
		path=currPath+"/sdows:ftXSDRefId/text()";
		rtXSDRefId = getTextNodeValue(document, path, cswNSResolve);
		print("rtXSDRefId: "+rtXSDRefId); 
		
		path=currPath+"/sdows:genSpatialIndex/text()";
		// Read without an existence check, so an absent genSpatialIndex element reads as true.
		genSpatialIndex = getBooleanNodeValue(document, path, cswNSResolve);
		
		 if(genSpatialIndex){
        print("genSpatialIndex: true");
      }   
      else{
        print("genSpatialIndex: false");
      }  
		
		// setDomainInfo is read only when its element exists, so absence keeps false. domainInfo
		// is still parsed below, but publishRecordType stores it only when the flag is true.
		NodeList setDomainInfoFlag = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:setDomainInfo/text()", cswNSResolve);
		
		if(setDomainInfoFlag != null && setDomainInfoFlag.getLength() > 0){
		  path=currPath+"/sdows:setDomainInfo/text()";
		  setDomainInfo = getBooleanNodeValue(document, path, cswNSResolve);
		}
		
		if(setDomainInfo){
        print("setDomainInfo: true");
      }   
      else{
        print("setDomainInfo: false");
      }
		
		print("domainInfo:");
	  // Every domainInfo element adds to one shared Hashtable. A parameter named again in a later
	  // element replaces the earlier values.
	  NodeList domainInfoNode = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:domainInfo", cswNSResolve);
			
	  if(domainInfoNode != null){
	    for(int k=0; k<domainInfoNode.getLength(); k++){
	        Node current =domainInfoNode.item(k);
          if(domainInfo == null)
            domainInfo = new Hashtable();

      populateDomainInfo(current, domainInfo, extNSList, extNSMap);
	    }
     } 

     NodeList numPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:numPaths/sdows:pathInfo", cswNSResolve);
     print("numPaths:-");
		
		 if(numPathNodes != null){
		
      for(int k=0; k<numPathNodes.getLength(); k++){
        // Numeric pathInfos only read their paths child; any other child is ignored.
        PathInfo pathInfo = new PathInfo();
        pathInfo.setNumOfOccurrences(1);
        pathInfo.addPathInfoType(0);
        
        Node currNode = (Node)numPathNodes.item(k);
        
        NodeList children = currNode.getChildNodes();
    		for(int j=0; j<children.getLength(); j++) {
    
    	    if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node spPathChildNode = children.item(j);

          if (spPathChildNode.getLocalName().equals("paths")){
            populatePathsNode(spPathChildNode, pathInfo, extNSList, extNSMap);
      
         }

          
        }
       
 
        if(numPaths == null){
          numPaths = new ArrayList();
        }
        
        numPaths.add(pathInfo);
        
      }
      
     }
     
     NodeList idxPathNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:idxPaths/sdows:pathInfo", cswNSResolve);
     print("idxPaths:-");

		 if(idxPathNodes != null){
      for(int k=0; k<idxPathNodes.getLength(); k++){
        // Index pathInfos are read the same way, and only their path content is used later.
        PathInfo pathInfo = new PathInfo();
        pathInfo.setNumOfOccurrences(1);
        pathInfo.addPathInfoType(0);
        
        Node currNode = (Node)idxPathNodes.item(k);
        
        NodeList children = currNode.getChildNodes();
    		for(int j=0; j<children.getLength(); j++) {
    
    	    if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node spPathChildNode = children.item(j);

          if (spPathChildNode.getLocalName().equals("paths")){
            populatePathsNode(spPathChildNode, pathInfo, extNSList, extNSMap);
      
         }

          
        }
       
 
        if(idxPaths == null){
          idxPaths = new ArrayList();
        }
        
        idxPaths.add(pathInfo);
        
      }
      
     }
     
     // idxPathType entries are collected in document order and pair with idxPaths by position, so
     // both lists must be given in the same order.
     NodeList idxPathTypesNodes = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:idxPathTypes/sdows:idxPathType", cswNSResolve);
     print("idxPathTypes:-");
		 
		 if(idxPathTypesNodes != null){
		   for(int k=0; k<idxPathTypesNodes.getLength(); k++){
		     String[] idxPathType = processIdxPathTypes(idxPathTypesNodes.item(k));
		   
		     print("dataType: "+idxPathType[0]);                          		      
         print("dataTypeFormat: "+idxPathType[1]);
         print("indexType : "+idxPathType[2]);
		   
		     if(idxPathTypes == null){
		       idxPathTypes = new ArrayList();
		     }
		     
		     idxPathTypes.add(idxPathType);
		   }
		  }
     
      //genXMLIndex      	
		  path=currPath+"/sdows:genXMLIndex/text()";
      // genXMLIndex is read only when present, so absence keeps false and no XML index is built.
      NodeList genXMLIndexNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);
      if(genXMLIndexNodes != null && genXMLIndexNodes.getLength() > 0)  
		    genXMLIndex = getBooleanNodeValue(document, path, cswNSResolve);
		   if(genXMLIndex){
         print("genXMLIndex :  true");
         }   
      else{
        print("genXMLIndex :  false");
       }
       
      //isGML3     
      path=currPath+"/sdows:isGML3/text()";
      NodeList isGML3Nodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);
      if(isGML3Nodes != null && isGML3Nodes.getLength() > 0)  
		    isGML3 = getBooleanNodeValue(document, path, cswNSResolve);
		   if(isGML3){
         print("isGML3 :  true");
         }   
      else{
        print("isGML3 :  false");
       }
       
      //collectionPathInfo     			
			NodeList colPathInfo = ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:collectionPathInfo/sdows:collectionPathInfoItem", cswNSResolve);
		
      print("collectionPaths:-");
		  // collectionPaths is created whenever the XPath result is non-null, even with no items,
		  // and publishRecordType then stores null for an empty one. Each collectionPathInfoItem
		  // gives a PathInfo of type 2. It is added together with its geometry metadata when its
		  // sdoMetaInfoItem child is read; an item without that child is not added.
		  if(colPathInfo != null)
      {
        collectionPaths = new CollectionPathInfo();
        for(int k=0; k<colPathInfo.getLength(); k++)
        {
        
          PathInfo pathInfo = new PathInfo();
          pathInfo.addPathInfoType(2);
          Node currNode = colPathInfo.item(k);
          
          NodeList children = currNode.getChildNodes();
    		  for(int j=0; j<children.getLength(); j++) 
          {
    
    	      if (CSWProcessor.canIgnoreNode(children.item(j)))
              continue;

            Node spPathChildNode = children.item(j);

            if (spPathChildNode.getLocalName().equals("pathInfoItem"))
            {
              populateCollectionPathInfoNode(spPathChildNode, pathInfo, extNSList, extNSMap);
      
            }
            else if (spPathChildNode.getLocalName().equals("sdoMetaInfoItem"))
            {
              collectionPaths.addPathInfo(pathInfo, processGeomMetaInfo(spPathChildNode));
            }
          }
      
        }
       
       
      }
  
      //hasMultipleSRSNS      	
		  path=currPath+"/sdows:hasMultipleSRSNS/text()";
      // hasMultipleSRSNS is read only when present, so absence keeps false and the per-geometry
      // SRS lists are stored as null.
      NodeList hasMultipleSRSNSNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);
      if(hasMultipleSRSNSNodes != null && hasMultipleSRSNSNodes.getLength() > 0)  
		    hasMultipleSRSNS = getBooleanNodeValue(document, path, cswNSResolve);
		   if(hasMultipleSRSNS){
         print("hasMultipleSRSNS :  true");
         }   
      else{
        print("hasMultipleSRSNS :  false");
       }
       
     
      // The schema is always loaded: the URL or file path is opened, and its content becomes the
      // XMLType stored as the type's schema. An absent element leaves schemaUrl null; the load
      // then throws, and the catch reports CSW-1031.
      String schemaUrl = null;
      //schemaUrl          
      path=currPath+"/sdows:schemaUrl/text()";
      NodeList schemaUrlNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);
      if(schemaUrlNodes != null && schemaUrlNodes.getLength() > 0)  
		    schemaUrl = getTextNodeValue(document, path, cswNSResolve);
      
      URL schemaUrlc = createURL(schemaUrl);
      InputStream is = schemaUrlc.openStream();
      schema = XMLType.createXML(conn,is);
      is.close();

     
     // The three map documents are optional. Each is loaded only when its URL element exists,
     // otherwise null is stored in its column.
     String fullToBriefMapUrl=null;
     
     NodeList fullToBriefNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:fullToBriefMapUrl"+"/"+"text()", cswNSResolve);     

     if(fullToBriefNodes != null && fullToBriefNodes.getLength() > 0){

      path=currPath+"/sdows:fullToBriefMapUrl/text()";
      fullToBriefMapUrl = getTextNodeValue(document, path, cswNSResolve);
      
      URL fullToBriefMapUrlc = createURL(fullToBriefMapUrl);
      is = fullToBriefMapUrlc.openStream();
      briefMap = XMLType.createXML(conn,is);
      is.close();

     }
     
     String fullToSummaryMapUrl=null;
     
     NodeList fullToSummaryNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:fullToSummaryMapUrl"+"/"+"text()", cswNSResolve);     

     if(fullToSummaryNodes != null && fullToSummaryNodes.getLength() > 0){

      
      path=currPath+"/sdows:fullToSummaryMapUrl/text()";
      fullToSummaryMapUrl = getTextNodeValue(document, path, cswNSResolve);
      URL fullToSummaryMapUrlc = createURL(fullToSummaryMapUrl);
      is = fullToSummaryMapUrlc.openStream();
      summaryMap = XMLType.createXML(conn,is);
      is.close();
      
     }

     String fullToDcmiMapUrl=null;
      
      NodeList fullToDcmiNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(currPath+"/sdows:fullToDcmiMapUrl"+"/"+"text()", cswNSResolve);     

     if(fullToDcmiNodes != null && fullToDcmiNodes.getLength() > 0){

      path=currPath+"/sdows:fullToDcmiMapUrl/text()";
      fullToDcmiMapUrl = getTextNodeValue(document, path, cswNSResolve);
      
      URL fullToDcmiMapUrlc = createURL(fullToDcmiMapUrl);
      is = fullToDcmiMapUrlc.openStream();
      dcmiMap = XMLType.createXML(conn,is);
      is.close();
    }
      
      //setRecordViewMap
     
      path=currPath+"/sdows:setRecordViewMap/text()";
      NodeList recordViewNodes = 
        ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);     

      // setRecordViewMap is read only when present, and the item list is parsed only when it is
      // true.
      if(recordViewNodes != null && recordViewNodes.getLength() > 0){
		    setRecordViewMap = getBooleanNodeValue(document, path, cswNSResolve);
      }
      //END setRecordViewMap
      //recordViewMapList
      if(setRecordViewMap){
        path=currPath+"/sdows:recordViewMapList/sdows:recordViewMapItem";
          NodeList recordViewMapItemNodes = 
            ((XMLElement)document.getDocumentElement()).selectNodes(path, cswNSResolve);  
          if(recordViewMapItemNodes != null && recordViewMapItemNodes.getLength() > 0){
            recordViewMapList = new ArrayList();
            processRecordViewMap(conn, recordViewMapItemNodes, recordViewMapList);
            // If no item produced a list, the flag is switched off so publishRecordType skips the
            // maps.
            if(recordViewMapList.size() == 0)
              setRecordViewMap = false;
          }           
      }                                
	
} catch(Exception e){
	
	// Every failure while reading is turned into CSW-1031 with the original exception as cause.
	if(debug)
	  e.printStackTrace(System.out);
    CSWProcessor.throwCSWException("", "CSW-1031", e);
   }  
  
  
  // Runs only after the whole document has been read. The raw ArrayList and Hashtable values match
  // the typed parameters because of how they were filled above.
  publishRecordType(conn,
                     typeNS,
                     typeName,
                     idPaths,
                     spatialPaths,
                     tsPaths,                   
                     schema,
                     briefMap,
                     summaryMap,
                     dcmiMap,
                     srsPaths,
                     idExtractorType,
                     sdoMetaInfos,
                     srsNS,
                     srsNSAlias,
                     rtXSDRefId,
                     genSpatialIndex,
                     setDomainInfo,
                     domainInfo,
                     setRecordViewMap,
                     recordViewMapList,
                     numPaths,
                     idxPaths,
                     idxPathTypes,
                     genXMLIndex,
                     isGML3,
                     collectionPaths,
                     hasMultipleSRSNS);

  }

  /**
   * Builds a GeomMetaInfo in two passes. The first counts dimElem children and reads srId,
   * sdoIndexDimension, srsNs and srsNsAlias, since the constructor needs the dimension count. The
   * second fills each dimElem's name, bounds and tolerance by position. srId defaults to -1 and
   * sdoIndexDimension to 2. Numeric text that does not parse throws NumberFormatException.
   * Example: three dimElem children give nDims 3, filled at indexes 0 to 2.
   */
  private static GeomMetaInfo processGeomMetaInfo(Node parentNode)
  {

    GeomMetaInfo gInfo = null;
    int nDims = 0; 
    int srsId = -1;

    String srsNSVal = null;
    String srsNsAliasVal = null;
    int dimIdx=0;


 
    int spatialIndexDim = 2;
    NodeList children = parentNode.getChildNodes();
      if(children != null){
        for(int j=0; j<children.getLength(); j++) {
    
          if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node currNode = children.item(j);

          if (currNode.getLocalName().equals("srId")){
            srsId = new Integer(getNodeValue(currNode)).intValue();
          }else if (currNode.getLocalName().equals("dimElem")) 
            nDims++;
          else if(currNode.getLocalName().equals("sdoIndexDimension"))
            spatialIndexDim = new Integer(getNodeValue(currNode)).intValue();
          else if(currNode.getLocalName().equals("srsNs"))
            srsNSVal = getNodeValue(currNode);
          else if(currNode.getLocalName().equals("srsNsAlias"))
            srsNsAliasVal = getNodeValue(currNode);
        }  
      }    
    
    gInfo = new GeomMetaInfo(nDims);
    gInfo.setSRID(srsId);
    gInfo.setSpatialIndexDimension(spatialIndexDim);
    gInfo.setSRSNS(srsNSVal);
    gInfo.setSRSNSAlias(srsNsAliasVal);
    
    if(children != null){
        // dimIdx starts at -1 and rises on each dimElem, so the first dimension fills index 0.
        dimIdx=-1;    
        for(int j=0; j<children.getLength(); j++) {
    
          if (CSWProcessor.canIgnoreNode(children.item(j)))
            continue;

          Node currNode = children.item(j);

          if (currNode.getLocalName().equals("dimElem")) {
             dimIdx++;
             
            NodeList dimElemChildren = currNode.getChildNodes();
            for(int l=0;l<dimElemChildren.getLength();l++)
            {
              if (CSWProcessor.canIgnoreNode(dimElemChildren.item(l)))
              continue;
              Node currDimElem = dimElemChildren.item(l);
              if(currDimElem.getLocalName().equals("dimName")){
                   gInfo.setDimName( dimIdx, 
                                     getNodeValue(currDimElem));
              }else if(currDimElem.getLocalName().equals("lowerBound")){
                   gInfo.setLB(dimIdx, 
                               new Double(getNodeValue(currDimElem)).doubleValue());
              }else if(currDimElem.getLocalName().equals("upperBound")){
                   gInfo.setUB(dimIdx, 
                               new Double(getNodeValue(currDimElem)).doubleValue());
              }else if(currDimElem.getLocalName().equals("tolerance")){
                   gInfo.setTolerance(dimIdx, 
                                      new Double(getNodeValue(currDimElem)).doubleValue());
              }
            }
          }
        }  
      }    
    return gInfo;
  
  }
  
  /**
   * Turns each recordViewMapItem into a list of its values in child order: the texts of
   * recordTypeNS, viewSrcName, targetTypeName and mapType, and for mapInfoUrl the document loaded
   * from that URL as an XMLType. publishRecordType reads the list by position, so the children
   * must appear in that order. Ignorable nodes and other element names are skipped. SQL and IO
   * errors become CSW-1031 with the cause.
   */
  static void processRecordViewMap(Connection conn,
                            NodeList recordViewMapItemNodes, 
                            ArrayList<ArrayList<Object>> recordViewMapList) 
                            throws CSWException{
                          
    try{
    for(int i = 0; i<recordViewMapItemNodes.getLength(); i++){
         Node current =recordViewMapItemNodes.item(i);

          if (CSWProcessor.canIgnoreNode(current))
            continue;

          if(!current.getLocalName().equals("recordViewMapItem"))
            continue;
                        
        NodeList recordViewMapChild = current.getChildNodes();
        ArrayList viewMapList = new ArrayList();
    	    for(int j=0; j<recordViewMapChild.getLength(); j++) {
            
    	    if (CSWProcessor.canIgnoreNode(recordViewMapChild.item(j)))
            continue;

          Node child = recordViewMapChild.item(j);

          if (child.getLocalName().equals("recordTypeNS")) {
            viewMapList.add(getNodeValue(child)); 
          }
          else if (child.getLocalName().equals("viewSrcName")) {
            viewMapList.add(getNodeValue(child));
          }
          else if (child.getLocalName().equals("targetTypeName")) {
            viewMapList.add(getNodeValue(child));
          }
          else if (child.getLocalName().equals("mapInfoUrl")) {
         
            String urlStr = getNodeValue(child);
            URL urlc = createURL(urlStr);
            InputStream is = urlc.openStream();
            XMLType mapDoc = XMLType.createXML(conn,is);
            is.close();
            
            viewMapList.add(mapDoc);  
          }
          else if (child.getLocalName().equals("mapType")) {
            viewMapList.add(getNodeValue(child));
        }
      }
        recordViewMapList.add(viewMapList);
    }       
    }catch(SQLException e){
      CSWProcessor.throwCSWException("", "CSW-1031", e);
    }catch(IOException e){
      CSWProcessor.throwCSWException("", "CSW-1031", e);
    }    
  }
  
    /**
     * Reads the path children of a pathInfoItem's paths element. Each text is expanded into a
     * Path, with namespaces resolved at that path node, and added to the PathInfo in order. Other
     * children are skipped.
     */
    static void populateCollectionPathInfoNode(Node parentNode, PathInfo path,
                                     ArrayList nsList, Hashtable nsMap) throws CSWException{
  
    NodeList pInfoChildren = parentNode.getChildNodes();
      for(int j=0; j<pInfoChildren.getLength(); j++) {
    
        if (CSWProcessor.canIgnoreNode(pInfoChildren.item(j)))
            continue;

          Node currNode = pInfoChildren.item(j);
          if (currNode.getLocalName().equals("paths")){
            NodeList children = currNode.getChildNodes();
            
            for(int k=0; k<children.getLength(); k++)
            {
               Node currNodePath = children.item(k);
               if(CSWProcessor.canIgnoreNode(currNodePath))
                  continue;
               if(!currNodePath.getLocalName().equals("path"))
                 continue;
                                                    
               String pathVal = getNodeValue(currNodePath);
      
               print("pathVal:"+pathVal);
               if(pathVal != null){
                 Path pathContent = expandNSPath(pathVal, nsList, nsMap, currNodePath);
                 print("pathContent:"+pathContent.getValue());                                                
                 path.addPath(pathContent);                        
               }
            }
         }
        }
      
  }
 
 
  /**
   * Defaults preferSharedImage to false.
   */
  public static String prepareForExportAllRecordTypes(OracleConnection conn)
                                                      throws SQLException{
    return prepareForExportAllRecordTypes(conn, false);
  }
  
  /**
   * Calls mdsys.sdo_csw_process.prepare_for_export_all and returns its string result. The flag is
   * passed as the text TRUE or FALSE, not as a boolean.
   */
  public static String prepareForExportAllRecordTypes(OracleConnection conn,
                                                      boolean preferSharedImage)
                                                      throws SQLException{
                               	                              	                              	    
    String dbStr = null;
    java.sql.CallableStatement cstmt = null;
    try{
      dbStr = " begin ? := mdsys.sdo_csw_process.prepare_for_export_all(?); end;";
       cstmt = conn.prepareCall(dbStr);
       cstmt.registerOutParameter(1, Types.VARCHAR);
       
       if(preferSharedImage)
         cstmt.setString(2, "TRUE");
       else
         cstmt.setString(2, "FALSE");   
       cstmt.execute();
       return cstmt.getString(1);
    }
    finally{
      if(cstmt != null)cstmt.close();
       Util.WLSClearStatement(conn, dbStr, false);    
    }
  }
  
  
  
  /**
   * Defaults preferSharedImage to false.
   */
  public static String prepareForExportUserRecordTypes(OracleConnection conn)
                                                       throws SQLException{
    return prepareForExportUserRecordTypes(conn, false);
  }
  
  /**
   * Same pattern as the export of all types, but calls prepare_for_export_user.
   */
  public static String prepareForExportUserRecordTypes(OracleConnection conn, 
                                                      boolean preferSharedImage)
                                                      throws SQLException{
                                                      
    String dbStr = null;  
    java.sql.CallableStatement cstmt = null;
    try{
      dbStr = " begin ? := mdsys.sdo_csw_process.prepare_for_export_user(?) ; end;";
      cstmt = conn.prepareCall(dbStr);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      
      if(preferSharedImage)
        cstmt.setString(2, "TRUE");
      else
        cstmt.setString(2, "FALSE");      
      
      cstmt.execute();
      return cstmt.getString(1);
    }
    
    finally{
      if(cstmt != null)cstmt.close();
       Util.WLSClearStatement(conn, dbStr, false);    
    }
  }

  /**
   * Defaults preferSharedImage to false.
   */
  public static String prepareForExportRecordTypes(OracleConnection conn, 
                                                ArrayList<String[]> recordTypes)
                                                throws SQLException{
    return prepareForExportRecordTypes(conn, recordTypes, false);
  }

  /**
   * Each String[] contributes its first two entries as a two-element MDSYS.STRINGLIST, and the
   * lists form an MDSYS.STRINGLISTLIST in the given order. Further entries are ignored, and a
   * shorter array throws ArrayIndexOutOfBoundsException. An empty list passes an empty outer
   * collection.
   */
  public static String prepareForExportRecordTypes(OracleConnection conn, 
                                                ArrayList<String[]> recordTypes, 
                                                boolean preferSharedImage)
                                                throws SQLException{
    String dbStr = null;
    OracleCallableStatement cstmt = null;
    try{
      
      // Both collection descriptors are looked up on this connection before any ARRAY is built.
      // The inner one types each pair, and the outer one types the list of pairs.
      ArrayDescriptor ad1 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn);
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST", conn);
                                                         
      Datum[] rParams = new Datum[recordTypes.size()];
    
      for(int i=0; i<recordTypes.size(); i++){
        String[] params = (String[])recordTypes.get(i);
      
        Datum[] rTypeParams = new Datum[2];
        for(int k=0; k<2; k++){
          rTypeParams[k] = new CHAR(params[k], CHAR.DEFAULT_CHARSET);
        }
      
      
        ARRAY rtParamArray = new ARRAY(ad1, conn, rTypeParams);
        rParams[i] = rtParamArray;
      
      }
      ARRAY rtParamsOut = new ARRAY(ad, conn, rParams);
       
      dbStr = " begin ? := mdsys.sdo_csw_process.prepare_for_export_fts(?, ?); end;";
       cstmt = (OracleCallableStatement)conn.prepareCall(dbStr);
       cstmt.registerOutParameter(1, Types.VARCHAR);
      
      cstmt.setARRAY(2, rtParamsOut);     
                                                        
      if(preferSharedImage)
        cstmt.setString(3, "TRUE");
      else
        cstmt.setString(3, "FALSE");      
    
      cstmt.execute();
      return cstmt.getString(1);   
    
    }
    finally{
      if(cstmt != null)cstmt.close();
      Util.WLSClearStatement(conn, dbStr, false);    
     }
  
  }

  public static void initializeAfterImport(OracleConnection conn)
                                           throws SQLException, Exception{
    initializeAfterImport(conn, false); 
  }

  /**
   * Restores record types after an import in two phases. First
   * mdsys.sdo_csw_process.initialize_after_import runs. Then each row of CSW_Record_Types_exp$ is
   * processed: the owner gets create rights, the sequence is recreated from its exported position,
   * geometry metadata and the spatial and XML indexes are optionally rebuilt, and the grants, role
   * and processing logic are recreated.
   */
  public static void initializeAfterImport(OracleConnection conn, 
                                           boolean preferSharedImage)
                                           throws SQLException, Exception{
    
    
    String dbStr = null;
    OraclePreparedStatement stmt = null;
    OracleResultSet rset = null;
    
    java.sql.CallableStatement cstmt = null;
    try{
      dbStr = " begin mdsys.sdo_csw_process.initialize_after_import; end;";
      cstmt = conn.prepareCall(dbStr);
      cstmt.execute();
    }
    
    finally{
      if(cstmt != null)cstmt.close();
       Util.WLSClearStatement(conn, dbStr, false);    
    }
    
    try{
    
      //get the exported record types
      dbStr =
        " select recordTypeId, idxPaths, idxPathTypes, xtidxCreated, "+
        "TypeName, TypeNameNS,   dataPointer, spatialArrList "+
        "from CSW_Record_Types_exp$ ";
      
      // One statement and cursor serve the whole loop. They are closed in the outer finally after
      // all rows, or on error.
      stmt  = (OraclePreparedStatement)conn.prepareStatement(dbStr);
      rset = (OracleResultSet)stmt.executeQuery();
      
      int recordTypeId = -1;
      ArrayList idxPaths = null;
      ArrayList idxPathTypes = null;
      String typeName = null;
      String typeNS = null;
      String dataPointer = null;
      String xtIdxCreated = null;
      String userLogin = null;
      int spatialColCount = 0;
      // Every per-row value is reset at the start of each row, so nothing carries over from the
      // previous type.
      while(rset.next()){
        recordTypeId = -1;
        idxPaths = null;
        boolean hasXMLIndex = false;
        idxPathTypes = null;
        typeName = null;
        typeNS = null;
        xtIdxCreated = null;
        userLogin = null;
        dataPointer = null;
        spatialColCount = 0;
        Datum[] carr = null;
        recordTypeId = rset.getInt(1);


        // Index paths are read as a collection of strings, as in createXMLTableIndex.
        if(rset.getObject(2) != null){
          print("Index col not null");
          carr = JDBCUtil.safeCastARRAY(rset, 2).getOracleArray();
          print("array size: "+carr.length);
          idxPaths = new ArrayList();
          for(int i =0; i<carr.length; i++){
            idxPaths.add(((CHAR)carr[i]).getString());
          }
        }
  
        if(rset.getObject(3) != null){
          print("Index col types not null");
          carr = JDBCUtil.safeCastARRAY(rset, 3).getOracleArray();
          print("array size: "+carr.length);
          idxPathTypes = new ArrayList();
          // Index types are read three at a time from the flat triples stored at publish time.
          for(int i =0; i<carr.length; i=i+3){
            String pathTypeName = ((CHAR)carr[i]).getString();
            String pathTypeFormat = null;
            String indexType = null;
             
            if(carr[i+1] != null)
              pathTypeFormat = ((CHAR)carr[i+1]).getString();
               
            if(carr[i+2] != null)
              indexType = ((CHAR)carr[i+2]).getString();
               
            String[] typeInfo = new String[3];
            typeInfo[0] = pathTypeName;
            typeInfo[1] = pathTypeFormat;
            typeInfo[2] = indexType;      
             
            idxPathTypes.add(typeInfo);
          }
        }
        
        // Here any non-null xtidxCreated counts as an existing XML index, not only Y.
        if(rset.getString(4) != null){
          hasXMLIndex = true;
        }
        
        if(rset.getString(5) != null){
          typeName = rset.getString(5);
          // typeName and the owner name pass through oracle.spatial.util.Util.checkSQLName with
          // their maximum lengths. Both are later concatenated into SQL text.
          typeName = oracle.spatial.util.Util.checkSQLName(typeName, CacheConstants.TypeNameMaxLen);
        }
        
        if(rset.getString(6) != null){
          typeNS = rset.getString(6);
        }
        

        if(rset.getString(7) != null){
          dataPointer = rset.getString(7);
          // The owner is the part of dataPointer before the dot; for U1.CSW_RT_7$ it is U1.
          userLogin = dataPointer.substring(0, dataPointer.indexOf("."));
        }
        userLogin = oracle.spatial.util.Util.checkSQLName(userLogin, CacheConstants.ObjNameMaxLen);
        // The element count of spatialArrList gives how many collection tables to grant below,
        // numbered _cl1$ up to that count.
        if(rset.getObject(8) != null){
           spatialColCount = JDBCUtil.safeCastARRAY(rset, 8).getOracleArray().length;
          }
          
        
        //attach the correct resources to the user
        
        StringBuffer attachUserStr = new StringBuffer("");
        OraclePreparedStatement stmt2 = null;
        attachUserStr.append(" declare dmlStr varchar2(4000); begin ");
        // The owner needs create table and create sequence before its sequence and any indexes are
        // recreated in the next block.
        attachUserStr.append(" dmlStr := ' grant create table, create sequence to "+userLogin+"';");
        attachUserStr.append("execute immediate dmlStr;");
        attachUserStr.append("end;");
        print(" dbStr : "+attachUserStr.toString());
        
        try{
          stmt2  = (OraclePreparedStatement)conn.prepareStatement(attachUserStr.toString());
        
          stmt2.execute();
        }
        finally{
          if(stmt2!=null)
            stmt2.close();
          Util.WLSClearStatement(conn, attachUserStr.toString(), true);
        }
        
        StringBuffer xmlIndexSql = new StringBuffer("");
        xmlIndexSql.append("declare ");
        xmlIndexSql.append("dmlStr varchar2(4000);");
        xmlIndexSql.append("startCounter number;");
        
        
        xmlIndexSql.append("  type                    cursor_type is REF CURSOR; ");
        xmlIndexSql.append(" query_crs               cursor_type ; ");
        
        xmlIndexSql.append(" begin ");
        
        
        // The sequence is recreated to continue from the last_number stored in all_sequences_exp$
        // for this owner and RT_<id>_SQ$, so ids issued after import continue from there. A
        // missing row makes the select into raise.
        xmlIndexSql.append(" select last_number into startCounter from "+
          "all_sequences_exp$ where SEQUENCE_OWNER = '"+userLogin+"' and sequence_name ='"+
          "RT_"+recordTypeId+"_SQ$'; ");
        xmlIndexSql.append(" begin ");
        xmlIndexSql.append(" dmlStr := ' drop sequence "+userLogin+
        		       ".rt_"+recordTypeId+
        		       "_sq$ ';");
        xmlIndexSql.append("execute immediate dmlStr;");
        xmlIndexSql.append(" EXCEPTION WHEN OTHERS THEN null; END; "); 
        xmlIndexSql.append(" dmlStr :=" +
                     " ' create  sequence "+userLogin+
                     ".rt_"+recordTypeId+"_sq$ " +
                     "START WITH ' || startCounter|| '  NOCACHE';");

        xmlIndexSql.append("execute immediate dmlStr;");

        
        // With preferSharedImage, the geometry metadata of CSW_RT_<id>$ is copied row by row from
        // all_sdo_geom_metadata_exp$. Each geometry column gets a spatial index named
        // <table>_<column>, with sdo_indx_dims set to the number of dimensions in that row.
        if(preferSharedImage){
          
          xmlIndexSql.append(" dmlStr :=    " +
          "' select *  from all_sdo_geom_metadata_exp$ where owner = ''"+userLogin+"'' " +
          "and table_name = ''CSW_RT_"+recordTypeId+"$''"+" ';");
          
          xmlIndexSql.append(" OPEN query_crs FOR dmlStr; ");
          xmlIndexSql.append(" LOOP ");
          xmlIndexSql.append(" declare  ");
          xmlIndexSql.append(" l_OWNER VARCHAR2(32); ");
          xmlIndexSql.append(" l_TABLE_NAME VARCHAR2(32); ");
          xmlIndexSql.append(" l_COLUMN_NAME VARCHAR2(1024); ");
          xmlIndexSql.append(" l_CNT  NUMBER; ");
          xmlIndexSql.append(" l_DIMINFO MDSYS.SDO_DIM_ARRAY; ");
          xmlIndexSql.append(" l_SRID NUMBER; ");
          
          xmlIndexSql.append(" begin ");
          
          xmlIndexSql.append(" FETCH query_crs into "+
          "l_OWNER, l_TABLE_NAME, l_COLUMN_NAME, l_DIMINFO, l_SRID; ");
          // The loop ends when the cursor returns no more rows, and the cursor is closed after the
          // loop.
          xmlIndexSql.append(" EXIT when query_crs%NOTFOUND ; ");
          
          
          
          xmlIndexSql.append("  mdsys.sdo_meta.change_all_sdo_geom_metadata(l_OWNER, l_TABLE_NAME, l_COLUMN_NAME,"+
										  " l_DIMINFO, l_SRID); ");
          xmlIndexSql.append(" begin ");
          xmlIndexSql.append(" l_CNT := l_DIMINFO.count; ");
          xmlIndexSql.append(" dmlStr := ' drop index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME ;");
          xmlIndexSql.append("execute immediate dmlStr;");
          xmlIndexSql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

          xmlIndexSql.append(" dmlStr := '  create index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME "+
			  " || ' on  ' || l_OWNER ||'.'|| l_TABLE_NAME || '(' || l_COLUMN_NAME || ')"+
			  " indextype is mdsys.spatial_index parameters (''sdo_indx_dims='|| l_CNT || ''')';");
          xmlIndexSql.append("execute immediate dmlStr;");
          xmlIndexSql.append(" END; ");

          xmlIndexSql.append(" END LOOP; ");
          xmlIndexSql.append(" CLOSE query_crs; ");
        }

            
            // The XML index is rebuilt only with preferSharedImage and an existing index flag. It
            // uses the Imp generators with the owner name from dataPointer, then drops the
            // parameter as at publish time.
            if(preferSharedImage && hasXMLIndex){
      
              xmlIndexSql.append(" begin ");
              xmlIndexSql.append(" dmlStr := ' drop index "+userLogin+
          			 ".csw_rt_"+recordTypeId+
          			 "$_idx ';");
                  
              xmlIndexSql.append("execute immediate dmlStr;");
              xmlIndexSql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");	
               
              xmlIndexSql.append(" dmlStr := "+
                 generateXMLTableIndexImp(userLogin, typeNS, typeName, 
                 idxPaths, idxPathTypes, recordTypeId)+";");
              xmlIndexSql.append("execute immediate dmlStr;");

              xmlIndexSql.append(" dmlStr := "+
                 generateCreateXMLTableIndexImp(userLogin, typeNS, typeName, 
                 idxPaths, idxPathTypes, recordTypeId)+";");    
                 
              xmlIndexSql.append("execute immediate dmlStr;");
                 
              xmlIndexSql.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''"+
                        typeName+"''); end; '; ");
              xmlIndexSql.append("execute immediate dmlStr;");
              
              // The per-column indexes follow the same code 1 and code 0 rules as publishing, with
              // the owner and id written into the text from Java.
              for(int h=0; h<idxPathTypes.size(); h++){
                String[] idxPathType = (String[])idxPathTypes.get(h);
                if(idxPathType[2] != null){
                  if(idxPathType[2].equals("1")){
                     xmlIndexSql.append(" begin ");
                     xmlIndexSql.append(" dmlStr := ' drop index "+userLogin+
							     ".csw_rt_"+recordTypeId+
							     "$_idx_n"+h+" ';");
                     xmlIndexSql.append("execute immediate dmlStr;");
                     xmlIndexSql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

                     xmlIndexSql.append(" dmlStr := '  create index "+userLogin+
							     ".csw_rt_"+recordTypeId+
							     "$_idx_n"+h+" on "+userLogin+
							     ".csw_rt_"+recordTypeId+"$_RV(indexCol"+h+") '; ");
                     xmlIndexSql.append("execute immediate dmlStr;");
                     }
                  else if(idxPathType[2].equals("0")){
                    xmlIndexSql.append(" begin ");
                    xmlIndexSql.append(" dmlStr := ' drop index "+userLogin+
							     ".csw_rt_"+recordTypeId+
							     "$_idx_n"+h+" ';");
                    xmlIndexSql.append("execute immediate dmlStr;");
                    xmlIndexSql.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

                    xmlIndexSql.append(" dmlStr := '  create unique index "+userLogin+
							     ".csw_rt_"+recordTypeId+
							     "$_idx_n"+h+" on "+userLogin+
							     ".csw_rt_"+recordTypeId+"$_RV(indexCol"+h+") '; ");
                    xmlIndexSql.append("execute immediate dmlStr;");
                    }
                  }
                }
              }
        
        
        
        xmlIndexSql.append(" end;");

        
        try{
          stmt2  = (OraclePreparedStatement)conn.prepareStatement(xmlIndexSql.toString());
        
          print(" dbStr : "+xmlIndexSql.toString());
          stmt2.executeUpdate();
        }
        finally{
          if(stmt2!=null)
            stmt2.close();
          Util.WLSClearStatement(conn, xmlIndexSql.toString(), true);
        }
        
        //attach the right permissions to the current type table
        
        StringBuffer allOptionSql = new StringBuffer("");
        allOptionSql.append(" declare dmlStr varchar2(4000); begin ");
        // mdsys receives all rights with grant option on the type table.
        allOptionSql.append(" dmlStr := ' grant all on "+userLogin+".CSW_RT_"+recordTypeId+"$ to mdsys with grant option';");
        allOptionSql.append("execute immediate dmlStr;");
        allOptionSql.append("end;");
        
        print(" dbStr : "+allOptionSql.toString());
        
        try{
          stmt2  = (OraclePreparedStatement)conn.prepareStatement(allOptionSql.toString());
        
          stmt2.execute();
        }
        finally{
          if(stmt2!=null)
            stmt2.close();
          Util.WLSClearStatement(conn, allOptionSql.toString(), true);
        }
        
        //create the roles associated with the type
        StringBuffer roleSql = new StringBuffer("");
        try{
          // Any role of the same name is dropped first, ignoring errors, and then created again.
          // The commit that follows ends this step before the grants.
          roleSql.append("declare dmlStr varchar2(4000); begin "+ 
	        "begin dmlStr := ' drop role csw_typerole_"+recordTypeId+"'; "+ 
	        "execute immediate dmlStr;  exception when others then null; "+  
	        "end; dmlStr := ' create role csw_typerole_"+recordTypeId+"'; "+ 
	        "execute immediate dmlStr; end;");
       
	      stmt2  = (OraclePreparedStatement)conn.prepareStatement(roleSql.toString());
           
	      stmt2.execute();       
         }
        finally{
          if(stmt2!=null)
            stmt2.close();           
          Util.WLSClearStatement(conn, roleSql.toString(), true);    
         }
          conn.commit();
        
        //grant the type table and sequence to the type role and the admin user
        try{
          roleSql = new StringBuffer();
          // Grants the type table and sequence to the recreated role and to spatial_csw_admin_usr,
          // as publishing does.
          roleSql.append(" declare dmlStr varchar2(4000);  begin dmlStr := ' grant all on "+userLogin+
          ".CSW_RT_"+recordTypeId+"$ to csw_typerole_"+recordTypeId+
          "'; execute immediate dmlStr; dmlStr := ' grant all on "+userLogin+
          ".rt_"+recordTypeId+"_sq$ to csw_typerole_"+recordTypeId+
          "'; execute immediate dmlStr; dmlStr := ' grant all on "+userLogin+
          ".CSW_RT_"+recordTypeId+"$ to spatial_csw_admin_usr'; execute immediate dmlStr; "+
          "dmlStr := ' grant all on "+userLogin+".rt_"+recordTypeId+
          "_sq$ to spatial_csw_admin_usr'; execute immediate dmlStr; end;");
       
          stmt2  = (OraclePreparedStatement)conn.prepareStatement(roleSql.toString());
        
          stmt2.execute();       
        }
        finally{
            if(stmt2!=null)
             stmt2.close();           
            Util.WLSClearStatement(conn, roleSql.toString(), true);    
        }
        
        // Collection tables are granted as _cl1$ to _cl<count>$, matching the numbering used when
        // publishing.
        for(int idx = 0; idx < spatialColCount; idx++){
          
          try{
            
               roleSql = new StringBuffer();
               int clIdx = idx+1;
               roleSql.append(" declare dmlStr varchar2(4000);  begin  dmlStr := ' grant all on "+userLogin+
               ".CSW_RT_"+recordTypeId+"_cl"+clIdx+"$ to csw_typerole_"+recordTypeId+
               "'; execute immediate dmlStr; dmlStr := ' grant all on "+userLogin+
               ".CSW_RT_"+recordTypeId+"_cl"+clIdx+
               "$ to spatial_csw_admin_usr'; execute immediate dmlStr; end;");                                               
            
               stmt2  = (OraclePreparedStatement)conn.prepareStatement(roleSql.toString());
               stmt2.execute();
            
            }
            finally{
                if(stmt2!=null)
                stmt2.close();           
                Util.WLSClearStatement(conn, roleSql.toString(), true);    
            }
          
        }
        
        // The _RV table is granted only when the exported row showed an XML index.
        if(hasXMLIndex){
         
          try{
            roleSql = new StringBuffer("");
            roleSql.append(" declare dmlStr varchar2(4000); begin dmlStr := ' grant all on  "+userLogin+
            ".CSW_RT_"+recordTypeId+"$_RV to csw_typerole_"+recordTypeId+
            "'; execute immediate dmlStr; dmlStr := ' grant all on  "+userLogin+
            ".CSW_RT_"+recordTypeId+"$_RV to spatial_csw_admin_usr'; execute immediate dmlStr; end;");                                               
            
             stmt2  = (OraclePreparedStatement)conn.prepareStatement(roleSql.toString());
             stmt2.execute();
            
          }
          finally{
                if(stmt2!=null)
                stmt2.close();           
                Util.WLSClearStatement(conn, roleSql.toString(), true);    
          }
        }
        
        //generate the record type specific processing logic
        
		StringBuffer logicSql = new StringBuffer("");
		// Regenerates the record type's processing logic, with namespace first and then name, as
		// at the end of publishing.
		logicSql.append("begin mdsys.sdo_csw_process.genRecordTypeProcessingLogic(? , ?) ; end;");
          
          try{
            stmt2  = (OraclePreparedStatement)conn.prepareStatement(logicSql.toString());
            stmt2.setString(1, typeNS);
            stmt2.setString(2, typeName);
            
            stmt2.executeUpdate(); 
              
          }
          finally{
            if(stmt2!=null)
              stmt2.close();
            Util.WLSClearStatement(conn, logicSql.toString(), true);
          }
        
      }
      
    }catch(SQLException e){
      // Unlike most methods here, this trace is printed whether or not debug is set; the exception
      // is then rethrown.
      e.printStackTrace(System.out);
      throw e;
    }
    finally{
    
      // Closes the query statement and clears its text once the loop ends or an error occurs.
      if(stmt!=null)
        stmt.close();
        
      Util.WLSClearStatement(conn, dbStr, true);
      
    }                                            
  
 }
 
 /**
  * Same index text as generateCreateXMLTableIndex, but with the owner and id written into the
  * literal from Java, so it needs no currUser or recordTypeId variable. Example for owner U1, id 7
  * and type T: "create index U1.csw_rt_7$_idx on U1.csw_rt_7$ p (p.datacol) indextype is
  * xdb.xmlindex parameters ('param T ')".
  */
 private static String generateCreateXMLTableIndexImp(String user,
                                                      String typeNS, 
    String typeName, ArrayList pathContents, ArrayList idxTypes, int recordTypeId){
    StringBuffer createIndexStr = 
    new StringBuffer("' create index "+user+".csw_rt_" + recordTypeId + "$_idx on "+
    user+".csw_rt_"+ recordTypeId +
                     "$ p (p.datacol) indextype is xdb.xmlindex parameters "+
                     "(''param "+typeName+" '')'");
                                       
    return createIndexStr.toString();
                     
  }
   
  
   /**
    * Builds the same registerparameter expression as generateXMLTableIndex, with one difference in
    * prefix numbering. typeNS is not mapped in advance, so numbering starts at xtns0 with the
    * first namespace found in the paths, and typeNS gets a prefix only if it occurs in them.
    */
   private static String generateXMLTableIndexImp(String user,
                                                  String typeNS, 
                                               String typeName, 
                                               ArrayList pathContents,
                                               ArrayList idxTypes, int recordTypeId){
    
    //determine the aliased paths and the namespaces

     
     int nsCounter = 0;
     Hashtable nsPrefixes = new Hashtable();

     if(pathContents != null){
         
         
         //populate the namespace aliases table
         for(int i=0; i<pathContents.size(); i++){

           StringTokenizer st = new StringTokenizer((String)pathContents.get(i), CacheConstants.SPATIALPATHELEMSEP);

           while(st.hasMoreElements()){

               String elem = (String)st.nextElement();
          
               String urlPart = getNsUrlSegment(elem);
               String namePart = getNameSegment(elem);
            
               if(urlPart == null || urlPart.equals(CSWConstants.NULL) ){
                 
                 continue;
               } else{
        
               if(nsPrefixes.get(urlPart) == null){
                 // Prefixes are assigned in the order the namespaces first appear across all
                 // paths.
                 nsPrefixes.put(urlPart, "xtns"+nsCounter);
                 nsCounter++;
                 }                
               }
             }   
           }
         }
      
      //determine aliased list of column paths (tables and column paths)                   
      ArrayList aliasedColList = getAliasedColList(nsPrefixes, pathContents);

      StringBuffer ins = 
       new StringBuffer("' begin dbms_xmlindex.registerparameter(''"+typeName+
                        "'', '' xmltable csw_rt_'|| recordTypeId ||'$_RV ");
      
      // The namespace clause follows the same rule as in generateXMLTableIndex: it is written only
      // for real namespaces, with commas between entries in Hashtable order.
      if(nsPrefixes.size() > 0 && isNotNullNSHt(nsPrefixes)){
        ins.append(" XMLNamespaces (");
        
        Enumeration keys = nsPrefixes.keys();
                
        while(keys.hasMoreElements()){
          
          String tmpNs = (String)keys.nextElement();
          String tmpPrefix = (String)nsPrefixes.get(tmpNs);

          if(!tmpNs.equals(CSWConstants.NULL)){

            ins.append("''''"+tmpNs+"''''"+" as "+"\""+tmpPrefix+"\" ");
            if(keys.hasMoreElements())
              ins.append(",");
          }
                    
        }
        
        ins.append("), ");
        
      }
   
      // The row pattern uses the prefix looked up for typeNS from the same table.
      if(!typeNS.equals(CSWConstants.NULL)){
        String tmpPrefix = (String)nsPrefixes.get(typeNS);
        ins.append("''''"+tmpPrefix+":"+typeName+"'''' COLUMNS ");
      }
      else{
        ins.append("''''"+typeName+"'''' COLUMNS ");
      }

     
      // Column i pairs the aliased path i with idxTypes[i] and applies the same type rules:
      // VARCHAR2 and CHAR default to length 1, the timestamp kinds and DATE ignore the format, and
      // any other type keeps its optional format.
      for(int i=0; i<aliasedColList.size(); i++){
        
        String pathContent = removeRoot((String)aliasedColList.get(i));
        String pathTypeName = ((String[])idxTypes.get(i))[0];
        String pathTypeFormat = ((String[])idxTypes.get(i))[1];  
        
        if(CSWProcessor.isTypeVarChar(pathTypeName)){
          if(pathTypeFormat == null || pathTypeFormat.equals("")){
            pathTypeFormat = "1";  
          }
          
          ins.append("indexcol"+i+" varchar2("+pathTypeFormat+") PATH ");

          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }          
          
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeChar(pathTypeName)){
          if(pathTypeFormat == null || pathTypeFormat.equals("")){
            pathTypeFormat = "1";  
          }
          ins.append("indexcol"+i+" char("+pathTypeFormat+") PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeTs(pathTypeName))
        {        
          ins.append("indexcol"+i+" timestamp(6) PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
        }
        else if(CSWProcessor.isTypeTsTz(pathTypeName))
        {        
          ins.append("indexcol"+i+"  timestamp with time zone PATH ");
          if(isAttributeAliasedPath(pathContent)){
            ins.append("''''"+pathContent+"''''");    
          }  
          else{
            ins.append("''''"+pathContent+"/text()''''");
          }
          if(i<aliasedColList.size()-1){
            ins.append(",");
          }
       }
       else if(CSWProcessor.isTypeDate(pathTypeName))
       {        
         ins.append("indexcol"+i+" DATE PATH ");
         if(isAttributeAliasedPath(pathContent)){
           ins.append("''''"+pathContent+"''''");    
         }  
         else{
           ins.append("''''"+pathContent+"/text()''''");
       }
         if(i<aliasedColList.size()-1){
           ins.append(",");
         }
       } 
       else{
         if(pathTypeFormat == null || pathTypeFormat.equals("")){
           ins.append("indexcol"+i+" "+pathTypeName+"  PATH ");
           }
         else{
           ins.append("indexcol"+i+" "+pathTypeName+"("+pathTypeFormat+")"+"  PATH ");
         }
         if(isAttributeAliasedPath(pathContent)){
           ins.append("''''"+pathContent+"''''");    
         }  
         else{
           ins.append("''''"+pathContent+"/text()''''");
         }
         if(i<aliasedColList.size()-1){
           ins.append(",");
         }
       }      
      
      }       
    
      // Closes the parameter text, the call and the inner block, and then the outer literal.
      ins = ins.append("''); end; '");
              
      return ins.toString();
   }
  
}
